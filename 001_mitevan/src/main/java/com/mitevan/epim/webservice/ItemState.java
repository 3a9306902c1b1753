/*
 * Carries five numeric codes for one item (the item id and its action, publication, recipient and
 * subscriber codes) as a bean that Axis maps to and from the XML type ItemState in the Server
 * namespace. A static type description, built once at class load, maps each field to an
 * unqualified xsd:long element that may not be nil. The serializer and deserializer factories hand
 * that same description to Axis's bean serializers. Equality and hashing cover all five codes, and
 * each method guards against re-entry with its own per-instance marker.
 */
package com.mitevan.epim.webservice;

/**
 * The state codes of an item.
 * Bean of XML type {Server}ItemState, serialized by Axis through its type description.
 */
public class ItemState  implements java.io.Serializable {
    /**
     * All five codes are primitive longs, so a new bean holds 0 in each until set and none of them
     * can be null.
     */
    private long itemId;
    private long actionStatusCode;
    private long publicationStatusCode;
    private long recipientStateCode;
    private long subscriberStateCode;

    public ItemState() {
    }

    /**
     * Sets all five codes in declaration order. With five long parameters in a row, swapped
     * arguments still compile, so callers must keep the order item, action, publication,
     * recipient, subscriber.
     */
    public ItemState(
           long itemId,
           long actionStatusCode,
           long publicationStatusCode,
           long recipientStateCode,
           long subscriberStateCode) {
           this.itemId = itemId;
           this.actionStatusCode = actionStatusCode;
           this.publicationStatusCode = publicationStatusCode;
           this.recipientStateCode = recipientStateCode;
           this.subscriberStateCode = subscriberStateCode;
    }


    /**
     * Gets the itemId value for this ItemState.
     */
    public long getItemId() {
        return itemId;
    }


    /**
     * Sets the itemId value for this ItemState.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }


    /**
     * Gets the actionStatusCode value for this ItemState.
     */
    public long getActionStatusCode() {
        return actionStatusCode;
    }


    /**
     * Sets the actionStatusCode value for this ItemState.
     */
    public void setActionStatusCode(long actionStatusCode) {
        this.actionStatusCode = actionStatusCode;
    }


    /**
     * Gets the publicationStatusCode value for this ItemState.
     */
    public long getPublicationStatusCode() {
        return publicationStatusCode;
    }


    /**
     * Sets the publicationStatusCode value for this ItemState.
     */
    public void setPublicationStatusCode(long publicationStatusCode) {
        this.publicationStatusCode = publicationStatusCode;
    }


    /**
     * Gets the recipientStateCode value for this ItemState.
     */
    public long getRecipientStateCode() {
        return recipientStateCode;
    }


    /**
     * Sets the recipientStateCode value for this ItemState.
     */
    public void setRecipientStateCode(long recipientStateCode) {
        this.recipientStateCode = recipientStateCode;
    }


    /**
     * Gets the subscriberStateCode value for this ItemState.
     */
    public long getSubscriberStateCode() {
        return subscriberStateCode;
    }


    /**
     * Sets the subscriberStateCode value for this ItemState.
     */
    public void setSubscriberStateCode(long subscriberStateCode) {
        this.subscriberStateCode = subscriberStateCode;
    }

    /**
     * Holds the object that a running equals call on this instance is comparing against, and is
     * null otherwise; only equals touches it, under the instance lock.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ItemState)) return false;
        ItemState other = (ItemState) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // The method is synchronized, so only a nested call on the same thread can get here. Such
        // a call answers by identity against the object already in comparison, which ends any
        // cycle of mutual equals calls.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Compares the five codes with == in field order and stops at the first mismatch. For
        // example, two beans that differ only in subscriberStateCode (3 against 4) pass four tests
        // and return false.
        _equals = true && 
            this.itemId == other.getItemId() &&
            this.actionStatusCode == other.getActionStatusCode() &&
            this.publicationStatusCode == other.getPublicationStatusCode() &&
            this.recipientStateCode == other.getRecipientStateCode() &&
            this.subscriberStateCode == other.getSubscriberStateCode();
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
        // Sums 1 and each code's Long hash; for itemId 5 with every other code 0 the result is 1 +
        // 5 = 6. Addition ignores order, so action 2 with publication 3 hashes the same as action
        // 3 with publication 2, and only equals tells those beans apart.
        int _hashCode = 1;
        _hashCode += new Long(getItemId()).hashCode();
        _hashCode += new Long(getActionStatusCode()).hashCode();
        _hashCode += new Long(getPublicationStatusCode()).hashCode();
        _hashCode += new Long(getRecipientStateCode()).hashCode();
        _hashCode += new Long(getSubscriberStateCode()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ItemState.class, true);

    static {
        // Runs once at class load, after the typeDesc initializer above has created the
        // description, so it is never null here. Each entry ties a field name to an unqualified
        // element of the same name, so renaming a field means changing both strings.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "ItemState"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("itemId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "itemId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("actionStatusCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "actionStatusCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("publicationStatusCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "publicationStatusCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("recipientStateCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "recipientStateCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("subscriberStateCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "subscriberStateCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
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
        // Builds a new bean serializer on each call from the requested Java and XML types and the
        // shared typeDesc, which supplies the element names and nillability set in the static
        // block.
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
