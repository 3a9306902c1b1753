/*
 * Wraps a BcodeSetDetail together with a map from property name to value and looks up values by
 * name.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BcodeSetDetail;

import java.util.HashMap;

public class CustomCodeSetDetailObject {

	private BcodeSetDetail codeSetDetail = null;
	private HashMap<String, String> propertyMap = new HashMap<String, String>();
	
	public CustomCodeSetDetailObject(){}
	
	public CustomCodeSetDetailObject(BcodeSetDetail codeSetDetail, HashMap<String, String> propertyMap){
		this.codeSetDetail = codeSetDetail;
		// A null map is replaced by an empty one here, but setPropertyMap stores null as given.
		if(propertyMap == null){
			this.propertyMap = new HashMap<String, String>();
		}
		else{
			this.propertyMap = propertyMap;
		}
	}

	public BcodeSetDetail getCodeSetDetail() {
		return codeSetDetail;
	}

	public void setCodeSetDetail(BcodeSetDetail codeSetDetail) {
		this.codeSetDetail = codeSetDetail;
	}

	public HashMap<String, String> getPropertyMap() {
		return propertyMap;
	}

	public void setPropertyMap(HashMap<String, String> propertyMap) {
		this.propertyMap = propertyMap;
	}
	
	public String getPropertyValue(String propertyName){
		// Returns an empty string when the map is null, but null when the map exists and lacks the
		// name.
		if(propertyMap != null){
			return propertyMap.get(propertyName);
		}
		return ""; // return empty string.
	}
	
	

	
}
