/*
 * Holds two result counters, searchTotal and returnTotal, as primitive longs that start at 0, with
 * plain accessors and a reflection-based toString; unlike ItemListDTO it carries no item list.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemTmpltSearchResultDTO {

	private long searchTotal = 0;
	private long returnTotal = 0;
	
	public long getSearchTotal() {
		return searchTotal;
	}
	public void setSearchTotal(long searchTotal) {
		this.searchTotal = searchTotal;
	}
	public long getReturnTotal() {
		return returnTotal;
	}
	public void setReturnTotal(long returnTotal) {
		this.returnTotal = returnTotal;
	} 
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}  
}
