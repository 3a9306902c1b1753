package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * This class contains utility functions for the SyncIn catalog actions.
 */
public class CatalogSyncInEngine
{
    /**
     * Defaults to US-ASCII when default.encoding is not configured.
     */
    protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected static HistoryFacade historyFacade = HistoryFacade.getNewInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();

    // variables to hold current info for the session, view, job and history - used by other syncIn classes
    protected BjobHistory syncInHistoryVO;
    protected Bsession bsession;
    protected Bview viewVO = new Bview();
    protected PrintWriter logFileWriter = null;

    /**
     * Keyed "F_" + format attribute id, with the override option indicator as the value. Filled by
     * initializeSyncInSettings.
     */
    protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();
    protected HashMap<Long, String> priKeyPositionToFNameMap = new HashMap<Long, String>();
    /**
     * Shared by all instances; see updateSyncInHistoryStatus.
     */
    private static final Object historyLock = new Object();

    /**
     * Removes the temporary view's metadata when the view is flagged for deletion after sync.
     * <p/>
     * This covers the view columns, projection source, view, remote table and its columns, remote dsn,
     * file layout mapping and file definition.
     * 
     * @param bView -
     *            the view whose file definition, remote dsn, projection table etc. are removed
     */
    private static void removeTemporaryViewInfo(Bview bView) throws Exception
    {
        ResultSet rs = null;
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;

        logger.log(Level.INFO, "Enter ");

        try
        {
            // Nothing is removed unless the delete-after-sync flag is exactly 1. A null or any
            // other value leaves the view untouched.
            if ((bView.getDeleteAfterSyncInd() != null) && (bView.getDeleteAfterSyncInd().intValue() == 1))
            {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                long pltTableId = 0;
                long rmtDsnId = 0;
                long fileDefId = 0;
                String pltSql = "select source_table_id from B_PROJECTION_SOURCE where view_id=" + bView.getViewId().longValue();
                st = conn.prepareStatement(pltSql);
                rs = st.executeQuery();
                // The ids come from a chain: view to projection source table, to remote dsn, to
                // file definition. Each lookup needs the id from the one before. If any step finds
                // no row, that id and all later ids stay 0, and the deletes below still run with
                // 0.
                if (rs.next())
                {
                    pltTableId = rs.getLong(1);
                    rs.close();
                    st.close();
                    String dsnSql = "select rmt_dsn_id from B_PLT_RMT_TABLE where plt_rmt_table_id = " + pltTableId;
                    st = conn.prepareStatement(dsnSql);
                    rs = st.executeQuery();
                    if (rs.next())
                    {
                        rmtDsnId = rs.getLong(1);
                        rs.close();
                        st.close();
                        String fdSql = "select file_definition_id from B_RMT_DSN where rmt_dsn_id = " + rmtDsnId;
                        st = conn.prepareStatement(fdSql);
                        rs = st.executeQuery();
                        if (rs.next())
                        {
                            fileDefId = rs.getLong(1);
                        }
                    }
                }

                rs.close();
                st.close();
                String viewSqlClause = "select view_id from b_view where view_id=" + bView.getViewId().longValue();
                
                String sql = "delete from B_VIEW_COLUMN where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
                
                sql = "delete from B_PROJECTION_SOURCE where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
                
                // Must set null on b_job
                sql = "update B_JOB set view_id=null where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.executeUpdate();
                st.close();
                
                sql = "delete from B_VIEW where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                // Dependent rows go first: table columns before the table, then the dsn, then the
                // layout mapping before the file definition.
                sql = "delete from B_PLT_RMT_TABLE_COLUMN where plt_rmt_table_id = " + pltTableId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_PLT_RMT_TABLE where plt_rmt_table_id = " + pltTableId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_RMT_DSN where rmt_dsn_id = " + rmtDsnId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_FILE_LAYOUT_MAPPING where file_definition_id = " + fileDefId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_FILE_DEFINITION where file_definition_id = " + fileDefId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                // The commit is reached only after every delete has succeeded. Any exception is
                // logged and swallowed, so the caller never learns that the cleanup failed.
                conn.commit();

            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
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
        }

        logger.log(Level.INFO, "Exit ");
    }

    // Writes the job's summary counts and final status to the log
    private void finalizeSetSummary(Long jobId) throws Exception
    {
        // The job's own writer from SyncInJobSetting replaces logFileWriter, so the summary goes
        // to that job's log.
        logFileWriter = SyncInJobSetting.getInstance().getLogFileWriter(jobId);

        long numIns = SyncInJobSetting.getInstance().getNumInserts(jobId);
        long numUps = SyncInJobSetting.getInstance().getNumUpdates(jobId);
        long numNonUps = SyncInJobSetting.getInstance().getNumNonUpdates(jobId);
        long numDel = SyncInJobSetting.getInstance().getNumDeletes(jobId);
        long numRej = SyncInJobSetting.getInstance().getNumRejects(jobId);
        long numErr = SyncInJobSetting.getInstance().getNumErrors(jobId);
        ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);

        int savedSetOnlyInd = getIntValue(importOpts.getIsSavedSetOnly());

        int status = syncInHistoryVO.getStatus().intValue();
        // Stays empty for any status other than error, aborted or completed.
        String statusStr = "";
        
        boolean snapshotPopulation = jobsFacade.isSpecialPopulationJob(syncInHistoryVO.getBjob(), "_SNAPSHOT_POPULATION");
        
        if (status == EPIMConstants.SYNC_JOB_ERROR.intValue())
        {
            statusStr = "ERROR";
        }
        else if (status == EPIMConstants.SYNC_JOB_ABORTED.intValue())
        {
            statusStr = "ABORTED";
        }
        else if (status == EPIMConstants.SYNC_JOB_COMPLETED.intValue())
        {
            if( !snapshotPopulation )            
                statusStr = "SYNC IN COMPLETED";
                
            else
                statusStr = "SYNC IN COMPLETED - SNAPSHOT POPULATION TO FOLLOW";
        }

        // When no errors were counted, rejects are reported as errors.
        if (numErr == 0) { numErr = numRej; }
        
        if (savedSetOnlyInd == 0)
        {
            writeLog(Calendar.getInstance().getTime() + ": SUMMARY INFO: Inserts: " + numIns + "     Updates: " + numUps + "     NON Updates: " + numNonUps + "     Deletes: " + numDel + "     Errors: " + numErr
                    + "     Status: " + statusStr);
        }
        else
        {
            // In saved-set-only mode the update count is the number of file records placed in the
            // saved set. Rejects are the file records not found in the repository.
            writeLog(Calendar.getInstance().getTime() + ": SUMMARY INFO: Saved Set Created/Updated with " + numUps + " records from file; " + numRej + " records from file did not exist in repository");
        }

        // "Done." is held back for snapshot population jobs because population still follows.
        if( !snapshotPopulation )
            writeLog("\n" + Calendar.getInstance().getTime() + ": Done.");        
        
        flushLog();
    }

    // //////////////////////////////////////////////////////////
    // Methods for use by derived classes
    // //////////////////////////////////////////////////////////

    /**
     * Helper function to create a PrintWriter.
     * <p/>
     * Returns null unless the sync in history has a log file set.
     * 
     * @param name -
     *            path of the log file
     * @param append -
     *            whether to append to an existing file
     */
    protected PrintWriter createLogWriter(String name, boolean append) throws CatalogException
    {
        logger.log(Level.INFO, "Enter");
        PrintWriter writer = null;
        // A null is returned unless the history has a non-empty log file. Only the presence of
        // that file is checked; the writer opens the given name.
        if ((syncInHistoryVO != null) && (syncInHistoryVO.getLogfile() != null))
        {
            if (syncInHistoryVO.getLogfile().length() > 0)
            {
                try
                {
                    FileOutputStream out = new FileOutputStream(name, append);
                    try
                    {
                        // Autoflush is on, so each println is flushed.
                        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
                        // If the configured encoding is unsupported, the failure is logged and
                        // UTF-8 is used instead.
                        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                    }
                }
                catch (IOException ioe)
                {
                    Object[] vargs = { name };
                    throw new CatalogException("catalog.syncIn", "catalog.error.setLogFile", vargs, ioe, bsession);
                }
            }
        }
        logger.log(Level.INFO, "Exit");
        return writer;
    }

    /**
     * Synchronized function for writing to log.
     * 
     * @param msg
     *            - the message
     */
    protected synchronized void writeLog(String msg)
    {
        if (logFileWriter != null)
        {
            logFileWriter.println(msg);
        }
        else logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
    }

    /**
     * A synchronized function for writing to log.
     * <p/>
     * This function can be invoked with any print writer object.
     * 
     * @param log
     *            - the print writer
     * @param msg
     *            - the message
     */
    protected synchronized void writeLog(PrintWriter log, String msg)
    {
        if (log != null)
        {
            log.println(msg);
        }
        else logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
    }

    /**
     * flush out log information.
     */
    protected synchronized void flushLog()
    {
        if (logFileWriter != null)
        {
            logFileWriter.flush();
        }
    }

    /**
     * Close log.
     */
    protected synchronized void closeLog()
    {
        if (logFileWriter != null)
        {
            if (logFileWriter != null)
            {
                // The end-of-job line is written before the writer is closed.
                logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime()));
            }
            logFileWriter.close();
        }
    }

    /**
     * Check for job abort events - to allow graceful shutdown of jobs, the engine can request a job to be aborted.
     * <p/>
     * When an abort is requested, the history status is set to an abort attempt.
     * 
     * @return - true if the job is to be aborted.
     */
    protected boolean checkAbortStatus()
    {
        logger.log(Level.FINE, "check abort status");
        boolean abort = false;

        try
        {
            if ((syncInHistoryVO != null) && (syncInHistoryVO.getBjob() != null) && (syncInHistoryVO.getBjob().getJobId() != null))
            {
                // The abort-attempt status is set only in memory. It reaches the database when
                // updateSyncInHistoryStatus is next called.
                abort = jobsFacade.checkAbortStatus(syncInHistoryVO.getBjob().getJobId());
                if (abort)
                    syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
            }
            logger.log(Level.FINE, "check abort status=" + abort);
        }
        catch (Exception e)
        {
        }
        return abort;
    }
    
    
    
    /**
     * 
     * Status update for sync in history vo should be thread safe.
     * 
     * @param session - Hibernate session
     *        
     * @throws CatalogException
     */
    protected void updateSyncInHistoryStatus(Session session) throws CatalogException
    {
        try
        {
        	// historyLock is static, so history stores are serialized across every engine
        	// instance, not just this one. The field is replaced with the object returned by the
        	// store.
        	synchronized(historyLock){
		        // Only a history that already has an id is stored. A history that was never
		        // persisted is left as it is.
		        if ((syncInHistoryVO != null) && (syncInHistoryVO.getJobHistoryId() != null))
		        {
		        	syncInHistoryVO = historyFacade.storeJobHistory(syncInHistoryVO, bsession);
		        }
        	} /* end sync block */
        }
        catch (CatalogException ex)
        {
        	Object[] vargs = {};
        	throw new CatalogException("catalog.syncIn", "catalog.error.syncIn.updateSyncInHistoryStatus", vargs, ex, bsession);
        }
    }

    protected void initializeSyncInSettings(Connection conn) throws Exception
    {
        // Loads the per-attribute sync override options of the view, only if not loaded yet.
        if ((priKeyPositionToFNameMap == null) && ((syncOptionInds == null) || (syncOptionInds.size() == 0)))
        {
            String qry = "select format_attr_id, override_option_ind from b_sync_option_attr where view_id = " + viewVO.getViewId().intValue();
            PreparedStatement prepSt = conn.prepareStatement(qry);
            ResultSet rs = prepSt.executeQuery();
            while (rs.next())
            {
                long formatAttrId = rs.getLong(1);
                long overrideOptionInd = rs.getLong(2);
                // Keys use the format attribute id with an "F_" prefix, e.g. format attribute 42
                // becomes "F_42".
                this.syncOptionInds.put("F_" + formatAttrId, new Long(overrideOptionInd));                
            }
            if (rs != null)
                rs.close();
            prepSt.close();
        }
    }
    
    
    
    private static int getImportTotalCount(Connection conn, String tableName) throws Exception
    {
        ResultSet rs = null;
        int totalItems = 0;
        PreparedStatement st = null;

        logger.log(Level.INFO, "Enter ");

        try
        {
            // Get the total number of records to be imported
            String countSql = "select count(*) from " + tableName;
            st = conn.prepareStatement(countSql);
            rs = st.executeQuery();

            while (rs.next())
            {
                totalItems = rs.getInt(1);
            }
            rs.close();
            st.close();
            
        }
        catch (Exception e)
        {
            // On failure the error is logged and 0 is returned, indistinguishable from an empty
            // table.
            logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }            
        }

        logger.log(Level.INFO, "Exit ");

        return totalItems;
    }

    private static void renameTable(String tableName, String newName, Connection conn)
    {
        CallableStatement cs = null;
        PreparedStatement st = null;

        try
        {
            // Only SQL Server and PostgreSQL perform a rename. Other databases just commit. Errors
            // are swallowed, so the caller cannot tell whether the rename happened.
            if (DataAccessHelper.isSQLServer)
            {
                cs = conn.prepareCall("{call sp_rename(?,?)}");
                cs.setString(1, tableName);
                cs.setString(2, newName);
                cs.execute();
                cs.close();
            }
            else if (DataAccessHelper.isPostgreSQL)
            {
                st = conn.prepareStatement("alter table " + tableName + " rename to " + newName);
                st.execute();
                st.close();
            }
            conn.commit();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (cs != null)
                    cs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private boolean verifyAllSnapshotAttrs(BimportConfigDetail icd, Bsession bSession) throws Exception
    {
        boolean retVal = true;
        MasterRepositoryObject repository = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bSession);

        if ((icd.getBimportConfigColumns() != null) && (icd.getBimportConfigColumns().size() > 0))
        {
            Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
            // Scanning stops at the first attribute that is not a snapshot attribute, so only that
            // one is logged. A null or empty column list returns true.
            while (iter.hasNext() && retVal)
            {
                BimportConfigColumn icc = iter.next();
                retVal = EPIMUtility.isSnapshotAttr(repository, icc.getBformatAttr());
                if (!retVal)
                {
                    writeLog(logFileWriter, "Error: Missing Snapshot Attribute:  " + icc.getBformatAttr().getName());
                }
            }
        }
        return retVal;
    }


    private static void syncImportConfigSetJobAddXmlData(Bjob job, String errorFileName, Connection conn) throws Exception
    {
        PreparedStatement st = null;
        PreparedStatement updateSt = null;
        ResultSet rs = null;

        try
        {
            logger.log(Level.INFO, "Enter -  jobId: " + job.getJobId().intValue());
            
            // Reduce to the bare file name and switch the extension to .zip
            int slashLocation = errorFileName.lastIndexOf("/");
            if (slashLocation > 0)
            {
                errorFileName = errorFileName.substring(slashLocation + 1);
                errorFileName = errorFileName.replace(".csv", ".zip");
            }
            
            
            String data = job.getAdditionalXmlData();
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(data);
            HashMap<String, Object> dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
            dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "1");
            dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", errorFileName);
            jobXmlObj.setDataHash(dataHash);
            data = ObjectXmlConvertor.toXml(jobXmlObj);
            // Both the in-memory job and its b_job row receive the new XML. Any exception is
            // logged and rethrown.
            job.setAdditionalXmlData(data);

            // Store the updated additional_xml_data on the job
            String sql = "update b_job set additional_xml_data = ? where job_id = " + job.getJobId().intValue();
            updateSt = conn.prepareStatement(sql);
            updateSt.setString(1, data);
            updateSt.executeUpdate();
            conn.commit();
            updateSt.close();
            logger.log(Level.INFO, "Exit -  jobId: " + job.getJobId().intValue());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception  jobId: " + job.getJobId().intValue() + " msg: " + e.getMessage());
            throw e;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }            
            try
            {
                if (updateSt != null)
                    updateSt.close();
            }
            catch (Exception e)
            {
            }

        }
    }


    
    private String syncDeduplicationResultCreateView(String tableName, Bjob job, HashMap<String, String> attrMap, ImportOptionsObj importOptions, Connection conn, Bsession bSession, Session session) throws Exception
    {
        // Example: job 57 gives view name UPDATES_57.
        String viewName = "UPDATES_" + job.getJobId().intValue();
        PreparedStatement st = null;
        PreparedStatement createSt = null;
        ResultSet rs = null;
        String selectAsAttrs = "";

        try
        {
            ArrayList<String> resultColNameList = new ArrayList<String>();
            // build the column alias list from the attribute map
            if (attrMap != null)
            {
                Iterator<String> iter = attrMap.keySet().iterator();
                while (iter.hasNext())
                {
                    String colName = iter.next();
                    String fName = attrMap.get(colName);
                    logger.log(Level.INFO, "  colName: " + colName + ", fName: " + fName);
                    // Each entry adds ", colName as fName". Column order follows HashMap iteration
                    // order.
                    selectAsAttrs += "," + colName + " as " + fName;                
                    resultColNameList.add(fName);
                }
            }

            // The view is created only on SQL Server. On other databases the name is returned but
            // no view exists.
            if (DataAccessHelper.isSQLServer)
            {
                try
                {
                    // A drop failure is ignored, so a first run where the view does not exist yet
                    // still proceeds.
                    DataAccessHelper.dropView(viewName);
                }
                catch (Exception e1)
                {
                }
                String sql = "create VIEW " + viewName + " as SELECT SEQNUM as ID, InternalRecordId " + selectAsAttrs + ", 1 as src1, 0 as src2 from " + tableName;
                createSt = conn.prepareStatement(sql);
                createSt.execute();
                createSt.close();
                conn.commit();
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception: " + tableName + " jobId: " + job.getJobId().intValue() + " msg: " + e.getMessage());
            throw e;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (createSt != null)
                    createSt.close();
            }
            catch (Exception e)
            {
            }

        }

        return viewName;
    }


    /**
     * Helper function for an import configuration detail, where we want to retrieve a link relationship.
     * 
     * @param icd -
     *            import configuration detail
     * @param session - Hibernate session           
     */
    private static int getLinkRelId(BimportConfigDetail icd, Session session, Bsession bSession) throws Exception
    {
        int retValue = 0;
        BlinkRelationship lr = getLinkRelFromICD(icd, session, bSession);
        if (lr != null)
        {
            // A return of 0 means no link relationship was found for the detail.
            retValue = lr.getLinkRelationshipId().intValue();
        }
        return retValue;
    }


}
