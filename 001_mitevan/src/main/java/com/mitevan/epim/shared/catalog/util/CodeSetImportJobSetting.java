/*
 * Keeps per-job state for code set imports in one static Hashtable keyed by job id, shared by
 * every instance and normally reached through getInstance. A job must first be registered through
 * one of the two setCodeSetImportJobSetting overloads. Later calls look up the entry by id to read
 * or change its job history record, log and error writers, code set, import options, abort and
 * error flags, counts and last batch number. Nearly every accessor returns a default or does
 * nothing for an unknown id; updateJobHistoryCount does not, and needs the entry to exist.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;

import java.io.PrintWriter;
import java.util.Hashtable;

public class CodeSetImportJobSetting {
	/**
	 * Single shared instance; the constructor is still public, but any other instance works on the
	 * same static map below.
	 */
	private static CodeSetImportJobSetting currentInstance= new CodeSetImportJobSetting();
	/**
	 * Hashtable locks each call on its own, so the unsynchronized getters still read safely; a
	 * null job id makes get, put and remove throw NullPointerException.
	 */
	private static Hashtable<Long, CodeSetImportJobSettingObj> csImportJobCache = new Hashtable<Long, CodeSetImportJobSettingObj>();

	public CodeSetImportJobSetting () {
		
	}
		
	public static CodeSetImportJobSetting getInstance () {		
		return currentInstance;
	}

	// Keeps an existing entry for the job and only refreshes its code set and import options
	public synchronized void setCodeSetImportJobSetting(Long jobId, BjobHistory jobHistoryVO, 
			                        PrintWriter logFileWriter, BcodeSet cs,   ImportCodeSetOptionsObj importOptions ) {
		// An existing entry keeps its job history, log writer, table name, counts, flags and batch
		// number. A new entry made here has a null table name, because this constructor does not
		// set it.
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);	
		if (codeSetImportJobSettingObj == null) {
			codeSetImportJobSettingObj = new CodeSetImportJobSettingObj ( jobHistoryVO,  logFileWriter, cs, importOptions );
			csImportJobCache.put(jobId, codeSetImportJobSettingObj );
		} else {
			codeSetImportJobSettingObj.setCsObj(cs);
			codeSetImportJobSettingObj.setImportOptions(importOptions); 
		}		
	}

	/**
	 * Always builds a new entry and replaces any old one, so counts, flags, last batch number and
	 * error writer start from zero, false or null again.
	 */
	public synchronized void setCodeSetImportJobSetting(Long jobId, BjobHistory jobHistoryVO, PrintWriter logFileWriter, String dbTableName,   
														BcodeSet cs,   ImportCodeSetOptionsObj importOptions ) {
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = new CodeSetImportJobSettingObj ( jobHistoryVO, 
				logFileWriter, dbTableName, cs, importOptions );
		csImportJobCache.put(jobId, codeSetImportJobSettingObj );
	}

	/**
	 * After removal every lookup for this id falls back to the getters' defaults.
	 */
	public synchronized void removeCodeSetImportJobSetting(Long jobId) {
		csImportJobCache.remove(jobId);
	}
	
	public synchronized void clear() {
		csImportJobCache.clear();
	}

	/**
	 * Returns null when the job is not registered.
	 */
	public BjobHistory getJobHistoryVO(Long jobId) {
		BjobHistory jobHistoryVO = null;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			jobHistoryVO = codeSetImportJobSettingObj.getJobHistoryVO();
		}
		return jobHistoryVO;
	}

	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			logFileWriter = codeSetImportJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}
	
	/**
	 * There is no null check: an unregistered id throws NullPointerException at the next line, and
	 * so does an entry whose job history is null.
	 */
	public synchronized void updateJobHistoryCount(Long jobId, 
			int proccesedItems, int numInserts, int numUpdates, int numDeletes, int numRejects  ) 
	{	
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		codeSetImportJobSettingObj.updateJobHistoryCount(proccesedItems, numInserts, numUpdates,   numDeletes,  numRejects);		
	}
	
	/**
	 * Returns null rather than false for an unregistered job, so a caller that unboxes the result,
	 * as in if (isAborted(id)), throws NullPointerException.
	 */
	public synchronized Boolean isAborted(Long jobId) {
		Boolean aborted = null;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			aborted =  new Boolean(codeSetImportJobSettingObj.isAborted());
		}	
		return aborted;
	}

	/**
	 * Returns the entry's error flag, or null for an unregistered job, with the same unboxing risk
	 * as isAborted.
	 */
	public synchronized Boolean isInError(Long jobId) {
		Boolean aborted = null;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			aborted =  new Boolean(codeSetImportJobSettingObj.isInError());
		}	
		return aborted;
	}

	/**
	 * Does nothing for an unknown job. The flag is only ever set to true, and stays set until the
	 * entry is replaced by the table-name overload or removed.
	 */
	public synchronized void abort(Long jobId) {
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			 codeSetImportJobSettingObj.abort();
		}			
	}

	public synchronized void inError(Long jobId) {
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			 codeSetImportJobSettingObj.inError();
		}			
	}

	/**
	 * Gives "0" only when no entry exists; an entry made by the overload without a table name
	 * gives null.
	 */
	public String getDbTableName(Long jobId) {
		String tableName = "0";
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			tableName = codeSetImportJobSettingObj.getDbTableName();
		}	
		return tableName;
	}


	public int getNumberOfItems(Long jobId) {
		int num = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			num = codeSetImportJobSettingObj.getNumberOfItems();
		}
		return num;
	}

	public int getLastBatchNum(Long jobId) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			answer = codeSetImportJobSettingObj.getLastBatchNum();
		}		
		return answer;
	}

	/**
	 * Stores the batch number on the entry, and does nothing for an unknown job.
	 */
	public int setLastBatchNum(Long jobId, int num) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			codeSetImportJobSettingObj.setLastBatchNum(num);
		}		
		return answer;
	}
	
	/**
	 * Changes the stored history object in place, so any caller holding the same object sees the
	 * new status; the entry's history must be non-null.
	 */
	public void setHistoryObjStatus(Long jobId, Long status) {
		CodeSetImportJobSettingObj obj = csImportJobCache.get(jobId);
		if (obj != null) {
			BjobHistory history = obj.getJobHistoryVO();
			history.setStatus(status);
			obj.setjobHistoryVO(history);
		}
	}

	public void setHistoryObj(Long jobId, BjobHistory history) {
		CodeSetImportJobSettingObj obj = csImportJobCache.get(jobId);
		if (obj != null) {
			obj.setjobHistoryVO(history);
		}
	}
	
	
	/**
	 * The counter holds whatever was set last: the running total from updateJobHistoryCount or a
	 * value passed to setNumInserts.
	 */
	public int getNumInserts(Long jobId) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			answer = codeSetImportJobSettingObj.getNumInserts();
		}		
		return answer;		
	}

	public int getNumUpdates(Long jobId) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			answer = codeSetImportJobSettingObj.getNumUpdates();
		}
		return answer;		
	}

	public int getNumDeletes(Long jobId) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			answer = codeSetImportJobSettingObj.getNumDeletes();
		}
		return answer;
	}


	public int getNumRejects(Long jobId) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			answer = codeSetImportJobSettingObj.getNumRejects();
		}
		return answer;
	}

	/**
	 * Overwrites only the entry's counter, not the job history. The next updateJobHistoryCount
	 * recomputes it from the history: with 5 deletes in the history, setNumDeletes(id, 100) and
	 * then an update adding 2 leave 7.
	 */
	public int setNumDeletes(Long jobId, int num) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			codeSetImportJobSettingObj.setNumDeletes(num);
		}
		return answer;
	}
	public int setNumRejects(Long jobId, int num) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			codeSetImportJobSettingObj.setNumRejects(num);
		}
		return answer;
	}

	public int setNumUpdates(Long jobId, int num) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			codeSetImportJobSettingObj.setNumUpdates(num);
		}
		return answer;
	}

	public int setNumInserts(Long jobId, int num) {
		int answer = 0;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			codeSetImportJobSettingObj.setNumInserts(num);
		}
		return answer;
	}


	/**
	 * Gives a new empty BcodeSet for an unknown job, but null if the entry was registered with a
	 * null code set.
	 */
	public BcodeSet getCodeSetObj(Long jobId) {
		BcodeSet cs = new BcodeSet();
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			cs = codeSetImportJobSettingObj.getCsObj();
		}
		return cs;
	}

	public ImportCodeSetOptionsObj getImportOptions(Long jobId) {
		ImportCodeSetOptionsObj obj = null;
		CodeSetImportJobSettingObj codeSetImportJobSettingObj = csImportJobCache.get(jobId);
		if (codeSetImportJobSettingObj != null) {
			obj = codeSetImportJobSettingObj.getImportOptions();
		}
		return obj;
	}

	/**
	 * Stays null until setErrorFileWriter is called on a registered job.
	 */
	public PrintWriter getErrorFileWriter(Long jobId) {
		PrintWriter obj = null;
		CodeSetImportJobSettingObj settingObj = csImportJobCache.get(jobId);
		if (settingObj != null) {
			obj = settingObj.getErrorFileWriter();
		}
		return obj;
	}

	/**
	 * Inner class holding one job's state; reads and writes go through the synchronized or
	 * Hashtable-guarded outer methods.
	 */
	private class CodeSetImportJobSettingObj {
		private BjobHistory jobHistoryVO;
		private PrintWriter logFileWriter;
		private String dbTableName;
		private ImportCodeSetOptionsObj importOptions = null;
		/**
		 * The empty default is always overwritten by whichever constructor runs.
		 */
		private BcodeSet csObj = new BcodeSet();
		private boolean aborted = false;
		private boolean inError = false;
		private int numInserts = 0;
		private int numUpdates = 0;
		private int numDeletes = 0;
		private int numRejects = 0;
		private int numPriKeys = 0;
		private int numberOfItems = 0;
		private int lastBatchNum = 0;
		private PrintWriter errorFileWriter = null;

		/**
		 * Counters, flags and the last batch number start at zero or false; the error writer
		 * starts null.
		 */
		public CodeSetImportJobSettingObj(BjobHistory jobHistoryVO, PrintWriter logFileWriter, String dbTableName, BcodeSet csObj, ImportCodeSetOptionsObj importOptions ) {
			this.jobHistoryVO = jobHistoryVO;
			this.logFileWriter = logFileWriter;
			this.dbTableName = dbTableName;
			this.csObj = csObj;
			this.importOptions = importOptions;								
		}

		/**
		 * Leaves dbTableName null.
		 */
		public CodeSetImportJobSettingObj(BjobHistory jobHistoryVO, PrintWriter logFileWriter, BcodeSet csObj, ImportCodeSetOptionsObj importOptions ) {
			this.jobHistoryVO = jobHistoryVO;
			this.logFileWriter = logFileWriter;
			this.csObj = csObj;
			this.importOptions = importOptions;								
		}

		public int getNumberOfItems() {
			return numberOfItems;
		}

		public int getNumInserts() {
			return numInserts;
		}

		public int getNumUpdates() {
			return numUpdates;
		}

		public int getNumDeletes() {
			return numDeletes;
		}

		public int getNumRejects() {
			return numRejects;
		}

		public BcodeSet getCsObj() {
			return csObj;
		}
		
		public void setCsObj(BcodeSet csObj) {
			this.csObj = csObj;
		}

		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}

		public void setNumInserts(int num) {
			this.numInserts = num;
		}

		public void setNumUpdates(int num) {
			this.numUpdates = num;
		}

		public void setNumDeletes(int num) {
			this.numDeletes =  num;
		}
		public void setNumRejects(int num) {
			this.numRejects =  num;
		}
		
		public BjobHistory getJobHistoryVO() {
			return jobHistoryVO;
		}
		
		public void setjobHistoryVO(BjobHistory jobHistoryVO) {
			this.jobHistoryVO =  jobHistoryVO;
		}

		// Adds the given counts to the totals already stored in the job history
		public void updateJobHistoryCount(long proccesedItems, 
				int numInserts, int numUpdates, int numDeletes, int numRejects  ) 
		{	
			// A null total in the history counts as 0. For example, a stored processing count of
			// 40 plus 10 processed gives 50, and 3 stored inserts plus 2 new give 5.
			proccesedItems += jobHistoryVO.getProcessingCount() != null ? jobHistoryVO.getProcessingCount().longValue() : 0;
			numInserts += jobHistoryVO.getNumInserts() != null ? jobHistoryVO.getNumInserts().intValue() : 0;
			numUpdates += jobHistoryVO.getNumUpdates() != null ? jobHistoryVO.getNumUpdates().intValue() : 0;
			numDeletes += jobHistoryVO.getNumDeletes() != null ? jobHistoryVO.getNumDeletes().intValue() : 0;
			numRejects += jobHistoryVO.getNumItemErrors() != null ? jobHistoryVO.getNumItemErrors().intValue() : 0;

			// Writes the new totals back into the same history object, boxed as Long.
			jobHistoryVO.setProcessingCount(new Long(proccesedItems));
			jobHistoryVO.setNumInserts(new Long(numInserts));
			jobHistoryVO.setNumUpdates(new Long(numUpdates));
			jobHistoryVO.setNumDeletes(new Long(numDeletes));
			jobHistoryVO.setNumItemErrors(new Long(numRejects));

			// Copies the totals into the entry so the outer getNum* methods match the history; the
			// processed count goes only to the history.
			this.numInserts = numInserts;
			this.numUpdates = numUpdates;
			this.numDeletes = numDeletes;
			this.numRejects = numRejects;
		}

		public String getDbTableName() {
			return dbTableName;
		}

		public boolean isAborted() {
			return aborted;
		}

		public boolean isInError() {
			return inError;
		}
		
		/**
		 * One-way; no method sets the flag back to false.
		 */
		public void abort() {
			aborted = true;
		}

		public void inError() {
			inError = true;
		}

		public void setImportOptions(ImportCodeSetOptionsObj val) {
			importOptions = val;
		}

		public ImportCodeSetOptionsObj getImportOptions() {
			return importOptions;
		}

		public int getLastBatchNum() {
			return lastBatchNum;
		}
		
		public void setLastBatchNum(int num) {
			lastBatchNum = num;
		}

		public PrintWriter getErrorFileWriter() {
			return errorFileWriter;
		}
		
		public void setErrorFileWriter(PrintWriter writer) {
			errorFileWriter = writer;
		}

	}


	/**
	 * Called before the job is registered, the writer is silently dropped; a later re-registration
	 * through the table-name overload also drops it.
	 */
	public void setErrorFileWriter(Long jobId, PrintWriter writer) {
		CodeSetImportJobSettingObj settingObj = csImportJobCache.get(jobId);
		if (settingObj != null) {
			settingObj.setErrorFileWriter(writer);
		}
	}

}
