/*
 * Carries one detail row of an export template mapping as a mutable bean: seven boxed or String
 * fields, each with a plain getter and setter, and no validation, defaults or derived values.
 */
package com.mitevan.epim.restservice.model;

public class ExportTemplateMappingDetailDTO {
	private Long templateMappingDetailId;
	private Long designElementId;
	private String displayName;
	private String formula;
	/**
	 * Kept as a single String; nothing here splits or parses it.
	 */
	private String iconPriorityList;
	/**
	 * Boxed Long, so it starts null; unboxing it, or seqNum, without a null check throws
	 * NullPointerException.
	 */
	private Long notNullInd;
	private Long seqNum;

	public Long getTemplateMappingDetailId() {
		return templateMappingDetailId;
	}
	public void setTemplateMappingDetailId(Long templateMappingDetailId) {
		this.templateMappingDetailId = templateMappingDetailId;
	}
	public Long getDesignElementId() {
		return designElementId;
	}
	public void setDesignElementId(Long designElementId) {
		this.designElementId = designElementId;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public Long getNotNullInd() {
		return notNullInd;
	}
	public void setNotNullInd(Long notNullInd) {
		this.notNullInd = notNullInd;
	}
	public Long getSeqNum() {
		return seqNum;
	}
	public void setSeqNum(Long seqNum) {
		this.seqNum = seqNum;
	}
	public String getIconPriorityList() {
		return iconPriorityList;
	}
	public void setIconPriorityList(String iconPriorityList) {
		this.iconPriorityList = iconPriorityList;
	}
}
