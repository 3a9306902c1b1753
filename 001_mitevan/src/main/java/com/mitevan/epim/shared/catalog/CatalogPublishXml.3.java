package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.CatalogRepoFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

public class CatalogPublishXml
{
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger                      = CatalogPublishXml.logManager.getLogger("com.mitevan.epim.io");

    protected static RepositoryDataFacade rdf_               = RepositoryDataFacade.getInstance();
    protected static ProfileFacade profilef_                 = ProfileFacade.getInstance();
    protected static CatalogRepoFacade catalogRepoFacade     = CatalogRepoFacade.getInstance();
    protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
    protected static PubUtil pubUtil = new PubUtil();
    protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();

    private Bsession bsession;
    /**
     * This set lives for the whole publisher instance and is shared by every item's setup.
     */
    private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
    
    private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
    
    private PubOutput pubOutput = null;
    
    private PrintWriter logFileWriter = null;
    /**
     * Once set, this stays true for the instance and is passed back into each later abort check.
     */
    private boolean jobAborted = false;
    
    
    /** 
     * publish from SavedSet or TextSearchConfig data
     * 
     */
    private void publishOutputDataFromHierarchy(PublishJobSettingObj jobSettingObj, 
    		PubRepLinkrelNode rootNode, BuserPreference convertedUserPref,
    		HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal) throws Exception {
    	
    	pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
    	
		try {
		    HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			
			int maxCodeLevel = 0;
			BcodeSet pubHierarchy = null;
			PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
			// These early returns log the problem and end the publish without throwing, and the
			// history status is left as it was.
			if (pubSpecObj.getPublicationHierarchyId() == null) {
				pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy id is null");
				return;
			}
			
	        pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), this.bsession, false, false); 
			if (pubHierarchy == null) {
				pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy not found for id " + 
						pubSpecObj.getPublicationHierarchyId());
				return;
			}
			
	        CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);

	        if (!catRepoInfo.isValid()) {
	            // error
	        	pubUtil.writeLog(logFileWriter, "Error loading Catalog repository info: " + catRepoInfo.getErrMsg());
	            return;
	        }
                
            // get all products for filtering
        	HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy, 
        			pubSpecObj.getPublicationHierarchyStartNode(),
        			rootNode.getSavedSetList());
        	
        	// A null or empty product set ends the publish before the history total is set.
        	if (allProdIdSet == null || allProdIdSet.size() == 0) {
        		pubUtil.writeLog(logFileWriter, "No record found.");
        		return;
        	}
        	
        	// The total is the size of the filtering set, with 0 processed so far.
        	pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()), new Long(0), bsession);

    		Long jobId = null;
    		if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
    			jobId = publishHistoryVO.getBjob().getJobId();
    		}
            CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId,
            		rootNode.getLinkedRepo(), pubHierarchy,
            		pubSpecObj.getPrintHierarchyFmtAttr(), allProdIdSet, this.bsession);
                
            if (taxonomyTreeObj != null) {
                maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
                attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
            }

    		// The print hierarchy is written before any item output. It is written even when no
    		// taxonomy tree was returned, with a null hash and level 0.
    		outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());
	        
	        HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
	        	
	        int checkCount = 0;
	        HashMap<String, Long> prodSortHash = new HashMap<String, Long>();
	        // This is the ordered list of ids driving output. allProdIdSet above is used only for
	        // the total count and the taxonomy tree.
	        ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(catRepoInfo, pubHierarchy, 
        			pubSpecObj.getPublicationHierarchyStartNode(), 
        			rootNode.getSavedSetList(), true);

	        for (Iterator<Long> iter = mainItemIdList.iterator(); iter.hasNext();)
	        {
	        	checkCount++;
	        	// The abort check and the progress update run only when checkCount exceeds
	        	// getCheckAbortCount(), and then the counter resets. With a limit of 100 that
	        	// means item 101, then every 101 items after it. The checkCount logged per item is
	        	// this counter, not the item's position in the list.
	        	if (checkCount > pubUtil.getCheckAbortCount()) {
	        		checkCount = 0;
	            	jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, this.bsession);
	                if (jobAborted) {
	                	break;
	                }
	        		pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);	        		
	        	}
	        	
	            try {
	            	// Per-item state is cleared at the start of each iteration, before the item's
	            	// data is loaded.
	            	clearOutputRecordHash();
	    			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
	    			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
	    			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		        	CustomRepositoryItemList mainItemListObj = null;
		            long sTime = Calendar.getInstance().getTimeInMillis();

	        		Long mainItemId = iter.next();

		            // 1. get item data
		            // 2. set up the item data for each item
		            // 3. apply filter, then process the main item
		            ArrayList<Long> itemIdList = new ArrayList<Long>();
		            itemIdList.add(mainItemId);
		            // The item list is requested for one id at a time, so each main item is loaded
		            // and set up on its own.
		            mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, 
		            		null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
		            
		            ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
		            // An empty item list is only treated as not found when results were not
		            // written to a table.
		            if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
		            	pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", this.bsession), mainItemId));
		            	continue;
		            }
		            
		            CustomRepositoryItem mainItem = null;
		            Cache<Long, CustomRepositoryItem> itemCache = null;
		            // Results held in a table are loaded into a fresh cache sized by
		            // getItemCacheSize, and the table is dropped once setup has read it.
		            if (mainItemListObj.getResultsInTable()) {
		                int itemCacheSize = pubUtil.getItemCacheSize(this.bsession);
		        		itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize)
						        		.build();
		                setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), 
		                		itemCache, 
		                		rootNode,
		                		jobSettingObj.getPublication(), 
		                		publicationDeatilItemIdSet, 
		                		linkIdToShortNameHash,
		                		publishedItemIdSet, 
		                		convertedUserPref,
		                		this.bsession);
		                DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
		            } else if (mainItemList != null) {
		                
		                // A cache is built only when attribute data was not returned with the
		                // items. Otherwise itemCache stays null and the log reports 0 cached
		                // items.
		                if (!mainItemListObj.getAttrDataIncluded()) {
		                    int itemCacheSize = pubUtil.getItemCacheSize(this.bsession);
		            		itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize)
   						        		.build();
		                }
		            	
		            	for (Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator(); itemIter.hasNext();) {
		            		mainItem = itemIter.next();
							// Link relation info is cleared before each item is set up, so data
							// from a previous item is not carried over.
							pubUtil.clearItemInfo(repLinkRelInfoHash);
							
							setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode,
			                		jobSettingObj.getPublication(), 
			                		false,
			                		publicationDeatilItemIdSet, 
			                		null,
			                		null, 
			                		linkIdToShortNameHash,
			                		publishedItemIdSet,
			                		null,
			                		this.bsession);		                
			                
		            	} // For loop for itemIter
		            	
		            } // if for itemList
		            
		            // now apply filter to the main item
		            if (!filteredNodeHasItem(rootNode, mainItemId)) {
		            	continue;
		            }
		            
		            // When attribute data is not included, the item is read back from the cache
		            // filled during setup. Otherwise mainItem keeps the last item from
		            // mainItemList, which was fetched for this single id.
		            if (!mainItemListObj.getAttrDataIncluded()) {
	                	mainItem = itemCache.getIfPresent(mainItemId);
	                }
					LinkedHashMap<String, String> printHierTagHash = 
							new LinkedHashMap<String, String>();
					
		            String hierarchyValue = null;
		            ArrayList<BcodeSetDetail> codeSetDetailList = null;
		            hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(),
		            		pubHierarchy.getName(), mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), this.bsession);
		            if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
		            	codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
		            }	
		            // idPath joins the code set detail ids of the matched hierarchy path, each
		            // prefixed with "C". Ids 12 then 45 give "C12C45". It stays "" when the item's
		            // hierarchy value has no match.
		            String idPath = "";
		            if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
		        		for (int i=0; i<codeSetDetailList.size(); i++) {
		        			BcodeSetDetail codeDetail = (BcodeSetDetail) codeSetDetailList.get(i);
		        			idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
		        		}
		            }
		            printHierTagHash.put("SubCategory_ID", idPath);		     

		            // product sort starts from zero for each hierarchy value
		            Long prodSort = prodSortHash.get(hierarchyValue);
		            if (prodSort == null) {
		            	prodSort = new Long(0);
		            } else {
		            	prodSort = prodSort + 1;
		            }
		            prodSortHash.put(hierarchyValue, prodSort);
		            printHierTagHash.put("Product_Sort", String.valueOf(prodSort));		            
		            
		        	processMainItem(mainItem, rootNode, jobSettingObj,
		        			publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal,
		        			printHierTagHash, linkIdToShortNameHash, false);
	                
		        	// print some more info
		            long diff = (Calendar.getInstance().getTimeInMillis() - sTime)/1000;
		            pubUtil.writeLog(logFileWriter, 
		            		checkCount + " item:" + mainItemId + " Time:" + diff + " row:" + mainItemListObj.getTotalRows() + " item:" + (itemCache == null ? 0 : itemCache.estimatedSize()) +
		            		(mainItemListObj.getResultsInTable() ? "(table)" : ""));
		            
	            } catch (CatalogException ce) {
	        		pubTotal.incrementErrorCount();
	            	pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
	                logger.log(Level.SEVERE, ce.getNestedMessages());
	                
	            } catch (Throwable ex) {
	        		pubTotal.incrementErrorCount();
	            	pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
	            	pubUtil.writeLog(logFileWriter, ex);
	            }
	        }
        
        } catch (Exception e) {
         	throw e;
      } 
    }
    
	/**
	 * On the first call the passed set is replaced with a new one. Recursive calls share that set,
	 * so each master repository is written once even when it is linked from several nodes. The
	 * walk is depth-first, and the data model tag wraps only the outermost call.
	 */
	private void outputMetaData(PubRepLinkrelNode node, boolean firstTime, HashSet<Long> linkedRepoIdSet) throws Exception {
	    if (firstTime) {
	        pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_DATA_MODEL + ">", pubOutput);
			linkedRepoIdSet = new HashSet<Long>();
	    }
			
	    String eleTag = EPIMConstants.XML_TAG_REPOSITORY;
	    if (!linkedRepoIdSet.contains(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId())) {
	        pubXmlUtil.writeXml("<" + eleTag + " " +  
	                "name=\"" + node.getLinkedRepo().getMasterRepository().getName() + "\" " +
	                EPIMConstants.XML_TAG_PROFILE + "=\"" + node.getLinkedRepo().getMasterRepository().getBprofile().getName() + "\"/>", pubOutput);
			linkedRepoIdSet.add(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId());
	    }

	    List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		if (children.size() != 0) {
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext())
				{
				PubRepLinkrelNode childNode = it.next();
				outputMetaData(childNode, false, linkedRepoIdSet);
				}
			}

	    if (firstTime)
	        pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_DATA_MODEL + ">", pubOutput);
	}
	
    /**
     * For batch jobs, the item's output is collected in a buffer, then written and flushed in one
     * step. Otherwise no buffer is passed to outputItemData. The processed count increases only
     * when outputItemData returns without throwing.
     */
    private void processMainItem(CustomRepositoryItem mainItem, 
    		PubRepLinkrelNode rootNode, PublishJobSettingObj jobSettingObj,
    		HashSet<Long> publicationDeatilItemIdSet,
    		Long codeSetDetailId, String nodeValue, 
    		String fullPathDirToZip,
            PubTotal pubTotal,
            LinkedHashMap<String, String> printHierTagHash,
            HashMap<String, String> linkIdToShortNameHash, boolean isBatchJob) throws CatalogException, Exception {

    	StringBuffer outputBuf = null;
    	if (isBatchJob) {
    		outputBuf = new StringBuffer();
    	}
        outputItemData(rootNode, mainItem, jobSettingObj,
            publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip,
            printHierTagHash, outputBuf, isBatchJob);
    	
    	if (isBatchJob) {
    		pubXmlUtil.writeXml(outputBuf == null ? "" : outputBuf.toString(), pubOutput);    		
    		pubXmlUtil.flushXml(pubOutput);
    	}
        
        pubTotal.incrementProcesCount();
    }           
}
