package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BimportConfigLink;

import java.util.LinkedHashMap;

/**
 * One node of an import template's tree of linked repositories: the repository, the link that
 * leads to it, the template's entry for it (BimportConfigLink) and its parent and child nodes.
 */
public class TemplateCustomLinkrelObj {

	private BmasterRepository curNodeRepo;
	private BlinkRelationship linkRelationship;
	private BimportConfigLink linkRel;
	private TemplateCustomLinkrelObj prevNode;
	private String linkPath;
	private boolean root = false;
	private boolean selected = false;
	private LinkedHashMap<String, TemplateCustomLinkrelObj> parentNodeMap;
	private LinkedHashMap<String, TemplateCustomLinkrelObj> childNodeMap;

	/**
	 * @return the repository of this node (the root repository for the root node).
	 */
	public BmasterRepository getCurNodeRepo() {
		return curNodeRepo;
	}
	public void setCurNodeRepo(BmasterRepository curNodeRepo) {
		this.curNodeRepo = curNodeRepo;
	}
	/**
	 * @return the link followed from the previous node to this one; null for the root.
	 */
	public BlinkRelationship getLinkRelationship() {
		return linkRelationship;
	}
	public void setLinkRelationship(BlinkRelationship linkRelationship) {
		this.linkRelationship = linkRelationship;
	}
	/**
	 * @return the template's stored entry for this node, or null when the template has none.
	 */
	public BimportConfigLink getLinkRel() {
		return linkRel;
	}
	public void setLinkRel(BimportConfigLink linkRel) {
		this.linkRel = linkRel;
	}
	public TemplateCustomLinkrelObj getPrevNode() {
		return prevNode;
	}
	public void setPrevNode(TemplateCustomLinkrelObj prevNode) {
		this.prevNode = prevNode;
	}
	/**
	 * @return the comma-separated link relationship ids from the root to this node.
	 */
	public String getLinkPath() {
		return linkPath;
	}
	public void setLinkPath(String linkPath) {
		this.linkPath = linkPath;
	}
	public boolean isRoot() {
		return root;
	}
	public void setRoot(boolean root) {
		this.root = root;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	/**
	 * @return the nodes reached through links to parent repositories, by link path.
	 */
	public LinkedHashMap<String, TemplateCustomLinkrelObj> getParentNodeMap() {
		return parentNodeMap;
	}
	public void setParentNodeMap(LinkedHashMap<String, TemplateCustomLinkrelObj> parentNodeMap) {
		this.parentNodeMap = parentNodeMap;
	}
	/**
	 * @return the nodes reached through links to child repositories, by link path.
	 */
	public LinkedHashMap<String, TemplateCustomLinkrelObj> getChildNodeMap() {
		return childNodeMap;
	}
	public void setChildNodeMap(LinkedHashMap<String, TemplateCustomLinkrelObj> childNodeMap) {
		this.childNodeMap = childNodeMap;
	}
}
