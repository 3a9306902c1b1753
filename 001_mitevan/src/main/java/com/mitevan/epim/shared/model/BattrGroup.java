/*
 * Describes one attribute group as a value object: a numeric id, the tab it belongs to, a name and
 * description, an ordering number, a type code, seeded and collapsed flags, a profile id, a uuid,
 * an all-languages string and four related sets. Identity is attrGroupId alone, used by toString,
 * keyEquals, hashCode and the key value given to the base class. Unlike the other fields, uuid and
 * allLanguages are declared here, and their accessors override the base class ones, so they read
 * and write this class's own fields. Name and description fall back from the per-language lookup
 * to the stored text.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BattrGroup extends BaseValueObject implements Serializable {

	// Entity name
    public static final String ENTITY_NAME = "BattrGroup";

    public static final String ATTRIBUTE_attrGroupId = "attrGroupId";
    public static final String PRIMARY_KEY_COLUMN = "attrGroupId";
    private Long attrGroupId;
    public static final String ATTRIBUTE_battrTab = "battrTab";
    /**
     * The tab that holds this group. It may be null, as after the default or minimal constructor.
     */
    private BattrTab battrTab;
    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
    /**
     * Boxed ordering value, left null unless set; nothing here keeps it unique or in range.
     */
    private Long sequenceNum;
    public static final String ATTRIBUTE_groupTypeCode = "groupTypeCode";
    private String groupTypeCode;
    public static final String ATTRIBUTE_seededInd = "seededInd";
    private Long seededInd;
    public static final String ATTRIBUTE_collapsedInd = "collapsedInd";
    private Long collapsedInd;
    public static final String ATTRIBUTE_profileId = "profileId";
    private Long profileId;
    public static final String ATTRIBUTE_uuid = "uuid";
    /**
     * Declared in this class, so this field, not the inherited one, is what getUuid, getUUIDValue
     * and the overriding setUuid use.
     */
    private String uuid;
    public static final String ATTRIBUTE_allLanguages = "allLanguages";
    /**
     * Kept locally and served through overridden accessors, like uuid.
     */
    private String allLanguages;
    public static final String ATTRIBUTE_blinkChildRepositories = "blinkChildRepositories";
    /**
     * The four sets start empty so that new groups can be filled directly.
     */
    private Set<BlinkChildRepository> blinkChildRepositories = new HashSet<BlinkChildRepository>(0);
    public static final String ATTRIBUTE_buserPrefLinkAttrGroups = "buserPrefLinkAttrGroups";
    private Set<BuserPrefLinkAttrGroup> buserPrefLinkAttrGroups = new HashSet<BuserPrefLinkAttrGroup>(0);
    public static final String ATTRIBUTE_bformatAttrs = "bformatAttrs";
    private Set<BformatAttr> bformatAttrs = new HashSet<BformatAttr>(0);
    public static final String ATTRIBUTE_blinkRelationships = "blinkRelationships";
    private Set<BlinkRelationship> blinkRelationships = new HashSet<BlinkRelationship>(0);

    // Constructors

    /** default constructor */
    public BattrGroup() {
    }
	
    /** minimal constructor */
    public BattrGroup(String name) {
        this.name = name;
    }
    
    /** full constructor */
    public BattrGroup(BattrTab battrTab, String name, String description, Long sequenceNum, String groupTypeCode, Long seededInd, Long collapsedInd, Long profileId, String uuid, String allLanguages, Set<BlinkChildRepository> blinkChildRepositories, Set<BuserPrefLinkAttrGroup> buserPrefLinkAttrGroups, Set<BformatAttr> bformatAttrs, Set<BlinkRelationship> blinkRelationships) {
        // Stores every argument as given, including the set references and uuid, with no copying
        // or null checks.
        this.battrTab = battrTab;
        this.name = name;
        this.description = description;
        this.sequenceNum = sequenceNum;
        this.groupTypeCode = groupTypeCode;
        this.seededInd = seededInd;
        this.collapsedInd = collapsedInd;
        this.profileId = profileId;
        this.uuid = uuid;
        this.allLanguages = allLanguages;
        this.blinkChildRepositories = blinkChildRepositories;
        this.buserPrefLinkAttrGroups = buserPrefLinkAttrGroups;
        this.bformatAttrs = bformatAttrs;
        this.blinkRelationships = blinkRelationships;
    }

    public Long getAttrGroupId() {
        return this.attrGroupId;
    }
    
    public void setAttrGroupId(Long attrGroupId) {
        this.attrGroupId = attrGroupId;
    }
    
    @Override
	public String toString() {
        return new ToStringBuilder(this)
            .append("attrGroupId", getAttrGroupId())
            .toString();
    }
    
    /**
     * True only for another BattrGroup with an equal id. Groups with null ids on both sides
     * compare equal, and anything else gives false.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof BattrGroup) ) {
        	return false;
        }
        
        BattrGroup castOther = (BattrGroup) other;
        return new EqualsBuilder().append(this.getAttrGroupId(), castOther.getAttrGroupId()).isEquals();
    }
    
    @Override
	public int hashCode() {
        // Uses the id alone, matching keyEquals.
        return new HashCodeBuilder().append(getAttrGroupId()).toHashCode();
    }
    
	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}
	
	@Override
	public long getPrimaryKeyValue()
	{
		// Gives 0 while the id is null; otherwise the unboxed value.
		if (attrGroupId != null) {
			return attrGroupId;
		}
		return 0;
	}
	
	@Override
	public String getUUIDValue()
	{
		// Returns this class's own uuid field, the one set by setUuid or the full constructor.
		return uuid;
	}
	
	@Override
	public String getPrimaryKeyName()
	{
		return ATTRIBUTE_attrGroupId;
	}
	
	@Override
	public String getSQLPrimaryKeyName()
	{
		String retString = "";
		// Maps the camelCase key name to an upper-case column name, inserting an underscore before
		// each capital. For example, attrGroupId gives ATTR, _GROUP, _ID, which is ATTR_GROUP_ID.
		// Characters that are neither upper nor lower case are dropped.
		String priKeyCol = ATTRIBUTE_attrGroupId;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				// first char
				retString+=c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					// lower-case
					retString+=c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					// upper-case
					retString+="_"+c.toString().toUpperCase();
				} else {
					// not a character
				}
			}
		}
		return retString;
	}
	
    public BattrTab getBattrTab() {
        return this.battrTab;
    }
    
    public void setBattrTab(BattrTab battrTab) {
        this.battrTab = battrTab;
    }
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }
    @Override
    public String getDescription() {
        return this.description;
    }
    
    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    public Long getSequenceNum() {
        return this.sequenceNum;
    }
    
    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }
    public String getGroupTypeCode() {
        return this.groupTypeCode;
    }
    
    public void setGroupTypeCode(String groupTypeCode) {
        this.groupTypeCode = groupTypeCode;
    }
    public Long getSeededInd() {
        return this.seededInd;
    }
    
    public void setSeededInd(Long seededInd) {
        this.seededInd = seededInd;
    }
    public Long getCollapsedInd() {
        return this.collapsedInd;
    }
    
    public void setCollapsedInd(Long collapsedInd) {
        this.collapsedInd = collapsedInd;
    }
    public Long getProfileId() {
        return this.profileId;
    }
    
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    public String getUuid() {
        return this.uuid;
    }
    
    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    @Override
    public String getAllLanguages() {
        return this.allLanguages;
    }
    
    @Override
    public void setAllLanguages(String allLanguages) {
        this.allLanguages = allLanguages;
    }
    public Set<BlinkChildRepository> getBlinkChildRepositories() {
        // This and the other set getters expose the stored set, so callers that change it change
        // this group.
        return this.blinkChildRepositories;
    }
    
    public void setBlinkChildRepositories(Set<BlinkChildRepository> blinkChildRepositories) {
        this.blinkChildRepositories = blinkChildRepositories;
    }
    public Set<BuserPrefLinkAttrGroup> getBuserPrefLinkAttrGroups() {
        return this.buserPrefLinkAttrGroups;
    }
    
    public void setBuserPrefLinkAttrGroups(Set<BuserPrefLinkAttrGroup> buserPrefLinkAttrGroups) {
        this.buserPrefLinkAttrGroups = buserPrefLinkAttrGroups;
    }
    public Set<BformatAttr> getBformatAttrs() {
        return this.bformatAttrs;
    }
    
    public void setBformatAttrs(Set<BformatAttr> bformatAttrs) {
        this.bformatAttrs = bformatAttrs;
    }
    public Set<BlinkRelationship> getBlinkRelationships() {
        return this.blinkRelationships;
    }
    
    public void setBlinkRelationships(Set<BlinkRelationship> blinkRelationships) {
        this.blinkRelationships = blinkRelationships;
    }
    
	public String getName(String languageExt)
	{
		// Uses the language-specific name when the lookup returns one. On null it falls back to
		// the plain name.
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null)
		{
			retValue = name;
		}
		return retValue;
	}
	
	public String getDescription(String languageExt)
	{
		// Same rule as getName(languageExt), for the description: only a null lookup result falls
		// back.
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null)
		{
			retValue = description;
		}
		return retValue;
	}
}
