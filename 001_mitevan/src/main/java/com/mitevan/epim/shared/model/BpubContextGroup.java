/*
 * Holds one context group record as a serializable value object: scalar columns, audit user ids
 * and timestamps, and the set of related BpubContext objects. Each property sits next to an
 * ATTRIBUTE_ constant holding its property name, so other code can refer to properties by string.
 * The group's identity is pubContextGroupId alone, which keyEquals, hashCode, toString and
 * getPrimaryKeyValue all read. getEntityName, getPrimaryKeyName, getSQLPrimaryKeyName and
 * getUUIDValue give the entity name, key name and uuid in the same form used by the sibling model
 * classes. getName and getDescription with a language argument try an inherited per-language
 * lookup first and fall back to the plain field.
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

public class BpubContextGroup extends BaseValueObject implements Serializable {

	// Database table name
	public static final String ENTITY_NAME = "BpubContextGroup";

	// Field name to database column mapping
	public static final String ATTRIBUTE_pubContextGroupId = "pubContextGroupId";
	public static final String PRIMARY_KEY_COLUMN = "pubContextGroupId";
	/**
	 * Stays null until a caller assigns it, because neither constructor sets it; every
	 * identity-based method reads this field.
	 */
	private Long pubContextGroupId;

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

	public static final String ATTRIBUTE_uuid = "uuid";
	private String uuid;

	public static final String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;

	// Relationships
	public static final String ATTRIBUTE_bpubContexts = "bpubContexts";
	/**
	 * Starts as an empty set, so a default-constructed group returns an empty set rather than null
	 * until the constructor or setter replaces it.
	 */
	private Set<BpubContext> bpubContexts = new HashSet<BpubContext>(0);

	/** default constructor */
	public BpubContextGroup() {
	}

	/** constructor with all attributes of table except id */
	public BpubContextGroup(String name, String description,
							Long createdBy, Timestamp creationDatetime,
							Long lastUpdateBy, Timestamp lastUpdateDatetime,
							Long groupType, Long sequenceNum,
							String uuid, String allLanguages,
							Set<BpubContext> bpubContexts) {

		this.name = name;
		this.description = description;
		this.createdBy = createdBy;
		this.creationDatetime = creationDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.groupType = groupType;
		this.sequenceNum = sequenceNum;
		this.uuid = uuid;
		this.allLanguages = allLanguages;
		// The caller's set is stored by reference without copying; passing null replaces the empty
		// default with null.
		this.bpubContexts = bpubContexts;
	}

	public Long getPubContextGroupId() {
		return this.pubContextGroupId;
	}

	public void setPubContextGroupId(Long pubContextGroupId) {
		this.pubContextGroupId = pubContextGroupId;
	}

	public String toString() {
		return new ToStringBuilder(this)
				.append("pubContextGroupId", getPubContextGroupId())
				.toString();
	}

	/**
	 * Compares ids only, so the other fields do not matter; a non-group or null argument gives
	 * false, and because EqualsBuilder counts two null references as equal, two groups whose ids
	 * are both unassigned are key-equal.
	 */
	public boolean keyEquals(Object other) {

		if (!(other instanceof BpubContextGroup)) return false;
		BpubContextGroup castOther = (BpubContextGroup)other;
		return new EqualsBuilder().append(getPubContextGroupId(),
		                                  castOther.getPubContextGroupId()).isEquals();
	}

	/**
	 * The hash comes only from the id, so it changes once an id is assigned; assign the id before
	 * putting the group into a hash-based collection.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPubContextGroupId()).toHashCode();
	}


	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
	
		// An unassigned id is reported as 0, so a result of 0 cannot tell an unsaved group apart
		// from one whose id is 0.
		return (this.pubContextGroupId!=null) ? this.pubContextGroupId.longValue() : 0;
	}

	public String getUUIDValue(){
	
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return this.PRIMARY_KEY_COLUMN;
	}
	/**
	 * Turns the camelCase key name into upper-case underscore form, for example
	 * "pubContextGroupId" becomes "PUB_CONTEXT_GROUP_ID": the first character is upper-cased, each
	 * later lower-case letter is upper-cased, and each later upper-case letter gets an underscore
	 * before it.
	 */
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			// The first character never gets an underscore, even if it is upper case. Any later
			// character that is neither lower nor upper case, such as a digit, matches no branch
			// and is dropped.
			if (index == 0) {
				retString += c.toString().toUpperCase();
			}
			else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			}
			else if (Character.isUpperCase(chr)) {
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

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAllLanguages() {
		return this.allLanguages;
	}

	public void setAllLanguages(String allLanguages) {
		this.allLanguages = allLanguages;
	}

	/**
	 * Returns the stored set itself, so adding to or removing from it changes this group's
	 * relationship directly.
	 */
	public Set<BpubContext> getBpubContexts() {
		return this.bpubContexts;
	}

	public void setBpubContexts(Set<BpubContext> bpubContexts) {
		this.bpubContexts = bpubContexts;
	}

   /**
    * If the language-specific lookup returns null, the plain name is used, so the result is null
    * only when both are null.
    */
   public String getName(String languageExt) { 
      String retValue = this.getNameByLanguage(languageExt); 
      if  ( retValue == null ) retValue = this.name; 
      return retValue; 
   }

   /**
    * Uses the same fallback as getName(String): the plain description is returned when the
    * per-language lookup gives null.
    */
   public String getDescription(String languageExt) { 
      String retValue = this.getDescriptionByLanguage(languageExt); 
      if  ( retValue == null ) retValue = this.description; 
      return retValue; 
   }
}
