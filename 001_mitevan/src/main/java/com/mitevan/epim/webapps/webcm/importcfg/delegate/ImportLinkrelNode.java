/*
 * A mutable tree node for the linked repositories of an import template. Setters fill it, and
 * children are added through the node's own list.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the tree of linked repositories stored in an import template: the link followed
 * to reach it, the repository it reaches, the template's link entry (BimportConfigLink) and its
 * child nodes. The link path is the comma-joined link relationship ids from the root down; the
 * root has none.
 */
public class ImportLinkrelNode {

	private BlinkRelationship linkRelationship;
	private MasterRepositoryObject linkedRepo;
	/**
	 * The template's stored link entry. It is separate from linkRelationship, which holds the
	 * relationship itself.
	 */
	private BimportConfigLink linkrel;
	private String linkPath;
	/**
	 * Created empty together with the node, and there is no setter. Callers add children to the
	 * list that getLinkNodeList returns.
	 */
	private List<ImportLinkrelNode> linkNodeList = new ArrayList<ImportLinkrelNode>();

	public BlinkRelationship getLinkRelationship() {
		return linkRelationship;
	}
	public void setLinkRelationship(BlinkRelationship linkRelationship) {
		this.linkRelationship = linkRelationship;
	}
	public MasterRepositoryObject getLinkedRepo() {
		return linkedRepo;
	}
	public void setLinkedRepo(MasterRepositoryObject linkedRepo) {
		this.linkedRepo = linkedRepo;
	}
	public BimportConfigLink getLinkrel() {
		return linkrel;
	}
	public void setLinkrel(BimportConfigLink linkrel) {
		this.linkrel = linkrel;
	}
	public String getLinkPath() {
		return linkPath;
	}
	public void setLinkPath(String linkPath) {
		this.linkPath = linkPath;
	}
	/**
	 * @return the live list of child nodes (never null for a new node).
	 */
	public List<ImportLinkrelNode> getLinkNodeList() {
		return linkNodeList;
	}
}
