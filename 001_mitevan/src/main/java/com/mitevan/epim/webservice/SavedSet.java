/*
 * Describes a saved set belonging to a repository: its own id, a name, a description, the owning
 * repository's id and a numeric shared indicator. Axis converts it to and from XML of type
 * {Server}SavedSet through the static typeDesc, and the two factory methods hand that descriptor
 * to the bean serializer and deserializer. equals and hashCode use every field; both are
 * synchronized because each sets an instance flag during the call.
 */
package com.mitevan.epim.webservice;

/**
 * A saved set of items of a repository.
 * Bean of XML type {Server}SavedSet, serialized by Axis through its type description.
 */
public class SavedSet  implements java.io.Serializable {
    /**
     * The three numeric fields are primitive longs, so they default to 0 and cannot be null.
     */
    private long savedSetId;
    private String name;
    private String description;
    private long repositoryId;
    /**
     * Stored as a long rather than a boolean, so any value fits; equality treats 1 and 2 as
     * different.
     */
    private long sharedInd;

    public SavedSet() {
    }

    /**
     * Copies the arguments into the fields without validation; name and description may be null.
     */
    public SavedSet(
           long savedSetId,
           String name,
           String description,
           long repositoryId,
           long sharedInd) {
           this.savedSetId = savedSetId;
           this.name = name;
           this.description = description;
           this.repositoryId = repositoryId;
           this.sharedInd = sharedInd;
    }


    /**
     * Gets the savedSetId value for this SavedSet.
     */
    public long getSavedSetId() {
        return savedSetId;
    }


    /**
     * Sets the savedSetId value for this SavedSet.
     */
    public void setSavedSetId(long savedSetId) {
        this.savedSetId = savedSetId;
    }


    /**
     * Gets the name value for this SavedSet.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this SavedSet.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this SavedSet.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this SavedSet.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the repositoryId value for this SavedSet.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this SavedSet.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }


    /**
     * Gets the sharedInd value for this SavedSet.
     */
    public long getSharedInd() {
        return sharedInd;
    }


    /**
     * Sets the sharedInd value for this SavedSet.
     */
    public void setSharedInd(long sharedInd) {
        this.sharedInd = sharedInd;
    }

    /**
     * Points to the argument of the comparison currently in progress, and is null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SavedSet)) return false;
        SavedSet other = (SavedSet) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // During a comparison already under way on this instance, a nested call returns true only
        // for the same object.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // All three longs must match exactly. The name and description must each be null on both
        // sides or equal by String.equals, so a null description differs from any non-null one.
        _equals = true && 
            this.savedSetId == other.getSavedSetId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            this.repositoryId == other.getRepositoryId() &&
            this.sharedInd == other.getSharedInd();
        // Reset so that later calls compare the fields instead of taking the re-entry shortcut.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // Returns 0 to a nested call made while this instance is still hashing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus each field's hash, with null strings skipped and int overflow
        // wrapping. For example, savedSetId 10, null name and description, repositoryId 4 and
        // sharedInd 1 give 1 + 10 + 4 + 1 = 16.
        int _hashCode = 1;
        // Long.hashCode XORs the high and low halves, so a value such as -1 contributes 0.
        _hashCode += new Long(getSavedSetId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        // The three longs are summed, so two sets whose ids are rearranged among these fields can
        // share a hash while equals still tells them apart.
        _hashCode += new Long(getRepositoryId()).hashCode();
        _hashCode += new Long(getSharedInd()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SavedSet.class, true);

    static {
        // The type uses the namespace URI Server, and its elements have an empty namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "SavedSet"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("savedSetId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "savedSetId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Every long element is non-nillable, matching a primitive field that always has a value.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // The two string elements are nillable, so null Java values can be carried as nil
        // elements.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("", "description"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("sharedInd");
        elemField.setXmlName(new javax.xml.namespace.QName("", "sharedInd"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        // The descriptor lists all five fields; a field added to the class also needs an entry
        // here to get an element mapping.
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the one static descriptor that the static block filled in when the class loaded.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not consulted; the serializer uses the given types together with this
        // class's descriptor.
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
        // Shares the serializer's descriptor, so XML read back maps onto the same properties.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
