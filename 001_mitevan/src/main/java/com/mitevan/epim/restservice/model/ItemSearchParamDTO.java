/*
 * Parameters for a template-based item search: a template name, language extensions, a search map
 * and a filter map keyed by string to ItemSearchNodeParamDTO, paging values, several Long
 * indicators, a queue name, a correlation id and a sync flag. Beside plain accessors,
 * getSearchHashKeySet and getFilterHashKeySet expose only the map keys and return null for an
 * unset map instead of throwing.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemSearchParamDTO {
	private String				templateName;
	private List<String>		langExtList;
	private HashMap<String, ItemSearchNodeParamDTO> searchHash;
	private HashMap<String, ItemSearchNodeParamDTO> filterHash;
	/**
	 * Both paging values are boxed and start null, meaning not supplied; no range check is made
	 * here.
	 */
	private Long page;
	private Long pageSize;

	/**
	 * These indicators are Longs that start null, so a caller can tell an omitted value from an
	 * explicit one.
	 */
	private Long  incCatAttr = null;
	private Long  incNullAttr = null;
	private Long  validationInd = null;
	private String queueName = null;
	private String correlationId = null;
	private Long dataRepoTypeInd;
	private Long savdSetRepoTypeInd;
	/**
	 * The only primitive field here, so it can never be null and reads false unless set.
	 */
	private boolean sync = false;

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public Long getDataRepoTypeInd() {
		return dataRepoTypeInd;
	}

	public void setDataRepoTypeInd(Long dataRepoTypeInd) {
		this.dataRepoTypeInd = dataRepoTypeInd;
	}

	public Long getSavdSetRepoTypeInd() {
		return savdSetRepoTypeInd;
	}

	/**
	 * The parameter name differs from the field, but its value goes unchanged into
	 * savdSetRepoTypeInd.
	 */
	public void setSavdSetRepoTypeInd(Long incSavedSetInd) {
		this.savdSetRepoTypeInd = incSavedSetInd;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * Returns the HashMap's live key view, not a copy: if searchHash holds keys "a" and "b" the
	 * set has those two, and removing one from the set removes that entry from the map. A null map
	 * gives null, so callers must check before iterating.
	 */
	public Set<String> getSearchHashKeySet() {
		if(searchHash == null) {
			return null;
		}
		return searchHash.keySet();
	}

	/**
	 * Same as getSearchHashKeySet, applied to filterHash.
	 */
	public Set<String> getFilterHashKeySet() {
		if(filterHash == null) {
			return null;
		}
		return filterHash.keySet();
	}

	public Long getValidationInd() {
		return validationInd;
	}

	public Long getIncCatAttr() {
		return incCatAttr;
	}

	public void setIncCatAttr(Long incCatAttr) {
		this.incCatAttr = incCatAttr;
	}
	
	public Long getIncNullAttr() {
		return incNullAttr;
	}

	public void setIncNullAttr(Long incNullAttr) {
		this.incNullAttr = incNullAttr;
	}
	
	public void setValidationInd(Long validationInd) {
		this.validationInd = validationInd;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public List<String> getLangExtList() {
		return langExtList;
	}

	public void setLangExtList(List<String> langExtList) {
		this.langExtList = langExtList;
	}

	public HashMap<String, ItemSearchNodeParamDTO> getSearchHash() {
		return searchHash;
	}

	public void setSearchHash(HashMap<String, ItemSearchNodeParamDTO> searchHash) {
		this.searchHash = searchHash;
	}

	public HashMap<String, ItemSearchNodeParamDTO> getFilterHash() {
		return filterHash;
	}

	public void setFilterHash(HashMap<String, ItemSearchNodeParamDTO> filterHash) {
		this.filterHash = filterHash;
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
