/*
 * Links one Bgroup to one Bcapability as a stored value object keyed by groupCapabilityId. The key
 * alone drives keyEquals, hashCode and toString, and getPrimaryKeyValue returns 0 while it is
 * null, so the two linked objects play no part in identity. The name methods report the entity
 * name, the key name and its upper-case underscore form from the class constants.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BgroupCapability extends BaseValueObject implements Serializable {

    // Constants for the entity BgroupCapability
    public static final String ENTITY_NAME = "BgroupCapability";
    public static final String ATTRIBUTE_groupCapabilityId = "groupCapabilityId";
    public static final String PRIMARY_KEY_COLUMN = "groupCapabilityId";
    // primary key
    private Long groupCapabilityId;

    public static final String ATTRIBUTE_bgroup = "bgroup";
    // many to one
    private Bgroup bgroup;
    public static final String ATTRIBUTE_bcapability = "bcapability";
    // many to one
    private Bcapability bcapability;

    // default constructor
    public BgroupCapability() {
    }

    // constructor with all properties except the _primary key_ field     
    public BgroupCapability(Bgroup bgroup, Bcapability bcapability) {
        // Leaves groupCapabilityId null, so getPrimaryKeyValue returns 0 until
        // setGroupCapabilityId is called.
        this.bgroup = bgroup;
        this.bcapability = bcapability;
    }
    // property accessors
    public Long getGroupCapabilityId() {
        return groupCapabilityId;
    }

    public void setGroupCapabilityId(Long id) {
        this.groupCapabilityId = id;
    }

    public String toString() {
        return new ToStringBuilder(this).append("groupCapabilityId", getGroupCapabilityId()).toString();
    }

    /**
     * Two links with null ids compare equal, since EqualsBuilder treats two nulls as matching,
     * even when they join different groups and capabilities.
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof BgroupCapability))
            return false;
        BgroupCapability castOther = (BgroupCapability) other;
        return new EqualsBuilder().append(this.getGroupCapabilityId(), castOther.getGroupCapabilityId()).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(getGroupCapabilityId()).toHashCode();
    }
    public String getEntityName() {
        return ENTITY_NAME;
    }
    public long getPrimaryKeyValue() {
        if (groupCapabilityId != null) {
            return groupCapabilityId.longValue();
        } else {
            return 0l;
        }
    }
    /**
     * Returns the uuid field inherited from BaseValueObject; this class declares none.
     */
    public String getUUIDValue() {
        return this.uuid;
    }
    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }
    public String getSQLPrimaryKeyName() {
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // Turns groupCapabilityId into GROUP_CAPABILITY_ID by upper-casing the first character and
        // each lower-case letter and putting an underscore before each later capital.
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else if (Character.isLowerCase(chr)) {
                retString += c.toString().toUpperCase();
            } else if (Character.isUpperCase(chr)) {
                retString += "_" + c.toString().toUpperCase();
            }
        }
        return retString;

    }

    public Bgroup getBgroup() {
        return bgroup;
    }

    /**
     * Only this side of the link is set; the group's bgroupCapabilities set is not touched here,
     * so it does not gain this link by this call.
     */
    public void setBgroup(Bgroup bgroup) {
        this.bgroup = bgroup;
    }

    public Bcapability getBcapability() {
        return bcapability;
    }

    public void setBcapability(Bcapability bcapability) {
        this.bcapability = bcapability;
    }

}
