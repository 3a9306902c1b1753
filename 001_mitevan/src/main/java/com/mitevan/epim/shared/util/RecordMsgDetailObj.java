/*
 * A mutable holder for one record's message details: an item id, its attribute data, three state
 * strings, a global indicator, and the who and when of creation, last update and last attribute
 * update. Every field starts as an empty string rather than null. The setters and the two-argument
 * constructor store whatever they are given, null included, so a reader can only count on a
 * non-null value for fields that were never set.
 */
package com.mitevan.epim.shared.util;

public class RecordMsgDetailObj {
	private String itemId = "";
	private String itemAttrData = "";
	private String recordState = "";
	private String productionState = "";
	private String workflowState = "";
	private String globalInd = "";
	/**
	 * The Millis fields are plain strings. Nothing in this class parses them or checks that they
	 * hold numbers.
	 */
	private String attrLastUpdateDatetimeMillis = "";
	private String attrLastUpdateBy = "";
	private String lastUpdateDatetimeMillis = "";
	private String lastUpdateBy = "";
	private String creationDatetimeMillis = "";
	private String createdBy = "";
	
	/**
	 * Leaves every field at its empty-string default.
	 */
	public RecordMsgDetailObj() {
		
	}

	/**
	 * Sets only the item id and the attribute data. The ten other fields keep their empty-string
	 * defaults.
	 */
	public RecordMsgDetailObj(String pItemId, String pItemAttrData) {
		this.itemId = pItemId;
		this.itemAttrData = pItemAttrData;
	}
	
	public String getItemId() {
		return itemId;
	}

	public void setItemId(String pItemId) {
		this.itemId = pItemId;
	}

	public String getItemAttrData() {
		return itemAttrData;
	}

	public void setItemAttrData(String pItemAttrData) {
		this.itemAttrData = pItemAttrData;
	}

	public String getRecordState() {
		return recordState;
	}

	public void setRecordState(String pRecordState) {
		this.recordState = pRecordState;
	}

	public String getProductionState() {
		return productionState;
	}

	public void setProductionState(String pProductionState) {
		this.productionState = pProductionState;
	}

	public String getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(String pWorkflowState) {
		this.workflowState = pWorkflowState;
	}

	public String getGlobalInd() {
		return globalInd;
	}

	public void setGlobalInd(String pGlobalInd) {
		this.globalInd = pGlobalInd;
	}

	public String getAttrLastUpdateDatetimeMillis() {
		return attrLastUpdateDatetimeMillis;
	}

	public void setAttrLastUpdateDatetimeMillis(String pAttrLastUpdateDatetimeMillis) {
		this.attrLastUpdateDatetimeMillis = pAttrLastUpdateDatetimeMillis;
	}

	public String getAttrLastUpdateBy() {
		return attrLastUpdateBy;
	}

	public void setAttrLastUpdateBy(String pAttrLastUpdateBy) {
		this.attrLastUpdateBy = pAttrLastUpdateBy;
	}

	public String getLastUpdateDatetimeMillis() {
		return lastUpdateDatetimeMillis;
	}

	public void setLastUpdateDatetimeMillis(String pLastUpdateDatetimeMillis) {
		this.lastUpdateDatetimeMillis = pLastUpdateDatetimeMillis;
	}

	public String getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(String pLastUpdateBy) {
		this.lastUpdateBy = pLastUpdateBy;
	}

	public String getCreationDatetimeMillis() {
		return creationDatetimeMillis;
	}

	public void setCreationDatetimeMillis(String pCreationDatetimeMillis) {
		this.creationDatetimeMillis = pCreationDatetimeMillis;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String pCreatedBy) {
		this.createdBy = pCreatedBy;
	}
}
