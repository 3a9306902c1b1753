/*
 * Holds workflow settings that are read from a JSON string and written back as JSON. The string
 * constructor reads the required flags with getBoolean, the optional strings with optString, and
 * two attribute maps whose order comes from optional order arrays. toJSONString writes the same
 * keys back, and it rebuilds those order arrays from the maps' insertion order.
 * getSubmissionUIJSON builds a separate, fixed-shape JSON for a submission UI from a few of the
 * fields. repositoryId and submissionMessage are set only through their setters and never appear
 * in the settings JSON.
 */
package com.mitevan.epim.shared.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowSettingsConfigObj {
	private Long repositoryId = null;
	private boolean workflowEnabled = false;
	/**
	 * Together with allowMultiSelect and validateInd, this flag defaults to true. The string
	 * constructor keeps these defaults when parsing stops before their keys are reached.
	 */
	private boolean sync = true;
	private String processName = null;
	private String startingPoint = null;
	private String workItemName = null;
	private String epxUser = null;
	private boolean allowMultiSelect = true;
	private String conditionClass = null;
	private boolean workflowLockControlInd = false;
	private boolean validateInd = true;

	/**
	 * The insertion order of this map is the order that getUpdateAttrOrderJSON writes out, so the
	 * order of attributes carries through toJSONString.
	 */
	private LinkedHashMap<String, String> updateAttrMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> submissionMap = new LinkedHashMap<String, String>();
	/**
	 * Used only by getSubmissionUIJSON; neither constructor nor toJSONString touches it.
	 */
	private String submissionMessage = null;
	

	public WorkFlowSettingsConfigObj() {
		
	}
	
	/**
	 * A null or empty string leaves every field at its default. The string settings may be absent
	 * and are then null. Any other missing or mistyped key throws into the outer catch, so parsing
	 * stops there: settings read before that key are kept, and later ones keep their defaults.
	 */
	public WorkFlowSettingsConfigObj(String jsonStr){
		
		if (jsonStr != null && jsonStr.length() > 0){
			try {
				JSONObject wf  = new JSONObject(jsonStr);
				
				if (wf.getBoolean("workflowEnabled")){
					setWorkflowEnabled(true);
				}
				else {
					setWorkflowEnabled(false);
				}
				
				if (wf.getBoolean("sync")){
					setSync(true);
				}
				else {
					setSync(false);
				}
				
				setProcessName(wf.optString("processName", null));
				setStartingPoint(wf.optString("startingPoint", null));
				setWorkItemName(wf.optString("workItemName", null));
				setEpxUser(wf.optString("epxSubmittingUser", null));
				
				if (wf.getBoolean("allowMultiSelect")){
					setAllowMultiSelect(true);
				}
				else {
					setAllowMultiSelect(false);
				}
				
				setConditionClass(wf.optString("conditionClass", null));
				
				if (wf.getBoolean("lockControl")){
					setWorkflowLockControlInd(true);
				}
				else {
					setWorkflowLockControlInd(false);
				}
				
				if (wf.getBoolean("validationInd")){
					setValidateInd(true);
				}
				else {
					setValidateInd(false);
				}
				
				// updateAttributes is required: if it is missing, getJSONObject throws and parsing
				// ends, so both attribute maps stay empty.
				JSONObject ua = wf.getJSONObject("updateAttributes");
				JSONArray uaO = null;
				// The order array is optional. If it is absent or not an array, the exception is
				// swallowed and uaO stays null, which picks the unordered branch below.
				try {
					uaO = wf.getJSONArray("updateAttributesOrder");
				} catch (Exception e) {}
						
				
				// With an order array, only the listed names are copied, in list order. Example:
				// order ["b","a"] with {"a":"1","b":"2","c":"3"} gives b=2, a=1, and c is dropped.
				// A listed name missing from updateAttributes makes getString throw, which ends
				// parsing. A repeated name keeps its first position.
				if (uaO != null && uaO.length() != 0) {
					for (int i = 0; i < uaO.length(); i++) {
						String attrName = uaO.getString(i);
						String attrVal = ua.getString(attrName);
	
						setUpdateAttrMap(attrName, attrVal);
	
					}
				}else {
					// Without an order array, the map takes whatever order the JSONObject's keys()
					// iterator yields.
					for (Iterator it = ua.keys(); it.hasNext();) {
						String attrName = (String) it.next();
						String attrVal = ua.getString(attrName);
						
						setUpdateAttrMap(attrName, attrVal);
					}
				}
				
				// This is parsed after the update attributes, so a failure here leaves the update
				// map filled and the submission map empty or partly filled. The same order rules
				// apply as above.
				JSONObject sa = wf.getJSONObject("submissionAttributes");
				JSONArray saO = null;
				try {
					saO = wf.getJSONArray("submissionAttributesOrder");
				} catch (Exception e) {}
						
				
				if (saO != null && saO.length() != 0) {
					for (int i = 0; i < saO.length(); i++) {
						String attrName = saO.getString(i);
						String attrVal = sa.getString(attrName);
	
						setSubmissionMap(attrName, attrVal);
	
					}
				}else {
					for (Iterator<String> it = sa.keys(); it.hasNext();) {
						String attrName = it.next();
						String attrVal = sa.getString(attrName);
						
						setSubmissionMap(attrName, attrVal);
					}
				}
				
			} catch (Exception e) {}
						
		}
		
	}

	
	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public boolean isWorkflowEnabled() {
		return workflowEnabled;
	}

	public void setWorkflowEnabled(boolean workflowEnabled) {
		this.workflowEnabled = workflowEnabled;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getStartingPoint() {
		return startingPoint;
	}

	public void setStartingPoint(String startingPoint) {
		this.startingPoint = startingPoint;
	}

	public String getWorkItemName() {
		return workItemName;
	}

	public void setWorkItemName(String workItemName) {
		this.workItemName = workItemName;
	}

	public String getEpxUser() {
		return epxUser;
	}

	public void setEpxUser(String epxUser) {
		this.epxUser = epxUser;
	}

	public boolean isAllowMultiSelect() {
		return allowMultiSelect;
	}

	public void setAllowMultiSelect(boolean allowMultiSelect) {
		this.allowMultiSelect = allowMultiSelect;
	}

	public String getConditionClass() {
		return conditionClass;
	}

	public void setConditionClass(String conditionClass) {
		this.conditionClass = conditionClass;
	}

	
	public boolean isWorkflowLockControlInd() {
		return workflowLockControlInd;
	}

	public void setWorkflowLockControlInd(boolean workflowLockControlInd) {
		this.workflowLockControlInd = workflowLockControlInd;
	}
	

	public boolean isValidateInd() {
		return validateInd;
	}

	public void setValidateInd(boolean validateInd) {
		this.validateInd = validateInd;
	}

	/**
	 * Get the update attribute map
	 * @return LinkedHashMap<String, String>
	 */
	public LinkedHashMap<String, String> getUpdateAttrMap() {
		// Returns the live map, not a copy, so a caller's changes show up in this object and in
		// its JSON output.
		return updateAttrMap;
	}

	/**
	 * Set the update attribute map
	 * @param updateAttrMap
	 */
	public void setUpdateAttrMap(LinkedHashMap<String, String> updateAttrMap) {
		// Replaces the map outright; this object then shares the caller's map instance.
		this.updateAttrMap = updateAttrMap;
	}
	
	/**
	 * Get the value of the specified attribute
	 */
	public String getUpdateAttrMap(String attrName) {
		return this.updateAttrMap.get(attrName);
	}
	
	/**
	 * Set an attribute key and value into the update attribute map
	 * @param attrName
	 * @param attrValue
	 */
	public void setUpdateAttrMap(String attrName, String attrValue) {
		// Putting an existing key replaces its value but keeps its original position in the order.
		this.updateAttrMap.put(attrName,attrValue);
	}
	

	/**
	 * Get the submission property map
	 * @return LinkedHashMap<String, String>
	 */
	public LinkedHashMap<String, String> getSubmissionMap() {
		return submissionMap;
	}

	/**
	 * Set the submission property map
	 * @param submissionMap
	 */
	public void setSubmissionMap(LinkedHashMap<String, String> submissionMap) {
		this.submissionMap = submissionMap;
	}
	
	/**
	 * Get the value of the specified property key
	 */
	public String getSubmissionMap(String propKey) {
		return submissionMap.get(propKey);
	}
	
	public void setSubmissionMap(String propKey, String propVal) {
		submissionMap.put(propKey, propVal);
	}
	
	/**
	 * Skips null and empty keys with the same test as getUpdateAttrMapJSON, so the order array and
	 * the object name the same keys. Example: keys "x", "", "y" give ["x","y"].
	 */
	public JSONArray getUpdateAttrOrderJSON(){
		
		JSONArray order = new JSONArray();
		for (Map.Entry<String,String> e : updateAttrMap.entrySet()){
			if (e.getKey() != null && e.getKey().length() > 0){
				order.put(e.getKey());
			}
		}
		
		return order;
	}
	
	/**
	 * Builds a plain JSONObject, which carries no order; the order is kept only by the companion
	 * array from getUpdateAttrOrderJSON.
	 */
	public JSONObject getUpdateAttrMapJSON(){
		JSONObject ret = new JSONObject();
		
		for (Map.Entry<String,String> e : updateAttrMap.entrySet()){
			if (e.getKey() != null && e.getKey().length() > 0){
				ret.put(e.getKey(), e.getValue());
			}
		}
		
		return ret;
		
	}
	
	
	/**
	 * Mirrors getUpdateAttrOrderJSON for the submission map, with the same empty-key filter.
	 */
	public JSONArray getSubmissionOrderJSON(){
		JSONArray order = new JSONArray();
		
		for (Map.Entry<String,String> e : submissionMap.entrySet()){
			if (e.getKey() != null && e.getKey().length() > 0){
				order.put(e.getKey());
			}
		}
		
		return order;
	}
	
	
	public JSONObject getSubmissionMapJSON(){
		JSONObject ret = new JSONObject();
		
		for (Map.Entry<String,String> e : submissionMap.entrySet()){
			if (e.getKey() != null && e.getKey().length() > 0){
				ret.put(e.getKey(), e.getValue());
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes each setting under the key name the string constructor reads, including
	 * epxSubmittingUser, lockControl and validationInd, which differ from the field names. Each
	 * map goes out as an object plus an order array, which the constructor uses to restore the
	 * insertion order.
	 */
	public String toJSONString(){
		JSONObject wf = new JSONObject();
		
		wf.put("workflowEnabled",this.isWorkflowEnabled());
		wf.put("sync",this.isSync());
		wf.put("processName",this.getProcessName());
		wf.put("startingPoint", this.getStartingPoint());
		wf.put("workItemName",this.getWorkItemName());
		wf.put("epxSubmittingUser",this.getEpxUser());
		wf.put("allowMultiSelect",this.isAllowMultiSelect());
		wf.put("conditionClass",this.getConditionClass());
		wf.put("lockControl",this.isWorkflowLockControlInd());
		wf.put("validationInd",this.isValidateInd());
		wf.put("updateAttributes",this.getUpdateAttrMapJSON());
		wf.put("updateAttributesOrder",this.getUpdateAttrOrderJSON());
		wf.put("submissionAttributes",this.getSubmissionMapJSON());
		wf.put("submissionAttributesOrder",this.getSubmissionOrderJSON());
		
		return wf.toString();
	}
	
	/**
	 * Takes only the four default strings, submissionMessage and the lock flag from this object;
	 * workflowEnabled, sync and the attribute maps are not included. If put throws JSONException,
	 * the exception is swallowed and the object built so far is returned.
	 */
	public JSONObject getSubmissionUIJSON(){
		JSONObject jsonReturn = new JSONObject();
		
		try {
			jsonReturn.put("epxDefaultProcessName", processName);
			jsonReturn.put("epxDefaultStartingPoint", startingPoint);
			jsonReturn.put("epxDefaultWorkitemName", workItemName);
			jsonReturn.put("epxDefaultUser", epxUser);
			
			// allowSubmission and showSubmissionUI are always true here, whatever the settings
			// say.
			jsonReturn.put("allowSubmission", true);
			jsonReturn.put("submissionMessage", submissionMessage);
			
			jsonReturn.put("showSubmissionUI", true);
			jsonReturn.put("lockControl", workflowLockControlInd);
			
			JSONArray wivList = new JSONArray();
			
			// The activity list always holds this single row with constant values and an empty
			// activitySubmissionUIAttrs array; nothing from submissionMap is copied into it.
			JSONObject row = new JSONObject();
			row.put("workItemVersionId", "-1");
			row.put("activityTaskName", "New Submission");
			row.put("activityTaskDescription", "Enter submission type");
			row.put("activityTaskRole", "");
			row.put("activityTaskStatus", "");
			row.put("activitySubmissionUIAttrs",new JSONArray());
			
			wivList.put(row);
			
			jsonReturn.put("wivActivityList", wivList);
			
		} catch (JSONException e) {}
		
		return jsonReturn;
	}

	public String getSubmissionMessage() {
		return submissionMessage;
	}

	public void setSubmissionMessage(String submissionMessage) {
		this.submissionMessage = submissionMessage;
	}

}
