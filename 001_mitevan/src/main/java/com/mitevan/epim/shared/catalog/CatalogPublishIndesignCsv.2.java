package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.BenablePubItemSeq;
import com.mitevan.epim.shared.model.BenablePubProduct;
import com.mitevan.epim.shared.model.BenablePubSection;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CatalogPublishIndesignCsv {

	protected static EPIMLogger logger = CatalogPublishIndesignCsv.logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
	protected static SecurityFacade secf_ = SecurityFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();

	private Bsession bsession;
	private PubOutput pubOutput = null;
	private PrintWriter logFileWriter = null;
	private boolean jobAborted = false;


	/**
	 * Writes the output file from a prepared publication: sections, sub-sections, products and
	 * item sequences are grouped and each top-level section is traversed in list order. Returns
	 * without writing anything when there is no publication context or no root items.
	 */
	private void publishOutputDataFromEnableTable(PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd,
			BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf,
			BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws Exception  {

		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		if (jobSettingObj.getPubContext() == null) {
			return;
		}

		if (publishHistoryVO != null)
			publishHistoryVO.getBjob().getJobId();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();


		try {

			BenablePub enablePub = pubf_.getEnablePub(pubSpecObj.getEnablePubId(), bsession);
			if (enablePub == null)
				throw new Exception ("Enable publication not found for id " + pubSpecObj.getEnablePubId());

			List<Long> itemIdSet = pubf_.getRootRepoItemIdSetFromEnablePub(enablePub, bsession);
			// This return comes before initFileAndTable, so an empty root set produces no output
			// file.
			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}

			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();

			int maxCodeLevel = 0;
			maxCodeLevel = pubf_.getEnableSectionMax(pubSpecObj.getEnablePubId());

			getOutputRecordHeader(jobSettingObj, taxonomyNodeAttr,
					taxonomyAttrValueHash, itemIdSet, null,
					repLinkRelInfoHash, bsession);



			ArrayList<String> inputHeaderArray = new ArrayList<String>();
			// Category columns exist only for type code 0. With maxCodeLevel 3 the columns are
			// Category_Sort, Category, SubCategory_1_Sort, SubCategory_1, SubCategory_2_Sort,
			// SubCategory_2, then SubCategory_ID and Product_Sort.
			if (pubContext.getTypeCode().intValue() == 0) {

				for (int i = 0; i < maxCodeLevel; ++i) {
					if (i == 0) {
						inputHeaderArray.add("Category_Sort");
						inputHeaderArray.add("Category");
					} else {
						inputHeaderArray.add("SubCategory_" + i + "_Sort");
						inputHeaderArray.add("SubCategory_" + i);
					}
				}

				inputHeaderArray.add("SubCategory_ID");
				inputHeaderArray.add("Product_Sort");
			}



			List<String> outputColumnHeaderList = getOutputHeaderLine(jobSettingObj, inputHeaderArray,
					publishHistoryVO, taxonomyNodeAttr, repLinkRelInfoHash);

			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj,
					fullPathDirToZip, publishFileName, publishFileName, outputBuf,
					this.logFileWriter, bsession);



			// start to process item
			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
			pubTotal.setItemTotal(itemIdSet.size());
			pubUtil.writeLog(logFileWriter, "Found "+ pubTotal.getItemTotal() + " items in the root level.");


			Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
			CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

			List<BenablePubSection> sectionList = pubf_.getEnableSectionByPubId(pubSpecObj.getEnablePubId(), bsession);
			// From here on the file has already been initialised, so these early returns leave it
			// without data rows.
			if (sectionList == null || sectionList.size() == 0)
				return;
			HashMap<Long, List<BenablePubSection>> subSectionHash = new HashMap<Long, List<BenablePubSection>>();
			// A parent id of null or 0 marks a top-level section; only sub-sections are grouped
			// here, keyed by parent id.
			for (BenablePubSection section : sectionList) {
				if (section.getParentId() == null || section.getParentId().intValue() == 0)
					continue;

				List<BenablePubSection> secList = subSectionHash.get(section.getParentId());
				if (secList == null) {
					secList = new ArrayList<BenablePubSection>();
					subSectionHash.put(section.getParentId(), secList);
				}
				secList.add(section);
			}


			HashMap<Long, List<BenablePubProduct>> prodHash = new HashMap<Long, List<BenablePubProduct>>();
			List<BenablePubProduct> prodList = pubf_.getEnableProductByPubId(pubSpecObj.getEnablePubId(), bsession);
			if (prodList == null || prodList.size() == 0)
				return;

			// Products are grouped by their section id so a traversal can look up a section's
			// products directly.
			for (BenablePubProduct prod : prodList) {
				List<BenablePubProduct> secProdList = prodHash.get(prod.getSectionId());
				if (secProdList == null) {
					secProdList = new ArrayList<BenablePubProduct>();
					prodHash.put(prod.getSectionId(), secProdList);
				}
				secProdList.add(prod);
			}


			HashMap<Long, List<BenablePubItemSeq>> enableItemHash = new HashMap<Long, List<BenablePubItemSeq>>();
			List<BenablePubItemSeq> enableItemList = pubf_.getEnableItemByPubId(pubSpecObj.getEnablePubId(), bsession);
			List<BenablePubItemSeq> prodItemList = null;
			// Item sequences are grouped by product id in the order the facade returns them.
			for (BenablePubItemSeq enableItem : enableItemList) {
				prodItemList = enableItemHash.get(enableItem.getProductId());
				if (prodItemList == null) {
					prodItemList = new ArrayList<BenablePubItemSeq>();
					enableItemHash.put(enableItem.getProductId(), prodItemList);
				}
				prodItemList.add(enableItem);
			}


			int maxRecPerFetch = pubUtil.getItemCacheSize(bsession);
			Caffeine.newBuilder().maximumSize(maxRecPerFetch).initialCapacity(maxRecPerFetch).build();

			List<String> printHierList = new ArrayList<String>();

			// only top-level sections start a traversal; sub-sections are reached through subSectionHash
			for (BenablePubSection section : sectionList) {
				if (section.getParentId() != null && section.getParentId().intValue() != 0)
					continue;

				traverseEnableSection(section, printHierList, maxCodeLevel,
						subSectionHash, prodHash, enableItemHash, jobSettingObj,
						taxonomyNodeAttr, publicationDeatilItemIdSet, fullPathDirToZip,
						publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal,
						outputBuf, convertedUserPref, repLinkRelInfoHash,taxonomyAttrValueHash);

				// Progress is written to the job history once per top-level section, not per item.
				pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, pubTotal.getProcesCount(), bsession);
			}
		} catch (Exception e) {

			throw e;
		}
	}


	/**
	 * Writes the output file from the root item set of saved sets or text search, fetching items
	 * in batches and writing one record set per main item. Returns without writing anything when
	 * there is no publication context or no root items.
	 */
	private void publishOutputDataFromSavedSet(PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, String publishFileName, Long userRepoTypeInd,
			BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf,
			BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
					throws Exception  {
		int totalRecCount = 0;
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		if (jobSettingObj.getPubContext() == null) {
			return;
		}

		Long jobId = null;
		if (publishHistoryVO != null)
			jobId = publishHistoryVO.getBjob().getJobId();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		BpubContext pubContext = jobSettingObj.getPubContext();


		try {

			List<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj,
					jobSettingObj.getPubContext().getValidationLevelInd(),
					repLinkRelInfoHash, bsession);

			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}
			
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
			
			getOutputRecordHeader(jobSettingObj, taxonomyNodeAttr,
					taxonomyAttrValueHash, itemIdSet, null,
					repLinkRelInfoHash, bsession);
			
			
			int maxCodeLevel = 0;
			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;

			BcodeSet printHierarchy = null;
			if (pubSpecObj.getPrintHierarchyId() != null) {
				printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
				pubUtil.writeLog(logFileWriter, "Publication print hierarchy is "
						+ (printHierarchy == null ? "" : printHierarchy.getName()));

				// Saved sets, when present and non-empty, are the input for the taxonomy tree;
				// otherwise the root item ids are used.
				List<?> savedSetOrItemIdSet = null;
				if (rootNode.getSavedSetList() != null) {
					savedSetOrItemIdSet = rootNode.getSavedSetList();
				} 
				
				if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0) {
					savedSetOrItemIdSet = itemIdSet;
				}

				CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId,
					rootNode.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(),
					savedSetOrItemIdSet, bsession);
				// When no tree comes back, maxCodeLevel stays 0 and no category columns are added.
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
			}
			

			ArrayList<String> inputHeaderArray = new ArrayList<String>();
			if (pubContext.getTypeCode().intValue() == 0) {
				for (int i = 0; i < maxCodeLevel; ++i) {
					if (i == 0) {
						inputHeaderArray.add("Category_Sort");
						inputHeaderArray.add("Category");
					} else {
						inputHeaderArray.add("SubCategory_" + i + "_Sort");
						inputHeaderArray.add("SubCategory_" + i);
					}
				}

				// Unlike the enable-table path, these two columns are added only when a print
				// hierarchy is set.
				if (pubSpecObj.getPrintHierarchyId() != null) {
					inputHeaderArray.add("SubCategory_ID");
					inputHeaderArray.add("Product_Sort");
				}
			}



			List<String> outputColumnHeaderList = getOutputHeaderLine(jobSettingObj, inputHeaderArray,
					publishHistoryVO, taxonomyNodeAttr, repLinkRelInfoHash);

			pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj,
					fullPathDirToZip, publishFileName, publishFileName, outputBuf,
					this.logFileWriter, bsession);



			// start to process item
			if (itemIdSet == null || itemIdSet.size() == 0) {
				return;
			}
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
			pubTotal.setItemTotal(itemIdSet.size());
			pubUtil.writeLog(logFileWriter, "Found "+ pubTotal.getItemTotal() + " items in the root level.");

			Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

			int checkCount = 0;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			// Each fetch covers twice MAX_NUM_ITEM_FETCH ids; with 100 that is 200, so 450 items
			// run as batches of 200, 200 and 50.
			int batchSize = 2 * pubUtil.MAX_NUM_ITEM_FETCH;

			Long masterRepoId = null;
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			// System users fetch with a null security map; other users get the attribute security
			// of the linked master repository.
			if (!isSystemUser) {
				masterRepoId = rootNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId();
				attrSecurityMap = secf_.getAttrSecurityMap(masterRepoId, 0, bsession);
			}

			pubUtil.writeLog(logFileWriter, "Start to process item at "+ Calendar.getInstance().getTime());
			// items are collected into batches of batchSize and fetched together
			for (Iterator<Long> iter = itemIdSet.iterator(); iter.hasNext();) {
				Long itemId = iter.next();
				itemInPatch += 1;
				itemIdList.add(itemId);

				// Ids accumulate until the batch is full or the last id has been read, so the
				// final partial batch is still processed.
				if (itemInPatch < batchSize && iter.hasNext()) {
					continue;
				}

				// totalRecCount counts items submitted for fetching, including those in a batch
				// that later fails.
				totalRecCount += itemInPatch;
				checkCount += itemInPatch;

				//check to see if job aborted
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					this.jobAborted = pubUtil.jobAborted(publishHistoryVO, this.logFileWriter, jobAborted, bsession);
					if (jobAborted) 
						return;

				}

				try {
					// Runs before each batch so that records of the previous batch do not carry
					// into this one.
					clearOutputRecordHash();

					boolean showSecured = true;
					boolean showPendingChange = true;

					CustomRepositoryItemList mainItemList =  rdf_.getItemListByItemIdUsingParserWithRetry(rootNode.getLinkedRepo(),
							itemIdList, null, null, profile, convertedUserPref,
							true, baseCatalog, attrSecurityMap, showPendingChange, showSecured, bsession);

					// Pending values are applied to the fetched items before any record is
					// written, so the output reflects them.
					pendingRequestFacade.applyPendingValueToItemList(mainItemList.getItemsCustomRepostoryItemList(),
							jobSettingObj.getPendingRequestJobObjSetId(), bsession);

					if (mainItemList != null && mainItemList.getItems() != null) {
						if (mainItemList.getResultsInTable())  {
							DataAccessHelper.dropTable(mainItemList.getResultsTableName());
						} else {
							for (Iterator<CustomRepositoryItem> iter2 = mainItemList.getItemsCustomRepostoryItemList().iterator();
									iter2.hasNext();) {
								CustomRepositoryItem mainItem = iter2.next();
								processMainItemRecord(mainItem, null, jobSettingObj, publicationDeatilItemIdSet,
										null, null, fullPathDirToZip, publishFileName, userRepoTypeInd,
										publishHistoryVO, pubTotal, repLinkRelInfoHash, printHierarchy,
										attrValueCodeSetHash, maxCodeLevel, taxonomyNodeAttr, taxonomyAttrValueHash);

							}

							//reset list
							itemInPatch = 0;
							itemIdList = new ArrayList<Long>();

							// The job history shows the running count of submitted items after
							// each processed batch.
							pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
						}
					}
				} catch (CatalogException ce) {
					pubTotal.incrementErrorCount();
					String errMsg = "Error: " + ce.getNestedMessages();
					pubUtil.writeLog(logFileWriter, errMsg);

				} catch (Throwable ex) {
					String errMsg = "Error: " + ex.getMessage();
					pubUtil.writeLog(logFileWriter, errMsg);
					pubUtil.writeLog(logFileWriter, ex);
				}

			}
		} catch (Exception e) {
			throw e;
		}
	}


}
