/*
 * Holds a promotion configuration and converts it to and from JSON nested under a
 * "PromotionConfiguration" key. The string constructor reads five scalar values, a list of link
 * relationships and four string-to-string maps. toJSONString writes the same keys back out. The
 * getters return the live list and maps, not copies, so changes made through them alter this
 * object.
 */
package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public  class PromotionConfigObj   {
	
	/**
	 * These defaults stay in place when the constructor gets no JSON, and also for every field it
	 * had not yet reached when parsing failed.
	 */
	private Boolean promotionConfigEnabled = false;
    private String validationOptions = null;
    private Boolean validateInd = true;
    private List<String> linkRelationship = new ArrayList<String>();
    private String repositoryId = null;
    private String repositoryName = null;
    /**
     * LinkedHashMap keeps entries in the order they were put. For parsed maps, that is the order
     * JSONObject.keys() yields them.
     */
    private LinkedHashMap<String, String> srcUpdateStatus = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> srcUpdateAttr = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> targetUpdateStatus = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> targetUpdateAttr = new LinkedHashMap<String, String>();
    public PromotionConfigObj(){
    	
    }
    
    /**
     * A null or empty string leaves every field at its default value.
     */
    public PromotionConfigObj(String jsonStr) throws Exception{
    	if(jsonStr == null || jsonStr.length() <= 0) return;
    	
    	// With org.json, getString, getBoolean, getJSONObject and getJSONArray throw JSONException
    	// when a key is missing or has the wrong type. That exception lands in the catch below.
    	// Because the reads run in a fixed order, the fields read before the failure keep their
    	// parsed values and all later ones keep their defaults. For example, without
    	// RepositoryName the list and all four maps stay empty.
    	try {
		    JSONObject promoObj = new JSONObject(jsonStr);
		    JSONObject pc = promoObj.getJSONObject("PromotionConfiguration");
		        
		    if(pc == null) return;
		    
		    this.setValidationOptions(pc.getString("ValidationOptions"));
			this.setValidateInd(pc.getBoolean("ValidateInd"));
			this.setPromotionConfigEnabled(pc.getBoolean("PromotionConfigEnabled"));
			this.setRepositoryId(pc.getString("RepositoryId"));
			this.setRepositoryName(pc.getString("RepositoryName"));
			
            JSONArray linkObj = pc.getJSONArray("LinkRelationship");
            if ((linkObj != null) && (linkObj.length() != 0)) {
                for (int index = 0; index < linkObj.length(); index ++) {
                	// Null entries in the array are skipped. Every other entry is added as a
                	// string in array order, after any values already in the list.
                	if (!linkObj.isNull(index)) {
                		linkRelationship.add(linkObj.getString(index));
                    }
                }
            }
            // Copies every entry of the TargetUpdateStatus object into targetUpdateStatus, using
            // the same key and the value read with getString.
            JSONObject updateStatTar = pc.getJSONObject("TargetUpdateStatus");
            if (updateStatTar != null) {
            	String attrName,attrVal;
	            for (@SuppressWarnings("unchecked")
				Iterator<String> iterator = updateStatTar.keys(); iterator.hasNext();) {
	            	 attrName = iterator.next();
	            	 attrVal =  updateStatTar.getString(attrName);
	            	 targetUpdateStatus.put(attrName, attrVal);
	            }
           } 
            // Copies TargetUpdateAttr into targetUpdateAttr in the same way. A failure here means
            // the SrcUpdateStatus and SrcUpdateAttr maps are never filled.
            JSONObject updateAttrTar = pc.getJSONObject("TargetUpdateAttr");
            if (updateAttrTar != null) {
            	 String attrName,attrVal;
            	 for (@SuppressWarnings("unchecked")
 				Iterator<String> iterator = updateAttrTar.keys(); iterator.hasNext();) {
            				attrName = iterator.next();
		            	    attrVal =  updateAttrTar.getString(attrName);
		            	    targetUpdateAttr.put(attrName, attrVal);
            	 }
            } 
            
            // Copies SrcUpdateStatus into srcUpdateStatus in the same way.
            JSONObject updateStatSrc= pc.getJSONObject("SrcUpdateStatus");
            if (updateStatSrc != null) {
            	String attrName,attrVal;
	            for (@SuppressWarnings("unchecked")
				Iterator<String> iterator = updateStatSrc.keys(); iterator.hasNext();) {
	            	 attrName = iterator.next();
	            	 attrVal =  updateStatSrc.getString(attrName);
	            	 srcUpdateStatus.put(attrName, attrVal);
	            }
           } 
            // Copies SrcUpdateAttr into srcUpdateAttr. It is read last, so a failure at any
            // earlier key leaves it empty.
            JSONObject updateAttrSrc= pc.getJSONObject("SrcUpdateAttr");
            if (updateAttrSrc != null) {
            	String attrName,attrVal;
            	for (@SuppressWarnings("unchecked")
 				Iterator<String> iterator = updateAttrSrc.keys(); iterator.hasNext();) {
            		attrName = iterator.next();
            		attrVal =  updateAttrSrc.getString(attrName);
            	    srcUpdateAttr.put(attrName, attrVal);
            	}
           }
                      
         }
    	catch(Exception e) {
    		// Any failure is only printed, and the constructor still returns normally with a
    		// partly filled object.
    		e.printStackTrace();
    	}
    }
    
    public LinkedHashMap<String, String> getSrcUpdateStatus() {
		return srcUpdateStatus;
	}

	public void setSrcUpdateStatus(LinkedHashMap<String, String> srcUpdateStatus) {
		this.srcUpdateStatus = srcUpdateStatus;
	}

	public LinkedHashMap<String, String> getSrcUpdateAttr() {
		return srcUpdateAttr;
	}

	public void setSrcUpdateAttr(LinkedHashMap<String, String> srcUpdateAttr) {
		this.srcUpdateAttr = srcUpdateAttr;
	}

	public LinkedHashMap<String, String> getTargetUpdateStatus() {
		return targetUpdateStatus;
	}

	public void setTargetUpdateStatus(LinkedHashMap<String, String> targetUpdateStatus) {
		this.targetUpdateStatus = targetUpdateStatus;
	}

	public LinkedHashMap<String, String> getTargetUpdateAttr() {
		return targetUpdateAttr;
	}

	public void setTargetUpdateAttr(LinkedHashMap<String, String> targetUpdateAttr) {
		this.targetUpdateAttr = targetUpdateAttr;
	}

	
	public Boolean getPromotionConfigEnabled() {
		return promotionConfigEnabled;
	}

	public void setPromotionConfigEnabled(Boolean promotionConfigEnabled) {
		this.promotionConfigEnabled = promotionConfigEnabled;
	}
	public String getValidationOptions() {
		return validationOptions;
	}

	
	public void setValidationOptions(String validationOptions) {
		this.validationOptions = validationOptions;
	}

	public Boolean getValidateInd() {
		return validateInd;
	}

	public void setValidateInd(Boolean validateInd) {
		this.validateInd = validateInd;
	}


	public List<String> getLinkRelationship() {
		return linkRelationship;
	}



	public void setLinkRelationship(List<String> linkRelationship) {
		this.linkRelationship = linkRelationship;
	}



	public String getRepositoryId() {
		return repositoryId;
	}



	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}



	public String getRepositoryName() {
		return repositoryName;
	}



	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}


    
	/**
	 * Builds the inner object and wraps it under PromotionConfiguration, using the same key names
	 * the string constructor reads. org.json turns the list and maps into a JSON array and JSON
	 * objects. Putting a null value removes the key, so a null field such as repositoryId does not
	 * appear in the output.
	 */
	public String toJSONString() {
		JSONObject po = new JSONObject();
		JSONObject promoConfig = new JSONObject();
		
		po.put("PromotionConfigEnabled", this.getPromotionConfigEnabled());
		po.put("ValidationOptions", this.getValidationOptions());
		po.put("ValidateInd", this.getValidateInd());
		po.put("LinkRelationship", this.getLinkRelationship());
		po.put("RepositoryId", this.getRepositoryId());
		po.put("RepositoryName", this.getRepositoryName());
		po.put("SrcUpdateStatus", this.getSrcUpdateStatus());
		po.put("SrcUpdateAttr", this.getSrcUpdateAttr());
		po.put("TargetUpdateStatus", this.getTargetUpdateStatus());
		po.put("TargetUpdateAttr", this.getTargetUpdateAttr());
		promoConfig.put("PromotionConfiguration", po);
		
		return promoConfig.toString();
	}




	/**
	 * Lists every field for logging, using the list's and maps' own toString output.
	 */
	@Override
	public String toString() {
		return "PromotionConfigObj [promotionConfigEnabled="
				+ promotionConfigEnabled + ", validationOptions="
				+ validationOptions + ", validateInd=" + validateInd
				+ ", linkRelationship=" + linkRelationship + ", repositoryId="
				+ repositoryId + ", repositoryName=" + repositoryName
				+ ", srcUpdateStatus=" + srcUpdateStatus + ", srcUpdateAttr="
				+ srcUpdateAttr + ", targetUpdateStatus=" + targetUpdateStatus
				+ ", targetUpdateAttr=" + targetUpdateAttr + "]";
	}

}
