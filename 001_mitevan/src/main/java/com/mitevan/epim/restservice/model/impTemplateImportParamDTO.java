/*
 * Carries the settings for one template import as a mutable bean: source file and identifiers,
 * file-layout settings, validation and synchronisation flags, saved-set options and an array of
 * FileMappingDTO. Callers fill it through the setters and read it back through the get and is
 * methods. No method checks a value or ties one field to another, so any mix of flags is stored
 * exactly as given. Some fields start with non-default values (several flags true and the trigger
 * setting "2"), so a new instance is not all false and null. toString renders every field by
 * reflection.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * No constructor is declared, so the implicit no-argument constructor is the only one, and every
 * instance starts from the field initializers below; a caller that sets nothing gets those values
 * back from the getters.
 */
public class impTemplateImportParamDTO {
	/**
	 * Wrapper-typed fields such as this Long stay null until their setter runs, and their getters
	 * return null as is, so a caller that unboxes an unset value to a primitive gets a
	 * NullPointerException.
	 */
	private Long dsnId;
    private String sourceFileName;
    private Long importConfigId;
    private Long exchangePubContextId;
    private boolean createSavedSetOnlyInd;
    private String fileType;
    private String fileEncoding;
    private Long languageId;
    private String fileDefinitionName;
    private String dsnName;
    private String mappingName;
    
    /**
     * Import File Specifications:
     */
    private String fieldDelimiter;
    /**
     * Stored as a plain string next to fieldDelimiter; the class does not check that the type and
     * the delimiter agree.
     */
    private String fieldDelimiterType;
    private String textQualifier;
    /**
     * A Long, so null (not zero) means no header row number has been given.
     */
    private Long headerRowNum;
    /**
     * Start and stop each have a type, a number and a text; all three are kept independently and
     * none is cleared when another is set, so the reader of this object must decide which of them
     * applies.
     */
    private String startLineType;
    private Long startLineNum;
    private String startLineText;
    private String stopLineType;
    private Long stopLineNum;
    private String stopLineText;
    
    /**
     * Validation Options:
     */
    private boolean validateImportFileNonPKDataInd;
	/**
	 * All validation flags default to false, so a new instance asks for no validation until
	 * setters turn them on.
	 */
	private boolean validateImportFileColumnCountInd;
	private boolean validateImportFileRequiredAttrInd;
	private boolean validateBusinessKeysInd;
	private boolean validateImportFileColumnDataTypeInd;
	
	/**
     * Synchronisation Options:
     */
	private boolean keepValuesInd;
	private boolean altPrimKeyInd;
	/**
	 * Defaults to true, unlike most flags here; only setIgnoreWSpaceInd(false) turns it off.
	 */
	private boolean ignoreWSpaceInd = true;
	private boolean validateAfterSyncInd;
	/**
	 * Built with String.valueOf(2), so the stored value is the string "2", not a number; the
	 * setter takes any string, including null, without checking it.
	 */
	private String allowExternalTrigger = String.valueOf(2);
	private boolean disallowNullPKInd;
	/**
	 * This flag and the two scan flags that follow start as true, so a caller that leaves them
	 * alone gets all three enabled.
	 */
	private boolean syncFormatDateInd = true;
	private boolean syncScanHtmlInd = true;
	private boolean syncScanXmlInd = true;
	private boolean fileContainsTaxonomyNodeInd;
	
	private boolean createOnlyInd;
	private boolean updateOnlyInd;
	private boolean saveMappingInd;
	
	private boolean forceFirstTimeSyncInd;
	private boolean repositoryReplacementInd;
	/**
	 * Starts as an empty map, so getCreateUpdateOnlyMap returns a usable map rather than null
	 * until a setter call passes null.
	 */
	private HashMap<Long, Long> createUpdateOnlyMap= new HashMap<Long, Long>();
	
	/**
     * Save Sync Results to SavedSet:
     */
	private Long savedSetId;
	/**
	 * The field is capitalised while its setter's parameter is not; because the two names differ
	 * only in case, the setter can assign without this, and reflectionToString reports the field
	 * under its capitalised name.
	 */
	private String SavedSetName;
	private String SavedSetDesc;
	private boolean sendSavedSetToWorkflowInd;
	private boolean saveAsSetInd;
	/**
	 * Kept apart from sendSavedSetToWorkflowInd; each has its own accessors and setting one leaves
	 * the other unchanged.
	 */
	private boolean savedSetSendToWorkflowInd;
	private boolean createItemOnlyInd;
	/**
	 * Independent of updateOnlyInd and createOnlyInd; nothing here keeps the item-level and
	 * general create or update flags in step.
	 */
	private boolean updateItemOnlyInd;
	private boolean allowInsertWhenAltKeysAndAutoSeqInd; 
	private boolean produceExportFileWithErrorRowsInd;
	
	/**
	 * Find items in taxonomy Node not in Source Saved set.
	 */
	
	private boolean itemsNotInSourceSavedSetInd;
	private String itemsNotInSourceSavedSetName;
	private String itemsNotInSourceSavedSetDesc;
	private boolean externalTriggerConfiguredInd;
	/**
	 * An Integer, so null means no option was given; the class does not limit which numbers may be
	 * stored.
	 */
	private Integer proceedOption;
	private String errorRowsExportFileName;
	
	/**
	 * Has no access modifier, so classes in the same package can read or replace it directly,
	 * bypassing the accessors; it is null until set.
	 */
	FileMappingDTO[] fileMappingList;
	
	/**
	 * Reflection walks the declared fields at call time, so any field added later appears in the
	 * output without changes here.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this); 
	}

	public Long getImportConfigId() {
		return importConfigId;
	}

	public boolean isAltPrimKeyInd() {
		return altPrimKeyInd;
	}

	public void setAltPrimKeyInd(boolean altPrimKeyInd) {
		this.altPrimKeyInd = altPrimKeyInd;
	}

	/**
	 * Returns the stored map itself, not a copy, so entries a caller adds or removes change this
	 * object's state.
	 */
	public HashMap<Long, Long> getCreateUpdateOnlyMap() {
		return createUpdateOnlyMap;
	}

	/**
	 * Keeps the caller's map reference, so later changes the caller makes to that map show up here
	 * too; passing null makes the getter return null.
	 */
	public void setCreateUpdateOnlyMap(HashMap<Long, Long> createUpdateOnlyMap) {
		this.createUpdateOnlyMap = createUpdateOnlyMap;
	}

	public boolean isRepositoryReplacementInd() {
		return repositoryReplacementInd;
	}

	public void setRepositoryReplacementInd(boolean repositoryReplacementInd) {
		this.repositoryReplacementInd = repositoryReplacementInd;
	}

	public void setImportConfigId(Long importConfigId) {
		this.importConfigId = importConfigId;
	}

	public String getSourceFileName() {
		return sourceFileName;
	}

	public void setSourceFileName(String sourceFileName) {
		this.sourceFileName = sourceFileName;
	}

	public String getFileDefinitionName() {
		return fileDefinitionName;
	}

	public void setFileDefinitionName(String fileDefinitionName) {
		this.fileDefinitionName = fileDefinitionName;
	}

	public Long getDsnId() {
		return dsnId;
	}

	public void setDsnId(Long dsnId) {
		this.dsnId = dsnId;
	}
	
	
	
	
	
	public boolean isSaveAsSetInd() {
		return saveAsSetInd;
	}

	public void setSaveAsSetInd(boolean saveAsSetInd) {
		this.saveAsSetInd = saveAsSetInd;
	}

	public boolean isKeepValuesInd() {
		return keepValuesInd;
	}

	public void setKeepValuesInd(boolean keepValuesInd) {
		this.keepValuesInd = keepValuesInd;
	}

	/**
	 * Reads the flag written by setSavedSetSendToWorkflowInd, not the one behind
	 * isSendSavedSetToWorkflowInd.
	 */
	public boolean isSavedSetSendToWorkflowInd() {
		return savedSetSendToWorkflowInd;
	}

	public void setSavedSetSendToWorkflowInd(boolean savedSetSendToWorkflowInd) {
		this.savedSetSendToWorkflowInd = savedSetSendToWorkflowInd;
	}

	public boolean isCreateItemOnlyInd() {
		return createItemOnlyInd;
	}

	public void setCreateItemOnlyInd(boolean createItemOnlyInd) {
		this.createItemOnlyInd = createItemOnlyInd;
	}

	public boolean isUpdateItemOnlyInd() {
		return updateItemOnlyInd;
	}

	public void setUpdateItemOnlyInd(boolean updateItemOnlyInd) {
		this.updateItemOnlyInd = updateItemOnlyInd;
	}

	public boolean isDisallowNullPKInd() {
		return disallowNullPKInd;
	}

	public void setDisallowNullPKInd(boolean disallowNullPKInd) {
		this.disallowNullPKInd = disallowNullPKInd;
	}

	public boolean isForceFirstTimeSyncInd() {
		return forceFirstTimeSyncInd;
	}

	public void setForceFirstTimeSyncInd(boolean forceFirstTimeSyncInd) {
		this.forceFirstTimeSyncInd = forceFirstTimeSyncInd;
	}

	public boolean isAllowInsertWhenAltKeysAndAutoSeqInd() {
		return allowInsertWhenAltKeysAndAutoSeqInd;
	}

	public void setAllowInsertWhenAltKeysAndAutoSeqInd(boolean allowInsertWhenAltKeysAndAutoSeqInd) {
		this.allowInsertWhenAltKeysAndAutoSeqInd = allowInsertWhenAltKeysAndAutoSeqInd;
	}

	public boolean isValidateAfterSyncInd() {
		return validateAfterSyncInd;
	}

	public void setValidateAfterSyncInd(boolean validateAfterSyncInd) {
		this.validateAfterSyncInd = validateAfterSyncInd;
	}

	public boolean isCreateSavedSetOnlyInd() {
		return createSavedSetOnlyInd;
	}

	public void setCreateSavedSetOnlyInd(boolean createSavedSetOnlyInd) {
		this.createSavedSetOnlyInd = createSavedSetOnlyInd;
	}

	public boolean isValidateImportFileColumnCountInd() {
		return validateImportFileColumnCountInd;
	}

	public void setValidateImportFileColumnCountInd(boolean validateImportFileColumnCountInd) {
		this.validateImportFileColumnCountInd = validateImportFileColumnCountInd;
	}

	public boolean isValidateImportFileRequiredAttrInd() {
		return validateImportFileRequiredAttrInd;
	}

	public void setValidateImportFileRequiredAttrInd(boolean validateImportFileRequiredAttrInd) {
		this.validateImportFileRequiredAttrInd = validateImportFileRequiredAttrInd;
	}

	public boolean isValidateImportFileNonPKDataInd() {
		return validateImportFileNonPKDataInd;
	}

	public void setValidateImportFileNonPKDataInd(boolean validateImportFileNonPKDataInd) {
		this.validateImportFileNonPKDataInd = validateImportFileNonPKDataInd;
	}

	public boolean isValidateBusinessKeysInd() {
		return validateBusinessKeysInd;
	}

	public void setValidateBusinessKeysInd(boolean validateBusinessKeysInd) {
		this.validateBusinessKeysInd = validateBusinessKeysInd;
	}

	public boolean isValidateImportFileColumnDataTypeInd() {
		return validateImportFileColumnDataTypeInd;
	}

	public void setValidateImportFileColumnDataTypeInd(boolean validateImportFileColumnDataTypeInd) {
		this.validateImportFileColumnDataTypeInd = validateImportFileColumnDataTypeInd;
	}

	public boolean isProduceExportFileWithErrorRowsInd() {
		return produceExportFileWithErrorRowsInd;
	}

	public void setProduceExportFileWithErrorRowsInd(boolean produceExportFileWithErrorRowsInd) {
		this.produceExportFileWithErrorRowsInd = produceExportFileWithErrorRowsInd;
	}

	public boolean isSyncFormatDateInd() {
		return syncFormatDateInd;
	}

	public void setSyncFormatDateInd(boolean syncFormatDateInd) {
		this.syncFormatDateInd = syncFormatDateInd;
	}

	public boolean isSyncScanHtmlInd() {
		return syncScanHtmlInd;
	}

	public void setSyncScanHtmlInd(boolean syncScanHtmlInd) {
		this.syncScanHtmlInd = syncScanHtmlInd;
	}

	public boolean isSyncScanXmlInd() {
		return syncScanXmlInd;
	}

	public void setSyncScanXmlInd(boolean syncScanXmlInd) {
		this.syncScanXmlInd = syncScanXmlInd;
	}

	public boolean isFileContainsTaxonomyNodeInd() {
		return fileContainsTaxonomyNodeInd;
	}

	public void setFileContainsTaxonomyNodeInd(boolean fileContainsTaxonomyNodeInd) {
		this.fileContainsTaxonomyNodeInd = fileContainsTaxonomyNodeInd;
	}

	/**
	 * Reads only the general create flag; createItemOnlyInd has its own accessors and may differ.
	 */
	public boolean isCreateOnlyInd() {
		return createOnlyInd;
	}

	public void setCreateOnlyInd(boolean createOnlyInd) {
		this.createOnlyInd = createOnlyInd;
	}

	public boolean isUpdateOnlyInd() {
		return updateOnlyInd;
	}

	public void setUpdateOnlyInd(boolean updateOnlyInd) {
		this.updateOnlyInd = updateOnlyInd;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isItemsNotInSourceSavedSetInd() {
		return itemsNotInSourceSavedSetInd;
	}

	public void setItemsNotInSourceSavedSetInd(boolean itemsNotInSourceSavedSetInd) {
		this.itemsNotInSourceSavedSetInd = itemsNotInSourceSavedSetInd;
	}

	public String getItemsNotInSourceSavedSetName() {
		return itemsNotInSourceSavedSetName;
	}

	public void setItemsNotInSourceSavedSetName(String itemsNotInSourceSavedSetName) {
		this.itemsNotInSourceSavedSetName = itemsNotInSourceSavedSetName;
	}

	public String getItemsNotInSourceSavedSetDesc() {
		return itemsNotInSourceSavedSetDesc;
	}

	public void setItemsNotInSourceSavedSetDesc(String itemsNotInSourceSavedSetDesc) {
		this.itemsNotInSourceSavedSetDesc = itemsNotInSourceSavedSetDesc;
	}

	public boolean isExternalTriggerConfiguredInd() {
		return externalTriggerConfiguredInd;
	}

	public void setExternalTriggerConfiguredInd(boolean externalTriggerConfiguredInd) {
		this.externalTriggerConfiguredInd = externalTriggerConfiguredInd;
	}

	/**
	 * Returns "2" unless setAllowExternalTrigger has replaced it.
	 */
	public String getAllowExternalTrigger() {
		return allowExternalTrigger;
	}

	public void setAllowExternalTrigger(String allowExternalTrigger) {
		this.allowExternalTrigger = allowExternalTrigger;
	}

	public String getStartLineType() {
		return startLineType;
	}

	public void setStartLineType(String startLineType) {
		this.startLineType = startLineType;
	}

	/**
	 * Returns null when no start line number has been set, even if a start line type or text is
	 * present.
	 */
	public Long getStartLineNum() {
		return startLineNum;
	}

	public void setStartLineNum(Long startLineNum) {
		this.startLineNum = startLineNum;
	}

	public String getStartLineText() {
		return startLineText;
	}

	public void setStartLineText(String startLineText) {
		this.startLineText = startLineText;
	}

	public String getStopLineType() {
		return stopLineType;
	}

	public void setStopLineType(String stopLineType) {
		this.stopLineType = stopLineType;
	}

	public Long getStopLineNum() {
		return stopLineNum;
	}

	public void setStopLineNum(Long stopLineNum) {
		this.stopLineNum = stopLineNum;
	}

	public String getStopLineText() {
		return stopLineText;
	}

	public void setStopLineText(String stopLineText) {
		this.stopLineText = stopLineText;
	}
	
	/**
	 * Returns true for a fresh instance because of the field initializer.
	 */
	public boolean isIgnoreWSpaceInd() {
		return ignoreWSpaceInd;
	}

	public void setIgnoreWSpaceInd(boolean ignoreWSpaceInd) {
		this.ignoreWSpaceInd = ignoreWSpaceInd;
	}

	public Long getHeaderRowNum() {
		return headerRowNum;
	}

	public void setHeaderRowNum(Long headerRowNum) {
		this.headerRowNum = headerRowNum;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getFieldDelimiterType() {
		return fieldDelimiterType;
	}

	public void setFieldDelimiterType(String fieldDelimiterType) {
		this.fieldDelimiterType = fieldDelimiterType;
	}

	public String getTextQualifier() {
		return textQualifier;
	}

	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}

	public boolean isSaveMappingInd() {
		return saveMappingInd;
	}

	public void setSaveMappingInd(boolean saveMappingInd) {
		this.saveMappingInd = saveMappingInd;
	}

	public String getDsnName() {
		return dsnName;
	}

	public void setDsnName(String dsnName) {
		this.dsnName = dsnName;
	}

	public String getMappingName() {
		return mappingName;
	}

	public void setMappingName(String mappingName) {
		this.mappingName = mappingName;
	}

	/**
	 * May return null, so callers comparing it with an int must check for null first.
	 */
	public Integer getProceedOption() {
		return proceedOption;
	}

	public void setProceedOption(Integer proceedOption) {
		this.proceedOption = proceedOption;
	}

	public Long getSavedSetId() {
		return savedSetId;
	}

	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}

	public String getSavedSetName() {
		return SavedSetName;
	}

	/**
	 * Assigns the capitalised field directly; the parameter name differs in case, so no this
	 * qualifier is needed.
	 */
	public void setSavedSetName(String savedSetName) {
		SavedSetName = savedSetName;
	}

	public String getSavedSetDesc() {
		return SavedSetDesc;
	}

	public void setSavedSetDesc(String savedSetDesc) {
		SavedSetDesc = savedSetDesc;
	}

	/**
	 * Reads the flag written by setSendSavedSetToWorkflowInd, separate from
	 * isSavedSetSendToWorkflowInd.
	 */
	public boolean isSendSavedSetToWorkflowInd() {
		return sendSavedSetToWorkflowInd;
	}

	public void setSendSavedSetToWorkflowInd(boolean sendSavedSetToWorkflowInd) {
		this.sendSavedSetToWorkflowInd = sendSavedSetToWorkflowInd;
	}
	
	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	public String getErrorRowsExportFileName() {
		return errorRowsExportFileName;
	}

	public void setErrorRowsExportFileName(String errorRowsExportFileName) {
		this.errorRowsExportFileName = errorRowsExportFileName;
	}
	

	/**
	 * Returns the stored array itself, so a caller that changes an element changes this object's
	 * mappings; null when nothing was set.
	 */
	public FileMappingDTO[] getFileMappingList() {
		return fileMappingList;
	}

	/**
	 * Keeps the caller's array without copying it, so the caller and this object share its
	 * elements afterwards.
	 */
	public void setFileMappingList(FileMappingDTO[] fileMappingList) {
		this.fileMappingList = fileMappingList;
	}

	/**
	 * Null until setExchangePubContextId is called; no default context is provided.
	 */
	public Long getExchangePubContextId() {
		return exchangePubContextId;
	}

	public void setExchangePubContextId(Long exchangePubContextId) {
		this.exchangePubContextId = exchangePubContextId;
	}
	

}
