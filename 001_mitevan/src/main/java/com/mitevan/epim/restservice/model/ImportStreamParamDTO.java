/*
 * Collects the options for one streamed import: the exchange publication context, text encoding,
 * language extensions, validation and trigger switches, optional saving of the result as a set,
 * and the data itself as a JSON string. Field initializers set the defaults, so a request that
 * omits a key keeps them when this object is built through the no-arg constructor.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ImportStreamParamDTO  {
	private String exchangePubContextName;
	/**
	 * Defaults to UTF-8 so a caller that omits it still has a charset name; passing null to the
	 * setter replaces it with null.
	 */
	private String encoding = "UTF-8";
	private ArrayList <String> langExtList;
	/**
	 * Starting state: no validation after or during the import, external triggers allowed, item
	 * ids used, no saved set and no workflow hand-off.
	 */
	private boolean validateAfter = false;
	private boolean validateConcurrently = false;
	private boolean allowExternalTrigger = true;
	private boolean useItemId = true;
	private boolean saveAsSetInd = false;
	private boolean savedSetSendToWorkflowInd = false;
	private Long savedSetId;
	/**
	 * Capitalised field names; bean and JSON property names come from the accessors, so they read
	 * savedSetName and savedSetDesc.
	 */
	private String SavedSetName;
	private String SavedSetDesc;
	private String jsonStringifyData;
	
	public ImportStreamParamDTO () {}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
	
	public String getJsonStringifyData() {
		return jsonStringifyData;
	}
	public void setJsonStringifyData(String data) {
		this.jsonStringifyData = data;
	}
	
	public boolean isSaveAsSetInd() {
		return saveAsSetInd;
	}
	public void setSaveAsSetInd(boolean saveAsSetInd) {
		this.saveAsSetInd = saveAsSetInd;
	}
	public boolean isSavedSetSendToWorkflowInd() {
		return savedSetSendToWorkflowInd;
	}
	public void setSavedSetSendToWorkflowInd(boolean savedSetSendToWorkflowInd) {
		this.savedSetSendToWorkflowInd = savedSetSendToWorkflowInd;
	}
	public boolean isValidateAfter() {
		return validateAfter;
	}
	public void setValidateAfter(boolean value) {
		this.validateAfter = value;
	}
	public boolean isValidateConcurrently() {
		return validateConcurrently;
	}
	public void setValidateConcurrently(boolean value) {
		this.validateConcurrently = value;
	}
	/**
	 * A boolean getter with a get prefix instead of is still counts as a bean property, giving
	 * allowExternalTrigger and, below, useItemId.
	 */
	public boolean getAllowExternalTrigger() {
		return allowExternalTrigger;
	}
	public void setAllowExternalTrigger(boolean allowExternalTrigger) {
		this.allowExternalTrigger = allowExternalTrigger;
	}
	public boolean getUseItemId() {
		return useItemId;
	}
	public void setUseItemId(boolean value) {
		this.useItemId = value;
	}
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}
	public String getSavedSetName() {
		return SavedSetName;
	}
	public void setSavedSetName(String savedSetName) {
		SavedSetName = savedSetName;
	}
	public String getSavedSetDesc() {
		return SavedSetDesc;
	}
	public void setSavedSetDesc(String savedSetDesc) {
		SavedSetDesc = savedSetDesc;
	}
	public ArrayList<String> getLangExtList() {
		return langExtList;
	}
	public void setLangExtList(ArrayList<String> list) {
		this.langExtList = list;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getExchangePubContextName() {
		return exchangePubContextName;
	}
	public void setExchangePubContextName(String name) {
		this.exchangePubContextName = name;
	}
}
