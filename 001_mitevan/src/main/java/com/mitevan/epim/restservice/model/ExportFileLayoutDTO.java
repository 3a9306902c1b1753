/*
 * Describes one column of an export file layout as a mutable bean on top of BaseDTO. A column has
 * a name, an alias, a source, a position, and ids for a template attribute and an attribute. All
 * fields are plain storage with matching accessors.
 */
package com.mitevan.epim.restservice.model;

public class ExportFileLayoutDTO extends BaseDTO {

	private String name;
	private String alias;
	private String source;
	/**
	 * colPos is a boxed Long and stays null when unset. This class does not check that positions
	 * are unique, positive or in order.
	 */
	private Long colPos;
	private Long templateAttrId;
	private Long attributeId;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public Long getColPos() {
		return colPos;
	}
	public void setColPos(Long colPos) {
		this.colPos = colPos;
	}
	public Long getTemplateAttrId() {
		return templateAttrId;
	}
	public void setTemplateAttrId(Long templateAttrId) {
		this.templateAttrId = templateAttrId;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
}
