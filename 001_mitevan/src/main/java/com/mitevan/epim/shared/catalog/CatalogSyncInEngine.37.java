package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeJoinCol;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.github.benmanes.caffeine.cache.Cache;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CatalogSyncInEngine{
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	
	protected  Bsession bsession;;
	
	

	//================================= JSON CLASSES ============================================	
	private class JsonRecord{
		HashMap<String, String> parentRecIdMap = new HashMap<String, String>();
		Long adjustedRecId = null;
		long thisRecId = 0L;
		Long thisItemId = null;
		HashMap<String, HashMap<String, String>> recordValues = null;
		CustomRepositoryItem thisCri = null;
		Long importStatus = null;
		String statusMsg = "";
		String senderUID = "";
	}

	private class JsonNode{
		String nodeName = "";
		HashMap<String, JsonRecord> recordList = null;
	}

	private class JSONHandler{
		 private RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
		 private RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
		 private RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
		 private ImportOptionsObj importOptions = null;

		 private HashMap<String, String > autoSequenceMap  = null;
		 private HashMap<String, JsonNode> nodeValuesMap = new HashMap<String, JsonNode> ();

		 private HashMap<String,String> langsToImportMap = null; 
		 private HashMap<String, ICDNodeObj> lrICDNodeMap = null;
		 private HashMap<String, Long> currentRecordNumMap = null;
		 private HashMap<Long, BimportConfigDetail> icdIdIcdMap = null;
		 private HashMap<String, TableColumnInfo> linkRelTableMap = null;
		 private String defaultLangExt = "en";
		 private boolean useItemId;

		 Cache<String, String> pkCache;
		 
		 int numInserts;
		 int numUpdates;
		 PreparedStatement savedSetSt;

		 
		 /**
		  * Returns the parent's value for one child join column, read in the default language.
		  * Only the first link relationship this node is a child in is considered, and the first
		  * join column whose child name matches, ignoring case, wins. Returns "" when the node,
		  * the relationship or the parent record is not found.
		  */
		 private String getParentJoinValue(String nodeName, TableColumnInfo tci, HashMap<String, String> parentRecIdMap, String childJoinColFname) throws Exception{
			 String retValue = "";
			 
			 logger.log(Level.FINE,"enter ");
			 
			 BimportConfigDetail parentIcd = null;
			 ICDNodeObj thisNodeObj = lrICDNodeMap.get(nodeName);
			 if(thisNodeObj != null){
				 ArrayList<Long> lrListIamChildIn = thisNodeObj.getIAmChildinLRList();
				 if(lrListIamChildIn != null && lrListIamChildIn.size() > 0){
					 Long lrId = lrListIamChildIn.iterator().next();
					 BlinkRelationship lr = (BlinkRelationship)rlf.getLinkRelationship(lrId, bsession);
					 Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
					 ArrayList<ICDNodeJoinCol> joinColList = (ArrayList)thisNodeObj.getJoinColsMap().get(parentRepoId);
					 Iterator<ICDNodeJoinCol> iter = joinColList.iterator();
					 boolean found = false;
					 while(iter.hasNext() && !found){
						 ICDNodeJoinCol jCol = iter.next();
						 if(jCol.getChildJoinColFname().equalsIgnoreCase(childJoinColFname)){
							 found = true;
							 Long parentIcdId = (Long)thisNodeObj.getLinkRelParentIcdMap().get(jCol.getLinkRelId());
							 parentIcd = icdIdIcdMap.get(parentIcdId);
							 String lrName = parentIcd.getShortName();
							 JsonNode parentNode = nodeValuesMap.get(lrName);
							 if(parentNode != null &&  parentNode.recordList != null){
								 // parentRecIdMap is keyed by the parent node's short name and
								 // holds the record id of the parent record this record was nested
								 // under.
								 JsonRecord parentRec = parentNode.recordList.get(parentRecIdMap.get(lrName));
								 // A parent that duplicated an earlier key was never stored, so
								 // its values are read from the record it was merged into.
								 if(parentRec.adjustedRecId != null){
									 parentRec = parentNode.recordList.get("" + parentRec.adjustedRecId);
								 }
								 TableColumnInfo parentTci = linkRelTableMap.get(lrName);
								 String parentAttrName = (String)parentTci.getColumnFnameNameMap().get(jCol.getParentJoinColFname());
								 HashMap<String, String> parentAttrValues = (HashMap<String, String>)parentRec.recordValues.get(parentAttrName);
								 retValue = parentAttrValues.get(defaultLangExt);
								 logger.log(Level.FINE,"parentAttrName: " + parentAttrName + " parentValue: " + retValue);
							 }
						 }
					 }
				 }
			 }
			 logger.log(Level.FINE,"exit ");
			 
			 return retValue;
		 }


		 /**
		  * Does not record the number it returns. It gives 1 when the node has no number yet,
		  * otherwise the last one plus 1, so 4 gives 5.
		  */
		 private Long getNextRecordNum(String nodeName){
			 Long retValue = new Long(1);
			 Long lastRecordNum = currentRecordNumMap.get(nodeName);
			 if(lastRecordNum != null){
				 retValue = new Long(lastRecordNum + 1);
			 }
			 return retValue;
		 }

		
		 /**
		  * Copies every join column value from the already stored parent item into the child's
		  * item map and its record values. Parents must therefore be stored before their children.
		  * A parent that has no stored item yet, or whose value is null or empty, leaves the child
		  * column as it was.
		  */
		 private void fillInParentJoinConditionValues(String nodeName, TableColumnInfo tci, HashMap<String, CustomFormatAttrValue> itemMap, JsonRecord aRec) throws Exception{
			 logger.log(Level.FINE,"enter ");
			 HashMap<String, String> parentRecIdMap = aRec.parentRecIdMap;
			 
			 BimportConfigDetail parentIcd = null;
			 ICDNodeObj thisNodeObj = lrICDNodeMap.get(nodeName);
			 if(thisNodeObj != null){
				 ArrayList<Long> lrListIamChildIn = thisNodeObj.getIAmChildinLRList();
				 if(lrListIamChildIn != null && lrListIamChildIn.size() > 0){
					 Long lrId = lrListIamChildIn.iterator().next();
					 BlinkRelationship lr = (BlinkRelationship)rlf.getLinkRelationship(lrId, bsession);
					 Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
					 ArrayList<ICDNodeJoinCol> joinColList = (ArrayList)thisNodeObj.getJoinColsMap().get(parentRepoId);
					 Iterator<ICDNodeJoinCol> iter = joinColList.iterator();
					 while(iter.hasNext()){
						 ICDNodeJoinCol jCol = iter.next();
						 Long parentIcdId = (Long)thisNodeObj.getLinkRelParentIcdMap().get(jCol.getLinkRelId());
						 parentIcd = icdIdIcdMap.get(parentIcdId);
						 String lrName = parentIcd.getShortName();
						 JsonNode parentNode = nodeValuesMap.get(lrName);
						 if(parentNode != null &&  parentNode.recordList != null){
							 JsonRecord parentRec = parentNode.recordList.get(parentRecIdMap.get(lrName));
							 if(parentRec != null && parentRec.thisCri != null){
								 if(parentRec.adjustedRecId != null){
									 parentRec = parentNode.recordList.get("" + parentRec.adjustedRecId);
								 }
								 CustomFormatAttrValue parentCfav = (CustomFormatAttrValue)parentRec.thisCri.getItemMap().get(jCol.getParentJoinColFname());
								 if(parentCfav != null){
									 String parentValue = parentCfav.getValue();
									 logger.log(Level.FINE,"parentAttrName: " + jCol.getParentJoinColFname() + " parentValue: " + parentValue);
									 if(parentValue != null && parentValue.length() > 0){
										 CustomFormatAttrValue cfav = new CustomFormatAttrValue(jCol.getChildJoinColFname(), parentValue);
										 itemMap.put(jCol.getChildJoinColFname(),cfav);
										 TableColumnInfo parentTci = linkRelTableMap.get(lrName);
										 // The child column is looked up in the parent's column
										 // map first. If it is not there, the format attribute's
										 // restricted name is used, and if neither resolves, only
										 // the item map gets the value.
										 String childAttrName = (String)parentTci.getColumnFnameNameMap().get(jCol.getChildJoinColFname());
										 if(childAttrName == null){
											 BformatAttr fa = fmtAttrManager.getFormatAttrObj(jCol.getChildJoinColFname());
											 if(fa != null){
												 childAttrName = fa.getRestrictedName();
											 }
										 }
										 if(childAttrName != null){
											 HashMap<String, String> recValMap = new HashMap<String, String>();
											 recValMap.put(defaultLangExt, cfav.getValue());
											 aRec.recordValues.put(childAttrName, recValMap);
										 }
									 }
								 }
							 }
						 }
					 }
				 }
			 }
			 logger.log(Level.FINE,"exit ");
		 }

		 private void setJoinConditionValues(String nodeName, HashMap<String, CustomFormatAttrValue> itemMap, JsonRecord aRec, TableColumnInfo tci) throws Exception{
			 logger.log(Level.FINE,"enter ");
			 
			 ICDNodeObj thisNodeObj = lrICDNodeMap.get(nodeName);
			 if(thisNodeObj != null){
				 ArrayList<Long> lrListIamParentIn = thisNodeObj.getIAmParentinLRList();
				 if(lrListIamParentIn != null && lrListIamParentIn.size() > 0){
					 String fName = thisNodeObj.getAutoGenFname();
					 if(fName != null){
						 CustomFormatAttrValue cfav = itemMap.get(fName);
						 String attrName = (String)tci.getColumnFnameNameMap().get(fName);
						 HashMap<String, String> recValMap = new HashMap<String, String>();
						 recValMap.put(defaultLangExt, cfav.getValue());
						 aRec.recordValues.put(attrName, recValMap);
					 }
				 }
			 }
			 logger.log(Level.FINE,"exit ");
		 }
			
		private CustomRepositoryItem createItem(Long jobId, long rowNum, 
				MasterDetailObject mdo, TableColumnInfo tci, 
				JsonRecord aRec, RepositoryItemFacade repositoryItemFacade,
				Long repoId, Bsession bsession,  int orderLevel,
				List<BitemSecurity> itemSecurityList, String nodeName) throws Exception{

			logger.log(Level.FINE,"enter");

				/////////////////// store the item //////////////////////
				CustomRepositoryItem item = new CustomRepositoryItem();
				item.setPerformDuplicateItemCheck(false);
				item.setIsMasterRepItem(true);
				// The import record number is kept as the item's plt item id.
				item.setPltItemId(new Long(rowNum));
				item.setRepositoryId(repoId);
				item.setHasErrorInd(new Long(0));
				item.setIsDuplicate(new Long(0));
				item.setRecordState(new Long(1L));
				item.setMessageId("");
				item.setProductionState(new Long(0));
				item.setStateUpdateMsg("");
				item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
				item.setWorkflowState(new Long(0));
				item.setSyncAction(new Long(0));
				item.setTransactionId("");
				item.setFromSyncInAction(true);
				
				item.setMasterDetailObject(mdo);
				
				item.setRecordState(new Long(1L));
				
				//Build the item map from the import row values             
				HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
				setItemMapValues(itemMap, tci, aRec, nodeName);
				
				//make sure the sequence attribute is present in the item map of a new item
				if(mdo.getSequenceFmtAttr() != null){
					BformatAttr seqFa = mdo.getSequenceFmtAttr();
					String faToFind = "F_" + seqFa.getFormatAttrId().longValue();
					CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue)itemMap.get(faToFind);
					if (formatAttrValue == null) {
						formatAttrValue = new CustomFormatAttrValue(faToFind, null);
						itemMap.put(faToFind, formatAttrValue);
					}
				}
               
                addDamLinkParentRepoId(itemMap);
                
				item.setItemMap(itemMap);
				item.setCreatedBy(new Integer(1));
				item.setCreatedByLogin("system");
				item.setSecurityContextValue(new Long(0));
				item.setFromSyncInAction(true);
				boolean allowEventHandler = (boolean)importOptions.getShouldAllowExternalTriggers();
				String mediaZipFileName = null;
				
				boolean needToRetrieveItemSecurityList = false;
				item = (CustomRepositoryItem)repositoryItemFacade.storeItem(item, false, allowEventHandler, mediaZipFileName, 
						itemSecurityList, needToRetrieveItemSecurityList, bsession,false);

				logger.log(Level.FINE,"exit ");
				return item;
		}

		private CustomRepositoryItem updateItem(Long itemId, Long jobId,
				Long repoId, long rowNum, MasterDetailObject mdo,
				TableColumnInfo tci, JsonRecord aRec,
				RepositoryItemFacade rif, RepositoryDataFacade rdf,
				Bsession bsession, int orderLevel, 
				List<BitemSecurity> itemSecurityList, String nodeName) throws Exception{

			logger.log(Level.FINE,"enter");

				// The existing item is loaded first, so attributes and languages absent from the
				// record keep their stored values and only the supplied ones are overwritten.
				CustomRepositoryItem item = rdf.getItem(itemId, repoId, bsession);
				HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
				
				item.setPerformDuplicateItemCheck(false);
				item.setIsMasterRepItem(true);
				item.setRepositoryId(repoId);
				item.setItemId(itemId);
				item.setJobId(jobId);
				item.setPltItemId(new Long(rowNum));
				item.setHasErrorInd(new Long(0));
				item.setIsDuplicate(new Long(0));
				// Record state 2 marks an update, while createItem uses 1 for a new item.
				item.setRecordState(new Long(2L));
				item.setMessageId("");
				item.setProductionState(new Long(0));
				item.setStateUpdateMsg("");
				item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
				item.setWorkflowState(new Long(0));
				item.setSyncAction(new Long(0));
				item.setTransactionId("");
				item.setFromSyncInAction(true);
				
				item.setMasterDetailObject(mdo);
				
				//Build the item map from the import row values             
				setItemMapValues(itemMap, tci, aRec, nodeName);
				addDamLinkParentRepoId(itemMap);

				item.setItemMap(itemMap);
				item.setCreatedBy(new Integer(1));
				item.setCreatedByLogin("system");
				item.setSecurityContextValue(new Long(0));
                item.setFromSyncInAction(true);
				boolean allowEventHandler = (boolean)importOptions.getShouldAllowExternalTriggers();
				String mediaZipFileName = null;
				
				boolean needToRetrieveItemSecurityList = false;
				item = (CustomRepositoryItem)rif.storeItem(item, false, allowEventHandler, mediaZipFileName, 
						itemSecurityList, needToRetrieveItemSecurityList, bsession,false);
				logger.log(Level.FINE,"exit ");
			return item;
		}

		private void doStore(JsonRecord aRec, BimportConfigDetail anIcd, TableColumnInfo tci, String levelStr, PreparedStatement existsSt, PreparedStatement itemIdSt, Long repoId, 
				List<BitemSecurity> itemSecurityList, MasterDetailObject mdo) throws Exception{

			StringBuffer keyRowNum = new StringBuffer();
			boolean isInsert = true;
			Long itemId = null;
			String status = "OK";
			
			logger.log(Level.FINE,"enter ");
			
			if(isNewRowCache(anIcd, tci, aRec,aRec.thisRecId, autoSequenceMap, levelStr, pkCache, null, keyRowNum)){

				// With item ids in use, a record without one falls back to the key lookup. A
				// record with one must match an existing item, or it is skipped with an error
				// status and nothing is stored.
				if(useItemId){
					if(aRec.thisItemId == null){
						isInsert = true;
						itemId = determineIfInsert(aRec.recordValues, existsSt, tci, mdo.getSequenceFmtAttr());
						if(itemId != null){
							isInsert = false;
						}
					}else{
						itemId = determineIfValidItemId(aRec, itemIdSt);
						if(itemId == null){
							aRec.statusMsg = "ERROR: Invalid Item_ID supplied";
							return;
						}else{
							isInsert = false;	
						}
					}
				}else{
					// A null sequence value on a sequence primary key cannot match an existing
					// row, so the lookup is skipped and a new item is created.
					if(isNullSequenceColumn(aRec.recordValues, tci, repoId) && sequenceIsPriKey(tci, repoId)){
						// nothing to do ...its an insert
						 isInsert = true;
					}else{
						itemId = determineIfInsert(aRec.recordValues, existsSt, tci, mdo.getSequenceFmtAttr());
						if(itemId != null){
							isInsert = false;
						}
					}
				}

				if(!isInsert && itemId != null){
					CustomRepositoryItem thisItem = new CustomRepositoryItem();
					// A failed store does not stop the import. The blank item created above is
					// kept, and the exception message becomes the record's status, for example
					// "Update: " followed by the message instead of "Update: OK".
					try{
						thisItem =  updateItem(itemId, null, 
								repoId, aRec.thisRecId, mdo, tci,
								aRec, rif, rdf, bsession, 0, itemSecurityList, anIcd.getShortName());
					}catch(Exception e){
						status = e.getMessage();
					}
					aRec.thisCri = thisItem;
					aRec.thisItemId = thisItem.getItemId();
					aRec.statusMsg = "Update: " + status;
					setJoinConditionValues(anIcd.getShortName(), thisItem.getItemMap(), aRec, tci);
					tci.incrementRowsInserted();
					numUpdates++;
				}else{
					CustomRepositoryItem thisItem = new CustomRepositoryItem();
					try{
						thisItem = createItem(null, aRec.thisRecId, 
								mdo,  tci, aRec, rif, 
								repoId, bsession,  0,
								itemSecurityList, anIcd.getShortName());
					}catch(Exception e){
						status = e.getMessage();
					}
					
					aRec.thisCri = thisItem;
					aRec.thisItemId = thisItem.getItemId();
					aRec.statusMsg = "Insert: " + status;
					setJoinConditionValues(anIcd.getShortName(), thisItem.getItemMap(), aRec, tci);					
					tci.incrementRowsInserted();
					numInserts++;
				}
				
				// The saved set id and the item id are each bound twice, at positions 1 and 3 and
				// at positions 2 and 4, so the statement must use exactly four parameters in that
				// order. Rows are only batched here, and executing the batch is left to the
				// caller.
				if(savedSetSt != null){
					savedSetSt.setLong(1, importOptions.getSavedSetId());
					savedSetSt.setLong(2, aRec.thisItemId);
					savedSetSt.setLong(3, importOptions.getSavedSetId());
					savedSetSt.setLong(4, aRec.thisItemId);
					savedSetSt.addBatch();
				}
			}else{
				if(keyRowNum.length() > 0){
					// keyRowNum is only filled with digits by isNewRowCache, so the parse is
					// guarded by the length check alone.
					aRec.adjustedRecId = new Long(keyRowNum.toString());
				}
			}
			logger.log(Level.FINE,"exit ");
		}

		private ArrayList<CustomFormatAttrValue> setItemMapAttrValue(HashMap<String, HashMap<String, String>> rowValues, String attrName, String fName) throws Exception{

			ArrayList<CustomFormatAttrValue> cfavList = new ArrayList<CustomFormatAttrValue>();
			logger.log(Level.FINE,"enter attrName: " + attrName + ", fName: " + fName);

			HashMap<String, String>attrValues = rowValues.get(attrName);
			// Only languages chosen for import are taken, and a language missing from the record
			// adds nothing. The default language uses the bare field name, while others get a
			// suffix, so F_12 in fr becomes F_12_fr.
			Iterator<String> langIter = langsToImportMap.keySet().iterator();
			while(langIter.hasNext()){
				String ext = langIter.next();
				
				if(attrValues.containsKey(ext)){
					String value = attrValues.get(ext);
					// A null value and the clear-text marker are both stored as "", which clears
					// the attribute.
					if(value == null){
						value = "";
					}

					if(isClearText(value)){
						value = "";
					}
                    String fNameLang = fName;
					if(!ext.equalsIgnoreCase(defaultLangExt)){
					   fNameLang = fName + "_" + ext;
					}
					logger.log(Level.FINE,"adding CFAV: " + fNameLang + ", value: " + value);

					CustomFormatAttrValue cfav = new CustomFormatAttrValue(fNameLang, value);
					cfavList.add(cfav);
				}
			}
		    logger.log(Level.FINE,"exit ");

			return cfavList;
		}
		
		private void setItemMapValues(HashMap<String, CustomFormatAttrValue> itemMap, TableColumnInfo tci, JsonRecord aRec, String nodeName) throws Exception{

			logger.log(Level.FINE,"enter ");
            
			HashMap<String, HashMap<String, String>> rowValues = aRec.recordValues;
			String fName = null;
			Iterator<String> dataIter = rowValues.keySet().iterator();
			while(dataIter.hasNext()){
				fName = null;
				String attrName = (String) dataIter.next();
				fName = (String)tci.getColumnNameFnameMap().get(attrName);
				// A name not in the table's column map is accepted only if it resolves to a
				// category attribute in the profile, and it is then stored as F_ followed by the
				// format attribute id. Any other unknown name is dropped.
				if(fName == null){

					// see if it is a category 
					BformatAttr fAttr = fmtAttrManager.getFormatAttrObjByRestrictedName(tci.getProfileId(), attrName);
					if(fAttr != null && isCategoryAttr(fAttr)){
						fName = "F_" + fAttr.getFormatAttrId().longValue();
					}
				}
				
				if(fName != null){
					ArrayList<CustomFormatAttrValue> cfavList = setItemMapAttrValue(rowValues, attrName, fName);
					if(cfavList != null && cfavList.size() > 0){
						Iterator<CustomFormatAttrValue> cfavIter = cfavList.iterator();
						while(cfavIter.hasNext()){
							CustomFormatAttrValue cfav = cfavIter.next();
							itemMap.put(cfav.getName(), cfav);
						}
					}
				}
			}

			// Parent join values are filled in last, so they overwrite any value the record itself
			// gave for those columns.
			this.fillInParentJoinConditionValues(nodeName, tci, itemMap, aRec);
		    logger.log(Level.FINE,"exit ");
		}

		private boolean isCategoryAttr(BformatAttr fAttr) throws Exception{
			boolean retValue = false;
			// Dynamic attributes (indicator 1) and non-static ones (indicator 0) count as category
			// attributes. A null indicator counts as neither.
			if(fAttr.getDynAttrInd() != null && fAttr.getDynAttrInd().intValue() == 1){
				retValue = true;
			}else if(fAttr.getStaticInd() != null && fAttr.getStaticInd().intValue() == 0){
				retValue = true;
			}

			return retValue;
		}
		
	}
}
