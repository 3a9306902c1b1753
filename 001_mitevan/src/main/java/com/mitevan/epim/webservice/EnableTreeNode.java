/*
 * Carries one tree entry as a bean that Axis reads and writes: its own id and type, its parent's
 * id and type, text fields, counters, and product details that include five separate key strings.
 * Apart from objectType, every numeric field is a boxed Long, so a missing value stays null
 * instead of becoming 0. The static block registers those Longs as nillable soapenc:long elements
 * and objectType alone as a non-nillable xsd:long. equals and hashCode both go through all twenty
 * fields, and the two static factory methods give the single shared TypeDesc to Axis's bean
 * serializer and deserializer.
 */
package com.mitevan.epim.webservice;

/**
 * A node of a taxonomy tree (category or product).
 * Bean of XML type {Server}EnableTreeNode, serialized by Axis through its type description.
 */
public class EnableTreeNode  implements java.io.Serializable {
    /**
     * Null when no id was supplied; equals treats two null ids as a match, and hashCode then adds
     * nothing for this field.
     */
    private Long objectId;
    /**
     * The only primitive field: it defaults to 0, can never be null, and is always serialized as a
     * value.
     */
    private long objectType;
    /**
     * parentId and parentType are independent boxed values; nothing here requires both to be set
     * together, so either may be null alone.
     */
    private Long parentId;
    private Long parentType;
    private String name;
    private String description;
    private String value;
    private String epimID;
    /**
     * sequenceNum, childCount and the two indicator fields are Long rather than long so that an
     * absent element arrives as null; code that unboxes them must check for null first.
     */
    private Long sequenceNum;
    private Long childCount;
    private Long acceptProductIndicator;
    private String productID;
    private String productName;
    private String productWorkflowStatus;
    private Long productHasErrorIndicator;
    /**
     * The five key strings are stored, compared and serialized independently; none is required,
     * and a node may carry any subset of them.
     */
    private String productPrimaryKeyValue1;
    private String productPrimaryKeyValue2;
    private String productPrimaryKeyValue3;
    private String productPrimaryKeyValue4;
    private String productPrimaryKeyValue5;

    /**
     * Produces a node whose objectType is 0 and every other field null; the bean deserializer
     * creates instances this way and then assigns each element it reads through the matching
     * setter.
     */
    public EnableTreeNode() {
    }

    /**
     * Takes all twenty values positionally in field order. Adjacent parameters of the same type,
     * such as parentId and parentType or the five key values, can be swapped without a compile
     * error. objectType is a primitive long, so passing a null Long there throws
     * NullPointerException at the call site during unboxing.
     */
    public EnableTreeNode(
           Long objectId,
           long objectType,
           Long parentId,
           Long parentType,
           String name,
           String description,
           String value,
           String epimID,
           Long sequenceNum,
           Long childCount,
           Long acceptProductIndicator,
           String productID,
           String productName,
           String productWorkflowStatus,
           Long productHasErrorIndicator,
           String productPrimaryKeyValue1,
           String productPrimaryKeyValue2,
           String productPrimaryKeyValue3,
           String productPrimaryKeyValue4,
           String productPrimaryKeyValue5) {
           this.objectId = objectId;
           this.objectType = objectType;
           this.parentId = parentId;
           this.parentType = parentType;
           this.name = name;
           this.description = description;
           this.value = value;
           this.epimID = epimID;
           this.sequenceNum = sequenceNum;
           this.childCount = childCount;
           this.acceptProductIndicator = acceptProductIndicator;
           this.productID = productID;
           this.productName = productName;
           this.productWorkflowStatus = productWorkflowStatus;
           this.productHasErrorIndicator = productHasErrorIndicator;
           this.productPrimaryKeyValue1 = productPrimaryKeyValue1;
           this.productPrimaryKeyValue2 = productPrimaryKeyValue2;
           this.productPrimaryKeyValue3 = productPrimaryKeyValue3;
           this.productPrimaryKeyValue4 = productPrimaryKeyValue4;
           this.productPrimaryKeyValue5 = productPrimaryKeyValue5;
    }


    /**
     * Gets the objectId value for this EnableTreeNode.
     */
    public Long getObjectId() {
        // May return null; assigning the result to a long unboxes it and throws
        // NullPointerException when no id is set.
        return objectId;
    }


    /**
     * Sets the objectId value for this EnableTreeNode.
     */
    public void setObjectId(Long objectId) {
        // Accepts null, which the serializer can send as a nil element because objectId is
        // registered nillable.
        this.objectId = objectId;
    }


    /**
     * Gets the objectType value for this EnableTreeNode.
     */
    public long getObjectType() {
        // Returns 0 for a node built with the no-argument constructor and never assigned, which
        // callers cannot tell apart from an explicit 0.
        return objectType;
    }


    /**
     * Sets the objectType value for this EnableTreeNode.
     */
    public void setObjectType(long objectType) {
        // Any long, negative included, is stored as given; no range is checked here.
        this.objectType = objectType;
    }


    /**
     * Gets the parentId value for this EnableTreeNode.
     */
    public Long getParentId() {
        // Returns null when no parent id was given; parentType has to be checked separately, since
        // it can be set or null on its own.
        return parentId;
    }


    /**
     * Sets the parentId value for this EnableTreeNode.
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }


    /**
     * Gets the parentType value for this EnableTreeNode.
     */
    public Long getParentType() {
        return parentType;
    }


    /**
     * Sets the parentType value for this EnableTreeNode.
     */
    public void setParentType(Long parentType) {
        this.parentType = parentType;
    }


    /**
     * Gets the name value for this EnableTreeNode.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this EnableTreeNode.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this EnableTreeNode.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this EnableTreeNode.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the value value for this EnableTreeNode.
     */
    public String getValue() {
        return value;
    }


    /**
     * Sets the value value for this EnableTreeNode.
     */
    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Gets the epimID value for this EnableTreeNode.
     */
    public String getEpimID() {
        // Kept as an opaque string; this class neither parses nor checks its format.
        return epimID;
    }


    /**
     * Sets the epimID value for this EnableTreeNode.
     */
    public void setEpimID(String epimID) {
        this.epimID = epimID;
    }


    /**
     * Gets the sequenceNum value for this EnableTreeNode.
     */
    public Long getSequenceNum() {
        return sequenceNum;
    }


    /**
     * Sets the sequenceNum value for this EnableTreeNode.
     */
    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }


    /**
     * Gets the childCount value for this EnableTreeNode.
     */
    public Long getChildCount() {
        // Returns null when no count was received, which differs from a count of 0; unbox only
        // after checking.
        return childCount;
    }


    /**
     * Sets the childCount value for this EnableTreeNode.
     */
    public void setChildCount(Long childCount) {
        this.childCount = childCount;
    }


    /**
     * Gets the acceptProductIndicator value for this EnableTreeNode.
     */
    public Long getAcceptProductIndicator() {
        // Stores whatever Long arrives; this class enforces no set of allowed values.
        return acceptProductIndicator;
    }


    /**
     * Sets the acceptProductIndicator value for this EnableTreeNode.
     */
    public void setAcceptProductIndicator(Long acceptProductIndicator) {
        this.acceptProductIndicator = acceptProductIndicator;
    }


    /**
     * Gets the productID value for this EnableTreeNode.
     */
    public String getProductID() {
        // Independent of objectId: setting one never updates the other, and equals compares both.
        return productID;
    }


    /**
     * Sets the productID value for this EnableTreeNode.
     */
    public void setProductID(String productID) {
        this.productID = productID;
    }


    /**
     * Gets the productName value for this EnableTreeNode.
     */
    public String getProductName() {
        return productName;
    }


    /**
     * Sets the productName value for this EnableTreeNode.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }


    /**
     * Gets the productWorkflowStatus value for this EnableTreeNode.
     */
    public String getProductWorkflowStatus() {
        // Returned exactly as received; no list of allowed status strings is checked here.
        return productWorkflowStatus;
    }


    /**
     * Sets the productWorkflowStatus value for this EnableTreeNode.
     */
    public void setProductWorkflowStatus(String productWorkflowStatus) {
        this.productWorkflowStatus = productWorkflowStatus;
    }


    /**
     * Gets the productHasErrorIndicator value for this EnableTreeNode.
     */
    public Long getProductHasErrorIndicator() {
        // Null when the element was absent; any numeric value is kept as received, with no range
        // check.
        return productHasErrorIndicator;
    }


    /**
     * Sets the productHasErrorIndicator value for this EnableTreeNode.
     */
    public void setProductHasErrorIndicator(Long productHasErrorIndicator) {
        this.productHasErrorIndicator = productHasErrorIndicator;
    }


    /**
     * Gets the productPrimaryKeyValue1 value for this EnableTreeNode.
     */
    public String getProductPrimaryKeyValue1() {
        return productPrimaryKeyValue1;
    }


    /**
     * Sets the productPrimaryKeyValue1 value for this EnableTreeNode.
     */
    public void setProductPrimaryKeyValue1(String productPrimaryKeyValue1) {
        this.productPrimaryKeyValue1 = productPrimaryKeyValue1;
    }


    /**
     * Gets the productPrimaryKeyValue2 value for this EnableTreeNode.
     */
    public String getProductPrimaryKeyValue2() {
        return productPrimaryKeyValue2;
    }


    /**
     * Sets the productPrimaryKeyValue2 value for this EnableTreeNode.
     */
    public void setProductPrimaryKeyValue2(String productPrimaryKeyValue2) {
        this.productPrimaryKeyValue2 = productPrimaryKeyValue2;
    }


    /**
     * Gets the productPrimaryKeyValue3 value for this EnableTreeNode.
     */
    public String getProductPrimaryKeyValue3() {
        return productPrimaryKeyValue3;
    }


    /**
     * Sets the productPrimaryKeyValue3 value for this EnableTreeNode.
     */
    public void setProductPrimaryKeyValue3(String productPrimaryKeyValue3) {
        this.productPrimaryKeyValue3 = productPrimaryKeyValue3;
    }


    /**
     * Gets the productPrimaryKeyValue4 value for this EnableTreeNode.
     */
    public String getProductPrimaryKeyValue4() {
        return productPrimaryKeyValue4;
    }


    /**
     * Sets the productPrimaryKeyValue4 value for this EnableTreeNode.
     */
    public void setProductPrimaryKeyValue4(String productPrimaryKeyValue4) {
        this.productPrimaryKeyValue4 = productPrimaryKeyValue4;
    }


    /**
     * Gets the productPrimaryKeyValue5 value for this EnableTreeNode.
     */
    public String getProductPrimaryKeyValue5() {
        return productPrimaryKeyValue5;
    }


    /**
     * Sets the productPrimaryKeyValue5 value for this EnableTreeNode.
     */
    public void setProductPrimaryKeyValue5(String productPrimaryKeyValue5) {
        this.productPrimaryKeyValue5 = productPrimaryKeyValue5;
    }

    /**
     * Holds the argument of the equals call in progress on this instance and is reset to null when
     * that call finishes; null means no comparison is running.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Rejects anything that is not an EnableTreeNode, null included, then compares the fields in
     * declaration order and stops at the first mismatch. synchronized locks only this instance;
     * other is read through its getters without its own lock being taken.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof EnableTreeNode)) return false;
        EnableTreeNode other = (EnableTreeNode) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // objectType is compared with == because it is primitive; every other field uses the
        // null-safe pattern, in which two nulls match and a null on only one side fails. Example:
        // two nodes that are identical except for productPrimaryKeyValue5 being "A" on one and
        // null on the other fail at the last clause.
        _equals = true && 
            ((this.objectId==null && other.getObjectId()==null) || 
             (this.objectId!=null &&
              this.objectId.equals(other.getObjectId()))) &&
            this.objectType == other.getObjectType() &&
            ((this.parentId==null && other.getParentId()==null) || 
             (this.parentId!=null &&
              this.parentId.equals(other.getParentId()))) &&
            ((this.parentType==null && other.getParentType()==null) || 
             (this.parentType!=null &&
              this.parentType.equals(other.getParentType()))) &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue()))) &&
            ((this.epimID==null && other.getEpimID()==null) || 
             (this.epimID!=null &&
              this.epimID.equals(other.getEpimID()))) &&
            ((this.sequenceNum==null && other.getSequenceNum()==null) || 
             (this.sequenceNum!=null &&
              this.sequenceNum.equals(other.getSequenceNum()))) &&
            ((this.childCount==null && other.getChildCount()==null) || 
             (this.childCount!=null &&
              this.childCount.equals(other.getChildCount()))) &&
            ((this.acceptProductIndicator==null && other.getAcceptProductIndicator()==null) || 
             (this.acceptProductIndicator!=null &&
              this.acceptProductIndicator.equals(other.getAcceptProductIndicator()))) &&
            ((this.productID==null && other.getProductID()==null) || 
             (this.productID!=null &&
              this.productID.equals(other.getProductID()))) &&
            ((this.productName==null && other.getProductName()==null) || 
             (this.productName!=null &&
              this.productName.equals(other.getProductName()))) &&
            ((this.productWorkflowStatus==null && other.getProductWorkflowStatus()==null) || 
             (this.productWorkflowStatus!=null &&
              this.productWorkflowStatus.equals(other.getProductWorkflowStatus()))) &&
            ((this.productHasErrorIndicator==null && other.getProductHasErrorIndicator()==null) || 
             (this.productHasErrorIndicator!=null &&
              this.productHasErrorIndicator.equals(other.getProductHasErrorIndicator()))) &&
            ((this.productPrimaryKeyValue1==null && other.getProductPrimaryKeyValue1()==null) || 
             (this.productPrimaryKeyValue1!=null &&
              this.productPrimaryKeyValue1.equals(other.getProductPrimaryKeyValue1()))) &&
            ((this.productPrimaryKeyValue2==null && other.getProductPrimaryKeyValue2()==null) || 
             (this.productPrimaryKeyValue2!=null &&
              this.productPrimaryKeyValue2.equals(other.getProductPrimaryKeyValue2()))) &&
            ((this.productPrimaryKeyValue3==null && other.getProductPrimaryKeyValue3()==null) || 
             (this.productPrimaryKeyValue3!=null &&
              this.productPrimaryKeyValue3.equals(other.getProductPrimaryKeyValue3()))) &&
            ((this.productPrimaryKeyValue4==null && other.getProductPrimaryKeyValue4()==null) || 
             (this.productPrimaryKeyValue4!=null &&
              this.productPrimaryKeyValue4.equals(other.getProductPrimaryKeyValue4()))) &&
            ((this.productPrimaryKeyValue5==null && other.getProductPrimaryKeyValue5()==null) || 
             (this.productPrimaryKeyValue5!=null &&
              this.productPrimaryKeyValue5.equals(other.getProductPrimaryKeyValue5())));
        // Clearing the guard lets the next call run the full comparison; if it stayed set, every
        // later call on this instance would answer only by identity with the stored object.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is summing on this instance.
     */
    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1 and adds the hash of objectType and of every non-null field; null fields add
     * nothing. With objectId 7, objectType 2 and everything else null, the result is 1 + 7 + 2 =
     * 10. int addition wraps on overflow, which still gives equal nodes equal sums. Because the
     * hash depends on mutable fields, a node used as a HashMap key or stored in a HashSet must be
     * removed before a setter changes it and re-added afterwards.
     */
    public synchronized int hashCode() {
        // A call that re-enters while a sum is in progress returns 0 rather than recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getObjectId() != null) {
            _hashCode += getObjectId().hashCode();
        }
        // objectType is always included; for a default node Long(0).hashCode() is 0, so new
        // EnableTreeNode() hashes to 1.
        _hashCode += new Long(getObjectType()).hashCode();
        if (getParentId() != null) {
            _hashCode += getParentId().hashCode();
        }
        if (getParentType() != null) {
            _hashCode += getParentType().hashCode();
        }
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        if (getEpimID() != null) {
            _hashCode += getEpimID().hashCode();
        }
        if (getSequenceNum() != null) {
            _hashCode += getSequenceNum().hashCode();
        }
        if (getChildCount() != null) {
            _hashCode += getChildCount().hashCode();
        }
        if (getAcceptProductIndicator() != null) {
            _hashCode += getAcceptProductIndicator().hashCode();
        }
        if (getProductID() != null) {
            _hashCode += getProductID().hashCode();
        }
        if (getProductName() != null) {
            _hashCode += getProductName().hashCode();
        }
        if (getProductWorkflowStatus() != null) {
            _hashCode += getProductWorkflowStatus().hashCode();
        }
        if (getProductHasErrorIndicator() != null) {
            _hashCode += getProductHasErrorIndicator().hashCode();
        }
        if (getProductPrimaryKeyValue1() != null) {
            _hashCode += getProductPrimaryKeyValue1().hashCode();
        }
        if (getProductPrimaryKeyValue2() != null) {
            _hashCode += getProductPrimaryKeyValue2().hashCode();
        }
        if (getProductPrimaryKeyValue3() != null) {
            _hashCode += getProductPrimaryKeyValue3().hashCode();
        }
        if (getProductPrimaryKeyValue4() != null) {
            _hashCode += getProductPrimaryKeyValue4().hashCode();
        }
        if (getProductPrimaryKeyValue5() != null) {
            _hashCode += getProductPrimaryKeyValue5().hashCode();
        }
        // Resetting the flag is required so that the next call computes a real sum instead of
        // returning 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(EnableTreeNode.class, true);

    static {
        // typeDesc is already set by its initializer, which comes before this block in the source.
        // Each field below is registered with its Java field name, an unqualified XML element of
        // the same name, an XML type and a nillable flag.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "EnableTreeNode"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("objectId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objectId"));
        // The Long fields use the SOAP-encoding long type and are nillable, so a null value can be
        // carried as a nil element instead of forcing a number.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("objectType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objectType"));
        // objectType is the only primitive field, so it uses xsd:long and is not nillable; every
        // serialized node carries a value for it.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parentId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parentId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parentType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parentType"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        // String fields use xsd:string and are nillable, so a null name or other text field can be
        // carried as nil.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("", "description"));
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
        elemField.setFieldName("epimID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "epimID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("sequenceNum");
        elemField.setXmlName(new javax.xml.namespace.QName("", "sequenceNum"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("childCount");
        elemField.setXmlName(new javax.xml.namespace.QName("", "childCount"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("acceptProductIndicator");
        elemField.setXmlName(new javax.xml.namespace.QName("", "acceptProductIndicator"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productWorkflowStatus");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productWorkflowStatus"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productHasErrorIndicator");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productHasErrorIndicator"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // The five key values are registered one at a time in numeric order; adding a sixth would
        // need a field, accessors, clauses in equals and hashCode, and another entry here.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productPrimaryKeyValue1");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productPrimaryKeyValue1"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productPrimaryKeyValue2");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productPrimaryKeyValue2"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productPrimaryKeyValue3");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productPrimaryKeyValue3"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productPrimaryKeyValue4");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productPrimaryKeyValue4"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("productPrimaryKeyValue5");
        elemField.setXmlName(new javax.xml.namespace.QName("", "productPrimaryKeyValue5"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared static instance itself, so any change made through it affects every
        // later serialization and deserialization of this type.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored; each call constructs a new BeanSerializer from the requested Java
        // and XML types and the shared typeDesc, which decides element names, types and
        // nillability.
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
        // Builds a new BeanDeserializer the same way, so reading uses exactly the mapping that
        // writing uses; it creates the node through the no-argument constructor and fills it
        // through the setters.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
