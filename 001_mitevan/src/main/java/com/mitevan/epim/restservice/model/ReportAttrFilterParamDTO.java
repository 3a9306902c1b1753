/*
 * Bundles the identifiers and maximum count for a report filtered by attribute, each kept as a
 * nullable Long with plain accessors.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ReportAttrFilterParamDTO {
	private Long searchConfigId;
	private Long attibuteId;
	private Long savedSetId;
	private Long repositoryId;
	/**
	 * Boxed, so a limit that is never set stays null rather than zero, and readers must handle
	 * null.
	 */
	private Long maxCount;
	
	@Override
	public String toString() {
		// Reflection lists all five fields, printing null for unset ones.
		return ToStringBuilder.reflectionToString(this);
	}
	
	public Long getMaxCount() {
		return maxCount;
	}
	public void setMaxCount(Long maxCount) {
		this.maxCount = maxCount;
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
}
