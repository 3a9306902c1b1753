/*
 * Describes one language by numeric id, code and name, as a bean that Axis maps to the XML type
 * Language in the Server namespace. The static block registers languageId as a non-nillable
 * xsd:long and code and name as nillable xsd:string, all unqualified. The serializer factories
 * give Axis's bean serializers that shared description. Equals and hashCode use all three fields,
 * comparing the id by value and the strings in a null-safe way.
 */
package com.mitevan.epim.webservice;

/**
 * A language of the server.
 * Bean of XML type {Server}Language, serialized by Axis through its type description.
 */
public class Language  implements java.io.Serializable {
    /**
     * The id is a primitive, so it defaults to 0 and can never be null, while code and name stay
     * null until set.
     */
    private long languageId;
    private String code;
    private String name;

    public Language() {
    }

    public Language(
           long languageId,
           String code,
           String name) {
           this.languageId = languageId;
           this.code = code;
           this.name = name;
    }


    /**
     * Gets the languageId value for this Language.
     */
    public long getLanguageId() {
        return languageId;
    }


    /**
     * Sets the languageId value for this Language.
     */
    public void setLanguageId(long languageId) {
        this.languageId = languageId;
    }


    /**
     * Gets the code value for this Language.
     */
    public String getCode() {
        return code;
    }


    /**
     * Sets the code value for this Language.
     */
    public void setCode(String code) {
        this.code = code;
    }


    /**
     * Gets the name value for this Language.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this Language.
     */
    public void setName(String name) {
        this.name = name;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Language)) return false;
        Language other = (Language) obj;
        if (obj == null) return false;
        // Identity is checked before the re-entry marker, so comparing a bean with itself never
        // touches __equalsCalc.
        if (this == obj) return true;
        // While a comparison on this instance is in progress, a nested call on the same thread
        // returns true only for that same object, so a cycle cannot recurse.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The id is tested first with ==, so beans with different ids fail before any string
        // check. Code and name then match when both sides are null or equal by String.equals.
        _equals = true && 
            this.languageId == other.getLanguageId() &&
            ((this.code==null && other.getCode()==null) || 
             (this.code!=null &&
              this.code.equals(other.getCode()))) &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName())));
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
        // Adds the id's Long hash, which for ids from 0 below 2^31 is the id itself, then the hash
        // of each non-null string. For languageId 3, code "a" and name null the result is 1 + 3 +
        // 97 = 101.
        _hashCode += new Long(getLanguageId()).hashCode();
        if (getCode() != null) {
            _hashCode += getCode().hashCode();
        }
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Language.class, true);

    static {
        // Runs once at class load, after typeDesc is created above, and registers the three fields
        // in declaration order, each under an unqualified element name equal to its field name.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Language"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("languageId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "languageId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("code");
        elemField.setXmlName(new javax.xml.namespace.QName("", "code"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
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
