/*
 * Generic result holder: items keyed by string in insertion order, a separate string-to-string
 * map, and two counters that start at 0. Nothing here ties the counters to the size of either map;
 * callers set each one.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SimpleHashListDTO<D> 
{
	private LinkedHashMap<String,D> itemHash;
	/**
	 * A plain HashMap, so unlike itemHash its iteration order is not defined.
	 */
	private HashMap<String,String> descHash;
	private long totalCount = 0;
	private long returnTotal = 0;
	
	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	public HashMap<String,String> getDescHash() 
	{
		return descHash;
	}

	public void setDescHash(HashMap<String,String> descHash) 
	{
		this.descHash = descHash;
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
