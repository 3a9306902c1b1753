/*
 * Holds the settings for one import run as a mutable bean: validation switches, the proceed
 * option, saved-set and deduplication details, column-name mappings, language lists and an error
 * writer. Three constructors fill it. The six-argument one sets the core validation flags, the map
 * one reads the same flags by key, and the empty one keeps every declared default, after which
 * callers set the rest through setters. The plain getters hand back the stored value or reference
 * itself, so maps and lists obtained from them stay shared with this object. Create-only and
 * update-only flags are kept per repository id and read as false when absent.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ImportOptionsObj {
	
	/**
	 * Member Variables
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	/**
	 * Most flags default to false, but several start true (PK column update, sequence generation,
	 * date formatting, adding items to the saved set, both character scans, finding parent
	 * values), so a default-constructed object already has those steps switched on.
	 */
	private boolean isDataImport = false;
	/**
	 * Stays 0 unless set by a constructor or the setter; when it comes from the map constructor
	 * the value must be a Long.
	 */
	private int shouldProceedOption = 0;
	private boolean shouldCheckColumnCount = false;
	private	boolean shouldCheckColumnDataType = false;
	private boolean shouldProduceExportOfErrors = false;
	private boolean shouldCheckForNonPriKeyErrorValues = false;
	private boolean shouldValidateBusinessKeysData = false;
	private boolean shouldRecreatePlt = false;
	private boolean isSavedSetOnly = false;
	private boolean isXMLImport = false;
	private boolean isSparseImport = false;
	/**
	 * Starts at 0 and is not set by any constructor, only by setWorksheet.
	 */
	private int worksheet = 0;
	private boolean shouldValidateAfterSyncIn = false;
	private boolean shouldValidateConcurrently = false;
	private boolean shouldPerformPKColUpdate = true;
	private boolean shouldPerformSequenceGen = true;
	private boolean shouldSendSavedSetToWorkflow = false;
	private boolean shouldExtendedAttrSync = false;
	/**
	 * Null until setLinkRelSync is called, unlike the per-repository maps below, which start
	 * empty.
	 */
	private HashMap<Long, Long> linkRelSync = null;
	private boolean shouldCarryForward = false;
	private boolean shouldFormatDate = true;
	/**
	 * Boxed Long, so an unset saved set is null rather than 0.
	 */
	private Long savedSetId = null;
	private String savedSetName = null;
	//indicates if item to be added to saved set
	private boolean addItemToSavedSet = true;
	private Long tempSavedSetId = null;
	private String tempSavedSetName = null;
	/**
	 * Read from the shared static environment manager each time an instance is built, because
	 * field initializers run before any constructor body; none of the constructors overrides it,
	 * so afterwards it changes only through its setter.
	 */
	private boolean shouldAllowExternalTriggers = env.isAllowEventHandler();
	private boolean shouldAllowAlternatePrimaryKeys = false;
	private boolean shouldProduceSavedSetOfRemovedItems = false;
	/**
	 * Starts as an empty string, not null, unlike savedSetName and tempSavedSetName.
	 */
	private String removedItemsSavedSetName = "";
	private boolean shouldDisallowNullPK = false;
	/**
	 * Keyed by repository id; a missing entry reads as false through getShouldCreateOnly(Long).
	 */
	private HashMap<Long, Boolean> shouldCreateOnlyMap = new HashMap<Long, Boolean>();
	/**
	 * Kept apart from the create-only map, so one repository id can hold an entry in both.
	 */
	private HashMap<Long, Boolean> shouldUpdateOnlyMap = new HashMap<Long, Boolean>();
	private String encodingOption = null;
	private boolean shouldForceFirstTimeSyncIn = false;
	private String errorFileName = null;
	private boolean shouldCheckRequiredAttributes = false;
	private boolean shouldScanHtmlControlChars = true;
	private boolean shouldScanXmlInvalidChars = true;
	private boolean shouldIgnoreWhiteSpace = false;
	/**
	 * Together with colFNameToPositionMap forms a two-way lookup between column position and field
	 * name; each setter replaces only its own map, so the caller keeps the pair consistent.
	 */
	private HashMap<Long, String> colPositionToFNameMap = new HashMap<Long, String>();
	private TableColumnInfo tabColInfo = null;
	private HashMap<String, Long> colFNameToPositionMap = new HashMap<String, Long>();
	private boolean shouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq = false;
	private boolean shouldDeleteCustomFile = false;
	/**
	 * importFileName and xmlMetaDataFileName default to empty strings, while errorFileName and
	 * encodingOption default to null.
	 */
	private String importFileName = "";
	private String xmlMetaDataFileName = "";
	private ArrayList<String> xmlLanguageList = null;
	private HashMap<String, HashMap<String, String>> repoDynAttrRestrictedNameFNameMap = null;
	private String syncToLanguage = "";
	private boolean checkForChangedDataBeforeUpdate = false;
	private boolean checkForChangedDataRepoInList = false;
	private boolean keepRepoValuesIfNull = false;

	//User context
	private long securityContextValue = 0;

	//flag to indicate deduplication import
	private boolean isDeduplicationImport = false;
	private boolean findParentValues = true;
	private String deduplicationRepoName = null;
	private String deduplicationConsolidatedTableName = null;
	private String deduplicationMatchedTableName = null;
	private String sparseColNameList = null;
	private String viewPltTableName = null;

	private HashMap<String, String> fNameToPltColNameMap = null;
	/**
	 * Holds a writer supplied through the setter; nothing in this class opens, flushes or closes
	 * it.
	 */
	private PrintWriter errorFileWriter = null;
	private ArrayList<String> languageList = null;
	private Long pubContextId = null;
	private boolean useGivenItemIdForUpdate = false;
	
	/**
	 * Constructor
	 * @param shouldProceedOption
	 * @param shouldCheckColumnCount
	 * @param shouldCheckColumnDataType
	 * @param shouldProduceExportOfErrors
	 * @param shouldCheckForNonPriKeyErrorValues
	 * @param shouldValidateBusinessKeysData
	 */
	public ImportOptionsObj(int shouldProceedOption, boolean shouldCheckColumnCount,
										boolean shouldCheckColumnDataType, boolean shouldProduceExportOfErrors,
										boolean shouldCheckForNonPriKeyErrorValues, boolean shouldValidateBusinessKeysData) {
		// Fields not passed here keep their declared defaults, including the true-by-default flags
		// and worksheet 0.
		this.shouldProceedOption = shouldProceedOption;
		this.shouldCheckColumnCount = shouldCheckColumnCount;
		this.shouldCheckColumnDataType = shouldCheckColumnDataType;
		this.shouldProduceExportOfErrors = shouldProduceExportOfErrors;
		this.shouldCheckForNonPriKeyErrorValues = shouldCheckForNonPriKeyErrorValues;
		this.shouldValidateBusinessKeysData = shouldValidateBusinessKeysData;
	}
	
	/**
	 * Constructor
	 * @param inMap
	 */
	public ImportOptionsObj(HashMap<String, ?> inMap) {
		// A null map leaves every field at its default, the same as the empty constructor.
		if(inMap != null) {
			Iterator<String> iter = inMap.keySet().iterator();
			String key = null;
			while(iter.hasNext() == true) {
				key = iter.next();
				// Keys match without regard to case and unknown keys are skipped; if two keys
				// differ only in case, both match and the one met later in HashMap iteration
				// order, which is unspecified, wins.
				if(key.equalsIgnoreCase("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY") == true) {
					// The value must be a Boolean: another type throws ClassCastException and a
					// null value throws NullPointerException when unboxed, ending construction.
					this.shouldCheckColumnCount = ((Boolean)inMap.get(key)).booleanValue();
				}
				else if(key.equalsIgnoreCase("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE") == true) {
					this.shouldCheckColumnDataType = ((Boolean)inMap.get(key)).booleanValue();					
				}
				else if(key.equalsIgnoreCase("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY") == true) {
					this.shouldValidateBusinessKeysData = ((Boolean)inMap.get(key)).booleanValue();					
				}
				else if(key.equalsIgnoreCase("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES") == true) {
					this.shouldProduceExportOfErrors = ((Boolean)inMap.get(key)).booleanValue();					
				}
				else if(key.equalsIgnoreCase("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY") == true) {
					this.shouldCheckForNonPriKeyErrorValues = ((Boolean)inMap.get(key)).booleanValue();	
				}
				else if(key.equalsIgnoreCase("IMPORT_CONFIG_PROCEED_OPTION") == true) {
					// Assigns the field, since this constructor has no parameter of that name. The
					// value must be a Long, not an Integer, or the cast fails; intValue keeps only
					// the low 32 bits, so 4294967297L becomes 1.
					shouldProceedOption = ((Long)inMap.get(key)).intValue();				
				}
			}
		}
	}
	
	/**
	 * Default Constructor 
	 */
	public ImportOptionsObj() {
	}
	
	/**
	 * Returns the stored list, null until setLanguageList is called.
	 */
	public ArrayList<String> getLanguageList() {
		return languageList;
	}

	public void setLanguageList(ArrayList<String> languageList) {
		this.languageList = languageList;
	}

	public Long getPubContextId() {
		return pubContextId;
	}

	public void setPubContextId(Long pubContextId) {
		this.pubContextId = pubContextId;
	}

	/**
	 * Defaults to true, so parent lookups stay on unless a caller turns them off.
	 */
	public boolean getFindParentValues() {
		return findParentValues;
	}
	public void setFindParentValues(boolean value) {
		this.findParentValues = value;
	}
	public boolean getUseGivenItemIdForUpdate() {
		return useGivenItemIdForUpdate;
	}
	public void setUseGivenItemIdForUpdate(boolean value) {
		this.useGivenItemIdForUpdate = value;
	}

	/**
	 * Null until set; callers reading it before setFNameToPltColNameMap get null, not an empty
	 * map.
	 */
	public HashMap<String, String> getFNameToPltColNameMap() {
		return fNameToPltColNameMap;
	}
	public void setFNameToPltColNameMap(HashMap<String, String> fNameToPltColNameMap) {
		this.fNameToPltColNameMap = fNameToPltColNameMap;
	}
	public boolean getIsDataImport() {
		return isDataImport;
	}
	public void setIsDataImport(boolean isDataImport) {
		this.isDataImport = isDataImport;
	}
	/**
	 * Null until setTabColInfo is called; no constructor fills it.
	 */
	public TableColumnInfo getTabColInfo() {
		return tabColInfo;
	}
	public void setTabColInfo(TableColumnInfo tabColInfo) {
		this.tabColInfo = tabColInfo;
	}
	public String getDeduplicationRepoName() {
		return deduplicationRepoName;
	}
	public void setDeduplicationRepoName(String deduplicationRepoName) {
		this.deduplicationRepoName = deduplicationRepoName;
	}
	public String getDeduplicationConsolidatedTableName() {
		return deduplicationConsolidatedTableName;
	}
	public void setDeduplicationConsolidatedTableName(String deduplicationConsolidatedTableName) {
		this.deduplicationConsolidatedTableName = deduplicationConsolidatedTableName;
	}
	public String getDeduplicationMatchedTableName() {
		return deduplicationMatchedTableName;
	}
	public void setDeduplicationMatchedTableName(String deduplicationMatchedTableName) {
		this.deduplicationMatchedTableName = deduplicationMatchedTableName;
	}
	public String getSparseColNameList() {
		return sparseColNameList;
	}
	public void setSparseColNameList(String sparseColNameList) {
		this.sparseColNameList = sparseColNameList;
	}
	public String getViewPltTableName() {
		return viewPltTableName;
	}
	public void setViewPltTableName(String viewPltTableName) {
		this.viewPltTableName = viewPltTableName;
	}

	public boolean getShouldDeleteCustomFile() {
		return shouldDeleteCustomFile;
	}

	public void setShouldDeleteCustomFile(boolean shouldDeleteCustomFile) {
		this.shouldDeleteCustomFile = shouldDeleteCustomFile;
	}

	public boolean getIsDeduplicationImport() {
		return isDeduplicationImport;
	}

	public void setIsDeduplicationImport(boolean isDeduplicationImport) {
		this.isDeduplicationImport = isDeduplicationImport;
	}
	/**
	 * Defaults to true.
	 */
	public boolean getShouldFormatDate() {
		return shouldFormatDate;
	}

	public void setShouldFormatDate(boolean shouldFormatDate) {
		this.shouldFormatDate = shouldFormatDate;
	}

	public boolean getCheckForChangedDataBeforeUpdate() {
		return checkForChangedDataBeforeUpdate;
	}

	public void setCheckForChangedDataBeforeUpdate(boolean checkForChangedDataBeforeUpdate) {
		this.checkForChangedDataBeforeUpdate = checkForChangedDataBeforeUpdate;
	}

	public boolean getCheckForChangedDataRepoInList() {
		return checkForChangedDataRepoInList;
	}

	public void setCheckForChangedDataRepoInList(boolean checkForChangedDataRepoInList) {
		this.checkForChangedDataRepoInList = checkForChangedDataRepoInList;
	}

	public boolean getKeepRepoValuesIfNull() {
		return keepRepoValuesIfNull;
	}

	public void setKeepRepoValuesIfNull(boolean keepRepoValuesIfNull) {
		this.keepRepoValuesIfNull = keepRepoValuesIfNull;
	}
	public String getImportFileName() {
		return importFileName;
	}
	public void setImportFileName(String importFileName) {
		this.importFileName = importFileName;
	}
	public String getXmlMetaDataFileName() {
		return xmlMetaDataFileName;
	}
	public void setXmlMetaDataFileName(String xmlMetaDataFileName) {
		this.xmlMetaDataFileName = xmlMetaDataFileName;
	}
	public ArrayList<String> getXmlLanguageList() {
		return xmlLanguageList;
	}
	public void setXmlLanguageList(ArrayList<String> xmlLanguageList) {
		this.xmlLanguageList = xmlLanguageList;
	}
	public  HashMap<String, HashMap<String, String>> getRepoDynAttrRestrictedNameFNameMap() {
		return repoDynAttrRestrictedNameFNameMap;
	}
	public  void setRepoDynAttrRestrictedNameFNameMap(HashMap<String, HashMap<String, String>> repoDynAttrRestrictedNameFNameMap) {
		this.repoDynAttrRestrictedNameFNameMap = repoDynAttrRestrictedNameFNameMap;
	}
	public String getSyncToLanguage() {
		return syncToLanguage;
	}
	public void setSyncToLanguage(String syncToLanguage) {
		this.syncToLanguage = syncToLanguage;
	}
	/**
	 * Member accessor methods
	 */
	public int getShouldProceedOption() {
		// Returns whatever the last constructor or setter stored; the class does not check the
		// value against any range.
		return shouldProceedOption;
	}
	public void setShouldProceedOption(int shouldProceedOption) {
		this.shouldProceedOption = shouldProceedOption;
	}
	public int getWorksheet() {
		return worksheet;
	}
	public void setWorksheet(int worksheet) {
		this.worksheet = worksheet;
	}
	public boolean getShouldCheckColumnCount() {
		return shouldCheckColumnCount;
	}
	public void setShouldCheckColumnCount(boolean shouldCheckColumnCount) {
		this.shouldCheckColumnCount = shouldCheckColumnCount;
	}
	public boolean getShouldDisallowNullPK() {
		return shouldDisallowNullPK;
	}
	public void setShouldDisallowNullPK(boolean shouldDisallowNullPK) {
		this.shouldDisallowNullPK = shouldDisallowNullPK;
	}

	/**
	 * Returns the live map, so entries a caller adds or removes change what
	 * getShouldCreateOnly(Long) reports.
	 */
	public HashMap<Long, Boolean> getShouldCreateOnly() {
		return shouldCreateOnlyMap;
	}
	/**
	 * A missing entry and an explicit false both give false; with the map holding {5L=true},
	 * repoId 5L gives true and 7L gives false.
	 */
	public boolean getShouldCreateOnly(Long repoId) {
		boolean retValue = false;
		// A null repoId is looked up like any other key, because HashMap accepts a null key.
		Boolean value = shouldCreateOnlyMap.get(repoId);
		if(value != null) {
			retValue = value.booleanValue();
		}
		return retValue;
	}
	public void setShouldCreateOnly(Long repoId, boolean shouldCreateOnlyMap) {
		// Replaces any earlier flag for the same repoId, so the last call for a repository wins.
		this.shouldCreateOnlyMap.put(repoId, new Boolean(shouldCreateOnlyMap));
	}
	/**
	 * Returns the live update-only map, shared in the same way as the create-only map.
	 */
	public HashMap<Long, Boolean> getShouldUpdateOnly() {
		return shouldUpdateOnlyMap;
	}
	/**
	 * Same lookup as getShouldCreateOnly(Long): an absent repoId reads as false, e.g. an empty map
	 * gives false for every id.
	 */
	public boolean getShouldUpdateOnly(Long repoId) {
		boolean retValue = false;
		Boolean value = shouldUpdateOnlyMap.get(repoId);
		if(value != null) {
			retValue = value.booleanValue();
		}
		return retValue;
	}
	public void setShouldUpdateOnly(Long repoId, boolean shouldUpdateOnlyMap) {
		// Overwrites any earlier flag stored for this repoId.
		this.shouldUpdateOnlyMap.put(repoId, new Boolean(shouldUpdateOnlyMap));
	}
	public boolean getShouldForceFirstTimeSyncIn() {
		return shouldForceFirstTimeSyncIn;
	}
	public void setShouldForceFirstTimeSyncIn(boolean shouldForceFirstTimeSyncIn) {
		this.shouldForceFirstTimeSyncIn = shouldForceFirstTimeSyncIn;
	}
	public String getEncodingOption() {
		return encodingOption;
	}
	public void setEncodingOption(String encodingOption) {
		this.encodingOption = encodingOption;
	}
	public boolean getShouldCheckColumnDataType() {
		return shouldCheckColumnDataType;
	}
	public void setShouldCheckColumnDataType(boolean shouldCheckColumnDataType) {
		this.shouldCheckColumnDataType = shouldCheckColumnDataType;
	}
	public boolean getShouldCheckRequiredAttributes() {
		return shouldCheckRequiredAttributes;
	}

	public void setShouldCheckRequiredAttributes(
			boolean shouldCheckRequiredAttributes) {
		this.shouldCheckRequiredAttributes = shouldCheckRequiredAttributes;
	}
	/**
	 * Both character-scan flags default to true.
	 */
	public boolean getShouldScanHtmlControlChars() {
		return shouldScanHtmlControlChars;
	}
	public void setShouldScanHtmlControlChars(boolean shouldScanHtmlControlChars) {
		this.shouldScanHtmlControlChars = shouldScanHtmlControlChars;
	}
	public boolean getShouldScanXmlInvalidChars() {
		return shouldScanXmlInvalidChars;
	}
	public void setShouldScanXmlInvalidChars(boolean shouldScanXmlInvalidChars) {
		this.shouldScanXmlInvalidChars = shouldScanXmlInvalidChars;
	}
	public boolean getShouldIgnoreWhiteSpace() {
		return shouldIgnoreWhiteSpace;
	}

	public void setShouldIgnoreWhiteSpace(boolean shouldIgnoreWhiteSpace) {
		this.shouldIgnoreWhiteSpace = shouldIgnoreWhiteSpace;
	}

	public boolean getShouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq() {
		return shouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq;
	}

	public void setShouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq(
			boolean shouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq) {
		this.shouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq = shouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq;
	}
	
	public boolean getShouldProduceExportOfErrors() {
		return shouldProduceExportOfErrors;
	}
	public void setShouldProduceExportOfErrors(boolean shouldProduceExportOfErrors) {
		this.shouldProduceExportOfErrors = shouldProduceExportOfErrors;
	}
	public boolean getShouldProduceSavedSetOfRemovedItems() {
		return shouldProduceSavedSetOfRemovedItems;
	}
	public void setShouldProduceSavedSetOfRemovedItems(
			boolean shouldProduceSavedSetOfRemovedItems) {
		this.shouldProduceSavedSetOfRemovedItems = shouldProduceSavedSetOfRemovedItems;
	}
	public boolean getShouldCheckForNonPriKeyErrorValues() {
		return shouldCheckForNonPriKeyErrorValues;
	}
	public void setShouldCheckForNonPriKeyErrorValues(
			boolean shouldCheckForNonPriKeyErrorValues) {
		this.shouldCheckForNonPriKeyErrorValues = shouldCheckForNonPriKeyErrorValues;
	}
	public boolean getShouldValidateBusinessKeysData() {
		return shouldValidateBusinessKeysData;
	}
	public void setShouldValidateBusinessKeysData(
			boolean shouldValidateBusinessKeysData) {
		this.shouldValidateBusinessKeysData = shouldValidateBusinessKeysData;
	}
	public boolean getShouldRecreatePlt() {
		return shouldRecreatePlt;
	}
	public void setShouldRecreatePlt(boolean shouldRecreatePlt) {
		this.shouldRecreatePlt = shouldRecreatePlt;
	}
	public boolean getIsSavedSetOnly() {
		return isSavedSetOnly;
	}
	public void setIsSavedSetOnly(boolean isSavedSetOnly) {
		this.isSavedSetOnly = isSavedSetOnly;
	}
	public boolean getIsXMLImport() {
		return isXMLImport;
	}
	public void setIsXMLImport(boolean isXMLImport) {
		this.isXMLImport = isXMLImport;
	}
	public boolean getIsSparseImport() {
		return isSparseImport;
	}
	public void setIsSparseImport(boolean isSparseImport) {
		this.isSparseImport = isSparseImport;
	}
	public boolean getShouldValidateAfterSyncIn() {
		return shouldValidateAfterSyncIn;
	}
	public void setShouldValidateAfterSyncIn(boolean shouldValidateAfterSyncIn) {
		this.shouldValidateAfterSyncIn = shouldValidateAfterSyncIn;
	}
	public boolean getShouldValidateConcurrently() {
		return shouldValidateConcurrently;
	}
	public void setShouldValidateConcurrently(boolean shouldValidateConcurrently) {
		this.shouldValidateConcurrently = shouldValidateConcurrently;
	}
	/**
	 * Defaults to true, as does shouldPerformSequenceGen.
	 */
	public boolean getShouldPerformPKColUpdate() {
		return shouldPerformPKColUpdate;
	}
	public void setShouldPerformPKColUpdate(boolean shouldPerformPKColUpdate) {
		this.shouldPerformPKColUpdate = shouldPerformPKColUpdate;
	}
	public boolean getShouldPerformSequenceGen() {
		return shouldPerformSequenceGen;
	}
	public void setShouldPerformSequenceGen(boolean shouldPerformSequenceGen) {
		this.shouldPerformSequenceGen = shouldPerformSequenceGen;
	}
	public boolean getShouldSendSavedSetToWorkflow() {
		return shouldSendSavedSetToWorkflow;
	}
	public void setShouldSendSavedSetToWorkflow(boolean shouldSendSavedSetToWorkflow) {
		this.shouldSendSavedSetToWorkflow = shouldSendSavedSetToWorkflow;
	}
	public boolean getShouldExtendedAttrSync() {
		return shouldExtendedAttrSync;
	}
	public void setShouldExtendedAttrSync(boolean shouldExtendedAttrSync) {
		this.shouldExtendedAttrSync = shouldExtendedAttrSync;
	}
	/**
	 * Returns null until setLinkRelSync is called.
	 */
	public HashMap<Long, Long> getLinkRelSync() {
		return linkRelSync;
	}
	public void setLinkRelSync(HashMap<Long, Long> linkRelSync) {
		this.linkRelSync = linkRelSync;
	}
	public boolean getShouldCarryForward() {
		return shouldCarryForward;
	}
	public void setShouldCarryForward(boolean shouldCarryForward) {
		this.shouldCarryForward = shouldCarryForward;
	}	
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}
	public String getSavedSetName() {
		return savedSetName;
	}
	public void setSavedSetName(String savedSetName) {
		this.savedSetName = savedSetName;
	}
	public Long getTempSavedSetId() {
		return tempSavedSetId;
	}
	public void setTempSavedSetId(Long tempSavedSetId) {
		this.tempSavedSetId = tempSavedSetId;
	}
	
	public String getTempSavedSetName() {
		return tempSavedSetName;
	}
	public void setTempSavedSetName(String tempSavedSetName) {
		this.tempSavedSetName = tempSavedSetName;
	}
	public boolean getShouldAllowExternalTriggers() {
		return shouldAllowExternalTriggers;
	}
	
	public void setShouldAllowExternalTriggers(boolean shouldAllowExternalTriggers) {
		this.shouldAllowExternalTriggers = shouldAllowExternalTriggers;
	}

	public boolean getShouldAllowAlternatePrimaryKeys() {
		return shouldAllowAlternatePrimaryKeys;
	}
	
	public void setShouldAllowAlternatePrimaryKeys(boolean shouldAllowAlternatePrimaryKeys) {
		this.shouldAllowAlternatePrimaryKeys = shouldAllowAlternatePrimaryKeys;
	}
	public String getRemovedItemsSavedSetName() {
		return removedItemsSavedSetName;
	}
	public void setRemovedItemsSavedSetName(String removedItemsSavedSetName) {
		this.removedItemsSavedSetName = removedItemsSavedSetName;
	}
	public String getErrorFileName() {
		return errorFileName;
	}
	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}

	/**
	 * Starts as an empty map but becomes null if the setter is given null.
	 */
	public HashMap<Long, String> getColPositionToFNameMap() {
		return colPositionToFNameMap;
	}
	public void setColPositionToFNameMap(HashMap<Long, String> colPositionToFNameMap) {
		this.colPositionToFNameMap = colPositionToFNameMap;
	}
	/**
	 * Returns the live map; it is not rebuilt from colPositionToFNameMap, so the two can drift
	 * apart if only one is changed.
	 */
	public HashMap<String, Long> getColFNameToPositionMap() {
		return colFNameToPositionMap;
	}
	public void setColFNameToPositionMap(HashMap<String, Long> colFNameToPositionMap) {
		this.colFNameToPositionMap = colFNameToPositionMap;
	}
	/**
	 * Returns the same writer instance given to the setter, or null if none was set.
	 */
	public PrintWriter getErrorFileWriter() {
		return errorFileWriter;
	}
	public void setErrorFileWriter(PrintWriter errorFileWriter) {
		this.errorFileWriter = errorFileWriter;
	}

	/**
	 * Defaults to true, so items are added to the saved set unless a caller turns this off.
	 */
	public boolean isAddItemToSavedSet() {
		return addItemToSavedSet;
	}
	public void setAddItemToSavedSet(boolean addItemToSavedSet) {
		this.addItemToSavedSet = addItemToSavedSet;
	}

	/**
	 * Primitive long, so an unset context reads as 0, not null.
	 */
	public long getSecurityContextValue() {
		return securityContextValue;
	}

	public void setSecurityContextValue(long securityContextValue) {
		this.securityContextValue = securityContextValue;
	}
}
