/*
 * Generic result holder with items keyed by string in a LinkedHashMap, which keeps the order
 * entries were put in, plus two counters starting at 0 that are set independently of the map.
 */
package com.mitevan.epim.restservice.model;

import java.util.LinkedHashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SimpleListDTO<D> 
{
	private LinkedHashMap<String,D> itemHash;
	private long totalCount = 0;
	private long returnTotal = 0;
	
	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	public LinkedHashMap<String,D> getItemHash() 
	{
		return itemHash;
	}

	public void setItemHash(LinkedHashMap<String,D> itemHash) 
	{
		this.itemHash = itemHash;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getReturnTotal() {
		return returnTotal;
	}

	public void setReturnTotal(long returnTotal) {
		this.returnTotal = returnTotal;
	}
}
