package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.LinkrelNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TemplateUtil extends BaseUtil {
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private PubFacade pubf_ = PubFacade.getNewInstance();

	public ExportTemplateNodeDTO getExportTemplateNodeTree(Long templateId, boolean selectedOnly, Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if(bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		BmasterRepository repo = null;
		// The repository is taken only when there is exactly one map rep. Otherwise a null
		// repository is passed on.
		if(bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1) {
			BpubContextMapRep mapRep = bObj.getBpubContextMapReps().iterator().next();
			if(mapRep != null) {
				repo = mapRep.getBmasterRepository();
			}
		}
		
		HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
		CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
		rootLinkrelObj.setSelected(true);
		
		markExportTemplateNodeTree(rootLinkrelObj, bs);
		// selectedOnly decides whether unselected nodes are carried into the returned DTO tree.
		ExportTemplateNodeDTO obj = (ExportTemplateNodeDTO) ObjCopyUtil.copyObj(rootLinkrelObj, selectedOnly, null, true, bs);
		return obj;
	}
	
	public void markExportTemplateNodeTree(CustomLinkrelObj rootLinkrelObj, Bsession bs) throws Exception {
		LinkrelNode linkRelRoot = buildExportNodeTree(rootLinkrelObj.getPubContext(), bs);
		if(linkRelRoot == null || rootLinkrelObj == null) {
			return;
		}
		
		// The root is always selected, whatever the stored tree holds.
		rootLinkrelObj.setSelected(true);
		markExportTemplateNode(linkRelRoot, rootLinkrelObj, true, true, false, false, bs);
	}
	
	public LinkrelNode buildExportNodeTree(BpubContext pubContext, Bsession bs) throws Exception {
		if(pubContext == null || pubContext.getBpubContextMapReps() == null) {
			return null;
		}
		
		Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
		BpubContextMapRep pubContextMapRep = null;

		// With several map reps, the one used is whichever the iterator returns last.
		while(iter.hasNext()){
			pubContextMapRep = iter.next();
		}

		if(pubContextMapRep == null || pubContextMapRep.getBpubCmRepLinkrels() == null) {
			return null;
		}
		
		if(pubContextMapRep == null || pubContextMapRep.getBpubCmRepLinkrels() == null) {
			return null;
		}
		
		HashMap<String, HashSet<BpubCmRepLinkrel>> prevUUIDHash = new HashMap<String, HashSet<BpubCmRepLinkrel>> ();
		Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
		while(linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
			// Link records are grouped by their prev UUID. Records whose prev UUID matches no node
			// reached from the root are never attached to the tree.
			HashSet<BpubCmRepLinkrel> linkRelSet = prevUUIDHash.get(pubCmRepLinkrel.getPrevUuid());
			if(linkRelSet == null) {
				linkRelSet = new HashSet<BpubCmRepLinkrel>();
				prevUUIDHash.put(pubCmRepLinkrel.getPrevUuid(), linkRelSet);
			}
			linkRelSet.add(pubCmRepLinkrel);
		}
		
		LinkrelNode rootNode = new LinkrelNode();
		MasterRepositoryObject repo = rf_.getMasterRepository(pubContextMapRep.getBmasterRepository().getRepositoryId(), bs);
		rootNode.setLinkedRepo(repo);
		// The root takes the map rep's UUID, so top-level links are those whose prev UUID equals
		// it.
		rootNode.setUuid(pubContextMapRep.getUuid());
		
		addNodeToTreeUseUuid(rootNode, prevUUIDHash, bs);
		return rootNode;
	}
	
	private void addNodeToTreeUseUuid(LinkrelNode curNode, HashMap<String, HashSet<BpubCmRepLinkrel>> prevUUIDHash, Bsession bs) throws Exception {
		if(curNode == null || prevUUIDHash == null) {
			return;
		}
		
		HashSet<BpubCmRepLinkrel> linkRelSet = prevUUIDHash.get(curNode.getUuid());
		if(linkRelSet == null) {
			return;
		}
		
		// Removing the entry before recursing attaches each prev UUID's children only once, so the
		// recursion ends even when prev UUIDs form a cycle.
		prevUUIDHash.remove(curNode.getUuid());
		Iterator<BpubCmRepLinkrel> linkIter = linkRelSet.iterator();
		while(linkIter.hasNext()) {
			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
			BlinkRelationship linkRelationship = pubCmRepLinkrel.getBlinkRelationship();
			MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepo(), bs);
			LinkrelNode newNode = new LinkrelNode();
			newNode.setLinkRelationship(pubCmRepLinkrel.getBlinkRelationship());
			newNode.setLinkedRepo(repo);
			newNode.setLinkrel(pubCmRepLinkrel);
			newNode.setUuid(pubCmRepLinkrel.getUuid());
			
			if(linkRelationship != null) {
				if(curNode.getLinkPath() == null) {
					// A link path is the comma-joined link relationship IDs from the top level
					// down. For example, a child reached by ID 12 gets "12", and its own child
					// reached by ID 34 gets "12,34".
					newNode.setLinkPath(linkRelationship.getLinkRelationshipId().toString());
				} else {
					newNode.setLinkPath(curNode.getLinkPath() + "," + linkRelationship.getLinkRelationshipId());
				}
			} else {
				// A node without a link relationship gets a null path, so its children start a
				// fresh path from their own ID.
				newNode.setLinkPath(null);
			}
			
			curNode.getLinkNodeList().add(newNode);
			addNodeToTreeUseUuid(newNode, prevUUIDHash, bs);
		}
	}
	
	public void markExportTemplateNode(LinkrelNode linkNode, CustomLinkrelObj uiNode, boolean markSelected,
			boolean toDto, boolean checkSplitInd, boolean getRelFromLinkNode, Bsession session) throws Exception {
		// The recursion stops at nodes that have no children.
		if(linkNode == null || linkNode.getLinkNodeList() == null || linkNode.getLinkNodeList().size() == 0) {
			return;
		}
		
		// A UI node with neither parent nor child entries has nothing to match against, so its
		// subtree is left unmarked.
		if(uiNode == null || (uiNode.getChildNodeMap() == null || uiNode.getChildNodeMap().size() == 0) &&
				(uiNode.getParentNodeMap() == null || uiNode.getParentNodeMap().size() == 0)) {
			return;
		}
		
		HashMap<String, BpubCmRepLinkrel> linkPathToPubCMRepLinkrelObjMap = new HashMap<String, BpubCmRepLinkrel>();
		Iterator iterator = linkNode.getLinkNodeList().iterator();
		/**
		 * For every node in the template linkrel tree find the matching UI representation
		 * and mark it.
		 */
		while(iterator.hasNext()) {
			LinkrelNode curLinkNode = (LinkrelNode)iterator.next();
			if(curLinkNode.getLinkPath() == null) {
				// A child without a link path stops the scan of all its remaining siblings, not
				// just itself.
				break;
			}
			boolean found = false;
			/**
			 * See if it is a parent node or a child node.
			 */
			if(uiNode.getParentNodeMap() != null) {
				// Parent entries are searched first. The child map is tried only when no parent
				// entry has the same link path.
				Iterator parentIter = uiNode.getParentNodeMap().values().iterator();
				while(parentIter.hasNext()) {
					CustomLinkrelObj curUiNode = (CustomLinkrelObj)parentIter.next();
					
					if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())) {
						if(markSelected) {
							curUiNode.setSelected(true);
						}
												
						if(toDto) {
							BpubCmRepLinkrel linkRel = curLinkNode.getLinkrel();
							// In DTO mode the UI node always receives a linkrel, using an empty
							// placeholder when the template node has none.
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
							}
							((CustomLinkrelObj)curUiNode).setLinkRel(linkRel);
						} else {
							BpubCmRepLinkrel linkRel = curUiNode.getLinkRel();
							// Otherwise the UI node's own linkrel is kept, unless
							// getRelFromLinkNode asks for the template node's linkrel instead. The
							// DTO data is then copied into whichever linkrel ends up attached.
							if(getRelFromLinkNode) {
								linkRel = curLinkNode.getLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							DtoCopyUtil.copyObj((ExportTemplateNodeDTO)curLinkNode.getNodeObj(), linkRel, 
									curUiNode.getCurNodeRepo(), checkSplitInd, session);
						}
						
						linkPathToPubCMRepLinkrelObjMap.put(curUiNode.getLinkPath(), (BpubCmRepLinkrel)curLinkNode.getLinkrel());
						found = true;
						markExportTemplateNode(curLinkNode, curUiNode, markSelected, toDto, checkSplitInd, getRelFromLinkNode, session);
						break;
					}
				}
			}
			/**
			 * This is a child node.
			 */
			if(!found && uiNode.getChildNodeMap() != null) {
				Iterator<CustomLinkrelObj> uiIter = uiNode.getChildNodeMap().values().iterator();
				while(uiIter.hasNext()) {
					CustomLinkrelObj curUiNode = uiIter.next();
					if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())) {
						if(markSelected) {
							curUiNode.setSelected(true);
						}
						
						if(toDto) {
							BpubCmRepLinkrel linkRel = curLinkNode.getLinkrel();
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
							}
							((CustomLinkrelObj)curUiNode).setLinkRel(linkRel);
						} else {
							BpubCmRepLinkrel linkRel = curUiNode.getLinkRel();
							if(getRelFromLinkNode) {
								linkRel = curLinkNode.getLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							if(linkRel == null) {
								linkRel = new BpubCmRepLinkrel();
								curUiNode.setLinkRel(linkRel);
							}
							
							DtoCopyUtil.copyObj((ExportTemplateNodeDTO)curLinkNode.getNodeObj(), linkRel, 
									curUiNode.getCurNodeRepo(), checkSplitInd, session);
						}
						linkPathToPubCMRepLinkrelObjMap.put(curUiNode.getLinkPath(), (BpubCmRepLinkrel)curLinkNode.getLinkrel());
						found = true;
						markExportTemplateNode(curLinkNode, curUiNode, markSelected, toDto, checkSplitInd, getRelFromLinkNode, session);
						break;
					}
				}
			}
			
			// Every template node must match a UI node by link path. One unmatched node fails the
			// whole call.
			if(!found) {
				throw new InvalidParamException("Template node with link ID " + 
					curLinkNode.getLinkRelationship().getLinkRelationshipId() + " is not a valid node");
			}
		}
	}
	
	public void createExportTemplate(ExportTemplateDTO newObj, Bsession bs) throws Exception {
		// The checks run in order, so only the first missing or invalid field is reported.
		if(newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
			throw new InvalidParamException("Template name is null");
		} else if(newObj.getTypeCode() == null) {
			throw new InvalidParamException("Template type is null");
		} else {
			LinkedHashMap<Long, String> templateTypeHash = EPIMConstants.getPubContextTypeHash();
			if(!templateTypeHash.keySet().contains(newObj.getTypeCode())) {
				throw new InvalidParamException("Template type " + newObj.getTypeCode() + " is invalid");
			} else if(newObj.getTemplateGroupId() == null) {
				throw new InvalidParamException("Template group ID is null");
			} else if(newObj.getRepositoryId() == null) {
				throw new InvalidParamException("Repository ID is null");
			}
		}
		
		MasterDetailObject mdo = rf_.getMasterDetail(newObj.getRepositoryId(), bs);
		if(mdo == null) {
			throw new ObjNotFoundException("Repository", newObj.getRepositoryId());
		}
		
		BpubContext bObj = new BpubContext();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// A null ID makes the store create a new template rather than update one.
		bObj.setPubContextId(null);
		
		BpubContextMapRep mapRep = new BpubContextMapRep();
		DtoCopyUtil.copyObj(newObj, mapRep, bs);
		mapRep.setBmasterRepository(mdo.getMasterRepository());
		mapRep.setUuid(DataAccessHelper.generateUUID());
		HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap =
				new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		// A new template starts with a single map rep and no link relations.
		pubContextRepToLinkRelationsMap.put(mapRep, new ArrayList<BpubCmRepLinkrel>());
		
		Long id = pubf_.storePubContext(bObj, pubContextRepToLinkRelationsMap, 
				null, null, false, bs);
		// The generated ID is written back so the caller can read it from the DTO.
		newObj.setTemplateId(id);
	}
	
	public void updateExportTemplate(Long templateId, ExportTemplateDTO newObj, Bsession bs) throws Exception {
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if(bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		} else if(newObj.getName() == null || newObj.getName().length() == 0) {
			throw new InvalidParamException("Template name is null");
		} else if(newObj.getTypeCode() == null) {
			throw new InvalidParamException("Template type is null");
		} else if(newObj.getTypeCode().longValue() != bObj.getTypeCode()) {
			throw new InvalidParamException("Template type cannot be chaged");
		} else if(bObj.getBcodeSetByTaxonomyCodeSetId() == null) {
			if(newObj.getCodeSetId() != null) 
				throw new InvalidParamException("Codeset in export template cannot be chaged");
		} else if(newObj.getCodeSetId() == null || 
		    newObj.getCodeSetId().longValue() != bObj.getBcodeSetByTaxonomyCodeSetId().getCodeSetId().longValue()) {
			throw new InvalidParamException("Codeset cannot be chaged");
		}
		if(newObj.getRepositoryId() == null) {
			throw new InvalidParamException("Repository ID is null");
		}
		
		BmasterRepository repo = null;
		BpubContextMapRep mapRep = null;
		if(bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1) {
			mapRep = bObj.getBpubContextMapReps().iterator().next();
			if(mapRep != null) {
				repo = mapRep.getBmasterRepository();
			}
		}
		
		// The template must have exactly one map rep with a repository, and the request must name
		// that same repository.
		if(repo == null) {
			throw new InvalidParamException("Template " + bObj.getName() +
					" is invalid because it does not have a repository");
		} else if(repo.getRepositoryId().longValue() != newObj.getRepositoryId().longValue()) {
			throw new InvalidParamException("Repository in a template cannot be chaged");
		}
		
		// For a session language other than English, the stored name and description win, so only
		// English sessions can rename or redescribe a template.
		if(bs.getLanguage()!=null && !bs.getLanguage().trim().equalsIgnoreCase("en")){
		    newObj.setName(bObj.getName());
		    newObj.setDescription(bObj.getDescription());
		}
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		refactorColumnAlias(bs,bObj,mapRep);
		// The ID is set after the copy so a value copied from the DTO cannot replace it.
		bObj.setPubContextId(templateId);
		pubf_.storePubContext(bObj, bs);
        
	}

	/**
	 * Resets the column aliases of the XML attributes of the template. For image attributes the
	 * short name of the owning class (or "Root") is first stripped from the existing column alias.
	 * @param bs
	 * @param bObj
	 * @param mapRep
	 */
	public void refactorColumnAlias(Bsession bs,BpubContext bObj,BpubContextMapRep mapRep){
		// A map rep with no XML attributes leaves nothing to alias.
		if(mapRep.getBpubXmlAttrs() == null || mapRep.getBpubXmlAttrs().size() <= 0)
			return;
			
		for(BpubXmlAttr xmlAttr:mapRep.getBpubXmlAttrs()){
			
			// Formatted and item-state attributes get their alias rebuilt without stripping. Image
			// attributes get the short name stripped first.
			if(xmlAttr.getBformatAttr()!=null || xmlAttr.getItemStateColumn() !=null){
				String shortName = (xmlAttr.getBpubCmRepLinkrel() == null)?
						(mapRep.getShortName()):(xmlAttr.getBpubCmRepLinkrel().getShortName());
				// A missing or empty short name falls back to "Root".
				if(shortName == null || shortName.equals("")){
					shortName = "Root";
				}
				setColumnAliasForTemplate(bs, bObj, xmlAttr,shortName,false);
			}
			else if(xmlAttr.getImageContextPriority() !=null & (xmlAttr.getImageContextName() != null & xmlAttr.getImageTypeName() != null) &&
						xmlAttr.getColumnAlias() != null){
				
				String shortName = (xmlAttr.getBpubCmRepLinkrel() == null)?
						(mapRep.getShortName()):(xmlAttr.getBpubCmRepLinkrel().getShortName());
		
				if(shortName == null || shortName.equals("")){
					shortName = "Root";
				}
				if(xmlAttr.getColumnAlias().startsWith(shortName)){
					// String.replace removes every occurrence, not just the first. For example,
					// "Root_Main_Image" becomes "Main_Image" here, and "Main_Image_Root" becomes
					// "Main_Image" in the else branch.
					xmlAttr.setColumnAlias(xmlAttr.getColumnAlias().replace(new StringBuilder().append(shortName).append("_")
							.toString(), ""));
				}
				else{
				xmlAttr.setColumnAlias(xmlAttr.getColumnAlias().replace(new StringBuilder().append("_").append(shortName)
								.toString(), ""));
				}			
				setColumnAliasForTemplate(bs, bObj, xmlAttr,shortName,true);
			}
			
			
		}
	}

}
