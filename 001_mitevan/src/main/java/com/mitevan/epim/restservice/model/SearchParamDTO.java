/*
 * Request body for an item search in a repository: where to start (a saved set, named events,
 * search configurations or a hierarchy node), which attributes to return, how to sort and which
 * page. Defaults come from the field initializers, so a JSON body that omits a field keeps them:
 * an empty attribute id list, a total indicator of 1 and both boolean indicators false. Accessors
 * pass references in and out without validation.
 */
package com.mitevan.epim.restservice.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

@ApiModel
public class SearchParamDTO 
{
	/**
	 * required=true only marks the field in the generated Swagger model; nothing here rejects a
	 * request whose repositoryId is null.
	 */
	@ApiModelProperty(dataType = "java.lang.Long", required=true, value="repositoryId") private Long repositoryId;
	private Long savedSetId;
	private List<Long> namedEventIdList;
	private List<SearchConfigDTO> searchConfigList;
	private List<SortCriteriaDTO> sortCriteriaList;
	private Long userPreferenceId;
	/**
	 * Starts as an empty list so getAttributeIdList is non-null by default, though
	 * setAttributeIdList(null) still stores null.
	 */
	private List<Long> attributeIdList = new ArrayList<Long>();
	private Long page;
	private Long pageSize;
	/**
	 * Because the field name starts with get, bean-style binding names the property getTotalInd
	 * and reaches it through getGetTotalInd and setGetTotalInd; renaming those accessors changes
	 * the JSON key.
	 */
	private int getTotalInd = 1;
	/**
	 * Same pattern for a boolean: isGetCodeSetDescInd yields the property getCodeSetDescInd, which
	 * defaults to false.
	 */
	private boolean getCodeSetDescInd = false;
	/**
	 * Null by default rather than empty, so a null check is needed before use.
	 */
	private HashMap<Long,List<String>> filterHash = null;
	private Long codeSetId;
	private String nodeValue;
	/**
	 * Primitive int, so leaving it out of the request gives 0.
	 */
	private int nodeSearchCode;
	private Long hierCatalogInd;
	private boolean includeCategoryAttributesInd = false;
	
	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	public int getNodeSearchCode() {
		return nodeSearchCode;
	}
	public void setNodeSearchCode(int nodeSearchCode) {
		this.nodeSearchCode = nodeSearchCode;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}
	public List<Long> getNamedEventIdList() {
		return namedEventIdList;
	}
	public void setNamedEventIdList(List<Long> namedEventIdList) {
		this.namedEventIdList = namedEventIdList;
	}
	public List<SearchConfigDTO> getSearchConfigList() {
		return searchConfigList;
	}
	public void setSearchConfigList(List<SearchConfigDTO> searchConfigList) {
		this.searchConfigList = searchConfigList;
	}
	public List<SortCriteriaDTO> getSortCriteriaList() {
		return sortCriteriaList;
	}
	public void setSortCriteriaList(List<SortCriteriaDTO> sortCriteriaList) {
		this.sortCriteriaList = sortCriteriaList;
	}
	public Long getUserPreferenceId() {
		return userPreferenceId;
	}
	public void setUserPreferenceId(Long userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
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
	public int getGetTotalInd() {
		return getTotalInd;
	}
	public void setGetTotalInd(int getTotalInd) {
		this.getTotalInd = getTotalInd;
	}
	public boolean isGetCodeSetDescInd() {
		return getCodeSetDescInd;
	}
	public void setGetCodeSetDescInd(boolean getCodeSetDescInd) {
		this.getCodeSetDescInd = getCodeSetDescInd;
	}
	public HashMap<Long, List<String>> getFilterHash() {
		return filterHash;
	}
	public void setFilterHash(HashMap<Long, List<String>> filterHash) {
		this.filterHash = filterHash;
	}
	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
	public String getNodeValue() {
		return nodeValue;
	}
	public void setNodeValue(String nodeValue) {
		this.nodeValue = nodeValue;
	}
	public Long getHierCatalogInd() {
		return hierCatalogInd;
	}
	public void setHierCatalogInd(Long hierCatalogInd) {
		this.hierCatalogInd = hierCatalogInd;
	}

	public List<Long> getAttributeIdList() {
		return attributeIdList;
	}

	public void setAttributeIdList(List<Long> attributeIdList) {
		this.attributeIdList = attributeIdList;
	}

	public boolean isIncludeCategoryAttributesInd() {
		return includeCategoryAttributesInd;
	}

	public void setIncludeCategoryAttributesInd(boolean includeCategoryAttributesInd) {
		this.includeCategoryAttributesInd = includeCategoryAttributesInd;
	}
}
