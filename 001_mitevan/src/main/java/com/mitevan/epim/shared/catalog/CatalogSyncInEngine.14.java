package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");	
	protected BjobHistory syncInHistoryVO;
	protected Bsession bsession;	
	protected HashMap<Long,String> priKeyNames = new HashMap<Long,String>();
	protected HashMap<String,Long> syncOptionInds = new HashMap<String,Long>();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
    protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();

    private static String constructExtAttrItemPKeyWhere(HashMap<Long,String> priKeyNames) throws Exception {
		String itemWhere = "";
		boolean firstPKey = true;
		
       	Iterator<Long> iter = priKeyNames.keySet().iterator();
        while(iter.hasNext()) {
        	Long pKeyNum = iter.next();
        	if (firstPKey) {
        		firstPKey = false;
        		itemWhere = priKeyNames.get(pKeyNum) + " = ? ";
        	}
        	else {
        		itemWhere += " AND " + priKeyNames.get(pKeyNum) + " = ? ";
        	}
        }
        return itemWhere;
    }

    private static String mergeRepeatableField(String nonPriKeyName, String nonPriKeyValue, HashMap<String,CustomFormatAttrValue> itemMap, MasterDetailObject mdo) throws Exception {
        String returnValue = "";
        Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(nonPriKeyName);
        CustomFormatAttrValue currentAttrValue = (CustomFormatAttrValue)itemMap.get(nonPriKeyName);
        List<BrepositoryFmtAttrMapping> rfamList = mdo.getRepositoryFmtAttrMappingList();
        
        String delimiter = ",";
        String qualifier = "\"";
        
        // Get the delimiter for this repeatable field, if possible
        if (rfamList != null && rfamList.size() > 0) {
            boolean done = false;
            Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
        
            while (iter.hasNext() && !done) {
                BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping)iter.next();
                if (rfam.getBformatAttr().getFormatAttrId().intValue() == fmtAttrId.intValue()) {
                    done = true;
                    delimiter = rfam.getBformatAttr().getRepeatSeparator(); 
                }
            }      
        }
        // Parse the old value, add the new value if it's not in the repeatable field list
        Vector<String> repeatableValues = StringUtils.parseWords(currentAttrValue.getValue(), delimiter, qualifier, null);
        
        if (repeatableValues == null || repeatableValues.size() == 0) {
            // Append new value to the blank old value
            returnValue = nonPriKeyValue;
        }
        else {
            // Check to see if new value is in the repeatable field list, if it's not then append it
            boolean found = false;
            boolean first = true;
            Iterator<String> iter = repeatableValues.iterator();
            
            while (iter.hasNext()) {
                String rv = (String)iter.next();
                
                if (!rv.equals(delimiter)) {
                    if (rv.equalsIgnoreCase(nonPriKeyValue)) {
                        found = true;
                    }
                    
	                if (first) {
	                    first = false;
	                }
	                else {
	                    returnValue += delimiter;
	                }
	                returnValue += rv;
                }
            }
            
            if (!found) {
                returnValue += delimiter + nonPriKeyValue;
            }
        }       
        
        return returnValue;
    }

	private static String escapeSqlLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}

	private static boolean needFmtAttrMappingList(MasterRepositoryObject masterRepObj) throws Exception {
		boolean returnVal = false;

		if (masterRepObj.getRepositoryFmtAttrMappingList() == null) {
			returnVal = true;
		}
		else if (masterRepObj.getRepositoryFmtAttrMappingList().size() == 0) {
			returnVal = true;
		}

		return returnVal;
	}
		
	protected UpdateOrInsertResult secondTimeSyncInHandleUpdatedExtAttrs(Connection conn, String itemWhere, BmasterRepository masterRep, HashMap<Long,String> priKeyNameMap, HashMap<String,String> priKeyValues, 
																		 ArrayList<String> nonPriKeyList, 
																		 HashMap<String,String> nonPriKeyValues, HashMap<String,Long> syncOptionIndMap, 
																		 boolean canInsert, ArrayList<String> mediaAttrList, Bsession bsessionArg, Bjob job, Long savedSetId, 
																		 MasterDetailObject mdo, List<BitemSecurity> itemSecurityList, String taxNodeValue, boolean mustAddTaxNodeCol,
																		 String taxNodeColName, String extAttrPKColName, String extAttrColName, 
																		 String attrValueFName, boolean allowEventHandler, Session session,
																		 BformatAttr taxNodeFa) throws Exception {
		String sql = "";
	    int returnValue = 0;
        UpdateOrInsertResult result = new UpdateOrInsertResult();
			
		Long jobId = job.getJobId();

		String msgId = env.getConfig("dsn.syncData.defaultMsgId");
		String transId = env.getConfig("dsn.syncData.defaultTransId");

		long startTime = System.currentTimeMillis();
		String basicInd = null;
		int keepValuesInd = 0;
		String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");
		String mediaZipFileName = null;
		String keepValuesSyncIn = null;
		boolean useAlternateKeys = false;
		boolean overrideLocking = true;
		boolean needToRetrieveItemSecurityList = false;

		ArrayList<String> extAttrColNames = composeExtAttrColNames(nonPriKeyList, masterRep, bsessionArg);
		ArrayList<String> nonExtAttrColNames = composeNonExtAttrColNames(nonPriKeyList, masterRep, bsessionArg);
		
		JobXmlObj jobXmlObj =(JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
		if (jobXmlObj != null) {
		  HashMap<String,?> dataHash = jobXmlObj.getDataHash();
		  if (dataHash != null) {
		    // falls back to "SYNC_IN_MEDIA_DIRECTORY" when no file name is given
       	    mediaZipFileName = (String)dataHash.get("SYNC_IN_MEDIA_FILENAME");

	        if(mediaZipFileName == null) {
	            mediaZipFileName = (String)dataHash.get("SYNC_IN_MEDIA_DIRECTORY");
	        }

		    basicInd = (String)dataHash.get("SYNC_IN_BASIC_IND");
	        keepValuesSyncIn = (String) dataHash.get("SYNC_IN_KEEP_DATA_IND");
	        if (keepValuesSyncIn != null) {
	            keepValuesInd = Integer.valueOf(keepValuesSyncIn);
	        }
		  }
		}

       	HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();
   		HashMap<String, String> attrDefaultMap =  initializeAttrDefaultValues(masterRep.getRepositoryId(), attrDefaultOverrideMap, syncInHistoryVO.getBjob().getJobId(), conn, bsessionArg);
   	
		String repositoryItemTableName = "B_MASTER_REPOSITORY_ITEM";
		String extAttrNameVal = "";
        
		if (itemWhere.length() != 0) {
			// found at least one pKey
            MasterRepositoryObject masterRepObj = new MasterRepositoryObject(masterRep);

        	// Take the RepositoryFmtAttrMapping info from the MDO when the repository object has none.
            if (needFmtAttrMappingList(masterRepObj)) {
				masterRepObj.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
            }
			
			HashMap<String,String> colHeadingMap = new HashMap<String,String>();
			for(int i=0; i < extAttrColNames.size(); i++) {
				String key = extAttrColNames.get(i);
				String value = getExtAttrColNameHeading(key, jobId, null, conn);
				colHeadingMap.put(key, value);
			}
			
    		sql = "SELECT count(*) from " + repositoryItemTableName + " WHERE " + itemWhere;
            sql += " AND REPOSITORY_ID = " + masterRep.getMasterRepositoryId().intValue();
            		
            if (mustAddTaxNodeCol) {
           		sql += " AND " + taxNodeColName + " = '" + escapeSqlLiteral(taxNodeValue) + "'";
            }
    
           	// NOTE: restrict the item selection by primary key column name/value.
           	sql += " AND " + extAttrPKColName + " = '";
  		
            SyncInInfo syncInInfo = new SyncInInfo(priKeyValues, priKeyNameMap, nonPriKeyValues, mdo, masterRepObj, masterRep, basicInd, taxNodeColName, taxNodeValue,
            									   mediaZipFileName, extAttrPKColName, extAttrColName, attrValueFName, stateUpdateMsg, transId, msgId, itemSecurityList, 
            									   nonExtAttrColNames, mediaAttrList, savedSetId, jobId, needToRetrieveItemSecurityList, overrideLocking, useAlternateKeys, keepValuesInd, conn, session);

            BformatAttr extendedAttrNameFA = repositoryDataFacade.findSpecialFunctionFmtAttr(masterRepObj, 13L);
            if (extendedAttrNameFA == null) {
                String str = "Attribute Name attribute has not been defined as a primary key for repository: " 
                	+ masterRepObj.getMasterRepository().getName();
                logger.log(Level.SEVERE, str);
                Object args[] = { str };
                throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", args, bsessionArg);
            }
            
            BformatAttr extendedAttrValueFA = repositoryDataFacade.findSpecialFunctionFmtAttr(masterRepObj, 14L);
            if (extendedAttrValueFA == null) {
                String str = "Attribute Value attribute has not been defined as a primary key for repository: " 
                	+ masterRepObj.getMasterRepository().getName();
                logger.log(Level.SEVERE, str);
                Object args[] = { str };
                throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", args, bsessionArg);
            }        
            
            for (int i=0; i < extAttrColNames.size(); i++) {
            	extAttrNameVal = extAttrColNames.get(i);
            	doLinkedRepoUpdateOrInsert(sql, colHeadingMap.get(extAttrNameVal), extAttrNameVal, syncInInfo, false, true, allowEventHandler, attrDefaultMap, taxNodeFa, extendedAttrNameFA, extendedAttrValueFA, 0, masterRep.getMasterRepositoryId());
            }
		}
        else {
	        logger.log(Level.FINE, "...NO PRIMARY KEYS are set up in this Extended Repository - ERROR!"); 
	        returnValue = -1;    
        }

       	logger.fine("secondTimeSyncInHandleUpdatedItem exit time:" + (System.currentTimeMillis() - startTime));
       	
       	result.setAction(returnValue);
		return result;
	}
	
	private static ArrayList<CustomRepositoryItem> retrieveItemList(HashMap<Long, String> getItemPriKeysMap,
	                                                                MasterRepositoryObject masterRepObj,
	                                                                boolean useAlternateKeys, 
	                                                                HashMap<Long, String> priKeyNames,
	                                                                Bsession bsession, 
	                                                                Session session,
	                                                                String basicInd) throws Exception {
		ArrayList<CustomRepositoryItem> itemList = null;
		
        if ("1".equals(basicInd)) {
            itemList = repositoryDataFacade.getItemsLimited(getItemPriKeysMap, masterRepObj, useAlternateKeys, priKeyNames, bsession);
        }
        else {
            itemList = repositoryDataFacade.getItems(getItemPriKeysMap, masterRepObj, useAlternateKeys, priKeyNames, null, bsession, true);
        }
		
		return itemList;
	}    

	private Long doLinkedRepoUpdateOrInsert(String sql, String extAttrColName, String extAttrValueViewColName, SyncInInfo syncInInfo, 
											boolean useAlternateKeys, boolean useQueryParams, boolean allowEventHandler, 
											HashMap<String, String> attrDefaultMap, BformatAttr taxFA, BformatAttr extendedAttrNameFA, 
											BformatAttr extendedAttrValueFA, long pltId, Long repoId) throws Exception {
		logger.log(Level.FINE, "Enter");
	    
		boolean doInsert = false;
        CustomRepositoryItem item = null;
                    
		// count the existing items that match the key values
       	int cnt = countOfExistingExtAttr(sql, extAttrColName, syncInInfo.priKeyValues, syncInInfo.priKeyNames, syncInInfo.nonPriKeyValues, 
       									 useAlternateKeys, useQueryParams, repoId, syncInInfo.conn);
       	if (cnt > 0) {
       		logger.log(Level.FINE, "...found " + cnt + " existing Item(s) with identical primary key value(s)."); 

       		HashMap<Long,String> getItemPriKeysMap = createPrimaryKeyHashMap(syncInInfo.priKeyNames, syncInInfo.priKeyValues, syncInInfo.taxNodeColName,
    		   																syncInInfo.taxNodeValue, syncInInfo.extAttrPKNameVal, extAttrColName, useAlternateKeys, 
    		   																syncInInfo.nonPriKeyValues, syncInInfo.conn);
       		
   			ArrayList<CustomRepositoryItem> itemList = retrieveItemList(getItemPriKeysMap, syncInInfo.masterRepObj, syncInInfo.useAlternateKeys, syncInInfo.priKeyNames, bsession, syncInInfo.session, syncInInfo.basicInd);
			if (itemList != null && itemList.size() > 0) {
				Iterator<CustomRepositoryItem> iter1 = itemList.iterator();
				while (iter1.hasNext()) {
					item = iter1.next();
          			if (item.getMasterDetailObject() == null) {
    	            	item.setMasterDetailObject(syncInInfo.mdo);
        	        }

    	        	item = updateItemStateValues(item, new Long((String)syncInInfo.nonPriKeyValues.get("PLT_ITEM_ID")), null, syncInInfo.jobId, bsession);

               		HashMap<String,CustomFormatAttrValue> itemMap = updateItemAttrValues(item.getItemMap(), syncInInfo.nonPriKeyValues, syncInInfo.nonExtAttrColNames, extAttrValueViewColName, syncOptionInds, syncInInfo.mediaAttrList, syncInInfo.mdo, syncInInfo.keepValuesInd, syncInInfo.conn);               		
               		itemMap = setDefaultValues(itemMap, attrDefaultMap, null, null);
               		
	        		item.setItemMap(itemMap);
	        		
	        		// HERE IS WHERE THE UPDATE ACTUALLY HAPPENS!
	        		//
            		long start = System.currentTimeMillis();
            		if ("1".equals(syncInInfo.basicInd)) {
            		    item = repositoryItemFacade.updateItemLimited(item, bsession);
                		logger.log(Level.FINE, "updateItemLimited time:" + (System.currentTimeMillis() - start));
            		}
            		else {
            		    item = repositoryItemFacade.storeItem(item, allowEventHandler, syncInInfo.mediaZipFileName, syncInInfo.itemSecurityList, syncInInfo.needToRetrieveItemSecurityList, bsession, true);
                		logger.log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));
            		}

            		if (syncInInfo.savedSetId != null) {
                    	savedSetFacade.addItemToSavedSet(item, syncInInfo.savedSetId, bsession);
                	}
				}
			}
			else {
				doInsert = true;			
			}
        }
        else {
        	logger.log(Level.FINE, "...found 0 existing Item(s) with identical primary key value(s).");
        	doInsert = true;
        }
          
        if (doInsert) {
        	logger.log(Level.FINE, "...insert new Item");
       	        		
			item = new CustomRepositoryItem();
            item = setItemStates(item, syncInInfo.masterRep, syncInInfo.stateUpdateMsg, syncInInfo.transId, syncInInfo.msgId, syncInInfo.nonPriKeyValues, syncInInfo.mdo, bsession);

            HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();

			// Populate from the Primary Key Value HashMap, if applicable.
           	Iterator<String> pIter = syncInInfo.priKeyValues.keySet().iterator();
   	        while(pIter.hasNext()) {
   	            String key = pIter.next();
   	            String value = syncInInfo.priKeyValues.get(key);
   	            CustomFormatAttrValue fav = new CustomFormatAttrValue(key, value);
   	            itemMap.put(key, fav);
   	        }
           	
	        if (extAttrColName == null || extAttrColName.length() <= 0) {
	            Iterator<String> iter = syncInInfo.nonPriKeyValues.keySet().iterator();
	            
	            while(iter.hasNext()) {
	            	String nonPriKeyName = iter.next();
	            	boolean skip = shouldSkip(extAttrValueViewColName,
	            			nonPriKeyName, syncInInfo.conn);
                    if (!skip) {
    	                String nonPriKeyValue = syncInInfo.nonPriKeyValues.get(nonPriKeyName);
    	                
    	                nonPriKeyName = truncateExtAttrExtension(nonPriKeyName);
    	                if (nonPriKeyValue == null) {
    	                    nonPriKeyValue = getAttrDefaultValue(nonPriKeyName, attrDefaultMap);
    	                }
    	                
    	                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(nonPriKeyName, nonPriKeyValue);
    	                itemMap.put(nonPriKeyName, formatAttrValue);
                    }
	            }
	        }
	        else {				
				// add category
    			BformatAttr bfa = taxFA;
       			String bfaName = "F_" + bfa.getFormatAttrId().intValue();
    			CustomFormatAttrValue existingFav = itemMap.get(bfaName);
    			if (existingFav == null) {
    				CustomFormatAttrValue fav = new CustomFormatAttrValue(bfaName, syncInInfo.taxNodeValue);
   			        itemMap.put(bfaName, fav);
    			}

				// add extended attribute name
    			bfa = extendedAttrNameFA;
       			bfaName = "F_" + bfa.getFormatAttrId().intValue();
   				CustomFormatAttrValue fav2 = new CustomFormatAttrValue(bfaName, extAttrColName);
   				itemMap.put(bfaName, fav2);

				// add extended attribute value
                bfa = extendedAttrValueFA;
       			bfaName = "F_" + bfa.getFormatAttrId().intValue();
                CustomFormatAttrValue fav3 = new CustomFormatAttrValue(bfaName, syncInInfo.nonPriKeyValues.get(extAttrValueViewColName));
   				itemMap.put(bfaName, fav3);
	        }
            
			itemMap = setDefaultValues(itemMap, attrDefaultMap, null, null);
	        item.setItemMap(itemMap);
    		
    	    item = repositoryItemFacade.storeItem(item, allowEventHandler, syncInInfo.mediaZipFileName, syncInInfo.itemSecurityList, syncInInfo.needToRetrieveItemSecurityList, bsession, true);
            
	        if (syncInInfo.savedSetId != null) {
    	        savedSetFacade.addItemToSavedSet(item, syncInInfo.savedSetId, bsession);
        	}
        }
		
		logger.log(Level.FINE, "Exit");

		return (item == null) ? null : item.getItemId();
	}

	private boolean shouldSkip(String extAttrValueViewColName,
			String nonPriKeyName, Connection conn) throws Exception {
		boolean returnVal = false;
		
		if (extAttrValueViewColName != null && !extAttrValueViewColName.equals(nonPriKeyName) && isExtAttrValue(nonPriKeyName, conn)) {
			returnVal = true;
		}
		
		return returnVal;
	}

	private static String truncateExtAttrExtension(String nonPriKeyName)
			throws Exception {
		String returnStr = nonPriKeyName; 
		
		// strip the suffix after the last underscore
		int lastUnderscorePos = returnStr.lastIndexOf("_");
		
		if (lastUnderscorePos > 2) {
			returnStr = returnStr.substring(0, lastUnderscorePos);
		}
		
		return returnStr;
	}
	
    private static CustomRepositoryItem setItemStates(CustomRepositoryItem item, BmasterRepository masterRep, String stateUpdateMsg, 
                                                       String transId, String msgId, HashMap<String,String> nonPriKeyValues, MasterDetailObject mdo, Bsession bsession) throws Exception {
        // If this is a new item insert then set repositoryId and pltItemId, etc
        CustomRepositoryItem returnItem = item;

        returnItem.setIsMasterRepItem(true);
        returnItem.setHasErrorInd(new Long(0));
   		returnItem.setIsDuplicate(new Long(0));
   		returnItem.setRecordState(new Long(1L));
   		returnItem.setMessageId(msgId);
   		returnItem.setProductionState(new Long(0));
   		returnItem.setRepositoryId(masterRep.getMasterRepositoryId());
   		returnItem.setStateUpdateMsg(stateUpdateMsg);
   		returnItem.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
   		returnItem.setWorkflowState(new Long(0));
   		returnItem.setSyncAction(new Long(0));
   		returnItem.setTransactionId(transId);
   		
		returnItem.setPltItemId(new Long((String)nonPriKeyValues.get("PLT_ITEM_ID")));
        returnItem.setSecurityContextValue(bsession.getSecurityContextValue());
   		returnItem.setFromSyncInAction(true);
        returnItem.setMasterDetailObject(mdo);

        return returnItem;
    }

}
