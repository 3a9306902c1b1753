/*
 * Holds the settings for showing a linked child repository: ids for the repository, attribute
 * group and sort attribute, paging and height values, a preference id, a JSON properties string,
 * and two lists of operations and display attributes. The two lists start empty and are handed out
 * and taken in by reference; every other field stays null until set.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

/**
 * Wrapper class to hold the child repository information for linking
 */
public class LinkChildRepositoryDTO {

	private Long linkChildRepositoryId;
	private Long repositoryId;
	private Long attrGroupId;
	private Long sortAttributeId;
	private Long rowsPerPage;
	private Long windowDisplayHeight;
	private Long userPreferenceId;
	private String jsonProperties;
	
	private ArrayList<LinkOperationDTO> linkOperationList;
	private ArrayList<LinkDisplayAttrDTO> displayAttrList;
	
	/**
	 * Creates both lists up front so callers can add entries through the getters without a null
	 * check; the scalar fields are left null.
	 */
	public LinkChildRepositoryDTO() {
		linkOperationList = new ArrayList<LinkOperationDTO>();
		displayAttrList = new ArrayList<LinkDisplayAttrDTO>();
	}
	public Long getLinkChildRepositoryId() {
		return linkChildRepositoryId;
	}

	public void setLinkChildRepositoryId(Long linkChildRepositoryId) {
		this.linkChildRepositoryId = linkChildRepositoryId;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Long getAttrGroupId() {
		return attrGroupId;
	}

	public void setAttrGroupId(Long attrGroupId) {
		this.attrGroupId = attrGroupId;
	}

	public Long getSortAttributeId() {
		return sortAttributeId;
	}

	public void setSortAttributeId(Long sortAttributeId) {
		this.sortAttributeId = sortAttributeId;
	}

	public Long getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(Long rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public Long getWindowDisplayHeight() {
		return windowDisplayHeight;
	}

	public void setWindowDisplayHeight(Long windowDisplayHeight) {
		this.windowDisplayHeight = windowDisplayHeight;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this object.
	 */
	public ArrayList<LinkOperationDTO> getLinkOperationList() {
		return linkOperationList;
	}

	/**
	 * Takes an ArrayList rather than a List, and keeps the reference as given, so passing null
	 * here replaces the empty list made by the constructor.
	 */
	public void setLinkOperationList(ArrayList<LinkOperationDTO> linkOperationList) {
		this.linkOperationList = linkOperationList;
	}

	public ArrayList<LinkDisplayAttrDTO> getDisplayAttrList() {
		return displayAttrList;
	}

	public void setDisplayAttrList(ArrayList<LinkDisplayAttrDTO> displayAttrList) {
		this.displayAttrList = displayAttrList;
	}

	/**
	 * @return the userPreferenceId
	 */
	public Long getUserPreferenceId() {
		return userPreferenceId;
	}

	/**
	 * @param userPreferenceId the userPreferenceId to set
	 */
	public void setUserPreferenceId(Long userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
	}

	/**
	 * @return the jsonProperties
	 */
	public String getJsonProperties() {
		return jsonProperties;
	}

	/**
	 * @param jsonProperties the jsonProperties to set
	 */
	public void setJsonProperties(String jsonProperties) {
		this.jsonProperties = jsonProperties;
	}
}
