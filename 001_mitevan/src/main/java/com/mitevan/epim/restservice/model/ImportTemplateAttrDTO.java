/*
 * Describes how one column of an import template maps to an attribute: its position, alias, source
 * column name, default value, language extension and two Long indicator flags. It has no base
 * class, no toString and no checks, so every field starts null and keeps whatever the setters
 * receive.
 */
package com.mitevan.epim.restservice.model;

public class ImportTemplateAttrDTO {
	private Long importTemplateAttrId;
	/**
	 * The field starts with a capital letter, but the accessors make the property name
	 * attributeId.
	 */
	private Long AttributeId;
	private Long columnPosition;
	private String columnAlias;
	private String sourceColumnName;
	private String defaultValue;
	/**
	 * Indicators are Long, so an absent value stays null rather than reading as zero.
	 */
	private Long alternatePkeyInd;
	private Long overrideOptionInd;
	private String languageExt;
	
	
	public Long getImportTemplateAttrId() {
		return importTemplateAttrId;
	}

	public void setImportTemplateAttrId(Long importTemplateAttrId) {
		this.importTemplateAttrId = importTemplateAttrId;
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

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getSourceColumnName() {
		return sourceColumnName;
	}

	public void setSourceColumnName(String sourceColumnName) {
		this.sourceColumnName = sourceColumnName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Long getAlternatePkeyInd() {
		return alternatePkeyInd;
	}

	public void setAlternatePkeyInd(Long alternatePkeyInd) {
		this.alternatePkeyInd = alternatePkeyInd;
	}

	public Long getOverrideOptionInd() {
		return overrideOptionInd;
	}

	public void setOverrideOptionInd(Long overrideOptionInd) {
		this.overrideOptionInd = overrideOptionInd;
	}

	public String getLanguageExt() {
		return languageExt;
	}

	public void setLanguageExt(String languageExt) {
		this.languageExt = languageExt;
	}
}
