/*
 * Represents a group as a stored value object: a name, description, creation and last update times
 * and user ids, a reclock value, a uuid, a default role string, an override indicator, a language
 * setting, and nine Sets of related objects. Identity rests only on groupId: keyEquals, hashCode
 * and toString read nothing else, and getPrimaryKeyValue gives 0 while it is null. The
 * language-aware getName and getDescription ask the inherited lookups first and fall back to the
 * plain fields when those return null.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bgroup extends BaseValueObject implements Serializable {

    // Constants for the entity Bgroup
    public static final String ENTITY_NAME = "Bgroup";
    /**
     * Each ATTRIBUTE_ constant holds the exact field name it sits beside, so a property can be
     * named by string; renaming a field without its constant breaks that match.
     */
    public static final String ATTRIBUTE_groupId = "groupId";
    public static final String PRIMARY_KEY_COLUMN = "groupId";
    // primary key
    private Long groupId;

    public static final String ATTRIBUTE_name = "name";
    // property field
    private String name;
    public static final String ATTRIBUTE_description = "description";
    // property field
    private String description;
    // property field
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    private Timestamp creationDatetime;
    public static final String ATTRIBUTE_createdBy = "createdBy";
    private Long createdBy;
    // property field
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;
    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;
    // property field
    public static final String ATTRIBUTE_reclock = "reclock";
    private Long reclock;
    public static final String ATTRIBUTE_uuid = "uuid";
    /**
     * Declaring uuid here hides the uuid inherited from BaseValueObject, so getUuid, setUuid, the
     * full constructor and getUUIDValue all use this field, while code in BaseValueObject that
     * reads its own uuid does not see values set here.
     */
    private String uuid;
    public static final String ATTRIBUTE_defaultEpxRole = "defaultEpxRole";
    // property field
    private String defaultEpxRole;
    public static final String ATTRIBUTE_overrideUserSecCtxInd = "overrideUserSecCtxInd";
    private Long overrideUserSecCtxInd;
    public static final String ATTRIBUTE_allLanguages = "allLanguages";
    // property field
    private String allLanguages;
    public static final String ATTRIBUTE_bitemSecurities = "bitemSecurities";
    // collection of one-to-many
    private Set<BitemSecurity> bitemSecurities = new HashSet<BitemSecurity>(0);
    public static final String ATTRIBUTE_bhiddenObjects = "bhiddenObjects";
    private Set<BhiddenObject> bhiddenObjects = new HashSet<BhiddenObject>(0);
    public static final String ATTRIBUTE_bobjSecurities = "bobjSecurities";
    private Set<BobjSecurity> bobjSecurities = new HashSet<BobjSecurity>(0);
    public static final String ATTRIBUTE_bgroupUsers = "bgroupUsers";
    private Set<BgroupUser> bgroupUsers = new HashSet<BgroupUser>(0);
    public static final String ATTRIBUTE_bgroupCapabilities = "bgroupCapabilities";
    private Set<BgroupCapability> bgroupCapabilities = new HashSet<BgroupCapability>(0);
    public static final String ATTRIBUTE_battrSecurities = "battrSecurities";
    // collection of one-to-many
    private Set<BattrSecurity> battrSecurities = new HashSet<BattrSecurity>(0);
    public static final String ATTRIBUTE_bhomeConfigs = "bhomeConfigs";
    private Set<BhomeConfig> bhomeConfigs = new HashSet<BhomeConfig>(0);
    public static final String ATTRIBUTE_broleGroups = "broleGroups";
    private Set<BroleGroup> broleGroups = new HashSet<BroleGroup>(0);
    public static final String ATTRIBUTE_bgroupLanguages = "bgroupLanguages";
    // collection of one-to-many
    private Set<BgroupLanguage> bgroupLanguages = new HashSet<BgroupLanguage>(0);

    // default constructor
    public Bgroup() {
    }

    // constructor with the name only
    public Bgroup(String name) {
        // Every other field stays null and each collection keeps its empty default set.
        this.name = name;
    }

    // constructor with all properties except the _primary key_ field     
    public Bgroup(String name, String description, Timestamp creationDatetime, Long createdBy, Timestamp lastUpdateDatetime, Long lastUpdateBy, Long reclock, String uuid, String defaultEpxRole, Long overrideUserSecCtxInd, String allLanguages, Set<BitemSecurity> bitemSecurities,
            Set<BhiddenObject> bhiddenObjects, Set<BobjSecurity> bobjSecurities, Set<BgroupUser> bgroupUsers, Set<BgroupCapability> bgroupCapabilities, Set<BattrSecurity> battrSecurities, Set<BhomeConfig> bhomeConfigs, Set<BroleGroup> broleGroups, Set<BgroupLanguage> bgroupLanguages) {
        // The nine Sets are stored as the caller's own references, not copied, so later changes
        // through either side show in both; a null argument replaces the empty default with null.
        this.name = name;
        this.description = description;
        this.creationDatetime = creationDatetime;
        this.createdBy = createdBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.reclock = reclock;
        this.uuid = uuid;
        this.defaultEpxRole = defaultEpxRole;
        this.overrideUserSecCtxInd = overrideUserSecCtxInd;
        this.allLanguages = allLanguages;
        this.bitemSecurities = bitemSecurities;
        this.bhiddenObjects = bhiddenObjects;
        this.bobjSecurities = bobjSecurities;
        this.bgroupUsers = bgroupUsers;
        this.bgroupCapabilities = bgroupCapabilities;
        this.battrSecurities = battrSecurities;
        this.bhomeConfigs = bhomeConfigs;
        this.broleGroups = broleGroups;
        this.bgroupLanguages = bgroupLanguages;
    }

    // property accessors
    public Long getGroupId() {
        return this.groupId;
    }

    /**
     * Changing the id changes hashCode, so a group already held in a HashSet, or used as a HashMap
     * key, would no longer be found there after its id is set.
     */
    public void setGroupId(Long id) {
        this.groupId = id;
    }

    public String toString() {
        return new ToStringBuilder(this).append("groupId", getGroupId()).toString();
    }

    /**
     * Two groups whose ids are both null count as equal, since EqualsBuilder treats two nulls as
     * matching; name, description and the collections play no part.
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof Bgroup))
            return false;
        Bgroup castOther = (Bgroup) other;
        return new EqualsBuilder().append(this.getGroupId(), castOther.getGroupId()).isEquals();
    }

    /**
     * Every group with a null id gets the same hash value, because only groupId goes into the
     * builder.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getGroupId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue() {
        // An unsaved group, whose id is still null, reports 0 instead of throwing on unboxing.
        if (groupId != null) {
            return groupId.longValue();
        } else {
            return 0l;
        }
    }

    /**
     * Reads the uuid field declared in this class, the same one getUuid returns.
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

    public Timestamp getCreationDatetime() {
        return this.creationDatetime;
    }

    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public Long getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }

    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Long getReclock() {
        return this.reclock;
    }

    public void setReclock(Long reclock) {
        this.reclock = reclock;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDefaultEpxRole() {
        return this.defaultEpxRole;
    }

    public void setDefaultEpxRole(String defaultEpxRole) {
        this.defaultEpxRole = defaultEpxRole;
    }

    public Long getOverrideUserSecCtxInd() {
        return this.overrideUserSecCtxInd;
    }

    public void setOverrideUserSecCtxInd(Long overrideUserSecCtxInd) {
        this.overrideUserSecCtxInd = overrideUserSecCtxInd;
    }

    public String getAllLanguages() {
        return this.allLanguages;
    }

    public void setAllLanguages(String allLanguages) {
        this.allLanguages = allLanguages;
    }

    /**
     * Returns the live set, so adding or removing elements through it changes this group's own
     * collection.
     */
    public Set<BitemSecurity> getBitemSecurities() {
        return this.bitemSecurities;
    }

    public void setBitemSecurities(Set<BitemSecurity> bitemSecurities) {
        this.bitemSecurities = bitemSecurities;
    }

    public Set<BhiddenObject> getBhiddenObjects() {
        return this.bhiddenObjects;
    }

    public void setBhiddenObjects(Set<BhiddenObject> bhiddenObjects) {
        this.bhiddenObjects = bhiddenObjects;
    }

    public Set<BobjSecurity> getBobjSecurities() {
        return this.bobjSecurities;
    }

    public void setBobjSecurities(Set<BobjSecurity> bobjSecurities) {
        this.bobjSecurities = bobjSecurities;
    }

    public Set<BgroupUser> getBgroupUsers() {
        return this.bgroupUsers;
    }

    public void setBgroupUsers(Set<BgroupUser> bgroupUsers) {
        this.bgroupUsers = bgroupUsers;
    }

    public Set<BgroupCapability> getBgroupCapabilities() {
        return this.bgroupCapabilities;
    }

    public void setBgroupCapabilities(Set<BgroupCapability> bgroupCapabilities) {
        this.bgroupCapabilities = bgroupCapabilities;
    }

    public Set<BattrSecurity> getBattrSecurities() {
        return this.battrSecurities;
    }

    public void setBattrSecurities(Set<BattrSecurity> battrSecurities) {
        this.battrSecurities = battrSecurities;
    }

    public Set<BhomeConfig> getBhomeConfigs() {
        return bhomeConfigs;
    }

    /**
     * Replaces the whole set; the previous set is not cleared or merged, it is simply no longer
     * held here.
     */
    public void setBhomeConfigs(Set<BhomeConfig> bhomeConfigs) {
        this.bhomeConfigs = bhomeConfigs;
    }

    public Set<BroleGroup> getBroleGroups() {
        return broleGroups;
    }

    public void setBroleGroups(Set<BroleGroup> broleGroups) {
        this.broleGroups = broleGroups;
    }

    public Set<BgroupLanguage> getBgroupLanguages() {
        return this.bgroupLanguages;
    }

    public void setBgroupLanguages(Set<BgroupLanguage> bgroupLanguages) {
        this.bgroupLanguages = bgroupLanguages;
    }

    /**
     * Falls back to the plain name only when getNameByLanguage returns null; any other result, an
     * empty string included, is returned as is. For a group named Admins whose lookup returns
     * null, the result is Admins.
     */
    public String getName(String languageExt) {
        String retValue = getNameByLanguage(languageExt);
        if (retValue == null) {
            retValue = this.name;
        }
        return retValue;
    }

    /**
     * Same fallback as getName(String), but through getDescriptionByLanguage and the plain
     * description field.
     */
    public String getDescription(String languageExt) {
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null) {
            retValue = this.description;
        }
        return retValue;
    }

}
