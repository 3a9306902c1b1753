/*
 * A serializable bean describing a text search configuration: an id, a name, an AND/OR indicator
 * string and an array of attribute entries. It compares by value through equals and hashCode. A
 * static Apache Axis TypeDesc maps each field to an XML element name and schema type, and the
 * static serializer and deserializer factories hand that TypeDesc to Axis bean serializers.
 */
package com.mitevan.epim.webservice;

/**
 * Describes the configuration for a Text Search
 */
@SuppressWarnings("serial")
public class TextSearchConfig  implements java.io.Serializable {
   
	private long textSearchConfigId;
	private String configName;
	private String andOrInd;
	private TextSearchConfigAttr[]  configAttrArray;
   
	/**
	 * Leaves the id at 0 and the other fields null until setters fill them.
	 */
	public TextSearchConfig() {
	}

	public TextSearchConfig(long textSearchConfigId, String configName, String andOrInd, TextSearchConfigAttr [] configAttrArray) {
		this.textSearchConfigId = textSearchConfigId;
		this.configName = configName;
		this.andOrInd = andOrInd;
		this.configAttrArray = configAttrArray;
	}

	public long getTextSearchConfigId() {
		return this.textSearchConfigId;
	}

	public void setTextSearchConfigId(long textSearchConfigId) {
		this.textSearchConfigId = textSearchConfigId;
	}

	public String getConfigName() {
		return this.configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getAndOrInd() {
		return this.andOrInd;
	}

	public void setAndOrInd(String andOrInd) {
		this.andOrInd = andOrInd;
	}

	public TextSearchConfigAttr [] getConfigAttrArray() {
		return this.configAttrArray;
	}

	public void setConfigAttrArray(TextSearchConfigAttr [] configAttrArray) {
		this.configAttrArray = configAttrArray;
	}

	/**
	 * Holds the object this instance is being compared with while equals runs, so a comparison
	 * that comes back into this instance can stop instead of recursing.
	 */
	private Object __equalsCalc = null;
	/**
	 * Synchronized so that the in-progress marker held in __equalsCalc is not shared between
	 * threads calling equals on the same instance.
	 */
	public synchronized boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof TextSearchConfig)) return false;
		TextSearchConfig other = (TextSearchConfig) obj;
		if (this == obj) return true;
		// Reached only when equals re-enters this instance during a comparison; it then answers by
		// identity with the object already being compared and compares no fields.
		if (__equalsCalc != null) {
			if(__equalsCalc == obj){
				return true;
			}else{
			return false;
			}
		}
		__equalsCalc = obj;
		boolean _equals;
		// The id must match, the two strings must be both null or equal, and the arrays must be
		// both null or equal element by element; for example, two configs with id 5, name "a" and
		// null indicator and array are equal.
		_equals = (this.textSearchConfigId == other.getTextSearchConfigId() &&
		((this.configName==null && other.getConfigName()==null) || 
		(this.configName!=null && this.configName.equals(other.getConfigName()))) &&
		((this.andOrInd==null && other.getAndOrInd()==null) || 
		(this.andOrInd!=null && this.andOrInd.equals(other.getAndOrInd()))) &&
		((this.configAttrArray==null && other.getConfigAttrArray()==null) || 
		(this.configAttrArray!=null &&
		java.util.Arrays.equals(this.configAttrArray, other.getConfigAttrArray()))));
		// Cleared before returning, so the next call compares fields again.
		__equalsCalc = null;
		return _equals;
	}

	private boolean __hashCodeCalc = false;
	public synchronized int hashCode() {
	
		// A nested call on the same instance returns 0, which ends a cycle through the attribute
		// array.
		if (__hashCodeCalc) {
			return 0;
		}
		__hashCodeCalc = true;
		// Starts at 1 and adds the hash of each non-null field; for example, id 7 alone adds
		// Long(7).hashCode(), which is 7, giving 8.
		int _hashCode = 1;
		_hashCode += new Long(getTextSearchConfigId()).hashCode();
		if (getConfigName() != null) {
			_hashCode += getConfigName().hashCode();
		}
		if (getAndOrInd() != null) {
			_hashCode += getAndOrInd().hashCode();
		}
		if (getConfigAttrArray() != null) {
			for (int i=0;
			i<java.lang.reflect.Array.getLength(getConfigAttrArray());
			i++) {
				Object obj = java.lang.reflect.Array.get(getConfigAttrArray(), i);
				// Null elements and nested arrays are skipped, so equal arrays always add the same
				// amount.
				if (obj != null &&
				!obj.getClass().isArray()) {
					_hashCode += obj.hashCode();
				}
			}
		}
		__hashCodeCalc = false;
		return _hashCode;
	}
	 //type metadata

	private static org.apache.axis.description.TypeDesc typeDesc =
	  new org.apache.axis.description.TypeDesc(TextSearchConfig.class, true);
	static {
		// Axis names this type TextSearchConfig in the "Server" namespace.
		typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "TextSearchConfig"));
		org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
		elemField.setFieldName("textSearchConfigId");
		elemField.setXmlName(new javax.xml.namespace.QName("", "TextSearchConfigId"));
		elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
		// Not nillable, because the id is a primitive long that always has a value.
		elemField.setNillable(false);
		typeDesc.addFieldDesc(elemField);
		elemField = new org.apache.axis.description.ElementDesc();
		elemField.setFieldName("configName");
		elemField.setXmlName(new javax.xml.namespace.QName("", "ConfigName"));
		elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
		elemField.setNillable(true);
		typeDesc.addFieldDesc(elemField);
		elemField = new org.apache.axis.description.ElementDesc();
		elemField.setFieldName("andOrInd");
		elemField.setXmlName(new javax.xml.namespace.QName("", "AndOrInd"));
		elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
		// AndOrInd is the only element marked optional with minOccurs 0, so a message may leave it
		// out.
		elemField.setMinOccurs(0);
		elemField.setNillable(true);
		typeDesc.addFieldDesc(elemField);
		elemField = new org.apache.axis.description.ElementDesc();
		elemField.setFieldName("configAttrArray");
		elemField.setXmlName(new javax.xml.namespace.QName("", "ConfigAttrArray"));
		// The array field is typed by its element type, TextSearchConfigAttr, in the same "Server"
		// namespace.
		elemField.setXmlType(new javax.xml.namespace.QName("Server", "TextSearchConfigAttr"));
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
	java.lang.Class<?> _javaType,
	javax.xml.namespace.QName _xmlType) {
	
		// mechType is ignored, and the serializer is driven entirely by the static typeDesc.
		return 
		new org.apache.axis.encoding.ser.BeanSerializer(
		_javaType, _xmlType, typeDesc);
	}

	/**
	* Get Custom Deserializer
	*/
	public static org.apache.axis.encoding.Deserializer getDeserializer(
	java.lang.String mechType,
	java.lang.Class<?> _javaType,
	javax.xml.namespace.QName _xmlType) {
	
		// The deserializer uses the same typeDesc, so element names read in match those written by
		// the serializer.
		return 
		new org.apache.axis.encoding.ser.BeanDeserializer(
		_javaType, _xmlType, typeDesc);
	}
}
