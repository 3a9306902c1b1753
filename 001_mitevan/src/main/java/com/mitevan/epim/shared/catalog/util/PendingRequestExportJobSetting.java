/*
 * Keeps per-job state for pending-request export runs in one process-wide table keyed by job id,
 * so code working on the same job can reach its history record, repository object, primary-key and
 * attribute-security maps, and export and log writers. A job is registered with
 * setPendingRequestExportJobSetting, then read through the lookups, updated through the count and
 * abort methods, and finally dropped with removePendingRequestExportJobSetting or clear. Lookups
 * return null for an unknown id, while the count updates require the id to be registered.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

public class PendingRequestExportJobSetting {

	/**
	 * Created eagerly, and the cache is static, so every caller shares one table.
	 */
	private static PendingRequestExportJobSetting currentInstance = new PendingRequestExportJobSetting();
	
	// key-value : jobId - PendingRequestExportJobSettingObj

	private static Hashtable<Long, PendingRequestExportJobSettingObj> exportJobCache = new Hashtable<Long, PendingRequestExportJobSettingObj>();

	public static PendingRequestExportJobSetting getInstance() {
		return currentInstance;
	}

	/**
	 * Wraps the objects in a fresh entry with aborted false and stores it under jobId, replacing
	 * any earlier entry for that id together with its abort flag. The writers are kept as given;
	 * nothing here opens or closes them. A null jobId makes Hashtable throw NullPointerException.
	 */
	public synchronized void setPendingRequestExportJobSetting (Long jobId,
			BjobHistory pendingRequestExportHistoryVO,
			MasterRepositoryObject masterRepositoryObject,
			HashMap<Long, BformatAttr> primaryKeyMap,
			HashMap<Long, AttrSecurityObject> attributeSecurityMap,
			PrintWriter exportFileWriter,
			PrintWriter logFileWriter) {

		PendingRequestExportJobSettingObj exportJobSettingObj = new PendingRequestExportJobSettingObj(pendingRequestExportHistoryVO, 
				masterRepositoryObject, primaryKeyMap, attributeSecurityMap, exportFileWriter, logFileWriter);
		exportJobCache.put(jobId, exportJobSettingObj);
	}

	/**
	 * Only forgets the entry; writers it held are not closed here.
	 */
	public synchronized void removePendingRequestExportJobSetting (Long jobId) {
		exportJobCache.remove(jobId);
	}
	
	/**
	 * Drops every job at once, running or not, after which all their lookups return null.
	 */
	public synchronized void clear () {
		exportJobCache.clear();
	}

	/**
	 * Each lookup below fetches the entry for jobId and returns one of its fields, or null when no
	 * entry exists, so a null result can mean either an unknown job or a field stored as null.
	 */
	public MasterRepositoryObject getMasterRepositoryObject (Long jobId) {
		MasterRepositoryObject masterRepositoryObject = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			masterRepositoryObject = exportJobSettingObj.getMasterRepositoryObject();
		}
		return masterRepositoryObject;
	}
	
	public HashMap<Long, BformatAttr> getPrimaryKeyMap (Long jobId) {
		HashMap<Long, BformatAttr> primaryKeyMap = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			primaryKeyMap = exportJobSettingObj.getPrimaryKeyMap();
		}
		return primaryKeyMap;
	}
	
	public HashMap<Long, AttrSecurityObject> getAttributeSecurityMap (Long jobId) {
		HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			attributeSecurityMap = exportJobSettingObj.getAttributeSecurityMap();
		}
		return attributeSecurityMap;
	}

	public BjobHistory getPendingRequestExportHistoryVO (Long jobId) {
		BjobHistory pendingRequestExportHistoryVO = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			pendingRequestExportHistoryVO = exportJobSettingObj.getExportHistoryVO();
		}
		return pendingRequestExportHistoryVO;
	}

	public PrintWriter getLogFileWriter (Long jobId) {
		PrintWriter logFileWriter = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			logFileWriter = exportJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}

	public PrintWriter getExportFileWriter (Long jobId) {
		PrintWriter exportFileWriter = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportFileWriter = exportJobSettingObj.getExportFileWriter();
		}
		return exportFileWriter;
	}

	/**
	 * The id must be registered: the entry is used without a null check, so an unknown id ends in
	 * NullPointerException. The values are added to the running totals kept on the history record.
	 */
	public synchronized void updateExportHistoryCounts (Long jobId, long rowsWritten, long pendingRequestsProcessed, long pendingRequestsSkipped) {
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		exportJobSettingObj.updateExportHistoryCounts(rowsWritten, pendingRequestsProcessed, pendingRequestsSkipped);
		return;
	}

	public synchronized void updateExportHistoryProcessingCount (Long jobId, long processedItems) {
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		exportJobSettingObj.updateExportHistoryProcessingCount(processedItems);
		return;
	}
	
	/**
	 * Unlike the other updates, this replaces the stored error count instead of adding to it, so
	 * callers must pass the job's total so far.
	 */
	public synchronized void updateExportHistoryErrorCount (Long jobId, long errorItems) {
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		exportJobSettingObj.updateExportHistoryErrorCount(errorItems);
		return;
	}

	/**
	 * Returns true or false for a registered job and null for an unknown one, so unboxing the
	 * result directly throws NullPointerException for a removed job.
	 */
	public synchronized Boolean isAborted (Long jobId) {
		Boolean aborted = null;
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			aborted = new Boolean(exportJobSettingObj.isAborted());
		}
		return aborted;
	}
	
	/**
	 * Only sets the entry's flag and ignores an unknown id; running code notices it by polling
	 * isAborted.
	 */
	public synchronized void abort (Long jobId) {
		PendingRequestExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.abort();
		}
	}

	/**
	 * Holds one job's objects by reference plus the abort flag; being an inner class, each entry
	 * also keeps a reference to the outer instance.
	 */
	private class PendingRequestExportJobSettingObj {

		private BjobHistory pendingRequestExportHistoryVO;
		private MasterRepositoryObject masterRepositoryObject;
		private HashMap<Long, BformatAttr> primaryKeyMap;
		private HashMap<Long, AttrSecurityObject> attributeSecurityMap;
		private PrintWriter exportFileWriter;
		private PrintWriter logFileWriter;
		private boolean aborted = false;

		public PendingRequestExportJobSettingObj (BjobHistory pendingRequestExportHistoryVO,
				MasterRepositoryObject masterRepositoryObject,
				HashMap<Long, BformatAttr> primaryKeyMap,
				HashMap<Long, AttrSecurityObject> attributeSecurityMap,
				PrintWriter exportFileWriter,
				PrintWriter logFileWriter) {

			this.pendingRequestExportHistoryVO = pendingRequestExportHistoryVO;
			this.masterRepositoryObject = masterRepositoryObject;
			this.primaryKeyMap = primaryKeyMap;
			this.attributeSecurityMap = attributeSecurityMap;
			this.exportFileWriter = exportFileWriter;
			this.logFileWriter = logFileWriter;
		}

		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}

		public void setLogFileWriter(PrintWriter logFileWriter) {
			this.logFileWriter = logFileWriter;
		}

		public PrintWriter getExportFileWriter() {
			return exportFileWriter;
		}

		public void setExportFileWriter(PrintWriter exportFileWriter) {
			this.exportFileWriter = exportFileWriter;
		}

		public MasterRepositoryObject getMasterRepositoryObject() {
			return masterRepositoryObject;
		}

		public void setMasterRepositoryObject(
				MasterRepositoryObject masterRepositoryObject) {
			this.masterRepositoryObject = masterRepositoryObject;
		}

		public BjobHistory getExportHistoryVO() {
			return pendingRequestExportHistoryVO;
		}

		public void setExportHistoryVO(BjobHistory pendingRequestExportHistoryVO) {
			this.pendingRequestExportHistoryVO = pendingRequestExportHistoryVO;
		}

		/**
		 * Adds to the stored processing count, treating null as 0: stored 40 plus 10 gives 50. The
		 * history record must be non-null.
		 */
		public void updateExportHistoryProcessingCount(long processedItems) {
			processedItems += (pendingRequestExportHistoryVO.getProcessingCount() != null) ? pendingRequestExportHistoryVO.getProcessingCount().longValue() : 0;
			pendingRequestExportHistoryVO.setProcessingCount(new Long(processedItems));
		}

		/**
		 * Rows written accumulate in NumInserts, requests processed in NumUpdates and requests
		 * skipped in NumDeletes, each treating null as 0. Example: stored 10, 3 and null with
		 * arguments 5, 2 and 1 become 15, 5 and 1.
		 */
		public void updateExportHistoryCounts(long rowsWritten, long pendingRequestsProcessed, long pendingRequestsSkipped) {
			rowsWritten += (pendingRequestExportHistoryVO.getNumInserts() != null) ? pendingRequestExportHistoryVO.getNumInserts().longValue() : 0;
			pendingRequestExportHistoryVO.setNumInserts(new Long(rowsWritten));
			
			pendingRequestsProcessed += (pendingRequestExportHistoryVO.getNumUpdates() != null) ? pendingRequestExportHistoryVO.getNumUpdates().longValue() : 0;
			pendingRequestExportHistoryVO.setNumUpdates(new Long(pendingRequestsProcessed));
			
			pendingRequestsSkipped += (pendingRequestExportHistoryVO.getNumDeletes() != null) ? pendingRequestExportHistoryVO.getNumDeletes().longValue() : 0;
			pendingRequestExportHistoryVO.setNumDeletes(new Long(pendingRequestsSkipped));
		}

		public void updateExportHistoryErrorCount(long errorItems) {
			pendingRequestExportHistoryVO.setNumItemErrors(new Long(errorItems));
		}
		
		public HashMap<Long, BformatAttr> getPrimaryKeyMap() {
			return primaryKeyMap;
		}

		public void setPrimaryKeyMap(HashMap<Long, BformatAttr> primaryKeyMap) {
			this.primaryKeyMap = primaryKeyMap;
		}

		public HashMap<Long, AttrSecurityObject> getAttributeSecurityMap() {
			return attributeSecurityMap;
		}
		
		public void setAttributeSecurityMap(HashMap<Long, AttrSecurityObject> attributeSecurityMap) {
			this.attributeSecurityMap = attributeSecurityMap;
		}

		public boolean isAborted() {
			return aborted;
		}

		public void abort() {
			this.aborted = true;
		}

	}
}
