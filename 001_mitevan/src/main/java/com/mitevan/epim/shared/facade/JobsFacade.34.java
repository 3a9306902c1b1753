package com.mitevan.epim.shared.facade;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * The Jobs Facade to retrieve and execute jobs
 */
public class JobsFacade extends BaseFacade {

	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Helper method for deleting log files from their respective locations
	 * @param cleanupDate files dated before this will be deleted
	 * @return String messages from log file deletion execution
	 */
	private static String deleteJobLogFilesByDate(Date cleanupDate) {
		// Each location is tried in its own try block, so one failing directory only adds a line
		// to the result and the rest are still processed. The result joins whatever each deletion
		// returns, plus one CRLF-terminated line per failed location.
		String returnMsg = "";
		String fullLogFileName = "";
		
		// Cleanup Log Files
		try {			
			// When cleanup.log.dir is not configured, the path falls back to a "cleanup" entry
			// built from debug.directory.
			fullLogFileName = envMgr.getConfig("cleanup.log.dir", FileUtility.getValidPathString(envMgr.getConfig("debug.directory")) + "cleanup");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);			
		} catch (Exception e) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}
		
		// Code set log files
		try {
			fullLogFileName = envMgr.getConfig("codeSet.log.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}
		
		// Code set input files
		try {
			fullLogFileName = envMgr.getConfig("codeSet.input.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}
		 
		try {
			fullLogFileName = envMgr.getConfig("export.log.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("export.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("migration.in.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}
		
		try {
			fullLogFileName = envMgr.getConfig("migration.out.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("pendingRequest.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}
		
		// Failures for the two publish paths are caught without adding any text to the result.
		try {
			fullLogFileName = envMgr.getConfig("publish.log.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
		}

		
		try {
			fullLogFileName = envMgr.getConfig("publish.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
		}

		
		try {
			fullLogFileName = envMgr.getConfig("snapshot.log.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("syncIn.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		
		try {
			fullLogFileName = envMgr.getConfig("sync.out.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("text.index.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("validation.output.path");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("job.dir");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		try {
			fullLogFileName = envMgr.getConfig("temp.file.base.directory.upload");
			returnMsg += FileUtility.deleteFilesByDate(fullLogFileName, cleanupDate);
		} catch (Exception e2) {
			returnMsg += String.format("Unable to delete all files in '%s' that were prior to than %s days.\r\n", fullLogFileName, cleanupDate.toString());
		}

		return returnMsg;
	}
	
	/**
	 * Looks up the log-file service for url and deletes the named job log through it. A failed
	 * lookup is logged and nothing is deleted. Every other exception is logged at INFO and not
	 * rethrown, so callers never see an error from this method.
	 */
	private void deleteLogFile(String url, String fileName, Bsession bsession) throws Exception {
		try {
			Object homeObject = null;

			try {
				homeObject = ServiceLocator.getInstance().getLogFileEjbHome(url, bsession);
			} catch (Exception e) {
				getLogger().log(Level.INFO, "EXCEPTION: Service for url " + url + " not found.");
			}

			// The remote is used only when the first lookup returned a service.
			if (homeObject != null) {
				AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator
						.getInstance().getLogFileEjbHome(url, bsession);
	
				File file = remote.retrieveJobLogFile(fileName);
				file.delete();
			}
		} catch (Exception e) {
			getLogger().log(Level.INFO, "EXCEPTION: " + e.getMessage());
		}
	}
	 
	/**
	 * The method to cancel a job run.
	 * @param jobId  id of the job to cancel
	 * @param bsession
	 * @return true successful cancel
	 */
	public boolean cancelJob(Long jobId, Bsession bsession) throws CatalogException
	{
		// This is never set to false. Every failure reaches the caller as a CatalogException
		// instead.
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			Bjob bjob = getJob(jobId, bsession);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			//Don't cancel job if complete
			if (bjob.getStatus().intValue() == 1 || bjob.getStatus().intValue() == -1 || bjob.getStatus().intValue() == -2 || bjob.getStatus().intValue() == 2) {
				Object[] vargs = { jobId };
				throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob.complete", vargs, bsession);
			}
			
			//See if user triggered job and is authorized to cancel.  Event triggered job have null user Id
			if ((bjob.getUserId() == null) || (!((bsession.getBuser() != null) && (bsession.getBuser().getUserId() != null)))||!(bsession.getBuser().getUserId().equals(bjob.getUserId()))) 		    
			{
				//Only system user may remove event triggered job
	        	if (!((bsession.getBuser() != null) && (bsession.getBuser().getUserId() != null) && (DataAccessHelper.isSystemUser(bsession.getBuser())))) {
					Object[] vargs = { jobId };
					throw new CatalogException("jobs.facade", "jobs.facade.error.not.owner", vargs, bsession);
				}				
			}
			// Setting job history status for the job that is cancelled
			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			
			// SYNC_IN
			if (bjob.getJobTypeCode().equals(String.valueOf(1))) {
				BjobHistory syncInHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				syncInHistoryVO = historyFacade.storeJobHistory(syncInHistoryVO, bsession);
			}

			// SYNC_OUT
			else if (bjob.getJobTypeCode().equals(String.valueOf(2))) {
				BjobHistory syncOutHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				syncOutHistoryVO.setStatus(EPIMConstants.PUBLISH_JOB_ABORT_ATTEMPT);
				syncOutHistoryVO = historyFacade.storeJobHistory(syncOutHistoryVO, bsession);
			}
			// VALIDATION
			else if (bjob.getJobTypeCode().equals(String.valueOf(3))) {
				BjobHistory validationHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT);
				validationHistoryVO = historyFacade.storeJobHistory(validationHistoryVO, bsession);
			}
			// TEXT INDEX
			else if (bjob.getJobTypeCode().equals(String.valueOf(13)) || bjob.getJobTypeCode().equals(String.valueOf(14))) {
				BjobHistory jobHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_ABORT_ATTEMPT);
				jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
			}
			// MIGRATION
			else if (bjob.getJobTypeCode().equals(String.valueOf(4)) || bjob.getJobTypeCode().equals(String.valueOf(11)) || bjob.getJobTypeCode().equals(String.valueOf(19))) {
				BjobHistory migrationHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_ABORT_ATTEMPT);
				migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
			}
			// UPDATE_ALL
			else if (bjob.getJobTypeCode().equals(String.valueOf(5))) {
				BjobHistory updateAllItemsHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				updateAllItemsHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT);
				updateAllItemsHistoryVO = historyFacade.storeJobHistory(updateAllItemsHistoryVO, bsession);
			}
			// REPLACE ALL
			else if (bjob.getJobTypeCode().equals(String.valueOf(29))) {
				BjobHistory replaceAllHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT);
				replaceAllHistoryVO = historyFacade.storeJobHistory(replaceAllHistoryVO, bsession);
			}
			// EXPORT
			else if (bjob.getJobTypeCode().equals(String.valueOf(12))) {
				BjobHistory exportHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
				exportHistoryVO = historyFacade.storeJobHistory(exportHistoryVO, bsession);
				getLogger().log(Level.INFO,"set job " + bjob.getJobId() + " to canceled.");
			}
			// PUBLISH
			else if (bjob.getJobTypeCode().equals(String.valueOf(37))) {
				BjobHistory publishHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ABORT_ATTEMPT);
				publishHistoryVO = historyFacade.storeJobHistory(publishHistoryVO, bsession);
				getLogger().log(Level.INFO,"set job " + bjob.getJobId() + " to canceled.");
			}
			// Pending Request
			else if (bjob.getJobTypeCode().equals(String.valueOf(25)) || bjob.getJobTypeCode().equals(String.valueOf(26))) {
				BjobHistory exportHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				exportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
				exportHistoryVO = historyFacade.storeJobHistory(exportHistoryVO, bsession);
				getLogger().log(Level.INFO,"set job " + bjob.getJobId() + " to canceled.");
			}
			// Import Dyn Assoc Job
			else if (bjob.getJobTypeCode().equals(String.valueOf(17))) {
				BjobHistory importDynAssocHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				importDynAssocHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_ABORT_ATTEMPT);
				importDynAssocHistoryVO = historyFacade.storeJobHistory(importDynAssocHistoryVO, bsession);
				getLogger().log(Level.INFO,"set job " + bjob.getJobId() + " to canceled.");
			}
			else {
				BjobHistory jobHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
				if (jobHistoryVO != null) {
					jobHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_ABORT_ATTEMPT);
					jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
					getLogger().log(Level.INFO,"set job " + bjob.getJobId() + " to cancel.");				
				}
				else {
					jobHistoryVO = new BjobHistory();
					jobHistoryVO.setBjob(bjob);
					jobHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ABORTED);							
					jobHistoryVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
					jobHistoryVO.setJobDate(bjob.getNextExecutionTime());
					jobHistoryVO.setJobTypeCode(bjob.getJobTypeCode());
					jobHistoryVO.setLogfile(" ");
					// Each write commits in its own transaction, so a later failure does not undo
					// changes already committed.
					trx = session.beginTransaction();	
					session.saveOrUpdate(jobHistoryVO);
					DataAccessHelper.commitHibernateTrx(trx);
				}

				trx = session.beginTransaction();
				bjob.setStatus(new Long(2));
				session.saveOrUpdate(bjob);
				DataAccessHelper.commitHibernateTrx(trx);
			}
			
			// The abort indicator is set to 1 for every job type, after the history update. A job
			// without a BjobAbort fails here, and the catch block wraps the error as a cancelJob
			// error.
			trx = session.beginTransaction();
			bjob.getBjobAbort().setAbortInd(new Long(1));
			session.saveOrUpdate(bjob.getBjobAbort());
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			// trx is the last transaction begun, or null if the failure came before any. Errors
			// while handling it are only logged, so the original exception is still the one
			// reported.
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " +  ee.getMessage());
			}	
			// CatalogExceptions pass through unchanged, which keeps the "complete" and "not owner"
			// message keys. Every other exception is wrapped under the general cancelJob key.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			}
			Object[] vargs = { jobId.toString() };
			throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob", vargs, e, bsession);
		}
		finally	{
			// An exception thrown from this finally block replaces both the true return value and
			// any exception already being thrown.
			try {
				if (chSession != null)	{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				Object[] vargs = { jobId.toString() };
				throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob", vargs, e, bsession);
			}
		}
		return returnValue;
	}
}
