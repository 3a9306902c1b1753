/*
 * Imports staged code set rows into the code set detail table in three phases that share per-job
 * state through the CodeSetImportJobSetting singleton, keyed by job id.
 * codeSetImportMultiThreadJob counts the staging rows, stores the history, log writer, table name,
 * code set and options for the job, then pages through the staging ids and sends each page as a
 * batch message. codeSetImportMultiThreadBatch runs once per message: it reloads those settings,
 * returns early on abort or error, and calls doBatch. doBatch inserts, updates or deletes detail
 * rows, committing each row on its own, and reports its counts back to the settings.
 * codeSetImportFinalizeMultiThread turns the history status into a final one, drops the staging
 * table, writes a summary, clears the code set cache through the server web service and closes the
 * log. Log lines go through synchronized helpers that fall back to the logger when there is no log
 * file, and history writes are serialized on a class-wide lock.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.CodeSetImportJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Instance fields hold the state of the job or batch this engine is handling. The batch and
 * finalize methods reload them from the settings stored for the job id, so a batch can run on a
 * different engine instance from the one that started the job.
 */
public class CatalogCodeSetImportEngine  {
    protected static final String CATALOG_SYNC_IN_COMPONENT = "catalog.codeSetImport";

    protected Locale locale = Locale.US;

    /**
     * Encoding of the log file, read from default.encoding with US-ASCII as the fallback;
     * createLogWriter falls back again to UTF-8 if the JVM rejects this name.
     */
    protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");

    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    protected static String logPath = env.getConfig("syncIn.output.path");

    /**
     * Page size passed to ItemIdPager, so it is the number of staging ids per batch message. It is
     * parsed once when the class loads, so a non-numeric catalog.page.size makes class
     * initialization fail with a NumberFormatException.
     */
    protected static final int PAGE_SIZE =
            Integer.parseInt(env.getConfig("catalog.page.size", "50"));

    /**
     * The facades are static, so every engine instance in the JVM shares them.
     */
    protected static HistoryFacade historyFacade = HistoryFacade.getNewInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
    protected static ProfileFacade profileFacade = ProfileFacade.getNewInstance();

    protected boolean abortFlag = false;

    /**
     * History of the running job. The job and finalize methods set it and the batch method reloads
     * it from the shared settings. checkAbortStatus reads it, and updateCodeSetImportHistoryStatus
     * replaces it with the object returned by storeJobHistory.
     */
    protected BjobHistory jobHistoryVO;

    protected Bsession bsession;
    protected String dbTableName = null;
    /**
     * Target code set; doBatch binds its id as the first parameter of every insert.
     */
    protected BcodeSet csObj = new BcodeSet();
    /**
     * Null when the job history names no log file; writeLog then sends messages to the logger
     * instead. The job method stores this writer in the shared settings, and the batch and
     * finalize methods reload it from there, so all phases of one job write to the same file.
     */
    protected PrintWriter logFileWriter = null;
    protected int numberOfItems = 0;
    protected Bprofile profile;
    private SessionFactory factory;
    /**
     * Static, so storeJobHistory calls from every engine instance run one at a time, not just
     * calls on one instance.
     */
    private static final Object historyLock = new Object();

    /**
     * The session is passed to every facade call, message lookup and CatalogException raised by
     * this engine.
     */
    public CatalogCodeSetImportEngine(Bsession bsession) {
        this.bsession = bsession;
    }

    /**
     * Starts the import. It validates the history, marks it running and opens the log. Unless the
     * job is aborted or the staging table is empty, it registers the job's settings and sends one
     * batch message per page of staging ids. It returns false when aborted before paging or when
     * the count is 0, and true otherwise. The row work happens later, in
     * codeSetImportMultiThreadBatch, once per message.
     */
    public boolean codeSetImportMultiThreadJob(Bjob job, BjobHistory theJobHistory,
            PrintWriter errorFileWriter, ImportCodeSetOptionsObj importOptions)
    throws CatalogException {
        // just started get jobHistory update status
        logger.log(Level.INFO, "Enter");
        boolean result = true;

        long jobStartTime =  System.currentTimeMillis();

        // Without a job id the history cannot key the shared settings or the abort check, so the
        // method fails before opening any connection.
        if (theJobHistory == null
                || theJobHistory.getBjob() == null
                || theJobHistory.getBjob().getJobId() == null) {
            result = false;
            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport", vargs, bsession);
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;
        JMSConnectionCustomObj jmsConnectionCustomObj = null;
        try {
            // The connection and Hibernate session opened here are released only through
            // closeIfLocal in the finally block, which also runs on the early abort return.
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // jobHistoryVO must be assigned before createLogWriter runs, because that method opens
            // a file only when this history names a non-empty log file. The RUNNING status is set
            // on the object only; this method stores the history only on the abort path.
            jobHistoryVO = theJobHistory;
            jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_RUNNING);
            dbTableName = importOptions.getDbTableName();
            csObj = profileFacade.getCodeSet(importOptions.getCodeSetId(), bsession);
            logger.log(Level.FINE, "Open codeSetImport log file");
            logFileWriter = createLogWriter(importOptions.getLogFileName(), true);

            // When checkAbortStatus returns true, it has already set ABORT_ATTEMPT. The status is
            // stored here and the method returns before any settings are registered or any batch
            // is sent; codeSetImportFinalizeMultiThread maps ABORT_ATTEMPT to ABORTED.
            if (checkAbortStatus() == true) {
                //aborted
                logger.log(Level.FINE, "abort after updating history status");
                // bad status, should not have validation status still.
                jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ABORT_ATTEMPT);
                updateCodeSetImportHistoryStatus();
                return false;
            }


            // A count of 0 also comes back when the count query itself fails, because
            // getImportTotalCount logs and swallows the error. In either case no settings are
            // stored, no batch is sent and the method returns false.
            int totalItems = getImportTotalCount(conn, dbTableName);
            if (totalItems == 0) {
                writeLog("");
                writeLog("ERROR: No items to be processed.");
                writeLog("");
                result = false;

            }

            if (result == true ) {
                logger.log(Level.INFO, "Store job settings");
                // The settings are the only channel through which batch and finalize calls,
                // possibly on other engine instances, get the history, log writer, staging table,
                // code set, options and error writer for this job.
                CodeSetImportJobSetting.getInstance().setCodeSetImportJobSetting(job.getJobId(),
                        jobHistoryVO, logFileWriter, dbTableName, csObj, importOptions);
                CodeSetImportJobSetting.getInstance().setErrorFileWriter(
                        jobHistoryVO.getBjob().getJobId(), errorFileWriter);

                logger.log(Level.FINE, "Start loop through batches");
                // The job status is set to 100 and committed in its own short transaction before
                // paging; after the last page it is set to 99 and committed the same way.
                job.setStatus(Long.valueOf(100));
                trx = session.beginTransaction();
                session.saveOrUpdate(job);
                DataAccessHelper.commitHibernateTrx(trx);
                // Ordering by id makes the pager hand out staging ids in ascending order, so
                // consecutive batch ids cover consecutive id ranges.
                String query = new StringBuilder("select id from ")
                .append(dbTableName).append(" order by id").toString();
                logger.log(Level.FINE, new StringBuilder("codeSet import query: ")
                .append(query).toString());
                // The pager must run executeQuery before the first getNextPage, and cleanUp runs
                // after the loop.
                ItemIdPager pager = new ItemIdPager(conn, query, PAGE_SIZE, job.getJobId(), "id");
                pager.executeQuery();
                // startRow and endRow only feed log messages. With PAGE_SIZE 50, after the first
                // page startRow becomes 51 and endRow becomes 100.
                int startRow = 1;
                int endRow =  PAGE_SIZE;
                long batchId  = 0;
                int fetchCount = 0;
                boolean done = false;
                // go through
                while (!done) {
                    // An empty page is the only way out of the loop, apart from an abort.
                    ArrayList<Long> itemList = pager.getNextPage();
                    fetchCount = itemList.size();
                    if (fetchCount == 0) {
                        done = true;
                        logger.log(Level.FINE, "no more rows to process.");
                    } else {
                        // Process according to the page size.
                        logger.log(Level.FINE, new StringBuilder("loop startRow")
                        .append(startRow).toString());
                        //formulate batchid and send out the notification only if the
                        //query has returned some items.
                        batchId++;
                        // send batch message
                        logger.log(Level.FINE, new StringBuilder("Send notification of batchid=")
                        .append(batchId).toString());
                        // Batch ids start at 1 and go up by one per non-empty page. Each message
                        // carries the job id, the batch id and the page's ids, which reach
                        // codeSetImportMultiThreadBatch as itemIdList. The JMS connection object
                        // passed here is still null, because nothing in this method assigns it.
                        JobsFacade.getNewInstance().sendBatchMessage(job.getJobId(),
                                48, new Long(batchId),
                                itemList, bsession, jmsConnectionCustomObj);
                        flushLog();

                        // The abort is checked after each page is sent, so pages already sent
                        // still reach their batch calls. Marking the abort in the shared settings
                        // makes those calls return false before doing any row work.
                        if (checkAbortStatus()) {
                            CodeSetImportJobSetting.getInstance().abort(
                                    jobHistoryVO.getBjob().getJobId());
                            updateCodeSetImportHistoryStatus();
                            done = true;
                            logger.log(Level.FINE, new StringBuilder("Job ")
                            .append(jobHistoryVO.getBjob().getJobId()).append(" aborted.").toString());
                        } else {
                            // prepare for next page.
                            startRow = endRow + 1;
                            endRow = endRow + PAGE_SIZE;
                            logger.log(Level.FINE, new StringBuilder("Processed ")
                            .append(batchId)
                            .append(" batches with ").append(startRow)
                            .append(" items out of ")
                            .append(totalItems).append(" items").toString());
                        }
                    }
                }// end while
                // Releases the pager's resources once every page has been sent or the job has been
                // aborted.
                pager.cleanUp();
                job.setStatus(Long.valueOf(99));
                trx = session.beginTransaction();
                session.saveOrUpdate(job);
                DataAccessHelper.commitHibernateTrx(trx);

                logger.log(Level.FINE, new StringBuilder("Loop end at startRow = ")
                .append(startRow).toString());

                logger.log(Level.FINE, "flush log");

                // The message gets the current time, the number of batches sent and the elapsed
                // milliseconds since the method started. It goes both to the logger and to the job
                // log.
                logger.log(Level.INFO, MessageHelper.formatMessage(
                        env.getMessageByLocale("catalog.batch.initialized", bsession),
                        Calendar.getInstance().getTime(), String.valueOf(batchId),
                        String.valueOf(System.currentTimeMillis() - jobStartTime)));
                writeLog(MessageHelper.formatMessage(
                        env.getMessageByLocale("catalog.batch.initialized", bsession),
                        Calendar.getInstance().getTime(), String.valueOf(batchId),
                        String.valueOf(System.currentTimeMillis() - jobStartTime)));
                flushLog();
            }
        } catch (CatalogException ex) {
            // Both catch blocks log the failure, write it to the job log and close the log before
            // wrapping the error. This one also writes the processed count taken from the history.
            ex.printStackTrace();
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.codeSetImport.processed",
                            bsession),
                            String.valueOf(jobHistoryVO.getProcessingCount())));
            closeLog();
            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport", vargs, ex, bsession);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession));
            closeLog();
            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport", vargs, ex, bsession);
        } finally {
            // Each close has its own try, so a failure closing the connection still lets the
            // session close, and neither failure replaces the method's result or exception.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex1) {
            }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex2) {
            }
        }

        logger.log(Level.INFO, "Exit");
        return result;
    }

    /**
     * Turns the batch's ids into the parenthesized list appended to the retrieval SQL. For
     * example, [7, 12] gives "(7, 12)", and both null and an empty list give "()". Each id is
     * written through its int value.
     */
    private static String composeItemList(ArrayList<Long> itemIdList)
    throws Exception {
        if (itemIdList == null) {
            return "()";
        }
        StringBuffer listStrBuf = new StringBuffer("(");
        String listStr = null;
        try {
            boolean first = true;
            Iterator<Long> idIter = itemIdList.iterator();
            while (idIter.hasNext()) {
                Long id = idIter.next();
                if (first) {
                    first = false;
                } else {
                    listStrBuf.append(", ");
                }
                listStrBuf.append(id.intValue());
            }
            listStrBuf.append(")");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        listStr = listStrBuf.toString();
        listStrBuf = null;
        return listStr;

    }

    /**
     * Joins the map as "name: value" pairs separated by ", ", in the HashMap's iteration order,
     * which the map does not define. For example, one entry Code=A gives "Code: A".
     */
    private static String printRowValues(HashMap<String, String> rowValues) throws Exception {

        String retVal = "";
        boolean first = true;
        Iterator<String> rIter = rowValues.keySet().iterator();
        while (rIter.hasNext()) {
            String colName = rIter.next();
            String value = rowValues.get(colName);
            if (first) {
                first = false;
            } else {
                retVal = new StringBuilder(retVal).append(", ").toString();
            }
            retVal = new StringBuilder(retVal).append(colName).append(": ").append(value).toString();
        }

        return retVal;

    }

    /**
     * Processes one batch message. It returns false without touching the database when the shared
     * settings show the job as aborted or in error. Otherwise it reloads the job's state into this
     * instance and runs doBatch on a fresh connection and session. Any failure marks the whole job
     * in error, so later batches of the job stop at the first check.
     */
    public boolean codeSetImportMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
    throws CatalogException {
        logger.log(Level.INFO, new StringBuilder("Enter batchId = ")
        .append(batchId).toString());
        boolean result = true;
        long batchStartTime = System.currentTimeMillis();
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;


        // A null flag is treated like true, so a job id with no usable settings never reaches the
        // database.
        Boolean hasAborted =  CodeSetImportJobSetting.getInstance().isAborted(jobId);
        if( hasAborted == null || hasAborted == true) {
            return false;
        } else {
            Boolean inError =  CodeSetImportJobSetting.getInstance().isInError(jobId);
            if( inError == null || inError == true) {
                return false;
            }
        }

        // The staging table name is checked before any connection is opened; a null name throws at
        // once.
        dbTableName = CodeSetImportJobSetting.getInstance().getDbTableName(jobId);
        if (dbTableName == null) {
            logger.log(Level.SEVERE, new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession))).append(" ")
                    .append(env.getMessageByLocale("catalog.codeSetImport.table.name.null",
                            bsession)).toString());
            result = false;
            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport", vargs, bsession);
        }
        try {

            csObj = CodeSetImportJobSetting.getInstance().getCodeSetObj(jobId);
            logFileWriter = CodeSetImportJobSetting.getInstance().getLogFileWriter(jobId);
            jobHistoryVO = CodeSetImportJobSetting.getInstance().getJobHistoryVO(jobId);

            // The settings are checked again after loading, and checkAbortStatus then asks the
            // jobs facade directly. This catches an abort requested after the job method stopped
            // checking, and passes it on to the other batches through the settings.
            hasAborted =  CodeSetImportJobSetting.getInstance().isAborted(jobId);
            if( hasAborted == null || hasAborted == true) {
                return false;
            }
            if (checkAbortStatus() == true) {
                CodeSetImportJobSetting.getInstance().abort(
                        jobHistoryVO.getBjob().getJobId());
                //aborted
                return false;
            }
            Bjob thisJob = jobsFacade.getJob(jobId, bsession);
            logger.log(Level.INFO, MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));


            logger.log(Level.INFO, new StringBuilder("Query for rows in batch batchId=")
            .append(batchId).toString());

            // An empty or null id list is reported but not rejected. composeItemList turns it into
            // "()", and the retrieval query runs with that list.
            if (itemIdList == null || itemIdList.size() <= 0) {
                System.err.println(new StringBuilder("batchId = ").append(batchId).
                        append(" itemIdList is empty!!!").toString());
                logger.severe(new StringBuilder("batchId = ").append(batchId).
                        append(" itemIdList is empty!!!").toString());
            }
            String itemList =  composeItemList(itemIdList);
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            logger.log(Level.INFO, new StringBuilder("Before doBatch batchId = ").
                    append(batchId).toString());
            doBatch(itemList, batchId, batchStartTime, conn, session, thisJob, csObj);
            logger.log(Level.INFO, new StringBuilder("After doBatch batchId = ").
                    append(batchId).toString());
        } catch (CatalogException ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession))).append(ex.getMessage()).toString());
            CodeSetImportJobSetting.getInstance().inError(
                    jobHistoryVO.getBjob().getJobId());
            jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ERROR);
            updateCodeSetImportHistoryStatus();
            result = false;
            writeLog(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession));

            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport", vargs, ex, bsession);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession))).append(ex.getMessage()).toString());
            CodeSetImportJobSetting.getInstance().inError(
                    jobHistoryVO.getBjob().getJobId());
            result = false;
            writeLog(env.getMessageByLocale("catalog.codeSetImport.failed",
                    bsession));

            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport", vargs, ex, bsession);
        } finally {
            // Same cleanup as in the job method: each close is isolated and its failures are
            // dropped.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex1) {
            }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex2) {
            }
            logger.log(Level.INFO, new StringBuilder("Exit batchId=").append(batchId).toString());
        }

        return result;
    }

    /**
     * Builds a column name to text map for one result row, using the given column name and type
     * maps keyed by column number. Types starting with NVARCHAR are read as strings. Any other
     * type containing INT, such as BIGINT, is read with getInt, so SQL NULL becomes "0". All other
     * types get "".
     */
    private HashMap<String, String> retrieveAndInsertRowValues(ResultSet rs,
            HashMap<Long, String> tableColNameMap, HashMap<Long, String> tableColDataTypeMap)
    throws Exception {

        HashMap<String, String> rowValues = new HashMap<String, String>();

        Iterator<Long> iter = tableColNameMap.keySet().iterator();
        while (iter.hasNext()) {
            Long colNum = iter.next();
            String colName = tableColNameMap.get(colNum);
            String dataType = tableColDataTypeMap.get(colNum);
            String value = "";
            if (dataType.startsWith("NVARCHAR")) {
                value = rs.getString(colName);
            } else if (dataType.contains("INT")) {
                int anInt = rs.getInt(colName);
                value = new StringBuilder().append(anInt).toString();
            }

            rowValues.put(colName, value);
        }
        return rowValues;

    }

    /**
     * Wraps a name in square brackets and passes null through unchanged; for example, Parent Code
     * becomes [Parent Code].
     */
    private String addBrackets(String str) {
        String retStr = str;
        if (str != null) {
            retStr = new StringBuilder("[").append(retStr).append("]").toString();
        }
        return retStr;
    }

    /**
     * Applies one batch of staging rows to the code set. It runs the retrieval query for the
     * batch's ids and decides per row whether to insert, update or delete, using the existing
     * detail id and the option flags. It checks inserts and updates for bad codes, then runs one
     * statement and one commit per row. Row failures are counted and logged without stopping the
     * batch. At the end the counts go to the shared settings and the history is stored.
     */
    private void doBatch(String itemList, Long batchId, long batchStartTime, Connection conn,
            Session session, Bjob thisJob, BcodeSet csObj)
    throws Exception {

        ResultSet rs = null;
        PreparedStatement prepSt = null;
        PreparedStatement insertPrepSt = null;
        PreparedStatement updatePrepSt = null;
        PreparedStatement deletePrepSt1 = null;
        PreparedStatement deletePrepSt2 = null;

        logger.log(Level.FINE, new StringBuilder("Enter batchId=").
                append(batchId).toString());
        writeLog(logFileWriter, new StringBuilder("Enter batchId=").append(batchId).toString());
        try {

            // The SQL text, column lists and maps all come from the options stored for this job,
            // so every batch of a job uses the same statements.
            ImportCodeSetOptionsObj importOptions = CodeSetImportJobSetting.getInstance().getImportOptions(
                    thisJob.getJobId());
            // The stored retrieval prefix is completed by the parenthesized id list; for ids 3 and
            // 4, the query text ends in "(3, 4)".
            String retrieval = new StringBuilder(String.valueOf(importOptions.getPltRetrievalSqlStr())).append(
                    itemList).toString();
            logger.log(Level.FINE, retrieval);

            String insertSqlStr = importOptions.getInsertSqlStr();

            // The insert and update statements are prepared once per batch and reused for every
            // row, with all parameters rebound each time.
            insertPrepSt = conn.prepareStatement(insertSqlStr);

            String updateSqlStr = importOptions.getUpdateSqlStr();
            logger.log(Level.FINE, updateSqlStr);
            updatePrepSt = conn.prepareStatement(updateSqlStr);



            ArrayList<String> actColNameList = importOptions.getActColNameList();
            ArrayList<String> actColTypeList = importOptions.getActColTypeList();

            // The fullDetail maps are keyed by the detail column's position as a Long.
            // ColNameToPltColNameMap gives the staging column for each detail column, and
            // actualColToDetailCodeTableColNameMap says which staging columns exist in this
            // import.
            HashMap<String, String> actualColToDetailCodeTableColNameMap = importOptions.getActualColToDetailCodeTableColNameMap();
            HashMap<Long, String> fullDetailCodeTableColDataTypeMap = importOptions.getFullDetailCodeTableColDataTypeMap();
            HashMap<Long, String> fullDetailCodeTableColNameMap = importOptions.getFullDetailCodeTableColNameMap();
            HashMap fullDetailCodeTableDefValObjMap = importOptions.getFullDetailCodeTableDefValObjMap();
            HashMap<String, String> fullDetailCodeTableColNameToPltColNameMap = importOptions.getFullDetailCodeTableColNameToPltColNameMap();

            // Narrowed to int because the insert binds it with setInt.
            int codeSetId = (int) csObj.getCodeSetId().longValue();

            logger.log(Level.FINE, new StringBuilder("Enter batchId=").
                    append(batchId).append(" before plt row retrieval").toString());
            prepSt = conn.prepareStatement(retrieval);
            rs = prepSt.executeQuery();
            logger.log(Level.FINE, new StringBuilder("Enter batchId=").
                    append(batchId).append(" after plt row retrieval").toString());
            // The number of update placeholders that come before the detail id key.
            int actCount = actColNameList.size();
            String detailColName = "";
            int errCount = 0;
            int insCount = 0;
            int updCount = 0;
            int rowCount = 0;
            int delCount = 0;
            int existingCodeSetDetailId = 0;
            int delInd = 0;
            int pltId = 0;
            String codeVal = "";
            String parentVal = "";




            boolean isInsert = importOptions.getIsAdd();
            boolean isUpdate = importOptions.getIsUpdate();
            boolean isDelete = importOptions.getIsDelete();
            boolean isReplacement = false;

            // Replacement mode holds only when add, update and delete are all enabled. Only then
            // are the delete statements prepared and Delete_This_Flag read, so the retrieval query
            // must return that column in this mode.
            if (isInsert == true && isUpdate == true && isDelete == true) {
                isReplacement = true;
                String deleteQry1 = "delete from B_CODE_SET_DETAIL where CODE_SET_DETAIL_ID=? ";
                deletePrepSt1 = conn.prepareStatement(deleteQry1);

                String deleteQry2 = "delete from B_CODE_SET_DETAIL_HISTORY where CODE_SET_DETAIL_ID=? ";
                deletePrepSt2 = conn.prepareStatement(deleteQry2);
            }

            long sTime = System.currentTimeMillis();

            boolean doInsert = false;
            boolean doUpdate = false;
            boolean doDelete = false;

            // The retrieval query must return ID, Existing_CSD_Id, Code and Parent Code for every
            // row, plus the staging columns named in the maps.
            while (rs.next()) {
                rowCount++;
                pltId = rs.getInt("ID");
                existingCodeSetDetailId = rs.getInt("Existing_CSD_Id");
                codeVal = rs.getString("Code");
                parentVal = rs.getString("Parent Code");

                // An Existing_CSD_Id of 0, which getInt also returns for SQL NULL, makes the row
                // an insert candidate. Any other value makes it an update candidate, or a delete
                // in replacement mode when Delete_This_Flag is 1. A candidate whose operation is
                // disabled, such as a new row when add is off, is counted only in rowCount.
                doInsert = true;
                doUpdate = false;
                doDelete = false;
                if (existingCodeSetDetailId != 0) {
                    doInsert = false;
                    doUpdate = true;
                    if (isReplacement) {
                        delInd = rs.getInt("Delete_This_Flag");
                        if (delInd == 1) { // delete this:
                            doUpdate = false;
                            doDelete = true;
                        }
                    }
                }

                // Only inserts and updates are checked; deletes never are. Code "" with parent
                // null is rejected, code "A" with parent "A" is rejected, and code null with
                // parent "B" passes. A rejected row counts as an error and skips all statements.
                if (isInsert == true && doInsert || isUpdate == true && doUpdate) {
                    if ((codeVal == null || codeVal.equals("")) &&
                            (parentVal == null || parentVal.equals(""))) {
                        errCount++;
                        writeLog(logFileWriter, new StringBuilder("row num: ").append(pltId).
                                append(" Error: both  code  and parent code are empty.").
                                toString());
                        continue;
                    } else if (codeVal != null && parentVal != null && codeVal.
                            equals(parentVal)) {
                        errCount++;
                        writeLog(logFileWriter, new StringBuilder("row num: ").append(pltId).
                                append(" Error: same code ").append(codeVal).
                                append(" and parent code ").append(parentVal).toString());
                        continue;
                    }
                }
                //run insert:
                if (isInsert == true && doInsert == true) {
                    try {
                        // Position 1 is always the code set id, and the column loop starts at 2.
                        // Entry 1 of fullDetailCodeTableColNameMap is therefore never read, and
                        // its keys must run 2 to size without gaps to bind every placeholder.
                        insertPrepSt.setInt(1, codeSetId);
                        String detailDataType = "";
                        String pltColName = "";
                        String strVal = "";
                        int intVal = 0;
                        Long defLangVal = null;

                        for (int i = 2; i <= fullDetailCodeTableColNameMap.size(); i++) {
                            detailColName = fullDetailCodeTableColNameMap.get(new Long(i));
                            detailDataType = fullDetailCodeTableColDataTypeMap.get(new Long(i));
                            pltColName = fullDetailCodeTableColNameToPltColNameMap.get(
                                    detailColName);

                            // A UUID column always gets a freshly generated value, whatever the
                            // staging row holds.
                            if (detailColName.equalsIgnoreCase("UUID")) {
                                insertPrepSt.setString(i, DataAccessHelper.
                                        generateUUID());
                                continue;
                            }

                            // A detail column with no staging source in this import gets its
                            // default from DefValObjMap, or NULL when there is none. BIGINT
                            // defaults must be Long objects and all others String, or the cast
                            // fails and the row counts as an error.
                            if (pltColName.equals("") || actualColToDetailCodeTableColNameMap.get(
                                    pltColName) == null) {

                                if (detailDataType.startsWith("BIGINT")) {
                                    defLangVal = (Long) fullDetailCodeTableDefValObjMap.get(
                                            detailColName);
                                    if (defLangVal == null) {
                                        insertPrepSt.setNull(i, Types.INTEGER);
                                    } else {
                                        // The Long default is narrowed to int because it is bound
                                        // with setInt.
                                        insertPrepSt.setInt(i, (int) defLangVal.longValue());
                                    }
                                } else {
                                    strVal = (String) fullDetailCodeTableDefValObjMap.get(
                                            detailColName);
                                    if (strVal != null) {
                                        insertPrepSt.setString(i, strVal);
                                    } else {
                                        insertPrepSt.setNull(i, Types.VARCHAR);
                                    }
                                }
                            } else {
                                // BIGINT values are read with getInt, so a NULL in the staging
                                // column is inserted as 0, not NULL.
                                if (detailDataType.startsWith("BIGINT")) {
                                    intVal = rs.getInt(pltColName);
                                    if (!detailColName.equals(
                                            "NAVIGATION_ELEMENT_IND")) {
                                        insertPrepSt.setInt(i, intVal);
                                    } else {
                                        // With the option set, NAVIGATION_ELEMENT_IND is inverted:
                                        // 0 becomes 1, and any other value, such as 1 or 2,
                                        // becomes 0. Without the option, it is copied unchanged.
                                        if (importOptions.
                                                isAllowAssignmentIndHerder()) {
                                            if (intVal == 0) {
                                                intVal = 1;
                                            } else {
                                                intVal = 0;
                                            }
                                        }
                                        insertPrepSt.setInt(i, intVal);
                                    }
                                } else {
                                    strVal = rs.getString(pltColName);
                                    if (strVal != null) {
                                        insertPrepSt.setString(i, strVal);
                                    } else {
                                        insertPrepSt.setNull(i, Types.VARCHAR);
                                    }
                                }
                            }
                        }

                        // Each row is committed on its own, so rows already written stay in place
                        // when a later row fails or the batch throws.
                        insertPrepSt.execute();
                        conn.commit();
                        insCount++;
                    } catch (Exception e) {
                        errCount++;
                        e.printStackTrace();
                        logger.severe(new StringBuilder("BatchId: ").append(batchId).
                                append("Fail to insert for rowNum: ").append(pltId).
                                append(" Error: ").append(e.getMessage()).
                                toString());
                        writeLog(logFileWriter, new StringBuilder("BatchId: ").append(batchId).
                                append(" Fail to insert for rowNum: ").append(pltId).
                                append(" Error: ").append(e.getMessage()).
                                toString());
                    }
                }
                //run update:
                if (isUpdate == true && doUpdate == true) {

                    try {
                        String detailDataType = "";
                        String pltColName = "";
                        String strVal = "";
                        int intVal = 0;
                        int pos = 0;
                        // The update binds the action columns in list order at positions 1 to
                        // actCount and the existing detail id at actCount + 1. With three columns,
                        // positions 1 to 3 get values and position 4 gets the id. Unlike the
                        // insert, there are no defaults or UUIDs, so every listed column needs a
                        // mapped staging column.
                        for (int i = 0; i < actCount; i++) {
                            detailColName = actColNameList.get(i);
                            detailDataType = actColTypeList.get(i);
                            pltColName = fullDetailCodeTableColNameToPltColNameMap.get(
                                    detailColName);
                            pos = i + 1;
                            if (detailDataType.startsWith("BIGINT")) {
                                // As in the insert, SQL NULL reads as 0, and
                                // NAVIGATION_ELEMENT_IND is inverted under the same option.
                                intVal = rs.getInt(pltColName);
                                if (!detailColName.equals(
                                        "NAVIGATION_ELEMENT_IND")) {
                                    updatePrepSt.setInt(pos, intVal);
                                } else {
                                    if (importOptions.
                                            isAllowAssignmentIndHerder()) {
                                        if (intVal == 0) {
                                            intVal = 1;
                                        } else {
                                            intVal = 0;
                                        }
                                    }
                                    updatePrepSt.setInt(pos, intVal);
                                }
                            } else {
                                strVal = rs.getString(pltColName);
                                if (strVal != null) {
                                    updatePrepSt.setString(pos, strVal);
                                } else {
                                    updatePrepSt.setNull(pos, Types.VARCHAR);

                                }
                            }

                        }
                        updatePrepSt.setInt(actCount + 1, existingCodeSetDetailId);
                        updatePrepSt.executeUpdate();
                        conn.commit();
                        updCount++;
                    } catch (Exception e) {
                        errCount++;
                        e.printStackTrace();
                        logger.severe(new StringBuilder("BatchId: ").append(batchId).
                                append("fail to update for rowNum: ").append(pltId).
                                append(" existingCodeSetDetailId = ").append(existingCodeSetDetailId).
                                append(" Error ").append(e.getMessage()).toString());
                        writeLog(logFileWriter, new StringBuilder("BatchId: ").append(batchId).
                                append("fail to update for rowNum: ").append(pltId).
                                append(" existingCodeSetDetailId = ").append(existingCodeSetDetailId).
                                append(" Error ").append(e.getMessage()).toString());

                    }
                }

                if (isReplacement == true && doDelete == true) {

                    try {
                        // The history rows for the detail id are deleted first, and a failure
                        // there is ignored. The detail row delete then runs, and both are
                        // committed together.
                        try {
                            deletePrepSt2.setInt(1, existingCodeSetDetailId);
                            deletePrepSt2.execute();
                        } catch (Exception e) { // failures on the history table are ignored
                        }
                        deletePrepSt1.setInt(1, existingCodeSetDetailId);
                        deletePrepSt1.execute();
                        conn.commit();
                        delCount++;
                    } catch (Exception e) {
                        errCount++;
                        e.printStackTrace();
                        logger.severe(new StringBuilder("BatchId: ").append(batchId).
                                append("fail to update for rowNum: ").append(pltId).
                                append(" existingCodeSetDetailId = ").append(existingCodeSetDetailId).
                                append(" Error ").append(e.getMessage()).toString());
                        writeLog(logFileWriter, new StringBuilder("BatchId: ").append(batchId).
                                append("fail to delete for rowNum: ").append(pltId).
                                append(" existingCodeSetDetailId = ").append(existingCodeSetDetailId).
                                append(" Error ").append(e.getMessage()).toString());

                    }
                }
            }

            // rowCount includes rejected rows and rows whose operation was disabled. errCount
            // includes both validation rejects and failed statements.
            logger.fine(new StringBuilder("End batchId = ").append(String.valueOf(batchId)).
                    append(" Ptime=").append(System.currentTimeMillis() - sTime).
                    append(" rowCount: ").append(rowCount).append(" updCount: ").
                    append(updCount).append(" insCount: ").append(insCount).
                    append(" deleteCount: ").append(delCount).append(" errorCount: ").append(errCount).toString());

            writeLog(logFileWriter, new StringBuilder("End batchId: ").append(String.valueOf(batchId)).append(" Ptime=").append(System.currentTimeMillis() - sTime)
                    .append(" rowCount: ").append(rowCount).append(" updCount: ").append(updCount).append(" insCount: ").append(insCount)
                    .append(" deleteCount: ").append(delCount)
                    .append(" errorCount: ").append(errCount).toString());



            logger.log(Level.INFO, new StringBuilder("\tupdate batch status counts batchId = ").append(batchId).toString());


            logger.log(Level.INFO, MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId),
                    String.valueOf(System.currentTimeMillis() - batchStartTime)));

            writeLog(MessageHelper
                    .formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId),
                    String.valueOf(System.currentTimeMillis() - batchStartTime)));
            flushLog();
            // This batch's counts go to the shared settings for the job, which is where
            // finalizeSetSummary reads its insert, update, delete and reject numbers.
            CodeSetImportJobSetting.getInstance().updateJobHistoryCount(thisJob.getJobId(),
                    rowCount, insCount, updCount, delCount, errCount);
            // Stores the history once per batch, under the class-wide lock.
            updateCodeSetImportHistoryStatus();

            logger.log(Level.INFO, new StringBuilder("Exit batchId=").append(batchId).
                    append("; retrieval qry=").append(retrieval).
                    toString());



        } catch (Exception ex) {
            ex.printStackTrace();
            writeLog(new StringBuilder("Exception during batch #").
                    append(batchId.intValue()).append(" processing: ").
                    append(ex.getMessage()).append("; retrieval qry=").append(itemList).
                    toString());
            throw ex;
        } catch (Throwable thr) {
            thr.printStackTrace();
            writeLog(new StringBuilder("Throwable Exception during batch #").append(batchId.intValue()).
                    append(" processing: ").append(thr.getMessage()).append("; retrieval qry=").
                    append(itemList).toString());

            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport", "catalog.error.codeSetImport", vargs, new Exception(thr), bsession);
        } finally {
            // All closes share one try. A close failure throws a CatalogException, and under Java
            // rules that replaces any exception already leaving the try block.
            try {
                if (rs != null)
                    rs.close();
                if (prepSt != null)
                    prepSt.close();
                if (updatePrepSt != null)
                    updatePrepSt.close();
                if (insertPrepSt != null)
                    insertPrepSt.close();
                if (deletePrepSt1 != null)
                    deletePrepSt1.close();
                if (deletePrepSt2 != null)
                    deletePrepSt2.close();

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, new StringBuilder("EXCEPTION: ").
                        append(e.getMessage()).toString());
                Object[] vargs = {};
                throw new CatalogException("catalog.codeSetImport", "catalog.error.codeSetImport", vargs, e, bsession);
            }
        }
    }

    /**
     * Closes out a job after its batches. It sets the final history status, drops the staging
     * table, writes the summary, clears the code set cache and closes the log. It returns the
     * history as last stored, which may be the object returned by storeJobHistory, not the one
     * passed in.
     */
    public BjobHistory codeSetImportFinalizeMultiThread(Long jobId, BjobHistory thejobHistoryVO)
    throws CatalogException {
        logger.log(Level.INFO, new StringBuilder("Enter jobId = ")
        .append(jobId).toString());
        try {
            jobHistoryVO = thejobHistoryVO;
            logFileWriter = CodeSetImportJobSetting.getInstance().getLogFileWriter(jobId);

            // A null error flag is handled like true and sends the job down the ERROR path.
            Boolean inError = CodeSetImportJobSetting.getInstance().isInError(jobId);
            


            if (jobHistoryVO != null && jobHistoryVO.getJobHistoryId() != null
                    && jobHistoryVO != null && jobHistoryVO.getStatus() != null) {
                Long status = jobHistoryVO.getStatus();
                // With no batch error, ABORT_ATTEMPT or ABORTED becomes ABORTED, ERROR or QUEUE
                // becomes ERROR, and COMPLETED or RUNNING becomes COMPLETED. For example, RUNNING
                // becomes COMPLETED. Any other status is left as it is and not stored.
                if (inError != null && inError == false) {
                    if (status.equals(EPIMConstants.CODE_SET_IMPORT_JOB_ABORT_ATTEMPT) || status.equals(EPIMConstants.CODE_SET_IMPORT_JOB_ABORTED)) {
                        writeLog(env.getMessageByLocale("catalog.codeSetImport.aborted", bsession));
                        jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ABORTED);
                        updateCodeSetImportHistoryStatus();
                    } else if (status.equals(EPIMConstants.CODE_SET_IMPORT_JOB_ERROR) || status.equals(EPIMConstants.CODE_SET_IMPORT_JOB_QUEUE)) {
                        writeLog(new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.codeSetImport.failed",
                                bsession))).append(" CODE_SET_IMPORT_JOB_ERROR or CODE_SET_IMPORT_JOB_QUEUE status").toString());
                        jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ERROR);
                        updateCodeSetImportHistoryStatus();
                    } else if (status.equals(EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED)
                            || status.equals(EPIMConstants.CODE_SET_IMPORT_JOB_RUNNING)) {
                        writeLog(env.getMessageByLocale("catalog.codeSetImport.success", bsession));
                        jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED);
                        updateCodeSetImportHistoryStatus();
                    }
                } else {
                    // On error, the history is set to ERROR and the job itself is set to
                    // JOB_STATUS_ERROR with no next execution time, and both are stored.
                    writeLog(new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.codeSetImport.failed",
                            bsession))).append(" CODE_SET_IMPORT_JOB_ERROR").toString());
                    jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ERROR);
                    updateCodeSetImportHistoryStatus();
					/*	Reset the status of the job to ERROR also. */
                    Bjob job = jobHistoryVO.getBjob();
                    job.setStatus(new Long(EPIMConstants.JOB_STATUS_ERROR));
                    job.setNextExecutionTime(null);
                    jobsFacade.storeJob(job, bsession);
                }
                writeLog(MessageHelper.formatMessage(
                        env.getMessageByLocale("catalog.codeSetImport.processed", bsession),
                        String.valueOf(jobHistoryVO.getProcessingCount())));
            }


            // The staging table is dropped whatever the outcome, and failures are ignored so a
            // drop problem cannot fail the finalize step.
            ImportCodeSetOptionsObj importOpts = CodeSetImportJobSetting.getInstance().getImportOptions(jobId);
            try {
                DataAccessHelper.dropTable(importOpts.getDbTableName());
            } catch (Exception exDrop) {
                //ignore the exception just thrown.
            }

            //write the summary statistics info to the end of the log file.
            finalizeSetSummary(jobId);


            try {
                // Cache clearing failures are printed only; the import result stands either way.
                clearCodeSetDetailMapCache(bsession, importOpts.getCodeSetId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // closeLog writes the end line, so it must come after the summary. Later writes would
            // reach a closed writer.
            closeLog();
        } catch (Exception ex) {
            ex.printStackTrace();
            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport.updateCodeSetImportHistoryStatus",
                    vargs, ex, bsession);
        }
        logger.log(Level.INFO, new StringBuilder("Exit jobId=").append(jobId).toString());

        return jobHistoryVO;
    }

    /**
     * Writes the final summary from the job-wide counters in the shared settings and the history's
     * final status. Its own failures are printed and swallowed so they cannot fail finalize.
     */
    private void finalizeSetSummary(Long jobId) throws Exception {
        try {
            logFileWriter = CodeSetImportJobSetting.getInstance().getLogFileWriter(jobId);

            int numIns = CodeSetImportJobSetting.getInstance().getNumInserts(jobId);
            int numUps = CodeSetImportJobSetting.getInstance().getNumUpdates(jobId);
            int numDel = CodeSetImportJobSetting.getInstance().getNumDeletes(jobId);
            int numRej = CodeSetImportJobSetting.getInstance().getNumRejects(jobId);
            // Only ERROR, ABORTED and COMPLETED get a label; any other status leaves the label
            // empty.
            int status = jobHistoryVO.getStatus().intValue();
            String statusStr = "";
            if (status == EPIMConstants.CODE_SET_IMPORT_JOB_ERROR) {
                statusStr = "ERROR";
            } else if (status == EPIMConstants.CODE_SET_IMPORT_JOB_ABORTED) {
                statusStr = "ABORTED";
            } else if (status == EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED) {
                statusStr = "CodeSet Import COMPLETED";
            }
            writeLog(new StringBuilder("SUMMARY INFO: Code Set Import completed with ").
                    append(numIns).append(" inserted; ").append(numUps).append(" updated; ").
                    append(numDel).append(" deleted; ").append(numRej).
                    append(" errored.").toString());
            // The leading newline leaves a blank line before the done line. The label follows
            // "Done." with no space, as in "Done.ERROR".
            writeLog(new StringBuilder("\n").append(Calendar.getInstance().getTime()).
                    append(": Done.").append(statusStr).toString());
            flushLog();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Opens the log file and writes the job start line to it.
     *
     * @param name path of the log file
     * @param append true to append to the file
     * @throws CatalogException if the file cannot be opened
     * @return the log writer, or null when the job history has no log file
     */
    protected PrintWriter createLogWriter(String name, boolean append)
    throws CatalogException {

        logger.log(Level.INFO, "Enter");
        PrintWriter writer = null;

        // The file is opened only when the job history names a non-empty log file, but the path
        // actually opened is the name parameter. Otherwise the method returns null.
        if ((jobHistoryVO != null) && (jobHistoryVO.getLogfile() != null) &&
                (jobHistoryVO.getLogfile().length() > 0)) {
            try {
                // With append set, an existing log file keeps its contents and new lines go to its
                // end.
                FileOutputStream out = new FileOutputStream(name, append);
                try {
                    // Auto-flush makes each println reach the file without an explicit flush.
                    writer =
                            new PrintWriter(new BufferedWriter(
                                    new OutputStreamWriter(out, encoding)), true);
                } catch (UnsupportedEncodingException e) {
                    logger.severe(MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
                    // If the configured encoding is not supported, the writer falls back to UTF-8
                    // after logging the problem.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            } catch (IOException ioe) {
                Object[] vargs = { name };
                throw new CatalogException("catalog.codeSetImport", "catalog.error.setLogFile",
                        vargs, ioe, bsession);
            }
        }

        if (writer != null) {
            writer.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession),
                    Calendar.getInstance().getTime()));
        }
        logger.log(Level.INFO, "Exit");
        return writer;
    }

    /**
     * The method lock covers only callers on the same engine instance; with a null writer the
     * message goes to the logger at INFO.
     */
    protected synchronized void writeLog(String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        } else {
            logger.log(Level.INFO, new StringBuilder("logFileWriter is null - msg was: ")
            .append(msg).toString());
        }
    }

    /**
     * doBatch passes the writer explicitly; a null writer falls back to the logger as above.
     */
    protected synchronized void writeLog(PrintWriter log, String msg) {
        if (log != null) {
            log.println(msg);
        } else {
            logger.log(Level.INFO, new StringBuilder("logFileWriter is null - msg was: ")
            .append(msg).toString());
        }
    }

    protected synchronized void flushLog() {
        if (logFileWriter != null) {
            logFileWriter.flush();
        }
    }

    /**
     * The field is not cleared after close, so a later writeLog reaches a closed PrintWriter,
     * which records an error instead of throwing.
     */
    protected synchronized void closeLog() {
        if (logFileWriter != null) {
            if (logFileWriter != null) {
                logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession),
                        Calendar.getInstance().getTime()));
            }
            logFileWriter.close();
        }

    }

    /**
     * Asks the jobs facade whether the job was asked to abort. On true, it sets ABORT_ATTEMPT on
     * the history object in memory only; the caller decides whether to store it. Without a job id,
     * it reports false.
     */
    protected boolean checkAbortStatus() {
        logger.log(Level.FINE, "check abort status");
        boolean abort = false;
        try {
            if (jobHistoryVO != null && jobHistoryVO.getBjob() != null &&
                    jobHistoryVO.getBjob().getJobId() != null) {
                abort = jobsFacade.checkAbortStatus(jobHistoryVO.getBjob().getJobId());

                if (abort == true) {
                    jobHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ABORT_ATTEMPT);
                }
            }
            logger.log(Level.FINE, new StringBuilder("check abort status=").append(abort).toString());
        } catch (Exception ex) {
		/* Exceptions are ignored here; the check never fails the job and
		   just reports the abort state found so far. */
        }
        return abort;
    }

    /**
     * Skips the store when there is no history or it has no id yet. Otherwise it replaces
     * jobHistoryVO with the stored object, so later status changes act on that object.
     */
    protected void updateCodeSetImportHistoryStatus()
    throws CatalogException {
        try {
            synchronized(historyLock) {
                // Update the job history status atomically
                if (jobHistoryVO != null && jobHistoryVO.getJobHistoryId() != null) {
                    jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                }
            }
        } catch (CatalogException ex) {
            Object[] vargs = {};
            throw new CatalogException("catalog.codeSetImport",
                    "catalog.error.codeSetImport.updateCodeSetImportHistoryStatus",
                    vargs, ex, bsession);
        }
    }
	

    /**
     * Counts all rows of the staging table. Any failure is logged and swallowed, so the caller
     * sees 0 in that case.
     */
    private static int getImportTotalCount(Connection conn, String tableName) throws Exception {
        ResultSet rs = null;
        int totalItems = 0;
        PreparedStatement st = null;
        logger.log(Level.INFO, "Enter ");
        try {
            String countSql = new StringBuilder("select count(*) from ").append(tableName).toString();

            st = conn.prepareStatement(countSql);

            rs = st.executeQuery();
            // count(*) returns one row; the loop keeps the value of the last row read.
            while (rs.next()) {
                totalItems = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, new StringBuilder("Exception:  ").append(e.getMessage()).toString());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e1) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e2) {
                }
            }
        }

        logger.log(Level.INFO, "Exit ");
        return totalItems;
    }

    /**
     * Asks the server web service to clear its cached data for one code set. All failures,
     * including a bad URL or a session without a user, are printed and not passed on.
     */
    private static void clearCodeSetDetailMapCache(Bsession bsession, long codeSetId) {

        ServerServiceLocator loc = new ServerServiceLocator();
        ServerSoapBindingStub binding = null;

        try {

        	/*
             * get the binding and use the type specific method to clear the cache.
             */
            String epimWebServiceURL = env.getConfig("webservices.baseUrl") + "services/server";
            logger.fine(new StringBuilder("INFO: clearCodeSetDetailMapCache epimWebServiceURL = ").append(
                    epimWebServiceURL).toString());
            binding = (ServerSoapBindingStub) loc.getserver(new URL(epimWebServiceURL));

            //Create an Epim Web Service session for the binding APIs
            com.mitevan.epim.webservice.Session epimWebSession =
                    new com.mitevan.epim.webservice.Session(bsession.getSessionId().longValue(),
                    bsession.getBuser().getUserId().longValue(),
                    bsession.getLanguage(), bsession.getExternalSessionInfo(),
                    bsession.getSecurityContextValue());
            // Clears the cache of type CODE_SET for the imported code set id, so later reads
            // reflect the rows written by the batches.
            binding.clearDataCache(epimWebSession, "CODE_SET", codeSetId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
