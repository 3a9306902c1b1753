/*
 * Holds per-job state for custom jobs in a shared table keyed by a caller-supplied job id: a
 * history record, a log writer, a string-keyed map of arbitrary objects, and an abort flag. A job
 * is registered with setCustomJobSetting, and the id-based methods then update counts and status
 * on the held history. flushHistory persists that history through HistoryFacade and keeps the
 * object it returns. Calls for an id with no entry return null or do nothing.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

public class CustomJobSetting {
    private static CustomJobSetting currentInstance = new CustomJobSetting();
    /**
     * Static table shared by the whole process. Hashtable synchronizes each individual access.
     */
    private static Hashtable<Long, CustomJobSetting.CustomJobSettingObj> CustomJobCache = new Hashtable<>();

    public static CustomJobSetting getInstance() {
        return currentInstance;
    }

    /**
     * Always builds a new entry and replaces any existing one for the id. That resets the abort
     * flag and drops any custom objects set after the earlier registration.
     */
    public synchronized void setCustomJobSetting(
            Long jobId, BjobHistory customJobHistory,
            PrintWriter logFileWriter, HashMap<String, Object> customObjectMap) {
        CustomJobSettingObj customJobSettingObj = new CustomJobSettingObj(
                customJobHistory, customObjectMap, logFileWriter);
        CustomJobCache.put(jobId, customJobSettingObj);
    }

    public synchronized void removeCustomJobSetting(Long jobId) {
        CustomJobCache.remove(jobId);
    }

    public synchronized void clear() {
        CustomJobCache.clear();
    }

    /**
     * Returns null for an unknown job, for a missing key and for a key stored with null. Callers
     * cannot distinguish these three cases.
     */
    public Object getCustomObject(Long jobId, String paramKey) {
        Object val = null;
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            val = customJobSettingObj.getCustomObj(paramKey);
        }
        return val;
    }

    /**
     * Returns val whether or not it was stored; an unregistered id drops the value without any
     * signal.
     */
    public synchronized Object setCustomObject(Long jobId, String paramKey, Object val) {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.setCustomObj(paramKey, val);
        }
        return val;
    }

    public BjobHistory getCustomJobHistory(Long jobId) {
        BjobHistory customJobHistory = null;
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobHistory = customJobSettingObj.getCustomJobHistory();
        }
        return customJobHistory;
    }

    public PrintWriter getLogFileWriter(Long jobId) {
        PrintWriter logFileWriter = null;
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            logFileWriter = customJobSettingObj.getLogFileWriter();
        }
        return logFileWriter;
    }

    public synchronized void updateStatus(Long jobId, Long status) throws CatalogException {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.updateStatus(status);
        }
    }

    /**
     * Sets the total rather than adding to it, unlike the processing and error counts.
     */
    public synchronized void updateTotalCount(Long jobId, long totalItems) throws CatalogException {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.updateTotalCount(totalItems);
        }
    }

    /**
     * Persists the held history and swaps in the stored object that the facade returns. Counts
     * added afterwards land on that returned object.
     */
    public synchronized void flushHistory(Long jobId, Bsession bsession) throws CatalogException {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.flushHistory(bsession);
        }
    }

    /**
     * Adds to the running processing total; see the inner method.
     */
    public synchronized void updateProcessingCount(Long jobId, long proccesedItems) {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.updateProcessingCount(proccesedItems);
        }
    }

    public synchronized void updateErrorCount(Long jobId, long proccesedItems) {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.updateErrorCount(proccesedItems);
        }
    }

    /**
     * Returns null when the id is unknown, otherwise the flag value.
     */
    public Boolean isAborted(Long jobId) {
        Boolean aborted = null;
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            aborted = new Boolean(customJobSettingObj.isAborted());
        }
        return aborted;
    }

    public void abort(Long jobId) {
        CustomJobSettingObj customJobSettingObj = CustomJobCache.get(jobId);
        if (customJobSettingObj != null) {
            customJobSettingObj.abort();
        }
    }

    private class CustomJobSettingObj {
        private BjobHistory customJobHistory;
        private HashMap<String, Object> customObjectMap;
        private PrintWriter logFileWriter;
        private boolean aborted = false;

        /**
         * Keeps the caller's map itself, so changes made through setCustomObj and changes made by
         * the caller are visible to each other. A null map is allowed and is created on first put.
         */
        public CustomJobSettingObj(BjobHistory customJobHistory, HashMap<String, Object> customObjectMap, PrintWriter logFileWriter) {
            this.customJobHistory = customJobHistory;
            this.logFileWriter = logFileWriter;
            this.customObjectMap = customObjectMap;
        }

        public PrintWriter getLogFileWriter() {
            return this.logFileWriter;
        }

        public BjobHistory getCustomJobHistory() {
            return this.customJobHistory;
        }

        public void updateTotalCount(long totalItems) throws CatalogException {
            this.customJobHistory.setTotalItems(new Long(totalItems));
        }

        public void flushHistory(Bsession bsession) throws CatalogException {
            if (this.customJobHistory != null) {
                // Skipped when no history was given at registration; otherwise the field is
                // replaced by what storeJobHistory returns.
                this.customJobHistory = HistoryFacade.getInstance().storeJobHistory(this.customJobHistory, bsession);
            }
        }

        public void updateProcessingCount(long proccesedItems) {
            // Null is counted as zero. Example: a stored count of 40 plus a call with 10 stores
            // 50.
            proccesedItems += this.customJobHistory.getProcessingCount() != null ? this.customJobHistory.getProcessingCount().longValue() : 0L;
            this.customJobHistory.setProcessingCount(new Long(proccesedItems));
        }

        public void updateErrorCount(long errorItems) {
            // Same accumulation as the processing count, applied to the item-error total.
            errorItems += this.customJobHistory.getNumItemErrors() != null ? this.customJobHistory.getNumItemErrors().longValue() : 0L;
            this.customJobHistory.setNumItemErrors(new Long(errorItems));
        }

        public void updateStatus(Long status) {
            this.customJobHistory.setStatus(status);
        }

        public boolean isAborted() {
            return this.aborted;
        }

        public void abort() {
            this.aborted = true;
        }

        /**
         * Creates the map lazily when the job was registered with null, so the first put after
         * such a registration still succeeds.
         */
        public void setCustomObj(String key, Object value) {
            if (this.customObjectMap == null) {
                this.customObjectMap = new HashMap<>();
            }
            this.customObjectMap.put(key, value);
        }

        public Object getCustomObj(String key) {
            Object value = null;
            if (this.customObjectMap != null) {
                value = this.customObjectMap.get(key);
            }
            return value;
        }
    }
}
