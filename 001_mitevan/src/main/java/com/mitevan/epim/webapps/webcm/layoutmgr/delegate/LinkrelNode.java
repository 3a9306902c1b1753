/*
 * Plain holder for one node of a stored link tree. It keeps the link, the linked repository, the
 * template's entry, a UUID, the link path and an arbitrary source object, plus an ordered list of
 * child nodes. Whoever builds the tree fills it through the setters and adds children to the live
 * list.
 */
package com.mitevan.epim.webapps.webcm.layoutmgr.delegate;

import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the tree of linked repositories stored in an export template: the link followed
 * to reach it, the repository it reaches, the template's entry for it (BpubCmRepLinkrel, found
 * by UUID) and its child nodes. The link path is the comma-joined link relationship ids from the
 * root down; the root has none.
 */
public class LinkrelNode {

	private BlinkRelationship linkRelationship;
	private MasterRepositoryObject linkedRepo;
	private BpubCmRepLinkrel linkrel;
	private String uuid;
	private String linkPath;
	private Object nodeObj;
	/**
	 * Created with the object and exposed without a setter, so callers change the tree by adding
	 * to this same list.
	 */
	private List<LinkrelNode> linkNodeList = new ArrayList<LinkrelNode>();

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
	public BpubCmRepLinkrel getLinkrel() {
		return linkrel;
	}
	public void setLinkrel(BpubCmRepLinkrel linkrel) {
		this.linkrel = linkrel;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getLinkPath() {
		return linkPath;
	}
	public void setLinkPath(String linkPath) {
		this.linkPath = linkPath;
	}
	/**
	 * @return the object the node was built from (such as a template node sent by a client), or null.
	 */
	public Object getNodeObj() {
		return nodeObj;
	}
	public void setNodeObj(Object nodeObj) {
		this.nodeObj = nodeObj;
	}
	/**
	 * @return the live list of child nodes (never null for a new node).
	 */
	public List<LinkrelNode> getLinkNodeList() {
		return linkNodeList;
	}
}
