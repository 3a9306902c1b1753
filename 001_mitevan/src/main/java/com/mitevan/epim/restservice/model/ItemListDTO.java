/*
 * Wraps a list of ItemDTO results with two counters, searchTotal and returnTotal, that start at 0,
 * and a snapshot flag that starts false. Nothing here ties either counter to itemList's size, so
 * the caller must set all three.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemListDTO {
	/**
	 * Unlike the counters this has no default, so getItemList returns null until setItemList runs.
	 */
	private ArrayList<ItemDTO> itemList;

	private long searchTotal = 0;
	private long returnTotal = 0;
	private boolean isSnapshotQueryResults = false;
	
	public ArrayList<ItemDTO> getItemList() {
		return itemList;
	}
	public void setItemList(ArrayList<ItemDTO> cList) {
		this.itemList = cList;
	}
	public long getReturnTotal() {
		return returnTotal;
	}
	public void setReturnTotal(long returnTotal) {
		this.returnTotal = returnTotal;
	}
	public long getSearchTotal() {
		return searchTotal;
	}
	public void setSearchTotal(long searchTotal) {
		this.searchTotal = searchTotal;
	}
	public boolean isSnapshotQueryResults() {
		return isSnapshotQueryResults;
	}

	public void setSnapshotQueryResults(boolean isSnapshotQueryResults) {
		this.isSnapshotQueryResults = isSnapshotQueryResults;
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}  
}
