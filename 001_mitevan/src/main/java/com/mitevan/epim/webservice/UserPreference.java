/*
 * Carries a saved preference's id, name and repository id as a bean that Apache Axis maps to and
 * from the XML type UserPreference in namespace "Server". The static block fills one shared
 * TypeDesc with the three fields as unqualified elements. The serializer and deserializer
 * factories both use that TypeDesc, so reading and writing follow one mapping. equals and hashCode
 * are built on the same fields, and each guards against re-entrant calls through an instance
 * field.
 */
package com.mitevan.epim.webservice;

/**
 * A saved user preference (view of a repository).
 * Bean of XML type {Server}UserPreference, serialized by Axis through its type description.
 */
public class UserPreference  implements java.io.Serializable {
    /**
     * Primitive, so it is 0 until set and the mapping declares it non-nillable.
     */
    private long userPreferenceId;
    /**
     * The only nullable field; two null names count as equal, but null and an empty name do not.
     */
    private String name;
    /**
     * Holds the repository's id as a plain number, not a reference to a repository object.
     */
    private long repositoryId;

    /**
     * The bean deserializer creates the object through this constructor and then calls the
     * setters.
     */
    public UserPreference() {
    }

    public UserPreference(
           long userPreferenceId,
           String name,
           long repositoryId) {
           this.userPreferenceId = userPreferenceId;
           this.name = name;
           this.repositoryId = repositoryId;
    }


    /**
     * Gets the userPreferenceId value for this UserPreference.
     */
    public long getUserPreferenceId() {
        return userPreferenceId;
    }


    /**
     * Sets the userPreferenceId value for this UserPreference.
     */
    public void setUserPreferenceId(long userPreferenceId) {
        this.userPreferenceId = userPreferenceId;
    }


    /**
     * Gets the name value for this UserPreference.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this UserPreference.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the repositoryId value for this UserPreference.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this UserPreference.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Holds the object being compared while equals runs, so a nested call returns the identity
     * check below.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized because the guard is per-instance state read and written on every call.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof UserPreference)) return false;
        UserPreference other = (UserPreference) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // During a running comparison a re-entrant call reports only whether the two references
        // are the same.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Both ids must be equal, and the names must both be null or equal by String.equals; for
        // example (1, null, 9) equals (1, null, 9) but not (1, "", 9).
        _equals = true && 
            this.userPreferenceId == other.getUserPreferenceId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            this.repositoryId == other.getRepositoryId();
        // Cleared before returning so later calls compare the fields again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs; a re-entrant call returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // The hash adds both ids' Long hashes to 1; for ids 1 and 9 with a null name it is 1 + 1 +
        // 9 = 11, and larger sums wrap on int overflow.
        _hashCode += new Long(getUserPreferenceId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        _hashCode += new Long(getRepositoryId()).hashCode();
        // Reset so later calls compute the hash normally.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(UserPreference.class, true);

    static {
        // Elements are added in the order they appear in the XML.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "UserPreference"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userPreferenceId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userPreferenceId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Both id elements are non-nillable since primitive longs have no null value.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Nillable, so a null name travels as a nil element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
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
        // Each call returns a new serializer around the shared static typeDesc.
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
        // The deserializer uses the same typeDesc, so both directions map the same elements.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
