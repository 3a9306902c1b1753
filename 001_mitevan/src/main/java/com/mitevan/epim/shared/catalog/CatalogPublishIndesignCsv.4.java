package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * Publishes items by walking the link-relationship tree from each main item. It records which item
 * ids were published, left unpublished, or taken as input.
 */
public class CatalogPublishIndesignCsv{
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();

	protected static PubUtil pubUtil = new PubUtil();
	
	private Bsession bsession;
	
	// store the printwriter for log
	private PrintWriter logFileWriter = null;
	// store the csvwriter for error log
	private CsvWriter recordCsvLogWriter = null;
	// store all published item
	private HashSet<Long> publishedItemIdSet = new HashSet<>();
	// store all unpublished item
	private HashSet<Long> unpublishedItemIdSet = new HashSet<>();
	// store all input main item id
	private HashSet<Long> inputMainItemIdSet = new HashSet<>();
	
	
	
	
	
	/**
	 * Resolves the item's taxonomy value to a context mapping and publishes the item's tree. Empty
	 * or blank values fall back to the taxonomy root mapping.
	 */
	private void processMainItemForHierarchy(CustomRepositoryItem mainItem, CsvReader csvReader, 
			MasterRepositoryObject masterRepositoryObj, BformatAttr taxonomyNodeAttr, 
			HashMap <String, BpubContextMapping> taxonomyAttrValueHash, ArrayList<String> inputDataArray, 
			PublishJobSettingObj jobSettingObj, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
			BjobHistory publishHistoryVO, PubTotal pubTotal,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception{
		String lastTaxonomyAttrValue = null;
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();
		String taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem(masterRepositoryObj, 
				pubContext, mainItem.getItemId(), taxonomyNodeAttr, mainItem, pubSpecObj, logFileWriter, bsession);
		// This check skips trim, so a whitespace-only value gets no info record but still falls
		// back to the root mapping below.
		if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0){
			String errMsg = "Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
			pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue, taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
		}
		
		String taxonomyKey = taxonomyAttrValue;
		if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0){
			taxonomyKey = "---Taxonomy Root ---";
		}
		if (taxonomyKey == null){
			taxonomyKey = "---Taxonomy Root ---";
		}
		// The root key must match the string used when taxonomyAttrValueHash was built, spacing
		// included. The lookup is case-sensitive.
		BpubContextMapping pubContextMapping = taxonomyAttrValueHash.get(taxonomyKey);
		
		// With no mapping the error is counted and the item is dropped. It is not added to
		// inputMainItemIdSet and nothing is output for it.
		if (pubContextMapping == null){
			if (taxonomyKey.equals("---Taxonomy Root ---")){
				pubTotal.incrementErrorCount();
				String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
				pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
			}else{
				pubTotal.incrementErrorCount();
				String errMsg = new StringBuilder("Error: Context mapping for taxonomy ").append(taxonomyAttrValue)
						.append(" and its parents are not defined. ").toString();
				pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, taxonomyAttrValue, false, errMsg, recordCsvLogWriter, bsession);
			}
		} else{
			if (taxonomyKey.equalsIgnoreCase(lastTaxonomyAttrValue) == false){
				lastTaxonomyAttrValue = taxonomyKey;
			} 
			
			// Only main items that have a mapping are recorded as input items.
			inputMainItemIdSet.add(mainItem.getItemId());
			
			// A null CSV reader is passed, so child sequences come from setItemSequence rather
			// than from list position.
			processMainItem(mainItem, null, taxonomyKey, pubContextMapping, inputDataArray, null, jobSettingObj, 
					publicationDeatilItemIdSet, null, null, fullPathDirToZip, publishFileName, userRepoTypeInd, 
					publishHistoryVO, pubTotal, repLinkRelInfoHash);
		}
	}
	
	/**
	 * Publishes one main item and its descendants. If no item info exists for the root link, it
	 * returns without counting anything.
	 */
	private void processMainItem(CustomRepositoryItem mainItem, CsvReader csvReader, String taxonomyKey, 
			BpubContextMapping pubContextMapping, ArrayList<String> inputDataArray, 
			ArrayList<ArrayList<String>> printHierarchyArray, PublishJobSettingObj jobSettingObj, 
			HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, 
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
			BjobHistory publishHistoryVO, PubTotal pubTotal,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) 
			throws CatalogException, Exception{
		
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
		HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
		PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
		if (itemInfo == null){
			pubUtil.writeLog(logFileWriter, "Error: null itemInfo for main node.");
			return;
		}
		
		pubUtil.setupItemDataFromMultiRepo(mainItem, rootNode, jobSettingObj.getPublication(), 
				repLinkRelInfoHash, false, publicationDeatilItemIdSet, 
				codeSetDetailId, nodeValue, linkIdToShortNameHash, publishedItemIdSet, bsession);
		pubUtil.setupItemDataForLinkrelInfo(mainItem, rootNode, jobSettingObj, repLinkRelInfoHash, 
				false, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
				bsession);
		
		// Collects ancestors for error records and accessory processing. processChildItem adds the
		// main item to it.
		List<CustomRepositoryItem> parentItemList = new ArrayList<>();
		
		boolean outputItem = processChildItem(mainItem, false, jobSettingObj, parentItemList,
				rootNode, null, csvReader, taxonomyKey, pubContextMapping, inputDataArray, 
				printHierarchyArray, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, 
				fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
		// Counted once per main item, and only if at least one record was output at any depth.
		if (outputItem == true){
			pubTotal.incrementProcesCount();
		}
		
		// Accessories of the main item are processed only when its tree produced output.
		if (outputItem == true){
			if (rootNode.getAccessoryLinkNodeList() != null){
				processAccessoryItem(mainItem, jobSettingObj, parentItemList, rootNode, 
						taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, 
						codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName,
						userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
			}
		}
	}
	
	
	/**
	 * Recursively outputs records for the children of parentItem under parentRepLinkrelNode.
	 * Returns true if a record was output at this level or below.
	 */
	private boolean processChildItem(CustomRepositoryItem parentItem, boolean isAccessory, 
			PublishJobSettingObj jobSettingObj, 
			List<CustomRepositoryItem> parentItemList, PubRepLinkrelNode parentRepLinkrelNode, 
			String mainItemShortName, CsvReader csvReader, String taxonomyKey, 
			BpubContextMapping pubContextMapping, ArrayList<String> inputDataArray, 
			ArrayList<ArrayList<String>> printHierarchyArray, HashSet<Long> publicationDeatilItemIdSet, 
			Long codeSetDetailId, String nodeValue, 
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
			BjobHistory publishHistoryVO,HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) 
			throws CatalogException, Exception{
		
		boolean outputItem = false;
		
		logger.log(Level.INFO, "Enter");
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getRootNode();
		jobSettingObj.getPubContext();
	
		PubRepLinkrelNode childNode = parentRepLinkrelNode.getChildNode();
		List<CustomRepositoryItem> childItemList = null;
		BpubCmRepLinkrel childLinkrel = null;
		HashMap<Long, String> priKeysMap = null;
		boolean sequenceIt = false;
		PubRepLinkrelInfoObj repLinkrelInfoObj = null;
			
		if (childNode != null){
			// The parent is appended to the caller's list. Deeper levels get a copy, so sibling
			// branches never see each other's ancestors.
			parentItemList.add(parentItem);
			childLinkrel = childNode.getPubCmRepLinkrel();
			repLinkrelInfoObj = repLinkRelInfoHash.get(childLinkrel.getShortName());
			
			BlinkRelationship linkRelationship = childNode.getLinkToUse();
			BmasterRepository repo = childNode.getLinkedRepo().getMasterRepository();
			if (csvReader != null){
				// The key column is the repository name, an underscore, then PubUtil.PK_PREFIX; a
				// repository named "Sku" gives "Sku_" followed by that prefix. A null name becomes
				// "null_" plus the prefix. When no CSV reader is given, as in the hierarchy path,
				// no keys are read.
				priKeysMap = pubUtil.getPrimaryKeyHash(csvReader, new StringBuilder(String.valueOf(repo.getName())).append("_").append(PubUtil.PK_PREFIX).toString());
			}
			// Without primary keys, sequences come from setItemSequence. With keys, each leaf
			// child gets its 1-based position in the returned list, so the third item gets "3".
			if (priKeysMap == null || priKeysMap.size() == 0){
				sequenceIt = true;
			} 
			
			// Get the child item list from savedset or children
			int itemListSize = 0;
			CustomRepositoryItemList childLinkItemList = null;
			// Only page 1 is fetched, capped at PubUtil.MAX_ITEM_NUM_TO_FETCH items. Children
			// beyond that cap are not published.
			childLinkItemList = rlf_.getLinkedChildItemList(parentItem, linkRelationship, null,
					false, priKeysMap, childNode.getTextSearchConfigList(), (ArrayList)childNode.getSavedSetList(),
					pubSpecObj.getPendingAsOfDate(), false, 1, PubUtil.MAX_ITEM_NUM_TO_FETCH, bsession);
			
			// Pending values are applied only when no pending-as-of date is set and at least one
			// child was returned.
			if (pubSpecObj.getPendingAsOfDate() == null  && childLinkItemList != null
					&& childLinkItemList.getItems() != null  && childLinkItemList.getItems().size() != 0)
			{
				pendingRequestFacade.applyPendingValueToItemList(childLinkItemList.getItemsCustomRepostoryItemList(), 
						jobSettingObj.getPendingRequestJobObjSetId(), bsession);
			}
			
			if (childLinkItemList != null && childLinkItemList.getItems() != null){
				itemListSize = childLinkItemList.getItemsCustomRepostoryItemList().size();
				childItemList = childLinkItemList.getItemsCustomRepostoryItemList();
			}
			logger.log(Level.INFO, new StringBuilder("  Get ").append(itemListSize).append(" child items for parent: ").append(parentItem.getItemId()).toString());
		}
		
		
		if (childItemList != null && childItemList.size() != 0){
			// At the last level, one record is output per child. Higher levels recurse instead.
			if (childNode != null && childNode.getChildNode() == null){
				//if this is the last level child.  
				logger.log(Level.INFO, "  This is the last level child");
			
				for (int i = 0; i < childItemList.size(); i++){
					CustomRepositoryItem childItem = childItemList.get(i);
					
					if (sequenceIt == true){
						pubUtil.setItemSequence(childItem, repLinkrelInfoObj, logFileWriter, bsession);
					} else{
						childItem.setSequenceNum(String.valueOf((i+1)));
					}
					logger.log(Level.INFO, new StringBuilder("  Process child item ").append(childItem.getItemId()).toString());
					
					boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(childItem, childNode, jobSettingObj, repLinkRelInfoHash, 
							isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
							bsession);
					// A child whose setup fails is skipped. It goes into neither the published nor
					// the unpublished set.
					if (parentSearchOk == false){
						continue;
					}
					
					// check if the mapping item exists.  If the mapping item does not exist, record to error log.
					if (pubContextMapping == null){
						String errMsg = null;
						if (taxonomyKey.equals("---Taxonomy Root ---")){
							errMsg = "Context mapping for taxonomy root is not defined.";
						} else{
							errMsg = new StringBuilder("Context mapping for taxonomy ").append(taxonomyKey)
									.append(" is not defined.").toString();
						}
						pubUtil.writeRecordError(childItem, parentItemList, childNode, taxonomyKey, 
								nodeValue, false, errMsg, recordCsvLogWriter, bsession);
						unpublishedItemIdSet.add(childItem.getItemId());
						continue;
					} 
					
					StringBuffer errMsgBuf = new StringBuffer();
					// Warnings from getOutputValue do not stop output. They are written afterwards
					// as a non-fatal record error.
					getOutputValue(pubSpecObj, pubContextMapping, isAccessory, errMsgBuf, repLinkRelInfoHash);
					
					// This call takes no item argument. It relies on the setup calls above having
					// run first for the same child.
					OutputRecordData(jobSettingObj, inputDataArray, printHierarchyArray, 
							pubContextMapping, isAccessory, publicationDeatilItemIdSet, fullPathDirToZip, 
							publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash); 
					outputItem = true;
					publishedItemIdSet.add(childItem.getItemId());
					if (errMsgBuf.length() != 0){
						pubUtil.writeRecordError(childItem, parentItemList, childNode, taxonomyKey, 
								nodeValue, true, errMsgBuf.toString(), recordCsvLogWriter, bsession);
					}
					
					// Accessories of a child are processed only when mainItemShortName is null.
					// Every call shown here passes null.
					if (mainItemShortName == null && childNode != null){
						processAccessoryItem(childItem, jobSettingObj, parentItemList, childNode, 
								taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, 
								codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, 
								userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
					}
				}
			}
			else{
				logger.log(Level.INFO, "  This is NOT the last level child. ");
				for (int i = 0; i < childItemList.size(); i++) {
					CustomRepositoryItem childItem = childItemList.get(i);
					
					logger.log(Level.INFO, new StringBuilder("  setupItemDataForLinkrelInfo for child ").append(childItem.getItemId()).toString());
					boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(childItem, childNode, jobSettingObj, repLinkRelInfoHash, 
							isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
							bsession);
					if (parentSearchOk == false){
						continue;
					}
					
					logger.log(Level.INFO, new StringBuilder("  Call Process on child item ").append(childItem.getItemId()).toString());
					// A fresh copy keeps this child's ancestors out of its siblings' lists.
					ArrayList<CustomRepositoryItem> childParentItemList = new ArrayList<>();
					childParentItemList.addAll(parentItemList);
					if (processChildItem(childItem, isAccessory, jobSettingObj, childParentItemList, 
							childNode, mainItemShortName, csvReader, taxonomyKey, pubContextMapping, 
							inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, 
							codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, userRepoTypeInd, 
							publishHistoryVO, repLinkRelInfoHash) == true){
						outputItem = true;
					}
					
					// Accessories of an intermediate child are processed whether or not its own
					// subtree produced output.
					if (mainItemShortName == null && childNode != null){
						processAccessoryItem(childItem, jobSettingObj, parentItemList, childNode, 
								taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet,
								codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, 
								userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
					}
				}
			}
		} else{
			// Logs the raw CSV record only when input came from a CSV reader.
			if (childNode != null && csvReader != null){
				if (childNode.getSavedSetList() == null){
					pubUtil.writeLog(logFileWriter, new StringBuilder("Info: ").append(csvReader.getRawRecord()).append(": No child record found.").toString());
				} else{
					pubUtil.writeLog(logFileWriter, new StringBuilder("Info: ").append(csvReader.getRawRecord()).append(": No child record found in savedset.").toString());
				}
			}
			
			if (pubContextMapping == null){
				// if parent item id mapping item does not exist, record to error log.
				String errMsg = null;
				if (taxonomyKey.equals("---Taxonomy Root ---")){
					errMsg = "Context mapping for taxonomy root is not defined.";
				} else{
					errMsg = new StringBuilder("Context mapping for taxonomy ").append(taxonomyKey).append(" is not defined.").toString();
				}
				// With no child node, the parent is the leaf, so it is marked unpublished.
				// Otherwise the error is logged with no item, because there were no children to
				// blame.
				if (childNode == null){
					unpublishedItemIdSet.add(parentItem.getItemId());
					pubUtil.writeRecordError(parentItem, parentItemList, childNode, taxonomyKey, 
							nodeValue, false, errMsg, recordCsvLogWriter, bsession);
				} else{
					pubUtil.writeRecordError(null, parentItemList, childNode, taxonomyKey, 
							nodeValue, false, errMsg, recordCsvLogWriter, bsession);
				}
			} 
			else if (childNode != null && childNode.getSavedSetList() != null){
				String errMsg = "No child item found in the savedset.";
				pubUtil.writeRecordError(null, parentItemList, childNode, taxonomyKey, 
						nodeValue, false, errMsg, recordCsvLogWriter, bsession);
			} else{
				// output data without parent item information and with pubContextMapping information to output data array list
				boolean parentSearchOk = pubUtil.setupItemDataForLinkrelInfo(null, childNode, jobSettingObj, repLinkRelInfoHash, 
						isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false,
						bsession);
				// Returns false here, so the caller does not count this branch.
				if (parentSearchOk == false){
					return outputItem;
				}
				
				StringBuffer errMsgBuf = new StringBuffer();
				getOutputValue(pubSpecObj, pubContextMapping, isAccessory, errMsgBuf, repLinkRelInfoHash);
				OutputRecordData(jobSettingObj, inputDataArray, printHierarchyArray, 
						pubContextMapping, isAccessory, publicationDeatilItemIdSet, fullPathDirToZip, 
						publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash); 
				outputItem = true;
				
				// Only a leaf-level parent counts as a published item.
				if (childNode == null){
					publishedItemIdSet.add(parentItem.getItemId());
				}
				
				if (errMsgBuf.length() != 0){
					pubUtil.writeRecordError(null, parentItemList, childNode, taxonomyKey, 
							nodeValue, true, errMsgBuf.toString(), recordCsvLogWriter, bsession);
				}
			}
		}
		
		return outputItem;
	}
	
	
}
