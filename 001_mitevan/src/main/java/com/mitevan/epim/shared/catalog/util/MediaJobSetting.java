/*
 * Holds per-job state for media jobs in a process-wide registry keyed by job id. Each entry keeps
 * the job history record, the master-detail object, the Hibernate session, the list of repository
 * format attribute mappings and the log writer, plus an abort flag. Callers register a job with
 * setMediaJobSetting, may reset its item count with initMediaHistoryCount, add to it with
 * updateMediaHistoryCount while it runs, and drop it with removeMediaJobSetting or clear. Each
 * getter returns null for an id that has not been registered.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.hibernate.Session;

public class MediaJobSetting {
	
	/**
	 * Single eagerly built instance; the cache itself is static, so every caller works on the same
	 * map.
	 */
	private static MediaJobSetting currentInstance = new MediaJobSetting();
	
	/**
	 * Hashtable refuses null keys, so a null jobId makes any of these calls throw
	 * NullPointerException.
	 */
	private static Hashtable<Long, MediaJobSettingObj> mediaJobCache = new Hashtable<Long, MediaJobSettingObj>();
	
	public static MediaJobSetting getInstance() {
		return currentInstance;
	}
	
	/**
	 * The history argument is what getMediaHistoryVO later returns. Re-registering an id replaces
	 * the old entry and resets its aborted flag to false.
	 */
	public synchronized void setMediaJobSetting(Long jobId, BjobHistory snapshotHistoryVO, MasterDetailObject masterDetailObject, Session session,  ArrayList<BrepositoryFmtAttrMapping> mediaAttrMappingList, PrintWriter logFileWriter) {
		MediaJobSettingObj mediaJobSettingObj = new MediaJobSettingObj(snapshotHistoryVO, masterDetailObject, session,  mediaAttrMappingList, logFileWriter);
		mediaJobCache.put(jobId, mediaJobSettingObj);
	}
	
	public synchronized void removeMediaJobSetting(Long jobId) {
		mediaJobCache.remove(jobId);
	}
	
	public synchronized void clear() {
		mediaJobCache.clear();
	}
	
	public MasterDetailObject getMasterDetailObject(Long jobId) {
		MasterDetailObject masterDetailObject = null;
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			masterDetailObject = mediaJobSettingObj.getMasterDetailObject();
		}
		return masterDetailObject;
	}
	
	public Session getSession(Long jobId) {
		Session session = null;
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			session = mediaJobSettingObj.getSession();
		}
		return session;
	}
	
	/**
	 * Returns the list reference stored at registration, so changes made through it are seen by
	 * every later caller for that job.
	 */
	public ArrayList<BrepositoryFmtAttrMapping> getMediaAttrMappingList(Long jobId) {
		ArrayList<BrepositoryFmtAttrMapping> mediaAttrMappingList = null;
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			mediaAttrMappingList = mediaJobSettingObj.getMediaAttrMappingList();
		}
		return mediaAttrMappingList;
	}
	
	public BjobHistory getMediaHistoryVO(Long jobId) {
		BjobHistory mediaHistoryVO = null;
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			mediaHistoryVO = mediaJobSettingObj.getMediaHistoryVO();
		}
		return mediaHistoryVO;
	}
	
	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			logFileWriter = mediaJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}
	
	/**
	 * Unknown ids are ignored; the nested method shows how the new total is formed.
	 */
	public synchronized void updateMediaHistoryCount(Long jobId, long proccesedItems) {
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			mediaJobSettingObj.updateMediaHistoryCount(proccesedItems);
		}
	}
	/**
	 * Call this before counting starts so that updates add to zero rather than to a count already
	 * on the record.
	 */
	public synchronized void initMediaHistoryCount(Long jobId) {
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			mediaJobSettingObj.initMediaHistoryCount();
		}
	}
	
	/**
	 * Null means not registered; otherwise the result is true or false, so unboxing without a null
	 * check can throw.
	 */
	public Boolean isAborted(Long jobId) {
		Boolean aborted = null;
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			aborted = new Boolean(mediaJobSettingObj.isAborted());
		}
		return aborted;
	}
	
	/**
	 * Only flips the flag; the entry stays in the cache until it is removed.
	 */
	public void abort(Long jobId) {
		MediaJobSettingObj mediaJobSettingObj = mediaJobCache.get(jobId);
		if (mediaJobSettingObj != null) {
			mediaJobSettingObj.abort();
		}
	}
	
	private class MediaJobSettingObj {
		private BjobHistory mediaHistoryVO;
		private MasterDetailObject masterDetailObject;
		private Session session;
		private PrintWriter logFileWriter;
		private ArrayList<BrepositoryFmtAttrMapping> mediaAttrMappingList;
		private boolean aborted = false;
		
		public MediaJobSettingObj(BjobHistory mediaHistoryVO, MasterDetailObject masterDetailObject, Session session,  ArrayList<BrepositoryFmtAttrMapping> mediaAttrMappingList, PrintWriter logFileWriter) {
			this.mediaHistoryVO = mediaHistoryVO;
			this.masterDetailObject = masterDetailObject;
			this.session = session;
			this.mediaAttrMappingList = mediaAttrMappingList;
			this.logFileWriter = logFileWriter;
		}
		
		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}
		
		public MasterDetailObject getMasterDetailObject() {
			return masterDetailObject;
		}
		
		public Session getSession() {
			return session;
		}
		
		public ArrayList<BrepositoryFmtAttrMapping> getMediaAttrMappingList() {
			return mediaAttrMappingList;
		}
		
		public BjobHistory getMediaHistoryVO() {
			return mediaHistoryVO;
		}
		
		public void updateMediaHistoryCount(long proccesedItems) {
			// A null stored count is read as zero. For example, 0 after initMediaHistoryCount plus
			// 25 gives 25, and a further 5 gives 30.
			proccesedItems += (mediaHistoryVO.getNumItemUpdates() != null ? mediaHistoryVO.getNumItemUpdates().longValue() : 0);
			mediaHistoryVO.setNumItemUpdates(new Long(proccesedItems));
		}
		/**
		 * Overwrites any existing count, null included, with zero.
		 */
		public void initMediaHistoryCount() {
			mediaHistoryVO.setNumItemUpdates(new Long(0));
		}

		public boolean isAborted() {
			return aborted;
		}
		
		public void abort() {
			aborted = true;
		}
	}

}
