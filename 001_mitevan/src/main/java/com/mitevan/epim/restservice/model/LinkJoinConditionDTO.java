/*
 * Holds one join condition of a link: a child attribute id, a parent attribute id and a join value
 * string, all null until set, with plain accessors.
 */
package com.mitevan.epim.restservice.model;

public class LinkJoinConditionDTO {

	private Long linkJoinConditionId;
	private Long childAttributeId;
	private Long parentAttributeId;
	/**
	 * Kept as text, with no parsing or checks in this class.
	 */
	private String joinValue;
	
	public Long getLinkJoinConditionId() {
		return linkJoinConditionId;
	}
	public void setLinkJoinConditionId(Long linkJoinConditionId) {
		this.linkJoinConditionId = linkJoinConditionId;
	}
	public Long getChildAttributeId() {
		return childAttributeId;
	}
	public void setChildAttributeId(Long childAttributeId) {
		this.childAttributeId = childAttributeId;
	}
	public Long getParentAttributeId() {
		return parentAttributeId;
	}
	public void setParentAttributeId(Long parentAttributeId) {
		this.parentAttributeId = parentAttributeId;
	}
	public String getJoinValue() {
		return joinValue;
	}
	public void setJoinValue(String joinValue) {
		this.joinValue = joinValue;
	}
}
