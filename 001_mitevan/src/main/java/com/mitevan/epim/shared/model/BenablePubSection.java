package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A section of an enable publication (table b_enable_pub_section); sections nest through
 * parentId (0 at the top). Identity rests only on Id.
 */
public class BenablePubSection extends BaseValueObject implements Serializable {

    // Constants for the entity BenablePubSection
    public static final String ENTITY_NAME = "BenablePubSection";
    public static final String ATTRIBUTE_Id = "Id";
    public static final String PRIMARY_KEY_COLUMN = "Id";
    // primary key
    private Long Id;

    public static final String ATTRIBUTE_publicationId = "publicationId";
    private Long publicationId;
    public static final String ATTRIBUTE_parentId = "parentId";
    /**
     * A plain Long rather than a BenablePubSection reference, so walking up the tree means looking
     * up each parent by its Id.
     */
    private Long parentId;
    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_sequenceNo = "sequenceNo";
    private Long sequenceNo;

    // default constructor
    public BenablePubSection() {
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
        if (!(other instanceof BenablePubSection))
            return false;
        BenablePubSection castOther = (BenablePubSection) other;
        // Compares Id only; parentId, name and sequenceNo are ignored, and two null Ids are equal.
        return new EqualsBuilder().append(this.getId(), castOther.getId()).isEquals();
    }

    public int hashCode() {
        // Consistent with keyEquals since both use only Id; every object with a null Id shares one
        // hash value.
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue() {
        // A null Id gives 0, which is also the parentId value used by top-level sections.
        if (Id != null) {
            return Id.longValue();
        } else {
            return 0l;
        }
    }

    public String getUUIDValue() {
        // Always null; there is no uuid field.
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

    public Long getParentId() {
        return this.parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSequenceNo() {
        return this.sequenceNo;
    }

    public void setSequenceNo(Long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

}
