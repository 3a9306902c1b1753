/*
 * Pairs a numeric media group id with a name, as a bean that Axis maps to the XML type MediaGroup
 * in the Server namespace, with the id as a non-nillable xsd:long and the name as a nillable
 * xsd:string. A type description built once at class load drives the bean serializer and
 * deserializer that the static factories create. Equals and hashCode compare both fields.
 */
package com.mitevan.epim.webservice;

/**
 * A group of media.
 * Bean of XML type {Server}MediaGroup, serialized by Axis through its type description.
 */
public class MediaGroup  implements java.io.Serializable {
    /**
     * The id defaults to 0 and cannot be null, while the name stays null until set.
     */
    private long mediaGroupId;
    private String name;

    public MediaGroup() {
    }

    public MediaGroup(
           long mediaGroupId,
           String name) {
           this.mediaGroupId = mediaGroupId;
           this.name = name;
    }


    /**
     * Gets the mediaGroupId value for this MediaGroup.
     */
    public long getMediaGroupId() {
        return mediaGroupId;
    }


    /**
     * Sets the mediaGroupId value for this MediaGroup.
     */
    public void setMediaGroupId(long mediaGroupId) {
        this.mediaGroupId = mediaGroupId;
    }


    /**
     * Gets the name value for this MediaGroup.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this MediaGroup.
     */
    public void setName(String name) {
        this.name = name;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof MediaGroup)) return false;
        MediaGroup other = (MediaGroup) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Because of the lock, only a nested equals on this instance from the same thread can get
        // here, and it answers by identity with the object already in comparison.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The ids must match by ==, then the names must be both null or equal by String.equals.
        // Group 4 named "x" against group 4 with a null name is unequal.
        _equals = true && 
            this.mediaGroupId == other.getMediaGroupId() &&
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
        // Sums 1, the id's Long hash and the name's hash when the name is present. Group 4 named
        // "a" gives 1 + 4 + 97 = 102, and group 4 with a null name gives 5.
        int _hashCode = 1;
        _hashCode += new Long(getMediaGroupId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(MediaGroup.class, true);

    static {
        // Runs once at class load, after the typeDesc initializer above, and registers the id and
        // the name in declaration order as unqualified elements.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "MediaGroup"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("mediaGroupId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "mediaGroupId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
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
