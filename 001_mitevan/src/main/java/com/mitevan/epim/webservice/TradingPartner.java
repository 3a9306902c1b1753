/*
 * Holds one trading partner's id, name and GLN as a bean that Apache Axis turns into and out of
 * the XML type TradingPartner in namespace "Server". The static block fills one shared TypeDesc
 * that maps each field to an unqualified XML element. getSerializer and getDeserializer pass that
 * same description to Axis's bean serializer and deserializer. equals and hashCode read the same
 * three fields, so beans that are equal also hash alike.
 */
package com.mitevan.epim.webservice;

/**
 * A supplier or customer of the federation.
 * Bean of XML type {Server}TradingPartner, serialized by Axis through its type description.
 */
public class TradingPartner  implements java.io.Serializable {
    /**
     * Primitive, so a bean made by the no-argument constructor holds 0 here until set, and the
     * type description marks this element non-nillable.
     */
    private long tradingPartnerId;
    private String name;
    /**
     * May be null; two beans whose values are both null count as equal here, but null and an empty
     * string do not.
     */
    private String gln;

    /**
     * Bean deserialization needs a no-argument constructor; the bean is then filled through the
     * setters.
     */
    public TradingPartner() {
    }

    public TradingPartner(
           long tradingPartnerId,
           String name,
           String gln) {
           this.tradingPartnerId = tradingPartnerId;
           this.name = name;
           this.gln = gln;
    }


    /**
     * Gets the tradingPartnerId value for this TradingPartner.
     */
    public long getTradingPartnerId() {
        return tradingPartnerId;
    }


    /**
     * Sets the tradingPartnerId value for this TradingPartner.
     */
    public void setTradingPartnerId(long tradingPartnerId) {
        this.tradingPartnerId = tradingPartnerId;
    }


    /**
     * Gets the name value for this TradingPartner.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this TradingPartner.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the gln value for this TradingPartner.
     */
    public String getGln() {
        return gln;
    }


    /**
     * Sets the gln value for this TradingPartner.
     */
    public void setGln(String gln) {
        this.gln = gln;
    }

    /**
     * Holds the object being compared while equals runs, so that a re-entrant call is answered by
     * the guard below instead of comparing the fields again.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized because the re-entry guard lives in an instance field shared by every caller of
     * this bean.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof TradingPartner)) return false;
        TradingPartner other = (TradingPartner) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A call made while a comparison is already running only reports whether it is comparing
        // against that same object.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Strings match when both are null or equal by String.equals; for example id 7, name null
        // and gln "123" equals id 7, name null and gln "123", while a null name does not match an
        // empty one.
        _equals = true && 
            this.tradingPartnerId == other.getTradingPartnerId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.gln==null && other.getGln()==null) || 
             (this.gln!=null &&
              this.gln.equals(other.getGln())));
        // Cleared before returning so the next call compares the fields again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs; a re-entrant call sees it and returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Long.hashCode folds the high 32 bits into the low ones, so id 5 adds 5; with name and
        // gln null the result is 1 + 5 = 6, and larger sums wrap on int overflow.
        _hashCode += new Long(getTradingPartnerId()).hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getGln() != null) {
            _hashCode += getGln().hashCode();
        }
        // Reset so later calls compute the hash normally.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TradingPartner.class, true);

    static {
        // Fields are added in the order the XML elements are written.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "TradingPartner"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("tradingPartnerId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "tradingPartnerId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Non-nillable because a primitive long has no null to stand for a nil element.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Nillable, so a null name can be carried as a nil element.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("gln");
        elemField.setXmlName(new javax.xml.namespace.QName("", "gln"));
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
        // A new serializer is built on every call, but all of them share the static typeDesc.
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
        // The deserializer uses the same typeDesc, so reading and writing map elements the same
        // way.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
