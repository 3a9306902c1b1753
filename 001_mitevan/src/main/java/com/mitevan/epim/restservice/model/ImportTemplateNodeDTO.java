/*
 * Holds one node of an import template as a mutable bean. The node carries its own scalar
 * settings, its attribute list, and a list of further nodes of this same class, so a template is
 * built as a tree by adding child nodes to linkedNodeList. Callers fill it through setters and
 * read it through getters; nothing is computed or checked here.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

public class ImportTemplateNodeDTO {
	private Long linkId;
	private String linkName;
	private String repoName;
	/**
	 * This field is package-private rather than private. As the only primitive setting, it starts
	 * false rather than null. Its accessors isSelected and setSelected expose it to bean tooling
	 * as the property "selected".
	 */
	boolean isSelected = false;
	private Long changeNotifyAttrId;
	private String changeNotifyValue;
	private Long importOrderNum;
	private String oldContentsViewName;
	private String newContentsViewName;
	private String inactiveStatusValue;
	private String shortName;
	private Long cloneBehaviorInd;
	private Long allDynamicAttrsInd;
	private String cloneCalloutClasspath;
	private String uuid;
	private String prevUuid;

	/**
	 * Both lists start empty, so a node made with the no-argument constructor can be appended to
	 * without a null check. A setter can still replace either list with null.
	 */
	private ArrayList<ImportTemplateAttrDTO> templateAttrList = new ArrayList<ImportTemplateAttrDTO>();
	/**
	 * Each entry is a node of this same class with its own lists, so the structure nests as deep
	 * as the caller builds it.
	 */
	private ArrayList<ImportTemplateNodeDTO> linkedNodeList = new ArrayList<ImportTemplateNodeDTO>();
	private Long repositoryId;

	public Long getLinkId() {
		return linkId;
	}
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public String getRepoName() {
		return repoName;
	}
	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public Long getChangeNotifyAttrId() {
		return changeNotifyAttrId;
	}
	public void setChangeNotifyAttrId(Long changeNotifyAttrId) {
		this.changeNotifyAttrId = changeNotifyAttrId;
	}
	public String getChangeNotifyValue() {
		return changeNotifyValue;
	}
	public void setChangeNotifyValue(String changeNotifyValue) {
		this.changeNotifyValue = changeNotifyValue;
	}
	public Long getImportOrderNum() {
		return importOrderNum;
	}
	public void setImportOrderNum(Long importOrderNum) {
		this.importOrderNum = importOrderNum;
	}
	public String getOldContentsViewName() {
		return oldContentsViewName;
	}
	public void setOldContentsViewName(String oldContentsViewName) {
		this.oldContentsViewName = oldContentsViewName;
	}
	public String getNewContentsViewName() {
		return newContentsViewName;
	}
	public void setNewContentsViewName(String newContentsViewName) {
		this.newContentsViewName = newContentsViewName;
	}
	public String getInactiveStatusValue() {
		return inactiveStatusValue;
	}
	public void setInactiveStatusValue(String inactiveStatusValue) {
		this.inactiveStatusValue = inactiveStatusValue;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public Long getCloneBehaviorInd() {
		return cloneBehaviorInd;
	}
	public void setCloneBehaviorInd(Long cloneBehaviorInd) {
		this.cloneBehaviorInd = cloneBehaviorInd;
	}
	public Long getAllDynamicAttrsInd() {
		return allDynamicAttrsInd;
	}
	public void setAllDynamicAttrsInd(Long allDynamicAttrsInd) {
		this.allDynamicAttrsInd = allDynamicAttrsInd;
	}
	public String getCloneCalloutClasspath() {
		return cloneCalloutClasspath;
	}
	public void setCloneCalloutClasspath(String cloneCalloutClasspath) {
		this.cloneCalloutClasspath = cloneCalloutClasspath;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getPrevUuid() {
		return prevUuid;
	}
	public void setPrevUuid(String prevUuid) {
		this.prevUuid = prevUuid;
	}
	/**
	 * Returns the held list itself, not a copy, so adding to the returned list changes this node.
	 */
	public ArrayList<ImportTemplateAttrDTO> getTemplateAttrList() {
		return templateAttrList;
	}
	public void setTemplateAttrList(ArrayList<ImportTemplateAttrDTO> templateAttrList) {
		this.templateAttrList = templateAttrList;
	}
	public ArrayList<ImportTemplateNodeDTO> getLinkedNodeList() {
		return linkedNodeList;
	}
	/**
	 * Replaces the list reference outright, so the list passed in is shared with the caller from
	 * then on. Passing null makes getLinkedNodeList return null.
	 */
	public void setLinkedNodeList(ArrayList<ImportTemplateNodeDTO> linkedNodeList) {
		this.linkedNodeList = linkedNodeList;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

}
