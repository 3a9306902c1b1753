/*
 * Holds six values as a bean that Apache Axis converts to and from XML of type {Server}PubContext:
 * three primitive long ids and three strings. The ids default to 0 and can never be null, while
 * the strings may be null. A static type description built at class load names each XML element,
 * its type and whether it is nillable, and the serializer and deserializer factories pass that
 * description to Axis's bean serializers. equals and hashCode use all six fields and guard against
 * nested calls on the same instance.
 */
package com.mitevan.epim.webservice;

/**
 * A publication context.
 * Bean of XML type {Server}PubContext, serialized by Axis through its type description.
 */
public class PubContext  implements java.io.Serializable {
    /**
     * A primitive long, so an instance made with the no-argument constructor reads 0 here until it
     * is set, never null.
     */
    private long pubContextId;
    private String name;
    private String description;
    private String typeCode;
    private long pubContextGroupId;
    private long codeSetId;

    /**
     * Leaves the ids at 0 and the strings null; Axis's bean deserializer builds instances this way
     * and then calls the setters.
     */
    public PubContext() {
    }

    /**
     * Stores the six values as given, with no checks.
     */
    public PubContext(
           long pubContextId,
           String name,
           String description,
           String typeCode,
           long pubContextGroupId,
           long codeSetId) {
           this.pubContextId = pubContextId;
           this.name = name;
           this.description = description;
           this.typeCode = typeCode;
           this.pubContextGroupId = pubContextGroupId;
           this.codeSetId = codeSetId;
    }


    /**
     * Gets the pubContextId value for this PubContext.
     */
    public long getPubContextId() {
        return pubContextId;
    }


    /**
     * Sets the pubContextId value for this PubContext.
     */
    public void setPubContextId(long pubContextId) {
        this.pubContextId = pubContextId;
    }


    /**
     * Gets the name value for this PubContext.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this PubContext.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this PubContext.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this PubContext.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the typeCode value for this PubContext.
     */
    public String getTypeCode() {
        return typeCode;
    }


    /**
     * Sets the typeCode value for this PubContext.
     */
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }


    /**
     * Gets the pubContextGroupId value for this PubContext.
     */
    public long getPubContextGroupId() {
        return pubContextGroupId;
    }


    /**
     * Sets the pubContextGroupId value for this PubContext.
     */
    public void setPubContextGroupId(long pubContextGroupId) {
        this.pubContextGroupId = pubContextGroupId;
    }


    /**
     * Gets the codeSetId value for this PubContext.
     */
    public long getCodeSetId() {
        return codeSetId;
    }


    /**
     * Sets the codeSetId value for this PubContext.
     */
    public void setCodeSetId(long codeSetId) {
        this.codeSetId = codeSetId;
    }

    /**
     * Holds the object under comparison while equals runs on this instance, and null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // The instanceof test also rejects null before the cast result is used.
        if (!(obj instanceof PubContext)) return false;
        PubContext other = (PubContext) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call made during a running comparison answers true only for the same object and
        // false for any other, which stops recursion through cyclic references.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The primitive ids are compared with ==, and each string matches when both are null or
        // both are equal. For example, two contexts that differ only in codeSetId, 3 against 4,
        // are not equal.
        _equals = true && 
            this.pubContextId == other.getPubContextId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.typeCode==null && other.getTypeCode()==null) || 
             (this.typeCode!=null &&
              this.typeCode.equals(other.getTypeCode()))) &&
            this.pubContextGroupId == other.getPubContextGroupId() &&
            this.codeSetId == other.getCodeSetId();
        // Clearing the marker is what lets the next call do a full comparison.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A nested call made while this instance is already hashing returns 0.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The result is 1, plus the Long hash of each id, plus the hash of each non-null string. A
        // Long hash folds the high and low 32 bits together, so pubContextId 7 contributes 7, and
        // a context with all ids 0 and all strings null hashes to 1.
        int _hashCode = 1;
        _hashCode += new Long(getPubContextId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getTypeCode() != null) {
            _hashCode += getTypeCode().hashCode();
        }
        _hashCode += new Long(getPubContextGroupId()).hashCode();
        _hashCode += new Long(getCodeSetId()).hashCode();
        // Resetting the flag lets the next call compute the sum again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(PubContext.class, true);

    static {
        // Runs once at class load, after typeDesc has been created above, and names the XML type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "PubContext"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("pubContextId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "pubContextId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // The id fields are non-nillable XML Schema longs, matching the primitive fields, which
        // cannot hold null.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // The text fields are nillable, so a null value is written as a nil element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("", "description"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("typeCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "typeCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("pubContextGroupId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "pubContextGroupId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("codeSetId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "codeSetId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared description built at class load.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new BeanSerializer on each call, bound to the class and XML type passed in and
        // to the shared description.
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
        // Builds the matching BeanDeserializer from the same description, so reading and writing
        // stay in step.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
