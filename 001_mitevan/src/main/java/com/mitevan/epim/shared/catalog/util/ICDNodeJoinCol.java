/*
 * Holds the field names of a parent and a child join column together with the id of the link
 * relationship they belong to. Every value may be null and can be replaced through its setter
 * after construction.
 */
package com.mitevan.epim.shared.catalog.util;

// This object would contain parent join col and child join col for that link
public class ICDNodeJoinCol {
	private String parentJoinColFname = null;
	private String childJoinColFname = null;
	private Long linkRelId = null;

	/**
	 * Arguments are taken in the order parent column name, child column name, link relationship
	 * id.
	 */
	public ICDNodeJoinCol(String pjcf, String cjcf, Long linkRelId) {
		parentJoinColFname = pjcf;
		childJoinColFname = cjcf;
		this.linkRelId = linkRelId;
	}

	public String getParentJoinColFname() {
		return parentJoinColFname;
	}

	public void setParentJoinColFname(String value) {
		parentJoinColFname = value;
	}

	public String getChildJoinColFname() {
		return childJoinColFname;
	}

	public void setChildJoinColFname(String value) {
		childJoinColFname = value;
	}

	public Long getLinkRelId() {
		return linkRelId;
	}

	public void setLinkRelId(Long lrId) {
		linkRelId = lrId;
	}
}
