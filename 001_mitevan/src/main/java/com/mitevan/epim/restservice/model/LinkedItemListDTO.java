/*
 * Carries one linked-items view between service code and REST clients: the linking relationship
 * (name, type, id, attribute group, and whether the current item is the parent side), the linked
 * repository's id and name, the column headers and rows to display, the link operations, a total
 * row count and two access flags for the linked repository. It holds no logic. Each member is a
 * plain getter or setter over one field, so callers fill it field by field and it is read back
 * as-is.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;

public class LinkedItemListDTO {

	public List<LinkOperationDTO> getLinkOperationList() {
		return linkOperationList;
	}

	public void setLinkOperationList(List<LinkOperationDTO> linkOperationList) {
		this.linkOperationList = linkOperationList;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	/**
	 * The accessor pair is named after the field itemIsParent, so bean-style serializers expose
	 * the property as itemIsParent.
	 */
	public boolean isItemIsParent() {
		return itemIsParent;
	}

	public void setItemIsParent(boolean itemIsParent) {
		this.itemIsParent = itemIsParent;
	}

	public Long getLinkedRepositoryId() {
		return linkedRepositoryId;
	}

	public void setLinkedRepositoryId(Long linkedRepositoryId) {
		this.linkedRepositoryId = linkedRepositoryId;
	}

	public String getLinkedRepositoryName() {
		return linkedRepositoryName;
	}

	public void setLinkedRepositoryName(String linkedRepositoryName) {
		this.linkedRepositoryName = linkedRepositoryName;
	}

	public Long getLinkRelationshipId() {
		return linkRelationshipId;
	}

	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}

	public Long getAttrGroupId() {
		return attrGroupId;
	}

	public void setAttrGroupId(Long attrGroupId) {
		this.attrGroupId = attrGroupId;
	}

	private String relationshipName;
	private String relationshipType;
	private boolean itemIsParent;
	private Long linkedRepositoryId;
	private String linkedRepositoryName;
	private Long linkRelationshipId;
	private Long attrGroupId;
	/**
	 * Headers and rows are set separately and stay null until set, so the code that fills them
	 * keeps their columns consistent.
	 */
	private List<MainTableHeaderDTO> displayHeaderList;
	private List<CustomRepositoryRowDTO> displayItemList ;
	private List<LinkOperationDTO> linkOperationList;
	/**
	 * Starts at zero rather than null, so a DTO whose count was never set still reports 0 rows;
	 * the setter can still store null.
	 */
	private Long totalRows = new Long(0);
	/**
	 * Both access flags default to false, so read and edit rights appear only when the filler sets
	 * them.
	 */
	private boolean canEditLinkedRepo =  false ;
	private boolean canReadLinkedRepo =  false ;
	
	public LinkedItemListDTO() {
	}

	public List<MainTableHeaderDTO> getDisplayHeaderList() {
		return displayHeaderList;
	}

	public void setDisplayHeaderList(List<MainTableHeaderDTO> displayHeaderList) {
		this.displayHeaderList = displayHeaderList;
	}

	public List<CustomRepositoryRowDTO> getDisplayItemList() {
		return displayItemList;
	}

	public void setDisplayItemList(List<CustomRepositoryRowDTO> displayItemList) {
		this.displayItemList = displayItemList;
	}

	public Long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(Long totalRows) {
		this.totalRows = totalRows;
	}

	public boolean isCanEditLinkedRepo() {
		return canEditLinkedRepo;
	}

	public void setCanEditLinkedRepo(boolean canEditLinkedRepo) {
		this.canEditLinkedRepo = canEditLinkedRepo;
	}

	public boolean isCanReadLinkedRepo() {
		return canReadLinkedRepo;
	}

	public void setCanReadLinkedRepo(boolean canReadLinkedRepo) {
		this.canReadLinkedRepo = canReadLinkedRepo;
	}	
	
}
