/*
 * Describes an item search request: a repository id, an optional saved-set id, a list of named
 * event ids, an array of SearchConfigDTO entries and a map from Long keys to string lists. The
 * Swagger annotations document the model for the generated API description.
 */
package com.mitevan.epim.restservice.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

@ApiModel
public class ItemSearchDTO {
	/**
	 * required=true only shapes the API documentation; this class still accepts and stores a null
	 * repositoryId.
	 */
	@ApiModelProperty(value="repositoryId", dataType="java.lang.Long", required=true)
	private Long     repositoryId;
	private Long     savedSetId;
	private List<Long> namedEventIdList;
	/**
	 * C-style array syntax, the same type as SearchConfigDTO[] in the accessors; the getter
	 * returns the array itself, so changing an element changes this object.
	 */
	private SearchConfigDTO searchConfigList[];
	/**
	 * Set to null explicitly, so getFilterHash returns null until setFilterHash runs.
	 */
	private HashMap<Long,List<String>> filterHash = null;

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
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

	public SearchConfigDTO[] getSearchConfigList() {
		return searchConfigList;
	}

	public void setSearchConfigList(SearchConfigDTO[] searchConfigList) {
		this.searchConfigList = searchConfigList;
	}

	public HashMap<Long,List<String>> getFilterHash() {
		return filterHash;
	}

	public void setFilterHash(HashMap<Long,List<String>> filterHash) {
		this.filterHash = filterHash;
	}
}
