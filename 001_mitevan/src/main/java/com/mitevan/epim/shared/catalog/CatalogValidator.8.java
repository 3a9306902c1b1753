package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Base for validators whose job state lives per job in ValidationJobSetting.
 * validateFinalizeMultiThread reloads that state into these fields, so the fields describe the job
 * only after that reload.
 */
public abstract class CatalogValidator implements BaseCatalogValidator{

    protected String bulkRuleTableName = null;
    protected String statusTmpTableName = null;
    protected String encoding = "UTF-8";

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    protected PrintWriter logFileWriter;
    protected PrintWriter csvLogFileWriter;

    protected long buildCorrectionFileTypeCode = 0;
    protected long reportValidationLevel = defReportValidationLevel;
    protected HashMap<Long, HashMap<String, String>> repoErrorAttrNamesMap = new HashMap<Long, HashMap<String, String>>();
    protected long status = EPIMConstants.VALIDATION_JOB_RUNNING; // initial status
    protected long totalItems = 0;

    protected BjobHistory validationHistoryVO;
    protected BuserPreference validationUserPref;
    protected Bsession bsession;
    protected MasterDetailObject masterDetailObject;

    protected HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
    protected JobsFacade jobsFacade = JobsFacade.getInstance();
    protected RepositoryFacade repFacade = RepositoryFacade.getInstance();
    protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
    protected SavedSetFacade savedSetFacade_ = SavedSetFacade.getNewInstance();
    protected boolean applyBulkRules = false;

    protected int validateAtLevel = 1;

    private Long repositoryId = null;
    private SessionFactory factory;


    protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Finalizes a multi-threaded validation job.
     * Restores the job settings, writes the correction files and, if the import config has another
     * repository detail, starts validation batches for it. Otherwise the item statuses and the
     * set summaries are updated and the log is closed.
     *
     * @param jobId the validation job
     * @return true when processing of all repositories is done
     * @throws CatalogException if finalizing fails
     */
    public boolean validateFinalizeMultiThread(Long jobId) throws CatalogException {
        logger.log(Level.INFO, "Enter jobId=" + jobId); //$NON-NLS-1$
        boolean multipleRepoImportDone = false;
        masterDetailObject = ValidationJobSetting.getInstance().getMasterDetailObject(jobId);
        if (masterDetailObject == null) {
            logger.log(Level.INFO, "JobId=" + jobId + " did not initialize log file.");
            return false; // nothing to do.
        }

        boolean batchStarted = false;
        String repoName = "";
        try {
            validationHistoryVO = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
            logFileWriter = ValidationJobSetting.getInstance().getLogFileWriter(jobId);
            csvLogFileWriter = ValidationJobSetting.getInstance().getCsvLogFileWriter(jobId);

            validationUserPref = ValidationJobSetting.getInstance().getValidationUserPref(jobId);
            statusTmpTableName = ValidationJobSetting.getInstance().getStatusTmpTableName(jobId);

            buildCorrectionFileTypeCode = ValidationJobSetting.getInstance().getBuildCorrectionFileTypeCode(jobId);
            reportValidationLevel = ValidationJobSetting.getInstance().getReportValidationLevel(jobId);
            repoErrorAttrNamesMap = ValidationJobSetting.getInstance().getRepoErrorAttrNamesMap(jobId);

            removeTempUserPref();
            repositoryId = masterDetailObject.getMasterRepository().getMasterRepositoryId();
            repoName = masterDetailObject.getMasterRepository().getName();

            if (validationHistoryVO != null && validationHistoryVO.getJobHistoryId() != null) {

                // The status is read fresh from the history store, not from the restored
                // validationHistoryVO, so an abort or error recorded while batches ran is seen
                // here.
                BjobHistory currentCheckVO = historyFacade.getJobHistory(validationHistoryVO.getBjob().getJobId(), bsession);
                if (currentCheckVO != null && currentCheckVO.getStatus() != null) {

                    // Correction files are written before the status is checked, so aborted and
                    // failed jobs get them too. Code 1 closes the per-job writer map, code 2
                    // builds one single file, and any other value writes none.
                    if (buildCorrectionFileTypeCode == 1) {
                        ValidationJobSetting.getInstance().closeCorrectionFileWriterMap(jobId, getOutputPath());
                    } else if (buildCorrectionFileTypeCode == 2) {
                        ValidationJobSetting.getInstance().genCorrectionSingleFile(jobId, repoErrorAttrNamesMap, getOutputPath(), validationHistoryVO.getFilename(), encoding);
                    }

                    // The abort and error paths only log the failure. batchStarted stays false, so
                    // the item status update and set summary below still run for them.
                    if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_ABORTED.longValue()) {
                        // job aborted
                        writeLog(env.getMessageByLocale("catalog.validation.failed", bsession)); //$NON-NLS-1$
                    } else if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_ERROR.longValue()) {
                        writeLog(env.getMessageByLocale("catalog.validation.failed", bsession)); //$NON-NLS-1$
                    } else if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_COMPLETED.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.SYNC_JOB_VALIDATION_SYNC.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING.longValue()) {
                        // see if it has multiple import config details to process
                        Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
                        Bjob thisJob = validationHistoryVO.getBjob();
                        if (importConfigId != null) {
                            BimportConfig iConfig = icFacade.getImportConfig(importConfigId, bsession);
                            Long importConfigDetailId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
                            BimportConfigDetail icd =  icFacade.getNextOrderedRepoImportConfig(iConfig, importConfigDetailId, false);
                            // A detail with an extended import type code is not validated here.
                            // The job then finalizes as if no repository were left, and an import
                            // config of type code 1 is deleted only in the branch below.
                            if (icd != null && icd.getExtendedImportTypeCode() == null) {
                                // validate the next repository of the import config
                                factory = DataAccessManager.getFactory();
                                CustomHibernateSession chSession = null;
                                chSession = new CustomHibernateSession(factory);

                            	// A separate Hibernate session commits the status change before
                            	// batching starts. The same session is passed into
                            	// validateImportConfigDetail.
                            	Session session = chSession.getSession();
                            	Transaction trx = session.beginTransaction();
                                // keep tracking the job in this history object from here on
            
                                BjobHistory siHistoryVO = historyFacade.getJobHistory(jobId, bsession);
                                // Both the stored history row and the in-memory history move to
                                // IMPORT_CONFIG_RUNNING, one of the statuses that routes the next
                                // finalize back into this branch.
                                siHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING);
                                validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING);
                                session.saveOrUpdate(siHistoryVO);
                                trx.commit();
            
                                Bjob job = jobsFacade.getJob(jobId, bsession);
                                thisJob.setStatus(new Long(100));
                                thisJob.setBatchInd(new Long(1));
                                job.setStatus(new Long(100));
                                job.setBatchInd(new Long(1));
            
                                jobsFacade.storeJob(job, bsession);
            
                                // Records the detail now being validated, so the next finalize
                                // asks getNextOrderedRepoImportConfig for the one after it.
                                // Without this the same repository would be picked again.
                                SyncInJobSetting.getInstance().setImportConfigDetailId(jobId, icd.getImportConfigDetailId());
                                logger.log(Level.FINE, "move job status to BATCH_INIT ");
            
                                writeLog(repoName + ": " + MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), currentCheckVO.getTotalItems())); //$NON-NLS-1$
                                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), currentCheckVO.getNumItemErrors(), currentCheckVO.getNumAttrErrors())); //$NON-NLS-1$
            
                                writeLog("\n\nBegin Validation for: " + icd.getBmasterRepository().getName());
            
                                logger.log(Level.FINE, "starting importConfigDetail for repository: " + icd.getBmasterRepository().getName());
            
                                batchStarted = validateImportConfigDetail(iConfig, icd, jobId, siHistoryVO, session);

                                try {
                                    if(chSession != null){
                                        // Reached only when validateImportConfigDetail returns
                                        // normally. An exception from it goes straight to the
                                        // outer catch.
                                        chSession.closeIfLocal();
                                    }
                                } catch (Exception e) {
                                    throw e;
                                }
                            } else if (iConfig.getTypeCode() != null && iConfig.getTypeCode().intValue() == 1) {
                                // remove the import config from DB
                                icFacade.deleteImportConfig(importConfigId, bsession);
                            }
                        }

                        // When batches for the next repository were started, all finalizing is
                        // deferred until those batches call back here: statuses, temp table, set
                        // summaries and closing the log.
                        if(!batchStarted){
                            multipleRepoImportDone = true;
                            setJobDataToFinishedSpecialPopulation(jobId, "_VALIDATION");
            
                            // This status is stored only in SyncInJobSetting. It is not saved to
                            // the history table here.
                            currentCheckVO.setStatus(EPIMConstants.VALIDATION_JOB_FINALIZE_RUNNING);
                            SyncInJobSetting.getInstance().setHistoryObj(jobId, currentCheckVO);
            
                            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), currentCheckVO.getTotalItems())); //$NON-NLS-1$
                            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), currentCheckVO.getNumItemErrors(), currentCheckVO.getNumAttrErrors())); //$NON-NLS-1$
                        }
                        
                    } else if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING.longValue()) {
                        multipleRepoImportDone = true;
                        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), currentCheckVO.getTotalItems())); //$NON-NLS-1$
                        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), currentCheckVO.getNumItemErrors(), currentCheckVO.getNumAttrErrors())); //$NON-NLS-1$
                    }
                }

                // Runs for sync-in jobs once no further batch is pending. It deletes the temporary
                // saved set named after the job id, if one exists, and builds the sync-in summary
                // for the last repository handled. It is skipped for job type code "38", which is
                // compared as a string.
                if(!batchStarted 
                        && ValidationJobSetting.getInstance().getFromSyncIn(jobId) 
                        && !String.valueOf(38).equals(ValidationJobSetting.getInstance().getValidationHistoryVO(jobId).getBjob().getJobTypeCode())){
                    //deleting temporary saved set 
                    String tempSSName = "TEMP_SAVED_SET_FOR_SYNCIN_" + jobId;
                    BsavedSet tempSS = SavedSetFacade.getNewInstance().getSavedSet(tempSSName, bsession);
                    if(tempSS != null){
                        SavedSetFacade.getNewInstance().deleteSavedSet(tempSS, bsession);
                    }
                    
                    //create a save set for all syncin items and the summary object
                    finalizeSyncInSetSummary(jobId, repositoryId);
                }

                //set status for all items.
                if(!batchStarted){
                    // Item statuses gathered in the temp table during all batches are applied once
                    // for the whole job. The temp table is then dropped, so this must run only
                    // after the last repository, which is why it waits for batchStarted to be
                    // false.
                    long startUpdate = System.currentTimeMillis();
                    writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Update item status...");
                    updateStatusFromTmpTable(bsession.getBuser().getUserId());
                    deleteStatusTempTable();
                    writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Done update item status in " + (System.currentTimeMillis()-startUpdate) + " ms.");

                    multipleRepoImportDone = true;
                    finalizeSetSummary(jobId);
                    
                    // For job type code "38" the log is left open with a closing message. All
                    // other jobs close the log here.
                    if(String.valueOf(38).equals(ValidationJobSetting.getInstance().getValidationHistoryVO(jobId).getBjob().getJobTypeCode())){
                        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished.forRepoPromote", bsession, "Finished Validation For Repo Promote")));
                    } else { // Done
                        closeLog();
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure is rethrown as a CatalogException carrying only the message. The history
            // status is not changed on this path.
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception: " + ex.getMessage()); //$NON-NLS-1$
            Object [] vargs = new Object [] {ex.getMessage()};
            throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession); //$NON-NLS-1$ //$NON-NLS-2$
        } 

        logger.log(Level.INFO, "Exit jobId=" + jobId); //$NON-NLS-1$
        // True whenever the final item status step ran, including for aborted or failed jobs.
        // False when there was no history id or when batches for another repository were started.
        return multipleRepoImportDone;
    }

    /**
     * Validates the repository of the given import config detail and sends its items out in batches.
     *
     * @return true when batches were started
     */
    private boolean validateImportConfigDetail(BimportConfig iConfig, BimportConfigDetail icd, Long jobId, BjobHistory historyVO, Session session) throws Exception {
    	boolean batchStarted = false;
        logger.log(Level.INFO, "Enter jobId=" + jobId); //$NON-NLS-1$

        if (icd != null) {
            logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId() + " jobId: " + jobId.intValue());
            boolean fromSyncIn = ValidationJobSetting.getInstance().getFromSyncIn(jobId);
            CustomValidationOptions options = ValidationJobSetting.getInstance().getOptions(jobId);

            BmasterRepository mrep = icd.getBmasterRepository();
            // Switches this instance to the new repository. The next finalize reads repositoryId
            // and masterDetailObject from here.
            repositoryId = mrep.getMasterRepositoryId();
            MasterDetailObject mdo = repFacade.getMasterDetail(repositoryId, bsession);
            masterDetailObject = mdo;
            String savedSetName = options.getSavedSetName();

            BsavedSet savedSet = savedSetFacade_.getSavedSet(savedSetName, null, bsession);

            initialize();

            // Abort is checked before the code set preload and again after the batch number is
            // read, so an abort stops the job before bulk rules and batching.
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                updateValidationHistoryStatus(session, fromSyncIn);
                return false;
            }

            preLoadCodeSetDetails(session);

            boolean applyBulkRules = determineIfApplyBulkRules();

            // Batch numbering takes the job's last batch number rather than starting a fresh
            // counter.
            long batchId = SyncInJobSetting.getInstance().getLastBatchNum(jobId);
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                // job aborted, record the status
                updateValidationHistoryStatus(session, fromSyncIn);
                try {
                    logger.log(Level.INFO, "close cursor");
                    // A failure to close the cursor is ignored, and the abort still returns false.
                    repDataFacade.closeOpenCursor(bsession);
                } catch (CatalogException e) {
                }
                return false;
            }

            // get totalItems to be imported
            BtextSearchConfig tsc = constructTscForJob(options.getJobOption());
            long totalItems1 = 0;
            // With no saved set name, or no saved set by that name, the count stays 0. No batch
            // starts, so finalize completes the job instead.
            if (savedSetName != null && savedSet != null) {
                totalItems1 = RepositoryDataFacade.getNewInstance().getTotalCount(mdo, null, savedSet, tsc, bsession);
            } 
            logger.log(Level.FINE, "totalItems = " + totalItems); //$NON-NLS-1$
            if (totalItems1 > 0) {
                boolean doDynamicAttrCheck = true;

                // Bulk rules run once over the whole saved set before batching. The status moves
                // to BULK_RULES_RUNNING and back to RUNNING, or to ERROR on failure before
                // rethrowing. The bulk table name is kept per job in ValidationJobSetting.
                if (applyBulkRules) { // validate bulk rules...
                    long timingEvent1 = System.currentTimeMillis();
                    logger.log(Level.INFO, jobId + "- Start applyBulkRules");
                    status = EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING;
                    updateValidationHistory(session, fromSyncIn, false);
                    BsavedSet bulkSavedSet = null;
                    CustomDbConnection customConnection = null;
                    try {
                        customConnection = new CustomDbConnection();
                        Connection conn = customConnection.getConnection();
                        this.createBulkTable(session, conn, jobId);

                        doBulkRuleValidation(savedSet, null, jobId, this.validateAtLevel, session);

                        ValidationJobSetting.getInstance().setBulkRuleTableName(jobId, bulkRuleTableName);
                        status = EPIMConstants.VALIDATION_JOB_RUNNING;
                        updateValidationHistory(session, fromSyncIn, false);
                    } catch (CatalogException ce) {
                        ce.printStackTrace();
                        status = EPIMConstants.VALIDATION_JOB_ERROR;
                        updateValidationHistory(session, fromSyncIn, false);
                        throw ce;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        logger.severe(ee.getMessage());
                        status = EPIMConstants.VALIDATION_JOB_ERROR;
                        updateValidationHistory(session, fromSyncIn, false);
                        Object [] vargs = new Object [] {};
                        throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession); //$NON-NLS-1$ //$NON-NLS-2$
                    } finally {
                        if (bulkSavedSet != null) {
                            savedSetFacade_.deleteSavedSet(bulkSavedSet, bsession);
                        }
                        // Errors while closing the connection are swallowed so they cannot replace
                        // the validation result or exception.
                        try {
                            if(customConnection != null){
                                customConnection.closeIfLocal();
                            }
                        } catch (Exception e) {
                        }
                    }
                    long timingEvent2 = System.currentTimeMillis();
                    logger.log(Level.INFO, jobId + "- finish applyBulkRules "  + (timingEvent2-timingEvent1) + "ms.");
                }

                boolean aborted = createAndSendBatches(
                        totalItems1, mdo, tsc, savedSet,
                        batchId, 
                        session, fromSyncIn, System.currentTimeMillis(),
                        doDynamicAttrCheck, applyBulkRules, options,
                        historyVO);

                // An aborted send leaves batchStarted false, so the caller goes on to finalize the
                // job at once.
                if(!aborted){
                	batchStarted = true;
                }
            }
        }
        logger.log(Level.INFO, "Exit jobId=" + jobId); //$NON-NLS-1$
        return batchStarted; 
    }
}
