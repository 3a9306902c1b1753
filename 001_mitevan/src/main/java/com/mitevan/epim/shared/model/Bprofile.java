/*
 * Holds one profile as a serializable value object. It carries a code set, name and description,
 * format settings, several indicator fields, taxonomy id lists, a uuid, a language list and audit
 * stamps, plus sets of related repositories, associations, security filters, format attributes,
 * text search configurations, properties and rules. Identity rests on profileId alone, through
 * toString, keyEquals, hashCode and getPrimaryKeyValue, and getSQLPrimaryKeyName derives
 * "PROFILE_ID" from the attribute constant. Five collections start as empty HashSets, while
 * bproperties and brules are public and start null. No constructor sets profileId,
 * changesCommittedInd, bproperties or brules.
 */
package com.mitevan.epim.shared.model;

import java.util.HashSet;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bprofile extends com.mitevan.epim.shared.model.core.BaseValueObject implements java.io.Serializable {

    /**
     * Returned unchanged by getEntityName and spelled the same as the class's simple name.
     */
    public static final String ENTITY_NAME = "Bprofile";

    public static final String ATTRIBUTE_profileId = "profileId";
    /**
     * Aliases the id attribute name, which getPrimaryKeyName returns and getSQLPrimaryKeyName
     * converts to "PROFILE_ID".
     */
    public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_profileId;
    /**
     * Stays null until setProfileId is called, because no constructor assigns it.
     */
    private Long profileId;

    public static final String ATTRIBUTE_bcodeSet = "bcodeSet";
    private BcodeSet bcodeSet;

    public static final String ATTRIBUTE_name = "name";
    private String name;

    public static final String ATTRIBUTE_description = "description";
    private String description;

    public static final String ATTRIBUTE_currencyFormat = "currencyFormat";
    private String currencyFormat;

    public static final String ATTRIBUTE_reclock = "reclock";
    private Long reclock;

    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    private java.sql.Timestamp creationDatetime;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private java.sql.Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_createdBy = "createdBy";
    private Long createdBy;

    public static final String ATTRIBUTE_formatTypeCode = "formatTypeCode";
    private String formatTypeCode;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;

    public static final String ATTRIBUTE_completedInd = "completedInd";
    private Long completedInd;

    public static final String ATTRIBUTE_taxonomyIdList = "taxonomyIdList";
    private String taxonomyIdList;

    public static final String ATTRIBUTE_repositoryTaxonomyIdList = "repositoryTaxonomyIdList";
    private String repositoryTaxonomyIdList;

    public static final String ATTRIBUTE_uuid = "uuid";
    /**
     * Declared here, so within Bprofile it hides any uuid member inherited from the base class;
     * setUuid therefore changes what getUUIDValue returns.
     */
    private String uuid;

    public static final String ATTRIBUTE_allLanguages = "allLanguages";
    private String allLanguages;

    /**
     * Not among the full constructor's parameters, so it is only ever set through
     * setChangesCommittedInd.
     */
    public static final String ATTRIBUTE_changesCommittedInd = "changesCommittedInd";
    private Long changesCommittedInd;

    public static final String ATTRIBUTE_bmasterRepositories = "bmasterRepositories";
    /**
     * Starts as an empty set with zero initial capacity, so getters return an empty set rather
     * than null unless a constructor or setter stores null.
     */
    private java.util.Set<BmasterRepository> bmasterRepositories = new HashSet<BmasterRepository>(0);

    public static final String ATTRIBUTE_bdynAssocs = "bdynAssocs";
    private java.util.Set<BdynAssoc> bdynAssocs = new HashSet<BdynAssoc>(0);

    public static final String ATTRIBUTE_bitemSecurityFilters = "bitemSecurityFilters";
    private java.util.Set<BitemSecurityFilter> bitemSecurityFilters = new HashSet<BitemSecurityFilter>(0);

    public static final String ATTRIBUTE_bformatAttrs = "bformatAttrs";
    private java.util.Set<BformatAttr> bformatAttrs = new HashSet<BformatAttr>(0);

    public static final String ATTRIBUTE_btextSearchConfigs = "btextSearchConfigs";
    private java.util.Set<BtextSearchConfig> btextSearchConfigs = new HashSet<BtextSearchConfig>(0);

    public static final String ATTRIBUTE_bproperties = "bproperties";
    /**
     * Public and without initializer, so it is null until setBproperties runs and may also be
     * assigned directly from outside the class.
     */
    public java.util.Set<Bproperty> bproperties;

    public static final String ATTRIBUTE_brules = "brules";
    /**
     * Like bproperties, public and null until setBrules or a direct assignment; getBrules returns
     * that null rather than an empty set.
     */
    public java.util.Set<Brule> brules;

    public Bprofile() {
    }

    /**
     * Only name is set; the five initialized sets stay empty, while bproperties, brules and the id
     * stay null.
     */
    public Bprofile(String name) {
        this.name = name;
    }

    /**
     * The caller's sets are stored by reference, replacing the empty defaults, so later changes to
     * those set objects show in this profile, and a null argument makes the getter return null.
     */
    public Bprofile(
            BcodeSet bcodeSet,
            String name,
            String description,
            String currencyFormat,
            Long reclock,
            java.sql.Timestamp creationDatetime,
            java.sql.Timestamp lastUpdateDatetime,
            Long createdBy,
            String formatTypeCode,
            Long lastUpdateBy,
            Long completedInd,
            String taxonomyIdList,
            String repositoryTaxonomyIdList,
            String uuid,
            String allLanguages,
            java.util.Set<BmasterRepository> bmasterRepositories,
            java.util.Set<BdynAssoc> bdynAssocs,
            java.util.Set<BitemSecurityFilter> bitemSecurityFilters,
            java.util.Set<BformatAttr> bformatAttrs,
            java.util.Set<BtextSearchConfig> btextSearchConfigs) {
        this.bcodeSet = bcodeSet;
        this.name = name;
        this.description = description;
        this.currencyFormat = currencyFormat;
        this.reclock = reclock;
        this.creationDatetime = creationDatetime;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.createdBy = createdBy;
        this.formatTypeCode = formatTypeCode;
        this.lastUpdateBy = lastUpdateBy;
        this.completedInd = completedInd;
        this.taxonomyIdList = taxonomyIdList;
        this.repositoryTaxonomyIdList = repositoryTaxonomyIdList;
        this.uuid = uuid;
        this.allLanguages = allLanguages;
        this.bmasterRepositories = bmasterRepositories;
        this.bdynAssocs = bdynAssocs;
        this.bitemSecurityFilters = bitemSecurityFilters;
        this.bformatAttrs = bformatAttrs;
        this.btextSearchConfigs = btextSearchConfigs;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String toString() {
        return new ToStringBuilder(this)
                .append(ATTRIBUTE_profileId, getProfileId())
                .toString();
    }


    /**
     * EqualsBuilder treats two null ids as equal, so two profiles without ids are key-equal, while
     * one null and one set id are not.
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof Bprofile)) return false;
        Bprofile castOther = (Bprofile) other;
        return new EqualsBuilder()
                .append(this.getProfileId(), castOther.getProfileId())
                .isEquals();
    }

    /**
     * Hashes the same single value keyEquals compares, so key-equal profiles hash alike; every
     * id-less profile gets the same fixed hash.
     */
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getProfileId())
                .toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null id comes back as 0, so callers cannot tell an unset id from a stored id of 0.
     */
    public long getPrimaryKeyValue() {
        if (profileId != null)
            return profileId.longValue();

        return 0;
    }

    /**
     * Reads this class's own uuid field, the same value getUuid returns.
     */
    public String getUUIDValue() {
        return uuid;
    }

    public String getPrimaryKeyName() {
        return ATTRIBUTE_profileId;
    }


    /**
     * Turns the camelCase attribute name into upper case, inserting "_" before each capital;
     * "profileId" becomes P, ROFILE, then "_I" and D, giving "PROFILE_ID".
     */
    public String getSQLPrimaryKeyName() {
        String retString = "";
        String priKeyCol = ATTRIBUTE_profileId;
        // Characters that are neither lower nor upper case match no branch and are dropped, and
        // the first character never gets a leading underscore.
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

    public BcodeSet getBcodeSet() {
        return bcodeSet;
    }

    public void setBcodeSet(BcodeSet aBcodeSet) {
        bcodeSet = aBcodeSet;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrencyFormat() {
        return currencyFormat;
    }

    public void setCurrencyFormat(String currencyFormat) {
        this.currencyFormat = currencyFormat;
    }

    public Long getReclock() {
        return reclock;
    }

    public void setReclock(Long reclock) {
        this.reclock = reclock;
    }

    public java.sql.Timestamp getCreationDatetime() {
        return creationDatetime;
    }

    public void setCreationDatetime(java.sql.Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public java.sql.Timestamp getLastUpdateDatetime() {
        return lastUpdateDatetime;
    }

    public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public String getFormatTypeCode() {
        return formatTypeCode;
    }

    public void setFormatTypeCode(String formatTypeCode) {
        this.formatTypeCode = formatTypeCode;
    }

    public Long getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }


    public Long getCompletedInd() {
        return completedInd;
    }

    public void setCompletedInd(Long completedInd) {
        this.completedInd = completedInd;
    }

    public Long getChangesCommittedInd() {
        return changesCommittedInd;
    }

    public void setChangesCommittedInd(Long changesCommittedInd) {
        this.changesCommittedInd = changesCommittedInd;
    }


    public String getTaxonomyIdList() {
        return taxonomyIdList;
    }

    public void setTaxonomyIdList(String taxonomyIdList) {
        this.taxonomyIdList = taxonomyIdList;
    }


    public String getRepositoryTaxonomyIdList() {
        return repositoryTaxonomyIdList;
    }

    public void setRepositoryTaxonomyIdList(String repositoryTaxonomyIdList) {
        this.repositoryTaxonomyIdList = repositoryTaxonomyIdList;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAllLanguages() {
        return allLanguages;
    }

    public void setAllLanguages(String allLanguages) {
        this.allLanguages = allLanguages;
    }


    /**
     * Returns the live set rather than a copy, so adding or removing through it changes this
     * profile's associations directly.
     */
    public java.util.Set<BmasterRepository> getBmasterRepositories() {
        return bmasterRepositories;
    }

    /**
     * Replaces the whole set reference; passing null is accepted and makes the getter return null.
     */
    public void setBmasterRepositories(java.util.Set<BmasterRepository> bmasterRepositories) {
        this.bmasterRepositories = bmasterRepositories;
    }


    public java.util.Set<BdynAssoc> getBdynAssocs() {
        return bdynAssocs;
    }

    public void setBdynAssocs(java.util.Set<BdynAssoc> bdynAssocs) {
        this.bdynAssocs = bdynAssocs;
    }


    public java.util.Set<BitemSecurityFilter> getBitemSecurityFilters() {
        return bitemSecurityFilters;
    }

    public void setBitemSecurityFilters(java.util.Set<BitemSecurityFilter> bitemSecurityFilters) {
        this.bitemSecurityFilters = bitemSecurityFilters;
    }


    public java.util.Set<BformatAttr> getBformatAttrs() {
        return bformatAttrs;
    }

    public void setBformatAttrs(java.util.Set<BformatAttr> bformatAttrs) {
        this.bformatAttrs = bformatAttrs;
    }


    public java.util.Set<BtextSearchConfig> getBtextSearchConfigs() {
        return btextSearchConfigs;
    }

    public void setBtextSearchConfigs(java.util.Set<BtextSearchConfig> btextSearchConfigs) {
        this.btextSearchConfigs = btextSearchConfigs;
    }

    /**
     * Only a null result from the language lookup falls back to the plain name; an empty string
     * from the lookup is returned as is.
     */
    public String getName(String languageExt) {
        String retValue = getNameByLanguage(languageExt);
        if (retValue == null) {
            retValue = name;
        }
        return retValue;
    }

    /**
     * Same fallback as getName(String): the base-class lookup wins unless it returns null, in
     * which case the plain description is used.
     */
    public String getDescription(String languageExt) {
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null) {
            retValue = description;
        }
        return retValue;
    }

    /**
     * Returns null, not an empty set, until setBproperties or a direct assignment has stored a
     * set.
     */
    public java.util.Set<Bproperty> getBproperties() {
        return bproperties;
    }

    public void setBproperties(java.util.Set<Bproperty> bproperties) {
        this.bproperties = bproperties;
    }

    public java.util.Set<Brule> getBrules() {
        return brules;
    }

    public void setBrules(java.util.Set<Brule> brules) {
        this.brules = brules;
    }

}
