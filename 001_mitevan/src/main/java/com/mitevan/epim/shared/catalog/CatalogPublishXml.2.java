package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Publishes catalog records to XML output from either an Enable export file or a saved set.
 * Instance fields carry state for one run: the log writer, the abort flag and the IDs already
 * published.
 */
public class CatalogPublishXml {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = CatalogPublishXml.logManager.getLogger("com.mitevan.epim.io");

	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();

	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();

	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();

	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();

	protected static PubUtil pubUtil = new PubUtil();

	private Bsession bsession;

	/**
	 * Kept for the life of the instance and passed to every item setup call, so it spans all
	 * products in the run.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<>();

	/**
	 * Set is cleared for each new item. This is to hold unique item linked record data in order to write one to XML.
	 */
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;

	private PrintWriter logFileWriter = null;

	/**
	 * Once true, the publish loops return at their next abort check.
	 */
	private boolean jobAborted = false;

	/**
	 * Publish output from a file generated from Enable export.
	 */
	private void publishOutputDataFromFile(PublishJobSettingObj jobSettingObj, String publishInputFQName,
			PubRepLinkrelNode rootNode, BuserPreference convertedUserPref, HashSet<Long> publicationDeatilItemIdSet,
			String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Long userRepoTypeInd)
			throws Exception {
		BsavedSet enableItemSavedSet = null;
		BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
		Long useItemRepoId = null;
		logger.log(Level.INFO, "Enter");

		pubUtil.writeLog(logFileWriter, new StringBuilder("Publish from file ").append(publishInputFQName).append(".")
				.toString());

		try {// Read file to get print hierarchy structure

			LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<>();

			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash =
					new LinkedHashMap<>();

			// Fills printHier and prodPKHash in place and returns the deepest hierarchy level
			// found.
			int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash,
					bsession);

			// The hierarchy is written before the empty check, so a file with no products still
			// produces hierarchy output.
			outputPrintHierarchyFromFile(printHier, maxCodeLevel, jobSettingObj.getPubSpecObj()
					.isOutputNullAttrValue(), prodPKHash);

			if (prodPKHash == null || prodPKHash.size() == 0)
				return;

			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(),
					bsession);

			Long jobId = (publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null);
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			int checkCount = 0;
			String printHierarchyValueStr = null;

			// The tag value field contain the list of items under this tag
			Iterator<String> iter = prodPKHash.keySet().iterator();
			while (iter.hasNext()) {
				String idPath = iter.next();

				LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
				Iterator<String> prodIter = prodHash.keySet().iterator();

				while (prodIter.hasNext()) {
					checkCount++;
					// The abort check and status update run once every getCheckAbortCount() + 1
					// products. With a count of 100 they run on the 101st, 202nd, and so on.
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;

						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
						if (jobAborted) {
							return;
						}

						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal
								.getProcesCount()), bsession);
					}

					String prodSort = prodIter.next();
					ItemFromEnableFile productFromFile = prodHash.get(prodSort);

					// Clear output hash
					clearOutputRecordHash();

					// There could be different search criteria on the same print hierarchy so
					// create a Savedset if using search key from file
					BuserPreference userPref = convertedUserPref;

					HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
					if (itemHash != null && itemHash.size() != 0) {
						// The temporary saved set is created only once, on the first product that
						// has items. Later products reuse it and only its contents change.
						if (convertedUserPrefWithEnableItemSavedSet == null) {
							enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(jobSettingObj
									.getPubSpecObj(), rootNode, userRepoTypeInd, bsession);

							if (enableItemSavedSet.getBsavedSetRepos() != null) {
								Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos()
										.iterator();
								if (repoIter.hasNext()) {
									BsavedSetRepo savedSetRepo = repoIter.next();
									useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
								}
							}
							convertedUserPref = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob()
									.getJobId());
						}
						userPref = convertedUserPrefWithEnableItemSavedSet;

						Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
						List<HashMap<Long, String>> itemPkLists = new ArrayList<>();

						while (itemIter.hasNext()) {
							ItemFromEnableFile itemFromFile = itemIter.next();
							itemPkLists.add(itemFromFile.getPkHash());
						}

						// Replacing rather than adding means the saved set holds only the current
						// product's items.
						if (enableItemSavedSet != null)
							savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(),
									itemPkLists, useItemRepoId, bsession);
					}

					// Set the key/value hash tage
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<>();
					printHierTagHash.put("SubCategory_ID", idPath);
					printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

					try {
						MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
						HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
						ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, rootRepoObj
								.getMasterRepository().getRepositoryId(), rootNode.getSavedSetListAsSavedSet(),
								bsession);
						// A product whose keys match no record is logged and skipped. It is not
						// counted as an error.
						if (itemIdList == null || itemIdList.size() == 0) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env
									.getMessageByLocale("catalog.publish.record.not.found", bsession), rdf_
									.getPriKeyString(priKeysMap)));
							continue;
						}

						// Get item record using this itemId.
						Long mainItemId = itemIdList.get(0);
						// When the primary keys match more than one record, only the first is
						// published.
						if (itemIdList.size() > 1) {// trim it to be 1 item
							itemIdList = new ArrayList<>();
							itemIdList.add(mainItemId);
						}

						CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(
								rootRepo, itemIdList, null, null, profile, userPref, true, baseCatalog, null,
								true, true, bsession);

						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
								.getItemsCustomRepostoryItemList();

						if (!mainItemListObj.getResultsInTable()
								&& (mainItemList == null || mainItemList.size() == 0)) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env
									.getMessageByLocale("catalog.publish.record.not.found", bsession),
									mainItemId));
							continue;
						}

						CustomRepositoryItem mainItem = null;
						Cache<Long, CustomRepositoryItem> itemCache = null;

						// Large results come back in a table. Its rows are loaded into a bounded
						// cache and the table is dropped afterwards.
						if (mainItemListObj.getResultsInTable()) {
							int itemCacheSize = pubUtil.getItemCacheSize(bsession);
							itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(
									itemCacheSize).build();
							setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(),
									itemCache, rootNode, jobSettingObj.getPublication(),
									publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet,
									convertedUserPref, bsession);

							// Drop the table
							DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
						} else if (mainItemList != null) {
							// Without attribute data on the returned items, the full records are
							// set up into a cache sized by getItemCacheSize.
							if (!mainItemListObj.getAttrDataIncluded()) {
								int itemCacheSize = pubUtil.getItemCacheSize(bsession);
								itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize)
										.initialCapacity(itemCacheSize).build();
							}
							Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();

							while (itemIter.hasNext()) {
								mainItem = itemIter.next();
								// Per-item link info is reset so one item's linked records are not
								// carried into the next.
								pubUtil.clearItemInfo(repLinkRelInfoHash);
								setupItemDataFromMultiRepoInXml(mainItem, itemCache, rootNode,
										jobSettingObj.getPublication(), false, publicationDeatilItemIdSet,
										null, null, linkIdToShortNameHash, publishedItemIdSet, null, bsession);
							}
						}

						// Skip the item if the filtered subtree holds no item
						if (!filteredNodeHasItem(rootNode, mainItemId)) {
							continue;
						}

						// The item total counts only products that pass the filtered-subtree
						// check.
						pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);
						if (!mainItemListObj.getAttrDataIncluded()) {
							// Here the main item is read back from the cache. Otherwise it is the
							// last item from the list loop.
							mainItem = itemCache.getIfPresent(mainItemId);
						}
						processMainItem(mainItem, rootNode, jobSettingObj, publicationDeatilItemIdSet, null,
								printHierarchyValueStr, fullPathDirToZip, pubTotal, printHierTagHash,
								linkIdToShortNameHash, false);
					} catch (CatalogException ce) {
						// Errors for one product are counted and logged, and the loop moves on to
						// the next product. The Throwable branch also keeps Errors from ending the
						// run.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(pkStr).append(": ")
								.append(ce.getNestedMessages()).toString());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					} catch (Throwable ex) {
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(pkStr).append(": ")
								.append(ex.getMessage()).toString());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}// While for product in the tag
			}
		}

		catch (Exception e) {
			throw e;
		} finally {
			// This runs on normal end, on abort return and on exception, so the temporary saved
			// set is always removed. A failed delete is only logged.
			if (enableItemSavedSet != null) {
				try {
					savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
				} catch (Exception e) {
					pubUtil.writeLog(logFileWriter, new StringBuilder("Error deleting Enable temp savedSet ")
							.append(enableItemSavedSet.getName()).toString());
				}
			}
		}
	}

	/**
	 * Publish from savedSet
	 */
	private void publishOutputDataFromSavedSet(PublishJobSettingObj jobSettingObj, PubRepLinkrelNode rootNode,
			BuserPreference convertedUserPref,
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO,
			PubTotal pubTotal) throws Exception {
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		JMSConnectionCustomObj jmsConnectionCustomObj = null;
		try {
			List<Long> itemIdSet = null;
			PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

			// Get item from search criteria, if any
			itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj, jobSettingObj.getPubContext()
					.getValidationLevelInd(), repLinkRelInfoHash, bsession);
			if (itemIdSet == null || itemIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}

			// The total is recorded before batching starts, with zero processed.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()),
					new Long(0L), bsession);
			pubTotal.setItemTotal(itemIdSet.size());

			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			BcodeSet printHierarchy = null;
			int maxCodeLevel = 0;
			// The print hierarchy is optional. Without one, maxCodeLevel stays 0 and the attribute
			// value hash stays null.
			if (pubSpecObj.getPrintHierarchyId() != null) {
				printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
				pubUtil.writeLog(logFileWriter, new StringBuilder("Publication print hierarchy is ").append(
						printHierarchy == null ? "" : printHierarchy.getName()).toString());
				Long jobId = null;
				if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
					jobId = publishHistoryVO.getBjob().getJobId();
				}
				// Get Printhierarchy tree with attribute value.
				CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode
						.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), itemIdSet,
						bsession);
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
			}

			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj
					.isOutputNullAttrValue());

			// When this is not a job, items are published inline and no batches are sent.
			if (!pubSpecObj.isJob()) {
				publishItem(jobSettingObj, itemIdSet);
				return;
			}

			Long jobId = (publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null);
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			// Need to set publication related info back into the job setting for later use
			jobSetting.setPrintHierarchy(jobId, printHierarchy);
			jobSetting.setLinkIdToShortNameHash(jobId, linkIdToShortNameHash);
			jobSetting.setAttrValueCodeSetHash(jobId, attrValueCodeSetHash);

			// Send items to sub jobs in batches of PubUtil.PAGE_SIZE
			int checkCount = 0;
			long batchId = 0L;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<>();
			Iterator<Long> iter = itemIdSet.iterator();
			// One JMS connection is shared by every batch and closed in the finally block.
			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
			while (iter.hasNext()) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;

					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) {
						return;
					}
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal
							.getProcesCount()), bsession);
				}

				Long itemId = iter.next();

				itemInPatch++;
				itemIdList.add(itemId);

				// A batch is sent when it is full or when the last item is reached. For example,
				// with 1,201 items and a page size of 500, batches of 500, 500 and 201 are sent
				// and batchId ends at 3.
				if (itemInPatch >= PubUtil.PAGE_SIZE || !iter.hasNext()) {
					if (itemIdList != null) {
						batchId++;
						logger.log(Level.FINE, new StringBuilder("Send notification of batchid=").append(
								batchId).toString());
						// Without a job history no message is sent, but batchId still increases,
						// so the log count covers batches that were never sent.
						if (publishHistoryVO != null) {
							JobsFacade.getInstance().sendBatchMessage(publishHistoryVO.getBjob().getJobId(),
									37, new Long(batchId), itemIdList, bsession,
									jmsConnectionCustomObj);
						}
					}

					pubUtil.flushLog(logFileWriter, null);
					itemInPatch = 0;
					itemIdList = new ArrayList<>();
				}
			}

			pubUtil.writeLog(logFileWriter, new StringBuilder("Created ").append(batchId)
					.append(" batch jobs.").toString());
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure to close the connection is ignored so it cannot hide the outcome of the
			// publish.
			if (jmsConnectionCustomObj != null) {
				try {
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				} catch (Exception e) {
					// No need to tell anyone
				}
			}
		}
	}
}
