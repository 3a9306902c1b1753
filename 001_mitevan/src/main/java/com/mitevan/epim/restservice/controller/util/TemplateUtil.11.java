package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportLinkrelNode;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.struts.util.LabelValueBean;

public class TemplateUtil extends BaseUtil  {

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private ImportConfigFacade icf_ = ImportConfigFacade.getNewInstance();
	
	public ArrayList<String> getImageTypeCodeList(Bsession bs) throws Exception{
		
		ArrayList<String> imageTypeCodeList = new ArrayList<String>();
		String systemDefined = envMgr.getConfig("dam.varints.attr.name.systemDefined");
		// Falls back to "SystemDefined" when the config key is missing or empty.
		if (systemDefined == null || systemDefined.length()==0) 
	        systemDefined = "SystemDefined";
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			PreparedStatement prepSt = null;
			ResultSet rs = null;
			MasterRepositoryObject damVariantsRepo = null;
			String queryStr = null;
			// Image types come from a DAM_VARIANTS repository only when exactly one exists; none
			// or several gives an empty list.
			List<BmasterRepository> repoList = rf_.getRepositoryListByProfileType("DAM_VARIANTS", bs);
			if (repoList == null || repoList.size() == 0) {
				return imageTypeCodeList; //have no repository defined to return image types
			}
			else if (repoList.size() > 1) {
				return imageTypeCodeList;  //more than one repository defined of DAM_VARIANTS repository type
			}
			else {
				BmasterRepository repo = (BmasterRepository)repoList.get(0);
				damVariantsRepo = rf_.getMasterRepository(repo.getMasterRepositoryId(),bs);
			}

            String variantFmtAttrFName = null;    // variant format attribute F_XXX
            BformatAttr fmtAttr = rdf_.findSpecialFunctionFmtAttr(damVariantsRepo, 36L);

            //if varient type format attribute not present then just return embty list
            if (fmtAttr == null)
                return imageTypeCodeList;
            
            // Column names are "F_" plus the format attribute id, so id 123 gives F_123. The table
            // is "B_SNAPSHOT_" plus the repository id.
            variantFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();

            String nameFmtAttrFName = null;  //name format attribute F_XXX
            fmtAttr = rdf_.findSpecialFunctionFmtAttr(damVariantsRepo, 5L);

            //if name format attribute is not present then just return empty list
            if (fmtAttr == null)
                return imageTypeCodeList;
            
            nameFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();

            // Any query failure is swallowed, so callers get an empty or partly filled list
            // instead of an exception.
            try{
                String tableName = "B_SNAPSHOT_" + damVariantsRepo.getMasterRepository().getRepositoryId();
 
                queryStr = "SELECT distinct " + nameFmtAttrFName + " as " + nameFmtAttrFName + 
                            " FROM " + tableName + " WHERE " + variantFmtAttrFName + "=?";
                prepSt = conn.prepareStatement(queryStr);
                // Only the variant value is bound as a parameter; the column and table names are
                // built from numeric ids.
                prepSt.setString(1, systemDefined);
                
                rs = prepSt.executeQuery();
                while (rs.next()){
                    String typeName = rs.getString(nameFmtAttrFName);
                    imageTypeCodeList.add(typeName);
                }
                
            }
            catch(Exception e){
            }
            finally{
                if (rs != null)
                    rs.close();
                if (prepSt != null)
                    prepSt.close();
                try{
                    if (customConnection != null){ 
                        // The connection is closed through closeIfLocal in every case, and a
                        // failure while closing is ignored.
                        customConnection.closeIfLocal();
                    }
                }catch(Exception ex){
                }
            }
		}catch(Exception e){
		}
        imageTypeCodeList.size();		
		return imageTypeCodeList;
	}
		
	public ArrayList<String> getImageContextCodeList(Bsession bs) throws Exception{
		
		ArrayList<String> imageContextCodeList = new ArrayList<String>();

		try{
			PreparedStatement prepSt = null;
			ResultSet rs = null;
			MasterRepositoryObject damLinkRepo = null;
			String queryStr = null;

			// Contexts come from a DAM_LINK repository only when exactly one exists; none or
			// several gives an empty list.
			List<BmasterRepository> repoList = rf_.getRepositoryListByProfileType("DAM_LINK", bs);
			if (repoList == null || repoList.size() == 0) {
				return imageContextCodeList; //have no repository defined to return image context
			}
			else if (repoList.size() > 1) {
				return imageContextCodeList;  //more than one repository defined of DAM Link repository type
			}
			else {
				BmasterRepository repo = (BmasterRepository)repoList.get(0);
				damLinkRepo = rf_.getMasterRepository(repo.getMasterRepositoryId(),bs);
			}

            String imageContext = null;  //image context format attribute F_XXX
            BformatAttr fmtAttr = rdf_.findSpecialFunctionFmtAttr(damLinkRepo, 48L);

            //if image context format attribute not present then lets just return embty list
            if (fmtAttr == null)
                return imageContextCodeList;

            imageContext = "F_" + fmtAttr.getFormatAttrId().intValue();
            CustomDbConnection customConnection = null;
            try{
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();

                String tableName = "B_SNAPSHOT_" + damLinkRepo.getMasterRepository().getRepositoryId();
                
                // DISTINCT together with the null filter returns each non-null context value once.
                queryStr = "SELECT distinct " + imageContext + " FROM " + tableName + " where " + imageContext + " is not null";
                prepSt = conn.prepareStatement(queryStr);
                
                rs = prepSt.executeQuery();
                while (rs.next()){
                    String typeName = rs.getString(imageContext);
                    imageContextCodeList.add(typeName);
                }
            }
            catch(Exception e){
            }
            finally{
					if (rs != null)
						rs.close();
					if (prepSt != null)
						prepSt.close();
				try{
					if (customConnection != null)
						customConnection.closeIfLocal();
					}catch(Exception ex){
                    }
            }
		}catch(Exception e){
		}

        imageContextCodeList.size();		
		return imageContextCodeList;
	}

	public ArrayList<String> getImagePriorityCodeList(String pubTypeCode){
		
		ArrayList<String> imagePriorityCodeList = new ArrayList<String>();
		// The result is "1" to "50", preceded by "ALL" for the listed publication type codes, so
		// it holds 50 or 51 entries. A null code never gets "ALL".
		int maxPriority = 50;
		
		if(String.valueOf(1).equals(pubTypeCode) 
				|| String.valueOf(23).equals(pubTypeCode) 
				|| String.valueOf(22).equals(pubTypeCode) 
				|| String.valueOf(11).equals(pubTypeCode) 
				|| String.valueOf(12).equals(pubTypeCode) 
				|| String.valueOf(13).equals(pubTypeCode)){
			imagePriorityCodeList.add("ALL");
		}
		
		for (int i = 1; i <= maxPriority; i++) {
			imagePriorityCodeList.add(String.valueOf(i));
		}

		return imagePriorityCodeList;
	}

	/**
	 * Null beans sort first when ascending and last when descending. Non-null beans must have
	 * non-null labels.
	 */
	private class LabelValueBeanLabelComparator implements Comparator<Object> {

		private boolean isSortOrderAscending = true;

		public LabelValueBeanLabelComparator(boolean isAscending) {
			isSortOrderAscending = isAscending;
		}

        @Override
        public int compare(Object obj1, Object obj2) {
            
            int retValue = 1;
            LabelValueBean lvBean1 = (LabelValueBean) obj1;
            LabelValueBean lvBean2 = (LabelValueBean) obj2;

            if (lvBean1 == null) {
                if (isSortOrderAscending)
                    return -1;
                else
                    return 1;
            } else if (lvBean2 == null) {
                if (isSortOrderAscending)
                    return 1;
                else
                    return -1;
            }
                
            retValue = lvBean1.getLabel().compareTo(lvBean2.getLabel());
            if(retValue == 0)
            	retValue = 1;
            
            if (!isSortOrderAscending) {
                retValue = -retValue;
            }
            
            return retValue;
        }
	}	
	
	public HashMap<String,ArrayList<String>> getImageContextTypePriority(String pubTypeCode,Bsession bs) throws Exception{
	
		//ImageContextList,ImageTypeList,ImagePriorityList
		HashMap<String, ArrayList<String>> rtnMap= new HashMap<String, ArrayList<String>>();
		
		// Every lookup error is caught inside these methods, so all three keys are always present,
		// each with a list that may be empty.
		rtnMap.put("ImageContextList", getImageContextCodeList(bs));
		rtnMap.put("ImageTypeList", getImageTypeCodeList(bs));
		rtnMap.put("ImagePriorityList", getImagePriorityCodeList(pubTypeCode));
		
		return rtnMap;

	}
	
	
	
	public ImportTemplateDTO getImportTemplateById(Long templateId, Boolean detail, Bsession bs) throws Exception{
		
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(bObj == null){
			// Throws instead of returning null when no template has this id.
			throw new ObjNotFoundException("Import Template",templateId);
		}
		ImportTemplateDTO obj = (ImportTemplateDTO)ObjCopyUtil.copyObj(bObj,detail);
		
		return obj;
	}
	
	public List<ImportTemplateDTO> getImportTemplateList(String templateName, Boolean detail, Bsession bs) throws Exception{
		
		List<ImportTemplateDTO> objList = new ArrayList<ImportTemplateDTO>();
		
		if(templateName == null || templateName.length()==0){ //if templateName is empty then return all templates
			
			List<BimportConfig> bObjList = null;
			// detail is unboxed here, so a null value throws NullPointerException. True loads full
			// configs; false loads only root repository detail.
			if(detail)
				bObjList = icf_.getImportConfigList(false, detail, bs);
			else
				bObjList = icf_.getImportConfigListWithOnlyRootRepoDetail(bs);
			
			if(bObjList != null){
				for (BimportConfig bObj : bObjList) {
					ImportTemplateDTO obj = (ImportTemplateDTO)ObjCopyUtil.copyObj(bObj,detail);
					objList.add(obj);
				}
			}
			
		}else{ //if templateName is provided then get only that template
			BimportConfig bObj = icf_.getImportConfig(templateName, bs);
			// A named lookup returns the template only when its type code is null or 0; otherwise
			// the list stays empty.
			if(bObj != null&&(bObj.getTypeCode()==null||bObj.getTypeCode()==0)){
				ImportTemplateDTO obj = (ImportTemplateDTO)ObjCopyUtil.copyObj(bObj,detail);
				objList.add(obj);
			}
		}
		
		return objList;
	}

	public ImportTemplateNodeDTO getImportTemplateNodeTree(Long templateId,Bsession bs)throws Exception{
		BimportConfig bObj = icf_.getImportConfig(templateId, bs);
		if(bObj == null){
			// Throws instead of returning null when no template has this id.
			throw new ObjNotFoundException("Import",templateId);
		}
		
		if(bObj.getBimportConfigDetails()==null||bObj.getBimportConfigDetails().size()==0)
			return null;
		
		BmasterRepository rootRepo = null; //starting repository of the selected import template
		for(BimportConfigDetail cfgDetail:bObj.getBimportConfigDetails()){
			// Only the first detail whose start indicator is exactly 1 becomes the root, while the
			// tree builder treats any positive indicator as root.
			if(cfgDetail.getStartRepositoryInd()!=null&&cfgDetail.getStartRepositoryInd()==1){
				rootRepo = cfgDetail.getBmasterRepository();
				break;
			}
			
		}
		
		if(rootRepo==null)
			return null;
		
		TemplateCustomLinkrelObj templateRootLinkrelObj = new TemplateCustomLinkrelObj(bs, rootRepo, null, true, false, bObj, null); 
		// The marking below only selects descendants, so the root has to be selected here.
		templateRootLinkrelObj.setSelected(true); //make the root selected to be in line with the node process logic
		
		TemplateCustomImportCfgObj templateCustomImportCfgObj = new  TemplateCustomImportCfgObj(bObj,bs);
		templateCustomImportCfgObj.setTemplateRootRepoLinkObj(templateRootLinkrelObj); //set root repositor as TemplateCustomLinkrelObj
		
		HashMap<String,BimportConfigLink> linkPathToImportConfigLinkObjMap = new HashMap<String,BimportConfigLink>(); //import config link
		
		ImportLinkrelNode linkRelRoot = this.buildImportLinkRelTree(templateCustomImportCfgObj,bs); //link tree of the selected import
		
		// Returns null when the template has no details, no root repository, or no link tree.
		if(linkRelRoot!=null
				&&templateCustomImportCfgObj.getTemplateRootRepoLinkObj()!=null){
			
			//recursively populate template custom link object tree to find out all nodes in template tree that should be selected
			markImportTemplateNode(linkRelRoot, templateCustomImportCfgObj.getTemplateRootRepoLinkObj(), linkPathToImportConfigLinkObjMap);
			
			if(templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap()!=null){
				// The root repository's detail is stored under "0:" plus its repository id, so
				// repository id 7 gives the key "0:7".
				BimportConfigDetail importDetail = (BimportConfigDetail)templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().get("0:"+rootRepo.getRepositoryId());
				BimportConfigLink rootLink = new BimportConfigLink();
				rootLink.setBimportConfigDetail(importDetail); //make startRepositoryInd available
				templateRootLinkrelObj.setLinkRel(rootLink);
			}
			
			ImportTemplateNodeDTO obj = (ImportTemplateNodeDTO)ObjCopyUtil.copyObj(templateRootLinkrelObj);
			return obj;
		}
		
		return null;
	}
	
	/**
	 * Compare the template link tree with the import custom link object tree.
	 * find out all nodes in the template link tree that should be selected.
	 * 
	 * @param linkNode
	 * @param uiNode
	 * @param linkPathToImportConfigLinkObjMap
	 */
	private void markImportTemplateNode(ImportLinkrelNode linkNode,TemplateCustomLinkrelObj uiNode,HashMap<String,BimportConfigLink> linkPathToImportConfigLinkObjMap){
		
		if(linkNode==null||linkNode.getLinkNodeList()==null||linkNode.getLinkNodeList().size()==0)
			return;
		
		// There is nothing to match when the UI node has neither child nor parent nodes.
		if(uiNode==null||((uiNode.getChildNodeMap()==null||uiNode.getChildNodeMap().size()==0)&(uiNode.getParentNodeMap()==null||uiNode.getParentNodeMap().size()==0)))
			return;
		
		Iterator<ImportLinkrelNode> iter = linkNode.getLinkNodeList().iterator();
		while(iter.hasNext()){
			ImportLinkrelNode curLinkNode = iter.next();
			// A null link path ends the scan of all remaining children of linkNode, not just this
			// one.
			if(curLinkNode.getLinkPath()==null)
				break;
			
			// Matching is by link path only. The parent map is searched before the child map, and
			// only the first match is selected, given the link, pointed back to uiNode and walked
			// recursively.
			boolean found = false;
			if(uiNode.getParentNodeMap()!=null){
				Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getParentNodeMap().values().iterator();
				while(uiIter.hasNext()){
					TemplateCustomLinkrelObj curUiNode = uiIter.next();
					if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())){
						curUiNode.setSelected(true);
						curUiNode.setLinkRel(curLinkNode.getLinkrel());
						curUiNode.setPrevNode(uiNode);
						linkPathToImportConfigLinkObjMap.put(curUiNode.getLinkPath(), curLinkNode.getLinkrel());
						found = true;
						markImportTemplateNode(curLinkNode,curUiNode,linkPathToImportConfigLinkObjMap);
						break;
					}
				}
			}
			if(!found){
				if(uiNode.getChildNodeMap()!=null){
					Iterator<TemplateCustomLinkrelObj> uiIter = uiNode.getChildNodeMap().values().iterator();
					while(uiIter.hasNext()){
						TemplateCustomLinkrelObj curUiNode = uiIter.next();
						if(curLinkNode.getLinkPath().equals(curUiNode.getLinkPath())){
							curUiNode.setSelected(true);
							curUiNode.setLinkRel(curLinkNode.getLinkrel());
							curUiNode.setPrevNode(uiNode);
							linkPathToImportConfigLinkObjMap.put(curUiNode.getLinkPath(), curLinkNode.getLinkrel());
							markImportTemplateNode(curLinkNode,curUiNode,linkPathToImportConfigLinkObjMap);
							break;
						}
					}
				}
			}
		}
	
	  
	}
	
	/**
	 * Build a ImportLinkrelNode tree of the received importCfgObj
	 * 
	 * @param templateCustomImportCfgObj -- import template object
	 * @param bs
	 * @return tree root node
	 * @throws Exception
	 */
	private ImportLinkrelNode buildImportLinkRelTree(TemplateCustomImportCfgObj templateCustomImportCfgObj,Bsession bs)throws Exception{
		
		if(templateCustomImportCfgObj.getImportConfig()==null)
			return null;
		
		if(templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap()==null)
				return null;	
		

		
		// pick up import config details
		Iterator<BimportConfigDetail> iter = templateCustomImportCfgObj.getCombIdToImportCfgDetailObjMap().values().iterator();
		BimportConfigDetail icDetail = null;
		BimportConfigLink icLink = null;
		BmasterRepository rootRepo = null;
		ArrayList<BimportConfigLink> selImportCfgLinkList = new ArrayList<BimportConfigLink>(); //list of import config link
		
		
		while(iter.hasNext()){
			icDetail = iter.next();
			// If several details carry a positive start indicator, the last one iterated becomes
			// the root.
			if(icDetail.getStartRepositoryInd()!=null&&icDetail.getStartRepositoryInd()>0){ //root repository
				rootRepo = icDetail.getBmasterRepository();
				icLink = null;
			}else{
				// A non-root detail must have at least one link. Only the first is used, and its
				// relationship is reloaded through RepositoryLinkFacade before the tree is built.
				icLink = (BimportConfigLink)icDetail.getBimportConfigLinks().iterator().next(); //only need the top one, should has only one
				
				//fill link relationship
				BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(icLink.getBlinkRelationship().getLinkRelationshipId(), true, bs);
				icLink.setBlinkRelationship(linkRelationship);
				selImportCfgLinkList.add(icLink);
			}
		}
		
		ImportLinkrelNode rootNode = new ImportLinkrelNode();
		if(rootRepo!=null){
			MasterRepositoryObject repo = RepositoryFacade.getInstance().getMasterRepository(rootRepo.getRepositoryId(), bs);
			rootNode.setLinkedRepo(repo);
		}
		
		
		Set<BimportConfigLink> linkRelLeft = new HashSet<BimportConfigLink>();
		Set<BimportConfigLink> ListToProcess = new HashSet<BimportConfigLink>(selImportCfgLinkList);
		
		// Loop here in case we have non-trivial tree structure but the list could not be ordered
		// in a way to conform natural creation order.  I.e. some list elements reference some other
		// elements that are not created yet.
		
		while(true) { 
			Iterator<BimportConfigLink> iter2 = ListToProcess.iterator();			
			while(iter2.hasNext()) {
				BimportConfigLink curIcLink = iter2.next();
				// addNodeToTree() should return true, otherwise, probably we have some inconsistent data in the database
				boolean found = this.addNodeToTree(rootNode, curIcLink,bs);
				if(!found) {
					linkRelLeft.add(curIcLink);
				}
			}
			
			// Stop when everything is placed or when a pass places nothing, so the loop always
			// ends; links that can never be attached are left out of the tree.
			if((linkRelLeft.size()==0)||(linkRelLeft.size()==ListToProcess.size())) {
				break; // we are done
			}
			else { // otherwise we need loop again
				ListToProcess = linkRelLeft;
				linkRelLeft = new HashSet<BimportConfigLink>();
			}
			
		}
        
		return rootNode;
	}
	
	/**
	 * Add the node represented by 'icLinkToAdd' to the linkrel tree by attaching it to a node in 
	 * the received linkrel tree.
	 * 
	 * @param curNode -- current linkrel node in the linkrel tree
	 * @param icLinkToAdd -- import config link to be add into the linkrel tree as node
	 * @return whether the node is added to tree succesfully
	 * @throws Exception
	 */
	private boolean addNodeToTree(ImportLinkrelNode curNode, BimportConfigLink icLinkToAdd, Bsession bs) throws Exception {
		
		boolean found = false;
		if(curNode == null || icLinkToAdd == null)
			return found;

		BlinkRelationship linkRelationship = icLinkToAdd.getBlinkRelationship();
        
		//get the repository according to icLinkToAdd and curNode
		MasterRepositoryObject repo = RepositoryDataFacade.getInstance().getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepo(),bs);
		
		if(repo != null){ //if found map to curNode
			ImportLinkrelNode newNode = new ImportLinkrelNode();
            
			// The link path is the comma-joined chain of link relationship ids. A relationship
			// with id 34 under a node with path "12" gets "12,34"; under a parent with no path it
			// gets just "34".
			newNode.setLinkRelationship(icLinkToAdd.getBlinkRelationship());
			newNode.setLinkedRepo(repo);
			newNode.setLinkrel(icLinkToAdd);
            
			//build the link path from the parent node's link path
			if(linkRelationship != null)
				if(curNode.getLinkPath() == null)
					newNode.setLinkPath(linkRelationship.getLinkRelationshipId().toString());					
				else	
					newNode.setLinkPath(curNode.getLinkPath()+","+linkRelationship.getLinkRelationshipId());
			else{
				// markImportTemplateNode stops scanning a sibling list when it reaches a node with
				// a null path.
				newNode.setLinkPath(null); //set null to break immediately
			}


			curNode.getLinkNodeList().add(newNode);
			found = true;
		}else{
			List<ImportLinkrelNode> children = curNode.getLinkNodeList();
			// A leaf that cannot take the link reports failure, so the caller tries the next
			// sibling or defers the link to a later pass.
			if(children.size()==0)
				return false;
			Iterator<ImportLinkrelNode> it = children.iterator();
			while (it.hasNext()) {				
				ImportLinkrelNode child = it.next();
				found = this.addNodeToTree(child, icLinkToAdd,bs); //search the link rel tree to find the position to add current icLinkToAdd
				if(found)
					break;
			}        		     
		}

		return found; 
	}	
	
}
