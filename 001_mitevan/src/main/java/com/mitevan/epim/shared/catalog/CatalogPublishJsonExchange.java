/*
 * Publishes catalog items as JSON, one main item at a time, with the items linked to it through a
 * tree of PubRepLinkrelNode nodes. Main item ids come from one of three sources: an enable file, a
 * publication hierarchy, or the root repository's saved set or search. For each main item, the
 * setup methods first gather its linked items into the link info map held on the job setting. The
 * output methods then walk the same node tree to write the item, its attributes, validation
 * errors, linked children and node metadata through a Jackson generator into the shared PubOutput.
 * Job runs can instead be split into batches sent as messages; publishDataBatch handles each
 * batch, and finalizeMultiThread writes the closing brackets, runs the custom callout and closes
 * the file once all batches are done.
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
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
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
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.ItemStateInfo;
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
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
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

import org.json.JSONArray;

public class CatalogPublishJsonExchange {
    protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";
    protected Locale locale = Locale.US;
    /**
     * Static singletons shared by every instance; nothing per run is kept in them, so several
     * instances working on the same job see the same facades and utilities.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
    protected static RepositoryItemFacade rif_ = RepositoryItemFacade.getInstance();
    protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
    protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
    protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
    protected static PubFacade pubf_ = PubFacade.getInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getInstance();
    protected static CatalogRepoFacade catalogRepoFacade = CatalogRepoFacade.getInstance();
    protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
    protected static SecurityFacade sf_ = SecurityFacade.getInstance();
    protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Per-job state (setting, output, totals, log writer, sort counters) is looked up here by job
     * id, which is how batch calls made on another instance reach the output opened by
     * publishData.
     */
    protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
    protected static PubUtil pubUtil = new PubUtil();
    protected static PubJsonUtil pubJsonUtil = new PubJsonUtil();

    /**
     * Session passed to every facade and data call; also used to decide attribute permissions in
     * the metadata writers.
     */
    private Bsession bsession;

    /**
     * Gets the id of every root and linked item that the setup methods attach, across all main
     * items handled by this instance.
     */
    private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
    private HashSet<String> outputImageSet = new HashSet<String>();
    /**
     * Replaced by the job's shared set in publishDataBatch, so all batches of a job add to one
     * set.
     */
    private HashSet<String> outputImagePathSet = new HashSet<String>();

    /**
     * Cache of dynamic association attributes: association id, then control attribute value, then
     * field name to format attribute. It is built lazily in outputXmlItemData and kept for the
     * life of the instance, so each association is loaded from the profile facade at most once.
     */
    private HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>> dynamicAttrFNameHashByDynAssocId = null;
    private PrintWriter logFileWriter = null;
    /**
     * Text written in place of a missing or empty attribute value, and used as the sort text of
     * the extra empty sub-category node.
     */
    private String outputValueForNull = "";
    /**
     * Set from pubUtil.jobAborted at each abort checkpoint; once true, the publish loops return
     * early and publishData returns the root node without the callout.
     */
    private boolean jobAborted = false;
    
    /**
     * Keeps the log writer and session that every later call uses; the publish methods must be
     * called after construction with a job setting that is already filled in.
     */
    public CatalogPublishJsonExchange(PrintWriter logFileWriter, Bsession bsession) {
        this.bsession = bsession;
        this.logFileWriter = logFileWriter;

        String outputSpace = env.getConfig("publish.output.space.for.null");
        if (outputSpace != null && outputSpace.equalsIgnoreCase("no")) {
            this.outputValueForNull = "";
        }
    }

    /**
     * Entry point for a publish run; returns null when there is no publication context, otherwise
     * the root link node from the job setting. It sets up link info and an empty code-detail
     * cache, chooses the input source, writes the data, checks for abort and, for a job that is
     * not split into batches, runs the custom callout and closes the output. Batch jobs leave the
     * output open for publishDataBatch and finalizeMultiThread.
     */
    public PubRepLinkrelNode publishData(BpubContext pubContext, MasterRepositoryObject rootRepositoryObj, BtextSearchConfig pendingDateTextSearchConfig,
            Bpublication publication, String publishInputFQName, PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName,
            String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd, BjobHistory publishHistoryVO, PubTotal pubTotal,
            PublishJobSettingObj jobSettingObj) throws Exception {
        logger.log(Level.INFO, "Enter");
        if (pubContext == null)
            return null;

        Long jobId = null;

        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BuserPreference userPref = jobSettingObj.getConvertedUserPref();

        PubOutput pubOutput = jobSettingObj.getPubOutput();
        pubOutput.setToQueue(true);
        // A fresh link info map and an empty code-detail cache are stored on the setting; the
        // output methods read both back from jobSettingObj rather than from these locals.
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = pubUtil.getRepLinkrelInfo(pubContext, userRepoTypeInd, logFileWriter, bsession);
        jobSettingObj.setRepLinkRelInfoHash(repLinkRelInfoHash);
        HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = new HashMap<Long, HashMap<String, CodeSetDetailObject>>();
        jobSettingObj.setCodeDetailHash(codeDetailHash);
        // For a job, a publish source of 2 marks the job as a batch job in the shared setting; any
        // other source stores the job as processing with a batch indicator of 0.
        if (pubSpecObj.isJob()) {
            jobId = publishHistoryVO.getBjob().getJobId();

            Integer pubSource = jobSetting.getPubSource(jobId);
            if (pubSource.intValue() == 2) {
                jobSetting.setBatchJob(jobId, true);
            } else {
                Bjob job = publishHistoryVO.getBjob();
                job.setStatus((long) EPIMConstants.JOB_STATUS_PROCESSING);
                job.setBatchInd(0L);
                jobsFacade.storeJob(job, bsession);
            }

            // From here on the setting registered for the job id is used, so every branch below
            // works on the same shared object that later batch calls read.
            jobSettingObj = jobSetting.getPublishJobSetting(jobId);
        }

        try {
            // The JSON file must be opened before any branch writes, since every branch and the
            // finally block write into pubOutput.
            pubJsonUtil.initJsonFile(pubOutput, pubSpecObj, publishFileName, fullPathDirToZip, publication, bsession, logFileWriter);

            logger.log(Level.INFO, "Start processing json file.");
            // A non-empty input file name wins; otherwise a publication hierarchy id selects the
            // hierarchy path, and anything else publishes from the saved set or search.
            if (publishInputFQName != null && publishInputFQName.length() != 0) {
                publishOutputDataFromFile(jobSettingObj, publishInputFQName, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal,
                        userRepoTypeInd);
            } else {
                // production file or hierarchy
                if (pubSpecObj.getPublicationHierarchyId() != null) {
                    publishOutputDataFromHierarchy(jobSettingObj, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
                } else {
                    publishOutputDataFromSavedSet(jobSettingObj, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal);
                }
            }

            // A last abort check after all data is written; an aborted run returns before the
            // custom callout.
            this.jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, this.jobAborted, bsession);
            if (this.jobAborted) {
                return rootNode;
            }

            // The callout runs here only when the whole output was written in this call; for batch
            // jobs finalizeMultiThread runs it after the last batch.
            if (pubSpecObj.isJob() && !jobSetting.isBatchJob(jobId)) {
                doCustomCallout(pubSpecObj, pubContext, publishHistoryVO, jobSettingObj);
            }
        } catch (Exception e) {
        	throw e;
        }
        finally {
            // For a non-batch job the closing braces are written and the file closed even when
            // writing failed; a failure to close is reported as a CatalogException with the
            // catalog.error.publish message.
            if (pubOutput != null && pubSpecObj.isJob() && !jobSetting.isBatchJob(jobId)) {
                pubJsonUtil.writeJson("}}", pubOutput);
                try {
                    pubUtil.closeOutputFile(pubOutput);
                } catch (Exception e) {
                    Object[] vargs = {};
                    throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, e, bsession);
                }
            }
        }

        return rootNode;
    }
    
    /**
     * Finishes a batch job after every batch has been written: reads the setting, spec, context,
     * totals, output and history for the job id from the shared job setting, closes the item
     * array, runs the callout and closes the file.
     */
    public void finalizeMultiThread(Long jobId) throws Exception {
        PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);
        PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(jobId);
        BpubContext pubContext = jobSetting.getPubContext(jobId);
        PubTotal pubTotal = jobSetting.getPubTotal(jobId);
        PubOutput pubOutput = jobSetting.getPubOutput(jobId);
        BjobHistory historyVO = jobSetting.getHistoryVO(jobId);
        
        // When no item was counted, a "no data" key with an opening bracket is written so that the
        // "]" below still closes a valid array.
        if (pubTotal.getItemTotal() == 0) {
            pubJsonUtil.writeJson("\"no data\": [", pubOutput);
        }
        // Closes the item array that publishOutputDataFromSavedSet opened with the root node's
        // tag.
        pubJsonUtil.writeJson("]", pubOutput);
        
        // The callout runs before the final braces and close, so it sees the buffer or writer
        // while the output is still open.
        doCustomCallout(pubSpecObj, pubContext, historyVO, jobSettingObj);

        if (pubOutput != null) {
            pubJsonUtil.writeJson("}}", pubOutput);
            pubUtil.closeOutputFile(pubOutput);
        }
    }

    /**
     * Publishes the products listed in an enable file. The file is read into a code tree and a map
     * from category id path to product sort key to product; the tree is written first, then each
     * product is looked up by primary key, loaded with its linked items and written. A temporary
     * saved set holding the product's enable items is created on first need and deleted in the
     * finally block.
     */
    private void publishOutputDataFromFile(PublishJobSettingObj jobSettingObj, String publishInputFQName, HashSet<Long> publicationDeatilItemIdSet,
            String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Long userRepoTypeInd) throws Exception {
        logger.log(Level.INFO, "Enter");
        pubUtil.writeLog(logFileWriter, "Publish from file " + publishInputFQName + ".");

        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();
        PubOutput pubOutput = jobSettingObj.getPubOutput();

        BsavedSet enableItemSavedSet = null;
        BuserPreference convertedUserPrefWithEnableItemSavedSet = null;

        Long useItemRepoId = null;

        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();
        try {
            LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash = new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();

            // Fills printHier with the code tree and prodPKHash with idPath, then product sort
            // key, then product; the return value is the deepest code level.
            int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash, bsession);
            // The print hierarchy is written before any product, and receives prodPKHash so it can
            // add an empty sub-category for codes that both have child codes and carry products.
            outputPrintHierarchyFromFile(printHier, maxCodeLevel, pubSpecObj.isOutputNullAttrValue(), prodPKHash, pubOutput);

            // A file without products yields only the hierarchy in the output.
            if (prodPKHash == null || prodPKHash.size() == 0) {
                return;
            }

            MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
            Bprofile profile = rootRepo.getMasterRepository().getBprofile();
            BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

            Long jobId = publishHistoryVO.getBjob().getJobId();
            HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);

            // checkCount drives the abort check, printHierarchyValueStr is passed through as the
            // node value, and firstItem is true only for the first product that gets written.
            int checkCount = 0;
            String printHierarchyValueStr = null;
            boolean firstItem = true;
            Iterator<String> iter = prodPKHash.keySet().iterator();
            while (iter.hasNext()) {
                String idPath = iter.next();
                LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
                Iterator<String> prodIter = prodHash.keySet().iterator();
                while (prodIter.hasNext()) {
                    checkCount++;
                    // Abort check and progress update run once the counter passes
                    // getCheckAbortCount; with a limit of 100 the check runs on product 101, the
                    // counter resets to 0, and the next check is on product 202, so every 101
                    // products.
                    if (checkCount > pubUtil.getCheckAbortCount()) {
                        checkCount = 0;
                        this.jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, this.jobAborted, bsession);
                        if (this.jobAborted) {
                            return;
                        }
                        pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
                    }

                    String prodSort = prodIter.next();
                    ItemFromEnableFile productFromFile = prodHash.get(prodSort);

                    clearOutputRecordHash();

                    BuserPreference userPref = jobSettingObj.getConvertedUserPref();

                    // Products that carry their own enable items are published through a temporary
                    // saved set and a preference taken from the job setting instead of the
                    // setting's converted preference.
                    HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
                    if (itemHash != null && itemHash.size() != 0) {
                        // The temporary saved set is created once per run; its first saved set
                        // repository gives the repository id used when replacing its items.
                        if (convertedUserPrefWithEnableItemSavedSet == null) {
                            enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(pubSpecObj, rootNode, userRepoTypeInd, bsession);

                            if (enableItemSavedSet.getBsavedSetRepos() != null) {
                                Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos().iterator();
                                if (repoIter.hasNext()) {
                                    BsavedSetRepo savedSetRepo = repoIter.next();
                                    useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
                                }
                            }

                            // The job's converted preference is read from the shared setting and
                            // its id added to the root node's temporary preference id list.
                            convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(jobId);
                            if (convertedUserPrefWithEnableItemSavedSet != null) {
                                rootNode.getTempUserPrefIdList().add(convertedUserPrefWithEnableItemSavedSet.getUserPreferenceId());
                            }
                        }

                        // Every later product with enable items uses this same preference;
                        // products without enable items keep the setting's converted preference.
                        userPref = convertedUserPrefWithEnableItemSavedSet;

                        Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
                        ItemFromEnableFile itemFromFile;

                        List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long, String>>();
                        while (itemIter.hasNext()) {
                            itemFromFile = itemIter.next();
                            itemPkLists.add(itemFromFile.getPkHash());
                        }

                        if (enableItemSavedSet != null) {
                            // The saved set contents are replaced, not added to, so it holds only
                            // the current product's enable item keys while that product is loaded.
                            savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, bsession);
                        }

                    }

                    // Tags placed on the item record: the category id path from the file and the
                    // product's sort key within that category.
                    LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
                    printHierTagHash.put("SubCategory_ID", idPath);
                    printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

                    try {
                        MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();

                        // The product's primary key values are resolved to item ids within the
                        // root repository and the root node's saved sets; no match is logged and
                        // the product skipped.
                        HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
                        ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, rootRepoObj.getMasterRepository().getRepositoryId(),
                                rootNode.getSavedSetListAsSavedSet(), bsession);

                        if (itemIdList == null || itemIdList.size() == 0) {
                            pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
                                    env.getMessageByLocale("catalog.publish.record.not.found", bsession), rdf_.getPriKeyString(priKeysMap)));
                            continue;
                        }
                        // Only the first matching item id is kept; with several matches the list
                        // is cut down to that one id.
                        Long mainItemId = itemIdList.get(0);
                        // only need one
                        if (itemIdList.size() > 1) {
                            itemIdList = new ArrayList<Long>();
                            itemIdList.add(mainItemId);
                        }

                        CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile,
                                userPref, true, baseCatalog, null, true, true, bsession);
                        
                        ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();

                        // No items and no results table means the item could not be read; it is
                        // logged and skipped.
                        if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
                            pubUtil.writeLog(
                                    logFileWriter,
                                    MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession),
                                            mainItemId));
                            continue;
                        }
                        Cache<Long, CustomRepositoryItem> itemCache = null;
                        CustomRepositoryItem mainItem = null;
                        // Items come back either in a database results table or as an in-memory
                        // list; a table is read row by row into the cache and dropped afterwards.
                        if (mainItemListObj.getResultsInTable()) {
                            int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                            itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                            setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet,
                                    linkIdToShortNameHash, this.publishedItemIdSet, bsession);
                            DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
                        } else if (mainItemList != null) {
                            // A cache is needed when attribute data is not included, because the
                            // setup methods then load each root and linked item with rdf_.getItem
                            // and keep it in the cache.
                            if (!mainItemListObj.getAttrDataIncluded()) {
                                int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                                itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                            }

                            Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
                            while (itemIter.hasNext()) {
                                mainItem = itemIter.next();
                                // Link info is cleared before each item so linked items gathered
                                // for an earlier item are not written under this one.
                                pubUtil.clearItemInfo(repLinkRelInfoHash);
                                setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode,
                                        jobSettingObj.getPublication(), false, publicationDeatilItemIdSet, null, null, linkIdToShortNameHash,
                                        this.publishedItemIdSet, jobSettingObj, bsession);

                            }

                        }

                        // Products whose linked items are all removed by a node filter are skipped
                        // and not counted.
                        if (!filteredNodeHasItem(rootNode, mainItemId, jobSettingObj)) {
                            continue;
                        }

                        // The item total counts only products that pass the filter, so it can be
                        // lower than the number of products in the file.
                        pubTotal.setItemTotal(pubTotal.getItemTotal() + 1);
                        // With a cache, the fully loaded root item from the cache replaces the
                        // last item of the list as the item written.
                        if (itemCache != null)
                            mainItem = itemCache.getIfPresent(mainItemId);
                        processMainItem(mainItem, firstItem, jobSettingObj, publicationDeatilItemIdSet, null, printHierarchyValueStr, fullPathDirToZip,
                                pubTotal, printHierTagHash, linkIdToShortNameHash, null, false);
                        firstItem = false;
                    } catch (CatalogException ce) {
                        pubTotal.incrementErrorCount();
                        String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
                        pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": " + ce.getNestedMessages());
                        logger.log(Level.SEVERE, ce.getNestedMessages());
                    } catch (Throwable ex) {
                        pubTotal.incrementErrorCount();
                        String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
                        pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": " + ex.getMessage());
                        pubUtil.writeLog(logFileWriter, ex);
                    }

                }
            }

        } catch (Exception e) {
        	throw e;
        } finally {
            // The temporary saved set is deleted however the loop ends; a failed delete is only
            // logged.
            try {
                if (enableItemSavedSet != null) {
                    savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
                }
            } catch (Exception e) {
                pubUtil.writeLog(logFileWriter, "Error deleting Enable temp savedSet " + enableItemSavedSet.getName());
            }
        }

    }

    /**
     * Handles one batch message of a job: points this instance's log writer and image path set at
     * the job's shared ones, rebuilds the link info map, and publishes the batch when the publish
     * source is 2. Any other or missing source writes nothing.
     */
    public void publishDataBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws Exception {
        Integer pubSource = jobSetting.getPubSource(jobId);
        logFileWriter = jobSetting.getLogFileWriter(jobId);
        outputImagePathSet = jobSetting.getOutputImagePathSet(jobId);
        PublishJobSettingObj jobSettingObj = jobSetting.getPublishJobSetting(jobId);
        BpubContext pubContext = jobSettingObj.getPubContext();
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        Long userRepoTypeInd = pubSpecObj.getUserRepoTypeInd();
        PubOutput pubOutput = jobSettingObj.getPubOutput();
        // The link info map is rebuilt per batch call, since each batch may run on a different
        // instance.
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = pubUtil.getRepLinkrelInfo(pubContext, userRepoTypeInd, logFileWriter, bsession);
        jobSettingObj.setRepLinkRelInfoHash(repLinkRelInfoHash);
        if (pubSource == null) {
            return;
        }

        if (pubSource.intValue() == 2) {
            publishDataFromSavedSetBatch(jobId, batchId, itemIdList, jobSettingObj);
        }
    }

    /**
     * Writes the items of one batch, each as its own JSON record appended to the shared output.
     * Each item is loaded, its linked items gathered, its hierarchy tags built, and the record is
     * written and flushed before the link info is cleared. A failure stops the rest of the batch;
     * it is counted and logged.
     */
    public void publishDataFromSavedSetBatch(Long jobId, Long batchId, ArrayList<Long> batchItemIdList, PublishJobSettingObj jobSettingObj)
            throws CatalogException {
        clearOutputRecordHash();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        BpubContext pubContext = jobSettingObj.getPubContext();
        BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
        BcodeSet printHierarchy = jobSettingObj.getPrintHierarchy();
        Bpublication publication = jobSettingObj.getPublication();
        PubOutput pubOutput = jobSettingObj.getPubOutput();
        HashSet<Long> publicationDeatilItemIdSet = jobSettingObj.getPublicationDeatilItemIdSet();
        HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
        BtextSearchConfig pendingDateTextSearchConfig = jobSettingObj.getPendingDateTextSearchConfig();
        HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSettingObj.getAttrValueCodeSetHash();
        PubTotal pubTotal = jobSettingObj.getPubTotal();
        String fullPathDirToZip = pubOutput.getFullPathDirToZip();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();
        BjobHistory jobHistory = jobSettingObj.getHistoryVO();
        boolean isBatchJob = jobSettingObj.isBatchJob();
        Long userRepoTypeInd = pubSpecObj.getUserRepoTypeInd();

        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
        Bprofile profile = rootRepo.getMasterRepository().getBprofile();
        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

        try {
            // Items are loaded one id at a time so each record is written and flushed before the
            // next item is read.
            Iterator<Long> iter = batchItemIdList.iterator();
            while (iter.hasNext()) {
                Long mainItemId = iter.next();

                ArrayList<Long> itemIdList = new ArrayList<Long>();
                itemIdList.add(mainItemId);
                CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile,
                        convertedUserPref, true, baseCatalog, null, true, true, bsession);
                ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();

                if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
                    pubUtil.writeLog(
                            logFileWriter,
                            MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession),
                                    mainItemId));
                    continue;
                }
                Cache<Long, CustomRepositoryItem> itemCache = null;
                CustomRepositoryItem mainItem = null;
                if (mainItemListObj.getResultsInTable()) {
                    int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                    itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();

                    setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet,
                            linkIdToShortNameHash, this.publishedItemIdSet, bsession);
                    DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
                } else if (mainItemList != null) {
                    if (!mainItemListObj.getAttrDataIncluded()) {
                        int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                        itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                    }

                    Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
                    while (itemIter.hasNext()) {
                        mainItem = itemIter.next();
                        pubUtil.clearItemInfo(repLinkRelInfoHash);
                        setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, publication, false,
                                publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, this.publishedItemIdSet, jobSettingObj, bsession);

                    }
                }

                // With a cache, the fully loaded root item from the cache is the item written.
                if (itemCache != null)
                    mainItem = itemCache.getIfPresent(mainItemId);

                LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
                // Hierarchy tags are added only when a print hierarchy was stored on the setting
                // by publishOutputDataFromSavedSet.
                if (printHierarchy != null) {
                    String hierarchyValue = null;
                    ArrayList<BcodeSetDetail> codeSetDetailList = null;
                    // The item's hierarchy value picks its list of code details from the taxonomy
                    // tree; an empty or unknown value gives an empty id path.
                    hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(), mainItem,
                            pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
                    if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
                        codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
                    }
                    String idPath = "";
                    // The id path joins each code detail id with a leading C; details with ids 12
                    // and 40 give C12C40.
                    if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
                        for (int i = 0; i < codeSetDetailList.size(); i++) {
                            BcodeSetDetail codeDetail = codeSetDetailList.get(i);
                            idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
                        }
                    }
                    printHierTagHash.put("SubCategory_ID", idPath);

                    // The sort number comes from a counter kept per job and hierarchy value in the
                    // shared setting, so numbering carries on across batches handled by different
                    // instances.
                    Long prodSort = jobSetting.getNextProdSortNum(jobId, hierarchyValue);

                    printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

                }

                // Each record is built in a fresh buffer with firstItem true; the comma between
                // records is added below instead.
                StringBuffer outputBuf = new StringBuffer();
                processMainItem(mainItem, true, jobSettingObj, publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal, printHierTagHash,
                        linkIdToShortNameHash, outputBuf, isBatchJob);
                // Every record except the one written at output row 1 is preceded by a comma,
                // keeping the records valid elements of one JSON array.
                if (pubOutput.getNextRow() != 1)
                    outputBuf.insert(0, ",");

                pubJsonUtil.writeJson(outputBuf.toString(), pubOutput);
                pubJsonUtil.flushJson(pubOutput);

                // Link info and linked item lists of this item are cleared so the next item starts
                // empty.
                pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);

            }

            // The history count grows by the batch size, including items that were logged and
            // skipped.
            pubUtil.updateHistoryItemCount(jobHistory, batchItemIdList.size(), bsession);

        } catch (CatalogException ce) {
            // Any failure ends the batch at the failing item; items already written stay in the
            // output.
            pubTotal.incrementErrorCount();
            pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
            logger.log(Level.SEVERE, ce.getNestedMessages());
        } catch (Throwable ex) {
            pubTotal.incrementErrorCount();
            pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
            pubUtil.writeLog(logFileWriter, ex);
        }
    }

    /**
     * Publishes the root items found by the saved set or search. It records totals, builds the
     * print hierarchy tree when one is set, then either hands the id list to the output for
     * paging, sends the ids as batch messages for a job, or writes each item directly. The JMS
     * connection opened for batch messages is closed in the finally block, ignoring close
     * failures.
     */
    private void publishOutputDataFromSavedSet(PublishJobSettingObj jobSettingObj, HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
            BjobHistory historyVO, PubTotal pubTotal) throws Exception {
        pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
        pubUtil.writeLog(logFileWriter, "publishOutputDataFromSavedSet: " + Calendar.getInstance().getTime());

        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();
        PubOutput pubOutput = jobSettingObj.getPubOutput();
        JMSConnectionCustomObj jmsConnectionCustomObj = null;

        try {
            List<Long> itemIdSet = null;
            // The root item list carries both the ids to publish and the total row count of the
            // search.
            CustomRepositoryItemList rootItemList = pubUtil.getRootRepoItemIdSetForExchange(jobSettingObj, pubContext.getValidationLevelInd(),
                    repLinkRelInfoHash, bsession);
            if (rootItemList != null) {
                itemIdSet = rootItemList.getItemsIdList();
            }
            // No ids ends the run with both totals at 0.
            if (itemIdSet == null || itemIdSet.size() == 0) {
                pubUtil.writeLog(logFileWriter, "No record found.");
                pubTotal.setItemTotal(0);
                pubTotal.setItemSearchTotal(0);
                return;
            }

            // History gets the item total and a processed count of 0 before any item is written.
            pubUtil.updatePublishHistoryStatus(historyVO, new Long(itemIdSet.size()), new Long(0), bsession);
            pubTotal.setItemTotal(itemIdSet.size());
            pubTotal.setItemSearchTotal(rootItemList.getTotalRows());

            HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
            BcodeSet printHierarchy = null;
            int maxCodeLevel = 0;
            Long jobId = null;

            // The taxonomy tree maps each hierarchy value to its path of code details; the batch
            // path reads it back from the setting to build id paths.
            if (pubSpecObj.getPrintHierarchyId() != null) {
                printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
                pubUtil.writeLog(logFileWriter, "Publication print hierarchy is " + (printHierarchy == null ? "" : printHierarchy.getName()));
                if (historyVO != null && historyVO.getBjob() != null) {
                    jobId = historyVO.getBjob().getJobId();
                }
                CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), printHierarchy,
                        pubSpecObj.getPrintHierarchyFmtAttr(), itemIdSet, bsession);
                if (taxonomyTreeObj != null) {
                    maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
                    attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
                }
            }

            // For a run that is not synchronous the output gets the id list and this method writes
            // no items.
            if (!pubSpecObj.isSync()) {
                // the output object pages through the item list.
                pubOutput.setItemIdList(itemIdSet);
                return;
            }

            if (pubSpecObj.isJob()) {
                if (historyVO != null)
                    jobId = historyVO.getBjob().getJobId();
                // Stored on the setting so publishDataFromSavedSetBatch can read them when each
                // batch message is handled.
                jobSettingObj.setPrintHierarchy(printHierarchy);
                jobSettingObj.setAttrValueCodeSetHash(attrValueCodeSetHash);
                int checkCount = 0;
                String eleTag = getTagOnNode(rootNode);
                // Opens the item array under the root node's tag; finalizeMultiThread closes it
                // after the last batch.
                pubJsonUtil.writeJson(eleTag, '[', pubOutput);

                long batchId = 0;
                int itemInPatch = 0;
                Iterator<Long> iter = itemIdSet.iterator();
                // One JMS connection is used for all batch messages of this run.
                jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();

                ArrayList<Long> itemIdList = new ArrayList<Long>();
                while (iter.hasNext()) {
                    checkCount++;
                    // Same abort rule as the file path: with a limit of 100 the check runs on
                    // every 101st id; an abort returns before the remaining batches are sent.
                    if (checkCount > pubUtil.getCheckAbortCount()) {
                        checkCount = 0;
                        this.jobAborted = pubUtil.jobAborted(historyVO, logFileWriter, this.jobAborted, bsession);
                        if (this.jobAborted) {
                            return;
                        }
                        pubUtil.updatePublishHistoryStatus(historyVO, null, new Long(pubTotal.getProcesCount()), bsession);
                    }

                    Long itemId = iter.next();
                    itemInPatch++;

                    itemIdList.add(itemId);
                    // A batch is sent when it reaches PubUtil.PAGE_SIZE ids or at the last id; if
                    // PAGE_SIZE were 500, 1200 ids would go out as batches 1, 2 and 3 of 500, 500
                    // and 200.
                    if (itemInPatch >= PubUtil.PAGE_SIZE || !iter.hasNext()) {
                        if (itemIdList != null) {
                            batchId++;
                            logger.log(Level.FINE, "Send notification of batchid=" + batchId);
                            // Batch messages are sent only when there is a history record to take
                            // the job id from; the batch number still grows without one.
                            if (historyVO != null) {
                                jobsFacade.sendBatchMessage(historyVO.getBjob().getJobId(), 37, new Long(
                                        batchId), itemIdList, bsession, jmsConnectionCustomObj);
                            }
                        }

                        // A new list is started after each send, so a sent list is never changed
                        // afterwards.
                        itemInPatch = 0;
                        itemIdList = new ArrayList<Long>();

                    }

                }

                pubUtil.writeLog(logFileWriter, "Created " + batchId + " batch jobs.");

            } else {
                // Without a job, every item is written here in one pass by publishItem.
                publishItem(jobSettingObj, itemIdSet);
            }

        } catch (Exception e) {
        	throw e;
        } finally {

            if (jmsConnectionCustomObj != null) {
                try {
                    JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
                } catch (Exception e) {

                }
            }

        }

    }

    /**
     * Publishes the root items placed under a publication hierarchy. After checking the hierarchy
     * and catalog repository info, it writes the category tree, then loads, filters and writes
     * each main item in the order of the ordered id list, each under the root tag in its own
     * array. Each item's failure is counted and logged and the loop continues.
     */
    private void publishOutputDataFromHierarchy(PublishJobSettingObj jobSettingObj, HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
            BjobHistory publishHistoryVO, PubTotal pubTotal) throws Exception {
        pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();
        PubOutput pubOutput = jobSettingObj.getPubOutput();

        try {
            HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
            int maxCodeLevel = 0;

            BcodeSet pubHierarchy = null;
            // A missing hierarchy id, a hierarchy that cannot be loaded, invalid catalog
            // repository info or an empty product set each end the run with only a log line.
            if (pubSpecObj.getPublicationHierarchyId() == null) {
                pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy id is null");
                return;
            }

            pubHierarchy = profilef_.getCodeSet(pubSpecObj.getPublicationHierarchyId(), bsession, false, false);
            if (pubHierarchy == null) {
                pubUtil.writeLog(logFileWriter, "Publication from hierarchy: Error - hierarchy not found for id "
                        + pubSpecObj.getPublicationHierarchyId());
                return;
            }

            CatalogRepoInfo catRepoInfo = catalogRepoFacade.getCatalogRepoInfo(rootNode.getLinkedRepo(), pubHierarchy);
            if (!catRepoInfo.isValid()) {
                pubUtil.writeLog(logFileWriter, "Error loading Catalog repository info: " + catRepoInfo.getErrMsg());
                return;
            }

            // This set is used for the history total and the taxonomy tree; the ids actually
            // written come from the ordered list read further down.
            HashSet<Long> allProdIdSet = pubUtil.getAllRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(),
                    rootNode.getSavedSetList());
            if (allProdIdSet == null || allProdIdSet.size() == 0) {
                pubUtil.writeLog(logFileWriter, "No record found.");
                return;
            }

            pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(allProdIdSet.size()), null, bsession);

            Long jobId = null;
            if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
                jobId = publishHistoryVO.getBjob().getJobId();
            }
            // The taxonomy tree gives the maximum depth and, for each hierarchy value, its path of
            // code details.
            CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), pubHierarchy,
                    pubSpecObj.getPrintHierarchyFmtAttr(), allProdIdSet, bsession);
            if (taxonomyTreeObj != null) {
                maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
                attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();

            }

            // The category tree is written once, before any item.
            outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue(), pubOutput);

            // A job reads the link id to short name map from the shared setting; otherwise it is
            // built from the root node.
            HashMap<String, String> linkIdToShortNameHash = new HashMap<String, String>();
            if (pubSpecObj.isJob()) {
                linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(publishHistoryVO.getBjob().getJobId());
            } else {
                linkIdToShortNameHash = pubUtil.getLinkIdToShortNameHash(rootNode, linkIdToShortNameHash);
            }

            int checkCount = 0;
            HashMap<String, Long> prodSortHash = new HashMap<String, Long>();
            boolean firstItem = true;
            // The ordered list of root item ids drives the output order.
            ArrayList<Long> mainItemIdList = pubUtil.getRootRepoItemIdList(catRepoInfo, pubHierarchy, pubSpecObj.getPublicationHierarchyStartNode(),
                    rootNode.getSavedSetList(), true);

            Iterator<Long> iter = mainItemIdList.iterator();
            while (iter.hasNext()) {
                checkCount++;

                // With a limit of 100 the abort check runs on every 101st item; an abort returns
                // without writing the rest.
                if (checkCount > pubUtil.getCheckAbortCount()) {
                    checkCount = 0;
                    this.jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, this.jobAborted, bsession);
                    if (this.isJobAborted()) {
                        return;
                    }
                    pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
                }

                try {

                    clearOutputRecordHash();

                    MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
                    Bprofile profile = rootRepo.getMasterRepository().getBprofile();
                    BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

                    // Start time for the per-item timing written to the log.
                    long sTime = Calendar.getInstance().getTimeInMillis();
                    Long mainItemId = iter.next();
                    ArrayList<Long> itemIdList = new ArrayList<Long>();
                    itemIdList.add(mainItemId);

                    CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, null, profile,
                            convertedUserPref, true, baseCatalog, null, true, true, bsession);
                    ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();

                    if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
                        pubUtil.writeLog(
                                logFileWriter,
                                MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession),
                                        mainItemId));
                        continue;
                    }

                    Cache<Long, CustomRepositoryItem> itemCache = null;
                    CustomRepositoryItem mainItem = null;
                    if (mainItemListObj.getResultsInTable()) {
                        int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                        itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                        setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet,
                                linkIdToShortNameHash, this.publishedItemIdSet, bsession);
                        DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
                    } else if (mainItemList != null) {
                        if (!mainItemListObj.getAttrDataIncluded()) {
                            int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                            itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                        }

                        Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
                        while (itemIter.hasNext()) {
                            mainItem = itemIter.next();

                            pubUtil.clearItemInfo(repLinkRelInfoHash);
                            setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, null, false,
                                    publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, this.publishedItemIdSet, jobSettingObj, bsession);

                        }
                    }

                    // Items whose linked items are all removed by a node filter are skipped.
                    if (!filteredNodeHasItem(rootNode, mainItemId, jobSettingObj)) {
                        continue;
                    }

                    if (itemCache != null)
                        mainItem = itemCache.getIfPresent(mainItemId);
                    LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();

                    // The item's hierarchy value selects its path of code details; the path's ids
                    // joined with C form SubCategory_ID, for example C3C8.
                    String hierarchyValue = null;
                    ArrayList<BcodeSetDetail> codeSetDetailList = null;
                    hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), pubHierarchy.getName(), mainItem,
                            pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
                    if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
                        codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
                    }
                    String idPath = "";
                    if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
                        for (int i = 0; i < codeSetDetailList.size(); i++) {
                            BcodeSetDetail codeDetail = codeSetDetailList.get(i);
                            idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
                        }
                    }
                    printHierTagHash.put("SubCategory_ID", idPath);
                    // Sort numbers count per hierarchy value from 0: the first item with value A
                    // gets 0 and the next gets 1; all items without a value share the null key.
                    Long prodSort = prodSortHash.get(hierarchyValue);
                    if (prodSort == null) {
                        prodSort = new Long(0);
                    } else {
                        prodSort = prodSort + 1;
                    }
                    prodSortHash.put(hierarchyValue, prodSort);
                    printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

                    // Each item is written inside its own array under the root tag, opened here
                    // and closed after the item.
                    String eleTag = getTagOnNode(rootNode);
                    pubJsonUtil.writeJson(eleTag, '[', pubOutput);

                    processMainItem(mainItem, firstItem, jobSettingObj, publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal,
                            printHierTagHash, linkIdToShortNameHash, null, false);
                    firstItem = false;

                    pubJsonUtil.writeJson("]", pubOutput);

                    // Elapsed time in whole seconds; items under one second log 0.
                    long diff = (Calendar.getInstance().getTimeInMillis() - sTime) / 1000;
                    pubUtil.writeLog(
                            logFileWriter,
                            checkCount + " item:" + mainItemId + " Time:" + diff + " row:" + mainItemListObj.getTotalRows() + " item:"
                                    + (itemCache == null ? 0 : itemCache.estimatedSize()) + (mainItemListObj.getResultsInTable() ? "(table)" : ""));
                } catch (CatalogException ce) {
                    // The failing item is counted and logged and the loop moves on.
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
     * Builds the metadata of the whole node tree as nested maps, starting at the root; a null root
     * gives null.
     */
    public LinkedHashMap<String, Object> outputMetaData(PubRepLinkrelNode rootNode) throws Exception {
        if (rootNode == null) {
            return null;
        }

        LinkedHashMap<String, Object> metaDataMap = new LinkedHashMap<String, Object>();
        outputJsonMetaData(rootNode, metaDataMap);
        return metaDataMap;
    }

    /**
     * Writes the tree metadata as an "md" object inside the current item object, from the node
     * attributes gathered so far.
     */
    private void outputCatMetaData(PubRepLinkrelNode rootNode, JsonGenerator jsonGen) throws Exception {
        if (rootNode == null) {
            return;
        }
        jsonGen.writeFieldName("md");
        jsonGen.writeStartObject();
        outputJsonMetaData(rootNode, jsonGen);
        jsonGen.writeEndObject();

    }

    /**
     * Writes one main item as a JSON record. When validation is on, errors are first put on the
     * item's attribute values: indicator 1 reads stored messages, other non-zero values run
     * validation. The record is built in a byte stream with a new generator and handed to
     * pubJsonUtil keyed by the item id; the processed count grows by one.
     */
    private void processMainItem(CustomRepositoryItem mainItem, boolean firstItem, PublishJobSettingObj jobSettingObj,
            HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, PubTotal pubTotal,
            LinkedHashMap<String, String> printHierTagHash, HashMap<String, String> linkIdToShortNameHash, StringBuffer outputBuf, boolean isBatchJob)
            throws CatalogException, Exception {
        PubOutput pubOutput = jobSettingObj.getPubOutput();
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

        // A null or 0 validation indicator skips validation, and the error section in
        // outputXmlItemData is then not written.
        if (pubSpecObj.getExpSpecObj().getValidationInd() != null && pubSpecObj.getExpSpecObj().getValidationInd() != 0) {
            PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

            if (pubSpecObj.getExpSpecObj().getValidationInd() == 1) {
                getValidateMsgOnTree(mainItem, rootNode, jobSettingObj);
            } else {
                validateItemsOnTree(mainItem, rootNode, jobSettingObj);
            }
        }

        // A new generator per item keeps each record independent, so a failure leaves no
        // half-written JSON in the shared output.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        JsonFactory jfactory = new JsonFactory();
        JsonGenerator jsonGen = jfactory.createGenerator(stream, JsonEncoding.UTF8);

        outputItemData(jobSettingObj, jobSettingObj.getRootNode(), mainItem, firstItem, publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
                fullPathDirToZip, printHierTagHash, outputBuf, jsonGen, isBatchJob);

        String key = mainItem.getItemId().toString();
        // The generator must be closed before the stream is handed on, since Jackson buffers
        // output and flushes it on close.
        jsonGen.close();

        pubJsonUtil.writeItemJson(stream, pubOutput, outputBuf, key, isBatchJob);

        pubTotal.incrementProcesCount();
    }

    /**
     * Writes a record with "n" the node short name, "s" 1 for one root item, "r" an array holding
     * the item data, and "md" with the node tree metadata.
     */
    private void outputItemData(PublishJobSettingObj jobSettingObj, PubRepLinkrelNode node, CustomRepositoryItem item, boolean firstItem,
            HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip,
            LinkedHashMap<String, String> printHierTagHash, StringBuffer outputBuf, JsonGenerator jsonGen, boolean isBatchJob) throws Exception {
        if (node == null || item == null)
            return;
        HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = jobSettingObj.getCodeDetailHash();
        // The metadata is written after the item data because outputXmlItemData adds this item's
        // category attributes to the nodes, and the metadata lists them.
        jsonGen.writeStartObject();
        jsonGen.writeStringField("n", node.getPubCmRepLinkrel().getShortName());
        jsonGen.writeNumberField("s", 1);
        jsonGen.writeFieldName("r");
        jsonGen.writeStartArray();
        outputXmlItemData(node, jobSettingObj, item, outputBuf, jsonGen, codeDetailHash, isBatchJob);
        jsonGen.writeEndArray();
        outputCatMetaData(jobSettingObj.getRootNode(), jsonGen);
        jsonGen.writeEndObject();

    }

    /**
     * Chooses the element tag of a node: its link short name; for the short name "this" the
     * context map short name, or failing that that repository's name; any still blank tag falls
     * back to the linked repository's name.
     */
    private static String getTagOnNode(PubRepLinkrelNode node) {
        String eleTag = StringUtils.forJson(node.getPubCmRepLinkrel().getShortName());

        // For example a node named "this" whose context map has short name "prod" gets the tag
        // "prod".
        if ("this".equals(eleTag)) {
            if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null
                    && node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0) {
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
     * Writes one non-repeatable attribute as an object with "n" the tag, "c" the code for a
     * code-set attribute, and one key per language extension holding the value or code
     * description. Nothing is written for an empty value unless null values are to be output.
     */
    private void outputMultiLangXmlItemData(PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr fmtAttr,
            HashMap<String, CodeSetDetailObject> codeDetailObjHash, String attrFName, String tag, String enValue, StringBuffer outputBuf,
            JsonGenerator jsonGen, boolean isBatchJob) throws Exception {
        if (!pubSpecObj.isOutputNullAttrValue() && (enValue == null || enValue.length() == 0))
            return;
        jsonGen.writeStartObject();
        jsonGen.writeStringField("n", tag);

        // Plain attributes follow the multi-language attribute rule; code-set attributes follow
        // the multi-language code description rule instead.
        boolean multiLang = pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr);
        if (fmtAttr.getBcodeSet() != null) {
            jsonGen.writeStringField("c", enValue);
            multiLang = pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr);
        }

        // With no languages in the spec only the default language is written.
        if (pubSpecObj.getLanguageSet() == null || pubSpecObj.getLanguageSet().size() == 0) {
            multiLang = false;
        }

        // Single-language output writes one key for the default language: the code's description
        // in that language, or "" when there is none, or the raw value for plain attributes.
        if (!multiLang) {
            if (tag == null) {
                tag = this.outputValueForNull;
            }
            if (enValue == null) {
                tag = this.outputValueForNull;
            }
            Blanguage lang = env.getDefLanguageObj();

            if (fmtAttr.getBcodeSet() != null) {
                CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(enValue);
                String desc = null;
                if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
                    desc = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                } else {
                    desc = null;
                }
                if (desc == null)
                    desc = "";
                jsonGen.writeStringField(lang.getExtension(), desc);
            } else {
                jsonGen.writeStringField(lang.getExtension(), enValue);
            }
            jsonGen.writeEndObject();

            return;
        }

        // Multi-language output writes one key per language of the spec, in the set's order.
        Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
        while (iter.hasNext()) {
            Blanguage lang = iter.next();

            String fName = attrFName;
            // Non-default languages read their own field: attribute field F_12 in a language with
            // extension fr is read from F_12_fr.
            if (lang.getDefaultInd() == null || lang.getDefaultInd() != 1) {
                fName = fName + "_" + lang.getExtension();
            }

            // output filed data for each lang
            CustomFormatAttrValue cfav = item.getItemMap().get(fName);
            String value = null;
            if (cfav != null) {
                value = cfav.getValue();
            }
            if (value == null)
                value = "";
            // For code-set attributes the language value is replaced by the description of the
            // main code in that language.
            if (fmtAttr.getBcodeSet() != null) {
                CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(enValue);
                String desc = null;
                if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
                    desc = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                } else {
                    desc = null;
                }
                if (desc == null)
                    desc = "";
                value = desc;
            }
            // Empty language values are left out unless null values are to be output.
            if (!pubSpecObj.isOutputNullAttrValue() && (value == null || value.length() == 0))
                continue;
            jsonGen.writeStringField(lang.getExtension(), value);

        }

        jsonGen.writeEndObject();

    }

    /**
     * Writes one repeatable attribute: "n" the tag, "c" the array of codes for code-set
     * attributes, and one array per language extension. Values are matched across languages by
     * position.
     */
    private void outputRepeatableMultiLangXmlItemData(PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr fmtAttr,
            HashMap<String, CodeSetDetailObject> codeDetailObjHash, String attrFName, String tag, List<String> valueList, StringBuffer outputBuf,
            JsonGenerator jsonGen, boolean isBatchJob) throws Exception {
        // An empty or missing list is skipped unless null values are output; a missing list then
        // becomes one empty string so each array has one entry.
        if (!pubSpecObj.isOutputNullAttrValue() && (valueList == null || valueList.size() == 0))
            return;

        jsonGen.writeStartObject();
        jsonGen.writeStringField("n", tag);
        if (valueList == null) {
            valueList = new ArrayList<String>();
            valueList.add("");
        }

        boolean multiLang = pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr);
        if (fmtAttr.getBcodeSet() != null) {
            jsonGen.writeFieldName("c");
            jsonGen.writeStartArray();
            Iterator<String> catIter = valueList.iterator();
            while (catIter.hasNext()) {
                String value = catIter.next();
                jsonGen.writeString(value);
            }
            jsonGen.writeEndArray();

            multiLang = pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr);
        }

        if (pubSpecObj.getLanguageSet() == null || pubSpecObj.getLanguageSet().size() == 0) {
            multiLang = false;
        }

        // Single-language output writes one array under the default language: each code's
        // description, or "" when none, or the raw values.
        if (!multiLang) {
            if (tag == null) {
                tag = this.outputValueForNull;
            }
            Blanguage lang = env.getDefLanguageObj();

            jsonGen.writeFieldName(lang.getExtension());
            jsonGen.writeStartArray();
            if (fmtAttr.getBcodeSet() != null) {

                Iterator<String> catIter = valueList.iterator();
                while (catIter.hasNext()) {
                    String value = catIter.next();
                    CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(value);
                    String desc = null;
                    if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
                        desc = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                    } else {
                        desc = null;
                    }
                    if (desc == null)
                        desc = "";
                    jsonGen.writeString(desc);
                }

            } else {
                Iterator<String> catIter = valueList.iterator();
                while (catIter.hasNext()) {
                    String value = catIter.next();
                    jsonGen.writeString(value);
                }
            }
            jsonGen.writeEndArray();

            jsonGen.writeEndObject();

            return;
        }

        // Per language, each position gets the code description in that language, or the value at
        // the same position in that language's own list.
        HashMap<String, List<String>> langValueHash = new HashMap<String, List<String>>();
        Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
        while (iter.hasNext()) {
            Blanguage lang = iter.next();
            // output filed data for each lang

            List<String> outValueList = new ArrayList<String>();
            boolean notNull = false;
            int i = 0;
            Iterator<String> valueIter = valueList.iterator();
            while (valueIter.hasNext()) {
                String oneValue = valueIter.next();

                // Non-default languages read the field with the language extension appended, as in
                // the single-value writer.
                String fName = attrFName;
                if (lang.getDefaultInd() == null || lang.getDefaultInd() != 1) {
                    fName = fName + "_" + lang.getExtension();
                }
                
                // Each language field is parsed once and kept in langValueHash, since every
                // position of the loop asks for the same field.
                List<String> langValueList = langValueHash.get(fName);
                if (langValueList == null) {
                    CustomFormatAttrValue cfav = item.getItemMap().get(fName);
                    langValueList = pubUtil.getRepeatableAttrData(cfav, fmtAttr);
                    langValueHash.put(fName, langValueList);
                }
                if (fmtAttr.getBcodeSet() != null) {
                    CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(oneValue);
                    String desc = null;
                    if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
                        desc = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                    } else {
                        desc = null;
                    }
                    if (desc == null)
                        desc = "";
                    if (desc.length() != 0)
                        notNull = true;
                    outValueList.add(desc);
                } else {
                    String value = null;
                    // A language list shorter than the main list gives "" at the missing
                    // positions; with 3 main values and 2 French values, the third French entry is
                    // "".
                    if (langValueList == null || langValueList.size() < i) {
                        value = null;
                    } else if (i < langValueList.size()) {
                        value = langValueList.get(i);
                    } else {
                        value = null;
                    }

                    if (value == null)
                        value = "";
                    if (value.length() != 0)
                        notNull = true;
                    outValueList.add(value);

                }
                i++;
            }

            // A language array is written only when one of its entries is non-empty, or when null
            // values are output.
            if (pubSpecObj.isOutputNullAttrValue() || notNull) {
                jsonGen.writeFieldName(lang.getExtension());
                jsonGen.writeStartArray();

                Iterator<String> outValueIter = outValueList.iterator();
                while (outValueIter.hasNext()) {
                    String outValue = outValueIter.next();
                    jsonGen.writeString(outValue);
                }
                jsonGen.writeEndArray();

            }
        }

        jsonGen.writeEndObject();
    }

    /**
     * Adds a code-set value to a map under its tag: when multi-language code descriptions apply, a
     * list of language and content objects; otherwise the code itself, with outputValueForNull for
     * a null code.
     */
    private void outputMultiLangCodeDesc(PubSpecObj pubSpecObj, BformatAttr fmtAttr, CodeSetDetailObject codeDetailObj, String tag, String enValue,
            StringBuffer outputBuf, LinkedHashMap<String, Object> jsonBuilder, boolean isBatchJob) throws Exception {
        if (codeDetailObj != null && pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
            List<Object> arrayBuilder = new ArrayList<Object>();
            Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
            while (iter.hasNext()) {
                Blanguage lang = iter.next();
                String value = null;
                if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
                    value = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                } else {
                    value = null;
                }
                if (value != null && value != "") {
                    LinkedHashMap<String, Object> jsonObj = new LinkedHashMap<String, Object>();
                    jsonObj.put("lang", lang.getExtension());
                    jsonObj.put("content", value);
                    arrayBuilder.add(jsonObj);
                }
            }
            jsonBuilder.put(tag, arrayBuilder);

        } else {
            if (enValue == null) {
                enValue = outputValueForNull;
            }
            jsonBuilder.put(tag, enValue);

        }
    }

    /**
     * Adds a repeatable code-set value to a map under its tag. Nothing is added for an empty list
     * or without a code-detail map.
     */
    private void outputRepeatableMultiLangCodeDesc(PubSpecObj pubSpecObj, BformatAttr fmtAttr,
            HashMap<String, CodeSetDetailObject> codeDetailObjHash, String tag, List<String> valueList, StringBuffer outputBuf,
            LinkedHashMap<String, Object> jsonBuilder, boolean isBatchJob) throws Exception {
        if (valueList == null || valueList.size() == 0 || codeDetailObjHash == null)
            return;
        // Without multi-language descriptions, each non-null code is replaced by its description,
        // or kept as the raw code when no description is found.
        if (!pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
            if (tag == null) {
                tag = this.outputValueForNull;
            }

            if (valueList != null && valueList.size() != 0) {
                List<Object> arrayBuilder = new ArrayList<Object>();

                try {
                    Iterator<String> catIter = valueList.iterator();
                    while (catIter.hasNext()) {
                        String value = catIter.next();

                        // Null entries in the list are skipped, so the array can be shorter than
                        // the list.
                        if (value == null)
                            continue;

                        CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(value);
                        if (codeDetailObj != null && codeDetailObj.getDescription() != null) {
                            arrayBuilder.add(codeDetailObj.getDescription());
                        } else {
                            arrayBuilder.add(value);
                        }
                    }
                } catch (Exception e) {
                    // description lookup failures are ignored
                }

                jsonBuilder.put(tag, arrayBuilder);
            }
            return;
        }

        // For multi-language output each code gets a list with one object per language of the
        // spec, holding "lang" and, when a translation exists, "content".
        List<Object> valueArrayBuilder = new ArrayList<Object>();
        Iterator<String> valueIter = valueList.iterator();
        while (valueIter.hasNext()) {
            String code = valueIter.next();
            List<Object> arrayBuilder = new ArrayList<Object>();

            CodeSetDetailObject codeDetailObj = codeDetailObjHash.get(code);
            Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
            while (iter.hasNext()) {
                Blanguage lang = iter.next();
                String value = null;
                if (codeDetailObj != null && codeDetailObj.getMultiLangDescHash() != null && codeDetailObj.getMultiLangDescHash().size() != 0) {
                    value = codeDetailObj.getMultiLangDescHash().get(lang.getExtension());
                } else {
                    value = null;
                }
                if (value == null)
                    value = "";
                LinkedHashMap<String, Object> jsonObj = new LinkedHashMap<String, Object>();
                jsonObj.put("lang", lang.getExtension());
                if (value != null && value != "") {
                    jsonObj.put("content", value);
                }
                arrayBuilder.add(jsonObj);

            }

            valueArrayBuilder.add(new LinkedHashMap().put(code, arrayBuilder));
        }

        jsonBuilder.put(tag, valueArrayBuilder);
    }

    /**
     * Writes one item of a node and, recursively, its linked items, as one object. Sections are
     * "t" item states, "d" plain attributes, "x" category attributes, "g" association groups, "e"
     * validation errors and "l" linked items; each section is opened only when its first entry is
     * written. A node without a field name map writes nothing.
     */
    private void outputXmlItemData(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj, CustomRepositoryItem item, StringBuffer outputBuf,
            JsonGenerator jsonGen, HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash, boolean isBatchJob) throws Exception {
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        BpubXmlAttr xmlAttr;
        if (node.getPubXmlAttrFNameHash() == null) {
            return;
        }
        jsonGen.writeStartObject();

        // Item states are written as name and value pairs; states without a name are skipped, and
        // empty values are too unless null values are output.
        if (node.getPubXmlAttrItemStateSet() != null && node.getPubXmlAttrItemStateSet().size() != 0) {
            jsonGen.writeFieldName("t");
            jsonGen.writeStartArray();
            Iterator<Long> stateIter = node.getPubXmlAttrItemStateSet().iterator();
            while (stateIter.hasNext()) {
                Long stateCol = stateIter.next();
                String tag = EPIMUtility.getItemStateName(stateCol.intValue());
                if (tag == null)
                    continue;
                String value = EPIMUtility.getStateColValueFromItem(stateCol, item, bsession);
                if (!pubSpecObj.isOutputNullAttrValue() && (value == null || value.length() == 0))
                    continue;
                jsonGen.writeStartObject();
                jsonGen.writeStringField("n", tag);
                jsonGen.writeStringField("v", value);
                jsonGen.writeEndObject();
            }

            jsonGen.writeEndArray();
        }

        // First pass over the node's attributes: those with a static indicator that is null or not
        // 0 go to "d".
        boolean startAttr = false;
        Iterator<Long> xmlAttrIdIter = node.getPubXmlAttrHash().keySet().iterator();
        while (xmlAttrIdIter.hasNext()) {

            Long xmlAttrId = xmlAttrIdIter.next();
            xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);

            if (xmlAttr.getBformatAttr() == null) {
                continue;
            }
            // A static indicator of 0 marks a category attribute; these are left for the "x" pass
            // below.
            if (xmlAttr.getBformatAttr().getStaticInd() != null && xmlAttr.getBformatAttr().getStaticInd() == 0) {
                continue;
            }

            if (!startAttr) {
                jsonGen.writeFieldName("d");
                jsonGen.writeStartArray();

                startAttr = true;
            }
            outputXmlItemAttrData(node, xmlAttr, pubSpecObj, item, outputBuf, jsonGen, codeDetailHash, isBatchJob);
        }
        if (startAttr) {
            jsonGen.writeEndArray();
        }

        // Second pass: attributes with a static indicator of 0 go to "x" and are remembered in
        // allCatAttrSet.
        boolean startCat = false;
        Set<BformatAttr> allCatAttrSet = new HashSet<BformatAttr>();

        Iterator<Long> iter2 = node.getPubXmlAttrHash().keySet().iterator();
        while (iter2.hasNext()) {
            Long xmlAttrId = iter2.next();
            xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);
            if (xmlAttr.getBformatAttr() == null) {
                continue;
            }
            if (xmlAttr.getBformatAttr().getStaticInd() == null || xmlAttr.getBformatAttr().getStaticInd() != 0) {
                continue;
            }

            if (!startCat) {
                jsonGen.writeFieldName("x");
                jsonGen.writeStartArray();
                startCat = true;
            }

            outputXmlItemAttrData(node, xmlAttr, pubSpecObj, item, outputBuf, jsonGen, codeDetailHash, isBatchJob);

            allCatAttrSet.add(xmlAttr.getBformatAttr());
        }

        // Dynamic category attributes that belong to an association group are collected here by
        // group and written later under "g".
        HashMap<BassocGroup, ArrayList<BformatAttr>> assocHash = new HashMap<BassocGroup, ArrayList<BformatAttr>>();
        // get all possible cat attribute from format attr based on the control attribute.
        if (!(pubSpecObj.getExpSpecObj().getIncludeCatAttr() == null || pubSpecObj.getExpSpecObj().getIncludeCatAttr() == 0)) {
            // Dynamic category attributes are added only when the spec's include flag is set and
            // the node has a control attribute with a dynamic association.
            if (node.getDynControlAttr() != null && node.getDynControlAttr().getBdynAssoc() != null) {
                LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;

                HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
                // The association map is looked up by association id; the outer cache is created
                // on first use.
                if (dynamicAttrFNameHashByDynAssocId != null) {
                    dynamicAttrFNameHash = dynamicAttrFNameHashByDynAssocId.get(node.getDynControlAttr().getBdynAssoc().getDynAssocId());
                } else {
                    dynamicAttrFNameHashByDynAssocId = new HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>>();
                }
                // A missing map is loaded from the profile and cached; a null result is cached as
                // an empty map so it is not loaded again.
                if (dynamicAttrFNameHash == null) {
                    dynamicAttrFNameHash = profilef_.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr().getBdynAssoc(), bsession);
                    if (dynamicAttrFNameHash == null) {
                        dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
                    }
                    dynamicAttrFNameHashByDynAssocId.put(node.getDynControlAttr().getBdynAssoc().getDynAssocId(), dynamicAttrFNameHash);
                }
                // The item's value of the control attribute selects which dynamic attributes
                // apply; an empty value selects none.
                if (item != null) {
                    CustomFormatAttrValue controlCfav = item.getItemMap().get(
                            "F_" + node.getDynControlAttr().getFormatAttrId());
                    if (controlCfav != null && controlCfav.getValue() != null && controlCfav.getValue().length() != 0) {
                        dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav.getValue());
                    }
                    if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0) {
                        Iterator<BformatAttr> iter = dynFmtAttrHash.values().iterator();
                        while (iter.hasNext()) {
                            BformatAttr fmtAttr = iter.next();

                            // Dynamic attributes already written as static category attributes, or
                            // already seen, are skipped.
                            if (allCatAttrSet.contains(fmtAttr))
                                continue;

                            allCatAttrSet.add(fmtAttr);
                            // Dynamic attributes in an association group are collected for the "g"
                            // section instead of being written under "x".
                            if (fmtAttr.getBassocGroup() != null) {
                                ArrayList<BformatAttr> fmtAttrList = assocHash.get(fmtAttr.getBassocGroup());
                                if (fmtAttrList == null) {
                                    fmtAttrList = new ArrayList<BformatAttr>();
                                    assocHash.put(fmtAttr.getBassocGroup(), fmtAttrList);
                                }

                                fmtAttrList.add(fmtAttr);

                                continue;
                            }

                            // The "x" array may first open here when the node had no static
                            // category attributes.
                            if (!startCat) {
                                jsonGen.writeFieldName("x");
                                jsonGen.writeStartArray();

                                startCat = true;
                            }
                            outputXmlItemAttrData(node, fmtAttr, pubSpecObj, item, outputBuf, jsonGen, codeDetailHash, isBatchJob);

                        }
                    }
                }
            }
        }

        if (startCat) {
            jsonGen.writeEndArray();
        }

        // The node's category attribute set grows with every item written; the metadata writer
        // lists it, and publishItem resets it after each item through cleanUpNodeData.
        if (node.getAllCatAttrSet() == null) {
            node.setAllCatAttrSet(new HashSet<BformatAttr>());
        }

        node.getAllCatAttrSet().addAll(allCatAttrSet);

        // assoc group.
        boolean startAg = false;
        // The node's configured association groups and the dynamic groups share one "g" array;
        // each group writes "n" its name and "d" its attributes.
        if (node.getAssocAttrHash() != null && node.getAssocAttrHash().size() != 0) {
            Iterator<BassocGroup> iter = node.getAssocAttrHash().keySet().iterator();
            while (iter.hasNext()) {
                BassocGroup assocGroup = iter.next();
                if (!startAg) {
                    jsonGen.writeFieldName("g");
                    jsonGen.writeStartArray();
                    startAg = true;
                }

                jsonGen.writeStartObject();
                jsonGen.writeStringField("n", assocGroup.getName());
                jsonGen.writeFieldName("d");
                jsonGen.writeStartArray();
                ArrayList<BpubXmlAttr> xmlAttrList = node.getAssocAttrHash().get(assocGroup);
                LinkedHashMap<String, BpubXmlAttr> attrMap = new LinkedHashMap<String, BpubXmlAttr>();
                Iterator<BpubXmlAttr> attrIter = xmlAttrList.iterator();
                while (attrIter.hasNext()) {
                    BpubXmlAttr xmlAttr2 = attrIter.next();
                    outputXmlItemAttrData(node, xmlAttr2, pubSpecObj, item, outputBuf, jsonGen, codeDetailHash, isBatchJob);
                }

                jsonGen.writeEndArray();
                jsonGen.writeEndObject();
            }

        }
        // assoc group from the dynamic cat attributes of the item.
        if (assocHash != null && assocHash.size() != 0) {
            // Groups gathered from the item's dynamic category attributes follow the configured
            // groups in the same array.
            Iterator<BassocGroup> iter = assocHash.keySet().iterator();
            while (iter.hasNext()) {
                BassocGroup assocGroup = iter.next();
                if (!startAg) {
                    jsonGen.writeFieldName("g");
                    jsonGen.writeStartArray();
                    startAg = true;
                }

                jsonGen.writeStartObject();
                jsonGen.writeStringField("n", assocGroup.getName());
                jsonGen.writeFieldName("d");
                jsonGen.writeStartArray();
                ArrayList<BformatAttr> fmtAttrList = assocHash.get(assocGroup);
                LinkedHashMap<String, BpubXmlAttr> attrMap = new LinkedHashMap<String, BpubXmlAttr>();
                Iterator<BformatAttr> attrIter = fmtAttrList.iterator();
                while (attrIter.hasNext()) {
                    BformatAttr fmtAttr = attrIter.next();
                    outputXmlItemAttrData(node, fmtAttr, pubSpecObj, item, outputBuf, jsonGen, codeDetailHash, isBatchJob);
                }

                jsonGen.writeEndArray();
                jsonGen.writeEndObject();
            }
        }

        if (startAg) {
            jsonGen.writeEndArray();
        }

        // With validation on, the error check covers the category attributes plus the node's
        // format attributes; these are added after the node's set was updated, so the node's set
        // keeps only category attributes.
        if (!(pubSpecObj.getExpSpecObj().getValidationInd() == null || pubSpecObj.getExpSpecObj().getValidationInd() == 0)) {
            allCatAttrSet.addAll(node.getPubXmlAttrFormatAttrHash().values());
            if (allCatAttrSet.size() != 0) {
                boolean startErr = false;
                Iterator<BformatAttr> iter = allCatAttrSet.iterator();
                while (iter.hasNext()) {
                    BformatAttr fmtAttr = iter.next();
                    CustomFormatAttrValue cfav = null;
                    if (item != null && item.getItemMap() != null) {
                        // An attribute with errors writes "n" its restricted name and "m" its
                        // messages.
                        cfav = item.getItemMap().get("F_" + fmtAttr.getFormatAttrId());
                        if (cfav != null && cfav.getErrorList() != null && cfav.getErrorList().size() != 0) {
                            if (!startErr) {
                                jsonGen.writeFieldName("e");
                                jsonGen.writeStartArray();
                                startErr = true;
                            }
                            jsonGen.writeStartObject();
                            jsonGen.writeStringField("n", fmtAttr.getRestrictedName());
                            jsonGen.writeFieldName("m");
                            jsonGen.writeStartArray();
                            for (String err : cfav.getErrorList()) {
                                jsonGen.writeString(err);
                            }
                            jsonGen.writeEndArray();
                            jsonGen.writeEndObject();

                        }
                    }
                }

                if (startErr) {
                    jsonGen.writeEndArray();
                }

            }

        }

        // Linked items: for each child node, the items linked to this item are found in the
        // child's link info, keyed by this item's id as the setup methods stored them.
        List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
        if (children.size() != 0) {
            boolean startArray = false;
            Iterator<PubRepLinkrelNode> it = children.iterator();
            while (it.hasNext()) {
                PubRepLinkrelNode childNode = it.next();
                BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();

                // Children without a link, without link info, without item info or without linked
                // items are skipped.
                if (repLinkRelInfoHash == null || linkrel == null) {
                    continue;
                }

                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
                if (repLinkrelInfoObj == null) {
                    continue;
                }

                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
                if (itemInfo == null) {
                    continue;
                }

                HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash();
                if (childItemHash == null) {
                    continue;
                }

                LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
                if (childItemList != null && childItemList.size() != 0) {
                    if (!startArray) {
                        jsonGen.writeFieldName("l");
                        jsonGen.writeStartArray();
                        startArray = true;
                    }

                    getTagOnNode(childNode);
                    // Each child writes "n" its short name, "s" the number of linked items, and
                    // "r" the items, each written by a recursive call for the child node.
                    jsonGen.writeStartObject();
                    jsonGen.writeStringField("n", childNode.getPubCmRepLinkrel().getShortName());
                    jsonGen.writeNumberField("s", childItemList.size());
                    jsonGen.writeFieldName("r");
                    jsonGen.writeStartArray();
                    List<Object> arrayBuilder = new ArrayList<Object>();
                    Iterator<CustomRepositoryItem> childIter = childItemList.iterator();
                    while (childIter.hasNext()) {
                        CustomRepositoryItem childItem = childIter.next();

                        LinkedHashMap<String, Object> childBuilder = new LinkedHashMap<String, Object>();

                        outputXmlItemData(childNode, jobSettingObj, childItem, outputBuf, jsonGen, codeDetailHash, isBatchJob);

                    }

                    jsonGen.writeEndArray();
                    jsonGen.writeEndObject();

                }

            }

            if (startArray) {
                jsonGen.writeEndArray();
            }
        }

        jsonGen.writeEndObject();

    }

    private void clearOutputRecordHash() {
    }

    /**
     * Returns the main item info of the link info; isAccessory is fixed false, so the accessory
     * branch is never taken. Null input gives null.
     */
    private static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj) {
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
     * Prefixes a tag with the short name of the attribute's link, or of its context map when it
     * has no link, using the context's prefixing rule; a null tag, attribute or context leaves the
     * tag unchanged.
     */
    private static String addShortNameToTag(String eleTag, BpubXmlAttr xmlAttr) {
        if (eleTag == null || xmlAttr == null) {
            return eleTag;
        }
        BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
        if (pubContext == null) {
            return eleTag;
        }

        String shortName = null;
        if (xmlAttr.getBpubCmRepLinkrel() != null) {
            shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
        } else {
            shortName = xmlAttr.getBpubContextMapRep().getShortName();
        }

        eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag, pubContext);

        return eleTag;

    }

    /**
     * Runs the publication context's custom callout class when one is set. The callout gets the
     * output buffer when there is one, otherwise the data writer; a failure is rethrown as a plain
     * Exception with the callout's message.
     */
    private void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext, BjobHistory publishHistoryVO, PublishJobSettingObj jobSettingObj)
            throws Exception {
        if (pubContext.getCustomCalloutClass() == null) {
            return;
        }

        PubOutput pubOutput = jobSettingObj.getPubOutput();

        pubUtil.writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass());
        CustomPublishAction customAction = PubUtil.getCustomCalloutClassInstance(pubSpecObj, pubContext, publishHistoryVO, logFileWriter);
        if (customAction != null) {
            try {
                if (pubOutput.getOutputBuf() != null) {
                    customAction.processPublishedData(pubOutput.getOutputBuf());
                } else {
                    customAction.processPublishedData(pubOutput.getDataWriter());
                }
            } catch (Exception ex) {
                throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
            }
        }
    }

    /**
     * Lets a caller see after publishData whether the run was stopped by an abort.
     */
    public boolean isJobAborted() {
        return jobAborted;
    }

    public void setJobAborted(boolean jobAborted) {
        this.jobAborted = jobAborted;
    }

    /**
     * Builds the category tree from the taxonomy paths and writes it as the print hierarchy
     * object, followed by a comma so the item data can follow.
     */
    @SuppressWarnings("unchecked")
    private void outputPrintHierarchyFromSavedSet(HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash, int maxCodeLevel, boolean printNullTag,
            PubOutput pubOutput) throws Exception {
        if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0) {
            return;
        }

        HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();

        HashSet<String> idPathSet = new HashSet<String>();
        Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator();
        while (iter.hasNext()) {
            ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
            String idPath = "";
            HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
            // Each path is merged into a tree of nested maps; paths [A, B] and [A, C] share node
            // A, giving A with children B and C.
            for (int i = 0; i < codeSetDetailList.size(); i++) {
                BcodeSetDetail codeDetail = codeSetDetailList.get(i);
                HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = (HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>) treeHash.get(codeDetail);
                if (child == null) {
                    child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
                    treeHash.put(codeDetail, child);
                }
                idPath = idPath + "C" + codeDetail.getCodeSetDetailId();

                treeHash = child;
            }

            idPathSet.add(idPath);

        }

        // The hierarchy key opens an object that the "}," below closes.
        pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PRINT_HIERARCHY, '{', pubOutput);
        printCodeSetTree(codeSetHash, null, 0, maxCodeLevel, printNullTag, codeSetHash, null, pubOutput);

        pubJsonUtil.writeJson("},", pubOutput);

    }

    /**
     * Writes one level of the category tree as an array, then recurses into each entry's children.
     * Level 0 uses the tag "Category" and deeper levels "SubCategory_" plus the level. Each entry
     * writes its sort, name, id path and, below level 0, its parent's id path. Keys may be
     * BcodeSetDetail from the taxonomy tree or CodeSetDetailObject from the enable file.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void printCodeSetTree(HashMap<?, ?> codeSetHash, String idPath, int codeLevel, int maxCodeLevel, boolean printNullTag,
            Object idPathMapOrSet, String parentCodeName, PubOutput pubOutput) throws Exception {
        String tag = null;
        // An empty level returns before writing anything, so a leaf entry gets no comma and no
        // empty sub-category array.
        if (codeSetHash == null || codeSetHash.size() == 0) {
            return;
        }
        Long sequence = null;
        String code = null;
        Long codeSetDetailId = null;
        HashMap<?, ?> nextLevelCode = null;
        // Below level 0 the comma comes first because the caller has already written the entry's
        // own fields.
        if (codeLevel == 0) {
            tag = "Category";
            idPath = "";
        } else {
            tag = "SubCategory_" + codeLevel;
            pubJsonUtil.writeJson(",", pubOutput);
        }

        pubJsonUtil.writeJson(tag, '[', pubOutput);
        boolean firstItem = true;

        Iterator<?> iter = codeSetHash.keySet().iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof BcodeSetDetail) {
                BcodeSetDetail codeDetail = (BcodeSetDetail) obj;
                sequence = codeDetail.getSequenceNum();
                code = codeDetail.getCode();
                codeSetDetailId = codeDetail.getCodeSetDetailId();
                nextLevelCode = (HashMap<BcodeSetDetail, ?>) codeSetHash.get(codeDetail);
            } else if (obj instanceof CodeSetDetailObject) {
                CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) obj;
                sequence = codeDetailObj.getSequenceNum();
                code = codeDetailObj.getCode();
                codeSetDetailId = codeDetailObj.getCodeSetDetailId();
                nextLevelCode = (HashMap<CodeSetDetailObject, ?>) codeSetHash.get(codeDetailObj);
                if (code == null || code.length() == 0) {
                    code = parentCodeName;
                }
            }
            // An entry's id is the parent path plus C and its detail id: detail 9 under C5 gets
            // C5C9, with parent id C5.
            String id = idPath + "C" + codeSetDetailId;
            if (firstItem) {
                firstItem = false;
            } else {
                pubJsonUtil.writeJson(",", pubOutput);
            }
            pubJsonUtil.writeJson("{", pubOutput);
            pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_SORT, (sequence == null ? "" : sequence.toString()), pubOutput);

            pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_NAME, code, true, pubOutput);
            pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_ID, id, true, pubOutput);
            if (codeLevel != 0) {
                pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PARENT_ID, idPath, true, pubOutput);
            }

            boolean printEmptyNode = false;

            // A code that has child codes and also carries products, found by its id in the file's
            // product map or in a set of id paths, gets an extra empty sub-category entry.
            if (!(nextLevelCode == null || nextLevelCode.size() == 0) && idPathMapOrSet != null) {
                if (idPathMapOrSet instanceof LinkedHashMap) {
                    LinkedHashMap<?, ?> prodPKHash = (LinkedHashMap<?, ?>) idPathMapOrSet;
                    LinkedHashMap<?, ?> prodHash = (LinkedHashMap<?, ?>) prodPKHash.get(id);
                    if (prodHash != null) {
                        printEmptyNode = true;
                    }
                } else if (idPathMapOrSet instanceof HashSet) {
                    HashSet<?> idPathSet = (HashSet<?>) idPathMapOrSet;
                    if (idPathSet.contains(id)) {
                        printEmptyNode = true;
                    }
                }

            }
            // the code has both products and sub categories: print an empty
            // sub category for it as the parent of the product node.
            if (printEmptyNode) {
                // The extra entry sits one level deeper, with the same name and id as the code and
                // its own id as parent, giving the products a leaf to hang on.
                String emptyTag = "SubCategory_" + (codeLevel + 1);

                pubJsonUtil.writeJson(emptyTag, "{", pubOutput);
                pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_SORT, this.outputValueForNull, pubOutput);
                pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_NAME, code, true, pubOutput);
                pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_ID, id, true, pubOutput);
                pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PARENT_ID, id, true, pubOutput);
                pubJsonUtil.writeJson("}", pubOutput);
            }

            // The child level receives this entry's id path and name as parent path and parent
            // code name.
            printCodeSetTree(nextLevelCode, idPath + "C" + codeSetDetailId, codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet, code, pubOutput);

            pubJsonUtil.writeJson("}", pubOutput);

        }

        pubJsonUtil.writeJson("]", pubOutput);

    }

    /**
     * Writes the category tree read from the enable file, using the file's product map to find
     * codes that carry products; unlike the saved set form it closes without a trailing comma.
     */
    private void outputPrintHierarchyFromFile(LinkedHashMap<?, ?> printHier, int maxCodeLevel, boolean printNullTag,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash, PubOutput pubOutput) throws Exception {

        if (printHier == null || printHier.size() == 0) {
            return;
        }

        pubJsonUtil.writeJson(pubJsonUtil.XML_TAG_PRINT_HIERARCHY, "{", pubOutput);
        printCodeSetTree(printHier, null, 0, maxCodeLevel, printNullTag, prodPKHash, null, pubOutput);

        pubJsonUtil.writeJson("}", pubOutput);

    }

    // handle one main item only.
    private void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item, boolean attrDataIncluded, Cache<Long, CustomRepositoryItem> itemCache,
            PubRepLinkrelNode rootNode, Bpublication publication, boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId,
            String nodeValue, HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet, PublishJobSettingObj jobSettingObj,
            Bsession bsession) throws CatalogException, Exception {
        // Sets up one main item for output: its flat attribute map is split into one item per node
        // short name, the root item is completed and recorded, and each child node is walked to
        // attach linked items to the link info. A null item or item id clears the link info for
        // the root node and returns.
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();
        if (rootNode == null)
            return;

        // Without an item id there is nothing to link, so the node's item info is cleared instead.
        if (item == null || item.getItemId() == null) {
            pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
            return;
        }

        String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
        HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();
        if (item.getItemMap() != null) {
            // add all the attributes in the main item on the attributes.
            Iterator<String> iter = item.getItemMap().keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Keys starting with F_ are the root repository's own attributes and go to the
                // root node's item.
                if (key.startsWith("F_")) {
                    pubUtil.addAttrDataToHash(itemHash, rootShortName, key, item.getItemMap().get(key));
                } else {
                    // Other keys of the form link:attribute go to the node named by the link id; a
                    // key such as L_7:ITEM_ID goes, under ITEM_ID, to the item of the short name
                    // that linkIdToShortNameHash maps L_7 to. Keys without a colon, or starting
                    // with one, are ignored.
                    int sepInd = key.indexOf(':');
                    if (sepInd > 0) {
                        String[] linkIdToAttr = key.split(":");
                        if (linkIdToAttr.length > 1) {
                            String shortName = linkIdToShortNameHash.get(linkIdToAttr[0]);
                            String attrFName = linkIdToAttr[1];
                            pubUtil.addAttrDataToHash(itemHash, shortName, attrFName, item.getItemMap().get(key));
                        }
                    }
                }
            }

        }

        CustomRepositoryItem rootItem = itemHash.get(rootShortName);
        // Without attribute data in the list, the full root item is loaded once and kept in the
        // cache, which must therefore be non-null here.
        if (!attrDataIncluded) {
            Long itemId = item.getItemId();
            rootItem = itemCache.getIfPresent(itemId);
            if (rootItem == null) {
                rootItem = rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
                itemCache.put(itemId, rootItem);
            }

            itemHash.put(rootShortName, rootItem);
        } else {
            // With attribute data included, the root item comes from the split map; a main item
            // without own attributes gets an empty item.
            if (rootItem == null) {
                rootItem = new CustomRepositoryItem();
                itemHash.put(rootShortName, rootItem);
            }
        }

        // The root item takes the main item's id and the root repository's id; the id is also
        // added to the published set.
        rootItem.setItemId(item.getItemId());
        rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
        publishedItemIdSet.add(rootItem.getItemId());
        
        // Each child node is walked with the root item id as the parent id its linked items are
        // stored under.
        if (rootNode.getParentLinkNodeList() != null) {
            Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator();
            while (nodeIter.hasNext()) {
                PubRepLinkrelNode node = nodeIter.next();
                setupItemDataFromRepoInXml(node, rootItem.getItemId(), itemHash, attrDataIncluded, itemCache, jobSettingObj);
            }
        }
    }

    /**
     * Attaches the linked item of one node to its parent item and walks on to the node's children.
     * The item comes from the split map; without one, or with a null or 0 id, this branch stops
     * and its children are not visited.
     */
    private void setupItemDataFromRepoInXml(PubRepLinkrelNode node, Long itemId, HashMap<String, CustomRepositoryItem> itemHash,
            boolean attrDataIncluded, Cache<Long, CustomRepositoryItem> itemCache, PublishJobSettingObj jobSettingObj) throws Exception {
        if (node == null)
            return;

        String shortName = node.getPubCmRepLinkrel().getShortName();
        CustomRepositoryItem curItem = itemHash.get(shortName);

        if (curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) {
            // no item row in the repo for the linked item.
            return;
        }

        // Without attribute data the full item is loaded once per id and kept in the cache.
        if (!attrDataIncluded) {
            Long curItemId2 = curItem.getItemId();
            curItem = itemCache.getIfPresent(curItemId2);
            if (curItem == null) {
                curItem = rdf_.getItem(curItemId2, node.getLinkedRepo(), bsession);
                itemCache.put(curItemId2, curItem);
            }
        }

        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
        if (repLinkrelInfoObj == null) {
            return;
        }

        // Nodes without link info or item info are skipped, leaving their children unvisited.
        PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
        if (itemInfo == null) {
            return;
        }

        if (itemInfo.getLinkedItemListHash() == null) {
            itemInfo.setLinkedItemListHash(new HashMap<Long, LinkedHashSet<CustomRepositoryItem>>());
        }

        // Linked items are stored per parent item id in an insertion-ordered set, so a parent's
        // items keep their order and an item equal to one already stored is added only once.
        LinkedHashSet<CustomRepositoryItem> itemList = itemInfo.getLinkedItemListHash().get(itemId);
        if (itemList == null) {
            itemList = new LinkedHashSet<CustomRepositoryItem>();
            itemInfo.getLinkedItemListHash().put(itemId, itemList);
        }

        // Only a newly added item gets the node's repository id and is added to the published set.
        if (!itemList.contains(curItem)) {
            itemList.add(curItem);
            curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getRepositoryId());
            publishedItemIdSet.add(curItem.getItemId());
        }

        // The node's children are walked with this item's id as their parent id.
        if (node.getParentLinkNodeList() != null) {
            Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList().iterator();
            while (nodeIter.hasNext()) {
                PubRepLinkrelNode parentNode = nodeIter.next();
                setupItemDataFromRepoInXml(parentNode, curItem.getItemId(), itemHash, attrDataIncluded, itemCache, jobSettingObj);
            }
        }

    }

    /**
     * Decides whether a main item survives node filters. A node without children always passes.
     * For each child: no link info or item info passes; a filtered child without any linked items
     * fails; linked items for this parent pass when one of them passes recursively; none for this
     * parent fails when the child is filtered and passes otherwise.
     */
    private boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId, PublishJobSettingObj jobSettingObj) {
        if (parentNode.getParentLinkNodeList() == null || parentNode.getParentLinkNodeList().size() == 0) {
            return true;
        }
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator();
        while (iter.hasNext()) {
            PubRepLinkrelNode node = iter.next();
            String shortName = node.getPubCmRepLinkrel().getShortName();

            PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
            if (repLinkrelInfoObj == null) {
                return true;
            }

            PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
            if (itemInfo == null) {
                return true;
            }

            // A filtered child that found no linked items for any parent removes the item.
            if ((itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0) && pubUtil.nodeHasFilterCondition(node)) {
                return false;
            }

            LinkedHashSet<CustomRepositoryItem> itemList = null;
            if (itemInfo.getLinkedItemListHash() != null) {
                itemList = itemInfo.getLinkedItemListHash().get(parentItemId);
            }

            // The loop moves to the next child only when this child has linked items and none of
            // them passes; every other case decides at the first child.
            if (itemList != null && itemList.size() != 0) {
                Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
                while (itemIter.hasNext()) {
                    CustomRepositoryItem item = itemIter.next();
                    if (filteredNodeHasItem(node, item.getItemId(), jobSettingObj)) {
                        return true;
                    }
                }

            } else {
                // For example, a filtered child with no linked items for item 10 returns false and
                // item 10 is skipped.
                if (pubUtil.nodeHasFilterCondition(node)) {
                    return false;
                } else {
                    // return true for the linked item with no attribute data which can't be filtered out..
                    return true;
                }
            }

        }
        // Reached only when every child had linked items and none of them passed.
        return false;
    }

    /**
     * Adds one entry per primary key position of the node's repository, tagged with the key
     * prefix, the position and the node's short name; a missing or empty value becomes
     * outputValueForNull.
     */
    private void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item, List<Object> arrayBuilder) throws Exception {
        String shortName = node.getPubCmRepLinkrel().getShortName();
        MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
        if (repoObj == null)
            return;
        HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
        if (pkFmtAttrMap == null)
            return;

        // Key positions are looked up as 1 through the map size, so a map keyed 1, 2, 3 gives
        // three entries.
        for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
            BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
            String value = null;
            if (fmtAttr != null) {
                CustomFormatAttrValue cfav = item.getItemMap().get("F_" + fmtAttr.getFormatAttrId());
                if (cfav != null) {
                    value = cfav.getValue();
                }
            }
            if (value == null || value.length() == 0) {
                value = this.outputValueForNull;
            }
            String tag = pubJsonUtil.XML_TAG_PK + i + shortName;
            arrayBuilder.add(new LinkedHashMap().put(tag, value));
        }
    }

    /**
     * Reads main item rows from a results table. Each row gives the root item id and, for each
     * link level of the converted preference, the linked item id, stored as a link:ITEM_ID entry.
     * Each row is then set up like an in-memory item with attribute data not included, so every
     * item is loaded through the cache. Statement and result set are closed in the finally block;
     * connection close failures are ignored.
     */
    private void setupItemDataFromMultiRepoInTable(PublishJobSettingObj jobSettingObj, String tableName, Cache<Long, CustomRepositoryItem> itemCache,
            HashSet<Long> publicationDeatilItemIdSet, HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet, Bsession bsession)
            throws CatalogException, Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String colNameStr = "item_id";
            HashMap<Long, String> colNameHash = new HashMap<Long, String>();
            // Each preference level has a column named link, its link relationship id and
            // _item_id; link id 7 gives link7_item_id.
            if (!(convertedUserPref == null || convertedUserPref.getBuserPrefLevels() == null || convertedUserPref.getBuserPrefLevels().size() == 0)) {
                Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
                while (iter.hasNext()) {
                    BuserPrefLevel level = iter.next();
                    String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
                    colNameStr = colNameStr + "," + col;

                    colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);

                }
            }
            String query = "SELECT * from " + tableName;
            pst = conn.prepareStatement(query);
            rs = pst.executeQuery();

            // One row per main item; its id is read from the ITEM_ID column.
            while (rs.next()) {
                CustomRepositoryItem customItem = new CustomRepositoryItem();
                Long itemId = new Long(rs.getLong("ITEM_ID"));
                customItem.setItemId(itemId);

                HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

                String textValue = null;
                Iterator<Long> iter = colNameHash.keySet().iterator();
                while (iter.hasNext()) {
                    Long linkId = iter.next();
                    String col = colNameHash.get(linkId);
                    // A SQL null linked id becomes "" rather than 0, so a missing link is not
                    // mistaken for item 0.
                    int intVal = rs.getInt(col);
                    if (!rs.wasNull()) {
                        textValue = String.valueOf(intVal);
                    } else {
                        textValue = "";
                    }
                    String value = textValue;
                    // The key follows the link:attribute form that setupItemDataFromMultiRepoInXml
                    // splits; link 7 with value 345 gives L_7:ITEM_ID with value 345.
                    String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
                    CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);
                    itemMap.put(linkedItemIDName, formatAttrValue);
                }

                customItem.setItemMap(itemMap);
                // Link info is cleared before each row's setup.
                pubUtil.clearItemInfo(repLinkRelInfoHash);
                setupItemDataFromMultiRepoInXml(customItem, false, itemCache, jobSettingObj.getRootNode(), jobSettingObj.getPublication(), false,
                        publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, jobSettingObj, bsession);

            }
        } catch (Exception ex) {
        	throw ex;
        } finally {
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
                // ignore exceptions closing resources
            }

        }

    }

    /**
     * Adds a node's metadata to a map: "n" short name, "l" link name ("" for the root), "rn" and
     * "rid" repository name and id, "jc" join conditions to the parent, "st" item states, "at"
     * attributes and "g" association groups. A node without a field name map adds nothing.
     */
    private void outputItemMetaData(PubRepLinkrelNode node, LinkedHashMap<String, Object> metaDataMap) throws Exception {
        if (node.getPubXmlAttrFNameHash() == null) {
            return;
        }

        metaDataMap.put("n", node.getPubCmRepLinkrel().getShortName());

        if (node.isRootNodeInd()) {
            metaDataMap.put("l", "");
        } else {
            metaDataMap.put("l", node.getLinkToUse().getName());
        }

        metaDataMap.put("rn", node.getLinkedRepo().getMasterRepository().getName());
        metaDataMap.put("rid", node.getLinkedRepo().getMasterRepository().getMasterRepositoryId());

        // Attribute permissions are read once per node for the repository.
        HashMap<Long, AttrSecurityObject> attrSecurityMap = sf_.getAttrSecurityMap(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId(), 0,
                bsession);

        // Each join condition pairs the parent attribute ("pa") with the joining attribute ("ja")
        // by restricted name.
        if (node.getJoinLinkToParentAttrHash() != null && node.getJoinLinkToParentAttrHash().size() != 0) {
            List<Object> arrayBuilder = new ArrayList<Object>();
            Iterator<BformatAttr> iter = node.getJoinLinkToParentAttrHash().keySet().iterator();
            while (iter.hasNext()) {
                BformatAttr linkAttr = iter.next();
                BformatAttr parentAttr = node.getJoinLinkToParentAttrHash().get(linkAttr);

                LinkedHashMap<String, Object> linkAttrBuilder = new LinkedHashMap<String, Object>();
                linkAttrBuilder.put("pa", parentAttr.getRestrictedName());
                linkAttrBuilder.put("ja", linkAttr.getRestrictedName());
                arrayBuilder.add(linkAttrBuilder);
            }

            metaDataMap.put("jc", arrayBuilder);

        }

        // Each state writes its name, type and, when non-zero, its size; "nd" 1 marks a state not
        // in the node's display set.
        if (node.getPubXmlAttrItemStateSet() != null && node.getPubXmlAttrItemStateSet().size() != 0) {
            List<Object> arrayBuilder = new ArrayList<Object>();
            Iterator<Long> stateIter = node.getPubXmlAttrItemStateSet().iterator();
            while (stateIter.hasNext()) {
                Long stateCol = stateIter.next();
                String tag = null;
                ItemStateInfo stateInfo = null;
                stateInfo = EPIMUtility.getItemStateInfo(stateCol.intValue(), bsession);
                if (stateInfo != null) {
                    tag = stateInfo.getName();
                }
                LinkedHashMap<String, Object> stateDetailBuilder = new LinkedHashMap<String, Object>();
                stateDetailBuilder.put("n", tag);
                stateDetailBuilder.put("t", stateInfo.getType());
                if (stateInfo.getSize() != 0) {
                    stateDetailBuilder.put("s", stateInfo.getSize());
                }
                if (!node.getDispAttrIdSet().contains(stateCol)) {
                    stateDetailBuilder.put("nd", 1);
                }

                arrayBuilder.add(stateDetailBuilder);
            }

            metaDataMap.put("st", arrayBuilder);

        }

        List<Object> attrArrayBuilder = new ArrayList<Object>();
        BpubXmlAttr xmlAttr;

        // Key attributes come first; other attributes follow, skipping non-zero attribute types,
        // missing format attributes, key attributes and attributes without a restricted name.
        if (node.getKeyAttrHash() != null && node.getKeyAttrHash().size() != 0) {
            Iterator<BformatAttr> iter = node.getKeyAttrHash().values().iterator();
            while (iter.hasNext()) {
                BformatAttr fmtAttr = iter.next();
                LinkedHashMap<String, Object> attrDetailBuilder = outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap);
                attrArrayBuilder.add(attrDetailBuilder);
            }
        }

        if (!(node.getPubXmlAttrHash() == null || node.getPubXmlAttrHash().size() == 0)) {
            Iterator<BpubXmlAttr> iter = node.getPubXmlAttrHash().values().iterator();
            while (iter.hasNext()) {
                xmlAttr = iter.next();
                if (xmlAttr.getAttrTypeInd() != null && xmlAttr.getAttrTypeInd() != 0) {
                    continue;
                }

                BformatAttr fmtAttr = xmlAttr.getBformatAttr();
                if (fmtAttr == null) {
                    continue;
                }
                if (!(node.getKeyAttrHash() == null || node.getKeyAttrHash().size() == 0)
                        && node.getKeyAttrHash().containsKey(fmtAttr.getFormatAttrId())) {
                    continue;
                }

                String tag = fmtAttr.getRestrictedName();
                if (tag == null) {
                    continue;
                }

                LinkedHashMap<String, Object> attrDetailBuilder = outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap);
                attrArrayBuilder.add(attrDetailBuilder);
            }
        }

        metaDataMap.put("at", attrArrayBuilder);

        // assoc group.
        if (node.getAssocAttrHash() != null && node.getAssocAttrHash().size() > 0) {
            // Each group writes its name, its id and, when it has attributes, their metadata under
            // "at".
            List<Object> arrayBuilder = new ArrayList<Object>();
            Iterator<BassocGroup> iter = node.getAssocAttrHash().keySet().iterator();
            while (iter.hasNext()) {
                BassocGroup ag = iter.next();
                LinkedHashMap<String, Object> assocBuilder = new LinkedHashMap<String, Object>();
                assocBuilder.put("n", ag.getName());
                assocBuilder.put("id", ag.getAssocGroupId());

                ArrayList<BpubXmlAttr> assocAttrSet = node.getAssocAttrHash().get(ag);
                if (assocAttrSet.size() != 0) {
                    List<Object> assocAttrArrayBuilder = new ArrayList<Object>();
                    BformatAttr fmtAttr;
                    String tag;
                    for (Iterator<BpubXmlAttr> it = assocAttrSet.iterator(); it.hasNext();) {
                        xmlAttr = it.next();
                        fmtAttr = xmlAttr.getBformatAttr();
                        tag = fmtAttr.getRestrictedName();
                        if (tag == null) {
                            continue;
                        }

                        LinkedHashMap<String, Object> attrDetailBuilder = outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap);

                        assocAttrArrayBuilder.add(attrDetailBuilder);
                    }

                    assocBuilder.put("at", assocAttrArrayBuilder);
                }

                arrayBuilder.add(assocBuilder);
                metaDataMap.put("g", arrayBuilder);
            }
        }
    }

    /**
     * Generator form of the node metadata in which states, attributes and groups are written as
     * objects keyed by name instead of arrays.
     */
    private void outputItemMetaData(PubRepLinkrelNode node, JsonGenerator jsonGen) throws Exception {
        jsonGen.writeFieldName("at");
        jsonGen.writeStartObject();

        if (node.getPubXmlAttrFNameHash() == null) {
            return;
        }

        if (node.isRootNodeInd()) {
            jsonGen.writeStringField("l", "");
        } else {
            jsonGen.writeStringField("l", node.getLinkToUse().getName());
        }

        jsonGen.writeStringField("rn", node.getLinkedRepo().getMasterRepository().getName());
        jsonGen.writeNumberField("rid", node.getLinkedRepo().getMasterRepository().getMasterRepositoryId());

        HashMap<Long, AttrSecurityObject> attrSecurityMap = sf_.getAttrSecurityMap(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId(), 0,
                bsession);

        if (!(node.getJoinLinkToParentAttrHash() == null || node.getJoinLinkToParentAttrHash().size() == 0)) {
            jsonGen.writeFieldName("jc");
            jsonGen.writeStartArray();
            Iterator<BformatAttr> iter = node.getJoinLinkToParentAttrHash().keySet().iterator();
            while (iter.hasNext()) {
                BformatAttr linkAttr = iter.next();
                BformatAttr parentAttr = node.getJoinLinkToParentAttrHash().get(linkAttr);

                jsonGen.writeStartObject();
                jsonGen.writeStringField("pa", parentAttr.getRestrictedName());
                jsonGen.writeStringField("ja", linkAttr.getRestrictedName());
                jsonGen.writeEndObject();
            }

            jsonGen.writeEndArray();
        }

        if (node.getPubXmlAttrItemStateSet() != null && node.getPubXmlAttrItemStateSet().size() != 0) {
            jsonGen.writeFieldName("st");
            jsonGen.writeStartObject();
            Iterator<Long> stateIter = node.getPubXmlAttrItemStateSet().iterator();
            while (stateIter.hasNext()) {
                Long stateCol = stateIter.next();
                String tag = null;
                ItemStateInfo stateInfo = null;
                stateInfo = EPIMUtility.getItemStateInfo(stateCol.intValue(), bsession);
                if (stateInfo != null) {
                    tag = stateInfo.getName();
                }
                if (tag == null) {
                    continue;
                }

                jsonGen.writeFieldName(tag);
                jsonGen.writeStartObject();
                jsonGen.writeStringField("t", stateInfo.getType());
                if (stateInfo.getSize() != 0) {
                    jsonGen.writeNumberField("s", stateInfo.getSize());
                }
                jsonGen.writeEndObject();
            }

            jsonGen.writeEndObject();

        }

        jsonGen.writeFieldName("at");
        jsonGen.writeStartObject();

        if (!(node.getKeyAttrHash() == null || node.getKeyAttrHash().size() == 0)) {
            Iterator<BformatAttr> iter = node.getKeyAttrHash().values().iterator();
            while (iter.hasNext()) {
                BformatAttr fmtAttr = iter.next();
                String tag = fmtAttr.getRestrictedName();
                if (tag == null) {
                    continue;
                } else {
                    jsonGen.writeFieldName(tag);
                    jsonGen.writeStartObject();
                    outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap, jsonGen);
                    jsonGen.writeEndObject();
                }

            }
        }

        if (!(node.getPubXmlAttrHash() == null || node.getPubXmlAttrHash().size() == 0)) {
            Iterator<BpubXmlAttr> iter = node.getPubXmlAttrHash().values().iterator();
            while (iter.hasNext()) {
                BpubXmlAttr xmlAttr = iter.next();
                BformatAttr fmtAttr = xmlAttr.getBformatAttr();
                if (fmtAttr == null) {
                    continue;
                }
                if (!(node.getKeyAttrHash() == null || node.getKeyAttrHash().size() == 0)
                        && node.getKeyAttrHash().containsKey(fmtAttr.getFormatAttrId())) {
                    continue;
                }

                String tag = fmtAttr.getRestrictedName();
                if (tag == null) {
                    continue;
                } else {
                    jsonGen.writeFieldName(tag);
                    jsonGen.writeStartObject();
                    outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap, jsonGen);
                    jsonGen.writeEndObject();
                }
            }
        }

        jsonGen.writeEndObject();
        jsonGen.writeEndObject();

        // assoc group.
        if (node.getAssocAttrHash() != null && node.getAssocAttrHash().size() > 0) {
            jsonGen.writeFieldName("g");
            jsonGen.writeStartObject();
            Iterator<BassocGroup> iter = node.getAssocAttrHash().keySet().iterator();
            while (iter.hasNext()) {
                BassocGroup ag = iter.next();
                jsonGen.writeFieldName(ag.getName());
                jsonGen.writeStartObject();
                jsonGen.writeNumberField("id", ag.getAssocGroupId());

                ArrayList<BpubXmlAttr> assocAttrSet = node.getAssocAttrHash().get(ag);
                if (assocAttrSet.size() != 0) {
                    BpubXmlAttr xmlAttr;
                    BformatAttr fmtAttr;
                    String tag;
                    jsonGen.writeFieldName("at");
                    jsonGen.writeStartObject();
                    for (Iterator<BpubXmlAttr> it = assocAttrSet.iterator(); it.hasNext();) {
                        xmlAttr = it.next();
                        fmtAttr = xmlAttr.getBformatAttr();
                        tag = fmtAttr.getRestrictedName();
                        if (tag == null) {
                            continue;
                        }

                        jsonGen.writeFieldName(tag);
                        jsonGen.writeStartObject();

                        outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap, jsonGen);

                        jsonGen.writeEndObject();
                    }

                    jsonGen.writeEndObject();
                }

                jsonGen.writeEndObject();
                jsonGen.writeEndObject();
            }
        }
    }

    /**
     * Builds the metadata map of one attribute. Flags are written only when set: size when
     * non-zero, primary key sequence, generated sequence, required, not displayed, code set name
     * and id, multi-language, and the repeat separator ("" when none). Joins to child nodes go
     * under "jl" and permissions under "pm".
     */
    private LinkedHashMap<String, Object> outputJsonMetaDateForAttr(PubRepLinkrelNode node, BformatAttr fmtAttr,
            HashMap<Long, AttrSecurityObject> attrSecurityMap) throws Exception {
        LinkedHashMap<String, Object> attrDetailBuilder = new LinkedHashMap<String, Object>();
        attrDetailBuilder.put("n", fmtAttr.getRestrictedName());
        attrDetailBuilder.put("an", fmtAttr.getName());
        attrDetailBuilder.put("id", fmtAttr.getFormatAttrId());
        attrDetailBuilder.put("t", fmtAttr.getDataType());

        if (fmtAttr.getAttributeSize() != 0) {
            attrDetailBuilder.put("s", fmtAttr.getAttributeSize());
        }

        if (!(fmtAttr.getPkeySeqNum() == null || fmtAttr.getPkeySeqNum() == 0)) {
            attrDetailBuilder.put("pk", fmtAttr.getPkeySeqNum());
        }

        if (!(fmtAttr.getSeqGenInd() == null || fmtAttr.getSeqGenInd() == 0)) {
            attrDetailBuilder.put("gen", 1L);
        }

        // "rq" 1 is written when the null indicator is 1.
        if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd() == 1) {
            attrDetailBuilder.put("rq", 1L);
        }

        // "nd" 1 marks an attribute absent from the node's display set.
        if (!node.getDispAttrIdSet().contains(fmtAttr.getFormatAttrId())) {
            attrDetailBuilder.put("nd", 1);
        }

        if (fmtAttr.getBcodeSet() != null) {
            attrDetailBuilder.put("cs", fmtAttr.getBcodeSet().getName());
            attrDetailBuilder.put("cid", fmtAttr.getBcodeSet().getCodeSetId());
        }

        if (fmtAttr.getMultiLangSupportInd() != null && fmtAttr.getMultiLangSupportInd() == 1) {
            attrDetailBuilder.put("ml", 1L);
        }

        if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd() == 1) {
            if (fmtAttr.getRepeatSeparator() == null) {
                attrDetailBuilder.put("mv", "");
            } else {
                attrDetailBuilder.put("mv", fmtAttr.getRepeatSeparator());
            }
        }

        // Child nodes joined on this attribute are listed with their short name and the joined
        // attribute's name.
        HashMap<PubRepLinkrelNode, BformatAttr> joinHash = node.getChildJoinLinkHash(fmtAttr.getFormatAttrId());
        if (!(joinHash == null || joinHash.size() == 0)) {
            List<Object> arrayBuilder = new ArrayList<Object>();
            Iterator<PubRepLinkrelNode> iter2 = joinHash.keySet().iterator();
            PubRepLinkrelNode curNode;
            while (iter2.hasNext()) {
                curNode = iter2.next();
                LinkedHashMap<String, Object> linkAttrBuilder = new LinkedHashMap<String, Object>();
                linkAttrBuilder.put("l", curNode.getPubCmRepLinkrel().getShortName());
                linkAttrBuilder.put("ja", joinHash.get(curNode).getName());
                arrayBuilder.add(linkAttrBuilder);
            }
            attrDetailBuilder.put("jl", arrayBuilder);
        }

        // Permissions: a system user gets "rw"; other users get "r", "w" or "rw" from the
        // attribute's security entry, and without an entry no "pm" key is written.
        String permStr = "";
        boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
        AttrSecurityObject attrSecurityObj = attrSecurityMap.get(fmtAttr.getFormatAttrId());
        if (isSystemUser) {
            permStr = "rw";
        } else if (attrSecurityObj != null) {
            if (attrSecurityObj.getCanRead()) {
                permStr += "r";
            }
            if (attrSecurityObj.getCanWrite()) {
                permStr += "w";
            }
        }
        if (permStr.length() != 0) {
            attrDetailBuilder.put("pm", permStr);
        }

        return attrDetailBuilder;
    }

    /**
     * Generator form of the attribute metadata with the same keys as the map form except "nd".
     */
    private void outputJsonMetaDateForAttr(PubRepLinkrelNode node, BformatAttr fmtAttr, HashMap<Long, AttrSecurityObject> attrSecurityMap,
            JsonGenerator jsonGen) throws Exception {
        jsonGen.writeStartObject();
        jsonGen.writeStringField("n", fmtAttr.getRestrictedName());
        jsonGen.writeStringField("an", fmtAttr.getName());
        jsonGen.writeNumberField("id", fmtAttr.getFormatAttrId());
        jsonGen.writeStringField("t", fmtAttr.getDataType());

        if (fmtAttr.getAttributeSize() != 0) {
            jsonGen.writeNumberField("s", fmtAttr.getAttributeSize());
        }

        if (!(fmtAttr.getPkeySeqNum() == null || fmtAttr.getPkeySeqNum() == 0)) {
            jsonGen.writeNumberField("pk", fmtAttr.getPkeySeqNum());
        }

        if (!(fmtAttr.getSeqGenInd() == null || fmtAttr.getSeqGenInd() == 0)) {
            jsonGen.writeNumberField("gen", 1L);
        }

        if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd() == 1) {
            jsonGen.writeNumberField("rq", 1L);
        }

        if (fmtAttr.getBcodeSet() != null) {
            jsonGen.writeStringField("cs", fmtAttr.getBcodeSet().getName());
            jsonGen.writeNumberField("cid", fmtAttr.getBcodeSet().getCodeSetId());
        }

        if (fmtAttr.getMultiLangSupportInd() != null && fmtAttr.getMultiLangSupportInd() == 1) {
            jsonGen.writeNumberField("ml", 1L);
        }

        if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd() == 1) {
            if (fmtAttr.getRepeatSeparator() == null) {
                jsonGen.writeStringField("mv", "");
            } else {
                jsonGen.writeStringField("mv", fmtAttr.getRepeatSeparator());
            }
        }

        HashMap<PubRepLinkrelNode, BformatAttr> joinHash = node.getChildJoinLinkHash(fmtAttr.getFormatAttrId());
        if (!(joinHash == null || joinHash.size() == 0)) {
            jsonGen.writeFieldName("jl");
            jsonGen.writeStartArray();
            Iterator<PubRepLinkrelNode> iter2 = joinHash.keySet().iterator();
            PubRepLinkrelNode curNode;
            while (iter2.hasNext()) {
                curNode = iter2.next();
                jsonGen.writeStartObject();
                jsonGen.writeStringField("l", curNode.getPubCmRepLinkrel().getShortName());
                jsonGen.writeStringField("ja", joinHash.get(curNode).getName());
                jsonGen.writeEndObject();
            }
            jsonGen.writeEndArray();
        }

        String permStr = "";
        boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
        AttrSecurityObject attrSecurityObj = attrSecurityMap.get(fmtAttr.getFormatAttrId());
        if (isSystemUser) {
            permStr = "rw";
        } else if (attrSecurityObj != null) {
            if (attrSecurityObj.getCanRead()) {
                permStr += "r";
            }
            if (attrSecurityObj.getCanWrite()) {
                permStr += "w";
            }
        }
        if (permStr.length() != 0) {
            jsonGen.writeStringField("pm", permStr);
        }

        jsonGen.writeEndObject();
    }

    /**
     * Adds a node's metadata to the map and, recursively, each child's metadata as a separate map
     * in the "lk" list.
     */
    private void outputJsonMetaData(PubRepLinkrelNode node, LinkedHashMap<String, Object> metaDataMap) throws Exception {
        if (node == null) {
            return;
        }
        outputItemMetaData(node, metaDataMap);
        if (node.getParentLinkNodeList() != null && node.getParentLinkNodeList().size() != 0) {
            List<Object> arrayBuilder = new ArrayList<Object>();
            Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
            while (iter.hasNext()) {
                PubRepLinkrelNode childNode = iter.next();
                childNode.getPubCmRepLinkrel();
                LinkedHashMap<String, Object> childRepoBuilder = new LinkedHashMap<String, Object>();

                outputJsonMetaData(childNode, childRepoBuilder);
                arrayBuilder.add(childRepoBuilder);
            }

            metaDataMap.put("lk", arrayBuilder);

        }
    }

    /**
     * Writes a node's category metadata and, recursively, each child's in its own object under
     * "lk"; called inside the "md" object of each item.
     */
    private void outputJsonMetaData(PubRepLinkrelNode node, JsonGenerator jsonGen) throws Exception {
        if (node == null) {
            return;
        }
        outputCatItemMetaData(node, jsonGen);
        if (node.getParentLinkNodeList() != null && node.getParentLinkNodeList().size() != 0) {
            jsonGen.writeFieldName("lk");
            jsonGen.writeStartArray();
            Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
            while (iter.hasNext()) {
                PubRepLinkrelNode childNode = iter.next();
                childNode.getPubCmRepLinkrel();

                jsonGen.writeStartObject();
                outputJsonMetaData(childNode, jsonGen);
                jsonGen.writeEndObject();
            }

            jsonGen.writeEndArray();

        }
    }

    // publishes the given main items one by one.
    public void publishItem(PublishJobSettingObj jobSettingObj, List<Long> batchItemIdList) throws CatalogException {
        // Writes the given main items one at a time into the output in a single pass. Each item is
        // loaded, its linked items gathered, hierarchy tags built and its record written; link
        // info, node category sets and the cache are then cleared. History gets the processed
        // count at the end; a failure stops the remaining items and is counted and logged.
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        BpubContext pubContext = jobSettingObj.getPubContext();
        BuserPreference convertedUserPref = jobSettingObj.getConvertedUserPref();
        BcodeSet printHierarchy = jobSettingObj.getPrintHierarchy();
        Bpublication publication = jobSettingObj.getPublication();
        PubOutput pubOutput = jobSettingObj.getPubOutput();
        // A new empty set is used here instead of the setting's detail item id set.
        HashSet<Long> publicationDeatilItemIdSet = new HashSet<Long>();
        HashMap<String, String> linkIdToShortNameHash = jobSettingObj.getLinkIdToShortNameHash();
        BtextSearchConfig pendingDateTextSearchConfig = jobSettingObj.getPendingDateTextSearchConfig();
        HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = jobSettingObj.getAttrValueCodeSetHash();
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        PubTotal pubTotal = jobSettingObj.getPubTotal();
        // A missing total object is replaced by a local one, so counts are then not kept on the
        // setting.
        if (pubTotal == null) {
            pubTotal = new PubTotal();
        }
        String fullPathDirToZip = pubOutput.getFullPathDirToZip();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();
        BjobHistory jobHistory = jobSettingObj.getHistoryVO();
        boolean isBatchJob = jobSettingObj.isBatchJob();

        MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
        Bprofile profile = rootRepo.getMasterRepository().getBprofile();
        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

        int checkCount = 0;
        HashMap<String, Long> prodSortHash = new HashMap<String, Long>();

        try {
            Iterator<Long> iter = batchItemIdList.iterator();
            while (iter.hasNext()) {
                checkCount++;

                if (checkCount > pubUtil.getCheckAbortCount()) {
                    checkCount = 0;
                }

                clearOutputRecordHash();

                Long mainItemId = iter.next();
                ArrayList<Long> itemIdList = new ArrayList<Long>();
                itemIdList.add(mainItemId);

                // Unlike the other paths this uses the loader without retry, passing 2 as an extra
                // argument.
                CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParser(rootRepo, itemIdList, null, null, profile, convertedUserPref,
                        true, baseCatalog, null, true, Integer.valueOf(2), true, bsession);
                ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();

                if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
                    pubUtil.writeLog(
                            logFileWriter,
                            MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession),
                                    mainItemId));
                    continue;
                }
                Cache<Long, CustomRepositoryItem> itemCache = null;
                CustomRepositoryItem mainItem = null;
                if (mainItemListObj.getResultsInTable()) {
                    int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                    itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                    setupItemDataFromMultiRepoInTable(jobSettingObj, mainItemListObj.getResultsTableName(), itemCache, publicationDeatilItemIdSet,
                            linkIdToShortNameHash, this.publishedItemIdSet, bsession);
                    DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
                } else if (mainItemList != null) {
                    if (!mainItemListObj.getAttrDataIncluded()) {
                        int itemCacheSize = pubUtil.getItemCacheSize(bsession);
                        itemCache = Caffeine.newBuilder().maximumSize(itemCacheSize).initialCapacity(itemCacheSize).build();
                    }

                    Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
                    while (itemIter.hasNext()) {
                        mainItem = itemIter.next();
                        pubUtil.clearItemInfo(repLinkRelInfoHash);
                        setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, publication, false,
                                publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, this.publishedItemIdSet, jobSettingObj, bsession);

                    }
                }

                if (itemCache != null)
                    mainItem = itemCache.getIfPresent(mainItemId);

                LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
                // Sort numbers are kept per hierarchy value for this call only: the first item
                // with a given value gets 0, the next 1.
                if (printHierarchy != null) {
                    String hierarchyValue = null;
                    ArrayList<BcodeSetDetail> codeSetDetailList = null;
                    hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(), mainItem,
                            pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
                    if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
                        codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
                    }
                    String idPath = "";
                    if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
                        for (int i = 0; i < codeSetDetailList.size(); i++) {
                            BcodeSetDetail codeDetail = codeSetDetailList.get(i);
                            idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
                        }
                    }
                    printHierTagHash.put("SubCategory_ID", idPath);
                    Long prodSort = prodSortHash.get(hierarchyValue);
                    if (prodSort == null) {
                        prodSort = new Long(0);
                    } else {
                        prodSort = prodSort + 1;
                    }
                    prodSortHash.put(hierarchyValue, prodSort);
                    printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

                }

                // Each item is written as a first item into its own buffer.
                StringBuffer outputBuf = new StringBuffer();
                processMainItem(mainItem, true, jobSettingObj, publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal, printHierTagHash,
                        linkIdToShortNameHash, outputBuf, isBatchJob);

                // Clearing link info and node category sets after each item keeps the next item's
                // record from listing this item's linked items or category attributes.
                pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, false);

                // clean up downstream node data to be reused.
                cleanUpNodeData(rootNode);

                // clean up item cache to be reused.
                if (itemCache != null) {
                    // Caffeine's cleanUp runs pending maintenance such as evictions; entries stay
                    // until they are evicted.
                    itemCache.cleanUp();
                }
            }

            // The processed count is written to history once, after the last item.
            pubUtil.updatePublishHistoryStatus(jobHistory, null, new Long(pubTotal.getProcesCount()), bsession);

        } catch (CatalogException ce) {
            // The failure ends the list at the failing item; items already written stay in the
            // output.
            pubTotal.incrementErrorCount();
            pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
            logger.log(Level.SEVERE, ce.getNestedMessages());
        } catch (Throwable ex) {
            pubTotal.incrementErrorCount();
            pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
            pubUtil.writeLog(logFileWriter, ex);
            logger.log(Level.SEVERE, EPIMUtility.getStackTrace(ex));
        }
    }

    /**
     * Writes one publication attribute of an item. Item-state attributes are skipped since they
     * are written under "t". The value is read from the item by the node's field name for the
     * attribute, or F_ plus the format attribute id. Code-set values get their code details
     * cached, then the value goes to the repeatable or single writer, or as a plain name and value
     * pair for non-zero attribute types.
     */
    private void outputXmlItemAttrData(PubRepLinkrelNode node, BpubXmlAttr xmlAttr, PubSpecObj pubSpecObj, CustomRepositoryItem item, StringBuffer outputBuf,
            JsonGenerator jsonGen, HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash, boolean isBatchJob) throws Exception {
        if (xmlAttr.getItemStateColumn() != null)
            return;
        String value = null;
        List<String> valueList = null;

        // A missing field name falls back to F_ plus the format attribute id; without a format
        // attribute the attribute is not written.
        String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttr.getPubXmlAttrId());
        if (attrFName == null && xmlAttr.getBformatAttr() != null) {
            attrFName = "F_" + xmlAttr.getBformatAttr().getFormatAttrId();
        }

        if (attrFName == null) {
            return;
        }

        CustomFormatAttrValue cfav = null;

        if (item != null && item.getItemMap() != null) {
            cfav = item.getItemMap().get(attrFName);
        }

        BformatAttr fmtAttr = xmlAttr.getBformatAttr();
        // The tag is the restricted name, or the attribute name when that is empty.
        String tag = fmtAttr.getRestrictedName();
        if (tag == null || tag.length() == 0)
            tag = fmtAttr.getName();

        CodeSetDetailObject codeDetailObj = null;

        // A missing value becomes outputValueForNull; for attribute type null or 0 the value is
        // read as a list for repeatable attributes and as one string otherwise.
        if (cfav == null) {
            value = this.outputValueForNull;
        } else if (xmlAttr.getAttrTypeInd() == null || xmlAttr.getAttrTypeInd() == 0) {
            if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
                valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
            } else {
                value = cfav.getValue();
            }
        }

        HashMap<String, CodeSetDetailObject> detailObjHash = null;
        // Code details are cached per code set in the map held on the setting, so each code is
        // looked up at most once per publish run.
        if (fmtAttr.getBcodeSet() != null) {
            Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId();
            detailObjHash = codeDetailHash.get(codeSetId);
            if (detailObjHash == null) {
                detailObjHash = new HashMap<String, CodeSetDetailObject>();
                codeDetailHash.put(codeSetId, detailObjHash);
            }

            if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
                valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());

                if (valueList != null) {
                    Iterator<String> valueIter = valueList.iterator();
                    while (valueIter.hasNext()) {
                        String repeatValue = valueIter.next();
                        codeDetailObj = detailObjHash.get(repeatValue);
                        // A code not found in the profile is cached as an empty detail object, so
                        // it is not looked up again and writes an empty description.
                        if (codeDetailObj == null) {
                            BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), repeatValue, bsession);
                            codeDetailObj = new CodeSetDetailObject();
                            if (detail != null) {
                                codeDetailObj.setDescription(detail.getDescription());
                                codeDetailObj.setOwner(detail.getOwner());
                                HashMap<String, String> langHash = detail.getLangTranslations("description");
                                codeDetailObj.setMultiLangDescHash(langHash);
                            }
                            detailObjHash.put(repeatValue, codeDetailObj);

                        }
                    }
                }
            } else {
                codeDetailObj = detailObjHash.get(value);

                if (codeDetailObj == null) {
                    BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), value, bsession);
                    codeDetailObj = new CodeSetDetailObject();
                    if (detail != null) {
                        codeDetailObj.setDescription(detail.getDescription());
                        codeDetailObj.setOwner(detail.getOwner());
                        HashMap<String, String> langHash = detail.getLangTranslations("description");
                        codeDetailObj.setMultiLangDescHash(langHash);
                    }
                    detailObjHash.put(value, codeDetailObj);
                }
            }
        }

        // An empty value is written as outputValueForNull.
        if (value == null || value.length() == 0) {
            value = this.outputValueForNull;
        }

        // Non-zero attribute types are written as a plain {n, v} pair with no language or code
        // handling.
        if (!(xmlAttr.getAttrTypeInd() == null || xmlAttr.getAttrTypeInd() == 0)) {
            if (value == null)
                value = this.outputValueForNull;
            if (pubSpecObj.isOutputNullAttrValue() || (value != null && value.length() != 0))
            {
                jsonGen.writeStartObject();
                jsonGen.writeStringField("n", tag);
                jsonGen.writeStringField("v", value);
                jsonGen.writeEndObject();
            }
        } else if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd() == 1) {
            // Repeatable attributes go to the list writer and others to the single-value writer,
            // both with the code details of the attribute's code set.
            outputRepeatableMultiLangXmlItemData(pubSpecObj, item, xmlAttr.getBformatAttr(), detailObjHash, attrFName, tag, valueList, outputBuf, jsonGen,
                    isBatchJob);
        } else {
            outputMultiLangXmlItemData(pubSpecObj, item, xmlAttr.getBformatAttr(), detailObjHash, attrFName, tag, value, outputBuf, jsonGen, isBatchJob);
        }

    }

    // outputs a format attribute that has no publication xml attribute, such as a dynamic cat attribute.
    private void outputXmlItemAttrData(PubRepLinkrelNode node, BformatAttr fmtAttr, PubSpecObj pubSpecObj, CustomRepositoryItem item, StringBuffer outputBuf,
            JsonGenerator jsonGen, HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash, boolean isBatchJob) throws Exception {

        // Writes a format attribute that has no publication attribute, such as a dynamic category
        // attribute or a member of a dynamic association group. The field name is always F_ plus
        // the format attribute id; otherwise it follows the same value, code detail and writer
        // rules as the publication attribute form.
        String value = null;
        List<String> valueList = null;

        // Without a node field name map entry to consult, the field name comes only from the
        // format attribute id.
        String attrFName = "F_" + fmtAttr.getFormatAttrId();
        CustomFormatAttrValue cfav = null;

        if (item != null && item.getItemMap() != null) {
            cfav = item.getItemMap().get(attrFName);
        }

        String tag = fmtAttr.getRestrictedName();
        if (tag == null || tag.length() == 0)
            tag = fmtAttr.getName();

        CodeSetDetailObject codeDetailObj = null;

        // A missing value becomes outputValueForNull; repeatable attributes are read as a list,
        // others as one string.
        if (cfav == null) {
            value = this.outputValueForNull;
        } else if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd() == 1) {
            valueList = pubUtil.getRepeatableAttrData(cfav, fmtAttr);
        } else {
            value = cfav.getValue();
        }

        HashMap<String, CodeSetDetailObject> detailObjHash = null;
        // Code details are cached per code set in the run's shared map, with empty objects for
        // codes not found.
        if (fmtAttr.getBcodeSet() != null) {
            Long codeSetId = fmtAttr.getBcodeSet().getCodeSetId();
            detailObjHash = codeDetailHash.get(codeSetId);
            if (detailObjHash == null) {
                detailObjHash = new HashMap<String, CodeSetDetailObject>();
                codeDetailHash.put(codeSetId, detailObjHash);
            }

            if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd() == 1) {
                valueList = pubUtil.getRepeatableAttrData(cfav, fmtAttr);

                if (valueList != null) {
                    Iterator<String> valueIter = valueList.iterator();
                    while (valueIter.hasNext()) {
                        String repeatValue = valueIter.next();
                        codeDetailObj = detailObjHash.get(repeatValue);
                        if (codeDetailObj == null) {
                            BcodeSetDetail detail = profilef_.getCodeSetDetail(fmtAttr.getBcodeSet().getCodeSetId(), repeatValue, bsession);
                            codeDetailObj = new CodeSetDetailObject();
                            if (detail != null) {
                                codeDetailObj.setDescription(detail.getDescription());
                                codeDetailObj.setOwner(detail.getOwner());
                                HashMap<String, String> langHash = detail.getLangTranslations("description");
                                codeDetailObj.setMultiLangDescHash(langHash);
                            }
                            detailObjHash.put(repeatValue, codeDetailObj);

                        }
                    }
                }
            } else if (cfav != null) {
                // A single code is looked up only when the item has a value for the attribute.
                codeDetailObj = detailObjHash.get(cfav.getValue());

                if (codeDetailObj == null) {
                    BcodeSetDetail detail = profilef_.getCodeSetDetail(fmtAttr.getBcodeSet().getCodeSetId(), cfav.getValue(), bsession);
                    codeDetailObj = new CodeSetDetailObject();
                    if (detail != null) {
                        codeDetailObj.setDescription(detail.getDescription());
                        codeDetailObj.setOwner(detail.getOwner());
                        HashMap<String, String> langHash = detail.getLangTranslations("description");
                        codeDetailObj.setMultiLangDescHash(langHash);
                    }
                    detailObjHash.put(cfav.getValue(), codeDetailObj);
                }
            }
        }

        if (value == null || value.length() == 0) {
            value = this.outputValueForNull;
        }

        // Repeatable attributes are written by the list writer, others by the single-value writer.
        if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd() == 1) {
            outputRepeatableMultiLangXmlItemData(pubSpecObj, item, fmtAttr, detailObjHash, attrFName, tag, valueList, outputBuf, jsonGen, isBatchJob);
        } else {
            outputMultiLangXmlItemData(pubSpecObj, item, fmtAttr, detailObjHash, attrFName, tag, value, outputBuf, jsonGen, isBatchJob);
        }

    }

    /**
     * Writes a node's category metadata: "n" short name, "l" link relationship name when present,
     * "rn" and "rid" repository name and id, and under "at" the metadata of every category
     * attribute gathered on the node so far. Key attributes and attributes without a restricted
     * name are left out.
     */
    private void outputCatItemMetaData(PubRepLinkrelNode node, JsonGenerator jsonGen) throws Exception {
        if (node.getPubXmlAttrFNameHash() == null) {
            return;
        }

        jsonGen.writeStringField("n", node.getPubCmRepLinkrel().getShortName());
        if (node.getPubCmRepLinkrel() != null && node.getPubCmRepLinkrel().getBlinkRelationship() != null) {
            jsonGen.writeStringField("l", node.getPubCmRepLinkrel().getBlinkRelationship().getName());
        }
        jsonGen.writeStringField("rn", node.getLinkedRepo().getMasterRepository().getName());
        jsonGen.writeNumberField("rid", node.getLinkedRepo().getMasterRepository().getMasterRepositoryId());

        HashMap<Long, AttrSecurityObject> attrSecurityMap = sf_.getAttrSecurityMap(node.getLinkedRepo().getMasterRepository().getMasterRepositoryId(), 0,
                bsession);

        BformatAttr fmtAttr;

        // The list holds the category attributes of the items written since the node's set was
        // last reset.
        if (!(node.getAllCatAttrSet() == null || node.getAllCatAttrSet().size() == 0)) {
            jsonGen.writeFieldName("at");
            jsonGen.writeStartArray();
            Iterator<BformatAttr> iter = node.getAllCatAttrSet().iterator();
            while (iter.hasNext()) {
                fmtAttr = iter.next();

                if (fmtAttr == null) {
                    continue;
                }
                if (!(node.getKeyAttrHash() == null || node.getKeyAttrHash().size() == 0)
                        && node.getKeyAttrHash().containsKey(fmtAttr.getFormatAttrId())) {
                    continue;
                }

                String tag = fmtAttr.getRestrictedName();
                if (tag == null) {
                    continue;
                }

                outputJsonMetaDateForAttr(node, fmtAttr, attrSecurityMap, jsonGen);

            }

            jsonGen.writeEndArray();
        }

    }

    /**
     * Resets the category attribute set of a node and all its descendants to empty sets; it always
     * returns null.
     */
    private PubRepLinkrelNode cleanUpNodeData(PubRepLinkrelNode node) {
        if (node == null) {
            return null;
        }

        node.setAllCatAttrSet(new HashSet<BformatAttr>());

        if (node.getParentLinkNodeList() != null) {
            List<PubRepLinkrelNode> children = new ArrayList<PubRepLinkrelNode>();
            Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
            while (iter.hasNext()) {
                cleanUpNodeData(iter.next());
            }

            return null;
        }

        return null;
    }

    /**
     * Runs validation on an item against its node's repository, then on every linked item of each
     * child node, recursively. The error section in outputXmlItemData later reads each attribute
     * value's error list.
     */
    private void validateItemsOnTree(CustomRepositoryItem item, PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj) throws Exception {
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        boolean dynamicCleanup = false;
        boolean doCheckDynamicAttr = true;
        // Validation runs bulk rules and checks dynamic attributes but does not clean up dynamic
        // attributes.
        boolean bulkRuleValidation = true;

        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(node.getLinkedRepo().getMasterRepository().getBprofile(), bsession);

        baseCatalog.validateItem(item, node.getLinkedRepo(), bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup,
                false, bsession);

        List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
        // Children are visited in order; each child's linked items are found in its link info by
        // this item's id.
        if (children.size() != 0) {
            Iterator<PubRepLinkrelNode> it = children.iterator();
            while (it.hasNext()) {
                PubRepLinkrelNode childNode = it.next();
                BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();

                if (repLinkRelInfoHash == null || linkrel == null) {
                    continue;
                }

                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
                if (repLinkrelInfoObj == null) {
                    continue;
                }

                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
                if (itemInfo == null) {
                    continue;
                }

                HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash();
                if (childItemHash == null) {
                    continue;
                }

                LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
                if (childItemList != null && childItemList.size() != 0) {
                    getTagOnNode(childNode);
                    List<Object> arrayBuilder = new ArrayList<Object>();

                    Iterator<CustomRepositoryItem> iter2 = childItemList.iterator();
                    while (iter2.hasNext()) {
                        CustomRepositoryItem childItem = iter2.next();

                        LinkedHashMap<String, Object> childBuilder = new LinkedHashMap<String, Object>();
                        validateItemsOnTree(childItem, childNode, jobSettingObj);
                        arrayBuilder.add(childBuilder);
                    }

                }
            }

        }

    }

    /**
     * Holds an attribute id with its list of error entries.
     */
    private class AttrErrObj {
        private long attrId;
        private List<ErrObj> msgList;

        public long getAttrId() {
            return attrId;
        }

        public void setAttrId(long attrId) {
            this.attrId = attrId;
        }

        public List<ErrObj> getMsgList() {
            return msgList;
        }

        public void setMsgList(List<ErrObj> msgList) {
            this.msgList = msgList;
        }

    }

    /**
     * Holds one error message with its rule level and severity.
     */
    private class ErrObj {
        private String errorMsg = null;
        private Long errorRuleLevel = null;
        private Long errorRuleSeverity = null;

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public Long getErrorRuleLevel() {
            return errorRuleLevel;
        }

        public void setErrorRuleLevel(Long errorRuleLevel) {
            this.errorRuleLevel = errorRuleLevel;
        }

        public Long getErrorRuleSeverity() {
            return errorRuleSeverity;
        }

        public void setErrorRuleSeverity(Long errorRuleSeverity) {
            this.errorRuleSeverity = errorRuleSeverity;
        }

    }

    /**
     * Puts stored validation messages on an item and, recursively, on its linked items. The stored
     * text is a JSON array of [attribute id, [[level, severity, message], ...]] entries; for
     * example [["12",[["1","2","Too long"]]]] gives field F_12 the error Too long with level 1 and
     * severity 2.
     */
    private void getValidateMsgOnTree(CustomRepositoryItem item, PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj) throws Exception {
        HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = jobSettingObj.getRepLinkRelInfoHash();

        Gson gson = new Gson();
        // Messages are read by repository and item id from the item facade; an empty or blank
        // result puts no errors on this item but its linked items are still visited.
        String msg = rif_.getValidationMsgByItemIds(node.getLinkedRepo().getMasterRepository().getRepositoryId(), item.getItemId(), bsession);

        if (!(msg == null || msg.trim().length() == 0)) {
            JSONArray arr = new JSONArray(msg);
            for (int i = 0; i < arr.length(); i++) {
                JSONArray attrList = arr.getJSONArray(i);
                String attrId = attrList.getString(0);
                JSONArray errList = attrList.getJSONArray(1);
                for (int j = 0; j < errList.length(); j++) {
                    JSONArray innerErrList = errList.getJSONArray(j);
                    String levelStr = innerErrList.getString(0);
                    String severityStr = innerErrList.getString(1);
                    String errMsg = innerErrList.getString(2);

                    String attrFName = "F_" + attrId;
                    CustomFormatAttrValue cfav = null;

                    if (item != null && item.getItemMap() != null) {
                        cfav = item.getItemMap().get(attrFName);
                        // An attribute without a value gets an empty value entry so the error has
                        // somewhere to be stored and is written in the error section.
                        if (cfav == null) {
                            cfav = new CustomFormatAttrValue(attrFName, "");
                            item.getItemMap().put(attrFName, cfav);
                        }

                        // Level and severity that do not parse as numbers are stored as null; the
                        // message is still kept.
                        Long level = null;
                        try {
                            level = Long.valueOf(levelStr);
                        } catch (Exception e) {
                            // ignore exceptions converting invalid error level
                        }

                        Long severity = null;
                        try {
                            severity = Long.valueOf(severityStr);
                        } catch (Exception e) {
                            // ignore exceptions converting invalid error severity
                        }

                        cfav.setErrorMsgAndRuleLevelSeverity(errMsg, level, severity);
                    }
                }
            }
        }

        // populate errors for the linked items
        List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
        // Linked items are found in each child's link info by this item's id, as in the output
        // walk, and processed with the child node.
        if (children.size() != 0) {
            Iterator<PubRepLinkrelNode> it = children.iterator();
            while (it.hasNext()) {
                PubRepLinkrelNode childNode = it.next();
                BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();

                if (repLinkRelInfoHash == null || linkrel == null) {
                    continue;
                }

                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
                if (repLinkrelInfoObj == null) {
                    continue;
                }

                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
                if (itemInfo == null) {
                    continue;
                }

                HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash();
                if (childItemHash == null) {
                    continue;
                }

                LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
                if (childItemList != null && childItemList.size() != 0) {
                    getTagOnNode(childNode);
                    List<Object> arrayBuilder = new ArrayList<Object>();

                    Iterator<CustomRepositoryItem> iter2 = childItemList.iterator();
                    while (iter2.hasNext()) {
                        CustomRepositoryItem childItem = iter2.next();

                        LinkedHashMap<String, Object> childBuilder = new LinkedHashMap<String, Object>();
                        getValidateMsgOnTree(childItem, childNode, jobSettingObj);
                        arrayBuilder.add(childBuilder);
                    }

                }
            }

        }

    }

}
