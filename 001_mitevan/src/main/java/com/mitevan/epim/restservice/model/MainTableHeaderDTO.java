/*
 * Describes one column header of a table view: display name, width, sort sequence and direction,
 * sortable and alignment indicators, the attribute or link it maps to, user-preference ids and
 * edit flags. Apart from the plain accessors, equality depends only on display name and attribute
 * key, and hashCode hashes those same two fields. As a result, two headers that differ in width or
 * sort settings still count as the same column in sets and maps.
 */
package com.mitevan.epim.restservice.model;

public class MainTableHeaderDTO {

	private String displayName = null;
	private Long sortSeqNum = null;
	private Long displayWidth = null;
	/**
	 * Unlike the Long fields, which start null, sortDir defaults to an empty string.
	 */
	private String sortDir = "";
	private Long sortableInd = null;
	private Long linkId = null; 
	private Long attrId = null; 
	private String attrKey = null;
	private Long userPrefDisplayAttrId = null;
	private Long userPrefSortAttrId = null;
	private String alignmentInd ="0";
	/**
	 * canEdit defaults to true and canUpdateAll to false; canUpdateAll has package access but is
	 * also reached through its public accessors.
	 */
	private boolean canEdit = true;
	boolean canUpdateAll = false ;

	public boolean isCanUpdateAll() {
		return canUpdateAll;
	}

	public void setCanUpdateAll(boolean canUpdateAll) {
		this.canUpdateAll = canUpdateAll;
	}

	public Long getUserPrefSortAttrId() {
		return userPrefSortAttrId;
	}

	public void setUserPrefSortAttrId(Long userPrefSortAttrId) {
		this.userPrefSortAttrId = userPrefSortAttrId;
	}

	public Long getUserPrefDisplayAttrId() {
		return userPrefDisplayAttrId;
	}

	public void setUserPrefDisplayAttrId(Long userPrefDisplayAttrId) {
		this.userPrefDisplayAttrId = userPrefDisplayAttrId;
	}

	public Long getSortSeqNum() {
		return sortSeqNum;
	}

	public void setSortSeqNum(Long sortSeqNum) {
		this.sortSeqNum = sortSeqNum;
	}

	public Long getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(Long displayWidth) {
		this.displayWidth = displayWidth;
	}

	public String getSortDir() {
		return sortDir;
	}

	public void setSortDir(String sortDir) {
		this.sortDir = sortDir;
	}

	public Long getSortableInd() {
		return sortableInd;
	}

	public void setSortableInd(Long sortableInd) {
		this.sortableInd = sortableInd;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAlignmentInd() {
		return alignmentInd;
	}

	public void setAlignmentInd(String alignmentInd) {
		this.alignmentInd = alignmentInd;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public Long getLinkId() {
		return linkId;
	}

	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	public Long getAttrId() {
		return attrId;
	}

	public void setAttrId(Long attrId) {
		this.attrId = attrId;
	}

	public String getAttrKey() {
		return attrKey;
	}

	public void setAttrKey(String attrKey) {
		this.attrKey = attrKey;
	}

	/**
	 * Returns true only for another MainTableHeaderDTO whose display name and attribute key both
	 * equal this one's; any other type, and null, which fails instanceof, give false.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof MainTableHeaderDTO) {
			if(((MainTableHeaderDTO) obj).getDisplayName().equals(getDisplayName())  && ((MainTableHeaderDTO) obj).getAttrKey().equals(attrKey)) {
				return true;
			}
			return false;
		}else {
			return false;
		}
	}

	/**
	 * Hashes exactly the two fields equals compares, so equal headers get equal hash codes as
	 * HashMap and HashSet need; Objects.hash also accepts null fields.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(displayName, attrKey);
	}
	
}
