/*
 * Writes a publication as a JSON document: a data-model header naming the repositories of the link
 * tree, an optional print hierarchy of nested category codes, and one object per main item with
 * its attributes, images and linked child items. publishData picks the source: an input file, a
 * publication hierarchy, or a saved set. Those routines fetch each main item, gather its linked
 * items into repLinkRelInfoHash, filter it, and write it through processMainItem and the recursive
 * outputItemData. The saved-set source only sends item ids as batch messages; publishDataBatch
 * writes each batch into the job's shared output, and finalizeMultiThread closes it.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.CatalogRepoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

/**
 * Instances keep per-run output and link state in fields, while facades and helpers are static and
 * shared by every instance. The batch entry points reload the per-job parts from jobSetting, so an
 * instance built with just a log writer and a session can write a batch of a job that was set up
 * by another call.
 */
public class CatalogPublishJson {

	/**
	 * Component key passed to CatalogException when closing the publish output fails in
	 * publishData.
	 */
	protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";

	protected Locale locale = Locale.US;

	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();

	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();

	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();

	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();

	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();

	protected static PubFacade pubf_ = PubFacade.getInstance();

	protected static JobsFacade jobsFacade = JobsFacade.getInstance();

	protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();

	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();

	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Registry of per-job state keyed by job id: output, root node, totals, hierarchy maps and
	 * settings. publishData and the saved-set routine store into it, and the batch methods and
	 * finalizeMultiThread read back what an earlier call registered for the same job.
	 */
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();

	/**
	 * Shared helper held statically; it does the logging, history updates, publication detail
	 * records, abort checks and image copying for every instance.
	 */
	protected static PubUtil pubUtil = new PubUtil();

	/**
	 * Shared helper that writes JSON text into a PubOutput, either as raw text or as a name
	 * followed by an opening bracket or brace.
	 */
	protected static PubJsonUtil pubJsonUtil = new PubJsonUtil();

	/**
	 * Session passed to every facade and helper call; set once by the constructor.
	 */
	private Bsession bsession = null;

	/**
	 * Item ids of every root and linked item prepared for output by the setup methods; it only
	 * grows during the life of the instance.
	 */
	private HashSet<Long> publishedItemIdSet = new HashSet<Long>();

	// these variables are initialized when job starts
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;

	/**
	 * Images already handled, passed to copyImageFile together with outputImagePathSet; both
	 * persist across the items of a run.
	 */
	private HashSet<String> outputImageSet = new HashSet<String>();

	/**
	 * publishDataBatch swaps in the job's set from jobSetting, so all batches of one job share the
	 * record of output image paths.
	 */
	private HashSet<String> outputImagePathSet = new HashSet<String>();

	/**
	 * Lazily created cache from dynamic association id to the ordered map that outputXmlItemData
	 * fetches from the profile facade, keyed by control value; each association is fetched once
	 * per instance.
	 */
	private HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>> dynamicAttrFNameHashByDynAssocId = null;

	/**
	 * Destination of all JSON text. Jobs take it from jobSetting by job id; interactive runs get a
	 * new PubOutput that wraps the caller's buffer.
	 */
	private PubOutput pubOutput = null;

	/**
	 * Publish log written by every routine; publishDataBatch replaces it with the job's writer.
	 */
	private PrintWriter logFileWriter = null;

	/**
	 * Written wherever a value, tag or caption is null or empty: a single space by default, or the
	 * empty string when configured.
	 */
	private String outputValueForNull = " ";

	/**
	 * Set by the periodic abort checks; once true, the item loops return early and publishData
	 * returns before the custom callout.
	 */
	private boolean jobAborted = false;

	/**
	 * Stores the log writer and session and fixes outputValueForNull from configuration; all other
	 * state is set later by the publish methods.
	 */
	public CatalogPublishJson(final PrintWriter logFileWriter, final Bsession bsession) {
		this.bsession = bsession;
		this.logFileWriter = logFileWriter;
		final String outputSpace = env.getConfig("publish.output.space.for.null");
		if (outputSpace != null) {
			// Only the value no, in any letter case, switches to the empty string; a missing
			// setting or any other value keeps the single space.
			if (outputSpace.equalsIgnoreCase("no")) {
				outputValueForNull = "";
			}
		}
	}

	/**
	 * Retrieve pubOutput
	 */
	public PubOutput getPubOutput() {
		return pubOutput;
	}

	/**
	 * Store pubOutput
	 */
	public void setPubOutput(final PubOutput pubOutput) {
		this.pubOutput = pubOutput;
	}

	/**
	 * Runs one publication into JSON: resolves pubOutput and job state, opens the document with
	 * the data-model header, writes items from the chosen source, then runs the custom callout and
	 * closes the document unless the job is a batch job. Returns the root link node of the setting
	 * object passed in, or null when pubContext is null. Exceptions reach the caller only after
	 * the finally block has run.
	 */
	public PubRepLinkrelNode publishData(final BpubContext pubContext, final MasterRepositoryObject rootRepositoryObj, final BtextSearchConfig pendingDateTextSearchConfig, final Bpublication publication, final String publishInputFQName, final PubSpecObj pubSpecObj, final PubDamInfo damInfo, final String publishFileName, final String fullPathDirToZip, final HashSet<Long> publicationDeatilItemIdSet, final Long userRepoTypeInd, final BjobHistory publishHistoryVO, final PubTotal pubTotal, final StringBuffer outputBuf, PublishJobSettingObj jobSettingObj) throws Exception {
		logger.log(Level.INFO, "Enter");
		// With no context nothing is written and no output is opened.
		if (pubContext == null) {
			return null;
		}

		Long jobId = null;

		// Read before jobSettingObj may be replaced by the job's registered setting below, so the
		// node returned is the caller's root node.
		final PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

		jobSettingObj.getConvertedUserPref();

		// Seeds the link info map used by the attribute, image and filter methods; the source
		// routines may later replace it.
		repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

		// cache to store code detail object
		final HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = new HashMap<Long, HashMap<String, CodeSetDetailObject>>();
		// A new code-detail cache is attached to the caller's setting object; outputItemData
		// itself looks up its cache through jobSetting by job id.
		jobSettingObj.setCodeDetailHash(codeDetailHash);

		// Jobs reuse the output and setting registered under the job id; jobId stays null for
		// interactive runs.
		if (pubSpecObj.isJob()) {
			jobId = publishHistoryVO.getBjob().getJobId();
			// pubOutput of the job
			pubOutput = jobSetting.getPubOutput(jobId);
			final Integer pubSource = jobSetting.getPubSource(jobId);
			// A pub source of 2 marks the job as batch, which keeps the document open in the
			// finally block for the batch workers; any other source sets the job to processing
			// with batch index 0 and stores it.
			if (pubSource.intValue() == 2) {
				jobSetting.setBatchJob(jobId, true);
			}
			else {
				// update job status and batch count
				final Bjob job = publishHistoryVO.getBjob();
				job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING)); // status = 99
				job.setBatchInd(new Long(0));
				jobsFacade.storeJob(job, bsession);
			}
			// From here on the job's registered setting object is used for all item output, in
			// place of the one the caller passed.
			jobSettingObj = jobSetting.getPublishJobSetting(jobId);
		}
		else {
			// Interactive runs build output in the caller's StringBuffer, and the custom callout
			// later receives this same buffer.
			pubOutput = new PubOutput();
			pubOutput.setOutputBuf(outputBuf);
		}

		try {
			// initialize pubOutput
			pubJsonUtil.initJsonFile(pubOutput, pubSpecObj, publishFileName, fullPathDirToZip, publication, bsession, logFileWriter);

			// output meta data
			outputMetaData(rootNode, pubOutput);
			// The comma follows the header object written by outputMetaData, ahead of the
			// hierarchy or item members.
			pubJsonUtil.writeJson(",", pubOutput);

			logger.log(Level.INFO, "Start processing json file.");
			// Source order: a non-empty input file name wins, then a publication hierarchy id, and
			// otherwise the saved set or text search of the context.
			if (publishInputFQName != null && publishInputFQName.length() != 0) {
				publishOutputDataFromFile(jobSettingObj, publishInputFQName, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, userRepoTypeInd);
			}
			else {
				if (pubSpecObj.getPublicationHierarchyId() != null) {
					publishOutputDataFromHierarchy(jobSettingObj, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
				}
				else {
					publishOutputDataFromSavedSet(jobSettingObj, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
				}
			}

			// check if job abort
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
			// An aborted run returns here and skips the callout; the finally block still closes
			// the output of non-batch jobs.
			if (jobAborted) {
				return rootNode;
			}

			// For batch jobs the callout is left to finalizeMultiThread, which runs once all
			// batches have been written.
			if (!jobSetting.isBatchJob(jobId)) {
				// call custom publish program if required
				doCustomCallout(pubSpecObj, pubContext, publishHistoryVO);
			}

		}
		catch (final Exception e) {
			// Rethrown unchanged; the finally block below runs first.
			throw (e);
		}
		finally {
			if (pubOutput != null) {
				// Batch jobs keep the file open because batch messages append items to it later;
				// finalizeMultiThread writes the last brace and closes it.
				if (!jobSetting.isBatchJob(jobId)) {
					// Two closing braces end the document for non-batch runs.
					pubJsonUtil.writeJson("}}", pubOutput);

					try {
						pubUtil.closeOutputFile(pubOutput);
					}
					catch (final Exception e) {
						final Object[] vargs = new Object[0];
						// A close failure becomes a CatalogException with the generic publish
						// error key and the original cause; being thrown from finally, it takes
						// the place of any exception already leaving the try.
						throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, e, bsession);
					}
				}
			}
		}

		return rootNode;

	}

	/**
	 * Completes a batch job after its batches: takes the job's output, closes the item array
	 * opened by the saved-set routine, runs the custom callout on the finished data, then writes
	 * the final brace and closes the file. It reads only jobSetting state, so publishData and the
	 * batches must have registered everything under the same job id.
	 */
	public void finalizeMultiThread(final Long jobId) throws Exception {
		final PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
		final BpubContext pubContext = jobSetting.getPubContext(jobId);
		final PubTotal pubTotal = jobSetting.getPubTotal(jobId);

		pubOutput = jobSetting.getPubOutput(jobId);
		final BjobHistory historyVO = jobSetting.getHistoryVO(jobId);

		// A job that found no items returned before opening the item array, so a no-data member is
		// opened here for the closing bracket below to end.
		if (pubTotal.getItemTotal() == 0) {
			pubJsonUtil.writeJson("\"no data\": [", pubOutput);
		}

		pubJsonUtil.writeJson("]", pubOutput);

		// call custom publish program if required
		doCustomCallout(pubSpecObj, pubContext, historyVO);

		if (pubOutput != null) {
			pubJsonUtil.writeJson("}", pubOutput);
			pubUtil.closeOutputFile(pubOutput);
		}
	}

	/**
	 * Publishes the hierarchy and products listed in an input file: writes the print hierarchy
	 * read from the file, then for each product looks up the root item by primary key, gathers its
	 * linked items and writes one item object. Products that list their own items switch to a
	 * temporary saved set holding exactly those items, deleted when the method ends. Per-product
	 * errors are counted and logged without stopping the loop.
	 */
	private void publishOutputDataFromFile(final PublishJobSettingObj jobSettingObj, final String publishInputFQName, final HashSet<Long> publicationDeatilItemIdSet, final String fullPathDirToZip, final BjobHistory publishHistoryVO, final PubTotal pubTotal, final Long userRepoTypeInd) throws Exception {
		BsavedSet enableItemSavedSet = null;
		BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
		Long useItemRepoId = null;

		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, new StringBuilder("Publish from file ").append(publishInputFQName).append(".").toString());

		final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		final PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		jobSettingObj.getPubContext();
		jobSettingObj.getDamInfo();

		try {
			// get hierarchy and products from file
			final LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
			//
			// products will be hashmap:
			// product hash key is idPath, value is a hashmap of
			// products with productSort as key
			final LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash = new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();

			// fills printHier with the hierarchy and prodPKHash with the products of the file, returns the max code level
			final int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash, bsession);

			// output hierarchy
			outputPrintHierarchyFromFile(printHier, maxCodeLevel, pubSpecObj.isOutputNullAttrValue(), prodPKHash);

			// A file without products still produces its hierarchy, but no item output.
			if (prodPKHash == null || prodPKHash.size() == 0) {
				return;
			}

			final MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();

			final Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			// The catalog for the root profile's format type code is resolved once and reused for
			// every product fetch.
			final BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

			final Long jobId = publishHistoryVO.getBjob().getJobId();
			// The link id to short name map is read from the job registry, so this path needs
			// publishHistoryVO with a job.
			final HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			// Counts products since the last abort check.
			int checkCount = 0;
			final String printHierarchyValueStr = null;
			// True until the first product is written; handed to processMainItem.
			boolean firstItem = true;
			for (final Iterator<String> iter = prodPKHash.keySet().iterator(); iter.hasNext();) {
				final String idPath = iter.next();

				final LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
				for (final Iterator<String> prodIter = prodHash.keySet().iterator(); prodIter.hasNext();) {
					checkCount++;
					// With a check count of 100, the check runs on the 101st product and then
					// every 101 products, because the counter restarts at 0 and must exceed the
					// limit again.
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;

						// check if job is aborted
						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
						if (jobAborted) {
							return;
						}

						// update job (item count refects number of processed item)
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);

					}

					// Keys of the product map are the product sort values read from the file.
					final String prodSort = prodIter.next();
					final ItemFromEnableFile productFromFile = prodHash.get(prodSort);

					// clear output hash from last product
					clearOutputRecordHash();
					// Default preference for the fetch; replaced below when the product lists its
					// own items.
					BuserPreference userPref = jobSettingObj.getConvertedUserPref();
					final HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
					// When the file lists items under this product, the fetch uses a preference
					// bound to a temporary saved set that is refilled with this product's item
					// keys.
					if (itemHash != null && itemHash.size() != 0) {
						// The temporary saved set and its preference are made on the first such
						// product only; later products reuse them.
						if (convertedUserPrefWithEnableItemSavedSet == null) {
							// enableItemSavedSet is created once.
							enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(pubSpecObj, rootNode, userRepoTypeInd, bsession);
							if (enableItemSavedSet.getBsavedSetRepos() != null) {
								final Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos().iterator();
								if (repoIter.hasNext()) {
									final BsavedSetRepo savedSetRepo = repoIter.next();
									// The repository of the saved set's first repo entry is the
									// one whose items get replaced.
									useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
								}
							}

							// The preference comes from the job registry by job id once the saved
							// set exists; its id is queued on the root node for removal.
							convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(jobId);
							if (convertedUserPrefWithEnableItemSavedSet != null) {
								// this user preference will be deleted in job clean up process
								rootNode.getTempUserPrefIdList().add(convertedUserPrefWithEnableItemSavedSet.getUserPreferenceId());
							}
						}
						userPref = convertedUserPrefWithEnableItemSavedSet;

						// replace saved set items
						final Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
						// One primary-key map per listed item; the saved set contents are replaced
						// by exactly these.
						final List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long, String>>();
						while (itemIter.hasNext()) {
							final ItemFromEnableFile itemFromFile = itemIter.next();
							itemPkLists.add(itemFromFile.getPkHash());
						}
						if (enableItemSavedSet != null) {
							savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, bsession);
						}
					}

					// These two members open the item object in outputItemData: the file's id path
					// of the subcategory and the product sort value.
					final LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
					printHierTagHash.put("SubCategory_ID", idPath);
					printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

					try {
						// get item
						final MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
						final HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
						// Root items matching the product's primary keys, searched in the root
						// repository and restricted to the root node's saved sets.
						ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, rootRepoObj.getMasterRepository().getRepositoryId(), rootNode.getSavedSetListAsSavedSet(), bsession);
						// A product without a match is logged and skipped without counting as an
						// error.
						if (itemIdList == null || itemIdList.size() == 0) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), rdf_.getPriKeyString(priKeysMap)));
							continue;
						}

						final Long mainItemId = itemIdList.get(0);
						if (itemIdList.size() > 1) {
							// more than 1 item is found on the primary key
							// only use the first one
							itemIdList = new ArrayList<Long>();
							itemIdList.add(mainItemId);
						}

						// Results come either as a list or in a temporary table named by the list
						// object; getResultsInTable tells which.
						final CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile, userPref, true, baseCatalog, null, true, true, bsession);
						final ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
						if (mainItemListObj.getResultsInTable() || (mainItemList != null && mainItemList.size() != 0)) {
							final HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
							CustomRepositoryItem mainItem = null;

							if (mainItemListObj.getResultsInTable()) {
								// The table path reads each row and sets up the main and linked
								// items into itemCache and repLinkRelInfoHash; the table is
								// dropped once read.
								setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, bsession);
								DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
							}
							else if (mainItemList != null) {
								// set up linked items as well as main item images
								for (final Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator(); itemIter.hasNext();) {
									mainItem = itemIter.next();

									// Called before each setup, which then fills
									// repLinkRelInfoHash with the linked items of this main item.
									pubUtil.clearItemInfo(repLinkRelInfoHash);
									setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), //
											itemCache, // main item's customItem
											rootNode, jobSettingObj.getPublication(), false, // isAccessory = false
											publicationDeatilItemIdSet, null, // codeSetDetailId, which is null for main
											// item
											null, // nodeValue
											linkIdToShortNameHash, publishedItemIdSet, bsession);
								} // end for (mainItem)
							}

							// Products whose filtered links hold no matching item are skipped
							// before anything is written or counted.
							if (!filteredNodeHasItem(rootNode, mainItemId)) {
								continue;
							}

							// The item total counts only products that reach output.
							pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);
							// When the fetch did not include attribute data, the full item comes
							// from itemCache, filled during setup.
							if (!mainItemListObj.getAttrDataIncluded()) {
								mainItem = itemCache.get(mainItemId);
							}
							// outputBuf is null here, so the item object goes straight to
							// pubOutput.
							processMainItem(mainItem, firstItem, jobSettingObj, publicationDeatilItemIdSet, null, // codeSetDetailId, is null for main item
									printHierarchyValueStr, fullPathDirToZip, pubTotal, jobId, printHierTagHash, linkIdToShortNameHash, null, // outputBuf
									false // isBatch = false
							);
							firstItem = false;
						}
						else {
							// An empty result for an id that was found by key is logged as not
							// found and skipped.
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
							continue;
						}

					} // end try
					catch (final CatalogException ce) {
						// A failure on one product is counted, logged with its primary keys, and
						// the loop moves on to the next product.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(pkStr).append(": ").append(ce.getNestedMessages()).toString());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					}
					catch (final Throwable ex) {
						// Any other Throwable, Errors included, is handled the same way, with the
						// stack trace also written to the log.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(pkStr).append(": ").append(ex.getMessage()).toString());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}

			}
		} // end try
		catch (final Exception e) {
			throw (e);
		}
		finally {
			// The temporary saved set is removed on every exit, including abort and errors; a
			// failed delete is only logged.
			if (enableItemSavedSet != null) {
				try {
					savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
				}
				catch (final Exception e) {
					// ignore delete failure for now
					pubUtil.writeLog(logFileWriter, new StringBuilder("Error deleting Enable temp savedSet ").append(enableItemSavedSet.getName()).toString());
				}
			}
		}
	}

	/**
	 * Entry point for one batch message of a job: loads the job's output, log writer and image
	 * path set from jobSetting, gives this instance its own copy of the link info map, then writes
	 * the batch when the job's pub source is 2. A null source returns without writing, and other
	 * values write nothing.
	 */
	public void publishDataBatch(final Long jobId, final Long batchId, final ArrayList<Long> itemIdList) throws CatalogException {
		final Integer pubSource = jobSetting.getPubSource(jobId);

		pubOutput = jobSetting.getPubOutput(jobId);
		logFileWriter = jobSetting.getLogFileWriter(jobId);

		outputImagePathSet = jobSetting.getOutputImagePathSet(jobId);

		// making a deep clone of repLinkRelInfoHash
		final HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
		// A new map holding a new info object built from each job entry, so item setup in this
		// batch fills objects of its own rather than those in the job-level map.
		repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		if (jobRepLinkRelInfoHash != null) {
			for (final Iterator<String> iter = jobRepLinkRelInfoHash.keySet().iterator(); iter.hasNext();) {
				final String key = iter.next();
				final PubRepLinkrelInfoObj infoObj = new PubRepLinkrelInfoObj(jobRepLinkRelInfoHash.get(key));
				repLinkRelInfoHash.put(key, infoObj);
			}
		}

		if (pubSource == null) {
			return;
		}
		else if (pubSource.intValue() == 2) {
			publishDataFromSavedSetBatch(jobId, batchId, itemIdList);
		}
	}

	/**
	 * Writes one batch of root item ids into the job's shared output. Each item is fetched alone,
	 * its links set up and filtered, its hierarchy members computed, and its object built in a
	 * local buffer that is appended and flushed at once. Any exception ends the rest of the batch
	 * and skips the history count update, since the handlers sit outside the item loop.
	 */
	public void publishDataFromSavedSetBatch(final Long jobId, final Long batchId, final ArrayList<Long> batchItemIdList) throws CatalogException {
		clearOutputRecordHash();
		final PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
		final PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
		jobSetting.getPubContext(jobId);
		final BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(jobId);

		final BcodeSet printHierarchy = jobSetting.getPrintHierarchy(jobId);
		final Bpublication publication = jobSetting.getPublication(jobId);
		final HashSet<Long> publicationDeatilItemIdSet = jobSetting.getPublicationDeatilItemIdSet(jobId);
		final HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
		jobSetting.getPendingDateTextSearchConfig(jobId);
		final HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSetting.getAttrValueCodeSetHash(jobId);
		final PubTotal pubTotal = jobSetting.getPubTotal(jobId);
		// Taken from pubOutput, so pubOutput must already be the job's output, as publishDataBatch
		// arranges.
		final String fullPathDirToZip = pubOutput.getFullPathDirToZip();
		jobSetting.getDamInfo(jobId);
		final BjobHistory jobHistory = jobSetting.getHistoryVO(jobId);
		// Passed down so writeItemJson knows it is writing a batch item.
		final boolean isBatchJob = jobSetting.isBatchJob(jobId);

		final MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();

		final Bprofile profile = rootRepo.getMasterRepository().getBprofile();
		// Resolved once per batch from the root profile's format type code.
		final BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		final PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);
		try {
			for (final Iterator<Long> iter = batchItemIdList.iterator(); iter.hasNext();) {
				final Long mainItemId = iter.next();

				// Each item is fetched on its own, so this list holds exactly one id.
				final ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);

				final CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
				final ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
				if (mainItemListObj.getResultsInTable() || (mainItemList != null && mainItemList.size() != 0)) {
					final HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
					CustomRepositoryItem mainItem = null;

					if (mainItemListObj.getResultsInTable()) {
						setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, bsession);

						// drop temp table used for items
						DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
					}
					else if (mainItemList != null) {

						// set up linked items as well as main item images
						for (final Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator(); itemIter.hasNext();) {
							mainItem = itemIter.next();

							pubUtil.clearItemInfo(repLinkRelInfoHash);
							setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), //
									itemCache, // main item's customItem
									rootNode, publication, false, // isAccessory = false
									publicationDeatilItemIdSet, null, // codeSetDetailId, which is null for main item
									null, // nodeValue
									linkIdToShortNameHash, publishedItemIdSet, bsession);
						} // end for (mainItem)
					}

					// Filtered-out items are neither written nor counted as processed.
					if (!filteredNodeHasItem(rootNode, mainItemId)) {
						continue;
					}
					if (!mainItemListObj.getAttrDataIncluded()) {
						mainItem = itemCache.get(mainItemId);
					}

					final LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();

					// Hierarchy members are added only when the job has a print hierarchy; without
					// one the object has no SubCategory_ID or Product_Sort.
					if (printHierarchy != null) {

						String hierarchyValue = null;
						ArrayList<BcodeSetDetail> codeSetDetailList = null;
						// The item's value of the print hierarchy attribute, used as the key into
						// the taxonomy map built by the saved-set routine.
						hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(), mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
						if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
							codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
						}

						String idPath = "";
						if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
							// Detail ids 12, 45 and 7 give C12C45C7, the same id printCodeSetTree
							// writes for that leaf; with no matching list the id path stays empty
							// and is later written as outputValueForNull.
							for (int i = 0; i < codeSetDetailList.size(); i++) {
								final BcodeSetDetail codeDetail = codeSetDetailList.get(i);
								idPath = new StringBuilder(String.valueOf(idPath)).append("C").append(codeDetail.getCodeSetDetailId()).toString();
							}
						}

						printHierTagHash.put("SubCategory_ID", idPath);

						// Sort numbers come from the job registry keyed by hierarchy value, unlike
						// the hierarchy path, which counts in a local map.
						final Long prodSort = jobSetting.getNextProdSortNum(jobId, hierarchyValue);
						printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
					}

					// Each item is built into its own buffer with firstItem true, then appended to
					// the shared output as one piece.
					final StringBuffer outputBuf = new StringBuffer();
					processMainItem(mainItem, true, // firstItem
							jobSettingObj, publicationDeatilItemIdSet, null, // codeSetDetailId is null for main
							// item
							null, // nodeValue
							fullPathDirToZip, pubTotal, jobHistory.getBjob().getJobId(), printHierTagHash, linkIdToShortNameHash, outputBuf, isBatchJob);
					// Every item except the one at the output's first row gets a leading comma to
					// separate it from the previous element.
					if (pubOutput.getNextRow() != 1) {
						outputBuf.insert(0, ",");
					}

					pubJsonUtil.writeJson(outputBuf.toString(), pubOutput);
					// Flushed per item so each item reaches the shared output as soon as it is
					// written.
					pubJsonUtil.flushJson(pubOutput);

					// Called after output with the accessory flag false, before the next item of
					// the batch is set up.
					pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);

				} // end if (item)
				else {
					pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
					continue;
				}

			} // end for (iter)

			// Reports the whole batch size, including items skipped by the filter or not found.
			pubUtil.updateHistoryItemCount(jobHistory, batchItemIdList.size(), bsession);

		} // end try
		catch (final CatalogException ce) {
			// Counted once for the whole batch; the items after the failing one are not written.
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(ce.getNestedMessages()).toString());
			logger.log(Level.SEVERE, ce.getNestedMessages());
		}
		catch (final Throwable ex) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(ex.getMessage()).toString());
			pubUtil.writeLog(logFileWriter, ex);
		}

	}

	/**
	 * Prepares a batch job from the saved set or text search: finds the root item ids, records the
	 * totals, writes the print hierarchy, registers the hierarchy for the workers, opens the item
	 * array and sends the ids out as batch messages. It writes no items itself;
	 * publishDataFromSavedSetBatch does that per message, and finalizeMultiThread closes the
	 * array.
	 */
	private void publishOutputDataFromSavedSet(final PublishJobSettingObj jobSettingObj, final HashSet<Long> publicationDeatilItemIdSet, final String fullPathDirToZip, final BjobHistory historyVO, final PubTotal pubTotal) throws Exception {

		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		pubUtil.writeLog(logFileWriter, new StringBuilder("publishOutputDataFromSavedSet: ").append(Calendar.getInstance().getTime()).toString());

		final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		final PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		final BpubContext pubContext = jobSettingObj.getPubContext();

		// for parallel processing
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		try {
			// A new map is handed to getRootRepoItemIdSet and kept as this instance's link info.
			repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
			final List<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj, pubContext.getValidationLevelInd(), repLinkRelInfoHash, bsession);

			// Returning here leaves the item array unopened.
			if (itemIdSet == null || itemIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}

			// The history gets the full id count as its total and 0 as processed.
			pubUtil.updatePublishHistoryStatus(historyVO, new Long(itemIdSet.size()), new Long(0), bsession);

			// The total is the count before any batch applies the link filter.
			pubTotal.setItemTotal(itemIdSet.size());
			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			BcodeSet printHierarchy = null;
			int maxCodeLevel = 0;
			// Without a print hierarchy id no taxonomy is built and the hierarchy member is left
			// out.
			if (pubSpecObj.getPrintHierarchyId() != null) {
				printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);

				pubUtil.writeLog(logFileWriter, new StringBuilder("Publication print hierarchy is ").append(printHierarchy == null ? "" : printHierarchy.getName()).toString());

				Long jobId = null;
				if (historyVO != null && historyVO.getBjob() != null) {
					jobId = historyVO.getBjob().getJobId();
				}
				// One taxonomy pass over all ids yields the deepest level and a map from hierarchy
				// value to the code set details along its path.
				final CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), printHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), itemIdSet, bsession);
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
			}

			// output hierarchy
			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());

			// jobId is null without a history; no batch message is sent then.
			final Long jobId = historyVO != null ? historyVO.getBjob().getJobId() : null;
			// reset these for processing in multi threads
			jobSetting.setPrintHierarchy(jobId, printHierarchy);
			jobSetting.setAttrValueCodeSetHash(jobId, attrValueCodeSetHash);

			int checkCount = 0;

			// The root node's tag opens the item array that batch items are appended to;
			// finalizeMultiThread writes its closing bracket.
			final String eleTag = getTagOnNode(rootNode);
			pubJsonUtil.writeJson(eleTag, '[', pubOutput);

			long batchId = 0l;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			final Iterator<Long> iter = itemIdSet.iterator();
			// One JMS connection serves every batch message and is closed in the finally block.
			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
			while (iter.hasNext()) {
				checkCount++;
				// Abort checks count ids, not batches, with the same cadence as the other source
				// paths.
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;

					// check if job is aborted
					jobAborted = pubUtil.jobAborted(historyVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) {
						return;
					}

					// update job (item count refects number of processed item)
					pubUtil.updatePublishHistoryStatus(historyVO, null, new Long(pubTotal.getProcesCount()), bsession);

				}

				final Long itemId = iter.next();
				itemInPatch++;
				itemIdList.add(itemId);
				// Ids collect until the batch reaches PubUtil.PAGE_SIZE or the ids run out. With a
				// size of 500 and 1203 ids, batches of 500, 500 and 203 go out and batchId ends at
				// 3.
				if (itemInPatch < PubUtil.PAGE_SIZE && iter.hasNext()) {
					continue;
				}

				if (itemIdList != null) {
					// a batch of items is complete, send it as a batch message
					batchId++;

					logger.log(Level.FINE, new StringBuilder("Send notification of batchid=").append(batchId).toString());

					if (historyVO != null) {
						// Each message carries the job id, the code 37, the batch number and the
						// ids of the batch.
						JobsFacade.getInstance().sendBatchMessage(historyVO.getBjob().getJobId(), 37, new Long(batchId), itemIdList, bsession, jmsConnectionCustomObj);
					}
				}
				// Counter and list restart for the next batch.
				itemInPatch = 0;
				itemIdList = new ArrayList<Long>();

			}

			// batchId equals the number of batches sent.
			pubUtil.writeLog(logFileWriter, new StringBuilder("Created ").append(batchId).append(" batch jobs.").toString());

		}
		catch (final Exception e) {
			throw (e);
		}
		finally {
			// closing jmsConnectionCustomObj...
			if (jmsConnectionCustomObj != null) {
				try {
					// A close failure is discarded so it does not replace the method's outcome.
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				}
				catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Publishes the items under a publication hierarchy in one pass, without batch messages:
	 * validates the hierarchy and its catalog repository, sets the history total, writes the print
	 * hierarchy built from all items, then fetches, filters and writes each main item. Product
	 * sort numbers restart at 0 for each hierarchy value. A failure on one item is counted and
	 * logged, and the loop continues.
	 */
	private void publishOutputDataFromHierarchy(final PublishJobSettingObj jobSettingObj, final HashSet<Long> publicationDeatilItemIdSet, final String fullPathDirToZip, final BjobHistory publishHistoryVO, final PubTotal pubTotal) throws Exception {
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

		final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		final PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		jobSettingObj.getPubContext();
		final BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();

		try {
			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			int maxCodeLevel = 0;
			// code set on publication link
			final BcodeSet pubHierarchy;
			// Missing ids, hierarchies or catalog info are logged and end the method with no item
			// output.
			if (pubSpecObj.getPublicationHierarchyId() == null) {
				pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy id is null");
				return;
			}
			pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), bsession, false, false);
			if (pubHierarchy == null) {
				pubUtil.writeLog(logFileWriter, new StringBuilder("Publication from hierarchy: Error - hierarchy not found for id ").append(pubSpecObj.getPublicationHierarchyId()).toString());
				return;
			}

			final CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);
			if (catRepoInfo.isValid() == false) {
				pubUtil.writeLog(logFileWriter, new StringBuilder("Error loading Catalog repository info: ").append(catRepoInfo.getErrMsg()).toString());
				return;
			}

			// The set of all product ids drives the total and the taxonomy; the ordered list
			// fetched below drives output order.
			final HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(), rootNode.getSavedSetList());

			if (allProdIdSet == null || allProdIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}

			// Sets the total, passing null for the processed count.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()), null, bsession);

			Long jobId = null;
			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
				jobId = publishHistoryVO.getBjob().getJobId();
			}
			final CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), pubHierarchy, pubSpecObj.getPrintHierarchyFmtAttr(), allProdIdSet, bsession);
			if (taxonomyTreeObj != null) {
				maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
				attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
			}

			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());

			// Jobs read the link id map from the registry; interactive runs build it from the root
			// node.
			HashMap<String, String> linkIdToShortNameHash = new HashMap<String, String>();

			if (pubSpecObj.isJob()) {
				linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(publishHistoryVO.getBjob().getJobId());
			}
			else {
				linkIdToShortNameHash = pubUtil.getLinkIdToShortNameHash(rootNode, linkIdToShortNameHash);
			}

			int checkCount = 0;
			// Sort counters per hierarchy value: three items valued A get 0, 1 and 2, and the
			// first valued B gets 0. Items without a value share the null key of the map.
			final HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

			boolean firstItem = true;

			// Main item ids in output order, fetched with the extra flag set.
			final ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(), rootNode.getSavedSetList(), true);
			for (final Iterator<Long> iter = mainItemIdList.iterator(); iter.hasNext();) {
				checkCount++;

				// Checked when the counter exceeds getCheckAbortCount, then restarted; on abort
				// the method returns without closing the current state.
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;

					// check if job is aborted
					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) {
						return;
					}

					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
				}

				// All per-item work runs inside this try so one failing item does not stop the
				// loop.
				try {
					clearOutputRecordHash();
					final MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();

					final Bprofile profile = rootRepo.getMasterRepository().getBprofile();
					// The catalog is resolved again for every item on this path.
					final BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

					// debug
					final long sTime = Calendar.getInstance().getTimeInMillis();
					// end debug

					final Long mainItemId = iter.next();
					final ArrayList<Long> itemIdList = new ArrayList<Long>();
					itemIdList.add(mainItemId);

					final CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
					final ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
					if (mainItemListObj.getResultsInTable() || (mainItemList != null && mainItemList.size() != 0)) {
						final HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
						CustomRepositoryItem mainItem = null;

						if (mainItemListObj.getResultsInTable()) {
							setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet, linkIdToShortNameHash, publishedItemIdSet, bsession);
							// drop temp table used for items
							DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
						}
						else if (mainItemList != null) {
							// set up linked items as well as main item images
							for (final Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator(); itemIter.hasNext();) {
								mainItem = itemIter.next();
								pubUtil.clearItemInfo(repLinkRelInfoHash);
								setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), //
										itemCache, // main item's
										// customItem
										rootNode, jobSettingObj.getPublication(), false, // isAccessory = false
										publicationDeatilItemIdSet, null, // codeSetDetailId, which is null for main item
										null, // nodeValue
										linkIdToShortNameHash, publishedItemIdSet, bsession);
							} // end for (mainItem)
						}

						// Filtered-out items are skipped before any JSON is written for them.
						if (!filteredNodeHasItem(rootNode, mainItemId)) {
							continue;
						}
						if (!mainItemListObj.getAttrDataIncluded()) {
							mainItem = itemCache.get(mainItemId);
						}

						final LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();

						// hierarchyValue will be used as key to retrive code set details, in this case, item's attribute value makes key
						String hierarchyValue = null;
						ArrayList<BcodeSetDetail> codeSetDetailList = null;
						// The item's hierarchy attribute value selects its code path; a value with
						// no entry leaves SubCategory_ID empty.
						hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), pubHierarchy.getName(), mainItem, pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
						if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
							codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
						}

						String idPath = "";
						if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
							for (int i = 0; i < codeSetDetailList.size(); i++) {

								final BcodeSetDetail codeDetail = codeSetDetailList.get(i);
								idPath = new StringBuilder(String.valueOf(idPath)).append("C").append(codeDetail.getCodeSetDetailId()).toString();
							}
						}
						printHierTagHash.put("SubCategory_ID", idPath);

						Long prodSort;
						prodSort = prodSortHash.get(hierarchyValue);
						if (prodSort == null) {
							prodSort = new Long(0);
						}
						else {
							prodSort = new Long(prodSort.longValue() + 1);
						}
						prodSortHash.put(hierarchyValue, prodSort);

						printHierTagHash.put("Product_Sort", String.valueOf(prodSort));
						// Each item is written inside its own array under the root tag, opened
						// here and closed right after processMainItem.
						final String eleTag = getTagOnNode(rootNode);
						pubJsonUtil.writeJson(eleTag, '[', pubOutput);

						// jobId is null when there is no history, and outputItemData then looks up
						// its code-detail cache under that null id.
						processMainItem(mainItem, firstItem, jobSettingObj, publicationDeatilItemIdSet, null, // codeSetDetailId for main item is null
								null, fullPathDirToZip, pubTotal, publishHistoryVO == null ? null : publishHistoryVO.getBjob().getJobId(), printHierTagHash, linkIdToShortNameHash, null, // outputBuf
								false // isBatch = false
						);
						firstItem = false;

						pubJsonUtil.writeJson("]", pubOutput);

						// debug
						final long diff = (Calendar.getInstance().getTimeInMillis() - sTime) / 1000;
						// Log line per item: running count, item id, whole seconds (2999 ms logs
						// 2), result rows, cached items, and (table) when results came from a
						// temporary table.
						pubUtil.writeLog(logFileWriter, new StringBuilder(String.valueOf(checkCount)).append(" item:").append(mainItemId).append(" Time:").append(diff).append(" row:").append(mainItemListObj.getTotalRows()).append(" item:").append(itemCache.size()).append(mainItemListObj.getResultsInTable() ? "(table)" : "").toString());
						// end debug
					}
					else {
						pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
						continue;
					}

				} // end try

				catch (final CatalogException ce) {
					// Counted and logged; the loop goes on with the next id.
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(ce.getNestedMessages()).toString());
					logger.log(Level.SEVERE, ce.getNestedMessages());
				}

				catch (final Throwable ex) {
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, new StringBuilder("Error: ").append(ex.getMessage()).toString());
					pubUtil.writeLog(logFileWriter, ex);
				}

			} // end for (iter)
		}
		catch (final Exception e) {
			throw (e);
		}
	}

	/**
	 * Opens the document with the data-model member: an object whose repository array lists name
	 * and profile name of the root repository and of each direct child node's repository. Keying
	 * by repository id lists a repository once even when several nodes use it; the order follows
	 * the HashMap, not the tree.
	 */
	private void outputMetaData(final PubRepLinkrelNode rootNode, final PubOutput pubOutput) throws Exception {
		final HashMap<Long, BmasterRepository> repoHash = new HashMap<Long, BmasterRepository>();

		// Without a root node nothing is written, not even the opening brace.
		if (rootNode == null) {
			return;
		}
		BmasterRepository repo = rootNode.getLinkedRepo().getMasterRepository();
		repoHash.put(repo.getRepositoryId(), repo);

		// Only the first level of children is included; deeper nodes are not walked here.
		final List<PubRepLinkrelNode> children = rootNode.getParentLinkNodeList();
		if (children.size() != 0) {
			for (final Iterator<PubRepLinkrelNode> it = children.iterator(); it.hasNext();) {
				final PubRepLinkrelNode childNode = it.next();
				repo = childNode.getLinkedRepo().getMasterRepository();
				repoHash.put(repo.getRepositoryId(), repo);
			}
		}
		final JsonObjectBuilder metaDataBuilder = Json.createObjectBuilder();
		final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

		for (final BmasterRepository repository : repoHash.values()) {
			final JsonObjectBuilder repoBuilder = Json.createObjectBuilder();
			repoBuilder.add(pubJsonUtil.XML_TAG_NAME, repository.getName())
					.add(pubJsonUtil.XML_TAG_PROFILE, repository.getBprofile().getName());
			arrayBuilder.add(repoBuilder);
		}
		metaDataBuilder.add(pubJsonUtil.XML_TAG_REPOSITORY, arrayBuilder);
		// The opening brace starts the outer object of the document.
		pubJsonUtil.writeJson("{\"" + pubJsonUtil.XML_TAG_DATA_MODEL + "\":", pubOutput);
		final String jsonStr = metaDataBuilder.build().toString();
		pubJsonUtil.writeJson(jsonStr, pubOutput);

	}

	/**
	 * Builds one main item object through outputItemData and hands its text to writeItemJson
	 * together with outputBuf and isBatchJob, which decide where it goes; then bumps the processed
	 * count that history updates report.
	 */
	private void processMainItem(final CustomRepositoryItem mainItem, final boolean firstItem, final PublishJobSettingObj jobSettingObj, final HashSet<Long> publicationDeatilItemIdSet, final Long codeSetDetailId, final String nodeValue, final String fullPathDirToZip, final PubTotal pubTotal, final Long jobId, final LinkedHashMap<String, String> printHierTagHash, final HashMap<String, String> linkIdToShortNameHash, final StringBuffer outputBuf, final boolean isBatchJob) throws CatalogException, Exception {

		final JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

		outputItemData(jobSettingObj, jobSettingObj.getRootNode(), mainItem, firstItem, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, jobId, printHierTagHash, outputBuf, jsonBuilder, isBatchJob);
		final String jsonStr = jsonBuilder.build().toString();
		pubJsonUtil.writeItemJson(jsonStr, pubOutput, outputBuf, isBatchJob);
		pubTotal.incrementProcesCount();

	}

	/**
	 * Fills jsonBuilder for one item at one link node and recurses into child nodes. Members are
	 * added in order: repository name, hierarchy tags, attributes, images, then one array per
	 * child link holding the linked items of this item. Under javax.json a later add with an
	 * existing name replaces the earlier value, so on a tag collision the last one written stays.
	 */
	private void outputItemData(final PublishJobSettingObj jobSettingObj, final PubRepLinkrelNode node, final CustomRepositoryItem item, final boolean firstItem, final HashSet<Long> publicationDeatilItemIdSet, final Long codeSetDetailId, final String nodeValue, final String fullPathDirToZip, final Long jobId, final LinkedHashMap<String, String> printHierTagHash, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {
		// A null node or item leaves the builder unchanged.
		if (node == null || item == null) {
			return;
		}

		final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getRootNode();
		jobSettingObj.getPubContext();
		jobSettingObj.getDamInfo();
		jobSettingObj.getConvertedUserPref();
		// cache to store code detail object;
		// it needs to be retrieved from jobSetting in publishDataFromSavedSetBatch
		final HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = jobSetting.getCodeDetailHash(jobId);

		BlinkRelationship linkToAdd = null;

		// A null detail set means no publication detail is recorded for this run.
		if (publicationDeatilItemIdSet != null) {
			linkToAdd = node.getLinkToUse();
			final boolean isVirtual = linkToAdd != null && String.valueOf("0").equals(linkToAdd.getSubTypeCode());
			// don't add virtual link records
			if (isVirtual == false) {
				pubUtil.storePublicationDetail(jobSettingObj.getPublication(), //
						node.getLinkedRepo().getMasterRepository().getRepositoryId(), //
						node.getLinkedRepo().getMasterRepository().getName(), //
						item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
			}
		}

		// Nodes for which isRepoIsParent is false carry their repository name as a member.
		if (!node.isRepoIsParent()) {
			jsonBuilder.add(pubJsonUtil.XML_TAG_REPOSITORY, node.getLinkedRepo().getMasterRepository().getName());
		}

		// Only the root call passes hierarchy tags; child calls pass null.
		if (printHierTagHash != null) {
			for (final Iterator<String> iter = printHierTagHash.keySet().iterator(); iter.hasNext();) {
				final String key = iter.next();
				final String tag = StringUtils.forJson(key);
				String value = printHierTagHash.get(key);
				// Empty or null values become outputValueForNull, so with the default setting an
				// empty id path is written as a single space.
				if ((value == null) || (value.length() == 0)) {
					value = outputValueForNull;
				}
				if (value == null) {
					value = outputValueForNull;
				}
				jsonBuilder.add(tag, value);
			}
		}

		// attributes
		outputXmlItemData(node, pubSpecObj, item, outputBuf, jsonBuilder, codeDetailHash, isBatchJob);

		// images
		outputImageData(jobSettingObj, //
				node, //
				item, //
				fullPathDirToZip, //
				publicationDeatilItemIdSet, //
				outputBuf, jsonBuilder, isBatchJob);

		// process all children nodes recursively
		final List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		// A leaf node ends the recursion.
		if (children.size() == 0) {
			return;
		}

		for (final Iterator<PubRepLinkrelNode> it = children.iterator(); it.hasNext();) {
			final PubRepLinkrelNode childNode = it.next();
			final BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
			// A child link is skipped when it has no link info, no item info, or no linked items
			// for this item id; no empty array is written for it.
			if (repLinkRelInfoHash == null || linkrel == null) {
				continue;
			}

			final PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
			if (repLinkrelInfoObj == null) {
				continue;
			}

			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
			if (itemInfo == null) {
				continue;
			}

			final HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash();
			if (childItemHash == null) {
				continue;
			}
			final LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
			if (childItemList == null || childItemList.size() == 0) {
				continue;
			}

			// Child arrays are named by getTagOnNode, so two children that resolve to the same tag
			// keep only the later array.
			final String eleTag = getTagOnNode(childNode);
			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

			boolean firstChild = true;
			for (final Iterator<CustomRepositoryItem> childIter = childItemList.iterator(); childIter.hasNext();) {
				final CustomRepositoryItem childItem = childIter.next();
				final JsonObjectBuilder childJsonBuilder = Json.createObjectBuilder();
				// Children inherit codeSetDetailId and nodeValue but get no hierarchy tags.
				outputItemData(jobSettingObj, //
						childNode, //
						childItem, //
						firstChild, //
						publicationDeatilItemIdSet, //
						codeSetDetailId, nodeValue, fullPathDirToZip, jobId, null, // printHierTagHash
						outputBuf, childJsonBuilder, isBatchJob);
				arrayBuilder.add(childJsonBuilder);
			}
			jsonBuilder.add(eleTag, arrayBuilder);

		}

	}

	/**
	 * Resolves the JSON member name for a node, starting from the escaped link short name. When
	 * that is this, a non-empty short name of the context map rep replaces it, and if the result
	 * is blank the map rep's repository name is used; an empty map-rep short name keeps this. A
	 * blank result at the end falls back to the linked repository's name.
	 */
	private static String getTagOnNode(final PubRepLinkrelNode node) {
		String eleTag = StringUtils.forJson(node.getPubCmRepLinkrel().getShortName());
		if ("this".equals(eleTag)) {
			if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null && node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0) {
				eleTag = StringUtils.forJson(node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName());
			}
			if (eleTag == null || eleTag.trim().length() == 0) {
				eleTag = StringUtils.forJson(node.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getName());
			}
		}
		if (eleTag == null || eleTag.trim().length() == 0) {
			eleTag = StringUtils.forJson(node.getLinkedRepo().getMasterRepository().getName());
		}
		return eleTag;
	}

	/**
	 * Writes one non-repeatable attribute. For multi-language output of an attribute without a
	 * code set, the member is an array of lang and content pairs, one per language that has a
	 * value; a non-default language reads the field name plus underscore and extension, so F_10
	 * with extension fr reads F_10_fr. The array is added even when empty. Otherwise the plain
	 * value is written, with a null tag or value replaced by outputValueForNull.
	 */
	private void outputMultiLangXmlItemData(final PubSpecObj pubSpecObj, final CustomRepositoryItem item, final BformatAttr fmtAttr, final String attrFName, String tag, String enValue, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {
		if (pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr) && fmtAttr.getBcodeSet() == null) {
			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (final Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator(); iter.hasNext();) {
				final Blanguage lang = iter.next();

				String fName = attrFName;
				// A language with a null default indicator counts as non-default and gets the
				// suffix.
				if (lang.getDefaultInd() == null || lang.getDefaultInd().intValue() != 1) {
					fName = new StringBuilder(String.valueOf(fName)).append("_").append(lang.getExtension()).toString();
				}

				final CustomFormatAttrValue cfav = item.getItemMap().get(fName);

				String value = null;
				if (cfav != null) {
					value = cfav.getValue();
				}
				if (value != null && value != "") {
					final JsonObjectBuilder jsonObj = Json.createObjectBuilder();
					jsonObj.add("lang", lang.getExtension())
							.add("content", value);
					arrayBuilder.add(jsonObj);
				}
			}
			jsonBuilder.add(tag, arrayBuilder);
		}
		else {
			if (tag == null) {
				tag = outputValueForNull;
			}
			if (enValue == null) {
				enValue = outputValueForNull;
			}
			jsonBuilder.add(tag, enValue);
		}

	}

	/**
	 * Writes a repeatable attribute. Without multi-language output it is a plain array of the
	 * values. With it, each value becomes an object keyed by that default-language value, holding
	 * one entry per language whose content is the value at the same position in that language's
	 * list.
	 */
	private void outputRepeatableMultiLangXmlItemData(final PubSpecObj pubSpecObj, final CustomRepositoryItem item, final BformatAttr fmtAttr, final String attrFName, String tag, List<String> valueList, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {
		// A null list becomes one empty string, so the member is still written with one element.
		if (valueList == null) {
			valueList = new ArrayList<String>();
			valueList.add("");
		}
		if (pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr) && fmtAttr.getBcodeSet() == null) {
			final HashMap<String, List<String>> langValueHash = new HashMap<String, List<String>>();

			final JsonArrayBuilder valueArrayBuilder = Json.createArrayBuilder();

			int i = 0;
			for (final String oneValue : valueList) {
				final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

				for (final Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator(); iter.hasNext();) {
					final Blanguage lang = iter.next();

					String fName = attrFName;
					if (lang.getDefaultInd() == null || lang.getDefaultInd().intValue() != 1) {
						fName = new StringBuilder(String.valueOf(fName)).append("_").append(lang.getExtension()).toString();
					}

					// Each language's list is parsed once per call and kept in langValueHash.
					List<String> langValueList = langValueHash.get(fName);
					if (langValueList == null) {
						final CustomFormatAttrValue cfav = item.getItemMap().get(fName);

						langValueList = pubUtil.getRepeatableAttrData(cfav, fmtAttr);
						langValueHash.put(fName, langValueList);
					}

					String value = null;
					// Positions past the end of a language's list give no content. With values red
					// and blue and a French list holding only rouge, blue's French entry has lang
					// but no content.
					if (langValueList == null || langValueList.size() < i) {
						value = null;
					}
					else {
						if (i < langValueList.size()) {
							value = langValueList.get(i);
						}
						else {

							value = null;
						}
					}

					final JsonObjectBuilder jsonObj = Json.createObjectBuilder();
					jsonObj.add("lang", lang.getExtension());
					if (value != null && value != "") {
						jsonObj.add("content", value);
					}
					arrayBuilder.add(jsonObj);
				}
				// The key is the default-language value at this position.
				valueArrayBuilder.add(Json.createObjectBuilder().add(oneValue, arrayBuilder));
				i++;
			}
			jsonBuilder.add(tag, valueArrayBuilder);
		}
		else {
			if (tag == null) {
				tag = outputValueForNull;
			}

			// Without multi-language output the parsed values are listed in order.
			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (final String value : valueList) {
				arrayBuilder.add(value);
			}
			jsonBuilder.add(tag, arrayBuilder);
		}

	}

	/**
	 * output one of the following if multi-language output is on and attribute is multi-language enabled attribute 1) languagCode1, codeDescription1, 2) languagCode1, content1, etc.
	 * output value for default language or english if multi-language output is off or it is not multi-language enabled attribute
	 */
	private void outputMultiLangCodeDesc(final PubSpecObj pubSpecObj, final BformatAttr fmtAttr, final CodeSetDetailObject codeDetailObj, final String tag, String enValue, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {
		// The array holds one lang and content pair per language that has a translation in the
		// code detail's map; languages without one are left out, and an empty or missing map
		// yields an empty array. A null code detail takes the plain branch.
		if (codeDetailObj != null && pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (final Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator(); iter.hasNext();) {
				final Blanguage lang = iter.next();

				String value = null;
				if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
					value = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
				}
				else {
					value = null;
				}

				if (value != null && value != "") {
					final JsonObjectBuilder jsonObj = Json.createObjectBuilder();
					jsonObj.add("lang", lang.getExtension())
							.add("content", value);
					arrayBuilder.add(jsonObj);
				}
			}
			jsonBuilder.add(tag, arrayBuilder);
		}
		else {
			if (enValue == null) {
				enValue = outputValueForNull;
			}
			jsonBuilder.add(tag, enValue);
		}
	}

	/**
	 * Writes a repeatable coded attribute's descriptions from codeDetailObjHash, the per-code-set
	 * cache filled by outputXmlItemData. An empty or null value list or a null cache writes
	 * nothing at all, not even the tag.
	 */
	private void outputRepeatableMultiLangCodeDesc(final PubSpecObj pubSpecObj, final BformatAttr fmtAttr, final HashMap<String, CodeSetDetailObject> codeDetailObjHash, String tag, final List<String> valueList, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {

		if (valueList == null || valueList.size() == 0 || codeDetailObjHash == null) {
			return;
		}
		if (!pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
			if (tag == null) {
				tag = outputValueForNull;
			}
			if (valueList == null || valueList.size() == 0) {
				return;
			}
			// Plain output lists each code's description, or the code itself when no description
			// is cached; null codes are left out.
			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			// An exception while filling keeps the entries added so far, and the tag is still
			// written.
			try {
				for (final String value : valueList) {
					if (value == null) {
						continue;
					}

					final CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(value);
					if (codeDetailObj != null && codeDetailObj.getDescription() != null) {
						arrayBuilder.add(codeDetailObj.getDescription());
					}
					else {
						arrayBuilder.add(value);
					}
				}
			}
			catch (final Exception e) {
			}
			jsonBuilder.add(tag, arrayBuilder);
		}
		else {
			// Multi-language output gives one object per code, keyed by the code, holding lang and
			// content pairs.
			final JsonArrayBuilder valueArrayBuilder = Json.createArrayBuilder();
			for (final String code : valueList) {
				final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

				final CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(code);
				for (final Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator(); iter.hasNext();) {
					final Blanguage lang = iter.next();

					String value = null;
					if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
						value = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
					}
					else {
						value = null;
					}
					// A missing translation becomes the empty literal, which the check below
					// leaves out, so that entry carries only lang.
					if (value == null) {
						value = "";
					}

					final JsonObjectBuilder jsonObj = Json.createObjectBuilder();
					jsonObj.add("lang", lang.getExtension());
					if (value != null && value != "") {
						jsonObj.add("content", value);
					}
					arrayBuilder.add(jsonObj);
				}
				valueArrayBuilder.add(Json.createObjectBuilder().add(code, arrayBuilder));
			}
			jsonBuilder.add(tag, valueArrayBuilder);
		}
	}

	//
	// Output all attributes associated with this node
	//
	private void outputXmlItemData(final PubRepLinkrelNode node, final PubSpecObj pubSpecObj, final CustomRepositoryItem item, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash, final boolean isBatchJob) throws Exception {
		// Writes every configured attribute of the node for one item, then association groups,
		// then dynamic attributes. Each attribute gets a resolved tag and the item's value; codes
		// are mapped to descriptions or owners through a cache per code set that keeps misses too,
		// so each code is fetched once per cache. Nodes without an attribute name map write
		// nothing here, associations and dynamic attributes included.
		if (node.getPubXmlAttrFNameHash() == null) {
			return;
		}

		// Attributes are walked by the keys of the attribute map; the name map gives each one's
		// item field.
		for (final Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator(); iter.hasNext();) {
			final Long xmlAttrId = iter.next();

			final String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);
			final BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);
			String tag = StringUtils.forJson(xmlAttr.getColumnAlias());
			String value = null;
			List<String> valueList = null;
			CustomFormatAttrValue cfav = null;
			if (item != null && item.getItemMap() != null) {
				cfav = item.getItemMap().get(attrFName);
			}

			final BformatAttr fmtAttr = xmlAttr.getBformatAttr();

			// Tag fallback without an alias: format attribute name, then item state column name,
			// then the value's own name, else empty; the result is prefixed through
			// addShortNameToTag and escaped.
			if (tag == null || tag.length() == 0) {
				if (fmtAttr != null && fmtAttr.getName() != null && fmtAttr.getName().length() != 0) {
					tag = fmtAttr.getName();
				}
				else if (xmlAttr.getItemStateColumn() != null) {
					tag = EPIMUtility.getItemStateName(xmlAttr.getItemStateColumn().intValue());
				}
				else if (cfav != null) {
					tag = cfav.getName();
				}
				else {
					tag = "";
				}
				tag = addShortNameToTag(tag, xmlAttr);
				tag = StringUtils.forJson(tag);
			}

			HashMap<String, CodeSetDetailObject> detailObjHash = null; //cache code detail info for all items, so queries to database rdb are minimized
			// Item state columns are read from the item itself and written as plain values with no
			// code handling.
			if (xmlAttr.getItemStateColumn() != null) {
				value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				if (value == null) {
					value = outputValueForNull;
				}
				jsonBuilder.add(tag, value);
				continue;
			}
			else if (cfav == null || cfav.getValue() == null || cfav.getValue().length() == 0) {
				// An empty value is written at once through the multi-language writer when null
				// output is off; with null output on, processing goes on with the value unset.
				if (pubSpecObj.isOutputNullAttrValue()) {
					// continue processing, value will remain null
				}
				else {
					outputMultiLangXmlItemData(pubSpecObj, item, xmlAttr.getBformatAttr(), attrFName, tag, null, outputBuf, jsonBuilder, isBatchJob);
					continue;
				}
			}

			CodeSetDetailObject codeDetailObj = null;
			// A missing value at this point means null output is on; it is written as
			// outputValueForNull.
			if (cfav == null) {
				// cfav is null when outputNullAttrValue is on
				value = outputValueForNull;
			}
			else if (xmlAttr.getAttrTypeInd() == null || xmlAttr.getAttrTypeInd().intValue() == 0) {
				// Indicator null or 0 takes the raw value, or the parsed list for a repeatable
				// attribute.
				if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
					valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
				}
				else {
					value = cfav.getValue();
				}
			}
			else {
				// Indicator 1 takes the code description and 2 the owner; without an alias a
				// resolved tag T becomes TDesc or TOwner. Any other non-zero indicator gets no
				// suffix and no value, so it falls to the owner branch below and writes
				// outputValueForNull.
				if (xmlAttr.getAttrTypeInd().intValue() == 1) {
					if (xmlAttr.getColumnAlias() == null || xmlAttr.getColumnAlias().length() == 0) {
						tag = new StringBuilder(String.valueOf(tag)).append("Desc").toString();
					}
				}
				else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
					if (xmlAttr.getColumnAlias() == null || xmlAttr.getColumnAlias().length() == 0) {
						tag = new StringBuilder(String.valueOf(tag)).append("Owner").toString();
					}
				}

				final Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId();
				// The cache for this code set is created on first use and kept in the job's
				// code-detail map.
				detailObjHash = (HashMap) codeDetailHash.get(codeSetId);
				if (detailObjHash == null) {
					detailObjHash = new HashMap<String, CodeSetDetailObject>();
					codeDetailHash.put(codeSetId, detailObjHash);
				}

				if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
					valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					if (valueList != null) {
						for (final String repeatValue : valueList) {
							codeDetailObj = detailObjHash.get(repeatValue);
							if (codeDetailObj == null) {

								// A code that is not found still gets an empty detail object
								// cached, so it is not queried again and its description and owner
								// read as empty.
								final BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), repeatValue, bsession);

								codeDetailObj = new CodeSetDetailObject();
								if (detail != null) {
									codeDetailObj.setDescription(detail.getDescription());
									codeDetailObj.setOwner(detail.getOwner());

									final HashMap<String, String> langHash = detail.getLangTranslations("description");
									codeDetailObj.setMultiLangDescHash(langHash);
								}
								detailObjHash.put(repeatValue, codeDetailObj);
							}

							// For a repeatable attribute, value ends as the description or owner
							// of the last code; the description writer below reads the whole list
							// from the cache, while the owner branch writes this last value.
							if (xmlAttr.getAttrTypeInd().intValue() == 1) {
								value = codeDetailObj.getDescription() == null ? "" : codeDetailObj.getDescription();
							}
							else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
								value = codeDetailObj.getOwner() == null ? "" : codeDetailObj.getOwner();
							}
						}
					}
				}
				else {
					codeDetailObj = detailObjHash.get(cfav.getValue());
					if (codeDetailObj == null) {
						final BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), cfav.getValue(), bsession);

						codeDetailObj = new CodeSetDetailObject();
						if (detail != null) {
							codeDetailObj.setDescription(detail.getDescription());
							codeDetailObj.setOwner(detail.getOwner());

							final HashMap<String, String> langHash = detail.getLangTranslations("description");
							codeDetailObj.setMultiLangDescHash(langHash);
						}
						detailObjHash.put(cfav.getValue(), codeDetailObj);
					}

					if (xmlAttr.getAttrTypeInd().intValue() == 1) {
						value = codeDetailObj.getDescription() == null ? "" : codeDetailObj.getDescription();
					}
					else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
						value = codeDetailObj.getOwner() == null ? "" : codeDetailObj.getOwner();
					}
				}
			}

			// Empty results, such as a code with no description, are written as
			// outputValueForNull.
			if (value == null || value.length() == 0) {
				value = outputValueForNull;
			}

			// output attribute and columns
			if (xmlAttr.getAttrTypeInd() != null && xmlAttr.getAttrTypeInd().intValue() != 0) {
				// Coded attributes: indicator 1 writes descriptions, any other non-zero indicator
				// goes to the owner branch.
				if (xmlAttr.getAttrTypeInd().intValue() == 1) {
					if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
						outputRepeatableMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(), detailObjHash, tag, valueList, outputBuf, jsonBuilder, isBatchJob);
					}
					else {
						// output one column for the description
						outputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(), codeDetailObj, tag, value, outputBuf, jsonBuilder, isBatchJob);
					}
				}
				else {
					// output one column for the owner
					if (value == null) {
						value = outputValueForNull;
					}
					jsonBuilder.add(tag, value);
				}
			}
			else {
				if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
					outputRepeatableMultiLangXmlItemData(pubSpecObj, item, xmlAttr.getBformatAttr(), attrFName, tag, valueList, outputBuf, jsonBuilder, isBatchJob);
				}
				else {
					outputMultiLangXmlItemData(pubSpecObj, item, xmlAttr.getBformatAttr(), attrFName, tag, value, outputBuf, jsonBuilder, isBatchJob);
				}
			}
		}

		// Association groups: each group's attributes are read as repeat lists and written as an
		// array of instances under the group's association name.
		if (node.getAssocAttrHash().values().size() != 0) {
			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (final Iterator<ArrayList<BpubXmlAttr>> assocIter = node.getAssocAttrHash().values().iterator(); assocIter.hasNext();) {
				final ArrayList<BpubXmlAttr> xmlAttrList = assocIter.next();
				String assocName = null;

				int maxList = 0;
				final LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();

				for (final Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator(); xmlAttrIter.hasNext();) {
					final BpubXmlAttr xmlAttr = xmlAttrIter.next();
					// Association attributes are read from the item field F_ plus the format
					// attribute id.
					final String fName = new StringBuilder("F_").append(xmlAttr.getBformatAttr().getFormatAttrId()).toString();

					String tag = StringUtils.forJson(xmlAttr.getColumnAlias());
					if (tag == null || tag.length() == 0) {
						final BformatAttr fmtAttr = xmlAttr.getBformatAttr();

						tag = StringUtils.forJson(fmtAttr.getName());
						tag = addShortNameToTag(tag, xmlAttr);
					}

					if (item != null) {
						final CustomFormatAttrValue cfav = item.getItemMap().get(fName);

						final List<String> valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());

						// The group name comes from the first attribute's association group.
						if (assocName == null) {
							assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
						}
						// maxList is the longest list; lists of 3 and 1 values give three
						// instances, and the shorter one is filled with outputValueForNull from
						// position 1.
						if (valueList != null && maxList < valueList.size()) {
							maxList = valueList.size();
						}
						valueHash.put(tag, valueList);
					}
				}

				// output each association instance
				for (int i = 0; i <= maxList; i++) {
					// When every list is empty or null, maxList is 0 and the loop still runs once,
					// writing a single instance with sequence 0; otherwise it stops at maxList.
					if (maxList != 0) {
						if (i == maxList) {
							break;
						}
					}

					final JsonObjectBuilder jsonObj = Json.createObjectBuilder();
					// Each instance carries its zero-based position as a string.
					jsonObj.add(pubJsonUtil.XML_TAG_SEQUENCE_PIM, new StringBuilder().append(i).toString());

					for (final Iterator<String> valueIter = valueHash.keySet().iterator(); valueIter.hasNext();) {
						final String tag = valueIter.next();
						final List<String> valueList = valueHash.get(tag);
						// A null list is left out of the instance unless null output is on.
						if (!pubSpecObj.isOutputNullAttrValue() && valueList == null) {
							continue;
						}

						String value = null;
						if (valueList != null && i < valueList.size()) {
							value = valueList.get(i);
						}
						if (value == null || value.length() == 0) {
							value = outputValueForNull;
						}

						jsonObj.add(tag, value);
					}
					arrayBuilder.add(jsonObj);
				}

				jsonBuilder.add(StringUtils.forJson(assocName), arrayBuilder);
			}
		}

		// Dynamic attributes: the control attribute's value selects an ordered set of format
		// attributes, each written as attrName and attrValue in a dynamicAttr array.
		if (node.getDynControlAttr() != null && node.getDynControlAttr().getBdynAssoc() != null) {
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
			// The per-association map is fetched once from the profile facade and cached by
			// association id; an empty map is cached when none comes back.
			if (dynamicAttrFNameHashByDynAssocId != null) {
				dynamicAttrFNameHash = (HashMap) dynamicAttrFNameHashByDynAssocId.get(node.getDynControlAttr().getBdynAssoc().getDynAssocId());
			}
			else {
				dynamicAttrFNameHashByDynAssocId = new HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>>();
			}

			if (dynamicAttrFNameHash == null) {
				dynamicAttrFNameHash = profilef_.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr().getBdynAssoc(), bsession);
				if (dynamicAttrFNameHash == null) {
					dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
				}
				dynamicAttrFNameHashByDynAssocId.put(node.getDynControlAttr().getBdynAssoc().getDynAssocId(), dynamicAttrFNameHash);
			}
			if (item != null) {
				final CustomFormatAttrValue controlCfav = item.getItemMap().get(new StringBuilder("F_").append(node.getDynControlAttr().getFormatAttrId()).toString());
				// An empty control value, or one with no entry in the map, writes nothing.
				if (controlCfav != null && controlCfav.getValue() != null && controlCfav.getValue().length() != 0) {
					dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav.getValue());
					// null indicates not found
				}
				if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0) {

					final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
					for (final Iterator<String> dynIter = dynFmtAttrHash.keySet().iterator(); dynIter.hasNext();) {
						final String fName = dynIter.next();
						String value = null;
						final CustomFormatAttrValue dynCfav = item.getItemMap().get(fName);
						// Missing values are skipped unless null output is on; present but empty
						// ones become outputValueForNull.
						if (dynCfav == null) {
							if (!pubSpecObj.isOutputNullAttrValue()) {
								continue;
							}
						}
						else {
							value = dynCfav.getValue();
						}

						final BformatAttr dynAttr = dynFmtAttrHash.get(fName);
						final String name = dynAttr.getName();
						if (value == null || value.length() == 0) {
							value = outputValueForNull;
						}
						// With the empty-string setting an empty value is dropped here unless null
						// output is on; with the space setting it is written.
						if ((value != null && value.length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
							final JsonObjectBuilder jsonObj = Json.createObjectBuilder();
							jsonObj.add("attrName", name);
							jsonObj.add("attrValue", value);
							arrayBuilder.add(jsonObj);
						}
					}
					// The array is added even if every attribute was skipped.
					jsonBuilder.add(StringUtils.forJson("dynamicAttr"), arrayBuilder);
				}
			}
		}
	}

	private void clearOutputRecordHash() {
	}

	/**
	 * Returns the main item info of a link info object, or null for a null object; the image
	 * writers use it in place of pubUtil.getItemInfo.
	 */
	private static PubItemInfoObj getItemInfo(final PubRepLinkrelInfoObj repLinkrelInfoObj) {
		boolean isAccessory = false; // hard code for getItemInfo
		PubItemInfoObj itemInfo = null;
		if (repLinkrelInfoObj == null) {
			return null;
		}

		if (isAccessory) {
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		}
		else {
			itemInfo = repLinkrelInfoObj.getMainItem();
		}
		return itemInfo;
	}

	/**
	 * Gate for image output of one item at one node: nodes without image contexts write no image
	 * members, some link sub types are skipped below, and otherwise outputImage picks the layout.
	 */
	private void outputImageData(final PublishJobSettingObj jobSettingObj, final PubRepLinkrelNode node, final CustomRepositoryItem item, final String fullPathDirToZip, final HashSet<Long> publicationDeatilItemIdSet, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {
		BlinkRelationship linkRelationship = null;
		linkRelationship = node.getLinkToUse();

		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		}

		// skip links of sub type 0 or 2
		if (linkRelationship != null && (String.valueOf("0").equals(linkRelationship.getSubTypeCode()) || String.valueOf("2").equals(linkRelationship.getSubTypeCode()))) {
			return;
		}

		outputImage(jobSettingObj, node, item, fullPathDirToZip, publicationDeatilItemIdSet, outputBuf, jsonBuilder, isBatchJob);

	}

	/*
	 * output images either in a lower level or in the same level, depending on the publication spec
	 */
	private void outputImage(final PublishJobSettingObj jobSettingObj, final PubRepLinkrelNode node, final CustomRepositoryItem item, final String fullPathDirToZip, final HashSet<Long> publicationDeatilItemIdSet, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {

		final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		jobSettingObj.getRootNode();
		jobSettingObj.getPubContext();
		jobSettingObj.getDamInfo();
		jobSettingObj.getConvertedUserPref();
		jobSettingObj.getPublication();

		// The spec chooses between one image array per item and separate members per image tag.
		if (pubSpecObj.isImageInLowerLevel()) {
			outputImageInLowerLevel(node, jobSettingObj, item, fullPathDirToZip, publicationDeatilItemIdSet, outputBuf, jsonBuilder, isBatchJob);
		}
		else {
			outputImageInSameLevel(node, jobSettingObj, item, fullPathDirToZip, publicationDeatilItemIdSet, outputBuf, jsonBuilder, isBatchJob);
		}
	}

	/*
	 * output image in different level, each level is a child repository in hierarchical structure
	 */
	private void outputImageInLowerLevel(final PubRepLinkrelNode node, final PublishJobSettingObj jobSettingObj, final CustomRepositoryItem item, final String fullPathDirToZip, final HashSet<Long> publicationDeatilItemIdSet, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {

		// Writes an item's images as one image array. For each image context it loads the item's
		// images, matches them to the image type attributes by priority, copies the files and
		// records DAM publication details; each matched image adds its key entries, file string,
		// optional caption, context and priority to the array. Nothing is written when the link
		// has no info or no image matches.
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, new StringBuilder("get image for ").append(shortName).toString());
		final PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		final PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);

		if (repLinkrelInfoObj == null) {
			return;
		}

		if (node.getPubXmlAttrImageContextHash() != null && node.getPubXmlAttrImageContextHash().size() != 0) {

			final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
			jobSettingObj.getPubContext();
			final PubDamInfo damInfo = jobSettingObj.getDamInfo();
			final Bpublication publication = jobSettingObj.getPublication();

			// temporarily add item to item info
			final ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
			// The list holds only the current item, so the image info loaded next belongs to this
			// item and not to other items of the link.
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			// load image info for the item, not from cache
			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, false, publicationDeatilItemIdSet, bsession);

			if (shortName.equals("this")) {
				shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
				if (shortName == null || shortName.length() == 0) {
					shortName = "this";
				}
			}

			List<PubImageObj> imageList;
			boolean doneRoot = false;
			final JsonArrayBuilder imageArrayBuilder = Json.createArrayBuilder();
			boolean hasImageEntry = false;
			for (final Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator(); imageContextIter.hasNext();) {
				final String imageContext = imageContextIter.next();

				final HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = (HashMap) node.getPubXmlAttrImageContextTypeHash().get(imageContext);
				final HashMap<String, BpubXmlAttr> imageCaptionHash = (HashMap) node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
				final Set<String> imageCaptionSet = imageCaptionHash.keySet();

				imageList = null;
				if (itemInfo != null && itemInfo.getImageInfo() != null) {
					imageList = (List) itemInfo.getImageInfo().get(imageContext);
				}
				// Contexts without images add nothing.
				if (imageList == null || imageList.size() == 0) {
					logger.log(Level.INFO, new StringBuilder("imageContext '").append(imageContext).append("' has no images").toString());
					continue;
				}

				logger.log(Level.INFO, new StringBuilder("imageContext '").append(imageContext).append("' has ").append(imageList.size()).append(" images").toString());
				logger.log(Level.INFO, new StringBuilder("imageList size = ").append(imageList == null ? 0 : imageList.size()).toString());

				for (final Iterator<PubImageObj> iter = imageList.iterator(); iter.hasNext();) {
					final PubImageObj pubImageObj = iter.next();
					// Images without a file name are skipped.
					if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
						continue;
					}

					if (doneRoot == false) {
						doneRoot = true;
					}

					String imageFile = "";
					for (final Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator(); imageTypeIter.hasNext();) {
						final String imageType = imageTypeIter.next();
						final ArrayList<BpubXmlAttr> xmlAttrList = (ArrayList) imageTypeHash.get(imageType);

						for (final Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator(); xmlAttrIter.hasNext();) {
							final BpubXmlAttr xmlAttr = xmlAttrIter.next();

							// An attribute with a priority matches only images of that priority,
							// compared as strings: priority 2 matches an image priority of 2 but
							// not 02.
							if (xmlAttr.getImageContextPriority() != null && !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
								continue;
							}

							String imageInputFilePath = null;
							String imageOutputFilePath = null;
							String imageTypeExt = null;
							// The DAM settings per image type give the input absolute path, the
							// output relative path and an optional target extension.
							if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
								final HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
								imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
								imageOutputFilePath = pathHash.get("outputRelativeFilePath");
								imageTypeExt = pathHash.get("type");
							}

							String fileName = pubImageObj.getFileName();
							if (imageTypeExt != null && imageTypeExt.length() != 0) {
								// A configured type replaces the extension after the last dot,
								// e.g. "photo.tif" with type "jpg" gives "photo.jpg". A name
								// without a dot gets the extension appended.
								final int dotPos = fileName.lastIndexOf(".");
								fileName = new StringBuilder(String.valueOf(dotPos < 0 ? fileName : fileName.substring(0, dotPos))).append(".").append(imageTypeExt).toString();
							}
							String filePathName = fileName;
							if (fileName != null && imageOutputFilePath != null) {
								//
								// add folder separator
								// since imageOutputFilePath may contain sub
								// folder if profile field has '/'
								if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
									// With an output folder images/web and the file a.jpg, the
									// path becomes images/web\a.jpg.
									imageOutputFilePath = new StringBuilder(String.valueOf(imageOutputFilePath)).append("\\").toString();
								}

								filePathName = new StringBuilder(String.valueOf(imageOutputFilePath)).append(fileName).toString();
							}

							final String eleTag = "file";

							imageFile = new StringBuilder(String.valueOf(imageFile)).append("<").append(eleTag).append(" type=\"").append(imageType).append("\">").toString();

							// An empty file name writes outputValueForNull in place of the escaped
							// path.
							imageFile = new StringBuilder(String.valueOf(imageFile)).append((fileName == null || fileName.length() == 0) ? outputValueForNull : StringUtils.forJson(filePathName)).toString();
							imageFile = new StringBuilder(String.valueOf(imageFile)).append("</").append(eleTag).append(">").toString();

							// store image repo and link item id for later image copying and
							// publication detail generation
							pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(), pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null, bsession);

							// The DAM master item is recorded too, against the master repository,
							// with nulls when there is no DAM info.
							pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(), pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null, null, bsession);

							// copy image file
							try {
								// A failed copy is only logged; the image is still listed.
								pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, // sourceImageName,
										fullPathDirToZip, outputImageSet, outputImagePathSet);
							}
							catch (final Exception ex) {
								pubUtil.writeLog(logFileWriter, ex.getMessage());
							}

						}
					}
					// Each image appends to the one image array, in this order: the primary key
					// entries, then file, caption, context and priority.
					if (imageFile.length() != 0) {
						final JsonArrayBuilder fileArrayBuilder = imageArrayBuilder;
						// Key entries come first, one object per primary key position of the
						// node's repository.
						outputItemPk(node, item, fileArrayBuilder);
						final JsonObjectBuilder fileBuilder = Json.createObjectBuilder();
						fileArrayBuilder.add(fileBuilder.add("file", imageFile));

						// output caption
						if (imageCaptionSet != null && imageCaptionSet.size() != 0) {
							// A caption is written when the context has a caption attribute for
							// the image's priority or under the key -100.
							if (imageCaptionSet.contains(pubImageObj.getPriority()) || imageCaptionSet.contains("-100")) {
								final String captionTag = "caption";
								final String captionStr = (pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0) ? outputValueForNull : StringUtils.forJson(pubImageObj.getCaption());
								fileArrayBuilder.add(Json.createObjectBuilder().add(captionTag, captionStr));
							}
						}

						// output context
						String eleTag = "context";
						final String contextStr = (pubImageObj.getContext() == null || pubImageObj.getContext().length() == 0) ? outputValueForNull : StringUtils.forJson(pubImageObj.getContext());
						fileArrayBuilder.add(Json.createObjectBuilder().add(eleTag, contextStr));

						// output priority
						eleTag = "priority";
						final String prioStr = (pubImageObj.getPriority() == null || pubImageObj.getPriority().length() == 0) ? outputValueForNull : pubImageObj.getPriority();
						fileArrayBuilder.add(Json.createObjectBuilder().add(eleTag, prioStr));

						hasImageEntry = true;
					}
				}

			}
			// the array is copied when added, so add it once all images are in it
			if (hasImageEntry) {
				jsonBuilder.add("image", imageArrayBuilder);
			}
		}

	}

	/*
	 * Output image on the same level, each level is a child repository and image of a link are associated with linked node
	 */
	private void outputImageInSameLevel(final PubRepLinkrelNode node, final PublishJobSettingObj jobSettingObj, final CustomRepositoryItem item, final String fullPathDirToZip, final HashSet<Long> publicationDeatilItemIdSet, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {

		// Writes an item's images as members of the item object itself: each image attribute gets
		// a member named by its alias or a built tag, holding an array of file paths, with caption
		// members beside them. Paths are gathered in imageHash by tag in first-seen order and
		// written at the end, after files are copied and DAM details recorded for every matched
		// image.
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, new StringBuilder("get image for ").append(shortName).toString());
		final PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		final PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		final LinkedHashMap<String, ArrayList<String>> imageHash = new LinkedHashMap<String, ArrayList<String>>();

		if (repLinkrelInfoObj == null) {
			return;
		}

		if (node.getPubXmlAttrImageContextHash() != null && node.getPubXmlAttrImageContextHash().size() != 0) {

			final PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
			final PubDamInfo damInfo = jobSettingObj.getDamInfo();
			final Bpublication publication = jobSettingObj.getPublication();

			// temporarily add item to item info
			final ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			// load image info for the item, not from cache
			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, false, publicationDeatilItemIdSet, bsession);

			if (shortName.equals("this")) {
				shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
				if (shortName == null || shortName.length() == 0) {
					shortName = "this";
				}
			}

			List<PubImageObj> imageList;
			for (final Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator(); imageContextIter.hasNext();) {
				final String imageContext = imageContextIter.next();

				final HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = (HashMap) node.getPubXmlAttrImageContextTypeHash().get(imageContext);
				final HashMap<String, BpubXmlAttr> imageCaptionHash = (HashMap) node.getPubXmlAttrImageContextCaptionHash().get(imageContext);

				// Tracks priorities whose caption is already written in this context, so each
				// priority gets one caption.
				final HashSet<String> doneCaptionSet = new HashSet<String>();

				imageList = null;
				if (itemInfo != null && itemInfo.getImageInfo() != null) {
					imageList = (List) itemInfo.getImageInfo().get(imageContext);
				}

				// An empty context is only logged here; its attributes are skipped one by one
				// below.
				if (imageList == null || imageList.size() == 0) {
					logger.log(Level.INFO, new StringBuilder("imageContext '").append(imageContext).append("' has no images").toString());
				}

				logger.log(Level.INFO, new StringBuilder("imageContext '").append(imageContext).append(" imageList size = ").append(imageList == null ? 0 : imageList.size()).toString());

				for (final Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator(); imageTypeIter.hasNext();) {
					final String imageType = imageTypeIter.next();
					// imageFile is reset per image type, not per image, so it only decides whether
					// a matched image is listed.
					String imageFile = "";
					String fileName = "";
					final ArrayList<BpubXmlAttr> xmlAttrList = (ArrayList) imageTypeHash.get(imageType);

					// loop for images shall be from image attrs
					for (final Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator(); xmlAttrIter.hasNext();) {
						final BpubXmlAttr xmlAttr = xmlAttrIter.next();

						if (imageList == null || imageList.size() == 0) {
							continue;
						}

						PubImageObj pubImageObj = null;
						boolean imageFound = false;

						for (final Iterator<PubImageObj> iter = imageList.iterator(); iter.hasNext();) {
							pubImageObj = iter.next();
							boolean hasImage = true;

							if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
								continue;
							}

							String filePathName = "";
							String imageInputFilePath = null;
							String imageOutputFilePath = null;
							if (hasImage) {
								// A priority mismatch skips the image before any listing, detail
								// record or copy.
								if (xmlAttr.getImageContextPriority() != null && !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
									continue;
								}
								imageFound = true;

								String imageTypeExt = null;
								if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
									final HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
									imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
									imageOutputFilePath = pathHash.get("outputRelativeFilePath");
									imageTypeExt = pathHash.get("type");
								}

								fileName = pubImageObj.getFileName();
								if (imageTypeExt != null && imageTypeExt.length() != 0) {
									final int dotPos = fileName.lastIndexOf(".");
									fileName = new StringBuilder(String.valueOf(dotPos < 0 ? fileName : fileName.substring(0, dotPos))).append(".").append(imageTypeExt).toString();
								}
								filePathName = fileName;
								if (fileName != null && imageOutputFilePath != null) {
									//
									// add folder separator
									// since imageOutputFilePath may contain
									// sub folder if profile field has '/'
									if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
										imageOutputFilePath = new StringBuilder(String.valueOf(imageOutputFilePath)).append("\\").toString();
									}

									filePathName = new StringBuilder(String.valueOf(imageOutputFilePath)).append(fileName).toString();
								}

								final String eleTag = "file";

								imageFile = new StringBuilder(String.valueOf(imageFile)).append("<").append(eleTag).append(" type=\"").append(imageType).append("\">").toString();

								imageFile = new StringBuilder(String.valueOf(imageFile)).append((fileName == null || fileName.length() == 0) ? outputValueForNull : StringUtils.forJson(filePathName)).toString();
								imageFile = new StringBuilder(String.valueOf(imageFile)).append("</").append(eleTag).append(">").toString();
							}

							if (imageFile.length() != 0 || pubSpecObj.isOutputNullAttrValue()) {
								String eleTag = xmlAttr.getColumnAlias();
								if (eleTag == null || eleTag.length() == 0) {
									// Without an alias the tag is context, underscore, type,
									// _Image and priority, then prefixed: context Main, type web
									// and priority 1 give Main_web_Image1. A null context drops
									// the first part and its underscore.
									eleTag = new StringBuilder(String.valueOf((pubImageObj.getContext() == null) ? "" : new StringBuilder(String.valueOf(pubImageObj.getContext())).append("_").toString())).append(imageType).append("_Image").append((pubImageObj.getPriority() == null) ? "" : pubImageObj.getPriority()).toString();
									eleTag = addShortNameToTag(eleTag, xmlAttr);
								}
								eleTag = StringUtils.forJson(eleTag);

								ArrayList<String> fileList = imageHash.get(eleTag);
								if (fileList == null) {
									fileList = new ArrayList<String>();
									imageHash.put(eleTag, fileList);
								}
								// The plain path is listed, not the file element string.
								fileList.add(filePathName);
								if (imageCaptionHash != null && imageCaptionHash.size() != 0) {
									// Caption attribute for the image's priority, else the one
									// under -100.
									BpubXmlAttr captionXmlAttr = imageCaptionHash.get(pubImageObj.getPriority());
									if (captionXmlAttr == null) {
										captionXmlAttr = imageCaptionHash.get("-100");
									}
									if (captionXmlAttr != null && !doneCaptionSet.contains(pubImageObj.getPriority())) {
										eleTag = captionXmlAttr.getColumnAlias();
										if (eleTag == null || eleTag.length() == 0) {
											// Built caption tag: context, _image_Caption_ and
											// priority, so Main and 1 give Main_image_Caption_1
											// before prefixing.
											eleTag = new StringBuilder(String.valueOf((pubImageObj.getContext() == null) ? "" : pubImageObj.getContext())).append("_image_Caption_").append((pubImageObj.getPriority() == null) ? "" : pubImageObj.getPriority()).toString();
											eleTag = addShortNameToTag(eleTag, captionXmlAttr);
										}
										String caption = outputValueForNull;
										if (pubImageObj.getCaption() != null && pubImageObj.getCaption().length() != 0) {
											caption = pubImageObj.getCaption();
										}

										eleTag = StringUtils.forJson(eleTag);
										fileList = imageHash.get(eleTag);
										if (fileList == null) {
											fileList = new ArrayList<String>();
											imageHash.put(eleTag, fileList);
										}
										fileList.add(caption);

										doneCaptionSet.add(pubImageObj.getPriority());

									}
								}
							}

							// Every matched image is recorded and copied, as in the lower-level
							// layout.
							if (hasImage) {
								// store image repo and link item id for later image copying and
								// publication detail generation
								pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(), pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null, bsession);

								pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(), pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null, null, bsession);

								// copy image file
								try {
									pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, // sourceImageName,
											fullPathDirToZip, outputImageSet, outputImagePathSet);
								}
								catch (final Exception ex) {
									pubUtil.writeLog(logFileWriter, ex.getMessage());
								}
							}
						} // end while image in list

					} // end check each image attr

				} // end cycle thru image attr types
			} // end for cycle thru context

			if (imageHash.size() != 0) {
				for (final Iterator<String> iter = imageHash.keySet().iterator(); iter.hasNext();) {
					final String tag = iter.next();

					final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
					final ArrayList<String> fileList = (ArrayList) imageHash.get(tag);
					// Null entries become outputValueForNull.
					for (String fileName : fileList) {
						if (fileName == null) {
							fileName = outputValueForNull;
						}
						arrayBuilder.add(fileName);
					}
					jsonBuilder.add(tag, arrayBuilder);
				}
			}
		}
	}

	/**
	 * Writes a single-space placeholder for an image attribute and, when a caption attribute
	 * exists for its priority or under -100, for its caption. Tags are built like those of
	 * outputImageInSameLevel from the context, type and attribute priority; the attribute must
	 * have a priority whenever caption attributes exist.
	 */
	private void outputEmptyImageInSameLevel(final BpubXmlAttr xmlAttr, final String imageContext, final String imageType, final HashMap<String, BpubXmlAttr> imageCaptionHash, final StringBuffer outputBuf, final JsonObjectBuilder jsonBuilder, final boolean isBatchJob) throws Exception {
		String eleTag = xmlAttr.getColumnAlias();
		if (eleTag == null || eleTag.length() == 0) {
			eleTag = new StringBuilder(String.valueOf(imageContext)).append("_").append(imageType).append("_Image").append(xmlAttr.getImageContextPriority()).toString();
			eleTag = addShortNameToTag(eleTag, xmlAttr);
		}
		eleTag = StringUtils.forJson(eleTag);
		// The placeholder is a literal space whatever outputValueForNull holds.
		jsonBuilder.add(eleTag, " ");
		//
		// output caption column
		//
		if (imageCaptionHash == null || imageCaptionHash.size() == 0) {
			return;
		}

		BpubXmlAttr captionXmlAttr = imageCaptionHash.get(xmlAttr.getImageContextPriority().toString());
		if (captionXmlAttr == null) {
			captionXmlAttr = imageCaptionHash.get("-100");
		}
		if (captionXmlAttr != null) {
			eleTag = captionXmlAttr.getColumnAlias();
			if (eleTag == null || eleTag.length() == 0) {
				eleTag = new StringBuilder(String.valueOf(imageContext)).append("_").append("image").append("_Caption_").append(xmlAttr.getImageContextPriority()).toString();
				eleTag = addShortNameToTag(eleTag, xmlAttr);
			}
			eleTag = StringUtils.forJson(eleTag);
			jsonBuilder.add(eleTag, " ");
		}
	}

	/**
	 * Prefixes a tag with the short name of the attribute's link, or of the root map rep when the
	 * attribute has no link, using the context's rule in getPrefixedColumnName. A null tag, null
	 * attribute or missing context returns the tag unchanged.
	 */
	private static String addShortNameToTag(String eleTag, final BpubXmlAttr xmlAttr) {
		if (eleTag == null || xmlAttr == null) {
			return eleTag;
		}
		final BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
		if (pubContext == null) {
			return eleTag;
		}
		String shortName = null;
		if (xmlAttr.getBpubCmRepLinkrel() != null) {
			shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
		}
		else {
			// root node short name
			shortName = xmlAttr.getBpubContextMapRep().getShortName();
		}

		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag, pubContext);

		return eleTag;
	}

	/**
	 * Runs the context's custom callout on the written data; nothing happens without a class name
	 * or when no instance is created. The callout receives the output buffer when there is one, or
	 * the data writer otherwise. A failure is rethrown as a plain Exception carrying only the
	 * message.
	 */
	private void doCustomCallout(final PubSpecObj pubSpecObj, final BpubContext pubContext, final BjobHistory publishHistoryVO) throws Exception {
		if (pubContext.getCustomCalloutClass() == null) {
			return;
		}

		pubUtil.writeLog(logFileWriter, new StringBuilder("Call custome callout ").append(pubContext.getCustomCalloutClass()).toString());

		final CustomPublishAction customAction = PubUtil.getCustomCalloutClassInstance(pubSpecObj, pubContext, publishHistoryVO, logFileWriter);
		if (customAction == null) {
			return;
		}

		try {
			if (pubOutput.getOutputBuf() != null) {
				customAction.processPublishedData(pubOutput.getOutputBuf());
			}
			else {
				customAction.processPublishedData(pubOutput.getDataWriter());
			}
		}
		catch (final Exception ex) {
			throw new Exception(new StringBuilder("customAction.processPublishedData failed:").append(ex.getMessage()).toString());
		}
	}

	public boolean isJobAborted() {
		return jobAborted;
	}

	public void setJobAborted(final boolean jobAborted) {
		this.jobAborted = jobAborted;
	}

	/**
	 * Turns the taxonomy map into a tree and writes it as the print hierarchy member. Each value's
	 * list is walked from first to last detail, nesting maps keyed by the details, so lists whose
	 * leading details are equal as map keys share a branch: lists 1,2 and 1,3 give node 1 with
	 * children 2 and 3 and paths C1C2 and C1C3. The member ends with a comma because item output
	 * follows.
	 */
	private void outputPrintHierarchyFromSavedSet(final HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash, final int maxCodeLevel, final boolean printNullTag) throws Exception {
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0) {
			return;
		}

		final HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();

		// we need build a codeSetTree to describe relationship
		final HashSet<String> idPathSet = new HashSet<String>();
		for (final Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator(); iter.hasNext();) {
			final ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();

			String idPath = "";
			HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				final BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = (HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>) treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
					treeHash.put(codeDetail, child);
				}
				idPath = new StringBuilder(String.valueOf(idPath)).append("C").append(codeDetail.getCodeSetDetailId()).toString();
				treeHash = child;

			}
			// Full id paths mark where a list ends; printCodeSetTree uses them to add an empty
			// subcategory to inner nodes that also end a path.
			idPathSet.add(idPath);
		}

		pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PRINT_HIERARCHY, '{', pubOutput);
		printCodeSetTree(codeSetHash, null, // idPath is null
				0, maxCodeLevel, printNullTag, codeSetHash, null// parentCodeName is null for first level code
		);
		pubJsonUtil.writeJson("},", pubOutput);

	}

	/**
	 * Writes one level of the hierarchy and recurses. Level 0 opens a Category array and resets
	 * the id path; deeper levels open SubCategory_n after a comma. Each node writes sort, name, id
	 * and, below level 0, parent id, then its next level inside the same object; a node without
	 * children writes no deeper array. Map iteration order sets output order, and the sort member
	 * carries the sequence.
	 */
	private void printCodeSetTree(final HashMap<?, ?> codeSetHash, String idPath, final int codeLevel, final int maxCodeLevel, final boolean printNullTag, final Object idPathMapOrSet, final String parentCodeName) throws Exception {
		String tag = null;

		if (codeSetHash == null || codeSetHash.size() == 0) {
			return;
		}

		Long sequence = null;
		String code = null;
		Long codeSetDetailId = null;
		HashMap<?, ?> nextLevelCode = null;

		if (codeLevel == 0) {
			tag = "Category";
			idPath = "";
		}
		else {
			tag = new StringBuilder("SubCategory_").append(codeLevel).toString();
			pubJsonUtil.writeJson(",", pubOutput);
		}

		pubJsonUtil.writeJson(tag, '[', pubOutput);

		boolean firstItem = true;
		for (final Iterator<?> iter = codeSetHash.keySet().iterator(); iter.hasNext();) {
			final Object obj = iter.next();
			if (obj instanceof BcodeSetDetail) {

				final BcodeSetDetail codeDetail = (BcodeSetDetail) obj;
				sequence = codeDetail.getSequenceNum();
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				nextLevelCode = (HashMap<?, ?>) codeSetHash.get(codeDetail);

			}
			else if (obj instanceof CodeSetDetailObject) {

				final CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) obj;
				sequence = codeDetailObj.getSequenceNum();
				code = codeDetailObj.getCode();
				codeSetDetailId = codeDetailObj.getCodeSetDetailId();
				nextLevelCode = (HashMap<?, ?>) codeSetHash.get(codeDetailObj);

				// File-based nodes without a code take the parent's code name.
				if (code == null || code.length() == 0) {
					code = parentCodeName;
				}

			}
			// Ids extend the parent's path: a level-0 node 5 is C5, and its child 9 is C5C9 with
			// parent C5.
			final String id = new StringBuilder(String.valueOf(idPath)).append("C").append(codeSetDetailId).toString();

			if (firstItem) {
				firstItem = false;
			}
			else {
				pubJsonUtil.writeJson(",", pubOutput);
			}

			pubJsonUtil.writeJson("{", pubOutput);
			pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_SORT, (sequence == null) ? "" : sequence.toString(), pubOutput);
			pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_NAME, code, true, pubOutput);
			pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_ID, id, true, pubOutput);
			if (codeLevel != 0) {
				pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PARENT_ID, idPath, true, pubOutput);
			}

			boolean printEmptyNode = false;
			// An inner node gets an extra SubCategory object one level down, with its own id as
			// both id and parent id, when it also ends a path: its id is a product key of the file
			// map, or a full path in the saved-set id set.
			if (nextLevelCode != null && nextLevelCode.size() != 0 && idPathMapOrSet != null) {
				if (idPathMapOrSet instanceof LinkedHashMap) {
					final LinkedHashMap<?, ?> prodPKHash = (LinkedHashMap<?, ?>) idPathMapOrSet;
					// check if there is product having this code as
					// leaf node information
					final LinkedHashMap<?, ?> prodHash = (LinkedHashMap<?, ?>) prodPKHash.get(id);

					if (prodHash != null) {
						printEmptyNode = true;
					}

				}
				else if (idPathMapOrSet instanceof HashSet) {
					final HashSet<?> idPathSet = (HashSet<?>) idPathMapOrSet;
					if (idPathSet.contains(id)) {
						printEmptyNode = true;
					}
				}
			}
			if (printEmptyNode) {
				final String emptyTag = new StringBuilder("SubCategory_").append(codeLevel + 1).toString();
				pubJsonUtil.writeJson(emptyTag, "{", pubOutput);
				pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_SORT, outputValueForNull, pubOutput);
				pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_NAME, code, true, pubOutput);
				pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_ID, id, true, pubOutput);
				pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PARENT_ID, id, true, pubOutput);
				pubJsonUtil.writeJson("}", pubOutput);
			}

			printCodeSetTree(nextLevelCode, new StringBuilder(String.valueOf(idPath)).append("C").append(codeSetDetailId).toString(), codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet, code);

			pubJsonUtil.writeJson("}", pubOutput);

		}

		pubJsonUtil.writeJson("]", pubOutput);
	}

	/**
	 * Writes the hierarchy read from the input file, passing the file's product map so inner nodes
	 * holding products get their empty subcategory; unlike the saved-set version, no comma follows
	 * the member.
	 */
	private void outputPrintHierarchyFromFile(final LinkedHashMap<?, ?> printHier, final int maxCodeLevel, final boolean printNullTag, final LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash) throws Exception {

		if (printHier == null || printHier.size() == 0) {
			return;
		}

		pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PRINT_HIERARCHY, "{", pubOutput);
		printCodeSetTree(printHier, null, // idPath is null
				0, maxCodeLevel, printNullTag, prodPKHash, null // parentCodeName is null
		);
		pubJsonUtil.writeJson("}", pubOutput);
	}

	/**
	 * Splits one fetched row into per-link items and files them under the link info. Keys starting
	 * F_ belong to the root link; keys of the form link id, colon, field go to that link's short
	 * name through linkIdToShortNameHash, so L_12:ITEM_ID becomes field ITEM_ID of L_12's short
	 * name. The root item is then fixed, its ids set and recorded, and each child node walked to
	 * attach linked items under the root item id.
	 */
	public void setupItemDataFromMultiRepoInXml(final CustomRepositoryItem item, final boolean attrDataIncluded, final HashMap<Long, CustomRepositoryItem> itemCache, final PubRepLinkrelNode rootNode, //
			final Bpublication publication, final boolean isAccessory, //
			final HashSet<Long> publicationDeatilItemIdSet, // set to null when
															// no publication
															// id
			final Long codeSetDetailId, // only provided for main item when
										// creating print hierarchy
			final String nodeValue, // only provided for main item when
									// creating print hierarchy
			final HashMap<String, String> linkIdToShortNameHash, final HashSet<Long> publishedItemIdSet, final Bsession bsession) throws CatalogException, Exception {
		if (rootNode == null) {
			return;
		}

		// A row without an item id clears the link info and sets up nothing.
		if (item == null || item.getItemId() == null) {
			pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
			return;
		}

		final String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
		final HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();

		// set up linked item from linked items included in map
		CustomRepositoryItem rootItem = null;
		if (item.getItemMap() != null) {

			for (final Iterator<String> iter = item.getItemMap().keySet().iterator(); iter.hasNext();) {
				final String key = iter.next();

				if (key.startsWith("F_")) {
					pubUtil.addAttrDataToHash(itemHash, rootShortName, key, item.getItemMap().get(key));
				}
				else {
					final int sepInd = key.indexOf(':');
					// Keys with no colon or a leading colon are ignored, as are keys with nothing
					// after the colon.
					if (sepInd <= 0) {
						continue;
					}
					final String[] linkIdToAttr = key.split(":");
					if (linkIdToAttr.length <= 1) {
						continue;
					}
					final String shortName = linkIdToShortNameHash.get(linkIdToAttr[0]);
					final String attrFName = linkIdToAttr[1];
					pubUtil.addAttrDataToHash(itemHash, shortName, attrFName, item.getItemMap().get(key));
				}
			}
		}

		rootItem = itemHash.get(rootShortName);
		// Without attribute data in the row, the root item is loaded from itemCache or the
		// repository and cached by id.
		if (!attrDataIncluded) {
			// attribute data is not included, retrieve the item from the cache or the repository
			final Long itemId = item.getItemId();
			rootItem = itemCache.get(itemId);
			if (rootItem == null) {

				rootItem = rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
				itemCache.put(itemId, rootItem);
			}
			itemHash.put(rootShortName, rootItem);
		}

		rootItem.setItemId(item.getItemId());
		// need set repository id for image item id because there may be
		// multiple item ids for one root item id associated with different
		// repository
		rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
		// The root item id is recorded as published.
		publishedItemIdSet.add(rootItem.getItemId());

		if (rootNode.getParentLinkNodeList() == null) {
			return;
		}
		for (final Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator(); nodeIter.hasNext();) {
			final PubRepLinkrelNode node = nodeIter.next();
			setupItemDataFromRepoInXml(node, rootItem.getItemId(), itemHash, attrDataIncluded, itemCache);
		}
	}

	/**
	 * Attaches the item of one link to its parent item and recurses. The link's item comes from
	 * itemHash by short name; a missing item or an id of null or 0 ends this branch. Without
	 * attribute data the full item is loaded through itemCache. It goes into the link's
	 * linkedItemListHash under the parent item id, with its repository id set, and its children
	 * are walked with it as parent.
	 */
	private void setupItemDataFromRepoInXml(final PubRepLinkrelNode node, final Long rootItemId, final HashMap<String, CustomRepositoryItem> itemHash, final boolean attrDataIncluded, final HashMap<Long, CustomRepositoryItem> itemCache) throws Exception {
		if (node == null) {
			return;
		}

		final String shortName = node.getPubCmRepLinkrel().getShortName();
		CustomRepositoryItem curItem = itemHash.get(shortName);
		if (curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) {
			return;
		}
		if (!attrDataIncluded) {
			final Long itemId = curItem.getItemId();
			curItem = itemCache.get(itemId);
			if (curItem == null) {
				curItem = rdf_.getItem(itemId, node.getLinkedRepo(), bsession);
				itemCache.put(itemId, curItem);
			}
		}

		final PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		if (repLinkrelInfoObj == null) {
			return;
		}
		final PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
		if (itemInfo == null) {
			return;
		}

		if (itemInfo.getLinkedItemListHash() == null) {
			itemInfo.setLinkedItemListHash(new HashMap<Long, LinkedHashSet<CustomRepositoryItem>>());
		}

		LinkedHashSet<CustomRepositoryItem> itemList = itemInfo.getLinkedItemListHash().get(rootItemId);
		if (itemList == null) {
			itemList = new LinkedHashSet<CustomRepositoryItem>();
			itemInfo.getLinkedItemListHash().put(rootItemId, itemList);
		}
		// itemHash holds one item per short name, so each call adds at most one item per link;
		// several linked items under one parent come from several setup calls, such as one per
		// table row.
		if (!itemList.contains(curItem)) {
			itemList.add(curItem);
			curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(curItem.getItemId());
		}

		if (node.getParentLinkNodeList() == null) {
			return;
		}
		for (final Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator(); nodeIter.hasNext();) {
			final PubRepLinkrelNode parentNode = nodeIter.next();
			setupItemDataFromRepoInXml(parentNode, curItem.getItemId(), itemHash, attrDataIncluded, itemCache);

		}
	}

	/**
	 * Decides whether an item passes the link filters below a node; a node without children
	 * passes. Children are checked in order: one without link info or item info passes; one with
	 * no linked items for this parent fails if it has a filter condition and passes otherwise; one
	 * with linked items passes when any of them passes recursively. If none of a child's items
	 * pass, the next child is tried, and false results once all are exhausted.
	 */
	private boolean filteredNodeHasItem(final PubRepLinkrelNode parentNode, final Long parentItemId) {
		if (parentNode.getParentLinkNodeList() == null || parentNode.getParentLinkNodeList().size() == 0) {
			return true;
		}
		for (final Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator(); iter.hasNext();) {
			final PubRepLinkrelNode node = iter.next();

			final String shortName = node.getPubCmRepLinkrel().getShortName();

			final PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) {
				return true;
			}

			final PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
			if (itemInfo == null) {
				return true;
			}
			if ((itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0) && pubUtil.nodeHasFilterCondition(node)) {
				return false;
			}

			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash() != null) {
				itemList = itemInfo.getLinkedItemListHash().get(parentItemId);
			}

			if (itemList == null || itemList.size() == 0) {
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				}
				else {
					// no linked items, a non-filtered node is ok
					return true;
				}
			}

			for (final Iterator<CustomRepositoryItem> itemIter = itemList.iterator(); itemIter.hasNext();) {
				final CustomRepositoryItem item = itemIter.next();
				if (!filteredNodeHasItem(node, item.getItemId())) {
					continue;
				}
				else {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Adds the item's primary key values, one object per key position 1 to n, tagged with the pk
	 * tag, the position and the node's short name, so with short name SKU the first key's tag ends
	 * in 1SKU. Missing or empty values are written as outputValueForNull; nothing is added when
	 * the node has no repository in the map or no key map.
	 */
	private void outputItemPk(final PubRepLinkrelNode node, final CustomRepositoryItem item, final JsonArrayBuilder arrayBuilder) throws Exception {
		final String shortName = node.getPubCmRepLinkrel().getShortName();
		final MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
		if (repoObj != null) {
			final HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
			if (pkFmtAttrMap != null) {

				// Keys are looked up by position, so a map whose keys are not 1 to n leaves the
				// missing positions written as outputValueForNull.
				for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
					final BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
					String value = null;
					if (fmtAttr != null) {

						final CustomFormatAttrValue cfav = item.getItemMap().get(new StringBuilder("F_").append(fmtAttr.getFormatAttrId()).toString());
						if (cfav != null) {
							value = cfav.getValue();
						}
					}
					if (value == null || value.length() == 0) {
						value = outputValueForNull;
					}
					final String tag = new StringBuilder(String.valueOf(pubJsonUtil.XML_TAG_PK)).append(i).append(shortName).toString();
					arrayBuilder.add(Json.createObjectBuilder().add(tag, value));
				}
			}
		}
	}

	/**
	 * Reads a temporary results table row by row and sets up each row as a main item with
	 * attribute data excluded, so full items come from itemCache or the repository. For each level
	 * of the converted preference, the column linkN_item_id becomes the map entry L_N:ITEM_ID; SQL
	 * NULL becomes the empty string and 4711 the text 4711. Result set, statement and connection
	 * are closed in the finally block, and a failure closing the connection is ignored.
	 */
	private void setupItemDataFromMultiRepoInTable(final PublishJobSettingObj jobSettingObj, final String tableName, final HashMap<Long, CustomRepositoryItem> itemCache, final HashSet<Long> publicationDeatilItemIdSet, final HashMap<String, String> linkIdToShortNameHash, final HashSet<Long> publishedItemIdSet, final Bsession bsession) throws CatalogException, Exception {

		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		final BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
		try {
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			String colNameStr = "item_id";
			final HashMap<Long, String> colNameHash = new HashMap<Long, String>();
			if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null && convertedUserPref.getBuserPrefLevels().size() != 0) {
				// set up the linked item id column names, prefixed with "link" + linkId
				for (final Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator(); iter.hasNext();) {
					final BuserPrefLevel level = iter.next();
					final String col = new StringBuilder("link").append(level.getBlinkRelationship().getLinkRelationshipId()).append("_item_id").toString();
					colNameStr = new StringBuilder(String.valueOf(colNameStr)).append(",").append(col).toString();
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			}
			final String query = new StringBuilder("SELECT * from ").append(tableName).toString();
			pst = conn.prepareStatement(query);

			rs = pst.executeQuery();
			while (rs.next()) {
				final CustomRepositoryItem customItem = new CustomRepositoryItem();
				final Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);
				final HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
				String textValue = null;
				for (final Iterator<Long> iter = colNameHash.keySet().iterator(); iter.hasNext();) {
					final Long linkId = iter.next();
					final String col = colNameHash.get(linkId);
					final int intVal = rs.getInt(col);
					if (!rs.wasNull()) {
						textValue = String.valueOf(intVal);
					}
					else {
						textValue = "";
					}
					final String value = textValue;

					final String linkedItemIDName = new StringBuilder("L_").append(linkId).append(":").append("ITEM_ID").toString();
					final CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);
					itemMap.put(linkedItemIDName, formatAttrValue);
				}
				customItem.setItemMap(itemMap);
				// Link info is cleared before each row, as the list path does before each item.
				pubUtil.clearItemInfo(repLinkRelInfoHash);
				setupItemDataFromMultiRepoInXml(customItem, false, itemCache, jobSettingObj.getRootNode(), jobSettingObj.getPublication(), false, publicationDeatilItemIdSet, null, // codeSetDetailId, which is null for main item
						null, // nodeValue
						linkIdToShortNameHash, publishedItemIdSet, bsession);
			}
		}
		catch (final Exception ex) {
			throw ex;
		}
		finally {
			// closing result set
			if (rs != null) {
				rs.close();
			}
			// closing statement
			if (pst != null) {
				pst.close();
			}
			// closing connection
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}

			}
			catch (final Exception e) {
			}
		}
	}
}
