/*
 * Withdraws the items of a master repository whose discontinued or cancelled date attributes match
 * a search against today's date, in three stages. withdrawMultiThreadJob builds that search, reads
 * matching item ids one page at a time and sends each page as a numbered batch message over one
 * JMS connection. withdrawMultiThreadBatch handles one batch: it changes each item's record state
 * and records a batch item state row. withdrawFinalizeMultiThread maps the job history status to a
 * final one, writes the summary and closes the log. The stages share the job history, master
 * repository and log writer through WithdrawJobSetting, keyed by job id, so the job stage must
 * register the job before any batch or finalize call can find it.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.WithdrawJobSetting;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

/**
 * Holds per-stage state in instance fields, so one instance serves one stage call at a time. The
 * facades and settings are static and shared by every instance.
 */
public class CatalogWithdrawEngine
{

    /**
     * Component key passed to every CatalogException thrown by this class.
     */
    protected static final String CATALOG_WITHDRAW_COMPONENT = "catalog.withdraw";

    protected Locale locale = Locale.US;

    /**
     * Charset for the job log file, defaulting to US-ASCII when unset. createLogWriter falls back
     * to UTF-8 if the JVM rejects this name.
     */
    protected String encoding = EnvironmentManager.getInstance()
        .getConfig("default.encoding", "US-ASCII");

    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    /**
     * Directory prefix for job log files. createLogWriter joins it to the history's log file name.
     */
    protected static String logPath = env.getConfig("syncIn.output.path");

    /**
     * Rows per query page, and so the largest possible batch; defaults to 50. It is parsed once at
     * class load, so a non-numeric setting makes class initialization fail.
     */
    protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();

    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();

    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();

    protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

    protected static UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();

    protected static JobsFacade jobsFacade = JobsFacade.getInstance();

    /**
     * Checked before each item in withdrawMultiThreadBatch; when true the batch returns false at
     * once.
     */
    protected boolean abortFlag = false;

    /**
     * The job history this instance works on. The job stage uses the caller's object, the batch
     * stage takes it from WithdrawJobSetting, and updateJobHistoryStatus replaces it with whatever
     * the store returns.
     */
    protected BjobHistory jobHistoryVO;

    protected Bsession bsession;

    /**
     * Null until a stage loads it; getRepositoryName returns an empty string while it is null.
     */
    protected MasterRepositoryObject masterRepository = null;

    /**
     * May stay null when the history has no log file name; writeLog, flushLog and closeLog all
     * skip a null writer. The job stage opens it and WithdrawJobSetting hands the same writer to
     * the batch and finalize stages.
     */
    protected PrintWriter logFileWriter = null;

    /**
     * Static, so storeJobHistory calls from all instances run one at a time.
     */
    private static final Object historyLock = new Object();

    public CatalogWithdrawEngine(Bsession session)
    {
        // The session is used for messages, abort checks and history storage; the batch stage uses
        // its own session parameter for most other calls.
        this.bsession = session;
    }

    /*
     * Withdraw method for multi-threaded job process
     * 
     * @param jobHistory the job details
     * 
     * @return true if the item batches were dispatched for processing, false otherwise
     */
    public boolean withdrawMultiThreadJob(BjobHistory jobHistory)
            throws CatalogException {
        // Validation runs before the try block, so a missing job or job id throws without opening
        // a log or writing any history.
        logger.log(Level.INFO, "Enter");
        JMSConnectionCustomObj jmsConnectionCustomObj = null;
        boolean result = true;
        long jobStartTime = System.currentTimeMillis();
        if ((jobHistory == null) || (jobHistory.getBjob() == null)
                || (jobHistory.getBjob().getJobId() == null)) {
            result = false;
            Object[] vargs = {};
            throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                    "catalog.error.withdraw", vargs, this.bsession);
        }
        try {
            Bjob job = jobHistory.getBjob();
            // Kept in the field because checkAbortStatus and updateJobHistoryStatus read the job
            // id and history from it. The RUNNING status is only stored later, by an abort exit or
            // once items are found.
            this.jobHistoryVO = jobHistory;
            this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_RUNNING);
            // This abort exit stores the history with the abort attempt status.
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ABORT_ATTEMPT);
                updateJobHistoryStatus();
                return false;
            }
            logger.log(Level.FINE, "Initialize withdraw job settings");
            // Loaded before the start message so getRepositoryName can put the repository name in
            // it.
            this.masterRepository = repositoryFacade
                    .getMasterRepository(this.jobHistoryVO.getBjob()
                            .getBmasterRepository().getMasterRepositoryId(),
                            this.bsession);
            // Open the log file for this job
            this.logFileWriter = createLogWriter(true);
            // Perform any setup required prior to withdrawing
            initializeWithdrawSettings();
            // Store the jobID and job history VO to the job setting manager with synchronization.
            // All the values are saved to the job setting manger. 
            WithdrawJobSetting.getInstance().setWithdrawJobSetting(
                    this.jobHistoryVO.getBjob().getJobId(), this.jobHistoryVO,
                    this.masterRepository, this.logFileWriter);
            logger.log(
                    Level.INFO,
                    MessageHelper.formatMessage(env.getMessageByLocale(
                            "catalog.withdraw.start", this.bsession), Calendar
                            .getInstance().getTime(), getRepositoryName()));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                    "catalog.withdraw.start", this.bsession), Calendar
                    .getInstance().getTime(), getRepositoryName()));
            logger.log(Level.INFO, "Check Job Type ");
            // BJOB row found, examine job type
            // Always WithdrawType
            logger.log(Level.INFO, "Begin Withdraw for : " + getRepositoryName());
            // repoType is fixed at 0 here, so repoTypeMaster stays true and is only used in the
            // log line below.
            Long repositoryId = null;
            int repoType = 1;
            repositoryId = job.getBmasterRepository().getMasterRepositoryId();
            repoType = 0;

            boolean repoTypeMaster = true;
            if (repoType == 1)
            {
                repoTypeMaster = false;
            }
            // The repository's profile is the source of the two date format attributes looked up
            // below.
            Bprofile bProfile = this.masterRepository.getMasterRepository().getBprofile();
            logger.log(Level.FINE, "profileId = " + bProfile.getProfileId() + " repoTypeMaster=" + repoTypeMaster);
            // Search through bformat_attr table to get all discontinued date formatattr for that profileId and format 
            // Build new search condition
            BtextSearchConfig textSearchConfig = new BtextSearchConfig();
            Set<BtextSearchConfigAttr> searchConfigAttrSet =
                    new HashSet<BtextSearchConfigAttr>();
            textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
            textSearchConfig.setAndOrInd(new Long(1));
            textSearchConfig.setAdvancedInd(new Long(0));
            // Both date attributes must be relational columns of the repository, otherwise the withdraw fails.
            BformatAttr discontinuedAttr = ProfileFacade.getInstance()
                    .getFormatAttr(EPIMConstants.ATTR_DISCONTINUED_DATE, bProfile.getProfileId(),
                            this.bsession);
            BformatAttr cancelledAttr = ProfileFacade.getInstance()
                    .getFormatAttr(EPIMConstants.ATTR_CANCELLED_DATE, bProfile.getProfileId(),
                            this.bsession);
            // Returns null when both attributes are relational columns, otherwise their names
            // joined by ", ". The throw below lands in this method's own CatalogException catch,
            // which logs, closes the log and rethrows it as the cause of a catalog.error.withdraw
            // exception.
            String invalidCols = checkForRelationalAttrs(discontinuedAttr, cancelledAttr, repositoryId,
                    this.bsession);
            if (invalidCols != null)
            {
                result = false;
                Object[] vargs = {invalidCols};
                throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                        "repository.data.facade.error.withdrawItemInvalidCol", vargs, this.bsession);
            }
            String currentDateString = DateUtility.getCurrentDate();
            // Gives each in-memory search attribute a distinct id: the first one added gets 0, the
            // second -1.
            int fakeId = 0;
            if (discontinuedAttr != null)
            {
                BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
                searchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId--));
                searchConfigAttr.setBformatAttr(discontinuedAttr);
                // Each date attribute is searched with type code 15 against today's date string
                // from DateUtility; an attribute missing from the profile adds no condition.
                searchConfigAttr.setSearchTypeCode(new Long(15L));
                searchConfigAttr.setDefaultValue(currentDateString);
                searchConfigAttrSet.add(searchConfigAttr);
            }
            if (cancelledAttr != null)
            {
                BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
                searchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId--));
                searchConfigAttr.setBformatAttr(cancelledAttr);
                searchConfigAttr.setSearchTypeCode(new Long(15L));
                searchConfigAttr.setDefaultValue(currentDateString);
                searchConfigAttrSet.add(searchConfigAttr);
            }
            // Second abort check, after the search is built and before the first query.
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ABORT_ATTEMPT);
                updateJobHistoryStatus();
                return false;
            }
            // Rows are 1-based and inclusive, so with the default size the first page is rows 1 to
            // 50.
            int startRow = 1;
            int endRow = PAGE_SIZE;
            logger.log(Level.FINE, "Query data from startRow = " + startRow
                + " to endRow = " + endRow);
            // The first page also gives totalRows, which bounds the batch loop.
            CustomRepositoryItemList repoList = 
                    repositoryDataFacade.getWithdrawnItemIdList(this.masterRepository, textSearchConfig,
                            startRow, endRow, this.bsession);
            long batchId = 0;
            // Third abort check, after the first query and before any batch is sent.
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ABORT_ATTEMPT);
                updateJobHistoryStatus();
                return false;
            }
            // A null list, a null total or a zero total skips batching and completes the job in
            // the else branch.
            if ((repoList != null) && (repoList.getTotalRows() != null)
                    && (repoList.getTotalRows() > 0))
            {
                // The total is stored in the history before any batch message is sent.
                this.jobHistoryVO.setTotalItems(repoList.getTotalRows());
                long totalItems = repoList.getTotalRows().longValue();
                logger.log(Level.INFO,
                    "totalItems = " + this.jobHistoryVO.getTotalItems());
                updateJobHistoryStatus();
                // Store the jobID and job history VO to the job setting manager with synchronization.
                // All the values are saved to the job setting manger.
                logger.log(Level.INFO, "Store withdraw job settings");
                WithdrawJobSetting.getInstance().setWithdrawJobSetting(
                        this.jobHistoryVO.getBjob().getJobId(),
                        this.jobHistoryVO, 
                        this.masterRepository, 
                        this.logFileWriter);
                // Loop through the data sending chunks of items off for processing in a each batch
                logger.log(Level.FINE, "Start loop through batches");
                // set the connection up be reused in sendBatchMessage
                jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
                // Trace with 120 items and a page size of 50: pages start at rows 1, 51 and 101,
                // giving batches 1 to 3. startRow then becomes 151, which is past 120, so the loop
                // ends. A null page also ends it early.
                while ((repoList != null) && (startRow <= totalItems))
                {
                    logger.log(Level.FINE, "loop startRow" + startRow);
                    ArrayList<Long> itemList = repoList.getItemsIdList();
                    // A null id list sends nothing but still moves to the next page. batchId rises
                    // only when a batch is sent, so batch ids stay consecutive.
                    if (itemList != null)
                    {
                        batchId++;
                        logger.log(Level.FINE, "Send notification of batchid = " + batchId);
                        // Job id and batch id travel with the item ids to the batch stage. The
                        // code 15 is passed as-is, and the shared connection is reused for every
                        // batch.
                        JobsFacade.getInstance().sendBatchMessage(this.jobHistoryVO.getBjob().getJobId(), 
                                15,
                                new Long(batchId), itemList, this.bsession, jmsConnectionCustomObj);
                    }
                    // Marking the job aborted in WithdrawJobSetting makes queued batches stop at
                    // their isAborted checks. The method returns true because batches were already
                    // sent, and the finally block still closes the JMS connection.
                    if (checkAbortStatus()) {
                        // abort cancel all batch jobs set to run
                        WithdrawJobSetting.getInstance().abort(
                                this.jobHistoryVO.getBjob().getJobId());
                        logger.log(Level.INFO, "close cursor");
                        return true;
                    }
                    // Flush the logfile before querying next 
                    flushLog();

                    // Moves the window forward one page, for example from 1 to 50 to 51 to 100.
                    startRow = endRow + 1;
                    endRow = endRow + PAGE_SIZE;
                    logger.log(
                        Level.FINE,
                        "Processed " + batchId + " batches with " + startRow
                            + " items out of " + totalItems + " items");
                    /*
                     * Query next range of data
                     */
                    logger.log(Level.FINE, "Query data from startRow = " + startRow
                        + " to endRow = " + endRow);
                    // A null result here ends the loop at its next test.
                    repoList = 
                            repositoryDataFacade.getWithdrawnItemIdList(this.masterRepository, textSearchConfig,
                                    startRow, endRow, this.bsession);
                    logger.log(Level.FINE, "Loop to startRow = " + startRow);
                } //End loop
                logger.log(Level.FINE, "Loop end at startRow = " + startRow);
                logger.log(Level.FINE, "flush log");
                // The summary gives the current time, the number of batches sent and the elapsed
                // milliseconds since the job started.
                logger.log(
                        Level.INFO,
                        MessageHelper.formatMessage(env.getMessageByLocale(
                                "catalog.batch.initialized", this.bsession),
                                Calendar.getInstance().getTime(), String
                                        .valueOf(batchId), String
                                        .valueOf(System.currentTimeMillis()
                                                - jobStartTime)));
                writeLog(MessageHelper
                        .formatMessage(env.getMessageByLocale(
                                "catalog.batch.initialized", this.bsession),
                                Calendar.getInstance().getTime(), String
                                        .valueOf(batchId), String
                                        .valueOf(System.currentTimeMillis()
                                                - jobStartTime)));
                flushLog();
            }
            else
            {
                // With nothing to withdraw, the job is completed right here: zero updates, success
                // and count lines in the log, history stored and log closed.
                this.jobHistoryVO.setNumItemUpdates(new Long(0));
                this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_COMPLETED);
                writeLog(env.getMessageByLocale("catalog.withdraw.success",
                        this.bsession));
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.withdraw.processed", this.bsession), String
                        .valueOf(this.jobHistoryVO.getProcessingCount()),
                        String.valueOf(this.jobHistoryVO.getTotalItems())));
                updateJobHistoryStatus();
                logger.log(Level.FINE, "flush log");
                flushLog();
                logger.log(Level.FINE, "close log");
                closeLog();
                // False tells the caller that no batches were sent.
                result = false;
            }
        }
        catch (CatalogException ex)
        {
            // jobHistoryVO is non-null here because validation ran before the try. The log is
            // closed before the wrapped exception is rethrown.
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.withdraw.failed",
                this.bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.withdraw.failed", this.bsession));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.withdraw.processed",
            this.bsession), String.valueOf(this.jobHistoryVO.getProcessingCount()), 
            String.valueOf(this.jobHistoryVO.getTotalItems())));
             closeLog();
            Object[] vargs = {};
            throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                    "catalog.error.withdraw", vargs, ex, this.bsession);
        }
        catch (Exception ex)
        {
            // Any other exception gets the same handling, wrapped in a CatalogException for the
            // caller.
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.withdraw.failed",
                this.bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.withdraw.failed", this.bsession));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.withdraw.processed",
            this.bsession), String.valueOf(this.jobHistoryVO.getProcessingCount()), 
            String.valueOf(this.jobHistoryVO.getTotalItems())));
            closeLog();
            Object[] vargs = {};
            throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                    "catalog.error.withdraw", vargs, ex, this.bsession);
        }
        finally
        {
            // Close errors are swallowed so they cannot hide the result or the exception already
            // on its way out.
            if (jmsConnectionCustomObj != null) {
                try {
                    JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
                } catch (Exception e) {}
            }   
        }
        logger.log(Level.INFO, "Exit");
        // True only when at least one page of matches was found and batching ran.
        return result;
    }
    
    /**
     * Scans the repository's relational column mappings once per attribute, stopping at the first
     * id match. It returns null when the mapping list is null. Example: discontinued is missing
     * and cancelled is found, so the result is the discontinued name; when both are missing, it is
     * "discontinuedName, cancelledName". A non-null list dereferences both attributes, so both
     * must then be non-null.
     */
    private static String checkForRelationalAttrs(BformatAttr discontinuedAttr, BformatAttr cancelledAttr, Long repoId, Bsession bsession) throws Exception
    {
        String invalidCols = null;
        boolean found = false;
        ArrayList<BrepositoryFmtAttrMapping> relationalAttrList = RepositoryFacade.getInstance().getMasterRepoRelationalColumnList(repoId, bsession);
        if (relationalAttrList != null)
        {
            Iterator<BrepositoryFmtAttrMapping> it = relationalAttrList.iterator();
            while (it.hasNext() && !found)
            {
                BrepositoryFmtAttrMapping rfam = it.next();
                BformatAttr fa = rfam.getBformatAttr();
                // Ids are compared as int values of the Long objects, not by reference.
                if (fa.getFormatAttrId().intValue() == discontinuedAttr.getFormatAttrId().intValue())
                {
                    found = true;
                }
            }
            if (!found)
            {
                invalidCols = discontinuedAttr.getName();
            }
            // A fresh iterator and a reset flag start the second scan from the top of the list.
            it = relationalAttrList.iterator();
            found = false;
            while (it.hasNext() && !found)
            {
                BrepositoryFmtAttrMapping rfam = it.next();
                BformatAttr fa = rfam.getBformatAttr();
                if (fa.getFormatAttrId().intValue() == cancelledAttr.getFormatAttrId().intValue())
                {
                    found = true;
                }
            }
            if (!found)
            {
                // A second missing name is appended after the first with ", ".
                if (invalidCols == null)
                {
                    invalidCols = cancelledAttr.getName();
                }
                else
                {
                    invalidCols = invalidCols + ", " + cancelledAttr.getName();
                }
            }
        }
        return invalidCols;
    }

    /*
     * Withdraw method for multi-threaded batches
     * 
     * This method serves as an entry point for processing individual items for a MT batch
     * 
     * @param batchId the id of the batch to process
     * 
     * @return true if the batch was processed, false if the job was aborted
     */

    public boolean withdrawMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession session)
            throws CatalogException
    {
        // Each call handles one batch message. It rebuilds this instance's state from
        // WithdrawJobSetting using the job id, so the job stage must have registered the job
        // first.
        logger.log(Level.INFO, "Enter batchId = " + batchId);
        boolean result = true;
        int repoType = 0;
        Long repositoryId = null;
        long batchStartTime = System.currentTimeMillis();
        // synchronized access to job setting manger
        // this returns the master repository object if the jobId is in the job setting manager
        // if jobId is not in job setting manager then just exit withdraw and display error in log
        this.masterRepository = WithdrawJobSetting.getInstance().getMasterRepositoryObject(jobId);
        // check the job status, exit if aborted or unknown
        Boolean abort = WithdrawJobSetting.getInstance().isAborted(jobId);
        // A null answer is treated like an abort. Because this check comes before the
        // null-repository check, such calls return false without raising the exception below.
        if (abort == null || abort) {
            return false;
        }
        // we can't find the job then exit and error
        if(this.masterRepository == null)
        {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.withdraw.failed",
            session));
            result = false;
            Object[] vargs = {};
            throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                    "catalog.withdraw.failed", vargs, session);
        }
        else
        {
            try
            {
                // getJobHisotryVO is synchronized
                this.jobHistoryVO = WithdrawJobSetting.getInstance().getJobHistoryVO(jobId);
                this.logFileWriter = WithdrawJobSetting.getInstance().getLogFileWriter(jobId);
                repositoryId = this.masterRepository.getMasterRepository().getMasterRepositoryId();
                // check the job status, exit if aborted or unknown
                abort = WithdrawJobSetting.getInstance().isAborted(jobId);
                if (abort == null || abort) {
                    return false;
                }
                // Run any setup tasks or retrieving profile information
                initializeWithdrawSettings();
                // The fetched job only decides whether the abort check runs; checkAbortStatus
                // takes the job id from jobHistoryVO.
                Bjob job = jobsFacade.getJob(jobId, session);
                if (job != null)
                    if (checkAbortStatus()) {
                        // abort cancel all batch jobs set to run                
                        WithdrawJobSetting.getInstance().abort(
                                jobId);
                        return false;
                    }
                logger.log(
                        Level.INFO,
                        MessageHelper.formatMessage(env.getMessageByLocale(
                                "catalog.batch.start", session), Calendar
                                .getInstance().getTime(), String
                                .valueOf(batchId)));
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.batch.start", session), Calendar
                        .getInstance().getTime(), String.valueOf(batchId)));
                logger.log(Level.INFO, "Query for items in batch batchId = "
                    + batchId);
                // Counts every id taken from the list, including ids whose item lookup returned
                // null.
                long batchProcessed = 0;
                if (itemIdList != null)
                {
                    if (checkAbortStatus()) {
                        // cancel the jobId being processed
                        WithdrawJobSetting.getInstance().abort(
                                jobId);
                        return false;
                    }
                    logger.log(Level.INFO, "Loop through items batchId = " + batchId);
                    Iterator<Long> iter = itemIdList.iterator();
                    while (iter.hasNext())
                    {
                        // Both abort signals are checked before each item. A stop partway leaves
                        // earlier items updated but skips updateJobHistoryCount, so they are not
                        // added to the job count.
                        if (this.abortFlag) {
                            return false;
                        }
                        // check the job status, exit if aborted or unknown
                        abort = WithdrawJobSetting.getInstance().isAborted(jobId);
                        if (abort == null || abort) {
                            return false;
                        }
                        Long itemId = iter.next();
                        // Loaded without attribute data, since only the record state is changed;
                        // repoType 0 is passed as-is.
                        CustomRepositoryItem item = repositoryDataFacade.getItemWithoutAttrData(itemId, repoType, session);
                        if (item != null)
                        {
                            // Mark the item as withdrawn
                            item.setRecordState(new Long(3L));
                            // Only the status update is sent for the item.
                            repositoryItemFacade.updateItemStatus(item, session);
                        }
                        batchProcessed++;
                        logger.log(Level.FINEST, "\twrite out withdraw of item "
                            + itemId + " in  batchId " + batchId + " row # "
                            + batchProcessed);
                        // record the item state for this batch
                        try
                        {
                            logger
                                    .log(
                                            Level.FINEST,
                                            "\tadd item to batch item state table batchId = "
                                                    + batchId);
                            // One state row per processed item, with status 1 passed as-is.
                            BbatchItemState batchItemState = new BbatchItemState();
                            batchItemState.setJobId(jobId);
                            batchItemState.setBatchId(batchId);
                            batchItemState.setItemId(itemId);
                            batchItemState.setStatus(new Long(1L));
                            // A CatalogException here is logged at FINEST and ignored, so one
                            // failed state row does not stop the batch. Other exceptions reach the
                            // outer catch.
                            jobsFacade.storeBatchItemState(batchItemState, session);
                        }
                        catch (CatalogException ex)
                        {
                            // ignore batch item history exception
                            logger
                                    .log(
                                            Level.FINEST,
                                            "\terror add item to batch item state table batchId = "
                                                    + batchId, ex);
                        }
                    }
                }
                logger.log(
                        Level.INFO,
                        "\tupdate batch status counts batchId = " + batchId);
                // The batch summary gives the time, the batch id and the elapsed milliseconds for
                // this batch.
                logger.log(
                        Level.INFO,
                        MessageHelper.formatMessage(env.getMessageByLocale(
                                "catalog.batch.processed", session), Calendar
                                .getInstance().getTime(), String
                                .valueOf(batchId), String
                                .valueOf(System.currentTimeMillis()
                                        - batchStartTime)));
                // Write out status of batch to logfile of overall job
                writeLog(MessageHelper
                        .formatMessage(env.getMessageByLocale(
                                "catalog.batch.processed", session),
                                Calendar.getInstance().getTime(), String
                                        .valueOf(batchId), String
                                        .valueOf(System.currentTimeMillis()
                                                - batchStartTime)));
                flushLog();
                // Adds this batch's count to the job's shared history, and only when the whole
                // list was walked.
                WithdrawJobSetting.getInstance().updateJobHistoryCount(jobId, batchProcessed);
            }
            catch (CatalogException ex)
            {
                // The shared log writer is left open, because other batches and the finalize stage
                // still write to it.
                logger.log(Level.SEVERE, env.getMessageByLocale(
                        "catalog.withdraw.failed", session));
                result = false;
                writeLog(env.getMessageByLocale("catalog.withdraw.failed", session));
                Object[] vargs = {};
                throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                        "catalog.withdraw.failed", vargs, ex, session);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, env.getMessageByLocale(
                        "catalog.withdraw.failed", session));
                result = false;
                writeLog(env.getMessageByLocale("catalog.withdraw.failed", session));
                Object[] vargs = {};
                throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                        "catalog.withdraw.failed", vargs, ex, session);
            }
            finally
            {
                // Logged on every exit path, including the early false returns.
                logger.log(Level.INFO, "Exit batchId = " + batchId);
            }
        }
        return result;
    }

    /*
     * Withdraw method for multi-threaded job finalizing log and statuses
     * 
     * @param jobId the id of the Job
     * 
     * @param withdrawHistoryVO the job history details
     * 
     */
    public BjobHistory withdrawFinalizeMultiThread(Long jobId, BjobHistory withdrawHistoryVO)
            throws CatalogException
    {
        // Runs after the batches and settles the final status. The status is set on the object but
        // not stored here, so the caller must store the returned history.
        logger.log(Level.INFO, "Enter jobId = " + jobId);
        // synchronized access to job setting manager
        // this returns the master repository object if the jobId is in the job setting manager
        // if jobId is not in job setting manager then just exit withdraw and display error in log
        this.masterRepository = WithdrawJobSetting.getInstance().getMasterRepositoryObject(jobId);
        // we can't find the job then exit and error
        // this can occur if the job aborted, or failed in another thread
        // only abort will update here because the others would have logged the error
        if (this.masterRepository == null) 
        {
            // Only an already aborted history is finalized without a repository. The writer may be
            // null here, in which case the aborted line is skipped quietly.
            if (withdrawHistoryVO.getStatus().intValue() == EPIMConstants.WITHDRAW_JOB_ABORTED.intValue()) {       
                this.logFileWriter = WithdrawJobSetting.getInstance().getLogFileWriter(jobId);
                writeLog(env.getMessageByLocale("catalog.withdraw.aborted",
                        this.bsession));     
                withdrawHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ABORTED);
                this.jobHistoryVO = withdrawHistoryVO;
            } else {
                // Any other status with an unknown job is treated as a failure and thrown.
                logger.log(Level.SEVERE, env.getMessageByLocale("catalog.withdraw.failed",
                        this.bsession));
                Object[] vargs = {};
                throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                        "catalog.withdraw.failed", vargs, this.bsession);
            }
        }
        else
        {
            this.jobHistoryVO = withdrawHistoryVO;
            this.logFileWriter = WithdrawJobSetting.getInstance().getLogFileWriter(jobId);
            // Same setup hook as the other stages, run before any log line is written.
            initializeWithdrawSettings();
            // A history without an id or a status gets no summary lines, only the log close below.
            if ((this.jobHistoryVO != null) && (this.jobHistoryVO.getJobHistoryId() != null)
                    && (this.jobHistoryVO != null)
                    && (this.jobHistoryVO.getStatus() != null))
            {
                // Status mapping: ABORT_ATTEMPT and ABORTED become ABORTED, ERROR and QUEUE become
                // ERROR, COMPLETED and RUNNING become COMPLETED. Any other value stays unchanged
                // and writes no status line; for example, RUNNING writes the success line and ends
                // as COMPLETED.
                if ((this.jobHistoryVO.getStatus().longValue() == EPIMConstants.WITHDRAW_JOB_ABORT_ATTEMPT.longValue())
                        || (this.jobHistoryVO.getStatus().longValue() == EPIMConstants.WITHDRAW_JOB_ABORTED.longValue()))
                {
                    writeLog(env.getMessageByLocale("catalog.withdraw.aborted",
                            this.bsession));
                    this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ABORTED);
                }
                else if ((this.jobHistoryVO.getStatus().longValue() == EPIMConstants.WITHDRAW_JOB_ERROR.longValue())
                        || (this.jobHistoryVO.getStatus().longValue() == EPIMConstants.WITHDRAW_JOB_QUEUE.longValue()))
                {
                    writeLog(env.getMessageByLocale("catalog.withdraw.failed",
                            this.bsession));
                    this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_ERROR);
                }
                else if ((this.jobHistoryVO.getStatus().longValue() == EPIMConstants.WITHDRAW_JOB_COMPLETED.longValue())
                        || (this.jobHistoryVO.getStatus().longValue() == EPIMConstants.WITHDRAW_JOB_RUNNING.longValue()))
                {
                    writeLog(env.getMessageByLocale("catalog.withdraw.success",
                            this.bsession));
                    this.jobHistoryVO.setStatus(EPIMConstants.WITHDRAW_JOB_COMPLETED);
                }
                // Every status except aborted also gets the processed count against the total
                // items.
                if (this.jobHistoryVO.getStatus().intValue() != EPIMConstants.WITHDRAW_JOB_ABORTED.intValue())
                {
                    writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                            "catalog.withdraw.processed", this.bsession), String
                            .valueOf(this.jobHistoryVO.getProcessingCount()), String
                            .valueOf(this.jobHistoryVO.getTotalItems())));
                }
            }
        }
        // Closes the writer shared with the batch stages, so this must be the last stage for the
        // job. PrintWriter reports failures only through checkError, so any later write is
        // silently lost.
        closeLog();
        logger.log(Level.INFO, "Exit jobId=" + jobId);
        // Returns the history with its final status, or the input history in the aborted branch.
        return this.jobHistoryVO;
    }

    /**
     * Creates a log file writer
     * 
     * Returns null when the job history has no log file name.
     * 
     * @return the log file writer, or null
     */
    protected PrintWriter createLogWriter(boolean append)
            throws CatalogException
    {
        // Only the job history's log file name is consulted, so jobHistoryVO must be set before
        // this call.
        logger.log(Level.INFO, "Enter");
        PrintWriter writer = null;
        String logFileFullPath;
        // A null or empty log file name yields a null writer rather than an error.
        if (this.jobHistoryVO != null
                && this.jobHistoryVO.getLogfile() != null
                && this.jobHistoryVO.getLogfile().length() > 0)
        {
            // The configured directory, normalized by FileUtility, is prefixed to the file name.
            logFileFullPath = FileUtility.getValidPathString(logPath)
                    + this.jobHistoryVO.getLogfile();
            logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
            try
            {
                FileOutputStream out = new FileOutputStream(logFileFullPath,
                        append);
                try
                {
                    // The true flag turns on PrintWriter autoflush, so each println flushes to the
                    // file.
                    writer = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(out, encoding)),
                            true);
                }
                catch (UnsupportedEncodingException e)
                {
                    // An unknown configured charset is logged and replaced with UTF-8, which every
                    // Java platform supports.
                    logger.severe(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                                    "catalog.error.unsupported.encoding",
                                    this.bsession), encoding));
                    writer = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(out, "UTF-8")),
                            true);
                }
            }
            catch (IOException ioe)
            {
                // Failing to open the file, for example a missing directory, becomes a
                // CatalogException that carries the full path.
                Object[] vargs = { logFileFullPath };
                throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                        "catalog.error.setLogFile", vargs, ioe, this.bsession);
            }
        }
        logger.log(Level.INFO, "Exit");
        return writer;
    }

    /** 
     * @return  repository name for this withdraw job.
     */
    public String getRepositoryName()
    {
        // Used in the start message; returns an empty string before the repository is loaded.
        if (this.masterRepository != null)
        {
            return this.masterRepository.getMasterRepository().getName();
        }
        else
        {
            return "";
        }
    }

    /*
     * Writes a message to the log file
     * 
     * @param msg the message to write
     */
    protected synchronized void writeLog(String msg)
    {
        // Synchronized on this instance; with no log file, messages are silently dropped.
        if (this.logFileWriter != null)
        {
            this.logFileWriter.println(msg);
        }
    }

    /*
     * Flushes the log file
     */
    protected synchronized void flushLog()
    {
        // Pushes buffered lines to the file; it does nothing without a writer.
        if (this.logFileWriter != null)
        {
            this.logFileWriter.flush();
        }
    }

    /**
     * Closes the log file
     */
    protected synchronized void closeLog()
    {
        // Closing a writer that is shared through WithdrawJobSetting ends logging for every stage
        // of the job.
        if (this.logFileWriter != null)
            this.logFileWriter.close();
    }

    /**
     * Checks to see if the withdraw job has been aborted.
     * 
     * Does not change the status of the history job; errors while checking are ignored.
     * 
     * @return boolean, true if an abort was requested for the job
     */
    protected boolean checkAbortStatus()
    {
        // Asks jobsFacade about the job id in jobHistoryVO and answers false when there is no
        // history, job or id.
        logger.log(Level.FINE, "check abort status");
        boolean abort = false;
        try
        {
            if (this.jobHistoryVO != null
                    && this.jobHistoryVO.getBjob() != null
                    && this.jobHistoryVO.getBjob().getJobId() != null)
            {
                abort = jobsFacade.checkAbortStatus(this.jobHistoryVO
                        .getBjob().getJobId());
            }
            logger.log(Level.FINE, "check abort status=" + abort);
        }
        catch (Exception e)
        {}
        return abort;
    }

    /**
     * Saves the current status of the BjobHistory object into the repository
     */
    protected void updateJobHistoryStatus() throws CatalogException
    {
        // Stores the history and keeps the returned object as the new jobHistoryVO. It does
        // nothing when the history has no id yet.
        try
        {
            synchronized (historyLock)
            {
                if (this.jobHistoryVO != null
                        && this.jobHistoryVO.getJobHistoryId() != null)
                {
                    // Callers holding the old reference, such as WithdrawJobSetting, need
                    // re-registering to see the returned object.
                    this.jobHistoryVO = historyFacade.storeJobHistory(
                            this.jobHistoryVO, this.bsession);
                }
            }
        }
        catch (CatalogException ex)
        {
            Object[] vargs = {};
            // A storage failure is rethrown under its own message key, with the original exception
            // as the cause.
            throw new CatalogException(CATALOG_WITHDRAW_COMPONENT,
                    "catalog.withdraw.withdraw.jobHistoryStatus", vargs, ex, this.bsession);
        }
    }

    /**
     * Perform any preliminary settings or actions prior to withdraw of items
     */
    protected void initializeWithdrawSettings()
    {
    }
}
