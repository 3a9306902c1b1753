package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.TriggerSettingsConfigObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.LinkrelNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Repository operations behind the REST controllers: staging promotion, the validation model
 * (publication context of type code 101), calculation JSP listing, and the promotion and trigger
 * settings kept in the repository's JSON properties.
 */
public class RepoUtil extends BaseUtil{
	

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	private PubFacade pubf_ = PubFacade.getNewInstance();
	
	private TemplateUtil templateUtil = new TemplateUtil();


	/**
	 * The repository must be a staging repository (indicator 1) whose production partner exists. A
	 * null or empty link list gives an empty result.
	 */
	public List<LabelValueSimpleDTO> getLinksForSyncRepoToProduction(Long repositoryId, Bsession bs) throws Exception {
		List<LabelValueSimpleDTO> objList = new ArrayList<>();
		
		MasterRepositoryObject repo =  rf_.getMasterRepository(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		if (repo.getMasterRepository().getStagingProductionInd()==null || repo.getMasterRepository().getStagingProductionInd() != 1){
			throw new InvalidParamException("Repository '" + repo.getMasterRepository().getName() + "' is not a staging repository.");
		}
		
		if (repo.getMasterRepository().getStagingProdPartnerRepoId() == null){
			throw new InvalidParamException("Production repository not set for staging repository '" + repo.getMasterRepository().getName() + "'");
		}
		
		MasterRepositoryObject prodRepoObj =  RepositoryFacade.getInstance().getMasterRepository(repo.getMasterRepository().getStagingProdPartnerRepoId(), bs);
		if (prodRepoObj == null){
			throw new ObjNotFoundException("Production Repository", repo.getMasterRepository().getStagingProdPartnerRepoId());
		}
	  List<BlinkRelationship> bObjList =  RepositoryLinkFacade.getInstance().getParentLinkRelationshipList(new Long(repositoryId), 0, true, true, bs);
	  if (bObjList != null && bObjList.size()!= 0){
		  for (BlinkRelationship bObj: bObjList){
			  LabelValueSimpleDTO obj = new LabelValueSimpleDTO(bObj.getName(), bObj.getLinkRelationshipId());
			  objList.add(obj);
		  }
	  }
		return objList;
	}
	
	public SavedSetDTO promoteSavedSet(Long savedSetId, Long repositoryId, Bsession bs) throws Exception {
		 
		MasterDetailObject masterRepo = rf_.getMasterDetail(repositoryId, bs);
		if (masterRepo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		// A null indicator, or 3, routes to the pre-staging path. Only 1 continues here, so the
		// check below rejects every other non-null value.
		if ( masterRepo.getMasterRepository().getStagingProductionInd()==null || masterRepo.getMasterRepository().getStagingProductionInd() == 3){
		  
			return promoteSavedSetFromPreStagingToStaging(masterRepo, savedSetId, repositoryId, bs);
		}
		
		if ( masterRepo.getMasterRepository().getStagingProductionInd()!=null && masterRepo.getMasterRepository().getStagingProductionInd() != 1){
			throw new InvalidParamException("Repository " + repositoryId + " is not a staging repository");
		}
		
		if (masterRepo.getMasterRepository().getStagingProdPartnerRepoId() == null){
			throw new InvalidParamException("Repository " + repositoryId + " does not a production repository");
		}
		BsavedSet savedSet = saf_.getSavedSet(savedSetId, bs);
		if (savedSet == null) {
			throw new ObjNotFoundException("SavedSet", savedSetId);
		}

		// The saved set must be linked to this repository. A saved set with no repository links is
		// rejected the same way as one linked elsewhere.
		boolean found = false;
		if (savedSet.getBsavedSetRepos()!=null) {
			for (BsavedSetRepo savedSetRepo: savedSet.getBsavedSetRepos()) {
				// The values are compared with longValue() because == on two Long objects compares
				// references, not numbers.
				if (savedSetRepo.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue()) {
					found = true;
					break;
				}
			}
		}
		
		if ( found == false ) {
			throw new InvalidParamException("SavedSet " + savedSetId + " doesn't belong to repositor " + repositoryId);
		}

		BsavedSet bObj = SavedSetFacade.getInstance().moveRefreshSavedSetToProd(savedSetId, masterRepo.getMasterRepository(), bs);
	
		
		if (bObj == null){
			throw new Exception ("Error promoting saved Set id " + savedSetId);
		}
		SavedSetDTO obj = ObjCopyUtil.copyObj(bObj, false);
		return obj;
	}
	
	/**
	 * A partner repository id is required. Saved-set membership is checked the same way as in
	 * promoteSavedSet.
	 */
	public SavedSetDTO promoteSavedSetFromPreStagingToStaging(MasterDetailObject masterRepo, Long savedSetId, Long repositoryId, Bsession bs) throws Exception {

		if (masterRepo.getMasterRepository().getStagingProdPartnerRepoId() == null){
			throw new InvalidParamException("Repository " + repositoryId + " does not a staging repository");
		}
		BsavedSet savedSet = saf_.getSavedSet(savedSetId, bs);
		if (savedSet == null) {
			throw new ObjNotFoundException("SavedSet", savedSetId);
		}

		boolean found = false;
		if (savedSet.getBsavedSetRepos()!=null) {
			for (BsavedSetRepo savedSetRepo: savedSet.getBsavedSetRepos()) {
				if (savedSetRepo.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue()) {
					found = true;
					break;
				}
			}
		}
		
		if ( found == false ) {
			throw new InvalidParamException("SavedSet " + savedSetId + " doesn't belong to repositor " + repositoryId);
		}

		BsavedSet bObj = SavedSetFacade.getInstance().moveRefreshSavedSetToProd(savedSetId, masterRepo.getMasterRepository(), bs);
	
		
		if (bObj == null){
			throw new Exception ("Error promoting saved Set id " + savedSetId);
		}
		SavedSetDTO obj = ObjCopyUtil.copyObj(bObj, false);
		return obj;
	}

	/**
	 * The result always holds exactly one entry, built from the repository's type-101 context.
	 */
	public List<ExportTemplateDTO> getRepoValidationModelList(Long repositoryId, Bsession bs) throws Exception {
		List<ExportTemplateDTO> objList = new ArrayList<>();
		
		BmasterRepository repo =  rf_.getMasterRepositoryLite(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		 
	  BpubContext bObj =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
	  objList.add(obj);
		return objList;
	}

	public ExportTemplateNodeDTO getRepoValidationModelNodeTree(Long repositoryId, Bsession bs) throws Exception {
		
		BmasterRepository repo =  rf_.getMasterRepositoryLite(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		 
	  BpubContext bObj =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
	  CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
	 
	 //set the parent pubContext root to be always selected...
	 rootLinkrelObj.setSelected(true);
	  
	 templateUtil.markExportTemplateNodeTree(rootLinkrelObj, bs);
	  
	 //copy the marked tree....
	 ExportTemplateNodeDTO obj = ObjCopyUtil.copyObj(rootLinkrelObj, true, null, bs);
	
	  
		return obj;
	}

	/**
	 * Nothing happens when the repository has no validation model.
	 */
	public void deleteRepoValidationModel(Long repositoryId, Bsession bs) throws Exception  {
			
	  BpubContext pc =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  if (pc == null) {
		  return;
	  }
	  
	  pubf_.deletePubContext(pc.getPubContextId(), bs);
	  return;
	}
	
	public void updateRepoValidationModelNodeTree(Long repositoryId, ExportTemplateNodeDTO newObj, Bsession bs) throws Exception {
		
		BmasterRepository repo =  rf_.getMasterRepositoryLite(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		 
	  BpubContext bObj =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
	  CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
	 
	 
	 rootLinkrelObj.setSelected(true);
	  
	 // The stored tree is marked onto rootLinkrelObj before the incoming tree, so the incoming
	 // selection is applied last.
	 LinkrelNode pubConextLinkRelRoot = templateUtil.buildExportNodeTree(rootLinkrelObj.getPubContext(), bs); //tree previously formed
	  
	  //set the root to always selected...
	 if ( rootLinkrelObj != null)
		 rootLinkrelObj.setSelected(true);
	
	  
	 templateUtil.markExportTemplateNode(pubConextLinkRelRoot, rootLinkrelObj, false, false, false, true, bs);
	 
	  
	 LinkrelNode linkRelRoot = templateUtil.buildExportNodeTree(newObj, bs);
	  
	 templateUtil.markExportTemplateNode(linkRelRoot, rootLinkrelObj, true, false, false, false, bs);
	 
	  
	 BpubContextMapRep mapRep = null;
	 // The existing mapping row is reused only when the context has exactly one. Otherwise a new
	 // row bound to this repository is created after the node list is built.
	 if ( bObj != null && bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1){
		 mapRep = bObj.getBpubContextMapReps().iterator().next();
		  
	 }
		  
	 ArrayList<BpubCmRepLinkrel> selectedNodeList = new ArrayList<BpubCmRepLinkrel>();
	 templateUtil.getNodeListFromTree(rootLinkrelObj, selectedNodeList, mapRep);
	
		  
	 if ( mapRep == null){
		  mapRep = new BpubContextMapRep();
		  mapRep.setBmasterRepository(repo);
		  
	 }
	 DtoCopyUtil.copyObj(newObj, mapRep, repo, false, bs);
	 
	 HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
	 pubContextRepToLinkRelationsMap.put(mapRep, selectedNodeList);
		  
	 HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap =   new HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>>();
	 
		  
	 if ( selectedNodeList != null){
		 // Each unnamed node takes the next negative number, so names stay distinct. For example,
		 // three unnamed nodes get "-1", "-2" and "-3".
		 int i = -1;
		for (BpubCmRepLinkrel linkRel: selectedNodeList){
			//give nodes without a short name a negative placeholder one
			if (linkRel.getShortName() == null) {
				linkRel.setShortName(String.valueOf(i--));
			}
			List<BpubXmlAttr> xmlAttrList = null;
			if (linkRel.getBpubXmlAttrs()!=null) {
				// The attributes are copied into a list. The entry is null when the node has none,
				// and the key is still added.
				xmlAttrList = new ArrayList<BpubXmlAttr>(linkRel.getBpubXmlAttrs());
			}
			pubCmLinkRelToXmlAttrMap.put(linkRel, xmlAttrList);
		}
		
	 }
	 
		  
		  if (bObj == null) {
		  	bObj = new BpubContext();
		  	BpubContextGroup pg = null;
		  	boolean needCreate = false;

		  	// The group is found by the repository group's name. Type 3 marks a validation group,
		  	// and 309 sets the same type.
		  	pg = pubf_.getPubContextGroup(repo.getBrepositoryGroup().getName(), bs) ;
		  	if ( pg == null) {
		  		needCreate = true;
		  	} else if ( !Long.valueOf(3).equals(pg.getGroupType())) {
					//rename the existing non-validation group and create a new one
		  		needCreate = true;
		  		// The existing group of another type is renamed with " (Orig)" so the new
		  		// validation group can take the original name.
		  		pg.setName(pg.getName() + " (Orig)");
		  		pubf_.storePubContextGroup(pg, bs);
		  	}
				
		  	if ( needCreate ) {
		  		pg = new BpubContextGroup();
		  		pg.setName(repo.getBrepositoryGroup().getName());
		  		pg.setDescription("PubContext Group for validation purpose only");
					pg.setGroupType(3L);
		  		pg = pubf_.storePubContextGroup(pg, bs);
		  	}
				
		  	
		  	//append a uniq suffix at end of the name
		  	String validationModelName = "";
		  	long randId = System.currentTimeMillis();
		  	// The name ends with the current epoch milliseconds, e.g. repo "Parts" gives
		  	// "Parts_VALIDATION_MODEL_" followed by that number.
		  	validationModelName = repo.getName() + "_VALIDATION_MODEL_" + String.valueOf(System.currentTimeMillis());
		  	
		  	bObj.setName(validationModelName);
		  	
		  	// This must match the 101 used by every lookup in this class, or the stored model will
		  	// not be found again.
		  	bObj.setTypeCode(101L);
		  	bObj.setAliasFormatInd(new Long(1));
		  	bObj.setBpubContextGroup(pg);
		  	
		  	
		  	//create the mapping row here manually...
		  	repo.getMasterRepositoryId();
		  	String uuid = DataAccessHelper.generateUUID();
		  	
		  	BpubContextMapRep pcmr  = new BpubContextMapRep(repo,  null, bObj, null, null, null,
						null, null, uuid, null, new Long(0), null, null);
		  	// The mapping row's id is taken from the clock value read above.
		  	pcmr.setPubContextMapRepId(new Long(randId++));
		  	
		  	Set<BpubContextMapRep> pcmrs = new HashSet<BpubContextMapRep>();
		  	pcmrs.add(pcmr);
		  	
		  	bObj.setBpubContextMapReps(pcmrs);
		  	
		  	HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> contextRepToLinkMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		  	contextRepToLinkMap.put(pcmr, new ArrayList<BpubCmRepLinkrel>());
		  }
		  
		  pubf_.storePubContext(bObj, pubContextRepToLinkRelationsMap,
					pubCmLinkRelToXmlAttrMap, null, false, bs);
	 
	}
	
	/**
	 * The walk recurses into subdirectories and appends to the caller's list, which is also
	 * returned. Names have backslashes turned into slashes, and the configured root prefix is
	 * stripped. Because the prefix always comes from the configured root, files found in nested
	 * directories stay relative to that root. A missing path leaves the list unchanged.
	 */
	public ArrayList<String> getCalculationJspList(ArrayList<String> customJspFileNameList, String subDirStr) {
		
		try {
			File[] files;
			File path;
			String pathStr = "";
			
			if (subDirStr == null || subDirStr.length() ==0) {
				pathStr = envMgr.getConfig("format.attribute.calculation.custom.jsp.path");
				path = new File(pathStr);
			} else {
				path = new File(subDirStr);
			}
			
			
			if (path.exists()) 
			{
				files = path.listFiles();
				for (File file : files) 
				{
					if (file.isFile()) 
					{
						String fileName = file.getAbsolutePath();
						// Separators are normalised first so the prefix, also in slash form, can
						// match Windows paths.
						fileName = StringUtils.replace(fileName, "\\", "/");
				 		String prefix = envMgr.getConfig("format.attribute.calculation.custom.jsp.path");
						prefix = FileUtility.getValidPathString(prefix);
						fileName = StringUtils.replace(fileName, prefix, "");
						customJspFileNameList.add(fileName);	
					} else {
						/**
						 * We need to scan all the custom jsp file beneath sub dir too..
						 */
						getCalculationJspList(customJspFileNameList, file.getAbsolutePath());
					}
				}
				return customJspFileNameList;
			}
			
		} catch (Exception e) {
			// Any failure is printed and swallowed. The caller gets whatever was collected before
			// it.
			e.printStackTrace();
		}
		return customJspFileNameList;
	}

	public PromotionPropertiesConfigDto getPromomtionConfigProperties(Long repositoryId, Bsession bs) throws Exception {
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		PromotionConfigObj bObj = new PromotionConfigObj(repoObj.getMasterRepository().getJsonProperties());
		PromotionPropertiesConfigDto obj = ObjCopyUtil.copyObj(bObj);
		return obj;
	}

	public void updateRepositoryJsonProperties(Long repositoryId, PromotionPropertiesConfigDto newObj, Bsession bs) throws Exception {
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		if (mro == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		PromotionConfigObj bObj = new PromotionConfigObj();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The stored JSON string is replaced with the result that already holds the promotion
		// settings, then saved.
		JSONObject promoObj = JsonPropertiesReader.updatePromotionPropInJson(mro.getMasterRepository().getJsonProperties(), bObj);
		mro.getMasterRepository().setJsonProperties(promoObj.toString());
		rf_.storeMasterRepositoryProperties(mro.getMasterRepository(),bs);
		return;
	}


	public TriggerPropertiesConfigDTO getTriggerConfigProperties(Long repositoryId, Bsession bs) throws ObjNotFoundException, CatalogException {
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		TriggerSettingsConfigObj bObj = new TriggerSettingsConfigObj(repoObj.getMasterRepository().getJsonProperties());
		TriggerPropertiesConfigDTO obj = ObjCopyUtil.copyObj(bObj);
		return obj;
	}

	public String updateRepositoryJsonTriggerProperties(Long repositoryId, TriggerPropertiesConfigDTO newObj, Bsession bs) throws CatalogException, ObjNotFoundException  {
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		String msg = "";
		if (mro == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		TriggerSettingsConfigObj bObj = new TriggerSettingsConfigObj();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
			
		// Validation problems are returned as a message and not thrown. An empty string means the
		// settings were stored.
		boolean externalClassNameCheck = isClass(bObj.getExternalHandlerClassName());

		if ( !externalClassNameCheck ) {
			return "Invalid External Handler Class Name.";
		}
		if ( (!StringUtils.equals(String.valueOf(bObj.isTriggerEnabled()), "True")) && (StringUtils.equals(String.valueOf(bObj.isTriggerEnabled()), "False")) ) {
			return "Invalid Trigger Enabled Value.";
		}
		JSONObject triggerObj = JsonPropertiesReader.updateTriggerPropInJson(mro.getMasterRepository().getJsonProperties(), bObj);
		// A null result leaves the JSON untouched, but the repository is still stored.
		if (triggerObj !=null) {
			mro.getMasterRepository().setJsonProperties(triggerObj.toString());
		}
		rf_.storeMasterRepositoryProperties(mro.getMasterRepository(),bs);
		return msg;
	}
	/**
	 * Blank names return false. Only names made of letters and dots reach Class.forName, which
	 * also runs the class's static initialisation. Errors other than ClassNotFoundException, such
	 * as a failing initialiser, propagate.
	 */
	public static boolean isClass(String className) {
	    try {
				if( !StringUtils.isNotBlank(className) ) {
					return false;
				}
				boolean alphaNumericCheck = alphaNumeric(className);
				if ( !alphaNumericCheck ) {
					return false;
				}
	        Class.forName(className);
	        return true;
	    } catch (ClassNotFoundException e) {
	        return false;
	    }
	}
	public static boolean alphaNumeric(String className){
    // The pattern allows only ASCII letters and dots. Names containing digits, underscores or '$'
    // are rejected. An empty string matches the pattern, but isClass rejects blanks first.
    if ( className == null || !className.matches("^[a-zA-Z.]*$")) {
			return false;
		}
		return true;
	}

}
