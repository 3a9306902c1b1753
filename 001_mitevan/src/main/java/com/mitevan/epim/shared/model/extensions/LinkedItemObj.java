/*
 * Bundles the data for one named relationship: its name and type, whether the item is the parent,
 * a linked repository's id and name, an attribute group, lists of format attributes, headers and
 * rows, a total row count, and edit and read flags. Every member is a plain field with a getter
 * and setter and no validation, so the object is filled piece by piece after it is constructed.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BformatAttr;

import java.util.List;

public class LinkedItemObj {
	
	private String relationshipName;
	private String relationshipType;
	private boolean itemIsParent;
	private Long linkedRepositoryId;
	private String linkedRepositoryName;
	private Long linkRelationshipId;
	private BattrGroup battrGroup;
    /**
     * The three lists are stored and returned by reference with no copy, so callers share them and
     * can change them; each list stays null until its setter runs.
     */
    private List<BformatAttr> formatAttrList;
	private List<MainTableHeader> displayHeaderList;
	private List<CustomRepositoryRow> displayItemList;
	/**
	 * Starts at 0 rather than null, so getTotalRows returns 0 on a fresh object; a caller can
	 * still store null through setTotalRows.
	 */
	private Long totalRows = 0L;
	/**
	 * Both access flags default to false and report false until their setters change them.
	 */
	private boolean canEditLinkedRepo = false;
	private boolean canReadLinkedRepo = false;		
	
	/**
	 * Sets only the name, type and parent flag; the ids, lists and attribute group stay null until
	 * their setters are called.
	 */
	public LinkedItemObj(String relationshipName, String relType, boolean isParent) {
		this.relationshipName = relationshipName;
		this.relationshipType = relType;
		this.itemIsParent = isParent;
	}

	/**
	 * Leaves every reference null, the parent flag false, the row count 0 and both access flags
	 * false.
	 */
	public LinkedItemObj() {
	}
	
	/**
	 * @return the relationshipName
	 */
	public String getRelationshipName() {
		return relationshipName;
	}

	/**
	 * @param relationshipName
	 *            the relationshipName to set
	 */
	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	/**
	 * @return the relationshipType
	 */
	public String getRelationshipType() {
		return relationshipType;
	}

	/**
	 * @param relationshipType
	 *            the relationshipType to set
	 */
	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	/**
	 * @return the displayItemList
	 */
	public List<CustomRepositoryRow> getDisplayItemList() {
		return displayItemList;
	}

	/**
	 * @param displayItemList
	 *            the displayItemList to set
	 */
	public void setDisplayItemList(List<CustomRepositoryRow> displayItemList) {
		this.displayItemList = displayItemList;
	}

	/**
	 * @return the itemIsParent
	 */
	public boolean getItemIsParent() {
		return itemIsParent;
	}

	/**
	 * @param itemIsParent
	 *            the itemIsParent to set
	 */
	public void setItemIsParent(boolean itemIsParent) {
		this.itemIsParent = itemIsParent;
	}

    /**
     * @return the displayHeaderList
     */
    public List<MainTableHeader> getDisplayHeaderList() {
        return displayHeaderList;
    }

    /**
     * @param displayHeaderList the displayHeaderList to set
     */
    public void setDisplayHeaderList(List<MainTableHeader> displayHeaderList) {
        this.displayHeaderList = displayHeaderList;
    }

	public BattrGroup getBattrGroup() {
		return battrGroup;
	}

	public void setBattrGroup(BattrGroup battrGroup) {
		this.battrGroup = battrGroup;
	}

	public Long getLinkRelationshipId() {
		return linkRelationshipId;
	}

	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}

	public List<BformatAttr> getFormatAttrList() {
		return formatAttrList;
	}

	public void setFormatAttrList(List<BformatAttr> formatAttrList) {
		this.formatAttrList = formatAttrList;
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
