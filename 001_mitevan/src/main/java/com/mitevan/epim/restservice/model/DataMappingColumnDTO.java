/*
 * Plain bean for one column of a data mapping: ids for the column, its attribute and its mapping,
 * two names, an expression string, a default value and an alternate-key indicator.
 */
package com.mitevan.epim.restservice.model;

public class DataMappingColumnDTO {

	private Long dataMappingColumnId;
	/**
	 * Nullable Long, so a column with no attribute keeps null here.
	 */
	private Long attributeId;
	private Long dataMappingId;
	private String fqname; //FQ is normally not required, but a anchor DMC doesnt have an attr assign to it so its name is used to display in table_table.
	private String name;
	/**
	 * Expression and default value are kept as raw strings; nothing here parses or checks them.
	 */
	private String expressionString;
	private String defaultValue;
	/**
	 * Indicator held as a Long; the bean does not limit its values.
	 */
	private Long alternatePkeyInd;
	
	public Long getDataMappingColumnId() {
		return dataMappingColumnId;
	}
	public void setDataMappingColumnId(Long dataMappingColumnId) {
		this.dataMappingColumnId = dataMappingColumnId;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public Long getDataMappingId() {
		return dataMappingId;
	}
	public void setDataMappingId(Long dataMappingId) {
		this.dataMappingId = dataMappingId;
	}
	public String getFqname() {
		return fqname;
	}
	public void setFqname(String fqname) {
		this.fqname = fqname;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getExpressionString() {
		return expressionString;
	}
	public void setExpressionString(String expressionString) {
		this.expressionString = expressionString;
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
	
}
