/*
 * Builds a tree of PubRepLinkrelNode objects for one publication context and writes the
 * publication XML. setupPubRepLinkrelNodeInXml creates a root node for the main repository, then
 * buildXmlLinkRelTree places each mapped link under an existing node over repeated passes. A link
 * is placed either by matching the current node's repository or by chaining uuids, and type code
 * 23 contexts then get join attributes and required fields added. Output goes to a file writer for
 * jobs or to a caller's StringBuffer otherwise. initXmlFile must run before initMetaDataFile,
 * which reuses the directory and file name it stores on PubOutput; writeXml drops text while
 * neither writer nor buffer is set.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class PubXmlUtil {

    /**
     * Facade singletons held in static fields and shared by every instance: rdf_ resolves linked
     * repositories, rlf_ loads link relationships and pubf_ stores the publication in initXmlFile.
     */
    private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
    private static PubFacade pubf_ = PubFacade.getInstance();
    
    /**
     * One PubUtil shared by all instances and threads; every node in the tree is created and given
     * its link info through it, and it writes the job log lines.
     */
    protected static PubUtil pubUtil = new PubUtil();
    
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	
    public final String OUTPUT_TAG_IMAGE_NAME			="image";	
    public final String OUTPUT_TAG_IMAGE_FILENAME		="file";
    public final String OUTPUT_TAG_IMAGE_CAPTION		="caption"; 
    public final String OUTPUT_TAG_IMAGE_CONTEXT		="context";
    public final String OUTPUT_TAG_IMAGE_PRIORITY		="priority";
    
    /**
     * Static and filled only by the constructor, so it is empty until a PubXmlUtil has been
     * constructed.
     */
    private static ArrayList<Long> EXCHANGE_REQUIRED_FIELDS = new ArrayList<Long>();
    
    /**
     * Each construction appends the same two ids again; addJoinAttrAndRequiredFields copies the
     * list into a HashSet, where the repeats collapse.
     */
    public PubXmlUtil(){
    	EXCHANGE_REQUIRED_FIELDS.add(Long.valueOf(-106L));
    	EXCHANGE_REQUIRED_FIELDS.add(Long.valueOf(-100L));
    }
    
    public PubRepLinkrelNode setupPubRepLinkrelNodeInXml(BpubContext pubContext, MasterDetailObject masterRepositoryObj, PubSpecObj pubSpecObj,
			    							 			 HashMap<String, PubRepLinkrelInfoObj>  repLinkRelInfoHash, Long userRepoTypeInd, PubDamInfo damInfo,
			    							 			 Bsession bsession, PrintWriter logFileWriter) throws Exception{
    	// The root of the tree is built for this repository, and its id selects which context
    	// mapping to use.
    	BmasterRepository mainMasterRepository = masterRepositoryObj.getMasterRepository();
    	HashMap<Long, ArrayList<BsavedSet>> savedSetHash = new HashMap<Long, ArrayList<BsavedSet>>();
    	
    	// Fills savedSetHash, which is read below for temporary sets and passed to every node's
    	// setRepLinkrelInfoObj call during tree building.
    	pubUtil.setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd, bsession, logFileWriter);
    	
    	Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
    	BpubContextMapRep pubContextMapRep = null;
    	boolean found = false;
    	// Stops at the first mapping whose repository id matches; ids are compared as ints, so
    	// they must fit in that range to match reliably.
    	while(iter.hasNext()){
    		pubContextMapRep = iter.next();
    		if(pubContextMapRep.getBmasterRepository().getRepositoryId().intValue() == mainMasterRepository.getRepositoryId().intValue()){
    			found = true;
    			break;
    		}
    	}
	
    	// A context with no mapping for the main repository cannot be published, so the build
    	// fails before any node is created.
    	if((!found) || (pubContextMapRep == null)){   	    		
    			throw new Exception("Publication context " + pubContext.getName() + " is not mapped to repository " + mainMasterRepository.getName());	    		
    	} else{
	    		logger.log(Level.INFO, "get child repo of the relationships ");
	    		//retrieve the child repo of the relationships
	    		Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
	    		// Replaces each link's relationship with one reloaded through rlf_ with the true
	    		// flag, so tree building below works on the reloaded relationship rather than the
	    		// one the mapping held.
	    		while(linkIter.hasNext()){
	    			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
	    			BlinkRelationship linkRelationship = rlf_.getLinkRelationship(pubCmRepLinkrel.getBlinkRelationship().getLinkRelationshipId(), true, bsession);
	    			pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
	    			
	    		}
	    		
	    		String mainShortName = pubContextMapRep.getShortName();
	    		// A blank short name falls back to the repository name for type code 23 contexts
	    		// and to "this" for all others.
	    		if(mainShortName == null || mainShortName.trim().equals("")){
	    			if(pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 23){
	    				mainShortName = pubContextMapRep.getBmasterRepository().getName();
	    			}else{
	    				mainShortName = "this";
	    			}
	    		}
	    						
	    		// The main repository has no link of its own, so a BpubCmRepLinkrel is synthesised
	    		// from the mapping to give the root node the same shape as link nodes.
	    		BpubCmRepLinkrel mainCmRepLinkrel = new BpubCmRepLinkrel();
	    		mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
	    		mainCmRepLinkrel.setShortName(mainShortName);
	    		mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
	
	    		// Copying the mapping's uuid decides the mode in buildXmlLinkRelTree: a null uuid
	    		// means placement by repository, a non-null one means placement by uuid chain.
	    		mainCmRepLinkrel.setUuid(pubContextMapRep.getUuid());
	    		mainCmRepLinkrel.setDynControlAttrList(pubContextMapRep.getDynControlAttrList());
	    		mainCmRepLinkrel.setDynAttrCnt(pubContextMapRep.getDynAttrCnt());

	    		// One token map shared by every node created during this build, root included,
	    		// passed down through all the add methods.
	    		HashMap<Long, Long> linkTokenHash = new HashMap<Long, Long>();
        
    			//create xml node for the main node
	    		PubRepLinkrelNode rootNode = pubUtil.createNewPubRepLinkrelNode(mainCmRepLinkrel, masterRepositoryObj, false,
    					pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);  
	    		
	    		
	    		// The print hierarchy attribute goes into the root's XML attribute map before the
	    		// key attributes below, so a key attribute equal to it is not also marked as a
	    		// key.
	    		if(pubSpecObj !=null && pubSpecObj.getPrintHierarchyFmtAttr() !=null){
					HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();		
					if(xmlFmtAttrSet == null){						
						xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
						rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
					}
					xmlFmtAttrSet.put(pubSpecObj.getPrintHierarchyFmtAttr().getFormatAttrId(), pubSpecObj.getPrintHierarchyFmtAttr());
					
				}
				

				// Adds the linked repository's primary key attributes to the root's XML
				// attributes; those not already present by the element's equals are also recorded
				// as key attributes.
				MasterRepositoryObject repoObj = rootNode.getLinkedRepoInMap();
				if(repoObj!=null){
					HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
					if(pkFmtAttrMap !=null){
						Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values().iterator();
						while(fmtIter.hasNext()){
							BformatAttr fmtAttr = fmtIter.next();
							HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode.getPubXmlAttrFormatAttrHash();		
							if(xmlFmtAttrSet == null){	
								xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
								rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
							}
							
							if(!xmlFmtAttrSet.values().contains(fmtAttr)){
								HashMap<Long, BformatAttr> keyFmtAttrHash = rootNode.getKeyAttrHash();
								if(keyFmtAttrHash==null){
									keyFmtAttrHash = new HashMap<Long, BformatAttr>();	
									rootNode.setKeyAttrHash(keyFmtAttrHash);
								}
								keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
							}
							xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
						}
					}
				}

				
				// Collects the ids of saved sets whose temporary indicator is 1 from every list in
				// savedSetHash; assumes the root's temp set already exists.
				Iterator<ArrayList<BsavedSet>> iter2 = savedSetHash.values().iterator();
				while(iter2.hasNext()){
					ArrayList<BsavedSet> savedSetList = iter2.next();
		
					if(savedSetList !=null){
						Iterator<BsavedSet> sIter = savedSetList.iterator();
						while(sIter.hasNext()){
							BsavedSet savedSet = sIter.next();
							if(savedSet.getTemporaryInd() !=null && savedSet.getTemporaryInd().intValue()==1){
								rootNode.getTempSavedSetIdSet().add(savedSet.getSavedSetId());
							}
						}
					}
				}

				
    			//set up child node saved set, search condition and selectable attributes
	    		pubUtil.setRepLinkrelInfoObj(rootNode, pubSpecObj, pubContext, 
					 savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
				
				// The root's linked repository is set to the given object before tree building,
				// because addXmlNodeToTree resolves each link against this value.
				rootNode.setLinkedRepoInMap(masterRepositoryObj);

    			//build up the container/xml tree. If could not completely built the tree, then
    			//return the link relatioinship left out in the mapping
    			Set<BpubCmRepLinkrel> linkRelLeft = buildXmlLinkRelTree(rootNode, pubContextMapRep.getBpubCmRepLinkrels(), 
													    	  pubContext, masterRepositoryObj, pubSpecObj,
															  savedSetHash, repLinkRelInfoHash, userRepoTypeInd,
															  damInfo, linkTokenHash, bsession,
    								                          logFileWriter);
    			
    			// Unplaced links do not fail the build; their short names are joined with commas,
    			// for example "acc,parts", and written to both the job log and the logger.
    			if(linkRelLeft != null && linkRelLeft.size() != 0){
    				String links = null;
    				Iterator<BpubCmRepLinkrel> linkLeftIter = linkRelLeft.iterator();
    				while(linkLeftIter.hasNext()){
    					BpubCmRepLinkrel pubCmRepLinkrel = linkLeftIter.next();
    					if(links == null){
    						links = pubCmRepLinkrel.getShortName();
    					}else{
    						links += "," + pubCmRepLinkrel.getShortName();
    					}
    				}
    				pubUtil.writeLog(logFileWriter, "Wanning: Links not used in mapping: "+links);
    				logger.log(Level.INFO, "Wanning: Links not used in mapping: "+links);
    			}	    			
				
				// Only type code 23 contexts get the required fields and join attributes, added
				// recursively from the root.
				if(pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() ==23){
	    			//add join criteria attribute to select list or as requird params
	    			addJoinAttrAndRequiredFields(rootNode);
				}
	    			    			
				logger.log(Level.INFO, "set RepLinkrelInfoObj in the hash");
				return rootNode;
    	}
    }

    //add xml node to the right container
    private boolean addXmlNodeToTree(PubRepLinkrelNode curNode, BpubCmRepLinkrel linkrelToAdd, List<BlinkRelationship> relationshipList,				    		 
	    BpubContext pubContext, PubSpecObj pubSpecObj, HashMap<Long, 
	    ArrayList<BsavedSet>> savedSetHash, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, 
	    Long userRepoTypeInd, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, 
	    PrintWriter logFileWriter) throws Exception{

    	// Depth-first search for the node a link belongs under: if rdf_ resolves a linked
    	// repository for the link against curNode, the new node is attached there and true is
    	// returned; otherwise each child is tried in order and the first success wins. false means
    	// no node in this subtree matched, and buildXmlLinkRelTree retries the link in a later
    	// pass.
    	boolean found = false;

    	//end of recursion does not have any valid node
    	if(curNode == null || linkrelToAdd == null) return found;

    	BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
    	
    	//check if the linked repository is current node's ancestor 
    	MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepoInMap(),  bsession);
    	// A non-null repository means the link connects to curNode's repository, so the new node
    	// becomes a child of curNode.
    	if(repo !=null){
			//add it to the parent container list
			ArrayList<PubRepLinkrelNode> nodeList = curNode.getParentLinkNodeList();
			if(nodeList == null){
				nodeList = new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			
			//create a new node and its parent hierarchy node

			boolean isParent = false;
			// Records whether the resolved repository is the parent side of the link; it is passed
			// to node creation as the isParent flag.
			if(rdf_.isParentRepoInLink(linkRelationship, repo)){
				isParent = true;
			}
			
			PubRepLinkrelNode newNode = pubUtil.createNewPubRepLinkrelNode(linkrelToAdd, null, isParent,
					pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);					
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, 
					   savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
			// Appended after its link info is set, so the node is complete before it is reachable
			// from the tree.
			nodeList.add(newNode);
			
			MasterRepositoryObject repoObj = newNode.getLinkedRepoInMap();
			if(repoObj!=null){
				HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
				if(pkFmtAttrMap !=null){
					Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values().iterator();
					while(fmtIter.hasNext()){
						BformatAttr fmtAttr = fmtIter.next();
						HashMap<Long, BformatAttr> xmlFmtAttrSet = newNode.getPubXmlAttrFormatAttrHash();
						if(xmlFmtAttrSet == null){
							xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
							newNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
						}
						
						// Unlike the root and uuid paths, which compare values, this compares
						// attribute ids; a primary key attribute not yet present by id is also
						// recorded as a key attribute.
						if(!xmlFmtAttrSet.keySet().contains(fmtAttr.getFormatAttrId())){	
							HashMap<Long, BformatAttr> keyFmtAttrHash = newNode.getKeyAttrHash();
							if(keyFmtAttrHash==null){
								keyFmtAttrHash = new HashMap<Long, BformatAttr>();	
								newNode.setKeyAttrHash(keyFmtAttrHash);
							}
							keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
						}
						xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
				}
			}
			
			
			

			//if this link relationship is a accessory link, create a reverse accessory item link to find the accessory item 
			if(String.valueOf("2").equals(linkRelationship.getSubTypeCode()) &&
				(linkRelationship.getBmasterRepository().getRepositoryId().intValue() ==
			   	  curNode.getLinkedRepoInMap().getMasterRepository().getRepositoryId().intValue())){
				
				// For a subtype "2" link whose own repository is curNode's repository, a reverse
				// link is looked up in the full relationship list loaded by buildXmlLinkRelTree.
				BlinkRelationship accReverseLink = pubUtil.getReverseAccessoryLink(linkRelationship, relationshipList, bsession);
				if(accReverseLink ==null ){	    				

					BmasterRepository gChildRepo = pubUtil.getChildRepo(linkrelToAdd.getBlinkRelationship());
					// Without a reverse link the accessory items cannot be reached, so the whole
					// build fails with a localized message naming the child repository and the
					// link's repository.
					throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.accessory.reverse.link", bsession), 
										gChildRepo.getName(), linkrelToAdd.getBlinkRelationship().getBmasterRepository().getName()));

				}else{
					//create a accessory item link
		    		BpubCmRepLinkrel accPubCmRepLinkrel = new BpubCmRepLinkrel();
		    		// The item link's short name is the accessory link's name plus "_item", for
		    		// example "acc" becomes "acc_item".
		    		accPubCmRepLinkrel.setShortName(linkrelToAdd.getShortName() + "_item");
		    		accPubCmRepLinkrel.setBlinkRelationship(accReverseLink);
		    		PubRepLinkrelNode accItemNode = pubUtil.createNewPubRepLinkrelNode(
		    				accPubCmRepLinkrel, null, false,
		    				pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);  
	
		    		ArrayList<PubRepLinkrelNode>accNodeList = new ArrayList<PubRepLinkrelNode>();
		    		accNodeList.add(accItemNode);

					//add accessory item as the child container of the new node
					newNode.setParentLinkNodeList(accNodeList);
					
					//the accessoy attr can only be entidied attribute of current node
					accItemNode.setPubXmlAttrHash(curNode.getPubXmlAttrHash());
					// The item node is given curNode's attribute hashes rather than its own, so it
					// outputs the attributes chosen for the current node.
					accItemNode.setPubXmlAttrFNameHash(curNode.getPubXmlAttrFNameHash());
					
					//set up child node saved set, search condition and selectable attributes
					pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, 
							 savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
	
					logger.log(Level.INFO, "Link '" + linkrelToAdd.getShortName() + "' is a accessory link of main repo. Reverse link is " + accReverseLink.getName());					
				}
			}
				
			// Returns true whether or not an accessory item node was added; the accessory branch
			// either completes or throws.
			return true;
    	}
    	
    	//if the linked repository is not current node's ancestor, search its children to find which child container the node to be added
    	List<PubRepLinkrelNode> children = curNode.getParentLinkNodeList();
    	// Reached only when the link does not connect to curNode's repository; a leaf with an
    	// empty child list ends this branch of the search.
    	if(children.size() == 0){
    		return false;
    	}

    	Iterator<PubRepLinkrelNode> it = children.iterator();	
    	while(it.hasNext()){
    		PubRepLinkrelNode child = it.next();
    		found = addXmlNodeToTree(child, linkrelToAdd, relationshipList, pubContext, pubSpecObj, savedSetHash, repLinkRelInfoHash, userRepoTypeInd, 
    				damInfo, linkTokenHash, bsession, logFileWriter);
    		if(found){
    			return found;
    		}
    	}

    	return found;
    }
    
    /**
     * Uuid-mode counterpart of addXmlNodeToTree: a link is placed under the node whose link uuid
     * equals the link's previous uuid, searched depth-first with the first match winning. Every
     * visited node's link must carry a uuid.
     */
    private boolean addXmlNodeToTreeUsingUuid(PubRepLinkrelNode curNode, BpubCmRepLinkrel linkrelToAdd, 
	    BpubContext pubContext, PubSpecObj pubSpecObj, 
	    HashMap<Long, ArrayList<BsavedSet>> savedSetHash, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, 
	    Long userRepoTypeInd, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, 
	    PrintWriter logFileWriter) throws Exception{

    	boolean found = false;
    	if(curNode == null || linkrelToAdd == null) return found;

    	// Matching is by identity in the chain only; the repository is resolved afterwards just to
    	// decide isParent, and a null result is still passed to isParentRepoInLink.
    	if(curNode.getPubCmRepLinkrel().getUuid().equals(linkrelToAdd.getPrevUuid())){
			//add it to the parent container list
			ArrayList<PubRepLinkrelNode> nodeList = curNode.getParentLinkNodeList();
			if(nodeList == null){
				nodeList = new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			
			//create a new node and its parent hierarchy node

			boolean isParent = false;
			BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
			MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepoInMap(),  bsession);
			if(rdf_.isParentRepoInLink(linkRelationship, repo)){
				isParent = true;
			}
			
			PubRepLinkrelNode newNode = pubUtil.createNewPubRepLinkrelNode(linkrelToAdd, null, isParent,
					pubContext, pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, 
					   savedSetHash, repLinkRelInfoHash, false, bsession, logFileWriter);
			nodeList.add(newNode);
			
			MasterRepositoryObject repoObj = newNode.getLinkedRepoInMap();
			if(repoObj!=null){
				HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
				if(pkFmtAttrMap !=null){
					Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values().iterator();
					while(fmtIter.hasNext()){
						BformatAttr fmtAttr = fmtIter.next();
						HashMap<Long, BformatAttr> xmlFmtAttrSet = newNode.getPubXmlAttrFormatAttrHash();
						if(xmlFmtAttrSet == null){
							xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
							newNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
						}
						
						// Same key attribute rule as the root: a primary key attribute is marked
						// as a key only if no equal attribute is already among the XML attributes.
						if(!xmlFmtAttrSet.values().contains(fmtAttr)){
							HashMap<Long, BformatAttr> keyFmtAttrHash = newNode.getKeyAttrHash();
							if(keyFmtAttrHash==null){
								keyFmtAttrHash = new HashMap<Long, BformatAttr>();	
								newNode.setKeyAttrHash(keyFmtAttrHash);
							}
							keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
						}
						xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
				}
			}

			return true;
    	}
    	
    	// No uuid match here, so the search descends into children; an empty child list means the
    	// link's predecessor is not in this subtree.
    	List<PubRepLinkrelNode> children = curNode.getParentLinkNodeList();
    	if(children.size() == 0){
    		return false;
    	}

    	Iterator<PubRepLinkrelNode> it = children.iterator();	
    	while(it.hasNext()){
    		PubRepLinkrelNode child = it.next();
    		found = addXmlNodeToTreeUsingUuid(child, linkrelToAdd, pubContext, pubSpecObj, savedSetHash, repLinkRelInfoHash, 
    				userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
    		if(found){
    			return found;
    		}
    	}

    	return found;
    }    
    
    //build the publish container/link/repository tree
    private Set<BpubCmRepLinkrel> buildXmlLinkRelTree(PubRepLinkrelNode rootNode, Set<BpubCmRepLinkrel> linkRelList, 
			   					      		BpubContext pubContext, MasterRepositoryObject masterRepositoryObj, PubSpecObj pubSpecObj,
											  	HashMap<Long, ArrayList<BsavedSet>> savedSetHash, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, 
											  	Long userRepoTypeInd, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession, 
											  	PrintWriter logFileWriter) throws
											  	Exception{
		
		// The relationship list is needed only for accessory reverse-link lookups in repository
		// mode, so it is loaded only when the root has no uuid.
		List<BlinkRelationship> relationshipList = null;
		// Nothing to place: the input is returned unchanged, which may be null or an empty set,
		// and the caller's null and size check handles both.
		if((rootNode == null || linkRelList == null || linkRelList.size()==0) ) return linkRelList;
		
		if(rootNode.getPubCmRepLinkrel().getUuid() == null){
			relationshipList = rlf_.getLinkRelationshipList(false, bsession);
		}
		
		Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
		Set<BpubCmRepLinkrel> ListToProcess = linkRelList;
		boolean found = true;
		// Repeats passes over the unplaced links, because a link whose parent node is added later
		// in a pass fails earlier in that pass. Example: root→A→B→C iterated as C, B, A; pass 1
		// places A and leaves {C, B}, pass 2 places B if C is tried first, pass 3 places C. At
		// most one pass per link.
		while(true){
			
			Iterator<BpubCmRepLinkrel> iter = ListToProcess.iterator();
			while(iter.hasNext()){
				BpubCmRepLinkrel pubCmRepLinkrel = iter.next();
				found = true;
				if(rootNode.getPubCmRepLinkrel().getUuid() == null){
					found = addXmlNodeToTree(rootNode, pubCmRepLinkrel, relationshipList,
				   	   					     pubContext, pubSpecObj, savedSetHash, repLinkRelInfoHash, userRepoTypeInd,
											 damInfo, linkTokenHash, bsession, logFileWriter); 
				}else{
					found = addXmlNodeToTreeUsingUuid(rootNode, pubCmRepLinkrel, pubContext, pubSpecObj, savedSetHash, repLinkRelInfoHash, 
							userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
				}					
				if(!found){
    				linkRelLeft.add(pubCmRepLinkrel);
				}
			}
			
			//all links have been added to the tree
			if(linkRelLeft.size() == 0 ){
    			return null;
    		}
			
			// A pass that placed nothing will place nothing next time either, since the tree did
			// not change, so the remaining links are returned to stop the loop.
			if(linkRelLeft.size() == ListToProcess.size()){
				//no nodes are added in this iteration. Stop here
	    		return linkRelLeft;			
			}else{
				//reset to build the tree again
				ListToProcess = linkRelLeft;
				linkRelLeft = new HashSet<BpubCmRepLinkrel>();
			}			
		}
    }
    
    /**
     * Opens the main output and writes the XML declaration and the opening Root element. Jobs
     * write to a file; other runs write to outputBuf. The directory and file name are stored on
     * pubOutput first so initMetaDataFile can build its own path from them.
     */
    public PubOutput initXmlFile(PubOutput pubOutput, PubSpecObj pubSpecObj, String publishFileName, 
    							 String fullPathDirToZip, Bpublication publication, StringBuffer outputBuf,
    							 Bsession bsession, PrintWriter logFileWriter) 
        throws Exception{

    	logger.log(Level.INFO, "Enter");
    	
    	pubOutput.setPublishFileName(publishFileName);
    	pubOutput.setFullPathDirToZip(fullPathDirToZip);
    	
    	try{
    		String outputEncoding = pubSpecObj.getOutputEncoding();
			// The spec's encoding wins; the "publish.output.encoding" config value is used only
			// when the spec gives none.
			if(outputEncoding == null || outputEncoding.length()==0){
				outputEncoding = env.getConfig("publish.output.encoding");			
			}
			
			Charset charset = null;
	    	if(outputEncoding !=null && outputEncoding.trim().length()!=0){
	    		try{
	    			charset = Charset.forName(outputEncoding);
	    			pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
	    		}catch(Exception e){
	    			// An unsupported encoding name is logged and leaves charset null, so the job
	    			// path below falls back instead of failing.
	    			logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), outputEncoding));
	    		} 			
	    	}

    		//init xml file
    		if(pubSpecObj.isJob()){

	        	// The directory and name are joined with no separator, so fullPathDirToZip must
	        	// end with one; for example "out/" and "cat1" give "out/cat1.xml".
	        	String publishFileFullPath = fullPathDirToZip + publishFileName + ".xml";
	        	logger.log(Level.FINE, "Creating output file " + publishFileFullPath);
	        	
	        	// With no usable charset the default encoding is used; the warning is logged only
	        	// when an encoding name was given but rejected.
	        	if(charset ==null) {
	    			if(outputEncoding !=null && outputEncoding.trim().length()!=0){	    			
	    				pubUtil.writeLog(logFileWriter, "publish.output.encoding is not defined or " +
	    						"invalid.  Output file is in " + PubUtil.defaultOutputEncoding + " encoding");
	    			}
	    			outputEncoding = PubUtil.defaultOutputEncoding;
					charset = Charset.forName(outputEncoding);
	    			pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
	        	}
	        	
	        	if(outputEncoding!=null &&!outputEncoding.equalsIgnoreCase("UTF-16BE") &&
	        			outputEncoding.equalsIgnoreCase("UTF-16LE")){
	        	}
	        	
	        	// The writer is stored on pubOutput and not closed here; all later writeXml calls
	        	// for this output go through it.
	        	OutputStream outputStream=new FileOutputStream(publishFileFullPath);
	        	Writer xmlWriter = new OutputStreamWriter(outputStream, charset);
	        	
	    		pubOutput.setDataWriter(xmlWriter);
	    		pubOutput.setFileNameFullPath(publishFileFullPath);
    		}else{
    			// Non-job runs keep the XML in the caller's buffer, which writeXml uses because no
    			// data writer is set.
    			pubOutput.setOutputBuf(outputBuf);
    		}
    		
    		//write the beginning tags
    		writeXml("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\" standalone=\"yes\"?>", pubOutput);
    		writeXml("<Root>", pubOutput);
    		
    		//store the publication
    		if(publication != null && publication.getPublicationId() ==null){
    			pubf_.storePublication(publication, bsession); 
    		}

    		return pubOutput;	    	

    	} catch(Exception ex){
        	// Any failure, including the file open, is rethrown as a plain Exception carrying only
        	// the original message.
        	throw new Exception("Error creating output file:" +  ex.getMessage());
		}
    }   
    
    
    /**
     * Opens the metadata output with the same encoding rules as initXmlFile but writes no header.
     * For jobs it needs the directory and file name initXmlFile stored on pubOutput.
     */
    public PubOutput initMetaDataFile(PubOutput pubOutput, PubSpecObj pubSpecObj, StringBuffer outputBuf, Bsession bsession,
    				  				  PrintWriter logFileWriter) throws Exception{

    	logger.log(Level.INFO, "Enter");
    	
    	try{
    		String outputEncoding = pubSpecObj.getOutputEncoding();
			if(outputEncoding == null || outputEncoding.length()==0){
				outputEncoding = env.getConfig("publish.output.encoding");			
			}
			
			Charset charset = null;
	    	if(outputEncoding !=null && outputEncoding.trim().length()!=0){
	    		try{
	    			charset = Charset.forName(outputEncoding);
	    			pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
	    		}catch(Exception e){
	    			logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), outputEncoding));
	    		} 			
	    	}

    		//init xml file
    		if(pubSpecObj.isJob()){

	        	// For example directory "out/" and name "cat1" give "out/cat1_metaData.xml".
	        	String publishFileFullPath = pubOutput.getFullPathDirToZip() + pubOutput.getPublishFileName() + "_metaData.xml";
	        	logger.log(Level.FINE, "Creating output file " + publishFileFullPath);
	        	
	        	if(charset ==null) {
	    			if(outputEncoding !=null && outputEncoding.trim().length()!=0){	    			
	    				pubUtil.writeLog(logFileWriter, "publish.output.encoding is not defined or " +
	    						"invalid.  Output file is in " + PubUtil.defaultOutputEncoding + " encoding");
	    			}
	    			outputEncoding = PubUtil.defaultOutputEncoding;
					charset = Charset.forName(outputEncoding);
	    			pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
	        	}
	        	
	        	if(outputEncoding!=null &&!outputEncoding.equalsIgnoreCase("UTF-16BE") &&
	        			outputEncoding.equalsIgnoreCase("UTF-16LE")){
	        	}
	        	
	        	OutputStream outputStream=new FileOutputStream(publishFileFullPath);
	        	Writer xmlWriter = new OutputStreamWriter(outputStream, charset);
	        	
	    		pubOutput.setMetaDataWriter(xmlWriter);
    		}else{
    			// Outside jobs metadata shares the same buffer as the main XML, so both are
    			// appended to outputBuf.
    			pubOutput.setOutputBuf(outputBuf);
    		}

    		return pubOutput;	   
    		
    	} catch(Exception ex){
        	throw new Exception("Error creating output file:" +  ex.getMessage());
		}
    }       
    
    /**
     * Synchronized on this instance, so concurrent writers using one PubXmlUtil do not interleave
     * a write. The data writer is used when set; otherwise the buffer; with neither the text is
     * dropped.
     */
    public synchronized void writeXml(String text, PubOutput pubOutput) throws Exception{
    	if(pubOutput!=null && pubOutput.getDataWriter()!=null){
    		pubOutput.getDataWriter().write(text);
    	}else if (pubOutput!=null && pubOutput.getOutputBuf()!=null){
    		pubOutput.getOutputBuf().append(text);
    	}
    }

    /**
     * Same rule as writeXml but prefers the metadata writer, falling back to the shared buffer.
     */
    public synchronized void writeXmlMetaData(String text, PubOutput pubOutput) throws Exception{
    	if(pubOutput!=null && pubOutput.getMetaDataWriter()!=null){
    		pubOutput.getMetaDataWriter().write(text);
    	}else if (pubOutput!=null && pubOutput.getOutputBuf()!=null){
    		pubOutput.getOutputBuf().append(text);
    	}
    }    
    
    private void writeXml (PubSpecObj pubSpecObj, String tag, String value, PubOutput pubOutput) throws Exception{
    	// An empty or null value is skipped unless the spec asks to output null values, in which
    	// case an element is still written.
    	if(value ==null || value.length() == 0){
    		if(pubSpecObj.isOutputNullAttrValue()){
    			//output zero length string for this case
    		}else{
    			return;
    		}
    	}

    	// The value is passed through StringUtils.forXML before it is wrapped in the start and end
    	// tags.
    	writeXml("<" + tag + ">" + StringUtils.forXML(value) + "</"+ tag + ">", pubOutput);
    }

    /**
     * Non-batch calls go through writeXml and ignore attrHash. Batch calls append to outputBuf
     * directly, without synchronization, and return silently when outputBuf is null.
     */
    public void writeItemXml (PubSpecObj pubSpecObj, String tag, String value, LinkedHashMap<String, String> attrHash, PubOutput pubOutput, 
			  StringBuffer outputBuf, boolean isBatchJob) throws Exception{
    	if(!isBatchJob){
    		writeXml(pubSpecObj, tag, value, pubOutput);
    		
    	}else{
    	
	    	if(outputBuf == null){
	    		return;
	    	}
	    	if(value ==null || value.length() == 0){
		    	if(pubSpecObj.isOutputNullAttrValue()){
		    		//output zero length string for this case
		    	}else{
		    		return;
		    	}
	    	}
    	
	    	// Attributes follow the LinkedHashMap's insertion order, each value passed through
	    	// forXML; for tag "sku", attrHash {id→"7"} and value "X" the shape is <sku
	    	// id="7">X</sku>.
	    	outputBuf.append("<" + tag);
	    	
	        if(attrHash != null){
	        	Iterator<String> iter = attrHash.keySet().iterator();
	        	while(iter.hasNext()){
	        		String attrName = iter.next();
	        		outputBuf.append(" " + attrName +"=\"" + StringUtils.forXML(attrHash.get(attrName)) + "\"");
	        	}
	        }
	    	
	    	outputBuf.append(">" + StringUtils.forXML(value) + "</"+ tag + ">");
    	}
    }    
    
    /**
     * Raw text, not escaped; empty or null text is skipped, and batch calls append to outputBuf
     * only when it is not null.
     */
    public void writeItemXml(String text, PubOutput pubOutput, StringBuffer outputBuf, boolean isBatchJob) throws Exception{
    	if(text ==null || text.length()==0) return;
    	
    	if(!isBatchJob){
    		writeXml(text, pubOutput);
    	}else{
    		if(outputBuf !=null){
    			outputBuf.append(text);    			
    		}
    	}
    }
    
    /**
     * Flushes only the data writer, not the metadata writer; flush errors are swallowed so a
     * failed flush does not interrupt publishing.
     */
    public synchronized void flushXml(PubOutput pubOutput){    	
		if(pubOutput!=null && pubOutput.getDataWriter()!=null){
			try{
				pubOutput.getDataWriter().flush();
    		}catch(Exception e){};
		}    	
    }
    
    /**
     * Recursive pass for type code 23 contexts: adds the required field ids to the node's item
     * state set, then turns each child link's join conditions into key attributes and join
     * mappings. It recurses only into children whose link has join conditions, and needs the
     * node's linked repository and child list to be non-null.
     */
    public void addJoinAttrAndRequiredFields(PubRepLinkrelNode node){
    	if(node ==null) return;
    	
    	//add system required fields
    	if(node.getPubXmlAttrItemStateSet() == null){
    		node.setPubXmlAttrItemStateSet(new HashSet<Long>());
    	}
    	node.getPubXmlAttrItemStateSet().addAll(EXCHANGE_REQUIRED_FIELDS);
    	
    	// Each child of node is visited once per call; children whose link has no join conditions
    	// get neither mappings nor a recursive call.
    	Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
        
    	while(iter.hasNext()){
    		PubRepLinkrelNode childNode = iter.next();
    		if(childNode.getLinkToUse() != null && childNode.getLinkToUse().getBlinkJoinConditions() !=null){
    			Iterator<BlinkJoinCondition> joinIter = childNode.getLinkToUse().getBlinkJoinConditions().iterator();
    			while(joinIter.hasNext()){
    				BlinkJoinCondition linkJoinCondition = joinIter.next();
    				
    				BformatAttr curJoinAttr = null, linkJoinAttr =null;
    				String linkJoinValue =null;
    				
    				// The condition's child-side attribute is tested first against node's
    				// repository mapping, then against the child's; the parent-side attribute is
    				// then tested the same way and overrides any match. Example: child attr 5,
    				// parent attr 9, node maps 9 and the child maps 5; the result is curJoinAttr 9
    				// and linkJoinAttr 5.
    				BformatAttr fmtAttr = linkJoinCondition.getBformatAttrByChildFormatAttrId();
    				PubRepLinkrelNode curNode = node;
    				if((fmtAttr != null) && (curNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash().keySet().
	    			   		contains(fmtAttr.getFormatAttrId()))){
    					HashMap<Long, BformatAttr> keyFmtAttrHash = curNode.getKeyAttrHash();
    					if(keyFmtAttrHash==null){
    						keyFmtAttrHash = new HashMap<Long, BformatAttr>();
    						curNode.setKeyAttrHash(keyFmtAttrHash);
    					}
    					keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
    					curJoinAttr = fmtAttr;
	            	}else{					            
	            		// An attribute node's repository does not map keeps the condition's join
	            		// value instead, for use when only node's side has an attribute.
	            		if(linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().length() !=0){
	            			linkJoinValue = linkJoinCondition.getJoinValue();
	            		}
	            	}    				

    				// The child is checked with null guards that the node side lacks; a matching
    				// attribute becomes a key attribute of the child.
    				curNode = childNode;
    				if((fmtAttr != null) && (curNode!=null) && (curNode.getLinkedRepo()!=null) && (curNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash().keySet().
	    			   		contains(fmtAttr.getFormatAttrId()))){
    					HashMap<Long, BformatAttr> keyFmtAttrHash = curNode.getKeyAttrHash();
    					if(keyFmtAttrHash==null){
    						keyFmtAttrHash = new HashMap<Long, BformatAttr>();
    						curNode.setKeyAttrHash(keyFmtAttrHash);
    					}
    					keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
    					linkJoinAttr = fmtAttr;
	            	}				            	
	            	
    				// Repeats both checks for the parent-side attribute; curNode is reset to node
    				// because the child-side checks left it pointing at the child.
    				fmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
    				curNode = node;
	            	if((fmtAttr != null) && (curNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash().keySet().
	            			contains(fmtAttr.getFormatAttrId()))){
            			HashMap<Long, BformatAttr> keyFmtAttrHash = curNode.getKeyAttrHash();
            			if(keyFmtAttrHash==null){
            				keyFmtAttrHash = new HashMap<Long, BformatAttr>();
            				curNode.setKeyAttrHash(keyFmtAttrHash);
            			}
            			keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
            			curJoinAttr = fmtAttr;
	            	}else{					            
	            		if(linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().length() !=0){
	            			linkJoinValue = linkJoinCondition.getJoinValue();
	            		}
	            	}
	            	
    				curNode = childNode;
    				if((fmtAttr != null) && (curNode!=null) && (curNode.getLinkedRepo()!=null) && (curNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash().keySet().
	    			   		contains(fmtAttr.getFormatAttrId()))){
    					HashMap<Long, BformatAttr> keyFmtAttrHash = curNode.getKeyAttrHash();
    					if(keyFmtAttrHash==null){
    						keyFmtAttrHash = new HashMap<Long, BformatAttr>();
    						curNode.setKeyAttrHash(keyFmtAttrHash);
    					}
    					keyFmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
	            		linkJoinAttr = fmtAttr;
	            	}				            	

    				// A join is recorded only when node's side has an attribute. With a child
    				// attribute it is stored in both directions, for example (9, child, 5) on node
    				// and 5→9 on the child; with only a constant value, the value is stored under
    				// node's attribute id.
    				if(curJoinAttr!=null){
    					if(linkJoinAttr != null){
    						node.addJoinLinkToChildAttrHash(curJoinAttr.getFormatAttrId(), childNode, linkJoinAttr);
	    					if(childNode.getJoinLinkToParentAttrHash()==null){
	    						childNode.setJoinLinkToParentAttrHash(new HashMap<BformatAttr, BformatAttr>());
	    					}
	    					childNode.getJoinLinkToParentAttrHash().put(linkJoinAttr, curJoinAttr);
						}else if(linkJoinValue != null){
							// Join values are keyed by attribute id, so a later condition on the
							// same attribute replaces an earlier value.
							HashMap<Long, String> joinValueHash = node.getJoinValueHash();
							if(joinValueHash==null){
								joinValueHash = new HashMap<Long, String>();
								node.setJoinValueHash(joinValueHash);
							}				            					
							joinValueHash.put(curJoinAttr.getFormatAttrId(), linkJoinValue);
						}
					}
    			}	 
    			
    			// Recurses so the child applies the same rules to its own children and gets the
    			// required field ids too.
    			addJoinAttrAndRequiredFields(childNode);
    		}
    	}
    }
    
}
