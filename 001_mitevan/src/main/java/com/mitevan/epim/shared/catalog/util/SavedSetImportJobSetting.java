/*
 * Keeps per-job state for saved-set import jobs in one process-wide registry: a single shared
 * instance maps each job id to a private settings object. That object holds the job history
 * record, log and error writers, repository, view, import options, key metadata, running
 * insert/update/delete/reject counts and abort/error flags. A job is registered through one of the
 * two setSavedSetImportJobSetting overloads, then read and updated by job id while it runs, and
 * dropped with removeSavedSetImportJobSetting or clear. Every lookup goes through the static
 * Hashtable, and most accessors return a default or do nothing when the id is not registered.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

public class SavedSetImportJobSetting {

        /**
         * Created eagerly when the class loads, so getInstance never returns null and needs no
         * locking.
         */
        static private SavedSetImportJobSetting currentInstance = new SavedSetImportJobSetting();
        /**
         * Static, so all callers share one map; Hashtable locks each single get or put, while the
         * synchronized methods below also lock on the singleton so a lookup and the change that
         * follows it happen together.
         */
        static private Hashtable<Long, SavedSetImportJobSettingObj> syncInJobCache = new Hashtable<Long, SavedSetImportJobSettingObj>();

        public static SavedSetImportJobSetting getInstance()
        {
          return currentInstance;
        }

        /**
         * Registers a job or refreshes one. If the id is new, a settings object is built with no
         * updates table name, empty key names and alternate keys off. If it exists, only the
         * repository, view and import options are replaced, so the original history record, log
         * writer, counters, flags and batch number survive a repeated call.
         */
        public synchronized void setSavedSetImportJobSetting(Long jobId, BjobHistory jobHistoryVO, PrintWriter logFileWriter, BmasterRepository masterRep, Bview viewVO, ImportOptionsObj importOptions)
        {
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj == null)
                  {
            settingObj = new SavedSetImportJobSettingObj(jobHistoryVO, logFileWriter, masterRep, viewVO, importOptions);
            syncInJobCache.put(jobId, settingObj);
          } else {
            //indicates we have already created it and only need to update non-clobbered settings
            settingObj.setRepObj(masterRep);
            settingObj.setViewVO(viewVO);
            settingObj.setImportOptions(importOptions);
                  }
              }

        /**
         * Unlike the shorter overload, this always builds a fresh settings object and puts it over
         * any existing entry. A second call for the same id therefore resets the counters, the
         * last batch number, the column map, the error writer and the abort and error flags.
         */
        public synchronized void setSavedSetImportJobSetting(Long jobId, BjobHistory jobHistoryVO, PrintWriter logFileWriter, String updatesTableName, HashMap<Long, String> priKeyNames, BmasterRepository masterRep, Bview viewVO, boolean useAlternateKeys, ImportOptionsObj importOptions)
        {
          SavedSetImportJobSettingObj settingObj = new SavedSetImportJobSettingObj(jobHistoryVO, logFileWriter, updatesTableName, priKeyNames, masterRep, viewVO, useAlternateKeys, importOptions);
          syncInJobCache.put(jobId, settingObj);
        }

        /**
         * Drops the job's entry; afterwards every getter falls back to its default for that id.
         */
        public synchronized void removeSavedSetImportJobSetting(Long jobId)
        {
          syncInJobCache.remove(jobId);
        }

        public synchronized void clear() {
          syncInJobCache.clear();
        }


        /**
         * Returns null when the job is not registered, as getLogFileWriter below does.
         */
        public BjobHistory getJobHistoryVO(Long jobId)
        {
          BjobHistory jobHistoryVO = null;

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            jobHistoryVO = settingObj.getJobHistoryVO();
          }

          return jobHistoryVO;

        }

        public PrintWriter getLogFileWriter(Long jobId)
        {
          PrintWriter logFileWriter = null;

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            logFileWriter = settingObj.getLogFileWriter();
          }

          return logFileWriter;
        }


        /**
         * Forwards the per-call counts to the job's settings object, which adds them to the totals
         * on the history record and copies the new totals into its own fields.
         */
        public synchronized void updateJobHistoryCount(Long jobId, int proccesedItems, int numInserts, int numUpdates, int numDeletes, int numRejects)
        {
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          settingObj.updateJobHistoryCount(proccesedItems, numInserts, numUpdates, numDeletes, numRejects);

        }

        /**
         * Returns Boolean rather than boolean so that null can mean the job is not registered,
         * distinct from false, which means registered and not aborted.
         */
        public synchronized Boolean isAborted(Long jobId)
        {
          Boolean aborted = null;

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            aborted = new Boolean(settingObj.isAborted());
          }

          return aborted;
        }
        /**
         * Gives the same three-way result as isAborted, but for the error flag.
         */
        public synchronized Boolean isInError(Long jobId)
        {
          Boolean aborted = null;

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            aborted = new Boolean(settingObj.isInError());
          }

          return aborted;
        }

        /**
         * Sets a one-way flag; nothing here clears it short of replacing the entry with the longer
         * setter or removing it. An unknown id is ignored.
         */
        public synchronized void abort(Long jobId)
        {
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            settingObj.abort();
          }

        }

        public synchronized void inError(Long jobId)
        {
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            settingObj.inError();
          }

        }

        /**
         * An unregistered job yields the string "0" rather than null, while an entry created by
         * the shorter setter yields null, since that path never sets the table name.
         */
        public String getUpdatesTableName(Long jobId)
        {
          String tableName = "0";

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            tableName = settingObj.getUpdatesTableName();
          }
          return tableName;
        }

        public int getNumPriKeys(Long jobId)
        {
          int numPriKeys = 0;

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            numPriKeys = settingObj.getNumPriKeys();
          }
          return numPriKeys;
        }

        public int getNumberOfItems(Long jobId)
        {
          int num = 0;

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            num = settingObj.getNumberOfItems();
          }

          return num;
        }

        /**
         * When the job is unknown a new empty map is returned; otherwise the settings object's own
         * map is returned, so changes a caller makes to it are seen by later callers.
         */
        public HashMap<Long, String> getPriKeyNames(Long jobId)
        {
          HashMap<Long, String> names = new HashMap<Long, String>();

          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            names = settingObj.getPriKeyNames();
          }
          return names;
        }

        public int getLastBatchNum(Long jobId)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            answer = settingObj.getLastBatchNum();
          }
          return answer;
        }

        /**
         * Returns 0 in every case; the job's batch number is updated only if the id is registered.
         */
        public int setLastBatchNum(Long jobId, int num)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            settingObj.setLastBatchNum(num);
          }
          return answer;
        }

        /**
         * Changes the status on the cached history object itself, so any caller already holding
         * that same BjobHistory sees the new status.
         */
        public void setHistoryObjStatus(Long jobId, Long status)
        {
          SavedSetImportJobSettingObj obj = syncInJobCache.get(jobId);
          if(obj != null)
          {
            BjobHistory history = obj.getJobHistoryVO();
            history.setStatus(status);
            obj.setjobHistoryVO(history);
          }
        }

        /**
         * Replaces the cached history record, which becomes the base that the next
         * updateJobHistoryCount adds to.
         */
        public void setHistoryObj(Long jobId, BjobHistory history)
        {
          SavedSetImportJobSettingObj obj = syncInJobCache.get(jobId);
          if(obj != null)
          {
            obj.setjobHistoryVO(history);
          }
        }


        public int getNumInserts(Long jobId)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            answer = settingObj.getNumInserts();
          }
          return answer;
        }
        public int getNumUpdates(Long jobId)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            answer = settingObj.getNumUpdates();
          }
          return answer;
        }
        public int getNumDeletes(Long jobId)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            answer = settingObj.getNumDeletes();
          }
          return answer;
        }
        public int getNumRejects(Long jobId)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            answer = settingObj.getNumRejects();
          }
          return answer;
        }

        /**
         * Like the other count setters below, this overwrites the stored count outright and always
         * returns 0. The next updateJobHistoryCount replaces these fields again with totals taken
         * from the history record.
         */
        public int setNumDeletes(Long jobId, int num)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            settingObj.setNumDeletes(num);
          }

          return answer;
        }
        public int setNumRejects(Long jobId, int num)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            settingObj.setNumRejects(num);
          }

          return answer;
        }
        public int setNumUpdates(Long jobId, int num)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
          settingObj.setNumUpdates(num);
          }

          return answer;
        }
        public int setNumInserts(Long jobId, int num)
        {
          int answer = 0;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
          settingObj.setNumInserts(num);
          }

          return answer;
        }

        /**
         * An unknown job gets a freshly constructed repository object rather than null, and
         * getViewVO below does the same with a new Bview. Callers cannot use a null check to tell
         * an unknown job from a registered one.
         */
        public BmasterRepository getRepObj(Long jobId)
        {
          BmasterRepository rep = new BmasterRepository();
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            rep = settingObj.getRepObj();
          }
          return rep;
        }

        public Bview getViewVO(Long jobId)
        {
          Bview v = new Bview();
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            v = settingObj.getViewVO();
          }
          return v;
        }

        public boolean getUseAlternateKeys(Long jobId)
        {
          boolean result = false;
          SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
          if(settingObj != null)
          {
            result = settingObj.getUseAlternateKeys();
          }
          return result;
        }

        public ImportOptionsObj getImportOptions(Long jobId)
        {
                  ImportOptionsObj obj = null;
            SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
            if(settingObj != null)
            {
                        obj = settingObj.getImportOptions();
            }
            return obj;
        }

        /**
         * Returns null for an unknown job, but an empty map for a registered job whose map was
         * never set.
         */
        public HashMap<Long, String> getColPositionToFNameMap(Long jobId)
        {
                  HashMap<Long, String> obj = null;
            SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
            if(settingObj != null)
            {
                        obj = settingObj.getColPositionToFNameMap();
            }
            return obj;
        }

        /**
         * Ignored when the job is not registered, so the map cannot be stored before one of the
         * setSavedSetImportJobSetting calls.
         */
        public void setColPositionToFNameMap(Long jobId, HashMap<Long, String> map)
        {
            SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
            if(settingObj != null)
            {
                           settingObj.setColPositionToFNameMap(map);
            }

        }

        public PrintWriter getErrorFileWriter(Long jobId)
        {
                  PrintWriter obj = null;
            SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
            if(settingObj != null)
            {
                        obj = settingObj.getErrorFileWriter();
            }
            return obj;
        }

        public void setErrorFileWriter(Long jobId, PrintWriter writer)
        {
            SavedSetImportJobSettingObj settingObj = syncInJobCache.get(jobId);
            if(settingObj != null)
            {
                           settingObj.setErrorFileWriter(writer);
            }

        }

        /**
         * Holds one job's state. As a non-static inner class, each instance keeps a reference to
         * the enclosing singleton.
         */
        private class SavedSetImportJobSettingObj {

          private BjobHistory jobHistoryVO;
          private PrintWriter logFileWriter;
          private String updatesTableName;
          /**
           * Starts as an empty map, but the longer constructor overwrites it with the caller's
           * map, so it is null if the caller passed null.
           */
          private HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
      private ImportOptionsObj importOptions = null;
          /**
           * These defaults, and the one for viewVO, are overwritten by both constructors, so the
           * fields hold whatever the caller supplied, including null.
           */
          private BmasterRepository repObj = new BmasterRepository();
          private Bview viewVO = new Bview();
          private boolean aborted = false;
          private boolean inError = false;
          private boolean useAlternateKeys = false;

          //Fields used for tracking run up stats
          private int numInserts = 0;
          private int numUpdates = 0;
          private int numDeletes = 0;
          private int numRejects = 0;

          private int numPriKeys = 0;
          private int numberOfItems = 0;
          private int lastBatchNum = 0;

          private HashMap<Long, String> colPositionToFNameMap = new HashMap<Long, String>();
          private PrintWriter errorFileWriter = null;

          /**
           * Used by the longer setter; it is the only constructor that sets the updates table
           * name, key names and alternate-key flag.
           */
          public SavedSetImportJobSettingObj(BjobHistory jobHistoryVO, PrintWriter logFileWriter, String updatesTableName, HashMap<Long, String>priKeyNames, BmasterRepository repObj, Bview viewVO, boolean useAlternateKeys, ImportOptionsObj importOptions){
            this.jobHistoryVO = jobHistoryVO;
            this.logFileWriter = logFileWriter;
                    this.updatesTableName = updatesTableName;
            this.priKeyNames = priKeyNames;
            this.repObj = repObj;
            this.viewVO = viewVO;
            this.useAlternateKeys = useAlternateKeys;
        this.importOptions = importOptions;
          }

          /**
           * Used by the shorter setter. It leaves the updates table name null, the key names empty
           * and alternate keys false.
           */
          public SavedSetImportJobSettingObj(BjobHistory jobHistoryVO, PrintWriter logFileWriter, BmasterRepository repObj, Bview viewVO, ImportOptionsObj importOptions){
            this.jobHistoryVO = jobHistoryVO;
            this.logFileWriter = logFileWriter;
            this.repObj = repObj;
            this.viewVO = viewVO;
        this.importOptions = importOptions;
          }

      public boolean getUseAlternateKeys(){
            return useAlternateKeys;
          }

          public int getNumPriKeys(){
            return numPriKeys;
          }

          public int getNumberOfItems(){
            return numberOfItems;
          }

          public HashMap<Long, String> getPriKeyNames(){
            return priKeyNames;
          }

          public int getNumInserts(){
            return numInserts;
          }

          public int getNumUpdates(){
            return numUpdates;
          }

          public int getNumDeletes(){
            return numDeletes;
          }

          public int getNumRejects(){
            return numRejects;
          }

          public BmasterRepository getRepObj(){
                  return repObj;
          }

          public void setRepObj(BmasterRepository repObj){
                   this.repObj = repObj;
          }

          public Bview getViewVO(){
                  return viewVO;
          }

          public void setViewVO(Bview viewVO){
                   this.viewVO = viewVO;
          }

          public PrintWriter getLogFileWriter(){
            return logFileWriter;
          }

          public void setNumInserts(int num){
            numInserts = num;
          }

          public void setNumUpdates(int num){
                  numUpdates = num;
          }

          public void setNumDeletes(int num){
                  numDeletes = num;
          }

          public void setNumRejects(int num){
                  numRejects = num;
          }


          public BjobHistory getJobHistoryVO(){
            return jobHistoryVO;
          }

          public void setjobHistoryVO(BjobHistory jobHistoryVO){
           this.jobHistoryVO = jobHistoryVO;
          }

          /**
           * Treats each count argument as a delta and the history record as the running total,
           * with a null total counting as 0. For example, with history NumInserts 10 and inserts
           * 5, the record becomes 15 and numInserts becomes 15. Rejects accumulate into the
           * record's item-error count. The int fields are then overwritten with the new totals,
           * not incremented, so they mirror the record.
           */
          public void updateJobHistoryCount(long proccesedItems, int inserts, int updates, int deletes, int rejects){
            // The int processed count passed by the outer method widens to long here, matching the
            // record's Long processing count.
            proccesedItems += (jobHistoryVO.getProcessingCount() != null ? jobHistoryVO.getProcessingCount().longValue() : 0);
            inserts += (jobHistoryVO.getNumInserts() != null ? jobHistoryVO.getNumInserts().intValue() : 0);
            updates += (jobHistoryVO.getNumUpdates() != null ? jobHistoryVO.getNumUpdates().intValue() : 0);
            deletes += (jobHistoryVO.getNumDeletes() != null ? jobHistoryVO.getNumDeletes().intValue() : 0);
            rejects += (jobHistoryVO.getNumItemErrors() != null ? jobHistoryVO.getNumItemErrors().intValue() : 0);

            // The new totals are written back to the record, so the next call adds its deltas on
            // top of them.
            jobHistoryVO.setProcessingCount(new Long(proccesedItems));
            jobHistoryVO.setNumInserts(new Long(inserts));
            jobHistoryVO.setNumUpdates(new Long(updates));
            jobHistoryVO.setNumDeletes(new Long(deletes));
            jobHistoryVO.setNumItemErrors(new Long(rejects));

            // Processed items are kept only on the history record; this object has no matching
            // field.
            numInserts = inserts;
            numUpdates = updates;
            numDeletes = deletes;
            numRejects = rejects;

          }

          public String getUpdatesTableName(){
            return updatesTableName;
          }

          public boolean isAborted(){
           return aborted;
          }

          public boolean isInError(){
           return inError;
          }

          public void abort()
          {
           aborted = true;
          }

          public void inError()
          {
           inError = true;
          }

        public void setImportOptions(ImportOptionsObj val) {
                importOptions = val;
        }

        public ImportOptionsObj getImportOptions() {
                return importOptions;
        }

        public int getLastBatchNum() {
                return lastBatchNum;
        }

        public void setLastBatchNum(int num) {
                lastBatchNum = num;
        }

        public HashMap<Long, String> getColPositionToFNameMap() {
                return colPositionToFNameMap;
        }

        /**
         * Stores the caller's map reference directly, so later changes to that map show up here.
         */
        public void setColPositionToFNameMap(HashMap<Long, String> map) {
                colPositionToFNameMap = map;
        }

        public PrintWriter getErrorFileWriter() {
                return errorFileWriter;
        }

        public void setErrorFileWriter(PrintWriter writer) {
                errorFileWriter = writer;
        }

      }
}
