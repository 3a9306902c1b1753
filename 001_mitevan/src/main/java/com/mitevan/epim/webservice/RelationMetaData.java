/*
 * Holds one link record as a bean that Apache Axis converts to and from XML of type
 * {Server}RelationMetaData: eight scalar values, two KeyValuePair arrays and an array of Property
 * beans. The scalars are nullable wrappers and strings, and the arrays are kept by reference. A
 * static type description names each element and its XML type, including the array types for the
 * nested beans, and the serializer and deserializer factories hand it to Axis's bean serializers.
 * equals and hashCode reach into the arrays, so comparing or hashing this bean calls equals or
 * hashCode on each KeyValuePair and each Property, whose own nested-call guards then apply.
 */
package com.mitevan.epim.webservice;

/**
 * The metadata of a link relationship: its repositories, key attributes and properties.
 * Bean of XML type {Server}RelationMetaData, serialized by Axis through its type description.
 */
public class RelationMetaData  implements java.io.Serializable {
    /**
     * A wrapper Long, so a missing link id is null; equals treats null on both sides as a match,
     * and hashCode skips it.
     */
    private Long linkId;
    private String name;
    private String description;
    private String typeCode;
    private String subTypeCode;
    private String parentRepositoryName;
    private String childRepositoryName;
    /**
     * Stored and compared as a nullable Long, like linkId.
     */
    private Long extendedAttrDefRepoId;
    /**
     * The two KeyValuePair arrays and propertyList are held by reference, not copied, so later
     * changes to an array that was passed in change this bean's equality and hash.
     */
    private KeyValuePair[] parentAttribute;
    private KeyValuePair[] childAttribute;
    /**
     * Each element is compared with Property.equals and hashed with Property.hashCode, so changing
     * one of those Property beans also changes this bean's hash.
     */
    private Property[] propertyList;

    /**
     * Leaves every field null; Axis's bean deserializer creates instances this way before calling
     * the setters.
     */
    public RelationMetaData() {
    }

    /**
     * Stores all eleven values as given, including the array references, with no checks.
     */
    public RelationMetaData(
           Long linkId,
           String name,
           String description,
           String typeCode,
           String subTypeCode,
           String parentRepositoryName,
           String childRepositoryName,
           Long extendedAttrDefRepoId,
           KeyValuePair[] parentAttribute,
           KeyValuePair[] childAttribute,
           Property[] propertyList) {
           this.linkId = linkId;
           this.name = name;
           this.description = description;
           this.typeCode = typeCode;
           this.subTypeCode = subTypeCode;
           this.parentRepositoryName = parentRepositoryName;
           this.childRepositoryName = childRepositoryName;
           this.extendedAttrDefRepoId = extendedAttrDefRepoId;
           this.parentAttribute = parentAttribute;
           this.childAttribute = childAttribute;
           this.propertyList = propertyList;
    }


    /**
     * Gets the linkId value for this RelationMetaData.
     */
    public Long getLinkId() {
        return linkId;
    }


    /**
     * Sets the linkId value for this RelationMetaData.
     */
    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }


    /**
     * Gets the name value for this RelationMetaData.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this RelationMetaData.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this RelationMetaData.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this RelationMetaData.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the typeCode value for this RelationMetaData.
     */
    public String getTypeCode() {
        return typeCode;
    }


    /**
     * Sets the typeCode value for this RelationMetaData.
     */
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }


    /**
     * Gets the subTypeCode value for this RelationMetaData.
     */
    public String getSubTypeCode() {
        return subTypeCode;
    }


    /**
     * Sets the subTypeCode value for this RelationMetaData.
     */
    public void setSubTypeCode(String subTypeCode) {
        this.subTypeCode = subTypeCode;
    }


    /**
     * Gets the parentRepositoryName value for this RelationMetaData.
     */
    public String getParentRepositoryName() {
        return parentRepositoryName;
    }


    /**
     * Sets the parentRepositoryName value for this RelationMetaData.
     */
    public void setParentRepositoryName(String parentRepositoryName) {
        this.parentRepositoryName = parentRepositoryName;
    }


    /**
     * Gets the childRepositoryName value for this RelationMetaData.
     */
    public String getChildRepositoryName() {
        return childRepositoryName;
    }


    /**
     * Sets the childRepositoryName value for this RelationMetaData.
     */
    public void setChildRepositoryName(String childRepositoryName) {
        this.childRepositoryName = childRepositoryName;
    }


    /**
     * Gets the extendedAttrDefRepoId value for this RelationMetaData.
     */
    public Long getExtendedAttrDefRepoId() {
        return extendedAttrDefRepoId;
    }


    /**
     * Sets the extendedAttrDefRepoId value for this RelationMetaData.
     */
    public void setExtendedAttrDefRepoId(Long extendedAttrDefRepoId) {
        this.extendedAttrDefRepoId = extendedAttrDefRepoId;
    }


    /**
     * Gets the parentAttribute value for this RelationMetaData.
     */
    public KeyValuePair[] getParentAttribute() {
        // Returns the stored array itself, so writing into it changes this bean.
        return parentAttribute;
    }


    /**
     * Sets the parentAttribute value for this RelationMetaData.
     */
    public void setParentAttribute(KeyValuePair[] parentAttribute) {
        this.parentAttribute = parentAttribute;
    }


    /**
     * Gets the childAttribute value for this RelationMetaData.
     */
    public KeyValuePair[] getChildAttribute() {
        return childAttribute;
    }


    /**
     * Sets the childAttribute value for this RelationMetaData.
     */
    public void setChildAttribute(KeyValuePair[] childAttribute) {
        this.childAttribute = childAttribute;
    }


    /**
     * Gets the propertyList value for this RelationMetaData.
     */
    public Property[] getPropertyList() {
        // Returns the stored array itself; writing into it changes this bean's equality and hash.
        return propertyList;
    }


    /**
     * Sets the propertyList value for this RelationMetaData.
     */
    public void setPropertyList(Property[] propertyList) {
        this.propertyList = propertyList;
    }

    /**
     * Holds the object under comparison while equals runs on this instance, and null otherwise;
     * the nested beans compared below can lead back here, and this marker stops that loop.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized so that one thread at a time sets and clears the marker.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // The instanceof test also rejects null.
        if (!(obj instanceof RelationMetaData)) return false;
        RelationMetaData other = (RelationMetaData) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A reentrant call answers by identity against the recorded object, true for the same
        // object and false for any other, without comparing fields.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Scalars match when both are null or equal. Each array matches when both are null, or
        // when Arrays.equals finds the same length and equal elements in the same positions, which
        // calls equals on each KeyValuePair and Property. For example, two beans whose
        // propertyList arrays hold the same two Property values in swapped order are not equal.
        _equals = true && 
            ((this.linkId==null && other.getLinkId()==null) || 
             (this.linkId!=null &&
              this.linkId.equals(other.getLinkId()))) &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.typeCode==null && other.getTypeCode()==null) || 
             (this.typeCode!=null &&
              this.typeCode.equals(other.getTypeCode()))) &&
            ((this.subTypeCode==null && other.getSubTypeCode()==null) || 
             (this.subTypeCode!=null &&
              this.subTypeCode.equals(other.getSubTypeCode()))) &&
            ((this.parentRepositoryName==null && other.getParentRepositoryName()==null) || 
             (this.parentRepositoryName!=null &&
              this.parentRepositoryName.equals(other.getParentRepositoryName()))) &&
            ((this.childRepositoryName==null && other.getChildRepositoryName()==null) || 
             (this.childRepositoryName!=null &&
              this.childRepositoryName.equals(other.getChildRepositoryName()))) &&
            ((this.extendedAttrDefRepoId==null && other.getExtendedAttrDefRepoId()==null) || 
             (this.extendedAttrDefRepoId!=null &&
              this.extendedAttrDefRepoId.equals(other.getExtendedAttrDefRepoId()))) &&
            ((this.parentAttribute==null && other.getParentAttribute()==null) || 
             (this.parentAttribute!=null &&
              java.util.Arrays.equals(this.parentAttribute, other.getParentAttribute()))) &&
            ((this.childAttribute==null && other.getChildAttribute()==null) || 
             (this.childAttribute!=null &&
              java.util.Arrays.equals(this.childAttribute, other.getChildAttribute()))) &&
            ((this.propertyList==null && other.getPropertyList()==null) || 
             (this.propertyList!=null &&
              java.util.Arrays.equals(this.propertyList, other.getPropertyList())));
        // Clearing the marker lets the next call do a full comparison.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A nested call made while this instance is hashing adds 0 to the outer sum.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1, adds the hash of each non-null scalar, then adds the hash of every
        // non-null, non-array element of the three arrays. Element order does not change a sum, so
        // the swapped propertyList from the equals example hashes the same even though equals says
        // the beans differ.
        int _hashCode = 1;
        if (getLinkId() != null) {
            _hashCode += getLinkId().hashCode();
        }
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getTypeCode() != null) {
            _hashCode += getTypeCode().hashCode();
        }
        if (getSubTypeCode() != null) {
            _hashCode += getSubTypeCode().hashCode();
        }
        if (getParentRepositoryName() != null) {
            _hashCode += getParentRepositoryName().hashCode();
        }
        if (getChildRepositoryName() != null) {
            _hashCode += getChildRepositoryName().hashCode();
        }
        if (getExtendedAttrDefRepoId() != null) {
            _hashCode += getExtendedAttrDefRepoId().hashCode();
        }
        if (getParentAttribute() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getParentAttribute());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getParentAttribute(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getChildAttribute() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getChildAttribute());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getChildAttribute(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getPropertyList() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getPropertyList());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getPropertyList(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Resetting the flag lets later calls compute the full sum instead of returning 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(RelationMetaData.class, true);

    static {
        // Runs once at class load, after typeDesc has been created by the initializer above, and
        // names the XML type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "RelationMetaData"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("linkId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "linkId"));
        // Long fields are SOAP-encoding longs and nillable, so null travels as a nil element and
        // comes back as a null Long.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        // String fields use XML Schema string and are nillable.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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
        elemField.setFieldName("subTypeCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "subTypeCode"));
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
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("extendedAttrDefRepoId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "extendedAttrDefRepoId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parentAttribute");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parentAttribute"));
        // parentAttribute and childAttribute share the array type {Server}ArrayOfKeyValuePair.
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOfKeyValuePair"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("childAttribute");
        elemField.setXmlName(new javax.xml.namespace.QName("", "childAttribute"));
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOfKeyValuePair"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propertyList");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyList"));
        // propertyList uses the array type {Server}ArrayOfProperty, also nillable, so a null list
        // is written as nil rather than as an empty array.
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOfProperty"));
        elemField.setNillable(true);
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
        // Builds a new BeanSerializer on each call, bound to the passed class and XML type and to
        // the shared description.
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
        // agree on every element.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
