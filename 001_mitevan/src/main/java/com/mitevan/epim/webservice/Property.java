/*
 * Holds twelve values as a plain bean that Apache Axis converts to and from XML of type
 * {Server}Property. Every field is a nullable wrapper, string or string array, and it is stored as
 * given through the all-arguments constructor or the setters, with no checks and no copying. A
 * static type description, built at class load, gives each field's XML element name, XML type and
 * nillability. The serializer and deserializer factories hand that same description to Axis's bean
 * serializers, so the description has to list every field that should cross the wire. equals and
 * hashCode cover all twelve fields, and each guards against a nested call on the same instance.
 */
package com.mitevan.epim.webservice;

/**
 * A property of an object (link relationship, code set detail, ...).
 * Bean of XML type {Server}Property, serialized by Axis through its type description.
 */
public class Property  implements java.io.Serializable {
    /**
     * Long rather than long, so an absent id is held as null; equals treats null on both sides as
     * a match, and hashCode adds nothing for a null.
     */
    private Long propertyId;
    private String propertyName;
    private String propertyValue;
    private String dataType;
    private Long objectId;
    private String objectType;
    private Long codeSetId;
    /**
     * propertyPrecision, propertyScale and propertySize are stored and compared exactly as given;
     * nothing here checks their range or how they relate to each other.
     */
    private Long propertyPrecision;
    private Long propertyScale;
    private Long propertySize;
    private Long sequenceNum;
    /**
     * Held by reference, so a caller that later writes into the array it passed in also changes
     * this bean's equality and hash.
     */
    private String[] errorArray;

    /**
     * Leaves every field null; Axis's bean deserializer creates instances this way and then fills
     * them through the setters.
     */
    public Property() {
    }

    /**
     * Assigns all twelve values in the same order as the fields and the type description, with no
     * validation and no defensive copy of errorArray.
     */
    public Property(
           Long propertyId,
           String propertyName,
           String propertyValue,
           String dataType,
           Long objectId,
           String objectType,
           Long codeSetId,
           Long propertyPrecision,
           Long propertyScale,
           Long propertySize,
           Long sequenceNum,
           String[] errorArray) {
           this.propertyId = propertyId;
           this.propertyName = propertyName;
           this.propertyValue = propertyValue;
           this.dataType = dataType;
           this.objectId = objectId;
           this.objectType = objectType;
           this.codeSetId = codeSetId;
           this.propertyPrecision = propertyPrecision;
           this.propertyScale = propertyScale;
           this.propertySize = propertySize;
           this.sequenceNum = sequenceNum;
           this.errorArray = errorArray;
    }


    /**
     * Gets the propertyId value for this Property.
     */
    public Long getPropertyId() {
        return propertyId;
    }


    /**
     * Sets the propertyId value for this Property.
     */
    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }


    /**
     * Gets the propertyName value for this Property.
     */
    public String getPropertyName() {
        return propertyName;
    }


    /**
     * Sets the propertyName value for this Property.
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }


    /**
     * Gets the propertyValue value for this Property.
     */
    public String getPropertyValue() {
        return propertyValue;
    }


    /**
     * Sets the propertyValue value for this Property.
     */
    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }


    /**
     * Gets the dataType value for this Property.
     */
    public String getDataType() {
        return dataType;
    }


    /**
     * Sets the dataType value for this Property.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }


    /**
     * Gets the objectId value for this Property.
     */
    public Long getObjectId() {
        return objectId;
    }


    /**
     * Sets the objectId value for this Property.
     */
    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }


    /**
     * Gets the objectType value for this Property.
     */
    public String getObjectType() {
        return objectType;
    }


    /**
     * Sets the objectType value for this Property.
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }


    /**
     * Gets the codeSetId value for this Property.
     */
    public Long getCodeSetId() {
        return codeSetId;
    }


    /**
     * Sets the codeSetId value for this Property.
     */
    public void setCodeSetId(Long codeSetId) {
        this.codeSetId = codeSetId;
    }


    /**
     * Gets the propertyPrecision value for this Property.
     */
    public Long getPropertyPrecision() {
        return propertyPrecision;
    }


    /**
     * Sets the propertyPrecision value for this Property.
     */
    public void setPropertyPrecision(Long propertyPrecision) {
        this.propertyPrecision = propertyPrecision;
    }


    /**
     * Gets the propertyScale value for this Property.
     */
    public Long getPropertyScale() {
        return propertyScale;
    }


    /**
     * Sets the propertyScale value for this Property.
     */
    public void setPropertyScale(Long propertyScale) {
        this.propertyScale = propertyScale;
    }


    /**
     * Gets the propertySize value for this Property.
     */
    public Long getPropertySize() {
        return propertySize;
    }


    /**
     * Sets the propertySize value for this Property.
     */
    public void setPropertySize(Long propertySize) {
        this.propertySize = propertySize;
    }


    /**
     * Gets the sequenceNum value for this Property.
     */
    public Long getSequenceNum() {
        return sequenceNum;
    }


    /**
     * Sets the sequenceNum value for this Property.
     */
    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }


    /**
     * Gets the errorArray value for this Property.
     */
    public String[] getErrorArray() {
        // Returns the stored array itself, not a copy, so writing into the result changes this
        // bean.
        return errorArray;
    }


    /**
     * Sets the errorArray value for this Property.
     */
    public void setErrorArray(String[] errorArray) {
        this.errorArray = errorArray;
    }

    /**
     * Holds the object currently being compared while equals runs on this instance, and null
     * otherwise; this lets a nested call reached through beans that refer to each other in a cycle
     * stop instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized so that one thread at a time sets and clears the __equalsCalc marker on this
     * instance.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // The instanceof test also rejects null, because null is never an instance of any class.
        if (!(obj instanceof Property)) return false;
        Property other = (Property) obj;
        if (obj == null) return false;
        // Identity is checked before the reentry marker, so comparing a bean with itself is true
        // even during a nested call.
        if (this == obj) return true;
        // While a comparison is already running, a nested call skips the fields: it answers true
        // only for the very object being compared and false for any other. For example, if
        // A.equals(B) leads back to A.equals(B), the inner call returns true at once.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker has to be set before the field comparisons, because those comparisons are
        // what could call back into this method.
        __equalsCalc = obj;
        boolean _equals;
        // A field matches when both sides are null, or when this side is non-null and equals the
        // other; null on one side only is a mismatch. errorArray is compared with Arrays.equals,
        // so two distinct arrays holding the same strings in the same order are equal.
        _equals = true && 
            ((this.propertyId==null && other.getPropertyId()==null) || 
             (this.propertyId!=null &&
              this.propertyId.equals(other.getPropertyId()))) &&
            ((this.propertyName==null && other.getPropertyName()==null) || 
             (this.propertyName!=null &&
              this.propertyName.equals(other.getPropertyName()))) &&
            ((this.propertyValue==null && other.getPropertyValue()==null) || 
             (this.propertyValue!=null &&
              this.propertyValue.equals(other.getPropertyValue()))) &&
            ((this.dataType==null && other.getDataType()==null) || 
             (this.dataType!=null &&
              this.dataType.equals(other.getDataType()))) &&
            ((this.objectId==null && other.getObjectId()==null) || 
             (this.objectId!=null &&
              this.objectId.equals(other.getObjectId()))) &&
            ((this.objectType==null && other.getObjectType()==null) || 
             (this.objectType!=null &&
              this.objectType.equals(other.getObjectType()))) &&
            ((this.codeSetId==null && other.getCodeSetId()==null) || 
             (this.codeSetId!=null &&
              this.codeSetId.equals(other.getCodeSetId()))) &&
            ((this.propertyPrecision==null && other.getPropertyPrecision()==null) || 
             (this.propertyPrecision!=null &&
              this.propertyPrecision.equals(other.getPropertyPrecision()))) &&
            ((this.propertyScale==null && other.getPropertyScale()==null) || 
             (this.propertyScale!=null &&
              this.propertyScale.equals(other.getPropertyScale()))) &&
            ((this.propertySize==null && other.getPropertySize()==null) || 
             (this.propertySize!=null &&
              this.propertySize.equals(other.getPropertySize()))) &&
            ((this.sequenceNum==null && other.getSequenceNum()==null) || 
             (this.sequenceNum!=null &&
              this.sequenceNum.equals(other.getSequenceNum()))) &&
            ((this.errorArray==null && other.getErrorArray()==null) || 
             (this.errorArray!=null &&
              java.util.Arrays.equals(this.errorArray, other.getErrorArray())));
        // Clearing the marker returns the instance to idle; left set, every later call would take
        // the reentry branch instead of comparing fields.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running on this instance, so a nested call reached through a
     * cycle ends at once.
     */
    private boolean __hashCodeCalc = false;
    /**
     * Synchronized so that one thread at a time owns the __hashCodeCalc flag.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A nested call adds 0 to the outer sum rather than recursing.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null field. For example, with only propertyId
        // 5 and propertyName "a" set, the result is 1 + 5 + 97 = 103. The sum wraps on int
        // overflow like any Java int arithmetic.
        int _hashCode = 1;
        if (getPropertyId() != null) {
            _hashCode += getPropertyId().hashCode();
        }
        if (getPropertyName() != null) {
            _hashCode += getPropertyName().hashCode();
        }
        if (getPropertyValue() != null) {
            _hashCode += getPropertyValue().hashCode();
        }
        if (getDataType() != null) {
            _hashCode += getDataType().hashCode();
        }
        if (getObjectId() != null) {
            _hashCode += getObjectId().hashCode();
        }
        if (getObjectType() != null) {
            _hashCode += getObjectType().hashCode();
        }
        if (getCodeSetId() != null) {
            _hashCode += getCodeSetId().hashCode();
        }
        if (getPropertyPrecision() != null) {
            _hashCode += getPropertyPrecision().hashCode();
        }
        if (getPropertyScale() != null) {
            _hashCode += getPropertyScale().hashCode();
        }
        if (getPropertySize() != null) {
            _hashCode += getPropertySize().hashCode();
        }
        if (getSequenceNum() != null) {
            _hashCode += getSequenceNum().hashCode();
        }
        // Array elements are added one at a time through reflection, skipping null elements and
        // elements that are themselves arrays. An array holding only nulls therefore hashes the
        // same as a null array, although equals tells the two apart.
        if (getErrorArray() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getErrorArray());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getErrorArray(), i);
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
        new org.apache.axis.description.TypeDesc(Property.class, true);

    static {
        // Runs once at class load, after the field initializer above has created typeDesc, and
        // names the bean's XML type; the element descriptions that follow are what Axis uses to
        // map each Java field to an XML element.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Property"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        // Each element description links a bean property, looked up through its getter and setter,
        // to an unqualified XML element of the same name.
        elemField.setFieldName("propertyId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyId"));
        // Long fields are typed as SOAP-encoding long and marked nillable, so a null value travels
        // as a nil element and arrives back as a null Long.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propertyName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyName"));
        // String fields use XML Schema string and are nillable as well.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propertyValue");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyValue"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataType"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("objectId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objectId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("objectType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objectType"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("codeSetId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "codeSetId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propertyPrecision");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyPrecision"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propertyScale");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyScale"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propertySize");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertySize"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("sequenceNum");
        elemField.setXmlName(new javax.xml.namespace.QName("", "sequenceNum"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("errorArray");
        elemField.setXmlName(new javax.xml.namespace.QName("", "errorArray"));
        // errorArray uses an array type named in the Server namespace rather than an XML Schema
        // built-in.
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOf_xsd_string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single shared description built in the static block.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new BeanSerializer on each call, bound to the Java class and XML type that Axis
        // passes in and to this class's description, which decides which elements get written.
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
        // Counterpart of getSerializer: the BeanDeserializer fills a new instance from XML using
        // the same description, so reading and writing agree on element names and types.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
