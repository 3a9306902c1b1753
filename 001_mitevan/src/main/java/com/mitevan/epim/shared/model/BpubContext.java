/*
 * Holds one persisted context record: a Long key, references to six related model objects (two of
 * them BcodeSet links), names and descriptions, audit fields, numeric indicators, several text
 * settings and three child sets, with each property paired with a public string constant that
 * holds its name. Identity rests on the key alone, since toString, keyEquals and hashCode read
 * only pubContextId. The key is also offered as a long, as a property name and as an upper-case
 * underscore column name. The language-aware getName and getDescription first ask the inherited
 * per-language lookups and fall back to the plain fields when those return null.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubContext extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "BpubContext";

	// Primary key
	public static final String ATTRIBUTE_pubContextId = "pubContextId";
	/**
	 * Holds the camelCase property name rather than a column name; getSQLPrimaryKeyName derives
	 * the column-style form from it, so renaming this value changes both key-name methods.
	 */
	public static final String PRIMARY_KEY_COLUMN = "pubContextId";
	/**
	 * Stays null until setPubContextId is called, because no constructor sets it.
	 */
	private Long pubContextId;

	// Fields
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;
	public static final String ATTRIBUTE_bcodeSetByTaxonomyCodeSetId = "bcodeSetByTaxonomyCodeSetId";
	/**
	 * Two BcodeSet fields of the same type, each with its own constant and accessors; they are set
	 * independently and may refer to the same object or to different ones.
	 */
	private BcodeSet bcodeSetByTaxonomyCodeSetId;
	public static final String ATTRIBUTE_bcodeSetByExtendedCodeSetId = "bcodeSetByExtendedCodeSetId";
	private BcodeSet bcodeSetByExtendedCodeSetId;
	public static final String ATTRIBUTE_bpubContextGroup = "bpubContextGroup";
	private BpubContextGroup bpubContextGroup;
	public static final String ATTRIBUTE_bstyleMap = "bstyleMap";
	private BstyleMap bstyleMap;
	public static final String ATTRIBUTE_name = "name";
	private String name;
	public static final String ATTRIBUTE_description = "description";
	private String description;
	public static final String ATTRIBUTE_createdBy = "createdBy";
	private Long createdBy;
	public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
	/**
	 * java.sql.Timestamp is mutable and is stored and returned by reference, so changing a
	 * returned value changes this object's state.
	 */
	private java.sql.Timestamp creationDatetime;
	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
	private Long lastUpdateBy;
	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
	private java.sql.Timestamp lastUpdateDatetime;	
	public static final String ATTRIBUTE_taxonomyLocationInd = "taxonomyLocationInd";
	private Long taxonomyLocationInd;	
	public static final String ATTRIBUTE_customCalloutClass = "customCalloutClass";
	private String customCalloutClass;
	public static final String ATTRIBUTE_typeCode = "typeCode";
	private Long typeCode;
	public static final String ATTRIBUTE_aliasFormatInd = "aliasFormatInd";
	private Long aliasFormatInd;
	public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";
	private Long validationLevelInd;
	public static final String ATTRIBUTE_uuid = "uuid";
	private String uuid;
	public static final String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;
	public static final String ATTRIBUTE_delimiter = "delimiter";
	private String delimiter;
	public static final String ATTRIBUTE_qualifier = "qualifier";
	private String qualifier;
	public static final String ATTRIBUTE_CustomCalloutConfigJsonStr = "customCalloutConfigJsonStr";
	private String customCalloutConfigJsonStr;
	public static final String ATTRIBUTE_channelUseJsonStr = "channelUseJsonStr";
	private String channelUseJsonStr;

	// Collections
	public static final String ATTRIBUTE_bpubContextMappings = "bpubContextMappings";
	/**
	 * Each of the three sets starts empty, so the no-argument constructor yields non-null
	 * collections; the full constructor replaces all three with the sets it is given, null
	 * included.
	 */
	private Set<BpubContextMapping> bpubContextMappings = new HashSet<BpubContextMapping>(
			0);
	public static final String ATTRIBUTE_bpubScripts = "bpubScripts";
	private Set<BpubScript> bpubScripts = new HashSet<BpubScript>(0);
	public static final String ATTRIBUTE_bpubContextMapReps = "bpubContextMapReps";
	private Set<BpubContextMapRep> bpubContextMapReps = new HashSet<BpubContextMapRep>(
			0);

	// Constructors
	public BpubContext() {
	}

	/**
	 * Sets every field except pubContextId, customCalloutConfigJsonStr and channelUseJsonStr,
	 * which stay null until their setters are called.
	 */
	public BpubContext(BformatAttr bformatAttr,
			BmasterRepository bmasterRepository,
			BcodeSet bcodeSetByTaxonomyCodeSetId,
			BcodeSet bcodeSetByExtendedCodeSetId,
			BpubContextGroup bpubContextGroup, BstyleMap bstyleMap,
			String name, String description, Long createdBy,
			java.sql.Timestamp creationDatetime, Long lastUpdateBy,
			java.sql.Timestamp lastUpdateDatetime, Long taxonomyLocationInd,
			String customCalloutClass, Long typeCode,
			Long aliasFormatInd, Long validationLevelInd, String uuid,
			String allLanguages, String delimiter, String qualifier,
			Set<BpubContextMapping> bpubContextMappings,
			Set<BpubScript> bpubScripts,
			Set<BpubContextMapRep> bpubContextMapReps) {
		this.bformatAttr = bformatAttr;
		this.bmasterRepository = bmasterRepository;
		this.bcodeSetByTaxonomyCodeSetId = bcodeSetByTaxonomyCodeSetId;
		this.bcodeSetByExtendedCodeSetId = bcodeSetByExtendedCodeSetId;
		this.bpubContextGroup = bpubContextGroup;
		this.bstyleMap = bstyleMap;
		this.name = name;
		this.description = description;
		this.createdBy = createdBy;
		this.creationDatetime = creationDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.lastUpdateDatetime = lastUpdateDatetime;		
		this.taxonomyLocationInd = taxonomyLocationInd;
		this.customCalloutClass = customCalloutClass;
		this.typeCode = typeCode;
		this.aliasFormatInd = aliasFormatInd;
		this.validationLevelInd = validationLevelInd;
		this.uuid = uuid;
		this.allLanguages = allLanguages;
		this.delimiter = delimiter;
		this.qualifier = qualifier;
		// Keeps the caller's set objects themselves, so later changes the caller makes to them
		// show through this object.
		this.bpubContextMappings = bpubContextMappings;
		this.bpubScripts = bpubScripts;
		this.bpubContextMapReps = bpubContextMapReps;
	}

	// Methods
	public Long getPubContextId() {
		return pubContextId;
	}

	public void setPubContextId(Long pubContextId) {
		this.pubContextId = pubContextId;
	}

	/**
	 * Only the id is printed, so two contexts that differ in every other field print alike.
	 */
	public String toString() {
		return new ToStringBuilder(this).append("pubContextId",
				getPubContextId()).toString();
	}

	/**
	 * Compares ids only, so two objects with null ids count as equal here; null or any object that
	 * is not a BpubContext gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BpubContext)) {
			return false;
		}
		BpubContext castOther = (BpubContext) other;

		return new EqualsBuilder().append(this.getPubContextId(),
				castOther.getPubContextId()).isEquals();
	}

	/**
	 * The hash comes from the id alone, so changing the id while the object is in a HashSet or
	 * HashMap key leaves it under its old hash.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(this.getPubContextId())
				.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * A null id is reported as 0, so callers cannot tell an unsaved context from one whose id is
	 * 0.
	 */
	public long getPrimaryKeyValue() {
		if (pubContextId != null) {
			return pubContextId.longValue();
		}
		return 0;
	}

	public String getUUIDValue() {
		return uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Turns the camelCase property name into upper-case underscore form one character at a time.
	 * For example, "pubContextId" gives P, U, B, then "_C" for the capital C, then ONTEXT, then
	 * "_I" and D, which yields "PUB_CONTEXT_ID".
	 */
	public String getSQLPrimaryKeyName() {

		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		Character c;
		char chr;

		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr);

			// The first character is upper-cased whatever its case and never gets an underscore,
			// so a name that starts with a capital gets no leading underscore.
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					retString += c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					// An underscore goes before each later capital, so consecutive capitals such
					// as "ID" would become "_I_D", while "Id" gives "_ID"; a digit or underscore
					// after the first character matches neither branch and is dropped.
					retString += "_" + c.toString().toUpperCase();
				}
			}

		}

		return retString;
	}

	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public BmasterRepository getBmasterRepository() {
		return bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

	public BcodeSet getBcodeSetByTaxonomyCodeSetId() {
		return bcodeSetByTaxonomyCodeSetId;
	}

	public void setBcodeSetByTaxonomyCodeSetId(BcodeSet bcodeSetByTaxonomyCodeSetId) {
		this.bcodeSetByTaxonomyCodeSetId = bcodeSetByTaxonomyCodeSetId;
	}

	public BcodeSet getBcodeSetByExtendedCodeSetId() {
		return bcodeSetByExtendedCodeSetId;
	}

	public void setBcodeSetByExtendedCodeSetId(BcodeSet bcodeSetByExtendedCodeSetId) {
		this.bcodeSetByExtendedCodeSetId = bcodeSetByExtendedCodeSetId;
	}

	
	public BpubContextGroup getBpubContextGroup() {
		return bpubContextGroup;
	}

	public void setBpubContextGroup(BpubContextGroup bpubContextGroup) {
		this.bpubContextGroup = bpubContextGroup;
	}

	public BstyleMap getBstyleMap() {
		return bstyleMap;
	}

	public void setBstyleMap(BstyleMap bstyleMap) {
		this.bstyleMap = bstyleMap;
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

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Returns the stored Timestamp itself rather than a copy, so a caller that mutates it changes
	 * this object.
	 */
	public java.sql.Timestamp getCreationDatetime() {
		return creationDatetime;
	}

	public void setCreationDatetime(java.sql.Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	/**
	 * Returns the stored Timestamp itself rather than a copy, so a caller that mutates it changes
	 * this object.
	 */
	public java.sql.Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	
	public Long getTaxonomyLocationInd() {
		return taxonomyLocationInd;
	}

	public void setTaxonomyLocationInd(Long taxonomyLocationInd) {
		this.taxonomyLocationInd = taxonomyLocationInd;
	}

	public String getCustomCalloutClass() {
		return customCalloutClass;
	}

	public void setCustomCalloutClass(String customCalloutClass) {
		this.customCalloutClass = customCalloutClass;
	}

	public Long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

	public Long getAliasFormatInd() {
		return aliasFormatInd;
	}

	public void setAliasFormatInd(Long aliasFormatInd) {
		this.aliasFormatInd = aliasFormatInd;
	}

	public Long getValidationLevelInd() {
		return validationLevelInd;
	}

	public void setValidationLevelInd(Long validationLevelInd) {
		this.validationLevelInd = validationLevelInd;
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

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getCustomCalloutConfigJsonStr() {
		return customCalloutConfigJsonStr;
	}

	public void setCustomCalloutConfigJsonStr(String customCalloutConfigJsonStr) {
		this.customCalloutConfigJsonStr = customCalloutConfigJsonStr;
	}

	public String getChannelUseJsonStr() {
		return channelUseJsonStr;
	}

	public void setChannelUseJsonStr(String channelUseJsonStr) {
		this.channelUseJsonStr = channelUseJsonStr;
	}	

	/**
	 * Returns the live set, so adding to or removing from it changes this object's collection
	 * directly.
	 */
	public Set<BpubContextMapping> getBpubContextMappings() {
		return bpubContextMappings;
	}

	public void setBpubContextMappings(
			Set<BpubContextMapping> bpubContextMappings) {
		this.bpubContextMappings = bpubContextMappings;
	}

	public Set<BpubScript> getBpubScripts() {
		return bpubScripts;
	}

	public void setBpubScripts(Set<BpubScript> bpubScripts) {
		this.bpubScripts = bpubScripts;
	}

	public Set<BpubContextMapRep> getBpubContextMapReps() {
		return bpubContextMapReps;
	}

	public void setBpubContextMapReps(Set<BpubContextMapRep> bpubContextMapReps) {
		this.bpubContextMapReps = bpubContextMapReps;
	}

	/**
	 * Asks the inherited getNameByLanguage for the given language extension and uses the plain
	 * name field only when that lookup returns null. An empty string from the lookup is returned
	 * as it is, and if the name field is also null the result is null.
	 */
	public String getName(String languageExt) {
		String retValue = getNameByLanguage(languageExt);

		if (retValue == null) {
			retValue = name;
		}
		return retValue;
	}

	/**
	 * Follows the same order as getName: the inherited getDescriptionByLanguage result wins unless
	 * it is null, in which case the plain description field is returned, which may itself be null.
	 */
	public String getDescription(String languageExt) {
		String retValue = getDescriptionByLanguage(languageExt);

		if (retValue == null) {
			retValue = description;
		}
		return retValue;
	}

	
}
