/*
 * Holds one query result as either full CustomRepositoryItem entries or bare Long item ids,
 * together with a total row count, error messages and flags describing how the results were
 * produced. The constructor, setItems and addToItems sort each element into one of two lists by
 * its runtime type and set the type flag. getItems and cleanUp then read that flag to pick a list.
 * totalRows is set on its own and is not derived from the list sizes.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

public class CustomRepositoryItemList {


	private Long totalRows = new Long(0);

	private ArrayList<CustomRepositoryItem> itemsCriList = new ArrayList<CustomRepositoryItem>();
	
	private ArrayList<Long> itemsIdList = new ArrayList<Long>();
	
	// type 0: CustomRepositoryItem entries, type 1: item ids
	int type = 0;

	private ArrayList<String> errorItems = new ArrayList<String>();
	
	private boolean snapshotQueryResults = false;
	
	private boolean attrDataIncluded = true;

	private boolean resultsInTable = false;
	
	private String resultsTableName = null;

	private String queryString = null;
	
	public CustomRepositoryItemList() {}
	
	/**
	 * Long elements go to the id list and anything else is cast to CustomRepositoryItem, so
	 * another type throws ClassCastException and a null element lands in the item list. The flag
	 * follows the last element: [item, 7L] leaves type 1, and getItems returns only [7L]. An empty
	 * list leaves type 0, and a null inItems throws NullPointerException here, unlike setItems.
	 */
	public CustomRepositoryItemList(Long numRows, ArrayList<?> inItems) {
		totalRows = numRows;
		itemsCriList = new ArrayList<CustomRepositoryItem>();
		itemsIdList = new ArrayList<Long>();
		type = 0;
		for (Object item: inItems) {
			if (item instanceof Long) {
		    	type =1;
				itemsIdList.add((Long)item);
	    	} else {
	    		type =0;
				itemsCriList.add( (CustomRepositoryItem) item);
	    	}
		}
	}

	/**
	 * Discards both lists before sorting, so earlier contents are lost; a null argument leaves
	 * both lists empty with type 0.
	 */
	public void setItems(ArrayList<?> inItems) {
		itemsCriList = new ArrayList<CustomRepositoryItem>();
		itemsIdList = new ArrayList<Long>();
		type = 0;
		if (inItems != null) {
	    	for (Object item: inItems) {
	    		if (item instanceof Long) {
			    	type =1;
					itemsIdList.add((Long)item);
		    	} else {
		    		type =0;
					itemsCriList.add( (CustomRepositoryItem) item);
		    	}
			}
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it alter this object.
	 */
	public ArrayList<?> getItems() {
		if (type == 1) return itemsIdList; 
		else return itemsCriList;
	}


	/**
	 * Appends to the existing lists without clearing them. An empty argument keeps the current
	 * type, and a null one throws NullPointerException.
	 */
	public void addToItems(ArrayList<?>  inItems) {
	    for ( Object item: inItems) {
	    	if (item instanceof Long) {
		    	type =1;
				itemsIdList.add((Long)item);
	    	} else {
	    		type =0;
				itemsCriList.add( (CustomRepositoryItem) item);
	    	}
		}
	}

	public void setErrorItems( ArrayList<String> inItems) {
		errorItems = inItems;
	}
	
	public ArrayList<String> getErrorItems() { return errorItems; }
	
	public Long getTotalRows() {
		return this.totalRows;
	}

	public void setTotalRows( Long inTotalRows ) {
		this.totalRows = inTotalRows;
	}

	public boolean getSnapshotQueryResults() {
		return snapshotQueryResults;
	}

	public void setSnapshotQueryResults( boolean snapshotQuery ) {
		snapshotQueryResults = snapshotQuery;
	}
	
	public boolean getAttrDataIncluded() {
		return attrDataIncluded;
	}

	public void setAttrDataIncluded( boolean value ) {
		attrDataIncluded = value;
	}
	
	public boolean getResultsInTable() {
		return resultsInTable;
	}
	
	public void setResultsInTable( boolean value ) {
		resultsInTable = value;
	}

	public String getResultsTableName() {
		return resultsTableName;
	}
	
	public void setResultsTableName( String value ) {
		resultsTableName = value;
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	public void setQueryString( String value ) {
		queryString = value;
	}
	
	/**
	 * For type 1 only the id list is dropped; otherwise each item's own cleanUp runs before the
	 * item list is dropped. Afterwards getItems returns null, so the object should not be read
	 * again.
	 */
	public void cleanUp() throws Exception {
		if (type == 1) {
			itemsIdList = null;
		} else {
			if (itemsCriList != null) {
				for (CustomRepositoryItem item : itemsCriList) {
					item.cleanUp();
				}
			}
			itemsCriList = null;
		}
	}
	
	/**
	 * Returns the underlying list directly whatever the type flag says, so callers can see entries
	 * that getItems would not return.
	 */
	public ArrayList<CustomRepositoryItem> getItemsCustomRepostoryItemList() {
		return itemsCriList;
	}

	public ArrayList<Long> getItemsIdList() {
		return itemsIdList;
	}

	/**
	 * Replaces the id list without changing the type flag, so getItems still returns the item list
	 * while type is 0.
	 */
	public void setItemsIdList(ArrayList<Long> itemsIdList) {
		this.itemsIdList = itemsIdList;
	}
}
