/*
 * Describes an attribute by id, display name, system name, data type and size as a serializable
 * bean that Axis maps to and from the XML type {Server}Attribute. The static type description ties
 * the five fields to their elements, and the factory methods give it to the Axis bean serializer
 * and deserializer. equals and hashCode cover every field and guard against re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * An attribute of a repository, a user preference or a view.
 * Bean of XML type {Server}Attribute, serialized by Axis through its type description.
 */
public class Attribute  implements java.io.Serializable {
    /**
     * A primitive long, so an unset id reads as 0 and is always sent.
     */
    private long attributeId;
    private String name;
    private String systemName;
    private String dataType;
    /**
     * Also a primitive long, non-nillable like the id.
     */
    private long size;

    /**
     * The Axis bean deserializer needs this constructor to create the bean before calling the
     * setters.
     */
    public Attribute() {
    }

    public Attribute(
           long attributeId,
           String name,
           String systemName,
           String dataType,
           long size) {
           this.attributeId = attributeId;
           this.name = name;
           this.systemName = systemName;
           this.dataType = dataType;
           this.size = size;
    }


    /**
     * Gets the attributeId value for this Attribute.
     */
    public long getAttributeId() {
        return attributeId;
    }


    /**
     * Sets the attributeId value for this Attribute.
     */
    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
    }


    /**
     * Gets the name value for this Attribute.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this Attribute.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the systemName value for this Attribute.
     */
    public String getSystemName() {
        return systemName;
    }


    /**
     * Sets the systemName value for this Attribute.
     */
    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }


    /**
     * Gets the dataType value for this Attribute.
     */
    public String getDataType() {
        return dataType;
    }


    /**
     * Sets the dataType value for this Attribute.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }


    /**
     * Gets the size value for this Attribute.
     */
    public long getSize() {
        return size;
    }


    /**
     * Sets the size value for this Attribute.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Holds the object being compared during equals, so a cycle that leads back to this object
     * compares by identity instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Attribute)) return false;
        Attribute other = (Attribute) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Re-entered through a cycle: the result is true only for the object already under
        // comparison.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The ids and sizes are compared as numbers and the three strings as null-or-equal; the
        // first mismatch ends the comparison.
        _equals = true && 
            this.attributeId == other.getAttributeId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.systemName==null && other.getSystemName()==null) || 
             (this.systemName!=null &&
              this.systemName.equals(other.getSystemName()))) &&
            ((this.dataType==null && other.getDataType()==null) || 
             (this.dataType!=null &&
              this.dataType.equals(other.getDataType()))) &&
            this.size == other.getSize();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A re-entrant call returns 0, so a cycle adds nothing to the outer hash.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Example: id 10 and size 255 with all names null give 1 + 10 + 255 = 266; the long hash
        // folds the high and low 32 bits, so small values hash to themselves.
        _hashCode += new Long(getAttributeId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getSystemName() != null) {
            _hashCode += getSystemName().hashCode();
        }
        if (getDataType() != null) {
            _hashCode += getDataType().hashCode();
        }
        _hashCode += new Long(getSize()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Attribute.class, true);

    static {
        // Registers the XML type and describes each element in the order the fields appear.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Attribute"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // The two long elements are non-nillable, the three strings nillable.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("systemName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "systemName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataType"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("size");
        elemField.setXmlName(new javax.xml.namespace.QName("", "size"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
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
        // The deserializer maps elements back to fields through the same description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
