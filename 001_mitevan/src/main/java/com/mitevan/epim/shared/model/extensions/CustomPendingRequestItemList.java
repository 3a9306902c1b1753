package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomPendingRequestItemList {
   	/**
   	 * Set independently of requestItems; nothing here keeps it equal to the list size.
   	 */
   	private Long totalRows = new Long(0);
   	private ArrayList<CustomPendingRequestItemObj> requestItems = new ArrayList<CustomPendingRequestItemObj>();
   	private ArrayList<String> errorItems = new ArrayList<String>();
   	
	/**
	 * @return the errorItems
	 */
	public ArrayList<String> getErrorItems() {
		return errorItems;
	}
	/**
	 * @param errorItems the errorItems to set
	 */
	public void setErrorItems(ArrayList<String> errorItems) {
		this.errorItems = errorItems;
	}
	/**
	 * @return the requestItems
	 */
	public ArrayList<CustomPendingRequestItemObj> getRequestItems() {
		return requestItems;
	}
	/**
	 * @param requestItems the requestItems to set
	 */
	public void setRequestItems(
			ArrayList<CustomPendingRequestItemObj> requestItems) {
		this.requestItems = requestItems;
	}
	/**
	 * @return the totalRows
	 */
	public Long getTotalRows() {
		return totalRows;
	}
	/**
	 * @param totalRows the totalRows to set
	 */
	public void setTotalRows(Long totalRows) {
		this.totalRows = totalRows;
	}
	
	/**
	 * Cleans up the repository items of all request items and drops the list.
	 * 
	 * @throws Exception
	 */
	public void cleanUp() throws Exception{
		// Items without a repository item are skipped.
		if(this.requestItems != null){
			Iterator<CustomPendingRequestItemObj> iter = requestItems.iterator();
			CustomPendingRequestItemObj item;
			while(iter.hasNext()){
				item = iter.next();
				if (item.getRepositoryItem() != null)
					item.getRepositoryItem().cleanUp();
			}
		}
		// Set to null after cleanup, so getRequestItems returns null afterwards. If a cleanup call
		// throws, the list is left in place.
		requestItems = null;
	}
}
