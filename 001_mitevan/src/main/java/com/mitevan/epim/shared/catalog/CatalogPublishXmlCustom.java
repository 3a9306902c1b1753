package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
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
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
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
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.publish.CustomCatalogPublishXMLInterface;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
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
import java.util.Vector;
import java.util.logging.Level;

/**
 * Writes publication items as XML from a file, a hierarchy, or saved sets. Saved-set jobs are
 * split into batches that run later on state kept in PublishJobSetting. Calls overwrite pubOutput,
 * repLinkRelInfoHash and other fields, so two publications must not share an instance at the same
 * time.
 */
public class CatalogPublishXmlCustom implements CustomCatalogPublishXMLInterface {
	// static constants
	protected final static String CATALOG_PUBLISH_COMPONENT = "catalog.publish";

	protected Locale locale = Locale.US;
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade
			.getInstance();
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade
			.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade
			.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade
			.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager
			.getInstance();
	protected static PublishJobSetting jobSetting = PublishJobSetting
			.getInstance();
	protected static UserPreferenceFacade upf_ = UserPreferenceFacade
			.getInstance();

	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();

	protected Bsession bsession;
	// ids of all items that have been published
	protected HashSet<Long> publishedItemIdSet = new HashSet<Long>();
	/**
	 * Stays null until publishData or publishDataBatch assigns it. Methods reading it assume one
	 * of them ran first.
	 */
	protected HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
	protected HashSet<String> outputImageSet = new HashSet<String>();
	protected HashSet<String> outputImagePathSet = new HashSet<String>();
	/**
	 * Cache of code details keyed by code set id and attribute value. It lives as long as this instance.
	 */
	protected HashMap<String, CodeSetDetailObject> codeDetailHash = new HashMap<String, CodeSetDetailObject>();
	protected HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>> dynamicAttrFNameHashByDynAssocId = null;
	protected PubOutput pubOutput = null;
	protected PrintWriter logFileWriter = null;
	/**
	 * Written wherever a value is missing: a single space by default, or "" when
	 * publish.output.space.for.null is "no".
	 */
	protected String outputValueForNull = " ";
	protected boolean jobAborted = false;// Flag to check if publish job has
	// been aborted by user
	private static final Object totalLock = new Object();

	// this is for the text value of date
	protected SimpleDateFormat dateFormatter = null;

	/**
	 * Instantiates a new output xml file.
	 */
	public CatalogPublishXmlCustom() {

	}

	public CatalogPublishXmlCustom(PrintWriter logFileWriter, Bsession bsession) {
		initialize(logFileWriter, bsession);
	}

	/**
	 * This method is to initial a newly created XMLPublisher.
	 */
	@Override
	public void initialize(PrintWriter logFileWriter, Bsession bsession) {
		this.bsession = bsession;
		this.logFileWriter = logFileWriter;

		String outputSpace = env
				.getConfig("publish.output.space.for.null");
		if (outputSpace != null && outputSpace.equalsIgnoreCase("no")) {
			outputValueForNull = "";
		}
		String dateFormat = env
				.getConfig("publish.output.timestamp.format");
		// An invalid pattern is only logged, and dateFormatter stays null.
		if (dateFormat != null && dateFormat.length() != 0) {
			try {
				dateFormatter = new SimpleDateFormat(dateFormat);
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Error creating SimpleDateFormat from  dateFormat: "
								+ e.getMessage());
			}
		}
		return;
	}

	/**
	 * This method will return the PubOutput
	 * 
	 * @return pubOutput - the PubOutput to use
	 */
	@Override
	public PubOutput getPubOutput() {
		return pubOutput;
	}

	/**
	 * This method will set the PubOutput
	 * 
	 * @param pubOutput
	 *            - The PubOutput to set
	 */
	protected void setPubOutput(PubOutput pubOutput) {
		this.pubOutput = pubOutput;
	}

	@Override
	public PubRepLinkrelNode publishData(BpubContext pubContext,
			MasterDetailObject rootRepositoryObj,
			BtextSearchConfig pendingDateTextSearchConfig,
			Bpublication publication, String publishInputFQName,
			PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName,
			String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet,
			Long userRepoTypeInd, BjobHistory publishHistoryVO, PubTotal pubTotal,
			StringBuffer outputBuf) throws Exception {
		logger.log(Level.INFO, "Enter");
		// A null context returns before any output is opened or any job state is read.
		if (pubContext == null) {
			return null;
		}
		Long jobId = null;
		PubRepLinkrelNode rootNode = null;
		BuserPreference convertedUserPref = null;
		// In job mode the root node, user preference, output and link info were prepared before
		// the job started, and publishHistoryVO must carry its job. pubSource 2 marks the job as a
		// batch job, which moves the custom callout and the XML close to finalizeMultiThread. Any
		// other source stores the job with status 99 and batch indicator 0.
		if (pubSpecObj.isJob()) {
			// use the setup that was done before invoking the job
			jobId = publishHistoryVO.getBjob().getJobId();
			rootNode = jobSetting.getRootNode(jobId);

			convertedUserPref = jobSetting.getConvertedUserPref(jobId);

			pubOutput = jobSetting.getPubOutput(jobId);

			repLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);

			Integer pubSource = jobSetting.getPubSource(jobId);
			if (pubSource.intValue() == 2) {
				jobSetting.setBatchJob(jobId, true);
			} else {
				Bjob job = publishHistoryVO.getBjob();
				job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
				job.setBatchInd(new Long(0));
				jobsFacade.storeJob(job, bsession);
			}
		} else {
			// Outside job mode, a new output is built around the caller's buffer and the node tree
			// is set up here. The temporary user preference id is recorded on the root node's
			// temporary list.
			pubOutput = new PubOutput();
			pubOutput.setOutputBuf(outputBuf);

			repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();

			rootNode = pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext,
					rootRepositoryObj, pubSpecObj, repLinkRelInfoHash,
					userRepoTypeInd, damInfo, bsession, logFileWriter);
			convertedUserPref = pubUtil.convertExportTemplateToUserPref(
					rootNode, false, pubContext
							.getValidationLevelInd(), pubSpecObj
							.getLanguageSet(), false, bsession);
			if (convertedUserPref != null) {
				rootNode.getTempUserPrefIdList().add(
						convertedUserPref.getUserPreferenceId());
			}
		}
		try {

			pubXmlUtil.initXmlFile(pubOutput, pubSpecObj, publishFileName,
					fullPathDirToZip, publication, outputBuf, bsession,
					logFileWriter);

			// The data model block is written before any item data, and on every path, even when
			// no items follow.
			outputMetaData(rootNode, true, null);

			logger.log(Level.INFO, "Start processing csv file.");
			// Source precedence is an uploaded input file first, then a publication hierarchy,
			// then the saved sets or text search of the root node.
			if (publishInputFQName != null && publishInputFQName.length() != 0) {
				publishOutputDataFromFile(pubContext, publication,
						publishInputFQName, pubSpecObj, damInfo,
						pendingDateTextSearchConfig, rootNode,
						convertedUserPref, publicationDeatilItemIdSet,
						fullPathDirToZip, publishHistoryVO, pubTotal,
						userRepoTypeInd);
			} else if (pubSpecObj.getPublicationHierarchyId() != null) {
				publishOutputDataFromHierarchy(pubContext, publication,
						pubSpecObj, damInfo, pendingDateTextSearchConfig,
						rootNode, convertedUserPref, publicationDeatilItemIdSet,
						fullPathDirToZip, publishHistoryVO, pubTotal);
			} else {
				publishOutputDataFromSavedSet(pubContext, publication,
						pubSpecObj, damInfo, pendingDateTextSearchConfig,
						rootNode, convertedUserPref, publicationDeatilItemIdSet,
						fullPathDirToZip, publishHistoryVO, pubTotal);
			}

			// An abort found here returns at once, but the finally block still closes the XML for
			// non-batch runs. The custom callout is skipped. Batch jobs run the callout in
			// finalizeMultiThread instead.
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter,
					jobAborted, bsession);
			if (jobAborted) {
				return rootNode;
			}

			// batch jobs do this in finalizeMultiThread
			if (!jobSetting.isBatchJob(jobId)) {
				// do custom call out logic here
				doCustomCallout(pubSpecObj, pubContext, publishHistoryVO);
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			// close the XML file
			if (pubOutput != null && !jobSetting.isBatchJob(jobId)) {
				// Only one place closes the root element. A batch job skips it here, and
				// finalizeMultiThread writes the closing tag and closes the file after the last
				// batch. Any other run closes it here, also after an abort or an exception. If
				// closing fails, the CatalogException thrown from this finally block replaces any
				// exception already propagating from the try block.
				pubXmlUtil.writeXml("</Root>", pubOutput);

				try {
					pubUtil.closeOutputFile(pubOutput);
				} catch (Exception e) {
					Object[] vargs = new Object[] {};
					throw new CatalogException(CATALOG_PUBLISH_COMPONENT,
							"catalog.error.publish", vargs, e, bsession);
				}
			}
		}
		return rootNode;
	}
	
	@Override
	public void publishDataBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException {
		// Runs once per batch message. The shared job state is loaded into this instance's fields
		// before the batch is processed.
		Integer pubSource = jobSetting.getPubSource(jobId);
		pubOutput = jobSetting.getPubOutput(jobId);
		logFileWriter = jobSetting.getLogFileWriter(jobId);
		outputImagePathSet = jobSetting.getOutputImagePathSet(jobId);
		// work on a copy of the job's link relationship info
		HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
		// Each batch fills linked item lists in repLinkRelInfoHash. Each entry is rebuilt through
		// the PubRepLinkrelInfoObj constructor into a new map owned by this instance, so puts and
		// removes here never touch the map stored for the job, which every batch reads from.
		repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		if (jobRepLinkRelInfoHash != null) {
			Iterator<String> iter = jobRepLinkRelInfoHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				PubRepLinkrelInfoObj infoObj = new PubRepLinkrelInfoObj(jobRepLinkRelInfoHash.get(key));
				repLinkRelInfoHash.put(key, infoObj);
			}
		}
		
		// Only pubSource 2 has a batch path. A null source returns after the job state above has
		// already been loaded into this instance.
		if (pubSource == null) {
			return;
		}
		if (pubSource.intValue() == 2) {
			publishDataFromSavedSetBatch(jobId, batchId, itemIdList);
		}
	}

	@Override
	public void publishDataFromSavedSetBatch(Long jobId, Long batchId, ArrayList<Long> batchItemIdList) throws CatalogException {
		clearOutputRecordHash();
		PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
		PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
		BpubContext pubContext = jobSetting.getPubContext(jobId);
		BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(jobId);
		BcodeSet printHierarchy = jobSetting.getPrintHierarchy(jobId);
		Bpublication publication = jobSetting.getPublication(jobId);
		HashSet<Long> publicationDeatilItemIdSet = jobSetting.getPublicationDeatilItemIdSet(jobId);
		HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
		BtextSearchConfig pendingDateTextSearchConfig = jobSetting.getPendingDateTextSearchConfig(jobId);
		HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSetting.getAttrValueCodeSetHash(jobId);
		PubTotal pubTotal = jobSetting.getPubTotal(jobId);
		String fullPathDirToZip = pubOutput.getFullPathDirToZip();
		PubDamInfo damInfo = jobSetting.getDamInfo(jobId);
		BjobHistory jobHistory = jobSetting.getHistoryVO(jobId);
		// For batch jobs, each item's XML is collected in a buffer and written in one call.
		boolean isBatchJob = jobSetting.isBatchJob(jobId);

		// set up catalogType
		MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
		// The catalog is chosen once per batch from the root profile's format type.
		Bprofile profile = rootRepo.getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

		// loop thru batchItemIdList
		int checkCount = 0;
		// this is for assigning Product_Sort
		HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

		// An exception ends the whole batch. The remaining ids are not processed, one error is
		// counted, and nothing is rethrown. The history item count is raised by the full batch
		// size only when the loop completes, including ids that were skipped as not found or
		// filtered.
		try {
			Iterator<Long> iter = batchItemIdList.iterator();
			while (iter.hasNext()) {
				// The abort flag and progress are checked once the counter passes
				// getCheckAbortCount(). For example, with a count of 100 the first check happens
				// on the 101st item and the next on the 202nd, because the counter restarts at 0.
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(jobHistory, logFileWriter,
							jobAborted, bsession);
					if (jobAborted) {
						return;
					}
					pubUtil.updatePublishHistoryStatus(jobHistory, null,
							new Long(pubTotal.getProcesCount()), bsession);
				}

				clearOutputRecordHash();
				Long mainItemId = iter.next();
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				itemIdList.add(mainItemId);
				// this will load the value into table if the data is too big
				CustomRepositoryItemList mainItemListObj = rdf_
						.getItemListByItemIdUsingParserWithRetry(rootRepo,
								itemIdList, null, null, profile, convertedUserPref,
								true, baseCatalog, null, true, true, bsession);
				ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
						.getItemsCustomRepostoryItemList();
				if (!mainItemListObj.getResultsInTable()
						&& (mainItemList == null || mainItemList.size() == 0)) {
					pubUtil
							.writeLog(
									logFileWriter,
									MessageHelper.formatMessage(env
											.getMessageByLocale(
													"catalog.publish.record.not.found",
													bsession), mainItemId));
					continue;
				}
				HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
				CustomRepositoryItem mainItem = null;

				// see if result is in table
				if (mainItemListObj.getResultsInTable()) {
					// read the items from the temp table, then drop it
					setupItemDataFromMultiRepoInTable(mainItemListObj
							.getResultsTableName(), itemCache, rootNode,
							publication, publicationDeatilItemIdSet,
							linkIdToShortNameHash, publishedItemIdSet,
							convertedUserPref, bsession);

					DataAccessHelper
							.dropTable(mainItemListObj.getResultsTableName());
				} else if (mainItemList != null) {
					Iterator<CustomRepositoryItem> itemIter = mainItemList
							.iterator();

					while (itemIter.hasNext()) {
						mainItem = itemIter.next();

						pubUtil.clearItemInfo(repLinkRelInfoHash);
						setupItemDataFromMultiRepoInXml(mainItem,
								mainItemListObj.getAttrDataIncluded(), itemCache,
								rootNode, publication, false,
								publicationDeatilItemIdSet, null, null,
								linkIdToShortNameHash, publishedItemIdSet, bsession);
					}
				}

				// Items whose filtered child nodes hold no matching items are skipped silently.
				// They produce no XML and do not count as processed, because processMainItem does
				// the counting.
				if (!filteredNodeHasItem(rootNode, mainItemId)) {
					continue;
				}
				// need to always make sure mainItem is get from itemCache
				if (!mainItemListObj.getAttrDataIncluded()) {
					// When the list result carries no attribute data, the full item is taken from
					// the cache that the setup call filled. That includes the table path, where
					// mainItem is still null at this point.
					mainItem = itemCache.get(mainItemId);
				}
				LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
				// SubCategory_ID joins "C" plus the code set detail id of every level of the
				// item's hierarchy path. For example, detail ids 12, 40 and 7 give "C12C40C7".
				// This must match the id printCodeSetTree writes for that hierarchy node, or the
				// item cannot be tied to its category.
				if (printHierarchy != null) {
					String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;
					hierarchyValue = rdf_
							.getHierarchyValueForItem(rootNode.getLinkedRepo(),
									printHierarchy.getName(), mainItem,
									pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					if (attrValueCodeSetHash != null && hierarchyValue != null
							&& hierarchyValue.length() != 0) {
						codeSetDetailList = attrValueCodeSetHash
								.get(hierarchyValue);
					}
					String idPath = "";
					if (codeSetDetailList != null
							&& codeSetDetailList.size() != 0) {
						for (int i = 0; i < codeSetDetailList.size(); i++) {
							BcodeSetDetail codeDetail = codeSetDetailList
									.get(i);
							idPath += "C" + codeDetail.getCodeSetDetailId();
						}
					}
					printHierTagHash.put("SubCategory_ID", idPath);

					// for product sort
					Long prodSort = prodSortHash.get(hierarchyValue);
					if (prodSort == null) {
						prodSort = new Long(0);
					} else {
						prodSort = Long.valueOf(prodSort.longValue() + 1);
					}
					prodSortHash.put(hierarchyValue, prodSort);
					printHierTagHash.put("Product_Sort", prodSort + "");
				}

				// process data here
				processMainItem(mainItem, rootNode, publication,
						pendingDateTextSearchConfig, pubContext, pubSpecObj,
						damInfo, publicationDeatilItemIdSet, null, null,
						fullPathDirToZip, pubTotal, printHierTagHash,
						linkIdToShortNameHash, isBatchJob);
			}

			// update job total with items
			pubUtil.updateHistoryItemCount(jobHistory,
					batchItemIdList.size(), bsession);
		} catch (CatalogException ce) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter,
					"Error: " + ce.getNestedMessages());
			logger.log(Level.SEVERE, ce.getNestedMessages());
		} catch (Throwable ex) {
			pubTotal.incrementErrorCount();
			pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
			pubUtil.writeLog(logFileWriter, ex);
		}	
	}
	
	/**
	 * Finishes a multithreaded publication job: runs the custom call out and
	 * closes the XML output.
	 * 
	 * @param jobId the job id for the publication job
	 * @throws Exception For any unhandled exception during processing
	 */
	@Override
	public void finalizeMultiThread(Long jobId) throws Exception {
		// The callout runs while the output is still open, and only then is the closing root tag
		// written. Runs once per batch job, after the batches.
		try {
			PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
			BpubContext pubContext = jobSetting.getPubContext(jobId);
			pubOutput = jobSetting.getPubOutput(jobId);
			BjobHistory historyVO = jobSetting.getHistoryVO(jobId);

			doCustomCallout(pubSpecObj, pubContext, historyVO);

			if (pubOutput != null) {
				pubXmlUtil.writeXml("</Root>", pubOutput);
				pubUtil.closeOutputFile(pubOutput);
			}
		} catch (final Exception e) {
			throw e;
		}
	}

	/**
	 * Publishes the products listed in the file the user has uploaded,
	 * writing the print hierarchy and the item data to the XML output.
	 * 
	 * @param pubContext
	 *            the current Publication Context of which this XML is built
	 * @param publication
	 *            the publication being produced
	 * @param publishInputFQName
	 *            the name of the file that user has uploaded to publish to this
	 *            XML file
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param damInfo
	 *            the data object that stores Digital Asset Management info
	 * @param publishHistoryVO
	 *            the history record of the publication job
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void publishOutputDataFromFile(BpubContext pubContext,
			Bpublication publication, String publishInputFQName,
			PubSpecObj pubSpecObj, PubDamInfo damInfo,
			BtextSearchConfig pendingDateTextSearchConfig,
			PubRepLinkrelNode rootNode, BuserPreference convertedUserPref,
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
			BjobHistory publishHistoryVO, PubTotal pubTotal, Long userRepoTypeInd) throws Exception {
		BsavedSet enableItemSavedSet = null;
		BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
		Long useItemRepoId = null;

		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from file "
				+ publishInputFQName + ".");
		try {
			// code set tree of the print hierarchy
			LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();

			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash = new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();

			// Parsing the file fills two structures: printHier with the code tree, and prodPKHash
			// with products keyed by id path and then by product sort. Both keep file order.
			int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(
					publishInputFQName, printHier, prodPKHash, bsession);

			// The print hierarchy is written even when the file lists no products.
			outputPrintHierarchyFromFile(printHier, maxCodeLevel, pubSpecObj
					.isOutputNullAttrValue(), prodPKHash);

			if (prodPKHash == null || prodPKHash.size() == 0) {
				return;
			}

			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			BaseCatalog baseCatalog = CatalogFactory.getInstance()
					.getCatalog(profile.getFormatTypeCode(), bsession);

			// Without a history record jobId is null. The temporary saved set branch below still
			// reads the job from publishHistoryVO.
			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			int checkCount = 0;
			String printHierarchyValueStr = null;
			Iterator<String> iter = prodPKHash.keySet().iterator();
			while (iter.hasNext()) {
				String idPath = iter.next();
				LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash
						.get(idPath);
				Iterator<String> prodIter = prodHash.keySet().iterator();
				while (prodIter.hasNext()) {
					checkCount++;
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;
						jobAborted = pubUtil.jobAborted(publishHistoryVO,
								logFileWriter, jobAborted, bsession);
						if (jobAborted) {
							return;
						}
						pubUtil.updatePublishHistoryStatus(publishHistoryVO,
								null, new Long(pubTotal.getProcesCount()),
								bsession);
					}

					String prodSort = prodIter.next();
					ItemFromEnableFile productFromFile = prodHash
							.get(prodSort);
					
					clearOutputRecordHash();

					BuserPreference userPref = convertedUserPref;
					HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
					// For a product that lists items, those items' primary keys replace the
					// content of the temporary saved set before the product is fetched.
					// useItemRepoId comes from the first repository of that saved set.
					if (itemHash != null && itemHash.size() != 0) {
						if (convertedUserPrefWithEnableItemSavedSet == null) {
							// export the product's items through a temporary saved set
							enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(pubSpecObj, rootNode, userRepoTypeInd, bsession);
							if (enableItemSavedSet.getBsavedSetRepos() != null) {
								Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos().iterator();
								if (repoIter.hasNext()) {
									BsavedSetRepo savedSetRepo = repoIter.next();
									useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
								}
							} 
							convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob()
									.getJobId());
						}
						userPref = convertedUserPrefWithEnableItemSavedSet; // for this product from enable
						Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
						List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long, String>>();
						while (itemIter.hasNext()) {
							ItemFromEnableFile itemFromFile = itemIter.next();							
							itemPkLists.add(itemFromFile.getPkHash());
						}
						if (enableItemSavedSet != null) {
							savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, bsession);
						}
					}
					
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
					// Here the id path and product sort come straight from the file instead of
					// being computed as in the other sources.
					printHierTagHash.put("SubCategory_ID", idPath);
					printHierTagHash.put("Product_Sort", prodSort);
					try {
						MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
						HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
						// The product's keys are looked up in the root repository, limited to the
						// root node's saved sets. When several items match, only the first id is
						// published.
						ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, rootRepoObj.getMasterRepository().getRepositoryId(), 
								rootNode.getSavedSetListAsSavedSet(), bsession);
						if (itemIdList == null || itemIdList.size() == 0) {
							pubUtil
							.writeLog(
									logFileWriter,
									MessageHelper.formatMessage(env
											.getMessageByLocale(
													"catalog.publish.record.not.found",
													bsession), 
													rdf_.getPriKeyString(priKeysMap)));
							continue;
						}
						Long mainItemId = itemIdList.get(0);
						if (itemIdList.size() > 1) {
							itemIdList = new ArrayList<Long>();
							itemIdList.add(mainItemId);
						}
						// this will load the value into table if the data is
						// too big
						CustomRepositoryItemList mainItemListObj = rdf_
								.getItemListByItemIdUsingParserWithRetry(
										rootRepo, 
										itemIdList, 
										null,
										null, 
										profile, 
										userPref,
										true, 
										baseCatalog, 
										null, 
										true, 
										true,
										bsession);
						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
								.getItemsCustomRepostoryItemList();
						if (!mainItemListObj.getResultsInTable()
								&& (mainItemList == null || mainItemList.size() == 0)) {
							pubUtil
									.writeLog(
											logFileWriter,
											MessageHelper
													.formatMessage(
															env
																	.getMessageByLocale(
																			"catalog.publish.record.not.found",
																			bsession),
															mainItemId));
							continue;
						}
						HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
						CustomRepositoryItem mainItem = null;
	
						// see if result is in table
						if (mainItemListObj.getResultsInTable()) {
							// read the items from the temp table, then drop it
							setupItemDataFromMultiRepoInTable(mainItemListObj
									.getResultsTableName(), itemCache, rootNode,
									publication, publicationDeatilItemIdSet,
									linkIdToShortNameHash, publishedItemIdSet,
									convertedUserPref, bsession);
	
							DataAccessHelper.dropTable(mainItemListObj
									.getResultsTableName());
						} else if (mainItemList != null) {
							Iterator<CustomRepositoryItem> itemIter = mainItemList
									.iterator();
	
							while (itemIter.hasNext()) {
								mainItem = itemIter.next();
	
								pubUtil.clearItemInfo(repLinkRelInfoHash);
								setupItemDataFromMultiRepoInXml(mainItem,
										mainItemListObj.getAttrDataIncluded(), itemCache,
										rootNode, publication, false,
										publicationDeatilItemIdSet, null, null,
										linkIdToShortNameHash, publishedItemIdSet, bsession);
							}
						}
	
						if (!filteredNodeHasItem(rootNode, mainItemId)) {
							continue;
						}
						// need to always make sure mainItem is get from
						// itemCache
						if (!mainItemListObj.getAttrDataIncluded()) {
							mainItem = itemCache.get(mainItemId);
						}
	
						// process data here
						processMainItem(mainItem, rootNode, publication,
								pendingDateTextSearchConfig, pubContext, pubSpecObj,
								damInfo, publicationDeatilItemIdSet, null,
								printHierarchyValueStr, fullPathDirToZip, pubTotal,
								printHierTagHash, linkIdToShortNameHash, false);
					} catch (CatalogException ce) {
						// An error affects only this product. It is counted, logged with the
						// product's key string, and the loop goes on with the next product.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile
								.getPkHash());
						pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": "
								+ ce.getNestedMessages());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					} catch (Throwable ex) {
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile
								.getPkHash());
						pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": "
								+ ex.getMessage());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The temporary saved set is deleted even after an error. A failed delete is only
			// logged, so it cannot replace the exception already propagating.
			if (enableItemSavedSet != null) {
				try {
					savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
				} catch (Exception e) {
					pubUtil.writeLog(logFileWriter, "Error deleting Enable temp savedSet "+enableItemSavedSet.getName());
				}
			}
		}
	}

	/**
	 * Publishes the items of the root repository's saved sets. Writes the
	 * print hierarchy and sends the items out as batch messages.
	 * 
	 * @param pubContext
	 *            the current Publication Context of which this XML is built
	 * @param publication
	 *            the publication being produced
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param damInfo
	 *            the data object that stores Digital Asset Management info
	 * @param rootNode
	 *            the repository root node of this hierarchy
	 * @param publishHistoryVO
	 *            the history record of the publication job
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void publishOutputDataFromSavedSet(BpubContext pubContext,
			Bpublication publication, PubSpecObj pubSpecObj,
			PubDamInfo damInfo, BtextSearchConfig pendingDateTextSearchConfig,
			PubRepLinkrelNode rootNode, BuserPreference convertedUserPref,
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
			BjobHistory publishHistoryVO, PubTotal pubTotal) throws Exception {
		// This source writes no items itself. It sends the item ids as batch messages, and
		// publishDataFromSavedSetBatch writes them later.
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		JMSConnectionCustomObj jmsConnectionCustomObj = null;
		try {
			HashSet<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(rootNode,
					pubSpecObj, pubContext.getValidationLevelInd(),
					repLinkRelInfoHash, bsession);
			if (itemIdSet == null || itemIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}
			// The history total and pubTotal both take the full item count before any batch is
			// sent.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO,
					new Long(itemIdSet.size()), null, bsession);
			pubTotal.setItemTotal(itemIdSet.size());

			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			BcodeSet printHierarchy = null;
			int maxCodeLevel = 0;
			if (pubSpecObj.getPrintHierarchyId() != null) {
				printHierarchy = profilef_.getCodeSet(pubSpecObj
						.getPrintHierarchyId(), bsession, false, false);
				pubUtil
						.writeLog(
								logFileWriter,
								"Publication print hierarchy is "
										+ (printHierarchy == null ? ""
												: printHierarchy.getName()));

				HashSet<BsavedSet> savedSetCopy = new HashSet<BsavedSet>(
						rootNode.getSavedSetList());
				HashSet<?> savedSetOrItemIdSet = savedSetCopy;
				if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0) {
					savedSetOrItemIdSet = itemIdSet;
				}

				Long jobId = null;
				if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
					jobId = publishHistoryVO.getBjob().getJobId();
				}
				CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), printHierarchy, pubSpecObj
					.getPrintHierarchyFmtAttr(), itemIdSet, bsession);
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				} 
			}
			// The hierarchy is written before any batch is sent, so it comes before all item data
			// in the file.
			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj
				.isOutputNullAttrValue());

			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

			// save data to jobSetting for later batch process
			jobSetting.setPrintHierarchy(jobId, printHierarchy);
			// Everything publishDataFromSavedSetBatch reads from jobSetting must be stored before
			// the first batch message is sent below. A batch may start as soon as its message
			// arrives.
			jobSetting.setLinkIdToShortNameHash(jobId, linkIdToShortNameHash);
			jobSetting.setAttrValueCodeSetHash(jobId, attrValueCodeSetHash);

			int checkCount = 0;
			// for batchJob
			long batchId = 0;
			int itemInPatch = 0;
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			Iterator<Long> iter = itemIdSet.iterator();
			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
			while (iter.hasNext()) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO,
							logFileWriter, jobAborted, bsession);
					// An abort returns without sending the ids collected so far. Batches already
					// sent stay queued.
					if (jobAborted) {
						return;
					}
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null,
							new Long(pubTotal.getProcesCount()), bsession);
				}

				Long itemId = iter.next();
				itemInPatch++;
				itemIdList.add(itemId);

				// send a batch message when a page is full or at the last item
				if (itemInPatch >= PubUtil.PAGE_SIZE || !iter.hasNext()) {
					// A batch message goes out when PAGE_SIZE ids have collected or when the set
					// is exhausted. For example, with a page size of 100, 250 ids give batches 1
					// to 3 holding 100, 100 and 50 ids. HashSet order is unspecified, so the ids
					// in a batch follow no sort order.
					if (itemIdList != null) {
						batchId++;
						logger.log(Level.FINE, "Send notification of batchid="
								+ batchId);
						if (publishHistoryVO != null) {
							// Without a history record no message is sent, but batchId still
							// counts up, so the logged total counts pages rather than sent
							// messages.
							JobsFacade.getInstance().sendBatchMessage(publishHistoryVO.getBjob().getJobId(), 37, new Long(batchId), itemIdList, bsession, jmsConnectionCustomObj);
						}
					}
					pubUtil.flushLog(logFileWriter, null);
					itemInPatch = 0;
					itemIdList = new ArrayList<Long>();
				}
			}
			pubUtil.writeLog(logFileWriter, "Created " + batchId + " batch jobs.");
		} catch (Exception e) {
			throw e;
		} finally {
			// The JMS connection is closed even after an error. Close failures are ignored.
			if (jmsConnectionCustomObj != null) {
				try {
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Publishes the items of the publication hierarchy, writing the print
	 * hierarchy and the item data to the XML output.
	 * 
	 * @param pubContext
	 *            the current Publication Context of which this XML is built
	 * @param publication
	 *            the publication being produced
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param damInfo
	 *            the data object that stores Digital Asset Management info
	 * @param rootNode
	 *            the repository root node of this hierarchy
	 * @param publishHistoryVO
	 *            the history record of the publication job
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void publishOutputDataFromHierarchy(BpubContext pubContext,
			Bpublication publication, PubSpecObj pubSpecObj,
			PubDamInfo damInfo, BtextSearchConfig pendingDateTextSearchConfig,
			PubRepLinkrelNode rootNode, BuserPreference convertedUserPref,
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
			BjobHistory publishHistoryVO, PubTotal pubTotal)
			throws Exception {
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		try {
			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			int maxCodeLevel = 0;
			BcodeSet pubHierarchy = null;
			// The caller only comes here with a hierarchy id, but the check keeps a direct call
			// from failing later on the lookup.
			if (pubSpecObj.getPublicationHierarchyId() == null) {
				pubUtil
						.writeLog(logFileWriter,
								"Publication from hierarchy: Error - hierarchy id is null");

				return;
			}
			pubHierarchy = profilef_.getCodeSet(pubSpecObj
					.getPublicationHierarchyId(), bsession, false, false);
			if (pubHierarchy == null) {
				pubUtil
						.writeLog(
								logFileWriter,
								"Publication from hierarchy: Error - hierarchy not found for id "
										+ pubSpecObj
												.getPublicationHierarchyId());

				return;
			}
			CatalogRepoInfo catRepoInfo = catalogRepoFacade
					.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);
			if (!catRepoInfo.isValid()) {
				pubUtil
						.writeLog(logFileWriter,
								"Error loading Catalog repository info: "
										+ catRepoInfo.getErrMsg());
				return;
			}
			// The id set only sizes the job and feeds the taxonomy tree. Items are written in the
			// order of the list fetched below.
			HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(
					catRepoInfo, pubHierarchy, pubSpecObj
							.getPublicationHierarchyStartNode(), rootNode.getSavedSetList());
			if (allProdIdSet == null || allProdIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(
					allProdIdSet.size()), null, bsession);

			Long jobId = null;
			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
				jobId = publishHistoryVO.getBjob().getJobId();
			}
			CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), pubHierarchy, pubSpecObj
				.getPrintHierarchyFmtAttr(), allProdIdSet, bsession);
			if (taxonomyTreeObj != null) {
				maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
				attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
			}
			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash,
					maxCodeLevel, pubSpecObj.isOutputNullAttrValue());

			HashMap<String, String> linkIdToShortNameHash = jobSetting
					.getLinkIdToShortNameHash(jobId);

			int checkCount = 0;
			// this is for assigning Product_Sort
			HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

			ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(
					catRepoInfo, pubHierarchy, pubSpecObj
							.getPublicationHierarchyStartNode(), rootNode.getSavedSetList(), true);
			Iterator<Long> iter = mainItemIdList.iterator();
			while (iter.hasNext()) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO,
							logFileWriter, jobAborted, bsession);
					if (jobAborted) {
						return;
					}
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null,
							new Long(pubTotal.getProcesCount()), bsession);
				}

				try {
					clearOutputRecordHash();
					MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
					Bprofile profile = rootRepo.getMasterRepository().getBprofile();
					BaseCatalog baseCatalog = CatalogFactory.getInstance()
							.getCatalog(profile.getFormatTypeCode(), bsession);

					// The elapsed time is logged in whole seconds by integer division, so 1999 ms
					// shows as 1.
					long sTime = Calendar.getInstance().getTimeInMillis();

					Long mainItemId = iter.next();
					ArrayList<Long> itemIdList = new ArrayList<Long>();
					itemIdList.add(mainItemId);
					// this will load the value into table if the data is too
					// big
					CustomRepositoryItemList mainItemListObj = rdf_
							.getItemListByItemIdUsingParserWithRetry(rootRepo,
									itemIdList, null, null, profile, convertedUserPref,
									true, baseCatalog, null, true, true, bsession);
					ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
							.getItemsCustomRepostoryItemList();
					if (!mainItemListObj.getResultsInTable()
							&& (mainItemList == null || mainItemList.size() == 0)) {
						pubUtil
								.writeLog(
										logFileWriter,
										MessageHelper.formatMessage(env
												.getMessageByLocale(
														"catalog.publish.record.not.found",
														bsession), mainItemId));
						continue;
					}
					HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
					CustomRepositoryItem mainItem = null;

					// see if result is in table
					if (mainItemListObj.getResultsInTable()) {
						// read the items from the temp table, then drop it
						setupItemDataFromMultiRepoInTable(mainItemListObj
								.getResultsTableName(), itemCache, rootNode,
								publication, publicationDeatilItemIdSet,
								linkIdToShortNameHash, publishedItemIdSet,
								convertedUserPref, bsession);

						DataAccessHelper.dropTable(mainItemListObj
								.getResultsTableName());
					} else if (mainItemList != null) {
						Iterator<CustomRepositoryItem> itemIter = mainItemList
								.iterator();

						while (itemIter.hasNext()) {
							mainItem = itemIter.next();

							pubUtil.clearItemInfo(repLinkRelInfoHash);
							setupItemDataFromMultiRepoInXml(mainItem,
									mainItemListObj.getAttrDataIncluded(),
									itemCache, rootNode, publication, false,
									publicationDeatilItemIdSet, null, null,
									linkIdToShortNameHash, publishedItemIdSet,
									bsession);
						}
					}

					if (!filteredNodeHasItem(rootNode, mainItemId)) {
						continue;
					}
					// need to always make sure mainItem is get from itemCache
					if (!mainItemListObj.getAttrDataIncluded()) {
						mainItem = itemCache.get(mainItemId);
					}
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();

					String hierarchyValue = null;
					ArrayList<BcodeSetDetail> codeSetDetailList = null;
					hierarchyValue = rdf_.getHierarchyValueForItem(rootNode
							.getLinkedRepo(), pubHierarchy.getName(), mainItem,
							pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
					if (attrValueCodeSetHash != null && hierarchyValue != null
							&& hierarchyValue.length() != 0) {
						codeSetDetailList = attrValueCodeSetHash
								.get(hierarchyValue);
					}
					String idPath = "";
					if (codeSetDetailList != null
							&& codeSetDetailList.size() != 0) {
						for (int i = 0; i < codeSetDetailList.size(); i++) {
							BcodeSetDetail codeDetail = codeSetDetailList
									.get(i);
							idPath += "C" + codeDetail.getCodeSetDetailId();
						}
					}
					printHierTagHash.put("SubCategory_ID", idPath);

					// for product sort
					Long prodSort = prodSortHash.get(hierarchyValue);
					// Unlike in batches, Product_Sort numbering here runs across the whole
					// publication.
					if (prodSort == null) {
						prodSort = new Long(0);
					} else {
						prodSort = Long.valueOf(prodSort.longValue() + 1);
					}
					prodSortHash.put(hierarchyValue, prodSort);
					printHierTagHash.put("Product_Sort", prodSort + "");

					// process data here
					processMainItem(mainItem, rootNode, publication,
							pendingDateTextSearchConfig, pubContext, pubSpecObj,
							damInfo, publicationDeatilItemIdSet, null,
							null, fullPathDirToZip, pubTotal,
							printHierTagHash, linkIdToShortNameHash, false);
					long diff = (Calendar.getInstance().getTimeInMillis() - sTime) / 1000;
					pubUtil.writeLog(logFileWriter, String.valueOf(checkCount) + " item:" + mainItemId + " Time:" + diff + " row:" + mainItemListObj
							.getTotalRows()
							+ " item:" + itemCache.size() + (mainItemListObj
									.getResultsInTable() ? "(table)" : ""));
				} catch (CatalogException ce) {
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, "Error: "
							+ ce.getNestedMessages());
					logger.log(Level.SEVERE, ce.getNestedMessages());
				} catch (Throwable ex) {
					// Errors affect only the current item. It is counted and logged, and the loop
					// continues.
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
	 * The method to write out all repository meta data
	 * 
	 * @param node
	 *            the source PubRepLinkrelNode collection that contains
	 *            repository meta data
	 * @param firstTime
	 *            on first time this method is called
	 * @param linkedRepoIdSet
	 *            the list of Ids of repository that has been processed
	 * @throws Exception
	 *             For any unhandled exception or error in processing
	 */
	protected void outputMetaData(PubRepLinkrelNode node, boolean firstTime,
			HashSet<Long> linkedRepoIdSet) throws Exception {
		if (firstTime) {
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_DATA_MODEL + ">",
					pubOutput);
			linkedRepoIdSet = new HashSet<Long>();
		}
		String eleTag = EPIMConstants.XML_TAG_REPOSITORY;
		// each repository is written only once
		if (!linkedRepoIdSet.contains(node.getLinkedRepo()
				.getMasterRepository().getMasterRepositoryId())) {
			// linkedRepoIdSet is shared by the whole recursion, so a repository linked from
			// several nodes is written once. A call with firstTime false needs a non-null set.
			pubXmlUtil.writeXml("<" + eleTag + " " + "name=\""
					+ node.getLinkedRepo().getMasterRepository().getName()
					+ "\" " + EPIMConstants.XML_TAG_PROFILE + "=\""
					+ node.getLinkedRepo().getMasterRepository().getBprofile()
							.getName() + "\"/>", pubOutput);
			linkedRepoIdSet.add(node.getLinkedRepo().getMasterRepository()
					.getMasterRepositoryId());
		}
		List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		if (children.size() != 0) {
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {
				PubRepLinkrelNode childNode = it.next();
				outputMetaData(childNode, false, linkedRepoIdSet);
			}
		}
		if (firstTime) {
			pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_DATA_MODEL + ">",
					pubOutput);
		}
	}

	/**
	 * Writes the XML of a main item and its linked items and counts it as
	 * processed. In a batch job the item's XML is collected in a buffer and
	 * written out at once.
	 * 
	 * @param mainItem
	 *            the item to output
	 * @param rootNode
	 *            the root pub repository linkrel node
	 * @param pubSpecObj
	 *            The publication spec object
	 * @param pubTotal
	 *            the running totals of the publication
	 * @param isBatchJob
	 *            true if it's running as batch job
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void processMainItem(CustomRepositoryItem mainItem, PubRepLinkrelNode rootNode,
			Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig,
			BpubContext pubContext, PubSpecObj pubSpecObj,
			PubDamInfo damInfo, HashSet<Long> publicationDeatilItemIdSet,
			Long codeSetDetailId, String nodeValue, String fullPathDirToZip,
			PubTotal pubTotal,LinkedHashMap<String, String> printHierTagHash,
			HashMap<String, String> linkIdToShortNameHash, boolean isBatchJob) throws CatalogException, Exception {
		StringBuffer outputBuf = null;
		// In a batch job the item's XML, including linked items, is collected first and then
		// written and flushed in one call. Otherwise outputBuf stays null and writes go straight
		// to the output. The processed count rises only after output succeeded.
		if (isBatchJob) {
			outputBuf = new StringBuffer();
		}
		outputItemData(rootNode, mainItem, pubContext, pubSpecObj,
				publication, pendingDateTextSearchConfig, damInfo,
				publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
				fullPathDirToZip, printHierTagHash, outputBuf, isBatchJob);
		if (isBatchJob) {
			pubXmlUtil.writeXml((outputBuf == null ? "" : outputBuf.toString()), pubOutput);
			pubXmlUtil.flushXml(pubOutput);
		}
		pubTotal.incrementProcesCount();
	}

	/**
	 * Writes the XML element of an item, its attributes and images, and
	 * recursively the items linked to it.
	 * 
	 * @param node
	 *            The pub repository linkrel node currently being processed
	 * @param item
	 *            The item to output
	 * @param pubContext
	 *            The publication context
	 * @param pubSpecObj
	 *            The publication spec object
	 * @param publication
	 *            The publication object
	 * @param damInfo -
	 *            the dam (digital asset manager) info object
	 * @param printHierTagHash
	 *            print hierarchy tags written inside the item element
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void outputItemData(PubRepLinkrelNode node,
			CustomRepositoryItem item, BpubContext pubContext, PubSpecObj pubSpecObj,
			Bpublication publication,
			BtextSearchConfig pendingDateTextSearchConfig, PubDamInfo damInfo,
			HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId,
			String nodeValue, String fullPathDirToZip,
			LinkedHashMap<String, String> printHierTagHash, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		if (node == null || item == null) {
			return;
		}
		// A line break precedes each root-level item, CR alone for MacRoman output and CR LF
		// otherwise.
		if (node.getPubCmRepLinkrel() != null &&
				"this".equals(node.getPubCmRepLinkrel().getShortName())) {
			if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
				pubXmlUtil.writeItemXml("\r", pubOutput, outputBuf, isBatchJob);
			} else {
				pubXmlUtil.writeItemXml("\r\n", pubOutput, outputBuf, isBatchJob);
			}
		}
		// check to see if this is a same level node, if it is don't store it as
		// publication_detail data
		if (publicationDeatilItemIdSet != null
				&& (node.getLinkToUse() == null || !String.valueOf("0")
						.equals(node.getLinkToUse().getSubTypeCode()))) {
			// Publication detail is recorded unless the node's link has sub type "0". A null id
			// set turns recording off.
			pubUtil.storePublicationDetail(publication, 
					node.getLinkedRepo().getMasterRepository().getRepositoryId(), 
					node.getLinkedRepo().getMasterRepository().getName(), 
					item.getItemId(), 
					publicationDeatilItemIdSet, 
					codeSetDetailId, 
					nodeValue, 
					bsession);
		}

		// The element name is resolved in order: the link's short name; for "this", the context
		// map short name; then that map's repository name; and finally the linked repository's
		// name.
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
				.getShortName());
		if ("this".equals(eleTag)) {
			if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null
					&& node.getPubCmRepLinkrel().getBpubContextMapRep()
							.getShortName().length() != 0) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
						.getBpubContextMapRep().getShortName());
			}
			if (eleTag == null || eleTag.trim().length() == 0) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
						.getBpubContextMapRep().getBmasterRepository()
						.getName());
			}
		}
		if (eleTag == null || eleTag.trim().length() == 0) {
			// fall back to the repository name
			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo()
					.getMasterRepository().getName());
		}
		// A node whose repository is the parent gets no element of its own, so its tags land
		// inside the enclosing element.
		if (!node.isRepoIsParent()) {
			pubXmlUtil.writeItemXml("<" + eleTag + " "
					+ EPIMConstants.XML_TAG_REPOSITORY + "=\""
					+ node.getLinkedRepo().getMasterRepository().getName()
					+ "\">", pubOutput, outputBuf, isBatchJob);
		}

		// Print hierarchy tags are written only for the main item. Linked items are called with
		// null.
		if (printHierTagHash != null) {
			// output printHierTagHash data
			Iterator<String> iter = printHierTagHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String tag = XMLUtils.getValidTagName(key);
				String value = printHierTagHash.get(key);
				if (value == null || value.length() == 0) {
					value = outputValueForNull;
				}
				pubXmlUtil.writeItemXml("<" + tag + ">"
						+ StringUtils.forXML(value) + "</" + tag + ">",
						pubOutput, outputBuf, isBatchJob);
			}
		}

		outputXmlItemData(node, pubSpecObj, item, outputBuf, isBatchJob);

		// out put image data
		outputImageData(node, pubSpecObj, pubContext, item, damInfo,
				fullPathDirToZip, publication, publicationDeatilItemIdSet, outputBuf, isBatchJob);
		List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		if (children.size() != 0) {
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {
				PubRepLinkrelNode childNode = it.next();
				BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
				// A child node without link info, item info or items for this item's id is
				// skipped. Child items recurse with the same batch buffer.
				if (repLinkRelInfoHash != null && linkrel != null) {
					PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
							.get(linkrel.getShortName());
					if (repLinkrelInfoObj == null) {
						continue;
					}

					PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
							false);
					if (itemInfo == null) {
						continue;
					}
					HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo
							.getLinkedItemListHash();
					if (childItemHash == null) {
						continue;
					}
					LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item
							.getItemId());
					if (childItemList == null) {
						continue;
					}

					Iterator<CustomRepositoryItem> childIter = childItemList.iterator();

					while (childIter.hasNext()) {
						CustomRepositoryItem childItem = childIter.next();
						outputItemData(childNode, childItem, pubContext,
								pubSpecObj, publication,
								pendingDateTextSearchConfig, damInfo,
								publicationDeatilItemIdSet, codeSetDetailId,
								nodeValue, fullPathDirToZip, null, outputBuf, isBatchJob);
					}
				}
			}
		}
		if (!node.isRepoIsParent()) {
			pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
		}

		pubXmlUtil.flushXml(pubOutput);
	}
	
	/**
	 * This method is to ouput xml item multiLangual attr data.
	 * 
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param item
	 *            The item that contains attributes
	 */
	protected void outputMultiLangXmlItemData(PubSpecObj pubSpecObj,
			CustomRepositoryItem item, BformatAttr fmtAttr, String attrFName,
			String tag, String enValue, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// Language variants are written only for attributes without a code set. The default
		// language uses the given value. Other languages read "<attrFName>_<extension>" from the
		// item, for example "F_12_fr".
		if (pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr)
				&& fmtAttr.getBcodeSet() == null) {
			String value;
			CustomFormatAttrValue cfav;
			String fName;
			Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
			while (iter.hasNext()) {
				Blanguage lang = iter.next();
				fName = attrFName;
				value = null;
				if (lang.getDefaultInd() != null
						&& lang.getDefaultInd().intValue() == 1) {
					value = enValue;
				} else {
					fName += "_" + lang.getExtension();
					cfav = item.getItemMap().get(fName);
					if (cfav != null) {
						value = cfav.getValue();
					}
				}
				// A missing language value becomes outputValueForNull, or the language is skipped
				// when null output is off.
				if (value == null) {
					if (pubSpecObj.isOutputNullAttrValue()) {
						value = outputValueForNull;
					} else {
						continue;
					}
				}
				pubXmlUtil.writeItemXml("<"
						+ tag + " lang=\""
						+ lang.getExtension() + "\">"
						+ StringUtils.forXML(value) + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
			}
		} else {
			pubXmlUtil.writeItemXml(pubSpecObj, tag, enValue,
					null, pubOutput, outputBuf, isBatchJob);
		}
	}

	/**
	 * This method is to ouput multiLangual xml code desc data.
	 * 
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param fmtAttr
	 * @param codeDetailObj
	 * @param tag
	 * @param enValue
	 * @throws Exception
	 */
	protected void outputMultiLangCodeDesc(PubSpecObj pubSpecObj,
			BformatAttr fmtAttr, CodeSetDetailObject codeDetailObj, String tag,
			String enValue, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// The default language uses enValue. Other languages take the code description from the
		// translation map, keyed by the language extension.
		if (codeDetailObj != null
				&& pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
			String value;
			Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
			while (iter.hasNext()) {
				Blanguage lang = iter.next();
				value = null;
				if (lang.getDefaultInd() != null
						&& lang.getDefaultInd().intValue() == 1) {
					value = enValue;
				} else if (codeDetailObj != null
						&& codeDetailObj.getMultiLangDescHash() != null
						&& codeDetailObj.getMultiLangDescHash().size() != 0) {
					value = codeDetailObj.getMultiLangDescHash().get(
							lang.getExtension());
				} else {
					value = null;
				}
				if (value == null) {
					if (pubSpecObj.isOutputNullAttrValue()) {
						value = outputValueForNull;
					} else {
						continue;
					}
				}
				pubXmlUtil.writeItemXml("<"
						+ tag + " lang=\""
						+ lang.getExtension() + "\">"
						+ StringUtils.forXML(value) + "</" + tag + ">", pubOutput, outputBuf, isBatchJob);
			}
		} else {
			pubXmlUtil.writeItemXml(pubSpecObj, tag, enValue,
					null, pubOutput, outputBuf, isBatchJob);
		}
	}

	/**
	 * This method is to ouput xml item data.
	 * 
	 * @param node
	 *            The node that has the attributes
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param item
	 *            The item that contains attributes
	 * @param outputBuf 
	 *            the output string buffer
	 * @param isBatchJob true if it's running as batch job
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void outputXmlItemData(PubRepLinkrelNode node,
			PubSpecObj pubSpecObj, CustomRepositoryItem item, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// The check is on the file name hash, but the loop walks the attribute hash, so both must
		// hold the same keys.
		if (node.getPubXmlAttrFNameHash() == null) {
			return;
		}
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			Long xmlAttrId = iter.next();
			String attrFName = (node.getPubXmlAttrFNameHash()
					.get(xmlAttrId));
			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);

			String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
			String value = null;
			CustomFormatAttrValue cfav = null;
			if (item != null && item.getItemMap() != null) {
				cfav = item.getItemMap().get(attrFName);
			}
			// Without a column alias, the tag falls back to the format attribute name, then the
			// item state name, then the value's own name, and is then prefixed with the short
			// name.
			if (tag == null || tag.length() == 0) {
				BformatAttr fmtAttr = xmlAttr.getBformatAttr();
				if (fmtAttr != null && fmtAttr.getName() != null
						&& fmtAttr.getName().length() != 0) {
					tag = fmtAttr.getName();
				} else if (xmlAttr.getItemStateColumn() != null) {
					tag = 
						EPIMUtility.getItemStateName(xmlAttr.getItemStateColumn().intValue());
				} else if (cfav != null) {
					tag = cfav.getName();
				} else {
					tag = "";
				}

				tag = addShortNameToTag(tag, xmlAttr);
				tag = XMLUtils.getValidTagName(tag);
			}
			// State columns read the item state first. For non-root nodes a map entry "F_<column>"
			// replaces that value when present.
			if (xmlAttr.getItemStateColumn() != null) {
				value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				if (node.isRootNodeInd()) {
					value = EPIMUtility.getStateColValueFromItem( xmlAttr.getItemStateColumn(), item, bsession);	
				} else if (item != null) {
					cfav = item.getItemMap().get(
							"F_"
							+ xmlAttr.getItemStateColumn());
					if (cfav != null) {
						value= cfav.getValue();
					}
				}
				pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null, pubOutput, outputBuf, isBatchJob);
			} else {
				// / this is to check if there is data in the attr
				if ((cfav != null && cfav.getValue() != null && cfav.getValue()
						.length() != 0)
						|| pubSpecObj.isOutputNullAttrValue()) {
					// Attribute type 1 writes the code description under tag + "Desc", and type 2
					// writes the owner under tag + "Owner", for example "ColorDesc". Lookups are
					// cached in codeDetailHash by code set id and raw value. A code with no detail is cached as an
					// empty object, so it is not looked up again, and it is written as
					// outputValueForNull. When there is no value and null output is off, the else
					// branch still passes null to the language output, which can write translated
					// values while skipping the default language.
					CodeSetDetailObject codeDetailObj = null;
					if (cfav == null) {
						value = outputValueForNull;
					} else if (xmlAttr.getAttrTypeInd() != null
							&& xmlAttr.getAttrTypeInd().intValue() != 0) {
						// / this is to get code description/owner
						String codeKey = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId()
								+ ":" + cfav.getValue();
						codeDetailObj = codeDetailHash.get(codeKey);
						if (codeDetailObj == null) {
							BcodeSetDetail detail = profilef_.getCodeSetDetail(
									xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
									cfav.getValue(), bsession);
							codeDetailObj = new CodeSetDetailObject();
							if (detail != null) {
								codeDetailObj.setDescription(detail
										.getDescription());
								codeDetailObj.setOwner(detail.getOwner());
								HashMap<String,String> langHash = detail
										.getLangTranslations("description");
								codeDetailObj.setMultiLangDescHash(langHash);
							}
							codeDetailHash.put(codeKey, codeDetailObj);
						}

						if (xmlAttr.getAttrTypeInd().intValue() == 1) {
							tag += "Desc";
							value = codeDetailObj.getDescription() == null ? ""
									: codeDetailObj.getDescription();
						} else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
							tag += "Owner";
							value = codeDetailObj.getOwner() == null ? ""
									: codeDetailObj.getOwner();
						}
					} else {
						value = cfav.getValue();
					}
					if (value == null || value.length() == 0) {
						value = outputValueForNull;
					}
					// deal with multi lang atttr
					if (xmlAttr.getAttrTypeInd() == null
							|| xmlAttr.getAttrTypeInd().intValue() == 0) {
						outputMultiLangXmlItemData(pubSpecObj, item, xmlAttr
								.getBformatAttr(), attrFName, tag, value, outputBuf, isBatchJob);
					} else {
						// deal with multi lang code desc
						if (xmlAttr.getAttrTypeInd().intValue() == 1) {
							outputMultiLangCodeDesc(pubSpecObj, xmlAttr
									.getBformatAttr(),
									codeDetailObj, tag,
									value, outputBuf, isBatchJob);
						} else {
							pubXmlUtil.writeItemXml(pubSpecObj, tag, value,
									null, pubOutput, outputBuf, isBatchJob);
						}
					}
				} else {
					// output multi lang null value
					outputMultiLangXmlItemData(pubSpecObj, item, xmlAttr
							.getBformatAttr(), attrFName, tag, null, outputBuf, isBatchJob);
				}
			}
		}

		// The item's primary keys are written before association groups or lower-level images, so
		// those elements can be tied back to the item.
		if (node.getAssocAttrHash().size() > 0
				|| (pubSpecObj.isImageInLowerLevel()
						&& node.getPubXmlAttrImageContextHash() != null && node
						.getPubXmlAttrImageContextHash().size() != 0)) {
			// output itemPK info before we output assoc info
			outputItemPk(node, item, outputBuf, isBatchJob);
		}
		// output the repeatable groups
		Iterator<ArrayList<BpubXmlAttr>> assocIter = node.getAssocAttrHash().values().iterator();
		// Each association group writes one element per index, up to its longest value list, with
		// a sequence number starting at 0. Shorter lists are padded. For example, sizes "S,M,L"
		// and colors "Red,Blue" give three group elements, and the third carries
		// outputValueForNull for the color.
		while (assocIter.hasNext()) {
			ArrayList<BpubXmlAttr> xmlAttrList = assocIter.next();
			String assocName = null;
			int maxList = 0;
			LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
			for (BpubXmlAttr xmlAttr : xmlAttrList) {
				String fName = "F_"
						+ xmlAttr.getBformatAttr().getFormatAttrId();
				String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
				if (tag == null || tag.length() == 0) {
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
					tag = XMLUtils.getValidTagName(fmtAttr.getName());
					tag = addShortNameToTag(tag, xmlAttr);
				}
				if (item != null) {
					CustomFormatAttrValue cfav = item.getItemMap().get(fName);

					List<String> attrValueList = getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					// The group element name comes from the association group of the first
					// attribute in the list. All attributes in one list are expected to belong to
					// the same group.
					if (assocName == null) {
						assocName = xmlAttr.getBformatAttr().getBassocGroup()
								.getName();
					}
					if (attrValueList != null
							&& maxList < attrValueList.size()) {
						maxList = attrValueList.size();
					}
					valueHash.put(tag, attrValueList);
				}
			}

			if (maxList != 0) {
				// / output each data
				for (int i = 0; i < maxList; i++) {
					// Each group element repeats the item's primary keys.
					pubXmlUtil.writeItemXml("<"
							+ XMLUtils.getValidTagName(assocName)
							+ ">", pubOutput, outputBuf, isBatchJob);
					outputItemPk(node, item, outputBuf, isBatchJob);

					pubXmlUtil.writeItemXml("<"
							+ EPIMConstants.XML_TAG_SEQUENCE_PIM + ">" + i
							+ "</" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">",
							pubOutput, outputBuf, isBatchJob);
					Iterator<String> valueIter = valueHash.keySet().iterator();
					while (valueIter.hasNext()) {
						String tag = valueIter.next();
						java.util.List<String> valueList = valueHash
								.get(tag);
						// An attribute with no list is dropped from every group element unless
						// null output is on.
						if (!pubSpecObj.isOutputNullAttrValue()
								&& valueList == null) {
							continue;
						}
						String value = null;
						if (valueList != null && i < valueList.size()) {
							value = valueList.get(i);
						}
						if (value == null || value.length() == 0) {
							value = outputValueForNull;
						}
						pubXmlUtil.writeItemXml(pubSpecObj, tag, value,
								null, pubOutput, outputBuf, isBatchJob);
					}
					pubXmlUtil.writeItemXml("</"
							+ XMLUtils.getValidTagName(assocName)
							+ ">", pubOutput, outputBuf, isBatchJob);
				}
			}
		}

		// The control attribute's value selects which dynamic attributes are written as name and
		// value pairs. The attribute map per dynamic association is loaded once and cached for the
		// life of this instance. A failed load is cached as an empty map.
		if (node.getDynControlAttr() != null
				&& node.getDynControlAttr().getBdynAssoc() != null) {
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
			if (dynamicAttrFNameHashByDynAssocId != null) {
				dynamicAttrFNameHash = dynamicAttrFNameHashByDynAssocId
						.get(node.getDynControlAttr().getBdynAssoc()
								.getDynAssocId());
			} else {
				dynamicAttrFNameHashByDynAssocId = new HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>>();
			}
			if (dynamicAttrFNameHash == null) {
				dynamicAttrFNameHash = profilef_
						.getOrderedDynAssocAttrInfoListMap(node
								.getDynControlAttr().getBdynAssoc(), bsession);
				if (dynamicAttrFNameHash == null) {
					dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
				}
				dynamicAttrFNameHashByDynAssocId.put(node
						.getDynControlAttr().getBdynAssoc().getDynAssocId(),
						dynamicAttrFNameHash);
			}

			if (item != null) {
				CustomFormatAttrValue controlCfav = item
						.getItemMap().get(
								"F_"
										+ node.getDynControlAttr()
												.getFormatAttrId());
				if (controlCfav != null
						&& controlCfav.getValue() != null
						&& controlCfav.getValue().length() != 0) {
					dynFmtAttrHash = dynamicAttrFNameHash
							.get(controlCfav.getValue());
				}
				if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0) {
					Iterator<String> dynIter = dynFmtAttrHash.keySet()
							.iterator();
					while (dynIter.hasNext()) {
						String fName = dynIter.next();
						String value = null;
						CustomFormatAttrValue dynCfav = item
								.getItemMap().get(fName);

						if (dynCfav == null) {
							if (!pubSpecObj.isOutputNullAttrValue()) {
								continue;
							}
						} else {
							value = dynCfav.getValue();
						}
						BformatAttr dynAttr = dynFmtAttrHash
								.get(fName);
						String name = dynAttr.getName();
						if (value == null || value.length() == 0) {
							value = outputValueForNull;
						}
						if ((value == null || value.length() == 0)
								&& !pubSpecObj.isOutputNullAttrValue()) {
							continue;
						}
						pubXmlUtil.writeItemXml("<dynamicAttr>",
								pubOutput, outputBuf, isBatchJob);
						pubXmlUtil
								.writeItemXml(
										"<attrName>" + StringUtils.forXML(name)
												+ "</attrName>", pubOutput, outputBuf, isBatchJob);
						pubXmlUtil
								.writeItemXml(
										"<attrValue>"
												+ StringUtils.forXML(value)
												+ "</attrValue>", pubOutput, outputBuf, isBatchJob);
						pubXmlUtil.writeItemXml("</dynamicAttr>",
								pubOutput, outputBuf, isBatchJob);
					}
				}
			}
		}
	}

	protected void clearOutputRecordHash() {
	}

	/**
	 * This method is to get the item according to node type and itemId.
	 * 
	 * @param repLinkrelInfoObj
	 *            The target container object get info from
	 *            @return PubItemInfoObj
	 */
	protected static PubItemInfoObj getItemInfo(
			PubRepLinkrelInfoObj repLinkrelInfoObj) {
		// isAccessory is never set, so this always returns the main item info, or null for null
		// input.
		boolean isAccessory = false;
		PubItemInfoObj itemInfo = null;
		if (repLinkrelInfoObj == null) {
			return null;
		}
		if (isAccessory) {
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		} else {
			itemInfo = repLinkrelInfoObj.getMainItem();
		}
		return itemInfo;
	}

	/**
	 * Output image data to XML file based on output control.
	 * 
	 * @param node
	 *            - the repo/node being output
	 * @param pubSpecObj
	 *            - the publication user specification object
	 * @param pubContext
	 *            - the publication context object
	 * @param item
	 *            - the item to output images for
	 */
	protected void outputImageData(PubRepLinkrelNode node,
			PubSpecObj pubSpecObj, BpubContext pubContext,
			CustomRepositoryItem item, PubDamInfo damInfo, String fullPathDirToZip,
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet, 
			StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		BlinkRelationship linkRelationship = node.getLinkToUse();

		if (node.getPubXmlAttrImageContextHash() != null && node
				.getPubXmlAttrImageContextHash().size() != 0) {
			// Links of sub type "0" or "2" get no images.
			if (linkRelationship != null
					&& (String.valueOf("0")
							.equals(linkRelationship.getSubTypeCode()) || String
							.valueOf("2").equals(
							linkRelationship.getSubTypeCode()))) {
				// no images are output for these link sub types
			} else {
				outputImage(node, pubSpecObj, pubContext, item, publication,
						damInfo, fullPathDirToZip, publicationDeatilItemIdSet, outputBuf, isBatchJob);
			}
		}
	}

	/**
	 * Output image data to XML file, either in a lower level or at the same
	 * level as the node.
	 * 
	 * @param node
	 *            - the repo/node being output
	 * @param pubSpecObj
	 *            - the publication user specification object
	 * @param item
	 *            - the item to output images for
	 */
	protected void outputImage(PubRepLinkrelNode node, PubSpecObj pubSpecObj,
			BpubContext pubContext, CustomRepositoryItem item, Bpublication publication,
			PubDamInfo damInfo, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		if (pubSpecObj.isImageInLowerLevel()) {
			outputImageInLowerLevel(node, pubSpecObj, pubContext, item,
					publication, damInfo, fullPathDirToZip,
					publicationDeatilItemIdSet, outputBuf, isBatchJob);
		} else {
			outputImageInSameLevel(node, pubSpecObj, pubContext, item,
					publication, damInfo, fullPathDirToZip,
					publicationDeatilItemIdSet, outputBuf, isBatchJob);
		}
	}

	/**
	 * Output image data to XML file based on output control. All the images
	 * will be in a lower level.
	 * 
	 * @param node
	 *            - the repo/node being output
	 * @param pubSpecObj
	 *            - the publication user specification object
	 * @param item
	 *            - the item to output images for
	 */
	protected void outputImageInLowerLevel(PubRepLinkrelNode node,
			PubSpecObj pubSpecObj, BpubContext pubContext,
			CustomRepositoryItem item, Bpublication publication,
			PubDamInfo damInfo, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		String shortName = node.getPubCmRepLinkrel().getShortName();
		String eleTag;

		logger.log(Level.INFO, "get image for " + shortName);
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
				.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		// getItemInfo tolerates null, so the null check after it is enough.
		if (repLinkrelInfoObj == null) {
			return;
		}

		if (node.getPubXmlAttrImageContextHash() != null
				&& node.getPubXmlAttrImageContextHash().size() != 0) {
			ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
			itemList.add(item);
			// The linked item list is narrowed to this one item before the lookup, so only its
			// images are loaded.
			itemInfo.setLinkedItemList(itemList);

			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj,
					pubContext, publication, damInfo, false,
					publicationDeatilItemIdSet, bsession);

			if (shortName.equals("this")) {
				shortName = node.getPubCmRepLinkrel().getBpubContextMapRep()
						.getShortName();
				if (shortName == null || shortName.length() == 0) {
					shortName = "this";
				}
			}
			boolean doneRoot = false;
			// The wrapper is the short name plus "image", for example "Productimage", or
			// "thisimage" when the context map has no short name.
			String imageRootTag = shortName + "image";
			List<PubImageObj> imageList = null;
			Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
			while (imageContextIter.hasNext()) {
				String imageContext = imageContextIter.next();
				HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node
						.getPubXmlAttrImageContextTypeHash().get(imageContext);
				HashMap<String,BpubXmlAttr> imageCaptionHash = node
						.getPubXmlAttrImageContextCaptionHash().get(imageContext);
				Set<String> imageCaptionSet = imageCaptionHash.keySet();

				imageList = null;
				if (itemInfo != null && itemInfo.getImageInfo() != null) {
					imageList = itemInfo.getImageInfo()
							.get(imageContext);
				}
				if (imageList == null || imageList.size() == 0) {
					logger.log(Level.INFO, "imageContext '" + imageContext
							+ "' has no images");
					continue;
				}
				logger.log(Level.INFO, "imageContext '" + imageContext
						+ "' has " + imageList.size() + " images");
				logger.log(Level.INFO, "imageList size = "
						+ (imageList == null ? 0 : imageList.size()));
				Iterator<PubImageObj> iter = imageList.iterator();
				while (iter.hasNext()) {
					PubImageObj pubImageObj = iter.next();
					if (pubImageObj == null || 
							pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
						continue;
					}

					if (doneRoot == false) {
						// The wrapper opens only at the first image with a file name, and closes
						// at the end only if it was opened.
						pubXmlUtil.writeItemXml("<" + imageRootTag + ">", pubOutput, outputBuf, isBatchJob);
						doneRoot = true;
					}
					String imageFile = "";
					Iterator<String> imageTypeIter = imageTypeHash
							.keySet().iterator();
					while (imageTypeIter.hasNext()) {
						String imageType = imageTypeIter.next();

						ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);
						Iterator<?> xmlAttrIter = xmlAttrList.iterator();
						while (xmlAttrIter.hasNext()) {
							BpubXmlAttr xmlAttr = (BpubXmlAttr) xmlAttrIter.next();

							// An attribute with a priority matches only images of that priority.
							// An attribute without one matches every image.
							if (xmlAttr.getImageContextPriority() != null
									&& !xmlAttr.getImageContextPriority()
											.toString().equals(pubImageObj.getPriority())) {
								continue;
							}

							String imageInputFilePath = null;
							String imageOutputFilePath = null;

							String imageTypeExt = null;
							if (damInfo != null
									&& damInfo.getImageTypeHash() != null
									&& damInfo.getImageTypeHash().get(imageType) != null) {

								HashMap<String,String> pathHash = damInfo
										.getImageTypeHash().get(imageType);
								imageInputFilePath = pathHash
										.get("inputAbsoluteFilePath");
								imageOutputFilePath = pathHash
										.get("outputRelativeFilePath");
								imageTypeExt = pathHash.get("type");
							}

							String fileName = pubImageObj.getFileName();
							// change the extension for the type
							if (imageTypeExt != null
									&& imageTypeExt.length() != 0) {
								// The file name gets the extension configured for the image type.
								// For example, with type "jpg", "a.tif" becomes "a.jpg", "photo"
								// without a dot becomes "photo.jpg", and "x.y.png" becomes
								// "x.y.jpg", because only the last dot counts.
								int dotPos = fileName.lastIndexOf(".");
								if (dotPos < 0) {
									dotPos = fileName.length();
								}
								fileName = fileName.substring(0, dotPos) + "."
										+ imageTypeExt;
							}
							String filePathName = fileName;
							// A backslash is appended to the output path unless it already ends in
							// either slash. For example, "images" plus "a.jpg" gives
							// "images\a.jpg", and "images/" gives "images/a.jpg".
							if (fileName != null && imageOutputFilePath != null) {
								if (!imageOutputFilePath.endsWith("\\")
										&& !imageOutputFilePath.endsWith("/")) {
									imageOutputFilePath += "\\";
								}
								filePathName = imageOutputFilePath + fileName;
							}

							eleTag = "file";
							imageFile += "<" + eleTag + " type=\"" + imageType
									+ "\">";
							imageFile += (fileName != null && fileName.length() != 0) ? StringUtils
									.forXML(filePathName)
									: outputValueForNull;
							imageFile += "</" + eleTag + ">";

							// Notify that damLinkrel image has been published
							pubUtil
									.storePublicationDetail(
											publication,
											(damInfo == null ? null
													: damInfo.getLinkRepo()
															.getMasterRepository()
															.getRepositoryId()),
											(damInfo == null ? null : damInfo
													.getLinkRepo()
													.getMasterRepository()
													.getName()),
											pubImageObj.getDamLinkItemId(),
											publicationDeatilItemIdSet, null,
											null, bsession);

							// Notify that damMaster image has been published
							pubUtil
									.storePublicationDetail(
											publication,
											(damInfo == null ? null
													: damInfo.getMasterRepo()
															.getMasterRepository()
															.getRepositoryId()),
											(damInfo == null ? null : damInfo
													.getMasterRepo()
													.getMasterRepository()
													.getName()),
											pubImageObj.getDamMasterItemId(),
											publicationDeatilItemIdSet, null,
											null, bsession);
							try {
								// A failed copy is logged and output continues. The XML already
								// names the file.
								pubUtil.copyImageFile(pubSpecObj,
										imageInputFilePath,
										imageOutputFilePath, imageType,
										fileName, fullPathDirToZip,
										outputImageSet, outputImagePathSet);
							} catch (Exception ex) {
								// log and continue with the next image
								pubUtil.writeLog(logFileWriter, ex.getMessage());
							}
						}
					}

					// all images of this result are collected, now output them
					// with the context info
					if (imageFile.length() != 0) {
						// Each image element repeats the item's primary keys.
						pubXmlUtil.writeItemXml("<image>", pubOutput, outputBuf, isBatchJob);

						outputItemPk(node, item, outputBuf, isBatchJob);

						pubXmlUtil.writeItemXml(imageFile, pubOutput, outputBuf, isBatchJob);

						if (imageCaptionSet != null
								&& imageCaptionSet.size() != 0) {
							// output image caption
							if (imageCaptionSet.contains(pubImageObj.getPriority())
									|| imageCaptionSet.contains("-100")) {
								// A caption is written when the caption set holds this image's
								// priority or the "-100" entry.
								eleTag = "caption";
								pubXmlUtil.writeItemXml("<" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
								pubXmlUtil
										.writeItemXml(
												pubImageObj.getCaption() != null
														&& pubImageObj
																.getCaption()
																.length() != 0 ? StringUtils
														.forXML(pubImageObj
																.getCaption())
														: outputValueForNull,
												pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
							}
						}

						eleTag = "context";
						pubXmlUtil.writeItemXml("<" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
						pubXmlUtil
								.writeItemXml(
										pubImageObj.getContext() != null
												&& pubImageObj.getContext()
														.length() != 0 ? StringUtils
												.forXML(pubImageObj.getContext())
												: outputValueForNull, pubOutput, outputBuf, isBatchJob);
						pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);

						eleTag = "priority";
						pubXmlUtil.writeItemXml("<" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
						pubXmlUtil.writeItemXml(pubImageObj.getPriority() != null
								&& pubImageObj.getPriority().length() != 0 ? pubImageObj
								.getPriority()
								: outputValueForNull, pubOutput, outputBuf, isBatchJob);
						pubXmlUtil.writeItemXml("</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);

						pubXmlUtil.writeItemXml("</image>", pubOutput, outputBuf, isBatchJob);
					}
				}
			}
			if (doneRoot) {
				pubXmlUtil.writeItemXml("</" + imageRootTag + ">", pubOutput, outputBuf, isBatchJob);
			}
		}
	}

	/**
	 * Output image data to XML file based on output control. The images will be
	 * at the same level as the node that the images are linked to
	 * 
	 * @param node
	 *            - the repo/node being output
	 * @param pubSpecObj
	 *            - the publication user specification object
	 * @param item
	 *            - the item to output images for
	 */
	protected void outputImageInSameLevel(PubRepLinkrelNode node,
			PubSpecObj pubSpecObj, BpubContext pubContext,
			CustomRepositoryItem item, Bpublication publication,
			PubDamInfo damInfo, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		String shortName = node.getPubCmRepLinkrel().getShortName();
		String eleTag;

		logger.log(Level.INFO, "get image for " + shortName);
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
				.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null) {
			return;
		}

		if (node.getPubXmlAttrImageContextHash() != null
				&& node.getPubXmlAttrImageContextHash().size() != 0) {
			ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj,
					pubContext, publication, damInfo, false,
					publicationDeatilItemIdSet, bsession);

			if (shortName.equals("this")) {
				shortName = node.getPubCmRepLinkrel().getBpubContextMapRep()
						.getShortName();
				if (shortName == null || shortName.length() == 0) {
					shortName = "this";
				}
			}
			Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
			while (imageContextIter.hasNext()) {
				String imageContext = imageContextIter.next();
				HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node
						.getPubXmlAttrImageContextTypeHash().get(imageContext);
				HashMap<String, BpubXmlAttr> imageCaptionHash = node
						.getPubXmlAttrImageContextCaptionHash().get(imageContext);
				List<PubImageObj> imageList = null;
				HashSet<String> doneCaptionSet = new HashSet<String>();
				if (itemInfo != null && itemInfo.getImageInfo() != null) {
					imageList = itemInfo.getImageInfo()
							.get(imageContext);
				}
				// No images still walks the image types, so empty tags can be written below.
				if (imageList == null || imageList.size() == 0) {
					logger.log(Level.INFO, "imageContext '" + imageContext
							+ "' has no images");
				}
				logger.log(Level.INFO, "imageContext '" + imageContext
						+ " imageList size = "
						+ (imageList == null ? 0 : imageList.size()));

				Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
				while (imageTypeIter.hasNext()) {
					String imageType = imageTypeIter.next();

					String imageFile = "";
					String fileName = "";
					ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash
							.get(imageType);
					Iterator<?> xmlAttrIter = xmlAttrList.iterator();
					while (xmlAttrIter.hasNext()) {
						BpubXmlAttr xmlAttr = (BpubXmlAttr) xmlAttrIter.next();

						if (imageList == null || imageList.size() == 0) {
							if (pubSpecObj.isOutputNullAttrValue()
									&& xmlAttr.getImageContextPriority() != null) {
								outputEmptyImageInSameLevel(xmlAttr, imageContext, imageType, imageCaptionHash, outputBuf, isBatchJob);
							}
							continue;
						}

						PubImageObj pubImageObj = null;
						boolean hasImage;
						boolean imageFound = false;
						Iterator<PubImageObj> iter = imageList.iterator();
						while (iter.hasNext()) {
							pubImageObj = iter.next();

							hasImage = true;
							if (pubImageObj == null 
									|| pubImageObj.getFileName() == null
									|| pubImageObj.getFileName().length() == 0) {
								hasImage = false;
								continue;
							}

							String filePathName = "";
							String imageInputFilePath = null;
							String imageOutputFilePath = null;
							if (hasImage) {
								if (xmlAttr.getImageContextPriority() != null
										&& !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
									continue;
								}
								imageFound = true;
								String imageTypeExt = null;
								if (damInfo != null
										&& damInfo.getImageTypeHash() != null
										&& damInfo.getImageTypeHash().get(imageType) != null) {

									HashMap<String,String> pathHash = damInfo
											.getImageTypeHash().get(imageType);
									imageInputFilePath = pathHash
											.get("inputAbsoluteFilePath");
									imageOutputFilePath = pathHash
											.get("outputRelativeFilePath");
									imageTypeExt = pathHash.get("type");
								}

								fileName = pubImageObj.getFileName();
								// change the extension for the type
								if (imageTypeExt != null
										&& imageTypeExt.length() != 0) {
									int dotPos = fileName.lastIndexOf(".");
									if (dotPos < 0) {
										dotPos = fileName.length();
									}
									fileName = fileName
											.substring(0, dotPos) + "."
											+ imageTypeExt;
								}
								filePathName = fileName;
								if (fileName != null
										&& imageOutputFilePath != null) {
									if (!imageOutputFilePath
											.endsWith("\\")
											&& !imageOutputFilePath
													.endsWith("/")) {
										imageOutputFilePath += "\\";
									}
									filePathName = imageOutputFilePath
											+ fileName;
								}
								eleTag = "file";
								imageFile += "<" + eleTag + " type=\""
										+ imageType + "\">";
								imageFile += (fileName != null && fileName
										.length() != 0) ? StringUtils
										.forXML(filePathName)
										: outputValueForNull;
								imageFile += "</" + eleTag + ">";
							}

							if (imageFile.length() != 0
									|| pubSpecObj.isOutputNullAttrValue()) {
								eleTag = xmlAttr.getColumnAlias();
								if (eleTag == null || eleTag.length() == 0) {
									// The default tag is "<context>_<type>_Image<priority>", for
									// example "Main_Thumb_Image1". It is then prefixed with the
									// short name.
									eleTag = ((pubImageObj.getContext() == null ? ""
											: pubImageObj.getContext()
													+ "_"))
											+ imageType
											+ "_Image"
											+ (pubImageObj.getPriority() == null ? ""
													: (pubImageObj
															.getPriority()));

									eleTag = addShortNameToTag(eleTag,
											xmlAttr);
								}

								eleTag = XMLUtils.getValidTagName(eleTag);
								pubXmlUtil.writeItemXml("<" + eleTag + ">"
										+ StringUtils.forXML(filePathName) + "</"
										+ eleTag + ">", pubOutput, outputBuf, isBatchJob);

								// output caption
								if (imageCaptionHash != null
										&& imageCaptionHash.size() != 0) {
									// The caption comes from the attribute for this priority, or
									// from the "-100" entry otherwise. It is written once per
									// priority within an image context.
									BpubXmlAttr captionXmlAttr = imageCaptionHash
											.get(pubImageObj.getPriority());
									if (captionXmlAttr == null) {
										captionXmlAttr = imageCaptionHash
												.get("-100");
									}
									if (captionXmlAttr != null
											&& !doneCaptionSet.contains(pubImageObj.getPriority())) {
										eleTag = captionXmlAttr
												.getColumnAlias();
										if (eleTag == null
												|| eleTag.length() == 0) {
											eleTag = ((pubImageObj
													.getContext() == null ? ""
													: pubImageObj
															.getContext()))
													+ "_image_Caption_"
													+ (pubImageObj.getPriority() == null ? ""
															: (pubImageObj
																	.getPriority()));
											eleTag = addShortNameToTag(
													eleTag,
													captionXmlAttr);
										}
										String caption = (pubImageObj
												.getCaption() != null && pubImageObj
												.getCaption().length() != 0) ? pubImageObj
												.getCaption()
												: outputValueForNull;
										eleTag = XMLUtils
												.getValidTagName(eleTag);
										pubXmlUtil.writeItemXml("<"
												+ eleTag + ">"
												+ StringUtils.forXML(caption)
												+ "</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
										doneCaptionSet.add(pubImageObj.getPriority());
									}
								}
							}
							if (hasImage) {
								// Notify that damLinkrel image has been
								// published
								pubUtil
										.storePublicationDetail(
												publication,
												
												(damInfo == null ? null : damInfo
														.getLinkRepo()
														.getMasterRepository()
														.getRepositoryId()),
												(damInfo == null ? null : damInfo
														.getLinkRepo()
														.getMasterRepository()
														.getName()),
												pubImageObj.getDamLinkItemId(),
												publicationDeatilItemIdSet,
												null, null, bsession);

								// Notify that damMaster image has been
								// published
								pubUtil
										.storePublicationDetail(
												publication,
												(damInfo == null ? null : damInfo
														.getMasterRepo()
														.getMasterRepository()
														.getRepositoryId()),
												(damInfo == null ? null : damInfo
														.getMasterRepo()
														.getMasterRepository()
														.getName()),
												pubImageObj.getDamMasterItemId(),
												publicationDeatilItemIdSet,
												null, null, bsession);
								try {
									pubUtil
											.copyImageFile(pubSpecObj,
													imageInputFilePath,
													imageOutputFilePath,
													imageType, fileName,
													fullPathDirToZip,
													outputImageSet,
													outputImagePathSet);
								} catch (Exception ex) {
									// log and continue with the next image
									pubUtil.writeLog(logFileWriter, ex.getMessage());
								}
							}
						}
						// An attribute with no matching image gets empty tags only when null
						// output is on.
						if (pubSpecObj.isOutputNullAttrValue() && !imageFound) {
							outputEmptyImageInSameLevel(xmlAttr, imageContext, imageType, imageCaptionHash, outputBuf, isBatchJob);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes empty image and caption tags for an image attribute that has no
	 * image.
	 */
	protected void outputEmptyImageInSameLevel(BpubXmlAttr xmlAttr, 
			String imageContext,
			String imageType,
			HashMap<String, BpubXmlAttr> imageCaptionHash,
			StringBuffer outputBuf, boolean isBatchJob) throws Exception {
		// The default tag, such as "Main_Thumb_Image1", uses the image context passed in.
		String eleTag = xmlAttr.getColumnAlias();
		if (eleTag == null || eleTag.length() == 0) {
			eleTag = imageContext + "_" + imageType + "_"
			+ "Image" + xmlAttr.getImageContextPriority();

			eleTag = addShortNameToTag(eleTag, xmlAttr);
		}

		eleTag = XMLUtils.getValidTagName(eleTag);
		pubXmlUtil.writeItemXml("<" + eleTag + ">"
				+ "</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);

		// output caption
		if (imageCaptionHash != null && imageCaptionHash.size() != 0) {
			BpubXmlAttr captionXmlAttr = imageCaptionHash
					.get(xmlAttr.getImageContextPriority() == null ? null : xmlAttr.getImageContextPriority().toString());
			if (captionXmlAttr == null) {
				captionXmlAttr = imageCaptionHash.get("-100");
			}
			if (captionXmlAttr != null) {
				eleTag = captionXmlAttr.getColumnAlias();
				if (eleTag == null || eleTag.length() == 0) {
					eleTag = imageContext
							+ "_image_Caption_"
							+ xmlAttr.getImageContextPriority();

					eleTag = addShortNameToTag(eleTag,
							xmlAttr);
				}
				eleTag = XMLUtils.getValidTagName(eleTag);
				pubXmlUtil.writeItemXml("<" + eleTag + ">"
						+ "</" + eleTag + ">", pubOutput, outputBuf, isBatchJob);
			}
		}
	}

	/**
	 * Prefixes the tag with the short name of the attribute's link
	 * relationship or context map repository.
	 */
	protected static String addShortNameToTag(String eleTag,
			BpubXmlAttr xmlAttr) {
		// The attribute's context map repository must be set. The link short name is preferred
		// over the context map's short name.
		if (eleTag == null || xmlAttr == null) {
			return eleTag;
		}
		BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
		if (pubContext == null) { return eleTag; }
		String shortName = null;
		if (xmlAttr.getBpubCmRepLinkrel() != null) {
			shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
		} else {
			shortName = xmlAttr.getBpubContextMapRep().getShortName();
		}
		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag,
				pubContext);
		return eleTag;
	}

	/**
	 * Prefixes the tag with the short name of the node's link relationship.
	 */
	protected static String addShortNameToTag(String eleTag,
			PubRepLinkrelNode node, BpubContext pubContext) {
		// A node without a link passes a null short name to the prefixing.
		if (eleTag == null || node == null) {
			return eleTag;
		}

		String shortName = null;
		if (node.getPubCmRepLinkrel() != null) {
			shortName = node.getPubCmRepLinkrel().getShortName();
		}
		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag,
				pubContext);
		return eleTag;
	}

	/**
	 * Sub class can override this method to do a custom call out after
	 * publication
	 * @param pubSpecObj
	 *            the user's input specification for the publication job
	 * @param pubContext
	 *            the current Publication Context of which this XML is built
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void doCustomCallout(PubSpecObj pubSpecObj,
			BpubContext pubContext, BjobHistory publishHistoryVO) throws Exception {}

	/**
	 * This method is to check if the jobs has been aborted
	 * 
	 * @return jobAborted - The flag indicating if the job has been aborted by
	 *         the user
	 */
	@Override
	public boolean isJobAborted() {
		return jobAborted;
	}

	/**
	 * This method is to set the job aborted flag for this job
	 * 
	 * @param jobAborted
	 *            - The flag indicating if the job is aborted by user
	 */
	protected void setJobAborted(boolean jobAborted) {
		this.jobAborted = jobAborted;
	}

	/**
	 * Splits the value of a repeatable attribute into its single values.
	 * Returns null if there is no value.
	 */
	protected static List<String> getRepeatableAttrData(
			CustomFormatAttrValue cfa, BformatAttr fmtAttr) {
		Vector<String> valList = null;

		if (cfa == null || cfa.getValue() == null
				|| cfa.getValue().trim().length() == 0 || fmtAttr == null) {
			// no data to parse, return null, which will indicate no data
		} else {
			// A missing separator is set to "," on the format attribute itself, so later calls on
			// the same attribute see ",". Double quotes are passed as the text qualifier.
			if (fmtAttr.getRepeatSeparator() == null
					|| fmtAttr.getRepeatSeparator().length() == 0) {
				fmtAttr.setRepeatSeparator(",");
			}
			String textQualifier = "\"";

			boolean isHierarchy = false;
			if (fmtAttr.getHierarchyInd() != null
					&& fmtAttr.getHierarchyInd().intValue() == 1) {
				isHierarchy = true;
			}

			valList = StringUtils.parseString(cfa
					.getValue(), fmtAttr.getRepeatSeparator(),
					textQualifier, isHierarchy, true);
		}
		return valList;
	}

	/**
	 * This method is to output the print hierarchy code tree up to the given
	 * max level
	 * 
	 * @param attrValueCodeSetHash
	 *            the hash of attribute value to the code set detail tree for
	 *            that attribute value
	 * @param maxCodeLevel
	 *            The target maxCodeLevel you want to digging to
	 * @param printNullTag
	 *            indicate if printing empty tag
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void outputPrintHierarchyFromSavedSet(
			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
			int maxCodeLevel, boolean printNullTag) throws Exception {
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0) {
			return;
		}
		// build the code set tree from the code paths
		HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> codeSetHash = new HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>();
		// Paths sharing a prefix merge only when their BcodeSetDetail objects are equal as map
		// keys. For example, [A,B] and [A,C] give A with children B and C. Sibling order follows
		// HashMap order.
		HashSet<String> idPathSet = new HashSet<String>();
		Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator();
		while (iter.hasNext()) {
			ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
			String idPath = "";
			HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> treeHash = codeSetHash;
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> child = (HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>>) treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail,HashMap<BcodeSetDetail,?>> ();
					treeHash.put(codeDetail, child);
				}
				idPath += "C" + codeDetail.getCodeSetDetailId();
				treeHash = child;
			}
			idPathSet.add(idPath);
		}

		// The hierarchy is flushed so it reaches the output before the items.
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
				pubOutput);
		printCodeSetTree(codeSetHash, null, 0, maxCodeLevel,
				printNullTag, idPathSet, null);
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
				pubOutput);
		pubXmlUtil.flushXml(pubOutput);
	}
	
	/**
	 * Writes a level of the code set tree and recursively its children.
	 * 
	 * @param codeSetHash
	 *            Hash of nodes in the code tree
	 * @param idPath
	 *            The String which holds info of user path so far
	 * @param codeLevel
	 *            The current level in the tree being processed
	 * @param maxCodeLevel
	 *            The maximum code level allowed to process
	 * @param printNullTag
	 *            print empty tag if true
	 * @param idPathMapOrSet
	 *            the id paths, as map or set, for which an empty sub node is
	 *            written
	 * @param parentCodeName
	 *            the code of the parent node
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void printCodeSetTree(HashMap<?,?> codeSetHash,
			String idPath, int codeLevel,
			int maxCodeLevel, boolean printNullTag, Object idPathMapOrSet, String parentCodeName) throws Exception {
		String tag = null;
		// An empty level writes placeholder elements only while printNullTag is set and codeLevel
		// is below maxCodeLevel. Each placeholder repeats the parent's name and uses the parent
		// path as both id and parent id. For example, with maxCodeLevel 3, a leaf at level 1 gets
		// one empty SubCategory_2.
		if (codeSetHash == null || codeSetHash.size() == 0) {
			if (codeLevel >= maxCodeLevel || !printNullTag) {
				return;
			}
			if (codeLevel == 0) {
				tag = "Category";
				idPath = "";
			} else {
				tag = "SubCategory_" + codeLevel;
			}
			pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">"
					+ outputValueForNull + "</" + EPIMConstants.XML_TAG_SORT + ">",
					pubOutput);
			if (parentCodeName == null || parentCodeName.length()==0) {
				parentCodeName = outputValueForNull;
			}
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">"
					+ StringUtils.forXML(parentCodeName) + "</"
					+ EPIMConstants.XML_TAG_NAME + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + idPath
					+ "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">"
					+ idPath + "</" + EPIMConstants.XML_TAG_PARENT_ID + ">",
					pubOutput);
			printCodeSetTree(null, idPath, codeLevel + 1, maxCodeLevel,
					printNullTag, idPathMapOrSet, parentCodeName);
			pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
			return;
		}
		Long sequence = null;
		String code = null;
		Long codeSetDetailId = null;
		HashMap<?,?> nextLevelCode = null;
		Iterator<?> iter = codeSetHash.keySet().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();

			if (obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail) obj;
				sequence = codeDetail.getSequenceNum();
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				nextLevelCode = (HashMap<?,?>) codeSetHash.get(codeDetail);			
			} else if (obj instanceof CodeSetDetailObject) {
				CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) obj;
				sequence = codeDetailObj.getSequenceNum();
				code = codeDetailObj.getCode();
				codeSetDetailId = codeDetailObj.getCodeSetDetailId();
				nextLevelCode = (HashMap<?,?>) codeSetHash.get(codeDetailObj);
				// Only CodeSetDetailObject nodes fall back to the parent's name when their code is
				// empty. BcodeSetDetail nodes keep the empty code.
				if (code == null || code.length()==0) {
					code = parentCodeName;
				}
			}
			
			// Level 0 always restarts the path at "", so top-level ids are just "C<id>" and carry
			// no parent id element.
			if (codeLevel == 0) {
				tag = "Category";
				idPath = "";
			} else {
				tag = "SubCategory_" + codeLevel;
			}
			// Ids are built down the tree by appending "C" and the detail id to the parent's path.
			// For example, a top node with id 5 gets "C5", and its child with id 9 gets "C5C9"
			// with parent id "C5". The format must stay identical to SubCategory_ID in the item
			// output.
			String id = idPath + "C" + codeSetDetailId;
			pubXmlUtil.writeXml("<" + tag + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">"
					+ sequence + "</" + EPIMConstants.XML_TAG_SORT + ">", pubOutput);
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">"
					+ StringUtils.forXML(code) + "</" + EPIMConstants.XML_TAG_NAME
					+ ">", pubOutput);
			pubXmlUtil.writeXml(
					"<" + EPIMConstants.XML_TAG_ID + ">" + id + "</"
							+ EPIMConstants.XML_TAG_ID + ">", pubOutput);
			if (codeLevel != 0) {
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">"
						+ idPath + "</" + EPIMConstants.XML_TAG_PARENT_ID + ">",
						pubOutput);
			}
			// A node that has children also gets an extra SubCategory_<level+1> element when its
			// own path appears among the given paths: a product hash in the file map, or an entry
			// in the id path set. That element carries the node's name and uses its id as both id
			// and parent id, so products whose path ends at an inner node still have a sub level
			// carrying that id. Leaves never get one.
			boolean printEmptyNode = false;
			if (nextLevelCode == null || nextLevelCode.size() == 0) {
				// leaf node: no empty sub node
			} else if (idPathMapOrSet == null) {
				// don't need to print empty node
			} else {
				if (idPathMapOrSet instanceof LinkedHashMap) {
					/* map of id path to the products of that path */
					LinkedHashMap<?,?> prodPKHash = (LinkedHashMap<?,?>) idPathMapOrSet;
					LinkedHashMap<?,?> prodHash = (LinkedHashMap<?,?>) prodPKHash.get(id);	
					if (prodHash != null) {
						printEmptyNode = true;
					}
				} else if (idPathMapOrSet instanceof HashSet) {
					/* this apply to HashSet of IdPath */
					HashSet<?> idPathSet = (HashSet<?>) idPathMapOrSet;
					if (idPathSet.contains(id)) {
						printEmptyNode = true;
					}
				}
			}
			if (printEmptyNode) {
				String emptyTag = "SubCategory_" + (codeLevel + 1);
				pubXmlUtil.writeXml("<" + emptyTag + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_SORT + ">"
						+ outputValueForNull + "</" + EPIMConstants.XML_TAG_SORT
						+ ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_NAME + ">"
						+ StringUtils.forXML(code)
						+ "</" + EPIMConstants.XML_TAG_NAME + ">", pubOutput);
				pubXmlUtil
						.writeXml("<" + EPIMConstants.XML_TAG_ID + ">" + id
								+ "</" + EPIMConstants.XML_TAG_ID + ">", pubOutput);
				pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PARENT_ID + ">"
						+ id + "</" + EPIMConstants.XML_TAG_PARENT_ID + ">",
						pubOutput);
				pubXmlUtil.writeXml("</" + emptyTag + ">", pubOutput);
			}

			printCodeSetTree(nextLevelCode, id,
					codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet, code);

			pubXmlUtil.writeXml("</" + tag + ">", pubOutput);
		}
	}

	/**
	 * This method is to output the print hierarchy from file, child nodes are
	 * built out of information in prodHash
	 * 
	 * @param printHier
	 *            The hash of print hierarchy code sets
	 * @param maxCodeLevel
	 *            The target maxCodeLevel you want to digging to
	 * @param printNullTag
	 *            indicate if printing empty tag
	 * @param prodPKHash
	 *            a collection of hash of child nodes
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void outputPrintHierarchyFromFile(LinkedHashMap<?,?> printHier,
			int maxCodeLevel, boolean printNullTag,
			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash)
			throws Exception {
		// The file map of id paths to products decides which nodes get an empty sub level.
		if (printHier != null && printHier.size() != 0) {
			pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
					pubOutput);
			printCodeSetTree(printHier, null, 0, maxCodeLevel,
					printNullTag, prodPKHash, null);
			pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
					pubOutput);
		}
		return;
	}

	/**
	 * Groups the data of an item by the short names of the linked nodes and
	 * fills the linked item lists of the nodes below the root node.
	 * 
	 * @param item
	 *            The item to traverse
	 * @param rootNode
	 *            The root node of the publication model
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item,
			boolean attrDataIncluded,
			HashMap<Long,CustomRepositoryItem> itemCache,
			PubRepLinkrelNode rootNode, Bpublication publication,
			boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet, 
			Long codeSetDetailId, String nodeValue, 
			HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet, Bsession bsession) throws CatalogException, Exception {
		if (rootNode == null) {
			return;
		}

		if (item != null && item.getItemMap() != null
				&& item.getItemMap().size() != 0) {
			String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
			String shortName, attrFName;

			// Hash of items keyed by short name, each holding the attributes
			// of that node
			HashMap<String,CustomRepositoryItem> itemHash = new HashMap<String,CustomRepositoryItem>();
			Iterator<String> iter = item.getItemMap().keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.startsWith("F_")) {
						pubUtil.addAttrDataToHash(itemHash, rootShortName, key,
						 item.getItemMap().get(key));
				} else {
					// key is "<linkId>:<attrFName>"
					String[] linkIdToAttr = key.split(":");
					// Keys other than "F_" have the form "<linkId>:<attrFName>", for example
					// "L_7:ITEM_ID". Only the first two parts count. An unknown link id gives a
					// null short name.
					if (linkIdToAttr.length > 1) {
						shortName = linkIdToShortNameHash
								.get( linkIdToAttr[0]);
						attrFName = linkIdToAttr[1];
						pubUtil.addAttrDataToHash(itemHash, shortName,
								attrFName, item.getItemMap()
										.get(key));
					}
				}
			}

			CustomRepositoryItem rootItem = itemHash.get(rootShortName);
			// Without attribute data, the root item is taken from the per-item cache or loaded
			// once, and it replaces the grouped one.
			if (!attrDataIncluded) {
				Long itemId = item.getItemId();
				rootItem = itemCache.get(itemId);
				if (rootItem == null) {
					rootItem = rdf_.getItem(itemId,
							rootNode.getLinkedRepo(), bsession);
					itemCache.put(itemId, rootItem);
				}
				itemHash.put(rootShortName, rootItem);
			}
			rootItem.setItemId(item.getItemId());
			rootItem.setRepositoryId(rootNode.getLinkedRepo()
					.getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(rootItem.getItemId());

			if (rootNode.getParentLinkNodeList() != null) {
				Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList()
						.iterator();
				while (nodeIter.hasNext()) {
					PubRepLinkrelNode node = nodeIter.next();
					setupItemDataFromRepoInXml(node, rootItem.getItemId(),
							itemHash, attrDataIncluded, itemCache);
				}
			}
		} else {
			// An item with no data clears the root node's item info instead.
			pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
		}
	}

	/**
	 * Adds the item of a node to the linked item list of its parent item and
	 * recursively does the same for the child nodes.
	 * 
	 * @param node
	 *            The pub repository linkrel node currently being processed
	 * @param rootItemId
	 *            The item id of the parent item
	 * @param itemHash
	 *            The items keyed by node short name
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void setupItemDataFromRepoInXml(PubRepLinkrelNode node,
			Long rootItemId,
			HashMap<String,CustomRepositoryItem> itemHash,
			boolean attrDataIncluded,
			HashMap<Long,CustomRepositoryItem> itemCache) throws Exception {
		if (node == null) {
			return;
		}
		CustomRepositoryItem curItem = null;
		String shortName = node.getPubCmRepLinkrel().getShortName();
		curItem = itemHash.get(shortName);

		// An item id that is null or has int value 0 counts as no linked item, and that node's
		// children are skipped too.
		if (curItem != null
				&& (curItem.getItemId() != null && curItem.getItemId().intValue() != 0)) {// is not parentless relationship
			if (!attrDataIncluded) {
				Long itemId = curItem.getItemId();
				curItem = itemCache.get(itemId);
				if (curItem == null) {
					curItem = rdf_.getItem(itemId,
							node.getLinkedRepo(), bsession);
					itemCache.put(itemId, curItem);
				}
			}

			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
					.get(shortName);
			if (repLinkrelInfoObj == null) {
				return;
			}
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
					false);
			if (itemInfo == null) {
				return;
			}

			if (itemInfo.getLinkedItemListHash() == null) {
				itemInfo.setLinkedItemListHash(new HashMap<Long,LinkedHashSet<CustomRepositoryItem>>());
			}
			// Linked items are keyed by the parent item id. The LinkedHashSet keeps insertion
			// order and drops items equal to one already present.
			LinkedHashSet<CustomRepositoryItem> itemList = itemInfo
					.getLinkedItemListHash().get(rootItemId);
			if (itemList == null) {
				itemList = new LinkedHashSet<CustomRepositoryItem>();
				itemInfo.getLinkedItemListHash().put(rootItemId, itemList);
			}
			if (!itemList.contains(curItem)) {
				itemList.add(curItem);
				curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode()
						.getLinkedRepo().getMasterRepository()
						.getRepositoryId());
				publishedItemIdSet.add(curItem.getItemId());
			}

			if (node.getParentLinkNodeList() != null) {
				Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator();
				while (nodeIter.hasNext()) {
					PubRepLinkrelNode parentNode = nodeIter.next();
					setupItemDataFromRepoInXml(parentNode, curItem
							.getItemId(), itemHash, attrDataIncluded,
							itemCache);
				}
			}
		}
	}

	/**
	 * This is to check if all children nodes have items after filtered
	 * 
	 * @param parentNode
	 *            The parentNode to check child node for
	 * @param parentItemId
	 *            The item's Id of the parent node
	 * @return hasItem -- If the parent node has item
	 */
	protected boolean filteredNodeHasItem(PubRepLinkrelNode parentNode,
			Long parentItemId) {
		// Node rules, in order: no children passes. The first child without link info or item info
		// passes. A filtered child with no linked items at all fails. A child with no items for
		// this parent fails only if it has a filter. Otherwise the item passes if any child item
		// passes recursively. Only when no child node passes does it return false.
		if (parentNode.getParentLinkNodeList() == null
				|| parentNode.getParentLinkNodeList().size() == 0) {
			return true;
		}

		Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator();
		while (iter.hasNext()) {
			PubRepLinkrelNode node = iter.next();
			PubRepLinkrelInfoObj repLinkrelInfoObj;

			String shortName = node.getPubCmRepLinkrel().getShortName();
			repLinkrelInfoObj = repLinkRelInfoHash
					.get(shortName);
			if (repLinkrelInfoObj == null) {
				return true;
			}
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
					false);
			if (itemInfo == null) {
				return true;
			}

			if ((itemInfo.getLinkedItemListHash() == null || itemInfo
					.getLinkedItemListHash().size() == 0)
					&& pubUtil.nodeHasFilterCondition(node)) {
				return false;
			}

			LinkedHashSet<CustomRepositoryItem> itemList = null;
			if (itemInfo.getLinkedItemListHash() != null) {
				itemList = itemInfo
						.getLinkedItemListHash().get(
								parentItemId);
			}
			// a child node without items of this parent decides by its filter
			if (itemList == null || itemList.size() == 0) {
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				} else {
					return true;
				}
			}

			Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
			while (itemIter.hasNext()) {
				CustomRepositoryItem item = itemIter.next();
				if (filteredNodeHasItem(node, item.getItemId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method will write the PK data to XML file
	 * 
	 * @param node
	 *            The node that specify PK info
	 * @param item
	 *            The item holds PK data
	 * @throws Exception
	 *             For any unhandled exception during processing
	 */
	protected void outputItemPk(PubRepLinkrelNode node,
			CustomRepositoryItem item)
			throws Exception {
		outputItemPk(node, item, null, false);
	}

	/**
	 * Writes the PK data to the item buffer in a batch job, or to the XML file otherwise.
	 */
	private void outputItemPk(PubRepLinkrelNode node,
			CustomRepositoryItem item, StringBuffer outputBuf, boolean isBatchJob)
			throws Exception {
		// this method writes the <pkN> tags to xml
		String shortName = node.getPubCmRepLinkrel().getShortName();
		MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
		if (repoObj != null) {
			HashMap<Long,BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
			if (pkFmtAttrMap != null) {
				// Primary keys are numbered from 1 to the map size. A missing number or value is
				// written as outputValueForNull.
				for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
					BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
					String value = null;
					if (fmtAttr != null) {
						CustomFormatAttrValue cfav = item
								.getItemMap().get(
										"F_" + fmtAttr.getFormatAttrId());
						if (cfav != null) {
							value = cfav.getValue();
						}
					}
					if (value == null || value.length() == 0) {
						value = outputValueForNull;
					}
					// The tag is XML_TAG_PK, then the index, then the short name, for example
					// XML_TAG_PK followed by "2Sku".
					String tag = EPIMConstants.XML_TAG_PK + i + shortName;
					pubXmlUtil.writeItemXml("<" + tag + ">"
							+ StringUtils.forXML(value) + "</" + tag
							+ ">", pubOutput, outputBuf, isBatchJob);
				}
			}
		}
	}

	/**
	 * Reads the linked item ids of the main items from the given results
	 * table and sets up the item data for each row.
	 */
	@SuppressWarnings("resource")
	protected void setupItemDataFromMultiRepoInTable(String tableName,
			HashMap<Long,CustomRepositoryItem> itemCache,
			PubRepLinkrelNode rootNode, Bpublication publication,
			HashSet<Long> publicationDeatilItemIdSet, HashMap<String, String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet, BuserPreference convertedUserPref,
			Bsession bsession) throws CatalogException, Exception {
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String colNameStr = "item_id";
			HashMap<Long,String> colNameHash = new HashMap<Long,String>();
			
			// Each user preference level adds a "link<linkRelationshipId>_item_id" column holding
			// the linked item id.
			if (convertedUserPref != null 
					&& convertedUserPref.getBuserPrefLevels() != null
					&& convertedUserPref.getBuserPrefLevels().size() != 0) {
				Iterator<?> iter = convertedUserPref.getBuserPrefLevels().iterator();
				while (iter.hasNext()) {
					BuserPrefLevel level = (BuserPrefLevel) iter.next();
					String col = "link"+level.getBlinkRelationship().getLinkRelationshipId()+"_item_id"; 
					colNameStr += "," + col;
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId()
							, col);
				}
			}
			
			String query = "SELECT * from " + tableName;
			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();
			while (rs.next()) {
				CustomRepositoryItem customItem = new CustomRepositoryItem();
				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);
				HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
				String textValue = null;
		
				Iterator<Long> iter = colNameHash.keySet().iterator();
				while (iter.hasNext()) {
					Long linkId = iter.next();
					String col = colNameHash.get(linkId);
					// getInt returns 0 for SQL NULL, so wasNull tells a missing link from a real
					// value. A missing link becomes "".
					int intVal = rs.getInt(col);
					if (!rs.wasNull()) { // must use this to check for null with
						textValue = String.valueOf(intVal);
					} else {
						textValue = "";
					}
					String value = textValue;
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(
							linkedItemIDName, value);
					itemMap.put(linkedItemIDName, formatAttrValue);
				}
				customItem.setItemMap(itemMap);

				pubUtil.clearItemInfo(repLinkRelInfoHash);
				// Each row is set up as its own main item, without attribute data, so full items
				// come through itemCache.
				setupItemDataFromMultiRepoInXml(customItem, false, itemCache,
						rootNode, publication, false,
						publicationDeatilItemIdSet, null, null,
						linkIdToShortNameHash, publishedItemIdSet, bsession);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The result set and statement are closed even on error. The connection is closed only
			// if it was opened locally, and close errors are ignored.
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
	}
}
