package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDetailDTO;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Converts between REST DTOs and publication and repository objects for export style maps, export
 * templates, their node mappings and groups, and split-file control data. Every call passes the
 * caller's session through to the facades.
 */
public class TemplateUtil extends BaseUtil {
	
    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private PubFacade pubf_ = PubFacade.getNewInstance();

	/**
	 * Gets a specified Export style Map
	 *
	 * @param styleMapId  the input styleMapId
	 * @return DTO Object with ArrayList model Objects
	 * @throws Exception
	 */
	public ArrayList<ExportStyleMapDTO> getStyleMapById(Long styleMapId, Bsession bs) throws Exception{
		ArrayList<ExportStyleMapDTO>objList = new ArrayList<ExportStyleMapDTO>();
		ArrayList<ExportStyleMapDTO>rtnObj = new ArrayList<ExportStyleMapDTO>();
		// A null id is an invalid parameter and an unknown id is not found; on success the list
		// holds exactly one style map.
		if(styleMapId != null) {
			BstyleMap bObj = pubf_.getStyleMap(styleMapId, bs);
			if(bObj == null){
				throw new ObjNotFoundException("Export Style Map ", styleMapId);
			}
			rtnObj.add(ObjCopyUtil.copyObj(bObj));
			return rtnObj;
		}
		else{
			throw new InvalidParamException("styleMapId " + styleMapId + " is invalid");
		}
	}

    /**
     * Store a new styleMap in the styleMapgroup referenced by the DTO
     *
     * @param styleMapDto  the input styleMap
     * @throws Exception
     */
    public void storeStyleMapBy(ExportStyleMapDTO styleMapDto, Bsession bs) throws Exception{
		BstyleMap styleMap = new BstyleMap();
		BstyleMapGroup bObj = pubf_.getStyleMapGroup(styleMapDto.getBstyleMapGroupId(), bs);
		DtoCopyUtil.copyObj(styleMap, styleMapDto, bs);
		// The id is cleared after copying so that storing creates a new style map rather than
		// writing over one named by the DTO.
		styleMap.setStyleMapId(null);
		styleMap.setBstyleMapGroup(bObj);
		
        Long storedObj = pubf_.storeStyleMap(styleMap,new ArrayList(styleMap.getBdesignElements()), bs);
        if(storedObj == null){
            throw new InvalidParamException("could not store StyleMapGroup");
        }
    }

    /**
     * Update the styleMap identified by id, if the styleMap exists
     *
     * @param styleMap
     * @param styleMapId  the input styleMap id
     * @throws Exception
     */
    public void updateStyleMapBy(ExportStyleMapDTO styleMap, long styleMapId, Bsession bs) throws Exception{
		BstyleMap bStyleMap =  new BstyleMap();
		bStyleMap = pubf_.getStyleMap(styleMapId, bs);
		if(bStyleMap == null){
			throw new InvalidParamException("StyleMap does not exist for id " + styleMapId);
		}
		DtoCopyUtil.copyObj(bStyleMap, styleMap, bs);
		Long storedObj = pubf_.storeStyleMap(bStyleMap,new ArrayList(bStyleMap.getBdesignElements()), bs);
		// Update treats both null and 0 as a failed store, while create checks only for null.
		if((storedObj == null) || (storedObj == 0)){
			throw new InvalidParamException("could not store StyleMap");
		}
    }
	/**
	 * Delete styleMap id
	 * @param styleMapId the input styleMap id
	 * @return DTO Object with ArrayList model Objects
	 * @throws Exception
	 */
	public ArrayList<String> deleteStyleMapById(long styleMapId, Bsession bs) throws Exception{
		BstyleMap bStyleMap = pubf_.getStyleMap(styleMapId, bs);
		ArrayList<String> rtnObj = new ArrayList<String>(); 
        if (bStyleMap != null)
        {
		 	rtnObj = (ArrayList<String>)pubf_.deleteStyleMap(bStyleMap.getStyleMapId(), bs);	
			return rtnObj;
        }
        else
        {
			throw new InvalidParamException("Could not delete export styleMap");
		}
    }

	/**
	 * Get export template mapping by the node value
	 * 
	 * @param pubContextId
	 * @param codeValue
	 * @param rootInd
	 * @param detail
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ExportTemplateMappingDTO> getExportTemplateMappingList(Long pubContextId, String codeValue,
			boolean rootInd, boolean detail, Bsession bs) throws Exception {
		ArrayList<ExportTemplateMappingDTO> objList = new ArrayList<ExportTemplateMappingDTO>();
		BpubContext pubContext = pubf_.getPubContext(pubContextId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", pubContextId);
		}
		// The root flag overrides any code value the caller passed.
		if (rootInd) {
			codeValue = "root";
		}
		BpubContextMapping mapping = pubf_.getPubContextMapping(pubContext, codeValue, detail, false, bs);
		// A node without a mapping yields an empty list rather than an exception.
		if (mapping == null) {
			return objList;
		}

		// A default root mapping is returned with no node value, so callers see it as the root
		// rather than as a code set node.
		if ((mapping.getDefaultRootInd() != null) && (mapping.getDefaultRootInd() == 1)) {
			mapping.setCodeSetNodeValue(null);
		}

		ExportTemplateMappingDTO obj = ObjCopyUtil.copyObj(mapping, detail);
		objList.add(obj);

		// Formulas are rewritten to display names only in detail mode, and one publish engine
		// serves every detail row of the mapping.
		if (detail && (obj.getMappingDetailList() != null) && (obj.getMappingDetailList().size() != 0)) {
			CatalogPublishEngine pubEngine = new CatalogPublishEngine(pubContext, bs);
			for (ExportTemplateMappingDetailDTO mapDetail : obj.getMappingDetailList()) {
				String formula = this.convertFormulaToDisplayName(pubEngine, mapDetail.getFormula());
				mapDetail.setFormula(formula);
			}
			return objList;
		}
		return objList;
	}
    
	/**
	 * Converts a formula to its display form using the publish engine
	 * @param pubEngine
	 * @param inFormula
	 * @return
	 * @throws Exception
	 */
	private static String convertFormulaToDisplayName(CatalogPublishEngine pubEngine, String inFormula) throws Exception {
		
		// A null engine or formula is passed back unchanged, so rows without a formula stay null.
		if((pubEngine == null) || (inFormula == null)) {
			return inFormula;
		}
		
		String formula = pubEngine.getDisplayFormula(inFormula);
		return formula;
	}

	public List<String> getExportTemplateMappingPreviewVariableList (Long pubContextId, String vtlString, Bsession bs) throws Exception{
		List<String> objList = null;
		BpubContext pubContext = pubf_.getPubContext(pubContextId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", pubContextId);
		}
		
		CatalogPublishEngine pubEngine = new CatalogPublishEngine(pubContext, bs);
		HashMap<String, String> attrMap = pubEngine.getVariableFromFormula(pubContext, vtlString);
		// No variables in the formula gives null, not an empty list. The names come from a
		// HashMap, so their order is not fixed.
		if ((attrMap == null) || (attrMap.size() == 0)) {
			return null;
		}
		objList = new ArrayList<>(attrMap.keySet());
			
		return objList;
	}
	public ArrayList<String> deletePubContextGroupById(long pubContextGroupId, Bsession bs) throws Exception{
		BpubContextGroup bpubGroup = pubf_.getPubContextGroup(pubContextGroupId, bs);
		ArrayList<String> rtnObj = new ArrayList<String>();
		if (bpubGroup != null)
        {
		 	rtnObj = (ArrayList<String>)pubf_.deletePubContextGroup(bpubGroup, bs);	
			return rtnObj;
        }
        else
        {
			throw new InvalidParamException("Could not delete export template group");
		}
	}
	
	public String getExportTemplateMappingPreview(Long pubContextId, String vtlString, HashMap<String,String> attrValueMap, Bsession bs) throws Exception {
		String obj = null;
		BpubContext pubContext = pubf_.getPubContext(pubContextId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", pubContextId);
		}
		
		CatalogPublishEngine pubEngine = new CatalogPublishEngine(pubContext, bs);
		
		pubEngine.getVariableFromFormula(pubContext, vtlString);
		
		List<String> retList = pubEngine.getValueForFormula(vtlString, attrValueMap);
		// Only the first evaluated value is returned; null is returned when the engine gives no
		// list.
		if (retList != null) 
			obj = retList.get(0);
		return obj;
	}
	/**
	 * createExportTemplateMapping: Create a map object for the export template 
	 * @param templateId 
	 * @param newObj
	 * @throws Exception
	 */
	public void createExportTemplateMapping(Long templateId, ExportTemplateMappingDTO newObj, Bsession bs) throws Exception {
		
		if (templateId == null) {
			throw new InvalidParamException("Template ID is null");
		}
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		String codeValue = newObj.getCodeValue();
		if (newObj.isRootInd()) {
			codeValue = "root";
		} else {
			// A non-root node must exist in the template's taxonomy code set; the error names that
			// code set.
			BcodeSetDetail code = pf_.getCodeSetDetail(pubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId(), newObj.getCodeValue(), bs);
			if (code == null) {
				throw new InvalidParamException("Code value '" + newObj.getCodeValue() + "' is invalid in code set '" + pubContext.getBcodeSetByTaxonomyCodeSetId().getName() + "'");
			}
		}
		
		// Each node may hold at most one mapping per template, so a second create for the same
		// node is rejected.
		BpubContextMapping mapping = pubf_.getPubContextMapping(pubContext, codeValue, false, false, bs);
		if (mapping != null) {
			throw new InvalidParamException("Mapping (ID=" + mapping.getPubContextMappingId() + ") already exist for node '" + codeValue + "'");
		}
		
		BpubContextMapping bObj = new BpubContextMapping();
		// The id is cleared before copying so the copied entity carries no id and storing makes a
		// new mapping.
		newObj.setTemplateMappingId(null);
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setBpubContext(pubContext);
		// The detail rows are handed to the facade as a separate list, taken from the entity after
		// the DTO copy.
		ArrayList<BpubMappingDetail> detailList = new ArrayList<>(bObj.getBpubMappingDetails());
		bObj = pubf_.storePubContextMapping(pubContext, bObj, detailList, bs);
		// The caller's DTO gets the stored id back, and its detail list is cleared so the response
		// carries no detail rows.
		newObj.setTemplateMappingId(bObj.getPubContextMappingId());
		newObj.setMappingDetailList(null);

	}
	
	/**
	 * updateExportTemplateMapping: Update a map object for the export template 
	 * @param templateId 
	 * @param newObj
	 * @throws Exception
	 */
	public void updateExportTemplateMapping(Long templateId, Long mappingId, ExportTemplateMappingDTO newObj, Bsession bs) throws Exception {
		
		if (templateId == null) {
			throw new InvalidParamException("Template ID is null");
		}
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		String codeValue = newObj.getCodeValue();
		if (newObj.isRootInd()) {
			codeValue = "root";
		} else {
			BcodeSetDetail code = pf_.getCodeSetDetail(pubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId(), newObj.getCodeValue(), bs);
			if (code == null) {
				throw new InvalidParamException("Code value '" + newObj.getCodeValue() + "' is invalid in code set '" + pubContext.getBcodeSetByTaxonomyCodeSetId().getName() + "'");
			}
		}
		
		// The mapping is found by its node code value, not by mappingId. Moving a mapping to a
		// node that has no mapping throws not found, and moving it onto a node owned by another
		// mapping is rejected below.
		BpubContextMapping bObj = pubf_.getPubContextMapping(pubContext, codeValue, false, false, bs);
	
		if (bObj == null) {
			throw new ObjNotFoundException("Template mapping", mappingId, "Export Template", pubContext.getName());
		}

		if ((bObj!= null) && (bObj.getPubContextMappingId().intValue() != mappingId.intValue())) {
			throw new InvalidParamException("Mapping (ID=" + bObj.getPubContextMappingId() + ") already exist for node '" + codeValue + "'");
		}
		
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setBpubContext(pubContext);
		ArrayList<BpubMappingDetail> detailList = new ArrayList<>(bObj.getBpubMappingDetails());
		bObj = pubf_.storePubContextMapping(pubContext, bObj, detailList, bs);
		newObj.setTemplateMappingId(bObj.getPubContextMappingId());
		newObj.setMappingDetailList(null);

	}
	
	public ExportTemplateMappingDTO getExportTemplateMappingById(Long templateId, Long mappingId, boolean detail, Bsession bs) throws Exception {
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		BpubContextMapping bObj = pubf_.getPubContextMappingById(templateId, mappingId, detail, bs);
		
		ExportTemplateMappingDTO obj = ObjCopyUtil.copyObj(bObj, detail);
		return obj;
	}

	public void deleteExportTemplateMappingById(Long templateId, Long mappingId, Bsession bs) throws Exception {
		
		BpubContext pubContext = pubf_.getPubContext(templateId, true, bs);
		if (pubContext == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		
		// Existence is checked first so that a missing mapping is reported as not found rather
		// than left to the delete call.
		BpubContextMapping bObj = pubf_.getPubContextMappingById(templateId, mappingId, false, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Template mapping", mappingId);
		}
		
		pubf_.deleteSinglePubContextMapping(pubContext, mappingId, bs);
	}
	
	public ExportTemplateGroupDTO getPubContextGroupByName(String groupName, Bsession bs) throws Exception {
		BpubContextGroup bpubGroup = pubf_.getPubContextGroup(groupName, bs);
		ExportTemplateGroupDTO rtnObj = new ExportTemplateGroupDTO();
		rtnObj = ObjCopyUtil.copyObj(bpubGroup);
		return rtnObj;
		
	}
	
	public void storePubContextGroupBy(ExportTemplateGroupDTO pubContextGroup, Bsession bs) throws Exception {
		BpubContextGroup bpubGroup = new BpubContextGroup();
		DtoCopyUtil.copyObj(pubContextGroup, bpubGroup, bs);
		// The id is cleared after the copy so that storing always creates a new group.
		bpubGroup.setPubContextGroupId(null);
		
		BpubContextGroup storedObj = pubf_.storePubContextGroup(bpubGroup,bs);
		if (storedObj == null) {
			throw new InvalidParamException("could not store pubContextGroup");
		}
	}
	
    public void updatePubContextGroupBy(ExportTemplateGroupDTO pubContextGroup, long pubContextId, Bsession bs) throws Exception
    {  
    	BpubContextGroup bpubGroup = new BpubContextGroup();
    	
    	bpubGroup = pubf_.getPubContextGroup(pubContextId, bs);
    	
    	if (bpubGroup == null) {
    		throw new InvalidParamException("pubContextGroup does not exist for id " + pubContextId);
    	}
    	
    	DtoCopyUtil.copyObj(pubContextGroup, bpubGroup, bs);
    	BpubContextGroup storedObj = pubf_.storePubContextGroup(bpubGroup, bs);
    	if (storedObj == null) {
            throw new InvalidParamException("could not store pubContextGroup");
        }
    }
    
    
    
    /**
     * Returns an empty map for a null or empty id, and null when the repository or its attribute
     * mapping list is missing. Any exception, including a non-numeric id, is logged and swallowed,
     * so the caller gets whatever was collected before the failure. Keys are "<code set name> -
     * <association name>" mapped to the association id as text, e.g. "Color - Shades" -> "12"; a
     * repeated key keeps the last id seen.
     */
    public HashMap<String, String> getDynAssocList(String curRepoId, Bsession bs) {
    	HashMap<String, String> retList = new HashMap<>();
    	if (curRepoId == null || curRepoId.length() == 0) {
    		return retList;
    	}
    	try {
	    	Long masterRepositoryId = new Long(curRepoId);
	    	MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(masterRepositoryId, bs);					
			
	    	if (masterRepositoryObj != null && masterRepositoryObj.getRepositoryFmtAttrMappingList() != null) {
				Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
				BformatAttr battr = null;
				BcodeSet codeSet = null;
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping mapping = iter.next();
					battr = mapping.getBformatAttr();
					codeSet = battr.getBcodeSet();
					// Only attributes that carry both a code set and a dynamic association with an
					// id contribute an entry; all others are skipped silently.
					if (codeSet != null && battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null) {
						retList.put(codeSet.getName() + " - " + battr.getBdynAssoc().getName(),battr.getBdynAssoc().getDynAssocId().toString());
					}
				}
			} else {
				return null;
			}
	    	
    	} catch (Exception ex) {
			// CatalogException keeps its cause chain in nested messages, which carry more than
			// getMessage alone.
			if (ex instanceof CatalogException) 
				getLogger().severe(((CatalogException)ex).getNestedMessages());
			else
				getLogger().severe(ex.getMessage());
		}
		return retList;
    }
    
	public HashMap<String, HashMap<String, String>> loadPubSplitFileControlPage(String rootRepoIdCheck, Long pubContextId, Bsession bs) throws Exception {
		HashMap<String, String> curRepoDynAssocList = new HashMap<String,String>();
		HashMap<String, String> splitFileRepoLinkList = new HashMap<String,String>();
		HashMap<String, HashMap<String, String>> splitFileRepoLinkIdToDynAssocListMap = new HashMap<String, HashMap<String,String>>();
		ArrayList<Long> rootRepoDynAssocIds = new ArrayList<Long>();
		BpubContextMapRep pcmr = new BpubContextMapRep();
		String rootRepoId = rootRepoIdCheck;
		// For example, "45_7" becomes "45"; an id without an underscore is kept as it is.
		if(rootRepoId.indexOf("_")!=-1){ //Remove suid information in rootRepoId
			rootRepoId = rootRepoId.substring(0, rootRepoId.indexOf("_"));
		}
		HashMap<String, String> linkedBPubMappingDetailObjMap = new HashMap<String,String>();			
		BpubContext pubContext = new BpubContext();
		pubContext = (BpubContext) pubf_.getPubContext(pubContextId, false, bs);
		// Only the first map rep of the template is used, or null when the template has none.
		pcmr = (BpubContextMapRep) (pubContext.getBpubContextMapReps().iterator().hasNext()? pubContext.getBpubContextMapReps().iterator().next():null);
		
		BmasterRepository rootRepo = null;
		// The repository already attached to the template is reused only when its id matches the
		// requested root; otherwise a lite copy is loaded.
		if (pcmr != null && pcmr.getBmasterRepository().getRepositoryId().toString().equals(rootRepoId)) {
			rootRepo = pcmr.getBmasterRepository();
		}
		if(rootRepo == null) {
			rootRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(rootRepoId), bs);
		}
		String curRepoLinkId = "";
		HashMap<String, String> rootRepoDynAssocList = getDynAssocList(rootRepoId, bs);
		if (rootRepoDynAssocList != null && rootRepoDynAssocList.size() >0) {
			// Link ids are the stripped repository id plus "_0", e.g. "45" becomes "45_0". The
			// root entry is listed only when the repository has at least one dynamic association.
			curRepoLinkId = rootRepoId+"_0";
			splitFileRepoLinkList.put(rootRepo.getName(bs.getLanguage()) + " (Root)", curRepoLinkId);
			splitFileRepoLinkIdToDynAssocListMap.put(curRepoLinkId, rootRepoDynAssocList);
			if (pcmr != null && pcmr.getSplitFileInd() != null) {
				pcmr.getSplitFileInd().longValue();
			}
		}

		if(splitFileRepoLinkList.size() > 0) { 
			if(pcmr.getSplitFileInd() != null){
				curRepoLinkId.equals("");
			}
			curRepoDynAssocList = splitFileRepoLinkIdToDynAssocListMap.get(curRepoLinkId);
		} 
		HashMap<String, String> checkBox = new HashMap<String, String>();
		if(pcmr.getSplitFileInd()==null){
			checkBox.put("isChecked", "");
		}else{
			checkBox.put("isChecked", pcmr.getSplitFileInd().toString());
		}
		
		HashMap<String, HashMap<String, String>>rtnObj = new HashMap<String,HashMap<String,String>>();
		rtnObj.put("curRepoDynAssocList", curRepoDynAssocList);
		rtnObj.put("splitFileRepoLinkList",splitFileRepoLinkList);
		rtnObj.put("checkBox",checkBox);
		
		return rtnObj;
	}
	
	public HashMap<String, HashMap<String, String>> loadPubSplitFileControlPagebyRepoId(String rootRepoIdCheck, Bsession bs) throws Exception {
		HashMap<String, String> curRepoDynAssocList = new HashMap<String,String>();
		HashMap<String, String> splitFileRepoLinkList = new HashMap<String,String>();
		HashMap<String, HashMap<String, String>> splitFileRepoLinkIdToDynAssocListMap = new HashMap<String, HashMap<String,String>>();
		ArrayList<Long> rootRepoDynAssocIds = new ArrayList<Long>();
		String rootRepoId = rootRepoIdCheck;
		if(rootRepoId.indexOf("_")!=-1){ //Remove suid information in rootRepoId
			rootRepoId = rootRepoId.substring(0, rootRepoId.indexOf("_"));
		}
		HashMap<String, String> linkedBPubMappingDetailObjMap = new HashMap<String,String>();			

		long masterRepoId = Long.valueOf(rootRepoIdCheck);
		BmasterRepository rootRepo = rf_.getMasterRepositoryLite(masterRepoId, bs);
		if(rootRepo == null) {
			rootRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(rootRepoId), bs);
		}
		String curRepoLinkId = "";
		HashMap<String, String> rootRepoDynAssocList = getDynAssocList(rootRepoId, bs);
		if (rootRepoDynAssocList != null && rootRepoDynAssocList.size() >0) {
			curRepoLinkId = rootRepoId+"_0";
			splitFileRepoLinkList.put(rootRepo.getName(bs.getLanguage()) + " (Root)", curRepoLinkId);
			splitFileRepoLinkIdToDynAssocListMap.put(curRepoLinkId, rootRepoDynAssocList);
		}

		if(splitFileRepoLinkList.size() > 0) { 
			curRepoDynAssocList = splitFileRepoLinkIdToDynAssocListMap.get(curRepoLinkId);
		} 	
		HashMap<String, HashMap<String, String>>rtnObj = new HashMap<String,HashMap<String,String>>();
		rtnObj.put("curRepoDynAssocList", curRepoDynAssocList);
		rtnObj.put("splitFileRepoLinkList",splitFileRepoLinkList);
		
		return rtnObj;
	}
	
	/**
	 * Codes are fixed: Prefix 1, Suffix 2, None 0. Keys are localized labels, and the
	 * LinkedHashMap keeps this display order; two labels that translate alike would collapse into
	 * one entry.
	 */
	public HashMap<String, Integer> getFileAliasFormatType(Bsession bs) {
		LinkedHashMap<String, Integer> rtnMap = new LinkedHashMap<String, Integer>();
		rtnMap.put(envMgr.getMessageByLocale("layoutmgr.editpubcontext.outputFileAliasFormatType.Prefix", bs), 1);
		rtnMap.put(envMgr.getMessageByLocale("layoutmgr.editpubcontext.outputFileAliasFormatType.Suffix", bs), 2);
		rtnMap.put(envMgr.getMessageByLocale("layoutmgr.editpubcontext.outputFileAliasFormatType.None", bs), 0);
		return rtnMap;
	}
}
