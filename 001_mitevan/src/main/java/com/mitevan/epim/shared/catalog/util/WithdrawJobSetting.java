/*
 * Keeps per-job state for running withdraw jobs in a static table keyed by job id, behind one
 * shared instance. A job registers its history record, master repository object and log writer;
 * workers fetch them by id, add to the processed count, and poll an abort flag that another caller
 * may set. Lookups for an id with no entry return null or do nothing, and entries stay until
 * removed or cleared.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.PrintWriter;
import java.util.Hashtable;

public class WithdrawJobSetting {

	/**
	 * Built at class load and, together with the static table, shared by every caller in the
	 * process; a null job id makes Hashtable lookups throw.
	 */
	private static WithdrawJobSetting currentInstance = new WithdrawJobSetting();
	private static Hashtable<Long, WithdrawJobSettingObj> withdrawJobCache = new Hashtable<Long, WithdrawJobSettingObj>();
	
	
	public static WithdrawJobSetting getInstance() {
		return currentInstance;
	}
		
	/**
	 * Re-registering an id replaces its entry and resets its abort flag to false.
	 */
	public synchronized void setWithdrawJobSetting(Long jobId, BjobHistory jobHistoryVO, MasterRepositoryObject masterRepositoryObject,
			PrintWriter logFileWriter) {
		WithdrawJobSettingObj withdrawJobSettingObj = new WithdrawJobSettingObj(jobHistoryVO, masterRepositoryObject, logFileWriter);
		withdrawJobCache.put(jobId, withdrawJobSettingObj);
	}
	
	public synchronized void removeWithdrawJobSetting(Long jobId) {
		withdrawJobCache.remove(jobId);
	}

	public synchronized void clear() {
		withdrawJobCache.clear();
	}	
	
	public MasterRepositoryObject getMasterRepositoryObject(Long jobId) {
		MasterRepositoryObject masterRepositoryObject = null;
		WithdrawJobSettingObj withdrawJobSettingObj = withdrawJobCache.get(jobId);
		if (withdrawJobSettingObj != null) {
			masterRepositoryObject = withdrawJobSettingObj.getMasterRepositoryObject();
		}
		return masterRepositoryObject;		
	}		
	
	
	public BjobHistory getJobHistoryVO(Long jobId) {
		BjobHistory jobHistoryVO =null;
		WithdrawJobSettingObj withdrawJobSettingObj = withdrawJobCache.get(jobId);
		if (withdrawJobSettingObj != null) {
			jobHistoryVO = withdrawJobSettingObj.getJobHistoryVO();
		}
		return jobHistoryVO;
	}	

	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		WithdrawJobSettingObj withdrawJobSettingObj =withdrawJobCache.get(jobId);
		if (withdrawJobSettingObj != null) {
			logFileWriter = withdrawJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}

	/**
	 * Runs under this object's lock so increments from several callers for one job all add up.
	 */
	public synchronized void updateJobHistoryCount(Long jobId, long processedItems) {
		WithdrawJobSettingObj withdrawJobSettingObj = withdrawJobCache.get(jobId);
		if (withdrawJobSettingObj != null) {
			withdrawJobSettingObj.updateJobHistoryCount(processedItems);
		}
	}	
	
	/**
	 * Null, not false, when the id has no entry, so callers must check before unboxing.
	 */
	public Boolean isAborted(Long jobId) {
		Boolean aborted = null;
		WithdrawJobSettingObj withdrawJobSettingObj =withdrawJobCache.get(jobId);
		if (withdrawJobSettingObj != null) {
			aborted = new Boolean(withdrawJobSettingObj.isAborted());
		}
		return aborted;
	}	
	
	/**
	 * Only raises the flag; the withdraw stops when its code next checks isAborted. Unknown ids
	 * are ignored.
	 */
	public void abort(Long jobId) {
		WithdrawJobSettingObj withdrawJobSettingObj =withdrawJobCache.get(jobId);
		if (withdrawJobSettingObj != null) {
			withdrawJobSettingObj.abort();
		}
	}
	

	private class WithdrawJobSettingObj {
			
		private BjobHistory jobHistoryVO;
		private MasterRepositoryObject masterRepositoryObject;
		private PrintWriter logFileWriter;
		private boolean aborted = false;
		
		public WithdrawJobSettingObj(BjobHistory jobHistoryVO, MasterRepositoryObject masterRepositoryObject, PrintWriter logFileWriter) {
			this.jobHistoryVO = jobHistoryVO;
			this.masterRepositoryObject = masterRepositoryObject;
			this.logFileWriter = logFileWriter;
		}

		public PrintWriter getLogFileWriter(){
			return logFileWriter;
		}		
	
		public MasterRepositoryObject getMasterRepositoryObject() {
			return masterRepositoryObject;
		}	
		
		public BjobHistory getJobHistoryVO() {
			return jobHistoryVO;
		}	
		
		/**
		 * Adds the batch to the record's processing count, with null counted as zero, and stores
		 * the total in both the processing count and the item update count: stored 100 plus 25
		 * gives 125 in each. The record must be non-null.
		 */
		public void updateJobHistoryCount(long processedItems) {
			processedItems +=  jobHistoryVO.getProcessingCount() != null ? jobHistoryVO.getProcessingCount().longValue() : 0;
			jobHistoryVO.setProcessingCount(new Long(processedItems));
			jobHistoryVO.setNumItemUpdates(new Long(processedItems));
		}			
					
		public boolean isAborted() {
			return aborted;
		}
		
		public void abort() {
			aborted = true;
		}
					
	
	}
	
}
