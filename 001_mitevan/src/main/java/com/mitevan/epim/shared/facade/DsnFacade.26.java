package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.github.benmanes.caffeine.cache.Cache;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class DsnFacade extends BaseFacade {
	
	protected static String CLEAR_TEXT = DsnFacade.envMgr.getConfig("import.clear.text.string", "{clear}");
	/**
	 * CLEAR_TEXT must be initialised before this line, because constructAltClearText reads the
	 * static field rather than its argument. With the default "{clear}" the alternate form is
	 * "[clear]".
	 */
	protected static String ALT_CLEAR_TEXT = constructAltClearText(DsnFacade.CLEAR_TEXT);
	
	private  void createItem(Long jobId,
									   long rowNum,
									   MasterDetailObject mdo,
									   TableColumnInfo tci,
									   HashMap<Long,String> rowValues,
									   RepositoryItemFacade repositoryItemFacade,
									   HashMap<Long,String> colPositionFnameMap,
									   Bsession bsession,
									   HashMap<String,String> autoSequenceMap,
									   HashMap<String,Long> fileColNamePositionMap,
									   int orderLevel,
									   HashMap<String,ColumnData> columnDataMap,
									   HashMap<Long,Long> priKeySourceColMap,
									   HashMap<Long,HashMap<String,String>> snapshotValuesMap,
									   HashMap<String,Long> snapshotFnameParamIndexMap) throws Exception {
		getLogger().log(Level.FINE,"...insert new Item");
		CustomRepositoryItem item = new CustomRepositoryItem();
		item.setPerformDuplicateItemCheck(false);
		item.setIsMasterRepItem(true);
		item.setJobId(jobId);
		// The platform item id carries the source row number.
		item.setPltItemId(new Long(rowNum));
		item.setHasErrorInd(new Long(0));
		item.setIsDuplicate(new Long(0));
		// Record state 1 is used for inserts; updateItem sets 2.
		item.setRecordState(new Long(1L));
		item.setMessageId("");
		item.setProductionState(new Long(0));
		item.setRepositoryId(tci.getRepositoryId());
		item.setStateUpdateMsg("");
		item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
		item.setWorkflowState(new Long(0));
		item.setSyncAction(new Long(0));
		item.setTransactionId("");
		item.setFromSyncInAction(true);
		item.setMasterDetailObject(mdo);
		item.setRecordState(new Long(1L));
		HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
		HashMap<String,String> snapValuesMap = new HashMap<String,String>();
		HashMap<String,String> keyValueColumnDataMap = new HashMap<String,String>();
		HashMap<String,Long> keyValueColumnSeqMap = new HashMap<String,Long>();
		Iterator<Long> dataIter = rowValues.keySet().iterator();
		while(dataIter.hasNext()) {
			Long colPosition = dataIter.next();
			String fName = colPositionFnameMap.get(colPosition);
			if(fName != null) {
				String value = rowValues.get(colPosition);
				
				// Null must become "" before isClearText, which calls equalsIgnoreCase on the
				// value.
				if(null == value) {
	            	value = "";
	            }
	            // A cell equal to either clear-text marker, in any case, is stored as an empty
	            // value.
	            if(isClearText(value)) {
	            	value = "";
	            }
				CustomFormatAttrValue cfav = new CustomFormatAttrValue(fName,value);
				itemMap.put(fName,cfav);
				
				// Fields with a snapshot parameter index are kept as separate snapshot values. All
				// other fields are folded into the single KEY_VALUE_JSON entry.
				Long paramIndex = snapshotFnameParamIndexMap.get(fName);
				if (null != paramIndex) {
					snapValuesMap.put(fName, value);
				} else {
					keyValueColumnDataMap.put(fName, value);
				}
				
			}
		}
		
		String jsonStr = repositoryItemFacade.composeKeyValueJson(keyValueColumnDataMap,keyValueColumnSeqMap);
		// This is put after the loop, so it overrides any field with the same name.
		snapValuesMap.put("KEY_VALUE_JSON", jsonStr);
		// The snapshot map is stored before the item is saved. The auto-sequence value added to
		// snapValuesMap afterwards still shows up under this row number, because the same map
		// object is kept. A second call with the same rowNum replaces the entry.
		snapshotValuesMap.put(new Long(rowNum), snapValuesMap);
		
		// Need to insure autogen pkeys are in the ItemMap
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			// Only the first entry the iterator returns is used. With several entries, HashMap
			// gives no fixed order.
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = itemMap.get(faToFind);
			if (foundFormatAttrValue == null) {
				// The attribute is added with a null value only when the row did not supply it, so
				// a value from the row is never replaced.
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(faToFind, null);
                itemMap.put(faToFind, formatAttrValue);
			}
		}
		
		item.setItemMap(itemMap);
		item.setCreatedBy(1);
		item.setCreatedByLogin("system");
		item.setSecurityContextValue(new Long(0));
		
		// Insert
		boolean allowEventHandler = false;
		String mediaZipFileName = null;
		java.util.List<BitemSecurity> itemSecurityList = null;
		boolean needToRetrieveItemSecurityList = false;
		// The returned item replaces the local one, so values generated during the store can be
		// read from it below.
		item = repositoryItemFacade.storeItemForImport(item, false
						, allowEventHandler, mediaZipFileName
						, itemSecurityList
						, needToRetrieveItemSecurityList
						, bsession, true);
		
		// Save new auto seq value
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = (CustomFormatAttrValue)item.getItemMap().get(faToFind);
			if (foundFormatAttrValue != null) {
				snapValuesMap.put(faToFind, foundFormatAttrValue.getValue());
			}
		}
	}
	
	private  void updateItem(Long itemId,
									   Long jobId,
									   long rowNum,
									   MasterDetailObject mdo,
									   TableColumnInfo tci,
									   HashMap<Long,String> rowValues,
									   RepositoryItemFacade rif,
									   RepositoryDataFacade rdf,
									   HashMap<Long,String> colPositionFnameMap,
									   Bsession bsession,
									   HashMap<String,String> autoSequenceMap,
									   HashMap<String,Long> fileColNamePositionMap,
									   int orderLevel,
									   HashMap<String,ColumnData> columnDataMap,
									   HashMap<Long,Long> priKeySourceColMap,
									   HashMap<Long,HashMap<String,String>> snapshotValuesMap,
									   HashMap<String,Long> snapshotFnameParamIndexMap) throws Exception {
		getLogger().log(Level.FINE,"...update Item");
		BmasterRepositoryItem bmi = rdf.getItem(itemId, bsession);
		CustomRepositoryItem item = new CustomRepositoryItem(bmi);
		HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
		// Start from the attribute values currently stored in the item's XML
		ItemData itemData = new ItemData(bmi);
		Document doc = itemData.getDoc();
		List<Content> itemChildren = doc.getContent();
		for (Content itemElement : itemChildren) {
			if (itemElement instanceof Element) {
				Element elem =  (Element)itemElement;
				List<Element> itemAttrs = elem.getChildren();
				Iterator<Element> attrIter = itemAttrs.iterator();
				while (attrIter.hasNext()) {
					Element itemAttr = attrIter.next();
					String attrName = itemAttr.getName();
					String value = itemAttr.getValue();
					CustomFormatAttrValue cfav = new CustomFormatAttrValue(attrName,value);
					itemMap.put(attrName,cfav);
				}
			}
		}
		item.setPerformDuplicateItemCheck(false);
		item.setIsMasterRepItem(true);
		item.setJobId(jobId);
		item.setPltItemId(new Long(rowNum));
		item.setHasErrorInd(new Long(0));
		item.setIsDuplicate(new Long(0));
		// Record state 2 is used for updates; createItem sets 1.
		item.setRecordState(new Long(2L));
		item.setMessageId("");
		item.setProductionState(new Long(0));
		item.setRepositoryId(tci.getRepositoryId());
		item.setStateUpdateMsg("");
		item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
		item.setWorkflowState(new Long(0));
		item.setSyncAction(new Long(0));
		item.setTransactionId("");
		item.setFromSyncInAction(true);
		item.setMasterDetailObject(mdo);
		HashMap<String,String> snapValuesMap = new HashMap<String,String>();
		HashMap<String,String> keyValueColumnDataMap = new HashMap<String,String>();
		HashMap<String,Long> keyValueColumnSeqMap = new HashMap<String,Long>();
		Iterator<Long> dataIter = rowValues.keySet().iterator();
		while(dataIter.hasNext()) {
			Long colPosition = dataIter.next();
			String fName = colPositionFnameMap.get(colPosition);
			if(fName != null) {		
				String value = rowValues.get(colPosition);
				
				if(null == value) {
	            	value = "";
	            }
	            if(isClearText(value)) {
	            	value = "";
	            }
				CustomFormatAttrValue cfav = new CustomFormatAttrValue(fName,value);
				itemMap.put(fName,cfav);
				
				Long paramIndex = snapshotFnameParamIndexMap.get(fName);
				if (null != paramIndex) {
					snapValuesMap.put(fName, value);
				} else {
					keyValueColumnDataMap.put(fName, value);
				}
			}
		}
		
		String jsonStr = rif.composeKeyValueJson(keyValueColumnDataMap,keyValueColumnSeqMap);
		snapValuesMap.put("KEY_VALUE_JSON", jsonStr);
		snapshotValuesMap.put(new Long(rowNum), snapValuesMap);
		
		// Need to insure autogen pkeys are in the ItemMap
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = itemMap.get(faToFind);
			if (foundFormatAttrValue == null) {
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(faToFind, null);
                itemMap.put(faToFind, formatAttrValue);
			}
		}
		
		item.setItemMap(itemMap);
		item.setCreatedBy(1);
		item.setCreatedByLogin("system");
		item.setSecurityContextValue(new Long(0));
		
		// Update
		boolean allowEventHandler = false;
		String mediaZipFileName = null;
		java.util.List<BitemSecurity> itemSecurityList = null;
		boolean needToRetrieveItemSecurityList = false;
		item = rif.storeItemForImport(item, false
						, allowEventHandler, mediaZipFileName
						, itemSecurityList
						, needToRetrieveItemSecurityList
						, bsession, true);
		
		// Save new auto seq value
		if (null != autoSequenceMap && autoSequenceMap.size() > 0) {
			Iterator<String> autoIter = autoSequenceMap.keySet().iterator();
        	String autoKey = autoIter.next();
			String faToFind = autoSequenceMap.get(autoKey);
			CustomFormatAttrValue foundFormatAttrValue = (CustomFormatAttrValue)item.getItemMap().get(faToFind);
			if (foundFormatAttrValue != null) {
				snapValuesMap.put(faToFind, foundFormatAttrValue.getValue());
			}
		}
	}
	
	/**
	 * Braces and brackets are swapped only when the text starts with one of them, and replaceAll
	 * swaps every occurrence. Any other text comes back unchanged, so both markers are then equal.
	 */
	static private String constructAltClearText(String value) {
		String altClearText = CLEAR_TEXT;
		if (altClearText.startsWith("{")) {
			altClearText = altClearText.replaceAll("\\{", "\\[");
			altClearText = altClearText.replaceAll("\\}", "\\]");
		} else if (altClearText.startsWith("[")) {
			altClearText = altClearText.replaceAll("\\[", "\\{");
			altClearText = altClearText.replaceAll("\\]", "\\}");
		}
		return altClearText;
	}
	
	/**
	 * The value must not be null; callers replace null with "" first.
	 */
	static private boolean isClearText(String value) {
		boolean retValue = false;
		
		if (value.equalsIgnoreCase(CLEAR_TEXT) || value.equalsIgnoreCase(ALT_CLEAR_TEXT)) {
			retValue = true;
		}
      return retValue;
  }
	
	/*
	 *  Maps each primary key number of TableColumnInfo.priKeyNames to the
	 *  source column position of that key's attribute so it can be used quickly later
	 */
	private HashMap<Long,Long> composePriKeySourceColMap(TableColumnInfo tci,HashMap<String,ColumnData> columnDataMap) throws Exception {
		HashMap<Long,Long> priKeySourceColMap = new HashMap<Long,Long>();
		
		if (tci != null) {
			// Primary key names are numbered from 1 to n. Every name must have an entry in
			// columnDataMap, since its ColumnData is dereferenced. A null tci gives an empty map.
			int numPkeys = tci.getPriKeyNames().size();
			for (int i=1; i<= numPkeys; i++) {
				Long key = new Long(i);
				String pkName = (String)tci.getPriKeyNames().get(key);
				ColumnData cData = (ColumnData)columnDataMap.get(pkName);
				// This may be null when the key column is not in the file. isNewRowCache then
				// skips that key's lookup.
				Long colPosition= cData.getSourceColumnPosition();
				priKeySourceColMap.put(key,colPosition);
			}
			return priKeySourceColMap;
		} else {
			return priKeySourceColMap;
		}
	}
		
	/*
	 * Most of the data to compose the ColumnData objects is in TableColumnInfo.
	 * The columns 'src1' and 'src2' are skipped.
	 */
	private void constructColumnDataMap(TableColumnInfo tci,
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			HashMap<String,BformatAttr> columnMap,
			HashMap<String,ColumnData> columnDataMap) throws Exception {
		
		// A map created here stays local. Results reach the caller only through a map it passes
		// in.
		if (null == columnDataMap) {
			columnDataMap = new HashMap<String,ColumnData>();
		}
		
		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while(colIter.hasNext()) {
			String fName = colIter.next();
			if(fName.equals("src1") || fName.equals("src2")) {
				continue;
			}	
			ColumnData colData = new ColumnData();

			colData.setFname(fName);
			colData.setName((String)tci.getColumnFnameNameMap().get(fName));

			// Only whether this map is present decides the path. With it, positions come from
			// importOptions keyed by fName. Without it, they come from the source name in tci,
			// with the table position found by display name.
			if (fileColPositionNameMap != null) {
				Long tablePosition = (Long)tci.getColumnNamePositionMap().get(fName);
				Long filePosition = (Long)importOptions.getColFNameToPositionMap().get(fName);
				colData.setSourceName((String)importOptions.getColPositionToFNameMap().get(filePosition));
				colData.setSourceColumnPosition(filePosition);
				colData.setTableColumnPosition(tablePosition);
			} else {
				// The source name must be in the cache here, because the upper-case retry below
				// dereferences it.
				colData.setSourceName((String)tci.getColFnameSourceNameMap().getIfPresent(fName));
				Long sourceColPosition = (Long)fileColNamePositionMap.get(colData.getSourceName());
				if (null == sourceColPosition) {
					// Retrying in upper case lets headers stored in upper case still match.
					sourceColPosition = fileColNamePositionMap.get(colData.getSourceName().toUpperCase());
				}
				colData.setSourceColumnPosition(sourceColPosition);
				colData.setTableColumnPosition((Long)tci.getColumnNamePositionMap()
						.get(colData.getName()));
			}

			// Now get datatype
			if (columnMap != null && columnMap.size() > 0) {
				// The datatype is matched by source name, exact first and then upper case. It is
				// left unset when neither matches.
				BformatAttr fa = columnMap.get(colData.getSourceName());
				if (fa == null) {
					fa = columnMap.get(colData.getSourceName().toUpperCase());
				}
				
				if (fa != null) {
					colData.setDataType(fa.getDataType());
				}
			}

			// Overflow tables are processed after the main table, so a repeated fName keeps the
			// last table's column data.
			columnDataMap.put(fName,colData);
		}
	}
	
	private HashMap<String,ColumnData> composeColumnDataMap(TableColumnInfo tci, 
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			HashMap<String,BformatAttr> columnMap) throws Exception {

		HashMap<String,ColumnData> columnDataMap = new HashMap<String,ColumnData>();
		
		if (tci != null) {
			constructColumnDataMap(tci,importOptions,fileColPositionNameMap,
					fileColNamePositionMap,columnMap,columnDataMap);
			// Overflow tables add their columns into the same map as the main table.
			if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
				Iterator<TableColumnInfo> iter = tci.getOverflowTciList().iterator();
				while (iter.hasNext()) {
					TableColumnInfo aTci = (TableColumnInfo)iter.next();
					constructColumnDataMap(aTci,importOptions,
							fileColPositionNameMap,
							fileColNamePositionMap,columnMap,columnDataMap);
				}
			} else {
				return columnDataMap;
			}
		} 

		return columnDataMap;
	}
	
	/**
	 * This repeats the steps of constructColumnDataMap, but takes a sorted attribute map and
	 * requires a non-null columnDataMap.
	 */
	private void setupColumnDataMap(TableColumnInfo tci,
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			TreeMap<String,BformatAttr> columnMap,
			HashMap<String,ColumnData> columnDataMap) {
		
		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while(colIter.hasNext()) {
			String fName = colIter.next();
			if(fName.equals("src1") || fName.equals("src2")) {
				continue;
			}	
			ColumnData colData = new ColumnData();

			colData.setFname(fName);
			colData.setName((String)tci.getColumnFnameNameMap().get(fName));

			if (fileColPositionNameMap != null) {
				Long tablePosition = (Long)tci.getColumnNamePositionMap().get(fName);
				Long filePosition = (Long)importOptions.getColFNameToPositionMap().get(fName);
				colData.setSourceName((String)importOptions.getColPositionToFNameMap().get(filePosition));
				colData.setSourceColumnPosition(filePosition);
				colData.setTableColumnPosition(tablePosition);
			} else {
				colData.setSourceName((String)tci.getColFnameSourceNameMap().getIfPresent(fName));
				Long sourceColPosition = (Long)fileColNamePositionMap.get(colData.getSourceName());
				if (null == sourceColPosition) {
					sourceColPosition = fileColNamePositionMap.get(colData.getSourceName().toUpperCase());
				}
				colData.setSourceColumnPosition(sourceColPosition);
				colData.setTableColumnPosition((Long)tci.getColumnNamePositionMap()
						.get(colData.getName()));
			}

			// Now get datatype
			if (columnMap != null && columnMap.size() > 0) {
				BformatAttr fa = (BformatAttr)columnMap.get(colData.getSourceName());
				if (fa == null) {
					fa = (BformatAttr)columnMap.get(colData.getSourceName().toUpperCase());
				}
				
				if (fa != null) {
					colData.setDataType(fa.getDataType());
				}
			}

			columnDataMap.put(fName,colData);
		}
	}
	
	private HashMap<String,ColumnData> composeColumnDataFromTreeMap(TableColumnInfo tci, 
			ImportOptionsObj importOptions,
			HashMap<Long,String> fileColPositionNameMap,
			HashMap<String,Long> fileColNamePositionMap,
			TreeMap<String,BformatAttr> columnMap) throws Exception {

		HashMap<String,ColumnData> columnDataMap = new HashMap<String,ColumnData>();
		
		if (tci != null) {
			this.setupColumnDataMap(tci,importOptions,fileColPositionNameMap,
					fileColNamePositionMap,columnMap,columnDataMap);
			if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
				Iterator<TableColumnInfo> iter = tci.getOverflowTciList().iterator();
				while (iter.hasNext()) {
					TableColumnInfo thisTci = iter.next();
					this.setupColumnDataMap(thisTci,importOptions,
							fileColPositionNameMap,
							fileColNamePositionMap,columnMap,columnDataMap);
				}
			} else {
				return columnDataMap;
			}
		} 

		return columnDataMap;
	}
	
	/**
	 * For each link relation in which this node is a child, this maps "ParentId" + lrId (for
	 * example "ParentId7") to the parent's last new record line number. Every parent ICD must be
	 * present in the map.
	 */
	private HashMap<String,Long> getParentRecordNums(ICDNodeObj icdNodeObj,
			HashMap<Long,TableColumnInfo> importConfigUpdatesTableMap) {
		HashMap<String,Long> retMap = new HashMap<String,Long>();
		ArrayList<Long> lrList = icdNodeObj.getIAmChildinLRList();
		if (null != lrList && lrList.size() > 0) {
			Iterator<Long> iter = lrList.iterator();
			while (iter.hasNext()) {
				Long lrId = (Long)iter.next();
				HashMap<Long,Long> linkRelParentIcdMap = icdNodeObj.getLinkRelParentIcdMap();
				Long parentIcdId = linkRelParentIcdMap.get(lrId);
				TableColumnInfo parentTci = importConfigUpdatesTableMap.get(parentIcdId);
				retMap.put(new StringBuilder("ParentId").append(lrId).toString()
						,new Long(parentTci.getLastNewRecordLineNum()));
			}
			return retMap;
		} else {
			return retMap;
		}
	}
	
	/**
	 * Returns 0 when there is no parent, meaning parentIcd is null or not positive.
	 */
	private long getParentRecordNum(HashMap<Long,TableColumnInfo> importConfigUpdatesTableMap
			,TableColumnInfo tci) {
		long retValue = 0L;
		
		Long parentIcdId = tci.getParentIcd();
		if (null != parentIcdId && parentIcdId > 0) {
			TableColumnInfo parentTci = importConfigUpdatesTableMap.get(parentIcdId);
			retValue = parentTci.getLastNewRecordLineNum();
		}
		return retValue;
	}
	
	/* isNewRowCache - if it is a new row set up the key to check for sourceFile rows that might come later that are the same
	 * returns boolean
	 * pkCache -  key = everything prepended to value.
	 *             value = the line num so it is possible to derive the rowNum for the existing value for update.
	 */
	private boolean isNewRowCache(Long icdId,TableColumnInfo tci, HashMap<Long,String> rowValues,
			 long rowNum,HashMap<String, String> autoSequenceMap,HashMap<String, Long> fileColNamePositionMap,
			String levelStr,Cache<String, String> pkCache,HashMap<String,ColumnData> columnDataMap
			,HashMap<Long,Long> priKeySourceColMap,StringBuffer keyRowNum) throws Exception {
		boolean isNew = true;
		String value = null;
		String thisPkeyValue = new StringBuilder().append(icdId.longValue()).toString();
		int numPkeys = tci.getPriKeyNames().size();	
		
		for (int i=1; i<=numPkeys; i++) {
			Long key = new Long(i);
			String pkName = (String)tci.getPriKeyNames().get(key);
			Long colPosition = priKeySourceColMap.get(key);
			if (colPosition != null) {
				value = (String)rowValues.get(colPosition);
				value = adjustAutoSequence(value,(levelStr + pkName),(rowNum + 1),autoSequenceMap
					,tci.getPriKeyJoinToAutoGenList());
			}
			
			thisPkeyValue = new StringBuilder(thisPkeyValue).append(getPKToken(key)).append(value).toString();
		}
		
		// A key absent from the cache, whether never seen or no longer held, counts as new and is
		// recorded. A key already present marks the row as a repeat, and the earlier line number
		// is handed back through keyRowNum.
		String existingValue = pkCache.getIfPresent(thisPkeyValue);
		
		if (null != existingValue) {
			isNew = false;
			// This appends rather than replaces, so the caller should pass an empty buffer to read
			// back just the line number.
			keyRowNum.append(existingValue);
		} else {
			pkCache.put(thisPkeyValue, new StringBuilder().append((rowNum + 1)).toString());
		}

		return isNew;
	}
	
}
