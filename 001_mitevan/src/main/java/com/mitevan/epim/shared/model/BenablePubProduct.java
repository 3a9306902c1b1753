package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A product placed in a section of an enable publication (table b_enable_pub_product), named by
 * the business key values PK1..PK5. Identity rests only on Id.
 */
public class BenablePubProduct extends BaseValueObject implements Serializable {

    // Constants for the entity BenablePubProduct
    public static final String ENTITY_NAME = "BenablePubProduct";
    public static final String ATTRIBUTE_Id = "Id";
    public static final String PRIMARY_KEY_COLUMN = "Id";
    // primary key
    private Long Id;

    public static final String ATTRIBUTE_publicationId = "publicationId";
    private Long publicationId;
    public static final String ATTRIBUTE_sectionId = "sectionId";
    /**
     * Stored as a plain number; nothing in this class ties sectionId to a section of the same
     * publicationId.
     */
    private Long sectionId;
    public static final String ATTRIBUTE_sequenceNo = "sequenceNo";
    private Long sequenceNo;
    public static final String ATTRIBUTE_PK1 = "PK1";
    /**
     * PK1..PK5 are independent strings, any of which may be null; each ATTRIBUTE_ constant holds
     * the same text as its field name.
     */
    private String PK1;
    public static final String ATTRIBUTE_PK2 = "PK2";
    private String PK2;
    public static final String ATTRIBUTE_PK3 = "PK3";
    private String PK3;
    public static final String ATTRIBUTE_PK4 = "PK4";
    private String PK4;
    public static final String ATTRIBUTE_PK5 = "PK5";
    private String PK5;

    // default constructor
    public BenablePubProduct() {
    }

    // property accessors
    public Long getId() {
        return this.Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String toString() {
        return new ToStringBuilder(this).append("Id", getId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BenablePubProduct))
            return false;
        BenablePubProduct castOther = (BenablePubProduct) other;
        // Only Id is compared, so PK1..PK5, sectionId and sequenceNo play no part in equality; two
        // null Ids are equal.
        return new EqualsBuilder().append(this.getId(), castOther.getId()).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue() {
        // Unboxes Id; a null Id gives 0 rather than an exception.
        if (Id != null) {
            return Id.longValue();
        } else {
            return 0l;
        }
    }

    /**
     * Always null for this entity.
     */
    public String getUUIDValue() {
        return null;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * Returns "Id" unchanged, unlike entities here that convert a camel-case key into upper snake
     * case.
     */
    public String getSQLPrimaryKeyName() {
        return ATTRIBUTE_Id;
    }

    public Long getPublicationId() {
        return this.publicationId;
    }

    public void setPublicationId(Long publicationId) {
        this.publicationId = publicationId;
    }

    public Long getSectionId() {
        return this.sectionId;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public Long getSequenceNo() {
        return this.sequenceNo;
    }

    public void setSequenceNo(Long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public String getPK1() {
        return this.PK1;
    }

    public void setPK1(String PK1) {
        this.PK1 = PK1;
    }

    public String getPK2() {
        return this.PK2;
    }

    public void setPK2(String PK2) {
        this.PK2 = PK2;
    }

    public String getPK3() {
        return this.PK3;
    }

    public void setPK3(String PK3) {
        this.PK3 = PK3;
    }

    public String getPK4() {
        return this.PK4;
    }

    public void setPK4(String PK4) {
        this.PK4 = PK4;
    }

    public String getPK5() {
        return this.PK5;
    }

    public void setPK5(String PK5) {
        this.PK5 = PK5;
    }

}
