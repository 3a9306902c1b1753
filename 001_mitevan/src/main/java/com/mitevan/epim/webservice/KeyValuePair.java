/*
 * Holds one string key and its string value as a bean that Axis maps to and from the XML type
 * KeyValuePair in the Server namespace, with both elements unqualified, typed xsd:string and
 * allowed to be nil. Equals and hashCode treat null as a value of its own. The static type
 * description drives the bean serializer and deserializer that the factories build on request.
 */
package com.mitevan.epim.webservice;

/**
 * A key and its value (attribute name and value, item id and sequence, ...).
 * Bean of XML type {Server}KeyValuePair, serialized by Axis through its type description.
 */
public class KeyValuePair  implements java.io.Serializable {
    /**
     * Either string may be null; equals, hashCode and the nillable element settings all allow for
     * that.
     */
    private String key;
    private String value;

    public KeyValuePair() {
    }

    public KeyValuePair(
           String key,
           String value) {
           this.key = key;
           this.value = value;
    }


    /**
     * Gets the key value for this KeyValuePair.
     */
    public String getKey() {
        return key;
    }


    /**
     * Sets the key value for this KeyValuePair.
     */
    public void setKey(String key) {
        this.key = key;
    }


    /**
     * Gets the value value for this KeyValuePair.
     */
    public String getValue() {
        return value;
    }


    /**
     * Sets the value value for this KeyValuePair.
     */
    public void setValue(String value) {
        this.value = value;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof KeyValuePair)) return false;
        KeyValuePair other = (KeyValuePair) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // The lock permits re-entry only on the same thread, and such a call is answered by
        // identity against the object already in comparison, which ends any cycle.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each string matches when both sides are null or both are equal by String.equals. A null
        // key against a non-null key is unequal: the null side cannot take the first branch, and
        // the second branch needs this.key to be non-null.
        _equals = true && 
            ((this.key==null && other.getKey()==null) || 
             (this.key!=null &&
              this.key.equals(other.getKey()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null string, so a null adds nothing. Key null
        // with value "a" gives 1 + 97 = 98, the same as key "a" with value null. Swapping key and
        // value always gives the same hash.
        int _hashCode = 1;
        if (getKey() != null) {
            _hashCode += getKey().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(KeyValuePair.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "KeyValuePair"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("key");
        elemField.setXmlName(new javax.xml.namespace.QName("", "key"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Nillable because a Java String can be null, so the XML element may be marked nil.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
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
