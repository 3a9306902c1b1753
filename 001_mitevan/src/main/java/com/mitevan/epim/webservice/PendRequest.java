/*
 * Carries four long identifiers, four strings and an array of KeyValuePair as a serializable bean
 * that Apache Axis maps to and from the XML type PendRequest in the Server namespace. The dates
 * and codes are kept as plain strings, with no parsing or range checks. The array is held by
 * reference. A static block builds one TypeDesc at class load, and the serializer and deserializer
 * factories hand it to Axis bean handlers. equals compares every field, including the array
 * element by element. hashCode sums field hashes. Both guard against re-entry with per-instance
 * flags and are synchronized.
 */
package com.mitevan.epim.webservice;

/**
 * A pending change request on an item.
 * Bean of XML type {Server}PendRequest, serialized by Axis through its type description.
 */
public class PendRequest  implements java.io.Serializable {
    /**
     * The four long fields default to 0 when the no-argument constructor is used, and their XML
     * elements are non-nillable.
     */
    private long pendRequestId;
    private long repositoryId;
    private long itemId;
    private String transactionTypeCode;
    private String appliedStatusCode;
    /**
     * Both dates are free text. Nothing here parses them or checks that effectiveDate comes before
     * expirationDate.
     */
    private String effectiveDate;
    private String expirationDate;
    private long createdBy;
    /**
     * The constructor and setter store the caller's array itself, so later changes to its elements
     * show up in this bean and in its equals and hashCode results.
     */
    private KeyValuePair[] attributeList;

    /**
     * Used by Axis deserialization, which builds the empty bean and then sets each element through
     * its setter.
     */
    public PendRequest() {
    }

    /**
     * Assigns all nine values without checks. Strings and attributeList may be null.
     */
    public PendRequest(
           long pendRequestId,
           long repositoryId,
           long itemId,
           String transactionTypeCode,
           String appliedStatusCode,
           String effectiveDate,
           String expirationDate,
           long createdBy,
           KeyValuePair[] attributeList) {
           this.pendRequestId = pendRequestId;
           this.repositoryId = repositoryId;
           this.itemId = itemId;
           this.transactionTypeCode = transactionTypeCode;
           this.appliedStatusCode = appliedStatusCode;
           this.effectiveDate = effectiveDate;
           this.expirationDate = expirationDate;
           this.createdBy = createdBy;
           this.attributeList = attributeList;
    }


    /**
     * Gets the pendRequestId value for this PendRequest.
     */
    public long getPendRequestId() {
        return pendRequestId;
    }


    /**
     * Sets the pendRequestId value for this PendRequest.
     */
    public void setPendRequestId(long pendRequestId) {
        this.pendRequestId = pendRequestId;
    }


    /**
     * Gets the repositoryId value for this PendRequest.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this PendRequest.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }


    /**
     * Gets the itemId value for this PendRequest.
     */
    public long getItemId() {
        return itemId;
    }


    /**
     * Sets the itemId value for this PendRequest.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }


    /**
     * Gets the transactionTypeCode value for this PendRequest.
     */
    public String getTransactionTypeCode() {
        return transactionTypeCode;
    }


    /**
     * Sets the transactionTypeCode value for this PendRequest.
     */
    public void setTransactionTypeCode(String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }


    /**
     * Gets the appliedStatusCode value for this PendRequest.
     */
    public String getAppliedStatusCode() {
        return appliedStatusCode;
    }


    /**
     * Sets the appliedStatusCode value for this PendRequest.
     */
    public void setAppliedStatusCode(String appliedStatusCode) {
        this.appliedStatusCode = appliedStatusCode;
    }


    /**
     * Gets the effectiveDate value for this PendRequest.
     */
    public String getEffectiveDate() {
        return effectiveDate;
    }


    /**
     * Sets the effectiveDate value for this PendRequest.
     */
    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }


    /**
     * Gets the expirationDate value for this PendRequest.
     */
    public String getExpirationDate() {
        return expirationDate;
    }


    /**
     * Sets the expirationDate value for this PendRequest.
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }


    /**
     * Gets the createdBy value for this PendRequest.
     */
    public long getCreatedBy() {
        return createdBy;
    }


    /**
     * Sets the createdBy value for this PendRequest.
     */
    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }


    /**
     * Gets the attributeList value for this PendRequest.
     */
    public KeyValuePair[] getAttributeList() {
        return attributeList;
    }


    /**
     * Sets the attributeList value for this PendRequest.
     */
    public void setAttributeList(KeyValuePair[] attributeList) {
        // Replaces the reference without copying. Passing null clears the list.
        this.attributeList = attributeList;
    }

    /**
     * Holds the object being compared during equals. attributeList elements may call back into
     * equals, and a nested call on this instance then answers by identity.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof PendRequest)) return false;
        PendRequest other = (PendRequest) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A comparison is already running on this instance, so only the same object counts as
        // equal here.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The longs are compared with ==, and each string with the usual rule that two nulls
        // match. attributeList is compared with Arrays.equals, element by element through
        // KeyValuePair.equals, so two arrays match only when they have the same length and equal
        // entries in the same order. A null list only matches null.
        _equals = true && 
            this.pendRequestId == other.getPendRequestId() &&
            this.repositoryId == other.getRepositoryId() &&
            this.itemId == other.getItemId() &&
            ((this.transactionTypeCode==null && other.getTransactionTypeCode()==null) || 
             (this.transactionTypeCode!=null &&
              this.transactionTypeCode.equals(other.getTransactionTypeCode()))) &&
            ((this.appliedStatusCode==null && other.getAppliedStatusCode()==null) || 
             (this.appliedStatusCode!=null &&
              this.appliedStatusCode.equals(other.getAppliedStatusCode()))) &&
            ((this.effectiveDate==null && other.getEffectiveDate()==null) || 
             (this.effectiveDate!=null &&
              this.effectiveDate.equals(other.getEffectiveDate()))) &&
            ((this.expirationDate==null && other.getExpirationDate()==null) || 
             (this.expirationDate!=null &&
              this.expirationDate.equals(other.getExpirationDate()))) &&
            this.createdBy == other.getCreatedBy() &&
            ((this.attributeList==null && other.getAttributeList()==null) || 
             (this.attributeList!=null &&
              java.util.Arrays.equals(this.attributeList, other.getAttributeList())));
        // Resets the guard so that the next top-level equals performs a full comparison.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True while hashCode runs. A nested call on this instance meanwhile returns 0 instead of
     * recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash starts at 1 and adds each field's hash. With pendRequestId 3, repositoryId 1,
        // itemId 4, createdBy 2, and every string and the list null, the result is 1 + 3 + 1 + 4 +
        // 2 = 11, since Long.hashCode of a small non-negative value equals that value.
        int _hashCode = 1;
        _hashCode += new Long(getPendRequestId()).hashCode();
        _hashCode += new Long(getRepositoryId()).hashCode();
        _hashCode += new Long(getItemId()).hashCode();
        if (getTransactionTypeCode() != null) {
            _hashCode += getTransactionTypeCode().hashCode();
        }
        if (getAppliedStatusCode() != null) {
            _hashCode += getAppliedStatusCode().hashCode();
        }
        if (getEffectiveDate() != null) {
            _hashCode += getEffectiveDate().hashCode();
        }
        if (getExpirationDate() != null) {
            _hashCode += getExpirationDate().hashCode();
        }
        _hashCode += new Long(getCreatedBy()).hashCode();
        // Adds the hash of each non-null, non-array element, so null entries contribute nothing.
        // An empty array therefore hashes the same as a null list, even though equals tells them
        // apart. Element order does not affect the sum.
        if (getAttributeList() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getAttributeList());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getAttributeList(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Cleared so that later hashCode calls compute the full sum again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(PendRequest.class, true);

    static {
        // Registers the nine child elements under the XML type PendRequest. Each field name
        // matches a bean property for getter and setter access.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "PendRequest"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("pendRequestId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "pendRequestId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Every primitive long field is declared non-nillable, because the Java side cannot
        // represent null for it.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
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
        elemField.setFieldName("transactionTypeCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "transactionTypeCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // The string fields are nillable, and a nil element reads back as null.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("appliedStatusCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "appliedStatusCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("effectiveDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "effectiveDate"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("expirationDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "expirationDate"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("createdBy");
        elemField.setXmlName(new javax.xml.namespace.QName("", "createdBy"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("attributeList");
        elemField.setXmlName(new javax.xml.namespace.QName("", "attributeList"));
        // The list is typed with the Server-namespace array type ArrayOfKeyValuePair instead of an
        // XML Schema built-in, and it may be nil.
        elemField.setXmlType(new javax.xml.namespace.QName("Server", "ArrayOfKeyValuePair"));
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
        // Builds a new BeanSerializer over the shared typeDesc on every call. mechType is not
        // consulted.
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
        // Builds a new BeanDeserializer over the same typeDesc, so reads and writes share one
        // element mapping.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
