/*
 * Builds, for an import template, a tree of nodes over the repository link graph, starting from
 * one repository. The constructor recurses. Each node asks the link facade for the links on both
 * sides of its repository and resolves the repository at the other end through the data facade. It
 * then builds a node for that repository and files it by link path in one of two ordered maps. The
 * link path string grows by one id per step and is the only state handed down the recursion; it is
 * what stops the walk going round a cycle.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One node of an import template's tree of linked repositories: the repository, the link that
 * leads to it, the template's entry for it (BimportConfigLink) and its parent and child nodes.
 */
public class TemplateCustomLinkrelObj {

	private BmasterRepository curNodeRepo;
	private BlinkRelationship linkRelationship;
	/**
	 * Never set by the constructor, so it stays null until setLinkRel is called.
	 */
	private BimportConfigLink linkRel;
	private TemplateCustomLinkrelObj prevNode;
	/**
	 * Null for a node built without a link (the root). Otherwise it is the previous node's path
	 * with this node's link id appended.
	 */
	private String linkPath;
	/**
	 * Taken as passed in; it is not derived from linkPath or prevNode.
	 */
	private boolean root = false;
	private boolean selected = false;
	/**
	 * LinkedHashMap keeps the nodes in the order the facade returned their links.
	 */
	private LinkedHashMap<String, TemplateCustomLinkrelObj> parentNodeMap;
	private LinkedHashMap<String, TemplateCustomLinkrelObj> childNodeMap;

	/**
	 * Builds the node of curNodeRepo reached from prevNode through linkRelationship (the root has
	 * neither) and, below it, the whole tree of repositories linked to it: the children through
	 * the links in which it is the parent, the parents through the links in which it is the
	 * child. A link is followed at most once on a path from the root, so the tree is finite. A
	 * node without repository has no linked nodes.
	 *
	 * @param reachedAsParent whether curNodeRepo is the parent side of linkRelationship
	 * @param importConfig the import template the tree is built for
	 */
	public TemplateCustomLinkrelObj(Bsession bs, BmasterRepository curNodeRepo, TemplateCustomLinkrelObj prevNode, boolean root,
			boolean reachedAsParent, BimportConfig importConfig, BlinkRelationship linkRelationship) throws Exception {
		this.curNodeRepo = curNodeRepo;
		this.prevNode = prevNode;
		this.root = root;
		this.linkRelationship = linkRelationship;
		// A node built with a null link keeps linkPath null, so isOnPath rejects no link when its
		// own links are walked.
		if (linkRelationship != null) {
			// Example: the previous node's path is "7" and this link's id is 12, giving "7,12";
			// with no previous node or a null previous path the result is just "12".
			String prevPath = (prevNode == null) ? null : prevNode.getLinkPath();
			this.linkPath = (prevPath == null) ? linkRelationship.getLinkRelationshipId().toString()
					: prevPath + "," + linkRelationship.getLinkRelationshipId();
		}
		// Both maps are created before the early return below, so their getters return an empty
		// map rather than null for a node without repository.
		this.parentNodeMap = new LinkedHashMap<String, TemplateCustomLinkrelObj>();
		this.childNodeMap = new LinkedHashMap<String, TemplateCustomLinkrelObj>();
		if (curNodeRepo == null) {
			return;
		}
		RepositoryDataFacade rdf = RepositoryDataFacade.getInstance();
		RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
		Long repoId = curNodeRepo.getRepositoryId();
		// Links in which this repository is the parent; each one leads to a child node. The true
		// argument is passed as it stands.
		for (BlinkRelationship link : rlf.getParentLinkRelationshipList(repoId, true, bs)) {
			// This node's own path already ends with the link that led here, so the walk never
			// goes straight back over that link, nor over any earlier link on the path.
			if (isOnPath(link)) {
				continue;
			}
			// True asks for the child end of the link; a null result means no node is built for
			// that link.
			MasterDetailObject child = rdf.getLinkedRepositoryObj(link, true, bs);
			if (child != null) {
				// The new node derives its path from this.linkPath, which is why linkPath is
				// assigned before these loops run.
				TemplateCustomLinkrelObj node = new TemplateCustomLinkrelObj(bs, child.getMasterRepository(), this, false, false, importConfig, link);
				// The key is this node's path plus the link id, so each link gets its own entry; a
				// link id returned twice would replace the earlier node.
				childNodeMap.put(node.getLinkPath(), node);
			}
		}
		for (BlinkRelationship link : rlf.getChildLinkRelationshipList(repoId, bs)) {
			// Links whose getBmasterRepository() is null are dropped before any lookup is made.
			if (isOnPath(link) || link.getBmasterRepository() == null) {
				continue;
			}
			// False asks for the parent end of the link; the resulting node goes into
			// parentNodeMap.
			MasterDetailObject parent = rdf.getLinkedRepositoryObj(link, false, bs);
			if (parent != null) {
				TemplateCustomLinkrelObj node = new TemplateCustomLinkrelObj(bs, parent.getMasterRepository(), this, false, true, importConfig, link);
				parentNodeMap.put(node.getLinkPath(), node);
			}
		}
	}

	/**
	 * Compares whole ids rather than substrings: for the path "7,12", the id 2 is not on the path,
	 * but 12 is.
	 */
	private boolean isOnPath(BlinkRelationship link) {
		return linkPath != null && Arrays.asList(linkPath.split(",")).contains(link.getLinkRelationshipId().toString());
	}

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
