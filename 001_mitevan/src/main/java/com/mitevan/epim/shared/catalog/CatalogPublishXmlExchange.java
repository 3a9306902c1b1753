/*
 * Writes a publication as XML: data model metadata, an optional print hierarchy tree, then one
 * nested element per root item with its attributes, code descriptions, translations, dynamic
 * attributes, images and linked child items. publishData takes items from an input file, a
 * publication hierarchy, a template or a saved set; the saved set path only sends id batches,
 * which publishDataBatch processes and finalizeMultiThread closes. For each item, the setup
 * methods spread linked items into repLinkRelInfoHash, filteredNodeHasItem drops items rejected by
 * child filters, and outputItemData walks the same node tree. Calls for one job share state
 * through the PublishJobSetting registry, keyed by job id.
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
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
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
import com.mitevan.epim.shared.util.XMLUtils;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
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

public class CatalogPublishXmlExchange {

    /**
     * Component key passed to the CatalogException raised when closing the output file fails.
     */
    protected static final String CATALOG_PUBLISH_COMPONENT =
            "catalog.publish";
    protected Locale locale = Locale.US;

    /**
     * Facade and manager singletons are fetched once when the class loads and are shared by every
     * instance, so a batch worker and the job that split the items use the same services.
     */
    protected static EnvironmentManager env =
            EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager =
            EPIMLogManager.getInstance();
    protected static EPIMLogger logger =
            logManager.getLogger("com.mitevan.epim.io");
    protected static HistoryFacade historyFacade =
            HistoryFacade.getInstance();
    protected static RepositoryDataFacade rdf_ =
            RepositoryDataFacade.getInstance();
    protected static RepositoryLinkFacade rlf_ =
            RepositoryLinkFacade.getInstance();
    protected static RepositoryFacade rf_ =  RepositoryFacade.getInstance();
    protected static ProfileFacade profilef_ =
            ProfileFacade.getInstance();
    protected static PubFacade pubf_ = PubFacade.getInstance();
    protected static JobsFacade jobsFacade =
            JobsFacade.getInstance();
    protected static CatalogRepoFacade catalogRepoFacade =
            CatalogRepoFacade.getInstance();
    protected static SavedSetFacade savedSetFacade =
            SavedSetFacade.getInstance();
    protected static FmtAttrManager fmtAttrManager =
            FmtAttrManager.getInstance();
 
    /**
     * Registry of per-job state keyed by job id. publishOutputDataFromSavedSet stores the print
     * hierarchy and code path map in it, and publishData, the batch methods and
     * finalizeMultiThread read the output, root node, settings, totals and history back from it.
     */
    protected static PublishJobSetting jobSetting =
            PublishJobSetting.getInstance();
    /**
     * Helpers shared by all instances: pubUtil handles logging, abort checks, history status,
     * publication detail records and image copies, and pubXmlUtil writes XML text to a PubOutput
     * or an item buffer.
     */
    protected static PubUtil pubUtil = new PubUtil();
    protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();

    /**
     * Session passed to every facade and helper call; it is fixed when the instance is built.
     */
    private Bsession bsession = null;


    /**
     * Ids of every root and linked item the setup methods prepared for output; it is filled item
     * after item and kept for the life of this instance.
     */
    private HashSet<Long> publishedItemIdSet = new HashSet<Long>();
    /**
     * Per-link item state keyed by link short name. The setup methods record each item's linked
     * items here under the parent item id, and filteredNodeHasItem, outputItemData and the image
     * writers read them back; publishDataBatch replaces it with a new map owned by this instance.
     */
    private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;

    /**
     * Passed with outputImagePathSet to copyImageFile for each image written; publishDataBatch
     * replaces the path set with the one held by the job setting.
     */
    private HashSet<String> outputImageSet = new HashSet<String>();
    private HashSet<String> outputImagePathSet = new HashSet<String>();

    // key is code set id and code value, value is codeSetDetailObj
    private HashMap<String, CodeSetDetailObject> codeDetailHash =
            new HashMap<String, CodeSetDetailObject>();

    // key is dynamic association id, value is a hash keyed by control
    // attribute value of the ordered dynamic format attrs. Key of the inner
    // hash is F_<format attr Id>, value is the format attr.
    private HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>>
            dynamicAttrFNameHashByDynAssocId = null;

    /**
     * Destination of all XML writes: a new PubOutput for a direct publish, or the job's stored
     * output for jobs, batches and finalization.
     */
    private PubOutput pubOutput = null;
    /**
     * Job log that receives progress, record-not-found and error messages; publishDataBatch
     * replaces it with the writer stored for the job.
     */
    private PrintWriter logFileWriter = null;

    /**
     * Text written in place of a missing value: a single space by default, or an empty string when
     * the publish.output.space.for.null setting is no.
     */
    private String outputValueForNull = " ";

    /**
     * Abort flag carried between checks; pubUtil.jobAborted receives the current value and returns
     * the new one, and once it is true the publish loops return early.
     */
    private boolean jobAborted = false;

    /**
     * Not reassigned in this class. While true, multi-language values are nested as value children
     * of one attribute element; false would instead repeat the attribute element once per language
     * with a lang attribute.
     */
    private boolean multiLangInLowerLevel = true;



    /**
     * Binds the log writer and session for one publish run and reads the null-value setting once,
     * so every value written by this instance uses the same substitute.
     */
    public CatalogPublishXmlExchange(
            PrintWriter logFileWriter,
            Bsession bsession
    ) {
        this.bsession = bsession;
        this.logFileWriter = logFileWriter;
        String outputSpace = env.getConfig(
                "publish.output.space.for.null"
        );
        // Only the word no, in any letter case, empties the substitute; a missing setting or any
        // other value keeps the single space.
        if (
                outputSpace != null &&
                outputSpace.equalsIgnoreCase("no")
        ) {
            outputValueForNull = "";
        }
    }



    /**
     * Returns the output the last publish call wrote to, or null before publishData or a batch
     * call has set it.
     */
    public PubOutput getPubOutput() {
        return pubOutput;
    }



    /**
     * Lets subclasses point this instance at an existing output before writing.
     */
    protected void setPubOutput(
            PubOutput pubOutput
    ) {
        this.pubOutput = pubOutput;
    }
    

    /**
     * Runs one publication and returns the root node of the link tree, or null when the context is
     * null. For a job, the output, link info and settings come from the job registry, and the job
     * is marked processing unless its source is split into batches; otherwise a new PubOutput
     * writes into outputBuf. It opens the XML and metadata outputs, writes the data model,
     * processes the chosen item source, checks for abort, runs the custom callout for non-batch
     * jobs, and finally closes the root element and the file unless the job continues in batches.
     */
    public PubRepLinkrelNode publishData(
            BpubContext pubContext,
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
            PubTotal pubTotal,
            StringBuffer outputBuf,
            PublishJobSettingObj jobSettingObj
    ) throws Exception {

        logger.log(
                Level.INFO,
                "Enter"
        );
        // A null context returns before any output is opened or any job status is changed.
        if (pubContext == null) {
            return null;
        }

        Long jobId = null;
        // Root node and converted preference come from the caller's setting object and are read
        // before jobSettingObj is replaced below, so the replacement does not change them.
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BuserPreference convertedUserPref =
                jobSettingObj.getConvertedUserPref();

        if (pubSpecObj.isJob()) {
            // A job needs a history record holding its job; the job id keys every registry lookup
            // that follows.
            jobId = publishHistoryVO.getBjob().getJobId();
            pubOutput = jobSetting.getPubOutput(
                    jobId
            );
            repLinkRelInfoHash = jobSetting.getRepLinkRelInfoHash(
                    jobId
            );
            // Source 2 is handled as batches: the setting object is marked as a batch job and the
            // job row is left alone here. Any other source sets the job to processing with batch
            // indicator 0 and stores it at once.
            Integer pubSource = jobSetting.getPubSource(
                    jobId
            );

            // a saved set source is split into batch jobs, otherwise
            // the job status is updated here
            if (pubSource.intValue() == 2) {
                jobSettingObj.setBatchJob(true);
            }
            else {
                Bjob job = publishHistoryVO.getBjob();
                job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
                job.setBatchInd(
                        new Long(0L)
                );
                JobsFacade.getInstance().storeJob(
                        job,
                        bsession
                );
            }

            // From here on the registry's setting object replaces the argument, so the source
            // methods and the callout see the job's stored settings.
            jobSettingObj = jobSetting.getPublishJobSetting(
                    jobId
            );
        }
        else {
            // Direct publish without a job: a fresh PubOutput collects into the caller's buffer,
            // and a new setting object that carries only the spec is used for the rest of the run.
            pubOutput =  new PubOutput();
            pubOutput.setOutputBuf(outputBuf);
            jobSettingObj = new PublishJobSettingObj();
            jobSettingObj.setPubSpecObj(pubSpecObj);
        }
        try {
            // The XML data file and the metadata file are both initialised before the data model
            // is written, since outputMetaData writes through the same pubOutput.
            pubXmlUtil.initXmlFile(
                    pubOutput,
                    pubSpecObj,
                    publishFileName,
                    fullPathDirToZip,
                    publication,
                    outputBuf,
                    bsession,
                    logFileWriter
            );
            pubXmlUtil.initMetaDataFile(
                    pubOutput,
                    pubSpecObj,
                    outputBuf,
                    bsession,
                    logFileWriter
            );
            outputMetaData(
                    rootNode,
                    pubSpecObj
            );
            logger.log(
                    Level.INFO,
                    "Start processing csv file."
            );
            // Sources are tried in a fixed order: a non-empty input file name wins, then a
            // publication hierarchy id, then an output template, and only when none apply the
            // saved set path. A spec that has both an input file and a hierarchy id therefore
            // publishes from the file.
            if (
                    publishInputFQName != null &&
                    publishInputFQName.length() != 0
            ) {
                publishOutputDataFromFile( 
                        jobSettingObj,
                        publishInputFQName,
                        rootNode,
                        convertedUserPref,
                        publicationDeatilItemIdSet,
                        fullPathDirToZip,
                        publishHistoryVO,
                        pubTotal,
                        userRepoTypeInd
                );

            }
            else if (pubSpecObj.getPublicationHierarchyId() != null) {
                publishOutputDataFromHierarchy(
                    jobSettingObj,
                        rootNode,
                    convertedUserPref,
                    publicationDeatilItemIdSet,
                    fullPathDirToZip,
                        publishHistoryVO,
                    pubTotal
                );
            }
            else if (pubSpecObj.isOutputTemplate()) {
                // Template output passes no item; outputItemData then writes the element skeleton
                // of every node without values or linked items.
                outputItemData(
                        rootNode,
                        null,
                        jobSettingObj,
                        publicationDeatilItemIdSet,
                        null,
                        null,
                        fullPathDirToZip,
                        null,
                        outputBuf,
                        false
                );
            }
            else {

                publishOutputDataFromSavedSet(
                        jobSettingObj,
                        rootNode,
                        convertedUserPref,
                        publicationDeatilItemIdSet,
                        fullPathDirToZip,
                        publishHistoryVO,
                        pubTotal
                );
            }

            // Abort is checked once more after the source finishes. An aborted run returns the
            // root node without the callout, while the finally block still writes the closing root
            // tag for non-batch runs.
            jobAborted = pubUtil.jobAborted(
                    publishHistoryVO,
                    logFileWriter,
                    jobAborted,
                    bsession
            );
            if (jobAborted) {
                return rootNode;
            }

            // Batch jobs skip the callout here because their items are only written later by the
            // batch workers; finalizeMultiThread runs it after the batches.
            if (pubSpecObj.isJob() &&
                !jobSetting.isBatchJob(jobId)) {
                doCustomCallout(
                        pubSpecObj,
                        pubContext,
                        publishHistoryVO
                );
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // The closing root tag and file close also run after an exception, but not for a batch
            // job, whose output stays open for the batch workers. The isJob test comes first, so
            // isBatchJob is not asked about the null job id of a direct publish.
            if (
                    !pubSpecObj.isJob() ||
                    !jobSetting.isBatchJob(jobId)
            ) {
                pubXmlUtil.writeXml(
                        "</Root>",
                        pubOutput
                );
                // A failure while closing the file is reported as a CatalogException with the
                // publish error key and no message arguments; thrown inside finally, it replaces
                // any exception already on its way out.
                try {
                    pubUtil.closeOutputFile(pubOutput);
                }
                catch (Exception e) {
                    Object[] vargs = new Object[0];
                    throw new CatalogException(
                            CATALOG_PUBLISH_COMPONENT,
                            "catalog.error.publish",
                            vargs,
                            e,
                            bsession
                    );
                }
            }
        }
        return rootNode;

    } // End publishData method




    /**
     * Processes one batch message of a job in this instance: restores the job's output, log writer
     * and image path set from the registry, builds this instance's own link info map, then
     * publishes the ids when the job source is 2. The root element and file stay open;
     * finalizeMultiThread closes them.
     */
    public void publishDataBatch(
            Long jobId,
            Long batchId,
            ArrayList<Long> itemIdList
    ) throws CatalogException {
 
        Integer pubSource = jobSetting.getPubSource(
                jobId
        );
        pubOutput = jobSetting.getPubOutput(
                jobId
        );

        logFileWriter = jobSetting.getLogFileWriter(
                jobId
        );
        outputImagePathSet = jobSetting.getOutputImagePathSet(
                jobId
        );


        HashMap<String, PubRepLinkrelInfoObj> jobRepLinkRelInfoHash =
                jobSetting.getRepLinkRelInfoHash(
                        jobId
                );
        // Each of the job's entries is rebuilt with the PubRepLinkrelInfoObj constructor into a
        // new map owned by this instance; when the job has no map, the new one stays empty.
        repLinkRelInfoHash =
                new HashMap<String, PubRepLinkrelInfoObj>();
        if (jobRepLinkRelInfoHash != null) {
            String key = null;
            PubRepLinkrelInfoObj infoObj = null;

            for (Iterator<String> iter =
                         jobRepLinkRelInfoHash.keySet().iterator();
                    iter.hasNext(); ) {
                key = iter.next();
                infoObj = new PubRepLinkrelInfoObj(
                        jobRepLinkRelInfoHash.get(
                                key
                        )
                );
                repLinkRelInfoHash.put(
                        key, infoObj
                );
            }
        }

        // A job with no stored source ends here with its state restored and nothing published;
        // only source 2 leads to item processing.
        if (pubSource == null) {
            return;
        }
 
        if (pubSource.intValue() == 2) {
            publishDataFromSavedSetBatch(
                    jobId,
                    batchId,
                    itemIdList
            );
        }

        return;

    }
    
    /**
     * Publishes each item id of one batch in list order: loads the item with its linked data, sets
     * up linked items, skips items rejected by child filters, adds print hierarchy tags, and
     * writes the item through processMainItem in batch mode. The catch blocks sit outside the item
     * loop, so any error ends the rest of the batch and is counted once.
     */
    public void publishDataFromSavedSetBatch(
            Long jobId,
            Long batchId,
            ArrayList<Long> batchItemIdList
    ) throws CatalogException {

        clearOutputRecordHash();

        // Everything the batch needs was stored in the registry by the job that split the items,
        // under the same job id.
        PubRepLinkrelNode rootNode = jobSetting.getRootNode(
                jobId
        );

        PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(
                jobId
        );
        jobSetting.getPubContext(
                jobId
        );
        BuserPreference convertedUserPref =
                jobSetting.getConvertedUserPref(
                        jobId
                );
        // Print hierarchy and the map from hierarchy value to code path were stored by
        // publishOutputDataFromSavedSet; a null hierarchy means no SubCategory_ID or Product_Sort
        // tags.
        BcodeSet printHierarchy = jobSetting.getPrintHierarchy(
                jobId
        );
        Bpublication publication = jobSetting.getPublication(
                jobId
        );
        HashSet<Long> publicationDeatilItemIdSet =
                jobSetting.getPublicationDeatilItemIdSet(
                        jobId
                );
        HashMap<String, String> linkIdToShortNameHash =
                jobSetting.getLinkIdToShortNameHash(
                        jobId
                );

        jobSetting.getPendingDateTextSearchConfig(
                jobId
        );
        HashMap<String, ArrayList<BcodeSetDetail>>
                attrValueCodeSetHash =
                        jobSetting.getAttrValueCodeSetHash(
                                jobId
                        );
        // Totals are shared with the job through the registry, so process and error counts of all
        // batches add up in one object.
        PubTotal pubTotal =
                jobSetting.getPubTotal(
                        jobId
                );
        // Images are copied under the zip folder recorded on the shared output.
        String fullPathDirToZip = pubOutput.getFullPathDirToZip();
        jobSetting.getDamInfo(
                jobId
        );
        BjobHistory jobHistory =
                jobSetting.getHistoryVO(
                        jobId
                );
        // Read once for the whole batch and passed to processMainItem, which builds each item in a
        // buffer when it is true.
        boolean isBatchJob =
                jobSetting.isBatchJob(
                        jobId
                );
        PublishJobSettingObj jobSettingObj =
                jobSetting.getPublishJobSetting(
                        jobId
                );
        // The catalog used to parse items is chosen by the root repository profile's format type
        // code.
        MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
        Bprofile profile = rootRepo.getMasterRepository().getBprofile();

        BaseCatalog baseCatalog =
                CatalogFactory.getInstance().getCatalog(
                        profile.getFormatTypeCode(),
                        bsession
                );


        // key is hierarchy value, value is the last product sort used
        // for it, starting with 0
        int checkCount = 0;
        // Local to one batch call, so sort numbers restart at 0 in every batch. Items whose
        // hierarchy value is null share one counter under the null key.
        HashMap<String, Long> prodSortHash = new HashMap<String, Long>();


        try {     

            for (Iterator<Long> iter =
                         batchItemIdList.iterator(); iter.hasNext(); ) {

                // Abort and progress are checked only when the counter passes
                // getCheckAbortCount(), after which it resets; with a count of 100, checks run
                // before the 101st, 202nd and later items. An abort returns at once, without the
                // final status update.
                checkCount++;
                if (checkCount > pubUtil.getCheckAbortCount()) {
                    checkCount = 0;
                    jobAborted = pubUtil.jobAborted(
                            jobHistory,
                            logFileWriter,
                            jobAborted,
                            bsession
                    );
                    if (jobAborted) {
                        return;
                    }
                    // update history processCount
                    pubUtil.updatePublishHistoryStatus(
                            jobHistory,
                            null,
                            new Long(pubTotal.getProcesCount()),
                            bsession
                    );

                }
                clearOutputRecordHash();

                Long mainItemId = iter.next();
                ArrayList<Long> itemIdList = new ArrayList<Long>();
                // A single-id list makes the fetch return just this item with its linked data.
                itemIdList.add(mainItemId);


                // the result may be returned in memory or in a table
                CustomRepositoryItemList mainItemListObj =
                        rdf_.getItemListByItemIdUsingParserWithRetry(
                                rootRepo,
                                itemIdList,
                                null,
                                null,
                                profile,
                                convertedUserPref,
                                true,
                                baseCatalog,
                                null,
                                true, true,
                                bsession
                        );

                ArrayList<CustomRepositoryItem> mainItemList =
                        mainItemListObj.getItemsCustomRepostoryItemList();

                if ( // no results in table and no items in memory
                        (
                                !mainItemListObj.
                                getResultsInTable() &&
                                (
                                        mainItemList == null || mainItemList.size() == 0)
                        )
                ) {
                    // The missing item is logged with the record-not-found message and skipped
                    // without touching the totals.
                    pubUtil.writeLog(
                            logFileWriter,
                            MessageHelper.formatMessage(
                                    env.getMessageByLocale(
                                            "catalog.publish.record.not.found",
                                            bsession
                                    ),
                                    mainItemId
                            )
                    );
                    continue;
                }

                CustomRepositoryItem mainItem = null;
                Cache<Long, CustomRepositoryItem> itemCache = null;

                // Large results come back in a database table: a bounded item cache is built,
                // every row is set up through setupItemDataFromMultiRepoInTable, and the table is
                // dropped once it has been read.
                if (mainItemListObj.getResultsInTable()) {

                    int itemCacheSize =
                            pubUtil.getItemCacheSize(
                                    bsession
                            );
                    // The cache holds at most itemCacheSize items and is presized to the same
                    // number; an evicted item is fetched again by the setup code on its next miss.
                    itemCache =
                            Caffeine.newBuilder().maximumSize(
                                            itemCacheSize
                                    ).
                                    initialCapacity(
                                            itemCacheSize
                                    ).
                                    build();

                    setupItemDataFromMultiRepoInTable(
                            mainItemListObj.getResultsTableName(),
                            itemCache,
                            rootNode,
                            publication,
                            publicationDeatilItemIdSet,
                            linkIdToShortNameHash,
                            publishedItemIdSet,
                            convertedUserPref,
                            bsession
                    );

                    // drop the table
                    DataAccessHelper.dropTable(
                            mainItemListObj.getResultsTableName()
                    );
                }
                else if (mainItemList != null) {

                    if ( // attribute data is not in the list, items are loaded through the cache
                            !mainItemListObj.getAttrDataIncluded()) {

                        int itemCacheSize =
                                pubUtil.getItemCacheSize(
                                        bsession
                                );
                        itemCache =
                                Caffeine.newBuilder().maximumSize(
                                                itemCacheSize
                                        ).
                                        initialCapacity(
                                                itemCacheSize
                                        ).
                                        build();
                    }

                    // Each returned item has its link info cleared first, then its linked items
                    // are recorded in repLinkRelInfoHash; with a cache present, the setup code
                    // replaces it with the fully loaded item.
                    for (Iterator<CustomRepositoryItem> itemIter =
                                 mainItemList.iterator();
                            itemIter.hasNext(); ) {
                        mainItem = itemIter.next();

                        // Clear the item in linkrerInfoObj
                        pubUtil.clearItemInfo(
                                repLinkRelInfoHash
                        );
                        setupItemDataFromMultiRepoInXml(
                                mainItem,
                                itemCache,
                                rootNode,
                                publication,
                                false,
                                publicationDeatilItemIdSet,
                                null,
                                null,
                                linkIdToShortNameHash,
                                publishedItemIdSet,
                                null,
                                bsession
                        );
                    }
                }

                if (!filteredNodeHasItem(
                        rootNode,
                        mainItemId
                )) {
                    // item may get filtered out by child node criteria
                    continue;
                }

                // With a cache, the item to write is the cached full item, and a miss leaves
                // mainItem null, which outputItemData treats as no item. Without a cache, mainItem
                // is the last item of the returned list.
                if (itemCache != null) {
                    mainItem =
                            itemCache.getIfPresent(
                                    mainItemId
                            );
                }


                LinkedHashMap<String, String> printHierTagHash =
                        new LinkedHashMap<String, String>();

                // SubCategory_ID is the item's code path with each detail id prefixed by C, and
                // Product_Sort is the item's position among earlier items of this batch with the
                // same hierarchy value. For a path of details 5 then 17 the id is C5C17; the first
                // item with that value gets sort 0 and the next gets 1.
                if (printHierarchy != null) {
                    String hierarchyValue = null;
                    ArrayList<BcodeSetDetail> codeSetDetailList = null;
                    hierarchyValue =
                            rdf_.getHierarchyValueForItem(
                                    rootNode.getLinkedRepo(),
                                    printHierarchy.getName(),
                                    mainItem,
                                    pubSpecObj.getPrintHierarchyFmtAttr(),
                                    bsession
                            );

                    // No code path is looked up for a null or empty hierarchy value, so
                    // SubCategory_ID is then written as the null output value.
                    if (attrValueCodeSetHash != null &&
                        hierarchyValue != null &&
                        hierarchyValue.length() != 0) {
                        codeSetDetailList =
                                attrValueCodeSetHash.
                                        get(
                                                hierarchyValue
                                        );

                    }

                    String idPath = "";
                    if (codeSetDetailList != null &&
                        codeSetDetailList.size() != 0) {
                        BcodeSetDetail codeDetail = null;
                        for (int i = 0; i < codeSetDetailList.size(); i++) {
                            codeDetail =
                                    codeSetDetailList.get(
                                            i
                                    );
                            idPath += "C" + codeDetail.getCodeSetDetailId();
                        } // End for
                    } // end if code set detail exists

                    printHierTagHash.put(
                            "SubCategory_ID",
                            idPath
                    );

                    Long prodSort =
                            prodSortHash.get(
                                    hierarchyValue
                            );
                    if (prodSort == null) {
                        prodSort = new Long(0);
                    }
                    else {
                        prodSort = prodSort + 1;
                    }

                    prodSortHash.put(
                            hierarchyValue,
                            prodSort
                    );

                    printHierTagHash.put(
                            "Product_Sort",
                            String.valueOf(
                                    prodSort
                            )
                    );
                } // End if


                // Batch mode makes processMainItem build the item XML in a buffer and append it to
                // the shared output in one write.
                processMainItem(
                        mainItem,
                        rootNode,
                        jobSettingObj,
                        publicationDeatilItemIdSet,
                        null,
                        null,
                        fullPathDirToZip,
                        pubTotal,
                        printHierTagHash,
                        linkIdToShortNameHash,
                        isBatchJob
                );    

                // Clear the item in linkrerInfoObj
                pubUtil.clearItemInfo(
                        rootNode,
                        repLinkRelInfoHash,
                        false
                );

            } // End large loop for items in result set

            // update history processCount
            pubUtil.updatePublishHistoryStatus(
                    jobHistory,
                    null,
                    new Long(pubTotal.getProcesCount()),
                    bsession
            );

        }
        catch (CatalogException ce) {
            // One failing item ends the whole batch: the error is counted once, the nested
            // messages go to the job log and the server log, and the final status update is
            // skipped.
            pubTotal.incrementErrorCount();
            pubUtil.writeLog(
                    logFileWriter,
                    "Error: " + ce.getNestedMessages()
            );
            logger.log(
                    Level.SEVERE,
                    ce.getNestedMessages()
            );
        }
        catch (Throwable ex) {
            pubTotal.incrementErrorCount();
            // Other throwables are counted too, logged with their message and then passed to
            // writeLog as a throwable.
            pubUtil.writeLog(
                    logFileWriter,
                    "Error: " + ex.getMessage()
            );
            pubUtil.writeLog(
                    logFileWriter,
                    ex
            );
        }

    } // End publishDataFromSavedSetBatch method


    /**
     * Closes a batch job after its batches: restores the job's spec, context, output and history
     * from the registry, runs the custom callout, then writes the closing root tag and closes the
     * file. The callout runs before the closing root tag is written, and a missing output skips
     * only the close.
     */
    public void finalizeMultiThread(
            Long jobId
    ) throws Exception {
        PubSpecObj pubSpecObj = jobSetting.getPubSpecObj(
                jobId
        );
        BpubContext pubContext = jobSetting.getPubContext(
                jobId
        );
        pubOutput = jobSetting.getPubOutput(
                jobId
        );
        BjobHistory historyVO = jobSetting.getHistoryVO(
                jobId
        );

        doCustomCallout(
                pubSpecObj,
                pubContext,
                historyVO
        );

        if (pubOutput != null) {
            pubXmlUtil.writeXml(
                    "</Root>",
                    pubOutput
            );
            pubUtil.closeOutputFile(
                    pubOutput
            );
        }

    } // End finalizeMultiThread method

    /**
     * Publishes items listed in an input file. The file yields a print hierarchy tree and, per
     * hierarchy id path, products keyed by sort; the tree is written first, then each product's
     * primary keys are resolved to an item id in the root repository and published with
     * SubCategory_ID and Product_Sort taken from the file. Products that list linked items put
     * them into a temporary saved set, which is deleted when the method ends.
     */
    private void publishOutputDataFromFile(
            PublishJobSettingObj jobSettingObj,
            String publishInputFQName,
            PubRepLinkrelNode rootNode,
            BuserPreference convertedUserPref,
            HashSet<Long> publicationDeatilItemIdSet,
            String fullPathDirToZip,
            BjobHistory publishHistoryVO,
            PubTotal pubTotal,
            Long userRepoTypeInd
    ) throws Exception {

        BsavedSet enableItemSavedSet = null;
        BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
        Long useItemRepoId = null;

        logger.log(
                Level.INFO,
                "Enter"
        );
        pubUtil.writeLog(
                logFileWriter,
                "Publish from file " + publishInputFQName + "."
        );

        try {

            // print hierarchy tree read from the file
            LinkedHashMap<CodeSetDetailObject,
                    LinkedHashMap<CodeSetDetailObject, ?>>
                    printHier =
                    new LinkedHashMap<CodeSetDetailObject,
                            LinkedHashMap<CodeSetDetailObject, ?>>();
            // first key is print hierarchy id path,
            // second key is product sort
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>
                    prodPKHash =
                    new LinkedHashMap<String,
                            LinkedHashMap<String, ItemFromEnableFile>>();

            // Fills both maps from the file and returns the deepest hierarchy level, used to pad
            // shorter branches when the tree is written.
            int maxCodeLevel =
                    pubUtil.getPrintHierarchyFromFile(
                            publishInputFQName,
                            printHier,
                            prodPKHash,
                            bsession
                    );


            // The tree is written before the product check below, so it appears even when the file
            // lists no products.
            outputPrintHierarchyFromFile(
                    printHier,
                    maxCodeLevel,
                    jobSettingObj.getPubSpecObj().isOutputNullAttrValue(),
                    prodPKHash
            );

            if (prodPKHash == null || prodPKHash.size() == 0) {
                return;
            }

            // Profile and catalog are resolved once for all products of the file.
            MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
            Bprofile profile = rootRepo.getMasterRepository().getBprofile();

            BaseCatalog baseCatalog =
                    CatalogFactory.getInstance().getCatalog(
                            profile.getFormatTypeCode(),
                            bsession
                    );

            // Without a history record the job id is null, and the link short name map is looked
            // up with a null id.
            Long jobId = ( publishHistoryVO != null) ?
                         publishHistoryVO.getBjob().getJobId() : null;
            HashMap<String, String> linkIdToShortNameHash =
                    jobSetting.getLinkIdToShortNameHash(
                            jobId
                    );

            String printHierTagName = null;
            LinkedHashMap<String, ItemFromEnableFile> prodHash = null;
            ItemFromEnableFile itemFromFile = null;
            ArrayList<CustomRepositoryItem> mainItemList = null;
            HashMap<String, ItemFromEnableFile> itemHash = null;

            int checkCount = 0;
            String printHierarchyValueStr = null;

            // The outer loop walks hierarchy id paths in file order and the inner loop the
            // products under each path; one abort counter spans both loops.
            for (Iterator<String> iter =
                         prodPKHash.keySet().iterator(); iter.hasNext(); ) {
                printHierTagName = iter.next();
                prodHash = prodPKHash.get(
                        printHierTagName
                );
                for (Iterator<String> prodIter =
                             prodHash.keySet().iterator();
                        prodIter.hasNext(); ) {

                    checkCount++;
                    if (checkCount > pubUtil.getCheckAbortCount()) {
                        checkCount = 0;
                        jobAborted = pubUtil.jobAborted(
                                publishHistoryVO,
                                logFileWriter,
                                jobAborted,
                                bsession
                        );
                        if (jobAborted) {
                            return;
                        }
                        // update history processCount
                        pubUtil.updatePublishHistoryStatus(
                                publishHistoryVO,
                                null,
                                new Long(pubTotal.getProcesCount()),
                                bsession
                        );


                    }

                    String prodSort = prodIter.next();
                    itemFromFile = prodHash.get(
                            prodSort
                    );

                    clearOutputRecordHash();

                    // Products without linked items use the converted preference passed in;
                    // products with them switch to the preference of the temporary saved set.
                    BuserPreference userPref = convertedUserPref;

                    itemHash = itemFromFile.getItemHash();

                    if (itemHash != null && itemHash.size() != 0) { // load items
                        if ( // savedSet is created for the first product with items
                                convertedUserPrefWithEnableItemSavedSet ==
                                null) {
                            // The temporary saved set is created once for the whole file, and
                            // later products only replace its items.
                            enableItemSavedSet =
                                    pubUtil.createSavedSetWithEnableItem(
                                            jobSettingObj.getPubSpecObj(),
                                            rootNode,
                                            userRepoTypeInd,
                                            bsession
                                    );

                            // The loop stops after the first saved set repository; that
                            // repository's id is passed when the set's items are replaced.
                            if (enableItemSavedSet.getBsavedSetRepos() != null) {
                                BsavedSetRepo savedSetRepo = null;
                                for (Iterator<BsavedSetRepo> repoIter =
                                             enableItemSavedSet.getBsavedSetRepos().
                                                     iterator(); repoIter.hasNext(); ) {
                                    savedSetRepo = repoIter.next();
                                    useItemRepoId =
                                            savedSetRepo.getBmasterRepository().
                                                    getRepositoryId();
                                    break;
                                }
                            }

                            // The preference for products with linked items is read back from the
                            // registry for this job once the saved set exists.
                            convertedUserPrefWithEnableItemSavedSet =
                                    jobSetting.getConvertedUserPref(
                                            publishHistoryVO.getBjob().getJobId()
                                    );
                        }
                        userPref = convertedUserPrefWithEnableItemSavedSet;

                        // insert items into the created savedSet

                        Iterator<ItemFromEnableFile> itemIter =
                                itemHash.values().
                                        iterator();

                        // Each linked item contributes its primary key map, and
                        // replaceItemsInSavedSet swaps the set's contents for this product's
                        // items.
                        List<HashMap<Long, String>> itemPkLists =
                                new ArrayList<HashMap<Long, String>>();
                        while (itemIter.hasNext()) {
                            ItemFromEnableFile itemFromFileTmp =
                                    itemIter.next();
                            itemPkLists.add(
                                    itemFromFileTmp.getPkHash()
                            );
                        }

                        if (enableItemSavedSet != null) {
                            savedSetFacade.replaceItemsInSavedSet(
                                    enableItemSavedSet.getSavedSetId(),
                                    itemPkLists,
                                    useItemRepoId,
                                    bsession
                            );
                        }
                    }

                    LinkedHashMap<String, String> printHierTagHash =
                            new LinkedHashMap<String, String>();

                    // Both tags come straight from the file keys: the id path key becomes
                    // SubCategory_ID and the product sort key becomes Product_Sort.
                    printHierTagHash.put(
                            "SubCategory_ID",
                            printHierTagName
                    );
                    printHierTagHash.put(
                            "Product_Sort",
                            String.valueOf(
                                    prodSort
                            )
                    );

                    // Errors inside this try are counted per product and logged with its primary
                    // key string, and the loop goes on to the next product.
                    try {

                        MasterRepositoryObject rootRepoObj =
                                rootNode.getLinkedRepo();

                        HashMap<Long, String> priKeysMap =
                                itemFromFile.getPkHash();

                        // Primary keys are resolved in the root repository, limited to the root
                        // node's saved sets.
                        ArrayList<Long> itemIdList =
                                rdf_.getItemIdListByPrimaryKeys(
                                        priKeysMap,
                                        rootRepoObj.getMasterRepository().getRepositoryId(),
                                        rootNode.getSavedSetListAsSavedSet(),
                                        bsession
                                );


                        // A product whose keys match no item is logged with its key string and
                        // skipped.
                        if (itemIdList == null || itemIdList.size() == 0) {
                            pubUtil.writeLog(
                                    logFileWriter,
                                    MessageHelper.formatMessage(
                                            env.getMessageByLocale(
                                                    "catalog.publish.record.not.found",
                                                    bsession
                                            ),
                                            rdf_.getPriKeyString(
                                                    priKeysMap
                                            )
                                    )
                            );
                            continue;
                        }

                        // When several items share the keys, only the first id is fetched; the
                        // rest are dropped without a log entry.
                        Long mainItemId = itemIdList.get(
                                0
                        );

                        if (itemIdList.size() > 1) {
                            // only the first item is processed
                            itemIdList =
                                    new ArrayList<Long>();
                            itemIdList.add(
                                    mainItemId
                            );
                        }

                        // the result may be returned in memory or in a table
                        CustomRepositoryItemList mainItemListObj =
                                rdf_.getItemListByItemIdUsingParserWithRetry(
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
                                        bsession
                                );

                        mainItemList = mainItemListObj.
                                getItemsCustomRepostoryItemList();

                        // The fetch answers in memory or through a result table; neither gives a
                        // not-found entry with the first item id and skips the product.
                        if ( // no results in table and no items in memory
                                (
                                        !mainItemListObj.
                                        getResultsInTable() &&
                                        (
                                                mainItemList == null ||
                                                mainItemList.size() == 0)
                                )
                        ) {
                            pubUtil.writeLog(
                                    logFileWriter,
                                    MessageHelper.formatMessage(
                                            env.getMessageByLocale(
                                                    "catalog.publish.record.not.found",
                                                    bsession
                                            ),
                                            mainItemId
                                    )
                            );
                            continue;
                        }

                        CustomRepositoryItem mainItem = null;
                        Cache<Long, CustomRepositoryItem> itemCache =
                                null;

                        // Same table and in-memory split as the batch path; table rows take their
                        // link column names from the converted preference passed to this method.
                        if (mainItemListObj.getResultsInTable()) {

                            int itemCacheSize =
                                    pubUtil.getItemCacheSize(
                                            bsession
                                    );
                            itemCache =
                                    Caffeine.newBuilder().
                                            maximumSize(
                                                    itemCacheSize
                                            ).
                                            initialCapacity(
                                                    itemCacheSize
                                            ).build();

                            setupItemDataFromMultiRepoInTable(
                                    mainItemListObj.getResultsTableName(),
                                    itemCache,
                                    rootNode,
                                    jobSettingObj.getPublication(),
                                    publicationDeatilItemIdSet,
                                    linkIdToShortNameHash,
                                    publishedItemIdSet,
                                    convertedUserPref,
                                    bsession
                            );

                            // drop the table
                            DataAccessHelper.dropTable(
                                    mainItemListObj.getResultsTableName()
                            );
                        }
                        else if (mainItemList != null) {
                            if ( // attribute data is not in the list, items are loaded through the cache
                                    !mainItemListObj.getAttrDataIncluded()) {
                                int itemCacheSize =
                                        pubUtil.getItemCacheSize(
                                                bsession
                                        );
                                itemCache =
                                        Caffeine.newBuilder().
                                                maximumSize(
                                                        itemCacheSize
                                                ).
                                                initialCapacity(
                                                        itemCacheSize
                                                ).build();
                            }

                            for (Iterator<CustomRepositoryItem> itemIter =
                                         mainItemList.iterator();
                                    itemIter.hasNext(); ) {
                                mainItem = itemIter.next();

                                // Clear the item in linkrerInfoObj
                                pubUtil.clearItemInfo(
                                        repLinkRelInfoHash
                                );
                                setupItemDataFromMultiRepoInXml(
                                        mainItem,
                                        itemCache,
                                        rootNode,
                                        jobSettingObj.getPublication(),
                                        false,
                                        publicationDeatilItemIdSet,
                                        null,
                                        null,
                                        linkIdToShortNameHash,
                                        publishedItemIdSet,
                                        null,
                                        bsession
                                );
                            }
                        }

                        // A product rejected by a child node's filter is skipped before it is
                        // counted.
                        if (!filteredNodeHasItem(
                                rootNode,
                                mainItemId
                        )) {// item may get filtered out by child node criteria
                            continue;
                        }

                        // The item total grows only for products that pass the child filters, one
                        // at a time, rather than from a count made up front.
                        pubTotal.setItemTotal(
                                pubTotal.getItemTotal() + 1
                        );

                        // The cached full item replaces the listed one whenever attribute data was
                        // not part of the fetch.
                        if (!mainItemListObj.getAttrDataIncluded()) {
                            mainItem =
                                    itemCache.getIfPresent(
                                            mainItemId
                                    );
                        }



                        // Not a batch job, so the item XML is written straight to the output; the
                        // hierarchy value string passed here stays null.
                        processMainItem(
                                mainItem,
                                rootNode,
                                jobSettingObj,
                                publicationDeatilItemIdSet,
                                null,
                                printHierarchyValueStr,
                                fullPathDirToZip,
                                pubTotal,
                                printHierTagHash,
                                linkIdToShortNameHash,
                                false // is not batch job
                        );

                    } 
                    catch (CatalogException ce) {
                        // A catalog error is counted and logged with the product's primary key
                        // string, and the loop continues with the next product.
                        pubTotal.incrementErrorCount();
                        String pkStr =
                                rdf_.getPriKeyString(
                                        itemFromFile.getPkHash()
                                );
                        pubUtil.writeLog(
                                logFileWriter,
                                "Error: " + pkStr + ": " + ce.getNestedMessages()
                        );
                        logger.log(
                                Level.SEVERE,
                                ce.getNestedMessages()
                        );
                    }
                    catch (Throwable ex) {
                        pubTotal.incrementErrorCount();
                        String pkStr =
                                rdf_.getPriKeyString(
                                        itemFromFile.getPkHash()
                                );
                        pubUtil.writeLog(
                                logFileWriter,
                                "Error: " + pkStr + ": " + ex.getMessage()
                        );
                        pubUtil.writeLog(
                                logFileWriter,
                                ex
                        );
                    }
                } // End loop for products within a code set detail id
            } // End loop for code set detail id

        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // The temporary saved set is deleted on every exit, including an abort or an error; a
            // failed delete is only logged by name.
            if (enableItemSavedSet != null) {
                try {
                    savedSetFacade.deleteSavedSet(
                            enableItemSavedSet.getSavedSetId(),
                            bsession
                    );
                }
                catch (Exception e) {
                    pubUtil.writeLog(
                            logFileWriter,
                            "Error deleting Enable temp savedSet " +
                            enableItemSavedSet.getName()
                    );
                }
            }
        }

    } // End publishOutputDataFromFile method


    /**
     * Writes no items itself: collects the root item ids, sets the history totals, writes the
     * print hierarchy tree, stores the hierarchy data for the batch workers, and sends the ids as
     * numbered batch messages over one JMS connection. publishDataBatch handles each batch later.
     */
    private void publishOutputDataFromSavedSet(
            PublishJobSettingObj jobSettingObj,
            PubRepLinkrelNode rootNode,
            BuserPreference convertedUserPref,
            HashSet<Long> publicationDeatilItemIdSet,
            String fullPathDirToZip,
            BjobHistory publishHistoryVO,
            PubTotal pubTotal
    ) throws Exception {

        pubUtil.writeLog(
                logFileWriter,
                "Publish from savedSet/textSearchConfig."
        );

        JMSConnectionCustomObj jmsConnectionCustomObj = null;

        try {

            // pubUtil gathers the ids from the job settings at the context's validation level,
            // using the link info map.
            Collection<Long> itemIdSet =
                    pubUtil.getRootRepoItemIdSet(
                            jobSettingObj,
                            jobSettingObj.getPubContext().getValidationLevelInd(),
                            repLinkRelInfoHash,
                            bsession
                    );

            // No ids means a log entry and a return before totals, hierarchy or any message, so no
            // batch follows.
            if (itemIdSet == null || itemIdSet.size() == 0) {
 
                pubUtil.writeLog(
                        logFileWriter,
                        "No record found."
                );
                return;
            }

            // update status with total number of item to be processed.
            pubUtil.updatePublishHistoryStatus(
                    publishHistoryVO,
                    new Long(itemIdSet.size()),
                    new Long(0),
                    bsession
            );
            // pubTotal's item total is set to the same count the history received, before any
            // batch runs.
            pubTotal.setItemTotal(
                    itemIdSet.size()
            );

            HashMap<String, ArrayList<BcodeSetDetail>>
                    attrValueCodeSetHash = null; // key is hierarchy value, value is the code path
            BcodeSet printHierarchy = null;
            int maxCodeLevel = 0;
            PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

            // With a print hierarchy, the taxonomy tree for all ids gives both the deepest level
            // and a map from hierarchy value to that value's code path.
            if (pubSpecObj.getPrintHierarchyId() != null) { // load the print hierarchy of the items

                printHierarchy =
                        profilef_.getCodeSet(
                                pubSpecObj.getPrintHierarchyId(),
                                bsession,
                                false,
                                false
                        );
                // An unknown print hierarchy id is logged with an empty name, and the tree lookup
                // is still attempted.
                pubUtil.writeLog(
                        logFileWriter,
                        "Publication print hierarchy is " +
                        (printHierarchy == null ? "" : printHierarchy.getName())
                );

                Long jobId = null;
                if (
                        publishHistoryVO != null &&
                        publishHistoryVO.getBjob() != null
                ) {
                    jobId = publishHistoryVO.getBjob().getJobId();
                }

                CustomTaxonomyTreeObj taxonomyTreeObj =
                        rdf_.getItemTaxonomyTree(
                                jobId,
                                rootNode.getLinkedRepo(),
                                printHierarchy,
                                pubSpecObj.getPrintHierarchyFmtAttr(),
                                itemIdSet,
                                bsession
                        );
                if (taxonomyTreeObj != null) {
                    maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
                    attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
                }


            } // End if print hierarchy id is not null


            // Writes nothing when no code path map was built.
            outputPrintHierarchyFromSavedSet(
                    attrValueCodeSetHash,
                    maxCodeLevel,
                    pubSpecObj.isOutputNullAttrValue()
            );

            // The job id keys the registry entries below; without a history record they are stored
            // under a null id.
            Long jobId = ( publishHistoryVO != null) ?
                         publishHistoryVO.getBjob().getJobId() : null;

            HashMap<String, String> linkIdToShortNameHash =
                    jobSetting.getLinkIdToShortNameHash(
                            jobId
                    );

            // Stored so publishDataFromSavedSetBatch can build SubCategory_ID and Product_Sort for
            // its items.
            jobSetting.setPrintHierarchy(
                    jobId,
                    printHierarchy
            );
            jobSetting.setLinkIdToShortNameHash(
                    jobId,
                    linkIdToShortNameHash
            );
            jobSetting.setAttrValueCodeSetHash(
                    jobId,
                    attrValueCodeSetHash
            );

            // items are sent as batch messages of PAGE_SIZE items

            int checkCount = 0;
            // Batch ids start at 1 and the item count resets after each send; with 250 ids and a
            // page size of 100, batches of 100, 100 and 50 ids are sent.
            long batchId = 0;
            int itemInPatch = 0;

            ArrayList<Long> itemIdList = new ArrayList<Long>();

            Iterator<Long> iter = itemIdSet.iterator();

            // One connection is opened for all batch messages and closed in the finally block,
            // where close errors are ignored.
            jmsConnectionCustomObj =
                    JMSClientHelper.getInstance().
                            getNewJMSConnectionCustomObj();

            while (iter.hasNext()) {

                checkCount++;
                if (checkCount > pubUtil.getCheckAbortCount()) {
                    checkCount = 0;
                    jobAborted = pubUtil.jobAborted(
                            publishHistoryVO,
                            logFileWriter,
                            jobAborted,
                            bsession
                    );
                    if (jobAborted) {
                        return;
                    }
                     // update history processCount
                    pubUtil.updatePublishHistoryStatus(
                            publishHistoryVO,
                            null,
                            new Long(pubTotal.getProcesCount()),
                            bsession
                    );

                }

                Long itemId = iter.next();
                itemInPatch++;
                itemIdList.add(
                        itemId
                );
                // A batch is sent when it reaches PubUtil.PAGE_SIZE items or when the last id has
                // been added, so the final short batch goes out as well.
                if (
                        itemInPatch >= PubUtil.PAGE_SIZE ||
                        !iter.hasNext()
                ) {

                    if (itemIdList != null) {
                        batchId++;
                        logger.log(
                                Level.FINE,
                                "Send notification of " + "batchid=" +
                                batchId

                        );
                        // Messages go out only when a history record exists; without one, batch
                        // ids are still counted and logged.
                        if (publishHistoryVO != null) {
                            JobsFacade.getInstance().sendBatchMessage(
                                    publishHistoryVO.getBjob().getJobId(),
                                    37,
                                    new  Long(batchId),
                                    itemIdList, 
                                    bsession,
                                    jmsConnectionCustomObj
                            );
                        }
                    }

                    // The log is flushed after each batch.
                    pubUtil.flushLog(
                            logFileWriter,
                            null
                    );

                    itemInPatch = 0;
                    // A new list starts each batch instead of clearing the old one, since the sent
                    // list was handed to sendBatchMessage.
                    itemIdList = new ArrayList<Long>();

                }
            } // End loop for saved set list
            pubUtil.writeLog(
                    logFileWriter,
                    "Created " + batchId + " batch jobs."
            );

        }
        catch (Exception e) {
            throw e;
        }
        finally {

            if (jmsConnectionCustomObj != null) {
                try {
                    JMSClientHelper.getInstance().
                            closeNewJMSConnectionCustomObj(
                                    jmsConnectionCustomObj
                            );
                }
                catch (Exception ignore) {
                     
                }
            }
        }

    } // End publishOutputDataFromSavedSet method


    /**
     * Publishes the items under a publication hierarchy, optionally from a start node and within
     * the root node's saved sets. It loads the hierarchy code set and the catalog repository info,
     * uses all product ids for the status total and the taxonomy tree, writes the print hierarchy,
     * then processes the main item list one item at a time with the same fetch, setup, filter and
     * tag steps as the batch path, logging the time of each item. Errors are counted per item and
     * the loop goes on.
     */
    private void publishOutputDataFromHierarchy(
            PublishJobSettingObj jobSettingObj,
            PubRepLinkrelNode rootNode,
            BuserPreference convertedUserPref,
            HashSet<Long> publicationDeatilItemIdSet,
            String fullPathDirToZip,
            BjobHistory publishHistoryVO,
            PubTotal pubTotal
    ) throws Exception {

        pubUtil.writeLog(
                logFileWriter,
                "Publish from savedSet/textSearchConfig."
        );

        try {

            HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null; // key is hierarchy value, value is the code path
            int maxCodeLevel = 0;
            BcodeSet pubHierarchy = null;

            PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

            // Each failed precondition below is logged and returns before any item output.
            if (pubSpecObj.getPublicationHierarchyId() == null) {

                pubUtil.writeLog(
                        logFileWriter,
                        "Publication from hierarchy: Error - " +
                        "hierarchy id is null"
                );
                return;
            }

            pubHierarchy =
                    profilef_.getCodeSet(
                            pubSpecObj.getPublicationHierarchyId(),
                            bsession,
                            false,
                            false
                    );

            if (pubHierarchy == null) {
                pubUtil.writeLog(
                        logFileWriter,
                        "Publication from hierarchy: Error - " +
                        "hierarchy not found for id " +
                        pubSpecObj.getPublicationHierarchyId()
                );
                return;
            }

            CatalogRepoInfo catRepoInfo =
                    catalogRepoFacade.getCatalogRepoInfo(
                            rootNode.getLinkedRepo(),
                            pubHierarchy
                    );

            // Invalid catalog repository info stops the publish with its error message logged.
            if (!catRepoInfo.isValid()) {
                pubUtil.writeLog(
                        logFileWriter,
                        "Error loading Catalog repository info: " +
                        catRepoInfo.getErrMsg()
                );
                return;
            }

            // get all product IDs
            HashSet<Long> allProdIdSet =
                    pubUtil.getAllRootRepoItemIdList(
                            catRepoInfo,
                            pubHierarchy,
                            pubSpecObj.getPublicationHierarchyStartNode(),
                            rootNode.getSavedSetList()
                    );
            // The full id set sizes the status total and feeds the taxonomy tree; the list fetched
            // below decides which items are processed and in which order.
            if (allProdIdSet == null || allProdIdSet.size() == 0) {
                pubUtil.writeLog(
                        logFileWriter,
                        "No record found."
                );
                return;
            }

            // update status with total number of item to be processed.
            pubUtil.updatePublishHistoryStatus(
                    publishHistoryVO,
                    new Long(allProdIdSet.size()),
                    new Long(0),
                    bsession
            );

            Long jobId = null;
            if (
                    publishHistoryVO != null &&
                    publishHistoryVO.getBjob() != null
            ) {
                jobId = publishHistoryVO.getBjob().getJobId();
            }

            // now get item - hierarchy info
            CustomTaxonomyTreeObj taxonomyTreeObj =
                    rdf_.getItemTaxonomyTree(
                            jobId,
                            rootNode.getLinkedRepo(),
                            pubHierarchy,
                            pubSpecObj.getPrintHierarchyFmtAttr(),
                            allProdIdSet,
                            bsession
                    );

            // Code path map and deepest level come from the tree when one exists; otherwise the
            // hierarchy output writes nothing and items get empty SubCategory_ID values.
            if (taxonomyTreeObj != null) {
                maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
                attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
            }

            outputPrintHierarchyFromSavedSet(
                    attrValueCodeSetHash,
                    maxCodeLevel,
                    pubSpecObj.isOutputNullAttrValue()
            );

            HashMap<String, String> linkIdToShortNameHash =
                    jobSetting.getLinkIdToShortNameHash(
                            jobId
                    );

            int checkCount = 0;

            // Sort numbers per hierarchy value span the whole run here, unlike the batch path,
            // where they restart in each batch.
            HashMap<String, Long> prodSortHash =
                    new HashMap<String, Long>();

            // get master item list
            ArrayList<Long> mainItemIdList =
                    pubUtil.getRootRepoItemIdList(
                            catRepoInfo,
                            pubHierarchy,
                            pubSpecObj.getPublicationHierarchyStartNode(),
                            rootNode.getSavedSetList(),
                            true
                    );

            for (Iterator<Long> iter =
                         mainItemIdList.iterator(); iter.hasNext(); ) {

                checkCount++;

                if (checkCount > pubUtil.getCheckAbortCount()) {
                    checkCount = 0;
                    jobAborted = pubUtil.jobAborted(
                            publishHistoryVO,
                            logFileWriter,
                            jobAborted,
                            bsession
                    );
                    if (jobAborted) {
                        return;
                    }
                    // update history processCount
                    pubUtil.updatePublishHistoryStatus(
                            publishHistoryVO,
                            null,
                            new Long(pubTotal.getProcesCount()),
                            bsession
                    );
                }
                // The try inside the loop keeps one failing item from stopping the rest; errors
                // are counted and logged.
                try {

                    clearOutputRecordHash();
                    MasterRepositoryObject rootRepo =
                            rootNode.getLinkedRepo();
                    Bprofile profile = rootRepo.
                            getMasterRepository().getBprofile();

                    // Profile and catalog are resolved again for every item.
                    BaseCatalog baseCatalog =
                            CatalogFactory.getInstance().getCatalog(
                                    profile.getFormatTypeCode(),
                                    bsession
                            );

                    // Start time in milliseconds for the per-item log line.
                    long sTime =
                            Calendar
                                    .getInstance().getTimeInMillis();

                    Long mainItemId = iter.next();
                    ArrayList<Long> itemIdList = new ArrayList<Long>();
                    itemIdList.add(
                            mainItemId
                    );

                    // the result may be returned in memory or in a table
                    CustomRepositoryItemList mainItemListObj =
                            rdf_.getItemListByItemIdUsingParserWithRetry(
                                    rootRepo,
                                    itemIdList,
                                    null,
                                    null,
                                    profile,
                                    convertedUserPref,
                                    true,
                                    baseCatalog,
                                    null,
                                    true,
                                    true,
                                    bsession
                            );

                    ArrayList<CustomRepositoryItem> mainItemList =
                            mainItemListObj.
                                    getItemsCustomRepostoryItemList();

                    // Neither a result table nor in-memory items gives a not-found entry and skips
                    // the item.
                    if ( // no results in table and no items in memory
                            (
                                    !mainItemListObj.
                                    getResultsInTable() &&
                                    (
                                            mainItemList == null || mainItemList.size() == 0)
                            )
                    ) {

                        pubUtil.writeLog(
                                logFileWriter,
                                MessageHelper.formatMessage(
                                        env.getMessageByLocale(
                                                "catalog.publish.record.not.found",
                                                bsession
                                        ),
                                        mainItemId
                                )
                        );

                        continue;
                    }
                    CustomRepositoryItem mainItem = null;
                    Cache<Long, CustomRepositoryItem> itemCache =
                            null;

                    // Table results fill a bounded cache through the row-by-row setup and the
                    // table is dropped afterwards; in-memory results get a cache only when
                    // attribute data was not included.
                    if (mainItemListObj.getResultsInTable()) {

                        int itemCacheSize =
                                pubUtil.getItemCacheSize(
                                        bsession
                                );
                        itemCache =
                                Caffeine.newBuilder().
                                        maximumSize(
                                                itemCacheSize
                                        ).
                                        initialCapacity(
                                                itemCacheSize
                                        ).build();

                        setupItemDataFromMultiRepoInTable(
                                mainItemListObj.getResultsTableName(),
                                itemCache,
                                rootNode,
                                jobSettingObj.getPublication(),
                                publicationDeatilItemIdSet,
                                linkIdToShortNameHash,
                                publishedItemIdSet,
                                convertedUserPref,
                                bsession
                        );

                        // drop the table
                        DataAccessHelper.dropTable(
                                mainItemListObj.getResultsTableName()
                        );
                    }
                    else if (mainItemList != null) {
                        if ( // attribute data is not in the list, items are loaded through the cache
                                !mainItemListObj.getAttrDataIncluded()) {
                            int itemCacheSize =
                                    pubUtil.getItemCacheSize(
                                            bsession
                                    );
                            itemCache =
                                    Caffeine.newBuilder().
                                            maximumSize(
                                                    itemCacheSize
                                            ).
                                            initialCapacity(
                                                    itemCacheSize
                                            ).build();
                        }

                        for (Iterator<CustomRepositoryItem> itemIter =
                                     mainItemList.iterator();
                                itemIter.hasNext(); ) {
                            mainItem = itemIter.next();

                            // Clear the item in linkrerInfoObj
                            pubUtil.clearItemInfo(
                                    repLinkRelInfoHash
                            );
                            setupItemDataFromMultiRepoInXml(
                                    mainItem,
                                    itemCache,
                                    rootNode,
                                    jobSettingObj.getPublication(),
                                    false,
                                    publicationDeatilItemIdSet,
                                    null,
                                    null,
                                    linkIdToShortNameHash,
                                    publishedItemIdSet,
                                    null,
                                    bsession
                            );

                        }
                    }

                    // An item rejected by a child node's filter is skipped before output and not
                    // counted as processed.
                    if (
                            !filteredNodeHasItem(
                                    rootNode,
                                    mainItemId
                            )
                    ) { // item may get filtered out by child node criteria
                        continue;
                    }

                    // now get hierarchy value for item to use below
                    if (!mainItemListObj.getAttrDataIncluded()) {
                        mainItem =
                                itemCache.getIfPresent(
                                        mainItemId
                                );
                    }

                    LinkedHashMap<String, String> printHierTagHash =
                            new LinkedHashMap<String, String>();
                    String hierarchyValue = null;
                    ArrayList<BcodeSetDetail> codeSetDetailList = null;
                    // The hierarchy value is read with the publication hierarchy's name and the
                    // spec's print hierarchy format attribute, then mapped to its code path.
                    hierarchyValue =
                            rdf_.getHierarchyValueForItem(
                                    rootNode.getLinkedRepo(),
                                    pubHierarchy.getName(),
                                    mainItem,
                                    pubSpecObj.getPrintHierarchyFmtAttr(),
                                    bsession
                            );

                    if (attrValueCodeSetHash != null &&
                        hierarchyValue != null &&
                        hierarchyValue.length() != 0) {
                        codeSetDetailList = attrValueCodeSetHash.
                                get(
                                        hierarchyValue
                                );

                    }

                    // The id path joins each detail id prefixed by C, so details 5 and 17 give
                    // C5C17; no path gives the null output value in the tag.
                    String idPath = "";
                    if (codeSetDetailList != null &&
                        codeSetDetailList.size() != 0) {
                        BcodeSetDetail codeDetail = null;
                        for (int i = 0; i < codeSetDetailList.size(); i++) {
                            codeDetail =
                                    codeSetDetailList.get(
                                            i
                                    );
                            idPath += "C" + codeDetail.getCodeSetDetailId();
                        } // End for
                    } // end if code set detail exists

                    printHierTagHash.put(
                            "SubCategory_ID",
                            idPath
                    );

                    Long prodSort;
                    prodSort = prodSortHash.get(
                            hierarchyValue
                    );
                    // The first item for a hierarchy value gets 0 and each later one adds 1 to the
                    // stored number.
                    if (prodSort == null) {
                        prodSort = new Long(0);
                    }
                    else {
                        prodSort = prodSort + 1;
                    }
                    prodSortHash.put(
                            hierarchyValue,
                            prodSort
                    );

                    printHierTagHash.put(
                            "Product_Sort",
                            String.valueOf(
                                    prodSort
                            )
                    );

                    processMainItem(
                            mainItem,
                            rootNode,
                            jobSettingObj,
                            publicationDeatilItemIdSet,
                            null,
                            null,
                            fullPathDirToZip,
                            pubTotal,
                            printHierTagHash,
                            linkIdToShortNameHash,
                            false
                    ); // is not batch job
 
                    // Elapsed time in whole seconds; integer division turns 2500 ms into 2.
                    long diff =
                            (Calendar.getInstance().getTimeInMillis() -
                             sTime) /
                            1000;
                    // The log line shows the check counter, item id, seconds, total rows, cached
                    // item count, and (table) when rows came from a result table. The counter
                    // restarts after each abort check, so it is a position within the current
                    // check window.
                    pubUtil.writeLog(
                            logFileWriter,
                            checkCount + " item:" +
                            mainItemId + " Time:" +
                            diff + " row:" +
                            mainItemListObj.getTotalRows() + " item:" +
                            (itemCache == null ? 0 : itemCache.estimatedSize()) +
                            (
                                    mainItemListObj.getResultsInTable() ? "(table)" : "")
                    );

                }
                catch (CatalogException ce) {
                    pubTotal.incrementErrorCount();
                    pubUtil.writeLog(
                            logFileWriter,
                            "Error: " + ce.getNestedMessages()
                    );
                    logger.log(
                            Level.SEVERE,
                            ce.getNestedMessages()
                    );
                }
                catch (Throwable ex) {
                    pubTotal.incrementErrorCount();
                    pubUtil.writeLog(
                            logFileWriter, "Error: " +
                            ex.getMessage()
                    );
                    pubUtil.writeLog(
                            logFileWriter,
                            ex
                    );
                }
            } // End large loop for items in result set

        }
        catch (Exception e) {
            throw e;
        }

    } // End publishOutputDataFromHierarchy method


    /**
     * Writes the data model section to the metadata output: the spec's languages, every distinct
     * repository of the link tree, then every link relationship of the tree, each list wrapped in
     * its own element.
     */
    private void outputMetaData(
            PubRepLinkrelNode node,
            PubSpecObj pubSpecObj
    ) throws Exception {

        pubXmlUtil.writeXmlMetaData(
                "<" +
                EPIMConstants.XML_TAG_DATA_MODEL +
                ">",
                pubOutput
        );

        // Shared by the repository and link passes; only the repository pass reads it, to write
        // each master repository once.
        HashSet<Long> linkedRepoIdSet = new HashSet<Long>();

        pubXmlUtil.writeXmlMetaData(
                "<" +
                EPIMConstants.XML_TAG_LANGUAGES +
                ">",
                pubOutput
        );
        // A spec without a language set writes an empty languages element.
        if (pubSpecObj.getLanguageSet() != null) {
            for (Iterator<Blanguage> iter =
                         pubSpecObj.getLanguageSet().
                                 iterator(); iter.hasNext(); ) {
                Blanguage lang = iter.next();
                // Only the default language carries the default attribute set to 1; the others
                // list just their extension.
                if (
                        lang.getDefaultInd() != null &&
                        lang.getDefaultInd().intValue() == 1) {
                    pubXmlUtil.writeXmlMetaData(
                            "<" +
                            EPIMConstants.XML_TAG_LANG +
                            " " +
                            EPIMConstants.XML_TAG_LANG_EXT +
                            "=\"" +
                            lang.getExtension() +
                            "\" " +
                            EPIMConstants.XML_TAG_DEFAULT +
                            "=\"1\"" +
                            "/>",
                            pubOutput
                    );
                }
                else {
                    pubXmlUtil.writeXmlMetaData(
                            "<" +
                            EPIMConstants.XML_TAG_LANG +
                            " " +
                            EPIMConstants.XML_TAG_LANG_EXT +
                            "=\"" +
                            lang.getExtension() +
                            "\"/>",
                            pubOutput
                    );
                }
            }
        }

        pubXmlUtil.writeXmlMetaData(
                "</" +
                EPIMConstants.XML_TAG_LANGUAGES +
                ">",
                pubOutput
        );
        pubXmlUtil.writeXmlMetaData(
                "<" +
                EPIMConstants.XML_TAG_REPOSITORYS +
                ">",
                pubOutput
        );
        // Repositories are written before links because only the repository pass checks
        // linkedRepoIdSet.
        outputRepoMetaData(
                node,
                linkedRepoIdSet
        ); 
        pubXmlUtil.writeXmlMetaData(
                "</" +
                EPIMConstants.XML_TAG_REPOSITORYS +
                ">",
                pubOutput
        );

        pubXmlUtil.writeXmlMetaData(
                "<" +
                EPIMConstants.XML_TAG_LINKS +
                ">",
                pubOutput
        );

        outputLinkMetaData(
                node,
                linkedRepoIdSet
        ); 

        pubXmlUtil.writeXmlMetaData(
                "</" +
                EPIMConstants.XML_TAG_LINKS +
                ">",
                pubOutput
        );

        pubXmlUtil.writeXmlMetaData(
                "</" +
                EPIMConstants.XML_TAG_DATA_MODEL +
                ">",
                pubOutput
        );


    } // End outputMetaData method


    /**
     * Depth-first walk over the node and its children, writing one repository element per distinct
     * master repository id with its name, profile and, for nodes with a dynamic association, its
     * dynamic attributes. The node's child list must not be null; an empty list ends the walk.
     */
    private void outputRepoMetaData(
            PubRepLinkrelNode node,
            HashSet<Long> linkedRepoIdSet
    ) throws Exception {
        
        String eleTag = EPIMConstants.XML_TAG_REPOSITORY;
        // A repository already in linkedRepoIdSet is not written again, but its children are still
        // visited.
        if (
                node != null &&
                node.getLinkedRepo() != null &&
                !linkedRepoIdSet.contains(
                        node.getLinkedRepo().
                                getMasterRepository().getMasterRepositoryId()
                )
        ) {
            // The repository name goes through XMLUtils.parseString before it is placed in the
            // name attribute.
            pubXmlUtil.writeXmlMetaData(
                    "<" +
                    eleTag + " " +
                    "name=\"" +
                    XMLUtils.parseString(
                            node.
                                    getLinkedRepo().getMasterRepository().
                                    getName()
                    ) + "\" " +
                    EPIMConstants.XML_TAG_PROFILE +
                    "=\"" +
                    node.getLinkedRepo().getMasterRepository().
                            getBprofile().getName() + "\">",
                    pubOutput
            );
             
            // Dynamic attributes are listed only when the node has a control attribute with a
            // dynamic association and the repository has format attribute mappings.
            if (node.getDynControlAttr() != null &&
                node.getDynControlAttr().getBdynAssoc() != null &&
                node.getLinkedRepo() != null &&
                node.getLinkedRepo().getRepositoryFmtAttrMappingList() != null) {
                BrepositoryFmtAttrMapping repoFmtAttrMapping = null;
                for (Iterator<BrepositoryFmtAttrMapping> iter =
                             node.getLinkedRepo().getRepositoryFmtAttrMappingList().iterator();
                        (
                                iter.hasNext()
                        );
                ) {
                    repoFmtAttrMapping = iter.next();
                    // Mappings whose format attribute has static indicator 0 are written as
                    // dynamic attributes; a null indicator is passed over.
                    if (
                            repoFmtAttrMapping.getBformatAttr().getStaticInd() != null &&
                            repoFmtAttrMapping.getBformatAttr().getStaticInd().intValue() == 0
                    ) {
                        pubXmlUtil.writeXmlMetaData(
                                "<" +
                                EPIMConstants.XML_TAG_DYN_ATTR + " " +
                                "name=\"" +
                                repoFmtAttrMapping.getBformatAttr().getName() + "\" " +
                                "restrictedName=\"" +
                                repoFmtAttrMapping.getBformatAttr().getRestrictedName() + "\"/>",
                                pubOutput
                        );
                    }
                } // end for
            } // end if there is dynamic attributes for the repository
 
            pubXmlUtil.writeXmlMetaData(
                    "</" +
                    eleTag + ">",
                    pubOutput
            );

            // The id is recorded after writing, so the same repository reached through another
            // link is written once.
            linkedRepoIdSet.add(
                    node.getLinkedRepo().getMasterRepository().
                            getMasterRepositoryId()
            );
        }

        List<PubRepLinkrelNode> children =
                node.getParentLinkNodeList();
        if (children.size() == 0) {
            return;
        }

        PubRepLinkrelNode childNode;
        Iterator<PubRepLinkrelNode> it = children.iterator();
        while (it.hasNext()) {
            childNode = it.next();
            outputRepoMetaData(
                    childNode,
                    linkedRepoIdSet
            );
        }

    } // End outputRepoMetaData method


    /**
     * Depth-first walk writing one link element named after each node's link relationship. It adds
     * repository ids to linkedRepoIdSet but does not check them, so a relationship name appears
     * once per node that uses it.
     */
    private void outputLinkMetaData(
            PubRepLinkrelNode node,
            HashSet<Long> linkedRepoIdSet
    ) throws Exception {
        String eleTag = EPIMConstants.XML_TAG_LINK;
        if (
                node != null &&
                node.getPubCmRepLinkrel() != null &&
                node.
                        getPubCmRepLinkrel().getBlinkRelationship() != null) {
            pubXmlUtil.writeXmlMetaData(
                    "<" +
                    eleTag + " " +
                    "name=\"" +
                    node.
                            getPubCmRepLinkrel().getBlinkRelationship().getName() + "\"" +
                    "/>",
                    pubOutput
            );
            linkedRepoIdSet.add(
                    node.getLinkedRepo().getMasterRepository().
                            getMasterRepositoryId()
            );
        }

        List<PubRepLinkrelNode> children =
                node.getParentLinkNodeList();
        if (children.size() == 0) {
            return;
        }

        PubRepLinkrelNode childNode;
        Iterator<PubRepLinkrelNode> it = children.iterator();
        while (it.hasNext()) {
            childNode = it.next();
            outputLinkMetaData(
                    childNode,
                    linkedRepoIdSet
            );
        }

    } // End outputLinkMetaData method


    /**
     * Writes one root item and its linked items, then counts it as processed. For a batch job the
     * XML is built in a local buffer and written to the shared output with one writeXml call
     * followed by a flush; otherwise writeItemXml writes as it goes.
     */
    private void processMainItem(
            CustomRepositoryItem mainItem,
            PubRepLinkrelNode rootNode,
            PublishJobSettingObj jobSettingObj,
            HashSet<Long> publicationDeatilItemIdSet,
            Long codeSetDetailId,
            String nodeValue,
            String fullPathDirToZip,
            PubTotal pubTotal,
            LinkedHashMap<String, String> printHierTagHash,
            HashMap<String, String> linkIdToShortNameHash,
            boolean isBatchJob
    ) throws CatalogException, Exception {

        StringBuffer outputBuf = null;
        if (isBatchJob) {
            outputBuf = new StringBuffer();
        }
        
        outputItemData(
                rootNode,
                mainItem,
                jobSettingObj,
                publicationDeatilItemIdSet,
                codeSetDetailId,
                nodeValue,
                fullPathDirToZip,
                printHierTagHash,
                outputBuf,
                isBatchJob
        );


        if (isBatchJob) {
            pubXmlUtil.writeXml(
                    (outputBuf == null ? "" : outputBuf.toString()),
                    pubOutput
            );
            pubXmlUtil.flushXml(
                    pubOutput
            );

        }

        // The processed count grows even when outputItemData returned early without writing
        // anything.
        pubTotal.incrementProcesCount();

    } // End processMainItem method


    /**
     * Recursive writer for one node of the link tree and one item: optional line break,
     * publication detail record, open tag, print hierarchy tags, attributes, images, then the
     * child nodes' linked items for this item, and the close tag. Template mode passes a null item
     * and visits every child once without values. The output is flushed after each node.
     */
    private void outputItemData(
            PubRepLinkrelNode node,
            CustomRepositoryItem item,
            PublishJobSettingObj jobSettingObj,
            HashSet<Long> publicationDeatilItemIdSet,
            Long codeSetDetailId,
            String nodeValue,
            String fullPathDirToZip,
            LinkedHashMap<String, String> printHierTagHash,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {
        boolean outputTemplate = jobSettingObj.
                getPubSpecObj().isOutputTemplate();
        // A null item ends the call unless the spec is an output template.
        if (node == null ||
            (item == null && !outputTemplate)) {
            return;
        }


        if (
                node.getPubCmRepLinkrel() != null &&
                "this".equals(
                        node.getPubCmRepLinkrel().getShortName()
                )
        ) { // Add a return for this level, this will ensure all items represented in the node are separated by returns
            // MacRoman output gets a bare carriage return; every other encoding gets CR LF.
            if ("MacRoman".equals(jobSettingObj.
                    getPubSpecObj().getOutputEncoding())) {
                pubXmlUtil.writeItemXml(
                        "\r",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }
            else {
                pubXmlUtil.writeItemXml(
                        "\r\n",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }
        }


        if ( // items reached through a link of subtype 0 are not stored in the publication
                publicationDeatilItemIdSet != null &&
                (
                        node.getLinkToUse() == null ||
                        !String.valueOf(
                                "0"
                        ).
                                equals(node.getLinkToUse().getSubTypeCode()))) { // keep track of item been published

            // Records the item id against the publication with the node's repository id and name,
            // plus the code set detail id and node value passed down from the caller.
            pubUtil.storePublicationDetail(
                    jobSettingObj.getPublication(),
                    node.getLinkedRepo().getMasterRepository().getRepositoryId(),
                    node.getLinkedRepo().getMasterRepository().getName(),
                    item.getItemId(),
                    publicationDeatilItemIdSet,
                    codeSetDetailId,
                    nodeValue,
                    bsession
            );

        }


        // Element name is the link short name; for this, the context map short name, else the
        // context map repository name; if still blank, the linked repository name. So this with a
        // blank context short name and a context repository named Parts gives Parts, made a valid
        // tag by XMLUtils.getValidTagName.
        String eleTag = XMLUtils.getValidTagName(
                node.getPubCmRepLinkrel().getShortName()
        );

        if ("this".equals(eleTag)) {
            if (
                    node.
                            getPubCmRepLinkrel().getBpubContextMapRep().
                                    getShortName() != null && // use the context map short name for this level
                    node.
                            getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0) {
                eleTag = XMLUtils.getValidTagName(
                        node.
                                getPubCmRepLinkrel().getBpubContextMapRep().
                                getShortName()
                );
            }


            if (
                    eleTag == null ||
                    eleTag.trim().length() ==
                    0) { // if there is no shortname use the context map repository name instead
                eleTag = XMLUtils.getValidTagName(
                        node.
                                getPubCmRepLinkrel().getBpubContextMapRep().
                                getBmasterRepository().getName()
                );
            }

        }

        if (
                eleTag == null ||
                eleTag.trim().length() == 0) { // have no eleTag for this context
            // use repoName instead
            eleTag = XMLUtils.getValidTagName(
                    node.getLinkedRepo().
                            getMasterRepository().getName()
            );
        }


        // A node whose repository is the parent gets no element of its own, so its attributes and
        // children are written inside the enclosing element.
        if (!node.isRepoIsParent()) { 
            pubXmlUtil.writeItemXml(
                    "<" +
                    eleTag + " " +
                    EPIMConstants.XML_TAG_REPOSITORY +
                    "=\"" +
                    node.getLinkedRepo().getMasterRepository().
                            getName() + "\">",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        }

        // output hierarchy if there is
        if (printHierTagHash != null) {

            // Print hierarchy tags come first inside the element in insertion order,
            // SubCategory_ID then Product_Sort; only the root call receives them, since child
            // calls pass null.
            Iterator<String> iter = printHierTagHash.keySet().iterator();

            String key = null;
            String value = null;
            String tag = null;
            while (iter.hasNext()) {
                key = iter.next();
                tag = XMLUtils.getValidTagName(
                        key
                );

                value = printHierTagHash.get(
                        key
                );

                // An empty hierarchy tag value is replaced by the null output value.
                if (value == null || value.length() == 0) {
                    value = outputValueForNull;
                }

                pubXmlUtil.writeItemXml(
                        "<" +
                        tag + ">" +
                        StringUtils.forXML(
                                value
                        ) + "</" +
                        tag + ">",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }
        } // End outputting print hierachy info 
 
        // Inside the element the order is attributes, then images, then child items.
        outputXmlItemData(
                node, jobSettingObj,
                item,
                outputBuf,
                isBatchJob
        );    

        outputImageData(
                node,
                jobSettingObj,
                item,
                fullPathDirToZip,
                publicationDeatilItemIdSet,
                outputBuf,
                isBatchJob
        );

        List<PubRepLinkrelNode> children =
                node.getParentLinkNodeList();

        if (children.size() != 0) {
            PubRepLinkrelNode childNode;
            BpubCmRepLinkrel linkrel;
            String shortName;
            PubItemInfoObj itemInfo = null;
            HashMap<Long, LinkedHashSet<CustomRepositoryItem>>
                    childItemHash = null;
            LinkedHashSet<CustomRepositoryItem> childItemList = null;
            CustomRepositoryItem childItem = null;
            Iterator<PubRepLinkrelNode> it = children.iterator();
            while (it.hasNext()) {
                
                childNode = it.next();

                linkrel = childNode.getPubCmRepLinkrel();
                if ( // output the linked items for this repository
                        !outputTemplate) {
                    // Child items are found through the child link's info under this item's id; a
                    // missing info object, item info, linked map or entry for this item skips that
                    // child node without output.
                    if (repLinkRelInfoHash != null && linkrel != null) {

                        shortName = linkrel.getShortName();
                        PubRepLinkrelInfoObj repLinkrelInfoObj =
                                repLinkRelInfoHash.get(
                                        shortName
                                );
                        if (repLinkrelInfoObj == null) {
                            continue;
                        }

                        itemInfo = pubUtil.getItemInfo(
                                repLinkrelInfoObj,
                                false
                        );

                        if (itemInfo == null) {
                            continue;
                        }

                        childItemHash = itemInfo.
                                getLinkedItemListHash();
                        if (childItemHash == null) {
                            continue;
                        }
                        childItemList =
                                
                                        childItemHash.get(
                                                item.getItemId()
                                        );
                        if (childItemList == null) {
                            continue;
                        }

                        for (Iterator<CustomRepositoryItem> childIter =
                                     childItemList.iterator();
                                childIter.hasNext(); ) {

                            childItem = childIter.
                                    next();
                            // Each linked item recurses with the same code set detail id and node
                            // value, and without print hierarchy tags.
                            outputItemData(
                                    childNode,
                                    childItem,
                                    jobSettingObj,
                                    publicationDeatilItemIdSet,
                                    codeSetDetailId,
                                    nodeValue,
                                    fullPathDirToZip,
                                    null,
                                    outputBuf,
                                    isBatchJob
                            );
                        }
                    } // End if linkrerInfoObj is in hash
                }
                else { // output the template without items

                    // Template mode descends into every child once with a null item, which yields
                    // the full element skeleton.
                    outputItemData(
                            childNode,
                            null,
                            jobSettingObj,
                            publicationDeatilItemIdSet,
                            codeSetDetailId,
                            nodeValue,
                            fullPathDirToZip,
                            null,
                            outputBuf,
                            isBatchJob
                    );
                }
            } // end while through children
        } // end if children exist for node


        if (!node.isRepoIsParent()) {
            pubXmlUtil.writeItemXml(
                    "</" +
                    eleTag + ">",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        }

        pubXmlUtil.flushXml(
                pubOutput
        );

    } // End outputItemData method

 
    /**
     * Writes one attribute value, in every spec language when pubUtil marks the attribute
     * multi-language and it has no code set, otherwise once. The default language uses enValue;
     * other languages read the item map under the field name plus an underscore and the language
     * extension, so F_12 and fr give F_12_fr. A missing translation is skipped unless null values
     * are output, in which case the null output value is written. Single-language output of an
     * attribute whose special function indicator is 41 also writes its image variants.
     */
    private void outputMultiLangXmlItemData(
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            BformatAttr fmtAttr,
            String pubXmlAttrFName,
            String tag,
            String enValue,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        if ( // need to output all languages
                pubUtil.isOutputMultiLangAttr(
                        pubSpecObj,
                        fmtAttr
                ) &&
                fmtAttr.getBcodeSet() == null // no multi-lang content when coming from code set
        ) {
            // With multiLangInLowerLevel the languages nest inside one wrapper element whose
            // multi-language marker is set to 1; the wrapper is written even when every language
            // is then skipped.
            if (multiLangInLowerLevel) {
                pubXmlUtil.writeItemXml(
                        "<" +
                        tag + " " +
                        EPIMConstants.XML_TAG_MULTI_LANG +
                        "=\"1\">",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }

            for (Iterator<Blanguage> iter =
                         pubSpecObj.getLanguageSet().iterator();
                    iter.hasNext(); ) {

                Blanguage lang = iter.next();
                String fName = pubXmlAttrFName;
                String value = null;
                if (lang.getDefaultInd() != null &&
                    lang.getDefaultInd().intValue() == 1) {
                    // The default language takes the value the caller resolved, which may already
                    // be the null output value or null.
                    value = enValue;
                }
                else {
                    // translated value is stored under F_<id>_<language extension>

                    fName += "_" +
                             lang.getExtension();
                    CustomFormatAttrValue cfav =
                            
                                    item.getItemMap().get(
                                            fName
                                    );
                    if (cfav != null) {

                        value = cfav.getValue();
                    }
                }

                // A null value for a language is skipped when null output is off, otherwise
                // replaced by the null output value.
                if (value == null) {
                    if (!pubSpecObj.isOutputNullAttrValue()) {
                        // don't write this attribute if no data and don't putput null value
                        continue;
                    }
                    value = outputValueForNull;
                }

                if (multiLangInLowerLevel) {
                    pubXmlUtil.writeItemXml(
                            "<" +
                            EPIMConstants.XML_TAG_VALUE + " " +
                            EPIMConstants.XML_TAG_LANG +
                            "=\"" +
                            lang.getExtension() + "\">" +
                            StringUtils.forXML(
                                    value
                            ) + "</value>",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                }
                else {
                    // write out 1 tag for each language
                    pubXmlUtil.writeItemXml(
                            "<" +
                            tag + " lang=\"" +
                            lang.getExtension() + "\">" +
                            StringUtils.forXML(
                                    value
                            ) + "</" +
                            tag + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                }
            }
            if (multiLangInLowerLevel) {
                pubXmlUtil.writeItemXml(
                        "</" +
                        tag + ">",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }
        }
        else { // just one language

            // The single value, possibly null, goes to writeItemXml together with the spec.
            pubXmlUtil.writeItemXml(
                    pubSpecObj,
                    tag,
                    enValue,
                    null,
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
            if (
                    fmtAttr.getSpecialFunctionInd() != null &&
                    fmtAttr.
                            getSpecialFunctionInd().intValue() ==
                    41L) {
                outputImageVariants(
                        jobSettingObj,
                        item,
                        fmtAttr,
                        pubXmlAttrFName,
                        enValue,
                        outputBuf,
                        isBatchJob
                );
            }
        }

    } // End outputMultiLangXmlItemData method


    private void outputRepeatableMultiLangXmlItemData(
            PubSpecObj pubSpecObj,
            CustomRepositoryItem item,
            BformatAttr fmtAttr,
            String pubXmlAttrFName,
            String tag,
            List<String> valueList,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {
        if (valueList == null) {
            return;
        }

        if (pubUtil.isOutputMultiLangAttr(
                pubSpecObj,
                fmtAttr
        ) &&
            fmtAttr.getBcodeSet() == null) {


            // need to output all languages
            String fName = null;
            CustomFormatAttrValue cfav = null;
            List<String> langValueList = null;
            HashMap<String, List<String>> langValueHash =
                    new HashMap<String, List<String>>();

            String value = null;
            Iterator<Blanguage> iter = null;
            Blanguage lang = null;
            int i = 0;
            for (Iterator<String> fIter = valueList.iterator();
                    fIter.hasNext(); i++) {
                fIter.next();

                pubXmlUtil.writeItemXml(
                        "<" +
                        tag + " " +
                        EPIMConstants.XML_TAG_MULTI_LANG +
                        "=\"1\">",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );

                iter = pubSpecObj.getLanguageSet().
                        iterator();
                while (iter.hasNext()) {
                    lang = iter.next();

                    // need to oputput values for each repeatable in each language
                    fName = pubXmlAttrFName;
                    if (lang.getDefaultInd() != null &&
                        lang.getDefaultInd().intValue() == 1) {
                        // default language uses the attribute itself
                    }
                    else {
                        // translated value is stored under F_<id>_<language extension>

                        fName += ("_" +
                                  lang.getExtension());
                    }
                    langValueList = langValueHash.get(
                            fName
                    );
                    if (langValueList == null) {
                        cfav =
                                
                                        item.getItemMap().get(
                                                fName
                                        );
                        langValueList =
                                getRepeatableAttrData(
                                        cfav,
                                        fmtAttr
                                );
                        langValueHash.put(
                                fName,
                                langValueList
                        );
                    }

                    value = null;
                    if (langValueList != null &&
                        langValueList.size() >= i) {
                        if (i < langValueList.size()) {
                            value = langValueList.get(
                                    i
                            );
                        }
                        else {
                            value = null; // no more values for this lang
                        }
                    }
                    else { // no repeatable values for this level

                        value = null;
                    }

                    pubXmlUtil.writeItemXml(
                            "<" +
                            EPIMConstants.XML_TAG_VALUE + " "
                            + EPIMConstants.XML_TAG_LANG +
                            "=\"" +
                            lang.getExtension() + "\">" +
                            StringUtils.forXML(
                                    value
                            ) + "</value>",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                }

                pubXmlUtil.writeItemXml(
                        "</" +
                        tag + ">",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            } // End for looping over repeatable list and n languages

        }
        else { // just one language

            for (Iterator<String> fIter = valueList.iterator();
                    fIter.hasNext(); ) {
                String value = fIter.next();

                pubXmlUtil.writeItemXml(
                        pubSpecObj,
                        tag,
                        value,
                        null,
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            } // End for each repeatable attr

        } // End else only select one language


    } // End outputRepeatableMultiLangXmlItemData method


    /**
     * Writes a coded attribute with its description. Without multi-language code descriptions, one
     * element holds enValue with a code attribute set to the description, or to empty text when
     * none is known. Otherwise a wrapper element with the escaped enValue as code attribute and
     * the multi-language marker holds one desc child per spec language, taken from the translated
     * descriptions by extension; isDynamic leaves the wrapper out.
     */
    private void outputMultiLangCodeDesc(
            PubSpecObj pubSpecObj,
            BformatAttr fmtAttr,
            CodeSetDetailObject codeDetailObj,
            String tag,
            String enValue,
            StringBuffer outputBuf,
            boolean isDynamic,
            boolean isBatchJob
    ) throws Exception {

        if (!pubUtil.isOutputMultiLangCodeDesc(
                pubSpecObj,
                fmtAttr
        )) {
            LinkedHashMap<String, String> attrHash =
                    new LinkedHashMap<String, String>();
            if (codeDetailObj != null &&
                codeDetailObj.getDescription() != null) {
                attrHash.put(
                        "code",
                        codeDetailObj.getDescription()
                );
            }
            else {
                attrHash.put(
                        "code",
                        ""
                );
            }
            pubXmlUtil.writeItemXml(
                    pubSpecObj,
                    tag,
                    enValue,
                    attrHash,
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
            return;
        }

        // output all languages
        if (!isDynamic) {
            pubXmlUtil.writeItemXml(
                    "<" +
                    tag + " code=\"" +
                    StringUtils.forXML(
                            enValue
                    ) + "\" " +
                    EPIMConstants.XML_TAG_MULTI_LANG +
                    "=\"1\">",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        }
        String value = null;
        Iterator<Blanguage> iter =
                pubSpecObj.getLanguageSet().iterator();
        Blanguage lang = null;
        while (iter.hasNext()) {
            lang = iter.next();
            value = null;
            // A missing or empty translation map gives null for every language, which is skipped
            // unless null values are output.
            if (
                    codeDetailObj != null &&
                    codeDetailObj.getMultiLangDescHash() != null &&
                    codeDetailObj.getMultiLangDescHash().size() != 0) {
                value =
                        codeDetailObj.getMultiLangDescHash().get(
                                lang.getExtension()
                        );
            }
            if (value == null) {
                if (!pubSpecObj.isOutputNullAttrValue()) {
                    // don't write this attribute if no data and don't putput null value
                    continue;
                }
                value = outputValueForNull;
            }

            pubXmlUtil.writeItemXml(
                    "<" +
                    EPIMConstants.XML_TAG_DESC + " " +
                    EPIMConstants.XML_TAG_LANG +
                    "=\"" +
                    lang.getExtension() + "\">" +
                    StringUtils.forXML(
                            value
                    ) + "</desc>",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        } // end while looping over languages
        if (!isDynamic) {
            pubXmlUtil.writeItemXml(
                    "</" +
                    tag + ">",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        }

    } // End outputMultiLangCodeDesc method


    /**
     * Tells whether an xml attribute's format attribute is also one of the node's key attributes,
     * so outputXmlItemData does not write it twice. The id must be present in the node's xml
     * attribute map.
     */
    private boolean keyHashIncludesAttr(
            PubRepLinkrelNode node,
            Long xmlAttrId
    ) throws Exception {
        BpubXmlAttr xmlAttr =
                
                        node.getPubXmlAttrHash().get(
                                xmlAttrId
                        );

        boolean retValue = false;
        if (node.getKeyAttrHash() != null &&
            xmlAttr.getBformatAttr() != null &&
            node.getKeyAttrHash().containsKey(
                    xmlAttr.getBformatAttr().getFormatAttrId()
            )) {
            retValue = true;
        }

        return retValue;
    }

   /**
    * Writes the attribute elements of one item for a node: key attributes first, then every xml
    * attribute that is not a key, then association groups, then the dynamic attributes chosen by
    * the control attribute's value. Missing data is skipped or written as the null output value
    * according to the spec's output-null setting. Code descriptions looked up along the way are
    * kept in codeDetailHash for the life of the instance.
    */
   private void outputXmlItemData(
            PubRepLinkrelNode node,
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {

        // A node without xml attribute field names writes nothing, not even key or dynamic
        // attributes.
        if (node.getPubXmlAttrFNameHash() == null) {
            return;
        }

        BpubXmlAttr xmlAttr = null;
        CustomFormatAttrValue cfav = null;
        CustomFormatAttrValue controlCfav = null;
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

        // move association attributes into the regular xml attribute hashes
        if (node.getAssocAttrHash() != null) {
            // Each association attribute is added to the node's xml attribute map and given the
            // field name F_ plus its format attribute id, then the association map is cleared. The
            // maps belong to the node, so this happens on the first item only and later items find
            // the attributes already among the regular ones.
            for (Iterator<ArrayList<BpubXmlAttr>> assocIter =
                         node.getAssocAttrHash().values().iterator();
                    assocIter.hasNext(); ) {
                ArrayList<BpubXmlAttr> xmlAttrList =
                        assocIter.next();


                for (Iterator<BpubXmlAttr> xmlIter =
                             xmlAttrList.iterator();
                        xmlIter.hasNext(); ) {
                    xmlAttr = xmlIter.next();

                    node.getPubXmlAttrHash().
                            put(
                                    xmlAttr.getPubXmlAttrId(),
                                    xmlAttr
                            );
                    node.getPubXmlAttrFNameHash().
                            put(
                                    xmlAttr.getPubXmlAttrId(),
                                    "F_" +
                                    xmlAttr.
                                    getBformatAttr().getFormatAttrId()
                            );

                }
            }
            node.getAssocAttrHash().clear();

        } // end moving association attributes

        // process regular key attributes
        if (node.getKeyAttrHash() != null) {
            Long fmtAttrId = null;
            CustomFormatAttrValue keyCfav = null;
            BformatAttr dynAttr = null;
            String name = null;
            String value = null;
            String fName = null;
            // Key attributes read the item map under F_ plus the format attribute id and are
            // tagged with their restricted name; with a null item every key counts as missing.
            for (Iterator<Long> iter =
                         node.getKeyAttrHash().keySet().iterator();
                    iter.hasNext(); ) {
                fmtAttrId = iter.next();
                value = null;
                fName = "F_" + fmtAttrId;

                keyCfav = null;
                if (item != null) {
                    keyCfav =
                            item.getItemMap().get(
                                    fName
                            );
                }
                // A missing value skips the key unless null values are output; a missing or empty
                // value that is kept becomes the null output value.
                if (keyCfav == null) {
                    if (!pubSpecObj.isOutputNullAttrValue()) {
                        // don't write this attribute if no data and don't putput null value
                        continue;
                    }
                }
                else {
                    value = keyCfav.getValue();
                }

                dynAttr =
                        node.getKeyAttrHash().
                                get(
                                        fmtAttrId
                                );
                name = dynAttr.getRestrictedName();
                if (value == null || value.length() == 0) {
                    value = outputValueForNull;
                }

                // With the default space this test passes for every key that reached it; with an
                // empty substitute and null output off, a key whose stored value is empty is not
                // written.
                if ((value != null && value.length() != 0) ||
                    pubSpecObj.isOutputNullAttrValue()) {
                    outputMultiLangXmlItemData(
                            jobSettingObj,
                            item,
                            dynAttr,
                            "F_" + dynAttr.getFormatAttrId(),
                            name,
                            value,
                            outputBuf,
                            isBatchJob
                    );
                }
            }
        } // End outputting key attributes



        // process regular xml attributes
        Long xmlAttrId;
        for (Iterator<Long> iter =
                     node.getPubXmlAttrHash().keySet().
                             iterator(); iter.hasNext(); ) {
            xmlAttrId = iter.next();
            String attrFName =
                    node.getPubXmlAttrFNameHash().
                            get(
                                    xmlAttrId
                            );

            // Attributes already written as keys are skipped here.
            if (keyHashIncludesAttr(
                    node,
                    xmlAttrId
            )) { // already outputted for key attr
                continue;
            }

            xmlAttr = node.getPubXmlAttrHash().
                    get(
                            xmlAttrId
                    ); 
            // With a blank column alias the tag falls back to the format attribute name, the item
            // state name, the value's own name, or empty text, and gets Desc or Owner appended for
            // attribute types 1 and 2. A blank alias on a format attribute named Color of type 1
            // gives ColorDesc.
            String tag = XMLUtils.getValidTagName(
                    xmlAttr.getColumnAlias()
            );

            String value = null;
            cfav = null;
            if (item != null &&
                item.getItemMap() != null) {
                cfav = item.getItemMap().
                        get(
                                attrFName
                        );
            }
            BformatAttr fmtAttr = xmlAttr.getBformatAttr();
            if (tag == null || tag.length() == 0) { // Get column name
                if (fmtAttr != null && // column name not defined (use format attr name instead)
                        (
                                fmtAttr.
                                        getName() != null) &&
                        (
                                fmtAttr.getName().length() != 0)) { // use format attr name as column name
                    tag = fmtAttr.getName();
                }
                else if ( // format attr could be null
                        xmlAttr.getItemStateColumn() != null) {
                    tag = EPIMUtility.getItemStateName(
                            xmlAttr.getItemStateColumn().intValue()
                    );
                }
                else if (cfav != null) {
                    tag = cfav.getName();
                }
                else {
                    tag = "";
                }
                if ( // this xml attr has code and Description set for output
                        xmlAttr.getAttrTypeInd() != null &&
                        xmlAttr.getAttrTypeInd().intValue() ==
                        1) { // add Desc to the attr nmae

                    tag += "Desc";
                }
                else if ( // look for owner
                        xmlAttr.getAttrTypeInd() != null &&
                        xmlAttr.getAttrTypeInd().intValue() ==
                        2) { // add Owner to the attr nmae

                    tag += "Owner";
                }
                tag = XMLUtils.getValidTagName(
                        tag
                );
            }
            // Item state columns skip code and language handling: the root node reads the state
            // from the item itself and other nodes from the item map under F_ plus the column
            // number. A null item gives empty text at the root and null elsewhere.
            if ( // item state column is selected in format content
                    xmlAttr.getItemStateColumn() != null) {
                if ( // the root node item state is taken from the item itself
                        node.isRootNodeInd()) {
                    if (item == null) { // item could be null

                        value = "";
                    }
                    else {
                        value = EPIMUtility.getStateColValueFromItem(
                                xmlAttr.getItemStateColumn(),
                                item,
                                bsession
                        );
                    }
                }
                else {
                    if (item != null) { // item could be null
                        cfav =
                                item.getItemMap().
                                        get(
                                                "F_" +
                                                xmlAttr.getItemStateColumn()
                                        );
                        if (cfav != null) {
                            value = cfav.getValue();
                        }
                    }
                }
                pubXmlUtil.writeItemXml(
                        pubSpecObj,
                        tag,
                        value,
                        null,
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }
            else { // not item state
                // With no data and null output off, the value is passed on as null, so in
                // multi-language mode the attribute's translations can still be written while the
                // default language is skipped.
                if ( // null output and no data
                        (
                                cfav == null ||
                                cfav.getValue() == null ||
                                cfav.getValue().length() == 0) &&
                        !pubSpecObj.isOutputNullAttrValue()) {
                    // no data and null values not output, pass a null value

                    outputMultiLangXmlItemData(
                            jobSettingObj,
                            item,
                            xmlAttr.getBformatAttr(),
                            attrFName,
                            tag,
                            null,
                            outputBuf,
                            isBatchJob
                    );
                    continue;
                }
                CodeSetDetailObject codeDetailObj = null;
                // A missing value with null output on becomes the null output value and takes no
                // code lookup.
                if (cfav == null) {
                    value = outputValueForNull;
                }
                else if ( // this xml attr has code and Description set for output
                        xmlAttr.getAttrTypeInd() != null &&
                        xmlAttr.getAttrTypeInd().intValue() !=
                        0) {
                    // find the code detail and get the desc or the owner

                    String codeKey = xmlAttr.getBformatAttr().getBcodeSet().
                            getCodeSetId() + ":" + cfav.getValue();
                    // The lookup key joins the code set id and the code value with a colon, so
                    // code set 12 and code RED give 12:RED.
                    codeDetailObj =
                            codeDetailHash.get(
                                    codeKey
                            );

                    // Code details are cached in codeDetailHash by code set id and code value for
                    // the life of this instance. A code with no detail is cached as an empty object so it is not
                    // fetched again, and its Desc or Owner comes out as outputValueForNull.
                    if (codeDetailObj == null) {
                        BcodeSetDetail detail =
                                profilef_.getCodeSetDetail(
                                        xmlAttr.getBformatAttr().
                                                getBcodeSet().getCodeSetId(),
                                        cfav.getValue(),
                                        bsession
                                );
                        codeDetailObj = new CodeSetDetailObject();

                        if (detail != null) {
                            codeDetailObj.setDescription(
                                    detail.getDescription()
                            );
                            codeDetailObj.setOwner(
                                    detail.getOwner()
                            );
                            HashMap<String, String> langHash =
                                    detail.getLangTranslations(
                                            "description"
                                    ); // multi-lang desc hash
                            codeDetailObj.setMultiLangDescHash(
                                    langHash
                            );
                        }
                        codeDetailHash.put(
                                codeKey,
                                codeDetailObj
                        );
                    }


                    // Type 1 takes the description and type 2 the owner, each empty when unknown;
                    // any other non-zero type leaves value null, which becomes the null output
                    // value below.
                    if (
                            xmlAttr.getAttrTypeInd().intValue() ==
                            1) {
                        value = (codeDetailObj.getDescription() == null ?
                                 "" :
                                 codeDetailObj.getDescription());
                    }
                    else if (
                            xmlAttr.getAttrTypeInd().intValue() ==
                            2) {
                        value = (codeDetailObj.getOwner() == null ?
                                 "" :
                                 codeDetailObj.getOwner());
                    }

                }
                else {
                    value = cfav.getValue();
                }

                if (value == null || value.length() == 0) {
                    value = outputValueForNull;
                }

                if (
                        xmlAttr.getAttrTypeInd() != null &&
                        xmlAttr.getAttrTypeInd().intValue() !=
                        0) { // when there is a description to output
                    // Type 1 hands the raw code value, or the substitute when it is empty, to
                    // outputMultiLangCodeDesc together with its description; type 2 and other
                    // types write the looked-up value as one plain element.
                    if (
                            xmlAttr.getAttrTypeInd().intValue() ==
                            1) { // need to get multi languages description and output them
                        outputMultiLangCodeDesc(
                                pubSpecObj,
                                xmlAttr.getBformatAttr(),
                                codeDetailObj,
                                tag,
                                (cfav == null || cfav.getValue() == null ||
                                 cfav.getValue().length() == 0 ? value : cfav.getValue()),
                                outputBuf,
                                false,
                                isBatchJob
                        );
                    }
                    else {
                        pubXmlUtil.writeItemXml(
                                pubSpecObj,
                                tag,
                                value,
                                null,
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                    }
                }
                else {
                    // item data is available (regardless it is has a value or not), need
                    // to output multiple value if there are multiple languages
                    outputMultiLangXmlItemData(
                            jobSettingObj,
                            item,
                            xmlAttr.getBformatAttr(),
                            attrFName,
                            tag,
                            value,
                            outputBuf,
                            isBatchJob
                    );
                }
            }
        } // end for looping through xml attributes


        // process association attributes, one group element per repeated value
        if (node.getAssocAttrHash() != null) {
            // For each association group, every member's repeated values are split by
            // getRepeatableAttrData, and one group element is written per index up to the longest
            // list, each starting with a sequence element counting from 0. For member lists of 3
            // and 1 values, three groups are written and the shorter member gets the null output
            // value in groups 1 and 2.
            for (Iterator<ArrayList<BpubXmlAttr>> assocIter =
                         node.getAssocAttrHash().values().iterator();
                    assocIter.hasNext(); ) {
                ArrayList<BpubXmlAttr> xmlAttrList =
                        assocIter.next();
                String assocName = null;
                int maxList = 0;
                LinkedHashMap<String, List<String>> valueHash =
                        new LinkedHashMap<String, List<String>>();
                HashMap<String, BpubXmlAttr> pubXmlAttrHash =
                        new HashMap<String, BpubXmlAttr>();

                for (Iterator<BpubXmlAttr> xmlIter =
                             xmlAttrList.iterator();
                        xmlIter.hasNext(); ) {
                    BpubXmlAttr assocXmlAttr = xmlIter.next();
                    String fName = "F_" +
                                   assocXmlAttr.getBformatAttr().getFormatAttrId();
                    String tag = XMLUtils.getValidTagName(
                            assocXmlAttr.getColumnAlias()
                    );
                    if (tag == null || tag.length() == 0) {
                        BformatAttr fmtAttr = assocXmlAttr.getBformatAttr();
                        tag = XMLUtils.getValidTagName(
                                fmtAttr.getName()
                        );
                    }
                    if (
                            assocXmlAttr.getAttrTypeInd() != null &&
                            assocXmlAttr.getAttrTypeInd().intValue() == 1) {
                        tag += "Desc";
                    }
                    else if (
                            assocXmlAttr.getAttrTypeInd() != null &&
                            assocXmlAttr.getAttrTypeInd().intValue() == 2) {
                        tag += "Owner";
                    }
                    if (item != null) {
                        CustomFormatAttrValue assocCfav =
                                item.getItemMap().get(
                                        fName
                                );
                        List<String> attrValueList =
                                getRepeatableAttrData(
                                        assocCfav,
                                        assocXmlAttr.getBformatAttr()
                                );
                        // The group element is named after the first member's association group.
                        if (assocName == null) {
                            assocName = assocXmlAttr.getBformatAttr().
                                    getBassocGroup().getName();
                        }
                        if (attrValueList != null &&
                            maxList < attrValueList.size()) {
                            maxList = attrValueList.size();
                        }
                        valueHash.put(
                                tag,
                                attrValueList
                        );
                    }
                    // Members are remembered by tag so the write loop can find each member's type
                    // again; two members with the same tag keep only the last.
                    pubXmlAttrHash.put(
                            tag,
                            assocXmlAttr
                    );
                }

                if (maxList != 0) {
                    for (int i = 0; i < maxList; i++) {
                        pubXmlUtil.writeItemXml(
                                "<" +
                                XMLUtils.getValidTagName(assocName) + ">",
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                        pubXmlUtil.writeItemXml(
                                "<" +
                                EPIMConstants.XML_TAG_SEQUENCE_PIM + ">" +
                                i + "</" +
                                EPIMConstants.XML_TAG_SEQUENCE_PIM + ">",
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                        for (Iterator<String> valueIter =
                                     valueHash.keySet().iterator();
                                valueIter.hasNext(); ) {
                            String tag = valueIter.next();
                            List<String> valueList = valueHash.get(
                                    tag
                            );
                            // A member with no values at all is left out of every group unless
                            // null values are output.
                            if (!pubSpecObj.isOutputNullAttrValue() &&
                                valueList == null) {
                                continue;
                            }
                            String value = null;
                            if (valueList != null && i < valueList.size()) {
                                value = valueList.get(
                                        i
                                );
                            }
                            if (value == null || value.length() == 0) {
                                value = outputValueForNull;
                            }
                            BpubXmlAttr assocXmlAttr = pubXmlAttrHash.get(
                                    tag
                            );
                            // A type 1 member whose value is non-empty after the null substitution
                            // is written with its code description, using the same codeDetailHash
                            // cache and key format as single attributes; an empty one becomes a
                            // plain element holding the null output value.
                            if (
                                    assocXmlAttr.getAttrTypeInd() != null &&
                                    assocXmlAttr.getAttrTypeInd().intValue() == 1) {
                                if (value != null && value.length() != 0) {
                                    String codeKey = assocXmlAttr.getBformatAttr().getBcodeSet().
                                            getCodeSetId() + ":" + value;
                                    CodeSetDetailObject codeDetailObj =
                                            codeDetailHash.get(
                                                    codeKey
                                            );
                                    if (codeDetailObj == null) {
                                        BcodeSetDetail detail =
                                                profilef_.getCodeSetDetail(
                                                        assocXmlAttr.getBformatAttr().
                                                                getBcodeSet().getCodeSetId(),
                                                        value,
                                                        bsession
                                                );
                                        codeDetailObj = new CodeSetDetailObject();
                                        if (detail != null) {
                                            codeDetailObj.setDescription(
                                                    detail.getDescription()
                                            );
                                            codeDetailObj.setOwner(
                                                    detail.getOwner()
                                            );
                                            HashMap<String, String> langHash =
                                                    detail.getLangTranslations(
                                                            "description"
                                                    );
                                            codeDetailObj.setMultiLangDescHash(
                                                    langHash
                                            );
                                        }
                                        codeDetailHash.put(
                                                codeKey,
                                                codeDetailObj
                                        );
                                    }
                                    outputMultiLangCodeDesc(
                                            pubSpecObj,
                                            assocXmlAttr.getBformatAttr(),
                                            codeDetailObj,
                                            tag,
                                            value,
                                            outputBuf,
                                            false,
                                            isBatchJob
                                    );
                                    continue;
                                }
                                value = outputValueForNull;
                                pubXmlUtil.writeItemXml(
                                        pubSpecObj,
                                        tag,
                                        value,
                                        null,
                                        pubOutput,
                                        outputBuf,
                                        isBatchJob
                                );
                                continue;
                            }
                            if (value == null || value.length() == 0) {
                                value = outputValueForNull;
                            }
                            pubXmlUtil.writeItemXml(
                                    pubSpecObj,
                                    tag,
                                    value,
                                    null,
                                    pubOutput,
                                    outputBuf,
                                    isBatchJob
                            );
                        }
                        pubXmlUtil.writeItemXml(
                                "</" +
                                XMLUtils.getValidTagName(assocName) + ">",
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                    }
                }
            }
        } // end processing association attributes


        // process dynamic attributes
        if (
                node.getDynControlAttr() != null &&
                node.getDynControlAttr().getBdynAssoc() != null) {
            // The ordered dynamic attribute map of each dynamic association is fetched once per
            // instance and kept in dynamicAttrFNameHashByDynAssocId; a null result is stored as an
            // empty map so it is not fetched again.
            LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
            HashMap<String, LinkedHashMap<String, BformatAttr>>
                    dynamicAttrFNameHash = null;

            if (dynamicAttrFNameHashByDynAssocId != null) {
                dynamicAttrFNameHash =
                        dynamicAttrFNameHashByDynAssocId.
                                get(
                                        node.getDynControlAttr().getBdynAssoc().
                                                getDynAssocId()
                                );
            }
            else {
                dynamicAttrFNameHashByDynAssocId =
                        new HashMap<Long, HashMap<String,
                                LinkedHashMap<String, BformatAttr>>>();
            }

            if (dynamicAttrFNameHash == null) {
                dynamicAttrFNameHash =
                        profilef_.
                                getOrderedDynAssocAttrInfoListMap(
                                        node.getDynControlAttr().getBdynAssoc(),
                                        bsession
                                );
                if (dynamicAttrFNameHash == null) {
                    dynamicAttrFNameHash =
                            new HashMap<String, LinkedHashMap<String, BformatAttr>>();
                }

                dynamicAttrFNameHashByDynAssocId.
                        put(
                                node.getDynControlAttr().getBdynAssoc().getDynAssocId(),
                                dynamicAttrFNameHash
                        );
            } // end if caching DB call for dynamic association attributes

            if (item != null) { // item could be null

                // The control attribute's value picks which ordered set of dynamic attributes
                // applies; a missing or empty value, or one with no set, ends the method without a
                // dynamicAttr element.
                controlCfav =
                        item.getItemMap().get(
                                "F_" + node.getDynControlAttr().getFormatAttrId()
                        );
                if (controlCfav != null &&
                    controlCfav.getValue() != null &&
                    controlCfav.getValue().length() != 0) {
                    dynFmtAttrHash =
                            
                                    dynamicAttrFNameHash.
                                            get(
                                                    controlCfav.getValue()
                                            );
                }
                if (dynFmtAttrHash == null || dynFmtAttrHash.size() == 0) {
                    return;
                }
                pubXmlUtil.writeItemXml(
                        "<dynamicAttr>",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
                String fName = null;
                String value = null;
                String name = null;
                CustomFormatAttrValue dynCfav = null;
                // Dynamic attributes are written in the map's order inside one dynamicAttr
                // element, each under its restricted name, with the same missing and null rules as
                // key attributes.
                for (Iterator<String> iter =
                             dynFmtAttrHash.keySet().iterator();
                        iter.hasNext(); ) {
                    fName = iter.next();
                    value = null;
                    dynCfav =
                            item.getItemMap().get(
                                    fName
                            );
                    if (dynCfav == null) {
                        if (!pubSpecObj.isOutputNullAttrValue()) {
                            // don't write this attribute if no data and don't putput null value
                            continue;
                        }
                    }
                    else {
                        value = dynCfav.getValue();
                    }

                    BformatAttr dynAttr =
                            dynFmtAttrHash.
                                    get(
                                            fName
                                    );
                    name = dynAttr.getRestrictedName();
                    if (value == null || value.length() == 0) {
                        value = outputValueForNull;
                    }
                    if (
                            (value != null && value.length() != 0) ||
                            pubSpecObj.isOutputNullAttrValue()) {
                        outputMultiLangXmlItemData(
                                jobSettingObj,
                                item,
                                dynAttr,
                                "F_" + dynAttr.getFormatAttrId(),
                                name,
                                value,
                                outputBuf,
                                isBatchJob
                        );
                    }
                } // End for
                pubXmlUtil.writeItemXml(
                        "</dynamicAttr>",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            } // end if item is not null

        } // end if control attribute exists


    } // End outputXmlItemData method


    private void clearOutputRecordHash() {
    }


    /**
     * Returns the main item info of a link info object, or null when there is no info object.
     */
    private static PubItemInfoObj getItemInfo(
            PubRepLinkrelInfoObj repLinkrelInfoObj
    ) {
        // not support accessory 

        boolean isAccessory = false;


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

    } // End getItemInfo method


    /**
     * Writes image elements for an item only when the node has image contexts and its link subtype
     * is neither 0 nor 2, then hands over to outputImage.
     */
    private void outputImageData(
            PubRepLinkrelNode node,
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            String fullPathDirToZip,
            HashSet<Long> publicationDeatilItemIdSet,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {

        BlinkRelationship linkRelationship = node.getLinkToUse();
        if (
                node.getPubXmlAttrImageContextHash() == null ||
                node.getPubXmlAttrImageContextHash().size() == 0) {
            return;
        }

        if (
                linkRelationship != null &&
                (
                        String.valueOf(
                                "0"
                        ).
                                equals(linkRelationship.getSubTypeCode()) ||
                        String.valueOf(
                                "2"
                        ).
                                equals(linkRelationship.getSubTypeCode()))) {
            // no images are output for link subtypes 0 and 2

            return;
        }


        outputImage(
                node,
                jobSettingObj,
                item,
                fullPathDirToZip,
                publicationDeatilItemIdSet,
                outputBuf,
                isBatchJob
        );


    } // End outputImageData method


    /**
     * The spec's image-in-lower-level flag picks the nested layout, with one image element per
     * image under a wrapper, or the flat layout, with one element per matching image among the
     * attributes.
     */
    private void outputImage(
            PubRepLinkrelNode node,
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            String fullPathDirToZip,
            HashSet<Long> publicationDeatilItemIdSet,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {
        if (jobSettingObj.getPubSpecObj().isImageInLowerLevel()) {
            outputImageInLowerLevel(
                    node,
                    jobSettingObj,
                    item,
                    fullPathDirToZip,
                    publicationDeatilItemIdSet,
                    outputBuf,
                    isBatchJob
            );
        }
        else { // image tags on the same level as the item attributes
            outputImageInSameLevel(
                    node,
                    jobSettingObj,
                    item,
                    fullPathDirToZip,
                    publicationDeatilItemIdSet,
                    outputBuf,
                    isBatchJob
            );
        }
    }


    /**
     * Writes the item's images nested. The link info's main item is pointed at this one item and
     * pubUtil loads its image info; then every image with a file name, in every image context,
     * becomes an image element with the item's primary keys, one file element per matching image
     * type, an optional caption, the context and the priority. All image elements share one
     * wrapper named after the short name plus image, opened at the first image and closed at the
     * end.
     */
    private void outputImageInLowerLevel(
            PubRepLinkrelNode node,
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            String fullPathDirToZip,
            HashSet<Long> publicationDeatilItemIdSet,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {

        // get link name and the repository info from the node
        String shortName = node.getPubCmRepLinkrel().getShortName();

        logger.log(
                Level.INFO,
                "get image for " +
                shortName
        );

        PubRepLinkrelInfoObj repLinkrelInfoObj =
                repLinkRelInfoHash.get(
                        shortName
                );
        PubItemInfoObj itemInfo = getItemInfo(
                repLinkrelInfoObj
        );

        if (repLinkrelInfoObj == null) {
            return;
        }

        if (
                node.getPubXmlAttrImageContextHash() == null ||
                node.getPubXmlAttrImageContextHash().size() == 0) {
            return;
        }

        // get the image info from DAM for the current item
        ArrayList<CustomRepositoryItem> itemList =
                new ArrayList<CustomRepositoryItem>();
        itemList.add(item);
        // The main item info is pointed at a single-item list so getImageInfoForLink fetches
        // images for this item only.
        itemInfo.setLinkedItemList(itemList);
        pubUtil.getImageInfoForLink(
                repLinkrelInfoObj,
                node,
                jobSettingObj,
                false,
                publicationDeatilItemIdSet,
                bsession
        );        

        // this is replaced by the context map short name when one is set, so a context short name
        // prod gives the wrapper prodimage; otherwise it stays thisimage.
        if (shortName.equals("this")) {
            shortName = node.getPubCmRepLinkrel().
                    getBpubContextMapRep().getShortName();
            if (shortName == null || shortName.length() == 0) {
                shortName = "this";
            }

        }
        String imageRootTag =
                shortName + "image";

        boolean doneRoot = false;
        BpubXmlAttr xmlAttr = null;
        HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = null;
        HashMap<String, BpubXmlAttr> imageCaptionHash = null;
        String imageContext = null;
        List<PubImageObj> imageList = null;
        PubImageObj pubImageObj = null;
        String imageType = null;
        String fileName = null;
        String filePathName = null;

        for (Iterator<String> imageContextIter =
                     node.getPubXmlAttrImageContextTypeHash().keySet().
                             iterator(); imageContextIter.hasNext(); ) {
            imageContext = imageContextIter.next();


            imageTypeHash =
                    node.
                            getPubXmlAttrImageContextTypeHash().get(
                                    imageContext
                            );
            imageCaptionHash =
                    node.
                            getPubXmlAttrImageContextCaptionHash().get(
                                    imageContext
                            );

            // The caption attribute keys of this context are priorities; the set decides below
            // whether an image gets a caption element.
            Set<String> imageCaptionSet = imageCaptionHash.keySet();
            imageList = null;
            if (
                    itemInfo != null &&
                    itemInfo.getImageInfo() != null) {
                imageList =
                        itemInfo.getImageInfo().
                                get(
                                        imageContext
                                );
            }
            // A context with no images is logged and skipped, writing nothing for it.
            if (imageList == null || imageList.size() == 0) {
                // can' find any image for this context
                logger.log(
                        Level.INFO,
                        "imageContext '" +
                        imageContext + "' has no images"
                );
                continue;
            }

            logger.log(
                    Level.INFO,
                    "imageContext '" +
                    imageContext + "' has " + imageList.size() +
                    " images"
            );

            logger.log(
                    Level.INFO,
                    "imageList size = " +
                    (imageList == null ? 0 : imageList.size())
            );

            // loop through all the images for this context and output them

            for (Iterator<PubImageObj> iter = imageList.iterator();
                    iter.hasNext(); ) {
                pubImageObj = iter.next();

                // Images without a file name are skipped and do not open the wrapper.
                if (
                        pubImageObj == null ||
                        pubImageObj.getFileName() == null ||
                        pubImageObj.getFileName().length() == 0) {
                    continue;
                }
                if (!doneRoot) {
                    pubXmlUtil.writeItemXml(
                            "<" +
                            imageRootTag + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                    doneRoot = true;
                }
                String imageFile = "";
                for (Iterator<String> imageTypeIter =
                             imageTypeHash.keySet().iterator();
                        imageTypeIter.hasNext(); ) {
                    imageType = imageTypeIter.next();
                    ArrayList<BpubXmlAttr> xmlAttrList =
                            imageTypeHash.get(
                                    imageType
                            );

                    String imageInputFilePath = null;
                    String imageOutputFilePath = null;
                    String imageTypeExt = null;
                    HashMap<String, String> pathHash = null;
                    String eleTag = null;

                    for (Iterator<BpubXmlAttr> xmlAttrIter =
                                 xmlAttrList.iterator();
                            xmlAttrIter.hasNext(); ) {
                        xmlAttr =
                                xmlAttrIter.next();
                        // An xml attribute with a priority matches only images of that priority;
                        // one without a priority matches every image.
                        if (xmlAttr.getImageContextPriority() != null &&
                            !xmlAttr.getImageContextPriority().toString().
                                    equals(pubImageObj.getPriority())) {
                            continue;
                        }

                        imageInputFilePath = null;
                        imageOutputFilePath = null;
                        imageTypeExt = null;
                        PubDamInfo damInfo = jobSettingObj.
                                getDamInfo();
                        // Input path, output path and target extension of the image type come from
                        // the DAM info; without them the original file name and location are used.
                        if (damInfo != null &&
                            damInfo.getImageTypeHash() != null &&
                            damInfo.getImageTypeHash().
                                    get(
                                            imageType
                                    ) != null) {
                            pathHash =
                                    damInfo.getImageTypeHash().
                                            get(
                                                    imageType
                                            );
                            imageInputFilePath =
                                    pathHash.
                                            get("inputAbsoluteFilePath");
                            imageOutputFilePath =
                                    pathHash.
                                            get("outputRelativeFilePath");
                            imageTypeExt =
                                    pathHash.get(
                                            "type"
                                    );
                        }

                        fileName = pubImageObj.getFileName();
                        // The extension after the last dot is swapped for the type's extension,
                        // and a backslash is added to an output path without a trailing separator,
                        // so shoe.tif with extension jpg and path img gives img\shoe.jpg.
                        if (
                                imageTypeExt != null &&
                                imageTypeExt.length() !=
                                0) { // set the extension to the output format extension
                            int dotPos = fileName.lastIndexOf(
                                    "."
                            );
                            fileName =
                                    fileName.substring(
                                            0,
                                            dotPos
                                    ) + "." +
                                    imageTypeExt;
                        }
                        filePathName = fileName;
                        if (fileName != null &&
                            imageOutputFilePath != null) {
                            if (
                                    !imageOutputFilePath.
                                            endsWith("\\") &&
                                    !imageOutputFilePath.
                                            endsWith("/")) {
                                imageOutputFilePath += ("\\");
                            }
                            filePathName =
                                    imageOutputFilePath +
                                    fileName;
                        }


                        eleTag = "file";

                        // One file element is added per matching xml attribute, so an image type
                        // listed by two matching attributes yields two file elements.
                        imageFile +=
                                "<" +
                                eleTag + " type=\"" +
                                imageType + "\">";
                        imageFile +=
                                ( // keep the return and space chars
                                        fileName == null ||
                                        fileName.length() == 0) ?
                                outputValueForNull :
                                StringUtils.forXML(
                                        filePathName
                                );
                        // For every file element, both the DAM link item and the DAM master item
                        // are recorded in the publication details; without DAM info their
                        // repository fields are null.
                        imageFile += ("</" +
                                      eleTag +
                                      ">");

                        // should keep a record for DAM link
                        pubUtil.storePublicationDetail(
                                jobSettingObj.getPublication(),
                                (damInfo == null) ? null :
                                damInfo.getLinkRepo().
                                        getMasterRepository().getRepositoryId(),
                                (damInfo == null) ? null :
                                damInfo.getLinkRepo().
                                        getMasterRepository().getName(),
                                pubImageObj.getDamLinkItemId(),
                                publicationDeatilItemIdSet,
                                null,
                                null,
                                bsession
                        );

                        // should keep a record for DAM master
                        pubUtil.storePublicationDetail(
                                jobSettingObj.getPublication(),
                                (damInfo == null) ? null :
                                damInfo.getMasterRepo().getMasterRepository().
                                        getRepositoryId(),
                                (damInfo == null) ? null :
                                damInfo.getMasterRepo().getMasterRepository().
                                        getName(),
                                pubImageObj.getDamMasterItemId(),
                                publicationDeatilItemIdSet,
                                null,
                                null,
                                bsession
                        );

                        // copy image file to the location in output zip folder
                        try {
                            pubUtil.copyImageFile(
                                    jobSettingObj.getPubSpecObj(),
                                    imageInputFilePath,
                                    imageOutputFilePath,
                                    imageType,
                                    fileName,
                                    fullPathDirToZip,
                                    outputImageSet,
                                    outputImagePathSet
                            );
                        }
                        catch (Exception ex) {
                            // in case the image file is not in the define location or
                            // image is not found, just log error
                            pubUtil.writeLog(
                                    logFileWriter,
                                    ex.getMessage()
                            );

                        }

                    } // End loop for the xml attributes of one image type
                } // End loop for image types

                // An image element is written only when at least one file element matched; an
                // image matching no type produces nothing.
                if (imageFile.length() != 0) {
                    String eleTag = null;
                    // so we have at least 1 <image> output
                    pubXmlUtil.writeItemXml(
                            "<" +
                            "image" + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                    outputItemPk(
                            node,
                            item,
                            outputBuf,
                            isBatchJob
                    );
                    pubXmlUtil.writeItemXml(
                            imageFile,
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );

                    // A caption is written when the context has a caption attribute for this
                    // image's priority or for -100; a missing caption text becomes the null output
                    // value.
                    if (
                            imageCaptionSet != null &&
                            imageCaptionSet.size() != 0 &&
                            (
                                    imageCaptionSet.contains(
                                            pubImageObj.getPriority()
                                    ) ||
                                    imageCaptionSet.contains(
                                            "-100"
                                    ))) {
                        eleTag =
                                "caption";
                        pubXmlUtil.writeItemXml(
                                "<" +
                                eleTag + ">",
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                        pubXmlUtil.writeItemXml(
                                (
                                        pubImageObj.getCaption() != null &&
                                        pubImageObj.getCaption().length() !=
                                        0) ?
                                StringUtils.forXML(
                                        pubImageObj.getCaption()
                                ) :
                                outputValueForNull,
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                        pubXmlUtil.writeItemXml(
                                "</" +
                                eleTag + ">",
                                pubOutput,
                                outputBuf,
                                isBatchJob
                        );
                    } // end caption         




                    // Context and priority are written for every image element, each falling back
                    // to the null output value when empty.
                    eleTag = "context";
                    pubXmlUtil.writeItemXml(
                            "<" +
                            eleTag + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                    pubXmlUtil.writeItemXml(
                            (
                                    pubImageObj.getContext() != null &&
                                    pubImageObj.getContext().length() != 0) ?
                            StringUtils.forXML(
                                    pubImageObj.getContext()
                            ) :
                            outputValueForNull,
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                    pubXmlUtil.writeItemXml(
                            "</" +
                            eleTag + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );

                    eleTag = "priority";
                    pubXmlUtil.writeItemXml(
                            "<" +
                            eleTag + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                    pubXmlUtil.writeItemXml(
                            (
                                    pubImageObj.getPriority() != null &&
                                    pubImageObj.getPriority().length() !=
                                    0) ?
                            pubImageObj.getPriority() :
                            outputValueForNull,
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );
                    pubXmlUtil.writeItemXml(
                            "</" +
                            eleTag + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );

                    pubXmlUtil.writeItemXml(
                            "</" +
                            "image" + ">",
                            pubOutput,
                            outputBuf,
                            isBatchJob
                    );


                } // end of one image
            }
        } // End loop for image contexts


        // The wrapper is closed only if an image element opened it.
        if (doneRoot) {
            pubXmlUtil.writeItemXml(
                    "</" +
                    imageRootTag + ">",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        }

    } // End outputImageInLowerLevel method




    /**
     * Writes images flat among the item's attributes. For every image context, image type and xml
     * attribute, each image whose priority matches gets its own element holding the file path,
     * named by the column alias or built from context, type and priority, plus a caption element
     * at most once per priority in the context. With null output on, attributes that match no
     * image get empty elements.
     */
    private void outputImageInSameLevel(
            PubRepLinkrelNode node, // the end point node
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            String fullPathDirToZip,
            HashSet<Long> publicationDeatilItemIdSet,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {

        // get link name and the repository info from the node
        String shortName = node.getPubCmRepLinkrel().getShortName();

        logger.log(
                Level.INFO,
                "get image for " +
                shortName
        );
        PubRepLinkrelInfoObj repLinkrelInfoObj =
                repLinkRelInfoHash.get(
                        shortName
                );
        PubItemInfoObj itemInfo = getItemInfo(
                repLinkrelInfoObj
        );

        if (repLinkrelInfoObj == null) {
            return;
        }

        if (
                node.getPubXmlAttrImageContextHash() == null ||
                node.getPubXmlAttrImageContextHash().size() == 0) {
            return;
        }

        // get the image info from DAM for the current item
        ArrayList<CustomRepositoryItem> itemList =
                new ArrayList<CustomRepositoryItem>();
        itemList.add(item);
        itemInfo.setLinkedItemList(itemList);
        pubUtil.getImageInfoForLink(
                repLinkrelInfoObj,
                node,
                jobSettingObj,
                false,
                publicationDeatilItemIdSet,
                bsession
        );        
        if (shortName.equals("this")) {
            shortName = node.getPubCmRepLinkrel().
                    getBpubContextMapRep().getShortName();
            if (shortName == null || shortName.length() == 0) {
                shortName = "this";
            }

        }

        BpubXmlAttr xmlAttr = null;
        HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = null;
        HashMap<String, BpubXmlAttr> imageCaptionHash = null;
        HashSet<String> doneCaptionSet = null;
        String imageContext = null;
        List<PubImageObj> imageList = null;
        PubImageObj pubImageObj = null;
        String imageType = null;
        String fileName = null;
        String filePathName = null;

        for (Iterator<String> imageContextIter =
                     node.getPubXmlAttrImageContextTypeHash().keySet().
                             iterator(); imageContextIter.hasNext(); ) {
            imageContext = imageContextIter.next();


            imageTypeHash =
                    node.
                            getPubXmlAttrImageContextTypeHash().get(
                                    imageContext
                            );
            imageCaptionHash =
                    node.
                            getPubXmlAttrImageContextCaptionHash().get(
                                    imageContext
                            );


            // Caption tracking restarts for each context, so the same priority can get a caption
            // in every context.
            doneCaptionSet = new HashSet<String>();
            imageList = null;
            if (
                    itemInfo != null &&
                    itemInfo.getImageInfo() != null) {
                imageList =
                        itemInfo.getImageInfo().
                                get(
                                        imageContext
                                );
            }
            // Unlike the nested layout, a context with no images is not skipped, since its
            // attributes may still get empty elements below.
            if (imageList == null || imageList.size() == 0) {
                // can' find any image for this context
                logger.log(
                        Level.INFO,
                        "imageContext '" +
                        imageContext + "' has no images"
                );
            }

            logger.log(
                    Level.INFO,
                    "imageContext '" +
                    imageContext + " imageList size = " +
                    (imageList == null ? 0 : imageList.size())
            );


            for (Iterator<String> imageTypeIter =
                         imageTypeHash.keySet().iterator();
                    imageTypeIter.hasNext(); ) {
                imageType = imageTypeIter.next();

                // File element text is collected per image type and only tested for emptiness; the
                // element written below holds the file path itself.
                String imageFile = "";
                fileName = "";

                ArrayList<BpubXmlAttr> xmlAttrList =
                        imageTypeHash.get(
                                imageType
                        );

                String imageInputFilePath = null;
                String imageOutputFilePath = null;
                String imageTypeExt = null;
                HashMap<String, String> pathHash = null;
                String eleTag = null;
                PubDamInfo damInfo = null;
                String caption = null;
                BpubXmlAttr captionXmlAttr = null;
                for (Iterator<BpubXmlAttr> xmlAttrIter =
                             xmlAttrList.iterator();
                        xmlAttrIter.hasNext(); ) {
                    xmlAttr = xmlAttrIter.next();
                    // With no images, only attributes with a priority get empty elements, and only
                    // when null values are output.
                    if (imageList == null || imageList.size() == 0) {

                        if (jobSettingObj.getPubSpecObj().isOutputNullAttrValue()) {
                            if ( // only attributes with an image priority get an empty tag
                                    xmlAttr.getImageContextPriority() != null) {

                                outputEmptyImageInSameLevel(
                                        xmlAttr,
                                        imageContext,
                                        imageType,
                                        imageCaptionHash,
                                        outputBuf,
                                        isBatchJob
                                );
                            }
                        }
                        continue;

                    }
                    pubImageObj = null;

                    boolean imageFound = false;

                    for (Iterator<PubImageObj> iter = imageList.iterator();
                            iter.hasNext(); ) {
                        pubImageObj = iter.next();

                        boolean hasImage = true;
                        if (
                                pubImageObj == null ||
                                pubImageObj.getFileName() == null ||
                                pubImageObj.getFileName().length() ==
                                0) {
                            continue;
                        }


                        filePathName = "";
                        imageInputFilePath = null;
                        imageOutputFilePath = null;


                        damInfo = jobSettingObj.
                                getDamInfo();

                        if (hasImage) {
                            // Non-matching priorities skip the image; imageFound records that this
                            // attribute matched at least one image.
                            if (xmlAttr.getImageContextPriority() != null &&
                                !xmlAttr.getImageContextPriority().toString().
                                        equals(pubImageObj.getPriority())) {
                                continue;
                            }
                            imageFound = true;
                            imageTypeExt = null;
                            if (damInfo != null &&
                                damInfo.getImageTypeHash() != null &&
                                damInfo.getImageTypeHash().
                                        get(imageType) != null) {
                                pathHash =
                                        damInfo.getImageTypeHash().
                                                get(
                                                        imageType
                                                );

                                imageInputFilePath =
                                        pathHash.
                                                get("inputAbsoluteFilePath");
                                imageOutputFilePath =
                                        pathHash.
                                                get("outputRelativeFilePath");
                                imageTypeExt =
                                        pathHash.get(
                                                "type"
                                        );
                            }
                            fileName = pubImageObj.getFileName();
                            if (
                                    imageTypeExt != null &&
                                    imageTypeExt.length() !=
                                    0) {
                                int dotPos = fileName.lastIndexOf(
                                        "."
                                );
                                fileName =
                                        fileName.substring(
                                                0,
                                                dotPos
                                        ) + "." +
                                        imageTypeExt;
                            }

                            filePathName = fileName;

                            if (fileName != null &&
                                imageOutputFilePath != null) {
                                if (
                                        !imageOutputFilePath.
                                                endsWith("\\") &&
                                        !imageOutputFilePath.
                                                endsWith("/")) {

                                    imageOutputFilePath += ("\\");
                                }
                                // Paths are built as in the nested layout: a backslash is added
                                // when the output path lacks a trailing separator.
                                filePathName =
                                        imageOutputFilePath +
                                        fileName;
                            }

                            eleTag = "file";

                            imageFile +=
                                    "<" +
                                    eleTag + " type=\"" +
                                    imageType + "\">";
                            imageFile +=
                                    ( // keep the return and space chars
                                            fileName == null ||
                                            fileName.length() == 0) ?
                                    outputValueForNull :
                                    StringUtils.forXML(
                                            filePathName
                                    );
                            imageFile += ("</" +
                                          eleTag +
                                          ">");

                        }

                        if (
                                imageFile.length() != 0 ||
                                jobSettingObj.getPubSpecObj().
                                        isOutputNullAttrValue()) {

                            // output image attribute with the column alias or a
                            // generated name, also output the caption once per priority

                            eleTag = xmlAttr.getColumnAlias();
                            if (eleTag == null || eleTag.length() == 0) {
                                // Generated tag: context and underscore when a context exists, the
                                // image type, _Image and the priority, so context Main, type Thumb
                                // and priority 1 give Main_Thumb_Image1.
                                eleTag = ( (pubImageObj.getContext() == null) ?
                                          "" : (pubImageObj.getContext() +
                                                "_")) + imageType +
                                         "_Image" +
                                         ( (pubImageObj.getPriority() == null) ?
                                          "" : pubImageObj.getPriority());
                            }
                            eleTag = XMLUtils.getValidTagName(
                                    eleTag
                            );
                            pubXmlUtil.writeItemXml(
                                    "<" +
                                    eleTag + ">" +
                                    StringUtils.
                                            forXML(
                                                    filePathName
                                            ) + "</" +
                                    eleTag + ">",
                                    pubOutput,
                                    outputBuf,
                                    isBatchJob
                            );

                            if (
                                    imageCaptionHash != null &&
                                    imageCaptionHash.size() != 0) {
                                // A caption attribute for the exact priority is preferred over the
                                // -100 entry.
                                captionXmlAttr =
                                        imageCaptionHash.get(
                                                pubImageObj.getPriority()
                                        );
                                if (
                                        captionXmlAttr == null) { // use all priority

                                    captionXmlAttr =
                                            imageCaptionHash.get(
                                                    "-100"
                                            );
                                }
                                if (
                                        captionXmlAttr != null &&
                                        !doneCaptionSet.contains(
                                                pubImageObj.getPriority()
                                        )) { 
                                    eleTag = captionXmlAttr.getColumnAlias();
                                    if (eleTag == null ||
                                        eleTag.length() == 0) {
                                        // Generated caption tag is the context, _image_Caption_
                                        // and the priority, so context Main and priority 1 give
                                        // Main_image_Caption_1.
                                        eleTag =
                                                ( (pubImageObj.getContext() == null) ?
                                                 "" :
                                                 pubImageObj.getContext()) +
                                                 "_image_Caption_" +
                                                 ( (pubImageObj.getPriority() == null) ?
                                                  "" :
                                                  pubImageObj.getPriority());
                                    }
                                    caption =
                                            (
                                                    pubImageObj.getCaption() != null &&
                                                    pubImageObj.getCaption().length() !=
                                                    0) ?
                                            pubImageObj.getCaption() :
                                            outputValueForNull;
                                    eleTag = XMLUtils.getValidTagName(
                                            eleTag
                                    );
                                    pubXmlUtil.writeItemXml(
                                            "<" +
                                            eleTag + ">" +
                                            StringUtils.
                                                    forXML(
                                                            caption
                                                    ) + "</" +
                                            eleTag + ">",
                                            pubOutput,
                                            outputBuf,
                                            isBatchJob
                                    );
                                    doneCaptionSet.add(
                                            pubImageObj.getPriority()
                                    );
                                }
                            } // end caption         

                        }

                        // Each matched image is recorded for its DAM link and master items and
                        // copied into the zip folder, with copy errors only logged.
                        if (hasImage) { // store publication detail
                            // should keep a record for DAM link
                            pubUtil.storePublicationDetail(
                                    jobSettingObj.getPublication(),
                                    (damInfo == null) ? null :
                                    damInfo.getLinkRepo().
                                            getMasterRepository().getRepositoryId(),
                                    (damInfo == null) ? null :
                                    damInfo.getLinkRepo().
                                            getMasterRepository().getName(),
                                    pubImageObj.getDamLinkItemId(),
                                    publicationDeatilItemIdSet,
                                    null,
                                    null,
                                    bsession
                            );

                            // should keep a record for DAM master
                            pubUtil.storePublicationDetail(
                                    jobSettingObj.getPublication(),
                                    (damInfo == null) ? null :
                                    damInfo.getMasterRepo().getMasterRepository().
                                            getRepositoryId(),
                                    (damInfo == null) ? null :
                                    damInfo.getMasterRepo().getMasterRepository().
                                            getName(),
                                    pubImageObj.getDamMasterItemId(),
                                    publicationDeatilItemIdSet,
                                    null,
                                    null,
                                    bsession
                            );


                            // copy image file to the location in output zip folder
                            try {
                                pubUtil.copyImageFile(
                                        jobSettingObj.getPubSpecObj(),
                                        imageInputFilePath,
                                        imageOutputFilePath,
                                        imageType,
                                        fileName,
                                        fullPathDirToZip,
                                        outputImageSet,
                                        outputImagePathSet
                                );
                            }
                            catch (Exception ex) {
                                // in case the image file is not in the define location or
                                // image is not found, just log error
                                pubUtil.writeLog(
                                        logFileWriter,
                                        ex.getMessage()
                                );

                            }
                        }
                    } // end loop for the images of this context
                    // When null output is on and no image matched this attribute, its empty
                    // element is written after the scan.
                    if (jobSettingObj.getPubSpecObj().isOutputNullAttrValue() &&
                        !imageFound) {
                        outputEmptyImageInSameLevel(
                                xmlAttr,
                                imageContext,
                                imageType,
                                imageCaptionHash,
                                outputBuf,
                                isBatchJob
                        );
                    }
                }
            } // end while for another image type for the same context
        } // End loop for image contexts


    } // End outputImageInSameLevel method



    /**
     * Writes an empty image element for an attribute, named by its column alias or by context,
     * type, _Image and priority, and an empty caption element when the context has a caption
     * attribute for that priority or for -100.
     */
    private void outputEmptyImageInSameLevel(
            BpubXmlAttr xmlAttr,
            String imageContext,
            String imageType,
            HashMap<String, BpubXmlAttr> imageCaptionHash,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {
        String eleTag = xmlAttr.getColumnAlias();
        if (eleTag == null || eleTag.length() == 0) {
            eleTag = imageContext +
                     "_" + imageType +
                     "_Image" +
                     xmlAttr.getImageContextPriority();
        }
        eleTag = XMLUtils.getValidTagName(
                eleTag
        );
        pubXmlUtil.writeItemXml(
                "<" +
                eleTag + ">" +
                "</" + eleTag + ">",
                pubOutput,
                outputBuf,
                isBatchJob
        );

        // empty caption
        if (
                imageCaptionHash != null &&
                imageCaptionHash.size() != 0) { 
            BpubXmlAttr captionXmlAttr =
                    imageCaptionHash.get(
                            xmlAttr.getImageContextPriority().toString()
                    );
            if (
                    captionXmlAttr == null) { // use all priority

                captionXmlAttr =
                        imageCaptionHash.get(
                                "-100"
                        );
            }

            if (captionXmlAttr != null) {
                eleTag = captionXmlAttr.getColumnAlias();
                if (eleTag == null || eleTag.length() == 0) {
                    eleTag = imageContext +
                             "_image_Caption_" +
                             xmlAttr.getImageContextPriority();
                }
                eleTag = XMLUtils.getValidTagName(
                        eleTag
                );
                pubXmlUtil.writeItemXml(
                        "<" +
                        eleTag + ">" + "</" +
                        eleTag + ">",
                        pubOutput,
                        outputBuf,
                        isBatchJob
                );
            }
        }

        return;
    }

    private static String addShortNameToTag(
            String eleTag,
            BpubXmlAttr xmlAttr
    ) {
        if (eleTag == null || xmlAttr == null) {
            return eleTag;
        }
        BpubContext pubContext = xmlAttr.
                getBpubContextMapRep().getBpubContext();
        if (pubContext == null) {
            return eleTag;
        }

        String shortName = null;
        if (xmlAttr.getBpubCmRepLinkrel() != null) { // link context type attribute, add short name prefix
            shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();

        }
        else { 

            shortName = xmlAttr.
                    getBpubContextMapRep().getShortName();
        }

        eleTag = pubUtil.getPrefixedColumnName(
                shortName,
                eleTag,
                pubContext
        );

        return eleTag;

    } // End addShortNameToTag method


    /**
     * Runs the context's custom callout class, if one is configured, on the published data: the
     * in-memory buffer when the output has one, otherwise the output's data writer. A failure is
     * rethrown as a plain Exception whose text carries the callout's message; a null instance from
     * PubUtil does nothing.
     */
    private void doCustomCallout(
            PubSpecObj pubSpecObj,
            BpubContext pubContext,
            BjobHistory publishHistoryVO
    ) throws Exception {
        if (pubContext.getCustomCalloutClass() == null) { // no custom callout being called
            return;
        }

        pubUtil.writeLog(
                logFileWriter,
                "Call custome callout " +
                pubContext.getCustomCalloutClass()
        );
        CustomPublishAction customAction =
                PubUtil.getCustomCalloutClassInstance(
                        pubSpecObj,
                        pubContext,
                        publishHistoryVO,
                        logFileWriter
                );
        if (customAction != null) {
            try {
                if (pubOutput.getOutputBuf() != null) {
                    customAction.processPublishedData(
                            pubOutput.getOutputBuf()
                    );
                }
                else {
                    customAction.processPublishedData(
                            pubOutput.getDataWriter()
                    );
                }
            }
            catch (Exception ex) {
                throw new Exception(
                        "customAction.processPublishedData failed:" +
                        ex.getMessage()
                );
            }
        }
    } // End doCustomCallout method


    /**
     * Reports whether an abort check in this instance found the job aborted.
     */
    public boolean isJobAborted() {
        return jobAborted;
    }


    /**
     * Lets subclasses preset or reset the abort flag.
     */
    protected void setJobAborted(
            boolean jobAborted
    ) {
        this.jobAborted = jobAborted;
    }


    /**
     * Splits a repeatable attribute value with StringUtils.parseString, using the attribute's
     * repeat separator, a double quote as text qualifier, and the hierarchy flag when the
     * hierarchy indicator is 1. Returns null for a null attribute or a value that is missing or
     * blank after trimming.
     */
    private static List<String> getRepeatableAttrData(
            CustomFormatAttrValue cfa,
            BformatAttr fmtAttr
    ) {
        Vector<String> valList = null;

        if (
                cfa != null &&
                cfa.getValue() != null &&
                cfa.getValue().trim().length() != 0 &&
                fmtAttr != null) {
            if (
                    fmtAttr.getRepeatSeparator() == null ||
                    fmtAttr.getRepeatSeparator().length() == 0) {
                // A blank separator is set to a comma on the format attribute itself, so later
                // uses of that object see the comma.
                fmtAttr.setRepeatSeparator(
                        ","
                );
            }
            String textQualifier = "\"";
            boolean isHierarchy = false;
            if (
                    fmtAttr.getHierarchyInd() != null &&
                    fmtAttr.getHierarchyInd().intValue() == 1) {
                isHierarchy = true;
            }
            valList = StringUtils.parseString(
                    cfa.getValue(),
                    fmtAttr.getRepeatSeparator(),
                    textQualifier,
                    isHierarchy,
                    true
            );

        }

        return valList;

    } // End getRepeatableAttrData method


    /**
     * Builds a code tree from the code paths of all hierarchy values and writes it inside the
     * print hierarchy element, then flushes. Each path list runs from the top level down, and
     * paths sharing leading details share nodes: paths [1,2] and [1,3] give node 1 with children 2
     * and 3, and idPathSet receives C1C2 and C1C3, which printCodeSetTree uses to find nodes that
     * carry products of their own.
     */
    private void outputPrintHierarchyFromSavedSet(
            HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
            int maxCodeLevel,
            boolean printNullTag
    ) throws Exception {
        if (
                attrValueCodeSetHash == null ||
                attrValueCodeSetHash.size() == 0) {
            return;
        }


        // create code set detail tree
        HashMap<BcodeSetDetail,
                HashMap<BcodeSetDetail, ?>>
                codeSetHash =
                new HashMap<BcodeSetDetail,
                        HashMap<BcodeSetDetail, ?>>(); // key is code detail, value is the children of this code

        // id paths of all hierarchy nodes used by items
        HashSet<String> idPathSet = new HashSet<String>();


        Iterator<ArrayList<BcodeSetDetail>> iter =
                attrValueCodeSetHash.values().iterator();
        ArrayList<BcodeSetDetail> codeSetDetailList = null;
        String idPath = null;

        HashMap<BcodeSetDetail,
                HashMap<BcodeSetDetail, ?>>
                treeHash,
                child = null;
        BcodeSetDetail codeDetail = null;
        // Siblings are written in HashMap iteration order, not by detail sequence; the sequence is
        // written in each node's sort element instead.
        while (iter.hasNext()) {

            codeSetDetailList =
                    iter.next();
            idPath = "";

            treeHash = codeSetHash;

            for (int i = 0; i < codeSetDetailList.size(); i++) {
                codeDetail =
                        codeSetDetailList.get(
                                i
                        );

                // The value stored for a detail is its child map; a detail seen for the first time
                // gets a new empty child map.
                child = (HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>)
                        treeHash.
                                get(
                                        codeDetail
                                );
                // value is the child of the code detail
                if (child == null) { // new child
                    child = new HashMap<BcodeSetDetail,
                            HashMap<BcodeSetDetail, ?>>();

                    treeHash.put(
                            codeDetail,
                            child
                    );
                }
                idPath += ("C" +
                           codeDetail.getCodeSetDetailId());


                treeHash = child;
            } // End for
            idPathSet.add(
                    idPath
            );

        } // End loop for hiearchy code set path

        pubXmlUtil.writeXml(
                "<" +
                EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
                pubOutput
        );

        printCodeSetTree(
                codeSetHash,
                null,
                0,
                maxCodeLevel,
                printNullTag,
                idPathSet,
                null
        );

        pubXmlUtil.writeXml(
                "</" +
                EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
                pubOutput
        );

        pubXmlUtil.flushXml(
                pubOutput
        );

    } // End outputPrintHierarchyFromSavedSet method


    /**
     * Recursively writes a code tree as Category at level 0 and SubCategory_<level> below, each
     * with sort, name, id and, below level 0, parent id. Ids are the parent path plus C and the
     * detail id, so detail 5 at the top is C5 and its child 9 is C5C9 with parent C5. Keys may be
     * BcodeSetDetail or CodeSetDetailObject; idPathMapOrSet, a product map from a file or an id
     * path set, marks nodes that also carry products.
     */
    private void printCodeSetTree(
            HashMap<?, ?> codeSetHash, // key bcodesetdetail
            String idPath,
            int codeLevel,
            int maxCodeLevel,
            boolean printNullTag,
            Object idPathMapOrSet,
            String parentCodeName
    ) throws Exception {
        String tag = null;
        // An empty branch shorter than maxCodeLevel is padded with filler nodes when null tags are
        // printed; each filler has the null sort value, the parent's name, and the parent path as
        // both id and parent id. A level 1 leaf with a maximum of 3 gets one SubCategory_2 filler.
        if (codeSetHash == null || codeSetHash.size() == 0) {
            if (codeLevel < maxCodeLevel && printNullTag) {

                if (codeLevel == 0) {
                    tag = "Category";
                    idPath = "";
                }
                else {
                    tag = "SubCategory" + "_" + codeLevel;
                }

                pubXmlUtil.writeXml(
                        "<" +
                        tag + ">",
                        pubOutput
                );

                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_SORT + ">" +
                        outputValueForNull + "</" +
                        EPIMConstants.XML_TAG_SORT + ">",
                        pubOutput
                );

                if (
                        parentCodeName == null || parentCodeName.length() == 0) {
                    parentCodeName = outputValueForNull;
                }
                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_NAME + ">" +
                        StringUtils.forXML(
                                parentCodeName
                        ) + "</" +
                        EPIMConstants.XML_TAG_NAME + ">",
                        pubOutput
                );

                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_ID + ">" +
                        idPath + "</" +
                        EPIMConstants.XML_TAG_ID + ">",
                        pubOutput
                );

                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_PARENT_ID + ">" +
                        idPath + "</" +
                        EPIMConstants.XML_TAG_PARENT_ID + ">",
                        pubOutput
                );

                // fill the remaining levels with empty nodes
                printCodeSetTree(
                        null,
                        idPath,
                        codeLevel + 1,
                        maxCodeLevel,
                        printNullTag,
                        idPathMapOrSet,
                        parentCodeName
                );

                pubXmlUtil.writeXml(
                        "</" +
                        tag + ">",
                        pubOutput
                );
            }

            return;
        }

        Long sequence = null;
        String code = null;
        Long codeSetDetailId = null;
        HashMap<?, ?> nextLevelCode = null;
        Iterator<?> iter = codeSetHash.keySet().iterator();
        CodeSetDetailObject codeDetailObj = null;
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof BcodeSetDetail) {
                BcodeSetDetail codeDetail = (BcodeSetDetail) obj;
                sequence = codeDetail.getSequenceNum();
                code = codeDetail.getCode();
                codeSetDetailId = codeDetail.getCodeSetDetailId();
                nextLevelCode = (HashMap<?, ?>) codeSetHash.
                        get(
                                codeDetail
                        );
            }
            else if (obj instanceof CodeSetDetailObject) {
                codeDetailObj = (CodeSetDetailObject) obj;
                sequence = codeDetailObj.getSequenceNum();
                code = codeDetailObj.getCode();
                codeSetDetailId = codeDetailObj.getCodeSetDetailId();
                nextLevelCode = (HashMap<?, ?>) codeSetHash.
                        get(
                                codeDetailObj
                        );
                // A file code without its own name takes its parent's name.
                if (code == null || code.length() == 0) {
                    code = parentCodeName;
                }
            }

            if (codeLevel == 0) {
                tag = "Category";
                idPath = "";
            }
            else {
                tag = "SubCategory" + "_" + codeLevel;
            }
            String id = idPath + "C" + codeSetDetailId;

            pubXmlUtil.writeXml(
                    "<" +
                    tag + ">",
                    pubOutput
            );

            pubXmlUtil.writeXml(
                    "<" +
                    EPIMConstants.XML_TAG_SORT + ">" +
                    sequence + "</" +
                    EPIMConstants.XML_TAG_SORT + ">",
                    pubOutput
            );

            pubXmlUtil.writeXml(
                    "<" +
                    EPIMConstants.XML_TAG_NAME + ">" +
                    StringUtils.forXML(code) + "</" +
                    EPIMConstants.XML_TAG_NAME + ">",
                    pubOutput
            );

            pubXmlUtil.writeXml(
                    "<" +
                    EPIMConstants.XML_TAG_ID + ">" +
                    id + "</" +
                    EPIMConstants.XML_TAG_ID + ">",
                    pubOutput
            );
            if (codeLevel != 0) {
                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_PARENT_ID + ">" +
                        idPath + "</" +
                        EPIMConstants.XML_TAG_PARENT_ID + ">",
                        pubOutput
                );
            }

            // a node with children that also has products of its own
            // gets an extra empty sub node
            boolean printEmptyNode = false;
            // The product check uses the node's own id: a key in the file's product map or an
            // entry in the id path set.
            if (
                    (nextLevelCode != null && nextLevelCode.size() != 0) &&
                    (idPathMapOrSet != null)) {
                if (idPathMapOrSet instanceof LinkedHashMap) { // this is for enable\csv publication

                    LinkedHashMap<?, ?> prodPKHash = (LinkedHashMap<?, ?>)
                            idPathMapOrSet;
                    LinkedHashMap<?, ?> prodHash =
                            (LinkedHashMap<?, ?>) prodPKHash.
                                    get(
                                            id
                                    );
                    if (prodHash != null) { // means there are products to be published
                        printEmptyNode = true;
                    }
                }
                else if (idPathMapOrSet instanceof HashSet) { // this is for hierarchy saved set publication

                    HashSet<?> idPathSet = (HashSet<?>) idPathMapOrSet;
                    if (idPathSet.contains(
                            id
                    )) { // means there are products to be published

                        printEmptyNode = true;
                    }
                }
            }

            if (printEmptyNode) {
                // The extra node sits one level down, repeats this node's name, uses this node's
                // id as both id and parent id, and has the null sort value.
                String emptyTag = "SubCategory" + "_" + (codeLevel + 1);
                pubXmlUtil.writeXml(
                        "<" +
                        emptyTag + ">",
                        pubOutput
                );

                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_SORT + ">" +
                        outputValueForNull + "</" +
                        EPIMConstants.XML_TAG_SORT + ">",
                        pubOutput
                );

                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_NAME + ">" +
                        StringUtils.forXML(code) + "</" +
                        EPIMConstants.XML_TAG_NAME + ">",
                        pubOutput
                );

                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_ID + ">" +
                        id + "</" +
                        EPIMConstants.XML_TAG_ID + ">",
                        pubOutput
                );
                pubXmlUtil.writeXml(
                        "<" +
                        EPIMConstants.XML_TAG_PARENT_ID + ">" +
                        id + "</" +
                        EPIMConstants.XML_TAG_PARENT_ID + ">",
                        pubOutput
                );
                pubXmlUtil.writeXml(
                        "</" +
                        emptyTag + ">",
                        pubOutput
                );
            }


            // Children are written inside this node's element before it closes, with this node's
            // code as their parent name.
            printCodeSetTree(
                    nextLevelCode,
                    idPath + "C" + codeSetDetailId,
                    codeLevel + 1,
                    maxCodeLevel,
                    printNullTag,
                    idPathMapOrSet,
                    code
            );
            pubXmlUtil.writeXml(
                    "</" +
                    tag + ">",
                    pubOutput
            );
        } 

    } // End printCodeSetTree method


    /**
     * Writes the tree read from the input file inside the print hierarchy element, passing the
     * product map so nodes with products get their extra sub node. Unlike the saved set version it
     * does not flush afterwards.
     */
    private void outputPrintHierarchyFromFile(
            LinkedHashMap<?, ?> printHier,
            int maxCodeLevel,
            boolean printNullTag,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>
                    prodPKHash
    ) throws Exception {
        if (printHier == null || printHier.size() == 0) {
            return;
        }

        pubXmlUtil.writeXml(
                "<" +
                EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
                pubOutput
        );

        printCodeSetTree(
                printHier,
                null,
                0,
                maxCodeLevel,
                printNullTag,
                prodPKHash,
                null
        );

        pubXmlUtil.writeXml(
                "</" +
                EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">",
                pubOutput
        );

    } // End outputPrintHierarchyFromFile method


    /**
     * Splits one fetched item's flat attribute map into one item per link short name and records
     * each linked item in repLinkRelInfoHash under its parent's id, walking the node tree from the
     * root. With a cache, root and linked items are replaced by full items from the cache, fetched
     * on a miss. An item with no attributes clears the root's link info and stops.
     */
    private void setupItemDataFromMultiRepoInXml(
            CustomRepositoryItem item,
            Cache<Long, CustomRepositoryItem> itemCache,
            PubRepLinkrelNode rootNode,
            Bpublication publication,
            boolean isAccessory,
            HashSet<Long> publicationDeatilItemIdSet,
            Long codeSetDetailId,
            String nodeValue,
            HashMap<String, String> linkIdToShortNameHash,
            HashSet<Long> publishedItemIdSet,
            String lastColumnNodeName,
            Bsession bsession
    ) throws CatalogException, Exception {

        if (rootNode == null) {
            return;
        }

        if (
                item == null ||
                item.getItemMap() == null ||
                item.getItemMap().size() == 0) { // Clear the item in linkrerInfoObj
            pubUtil.clearItemInfo(
                    rootNode,
                    repLinkRelInfoHash,
                    isAccessory
            );
            return;
        }

        // split the item attributes by the short name of their link
        String attrFName = null;
        String[] linkIdToAttr = null;
        String rootShortName = rootNode.getPubCmRepLinkrel().
                getShortName();
        String shortName = rootShortName;
        HashMap<String, CustomRepositoryItem> itemHash =
                new HashMap<String, CustomRepositoryItem>();
        for (Iterator<String> iter =
                     item.getItemMap().keySet().iterator();
                iter.hasNext(); ) {
            String key = iter.next();

            // Keys starting with F_ belong to the root item; other keys of the form linkKey:field
            // go to the short name mapped from linkKey, so L_7:ITEM_ID goes to the short name of
            // L_7 as field ITEM_ID. Keys without a colon are ignored, and only the part after the
            // first colon is used.
            if (key.startsWith("F_")) {
                // attribute on the root repository

                pubUtil.addAttrDataToHash(
                        itemHash,
                        rootShortName,
                        key,
                        item.getItemMap().
                                get(
                                        key
                                )
                );
            }
            else {
                linkIdToAttr = key.split(":");
                if (linkIdToAttr.length > 1) {
                    shortName =
                            linkIdToShortNameHash.get(
                                    linkIdToAttr[0]
                            );
                    attrFName = linkIdToAttr[1];

                    pubUtil.addAttrDataToHash(
                            itemHash,
                            shortName,
                            attrFName,
                            item.getItemMap().
                                    get(
                                            key
                                    )
                    );

                }
            }
        }

        CustomRepositoryItem rootItem =
                itemHash.get(
                        rootShortName
                );

        // Only a non-zero item id uses the cache; a miss fetches the item from the root repository
        // and caches it.
        if (itemCache != null) {
            Long itemId = item.getItemId();
            if (itemId != null && itemId.intValue() != 0) {


                rootItem =
                        itemCache.getIfPresent(
                                itemId
                        );

                if (rootItem == null) {
                    rootItem = rdf_.getItem(
                            itemId,
                            rootNode.getLinkedRepo(),
                            bsession
                    );
                    itemCache.put(
                            itemId,
                            rootItem
                    );
                }
                itemHash.put(
                        rootShortName,
                        rootItem
                );
            }
        }

        if (rootItem == null) {
            return;
        }

        // Id and root repository id are set on the chosen root item, so a full item taken from the
        // cache carries them too.
        rootItem.setItemId(
                item.getItemId()
        );
        rootItem.setRepositoryId(
                rootNode.getLinkedRepo().getMasterRepository().
                        getRepositoryId()
        );
        publishedItemIdSet.add(
                rootItem.getItemId()
        );


        // A root without a child list stops after recording its own id.
        if (rootNode.getParentLinkNodeList() == null) {
            return;
        }

        Iterator<PubRepLinkrelNode> nodeIter =
                rootNode.getParentLinkNodeList().iterator();
        PubRepLinkrelNode node;
        while (nodeIter.hasNext()) {
            node = nodeIter.next();
            setupItemDataFromRepoInXml(
                    node,
                    rootItem.getItemId(),
                    itemHash,
                    itemCache,
                    lastColumnNodeName
            );

        }

    } // End setupItemDataFromMultiRepoInXml method


    /**
     * Records the item found for a node's short name as linked to rootItemId in that link's item
     * info, then recurses into the node's children with this item as parent. An item without a
     * non-zero id ends the branch. Since itemHash holds one item per short name, one call adds at
     * most one item per node, and the LinkedHashSet keeps insertion order and ignores an item
     * already present.
     */
    private void setupItemDataFromRepoInXml(
            PubRepLinkrelNode node,
            Long rootItemId,
            HashMap<String, CustomRepositoryItem> itemHash,
            Cache<Long, CustomRepositoryItem> itemCache,
            String lastColumnNodeName
    ) throws Exception {
        if (node == null) {
            return;
        }

        CustomRepositoryItem curItem = null;
        LinkedHashSet<CustomRepositoryItem> itemList;
        String shortName = node.getPubCmRepLinkrel().
                getShortName();
        curItem =
                itemHash.get(
                        shortName
                );

        if (
                curItem == null ||
                curItem.getItemId() == null ||
                curItem.getItemId().intValue() == 0) {
            return;
        }

        // With a cache, the partial item from the split is swapped for the full item from the
        // cache, fetched from the node's repository on a miss.
        if (itemCache != null) {

            Long itemId = curItem.getItemId();
            if (itemId != null && itemId.intValue() != 0) {

                curItem =
                        
                                itemCache.getIfPresent(
                                        itemId
                                );

                if (curItem == null) {
                    curItem =
                            rdf_.getItem(
                                    itemId,
                                    node.getLinkedRepo(),
                                    bsession
                            );
                    itemCache.put(
                            itemId,
                            curItem
                    );
                }
            }

        }
        PubRepLinkrelInfoObj repLinkrelInfoObj =
                repLinkRelInfoHash.get(
                        shortName
                );

        if (repLinkrelInfoObj == null) {
            return;
        }

        PubItemInfoObj itemInfo = pubUtil.getItemInfo(
                repLinkrelInfoObj,
                false
        );
        if (itemInfo == null) {
            return;
        }

        // The linked-item map is created on first use and holds one insertion-ordered set per
        // parent item id.
        if (itemInfo.getLinkedItemListHash() == null) {
            itemInfo.setLinkedItemListHash(
                    new HashMap<Long, LinkedHashSet<CustomRepositoryItem>>()
            );
        }

        itemList =
                itemInfo.getLinkedItemListHash().
                        get(
                                rootItemId
                        );
        if (itemList == null) {
            itemList = new LinkedHashSet<CustomRepositoryItem>();
            itemInfo.getLinkedItemListHash().
                    put(
                            rootItemId,
                            itemList
                    );
        }
        if (!itemList.contains(
                curItem
        )) { // avoid duplicate items

            itemList.add(
                    curItem
            );

            curItem.setRepositoryId(
                    repLinkrelInfoObj.
                            getLinkrelNode().getLinkedRepo().
                            getMasterRepository().getRepositoryId()
            ); // child item

            publishedItemIdSet.add(
                    curItem.getItemId()
            );

        }

        if (node.getParentLinkNodeList() == null) {
            return;
        }
        Iterator<PubRepLinkrelNode> nodeIter =
                node.getParentLinkNodeList().iterator();
        PubRepLinkrelNode parentNode;
        while (nodeIter.hasNext()) {
            parentNode = nodeIter.next();
            setupItemDataFromRepoInXml(
                    parentNode,
                    curItem.getItemId(),
                    itemHash,
                    itemCache,
                    lastColumnNodeName
            );

        }

    } // End setupItemDataFromRepoInXml method


    /**
     * Decides whether an item survives the filters of its child nodes; a node without children
     * passes. For each child in turn: missing link info passes at once; a filtered child with no
     * linked items at all, or none for this item, fails at once; an unfiltered child without items
     * for this item passes at once; otherwise the item passes if any linked item passes its own
     * children. Only when every linked item of a child fails is the next child checked, and
     * failing all of them returns false.
     */
    private boolean filteredNodeHasItem(
            PubRepLinkrelNode parentNode,
            Long parentItemId
    ) {
        if (
                parentNode.getParentLinkNodeList() == null ||
                parentNode.getParentLinkNodeList().size() == 0) {
            return true;
        }

        String shortName;
        PubRepLinkrelInfoObj repLinkrelInfoObj;
        PubItemInfoObj itemInfo;
        LinkedHashSet<CustomRepositoryItem> itemList;
        CustomRepositoryItem item;
        PubRepLinkrelNode node;

        for (Iterator<PubRepLinkrelNode> iter =
                     parentNode.getParentLinkNodeList().
                             iterator(); iter.hasNext(); ) {
            node = iter.next();

            shortName = node.getPubCmRepLinkrel().getShortName();
            repLinkrelInfoObj =
                    repLinkRelInfoHash.
                            get(
                                    shortName
                            );

            if (repLinkrelInfoObj == null) {
                return true;
            }

            itemInfo = pubUtil.getItemInfo(
                    repLinkrelInfoObj,
                    false
            );
            if (itemInfo == null) {
                return true;
            }

            if ( // no items link to this node
                    (
                            itemInfo.getLinkedItemListHash() == null ||
                            itemInfo.
                                    getLinkedItemListHash().size() == 0) &&
                    pubUtil.nodeHasFilterCondition(
                            node
                    )) { // and node is filtered by condition

                return false;
            }

            itemList = null;
            if (itemInfo.getLinkedItemListHash() != null) {
                itemList =
                        itemInfo.
                                getLinkedItemListHash().
                                get(
                                        parentItemId
                                );
            }

            if (itemList == null || itemList.size() == 0) {

                if (pubUtil.nodeHasFilterCondition(
                        node
                )) { // and node is filtered by conditions

                    return false;
                }
                return true;
            }

            for (Iterator<CustomRepositoryItem> itemIter =
                         itemList.iterator(); itemIter.hasNext(); ) {
                item = itemIter.next();
                if (filteredNodeHasItem(
                        node,
                        item.getItemId()
                )) {
                    return true;
                }
            }
        }

        // did not find any items after check all children
        return false;

    } // End filteredNodeHasItem method



    /**
     * Writes the item's primary key values as tags made of the primary key prefix, the key
     * position and the short name, so position 2 with short name this gives the prefix followed by
     * 2this. Positions run from 1 to the map size; a position without a format attribute or a
     * value gets the null output value. Nothing is written when the node has no mapped repository
     * or key map.
     */
    private void outputItemPk(
            PubRepLinkrelNode node,
            CustomRepositoryItem item,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {
        String shortName = node.getPubCmRepLinkrel().getShortName();

        MasterRepositoryObject repoObj = node.getLinkedRepoInMap();


        if (repoObj == null) {
            return;
        }
        // primary key format fields map
        HashMap<Long, BformatAttr> pkFmtAttrMap =
                repoObj.getPkFormatAttrMap();
        if (pkFmtAttrMap == null) {
            return;
        }

        String tag, value;
        BformatAttr fmtAttr;
        CustomFormatAttrValue cfav;
        for (int i = 1; i <= pkFmtAttrMap.size(); i++) {
            fmtAttr = pkFmtAttrMap.get(
                    new Long(i)
            );
            value = null;
            if (fmtAttr != null) {
                cfav =
                        
                                item.getItemMap().
                                        get(
                                                "F_" +
                                                fmtAttr.getFormatAttrId()
                                        );
                if (cfav != null) {
                    value = cfav.getValue();
                }
            }
            if (value == null || value.length() == 0) {
                value = outputValueForNull;
            }

            // output pk tags
            tag = EPIMConstants.XML_TAG_PK + i + shortName;
            pubXmlUtil.writeItemXml(
                    "<" +
                    tag + ">" +
                    StringUtils.forXML(
                            value
                    ) + "</" +
                    tag + ">",
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );

        }
    } // End outputItemPk method


    /**
     * Reads a result table row by row, turning each row into a minimal item with its ITEM_ID and
     * one linked item id per link level of the converted preference, then passes it through
     * setupItemDataFromMultiRepoInXml with the cache so full items are loaded. Result set and
     * statement are closed first, then the connection only if it is local, with errors there
     * ignored.
     */
    private void setupItemDataFromMultiRepoInTable(
            String tableName,
            Cache<Long, CustomRepositoryItem> itemCache,
            PubRepLinkrelNode rootNode,
            Bpublication publication,
            HashSet<Long> publicationDeatilItemIdSet,
            HashMap<String, String> linkIdToShortNameHash,
            HashSet<Long> publishedItemIdSet,
            BuserPreference convertedUserPref,
            Bsession bsession
    ) throws CatalogException, Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String col = null;

            String colNameStr = "item_id";

            HashMap<Long, String> colNameHash = // mapping between linkID and the linked item id column
                    new HashMap<Long, String>();
            if (
                    convertedUserPref != null &&
                    convertedUserPref.getBuserPrefLevels() != null &&
                    convertedUserPref.getBuserPrefLevels().size() != 0) {

                BuserPrefLevel level = null;
                for (Iterator<BuserPrefLevel> iter =
                             convertedUserPref.getBuserPrefLevels().
                                     iterator(); iter.hasNext(); ) {
                    level = iter.next();
                    // Link columns are named link, the link id and _item_id, so link 7 gives
                    // link7_item_id; the map keeps link id to column name.
                    col = "link" +
                          level.getBlinkRelationship().
                                  getLinkRelationshipId() +
                          "_item_id";
                    colNameStr += ("," + col);

                    colNameHash.put(
                            level.getBlinkRelationship().getLinkRelationshipId(),
                            col
                    );
                }
            }

            String query = "SELECT * from " + tableName;
            pst = conn.prepareStatement(query);
            rs = pst.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String lastColumn = rsmd.getColumnName(
                    columnCount
            );
            String lastColumnNodeName = null;

            CustomRepositoryItem customItem = null;

            Long itemId;

            HashMap<String, CustomFormatAttrValue> itemMap = null;
            String value = null;
            CustomFormatAttrValue formatAttrValue = null;
            String linkedItemIDName = null;

            String textValue = null;
            int intVal = 0;
            
            while (rs.next()) {

                customItem = new CustomRepositoryItem();

                itemId = new Long(rs.getLong("ITEM_ID"));
                customItem.setItemId(
                        itemId
                );

                itemMap = new HashMap<String, CustomFormatAttrValue>();


                textValue = null;
                for (Iterator<Long> iter =
                             colNameHash.keySet().iterator();
                        iter.hasNext(); ) {
                    Long linkId = iter.next();

                    col = colNameHash.get(
                            linkId
                    );

                    intVal = rs.getInt(
                            col
                    );
                    if (!rs.wasNull()) {


                        // A SQL NULL link id becomes empty text; other values are stored as text
                        // under L_<link id>:ITEM_ID, the key format the setup method splits on the
                        // colon.
                        textValue = String.valueOf(
                                intVal
                        );
                    }
                    else {
                        textValue = "";
                    }
              
                    value = textValue;

                    linkedItemIDName =
                            "L_" + linkId +
                            ":" + "ITEM_ID";
                    formatAttrValue =
                            new CustomFormatAttrValue(
                                    linkedItemIDName,
                                    value
                            );

                    itemMap.put(
                            linkedItemIDName,
                            formatAttrValue
                    );


                    // The short name of the link whose column is the table's last column, matched
                    // ignoring case, is found on the first row and kept for later rows.
                    if (
                            lastColumnNodeName == null &&
                            col.equalsIgnoreCase(lastColumn)) {

                        lastColumnNodeName =
                                linkIdToShortNameHash.get(
                                        "L_" + linkId
                                );
                    }
                }
                customItem.setItemMap(
                        itemMap
                );

                // Clear the item in linkrerInfoObj
                pubUtil.clearItemInfo(
                        repLinkRelInfoHash
                );
                setupItemDataFromMultiRepoInXml(
                        customItem,
                        itemCache,
                        rootNode,
                        publication,
                        false,
                        publicationDeatilItemIdSet,
                        null,
                        null,
                        linkIdToShortNameHash,
                        publishedItemIdSet,
                        lastColumnNodeName,
                        bsession
                );

            }

        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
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
            }
            catch (Exception ignore) {
            }
        }
    } // End setupItemDataFromMultiRepoInTable method


    /**
     * Writes a variants element with one child per DAM image type, named after the variant and
     * holding the variant name, a backslash and the file name with its extension swapped for the
     * type's extension. Media whose type attribute is not image get only the Original variant. The
     * job settings must hold DAM info; nothing is written when it has no image types or the item
     * has no attribute map.
     */
    private void outputImageVariants(
            PublishJobSettingObj jobSettingObj,
            CustomRepositoryItem item,
            BformatAttr fmtAttr,
            String pubXmlAttrFName,
            String enValue,
            StringBuffer outputBuf,
            boolean isBatchJob
    ) throws Exception {

        PubDamInfo damInfo = jobSettingObj.getDamInfo();

        if (!(
                damInfo.getImageTypeHash() != null &&
                damInfo.getImageTypeHash().size() != 0 &&
                item != null &&
                item.getItemMap() != null)) {
            return;
        }

        boolean isImage = false;
        if (
                item != null &&
                item.getItemMap() != null) {
            CustomFormatAttrValue cfav =
                    
                            item.getItemMap().
                                    get(
                                            damInfo.getDamMasterAttrMediaType()
                                    );
            if (cfav != null) {
                String mediaType = cfav.getValue();
                // The media type is read from the item map under the DAM master media type field;
                // only the value image, in any letter case, counts as an image.
                if ("image".equalsIgnoreCase(mediaType)) {
                    isImage = true;
                }
            }
        }

        pubXmlUtil.writeItemXml("<" +
                                EPIMConstants.XML_TAG_VARIANTS + ">",
                                pubOutput,
                                outputBuf,
                                isBatchJob
        );

        String imageType = null;
        String fileName = null;
        String variantName = null;

        HashMap<String, String>
                typeValueHash =
                null;
        for (Iterator<String> iter =
                     damInfo.getImageTypeHash().keySet().iterator();
                iter.hasNext(); ) {
            variantName = iter.next();

            if (!isImage &&
                !"Original".equalsIgnoreCase(variantName)) {
                // media other than images only get the original variant
                continue;
            }
            imageType = null;
            if (damInfo.getImageTypeHash() != null) {
                typeValueHash =
                        damInfo.getImageTypeHash().
                                get(
                                        variantName
                                );
                imageType =
                        typeValueHash.get(
                                "type"
                        );
            }
            fileName = enValue;
            if (
                    imageType != null &&
                    imageType.length() !=
                    0) {
                // Only a dot after the first character triggers the swap: pic.tif with type jpg
                // under variant Web gives Web\pic.jpg, while a name without such a dot is kept as
                // it is.
                int dotIdx =
                        enValue.lastIndexOf(
                                (int) '.'
                        );
                if (dotIdx > 0) {
                    fileName = enValue.substring(
                            0,
                            dotIdx + 1
                    ) + imageType;
                }
            }

            pubXmlUtil.writeItemXml(
                    jobSettingObj.getPubSpecObj(),
                    variantName,
                    variantName + "\\" +
                    fileName,
                    null,
                    pubOutput,
                    outputBuf,
                    isBatchJob
            );
        } // End loop for image types

        pubXmlUtil.writeItemXml(
                "</" +
                EPIMConstants.XML_TAG_VARIANTS + ">",
                pubOutput,
                outputBuf,
                isBatchJob
        );


    } // End outputImageVariants method


}
