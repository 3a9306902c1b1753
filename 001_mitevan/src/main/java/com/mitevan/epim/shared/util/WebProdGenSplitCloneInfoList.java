/*
 * Keeps an ordered collection of WebProdGenSplitCloneInfo entries, filled from a JSON array string
 * of entry arrays or by adding entries one at a time, and serializes it back to a JSON array
 * string. Additions go through isSame, so an entry equal to one already held is not stored twice,
 * and the lookups use the same test to find an entry's index or presence. The list field stays
 * null until the first entry is parsed or added, and each method treats null and empty alike. Only
 * entries whose action is "SPLIT" feed the attribute-name merge at the end.
 */
package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

public class WebProdGenSplitCloneInfoList {
	private ArrayList<WebProdGenSplitCloneInfo> webProdGenSplitCloneInfoList = null;
	
	//Constructor
	public WebProdGenSplitCloneInfoList() {
	    
	}
	
	public WebProdGenSplitCloneInfoList(WebProdGenSplitCloneInfo webProdGenSplitCloneInfo) {
	    this.addWebProdGenSplitCloneInfo(webProdGenSplitCloneInfo);
	}
	
    public WebProdGenSplitCloneInfoList(String webProdGenSplitCloneInfoListJsonStr) {
    	if (webProdGenSplitCloneInfoListJsonStr == null || 
		 	webProdGenSplitCloneInfoListJsonStr.equals("") == true) {
		    // A null or empty string leaves the list null, so toJSONArrayString later returns
		    // null.
		    return;
		}
    	
		try {
			JSONArray webProdGenSplitCloneInfoListJsonArray = new JSONArray(webProdGenSplitCloneInfoListJsonStr);
			
			if (webProdGenSplitCloneInfoListJsonArray != null && webProdGenSplitCloneInfoListJsonArray.length() > 0 ) {
			    webProdGenSplitCloneInfoList = new ArrayList<WebProdGenSplitCloneInfo>();

			    JSONArray jArray = null;
			    for (int i=0; i < (webProdGenSplitCloneInfoListJsonArray.length()); i++) {
			    	// Entries are appended without the duplicate check that
			    	// addWebProdGenSplitCloneInfo applies. An element that is not an array throws,
			    	// which is caught, keeping the entries parsed before it.
			    	jArray = webProdGenSplitCloneInfoListJsonArray.getJSONArray(i);
			    	webProdGenSplitCloneInfoList.add(new WebProdGenSplitCloneInfo(jArray));
			    }
			}
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		}
    }
    //to JSONArray
	public String toJSONArrayString() {
        try {
            // A null or empty list gives null rather than an empty JSON array string.
            if (webProdGenSplitCloneInfoList != null && webProdGenSplitCloneInfoList.size() > 0) {
			    JSONArray webProdGenDetailObjListJsonArray = new JSONArray();
			    WebProdGenSplitCloneInfo webProdGenSplitCloneInfo = null;
			    
			    for(int i=0;i<webProdGenSplitCloneInfoList.size();i++) {
					webProdGenSplitCloneInfo = webProdGenSplitCloneInfoList.get(i);
					webProdGenDetailObjListJsonArray.put(webProdGenSplitCloneInfo == null ? null : webProdGenSplitCloneInfo.toJSONArray());
			    }
			    
			    return webProdGenDetailObjListJsonArray.toString();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
	
	public void addWebProdGenSplitCloneInfo(WebProdGenSplitCloneInfo webProdGenSplitCloneInfo) {
        if (webProdGenSplitCloneInfoList == null) {
            webProdGenSplitCloneInfoList = new ArrayList<WebProdGenSplitCloneInfo>();
        }
        
        // The first entry is stored without comparison; each later one is added only if no held
        // entry's isSame matches it.
        if (webProdGenSplitCloneInfoList.size() <= 0) {
            webProdGenSplitCloneInfoList.add(webProdGenSplitCloneInfo);
            return;
        }
        
        WebProdGenSplitCloneInfo tmpObj = null;
        for (int i = 0; i < webProdGenSplitCloneInfoList.size(); i++) {
            tmpObj = webProdGenSplitCloneInfoList.get(i);
            if (tmpObj.isSame(webProdGenSplitCloneInfo) == true) return;
        }
        
        webProdGenSplitCloneInfoList.add(webProdGenSplitCloneInfo);
    }
  
	
    public int getSameWebProdGenCloneInfoIndex(WebProdGenSplitCloneInfo webProdGenSplitCloneInfo) {
        if (webProdGenSplitCloneInfoList == null || 
                webProdGenSplitCloneInfoList.size() <= 0) {
            return -1;
        }
        
        WebProdGenSplitCloneInfo tmpObj = null;
        for (int i = 0; i < webProdGenSplitCloneInfoList.size(); i++) {
            tmpObj = webProdGenSplitCloneInfoList.get(i);
            if (tmpObj.isSame(webProdGenSplitCloneInfo) == true) return i;
        }
        
        return -1;
    }
    
    public WebProdGenSplitCloneInfo getSplitWebProdGenCloneInfo() {
        if (webProdGenSplitCloneInfoList == null || 
                webProdGenSplitCloneInfoList.size() <= 0) {
            return null;
        }
        
        WebProdGenSplitCloneInfo tmpObj = webProdGenSplitCloneInfoList.get(0);
        // Only the entry at index 0 is examined, and its action must be exactly "SPLIT"; unlike
        // isSame, this match is case-sensitive.
        if (tmpObj == null || tmpObj.getAct() == null || tmpObj.getAct().equals("SPLIT") == false) {
        	return null;
        }
        return tmpObj;
    }
    
    public boolean hasSameWebProdGenSplitCloneInfo(WebProdGenSplitCloneInfo webProdGenSplitCloneInfo) {
        if (webProdGenSplitCloneInfoList == null || 
                webProdGenSplitCloneInfoList.size() <= 0) {
            return false;
        }
        
        WebProdGenSplitCloneInfo tmpObj = null;
        for (int i = 0; i < webProdGenSplitCloneInfoList.size(); i++) {
            tmpObj = webProdGenSplitCloneInfoList.get(i);
            if (tmpObj.isSame(webProdGenSplitCloneInfo) == true) return true;
        }
        
        return false;
    }
    
    /**
     * Merges the names of every "SPLIT" entry, matched case-sensitively, into the two
     * caller-supplied collections, which must be non-null. The map acts as a seen-set, so a name
     * already in it, from this call or from before, is not added to the list again. Example:
     * entries [SPLIT,[a,b]] and [SPLIT,[b,c]] with empty inputs give the list a, b, c and the map
     * keys a, b, c, each mapped to "1".
     */
    public void getAllSplitAttrNameListAndMap(ArrayList<String> allSplitAttrNameList, HashMap<String, String> allSplitAttrNameMap) {
        if (webProdGenSplitCloneInfoList == null || 
                webProdGenSplitCloneInfoList.size() <= 0) {
            return;
        }
        
        WebProdGenSplitCloneInfo tmpObj = null;
        ArrayList<String> curAttrList = null;
        Iterator<String> nameIter = null;
        String attrName = "";
        for (int i = 0; i < webProdGenSplitCloneInfoList.size(); i++) {
            tmpObj = webProdGenSplitCloneInfoList.get(i);
            if ("SPLIT".equals(tmpObj.getAct()) == true) {
            	curAttrList = tmpObj.getAttrNameList();
            	if (curAttrList != null && curAttrList.size() > 0) {
            		nameIter = curAttrList.iterator();
            		while(nameIter.hasNext()) {
            			attrName = nameIter.next();
            			if (allSplitAttrNameMap.get(attrName) == null) {
            			    allSplitAttrNameMap.put(attrName, "1");
            			    allSplitAttrNameList.add(attrName);
            			}
            		}
            	}
            }
        }
    }
    
    
    
}
