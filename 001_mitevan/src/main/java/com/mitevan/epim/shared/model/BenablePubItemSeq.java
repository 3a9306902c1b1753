package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The order of an item within a product of an enable publication (table b_enable_pub_item_seq).
 * Identity rests only on Id.
 */
public class BenablePubItemSeq extends BaseValueObject implements Serializable {

    // Constants for the entity BenablePubItemSeq
    public static final String ENTITY_NAME = "BenablePubItemSeq";
    public static final String ATTRIBUTE_Id = "Id";
    public static final String PRIMARY_KEY_COLUMN = "Id";
    // primary key
    private Long Id;

    public static final String ATTRIBUTE_publicationId = "publicationId";
    /**
     * The three ids are stored as bare numbers; this class does not check that the referenced
     * publication, product or item exist or belong together.
     */
    private Long publicationId;
    public static final String ATTRIBUTE_productId = "productId";
    private Long productId;
    public static final String ATTRIBUTE_itemId = "itemId";
    private Long itemId;
    public static final String ATTRIBUTE_sequenceNo = "sequenceNo";
    private Long sequenceNo;

    // default constructor
    public BenablePubItemSeq() {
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
        if (!(other instanceof BenablePubItemSeq))
            return false;
        BenablePubItemSeq castOther = (BenablePubItemSeq) other;
        // Compares Id only; null on both sides counts as equal, and any other type or a null
        // argument gives false.
        return new EqualsBuilder().append(this.getId(), castOther.getId()).isEquals();
    }

    public int hashCode() {
        // Built from Id alone so it stays consistent with keyEquals; changing Id after the object
        // is placed in a hash-based set leaves it under its old hash.
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null Id gives 0 instead of throwing during unboxing.
     */
    public long getPrimaryKeyValue() {
        if (Id != null) {
            return Id.longValue();
        } else {
            return 0l;
        }
    }

    public String getUUIDValue() {
        return null;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    public String getSQLPrimaryKeyName() {
        return ATTRIBUTE_Id;
    }

    public Long getPublicationId() {
        return this.publicationId;
    }

    public void setPublicationId(Long publicationId) {
        this.publicationId = publicationId;
    }

    public Long getProductId() {
        return this.productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getItemId() {
        return this.itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getSequenceNo() {
        return this.sequenceNo;
    }

    public void setSequenceNo(Long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

}
