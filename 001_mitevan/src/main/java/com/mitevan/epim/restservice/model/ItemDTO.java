/*
 * Carries one item as a mutable bean: identifiers, error and state indicators, audit users and
 * times, a task list and keyed item data. Extending Spring HATEOAS ResourceSupport lets a
 * controller attach links to the item before it is rendered. Jackson routes the four LocalDateTime
 * fields through JsonDateSerializer and JsonDateDeserializer, so those classes set their wire
 * format instead of Jackson's default. Nothing here validates or derives values; each accessor
 * just reads or writes its field.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

public class ItemDTO extends ResourceSupport{
	private Long itemId;
	/**
	 * The explicit null is the same as the default for a Long field. A DTO on which
	 * setStagingItemId was never called reports null rather than zero.
	 */
	private Long stagingItemId = null;
	private String messageId;
	private String transactionId;
	private String modifyAction;
	/**
	 * The error, duplicate and state indicators are boxed Long values, so each is null until set.
	 * Comparing one with a primitive or using it in arithmetic unboxes it and throws
	 * NullPointerException when it is null.
	 */
	private Long hasError;
	private Long hasErrorInd1;
	private Long hasErrorInd2;
	private Long hasErrorInd3;
	private Long hasErrorInd4;
	private Long hasErrorInd5;
	private Long overallErrorInd;
	private Long validationLevelInd;
	private Long isDuplicate;
	/**
	 * These audit user fields are primitive int, so unlike the Long fields they read 0 when never
	 * set. That 0 cannot be told apart from a value explicitly set to 0.
	 */
	private int createdBy;
	private int lastUpdateBy;
	private int attrLastUpdateBy;
	/**
	 * Jackson applies the named deserializer on input and the named serializer on output for this
	 * field only. The three date fields below repeat the same pair.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime attrLastUpdateDatetime;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime stateUpdateTime;
	private Long recordState;
	private Long workflowState;
	private Long globalInd;
	private Long securityContextValue = null;
	/**
	 * Starts as an empty list, so getTaskList returns null only if setTaskList is given null. The
	 * two maps and summaryData below have no initializer and stay null until set.
	 */
	private List<ItemTaskDTO> taskList = new ArrayList<ItemTaskDTO>();
	private HashMap<String, String> itemDataMap;
	private HashMap<String, ItemInfoDTO> itemInfoMap;
	/**
	 * A list of raw HashMap values: this class fixes no key or value types, so readers must cast
	 * entries themselves.
	 */
	private List<HashMap> summaryData;
	private String image;

	@Override
	public String toString() {
		// Builds the string by reflection over the fields through Commons Lang, so a newly added
		// field shows up without editing this method. Map and list fields print through their own
		// toString.
		return ToStringBuilder.reflectionToString(this);
	}

	public List<ItemTaskDTO> getTaskList() {
		return taskList;
	}

	public void setTaskList(List<ItemTaskDTO> taskList) {
		this.taskList = taskList;
	}

	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public Long getGlobalInd() {
		return globalInd;
	}

	public void setGlobalInd(Long globalInd) {
		this.globalInd = globalInd;
	}

	public Long getStagingItemId() {
		return stagingItemId;
	}
	public void setStagingItemId(Long stagingItemId) {
		this.stagingItemId = stagingItemId;
	}
	/**
	 * Returns the map held by this DTO, not a copy, so changes made through the returned map are
	 * seen by every holder of this item.
	 */
	public HashMap<String, String> getItemDataMap() {
		return itemDataMap;
	}
	public void setItemDataMap(HashMap<String, String> itemDataMap) {
		this.itemDataMap = itemDataMap;
	}
	public HashMap<String, ItemInfoDTO> getItemInfoMap() {
		return itemInfoMap;
	}
	public void setItemInfoMap(HashMap<String, ItemInfoDTO> itemInfoMap) {
		this.itemInfoMap = itemInfoMap;
	}
	public List<HashMap> getSummaryData() {
		return summaryData;
	}
	public void setSummaryData(List<HashMap> summaryData) {
		this.summaryData = summaryData;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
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
	public String getModifyAction() {
		return modifyAction;
	}
	public void setModifyAction(String modifyAction) {
		this.modifyAction = modifyAction;
	}
	public Long getHasError() {
		return hasError;
	}
	public void setHasError(Long hasError) {
		this.hasError = hasError;
	}
	public Long getHasErrorInd1() {
		return hasErrorInd1;
	}
	public void setHasErrorInd1(Long hasErrorInd1) {
		this.hasErrorInd1 = hasErrorInd1;
	}
	public Long getHasErrorInd2() {
		return hasErrorInd2;
	}
	public void setHasErrorInd2(Long hasErrorInd2) {
		this.hasErrorInd2 = hasErrorInd2;
	}
	public Long getHasErrorInd3() {
		return hasErrorInd3;
	}
	public void setHasErrorInd3(Long hasErrorInd3) {
		this.hasErrorInd3 = hasErrorInd3;
	}
	public Long getHasErrorInd4() {
		return hasErrorInd4;
	}
	public void setHasErrorInd4(Long hasErrorInd4) {
		this.hasErrorInd4 = hasErrorInd4;
	}
	public Long getHasErrorInd5() {
		return hasErrorInd5;
	}
	public void setHasErrorInd5(Long hasErrorInd5) {
		this.hasErrorInd5 = hasErrorInd5;
	}
	public Long getOverallErrorInd() {
		return overallErrorInd;
	}
	public void setOverallErrorInd(Long overallErrorInd) {
		this.overallErrorInd = overallErrorInd;
	}
	public Long getValidationLevelInd() {
		return validationLevelInd;
	}
	public void setValidationLevelInd(Long validationLevelInd) {
		this.validationLevelInd = validationLevelInd;
	}
	public Long getIsDuplicate() {
		return isDuplicate;
	}
	public void setIsDuplicate(Long isDuplicate) {
		this.isDuplicate = isDuplicate;
	}
	public int getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}
	public int getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(int lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public int getAttrLastUpdateBy() {
		return attrLastUpdateBy;
	}
	public void setAttrLastUpdateBy(int attrLastUpdateBy) {
		this.attrLastUpdateBy = attrLastUpdateBy;
	}
	public LocalDateTime getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(LocalDateTime creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public LocalDateTime getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public LocalDateTime getAttrLastUpdateDatetime() {
		return attrLastUpdateDatetime;
	}
	public void setAttrLastUpdateDatetime(LocalDateTime attrLastUpdateDatetime) {
		this.attrLastUpdateDatetime = attrLastUpdateDatetime;
	}
	public LocalDateTime getStateUpdateTime() {
		return stateUpdateTime;
	}
	public void setStateUpdateTime(LocalDateTime stateUpdateTime) {
		this.stateUpdateTime = stateUpdateTime;
	}
	public Long getRecordState() {
		return recordState;
	}
	public void setRecordState(Long recordState) {
		this.recordState = recordState;
	}
	public Long getWorkflowState() {
		return workflowState;
	}
	public void setWorkflowState(Long workflowState) {
		this.workflowState = workflowState;
	}
	public Long getSecurityContextValue() {
		return securityContextValue;
	}
	public void setSecurityContextValue(Long securityContextValue) {
		this.securityContextValue = securityContextValue;
	}


}
