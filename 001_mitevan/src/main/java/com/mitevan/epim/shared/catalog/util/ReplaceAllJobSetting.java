/*
 * Keeps a registry of replace-all job settings keyed by job id, shared through the instance
 * returned by getInstance. setReplaceAllJobSetting wraps the caller's values in a private per-job
 * holder and stores it in a static Hashtable. The getters, count updates, abort and batch-map
 * methods each look the job up again and delegate to that holder. An unregistered id gives null,
 * false or no effect, so a job must be registered before its values can be read, counted or
 * aborted, and lookups after removeReplaceAllJobSetting or clear find nothing. Registration,
 * removal, clearing and count updates lock the instance, while the plain reads rely on Hashtable's
 * per-call locking.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ReplaceAllJobSetting {
	/**
	 * Created eagerly when the class loads, and static so every caller of getInstance shares one
	 * object.
	 */
	private static ReplaceAllJobSetting currentInstance = new ReplaceAllJobSetting();
	/**
	 * Static, so the entries are shared by any ReplaceAllJobSetting instance. Hashtable rejects
	 * null keys, so any lookup or put with a null jobId throws NullPointerException.
	 */
	private static Hashtable<Long, ReplaceAllJobSettingObj> replaceAllJobCache = new Hashtable<Long, ReplaceAllJobSettingObj>();
	
	/**
	 * Non-static inner class, so it is created through an outer instance, as in this.new. After
	 * construction only the aborted flag, the batch map and the counts in the history object
	 * change.
	 */
	private class ReplaceAllJobSettingObj{
		private BjobHistory replaceAllHistoryVO;
		private MasterDetailObject masterDetailObject;
		private String searchValue = null;
		private String replaceValue = null;
		private ArrayList<BformatAttr> formatAttrList = null;
		private PrintWriter logFileWriter;
		private boolean aborted = false;
		private String codeSetIdStr = null;
		private String codeSetName = null;
		private HashMap<String, String> modifiedCodesMap = null;
		private boolean triggerExternalFunction = false;
		
		/**
		 * Created empty for each job and touched only by the two synchronized methods below, which
		 * lock this holder rather than the registry.
		 */
		private HashMap<Long,HashMap<String, String>> batchIdToReplaceFmtAttrIdToValueMap = new HashMap<Long,HashMap<String, String>>();

		public ReplaceAllJobSettingObj(BjobHistory replaceAllHistoryVO,
				MasterDetailObject masterDetailObject, String searchValue,
				String replaceValue, ArrayList<BformatAttr> formatAttrList,
				String codeSetIdStr, String codeSetName, HashMap<String, String> modifiedCodesMap,
				boolean triggerExternalFunction, PrintWriter logFileWriter) {
			super();
			this.replaceAllHistoryVO = replaceAllHistoryVO;
			this.masterDetailObject = masterDetailObject;
			this.searchValue = searchValue;
			this.replaceValue = replaceValue;
			this.formatAttrList = formatAttrList;
			this.logFileWriter = logFileWriter;
			this.codeSetIdStr = codeSetIdStr;
			this.codeSetName = codeSetName;
			this.modifiedCodesMap = modifiedCodesMap;
			this.triggerExternalFunction = triggerExternalFunction;
		}
		
		/**
		 * Returns the stored map itself, or null if nothing was set for this batch id.
		 */
		public synchronized HashMap<String, String> getBatchReplaceFmtAttrIdToValueMap(Long batchId){
			return batchIdToReplaceFmtAttrIdToValueMap.get(batchId);
		}
		
		/**
		 * A second call with the same batch id replaces the earlier map.
		 */
		public synchronized void setBatchReplaceFmtAttrIdToValueMap(Long batchId, HashMap<String, String> batchReplaceFmtAttrIdToValueMap){
			batchIdToReplaceFmtAttrIdToValueMap.put(batchId, batchReplaceFmtAttrIdToValueMap);
		}

		public String getCodeSetIdStr() {
			return codeSetIdStr;
		}

		public String getCodeSetName() {
			return codeSetName;
		}

		public HashMap<String, String> getModifiedCodesMap() {
			return modifiedCodesMap;
		}

		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}

		public MasterDetailObject getMasterDetailObject() {
			return masterDetailObject;
		}

		public ArrayList<BformatAttr> getFormatAttrList() {
			return formatAttrList;
		}

		public String getReplaceValue() {
			return replaceValue;
		}

		public String getSearchValue() {
			return searchValue;
		}

		public BjobHistory getReplaceAllHistoryVO() {
			return replaceAllHistoryVO;
		}

		/**
		 * Adds to the current processing count, treating null as 0, and writes the total into both
		 * counts. For example, count 40 and processedItems 10 set both processing count and update
		 * count to 50, whatever the update count was before.
		 */
		public void updateReplaceAllHistoryCount(long processedItems)
		{
			processedItems += (replaceAllHistoryVO.getProcessingCount()!=null?replaceAllHistoryVO.getProcessingCount().longValue():0);
			replaceAllHistoryVO.setProcessingCount(new Long(processedItems));
			replaceAllHistoryVO.setNumUpdates(new Long(processedItems));
		}
		
		
		/**
		 * Adds each argument to its own running total, treating a null count as 0. For example,
		 * counts of 40 and 25 with arguments 10 and 3 become 50 and 28.
		 */
		public void updateReplaceAllHistoryCount(long processedItems, long updatedItems)
		{
			processedItems += (replaceAllHistoryVO.getProcessingCount()!=null?replaceAllHistoryVO.getProcessingCount().longValue():0);
			updatedItems += (replaceAllHistoryVO.getNumUpdates()!=null?replaceAllHistoryVO.getNumUpdates().longValue():0);
			replaceAllHistoryVO.setProcessingCount(new Long(processedItems));
			replaceAllHistoryVO.setNumUpdates(new Long(updatedItems));
		}
		
		public boolean isAborted()
		{
			return aborted;
		}

		/**
		 * One-way switch: no method sets aborted back to false.
		 */
		public void abort()
		{
			this.aborted = true;

		}

		public boolean isTriggerExternalFunction() {
			return triggerExternalFunction;
		}
	}
	
	public static ReplaceAllJobSetting getInstance() {
		 return currentInstance;
	}
	
	/**
	 * The put replaces any entry already registered under jobId, so re-registering a job drops its
	 * aborted flag and batch maps and starts over.
	 */
	public synchronized void setReplaceAllJobSetting(Long jobId,BjobHistory replaceAllItemsHistoryVO, MasterDetailObject masterDetailObject, String searchValue, String replaceValue, 
			ArrayList<BformatAttr> formatAttrList, String codeSetIdStr, String codeSetName, HashMap<String, String> modifiedCodesMap, boolean triggerExternalFunction, PrintWriter logFileWriter) {

		ReplaceAllJobSettingObj replaceAllJobSettingObj = this. new ReplaceAllJobSettingObj(replaceAllItemsHistoryVO, masterDetailObject, searchValue, replaceValue, formatAttrList, codeSetIdStr, codeSetName, modifiedCodesMap,triggerExternalFunction, logFileWriter);
		replaceAllJobCache.put(jobId, replaceAllJobSettingObj);
	}
	
	/**
	 * Removing an id that is not registered changes nothing.
	 */
	public synchronized void removeReplaceAllJobSetting(Long jobId) {
		replaceAllJobCache.remove(jobId);
    }
	
	public synchronized void clear() {
		replaceAllJobCache.clear();
    }
	
	/**
	 * Returns null both when the job is not registered and when it was registered with a null
	 * value; the getters below follow the same pattern.
	 */
	public MasterDetailObject getMasterDetailObject(Long jobId){
		
		MasterDetailObject masterDetailObject = null;
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			masterDetailObject = replaceAllJobSettingObj.getMasterDetailObject();
		}
		return masterDetailObject;
	}
	
	public String getSearchValue(Long jobId){
		
		String searchValue = null;
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			searchValue = replaceAllJobSettingObj.getSearchValue();
		}
		return searchValue;
	}
	
	public String getReplaceValue(Long jobId){
		
		String replaceValue = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			replaceValue = replaceAllJobSettingObj.getReplaceValue();
		}
		
		return replaceValue;
	}
	
	public ArrayList<BformatAttr> getFormatAttrList(Long jobId){
		
		ArrayList<BformatAttr> formatAttrList = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			formatAttrList = replaceAllJobSettingObj.getFormatAttrList();
		}
		
		return formatAttrList;
	}
	
	public BjobHistory getReplaceAllHistoryVO(Long jobId){
		
		BjobHistory  replaceAllHistoryVO = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			replaceAllHistoryVO = replaceAllJobSettingObj.getReplaceAllHistoryVO();
		}
		
		return replaceAllHistoryVO;
	}
	
	
	public PrintWriter getLogFileWriter(Long jobId){
		
		PrintWriter logFileWriter = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			logFileWriter = replaceAllJobSettingObj.getLogFileWriter();
		}
		
		return logFileWriter;
	}
	
	public String getCodeSetIdStr(Long jobId){
		
		String codeSetIdStr = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			codeSetIdStr = replaceAllJobSettingObj.getCodeSetIdStr();
		}
		
		return codeSetIdStr;
	}
	
	public String getCodeSetName(Long jobId){
		
		String codeSetName = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			codeSetName = replaceAllJobSettingObj.getCodeSetName();
		}
		
		return codeSetName;
	}
	
	public HashMap<String, String> getModifiedCodesMap(Long jobId){
		
		HashMap<String, String> modifiedCodesMap = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		if(replaceAllJobSettingObj!=null){
			modifiedCodesMap = replaceAllJobSettingObj.getModifiedCodesMap();
		}
		
		return modifiedCodesMap;
	}
	
	/**
	 * Locks the registry so the read-add-write inside the holder cannot interleave between two
	 * calls; the holder's own update method takes no lock. Unknown ids are ignored.
	 */
	public synchronized void updateReplaceAllHistoryCount(Long jobId, long processedItems)
	{
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			replaceAllJobSettingObj.updateReplaceAllHistoryCount(processedItems);
		}
	}
	
	public synchronized void updateReplaceAllHistoryCount(Long jobId, long processedItems, long updatedItems)
	{
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			replaceAllJobSettingObj.updateReplaceAllHistoryCount(processedItems,updatedItems);
		}
	}
	
	/**
	 * Returns null rather than false for an unregistered job, so unboxing the result directly
	 * throws NullPointerException.
	 */
	public Boolean isAborted(Long jobId){
		
		Boolean aborted = null;
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			aborted = new Boolean(replaceAllJobSettingObj.isAborted());
		}
		return aborted;
	}
	
	
	/**
	 * An unknown id is silently ignored, and this method takes no registry lock.
	 */
	public void abort(Long jobId){
		
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			replaceAllJobSettingObj.abort();
		}
	}

	/**
	 * Unlike isAborted, an unregistered job gives false, not null.
	 */
	public boolean isTriggerExternalFunction(Long jobId) {
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			return replaceAllJobSettingObj.isTriggerExternalFunction();
		}
		return false;
	}
	
	/**
	 * Null here means either the job is not registered or that batch has no map.
	 */
	public HashMap<String,String> getBatchReplaceFmtAttrIdToValueMap(Long jobId, Long batchId){
		ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			return replaceAllJobSettingObj.getBatchReplaceFmtAttrIdToValueMap(batchId);
		}
		return null;
	}
	
	/**
	 * If the job is not registered the map is dropped without any error.
	 */
	public void setBatchReplaceFmtAttrIdToValueMap(Long jobId, Long batchId, HashMap<String, String> batchReplaceFmtAttrIdToValueMap){
		
		 ReplaceAllJobSettingObj replaceAllJobSettingObj = replaceAllJobCache.get(jobId);
		
		if(replaceAllJobSettingObj!=null){
			replaceAllJobSettingObj.setBatchReplaceFmtAttrIdToValueMap(batchId, batchReplaceFmtAttrIdToValueMap);
		}
	}
	
}
