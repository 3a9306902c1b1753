/*
 * Carries one link between two repositories: a numeric link id, a link name, a type code, and the
 * parent and child repositories identified by name. Axis maps it to and from XML of type
 * {Server}RepositoryLink through the static typeDesc, which the serializer factory methods share.
 * equals compares all five fields, treating two nulls as equal. hashCode adds the field hashes
 * together, so the two ends of a link do not affect the hash in an order-dependent way. Both
 * methods are synchronized around a per-instance flag that guards against re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * A link relationship between a parent and a child repository.
 * Bean of XML type {Server}RepositoryLink, serialized by Axis through its type description.
 */
public class RepositoryLink  implements java.io.Serializable {
    /**
     * Primitive, so it defaults to 0 and is the only element here that cannot be nil.
     */
    private long linkId;
    private String name;
    private String typeCode;
    /**
     * The endpoints are held as repository names, not ids, so equality and hashing depend on the
     * exact spelling of the names.
     */
    private String parentRepositoryName;
    private String childRepositoryName;

    public RepositoryLink() {
    }

    /**
     * Assigns every field exactly as given; nothing checks that the parent and child differ or
     * that the type code is non-null.
     */
    public RepositoryLink(
           long linkId,
           String name,
           String typeCode,
           String parentRepositoryName,
           String childRepositoryName) {
           this.linkId = linkId;
           this.name = name;
           this.typeCode = typeCode;
           this.parentRepositoryName = parentRepositoryName;
           this.childRepositoryName = childRepositoryName;
    }


    /**
     * Gets the linkId value for this RepositoryLink.
     */
    public long getLinkId() {
        return linkId;
    }


    /**
     * Sets the linkId value for this RepositoryLink.
     */
    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }


    /**
     * Gets the name value for this RepositoryLink.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this RepositoryLink.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the typeCode value for this RepositoryLink.
     */
    public String getTypeCode() {
        return typeCode;
    }


    /**
     * Sets the typeCode value for this RepositoryLink.
     */
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }


    /**
     * Gets the parentRepositoryName value for this RepositoryLink.
     */
    public String getParentRepositoryName() {
        return parentRepositoryName;
    }


    /**
     * Sets the parentRepositoryName value for this RepositoryLink.
     */
    public void setParentRepositoryName(String parentRepositoryName) {
        this.parentRepositoryName = parentRepositoryName;
    }


    /**
     * Gets the childRepositoryName value for this RepositoryLink.
     */
    public String getChildRepositoryName() {
        return childRepositoryName;
    }


    /**
     * Sets the childRepositoryName value for this RepositoryLink.
     */
    public void setChildRepositoryName(String childRepositoryName) {
        this.childRepositoryName = childRepositoryName;
    }

    /**
     * Holds the object being compared against while equals is running, and is null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof RepositoryLink)) return false;
        RepositoryLink other = (RepositoryLink) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // When re-entered during a comparison, answers true only if the argument is the very
        // object already under comparison.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The link ids must be equal, and every string must be null on both sides or equal by
        // String.equals. A link whose parent and child are swapped is therefore not equal to the
        // original.
        _equals = true && 
            this.linkId == other.getLinkId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.typeCode==null && other.getTypeCode()==null) || 
             (this.typeCode!=null &&
              this.typeCode.equals(other.getTypeCode()))) &&
            ((this.parentRepositoryName==null && other.getParentRepositoryName()==null) || 
             (this.parentRepositoryName!=null &&
              this.parentRepositoryName.equals(other.getParentRepositoryName()))) &&
            ((this.childRepositoryName==null && other.getChildRepositoryName()==null) || 
             (this.childRepositoryName!=null &&
              this.childRepositoryName.equals(other.getChildRepositoryName())));
        // Reset so that later calls do a full comparison instead of hitting the re-entry shortcut.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // Returns 0 to a nested call while a hash is being computed on this instance.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The sum starts at 1 and wraps on int overflow; null strings add nothing. For example,
        // link id 7, type code "A" and all other strings null give 1 + 7 + 65 = 73.
        int _hashCode = 1;
        // Folds the long into an int by XOR of its two halves, so small non-negative ids add
        // themselves.
        _hashCode += new Long(getLinkId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getTypeCode() != null) {
            _hashCode += getTypeCode().hashCode();
        }
        // Parent and child hashes are simply added, so swapping the two names leaves the hash
        // unchanged even though equals then returns false.
        if (getParentRepositoryName() != null) {
            _hashCode += getParentRepositoryName().hashCode();
        }
        if (getChildRepositoryName() != null) {
            _hashCode += getChildRepositoryName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(RepositoryLink.class, true);

    static {
        // The XML type lives in the namespace Server, and each element below uses the empty
        // namespace, so child elements are unqualified.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "RepositoryLink"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("linkId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "linkId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Non-nillable because linkId is a primitive long.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Each string element is nillable, allowing a null Java field to be sent as a nil element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("typeCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "typeCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parentRepositoryName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parentRepositoryName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("childRepositoryName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "childRepositoryName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        // Must be kept in step with the five fields; a property left out of the descriptor gets no
        // element mapping from it.
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static descriptor that is also handed to every serializer and
        // deserializer this class creates.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not used; the serializer uses the caller's Java and XML types together with
        // this class's descriptor.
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
        // Built from the same descriptor as the serializer, so element names read back match those
        // written.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
