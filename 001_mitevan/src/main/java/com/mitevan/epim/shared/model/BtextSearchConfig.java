package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Value object for a saved text search configuration. Hashing, key equality and the primary key
 * value all depend only on textSearchConfigId; every other field is plain state.
 */
public class BtextSearchConfig
        extends BaseValueObject
        implements Serializable {
    /**
     * Entity name and Primary Key for the entity
     */
    public static final String ENTITY_NAME = "BtextSearchConfig";
    public static final String ATTRIBUTE_textSearchConfigId = "textSearchConfigId";
    /**
     * This is the same string as ATTRIBUTE_textSearchConfigId. getSQLPrimaryKeyName derives the
     * column name from this constant, so renaming it changes the SQL name too.
     */
    public static final String PRIMARY_KEY_COLUMN = "textSearchConfigId";

    /**
     * textSearchConfigId - identifier field
     */
    private Long textSearchConfigId;
    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
    private BmasterRepository bmasterRepository;
    public static final String ATTRIBUTE_buser = "buser";
    private Buser buser;
    public static final String ATTRIBUTE_bprofile = "bprofile";
    private Bprofile bprofile;
    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_andOrInd = "andOrInd";
    private Long andOrInd;
    public static final String ATTRIBUTE_createdBy = "createdBy";
    private Long createdBy;
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    private Timestamp creationDatetime;
    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;
    public static final String ATTRIBUTE_reclock = "reclock";
    private Long reclock;
    public static final String ATTRIBUTE_maxRowsToSearch = "maxRowsToSearch";
    private Long maxRowsToSearch;
    public static final String ATTRIBUTE_advancedSql = "advancedSql";
    private String advancedSql;
    public static final String ATTRIBUTE_advancedInd = "advancedInd";
    private Long advancedInd;
    public static final String ATTRIBUTE_temporaryInd = "temporaryInd";
    private Long temporaryInd;
    public static final String ATTRIBUTE_sharedInd = "sharedInd";
    private Long sharedInd;
    public static final String ATTRIBUTE_predefinedInd = "predefinedInd";
    private Long predefinedInd;
    /**
     * btextSearchConfigAttrs - entity collection field
     */
    public static final String ATTRIBUTE_btextSearchConfigAttrs = "btextSearchConfigAttrs";
    /**
     * Both sets start empty so a new config can be iterated without a null check. The full
     * constructor and the setters store whatever reference they are given, null included.
     */
    private Set<BtextSearchConfigAttr> btextSearchConfigAttrs = new HashSet(0);

    /**
     * btscLevels - entity collection field
     */
    public static final String ATTRIBUTE_btscLevels = "btscLevels";
    private Set<BtscLevel> btscLevels = new HashSet(0);

    /**
     * This field has no ATTRIBUTE_ constant and is not set by any constructor, so it stays 0 until
     * setUsageFlag is called.
     */
    private int usageFlag = 0;

    /** default constructor */
    public BtextSearchConfig() {}

    /** minimal constructor */
    public BtextSearchConfig(
            String name,
            Long andOrInd) {
        // The minimal constructor leaves every other field null and keeps the empty default
        // collections.
        this.name = name;
        this.andOrInd = andOrInd;
    }

    /** full constructor */
    public BtextSearchConfig(
            BmasterRepository bmasterRepository,
            Buser buser,
            Bprofile bprofile,
            String name,
            String description,
            Long andOrInd,
            Long createdBy,
            Timestamp creationDatetime,
            Long lastUpdateBy,
            Timestamp lastUpdateDatetime,
            Long reclock,
            Long maxRowsToSearch,
            String advancedSql,
            Long advancedInd,
            Long temporaryInd,
            Long sharedInd,
            Long predefinedInd,
            Set<BtextSearchConfigAttr> btextSearchConfigAttrs,
            Set<BtscLevel> btscLevels) {
        this.bmasterRepository = bmasterRepository;
        this.buser = buser;
        this.bprofile = bprofile;
        this.name = name;
        this.description = description;
        this.andOrInd = andOrInd;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.reclock = reclock;
        this.maxRowsToSearch = maxRowsToSearch;
        this.advancedSql = advancedSql;
        this.advancedInd = advancedInd;
        this.temporaryInd = temporaryInd;
        this.sharedInd = sharedInd;
        this.predefinedInd = predefinedInd;
        // These assignments replace the empty default sets with the caller's instances. Later
        // changes through either reference are seen by both, and a null argument leaves the field
        // null.
        this.btextSearchConfigAttrs = btextSearchConfigAttrs;
        this.btscLevels = btscLevels;
    }

    /**
     * Return the value associated with the column: textSearchConfigId
     */
    public Long getTextSearchConfigId() {
        return this.textSearchConfigId;
    }

    /**
     * Set the value related to the column: textSearchConfigId
     * @param textSearchConfigId the textSearchConfigId value you wish to set
     */
    public void setTextSearchConfigId(Long textSearchConfigId) {
        this.textSearchConfigId = textSearchConfigId;
    }

    /** attribute key */
    @Override
    public String toString() {
        // Only the identifier is printed, so a config without an id prints a null id and no other
        // field shows up.
        return new ToStringBuilder(this)
                .append(ATTRIBUTE_textSearchConfigId, getTextSearchConfigId())
                .toString();

    }

    /** attribute key equality */
    public boolean keyEquals(Object other) {
        // Only identifiers are compared. Two configs whose ids are both null count as key-equal,
        // even if every other field differs.
        if ( !(other instanceof BtextSearchConfig) ) return false;
        BtextSearchConfig castOther = (BtextSearchConfig) other;
        return new EqualsBuilder()
                .append(this.getTextSearchConfigId(), castOther.getTextSearchConfigId())
                .isEquals();
    }

    /** attribute key hash */
    @Override
    public int hashCode() {
        // The hash is built from the identifier alone. A config added to a hash-based collection
        // before its id is assigned will hash differently once the id is set.
        return new HashCodeBuilder()
                .append(getTextSearchConfigId())
                .toHashCode();

    }

    /** fetch unique entityName */
    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /** fetch primary key as long type */
    @Override
    public long getPrimaryKeyValue() {
        // A config with a null id reports 0 instead of failing.
        return textSearchConfigId != null ? textSearchConfigId.longValue() : 0L;
    }

    /** get uuid value */
    @Override
    public String getUUIDValue() {
        // Returns the uuid field inherited from BaseValueObject unchanged.
        return uuid;
    }

    /** fetch primary key name */
    @Override
    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /** fetch primary(SQL) key name */
    @Override
    public String getSQLPrimaryKeyName() {
        // Converts the camel-case key name to upper snake case. For example, "textSearchConfigId"
        // becomes "TEXT_SEARCH_CONFIG_ID".
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            // The first character is upper-cased without a leading underscore, whether or not it
            // was already upper case.
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else {
                if (Character.isLowerCase(chr)) {
                    retString += c.toString().toUpperCase();
                } else {
                    // Every upper-case letter starts a new word, so a run of capitals is split
                    // letter by letter ("ID" would give "_I_D"). Characters that are neither upper
                    // nor lower case, such as digits, are dropped after the first position.
                    if (Character.isUpperCase(chr)) {
                        retString += "_" + c.toString().toUpperCase();
                    }
                }
            }
        }
        return retString;
    }

    /**
     * Return the value associated with the column: bmasterRepository
     */
    public BmasterRepository getBmasterRepository() {
        return this.bmasterRepository;
    }

    /**
     * Set the value related to the column: bmasterRepository
     * @param bmasterRepository the bmasterRepository value you wish to set
     */
    public void setBmasterRepository(BmasterRepository bmasterRepository) {
        this.bmasterRepository = bmasterRepository;
    }

    /**
     * Return the value associated with the column: buser
     */
    public Buser getBuser() {
        return this.buser;
    }

    /**
     * Set the value related to the column: buser
     * @param buser the buser value you wish to set
     */
    public void setBuser(Buser buser) {
        this.buser = buser;
    }

    /**
     * Return the value associated with the column: bprofile
     */
    public Bprofile getBprofile() {
        return this.bprofile;
    }

    /**
     * Set the value related to the column: bprofile
     * @param bprofile the bprofile value you wish to set
     */
    public void setBprofile(Bprofile bprofile) {
        this.bprofile = bprofile;
    }

    /**
     * Return the value associated with the column: name
     */
    @Override
    public String getName() {
        // getName(String) falls back to this value when no language-specific name is found.
        return this.name;
    }

    /**
     * Set the value related to the column: name
     * @param name the name value you wish to set
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Return the value associated with the column: description
     */
    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Set the value related to the column: description
     * @param description the description value you wish to set
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Return the value associated with the column: andOrInd
     */
    public Long getAndOrInd() {
        return this.andOrInd;
    }

    /**
     * Set the value related to the column: andOrInd
     * @param andOrInd the andOrInd value you wish to set
     */
    public void setAndOrInd(Long andOrInd) {
        this.andOrInd = andOrInd;
    }

    /**
     * Return the value associated with the column: createdBy
     */
    public Long getCreatedBy() {
        return this.createdBy;
    }

    /**
     * Set the value related to the column: createdBy
     * @param createdBy the createdBy value you wish to set
     */
    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Return the value associated with the column: creationDatetime
     */
    public Timestamp getCreationDatetime() {
        return this.creationDatetime;
    }

    /**
     * Set the value related to the column: creationDatetime
     * @param creationDatetime the creationDatetime value you wish to set
     */
    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    /**
     * Return the value associated with the column: lastUpdateBy
     */
    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }

    /**
     * Set the value related to the column: lastUpdateBy
     * @param lastUpdateBy the lastUpdateBy value you wish to set
     */
    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    /**
     * Return the value associated with the column: lastUpdateDatetime
     */
    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }

    /**
     * Set the value related to the column: lastUpdateDatetime
     * @param lastUpdateDatetime the lastUpdateDatetime value you wish to set
     */
    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    /**
     * Return the value associated with the column: reclock
     */
    public Long getReclock() {
        return this.reclock;
    }

    /**
     * Set the value related to the column: reclock
     * @param reclock the reclock value you wish to set
     */
    public void setReclock(Long reclock) {
        this.reclock = reclock;
    }

    /**
     * Return the value associated with the column: maxRowsToSearch
     */
    public Long getMaxRowsToSearch() {
        return this.maxRowsToSearch;
    }

    /**
     * Set the value related to the column: maxRowsToSearch
     * @param maxRowsToSearch the maxRowsToSearch value you wish to set
     */
    public void setMaxRowsToSearch(Long maxRowsToSearch) {
        this.maxRowsToSearch = maxRowsToSearch;
    }

    /**
     * Return the value associated with the column: advancedSql
     */
    public String getAdvancedSql() {
        return this.advancedSql;
    }

    /**
     * Set the value related to the column: advancedSql
     * @param advancedSql the advancedSql value you wish to set
     */
    public void setAdvancedSql(String advancedSql) {
        this.advancedSql = advancedSql;
    }

    /**
     * Return the value associated with the column: advancedInd
     */
    public Long getAdvancedInd() {
        return this.advancedInd;
    }

    /**
     * Set the value related to the column: advancedInd
     * @param advancedInd the advancedInd value you wish to set
     */
    public void setAdvancedInd(Long advancedInd) {
        this.advancedInd = advancedInd;
    }

    /**
     * Return the value associated with the column: temporaryInd
     */
    public Long getTemporaryInd() {
        return this.temporaryInd;
    }

    /**
     * Set the value related to the column: temporaryInd
     * @param temporaryInd the temporaryInd value you wish to set
     */
    public void setTemporaryInd(Long temporaryInd) {
        this.temporaryInd = temporaryInd;
    }

    /**
     * Return the value associated with the column: sharedInd
     */
    public Long getSharedInd() {
        return this.sharedInd;
    }

    /**
     * Set the value related to the column: sharedInd
     * @param sharedInd the sharedInd value you wish to set
     */
    public void setSharedInd(Long sharedInd) {
        this.sharedInd = sharedInd;
    }

    /**
     * Return the value associated with the column: predefinedInd
     */
    public Long getPredefinedInd() {
        return this.predefinedInd;
    }

    /**
     * Set the value related to the column: predefinedInd
     * @param predefinedInd the predefinedInd value you wish to set
     */
    public void setPredefinedInd(Long predefinedInd) {
        this.predefinedInd = predefinedInd;
    }

    /**
     * Return the value associated with the column: btextSearchConfigAttrs
     */
    public Set<BtextSearchConfigAttr> getBtextSearchConfigAttrs() {
        return this.btextSearchConfigAttrs;
    }

    /**
     * Set the value related to the column: btextSearchConfigAttrs
     * @param btextSearchConfigAttrs the btextSearchConfigAttrs value you wish to set
     */
    public void setBtextSearchConfigAttrs(Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {
        this.btextSearchConfigAttrs = btextSearchConfigAttrs;
    }

    /**
     * Return the value associated with the column: btscLevels
     */
    public Set<BtscLevel> getBtscLevels() {
        return this.btscLevels;
    }

    /**
     * Set the value related to the column: btscLevels
     * @param btscLevels the btscLevels value you wish to set
     */
    public void setBtscLevels(Set<BtscLevel> btscLevels) {
        this.btscLevels = btscLevels;
    }

    /**
     * Extract Name for Specific Language
     */
    public String getName(String languageExt) {
        // The language-specific name is tried first. Only a null result falls back to the base
        // name field, so an empty string from the lookup is returned as is.
        String retValue = getNameByLanguage(languageExt);

        if ( retValue == null ) {
            retValue = name;
        }

        return retValue;
    }

    /**
     * Extract Description for Specific Language
     */
    public String getDescription(String languageExt) {
        // Same fallback rule as getName(String): a null from the language lookup yields the base
        // description, and an empty string does not.
        String retValue = getDescriptionByLanguage(languageExt);

        if ( retValue == null ) {
            retValue = description;
        }

        return retValue;
    }

    public int getUsageFlag() {
        return usageFlag;
    }

    public void setUsageFlag(int flag) {
        usageFlag = flag;
    }

}
