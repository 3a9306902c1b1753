package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BimportConfigDetail;

import java.util.ArrayList;
import java.util.HashMap;

// this object would contain the map hierarchy for this Link relationship nodes
public class ICDNodeObj {
	public BimportConfigDetail icd = null;

	// first key is for linkrelationship. The arrraylist is for All the
	// columns involved in this linkrelationship
	private HashMap<Long, ArrayList<ICDNodeJoinCol>> joinColsMap = new HashMap<Long, ArrayList<ICDNodeJoinCol>>();

	private ArrayList<Long> iAmChildinLRList = new ArrayList<Long>();

	private ArrayList<Long> iAmParentinLRList = new ArrayList<Long>();

	private String autoGenFname = null;

	// key is the link relationshipID and attrFname is the fully qualified
	// attribute name for linkrelationship.applicableTnParents.attrTNLFname. We
	// are treating autoGenFormatAttr field also as attribute
	private HashMap<Long, String> parentAutoGenFnameMap = new HashMap<Long, String>();
	/**
	 * Neither constructor fills this map or the one above. They change only through the setters or
	 * through the live maps the getters return.
	 */
	private HashMap<Long, String> parentRepoNameMap = new HashMap<Long, String>();

	// if iamchild in LR ,there is only one entry in this hashmap. key is
	// linkRelid and parent Icd is the value
	// If iamParent in LR there can be one or more entries in this map
	private HashMap<Long, Long> linkRelParentIcdMap = new HashMap<Long, Long>();

	public String getAutoGenFname() {
		return autoGenFname;
	}

	public BimportConfigDetail getIcd() {
		return icd;
	}

	public ICDNodeObj(BimportConfigDetail icd) {
		this.icd = icd;
	}

	/**
	 * Stores the given lists and maps by reference, so later changes by the caller show up here. A
	 * null argument replaces the empty default.
	 */
	public ICDNodeObj(BimportConfigDetail icd, HashMap<Long, ArrayList<ICDNodeJoinCol>> joinColsMap, ArrayList<Long> iAmChildinLRList, ArrayList<Long> iAmParentinLRList, String autoGenFmtAttr,
			HashMap<Long, Long> linkRelParentIcdMap) {
		this.icd = icd;

		this.joinColsMap = joinColsMap;
		this.iAmChildinLRList = iAmChildinLRList;
		this.iAmParentinLRList = iAmParentinLRList;
		this.autoGenFname = autoGenFmtAttr;
		this.linkRelParentIcdMap = linkRelParentIcdMap;
	}

	public void setAutoGenFname(String value) {
		autoGenFname = value;
	}

	/**
	 * Getters here return the live collections, not copies, so changes made through them alter
	 * this node.
	 */
	public HashMap<Long, ArrayList<ICDNodeJoinCol>> getJoinColsMap() {
		return joinColsMap;
	}

	public void setJoinColsMap(HashMap<Long, ArrayList<ICDNodeJoinCol>> value) {
		joinColsMap = value;
	}

	public ArrayList<Long> getIAmParentinLRList() {
		return iAmParentinLRList;
	}

	public void setIAmParentinLRList(ArrayList<Long> value) {
		iAmParentinLRList = value;
	}

	public ArrayList<Long> getIAmChildinLRList() {
		return iAmChildinLRList;
	}

	public void setIAmChildinLRList(ArrayList<Long> value) {
		iAmChildinLRList = value;
	}

	public HashMap<Long, Long> getLinkRelParentIcdMap() {
		return linkRelParentIcdMap;
	}

	public void setLinkRelParentIcdMap(HashMap<Long, Long> value) {
		linkRelParentIcdMap = value;
	}

	public HashMap<Long, String> getParentAutoGenFnameMap() {
		return parentAutoGenFnameMap;
	}

	public void setParentAutoGenFnameMap(HashMap<Long, String> value) {
		parentAutoGenFnameMap = value;
	}

	public HashMap<Long, String> getParentRepoNameMap() {
		return parentRepoNameMap;
	}

	public void setParentRepoNameMap(HashMap<Long, String> value) {
		parentRepoNameMap = value;
	}
}
