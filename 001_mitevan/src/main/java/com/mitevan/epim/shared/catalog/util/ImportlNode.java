package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BuserPreference;

import java.util.ArrayList;

/**
 * One node in a nested import description. It holds a config detail, the nodes linked under it and
 * the saved sets. Each child reaches this node through its own linkRelationship.
 */
public class ImportlNode {
	private BimportConfigDetail importConfigDetail = null;
	private BlinkRelationship linkRelationship = null; // relationship between linkedNode and current node
	/**
	 * Starts as an empty list, so a fresh node reports no links rather than null.
	 * setLinkedNodeList can still store null.
	 */
	private ArrayList<ImportlNode> linkedNodeList = new ArrayList<ImportlNode>();
	private ArrayList<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
	private BuserPreference xmlAttrUserPreference = null;
	
	/**
	 * @return the importConfigDetail
	 */
	public BimportConfigDetail getImportConfigDetail() {
		return importConfigDetail;
	}
	/**
	 * @param importConfigDetail the ImportConfigDetail to set
	 */
	public void setImportConfigDetail(BimportConfigDetail importConfigDetail) {
		this.importConfigDetail = importConfigDetail;
	}

	/**
	 * @return the savedSetList
	 */
	public ArrayList<BsavedSet> getSavedSetList() {
		return savedSetList;
	}
	/**
	 * @param savedSetList the savedSetList to set
	 */
	public void setSavedSetList(ArrayList<BsavedSet> savedSetList) {
		this.savedSetList = savedSetList;
	}
	/**
	 * @return the linkedNodeList
	 */
	public ArrayList<ImportlNode> getLinkedNodeList() {
		// Returns the live list, so callers that add to it change this node directly.
		return linkedNodeList;
	}
	/**
	 * @param linkedNodeList the linkedNodeList to set
	 */
	public void setLinkedNodeList(ArrayList<ImportlNode> linkedNodeList) {
		this.linkedNodeList = linkedNodeList;
	}
	/**
	 * @return the xmlAttrUserPreference
	 */
	public BuserPreference getXmlAttrUserPreference() {
		return xmlAttrUserPreference;
	}
	/**
	 * @param xmlAttrUserPreference the xmlAttrUserPreference to set
	 */
	public void setXmlAttrUserPreference(BuserPreference xmlAttrUserPreference) {
		this.xmlAttrUserPreference = xmlAttrUserPreference;
	}
	/**
	 * @return the linkRelationship
	 */
	public BlinkRelationship getLinkRelationship() {
		return linkRelationship;
	}
	
	/**
	 * @param linkRelationship the linkRelationship to set
	 */
	public void setLinkRelationship(BlinkRelationship linkRelationship) {
		this.linkRelationship = linkRelationship;
	}
}
