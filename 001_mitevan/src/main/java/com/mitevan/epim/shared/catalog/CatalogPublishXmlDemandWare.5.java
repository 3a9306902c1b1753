package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Writes the publication output from the root repository's items: item data, variant products with
 * their variation attributes, the print hierarchy, and hierarchy-to-SKU assignments. Its fields
 * hold state for the whole run, shared by all items.
 */
public class CatalogPublishXmlDemandWare {
	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();

	private Bsession bsession;
	
	/**
	 * Shared across all items of one run, not reset per item.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	private HashMap <String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap();
	private HashMap <String, LinkedHashMap <String, String>> hierachyNodeProductIdSetHash = new HashMap(); // used for storing the product id set for each of the hierachy node
	private PrintWriter logFileWriter = null;
	
	HashMap<String, String> variantItemDoNotincludeInAssignment = new HashMap();
	LinkedHashMap<Long, BformatAttr> variantFmtAttrIdHash = null;
	HashMap<String, VariantObj> variantObjHash = new HashMap();
	
	private boolean jobAborted = false;
	
	/**
	 * Get Root Repository Item Id List.  
	 * 
	 * @param rootNode
	 * @param pubSpecObj
	 * @param validationLevel
	 * @param repLinkRelInfoHash
	 * @param bsession
	 * @return An ArrayList of Item Ids
	 * @throws Exception
	 */
	private static ArrayList<Long> getRootRepoItemIdList(PubRepLinkrelNode rootNode,
		PubSpecObj pubSpecObj, Long validationLevel, HashMap <String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
		Bsession bsession)	throws Exception {
		
		BsavedSet savedSet = null;
		CustomRepositoryItemList itemList = null; 
		ArrayList<BsavedSet> savedSetList = rootNode.getSavedSetListAsSavedSet();
		List<BtextSearchConfig> textSearchConfigList =  rootNode.getTextSearchConfigList();
		// In all-items mode both filters are dropped. The validation-level config below is still
		// appended.
		if (pubSpecObj.isAllItems()) {
			textSearchConfigList = null;
			savedSetList = null;
		}
		else if ((savedSetList == null || savedSetList.size() == 0) && (rootNode.getTextSearchConfigList() == null || rootNode.getTextSearchConfigList().size() == 0)) {
			if (rootNode.getChildNode() != null)
				savedSetList = rootNode.getChildNode().getSavedSetListAsSavedSet();
			if ((savedSetList != null) && (savedSetList.size() != 0)) {
				//child node has saved set/srch config
				BtextSearchConfig textSearchConfig = new BtextSearchConfig();
				BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
				// The child's saved sets are passed along with a search config whose only
				// attribute holds the child's link relationship.
				searchConfigAttr.setBlinkRelationship(rootNode.getChildNode().getLinkToUse());
				Set<BtextSearchConfigAttr> attrSet =  new HashSet();
				attrSet.add(searchConfigAttr);
				textSearchConfig.setBtextSearchConfigAttrs(attrSet);
				textSearchConfigList = new ArrayList();
				textSearchConfigList.add(textSearchConfig);
			}	
			else {
				//child node has nothing too, create a temp saved set here
				savedSet = pubUtil.createSavedSetForPubRoot(rootNode, null);
				if (savedSet == null) {
					throw new Exception(env.getMessageByLocale("catalog.error.publish.input.root.savedset.null", bsession));
				}
				savedSetList = new ArrayList();
				savedSetList.add(savedSet);
				// The temporary saved set id is recorded on the root node so the set stays
				// traceable after this call.
				rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
			}
		}
		// This is appended in every branch, all-items included. A null result adds no validation
		// filter.
		BtextSearchConfig textSearchConfig = pubUtil.createValidationLevelSearchConfig(validationLevel,rootNode.getLinkedRepo());
		if (textSearchConfig != null) {
			if (textSearchConfigList == null) {
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
			}
			textSearchConfigList.add(textSearchConfig);
		}
		
		BuserPreference userPref = new BuserPreference();
		BmasterRepository masterRep = rootNode.getLinkedRepo().getMasterRepository();
		userPref.setName(System.currentTimeMillis() + ""); 
		userPref.setBuser(bsession.getBuser());
		userPref.setBmasterRepository(masterRep);
		userPref.setUsageInd(1);
		MasterRepositoryObject rootRepoObj = rf_.getMasterRepository(masterRep.getRepositoryId(), bsession);
		BformatAttr seqAttr = rdf_.findSpecialFunctionFmtAttr(rootRepoObj, 1L);
		Set userPrefDisplayAttrSet = new HashSet<>();
		BuserPrefDisplayAttr upda =  new BuserPrefDisplayAttr();
		upda.setBformatAttr(seqAttr);
		userPrefDisplayAttrSet.add(upda);
		Set userPrefSortAttrSet = new HashSet<>();
		BuserPrefSortAttr sortAttr =  new BuserPrefSortAttr();
		sortAttr.setBformatAttr(seqAttr);
		userPrefSortAttrSet.add(sortAttr);
		userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
		userPref.setBuserPrefSortAttrs(userPrefSortAttrSet);
		SortCriteria singleSort = new com.mitevan.epim.shared.da.SortCriteria();
		singleSort.setAscendingOrder(false); // sort by sequence attribute, descending
		// The sort key is "F_" plus the format attribute id, so id 42 gives "F_42". The same
		// attribute is the only display and sort attribute of this throwaway preference.
		singleSort.setSortKey("F_" + seqAttr.getFormatAttrId());

		// Retrieve all the item Ids
		itemList = rdf_.getItemIdList(rootNode.getLinkedRepo(), userPref, textSearchConfigList, singleSort, savedSetList, null, bsession);
		
		if (itemList != null) {
			return (itemList.getItemsIdList());		
		}
		return null;
	
	}
	
	/**
	 * Get Root Repository Item List, apply brand filtering and process each Catalog title found.<BR>
	 * 
	 * @param pubContext
	 * @param conn
	 * @param publication
	 * @param pubSpecObj
	 * @param damInfo
	 * @param pendingDateTextSearchConfig
	 * @param rootNode
	 * @param taxonomyNodeAttr
	 * @param convertedUserPref
	 * @param publicationDeatilItemIdSet
	 * @param fullPathDirToZip
	 * @param publishHistoryVO
	 * @param pubTotal
	 * @param session
	 * @return number of records processed
	 * @throws Exception
	 */
	private long publishOutputDataFromSavedSet(BpubContext pubContext, 
		 	Connection conn, Bpublication publication, PubSpecObj pubSpecObj, PubDamInfo damInfo, 
		 	BtextSearchConfig pendingDateTextSearchConfig, PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, BuserPreference convertedUserPref,
		 	HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal,  Session session) throws Exception {
		// Returns the number of items in the filtered root list, or 0 when there is nothing to
		// publish or the job is aborted.
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		long retLong = 0; // count for record processed
 
		try {
			BsavedSet rootNodeWorkingSavedSet = null;
			// Retrieve all item Ids for Root Repository
			ArrayList<Long> itemIdSet = getRootRepoItemIdList(rootNode, pubSpecObj, pubContext.getValidationLevelInd(),
					repLinkRelInfoHash, bsession);
			// Duplicates are removed while keeping the first occurrence, so the descending
			// sequence order survives. For example, [5, 3, 5, 1] becomes [5, 3, 1].
			LinkedHashSet<Long> ls = new LinkedHashSet<>(itemIdSet); //remove dups
			ArrayList<Long> noDupsItemIdSet = new ArrayList(ls);
			// A saved set is created only for a non-empty id list. Otherwise the working set stays
			// null and 0 is returned.
			if (itemIdSet != null && itemIdSet.size() > 0) {
				rootNodeWorkingSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(
				rootNode.getLinkedRepo().getMasterRepository(), noDupsItemIdSet, true, bsession);
			}
			if (rootNodeWorkingSavedSet == null) {
				pubUtil.writeLog(logFileWriter, "No records found to process");
				return(0);
			}
			
			// Create Temporary Secondary Filtered Saved Set
			Long tempSavedSetId = rootNodeWorkingSavedSet.getSavedSetId();
			ArrayList<Long> finalItemIdList = addRelatedItemsAndFilterBrand(rootNode, rootNodeWorkingSavedSet);
			
			// Create Final Saved Set for Root Navigation Path Related Items
			rootNodeWorkingSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(
			rootNode.getLinkedRepo().getMasterRepository(), finalItemIdList, true, bsession);
			if (rootNodeWorkingSavedSet == null) {
				pubUtil.writeLog(logFileWriter, "No records found to process");
				return(0);
			}
			
			// Delete Temporary Secondary Filtered Saved Set
			try {
				SavedSetFacade.getInstance().deleteSavedSet(tempSavedSetId, bsession);
			}
			catch (Exception e) {};
			
			itemIdSet = finalItemIdList;

			// Per-product item counts are taken from the final filtered set before any item is
			// written.
			getItemCountForEachProd(rootNode, rootNodeWorkingSavedSet); //get count
			
			if ((itemIdSet != null) && (itemIdSet.size() != 0)) {			
				//set toal number of record processed for summary
				retLong = itemIdSet.size();

				pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
				
				HashMap<String,ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;  //list of codesetdetail in each code set detail level
				BcodeSet printHierarchy = null;
				int maxCodeLevel = 0;
				if (pubSpecObj.getPrintHierarchyId() != null) {
					printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, true);
					pubUtil.writeLog(logFileWriter, "Publication print hierarchy is " + (printHierarchy  == null ? "" : printHierarchy.getName()));
					CustomTaxonomyTreeObj taxonomyTreeObj = getHiearchyFromProductForItemTree(rootNode.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), rootNodeWorkingSavedSet, bsession);
					if (taxonomyTreeObj != null) {
						maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
						attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
						setHierarchyValueForProduct(rootNode.getLinkedRepo(),printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), rootNodeWorkingSavedSet, bsession);
					}
				}
			
				// With no job history the job id is null.
				Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
				HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId); // get link id and short name mapping
 								
				int checkCount = 0;
				pubUtil.writeLog(logFileWriter, "Start output item: " + Calendar.getInstance().getTime());						
			
				Iterator<Long> iter = itemIdSet.iterator();
				while (iter.hasNext()) {
					//periodically check for cancel of job
					checkCount++;
					// The counter resets to 0 and the test is "greater than", so the abort check
					// runs on every (getCheckAbortCount() + 1)th item. With a count of 100, it
					// runs on the 101st, 202nd and so on. Progress is written to the job history
					// only at these points.
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;
						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
						// An aborted job returns 0 and skips the variant and hierarchy output
						// after the loop.
						if (jobAborted) return (0);
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
					}
							
					try {
						// The per-item output record data is cleared before each item so nothing
						// carries over from the previous one.
						clearOutputRecordHash();
						MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
						Bprofile profile = rootRepo.getMasterRepository().getBprofile();
						BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
						
						Long mainItemId = iter.next();
						ArrayList<Long> itemIdList = new ArrayList<>();
						itemIdList.add(mainItemId);
						CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, 
									null, null, profile, convertedUserPref, true, baseCatalog,
									null, true, true, bsession);
												
						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
						if (((mainItemListObj.getResultsInTable() == false) && ((mainItemList == null) || (mainItemList.size() == 0)))) {				
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
						}
						else {
							HashMap <Long, CustomRepositoryItem> itemCache = new HashMap<>();
							CustomRepositoryItem mainItem = null;
							// Results come either in a database table, which is dropped once its
							// data is read into the cache, or as an in-memory item list.
							if (mainItemListObj.getResultsInTable()) {
								setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode, 
										publication, publicationDeatilItemIdSet, 
						 				linkIdToShortNameHash, publishedItemIdSet, convertedUserPref, bsession, session);
								DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
							}
							else {
								if (mainItemList != null) {
									Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
									while (itemIter.hasNext()) {
										mainItem = itemIter.next();
										pubUtil.clearItemInfo(repLinkRelInfoHash);
										setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, publication, false, 
												publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession, session);			
									}
								}	
							}
							//need to filter out the additional item id exists in the master/sub repository which is not in the root repository
							if (filteredNodeHasItem(rootNode, mainItemId) == false) {
								continue;
							}

							// Without attribute data in the list, the item comes from the cache
							// that setup filled, keyed by the main item id.
							if (mainItemListObj.getAttrDataIncluded() == false)
								mainItem = itemCache.get(mainItemId);
						
							LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String,String>();
							processMainItem(mainItem, rootNode, taxonomyNodeAttr, publication, pendingDateTextSearchConfig,
									pubContext, pubSpecObj, damInfo,
										publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, session, printHierarchy);
						}
					}  //end of try

					catch (CatalogException ce){
						pubTotal.incrementErrorCount();
						pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					}
					catch(Throwable ex) {
						pubTotal.incrementErrorCount();
						pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}  //end of while for all records

				// This order matters. Variant output fills hierachyNodeProductIdSetHash and
				// variantItemDoNotincludeInAssignment before the two hierarchy outputs run.
				outputVariantProducts(pubSpecObj);
				
				pubUtil.writeLog(logFileWriter, "Print hierachy: " + Calendar.getInstance().getTime());
				// When no print hierarchy is set or no taxonomy tree is found, this gets a null
				// hash and a max level of 0.
				outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj);
				
				pubUtil.writeLog(logFileWriter, "Print hierachy and SKU: " + Calendar.getInstance().getTime());		
				outputHierachyAndSkuNum(pubSpecObj);
						
			}//end if there are recs to process
			else {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return(0);
			}
      
		} //end try
		catch (Exception e) {
			throw e; 
		}
		return (retLong);
	}
	
	/**
	 * Output the collected variant products with their variation attributes and variation products,
	 * and record the product id for each of their hierarchy nodes.<BR>
	 * @throws Exception
	 */
	private void outputVariantProducts(PubSpecObj pubSpecObj) throws Exception {
		if (variantObjHash != null && variantObjHash.size() > 0) {
			Iterator iterator = variantObjHash.keySet().iterator();
			while (iterator.hasNext()) {
				String productNo = (String) iterator.next();
				VariantObj varObj = variantObjHash.get(productNo);
				if (varObj != null) {
					ProductElement prodElem = varObj.getProdElm();
					// A product is written as a variant product only when it has more than one
					// item and more than one variant id.
					if (varObj.getNumOfItemInProd() > 1 && varObj.getVariantIdSet().size() > 1) {//only need to process variant product when there are more than one variant items for that product
						//use the possible variant value data collected to create the variation attributes
						LinkedHashMap<String,ArrayList<HashMap<String,String>>> variantAttrValueHash = varObj.getVariantAttrValueHash();
						if (variantFmtAttrIdHash != null && variantAttrValueHash != null) {
							// Variation attributes follow the insertion order of
							// variantFmtAttrIdHash. Values are looked up by attribute name.
							Iterator entryIter = variantFmtAttrIdHash.entrySet().iterator();
							while (entryIter.hasNext()) {
								Map.Entry<Long, BformatAttr> entry = (Map.Entry<Long, BformatAttr>) entryIter.next();
								BformatAttr bfa = entry.getValue();
								ArrayList<HashMap<String,String>> valueList = variantAttrValueHash.get(bfa.getName());
								if (valueList != null) {
									Iterator<HashMap<String,String>> iter = valueList.iterator();
									while (iter.hasNext()) {
										HashMap <String, String> valMap = iter.next();
										String defaultVal = valMap == null ? null : valMap.get("default");
										Long seq = null;
										// The sequence stays null when the attribute has no code
										// set or the value is not one of its details.
										if (defaultVal != null) {
											if (bfa.getBcodeSet() != null) {
												OrderedHashMap<String, BcodeSetDetail> cMap = profilef_.getCodeSetDetailMap(bfa.getBcodeSet().getCodeSetId(), false, bsession);
												BcodeSetDetail csd = cMap.get(defaultVal);
												if (csd != null) {
													seq = csd.getSequenceNum();	
												}
											}
											prodElem.setVariationAttribute(bfa.getName(), defaultVal, valMap, seq);										}
										}
								}
							}
						}
						//set variation product
						varObj.sortVariantIdSet();
						LinkedHashMap<String,Long> idSet = varObj.getVariantIdSet();
						if (idSet != null) {
							Iterator<Map.Entry<String, Long>> iter2 = idSet.entrySet().iterator();
							while (iter2.hasNext()) {
								Map.Entry<String, Long> entry = iter2.next();
								String id = entry.getKey();
								prodElem.setVariationProduct(id);
								//record the item id which is under product node 
								variantItemDoNotincludeInAssignment.put(id, "product-" + productNo);
							}
						}
						
						//output product with prod xml attr and variants
						outputSkuData(prodElem, pubSpecObj, true);
						//use the hierarchy node as key to collect product id for output later
						if (prodElem.getHiearchyNodes() != null && prodElem.getHiearchyNodes().size() > 0) {
							Iterator <Map.Entry <String,Integer>> hnode = prodElem.getHiearchyNodes().entrySet().iterator();
							while (hnode.hasNext()) {
								Map.Entry <String,Integer> htgEntry = hnode.next();
								// Product ids are collected per hierarchy node in first-seen
								// order. A repeated product id keeps one entry, holding the latest
								// product number.
								LinkedHashMap<String, String> prodIdSet = hierachyNodeProductIdSetHash.get(htgEntry.getKey());
								if (prodIdSet == null) {
									prodIdSet = new LinkedHashMap();
									hierachyNodeProductIdSetHash.put(htgEntry.getKey(), prodIdSet);
								}
								prodIdSet.put(prodElem.getProductId(), productNo);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Process each Catalog title found<BR>
	 * 
	 * @param mainItem
	 * @param rootNode
	 * @param taxonomyNodeAttr
	 * @param publication
	 * @param pendingDateTextSearchConfig
	 * @param pubContext
	 * @param pubSpecObj
	 * @param damInfo
	 * @param publeDetailId
	 * @param codeSetDetailId
	 * @param nodeValue
	 * @param fullPathDirToZip
	 * @param pubTotal
	 * @param printHierTagHash
	 * @param linkIdToShortNameHash
	 * @param session
	 * @param printHierarchy
	 * @throws CatalogException
	 * @throws Exception
	 */
	private void processMainItem(CustomRepositoryItem mainItem, 
    PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, 
    Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig,
    BpubContext pubContext, PubSpecObj pubSpecObj, PubDamInfo damInfo, HashSet<Long> publeDetailId, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, PubTotal pubTotal, LinkedHashMap<String,String> printHierTagHash, HashMap<String, String> linkIdToShortNameHash, Session session, BcodeSet printHierarchy) throws CatalogException, Exception {
		// write the xml record for this catalog title
		outputItemData(rootNode, mainItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, 
				pendingDateTextSearchConfig, damInfo, publeDetailId, codeSetDetailId, nodeValue, fullPathDirToZip, printHierTagHash, session, null, printHierarchy);
		// The count goes up only after the item's output returns. If output throws, the item is
		// not counted here.
		pubTotal.incrementProcesCount();
	}
}
