package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Value object for a code set row, with its levels and properties held as sets. It is
 * Serializable, so every field type, including both sets and their elements, must also be
 * serializable when an instance is serialized.
 */
public class CustomCodeSetObject extends BaseValueObject implements Serializable {
	
	/**
	 * Keep this value unchanged while the serialized form stays compatible. Changing it makes
	 * previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -7078416393529165588L;
	private Long codeSetId;
	private BcodeSetType bcodeSetType;
	private String name;
	private String description;
	private String standard;
	private Long seededInd;
	private Long createdBy;
	private java.sql.Timestamp creationDatetime;
	private Long lastUpdateBy;
	private java.sql.Timestamp lastUpdateDatetime;
	private Long parentCodeSetId;
	private Long cachedInd;
	private String delimiter;
	private Long pathCode;
	private Long numLevels;
	private String uuid;
	private Long ownerUseInd;
	private Long multiLangSupportInd;
	private Long csMetadataRepoId;
	private String allLanguages;
	/**
	 * Both sets start empty rather than null, so callers can iterate or add without a null check.
	 * A setter can still replace a set with null.
	 */
	private Set<BcodeSetLevel> bcodeSetLevels = new HashSet<BcodeSetLevel>(0);
	/**
	 * The constructor never fills this set. It holds only what setBproperties stores or what
	 * callers add to the returned set.
	 */
	private Set<Bproperty> bproperties = new HashSet<Bproperty>(0);
	

	/**
	 * Takes all scalar columns in a fixed order, so callers must pass arguments positionally in
	 * exactly this sequence. The two datetime parameters are typed Object, but each must be a
	 * java.sql.Timestamp or null.
	 */
	public CustomCodeSetObject(Long codeSetId, BcodeSetType bcodeSetType, String name, String description
			, String standard, Long seededInd, Long createdBy, Object creationDatetime
			, Long lastUpdateBy, Object lastUpdateDatetime, Long parentCodeSetId
			, Long cachedInd, String delimiter, Long pathCode, Long numLevels, String uuid
			, Long ownerUseInd, Long multiLangSupportInd, Long csMetadataRepoId, String allLanguages) {
		this.codeSetId = codeSetId;
		this.bcodeSetType = bcodeSetType;
		this.name = name;
		this.description = description;
		this.standard = standard;
		this.seededInd = seededInd;
		this.createdBy = createdBy;
		// A null casts to a null Timestamp. Any other non-Timestamp object throws
		// ClassCastException here, before the remaining fields are assigned.
		this.creationDatetime = (java.sql.Timestamp)creationDatetime;
		this.lastUpdateBy = lastUpdateBy;
		// Same rule as creationDatetime: the value must be null or a java.sql.Timestamp.
		this.lastUpdateDatetime = (java.sql.Timestamp)lastUpdateDatetime;
		this.parentCodeSetId = parentCodeSetId;
		this.cachedInd = cachedInd;
		this.delimiter = delimiter;
		this.pathCode = pathCode;
		this.numLevels = numLevels;
		this.uuid = uuid;
		this.ownerUseInd = ownerUseInd;
		this.multiLangSupportInd = multiLangSupportInd;
		this.csMetadataRepoId = csMetadataRepoId;
		this.allLanguages = allLanguages;
	}


	/**
	 * Returns the codeSetId.
	 * 
	 * @return Long
	 */
	public Long getCodeSetId() {
		return codeSetId;
	}

	/**
	 * Sets the codeSetId. 
	 * @param codeSetId 
	 */
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}

	/**
	 * Returns the bcodeSetType.
	 * 
	 * @return BcodeSetType
	 */
	public BcodeSetType getBcodeSetType() {
		return bcodeSetType;
	}

	/**
	 * Sets the bcodeSetType. 
	 * @param bcodeSetType 
	 */
	public void setBcodeSetType(BcodeSetType bcodeSetType) {
		this.bcodeSetType = bcodeSetType;
	}

	/**
	 * Returns the name.
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name. 
	 * @param name 
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the description.
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description. 
	 * @param description 
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the standard.
	 * 
	 * @return String
	 */
	public String getStandard() {
		return standard;
	}

	/**
	 * Sets the standard. 
	 * @param standard 
	 */
	public void setStandard(String standard) {
		this.standard = standard;
	}
	
	/**
	 * Returns the seededInd.
	 * 
	 * @return Long
	 */
	public Long getSeededInd() {
		return seededInd;
	}

	/**
	 * Sets the seededInd. 
	 * @param seededInd 
	 */
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}
	
	/**
	 * Returns the createdBy.
	 * 
	 * @return Long
	 */
	public Long getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the createdBy. 
	 * @param createdBy 
	 */
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	
	/**
	 * Returns the creationDatetime.
	 * 
	 * @return java.sql.Timestamp
	 */
	public java.sql.Timestamp getCreationDatetime() {
		return creationDatetime;
	}

	/**
	 * Sets the creationDatetime. 
	 * @param creationDatetime 
	 */
	public void setCreationDatetime(java.sql.Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	
	/**
	 * Returns the lastUpdateBy.
	 * 
	 * @return Long
	 */
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}

	/**
	 * Sets the lastUpdateBy. 
	 * @param lastUpdateBy 
	 */
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	
	/**
	 * Returns the lastUpdateDatetime.
	 * 
	 * @return java.sql.Timestamp
	 */
	public java.sql.Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	/**
	 * Sets the lastUpdateDatetime. 
	 * @param lastUpdateDatetime 
	 */
	public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	
	/**
	 * Returns the parentCodeSetId.
	 * 
	 * @return Long
	 */
	public Long getParentCodeSetId() {
		return parentCodeSetId;
	}

	/**
	 * Sets the parentCodeSetId. 
	 * @param parentCodeSetId 
	 */
	public void setParentCodeSetId(Long parentCodeSetId) {
		this.parentCodeSetId = parentCodeSetId;
	}
	
	/**
	 * Returns the cachedInd.
	 * 
	 * @return Long
	 */
	public Long getCachedInd() {
		return cachedInd;
	}

	/**
	 * Sets the cachedInd. 
	 * @param cachedInd 
	 */
	public void setCachedInd(Long cachedInd) {
		this.cachedInd = cachedInd;
	}
	
	/**
	 * Returns the delimiter.
	 * 
	 * @return String
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * Sets the delimiter. 
	 * @param delimiter 
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	/**
	 * Returns the pathCode.
	 * 
	 * @return Long
	 */
	public Long getPathCode() {
		return pathCode;
	}

	/**
	 * Sets the pathCode. 
	 * @param pathCode 
	 */
	public void setPathCode(Long pathCode) {
		this.pathCode = pathCode;
	}
	
	/**
	 * Returns the numLevels.
	 * 
	 * @return Long
	 */
	public Long getNumLevels() {
		return numLevels;
	}

	/**
	 * Sets the numLevels. 
	 * @param numLevels 
	 */
	public void setNumLevels(Long numLevels) {
		this.numLevels = numLevels;
	}
	
	/**
	 * Returns the uuid.
	 * 
	 * @return String
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Sets the uuid. 
	 * @param uuid 
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * Returns the ownerUseInd.
	 * 
	 * @return Long
	 */
	public Long getOwnerUseInd() {
		return ownerUseInd;
	}

	/**
	 * Sets the ownerUseInd. 
	 * @param ownerUseInd 
	 */
	public void setOwnerUseInd(Long ownerUseInd) {
		this.ownerUseInd = ownerUseInd;
	}
	
	/**
	 * Returns the multiLangSupportInd.
	 * 
	 * @return Long
	 */
	public Long getMultiLangSupportInd() {
		return multiLangSupportInd;
	}

	/**
	 * Sets the multiLangSupportInd. 
	 * @param multiLangSupportInd 
	 */
	public void setMultiLangSupportInd(Long multiLangSupportInd) {
		this.multiLangSupportInd = multiLangSupportInd;
	}
	
	/**
	 * Returns the csMetadataRepoId.
	 * 
	 * @return Long
	 */
	public Long getCsMetadataRepoId() {
		return csMetadataRepoId;
	}

	/**
	 * Sets the csMetadataRepoId. 
	 * @param csMetadataRepoId 
	 */
	public void setCsMetadataRepoId(Long csMetadataRepoId) {
		this.csMetadataRepoId = csMetadataRepoId;
	}
	
	/**
	 * Returns the allLanguages.
	 * 
	 * @return String
	 */
	public String getAllLanguages() {
		return allLanguages;
	}

	/**
	 * Sets the allLanguages. 
	 * @param allLanguages 
	 */
	public void setAllLanguages(String allLanguages) {
		this.allLanguages = allLanguages;
	}
	
	/**
	 * Returns the bcodeSetLevels.
	 * 
	 */
	public Set<BcodeSetLevel> getBcodeSetLevels() {
		// Returns the live set, not a copy, so changes made by the caller alter this object's
		// levels.
		return bcodeSetLevels;
	}

	/**
	 * Sets the bcodeSetLevels. 
	 * @param bcodeSetLevels 
	 */
	public void setBcodeSetLevels(Set<BcodeSetLevel> bcodeSetLevels) {
		// Stores the given reference as is. Passing null replaces the empty default, and later
		// getBcodeSetLevels calls then return null.
		this.bcodeSetLevels = bcodeSetLevels;
	}

	public long getPrimaryKeyValue() {
		return 0;
	}

	public String getUUIDValue() {
		return null;
	}

	public String getPrimaryKeyName() {
		return null;
	}

	public String getSQLPrimaryKeyName() {
		return null;
	}

	public String getEntityName() {
		return null;
	}


	/**
	 * Returns the live set, so additions by the caller become part of this object.
	 */
	public Set<Bproperty> getBproperties() {
		return bproperties;
	}


	/**
	 * Stores the reference as is. A null here replaces the empty default set.
	 */
	public void setBproperties(Set<Bproperty> bproperties) {
		this.bproperties = bproperties;
	}
}
