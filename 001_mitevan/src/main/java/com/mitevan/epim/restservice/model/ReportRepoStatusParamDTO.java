/*
 * Bundles a reportType with up to three source ids: repositoryId, searchConfigId and savedSetId.
 * Each id is a boxed Long, so any left unset arrives as null, and the code reading the bundle must
 * decide which ids apply.
 */
package com.mitevan.epim.restservice.model;

public class ReportRepoStatusParamDTO {

	private String reportType;
	private Long repositoryId;
	private Long searchConfigId;
	private Long savedSetId;

	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public Long getSearchConfigId() {
		return searchConfigId;
	}
	public void setSearchConfigId(Long searchConfigId) {
		this.searchConfigId = searchConfigId;
	}
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}
}
