package com.mitevan.epim.webapps.webcm.layoutmgr.delegate;

import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;

import java.util.LinkedHashMap;

/**
 * One node of an export template's tree of linked repositories: the repository, the link that
 * leads to it, the template's entry for it (BpubCmRepLinkrel) and its parent and child nodes.
 */
public class CustomLinkrelObj {

	private BmasterRepository curNodeRepo;
	private BlinkRelationship linkRelationship;
	private BpubCmRepLinkrel linkRel;
	private BpubContext pubContext;
	private CustomLinkrelObj prevNode;
	private String linkPath;
	private boolean root = false;
	private boolean selected = false;
	private LinkedHashMap<String, CustomLinkrelObj> parentNodeMap;
	private LinkedHashMap<String, CustomLinkrelObj> childNodeMap;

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
	public BpubCmRepLinkrel getLinkRel() {
		return linkRel;
	}
	public void setLinkRel(BpubCmRepLinkrel linkRel) {
		this.linkRel = linkRel;
	}
	/**
	 * @return the export template the tree belongs to.
	 */
	public BpubContext getPubContext() {
		return pubContext;
	}
	public void setPubContext(BpubContext pubContext) {
		this.pubContext = pubContext;
	}
	public CustomLinkrelObj getPrevNode() {
		return prevNode;
	}
	public void setPrevNode(CustomLinkrelObj prevNode) {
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
	public LinkedHashMap<String, CustomLinkrelObj> getParentNodeMap() {
		return parentNodeMap;
	}
	public void setParentNodeMap(LinkedHashMap<String, CustomLinkrelObj> parentNodeMap) {
		this.parentNodeMap = parentNodeMap;
	}
	/**
	 * @return the nodes reached through links to child repositories, by link path.
	 */
	public LinkedHashMap<String, CustomLinkrelObj> getChildNodeMap() {
		return childNodeMap;
	}
	public void setChildNodeMap(LinkedHashMap<String, CustomLinkrelObj> childNodeMap) {
		this.childNodeMap = childNodeMap;
	}
}
