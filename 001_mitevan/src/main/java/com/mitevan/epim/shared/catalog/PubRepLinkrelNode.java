/*
 * Holds one node of a linked structure of repository link relationships. Each node keeps the link
 * record, the linked repository, references to neighbouring nodes (one child, one parent, and
 * lists of parent, accessory and extended nodes) and many lookup maps of publication and format
 * attributes. Nearly every member is a plain getter or setter that stores and returns references
 * as given, so maps and lists are shared with whoever passed them in. addJoinLinkToChildAttrHash
 * builds a two-level join map lazily, and getChildJoinLinkHash reads one inner level of it.
 * copyRootNode duplicates a node by copying bean properties, then reassigning shared references,
 * then rebuilding only the parent-node list by recursive copying.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

/**
 * The class defines no equals or hashCode, so when a node is used as a map key, as in the join
 * maps, it is matched by identity, and a copy never finds the entries stored for its source.
 */
public class PubRepLinkrelNode {

	private BpubCmRepLinkrel pubCmRepLinkrel = null;
	private MasterDetailObject linkedRepo = null;
	private boolean repoIsParent;
	/**
	 * False until set, and not assigned by name in copyRootNode, so a copy gets it only through
	 * the BeanUtils property copy.
	 */
	private boolean rootNodeInd = false;
	private BlinkRelationship linkToUse = null;
	private String linkToken = null;
	private String repoNameInDamLink = null;
	/**
	 * Starts as an empty map rather than null, so callers can put into it at once unless a setter
	 * has replaced it with null.
	 */
	private HashMap<String, BformatAttr> fmtAttrSetJoinToDamLink = new HashMap<String, BformatAttr>();
	
	/**
	 * These three lists start empty, not null. copyRootNode gives the copy the same accessory and
	 * extended list objects, but a fresh parent list of recursive copies.
	 */
	private ArrayList<PubRepLinkrelNode> accessoryLinkNodeList = new ArrayList<PubRepLinkrelNode>();
	private PubRepLinkrelNode reverseAccessoryLinkNode = null;
	private ArrayList<PubRepLinkrelNode> parentLinkNodeList = new ArrayList<PubRepLinkrelNode>();
	private ArrayList<PubRepLinkrelNode> extenedLinkNodeList = new ArrayList<PubRepLinkrelNode>();
	/**
	 * Single child and parent references, kept apart from the parent list; a copy points at the
	 * same nodes as its source, and those nodes are not changed to point back at the copy.
	 */
	private PubRepLinkrelNode childNode = null;
	private PubRepLinkrelNode parentNode = null;
	/**
	 * Declared as List, but getSavedSetListAsSavedSet casts it to ArrayList, so it must be set
	 * only with an ArrayList or null.
	 */
	private List<BsavedSet> savedSetList = null;
    private String savedSetNames = null;
    private ArrayList<BsavedSet> savedSetList2 = null;
    /**
     * Both start empty and are shared by reference with any node made by copyRootNode, so ids
     * added through one node show up in the other.
     */
    private HashSet<Long> tempSavedSetIdSet = new HashSet<Long>();
    private ArrayList<Long> tempUserPrefIdList = new ArrayList<Long>();
   
    private List<BtextSearchConfig> textSearchConfigList = null;
    private BuserPreference xmlAttrUserPreference = null;
    /**
     * Boxed, so it has three states: null until set, then true or false; callers that unbox it
     * must handle the null.
     */
    private Boolean nodeUserPrefIsSnapshot = null;
    
    private BformatAttr dynControlAttr = null;
    private BdynAssoc dynAssoc = null;
    
    /**
     * A LinkedHashMap, so iterating it returns attributes in the order they were first put in.
     */
    private LinkedHashMap<Long, BpubXmlAttr> pubXmlAttrHash = null;
    private HashMap<Long, String> pubXmlAttrFNameHash = null;
    private HashMap<Long, BformatAttr> pubXmlAttrFormatAttrHash = null;
    private Set<Long> pubXmlAttrItemStateSet = null;
    private Set<BformatAttr> allCatAttrSet = null;
    private HashMap<String, ArrayList<BpubXmlAttr>> pubXmlAttrImageContextHash = null;
    /**
     * Keyed by two strings in turn; its getter and setter pass the whole nested structure as one
     * reference.
     */
    private HashMap<String,HashMap<String,ArrayList<BpubXmlAttr>>> pubXmlAttrImageContextTypeHash = null;
    private HashMap<String,HashMap<String, BpubXmlAttr>> pubXmlAttrImageContextCaptionHash = null;
    private HashMap<BassocGroup, ArrayList<BpubXmlAttr>> assocAttrHash = null; 
    private HashMap<Long, BformatAttr> keyAttrHash = null;
    /**
     * Outer key is a format attribute id; each inner map pairs a linked node with the attribute it
     * joins on. Filled lazily by addJoinLinkToChildAttrHash.
     */
    private HashMap<Long,HashMap<PubRepLinkrelNode,BformatAttr>> joinLinkToChildAttrHash = null;
    /**
     * Not assigned by name in copyRootNode; it reaches a copy only through the BeanUtils property
     * copy, as do dispAttrIdSet and allCatAttrSet below.
     */
    private HashMap<BformatAttr, BformatAttr>  joinLinkToParentAttrHash = null;
    private HashMap<Long,String> joinValueHash = null;
    private Set<Long> dispAttrIdSet = null;

    
    private boolean dynAttrCodeDescInd = false;
    private MasterDetailObject linkedRepoInMap;
    
    /**
     * Zero until set; this class gives no meaning to any value, it only stores it and carries it
     * into copies.
     */
    private int customeNodeType = 0;
    
    private BcodeSet codeSet = null;
    /**
     * Zero until set, and copied to a new node by copyRootNode together with the code set it goes
     * with.
     */
    private int codeSetLevel = 0;
    
    private BformatAttr sequenceFormatAttr = null;

    private BformatAttr iconAttrNameFormatAttr = null;
    private BformatAttr iconAttrValueFormatAttr = null;
    private BformatAttr iconOperatorFormatAttr = null;
    private BformatAttr iconFileNameFormatAttr = null;
    private BformatAttr iconLegendFormatAttr = null;
    
    private String extendedRepAttrNameFname = null;
    private String extendedRepAttrValueFname = null;
    private ArrayList<String> extDefAttrList = null;

    
	/**
	 * Returns null both when no join was ever added to this node and when none was added for this
	 * id, so callers cannot tell the two apart; otherwise it returns the live inner map, and
	 * changes to it change this node.
	 */
	public HashMap<PubRepLinkrelNode,BformatAttr> getChildJoinLinkHash(Long curFmtAttrId){
		
		if(joinLinkToChildAttrHash==null)
			return null;
		
		return joinLinkToChildAttrHash.get(curFmtAttrId);
		
	}	
	/**
	 * Creates the outer map on first use and each inner map on first use of its id, then stores
	 * the pair. Adding the same node twice under one id keeps only the last attribute: (5, n, a)
	 * then (5, n, b) leaves {5: {n: b}}, while (6, n, a) goes into its own inner map.
	 */
	public void addJoinLinkToChildAttrHash(Long curFmtAttrId, PubRepLinkrelNode linkNode, BformatAttr childJoinAttr){
		
		if(joinLinkToChildAttrHash==null)
			joinLinkToChildAttrHash = new HashMap<Long,HashMap<PubRepLinkrelNode,BformatAttr>>();
		
		HashMap<PubRepLinkrelNode,BformatAttr> joinHash = joinLinkToChildAttrHash.get(curFmtAttrId);
		
		if(joinHash==null){
			joinHash = new HashMap<PubRepLinkrelNode,BformatAttr>();
			joinLinkToChildAttrHash.put(curFmtAttrId, joinHash);
		}
		
		joinHash.put(linkNode, childJoinAttr);
		
	}  

	/**
	 * copies the root node in the merged structure and returns 
	 * the new node
	 * 
	 * @return PubRepLinkRelNode
	 */
	public PubRepLinkrelNode copyRootNode() throws Exception {
      return copyRootNode(this);

	}
	
	/**
	 * Exceptions from the BeanUtils call, such as reflective access failures, reach the caller
	 * unchanged through the throws clause.
	 */
	private PubRepLinkrelNode copyRootNode(PubRepLinkrelNode srcNode) throws Exception {
		
		PubRepLinkrelNode newNode = new PubRepLinkrelNode();
		// BeanUtils.copyProperties takes the destination first and copies each property that has a
		// public getter on the source and a setter on the copy, which is how fields missing from
		// the list below, such as rootNodeInd, repoIsParent and dynAttrCodeDescInd, reach the
		// copy.
		BeanUtils.copyProperties(newNode, srcNode);
		

		// Each setter below assigns the source's reference as is, so the copy and the source share
		// the same maps, lists and model objects, and a put into either node's map is seen by
		// both.
		newNode.setPubCmRepLinkrel(srcNode.getPubCmRepLinkrel());
		newNode.setLinkedRepo(srcNode.getLinkedRepo());
		newNode.setLinkToUse(srcNode.getLinkToUse());
		newNode.setLinkToken(srcNode.getLinkToken());
		newNode.setRepoNameInDamLink(srcNode.getRepoNameInDamLink());
		newNode.setFmtAttrSetJoinToDamLink(srcNode.getFmtAttrSetJoinToDamLink());
		newNode.setAccessoryLinkNodeList(srcNode.getAccessoryLinkNodeList());
		newNode.setReverseAccessoryLinkNode(srcNode.getReverseAccessoryLinkNode());
		// For now this shares the source's parent list; the block below replaces it whenever the
		// list is not null, and without that block adding to the copy's list would change the
		// source too.
		newNode.setParentLinkNodeList(srcNode.getParentLinkNodeList());
		newNode.setExtenedLinkNodeList(srcNode.getExtenedLinkNodeList());
		newNode.setChildNode(srcNode.getChildNode());
		newNode.setParentNode(srcNode.getParentNode());
		newNode.setSavedSetList(srcNode.getSavedSetList());
		newNode.setSavedSetNames(srcNode.getSavedSetNames());
		newNode.setSavedSetList2(srcNode.getSavedSetList2());
		newNode.setTempSavedSetIdSet(srcNode.getTempSavedSetIdSet());
		newNode.setTempUserPrefIdList(srcNode.getTempUserPrefIdList());
		newNode.setTextSearchConfigList(srcNode.getTextSearchConfigList());
		newNode.setXmlAttrUserPreference(srcNode.getXmlAttrUserPreference());
		newNode.setNodeUserPrefIsSnapshot(srcNode.getNodeUserPrefIsSnapshot());
		newNode.setDynControlAttr(srcNode.getDynControlAttr());
		newNode.setDynAssoc(srcNode.getDynAssoc());
		newNode.setPubXmlAttrHash(srcNode.getPubXmlAttrHash());
		newNode.setPubXmlAttrFNameHash(srcNode.getPubXmlAttrFNameHash());
		newNode.setPubXmlAttrFormatAttrHash(srcNode.getPubXmlAttrFormatAttrHash());
		newNode.setPubXmlAttrItemStateSet(srcNode.getPubXmlAttrItemStateSet());
		newNode.setPubXmlAttrImageContextHash(srcNode.getPubXmlAttrImageContextHash());
		// pubXmlAttrImageContextTypeHash is not set by name here; its value comes only from the
		// earlier BeanUtils call.
		newNode.setPubXmlAttrImageContextCaptionHash(srcNode.getPubXmlAttrImageContextCaptionHash());
		newNode.setAssocAttrHash(srcNode.getAssocAttrHash());
		newNode.setKeyAttrHash(srcNode.getKeyAttrHash());
		newNode.setLinkedRepoInMap(srcNode.getLinkedRepoInMap());
		newNode.setCustomeNodeType(srcNode.getCustomeNodeType());
		newNode.setCodeSet(srcNode.getCodeSet());
		newNode.setCodeSetLevel(srcNode.getCodeSetLevel());
		
		newNode.setSequenceFormatAttr(srcNode.getSequenceFormatAttr());	
		
		newNode.setIconAttrNameFormatAttr(srcNode.getIconAttrNameFormatAttr());
		newNode.setIconAttrValueFormatAttr(srcNode.getIconAttrValueFormatAttr());
		newNode.setIconOperatorFormatAttr(srcNode.getIconOperatorFormatAttr());
		newNode.setIconFileNameFormatAttr(srcNode.getIconFileNameFormatAttr());
		newNode.setIconLegendFormatAttr(srcNode.getIconLegendFormatAttr());
		
        newNode.setExtendedRepAttrNameFname(srcNode.getExtendedRepAttrNameFname());
        newNode.setExtendedRepAttrValueFname(srcNode.getExtendedRepAttrValueFname());
        newNode.setExtDefAttrList(srcNode.getExtDefAttrList());
		
		// The join map is shared, and its inner keys remain the original nodes, not the parent
		// copies made below, since node keys match by identity.
		newNode.setJoinLinkToChildAttrHash(srcNode.getJoinLinkToChildAttrHash());
		newNode.setJoinValueHash(srcNode.getJoinValueHash());
		
		
		// parent nodes are copied recursively so the new node gets its own list
		if(srcNode.getParentLinkNodeList()!=null){
			// Each parent is copied by this same method, so the whole chain is rebuilt: for source
			// S with parents P1 and P2, where P1 has parent Q, the copy gets new P1' and P2', and
			// P1' gets its own list holding Q'. A parent reached by two paths is copied twice, and
			// the lists must hold no cycle, because the recursion stops only at nodes whose list
			// is null or empty.
			ArrayList<PubRepLinkrelNode> parentLinkNodeList = new ArrayList<PubRepLinkrelNode>();
			newNode.setParentLinkNodeList(parentLinkNodeList);
			
			for(PubRepLinkrelNode node:srcNode.getParentLinkNodeList()){
				// Only the list is rebuilt; each copied parent's childNode and parentNode still
				// point at the source's neighbours.
				parentLinkNodeList.add(copyRootNode(node));
				
			}
		}
		
		
		return newNode;
		
	}
	public HashMap<Long, HashMap<PubRepLinkrelNode, BformatAttr>> getJoinLinkToChildAttrHash() {
		return joinLinkToChildAttrHash;
	}
	public HashMap<BformatAttr, BformatAttr> getJoinLinkToParentAttrHash() {
		return joinLinkToParentAttrHash;
	}
	public void setJoinLinkToParentAttrHash(
			HashMap<BformatAttr, BformatAttr> joinLinkToParentAttrHash) {
		this.joinLinkToParentAttrHash = joinLinkToParentAttrHash;
	}
	
	/**
	 * Replaces the whole nested map, including anything built by addJoinLinkToChildAttrHash;
	 * passing null makes getChildJoinLinkHash return null for every id until a join is added
	 * again.
	 */
	public void setJoinLinkToChildAttrHash(
			HashMap<Long, HashMap<PubRepLinkrelNode, BformatAttr>> joinLinkToChildAttrHash) {
		this.joinLinkToChildAttrHash = joinLinkToChildAttrHash;
	}
	public Boolean getNodeUserPrefIsSnapshot() {
		return nodeUserPrefIsSnapshot;
	}	
	public void setNodeUserPrefIsSnapshot(Boolean nodeUserPrefIsSnapshot) {
		this.nodeUserPrefIsSnapshot = nodeUserPrefIsSnapshot;
	}

	public String getLinkToken() {
		return linkToken;
	}


	public void setLinkToken(String linkToken) {
		this.linkToken = linkToken;
	}


	public boolean  isDynAttrCodeDescInd() {
		return dynAttrCodeDescInd;
	}
	public void setDynAttrCodeDescInd(boolean dynAttrCodeDescInd) {
		this.dynAttrCodeDescInd = dynAttrCodeDescInd;
	}
	
	
	
	public HashMap<String, BformatAttr> getFmtAttrSetJoinToDamLink() {
		return fmtAttrSetJoinToDamLink;
	}
	public void setFmtAttrSetJoinToDamLink(HashMap<String, BformatAttr> fmtAttrSetJoinToDamLink) {
		this.fmtAttrSetJoinToDamLink = fmtAttrSetJoinToDamLink;
	}
	
	
	/**
	 * @return the pubXmlAttrImageContextTypeHash
	 */
	public HashMap<String, HashMap<String, ArrayList<BpubXmlAttr>>>getPubXmlAttrImageContextTypeHash() {
		return pubXmlAttrImageContextTypeHash;
	}
	/**
	 * @param pubXmlAttrImageContextHash the pubXmlAttrImageContextTypeHash to set
	 */
	public void setPubXmlAttrImageContextTypeHash(HashMap<String, HashMap<String, ArrayList<BpubXmlAttr>>> pubXmlAttrImageContextHash){
		this.pubXmlAttrImageContextTypeHash = pubXmlAttrImageContextHash;
	}
	
	public HashMap<String, HashMap<String, BpubXmlAttr>> getPubXmlAttrImageContextCaptionHash() {
		return pubXmlAttrImageContextCaptionHash;
	}
	public void setPubXmlAttrImageContextCaptionHash(
			HashMap<String, HashMap<String, BpubXmlAttr>> pubXmlAttrImageContextCaptionHash) {
		this.pubXmlAttrImageContextCaptionHash = pubXmlAttrImageContextCaptionHash;
	}
	


	
	public List<BsavedSet> getSavedSetList() {
		return savedSetList;
	}
	/**
	 * Casts the stored List: it returns null when the list is null and throws ClassCastException
	 * when the list was set with a List type that is not an ArrayList.
	 */
	public ArrayList<BsavedSet> getSavedSetListAsSavedSet() {
		return (ArrayList<BsavedSet>)savedSetList;
	}
	public void setSavedSetList(List<BsavedSet> savedSetList) {
		this.savedSetList = savedSetList;
	}

	public ArrayList<BsavedSet> getSavedSetList2() {
		return savedSetList2;
	}
	public void setSavedSetList2(ArrayList<BsavedSet> savedSetList2) {
		this.savedSetList2 = savedSetList2;
	}
	public String getSavedSetNames() {
		return savedSetNames;
	}

	public void setSavedSetNames(String savedSetNames) {
		this.savedSetNames = savedSetNames;
	}

    
	public List<BtextSearchConfig> getTextSearchConfigList() {
		return textSearchConfigList;
	}	
	public void setTextSearchConfigList(
			List<BtextSearchConfig> textSearchConfigList) {
		this.textSearchConfigList = textSearchConfigList;
	}	
	public BuserPreference getXmlAttrUserPreference() {
		return xmlAttrUserPreference;
	}
	public void setXmlAttrUserPreference(BuserPreference xmlAttrUserPreference) {
		this.xmlAttrUserPreference = xmlAttrUserPreference;
	}
	/**
	 * @return the pubXmlAttrImageContextHash
	 */
	public HashMap<String, ArrayList<BpubXmlAttr>>getPubXmlAttrImageContextHash() {
		return pubXmlAttrImageContextHash;
	}
	/**
	 * @param pubXmlAttrImageContextHash the pubXmlAttrImageContextHash to set
	 */
	public void setPubXmlAttrImageContextHash(HashMap<String,  ArrayList<BpubXmlAttr>> pubXmlAttrImageContextHash){
			this.pubXmlAttrImageContextHash = pubXmlAttrImageContextHash;
	}	
	public BlinkRelationship getLinkToUse() {
		return linkToUse;
	}
	public void setLinkToUse(BlinkRelationship linkToUse) {
		this.linkToUse = linkToUse;
	}
	public MasterDetailObject getLinkedRepo() {
		return linkedRepo;
	}
	public void setLinkedRepo(MasterDetailObject linkedRepo1) 
	{
		this.linkedRepo = linkedRepo1;
	}
	
	public MasterDetailObject getLinkedRepoInMap() {
		return linkedRepoInMap;
	}
	public void setLinkedRepoInMap(MasterDetailObject linkedRepoInMap) {
		this.linkedRepoInMap = linkedRepoInMap;
	}
	
	public boolean isRepoIsParent() {
		return repoIsParent;
	}
	public void setRepoIsParent(boolean repoIsParent1) {
		this.repoIsParent = repoIsParent1;
	}
	public String getRepoNameInDamLink() {
		return repoNameInDamLink;
	}
	public void setRepoNameInDamLink(String repoNameInDamLink) {
		this.repoNameInDamLink = repoNameInDamLink;
	}
	
	public PubRepLinkrelNode getReverseAccessoryLinkNode() {
		return reverseAccessoryLinkNode;
	}
	public void setReverseAccessoryLinkNode(PubRepLinkrelNode reverseAccessoryLinkNode1) {
		this.reverseAccessoryLinkNode = reverseAccessoryLinkNode1;
	}
	
	/**
	 * Returns the live list, so adding through it changes this node and every copy that shares the
	 * list.
	 */
	public ArrayList<PubRepLinkrelNode> getAccessoryLinkNodeList() {
		return accessoryLinkNodeList;
	}
	public void setAccessoryLinkNodeList(
			ArrayList<PubRepLinkrelNode> accessoryLinkNodeList1) {
		this.accessoryLinkNodeList = accessoryLinkNodeList1;
	}
	public BpubCmRepLinkrel getPubCmRepLinkrel() {
		return pubCmRepLinkrel;
	}
	public void setPubCmRepLinkrel(BpubCmRepLinkrel pubCmRepLinkrel1) {
		this.pubCmRepLinkrel = pubCmRepLinkrel1;
	}
	/**
	 * Returns the live list; copyRootNode reads it to choose which nodes to copy recursively.
	 */
	public ArrayList<PubRepLinkrelNode> getParentLinkNodeList() {
		return parentLinkNodeList;
	}
	/**
	 * Accepts null; copyRootNode then skips the recursive step and the copy keeps the null as
	 * well.
	 */
	public void setParentLinkNodeList(ArrayList<PubRepLinkrelNode> parentLinkNodeList1) {
		this.parentLinkNodeList = parentLinkNodeList1;
	}
	public ArrayList<PubRepLinkrelNode> getExtenedLinkNodeList() {
		return extenedLinkNodeList;
	}
	public void setExtenedLinkNodeList(ArrayList<PubRepLinkrelNode> extenedLinkNodeList1) {
		this.extenedLinkNodeList = extenedLinkNodeList1;
	}
	public PubRepLinkrelNode getChildNode() {
		return childNode;
	}
	public void setChildNode(PubRepLinkrelNode childNode1) {
		this.childNode = childNode1;
	}
	public PubRepLinkrelNode getParentNode() {
		return parentNode;
	}
	public void setParentNode(PubRepLinkrelNode parentNode1) {
		this.parentNode = parentNode1;
	}
	/**
	 * Returns the live set, shared with any copy, so ids added here count for both nodes.
	 */
	public HashSet<Long> getTempSavedSetIdSet() {
		return tempSavedSetIdSet;
	}
	public void setTempSavedSetIdSet(HashSet<Long> tempSavedSetIdSet) {
		this.tempSavedSetIdSet = tempSavedSetIdSet;
	}
	public ArrayList<Long> getTempUserPrefIdList() {
		return tempUserPrefIdList;
	}
	public void setTempUserPrefIdList(ArrayList<Long> tempUserPrefIdList) {
		this.tempUserPrefIdList = tempUserPrefIdList;
	}	
	public BformatAttr getDynControlAttr() {
		return dynControlAttr;
	}
	public void setDynControlAttr(BformatAttr dynControlAttr) {
		this.dynControlAttr = dynControlAttr;
	}
	public BdynAssoc getDynAssoc() {
		return dynAssoc;
	}
	public void setDynAssoc(BdynAssoc dynAssoc) {
		this.dynAssoc = dynAssoc;
	}
	public  HashMap<BassocGroup, ArrayList<BpubXmlAttr>>  getAssocAttrHash() {
		return assocAttrHash;
	}
	public void setAssocAttrHash(HashMap<BassocGroup, ArrayList<BpubXmlAttr>> assocAttrHash) {
		this.assocAttrHash = assocAttrHash;
	}
	/**
	 * Returns the stored LinkedHashMap itself, so its insertion order is kept for callers that
	 * iterate it.
	 */
	public LinkedHashMap<Long, BpubXmlAttr> getPubXmlAttrHash() {
		return pubXmlAttrHash;
	}
	public void setPubXmlAttrHash(LinkedHashMap<Long, BpubXmlAttr> pubXmlAttrHash) {
		this.pubXmlAttrHash = pubXmlAttrHash;					
	}
	public void setPubXmlAttrFNameHash(HashMap<Long, String> pubXmlAttrFNameHash) {
		this.pubXmlAttrFNameHash = pubXmlAttrFNameHash;					
	}
	public HashMap<Long, String> getPubXmlAttrFNameHash() {
		return pubXmlAttrFNameHash;
	}
	
	public boolean isRootNodeInd() {
		return rootNodeInd;
	}
	public void setRootNodeInd(boolean rootNodeInd) {
		this.rootNodeInd = rootNodeInd;
	}

	public int getCustomeNodeType() {
		return customeNodeType;
	}
	public void setCustomeNodeType(int customeNodeType) {
		this.customeNodeType = customeNodeType;
	}

	
	/**
	 * Null until set; copyRootNode carries it over only through the BeanUtils property copy.
	 */
	public Set<Long> getDispAttrIdSet() {
		return dispAttrIdSet;
	}
	public void setDispAttrIdSet(Set<Long> dispAttrIdSet) {
		this.dispAttrIdSet = dispAttrIdSet;
	}

	public HashMap<Long, BformatAttr> getKeyAttrHash() {
		return keyAttrHash;
	}
	public void setKeyAttrHash(HashMap<Long, BformatAttr> keyAttrHash) {
		this.keyAttrHash = keyAttrHash;
	}
	public HashMap<Long, String> getJoinValueHash() {
		return joinValueHash;
	}
	public void setJoinValueHash(HashMap<Long, String> joinValueHash) {
		this.joinValueHash = joinValueHash;
	}
	public HashMap<Long, BformatAttr> getPubXmlAttrFormatAttrHash() {
		return pubXmlAttrFormatAttrHash;
	}
	public void setPubXmlAttrFormatAttrHash(HashMap<Long, BformatAttr> pubXmlAttrFormatAttrHash) {
		this.pubXmlAttrFormatAttrHash = pubXmlAttrFormatAttrHash;
	}
	public Set<Long> getPubXmlAttrItemStateSet() {
		return pubXmlAttrItemStateSet;
	}
	public void setPubXmlAttrItemStateSet(Set<Long> pubXmlAttrItemStateSet) { 
		this.pubXmlAttrItemStateSet = pubXmlAttrItemStateSet;
	}
	/**
	 * Null until set; like dispAttrIdSet, it reaches a copy only through the BeanUtils property
	 * copy.
	 */
	public Set<BformatAttr> getAllCatAttrSet() {
		return allCatAttrSet;
	}
	public void setAllCatAttrSet(Set<BformatAttr> allCatAttrSet) { 
		this.allCatAttrSet = allCatAttrSet;
	}

	public BcodeSet getCodeSet() {
		return codeSet;
	}
	public void setCodeSet(BcodeSet codeSet) {
		this.codeSet = codeSet;
	}
	public int getCodeSetLevel() {
		return codeSetLevel;
	}
	public void setCodeSetLevel(int codeSetLevel) {
		this.codeSetLevel = codeSetLevel;
	}

	

	public BformatAttr getSequenceFormatAttr() {
		return sequenceFormatAttr;
	}

	public void setSequenceFormatAttr(BformatAttr sequenceFormatAttr) {
		this.sequenceFormatAttr = sequenceFormatAttr;
	}

	/**
	 * The five icon format attributes are independent references, each carried to a copy by
	 * reference in copyRootNode.
	 */
	public BformatAttr getIconAttrNameFormatAttr() {
		return iconAttrNameFormatAttr;
	}
	public void setIconAttrNameFormatAttr(BformatAttr iconAttrNameFormatAttr) {
		this.iconAttrNameFormatAttr = iconAttrNameFormatAttr;
	}
	public BformatAttr getIconAttrValueFormatAttr() {
		return iconAttrValueFormatAttr;
	}
	public void setIconAttrValueFormatAttr(BformatAttr iconAttrValueFormatAttr) {
		this.iconAttrValueFormatAttr = iconAttrValueFormatAttr;
	}
	public BformatAttr getIconOperatorFormatAttr() {
		return iconOperatorFormatAttr;
	}
	public void setIconOperatorFormatAttr(BformatAttr iconOperatorFormatAttr) {
		this.iconOperatorFormatAttr = iconOperatorFormatAttr;
	}
	public BformatAttr getIconFileNameFormatAttr() {
		return iconFileNameFormatAttr;
	}
	public void setIconFileNameFormatAttr(BformatAttr iconFileNameFormatAttr) {
		this.iconFileNameFormatAttr = iconFileNameFormatAttr;
	}
	public BformatAttr getIconLegendFormatAttr() {
		return iconLegendFormatAttr;
	}
	public void setIconLegendFormatAttr(BformatAttr iconLegendFormatAttr) {
		this.iconLegendFormatAttr = iconLegendFormatAttr;
	}

	
    /**
     * @return the extendedRepAttrNameFname
     */
    public String getExtendedRepAttrNameFname() {
        return extendedRepAttrNameFname;
    }

    /**
     * @param extendedRepAttrNameFname the extendedRepAttrNameFname to set
     */
    public void setExtendedRepAttrNameFname(String extendedRepAttrNameFname) {
        this.extendedRepAttrNameFname = extendedRepAttrNameFname;
    }

    /**
     * @return the extendedRepAttrValueFname
     */
    public String getExtendedRepAttrValueFname() {
        return extendedRepAttrValueFname;
    }

    /**
     * @param extendedRepAttrValueFname the extendedRepAttrValueFname to set
     */
    public void setExtendedRepAttrValueFname(String extendedRepAttrValueFname) {
        this.extendedRepAttrValueFname = extendedRepAttrValueFname;
    }
    
	/**
	 * Returns the stored list itself, which a copy shares, so edits through either node show in
	 * both.
	 */
	public ArrayList<String> getExtDefAttrList() {
		return extDefAttrList;
	}

	/**
	 * Stores the list by reference and accepts null; nothing here copies or checks it.
	 */
	public void setExtDefAttrList(ArrayList<String> extDefAttrList) {
		this.extDefAttrList = extDefAttrList;
	}

	
}
