/*
 * Carries a subscription id, a name, an integer status and an optional error message in SOAP
 * messages. The static type description, filled once at class load, maps the fields to unqualified
 * XML elements, and the two factories pass it to Axis bean serializers and deserializers. equals
 * and hashCode go through all four fields, and an instance flag guards each one against a nested
 * call on the same object.
 */
package com.mitevan.epim.webservice;

/**
 * A subscription.
 * Bean of XML type {Server}Subscription, serialized by Axis through its type description.
 */
public class Subscription  implements java.io.Serializable {
    private long subscriptionId;
    private String name;
    /**
     * A plain int, so it is never absent and is declared non-nillable below; nothing here limits
     * its range, so any int is accepted.
     */
    private int status;
    private String errorMessage;

    public Subscription() {
    }

    public Subscription(
           long subscriptionId,
           String name,
           int status,
           String errorMessage) {
           this.subscriptionId = subscriptionId;
           this.name = name;
           this.status = status;
           this.errorMessage = errorMessage;
    }


    /**
     * Gets the subscriptionId value for this Subscription.
     */
    public long getSubscriptionId() {
        return subscriptionId;
    }


    /**
     * Sets the subscriptionId value for this Subscription.
     */
    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }


    /**
     * Gets the name value for this Subscription.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this Subscription.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the status value for this Subscription.
     */
    public int getStatus() {
        return status;
    }


    /**
     * Sets the status value for this Subscription.
     */
    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * Gets the errorMessage value for this Subscription.
     */
    public String getErrorMessage() {
        return errorMessage;
    }


    /**
     * Sets the errorMessage value for this Subscription.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Holds the object under comparison while equals runs, and null otherwise; a nested call on
     * this instance answers from it.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Subscription)) return false;
        Subscription other = (Subscription) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call during a comparison on this instance is equal only for the identical
        // object, which ends recursion.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The two primitives compare by value and the two strings match only when both are null or
        // equal; the first mismatch short-circuits the rest, so a different id skips the string
        // comparisons.
        _equals = true && 
            this.subscriptionId == other.getSubscriptionId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            this.status == other.getStatus() &&
            ((this.errorMessage==null && other.getErrorMessage()==null) || 
             (this.errorMessage!=null &&
              this.errorMessage.equals(other.getErrorMessage())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Sums from 1 and skips null strings; subscriptionId 3 with status 2 and both strings null
        // gives 1 + 3 + 2 = 6, and so does id 2 with status 3, so equal hashes do not mean equal
        // objects.
        _hashCode += new Long(getSubscriptionId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        // The int is added as it stands, without a wrapper hash; int addition wraps silently on
        // overflow, which still gives a valid hash.
        _hashCode += getStatus();
        if (getErrorMessage() != null) {
            _hashCode += getErrorMessage().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Subscription.class, true);

    static {
        // The typeDesc field must stay above this block, which reads it; the two primitive fields,
        // the id and the status, are declared non-nillable.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Subscription"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("subscriptionId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "subscriptionId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("", "status"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("errorMessage");
        elemField.setXmlName(new javax.xml.namespace.QName("", "errorMessage"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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
        // mechType is unused; each call returns a new serializer built on the shared static
        // typeDesc, the same description the deserializer below uses.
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
