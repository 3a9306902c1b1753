/*
 * Holds attributeFName with a TreeMap from value strings to Long numbers, kept in ascending string
 * order. It also holds a separate totalCount and a String-to-String codeDescHash, each with a
 * getter and setter.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.HashMap;
import java.util.TreeMap;

public class CustomSnapshotValueList {
	
	public CustomSnapshotValueList() {}


	/**
	 * Set only through setTotalCount and never computed from attributeValues.
	 */
	private long totalCount = 0;
	
	private String attributeFName = "";
	
	private TreeMap<String, Long> attributeValues = new TreeMap<String,Long>();
	
	private HashMap<String,String> codeDescHash = new HashMap<String,String>();
	
	/**
	 * Stores the given map itself. totalCount stays 0 and codeDescHash stays empty, so both must
	 * be set separately.
	 */
	public CustomSnapshotValueList(String inAttributeFName, TreeMap<String,Long>  inAttributeValues) {
		attributeFName = inAttributeFName;
		attributeValues = inAttributeValues;
	}
	
	public HashMap<String,String> getCodeDescHash() {
		return codeDescHash;
	}

	public void setCodeDescHash(HashMap<String,String> codeDescHash) {
		this.codeDescHash  = codeDescHash;
	}



	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount( long totalCount) {
		this.totalCount = totalCount;
	}


	public void setAttributeFName(String value) {
		attributeFName = value;
	}

	public String getAttributeFName() {
		return attributeFName;
	}

	public void setAttributeValues( TreeMap<String,Long> value) {
		attributeValues = value;
	}

	public TreeMap<String,Long>  getAttributeValues() {
		return attributeValues;
	}

}
