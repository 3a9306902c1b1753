/*
 * Holds one rule's definition for the REST API: scalar settings, two operand values each with an
 * optional object type and id, and nested lists of properties, conditions and mappings. It extends
 * Spring HATEOAS ResourceSupport, so links can be attached beside the fields when it is returned.
 * Each accessor reads or writes one field without checks, and no field depends on another.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.springframework.hateoas.ResourceSupport;

/**
 * The identifier lives in ruleId; a getter named getId would clash with the getId inherited from
 * ResourceSupport, which returns a Link. No toString is declared here, unlike the reflection-based
 * one on other DTOs in this package, so printing a RuleDTO uses the inherited version.
 */
public class RuleDTO extends ResourceSupport {
    private Long ruleId;
    private String name;
    private String operator;
    /**
     * value1 and value2 are Strings whatever they hold, with the value1ObjectType/value1ObjectId
     * and value2ObjectType/value2ObjectId pairs beside them. This class does not enforce which
     * members of a pair are set.
     */
    private String value1;
    private String value2;
    private String ruleTypeCode;
    /**
     * andOrInd and the other Ind fields are Longs, not booleans, so they can hold null or any
     * number; nothing here restricts them to 0 or 1.
     */
    private Long andOrInd;
    private Long validInd;
    private String updateValue;
    private Long applyOnceInd;
    private String value1ObjectType;
    private Long severityInd;
    private Long value1ObjectId;
    private String value2ObjectType;
    private Long value2ObjectId;
    private String bulkRuleText;
    private String bulkRuleMsg;
    private Long validationLevelInd;
    /**
     * operationBitmask is a boxed Long, so it can be null, and testing bits on it needs a null
     * check first.
     */
    private Long operationBitmask;

    /**
     * The lists start as null, not empty, and each getter returns the stored list itself.
     * getPropertyList().add(x) therefore changes this DTO once a list is set, but throws
     * NullPointerException before any setter call. Because the fields are declared as ArrayList
     * rather than List, the setters accept only an ArrayList.
     */
    private ArrayList<PropertyDTO> propertyList;
    private ArrayList<ConditionDTO> conditionList;
    private ArrayList<RuleMappingDTO> ruleMappingList;


    public ArrayList<ConditionDTO> getConditionList() {
        return conditionList;
    }

    public void setConditionList(ArrayList<ConditionDTO> conditionList) {
        this.conditionList = conditionList;
    }

    public ArrayList<PropertyDTO> getPropertyList() {
        return propertyList;
    }

    public void setPropertyList(ArrayList<PropertyDTO> propertyList) {
        this.propertyList = propertyList;
    }

    public ArrayList<RuleMappingDTO> getRuleMappingList() {
        return ruleMappingList;
    }

    public void setRuleMappingList(ArrayList<RuleMappingDTO> ruleMappingList) {
        this.ruleMappingList = ruleMappingList;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getRuleTypeCode() {
        return ruleTypeCode;
    }

    public void setRuleTypeCode(String ruleTypeCode) {
        this.ruleTypeCode = ruleTypeCode;
    }

    public Long getAndOrInd() {
        return andOrInd;
    }

    public void setAndOrInd(Long andOrInd) {
        this.andOrInd = andOrInd;
    }

    public Long getValidInd() {
        return validInd;
    }

    public void setValidInd(Long validInd) {
        this.validInd = validInd;
    }

    public String getUpdateValue() {
        return updateValue;
    }

    public void setUpdateValue(String updateValue) {
        this.updateValue = updateValue;
    }

    public Long getApplyOnceInd() {
        return applyOnceInd;
    }

    public void setApplyOnceInd(Long applyOnceInd) {
        this.applyOnceInd = applyOnceInd;
    }

    public String getValue1ObjectType() {
        return value1ObjectType;
    }

    public void setValue1ObjectType(String value1ObjectType) {
        this.value1ObjectType = value1ObjectType;
    }

    public Long getSeverityInd() {
        return severityInd;
    }

    public void setSeverityInd(Long severityInd) {
        this.severityInd = severityInd;
    }

    public Long getValue1ObjectId() {
        return value1ObjectId;
    }

    public void setValue1ObjectId(Long value1ObjectId) {
        this.value1ObjectId = value1ObjectId;
    }

    public String getValue2ObjectType() {
        return value2ObjectType;
    }

    public void setValue2ObjectType(String value2ObjectType) {
        this.value2ObjectType = value2ObjectType;
    }

    public Long getValue2ObjectId() {
        return value2ObjectId;
    }

    public void setValue2ObjectId(Long value2ObjectId) {
        this.value2ObjectId = value2ObjectId;
    }

    public String getBulkRuleText() {
        return bulkRuleText;
    }

    public void setBulkRuleText(String bulkRuleText) {
        this.bulkRuleText = bulkRuleText;
    }

    public String getBulkRuleMsg() {
        return bulkRuleMsg;
    }

    public void setBulkRuleMsg(String bulkRuleMsg) {
        this.bulkRuleMsg = bulkRuleMsg;
    }

    public Long getValidationLevelInd() {
        return validationLevelInd;
    }

    public void setValidationLevelInd(Long validationLevelInd) {
        this.validationLevelInd = validationLevelInd;
    }

    public Long getOperationBitmask() {
        return operationBitmask;
    }

    public void setOperationBitmask(Long operationBitmask) {
        this.operationBitmask = operationBitmask;
    }
}
