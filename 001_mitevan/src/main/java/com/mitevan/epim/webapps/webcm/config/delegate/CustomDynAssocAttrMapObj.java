/*
 * Wraps one attribute mapping with its subset code set and a table of subset values that is filled
 * on demand. The table is null until initSubsetCodeSetValsHashMap runs, so the loaded flag tells a
 * caller whether that has happened.
 */
package com.mitevan.epim.webapps.webcm.config.delegate;

import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One attribute mapping of a dynamic association (code set detail to attribute), with the subset
 * of the attribute's code set that applies to the detail. The subset values are loaded on demand
 * (initSubsetCodeSetValsHashMap) and keyed by code set detail code.
 */
public class CustomDynAssocAttrMapObj {

	private BdynAssocAttrMap dynAssocAttrMapObj;
	private BcodeSet subsetCodeSetObj;
	/**
	 * After initialisation this is never null, though it may be empty.
	 */
	private LinkedHashMap<String, BdynCodeSetSubset> subsetCodeSetValsHashMap;
	/**
	 * Tells "loaded but empty" apart from "not yet loaded".
	 */
	private boolean subsetCodeSetValsLoadedFlag = false;

	public BdynAssocAttrMap getDynAssocAttrMapObj() {
		return dynAssocAttrMapObj;
	}

	public void setDynAssocAttrMapObj(BdynAssocAttrMap dynAssocAttrMapObj) {
		this.dynAssocAttrMapObj = dynAssocAttrMapObj;
	}

	/**
	 * @return the code set whose subset the mapping restricts the attribute to, or null.
	 */
	public BcodeSet getSubsetCodeSetObj() {
		return subsetCodeSetObj;
	}

	public void setSubsetCodeSetObj(BcodeSet subsetCodeSetObj) {
		this.subsetCodeSetObj = subsetCodeSetObj;
	}

	public LinkedHashMap<String, BdynCodeSetSubset> getSubsetCodeSetValsHashMap() {
		return subsetCodeSetValsHashMap;
	}

	public boolean getSubsetCodeSetValsLoadedFlag() {
		return subsetCodeSetValsLoadedFlag;
	}

	/**
	 * Replaces the subset values with the given ones (keyed by code, in list order) and marks them
	 * loaded. A null list loads an empty subset.
	 */
	public void initSubsetCodeSetValsHashMap(ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList) {
		// A new map is made on every call, so earlier values are dropped, not merged.
		subsetCodeSetValsHashMap = new LinkedHashMap<String, BdynCodeSetSubset>();
		if (dynCodeSetSubsetList != null) {
			for (BdynCodeSetSubset subset : dynCodeSetSubsetList) {
				// When two entries share a code, the later one replaces the earlier but keeps the
				// first one's position.
				subsetCodeSetValsHashMap.put(subset.getCodeSetDetailCode(), subset);
			}
		}
		subsetCodeSetValsLoadedFlag = true;
	}
}
