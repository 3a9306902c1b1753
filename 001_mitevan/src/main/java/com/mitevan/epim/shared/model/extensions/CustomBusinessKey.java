/*
 * Collects business key entries for one repository in two maps: independent entries keyed by
 * sequence number, and combined entries grouped into lists by group name. Each add method wraps
 * its arguments in a new CustomBusinessKeyEntry.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * CustomBusinessKey.java
 * 
 * This class represents a high level container designed to hold Business Key Tracker information.
 *
 * 
 */
public class CustomBusinessKey {

	public final static int KEYS_INDEPENDENT	=	1;
	public final static int KEYS_COMBINE		=	2;
	
	private HashMap<Long, CustomBusinessKeyEntry>independentKeysMap = null;
	private HashMap<String, ArrayList<CustomBusinessKeyEntry>>combinedKeysMap = null;
	private String repositoryName = null;
	
	/**
	 * Leaves both maps null, so the add methods throw until an object made with the
	 * repository-name constructor is used instead.
	 */
	public CustomBusinessKey() {}
	
	public CustomBusinessKey(String repoName) {
		this.repositoryName = repoName;
		this.independentKeysMap = new HashMap<Long, CustomBusinessKeyEntry>();
		this.combinedKeysMap = new HashMap<String, ArrayList<CustomBusinessKeyEntry>>();
	}
	
	public void setRepositoryName(String value) {
		repositoryName = value;
	}
	
	public String getRepositoryName() {
		return repositoryName;
	}
	
	public HashMap<Long, CustomBusinessKeyEntry> getIndependentKeysMap() {
		return independentKeysMap;
	}
	public void addToIndependentKeysMap(BformatAttr fa, Long seq, Long handling) {
		CustomBusinessKeyEntry cbke = new CustomBusinessKeyEntry(fa, seq, handling);
		// A new entry with a sequence number already in the map replaces the earlier entry.
		independentKeysMap.put(seq, cbke);
	}
	
	public HashMap<String, ArrayList<CustomBusinessKeyEntry>> getCombinedKeysMap() {
		return combinedKeysMap;
	}
	
	public void addToCombinedKeysMap(String groupName, BformatAttr fa, Long seq, Long handling) {
		CustomBusinessKeyEntry cbke = new CustomBusinessKeyEntry(fa, seq, handling);
		ArrayList<CustomBusinessKeyEntry>existingCombinedKeys = combinedKeysMap.get(groupName);
		// The first entry for a group creates its list, and later entries append to it. Two calls
		// with the same group name therefore yield a list of two entries in call order.
		if(existingCombinedKeys == null)
			existingCombinedKeys = new ArrayList<CustomBusinessKeyEntry>();
		
		existingCombinedKeys.add(cbke);
		combinedKeysMap.put(groupName, existingCombinedKeys);
	}
}
