package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.LinkrelNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.struts.util.LabelValueBean;

public class TemplateUtil extends BaseUtil 
{
    
    
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private PubFacade pubf_ = PubFacade.getNewInstance();
    
    /**
     * This method creates a tree of selected and non-selected repositories as
     * specified by the ExportTemplateNodeDTO object. It performs a pairwise
     * comparison to the current tree in the database and applies the differences 
     * to the db objects.
     * 
     * @param templateId The id of the export template
     * @param newObj An export template node tree with the new values
     * @param bs A BSession object
     * 
     * @throws Exception Any exception thrown
     */
	public void updateExportTemplateNodeTree(Long templateId, ExportTemplateNodeDTO newObj, Bsession bs) throws Exception
	{
		// Unsaved link relations (id null or 0) get -1, -2, -3 and so on in list order, so no two
		// share an id and none is 0 or positive.
		long id = -1;
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Export Template", templateId);
		BmasterRepository repo = null;
		BpubContextMapRep mapRep = null;
		// Exactly one map rep is required. None, several, or one without a repository leaves repo
		// null and fails below, so mapRep is non-null from here on.
		if (bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1)
		{
			mapRep = bObj.getBpubContextMapReps().iterator().next();
			if (mapRep != null) repo = mapRep.getBmasterRepository();
		}
		if (repo == null) throw new InvalidParamException("Template does not have a repository attached to it");
		
        boolean rootIsDamMaster = false;
        if("DAM_MASTER".equals(mapRep.getBmasterRepository().getBprofile().getFormatTypeCode()))
            rootIsDamMaster = true;
        else
            rootIsDamMaster = false;
        boolean checkSplitInd = false;
        // The split-file rule applies only to type codes 3, 4 and 5. Any other or a null type code
        // skips it in validation and copying.
        if (bObj.getTypeCode() != null && (bObj.getTypeCode().intValue() == 3 || bObj.getTypeCode().intValue() == 4 || bObj.getTypeCode().intValue() == 5))
            checkSplitInd = true;
		// Validate that new export template obj has only one splitFileInd set
		this.validateExportTemplate(newObj, checkSplitInd);
		
		HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();

		CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
		rootLinkrelObj.setSelected(true);
		
		// Retrieves the existing publication context
		LinkrelNode pubConextLinkRelRoot = this.buildExportNodeTree(rootLinkrelObj.getPubContext(), bs);
		// Marks the rootLinkrelObj as selected
		if (rootLinkrelObj != null) rootLinkrelObj.setSelected(true);
		// The existing selection is marked onto rootLinkrelObj first and the new tree second, both
		// on the same object. The list gathered below reflects both passes, so it must be built
		// after them.
		this.markExportTemplateNode(pubConextLinkRelRoot, rootLinkrelObj, false, false, checkSplitInd, true, bs);
		
		// Build the new node tree
		LinkrelNode linkRelRoot = this.buildExportNodeTree(newObj, bs);
		this.markExportTemplateNode(linkRelRoot, rootLinkrelObj, true, false, checkSplitInd, false, bs);
		
		// Produce a list of all selected nodes which will be persisted to the DB
		ArrayList<BpubCmRepLinkrel> selectedNodeList = new ArrayList<BpubCmRepLinkrel>();
		// The root itself is never added to the list, only selected non-root nodes. Its values go
		// onto mapRep through the copy below.
		this.getNodeListFromTree(rootLinkrelObj, selectedNodeList, mapRep);
		
		// Apply root values to root node
		DtoCopyUtil.copyObj(newObj, mapRep, repo, checkSplitInd, bs);
        
        HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
        pubContextRepToLinkRelationsMap.put(mapRep, selectedNodeList);
       
        // Attributes with a null column position get positions after the highest one found
        long maxPos = 0;
        boolean hasNullPos = false; // A flag to mark if any of the column positions in the mapRep attribute is NULL
        
        if(mapRep.getBpubXmlAttrs() != null){
            for (BpubXmlAttr xmlAttr : mapRep.getBpubXmlAttrs())
            {
                // Set column positions as they are brought in.
                if (xmlAttr.getColumnPosition() == null)
                    hasNullPos = true;
                else if (xmlAttr.getColumnPosition().intValue() > maxPos)
                    maxPos = xmlAttr.getColumnPosition().intValue();
            }
        }
        
        Iterator<BpubCmRepLinkrel> linkRelationshipIterator = null;  
        BpubCmRepLinkrel linkRelDetails = null;
       
        HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap = new HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>>();
        // This scan must finish before any position is assigned, so that maxPos covers root and
        // link relation attributes alike and new positions never repeat an existing one.
        if (selectedNodeList != null) {
            for (BpubCmRepLinkrel linkRel : selectedNodeList)
            {
                List<BpubXmlAttr> xmlAttrList = null;
                if (linkRel.getBpubXmlAttrs() != null)
                {
                    // The attributes are copied into a new list that serves as the value stored
                    // for this link relation in the map passed to storePubContext.
                    xmlAttrList = new ArrayList<BpubXmlAttr>();
                    xmlAttrList.addAll(linkRel.getBpubXmlAttrs());
                }
                if (linkRel.getPubCmRepLinkrelId() == null
                        || linkRel.getPubCmRepLinkrelId().intValue() == 0)
                    // Give unsaved link relations a temporary negative id
                    linkRel.setPubCmRepLinkrelId(id--);
                pubCmLinkRelToXmlAttrMap.put(linkRel, xmlAttrList);
                // Set column positions as they are brought in.
                if (xmlAttrList != null)
                {
                    for (BpubXmlAttr xmlAttr : xmlAttrList)
                    {
                        if (xmlAttr.getColumnPosition() == null)
                            hasNullPos = true;
                        else if (xmlAttr.getColumnPosition().intValue() > maxPos)
                            maxPos = xmlAttr.getColumnPosition().intValue();
                    }
                }
            }
        }
        
        // Loop through the mapRep attributes to check NULLs i.e. the root level node
        if(hasNullPos && mapRep.getBpubXmlAttrs() != null){
            for (BpubXmlAttr xmlAttr : mapRep.getBpubXmlAttrs()) 
            {
                if(xmlAttr.getColumnPosition() == null) xmlAttr.setColumnPosition(++maxPos);
                // Format and item state attributes always get a rebuilt alias. Image attributes
                // need priority, context name and type name, and get a generated label when they
                // have no alias. Other attributes keep their alias.
                if (xmlAttr.getBformatAttr() != null || xmlAttr.getItemStateColumn() != null) // Format attribute or item state column
                    setColumnAliasForTemplate(bs, bObj, xmlAttr, mapRep.getShortName(), false);
                else
                {
                    if (xmlAttr.getImageContextPriority() != null && (xmlAttr.getImageContextName() != null & xmlAttr.getImageTypeName() != null))
                    {
                        if (xmlAttr.getColumnAlias() != null) {
                            setColumnAliasForTemplate(bs, bObj, xmlAttr, mapRep.getShortName(), true);
                        }
                        else {
                            String newAlias = "";
                            LabelValueBean lvBean = getPubXmlAttrImage(xmlAttr, null, bObj.getAliasFormatInd(), rootIsDamMaster, false);
                            newAlias = lvBean.getLabel();
                            xmlAttr.setColumnAlias(newAlias);
                            if (xmlAttr.getColumnAlias() != null) {
                                setColumnAliasForTemplate(bs, bObj, xmlAttr, mapRep.getShortName(), true);
                            }
                        }
                    }
                }
            }
        }
        
        // Keys come from a HashMap, so the order in which link relations receive new positions
        // does not follow selectedNodeList. Root attributes are always numbered before any link
        // relation's attributes.
        if(hasNullPos && pubCmLinkRelToXmlAttrMap != null){
            linkRelationshipIterator = pubCmLinkRelToXmlAttrMap.keySet().iterator();
            while(linkRelationshipIterator.hasNext()){
                linkRelDetails = linkRelationshipIterator.next();
                if(linkRelDetails != null && pubCmLinkRelToXmlAttrMap.get(linkRelDetails) != null){
                    for (BpubXmlAttr xmlAttrList : pubCmLinkRelToXmlAttrMap.get(linkRelDetails)) {
                        if (xmlAttrList != null) {
                            if(xmlAttrList.getColumnPosition() == null) xmlAttrList.setColumnPosition(++maxPos); //set maxPos using the column position for everything which is NULL. 
                            if (xmlAttrList.getBformatAttr() != null || xmlAttrList.getItemStateColumn() != null)
                                setColumnAliasForTemplate(bs, bObj, xmlAttrList, linkRelDetails.getShortName(), false);
                            else
                            {
                                if (xmlAttrList.getImageContextPriority() != null && (xmlAttrList.getImageContextName() != null & xmlAttrList.getImageTypeName() != null))
                                {
                                    if (xmlAttrList.getColumnAlias() != null) 
                                        setColumnAliasForTemplate(bs, bObj, xmlAttrList, linkRelDetails.getShortName(), true);
                                    else {
                                        String newAlias = "";
                                        LabelValueBean lvBean = getPubXmlAttrImage(xmlAttrList, null, bObj.getAliasFormatInd(), rootIsDamMaster, false);
                                        newAlias = lvBean.getLabel();
                                        xmlAttrList.setColumnAlias(newAlias);
                                        if (xmlAttrList.getColumnAlias() != null) {
                                            setColumnAliasForTemplate(bs, bObj, xmlAttrList, linkRelDetails.getShortName(), true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } // End of if for linkRelToXmlAttrMap != null
        
        // The root map rep and its selected link relations are passed together with the attribute
        // lists collected above.
        pubf_.storePubContext(bObj, pubContextRepToLinkRelationsMap,
        		pubCmLinkRelToXmlAttrMap, null, false, bs);
	}

    /**
     * Builds the alias from the existing alias, or else from the format attribute's name in the
     * session language or the item state display name. It then adds the source short name
     * according to the template's alias format.
     */
    private void setColumnAliasForTemplate(Bsession bs, BpubContext bObj, BpubXmlAttr xmlAttr, String shortName, boolean imageFormatValue){
        
        StringBuffer newAliasBuf = new StringBuffer();
        
        if(imageFormatValue){
            newAliasBuf.append(xmlAttr.getColumnAlias());
        }
        else if (xmlAttr.getBformatAttr() != null)
        {
            if(xmlAttr.getColumnAlias() == null)
                newAliasBuf.append(xmlAttr.getBformatAttr().getName(
                        bs.getLanguage()));
            else
                newAliasBuf.append(xmlAttr.getColumnAlias());
            //Check and add the Owner/Description types to the attribute names
            if (xmlAttr.getAttrTypeInd() != null)
            {
                // Indicator 2 appends " owner" and 1 appends " description", so "Price" with 2
                // becomes "Price owner".
                if (xmlAttr.getAttrTypeInd().intValue() == 2)
                {
                    newAliasBuf.append(" ").append("owner");
                }
                if (xmlAttr.getAttrTypeInd().intValue() == 1)
                {
                    newAliasBuf.append(" ").append("description");
                }
            }
        }
        else if (xmlAttr.getItemStateColumn() != null)
        {
            if(xmlAttr.getColumnAlias() == null)
                newAliasBuf.append(EPIMUtility.getItemStateDisplayName(
                                xmlAttr.getItemStateColumn().intValue(), bs));
            else
                newAliasBuf.append(xmlAttr.getColumnAlias());
        }
        
        String newAlias = "";
        String source = shortName;
        // A null or empty short name is shown as "Root".
        if (shortName == null || shortName.equals(""))
            source = "Root";
        // Format 1 prefixes and 2 suffixes the source. For example, "Color" from "SKU" becomes
        // "SKU_Color" or "Color_SKU". A null or other value leaves the alias without a source.
        if (bObj.getAliasFormatInd() != null) {
            if (bObj.getAliasFormatInd().intValue() == 2) {
                newAliasBuf.append("_").append(source);
            }
            if (bObj.getAliasFormatInd().intValue() == 1) {
                newAliasBuf.insert(0, source + "_");
            }
        }
        newAlias = newAliasBuf.toString();
        xmlAttr.setColumnAlias(newAlias);
        newAliasBuf = null;
    }
    
    /**
     * This method validates the given ExportTemplateNodeDTO tree for 
     * correct setting of either the SplitFileInd or not. It will throw 
     * an exception if a node has the SplitFileInd set while the root
     * already has it set.
     * 
     * @param root The root obj of the tree
     * @param checkSplitInd If the SplitFileInd is to be checked
     * 
     * @throws Exception Any exception thrown
     */
    private void validateExportTemplate(
    		ExportTemplateNodeDTO root, boolean checkSplitInd)
    		throws Exception
    {
        boolean splitIndSet = false;
        // Only a non-null, non-zero indicator counts as set, and only when split checking applies.
        if (checkSplitInd && root.getSplitFileInd() != null && root.getSplitFileInd() != 0)
        	splitIndSet = true;
        
        // Recurse through children
        if (root.getLinkedNodeList() != null)
        {
        	for (ExportTemplateNodeDTO node : root.getLinkedNodeList())
        		this.validateExportTemplateNode(node, splitIndSet, checkSplitInd);
        }
    }
    
    /**
     * This method validates the given node and then recurses to all its 
     * children if necessary.
     *  
     * @param node The given node
     * @param checkSplitInd If the SplitFileInd is to be checked
     * @param splitIndSet If the SplitFileInd is already set
     * 
     * @throws Exception Any exception thrown
     */
    private void validateExportTemplateNode(
    		ExportTemplateNodeDTO node, boolean checkSplitInd, boolean splitIndSet)
    		throws Exception
    {
    	// Null entries in a child list are ignored rather than rejected.
    	if (node == null) return;
    	if (checkSplitInd && splitIndSet && node.getSplitFileInd() != null && node.getSplitFileInd() != 0)
    		throw new InvalidParamException("SplitFileInd cann't be set twice in a template");
    	
    	// Only selected nodes need a short name. Unselected ones may leave it empty.
    	if (node.isSelected())
    	{
    		// A selected node needs a short name
    		if (node.getShortName() == null || node.getShortName().length() == 0)
    			throw new ObjRequiredException("Short Name", "Repository -", node.getRepoName());
    	}
    	
    	// Recurse to children
    	if (node.getLinkedNodeList() != null)
    	{
    		for (ExportTemplateNodeDTO linkedNode : node.getLinkedNodeList())
    			this.validateExportTemplateNode(linkedNode, checkSplitInd, splitIndSet);
    	}
    }
	
	/**
	 * This method builds a LinkrelNode tree off the given templateNode. The nodes in the tree
	 * will be populated with the link relationship information but not the relationship 
	 * information.
	 * 
	 * @param templateNode The given DTO
	 * @param bs A BSession object
	 * @return The corresponding LinkrelNode
	 * 
	 * @throws Exception Any exception thrown
	 */
	public LinkrelNode buildExportNodeTree(ExportTemplateNodeDTO templateNode, Bsession bs) throws Exception
	{
		// The returned root is an empty holder without a link relationship. Its children are the
		// first-level selected links. A null DTO yields null.
		LinkrelNode rootNode = new LinkrelNode();
		if (templateNode == null) return null;
		this.addTemplateNodeToTree(rootNode, templateNode, bs);
		return rootNode;
	}
	
	private void addTemplateNodeToTree(
			LinkrelNode parentLinkNode, ExportTemplateNodeDTO curTemplateNode, Bsession bs)
			throws Exception
	{
        if (parentLinkNode == null || curTemplateNode == null
                        || curTemplateNode.getLinkedNodeList() == null
                        || curTemplateNode.getLinkedNodeList().size() == 0)
        return;
        for (ExportTemplateNodeDTO templateNode : curTemplateNode
                        .getLinkedNodeList())
        {
        	// An unselected node is skipped together with its whole subtree, so selected
        	// descendants below it never reach the tree.
        	if (!templateNode.isSelected())
        		continue;
        	// Retrieve the corresponding LinkRelationship.
        	if (templateNode.getLinkId() == null)
        		throw new InvalidParamException("Link ID on a selected node is null");
        	BlinkRelationship linkRelationship = rlf_.getLinkRelationship(
        			templateNode.getLinkId(), true, bs);
        	if (linkRelationship == null)
        		throw new ObjNotFoundException("Link", templateNode.getLinkId());
        	// Make sure this link has been setup for export (bit 8 of the general display indicator)
        	int gdiBitMask = (linkRelationship.getGeneralDisplayInd() == null ? 0 : linkRelationship.getGeneralDisplayInd().intValue());
        	// A null indicator counts as 0 and is rejected. For example, 12 (8 + 4) passes the
        	// test and 7 fails it.
        	if ((gdiBitMask & 8) == 0)
        		throw new InvalidParamException("Link '" + linkRelationship.getName()
        				+ "' with Id " + linkRelationship.getLinkRelationshipId()
        				+ " is not setup for Export.");
        	
        	LinkrelNode newNode = new LinkrelNode();
        	newNode.setLinkRelationship(linkRelationship);
        	newNode.setNodeObj(templateNode);
        	if (linkRelationship != null)
                {
                    // The holder node has no path, so first-level links start the path with their
                    // own id. Deeper links append theirs, comma-separated, e.g. "12" then "12,37".
                    if (parentLinkNode.getLinkPath() == null)
                    	newNode.setLinkPath(linkRelationship.getLinkRelationshipId().toString()); // Set root id
                    else
                        newNode.setLinkPath(parentLinkNode.getLinkPath() + "," + linkRelationship.getLinkRelationshipId());
                } else
                    newNode.setLinkPath(null);
        	parentLinkNode.getLinkNodeList().add(newNode);
        	this.addTemplateNodeToTree(newNode, templateNode, bs);
        }	
	}
	
	/**
	 * This method is used to get all selected link relations from the tree into a list. An
	 * exception is thrown if a selected node follows a node that is not selected.
	 * 
	 * @param uiNode	The given UI Node
	 * @param selectedNodeList The List of nodes
	 * @param contextMapRep The map rep whose uuid is used as previous uuid for nodes below the root
	 * @return whether the tree is valid
	 */
	public boolean getNodeListFromTree(CustomLinkrelObj uiNode,
			ArrayList<BpubCmRepLinkrel> selectedNodeList, BpubContextMapRep contextMapRep) throws Exception
	{
		boolean validTree = true;
        if (uiNode == null)
            return validTree;
        // The root node is treated as selected.
        if (uiNode.isRoot())
            uiNode.setSelected(true);
        else if (uiNode.isSelected())
        {
            // A selected node must follow a selected node, so the link path stays unbroken from
            // the root.
            if (uiNode.getPrevNode() != null && !uiNode.getPrevNode().isSelected())
            	throw new InvalidParamException("Link '" + uiNode.getLinkRelationship().getName()
            			+ "' does not have a valid link path");
            
            BpubCmRepLinkrel linkRel = uiNode.getLinkRel();
            if (linkRel.getUUIDValue() == null)	linkRel.setUuid(DataAccessHelper.generateUUID());
            // An existing previous uuid is kept. Otherwise a node directly under the root takes
            // the map rep's uuid and a deeper node takes its predecessor's link relation uuid.
            if (linkRel.getPrevUuid() == null && uiNode.getPrevNode() != null)
            {
                if (uiNode.getPrevNode().isRoot())
                {
                    if (contextMapRep != null)
                        linkRel.setPrevUuid(contextMapRep.getUuid());
                } else if (uiNode.getPrevNode().getLinkRel() != null)
                    linkRel.setPrevUuid(uiNode.getPrevNode().getLinkRel().getUuid());
            }

            selectedNodeList.add(linkRel);
        }
        // Each node is listed before its parent-map and child-map subtrees, and parent-map
        // subtrees come first.
        Iterator<CustomLinkrelObj> uiIter;
        CustomLinkrelObj curUiNode;
        if (uiNode.getParentNodeMap() != null)
        {
            uiIter = uiNode.getParentNodeMap().values().iterator();
            while (uiIter.hasNext())
            {
                curUiNode = uiIter.next();
                if (!this.getNodeListFromTree(curUiNode, selectedNodeList, contextMapRep))
                	validTree = false;
            }
        }
        if (uiNode.getChildNodeMap() != null)
        {
            uiIter = uiNode.getChildNodeMap().values().iterator();
            while (uiIter.hasNext())
            {
                curUiNode = uiIter.next();
                if (!this.getNodeListFromTree(curUiNode, selectedNodeList, contextMapRep))
                	validTree = false;
            }
        }
        return validTree;
	}
	
}
