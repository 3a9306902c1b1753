/*
 * Describes one media object by id, name, description, file name, MIME type, media group id and
 * URL, as a bean that Axis maps to the XML type Media in the Server namespace. The two ids are
 * primitive longs declared as non-nillable xsd:long, and the five strings are nillable xsd:string,
 * all registered once as unqualified elements in a static type description. That description feeds
 * the bean serializer and deserializer built on each factory call. Equals and hashCode cover all
 * seven fields, with a per-instance guard against re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * A media (DAM) object.
 * Bean of XML type {Server}Media, serialized by Axis through its type description.
 */
public class Media  implements java.io.Serializable {
    /**
     * mediaId and mediaGroupId default to 0 and cannot be null. The strings default to null, which
     * equals, hashCode and the nillable settings all allow for.
     */
    private long mediaId;
    private String name;
    private String description;
    private String fileName;
    private String mimeType;
    private long mediaGroupId;
    private String url;

    public Media() {
    }

    /**
     * Assigns all seven fields in the order mediaId, name, description, fileName, mimeType,
     * mediaGroupId, url. Because four strings sit side by side, swapping two of them still
     * compiles.
     */
    public Media(
           long mediaId,
           String name,
           String description,
           String fileName,
           String mimeType,
           long mediaGroupId,
           String url) {
           this.mediaId = mediaId;
           this.name = name;
           this.description = description;
           this.fileName = fileName;
           this.mimeType = mimeType;
           this.mediaGroupId = mediaGroupId;
           this.url = url;
    }


    /**
     * Gets the mediaId value for this Media.
     */
    public long getMediaId() {
        return mediaId;
    }


    /**
     * Sets the mediaId value for this Media.
     */
    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }


    /**
     * Gets the name value for this Media.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this Media.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this Media.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this Media.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the fileName value for this Media.
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * Sets the fileName value for this Media.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    /**
     * Gets the mimeType value for this Media.
     */
    public String getMimeType() {
        return mimeType;
    }


    /**
     * Sets the mimeType value for this Media.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    /**
     * Gets the mediaGroupId value for this Media.
     */
    public long getMediaGroupId() {
        return mediaGroupId;
    }


    /**
     * Sets the mediaGroupId value for this Media.
     */
    public void setMediaGroupId(long mediaGroupId) {
        this.mediaGroupId = mediaGroupId;
    }


    /**
     * Gets the url value for this Media.
     */
    public String getUrl() {
        return url;
    }


    /**
     * Sets the url value for this Media.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Set to the other object for the duration of one equals call and reset to null at its end.
     * The lock makes it per-call state for one thread at a time.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Media)) return false;
        Media other = (Media) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested equals on this instance during a comparison returns whether it is asked about
        // that same object, rather than comparing the fields again.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Checks fields in declaration order and stops at the first mismatch, so two beans with
        // different mediaId values never reach the string checks. Each string matches when both
        // sides are null or equal by String.equals.
        _equals = true && 
            this.mediaId == other.getMediaId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.fileName==null && other.getFileName()==null) || 
             (this.fileName!=null &&
              this.fileName.equals(other.getFileName()))) &&
            ((this.mimeType==null && other.getMimeType()==null) || 
             (this.mimeType!=null &&
              this.mimeType.equals(other.getMimeType()))) &&
            this.mediaGroupId == other.getMediaGroupId() &&
            ((this.url==null && other.getUrl()==null) || 
             (this.url!=null &&
              this.url.equals(other.getUrl())));
        // Resetting the marker here lets later calls compare fields again instead of answering by
        // identity.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode runs on this instance, so a nested call adds 0 instead of
     * recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Sums 1, the Long hashes of both ids and the hashes of the non-null strings. With mediaId
        // 7, mediaGroupId 2 and only mimeType "a" set, the result is 1 + 7 + 97 + 2 = 107. Order
        // does not matter, so swapping the two ids gives the same hash.
        int _hashCode = 1;
        _hashCode += new Long(getMediaId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getFileName() != null) {
            _hashCode += getFileName().hashCode();
        }
        if (getMimeType() != null) {
            _hashCode += getMimeType().hashCode();
        }
        _hashCode += new Long(getMediaGroupId()).hashCode();
        if (getUrl() != null) {
            _hashCode += getUrl().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Media.class, true);

    static {
        // Runs once at class load, after the typeDesc initializer above, and registers the seven
        // fields in declaration order, each under an unqualified element name equal to its field
        // name.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Media"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("mediaId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "mediaId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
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
        elemField.setFieldName("fileName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "fileName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("mimeType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "mimeType"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("mediaGroupId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "mediaGroupId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // mediaGroupId, like mediaId, may not be nil, since a primitive long always has a value to
        // send.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("url");
        elemField.setXmlName(new javax.xml.namespace.QName("", "url"));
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
        // Creates a new serializer on each call from the caller's Java and XML types and the
        // shared typeDesc, which gives the element layout.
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
        // Reads XML back with a new bean deserializer on each call, built on the same typeDesc as
        // getSerializer, so reading and writing use the same element names.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
