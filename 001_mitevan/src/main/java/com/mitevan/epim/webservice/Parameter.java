/*
 * Carries four strings (name, value, data type and parameter type) as a serializable bean that
 * Apache Axis maps to and from the XML type Parameter in the Server namespace. value is kept as
 * text whatever dataType holds. Nothing here converts it or checks it against the other fields.
 * The shared TypeDesc built at class load drives both the serializer and the deserializer the
 * factories return. equals and hashCode cover all four fields and use per-instance flags that stop
 * re-entrant recursion.
 */
package com.mitevan.epim.webservice;

/**
 * One parameter of a stored procedure call.
 * Bean of XML type {Server}Parameter, serialized by Axis through its type description.
 */
public class Parameter  implements java.io.Serializable {
    /**
     * All four fields are references that default to null, and each is declared nillable, so any
     * of them may be absent after deserialization.
     */
    private String name;
    private String value;
    private String dataType;
    private String parameterType;

    /**
     * Needed by Axis, which creates the empty bean first and then calls the setters for each
     * element it reads.
     */
    public Parameter() {
    }

    /**
     * Stores the four strings as given. It does not validate them, so nulls and mismatched value
     * and dataType pairs are accepted.
     */
    public Parameter(
           String name,
           String value,
           String dataType,
           String parameterType) {
           this.name = name;
           this.value = value;
           this.dataType = dataType;
           this.parameterType = parameterType;
    }


    /**
     * Gets the name value for this Parameter.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this Parameter.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the value value for this Parameter.
     */
    public String getValue() {
        return value;
    }


    /**
     * Sets the value value for this Parameter.
     */
    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Gets the dataType value for this Parameter.
     */
    public String getDataType() {
        return dataType;
    }


    /**
     * Sets the dataType value for this Parameter.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }


    /**
     * Gets the parameterType value for this Parameter.
     */
    public String getParameterType() {
        return parameterType;
    }


    /**
     * Sets the parameterType value for this Parameter.
     */
    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    /**
     * Non-null only during an equals call. It records the object under comparison so that a nested
     * call on this instance can answer by identity instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Parameter)) return false;
        Parameter other = (Parameter) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Reached only on re-entry. It returns true only when the same object is being compared
        // again.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null or when String.equals agrees, and all four
        // must match. Two parameters with the same name but different values are therefore
        // unequal.
        _equals = true && 
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue()))) &&
            ((this.dataType==null && other.getDataType()==null) || 
             (this.dataType!=null &&
              this.dataType.equals(other.getDataType()))) &&
            ((this.parameterType==null && other.getParameterType()==null) || 
             (this.parameterType!=null &&
              this.parameterType.equals(other.getParameterType())));
        // Cleared so that the next top-level comparison runs in full.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True while hashCode runs. A nested call on this instance meanwhile returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash starts at 1 and adds the hash of each non-null field, while null fields add
        // nothing. A Parameter with only name set, to a string whose hash is 10, hashes to 11.
        // Because plain addition ignores order, swapping name and value leaves the hash unchanged
        // even though equals then differs.
        int _hashCode = 1;
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        if (getDataType() != null) {
            _hashCode += getDataType().hashCode();
        }
        if (getParameterType() != null) {
            _hashCode += getParameterType().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Parameter.class, true);

    static {
        // Registers the four string elements under the XML type Parameter, using field names that
        // match the bean properties.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Parameter"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Every element is nillable because every field is a reference that may be null.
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
        elemField.setFieldName("parameterType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parameterType"));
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
        // Returns a fresh BeanSerializer tied to the shared typeDesc. mechType is ignored.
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
        // Returns a fresh BeanDeserializer tied to the same typeDesc, so reads and writes agree on
        // element names.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
