package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.XMLUtils;
import com.github.benmanes.caffeine.cache.Cache;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CatalogSyncInEngine {
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	private static ImportUtil iUtil = new ImportUtil();
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	protected Bsession bsession;
		
	private class JsonRecord{		
		HashMap<String, String> parentRecIdMap = new HashMap<String,String>();
		Long adjustedRecId = null;
		long thisRecId = 0;
		Long thisItemId = null;           //for update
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
	
	private class JsonRecordStatus{
		Long itemId = null;
		String status = "";
		String senderUID = "";
	}
	
	private class JsonNodeStatus{
		String nodeName = "";
		ArrayList<JsonRecordStatus> recordList = null;
	}
	
	private class JSONHandler {
		private Connection conn = null;
		private BimportConfig importConfig = null;
		private ImportOptionsObj importOptions = null;
		private HashMap<Long, ICDNodeObj> icdOrderMap = null;
		private HashMap<String, String> autoSequenceMap = null;
		private HashMap<String, JsonNode> nodeValuesMap = new HashMap<String,JsonNode>();
		private HashMap<Long, String> autoGenColNameMap = null;
		private HashMap<String, JsonNodeStatus> nodeStatusMap = new HashMap<String,JsonNodeStatus>();
		
		private HashMap<String, TableColumnInfo> linkRelTableMap = null;
		private String defaultLangExt = "en";
		private long accumProcessedSize = 0;
	
		Long damLinkRepoId;
		Long damLinkParentRepoId;
		String damLinkExtraWhere;
		String damLinkRepoIdFname;
		String damLinkRepoNameFname;
		String damLinkParentRepoName;
		
		
		private boolean useItemId;
		private String PK_1_TOKEN;
		private String PK_2_TOKEN;
		private String PK_3_TOKEN;
		private String PK_4_TOKEN;
		private String PK_5_TOKEN;
		
		Cache<String, String> pkCache;
		PreparedStatement savedSetSt;
		
		/**
		 * Stamps both the parent repository id and name on the item. It does nothing unless DAM
		 * link setup found a parent.
		 */
		private void addDamLinkParentRepoId(HashMap<String, CustomFormatAttrValue> itemMap) throws Exception{
			if(damLinkParentRepoId!=null){
				CustomFormatAttrValue newCfav = new CustomFormatAttrValue(damLinkRepoIdFname, ""+damLinkParentRepoId.longValue() );
				itemMap.put(damLinkRepoIdFname, newCfav);
				CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue(damLinkRepoNameFname, damLinkParentRepoName);
				itemMap.put(damLinkRepoNameFname, newCfav2);
			}
		}
		
		/**
		 * Records which repository holds DAM link items, and the parent repository id and name to
		 * use for them. If several nodes match, the last one wins.
		 */
		private void setupDAMLinkRepoInfo(){
			try{
				//determine the dam link item repo
				Iterator<Long> iter = icdOrderMap.keySet().iterator();  //keys are import order numbers
				while(iter.hasNext()){
					Long key = iter.next();
					ICDNodeObj node = icdOrderMap.get(key);
					BlinkRelationship lr = isDAMLinkRepo(node.getIcd(), null);
					if(lr!=null){
						Long parentIcdId = node.getLinkRelParentIcdMap().get(lr.getLinkRelationshipId());
						Long parentRepoId = findParentRepoId(icdOrderMap, parentIcdId);
						PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
						if(damInfo!=null){
							// Starts with " and " because it is appended after the primary key
							// conditions.
							damLinkExtraWhere=" and "+damInfo.getDamLinkAttrFNameRepoId()+"="+parentRepoId.longValue();
							damLinkRepoId = node.getIcd().getBmasterRepository().getMasterRepositoryId();
							damLinkParentRepoId = parentRepoId;
							damLinkRepoIdFname = damInfo.getDamLinkAttrFNameRepoId();
							damLinkRepoNameFname = damInfo.getDamLinkAttrFNameRepoName();
							damLinkParentRepoName = node.getParentRepoNameMap().get(lr.getLinkRelationshipId());
						}
					}
				}
			}catch(Exception e){}
		}
	
		
		private BimportConfigDetail getFirstImportConfigDetailToProcess(BimportConfig importConfig, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
			BimportConfigDetail icd = null;
			// Assumes a node with import order 1 exists.
			ICDNodeObj nodeObj = icdOrderMap.get(new Long(1));
			icd = nodeObj.icd;
			return icd;
		}
		
		private BimportConfigDetail getNextImportConfigDetailToProcess(Long icdId, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
			BimportConfigDetail retVal = null;
			logger.log(Level.FINE, "enter ");
			if(icdId!=null && icdOrderMap!=null){
				boolean found = false;
				Iterator<Long> iter = icdOrderMap.keySet().iterator();
				int foundNum = 0;
				while(iter.hasNext() && !found){
					Long num = iter.next();
					ICDNodeObj aNode = icdOrderMap.get(num);
					if(aNode.icd.getImportConfigDetailId().intValue() == icdId.intValue()){
						found = true;
						foundNum = num.intValue();
					}
				}
				// The next detail is the one at the following import order number. Null ends
				// processing.
				ICDNodeObj nodeObj = icdOrderMap.get(new Long(foundNum+1));
				if(nodeObj!=null){
					retVal = nodeObj.icd;
				}
			}
			logger.log(Level.FINE, "exit ");
			return retVal;
		}
		
		/**
		 * Builds a lookup by primary key, e.g. "SELECT ITEM_ID from B_SNAPSHOT_42 WHERE A =?  AND
		 * B =? ". Parameters must be bound in the order the key names iterate. The caller closes
		 * the statement.
		 */
		private PreparedStatement setupExistsStatement(TableColumnInfo tci, Long repoId, Connection conn) throws Exception{
			PreparedStatement existsSt = null;
			logger.log(Level.FINE, "Enter");
			String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+repoId+" WHERE ";
			Iterator<Long> pkIter = tci.getPriKeyNames().keySet().iterator();
			int i = 0;
			while(pkIter.hasNext()){
				i++;
				Long pkNum = pkIter.next();
				String fName = tci.getPriKeyNames().get(pkNum);
				if(i>1){
					sql = sql+" AND ";
				}
				sql = sql+fName+" =? ";
			}
			// For the DAM link repository, matches are also limited to the parent repository found
			// during setup.
			if(damLinkRepoId!=null && repoId.longValue()==damLinkRepoId.longValue()){
				sql = sql+damLinkExtraWhere;
			}
			
			existsSt = (PreparedStatement) conn.prepareStatement(sql);
			logger.log(Level.FINE, "Exit: "+sql);
			return existsSt;
		}
	
		private PreparedStatement setupItemIdStatement(Long repoId, Connection conn) throws Exception{
			PreparedStatement existsSt = null;
			logger.log(Level.FINE, "Enter");
			String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+repoId+" WHERE ITEM_ID = ?";
			existsSt = (PreparedStatement) conn.prepareStatement(sql);
			logger.log(Level.FINE, "Exit: "+sql);
			return existsSt;
		}
	
		private void storeNodeRecords(){
			PreparedStatement existsSt=null;
			PreparedStatement itemIdSt=null;
			boolean dynamicCleanup = false;
			boolean doCheckDynamicAttr = true;
			boolean bulkRuleValidation = true;
			logger.log(Level.FINE, "enter ");
			try{
				TableColumnInfo tci = null;
				Long repositoryId = null;
				MasterRepositoryObject mro = null;
				BaseCatalog bc = null;

				// A fixed amount is added per call, whatever the data size.
				accumProcessedSize=accumProcessedSize+100;  //add 100 bytes for now
				
				//use the get first, get next icd logic
				BimportConfigDetail anIcd = getFirstImportConfigDetailToProcess(importConfig, icdOrderMap);
				// Nodes are processed in import order 1, 2, 3 and so on. The loop ends when the
				// next order number has no entry.
				while(anIcd!=null){
					// An empty short name is stored as "this", so it matches the key used for the
					// node's values and status.
					if(anIcd.getShortName()==null || anIcd.getShortName().length()==0){
						anIcd.setShortName("this");
					}
					JsonNode jsonNode = nodeValuesMap.get(anIcd.getShortName());
					JsonNodeStatus ns = nodeStatusMap.get(anIcd.getShortName());
						
					if(jsonNode!=null && jsonNode.recordList!=null && jsonNode.recordList.size()>0){
						repositoryId = anIcd.getBmasterRepository().getMasterRepositoryId(); 
						
						
						//setup the bvalidator
						if(importOptions.getShouldValidateConcurrently()){
							mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
							bc= CatalogFactory.getInstance().getCatalog(mro.getMasterRepository().getBprofile(), bsession);
						}

						String lrName = iUtil.getLinkRelName(anIcd, null, null);
						lrName = XMLUtils.getValidTagName(lrName);
						tci = linkRelTableMap.get(lrName);
						existsSt = setupExistsStatement(tci, repositoryId, conn);
						itemIdSt = setupItemIdStatement(repositoryId, conn);
											
						Iterator<String> iter = jsonNode.recordList.keySet().iterator(); //returns rowNum key in JsonNode recordList
						while(iter.hasNext()){
							String aRecKey = iter.next();
							JsonRecord aRec = jsonNode.recordList.get(aRecKey);
							//need to process: senderUID, itemId, status,
							logger.log(Level.FINE, "lrName: "+lrName);
							
							// Column prefix for this import level, e.g. import order 3 gives
							// "R3_".
							String levelStr = "R"+(anIcd.getImportOrderNum().intValue())+"_";
							MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
							//get master repository security
							List<BitemSecurity> itemSecurityList = securityFacade.getItemSecurityForRepositoryUser(repositoryId, bsession);
							
							doStore(aRec, anIcd, tci, levelStr, existsSt, itemIdSt, repositoryId, itemSecurityList, mdo);
							
							JsonRecordStatus rs = new JsonRecordStatus();
							if(aRec.adjustedRecId!=null){
								// adjustedRecId is the row number of the record this one was
								// merged into. It is used as the same decimal string key as in
								// recordList. That record's item id and status are reported, but
								// the sender id stays this record's own.
								JsonRecord adjRec = jsonNode.recordList.get(aRec.adjustedRecId.longValue()+"");
								rs.itemId = adjRec.thisItemId;
								rs.status = adjRec.statusMsg;
								rs.senderUID = aRec.senderUID;
							}else{
								rs.itemId = aRec.thisItemId;
								rs.status = aRec.statusMsg;
								rs.senderUID = aRec.senderUID;
							}
							// Needs a status entry with a non-null list for every node short name
							// that has records.
							ns.recordList.add(rs);
							
							//validate the rules if necessary
							if(importOptions.getShouldValidateConcurrently() && 
									aRec.thisCri!=null && aRec.adjustedRecId==null){
								bc.validateItem(aRec.thisCri, mdo, bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup, false, bsession);    //false for valToMaster
							}
						}
						try{if(existsSt!=null) existsSt.close(); }catch(Exception ee){}
						try{if(itemIdSt!=null) itemIdSt.close(); }catch(Exception ee){}
					}
					anIcd = getNextImportConfigDetailToProcess(anIcd.getImportConfigDetailId(), icdOrderMap);
				}
				// Statements batched during storing are run only once every node is done, then
				// everything is committed together.
				if(savedSetSt!=null){
					executeBatchWithRetry(savedSetSt);
					savedSetSt.close();
				}
				conn.commit();
				
			}catch(Exception e){}
			finally{
				try{if(existsSt!=null) existsSt.close(); }catch(Exception ee){}
				try{if(itemIdSt!=null) itemIdSt.close(); }catch(Exception ee){}
			}
			logger.log(Level.FINE, "exit ");
		}
		
		private String adjustAutoSequence(String value, String colName, long rowNum, HashMap<String, String> autoSequenceMap, ArrayList<String> priKeyJoinToAutoGenList) throws Exception{
			logger.log(Level.FINE, "enter ");
			String retValue = value;
			// An empty value in an auto-sequence column gets a "NULL" plus row number placeholder,
			// so the row still has a distinct key.
			if(autoSequenceMap.containsKey(colName)){
				if(retValue==null || retValue.length()==0){
					retValue = "NULL"+rowNum;
				}
			}
			//if we are not autogen column, then check if we are pri key join to autogen column
			else if(retValue==null || retValue.length()==0){
				if(priKeyJoinToAutoGenList!=null && priKeyJoinToAutoGenList.size()>0){
					String justFname = colName.substring(3); //R1_ABC -> ABC
					if(priKeyJoinToAutoGenList.contains(justFname)){
						retValue = "NULL"+rowNum;
					}
				}
			}
			logger.log(Level.FINE, "exit: "+retValue);
			return retValue;
		}
		
		private boolean isNullSequenceColumn(HashMap<String, HashMap<String, String>> rowValues, TableColumnInfo tci, Long repoId) throws Exception{
			boolean retVal = false;
			String data = null;
			logger.log(Level.FINE, "enter ");
			if(autoGenColNameMap!=null && autoGenColNameMap.size()>0){
				String pkName = autoGenColNameMap.get(repoId);
				if(pkName!=null){
					String attrName = tci.getColumnFnameNameMap().get(pkName);
					if(attrName!=null){
						HashMap<String, String> attrValues = rowValues.get(attrName);
						if(attrValues!=null){
							data = attrValues.get(defaultLangExt);
						}
					}
				}
			}
			if(data==null || data.trim().length()==0){
				retVal = true;
			}
			logger.log(Level.FINE, "exit: "+retVal);
			return retVal;
		}
		
		private boolean sequenceIsPriKey(TableColumnInfo tci, Long repoId){
			boolean retVal = false;
			logger.log(Level.FINE, "enter ");
			int numPkeys = tci.getPriKeyNames().size();
			if(numPkeys==1){
				String pkFName = tci.getPriKeyNames().get(new Long(1));
				String autoGenFName = autoGenColNameMap.get(repoId);
				if(pkFName.equals(autoGenFName)){
					retVal = true;
				}
			}
			logger.log(Level.FINE, "exit: "+retVal);
			return retVal;
		}
		

		/**
		 * Decides whether a record is the first with its key in this import. The key is the config
		 * detail id followed by each primary key value, each value preceded by its position token,
		 * e.g. detail 12 with values A and B gives "12" + PK_1_TOKEN + "A" + PK_2_TOKEN + "B". A
		 * repeat key returns false and appends the first record's row number to keyRowNum.
		 */
		private boolean isNewRowCache(BimportConfigDetail anIcd, TableColumnInfo tci, JsonRecord aRec, long rowNum, HashMap<String, String> autoSequenceMap, String levelStr, Cache<String, String> pkCache,
				HashMap<Long, Long> priKeySourceColMap, StringBuffer keyRowNum) throws Exception{
			Long icdId = anIcd.getImportConfigDetailId();
			boolean isNew = true;
			String value = null;
			boolean allNullValues = true;
			Long thisItemId = aRec.thisItemId;
			HashMap<String, HashMap<String, String>> rowValues = aRec.recordValues;
			
			logger.log(Level.FINE, "enter ");
			String thisPkeyValue = icdId.longValue()+"";
			
			// With item ids in use and one supplied, the key is the item id alone and the key
			// columns are not read.
			if(!useItemId || thisItemId==null){
				int numPkeys = tci.getPriKeyNames().size();
				for(int i=1; i<=numPkeys; i++){
					Long key = new Long(i);
					String pkName = tci.getPriKeyNames().get(key);
					String attrName = tci.getColumnFnameNameMap().get(pkName);
					if(attrName!=null){
						HashMap<String, String> attrValues = rowValues.get(attrName);
						if(attrValues!=null){
							value = attrValues.get(defaultLangExt);
							value = adjustAutoSequence(value, levelStr+pkName, rowNum+1, autoSequenceMap, tci.getPriKeyJoinToAutoGenList());
							//here check if we need to join value for pri keys...
							if((value==null||value.length()==0) && 
									(tci.getPriKeyJoinColList()!=null && tci.getPriKeyJoinColList().contains(pkName))){
								//then we need to do the join by the source parent table value...
								//then update attrValues
								value = getParentJoinValue(anIcd.getShortName(), tci, aRec.parentRecIdMap, pkName);
								// The value from the parent is written back into the row, so it is
								// also used when the record is stored.
								attrValues.put(defaultLangExt, value);
							}
						}else{
							//FOR THE SEQUENCE... AUTOGEN
							value = adjustAutoSequence("", levelStr+pkName, rowNum+1, autoSequenceMap, tci.getPriKeyJoinToAutoGenList());
						}
					}
					thisPkeyValue = thisPkeyValue + getPKToken(key) +value;
					logger.log(Level.FINE,"thisPkeyValue: "+thisPkeyValue);
					if(value!=null && value.length()>0){
						allNullValues = false;
					}
				}
			}else{
				thisPkeyValue = thisPkeyValue + PK_1_TOKEN +thisItemId.longValue();
				allNullValues = false;
			}

			// A record whose key values are all empty is neither new nor a duplicate. It gets only
			// an error status.
			if(allNullValues){
				isNew = false;
				aRec.statusMsg = "ERROR: NULL primary key(s) supplied";
			}else{
				String existingValue = pkCache.getIfPresent(thisPkeyValue);  
				if(existingValue!=null){
					isNew = false;
					keyRowNum.append(existingValue);
				}else{
					// Only the first record with a given key is cached, with its own row number.
					// Later records with that key point back to it.
					pkCache.put(thisPkeyValue, ""+rowNum);
				}
			}
			logger.log(Level.FINE, "exit ");
			return isNew;
		}
				
		/**
		 * Position numbers outside 1 to 5 get an empty token.
		 */
		private String getPKToken(Long pkNum){
			String retVal = "";
			if(pkNum.intValue()==1){
				retVal = PK_1_TOKEN;
			}else if(pkNum.intValue()==2){
				retVal = PK_2_TOKEN;
			}else if(pkNum.intValue()==3){
				retVal = PK_3_TOKEN;
			}else if(pkNum.intValue()==4){
				retVal = PK_4_TOKEN;
			}else if(pkNum.intValue()==5){
				retVal = PK_5_TOKEN;
			}
			return retVal;
		}
	}
}
