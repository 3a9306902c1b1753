/*
 * Carries one saved or ad-hoc search definition between the REST layer and its clients: identity
 * and ownership fields, audit stamps, indicator flags, an optional SQL text, a list of
 * SearchConfigAttrDTO criteria and hierarchy-node filter values. Extending ResourceSupport lets a
 * controller attach hypermedia links before the object is serialized. Every accessor reads or
 * writes one field directly with no checks. Object fields therefore stay null until set, and
 * collections are shared by reference with the caller.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.hateoas.ResourceSupport;

@SuppressWarnings("serial")
public class SearchConfigDTO extends ResourceSupport 
{
	private Long textSearchConfigId;
	private Long repositoryId;
	private Long userId;
	private String name;
	private String description;
	/**
	 * Boxed Boolean, so a JSON body that omits it leaves null, a third state distinct from false
	 * that callers must check before unboxing.
	 */
	private Boolean andInd;
	private Long createdBy;
	/**
	 * The creation stamp goes through the same serializer and deserializer pair as
	 * lastUpdateDatetime, so both date fields use one JSON format and round-trip through this DTO
	 * alike.
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	private Long lastUpdateBy;
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;
	private Long maxRowsToSearch;
	private String advancedSql;
	/**
	 * Indicator fields are Long rather than boolean, so they can hold any number or null; nothing
	 * in this class limits them to 0 or 1.
	 */
	private Long advancedInd;
	private Long temporaryInd;
	private Long sharedInd;
	private Long predefinedInd;
	
	/**
	 * Declared as the concrete ArrayList, so the setter and JSON binding need that type; it stays
	 * null when no attribute criteria were sent.
	 */
	private ArrayList<SearchConfigAttrDTO> searchConfigAttrs;
	/**
	 * Maps a Long key to a list of strings and starts null rather than empty, so readers must
	 * null-check before iterating.
	 */
	private HashMap<Long,List<String>> filterHash = null;
	private Long codeSetId;
	private String nodeValue;
	/**
	 * Primitive int, so an absent value reads as 0 and cannot be told apart from an explicit 0,
	 * unlike the Long fields around it.
	 */
	private int nodeSearchCode;
	private Long hierCatalogInd;
	/**
	 * Also primitive and starting at 0, so a request that omits it and one that sends 0 look the
	 * same.
	 */
	private int usageFlag = 0;
	
	public Long getTextSearchConfigId() {
		return textSearchConfigId;
	}
	public void setTextSearchConfigId(Long textSearchConfigId) {
		this.textSearchConfigId = textSearchConfigId;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public LocalDateTime getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(LocalDateTime creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public LocalDateTime getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Boolean getAndInd() {
		return andInd;
	}
	public void setAndInd(Boolean andInd) {
		this.andInd = andInd;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public Long getMaxRowsToSearch() {
		return maxRowsToSearch;
	}
	public void setMaxRowsToSearch(Long maxRowsToSearch) {
		this.maxRowsToSearch = maxRowsToSearch;
	}
	public String getAdvancedSql() {
		return advancedSql;
	}
	public void setAdvancedSql(String advancedSql) {
		this.advancedSql = advancedSql;
	}
	public Long getAdvancedInd() {
		return advancedInd;
	}
	public void setAdvancedInd(Long advancedInd) {
		this.advancedInd = advancedInd;
	}
	public Long getTemporaryInd() {
		return temporaryInd;
	}
	public void setTemporaryInd(Long temporaryInd) {
		this.temporaryInd = temporaryInd;
	}
	public Long getSharedInd() {
		return sharedInd;
	}
	public void setSharedInd(Long sharedInd) {
		this.sharedInd = sharedInd;
	}
	public Long getPredefinedInd() {
		return predefinedInd;
	}
	public void setPredefinedInd(Long predefinedInd) {
		this.predefinedInd = predefinedInd;
	}
	public ArrayList<SearchConfigAttrDTO> getSearchConfigAttrs() {
		return searchConfigAttrs;
	}
	/**
	 * Stores the caller's list itself, so later changes to that list show through
	 * getSearchConfigAttrs.
	 */
	public void setSearchConfigAttrs(
			ArrayList<SearchConfigAttrDTO> searchConfigAttrs) {
		this.searchConfigAttrs = searchConfigAttrs;
	}
	public int getUsageFlag() {
		return usageFlag;
	}
	public void setUsageFlag(int usageFlag) {
		this.usageFlag = usageFlag;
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
}
