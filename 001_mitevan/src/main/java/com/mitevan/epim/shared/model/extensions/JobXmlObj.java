package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BtextSearchConfig;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Mutable bag of job settings. Every field except fileFormat stays null until set. Values are
 * stored and returned as given, so callers share any mutable object such as the map or the
 * Timestamp.
 */
public class JobXmlObj {
	/**
	 * With a wildcard value type, callers holding this map can read values but cannot put non-null
	 * values into it.
	 */
	private HashMap<String, ?> dataHash;
	private Timestamp asOfDate;
	
	private Long carryForwardInd;
	private Long validateAfterSyncInd;
	
	/**
	 * Boxed so that "not set" (null) differs from 0; callers must check for null before unboxing.
	 */
	private Integer worksheet = null;
	private Integer savedSetImportOnly = null;
	
	private Long userPreferenceId;
	private Long profileId;
	private Long repositoryId;
	private Long savedSetId;
	private Long pendingRequestId;
	private Long linkRelationshipId;
	private Long importConfigId;
	private Long pubContextId;
	
	private BtextSearchConfig textSearchConfig;
	private String fileName;
	/**
	 * The only field with a default; setting it to null removes the default.
	 */
	private String fileFormat = "csv";

	/**
	 * These names are used as they stand; the accessors keep the leading underscore.
	 */
	private String _VALIDATION = null;
	private String _SNAPSHOT_POPULATION = null;
	private String jobSettingObj = null;
	
	/**
	 * @return the asOfDate
	 */
	public Timestamp getAsOfDate() {
		return asOfDate;
	}

	/**
	 * @param asOfDate the asOfDate to set
	 */
	public void setAsOfDate(Timestamp asOfDate) {
		this.asOfDate = asOfDate;
	}

	/**
	 * @return the dataHash
	 */
	public HashMap<String, ?> getDataHash() {
		return dataHash;
	}

	/**
	 * @param dataHash the dataHash to set
	 */
	public void setDataHash(HashMap<String, ?> dataHash) {
		this.dataHash = dataHash;
	}

	/**
	 * @return the userPreferenceId
	 */
	public Long getUserPreferenceId() {
		return userPreferenceId;
	}

	/**
	 * @param userPreferenceId the userPreferenceId to set
	 */
	public void setUserPreferenceId(Long userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
	}

	/**
	 * @return the profileId
	 */
	public Long getProfileId() {
		return profileId;
	}

	/**
	 * @param profileId the profileId to set
	 */
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	/**
	 * @return the repositoryId
	 */
	public Long getRepositoryId() {
		return repositoryId;
	}

	/**
	 * @param repositoryId the repositoryId to set
	 */
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * @return the textSearchConfig
	 */
	public BtextSearchConfig getTextSearchConfig() {
		return textSearchConfig;
	}

	/**
	 * @param textSearchConfig the textSearchConfig to set
	 */
	public void setTextSearchConfig(BtextSearchConfig textSearchConfig) {
		this.textSearchConfig = textSearchConfig;
	}

	/**
	 * @return the savedSetId
	 */
	public Long getSavedSetId() {
		return savedSetId;
	}

	/**
	 * @param savedSetId the savedSetId to set
	 */
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}

	/**
	 * @return the pendingRequestId
	 */
	public Long getPendingRequestId() {
		return pendingRequestId;
	}

	/**
	 * @param pendingRequestId the pendingRequestId to set
	 */
	public void setPendingRequestId(Long pendingRequestId) {
		this.pendingRequestId = pendingRequestId;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the jobSettingObj
	 */
	public String getJobSettingObj() {
		return jobSettingObj;
	}

	/**
	 * @param jobSettingObj the jobSettingObj to set
	 */
	public void setJobSettingObj(String jobSettingObj) {
		this.jobSettingObj = jobSettingObj;
	}

	/**
	 * @return the fileFormat
	 */
	public String getFileFormat() {
		return fileFormat;
	}

	/**
	 * @param fileFormat the fileFormat to set
	 */
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	public String get_VALIDATION() {
		return _VALIDATION;
	}

	public void set_VALIDATION(String _VALIDATION) {
		this._VALIDATION = _VALIDATION;
	}

	public String get_SNAPSHOT_POPULATION() {
		return _SNAPSHOT_POPULATION;
	}

	public void set_SNAPSHOT_POPULATION(String _SNAPSHOT_POPULATION) {
		this._SNAPSHOT_POPULATION = _SNAPSHOT_POPULATION;
	}

	/**
	 * @return the linkRelationshipId
	 */
	public Long getLinkRelationshipId() {
		return linkRelationshipId;
	}

	/**
	 * @param linkRelationshipId the linkRelationshipId to set
	 */
	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}

	public Long getImportConfigId() {
		return importConfigId;
	}

	public void setImportConfigId(Long id) {
		this.importConfigId = id;
	}

	public Long getPubContextId() {
		return pubContextId;
	}

	public void setPubContextId(Long id) {
		this.pubContextId = id;
	}

	public Long getCarryForwardInd() {
		return carryForwardInd;
	}

	public void setCarryForwardInd(Long carryForwardInd) {
		this.carryForwardInd = carryForwardInd;
	}

	public Long getValidateAfterSyncInd() {
		return validateAfterSyncInd;
	}

	public void setValidateAfterSyncInd(Long ind) {
		this.validateAfterSyncInd = ind;
	}

	public Integer getWorksheet() {
		return worksheet;
	}

	public void setWorksheet(Integer worksheet) {
		this.worksheet = worksheet;
	}

	public Integer getSavedSetImportOnly() {
		return savedSetImportOnly;
	}

	public void setSavedSetImportOnly(Integer savedSetImportOnly) {
		this.savedSetImportOnly = savedSetImportOnly;
	}
	
}
