/*
 * Describes one condition as a mutable bean on top of BaseDTO. Each condition names the object it
 * applies to by type and id, an operator given as a string, and two operands. Each operand can be
 * a literal string or a reference to an object by type and id. All fields are plain storage;
 * nothing here checks or uses the operator or chooses between the two ways of giving an operand.
 */
package com.mitevan.epim.restservice.model;

public class ConditionDTO extends BaseDTO {

	private Long conditionId;
	private String objectType;
	private String operator;
	private Long objectId;
	/**
	 * value1 and value2 hold literal operands as strings. Their paired ObjectType and ObjectId
	 * fields can instead point each operand at an object. This class does not enforce which of the
	 * two is filled or keep them consistent.
	 */
	private String value1;
	private String value2;
	private String value1ObjectType;
	/**
	 * validInd is a Long, not a boolean, so it can hold any number or null. This class gives none
	 * of its values a meaning.
	 */
	private Long validInd;
	private Long value1ObjectId;
	private String value2ObjectType;
	private Long value2ObjectId;

	public Long getConditionId() {
		return conditionId;
	}
	public void setConditionId(Long conditionId) {
		this.conditionId = conditionId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public Long getObjectId() {
		return objectId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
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
	public String getValue1ObjectType() {
		return value1ObjectType;
	}
	public void setValue1ObjectType(String value1ObjectType) {
		this.value1ObjectType = value1ObjectType;
	}
	public Long getValidInd() {
		return validInd;
	}
	public void setValidInd(Long validInd) {
		this.validInd = validInd;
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
}
