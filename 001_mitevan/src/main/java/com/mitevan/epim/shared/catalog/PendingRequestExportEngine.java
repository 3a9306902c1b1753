/*
 * Exports a repository's pending change requests to a delimited text file as one job split into
 * batches. exportMultiThreadJob runs first: it loads the repository, its primary keys and readable
 * attribute security, opens the log and export writers, and writes the header row. It then stores
 * that state in PendingRequestExportJobSetting under the job id and sends one batch message per
 * page of request-detail ids. exportMultiThreadBatch is called per batch; it reloads the shared
 * state by job id, appends that batch's rows to the same export writer and adds to the job
 * counters. exportFinalizeMultiThread then sets the final status, closes both writers and replaces
 * the export file with a zip of it, while abort checks throughout stop each stage early.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PendingRequestExportJobSetting;
import com.mitevan.epim.shared.catalog.util.PendingRequestExportObj;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ZipUtility;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

/**
 * PendingRequestExportEngine - exports the pending change requests of a repository to a delimited file
 * 
 */
public class PendingRequestExportEngine {
    /**
     * components
     */
    protected static final String CATALOG_EXPORT_COMPONENT = "pendingRequest.export";

    /**
     * locale - default locale
     */
    protected Locale locale = Locale.US;

    /**
     * encoding - default encoding for the log and export files
     */
    protected String encoding = env.getConfig("default.encoding", "US-ASCII");

    /**
     * Environment manager singleton
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    /**
     * Log manager singleton
     */
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

    /**
     * Logger for this class
     */
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    /**
     * Path to where export file is to be stored
     */
    protected static String outputPath = env.getConfig("export.output.path");

    /**
     * Path to where export log file is to be stored
     */
    protected static String logPath = env.getConfig("export.log.path");

    /**
     * Timestamp format pattern
     */
    protected static final String TIMESTAMP_FORMAT_PATTERN = env.getConfig("import.pendingRequest.timestamp.format",
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Page size
     */
    protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

    /**
     * line separator
     */
    protected static final String CRLF = System.getProperty("line.separator");

    /**
     * TAB control character
     */
    protected static final String TAB = "\t";

    /**
     * Facades
     */
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
    /**
     * All engine instances share these facade singletons: historyFacade stores the job history
     * record in updateExportHistoryStatus, and pendingRequestFacade supplies both the detail-id
     * list for the job and the row data for each batch.
     */
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
    protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
    /**
     * checkAbortStatus asks jobsFacade whether an abort was requested; the batch dispatch loop
     * fetches JobsFacade.getInstance() directly instead of using this field.
     */
    protected static JobsFacade jobsFacade = JobsFacade.getInstance();

    // abort flag
    protected boolean abortFlag = false;

    /**
     * Export history
     */
    protected BjobHistory pendingRequestExportHistoryVO;

    /**
     * Session object
     */
    protected Bsession bsession;

    // Master Repository
    protected MasterRepositoryObject masterRepositoryObject;

    // Master Detail
    protected MasterDetailObject masterDetailObject;

    // primary key map
    protected HashMap<Long, BformatAttr> primaryKeyMap = new HashMap<Long, BformatAttr>();

    // attribute security map
    protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;

    /**
     * Log file writer
     */
    protected PrintWriter logFileWriter = null;

    // Export file writer
    protected PrintWriter exportFileWriter = null;

    // export file formatting
    protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
    /**
     * format wraps every non-empty value in this qualifier and doubles any qualifier inside the
     * value, so the default double quote gives "a""b" for the value a"b.
     */
    protected static final String textQualifier = getSpecialChar(env.getConfig("export.textQualifier", "\""));
    /**
     * The default is CRLF, which is declared further up, so it is already set when this static
     * initializer runs; a configured code such as "/r/n" is turned into the real characters by
     * getSpecialChar.
     */
    protected static final String rowDelimiter = getSpecialChar(env.getConfig("export.rowDelimiter", CRLF));
    /**
     * format replaces every occurrence of rowDelimiter inside a value with this string, a single
     * space by default, so a value never splits a row across lines.
     */
    protected static final String rowDelimiterReplace = getSpecialChar(env.getConfig("export.rowDelimiter.replace", " "));

    // Profile
    protected Bprofile profile;

    // Catalog
    protected BaseCatalog baseCatalog;
    
    // synchronization mutex
    private static final Object historyLock = new Object();

    /**
     * Constructor
     * 
     * @param bsession
     */
    public PendingRequestExportEngine(Bsession bsession) {
        // Only the session is kept; every other field is filled by whichever entry point runs. The
        // batch and finalize methods reload their state from PendingRequestExportJobSetting by job
        // id, so they work on a fresh instance.
        this.bsession = bsession;
    } // end constructor

    /**
     * Convert a special character code string to its actual character.
     * 
     * @param str
     *            String
     * @return String
     */
    private static String getSpecialChar(String str) {
        // A null input gives an empty string, and the four codes are matched case-insensitively,
        // so "/T" also gives a tab. Any other input, such as ",", is returned unchanged. This runs
        // during static initialization, which works because TAB is a compile-time constant.
        String returnStr = "";
        if (str != null) {
            returnStr = str;

            if (str.equalsIgnoreCase("/r/n")) {
                return "\r\n";
            } else if (str.equalsIgnoreCase("/n")) {
                return "\n";
            } else if (str.equalsIgnoreCase("/r")) {
                return "\r";
            } else if (str.equalsIgnoreCase("/t")) {
                return TAB;
            }
        }
        return returnStr;
    } // end getSpecialChar(String str)

    /**
     * exportMultiThreadJob
     * 
     * @param theBpendingRequestExportHistory
     *            BjobHistory
     * @param searchCriteria
     *            BtextSearchConfig
     * @param savedSetId
     *            Long
     * @return boolean
     * @throws CatalogException
     */
    public boolean exportMultiThreadJob(BjobHistory theBpendingRequestExportHistory,
        BtextSearchConfig searchCriteria, Long savedSetId) throws CatalogException {
        // Prepares the job and fans it out into batches. It returns true once batch messages are
        // sent or on an abort after dispatch. It returns false when there is nothing to export or
        // on an abort before dispatch. Every failure is stored as an error status and rethrown as
        // a CatalogException.
        logger.log(Level.INFO, "Enter");
        JMSConnectionCustomObj jmsConnectionCustomObj = null;
        boolean result = true;
        long jobStartTime = System.currentTimeMillis();

        // A job id is required because the abort check and the shared job setting are both keyed
        // by it; without one the else branch throws before any state is touched.
        if ((theBpendingRequestExportHistory != null)
            && (theBpendingRequestExportHistory.getBjob() != null)
            && (theBpendingRequestExportHistory.getBjob().getJobId() != null)) {
            try {
                // export is running
                pendingRequestExportHistoryVO = theBpendingRequestExportHistory;
                // The insert, update and delete counters start at zero here; batches later add to
                // them through PendingRequestExportJobSetting.
                pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_RUNNING);
                pendingRequestExportHistoryVO.setNumInserts(new Long(0));
                pendingRequestExportHistoryVO.setNumUpdates(new Long(0));
                pendingRequestExportHistoryVO.setNumDeletes(new Long(0));
                logger.log(Level.FINE, "Initialize export job settings");

                // get master repository
                if (pendingRequestExportHistoryVO.getBjob().getBmasterRepository() != null) {
                    // The repository and its detail are loaded only when the job names a master
                    // repository. populatePrimaryKeyList reads masterDetailObject and later lines
                    // read masterRepositoryObject, so without one a NullPointerException follows,
                    // which the generic catch turns into a job error.
                    masterRepositoryObject = repositoryFacade.getMasterRepository(pendingRequestExportHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(),
                        bsession);
                    masterDetailObject = repositoryFacade.getMasterDetail(pendingRequestExportHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(),
                        bsession);
                }

                // populate the primary keys and attribute security
                populatePrimaryKeyList();

                // The log writer appends and is null when the history has no log file name;
                // writeLog and flushLog then do nothing. The export writer truncates its file and
                // throws if no file name is set. Both must exist before the header is written and
                // the job setting is stored.
                logFileWriter = createLogWriter(true);
                exportFileWriter = createExportWriter();

                // get the profile and catalog
                profile = masterRepositoryObject.getMasterRepository().getBprofile();
                // The catalog is resolved from the profile's format type code, using the profile
                // attached to the master repository.
                baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(),
                    bsession);

                // checkAbortStatus has already switched the status to ABORT_ATTEMPT when it
                // returns true, so storing the record is all that is needed here; the later checks
                // set the same status explicitly before storing.
                if (checkAbortStatus()) {
                    // abort if requested
                    logger.log(Level.FINE, "abort after updating history status");
                    // the status has been updated inside the checkAbortStatus
                    // method
                    updateExportHistoryStatus();
                    return false;
                }

                // log starting the processing
                logger.log(Level.INFO,
                    MessageHelper.formatMessage(env.getMessageByLocale("pendingRequest.export.start",
                        bsession), Calendar.getInstance().getTime(), getRepositoryName()));
                this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                    "pendingRequest.export.start", bsession), Calendar.getInstance().getTime(),
                    getRepositoryName()));

                if (checkAbortStatus()) {
                    // abort if requested
                    logger.log(Level.FINE, "abort after updating history status");
                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
                    updateExportHistoryStatus();
                    return false;
                }

                // set the range that will be used to fetch a batch of items
                int startRow = 1; // always start at the first record
                // endRow only feeds the log message below; the facade returns the whole id list in
                // one call, and paging into batches happens in the dispatch loop.
                int endRow = PAGE_SIZE; // how many records to fetch in a page

                List<?> pendingRequestDetailList = null;
                long batchId = 0;

                // load the ids of the items to export
                logger.log(Level.FINE, new StringBuilder("Query data from startRow = ").append(
                    startRow).append(" to endRow = ").append(endRow).toString());
                // Returns the ids of the pending request details for this repository, narrowed by
                // the search criteria and saved set; each element is cast to Long in the loop
                // below.
                pendingRequestDetailList = pendingRequestFacade.getPendingDetailItemListForRepository(
                    masterRepositoryObject.getMasterRepository().getMasterRepositoryId(),
                    searchCriteria, bsession, savedSetId);

                if (checkAbortStatus()) {
                    // abort if requested
                    logger.log(Level.FINE, "abort after updating history status");
                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
                    updateExportHistoryStatus();
                    return false;
                }

                long totalItems = 0;

                // Only a non-empty list leads to a header, batch dispatch and open writers; an
                // empty or null list goes to the else branch, which closes everything at once.
                if ((pendingRequestDetailList != null) && (pendingRequestDetailList.size() > 0)) {
                    // set the header
                    exportHeader(exportFileWriter);

                    // The total is the number of detail ids, not of attribute rows, and it is
                    // stored right away so the record shows the job size before any batch runs.
                    pendingRequestExportHistoryVO.setTotalItems(new Long(pendingRequestDetailList.size()));
                    totalItems = pendingRequestDetailList.size();
                    logger.log(Level.INFO,
                        new StringBuilder("totalItems=").append(
                            pendingRequestExportHistoryVO.getTotalItems()).toString());
                    updateExportHistoryStatus();

                    logger.log(Level.INFO, "Store export job settings");
                    Long jobId = pendingRequestExportHistoryVO.getBjob().getJobId();
                    // Registers the history, repository, key map, security map and both writers
                    // under the job id. This must happen before the first batch message is sent,
                    // because a batch that finds no stored repository or writer throws.
                    PendingRequestExportJobSetting.getInstance().setPendingRequestExportJobSetting(
                        jobId, pendingRequestExportHistoryVO, masterRepositoryObject,
                        primaryKeyMap, attributeSecurityMap, exportFileWriter, logFileWriter);

                    // begin looping thru the batches
                    logger.log(Level.FINE, "Start loop through batches");
                    /*
                     Send a batch message for each page of items.
                     BatchId = 1 for first page
                     BatchId = 2 for second page and so on
                     */
                    if (pendingRequestDetailList != null) {
                        // startRow is reused here as the count of ids in the current page; it
                        // resets to zero after each send.
                        startRow = 0; // need to count up for batch counts
                        List<Long> itemList = new ArrayList<Long>();

                        // get new connection for jms
                        jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();

                        // Ids are grouped in list order into pages of PAGE_SIZE. With a page size
                        // of 50 and 120 ids, batches 1 and 2 carry 50 ids each and the tail batch
                        // 3 carries 20.
                        for (Iterator<?> iterator = pendingRequestDetailList.iterator(); iterator.hasNext();) {
                            Long prdId = (Long) iterator.next();
                            startRow++;
                            itemList.add(prdId);

                            // send the messages
                            if (startRow == PAGE_SIZE) {
                                // Batch ids are numbered from 1 and count up per page, so the last
                                // batchId equals the number of messages sent.
                                batchId++;

                                logger.log(Level.FINE,
                                    new StringBuilder("Send notification of batchid=").append(
                                        batchId).toString());

                                // Each message carries the job id, the literal 25, the batch id
                                // and the page's id list. A new list is created after each send,
                                // so a list already handed over is never added to again.
                                JobsFacade.getInstance().sendBatchMessage(
                                    pendingRequestExportHistoryVO.getBjob().getJobId(),
                                    25,
                                    new Long(batchId), (ArrayList<Long>) itemList, bsession,
                                    jmsConnectionCustomObj);

                                // reset the count and init a new item list
                                startRow = 0;
                                itemList = new ArrayList<Long>();
                            }
                        } // end for

                        // process the tail runt end list
                        if ((itemList != null) && (itemList.size() > 0)) {
                            // The tail batch is sent only when ids are left over; with exactly 100
                            // ids and a page size of 50, the list is empty here and only two
                            // batches go out.
                            batchId++;

                            logger.log(Level.FINE,
                                new StringBuilder("Send notification of batchid=").append(batchId).toString());

                            JobsFacade.getInstance().sendBatchMessage(
                                pendingRequestExportHistoryVO.getBjob().getJobId(),
                                25,
                                new Long(batchId), (ArrayList<Long>) itemList, bsession,
                                jmsConnectionCustomObj);
                        }
                    } // if (pendingRequestDetailList != null)

                    // An abort found after dispatch marks the shared job setting as aborted, so
                    // batches that have not yet started return early. The method returns true
                    // because the messages are already sent.
                    if (checkAbortStatus()) {
                        // abort if requested
                        PendingRequestExportJobSetting.getInstance().abort(
                            pendingRequestExportHistoryVO.getBjob().getJobId());
                        return true;
                    }

                    // done with all batches
                    logger.log(Level.FINE, new StringBuilder("Processed ").append(batchId).append(
                        " batches with ").append(totalItems).append(" items out of ").append(
                        totalItems).append(" items").toString());

                    logger.log(Level.FINE, "flush log");
                    logger.log(Level.INFO,
                        MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized",
                            bsession), Calendar.getInstance().getTime(), String.valueOf(batchId),
                            String.valueOf(System.currentTimeMillis() - jobStartTime)));
                    writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.batch.initialized", bsession), Calendar.getInstance().getTime(),
                        String.valueOf(batchId), String.valueOf(System.currentTimeMillis()
                            - jobStartTime)));

                    // The writers stay open on this path because batches still write through them;
                    // exportFinalizeMultiThread closes them.
                    flushLog();
                } // end if ((pendingRequestDetailList != null) &&
                // (pendingRequestDetailList.size() > 0))
                else {
                    // none to process
                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
                    // With nothing to export, the file created by createExportWriter is left with
                    // no header. Both writers are flushed and closed here, and false tells the
                    // caller that no batches were sent.
                    this.writeLog(env.getMessageByLocale("pendingRequest.export.success", bsession));

                    this.writeLog(MessageHelper.formatMessage(
                        env.getMessageByLocale("pendingRequest.export.processed", bsession),
                        String.valueOf(pendingRequestExportHistoryVO.getProcessingCount()),
                        String.valueOf(pendingRequestExportHistoryVO.getTotalItems())));

                    logger.log(Level.FINE, "flush log");
                    flushLog();
                    flushExportFile(exportFileWriter);

                    logger.log(Level.FINE, "close log");
                    closeLog();
                    closeExportFile(exportFileWriter);
                    result = false;
                }
            } catch (CatalogException ex) {
                // mark the job as failed
                pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
                // On failure the ERROR status is stored first, then the message is logged, the
                // writers are closed and the exception is rethrown wrapped.
                updateExportHistoryStatus();

                // log error
                logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.export.failed",
                    bsession), ex);
                result = false;
                // Overload resolution picks the CatalogException version of formatErrorMessage
                // here, which formats the exception's message code with its arguments.
                writeLog(env.getMessageByLocale("pendingRequest.export.failed", bsession)
                    + "  EXCEPTION: " + formatErrorMessage(ex));

                writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("pendingRequest.export.processed", bsession),
                    String.valueOf(this.pendingRequestExportHistoryVO.getProcessingCount()),
                    String.valueOf(this.pendingRequestExportHistoryVO.getTotalItems())));

                closeLog();
                closeExportFile(exportFileWriter);
                throw new CatalogException(CATALOG_EXPORT_COMPONENT, "pendingRequest.error.export",
                        new Object[] {},
                        ex,
                        bsession);
            } catch (Exception ex) {
                // mark the job as failed
                pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
                updateExportHistoryStatus();

                // log error
                logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.export.failed",
                    bsession), ex);
                result = false;
                // Here the Exception overload applies, so the log gets the exception's plain
                // message, which may be null.
                writeLog(env.getMessageByLocale("pendingRequest.export.failed", bsession)
                    + "  EXCEPTION: " + formatErrorMessage(ex));

                writeLog(MessageHelper.formatMessage(
                            env.getMessageByLocale("pendingRequest.export.processed", bsession),
                            String.valueOf(this.pendingRequestExportHistoryVO.getProcessingCount()),
                            String.valueOf(this.pendingRequestExportHistoryVO.getTotalItems())));

                closeLog();
                closeExportFile(exportFileWriter);
                throw new CatalogException(CATALOG_EXPORT_COMPONENT, "pendingRequest.error.export",
                        new Object[] {},
                        ex,
                        bsession);
            } finally {
                // The JMS connection exists only if the dispatch loop was reached. Errors while
                // closing it are swallowed so they cannot replace the method's own result or
                // exception.
                if (jmsConnectionCustomObj != null) {
                    try {
                        JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
                    } catch (Exception ignore) {
                    } // end try/catch
                }
            } // end try/catch
        } // end if ((theBpendingRequestExportHistory != null) &&
        // (theBpendingRequestExportHistory.getBjob() != null) &&
        // (theBpendingRequestExportHistory.getBjob().getJobId() != null))
        else {
            // A missing history, job or job id throws without storing any status or opening any
            // file.
            result = false;
            throw new CatalogException(CATALOG_EXPORT_COMPONENT, "pendingRequest.error.export", new Object[] {},
                            bsession);
        }
        logger.log(Level.INFO, "Exit");
        return result;
    } // end exportMultiThreadJob(BjobHistory theBpendingRequestExportHistory, ...)

    /**
     * formatErrorMessage
     * 
     * @param ex
     *            CatalogException
     * @return String
     */
    private String formatErrorMessage(CatalogException ex) {
        // Looks up the message code in the session's locale and fills in zero to three arguments;
        // an exception with four or more arguments yields an empty string.
        String msg = "";
        if (ex.getMessageArgs() == null) {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession),
                null);
        } else if (ex.getMessageArgs().length == 1) {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession),
                ex.getMessageArgs()[0]);
        } else if (ex.getMessageArgs().length == 2) {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession),
                ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
        } else if (ex.getMessageArgs().length == 3) {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession),
                ex.getMessageArgs()[0], ex.getMessageArgs()[1], ex.getMessageArgs()[2]);
        }
        return msg;
    } // end formatErrorMessage(CatalogException ex)

    /**
     * formatErrorMessage
     * 
     * @param ex
     *            Exception
     * @return String
     */
    private static String formatErrorMessage(Exception ex) {
        // Returns the raw exception message, which is null for exceptions created without one.
        return ex.getMessage();
    } // end formatErrorMessage(Exception ex)

    /**
     * exportMultiThreadBatch
     * 
     * @param jobId
     *            Long
     * @param batchId
     *            Long
     * @param itemIdList
     *            ArrayList
     * @return boolean
     */
    public boolean exportMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
        throws CatalogException {
        // Writes the rows of one batch of detail ids to the job's shared export file and adds the
        // batch's counts to the job. It needs exportMultiThreadJob to have stored the job setting
        // first. It returns false on any abort and throws when the setting is missing or a step
        // fails.
        logger.log(Level.INFO, new StringBuilder("Enter batchId=").append(batchId).toString());
        boolean result = true;

        long batchStartTime = System.currentTimeMillis();

        // A null flag means no setting is stored for the job; like true, it sends control to the
        // final else, which returns false without writing anything.
        Boolean hasAborted = PendingRequestExportJobSetting.getInstance().isAborted(jobId);
        if ((hasAborted != null) && (hasAborted.booleanValue() == false)) {

            // Check to see if the log file and export file have been initialized
            masterRepositoryObject = PendingRequestExportJobSetting.getInstance().getMasterRepositoryObject(
                jobId);
            // This is the writer exportMultiThreadJob opened, so every batch of the job appends to
            // the one export file.
            PrintWriter exportWriter = PendingRequestExportJobSetting.getInstance().getExportFileWriter(
                jobId);

            // If either object is missing, the job setting was never stored or has been cleared,
            // and the else branch throws.
            if ((masterRepositoryObject != null) && (exportWriter != null)) {
                // if is already initialized ...
                try {
                    pendingRequestExportHistoryVO = PendingRequestExportJobSetting.getInstance().getPendingRequestExportHistoryVO(
                        jobId);
                    logFileWriter = PendingRequestExportJobSetting.getInstance().getLogFileWriter(
                        jobId);
                    primaryKeyMap = PendingRequestExportJobSetting.getInstance().getPrimaryKeyMap(
                        jobId);
                    attributeSecurityMap = PendingRequestExportJobSetting.getInstance().getAttributeSecurityMap(
                        jobId);

                    // The flag is read again after the shared state is loaded, so a job aborted in
                    // the meantime is caught before any query runs.
                    hasAborted = PendingRequestExportJobSetting.getInstance().isAborted(jobId);
                    if ((hasAborted == null) || (hasAborted.booleanValue() == true)) {
                        return false;
                    }

                    // get the profile and catalog
                    profile = masterRepositoryObject.getMasterRepository().getBprofile();
                    baseCatalog = CatalogFactory.getInstance().getCatalog(
                        profile.getFormatTypeCode(), bsession);

                    // An abort request from JobsFacade is copied into the shared setting, so the
                    // job's remaining batches stop at their first flag check.
                    if (checkAbortStatus()) {
                        // abort if requested
                        PendingRequestExportJobSetting.getInstance().abort(
                            pendingRequestExportHistoryVO.getBjob().getJobId());
                        return false;
                    }

                    // log starting the processing
                    logger.log(Level.INFO,
                        MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start",
                            bsession), Calendar.getInstance().getTime(), String.valueOf(batchId)));
                    this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.batch.start", bsession), Calendar.getInstance().getTime(),
                        String.valueOf(batchId)));

                    logger.log(Level.INFO,
                        new StringBuilder("Query for items in batch batchId=").append(batchId).toString());

                    long batchProcessed = 0;
                    long rowsWritten = 0;
                    // the items/products that need to be exported
                    ArrayList<?> pendingRequestExportList = pendingRequestFacade.getPendingRequestCompleteListByRequestDetailId(
                        bsession, masterRepositoryObject.getMasterRepository().getMasterRepositoryId(),
                        itemIdList, primaryKeyMap);

                    if (checkAbortStatus()) {
                        // abort if requested
                        PendingRequestExportJobSetting.getInstance().abort(
                            pendingRequestExportHistoryVO.getBjob().getJobId());
                        return false;
                    }

                    // export the list of items
                    SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT_PATTERN);

                    if ((pendingRequestExportList != null) && (pendingRequestExportList.size() > 0)) {
                        logger.log(Level.INFO,
                            new StringBuilder("Loop through items batchId=").append(batchId).toString());

                        // The buffer holds the rows of the current detail; it is written whenever
                        // the detail id changes, so each detail's rows go out in a single print
                        // call.
                        StringBuffer sb = new StringBuffer();
                        PendingRequestExportObj pendingRequestExportObj = null;
                        // Starting at -1 makes the first row always count as a break; the write at
                        // that point prints an empty string and nothing is counted.
                        long prevRequestDetailId = -1; // look for break
                        long nextRequestDetailId = -1;
                        for (Iterator<?> iter = pendingRequestExportList.iterator(); iter.hasNext();) {
                            pendingRequestExportObj = (PendingRequestExportObj) iter.next();
                            nextRequestDetailId = pendingRequestExportObj.getPendingRequestDetailId();

                            // Example: detail ids 7, 7, 9. Row one breaks with an empty buffer.
                            // Row three breaks with two rows buffered, which are written and give
                            // batchProcessed 1. The tail after the loop writes the last row,
                            // giving batchProcessed 2 and rowsWritten 3.
                            if (nextRequestDetailId != prevRequestDetailId) {
                                if (sb.length() > 0) {
                                    // count the request just written
                                    batchProcessed++;
                                }
                                this.writeExportFile(sb.toString(), exportWriter);
                                this.flushExportFile(exportWriter);

                                // reset
                                prevRequestDetailId = nextRequestDetailId;
                                sb = new StringBuffer();
                            } // end if (nextRequestDetailId != prevRequestDetailId)

                            // build the row
                            sb.append(format(masterRepositoryObject.getMasterRepository().getName()));
                            // The column order is repository name, request name, creator,
                            // effective date, expiry date, key values, attribute name, pending
                            // value, revert value and applied status, matching exportHeader.
                            sb.append(fieldSeparator);
                            sb.append(format(pendingRequestExportObj.getRequestName()));
                            sb.append(fieldSeparator);
                            sb.append(format(pendingRequestExportObj.getCreatedByStr()));
                            sb.append(fieldSeparator);

                            // effectivedate
                            if (pendingRequestExportObj.getEffectiveDate() != null) {

                                // Dates are written with TIMESTAMP_FORMAT_PATTERN and without the
                                // text qualifier; a null date goes through format and gives an
                                // empty column.
                                sb.append(df.format(pendingRequestExportObj.getEffectiveDate()));

                            } else {
                                sb.append(format(pendingRequestExportObj.getEffectiveDate()));
                            }
                            sb.append(fieldSeparator);

                            if (pendingRequestExportObj.getExpireDate() != null) {

                                sb.append(df.format(pendingRequestExportObj.getExpireDate()));

                            } else {
                                sb.append(format(pendingRequestExportObj.getExpireDate()));
                            }

                            sb.append(fieldSeparator);
                            // The first key column is always written. Columns two to five appear
                            // only when primaryKeyMap has at least that many entries, so at most
                            // five key columns are written, while exportHeader writes one column
                            // per map entry.
                            sb.append(format(pendingRequestExportObj.getPkey1()));
                            sb.append(fieldSeparator);

                            if (primaryKeyMap.size() >= 2) {
                                sb.append(format(pendingRequestExportObj.getPkey2()));
                                sb.append(fieldSeparator);
                            }
                            if (primaryKeyMap.size() >= 3) {
                                sb.append(format(pendingRequestExportObj.getPkey3()));
                                sb.append(fieldSeparator);
                            }
                            if (primaryKeyMap.size() >= 4) {
                                sb.append(format(pendingRequestExportObj.getPkey4()));
                                sb.append(fieldSeparator);
                            }
                            if (primaryKeyMap.size() >= 5) {
                                sb.append(format(pendingRequestExportObj.getPkey5()));
                                sb.append(fieldSeparator);
                            }

                            sb.append(format(pendingRequestExportObj.getAttrName()));
                            sb.append(fieldSeparator);
                            sb.append(format(pendingRequestExportObj.getPendingValue()));
                            sb.append(fieldSeparator);
                            sb.append(format(pendingRequestExportObj.getRevertValue()));
                            sb.append(fieldSeparator);
                            sb.append(format(pendingRequestExportObj.getAppliedStatusCode()));
                            // Each attribute row ends with rowDelimiter, and rowsWritten counts
                            // these rows, while batchProcessed counts distinct details.
                            sb.append(rowDelimiter);
                            rowsWritten++;
                        } // end for (Iterator iter = pendingRequestExportList.iterator();
                        // iter.hasNext();)

                        if (sb.length() > 0) {
                            // count the last request
                            batchProcessed++;
                        }
                        // Writes and counts the last detail's rows, which the break test inside
                        // the loop never reaches.
                        this.writeExportFile(sb.toString(), exportWriter);
                        this.flushExportFile(exportWriter);

                        // reset
                        prevRequestDetailId = nextRequestDetailId;

                        sb = new StringBuffer();
                    } // end if ((pendingRequestExportList != null) &&
                    // (pendingRequestExportList.size() > 0))

                    if (abortFlag) {
                        // we need to abort so return
                        PendingRequestExportJobSetting.getInstance().abort(
                            pendingRequestExportHistoryVO.getBjob().getJobId());
                        return false;
                    } // end if (abortFlag)

                    // The shared flag is read again after writing, so counts from a batch that
                    // finished after an abort are not added to the job.
                    hasAborted = PendingRequestExportJobSetting.getInstance().isAborted(jobId);
                    if ((hasAborted == null) || (hasAborted.booleanValue() == true)) {
                        return false;
                    }

                    // After this last check, the batch adds batchProcessed to the processing count
                    // and passes rowsWritten, batchProcessed and zero to the shared counters. It
                    // then stores the history object, which is the instance held in the job
                    // setting.
                    if (checkAbortStatus()) {
                        // abort if requested
                        PendingRequestExportJobSetting.getInstance().abort(
                            pendingRequestExportHistoryVO.getBjob().getJobId());
                        return false;
                    }

                    // processCount
                    PendingRequestExportJobSetting.getInstance().updateExportHistoryProcessingCount(
                        jobId, batchProcessed);
                    // export status
                    PendingRequestExportJobSetting.getInstance().updateExportHistoryCounts(jobId,
                        rowsWritten, batchProcessed, 0L);
                    // store it
                    updateExportHistoryStatus();

                    // The writer is flushed again before the batch is logged as processed.
                    flushExportFile(exportWriter);

                    logger.log(Level.INFO,
                        new StringBuilder("\tupdate batch status counts batchId=").append(
                            batchId).toString());
                    logger.log(Level.INFO,
                        MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed",
                            bsession), Calendar.getInstance().getTime(), String.valueOf(batchId),
                            String.valueOf(System.currentTimeMillis() - batchStartTime)));
                    writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.batch.processed", bsession), Calendar.getInstance().getTime(),
                        String.valueOf(batchId), String.valueOf(System.currentTimeMillis()
                            - batchStartTime)));
                    flushLog();
                } catch (CatalogException ex) {
                    // A batch failure is logged and rethrown wrapped; the job status is not
                    // changed here.
                    logger.log(Level.SEVERE,
                        env.getMessageByLocale("pendingRequest.export.failed", bsession));
                    result = false;
                    writeLog(env.getMessageByLocale("pendingRequest.export.failed", bsession));
                    throw new CatalogException(CATALOG_EXPORT_COMPONENT, "pendingRequest.error.export",
                            new Object[] {},
                            ex,
                            bsession);
                } catch (Exception ex) {
                    // log error
                    logger.log(Level.SEVERE,
                        env.getMessageByLocale("pendingRequest.export.failed", bsession));
                    result = false;
                    writeLog(env.getMessageByLocale("pendingRequest.export.failed", bsession));
                    throw new CatalogException(CATALOG_EXPORT_COMPONENT, "pendingRequest.error.export",
                            new Object[] {},
                            ex,
                            bsession);
                } finally {
                    // The finally block runs on every way out of the try, including the early
                    // abort returns, so each batch logs its exit.
                    logger.log(Level.INFO,
                        new StringBuilder("Exit batchId=").append(batchId).toString());
                } // end try/catch
            } // end if ((masterRepositoryObject != null) && (exportWriter !=
            // null))
            else {
                // if is not already initialized then just bail out ...
                logger.log(Level.SEVERE,
                    env.getMessageByLocale("pendingRequest.export.failed", bsession));
                result = false;
                // Reached when the job setting lacks the repository or writer; the batch fails
                // instead of writing to a file the job never opened.
                throw new CatalogException(CATALOG_EXPORT_COMPONENT, "pendingRequest.error.export",
                        new Object[] {},
                        bsession);
            } // end if ((masterRepositoryObject == null) || (exportWriter ==
            // null))
        } // end if (hasAborted == false)
        else {
            // An aborted job or one with no stored setting ends the batch quietly with false.
            return false;
        } // end if (hasAborted == false)

        return result;
    } // end exportMultiThreadBatch(Long jobId, Long batchId, ArrayList itemIdList)

    /**
     * exportFinalizeMultiThread
     * 
     * @param jobId
     *            Long
     * @param theExportHistoryVO
     *            BjobHistory
     * @return BjobHistory
     * @throws CatalogException
     */
    public BjobHistory exportFinalizeMultiThread(Long jobId, BjobHistory theExportHistoryVO)
        throws CatalogException {
        // Closes out a job after its batches have run. It reads the writers from the job setting,
        // turns the caller's status into a final one and closes both files. It then zips the
        // export file and deletes the unzipped copy, returning the updated history without storing
        // it.
        logger.log(Level.INFO, new StringBuilder("Enter jobId=").append(jobId).toString());

        masterRepositoryObject = PendingRequestExportJobSetting.getInstance().getMasterRepositoryObject(
            jobId);
        exportFileWriter = PendingRequestExportJobSetting.getInstance().getExportFileWriter(jobId);

        // When the setting has no repository or writer, the job never initialized its files, and
        // the caller's history comes back unchanged.
        if ((masterRepositoryObject != null) && (exportFileWriter != null)) {
            // The caller's history object is used rather than the one in the job setting, so the
            // status passed in decides the outcome.
            pendingRequestExportHistoryVO = theExportHistoryVO;

            logFileWriter = PendingRequestExportJobSetting.getInstance().getLogFileWriter(jobId);

            // check the status of the entire job and array lists
            if (pendingRequestExportHistoryVO != null
                && pendingRequestExportHistoryVO.getJobHistoryId() != null
                && pendingRequestExportHistoryVO != null
                && pendingRequestExportHistoryVO.getStatus() != null) {

                // Final status mapping: ABORT_ATTEMPT or ABORTED becomes ABORTED, ERROR or QUEUE
                // becomes ERROR, and COMPLETED or RUNNING gets the footer and becomes COMPLETED.
                // Any other status is left as it is and only gets the processed-count line in the
                // log.
                if ((pendingRequestExportHistoryVO.getStatus().longValue() == EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT.longValue())
                    || (pendingRequestExportHistoryVO.getStatus().longValue() == EPIMConstants.PENDING_REQUEST_JOB_ABORTED.longValue())) {
                    this.writeLog(env.getMessageByLocale("pendingRequest.export.aborted", bsession));
                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORTED);
                } else if ((pendingRequestExportHistoryVO.getStatus().longValue() == EPIMConstants.PENDING_REQUEST_JOB_ERROR.longValue())
                    || (pendingRequestExportHistoryVO.getStatus().longValue() == EPIMConstants.PENDING_REQUEST_JOB_QUEUE.longValue())) {
                    this.writeLog(env.getMessageByLocale("pendingRequest.export.failed", bsession));

                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
                } else if ((pendingRequestExportHistoryVO.getStatus().longValue() == EPIMConstants.PENDING_REQUEST_JOB_COMPLETED.longValue())
                    || (pendingRequestExportHistoryVO.getStatus().longValue() == EPIMConstants.PENDING_REQUEST_JOB_RUNNING.longValue())) {
                    // we only wrap things up if we have completed or are running
                    exportFooter();

                    this.writeLog(env.getMessageByLocale("pendingRequest.export.success", bsession));
                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
                } // end if/else if/else

                this.writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("pendingRequest.export.processed", bsession),
                    String.valueOf(pendingRequestExportHistoryVO.getProcessingCount()),
                    String.valueOf(pendingRequestExportHistoryVO.getTotalItems())));
            } // end if (pendingRequestExportHistoryVO != null &&
            // pendingRequestExportHistoryVO.getJobHistoryId() != null && ...

            closeLog();
            // The export file is closed before zipping, so buffered rows are on disk when
            // ZipUtility reads it.
            closeExportFile(exportFileWriter);

            // The zip name drops the last four characters of the file name and adds ".zip", so
            // "requests.csv" becomes "requests.zip". The file name must be at least four
            // characters long, or substring throws. The zip entry keeps the original name.
            String exportFileFullPath = FileUtility.getValidPathString(outputPath)
                + pendingRequestExportHistoryVO.getFilename();
            String zipFileName = pendingRequestExportHistoryVO.getFilename().substring(0,
                pendingRequestExportHistoryVO.getFilename().length() - 4)
                + ".zip";
            String zipfullPath = FileUtility.getValidPathString(outputPath) + zipFileName;

            ZipUtility.zipSingleFile(exportFileFullPath, zipfullPath,
                pendingRequestExportHistoryVO.getFilename());
            pendingRequestExportHistoryVO.setFilename(zipFileName);
            // delete the export file
            try {
                // The history already points at the zip file when deletion runs; a failed delete
                // is rethrown with the code catalog.error.export.
                FileUtility.deleteFile(exportFileFullPath);
            } catch (Exception e) {
                throw new CatalogException(CATALOG_EXPORT_COMPONENT, "catalog.error.export",
                        new Object[] {}, e, bsession);
            } // end try/catch

            logger.log(Level.INFO, new StringBuilder("Exit jobId=").append(jobId).toString());
            return pendingRequestExportHistoryVO;
        } // end if ((masterRepositoryObject != null && exportFileWriter != null))
        else {
            // Nothing is closed or zipped on this path because no writers were found for the job.
            logger.log(Level.INFO,
                new StringBuilder("JobId=").append(jobId).append(
                    " did not initialize log file.").toString());
            return theExportHistoryVO;
        } // end if ((masterRepositoryObject == null || exportFileWriter == null))
    } // end exportFinalizeMultiThread(Long jobId, BjobHistory theExportHistoryVO)

    /**
     * export header
     */
    protected void exportHeader(PrintWriter exportWriter) {
        // Builds a single header row whose column order matches the rows built in
        // exportMultiThreadBatch and exportPendingRequestData, then writes and flushes it.
        StringBuffer sb = new StringBuffer();
        sb.append(this.format("REPOSITORY_NAME"));
        sb.append(fieldSeparator);
        sb.append(this.format("CHANGE_REQUEST_NAME"));
        sb.append(fieldSeparator);
        sb.append(this.format("CREATED_BY_LOGIN"));
        sb.append(fieldSeparator);
        sb.append(this.format("EFFECTIVE_DATE"));
        sb.append(fieldSeparator);
        sb.append(this.format("EXPIRATION_DATE"));
        sb.append(fieldSeparator);

        if (primaryKeyMap != null) {
            // The map is keyed by key sequence, so entries 1 through size must all exist; with two
            // keys, sequences 1 and 2 are looked up. A key whose format attribute id is not
            // positive gets an empty name, but its separator is still added, so the column count
            // stays fixed.
            for (int i = 1; i <= primaryKeyMap.size(); i++) {
                Long keySeq = new Long(i);
                BformatAttr attr = primaryKeyMap.get(keySeq);
                if (attr.getFormatAttrId().intValue() > 0) {
                    sb.append(this.format(attr.getName()));
                }
                sb.append(fieldSeparator);
            } // end loop
        } // end if

        sb.append(this.format("ATTR_NAME"));
        sb.append(fieldSeparator);
        sb.append(this.format("ATTR_VALUE"));
        sb.append(fieldSeparator);
        sb.append(this.format("ATTR_REVERT_VALUE"));
        sb.append(fieldSeparator);
        sb.append(this.format("APPLIED_STATUS"));
        sb.append(rowDelimiter);

        // exportMultiThreadJob calls this before any batch message is sent, so the header comes
        // before all data rows.
        this.writeExportFile(sb.toString(), exportWriter);
        this.flushExportFile(exportWriter);
    } // end exportHeader()

    /**
     * exportPendingRequestData
     * 
     * @param pendingRequest
     *            BpendingRequest
     * @param exportWriter
     *            PrintWriter
     * @return int
     */
    protected int exportPendingRequestData(final BpendingRequest pendingRequest,
        PrintWriter exportWriter) {
        // Builds every row of one pending request in memory: the creator's user record is looked
        // up once, each detail's item is loaded to read its key values, and one row is added per
        // pending attribute of that detail. It returns the number of rows built.
        int rowsWritten = 0;
        try {
            StringBuffer sb = new StringBuffer();

            Buser user = AdminFacade.getInstance().getUser(pendingRequest.getCreatedBy(), false,
                bsession);

            Set<?> pendingRequestDetailSet = pendingRequest.getBpendingRequestDetails();
            Iterator<?> detailIterator = pendingRequestDetailSet.iterator();
            while (detailIterator.hasNext()) {
                final BpendingRequestDetail pendingRequestDetail = (BpendingRequestDetail) detailIterator.next();

                // now build the rest of the string.
                CustomRepositoryItem customItem = repositoryDataFacade.getItem(pendingRequestDetail.getItemId(),
                    masterRepositoryObject, bsession);

                // The key columns are built once per detail and reused for each of its attribute
                // rows. If the item is not found, the buffer stays empty and those rows carry no
                // key columns.
                StringBuffer keyBuf = new StringBuffer();
                if ((customItem != null) && (primaryKeyMap != null)) {
                    for (int i = 1; i <= primaryKeyMap.size(); i++) {
                        Long keySeq = new Long(i);
                        BformatAttr attr = primaryKeyMap.get(keySeq);
                        if (attr.getFormatAttrId().intValue() > 0) {
                            Object attrVal = this.getItemDataVal(attr.getFormatAttrId(), customItem);
                            keyBuf.append(this.format(attrVal));
                        } // end if (attr.getFormatAttrId().intValue() > 0)
                        keyBuf.append(fieldSeparator);
                    } // end loop
                } // end if

                // The date format is created per detail with TIMESTAMP_FORMAT_PATTERN; dates are
                // written with it and without the qualifier.
                SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT_PATTERN);

                Set<BpendingRequestAttr> pendingRequestAttrSet = pendingRequestDetail.getBpendingRequestAttrs();
                for (Iterator<BpendingRequestAttr> attrIterator = pendingRequestAttrSet.iterator(); attrIterator.hasNext();) {
                    BpendingRequestAttr pendingRequestAttr = attrIterator.next();

                    sb.append(this.format(masterRepositoryObject.getMasterRepository().getName()));
                    sb.append(fieldSeparator);
                    sb.append(this.format(pendingRequest.getName()));
                    sb.append(fieldSeparator);
                    sb.append(this.format(user.getLogin()));
                    sb.append(fieldSeparator);

                    // effectivedate
                    if (pendingRequest.getEffectiveDate() != null) {

                        sb.append(df.format(pendingRequest.getEffectiveDate()));

                    } else {
                        sb.append(this.format(pendingRequest.getEffectiveDate()));
                    }
                    sb.append(fieldSeparator);

                    if (pendingRequest.getExpirationDate() != null) {

                        sb.append(df.format(pendingRequest.getExpirationDate()));

                    } else {
                        sb.append(this.format(pendingRequest.getExpirationDate()));
                    }

                    sb.append(fieldSeparator);
                    sb.append(keyBuf);
                    sb.append(this.format(pendingRequestAttr.getBformatAttr().getName()));
                    sb.append(fieldSeparator);
                    sb.append(this.format(pendingRequestAttr.getPendingValue()));
                    sb.append(fieldSeparator);
                    sb.append(this.format(pendingRequestAttr.getRevertValue()));
                    sb.append(fieldSeparator);
                    // The applied status comes from the detail, so every attribute row of one
                    // detail shows the same status.
                    sb.append(this.format(pendingRequestDetail.getAppliedStatusCode()));
                    sb.append(rowDelimiter);

                    rowsWritten++;
                } // end for (Iterator attrIterator =
                // pendingRequestAttrSet.iterator()
            } // end while (detailIterator.hasNext())
            // The whole request is written in one print only after both loops end. Any exception
            // is swallowed and the row count built so far is returned, while nothing from this
            // call reaches the file.
            writeExportFile(sb.toString(), exportWriter);
        } catch (Exception e) {
            // ignore and return the rows counted so far
        }// end try/catch

        return rowsWritten;
    } // end exportPendingRequestData(BpendingRequest pendingRequest, PrintWriter exportWriter)

    /**
     * export footer
     */
    protected void exportFooter() {
    } // end exportFooter()

    /**
     * Create the export log file writer object
     * 
     * @param append
     *            boolean
     * @return PrintWriter
     */
    protected PrintWriter createLogWriter(boolean append) throws CatalogException {
        // Opens the job's log file under logPath, or returns null when the history has no log file
        // name. In that case every log helper silently does nothing.
        logger.log(Level.INFO, "Enter");
        PrintWriter logWriter = null;

        if (pendingRequestExportHistoryVO != null
            && pendingRequestExportHistoryVO.getLogfile() != null
            && pendingRequestExportHistoryVO.getLogfile().length() > 0) {
            String logFileFullPath = FileUtility.getValidPathString(logPath)
                + pendingRequestExportHistoryVO.getLogfile();

            logger.log(Level.INFO, new StringBuilder("LogFile path:").append(logFileFullPath).toString());
            try {
                // The append flag decides whether an existing log is extended or overwritten, and
                // the PrintWriter flushes on each println because autoflush is set.
                FileOutputStream out = new FileOutputStream(logFileFullPath, append);
                try {
                    logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
                        encoding)), true);
                } catch (UnsupportedEncodingException e) {
                    // If the configured encoding is unknown, the same open stream is wrapped with
                    // UTF-8 instead, so the log is still created.
                    logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",
                        bsession), encoding));
                    logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
                        "UTF-8")), true);
                } // end try/catch
            } catch (IOException ioe) {
                // The full log path is passed as the message argument, so the error names the file
                // that could not be opened.
                throw new CatalogException(CATALOG_EXPORT_COMPONENT, "catalog.error.setLogFile",
                        new Object[] { logFileFullPath },
                        ioe,
                        bsession);
            } // try/catch
        } // end if

        logger.log(Level.INFO, "Exit");
        return logWriter;
    } // end createLogWriter(boolean append)

    /**
     * Create the export file writer object
     * 
     * @return PrintWriter
     * @throws CatalogException
     */
    protected PrintWriter createExportWriter() throws CatalogException {
        // Opens the export file under outputPath. Unlike the log, this file is required, so a
        // missing name or an I/O failure throws.
        logger.log(Level.INFO, "Enter");
        PrintWriter exportWriter = null;

        String exportFileFullPath = "";
        if (pendingRequestExportHistoryVO != null
            && pendingRequestExportHistoryVO.getFilename() != null
            && pendingRequestExportHistoryVO.getFilename().length() > 0) {
            exportFileFullPath = FileUtility.getValidPathString(outputPath)
                + pendingRequestExportHistoryVO.getFilename();

            logger.log(Level.INFO,
                new StringBuilder("LogFile path:").append(exportFileFullPath).toString());
            try {
                // The stream opens without append, so any existing file with the same name is
                // truncated.
                FileOutputStream out = new FileOutputStream(exportFileFullPath);
                try {
                    exportWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
                        encoding)), true);
                } catch (UnsupportedEncodingException e) {
                    logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",
                        bsession), encoding));
                    // Falls back to UTF-8 on the same stream when the configured encoding is not
                    // supported.
                    exportWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
                        "UTF-8")), true);
                } // end try/catch
            } catch (IOException ioe) {
                throw new CatalogException(CATALOG_EXPORT_COMPONENT,
                        "pendingRequest.error.initializingExportFile",
                        new Object[] { exportFileFullPath },
                        ioe,
                        bsession);
            } // try/catch
        } // end if
        // The writer is still null only when the history had no file name; the error then carries
        // an empty path.
        if (exportWriter == null) {
            throw new CatalogException(CATALOG_EXPORT_COMPONENT,
                    "pendingRequest.error.initializingExportFile",
                    new Object[] { exportFileFullPath },
                    bsession);
        }

        logger.log(Level.INFO, "Exit");
        return exportWriter;
    } // end createExportWriter()

    /**
     * Returns the repository name
     * 
     * @return String
     */
    public String getRepositoryName() {
        // Returns an empty string until a master repository has been loaded, so the start message
        // can always be formatted.
        if (masterRepositoryObject != null) {
            return masterRepositoryObject.getMasterRepository().getName();
        }
        return "";
    } // end getRepositoryName()

    /**
     * println to the export log file
     * 
     * @param msg
     *            String
     */
    protected synchronized void writeLog(String msg) {
        // These helpers lock on this engine instance and do nothing when the writer is null.
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        } // end if
    } // end writeLog(String msg)

    /**
     * flush the export log file
     */
    protected synchronized void flushLog() {
        if (logFileWriter != null) {
            logFileWriter.flush();
        } // end if
    } // end flushLog()

    /**
     * close the export log file
     */
    protected synchronized void closeLog() {
        if (logFileWriter != null) {
            // Once the log is closed, later writeLog calls still reach the closed PrintWriter,
            // which reports errors through its error flag instead of throwing.
            logFileWriter.close();
        } // end if
    } // end closeLog()

    /**
     * print to the export file
     * 
     * @param msg
     *            String
     */
    protected synchronized void writeExportFile(String msg, PrintWriter exportWriter) {
        if (exportWriter != null) {
            // This uses print, not println, because callers append rowDelimiter to each row
            // themselves.
            exportWriter.print(msg);
        } // end if
    } // end writeExportFile(String msg, PrintWriter exportWriter)

    /**
     * flush the export file
     */
    protected synchronized void flushExportFile(PrintWriter exportWriter) {
        if (exportWriter != null) {
            exportWriter.flush();
        } // end if
    } // end flushExportFile(PrintWriter exportWriter)

    /**
     * close the export file
     */
    protected synchronized void closeExportFile(PrintWriter exportWriter) {
        if (exportWriter != null) {
            exportWriter.close();
        } // end if
    } // end closeExportFile(PrintWriter exportWriter)

    /**
     * Asks JobsFacade whether the job was told to abort and, if so, sets ABORT_ATTEMPT on the
     * history object without storing it. With no job id, or on any exception, it reports false.
     */
    protected boolean checkAbortStatus() {
        logger.log(Level.FINE, "check abort status");
        boolean abort = false;
        try {
            if ((pendingRequestExportHistoryVO != null)
                && (pendingRequestExportHistoryVO.getBjob() != null)
                && (pendingRequestExportHistoryVO.getBjob().getJobId() != null)) {
                abort = jobsFacade.checkAbortStatus(pendingRequestExportHistoryVO.getBjob().getJobId());
                // check for abort
                if (abort) {
                    // change status
                    pendingRequestExportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
                } // end if (abort)
            } // end if
            logger.log(Level.FINE, new StringBuilder("check abort status=").append(abort).toString());
        } catch (Exception e) {
            // ignore
        } // end try/catch
        return abort;
    } // end checkAbortStatus()

    /**
     * updateExportHistoryStatus() - update the BjobHistory
     * 
     * @throws CatalogException
     */
    protected void updateExportHistoryStatus() throws CatalogException {
        try {
            // The static lock makes every engine instance in the JVM store history records one at
            // a time. The object returned by the facade replaces the current one, so later changes
            // apply to the stored copy.
            synchronized (historyLock) {
                if ((pendingRequestExportHistoryVO != null)
                    && (pendingRequestExportHistoryVO.getJobHistoryId() != null)) {
                    pendingRequestExportHistoryVO = historyFacade.storeJobHistory(
                        pendingRequestExportHistoryVO, bsession);
                } // end if
            } // end synchronized
        }// end try
        catch (CatalogException ex) {
            // A store failure is rethrown under this component with its own message code, keeping
            // the original as the cause.
            throw new CatalogException(CATALOG_EXPORT_COMPONENT,
                "pendingRequest.error.export.updateExportHistoryStatus", new Object[] {}, ex,
                bsession);
        } // end try/catch
    } // end updateExportHistoryStatus()

    /**
     * format - quotes a value for the export file
     * 
     * @param obj
     *            Object
     */
    protected String format(final Object obj) {
        // Null or empty values give an empty, unquoted column. Otherwise row delimiters are
        // replaced and quotes are doubled, so the value 12"\n ends up as "12"" " with the
        // defaults.
        String returnText = "";
        if ((obj != null) && (obj.toString().length() > 0)) {
            // String.replaceAll treats both the delimiter and the qualifier as regular expressions
            // and the replacement as a replacement pattern.
            returnText = obj.toString().replaceAll(rowDelimiter, rowDelimiterReplace);
            returnText = textQualifier
                + returnText.replaceAll(textQualifier, textQualifier + textQualifier)
                + textQualifier;
        } // end if
        return returnText;
    } // end format(Object obj)

    /**
     * Populates the readable attribute security map and the primary key map.
     * 
     * @throws Exception
     */
    private void populatePrimaryKeyList() throws Exception {
        // Loads the readable part of the job user's attribute security and the profile's primary
        // key map. It needs masterRepositoryObject for the security lookup and masterDetailObject
        // for the keys, so it must run after both are loaded.
        Buser user = null;
        Bsession userSession = null;
        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
        // The login is trimmed and compared case-insensitively, so " SYSTEM " also skips the
        // security lookup; a null login skips it too.
        if ((pendingRequestExportHistoryVO.getUserLogin() != null)
            && (!pendingRequestExportHistoryVO.getUserLogin().trim().equalsIgnoreCase(
                "system"))) {
            user = AdminFacade.getInstance().getUser(pendingRequestExportHistoryVO.getUserLogin(),
                bsession);
            // Copies the running session but sets the job's user on the copy, so security is
            // resolved for that user rather than for the caller.
            userSession = new Bsession(user, bsession.getLoginDatetime(),
                bsession.getLogoutDatetime(), bsession.getRemoteHost(),
                bsession.getDisableExpirationInd(), bsession.getReclock(), bsession.getLanguage(),
                bsession.getEncoding(), null, bsession.getSecurityContextValue());
            // Security is requested for the repository's id, with the literal 0 as the second
            // argument.
            attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                masterRepositoryObject.getMasterRepository().getRepositoryId(),
                0, userSession);
        }

        // populate the attribute security if there is anything to process
        if (attrSecurityMap != null) {
            // Only entries the user can read are kept, so the map handed to the job setting lists
            // readable attributes alone.
            attributeSecurityMap = new HashMap<Long, AttrSecurityObject>();
            Iterator<Long> iter = attrSecurityMap.keySet().iterator();
            while (iter.hasNext()) {
                Long key = iter.next();
                AttrSecurityObject aso = attrSecurityMap.get(key);
                if (aso.getCanRead()) {
                    attributeSecurityMap.put(key, aso);
                } // end if (aso.getCanRead())
            } // end while (iter.hasNext())
        } // end if (attrSecurityMap != null)
        else {
            // Null here means no user-specific security was loaded, either because of a system or
            // null login or because the lookup returned null.
            attributeSecurityMap = null;
        } // end if (attrSecurityMap != null)

        // get the primary keys for the repository's profile
        primaryKeyMap = ProfileFacade.getInstance().getProfilePrimaryKeyHash(
            masterDetailObject.getBProfile().getProfileId(), bsession);
    } // end populatePrimaryKeyList()

    /**
     * Reads an item's value for a format attribute from the item's map and returns null when the
     * id is null, the key is absent or the entry is null.
     */
    protected Object getItemDataVal(Long attrKey, final CustomRepositoryItem itemData) {
        Object retVal = null;
        if (attrKey != null) {
            // Item map keys are "F_" followed by the attribute id, so attribute 42 is read from
            // "F_42".
            String key = "F_" + String.valueOf(attrKey);
            if (itemData.getItemMap().containsKey(key)) {
                CustomFormatAttrValue valObj = itemData.getItemMap().get(
                    key);
                if (valObj != null) {
                    retVal = valObj.getValue();
                }
            }
        }

        return retVal;
    } // end getItemDataVal(Long attrKey, CustomRepositoryItem itemData)

} // end PendingRequestExportEngine class definition
