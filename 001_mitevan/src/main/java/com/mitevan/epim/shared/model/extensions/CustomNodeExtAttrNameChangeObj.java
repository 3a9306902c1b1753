package com.mitevan.epim.shared.model.extensions;

import java.util.HashMap;

/**
 * Pairs codeVal with extAttrNameChangeMap. The map is stored and returned by reference, so the
 * caller's changes show here. Both stay null under the no-argument constructor.
 */
public class CustomNodeExtAttrNameChangeObj {
	private String codeVal = null;
	private HashMap<String, String> extAttrNameChangeMap = null;
	
	public CustomNodeExtAttrNameChangeObj(){
		
	}
	
	/**
	 * @param codeVal
	 * @param extAttrNameChangeMap
	 */
	public CustomNodeExtAttrNameChangeObj(String codeVal, HashMap<String, String> extAttrNameChangeMap) {
		this.codeVal = codeVal;
		this.extAttrNameChangeMap = extAttrNameChangeMap;
	}
	/**
	 * @return the codeVal
	 */
	public String getCodeVal() {
		return codeVal;
	}
	/**
	 * @param codeVal the codeVal to set
	 */
	public void setCodeVal(String codeVal) {
		this.codeVal = codeVal;
	}
	/**
	 * @return the extAttrNameChangeMap
	 */
	public HashMap<String, String> getExtAttrNameChangeMap() {
		return extAttrNameChangeMap;
	}

	/**
	 * @param extAttrNameChangeMap the extAttrNameChangeMap to set
	 */
	public void setExtAttrNameChangeMap(HashMap<String, String> extAttrNameChangeMap) {
		this.extAttrNameChangeMap = extAttrNameChangeMap;
	}

}
