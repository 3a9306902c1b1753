/*
 * Describes one code of a code set, with its parent code, sequence, navigation indicator and an
 * array of properties, as a serializable bean that Axis maps to and from the XML type
 * {Server}CodeSetDetail. Every field may be absent, so the numbers are boxed and all elements are
 * nillable. The static type description ties fields to elements and is handed to the Axis bean
 * serializer and deserializer. equals compares the property array element by element, while
 * hashCode sums element hashes, and both guard against re-entry.
 */
package com.mitevan.epim.webservice;

/**
 * One code of a code set.
 * Bean of XML type {Server}CodeSetDetail, serialized by Axis through its type description.
 */
public class CodeSetDetail  implements java.io.Serializable {
    /**
     * Boxed, so an absent id stays null rather than 0; the same holds for navElementInd and
     * sequenceNum.
     */
    private Long codeSetDetailId;
    private String code;
    private String description;
    private String parentCode;
    private Long navElementInd;
    private Long sequenceNum;
    /**
     * The array is kept by reference: the constructor and setter store the caller's array, and the
     * getter returns that same array, so changes to its elements show in the bean.
     */
    private Property[] propertyList;

    /**
     * The Axis bean deserializer creates the bean through this constructor and then calls the
     * setters.
     */
    public CodeSetDetail() {
    }

    public CodeSetDetail(
           Long codeSetDetailId,
           String code,
           String description,
           String parentCode,
           Long navElementInd,
           Long sequenceNum,
           Property[] propertyList) {
           this.codeSetDetailId = codeSetDetailId;
           this.code = code;
           this.description = description;
           this.parentCode = parentCode;
           this.navElementInd = navElementInd;
           this.sequenceNum = sequenceNum;
           this.propertyList = propertyList;
    }


    /**
     * Gets the codeSetDetailId value for this CodeSetDetail.
     */
    public Long getCodeSetDetailId() {
        return codeSetDetailId;
    }


    /**
     * Sets the codeSetDetailId value for this CodeSetDetail.
     */
    public void setCodeSetDetailId(Long codeSetDetailId) {
        this.codeSetDetailId = codeSetDetailId;
    }


    /**
     * Gets the code value for this CodeSetDetail.
     */
    public String getCode() {
        return code;
    }


    /**
     * Sets the code value for this CodeSetDetail.
     */
    public void setCode(String code) {
        this.code = code;
    }


    /**
     * Gets the description value for this CodeSetDetail.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this CodeSetDetail.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the parentCode value for this CodeSetDetail.
     */
    public String getParentCode() {
        return parentCode;
    }


    /**
     * Sets the parentCode value for this CodeSetDetail.
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }


    /**
     * Gets the navElementInd value for this CodeSetDetail.
     */
    public Long getNavElementInd() {
        return navElementInd;
    }


    /**
     * Sets the navElementInd value for this CodeSetDetail.
     */
    public void setNavElementInd(Long navElementInd) {
        this.navElementInd = navElementInd;
    }


    /**
     * Gets the sequenceNum value for this CodeSetDetail.
     */
    public Long getSequenceNum() {
        return sequenceNum;
    }


    /**
     * Sets the sequenceNum value for this CodeSetDetail.
     */
    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }


    /**
     * Gets the propertyList value for this CodeSetDetail.
     */
    public Property[] getPropertyList() {
        return propertyList;
    }


    /**
     * Sets the propertyList value for this CodeSetDetail.
     */
    public void setPropertyList(Property[] propertyList) {
        this.propertyList = propertyList;
    }

    /**
     * Holds the argument while equals runs, so a cycle through the properties back to this object
     * compares by identity instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof CodeSetDetail)) return false;
        CodeSetDetail other = (CodeSetDetail) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // On re-entry the result is true only for the object already being compared.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null or equal; the property arrays must have the
        // same length and equal elements in the same order, so a null array matches only another
        // null array.
        _equals = true && 
            ((this.codeSetDetailId==null && other.getCodeSetDetailId()==null) || 
             (this.codeSetDetailId!=null &&
              this.codeSetDetailId.equals(other.getCodeSetDetailId()))) &&
            ((this.code==null && other.getCode()==null) || 
             (this.code!=null &&
              this.code.equals(other.getCode()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.parentCode==null && other.getParentCode()==null) || 
             (this.parentCode!=null &&
              this.parentCode.equals(other.getParentCode()))) &&
            ((this.navElementInd==null && other.getNavElementInd()==null) || 
             (this.navElementInd!=null &&
              this.navElementInd.equals(other.getNavElementInd()))) &&
            ((this.sequenceNum==null && other.getSequenceNum()==null) || 
             (this.sequenceNum!=null &&
              this.sequenceNum.equals(other.getSequenceNum()))) &&
            ((this.propertyList==null && other.getPropertyList()==null) || 
             (this.propertyList!=null &&
              java.util.Arrays.equals(this.propertyList, other.getPropertyList())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A re-entrant call returns 0, which ends a cycle through the properties.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: id 4 with every other field null gives 1 + 4 = 5.
        int _hashCode = 1;
        if (getCodeSetDetailId() != null) {
            _hashCode += getCodeSetDetailId().hashCode();
        }
        if (getCode() != null) {
            _hashCode += getCode().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getParentCode() != null) {
            _hashCode += getParentCode().hashCode();
        }
        if (getNavElementInd() != null) {
            _hashCode += getNavElementInd().hashCode();
        }
        if (getSequenceNum() != null) {
            _hashCode += getSequenceNum().hashCode();
        }
        if (getPropertyList() != null) {
            // Adds each property's hash, so the property part is independent of order even though
            // equals depends on it.
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getPropertyList());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getPropertyList(), i);
                // Null elements and nested arrays add nothing to the hash.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CodeSetDetail.class, true);

    static {
        // Registers the XML type and describes the seven elements in field order.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "CodeSetDetail"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("codeSetDetailId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "codeSetDetailId"));
        // The boxed longs use the SOAP-encoding long type and are nillable, unlike the xsd:long
        // used for primitive fields.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("code");
        elemField.setXmlName(new javax.xml.namespace.QName("", "code"));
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
        elemField.setFieldName("parentCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parentCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("navElementInd");
        elemField.setXmlName(new javax.xml.namespace.QName("", "navElementInd"));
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
        elemField.setFieldName("propertyList");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propertyList"));
        // The property array maps to the XML array type {Server}ArrayOfProperty.
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOfProperty"));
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
        // Builds a new serializer over the shared type description on each call.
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
        // The deserializer rebuilds the fields, the property array included, through the same
        // description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
