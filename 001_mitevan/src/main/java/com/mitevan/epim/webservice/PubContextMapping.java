/*
 * Holds one mapping row that ties a style-map ID and a publish-context ID to a taxonomy node value
 * under its own numeric mapping ID, and describes itself to Apache Axis for web-service transport.
 * The static TypeDesc built at class load lists each bean property with its XML element name and
 * schema type. getSerializer() and getDeserializer() hand that same metadata to Axis's bean
 * serializer and deserializer. equals() and hashCode() use all four values and have per-instance
 * guards against re-entrant calls.
 */
package com.mitevan.epim.webservice;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * Encapsulates style sheet column and taxonomy node (ID) mapping for a publish context.
 */

public class PubContextMapping implements Serializable {
  /**
   * This field is primitive, so it defaults to 0 and is always present in the XML; the other three
   * fields are boxed or String and may be null.
   */
  private long pubContextMappingId;
  private Long styleMapId;
  private Long pubContextId;
  private String taxonomyNodeValue;

  public PubContextMapping() {
  }

  public PubContextMapping(long pubContextMappingId, Long styleMapId, Long pubContextId, String taxonomyNodeValue) {
    this.pubContextMappingId = pubContextMappingId;
    this.styleMapId = styleMapId;
    this.pubContextId = pubContextId;
    this.taxonomyNodeValue = taxonomyNodeValue;
  }

  /**
   * Gets the pubContextMappingId value for this PubContextMapping.
   * 
   * @return pubContextMappingId
   */
  public long getPubContextMappingId() {
    return pubContextMappingId;
  }

  /**
   * Sets the pubContextMappingId value for this PubContextMapping.
   * 
   * @param pubContextMappingId
   */
  public void setPubContextMappingId(long pubContextMappingId) {
    this.pubContextMappingId = pubContextMappingId;
  }

  /**
   * Gets the styleMapId value for this PubContextMapping.
   * 
   * @return styleMapId
   */
  public Long getStyleMapId() {
    return styleMapId;
  }

  /**
   * Sets the styleMapId value for this PubContextMapping.
   * 
   * @param styleMapId
   */
  public void setStyleMapId(Long styleMapId) {
    this.styleMapId = styleMapId;
  }

  /**
   * Gets the pubContextId value for this PubContextMapping.
   * 
   * @return pubContextId
   */
  public Long getPubContextId() {
    return pubContextId;
  }

  /**
   * Sets the pubContextId value for this PubContextMapping.
   * 
   * @param pubContextId
   */
  public void setPubContextId(Long pubContextId) {
    this.pubContextId = pubContextId;
  }

  /**
   * Gets the taxonomyNodeValue value for this PubContextMapping.
   * 
   * @return taxonomyNodeValue
   */
  public String getTaxonomyNodeValue() {
    return taxonomyNodeValue;
  }

  /**
   * Sets the taxonomyNodeValue value for this PubContextMapping.
   * 
   * @param taxonomyNodeValue
   */
  public void setTaxonomyNodeValue(String taxonomyNodeValue) {
    this.taxonomyNodeValue = taxonomyNodeValue;
  }

  /**
   * Holds the object being compared while equals() runs on this instance, and is cleared again
   * before equals() returns.
   */
  private Object __equalsCalc = null;

  @Override
  public synchronized boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (!(obj instanceof PubContextMapping))
      return false;
    PubContextMapping other = (PubContextMapping) obj;
    if (this == obj)
      return true;
    // A re-entrant call during a comparison returns true only for the object already being
    // compared and false for any other, instead of comparing fields again.
    if (__equalsCalc != null) {
      return (__equalsCalc == obj);
    }
    __equalsCalc = obj;
    boolean _equals;
    // Nullable fields count as equal when both are null or when equals() holds, so {1, null, 7,
    // "A"} equals {1, null, 7, "A"} but not {1, 3, 7, "A"}.
    _equals = true && this.pubContextMappingId == other.getPubContextMappingId()
        && ((this.styleMapId == null && other.getStyleMapId() == null) || (this.styleMapId != null && this.styleMapId
            .equals(other.getStyleMapId())))
        && ((this.pubContextId == null && other.getPubContextId() == null) || (this.pubContextId != null && this.pubContextId
            .equals(other.getPubContextId())))
        && ((this.taxonomyNodeValue == null && other.getTaxonomyNodeValue() == null) || (this.taxonomyNodeValue != null && this.taxonomyNodeValue
            .equals(other.getTaxonomyNodeValue())));
    __equalsCalc = null;
    return _equals;
  }

  /**
   * Set while hashCode() runs; a nested call on the same instance sees it and returns 0.
   */
  private boolean __hashCodeCalc = false;

  @Override
  public synchronized int hashCode() {
    if (__hashCodeCalc) {
      return 0;
    }
    __hashCodeCalc = true;
    int _hashCode = 1;
    // The hash is 1 plus the hash of each non-null field. For ID 5 with only styleMapId 3 set it
    // is 1 + 5 + 3 = 9, since a Long's hash equals its value when that value fits in 32 bits.
    _hashCode += new Long(getPubContextMappingId()).hashCode();
    if (getStyleMapId() != null) {
      _hashCode += getStyleMapId().hashCode();
    }
    if (getPubContextId() != null) {
      _hashCode += getPubContextId().hashCode();
    }
    if (getTaxonomyNodeValue() != null) {
      _hashCode += getTaxonomyNodeValue().hashCode();
    }
    __hashCodeCalc = false;
    return _hashCode;
  }

  // Type metadata
  private static TypeDesc typeDesc = new TypeDesc(PubContextMapping.class, true);

  static {
    // Sets the XML type name in the "Server" namespace; each property below maps a Java field name
    // to a capitalised element name with an XML Schema type.
    typeDesc.setXmlType(new QName("Server", "PubContextMapping"));
    ElementDesc elemField = new ElementDesc();
    elemField.setFieldName("pubContextMappingId");
    elemField.setXmlName(new QName("", "PubContextMappingId"));
    elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "long"));
    // Not nillable and without a minOccurs of 0, which matches the primitive field that can never
    // be null.
    elemField.setNillable(false);
    typeDesc.addFieldDesc(elemField);
    elemField = new ElementDesc();
    elemField.setFieldName("styleMapId");
    elemField.setXmlName(new QName("", "StyleMapId"));
    elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "long"));
    // Optional and nillable, so an absent or nil element leaves the field null; the remaining two
    // properties are declared the same way.
    elemField.setMinOccurs(0);
    elemField.setNillable(true);
    typeDesc.addFieldDesc(elemField);
    elemField = new ElementDesc();
    elemField.setFieldName("pubContextId");
    elemField.setXmlName(new QName("", "PubContextId"));
    elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "long"));
    elemField.setMinOccurs(0);
    elemField.setNillable(true);
    typeDesc.addFieldDesc(elemField);
    elemField = new ElementDesc();
    elemField.setFieldName("taxonomyNodeValue");
    elemField.setXmlName(new QName("", "TaxonomyNodeValue"));
    elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
    elemField.setMinOccurs(0);
    elemField.setNillable(true);
    typeDesc.addFieldDesc(elemField);
  }

  /**
   * Return type metadata object
   */
  public static TypeDesc getTypeDesc() {
    return typeDesc;
  }

  /**
   * Get Custom Serializer
   */
  public static Serializer getSerializer(String mechType, Class<?> _javaType, QName _xmlType) {
    // Every serializer and deserializer uses the shared typeDesc, so a change to the static block
    // changes the wire format in both directions.
    return new BeanSerializer(_javaType, _xmlType, typeDesc);
  }

  /**
   * Get Custom Deserializer
   */
  public static Deserializer getDeserializer(String mechType, Class<?> _javaType, QName _xmlType) {
    return new BeanDeserializer(_javaType, _xmlType, typeDesc);
  }

}
