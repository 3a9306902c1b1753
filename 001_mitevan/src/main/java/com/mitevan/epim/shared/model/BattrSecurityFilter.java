/*
 * Models a named attribute-security filter with audit fields (creator, creation time, last
 * updater, last update time), a profile id and two sets: its mappings and the security records
 * that refer to it. Both sets start as empty HashSets, so objects made with the default or
 * name-only constructor return non-null collections. The full constructor and the setters store
 * the set that is passed by reference, without copying it. Identity rests only on
 * attrSecurityFilterId, which is null until set and read as 0 by getPrimaryKeyValue.
 * getName(String) puts a language lookup in front of the plain name.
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

public class BattrSecurityFilter extends BaseValueObject implements Serializable {

	// CONSTANTS
	public static final String ENTITY_NAME = "BattrSecurityFilter";
	public static final String ATTRIBUTE_attrSecurityFilterId = "attrSecurityFilterId";
	public static final String PRIMARY_KEY_COLUMN = "attrSecurityFilterId";

	// FIELDS
	private Long attrSecurityFilterId;

	public static final String ATTRIBUTE_name = "name";
	private String name;

	public static final String ATTRIBUTE_seededInd = "seededInd";
	private Long seededInd;

	public static final String ATTRIBUTE_createdBy = "createdBy";
	private Long createdBy;

	public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
	private Timestamp creationDatetime;

	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
	private Long lastUpdateBy;

	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
	private Timestamp lastUpdateDatetime;

	public static final String ATTRIBUTE_profileId = "profileId";
	private Long profileId;

	public static final String ATTRIBUTE_battrSecurityFilterMappings = "battrSecurityFilterMappings";
	/**
	 * Both set fields start empty with capacity 0. They are replaced as a whole by the full
	 * constructor or their setters, not merged.
	 */
	private Set<BattrSecurityFilterMapping> battrSecurityFilterMappings = new HashSet<>(0);

	public static final String ATTRIBUTE_battrSecurities = "battrSecurities";
	private Set<BattrSecurity> battrSecurities = new HashSet<>(0);

	// Constructors

	/** default constructor */
	public BattrSecurityFilter() {
	}

	/** minimal constructor */
	public BattrSecurityFilter(String name) {
		// Only the name is set. The id, audit fields and profile id stay null, and both sets keep
		// their empty defaults.
		this.name = name;
	}

	/** full constructor */
	public BattrSecurityFilter(String name, Long seededInd, Long createdBy, Timestamp creationDatetime, Long lastUpdateBy,
			Timestamp lastUpdateDatetime, Long profileId, Set<BattrSecurityFilterMapping> battrSecurityFilterMappings,
			Set<BattrSecurity> battrSecurities) {
		this.name = name;
		this.seededInd = seededInd;
		this.createdBy = createdBy;
		this.creationDatetime = creationDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.profileId = profileId;
		// The passed sets become this object's sets by reference, so later changes made by the
		// caller show through the getters. A null argument makes the matching getter return null.
		this.battrSecurityFilterMappings = battrSecurityFilterMappings;
		this.battrSecurities = battrSecurities;
	}

	public Long getAttrSecurityFilterId() {
		return attrSecurityFilterId;
	}

	public void setAttrSecurityFilterId(Long attrSecurityFilterId) {
		this.attrSecurityFilterId = attrSecurityFilterId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append(ATTRIBUTE_attrSecurityFilterId, getAttrSecurityFilterId()).toString();
	}

	/**
	 * Equality here ignores the name, the audit fields and both sets and looks only at the ids.
	 * Two filters whose ids are both null count as equal.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BattrSecurityFilter))
			return false;
		BattrSecurityFilter castOther = (BattrSecurityFilter) other;
		return new EqualsBuilder().append(this.getAttrSecurityFilterId(), castOther.getAttrSecurityFilterId()).isEquals();
	}

	/**
	 * The hash depends only on the id, so it differs before and after setAttrSecurityFilterId
	 * assigns one.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getAttrSecurityFilterId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		if (attrSecurityFilterId != null) {
			return attrSecurityFilterId.longValue();
		}
		return 0L;
	}

	@Override
	public String getUUIDValue() {
		return this.uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return this.PRIMARY_KEY_COLUMN;
	}

	/**
	 * Applies the same camelCase-to-column rule as the sibling value objects. Tracing
	 * attrSecurityFilterId: 'a' becomes 'A', the lower-case letters are upper-cased, and 'S', 'F'
	 * and 'I' each get an underscore first. The result is ATTR_SECURITY_FILTER_ID.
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

	/**
	 * This overrides the base accessor, so calls made through the base type read and write this
	 * class's name field.
	 */
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public Long getSeededInd() {
		return this.seededInd;
	}

	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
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

	public Long getProfileId() {
		return this.profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Set<BattrSecurityFilterMapping> getBattrSecurityFilterMappings() {
		return this.battrSecurityFilterMappings;
	}

	public void setBattrSecurityFilterMappings(Set<BattrSecurityFilterMapping> battrSecurityFilterMappings) {
		this.battrSecurityFilterMappings = battrSecurityFilterMappings;
	}

	public Set<BattrSecurity> getBattrSecurities() {
		return this.battrSecurities;
	}

	public void setBattrSecurities(Set<BattrSecurity> battrSecurities) {
		this.battrSecurities = battrSecurities;
	}

	/**
	 * Returns the inherited lookup's result for languageExt when it is non-null, and the plain
	 * name otherwise. A missing translation therefore falls back to name, and the result is null
	 * only when both are null.
	 */
	public String getName(String languageExt) {
		String retValue = this.getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.name;
		}
		return retValue;
	}

}
