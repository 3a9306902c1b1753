/*
 * Holds one action name with a sorted list of attribute names, built from explicit values or from
 * a two-element JSON array shaped [action, [names...]], and written back as a JSON array of the
 * same shape. isSame compares two instances by action and by names position by position, ignoring
 * case, and gives the duplicate test used by the list class.
 */
package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class WebProdGenSplitCloneInfo {
	private String act = "";
	private ArrayList<String> attrNameList = new ArrayList<String>(); //attr list
	
	
	//Constructor
	public WebProdGenSplitCloneInfo() {
	    
	}

	public WebProdGenSplitCloneInfo(String act, ArrayList<String> attrNameList) {
		this.act = act;
		// The caller's list is copied and then sorted, so later changes to that list do not reach
		// this object; a null list leaves an empty one.
		this.attrNameList = new ArrayList<String>();
		if (attrNameList != null) {
		    this.attrNameList.addAll(attrNameList);
		    
		    Collections.sort(this.attrNameList);
		}
	}
	
	public WebProdGenSplitCloneInfo(JSONArray actionAttrsJarr) {
	    this.act = "";
	    this.attrNameList = new ArrayList<String>();
	    
	    if (actionAttrsJarr == null) return;
	    
		try {
			// An array with fewer than two elements leaves the action and the list empty; an
			// element of the wrong type throws, which is caught, leaving whatever was read so far
			// unsorted.
			if (actionAttrsJarr.length() >= 2) {
				this.act = actionAttrsJarr.getString(0);
				JSONArray attrsJarr = actionAttrsJarr.getJSONArray(1);
				if (attrsJarr != null && attrsJarr.length() > 0) {
					String attrName = "";
					for (int i = 0; i < attrsJarr.length(); i++) {
						attrName = attrsJarr.getString(i);
						this.attrNameList.add(attrName);
					}
				}
			}
			
			Collections.sort(this.attrNameList);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}	    
	}
	
	//to JSONArray
	public JSONArray toJSONArray() {
	    try {
	    	JSONArray newActionAttrsJarr = new JSONArray();
	    	// The first element is always the literal "SPLIT", whatever the action field holds.
	    	newActionAttrsJarr.put("SPLIT");
        
	    	JSONArray newAttrsJarr = new JSONArray();
	    	for(int k=0;k<attrNameList.size();k++) {
        	
	    		newAttrsJarr.put(attrNameList.get(k));
	    	}

	    	newActionAttrsJarr.put(newAttrsJarr);
				
	    	return newActionAttrsJarr;
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    return null;
	}

	public boolean isSame(WebProdGenSplitCloneInfo curObj) {
		if (curObj == null) return false;
		
		try {
			if (this.act.equalsIgnoreCase(curObj.getAct()) == false) return false;
			
			int size1 = 0;
			if (this.attrNameList != null) {
			    size1 = this.attrNameList.size();
			}
			
			int size2 = 0;
			if (curObj != null && curObj.getAttrNameList() != null) {
			    size2 = curObj.getAttrNameList().size();
			}
	    
			if (size1 != size2) return false;
			
			// Names are compared by position, so the same names in a different order do not match;
			// the constructors sort, but setAttrNameList stores its list as given.
			for (int i = 0; i < size1; i++) {
				if (this.attrNameList.get(i).equalsIgnoreCase(curObj.getAttrNameList().get(i)) == false) {
				    return false;
				}
			}
			
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}
	
	public ArrayList<String> getAttrNameList() {
		return attrNameList;
	}

	public void setAttrNameList(ArrayList<String> attrNameList) {
		this.attrNameList = attrNameList;
	}

	
}
