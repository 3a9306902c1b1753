/*
 * Keeps per-job state for link jobs in one process-wide registry keyed by job id, so code running
 * a job can fetch its history record, master-detail object, Hibernate session, log writer and
 * flags by id alone. A job is registered with setLinkJobSetting, read and updated while it runs,
 * and dropped with removeLinkJobSetting or clear. Each getter returns null for an id that is not
 * registered rather than throwing. The map is static and reached through the single eagerly built
 * instance, so all callers share it.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.PrintWriter;
import java.util.Hashtable;

import org.hibernate.Session;

public class LinkJobSetting {
	
	/**
	 * Eagerly created single instance handed out by getInstance; it holds no state of its own.
	 */
	private static LinkJobSetting currentInstance = new LinkJobSetting();
	
	/**
	 * Hashtable rejects null keys, so passing a null jobId to any method here throws
	 * NullPointerException.
	 */
	private static Hashtable<Long, LinkJobSettingObj> LinkJobCache = new Hashtable<Long, LinkJobSettingObj>();
	
	public static LinkJobSetting getInstance() {
		return currentInstance;
	}
	
	/**
	 * Registering an id that is already present replaces its previous entry, and the new entry's
	 * aborted flag starts false again.
	 */
	public synchronized void setLinkJobSetting(Long jobId, BjobHistory LinkHistoryVO, MasterDetailObject masterDetailObject, Session session,  boolean firstTimeSyncIn, PrintWriter logFileWriter) {
		LinkJobSettingObj linkJobSettingObj = new LinkJobSettingObj(LinkHistoryVO, masterDetailObject, session,  firstTimeSyncIn, logFileWriter);
		LinkJobCache.put(jobId, linkJobSettingObj);
	}
	
	public synchronized void removeLinkJobSetting(Long jobId) {
		LinkJobCache.remove(jobId);
	}
	
	public synchronized void clear() {
		LinkJobCache.clear();
	}
	
	public MasterDetailObject getMasterDetailObject(Long jobId) {
		MasterDetailObject masterDetailObject = null;
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			masterDetailObject = linkJobSettingObj.getMasterDetailObject();
		}
		return masterDetailObject;
	}
	
	public Session getSession(Long jobId) {
		Session session = null;
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			session = linkJobSettingObj.getSession();
		}
		return session;
	}
	
	public BjobHistory getLinkHistoryVO(Long jobId) {
		BjobHistory LinkHistoryVO = null;
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			LinkHistoryVO = linkJobSettingObj.getLinkHistoryVO();
		}
		return LinkHistoryVO;
	}
	
	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			logFileWriter = linkJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;
	}
	
	/**
	 * Adds to the running item count on the stored history record; an id with no entry is ignored.
	 */
	public synchronized void updateLinkHistoryCount(Long jobId, long proccesedItems) {
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			linkJobSettingObj.updateLinkHistoryCount(proccesedItems);
		}
	}
	
	/**
	 * Returns a tri-state: null means the job is not registered, so callers must null-check before
	 * unboxing.
	 */
	public Boolean isAborted(Long jobId) {
		Boolean aborted = null;
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			aborted = new Boolean(linkJobSettingObj.isAborted());
		}
		return aborted;
	}
	
	/**
	 * Same tri-state as isAborted: null for an unknown id, otherwise the flag given at
	 * registration.
	 */
	public Boolean getFirstTimeSyncIn(Long jobId) {
	    Boolean firstTimeSyncIn = null;
	    LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
	    if (linkJobSettingObj != null) {
	            firstTimeSyncIn = new Boolean(linkJobSettingObj.getFirstTimeSyncIn());
	    }
	    return firstTimeSyncIn;
	}
	
	/**
	 * Sets the flag that isAborted reports; it does nothing for an unregistered id, and the entry
	 * stays until removed.
	 */
	public void abort(Long jobId) {
		LinkJobSettingObj linkJobSettingObj = LinkJobCache.get(jobId);
		if (linkJobSettingObj != null) {
			linkJobSettingObj.abort();
		}
	}
	
	private class LinkJobSettingObj {
		private BjobHistory LinkHistoryVO;
		private MasterDetailObject masterDetailObject;
		private Session session;
		private PrintWriter logFileWriter;
		private boolean aborted = false;
		private boolean firstTimeSyncIn;
		
		public LinkJobSettingObj(BjobHistory LinkHistoryVO, MasterDetailObject masterDetailObject, Session session, boolean firstTimeSyncIn, PrintWriter logFileWriter) {
			this.LinkHistoryVO = LinkHistoryVO;
			this.masterDetailObject = masterDetailObject;
			this.session = session;
			this.logFileWriter = logFileWriter;
			this.firstTimeSyncIn = firstTimeSyncIn;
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
		
		public BjobHistory getLinkHistoryVO() {
			return LinkHistoryVO;
		}
		
		public void updateLinkHistoryCount(long proccesedItems) {
			// A null stored count is read as zero. For example, a stored 40 plus 10 processed
			// gives 50. The record is the same object the caller registered, so the caller sees
			// the new total.
			proccesedItems += (LinkHistoryVO.getNumItemUpdates() != null ? LinkHistoryVO.getNumItemUpdates().longValue() : 0);
			LinkHistoryVO.setNumItemUpdates(new Long(proccesedItems));
		}
		
		public boolean isAborted() {
			return aborted;
		}
		
		public void abort() {
			aborted = true;
		}
		
		public boolean getFirstTimeSyncIn() {
		    return firstTimeSyncIn;
		}
	}

}
