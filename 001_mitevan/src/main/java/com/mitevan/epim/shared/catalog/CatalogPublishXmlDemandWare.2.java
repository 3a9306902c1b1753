package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogPublishXmlDemandWare {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade
			.getInstance();
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade
			.getInstance();
	
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static PubUtil pubUtil=new PubUtil();
	
	
	private ArrayList<Blanguage> languageList = new ArrayList<Blanguage>();

	private Bsession bsession;


	private HashMap<String,PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String,PubRepLinkrelInfoObj>();

	
	private PrintWriter logFileWriter=null;
	private MasterRepositoryObject PRODUCT_LINK_MASTER_REPO_OBJ=null;
	
	
	/**
	 * Attribute names come from configuration, with the second argument as the default; they are
	 * looked up by name in the linked repository's profile.
	 */
	private final String Product_ProductNoAttributeName = env.getConfig("publish.demandware.xml.product.productNo","productNo");
	
	
	
	
	private final String Product_BrandAttributeName = env.getConfig("publish.demandware.xml.product.brand","Brand");
	/**
	 * Set by addNodeToTreeUsingUuid when it places a Product link, and null until then.
	 */
	private String productSnapShotTableName=null;
	private String brandAttrFNameInProduct=null;
	private String prodNumAttrFNameInProduct=null;
	
	
	
	

	private final String AREA_AreaAttributeName = env.getConfig("publish.demandware.xml.area.area","Area");
	
	
	

	/**
	 * Set by addNodeToTreeUsingUuid when it places an Area link, and null until then.
	 */
	private String areaAttrFNameInArea=null;
	private String relationshipSnapShotTableName=null;
	
	
	
	private  String Relationships_parentProdIDAttributeName = env.getConfig("publish.demandware.xml.relationship.parentProductId","Parent ProductID");
	private  String Relationships_relatedProdIDAttributeName = env.getConfig("publish.demandware.xml.relationship.relatedProductId","Related ProductID");
	
	
	/**
	 * Set by addNodeToTreeUsingUuid when it places a Relationships link, and null until then.
	 */
	private String parentProdIDAttrFNameInRelationships=null;
	private String relatedProdIDAttrFNameInRelationships=null;
	
	/**
	 * Codes stored by setCustomeNodeType in addNodeToTreeUsingUuid to mark which link short name
	 * produced a node.
	 */
	private int LINK_REPO_AREA=1;
	private int LINK_REPO_PRICE=2;
	private int LINK_REPO_UOM=3;
	private int LINK_REPO_RELATIONSHIP=4;
	private int LINK_REPO_PRODUCT=5;
	private int LINK_REPO_BRAND=6;
	private int LINK_REPO_SERIES=7;
	
	
	/**
	 * Depth-first search for the first node whose linked repository the link connects to. The new
	 * node is added to that node's children, and true is returned; false means no node in this
	 * subtree matched.
	 */
	private boolean addNodeToTree(PubRepLinkrelNode curNode,
			BpubCmRepLinkrel linkrelToAdd,
			List<BlinkRelationship> relationshipList,
			BpubContext pubContext,PubSpecObj pubSpecObj,
			HashMap<Long,ArrayList<BsavedSet>> savedSetHash,Long userRepoTypeInd,
			PubDamInfo damInfo,HashMap<Long, Long> linkTokenHash,Session session) throws Exception {
		
		boolean found=false;
		if(curNode==null || linkrelToAdd==null){
			return false;
		}
		BlinkRelationship linkRelationship=linkrelToAdd.getBlinkRelationship();
		
		//see the repository is linked down to current node
		MasterRepositoryObject repo=rdf_.getLinkedRepositoryObj(linkRelationship,curNode.getLinkedRepoInMap(),bsession);
		if(repo!=null){
			ArrayList<PubRepLinkrelNode> nodeList=curNode.getParentLinkNodeList();
			if(nodeList==null){
				nodeList=new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			boolean isParent=false;
			//check whether the linked repo is the parent side of the link
			if(rdf_.isParentRepoInLink(linkRelationship, repo)){
				isParent=true;
			}
			PubRepLinkrelNode newNode=pubUtil.createNewPubRepLinkrelNode(linkrelToAdd,null,isParent,pubContext,pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession,logFileWriter);
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash,
					repLinkRelInfoHash, false,bsession,logFileWriter);
			
			MasterRepositoryObject repoObj=newNode.getLinkedRepoInMap();
			if(repoObj!=null){
				// Primary-key format attributes of the linked repository are added to the node's
				// XML attribute hash, keyed by format attribute id; the same id overwrites.
				HashMap<Long,BformatAttr> pkFmtAttrMap=repoObj.getPkFormatAttrMap();
				if(pkFmtAttrMap!=null){
					Iterator<BformatAttr> fmtIter=pkFmtAttrMap.values().iterator();
					while(fmtIter.hasNext()) {
						BformatAttr fmtAttr=fmtIter.next();
						HashMap<Long,BformatAttr> xmlFmtAttrSet=newNode.getPubXmlAttrFormatAttrHash();
						if(xmlFmtAttrSet==null){
							xmlFmtAttrSet=new HashMap<Long,BformatAttr>();
							newNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
						}
						xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(), fmtAttr);
					}
				}
			}
			nodeList.add(newNode);
		
			//create sub link node
			
			if(String.valueOf("2").equals(linkRelationship.getSubTypeCode()) && 
				linkRelationship.getBmasterRepository().getRepositoryId().intValue()==curNode.getLinkedRepoInMap().getMasterRepository().getRepositoryId().intValue()){
				//it is accessory link
				BlinkRelationship accReverseLink=pubUtil.getReverseAccessoryLink(linkRelationship,relationshipList,bsession);
				// An accessory link with no reverse link cannot be published, so the whole tree
				// build stops with a localized error.
				if(accReverseLink==null){
					BmasterRepository gChildRepo=pubUtil.getChildRepo(linkrelToAdd.getBlinkRelationship());
					//throw error if link is not defined
					throw new Exception(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.accessory.reverse.link",bsession),
							gChildRepo.getName(),
							linkrelToAdd.getBlinkRelationship().getBmasterRepository().getName()));
				}
				BpubCmRepLinkrel accPubCmRepLinkrel=new BpubCmRepLinkrel();
				accPubCmRepLinkrel.setShortName(linkrelToAdd.getShortName()+"_item");
				accPubCmRepLinkrel.setBlinkRelationship(accReverseLink);
				
				PubRepLinkrelNode accItemNode=pubUtil.createNewPubRepLinkrelNode(accPubCmRepLinkrel,null,false,pubContext,pubSpecObj,userRepoTypeInd, damInfo, linkTokenHash, bsession,logFileWriter);
				ArrayList<PubRepLinkrelNode>accNodeList=new ArrayList<PubRepLinkrelNode>();
				accNodeList.add(accItemNode);
				// This replaces newNode's child list, so the item node is its only child.
				newNode.setParentLinkNodeList(accNodeList);
				// The item node is given the current node's attribute hashes, so its attributes
				// are emitted with the current node's attributes.
				accItemNode.setPubXmlAttrHash(curNode.getPubXmlAttrHash());
				accItemNode.setPubXmlAttrFNameHash(curNode.getPubXmlAttrFNameHash());
				// Info is set again now that newNode's children hold the item node.
				pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash,
						repLinkRelInfoHash, false,bsession,logFileWriter);
				logger.log(Level.INFO, "Link '"+linkrelToAdd.getShortName()+"' is a accessory link of main repo. Reverse link is "+accReverseLink.getName());
				
			}
			
			
			return true;
		}else{
			List<PubRepLinkrelNode> children=curNode.getParentLinkNodeList();
			if(children.size()==0){
				return false;
			}else{
				Iterator<PubRepLinkrelNode> it=children.iterator();
				while(it.hasNext()){
					PubRepLinkrelNode child=it.next();
					found=addNodeToTree(child, linkrelToAdd, relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,damInfo,linkTokenHash,session);
					if(found){
						return found;
					}
				}
			}
		}
	
		return false;
		
	}
	
	
	/*
	 * 
	 * build one tree node using uuid
	 * 
	 */
	private boolean addNodeToTreeUsingUuid(PubRepLinkrelNode curNode,
			BpubCmRepLinkrel linkrelToAdd,
			List<BlinkRelationship> relationshipList,
			BpubContext pubContext,PubSpecObj pubSpecObj,
			HashMap<Long,ArrayList<BsavedSet>> savedSetHash,Long userRepoTypeInd,
			PubDamInfo damInfo,HashMap<Long, Long> linkTokenHash,Session session) throws Exception {
		
		boolean found=false;
		if(curNode==null || linkrelToAdd==null){
			return false;
		}
		//attach under the node whose uuid is the link's previous uuid
		if(curNode.getPubCmRepLinkrel().getUuid().equals(linkrelToAdd.getPrevUuid())){
									
			ArrayList<PubRepLinkrelNode> nodeList=curNode.getParentLinkNodeList();
			if(nodeList==null){
				nodeList=new ArrayList<PubRepLinkrelNode>();
				curNode.setParentLinkNodeList(nodeList);
			}
			boolean isParent=false;
		
			BlinkRelationship linkRelationship=linkrelToAdd.getBlinkRelationship();
			MasterRepositoryObject repo=rdf_.getLinkedRepositoryObj(linkRelationship,curNode.getLinkedRepoInMap(),bsession);
			if(rdf_.isParentRepoInLink(linkRelationship, repo)){
				isParent=true;
			}
			PubRepLinkrelNode newNode=pubUtil.createNewPubRepLinkrelNode(linkrelToAdd,null,isParent,pubContext,pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession,logFileWriter);
			
			// Short names are matched ignoring case. A name matching none of these leaves the node
			// type unset.
			if("Price".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				newNode.setCustomeNodeType(this.LINK_REPO_PRICE);
			}else if("Brand".equalsIgnoreCase(linkrelToAdd.getShortName()) || "Brand_to_Product".equalsIgnoreCase(linkrelToAdd.getShortName())){
				newNode.setCustomeNodeType(this.LINK_REPO_BRAND);
			}else if("Series".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_SERIES);
			}else if("Area".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_AREA);
				   BformatAttr bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.AREA_AreaAttributeName);
					if( bfa!=null){
						// Snapshot column names are "F_" plus the format attribute id, so id 42
						// gives "F_42". The field stays null when the profile has no attribute
						// with that name.
						this.areaAttrFNameInArea="F_"+bfa.getFormatAttrId();							
					}
					
					
			}else if("UOM".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_UOM);
			}else if("Relationships".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				   newNode.setCustomeNodeType(this.LINK_REPO_RELATIONSHIP);
				  
				   // These fields are instance state, so a later Relationships link overwrites the
				   // values set by an earlier one.
				   relationshipSnapShotTableName=rdf_.getSnapShotTableName(newNode.getLinkedRepo());
				   BformatAttr bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Relationships_parentProdIDAttributeName);
					if( bfa!=null){
						this.parentProdIDAttrFNameInRelationships="F_"+bfa.getFormatAttrId();							
					}
					
				   bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Relationships_relatedProdIDAttributeName);
					if( bfa!=null){
						this.relatedProdIDAttrFNameInRelationships="F_"+bfa.getFormatAttrId();							
					}
					
			}else if("Product".equalsIgnoreCase(linkrelToAdd.getShortName())) {
				 newNode.setCustomeNodeType(this.LINK_REPO_PRODUCT);
				 productSnapShotTableName=rdf_.getSnapShotTableName(newNode.getLinkedRepo());
				 BformatAttr bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Product_ProductNoAttributeName);
				if( bfa!=null){
					this.prodNumAttrFNameInProduct="F_"+bfa.getFormatAttrId();							
				}
				bfa=fmtAttrManager.getFormatAttrObjByName(newNode.getLinkedRepo().getMasterRepository().getBprofile().getProfileId(),this.Product_BrandAttributeName);
				if( bfa!=null){
					this.brandAttrFNameInProduct="F_"+bfa.getFormatAttrId();							
				}
				// Set only here; it stays null when the spec has no Product link.
				this.PRODUCT_LINK_MASTER_REPO_OBJ=newNode.getLinkedRepo(); 
				
				
				
			}
			
			
			pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext, savedSetHash,
					repLinkRelInfoHash, false,bsession,logFileWriter);
			
			
			nodeList.add(newNode);
			return true;
		}else{
			List<PubRepLinkrelNode> children=curNode.getParentLinkNodeList();
			if(children.size()==0){
				return false;
			}else{
				Iterator<PubRepLinkrelNode> it=children.iterator();
				while(it.hasNext()){
					PubRepLinkrelNode child=it.next();
					found=addNodeToTreeUsingUuid(child, linkrelToAdd, relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,damInfo,linkTokenHash,session);
					if(found){
						return found;
					}
				}
			}
		}
	
		return false;
		
	}
	
	
	/**
	 * Places each link under the tree rooted at rootNode, using several passes. A link whose
	 * attachment point is not in the tree yet is kept for the next pass, because links placed in
	 * this pass may provide that point. Returns null when every link was placed, the input
	 * unchanged when it is null or empty, and otherwise the links that could not be placed.
	 */
	private Set<BpubCmRepLinkrel> buildLinkRelTree(PubRepLinkrelNode rootNode, Set<BpubCmRepLinkrel> linkRelList, 
			BpubContext pubContext,MasterRepositoryObject masterRepositoryObj, PubSpecObj pubSpecObj,HashMap<Long,ArrayList<BsavedSet>> savedSetHash,
			Long userRepoTypeInd,
			PubDamInfo damInfo,HashMap<Long, Long> linkTokenHash,Session session) throws Exception {
		
		// The relationship list is fetched before the input checks, so it is read even when there
		// is nothing to place.
		List<BlinkRelationship> relationshipList=rlf_.getLinkRelationshipList(false,bsession);
		if(rootNode==null || linkRelList==null || linkRelList.size()==0){
			return linkRelList;
		}
		
		Set<BpubCmRepLinkrel> linkRelLeft=new HashSet<BpubCmRepLinkrel>();
		Set<BpubCmRepLinkrel> ListToProcess=linkRelList;
		while(true){
			// build tree under rootNode
			Iterator<BpubCmRepLinkrel> iter=ListToProcess.iterator();
			while(iter.hasNext()){
				BpubCmRepLinkrel pubCmRepLinkrel=iter.next();
				boolean found=true;
				// A root without a uuid attaches links by the repository they link to; otherwise
				// links are attached by their previous uuid.
				if(rootNode.getPubCmRepLinkrel().getUuid()==null){
					found=addNodeToTree(rootNode,pubCmRepLinkrel,relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,
							damInfo,linkTokenHash,session);					
				}else{
					found=addNodeToTreeUsingUuid(rootNode,pubCmRepLinkrel,relationshipList,pubContext,pubSpecObj,savedSetHash,userRepoTypeInd,
							damInfo,linkTokenHash,session);					
				}
				
				if(!found){
					linkRelLeft.add(pubCmRepLinkrel);
				}
			}
			if(linkRelLeft.size()==0){
				// every link was placed in the tree
				return null;
			}else if(linkRelLeft.size()==ListToProcess.size()){
				break;
			}else{
				// Only the leftovers are retried, so each pass works on a strictly smaller set.
				ListToProcess=linkRelLeft;
				linkRelLeft=new HashSet<BpubCmRepLinkrel>();
			}
			
		}
		return linkRelLeft;
	}
	
}
