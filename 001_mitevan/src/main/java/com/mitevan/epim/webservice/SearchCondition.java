/*
 * Carries one search criterion as six optional values: four strings plus a Boolean flag and a Long
 * id, any of which may be null. Axis reads and writes it as {Server}SearchCondition using the
 * static typeDesc, which marks every element nillable and types the two wrapper fields with
 * SOAP-encoding types rather than XML Schema ones. Two constructors differ only in whether
 * linkRelationshipId is set. equals and hashCode treat two nulls as equal and are synchronized
 * around per-instance re-entry flags.
 */
package com.mitevan.epim.webservice;

/**
 * One condition of an item search: attribute (system name), operator, value and data type.
 * Bean of XML type {Server}SearchCondition, serialized by Axis through its type description.
 */
public class SearchCondition  implements java.io.Serializable {
    /**
     * Held as plain strings; neither the class nor its setters check the operator or dataType
     * against any fixed set of values.
     */
    private String attributeName;
    private String operator;
    private String value;
    private String dataType;
    /**
     * A Boolean wrapper, so the flag has three states: true, false, or null when it was not
     * supplied.
     */
    private Boolean caseInsensitiveSearch;
    /**
     * A Long wrapper that stays null unless it is given through the six-argument constructor or
     * the setter.
     */
    private Long linkRelationshipId;

    public SearchCondition() {
    }

    /**
     * Sets all six properties as given; null is accepted for each of them.
     */
    public SearchCondition(
           String attributeName,
           String operator,
           String value,
           String dataType,
           Boolean caseInsensitiveSearch,
           Long linkRelationshipId) {
           this.attributeName = attributeName;
           this.operator = operator;
           this.value = value;
           this.dataType = dataType;
           this.caseInsensitiveSearch = caseInsensitiveSearch;
           this.linkRelationshipId = linkRelationshipId;
    }

    /**
     * Sets the first five properties and leaves linkRelationshipId null, which equals and hashCode
     * treat as a missing value.
     */
    public SearchCondition(
           String attributeName,
           String operator,
           String value,
           String dataType,
           Boolean caseInsensitiveSearch) {
           this.attributeName = attributeName;
           this.operator = operator;
           this.value = value;
           this.dataType = dataType;
           this.caseInsensitiveSearch = caseInsensitiveSearch;
    }


    /**
     * Gets the attributeName value for this SearchCondition.
     */
    public String getAttributeName() {
        return attributeName;
    }


    /**
     * Sets the attributeName value for this SearchCondition.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }


    /**
     * Gets the operator value for this SearchCondition.
     */
    public String getOperator() {
        return operator;
    }


    /**
     * Sets the operator value for this SearchCondition.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }


    /**
     * Gets the value value for this SearchCondition.
     */
    public String getValue() {
        return value;
    }


    /**
     * Sets the value value for this SearchCondition.
     */
    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Gets the dataType value for this SearchCondition.
     */
    public String getDataType() {
        return dataType;
    }


    /**
     * Sets the dataType value for this SearchCondition.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }


    /**
     * Gets the caseInsensitiveSearch value for this SearchCondition.
     */
    public Boolean getCaseInsensitiveSearch() {
        return caseInsensitiveSearch;
    }


    /**
     * Sets the caseInsensitiveSearch value for this SearchCondition.
     */
    public void setCaseInsensitiveSearch(Boolean caseInsensitiveSearch) {
        this.caseInsensitiveSearch = caseInsensitiveSearch;
    }


    /**
     * Gets the linkRelationshipId value for this SearchCondition.
     */
    public Long getLinkRelationshipId() {
        return linkRelationshipId;
    }


    /**
     * Sets the linkRelationshipId value for this SearchCondition.
     */
    public void setLinkRelationshipId(Long linkRelationshipId) {
        this.linkRelationshipId = linkRelationshipId;
    }

    /**
     * Refers to the object being compared while equals runs, and is null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SearchCondition)) return false;
        SearchCondition other = (SearchCondition) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call made during an ongoing comparison returns true only for that same object
        // and skips the field checks.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each property must be null on both sides or equal by its own equals method. A condition
        // with caseInsensitiveSearch null therefore differs from one with Boolean.FALSE, and a
        // condition built with the five-argument constructor differs from one with any
        // linkRelationshipId set.
        _equals = true && 
            ((this.attributeName==null && other.getAttributeName()==null) || 
             (this.attributeName!=null &&
              this.attributeName.equals(other.getAttributeName()))) &&
            ((this.operator==null && other.getOperator()==null) || 
             (this.operator!=null &&
              this.operator.equals(other.getOperator()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue()))) &&
            ((this.dataType==null && other.getDataType()==null) || 
             (this.dataType!=null &&
              this.dataType.equals(other.getDataType()))) &&
            ((this.caseInsensitiveSearch==null && other.getCaseInsensitiveSearch()==null) || 
             (this.caseInsensitiveSearch!=null &&
              this.caseInsensitiveSearch.equals(other.getCaseInsensitiveSearch()))) &&
            ((this.linkRelationshipId==null && other.getLinkRelationshipId()==null) || 
             (this.linkRelationshipId!=null &&
              this.linkRelationshipId.equals(other.getLinkRelationshipId())));
        // Cleared before returning so that later comparisons run in full.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // Returns 0 to a call made while this instance is already being hashed.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the hash of every non-null property, with int overflow wrapping. For
        // example, operator "=", caseInsensitiveSearch true and everything else null give 1 + 61 +
        // 1231 = 1293.
        int _hashCode = 1;
        // Null properties add nothing, so a condition with every property null hashes to 1.
        if (getAttributeName() != null) {
            _hashCode += getAttributeName().hashCode();
        }
        if (getOperator() != null) {
            _hashCode += getOperator().hashCode();
        }
        // The string hashes are added rather than combined by position, so exchanging the
        // attributeName and value strings leaves the hash unchanged.
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        if (getDataType() != null) {
            _hashCode += getDataType().hashCode();
        }
        if (getCaseInsensitiveSearch() != null) {
            // Boolean.hashCode adds 1231 for true and 1237 for false.
            _hashCode += getCaseInsensitiveSearch().hashCode();
        }
        if (getLinkRelationshipId() != null) {
            // Long.hashCode XORs the two 32-bit halves, so an id of 5 adds 5.
            _hashCode += getLinkRelationshipId().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SearchCondition.class, true);

    static {
        // The namespace URI is the literal Server, and every element below is unqualified because
        // it uses the empty namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "SearchCondition"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // All four string elements are nillable, so a null Java string can be sent as a nil
        // element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("operator");
        elemField.setXmlName(new javax.xml.namespace.QName("", "operator"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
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
        elemField.setFieldName("caseInsensitiveSearch");
        elemField.setXmlName(new javax.xml.namespace.QName("", "caseInsensitiveSearch"));
        // Typed as SOAP-encoded boolean rather than xsd:boolean, and nillable, so the null state
        // of the wrapper can be represented.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "boolean"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("linkRelationshipId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "linkRelationshipId"));
        // Typed as SOAP-encoded long and nillable, so conditions built without a link relationship
        // id can still be sent.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static descriptor shared by the serializer and deserializer
        // factories.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not used; the serializer combines the requested Java and XML types with this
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
        // Built from the same descriptor as the serializer, so incoming elements map onto the same
        // six properties.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
