/*
 * Pairs a repository item with the number of search attribute values found for it. Both are given
 * at construction and can be replaced later through the setters.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * The custom class for tracking items found for search
 */
public class CustomRepoItemSummary
{
	private CustomRepositoryItem item = null;
   	/**
   	 * Taken from the constructor argument as is. There is no check, so any int is accepted,
   	 * including zero or a negative number.
   	 */
   	private int countOfSearchAttrValuesFound = 0;
	
   	/**
   	 * 
   	 * @param item
   	 * @param numberOfSearchAttrValuesFoundForItem
   	 */
	public CustomRepoItemSummary(CustomRepositoryItem item, int numberOfSearchAttrValuesFoundForItem) {
		super();
		this.item  = item;
		countOfSearchAttrValuesFound = numberOfSearchAttrValuesFoundForItem;
	}

	public CustomRepositoryItem getItem() {
		return item;
	}
	
	public int getCountOfSearchAttrValuesFound() {
		return countOfSearchAttrValuesFound;
	}
	
	/**
	 * 
	 * @param inCount
	 */
	public void setCountOfSearchAttrValuesFound(int inCount) {
		countOfSearchAttrValuesFound = inCount;
	}

	/**
	 * 
	 * @param item
	 */
	public void setItem(CustomRepositoryItem item) {
		this.item = item;
	}
   	
   	
}
