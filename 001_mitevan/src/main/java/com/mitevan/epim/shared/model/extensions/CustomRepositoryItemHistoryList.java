/*
 * Pairs a list of BrepositoryItemHistory entries with a total row count, which is stored
 * separately and so need not match the list size. Both the constructor and the setters keep the
 * given references as they are.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BrepositoryItemHistory;

import java.util.ArrayList;

public class CustomRepositoryItemHistoryList {


	/**
	 * Starts at 0 with an empty list, so an unfilled instance reads as no results; the
	 * two-argument constructor may replace either with null.
	 */
	private Long totalRows = new Long(0);

	private ArrayList<BrepositoryItemHistory> items = new ArrayList<BrepositoryItemHistory>();

	
	public CustomRepositoryItemHistoryList() {}
	
	
	public CustomRepositoryItemHistoryList( Long numRows, ArrayList<BrepositoryItemHistory> inItems) { 
		totalRows = numRows;
		items = inItems;
	}

	public void setItems( ArrayList<BrepositoryItemHistory> inItems) {
		items = inItems;
	}
	
	public ArrayList<BrepositoryItemHistory> getItems() { return items; }
	

	public Long getTotalRows() {
		return this.totalRows;
	}

	public void setTotalRows( Long inTotalRows ) {
		this.totalRows = inTotalRows;
	}

}
