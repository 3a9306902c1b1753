package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * This is used to store/retrieve the repository to be promoted for repository promotion jobs.
 *
 */
public class RepoPromoteJobSetting {

	/**
	 * Single shared instance. The cache below is static, so every caller reads and writes the same
	 * job table whichever instance it holds.
	 */
	private static RepoPromoteJobSetting currentInstance = new RepoPromoteJobSetting();

	/**
	 * Job settings keyed by job id. Hashtable rejects null keys and values, so a null jobId makes
	 * put, get and remove throw NullPointerException. Entries stay until removed or cleared.
	 */
	private static Hashtable<Long, RepoPromoteJobSettingObj> repoPromoteJobCache = new Hashtable<Long, RepoPromoteJobSettingObj>();

	public static RepoPromoteJobSetting getInstance() {
		return currentInstance;
	}

	/**
	 * Method setRepoPromoteJobSetting.
	 * @param jobId
	 * @param repoPromoteJobHistoryVO
	 * @param targetRepoName
	 * @param srcRepoName
	 * @param targetRepoSavedSetName
	 * @param srcRepoSavedSetName
	 * @param srcItemIds
	 * @param validationTypeInd
	 * @param otherProdAttrsToUpdateXml
	 * @param otherStagAttrsToUpdateXml
	 * @param statusProdToUpdateXml
	 * @param statusStagToUpdateXml
	 * @param triggerExternalFunction
	 * @param logFileWriter
	 */
	public synchronized void setRepoPromoteJobSetting(Long jobId, BjobHistory repoPromoteJobHistoryVO,
			String targetRepoName, String srcRepoName, String targetRepoSavedSetName, String srcRepoSavedSetName,
			String srcItemIds, String validationTypeInd, String otherProdAttrsToUpdateXml,
			String otherStagAttrsToUpdateXml, String statusProdToUpdateXml, String statusStagToUpdateXml,
			boolean triggerExternalFunction, PrintWriter logFileWriter) {
		// A fresh holder is built on every call, so registering a jobId again replaces the old
		// entry. That resets aborted, both temp saved-set flags, doLogFileWrite and
		// validateAtLevel to their defaults.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = new RepoPromoteJobSettingObj(repoPromoteJobHistoryVO,
				targetRepoName, srcRepoName, targetRepoSavedSetName, srcRepoSavedSetName, srcItemIds,
				validationTypeInd, otherProdAttrsToUpdateXml, otherStagAttrsToUpdateXml, statusProdToUpdateXml,
				statusStagToUpdateXml, triggerExternalFunction, logFileWriter);
		repoPromoteJobCache.put(jobId, repoPromoteJobSettingObj);
	}

	/**
	 * Method removeRepoPromoteJobSetting.
	 * @param jobId
	 */
	public synchronized void removeRepoPromoteJobSetting(Long jobId) {
		// Removing a jobId that has no entry does nothing.
		repoPromoteJobCache.remove(jobId);
	}

	/**
	 * Drops the settings of every job at once, including jobs still in progress. Later lookups for
	 * them fall back to the defaults of the outer getters.
	 */
	public synchronized void clear() {
		repoPromoteJobCache.clear();
	}

	/**
	 * Per-job settings and progress state. Strings passed to the constructor overwrite the ""
	 * defaults below, so they may be null. Only validationTypeInd is normalized.
	 */
	private class RepoPromoteJobSettingObj {

		private BjobHistory repoPromoteJobHistoryVO = null;
		private String srcRepoName = null;
		private String targetRepoName = null;
		private String srcRepoSavedSetName = null;
		private String targetRepoSavedSetName = null;
		private String srcItemIds = "";
		private String validationTypeInd = "0";
		private String otherProdAttrsToUpdateXml = "";
		private String otherStagAttrsToUpdateXml = "";
		private String statusProdToUpdateXml = "";
		private String statusStagToUpdateXml = "";
		private PrintWriter logFileWriter = null;
		private boolean aborted = false;
		private boolean isSrcSavedSetTempFlag = false;
		private boolean isTargetSavedSetTempFlag = false;
		/**
		 * These defaults, true and 1, hold only for registered jobs. For an unknown id the outer
		 * getters return false and 1.
		 */
		boolean doLogFileWrite = true;
		int validateAtLevel = 1;
		private boolean triggerExternalFunction = false;

		/**
		 * Constructor for RepoPromoteJobSettingObj.
		 * @param repoPromoteJobHistoryVO
		 * @param targetRepoName
		 * @param srcRepoName
		 * @param targetRepoSavedSetName
		 * @param srcRepoSavedSetName
		 * @param stagingItemIds
		 * @param validationTypeInd
		 * @param otherProdAttrsToUpdateXml
		 * @param otherStagAttrsToUpdateXml
		 * @param statusProdToUpdateXml
		 * @param statusStagToUpdateXml
		 * @param triggerExternalFunction
		 * @param logFileWriter
		 */
		public RepoPromoteJobSettingObj(BjobHistory repoPromoteJobHistoryVO, String targetRepoName,
				String srcRepoName, String targetRepoSavedSetName, String srcRepoSavedSetName, String stagingItemIds,
				String validationTypeInd, String otherProdAttrsToUpdateXml, String otherStagAttrsToUpdateXml,
				String statusProdToUpdateXml, String statusStagToUpdateXml, boolean triggerExternalFunction,
				PrintWriter logFileWriter) {
			this.repoPromoteJobHistoryVO = repoPromoteJobHistoryVO;
			this.targetRepoName = targetRepoName;
			this.srcRepoName = srcRepoName;
			this.targetRepoSavedSetName = targetRepoSavedSetName;
			this.srcRepoSavedSetName = srcRepoSavedSetName;
			// The constructor parameter stagingItemIds is kept as srcItemIds and read back through
			// getSrcItemIds.
			this.srcItemIds = stagingItemIds;
			this.validationTypeInd = validationTypeInd;
			// A null or empty indicator becomes "0", so a registered job never holds a blank
			// value. Any other text is kept as given and parsed only when read.
			if ((validationTypeInd == null) || validationTypeInd.equals("")) {
				this.validationTypeInd = "0";
			}
			this.otherProdAttrsToUpdateXml = otherProdAttrsToUpdateXml;
			this.otherStagAttrsToUpdateXml = otherStagAttrsToUpdateXml;
			this.statusProdToUpdateXml = statusProdToUpdateXml;
			this.statusStagToUpdateXml = statusStagToUpdateXml;
			this.logFileWriter = logFileWriter;
			this.triggerExternalFunction = triggerExternalFunction;
		}

		/**
		 * Returns the logFileWriter.
		 * @return PrintWriter
		 */
		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}

		/**
		 * Sets the logFileWriter.
		 * @param value The logFileWriter to set
		 */
		public void setLogFileWriter(PrintWriter value) {
			logFileWriter = value;
		}

		/**
		 * Returns the repoPromoteJobHistoryVO.
		 * @return BjobHistory
		 */
		public BjobHistory getRepoPromoteJobHistoryVO() {
			return repoPromoteJobHistoryVO;
		}

		/**
		 * Sets the repoPromoteJobHistoryVO.
		 * @param replaceAllHistoryVO The repoPromoteJobHistoryVO to set
		 */
		public void setRepoPromoteJobHistoryVO(BjobHistory replaceAllHistoryVO) {
			this.repoPromoteJobHistoryVO = replaceAllHistoryVO;
		}

		/**
		 * Method updateRepoPromoteJobHistoryCount.
		 * @param processedItems
		 */
		public void updateRepoPromoteJobHistoryCount(long processedItems) {
			// Adds to the running processing count, treating a null count as 0. The same total is
			// then written into numUpdates as well: with a count of 10 and processedItems 5, both
			// fields become 15. Throws NullPointerException if the job was registered without a
			// history object.
			processedItems = processedItems +
					(repoPromoteJobHistoryVO.getProcessingCount() != null ? repoPromoteJobHistoryVO
							.getProcessingCount().longValue() : 0);
			repoPromoteJobHistoryVO.setProcessingCount(new Long(processedItems));
			repoPromoteJobHistoryVO.setNumUpdates(new Long(processedItems));
		}

		/**
		 * Method updateRepoPromoteJobHistoryCount.
		 * @param processedItems
		 * @param updatedItems
		 */
		public void updateRepoPromoteJobHistoryCount(long processedItems, long updatedItems) {
			// Unlike the one-argument form, the two totals accumulate separately. Counts of 10 and
			// 4 plus (5, 2) give 15 and 6. A null count starts from 0.
			processedItems = processedItems +
					(repoPromoteJobHistoryVO.getProcessingCount() != null ? repoPromoteJobHistoryVO
							.getProcessingCount().longValue() : 0);
			updatedItems = updatedItems +
					(repoPromoteJobHistoryVO.getNumUpdates() != null ? repoPromoteJobHistoryVO.getNumUpdates()
							.longValue() : 0);
			repoPromoteJobHistoryVO.setProcessingCount(new Long(processedItems));
			repoPromoteJobHistoryVO.setNumUpdates(new Long(updatedItems));
		}

		/**
		 * Returns the aborted flag.
		 * @return boolean
		 */
		public boolean isAborted() {
			return aborted;
		}

		/**
		 * Mark the job for abort.
		 */
		public void abort() {
			// Only sets the flag. Nothing here interrupts work already under way.
			aborted = true;
		}

		/**
		 * Returns the triggerExternalFunction flag.
		 * @return boolean
		 */
		public boolean isTriggerExternalFunction() {
			return triggerExternalFunction;
		}

		public String getSrcRepoSavedSetName() {
			return srcRepoSavedSetName;
		}

		public String getTargetRepoSavedSetName() {
			return targetRepoSavedSetName;
		}

		/**
		 * Method setTargetRepoSavedSetName.
		 * @param targetRepoSavedSetName
		 */
		public void setTargetRepoSavedSetName(String targetRepoSavedSetName) {
			this.targetRepoSavedSetName = targetRepoSavedSetName;
		}

		public String getSrcItemIds() {
			return srcItemIds;
		}

		public String getValidationTypeInd() {
			return validationTypeInd;
		}

		public String getOtherProdAttrsToUpdateXml() {
			return otherProdAttrsToUpdateXml;
		}

		public String getOtherStagAttrsToUpdateXml() {
			return otherStagAttrsToUpdateXml;
		}

		/**
		 * Returns the statusProdToUpdate.
		 * @return String
		 */
		public String getStatusProdToUpdateXml() {
			return statusProdToUpdateXml;
		}

		/**
		 * Returns the statusStagToUpdate.
		 * @return String
		 */
		public String getStatusStagToUpdateXml() {
			return statusStagToUpdateXml;
		}

		/**
		 * Returns the srcRepoName.
		 * @return String
		 */
		public String getSrcRepoName() {
			return srcRepoName;
		}

		/**
		 * Returns the targetRepoName.
		 * @return String
		 */
		public String getTargetRepoName() {
			return targetRepoName;
		}

		/**
		 * Returns the isSrcSavedSetTemp.
		 * @return boolean
		 */
		public boolean isSrcSavedSetTempFlag() {
			return isSrcSavedSetTempFlag;
		}

		/**
		 * Sets the isSrcSavedSetTempFlag.
		 * @param isSrcSavedSetTempFlag The isSrcSavedSetTemp to set
		 */
		public void setSrcSavedSetTempFlag(boolean isSrcSavedSetTempFlag) {
			this.isSrcSavedSetTempFlag = isSrcSavedSetTempFlag;
		}

		/**
		 * Returns the isTargetSavedSetTemp.
		 * @return boolean
		 */
		public boolean isTargetSavedSetTempFlag() {
			return isTargetSavedSetTempFlag;
		}

		/**
		 * Sets the isTargetSavedSetTempFlag.
		 * @param isTargetSavedSetTempFlag The isTargetSavedSetTemp to set
		 */
		public void setTargetSavedSetTempFlag(boolean isTargetSavedSetTempFlag) {
			this.isTargetSavedSetTempFlag = isTargetSavedSetTempFlag;
		}

		/**
		 * Method getDoLogFileWrite.
		 * @return boolean
		 */
		public boolean getDoLogFileWrite() {
			return doLogFileWrite;
		}

		/**
		 * Method setDoLogFileWrite.
		 * @param value
		 */
		public void setDoLogFileWrite(boolean value) {
			doLogFileWrite = value;
		}

		/**
		 * Method getValidateAtLevel.
		 * @return int
		 */
		public int getValidateAtLevel() {
			return validateAtLevel;
		}

		/**
		 * Method setValidateAtLevel.
		 * @param value
		 */
		public void setValidateAtLevel(int value) {
			validateAtLevel = value;
		}

	}

	/**
	 * Returns the targetRepoName.
	 * @param jobId
	 * @return String
	 */
	public String getTargetRepoName(Long jobId) {
		String targetRepoName = null;
		// A null result means either no entry for jobId or a null name stored for it. The other
		// lookups below behave the same way.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			targetRepoName = repoPromoteJobSettingObj.getTargetRepoName();
		}
		return targetRepoName;
	}

	/**
	 * Returns the srcRepoName.
	 * @param jobId
	 * @return String
	 */
	public String getSrcRepoName(Long jobId) {
		String srcRepoName = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			srcRepoName = repoPromoteJobSettingObj.getSrcRepoName();
		}
		return srcRepoName;
	}

	/**
	 * Method getTargetRepSavedSetName.
	 * @param jobId
	 * @return String
	 */
	public String getTargetRepSavedSetName(Long jobId) {
		String targetRepoSavedSetName = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			targetRepoSavedSetName = repoPromoteJobSettingObj.getTargetRepoSavedSetName();
		}
		return targetRepoSavedSetName;
	}

	/**
	 * Method setTargetRepSavedSetName.
	 * @param jobId
	 * @param targetRepSavedSetName
	 */
	public void setTargetRepSavedSetName(Long jobId, String targetRepSavedSetName) {
		// Ignored without notice when no settings exist for jobId.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.setTargetRepoSavedSetName(targetRepSavedSetName);
		}
	}

	/**
	 * Method getSrcRepSavedSetName.
	 * @param jobId
	 * @return String
	 */
	public String getSrcRepSavedSetName(Long jobId) {
		String srcRepoSavedSetName = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			srcRepoSavedSetName = repoPromoteJobSettingObj.getSrcRepoSavedSetName();
		}
		return srcRepoSavedSetName;
	}

	/**
	 * Method getSrcItemIds.
	 * @param jobId
	 * @return String
	 */
	public String getSrcItemIds(Long jobId) {
		String srcItemIds = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			srcItemIds = repoPromoteJobSettingObj.getSrcItemIds();
		}
		return srcItemIds;
	}

	/**
	 * Method getValidationTypeInd.
	 * @param jobId
	 * @return int
	 */
	public int getValidationTypeInd(Long jobId) {
		String validationTypeIndStr = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			validationTypeIndStr = repoPromoteJobSettingObj.getValidationTypeInd();
		}
		// An unknown job, blank text or non-numeric text all yield 0. For example "2" gives 2 and
		// "x" gives 0.
		if ((validationTypeIndStr != null) && !validationTypeIndStr.equals("")) {
			int validationTypeIndInt = 0;
			try {
				validationTypeIndInt = Integer.parseInt(validationTypeIndStr);
			} catch (Exception e) {
				validationTypeIndInt = 0;
			}
			return validationTypeIndInt;
		}
		return 0;
	}

	/**
	 * Method getOtherProdAttrsToUpdateXml.
	 * @param jobId
	 * @return String
	 */
	public String getOtherProdAttrsToUpdateXml(Long jobId) {
		String otherProdAttrsToUpdateXml = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			otherProdAttrsToUpdateXml = repoPromoteJobSettingObj.getOtherProdAttrsToUpdateXml();
		}
		return otherProdAttrsToUpdateXml;
	}

	/**
	 * Method getOtherStagingAttrsToUpdateXml.
	 * @param jobId
	 * @return String
	 */
	public String getOtherStagingAttrsToUpdateXml(Long jobId) {
		String otherStagAttrsToUpdateXml = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			otherStagAttrsToUpdateXml = repoPromoteJobSettingObj.getOtherStagAttrsToUpdateXml();
		}
		return otherStagAttrsToUpdateXml;
	}

	/**
	 * Method getStatusProdToUpdateXml.
	 * @param jobId
	 * @return String
	 */
	public String getStatusProdToUpdateXml(Long jobId) {
		String statusProdToUpdateXml = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			statusProdToUpdateXml = repoPromoteJobSettingObj.getStatusProdToUpdateXml();
		}
		return statusProdToUpdateXml;
	}

	/**
	 * Method getStatusStagingToUpdateXml.
	 * @param jobId
	 * @return String
	 */
	public String getStatusStagingToUpdateXml(Long jobId) {
		String statusStagingToUpdateXml = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			statusStagingToUpdateXml = repoPromoteJobSettingObj.getStatusStagToUpdateXml();
		}
		return statusStagingToUpdateXml;
	}

	/**
	 * Method getRepoPromoteJobHistoryVO.
	 * @param jobId
	 * @return BjobHistory
	 */
	public BjobHistory getRepoPromoteJobHistoryVO(Long jobId) {
		BjobHistory replaceAllHistoryVO = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			replaceAllHistoryVO = repoPromoteJobSettingObj.getRepoPromoteJobHistoryVO();
		}
		return replaceAllHistoryVO;
	}

	/**
	 * Method getLogFileWriter.
	 * @param jobId
	 * @return PrintWriter
	 */
	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			logFileWriter = repoPromoteJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}

	/**
	 * Method updateRepoPromoteJobHistoryCount.
	 * @param jobId
	 * @param processedItems
	 */
	public synchronized void updateRepoPromoteJobHistoryCount(Long jobId, long processedItems) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.updateRepoPromoteJobHistoryCount(processedItems);
		}
	}

	/**
	 * Method updateRepoPromoteJobHistoryCount.
	 * @param jobId
	 * @param processedItems
	 * @param updatedItems
	 */
	public synchronized void updateRepoPromoteJobHistoryCount(Long jobId, long processedItems, long updatedItems) {
		// Same locking as the one-count form, for separately accumulated processed and updated
		// totals.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.updateRepoPromoteJobHistoryCount(processedItems, updatedItems);
		}
	}

	/**
	 * Returns the aborted flag.
	 * @param jobId
	 * @return Boolean
	 */
	public Boolean isAborted(Long jobId) {
		// Returns null, not false, for an unknown jobId. Unboxing that result into a boolean
		// throws NullPointerException.
		Boolean aborted = null;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			aborted = new Boolean(repoPromoteJobSettingObj.isAborted());
		}
		return aborted;
	}

	/**
	 * Mark the job for abort.
	 * @param jobId
	 */
	public void abort(Long jobId) {
		// Aborting a jobId with no entry does nothing.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.abort();
		}
	}

	/**
	 * Returns the triggerExternalFunction flag.
	 * @param jobId
	 * @return boolean
	 */
	public boolean isTriggerExternalFunction(Long jobId) {
		// An unknown jobId gives false.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			return repoPromoteJobSettingObj.isTriggerExternalFunction();
		}
		return false;
	}

	/**
	 * Method setHistoryObjStatus.
	 * @param jobId
	 * @param status
	 */
	public void setHistoryObjStatus(Long jobId, Long status) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			// Changes the held history object in place, so anyone holding the same reference sees
			// the new status. Throws NullPointerException if the job was registered with a null
			// history. The set call below stores the same reference back.
			BjobHistory history = repoPromoteJobSettingObj.getRepoPromoteJobHistoryVO();
			history.setStatus(status);
			repoPromoteJobSettingObj.setRepoPromoteJobHistoryVO(history);
		}
	}

	/**
	 * Method isSrcSavedSetTempFlag.
	 * @param jobId
	 * @return boolean
	 */
	public boolean isSrcSavedSetTempFlag(Long jobId) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			return repoPromoteJobSettingObj.isSrcSavedSetTempFlag();
		}
		return false;
	}

	/**
	 * Method setSrcSavedSetTempFlag.
	 * @param jobId
	 * @param isSrcSavedSetTempFlag
	 */
	public void setSrcSavedSetTempFlag(Long jobId, boolean isSrcSavedSetTempFlag) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.setSrcSavedSetTempFlag(isSrcSavedSetTempFlag);
		}
	}

	/**
	 * Method getDoLogFileWrite.
	 * @param jobId
	 * @return boolean
	 */
	public boolean getDoLogFileWrite(Long jobId) {
		// An unknown jobId gives false, although a registered job starts with true.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			return repoPromoteJobSettingObj.getDoLogFileWrite();
		}
		return false;
	}

	/**
	 * Method setDoLogFileWrite.
	 * @param jobId
	 * @param value
	 */
	public void setDoLogFileWrite(Long jobId, boolean value) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.setDoLogFileWrite(value);
		}
	}

	/**
	 * Method getValidateAtLevel.
	 * @param jobId
	 * @return int
	 */
	public int getValidateAtLevel(Long jobId) {
		// For an unknown jobId this returns 1, which matches the holder's own default.
		int value = 1;
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			value = repoPromoteJobSettingObj.getValidateAtLevel();
		}
		return value;
	}

	/**
	 * Method setValidateAtLevel.
	 * @param jobId
	 * @param value
	 */
	public void setValidateAtLevel(Long jobId, int value) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.setValidateAtLevel(value);
		}
	}

	/**
	 * Method isTargetSavedSetTempFlag.
	 * @param jobId
	 * @return boolean
	 */
	public boolean isTargetSavedSetTempFlag(Long jobId) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			return repoPromoteJobSettingObj.isTargetSavedSetTempFlag();
		}
		return false;
	}

	/**
	 * Method setTargetSavedSetTempFlag.
	 * @param jobId
	 * @param isTargetSavedSetTempFlag
	 */
	public void setTargetSavedSetTempFlag(Long jobId, boolean isTargetSavedSetTempFlag) {
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.setTargetSavedSetTempFlag(isTargetSavedSetTempFlag);
		}
	}

	/**
	 * Method setLogFileWriter.
	 * @param jobId
	 * @param value
	 */
	public void setLogFileWriter(Long jobId, PrintWriter value) {
		// Replaces the writer without closing the previous one, and does nothing when jobId has no
		// entry.
		RepoPromoteJobSettingObj repoPromoteJobSettingObj = repoPromoteJobCache.get(jobId);
		if (repoPromoteJobSettingObj != null) {
			repoPromoteJobSettingObj.setLogFileWriter(value);
		}
	}

}
