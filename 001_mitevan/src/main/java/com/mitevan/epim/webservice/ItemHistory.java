/*
 * Carries one item history entry between Java objects and SOAP XML. The entry holds its own id,
 * the item's and repository's ids, an update time kept as plain text and the id of whoever made
 * the change. Axis fills and reads instances through the no-argument constructor and the
 * accessors. It matches fields to elements by the static TypeDesc built once at class load, which
 * every serializer and deserializer from the static factories shares. equals and hashCode cover
 * all five fields, so a stored hash key must not be mutated.
 */
package com.mitevan.epim.webservice;

/**
 * One history entry of an item.
 * Bean of XML type {Server}ItemHistory, serialized by Axis through its type description.
 */
public class ItemHistory  implements java.io.Serializable {
    private long itemHistoryId;
    private long itemId;
    private long repositoryId;
    /**
     * Kept as an unparsed string, so two texts naming the same moment in different formats compare
     * unequal, and any text, null included, is accepted.
     */
    private String updateDate;
    private long updatedBy;

    public ItemHistory() {
    }

    /**
     * Every argument except updateDate is a primitive, so the no-argument constructor leaves those
     * four ids at 0.
     */
    public ItemHistory(
           long itemHistoryId,
           long itemId,
           long repositoryId,
           String updateDate,
           long updatedBy) {
           this.itemHistoryId = itemHistoryId;
           this.itemId = itemId;
           this.repositoryId = repositoryId;
           this.updateDate = updateDate;
           this.updatedBy = updatedBy;
    }


    /**
     * Gets the itemHistoryId value for this ItemHistory.
     */
    public long getItemHistoryId() {
        return itemHistoryId;
    }


    /**
     * Sets the itemHistoryId value for this ItemHistory.
     */
    public void setItemHistoryId(long itemHistoryId) {
        this.itemHistoryId = itemHistoryId;
    }


    /**
     * Gets the itemId value for this ItemHistory.
     */
    public long getItemId() {
        return itemId;
    }


    /**
     * Sets the itemId value for this ItemHistory.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }


    /**
     * Gets the repositoryId value for this ItemHistory.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this ItemHistory.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }


    /**
     * Gets the updateDate value for this ItemHistory.
     */
    public String getUpdateDate() {
        return updateDate;
    }


    /**
     * Sets the updateDate value for this ItemHistory.
     */
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }


    /**
     * Gets the updatedBy value for this ItemHistory.
     */
    public long getUpdatedBy() {
        return updatedBy;
    }


    /**
     * Sets the updatedBy value for this ItemHistory.
     */
    public void setUpdatedBy(long updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Records the object being compared while equals runs on this instance, and is null between
     * calls. It lets a nested call on the same instance return at once instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ItemHistory)) return false;
        ItemHistory other = (ItemHistory) obj;
        if (obj == null) return false;
        // Identity short-circuits before any field is read.
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The four longs compare by ==, and updateDate compares by String.equals, with null
        // matching only null.
        _equals = true && 
            this.itemHistoryId == other.getItemHistoryId() &&
            this.itemId == other.getItemId() &&
            this.repositoryId == other.getRepositoryId() &&
            ((this.updateDate==null && other.getUpdateDate()==null) || 
             (this.updateDate!=null &&
              this.updateDate.equals(other.getUpdateDate()))) &&
            this.updatedBy == other.getUpdatedBy();
        // Must be cleared on the way out; otherwise later comparisons would only test identity
        // against this stale argument.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Guards hashCode against re-entry on this instance: a nested call while the flag is set
     * yields 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Each long adds Long.hashCode, its high 32 bits XOR its low 32 bits. With itemHistoryId
        // 1, itemId 2, repositoryId 3, a null updateDate and updatedBy 4 the hash is 1 + 1 + 2 + 3
        // + 4 = 11. Because the sum ignores order, swapping itemId and repositoryId keeps 11 while
        // equals fails.
        _hashCode += new Long(getItemHistoryId()).hashCode();
        _hashCode += new Long(getItemId()).hashCode();
        _hashCode += new Long(getRepositoryId()).hashCode();
        if (getUpdateDate() != null) {
            _hashCode += getUpdateDate().hashCode();
        }
        _hashCode += new Long(getUpdatedBy()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ItemHistory.class, true);

    static {
        // Uses the typeDesc set by the field initializer above, which the textual order makes run
        // first.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "ItemHistory"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("itemHistoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "itemHistoryId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("itemId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "itemId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("updateDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "updateDate"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // updateDate is the only nillable element, since it is the only field that can hold null.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("updatedBy");
        elemField.setXmlName(new javax.xml.namespace.QName("", "updatedBy"));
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
        // mechType plays no part; every call returns a new BeanSerializer bound to the requested
        // types and the shared typeDesc.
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
        // Deserialization creates the bean and populates it through the setters the typeDesc
        // names.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
