/*
 * Holds workflow settings as a mutable bean: an enable switch, a sync flag, process, starting
 * point, work item and user names, a condition class name, lock and validation flags, and two
 * ordered maps for attribute updates and submission values. Field initializers give each new
 * instance defaults: the workflow is disabled, sync, multi-select and validation are on, and every
 * name is null. The map getters return the stored map itself, so callers add entries directly, and
 * setters may replace a map with null.
 */
package com.mitevan.epim.restservice.model;

import java.util.LinkedHashMap;

public class WorkFlowSettingDTO {
    /**
     * The booleans are primitives, so they cannot be null; of them, sync, allowMultiSelect and
     * validateInd start true and the rest start false.
     */
    private boolean workflowEnabled = false;
    private boolean sync = true;
    private String processName = null;
    private String startingPoint = null;
    private String workItemName = null;
    private String epxUser = null;
    private boolean allowMultiSelect = true;
    /**
     * Holds a class name as plain text; nothing here loads or checks it.
     */
    private String conditionClass = null;
    private boolean workflowLockControlInd = false;
    private boolean validateInd = true;
    /**
     * LinkedHashMap keeps entries in insertion order, so iteration follows the order callers put
     * them in; a repeated key keeps its first position and takes the new value.
     */
    private LinkedHashMap<Long, String> updateAttrMap = new LinkedHashMap<>();

    private LinkedHashMap<String, String> submissionMap = new LinkedHashMap<>();
    private String submissionMessage = null;

    public boolean isWorkflowEnabled() {
        return this.workflowEnabled;
    }

    public void setWorkflowEnabled(boolean workflowEnabled) {
        this.workflowEnabled = workflowEnabled;
    }

    public boolean isSync() {
        return this.sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getProcessName() {
        return this.processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getStartingPoint() {
        return this.startingPoint;
    }

    public void setStartingPoint(String startingPoint) {
        this.startingPoint = startingPoint;
    }

    public String getWorkItemName() {
        return this.workItemName;
    }

    public void setWorkItemName(String workItemName) {
        this.workItemName = workItemName;
    }

    public String getEpxUser() {
        return this.epxUser;
    }

    public void setEpxUser(String epxUser) {
        this.epxUser = epxUser;
    }

    public boolean isAllowMultiSelect() {
        return this.allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public String getConditionClass() {
        return this.conditionClass;
    }

    public void setConditionClass(String conditionClass) {
        this.conditionClass = conditionClass;
    }

    public boolean isWorkflowLockControlInd() {
        return this.workflowLockControlInd;
    }

    public void setWorkflowLockControlInd(boolean workflowLockControlInd) {
        this.workflowLockControlInd = workflowLockControlInd;
    }

    public boolean isValidateInd() {
        return this.validateInd;
    }

    public void setValidateInd(boolean validateInd) {
        this.validateInd = validateInd;
    }

    public LinkedHashMap<Long, String> getUpdateAttrMap() {
        return updateAttrMap;
    }

    public void setUpdateAttrMap(LinkedHashMap<Long, String> updateAttrMap) {
        this.updateAttrMap = updateAttrMap;
    }

    public LinkedHashMap<String, String> getSubmissionMap() {
        return submissionMap;
    }

    public void setSubmissionMap(LinkedHashMap<String, String> submissionMap) {
        this.submissionMap = submissionMap;
    }

    public String getSubmissionMessage() {
        return submissionMessage;
    }

    public void setSubmissionMessage(String submissionMessage) {
        this.submissionMessage = submissionMessage;
    }
}
