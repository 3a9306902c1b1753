/*
 * Drives each job through its phases from queue messages. runJob marks the job as started and runs
 * its type's JobsFacade method, then ends the job, leaves it in Processing for later batch status
 * checks, or finalizes it at once. runBatch works on one batch of ids, and checkBatchStatus
 * finalizes a job once no batch is left undone. finalizeJob derives a completed, aborted or error
 * status, calls the type's finalize method, stores the history and ends the job; for an
 * auto-execute job, ending means setting it back to New with its next execution time. runJob,
 * checkBatchStatus, cleanUp and the batch and event handlers each open a DataAccessHelper session,
 * close it in finally, and log a failure instead of rethrowing it; the static finalizingJobs set
 * is the only shared mutable state.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomEventHistoryObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.WorkFlowHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads the notification messages of the three queues, as JobController, JobsFacade,
 * RepositoryItemFacade and WorkFlowFacade fill them, and hands each to the matching phase:
 * <ul>
 * <li>jobs queue: type 1 runs the job phase of the job named by JobObjectID, type 2 cleans up
 * after a server start, type 12 finalizes a batch job once none of its batches is left;</li>
 * <li>batch queue: type 11 runs the batch phase for the batch code in JobTypeCode;</li>
 * <li>event queue: type 100 runs an asynchronous item event handler, type 200 an asynchronous
 * workflow.</li>
 * </ul>
 * Job, batch and finalize phases share per-job state in this JVM (the catalog.util job settings).
 */
public class JobMessageDispatcher {

    /**
     * One logger for every phase; failures are reported here rather than thrown to the caller.
     */
    protected static EPIMLogger ejbLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");

    /** Jobs being finalized in this JVM, so that a second status check does not finalize again. */
    private static final HashSet<Long> finalizingJobs = new HashSet<Long>();

    /**
     * Eager singleton; sharing it adds no state beyond the static finalizingJobs set.
     */
    private static final JobMessageDispatcher instance = new JobMessageDispatcher();

    public static JobMessageDispatcher getInstance() {
        return instance;
    }

    /**
     * Jobs queue (jms/queue/EPIMJobsQueue).
     */
    public void onJobsMessage(NotificationMessageObj msg) {
        // The map values are cast to the expected types. A value of another type throws
        // ClassCastException here, outside any try, so it propagates out of onJobsMessage;
        // failures inside runJob, cleanUp and checkBatchStatus are caught and logged there
        // instead.
        HashMap<String, ?> msgHash = msg.getMsgInfoHashMap();
        switch (msg.getNotificationTypeCode()) {
        case NotificationMessageObj.NOTIFICATION_TYPE_JOBS:
            runJob((Long) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_JOB_ID));
            break;
        case NotificationMessageObj.NOTIFICATION_TYPE_CLEAN_UP:
            cleanUp();
            break;
        case NotificationMessageObj.NOTIFICATION_TYPE_CHECK_BATCH_STATUS:
            checkBatchStatus((Long) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_JOB_ID));
            break;
        default:
            // Unknown types are logged and dropped, and no session is opened for them.
            ejbLogger.severe("Unknown jobs message type " + msg.getNotificationTypeCode());
        }
    }

    /**
     * Batch queue (jms/queue/EPIMBatchQueue).
     */
    public void onBatchMessage(NotificationMessageObj msg) {
        // Checked before any session or connection opens, so a wrong type leaves nothing to clean
        // up.
        if (msg.getNotificationTypeCode() != NotificationMessageObj.NOTIFICATION_TYPE_BATCH_JOB) {
            ejbLogger.severe("Unknown batch message type " + msg.getNotificationTypeCode());
            return;
        }
        HashMap<String, ?> msgHash = msg.getMsgInfoHashMap();
        Long jobId = (Long) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_JOB_ID);
        // The batch code travels as an Integer under the job type code key. A missing value makes
        // intValue fail inside the try below, where it is logged as a failed batch.
        Integer batchTypeCode = (Integer) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_JOB_TYPE_CODE);
        Long batchId = (Long) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_BATCH_ID);
        Collection<?> idList = (Collection<?>) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_ITEM_ID_LIST);
        String parametersJSON = (String) msgHash.get(EPIMConstants.NOTIFICATION_MSG_HASH_KEY_PARAMETERS_JSON);
        try {
            // the batch engines work on the thread's connection (DataAccessHelper.getCurrentConnection)
            DataAccessHelper.openSession();
            DataAccessHelper.openConnection();
            // Batches run as the system user rather than as the job's owner.
            runBatch(jobId, batchTypeCode.intValue(), batchId, idList, parametersJSON, DataAccessHelper.getSystemUserSession());
        } catch (Exception e) {
            // Failures end here: they are logged and not rethrown.
            ejbLogger.log(Level.SEVERE, "Batch " + batchId + " of job " + jobId + " failed: " + e.getMessage(), e);
        } finally {
            closeSession();
            try {
                DataAccessHelper.closeConnection();
            } catch (Exception e) { }
        }
    }

    /**
     * Event queue (jms/queue/EPIMEventQueue).
     */
    public void onEventMessage(NotificationMessageObj msg) {
        HashMap<String, ?> msgHash = msg.getMsgInfoHashMap();
        Bsession bsession = null;
        try {
            DataAccessHelper.openSession();
            // The events run as the user who caused them; the message carries the user's stored (encoded) password.
            bsession = SecurityFacade.getNewInstance().login((String) msgHash.get("Login"),
                    CryptoHelper.getInstance().decodeUsingSecretKey((String) msgHash.get("Password")), false, true);
            // The type is checked only after the login, so an unknown type still logs the user in
            // and out. If login fails, bsession stays null and the finally skips the logout.
            if (msg.getNotificationTypeCode() == NotificationMessageObj.NOTIFICATION_TYPE_EVENT) {
                runItemEvent(msgHash, bsession);
            } else if (msg.getNotificationTypeCode() == NotificationMessageObj.NOTIFICATION_TYPE_WORK_FLOW) {
                runWorkFlow(msgHash, bsession);
            } else {
                ejbLogger.severe("Unknown event message type " + msg.getNotificationTypeCode());
            }
        } catch (Exception e) {
            ejbLogger.log(Level.SEVERE, "Event failed: " + e.getMessage(), e);
        } finally {
            try {
                // Logout errors are swallowed so that closeSession always runs.
                if (bsession != null) {
                    SecurityFacade.getNewInstance().logout(bsession);
                }
            } catch (Exception e) { }
            closeSession();
        }
    }

    /**
     * Job phase: runs the job's JobsFacade method. A job that started batches is left in status 99
     * for the status checks of JobController; any other job is ended here.
     */
    public void runJob(Long jobId) {
        // A fresh facade serves every read and store of the job in this call.
        JobsFacade jobsFacade = JobsFacade.getNewInstance();
        try {
            DataAccessHelper.openSession();
            Bsession bsession = DataAccessHelper.getSystemUserSession();
            Bjob job = jobsFacade.getJob(jobId, bsession);
            // The status check makes repeat messages harmless. Once the job is stored in Batch
            // init below, a second jobs message for it finds a running status and returns; after
            // endJob, a manual job is Done and is skipped too. Returning inside the try still
            // closes the session.
            if (job == null || job.getStatus() == null || isRunningStatus(job.getStatus().intValue()) || job.getStatus().intValue() == EPIMConstants.JOB_STATUS_DONE) {
                // gone, already taken by an earlier message, or ended
                return;
            }
            // Read before the status change and handed to runJobPhase.
            BjobHistory history = HistoryFacade.getNewInstance().getJobHistory(jobId, bsession);
            // The type code is stored as text and is parsed before anything changes. A non-numeric
            // code fails into the outer catch and leaves the job untouched.
            int jobTypeCode = Integer.parseInt(job.getJobTypeCode().trim());
            boolean batchJob = hasFinalizePhase(jobTypeCode);

            // Processing - Batch until every batch is sent, as the engines set it
            job.setStatus(new Long(EPIMConstants.JOB_STATUS_BATCH_INIT));
            if (batchJob) {
                job.setBatchInd(new Long(1));
            }
            // storeJob returns the stored job, which replaces the local copy for the phase.
            // Storing it before the phase makes the running status visible to every other reader
            // meanwhile.
            job = jobsFacade.storeJob(job, bsession);

            boolean failed = false;
            try {
                // Caught apart from the outer try, so a failed phase still reaches the end-of-job
                // handling below instead of leaving the job in Batch init.
                runJobPhase(job, history, bsession);
            } catch (Exception e) {
                // the job methods set the history's error status before they throw
                ejbLogger.log(Level.SEVERE, "Job " + jobId + " failed: " + e.getMessage(), e);
                failed = true;
            }

            // Read again because the job phase and its engines may store the job themselves. A job
            // the phase already finished or removed is left as it is.
            job = jobsFacade.getJob(jobId, bsession);
            if (job == null || (job.getStatus() != null && job.getStatus().intValue() == EPIMConstants.JOB_STATUS_DONE)) {
                return;
            }
            // A failed job is ended and its batch records are deleted, even when it sent batches
            // before failing; no finalize method runs.
            if (failed) {
                endJob(job, bsession);
                jobsFacade.deleteBatchJob(jobId, bsession);
            } else if (batchJob && jobsFacade.getNumOfBatchStarted(jobId) > 0) {
                job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
                job.setBatchInd(new Long(1));
                jobsFacade.storeJob(job, bsession);
            } else if (batchJob) {
                // no batch was sent: finalize at once
                finalizeJob(job, bsession);
            } else {
                // A type with no finalize phase ends right after its job phase. This includes
                // types that runJobPhase does not know, which only log.
                endJob(job, bsession);
            }
        } catch (Exception e) {
            ejbLogger.log(Level.SEVERE, "Job " + jobId + " failed: " + e.getMessage(), e);
        } finally {
            closeSession();
        }
    }

    /**
     * Finalize phase, on JobController's batch status check: once no batch of the job is new or
     * processing, calls the job's finalizeXxxBatchJob.
     */
    public void checkBatchStatus(Long jobId) {
        // add returns false when another thread in this JVM is already checking the same job, and
        // this call then returns at once without touching that entry. The set guards only
        // concurrent checks; a later check is stopped by the status test below once the job has
        // ended.
        synchronized (finalizingJobs) {
            if (!finalizingJobs.add(jobId)) {
                return;
            }
        }
        try {
            DataAccessHelper.openSession();
            Bsession bsession = DataAccessHelper.getSystemUserSession();
            JobsFacade jobsFacade = JobsFacade.getNewInstance();
            Bjob job = jobsFacade.getJob(jobId, bsession);
            // Only jobs in Processing or in the update-all validation status are finalized. A job
            // that was already ended is Done or New and returns here.
            if (job == null || job.getStatus() == null
                    || (job.getStatus().intValue() != EPIMConstants.JOB_STATUS_PROCESSING && job.getStatus().intValue() != EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue())) {
                return;
            }
            // Any batch not done defers the finalize to a later check. This early return still
            // runs the finally, which frees the job's entry in the set.
            if (jobsFacade.getNumOfBatchNotDone(jobId) > 0) {
                return;
            }
            finalizeJob(job, bsession);
        } catch (Exception e) {
            ejbLogger.log(Level.SEVERE, "Finalize of job " + jobId + " failed: " + e.getMessage(), e);
        } finally {
            synchronized (finalizingJobs) {
                finalizingJobs.remove(jobId);
            }
            closeSession();
        }
    }

    /**
     * Clean-up message of the first JobController pass after a server start: abort attempts left
     * by jobs of this server become aborted.
     */
    public void cleanUp() {
        try {
            DataAccessHelper.openSession();
            // The configured jboss.context.url is the value HistoryFacade gets to select this
            // server's jobs.
            HistoryFacade.getNewInstance().updateHistoryStatusForCanceledJobs(
                    EnvironmentManager.getInstance().getConfig("jboss.context.url"), DataAccessHelper.getSystemUserSession());
        } catch (Exception e) {
            ejbLogger.log(Level.SEVERE, "Clean up failed: " + e.getMessage(), e);
        } finally {
            closeSession();
        }
    }

    /**
     * Called by runJob when no batch was started and by checkBatchStatus when none is undone. It
     * can leave the job running when the finalize starts another phase.
     */
    private void finalizeJob(Bjob job, Bsession bsession) throws Exception {
        JobsFacade jobsFacade = JobsFacade.getNewInstance();
        Long jobId = job.getJobId();
        // 1 completed, 2 aborted, -1 error (as the finalize methods read it)
        int jobStatus = 1;
        // An abort takes precedence over errors. An aborted job with 3 batches in error is
        // finalized with 2, a job with no abort and 1 batch in error gets -1, and any other job
        // gets 1.
        if (jobsFacade.checkAbortStatus(jobId)) {
            jobStatus = 2;
        } else if (jobsFacade.getNumOfBatchInError(jobId) > 0) {
            jobStatus = -1;
        }
        BjobHistory history = HistoryFacade.getNewInstance().getJobHistory(jobId, bsession);
        // Only the sync-in, validation and repository promote cases can set done to false. Every
        // other case, the default included, goes on to the end checks.
        boolean done = true;
        switch (Integer.parseInt(job.getJobTypeCode().trim())) {
        case EPIMConstants.JOB_TYPE_CODE_SYNC_IN: case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR: case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE: case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
            done = jobsFacade.finalizeSyncInBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
            done = jobsFacade.finalizeValidationBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL: case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL: case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL: case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL: case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL: case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API: case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL: case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL: case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL: case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
            jobsFacade.finalizeUpdateAllBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_EXPORT: case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
            jobsFacade.finalizeExportBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
            jobsFacade.finalizeWithdrawBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT: case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
            jobsFacade.finalizeSnapshotBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
            jobsFacade.finalizePendingRequestExportBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
            jobsFacade.finalizePendingRequestImportBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL: case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:
            jobsFacade.finalizeReplaceAllBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
            // the publish engine stores its own copy of the history: this one must not be in the session then
            DataAccessHelper.getCurrentSession().evict(history);
            jobsFacade.finalizePublishBatchJob(job, jobStatus, history, bsession);
            // Read again after the engine stored its copy, so the storeJobHistory below writes
            // that copy and not the evicted one.
            history = HistoryFacade.getNewInstance().getJobHistory(jobId, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:
            if (EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING.equals(history.getStatus())) {
                // the validation phase ended (its finalize reads the job again): the items are promoted, a snapshot of them may start
                jobsFacade.finalizeValidationBatchJob(job, jobStatus, history, bsession);
                job = jobsFacade.getJob(jobId, bsession);
                jobsFacade.finalizeRepoPromoteSubJobs(job, jobStatus, history, bsession);
                // done turns false only when the sub-job step leaves the history in the snapshot
                // status. The promote finalize then waits for a later check.
                done = !EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT.equals(history.getStatus());
            }
            // The promote finalize runs directly when the validation stage is not running, or
            // after it once no snapshot was started.
            if (done) {
                jobsFacade.finalizeRepoPromoteBatchJob(job, jobStatus, history, bsession);
            }
            break;
        case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
            jobsFacade.finalizeSavedSetImportBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO:
            jobsFacade.finalizeCreateCodeSetFromRepoBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE:
            jobsFacade.finalizeTaxonomyNodeSequenceBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS: case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES: case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS:
            jobsFacade.finalizeGenerateVariantsBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CODE_SET_IMPORT:
            jobsFacade.finalizeCodeSetImportBatchJob(job, jobStatus, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
            jobsFacade.customJobFinalize(job, jobStatus, history, bsession);
            break;
        default:
            // An unknown type is only logged. done stays true, so the job is still ended and its
            // batch records are deleted below.
            ejbLogger.severe("No finalize phase for job type " + job.getJobTypeCode());
        }
        // A finalize that starts a further phase (validation or snapshot of a sync-in) leaves the
        // job running; it is checked again on a later pass.
        if (!done || jobsFacade.getNumOfBatchNotDone(jobId) > 0) {
            return;
        }
        // The history is stored before the job ends. A null history is skipped, and the job is
        // ended all the same.
        if (history != null) {
            HistoryFacade.getNewInstance().storeJobHistory(history, bsession);
        }
        // Read again because the finalize methods may have stored the job; endJob does nothing if
        // it is already Done.
        endJob(jobsFacade.getJob(jobId, bsession), bsession);
        jobsFacade.deleteBatchJob(jobId, bsession);
    }

    /**
     * An ended manual job stays in B_JOB with status 1 and no next execution time; an auto job is
     * queued again for its next execution time.
     */
    private void endJob(Bjob job, Bsession bsession) throws Exception {
        // A Done job is never stored again, which makes a second endJob call for the same job a
        // no-op.
        if (job == null || (job.getStatus() != null && job.getStatus().intValue() == EPIMConstants.JOB_STATUS_DONE)) {
            return;
        }
        // Example: an auto-execute indicator of 1 gives status New, with the next execution time
        // computed by EPIMUtility; 0 or null gives Done with no next time. The batch indicator is
        // reset to 0 either way.
        boolean autoJob = job.getAutoExecuteInd() != null && job.getAutoExecuteInd().longValue() != 0;
        job.setStatus(new Long(autoJob ? EPIMConstants.JOB_STATUS_NEW : EPIMConstants.JOB_STATUS_DONE));
        job.setBatchInd(new Long(0));
        if (autoJob) {
            EPIMUtility.setJobNextExecutionTime(job);
        } else {
            job.setNextExecutionTime(null);
        }
        JobsFacade.getNewInstance().storeJob(job, bsession);
    }

    /**
     * The four statuses that mean a phase holds the job; runJob refuses to start a job in any of
     * them.
     */
    private static boolean isRunningStatus(int status) {
        return status == EPIMConstants.JOB_STATUS_PROCESSING || status == EPIMConstants.JOB_STATUS_BATCH_INIT || status == EPIMConstants.JOB_STATUS_BATCH_FINALIZE || status == EPIMConstants.UPDATE_ALL_JOB_VALIDATION.intValue();
    }

    /** Job types whose job phase sends batches and which end in a finalizeXxxBatchJob. */
    static boolean hasFinalizePhase(int jobTypeCode) {
        // Every type listed here has a case in finalizeJob; a type added here without one reaches
        // finalizeJob's default, which only logs and ends the job. Types not listed, such as sync
        // out or the migrations, end right after runJobPhase.
        switch (jobTypeCode) {
        case EPIMConstants.JOB_TYPE_CODE_SYNC_IN: case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR: case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE: case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT: case EPIMConstants.JOB_TYPE_CODE_VALIDATION: case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL: case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL: case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL: case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL: case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL: case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API:
        case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL: case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL: case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL: case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL: case EPIMConstants.JOB_TYPE_CODE_EXPORT: case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE: case EPIMConstants.JOB_TYPE_CODE_WITHDRAW: case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT: case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH: case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT: case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
        case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL: case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API: case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT: case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE: case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT: case EPIMConstants.JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO: case EPIMConstants.JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE: case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS: case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES: case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS: case EPIMConstants.JOB_TYPE_CODE_CODE_SET_IMPORT: case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
            return true;
        default:
            return false;
        }
    }

    /**
     * Dispatches on the same parsed type code. The view and repository ids are null when the job
     * has none, and only some job methods take them.
     */
    private void runJobPhase(Bjob job, BjobHistory history, Bsession bsession) throws Exception {
        JobsFacade jobsFacade = JobsFacade.getNewInstance();
        Long jobId = job.getJobId();
        Long viewId = (job.getBview() == null) ? null : job.getBview().getViewId();
        Long repoId = (job.getBmasterRepository() == null) ? null : job.getBmasterRepository().getMasterRepositoryId();
        int jobTypeCode = Integer.parseInt(job.getJobTypeCode().trim());
        ejbLogger.info("Run job " + jobId + " type " + jobTypeCode);
        switch (jobTypeCode) {
        case EPIMConstants.JOB_TYPE_CODE_SYNC_IN: case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR: case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE: case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
            jobsFacade.syncIn(viewId, job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_SYNC_OUT:
            // The transmit flag is true only for an indicator of exactly 1; null or any other
            // value passes false.
            jobsFacade.syncOutMaster(job.getTransmitFileInd() != null && job.getTransmitFileInd().intValue() == 1, repoId, null, jobId, history, null, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
            jobsFacade.batchValidateRepository(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN:
            jobsFacade.migrateIn(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL: case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL: case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL: case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL: case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL: case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API: case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL: case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL: case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL: case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
            jobsFacade.batchUpdateAll(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT:
            jobsFacade.migrateOut(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_EXPORT: case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
            jobsFacade.batchExportRepository(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX:
            jobsFacade.rebuildIndex(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_DROP_INDEX:
            jobsFacade.dropIndex(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
            jobsFacade.batchWithdraw(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CLEANUP:
            jobsFacade.cleanupServer(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC:
            jobsFacade.importDynAssoc(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT: case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
            jobsFacade.snapshotPopulation(repoId, job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS:
            jobsFacade.migrateInUsers(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
            jobsFacade.batchPendingRequestExport(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
            jobsFacade.batchPendingRequestImport(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN:
            jobsFacade.pendingRequest(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL: case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:
            jobsFacade.batchReplaceAll(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_COPY_DATA:
            jobsFacade.copyData(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT:
            jobsFacade.linkImport(jobId, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
            jobsFacade.publishOutput(history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:
            jobsFacade.batchRepoPromote(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
            jobsFacade.savedSetImport(viewId, job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO:
            jobsFacade.createCodeSetFromRepo(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CLONE:
            jobsFacade.doCloneJob(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE:
            jobsFacade.doTaxonomyNodeSequenceJob(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS: case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES: case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS:
            jobsFacade.batchGenerateVariantsRepository(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_COPY_HIERARCHY:
            jobsFacade.copyHierarchy(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_MULTI_LANG_IMPORT:
            jobsFacade.multiLangImport(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CODE_SET_IMPORT:
            jobsFacade.codeSetImport(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_WEBPROD_SPLITCLONE:
            jobsFacade.doWebProductSplitCloneJob(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
            jobsFacade.customJob(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION:
            jobsFacade.doDeduplicationJob(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
            jobsFacade.importStreamJob(job, history, bsession);
            break;
        case EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE:
            jobsFacade.doValidateExchangeTemplateJob(job, history, bsession);
            break;
        default:
            // An unknown type only logs, so runJob sees no failure and ends or finalizes the job
            // as usual.
            ejbLogger.severe("No job phase for job type " + job.getJobTypeCode() + " of job " + jobId);
        }
    }

    /**
     * Batch phase, by the code the engine sent with the batch.
     */
    @SuppressWarnings("unchecked")
    void runBatch(Long jobId, int batchTypeCode, Long batchId, Collection<?> idList, String parametersJSON, Bsession bsession) throws Exception {
        JobsFacade jobsFacade = JobsFacade.getNewInstance();
        // The id list is copied through an unchecked cast. Elements of another type are not caught
        // here, only where the facade reads them as Long, and a null list stays null.
        ArrayList<Long> itemIdList = (idList == null) ? null : new ArrayList<Long>((Collection<Long>) idList);
        // The codes are the ones the engines put into the batch message. An unknown code only
        // logs, without raising an exception.
        switch (batchTypeCode) {
        case 1:
            jobsFacade.syncInItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 3:
            jobsFacade.validateItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 5:
            jobsFacade.updateAllItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 12:
            jobsFacade.exportItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 15:
            jobsFacade.withdrawItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 23:
            jobsFacade.snapshotItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 25:
            jobsFacade.exportPendingRequestList(jobId, batchId, itemIdList, bsession);
            break;
        case 26:
            jobsFacade.importPendingRequestList(jobId, batchId, itemIdList, bsession);
            break;
        case 28:
            // This batch type carries String ids, so the raw list is copied again with String
            // elements.
            jobsFacade.linkItemList(jobId, batchId, new ArrayList<String>((Collection<String>) idList), bsession);
            break;
        case 29:
            jobsFacade.replaceAllList(jobId, batchId, itemIdList, bsession);
            break;
        case 37:
            jobsFacade.publishBatch(jobId, batchId, itemIdList, bsession);
            break;
        case 39:
            jobsFacade.savedSetImportItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 40:
            jobsFacade.createCodeSetFromItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 42:
            jobsFacade.taxonomyNodeSequenceItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 43:
            jobsFacade.generateVariantsItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 48:
            jobsFacade.codeSetImportItemList(jobId, batchId, itemIdList, bsession);
            break;
        case 50:
            // The custom batch gets the JSON parameters instead of an id list.
            jobsFacade.customJobBatch(jobId, batchId, parametersJSON, bsession);
            break;
        default:
            ejbLogger.severe("No batch phase for batch type " + batchTypeCode + " of job " + jobId);
        }
    }

    /**
     * Asynchronous item event (RepositoryItemFacade): the handler class gets the saved item and its
     * differences, or the deleted item's data.
     */
    private void runItemEvent(HashMap<String, ?> msgHash, Bsession bsession) throws Exception {
        // ItemAction travels as a Long and is narrowed to int for the handler.
        Long itemId = (Long) msgHash.get("ItemId");
        int action = ((Long) msgHash.get("ItemAction")).intValue();
        String repositoryName = (String) msgHash.get("RepositoryName");
        String className = (String) msgHash.get("ClassName");

        CustomRepositoryItem currentItem = null;
        ArrayList<RepositoryItemDiff> diffList = null;
        // Any action other than 0 and 3 takes the saved item and the attribute differences from
        // the event history named by ItemHistoryId. When that history is missing, the handler is
        // not called at all.
        if (action != 3 && action != 0) {
            CustomEventHistoryObject ceh = RepositoryItemFacade.getNewInstance().getCustomEvenHistory(
                    (Long) msgHash.get("ItemHistoryId"), itemId, bsession);
            if (ceh == null) {
                return;
            }
            currentItem = ceh.getSavedItem();
            diffList = ceh.getAttrDiffList();
        } else if (msgHash.get("DeletedItemAttrData") != null) {
            // For actions 0 and 3 the item is rebuilt from the DeletedItemAttrData text, with only
            // the id and the attribute map set. Without that data, the handler gets a null item
            // and null differences.
            currentItem = new CustomRepositoryItem();
            HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
            CustomRepositoryItem.convertItemAttrDataToHashMap((String) msgHash.get("DeletedItemAttrData"), itemMap);
            currentItem.setItemMap(itemMap);
            currentItem.setItemId(itemId);
        }
        if (currentItem != null) {
            currentItem.setCurSession(bsession);
            // An item without format attributes gets them from the master detail of its
            // repository, found through the repository name.
            if (currentItem.getFormatAttrHash() == null || currentItem.getFormatAttrHash().size() == 0) {
                BmasterRepository repo = RepositoryFacade.getNewInstance().getMasterRepository(repositoryName, bsession);
                MasterDetailObject mdo = RepositoryFacade.getNewInstance().getMasterDetail(repo.getMasterRepositoryId(), bsession);
                currentItem.setFormatAttrHash(mdo.getFormatAttrMap());
            }
        }
        // The handler class named in the message is loaded through the thread's context class
        // loader. newInstance needs a public no-argument constructor, and a class that is not a
        // BaseExternalFunction fails on the cast; both failures end in the catch of
        // onEventMessage.
        Object handler = Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
        ((BaseExternalFunction) handler).doWork(repositoryName, itemId.longValue(), action, currentItem, (List<RepositoryItemDiff>) diffList);
    }

    /**
     * Asynchronous workflow (WorkFlowFacade).
     */
    @SuppressWarnings("unchecked")
    private void runWorkFlow(HashMap<String, ?> msgHash, Bsession bsession) throws Exception {
        Long repositoryId = (Long) msgHash.get("RepositoryId");
        // The master detail is loaded by repository id. It is passed to a new WorkFlowHandler
        // together with the saved set id, item ids, operation, action and property map from the
        // message.
        MasterDetailObject mdo = RepositoryFacade.getNewInstance().getMasterDetail(repositoryId, bsession);
        new WorkFlowHandler().initiateRepositoryWorkFlow(mdo,
                (Long) msgHash.get("savedSetId"),
                (ArrayList<Long>) msgHash.get("ItemIdList"),
                (String) msgHash.get("RepositoryOperation"),
                ((Long) msgHash.get("ItemAction")).intValue(),
                (HashMap<String, String>) msgHash.get("PropertyMap"),
                false, bsession);
    }

    /**
     * Close errors are swallowed so that the cleanup in a finally never replaces the real outcome
     * of a phase.
     */
    private static void closeSession() {
        try {
            DataAccessHelper.closeSession();
        } catch (Exception e) { }
    }
}
