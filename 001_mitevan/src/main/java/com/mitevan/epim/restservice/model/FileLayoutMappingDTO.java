/*
 * Holds one column mapping of a file definition: the attribute it feeds, its position, start and
 * stop columns, source column name and a default value. Seven of the nine fields are preceded by a
 * public String constant naming a property, and each constant is exposed again through a static
 * getter. Other code can therefore refer to those properties by constant instead of by a literal.
 */
package com.mitevan.epim.restservice.model;

public class FileLayoutMappingDTO {
	private Long fileLayoutMappingId;
	/**
	 * Refers back to a FileDefinitionDTO by id; nothing here keeps it in step with that
	 * definition's own fileDefinitionId.
	 */
	private Long fileDefinitionId;
	/**
	 * Its value is "battr", not attributeId, the name of the field below it; the other six
	 * constants each equal the name of the field that follows them.
	 */
	public static final String ATTRIBUTE_battr = "battr";
	private Long attributeId;
	public static final String ATTRIBUTE_columnPosition = "columnPosition";
	private Long columnPosition;
	public static final String ATTRIBUTE_defaultValue = "defaultValue";
	private String defaultValue;
	public static final String ATTRIBUTE_name = "name";
	private String name;
	public static final String ATTRIBUTE_startColumn = "startColumn";
	private Long startColumn;
	public static final String ATTRIBUTE_stopColumn = "stopColumn";
	private Long stopColumn;
	public static final String ATTRIBUTE_sourceColumnName = "sourceColumnName";
	private String sourceColumnName;
	
	public Long getFileLayoutMappingId() {
		return fileLayoutMappingId;
	}
	public void setFileLayoutMappingId(Long fileLayoutMappingId) {
		this.fileLayoutMappingId = fileLayoutMappingId;
	}
	public Long getFileDefinitionId() {
		return fileDefinitionId;
	}
	public void setFileDefinitionId(Long fileDefinitionId) {
		this.fileDefinitionId = fileDefinitionId;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public Long getColumnPosition() {
		return columnPosition;
	}
	public void setColumnPosition(Long columnPosition) {
		this.columnPosition = columnPosition;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getStartColumn() {
		return startColumn;
	}
	public void setStartColumn(Long startColumn) {
		this.startColumn = startColumn;
	}
	public Long getStopColumn() {
		return stopColumn;
	}
	public void setStopColumn(Long stopColumn) {
		this.stopColumn = stopColumn;
	}
	public String getSourceColumnName() {
		return sourceColumnName;
	}
	public void setSourceColumnName(String sourceColumnName) {
		this.sourceColumnName = sourceColumnName;
	}	
	/**
	 * The static getters return the constants unchanged, and their names lowercase the tail, so
	 * getAttributeColumnposition returns "columnPosition".
	 */
	public static String getAttributeBattr() {
		return ATTRIBUTE_battr;
	}
	public static String getAttributeColumnposition() {
		return ATTRIBUTE_columnPosition;
	}
	public static String getAttributeDefaultvalue() {
		return ATTRIBUTE_defaultValue;
	}
	public static String getAttributeName() {
		return ATTRIBUTE_name;
	}
	public static String getAttributeStartcolumn() {
		return ATTRIBUTE_startColumn;
	}
	public static String getAttributeStopcolumn() {
		return ATTRIBUTE_stopColumn;
	}
	public static String getAttributeSourcecolumnname() {
		return ATTRIBUTE_sourceColumnName;
	}
}
