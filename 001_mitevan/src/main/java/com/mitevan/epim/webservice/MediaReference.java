/*
 * Carries three long identifiers and an attribute name as a serializable bean that Apache Axis
 * maps to and from the XML type MediaReference in the Server namespace. A static block runs once
 * at class load and fills one shared TypeDesc. The serializer and deserializer factories pass that
 * same descriptor to Axis bean handlers, so the XML element names and types come from it. equals
 * and hashCode compare all four values. Each keeps a per-instance re-entry flag, which is why both
 * are synchronized.
 */
package com.mitevan.epim.webservice;

/**
 * An item attribute that refers to a media object.
 * Bean of XML type {Server}MediaReference, serialized by Axis through its type description.
 */
public class MediaReference  implements java.io.Serializable {
    /**
     * The three identifiers are primitive longs. A bean made with the no-argument constructor
     * holds 0 in each until a setter runs, and the type description below declares their elements
     * non-nillable.
     */
    private long mediaId;
    private long repositoryId;
    private long itemId;
    /**
     * This is the only field that can be null, so it is the only element declared nillable, and
     * equals and hashCode test it for null before using it.
     */
    private String attributeName;

    /**
     * Axis bean deserialization builds an empty instance through this constructor and then fills
     * it through the setters.
     */
    public MediaReference() {
    }

    /**
     * Stores the arguments exactly as given, with no checks, so attributeName may be null.
     */
    public MediaReference(
           long mediaId,
           long repositoryId,
           long itemId,
           String attributeName) {
           this.mediaId = mediaId;
           this.repositoryId = repositoryId;
           this.itemId = itemId;
           this.attributeName = attributeName;
    }


    /**
     * Gets the mediaId value for this MediaReference.
     */
    public long getMediaId() {
        return mediaId;
    }


    /**
     * Sets the mediaId value for this MediaReference.
     */
    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }


    /**
     * Gets the repositoryId value for this MediaReference.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this MediaReference.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }


    /**
     * Gets the itemId value for this MediaReference.
     */
    public long getItemId() {
        return itemId;
    }


    /**
     * Sets the itemId value for this MediaReference.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }


    /**
     * Gets the attributeName value for this MediaReference.
     */
    public String getAttributeName() {
        return attributeName;
    }


    /**
     * Sets the attributeName value for this MediaReference.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Holds the object being compared while equals runs. A nested call back into equals on this
     * instance answers by identity instead of comparing again. It is null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof MediaReference)) return false;
        MediaReference other = (MediaReference) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A comparison is already in progress, so this reports equality only when the same object
        // comes back, which stops endless recursion.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The ids are compared with ==. attributeName matches when both sides are null or when
        // String.equals agrees, so a null name never equals a non-null one.
        _equals = true && 
            this.mediaId == other.getMediaId() &&
            this.repositoryId == other.getRepositoryId() &&
            this.itemId == other.getItemId() &&
            ((this.attributeName==null && other.getAttributeName()==null) || 
             (this.attributeName!=null &&
              this.attributeName.equals(other.getAttributeName())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs, so a nested call on this instance during that time returns 0
     * instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash starts at 1 and adds each field's hash, wrapping on int overflow. With mediaId
        // 5, repositoryId 2, itemId 7 and a null name, the result is 1 + 5 + 2 + 7 = 15, because
        // Long.hashCode of a small non-negative value is the value itself. Swapping two ids gives
        // the same sum.
        int _hashCode = 1;
        _hashCode += new Long(getMediaId()).hashCode();
        _hashCode += new Long(getRepositoryId()).hashCode();
        _hashCode += new Long(getItemId()).hashCode();
        if (getAttributeName() != null) {
            _hashCode += getAttributeName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(MediaReference.class, true);

    static {
        // Registers the four child elements under the XML type MediaReference. Each field name
        // must match a bean property so that Axis can reach it through the getter and setter.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "MediaReference"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("mediaId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "mediaId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // A primitive long cannot hold null, so the id elements are declared non-nillable.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("itemId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "itemId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // attributeName may be sent as a nil element, which reads back as null.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Axis looks up this static method by name to get the field mapping for the class.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Each call builds a new BeanSerializer bound to the shared typeDesc. mechType is not
        // used.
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
        // Each call builds a new BeanDeserializer bound to the same typeDesc, so reading and
        // writing always use one mapping.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
