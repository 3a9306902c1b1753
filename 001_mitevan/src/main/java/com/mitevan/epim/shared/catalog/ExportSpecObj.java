/*
 * Holds the parameters of an export: item ids, languages, data format, paging, two Long flags, and
 * a queue name with a correlation id. Two maps key ItemSearchParam entries by node name: one for
 * search and one for filter. Each entry holds a list of saved sets and a list of text search
 * configs. The add methods create the map, entry and list on first use. The get methods return
 * null when any of these is missing, so callers must test for null rather than for an empty
 * result.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BtextSearchConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExportSpecObj {
	/**
	 * A non-static inner class with a private constructor, so within this class new entries are
	 * made only by the add methods.
	 */
	class ItemSearchParam{
		private ArrayList<BsavedSet> savedSetList;
        private ArrayList<BtextSearchConfig> searchConfigList;

        private ItemSearchParam() {}

        public ArrayList<BsavedSet> getSavedSetList() {
			return savedSetList;
		}
		public void setSavedSetList(ArrayList<BsavedSet> savedSetList) {
			this.savedSetList = savedSetList;
		}
		public ArrayList<BtextSearchConfig> getSearchConfigList() {
			return searchConfigList;
		}
		public void setSearchConfigList(ArrayList<BtextSearchConfig> searchConfigList) {
			this.searchConfigList = searchConfigList;
		}

	}

	private List<Long> itemIdList;
	private HashMap<String, ItemSearchParam> searchHash;
	private HashMap<String, ItemSearchParam> filterHash;
	private HashSet<Blanguage> languageSet;
	private String dataFormat;
	private Long page;
	private Long pageSize;
	private Long includeCatAttr = null;
	private Long validationInd = null;

	private String queueName = null;
	private String correlationId = null;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public List<Long> getItemIdList() {
		return itemIdList;
	}
	public void setItemIdList(List<Long> itemIdList) {
		this.itemIdList = itemIdList;
	}

	/**
	 * Returns the map's live key set, which changes as nodes are added, or null when no search
	 * entry has been added or set.
	 */
	public Set<String> getSearchHashKeySet()
	{
		if( searchHash == null ) return null;
		return searchHash.keySet();
	}
	public Set<String> getFilterHashKeySet()
	{
		if( filterHash == null ) return null;
		return filterHash.keySet();
	}

	/**
	 * Returns null in three cases: no search map, no entry for nodeName, or an entry that so far
	 * holds only search configs.
	 */
	public List<BsavedSet> getSearchSavedSetList(String nodeName) {
		if( searchHash == null ) return null;
		ItemSearchParam itemSearch = searchHash.get(nodeName);
		if( itemSearch == null ) return null;
		return itemSearch.getSavedSetList();
	}

	/**
	 * Appends without checking for duplicates. For example, adding s1 and then s2 under node "A"
	 * leaves "A" with saved sets [s1, s2] and an untouched null config list.
	 */
	public void addSearchSavedSetToList(String nodeName,BsavedSet savedSet) {
		if( searchHash == null ) searchHash = new HashMap<String,ItemSearchParam>();
		ItemSearchParam itemSearch = searchHash.get(nodeName);
		if( itemSearch == null ) {
			itemSearch = new ItemSearchParam();
			searchHash.put(nodeName, itemSearch);
		}
		if( itemSearch.getSavedSetList() == null) itemSearch.setSavedSetList(new ArrayList<BsavedSet>());
		itemSearch.getSavedSetList().add(savedSet);
	}
	public List<BtextSearchConfig> getSearchSearchList(String nodeName) {
		if( searchHash == null ) return null;
		ItemSearchParam itemSearch = searchHash.get(nodeName);
		if( itemSearch == null ) return null;
		return itemSearch.getSearchConfigList();
	}

	/**
	 * Works like addSearchSavedSetToList but fills the same node entry's config list, so one node
	 * can hold both kinds of list.
	 */
	public void addSearchSearchConfigToList(String nodeName,BtextSearchConfig searchConfig) {
		if( searchHash == null ) searchHash = new HashMap<String,ItemSearchParam>();
		ItemSearchParam itemSearch = searchHash.get(nodeName);
		if( itemSearch == null ) {
			itemSearch = new ItemSearchParam();
			searchHash.put(nodeName, itemSearch);
		}
		if( itemSearch.getSearchConfigList() == null) itemSearch.setSearchConfigList(new ArrayList<BtextSearchConfig>());
		itemSearch.getSearchConfigList().add(searchConfig);
	}
	public List<BsavedSet> getFilterSavedSetList(String nodeName) {
		if( filterHash == null ) return null;
		ItemSearchParam itemSearch = filterHash.get(nodeName);
		if( itemSearch == null ) return null;
		return itemSearch.getSavedSetList();
	}

	/**
	 * Mirrors addSearchSavedSetToList on filterHash; search and filter entries for the same node
	 * name are separate objects.
	 */
	public void addFilterSavedSetToList(String nodeName,BsavedSet savedSet) {
		if( filterHash == null )  filterHash = new HashMap<String,ItemSearchParam>();
		ItemSearchParam itemSearch = filterHash.get(nodeName);
		if( itemSearch == null ) {
			itemSearch = new ItemSearchParam();
			filterHash.put(nodeName, itemSearch);
		}
		if( itemSearch.getSavedSetList() == null)itemSearch.setSavedSetList(new ArrayList<BsavedSet>());
		itemSearch.getSavedSetList().add(savedSet);
	}
	public List<BtextSearchConfig> getFilterSearchList(String nodeName) {
		if( filterHash == null ) return null;
		ItemSearchParam itemSearch = filterHash.get(nodeName);
		if( itemSearch == null ) return null;
		return itemSearch.getSearchConfigList();
	}

	/**
	 * Mirrors addSearchSearchConfigToList on filterHash.
	 */
	public void addFilterSearchConfigToList(String nodeName,BtextSearchConfig searchConfig) {
		if( filterHash== null ) filterHash = new HashMap<String,ItemSearchParam>();
		ItemSearchParam itemSearch = filterHash.get(nodeName);
		if( itemSearch == null ) {
			itemSearch = new ItemSearchParam();
			filterHash.put(nodeName, itemSearch);
		}
		if( itemSearch.getSearchConfigList() == null)itemSearch.setSearchConfigList(new ArrayList<BtextSearchConfig>());
		itemSearch.getSearchConfigList().add(searchConfig);
	}

	public HashSet<Blanguage> getLanguageSet() {
		return languageSet;
	}
	public void setLanguageSet(HashSet<Blanguage> languageSet) {
		this.languageSet = languageSet;
	}
	public String getDataFormat() {
		return dataFormat;
	}
	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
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
	public Long getIncludeCatAttr() {
		return includeCatAttr;
	}
	public void setIncludeCatAttr(Long includeCatAttr) {
		this.includeCatAttr = includeCatAttr;
	}
	public Long getValidationInd() {
		return validationInd;
	}
	public void setValidationInd(Long validationInd) {
		this.validationInd = validationInd;
	}
	/**
	 * Hands out the live map, so changes made by the caller show through the get methods. Setting
	 * it to null returns those methods to answering null.
	 */
	public HashMap<String, ItemSearchParam> getSearchHash() {
		return searchHash;
	}
	public void setSearchHash(HashMap<String, ItemSearchParam> searchHash) {
		this.searchHash = searchHash;
	}
	public HashMap<String, ItemSearchParam> getFilterHash() {
		return filterHash;
	}
	public void setFilterHash(HashMap<String, ItemSearchParam> filterHash) {
		this.filterHash = filterHash;
	}


}
