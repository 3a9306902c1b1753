/*
 * Keeps per-job working state in one process-wide table keyed by job id, so the steps of a job can
 * share its history record, log writer, repository and hierarchy objects, format attributes, level
 * map and abort/error flags without passing them through every call. A job is registered once with
 * setCreateCodeSetJobSetting, and then the id-based getters and setters read and write that entry.
 * Before registration, or after removeJobSetting or clear, getters return null and setters do
 * nothing. Counters are added into the held history record in place, so the record always shows
 * the running totals.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.TreeMap;

public class CreateCodeSetJobSetting  {
    /**
     * Created eagerly when the class loads; every caller gets this same instance from getInstance.
     */
    private static CreateCodeSetJobSetting currentInstance = new CreateCodeSetJobSetting();
    /**
     * Static, so the table is shared by the whole process rather than by one instance. Hashtable
     * makes each single get, put or remove synchronized even in the methods that are not.
     */
    private static Hashtable<Long, CreateCodeSetJobSetting.CreateCodeSetJobSettingObj> jobCache = new Hashtable<>();

    public static CreateCodeSetJobSetting getInstance() {
        return currentInstance;
    }

    /**
     * Registers a job, or refreshes an existing one. The key is the job id taken from the
     * history's job, so later calls must pass that same id to reach this entry.
     */
    public synchronized void setCreateCodeSetJobSetting(
            BjobHistory jobHistoryVO, PrintWriter logFileWriter,
            MasterRepositoryObject masterRep) {
        Long jobId = jobHistoryVO.getBjob().getJobId();
        CreateCodeSetJobSettingObj createCodeSetJobSettingObj = jobCache.get(jobId);
        if (createCodeSetJobSettingObj == null) {
            createCodeSetJobSettingObj = new CreateCodeSetJobSettingObj(
                    jobHistoryVO, logFileWriter, masterRep);
            jobCache.put(jobId, createCodeSetJobSettingObj);
        } else {
            // On a repeat call for an id already cached, only the repository object is replaced.
            // The history record, log writer, flags and every hierarchy value from earlier calls
            // are kept.
            createCodeSetJobSettingObj.setRepObj(masterRep);
        }
    }

    /**
     * Drops the job's entry; afterwards its getters return null and its setters are ignored.
     */
    public synchronized void removeJobSetting(Long jobId) {
        jobCache.remove(jobId);
    }

    public synchronized void clear() {
        jobCache.clear();
    }

    /**
     * Each getter below looks up the entry and returns null when the id is not registered. Callers
     * cannot tell that case apart from a registered job whose field is still null.
     */
    public BjobHistory getJobHistoryVO(Long jobId) {
        BjobHistory jobHistoryVO = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobHistoryVO = jobSettingObj.getJobHistoryVO();
        }
        return jobHistoryVO;
    }

    public MasterRepositoryObject getRepObj(Long jobId) {
        MasterRepositoryObject repObj = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            repObj = jobSettingObj.getRepObj();
        }
        return repObj;
    }

    public MasterDetailObject getHierarchyRepoDetailObj(Long jobId) {
        MasterDetailObject repoDetailObj = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            repoDetailObj = jobSettingObj.getHierarchyRepoDetailObj();
        }
        return repoDetailObj;
    }

    /**
     * Each setter below silently does nothing when the id is not registered, so
     * setCreateCodeSetJobSetting has to run first or the value is lost.
     */
    public void setHierarchyRepoDetailObj(Long jobId, MasterDetailObject repoDetailObj) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchyRepoDetailObj(repoDetailObj);
        }
    }

    public BcodeSet getCodeSet(Long jobId) {
        BcodeSet codeSet = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            codeSet = jobSettingObj.getCodeSet();
        }
        return codeSet;
    }

    public void setCodeSet(Long jobId, BcodeSet codeSet) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setCodeSet(codeSet);
        }
    }

    public MasterRepositoryObject getHierarchyRepoObj(Long jobId) {
        MasterRepositoryObject repObj = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            repObj = jobSettingObj.getHierarchyRepoObj();
        }
        return repObj;
    }

    public void setHierarchyRepObj(Long jobId, MasterRepositoryObject repObj) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchyRepoObj(repObj);
        }
    }

    public BformatAttr getHierarchyNameAttr(Long jobId) {
        BformatAttr fmtAttr = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            fmtAttr = jobSettingObj.getHierarchyNameAttr();
        }
        return fmtAttr;
    }

    public void setHierarchyNameAttr(Long jobId, BformatAttr fmtAttr) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchyNameAttr(fmtAttr);
        }
    }

    public BformatAttr getHierarchyNodeAttr(Long jobId) {
        BformatAttr fmtAttr = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            fmtAttr = jobSettingObj.getHierarchyNodeAttr();
        }
        return fmtAttr;
    }

    public void setHierarchyNodeAttr(Long jobId, BformatAttr fmtAttr) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchyNodeAttr(fmtAttr);
        }
    }

    public BformatAttr getHierarchyProdIdAttr(Long jobId) {
        BformatAttr fmtAttr = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            fmtAttr = jobSettingObj.getHierarchyProdIdAttr();
        }
        return fmtAttr;
    }

    public void setHierarchyProdIdAttr(Long jobId, BformatAttr fmtAttr) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchyProdIdAttr(fmtAttr);
        }
    }

    public BformatAttr getHierarchySeqNumAttr(Long jobId) {
        BformatAttr fmtAttr = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            fmtAttr = jobSettingObj.getHierarchySeqNumAttr();
        }
        return fmtAttr;
    }

    public void setHierarchySeqNumAttr(Long jobId, BformatAttr fmtAttr) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchySeqNumAttr(fmtAttr);
        }
    }

    /**
     * Returns the cached TreeMap itself, not a copy, so changes the caller makes to it show up for
     * every later reader of this job. Its levels iterate in ascending key order.
     */
    public TreeMap<Long, BcodeSetLevel> getLevelMap(Long jobId) {
        TreeMap<Long, BcodeSetLevel> levelMap = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            levelMap = jobSettingObj.getLevelMap();
        }
        return levelMap;
    }

    public BlinkRelationship getHierarchyLink(Long jobId) {
        BlinkRelationship hierarchyLink = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            hierarchyLink = jobSettingObj.getHierarchyLink();
        }
        return hierarchyLink;
    }

    public void setHierarchyLink(Long jobId, BlinkRelationship hierarchyLink) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setHierarchyLink(hierarchyLink);
        }
    }

    public PrintWriter getLogFileWriter(Long jobId) {
        PrintWriter logFileWriter = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            logFileWriter = jobSettingObj.getLogFileWriter();
        }
        return logFileWriter;
    }

    /**
     * Adds the given per-batch deltas to the totals already held in the job's history; see the
     * inner method for how nulls are handled.
     */
    public synchronized void updateSyncInHistoryCount(Long jobId, int proccesedItems, int numInserts, int numUpdates, int numDeletes, int numRejects) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.updateSyncInHistoryCount(proccesedItems, numInserts, numUpdates, numDeletes, numRejects);
        }
    }

    /**
     * Replaces the error total with numErrors instead of adding to it. This also overwrites the
     * value that updateSyncInHistoryCount accumulates from rejects.
     */
    public synchronized void updateSyncInHistoryErrorCount(Long jobId, int numErrors) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.updateSyncInHistoryErrorCount(numErrors);
        }
    }

    /**
     * Returns null for an unknown id and TRUE or FALSE otherwise, so callers testing with
     * booleanValue() need the job to be registered.
     */
    public synchronized Boolean isAborted(Long jobId) {
        Boolean aborted = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            aborted = new Boolean(jobSettingObj.isAborted());
        }
        return aborted;
    }

    /**
     * Same three-way result as isAborted, but for the error flag.
     */
    public synchronized Boolean isInError(Long jobId) {
        Boolean aborted = null;
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            aborted = new Boolean(jobSettingObj.isInError());
        }
        return aborted;
    }

    /**
     * Sets the abort flag for good; nothing here clears it. Re-registering the same id keeps the
     * existing entry, so the flag stays set until the entry is removed.
     */
    public synchronized void abort(Long jobId) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.abort();
        }
    }

    /**
     * Like abort, this flag is one-way while the entry exists.
     */
    public synchronized void inError(Long jobId) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.inError();
        }
    }

    /**
     * Changes the status on the held history object itself and stores that same object back. The
     * entry must already hold a history, because it is dereferenced without a null check.
     */
    public void setHistoryObjStatus(Long jobId, Long status) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            BjobHistory history = jobSettingObj.getJobHistoryVO();
            history.setStatus(status);
            jobSettingObj.setJobHistoryVO(history);
        }
    }

    /**
     * Replaces the whole history object. Later count updates then add onto the counts of the new
     * object.
     */
    public void setHistoryObj(Long jobId, BjobHistory history) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setJobHistoryVO(history);
        }
    }

    public void setLevelMap(Long jobId, TreeMap<Long, BcodeSetLevel> levelMap) {
        CreateCodeSetJobSettingObj jobSettingObj = jobCache.get(jobId);
        if (jobSettingObj != null) {
            jobSettingObj.setLevelMap(levelMap);
        }
    }

    /**
     * Per-job bundle of state. It is a non-static inner class, so each instance also keeps a
     * reference to the singleton.
     */
    private class CreateCodeSetJobSettingObj {
        private BjobHistory jobHistoryVO;
        private PrintWriter logFileWriter;
        /**
         * The main repository object. It is the only field a repeat registration changes.
         */
        private MasterRepositoryObject repObj;
        private MasterDetailObject hierarchyRepoDetailObj;
        private MasterRepositoryObject hierarchyRepoObj;
        private BlinkRelationship hierarchyLink;
        private BformatAttr hierarchyNameAttr;
        private BformatAttr hierarchyNodeAttr;
        private BformatAttr hierarchyProdIdAttr;
        private BformatAttr hierarchySeqNumAttr;
        /**
         * Level objects keyed by a Long; stays null until setLevelMap is called.
         */
        private TreeMap<Long, BcodeSetLevel> levelMap = null;
        BcodeSet codeSet = null;
        /**
         * Both flags start false and can only be set to true.
         */
        private boolean aborted = false;
        private boolean inError = false;

        /**
         * Only the history, log writer and repository are set here. Every hierarchy field, the
         * level map and the code set remain null until their setters run.
         */
        public CreateCodeSetJobSettingObj(BjobHistory jobHistoryVO, PrintWriter logFileWriter, MasterRepositoryObject repObj) {
            this.jobHistoryVO = jobHistoryVO;
            this.logFileWriter = logFileWriter;
            this.repObj = repObj;
        }

        public BformatAttr getHierarchyNameAttr() {
            return this.hierarchyNameAttr;
        }

        public void setHierarchyNameAttr(BformatAttr hierarchyNameAttr) {
            this.hierarchyNameAttr = hierarchyNameAttr;
        }

        public BformatAttr getHierarchyNodeAttr() {
            return this.hierarchyNodeAttr;
        }

        public void setHierarchyNodeAttr(BformatAttr hierarchyNodeAttr) {
            this.hierarchyNodeAttr = hierarchyNodeAttr;
        }

        public BformatAttr getHierarchyProdIdAttr() {
            return this.hierarchyProdIdAttr;
        }

        public void setHierarchyProdIdAttr(BformatAttr hierarchyProdIdAttr) {
            this.hierarchyProdIdAttr = hierarchyProdIdAttr;
        }

        public BformatAttr getHierarchySeqNumAttr() {
            return this.hierarchySeqNumAttr;
        }

        public void setHierarchySeqNumAttr(BformatAttr hierarchySeqNumAttr) {
            this.hierarchySeqNumAttr = hierarchySeqNumAttr;
        }

        public TreeMap<Long, BcodeSetLevel> getLevelMap() {
            return this.levelMap;
        }

        public void setLevelMap(TreeMap<Long, BcodeSetLevel> levelMap) {
            this.levelMap = levelMap;
        }

        public BlinkRelationship getHierarchyLink() {
            return this.hierarchyLink;
        }

        public void setHierarchyLink(BlinkRelationship hierarchyLink) {
            this.hierarchyLink = hierarchyLink;
        }

        public boolean isAborted() {
            return this.aborted;
        }

        public boolean isInError() {
            return this.inError;
        }

        public void abort() {
            this.aborted = true;
        }

        public void inError() {
            this.inError = true;
        }

        public MasterRepositoryObject getRepObj() {
            return this.repObj;
        }

        public void setRepObj(MasterRepositoryObject repObj) {
            this.repObj = repObj;
        }

        public MasterDetailObject getHierarchyRepoDetailObj() {
            return this.hierarchyRepoDetailObj;
        }

        public void setHierarchyRepoDetailObj(MasterDetailObject hierarchyRepoDetailObj) {
            this.hierarchyRepoDetailObj = hierarchyRepoDetailObj;
        }

        public MasterRepositoryObject getHierarchyRepoObj() {
            return this.hierarchyRepoObj;
        }

        public void setHierarchyRepoObj(MasterRepositoryObject hierarchyRepoObj) {
            this.hierarchyRepoObj = hierarchyRepoObj;
        }

        public PrintWriter getLogFileWriter() {
            return this.logFileWriter;
        }

        public void setLogFileWriter(PrintWriter logFileWriter) {
            this.logFileWriter = logFileWriter;
        }

        public BjobHistory getJobHistoryVO() {
            return this.jobHistoryVO;
        }

        public void setJobHistoryVO(BjobHistory jobHistoryVO) {
            this.jobHistoryVO = jobHistoryVO;
        }

        public BcodeSet getCodeSet() {
            return this.codeSet;
        }

        public void setCodeSet(BcodeSet codeSet) {
            this.codeSet = codeSet;
        }

        /**
         * Turns the deltas into totals by adding each existing history value, with null counted as
         * zero, then writes all five back as Long. Example: processing count 10 and inserts null,
         * called with processed 5 and inserts 3, leaves processing count 15 and inserts 3.
         */
        public void updateSyncInHistoryCount(long proccesedItems, int numInserts, int numUpdates, int numDeletes, int numRejects) {
            proccesedItems += this.jobHistoryVO.getProcessingCount() != null ? this.jobHistoryVO.getProcessingCount().longValue() : 0L;
            numInserts += this.jobHistoryVO.getNumInserts() != null ? this.jobHistoryVO.getNumInserts().intValue() : 0;
            numUpdates += this.jobHistoryVO.getNumUpdates() != null ? this.jobHistoryVO.getNumUpdates().intValue() : 0;
            numDeletes += this.jobHistoryVO.getNumDeletes() != null ? this.jobHistoryVO.getNumDeletes().intValue() : 0;
            // Rejects accumulate into the item-error count, because the history has no separate
            // reject counter here.
            numRejects += this.jobHistoryVO.getNumItemErrors() != null ? this.jobHistoryVO.getNumItemErrors().intValue() : 0;
            this.jobHistoryVO.setProcessingCount(new Long(proccesedItems));
            this.jobHistoryVO.setNumInserts(new Long(numInserts));
            this.jobHistoryVO.setNumUpdates(new Long(numUpdates));
            this.jobHistoryVO.setNumDeletes(new Long(numDeletes));
            this.jobHistoryVO.setNumItemErrors(new Long(numRejects));
        }

        /**
         * Overwrites rather than accumulates; the value passed is the new total.
         */
        public void updateSyncInHistoryErrorCount(int numErrors) {
            this.jobHistoryVO.setNumItemErrors(new Long(numErrors));
        }
    }
}
