/*
 * Writes a publication as an XML loader document. publishData first builds a tree of link nodes
 * from the publication context's map of the root repository. It then opens the output, writes the
 * XML prolog, the loader root, a header and an items element, and takes root items from one of
 * three sources: an input file, a code set hierarchy, or saved sets. Each root item is written
 * with its attributes, associated groups, dynamic attributes, images and linked child items,
 * recursing down the tree. The methods share the inherited pubOutput (a file writer or a caller's
 * buffer) and repLinkRelInfoHash, which maps each link short name to the items fetched for the
 * current root item. Closing tags are written and the file closed in publishData's finally block.
 */
package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogPublishXmlCustom;
import com.mitevan.epim.shared.catalog.ItemFromEnableFile;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubImageObj;
import com.mitevan.epim.shared.catalog.PubItemInfoObj;
import com.mitevan.epim.shared.catalog.PubOutput;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webservice.EnableTreeNode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

import org.hibernate.Session;

public class Custom2CatalogPublishXml extends CatalogPublishXmlCustom {

	/**
	 * Cache of dynamic attribute format attributes, keyed by control attribute value and then by
	 * field name. outputXmlItemData fills it for the association held in dynamicAttrAssoc and
	 * reloads it when a node with a different association is written.
	 */
	protected HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
	/**
	 * The dynamic association the cache above was loaded for. It is compared by reference, not
	 * with equals.
	 */
	private Object dynamicAttrAssoc = null;
	/**
	 * Prefix of primary key tags. outputItemPk appends the key position and the link short name,
	 * for example pk1this.
	 */
	protected String XML_TAG_PK = "pk";
	/**
	 * Tag holding the zero-based index of each repeated associated group element.
	 */
	protected String XML_TAG_SEQUENCE_PIM = "sequencePim";
	/**
	 * Wraps the code tree written from an input file. The saved set path writes its tree without
	 * this wrapper.
	 */
	protected String XML_TAG_PRINT_HIERARCHY = "printHierarchy";
	
	/**
	 * Element for one image in lower-level image output. It is also appended to the short name to
	 * form the image root tag.
	 */
	protected final String OUTPUT_TAG_IMAGE_NAME = "image";
	protected final String OUTPUT_TAG_IMAGE_FILENAME = "file";
	protected final String OUTPUT_TAG_IMAGE_CAPTION = "caption";
	protected final String OUTPUT_TAG_IMAGE_CONTEXT = "context";
	protected final String OUTPUT_TAG_IMAGE_PRIORITY = "priority";
	/**
	 * A single space written in place of a missing or empty value. After this substitution, length
	 * checks see length 1, not 0.
	 */
	protected final String OUTPUT_VALUE_NULL = " ";

	@Override
	public PubOutput getPubOutput() {
		return pubOutput;
	}

	/**
	 * pubOutput is replaced by initXmlFile on every run, so this setter only matters before that
	 * call.
	 */
	@Override
	protected void setPubOutput(PubOutput pubOutput) {
		this.pubOutput = pubOutput;
	}

	
	/**
	 * Builds the hierarchy of publication output as a tree of link nodes.
	 */
	protected PubRepLinkrelNode setupPubRepLinkrelNodeInXml(BpubContext pubContext, MasterDetailObject masterRepositoryObj, PubSpecObj pubSpecObj, 
			Long userRepoTypeInd, PubDamInfo damInfo, Session session) throws Exception {
		// The main repository's id is the key used below to pick this context's map rep.
		BmasterRepository mainMasterRepository = masterRepositoryObj.getMasterRepository();
		//Populate root savedSets 
		HashMap<Long, ArrayList<BsavedSet>> savedSetHash = new HashMap<Long, ArrayList<BsavedSet>>();
		// pubUtil fills this hash with saved set lists keyed by Long. The lists are scanned below
		// for temporary sets and are passed to setRepLinkrelInfoObj and to buildLinkRelTree.
		pubUtil.setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd, bsession, logFileWriter);
		
		// Find the map rep of the main repository
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		BpubContextMapRep pubContextMapRep = null;
		// The loop stops at the first map rep with a matching repository id. If nothing matches,
		// pubContextMapRep still holds the last map rep looked at, so only the found flag tells a
		// match from a miss.
		boolean found = false;
		while (iter.hasNext()) {
			pubContextMapRep = iter.next();
			// Ids are compared as int values, so two Long objects with equal values match.
			if (pubContextMapRep.getBmasterRepository().getRepositoryId().intValue() == mainMasterRepository.getRepositoryId().intValue()) {
				found = true;
				break;
			}
		}
		// A context that is not mapped to the main repository stops the publish before any output
		// is opened.
		if (!found || pubContextMapRep == null) {
			throw new Exception("Publication context " + pubContext.getName() + " is not mapped to repository " + mainMasterRepository.getName());
		}
		
		
		logger.log(Level.INFO, "get child repo of the relationships ");
		// Each link of the map rep gets a fully loaded relationship from rlf_. This mutates the
		// context's own link objects, so the later placement and accessory checks read complete
		// data.
		Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
		while (linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
			BlinkRelationship linkRelationship = rlf_.getLinkRelationship(pubCmRepLinkrel.getBlinkRelationship().getLinkRelationshipId(), true, bsession);
			pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
		}
		
		//replace the map rep to link rel object
		BpubCmRepLinkrel mainCmRepLinkrel = new BpubCmRepLinkrel();
		// Synthetic link for the root, named "this". The name is the root's key in
		// repLinkRelInfoHash and is tested in outputItemData and in both image writers.
		mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
		mainCmRepLinkrel.setShortName("this");
		mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
		// Copying the map rep's uuid matters: buildLinkRelTree places all links by uuid when the
		// root uuid is non-null, and by repository otherwise.
		mainCmRepLinkrel.setUuid(pubContextMapRep.getUuid());
		mainCmRepLinkrel.setDynControlAttrList(pubContextMapRep.getDynControlAttrList());
		mainCmRepLinkrel.setDynAttrCnt(pubContextMapRep.getDynAttrCnt());
		
		// Each node creation gets a new token hash. Nothing kept in this class reads it
		// afterwards.
		HashMap<Long, Long> linkTokenHash= new HashMap<Long, Long>();
		// The root is created with the main repository object and isParent false, so it always
		// writes its own element tags.
		PubRepLinkrelNode rootNode = pubUtil.createNewPubRepLinkrelNode(mainCmRepLinkrel, masterRepositoryObj, false, pubContext, pubSpecObj, 
				userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
		//add PK to xmlAttrSet for the repository
		MasterRepositoryObject repoObj = rootNode.getLinkedRepoInMap();
		// The repository's primary key format attributes go into the root's format attribute hash.
		// The hash is keyed by format attribute id, so a key attribute added twice is kept once,
		// and the hash is created only when first needed.
		if (repoObj != null) {
			HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
			if (pkFmtAttrMap != null) {
				Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values().iterator();
				while (fmtIter.hasNext()) {
					BformatAttr fmtAttr = fmtIter.next();
					HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();
					if (xmlFmtAttrSet == null) {
						xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
						rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
					}
					xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
				}
			}
		}
		// set temporary saved set
		Iterator<ArrayList<BsavedSet>> iter2 = savedSetHash.values().iterator();
		// Null lists are skipped. Only sets with temporaryInd equal to 1 are recorded on the root
		// node.
		while (iter2.hasNext()) {
			ArrayList<BsavedSet> savedSetList = iter2.next();
			if (savedSetList == null) {
				continue;
			}
			Iterator<BsavedSet> sIter = savedSetList.iterator();
			while (sIter.hasNext()) {
				BsavedSet savedSet = sIter.next();
				// A null temporaryInd counts as not temporary.
				if (savedSet.getTemporaryInd() != null && savedSet.getTemporaryInd().intValue() == 1) {
					rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
				}
			}
		}
		
		// set up the info object of the node
		pubUtil.setRepLinkrelInfoObj(rootNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);

		// loop the pubContextMapRep's linkRel set to process child in multi-level structure
		rootNode.setLinkedRepoInMap(masterRepositoryObj);
		//BUILD TREE HERE
		Set<BpubCmRepLinkrel> linkRelLeft = buildLinkRelTree(rootNode, pubContextMapRep.getBpubCmRepLinkrels(), pubContext, masterRepositoryObj, pubSpecObj, 
				savedSetHash, userRepoTypeInd, damInfo, session);
		// buildLinkRelTree returns null when every link was placed, or the links it could not
		// attach. Their short names are joined with commas, for example "a,b", and written as a
		// warning to both logs, and the publish continues without them.
		if (linkRelLeft != null && linkRelLeft.size() != 0) {
			String links = null;
			Iterator<BpubCmRepLinkrel> linkLeftIter = linkRelLeft.iterator();
			while (linkLeftIter.hasNext()) {
				BpubCmRepLinkrel pubCmRepLinkrel = linkLeftIter.next();
				if (links == null) {
					links = pubCmRepLinkrel.getShortName();
				} else {
					links = links + "," + pubCmRepLinkrel.getShortName();
				}
			}
			pubUtil.writeLog(logFileWriter, "Wanning: Links not used in mapping: " + links);
			logger.log(Level.INFO, "Wanning: Links not used in mapping: " + links);
		}
		
		logger.log(Level.INFO, "set RepLinkrelInfoObj in the hash");
		// The root is returned even when some links were left out of the tree.
		return rootNode;
	}
	
	/**
	 * Places one link by repository, depth first. If rdf_ finds a repository for the link relative
	 * to curNode's repository, the link becomes a new child of curNode. Otherwise each existing
	 * child is tried in list order, and the search stops at the first subtree that accepts it.
	 * Returns true when placed, and false on null input or when no node accepts. buildLinkRelTree
	 * uses this when the root has no uuid.
	 */
	protected boolean addNodeToTree(PubRepLinkrelNode curNode, BpubCmRepLinkrel linkrelToAdd, List<BlinkRelationship> relationshipList, BpubContext pubContext, 
			PubSpecObj pubSpecObj, HashMap<Long, ArrayList<BsavedSet>> savedSetHash, Long userRepoTypeInd, PubDamInfo damInfo, Session session) throws Exception {
		boolean found = false;
		if (curNode == null || linkrelToAdd == null) {
			return false;
		} 
		
		// find parent
		BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
		// A non-null result is taken as the sign that curNode is where this link attaches; null
		// sends the search down to the children.
		MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepoInMap(), bsession);
		if (repo != null) {
			ArrayList<PubRepLinkrelNode> nodeList = curNode.getParentLinkNodeList();
			// The child list is created on first use, so a node can reach this point without one.
			if (nodeList == null) {
				nodeList = new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			// find out if the repository is the parent in the link?
			boolean isParent = false;
			// The flag is passed into node creation and marks the new node's repository as the
			// parent side of the link.
			if (rdf_.isParentRepoInLink(linkRelationship, repo)) {
				isParent = true;
			}
			HashMap<Long, Long> linkTokenHash = new HashMap<Long, Long>();
			// The new node is built with no repository object of its own;
			// createNewPubRepLinkrelNode works from the link.
			PubRepLinkrelNode newNode = pubUtil.createNewPubRepLinkrelNode(linkrelToAdd, null, isParent, pubContext, 
					pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
			// set up the info object of the node
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
			//add PK to xmlAttrSet for the repository
			MasterRepositoryObject repoObj = newNode.getLinkedRepoInMap();
			// Same key handling as for the root: primary key format attributes of the linked
			// repository join the node's format attribute hash, keyed by id.
			if (repoObj != null) {
				HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
				if (pkFmtAttrMap != null) {
					Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values().iterator();
					while (fmtIter.hasNext()) {
						BformatAttr fmtAttr = fmtIter.next();
						HashMap<Long, BformatAttr> xmlFmtAttrSet = newNode.getPubXmlAttrFormatAttrHash();
						if (xmlFmtAttrSet == null) {
							xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
							newNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
						}
						xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
				}
			}
			// Children are appended in the order links are placed, and outputItemData writes
			// linked groups in that same order.
			nodeList.add(newNode);
			// accessory link of the current repository
			if ("2".equals(linkRelationship.getSubTypeCode()) && 
					linkRelationship.getBmasterRepository().getRepositoryId().intValue() == curNode.getLinkedRepoInMap().getMasterRepository().getRepositoryId().intValue()) {
				// handle accessory
				BlinkRelationship accReverseLink = pubUtil.getReverseAccessoryLink(linkRelationship, relationshipList, bsession);
				// Sub type "2" on a link whose repository is the current node's repository marks
				// an accessory link. It needs a reverse link from relationshipList; if there is
				// none, the publish fails with a localized message naming both repositories.
				if (accReverseLink == null) {
					BmasterRepository gChildRepo = pubUtil.getChildRepo(linkrelToAdd.getBlinkRelationship());
					throw new Exception (MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.accessory.reverse.link", bsession), gChildRepo.getName(), linkrelToAdd.getBlinkRelationship().getBmasterRepository().getName()));
				}
				
				// Synthetic child for the accessory items, named after the link plus "_item" (for
				// example "acc" becomes "acc_item") and using the reverse link.
				BpubCmRepLinkrel accPubCmRepLinkrel = new BpubCmRepLinkrel();
				accPubCmRepLinkrel.setShortName(linkrelToAdd.getShortName() + "_item");
				accPubCmRepLinkrel.setBlinkRelationship(accReverseLink);
				HashMap<Long, Long> linkTokenHash1 = new HashMap<Long, Long>();
				PubRepLinkrelNode accItemNode = pubUtil.createNewPubRepLinkrelNode(accPubCmRepLinkrel, null, false, pubContext, pubSpecObj, 
						userRepoTypeInd, damInfo, linkTokenHash1, bsession, logFileWriter);
				ArrayList<PubRepLinkrelNode> accNodeList = new ArrayList<PubRepLinkrelNode>();
				accNodeList.add(accItemNode);
				// This replaces the new node's child list, so the accessory node has exactly one
				// child.
				newNode.setParentLinkNodeList(accNodeList);
				// using the attr list from parent
				accItemNode.setPubXmlAttrHash(curNode.getPubXmlAttrHash());
				// The accessory item node shares the parent's attribute maps (the same map
				// objects), so accessory items are written with the parent's attribute list.
				accItemNode.setPubXmlAttrFNameHash(curNode.getPubXmlAttrFNameHash());

				// set up the info object of the node
				pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
				logger.log(Level.INFO, "Link '" + linkrelToAdd.getShortName() + "' is a accessory link of main repo. Reverse link is " 
						+ accReverseLink.getName());
			}
			return true;
		} else {
			// curNode is not the attach point here, so the search continues in its children.
			List<PubRepLinkrelNode> children = (List<PubRepLinkrelNode>)curNode.getParentLinkNodeList();
			// A node with no children is a dead end for this link.
			if (children.size() == 0) {
				return false;
			}
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {
				PubRepLinkrelNode child = it.next();
				found = addNodeToTree(child, linkrelToAdd, relationshipList, pubContext, pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, session);
				if (found) {
					break;
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Places one link by uuid. The attach point is the node whose link uuid equals the new link's
	 * previous uuid; otherwise children are searched depth first until one accepts. Unlike
	 * addNodeToTree, no primary key format attributes are added and accessory links get no extra
	 * node. Returns false on null input or when no node matches.
	 */
	protected boolean addNodeToTreeUsingUuid(PubRepLinkrelNode curNode, BpubCmRepLinkrel linkrelToAdd, List<BlinkRelationship> relationshipList, BpubContext pubContext, 
			PubSpecObj pubSpecObj, HashMap<Long, ArrayList<BsavedSet>> savedSetHash, Long userRepoTypeInd, PubDamInfo damInfo, Session session) throws Exception {
		boolean found = false;
		if (curNode == null || linkrelToAdd == null) {
			return false;
		} 
		
		// equals is called on the node's own uuid. This path is only taken when the root uuid is
		// non-null, and every node below must carry a uuid as well.
		if (curNode.getPubCmRepLinkrel().getUuid().equals(linkrelToAdd.getPrevUuid())) {
			// found parent
			ArrayList<PubRepLinkrelNode> nodeList = curNode.getParentLinkNodeList();
			if (nodeList == null) {
				nodeList = new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			// find out if the repository is the parent in the link?
			boolean isParent = false;
			BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
			// The repository is only used to decide the isParent flag for the new node.
			MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepoInMap(), bsession);
			if (rdf_.isParentRepoInLink(linkRelationship, repo)) {
				isParent = true;
			}
			HashMap<Long, Long> linkTokenHash = new HashMap<Long, Long>();
			PubRepLinkrelNode newNode = pubUtil.createNewPubRepLinkrelNode(linkrelToAdd, null, isParent, pubContext, 
					pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
			// set up the info object of the node
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
			// The child is appended after its info object is set up.
			nodeList.add(newNode);
			found = true;
		} else {
			// No match here, so each child subtree is tried in turn.
			List<PubRepLinkrelNode> children = (List<PubRepLinkrelNode>)curNode.getParentLinkNodeList();
			if (children.size() == 0) {
				return false;
			}
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {
				PubRepLinkrelNode child = it.next();
				found = addNodeToTreeUsingUuid(child, linkrelToAdd, relationshipList, pubContext, pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, session);
				if (found) {
					break;
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Builds the tree by repeated passes. Links whose attach point is not yet in the tree fail in
	 * one pass and are retried in the next pass, which holds only the leftovers. Example: with
	 * links A (under the root) and B (under A) met in the order B then A, pass 1 places A and
	 * leaves B, and pass 2 places B and returns null. Returns null when all links are placed, or
	 * the leftover set when a whole pass places nothing.
	 */
	protected Set<BpubCmRepLinkrel> buildLinkRelTree(PubRepLinkrelNode rootNode, Set<BpubCmRepLinkrel> linkRelList, BpubContext pubContext, 
			MasterRepositoryObject masterRepositoryObj, PubSpecObj pubSpecObj, HashMap<Long, ArrayList<BsavedSet>> savedSetHash, Long userRepoTypeInd, PubDamInfo damInfo, Session session) throws Exception {
		// The relationship list is loaded once and passed down for accessory reverse-link lookups.
		List<BlinkRelationship> relationshipList = rlf_.getLinkRelationshipList(false, bsession);	
		// With nothing to place, the input itself is returned. The caller treats null or empty as
		// "all placed".
		if (rootNode == null || linkRelList == null || linkRelList.size() == 0) {
			return linkRelList;
		} else {
			Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
			// The first pass walks the caller's set; later passes walk the HashSet of leftovers,
			// whose order is not defined.
			Set<BpubCmRepLinkrel> ListToProcess = linkRelList;
			// repeat until all links are placed or no more progress is made
			while (true)	{
				Iterator<BpubCmRepLinkrel> iter = ListToProcess.iterator();
				while (iter.hasNext()) {
					BpubCmRepLinkrel pubCmRepLinkrel = iter.next();
					boolean found = true;
					// The root's uuid picks the placement rule for every link of the run.
					if (rootNode.getPubCmRepLinkrel().getUuid() == null) {
						found = addNodeToTree(rootNode, pubCmRepLinkrel, relationshipList, pubContext, pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, session);
					} else {
						found = addNodeToTreeUsingUuid(rootNode, pubCmRepLinkrel, relationshipList, pubContext, pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, session);
					}
					// A link that fails is kept for the next pass.
					if (!found) {
						linkRelLeft.add(pubCmRepLinkrel);
					}
				}

				// Every link is placed.
				if (linkRelLeft.size() == 0) {
					return null;
				}
				// Equal sizes mean this pass placed nothing. Further passes would change nothing,
				// so the loop ends with the leftovers.
				if (linkRelLeft.size() == ListToProcess.size()) {
					return linkRelLeft;
				}
				// Only the failures are retried, against a tree that now holds this pass's
				// placements.
				ListToProcess = linkRelLeft;
				linkRelLeft = new HashSet<BpubCmRepLinkrel>();
			}
		}
	}
	
	
	/**
	 * Opens the output and writes everything before the first item: prolog, loader root, header
	 * and the items element. The encoding is the spec's own, else the config key
	 * publish.output.encoding, else PubUtil.defaultOutputEncoding when none is given or the name
	 * is rejected. Job runs write to a .xml file in the zip directory; other runs append to
	 * outputBuf. Any failure is rethrown as a plain Exception that keeps only the message.
	 */
	protected PubOutput initXmlFile(PubSpecObj pubSpecObj, String publishFileName, String fullPathDirToZip, Bpublication publication, StringBuffer outputBuf) throws Exception {
		logger.log(Level.INFO, "Enter");
		// writeXml reads this field, so it must be replaced before the header is written.
		pubOutput = new PubOutput();
		try {
			// No separator is added, so fullPathDirToZip must already end with one. For example,
			// "/out/" with "cat1" gives "/out/cat1.xml".
			String publishFileFullPath = (fullPathDirToZip + publishFileName) + ".xml";
			logger.log(Level.FINE, "Creating output file " + publishFileFullPath);
			
			// An empty spec encoding falls through to the configured one.
			String outputEncoding = pubSpecObj.getOutputEncoding();
			if (outputEncoding == null || outputEncoding.length() == 0) {
				outputEncoding = env.getConfig("publish.output.encoding");
			}
			Charset charset = null;
			// The empty branch leaves charset null, which sends control to the default below.
			if (outputEncoding == null || outputEncoding.trim().length() == 0) {
			} else {
				// Charset.forName throws for illegal or unsupported names. The error is logged as
				// severe and charset stays null, so the default is used.
				try {
					charset = Charset.forName(outputEncoding);
					pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
				} catch (Exception e) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), outputEncoding));
				}
			}
			// The warning goes to the job log only when a name was given and rejected; a missing
			// name changes to the default without one.
			if (charset == null) {
				if (outputEncoding == null || outputEncoding.trim().length() == 0) {
				} else {
					pubUtil.writeLog(logFileWriter, "publish.output.encoding is not defined or invalid.  Output file is in " + PubUtil.defaultOutputEncoding + " encoding");
				}
				// outputEncoding is replaced too, so the prolog declares the encoding the writer
				// actually uses.
				outputEncoding = PubUtil.defaultOutputEncoding;
				charset = Charset.forName(outputEncoding);
				pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
			}
			if (outputEncoding != null && !outputEncoding.equalsIgnoreCase("UTF-16BE") && outputEncoding.equalsIgnoreCase("UTF-16LE")) {
			}

			// A job gets a file writer using the charset; otherwise text goes to the caller's
			// buffer and no charset is applied.
			if (pubSpecObj.isJob()) {
				OutputStream outputStream = new FileOutputStream(publishFileFullPath);
				Writer xmlWriter = new OutputStreamWriter(outputStream, charset);
				pubOutput.setDataWriter(xmlWriter);
				pubOutput.setFileNameFullPath(publishFileFullPath);
			} else {
				// In buffer mode there is no writer, so flushXml does nothing and publishData
				// closes no file.
				pubOutput.setOutputBuf(outputBuf);
			}
			// The prolog must come first, then the loader root, and the header must sit between
			// the root and the items element.
			writeXml("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXml("<loader xmlns=\"urn:urn:com.digitalriver.bulkloader\">");
			outputHeaderSection();
			writeXml("<items>");

			// The publication record is stored only when it has no id yet, so a stored publication
			// is not saved again.
			if (publication != null && publication.getPublicationId() == null) {
				pubf_.storePublication(publication, bsession);
			} 
		} catch (Exception ex) {
			// Only the message of the original failure is kept in the new Exception.
			throw new Exception("Error creating output file:" + ex.getMessage());
		}
		return pubOutput;
	}
	
	
	/**
	 * Writes the loader header. When a repository named "Loader" exists and has an item, the first
	 * item is used: each format attribute becomes an element named after the attribute, holding
	 * the item's F_<id> value. The order comes from the first user preference's display
	 * attributes, sorted by sequence number, followed by the unsequenced ones. Without that
	 * repository or item, a fixed set of default header elements is written.
	 */
	protected void outputHeaderSection() throws Exception {
		// find the Loader repository. User prefs give the order of fields
		BmasterRepository loaderRepo = rf_.getMasterRepository("Loader", bsession);
		CustomRepositoryItem item = null;
		// The item list is read only when the repository exists; an empty list leaves item null
		// and selects the default header.
		if (loaderRepo != null) {
			// only the first item of the repository is used
			MasterRepositoryObject loaderRepooObj = rf_.getMasterRepository(loaderRepo.getRepositoryId(), bsession);
			CustomRepositoryItemList itemList = rdf_.getItemList(loaderRepooObj, null, null, 
					null, false, null, null, false, 0, 1, bsession);
			// Only the first returned item feeds the header.
			if (itemList != null && itemList.getItems() != null && itemList.getItems().size() !=0) {
				item = (CustomRepositoryItem)itemList.getItems().get(0);
			}
		}
		// Both checks are needed, since item can only be set when loaderRepo exists.
		if (item != null && loaderRepo != null) {
			BuserPreference userPref = null;
			// Only the first preference in the list is used.
			List<BuserPreference>  userPrefList = upf_.getRepoUserPrefList(loaderRepo.getMasterRepositoryId(), null, bsession);
			if (userPrefList != null && userPrefList.size() != 0) {
				userPref = userPrefList.get(0);
			}
			// The preference is reloaded by its id before its display attributes are read.
			if (userPref != null && userPref.getUserPreferenceId() != null) {
				userPref = upf_.getUserPreference(userPref.getUserPreferenceId(), bsession);
			}
			// The TreeMap sorts by sequence number ascending. Two display attributes with the same
			// number collide, and the later put replaces the earlier, so only one of them is
			// written.
			TreeMap<Long, BaseValueObject> orderedAttr = new TreeMap<Long, BaseValueObject>();
			ArrayList<BaseValueObject> noOrderAttr = new ArrayList<BaseValueObject>();
			// With no preference, every format attribute of the Loader profile is written, in the
			// HashMap's value order, which is not defined.
			if (userPref == null) {
				// The attributes come from the Loader repository's profile, keyed by format
				// attribute id.
				HashMap<Long, BformatAttr> formatAttrHash = fmtAttrManager.getFormatAttrIdMap(loaderRepo.getBprofile().getProfileId(), bsession);
				for (Iterator<BformatAttr> iter = formatAttrHash.values().iterator(); iter.hasNext();) {
					BformatAttr formatAttr = iter.next();
					noOrderAttr.add(formatAttr);
				}
			} else {
				Set<BuserPrefDisplayAttr> dispAttrSet = userPref.getBuserPrefDisplayAttrs();
				if (dispAttrSet != null) {
					for (Iterator<BuserPrefDisplayAttr> iter = dispAttrSet.iterator(); iter.hasNext();) {
						BuserPrefDisplayAttr dispAttr = iter.next();
						// A display attribute without a sequence number goes to the unordered
						// list, written after all the numbered ones.
						if (dispAttr.getSeqNum() != null) {
							orderedAttr.put(dispAttr.getSeqNum(), dispAttr);
						} else {
							noOrderAttr.add(dispAttr);
						}
					}
				}
			}
			// Only display attributes are put into orderedAttr, so the cast holds.
			for (Iterator<BaseValueObject> iter = orderedAttr.values().iterator(); iter.hasNext();) {
				BuserPrefDisplayAttr dispAttr = (BuserPrefDisplayAttr)iter.next();
				String tag = dispAttr.getBformatAttr().getName();
				CustomFormatAttrValue cfav = item.getItemMap().get("F_" + dispAttr.getBformatAttr().getFormatAttrId());
				// A missing field gives an empty element, not the single-space placeholder used
				// for item data.
				String value = cfav == null ? "" : cfav.getValue();
				writeXml("<" + tag + ">" + value + "</" + tag + ">");
			}
			for (Iterator<BaseValueObject> iter = noOrderAttr.iterator(); iter.hasNext();) {
				// The list holds display attributes or format attributes, depending on the branch
				// above; both are resolved to a format attribute.
				Object obj = (Object)iter.next();
				BformatAttr formatAttr = null;
				if (obj instanceof BuserPrefDisplayAttr) {
					BuserPrefDisplayAttr dispAttr = (BuserPrefDisplayAttr)obj;
					formatAttr = dispAttr.getBformatAttr();
				} else if (obj instanceof BformatAttr) {
					formatAttr = (BformatAttr)obj;
				}
				if (formatAttr != null) {
					String tag = formatAttr.getName();
					CustomFormatAttrValue cfav = item.getItemMap().get("F_" + formatAttr.getFormatAttrId());
					String value = cfav == null ? "" : cfav.getValue();
					writeXml("<" + tag + ">" + value + "</" + tag + ">");
				}
			}
		} else {
			// Fixed header values, written only when no Loader item exists.
			writeXml("<version>6.0</version>");
			writeXml("<loaderType>incremental</loaderType>");
			writeXml("<ownerCompanyID>companyID</ownerCompanyID>");
			writeXml("<catalogID>14309400</catalogID>");
			writeXml("<noOverwriteIfEmpty>true</noOverwriteIfEmpty>");
			writeXml("<noOverwriteExistingCategoryData>true</noOverwriteExistingCategoryData>");
			writeXml("<makeCategoriesViewable>true</makeCategoriesViewable>");
		}
	}
		
	
	/**
	 * Entry point of a publish run. The job is marked and stored, the link tree is built, and
	 * initXmlFile opens the output. Items are then written from the input file when one is named,
	 * else from the publication hierarchy code set when one is set, else from saved sets or a text
	 * search. The finally block closes the items and loader elements and the output file. Returns
	 * the root node, or null when no publication context is given.
	 */
	@Override
	public PubRepLinkrelNode publishData(BpubContext pubContext, MasterDetailObject rootRepositoryObj, BtextSearchConfig pendingDateTextSearchConfig, 
			Bpublication publication, String publishInputFQName, PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName, String fullPathDirToZip, 
			HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd, BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf) throws Exception {
    	// conn and session are never assigned here; they are passed as null into the tree build
    	// and into the source methods.
    	Connection conn = null;				
		Session session = null;				
		logger.log(Level.INFO, "Enter");		

		// The job is stored with status 99 and batch indicator 0 before any other step, even when
		// the context turns out to be null.
		Bjob job = publishHistoryVO.getBjob();
		job.setStatus(Long.valueOf(99L));
		job.setBatchInd(Long.valueOf(0));
		jobsFacade.storeJob(job, bsession);
		
		// A null context returns null after the job update, before any output is opened.
		if (pubContext == null) {
			return null;
		}
		//For each maprepository, build the node matrix in this hash
		repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		// This also fills the new repLinkRelInfoHash, with one entry per link short name plus
		// "this" for the root.
		PubRepLinkrelNode rootNode = setupPubRepLinkrelNodeInXml(pubContext, rootRepositoryObj, pubSpecObj, userRepoTypeInd, damInfo, session);

		// The print hierarchy format attribute joins the root's format attribute hash, next to the
		// primary key attributes.
		if (pubSpecObj.getPrintHierarchyFmtAttr() != null) {
			HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();
			if (xmlFmtAttrSet == null) {
				xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
				rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
			}
			xmlFmtAttrSet.put(pubSpecObj.getPrintHierarchyFmtAttr().getFormatAttrId(), pubSpecObj.getPrintHierarchyFmtAttr());
		}

		// Converted preference of the job. The file and saved set paths pass it to every item
		// fetch.
		BuserPreference convertedUserPref = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
		// Passed to the code set path empty.
		HashMap<?, ?> taxonomyAttrValueHash = new HashMap<Object, Object>();
		
		// Format attribute with special function code 2, or code 25 when there is none.
		// outputXmlItemData writes its values as a category block instead of a plain element.
		BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 2L);
		if (taxonomyNodeAttr == null) {
			taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, 25L);
		}
		
		try {
			// Opened inside the try, so the finally block can write the closing tags and close the
			// file.
			pubOutput = initXmlFile(pubSpecObj, publishFileName, fullPathDirToZip, publication, outputBuf);	
			logger.log(Level.INFO, "Start processing csv file.");
			
			// An input file name takes priority over a hierarchy id, and the saved set path runs
			// only when neither is set.
			if (publishInputFQName != null && publishInputFQName.length() != 0) {
				publishOutputDataFromFile(pubContext, conn, publication, publishInputFQName, pubSpecObj, damInfo, pendingDateTextSearchConfig, 
						rootNode, taxonomyNodeAttr, convertedUserPref, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, userRepoTypeInd, session);
			} else if (pubSpecObj.getPublicationHierarchyId() != null) { //check publication taxonomy
				// This branch runs when the spec has a publication hierarchy id; the code set it
				// walks comes from the root link's info.
				publishOutputDataFromCodeSet(pubContext, damInfo, pendingDateTextSearchConfig, rootNode, taxonomyNodeAttr, 
						taxonomyAttrValueHash, conn, publication, pubSpecObj, 0, publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, session);
			} else {
				// This source also runs the abort check and progress update while it walks the
				// items.
				publishOutputDataFromSavedSet(pubContext, conn, publication, pubSpecObj, damInfo, pendingDateTextSearchConfig, rootNode, taxonomyNodeAttr, convertedUserPref, 
						publicationDeatilItemIdSet, fullPathDirToZip, publishHistoryVO, pubTotal, session);
			}
			
			// Abort status is checked once more after all items. On abort the root is returned,
			// and the finally block still closes the output.
			jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
			if (jobAborted) {
				return rootNode;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			//output close tag
			if (pubOutput != null) {
				// Runs on every exit after the try is entered, including exceptions and abort
				// returns, whenever an output object exists.
				writeXml("</items>");
				writeXml("</loader>");
			}
			// Only job runs have a writer to close; buffer output is left with the caller.
			if (pubOutput != null && pubOutput.getDataWriter() != null) {
				try {
					// A close failure is rethrown as a CatalogException with the original as its
					// cause. It replaces any exception that was already leaving the try.
					pubUtil.closeOutputFile(pubOutput);
				} catch (Exception e) {
					Object vargs[] = new Object[0];
	 				// Empty message arguments for the catalog.error.publish message.
	 				throw new CatalogException("catalog.publish", "catalog.error.publish", vargs, e, bsession);
				}
			}
		} 
		return rootNode;
	}
	

	/**
	 * Publishes the root items found under the code set attached to the root link's info. The walk
	 * starts from the top of the code set, with no current node, and recurses through
	 * processItemInCodeSet.
	 */
	protected void publishOutputDataFromCodeSet(BpubContext pubContext, PubDamInfo damInfo, 
		BtextSearchConfig pendingDateTextSearchConfig, PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, HashMap<?, ?> taxonomyAttrValueHash, Connection conn, 
		Bpublication publication, PubSpecObj pubSpecObj, int taxonomyLevel, HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Session session)
		throws Exception {
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from codeset " + pubSpecObj.getPublicationHierarchyId() + ".");

		// A null context publishes nothing and reports a total of zero.
		if (pubContext == null) {
			pubTotal.setItemTotal(Long.valueOf(0));
			return;
		}
		//Check input file encoding
		try {
			// Only an unsupported default input encoding is handled here: it is logged, and the
			// same exception is rethrown.
			Charset.forName(PubUtil.defaultInputEncoding);
		} catch (UnsupportedCharsetException e) {
			logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), PubUtil.defaultInputEncoding));
			throw e;
		}

		try {
			logger.log(Level.INFO, "Start processing input file.");
			
			// The "this" entry is created during the tree build, so it is present whenever
			// setupPubRepLinkrelNodeInXml has run.
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get("this");
			// The code set to walk comes from the root link node, not from the hierarchy id logged
			// above.
			BcodeSet codeSet = repLinkrelInfoObj.getLinkrelNode().getCodeSet();
			// The level limit is read from the same node and passed on unchanged.
			int maxCodeLevel = repLinkrelInfoObj.getLinkrelNode().getCodeSetLevel();
			LinkedHashSet<EnableTreeNode> codeMap = new LinkedHashSet<EnableTreeNode>();
			MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();
			// The path set starts empty and grows by one code node per level of recursion.
			processItemInCodeSet(masterRepositoryObj, codeSet, null, taxonomyAttrValueHash, pubContext, damInfo, pendingDateTextSearchConfig,
				taxonomyNodeAttr, codeMap, maxCodeLevel, pubSpecObj, rootNode, conn, publication, publicationDeatilItemIdSet, fullPathDirToZip, pubTotal, bsession, session);
			
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * Walks one level of the code set and recurses. Each child with object type 1 is an item: it
	 * is loaded and written through processMainItem, tagged with the current code node's object id
	 * and value. Any other child is a code and is walked recursively with a copy of the path set,
	 * so sibling branches do not share entries. Example: code A holding item 5 and code B. Item 5
	 * is published with A's id and value, and B is walked with the path set {A, B}.
	 */
	protected void processItemInCodeSet(MasterRepositoryObject repository, BcodeSet codeSet, 
			EnableTreeNode codeSetNode, HashMap<?, ?> taxonomyAttrValueHash, BpubContext pubContext, PubDamInfo damInfo, BtextSearchConfig pendingDateTextSearchConfig,
			BformatAttr taxonomyNodeAttr, LinkedHashSet<EnableTreeNode> codeMap, int maxCodeLevel, PubSpecObj pubSpecObj, 
			PubRepLinkrelNode rootNode, Connection conn, 
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, PubTotal pubTotal, Bsession bsession1, Session session) throws Exception {
		String nodeValue = null;
		// On the top-level call codeSetNode is null, so nodeValue stays null and no path entry is
		// added.
		if (codeSetNode != null) {
			nodeValue = codeSetNode.getValue();
			codeMap.add(codeSetNode);
		}
		// Children of the node with value nodeValue are fetched in one segment, sized by
		// PubUtil.MAX_ITEM_NUM_TO_FETCH.
		ArrayList<EnableTreeNode> enableTreeNodeList = rdf_.getEnableTreeSegment(repository, codeSet, nodeValue, 0L, 1L, 0L, PubUtil.MAX_ITEM_NUM_TO_FETCH, true, bsession1);
		// No children ends this branch of the walk.
		if (enableTreeNodeList == null || enableTreeNodeList.size() == 0) {
			return;
		}

		for (Iterator<EnableTreeNode> iter = enableTreeNodeList.iterator(); iter.hasNext();) {	
			EnableTreeNode node = iter.next();
			CustomRepositoryItem mainItem;
			// Object type 1 marks an item; any other type is handled as a code.
			if (node.getObjectType() == 1L) {	//item
				Long itemId = null;
				try {
					// A missing or non-numeric id throws here, and the exception is swallowed so
					// the node is skipped below.
					itemId = Long.valueOf(node.getEpimID());
				} catch (Exception e) {
				}
				// Nodes without a usable item id are skipped silently.
				if (itemId == null) {
					continue;
				}
				// The item is loaded from the same repository the tree segment was read from.
				mainItem = rdf_.getItem(itemId, repository, false, bsession1);
				
				// An item that cannot be loaded is skipped without a log entry.
				if (mainItem == null) {
					continue;
				}
				// Items directly under the top level get a null code set detail id. No hierarchy
				// tags are passed in this path.
				processMainItem(mainItem, rootNode, taxonomyNodeAttr, publication, pendingDateTextSearchConfig, pubContext, pubSpecObj, damInfo, publicationDeatilItemIdSet, 
						(codeSetNode == null ? null : Long.valueOf(codeSetNode.getObjectId())), nodeValue, 
						fullPathDirToZip, pubTotal, null, null, session);
			}
			else	{		// code
				// A new LinkedHashSet copy keeps this branch's path from leaking into the next
				// sibling.
				processItemInCodeSet(repository, codeSet, node, taxonomyAttrValueHash, pubContext, damInfo, pendingDateTextSearchConfig,
						taxonomyNodeAttr, new LinkedHashSet<EnableTreeNode>(codeMap), maxCodeLevel, pubSpecObj, 
						rootNode, conn, publication, publicationDeatilItemIdSet, fullPathDirToZip, pubTotal, bsession1, session);			
			}
		}
	}
	
	
	
	/**
	 * Publishes products listed in an input file. pubUtil parses the file into a print hierarchy
	 * tree, plus prodPKHash mapping each id path to product sort keys and then to products. The
	 * hierarchy is written first. Each product's root item is then found by primary key, fetched
	 * with its linked data and written with SubCategory_ID and Product_Sort tags. Products that
	 * list their own items first load them into a temporary saved set, which the finally block
	 * deletes. An error in one product is counted and logged, and the loop goes on.
	 */
	protected void publishOutputDataFromFile(BpubContext pubContext, Connection conn, 
			Bpublication publication, String publishInputFQName, PubSpecObj pubSpecObj, PubDamInfo damInfo, BtextSearchConfig pendingDateTextSearchConfig, 
			PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, BuserPreference convertedUserPref, 
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Long userRepoTypeInd, Session session) throws Exception {
		// Created on the first product that lists items, reused for all later ones, and deleted in
		// the finally block.
		BsavedSet enableItemSavedSet = null;
		BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
		Long useItemRepoId = null;	//for enable item. use first repository in this saved set
		logger.log(Level.INFO, "Enter");
		pubUtil.writeLog(logFileWriter, "Publish from file " + publishInputFQName + ".");
		try {		
			// Filled by getPrintHierarchyFromFile. The linked maps keep the file order for output.
			LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
			LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash = new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();
			// Returns the depth of the hierarchy read from the file.
			int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(publishInputFQName, printHier, prodPKHash, bsession);
			//get print hierarchy
			outputPrintHierarchyFromFile(printHier, maxCodeLevel, pubSpecObj.isOutputNullAttrValue(), prodPKHash);

			// The hierarchy is already written, so a file with categories but no products still
			// produces them.
			if (prodPKHash == null || prodPKHash.size() == 0) {
				return;
			}
			// Profile and catalog are resolved once per file here, unlike the saved set path,
			// which resolves them per item.
			MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
			Bprofile profile = rootRepo.getMasterRepository().getBprofile();
			// The catalog comes from the root repository profile's format type code and is passed
			// to each item fetch.
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			// Maps link ids to short names for this job; a null job id is passed through when
			// there is no history record.
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
			int checkCount = 0;
			String printHierarchyValueStr = null;
			for (Iterator<String> iter = prodPKHash.keySet().iterator(); iter.hasNext();) {
				String idPath = iter.next();
				LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
				for (Iterator<String> prodIter = prodHash.keySet().iterator();prodIter.hasNext();) {
					// checkCount counts products and resets after each check. With
					// getCheckAbortCount() at 100, the first check runs on product 101, the next
					// on product 202, and so on.
					checkCount++;
					// Each check looks up abort status and updates the processed count shown in
					// the history.
					if (checkCount > pubUtil.getCheckAbortCount()) {
						checkCount = 0;
						jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
						if (jobAborted) {
							return;
						}
						// Only the processed count is updated; the total argument is null.
						pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
					}

					// The product key is read only after the abort check, so an abort leaves that
					// product unread.
					String prodSort = prodIter.next();
					ItemFromEnableFile productFromFile = prodHash.get(prodSort);
					// This class overrides the method with an empty body, so no record state is
					// cleared.
					clearOutputRecordHash();
					BuserPreference userPref = convertedUserPref;
					// replace the items of a temporary saved set with the items of the product from the file
					HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
					if (itemHash != null && itemHash.size() != 0) {	
						// The saved set and its preference are set up once, on the first product
						// that lists items.
						if (convertedUserPrefWithEnableItemSavedSet == null) {
							enableItemSavedSet = pubUtil.createSavedSetWithEnableItem(pubSpecObj, rootNode, userRepoTypeInd, bsession);
							if (enableItemSavedSet.getBsavedSetRepos() != null) {
								Iterator<BsavedSetRepo> repoIter = enableItemSavedSet.getBsavedSetRepos().iterator();
								if (repoIter.hasNext()) {
									BsavedSetRepo savedSetRepo = repoIter.next();
									// Items of the saved set are matched in the first repository
									// listed for it.
									useItemRepoId = savedSetRepo.getBmasterRepository().getRepositoryId();
								}
							}

							// The converted preference is loaded again after the saved set exists,
							// and used for products with item lists.
							convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
						}

						// Only products that list items switch to this preference; others keep the
						// job's preference.
						userPref = convertedUserPrefWithEnableItemSavedSet;
						
						// Each listed item contributes its primary key hash, and the saved set's
						// contents are replaced for every such product.
						Iterator<ItemFromEnableFile> itemIter = itemHash.values().iterator();
						List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long,String>>();
						while (itemIter.hasNext()) {
							ItemFromEnableFile itemFromFile = itemIter.next();
							itemPkLists.add(itemFromFile.getPkHash());
						}

						// The replace runs only when a saved set was created.
						if (enableItemSavedSet != null) {
							savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, bsession);
						}
					}
					// Inserted in order, so SubCategory_ID comes before Product_Sort inside the
					// product element.
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
					printHierTagHash.put("SubCategory_ID", idPath);
					printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

					try {			
						MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
						HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
						// The product's root item is matched by primary key within the root node's
						// saved sets.
						ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap, rootRepoObj.getMasterRepository().getRepositoryId(), 
								rootNode.getSavedSetListAsSavedSet(), bsession);
						// No match is logged with the key string, and the product is skipped.
						if (itemIdList == null || itemIdList.size() == 0) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), rdf_.getPriKeyString(priKeysMap)));
							continue;
						}
						Long mainItemId = itemIdList.get(0);
						// Several matches keep only the first id, so exactly one root item is
						// fetched.
						if (itemIdList.size() > 1) {	// multiple items found
							itemIdList = new ArrayList<Long>();
							itemIdList.add(mainItemId);
						}
						// The fetch uses userPref, which is the saved set variant for products
						// with item lists.
						CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, 
		 		 				null, profile, userPref, true, baseCatalog, null,
		 		 				true, true, bsession);
						ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
						// Results can land in a database table instead of the list, so an empty
						// list counts as not found only when no table is used.
						if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
							pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
							continue;
						}
						
						HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>(); 
						CustomRepositoryItem mainItem = null;
						// Table results are read row by row into itemCache, and the table is
						// dropped afterwards.
						if (mainItemListObj.getResultsInTable()) {
							setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode, publication, publicationDeatilItemIdSet, 
			 		 				linkIdToShortNameHash, publishedItemIdSet, convertedUserPref, bsession, session);
							// The drop runs only after the rows are read without error.
							DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
						} else {
							if (mainItemList != null) {
								Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
								while (itemIter.hasNext()) {
									mainItem = itemIter.next();
									// Linked item info is cleared before each item, so the
									// previous item's linked items do not carry over.
									pubUtil.clearItemInfo(repLinkRelInfoHash);
									setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, publication, false, publicationDeatilItemIdSet, 
			 		 								null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
								}
							}
						}
						// A product whose filtered child links hold no matching items is skipped
						// without output.
						if(!filteredNodeHasItem(rootNode, mainItemId)) { 
							continue;
						}
						// Without attribute data in the list, the written item comes from the
						// cache filled during setup.
						if (!mainItemListObj.getAttrDataIncluded()) {
							mainItem = itemCache.get(mainItemId);
						}
						// Code set id and node value are null in this path; the hierarchy tags
						// carry the category instead.
						processMainItem(mainItem, rootNode, taxonomyNodeAttr, publication, pendingDateTextSearchConfig, pubContext, pubSpecObj, damInfo, publicationDeatilItemIdSet, 
								null, printHierarchyValueStr,
								fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, session);
					} catch (CatalogException ce) {
						// Catalog errors log their nested messages; other throwables, handled
						// below, also log their stack to the job log.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": " + ce.getNestedMessages());
						logger.log(Level.SEVERE, ce.getNestedMessages());
					} catch (Throwable ex) {
						// Any other throwable is counted as an error too, and the loop moves on to
						// the next product.
						pubTotal.incrementErrorCount();
						String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
						pubUtil.writeLog(logFileWriter, "Error: " + pkStr + ": " + ex.getMessage());
						pubUtil.writeLog(logFileWriter, ex);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// The temporary saved set is deleted on every exit, including aborts and exceptions.
			if (enableItemSavedSet != null) {
				try {
					// A failed delete is only logged, so it does not hide the publish result.
					savedSetFacade.deleteSavedSet(enableItemSavedSet.getSavedSetId(), bsession);
				} catch (Exception e) {
					pubUtil.writeLog(logFileWriter, "Error deleting Enable temp savedSet " + enableItemSavedSet.getName());
				}
			}
		}
	}

	
	/**
	 * Publishes root items taken from the saved sets or text search set up on the root node. When
	 * the spec names a print hierarchy, a taxonomy tree maps each item's hierarchy value to its
	 * list of code details, and that tree is written before the items. Each item is then fetched
	 * on its own, checked against child link filters and written with its linked data. An error in
	 * one item is counted and logged, and the loop continues.
	 */
	protected void publishOutputDataFromSavedSet(BpubContext pubContext, Connection conn, 
			Bpublication publication, PubSpecObj pubSpecObj, PubDamInfo damInfo, BtextSearchConfig pendingDateTextSearchConfig, 
			PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr, BuserPreference convertedUserPref, 
			HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip, BjobHistory publishHistoryVO, PubTotal pubTotal, Session session)
	 		throws Exception {
		pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");
		
		try {
			// Root item ids are taken from pubUtil, using the context's validation level and the
			// link info hash.
			HashSet<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(rootNode, pubSpecObj, pubContext.getValidationLevelInd(), repLinkRelInfoHash, bsession);
			
			// No items logs a note and writes neither hierarchy nor items.
			if (itemIdSet == null || itemIdSet.size() == 0) {
				pubUtil.writeLog(logFileWriter, "No record found.");
				return;
			}
			// The history total is set to the item count before any item is written.
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(itemIdSet.size()), null, bsession);

			HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
			BcodeSet printHierarchy = null;
			int maxCodeLevel = 0;
			// Without a print hierarchy id, attrValueCodeSetHash stays null and no hierarchy is
			// written.
			if (pubSpecObj.getPrintHierarchyId() != null) {
				// Publication hier
				printHierarchy = profilef_.getCodeSet(pubSpecObj.getPrintHierarchyId(), bsession, false, false);
				// The job log names the hierarchy, or gets an empty name when the code set is not
				// found.
				pubUtil.writeLog(logFileWriter, "Publication print hierarchy is " + (printHierarchy == null ? "" : printHierarchy.getName()));

				HashSet<?> savedSetOrItemIdSet;
				// This is never null after the constructor; an empty set falls back to the item
				// ids.
				savedSetOrItemIdSet = new HashSet<BsavedSet>(rootNode.getSavedSetList());
				if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0) {
					savedSetOrItemIdSet = itemIdSet;
				}
				
				Long jobId = null;
				
				if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
					jobId = publishHistoryVO.getBjob().getJobId();
				}
				
				// Builds the taxonomy tree for these items: hierarchy values mapped to code detail
				// paths, plus the depth.
				CustomTaxonomyTreeObj taxonomyTreeObj = rdf_.getItemTaxonomyTree(jobId, rootNode.getLinkedRepo(), printHierarchy, 
						pubSpecObj.getPrintHierarchyFmtAttr(), itemIdSet, bsession);
				// A null tree leaves the depth at 0 and the map null.
				if (taxonomyTreeObj != null) {
					maxCodeLevel = taxonomyTreeObj.getMaxHierarchyLevels();
					attrValueCodeSetHash = taxonomyTreeObj.getItemTaxonomyTree();
				}
			}
			//get print hierarchy
			outputPrintHierarchyFromSavedSet(attrValueCodeSetHash, maxCodeLevel, pubSpecObj.isOutputNullAttrValue());

			// Same job id lookup as above, done again outside the hierarchy block.
			Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId() : null;
			HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
			int checkCount = 0;
			// Same abort cadence as the file path: a check after every getCheckAbortCount() plus
			// one items.
			for (Iterator<Long> iter = itemIdSet.iterator(); iter.hasNext();) {
				checkCount++;
				if (checkCount > pubUtil.getCheckAbortCount()) {
					checkCount = 0;
					jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
					if (jobAborted) {
						return;
					}
					pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long(pubTotal.getProcesCount()), bsession);
				}
				
				Long mainItemId = iter.next();
				try {
					clearOutputRecordHash();
					// Profile and catalog are resolved again for each item.
					MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
					Bprofile profile = rootRepo.getMasterRepository().getBprofile();
					BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
					

					// Start time for the per-item timing line in the job log.
					long sTime = Calendar.getInstance().getTimeInMillis();
					ArrayList<Long> itemIdList = new ArrayList<Long>();
					itemIdList.add(mainItemId);
					// One item per fetch, with the job's converted preference.
					CustomRepositoryItemList mainItemListObj = rdf_.getItemListByItemIdUsingParserWithRetry(rootRepo, itemIdList, null, 
	 		 				null, profile, convertedUserPref, true, baseCatalog, null,
	 		 				true, true, bsession);
	 				ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
					// As in the file path, an empty list is a miss only when the results are not
					// in a table.
					if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0)) {
						pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.record.not.found", bsession), mainItemId));
						continue;
					}


					HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>(); 
					CustomRepositoryItem mainItem = null;
					// Table results fill itemCache, and the table is dropped afterwards.
					if (mainItemListObj.getResultsInTable()) {
						setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode, publication, publicationDeatilItemIdSet, 
		 		 				linkIdToShortNameHash, publishedItemIdSet, convertedUserPref, bsession, session);
						DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
					} else {
						if (mainItemList != null) {
							Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
							while (itemIter.hasNext()) {
								mainItem = itemIter.next();
								pubUtil.clearItemInfo(repLinkRelInfoHash);
								setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(), itemCache, rootNode, publication, 
										false, publicationDeatilItemIdSet, null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
							}
						}
					}
					// check if atleast one item exists
					if(!filteredNodeHasItem(rootNode, mainItemId)) { 
						// Items whose filtered child links have no matching items are skipped
						// without output.
						continue;
					}

					// Without attribute data in the list, the item to write comes from the cache.
					if (!mainItemListObj.getAttrDataIncluded()) {
						mainItem = itemCache.get(mainItemId);
					}

					// Stays empty in this path, so no hierarchy tags are written inside saved set
					// items.
					LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
					if (printHierarchy != null) {
						String hierarchyValue = null;
						ArrayList<BcodeSetDetail> codeSetDetailList = null;
						// Reads the item's value for the print hierarchy attribute; it selects the
						// code path below.
						hierarchyValue = rdf_.getHierarchyValueForItem(rootNode.getLinkedRepo(), printHierarchy.getName(), mainItem, 
								pubSpecObj.getPrintHierarchyFmtAttr(), bsession);
						// Only a non-empty value is looked up in the taxonomy map.
						if (attrValueCodeSetHash != null && hierarchyValue != null && hierarchyValue.length() != 0) {
							codeSetDetailList = attrValueCodeSetHash.get(hierarchyValue);
						}
						// The path joins code detail ids, each prefixed with C. Example: details
						// 11 and 42 give "C11C42".
						String idPath = "";
						if (codeSetDetailList != null && codeSetDetailList.size() != 0) {
							for (int i = 0; i < codeSetDetailList.size(); i++) {
								BcodeSetDetail codeDetail = codeSetDetailList.get(i);
								idPath += "C" + codeDetail.getCodeSetDetailId();
							}
						}
					}
					// Code set id and node value are null in this path.
					processMainItem(mainItem, rootNode, taxonomyNodeAttr, publication, pendingDateTextSearchConfig, pubContext, pubSpecObj, 
							damInfo, publicationDeatilItemIdSet, null, null,
							fullPathDirToZip, pubTotal, printHierTagHash, linkIdToShortNameHash, session);
					// Elapsed time in whole seconds, since the integer division truncates.
					long diff = (Calendar.getInstance().getTimeInMillis() - sTime)/1000;
					// The count shown is checkCount, which resets at each abort check, so it is
					// not the running item number.
					pubUtil.writeLog(logFileWriter, checkCount + " item:" + mainItemId + " Time:" + diff + " row:" + mainItemListObj.getTotalRows() + " item:" + itemCache.size() 
							+ (mainItemListObj.getResultsInTable() ? "(table)" :""));		
				} catch (CatalogException ce) {
					// The error count goes up and the loop moves to the next item.
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, "Error: " + ce.getNestedMessages());
					logger.log(Level.SEVERE, ce.getNestedMessages());
				} catch (Throwable ex) {
					pubTotal.incrementErrorCount();
					pubUtil.writeLog(logFileWriter, "Error: " + ex.getMessage());
					pubUtil.writeLog(logFileWriter, ex);
				}
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Writes one root item with its whole linked tree, then adds one to the processed count. An
	 * exception during output leaves the count unchanged.
	 */
	protected void processMainItem(CustomRepositoryItem mainItem, PubRepLinkrelNode rootNode, 
			BformatAttr taxonomyNodeAttr, 
			Bpublication publication, BtextSearchConfig pendingDateTextSearchConfig, 
			BpubContext pubContext, PubSpecObj pubSpecObj, PubDamInfo damInfo, 
			HashSet<Long> publicationDeatilItemIdSet, 
			Long codeSetDetailId, String nodeValue,
			String fullPathDirToZip, PubTotal pubTotal, 
			LinkedHashMap<String, String> printHierTagHash,  
			HashMap<String, String> linkIdToShortNameHash, Session session)
			throws CatalogException, Exception {
		// Root items enter outputItemData with the root node; the recursion covers their linked
		// items.
		outputItemData(rootNode, mainItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, 
				pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, printHierTagHash, session);
		// Counts root items only; nested linked items are not counted.
		pubTotal.incrementProcesCount();
	}
	
	
	/**
	 * Writes one item for one node, then recurses into linked items. The order is: element open
	 * tag, hierarchy tags, attributes, images, one group per child link holding that child's
	 * items, close tag, flush. The group name is the child short name plus "s". Nodes whose
	 * repository is the parent side of the link write no element of their own, so their content
	 * goes straight into the enclosing element.
	 */
	protected void outputItemData(PubRepLinkrelNode node, CustomRepositoryItem item, 
			BformatAttr taxonomyNodeAttr, BpubContext pubContext, 
			PubSpecObj pubSpecObj, Bpublication publication, 
			BtextSearchConfig pendingDateTextSearchConfig, 
			PubDamInfo damInfo, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, 
			String fullPathDirToZip, LinkedHashMap<String, String> printHierTagHash, Session session) throws Exception {
		// A null node or item writes nothing.
		if (node == null || item == null) {
			return;
		}
		
		// Each root item starts on a new line. The separator is a bare CR only when the spec
		// encoding is exactly "MacRoman".
		if (node.getPubCmRepLinkrel() != null && "this".equals(node.getPubCmRepLinkrel().getShortName())) {
			// The spec's own encoding is compared, not the fallback chosen by initXmlFile.
			if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
				writeXml ("\r");
			} else {
				writeXml ("\r\n");
			}
		}
		// A publication detail is stored for every node except those whose link has sub type "0";
		// the root, with no link, is stored. Nothing is stored when the id set is null.
		if (publicationDeatilItemIdSet != null && (node.getLinkToUse() == null || !"0".equals(node.getLinkToUse().getSubTypeCode()))) {
			pubUtil.storePublicationDetail(publication, node.getLinkedRepo().getMasterRepository().getRepositoryId(), node.getLinkedRepo().getMasterRepository().getName(),
				item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
		}
		
		// Tag names are passed through XMLUtils.getValidTagName before use.
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getShortName());
 		// For the root, the map rep's short name is used, then its repository name when that is
 		// still empty.
 		if ("this".equals(eleTag)) {
 			// An empty map rep short name leaves "this" in place, and the repository name is not
 			// tried then.
 			if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null && node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName().length() != 0) {
 	 			eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName());
 	 		} 
 			// Reached only when the tag is empty at this point.
 			if (eleTag == null || eleTag.trim().length() == 0) {
 				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getName());
 			}
 		}
 		// The linked repository's name is the last fallback for any node.
 		if (eleTag == null || eleTag.trim().length() == 0) {
 			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo().getMasterRepository().getName());
 		}
 		// Open and close tags are both skipped for parent-side nodes, so they stay balanced.
 		if (!node.isRepoIsParent()) {
						writeXml("<" + eleTag + ">");
					}
							
		// Only the root call passes hierarchy tags; child calls pass null.
		if (printHierTagHash != null) {
								for (Iterator<String> iter=printHierTagHash.keySet().iterator();iter.hasNext();) {
									String key = iter.next();
									String tag = XMLUtils.getValidTagName(key);
									String value = printHierTagHash.get(key);
									// Empty values become the single-space placeholder, and the
									// value is XML-escaped.
									if (value == null || value.length() == 0) {
										value = OUTPUT_VALUE_NULL;
			 						}
		writeXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">");
								}
							}
			
		//main repo
		outputXmlItemData(node, pubSpecObj, item, taxonomyNodeAttr, session);
		// Images follow the attribute elements in the same item element.
		outputImageData(node, pubSpecObj, pubContext, item, damInfo, fullPathDirToZip, publication, publicationDeatilItemIdSet);
		
		// Child links are written in tree order after the item's own data.
		List<PubRepLinkrelNode> children = (List<PubRepLinkrelNode>)node.getParentLinkNodeList();
		if (children.size() != 0) {
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {	//link/image/non-image
				PubRepLinkrelNode childNode = it.next();
				BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
				// A child's items are found through its link short name, then through the parent
				// item's id; a miss at any step skips the child without writing its group tags.
				if (repLinkRelInfoHash == null || linkrel == null) {
					continue;
				}
				// The info object for this child link holds the linked items fetched for the
				// current root item.
				PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());
				if (repLinkrelInfoObj == null) {
					continue;
				}
				// pubUtil picks the item info from the child link's info object.
				PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
				if (itemInfo == null) {
					continue;
				}
				HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo.getLinkedItemListHash();
				if (childItemHash == null) {
					continue;
				}
				// Items linked to this parent item, in insertion order.
				LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash.get(item.getItemId());
				if (childItemList == null) {
					continue;
				}
				// group element for the linked items, named after the Short Name of the link plus "s"
				String groupTag = childNode.getPubCmRepLinkrel().getShortName();
				if (groupTag == null) {
					groupTag = "";
				}
				// The group tag is not passed through getValidTagName. Example: "accessory"
				// becomes "accessorys"; a null short name gives "s".
				groupTag += "s";

				// The group element wraps all of this child link's items for the current parent
				// item.
				writeXml("<" + groupTag + ">");
				
				Iterator<CustomRepositoryItem> childIter = childItemList.iterator();
			    while (childIter.hasNext()) {
			    	CustomRepositoryItem childItem = childIter.next();
					// Children get null hierarchy tags but the same code set id and node value as
					// the parent.
					outputItemData(childNode, childItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, 
							pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, null, session);
				}
			    writeXml("</" + groupTag + ">");
			}
		}
			// Check to see if the current repoObj is parent
 			if (!node.isRepoIsParent()) {
			    // Closes the element opened at the top for non-parent nodes.
			    writeXml("</" + eleTag + ">");
			}
		
		// The writer is flushed after every item, nested ones included.
		flushXml();
	}
	
	
	
	/**
	 * Writes a node's attribute data for one item in three parts. First, each mapped attribute
	 * becomes an element: code attributes are turned into their description or owner, and the
	 * taxonomy attribute into a category block. Second, each associated group is repeated once per
	 * value index. Third, when the node has a control attribute, the item's dynamic attributes are
	 * written as name and value pairs. Whether empty values are written depends on the spec's
	 * output-null flag.
	 */
	protected void outputXmlItemData(PubRepLinkrelNode node, PubSpecObj pubSpecObj,
			CustomRepositoryItem item, 
			BformatAttr taxonomyNodeAttr, Session session) throws Exception {
		
		// Without field names, nothing is written at all, including associated groups and dynamic
		// attributes.
		if (node.getPubXmlAttrFNameHash() == null) {
			return;
		}

		// Both hashes are keyed by the same xml attribute id, which is what links the field name
		// to its attribute.
		for (Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();iter.hasNext();) {
			Long xmlAttrId = iter.next();
			// The field name is used as the key in the item's value map.
			String attrFName = node.getPubXmlAttrFNameHash().get(xmlAttrId);
			BpubXmlAttr xmlAttr = node.getPubXmlAttrHash().get(xmlAttrId);
			// The column alias is the preferred tag.
			String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
       		String value = null;
			
			CustomFormatAttrValue cfav = null;
			if (item != null && item.getItemMap() != null) {
				cfav = item.getItemMap().get(attrFName);
			}
									
			// A missing or empty value is skipped unless the spec asks for empty values to be
			// written.
			if ((cfav == null || cfav.getValue() == null || cfav.getValue().length() == 0) && !pubSpecObj.isOutputNullAttrValue()) {	
				continue;
			}

			// Fallback order for the tag: format attribute name, then the value's own name, then
			// empty. Only in this fallback is the short name prefix added.
			if (tag == null || tag.length() == 0) {
				BformatAttr fmtAttr = xmlAttr.getBformatAttr();
				if (fmtAttr != null && fmtAttr.getName() != null && fmtAttr.getName().length() != 0) {
					tag = XMLUtils.getValidTagName(fmtAttr.getName());
				} else if (cfav != null) {
					tag = cfav.getName();
				} else {
					tag = "";
				}
				//add short name to the tag
				tag = addShortNameToTag(tag, xmlAttr);
			}
	        // With empty output on, a missing value is written as the space placeholder.
	        if (cfav == null) {
	        	value = OUTPUT_VALUE_NULL;
	        } else {
	        	// attrTypeInd 1 writes the code's description under tag + "Desc", and 2 writes its
	        	// owner under tag + "Owner". Example: alias "color" and value "RD" with indicator
	        	// 1 give <colorDesc>, holding RD's description. Other non-zero indicators leave
	        	// the value null, which becomes the space placeholder.
	        	if (xmlAttr.getAttrTypeInd() != null && xmlAttr.getAttrTypeInd().intValue() != 0) {
	        		// Code details are cached by code set and code value. A code not found still gets an
	        		// empty entry, so it is looked up only once.
	        		String codeKey = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId() + ":" + cfav.getValue();
	        		// Key example: code set 12 and value "RD" give "12:RD".
	        		CodeSetDetailObject codeDetail = codeDetailHash.get(codeKey);
	        		// On a cache miss the detail is read once and cached, even when it is not
	        		// found.
	        		if (codeDetail == null) {
	        			BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(), cfav.getValue(), bsession);
	        			codeDetail = new CodeSetDetailObject();
		        		if (detail != null) {
		        			codeDetail.setDescription(detail.getDescription());
		        			codeDetail.setOwner(detail.getOwner());
		        		}
	        			codeDetailHash.put(codeKey, codeDetail);
	        		}

	    			// Code lookups change the tag as well as the value.
	    			if (xmlAttr.getAttrTypeInd().intValue() == 1) {
	    				tag += "Desc";
	    	        	value = codeDetail.getDescription() == null ? "" : codeDetail.getDescription();
	    			} else if (xmlAttr.getAttrTypeInd().intValue() == 2) {
	    				tag += "Owner";
	    	        	value = codeDetail.getOwner() == null ? "" : codeDetail.getOwner();
	    			}
	        	} else {
		        	value = cfav.getValue();
	        	}
	        }
			// Empty values are replaced here, before the taxonomy and output checks.
			if (value == null || value.length() == 0) {
				value = OUTPUT_VALUE_NULL;
	        }
			// check to see is it the category node
			if (taxonomyNodeAttr != null && xmlAttr.getBformatAttr() != null && 
					taxonomyNodeAttr.getFormatAttrId().intValue() == xmlAttr.getBformatAttr().getFormatAttrId().intValue()) {
				// The taxonomy attribute is written as a nested category path instead of an
				// element of its own, and its own tag is never written.
				writeXml ("<categories>");
				writeXml ("<category>");
				writeXml ("<categoryPath>");
				writeXml("<categoryName>" + StringUtils.forXML(value) + "</categoryName>");
				writeXml ("</categoryPath>");
				writeXml ("</category>");
				writeXml ("</categories>");
				continue;
	        }
			if ((value == null || value.length() == 0) && !pubSpecObj.isOutputNullAttrValue()) {
				continue;
			}
			writeXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">");
			
		}
		
		//handle assoc group
		if (node.getAssocAttrHash().size() > 0
				|| (pubSpecObj.isImageInLowerLevel() && node.getPubXmlAttrImageContextHash() != null && node.getPubXmlAttrImageContextHash().size() != 0)) {
			// Primary keys are written once before the groups when the node has associated groups
			// or writes images at a lower level.
			outputItemPk(node, item);
		}
		// For each group, each attribute's value is split into a list, and the group element is
		// repeated as many times as the longest list. Element i takes value i from each list, with
		// shorter lists padded by the placeholder. Example: colors "red,blue" and sizes "S" give
		// two elements: sequence 0 with red and S, sequence 1 with blue and a space.
		for (Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash().values().iterator();iter2.hasNext();) {
			ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
			String assocName = null;
			int maxList = 0;
			// Keeps the attributes' order, so tags appear in the group's attribute order.
			LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
			for (Iterator<BpubXmlAttr> iter3 = xmlAttrList.iterator();iter3.hasNext();) {
				BpubXmlAttr xmlAttr = iter3.next();
				String fName = "F_" + xmlAttr.getBformatAttr().getFormatAttrId();
				String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
	       		if (tag == null || tag.length() == 0) {
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
	 				tag = XMLUtils.getValidTagName(fmtAttr.getName());
	 				//add short name to the tag
	 				tag = addShortNameToTag(tag, xmlAttr);
	       		}

				// Without an item nothing is collected, so maxList stays 0 and the group is
				// skipped.
				if (item != null) {
					CustomFormatAttrValue cfav = item.getItemMap().get(fName);
					List<String> attrValueList = getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					// The group name comes from the first attribute's association group.
					if (assocName == null) {
						assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
					}
					// maxList tracks the longest value list in the group.
					if (attrValueList != null && maxList < attrValueList.size()) {
						maxList = attrValueList.size();
					}
					valueHash.put(tag, attrValueList);
				}
			}
			// A group whose attributes all have no values writes nothing.
			if (maxList == 0) {
				continue;
			}
			// One group element is written per value index.
			for (int i = 0; i < maxList; i++) {
				writeXml("<" + XMLUtils.getValidTagName(assocName) + ">");
				// the primary key values come first after the group element
				outputItemPk(node, item);		// replicate to each repeated group element
				// The index written here is zero-based.
				writeXml("<" + XML_TAG_SEQUENCE_PIM + ">" + i + "</" + XML_TAG_SEQUENCE_PIM + ">");
				for (Iterator<String> valueIter = valueHash.keySet().iterator();valueIter.hasNext();) {
					String tag = valueIter.next();
					List<String> valueList = valueHash.get(tag);
					// An attribute with no value at all is omitted unless empty output is on; it
					// is still padded when it merely has fewer values.
					if (!pubSpecObj.isOutputNullAttrValue() && valueList == null) {
						continue;
					}
					String value = null;
					// An index past the end of this attribute's list gets the placeholder.
					if (valueList != null && i < valueList.size()) {
						value = valueList.get(i);
					}
					if (value == null || value.length() == 0) {
						value = OUTPUT_VALUE_NULL;
					}
					if (value.length() == 0 && !pubSpecObj.isOutputNullAttrValue()) {
						continue;
					}
					writeXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">");
				}
				writeXml("</" + XMLUtils.getValidTagName(assocName) + ">");
			}
		}
		
		// dynamic attributes
		if (node.getDynControlAttr() == null) {
			// Nodes without a dynamic control attribute end here.
			return;
		}
		LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
		// Loaded for the node's dynamic association group, then reused for later nodes and items
		// of the same group.
		if (dynamicAttrFNameHash == null || dynamicAttrAssoc != node.getDynControlAttr().getBdynAssoc()) {
			// The cache is reloaded only when the association object changes; successive items of
			// the same group reuse it.
			dynamicAttrAssoc = node.getDynControlAttr().getBdynAssoc();
			dynamicAttrFNameHash = profilef_.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr().getBdynAssoc(), bsession);
			if (dynamicAttrFNameHash == null)
				dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
		}
		if (item != null) {
			// The item's value of the control attribute picks the ordered attribute list. No
			// value, or a value without a list, writes no dynamic attributes.
			CustomFormatAttrValue controlCfav = item.getItemMap().get("F_" + node.getDynControlAttr().getFormatAttrId());
			if (controlCfav != null && controlCfav.getValue() != null && controlCfav.getValue().length() != 0) {
				dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav.getValue());
			}
			// Also ends when the control value has no attribute list.
			if (dynFmtAttrHash == null || dynFmtAttrHash.size() == 0) {
				return;
			}
			// Each attribute becomes a dynamicAttr element holding attrName and attrValue, in the
			// map's order.
			for (Iterator<String> dynIter = dynFmtAttrHash.keySet().iterator();dynIter.hasNext();) {
				String fName = dynIter.next();
				String value = null;
				// A missing attribute is skipped unless empty output is on, in which case it gets
				// the placeholder.
				CustomFormatAttrValue dynCfav = item.getItemMap().get(fName);
				if (dynCfav == null) {
					if (!pubSpecObj.isOutputNullAttrValue()) {
						continue;
					}
				} else {
					value = dynCfav.getValue();
				}
				BformatAttr dynAttr = dynFmtAttrHash.get(fName);
				String name = dynAttr.getName();
				if (value == null || value.length() == 0) {
					value = OUTPUT_VALUE_NULL;
				}
				if ((value == null || value.length() == 0) && !pubSpecObj.isOutputNullAttrValue()) {
					continue;
				}
				// Name and value are both XML-escaped.
				writeXml("<dynamicAttr>");
				writeXml("<" + "attrName" +  ">" + StringUtils.forXML(name) + "</" + "attrName" + ">");
				writeXml("<" + "attrValue" +  ">" + StringUtils.forXML(value) + "</" + "attrValue" + ">");
				writeXml("</dynamicAttr>");
			}
		}
		
	}
	
	
	/**
	 * The body is empty, so the per-item calls in both sources clear nothing in this class.
	 */
	@Override
	protected void clearOutputRecordHash() {
	}

	
	/**
	 * Returns the main item info of a link info object, or null for null input. isAccessory is
	 * fixed to false, so the accessory info is never returned.
	 */
	protected static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj) {
		boolean isAccessory = false;
		PubItemInfoObj itemInfo = null;		
		if (repLinkrelInfoObj == null) {
			return null;
		}
		// With isAccessory fixed to false, this branch is not taken.
		if (isAccessory){
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		} else {
			itemInfo = repLinkrelInfoObj.getMainItem();
		}
		return itemInfo;
	}
	
	/**
	 * Writes a node's images only when the node has image contexts and its link sub type is
	 * neither "0" nor "2". The root, whose link is null, passes the link check.
	 */
	protected void outputImageData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,  
			CustomRepositoryItem item, PubDamInfo damInfo, String fullPathDirToZip, 
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet) throws Exception {
		BlinkRelationship linkRelationship = node.getLinkToUse();
		// No image contexts means no image output at all.
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		}
		// Sub types "0" and "2" write no images.
		if (linkRelationship != null) {
			if ("0".equals(linkRelationship.getSubTypeCode())) {
				return;
			} else if ("2".equals(linkRelationship.getSubTypeCode())) 
				return;
		}
		
		// The spec decides between a separate image block and image tags inline with the
		// attributes.
		outputImage(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet);
		
	}
	
	
	/**
	 * isImageInLowerLevel picks nested image elements under a root tag; otherwise image tags are
	 * written inline with the attributes.
	 */
	protected void outputImage(PubRepLinkrelNode node, PubSpecObj pubSpecObj, 
			BpubContext pubContext, CustomRepositoryItem item, 
			Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet) throws Exception {

		// The lower-level layout also triggers primary key output in outputXmlItemData.
		if (pubSpecObj.isImageInLowerLevel()) {
			outputImageInLowerLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet);
		} else {
			outputImageInSameLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet);
		}
	}
	
	
	/**
	 * Outputs the images in their own image elements under an image root tag.
	 */
	protected void outputImageInLowerLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, 
			BpubContext pubContext, CustomRepositoryItem item, 
			Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet) throws Exception {
		// Used both to find the link info and, for the root, to name the image root tag.
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, "get image for " + shortName);
		// The link info is looked up by the node's short name, so "this" is the root's entry.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null) {
			return;
		}
		
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		}

		// The linked item list is set to just the current item, so the image lookup below gathers
		// images for this item only.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);
		// The image information is stored into the item info read below.
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false, publicationDeatilItemIdSet, bsession);
	
		// For the root, the map rep's short name names the image root, with "this" kept when it is
		// empty.
		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0) {
				shortName = "this";
			}
		}
		// Example: short name "product" gives the root tag "productimage". The root is opened only
		// before the first image that has a file name, and closed at the end only if it was
		// opened.
		String imageRootTag = shortName + OUTPUT_TAG_IMAGE_NAME;
		// Tracks whether the root tag has been written yet.
		boolean doneRoot = false;
		for (Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator(); imageContextIter.hasNext();) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			// Priorities that have a caption attribute in this context.
			Set<String> imageCaptionSet = imageCaptionHash.keySet();
			List<PubImageObj> imageList = null;
			if (itemInfo != null && itemInfo.getImageInfo() != null) {
				imageList = itemInfo.getImageInfo().get(imageContext);
			}
			// check if there is any images
			if (imageList == null || imageList.size() == 0) {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
				continue;
			} else {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has " + imageList.size() + " images");
			}
			logger.log(Level.INFO, "imageList size = " + (imageList == null ? 0 : imageList.size()));
			for (Iterator<PubImageObj> iter = imageList.iterator(); iter.hasNext();) {
				PubImageObj pubImageObj = iter.next();
				// Images without a file name are skipped entirely.
				if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
					continue;
				}
				// Opens the root tag lazily, once per item.
				if (!doneRoot) {
					writeXml("<" + imageRootTag + ">");
					doneRoot = true;
				}
				String imageFile = "";
				
				// Each image type whose attribute priority matches the image adds a file element;
				// an attribute with no priority matches every image. One image can therefore carry
				// several file elements, one per type.
				for (Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();imageTypeIter.hasNext();) {
					String imageType = imageTypeIter.next();
					ArrayList<BpubXmlAttr> xmlAttrList =  imageTypeHash.get(imageType);
					for (Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();xmlAttrIter.hasNext();) {
						BpubXmlAttr xmlAttr = xmlAttrIter.next();
						// Priorities are compared as strings.
						if (xmlAttr.getImageContextPriority() != null && !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
							continue;
						}
						String imageInputFilePath = null;
						String imageOutputFilePath = null;
						String imageTypeExt = null;
						// DAM settings per image type: absolute input path, relative output path
						// and the target file extension.
						if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
							HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
							imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
							imageOutputFilePath = pathHash.get("outputRelativeFilePath");
							imageTypeExt = pathHash.get("type");
						}
						String fileName = pubImageObj.getFileName();
						// The extension is replaced or appended. Example: "shoe.tif" with
						// extension "jpg" gives "shoe.jpg", and "shoe" gives "shoe.jpg".
						if (imageTypeExt != null && imageTypeExt.length() != 0) {
							int dotPos = fileName.lastIndexOf(".");
							fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
						}
						String filePathName = fileName;
						// A backslash is added when the output path lacks a trailing separator.
						// Example: "img" and "shoe.jpg" give "img\shoe.jpg".
						if (fileName != null && imageOutputFilePath != null) {
							if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
								imageOutputFilePath = imageOutputFilePath + "\\";
							}
							filePathName = imageOutputFilePath + fileName;
						}
						
						// File elements are collected in a string and written only if at least one
						// was built.
						String eleTag = OUTPUT_TAG_IMAGE_FILENAME;
						// for multiple images under the same link
						imageFile += "<" + eleTag + " type=\"" + imageType + "\">";
		        		imageFile += fileName != null && fileName.length() != 0 ? StringUtils.forXML(filePathName) : OUTPUT_VALUE_NULL;
						imageFile += "</" + eleTag + ">";
		        		// Two publication details are stored per file element, one for the DAM
		        		// link item and one for the DAM master item; without DAM info the
		        		// repository values are null.
		        		pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), 
			   					damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(), pubImageObj.getDamLinkItemId(), 
			   					publicationDeatilItemIdSet, null, null, bsession);
		        		pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(), 
			   					damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(), pubImageObj.getDamMasterItemId(), 
			   					publicationDeatilItemIdSet, null, null, bsession);
		        		// copy the image
		        		try {
		        			// A failed copy is logged, and the XML output goes on.
		        			pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, fullPathDirToZip, outputImageSet, outputImagePathSet);
		        		} catch (Exception ex) {
		        			pubUtil.writeLog(logFileWriter, ex.getMessage());
		        		}
					}
				}		
				// Layout of each image element: primary keys, file elements, a caption when its
				// priority has a caption attribute, then context and priority.
				if (imageFile.length() != 0) {
					writeXml("<" + OUTPUT_TAG_IMAGE_NAME + ">");
					// the primary key values come first after the image element
					outputItemPk(node, item);		// replicate to each repeated group element
	        		writeXml(imageFile);
					// A caption is written only when this image's priority appears in the caption
					// set.
					if (imageCaptionSet != null && imageCaptionSet.size() != 0 && imageCaptionSet.contains(pubImageObj.getPriority())) {
						String eleTag = OUTPUT_TAG_IMAGE_CAPTION;
						writeXml("<" + eleTag + ">");
						writeXml(pubImageObj.getCaption() != null && pubImageObj.getCaption().length() != 0 ? StringUtils.forXML(pubImageObj.getCaption()) : OUTPUT_VALUE_NULL);
						writeXml("</" + eleTag + ">");
					}
					
					// output context
					String eleTag  = OUTPUT_TAG_IMAGE_CONTEXT;
					writeXml("<" + eleTag + ">");
					writeXml(pubImageObj.getContext() != null && pubImageObj.getContext().length() != 0 ? StringUtils.forXML(pubImageObj.getContext()) : OUTPUT_VALUE_NULL);
					writeXml("</" + eleTag + ">");
					
					// output priority
					eleTag = OUTPUT_TAG_IMAGE_PRIORITY;
					writeXml("<" + eleTag + ">");
					writeXml(pubImageObj.getPriority() != null && pubImageObj.getPriority().length() != 0 ? pubImageObj.getPriority() : OUTPUT_VALUE_NULL);
					writeXml("</" + eleTag + ">");
					
					writeXml("</" + OUTPUT_TAG_IMAGE_NAME + ">");
				}
			}
		}
		// Closes the root tag only when at least one image was written.
		if (doneRoot) {
			writeXml("</" + imageRootTag + ">");
		}
	}
	
	/**
	 * Outputs the images in the same parent tag as the item data.
	 */
	protected void outputImageInSameLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, 
			BpubContext pubContext, CustomRepositoryItem item, 
			Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet) throws Exception {
		// Used to find the link info, and for the root it is replaced by the map rep's short name.
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, "get image for " + shortName);
		// As in the lower-level layout, the link info is keyed by the node's short name.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null) {
			return;
		}
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		}
		
		// The image lookup again sees only the current item.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false, publicationDeatilItemIdSet, bsession);
	
		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0) {
				shortName = "this";
			}
		}
		// For each context, type and image attribute, the image list is searched for images whose
		// priority matches. Each match writes a tag named by the column alias, or by
		// "<context>_<type>_Image<priority>" prefixed with the short name, followed at most once
		// per priority by a caption tag. When empty output is on, attributes without a match get
		// empty tags.
		for (Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
				imageContextIter.hasNext();) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			// Reset per context, so each priority's caption is written once per context.
			HashSet<String> doneCaptionSet = new HashSet<String>();	//only output one caption for one priority 
			List<PubImageObj> imageList = null;
			if (itemInfo != null && itemInfo.getImageInfo() != null) {
				imageList = itemInfo.getImageInfo().get(imageContext);
			}
			// check if there is any images
			if (imageList == null || imageList.size() == 0) {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
			}
			logger.log(Level.INFO, "imageContext '" + imageContext + " imageList size = " + (imageList == null ? 0 : imageList.size()));
			// imageFile and fileName build up across the matched images of one type.
			for (Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();imageTypeIter.hasNext();) {
				String imageType = imageTypeIter.next();
				String imageFile = "";
				String fileName = "";
				ArrayList<BpubXmlAttr> xmlAttrList =  imageTypeHash.get(imageType);
				for (Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();xmlAttrIter.hasNext();) {
					BpubXmlAttr xmlAttr = xmlAttrIter.next();
					// With no images, only attributes that have a priority get empty tags, and
					// only when empty output is on.
					if (imageList == null || imageList.size() == 0) {
						if (pubSpecObj.isOutputNullAttrValue() && xmlAttr.getImageContextPriority() != null) {
							outputEmptyImageInSameLevel(xmlAttr, imageContext, imageType, imageCaptionHash);
						}
						continue;
					}
					PubImageObj pubImageObj = null;
					boolean imageFound = false;
					// Every image is scanned, so an attribute without a priority writes one tag
					// per image that has a file.
					for (Iterator<PubImageObj> iter = imageList.iterator();iter.hasNext();) {
						pubImageObj = iter.next();
						boolean hasImage = true;
						if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
							hasImage = false;
							continue;
						}
						String filePathName = "";
						String imageInputFilePath = null;
						String imageOutputFilePath = null;
						if (hasImage) {
							// A non-matching priority skips the image for this attribute.
							if (xmlAttr.getImageContextPriority() != null && !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
								continue;
							}
							imageFound = true;
							String imageTypeExt = null;
							// The same DAM path and extension settings as in the lower-level
							// layout.
							if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
								HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
								imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
								imageOutputFilePath = pathHash.get("outputRelativeFilePath");
								imageTypeExt = pathHash.get("type");
							}
							// The extension is replaced or appended the same way as in the
							// lower-level layout.
							fileName = pubImageObj.getFileName();
							if (imageTypeExt != null && imageTypeExt.length() != 0) {
								int dotPos = fileName.lastIndexOf(".");
								fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
							}
							filePathName = fileName;
							// The backslash separator rule also matches the lower-level layout.
							if (fileName != null && imageOutputFilePath != null) {
								if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
									imageOutputFilePath = imageOutputFilePath + "\\";
								}
								filePathName = imageOutputFilePath + fileName;
							}
							
							String eleTag = OUTPUT_TAG_IMAGE_FILENAME;
							// for multiple images under the same link
							imageFile += "<" + eleTag + " type=\"" + imageType + "\">";
			        		imageFile += fileName != null && fileName.length() != 0 ? StringUtils.forXML(filePathName) : OUTPUT_VALUE_NULL;
							imageFile += "</" + eleTag + ">";
						}
			        	// The tag holds the file path; the imageFile string only feeds this check.
			        	if ((imageFile.length() != 0 || pubSpecObj.isOutputNullAttrValue())) {
			        		// The column alias names the tag when it is set.
			        		String eleTag = xmlAttr.getColumnAlias();
			        		if (eleTag == null || eleTag.length() == 0) {
			        			// Example: context "main", type "thumb" and priority "1" give
			        			// "main_thumb_Image1" before the short name prefix.
			        			eleTag = (pubImageObj.getContext() == null ? "" : pubImageObj.getContext() + "_") + imageType + "_Image" +
			        				(pubImageObj.getPriority() == null ? "" : pubImageObj.getPriority());
			        			//add short name to the tag
								eleTag = addShortNameToTag(eleTag, xmlAttr);
			        		}
							eleTag = XMLUtils.getValidTagName(eleTag);
							writeXml("<" + eleTag + ">" + StringUtils.forXML(filePathName) + "</" + eleTag + ">");
							// The caption attribute is looked up by the image's priority.
							if (imageCaptionHash != null && imageCaptionHash.size() != 0) {
								BpubXmlAttr captionXmlAttr = imageCaptionHash.get(pubImageObj.getPriority());
								// doneCaptionSet keeps a second image of the same priority from
								// writing a second caption.
								if (captionXmlAttr != null && !doneCaptionSet.contains(pubImageObj.getPriority())) {
									eleTag = captionXmlAttr.getColumnAlias();
					        		if (eleTag == null || eleTag.length() == 0) {
					        			eleTag = (pubImageObj.getContext() == null ? "" : pubImageObj.getContext()) + 
					        				"_image_Caption_" + (pubImageObj.getPriority() == null ? "" : pubImageObj.getPriority());
					        			//add short name
										eleTag = addShortNameToTag(eleTag, captionXmlAttr);
					        		}
					        		
									// Empty captions become the placeholder. The caption fallback
									// name here is, for example, "main_image_Caption_1".
									String caption = pubImageObj.getCaption() != null && pubImageObj.getCaption().length() != 0 ? pubImageObj.getCaption() : OUTPUT_VALUE_NULL;
									eleTag = XMLUtils.getValidTagName(eleTag);
									writeXml("<" + eleTag + ">" + StringUtils.forXML(caption) + "</" + eleTag + ">");
									doneCaptionSet.add(pubImageObj.getPriority());
								}
							}
			        	}
						// Publication details and the file copy are done once per matched image.
						if (hasImage) {
							pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), 
				   					damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(), pubImageObj.getDamLinkItemId(), 
				   					publicationDeatilItemIdSet, null, null, bsession);
							pubUtil.storePublicationDetail(publication, damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(), 
				   					damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(), pubImageObj.getDamMasterItemId(), 
				   					publicationDeatilItemIdSet, null, null, bsession);
			        		// copy the image
			        		try {
			        			pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, fullPathDirToZip, outputImageSet, outputImagePathSet);
			        		} catch (Exception ex) {
			        			pubUtil.writeLog(logFileWriter, ex.getMessage());
			        		}
						}
					}
					// An attribute that matched no image gets empty tags when empty output is on.
					if (pubSpecObj.isOutputNullAttrValue() && !imageFound) {
						outputEmptyImageInSameLevel(xmlAttr, imageContext, imageType, imageCaptionHash);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Writes an empty image tag and, if a caption attribute exists for the priority, an empty
	 * caption tag.
	 */
	protected void outputEmptyImageInSameLevel(BpubXmlAttr xmlAttr, String imageContext, String imageType, HashMap<String, BpubXmlAttr> imageCaptionHash) throws Exception {
		// The fallback name uses the context and type passed in, since there is no image object
		// here.
		String eleTag = xmlAttr.getColumnAlias();
		// Example: context "main", type "thumb" and priority 1 give "main_thumb_Image1".
		if (eleTag == null || eleTag.length() == 0) {
			eleTag = imageContext + "_" + imageType + "_Image" + 
				xmlAttr.getImageContextPriority();
			//add short name to the tag
			eleTag = addShortNameToTag(eleTag, xmlAttr);
		}
		eleTag = XMLUtils.getValidTagName(eleTag);
		writeXml("<" + eleTag + ">" + "</" + eleTag + ">");
		// An empty caption tag follows only when a caption attribute exists for this priority.
		if (imageCaptionHash != null && imageCaptionHash.size() != 0) {
			// The priority is turned into a string to match the caption hash keys.
			BpubXmlAttr captionXmlAttr = imageCaptionHash.get(xmlAttr.getImageContextPriority() == null ? null : xmlAttr.getImageContextPriority().toString());
			if (captionXmlAttr != null) {
				// The caption's own alias is preferred.
				eleTag = captionXmlAttr.getColumnAlias();
        		if (eleTag == null || eleTag.length() == 0) {
        			eleTag = imageContext + "_image_Caption_" + 
        				xmlAttr.getImageContextPriority();
        			//add short name to the tag
					eleTag = addShortNameToTag(eleTag, xmlAttr);
        		}

				eleTag = XMLUtils.getValidTagName(eleTag);
				writeXml("<" + eleTag + ">" + "</" + eleTag + ">");
			}
		}

	}
	
	/**
	 * Prefixes a tag with the short name of the attribute's link, or of its map rep when the
	 * attribute has no link. pubUtil.getPrefixedColumnName applies the prefix using the context. A
	 * null tag or attribute, or a map rep without a context, returns the tag unchanged.
	 */
	protected static String addShortNameToTag(String eleTag, BpubXmlAttr xmlAttr) {
		// Null input returns the tag as given.
		if (eleTag == null || xmlAttr == null) {
			return eleTag;
		}
		// The context is reached through the attribute's map rep.
		BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
		if (pubContext == null) {
			return eleTag;
		}
		String shortName = null;
		// The link's short name takes priority over the map rep's.
		if (xmlAttr.getBpubCmRepLinkrel() != null) {
			shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
		} else {
			shortName = xmlAttr.getBpubContextMapRep().getShortName();
		}
		// The prefix format is decided by pubUtil for this context.
		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag, pubContext);
		return eleTag;
	}

	/**
	 * Runs the context's callout class, if one is named, on the published data. The class is
	 * loaded by name and created with its no-argument constructor, and must implement
	 * CustomPublishAction. Any failure to load, create or cast it is reported as "not found". The
	 * callout gets the job log writer and the output data writer, which is null for buffer output.
	 */
	protected void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext) throws Exception {
		
		// Contexts without a callout class do nothing here.
		if (pubContext.getCustomCalloutClass() != null) {
			pubUtil.writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass());
			CustomPublishAction customAction = null;
			Object customClassObj;
			try {
				// Class.forName uses the context's configured class name.
				Class<?> customClass = Class.forName(pubContext.getCustomCalloutClass());
				// newInstance needs an accessible no-argument constructor.
				customClassObj = customClass.newInstance();					
				customAction = (CustomPublishAction)customClassObj;
			} catch (Exception e) {
				// The original cause is dropped, and only the class name is reported.
				throw new Exception("Custom processing class " + pubContext.getCustomCalloutClass() + " not found.");
			}
			// customAction is set whenever the try succeeded.
			if (customAction != null) {
				try {
					customAction.setLogWriter(logFileWriter);
					// Failures of the callout are rethrown with their message only.
					customAction.processPublishedData(pubOutput.getDataWriter());
				} catch (Exception ex) {
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
		}
	}
	

	@Override
	public boolean isJobAborted() {
		return jobAborted;
	}

	@Override
	protected void setJobAborted(boolean jobAborted) {
		this.jobAborted = jobAborted;
	}


	
	/**
	 * The file writer is used when present, otherwise the caller's buffer. Text is written as
	 * given, so callers escape values themselves.
	 */
	protected void writeXml(String str) throws Exception {
		if (pubOutput != null && pubOutput.getDataWriter() != null) {
			pubOutput.getDataWriter().write(str);
		} else if (pubOutput.getOutputBuf() != null) {
			pubOutput.getOutputBuf().append(str);
		}
	}


	/**
	 * Only a file writer is flushed; buffer output needs no flush.
	 */
	protected synchronized void flushXml() {
		if (pubOutput != null && pubOutput.getDataWriter() != null) {
				try {
					// Flush errors are swallowed, so a failing flush does not stop the publish.
					pubOutput.getDataWriter().flush();
				} catch (Exception e) {
				}
		} 
	}
	
	
	/**
	 * Splits a repeatable attribute value into its values.
	 */
	protected static List<String> getRepeatableAttrData(CustomFormatAttrValue cfa, BformatAttr fmtAttr) {
		// Returns null, not an empty list, when there is nothing to split.
		Vector<String> valList = null;
		// A null, blank or missing value, or a missing format attribute, gives null.
		if (cfa == null || cfa.getValue() == null || cfa.getValue().trim().length() == 0 || fmtAttr == null) {
			return valList;
		}
		// The default comma is set on the format attribute object itself, so later calls see it as
		// configured.
		if (fmtAttr.getRepeatSeparator() == null || fmtAttr.getRepeatSeparator().length() == 0) {
			fmtAttr.setRepeatSeparator (",");
		}
		// The double quote is passed to the parser as the text qualifier.
		String textQualifier = "\"";
		boolean isHierarchy = false;
		// HierarchyInd 1 turns on hierarchy parsing.
		if (fmtAttr.getHierarchyInd() != null && fmtAttr.getHierarchyInd().intValue() == 1) {
			isHierarchy = true;
		}
		// The split is done by StringUtils.parseString with the separator, qualifier and hierarchy
		// flag.
		valList = StringUtils.parseString(cfa.getValue(), fmtAttr.getRepeatSeparator(), textQualifier, isHierarchy, true);
		return valList;
	}
	

	/**
	 * Merges the code detail paths of the taxonomy map into one nested tree and writes it as
	 * category elements. Shared prefixes merge because code details are used as keys. Example:
	 * paths [A, B] and [A, C] give A with children B and C, so A is written once.
	 */
	@Override
	protected void outputPrintHierarchyFromSavedSet(HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash, int maxCodeLevel, boolean printNullTag)
			throws Exception {
		// No taxonomy writes no categories.
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0) {
			return;
		}
		
		// Each level is a HashMap, so sibling order in the output is not defined.
		HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
		HashSet<String> idPathSet = new HashSet<String>();
		for (Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator(); iter.hasNext();) {
			ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
			String idPath = "";
			// Each path is inserted from the top of the tree.
			HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
			for (int i = 0 ; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				// An existing child map is reused, which is what merges shared prefixes.
				HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = (HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>)treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
					treeHash.put(codeDetail, child);
				}
				// idPath builds the same C-prefixed chain as the item loop, for example "C11C42".
				idPath += "C" + codeDetail.getCodeSetDetailId();
				treeHash = child;
			}
			idPathSet.add(idPath);
		}
		// The whole tree is passed as its own path map, and the set of id paths is not passed on.
		printCodeSetTree(codeSetHash, null, 0, maxCodeLevel, printNullTag, codeSetHash, null);
	}


	/**
	 * Writes a code tree depth first: each key gets a productCategory element, and then its
	 * subtree. Keys may be BcodeSetDetail (saved set path) or CodeSetDetailObject (file path). A
	 * CodeSetDetailObject with an empty code takes its parent's code. A LinkedHashMap from the
	 * file keeps the file order.
	 */
	@Override
	protected void printCodeSetTree(HashMap<?, ?> codeSetHash, String idPath, int codeLevel, 
			int maxCodeLevel, boolean printNullTag, Object idPathMapOrSet, String parentCodeName)
			throws Exception {
		String code = null;
		Long codeSetDetailId = null;
		HashMap<?, ?> nextLevelCode = null;
		
		// Each key's subtree is written right after the key itself.
		for (Iterator<?> iter = codeSetHash.keySet().iterator(); iter.hasNext();) {
			Object obj = (Object)iter.next();
			// Code set details come from the saved set taxonomy tree.
			if (obj instanceof BcodeSetDetail) {
				BcodeSetDetail codeDetail = (BcodeSetDetail)obj;
				
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				
				nextLevelCode = (HashMap<?, ?>)codeSetHash.get(codeDetail);
				
			} else if (obj instanceof CodeSetDetailObject) {
				CodeSetDetailObject codeDetail = (CodeSetDetailObject)obj;
				
				code = codeDetail.getCode();
				codeSetDetailId = codeDetail.getCodeSetDetailId();
				
				nextLevelCode = (HashMap<?, ?>)codeSetHash.get(codeDetail);
				// An empty code inherits the parent's code, so a nameless level repeats its
				// parent's category name.
				if (code == null || code.length() == 0) {
					code = parentCodeName;
				}
			}
			// The path restarts at the top level. Example: ids 3 then 7 give "C3C7" at the second
			// level.
			if (codeLevel == 0) {
				idPath = "";
			}
			// The escaped code is used as both the category name and the display name.
			outputCodeSetDetail(StringUtils.forXML(code), StringUtils.forXML(code));
			
			// Recursion stops in a subtree whose map has no keys.
			printCodeSetTree(nextLevelCode, idPath + "C" + codeSetDetailId, codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet, code);
			
		}
	}


	/**
	 * Writes one category element marked ADD, with the locale en_US and viewable true. Both
	 * arguments are written as given, so callers escape them.
	 */
	protected void outputCodeSetDetail(String code, String desc) throws Exception {
		String catGroupTag = "productCategory";
		String catPathTag = "categoryPath";
		String catNameTag = "categoryName";
		String catDataTag = "categoryData";
		String localeTag = "locale";
		String catDispNameTag = "categoryDisplayName";
		
		writeXml("<" + catGroupTag + ">");
		// Every category gets the ADD action.
		writeXml("<action>ADD</action>");
		// The locale is fixed to en_US in both the path and the data.
		writeXml("<" + catPathTag + " locale=\"en_US\">");
		writeXml("<" + catNameTag + ">" + code + "</" + catNameTag + ">");
		writeXml("</" + catPathTag + ">");
		writeXml("<" + catDataTag + ">");
		writeXml("<" + localeTag + ">" + "en_US" + "</" + localeTag + ">");
		writeXml("<" + catDispNameTag + ">" + desc + "</" + catDispNameTag + ">");
		writeXml("<isViewable>true</isViewable>");
		writeXml("</" + catDataTag + ">");
		writeXml("</" + catGroupTag + ">");
	}


	/**
	 * Writes the file's print hierarchy inside a printHierarchy element, using the product map as
	 * the path map. An empty or null hierarchy writes nothing, not even the wrapper.
	 */
	@Override
	protected void outputPrintHierarchyFromFile(LinkedHashMap<?, ?> printHier, int maxCodeLevel, boolean printNullTag, LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash) throws Exception {
		if (printHier == null || printHier.size() == 0) {
			return;
		}
		// The wrapper opens only when there is at least one category.
		writeXml("<" + XML_TAG_PRINT_HIERARCHY +">");
		printCodeSetTree(printHier, null, 0, maxCodeLevel, printNullTag, prodPKHash, null);
		writeXml("</" + XML_TAG_PRINT_HIERARCHY + ">");
	}
	

	/**
	 * Decides whether a parent item passes the filters of its child links. A node with no children
	 * passes. Each child is checked in order. A child with no info passes at once. A filtered
	 * child with no linked items at all fails. With no items for this parent, a filtered child
	 * fails and an unfiltered one passes. Otherwise the parent passes as soon as one linked item
	 * passes the same check one level down. Only when all of a child's items fail does the next
	 * child get checked; if none decides, the result is false.
	 */
	@Override
	protected boolean filteredNodeHasItem(PubRepLinkrelNode parentNode, Long parentItemId) {
		// Leaf nodes accept every item.
		if (parentNode.getParentLinkNodeList() == null || parentNode.getParentLinkNodeList().size() == 0) {
			return true;
		}

		for (Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList().iterator(); iter.hasNext();) {
			PubRepLinkrelNode node = iter.next();
			String shortName = node.getPubCmRepLinkrel().getShortName();
			// The child's info is found by its link short name.
			PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
			if (repLinkrelInfoObj == null) {
				return true;
			}
			PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
			if (itemInfo == null) {
				return true;
			}
			// A filtered child with no linked items for any parent rejects every parent item.
			if ((itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0) && pubUtil.nodeHasFilterCondition(node)) {		// has filter yet no child item
				return false;
			}
			LinkedHashSet<CustomRepositoryItem> itemList = null;
			// The linked items are those stored under this parent item's id.
			if (itemInfo.getLinkedItemListHash() != null) {
				itemList = itemInfo.getLinkedItemListHash().get(parentItemId);
			}
			// No linked items for this parent: only a filtered child rejects it.
			if (itemList == null || itemList.size() == 0) {
				if (pubUtil.nodeHasFilterCondition(node)) {
					return false;
				}
				return true;
			}
			// Each linked item is checked one level down; the first one that passes accepts the
			// parent.
			Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
			while (itemIter.hasNext()) {
				CustomRepositoryItem item = itemIter.next();
				if (!filteredNodeHasItem(node, item.getItemId())) {
					continue;
				}
				return true;
			}
		}
		// Reached when every linked item of the children checked has failed.
		return false;
	}


	/**
	 * Writes the primary key values of the node's repository. The key map is read by position keys
	 * 1 through its size, and each tag is pk, the position and the link short name. Example: the
	 * root's first key gives <pk1this>. A missing attribute or value writes the space placeholder.
	 */
	@Override
	protected void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item) throws Exception {
		// The raw short name is appended, without tag validation.
		String shortName = node.getPubCmRepLinkrel().getShortName();
		MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
		if (repoObj != null) {
			HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
			if (pkFmtAttrMap != null) {
				// A position with no entry still writes a tag, holding the placeholder.
				for (int i = 1; i <= pkFmtAttrMap.size();i++) {
					BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
					String value = null;
					if (fmtAttr != null) {
						CustomFormatAttrValue cfav = item.getItemMap().get("F_" + fmtAttr.getFormatAttrId());
						if (cfav != null) {
							value = cfav.getValue();
						}
					}
					if (value == null || value.length() == 0) {
						value = OUTPUT_VALUE_NULL;
     				}
					// Example: position 2 on link "acc" gives <pk2acc>.
					String tag = XML_TAG_PK + i + shortName;
					writeXml("<" +  tag + ">" + StringUtils.forXML(value) + "</" + tag + ">");
				}
			}
		}
	}


	/**
	 * Turns the rows of a result table into items and feeds each row to
	 * setupItemDataFromMultiRepoInXml. Each row has its ITEM_ID plus one linked item id per level
	 * of the converted preference, read from the column link<linkId>_item_id. These are stored in
	 * the item map under "L_<linkId>:ITEM_ID", with an empty string for a SQL null. Link info is
	 * cleared before each row.
	 */
	protected void setupItemDataFromMultiRepoInTable(String tableName, HashMap<Long, CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode,
			Bpublication publication, HashSet<Long> publicationDeatilItemIdSet, HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet,
			BuserPreference convertedUserPref, Bsession bsession, Session session) throws CatalogException, Exception {
		PreparedStatement pst = null;			
		ResultSet rs = null;	
		CustomDbConnection customConnection = null;
		try {
			// The connection comes from CustomDbConnection and is released through closeIfLocal in
			// the finally block.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String colNameStr = "item_id";
			HashMap<Long, String> colNameHash = new HashMap<Long, String>();
			// Without preference levels, only item ids are read, and rows carry no linked item
			// values.
			if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null && convertedUserPref.getBuserPrefLevels().size() != 0) {
				Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
				while (iter.hasNext()) {
					BuserPrefLevel level = iter.next();
					// Example: link 15 reads the column "link15_item_id".
					String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
					colNameStr = colNameStr + "," + col;
					colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
				}
			}
			// All columns are selected; only the ones named above are read.
			String query = "SELECT " + "* " + "from " +  tableName;
			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();
			while (rs.next()) {
				CustomRepositoryItem customItem = new CustomRepositoryItem();
				// getLong returns 0 for a SQL null ITEM_ID.
				Long itemId = new Long(rs.getLong("ITEM_ID"));
				customItem.setItemId(itemId);
				HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
				String textValue = null;
				Iterator<Long> iter = colNameHash.keySet().iterator();
				while (iter.hasNext()) {
					Long linkId = iter.next();
					String col = colNameHash.get(linkId);
					// getInt returns 0 for SQL null, so wasNull tells a real 0 from a missing
					// link.
					int intVal = rs.getInt(col);
					if (!rs.wasNull()) {
						textValue = String.valueOf(intVal);
					} else {
						textValue = "";
					}
					String value = textValue;
					// Example: link 15 and item 301 give the key "L_15:ITEM_ID" with the value
					// "301".
					String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);
					itemMap.put(linkedItemIDName, formatAttrValue);				
				}
				customItem.setItemMap(itemMap);
				// Info is cleared per row, as in the list path, so linked items do not carry
				// between rows.
				pubUtil.clearItemInfo(repLinkRelInfoHash);
				setupItemDataFromMultiRepoInXml(customItem, false, itemCache, rootNode, publication, false, publicationDeatilItemIdSet, 
						null, null, linkIdToShortNameHash, publishedItemIdSet, bsession);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The result set is closed before the statement, and the connection last.
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			// Errors while releasing the connection are ignored.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		
	}

}
