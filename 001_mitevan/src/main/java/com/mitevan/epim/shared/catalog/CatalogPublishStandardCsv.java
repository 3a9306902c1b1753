/*
 * Publishes catalog items as CSV rows, writing one output file and table per split value, and
 * keeps each job's shared state in the PublishJobSetting registry under the job id. publishData
 * registers fresh per-job maps and sets, then takes items from one of three sources: an input
 * file, a publication hierarchy, or a saved set or text search. The file and hierarchy sources
 * process items right away. The saved-set source only queues item-id batches as JMS messages;
 * publishDataBatch later reloads the job state on each worker, and finalizeMultiThread runs the
 * callouts and closes the outputs. Each item goes through processMainItem and OutputRecordData,
 * then getOutputDataLine walks the link-relationship node tree to fill the column maps, and
 * outputDataLine writes the row.
 */
package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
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
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * The standard CSV version of the catalog publish.
 */
public class CatalogPublishStandardCsv {

  /**
   * Component key passed as the first argument of every CatalogException raised in this class.
   */
  protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";
  /**
   * Static, so it is shared by every instance. outputDataLine holds it while it finds or creates
   * the PubOutput for a split value, so concurrent batch workers of a job create one output per
   * split value.
   */
  private static final Object lock = new Object();
  protected Locale locale = Locale.US;
  /**
   * All three encodings read the same "default.encoding" setting and fall back to US-ASCII when it
   * is unset.
   */
  protected String inputEncoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
  protected String logEncoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
  protected String defaultEncoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
  /**
   * The facades and helpers below are process-wide singletons, or one shared PubUtil, used by
   * every instance and every job.
   */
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
  protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
  protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
  protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();
  /**
   * Per-job registry keyed by job id: publishData stores state here, and the batch and finalize
   * methods read it back, which lets separate instances work on one job.
   */
  protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
  protected static PubUtil pubUtil = new PubUtil();

  /**
   * Session passed to every facade and PubUtil call and used to localise messages.
   */
  private Bsession bsession;
  /**
   * Link-relationship info keyed by linkrel short name; it holds the current item data for each
   * node. In batch mode each instance builds its own copy from the job-level map.
   */
  private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
  /**
   * Output files and tables keyed by split value, with "" for the unsplit main output. publishData
   * registers it under the job id, so all batch workers of the job write into the same map.
   */
  private HashMap<String, PubOutput> outputTableAndFileHash = null;
  private PrintWriter logFileWriter = null;
  private CsvWriter recordCsvLogWriter = null;
  /**
   * Passed to pubUtil.copyImageFile on every image copy.
   */
  private HashSet<String> outputImageSet = null;
  private HashSet<String> outputImagePathSet = null;
  /**
   * publishData creates these three sets and registers them with jobSetting. Batch workers reload
   * the same set objects, and checkUnpublishedItems reads them at finalization.
   */
  private HashSet<Long> publishedItemIdSet = null;
  private HashSet<Long> unpublishedItemIdSet = null;
  private HashSet<Long> inputMainItemIdSet = null;
  /**
   * Ordered dynamic format attributes keyed by split value, filled when a node's split flag is
   * set; cached for the whole job.
   */
  private HashMap<String, LinkedHashMap<String, BformatAttr>> dynFmtAttrIdHash = null;
  /**
   * Ordered non-static format attributes keyed by linkrel short name, filled for nodes that have a
   * dynamic control attribute but do not split files.
   */
  private HashMap<String, LinkedHashMap<String, BformatAttr>> dynFmtAttrIdForNodeHash = null;
  /**
   * Column order shared by the header and every data row; both loops walk this list, so rows line
   * up with headers only while it stays the same for the job.
   */
  private ArrayList<BpubXmlAttr> outputColumnOrder = null;
  /**
   * Set by each abort check; once true, the publish loops return early.
   */
  private boolean jobAborted = false;
  PrintWriter tableInfoFileWriter = null;

  /**
   * The writers given here are replaced by the job's registered writers when publishDataBatch or
   * finalizeMultiThread runs on this instance.
   */
  public CatalogPublishStandardCsv(PrintWriter logFileWriter, CsvWriter recordCsvLogWriter, Bsession bsession) {
    this.bsession = bsession;
    this.logFileWriter = logFileWriter;
    this.recordCsvLogWriter = recordCsvLogWriter;
  }
  /**
   * <p>
   * The publish data function
   *
   * @param pubContext
   * @param rootRepositoryObj
   * @param pendingDateTextSearchConfig
   * @param publication
   * @param publishInputFQName the input file name. If it is empty, the items are taken from the
   *                 publication hierarchy or, without a hierarchy, from the savedSet / textSearchConfig.
   * @param pubSpecObj
   * @param damInfo
   * @param publishFileName
   * @param fullPathDirToZip
   * @param publicationDeatilItemIdSet
   * @param userRepoTypeInd
   * @param publishHistoryVO
   * @param pubToatl
   * @param outputBuf
   * @return the root node of the job
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public PubRepLinkrelNode publishData(BpubContext pubContext,
      MasterRepositoryObject rootRepositoryObj,
      BtextSearchConfig pendingDateTextSearchConfig,
      Bpublication publication,
      String publishInputFQName,
      PubSpecObj pubSpecObj,
      PubDamInfo damInfo,
      String publishFileName,
      String fullPathDirToZip,
      HashSet<Long> publicationDeatilItemIdSet,
      Long userRepoTypeInd,
      BjobHistory publishHistoryVO,
      PubTotal pubToatl,
      StringBuffer outputBuf) throws Exception {
    logger.log(Level.INFO, "Enter");
    // With no publishing context the job is not registered at all, and the caller gets null
    // instead of the root node.
    if (pubContext == null) {
      return null;
    }
    // publishHistoryVO must carry a job, because every jobSetting lookup and registration below is
    // keyed by this id.
    Long jobId = publishHistoryVO.getBjob().getJobId();
    // The root node and the zip output must already be registered under this job id by the caller;
    // this method only reads them.
    PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
    PubOutput zipPubOutput = jobSetting.getPubOutput(jobId);
    // The table-info writer is created first because outputDataLine writes one line into it each
    // time a new output table is created.
    tableInfoFileWriter = pubUtil.createTableInfoFile(tableInfoFileWriter, pubSpecObj, publishFileName, fullPathDirToZip, bsession);
    // Fresh containers are registered before any item is processed, so batch workers that run
    // later on other instances get these same objects from jobSetting.
    outputTableAndFileHash = new HashMap<String, PubOutput>();
    jobSetting.setOutputTableAndFileHash(jobId, outputTableAndFileHash);
    jobSetting.setCsvLogWriter(jobId, recordCsvLogWriter);
    jobSetting.setTableInfoFileWriter(jobId, tableInfoFileWriter);
    outputImageSet = new HashSet<String>();
    outputImagePathSet = new HashSet<String>();
    publishedItemIdSet = new HashSet<Long>();
    unpublishedItemIdSet = new HashSet<Long>();
    inputMainItemIdSet = new HashSet<Long>();
    // Cache of code-set details keyed by code set id, then by code value, shared by all items of
    // the job so each code is looked up only once.
    HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = new HashMap<Long, HashMap<String, CodeSetDetailObject>>();
    dynFmtAttrIdHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
    dynFmtAttrIdForNodeHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
    repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
    jobSetting.setPublishedItemIdSet(jobId, publishedItemIdSet);
    jobSetting.setUnpublishedItemIdSet(jobId, unpublishedItemIdSet);
    jobSetting.setInputMainItemIdSet(jobId, inputMainItemIdSet);
    jobSetting.setCodeDetailHash(jobId, codeDetailHash);
    jobSetting.setDynFmtAttrIdHash(jobId, dynFmtAttrIdHash);
    jobSetting.setDynFmtAttrIdForNodeHash(jobId, dynFmtAttrIdForNodeHash);
    // Computed once per job from the first context map rep and stored, so batch workers use the
    // same order.
    outputColumnOrder = getOutputColumnOrderArray(pubContext);
    jobSetting.setOutputColumnOrder(jobId, outputColumnOrder);
    // Source value 2 marks the job as batch, and finalization is then left to finalizeMultiThread.
    // Any other source marks the job as processing, non-batch, and stores it at once. The source
    // must already be registered, or intValue fails.
    Integer pubSource = jobSetting.getPubSource(jobId);
    if (pubSource.intValue() == 2) {
      jobSetting.setBatchJob(jobId, true);
    } else {
      Bjob job = publishHistoryVO.getBjob();
      job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
      job.setBatchInd(new Long(0));
      jobsFacade.storeJob(job, bsession);
    }

    // Bundles the job's context, spec, root node, outputs and preferences, and is passed into
    // every processing method.
    PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);
    try {

      // init main zip output file
      pubUtil.initOutputFile(zipPubOutput, pubSpecObj, null, fullPathDirToZip, publishFileName, null, logFileWriter, publication, bsession);

      // Passed to whichever source method runs below.
      HashMap<String, BpubContextMapping> taxonomyAttrValueHash = new HashMap<String, BpubContextMapping>();
      // Looks for the root repository's special-function format attribute with code 2, and tries
      // code 25 only when none is found.
      BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 2L);
      if (taxonomyNodeAttr == null) {
        taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 25L);
      }
      // Source precedence: a non-empty input file name wins; otherwise a publication hierarchy id;
      // otherwise the saved set or text search. The saved-set branch only queues batches.
      if (publishInputFQName != null && publishInputFQName.length() != 0) {
        publishOutputDataFromFile(taxonomyNodeAttr, taxonomyAttrValueHash, publishInputFQName, jobSettingObj,
            publicationDeatilItemIdSet, publishFileName, fullPathDirToZip, publishHistoryVO, pubToatl, outputBuf, userRepoTypeInd);
      } else if (pubSpecObj.getPublicationHierarchyId() != null) {
        publishOutputDataFromHierarchy(taxonomyNodeAttr, taxonomyAttrValueHash, jobSettingObj,
            publicationDeatilItemIdSet, publishFileName, fullPathDirToZip, publishHistoryVO, pubToatl, outputBuf);
      } else {
        publishOutputDataFromSavedSet(taxonomyNodeAttr, taxonomyAttrValueHash, jobSettingObj,
            publicationDeatilItemIdSet, publishFileName, fullPathDirToZip, publishHistoryVO, pubToatl, outputBuf);
      }
      // Checks the abort flag once more after the chosen source returns. An aborted job skips
      // callouts and the unpublished-item check, but the finally block still closes the outputs of
      // a non-batch job.
      jobAborted = pubUtil.jobAborted(publishHistoryVO, this.logFileWriter, jobAborted, this.bsession);
      if (jobAborted) {
        return rootNode;
      }

      if (!jobSetting.isBatchJob(jobId)) {
        // do the following finalization here for non-batch job. For batch job, finalization will be done in finalizeMultiThread()
        if (pubToatl.getItemTotal() != 0L) {
          if (outputTableAndFileHash != null) {
            Iterator<PubOutput> iter = outputTableAndFileHash.values().iterator();
            while (iter.hasNext()) {
              PubOutput pubOutput = iter.next();
              // Callout and table removal each sit in their own try, so a failure on one output is
              // logged and the other outputs are still handled. The callout runs before the table
              // is dropped.
              try {
                if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
                  pubUtil.doCustomCallout(pubSpecObj, pubContext, fullPathDirToZip, pubOutput.getTableName(), jobId, pubOutput,
                      logFileWriter, bsession);
                }
              } catch (Exception ex) {
                pubUtil.writeLog(this.logFileWriter, "Error call custom callout on " + pubOutput.getTableName() + ": "
                    + EPIMUtility.getStackTrace(ex));
              }

              try {
                pubUtil.removeTable(pubSpecObj, pubContext, pubOutput.getTableName());
              } catch (Exception ex) {
                pubUtil.writeLog(this.logFileWriter,
                    "Error remove table " + pubOutput.getTableName() + ": " + EPIMUtility.getStackTrace(ex));
              }
            }
          }
        } else {
          pubUtil.writeLog(this.logFileWriter, "Callout is not called because there is no record found");
        }

        // check for unpublished items
        pubUtil.checkUnpublishedItems(rootNode, publishedItemIdSet, unpublishedItemIdSet, inputMainItemIdSet,
            bsession, logFileWriter, recordCsvLogWriter);

      }
    } catch (Exception e) {
      // Rethrown unchanged; the finally block still runs the non-batch cleanup.
      throw e;
    } finally {
      // Batch jobs keep their outputs open here because the workers write into them later;
      // finalizeMultiThread closes them.
      if (!jobSetting.isBatchJob(jobId)) {
        // close output file
        if (outputTableAndFileHash != null) {
          Iterator<PubOutput> iter = outputTableAndFileHash.values().iterator();
          while (iter.hasNext()) {
            PubOutput pubOutput = iter.next();
            try {
              // A close failure is rethrown as a CatalogException, which ends this loop at that
              // output.
              pubUtil.closeOutputFile(pubOutput);
            } catch (Exception e) {
              Object[] vargs = new Object[] {};
              throw new CatalogException(
                  CatalogPublishStandardCsv.CATALOG_PUBLISH_COMPONENT,
                  "catalog.error.publish",
                  vargs,
                  e,
                  this.bsession);
            }
          }
        }

        // close table info output file
        if (tableInfoFileWriter != null) {
          try {
            // Errors on closing the table-info writer are ignored.
            tableInfoFileWriter.close();
          } catch (Exception e) {
          }
        }
      }
    }
    // The same root node registered for the job is returned, with whatever item data the last
    // processed item left in it.
    return rootNode;
  }
  /**
   * <p>
   * For batch job  MULTI_THREAD
   * @param  jobId
   * @param  batchId
   * @param  itemIdList
   * @throws CatalogException
   */
  public void publishDataBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException {
    // A missing source means nothing is registered under this job id, so the batch is dropped
    // without error.
    Integer pubSource = jobSetting.getPubSource(jobId);
    if (pubSource == null) {
      return;
    }
    // Reloads every shared container and writer from jobSetting, so this instance writes into the
    // same outputs and sets as the rest of the job, whichever instance created them.
    outputTableAndFileHash = jobSetting.getOutputTableAndFileHash(jobId);
    recordCsvLogWriter = jobSetting.getCsvLogWriter(jobId);
    tableInfoFileWriter = jobSetting.getTableInfoFileWriter(jobId);
    logFileWriter = jobSetting.getLogFileWriter(jobId);
    publishedItemIdSet = jobSetting.getPublishedItemIdSet(jobId);
    unpublishedItemIdSet = jobSetting.getUnpublishedItemIdSet(jobId);
    inputMainItemIdSet = jobSetting.getInputMainItemIdSet(jobId);
    dynFmtAttrIdHash = jobSetting.getDynFmtAttrIdHash(jobId);
    dynFmtAttrIdForNodeHash = jobSetting.getDynFmtAttrIdForNodeHash(jobId);
    outputColumnOrder = jobSetting.getOutputColumnOrder(jobId);
    outputImagePathSet = jobSetting.getOutputImagePathSet(jobId);

    // Builds a new map of new PubRepLinkrelInfoObj instances made from the job-level ones.
    // Per-item updates made through this instance's map then go into its own objects and not into
    // those other workers read.
    HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(jobId);
    repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
    if (jobRepLinkRelInfoHash != null) {
      Iterator<String> iter = jobRepLinkRelInfoHash.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        PubRepLinkrelInfoObj infoObj = new PubRepLinkrelInfoObj(jobRepLinkRelInfoHash.get(key));
        repLinkRelInfoHash.put(key, infoObj);
      }
    }

    // Only source 2 is processed in batches; other sources leave a batch call with nothing to do.
    if (pubSource.intValue() == 2) {
      publishDataFromSavedSetBatch(jobId, batchId, itemIdList);
    }
  }
  /**
   * <p>
   * For batch job from savedset
   * @param jobId
   * @param batchId
   * @param batchItemIdList
   * @throws CatalogException
   */
  public void publishDataFromSavedSetBatch(Long jobId, Long batchId, ArrayList<Long> batchItemIdList)
      throws CatalogException {
    this.clearOutputRecordHash();
    // All inputs come from the job registry rather than parameters, because this runs from a
    // queued batch message on any instance.
    PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
    PubTotal pubTotal = jobSetting.getPubTotal(jobId);
    BjobHistory jobHistory = jobSetting.getHistoryVO(jobId);
    PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);
    MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
    Bprofile profile = rootRepo.getMasterRepository().getBprofile();
    // The root profile's format type code selects the catalog implementation that the item parser
    // uses.
    BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
    int checkCount = 0;
    int itemInPatch = 0;
    ArrayList<Long> itemIdList = new ArrayList<Long>();
    // Upper bound for the per-fetch attribute cache built below.
    int itemCacheSize = pubUtil.getItemCacheSize(bsession);
    try {
      Iterator<Long> iter = batchItemIdList.iterator();
      // Splits the batch into fetches of at most MAX_NUM_ITEM_FETCH ids, and the last fetch takes
      // whatever is left. With a limit of 3 and 7 ids, fetches run after ids 3, 6 and 7, holding
      // 3, 3 and 1 ids.
      while (iter.hasNext()) {
        Long itemId = iter.next();
        itemInPatch++;
        itemIdList.add(itemId);
        if (itemInPatch < pubUtil.MAX_NUM_ITEM_FETCH && iter.hasNext()) {
          continue;
        }
        // it is end of one batch
        checkCount += itemInPatch;
        if (checkCount > pubUtil.getCheckAbortCount()) {
          checkCount = 0;
          // check for aborted publish
          jobAborted = pubUtil.jobAborted(jobHistory, this.logFileWriter, jobAborted, bsession);
          if (jobAborted) {
            return;
          }
        }
        ArrayList<?> inputDataArray = new ArrayList();
        // init output line hash set
        this.clearOutputRecordHash();
        long fetchTime = System.currentTimeMillis();
        // Fetches the items with their attribute data through the parser, with retries, using the
        // job's converted user preference.
        CustomRepositoryItemList mainItemList = rdf_
            .getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile,
                jobSettingObj.getConvertedUserPref(), false, baseCatalog, null, true, true, bsession);
        // When the fetched list carries no attribute data, a Caffeine cache bounded by
        // itemCacheSize is handed to processMainItem; otherwise null is passed.
        Cache<Long, CustomRepositoryItem> fullItemHash = null;
        if (!mainItemList.getAttrDataIncluded()) {
          // add attr data cache
          fullItemHash = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
        }
        if (mainItemList != null && mainItemList.getItems() != null) {
          Long lastItemId = null;
          // The fetched list can hold the same item id more than once. Only the first occurrence
          // gets pubTotal, so the process count grows once per item id.
          HashSet<Long> processedItemSet = new HashSet<Long>();
          Iterator<CustomRepositoryItem> itemIter = (mainItemList.getItemsCustomRepostoryItemList()).iterator();
          while (itemIter.hasNext()) {
            CustomRepositoryItem mainItem = itemIter.next();
            // Synchronized because every batch worker of the job adds to this one shared set.
            synchronized (this.inputMainItemIdSet) {
              this.inputMainItemIdSet.add(mainItem.getItemId());
            }
            PubTotal addTotol = null;
            if (!processedItemSet.contains(mainItem.getItemId())) {
              addTotol = pubTotal;
              processedItemSet.add(mainItem.getItemId());
            }
            try {
              StringBuffer outputBuf = new StringBuffer();
              // The cache is emptied when the item id changes, so it only holds entries for the
              // current main item, while repeated rows of that item reuse it.
              if (lastItemId != null && lastItemId.longValue() != mainItem.getItemId().longValue() && fullItemHash != null) {
                // clear cache for last item
                fullItemHash.invalidateAll();
              }
              processMainItem(mainItem, fullItemHash, null, rootNode, inputDataArray, jobSettingObj, null, null, addTotol,
                  outputBuf);
              lastItemId = mainItem.getItemId();
            } catch (Throwable ex) {
              pubTotal.incrementErrorCount();
              pubUtil.writeLog(this.logFileWriter, "Error:  item " + itemId + ": " + ex);
              pubUtil.writeLog(logFileWriter, ex);
            }
          }
        }
        pubUtil.writeLog(logFileWriter,
            "fullItemHash size: " + (fullItemHash == null ? "null" : fullItemHash.estimatedSize()));
        // init for next patch of items
        itemInPatch = 0;
        itemIdList = new ArrayList<Long>();
        pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);
      }
      // Records the full batch size in the history only after all fetches finish; an abort return
      // or an exception skips it.
      pubUtil.updateHistoryItemCount(jobHistory, batchItemIdList.size(), bsession);
    } catch (CatalogException ce) {
      pubTotal.incrementErrorCount();
      pubUtil.writeLog(this.logFileWriter, "Error: " + ce.getNestedMessages());
      logger.log(Level.SEVERE, ce.getNestedMessages());
    } catch (Throwable ex) {
      pubTotal.incrementErrorCount();
      pubUtil.writeLog(this.logFileWriter, "Error: " + ex.getMessage());
      pubUtil.writeLog(logFileWriter, ex);
    }
  }
  /**
   * <p>
   * For batch job  MULTI_THREAD
   * @param  jobId
   * @throws Exception
   */
  public void finalizeMultiThread(Long jobId) throws Exception {
    // Runs the finalization that publishData does inline for non-batch jobs, using only state
    // stored under the job id and no parameters from the original call.
    PubRepLinkrelNode rootNode = jobSetting.getRootNode(jobId);
    PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
    BpubContext pubContext = jobSetting.getPubContext(jobId);
    PubTotal pubTotal = jobSetting.getPubTotal(jobId);
    BjobHistory historyVO = jobSetting.getHistoryVO(jobId);
    outputTableAndFileHash = jobSetting.getOutputTableAndFileHash(jobId);
    recordCsvLogWriter = jobSetting.getCsvLogWriter(jobId);
    tableInfoFileWriter = jobSetting.getTableInfoFileWriter(jobId);
    logFileWriter = jobSetting.getLogFileWriter(jobId);
    publishedItemIdSet = jobSetting.getPublishedItemIdSet(jobId);
    unpublishedItemIdSet = jobSetting.getUnpublishedItemIdSet(jobId);
    inputMainItemIdSet = jobSetting.getInputMainItemIdSet(jobId);
    HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = jobSetting.getCodeDetailHash(jobId);
    dynFmtAttrIdHash = jobSetting.getDynFmtAttrIdHash(jobId);
    dynFmtAttrIdForNodeHash = jobSetting.getDynFmtAttrIdForNodeHash(jobId);
    outputColumnOrder = jobSetting.getOutputColumnOrder(jobId);

    // Callouts run only if the job counted any items. Each output's callout uses the directory
    // stored on that output rather than a passed-in path.
    if (pubTotal.getItemTotal() != 0L) {
        if (outputTableAndFileHash != null) {
          Iterator<PubOutput> iter = outputTableAndFileHash.values().iterator();
          while (iter.hasNext()) {
            PubOutput pubOutput = iter.next();
            try {
              if (historyVO != null && historyVO.getBjob() != null) {
                pubUtil.doCustomCallout(pubSpecObj, pubContext, pubOutput.getFullPathDirToZip(),
                    pubOutput.getTableName(), jobId, pubOutput, logFileWriter, bsession);
              }
            } catch (Exception ex) {
              pubUtil.writeLog(this.logFileWriter, "Error call custom callout on " + pubOutput.getTableName() + ": "
                  + EPIMUtility.getStackTrace(ex));
            }

            // Table removal follows the callout for each output, with failures logged so the rest
            // of the outputs are still handled.
            try {
              pubUtil.removeTable(pubSpecObj, pubContext, pubOutput.getTableName());
            } catch (Exception ex) {
              pubUtil.writeLog(this.logFileWriter,
                  "Error remove table " + pubOutput.getTableName() + ": " + EPIMUtility.getStackTrace(ex));
            }
          }
        }


    } else {
      pubUtil.writeLog(this.logFileWriter, "Callout is not called because there is no record found");
    }

    // check for unpublished items
    pubUtil.checkUnpublishedItems(rootNode, publishedItemIdSet, unpublishedItemIdSet, inputMainItemIdSet,
        bsession, logFileWriter, recordCsvLogWriter);
    if (outputTableAndFileHash != null) {
      Iterator<PubOutput> iter = outputTableAndFileHash.values().iterator();
      while (iter.hasNext()) {
        PubOutput pubOutput = iter.next();
        try {
          // Uses the close overload that also takes the job's pub spec and session. The first
          // failure is rethrown as a CatalogException and ends the loop.
          pubUtil.closeOutputFile(jobSetting.getPubSpecObj(jobId), pubOutput, bsession);
        } catch (Exception e) {
          Object[] vargs = new Object[] {};
          throw new CatalogException(
              CatalogPublishStandardCsv.CATALOG_PUBLISH_COMPONENT,
              "catalog.error.publish",
              vargs,
              e,
              this.bsession);
        }
      }
    }

    // close table info output file
    if (tableInfoFileWriter != null) {
      // Errors on closing the table-info writer are ignored, as in publishData.
      try {
        tableInfoFileWriter.close();
      } catch (Exception e) {
      }
    }
  }
  /**
   * <p>
   * Order by the column position.
   *
   * @param pubContext
   * @return
   */
  private static ArrayList<BpubXmlAttr> getOutputColumnOrderArray(BpubContext pubContext) {
    // Returns null when the context has no map reps.
    if (pubContext == null || pubContext.getBpubContextMapReps() == null
        || pubContext.getBpubContextMapReps().size() == 0) {
      return null;
    }
    // Only the first map rep from the context's collection is used for the column list.
    BpubContextMapRep bpubContextMapRep = pubContext.getBpubContextMapReps().iterator().next();
    List<BpubXmlAttr> list = new ArrayList<BpubXmlAttr>(bpubContextMapRep.getBpubXmlAttrs());
    // Columns with a position sort ascending, and columns without one go after them. Positions 3,
    // null and 1 come out as 1, 3, null.
    Collections.sort(list, new Comparator<BpubXmlAttr>() {

      @Override
      public int compare(BpubXmlAttr v1, BpubXmlAttr v2) {
        if (v2.getColumnPosition() == null) {
          return -1;
        }
        if (v1.getColumnPosition() == null) {
          return 1;
        }
        if (v1.getColumnPosition().intValue() < v2.getColumnPosition().intValue()) {
          return -1;
        }
        if (v1.getColumnPosition().intValue() == v2.getColumnPosition().intValue()) {
          return 0;
        }
        return 1;
      }

    });
    ArrayList<BpubXmlAttr> retList = new ArrayList<BpubXmlAttr>();
    Iterator<BpubXmlAttr> iter = list.iterator();
    while (iter.hasNext()) {
      BpubXmlAttr xmlAttr = iter.next();
      // Drops columns whose link relationship has sub-type code "0"; all other columns are kept in
      // sorted order.
      if (xmlAttr.getBpubCmRepLinkrel() != null
          && xmlAttr.getBpubCmRepLinkrel().getBlinkRelationship() != null
          && String.valueOf("0")
              .equals(xmlAttr.getBpubCmRepLinkrel().getBlinkRelationship().getSubTypeCode())) {
        continue;
      }
      retList.add(xmlAttr);
    }
    return retList;
  }

  /**
   * <p>
   * Publish output data from input file
   *
   * @param taxonomyNodeAttr
   * @param taxonomyAttrValueHash
   * @param publishInputFQName
   * @param pubTotal
   * @throws CatalogException
   * @throws Exception
   */
  private void publishOutputDataFromFile(BformatAttr taxonomyNodeAttr,
      HashMap<?, ?> taxonomyAttrValueHash,
      String publishInputFQName,
      PublishJobSettingObj jobSettingObj,
      HashSet<Long> publicationDeatilItemIdSet,
      String publishFileName,
      String fullPathDirToZip,
      BjobHistory publishHistoryVO,
      PubTotal pubTotal,
      StringBuffer outputBuf, Long userRepoTypeInd)
      throws Exception {
    // The temporary saved set is created on the first product that lists child items in the file,
    // and it is deleted in the finally block.
    BsavedSet enableItemSavedSet = null;
    BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
    Long useItemRepoId = null;
    logger.log(Level.INFO, "Enter");
    pubUtil.writeLog(logFileWriter, "Publish from file " + publishInputFQName + ".");
    // Without job settings or a context, nothing is published and no temporary saved set is made.
    if (jobSettingObj == null || jobSettingObj.getPubContext() == null) {
      return;
    }
    PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

    try {
      LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier =
          new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
      LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash =
          new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();
      // Parses the input file into a print hierarchy and a two-level map: id path, then product
      // sort key, then the product with its primary keys and optional child items.
      pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash, bsession);
      // An empty file, or one that yields no products, publishes nothing.
      if (prodPKHash == null || prodPKHash.size() == 0) {
        return;
      }
      BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
      MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
      Bprofile profile = rootRepo.getMasterRepository().getBprofile();
      BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

      // The short-name map is built here, but processMainItem reads the copy held on
      // jobSettingObj.
      HashMap<String, String> linkIdToShortNameHash = new HashMap<String, String>();
      pubUtil.getLinkIdToShortNameHash(rootNode, linkIdToShortNameHash);
      int checkCount = 0;
      int itemCacheSize = pubUtil.getItemCacheSize(bsession);
      Iterator<String> iter = prodPKHash.keySet().iterator();
      while (iter.hasNext()) {
        // This counts id paths, not items: after every getCheckAbortCount id paths, the job is
        // checked for abort and the history gets the current process count.
        checkCount++;
        if (checkCount > pubUtil.getCheckAbortCount()) {
          checkCount = 0;
          // check for aborted publish
          jobAborted = pubUtil.jobAborted(publishHistoryVO, this.logFileWriter, jobAborted, this.bsession);
          if (jobAborted) {
            return;
          }
          pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), this.bsession);
        }

        String idPath = iter.next();
        LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
        Iterator<String> prodIter = prodHash.keySet().iterator();

        while (prodIter.hasNext()) {
          String prodSort = prodIter.next();
          ItemFromEnableFile productFromFile = prodHash.get(prodSort);
          // init output line hash set
          this.clearOutputRecordHash();

          // Products without child items use the job's converted preference; products with child
          // items switch to the preference read after the temporary saved set exists.
          BuserPreference userPref = convertedUserPref;
          HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
          // The temporary saved set is created only once, using
          // convertedUserPrefWithEnableItemSavedSet as the created flag. Its contents are then
          // replaced with the current product's child-item keys for each such product.
          if (itemHash != null && itemHash.size() != 0) {
            if (convertedUserPrefWithEnableItemSavedSet == null) {
              enableItemSavedSet =
                  pubUtil.createSavedSetWithEnableItem(jobSettingObj.getPubSpecObj(), rootNode, userRepoTypeInd, bsession);
              if (enableItemSavedSet.getBsavedSetRepos() != null) {
                Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos().iterator();
                // Only the first repository of the temporary saved set supplies the repository id
                // used when replacing its items.
                if (repoIter.hasNext()) {
                  BsavedSetRepo savedSetRepo = repoIter.next();
                  useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
                }
              }
              convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
            }
            userPref = convertedUserPrefWithEnableItemSavedSet;
            Iterator<ItemFromEnableFile>
             itemIter = itemHash.values().iterator();
            List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long, String>>();
            while (itemIter.hasNext()) {
              ItemFromEnableFile itemFromFile = itemIter.next();

              itemPkLists.add(itemFromFile.getPkHash());
            }
            if (enableItemSavedSet != null) {
               savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, this.bsession);
            }
          }
          try {
            MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
            HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
            // Resolves the product's primary keys to item ids in the root repository, limited to
            // the root node's saved sets.
            ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(
                priKeysMap,
                rootRepoObj.getMasterRepository().getRepositoryId(),
                rootNode.getSavedSetListAsSavedSet(),
                bsession);
            CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParser(
                rootRepo, itemIdList, null, null, profile, userPref, false,
                baseCatalog, null, true, this.bsession);
            ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();

            Cache<Long, CustomRepositoryItem> fullItemHash = null;
            if (!mainItemListObj.getAttrDataIncluded()) {
              // add attr data cache
              fullItemHash = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
            }

            // The item total counts product lines from the file, including ones that match no
            // item.
            pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);
            // A product with no matching item is logged with its key string and skipped without
            // counting an error.
            if (mainItemList == null || mainItemList.size() == 0) {
              String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
              pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
                  env.getMessageByLocale("catalog.publish.record.not.found", this.bsession), pkStr));
              continue;
            }
            Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
            while (itemIter.hasNext()) {
              CustomRepositoryItem mainItem = itemIter.next();
              // Every matched item gets pubTotal, so here the process count grows once per row and
              // not once per distinct item id.
              processMainItem(mainItem, fullItemHash, null, rootNode, null, jobSettingObj, null, null, pubTotal, outputBuf);
            }
          } catch (CatalogException ce) {
            pubTotal.incrementErrorCount();
            String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
            pubUtil.writeLog(this.logFileWriter, "Error: " + pkStr + ": " + ce.getNestedMessages());
            logger.severe(ce.getNestedMessages());
          } catch (Throwable ex) {
            pubTotal.incrementErrorCount();
            String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
            pubUtil.writeLog(this.logFileWriter, "Error: " + pkStr + ": " + ex.getMessage());
            pubUtil.writeLog(logFileWriter, ex);
          }
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // The temporary saved set is always deleted, even after an abort or an exception; a failed
      // delete is only logged.
      if (enableItemSavedSet != null) {
        try {
          savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), this.bsession);
        } catch (Exception e) {
          pubUtil.writeLog(logFileWriter, "Error deleting Enable temp savedSet " + enableItemSavedSet.getName());
        }
      }
    }
  }

  /**
   * <p>
   * Publish output data from set
   *
   * @param taxonomyNodeAttr
   * @param taxonomyAttrValueHash
   * @param pubTotal
   * @throws CatalogException
   * @throws Exception
   */
  private void publishOutputDataFromSavedSet(BformatAttr taxonomyNodeAttr,
      HashMap<?, ?> taxonomyAttrValueHash,
      PublishJobSettingObj jobSettingObj,
      HashSet<Long> publicationDeatilItemIdSet,
      String publishFileName,
      String fullPathDirToZip,
      BjobHistory publishHistoryVO,
      PubTotal pubTotal, StringBuffer outputBuf) throws Exception {
    logger.log(Level.INFO, "Enter");

      pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
    if (jobSettingObj == null || jobSettingObj.getPubContext() == null) {
      return;
    }
    JMSConnectionCustomObj jmsConnectionCustomObj = null;
    try {
      // Gets the root repository's item ids filtered by the context's validation level; the call
      // also receives this instance's linkrel map.
      List<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(jobSettingObj, jobSettingObj.getPubContext()
          .getValidationLevelInd(), repLinkRelInfoHash, bsession);

      if (itemIdSet == null || itemIdSet.size() == 0) {
        pubUtil.writeLog(logFileWriter, "No record found.");
        return;
      }

      // Sets the history and in-memory item totals before queuing, since the items themselves are
      // processed later by batch workers.
      pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);
      pubTotal.setItemTotal(itemIdSet.size());

      HashMap<String, String> linkIdToShortNameHash = new HashMap<String, String>();
      pubUtil.getLinkIdToShortNameHash(jobSettingObj.getRootNode(), linkIdToShortNameHash);
      int checkCount = 0;
      long batchId = 0;
      int itemInPatch = 0;
      ArrayList<Long> itemIdList = new ArrayList<Long>();
      Iterator<Long> iter = itemIdSet.iterator();
      // One JMS connection is opened for all batch messages and closed in the finally block.
      jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
      while (iter.hasNext()) {
        // Here checkCount grows per item id, so the abort check runs every getCheckAbortCount ids
        // while queuing.
        checkCount++;
        if (checkCount > pubUtil.getCheckAbortCount()) {
          checkCount = 0;
          // check for aborted publish
          jobAborted = pubUtil.jobAborted(publishHistoryVO, this.logFileWriter, jobAborted, this.bsession);
          if (jobAborted) {
            return;
          }
        }
        Long itemId = iter.next();
        itemInPatch++;
        itemIdList.add(itemId);
        // Cuts the ids into pages of PubUtil.PAGE_SIZE. With a page size of 3 and 7 ids, three
        // messages go out with batch ids 1, 2 and 3, holding 3, 3 and 1 ids.
        if (itemInPatch < PubUtil.PAGE_SIZE && iter.hasNext()) {
          continue;
        }
        // it is end of one batch
        if (itemIdList != null) {
          // send to JMS
          batchId++;
          logger.log(Level.FINE, "Send notification of batchid=" + batchId);
          // Each message carries the job id, the constant 37, the batch number and the page of
          // item ids; the workers that receive it end up in publishDataBatch.
          JobsFacade.getInstance().sendBatchMessage(publishHistoryVO.getBjob().getJobId(), 37,
              new Long(batchId), itemIdList, this.bsession, jmsConnectionCustomObj);
        }
        // init for next patch of items
        itemInPatch = 0;
        itemIdList = new ArrayList<Long>();
      }

      // batchId equals the number of messages sent, because it is incremented once per page and
      // starts at 0.
      pubUtil.writeLog(logFileWriter, "Created " + batchId + " batch jobs.");

    } catch (Exception e) {
      throw e;
    } finally {
      if (jmsConnectionCustomObj != null) {
        try {
          JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
        } catch (Exception ex) {
        }
      }
    }
  }


  /**
   * <p>
   * Publish output data for the items of the publication hierarchy.
   *
   * @param taxonomyNodeAttr
   * @param taxonomyAttrValueHash
   * @param jobSettingObj
   * @param publicationDeatilItemIdSet
   * @param publishFileName
   * @param fullPathDirToZip
   * @param publishHistoryVO
   * @param pubTotal
   * @param outputBuf
   * @return the number of processed records
   * @throws Exception
   */
  private int publishOutputDataFromHierarchy(BformatAttr taxonomyNodeAttr,
      HashMap<String, BpubContextMapping> taxonomyAttrValueHash,
      PublishJobSettingObj jobSettingObj,
      HashSet<Long> publicationDeatilItemIdSet,
      String publishFileName,
      String fullPathDirToZip,
      BjobHistory publishHistoryVO,
      PubTotal pubTotal, StringBuffer outputBuf)
      throws Exception {
    // Counts ids in every chunk reached, including chunks whose fetch fails, and is returned even
    // on abort.
    int totalRecCount = 0;

    logger.log(Level.INFO, "Enter");

      pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
    if (jobSettingObj == null || jobSettingObj.getPubContext() == null) {
      return totalRecCount;
    }
    PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
    PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

    try {
      // get publication hierarchy
      BcodeSet pubHierarchy = null;
      // Checked again here even though publishData only takes this path when the id is set.
      if (pubSpecObj.getPublicationHierarchyId() == null) {
        pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy id is null");
        return totalRecCount;
      }
      pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), this.bsession, false, false);
      if (pubHierarchy == null) {
        pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy not found for id "
            + pubSpecObj.getPublicationHierarchyId());
        return totalRecCount;
      }

      // Catalog repository info for the root repository and hierarchy; an invalid result is logged
      // with its message and publishes nothing.
      CatalogRepoInfo catRepoInfo =
          catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);

      if (!catRepoInfo.isValid()) {
        pubUtil.writeLog(this.logFileWriter, "Error loading Catalog repository info: " + catRepoInfo.getErrMsg());
        return totalRecCount;
      }
      PubRepLinkrelInfoObj obj = this.repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());

      // Item ids come from the hierarchy's configured start node, limited to the root node's saved
      // sets.
      ArrayList<Long> mainItemIdList =
          pubUtil.getRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(),
              rootNode.getSavedSetList(), true);
      if (mainItemIdList == null || mainItemIdList.size() == 0) {
        pubUtil.writeLog(logFileWriter, "No record found.");
        return totalRecCount;
      }

      // Sets the history and in-memory totals to the number of hierarchy items before processing
      // starts.
      pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(mainItemIdList.size()), null, bsession);
      pubTotal.setItemTotal(mainItemIdList.size());

      BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
      MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
      Bprofile profile = rootRepo.getMasterRepository().getBprofile();
      BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

      HashMap<String, String> linkIdToShortNameHash = new HashMap<String, String>();
      pubUtil.getLinkIdToShortNameHash(rootNode, linkIdToShortNameHash);
      int checkCount = 0;
      int itemInPatch = 0;
      ArrayList<Long> itemIdList = new ArrayList<Long>();
      int itemCacheSize = pubUtil.getItemCacheSize(bsession);
      Iterator<Long> iter = mainItemIdList.iterator();
      // Same chunking as publishDataFromSavedSetBatch: fetches of at most MAX_NUM_ITEM_FETCH ids,
      // with the remainder in the last fetch, and an abort check once the accumulated count passes
      // the threshold.
      while (iter.hasNext()) {
        Long itemId = iter.next();
        itemInPatch++;
        itemIdList.add(itemId);
        if (itemInPatch < pubUtil.MAX_NUM_ITEM_FETCH && iter.hasNext()) {
          continue;
        }
        // it is end of one batch
        totalRecCount += itemInPatch;
        checkCount += itemInPatch;
        if (checkCount > pubUtil.getCheckAbortCount()) {
          checkCount = 0;
          // check for aborted publish
          jobAborted = pubUtil.jobAborted(publishHistoryVO, this.logFileWriter, jobAborted, this.bsession);
          if (jobAborted) {
            return totalRecCount;
          }
        }
        ArrayList<String> inputDataArray = new ArrayList<String>();
        try {
          // init output line hash set
          this.clearOutputRecordHash();
          // Get items with attribute data through parser.
          CustomRepositoryItemList mainItemList = rdf_.getItemListByItemIdUsingParser(
              rootRepo, itemIdList, null, null, profile, convertedUserPref, false,
              baseCatalog, null, true, this.bsession);
          // The attribute cache is created only when the parser returned no attribute data. Unlike
          // the batch path, it is not emptied between items.
          Cache<Long, CustomRepositoryItem> fullItemHash = null;
          if (!mainItemList.getAttrDataIncluded()) {
            // add attr data cache
            fullItemHash = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
          }
          // A fetch that returns no items is skipped; the history still gets the running count.
          if (mainItemList == null || mainItemList.getItems() == null) {
            itemInPatch = 0;
            itemIdList = new ArrayList<Long>();
            pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
            continue;
          }
          // Duplicate rows of one item id get a null total after the first, so each item id is
          // counted once.
          HashSet<Long> processedItemSet = new HashSet<Long>();
          Iterator<CustomRepositoryItem> itemIter = (mainItemList.getItemsCustomRepostoryItemList()).iterator();
          while (itemIter.hasNext()) {
            CustomRepositoryItem mainItem = itemIter.next();
            // Not synchronized here, because this path runs on the calling thread only.
            this.inputMainItemIdSet.add(mainItem.getItemId());
            PubTotal addTotol = null;
            if (!processedItemSet.contains(mainItem.getItemId())) {
              addTotol = pubTotal;
              processedItemSet.add(mainItem.getItemId());
            }
            try {
              processMainItem(mainItem, fullItemHash, null, rootNode, inputDataArray, jobSettingObj, null, null,
                  addTotol, outputBuf);
            } catch (Throwable ex) {
              pubTotal.incrementErrorCount();
              pubUtil.writeLog(this.logFileWriter, "Error:  item " + itemId + ": " + ex);
              pubUtil.writeLog(logFileWriter, ex);
            }
          }
          // init for next patch of items
          itemInPatch = 0;
          itemIdList = new ArrayList<Long>();
          pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(totalRecCount), bsession);
        } catch (CatalogException ce) {
          pubTotal.incrementErrorCount();
          pubUtil.writeLog(this.logFileWriter, "Error: item " + itemId + ": " + ce.getNestedMessages());
          logger.severe(ce.getNestedMessages());
        } catch (Throwable ex) {
          pubTotal.incrementErrorCount();
          pubUtil.writeLog(this.logFileWriter, "Error:  item " + itemId + ": " + ex);
          pubUtil.writeLog(logFileWriter, ex);
        } finally {
          // The buffer is reset in finally, so the next chunk starts empty after success, skip or
          // failure.
          itemInPatch = 0;
          itemIdList = new ArrayList<Long>();
        }
      }
    } catch (Exception e) {
      throw e;
    }
    return totalRecCount;
  }

  /**
   * <p>
   * Process main item for the record builder.
   *
   * @param mainItem
   * @param fullItemHash
   * @param csvReader
   * @param rootNode
   * @param inputDataArray
   * @param jobSettingObj
   * @param codeSetDetailId
   * @param nodeValue
   * @param pubTotal
   * @param outputBuf
   * @throws CatalogException
   * @throws Exception
   */
  private void processMainItem(CustomRepositoryItem mainItem,
      Cache<Long, CustomRepositoryItem> fullItemHash,
      CsvReader csvReader,
      PubRepLinkrelNode rootNode,
      ArrayList<?> inputDataArray,
      PublishJobSettingObj jobSettingObj,
      Long codeSetDetailId,
      String nodeValue, PubTotal pubTotal, StringBuffer outputBuf)
      throws CatalogException, Exception {
    // All job-level inputs come from jobSettingObj, so this method behaves the same on the calling
    // thread and on batch workers.
    BpubContext pubContext = jobSettingObj.getPubContext();
    Bpublication publication = jobSettingObj.getPublication();
    HashSet<Long> publicationDeatilItemIdSet = jobSettingObj.getPublicationDeatilItemIdSet();
    HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
    PubDamInfo damInfo = jobSettingObj.getDamInfo();


    // Output directory and base file name come from the job's zip output, not from method
    // parameters.
    PubOutput zipPubOutput = jobSettingObj.getPubOutput();
    String fullPathDirToZip = zipPubOutput.getFullPathDirToZip();
    String publishFileName = zipPubOutput.getPublishFileName();

    PubRepLinkrelInfoObj repLinkrelInfoObj = this.repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
    // Clears the previous item's data from every linkrel info object before loading this item, so
    // values never carry over between items.
    pubUtil.clearItemInfo(this.repLinkRelInfoHash);
    // Loads the main item's linked data from all repositories into the linkrel info objects and
    // passes publishedItemIdSet along.
    pubUtil.setupItemDataFromMultiRepo(mainItem, fullItemHash, rootNode, publication, this.repLinkRelInfoHash, false,
        publicationDeatilItemIdSet, codeSetDetailId, nodeValue, linkIdToShortNameHash, this.publishedItemIdSet,
        bsession);
    // A false result stops this item without output and without counting it as processed.
    boolean parentSearchOk =
        pubUtil.setupItemDataForLinkrelInfo(mainItem, rootNode, jobSettingObj, repLinkRelInfoHash, false,
            publicationDeatilItemIdSet, codeSetDetailId, nodeValue, true, bsession);
    if (!parentSearchOk) {
      return;
    }


    List<CustomRepositoryItem> parentItemList = new ArrayList<CustomRepositoryItem>();
    // Writes the main item's row; the result tells whether the accessory rows below run.
    boolean outputItem = processChildItem(mainItem, parentItemList, rootNode, rootNode, false, csvReader, publication,
        inputDataArray, pubContext, jobSettingObj, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
        publishFileName, fullPathDirToZip, outputBuf);
    // Callers pass a null total for repeated rows of one item, so the process count is not raised
    // twice.
    if (outputItem && pubTotal != null) {
      pubTotal.incrementProcesCount();
    }

    // add for accessory link process, output current item as the main Item.
    if (!outputItem || rootNode.getAccessoryLinkNodeList() == null || rootNode.getAccessoryLinkNodeList().size() == 0) {
      return;
    }

    Iterator<PubRepLinkrelNode> accIter = rootNode.getAccessoryLinkNodeList().iterator();
    while (accIter.hasNext()) {
      PubRepLinkrelNode accNode = accIter.next();
      BpubCmRepLinkrel mainAccessoryLinkrel = accNode.getPubCmRepLinkrel();
      if (mainAccessoryLinkrel == null) {
        continue;
      }
      repLinkrelInfoObj = this.repLinkRelInfoHash.get(mainAccessoryLinkrel.getShortName());
      // Maps each accessory link item to its accessory items for the main item; a null map skips
      // this accessory node.
      HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> accItemMap =
          pubUtil.getAccessoryItemMap(mainItem, rootNode, jobSettingObj, bsession);
      if (accItemMap == null) {
        continue;
      }
      Iterator<CustomRepositoryItem> iter = accItemMap.keySet().iterator();
      while (iter.hasNext()) {
        CustomRepositoryItem accLinkItem = iter.next();
        repLinkrelInfoObj = this.repLinkRelInfoHash.get(mainAccessoryLinkrel.getShortName());
        // Takes the accessory item info of this linkrel; if there is none, the link item is
        // skipped.
        PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, true);
        if (itemInfo == null) {
          continue;
        }
        ArrayList<CustomRepositoryItem> accLinkItemList = new ArrayList<CustomRepositoryItem>();
        accLinkItemList.add(accLinkItem);
        // The link item becomes the only linked item of the accessory info, so every row written
        // for its accessory items carries that link item's data.
        itemInfo.setLinkedItemList(accLinkItemList);
        ArrayList<CustomRepositoryItem> accItemList = accItemMap.get(accLinkItem);
        Iterator<CustomRepositoryItem> itemIter = accItemList.iterator();
        while (itemIter.hasNext()) {
          CustomRepositoryItem accItem = itemIter.next();
          parentItemList = new ArrayList<CustomRepositoryItem>();
          // One row per accessory item, written with isAccessory set, so the item info reads
          // switch to the accessory slot.
          processChildItem(accItem, parentItemList, rootNode, rootNode, true, null, publication, inputDataArray,
              pubContext, jobSettingObj, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
              publishFileName, fullPathDirToZip, outputBuf);
        }
      }
    }
  }

  /**
   * <p>
   * add for accessory process.
   *
   * @return true: output sucessfully
   */
  private boolean processChildItem(CustomRepositoryItem parentItem,
      List<CustomRepositoryItem> parentItemList,
      PubRepLinkrelNode rootNode,
      PubRepLinkrelNode parentRepLinkrelNode,
      boolean isAccessory,
      CsvReader csvReader,
      Bpublication publication,
      ArrayList<?> inputDataArray,
      BpubContext pubContext,
      PublishJobSettingObj jobSettingObj,
      PubDamInfo damInfo,
      HashSet<Long> publicationDeatilItemIdSet,
      Long codeSetDetailId,
      String nodeValue,
      String publishFileName,
      String fullPathDirToZip, StringBuffer outputBuf)
      throws CatalogException, Exception {
    // Returns true whenever OutputRecordData completes without throwing; an exception propagates
    // to the caller.
    boolean outputItem = false;

    logger.log(Level.INFO, "Enter");
    parentRepLinkrelNode.getParentLinkNodeList();
    // output line
    OutputRecordData(publication, inputDataArray, jobSettingObj, pubContext,
        damInfo, isAccessory, rootNode, publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, outputBuf, this.bsession);
    outputItem = true;

    return outputItem;
  }

  private void clearOutputRecordHash() {
   // intentionally empty
  }

  /**
   * <p>
   * Output data line.
   *
   * @param publication
   * @param inputDataArray
   * @param jobSettingObj
   * @param pubContext
   * @param damInfo
   * @param isAccessory
   * @param rootNode
   * @param publishFileName
   * @param fullPathDirToZip
   * @param publicationDeatilItemIdSet
   * @param outputBuf
   * @param bsession
   * @throws CatalogException
   * @throws Exception
   */
  private void OutputRecordData(Bpublication publication,
      ArrayList<?> inputDataArray,
      PublishJobSettingObj jobSettingObj,
      BpubContext pubContext,
      PubDamInfo damInfo,
      boolean isAccessory,
      PubRepLinkrelNode rootNode,
      String publishFileName,
      String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, Bsession bsession)
      throws CatalogException, Exception {
    // Three buffers for one row: configured column values keyed by pub XML attribute id, extra
    // columns keyed by column name, and PIM id columns keyed by id column name.
    HashMap<String, String> dataOutputHash = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> extOutputHash = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> idOutputHash = new LinkedHashMap<String, String>();
    // Walks the node tree from the root and fills the three buffers; the result is the split value
    // that selects the output file.
    String splitNodeValue =
        getOutputDataLine(rootNode, jobSettingObj, publication, damInfo, dataOutputHash, extOutputHash, idOutputHash,
            publicationDeatilItemIdSet, isAccessory, null, fullPathDirToZip, bsession);
    // When the config value "publish.output.pim.id" equals "yes", ignoring case, the id columns
    // are appended after the extra columns. For example, ID_PIM and SKU_ID_PIM land at the end of
    // the row.
    String outputId = env.getConfig("publish.output.pim.id");
    if (outputId != null && outputId.equalsIgnoreCase("yes")) {
      extOutputHash.putAll(idOutputHash);
    }
    outputDataLine(splitNodeValue, dataOutputHash, extOutputHash, jobSettingObj, publication, pubContext,
        publishFileName, fullPathDirToZip, outputBuf, bsession);
  }

  private void outputDataLine(String splitNodeValue,
     HashMap<String, String> dataOutputHash,
     LinkedHashMap<String, String> otherOutputHash,
     PublishJobSettingObj jobSettingObj,
     Bpublication publication,
     BpubContext pubContext,
     String publishFileName,
     String fullPathDirToZip, StringBuffer outputBuf, Bsession bsession) throws Exception {
    // A null or empty split value maps to "", the key of the unsplit main output.
    if (splitNodeValue == null || splitNodeValue.length() == 0) {
      splitNodeValue = "";
    }
    PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
    List<String> outputColumnHeaderList = null;
    PubOutput pubOutput = null;
    // The check and the creation happen under the static lock, so only one thread builds a given
    // output and writes its header. The header's trailing columns are the extra-column keys of the
    // record that created the output.
    synchronized (lock) {
      pubOutput = outputTableAndFileHash.get(splitNodeValue);
      if (pubOutput == null) {
        pubOutput = new PubOutput();
        outputColumnHeaderList = getOutputHeaderLine(pubSpecObj, pubOutput, null, this.outputColumnOrder, otherOutputHash);
        String outputFileName = null;
        String outputTableName = null;
        // Unsplit rows use the publish file name for both file and table. With publish name
        // "catalog" and split value "Shirts", the file is named from "Shirts" and the table from
        // "catalog_Shirts", both passed through FileUtility.getValidFileName.
        if (splitNodeValue.length() == 0) {
          outputFileName = FileUtility.getValidFileName(publishFileName);
          outputTableName = FileUtility.getValidFileName(publishFileName);
        } else {
          outputFileName = FileUtility.getValidFileName(splitNodeValue);
          outputTableName = FileUtility.getValidFileName(publishFileName + "_" + splitNodeValue);
        }
        pubUtil.initFileAndTable(pubOutput, outputColumnHeaderList, jobSettingObj, fullPathDirToZip, outputFileName,
            outputTableName, outputBuf, logFileWriter, bsession);
        // Registered only after the file and table are initialised, under the lock, so other
        // threads never see an output that is only partly set up.
        outputTableAndFileHash.put(splitNodeValue, pubOutput);
        pubUtil.writeTableInfoFile(tableInfoFileWriter, pubSpecObj, outputTableName, bsession);
      }
    }

    // Builds the row in outputColumnOrder with the same multi-language branching as the header.
    // For attribute id 42 and languages en (default) and fr, the values come from keys "42" and
    // "42_fr".
    ArrayList<String> outputList = new ArrayList<String>();
    Iterator<BpubXmlAttr> iter = outputColumnOrder.iterator();
    while (iter.hasNext()) {
      BpubXmlAttr xmlAttr = iter.next();
      // Code-description columns (type 1) expand per language when multi-language code
      // descriptions are enabled; other columns expand only when multi-language output applies and
      // the attribute has no code set.
      if (xmlAttr.getAttrTypeInd() != null && xmlAttr.getAttrTypeInd().intValue() == 1) {
        if (pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr())) {
          Iterator<Blanguage> langIter = pubSpecObj.getLanguageSet().iterator();
          while (langIter.hasNext()) {
            Blanguage lang = langIter.next();
            if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
              outputList.add(dataOutputHash.get(xmlAttr.getPubXmlAttrId() + ""));
            } else {
              outputList.add(dataOutputHash.get(xmlAttr.getPubXmlAttrId() + "_" + lang.getExtension()));
            }
          }
        } else {
          outputList.add(dataOutputHash.get(xmlAttr.getPubXmlAttrId() + ""));
        }
      } else {
        if (pubUtil.isOutputMultiLangAttr(pubSpecObj, xmlAttr.getBformatAttr())
            && xmlAttr.getBformatAttr().getBcodeSet() == null) {
          Iterator<Blanguage> langIter = pubSpecObj.getLanguageSet().iterator();
          while (langIter.hasNext()) {
            Blanguage lang = langIter.next();
            if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
              outputList.add(dataOutputHash.get(xmlAttr.getPubXmlAttrId() + ""));
            } else {
              outputList.add(dataOutputHash.get(xmlAttr.getPubXmlAttrId() + "_" + lang.getExtension()));
            }
          }
        } else {
          outputList.add(dataOutputHash.get(xmlAttr.getPubXmlAttrId() + ""));
        }
      }
    }
    // Extra column values follow the configured columns, in this record's insertion order.
    outputList.addAll(otherOutputHash.values());

    // The record number is read from a static counter on PublishJobSetting.
    pubUtil.outputDataLineToFileAndTable(outputList, pubSpecObj, pubContext, pubOutput, PublishJobSetting.getRecNum(),
        logFileWriter);
  }

  /**
   * The header is built from the optional input columns, the configured columns and the extra
   * column names, in that order. Each configured column is also recorded in the output's custom
   * column order, together with its language when it has one.
   */
  @SuppressWarnings("unused")
  private static List<String> getOutputHeaderLine(PubSpecObj pubSpecObj,
      PubOutput pubOutput,
      ArrayList<String> inputHeaderArray,
      ArrayList<BpubXmlAttr> xmlAttrColumnOrder,
      LinkedHashMap<String, String> dataOutputHash) {
    ArrayList<String> headerList = new ArrayList<String>();
    if (inputHeaderArray != null) {
      headerList.addAll(inputHeaderArray);
    }

    // The output's custom column order is created here on first use, and every header entry below
    // adds to it.
    ArrayList<CustomPubXmlAttr> customPubXmlAttrList = pubOutput.getCustomOutputColumnOrder();
    if (customPubXmlAttrList == null) {
      customPubXmlAttrList = new ArrayList<CustomPubXmlAttr>();
      pubOutput.setCustomOutputColumnOrder(customPubXmlAttrList);
    }

    Iterator<BpubXmlAttr> iter = xmlAttrColumnOrder.iterator();
    while (iter.hasNext()) {
      BpubXmlAttr xmlAttr = iter.next();
      ArrayList<String> multiLangHearder = null;
      boolean isMultiLang = false;
      // A column counts as multi-language when it is a code description (type 1) of a code-set
      // attribute, or when its format attribute has the multi-language support flag 1. Such
      // columns ignore the alias check below.
      if (xmlAttr.getBformatAttr() != null) {
        if (xmlAttr.getAttrTypeInd() != null
            && xmlAttr.getAttrTypeInd().intValue() == 1
            && xmlAttr.getBformatAttr().getBcodeSet() != null) {
          isMultiLang = true;
        } else {
          if (xmlAttr.getBformatAttr().getMultiLangSupportInd() != null
              && xmlAttr.getBformatAttr().getMultiLangSupportInd().intValue() == 1) {
            isMultiLang = true;
          }
        }
      }

      String tag = xmlAttr.getColumnAlias();
      if (tag != null && tag.trim().length() != 0 && !isMultiLang) {
        customPubXmlAttrList.add(new CustomPubXmlAttr(xmlAttr, null, tag));
      } else if (xmlAttr.getItemStateColumn() != null) {
        tag = EPIMUtility.getItemStateName(xmlAttr.getItemStateColumn().intValue());
        if (xmlAttr.getBpubCmRepLinkrel() != null
            && xmlAttr.getBpubCmRepLinkrel().getShortName() != null
            && xmlAttr.getBpubCmRepLinkrel().getShortName().length() != 0) {
          tag = tag + "_" + xmlAttr.getBpubCmRepLinkrel().getShortName();
        }
        customPubXmlAttrList.add(new CustomPubXmlAttr(xmlAttr, null, tag));
      } else if (xmlAttr.getBformatAttr() != null) {
        // Without an alias, the column name is the attribute name plus "_" and the linkrel short
        // name. An attribute "Color" on linkrel "SKU" gives "Color_SKU".
        if (tag == null || tag.trim().length() == 0) {
          tag = xmlAttr.getBformatAttr().getName();
          if (xmlAttr.getBpubCmRepLinkrel() != null
              && xmlAttr.getBpubCmRepLinkrel().getShortName() != null
              && xmlAttr.getBpubCmRepLinkrel().getShortName().length() != 0) {
            tag = tag + "_" + xmlAttr.getBpubCmRepLinkrel().getShortName();
          }
        }
        if (xmlAttr.getAttrTypeInd() != null) {
          // Type 1 adds " Desc" unless an alias was set, giving "Color_SKU Desc", and may expand
          // per language. Type 2 always adds " Owner" and gives one column.
          if (xmlAttr.getAttrTypeInd().intValue() == 1) {
            if (tag != null && tag.trim().length() != 0) {
              if (xmlAttr.getColumnAlias() == null || xmlAttr.getColumnAlias().length() == 0) {
                tag += " Desc";
              }
            } else {
              tag = "Desc";
            }
            multiLangHearder = getOutputMultiLangHeader(pubSpecObj, xmlAttr, tag, 1, customPubXmlAttrList);
          } else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
            if (tag != null && tag.trim().length() != 0) {
              tag = tag + " Owner";
            } else {
              tag = "Owner";
            }

            customPubXmlAttrList.add(new CustomPubXmlAttr(xmlAttr, null, tag));
          }
        } else {
          // Plain attribute columns may still expand per language through
          // getOutputMultiLangHeader.
          multiLangHearder = getOutputMultiLangHeader(pubSpecObj, xmlAttr, tag, 0, customPubXmlAttrList);
        }
      } else if (xmlAttr.getColumnType().intValue() == 1) {
        tag = xmlAttr.getImageContextName() + "_" + xmlAttr.getImageTypeName() + "_" + "Image_";
        if (xmlAttr.getBpubCmRepLinkrel() != null
            && xmlAttr.getBpubCmRepLinkrel().getShortName() != null
            && xmlAttr.getBpubCmRepLinkrel().getShortName().length() != 0) {
          tag += xmlAttr.getBpubCmRepLinkrel().getShortName() + "_";
        }
        if (xmlAttr.getImageContextPriority() != null) {
          tag += xmlAttr.getImageContextPriority();
        }
        customPubXmlAttrList.add(new CustomPubXmlAttr(xmlAttr, null, tag));
      } else if (xmlAttr.getColumnType().intValue() == 2) {
        // Caption columns are named context_Image_, then the optional short name and "_", then
        // Caption_ and the priority. For example: Main_Image_SKU_Caption_1.
        tag = xmlAttr.getImageContextName() + "_" + "Image_";
        if (xmlAttr.getBpubCmRepLinkrel() != null
            && xmlAttr.getBpubCmRepLinkrel().getShortName() != null
            && xmlAttr.getBpubCmRepLinkrel().getShortName().length() != 0) {
          tag += xmlAttr.getBpubCmRepLinkrel().getShortName() + "_";
        }
        tag += "Caption_" + xmlAttr.getImageContextPriority();
        customPubXmlAttrList.add(new CustomPubXmlAttr(xmlAttr, null, tag));
      }

      // A multi-language expansion replaces the single tag, so one configured column can yield
      // several header cells.
      if (multiLangHearder != null) {
        headerList.addAll(multiLangHearder);
      } else {
        headerList.add(tag);
      }
    }

    // Extra column names are appended last, matching where outputDataLine puts their values.
    headerList.addAll(dataOutputHash.keySet());
    return headerList;
  }

  /**
   * <p>
   * Get header for output multi-language column.
   *
   * @param pubSpecObj
   * @param pubXmlAttr
   * @param tag
   * @param xmlAttrType
   * @param customPubXmlAttrList
   * @return
   */
  private static ArrayList<String> getOutputMultiLangHeader(
      PubSpecObj pubSpecObj,
      BpubXmlAttr pubXmlAttr,
      String tag, int xmlAttrType, ArrayList<CustomPubXmlAttr> customPubXmlAttrList) {

    ArrayList<String> colNames = new ArrayList<String>();
    BformatAttr fmtAttr = pubXmlAttr.getBformatAttr();
    // Type 1 columns expand only when multi-language code descriptions are enabled. Other columns
    // expand only when multi-language output applies and the attribute has no code set. If not,
    // one column is returned.
    if (xmlAttrType == 1) {
      if (!pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
        colNames.add(tag);
        customPubXmlAttrList.add(new CustomPubXmlAttr(pubXmlAttr, null, tag));
        return colNames;
      }
    } else {
      if (!pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr)
          || fmtAttr.getBcodeSet() != null) {
        colNames.add(tag);
        customPubXmlAttrList.add(new CustomPubXmlAttr(pubXmlAttr, null, tag));
        return colNames;
      }
    }
    // One column per spec language: a language with a non-zero default flag keeps the bare tag,
    // and the others get "_" plus their extension. Tag "Color" with en (default) and de gives
    // "Color" and "Color_de".
    Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
    while (iter.hasNext()) {
      Blanguage lang = iter.next();
      if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() != 0) {
        colNames.add(tag);
        customPubXmlAttrList.add(new CustomPubXmlAttr(pubXmlAttr, null, tag));
      } else {
        colNames.add(tag + "_" + lang.getExtension());
        customPubXmlAttrList.add(new CustomPubXmlAttr(pubXmlAttr, lang, tag + "_" + lang.getExtension()));
      }
    }
    return colNames;
  }

  /**
   * @param pubRepLinkrelNode
   * @param jobSettingObj
   * @param publication
   * @param damInfo
   * @param dataOutputHash
   * @param extOutputHash
   * @param idOutputHash
   * @param publicationDeatilItemIdSet
   * @param isAccessory
   * @param splitNodeValue
   * @return
   * @throws Exception
   */
  private String getOutputDataLine(PubRepLinkrelNode pubRepLinkrelNode,
      PublishJobSettingObj jobSettingObj,
      Bpublication publication,
      PubDamInfo damInfo,
      HashMap<String, String> dataOutputHash,
      LinkedHashMap<String, String> extOutputHash,
      LinkedHashMap<String, String> idOutputHash,
      HashSet<Long> publicationDeatilItemIdSet,
      boolean isAccessory,
      String splitNodeValue,
      String fullPathDirToZip, Bsession bsession) throws Exception {
    // Reads this node's item info, from the accessory slot when isAccessory is set. Without it the
    // method returns null.
    BpubCmRepLinkrel linkrel = pubRepLinkrelNode.getPubCmRepLinkrel();
    PubRepLinkrelInfoObj repLinkrelInfoObj = this.repLinkRelInfoHash.get(linkrel.getShortName());
    PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, isAccessory);
    if (itemInfo == null) {
      return null;
    }

    List<CustomRepositoryItem> itemList = itemInfo.getLinkedItemList();
    CustomRepositoryItem item = null;
    // Only the first linked item of the node is written to the row.
    if (itemList != null && itemList.size() != 0) {
      item = itemList.get(0);
    }
    // A node with no item leaves out its own columns and those of its parent, extended and child
    // nodes, and returns the split value it received.
    if (item == null) {
      return splitNodeValue;
    }

    PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
    HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = jobSettingObj.getCodeDetailHash();
    // Fills this node's columns first; the split value may be decided here if no earlier node set
    // it.
    splitNodeValue =
        getDataFromItem(pubSpecObj, pubRepLinkrelNode, item, dataOutputHash, extOutputHash, idOutputHash, splitNodeValue,
            codeDetailHash);

    // process parent nodes.
    if (pubRepLinkrelNode.getParentLinkNodeList() != null) {
      Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getParentLinkNodeList().iterator();
      while (iter.hasNext()) {
        PubRepLinkrelNode linkrelNode = iter.next();
        splitNodeValue =
            getOutputDataLine(linkrelNode, jobSettingObj, publication, damInfo, dataOutputHash, extOutputHash, null, publicationDeatilItemIdSet,
                isAccessory, splitNodeValue, fullPathDirToZip, bsession);
      }
    }

    // Image columns for this node are filled after its parents.
    getImageOutputData(pubRepLinkrelNode, jobSettingObj, publication, damInfo, dataOutputHash,
        publicationDeatilItemIdSet, isAccessory, fullPathDirToZip);

    // Extended nodes write into the extra-column map under their linkrel short name.
    if (pubRepLinkrelNode.getExtenedLinkNodeList() != null) {
      Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getExtenedLinkNodeList().iterator();
      while (iter.hasNext()) {
        PubRepLinkrelNode extNode = iter.next();
        splitNodeValue = getExtendedOutputData(extNode, extOutputHash, item, isAccessory, splitNodeValue);

      }
    }
    // Recurses down the single child chain and passes the split value along, so the first node
    // that sets it decides the output file.
    PubRepLinkrelNode linkrelNode = pubRepLinkrelNode.getChildNode();
    if (linkrelNode != null) {
      splitNodeValue =
          getOutputDataLine(linkrelNode, jobSettingObj, publication, damInfo, dataOutputHash, extOutputHash, idOutputHash, publicationDeatilItemIdSet,
              isAccessory, splitNodeValue, fullPathDirToZip, bsession);
    }

    return splitNodeValue;
  }

  private String getExtendedOutputData(PubRepLinkrelNode extNode, LinkedHashMap<String, String> dataOutputHash,
      CustomRepositoryItem item, boolean isAccessory, String splitNodeValue) throws Exception {
    BpubCmRepLinkrel linkRel = extNode.getPubCmRepLinkrel();
    PubRepLinkrelInfoObj repLinkrelInfoObj = this.repLinkRelInfoHash.get(linkRel.getShortName());

    // Both extended field names must be set on the node. If either is missing, a CatalogException
    // names the item's repository, or an empty string when that repository is not found.
    String extendedRepAttrNameFname = repLinkrelInfoObj.getLinkrelNode().getExtendedRepAttrNameFname();
    String extendedRepAttrValueFname = repLinkrelInfoObj.getLinkrelNode().getExtendedRepAttrValueFname();
    if (extendedRepAttrNameFname == null || extendedRepAttrValueFname == null) {
      MasterRepositoryObject extRepo = rf_.getMasterRepository(item.getRepositoryId(), bsession);
      Object[] vargs = new Object[] { extRepo == null ? "" : extRepo.getMasterRepository().getName() };
      throw new CatalogException(
          CatalogPublishStandardCsv.CATALOG_PUBLISH_COMPONENT,
          "catalog.publish.profile.ext.attr.not.defined",
          vargs,
          bsession);
    }
    // The column is written unless the extended linkrel has split flag 1 and no split value is
    // known yet. Each linked item with a name field adds "[name:value]", comma-joined: two items
    // with size M and color Red give "[size:M],[color:Red]".
    if (splitNodeValue != null || linkRel.getSplitFileInd() == null || linkRel.getSplitFileInd().intValue() != 1) {
      PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, isAccessory);
      String extendedValue = "";
      if (itemInfo.getLinkedItemList() != null) {
        Iterator<CustomRepositoryItem> iter = itemInfo.getLinkedItemList().iterator();
        while (iter.hasNext()) {
          CustomRepositoryItem extItem = iter.next();
          HashMap<String, CustomFormatAttrValue> dataMap = extItem.getItemMap();
          CustomFormatAttrValue attrName = dataMap.get(extendedRepAttrNameFname);
          if (attrName != null) {
            CustomFormatAttrValue attrValue = dataMap.get(extendedRepAttrValueFname);
            if (extendedValue.length() != 0) {
              extendedValue += ",";
            }
            extendedValue += "[" + attrName.getValue() + ":" + (attrValue == null ? "" : attrValue.getValue())
                + "]";
          }
        }
      }
      // The extended value is stored in the extra-column map under the linkrel short name, so it
      // appears among the trailing columns.
      dataOutputHash.put(linkRel.getShortName(), extendedValue);
    }
    return splitNodeValue;

  }

  private String getDataFromItem(PubSpecObj pubSpecObj,
      PubRepLinkrelNode node,
      CustomRepositoryItem item,
      HashMap<String, String> dataOutputHash,
      LinkedHashMap<String, String> extOutputHash,
      LinkedHashMap<String, String> idOutputHash,
      String splitNodeValue,
      HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash) throws Exception {
    BpubCmRepLinkrel linkRel = node.getPubCmRepLinkrel();

    // The id column is "ID_PIM" for the root node and "<short name>_ID_PIM" for others, for
    // example "SKU_ID_PIM"; it is null when there is no item.
    if (idOutputHash != null) {
      String idName = "ID_PIM";
      if (!node.isRootNodeInd()) {
        idName = linkRel.getShortName() + "_" + idName;
      }
      if (item != null) {
        idOutputHash.put(idName, item.getItemId().toString());
      } else {
        idOutputHash.put(idName, null);
      }
    }
    LinkedHashMap<String, BformatAttr> dynFmtAttrHash = new LinkedHashMap<String, BformatAttr>();
    // get dynamic attribute name and value
    if (splitNodeValue == null) {
      PubRepLinkrelInfoObj linkInfoObj = this.repLinkRelInfoHash.get(linkRel.getShortName());
      // The control attribute comes from the info object's node, or from this node when that one
      // has none.
      BformatAttr ctrlAttr = linkInfoObj.getLinkrelNode().getDynControlAttr();
      if (ctrlAttr == null) {
        ctrlAttr = node.getDynControlAttr();
      }
      if (ctrlAttr != null) {
        // With the split flag set, the item's value of field "F_<control id>" becomes the split
        // value and selects that value's dynamic attributes, from the cache or from the profile. A
        // missing value gives split value "" with no dynamic attributes.
        boolean doSplit = linkRel.getSplitFileInd() != null
            && linkRel.getSplitFileInd().intValue() == 1;
        if (doSplit) {
          CustomFormatAttrValue cfav = null;
          if (item != null) {
            cfav = item.getItemMap().get("F_" + ctrlAttr.getFormatAttrId());
          }
          if (cfav != null) {
            splitNodeValue = cfav.getValue();
            dynFmtAttrHash = dynFmtAttrIdHash.get(splitNodeValue);
            if (dynFmtAttrHash == null) {
              dynFmtAttrHash = profilef_.getOrderedDynAssocAttrMapByCode(ctrlAttr.getBdynAssoc(), cfav.getValue(), bsession);
            }
          }
          if (splitNodeValue == null) {
            splitNodeValue = "";
          }
          if (dynFmtAttrHash == null) {
            dynFmtAttrHash = new LinkedHashMap<String, BformatAttr>();
          }
          dynFmtAttrIdHash.put(splitNodeValue, dynFmtAttrHash);
        } else {
          // get all attributes.
          dynFmtAttrHash = dynFmtAttrIdForNodeHash.get(node.getPubCmRepLinkrel().getShortName());
          if (dynFmtAttrHash == null) {
            HashMap<Long, BformatAttr> formatAttrIdMap =
                fmtAttrManager.getFormatAttrIdMap(
                    node.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(), bsession);

            TreeMap<Long, BformatAttr> sortedHash = new TreeMap<Long, BformatAttr>();
            if (formatAttrIdMap != null) {
              Iterator<BformatAttr> iter = formatAttrIdMap.values().iterator();
              while (iter.hasNext()) {
                BformatAttr fmtAttr = iter.next();
                if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().intValue() != 1) {
                  sortedHash.put(fmtAttr.getSequenceNum(), fmtAttr);
                }
              }
            }

            dynFmtAttrHash = new LinkedHashMap<String, BformatAttr>();
            Iterator<BformatAttr> iter = sortedHash.values().iterator();
            while (iter.hasNext()) {
              BformatAttr fmtAttr = iter.next();
              dynFmtAttrHash.put("F_" + fmtAttr.getFormatAttrId(), fmtAttr);
            }
          }
          dynFmtAttrIdForNodeHash.put(node.getPubCmRepLinkrel().getShortName(), dynFmtAttrHash);
        }
      }
    }

    // output data for xml attributes
    HashMap<Long, BpubXmlAttr> xmlAttrHash = node.getPubXmlAttrHash();
    HashSet<String> selectedAttrSet = new HashSet<String>();
    if (xmlAttrHash != null) {
      Iterator<Long> iter = xmlAttrHash.keySet().iterator();
      while (iter.hasNext()) {
        Long xmlAttrId = iter.next();
        String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);
        BpubXmlAttr xmlAttr = xmlAttrHash.get(xmlAttrId);
        BformatAttr fmtAttr = xmlAttr.getBformatAttr();
        CustomFormatAttrValue cfav = null;
        String value = null;
        // Item-state columns read the item's state on the root node. On other nodes they read
        // field "F_<state column>" from the item map. A missing state stays null, while missing
        // regular values become "".
        if (xmlAttr.getItemStateColumn() != null) {
          if (node.isRootNodeInd()) {
            rdf_.setStateColLogin(xmlAttr.getItemStateColumn(), item, null);
            value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
          } else {
            // from extended item attribute map
            if (item != null) {
              cfav = item.getItemMap().get("F_" + xmlAttr.getItemStateColumn());
              if (cfav != null) {
                value = cfav.getValue();
              }
            }
          }
        } else {
          if (item != null && item.getItemMap() != null) {
            cfav = item.getItemMap().get(attrFName);
          }
          value = cfav == null ? "" : cfav.getValue();
        }

        // check if code set and need Desc or Owner
        CodeSetDetailObject codeDetailObj = null;
        LinkedHashMap<String, CodeSetDetailObject> codeDetailObjHash = new LinkedHashMap<String, CodeSetDetailObject>();
        // Code-set attributes with a non-empty value and type 1 (description) or 2 (owner) replace
        // the code with its description or owner, looked up through the job-wide code cache.
        if (value != null && value.length() != 0 && xmlAttr.getAttrTypeInd() != null
            && xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getBcodeSet() != null) {
          if (xmlAttr.getAttrTypeInd().intValue() == 1
              || xmlAttr.getAttrTypeInd().intValue() == 2) {
            Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId();
            HashMap<String, CodeSetDetailObject> detailObjHash = codeDetailHash.get(codeSetId);
            if (detailObjHash == null) {
              detailObjHash = new HashMap<String, CodeSetDetailObject>();
              codeDetailHash.put(codeSetId, detailObjHash);
            }
            // For repeatable attributes each code is resolved and joined with the attribute's
            // separator, or "," when none is set. Codes "R" and "G" with descriptions Red and
            // Green give "Red,Green"; an unknown code adds "".
            if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
              value = null;
              String separator = fmtAttr.getRepeatSeparator();
              if (separator == null || separator.length() == 0) {
                separator = ",";
              }
              List<String> valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
              if (valueList != null) {
                String curVal = "";
                for (String repeatValue : valueList) {
                  codeDetailObj = detailObjHash.get(repeatValue);
                  if (codeDetailObj == null) {
                    BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
                        repeatValue, bsession);
                    codeDetailObj = new CodeSetDetailObject();
                    if (detail != null) {
                      codeDetailObj.setDescription(detail.getDescription());
                      codeDetailObj.setOwner(detail.getOwner());
                      HashMap<String, String> langHash = detail.getLangTranslations("description");
                      codeDetailObj.setMultiLangDescHash(langHash);
                    }
                    detailObjHash.put(repeatValue, codeDetailObj);
                  }
                  codeDetailObjHash.put(repeatValue, codeDetailObj);
                  if (xmlAttr.getAttrTypeInd().intValue() == 1) {
                    curVal = codeDetailObj.getDescription() == null ? "" : codeDetailObj.getDescription();
                  } else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
                    curVal = codeDetailObj.getOwner() == null ? "" : codeDetailObj.getOwner();
                  }
                  if (curVal == null) {
                    curVal = "";
                  }
                  if (value == null) {
                    value = curVal;
                  } else {
                    value += separator + curVal;
                  }
                }
              }
            } else {
              // For a single code, the cache is checked first, and a miss queries the profile for
              // this code set and value.
              codeDetailObj = detailObjHash.get(value);
              if (codeDetailObj == null) {
                BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
                    cfav == null ? null : cfav.getValue(), bsession);
                codeDetailObj = new CodeSetDetailObject();
                if (detail != null) {
                  codeDetailObj.setDescription(detail.getDescription());
                  codeDetailObj.setOwner(detail.getOwner());
                  HashMap<String, String> langHash = detail.getLangTranslations("description");
                  codeDetailObj.setMultiLangDescHash(langHash);
                }
                codeDetailHash.put(codeSetId, detailObjHash);
              }
              // Remembers the resolved detail under its raw code, so getMultiLangDataFromItem can
              // output translated descriptions.
              codeDetailObjHash.put(value, codeDetailObj);

              if (xmlAttr.getAttrTypeInd().intValue() == 1) {
                value = codeDetailObj.getDescription() == null ? "" : codeDetailObj.getDescription();
              } else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
                value = codeDetailObj.getOwner() == null ? "" : codeDetailObj.getOwner();
              }
            }
          }
        }

        // Stored under the pub XML attribute id as a string, the same key outputDataLine reads for
        // the default language.
        dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "", value);
        getMultiLangDataFromItem(pubSpecObj, xmlAttr, attrFName, dataOutputHash, item, cfav, codeDetailObjHash);
        if (xmlAttr.getBformatAttr() != null) {
          // Records attributes already output as configured columns, so the dynamic-attribute loop
          // below does not repeat them as extra columns.
          selectedAttrSet.add("F_" + xmlAttr.getBformatAttr().getFormatAttrId());
        }
      }

      // output other data from extended attribute map
      BpubContext pubContext = linkRel.getBpubContextMapRep().getBpubContext();
      // Writes the remaining dynamic attributes as extra columns named after the attribute. For
      // non-root nodes with a short name, the name is prefixed through getPrefixedColumnName using
      // the linkrel's context.
      Iterator<String> iter2 = dynFmtAttrHash.keySet().iterator();
      while (iter2.hasNext()) {
        String attrFName = iter2.next();
        if (selectedAttrSet.contains(attrFName)) {
          // selected attr value
          continue;
        }
        BformatAttr fmtAttr = dynFmtAttrHash.get(attrFName);
        CustomFormatAttrValue cfav = null;
        if (item != null) {
          cfav = item.getItemMap().get(attrFName);
        }
        // get att name
        String tag = fmtAttr.getName();
        if (!node.isRootNodeInd()
            && node.getPubCmRepLinkrel().getShortName() != null
            && node.getPubCmRepLinkrel().getShortName().length() != 0) {
          tag = pubUtil.getPrefixedColumnName(linkRel.getShortName(), tag, pubContext);
        }
        extOutputHash.put(tag, cfav == null ? "" : cfav.getValue());
      }
    }
    return splitNodeValue;
  }

  private static void getMultiLangDataFromItem(PubSpecObj pubSpecObj, BpubXmlAttr xmlAttr, String attrFName,
      HashMap<String, String> dataOutputHash,
      CustomRepositoryItem item, CustomFormatAttrValue origCfav, LinkedHashMap<String, CodeSetDetailObject> codeDetailObjHash) throws Exception {
    BformatAttr fmtAttr = xmlAttr.getBformatAttr();
    // Item-state columns have no language variants.
    if (xmlAttr.getItemStateColumn() != null) {
      return;
    }
    // For plain attributes each non-default language reads field "<attrFName>_<ext>". With "F_12"
    // and fr, field "F_12_fr" goes to key "<id>_fr", written when it is non-empty or null output
    // is enabled.
    if (xmlAttr.getAttrTypeInd() == null || xmlAttr.getAttrTypeInd().intValue() == 0) {
      if (pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr) && fmtAttr.getBcodeSet() == null) {
        Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
        while (iter.hasNext()) {
          Blanguage lang = iter.next();
          if (lang.getDefaultInd() == null || lang.getDefaultInd().intValue() != 1) {
            String fName = attrFName + "_" + lang.getExtension();
            CustomFormatAttrValue cfav = item.getItemMap().get(fName);
            if ((cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) || pubSpecObj.isOutputNullAttrValue()) {
              String value = null;
              if (cfav != null) {
                value = cfav.getValue();
              }
              dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "_" + lang.getExtension(), value);
            }
          }
        }
      }
    } else if (xmlAttr.getAttrTypeInd().intValue() == 1) {
      if (codeDetailObjHash != null && codeDetailObjHash.size() != 0) {
        if (pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
          String value = null;
          // For repeatable codes each spec language, the default one included, joins every code's
          // translation with the separator. Missing translations are left out unless null output
          // is enabled, in which case they add "".
          if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
            String separator = fmtAttr.getRepeatSeparator();
            if (separator == null || separator.length() == 0) {
              separator = ",";
            }
            String curVal = "";
            Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
            while (iter.hasNext()) {
              Blanguage lang = iter.next();
              value = null;
              for (String repeatValue :codeDetailObjHash.keySet()) {
                CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(repeatValue);
                if (codeDetailObj != null
                    && codeDetailObj.getMultiLangDescHash() != null
                    && codeDetailObj.getMultiLangDescHash().size() != 0) {
                  curVal = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                } else {
                  curVal = null;
                }
                if (curVal != null || pubSpecObj.isOutputNullAttrValue()) {
                  if (curVal == null) {
                    curVal = "";
                  }
                  if (value == null) {
                    value = curVal;
                  } else {
                    value += separator + curVal;
                  }
                }
              }
              dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "_" + lang.getExtension(), value);
            }
          }  else {
            // A single code has exactly one entry, and its translation for each language is
            // written when it exists or when null output is enabled.
            CodeSetDetailObject codeDetailObj = codeDetailObjHash.values().iterator().next();
            if (codeDetailObj == null) {
              return;
            }
            Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
            while (iter.hasNext()) {
              Blanguage lang = iter.next();
              if (codeDetailObj != null
                  && codeDetailObj.getMultiLangDescHash() != null
                  && codeDetailObj.getMultiLangDescHash().size() != 0) {
                value = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
              } else {
                value = null;
              }
              if (value != null || pubSpecObj.isOutputNullAttrValue()) {
                dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "_" + lang.getExtension(), value);
              }
            }
          }
        }
      }
    }
  }

  /**
   * <p>
   * Copy image file to output folder.
   *
   * @param node
   * @param jobSettingObj
   * @param publication
   * @param damInfo
   * @param dataOutputHash
   * @param publicationDeatilItemIdSet
   * @param isAccessory
   * @param fullPathDirToZip
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private void getImageOutputData(PubRepLinkrelNode node,
      PublishJobSettingObj jobSettingObj,
      Bpublication publication,
      PubDamInfo damInfo,
      HashMap<String, String> dataOutputHash,
      HashSet<Long> publicationDeatilItemIdSet,
      boolean isAccessory,
      String fullPathDirToZip) throws Exception {
    String shortName = node.getPubCmRepLinkrel().getShortName();
    // current node does not has image.
    if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
      return;
    }

    logger.log(Level.INFO, "get image for " + shortName);
    PubRepLinkrelInfoObj repLinkrelInfoObj = this.repLinkRelInfoHash.get(shortName);
    PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, isAccessory);
    List<PubImageObj> imageList = null;
    boolean isDamMaster = false;
    Set<String> imageContextSet = null;

    // For a DAM_MASTER profile, images are looked up under the null context whatever the column's
    // context, and the first image is used.
    if ("DAM_MASTER".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode())) {
      imageContextSet = new HashSet<String>();
      imageContextSet.add(null);
      isDamMaster = true;
    } else {
      imageContextSet = node.getPubXmlAttrImageContextHash().keySet();
    }

    Iterator<String> imageContextIter = node.getPubXmlAttrImageContextHash().keySet().iterator();
    while (imageContextIter.hasNext()) {
      String imageContext = imageContextIter.next();
      ArrayList<BpubXmlAttr> xmlAttrList = node.getPubXmlAttrImageContextHash().get(imageContext);
      if (xmlAttrList == null || xmlAttrList.size() == 0) {
        continue;
      }
      // Without item or image info, every image column of the context is written as null.
      if (itemInfo == null || itemInfo.getImageInfo() == null) {
        imageList = null;
      } else {
        if (isDamMaster) {
          imageList = itemInfo.getImageInfo().get(null);
        } else {
          imageList = itemInfo.getImageInfo().get(imageContext);
        }
      }
      if (imageList == null || imageList.size() == 0) {
        logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
      } else {
        logger.log(Level.INFO, "imageContext '" + imageContext + "' has " + imageList.size() + " images");
      }
      logger.log(Level.INFO, "imageList size = " + (imageList == null ? 0 : imageList.size()));

      Iterator<BpubXmlAttr> xmlAttriter = xmlAttrList.iterator();
      while (xmlAttriter.hasNext()) {
        PubImageObj pubImageObj = null;
        BpubXmlAttr xmlAttr = xmlAttriter.next();
        if (isDamMaster && imageList != null && imageList.size() > 0) {
          // only look at first image since is DAM master with an assumption of one image
          pubImageObj = imageList.get(0);

        } else if (imageList != null && imageList.size() > 0) {
          // Otherwise the image whose priority string equals the column's context priority is
          // used, and the first match wins.
          Iterator<PubImageObj> iter = imageList.iterator();
          while (iter.hasNext()) {
            PubImageObj imageObj = iter.next();
            if (xmlAttr.getImageContextPriority().toString().equals(imageObj.getPriority())) {
              pubImageObj = imageObj;
              break;
            }
          }
        }

        String imageType = xmlAttr.getImageTypeName();

        // A column without a matching image or file name gets a null value.
        if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
          dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "", null);
          continue;
        }
        // Caption columns (type 2) take the image caption and copy no file. Column types other
        // than 1 and 2 add nothing.
        if (xmlAttr.getColumnType().intValue() == 2) {
          // image description
          dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "", pubImageObj.getCaption());
          continue;
        } else if (xmlAttr.getColumnType().intValue() != 1) {
          continue;
        }
        String imageInputFilePath = null;
        String imageOutputFilePath = null;
        String imageTypeExt = null;
        // The DAM image-type settings for this image type supply the input absolute path, the
        // relative output path and an optional replacement extension.
        if (damInfo != null
            && damInfo.getImageTypeHash() != null
            && damInfo.getImageTypeHash().get(imageType) != null) {
          HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
          imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
          imageOutputFilePath = pathHash.get("outputRelativeFilePath");
          imageTypeExt = pathHash.get("type");
        }
        String fileName = pubImageObj.getFileName();
        // The replacement extension swaps the text after the last dot, or is appended when there
        // is none: "shoe.tif" with type "jpg" becomes "shoe.jpg".
        if (imageTypeExt != null && imageTypeExt.length() != 0) {
          int dotPos = fileName.lastIndexOf(".");
          fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
        }
        // get file output path and name
        String filePathName = fileName;
        // A backslash is added when the output path lacks a trailing separator, so path "img" and
        // file "shoe.jpg" give "img\shoe.jpg" as the cell value.
        if (imageOutputFilePath != null) {
          if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
            imageOutputFilePath += "\\";
          }
          filePathName = imageOutputFilePath + fileName;
        }
        dataOutputHash.put(xmlAttr.getPubXmlAttrId() + "", filePathName);

        // store image detail
        pubUtil.storePublicationDetail(publication,
            damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
                damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
                    pubImageObj.getDamLinkItemId(),
                    publicationDeatilItemIdSet,
                    null,
                    null,
                    this.bsession);
        pubUtil.storePublicationDetail(publication,
            damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
                damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
                    pubImageObj.getDamMasterItemId(),
                    publicationDeatilItemIdSet,
                    null,
                    null,
                    this.bsession);
        // copy the image file
        try {
          // A failed copy is only logged, so the row still holds the image path.
          pubUtil.copyImageFile(jobSettingObj.getPubSpecObj(), imageInputFilePath, imageOutputFilePath, imageType,
              fileName, fullPathDirToZip, this.outputImageSet, this.outputImagePathSet);
        } catch (Exception ex) {
            pubUtil.writeLog(logFileWriter, ex.getMessage());
        }
      }

    }
  }

  /**
   * Reports the flag from the last abort check made by this instance, or the value set through
   * setJobAborted.
   */
  public boolean isJobAborted() {
    return jobAborted;
  }

  public void setJobAborted(boolean jobAborted) {
    this.jobAborted = jobAborted;
  }

}
