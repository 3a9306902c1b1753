/*
 * Describes one node of an export template tree. It extends Spring HATEOAS ResourceSupport, so
 * each node can also carry hypermedia links when returned from a REST endpoint. A node holds its
 * link and repository fields, the attributes chosen for it in templateAttrList, and its child
 * nodes in linkedNodeList. Those children are of this same type, so a template can nest to any
 * depth, and a recursive walk ends where a child list is empty. All state is plain mutable fields
 * with no validation.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.springframework.hateoas.ResourceSupport;

public class ExportTemplateNodeDTO extends ResourceSupport {

	private Long linkId;
	private String linkName;
	private String repoName;
	private Long repositoryId;
	/**
	 * Package-private and defaulting to false, so a new node counts as unselected until
	 * setSelected(true) is called.
	 */
	boolean selected = false;
	private String shortName;
	private Long imageMaxCount;
	private Long splitFileInd;
	private Long dynAssocId;
	private String dynControlAttrList;
	private Long dynAttrCnt;
	private Long dynAttrCsDescInd;
	/**
	 * Both lists start empty, so their getters never return null unless a setter was handed null.
	 */
	private ArrayList<ExportTemplateAttrDTO> templateAttrList = new ArrayList<ExportTemplateAttrDTO>();
	private ArrayList<ExportTemplateNodeDTO> linkedNodeList = new ArrayList<ExportTemplateNodeDTO> ();
	private String subTypeCode;
	
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public String getRepoName() {
		return repoName;
	}
	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}
	public Long getLinkId() {
		return linkId;
	}
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public Long getImageMaxCount() {
		return imageMaxCount;
	}
	public void setImageMaxCount(Long imageMaxCount) {
		this.imageMaxCount = imageMaxCount;
	}
	public Long getSplitFileInd() {
		return splitFileInd;
	}
	public void setSplitFileInd(Long splitFileInd) {
		this.splitFileInd = splitFileInd;
	}
	public Long getDynAssocId() {
		return dynAssocId;
	}
	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
	}
	public String getDynControlAttrList() {
		return dynControlAttrList;
	}
	public void setDynControlAttrList(String dynControlAttrList) {
		this.dynControlAttrList = dynControlAttrList;
	}
	public Long getDynAttrCnt() {
		return dynAttrCnt;
	}
	public void setDynAttrCnt(Long dynAttrCnt) {
		this.dynAttrCnt = dynAttrCnt;
	}
	public Long getDynAttrCsDescInd() {
		return dynAttrCsDescInd;
	}
	public void setDynAttrCsDescInd(Long dynAttrCsDescInd) {
		this.dynAttrCsDescInd = dynAttrCsDescInd;
	}
	/**
	 * Returns the live list, so adding to it changes this node directly.
	 */
	public ArrayList<ExportTemplateAttrDTO> getTemplateAttrList() {
		return templateAttrList;
	}
	public void setTemplateAttrList(ArrayList<ExportTemplateAttrDTO> templateAttrList) {
		this.templateAttrList = templateAttrList;
	}
	public ArrayList<ExportTemplateNodeDTO> getLinkedNodeList() {
		return linkedNodeList;
	}
	/**
	 * Keeps the reference given, so the caller's list and this node then share the same contents.
	 */
	public void setLinkedNodeList(ArrayList<ExportTemplateNodeDTO> linkedNodeList) {
		this.linkedNodeList = linkedNodeList;
	}
	public String getSubTypeCode() {
		return subTypeCode;
	}
	public void setSubTypeCode(String subTypeCode) {
		this.subTypeCode = subTypeCode;
	}	
}
