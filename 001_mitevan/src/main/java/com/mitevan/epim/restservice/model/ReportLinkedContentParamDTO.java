/*
 * Bundles the identifiers and maximum count for a report of linked content, with a link id in
 * place of an attribute id; every field is a nullable Long.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ReportLinkedContentParamDTO {
	private Long searchConfigId;
	private Long savedSetId;
	private Long repositoryId;
	private Long linkId;
	/**
	 * Stays null until set, as no default limit is applied here.
	 */
	private Long maxCount;
	
	@Override
	public String toString() {
		// Reflection prints all five fields, null ones included.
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
	public Long getLinkId() {
		return linkId;
	}
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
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
