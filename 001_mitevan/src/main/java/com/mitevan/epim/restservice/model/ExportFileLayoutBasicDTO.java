/*
 * Pairs a template attribute id with an alias and a column position, as plain nullable properties
 * with no defaults or checks.
 */
package com.mitevan.epim.restservice.model;

public class ExportFileLayoutBasicDTO {

	private Long templateAttrId;

	private String alias;

	private Long colPos;

	public Long getTemplateAttrId() {
		return templateAttrId;
	}

	public void setTemplateAttrId(Long templateAttrId) {
		this.templateAttrId = templateAttrId;
	}

	public Long getColPos() {
		return colPos;
	}

	public void setColPos(Long colPos) {
		this.colPos = colPos;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
}
