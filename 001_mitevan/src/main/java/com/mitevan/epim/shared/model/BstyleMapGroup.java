/*
 * Holds one style map group: its name, description, audit user ids and timestamps, group type,
 * sequence number, and the set of BstyleMap entries linked to it, as a BaseValueObject keyed by
 * styleMapGroupId. The ATTRIBUTE_ constants give the property names. getPrimaryKeyName,
 * getSQLPrimaryKeyName and getPrimaryKeyValue report the key in property form, SQL column form and
 * as a primitive. keyEquals and hashCode rest on the id alone. The language-aware getName and
 * getDescription overloads try the inherited per-language lookup before the plain fields.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BstyleMapGroup extends BaseValueObject implements java.io.Serializable {

    public static final String ENTITY_NAME = "BstyleMapGroup";

    /** DB Column Mappings **/
    public static final String ATTRIBUTE_styleMapGroupId = "styleMapGroupId";
    /**
     * Holds the same text as ATTRIBUTE_styleMapGroupId. getSQLPrimaryKeyName converts this
     * constant, while getPrimaryKeyName returns the attribute one, so the two must stay in step.
     */
    public static final String PRIMARY_KEY_COLUMN = "styleMapGroupId";
    private Long styleMapGroupId;

    public static final String ATTRIBUTE_name = "name";
    private String name;

    public static final String ATTRIBUTE_description = "description";
    private String description;

    public static final String ATTRIBUTE_createdBy = "createdBy";
    private Long createdBy;

    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    private Timestamp creationDatetime;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_groupType = "groupType";
    private Long groupType;

    public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
    private Long sequenceNum;

    /** DB Table References **/
    public static final String ATTRIBUTE_bstyleMaps = "bstyleMaps";
    /**
     * Starts as an empty set, so a new group returns no null from getBstyleMaps. The full
     * constructor and setBstyleMaps replace it with the caller's set reference, which may be null.
     */
    private Set<BstyleMap> bstyleMaps = new HashSet<BstyleMap>(0);

    public BstyleMapGroup() {}

    /**
     * Leaves styleMapGroupId null. Until setStyleMapGroupId runs, getPrimaryKeyValue returns 0 and
     * keyEquals matches any other group whose id is also null.
     */
    public BstyleMapGroup(String name, String description, Long createdBy, Timestamp creationDatetime, Long lastUpdateBy, Timestamp lastUpdateDatetime, Long groupType, Long sequenceNum, Set<BstyleMap> bstyleMaps) {
        this.name = name;
        this.description = description;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.groupType = groupType;
        this.sequenceNum = sequenceNum;
        this.bstyleMaps = bstyleMaps;
    }

    public Long getStyleMapGroupId() { return this.styleMapGroupId; }

    public void setStyleMapGroupId(Long styleMapGroupId) {
        this.styleMapGroupId = styleMapGroupId;
    }

    public String toString() {
        return new ToStringBuilder(this).append("styleMapGroupId", getStyleMapGroupId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BstyleMapGroup))
            return false;
        BstyleMapGroup castOther = (BstyleMapGroup) other;
        // EqualsBuilder treats two null ids as equal, so two unsaved groups compare key-equal.
        return new EqualsBuilder().append(this.getStyleMapGroupId(), castOther.getStyleMapGroupId()).isEquals();
    }

    public int hashCode() {
        // With a null id, HashCodeBuilder gives its seed times its multiplier, 17 * 37 = 629, and
        // the result changes once an id is set. A group added to a HashSet before its id is
        // assigned may not be found there afterwards.
        return new HashCodeBuilder().append(this.getStyleMapGroupId()).toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        // A null id is reported as 0 instead of being unboxed, which would throw a
        // NullPointerException.
        if (styleMapGroupId != null) {
            return styleMapGroupId;
        } else {
            return 0L;
        }
    }

    public String getUUIDValue(){
        return uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_styleMapGroupId;
    }

    // Converts the camel-case key name to an upper-case SQL column name with underscores
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // For "styleMapGroupId", index 0 gives "S", lower-case letters are upper-cased, and each
        // upper-case letter is preceded by an underscore, giving "STYLE_MAP_GROUP_ID". Characters
        // that are neither lower- nor upper-case, such as digits, fail both tests after index 0
        // and are dropped.
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else {
                if (Character.isLowerCase(chr)) {
                    retString += c.toString().toUpperCase();
                } else if (Character.isUpperCase(chr)) {
                    retString += "_" + c.toString().toUpperCase();
                }
            }
        }
        return retString;
    }

    public String getName(){
        return name;
    }

    public void setName(String ibObjectName){
        this.name = ibObjectName;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String ibObjectDescription){
        this.description = ibObjectDescription;
    }

    public Long getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getCreationDatetime() {
        return this.creationDatetime;
    }

    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }

    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public Long getGroupType() {
        return this.groupType;
    }

    public void setGroupType(Long groupType) {
        this.groupType = groupType;
    }

    public Long getSequenceNum() {
        return this.sequenceNum;
    }

    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public Set<BstyleMap> getBstyleMaps() {
        return this.bstyleMaps;
    }

    public void setBstyleMaps(Set<BstyleMap> bstyleMaps) {
        this.bstyleMaps = bstyleMaps;
    }

    public String getName(String languageExt) {
        // Falls back to the plain name only when the inherited lookup returns null. Any non-null
        // result from that lookup is returned as is.
        String retValue = getNameByLanguage(languageExt);
        if (retValue == null) {retValue = this.name;}
        return retValue;
    }

    public String getDescription(String languageExt) {
        // Uses the same null-only fallback as getName(String), here to the plain description.
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null) {retValue = this.description;}
        return retValue;
    }
}
