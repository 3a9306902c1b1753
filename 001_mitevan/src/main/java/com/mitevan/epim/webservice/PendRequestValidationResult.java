/*
 * Carries a request id, a validity flag and an array of error message strings as a serializable
 * bean that Apache Axis maps to and from the XML type PendRequestValidationResult in the Server
 * namespace. The class does not enforce any link between valid and errorMessages. A result can be
 * marked valid while carrying messages, or invalid with a null array. One TypeDesc built at class
 * load supplies the element mapping to the serializer and deserializer factories. equals and
 * hashCode cover all three fields, with re-entry guards.
 */
package com.mitevan.epim.webservice;

/**
 * The outcome of creating or updating a pending request.
 * Bean of XML type {Server}PendRequestValidationResult, serialized by Axis through its type description.
 */
public class PendRequestValidationResult  implements java.io.Serializable {
    /**
     * The id defaults to 0 and valid defaults to false until they are set.
     */
    private long pendRequestId;
    private boolean valid;
    /**
     * Held by reference. The setter and constructor keep the caller's array without copying it.
     */
    private String[] errorMessages;

    public PendRequestValidationResult() {
    }

    /**
     * Stores the three values as given. errorMessages may be null or contain null entries.
     */
    public PendRequestValidationResult(
           long pendRequestId,
           boolean valid,
           String[] errorMessages) {
           this.pendRequestId = pendRequestId;
           this.valid = valid;
           this.errorMessages = errorMessages;
    }


    /**
     * Gets the pendRequestId value for this PendRequestValidationResult.
     */
    public long getPendRequestId() {
        return pendRequestId;
    }


    /**
     * Sets the pendRequestId value for this PendRequestValidationResult.
     */
    public void setPendRequestId(long pendRequestId) {
        this.pendRequestId = pendRequestId;
    }


    /**
     * Gets the valid value for this PendRequestValidationResult.
     */
    public boolean isValid() {
        return valid;
    }


    /**
     * Sets the valid value for this PendRequestValidationResult.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }


    /**
     * Gets the errorMessages value for this PendRequestValidationResult.
     */
    public String[] getErrorMessages() {
        return errorMessages;
    }


    /**
     * Sets the errorMessages value for this PendRequestValidationResult.
     */
    public void setErrorMessages(String[] errorMessages) {
        this.errorMessages = errorMessages;
    }

    /**
     * Non-null only while equals runs. It lets a nested call on this instance answer by identity
     * instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof PendRequestValidationResult)) return false;
        PendRequestValidationResult other = (PendRequestValidationResult) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The id and flag are compared with ==. The messages are compared with Arrays.equals, so
        // both arrays must hold equal strings in the same order. A null array matches only null.
        _equals = true && 
            this.pendRequestId == other.getPendRequestId() &&
            this.valid == other.isValid() &&
            ((this.errorMessages==null && other.getErrorMessages()==null) || 
             (this.errorMessages!=null &&
              java.util.Arrays.equals(this.errorMessages, other.getErrorMessages())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True during hashCode. A nested call on this instance meanwhile returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash starts at 1 and adds each part. With pendRequestId 9, valid true and a null
        // message array, the result is 1 + 9 + 1231 = 1241, since Boolean.TRUE hashes to 1231.
        int _hashCode = 1;
        _hashCode += new Long(getPendRequestId()).hashCode();
        _hashCode += (isValid() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        // Adds each non-null message's hash, skipping nulls. An empty array adds nothing and
        // hashes like a null one, and message order does not change the sum.
        if (getErrorMessages() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getErrorMessages());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getErrorMessages(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(PendRequestValidationResult.class, true);

    static {
        // Registers the three child elements under the XML type PendRequestValidationResult.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "PendRequestValidationResult"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("pendRequestId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "pendRequestId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("valid");
        elemField.setXmlName(new javax.xml.namespace.QName("", "valid"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("errorMessages");
        elemField.setXmlName(new javax.xml.namespace.QName("", "errorMessages"));
        // The messages use the Server-namespace array type ArrayOf_xsd_string, and the element may
        // be nil, which reads back as a null array.
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOf_xsd_string"));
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
        // Creates a BeanSerializer bound to the shared typeDesc on every call. mechType is unused.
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
        // Creates a BeanDeserializer bound to the same typeDesc, keeping reads consistent with
        // writes.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
