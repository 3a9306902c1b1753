/*
 * Runs a taxonomy-node sequencing job in two phases that share state through the
 * TaxonomyNodeSequenceJobSetting singleton, keyed by job id. taxonomyNodeSequenceJob works out the
 * repository, its primary-key columns, the special-function format attributes and, for
 * hierarchies, the linked child repository. It stores all of these in the settings, then pages
 * through the matching item ids and sends each page as a batch message.
 * taxonomyNodeSequenceMultiThreadBatch reads those settings back, selects each batch item's key
 * columns from the snapshot table and calls storeProductTaxonomySequence for each row.
 * finalizeMultiThread turns the history status into a final state, writes the summary and closes
 * the job log.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.TaxonomyNodeSequenceJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Each instance carries mutable job state (historyVO, logFileWriter, profile, factory) that every
 * entry point overwrites before use. The log helpers are synchronized on the instance, so threads
 * that share one engine write whole lines to the shared writer.
 */
public class CatalogTaxonomyNodeSequenceEngine
{
    protected static final String CATALOG_TNS_COMPONENT = "catalog.TaxonomyNodeSequence";
    protected String encoding = "UTF-8";
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager
        .getLogger("com.mitevan.epim.io");
    protected static String logPath = env.getConfig(
        "TaxonomyNodeSequence.log.path");

    /**
     * Number of rows in each page of item ids, and so the largest size of one batch message. It is
     * read once when the class loads, from catalog.page.size with a default of "50".
     * Integer.parseInt fails class initialization if the configured value is not an integer.
     */
    protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig(
        "catalog.page.size", "50"));
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getInstance();
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
    protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade
        .getInstance();
    protected static RepositoryDataFacade rdf = RepositoryDataFacade
        .getInstance();
    protected static RepositoryItemFacade rif = RepositoryItemFacade
        .getInstance();
    /**
     * Assigned only in taxonomyNodeSequenceJob, from DataAccessManager.
     * taxonomyNodeSequenceMultiThreadBatch passes it to CustomHibernateSession, so a batch sees
     * whatever value this instance holds at that moment.
     */
    private SessionFactory factory;
    protected Bprofile profile;
    protected boolean abortFlag = false;
    protected Bsession bsession;
    /**
     * Job log writer. The caller supplies it in taxonomyNodeSequenceJob, and the batch and
     * finalize methods fetch it back from the job settings. Every write goes through writeLog,
     * flushLog or closeLog, and each of them does nothing while it is null.
     */
    protected PrintWriter logFileWriter = null;
    /**
     * Job history record. Its status is changed in memory and persisted by
     * updateTaxonomyNodeSequenceHistoryStatus. checkAbortStatus reads the job id from it, so abort
     * checks always return false until it is set.
     */
    protected BjobHistory historyVO;

    /**
     * The session given here is used for localized messages, history storage and the repository
     * lookups of the coordinating job.
     */
    public CatalogTaxonomyNodeSequenceEngine(Bsession bsession)
    {
        this.bsession = bsession;
    }

    /**
     * Writes a header block that describes the job's parameters. The text goes through writeLog,
     * so it reaches the logFileWriter field, which taxonomyNodeSequenceJob assigns just before
     * calling this.
     */
    private void recordTaxonomyNodeSequenceOptions(PrintWriter logWriter,
        Bjob job, ArrayList<BtextSearchConfig> tscList, BsavedSet savedSet,
        String taxName, int classType, long operation, String nodeValue,
        Bsession userSession) throws Exception
    {
        String repName = job.getBmasterRepository().getName();
        logger.log(Level.INFO, "Enter ");
        writeLog("Begin TaxonomyNodeSequence: ");
        writeLog("    Repository: " + repName);
        writeLog("    Node Value: " + nodeValue);
        // classType 1 is the hierarchy (linked-repository) case, matching the classificationType
        // == 1 branch of taxonomyNodeSequenceJob. Every other value is logged as a taxonomy.
        if (classType == 1)
            writeLog("    Hierarchy:  " + taxName);
        else
            writeLog("    Taxonomy:   " + taxName);
        // Operation codes 1 to 4 map to update, add, delete and add-or-update entries. Any other
        // value writes no operation line and is still passed unchanged to the batches.
        if (operation == 1L)
            writeLog("    Operation:  Update Entry");
        else if (operation == 3L)
            writeLog("    Operation:  Delete Entry");
        else if (operation == 2L)
            writeLog("    Operation:  Add Entry");
        else if (operation == 4L)
            writeLog("    Operation:  Add or Update Entry");

        if (savedSet != null)
            writeLog("    Saved Set:  " + savedSet.getName());
        repositoryFacade.getMasterRepository(job
            .getBmasterRepository().getMasterRepositoryId(), userSession);
        if (tscList != null)
        {
            Iterator<BtextSearchConfig> tscIter = tscList.iterator();
            while (tscIter.hasNext())
            {
                BtextSearchConfig tsc = tscIter.next();
                writeLog("    Search Attributes: ");
                Iterator<BtextSearchConfigAttr> iter = tsc
                    .getBtextSearchConfigAttrs().iterator();
                while (iter.hasNext())
                {
                    BtextSearchConfigAttr tsca = iter.next();
                    // The label is the format attribute's name when the search attribute has one,
                    // otherwise the item-state name for its column, otherwise an empty string. The
                    // default value follows in brackets, e.g. "Color[red]".
                    String name = "";
                    if (tsca.getBformatAttr() != null)
                    {
                        name = tsca.getBformatAttr().getName();
                    }
                    else if (tsca.getItemStateColumn() != null)
                        name = EPIMUtility.getItemStateName(tsca
                            .getItemStateColumn().intValue());
                    writeLog("        " + name + "["
                        + tsca.getDefaultValue() + "]");
                }
            }
        }
        writeLog("\n ");
        logger.log(Level.INFO, "Exit");
    }

    /**
     * Sends the same localized batch-start message, built from the current time and the batch id,
     * both to the server logger and to the job log.
     */
    private void writeStartLogMessages(long batchId) throws Exception
    {
        logger.log(Level.INFO, MessageHelper.formatMessage(env
            .getMessageByLocale("catalog.batch.start", bsession), Calendar.getInstance().getTime(),String.valueOf(batchId)));
        writeLog(MessageHelper.formatMessage(env
            .getMessageByLocale("catalog.batch.start", bsession) , Calendar.getInstance().getTime(),String.valueOf(batchId)));
        logger.log(Level.INFO, "Query for items in batch batchId = " + batchId);
    }

    /**
     * Builds a map from primary-key sequence number to snapshot column name for the repository's
     * profile, keeping only attributes with a positive pkey_seq_num. Example: attribute 17 with
     * sequence 1 and attribute 18 with sequence 2 give {1: "F_17", 2: "F_18"}. The batch method
     * builds its SELECT in this map's key iteration order and reads the columns back by position.
     */
    private static HashMap<Long, String> setUpPriKeyCols(Long repoId,
        Connection conn) throws Exception
    {
        HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
        // The repository id is concatenated into the text as an int. The subquery finds the
        // profile of that master repository, and the outer query lists its key attributes.
        String fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr where profile_id"
            + " = "
            + "(select profile_id from b_master_repository where master_repository_id = "
            + repoId.intValue() + ") and pkey_seq_num is not null"
            + " and pkey_seq_num > 0";

        PreparedStatement st1 = conn.prepareStatement(fmtSql);
        ResultSet rs = st1.executeQuery();
        while (rs.next())
        {
            int fmtAttrId = rs.getInt(1);
            int pkSeqNum = rs.getInt(2);
            // The sequence number becomes the map key, so two attributes that share a sequence
            // number leave only the last one read.
            priKeyNames.put(new Long(pkSeqNum), "F_" + fmtAttrId);
        }
        if (null != rs)
            rs.close();
        st1.close();
        return priKeyNames;
    }

    /**
     * Renders item ids as an SQL IN list. [1,2,3] gives " (1,2,3) ", an empty list gives " () "
     * and null gives "". The batch method only calls the SQL with this text when its list is
     * non-null.
     */
    private static String composeItemIdListStr(ArrayList<Long> itemIdList)
        throws Exception
    {
        String retVal = "";
        if (itemIdList != null)
        {
            Iterator<Long> iter = null;
            boolean first = true;
            Long itemId = null;
            iter = itemIdList.iterator();
            while (iter.hasNext())
            {
                itemId = iter.next();
                if (first)
                {
                    first = false;
                }
                else
                {
                    retVal = retVal + ",";
                }
                retVal = retVal + itemId;
            }
            // The surrounding spaces let the result be appended straight after "WHERE ITEM_ID in".
            retVal = " (" + retVal + ") ";
            return retVal;

        }
        else
        {
            return retVal;
        }
    }

    /**
     * Processes one batch of item ids for a job; the coordinating method must already have stored
     * the job's settings. It returns false when the job is aborted or has no settings, and true
     * once every row has been attempted. A failure on one item is logged and counted without
     * stopping the batch. Any other failure, including a failed history update, is rethrown as a
     * CatalogException with the code catalog.TaxonomyNodeSequence.failed.
     */
    public boolean taxonomyNodeSequenceMultiThreadBatch(Long jobId,
        Long batchId, ArrayList<Long> itemIdList, Bsession userSession)
        throws CatalogException
    {
        logger.log(Level.INFO, "Enter batchId = " + batchId);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = true;
        MasterRepositoryObject mro = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Long repositoryId = null;
        MasterRepositoryObject lrMro = null;
        HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
        BformatAttr taxonomyNodeFA = null;
        BformatAttr sequenceNumFA = null;
        CustomRepositoryItem thisCri = null;
        long batchStartTime = System.currentTimeMillis();
        // A null flag is treated like an abort, so the batch does nothing unless the settings for
        // this job report "not aborted". This first check runs before any connection is opened.
        Boolean hasAborted = TaxonomyNodeSequenceJobSetting.getInstance()
            .isAborted(jobId);
        if (hasAborted == null || hasAborted)
            return false;

        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // getSession is called only to open the Hibernate session for the rest of the batch.
            // The finally block releases it through closeIfLocal.
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();

            // From here on every value comes from the per-job settings, so all batches of one job
            // share the same repository, key columns, format attributes and log writer.
            mro = TaxonomyNodeSequenceJobSetting.getInstance()
                .getMasterRepositoryObject(jobId);
            lrMro = TaxonomyNodeSequenceJobSetting.getInstance()
                .getLRMasterRepositoryObject(jobId);
            this.profile = mro.getMasterRepository().getBprofile();
            repositoryId = mro.getMasterRepository().getMasterRepositoryId();
            String itemIdsStr = composeItemIdListStr(itemIdList);

            historyVO = TaxonomyNodeSequenceJobSetting.getInstance()
                .getHistoryVO(jobId);
            long operation = TaxonomyNodeSequenceJobSetting.getInstance()
                .getOperation(jobId);
            Long profileId = TaxonomyNodeSequenceJobSetting.getInstance()
                .getProfileId(jobId);
            String nodeValue = TaxonomyNodeSequenceJobSetting.getInstance()
                .getNodeValue(jobId);
            logFileWriter = TaxonomyNodeSequenceJobSetting.getInstance()
                .getLogFileWriter(jobId);
            HashMap<String, String> pkNameMap = TaxonomyNodeSequenceJobSetting
                .getInstance().getPkNameMap(jobId);
            HashMap<String, String> joinColMap = TaxonomyNodeSequenceJobSetting
                .getInstance().getJoinColMap(jobId);
            priKeyNames = TaxonomyNodeSequenceJobSetting.getInstance()
                .getPriKeyNames(jobId);
            String taxonomyName = TaxonomyNodeSequenceJobSetting.getInstance()
                .getTaxonomyName(jobId);
            int classType = TaxonomyNodeSequenceJobSetting.getInstance()
                .getClassificationType(jobId);
            taxonomyNodeFA = TaxonomyNodeSequenceJobSetting.getInstance()
                .getTaxonomyNodeFA(jobId);
            sequenceNumFA = TaxonomyNodeSequenceJobSetting.getInstance()
                .getSequenceNumFA(jobId);
            BformatAttr taxFA = TaxonomyNodeSequenceJobSetting.getInstance()
                .getTaxonomyFA(jobId);
            BformatAttr prodIdFA = TaxonomyNodeSequenceJobSetting.getInstance()
                .getProductIdFA(jobId);
            // Format attribute of the key column with sequence number 1. Its name is also used
            // below when the message for a duplicate item is rewritten.
            BformatAttr priKey1FA = fmtAttrManager.getFormatAttrObj(priKeyNames
                .get(new Long(1L)));
            BlinkRelationship lr = TaxonomyNodeSequenceJobSetting.getInstance()
                .getLinkRelationship(jobId);
            Bsession sysSession = DataAccessHelper.getSystemUserSession();
            // Master detail of the main repository. In the hierarchy case, where the linked
            // repository object is set, it is replaced by the linked repository's detail.
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(mro
                .getMasterRepository().getRepositoryId(), sysSession);
            if (lrMro != null)
                mdo = repositoryFacade.getMasterDetail(lrMro
                    .getMasterRepository().getRepositoryId(), sysSession);

            // Two abort sources are checked. The first is the shared settings flag, which
            // abort(jobId) sets from any batch or from the coordinator. The second is the jobs
            // facade, asked through checkAbortStatus. When the facade reports an abort, this batch
            // raises the shared flag so the other batches stop at their next isAborted check.
            hasAborted = TaxonomyNodeSequenceJobSetting.getInstance()
                .isAborted(jobId);
            if (hasAborted == null || hasAborted)
                return false;
            if (checkAbortStatus())
            {
                TaxonomyNodeSequenceJobSetting.getInstance().abort(jobId);
                return false;
            }

            // log begin batch
            writeStartLogMessages(batchId);
            long batchProcessed = 0;
            // With a null item list the query is skipped, yet the batch still logs, adds a count
            // of 0 to the history and persists the status.
            if (itemIdList != null)
            {
                if (checkAbortStatus())
                {
                    TaxonomyNodeSequenceJobSetting.getInstance().abort(jobId);
                    return false;
                }
                MasterRepositoryObject sysMro = repositoryFacade
                    .getMasterRepository(mro.getMasterRepository()
                        .getMasterRepositoryId(), sysSession);

                String sql = "SELECT ";
                boolean first = true;
                Long pkNum = null;
                String pkName = null;

                // Builds the key column list. The update clause appends pkName after each body,
                // and each body adds ", " before every name but the first. Example: {1: "F_17", 2:
                // "F_18"} gives "SELECT F_17, F_18".
                for (Iterator<Long> iterPK = priKeyNames.keySet().iterator(); iterPK
                    .hasNext(); sql += pkName)
                {
                    pkNum = iterPK.next();
                    pkName = priKeyNames.get(pkNum);
                    if (first)
                        first = false;
                    else
                        sql += ", ";
                }
                // Only the taxonomy case (classType 0) selects the node column as well, so its
                // current value can be passed as oldNodeValue. In the hierarchy case oldNodeValue
                // stays null.
                if (classType == 0)
                    sql += ", " + "F_" + taxonomyNodeFA.getFormatAttrId();
                // Example: repository 5 and items [1,2] give "... FROM B_SNAPSHOT_5 WHERE ITEM_ID
                // in  (1,2) ".
                sql += " FROM B_SNAPSHOT_" + repositoryId;
                sql += " WHERE ITEM_ID in " + itemIdsStr;
                logger.log(Level.INFO, "Loop through items batchId = "
                    + batchId);
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // The abort flag is checked before each row. On abort the method returns
                    // before conn.commit() is reached.
                    hasAborted = TaxonomyNodeSequenceJobSetting.getInstance()
                        .isAborted(jobId);
                    if (hasAborted == null || hasAborted)
                        return false;

                    long sequenceNum = 0;
                    String oldNodeValue = null;
                    String productPk1Value = null;
                    String productPk2Value = null;
                    String productPk3Value = null;
                    String productPk4Value = null;
                    String productPk5Value = null;
                    // Columns are read by position in the same order they were selected. With two
                    // key columns in the taxonomy case, the keys are columns 1 and 2 and the old
                    // node value is column 3. A sixth or later key column would be selected but
                    // never read, which would shift the node value's position.
                    int indx = 1;
                    if (priKeyNames.size() >= 1)
                        productPk1Value = rs.getString(indx++);
                    if (priKeyNames.size() >= 2)
                        productPk2Value = rs.getString(indx++);
                    if (priKeyNames.size() >= 3)
                        productPk3Value = rs.getString(indx++);
                    if (priKeyNames.size() >= 4)
                        productPk4Value = rs.getString(indx++);
                    if (priKeyNames.size() >= 5)
                        productPk5Value = rs.getString(indx++);

                    if (classType == 0)
                        oldNodeValue = rs.getString(indx++);

                    // The sequence number passed is 0 for every row, and the current item
                    // (thisCri) is passed as null. Only CatalogException is caught here; any other
                    // exception leaves the loop and is wrapped by the outer catch.
                    try
                    {
                        rif.storeProductTaxonomySequence(userSession, mro,
                                taxonomyName, nodeValue, productPk1Value,
                                productPk2Value, productPk3Value,
                                productPk4Value, productPk5Value, sequenceNum,
                                oldNodeValue, operation, classType, sysSession,
                                sysMro, profileId, lr, pkNameMap,
                                taxonomyNodeFA, sequenceNumFA, taxFA, prodIdFA,
                                priKey1FA, lrMro, joinColMap, thisCri, mdo);
                    }
                    catch (CatalogException ee)
                    {
                        String msg = ee.getNestedMessages();
                        // A failure whose nested messages contain "duplicate " in any case is
                        // rewritten to name the first key column and its value. Example: "Item
                        // with SKU = A100 already exists with node value = N1". Every other
                        // message is logged as it is.
                        if (msg.toLowerCase().contains("duplicate "))
                        {
                            String colFName = priKeyNames.get(new Long(1L));
                            String colName = fmtAttrManager
                                .getFormatAttrName(EPIMUtility
                                    .getFormatAttrIdFromFName(colFName));
                            msg = "Item with " + colName + " = "
                                + productPk1Value + " already exists"
                                + " with node value = " + nodeValue;
                        }
                        writeLog("\n" + msg + "\n");
                    }
                    // Counts every row attempted, including rows whose store call failed, so the
                    // history count reflects items tried rather than items changed.
                    batchProcessed += 1L;
                }
                // One commit per batch, after all rows, on the connection that the snapshot query
                // used.
                conn.commit();
            }
            logger.log(Level.INFO, "\tupdate batch status counts batchId = "
                + batchId);
            // update batch status - count

            logger.log(Level.INFO, MessageHelper.formatMessage(env
                .getMessageByLocale("catalog.batch.processed", userSession), Calendar.getInstance().getTime(),String.valueOf(batchId) , String
                    .valueOf((System.currentTimeMillis() - batchStartTime))));
            writeLog(MessageHelper
                .formatMessage(env.getMessageByLocale(
                    "catalog.batch.processed", userSession), Calendar.getInstance().getTime(),String.valueOf(batchId), String
                        .valueOf((System.currentTimeMillis() - batchStartTime))));
            flushLog();

            // Adds this batch's count to the job-wide history count held in the shared settings.
            TaxonomyNodeSequenceJobSetting.getInstance()
                .updateTaxonomyNodeSequenceHistoryCount(jobId, batchProcessed);

            // Persists historyVO, the record fetched from the settings for this job. A failure is
            // logged with the batch id and rethrown, so the outer catch wraps it like any other
            // error.
            try
            {
                updateTaxonomyNodeSequenceHistoryStatus();
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE,
                    " ----- Taxonomy Node Sequence update failed (batchId:"
                        + batchId + "): " + ex.getMessage());
                throw ex;
            }
        }
        catch (CatalogException ex)
        {
            // Both catch branches log and write the same localized failure text and throw a new
            // CatalogException that keeps the original as its cause. Callers therefore never see
            // the original exception type directly.
            logger.log(Level.SEVERE, env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", userSession));
            result = false;
            writeLog(env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", userSession));
            Object[] vargs = {};
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.TaxonomyNodeSequence.failed", vargs, ex, userSession);

        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", userSession));
            result = false;
            writeLog(env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", userSession));
            Object[] vargs = {};
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.TaxonomyNodeSequence.failed", vargs, ex, userSession);

        }
        finally
        {
            // Each resource is closed in its own try, so a failure closing one does not skip the
            // rest. This also runs for the early "return false" exits inside the try.
            logger.log(Level.INFO, "Exit batchId = " + batchId);
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {}
            try
            {
                if (stmt != null)
                    stmt.close();
            }
            catch (Exception e)
            {}
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {}
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {}
        }

        return result;
    }

    /**
     * Runs after the batches have finished. It reloads historyVO and the log writer from the job
     * settings and maps the status to a final state. Abort-attempt and aborted become aborted,
     * error and queued become error, completed and running become completed, and any other status
     * is left as it is. It writes the closing summary, closes the log and returns the record. It
     * does not persist the status itself.
     */
    public BjobHistory finalizeMultiThread(Long jobId,
        BjobHistory theSnapshotHistoryVO) throws CatalogException
    {

        logger.log(Level.INFO, "Enter jobId = " + jobId);
        TaxonomyNodeSequenceJobSetting.getInstance().getMasterRepositoryObject(
            jobId);

        historyVO = TaxonomyNodeSequenceJobSetting.getInstance()
            .getHistoryVO(jobId);
        logFileWriter = TaxonomyNodeSequenceJobSetting.getInstance()
            .getLogFileWriter(jobId);

        // Without a history id the status mapping and the counts line are skipped, but the "Done."
        // line is still written and the log still closed.
        if (historyVO == null || historyVO.getJobHistoryId() == null)
            ;
        else if ((historyVO != null) && (historyVO.getStatus() != null))
        {
            // Each group writes one localized outcome line before the status is normalized.
            if ((historyVO.getStatus().longValue() == EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ABORT_ATTEMPT
                .longValue())
                || (historyVO.getStatus().longValue() == EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ABORTED
                    .longValue()))
            {
                writeLog(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.aborted", bsession));
                historyVO
                    .setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ABORTED);
            }
            else if ((historyVO.getStatus().longValue() == EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ERROR
                .longValue())
                || (historyVO.getStatus().longValue() == EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_QUEUE
                    .longValue()))
            {
                writeLog(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.failed", bsession));
                historyVO
                    .setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ERROR);
            }
            else if ((historyVO.getStatus().longValue() == EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_COMPLETED
                .longValue())
                || (historyVO.getStatus().longValue() == EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_RUNNING
                    .longValue()))
            {
                writeLog(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.success", bsession));
                historyVO
                    .setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_COMPLETED);
            }

            // Every final state except aborted also logs the number of item updates against the
            // total items. Example: 95 updates out of 100 items.
            if (historyVO.getStatus().intValue() != EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ABORTED.intValue())
            {
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.processed", bsession),
                    String.valueOf(historyVO.getNumItemUpdates()),
                    String.valueOf(historyVO.getTotalItems())));
            }
        }

        try
        {
            finalizeSetSummary(jobId);
        }
        catch (Exception ex)
        {
            Object[] vargs = {};
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.error.TaxonomyNodeSequence.updateHistoryStatus",
                vargs, ex, bsession);
        }
        // Closes the writer shared by all batches of the job, so this must be the last call that
        // writes to it. After close, PrintWriter drops writes without throwing.
        closeLog();
        logger.log(Level.INFO, "Exit jobId=" + jobId);
        return historyVO;
    }

    /**
     * Writes a timestamped "Done." line and flushes it. The job id is not used in the body.
     */
    private void finalizeSetSummary(Long jobId) throws Exception
    {
        writeLog("\n" + Calendar.getInstance().getTime()
            + ": Done.");
        flushLog();
    }

    /**
     * Takes the profile id from the first format-attribute mapping of the repository. It returns
     * null when there are no mappings or that mapping has no attribute or profile.
     * taxonomyNodeSequenceJob uses it for the linked child repository in the hierarchy case.
     */
    private static Long findProfileId(MasterRepositoryObject mro)
        throws Exception
    {
        Long id = null;
        if (mro.getRepositoryFmtAttrMappingList() != null
            && mro.getRepositoryFmtAttrMappingList().size() > 0)
        {
            BrepositoryFmtAttrMapping fmtAttrMapping = mro
                .getRepositoryFmtAttrMappingList().get(0);
            BformatAttr bfa = fmtAttrMapping.getBformatAttr();
            if (bfa != null && bfa.getBprofile() != null)
            {
                id = bfa.getBprofile().getProfileId();
            }
        }
        return id;
    }

    /**
     * Maps each join condition's parent column name to its child column name, both written as "F_"
     * plus the format attribute id. A side with no attribute becomes a null key or value. If two
     * conditions share a parent column, the later one wins.
     */
    private static HashMap<String, String> retrieveJoinCols(BlinkRelationship lr,
        Bsession bsession, Session session) throws Exception
    {
        HashMap<String, String> retMap = new HashMap<String,String>();
        List<BlinkJoinCondition> joinList = repositoryLinkFacade
            .getLinkJoinConditionList(lr.getLinkRelationshipId(), true,
                bsession);
        if (joinList != null)
        {
            boolean found = false;
            BlinkJoinCondition ljc = null;
            Iterator<BlinkJoinCondition> joinIter = joinList.iterator();
            // found is never set to true, so the loop walks the whole list and maps every join
            // condition.
            while (joinIter.hasNext() && !found)
            {
                ljc = joinIter.next();
                String parentColName = null;
                if (ljc.getBformatAttrByParentFormatAttrId() != null)
                {
                    parentColName = "F_"
                        + ljc.getBformatAttrByParentFormatAttrId()
                            .getFormatAttrId();
                }
                String childColName = null;
                if (ljc.getBformatAttrByChildFormatAttrId() != null)
                {
                    childColName = "F_"
                        + ljc.getBformatAttrByChildFormatAttrId()
                            .getFormatAttrId();
                }
                // Example: parent attribute 21 joined to child attribute 40 gives {"F_21":
                // "F_40"}.
                retMap.put(parentColName, childColName);
            }
        }
        return retMap;
    }

    /**
     * Coordinates a job. It validates the history, marks it running, logs the options and works
     * out the key columns, format attributes and link relationship. It stores them in the job
     * settings, then pages through the matching item ids and sends one batch message per page. It
     * returns false when no items match or an abort is found before dispatch, and true once
     * dispatch finishes or is stopped by an abort.
     */
    public boolean taxonomyNodeSequenceJob(BjobHistory theBHisory,
        ArrayList<BtextSearchConfig> tscList, BsavedSet savedSet,
        String taxonomyName, String nodeValue, long operation,
        int classificationType, PrintWriter logWriter) throws CatalogException
    {
        logger.log(Level.INFO, "Enter");
        int startRow = 0;
        int endRow = 10000;

        startRow = 1;
        boolean result = true;
        Long profileId = null;
        BlinkRelationship lr = null;
        BformatAttr taxonomyNodeFA = null;
        BformatAttr sequenceNumFA = null;
        BformatAttr taxonomyFA = null;
        BformatAttr productIdFA = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        JMSConnectionCustomObj jmsConnectionCustomObj = null;
        MasterRepositoryObject mro = null;
        long jobStartTime = System.currentTimeMillis();

        // A missing history, job or job id fails at once, before any connection, session or log
        // writer is touched.
        if ((theBHisory == null) || (theBHisory.getBjob() == null)
            || (theBHisory.getBjob().getJobId() == null))
        {
            result = false;
            Object[] vargs =
                {

                };
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.error.TaxonomyNodeSequence", vargs, bsession);
        }

        try
        {
            // The database connection and Hibernate session opened here are released in the
            // finally block through closeIfLocal.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            historyVO = theBHisory;
            // RUNNING is set only in memory here. It is stored later, either by the first
            // updateTaxonomyNodeSequenceHistoryStatus call or by a batch.
            historyVO.setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_RUNNING);
            logFileWriter = logWriter;

            logger.log(Level.FINE, "Initialize TaxonomyNodeSequence job settings");
            // setup

            mro = repositoryFacade.getMasterRepository(
                historyVO.getBjob().getBmasterRepository()
                    .getMasterRepositoryId(), bsession);
            recordTaxonomyNodeSequenceOptions(logFileWriter, theBHisory
                .getBjob(), tscList, savedSet, taxonomyName,
                classificationType, operation, nodeValue, bsession);

            profile = mro.getMasterRepository().getBprofile();
            profileId = profile.getProfileId();
            // Key columns always come from the main repository, in both classification types.
            HashMap<Long,String> priKeyNames = setUpPriKeyCols(mro
                .getMasterRepository().getMasterRepositoryId(), conn);
            Bsession sysSession = DataAccessHelper.getSystemUserSession();
            MasterRepositoryObject sysMro = repositoryFacade
                .getMasterRepository(mro.getMasterRepository()
                    .getMasterRepositoryId(), sysSession);
            // special function codes: 2 = taxonomy node, 1 = sequence number
            taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(
                2L, profileId);
            // Neither branch below replaces the sequence-number attribute, so it always comes from
            // the main repository's profile. The node attribute fetched just above is always
            // replaced: the hierarchy branch takes it from the child profile and the taxonomy
            // branch looks it up by code set.
            sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(
                1L, profileId);
            HashMap<String, String> joinColMap = null;
            taxonomyFA = null;
            productIdFA = null;
            MasterRepositoryObject lrMro = null;
            // The link relationship and key attribute names are looked up with the system session,
            // by taxonomy name. Both are stored in the job settings even in the taxonomy case.
            lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
            HashMap<String, String> pkNameMap = rdf.findPkAttrNames(sysMro, lr,
                taxonomyName, true, 0, sysSession);
            // Hierarchy case. It uses the first child repository of the link relationship and
            // switches profileId to that repository's profile. The node, taxonomy and product-id
            // attributes are then looked up in that profile, and the switched profileId is what
            // the settings store.
            if (classificationType == 1)
            {
                joinColMap = retrieveJoinCols(lr, bsession, session);
                BlinkChildRepository linkChildRepository = (lr
                    .getBlinkChildRepositories().iterator().next());
                BmasterRepository childRep = linkChildRepository
                    .getBmasterRepository();
                lrMro = repositoryFacade.getMasterRepository(childRep
                    .getRepositoryId(), bsession);
                // When the child repository has no format mappings, profileId becomes null and the
                // special-function lookups that follow receive null.
                profileId = findProfileId(lrMro);
                // special function codes: 3 = taxonomy, 6 = product id
                taxonomyNodeFA = fmtAttrManager
                    .getFormatAttrObjForSpecialFunction(
                        2L,
                        profileId);
                taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(
                    3L,
                    profileId);
                productIdFA = fmtAttrManager
                    .getFormatAttrObjForSpecialFunction(
                        6L,
                        profileId);
            }
            else
            {
                // Taxonomy case. The node attribute is the first mapped attribute of the main
                // repository that is bound to the code set with the taxonomy's name. The taxonomy
                // and product-id attributes stay null.
                BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(
                    taxonomyName, sysSession);
                taxonomyNodeFA = findTaxonomyFmtAttr(sysMro, taxonomyCodeSet
                    .getCodeSetId());
            }
            // If an abort is found this early, checkAbortStatus has already set the status in
            // memory. That status is stored and the method returns before any settings exist, so
            // batches that arrive find a null abort flag and stop.
            if (checkAbortStatus())
            {
                logger.log(Level.FINE,"abort after updating history status");
                updateTaxonomyNodeSequenceHistoryStatus();
                return false;
            }
            String repoName = mro.getMasterRepository().getName();
            logger.log(Level.INFO, MessageHelper.formatMessage(
                env.getMessageByLocale("catalog.job.start", bsession), Calendar
                    .getInstance().getTime(), repoName));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                "catalog.job.start", bsession), Calendar.getInstance().getTime(),repoName));

            // The settings must be stored before the first batch message goes out, because the
            // batch handler reads everything, its session, log writer and attributes included,
            // from this entry.
            TaxonomyNodeSequenceJobSetting.getInstance()
                .setTaxonomyNodeSequenceJobSetting(
                    historyVO.getBjob().getJobId(), historyVO, mro, lrMro,
                    session, logFileWriter, priKeyNames, pkNameMap,
                    taxonomyName, nodeValue, operation, classificationType, lr,
                    taxonomyNodeFA, sequenceNumFA, taxonomyFA, productIdFA,
                    profileId, joinColMap);

            // The catalog implementation is chosen by the profile's format type code and is used
            // only to page through the item ids.
            BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(
                profile.getFormatTypeCode(), bsession);

            // check if it is aborted
            if (checkAbortStatus())
            {
                logger.log(Level.FINE,"abort after updating history status");
                // Stores an explicit abort-attempt status for this job type. finalizeMultiThread
                // later turns it into aborted.
                historyVO.setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ABORT_ATTEMPT);
                updateTaxonomyNodeSequenceHistoryStatus();
                return false;
            }
            startRow = 1;
            endRow = PAGE_SIZE;
            // The first page covers rows 1 to PAGE_SIZE. Its total row count fixes how far the
            // loop below pages, even if items change while the job runs.
            CustomRepositoryItemList repoList = rdf.getItemIdList(mro,
                baseCatalog, savedSet, null, tscList, null, true, startRow,
                endRow, bsession);

            // check if it is aborted
            if (checkAbortStatus())
            {
                logger.log(Level.FINE,"abort after updating history status");
                historyVO.setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ABORT_ATTEMPT);
                updateTaxonomyNodeSequenceHistoryStatus();
                return false;
            }

            int batchId = 0;
            // No matching items: the job is marked completed, the summary is written, the log is
            // closed and the history is stored. The method then returns false without sending any
            // batch.
            if ((repoList == null) || (repoList.getTotalRows() == null)
                || (repoList.getTotalRows().longValue() <= 0L))
            {
                historyVO.setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_COMPLETED);
                writeLog(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.success", bsession));
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.processed", bsession),
                    String.valueOf(historyVO.getProcessingCount()),
                    String.valueOf(historyVO.getTotalItems())));

                logger.log(Level.FINE,"flush log");
                flushLog();
                logger.log(Level.FINE,"close log");
                // The log closes here, so any later write through this writer is dropped.
                closeLog();
                updateTaxonomyNodeSequenceHistoryStatus();
                result = false;
            }
            else
            {
                // The total is stored before dispatch, so the history shows the job's size while
                // the batches run.
                historyVO.setTotalItems(repoList.getTotalRows());
                long totalItems = repoList.getTotalRows().longValue();
                logger.log(Level.INFO,"totalItems = " + historyVO.getTotalItems());
                updateTaxonomyNodeSequenceHistoryStatus();
                logger.log(Level.FINE,"Start loop through items");
                jmsConnectionCustomObj = JMSClientHelper.getInstance()
                    .getNewJMSConnectionCustomObj();
                // Example with PAGE_SIZE 50 and 120 items. Rows 1–50, 51–100 and 101–150 are sent
                // as batches 1, 2 and 3. The loop then fetches rows 151–200 and stops because 151
                // > 120.
                while (repoList != null && startRow <= totalItems)
                {
                    logger.log(Level.FINE,"loop startRow" + startRow);
                    ArrayList<Long> itemList = repoList.getItemsIdList();
                    // A page with a null id list sends nothing and does not advance batchId, so
                    // the batch ids sent are consecutive from 1. The row window still moves on.
                    if (itemList != null)
                    {
                        batchId++;
                        logger.log(Level.FINE,"Send notification of batchid="
                            + batchId);
                        JobsFacade.getInstance().sendBatchMessage(historyVO.getBjob().getJobId(),
                                42, new Long(batchId), itemList, bsession,jmsConnectionCustomObj);
                    }
                    // An abort during dispatch raises the shared flag so batches already queued
                    // stop at their next check. The method returns true whether or not raising the
                    // flag throws, and the finally block still closes the resources.
                    if (checkAbortStatus())
                    {
                        try
                        {
                            TaxonomyNodeSequenceJobSetting.getInstance().abort(
                                historyVO.getBjob().getJobId());
                            return true;
                        }
                        catch (Exception e)
                        {
                            return true;
                        }
                    }

                    // The next window starts right after the previous one. Example: 1–50 becomes
                    // 51–100.
                    startRow = endRow + 1;
                    endRow += PAGE_SIZE;
                    logger.log(Level.FINE,"Processed " + batchId
                        + " batches with " + startRow
                        + " items out of " + totalItems + " items");
                    logger.log(Level.FINE,"Query data from startRow = "
                        + startRow + " to endRow = " + endRow);
                    repoList = rdf.getItemIdList(mro, baseCatalog, savedSet,
                        null, tscList, null, true, startRow, endRow, bsession);
                    logger.log(Level.FINE,"Loop to startRow = " + startRow);
                }
                logger.log(Level.FINE,"Loop end at startRow = " + startRow);
                logger.log(Level.FINE,"flush log");

                logger.log(Level.INFO,MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.batch.initialized", bsession),Calendar.getInstance().getTime(),
                        String.valueOf(batchId),
                        String.valueOf(System.currentTimeMillis()
                            - jobStartTime)));
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                        "catalog.batch.initialized", bsession), Calendar.getInstance().getTime(),
                        String.valueOf(batchId),
                        String.valueOf(System.currentTimeMillis()
                            - jobStartTime)));
                flushLog();
            }
        }
        catch (CatalogException ex)
        {
            // Only this branch changes and stores the history status before rethrowing. It uses
            // the CatalogException overload of formatErrorMessage to build the localized message
            // text.
            historyVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
            updateTaxonomyNodeSequenceHistoryStatus();
            logger.log(Level.SEVERE, env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", bsession)
                + "  EXCEPTION: " + formatErrorMessage(ex));

            // write log
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.processed", bsession), String
                    .valueOf(historyVO.getProcessingCount()), String
                    .valueOf(historyVO.getTotalItems())));
            closeLog();

            Object[] vargs = {};
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.error.TaxonomyNodeSequence", vargs, ex, bsession);
        }
        catch (Exception ex)
        {
            // In this branch the history status is neither changed nor stored. The message comes
            // from the Exception overload, which is the raw getMessage text.
            logger.log(Level.SEVERE, env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale(
                "catalog.TaxonomyNodeSequence.failed", bsession)
                + "  EXCEPTION: " + formatErrorMessage(ex));
            // write log
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale(
                    "catalog.TaxonomyNodeSequence.processed", bsession), String
                    .valueOf(historyVO.getProcessingCount()), String
                    .valueOf(historyVO.getTotalItems())));
            closeLog();

            Object[] vargs = {};
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.error.TaxonomyNodeSequence", vargs, ex, bsession);

        }
        finally
        {
            // The Hibernate session, the database connection and the JMS connection each close in
            // their own try. They close on normal exit, early return and exception alike.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {}
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {}

            if (jmsConnectionCustomObj != null)
            {
                try
                {
                    JMSClientHelper.getInstance()
                        .closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
                }
                catch (Exception e)
                {}
            }
        }
        logger.log(Level.INFO, "Exit");
        return result;
    }

    /**
     * Returns the first mapped attribute whose code set id equals the given id, or null when none
     * matches. The ids are compared through intValue, and the given id must not be null.
     */
    private static BformatAttr findTaxonomyFmtAttr(
        MasterRepositoryObject masterRepositoryObj, Long taxonomyCodeSetId)
        throws Exception
    {
        BformatAttr fa = null;
        if (masterRepositoryObj.getRepositoryFmtAttrMappingList() != null
            && masterRepositoryObj.getRepositoryFmtAttrMappingList().size() > 0)
        {
            Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj
                .getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext())
            {
                BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                // Attributes without a code set are skipped. Every mapping must carry a format
                // attribute, because bfa is dereferenced without a null check.
                if (bfa.getBcodeSet() != null
                    && bfa.getBcodeSet().getCodeSetId().intValue() == taxonomyCodeSetId
                        .intValue())
                {
                    fa = bfa;
                    break;
                }
            }
        }
        return fa;
    }

    /**
     * Resolves the exception's message code to a localized text and formats it with at most three
     * arguments. Null arguments format with null. Four or more arguments, or an empty array, yield
     * an empty string.
     */
    private String formatErrorMessage(CatalogException ex)
    {
        String msg = "";
        if (ex.getMessageArgs() == null)
        {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex
                .getMsgCode(), bsession), null);
        }
        else if (ex.getMessageArgs().length == 1)
        {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex
                .getMsgCode(), bsession), ex.getMessageArgs()[0]);
        }
        else if (ex.getMessageArgs().length == 2)
        {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex
                .getMsgCode(), bsession), ex.getMessageArgs()[0], ex
                .getMessageArgs()[1]);
        }
        else if (ex.getMessageArgs().length == 3)
        {
            msg = MessageHelper.formatMessage(env.getMessageByLocale(ex
                .getMsgCode(), bsession), ex.getMessageArgs()[0], ex
                .getMessageArgs()[1], ex.getMessageArgs()[2]);
        }
        return msg;
    }

    /**
     * Overload chosen when the static type is a plain Exception. It returns the raw message, which
     * may be null and then prints as "null" once concatenated.
     */
    private static String formatErrorMessage(Exception ex)
    {
        return ex.getMessage();
    }

    /**
     * Synchronized so concurrent batches sharing this engine cannot interleave partial lines. A
     * null writer turns the call into a no-op.
     */
    protected synchronized void writeLog(String msg)
    {
        if (logFileWriter != null)
            logFileWriter.println(msg);
    }

    protected synchronized void flushLog()
    {
        if (logFileWriter != null)
            logFileWriter.flush();
    }

    protected synchronized void closeLog()
    {
        if (logFileWriter != null)
            logFileWriter.close();
    }

    /**
     * Asks the jobs facade whether the job in historyVO has been aborted. It returns false when
     * the history or job id is missing, and also when the facade throws, since the exception is
     * ignored.
     */
    protected boolean checkAbortStatus()
    {
        logger.log(Level.FINE,"check abort status");
        boolean abort = false;
        try
        {
            if ((historyVO != null) && (historyVO.getBjob() != null)
                && (historyVO.getBjob().getJobId() != null))
            {
                abort = jobsFacade.checkAbortStatus(historyVO.getBjob()
                    .getJobId());
                if (abort)
                {
                    // The status is set only in memory. Callers that want it stored call
                    // updateTaxonomyNodeSequenceHistoryStatus afterwards.
                    historyVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
                }
            }
            logger.log(Level.FINE,"check abort status=" + abort);
        }
        catch (Exception e)
        {}

        return abort;
    }

    /**
     * Stores historyVO and replaces the field with the record that storeJobHistory returns. Any
     * failure is rewrapped under the updateTaxonomyNodeSequenceHistoryStatus error code.
     */
    protected void updateTaxonomyNodeSequenceHistoryStatus()
        throws CatalogException
    {
        try
        {
            // A history without an id is never stored, so a job started without one runs with its
            // status kept only in memory.
            if ((historyVO != null) && (historyVO.getJobHistoryId() != null))
                historyVO = historyFacade.storeJobHistory(historyVO, bsession);
        }
        catch (CatalogException ex)
        {
            Object[] vargs = {};
            throw new CatalogException("catalog.TaxonomyNodeSequence",
                "catalog.error.TaxonomyNodeSequence.updateTaxonomyNodeSequenceHistoryStatus",
                vargs, ex, bsession);
        }
    }

}
