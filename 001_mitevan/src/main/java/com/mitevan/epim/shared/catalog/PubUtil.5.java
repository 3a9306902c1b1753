package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds the publication link tree for a context. The facades and environment manager are static,
 * so every instance shares them.
 */
public class PubUtil {
	private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Returns null when the context has no map reps; otherwise returns the root node with its
	 * child chain, parent, extended and accessory link nodes attached. Saved sets are gathered
	 * before that check, so they are loaded even when null is returned.
	 */
	public PubRepLinkrelNode setupPubRepLinkrelNode(BpubContext pubContext, MasterDetailObject rootRepositoryObj,
			PubSpecObj pubSpecObj, List<String> outputImageOrder, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Long userRepoTypeInd, boolean addNodeToParent, PubDamInfo damInfo, Bsession bsession, 
			PrintWriter logFileWriter) throws Exception {
		
		HashMap<Long, ArrayList<BsavedSet>> savedSetHash = new HashMap<Long, ArrayList<BsavedSet>>();
		if (pubSpecObj != null) {
			setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd, bsession, logFileWriter);
		}
		
		if (pubContext.getBpubContextMapReps() == null || pubContext.getBpubContextMapReps().size() == 0) {
			return null;
		}
		
		// Get the context map to the repositories that will be used for the root node
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		// Only the first context map rep seeds the root node; any further map reps are not read
		// here.
		BpubContextMapRep pubContextMapRep = (BpubContextMapRep) iter.next();
		if (rootRepositoryObj == null) {
			// When the caller gives no root object, the root repository is the one of that first
			// map rep.
			rootRepositoryObj = rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(), bsession);
		}
		
		BmasterRepository rootRepo = rootRepositoryObj.getMasterRepository();
		
		// update the link relationships in pubContextMapRep with those data from server
		if (pubContextMapRep.getBpubCmRepLinkrels() != null) {
			Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
			while(linkIter.hasNext()) {
				BpubCmRepLinkrel pubCmRepLinkrel = (BpubCmRepLinkrel) linkIter.next();
				BlinkRelationship linkRelationship;
				// Each linkrel's relationship is replaced by the copy loaded with the session. The
				// subtype codes and repository ids tested below come from these copies.
				linkRelationship = rlf_.getLinkRelationship(pubCmRepLinkrel.getBlinkRelationship().getLinkRelationshipId(), true, bsession);
				pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
			}
		}
		
		HashSet<BpubCmRepLinkrel> extendedLinkRelList = new HashSet<BpubCmRepLinkrel>();
		HashSet<BpubCmRepLinkrel> accessoryLinkRelList = new HashSet<BpubCmRepLinkrel>();
											
		List<BlinkRelationship> relationshipList = rlf_.getLinkRelationshipList(false, bsession);
		Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
		
		BpubCmRepLinkrel mainCmRepLinkrel  = new BpubCmRepLinkrel();
		mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
		mainCmRepLinkrel.setImageMaxCount(pubContextMapRep.getImageMaxCount());
		// A null, empty or whitespace-only short name becomes "this", so the root always has a
		// name for the image order.
		if (pubContextMapRep.getShortName() == null || pubContextMapRep.getShortName().trim().length() == 0) {
			mainCmRepLinkrel.setShortName("this");
		} else {
			mainCmRepLinkrel.setShortName(pubContextMapRep.getShortName());
		}
		// This root linkrel is built here rather than loaded, and it gets the id -1.
		mainCmRepLinkrel.setPubCmRepLinkrelId(new Long(-1));
		mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
		mainCmRepLinkrel.setSplitFileInd(pubContextMapRep.getSplitFileInd());
		mainCmRepLinkrel.setDynAssocId(pubContextMapRep.getDynAssocId());
		mainCmRepLinkrel.setUuid(pubContextMapRep.getUuid());
		mainCmRepLinkrel.setDynControlAttrList(pubContextMapRep.getDynControlAttrList());
		mainCmRepLinkrel.setDynAttrCnt(pubContextMapRep.getDynAttrCnt());
		// One token map is shared by every node created for this tree, including nodes built in
		// the helper methods.
		HashMap<Long, Long> linkTokenHash = new HashMap<Long, Long>();
		
		// Set up the root BpubCmRepLinkrel
		PubRepLinkrelNode rootNode = createNewPubRepLinkrelNode(mainCmRepLinkrel, rootRepositoryObj, true, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);

		Iterator<ArrayList<BsavedSet>> iter2 = savedSetHash.values().iterator();
		while (iter2.hasNext()) {
			ArrayList<BsavedSet> savedSetList = iter2.next();
			if (savedSetList != null) {
				Iterator<BsavedSet> sIter = savedSetList.iterator();
				while (sIter.hasNext()) {
					BsavedSet savedSet = (BsavedSet) sIter.next();
					// Only saved sets whose temporary indicator is 1 are attached to the root
					// node; others stay only in savedSetHash.
					if (savedSet.getTemporaryInd() != null && savedSet.getTemporaryInd().intValue() == 1) {
						rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
						if (rootNode.getSavedSetList() == null) {
							rootNode.setSavedSetList(new ArrayList<BsavedSet>());
						}
						rootNode.getSavedSetList().add(savedSet);
					}
				}
			}
		}
		
		// The image order lists the root short name first, then every linkrel whose subtype is not
		// "0", in iteration order. Extended links never appear in it.
		if (outputImageOrder != null) {
			outputImageOrder.add(mainCmRepLinkrel.getShortName());
		}
		
		Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
		while(linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel =  linkIter.next();
			BlinkRelationship linkRelationship = pubCmRepLinkrel.getBlinkRelationship();
			if (String.valueOf("0").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())==false) {
				if (outputImageOrder != null) {
					outputImageOrder.add(pubCmRepLinkrel.getShortName());
				}
			}
			// Subtype "0" is an extended link and "2" an accessory link; any other code is handled
			// as parent-child.
			if (String.valueOf("0").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())) {
				if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == rootRepo.getRepositoryId().intValue() ) {
					// This is an extended link relationship of the root repository
					PubRepLinkrelNode extNode = createNewPubRepLinkrelNode(pubCmRepLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					rootNode.getExtenedLinkNodeList().add(extNode);
				} else {
					// Extended link relationship of another repository, attached later
					extendedLinkRelList.add(pubCmRepLinkrel);
				}
			} else if (String.valueOf("2").equals(pubCmRepLinkrel.getBlinkRelationship().getSubTypeCode())) {
				// An accessory link relationship
				// with a uuid, getReverseAccessoryLink is skipped
				if (pubContextMapRep.getUuid() == null) {
					if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == rootRepo.getRepositoryId().intValue()) {
						 // create complimentary relationships for accessory link
						 BlinkRelationship accReverseLink = getReverseAccessoryLink(pubCmRepLinkrel.getBlinkRelationship(), relationshipList, bsession);
						 if (accReverseLink != null) {
							// This is an accessory link relationship of the root repository
							 PubRepLinkrelNode accessoryLinkNode = createNewPubRepLinkrelNode(pubCmRepLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 rootNode.getAccessoryLinkNodeList().add(accessoryLinkNode);
							 BpubCmRepLinkrel reverseAccLinkrel = new BpubCmRepLinkrel();
							 reverseAccLinkrel.setBlinkRelationship(accReverseLink);
							 PubRepLinkrelNode reverseAccessoryLinkNode = createNewPubRepLinkrelNode(reverseAccLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 accessoryLinkNode.setReverseAccessoryLinkNode(reverseAccessoryLinkNode);
						 } else {
							BmasterRepository gChildRepo = getChildRepo(pubCmRepLinkrel.getBlinkRelationship());
							throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.accessory.reverse.link", bsession),
									gChildRepo.getName(),
									pubCmRepLinkrel.getBlinkRelationship().getBmasterRepository().getName()));
						 }
					} else {
						// Accessory link relationship of another repository, attached later
						accessoryLinkRelList.add(pubCmRepLinkrel);
					}
				} else {
					accessoryLinkRelList.add(pubCmRepLinkrel);
				}
			} else {
				// This is a parent-child link relation
				linkRelLeft.add(pubCmRepLinkrel);
			}
		}				
				
		if (pubContextMapRep.getUuid() == null) {
			// Set up the parent-child relationships
			linkNodesToRootNode(pubContext, pubSpecObj, rootNode, linkRelLeft, extendedLinkRelList, accessoryLinkRelList, userRepoTypeInd, relationshipList, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		} else {
			// For type codes 3, 4 and 5 accessory links are linked like parent-child links
			if (pubContext.getTypeCode() != null && (pubContext.getTypeCode().intValue() == 3 || pubContext.getTypeCode().intValue() == 4 || pubContext.getTypeCode().intValue() == 5)) {
				linkRelLeft.addAll(accessoryLinkRelList);
				accessoryLinkRelList = null;
			}
			linkNodesToRootNodeUsingUUID(pubContext, pubSpecObj, rootNode, linkRelLeft, extendedLinkRelList, accessoryLinkRelList, userRepoTypeInd, relationshipList, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		if (repLinkRelInfoHash != null) {
			// The root is passed addNodeToParent as given, while every node down the child chain
			// is passed false.
			setRepLinkrelInfoObj(rootNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, addNodeToParent, bsession, logFileWriter);
			PubRepLinkrelNode pubRepLinkrelNode = rootNode.getChildNode();
			while (pubRepLinkrelNode != null) {
				setRepLinkrelInfoObj(pubRepLinkrelNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
				pubRepLinkrelNode = pubRepLinkrelNode.getChildNode();
			}
		}
		return rootNode;
	}
	
	/**
	 * Orders and builds the parent-child chain, logs unused links, then attaches extended and
	 * accessory links to matching nodes.
	 */
	private void linkNodesToRootNode(BpubContext pubContext, PubSpecObj pubSpecObj, PubRepLinkrelNode rootNode, Set<BpubCmRepLinkrel> parentChildLinkRelList,
			                         Set<BpubCmRepLinkrel> extendedLinkRelList, Set<BpubCmRepLinkrel> accessoryLinkRelList, 
			                         Long userRepoTypeInd, List<BlinkRelationship> relationshipList, boolean addNodeToParent, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, PrintWriter logFileWriter) throws CatalogException, Exception {
		// Ordering is done only for the single child-chain layout, not when nodes are added to
		// parents.
		if (addNodeToParent == false && parentChildLinkRelList.size() != 0) {
			parentChildLinkRelList = getOrderedChildLinkRel(pubContext, pubSpecObj, rootNode, parentChildLinkRelList, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		
		if (parentChildLinkRelList.size() != 0) {
			// The builder returns the links it could not place; an empty or null result means all
			// were used.
			parentChildLinkRelList = buildCsvParentLinkRelTree(pubContext, pubSpecObj, rootNode, parentChildLinkRelList, userRepoTypeInd, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		
		// Leftover links are logged, not thrown. For example, leftovers "a" and "b" give "Warning:
		// Links not used in mapping: a,b".
		if (parentChildLinkRelList != null && parentChildLinkRelList.size() != 0) {
			String links = null;
			Iterator<BpubCmRepLinkrel> linkRelIter = parentChildLinkRelList.iterator();
			while (linkRelIter.hasNext()) {
				BpubCmRepLinkrel pubCmRepLinkrel = (BpubCmRepLinkrel) linkRelIter.next();
				if (links == null) {
					links = pubCmRepLinkrel.getShortName();
				} else {
					links = links + "," + pubCmRepLinkrel.getShortName();
				}
			}
			writeLog(logFileWriter, "Warning: Links not used in mapping: " + links);
		}
	
		
		// Set up the extended link relationships.
		Iterator<BpubCmRepLinkrel> iter = extendedLinkRelList.iterator();
		while (iter.hasNext()) {
			BpubCmRepLinkrel extendedRepLinkrel = (BpubCmRepLinkrel) iter.next();
			BlinkRelationship extLink = extendedRepLinkrel.getBlinkRelationship();
			if (extLink != null && extLink.getBmasterRepository() != null && extLink.getBmasterRepository().getRepositoryId() != null) {
				// With addNodeToParent the match is searched through parent link nodes; otherwise
				// only along the child chain from the root.
				if (addNodeToParent) {
					addExtendedLinkToParentNodes(pubContext, rootNode, extendedRepLinkrel, userRepoTypeInd, linkTokenHash, bsession, logFileWriter);
				} else {
					PubRepLinkrelNode pubRepLinkrelNode = rootNode;
					while (pubRepLinkrelNode != null) {						
						BpubCmRepLinkrel childRepLinkrel = pubRepLinkrelNode.getPubCmRepLinkrel();
						BlinkRelationship childLink = childRepLinkrel.getBlinkRelationship();
						BmasterRepository gChildRepo = getChildRepo(childLink);
						if (gChildRepo != null && gChildRepo.getRepositoryId() != null
								&& gChildRepo.getRepositoryId().intValue() == extLink.getBmasterRepository().getRepositoryId().intValue()) {
							// This is an extended link relationship
							PubRepLinkrelNode extNode = createNewPubRepLinkrelNode(extendedRepLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							pubRepLinkrelNode.getExtenedLinkNodeList().add(extNode);
							// Each extended link is attached to the first matching node only. If
							// no node matches, the link is silently dropped.
							break;
						}
							
						pubRepLinkrelNode = pubRepLinkrelNode.getChildNode();
					}
				}
			}
		}
		
		// Set up the accessory link relationships.
		iter = accessoryLinkRelList.iterator();
		while (iter.hasNext()) {
			BpubCmRepLinkrel accessoryLinkrel = (BpubCmRepLinkrel) iter.next();
			BlinkRelationship accLink = accessoryLinkrel.getBlinkRelationship();
			if (accLink != null && accLink.getBmasterRepository() != null && accLink.getBmasterRepository().getRepositoryId() != null) {
				PubRepLinkrelNode pubRepLinkrelNode = rootNode;
				while (pubRepLinkrelNode != null) {				
					BpubCmRepLinkrel childRepLinkrel = pubRepLinkrelNode.getPubCmRepLinkrel();
					BlinkRelationship childLink = childRepLinkrel.getBlinkRelationship();
					BmasterRepository gChildRepo = getChildRepo(childLink);
					// An accessory link is attached where the node's child repository is the
					// link's source repository. A missing reverse link throws instead of skipping.
					if (gChildRepo != null && gChildRepo.getRepositoryId() != null 
							&& gChildRepo.getRepositoryId().intValue() == accLink.getBmasterRepository().getRepositoryId().intValue()) {
						// create complimentary relationships for accessory link
						BlinkRelationship accReverseLink = getReverseAccessoryLink(accessoryLinkrel.getBlinkRelationship(), relationshipList, bsession);
						if (accReverseLink != null) {
							// This is an accessory link relationship
							 PubRepLinkrelNode accessoryLinkNode = createNewPubRepLinkrelNode(accessoryLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 pubRepLinkrelNode.getAccessoryLinkNodeList().add(accessoryLinkNode);
							 BpubCmRepLinkrel reverseAccLinkrel = new BpubCmRepLinkrel();
							 reverseAccLinkrel.setBlinkRelationship(accReverseLink);
							 PubRepLinkrelNode reverseAccessoryLinkNode = createNewPubRepLinkrelNode(reverseAccLinkrel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
							 accessoryLinkNode.setReverseAccessoryLinkNode(reverseAccessoryLinkNode);
						} else {
							throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.accessory.reverse.link", bsession),
									gChildRepo.getName(),
									childLink.getBmasterRepository().getName()));
						}
						// Stops after the first matching node, whether the link was attached or an
						// exception was thrown.
						break;
					}							
					pubRepLinkrelNode = pubRepLinkrelNode.getChildNode();
				}
			}
		}
	}
	
	/**
	 * Depth-first search over the parent link nodes. The first node whose linked repository is the
	 * extension's source repository gets the extended node, and true stops the search. Null
	 * pubSpecObj and damInfo are passed for the new node.
	 */
	private boolean addExtendedLinkToParentNodes(BpubContext pubContext, PubRepLinkrelNode node, BpubCmRepLinkrel extendedRepLinkrel, Long userRepoTypeInd, HashMap<Long, Long> linkTokenHash, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		
		if (node == null) {
			return false;
		}
		BlinkRelationship extLink = extendedRepLinkrel.getBlinkRelationship();
		MasterRepositoryObject repo = node.getLinkedRepoInMap();
		
		boolean b1 = (repo != null && repo.getMasterRepository() != null && repo.getMasterRepository().getRepositoryId() != null);
		// b1 guards the null checks; b2 is evaluated only when they hold.
		boolean b2 = b1 && (repo.getMasterRepository().getRepositoryId().intValue() == extLink.getBmasterRepository().getRepositoryId().intValue());
		
		if (b2) {
			// add extended link to the node
			PubRepLinkrelNode extNode = createNewPubRepLinkrelNode(extendedRepLinkrel, null, false, pubContext, null, userRepoTypeInd, null, linkTokenHash, bsession, logFileWriter);
			node.getExtenedLinkNodeList().add(extNode);
			return true;
		} else {
			if (node.getParentLinkNodeList() != null) {
				Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode linkedNode = iter.next();
					if (addExtendedLinkToParentNodes(pubContext, linkedNode, extendedRepLinkrel, userRepoTypeInd, linkTokenHash, bsession, logFileWriter)) {
						return true;
					} 
				}
			}
		} 
		return false;
	}
	
	// Attaches the link relationships stored under the node's uuid to the node,
	// then continues with its child node and its parent link nodes
	private void linkNodesUsingUUID(PubRepLinkrelNode node, HashMap<String, ArrayList<BpubCmRepLinkrel>> linkRelHash,
			ArrayList<BpubCmRepLinkrel> extraLinkRelList, BpubContext pubContext, PubSpecObj pubSpecObj,
			Long userRepoTypeInd, boolean addNodeToParent, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		
		if (node == null || linkRelHash == null || linkRelHash.size() == 0) {
			return;
		}
		
		if (node.getPubCmRepLinkrel() == null || node.getPubCmRepLinkrel().getUuid() == null) {
			return;
		}
		
		ArrayList<BpubCmRepLinkrel> linkRelList = linkRelHash.get( node.getPubCmRepLinkrel().getUuid());
		if (linkRelList != null) {
			Iterator<BpubCmRepLinkrel> iter = linkRelList.iterator();
			while (iter.hasNext()) {
				BpubCmRepLinkrel linkRel = (BpubCmRepLinkrel) iter.next();
				BlinkRelationship linkRelationship = linkRel.getBlinkRelationship();
				// The node must have a linked repository, or this throws.
				Long curRepoId = node.getLinkedRepoInMap().getMasterRepository().getRepositoryId();
				if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == curRepoId.intValue()) {
					// The link relationship starts at the repository of this node
					if (node.getChildNode() != null) {
						// The node already has a child node
						extraLinkRelList.add(linkRel);
						continue;
					}
					PubRepLinkrelNode newNode = createNewPubRepLinkrelNode(linkRel, null, false, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					if (addNodeToParent) {
						node.getParentLinkNodeList().add(newNode);
					} else {
						newNode.setParentNode(node);
						node.setChildNode(newNode);
					}
				} else {
					// A link starting from another repository becomes a parent link node, created
					// with the flag true.
					PubRepLinkrelNode newNode = createNewPubRepLinkrelNode(linkRel, null, true, pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					node.getParentLinkNodeList().add(newNode);
				}
			}
		}
		
		// The uuid entry is removed once handled, so each uuid is processed at most once. An empty
		// map also ends the recursion early.
		linkRelHash.remove(node.getPubCmRepLinkrel().getUuid());
		
		// The child chain is walked before the parent link nodes, so child-side links claim their
		// uuids first.
		linkNodesUsingUUID(node.getChildNode(), linkRelHash, extraLinkRelList, pubContext, pubSpecObj, userRepoTypeInd, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		if (linkRelHash.size() == 0) {
			return;
		}
		ArrayList<PubRepLinkrelNode> parentList = node.getParentLinkNodeList();
		if (parentList == null || parentList.size() == 0) {
			return;
		}
		Iterator<PubRepLinkrelNode> iter = parentList.iterator();
		while (iter.hasNext()) {
			PubRepLinkrelNode parent = iter.next();
			linkNodesUsingUUID(parent, linkRelHash, extraLinkRelList, pubContext, pubSpecObj, userRepoTypeInd, addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
		}
		
	}
}
