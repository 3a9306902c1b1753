/*
 * Carries a Long-keyed map of objects together with an error counter, filled through the
 * two-argument constructor or the setters. The map is held by reference, so changes the caller
 * makes to it show through getFormatAttrValueMap.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.HashMap;

public class ItemSnapshotObj {
	private HashMap<Long, Object> formatAttrValueMap = null;
	private long errorCounter = 0;
	
	
	/**
	 * Leaves the map null and the counter at zero.
	 */
	public ItemSnapshotObj() {
		
	}

	public ItemSnapshotObj(HashMap<Long, Object> formatAttrValueMap, long errorCounter) {
		this.formatAttrValueMap = formatAttrValueMap;
		this.errorCounter = errorCounter;
	}

	
	/**
	 * @return the errorCounter
	 */
	public long getErrorCounter() {
		return errorCounter;
	}

	/**
	 * @param errorCounter the errorCounter to set
	 */
	public void setErrorCounter(long errorCounter) {
		this.errorCounter = errorCounter;
	}

	/**
	 * @return the formatAttrValueMap
	 */
	public HashMap<Long, Object> getFormatAttrValueMap() {
		return formatAttrValueMap;
	}

	/**
	 * @param formatAttrValueMap the formatAttrValueMap to set
	 */
	public void setFormatAttrValueMap(HashMap<Long, Object> formatAttrValueMap) {
		this.formatAttrValueMap = formatAttrValueMap;
	}
	
	
}
