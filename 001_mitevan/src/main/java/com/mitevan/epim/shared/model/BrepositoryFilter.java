/*
 * Holds one persistent record that attaches a named where-clause string to a BuserPreference,
 * together with Long fields reclock, preferredFilterInd and validInd, identified by a nullable
 * Long id. Equality, hashing, printing and the primary key value read only that id.
 * getName(String) returns a language-specific name when the inherited lookup yields one, and the
 * stored name otherwise.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * BrepositoryFilter entity.
 */

public class BrepositoryFilter extends BaseValueObject implements java.io.Serializable {

	// Entity Name
	public static final String ENTITY_NAME = "BrepositoryFilter";
	// Attributes
	public static final String ATTRIBUTE_repositoryFilterId = "repositoryFilterId";
	public static final String PRIMARY_KEY_COLUMN = "repositoryFilterId";
	/**
	 * Neither constructor sets this, so it stays null until setRepositoryFilterId is called.
	 */
	private Long repositoryFilterId;
	public static final String ATTRIBUTE_buserPreference = "buserPreference";
	private BuserPreference buserPreference;
	public static final String ATTRIBUTE_name = "name";
	private String name;
	public static final String ATTRIBUTE_whereClause = "whereClause";
	private String whereClause;
	public static final String ATTRIBUTE_reclock = "reclock";
	private Long reclock;
	public static final String ATTRIBUTE_preferredFilterInd = "preferredFilterInd";
	private Long preferredFilterInd;
	public static final String ATTRIBUTE_validInd = "validInd";
	private Long validInd;
	

	/** default constructor */
	public BrepositoryFilter() {
	}

	/** minimal constructor */
	public BrepositoryFilter(String name, String whereClause) {
		// Leaves buserPreference, reclock, preferredFilterInd and validInd null.
		this.name = name;
		this.whereClause = whereClause;
	}

	/** full constructor */
	public BrepositoryFilter(BuserPreference buserPreference, String name, String whereClause, Long reclock, Long preferredFilterInd, Long validInd) {
		this.buserPreference = buserPreference;
		this.name = name;
		this.whereClause = whereClause;
		this.reclock = reclock;
		this.preferredFilterInd = preferredFilterInd;
		this.validInd = validInd;
	}

	// Property accessors
	public Long getRepositoryFilterId() {
		return this.repositoryFilterId;
	}

	public void setRepositoryFilterId(Long repositoryFilterId) {
		this.repositoryFilterId = repositoryFilterId;
	}

	public String toString() {
		// Only the id is printed, not the name or the where clause.
		return new ToStringBuilder(this).append("repositoryFilterId", getRepositoryFilterId()).toString();
	}

	public boolean keyEquals(Object other) {
		if (!(other instanceof BrepositoryFilter)) {
			return false;
		}
		BrepositoryFilter castOther = (BrepositoryFilter) other;
		// EqualsBuilder treats two null ids as equal, so two filters without ids match, whatever
		// their names or clauses.
		return new EqualsBuilder().append(this.getRepositoryFilterId(), castOther.getRepositoryFilterId()).isEquals();
	}

	public int hashCode() {
		// Built from the id alone, so it agrees with keyEquals. Changing the id while the filter
		// is in a hash-based collection changes its hash.
		return new HashCodeBuilder().append(getRepositoryFilterId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		// A null id maps to 0L, which is indistinguishable from a stored id of 0.
		if (repositoryFilterId != null) {
			return repositoryFilterId.longValue();
		}
		return 0L;
	}

	public String getUUIDValue() {
		return uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	// THIS IS GENERATED AND USED AS COLUMN NAME IN SQL
	public String getSQLPrimaryKeyName() {
		// Same camel-to-underscore rewrite as elsewhere: "repositoryFilterId" becomes
		// "REPOSITORY_FILTER_ID". Characters that are neither upper nor lower case are dropped.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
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

	public BuserPreference getBuserPreference() {
		return this.buserPreference;
	}

	public void setBuserPreference(BuserPreference buserPreference) {
		this.buserPreference = buserPreference;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWhereClause() {
		return this.whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public Long getReclock() {
		return this.reclock;
	}

	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

	public Long getPreferredFilterInd() {
		return this.preferredFilterInd;
	}

	public void setPreferredFilterInd(Long preferredFilterInd) {
		this.preferredFilterInd = preferredFilterInd;
	}

	public Long getValidInd() {
		return this.validInd;
	}

	public void setValidInd(Long validInd) {
		this.validInd = validInd;
	}
	
	public String getName(String languageExt) {
		// Only a null result from getNameByLanguage falls back to the plain name field. An empty
		// string is returned as it is, and if both values are null, null is returned.
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = name;
		}
		return retValue;
	}

}
