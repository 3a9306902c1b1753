/*
 * Builds an automatically created code set from a source repository in two phases.
 * createCodeSetMultiThreadJob reads the code set id from the job's XML and validates the code set
 * and its linked hierarchy repository. It then stores everything a worker needs in the shared
 * CreateCodeSetJobSetting under the job id, writes the code set details for every level depth, and
 * sends the source item ids page by page as JMS batch messages. createCodeSetMultiThreadBatch
 * handles one such page: it reads those settings back by job id and, through
 * populateHierarchyRepo, stores one delimited taxonomy code per source item. Abort and error flags
 * in the shared settings let later batches of a job stop early.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.CreateCodeSetJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class contains logic to query the product information with the highest
 * granularity in the designated source repository of a Code Set and sequestering
 * the code set name, code number and pertinent hierarchical level
 * attributes into the hierarchy management based repository from which the code
 * set is establish.
 */

public class CatalogCreateCodeSetFromRepo
{
    /**
     * Component key given to every CatalogException thrown here, together with a message key that
     * selects the text.
     */
    protected static final String CATALOG_CREATE_CODE_SET_COMPONENT = "catalog.create.codeset";
    protected Locale locale = Locale.US;//default locale
    private static EnvironmentManager env = EnvironmentManager.getInstance();
    private static EPIMLogManager logManager = EPIMLogManager.getInstance();
    private static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    /**
     * The facades, logger and CatalogUtil are static, obtained once at class load and shared by
     * every instance and thread that uses this class.
     */
    private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
    private static RepositoryFacade rf_ = RepositoryFacade.getInstance();
    private static RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
    private static ProfileFacade profilef_ = ProfileFacade.getInstance();
    /**
     * The job method sets this from its argument and the batch method sets it from the shared
     * settings; the catch blocks of both update its status.
     */
    private BjobHistory jobHistoryVO;
    /**
     * Page size for item ids per batch message, read once from configuration with 50 as default; a
     * non-numeric setting throws NumberFormatException when the class is initialized.
     */
    private static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
    private Bsession bsession;
    /**
     * Opened by createLogWriter in the job method and closed in that method's finally block; it
     * stays null when the job has no log file name.
     */
    private java.io.PrintWriter logFileWriter = null;
    /**
     * Rows fetched per page when code set details are written; a page returning exactly this many
     * rows makes createCodeSetDetail ask for another page.
     */
    private int MAX_ITEM_NUM_TO_FETCH = 4000;
    private static CatalogUtil catalogUtil = new CatalogUtil();
    /**
     * The current value is passed to catalogUtil.jobAborted on each check and the result replaces
     * it.
     */
    private boolean jobAborted = false;
    /**
     * Used to turn DATE level values into code text, for example 03-07-2021; the second format
     * adds the time of day for time-based types.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("MM-dd-yyyy");
    private SimpleDateFormat formatDateTime = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    /**
     * Singleton that both entry points use to share per-job state keyed by job id: repositories,
     * code set, levels, hierarchy link, and the abort and error flags.
     */
    private CreateCodeSetJobSetting jobSetting = CreateCodeSetJobSetting.getInstance();

    /**
     * The session is used for every facade call, message lookup and exception built by this
     * instance.
     */
    public CatalogCreateCodeSetFromRepo(Bsession bsession)
    {
        this.bsession = bsession;
    }

    /**
     * Job entry point: validates the job and code set, prepares shared settings and code set
     * details, then sends the source item ids in pages of PAGE_SIZE as batch messages. Returns
     * true when all pages were sent or when an abort was seen between pages, and false when the
     * job was already aborted at the start; every failure throws a CatalogException, after marking
     * the job history as error once it has been assigned.
     */
    public boolean createCodeSetMultiThreadJob(BjobHistory jobHistory) throws CatalogException
    {
        logger.log(java.util.logging.Level.INFO, "Enter");
        boolean noError = true;
        BcodeSet codeSet = null;
        Long codeSetId = null;
        CustomDbConnection customConnection = null;
        JMSConnectionCustomObj jmsConnectionCustomObj = null;
        Connection pooledConn = null;
        try
        {
            // Opening the thread's connection first lets the CustomDbConnection instances created
            // inside populateCodeSet reuse it, as their own comments describe; closeIfLocal in
            // finally releases it.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            //get code set id from job history
            if (jobHistory == null || jobHistory.getBjob() == null || jobHistory.getBjob().getJobId() == null)
            {
                // The throw goes to the CatalogException handler, which skips the job history
                // update because jobHistoryVO has not been assigned yet, unless an earlier call on
                // this instance assigned it.
                noError = false;
                Object[] vargs = new Object[0];
                throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.job.null", vargs, this.bsession);
            }

            // The job's additional XML is wrapped in a throwaway repository item only so ItemData
            // can parse it into a JDOM document. Only the children of top-level elements are
            // scanned, so codeSetId has to sit directly under the root. If it appears more than
            // once, the last value that parses wins.
            BmasterRepositoryItem item = new BmasterRepositoryItem();
            String additionalXmlData = jobHistory.getBjob().getAdditionalXmlData();
            if (additionalXmlData != null)
            {
                item.setAttrData(additionalXmlData);
                ItemData itemData = new ItemData(item);
                Document currentDoc = itemData.getDoc();
                List<Content> currentChildren = currentDoc.getContent();
                for (Content currentElement: currentChildren)
                {
                    if (currentElement instanceof Element)
                    {
                        Element elem = (Element)currentElement;
                        List<Element> currentAttrs = elem.getChildren();
                        for (Element attr: currentAttrs)
                        {
                            if (attr.getName().equals("codeSetId"))
                            {
                                try
                                {
                                    // A non-numeric value is swallowed and leaves codeSetId as it
                                    // was, so a missing or bad id reaches the check below as null.
                                    codeSetId = Long.valueOf(attr.getValue());
                                }
                                catch (Exception e)
                                {
                                }

                            }
                        }
                    }
                }
            }

            // Zero and negative ids are rejected in the same way as a missing one.
            if (codeSetId == null || codeSetId <= 0)
            {
                noError = false;
                Object[] vargs = new Object[0];
                throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.name.null", vargs, this.bsession);
            }

            //get code set object
            codeSet = profilef_.getCodeSet(codeSetId, this.bsession, true, false);
            if (codeSet == null)
            {
                noError = false;
                Object[] vargs = new Object[] { codeSetId };
                throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.null", vargs, this.bsession);
            }

            //make sure it is defined for auto creation
            if (codeSet.getBcodeSetAutoCreates() == null || codeSet.getBcodeSetAutoCreates().size() == 0)
            {
                noError = false;
                Object[] vargs = new Object[] { codeSet.getName() };
                throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.not.auto", vargs, this.bsession);
            }

            // Assigning the field here is what lets the catch blocks record an error status;
            // failures before this line only log and rethrow.
            this.jobHistoryVO = jobHistory;
            jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_RUNNING);

            //get log file name
            String logFileName = jobHistory.getLogfile();
            if (logFileName == null)
            {
                noError = false;
                Object[] vargs = new Object[0];
                throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.create.codeset.null.logName", vargs, this.bsession);
            }

            logger.log(java.util.logging.Level.FINE, "Initialize job settings");
            // initialize log file writer
            this.logFileWriter = createLogWriter(true);
            Long jobId = this.jobHistoryVO.getBjob().getJobId();
            //check if job being aborted
            this.jobAborted = catalogUtil.jobAborted(this.jobHistoryVO, this.logFileWriter, this.jobAborted, this.bsession);
            if (this.jobAborted)
                return false;
            //log transaction starting timestamp
            catalogUtil.writeLog(this.logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.create.codeset.start", this.bsession), codeSet.getName(), Calendar.getInstance()
                    .getTime()));
            catalogUtil.writeLog(this.logFileWriter, "");
            if (codeSet.getBcodeSetAutoCreates() == null || codeSet.getBcodeSetAutoCreates().size() == 0)
                throw new Exception("Code set " + codeSet.getName() + " is not an automatically created code set.");
            // Only the first auto-create entry in the set's iteration order is used. It gives the
            // source repository, the optional saved set that narrows the items, and typeInd, where
            // 1 asks populateCodeSet to delete existing details and hierarchy rows first.
            BcodeSetAutoCreate codeSetAutoCreate = codeSet.getBcodeSetAutoCreates().iterator().next();
            MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(codeSetAutoCreate.getBmasterRepository().getRepositoryId(), this.bsession);
            if (masterRepositoryObj == null)
                throw new Exception("Repository not defined as source for code set " + codeSet.getName());
            Long savedSetId = null;
            if (codeSetAutoCreate.getBsavedSet() != null)
            {
                savedSetId = codeSetAutoCreate.getBsavedSet().getSavedSetId();
            }
            boolean refreshCodeSet = false;
            if (codeSetAutoCreate.getTypeInd() != null && codeSetAutoCreate.getTypeInd().intValue() == 1)
                refreshCodeSet = true;
            //save job information for multi-threading
            this.jobSetting.setCreateCodeSetJobSetting(this.jobHistoryVO, this.logFileWriter, masterRepositoryObj);
            this.jobSetting.setCodeSet(jobId, codeSet);
            //get linked repository setup linked to catalog repository type
            BlinkRelationship lr = rdf_.isLinkedRepSetup(masterRepositoryObj, codeSet.getName(), this.bsession);
            if (lr == null)
                throw new Exception("Profile " + masterRepositoryObj.getMasterRepository().getBprofile().getName() + " is not registered to code set " + codeSet.getName()
                        + " or no link relatioship defined to the CatlogHierarchy type repository");
            //save job information for multi-threading
            this.jobSetting.setHierarchyLink(jobId, lr);

            //get child linked repo
            BmasterRepository hierarchyRepo = rlf_.getChildLinkRep(lr, this.bsession);
            MasterRepositoryObject hierarchyRepoObj = rf_.getMasterRepository(hierarchyRepo.getRepositoryId(), this.bsession);
            //save job information for multi-threading
            this.jobSetting.setHierarchyRepObj(jobId, hierarchyRepoObj);
            //get hierarchy linked repository detail object
            MasterDetailObject hierarchyRepoDetailObj = rf_.getMasterDetail(hierarchyRepo.getRepositoryId(), this.bsession);
            this.jobSetting.setHierarchyRepoDetailObj(jobId, hierarchyRepoDetailObj);
            //find taxonomy name format attribute for this repository
            BformatAttr hierarchyNameAttr = rdf_.findSpecialFunctionFmtAttr(hierarchyRepoObj, 3L);
            if (hierarchyNameAttr == null)
                throw new Exception("Repository " + hierarchyRepoObj.getMasterRepository().getName() + " does not have a taxonomy name attribute defined.");
            //save job information for multi-threading
            this.jobSetting.setHierarchyNameAttr(jobId, hierarchyNameAttr);
            //find taxonomy node attribute for this repository
            BformatAttr hierarchyNodeAttr = rdf_.findSpecialFunctionFmtAttr(hierarchyRepoObj, 2L);
            if (hierarchyNodeAttr == null)
                throw new Exception("Repository " + hierarchyRepoObj.getMasterRepository().getName() + " does not have a taxonomy node attribute defined.");
            //save job information for multi-threading
            this.jobSetting.setHierarchyNodeAttr(jobId, hierarchyNodeAttr);
            //find product id attribute for this repository
            BformatAttr hierarchyProdIdAttr = rdf_.findSpecialFunctionFmtAttr(hierarchyRepoObj, 6L);
            if (hierarchyProdIdAttr == null)
                throw new Exception("Repository " + hierarchyRepoObj.getMasterRepository().getName() + " does not have a prodcut id attribute defined.");
            //save job information for multi-threading
            this.jobSetting.setHierarchyProdIdAttr(jobId, hierarchyProdIdAttr);
            //find sequence number for this repository
            BformatAttr hierarchySeqNumAttr = rdf_.findSpecialFunctionFmtAttr(hierarchyRepoObj, 1L);
            if (hierarchySeqNumAttr == null)
                throw new Exception("Repository " + hierarchyRepoObj.getMasterRepository().getName() + " does not have a sequence number attribute defined.");
            //save job information for multi-threading
            this.jobSetting.setHierarchySeqNumAttr(jobId, hierarchySeqNumAttr);
            // get code set level and related format attribute
            TreeMap<Long, BcodeSetLevel> levelMap = new TreeMap<Long, BcodeSetLevel>();
            // get code set detail
            populateCodeSet(jobId, codeSet, savedSetId, refreshCodeSet, levelMap, this.jobSetting);
            //save job information for multi-threading
            this.jobSetting.setLevelMap(jobId, levelMap);

            // get total item number
            long totalItems = rdf_.getTotalRecordCount(masterRepositoryObj.getMasterRepository().getRepositoryId(), savedSetId, this.bsession);
            //form queries for lazy loading
            //if database does no exist, connection below will failed.
            conn = DataAccessManager.getPooledDBConnection();
            pooledConn = conn;
            // For repository 7 with saved set 3 this gives select item_id from B_SNAPSHOT_7 where
            // item_id in (select item_id from B_SAVED_SET_ITEM where SAVED_SET_ID=3) order by
            // item_id.
            String queryStr = new StringBuilder("select item_id from B_SNAPSHOT_").append(masterRepositoryObj.getMasterRepository().getRepositoryId()).toString();
            if (savedSetId != null)
            { // items in saved set only
                queryStr = queryStr + " where item_id in (select item_id from B_SAVED_SET_ITEM where SAVED_SET_ID=" + savedSetId + ")";
            }
            queryStr = queryStr + " order by item_id";
            ItemIdPager pager = new ItemIdPager(conn, queryStr, PAGE_SIZE, jobId);
            logger.log(java.util.logging.Level.INFO, "update all query : " + queryStr);
            pager.executeQuery();
            // startRow and endRow only feed the progress log; the pager keeps its own position.
            // With PAGE_SIZE 50, after batch 1 startRow becomes 51 and endRow 100.
            int startRow = 1;
            int endRow = PAGE_SIZE;
            long batchId = 0L;
            int fetchCount = 0;
            boolean done = false;
            logger.log(java.util.logging.Level.FINE, "Start loop through batches");
            JobsFacade jobsFacade = JobsFacade.getNewInstance();
            //fields needed for JMS process
            jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
            while (!done)
            {
                //send JMS message of one page of items at a time
                ArrayList<Long> itemIdList = pager.getNextPage();
                // An empty page is the normal end of the loop; the only other way out is an abort.
                fetchCount = itemIdList.size();
                if (fetchCount == 0)
                {
                    done = true;
                    logger.log(java.util.logging.Level.FINE, "no more item to process.");
                }
                else
                {
                    logger.log(java.util.logging.Level.FINE, "loop startRow" + startRow);
                    
                    // Batch ids start at 1 and grow by one per page; the job id, batch id and item
                    // ids go into the message together with the constant 40.
                    batchId = batchId + 1;
                    //send output to logfile
                    catalogUtil.writeLog(this.logFileWriter, "Send notification of batchid=" + batchId);
                    //send JMS message
                    jobsFacade.sendBatchMessage(this.jobHistoryVO.getBjob().getJobId(), 40, new Long(batchId), itemIdList, this.bsession,
                            jmsConnectionCustomObj);
                    //flush log messages
                    catalogUtil.flushLog(logFileWriter, null);
                    //check if job being aborted
                    this.jobAborted = catalogUtil.jobAborted(this.jobHistoryVO, this.logFileWriter, this.jobAborted, this.bsession);
                    if (this.jobAborted)
                    {
                        this.jobSetting.abort(this.jobHistoryVO.getBjob().getJobId());
                        logger.log(java.util.logging.Level.FINE, "Job " + this.jobHistoryVO.getBjob().getJobId() + " aborted.");
                        done = true;
                    }
                    else
                    { //get the next set of items
                        startRow = endRow + 1;
                        endRow = endRow + PAGE_SIZE;

                        logger.log(java.util.logging.Level.FINE, "Processed " + batchId + " batches with " + startRow + " items out of " + totalItems + " items");
                    }
                }
            }
        }
        catch (CatalogException ce)
        {
            // failure in job thread, log it
            if (jobHistoryVO != null)
            {
                // A CatalogException keeps its own message key and is rethrown unchanged after the
                // job history is marked as error and saved; the failure is also written to the job
                // log file.
                jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ERROR);
                catalogUtil.updateJobHistoryStatus(jobHistoryVO, null, null, bsession);
            }
            logger.severe(env.getMessageByLocale("catalog.create.codeset.failed", bsession) + ": " + ce.getMessage());
            noError = false;
            catalogUtil.writeLog(this.logFileWriter, env.getMessageByLocale("catalog.create.codeset.failed", bsession) + "  EXCEPTION: " + ce.getMessage());
            throw ce;
        }
        catch (Exception ex)
        {
            // failure in job thread, log it
            if (jobHistoryVO != null)
            {
                jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ERROR);
                catalogUtil.updateJobHistoryStatus(jobHistoryVO, null, null, bsession);
            }
            // Any other exception is logged with its stack trace and wrapped in a CatalogException
            // under the generic failed key, keeping the cause.
            logger.severe(env.getMessageByLocale("catalog.create.codeset.failed", bsession), ex);
            noError = false;
            catalogUtil.writeLog(this.logFileWriter, env.getMessageByLocale("catalog.create.codeset.failed", bsession) + "  EXCEPTION: " + ex.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.create.codeset.failed", vargs, ex, this.bsession);
        }
        finally
        {
            // Cleanup closes the JMS connection, then the pooled connection, then the thread
            // connection. Each close swallows its own failure so the end line is still written and
            // the log closed.
            if (jmsConnectionCustomObj != null)
            {
                try
                {
                    JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
                }
                catch (Exception e)
                {
                }
            }

            try
            {
                if (pooledConn != null)
                    pooledConn.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {
            }

            catalogUtil.writeLog(this.logFileWriter, "");
            // When the code set never loaded, the end message shows the id instead of the name,
            // and that id is null if parsing failed.
            catalogUtil.writeLog(this.logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.create.codeset.end", bsession), (codeSet == null ? codeSetId : codeSet.getName()), Calendar.getInstance().getTime()));
            catalogUtil.closeLog(this.logFileWriter);
        }
        logger.log(java.util.logging.Level.INFO, "Exit");
        // False only when an abort was seen before any batch was sent; every failure path throws
        // instead.
        return noError;
    }

    /**
     * Worker entry point for one page of item ids sent by the job method. It depends on the
     * settings stored under jobId by that method. It returns false without work when the job is
     * unknown, aborted or already in error, throws when a required setting is missing, and
     * otherwise stores hierarchy rows for the page.
     */
    public boolean createCodeSetMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException
    {
        logger.log(java.util.logging.Level.INFO, "Enter batchId = " + batchId);
        boolean result = true;
        // there is nothing to process, return immediately with no error
        if (itemIdList == null || itemIdList.size() == 0)
        {
            // A null or empty page counts as success and does not touch the shared flags.
            return result;
        }
        // A null flag means no settings exist for this job id; it is treated like an aborted job,
        // so the batch does nothing.
        Boolean hasAborted = this.jobSetting.isAborted(jobId);
        // job aborted already, return without processing it.
        if (hasAborted == null || hasAborted)
        {
            return false;
        }
        Boolean inError = this.jobSetting.isInError(jobId);
        // job in error already, return without processing it.
        if (inError == null || inError)
        {
            return false;
        }

        //get repository from jobSetting for jobId
        MasterRepositoryObject repoObj = this.jobSetting.getRepObj(jobId);
        if (repoObj == null)
        {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.batch.repo.null", vargs, this.bsession);
        }

        //get hierarchy Repository Object from jobSetting for jobId
        MasterRepositoryObject hierarchyRepObj = this.jobSetting.getHierarchyRepoObj(jobId);
        if (hierarchyRepObj == null)
        {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.batch.hierarchy.repo.null", vargs, this.bsession);
        }
        //get code set from jobSetting for jobId
        BcodeSet codeSet = this.jobSetting.getCodeSet(jobId);
        if (codeSet == null)
        {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.batch.codeset.null", vargs, this.bsession);
        }
        //get levelMap from jobSetting for jobId
        TreeMap<Long, BcodeSetLevel> levelMap = this.jobSetting.getLevelMap(jobId);

        //get hierarchy link from jobSetting for jobId
        BlinkRelationship hierarchyLink = this.jobSetting.getHierarchyLink(jobId);
        if (hierarchyLink == null)
        {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.batch.hierarchy.null", vargs, this.bsession);
        }
        CustomDbConnection customConnection = null;
        try
        {
            // This worker instance takes the job history from the shared settings; the catch
            // blocks below depend on it.
            this.jobHistoryVO = this.jobSetting.getJobHistoryVO(jobId);
            // get database connection - may be a connection already generated in this thread or a new from pool.
            // at end of process thread, check if connection local (thread owned). If so, close it. (returns to pool)
            customConnection = new CustomDbConnection();
            // if database does no exist, connection below will failed.
            customConnection.getConnection();

            // Read again after the connection is obtained, because the job thread or another batch
            // may have set the abort flag meanwhile.
            hasAborted = this.jobSetting.isAborted(jobId);
            if (hasAborted == null || hasAborted)
            {
                return false;
            }
            //check if job being aborted
            this.jobAborted = catalogUtil.jobAborted(this.jobHistoryVO, this.logFileWriter, this.jobAborted, this.bsession);
            if (this.jobAborted)
            {
                this.jobSetting.abort(this.jobHistoryVO.getBjob().getJobId());
                return false;
            }

            populateHierarchyRepo(jobId, repoObj, codeSet, levelMap, itemIdList, this.jobSetting);
        }
        catch (CatalogException ex)
        {
            // A CatalogException flags the job as in error for the remaining batches, records
            // SYNC_JOB_ERROR in the job history and is rethrown wrapped under
            // catalog.error.create.codeset.
            logger.log(java.util.logging.Level.SEVERE, env.getMessageByLocale("catalog.create.codeset.failed", bsession) + ex.getMessage());
            this.jobSetting.inError(this.jobHistoryVO.getBjob().getJobId());
            this.jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
            catalogUtil.updateJobHistoryStatus(this.jobHistoryVO, null, null, this.bsession);
            result = false;
            catalogUtil.writeLog(this.logFileWriter, env.getMessageByLocale("catalog.create.codeset.failed", bsession));
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset", vargs, ex, this.bsession);
        }
        catch (Exception ex)
        {
            // Other exceptions only set the shared error flag, without a job history status
            // update, before being wrapped the same way.
            logger.log(java.util.logging.Level.SEVERE, env.getMessageByLocale("catalog.create.codeset.failed", bsession) + ex.getMessage());
            this.jobSetting.inError(this.jobHistoryVO.getBjob().getJobId());
            result = false;
            catalogUtil.writeLog(this.logFileWriter, env.getMessageByLocale("catalog.create.codeset.failed", bsession));
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset", vargs, ex, this.bsession);
        }
        finally
        {
            try
            {
                // The thread's connection is released if this call owned it; a failure while
                // closing it is rethrown as a CatalogException.
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset", vargs, e, this.bsession);
            }
            logger.log(java.util.logging.Level.INFO, "Exit batchId=" + batchId);
        }
        return result;
    }

    /**
     * Reads the level columns and primary keys of the given source items from the snapshot table
     * and, for each item whose first level is not blank, stores one delimited code as a taxonomy
     * sequence under the code set name. levelMap must already be filled by populateCodeSet, since
     * its order decides both the selected columns and the order of the code parts.
     */
    private void populateHierarchyRepo(Long jobId, MasterRepositoryObject repoObj, BcodeSet codeSet, TreeMap<Long, BcodeSetLevel> levelMap, ArrayList<Long> itemIdList,
            CreateCodeSetJobSetting jobSetting) throws Exception
    {
        // get join key
        BlinkRelationship hierarchyLink = jobSetting.getHierarchyLink(jobId);
        // At least one join condition is required, and only the first one in iteration order is
        // used.
        if (hierarchyLink.getBlinkJoinConditions() == null || hierarchyLink.getBlinkJoinConditions().size() == 0)
        {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.batch.hierarchy.join.null", vargs, this.bsession);
        }
        BlinkJoinCondition joinCondition = hierarchyLink.getBlinkJoinConditions().iterator().next();
        if (joinCondition == null || joinCondition.getBformatAttrByParentFormatAttrId() == null || joinCondition.getBformatAttrByChildFormatAttrId() == null)
        {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.create.codeset.batch.hierarchy.join.null", vargs, this.bsession);
        }

        // set query key
        String joinKey = "F_" + joinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId();
        // set query string
        String sql = "select " + joinKey;
        // Level columns are appended in ascending level number: levels 1 and 2 on attributes 20
        // and 21 give select F_12,F_20,F_21 followed by the five pk columns.
        Iterator<BcodeSetLevel> iter = levelMap.values().iterator();
        while (iter.hasNext())
        {
            BcodeSetLevel level = iter.next();
            sql = sql + ",F_" + level.getBformatAttr().getFormatAttrId();
        }
        // add repository pk
        sql = sql + ",pk_col_1,pk_col_2,pk_col_3,pk_col_4,pk_col_5";
        sql = sql + " from B_SNAPSHOT_" + repoObj.getMasterRepository().getRepositoryId() + " s, B_MASTER_REPOSITORY_ITEM mi where s.item_Id=mi.item_id";
        sql = sql + " and s.item_id in (";
        // Ids are joined with commas, so [5, 9] becomes in (5,9); the batch method returns early
        // on an empty list, which would otherwise produce in ().
        String idStr = "";
        Iterator<Long> iterI = itemIdList.iterator();
        while (iterI.hasNext())
        {
            Long itemId = iterI.next();
            if (idStr.length() != 0)
                idStr = idStr + ",";
            idStr = idStr + itemId;
        }
        sql = sql + idStr + ")";

        CustomDbConnection customConnection = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            // get database connection - may be a connection already generated in this thread or a new from pool.
            // at end of process thread, check if connection local (thread owned). If so, close it. (returns to pool)
            customConnection = new CustomDbConnection();
            // if database does no exist, connection below will failed.
            Connection conn = customConnection.getConnection();
            pst = conn.prepareStatement(sql);
            rs = pst.executeQuery();
            // Prepared once for the hierarchy repository with duplicate checking turned off; its
            // item id is cleared at the start of each row.
            CustomRepositoryItem item = new CustomRepositoryItem();
            item.setRepositoryId(jobSetting.getHierarchyRepoObj(jobId).getMasterRepository().getRepositoryId());
            item.setMasterDetailObject(jobSetting.getHierarchyRepoDetailObj(jobId));
            item.setPerformDuplicateItemCheck(false);
            while (rs.next())
            {
                // create the code
                String codeDetail = "";
                // reset item id
                item.setItemId(null);

                // Builds the code from the level values in ascending level order and stops at the
                // first null or blank value. With the default delimiter and values A, B, blank, D
                // the code is A.B; when the first level is blank, the row stores nothing.
                iter = levelMap.values().iterator();
                while (iter.hasNext())
                {
                    String textValue = null;
                    BcodeSetLevel level = iter.next();
                    BformatAttr formatAttr = level.getBformatAttr();
                    String dataType = formatAttr.getDataType();
                    String attrName = "F_" + formatAttr.getFormatAttrId();
                    // DATE must match exactly; any other type containing TIME, such as DATETIME or
                    // TIMESTAMP, takes the next branch and keeps the time of day.
                    if (dataType.equalsIgnoreCase("DATE"))
                    {
                        java.sql.Timestamp timeStampVal = rs.getTimestamp(attrName);
                        if (timeStampVal != null)
                        {
                            textValue = formatDate.format(timeStampVal);
                        }
                        else
                        {
                            textValue = null;
                        }
                    }
                    else if (dataType.toUpperCase().indexOf("TIME") >= 0)
                    {
                        java.sql.Timestamp timeStampVal = rs.getTimestamp(attrName);
                        if (timeStampVal != null)
                        {
                            textValue = formatDateTime.format(timeStampVal);
                        }
                        else
                        {
                            textValue = null;
                        }
                    }
                    else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("CURRENCY"))
                    {
                        // getDouble returns 0 for SQL NULL, so wasNull is what turns a missing
                        // number into an empty string, which the blank check below treats as the
                        // end of the code.
                        double doubleVal = rs.getDouble(attrName);
                        if (!rs.wasNull())
                        {
                            textValue = String.valueOf(doubleVal);
                            // The plain double text, for example 12.5, is passed through
                            // formatDecimalValue with the column name before it becomes part of
                            // the code.
                            textValue = rif_.formatDecimalValue(attrName, textValue);
                        }
                        else
                        {
                            textValue = "";
                        }
                    }
                    else if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("BOOLEAN"))
                    {
                        // As with decimals, wasNull separates a stored 0 from SQL NULL, because
                        // getInt and getLong return 0 for both.
                        int intVal = rs.getInt(attrName);
                        if (!rs.wasNull())
                        {
                            textValue = String.valueOf(intVal);
                        }
                        else
                        {
                            textValue = "";
                        }
                    }
                    else if (dataType.equalsIgnoreCase("BIGINT"))
                    {
                        // create text
                        long longVal = rs.getLong(attrName);
                        if (!rs.wasNull())
                        {
                            textValue = String.valueOf(longVal);
                        }
                        else
                        {
                            textValue = "";
                        }
                    }
                    else
                    {// create text
                        // Any other type is read as text, and a NULL stays null, which ends the
                        // code.
                        textValue = rs.getString(attrName);
                    }
                    if (textValue == null || textValue.trim().length() == 0)
                    {// no code
                        break;
                    }
                    // The delimiter goes only between parts and defaults to a dot when the code
                    // set has none.
                    if (codeDetail.length() != 0)
                        codeDetail = codeDetail + (codeSet.getDelimiter() == null ? "." : codeSet.getDelimiter());
                    codeDetail = codeDetail + textValue;
                }
                // Each stored row carries the five primary key columns of its source item, one
                // sequence object per call; the trailing 4L and 1 are passed to
                // storeProductTaxonomySequence as they are.
                if (codeDetail.length() != 0)
                {
                    // save it
                    CustomProductSequenceObject prodSeqObj = new CustomProductSequenceObject();
                    prodSeqObj.setProductPk1Value(rs.getString("pk_col_1"));
                    prodSeqObj.setProductPk2Value(rs.getString("pk_col_2"));
                    prodSeqObj.setProductPk3Value(rs.getString("pk_col_3"));
                    prodSeqObj.setProductPk4Value(rs.getString("pk_col_4"));
                    prodSeqObj.setProductPk5Value(rs.getString("pk_col_5"));
                    List<CustomProductSequenceObject> customProductSequenceList = new ArrayList<CustomProductSequenceObject>();
                    customProductSequenceList.add(prodSeqObj);
                    rif_.storeProductTaxonomySequence(this.bsession, repoObj, codeSet.getName(), codeDetail, customProductSequenceList, null, 4L, 1);
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are rethrown as they are, so the batch method's catch blocks decide how to
            // record them.
            throw ex;
        }
        finally
        {
            try
            {
                // The result set, the statement and then the connection are closed in that order,
                // each failure ignored so the others still close.
                if (rs != null)
                    rs.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (pst != null)
                    pst.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Prepares a code set for rebuilding: it optionally clears the old details and hierarchy rows,
     * fills the caller's levelMap with levels that have a format attribute, and writes code set
     * details for each level depth. The source and hierarchy repositories must already be in the
     * job settings.
     */
    private void populateCodeSet(Long jobId, BcodeSet codeSet, Long savedSetId, boolean refreshCodeSet, TreeMap<Long, BcodeSetLevel> levelMap, CreateCodeSetJobSetting setting) throws Exception
    {
        // A null code set does nothing and leaves levelMap empty.
        if (codeSet == null)
            return;

        MasterRepositoryObject masterRepositoryObj = setting.getRepObj(jobId);
        if (masterRepositoryObj == null)
            throw new Exception("Repository not defined as source for code set " + codeSet);

        MasterRepositoryObject hierarchyRepoObj = setting.getHierarchyRepoObj(jobId);
        if (hierarchyRepoObj == null)
            throw new Exception("Hieratchy repository not defined for repository " + masterRepositoryObj.getMasterRepository().getName());

        // The refresh runs before the levels are validated, so a code set without levels is
        // cleared and then fails. Hierarchy rows are deleted where the taxonomy name column equals
        // the code set name; a name such as Men's Wear becomes the literal 'Men''s Wear', and
        // 10000 is passed to the delete helper as is.
        if (refreshCodeSet)
        {
            // delete existing code set details
            profilef_.deleteCodeSetDetails(codeSet.getCodeSetId(), this.bsession);
            // delete existing code set hierarchy
            // get taxonomy name attr
            BformatAttr taxoNameAttr = setting.getHierarchyNameAttr(jobId);
            if (taxoNameAttr == null)
                throw new Exception("Repository " + hierarchyRepoObj.getMasterRepository().getName() + " does not have a taxonomy name attribute defined.");
            // create where clause, quotes in the name are escaped for the SQL literal
            String sql = " where F_" + taxoNameAttr.getFormatAttrId() + "='" + String.valueOf(codeSet.getName()).replace("'", "''") + "'";
            DataAccessHelper.deleteItemEfficiently(hierarchyRepoObj.getMasterRepository(), 10000, sql, false);
        }
        // get all level format attribute and create code set details
        if (codeSet.getBcodeSetLevels() == null || codeSet.getBcodeSetLevels().size() == 0)
        {
            throw new Exception("No code set level is define for code set " + codeSet.getName());
        }
        // add level to tree map
        Iterator<BcodeSetLevel> iter = codeSet.getBcodeSetLevels().iterator();
        while (iter.hasNext())
        {
            BcodeSetLevel level = iter.next();
            // Levels without a format attribute are dropped, and levels sharing a level number
            // overwrite each other, so the last one iterated is kept.
            if (level.getBformatAttr() != null)
            {
                levelMap.put(level.getLevelNum(), level);
            }
        }

        if (levelMap.size() == 0)
            throw new Exception("No format attribute defined in code set level for code set " + codeSet.getName());
        ArrayList<BformatAttr> attrList = new ArrayList<BformatAttr>();
        // attrList grows by one attribute per level and createCodeSetDetail runs after each
        // addition, so levels 1 to 3 on attributes 20, 21 and 22 produce details for [20], [20,
        // 21] and [20, 21, 22], one pass per depth.
        iter = levelMap.values().iterator();
        while (iter.hasNext())
        {
            BcodeSetLevel level = iter.next();
            if (level.getBformatAttr() == null)
                continue;
            attrList.add(level.getBformatAttr());
            createCodeSetDetail(codeSet, masterRepositoryObj.getMasterRepository().getRepositoryId(), attrList, savedSetId);
        }
    }

    /**
     * Builds the grouped select for one level depth, where the last attribute in attrList is the
     * level being written and the earlier ones form its parent code, then stores the results page
     * by page.
     */
    private void createCodeSetDetail(BcodeSet codeSet, Long repoId, ArrayList<BformatAttr> attrList, Long savedSetId) throws Exception
    {
        if (attrList == null || attrList.size() == 0)
            return;
        // generate sql
        String sql = "";
        String parentCode = null;
        String description = "";
        String whereClause = "";
        String groupBy = "";
        Iterator<BformatAttr> iter = attrList.iterator();
        while (iter.hasNext())
        {
            BformatAttr fmtAttr = iter.next();
            // Before the next attribute is appended, the expression built so far becomes
            // parentCode, so parentCode is always the code of the level above; the delimiter is
            // escaped for the SQL literal by doubling its quotes.
            if (sql.length() != 0)
            {
                parentCode = sql;
                sql = sql + "+'" + (codeSet.getDelimiter() == null ? "." : codeSet.getDelimiter()).replace("'", "''") + "'+";
            }
            description = "F_" + fmtAttr.getFormatAttrId();

            // A null data type or VARCHAR is used directly; any other type is cast to varchar so
            // that + concatenates text instead of adding numbers.
            if (fmtAttr.getDataType() == null || fmtAttr.getDataType().equals("VARCHAR"))
                sql = sql + description;
            else
                sql = sql + "cast (" + description + " as varchar)";
            // add where clause
            if (whereClause.length() != 0)
                whereClause = whereClause + " and ";
            // Every level column must be non-null, so only complete prefixes form details, and
            // grouping by all of them gives one row per distinct prefix.
            whereClause = whereClause + "F_" + fmtAttr.getFormatAttrId() + " is not null";

            // add group by
            if (groupBy.length() != 0)
                groupBy = groupBy + ", ";
            groupBy = groupBy + "F_" + fmtAttr.getFormatAttrId();
        }
        // update where clause
        if (whereClause.length() != 0 && savedSetId != null)
        {
            // The saved set filter adds a placeholder that is bound before the row-number bound in
            // the paged query; whereClause is never empty here because attrList has at least one
            // attribute.
            whereClause = whereClause + " and item_id in (select item_id from B_SAVED_SET_ITEM where SAVED_SET_ID=?)";
        }
        // For [F_10, F_20] where F_20 is not VARCHAR, this gives parentCode=F_10, description=F_20
        // and detailCode=F_10+'.'+cast (F_20 as varchar). The where clause is F_10 is not null and
        // F_20 is not null, and the rows are grouped by F_10, F_20. Codes here are joined with the
        // code set delimiter, shown here as '.'.
        sql = "SELECT " + "parentCode=" + (parentCode == null ? "null" : parentCode) + ", description=" + description + ", " + "detailCode=" + sql + " from " + "B_SNAPSHOT_" + repoId
                + " where " + whereClause + " group by " + groupBy;
        // Pages of 4000 rows: 9000 distinct codes take pages of 4000, 4000 and 1000, stopping on
        // the short page, while exactly 8000 take a third call that returns 0.
        int startRow = 1;
        int endRow = MAX_ITEM_NUM_TO_FETCH;
        boolean loop = true;
        while (loop)
        {
            int detailNum = createCodeSetDetail(codeSet, repoId, sql, savedSetId, startRow, endRow);
            if (detailNum == 0)
            {
                loop = false;
            }
            else
            {
                if (detailNum == MAX_ITEM_NUM_TO_FETCH)
                {
                    startRow = startRow + MAX_ITEM_NUM_TO_FETCH;
                    endRow = endRow + MAX_ITEM_NUM_TO_FETCH;
                    loop = true;
                }
                else
                {
                    loop = false;
                }
            }
        }
    }

    /**
     * Runs one page of the grouped select, turns each row into a BcodeSetDetail and stores the
     * page through profilef_. It returns the row count, which the caller compares with
     * MAX_ITEM_NUM_TO_FETCH to decide whether to fetch another page.
     */
    private int createCodeSetDetail(BcodeSet codeSet, Long repoId, String selectClause, Long savedSetId, int startRow, int endRow) throws Exception
    {
        HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> codeSetDetailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
        CustomDbConnection customConnection = null;
        try
        {
            // get database connection - may be a connection already generated in this thread or a new from pool.
            // at end of process thread, check if connection local (thread owned). If so, close it. (returns to pool)
            customConnection = new CustomDbConnection();
            // if database does no exist, connection below will failed.
            Connection conn = customConnection.getConnection();
            PreparedStatement pst = null;
            ResultSet rs = null;
            // build select clause
            String query = "SELECT * FROM ( SELECT TOP " + endRow + " " + "ROW_NUMBER() OVER (ORDER BY items.detailCode) AS Row, items.* from (" + selectClause
                    + ") items) tempTable WHERE  Row >=?";
            pst = conn.prepareStatement(query);
            if (savedSetId == null)
                pst.setInt(1, startRow);
            else
            {
                pst.setInt(1, savedSetId.intValue());
                pst.setInt(2, startRow);
            }
            rs = pst.executeQuery();
            // Each detail gets a temporary negative id in read order, -1, -2 and so on, restarting
            // at -1 on every page; details are map keys with null values, stored as
            // inactive-navigation, active entries.
            int count = -1;
            while (rs.next())
            {
                String parentCode = rs.getString("parentCode");
                String description = rs.getString("description");
                String detailCode = rs.getString("detailCode");
                BcodeSetDetail codeSetDetail = new BcodeSetDetail();
                codeSetDetail.setCode(detailCode);
                codeSetDetail.setParentCode(parentCode);
                codeSetDetail.setDescription(description);
                codeSetDetail.setCodeSetDetailId(new Long(count--));
                codeSetDetail.setNavigationElementInd(0L);
                codeSetDetail.setIsActiveInd(1L);
                codeSetDetailMap.put(codeSetDetail, null);
            }
            // An empty page skips the store, and the returned size drives the caller's paging
            // loop.
            if (codeSetDetailMap.size() != 0)
                profilef_.storeCodeSetDetail(codeSet, codeSetDetailMap, this.bsession);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception ex)
            {
            }
        }
        return codeSetDetailMap.size();
    }

    /**
     * Opens the job's log file for writing, appending when append is true. It returns null when
     * jobHistoryVO is unset or its log file name is empty; a file that can't be opened becomes a
     * CatalogException carrying the full path.
     */
    private java.io.PrintWriter createLogWriter(boolean append) throws CatalogException
    {
        logger.log(java.util.logging.Level.INFO, "Enter");
        java.io.PrintWriter writer = null;

        if (this.jobHistoryVO != null)
        {
            if (this.jobHistoryVO.getLogfile() != null && this.jobHistoryVO.getLogfile().length() > 0)
            {
                // initialize writer
                // use log path from configuration
                String logFileFullPath = FileUtility.getValidPathString(env.getConfig("codeSet.log.path")) + this.jobHistoryVO.getLogfile();
                logger.log(java.util.logging.Level.INFO, "LogFile path:" + logFileFullPath);
                try
                {
                    java.io.FileOutputStream out = new java.io.FileOutputStream(logFileFullPath, append);
                    writer = new java.io.PrintWriter(new java.io.BufferedWriter(new java.io.OutputStreamWriter(out)), true);
                }
                catch (IOException ioe)
                {
                    Object[] vargs = new Object[] { logFileFullPath };
                    throw new CatalogException(CATALOG_CREATE_CODE_SET_COMPONENT, "catalog.error.setLogFile", vargs, ioe, this.bsession);
                }
            }
        }
        logger.log(java.util.logging.Level.INFO, "Exit");
        return writer;
    }


}
