/*
 * Pairs an attribute name with the id and name of its code set as a serializable bean that Axis
 * maps to and from the XML type {Server}AttrCodeSetMapping. The static type description lists the
 * three elements, and the factory methods pass it to the Axis bean serializer and deserializer.
 * equals and hashCode cover all three fields and stop on re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * The code set an attribute of a repository takes its values from.
 * Bean of XML type {Server}AttrCodeSetMapping, serialized by Axis through its type description.
 */
public class AttrCodeSetMapping  implements java.io.Serializable {
    private String attributeName;
    /**
     * A primitive long, so an unset mapping reports code set 0 and the element is never nil.
     */
    private long codeSetId;
    private String codeSetName;

    /**
     * Needed by the Axis bean deserializer, which creates the bean empty and then calls the
     * setters.
     */
    public AttrCodeSetMapping() {
    }

    public AttrCodeSetMapping(
           String attributeName,
           long codeSetId,
           String codeSetName) {
           this.attributeName = attributeName;
           this.codeSetId = codeSetId;
           this.codeSetName = codeSetName;
    }


    /**
     * Gets the attributeName value for this AttrCodeSetMapping.
     */
    public String getAttributeName() {
        return attributeName;
    }


    /**
     * Sets the attributeName value for this AttrCodeSetMapping.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }


    /**
     * Gets the codeSetId value for this AttrCodeSetMapping.
     */
    public long getCodeSetId() {
        return codeSetId;
    }


    /**
     * Sets the codeSetId value for this AttrCodeSetMapping.
     */
    public void setCodeSetId(long codeSetId) {
        this.codeSetId = codeSetId;
    }


    /**
     * Gets the codeSetName value for this AttrCodeSetMapping.
     */
    public String getCodeSetName() {
        return codeSetName;
    }


    /**
     * Sets the codeSetName value for this AttrCodeSetMapping.
     */
    public void setCodeSetName(String codeSetName) {
        this.codeSetName = codeSetName;
    }

    /**
     * Set to the argument for the length of one equals call, so a cycle that returns to this
     * object compares by identity instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof AttrCodeSetMapping)) return false;
        AttrCodeSetMapping other = (AttrCodeSetMapping) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Re-entered through a cycle: the result is true only for the object already under
        // comparison.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Names match when both are null or equal as strings; the code set ids must be equal as
        // numbers.
        _equals = true && 
            ((this.attributeName==null && other.getAttributeName()==null) || 
             (this.attributeName!=null &&
              this.attributeName.equals(other.getAttributeName()))) &&
            this.codeSetId == other.getCodeSetId() &&
            ((this.codeSetName==null && other.getCodeSetName()==null) || 
             (this.codeSetName!=null &&
              this.codeSetName.equals(other.getCodeSetName())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A re-entrant call contributes 0, which ends any cycle.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: a null attribute name, code set 3 and a null code set name give 1 + 3 = 4; as a
        // sum, swapping the two names leaves the hash unchanged.
        int _hashCode = 1;
        if (getAttributeName() != null) {
            _hashCode += getAttributeName().hashCode();
        }
        _hashCode += new Long(getCodeSetId()).hashCode();
        if (getCodeSetName() != null) {
            _hashCode += getCodeSetName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AttrCodeSetMapping.class, true);

    static {
        // Gives the type its XML name and describes each element in order.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "AttrCodeSetMapping"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("codeSetId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "codeSetId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // codeSetId is the only non-nillable element, matching its primitive type.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("codeSetName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "codeSetName"));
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
        // Builds a new serializer over the shared type description on each call.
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
        // The deserializer sets the fields through the same type description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
