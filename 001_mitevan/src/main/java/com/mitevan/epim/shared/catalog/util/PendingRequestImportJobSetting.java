/*
 * Keeps per-job state for running pending-request imports in one process-wide table keyed by job
 * id, reached through a single shared instance. A job is registered once with its history record,
 * repository object, attribute maps, log writer and reader. Later calls look the entry up by id to
 * read those objects, write counters and status into the history record, or raise an abort flag
 * that the worker has to poll. Entries stay until removed by id or cleared all at once, and the
 * update methods need the job registered first.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

public class PendingRequestImportJobSetting {

    /**
     * Created eagerly; every method works on the static cache, so all callers share the same job
     * table.
     */
    private static PendingRequestImportJobSetting currentInstance = new PendingRequestImportJobSetting();

    /**
     * Maps job id to per-job state. Hashtable locks each single call, and the synchronized methods
     * add a lock on the singleton around their lookup-then-act steps; the unsynchronized getters
     * rely only on Hashtable's own locking.
     */
    private static Hashtable<Long, PendingRequestImportJobSettingObj> pendingRequestImportJobCache = new Hashtable<>();

    public static PendingRequestImportJobSetting getInstance() {
        return currentInstance;
    }

    /**
     * Registers a job only if its id is absent: a second call with the same id keeps the first
     * entry, including its writer and reader, and drops the new arguments. A null jobId makes the
     * Hashtable lookup throw NullPointerException.
     */
    public synchronized void setPendingRequestImportJobSetting(
            Long jobId,
            BjobHistory pendingRequestImportHistoryVO,
            MasterRepositoryObject masterRepositoryObject,
            HashMap<Long, BformatAttr> primaryKeyMap,
            HashMap<String, BformatAttr> formatAttrNameIdMap,
            PrintWriter logFileWriter,
            BufferedReader bufferedReader) {
        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);

        if (pendingRequestImportJobSettingObj == null) {
            pendingRequestImportJobSettingObj = new PendingRequestImportJobSettingObj(
                    pendingRequestImportHistoryVO,
                    masterRepositoryObject,
                    primaryKeyMap,
                    formatAttrNameIdMap,
                    logFileWriter,
                    bufferedReader);
            PendingRequestImportJobSetting.pendingRequestImportJobCache.put(jobId,
                    pendingRequestImportJobSettingObj);
        }
    }

    /**
     * Removing an unknown id does nothing; only the reference is dropped, and the writer and
     * reader are not closed here.
     */
    public synchronized void removePendingRequestImportJobSetting(Long jobId) {
        PendingRequestImportJobSetting.pendingRequestImportJobCache.remove(jobId);
    }

    /**
     * Drops every job's entry at once, again without closing any writer or reader.
     */
    public synchronized void clear() {
        PendingRequestImportJobSetting.pendingRequestImportJobCache.clear();
    }

    /**
     * Returns the stored history record itself, so values written by the update methods show
     * through it; returns null for an unregistered job.
     */
    public BjobHistory getPendingRequestImportHistoryVO(Long jobId) {
        BjobHistory pendingRequestImportHistoryVO = null;

        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);

        if (pendingRequestImportJobSettingObj != null) {
            pendingRequestImportHistoryVO = pendingRequestImportJobSettingObj
                    .getPendingRequestImportHistoryVO();
        }
        return pendingRequestImportHistoryVO;
    }

    /**
     * Returns the writer given at registration, or null when the job is unknown, so callers must
     * check before logging.
     */
    public PrintWriter getLogFileWriter(Long jobId) {
        PrintWriter logFileWriter = null;

        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);

        if (pendingRequestImportJobSettingObj != null) {
            logFileWriter = pendingRequestImportJobSettingObj.getLogFileWriter();
        }
        return logFileWriter;
    }

    public BufferedReader getBufferedReader(Long jobId) {
        BufferedReader bufferedReader = null;

        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);

        if (pendingRequestImportJobSettingObj != null) {
            bufferedReader = pendingRequestImportJobSettingObj.getBufferedReader();
        }
        return bufferedReader;
    }

    /**
     * The job must be registered: for an unknown id the lookup returns null and the next line
     * throws NullPointerException. The same holds for the other three update methods.
     */
    public synchronized void updateImportHistoryProcessingCount(Long jobId,
            long processedItems) {
        PendingRequestImportJobSettingObj importJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        importJobSettingObj.updateImportHistoryProcessingCount(processedItems);
    }

    public synchronized void updateImportHistoryStatus(Long jobId, long status) {
        PendingRequestImportJobSettingObj importJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        importJobSettingObj.updateImportHistoryStatus(status);
    }

    public synchronized void updateImportHistoryTotalItems(Long jobId, long totalItems) {
        PendingRequestImportJobSettingObj importJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        importJobSettingObj.updateImportHistoryTotalItems(totalItems);
    }

    /**
     * Example: updateImportHistoryCounts(id, 5, 1, 3, 0, 2, 0, 0) sets inserts 5, errors 1, item
     * updates 3, item errors 0, attribute updates 2, attribute errors 0 and deletes 0 on the
     * history record.
     */
    public synchronized void updateImportHistoryCounts(Long jobId, long numInserts, long numErrors,
            long numItems, long numItemErrors, long numAttrs, long numAttrError, long numDeletes) {
        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);

        pendingRequestImportJobSettingObj.updatePendingRequestImportHistoryCounts(numInserts,
                numErrors,
                numItems,
                numItemErrors,
                numAttrs,
                numAttrError,
                numDeletes);
    }

    /**
     * Three-way result: null for an unregistered job, otherwise the entry's flag, so callers can
     * tell an unknown job from one that is still running.
     */
    public synchronized Boolean isAborted(Long jobId) {
        Boolean aborted = null;
        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        if (pendingRequestImportJobSettingObj != null) {
            aborted = new Boolean(pendingRequestImportJobSettingObj.isAborted());
        }
        return aborted;
    }

    /**
     * Only sets the flag; nothing here stops the import, so the worker has to check isAborted. An
     * unknown id is ignored, and once set the flag stays true until the entry is removed.
     */
    public synchronized void abort(Long jobId) {
        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        if (pendingRequestImportJobSettingObj != null) {
            pendingRequestImportJobSettingObj.abort();
        }
    }

    /**
     * Unlike the other getters, returns a fresh empty map for an unregistered job so callers can
     * iterate without a null check; for a registered job it returns the stored map itself, which
     * is null if null was registered.
     */
    public HashMap<Long, BformatAttr> getPrimaryKeyMap(Long jobId) {
        HashMap<Long, BformatAttr> primaryKeyMap = new HashMap<>();
        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        if (pendingRequestImportJobSettingObj != null) {
            primaryKeyMap = pendingRequestImportJobSettingObj.getPrimaryKeyMap();
        }
        return primaryKeyMap;
    }

    /**
     * Same rule as getPrimaryKeyMap: empty map when the job is unknown, the stored map otherwise.
     */
    public HashMap<String, BformatAttr> getFormatAttrNameMap(Long jobId) {
        HashMap<String, BformatAttr> formatAttrNameMap = new HashMap<>();
        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);
        if (pendingRequestImportJobSettingObj != null) {
            formatAttrNameMap = pendingRequestImportJobSettingObj.getFormatAttrNameMap();
        }
        return formatAttrNameMap;
    }

    public MasterRepositoryObject getMasterRepositoryObject(Long jobId) {
        MasterRepositoryObject masterRepositoryObject = null;

        PendingRequestImportJobSettingObj pendingRequestImportJobSettingObj = PendingRequestImportJobSetting.pendingRequestImportJobCache
                .get(jobId);

        if (pendingRequestImportJobSettingObj != null) {
            masterRepositoryObject = pendingRequestImportJobSettingObj.getMasterRepositoryObject();
        }
        return masterRepositoryObject;
    }

    /**
     * Per-job holder. The constructor sets every field; the outer class uses only its getters,
     * update methods and abort, never its setters.
     */
    private class PendingRequestImportJobSettingObj {

        private BjobHistory pendingRequestImportHistoryVO;

        private PrintWriter logFileWriter;

        private HashMap<Long, BformatAttr> primaryKeyMap;

        private HashMap<String, BformatAttr> formatAttrNameMap;

        private MasterRepositoryObject masterRepositoryObject;

        private BufferedReader bufferedReader;

        /**
         * Starts false and only abort() changes it, always to true.
         */
        private boolean aborted = false;

        public PendingRequestImportJobSettingObj(
                BjobHistory pendingRequestImportHistoryVO,
                MasterRepositoryObject masterRepositoryObject,
                HashMap<Long, BformatAttr> primaryKeyMap,
                HashMap<String, BformatAttr> formatAttrNameMap,
                PrintWriter logFileWriter,
                BufferedReader bufferedReader) {
            this.pendingRequestImportHistoryVO = pendingRequestImportHistoryVO;
            this.logFileWriter = logFileWriter;
            this.primaryKeyMap = primaryKeyMap;
            this.formatAttrNameMap = formatAttrNameMap;
            this.masterRepositoryObject = masterRepositoryObject;
            this.bufferedReader = bufferedReader;
        }

        /**
         * Each update writes directly into the shared history record, boxing the primitive into a
         * Long.
         */
        public void updateImportHistoryProcessingCount(long processedItems) {
            pendingRequestImportHistoryVO.setProcessingCount(new Long(processedItems));
        }

        public void updateImportHistoryStatus(long status) {
            pendingRequestImportHistoryVO.setStatus(new Long(status));
        }

        public void updateImportHistoryTotalItems(long totalItems) {
            pendingRequestImportHistoryVO.setTotalItems(new Long(totalItems));
        }

        /**
         * numItems goes to the item-update count and numAttrs to the attribute-update count; the
         * other five arguments map to setters of matching names.
         */
        public void updatePendingRequestImportHistoryCounts(long numInserts, long numErrors,
                long numItems, long numItemErrors, long numAttrs, long numAttrError, long numDeletes) {

            pendingRequestImportHistoryVO.setNumInserts(new Long(numInserts));
            pendingRequestImportHistoryVO.setNumErrors(new Long(numErrors));
            pendingRequestImportHistoryVO.setNumItemUpdates(new Long(numItems));
            pendingRequestImportHistoryVO.setNumItemErrors(new Long(numItemErrors));
            pendingRequestImportHistoryVO.setNumAttrUpdates(new Long(numAttrs));
            pendingRequestImportHistoryVO.setNumAttrErrors(new Long(numAttrError));
            pendingRequestImportHistoryVO.setNumDeletes(new Long(numDeletes));

        }

        public PrintWriter getLogFileWriter() {
            return logFileWriter;
        }

        public void setLogFileWriter(PrintWriter logFileWriter) {
            this.logFileWriter = logFileWriter;
        }

        public BufferedReader getBufferedReader() {
            return bufferedReader;
        }

        public void setBufferedReader(BufferedReader bufferedReader) {
            this.bufferedReader = bufferedReader;
        }

        public MasterRepositoryObject getMasterRepositoryObject() {
            return masterRepositoryObject;
        }

        public void setMasterRepositoryObject(MasterRepositoryObject masterRepositoryObject) {
            this.masterRepositoryObject = masterRepositoryObject;
        }

        public BjobHistory getPendingRequestImportHistoryVO() {
            return pendingRequestImportHistoryVO;
        }

        public void setPendingRequestImportHistoryVO(BjobHistory pendingRequestImportHistoryVO) {
            this.pendingRequestImportHistoryVO = pendingRequestImportHistoryVO;
        }

        public HashMap<Long, BformatAttr> getPrimaryKeyMap() {
            return primaryKeyMap;
        }

        public void setPrimaryKeyMap(HashMap<Long, BformatAttr> primaryKeyMap) {
            this.primaryKeyMap = primaryKeyMap;
        }

        public HashMap<String, BformatAttr> getFormatAttrNameMap() {
            return formatAttrNameMap;
        }

        public void setFormatAttrNameMap(HashMap<String, BformatAttr> formatAttrNameMap) {
            this.formatAttrNameMap = formatAttrNameMap;
        }

        public boolean isAborted() {
            return aborted;
        }

        public void abort() {
            aborted = true;
        }

    }
}
