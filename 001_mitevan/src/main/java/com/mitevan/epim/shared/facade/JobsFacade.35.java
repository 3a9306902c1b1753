package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for stopping and restarting jobs. Both operations are allowed only for the job's owner or
 * for the system user.
 */
public class JobsFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * Read once per class load. Restart copies its "jboss.context.url" setting onto both the
     * requeued job and its new history.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Sets the status of the Bjob identified by jobId to ERROR and 
     * sets the Bjobhistory identified by jobId to ERROR
     *
     * @param jobId is the job to be stopped
     * @param bsession is the the Bsession
     * @return true if the job was sucessfully stopped
     * @throws CatalogException other session and hibernate issues
     */
    public boolean stopJob(Long jobId, Bsession bsession) throws CatalogException {
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {   
            // The job is loaded before the session is created. If loading fails, chSession is
            // still null and the finally block skips the close.
            Bjob bjob = getJob(jobId, bsession);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // Stop is refused for status 1, -1, -2 or 2. Because stopJob itself sets -1, a job
            // that has already been stopped cannot be stopped a second time.
            if (bjob.getStatus().intValue() == 1 ||
                bjob.getStatus().intValue() == -1 ||
                bjob.getStatus().intValue() == -2 ||
                bjob.getStatus().intValue() == 2) {
                Object[] vargs = new Object[1];
                vargs[0] = jobId;
                throw new CatalogException("jobs.facade",
                                           "jobs.facade.error.stopJob.complete",
                                           vargs, bsession);
            }
            // Check to make sure that the user who requested us to run this is
            // the one canceling it.
            if ((bjob.getUserId() == null) || (bsession.getBuser() == null) ||
                (bsession.getBuser().getUserId() == null) ||
                (!bsession.getBuser().getUserId().equals(bjob.getUserId()))) {
                // If the canceling user is not the job owner then let's also see if it is the 
                // system. If not then throw the exception.
                if (!((bsession.getBuser() != null) && (bsession.getBuser().getUserId() != null) &&
                      (DataAccessHelper.isSystemUser(bsession.getBuser())))) {
                    Object[] vargs = new Object[1];
                    vargs[0] = jobId;
                    throw new CatalogException("jobs.facade", 
                                               "jobs.facade.error.not.owner", vargs,
                                               bsession);
                }
            }
            HistoryFacade historyFacade = HistoryFacade.getNewInstance();
            // Job type codes are compared as strings, so "13" and "14" both map to the text index
            // error. Any code not listed, including a non-numeric one, falls through to the final
            // branch.
            if (bjob.getJobTypeCode().equals(String.valueOf(1))) {
                BjobHistory syncInHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
                syncInHistoryVO = historyFacade.storeJobHistory(syncInHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(2))) {
                BjobHistory syncOutHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                syncOutHistoryVO.setStatus(EPIMConstants.PUBLISH_JOB_ERROR);
                syncOutHistoryVO = historyFacade.storeJobHistory(syncOutHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(3))) {
                BjobHistory validationHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_ERROR);
                validationHistoryVO = historyFacade.storeJobHistory(validationHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(13))||
                       bjob.getJobTypeCode().equals(String.valueOf(14))) {
                BjobHistory jobHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_ERROR);
                jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(4))||
            		   bjob.getJobTypeCode().equals(String.valueOf(11))||
            		   bjob.getJobTypeCode().equals(String.valueOf(19))) {
                BjobHistory migrationHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_ERROR);
                migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(5))) {
                BjobHistory updateAllItemsHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                updateAllItemsHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ERROR);
                updateAllItemsHistoryVO = historyFacade.storeJobHistory(updateAllItemsHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(29))) {
                BjobHistory replaceAllHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
                replaceAllHistoryVO = historyFacade.storeJobHistory(replaceAllHistoryVO, bsession);
            } else if (bjob.getJobTypeCode().equals(String.valueOf(12))) {
                BjobHistory exportHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
                exportHistoryVO = historyFacade.storeJobHistory(exportHistoryVO, bsession);
                this.getLogger().log(Level.INFO, "set job " + bjob.getJobId() + " to error.");
            } else if (bjob.getJobTypeCode().equals(String.valueOf(37))) {
               BjobHistory publishHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
               publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR);
               publishHistoryVO = historyFacade.storeJobHistory(publishHistoryVO, bsession);
               this.getLogger().log(Level.INFO, "set job " + bjob.getJobId() + " to error.");
            } else if (bjob.getJobTypeCode().equals(String.valueOf(25)) ||
                       bjob.getJobTypeCode().equals(String.valueOf(26))) {
                BjobHistory exportHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                exportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
                exportHistoryVO = historyFacade.storeJobHistory(exportHistoryVO, bsession);
                this.getLogger().log(Level.INFO, "set job " + bjob.getJobId() + " to error.");
            } else if (bjob.getJobTypeCode().equals(String.valueOf(17)) ) {
                BjobHistory importDynAssocHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                importDynAssocHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_ERROR);
                importDynAssocHistoryVO = historyFacade.storeJobHistory(importDynAssocHistoryVO, bsession);
                this.getLogger().log(Level.INFO, "set job " + bjob.getJobId() + " to error.");
            } else {
                // Any other job type: mark its history as errored as well, so that cancelling
                // takes effect for it too.
                BjobHistory jobHistoryVO = historyFacade.getJobHistory(bjob.getJobId(), bsession);
                jobHistoryVO.setStatus(EPIMConstants.IMPORT_DYNASSOC_JOB_ERROR);
                jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                this.getLogger().log(Level.INFO, "set job " + bjob.getJobId() + " to error.");
            }

            // Set the job abort flag and mark the job itself as errored.
            trx = session.beginTransaction();
            // Setting the abort indicator lets the job see the cancel request, while status -1
            // records the error on the job row itself.
            bjob.getBjobAbort().setAbortInd(new Long(1L));
            session.saveOrUpdate(bjob.getBjobAbort());
            bjob.setStatus(new Long(-1L));
            // Clearing the next execution time keeps the stopped job from being scheduled again.
            bjob.setNextExecutionTime(null);
            // A job that never started still gets a start time here. An existing start time is
            // kept as it is.
            if (bjob.getStartTime() == null) {
                bjob.setStartTime(new Timestamp(System.currentTimeMillis()));
            }
            session.saveOrUpdate(bjob);
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            try {
                // trx is still null when the failure happened before the transaction began, for
                // example in the status or owner checks.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // CatalogExceptions are rethrown unchanged so that their specific message keys
            // (complete, not owner) reach the caller. Any other exception is wrapped with the job
            // id as a string.
            if (e instanceof CatalogException)
                throw (CatalogException) e;
            Object[] vargs = new Object[1];
            vargs[0] = jobId.toString();
            throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob",
                                       vargs, e, bsession);
        } finally {
            try {
                // chSession is null if getJob threw before the session was created.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                Object[] vargs = new Object[1];
                vargs[0] = jobId.toString();
                throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob",
                                           vargs, e, bsession);
            }
        }
        return returnValue;
    }

    /**
     * Finds the job for a specified jobId, resets its status and queues it again as a new job
     * with a new queued Bjobhistory
     *
     * @param jobId is the job to be restarted
     * @param bsession is the the Bsession
     * @return true if the job was sucessfully restarted
     * @throws CatalogException other session and hibernate issues
     */

    public boolean restartJob(Long jobId, Bsession bsession) throws CatalogException {
        boolean returnValue = true;
        CustomHibernateSession chSession = null;
        try {
            Bjob bjob = getJob(jobId, bsession);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // Restart is refused for status 99, 0, 101 or 100. A job that stopJob set to -1 can
            // therefore be restarted. The requeued job gets status 0, so it cannot be restarted
            // again until its status changes.
            if (bjob.getStatus().intValue() == 99 ||
                bjob.getStatus().intValue() == 0 ||
                bjob.getStatus().intValue() == 101 || 
                bjob.getStatus().intValue() == 100) {
                Object[] vargs = new Object[1];
                vargs[0] = jobId;
                throw new CatalogException("jobs.facade",
                                           "jobs.facade.error.restartJob.complete",
                                           vargs, bsession);
            }
            // Check to make sure that the user who requested us to run this is
            // the one restarting it.
            if ((bjob.getUserId() == null) || (bsession.getBuser() == null) ||
                (bsession.getBuser().getUserId() == null) ||
                (!bsession.getBuser().getUserId().equals(bjob.getUserId()))) {
                // If the restarting user is not the job owner then let's also see if it is the 
                // system. If not then throw the exception.
                if (!((bsession.getBuser() != null) && (bsession.getBuser().getUserId() != null) &&
                      (DataAccessHelper.isSystemUser(bsession.getBuser())))) {
                    Object[] vargs = new Object[1];
                    vargs[0] = jobId;
                    throw new CatalogException("jobs.facade", 
                                               "jobs.facade.error.not.owner", vargs,
                                               bsession);
                }
            }
            // evict the Bjob from the session in order to create a new job
            session.evict(bjob);
            // The new job is queued to run immediately: status 0 and a next execution time of now.
            bjob.setStatus(new Long(0L));
            bjob.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
            // The start time and the next execution time share the same Timestamp, taken a moment
            // earlier.
            bjob.setStartTime(bjob.getNextExecutionTime());
            bjob.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            // With the id, abort record and histories cleared, the copy keeps no link to the old
            // job.
            bjob.setJobId(null);
            bjob.setBjobAbort(null);
            bjob.setBjobHistories(null);
                        
            HistoryFacade historyFacade = HistoryFacade.getNewInstance();
            BjobHistory oldjobHistoryVO = null;
            BjobHistory jobHistoryVO = null;
            
            // The old history has to be looked up by the parameter, because bjob's id was cleared
            // above.
            oldjobHistoryVO = historyFacade.getJobHistory(jobId, bsession);
            // When no old history exists, jobHistoryVO stays null and null is what gets passed on.
            if (oldjobHistoryVO != null) {
                jobHistoryVO = new BjobHistory();

                jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
                jobHistoryVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
                jobHistoryVO.setUserLogin(oldjobHistoryVO.getUserLogin());
                jobHistoryVO.setUserId(oldjobHistoryVO.getUserId());
                // The history's job date matches the new job's next execution time. The user, job
                // type, repository and code set are copied from the old history.
                jobHistoryVO.setJobDate(bjob.getNextExecutionTime());
                jobHistoryVO.setJobTypeCode(oldjobHistoryVO.getJobTypeCode());
                jobHistoryVO.setLogfile(" ");
                jobHistoryVO.setBmasterRepository(oldjobHistoryVO.getBmasterRepository());
                jobHistoryVO.setBcodeSet(oldjobHistoryVO.getBcodeSet());
            }
            
            this.storeJobAndValidationHistory(bjob,jobHistoryVO,bsession);
           
        } catch (Exception e) {
            // As in stopJob, CatalogExceptions pass through unchanged and any other exception is
            // wrapped with the job id.
            if (e instanceof CatalogException) 
                throw (CatalogException) e;
            
            Object[] vargs = new Object[1];
            vargs[0] = jobId.toString();
            throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob",
                                       vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                Object[] vargs = new Object[1];
                vargs[0] = jobId.toString();
                throw new CatalogException("jobs.facade", "jobs.facade.error.cancelJob",
                                           vargs, e, bsession);
            }
        }
        return returnValue;
    }
}
