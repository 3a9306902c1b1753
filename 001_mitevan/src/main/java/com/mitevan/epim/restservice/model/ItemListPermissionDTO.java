/*
 * Carries permission and display indicators for an item list. Every field is a boxed Boolean or
 * Integer with no default, so each getter returns null until its setter runs, and callers must
 * treat null as different from false or 0. Each setter stores its argument as given, with no
 * checks or derived values, and toString lists all fields by reflection.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemListPermissionDTO {

	private Boolean promoteItemInd;

	private Boolean editItemInd;
	private Boolean deleteItemInd;

	private Boolean systemUserInd;

	/**
	 * An Integer rather than a Boolean like its neighbours, and nothing here maps its numbers to
	 * meanings.
	 */
	private Integer DAMLinkEnabledInd;

	private Boolean displayImageEnabledInd;
	private Boolean wordWrapEnabledInd;
	/**
	 * No unit or range is enforced; any Integer or null is stored.
	 */
	private Integer displayImageSize;

	private Integer workflowMultipleMax;
	private Boolean workflowEnabledInd;
	private Boolean workflowRegularEnabledInd;	
	/**
	 * The doubled IndInd suffix is part of the property name, so the accessors and the
	 * reflection-based toString output use it as written.
	 */
	private Boolean workflowBulkEnabledIndInd;

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public Integer getDAMLinkEnabledInd() {
		return DAMLinkEnabledInd;
	}

	/**
	 * Works without this. only because the parameter's first letter is lower case; naming the
	 * parameter DAMLinkEnabledInd would turn this line into a self-assignment and leave the field
	 * unchanged.
	 */
	public void setDAMLinkEnabledInd(Integer dAMLinkEnabledInd) {
		DAMLinkEnabledInd = dAMLinkEnabledInd;
	}

	public Boolean getPromoteItemInd() {
		return promoteItemInd;
	}

	public void setPromoteItemInd(Boolean promoteItemInd) {
		this.promoteItemInd = promoteItemInd;
	}


	public Boolean getEditItemInd() {
		return editItemInd;
	}

	public void setEditItemInd(Boolean editItemInd) {
		this.editItemInd = editItemInd;
	}

	public Boolean getDeleteItemInd() {
		return deleteItemInd;
	}

	public void setDeleteItemInd(Boolean deleteItemInd) {
		this.deleteItemInd = deleteItemInd;
	}

	public Boolean getSystemUserInd() {
		return systemUserInd;
	}

	public void setSystemUserInd(Boolean systemUserInd) {
		this.systemUserInd = systemUserInd;
	}

	public Boolean getWorkflowEnabledInd() {
		return workflowEnabledInd;
	}

	public void setWorkflowEnabledInd(Boolean workflowEnabledInd) {
		this.workflowEnabledInd = workflowEnabledInd;
	}

	public Boolean getDisplayImageEnabledInd() {
		return displayImageEnabledInd;
	}

	public void setDisplayImageEnabledInd(Boolean displayImageEnabledInd) {
		this.displayImageEnabledInd = displayImageEnabledInd;
	}

	public Boolean getWordWrapEnabledInd() {
		return wordWrapEnabledInd;
	}

	public void setWordWrapEnabledInd(Boolean wordWrapEnabledInd) {
		this.wordWrapEnabledInd = wordWrapEnabledInd;
	}

	public Integer getDisplayImageSize() {
		return displayImageSize;
	}

	public void setDisplayImageSize(Integer displayImageSize) {
		this.displayImageSize = displayImageSize;
	}

	public Integer getWorkflowMultipleMax() {
		return workflowMultipleMax;
	}

	public void setWorkflowMultipleMax(Integer workflowMultipleMax) {
		this.workflowMultipleMax = workflowMultipleMax;
	}

	public Boolean getWorkflowRegularEnabledInd() {
		return workflowRegularEnabledInd;
	}

	public void setWorkflowRegularEnabledInd(Boolean workflowRegularEnabledInd) {
		this.workflowRegularEnabledInd = workflowRegularEnabledInd;
	}

	public Boolean getWorkflowBulkEnabledIndInd() {
		return workflowBulkEnabledIndInd;
	}

	public void setWorkflowBulkEnabledIndInd(Boolean workflowBulkEnabledIndInd) {
		this.workflowBulkEnabledIndInd = workflowBulkEnabledIndInd;
	}
}
