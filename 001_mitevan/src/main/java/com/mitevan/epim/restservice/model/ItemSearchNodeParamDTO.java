/*
 * Groups three optional lists for one search node: saved-set names, search-config names and
 * SearchConfigByNameDTO entries. Each starts null, and nothing here merges them or checks them
 * against one another.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemSearchNodeParamDTO {
	private ArrayList<String> savedSetNameList = null;
	private ArrayList<String> searchConfigNameList = null;
 	/**
 	 * The getters return these ArrayLists themselves, so a caller's edits show up in this object
 	 * and in toString.
 	 */
 	private ArrayList<SearchConfigByNameDTO> searchConfigList = null;
	
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public ArrayList<String> getSavedSetNameList() {
		return savedSetNameList;
	}

	public void setSavedSetNameList(ArrayList<String> savedSetNameList) {
		this.savedSetNameList = savedSetNameList;
	}

	public ArrayList<String> getSearchConfigNameList() {
		return searchConfigNameList;
	}

	public void setSearchConfigNameList(ArrayList<String> searchConfigNameList) {
		this.searchConfigNameList = searchConfigNameList;
	}

	public ArrayList<SearchConfigByNameDTO> getSearchConfigList() {
		return searchConfigList;
	}

	public void setSearchConfigList(ArrayList<SearchConfigByNameDTO> searchConfigList) {
		this.searchConfigList = searchConfigList;
	}
}
