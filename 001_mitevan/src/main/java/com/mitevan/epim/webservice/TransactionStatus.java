/*
 * Carries one transaction's id, acknowledgement code and acknowledgement message as a bean that
 * Apache Axis maps to and from the XML type TransactionStatus in namespace "Server". The static
 * block builds a single TypeDesc that binds each field to an unqualified element. The serializer
 * and deserializer factories both hand that TypeDesc to Axis's bean classes, so output and input
 * follow the same field list. equals and hashCode are built on the same three fields, and each
 * guards itself against re-entrant calls through an instance flag.
 */
package com.mitevan.epim.webservice;

/**
 * The data-pool response status of one transaction.
 * Bean of XML type {Server}TransactionStatus, serialized by Axis through its type description.
 */
public class TransactionStatus  implements java.io.Serializable {
    /**
     * Nullable; a null id is sent as a nil element and counts as equal only to another null id.
     */
    private String transactionId;
    /**
     * Primitive, so it holds 0 until set and cannot be nil in the XML.
     */
    private long ackCode;
    private String ackMessage;

    /**
     * Bean deserialization calls this constructor first and then the setters.
     */
    public TransactionStatus() {
    }

    public TransactionStatus(
           String transactionId,
           long ackCode,
           String ackMessage) {
           this.transactionId = transactionId;
           this.ackCode = ackCode;
           this.ackMessage = ackMessage;
    }


    /**
     * Gets the transactionId value for this TransactionStatus.
     */
    public String getTransactionId() {
        return transactionId;
    }


    /**
     * Sets the transactionId value for this TransactionStatus.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }


    /**
     * Gets the ackCode value for this TransactionStatus.
     */
    public long getAckCode() {
        return ackCode;
    }


    /**
     * Sets the ackCode value for this TransactionStatus.
     */
    public void setAckCode(long ackCode) {
        this.ackCode = ackCode;
    }


    /**
     * Gets the ackMessage value for this TransactionStatus.
     */
    public String getAckMessage() {
        return ackMessage;
    }


    /**
     * Sets the ackMessage value for this TransactionStatus.
     */
    public void setAckMessage(String ackMessage) {
        this.ackMessage = ackMessage;
    }

    /**
     * Set to the other object during a comparison so that a nested call back into equals returns a
     * reference check and does not recurse.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized because the guard field is per-instance state that concurrent callers would
     * otherwise overwrite.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof TransactionStatus)) return false;
        TransactionStatus other = (TransactionStatus) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A call arriving while a comparison is in progress is answered by identity with the
        // object already being compared.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each string matches when both sides are null or equal by String.equals; for example id
        // "T1", code 0 and message null equals id "T1", code 0 and message null, but a message of
        // "" would not.
        _equals = true && 
            ((this.transactionId==null && other.getTransactionId()==null) || 
             (this.transactionId!=null &&
              this.transactionId.equals(other.getTransactionId()))) &&
            this.ackCode == other.getAckCode() &&
            ((this.ackMessage==null && other.getAckMessage()==null) || 
             (this.ackMessage!=null &&
              this.ackMessage.equals(other.getAckMessage())));
        // Released before returning so the next comparison starts fresh.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Marks that a hash is being computed; a re-entrant call returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash starts at 1 and adds each field's hash; a null id or message adds nothing.
        int _hashCode = 1;
        if (getTransactionId() != null) {
            _hashCode += getTransactionId().hashCode();
        }
        // For ackCode 3 Long.hashCode gives 3, so a bean with both strings null hashes to 1 + 3 =
        // 4; larger sums wrap around on int overflow.
        _hashCode += new Long(getAckCode()).hashCode();
        if (getAckMessage() != null) {
            _hashCode += getAckMessage().hashCode();
        }
        // Cleared so later calls compute the hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TransactionStatus.class, true);

    static {
        // Elements are registered in the order they are written in the XML.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "TransactionStatus"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("transactionId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "transactionId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("ackCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "ackCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Non-nillable since a primitive long has no null value.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("ackMessage");
        elemField.setXmlName(new javax.xml.namespace.QName("", "ackMessage"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Nillable, so a null message travels as a nil element.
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
        // Each call builds a new serializer around the shared static typeDesc.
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
        // The deserializer reads with the same typeDesc the serializer writes with.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
