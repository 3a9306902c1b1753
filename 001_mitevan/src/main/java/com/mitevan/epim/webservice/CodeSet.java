/*
 * Describes a code set by id, name and description as a serializable bean that Axis maps to and
 * from the XML type {Server}CodeSet. The static type description ties the fields to their
 * elements, and the factory methods give it to the Axis bean serializer and deserializer. equals
 * and hashCode cover all three fields and guard against re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * A code set.
 * Bean of XML type {Server}CodeSet, serialized by Axis through its type description.
 */
public class CodeSet  implements java.io.Serializable {
    /**
     * A primitive long, so an unset id reads as 0 and is never sent as nil.
     */
    private long codeSetId;
    private String name;
    private String description;

    /**
     * Used by the Axis bean deserializer, which creates the bean and then calls the setters.
     */
    public CodeSet() {
    }

    public CodeSet(
           long codeSetId,
           String name,
           String description) {
           this.codeSetId = codeSetId;
           this.name = name;
           this.description = description;
    }


    /**
     * Gets the codeSetId value for this CodeSet.
     */
    public long getCodeSetId() {
        return codeSetId;
    }


    /**
     * Sets the codeSetId value for this CodeSet.
     */
    public void setCodeSetId(long codeSetId) {
        this.codeSetId = codeSetId;
    }


    /**
     * Gets the name value for this CodeSet.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this CodeSet.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this CodeSet.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this CodeSet.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Holds the argument while equals runs, so re-entry through a cycle compares by identity.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof CodeSet)) return false;
        CodeSet other = (CodeSet) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // On re-entry the result is true only for the object already being compared.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The id is compared as a number; a null name or description matches only another null.
        _equals = true && 
            this.codeSetId == other.getCodeSetId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A re-entrant call returns 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Example: id 2 with a null name and description gives 1 + 2 = 3.
        _hashCode += new Long(getCodeSetId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CodeSet.class, true);

    static {
        // Registers the XML type and its three elements; only codeSetId is non-nillable.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "CodeSet"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("codeSetId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "codeSetId"));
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
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("", "description"));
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
        // The deserializer fills the fields through the same description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
