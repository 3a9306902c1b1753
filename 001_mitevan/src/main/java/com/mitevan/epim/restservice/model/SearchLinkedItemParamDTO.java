/*
 * Request body for searching items reached through one link: the link id, any number of search
 * configurations, sort criteria, and a page number with page size. It only holds values; paging
 * and sorting are applied by whatever reads it.
 */
package com.mitevan.epim.restservice.model;

import io.swagger.annotations.ApiModel;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

@ApiModel
public class SearchLinkedItemParamDTO
{
	private Long linkId;
	private List<SortCriteriaDTO> sortCriteriaList;
	private List<SearchConfigDTO> searchConfigList;
	private Long page;
	private Long pageSize;

	@Override
	public String toString()
	{
		// Reflection lists every field by name, so fields added later appear in log output without
		// touching this method.
		return ToStringBuilder.reflectionToString(this);
	}

	public List<SortCriteriaDTO> getSortCriteriaList() {
		return sortCriteriaList;
	}
	public void setSortCriteriaList(List<SortCriteriaDTO> sortCriteriaList) {
		this.sortCriteriaList = sortCriteriaList;
	}
	public List<SearchConfigDTO> getSearchConfigList() {
		return searchConfigList;
	}
	public void setSearchConfigList(List<SearchConfigDTO> searchConfigList) {
		this.searchConfigList = searchConfigList;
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
	public Long getLinkId() {
		return linkId;
	}
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}
}
