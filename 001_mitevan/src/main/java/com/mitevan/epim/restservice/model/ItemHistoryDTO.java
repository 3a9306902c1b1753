/*
 * Carries one history record of an item as plain mutable properties: identifiers, a map of item
 * data values, numeric state codes, message and session strings, and three timestamps. Each field
 * is read and written only through its own getter and setter. There is no validation, default
 * value or derived value, so any property a caller never sets stays null. Only the three
 * LocalDateTime fields carry per-field JSON annotations. Each is written through
 * JsonDateSerializer and read through JsonDateDeserializer, while the other fields get whatever
 * handling the mapper applies by default.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

public class ItemHistoryDTO {
	private Long repositoryItemHistoryId;
	/**
	 * The map is held by reference. getItemDataMap hands out the same instance, so a caller that
	 * edits the returned map changes this record, and setItemDataMap stores its argument without
	 * copying it.
	 */
	private HashMap<String, String> itemDataMap;
	
	/**
	 * The serializer and deserializer are declared on each date field separately. A LocalDateTime
	 * field that lacks both annotations does not use this pair and falls back to the mapper's
	 * default handling.
	 */
	@JsonSerialize(using = JsonDateSerializer.class) 
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime modificationDatetime;
	
	/**
	 * Ids and state codes are boxed Long, so null means "not set". Code that unboxes them to long
	 * must check for null first or it will throw a NullPointerException.
	 */
	private Long modifiedBy;
	private String modifyAction;
	private Long itemId;
	private String userLogin;
	private Long recordState;
	private Long productionState;
	private Long workflowState;
	private String messageId;
	private String transactionId;
	
	/**
	 * This uses the same converter classes as modificationDatetime and entryDatetime, so all three
	 * timestamps go through one serializer and one deserializer.
	 */
	@JsonSerialize(using = JsonDateSerializer.class) 
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime stateUpdateTime;
	
	private String stateUpdateMsg;
	private String externalSessionInfo;
	
	@JsonSerialize(using = JsonDateSerializer.class) 
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime entryDatetime;
	
	private Long stagingItemId;
	private Long operationUser;
	private Long operationJobId;
	private Long validationLevelInd;
	
	public Long getRepositoryItemHistoryId() {
		return repositoryItemHistoryId;
	}
	public void setRepositoryItemHistoryId(Long repositoryItemHistoryId) {
		this.repositoryItemHistoryId = repositoryItemHistoryId;
	}
	public HashMap<String, String> getItemDataMap() {
		return itemDataMap;
	}
	public void setItemDataMap(HashMap<String, String> itemDataMap) {
		this.itemDataMap = itemDataMap;
	}
	public Long getModifiedBy() {
		return modifiedBy;
	}
	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
	public String getModifyAction() {
		return modifyAction;
	}
	public void setModifyAction(String modifyAction) {
		this.modifyAction = modifyAction;
	}
	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public String getUserLogin() {
		return userLogin;
	}
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	public Long getRecordState() {
		return recordState;
	}
	public void setRecordState(Long recordState) {
		this.recordState = recordState;
	}
	public Long getProductionState() {
		return productionState;
	}
	public void setProductionState(Long productionState) {
		this.productionState = productionState;
	}
	public Long getWorkflowState() {
		return workflowState;
	}
	public void setWorkflowState(Long workflowState) {
		this.workflowState = workflowState;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public String getStateUpdateMsg() {
		return stateUpdateMsg;
	}
	public void setStateUpdateMsg(String stateUpdateMsg) {
		this.stateUpdateMsg = stateUpdateMsg;
	}
	public String getExternalSessionInfo() {
		return externalSessionInfo;
	}
	public void setExternalSessionInfo(String externalSessionInfo) {
		this.externalSessionInfo = externalSessionInfo;
	}
	public LocalDateTime getModificationDatetime() {
		return modificationDatetime;
	}
	public void setModificationDatetime(LocalDateTime modificationDatetime) {
		this.modificationDatetime = modificationDatetime;
	}
	public LocalDateTime getStateUpdateTime() {
		return stateUpdateTime;
	}
	public void setStateUpdateTime(LocalDateTime stateUpdateTime) {
		this.stateUpdateTime = stateUpdateTime;
	}
	public LocalDateTime getEntryDatetime() {
		return entryDatetime;
	}
	public void setEntryDatetime(LocalDateTime entryDatetime) {
		this.entryDatetime = entryDatetime;
	}
	public Long getStagingItemId() {
		return stagingItemId;
	}
	public void setStagingItemId(Long stagingItemId) {
		this.stagingItemId = stagingItemId;
	}
	public Long getOperationUser() {
		return operationUser;
	}
	public void setOperationUser(Long operationUser) {
		this.operationUser = operationUser;
	}
	public Long getOperationJobId() {
		return operationJobId;
	}
	public void setOperationJobId(Long operationJobId) {
		this.operationJobId = operationJobId;
	}
	public Long getValidationLevelInd() {
		return validationLevelInd;
	}
	public void setValidationLevelInd(Long validationLevelInd) {
		this.validationLevelInd = validationLevelInd;
	}
	
}
