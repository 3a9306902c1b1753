/*
 * Describes how one attribute is mapped into a repository: its default value, calculation settings
 * and a set of indicator flags, each kept as a plain field. Extending Spring HATEOAS
 * ResourceSupport lets an instance carry links along with these fields, and equals and hashCode
 * are inherited from it, so they compare links rather than these values.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class RepositoryAttrMappingDTO extends ResourceSupport {

	private Long repositoryAttrMappingId;
	private Long attributeId;
	/**
	 * The indicator fields are Longs, not Booleans, so their allowed values are set by the
	 * callers; nothing here limits them to 0 or 1.
	 */
	private Long searchableInd;
	/**
	 * Default value kept as text whatever the attribute's type; no conversion happens here.
	 */
	private String attrDefault;
	private Long calculationInd;
	/**
	 * Holds the calculation reference as a String; this class stores it and does not resolve it.
	 */
	private String calculationJsp;
	private Long summaryInfoInd;
	private Long createIndexInd;
	private Long drillDownInd;
	private Long defaultOverrideInd;
	private Long caseSensitiveInd;
	/**
	 * Label text with no default; null until set.
	 */
	private String calculationButtonLabel;

	/**
	 * @return the caseSensitiveInd
	 */
	public Long getCaseSensitiveInd() {
		return caseSensitiveInd;
	}

	/**
	 * @param caseSensitiveInd
	 *            the caseSensitiveInd to set
	 */
	public void setCaseSensitiveInd(Long caseSensitiveInd) {
		this.caseSensitiveInd = caseSensitiveInd;
	}

	public Long getRepositoryAttrMappingId() {
		return repositoryAttrMappingId;
	}

	public void setRepositoryAttrMappingId(Long repositoryAttrMappingId) {
		this.repositoryAttrMappingId = repositoryAttrMappingId;
	}

	public Long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public Long getSearchableInd() {
		return searchableInd;
	}

	public void setSearchableInd(Long searchableInd) {
		this.searchableInd = searchableInd;
	}

	public String getAttrDefault() {
		return attrDefault;
	}

	public void setAttrDefault(String attrDefault) {
		this.attrDefault = attrDefault;
	}

	public Long getCalculationInd() {
		return calculationInd;
	}

	public void setCalculationInd(Long calculationInd) {
		this.calculationInd = calculationInd;
	}

	public String getCalculationJsp() {
		return calculationJsp;
	}

	public void setCalculationJsp(String calculationJsp) {
		this.calculationJsp = calculationJsp;
	}

	public Long getSummaryInfoInd() {
		return summaryInfoInd;
	}

	public void setSummaryInfoInd(Long summaryInfoInd) {
		this.summaryInfoInd = summaryInfoInd;
	}

	public Long getCreateIndexInd() {
		return createIndexInd;
	}

	public void setCreateIndexInd(Long createIndexInd) {
		this.createIndexInd = createIndexInd;
	}

	public Long getDrillDownInd() {
		return drillDownInd;
	}

	public void setDrillDownInd(Long drillDownInd) {
		this.drillDownInd = drillDownInd;
	}

	public Long getDefaultOverrideInd() {
		return defaultOverrideInd;
	}

	public void setDefaultOverrideInd(Long defaultOverrideInd) {
		this.defaultOverrideInd = defaultOverrideInd;
	}

	public String getCalculationButtonLabel() {
		return calculationButtonLabel;
	}

	public void setCalculationButtonLabel(String calculationButtonLabel) {
		this.calculationButtonLabel = calculationButtonLabel;
	}

}
