/*
 * Pairs a selection of items with a map of string values named newValueHash and a numeric
 * correction file indicator. The selection fields mirror those of SearchParamDTO: user preference,
 * saved set, named events, search configurations and a hierarchy node, but there are no paging or
 * sort fields.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class UpdateAllParamDTO 
{


	private Long userPreferenceId;
	private Long savedSetId;
	private List<Long> namedEventIdList;
	private List<SearchConfigDTO> searchConfigList;
	/**
	 * Keys and values are both strings; the map is null by default rather than empty, so readers
	 * must check before iterating.
	 */
	private HashMap<String,String> newValueHash = null;
	private Long correctionFileInd;
	private Long codeSetId;
	private String nodeValue;
	/**
	 * Primitive int, so an absent value in the request reads as 0.
	 */
	private int nodeSearchCode;
	private Long hierCatalogInd;
	
	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}
	
	public List<SearchConfigDTO> getSearchConfigList() 
	{
		return searchConfigList;
	}
	/**
	 * The parameter name differs from the field, but it is the same list, stored by reference.
	 */
	public void setSearchConfigList(List<SearchConfigDTO> searchConfigDTOList) 
	{
		this.searchConfigList = searchConfigDTOList;
	}
	public Long getUserPreferenceId() {
		return userPreferenceId;
	}
	public void setUserPreferenceId(Long userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
	}
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}

	public Long getCorrectionFileInd() {
		return correctionFileInd;
	}

	public void setCorrectionFileInd(Long correctionFileInd) {
		this.correctionFileInd = correctionFileInd;
	}

	public HashMap<String,String> getNewValueHash() 
	{
		return newValueHash;
	}

	public void setNewValueHash(HashMap<String,String> newValueHash) 
	{
		this.newValueHash = newValueHash;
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

	public int getNodeSearchCode() {
		return nodeSearchCode;
	}

	public void setNodeSearchCode(int nodeSearchCode) {
		this.nodeSearchCode = nodeSearchCode;
	}

	public Long getHierCatalogInd() {
		return hierCatalogInd;
	}

	public void setHierCatalogInd(Long hierCatalogInd) {
		this.hierCatalogInd = hierCatalogInd;
	}

	public List<Long> getNamedEventIdList() {
		return namedEventIdList;
	}

	public void setNamedEventIdList(List<Long> namedEventIdList) {
		this.namedEventIdList = namedEventIdList;
	}
	
	
}
