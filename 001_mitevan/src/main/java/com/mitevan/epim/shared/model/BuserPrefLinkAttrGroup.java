/*
 * Holds one link record joining a BuserPreference to a BattrGroup under its own Long identifier.
 * Both references are set together by the full constructor or separately through setters.
 * keyEquals, hashCode and toString read only userPrefLinkAttrGroupId, and getPrimaryKeyValue
 * reports 0 until that id exists. getSQLPrimaryKeyName derives the column name from
 * PRIMARY_KEY_COLUMN.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Inherits the uuid field read by getUUIDValue from BaseValueObject.
 */
public class BuserPrefLinkAttrGroup
    extends BaseValueObject
    implements Serializable
{

    public static final String ENTITY_NAME = "BuserPrefLinkAttrGroup";
    /**
     * Camel case is needed because getSQLPrimaryKeyName inserts an underscore before each capital.
     */
    public static final String PRIMARY_KEY_COLUMN = "userPrefLinkAttrGroupId";
    public static final String ATTRIBUTE_userPrefLinkAttrGroupId = "userPrefLinkAttrGroupId";
    public static final String ATTRIBUTE_buserPreference = "buserPreference";
    public static final String ATTRIBUTE_battrGroup = "battrGroup";

    /** identifier field */
    private Long userPrefLinkAttrGroupId;

    /** persistent field */
    private BuserPreference buserPreference;

    /** persistent field */
    private BattrGroup battrGroup;

    /** default constructor */
    public BuserPrefLinkAttrGroup() {
    }

    /** full constructor */
    public BuserPrefLinkAttrGroup(BuserPreference buserPreference, BattrGroup battrGroup) {
        // Leaves userPrefLinkAttrGroupId null; it has to be set separately.
        this.buserPreference = buserPreference;
        this.battrGroup = battrGroup;
    }

    public Long getUserPrefLinkAttrGroupId() {
        return this.userPrefLinkAttrGroupId;
    }

    public void setUserPrefLinkAttrGroupId(Long userPrefLinkAttrGroupId) {
        this.userPrefLinkAttrGroupId = userPrefLinkAttrGroupId;
    }

    public String toString() {
        return new ToStringBuilder(this).append("userPrefLinkAttrGroupId", getUserPrefLinkAttrGroupId()).toString();
    }

    /**
     * Compares ids only and is distinct from Object.equals; two instances with null ids count as
     * equal, and any non-BuserPrefLinkAttrGroup argument gives false.
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof BuserPrefLinkAttrGroup)) {
            return false;
        }
        BuserPrefLinkAttrGroup castOther = (BuserPrefLinkAttrGroup) other;
        return new EqualsBuilder().append(getUserPrefLinkAttrGroupId(), castOther.getUserPrefLinkAttrGroupId())
            .isEquals();
    }

    /**
     * Depends only on the id, so all instances without an id share one hash value.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getUserPrefLinkAttrGroupId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null id is reported as 0L.
     */
    public long getPrimaryKeyValue() {
        return this.userPrefLinkAttrGroupId != null ? this.userPrefLinkAttrGroupId.longValue() : 0L;
    }

    public String getUUIDValue() {
        return this.uuid;
    }

    public String getPrimaryKeyName() {
        return ATTRIBUTE_userPrefLinkAttrGroupId;
    }

    /**
     * Returns the name of the priKey column in SQL table
     */
    public String getSQLPrimaryKeyName() {
        // Tracing "userPrefLinkAttrGroupId": lower-case letters are upper-cased and each capital
        // gets a leading underscore, giving "USER_PREF_LINK_ATTR_GROUP_ID".
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else if (Character.isLowerCase(chr)) {
                retString += c.toString().toUpperCase();
            } else if (Character.isUpperCase(chr)) {
                // Characters that are neither lower nor upper case skip every branch and do not
                // appear in the result.
                retString += "_" + c.toString().toUpperCase();
            }
        }
        return retString;
    }

    public BuserPreference getBuserPreference() {
        return this.buserPreference;
    }

    public void setBuserPreference(BuserPreference buserPreference) {
        this.buserPreference = buserPreference;
    }

    public BattrGroup getBattrGroup() {
        return this.battrGroup;
    }

    public void setBattrGroup(BattrGroup battrGroup) {
        this.battrGroup = battrGroup;
    }
}
