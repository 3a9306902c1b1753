/*
 * Keeps per-job state for running update-all jobs in one static table keyed by job id, reached
 * through a single shared instance. A job is registered with its history record, master-detail
 * object, changed values and log writer. Workers then look these up by id, add to the processed
 * count, read or set a saved-set name, and poll an abort flag that another caller can raise. Every
 * lookup returns null, or does nothing, when the id has no entry. Entries stay until removed one
 * by one or cleared together.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

public class UpdateAllJobSetting {

	/**
	 * Created at class load; getInstance hands out this one object, and because the table is
	 * static too, all job state is shared across the process.
	 */
	private static UpdateAllJobSetting currentInstance = new UpdateAllJobSetting();
	/**
	 * Hashtable synchronizes each single get and put; a null job id makes those calls throw
	 * NullPointerException.
	 */
	private static Hashtable<Long, UpdateAllJobSettingObj> updateAllJobCache = new Hashtable<Long, UpdateAllJobSettingObj>();
	
	
	public static UpdateAllJobSetting getInstance() {
		return currentInstance;
	}
		
	/**
	 * Registering an id that already has an entry replaces it, so its abort flag returns to false
	 * and its saved-set name to an empty string.
	 */
	public synchronized void setUpdateAllJobSetting(Long jobId, BjobHistory updateAllItemsHistoryVO, MasterDetailObject masterDetailObject, HashMap<String, String>changedValues, PrintWriter logFileWriter) {
		UpdateAllJobSettingObj updateAllJobSettingObj = new UpdateAllJobSettingObj(updateAllItemsHistoryVO, masterDetailObject, changedValues, logFileWriter);
		updateAllJobCache.put(jobId, updateAllJobSettingObj);
	}
	
	public synchronized void removeUpdateAllJobSetting(Long jobId) {
		updateAllJobCache.remove(jobId);
	}

	public synchronized void clear() {
		updateAllJobCache.clear();
	}	
	
	public MasterDetailObject getMasterDetailObject(Long jobId) {
		MasterDetailObject masterDetailObject = null;
		UpdateAllJobSettingObj updateAllJobSettingObj = updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			masterDetailObject = updateAllJobSettingObj.getMasterDetailObject();
		}
		return masterDetailObject;		
	}	
	
	public HashMap<String, String> getChangedValues(Long jobId) {
		HashMap<String, String> changedValues = null;
		UpdateAllJobSettingObj updateAllJobSettingObj = updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			changedValues = updateAllJobSettingObj.getChangedValues();
		}
		return changedValues;		
	}	
	
	/**
	 * Gives an empty string for a registered job whose name was never set, and null when the id
	 * has no entry.
	 */
	public String getJobSavedSetName(Long jobId) {
		String retValue = null;
		UpdateAllJobSettingObj updateAllJobSettingObj = updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			retValue = updateAllJobSettingObj.getJobSavedSetName();
		}
		return retValue;
	}	
	
	public void setJobSavedSetName(Long jobId, String value) {
		UpdateAllJobSettingObj updateAllJobSettingObj = updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			updateAllJobSettingObj.setJobSavedSetName(value);
		}
	}	
	
	
	public BjobHistory getUpdateAllHistoryVO(Long jobId) {
		BjobHistory updateAllHistoryVO =null;
		UpdateAllJobSettingObj updateAllJobSettingObj = updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			updateAllHistoryVO = updateAllJobSettingObj.getUpdateAllHistoryVO();
		}
		return updateAllHistoryVO;
	}	

	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		UpdateAllJobSettingObj updateAllJobSettingObj =updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			logFileWriter = updateAllJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}

	/**
	 * Holds this object's lock while adding, so increments from concurrent callers for the same
	 * job are not lost.
	 */
	public synchronized void updateUpdateAllHistoryCount(Long jobId, long proccesedItems) {
		UpdateAllJobSettingObj updateAllJobSettingObj = updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			updateAllJobSettingObj.updateUpdateAllHistoryCount(proccesedItems);
		}
	}	
	
	/**
	 * Returns null, not false, for an unknown id, so unboxing the result directly would throw.
	 */
	public Boolean isAborted(Long jobId) {
		Boolean aborted = null;
		UpdateAllJobSettingObj updateAllJobSettingObj =updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			aborted = new Boolean(updateAllJobSettingObj.isAborted());
		}
		return aborted;
	}	
	
	/**
	 * Only sets a flag; the job stops when its own code next checks isAborted. Unknown ids are
	 * ignored.
	 */
	public void abort(Long jobId) {
		UpdateAllJobSettingObj updateAllJobSettingObj =updateAllJobCache.get(jobId);
		if (updateAllJobSettingObj != null) {
			updateAllJobSettingObj.abort();
		}
	}
	

	private class UpdateAllJobSettingObj {
			
		private BjobHistory updateAllHistoryVO;
		private MasterDetailObject masterDetailObject;
		private HashMap<String, String>changedValues = null;
		private PrintWriter logFileWriter;
		private boolean aborted = false;
		private String jobSavedSetName = "";
		
		public UpdateAllJobSettingObj(BjobHistory updateAllHistoryVO, MasterDetailObject masterDetailObject , HashMap<String, String>changedValues, PrintWriter logFileWriter) {
			this.updateAllHistoryVO = updateAllHistoryVO;
			this.masterDetailObject = masterDetailObject;
			this.changedValues = changedValues;
			this.logFileWriter = logFileWriter;
		}

		public PrintWriter getLogFileWriter(){
			return logFileWriter;
		}		
		
		public MasterDetailObject getMasterDetailObject() {
			return masterDetailObject;
		}
		
		public BjobHistory getUpdateAllHistoryVO() {
			return updateAllHistoryVO;
		}	
		
		/**
		 * Adds the batch size to the total on the history record, treating a null count as zero,
		 * and writes that total to both the processing count and the update count. Example: stored
		 * count 40 plus a batch of 10 sets both fields to 50. The record given at registration
		 * must be non-null here.
		 */
		public void updateUpdateAllHistoryCount(long proccesedItems) {
			proccesedItems +=  updateAllHistoryVO.getProcessingCount() != null ? updateAllHistoryVO.getProcessingCount().longValue() : 0;
			updateAllHistoryVO.setProcessingCount(new Long(proccesedItems));
			updateAllHistoryVO.setNumUpdates(new Long(proccesedItems));
		}			
			
		public HashMap<String, String> getChangedValues() {
			return changedValues;
		}
		
		public boolean isAborted() {
			return aborted;
		}
		
		public void abort() {
			aborted = true;
		}
					
		public String getJobSavedSetName() {
			return jobSavedSetName;
		}

		public void setJobSavedSetName(String value) {
			jobSavedSetName = value;
		}		
		
	}	
}
