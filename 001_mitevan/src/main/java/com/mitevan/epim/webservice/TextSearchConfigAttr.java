/*
 * Pairs an attribute name with an optional relationship id for SOAP transport, and both may be
 * null. The static type description maps the two fields to unqualified XML elements, and the
 * serializer and deserializer factories share it. equals and hashCode compare and hash both
 * fields, and an instance flag guards each one against a nested call on the same object.
 */
package com.mitevan.epim.webservice;

/**
 * One attribute of a text search configuration.
 * Bean of XML type {Server}TextSearchConfigAttr, serialized by Axis through its type description.
 */
public class TextSearchConfigAttr  implements java.io.Serializable {
    private String attributeName;
    /**
     * A wrapper type so it can be left out as null; it maps to the SOAP-encoding long below and is
     * nillable.
     */
    private Long linkRelationshipId;

    public TextSearchConfigAttr() {
    }

    public TextSearchConfigAttr(
           String attributeName,
           Long linkRelationshipId) {
           this.attributeName = attributeName;
           this.linkRelationshipId = linkRelationshipId;
    }


    /**
     * Gets the attributeName value for this TextSearchConfigAttr.
     */
    public String getAttributeName() {
        return attributeName;
    }


    /**
     * Sets the attributeName value for this TextSearchConfigAttr.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }


    /**
     * Gets the linkRelationshipId value for this TextSearchConfigAttr.
     */
    public Long getLinkRelationshipId() {
        return linkRelationshipId;
    }


    /**
     * Sets the linkRelationshipId value for this TextSearchConfigAttr.
     */
    public void setLinkRelationshipId(Long linkRelationshipId) {
        this.linkRelationshipId = linkRelationshipId;
    }

    /**
     * Holds the object under comparison while equals runs, and null otherwise; a nested call on
     * this instance then answers from it.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof TextSearchConfigAttr)) return false;
        TextSearchConfigAttr other = (TextSearchConfigAttr) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // While a comparison on this instance is in progress, a nested call reports equal only for
        // the identical object, which stops recursion.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Both fields are nullable: two nulls match, one null does not; so two instances built
        // with the no-argument constructor are equal, and Long values compare by numeric value.
        _equals = true && 
            ((this.attributeName==null && other.getAttributeName()==null) || 
             (this.attributeName!=null &&
              this.attributeName.equals(other.getAttributeName()))) &&
            ((this.linkRelationshipId==null && other.getLinkRelationshipId()==null) || 
             (this.linkRelationshipId!=null &&
              this.linkRelationshipId.equals(other.getLinkRelationshipId())));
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
        // Starts at 1 and adds each non-null field's hash; attributeName null with
        // linkRelationshipId 42 gives 43, and an instance with both fields null hashes to 1.
        if (getAttributeName() != null) {
            _hashCode += getAttributeName().hashCode();
        }
        if (getLinkRelationshipId() != null) {
            _hashCode += getLinkRelationshipId().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TextSearchConfigAttr.class, true);

    static {
        // The typeDesc field is declared above this block, which reads it; both elements are
        // nillable, matching the nullable Java fields.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "TextSearchConfigAttr"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("linkRelationshipId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "linkRelationshipId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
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
        // mechType is ignored; every call builds a new serializer around the shared static
        // typeDesc.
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
        // Also ignores mechType and uses the same typeDesc, so both directions read the one field
        // mapping built above.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
