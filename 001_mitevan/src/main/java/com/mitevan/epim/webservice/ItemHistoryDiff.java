/*
 * Carries one attribute name with a first and a second value between Java objects and SOAP XML.
 * All three fields are strings and may each be null. Axis builds and reads instances through the
 * no-argument constructor and the accessors. It takes element names and types from the static
 * TypeDesc, which is filled once when the class loads and passed to every serializer and
 * deserializer the static factories create. equals and hashCode treat the fields by position, so
 * swapping the two values yields an unequal object with the same hash.
 */
package com.mitevan.epim.webservice;

/**
 * One attribute that differs between two history entries.
 * Bean of XML type {Server}ItemHistoryDiff, serialized by Axis through its type description.
 */
public class ItemHistoryDiff  implements java.io.Serializable {
    private String attributeName;
    private String firstValue;
    private String secondValue;

    public ItemHistoryDiff() {
    }

    /**
     * Arguments are stored as given, nulls included; nothing checks that the two values actually
     * differ.
     */
    public ItemHistoryDiff(
           String attributeName,
           String firstValue,
           String secondValue) {
           this.attributeName = attributeName;
           this.firstValue = firstValue;
           this.secondValue = secondValue;
    }


    /**
     * Gets the attributeName value for this ItemHistoryDiff.
     */
    public String getAttributeName() {
        return attributeName;
    }


    /**
     * Sets the attributeName value for this ItemHistoryDiff.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }


    /**
     * Gets the firstValue value for this ItemHistoryDiff.
     */
    public String getFirstValue() {
        return firstValue;
    }


    /**
     * Sets the firstValue value for this ItemHistoryDiff.
     */
    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }


    /**
     * Gets the secondValue value for this ItemHistoryDiff.
     */
    public String getSecondValue() {
        return secondValue;
    }


    /**
     * Sets the secondValue value for this ItemHistoryDiff.
     */
    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    /**
     * While equals runs on this instance it holds the argument. A nested call then only tests
     * identity against it, so no comparison loops.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ItemHistoryDiff)) return false;
        ItemHistoryDiff other = (ItemHistoryDiff) obj;
        if (obj == null) return false;
        // Same-instance comparison returns true before the re-entry check or any field is read.
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each pair of strings is equal when both are null or both match by String.equals. Null
        // and an empty string differ, and the fields are matched by position only.
        _equals = true && 
            ((this.attributeName==null && other.getAttributeName()==null) || 
             (this.attributeName!=null &&
              this.attributeName.equals(other.getAttributeName()))) &&
            ((this.firstValue==null && other.getFirstValue()==null) || 
             (this.firstValue!=null &&
              this.firstValue.equals(other.getFirstValue()))) &&
            ((this.secondValue==null && other.getSecondValue()==null) || 
             (this.secondValue!=null &&
              this.secondValue.equals(other.getSecondValue())));
        // Reset so that the next equals call on this instance compares all fields again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Guards hashCode against re-entry on this instance; a nested call during computation returns
     * 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Null fields add nothing, so the hash is 1 plus each non-null string hash. With
        // attributeName "a" and both values null the hash is 1 + 97 = 98. Moving "a" into
        // firstValue or secondValue also gives 98 although equals then fails.
        if (getAttributeName() != null) {
            _hashCode += getAttributeName().hashCode();
        }
        if (getFirstValue() != null) {
            _hashCode += getFirstValue().hashCode();
        }
        if (getSecondValue() != null) {
            _hashCode += getSecondValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ItemHistoryDiff.class, true);

    static {
        // Runs after typeDesc is created by the initializer above; the class's XML type is set
        // before the field elements are added.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "ItemHistoryDiff"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Every element is nillable because every field is a String that may be null.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("firstValue");
        elemField.setXmlName(new javax.xml.namespace.QName("", "firstValue"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("secondValue");
        elemField.setXmlName(new javax.xml.namespace.QName("", "secondValue"));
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
        // Ignores mechType; each call yields a new serializer that reads the field list from the
        // shared typeDesc.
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
        // The deserializer populates a new instance through the setters listed in typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
