/*
 * Builds, for an export template, a tree of nodes over the repository link graph, starting from
 * one repository. The walk is the same recursion over both link sides as elsewhere. Each node
 * resolves the repository at the other end of a link and files the new node by link path in an
 * ordered map; the growing path string is what stops the walk going round a cycle. Every node of
 * one tree shares two things: the export template context and one mutable cache map of link lists.
 * The cache is filled lazily through getLinkList, so each repository's links are fetched from the
 * facade at most once per side while that map is in use.
 */
package com.mitevan.epim.webapps.webcm.layoutmgr.delegate;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One node of an export template's tree of linked repositories: the repository, the link that
 * leads to it, the template's entry for it (BpubCmRepLinkrel) and its parent and child nodes.
 */
public class CustomLinkrelObj {

	private BmasterRepository curNodeRepo;
	private BlinkRelationship linkRelationship;
	/**
	 * Never set by the constructor, so it stays null until setLinkRel is called.
	 */
	private BpubCmRepLinkrel linkRel;
	/**
	 * Passed unchanged to every node in the recursion, so the whole tree refers to the same
	 * context.
	 */
	private BpubContext pubContext;
	private CustomLinkrelObj prevNode;
	/**
	 * Null for the root. Otherwise it is the previous node's path with this node's link id
	 * appended.
	 */
	private String linkPath;
	private boolean root = false;
	private boolean selected = false;
	/**
	 * LinkedHashMap keeps the nodes in the order their links appear in the cached list.
	 */
	private LinkedHashMap<String, CustomLinkrelObj> parentNodeMap;
	private LinkedHashMap<String, CustomLinkrelObj> childNodeMap;

	/** Key in the link cache of the links in which a repository is the parent. */
	private static final String PARENT_LINKS = "parent";
	/** Key in the link cache of the links in which a repository is the child. */
	private static final String CHILD_LINKS = "child";

	/**
	 * Builds the node of curNodeRepo reached from prevNode through linkRelationship (the root has
	 * neither) and, below it, the whole tree of repositories linked to it: the children through
	 * the links in which it is the parent, the parents through the links in which it is the
	 * child. A link is followed at most once on a path from the root, so the tree is finite. The
	 * links of each repository are read once per tree and kept in repoLinkHash (by "parent" or
	 * "child", then repository id). A node without repository has no linked nodes.
	 *
	 * @param reachedAsParent whether curNodeRepo is the parent side of linkRelationship
	 */
	public CustomLinkrelObj(Bsession bs, BmasterRepository curNodeRepo, CustomLinkrelObj prevNode, boolean root,
			boolean reachedAsParent, BpubContext pubContext, BlinkRelationship linkRelationship,
			HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash) throws Exception {
		this.curNodeRepo = curNodeRepo;
		this.prevNode = prevNode;
		this.root = root;
		this.pubContext = pubContext;
		this.linkRelationship = linkRelationship;
		// A node built with a null link keeps linkPath null, so isOnPath rejects no link when its
		// own links are walked.
		if (linkRelationship != null) {
			// Example: the previous node's path is "7" and this link's id is 12, giving "7,12";
			// with no previous node the result is just "12".
			String prevPath = (prevNode == null) ? null : prevNode.getLinkPath();
			this.linkPath = (prevPath == null) ? linkRelationship.getLinkRelationshipId().toString()
					: prevPath + "," + linkRelationship.getLinkRelationshipId();
		}
		// Both maps are created before the early return, so their getters never return null for a
		// new node.
		this.parentNodeMap = new LinkedHashMap<String, CustomLinkrelObj>();
		this.childNodeMap = new LinkedHashMap<String, CustomLinkrelObj>();
		if (curNodeRepo == null) {
			return;
		}
		RepositoryDataFacade rdf = RepositoryDataFacade.getInstance();
		Long repoId = curNodeRepo.getRepositoryId();
		// Goes through the shared cache: a repository that appears at several nodes of the tree is
		// queried only once for this side.
		for (BlinkRelationship link : getLinkList(PARENT_LINKS, repoId, repoLinkHash, bs)) {
			// The current path already ends with the link that led here, so the walk never goes
			// straight back over it.
			if (isOnPath(link)) {
				continue;
			}
			// True asks for the child end of the link; a null result means no node for that link.
			MasterDetailObject child = rdf.getLinkedRepositoryObj(link, true, bs);
			if (child != null) {
				// The same repoLinkHash is handed down, so every node in the tree reads from and
				// adds to one cache. The child's path is built from this.linkPath, which is
				// already set.
				CustomLinkrelObj node = new CustomLinkrelObj(bs, child.getMasterRepository(), this, false, false, pubContext, link, repoLinkHash);
				childNodeMap.put(node.getLinkPath(), node);
			}
		}
		// Links in which this repository is the child; each one leads to a parent node.
		for (BlinkRelationship link : getLinkList(CHILD_LINKS, repoId, repoLinkHash, bs)) {
			// Links whose getBmasterRepository() is null are dropped before any lookup is made.
			if (isOnPath(link) || link.getBmasterRepository() == null) {
				continue;
			}
			// False asks for the parent end of the link.
			MasterDetailObject parent = rdf.getLinkedRepositoryObj(link, false, bs);
			if (parent != null) {
				CustomLinkrelObj node = new CustomLinkrelObj(bs, parent.getMasterRepository(), this, false, true, pubContext, link, repoLinkHash);
				parentNodeMap.put(node.getLinkPath(), node);
			}
		}
	}

	/**
	 * Matches whole ids, not substrings: for the path "7,12", id 2 is not on the path, but 12 is.
	 */
	private boolean isOnPath(BlinkRelationship link) {
		return linkPath != null && Arrays.asList(linkPath.split(",")).contains(link.getLinkRelationshipId().toString());
	}

	/**
	 * Two-level lookup, first by side and then by repository id. The inner map is created on first
	 * use of a side, and the facade is called only when no list is cached yet. The cached list
	 * object is returned as is, so every node with that repository iterates the same list.
	 */
	private static List<BlinkRelationship> getLinkList(String side, Long repoId,
			HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash, Bsession bs) throws Exception {
		HashMap<Long, List<BlinkRelationship>> byRepo = repoLinkHash.get(side);
		if (byRepo == null) {
			byRepo = new HashMap<Long, List<BlinkRelationship>>();
			repoLinkHash.put(side, byRepo);
		}
		List<BlinkRelationship> list = byRepo.get(repoId);
		if (list == null) {
			RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
			// Any side other than "parent" reads the child-side links.
			list = PARENT_LINKS.equals(side) ? rlf.getParentLinkRelationshipList(repoId, true, bs)
					: rlf.getChildLinkRelationshipList(repoId, bs);
			byRepo.put(repoId, list);
		}
		return list;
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
