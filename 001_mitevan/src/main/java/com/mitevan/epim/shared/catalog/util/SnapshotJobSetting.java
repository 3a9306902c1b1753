/*
 * Keeps per-job settings for running snapshot jobs in one process-wide registry, so code that has
 * only a job id can reach that job's Hibernate session, history record, log writer, mapping lists
 * and view columns. A caller registers a job with setSnapshotJobSetting, reads or updates it by id
 * while the job runs, and drops it with removeSnapshotJobSetting or clear. Each entry is a
 * SnapshotJobSettingObj held in a static Hashtable. Every lookup that finds no entry does nothing
 * or returns null. The one exception is getDynamicAttrMap, which returns an empty map instead.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.hibernate.Session;

public class SnapshotJobSetting {
    /**
     * Built once in the static block and never reassigned, so getInstance always returns the same
     * object.
     */
    private static SnapshotJobSetting currentInstance;
    /**
     * Keyed by job id. Hashtable locks each single get, put or remove, so the unsynchronized
     * getters below still see whole entries. Hashtable throws NullPointerException on a null key,
     * so every method here needs a non-null jobId.
     */
    private static Hashtable<Long,SnapshotJobSettingObj> SnapshotJobCache =  new Hashtable<Long, SnapshotJobSettingObj>();

    static{
        currentInstance = new SnapshotJobSetting();
    }

    public static SnapshotJobSetting getInstance(){
        return currentInstance;
    }

    /**
     * Always builds a fresh holder and replaces any entry already stored under jobId. A
     * re-registered job therefore starts again with aborted false and no dynamic attribute map.
     */
    public synchronized void setSnapshotJobSetting(Long jobId, BjobHistory snapshotHistoryVO, MasterDetailObject masterDetailObject, Session session, ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList , boolean firstTimeSyncIn, List<BviewColumn> viewCols, PrintWriter logFileWriter, ArrayList<BrepositoryFmtAttrMapping> nonSnapFmtAttrMappingList) {
        SnapshotJobSettingObj snapJobSettingObj = new SnapshotJobSettingObj(snapshotHistoryVO, masterDetailObject, session, snapshotFmtAttrMappingList, firstTimeSyncIn, viewCols, logFileWriter, nonSnapFmtAttrMappingList);
        SnapshotJobCache.put(jobId,snapJobSettingObj);
    }

    /**
     * Removing an id that has no entry has no effect.
     */
    public synchronized void removeSnapshotJobSetting(Long jobId){
        SnapshotJobCache.remove(jobId);
    }

    public synchronized void clear(){
        SnapshotJobCache.clear();
    }

    /**
     * Like the other getters below, this returns null when jobId has no entry, so null can mean
     * either an unknown job or a stored null value.
     */
    public MasterDetailObject getMasterDetailObject(Long jobId) {
        MasterDetailObject masterDetailObject = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            masterDetailObject = snapJobSettingObj.getMasterDetailObject();
        }
        return masterDetailObject;
    }

    public List<BviewColumn> getViewCols(Long jobId) {
        List<BviewColumn> cols = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            cols = snapJobSettingObj.getViewCols();
        }
        return cols;
    }

    public Session getSession(Long jobId){
        Session session = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            session = snapJobSettingObj.getSession();
        }
        return session;
    }

    public ArrayList<BrepositoryFmtAttrMapping> getSnapshotFmtAttrMappingList(Long jobId) {
        ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            snapshotFmtAttrMappingList = snapJobSettingObj.getSnapshotFmtAttrMappingList();
        }
        return snapshotFmtAttrMappingList;
    }

    public BjobHistory getSnapshotHistoryVO(Long jobId){
        BjobHistory SnapshotHistoryVO = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            SnapshotHistoryVO = snapJobSettingObj.getSnapshotHistoryVO();
        }
        return SnapshotHistoryVO;
    }

    public PrintWriter getLogFileWriter(Long jobId){
        PrintWriter logFileWriter= null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            logFileWriter = snapJobSettingObj.getLogFileWriter();
        }
        return logFileWriter;
    }

    /**
     * Synchronized on the singleton, so two calls for the same job cannot interleave their
     * read-add-write of the history counts.
     */
    public synchronized void updateSnapshotHistoryCount(Long jobId,long proccesedItems){
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            snapJobSettingObj.updateSnapshotHistoryCount(proccesedItems);
         }
    }

    /**
     * Returns null rather than false when the job is not registered, so callers can tell an
     * unknown job from one still running.
     */
    public Boolean isAborted(Long jobId){
        Boolean aborted = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            aborted = new Boolean(snapJobSettingObj.isAborted());
        }
        return aborted;
    }

    /**
     * Wraps the stored primitive, so the result is null only when jobId has no entry.
     */
    public Boolean getFirstTimeSyncIn(Long jobId){
        Boolean firstTimeSyncIn = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            firstTimeSyncIn = new Boolean(snapJobSettingObj.getFirstTimeSyncIn());
        }
        return firstTimeSyncIn;
    }

    /**
     * The flag set here stays true for as long as the entry exists. Only a new
     * setSnapshotJobSetting call for the same id or removal of the entry clears it.
     */
    public void abort(Long jobId){
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            snapJobSettingObj.abort();
        }
    }

    public ArrayList<BrepositoryFmtAttrMapping> getNonSnapFmtAttrMappingList(Long jobId){
        ArrayList<BrepositoryFmtAttrMapping> answer = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            answer = snapJobSettingObj.getNonSnapFmtAttrMappingList();
        }
        return answer;
    }

    /**
     * Does nothing when the job is not registered; it never creates an entry.
     */
    public void setNonSnapFmtAttrMappingList(Long jobId, ArrayList<BrepositoryFmtAttrMapping> val){
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            snapJobSettingObj.setNonSnapFmtAttrMappingList(val);
            SnapshotJobCache.put(jobId, snapJobSettingObj);
         }
    }

    /**
     * When a map is stored, returns that same map, so changes to it change the job's map.
     * Otherwise it returns a new empty map that is not stored, and changes to it are kept only if
     * it is passed to setDynamicAttrMap.
     */
    public Hashtable<String, ArrayList<String>> getDynamicAttrMap(Long jobId){
        Hashtable<String, ArrayList<String>> answer = null;
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            answer = snapJobSettingObj.getDynamicAttrMap();
        }
        if(answer == null){
            answer = new Hashtable<String,ArrayList<String>>();
        }
        return answer;
    }

    /**
     * Merges into the stored map rather than replacing it. Keys in val overwrite, and other keys
     * stay. Example: stored {a:[x]} merged with {a:[y], b:[z]} gives {a:[y], b:[z]}. When nothing
     * is stored yet, a new map is created and stored. Does nothing when the job is not registered.
     */
    public void setDynamicAttrMap(Long jobId, Hashtable<String, ArrayList<String>> val){
        SnapshotJobSettingObj snapJobSettingObj = SnapshotJobCache.get(jobId);
        if (snapJobSettingObj != null){
            Hashtable<String,ArrayList<String>> oldDynAttrMap = snapJobSettingObj.getDynamicAttrMap();
            if(oldDynAttrMap == null){
                oldDynAttrMap = new Hashtable<String,ArrayList<String>>();
            }
            oldDynAttrMap.putAll(val);
            snapJobSettingObj.setDynamicAttrMap(oldDynAttrMap);
            SnapshotJobCache.put(jobId, snapJobSettingObj);
         }
    }


    /**
     * Holds the state of one job. Only aborted, nonSnapFmtAttrMappingList, dynamicAttrMap and the
     * counts inside the history record change after construction. The other fields keep the
     * references passed in.
     */
    private class SnapshotJobSettingObj{
        private BjobHistory SnapshotHistoryVO;
        private MasterDetailObject masterDetailObject;
        private Session session;
        private PrintWriter logFileWriter;
        private ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList;
        private ArrayList<BrepositoryFmtAttrMapping> nonSnapFmtAttrMappingList = null;
        private boolean aborted = false;
        private boolean firstTimeSyncIn;
        private List<BviewColumn> viewCols;
        /**
         * Stays null until the outer setDynamicAttrMap first stores a map.
         */
        private Hashtable<String,ArrayList<String>> dynamicAttrMap = null;

        public SnapshotJobSettingObj(BjobHistory SnapshotHistoryVO, MasterDetailObject masterDetailObject, Session session, ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, boolean firstTimeSyncIn, List<BviewColumn> viewCols, PrintWriter logFileWriter, ArrayList<BrepositoryFmtAttrMapping> nonSnapFmtAttrMappingList) {
            this.SnapshotHistoryVO = SnapshotHistoryVO;
            this.masterDetailObject = masterDetailObject;
            this.session = session;
            this.snapshotFmtAttrMappingList = snapshotFmtAttrMappingList;
            this.logFileWriter = logFileWriter;
            this.firstTimeSyncIn = firstTimeSyncIn;
            this.viewCols = viewCols;
            this.nonSnapFmtAttrMappingList = nonSnapFmtAttrMappingList;
        }

        public PrintWriter getLogFileWriter(){
            return this.logFileWriter;
        }

        public List<BviewColumn> getViewCols(){
            return this.viewCols;
        }

        public MasterDetailObject getMasterDetailObject() {
            return masterDetailObject;
        }

        public Session getSession() {
            return session;
        }

        public ArrayList<BrepositoryFmtAttrMapping> getSnapshotFmtAttrMappingList() {
            return snapshotFmtAttrMappingList;
        }

        public BjobHistory getSnapshotHistoryVO() {
            return SnapshotHistoryVO;
        }

        /**
         * Adds the new items to the running total, treating a null NumItemUpdates as 0, and writes
         * that total to both NumItemUpdates and ProcessingCount. Example: stored 40 and
         * proccesedItems 10 set both fields to 50.
         */
        public void updateSnapshotHistoryCount(long proccesedItems) {
            proccesedItems += (SnapshotHistoryVO.getNumItemUpdates() != null?SnapshotHistoryVO.getNumItemUpdates().longValue():0);
            SnapshotHistoryVO.setNumItemUpdates(new Long(proccesedItems));
            SnapshotHistoryVO.setProcessingCount(new Long(proccesedItems));
        }
	
		public boolean isAborted() {
			return aborted;
		}

		public void abort() {
			this.aborted = true;
		}

        public boolean getFirstTimeSyncIn() {
            return firstTimeSyncIn;
        }

        public void setNonSnapFmtAttrMappingList(ArrayList<BrepositoryFmtAttrMapping> value){
            nonSnapFmtAttrMappingList = value;
        }

        public ArrayList<BrepositoryFmtAttrMapping> getNonSnapFmtAttrMappingList(){
            return nonSnapFmtAttrMappingList;
        }

        public void setDynamicAttrMap(Hashtable<String,ArrayList<String>> value){
            dynamicAttrMap = value;
        }

        public Hashtable<String,ArrayList<String>> getDynamicAttrMap(){
            return dynamicAttrMap;
        }
    }
    
}
