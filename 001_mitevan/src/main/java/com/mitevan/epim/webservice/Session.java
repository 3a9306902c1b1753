/*
 * Holds five values that travel in SOAP messages: two required numeric ids and three values that
 * may be absent (null). A static type description is filled once when the class loads and maps
 * each Java field to an XML element. The two static factories hand that same description to Axis
 * bean serializers and deserializers. equals and hashCode cover all five fields, and each is
 * guarded against a nested call on the same instance.
 */
package com.mitevan.epim.webservice;

/**
 * A logged-in web services session: the session id, the user and the session settings.
 * Bean of XML type {Server}Session, serialized by Axis through its type description.
 */
public class Session  implements java.io.Serializable {
    /**
     * Primitive, so it is never absent: it is 0 after the no-argument constructor, and the type
     * description below declares it non-nillable.
     */
    private long sessionId;
    private long userId;
    private String language;
    private String externalSessionInfo;
    /**
     * A wrapper type so it can be null; the type description marks it nillable and maps it to the
     * SOAP-encoding long rather than the XML Schema long used for the two primitive ids.
     */
    private Long securityContextValue;

    /**
     * Bean deserialization needs a no-argument constructor; every field starts at 0 or null until
     * the setters fill it.
     */
    public Session() {
    }

    public Session(
           long sessionId,
           long userId,
           String language,
           String externalSessionInfo,
           Long securityContextValue) {
           this.sessionId = sessionId;
           this.userId = userId;
           this.language = language;
           this.externalSessionInfo = externalSessionInfo;
           this.securityContextValue = securityContextValue;
    }


    /**
     * Gets the sessionId value for this Session.
     */
    public long getSessionId() {
        return sessionId;
    }


    /**
     * Sets the sessionId value for this Session.
     */
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * Gets the userId value for this Session.
     */
    public long getUserId() {
        return userId;
    }


    /**
     * Sets the userId value for this Session.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }


    /**
     * Gets the language value for this Session.
     */
    public String getLanguage() {
        return language;
    }


    /**
     * Sets the language value for this Session.
     */
    public void setLanguage(String language) {
        this.language = language;
    }


    /**
     * Gets the externalSessionInfo value for this Session.
     */
    public String getExternalSessionInfo() {
        return externalSessionInfo;
    }


    /**
     * Sets the externalSessionInfo value for this Session.
     */
    public void setExternalSessionInfo(String externalSessionInfo) {
        this.externalSessionInfo = externalSessionInfo;
    }


    /**
     * Gets the securityContextValue value for this Session.
     */
    public Long getSecurityContextValue() {
        return securityContextValue;
    }


    /**
     * Sets the securityContextValue value for this Session.
     */
    public void setSecurityContextValue(Long securityContextValue) {
        this.securityContextValue = securityContextValue;
    }

    /**
     * Holds the object this instance is being compared with while equals runs, and null otherwise;
     * a nested call on this same instance answers from it instead of comparing again.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Session)) return false;
        Session other = (Session) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // If a comparison on this instance is already under way, it reports equal only when asked
        // about that very object, which stops endless recursion through references that lead back
        // here.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Fields are joined by short-circuit AND in declaration order, so the first mismatch ends
        // the test; ids compare by value, and each optional field matches only when both sides are
        // null or both hold equal values, so null against "en" is unequal.
        _equals = true && 
            this.sessionId == other.getSessionId() &&
            this.userId == other.getUserId() &&
            ((this.language==null && other.getLanguage()==null) || 
             (this.language!=null &&
              this.language.equals(other.getLanguage()))) &&
            ((this.externalSessionInfo==null && other.getExternalSessionInfo()==null) || 
             (this.externalSessionInfo!=null &&
              this.externalSessionInfo.equals(other.getExternalSessionInfo()))) &&
            ((this.securityContextValue==null && other.getSecurityContextValue()==null) || 
             (this.securityContextValue!=null &&
              this.securityContextValue.equals(other.getSecurityContextValue())));
        // Cleared before returning so that the next independent call compares every field again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs; a nested call on this instance returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Sums field hashes starting from 1 and skips null fields; with sessionId 5, userId 7 and
        // the rest null, small non-negative Longs hash to their own values, giving 1 + 5 + 7 = 13.
        // A sum ignores order, so swapping the two ids gives the same hash, though equals still
        // tells the sessions apart.
        _hashCode += new Long(getSessionId()).hashCode();
        _hashCode += new Long(getUserId()).hashCode();
        if (getLanguage() != null) {
            _hashCode += getLanguage().hashCode();
        }
        if (getExternalSessionInfo() != null) {
            _hashCode += getExternalSessionInfo().hashCode();
        }
        if (getSecurityContextValue() != null) {
            _hashCode += getSecurityContextValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Session.class, true);

    static {
        // The type sits in namespace "Server" while its elements use the empty namespace, so child
        // elements are unqualified. The typeDesc field must stay declared above this block,
        // because the block reads it.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Session"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("sessionId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "sessionId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("language");
        elemField.setXmlName(new javax.xml.namespace.QName("", "language"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("externalSessionInfo");
        elemField.setXmlName(new javax.xml.namespace.QName("", "externalSessionInfo"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("securityContextValue");
        elemField.setXmlName(new javax.xml.namespace.QName("", "securityContextValue"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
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
        // mechType is ignored; each call builds a new serializer around the shared static
        // typeDesc, so the field mapping above governs both writing and reading.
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
