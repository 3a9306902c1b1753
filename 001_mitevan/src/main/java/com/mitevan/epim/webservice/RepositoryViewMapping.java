/*
 * Records that a named view applies to a repository, given by numeric id, together with a boolean
 * validity flag. Axis serializes the bean as {Server}RepositoryViewMapping using the static
 * typeDesc, which maps three non-nillable primitives and one nillable string. equals and hashCode
 * cover all four properties and are synchronized because each sets an instance flag for the length
 * of the call.
 */
package com.mitevan.epim.webservice;

/**
 * A view mapped onto a repository.
 * Bean of XML type {Server}RepositoryViewMapping, serialized by Axis through its type description.
 */
public class RepositoryViewMapping  implements java.io.Serializable {
    /**
     * Both ids are primitive longs, so an unset id reads as 0 and is never null.
     */
    private long viewId;
    private String viewName;
    private long repositoryId;
    /**
     * A primitive boolean that defaults to false when the no-argument constructor is used.
     */
    private boolean validIndicator;

    public RepositoryViewMapping() {
    }

    /**
     * Stores the values unchanged; a null viewName is allowed, and any id, including 0 or a
     * negative one, is accepted.
     */
    public RepositoryViewMapping(
           long viewId,
           String viewName,
           long repositoryId,
           boolean validIndicator) {
           this.viewId = viewId;
           this.viewName = viewName;
           this.repositoryId = repositoryId;
           this.validIndicator = validIndicator;
    }


    /**
     * Gets the viewId value for this RepositoryViewMapping.
     */
    public long getViewId() {
        return viewId;
    }


    /**
     * Sets the viewId value for this RepositoryViewMapping.
     */
    public void setViewId(long viewId) {
        this.viewId = viewId;
    }


    /**
     * Gets the viewName value for this RepositoryViewMapping.
     */
    public String getViewName() {
        return viewName;
    }


    /**
     * Sets the viewName value for this RepositoryViewMapping.
     */
    public void setViewName(String viewName) {
        this.viewName = viewName;
    }


    /**
     * Gets the repositoryId value for this RepositoryViewMapping.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this RepositoryViewMapping.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }


    /**
     * Gets the validIndicator value for this RepositoryViewMapping.
     */
    public boolean isValidIndicator() {
        return validIndicator;
    }


    /**
     * Sets the validIndicator value for this RepositoryViewMapping.
     */
    public void setValidIndicator(boolean validIndicator) {
        this.validIndicator = validIndicator;
    }

    /**
     * While equals is running, this points to the object being compared, and it is null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof RepositoryViewMapping)) return false;
        RepositoryViewMapping other = (RepositoryViewMapping) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call during the same comparison short-circuits: it returns true for the same
        // object and false for any other.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Both ids and the flag must match exactly, and viewName must be null on both sides or
        // equal by String.equals.
        _equals = true && 
            this.viewId == other.getViewId() &&
            ((this.viewName==null && other.getViewName()==null) || 
             (this.viewName!=null &&
              this.viewName.equals(other.getViewName()))) &&
            this.repositoryId == other.getRepositoryId() &&
            this.validIndicator == other.isValidIndicator();
        // Cleared so that the next comparison is done in full.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A call made while this instance is already hashing returns 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the hashes of viewId, viewName when non-null, repositoryId and the
        // flag, with int overflow wrapping. For example, viewId 2, a null name, repositoryId 3 and
        // true give 1 + 2 + 3 + 1231 = 1237.
        int _hashCode = 1;
        // Long.hashCode XORs the upper and lower 32 bits, so ids below 2^31 contribute their own
        // value.
        _hashCode += new Long(getViewId()).hashCode();
        if (getViewName() != null) {
            _hashCode += getViewName().hashCode();
        }
        // Because viewId and repositoryId are both added, exchanging their values gives the same
        // hash.
        _hashCode += new Long(getRepositoryId()).hashCode();
        // Boxes the flag so that Boolean.hashCode applies: true adds 1231 and false adds 1237.
        _hashCode += (isValidIndicator() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(RepositoryViewMapping.class, true);

    static {
        // The XML type's namespace URI is the literal Server, and elements use the empty
        // namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "RepositoryViewMapping"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("viewId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "viewId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // The id and flag elements are non-nillable because their Java fields are primitives that
        // cannot hold null.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("viewName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "viewName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Only viewName is nillable, since it is the one reference-typed field.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("validIndicator");
        elemField.setXmlName(new javax.xml.namespace.QName("", "validIndicator"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared static descriptor that both serializer factory methods use.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Ignores mechType and pairs the requested Java and XML types with this class's
        // descriptor.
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
        // Uses the same descriptor as the serializer, so reading and writing agree on element
        // names and types.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
