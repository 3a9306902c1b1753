package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.CatalogRepoFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Publishes items for a job. For context type code 0, rows are grouped by a publication hierarchy.
 * Per-item failures go to the record CSV log rather than ending the job.
 */
public class CatalogPublishIndesignCsv {

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	private Bsession bsession;
	private PubOutput pubOutput = null;

	private PrintWriter logFileWriter = null;
	private CsvWriter recordCsvLogWriter = null;

	/**
	 * Holds ids of main items that got a context mapping in processMainItemRecord.
	 */
	private HashSet<Long> inputMainItemIdSet = new HashSet<Long>();

	private boolean jobAborted = false;

	/**
	 * Builds the print hierarchy rows of the main item and processes it with the context mapping
	 * of its taxonomy value.
	 * 
	 * @param mainItem
	 *            Current Catalog Repostory Item mainItem
	 */
	private void processMainItemRecord(	CustomRepositoryItem mainItem, CsvReader csvReader,
										PublishJobSettingObj jobSettingObj,
										HashSet<Long> publicationDeatilItemIdSet,
										Long codeSetDetailId, String nodeValue,
										String fullPathDirToZip, String publishFileName,
										Long userRepoTypeInd, BjobHistory publishHistoryVO,
										PubTotal pubTotal,
										HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
										BcodeSet printHierarchy,
										HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
										int maxCodeLevel, BformatAttr taxonomyNodeAttr,
										HashMap<String, BpubContextMapping> taxonomyAttrValueHash) throws CatalogException,
																									Exception {

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();

		String taxonomyAttrValue = null;

		Long itemId = mainItem.getItemId();

		ArrayList<ArrayList<String>> printHierarchyArray = new ArrayList<ArrayList<String>>();

		try {
			// Build the print hierarchy rows
			if (pubContext.getTypeCode().intValue() == 0) {

				List<String> hierarchyValueList = null;
				ArrayList<BcodeSetDetail> codeSetDetailList = null;
				HashMap<String, String> prodSortHash = null;
				if (printHierarchy != null) {
					hierarchyValueList = rdf_.getHierarchyValueListForItem(	masterRepositoryObj,
																			printHierarchy.getName(),
																			mainItem,
																			pubSpecObj.getPrintHierarchyFmtAttr(),
																			bsession);
					prodSortHash = rdf_.getProdSortHash(masterRepositoryObj,
														printHierarchy,
														pubSpecObj.getPrintHierarchyFmtAttr(),
														mainItem, bsession);

					if (hierarchyValueList == null) {
						hierarchyValueList = new ArrayList<String>();
					}
					// A lone empty value makes an item with no hierarchy value still produce one
					// row, with all level cells null.
					if (hierarchyValueList.size() == 0) {
						hierarchyValueList.add("");
					}

					for (String hierarchyValue : hierarchyValueList) {

						ArrayList<String> hierarchyArray = new ArrayList<String>();

						if (attrValueCodeSetHash != null && hierarchyValue != null
								&& hierarchyValue.length() != 0) {

							codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
						}

						String idPath = "";
						int codeInd = 0;
						if (codeSetDetailList != null) {
							Iterator<BcodeSetDetail> codeIter = codeSetDetailList.iterator();
							while (codeIter.hasNext()) {
								BcodeSetDetail codeDetail = codeIter.next();
								hierarchyArray.add(codeDetail.getSequenceNum().toString());
								hierarchyArray.add(codeDetail.getCode());
								// Builds the id path from every level, e.g. details with ids 7 and
								// 12 give "C7C12".
								idPath += "C" + codeDetail.getCodeSetDetailId();
								codeInd++;
							}
						}
						// Pads unmatched levels with two null cells each, so every row has 2 *
						// maxCodeLevel level cells. For example, two details with maxCodeLevel 3
						// give 4 filled cells, 2 null pairs, then the id path and product sort: 8
						// cells in all.
						for (; codeInd < maxCodeLevel; codeInd++) {
							hierarchyArray.add(null);
							hierarchyArray.add(null);
						}
						// id path
						hierarchyArray.add(idPath);

						// prod sort
						String prodSort = null;
						if (prodSortHash != null) {
							prodSort = prodSortHash.get(hierarchyValue);
						}
						hierarchyArray.add(prodSort == null ? "" : prodSort);
						printHierarchyArray.add(hierarchyArray);
					}
				}
			}

			taxonomyAttrValue = pubUtil.getTaxonomyAttrValueForItem( masterRepositoryObj,
																	pubContext, itemId,
																	taxonomyNodeAttr, mainItem,
																	pubSpecObj, logFileWriter,
																	bsession);

			// Only a null or zero-length value gets this info row. A whitespace-only value skips
			// it but still falls back to the root mapping below.
			if (taxonomyAttrValue == null || taxonomyAttrValue.length() == 0) {

				// for the item which does not have taxonomy assigned, we
				// should use the root node mapping.
				String errMsg = "Info: Item does not have taxonomy value.  Using " 
		                + "mapping on taxonomy root.";

				pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
										taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
										bsession);
			}

			//
			// if the taxonomy value is empty, it means item does not have
			// any taxonomy value assigned. we need to use taxonomy root's mapping.
			//
			String taxonomyKey = taxonomyAttrValue;
			if (taxonomyAttrValue == null || taxonomyAttrValue.trim().length() == 0) {
				// This literal is the key for the taxonomy root mapping. It must match the key
				// under which the root mapping sits in taxonomyAttrValueHash.
				taxonomyKey = "---Taxonomy Root ---";
			}

			BpubContextMapping pubContextMapping = taxonomyAttrValueHash.get(taxonomyKey);

			// With no mapping, the item is counted as an error and dropped before it is added to
			// inputMainItemIdSet or processed.
			if (pubContextMapping == null) {

				if (taxonomyKey != null && taxonomyKey.equals("---Taxonomy Root ---")) {

					pubTotal.incrementErrorCount();
					// we could not find mapping for taxonomy root. It
					// should be
					// defined.
					String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey,
											taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
											bsession);

				} else {

					pubTotal.incrementErrorCount();
					String errMsg = "Error: Context mapping for taxonomy " + taxonomyAttrValue
							+ " and its parents are not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey,
											taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
											bsession);
				}
				return;
			}

			// get product collection info.
			inputMainItemIdSet.add(mainItem.getItemId());

			ArrayList<String> inputDataArray = new ArrayList<String>();

			processMainItem(mainItem, null, taxonomyKey, pubContextMapping, inputDataArray,
							printHierarchyArray, jobSettingObj, publicationDeatilItemIdSet,
							null, null, fullPathDirToZip, publishFileName, userRepoTypeInd,
							publishHistoryVO, pubTotal, repLinkRelInfoHash);

		} catch (CatalogException ce) {

			pubTotal.incrementErrorCount();
			String errMsg = "Error: item " + itemId + ": " + ce.getNestedMessages();
			pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
									taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
									bsession);

		} catch (Throwable ex) {

			pubTotal.incrementErrorCount();
			String errMsg = "Error:  item " + itemId + ": " + ex.getMessage();
			pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyAttrValue,
									taxonomyAttrValue, false, errMsg, recordCsvLogWriter,
									bsession);

			pubUtil.writeLog(logFileWriter, errMsg);
			pubUtil.writeLog(logFileWriter, ex);
		}
	}


	private void publishOutputDataFromHierarchy(PublishJobSettingObj jobSettingObj,
											BformatAttr taxonomyNodeAttr,
											HashSet<Long> publicationDeatilItemIdSet,
											String fullPathDirToZip, String publishFileName,
											Long userRepoTypeInd, BjobHistory publishHistoryVO,
											PubTotal pubTotal, StringBuffer outputBuf,
											HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {

		logger.log(Level.INFO, "Enter");

		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		if (jobSettingObj.getPubContext() == null) {
			return;
		}

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		try {

			BcodeSet pubHierarchy = null;

			// Every return before initFileAndTable leaves the job with no output file or table set
			// up.
			if (pubSpecObj.getPublicationHierarchyId() == null) {

				pubUtil.writeLog(	logFileWriter,
									"Publication from hierarchy: Error - hierarchy id is null");
				return;
			}
			pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), bsession, false, false);
			if (pubHierarchy == null) {
				pubUtil.writeLog(	logFileWriter,
									"Publication from hierarchy: Error - hierarchy not found for id "
											+ pubSpecObj.getPublicationHierarchyId());
				return;
			}

			CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo( rootNode.getLinkedRepo(),
																				pubHierarchy);
	
			if(catRepoInfo.isValid() == false){
				pubUtil.writeLog(	logFileWriter,"Error loading Catalog repository info: " +
														catRepoInfo.getErrMsg());
				return;
			}
			
			int maxCodeLevel = 0;

			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;

			if(pubHierarchy.getBcodeSetLevels() != null){
				maxCodeLevel = pubHierarchy.getBcodeSetLevels().size();
			}
			
			pubUtil.writeLog(logFileWriter, "Publication hierarchy is " + (pubHierarchy == null ? "" : pubHierarchy.getName()));

			// The item total and status below come from this set's size. The ids actually
			// processed come from the separate ordered list fetched later.
			HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(), rootNode.getSavedSetList());

			if(allProdIdSet == null || allProdIdSet.size() == 0) {
				pubUtil.writeLog(	logFileWriter,"Publication from hierarchy: no product is mapped to hierarchy " + pubHierarchy.getName());
				return;
			}
			
			//
			// get all taxonomy mappings ahead of time.
			//
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			getOutputRecordHeader(	jobSettingObj, taxonomyNodeAttr, taxonomyAttrValueHash,
									allProdIdSet, null, repLinkRelInfoHash, bsession);

			//
			// get the product tree for the hierarchy
			//

			HashSet<?> savedSetOrItemIdSet = allProdIdSet;

			if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0) {
				//
				// need to use root repo item list instead
				//
				savedSetOrItemIdSet = new HashSet<BsavedSet>(rootNode.getSavedSetList());

			}

			CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(	publishHistoryVO.getBjob().getJobId(), rootNode.getLinkedRepo(), pubHierarchy,
																				pubSpecObj.getPrintHierarchyFmtAttr(), savedSetOrItemIdSet, bsession);

			if (taxonomyTreeObj != null) {
				attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
			}

			ArrayList<String> inputHeaderArray = new ArrayList<String>();

			if (pubContext.getTypeCode().intValue() == 0) {

				//
				// sort and name columns for each hierarchy level
				//
				for (int i = 0; i < maxCodeLevel; i++) {
					if (i == 0) {
						inputHeaderArray.add("Category_Sort");
						inputHeaderArray.add("Category");
					} else {
						inputHeaderArray.add("SubCategory_" + i + "_Sort");
						inputHeaderArray.add("SubCategory_" + i);
					}
				}
				// add header
				inputHeaderArray.add("SubCategory_ID");
				inputHeaderArray.add("Product_Sort");
			}

			ArrayList<String> outputColumnHeaderList = getOutputHeaderLine( jobSettingObj,
																			inputHeaderArray, publishHistoryVO, taxonomyNodeAttr,
																			repLinkRelInfoHash);

			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj,
									fullPathDirToZip, publishFileName, publishFileName, outputBuf,
									logFileWriter, bsession);

			if (allProdIdSet == null || allProdIdSet.size() == 0) {

				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}

			// The status total is set before any item is processed, from the size of the
			// root-level id set.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()),
											null, bsession);
			pubTotal.setItemTotal(allProdIdSet.size());
			pubUtil.writeLog(logFileWriter, "Found " + pubTotal.getItemTotal() + " items in the root level.");
			pubUtil.writeLog(logFileWriter, "Start to process item at " + Calendar.getInstance().getTime());

			ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(	catRepoInfo, pubHierarchy, 
																			pubSpecObj.getPublicationHierarchyStartNode() , rootNode.getSavedSetList(), true);

			processMainItemListForHierarchy(mainItemIdList, taxonomyNodeAttr,
											taxonomyAttrValueHash, jobSettingObj, catRepoInfo,
											publicationDeatilItemIdSet, attrValueCodeSetHash,
											pubHierarchy, fullPathDirToZip, publishFileName,
											userRepoTypeInd, publishHistoryVO, pubTotal,
											repLinkRelInfoHash);

		} catch (Exception e) {
			throw e;
		}
	}


	private void processMainItemListForHierarchy( 	ArrayList<Long> mainItemIdList,
								BformatAttr taxonomyNodeAttr,
								HashMap<String, BpubContextMapping> taxonomyAttrValueHash,
								PublishJobSettingObj jobSettingObj, CatalogRepoInfo catRepoInfo,
								HashSet<Long> publicationDeatilItemIdSet,
								HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
								BcodeSet pubHierarchy, 
								String fullPathDirToZip, String publishFileName, Long userRepoTypeInd,
								BjobHistory publishHistoryVO, PubTotal pubTotal,
								HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) throws Exception {

		int totalRecCount = 0;
		int checkCount = 0;
		
		int itemInPatch = 0;
		ArrayList<Long> itemIdList = new ArrayList<Long>();
		// Items are fetched in batches of twice MAX_NUM_ITEM_FETCH. With a fetch size of 500, 2500
		// ids are processed as batches of 1000, 1000 and 500.
		int batchSize = 2 * pubUtil.MAX_NUM_ITEM_FETCH;

		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();

		Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		Iterator<Long> iter = mainItemIdList.iterator();
		while (iter.hasNext()) {
			
			Long itemId = iter.next();
			
			itemInPatch ++;
			itemIdList.add(itemId);

			// Keeps collecting ids until the batch is full; the last id always flushes the
			// remaining partial batch.
			if (itemInPatch < batchSize && iter.hasNext()){
				continue;
			}

			totalRecCount += itemInPatch;
			checkCount += itemInPatch;
			
			// The abort check runs only after more than getCheckAbortCount items have been handed
			// to batches since the last check, and then the counter restarts at zero.
			if(checkCount > pubUtil.getCheckAbortCount()){
				checkCount = 0;
				
				//Check whether job is cancelled
				jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
				// An aborted job returns at once and leaves the rest of the ids unprocessed. The
				// field stays set because its current value is passed back into the check.
				if(jobAborted){
					return;
				}
				
			}

			try {

				// Cleared once per batch, before that batch's items are fetched and processed.
				clearOutputRecordHash();

				MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();
				
				CustomRepositoryItemList mainItemList = 
					rdf_.getItemListByItemIdUsingParser(rootNode.getLinkedRepo(), itemIdList, null, null, profile, null, false, baseCatalog, null, true, this.bsession);

				if (mainItemList == null || mainItemList.getItems() == null) {
					continue;
				}

				String hierarchyValue = null;

				int maxCodeLevel = 0;
				if(pubHierarchy.getBcodeSetLevels() != null){
					maxCodeLevel = pubHierarchy.getBcodeSetLevels().size();
				}
				
				Iterator<CustomRepositoryItem> itemIter = mainItemList.getItemsCustomRepostoryItemList().iterator();

				while (itemIter.hasNext()) {

					CustomRepositoryItem mainItem = itemIter.next();

					try {

						// get product collection info.
						ArrayList<String> inputDataArray = new ArrayList<String>();

						if (pubContext.getTypeCode().intValue() == 0) {

							ArrayList<BcodeSetDetail> codeSetDetailList = null;

							HashMap<String, String> nodeValueHash = getHierarchyValue(	pubSpecObj, catRepoInfo, pubHierarchy,
																						mainItem);

							if (nodeValueHash == null) {
								nodeValueHash = new HashMap<String, String>();
							}
							// An item with no hierarchy value still gets one row with empty code
							// cells. Each key is a hierarchy value and its entry is that node's
							// product sort, so an item under several nodes yields one row per
							// node.
							if (nodeValueHash.size() == 0) {
								nodeValueHash.put("", "");
							}

							Iterator<String> nodeIter = nodeValueHash.keySet().iterator();
							while (nodeIter.hasNext()) {
								hierarchyValue = nodeIter.next();
								String prodSort = nodeValueHash.get(hierarchyValue);

								inputDataArray = new ArrayList<String>();

								if (attrValueCodeSetHash != null && hierarchyValue != null
										&& hierarchyValue.length() != 0) {

									codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
								}

								Long lastCodeDetailId = null;
								int codeInd = 0;
								if (codeSetDetailList != null) {

									Iterator<BcodeSetDetail> codeIter = codeSetDetailList.iterator();
									while (codeIter.hasNext()) {
										BcodeSetDetail codeDetail = codeIter.next();
										inputDataArray.add(codeDetail.getSequenceNum().toString());
										inputDataArray.add(codeDetail.getCode());
										lastCodeDetailId = codeDetail.getCodeSetDetailId();
										codeInd++;
									}
								}
								for (; codeInd < maxCodeLevel; codeInd++) {
									inputDataArray.add(null);
									inputDataArray.add(null);
								}
								// The ID column holds only the deepest code detail id (details 7
								// then 12 give "12"), or "" when the item matched no code path.
								inputDataArray.add(lastCodeDetailId == null ? (lastCodeDetailId == null ? "" : lastCodeDetailId.toString()) : lastCodeDetailId.toString());
								inputDataArray.add(String.valueOf(prodSort));

								processMainItemForHierarchy(mainItem, null, masterRepositoryObj, 
														taxonomyNodeAttr, taxonomyAttrValueHash,
														inputDataArray, jobSettingObj,
														publicationDeatilItemIdSet, fullPathDirToZip,
														publishFileName, userRepoTypeInd, publishHistoryVO,
														pubTotal, repLinkRelInfoHash);
							}
						} else {
							// For a non-zero type code, the item is processed once with no
							// hierarchy columns.
							processMainItemForHierarchy(mainItem, null,	masterRepositoryObj, taxonomyNodeAttr,
														taxonomyAttrValueHash, inputDataArray, jobSettingObj,
														publicationDeatilItemIdSet, fullPathDirToZip,
														publishFileName, userRepoTypeInd, publishHistoryVO,
														pubTotal, repLinkRelInfoHash);
						}

					} catch (CatalogException ce) {

						pubTotal.incrementErrorCount();
						String errMsg = "Error: item " + mainItem.getItemId() + ": " + ce.getNestedMessages();
						pubUtil.writeRecordError(mainItem, null, rootNode, hierarchyValue, hierarchyValue,
												false, errMsg, recordCsvLogWriter, bsession);

					} catch (Throwable ex) {

						pubTotal.incrementErrorCount();
						String errMsg = "Error:  item " + mainItem.getItemId() + ": " + ex.getMessage();
						pubUtil.writeRecordError(mainItem, null, rootNode, hierarchyValue, hierarchyValue,
												false, errMsg, recordCsvLogWriter, bsession);

						pubUtil.writeLog(logFileWriter, errMsg);
						pubUtil.writeLog(logFileWriter, ex);
					}
				}

				// reset once processed
				itemInPatch = 0;
				itemIdList = new ArrayList<Long>();

				// Reports the running count of items handed to batches so far, after each batch.
				pubUtil.updatePublishHistoryStatus(publishHistoryVO, null,
												new Long(totalRecCount), bsession);

			} catch (CatalogException ce) {

				pubTotal.incrementErrorCount();
				String errMsg = "Error: " + ce.getNestedMessages();
				pubUtil.writeLog(logFileWriter, errMsg);

			} catch (Throwable ex) {

				// A failure outside a single item is only logged here and does not raise the error
				// count, unlike the CatalogException branch.
				String errMsg = "Error: " + ex.getMessage();
				pubUtil.writeLog(logFileWriter, errMsg);
				pubUtil.writeLog(logFileWriter, ex);
			}
		}
	}
}
