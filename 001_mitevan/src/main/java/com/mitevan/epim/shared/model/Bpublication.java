/*
 * Holds one publication record: name, numeric type, hierarchy id, layout name, file path, job id,
 * creating login and creation timestamp, plus a set of BpublicationDetail objects. Identity is
 * publicationId alone, which toString, keyEquals, hashCode and getPrimaryKeyValue read.
 * getName(String) layers a per-language lookup from the base class over the plain name field.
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

public class Bpublication extends BaseValueObject implements Serializable {
	
	public static final String ENTITY_NAME = "Bpublication";
	
	// Identifier fields
	public static final String ATTRIBUTE_publicationId = "publicationId";
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_publicationId;
	private Long publicationId;
	
	// Value type fields
	public static final String ATTRIBUTE_name = "name";
	private String name;
	
	public static final String ATTRIBUTE_type = "type";
	private Long type;
	
	public static final String ATTRIBUTE_hierarchyId = "hierarchyId";
	private Long hierarchyId;
	
	public static final String ATTRIBUTE_layoutName = "layoutName";
	private String layoutName;
	
	public static final String ATTRIBUTE_filePath = "filePath";
	private String filePath;
	
	public static final String ATTRIBUTE_jobId = "jobId";
	private Long jobId;
	
	public static final String ATTRIBUTE_createdByLogin = "createdByLogin";
	private String createdByLogin;
	
	public static final String ATTRIBUTE_creationDate = "creationDate";
	private Timestamp creationDate;
	
	// Collection fields
	public static final String ATTRIBUTE_bpublicationDetails = "bpublicationDetails";
	/**
	 * Starts as an empty HashSet, so a default-constructed object returns an empty set rather than
	 * null until the constructor or setter replaces it.
	 */
	private Set<BpublicationDetail> bpublicationDetails = new HashSet<BpublicationDetail>(0);
	
	
	/** default constructor */
	public Bpublication() {
	}

	/** constructor with all fields */
	public Bpublication(String name,
			Long type,
			Long hierarchyId,
			String layoutName,
			String filePath,
			Long jobId,
			String createdByLogin,
			Timestamp creationDate,
			Set<BpublicationDetail> bpublicationDetails) {
		this.name = name;
		this.type = type;
		this.hierarchyId = hierarchyId;
		this.layoutName = layoutName;
		this.filePath = filePath;
		this.jobId = jobId;
		this.createdByLogin = createdByLogin;
		this.creationDate = creationDate;
		// Stores the caller's set itself rather than a copy, so later changes by either side are
		// shared; a null argument leaves the field null.
		this.bpublicationDetails = bpublicationDetails;
	}

	public Long getPublicationId() {
		return this.publicationId;
	}

	public void setPublicationId(Long publicationId) {
		this.publicationId = publicationId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("publicationId",
				getPublicationId()).toString();
	}

	/**
	 * Returns true if the primary key values are equal
	 */
	public boolean keyEquals(Object other) {
		// Only the id is compared: null or non-Bpublication arguments give false, and two null ids
		// give true.
		if (!(other instanceof Bpublication))
			return false;
		Bpublication castOther = (Bpublication) other;
		return new EqualsBuilder().append(this.getPublicationId(), castOther
				.getPublicationId()).isEquals();
	}

	/**
	 * Hash comes from the id alone, matching keyEquals, and changes once setPublicationId assigns
	 * it.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPublicationId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		// A null id yields 0 instead of an unboxing exception.
		if (publicationId != null) {
			return publicationId.longValue();
		}
		return 0;
	}
	
	public String getUUIDValue() {
		return this.uuid;
	}	
	
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}
	
	public String getSQLPrimaryKeyName() {
		// Converts camelCase to upper-case underscore form. publicationId has one inner capital,
		// so the result is PUBLICATION_ID. Non-letters after the first character would be dropped.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for(int index=0;index<priKeyCol.length();index++){
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0){
				retString = retString + c.toString().toUpperCase();
			} else {
				if(Character.isLowerCase(chr)){
					retString = retString + c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString = retString + "_" + c.toString().toUpperCase();
				}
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

	public Long getType() {
		return this.type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Long getHierarchyId() {
		return this.hierarchyId;
	}

	public void setHierarchyId(Long hierarchyId) {
		this.hierarchyId = hierarchyId;
	}

	public String getLayoutName() {
		return this.layoutName;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getJobId() {
		return this.jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getCreatedByLogin() {
		return this.createdByLogin;
	}

	public void setCreatedByLogin(String createdByLogin) {
		this.createdByLogin = createdByLogin;
	}

	public Timestamp getCreationDate() {
		return this.creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public Set<BpublicationDetail> getBpublicationDetails() {
		// Returns the live set, so adding or removing through it changes this object's contents.
		return bpublicationDetails;
	}

	public void setBpublicationDetails(Set<BpublicationDetail> bpublicationDetails) {
		this.bpublicationDetails = bpublicationDetails;
	}
	

	
	public String getName(String languageExt) {
		// Asks the inherited getNameByLanguage for a language-specific name first. Only a null
		// result falls back to the name field, which may itself be null.
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.name;
		}
		return retValue;
	}
}
