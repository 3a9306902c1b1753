package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogSnapshotEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade
{
    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();


    /**
     * Copies the items of the job's source repository into the target repository
     * named in the job's additional XML data, records the job history and starts a
     * snapshot when the target repository has relational columns.
     * @return true if the job was aborted
     */
    public boolean copyData(Long jobId, BjobHistory jobHistoryVO, Bsession bsession)  throws Exception
    {
        Transaction trx = null;
	    CustomHibernateSession chSession = null;
	    CustomDbConnection customConnection = null;
	    PrintWriter logFileWriter = null;
        boolean abortFlag = false;
        // Read before any session or connection is opened. An abort that is already set means only
        // the log file is created and nothing is copied.
        abortFlag = this.checkAbortStatus(jobId);
        HistoryFacade historyFacade = HistoryFacade.getNewInstance();

        try
		{
		    getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
		    // Rejected before a session or connection is opened, so the finally block has nothing
		    // to close.
		    if (bsession == null)
		    {
			    Object[] vargs = {};
			    throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		    }
		    chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();
		    // JDBC connection for the direct SQL below
		    customConnection = new CustomDbConnection();
		    Connection conn = customConnection.getConnection();
		    trx = session.beginTransaction();
            String fileDateExt = composeFileDateExtension();
            String logfileName = "copyData_" + fileDateExt;
            // Each run writes its own log under the configured syncIn output path. Only the bare
            // file name goes into the job history.
            String fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + logfileName;
		    logFileWriter = createLogWriter(fullLogFileName, bsession);
            if (abortFlag == false)
            {
                jobHistoryVO.setStatus(EPIMConstants.COPY_DATA_JOB_RUNNING);
                jobHistoryVO.setLogfile(logfileName);
                try
                {
                    jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                }
                catch (CatalogException e1)
                {
                    this.writeLog(logFileWriter, "Error storing copyDataHistory: " + e1.getMessage());
                    Object[] vargs = {e1.getMessage()};
                    throw new CatalogException("jobs.facade", "jobs.facade.error.copyData", vargs, e1, bsession);
                }
                // Abort is checked again after the running status is stored, so an abort requested
                // during setup is honoured before any item is copied.
                abortFlag = this.checkAbortStatus(jobId);
                if (abortFlag == true)
                {
                    this.writeLog(logFileWriter, "ABORT copy data!!");
                }
                else
                {
                    // Read the job's extra info:
                    Bjob job = this.getJob(jobId, bsession);
                    // The target repository comes from the job's additional XML data. The source
                    // is the repository the job belongs to.
                    int destRepId = ItemData.getIntXmlValueFromJobInfo(job.getAdditionalXmlData(),"COPY_DATA_TARGET_REPOSITORY_ID");
                    Long sourceRepId = job.getBmasterRepository().getMasterRepositoryId();
                    int numInserts = 0;
                    // The count is read before the copy, so numInserts is the number of source
                    // items at that moment, and all three job history counters take that value. It
                    // stays 0 when the query yields no row.
                    PreparedStatement countSt = conn.prepareStatement("select count(*) from b_master_repository_item where repository_id = " + sourceRepId.intValue());
                    ResultSet countRs = countSt.executeQuery();
                    if (countRs.next())
                    {
                        numInserts = countRs.getInt(1);
                    }
                    countSt.close();
                    String selectInsertStr = "insert into b_master_repository_item("+
                        "repository_id, HAS_ERROR_IND, SYNC_ACTION,SYNC_ACTION_DELETE,IS_DUPLICATE, " +
                        "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE,MESSAGE_ID,TRANSACTION_ID, " +
                        "ATTR_DATA, " +
                        "STATE_UPDATE_TIME,STATE_UPDATE_MSG,RECLOCK, " +
                        "PK_COL_1,PK_COL_2,PK_COL_3,PK_COL_4,PK_COL_5, " +
                        "CREATION_DATETIME, CREATED_BY, LAST_UPDATE_DATETIME,LAST_UPDATE_BY, " +
                        "REPOSITORY_TYPE,MODIFY_ACTION, " +
                        "ATTR_LAST_UPDATE_DATETIME,ATTR_LAST_UPDATE_BY,EXTERNAL_SESSION_INFO,PLT_ITEM_ID,SECURITY_CONTEXT_VALUE " +
                        ") select ";
                    if (DataAccessHelper.isSQLServer)
                    {
                        // The copy gets the target repository id and the database server's current
                        // time as creation and last update times. Every other column is copied
                        // from the source item as is.
                        selectInsertStr += destRepId +
                            ",HAS_ERROR_IND, SYNC_ACTION,SYNC_ACTION_DELETE,IS_DUPLICATE, " +
                            "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE,MESSAGE_ID,TRANSACTION_ID, " +
                            "ATTR_DATA, " +
                            "STATE_UPDATE_TIME,STATE_UPDATE_MSG,RECLOCK, " +
                            "PK_COL_1,PK_COL_2,PK_COL_3,PK_COL_4,PK_COL_5, " +
                            "getdate(), CREATED_BY, getdate(),LAST_UPDATE_BY, " +
                            "REPOSITORY_TYPE,MODIFY_ACTION, " +
                            "ATTR_LAST_UPDATE_DATETIME,ATTR_LAST_UPDATE_BY,EXTERNAL_SESSION_INFO,PLT_ITEM_ID,SECURITY_CONTEXT_VALUE " +
                            "from b_master_repository_item " +
                            "where repository_id = " + sourceRepId;
                    }
                    PreparedStatement st = conn.prepareStatement(selectInsertStr);
                    st.execute();
                    st.close();
                    // Commits on the JDBC connection, apart from the Hibernate transaction, so the
                    // copied rows stay in place even if a later step fails before trx is
                    // committed.
                    conn.commit();
                    jobHistoryVO.setNumInserts(new Long(numInserts));
                    jobHistoryVO.setProcessingCount(new Long(numInserts));
                    jobHistoryVO.setTotalItems(new Long(numInserts));
                    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                    ArrayList<BrepositoryFmtAttrMapping> snapshotList = new ArrayList<BrepositoryFmtAttrMapping>();

            		// A snapshot runs only when the target repository has relational columns. With
            		// none, the job is marked completed right away.
            		List<BrepositoryFmtAttrMapping> sList = repositoryFacade.getMasterRepoRelationalColumns(new Long(destRepId), bsession);
                    if (sList != null && sList.size()>0)
                    {
                        snapshotList.addAll(sList);
                    }
                    if (snapshotList != null && snapshotList.size() > 0)
                    {
                        // The log file is closed because its full name is handed to the snapshot
                        // engine below. Nulling the writer stops the finally block from closing it
                        // a second time.
                        this.closeLog(logFileWriter);
                        logFileWriter = null;
                        // set the job to be a snapshot population:
                        jobHistoryVO.setBjob(setJobDataToSpecialPopulation(jobId, "_SNAPSHOT_POPULATION", "yes", null, null, bsession));
                        // mark the job as a batch job:
                        job.setStatus(new Long(99L));
                        job.setBatchInd(new Long(1L)); // batch
                        job.setAdditionalXmlData(jobHistoryVO.getBjob().getAdditionalXmlData());
                    	session.saveOrUpdate(job);
                        CatalogSnapshotEngine snapshotEngine = new CatalogSnapshotEngine(bsession);
                        snapshotEngine.snapshotMultiThreadJob(jobHistoryVO, snapshotList, fullLogFileName, null, true, new Long(destRepId), null);
                    }
                    else
                    {
                        jobHistoryVO.setStatus(EPIMConstants.COPY_DATA_JOB_COMPLETED);
                        jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                    }
                }
            }
            else
            {
                this.writeLog(logFileWriter, "ABORT copy data!!");
            }
            // Any run that was not aborted ends up saved here with completed status, including one
            // that handed its items to the snapshot engine.
            if (abortFlag == false)
            {
                jobHistoryVO.setStatus(EPIMConstants.COPY_DATA_JOB_COMPLETED);
                session.saveOrUpdate(jobHistoryVO);
            }
		    DataAccessHelper.commitHibernateTrx(trx);
            String statusStr = "";
            // statusStr stays empty when the stored status is none of these three.
            if (jobHistoryVO.getStatus().intValue() == (EPIMConstants.COPY_DATA_JOB_ERROR).intValue())
            {
                statusStr = "ERROR";
            }
            else if (jobHistoryVO.getStatus().intValue() == (EPIMConstants.COPY_DATA_JOB_ABORTED).intValue())
            {
                statusStr = "ABORTED";
            }
            else if (jobHistoryVO.getStatus().intValue() == (EPIMConstants.COPY_DATA_JOB_COMPLETED).intValue())
            {
                statusStr = "COMPLETED";
            }
            this.writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: " + "Status: " + statusStr);
            this.writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");

            getLogger().log(Level.INFO, "Exit");
		}
		catch (Exception e)
		{
            // On any failure the history is stored with error status first. Every exception, a
            // CatalogException too, is then rethrown wrapped under the copyData message key.
            if (jobHistoryVO != null)
            {
                jobHistoryVO.setStatus(EPIMConstants.COPY_DATA_JOB_ERROR);
                historyFacade.storeJobHistory(jobHistoryVO, bsession);
            }
		    if (e instanceof CatalogException)
		    {
			    getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
                this.writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
		    }
		    else
		    {
			    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                this.writeLog(logFileWriter, e.getMessage());
		    }
		    Object[] vargs = {e.getMessage()};
		    throw new CatalogException("jobs.facade", "jobs.facade.error.copyData", vargs, e, bsession);
		}
		finally
		{
		    // Each close has its own try, so a failure in one does not skip the others. Only a
		    // failure closing the log file is rethrown.
		    try
            {
                if (customConnection != null)
                {
			        customConnection.closeIfLocal();
                }
		    }
		    catch (Exception e)
		    {
		    }
		    try
            {
                if (chSession != null)
                {
			        chSession.closeIfLocal();
                }
		    }
		    catch (Exception e)
		    {
		    }
		    try
            {
                if (logFileWriter != null)
                {
                    this.closeLog(logFileWriter);
                }
		    }
		    catch (Exception e)
		    {
			    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			    Object[] vargs = {e.getMessage()};
			    throw new CatalogException("jobs.facade", "jobs.facade.error.copyData", vargs, e, bsession);
		    }
		}
    	// Holds the result of the latest abort check, so it is true even when the abort came after
    	// the first check.
    	return abortFlag;
    }

}
