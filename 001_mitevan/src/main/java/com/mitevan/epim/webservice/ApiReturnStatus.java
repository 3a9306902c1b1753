/*
 * Carries a status code and message back from an API call as a serializable bean that Axis maps to
 * and from the XML type {Server}ApiReturnStatus. The static type description ties each field to
 * its XML element, and the serializer factories hand that description to the Axis bean serializer
 * and deserializer. equals and hashCode cover both fields and guard against re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * The status an API call returns.
 * Bean of XML type {Server}ApiReturnStatus, serialized by Axis through its type description.
 */
public class ApiReturnStatus  implements java.io.Serializable {
    /**
     * Sent as a non-nillable xsd:long, so it is always present and defaults to 0.
     */
    private long statusCode;
    private String message;

    /**
     * The Axis bean deserializer creates the object through this constructor and then fills it
     * through the setters.
     */
    public ApiReturnStatus() {
    }

    public ApiReturnStatus(
           long statusCode,
           String message) {
           this.statusCode = statusCode;
           this.message = message;
    }


    /**
     * Gets the statusCode value for this ApiReturnStatus.
     */
    public long getStatusCode() {
        return statusCode;
    }


    /**
     * Sets the statusCode value for this ApiReturnStatus.
     */
    public void setStatusCode(long statusCode) {
        this.statusCode = statusCode;
    }


    /**
     * Gets the message value for this ApiReturnStatus.
     */
    public String getMessage() {
        return message;
    }


    /**
     * Sets the message value for this ApiReturnStatus.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Holds the object being compared while equals runs, so a comparison that loops back here
     * through a cycle ends instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ApiReturnStatus)) return false;
        ApiReturnStatus other = (ApiReturnStatus) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // On re-entry, the result is true only if the argument is the very object already being
        // compared.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Messages match when both are null or equal as strings; a null message never matches a
        // non-null one.
        _equals = true && 
            this.statusCode == other.getStatusCode() &&
            ((this.message==null && other.getMessage()==null) || 
             (this.message!=null &&
              this.message.equals(other.getMessage())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // Re-entry during a hash computation contributes 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // The hash is 1 plus the parts' hashes; statusCode 5 with a null message gives 1 + 5 = 6.
        _hashCode += new Long(getStatusCode()).hashCode();
        if (getMessage() != null) {
            _hashCode += getMessage().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ApiReturnStatus.class, true);

    static {
        // Registers the XML type name and one element per field; the bean serializer names and
        // types the elements from these.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "ApiReturnStatus"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("statusCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "statusCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("message");
        elemField.setXmlName(new javax.xml.namespace.QName("", "message"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // The message may be sent as nil, unlike statusCode.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Each call builds a new serializer over the one shared type description.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
