package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.google.gson.Gson;
import java.io.PrintWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

public class CatalogExportEngine {

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
	
	protected Bsession bsession;
	private Long jobId;
	
	protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;
	protected boolean exportItemStateField = true;
	
	protected int exportFileFormat = 0;
	
	/**
	 * The separator and row delimiter are read from config once, when the class loads. A config
	 * change takes effect only after a restart.
	 */
	protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
	protected static final String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));
	
	protected static final String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
	
	protected HashMap<Long, BuserPrefLevel> linkedLevelOrderMap = null;
	protected HashMap<Long, List<BformatAttr>> linkedLevelMap = null;
	
	protected void exportItemDataJSON(
		CustomRepositoryItem itemData, 
		PrintWriter exportFileWriter1, 
		HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap1,
		ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumns,
		HashMap<Long, String> extendedAttrColumns,
		HashMap<Long, HashMap<String, String>> extendedAttrData,
		boolean useMultipleOutputFiles,
		org.hibernate.Session session,
		Connection conn
	) throws Exception 
	{
		
		Gson gson = new Gson();
		LinkedHashMap <String, String> lhm = new LinkedHashMap<String, String>();
		// State fields are written when exportItemStateField is set or the config says "All". The
		// config value "ItemId" writes only the item id. Any other value, including the default
		// "None", writes no state fields. Because this is a LinkedHashMap, JSON keys keep
		// insertion order, and putting an existing key again keeps its first position.
		if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")){
			lhm.put("ItemId", formatJson(itemData.getItemId()));
			lhm.put("RepositoryId", formatJson(itemData.getRepositoryId()));
			lhm.put("HasErrorInd", formatJson(itemData.getHasErrorInd()));
			lhm.put("IsDuplicate", formatJson(itemData.getIsDuplicate()));		
			lhm.put("RecordState", formatJson(itemData.getRecordState()));		
			lhm.put("ProductionState", formatJson(itemData.getProductionState()));
			lhm.put("ItemId", formatJson(itemData.getItemId()));
		}else if(!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")){
			lhm.put("ItemId", formatJson(itemData.getItemId()));
		}
		BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId);
		Iterator<CustomFormatAttrLanguage> iter;
		if (exportAttributeList != null) {
			iter = exportAttributeList.iterator();
			while (iter.hasNext()) {
				boolean included = true;
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				String languageExt = getLanguageExt(cfal.getLanguage()); 
				// A positive id is a regular attribute and is filtered by the dynamic attribute. A
				// zero or negative id is an item state field and is always written.
				if (attr.getFormatAttrId().intValue() > 0) {
					included = okToInclude(dynamicAttr, attr);					
					if(included) {
						Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);
						if (!attr.getDataType().equalsIgnoreCase("MEDIA")) {
							lhm.put(formatJson(attr.getName()), formatJson(attrVal));
						} else {
							// An empty or null media value is written as an empty string, not as
							// media JSON.
							if (attrVal == null || attrVal.toString().length() == 0) {
								lhm.put(formatJson(attr.getName()), "");
							} else {
								lhm.put(formatJson(attr.getName()), getMediaDataJson(attrVal.toString()));
							}
						}
					}
				} else {
					lhm.put(formatJson(attr.getName()), getItemStateDataJson(attr.getFormatAttrId(), 1, itemData, conn));					
				}
			}
		}	
		
		// add extended attributes to export row
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
			// An item with no extended data gets no extended keys, so rows can differ in their key
			// sets.
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if (dataMap != null) {
				Long colNum;
				String colName;
				String value;				
				Iterator<Long> iter0 = extendedAttrColumns.keySet().iterator();
				while (iter0.hasNext()) {
					colNum = iter0.next();
					colName = extendedAttrColumns.get(colNum);
					value = dataMap.get(colName);
					lhm.put(formatJson(colName), formatJson(value));
				}
			}	
		}
		
		Object attrVal = null;
		if (dynamicAttr != null) {
			Hashtable<String, PrintWriter> fileWriterMap = ExportJobSetting.getInstance().getFileWriterMap(jobId);
			attrVal = getItemDataVal(dynamicAttr.getFormatAttrId(), itemData, null);
			if (attrVal != null && attrVal.toString().length() > 0) {
				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance().getDynamicControlValueMap(jobId);  
			    // From here on, the item row goes to the file for its dynamic control value
			    // instead of the main file. The item count for the main file is lowered to match.
			    exportFileWriter1 = getDynamicFileWriter(attrVal.toString(), fileWriterMap, dynamicAttr, dynamicControlValueMap);
				ExportJobSetting.getInstance().decrementItemCountInMainFile(jobId);
				Object dynamicAttrAssignment = dynamicControlValueMap.get(attrVal.toString());				
				if (dynamicAttrAssignment != null && dynamicAttrAssignment instanceof ArrayList<?>) {
					ArrayList<BformatAttr> dynamicAttrList = dynamicControlValueMap.get(attrVal.toString());
					String langExt = ExportJobSetting.getInstance().getSelectedLanguageExt(jobId);
					if (dynamicAttrList != null) {
						Iterator<BformatAttr> it = dynamicAttrList.iterator();
						while (it.hasNext()) {
							String langExtToUse = null;
							BformatAttr fa = it.next();
							// Only attributes that support multiple languages are read with the
							// selected language extension. All others use no extension.
							if(fa.getMultiLangSupportInd() != null && fa.getMultiLangSupportInd().intValue() == 1){
								langExtToUse = langExt;
							}
							Object dynAttrVal = getItemDataVal(fa.getFormatAttrId(), itemData, null, null, langExtToUse);
							if(!fa.getDataType().equalsIgnoreCase("MEDIA")){
								lhm.put(formatJson(fa.getName()), formatJson(dynAttrVal));
							}else{
								if(dynAttrVal == null || dynAttrVal.toString().length() == 0){
									lhm.put(formatJson(fa.getName()), "");
								}else{
									lhm.put(formatJson(fa.getName()), getMediaDataJson(dynAttrVal.toString()));
								}
							}
						}
					}
				}
			}
		}

		OrderedHashMap<Long, ArrayList<String>> additionalColumnRowMap = null;
		boolean doAdditionalCols = false;
		// Only the first map in additionalColumns is used. When it is missing or empty, a single
		// empty row is used in its place, keyed 0.
		if (additionalColumns != null && additionalColumns.size() > 0) {
			additionalColumnRowMap = additionalColumns.get(0);
			doAdditionalCols = true;
		}
		if (additionalColumnRowMap == null || additionalColumnRowMap.size() <= 0) {
			additionalColumnRowMap = new OrderedHashMap<Long, ArrayList<String>>();
			additionalColumnRowMap.put(new Long(0), new ArrayList<String>());
		}		
		Iterator<ArrayList<String>> additionalColumnRowIterator = additionalColumnRowMap.getOrderedValueList().iterator();
		ArrayList<String> curAdditionalColumnList = null; 
		if (doAdditionalCols) {
			ArrayList<String> additionalColumn = ExportJobSetting.getInstance().getAdditionalColumns(jobId);
			if (additionalColumn != null && additionalColumn.size() > 0) {				
				while (additionalColumnRowIterator.hasNext()) {
					curAdditionalColumnList = additionalColumnRowIterator.next(); 
					// Values are applied only when the row has exactly as many entries as there
					// are additional column names. When several rows match, they write the same
					// keys, so the last matching row wins.
					if (curAdditionalColumnList != null && curAdditionalColumnList.size() > 0 && additionalColumn.size() == curAdditionalColumnList.size()) {
						for (int i = 0; i < curAdditionalColumnList.size(); i++) {
							String attrName = additionalColumn.get(i);
							String attrValue = curAdditionalColumnList.get(i);
							lhm.put(formatJson(attrName), formatJson(attrValue));
						}
					}										
				}				
			}
		}
		if(linkedLevelMap != null && linkedLevelMap.size() > 0){
			// Levels are looked up by keys 1..n in order. Each level's values are read with the
			// prefix "L_<linkRelationshipId>:", for example "L_7:" for relationship 7.
			for(int i = 1; i <= linkedLevelOrderMap.size(); i++){				
				BuserPrefLevel upl = linkedLevelOrderMap.get(new Long(i));
				List<BformatAttr> linkedAttrList = linkedLevelMap.get(upl);
				String prefix = "L_"+upl.getBlinkRelationship().getLinkRelationshipId().intValue()+":";				
				Iterator<BformatAttr> iterA = linkedAttrList.iterator();
				while(iterA.hasNext()){
					BformatAttr attr = iterA.next();
					attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, prefix, null);
					lhm.put(formatJson(attr.getName()), formatJson(attrVal));
				}				
			}		
			
		}
		
		// write main item file
		writeExportFileJSON(gson.toJson(lhm), exportFileWriter1);

		// write link files
		if (exportLinksFileWriterMap1 != null && exportLinksFileWriterMap1.size() > 0) {
			exportLinkData(itemData, exportLinksFileWriterMap1, session);
		}
		
	}

	/**
	 * This is synchronized so that only one writer is created per dynamic control value. A new
	 * file gets its header row written and flushed before any item is written to it. Later calls
	 * reuse the writer cached for the job.
	 */
	private synchronized PrintWriter getDynamicFileWriter(
			String dynamicControlValue,
			Hashtable<String, PrintWriter> fileWriterMap,
			BformatAttr dynamicAttr,
			Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap) throws Exception {
		
		PrintWriter returnWriter = null;
		logger.log(Level.INFO, "Enter");
		if (fileWriterMap == null) {
			fileWriterMap = new Hashtable<String, PrintWriter>();
		}
		returnWriter = fileWriterMap.get(dynamicControlValue);
		if (returnWriter == null) {
			String fileExt = "csv";
			// Export format 2 gives an .xml file; every other format gives .csv.
			if(exportFileFormat == 2){
				fileExt = "xml";
			}
			returnWriter = createExportWriter(dynamicControlValue+"."+fileExt);
			fileWriterMap.put(dynamicControlValue, returnWriter);
			ExportJobSetting.getInstance().setFileWriterMap(jobId, fileWriterMap);
			
			StringBuffer sbuff = new StringBuffer();
			sbuff = addItemStateToHeader(sbuff);
			sbuff = addAttrsToHeader(sbuff, dynamicAttr);
			sbuff = addAdditionalColsToHeader(sbuff, ExportJobSetting.getInstance().getAdditionalColumns(jobId));
			sbuff = addExtendedColsToHeader(sbuff, ExportJobSetting.getInstance().getExtendedAttrColumns(jobId));

			dynamicControlValueMap = retrieveDynamicAttrs(dynamicAttr, dynamicControlValueMap, dynamicControlValue);
			sbuff = addDynamicColsToHeader(sbuff, dynamicControlValueMap.get(dynamicControlValue), jobId);

			// add row delimeter
			sbuff.append(rowDelimeter);
			writeExportFile(sbuff.toString(), returnWriter);
			flushExportFile(returnWriter);
		}
		logger.log(Level.INFO, "Exit");
		return returnWriter;
	}
	
	private void exportLinkData(CustomRepositoryItem itemData,
			HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap1,
			org.hibernate.Session session) throws Exception {		
		
		BuserPreference childUserPreference = null;
		BtextSearchConfig textSearchConfig = null;				
		boolean doTextMarkUp = false;  
		SearchCriteria singleFilter = null;
		SortCriteria singleSort = null;
		boolean getTotalInd = true;
		int startRow = 1;
		// Link children are fetched in pages of 1000 rows.
		int endRow = 1000;
		
		HashMap<Long, String> parentPriKeyData = getPrimaryKeyValueList(itemData);
				
		Iterator<BlinkRelationship> iter = exportLinksFileWriterMap1.keySet().iterator();
		while (iter.hasNext()) {
			// Rows for one link relationship are collected here and written and flushed in a
			// single call once paging for that relationship ends.
			StringBuffer sb = new StringBuffer();
			BlinkRelationship lr = iter.next();
			PrintWriter writer = exportLinksFileWriterMap1.get(lr);
			CustomRepositoryItemList childDataList = null;
			HashMap<Long, String> childPriKeyData = null;
			boolean done = false;
			long totalItems=1;
			// each link relationship is paged from its first row
			startRow = 1;
			endRow = 1000;
			while(!done) {
				
				childDataList = repositoryLinkFacade.getLinkedChildItemList(itemData, lr, childUserPreference, false, textSearchConfig, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
				
				totalItems = childDataList.getTotalRows();
				startRow = endRow + 1;
				endRow+=1000;
				
				// The page just read is still written below even after done is set. For 2500 total
				// rows, reads cover 1-1000, 1001-2000 and 2001-3000; after the third, startRow is
				// 3001, which is past 2500, so the loop stops. An empty page also stops it.
				if(childDataList==null || childDataList.getItems() == null || childDataList.getItems().size()==0 || startRow>totalItems){
					done = true;
				}
				if (childDataList != null && childDataList.getItems() != null) {
					Iterator<CustomRepositoryItem> childIter = childDataList.getItemsCustomRepostoryItemList().iterator();
					while (childIter.hasNext()) {
						CustomRepositoryItem cri = childIter.next();
						childPriKeyData = getPrimaryKeyValueList(cri);
						
						String value = null;
						// Primary key values are keyed 1..n. Each row holds the parent key
						// columns, then the child key columns, with a separator after every value,
						// including the last one.
						for (int i = 0; i < parentPriKeyData.size(); i++) {
							value = parentPriKeyData.get(new Long(i+1));
							sb.append(format(value));
							sb.append(fieldSeparator);
						}
						for (int i = 0; i < childPriKeyData.size(); i++) {
							value = childPriKeyData.get(new Long(i+1));
							sb.append(format(value));
							sb.append(fieldSeparator);
						}
						sb.append(rowDelimeter);
					}		
				}
			}
			writeExportFile(sb.toString(), writer);
			flushExportFile(writer);
		}		
		
	}
	
	/**
	 * With infoFlag 0, this returns the header name for the state field. Otherwise it returns the
	 * item's value. A nonzero flag with a null item returns null, and so does an id not listed
	 * here.
	 */
	public static String getItemStateData(Long formatAttrId, int infoFlag, CustomRepositoryItem itemData, Connection conn) {

		int formatId = formatAttrId.intValue();
		String key;
		String retStr = null;
		
		// A header request (infoFlag 0) does not need an item, so itemData may be null in that
		// case.
		if ((infoFlag != 0) && (itemData == null)) {
			return null; // no data to export, don't do anything
		}
		
		switch(formatId){
			case -100:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND");
				} else {
					retStr = format(itemData.getHasErrorInd());
				}
				break;
			case -101:	
				if (infoFlag == 0) {
					retStr = format("IS_DUPLICATE");
				} else {									
					retStr = format(itemData.getIsDuplicate());
				}
				break;
			case -103:
				if (infoFlag == 0) {
					retStr = format("TRANSACTION_ID");
				} else {					
					retStr = format(itemData.getTransactionId());
				}
				break;
			case -102:
				if (infoFlag == 0) {
					retStr = format("MESSAGE_ID");
				} else {
					retStr = format(itemData.getMessageId());
				}
				break;
			case -106:
				if (infoFlag == 0) {
					retStr = format("ITEM_ID");
				} else {
					retStr = format(itemData.getItemId());
				}
				break;
			case -104:
				if (infoFlag == 0) {
					retStr = format("CREATION_DATETIME");
				} else {
					if (itemData.getCreationDatetime() != null) {
						// Dates are written as yyyy-MM-dd HH:mm:ss. A null date leaves the result
						// null, not an empty string.
						SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateStr = formatDateTime.format(itemData.getCreationDatetime());
						retStr = format(dateStr);
					}
				}
				break;					
			case -105:
				if (infoFlag == 0) {
					retStr = format("LAST_UPDATE_DATETIME");
				} else {
					if (itemData.getLastUpdateDatetime() != null) {
						SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateStr = formatDateTime.format(itemData.getLastUpdateDatetime());
						retStr = format(dateStr);
					}
				}
				break;	
			case -107:
				if (infoFlag == 0) {
					retStr = format("CREATED_BY");
				} else {
					// The login is taken from the cache first and read through conn only when the
					// cache has none. The value has the form "<user id>: <login>".
					String login = DataCacheManager.getUserLogin(new Long(itemData.getCreatedBy()));
					if (login == null || login.length() == 0) {
						login = getUserLogin(new Long(itemData.getCreatedBy()), conn);
					}
					retStr = "" + itemData.getCreatedBy() + ": " + format(login);
				}
				break;	
			case -108:
				if (infoFlag == 0) {
					retStr = format("LAST_UPDATE_BY");
				} else {
					String login = DataCacheManager.getUserLogin(new Long(itemData.getLastUpdateBy()));
					if (login == null || login.length() == 0) {
						login = getUserLogin(new Long(itemData.getLastUpdateBy()), conn);
					}
					retStr = "" + itemData.getLastUpdateBy() + ": " + format(login);
				}
				break;
			case -109:
				if (infoFlag == 0) {
					retStr = format("EXTERNAL_SESSION_INFO");
				} else {
					retStr = format(itemData.getExternalSessionInfo());
				}
				break;	
			case -111:
				if (infoFlag == 0) {
					retStr = format("RECORD_STATE");
				} else {		
					retStr = format(itemData.getRecordState());
				}
				break;	
			case -112:
				if (infoFlag == 0) {
					retStr = format("PRODUCTION_STATE");
				} else {				
					retStr = format(itemData.getProductionState());
				}	
				break;
			case -113:
				if (infoFlag == 0) {
					retStr = format("WORKFLOW_STATE");
				} else {									
					retStr = format(itemData.getWorkflowState());
				}
				break;	
			case -115:
				if (infoFlag == 0) {
					retStr = format("ATTR_LAST_UPDATE_DATETIME");
				} else {
					if (itemData.getAttrLastUpdateDatetime() != null) {
						SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateStr = formatDateTime.format(itemData.getAttrLastUpdateDatetime());
						retStr = format(dateStr);
					}
				}
				break;	
			case -116:
				if (infoFlag == 0) {
					retStr = format("ATTR_LAST_UPDATE_BY");
				} else {					
					String login = DataCacheManager.getUserLogin(new Long(itemData.getAttrLastUpdateBy()));
					if (login == null || login.length() == 0) {
						login = getUserLogin(new Long(itemData.getAttrLastUpdateBy()), conn);
					}
					retStr = "" + itemData.getAttrLastUpdateBy() + ": " + format(login);
				}
				break;
			case -117:
				if (infoFlag == 0) {
					retStr = format("OVERALL_ERROR_IND");
				} else {
					retStr = format(itemData.getOverallErrorInd());	
				}
				break;		
			case -118:
				if (infoFlag == 0) {
					retStr = format("VALIDATION_LEVEL_IND");
				} else {
					retStr = format(itemData.getValidationLevelInd());
				}
				break;	
			case -119:
				if (infoFlag == 0) {
					retStr = format("GLOBAL_IND");
				} else {									
					retStr = format(itemData.getGlobalInd());
				}
				break;
				
			case -141:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_1");
				} else {
					retStr = format(itemData.getHasErrorInd1());
				}
				break;
			case -142:	
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_2");
				} else {									
					retStr = format(itemData.getHasErrorInd2());
				}
				break;
			case -143:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_3");
				} else {					
					retStr = format(itemData.getHasErrorInd3());
				}
				break;
			case -144:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_4");
				} else {
					retStr = format(itemData.getHasErrorInd4());
				}
				break;
			case -145:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_5");
				} else {
					retStr = format(itemData.getHasErrorInd5());
				}
				break;
			case -802:	
				if (infoFlag == 0) {
					retStr = format("OWNER");
				} else {
					// The owner value is read from the item map under the key "F_-802", not from a
					// getter.
					key = "F_-802";
					CustomFormatAttrValue cfav = (CustomFormatAttrValue) itemData.getItemMap().get(key);    			 
					retStr = format(cfav.getValue());
				}
				break;	
		}
		
		return retStr;
	}
}
