package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A group of enable publications (table b_enable_pub_group). Identity rests only on Id.
 */
public class BenablePubGroup extends BaseValueObject implements Serializable {

    // Constants for the entity BenablePubGroup
    public static final String ENTITY_NAME = "BenablePubGroup";
    public static final String ATTRIBUTE_Id = "Id";
    /**
     * PRIMARY_KEY_COLUMN and ATTRIBUTE_Id hold the same text, so getPrimaryKeyName and
     * getSQLPrimaryKeyName both return "Id".
     */
    public static final String PRIMARY_KEY_COLUMN = "Id";
    // primary key
    private Long Id;

    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_sequenceNo = "sequenceNo";
    private Long sequenceNo;

    // default constructor
    public BenablePubGroup() {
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

    /**
     * Any argument that is not a BenablePubGroup, including null, yields false; two instances
     * whose Id is null compare equal, since EqualsBuilder treats two nulls as equal.
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof BenablePubGroup))
            return false;
        BenablePubGroup castOther = (BenablePubGroup) other;
        return new EqualsBuilder().append(this.getId(), castOther.getId()).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Unboxes Id; a null Id reports 0, the same value a stored Id of 0 would report.
     */
    public long getPrimaryKeyValue() {
        if (Id != null) {
            return Id.longValue();
        } else {
            return 0l;
        }
    }

    /**
     * Always null, because this entity has no uuid field.
     */
    public String getUUIDValue() {
        return null;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    public String getSQLPrimaryKeyName() {
        return ATTRIBUTE_Id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSequenceNo() {
        return this.sequenceNo;
    }

    public void setSequenceNo(Long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

}
