/*
 * Describes one search condition: attributeName, operator, a string value with its dataType, a
 * case-insensitivity switch and an optional linkRelationshipId. The value is always a string, so
 * callers convert it according to dataType.
 */
package com.mitevan.epim.restservice.model;

public class SearchCriteriaDTO {

	private String attributeName;
	private String operator;
	private String value;
	private String dataType;
	/**
	 * This is a boxed Boolean, so it has three states: true, false, and null when the caller did
	 * not send it. Code reading it must handle null before unboxing.
	 */
	private Boolean caseInsensitiveSearch;
	private Long linkRelationshipId;

	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public Boolean getCaseInsensitiveSearch() {
		return caseInsensitiveSearch;
	}
	public void setCaseInsensitiveSearch(Boolean caseInsensitiveSearch) {
		this.caseInsensitiveSearch = caseInsensitiveSearch;
	}
	public Long getLinkRelationshipId() {
		return linkRelationshipId;
	}
	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}
}
