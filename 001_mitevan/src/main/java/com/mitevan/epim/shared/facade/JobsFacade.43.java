package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.CatalogRepoPromoteEngine;
import com.mitevan.epim.shared.catalog.CatalogTaxonomyNodeSequenceEngine;
import com.mitevan.epim.shared.catalog.util.TaxonomyNodeSequenceJobSetting;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;

public class JobsFacade extends BaseFacade {

    public Bjob finalizeTaxonomyNodeSequenceBatchJob(Bjob job, int jobStatus,
                                                     BjobHistory aHistoryVO, Bsession bsession) throws CatalogException {
        // This is elapsed milliseconds for the log only. The history must carry a job date.
        long endTime = Calendar.getInstance().getTimeInMillis();
        long startTime = aHistoryVO.getJobDate().getTime();

        getLogger().log(Level.INFO, "TaxonomyNodeSequence Job completed processing " +
                aHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

        //Setting the status
        if (jobStatus == 1) {
            aHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);
        } else if (jobStatus == 2) {
            aHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORTED);
        } else if (jobStatus == -1 || jobStatus == -2) {
            aHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
        } else {
            aHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);
        }

        try {
            //Let taxonomy node sequence Engine finalize the job
            CatalogTaxonomyNodeSequenceEngine tnsEngine = new CatalogTaxonomyNodeSequenceEngine(bsession);
            // A CatalogException here is logged and not rethrown, so the job settings are still
            // removed below. In that case the status becomes the taxonomy node sequence error.
            aHistoryVO = tnsEngine.finalizeMultiThread(job.getJobId(), aHistoryVO);
        } catch (CatalogException e) {
            aHistoryVO.setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_ERROR);
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
        }

        //remove job settings once job finished
        getLogger().info("remove TaxonomyNodeSequence job settingings");
        TaxonomyNodeSequenceJobSetting.getInstance().removeTaxonomyNodeSequenceJobSetting(job.getJobId());

        return job;
    }

	public Bjob finalizeRepoPromoteSubJobs(Bjob job, int jobStatus, BjobHistory repoPromoteHistoryVO, Bsession bsession) throws CatalogException {
        long endTime = Calendar.getInstance().getTimeInMillis();
        long startTime = repoPromoteHistoryVO.getJobDate().getTime();

        getLogger().log(Level.INFO, "Repo Promote Sub Job completed processing " +
                                     repoPromoteHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

        try {
            //Let Repo Promote engine finalize the job
            CatalogRepoPromoteEngine repoPromoteEngine = new CatalogRepoPromoteEngine();
            // There is no status mapping in this method. The raw jobStatus goes to the engine, and
            // only a CatalogException from it forces the error status.
            repoPromoteHistoryVO = repoPromoteEngine.finalizeRepoPromoteSubJobs(job, jobStatus, repoPromoteHistoryVO, bsession);
        } catch (CatalogException e) {
            repoPromoteHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
        }

        return job;
    }

    public Bjob finalizeRepoPromoteBatchJob(Bjob job, int jobStatus, BjobHistory repoPromoteHistoryVO, Bsession bsession) throws CatalogException {
        long endTime = Calendar.getInstance().getTimeInMillis();
        long startTime = repoPromoteHistoryVO.getJobDate().getTime();

        getLogger().log(Level.INFO, "Repo Promote Job completed processing " +
                repoPromoteHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");

        //Setting the status
        if (jobStatus == 1) {
            repoPromoteHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);
        } else if (jobStatus == 2) {
            repoPromoteHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ABORTED);
        } else if (jobStatus == -1 || jobStatus == -2) {
            repoPromoteHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
        } else {
            repoPromoteHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);
        }

        try {
            //Let Repo Promote engine finalize the job
            CatalogRepoPromoteEngine repoPromoteEngine = new CatalogRepoPromoteEngine();
            // The status set above is what the engine receives. A CatalogException overrides it
            // with the error status and is not rethrown.
            repoPromoteHistoryVO = repoPromoteEngine.updateFinalizeMultiThread(job.getJobId(), repoPromoteHistoryVO, bsession);
        } catch (CatalogException e) {
            repoPromoteHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
        }

        return job;
    }

    public boolean deleteBatchJob(Long jobId, Bsession bsession) throws CatalogException {
        boolean returnValue = true;
        CustomDbConnection customConnection = null;
        Connection conn = null;
        PreparedStatement st = null;
        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            String sql;

            // --- Delete B_BATCH_ITEM_STATE --- //
            sql = "delete from B_BATCH_ITEM_STATE where JOB_ID = " +
                  jobId.intValue();
        
            st = conn.prepareStatement(sql);
            st.execute();
            conn.commit();
            // Closed here because the variable is reused for the second statement.
            if(st != null){ try {st.close();} catch(Exception ignore){}  }

            // --- Delete B_BATCH_STATE --- //
            sql = "delete from B_BATCH_STATE where JOB_ID = " +
                  jobId.intValue();
        
            st = conn.prepareStatement(sql);
            st.execute();
            conn.commit();

        } catch (Exception e) {
            try {
              if(st != null){st.close();}
            } catch (Exception ignore) {}
            Object[] vargs = new Object[1];
            vargs[0] = jobId.toString();
            throw new CatalogException("jobs.facade", "jobs.facade.error.deleteJob", vargs, e, bsession);
        } finally {
          try {
            if(st != null){st.close();}
            if (customConnection != null) {
              customConnection.closeIfLocal();
            }
          } catch (Exception e) {
            Object[] vargs = new Object[1];
            vargs[0] = jobId.toString();
            throw new CatalogException("jobs.facade", "jobs.facade.error.deleteJob", vargs, e, bsession);
          }
        }
        // This is always true when the method returns. Every failure is thrown as a
        // CatalogException instead.
        return returnValue;
    }

    //call addBatchItemStatus
    public void storeBatchItemState(BbatchItemState bBatchItemState, Bsession bsession) throws CatalogException {
        addBatchItemStatus(bBatchItemState.getJobId(), bBatchItemState.getBatchId(), bBatchItemState.getItemId(),
                            bBatchItemState.getStatus(), bsession);
    }

    /**
     * Doesn't matter what the current status is, set to cancelled...
     *
     * @param jobId
     * @param bsession
     * @throws Exception
     */
    public void setJobStatusToCancelled(Long jobId, Bsession bsession) throws Exception{
        Bjob job = getJob(jobId, bsession);
        setJobStatusToCancelled(job, bsession);
    }

    public void setJobStatusToCancelled(Bjob job, Bsession bsession) throws Exception{
        // Status 2 is set whatever the current status is, and the next execution time is then set
        // from the job's own schedule fields.
        job.setStatus(new Long(2L));
        EPIMUtility.setJobNextExecutionTime(job);
        BjobAbort jobAbort = job.getBjobAbort();
        // The job must have an abort record. Its indicator is reset to 0 and stored before the job
        // itself.
        jobAbort.setAbortInd(new Long(0));
        storeJobAbort(jobAbort, bsession);
        storeJob(job, bsession);
    }
    
    private Bjob setJobDataToSpecialPopulation(Long jobId, String specialTag, String yesOrBegun, String specialFilenameTag, String filename, Bsession bsession) throws Exception {
    	Bjob job = getJob(jobId, bsession);
    	job = setJobDataToSpecialPopulation(job, specialTag, yesOrBegun, specialFilenameTag, filename, bsession);
    	return job;
    }

    private Bjob setJobDataToSpecialPopulation(Bjob job, String specialTag, String yesOrBegun, String specialFilenameTag, String filename, Bsession bsession) throws Exception {
        String additionalXmlData= null;
        // Additional data takes one of two forms. A string starting with "<Item>" is merged tag by
        // tag; anything else, including null, is read as a serialized JobXmlObj.
        if(job.getAdditionalXmlData()!=null && job.getAdditionalXmlData().startsWith("<Item>")) {
           HashMap<String, String> addHash = new HashMap<String, String>();
            addHash.put(specialTag, yesOrBegun);
            // The filename tag is written only in the "<Item>" form. The object form below never
            // records it.
            if (specialFilenameTag != null) {
        	    addHash.put(specialFilenameTag, filename);
            }
            additionalXmlData = StringUtils.constructAdditionalXmlDataFromStrings(job.getAdditionalXmlData(), addHash);
        } else {
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
            if(jobXmlObj!=null) {
                // These two tags have their own fields on JobXmlObj. Any other tag goes into its
                // data hash, which is created if missing.
                if(specialTag.equals("_SNAPSHOT_POPULATION")) {
                    jobXmlObj.set_SNAPSHOT_POPULATION(yesOrBegun);
                } else if(specialTag.equals("_VALIDATION")) {
                    jobXmlObj.set_VALIDATION(yesOrBegun);
                } else  {
                    HashMap<String, Object> dataHash = (HashMap<String, Object>)jobXmlObj.getDataHash();
                    if (dataHash == null) {
                        dataHash = new HashMap<String, Object>();
                    }
                    dataHash.put(specialTag, yesOrBegun);
                    jobXmlObj.setDataHash(dataHash);
                }
            } else {
                // When nothing could be read, a fresh object is built that holds only this tag.
                jobXmlObj = new JobXmlObj();
                HashMap<String, Object> dataHash = new HashMap<String, Object>();
                dataHash.put(specialTag, yesOrBegun);
                jobXmlObj.setDataHash(dataHash);
            }

            additionalXmlData = ObjectXmlConvertor.toXml(jobXmlObj);
        }
        job.setAdditionalXmlData(additionalXmlData);
        // The job is marked as batch and given status 100 before it is stored.
        job.setBatchInd(new Long(1));
        job.setStatus(new Long(100L));
        BjobAbort jobAbort = job.getBjobAbort();
        // The abort record is stored only when its indicator is not already 0, so no write happens
        // when nothing changes.
        if(jobAbort.getAbortInd() == null
                || jobAbort.getAbortInd().intValue() != 0) {
            jobAbort.setAbortInd(new Long(0));
            storeJobAbort(jobAbort, bsession);
        }
        storeJob(job, bsession);
        return job;
    }

    private Bjob setJobDataToFinishedSpecialPopulation(Long jobId, String specialTag, Bsession bsession) throws Exception {
        Bjob job = getJob(jobId, bsession);
        job = setJobDataToFinishedSpecialPopulation(job, specialTag, bsession);
        return job;
    }

    public Bjob setJobDataToFinishedSpecialPopulation(Bjob job, String specialTag, Bsession bsession) throws Exception {
        String additionalXmlData = null;
        // There is no null check here, unlike the start step, so the job must already carry
        // additional data.
        if(job.getAdditionalXmlData().startsWith("<Item>")) {
        	HashMap<String, String> addHash = new HashMap<String, String>();
            addHash.put(specialTag, "no");
            additionalXmlData = StringUtils.constructAdditionalXmlDataFromStrings(job.getAdditionalXmlData(), addHash);
        } else {
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
            if(jobXmlObj!=null) {
                if(specialTag.equals("_SNAPSHOT_POPULATION")) {
                    jobXmlObj.set_SNAPSHOT_POPULATION("no");
                } else if(specialTag.equals("_VALIDATION")) {
                    jobXmlObj.set_VALIDATION("no");
                    HashMap<String, Object> dataHash = (HashMap<String, Object>)jobXmlObj.getDataHash();
                    if (dataHash == null) {
                        dataHash = new HashMap<String, Object>();
                    }
                    dataHash.put(specialTag, "no");
                    jobXmlObj.setDataHash(dataHash);
                } else {
                    HashMap<String, Object> dataHash = (HashMap<String, Object>)jobXmlObj.getDataHash();
                    if (dataHash == null) {
                        dataHash = new HashMap<String, Object>();
                    }
                    dataHash.put(specialTag, "no");
                    jobXmlObj.setDataHash(dataHash);
                }
                additionalXmlData = ObjectXmlConvertor.toXml(jobXmlObj);
            }
        }
        job.setAdditionalXmlData(additionalXmlData);
        job.setBatchInd(new Long(1));
        storeJob(job, bsession);
        return job;
    }

    public void setJobToDone (Bjob job, Bsession bsession) throws Exception {
        setJobToDone(job, new Long(1), bsession);
    }

    public void setJobToDone (Bjob job, Long status, Bsession bsession) throws Exception {
    	// Captured before the job's time is cleared below, because the follow-up run is scheduled
    	// from this old time rather than from now.
    	Timestamp oldExecuteTime = job.getNextExecutionTime();
        getLogger().log(Level.INFO, "job id:" + job.getJobId());
        getLogger().log(Level.INFO, "job status: " + job.getStatus() + " ; new status: " + status);
        job.setStatus(status);
        job.setNextExecutionTime(null);
        // The job must have an abort record here as well.
        BjobAbort jobAbort = job.getBjobAbort();
        getLogger().log(Level.INFO, "job abort obj: " + jobAbort);
        if(jobAbort.getAbortInd() == null
                || jobAbort.getAbortInd().intValue() != 0) {
            jobAbort.setAbortInd(new Long(0));
            storeJobAbort(jobAbort, bsession);
        }
        storeJob(job, bsession);

        //check if this job is to move sync in objects to live system
        removeSyncInObjectsIfSimplifiedImport(job, bsession);

        //check if auto execute set to true - if yes, need to create new job with proper exectution time
        Bjob newJob = new Bjob();
        newJob.setNextExecutionTime(oldExecuteTime);
        newJob.setAutoExecuteInd(job.getAutoExecuteInd());
        newJob.setAutoInterval(job.getAutoInterval());
        // At this point only the old time, the auto-execute flag and the interval are set, so the
        // computed time depends on those alone. A null result means the job does not recur, and no
        // new job is stored.
        EPIMUtility.setJobNextExecutionTime(newJob);

        if (newJob.getNextExecutionTime() != null) {
            getLogger().log(Level.INFO, "Create a new job for job " + job.getJobId());
            //create a new job with diff exe time
            newJob.setJobId(null); //new job, need different ID
            newJob.setAutoSeedTime(job.getAutoSeedTime());
            newJob.setJobTypeCode(job.getJobTypeCode());
            // The follow-up starts at status 0, while the finished job keeps the status passed in.
            newJob.setStatus(new Long(0L));
            newJob.setCustRepositoryList(job.getCustRepositoryList());
            newJob.setUserId(job.getUserId());
            newJob.setAdditionalXmlData(job.getAdditionalXmlData());
            newJob.setAppserverJndi(job.getAppserverJndi());
            newJob.setBatchInd(job.getBatchInd());
            newJob.setBmasterRepository(job.getBmasterRepository());
            newJob.setBview(job.getBview());
            storeJob(newJob, bsession);
            getLogger().log(Level.INFO, "new exeTime for job " + newJob.getJobId() + " is " + newJob.getNextExecutionTime().toString());
        }
    }
}
