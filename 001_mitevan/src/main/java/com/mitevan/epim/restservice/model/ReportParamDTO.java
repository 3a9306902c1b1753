/*
 * Carries the parameters of a report request: search configuration, attribute, saved set,
 * language, report type and paging values, all through plain accessors with no validation.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ReportParamDTO {
	private Long searchConfigId;
	private Long attibuteId;
	private Long savedSetId;
	private Long languageId;
	/**
	 * Free text; this class does not restrict which report types are accepted.
	 */
	private String reportType;
	/**
	 * Page and page size are nullable Longs with no defaults or range checks, so zero, negative or
	 * missing values pass through unchanged.
	 */
	private Long page;
	private Long pageSize;
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
	public Long getSearchConfigId() {
		return searchConfigId;
	}
	public void setSearchConfigId(Long searchConfigId) {
		this.searchConfigId = searchConfigId;
	}
	public Long getAttibuteId() {
		return attibuteId;
	}
	public void setAttibuteId(Long attibuteId) {
		this.attibuteId = attibuteId;
	}
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}
	public Long getLanguageId() {
		return languageId;
	}
	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public Long getPage() {
		return page;
	}
	public void setPage(Long page) {
		this.page = page;
	}
	public Long getPageSize() {
		return pageSize;
	}
	public void setPageSize(Long pageSize) {
		this.pageSize = pageSize;
	}

	
	
}
