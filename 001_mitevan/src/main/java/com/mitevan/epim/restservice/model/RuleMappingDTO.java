/*
 * Links one rule, by ruleId, to an object named by objectType and objectId, under its own
 * ruleMappingId.
 */
package com.mitevan.epim.restservice.model;

public class RuleMappingDTO extends BaseDTO {

	private Long ruleMappingId;
	private Long ruleId;
	/**
	 * objectType is free text and is not checked against objectId here.
	 */
	private String objectType;
	private Long objectId;

	public Long getRuleMappingId() {
		return ruleMappingId;
	}
	public void setRuleMappingId(Long ruleMappingId) {
		this.ruleMappingId = ruleMappingId;
	}
	public Long getRuleId() {
		return ruleId;
	}
	public void setRuleId(Long ruleId) {
		this.ruleId = ruleId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public Long getObjectId() {
		return objectId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
}
