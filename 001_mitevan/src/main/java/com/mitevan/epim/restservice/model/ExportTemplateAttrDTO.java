/*
 * Describes how one attribute appears in an export template: its column placement and alias, image
 * context, type and priority, and several Long indicator codes, all as mutable properties.
 * Extending Spring HATEOAS ResourceSupport lets a controller attach hypermedia links, which are
 * rendered along with the fields. equals and hashCode are inherited from ResourceSupport and
 * compare only those links.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class ExportTemplateAttrDTO extends ResourceSupport {

	private Long templateAttrId;

	/**
	 * The field name starts with a capital letter, but Jackson takes property names from the
	 * accessors, so the JSON key is attributeId.
	 */
	private Long AttributeId;

	private Long columnPosition;

	private Long columnType;

	private String columnAlias;

	private String imageContext;

	private String imageType;

	/**
	 * imagePriority is kept as a String while the indicators are Long, so no numeric ordering
	 * applies to it here.
	 */
	private String imagePriority;

	/**
	 * The indicators are Long codes rather than booleans, and null means unset.
	 */
	private Long attrTypeInd;

	private Long dataRequiredInd;

	private Long dataGroupInd;

	public Long getDataGroupInd() {
		return dataGroupInd;
	}

	public void setDataGroupInd(Long dataGroupInd) {
		this.dataGroupInd = dataGroupInd;
	}

	public Long getTemplateAttrId() {
		return templateAttrId;
	}

	public void setTemplateAttrId(Long templateAttrId) {
		this.templateAttrId = templateAttrId;
	}

	public Long getAttributeId() {
		return AttributeId;
	}

	public void setAttributeId(Long attributeId) {
		AttributeId = attributeId;
	}

	public Long getColumnPosition() {
		return columnPosition;
	}

	public void setColumnPosition(Long columnPosition) {
		this.columnPosition = columnPosition;
	}

	public Long getColumnType() {
		return columnType;
	}

	public void setColumnType(Long columnType) {
		this.columnType = columnType;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getImageContext() {
		return imageContext;
	}

	public void setImageContext(String imageContext) {
		this.imageContext = imageContext;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getImagePriority() {
		return imagePriority;
	}

	public void setImagePriority(String imagePriority) {
		this.imagePriority = imagePriority;
	}

	public Long getAttrTypeInd() {
		return attrTypeInd;
	}

	public void setAttrTypeInd(Long attrTypeInd) {
		this.attrTypeInd = attrTypeInd;
	}

	public Long getDataRequiredInd() {
		return dataRequiredInd;
	}

	public void setDataRequiredInd(Long dataRequiredInd) {
		this.dataRequiredInd = dataRequiredInd;
	}

	
}
