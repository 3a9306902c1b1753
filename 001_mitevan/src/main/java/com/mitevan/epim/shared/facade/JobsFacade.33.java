package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for storing, updating and deleting jobs together with their history
 * records and log files.
 */
public class JobsFacade extends BaseFacade {
	
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	
	/**
	 * Store (insert or update) a bjob directly to the database
	 * Then, store the given bjobHistory record
	 * @param bjob The BJOB object
	 * @param history a history object to populate the Bjob history
	 * @return the given Bjob
	 * @throws CatalogException
	 */
	public Bjob storeJobAndExportHistory (Bjob bjob, BjobHistory history, boolean storeAbortInd, Bsession bsession) throws CatalogException{
				
		// Open a Hibernate Session
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try {	
			// Open a Hibernate Session and store the Bjob
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();			
			// storeJobRecord runs before trx exists. If it fails, handleSessionException is called
			// with a null trx.
			storeJobRecord (bjob, session, bsession);

			// If a BjobHistory object was passed, then populate and store it
			trx = session.beginTransaction();
			if (null != history) {
				// The history is linked to the job only after the job has been stored.
				history.setBjob(bjob);
				// A caller-supplied app server JNDI value is kept. The configured context URL is
				// used only when none is set.
				if (null == history.getAppserverJndi()) {
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
			}
									
			// Store the job abort status if it is being updated
			if (storeAbortInd) {
				// Runs only when the caller asks for it. The job's BjobAbort is passed to
				// saveOrUpdate as it stands.
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);									
			}
										
			// Commit
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			e.printStackTrace();
			try {DataAccessHelper.handleSessionException(trx);}catch (Exception ee){getLogger().severe("Session EXCEPTION:  "+ee.getMessage());}	
			// A job that was never stored may have no id, so the message is then built without
			// arguments.
			if (null == bjob.getJobId()) {
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object[] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			}
		} finally {
			// An exception thrown from this finally block replaces any CatalogException already
			// thrown from the catch. The caller then sees the export key instead of storeJob.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			 catch (Exception e){
				if (null == bjob.getJobId()) {
					Object[] vargs = new Object[0];
					throw new CatalogException("jobs.facade", "jobs.facade.error.export", vargs, e, bsession);
				} else {
					Object[] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.export", vargs, e, bsession);
				}
			 }
		}
		
		// Return the Bjob
		return bjob;
	}
	
	/**
	 * Store (insert or update) a bjob directly to the database
	 * Then, store the given bjobHistory record.
	 * This method is for Dynamic Association Import.
	 * @param bjob The BJOB object
	 * @param history a BjobHistory object to populate and store 
	 * @return the given Bjob
	 * @throws CatalogException
	 */
	public Bjob storeJobAndImportDynAssocHistory (Bjob bjob, BjobHistory history, Bsession bsession) throws CatalogException{
		
		// Passes storeAbortInd as false, so the job's abort record is not saved.
		return this.storeJobAndImportDynAssocHistory(bjob, history, false, bsession);
		
	}
	
	/**
	 * Store (insert or update) a Bjob directly to the database
	 * Then, store the given bjobHistory record.
	 * This method is for Dynamic Association Import.
	 * @param bjob The BJOB object
	 * @param history a BjobHistory object to populate and store
	 * @return the given bjob
	 * @throws CatalogException
	 */
	public Bjob storeJobAndImportDynAssocHistory (Bjob bjob, BjobHistory history, boolean storeAbortInd, Bsession bsession) throws CatalogException{
				
		// Open a Hibernate Session
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try {	
			// Open a Hibernate Session and store the Bjob
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();			
			// Same flow as storeJobAndExportHistory. The difference is that a failure to close the
			// session is reported under the importDynAssoc key.
			storeJobRecord (bjob, session, bsession);
			
			// If a BjobHistory object was passed, then populate and store it
			trx = session.beginTransaction();
	
			if (null != history) {
				history.setBjob(bjob);
				if (null == history.getAppserverJndi()) {
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
			}
									
			// Store the job abort status if it is being updated
			if (storeAbortInd){
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);									
			}
			
			// Commit
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			try {DataAccessHelper.handleSessionException(trx);}catch (Exception ee){getLogger().severe("Session EXCEPTION:  "+ee.getMessage());}
			if (null == bjob.getJobId()) {
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object[] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			 catch (Exception e){
				if (null == bjob.getJobId()) {
					Object[] vargs = new Object[0];
					throw new CatalogException("jobs.facade", "jobs.facade.error.importDynAssoc", vargs, e, bsession);
				} else {
					Object[] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.importDynAssoc", vargs, e, bsession);
				}
			 }
		}
		
		// Return the Bjob
		return bjob;
	}
	
	/**
	 * Store (insert or update) a Bjob directly to the database 
	 * Then, store the given BjobHistory record.
	 * This method is for Snapshot Population
	 * @param bjob The Bjob object
	 * @param history a BjobHistory object to populate and store
	 * @return the given Bjob
	 * @throws CatalogException
	 */
	public Bjob storeJobAndSnapshotPopulationHistory (Bjob bjob, BjobHistory history, Bsession bsession) throws CatalogException{
		// Passes storeAbortInd as false and no session.
		return this.storeJobAndSnapshotPopulationHistory (bjob, history, false, bsession, null);
	}
	
	/**
	 * Store (insert or update) a Bjob directly to the database 
	 * Then, store the given BjobHistory record.
	 * This method is for Snapshot Population
	 * @param bjob The Bjob object
	 * @param history a BjobHistory object to populate and store
	 * @return the given Bjob
	 * @throws CatalogException
	 */
	public Bjob storeJobAndSnapshotPopulationHistory (Bjob bjob, BjobHistory history, Bsession bsession, Session session) throws CatalogException{
		return this.storeJobAndSnapshotPopulationHistory (bjob, history, false, bsession, session);
	}
	
	/**
	 * Store (insert or update) a Bjob directly to the database 
	 * Then, store the given BjobHistory record.
	 * This method is for Snapshot Population
	 * @param bjob The Bjob object
	 * @param history a BjobHistory object to populate and store
	 * @return the given Bjob
	 * @throws CatalogException
	 */
	public Bjob storeJobAndSnapshotPopulationHistory (Bjob bjob, BjobHistory history, boolean storeAbortInd, Bsession bsession, Session sessionToUse) throws CatalogException{
		
		// Open a Hibernate Session
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		getLogger().log(Level.FINE, "Enter");
		try {	
			// Open a Hibernate Session and store the Bjob
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();			
			storeJobRecord (bjob, session, bsession);

			// If a BjobHistory object was passed, then populate and store it
			boolean beginTransactionFlag = false;
			// When beginTransaction fails, trx stays null and beginTransactionFlag is true. The
			// history and abort saves still run on the session, but no commit is issued by this
			// method.
			try {
				trx = session.beginTransaction();
			} catch (Exception e) {
				// No transaction could be started; skip the commit below
				beginTransactionFlag = true;
			}
			if (null != history) {
				history.setBjob(bjob);
				if (null == history.getAppserverJndi()) {
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);				
			}
												
			// Store the job abort status if it is being updated
			if (storeAbortInd){
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);									
			}
			
			// Commit
			if (!beginTransactionFlag) {
				DataAccessHelper.commitHibernateTrx(trx);
			}

		} catch (Exception e) {
			try {DataAccessHelper.handleSessionException(trx);}catch (Exception ee){getLogger().severe("Session EXCEPTION:  "+ee.getMessage());}
			if (null == bjob.getJobId()) {
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object[] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			}
		} finally {
			// A failure to close the session is reported under the snapshotPopulation key. It
			// supersedes any exception already thrown from the catch.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			 catch (Exception e){
				if (null == bjob.getJobId()) {
					Object[] vargs = new Object[0];
					throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);
				} else {
					Object[] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);
				}
			 }
		}
		
		// Return the bjob
		return bjob;
	}
	
	
	/**
	 * Update a Bjob directly to the database  
	 * @param bjob a new bjob
	 * @return the given BJOB
	 * @throws CatalogException
	 */
	public Bjob updateJob (Bjob bjob, Bsession bsession) throws CatalogException {

		// Open a Hibernate Session
		Transaction trx = null;
		CustomHibernateSession chSession = null;		
		try {
			// Open a Hibernate Session
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();

			trx = session.beginTransaction();					
			// session.update works on an existing record, so bjob must already carry its job id.
			// The error paths also call getJobId().toString() to build the message arguments.
			session.update(bjob);
			DataAccessHelper.commitHibernateTrx(trx);	
		}
		catch (Exception e)
		{
			try {DataAccessHelper.handleSessionException(trx);}catch (Exception ee){getLogger().severe("Session EXCEPTION:  "+ee.getMessage());}
			Object[] vargs = {bjob.getJobId().toString()};
			throw new CatalogException("jobs.facade", "jobs.facade.error.updateJob", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			 catch (Exception e){
				 Object[] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.updateJob", vargs, e, bsession);
			 }
		}
		
		return bjob;
	}
		
	/**
	 * Deletes a job from the B_JOB table.  
	 * Unless the user is a system user, deletion is refused for jobs whose status
	 * is not 1, -1, -2 or 2, and for jobs with status 2 whose abort indicator is set.
	 * The code will delete from the following tables in order:
	 *   b_job_history
	 *   b_migration_obj (job types 4, 11 and 19)
	 *   b_batch_item_state
	 *   b_batch_state
	 *   b_job
	 *   b_job_abort
	 * @param bjob
	 *            The JOB BO.
	 * @param bsession
	 *            The Bsession object.
	 * @return Always true; failures are thrown as CatalogException.
	 * @throws CatalogException
	 */
	public boolean deleteJob(Bjob bjob, Bsession bsession) throws CatalogException {
		
		// Never set to false. Every failure surfaces as a CatalogException instead.
		boolean returnValue = true;	
		// Open a Hibernate Session
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		// A null job is a no-op that still reports success. No session or connection is opened.
		if (null == bjob) {
			return returnValue;
		}
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Open a Hibernate Session
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();	

			// Start a transaction
			trx = session.beginTransaction();
			// Deletion is allowed for status 1, -1, -2, or 2 with the abort indicator not set to
			// 1. For example, status 0, or status 2 with abort indicator 1, is refused unless the
			// user is a system user. For status 2, getBjobAbort() must be non-null.
			if (((bjob.getStatus().intValue() != 1) && (bjob.getStatus().intValue() != -1) && (bjob.getStatus().intValue() != -2) && (bjob.getStatus().intValue() != 2)) ||   
					((bjob.getStatus().intValue() == 2) && (bjob.getBjobAbort().getAbortInd().intValue() == 1))) {

				// System users can delete any job
				if (!(DataAccessHelper.isSystemUser(bsession.getBuser()))) {
					Object[] vargs = {bjob.getJobId()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.deleteJob.incomplete", vargs, bsession);
				}
			}
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bjob.jobId", "=", bjob.getJobId());
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BjobHistory> jobHistoryList = DataAccessHelper.executeQuery(bsession, session, new BjobHistory(),
							searchCriteria, sortCriteria);
			
			// Log files are removed while the history rows still exist, because their names come
			// from those rows. A failure here does not stop the row deletion below.
			Iterator<BjobHistory> iter = jobHistoryList.iterator();				
			while (iter.hasNext()) {
				BjobHistory jobHistory = iter.next();
				// Errors while deleting log files are ignored
				try {this.deleteJobHistoryLogFile(jobHistory,session, bsession);} catch (Exception e){}
				// Remove the history record from the session cache
				session.evict(jobHistory);
				session.flush();
			}

			// Delete from the b_job_history table
			DataAccessHelper.sessionDelete(session, "from BjobHistory h where h.bjob.jobId", "id", bjob.getJobId());

			// Determine the Job Type Code
			int jobTypeCode = Integer.valueOf(bjob.getJobTypeCode());
			
			// Delete from table based on job type
			switch (jobTypeCode) {
				// Migration job types
				case 4:
				case 11:
				case 19:
					// Delete from the b_migration_obj table
					DataAccessHelper.sessionDelete(session, "from BmigrationObj h where h.bjob.jobId", "id", bjob.getJobId());
					break;
				default:
					break;
			}
			
			// Batch item and batch state rows go through the separate JDBC connection rather than
			// the Hibernate session. Item states are removed before batch states, matching the
			// order in the method description.
			DataAccessHelper.deleteEfficiently(conn, "B_BATCH_ITEM_STATE", "batch_item_state_id", 10000, " WHERE job_id = "+ bjob.getJobId());
			DataAccessHelper.deleteEfficiently(conn, "B_BATCH_STATE", "batch_state_id", 10000, " WHERE job_id = "+ bjob.getJobId());
			
			// Delete from the b_job table
			DataAccessHelper.sessionDelete(session, "from Bjob j where j.jobId", "id", bjob.getJobId());

			// Delete from the b_job_abort table
			DataAccessHelper.sessionDelete(session, "from BjobAbort ja where ja.jobAbortId", "id", bjob.getBjobAbort().getJobAbortId());
			
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);

			// If simplified import sync, clean up the sync in objects (after a commit)
			removeSyncInObjectsIfSimplifiedImport(bjob, bsession);				
			
		} catch (Exception e) {
			try {DataAccessHelper.handleSessionException(trx);}catch (Exception ee){getLogger().severe("Session EXCEPTION:  "+ee.getMessage());}
			// The refusal thrown above is rethrown unchanged, so callers still see the
			// deleteJob.incomplete key rather than the generic deleteJob key.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.deleteJob", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			 catch (Exception e){
				 Object[] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.deleteJob", vargs, e, bsession);
			 }
			// Errors closing the JDBC connection are ignored, so they never replace the outcome of
			// the delete.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			}
			 catch (Exception e){
			 }
		}
		
		return returnValue;
	}
	
	/*
	 * Deletes the JobHistory log file.
	 * @param jobHistory
	 *            The bjobHistory BO.
	 * @param session
	 *            The Hibernate session.
	 * @param bsession
	 *            The Bsession object.
	 * @return Always true; failures are thrown as CatalogException.
	 * @throws CatalogException
	 */
	public boolean deleteJobHistoryLogFile(BjobHistory jobHistory, Session session, Bsession bsession) throws CatalogException {
		
		boolean returnValue = true;
		
		try {
			getLogger().log(Level.INFO, "Enter - jobHistoryId: " + jobHistory.getJobHistoryId().intValue());
			
			// The history's recorded app server JNDI value is passed on to deleteLogFile together
			// with the path.
			String url = jobHistory.getAppserverJndi();
			String fullLogFileName = "";
			
			// The log directory depends on the job type code
			int jobTypeCode = Integer.valueOf(jobHistory.getJobTypeCode());
			// Several type codes share a directory. Codes 1, 5 to 10, 15 and 29 use
			// syncIn.output.path. Codes 12, 18, 25, 26 and 43 use export.log.path. Codes 4 and 19
			// use migration.in.output.path. For example, type 12 with log file "a.log" gives the
			// export.log.path value followed by "/a.log".
			switch (jobTypeCode) {
				case 1:
					fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + jobHistory.getLogfile();
					break;
				// Sync Out
				case 2:
					fullLogFileName = envMgr.getConfig("sync.out.output.path") + "/" + jobHistory.getLogfile();
					break;				
				// Validation
				case 3:
					fullLogFileName = envMgr.getConfig("validation.output.path") + "/" + jobHistory.getLogfile();
					break;
				// Migration Import
				case 4:
					fullLogFileName = envMgr.getConfig("migration.in.output.path") + "/" + jobHistory.getLogfile();
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + jobHistory.getLogfile();
					break;
				// Migration Export
				case 11: 
					fullLogFileName = envMgr.getConfig("migration.out.output.path") + "/" + jobHistory.getLogfile();
					break;
				case 12:
					fullLogFileName = envMgr.getConfig("export.log.path") + "/" + jobHistory.getLogfile();
					break;
				case 13:
				case 14:
					fullLogFileName = envMgr.getConfig("text.index.output.path") + "/" + jobHistory.getLogfile();
					break;
				case 15:
					fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + jobHistory.getLogfile();
					break;
				case 16: 
					fullLogFileName = envMgr.getConfig("debug.directory") + "/" + jobHistory.getLogfile();
					break;
				// Code Set
				case 17: 
					fullLogFileName = envMgr.getConfig("codeSet.log.path") + "/" + jobHistory.getLogfile();
					break;
				case 18:
					fullLogFileName = envMgr.getConfig("export.log.path") + "/" + jobHistory.getLogfile();
					break;
				// Migration Import
				case 19:
					fullLogFileName = envMgr.getConfig("migration.in.output.path") + "/" + jobHistory.getLogfile();
					break;
				case 25:
				case 26:
					fullLogFileName = envMgr.getConfig("export.log.path") + "/" + jobHistory.getLogfile();
					break;
				case 29:
					fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + jobHistory.getLogfile();
					break;
				// Publish
				case 37:
					fullLogFileName = envMgr.getConfig("publish.log.path") + "/" + jobHistory.getLogfile();
					break;
				case 43:
					fullLogFileName = envMgr.getConfig("export.log.path") + "/" + jobHistory.getLogfile();
					break;
				case 50:
					fullLogFileName = envMgr.getConfig("custom.log.path") + "/" + jobHistory.getLogfile();
					break;
				// An unlisted type code leaves fullLogFileName empty. deleteLogFile is still
				// called with that empty name when a log file is recorded.
				default:
					break;
			}
	
			// Delete the log file only if one is recorded
			if ( null != jobHistory.getLogfile() &&
				 jobHistory.getLogfile().trim().length() > 0) {
				deleteLogFile(url, fullLogFileName, bsession);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// CatalogExceptions pass through unchanged. Any other failure is wrapped under the
			// history facade key with the history id as its argument.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {jobHistory.getJobHistoryId()};
				throw new CatalogException("jobs.facade", "history.facade.error.deleteJobHistory", vargs, e, bsession);
			}
		} 	

		getLogger().log(Level.INFO, "Exit");
	
		return returnValue;
	}
	
	
}
