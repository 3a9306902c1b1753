/*
 * Holds one sort attribute of a user preference: a Long identifier, an ascDescCode, a seqNum, and
 * optional links to a Blanguage, BuserPreference, BformatAttr and BlinkRelationship plus a
 * nullable itemStateColumn. ascDescCode and seqNum are the fields not marked nullable, and they
 * are the only ones the minimal constructor sets. Identity rests on userPrefSortAttrId alone:
 * keyEquals, hashCode and toString use only it, and getPrimaryKeyValue gives 0 while it is null.
 * getSQLPrimaryKeyName turns PRIMARY_KEY_COLUMN into an upper-case, underscore-separated column
 * name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Inherits from BaseValueObject, which provides the uuid returned by getUUIDValue.
 */
public class BuserPrefSortAttr
    extends BaseValueObject
    implements Serializable
{

    public static final String ENTITY_NAME = "BuserPrefSortAttr";
    /**
     * Must stay camel case because getSQLPrimaryKeyName relies on its capitals to place
     * underscores.
     */
    public static final String PRIMARY_KEY_COLUMN = "userPrefSortAttrId";
    /**
     * Each ATTRIBUTE_ constant holds the exact name of one field; getPrimaryKeyName returns this
     * one.
     */
    public static final String ATTRIBUTE_userPrefSortAttrId = "userPrefSortAttrId";
    public static final String ATTRIBUTE_blanguage = "blanguage";
    public static final String ATTRIBUTE_buserPreference = "buserPreference";
    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
    public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
    public static final String ATTRIBUTE_ascDescCode = "ascDescCode";
    public static final String ATTRIBUTE_seqNum = "seqNum";
    public static final String ATTRIBUTE_itemStateColumn = "itemStateColumn";

    /** identifier field */
    private Long userPrefSortAttrId;

    /** nullable persistent field */
    private Blanguage blanguage;

    /** nullable persistent field */
    private BuserPreference buserPreference;

    /** nullable persistent field */
    private BformatAttr bformatAttr;

    /** nullable persistent field */
    private BlinkRelationship blinkRelationship;

    /** persistent field */
    private String ascDescCode;

    /** persistent field */
    private Long seqNum;

    /** nullable persistent field */
    private Long itemStateColumn;

    /** default constructor */
    public BuserPrefSortAttr() {
    }

    /** minimal constructor */
    public BuserPrefSortAttr(String ascDescCode, Long seqNum) {
        // Sets only the two fields marked non-nullable; the id, the four references and
        // itemStateColumn stay null.
        this.ascDescCode = ascDescCode;
        this.seqNum = seqNum;
    }

    /** full constructor */
    public BuserPrefSortAttr(Blanguage blanguage, BuserPreference buserPreference, BformatAttr bformatAttr,
        BlinkRelationship blinkRelationship, String ascDescCode, Long seqNum, Long itemStateColumn) {
        // Sets every field except userPrefSortAttrId, which stays null until setUserPrefSortAttrId
        // is called.
        this.blanguage = blanguage;
        this.buserPreference = buserPreference;
        this.bformatAttr = bformatAttr;
        this.blinkRelationship = blinkRelationship;
        this.ascDescCode = ascDescCode;
        this.seqNum = seqNum;
        this.itemStateColumn = itemStateColumn;
    }

    public Long getUserPrefSortAttrId() {
        return this.userPrefSortAttrId;
    }

    public void setUserPrefSortAttrId(Long userPrefSortAttrId) {
        this.userPrefSortAttrId = userPrefSortAttrId;
    }

    public String toString() {
        // Prints only the id, so none of the referenced objects are read.
        return new ToStringBuilder(this).append("userPrefSortAttrId", getUserPrefSortAttrId()).toString();
    }

    /**
     * A key-only comparison, separate from Object.equals: a different type or null gives false,
     * and two instances that both have null ids count as equal.
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof BuserPrefSortAttr)) {
            return false;
        }
        BuserPrefSortAttr castOther = (BuserPrefSortAttr) other;
        return new EqualsBuilder().append(getUserPrefSortAttrId(), castOther.getUserPrefSortAttrId()).isEquals();
    }

    /**
     * Uses the id alone, so every instance still without an id gets the same hash.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getUserPrefSortAttrId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null id is reported as 0L rather than throwing.
     */
    public long getPrimaryKeyValue() {
        return this.userPrefSortAttrId != null ? this.userPrefSortAttrId.longValue() : 0L;
    }
    
    public String getUUIDValue() {
        return this.uuid;
    }

    public String getPrimaryKeyName() {
        return ATTRIBUTE_userPrefSortAttrId;
    }

    /**
     * Returns the name of the priKey column in SQL table
     */
    public String getSQLPrimaryKeyName() {
        // For "userPrefSortAttrId": the first letter and each lower-case letter are upper-cased,
        // and 'P', 'S', 'A' and 'I' each add an underscore before themselves, giving
        // "USER_PREF_SORT_ATTR_ID".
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
                // Only capitals start a new segment; digits or other non-letter characters in the
                // constant would fall through every branch and be left out.
                retString += "_" + c.toString().toUpperCase();
            }
        }
        return retString;
    }

    public Blanguage getBlanguage() {
        return this.blanguage;
    }

    public void setBlanguage(Blanguage blanguage) {
        this.blanguage = blanguage;
    }

    public BuserPreference getBuserPreference() {
        return this.buserPreference;
    }

    public void setBuserPreference(BuserPreference buserPreference) {
        this.buserPreference = buserPreference;
    }

    public BformatAttr getBformatAttr() {
        return this.bformatAttr;
    }

    public void setBformatAttr(BformatAttr bformatAttr) {
        this.bformatAttr = bformatAttr;
    }

    public BlinkRelationship getBlinkRelationship() {
        return this.blinkRelationship;
    }

    public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
        this.blinkRelationship = blinkRelationship;
    }

    public String getAscDescCode() {
        return this.ascDescCode;
    }

    public void setAscDescCode(String ascDescCode) {
        this.ascDescCode = ascDescCode;
    }

    /**
     * The value is passed through unchanged; no range or ordering is checked here.
     */
    public Long getSeqNum() {
        return this.seqNum;
    }

    public void setSeqNum(Long seqNum) {
        this.seqNum = seqNum;
    }

    public Long getItemStateColumn() {
        return this.itemStateColumn;
    }

    public void setItemStateColumn(Long itemStateColumn) {
        this.itemStateColumn = itemStateColumn;
    }
}
