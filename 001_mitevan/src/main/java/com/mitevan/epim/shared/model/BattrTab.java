/*
 * Describes a tab that holds a set of attribute groups. It carries a name, description, sequence
 * number, seededInd value, tab type code, profile id, uuid and an allLanguages string. Unlike its
 * sibling value objects, it declares its own uuid field, which hides the inherited one, so
 * getUuid, setUuid and getUUIDValue all work on this class's field. getName(String) and
 * getDescription(String) fall back to the plain values when the inherited language lookups return
 * null. Identity methods use only attrTabId.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BattrTab extends BaseValueObject implements Serializable {

	// CONSTANTS
	public static final String ENTITY_NAME = "BattrTab";
	public static final String ATTRIBUTE_attrTabId = "attrTabId";
	public static final String PRIMARY_KEY_COLUMN = "attrTabId";

	// FIELDS
	private Long attrTabId;

	public static final String ATTRIBUTE_name = "name";
	private String name;

	public static final String ATTRIBUTE_description = "description";
	private String description;

	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
	private Long sequenceNum;

	public static final String ATTRIBUTE_seededInd = "seededInd";
	private Long seededInd;

	public static final String ATTRIBUTE_tabTypeCode = "tabTypeCode";
	private String tabTypeCode;

	public static final String ATTRIBUTE_profileId = "profileId";
	private Long profileId;

	public static final String ATTRIBUTE_uuid = "uuid";
	/**
	 * This field hides the uuid inherited from the base class. Base-class code that reads its own
	 * field directly sees that field, not the value stored here through setUuid or the full
	 * constructor.
	 */
	private String uuid;

	public static final String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;

	public static final String ATTRIBUTE_battrGroups = "battrGroups";
	/**
	 * Starts as an empty set, so the default and minimal constructors give a non-null battrGroups.
	 * The full constructor and setBattrGroups store the passed set by reference.
	 */
	private Set<BattrGroup> battrGroups = new HashSet<>(0);

	// Constructors

	/** default constructor */
	public BattrTab() {
	}

	/** minimal constructor */
	public BattrTab(String name, Long sequenceNum, Long seededInd) {
		// Only these three values are set. The description, type code, profile id, uuid and
		// allLanguages stay null, and battrGroups keeps its empty set.
		this.name = name;
		this.sequenceNum = sequenceNum;
		this.seededInd = seededInd;
	}

	/** full constructor */
	public BattrTab(String name, String description, Long sequenceNum, Long seededInd, String tabTypeCode, Long profileId, String uuid,
			String allLanguages, Set<BattrGroup> battrGroups) {
		this.name = name;
		this.description = description;
		this.sequenceNum = sequenceNum;
		this.seededInd = seededInd;
		this.tabTypeCode = tabTypeCode;
		this.profileId = profileId;
		this.uuid = uuid;
		this.allLanguages = allLanguages;
		this.battrGroups = battrGroups;
	}

	public Long getAttrTabId() {
		return attrTabId;
	}

	public void setAttrTabId(Long attrTabId) {
		this.attrTabId = attrTabId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append(ATTRIBUTE_attrTabId, getAttrTabId()).toString();
	}

	/**
	 * Compares attrTabId only, so two tabs with different names or groups but the same id match,
	 * and two tabs without ids also match.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BattrTab))
			return false;
		BattrTab castOther = (BattrTab) other;
		return new EqualsBuilder().append(this.getAttrTabId(), castOther.getAttrTabId()).isEquals();
	}

	/**
	 * The hash uses only attrTabId, so it changes when setAttrTabId runs.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getAttrTabId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		if (attrTabId != null) {
			return attrTabId.longValue();
		}
		return 0L;
	}

	/**
	 * Returns this class's own uuid field, not the hidden inherited one.
	 */
	@Override
	public String getUUIDValue() {
		return this.uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return this.PRIMARY_KEY_COLUMN;
	}

	/**
	 * Same camelCase-to-column rule as the other value objects. For example, attrTabId becomes
	 * ATTR_TAB_ID, because 'T' and 'I' each get an underscore and all letters are upper-cased.
	 */
	@Override
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		Character c;
		for (int i = 0; i < priKeyCol.length(); i++) {
			chr = priKeyCol.charAt(i);
			c = new Character(chr);
			if (i == 0) {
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

	public Long getSeededInd() {
		return this.seededInd;
	}

	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}

	public String getTabTypeCode() {
		return this.tabTypeCode;
	}

	public void setTabTypeCode(String tabTypeCode) {
		this.tabTypeCode = tabTypeCode;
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

	/**
	 * This overrides the base setter, so a uuid set through the base type lands in this class's
	 * field as well.
	 */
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

	public Set<BattrGroup> getBattrGroups() {
		return this.battrGroups;
	}

	public void setBattrGroups(Set<BattrGroup> battrGroups) {
		this.battrGroups = battrGroups;
	}

	public String getName(String languageExt) {
		String retValue = this.getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.name;
		}
		return retValue;
	}

	/**
	 * Works like getName(String): the inherited lookup is used when it returns non-null, and
	 * otherwise the plain description is returned, which may itself be null.
	 */
	public String getDescription(String languageExt) {
		String retValue = this.getDescriptionByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.description;
		}
		return retValue;
	}

}
