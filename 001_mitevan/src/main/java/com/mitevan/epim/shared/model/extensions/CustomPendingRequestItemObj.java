package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BpendingRequestDetail;

/**
 * Custom pending request item object for a repository item
 * 
 */
public class CustomPendingRequestItemObj {
	/**
	 * Both fields start null and are held by reference. CustomPendingRequestItemList.cleanUp skips
	 * an item whose repository item is null.
	 */
	private CustomRepositoryItem repositoryItem = null;
	private BpendingRequestDetail pendingRequestDetail = null;
	
	/**
	 * @return the pendingRequestDetail
	 */
	public BpendingRequestDetail getPendingRequestDetail() {
		return pendingRequestDetail;
	}
	/**
	 * @param pendingRequestDetail the pendingRequestDetail to set
	 */
	public void setPendingRequestDetail(
			BpendingRequestDetail pendingRequestDetail) {
		this.pendingRequestDetail = pendingRequestDetail;
	}
	/**
	 * @return the repositoryItem
	 */
	public CustomRepositoryItem getRepositoryItem() {
		return repositoryItem;
	}
	/**
	 * @param repositoryItem the repositoryItem to set
	 */
	public void setRepositoryItem(CustomRepositoryItem repositoryItem) {
		this.repositoryItem = repositoryItem;
	}
	
	
}
