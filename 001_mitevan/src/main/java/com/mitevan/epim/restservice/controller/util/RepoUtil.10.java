package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.RuleMappingDTO;
import com.mitevan.epim.restservice.model.SummaryAttrDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RepoUtil extends BaseUtil {
	
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private RuleFacade ruf_ = RuleFacade.getInstance();
	private TradingPartnerFacade tpf_ = TradingPartnerFacade.getInstance();
	
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
		
	
	/**
	 * The repository must exist even when mappingList is empty; a null or empty list then returns
	 * null without calling the facade.
	 */
	public Long updateRepositoryAttrMapping(Long repositoryId, ArrayList<RepositoryAttrMappingDTO> mappingList, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
			
		if (mappingList == null || mappingList.size() == 0)
			return null;
		
		HashMap<Long, BrepositoryFmtAttrMapping> repoFmtAttrMappingHashMap = new HashMap<Long, BrepositoryFmtAttrMapping>();			
		for (RepositoryAttrMappingDTO mapping: mappingList)
		{
			BrepositoryFmtAttrMapping bMapping = new BrepositoryFmtAttrMapping();
			
			DtoCopyUtil.copyObj(mapping, bMapping);	
			
			// Keyed by format attribute id, so a later mapping for the same attribute replaces an
			// earlier one in the request.
			repoFmtAttrMappingHashMap.put(bMapping.getBformatAttr().getFormatAttrId(), bMapping);
		}

		Long jobId = rf_.updateRepositoryFmtAttrMappingAttrDefault(repositoryId, repoFmtAttrMappingHashMap, bs);
		
		return jobId;
	}

	
	public ArrayList<RuleMappingDTO> getRepositoryRuleMappingList(Long repositoryId, Bsession bs) throws Exception
	{
		ArrayList<RuleMappingDTO> objList = new ArrayList<RuleMappingDTO>();
				
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		List<BruleMapping> bObjList = ruf_.getRuleMappingListByRepoIdAndType(repositoryId, 0, bs);
		// No mappings gives an empty list, not null; a missing repository still throws first.
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		
		for (BruleMapping bObj: bObjList)
		{
			RuleMappingDTO obj = ObjCopyUtil.copyObj(bObj);
			
			objList.add(obj);
		}
		return objList;		
	}

	
	/**
	 * Every non-null ruleId must match a rule in the repository's profile, or ObjNotFoundException
	 * is thrown before anything is stored. A null ruleId is stored with a null rule. A null
	 * mappingList still calls storeRuleMappingList with an empty collection.
	 */
	public void updateRepositoryRuleMapping(Long repositoryId, ArrayList<RuleMappingDTO> mappingList, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
			
		Collection<BruleMapping> ruleMappingList = new ArrayList<BruleMapping>();
		if (mappingList != null)
		{
			List<Brule> ruleList = pf_.getProfileRuleList(mro.getMasterRepository().getBprofile().getProfileId(), bs);
			HashMap<Long, Brule> ruleHash = new HashMap<Long, Brule>();
			if (ruleList != null)
				for (Brule rule: ruleList)
					ruleHash.put(rule.getRuleId(), rule);
				
			for (RuleMappingDTO mapping: mappingList)
			{
				Brule rule = null;
				if (mapping.getRuleId() != null)
				{
					rule = ruleHash.get(mapping.getRuleId());
					if (rule == null)
						throw new ObjNotFoundException("Rule", mapping.getRuleId());
				}
					
				BruleMapping bMapping = new BruleMapping();
				
				DtoCopyUtil.copyObj(mapping, bMapping);
								
				// Set after the copy so it overrides whatever the DTO supplied.
				bMapping.setObjectType("BmasterRepository");		
				bMapping.setBrule(rule);
		
				ruleMappingList.add(bMapping);
			}
		}
		ruf_.storeRuleMappingList(ruleMappingList, mro.getMasterRepository(), bs);
	}
	

	public ArrayList<SummaryAttrDTO> getRepositorySummaryAttrList(Long repositoryId, Bsession bs) throws Exception
	{
		ArrayList<SummaryAttrDTO> objList = new ArrayList<SummaryAttrDTO>();
				
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		List<BsummaryAttr> bObjList = rf_.getMasterRepoSummaryAttrList(repositoryId, bs);
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		
		for (BsummaryAttr bObj: bObjList)
		{
			SummaryAttrDTO obj = ObjCopyUtil.copyObj(bObj);
			
			objList.add(obj);
		}
		return objList;
	}

		
	/**
	 * A null summaryAttrList still calls storeMasterRepoSummaryAttrs with an empty list.
	 */
	public void updateRepositorySummaryAttrList(Long repositoryId, ArrayList<SummaryAttrDTO> summaryAttrList, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
			
		List<BsummaryAttr> summaryList = new ArrayList<BsummaryAttr>();
		if (summaryAttrList != null)
		{
			for (SummaryAttrDTO mapping: summaryAttrList)
			{
				BsummaryAttr summary = new BsummaryAttr();
				
				DtoCopyUtil.copyObj(mapping, summary, bs);
								
				summary.setBmasterRepository(mro.getMasterRepository());
		
				summaryList.add(summary);
			}
		}
		rf_.storeMasterRepoSummaryAttrs(mro.getMasterRepository(), summaryList, bs);
	}
	
	
	public WorkFlowSettingDTO getRepositoryWorkflowSetting(Long repositoryId, Bsession bs) throws Exception
	{
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", repositoryId);
	
		WorkFlowSettingsConfigObj bObj = new WorkFlowSettingsConfigObj(repoObj.getMasterRepository().getWorkflowSettings());
		WorkFlowSettingDTO obj = ObjCopyUtil.copyObj(bObj);
		
		return obj;
	}

	
	public void updateRepositoryWorkflowSetting(Long repositoryId, WorkFlowSettingDTO newObj, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		WorkFlowSettingsConfigObj bObj = new WorkFlowSettingsConfigObj();
		DtoCopyUtil.copyObj(newObj, bObj, bs);	
									
		// The whole workflow setting is replaced by the JSON of the new object; fields absent from
		// newObj are not merged from the stored value.
		mro.getMasterRepository().setWorkflowSettings(bObj.toJSONString());

		rf_.storeMasterRepositoryProperties(mro.getMasterRepository(), bs);
	}
	

	public void createRepositoryGorup(RepositoryGroupDTO newObj, Bsession bs) throws Exception{
		BrepositoryGroup storeObj = new BrepositoryGroup();
		DtoCopyUtil.copyObj(newObj, storeObj, bs);	
		
		// Validated on the copied object, so the rule applies to the name as copied from the DTO.
		if (storeObj.getName() == null || storeObj.getName().equals("")) 
		throw new InvalidParamException("Error in creation repository group");
	
		// The id is cleared so the store creates a new group instead of overwriting one named by
		// the DTO.
		storeObj.setRepositoryGroupId(null);
		
		BrepositoryGroup successObj = rf_.storeRepositoryGroup(storeObj, bs);
		// A stored group without a generated id is treated as a failed create.
		if (successObj.getRepositoryGroupId() == null)
			throw new InvalidParamException("Error in creation repository group");
	}
	
	
	/**
	 * Returns true or throws; false is never returned.
	 */
	public boolean deleteRepositoryGorup(long repoGroupId, Bsession bs) throws Exception{
		BrepositoryGroup storeObj = new BrepositoryGroup();
		
		boolean isDeleted = rf_.deleteRepositoryGroup(repoGroupId, bs);	
		
		if (!isDeleted)
			throw new InvalidParamException("Error in deleting repository group");
		
		return isDeleted;
	}
	
	
	public void updateRepositoryGorup(RepositoryGroupDTO newObj, long repoGroupId, Bsession bs) throws Exception{
		BrepositoryGroup storeObj = rf_.getRepositoryGroupById(repoGroupId, bs);
		if (storeObj == null){
			throw new InvalidParamException("Error in updating repository group");		
		}
		
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		
		BrepositoryGroup successObj = rf_.storeRepositoryGroup(storeObj, bs);
		if (successObj == null)
			throw new InvalidParamException("Error in creation repository group");	
		
	}
	

	/**
	 * Repository sequences are stored as trading partners. An empty or missing list throws instead
	 * of returning an empty list.
	 */
	public List<RepositorySequenceDTO> getRepositorySequenceList(Bsession bs) throws Exception{
		List<BtradingPartner> tpList = tpf_.getTradingPartnerList(bs);
		ArrayList<RepositorySequenceDTO> rtnObjList = new ArrayList<RepositorySequenceDTO>();
		
		if (tpList == null || tpList.isEmpty())
			throw new InvalidParamException("Error in retrieving sequence list");
		
		for(BtradingPartner btradingPartner : tpList){
			rtnObjList.add(ObjCopyUtil.copyObj(btradingPartner));
		}
		
		if (rtnObjList == null || rtnObjList.isEmpty())
			throw new InvalidParamException("Error in converting obj to dto sequence list");
		
		return rtnObjList;		
	}
	
	
	public void createRepositorySequence(RepositorySequenceDTO newObj, Bsession bs) throws Exception{
		// Cleared before anything else so a create never targets an existing record.
		newObj.setTradingPartnerId(null);		
		
		if (newObj.getName() == null || newObj.getName().equals(""))
			throw new InvalidParamException("Repository sequence obj should have name filled out");
		
		// Zero passes this check; only null or negative values are rejected.
		if (newObj.getStartingSeqNum() == null || newObj.getStartingSeqNum() < 0){
			throw new InvalidParamException("Starting sequence number should be filled out and greater than 0");
		}
		
		BtradingPartner storeObj = new BtradingPartner();
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		
		BtradingPartner successObj = tpf_.storeTradingPartner(storeObj, bs);
		if (successObj == null || successObj.getTradingPartnerId() == null)
			throw new InvalidParamException("Error storing obj through tradingPartnerFacade");
	}
	
	
	public boolean deleteRepositorySequenceById(long deleteSeqId,Bsession bs) throws Exception{
		BtradingPartner deleteObj = tpf_.getTradingPartner(deleteSeqId, bs);
		if (deleteObj == null)
			throw new InvalidParamException("Error in retrieving sequence with id of " + deleteSeqId);
		
		boolean isDelete = tpf_.deleteTradingPartner(deleteObj, bs);
		
		return isDelete;
	}
	
	
	
	public void updateRepositorySequence(RepositorySequenceDTO newObj, Bsession bs) throws Exception{
		// Only null or negative ids are rejected, so 0 passes here and is left to the lookup
		// below.
		if (newObj.getTradingPartnerId() == null || newObj.getTradingPartnerId() < 0)
			throw new InvalidParamException("Repository sequence id should have been filled out");
		
		if (newObj.getName() == null || newObj.getName().equals(""))
			throw new InvalidParamException("Repository sequence obj should have name filled out");
		
		if (newObj.getStartingSeqNum() == null || newObj.getStartingSeqNum() < 0){
			throw new InvalidParamException("Starting sequence number should be filled out and greater than 0");
		}
		
		// Loaded first so the DTO is copied over the stored record rather than a blank one.
		BtradingPartner storeObj = tpf_.getTradingPartner(newObj.getTradingPartnerId(), bs);
		if (storeObj == null)
			throw new InvalidParamException("Could not retrieve sequence with id of " + newObj.getTradingPartnerId());
		
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		
		BtradingPartner successObj = tpf_.storeTradingPartner(storeObj, bs);
		if (successObj == null || successObj.getTradingPartnerId() == null)
			throw new InvalidParamException("Error storing obj through tradingPartnerFacade");
		
	}
	
	
	/**
	 * Keys are localized labels mapped to repository type ids, plus a blank key with a null value.
	 * Labels that localize to the same text keep only the last id.
	 */
	public HashMap<String, Long> getRepositoryProperty(Bsession bs) { //get RepoType
		HashMap<String, Long> rtnObj=new HashMap<String, Long>();
		rtnObj.put("",null);		
		
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.taxonomy.product.repository.view", bs, "Taxonomy Product Repository View"), 4L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.web.product.root", bs, "Web Product Root"), 10L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.web.product", bs, "Web Product"), 11L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.option.type", bs, "Option Type"), 12L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.option", bs, "Option"), 13L);
		
		return rtnObj;
	}
	
	/**
	 * rootRepoIdCheck may carry a link suffix after an underscore; rootRepoId keeps only the part
	 * before the first underscore, so "123_4" gives "123". The result always holds exactly two
	 * keys, curRepoDynAssocList and splitFileRepoLinkList.
	 */
	public HashMap<String, HashMap<String, String>> loadPubSplitFileControlPagebyRepoId(String rootRepoIdCheck, Bsession bs) throws Exception
	{
			//-- this will be on the page
			HashMap<String, String> curRepoDynAssocList = new HashMap<String, String>();
			HashMap<String, String> splitFileRepoLinkList = new HashMap<String, String>();
			
			HashMap<String, HashMap<String, String>> splitFileRepoLinkIdToDynAssocListMap = new HashMap<String, HashMap<String,String>>();
			ArrayList<String> linkedRepoIdList = new ArrayList<String>();
			
			String rootRepoId = rootRepoIdCheck;
			if (rootRepoId.indexOf("_") != -1)
				rootRepoId = rootRepoId.substring(0, rootRepoId.indexOf("_"));
			
			HashMap<String, String> parentStringMap = new HashMap<String, String>();
			// -- assemble root repo Id
			long masterRepoId = Long.valueOf(rootRepoIdCheck).longValue();
			BmasterRepository rootRepo = rf_.getMasterRepositoryLite(new Long(masterRepoId), bs);
			// When no repository is found for the full id, the lookup is repeated with the
			// underscore-stripped root id through the shared RepositoryFacade instance.
			if (rootRepo == null) // -- then this is the linked repo
				rootRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(rootRepoId), bs);
			String curRepoLinkId = "";
			//--- retrieve dynamic association list for the root repo to display
			HashMap<String, String> rootRepoDynAssocList = this.getDynAssocList(rootRepoId, bs);
			if (rootRepoDynAssocList != null && rootRepoDynAssocList.size() > 0)
			{
				// The root entry is always keyed as the root id plus "_0", for example "123_0".
				curRepoLinkId = rootRepoId +"_"+ 0;
				splitFileRepoLinkList.put(rootRepo.getName(bs.getLanguage()) + " (Root)", curRepoLinkId);
				splitFileRepoLinkIdToDynAssocListMap.put(curRepoLinkId, rootRepoDynAssocList);
			}
			// Only filled when the root has dynamic associations; otherwise an empty map is
			// returned under curRepoDynAssocList.
			if (splitFileRepoLinkList.size() > 0){	
				curRepoDynAssocList = splitFileRepoLinkIdToDynAssocListMap.get(curRepoLinkId);
			}	
		HashMap<String, HashMap<String, String>> rtnObj = new HashMap<String, HashMap<String, String>>();
		rtnObj.put("curRepoDynAssocList", curRepoDynAssocList);
		rtnObj.put("splitFileRepoLinkList", splitFileRepoLinkList);
		return rtnObj;
	}
	
	
	/**
	 * Maps "code set name - dynamic association name" to the association id as a string. A null or
	 * empty id gives an empty map, while a missing repository or mapping list gives null. A
	 * non-numeric id or a lookup error is logged, and the entries gathered so far are returned.
	 */
	public HashMap<String, String> getDynAssocList(String curRepoId, Bsession bs)
	{
		HashMap<String, String> retList = new HashMap<String, String>();
		if (curRepoId == null || curRepoId.length() == 0)
			return retList;
		
		try
		{
			Long masterRepositoryId = new Long(curRepoId);
			MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(masterRepositoryId, bs);
			if (masterRepositoryObj == null || masterRepositoryObj.getRepositoryFmtAttrMappingList() == null)
				return null;
				
			Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr battr = null;
			BcodeSet codeSet = null;
			while (iter.hasNext())
			{
				mapping = (BrepositoryFmtAttrMapping)iter.next();
				battr = mapping.getBformatAttr();
				codeSet = battr.getBcodeSet();
				// Only attributes with a code set and a dynamic association that has an id are
				// listed. When two attributes produce the same label, the later one replaces the
				// earlier.
				if (codeSet != null && battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null)
				{
					retList.put(codeSet.getName() + " - " + battr.getBdynAssoc().getName(), battr.getBdynAssoc().getDynAssocId().toString());
				}
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof CatalogException)
				getLogger().severe(((CatalogException)ex).getNestedMessages());
			else
				getLogger().severe(ex.getMessage());
		}
		return retList;
	}
	
	/**
	 * Returns one page of existing values for an attribute. With a linkId the values come from the
	 * linked repository object instead of repoId's own. An empty list means no values, not an
	 * error.
	 */
	public List<LabelValueSimpleDTO> getAttrExistingValueList(Long repoId, Long attrId, Long linkId, Long page, Long pageSize, Bsession bs) throws Exception
	{
		List<LabelValueSimpleDTO> objList = new ArrayList<LabelValueSimpleDTO>();
		
		MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repoId);
				
		if (linkId != null)
		{
			BlinkRelationship link = rlf_.getLinkRelationship(linkId, false, bs);
			if (link == null)
				throw new ObjNotFoundException("Link", linkId);
			
			mro = rdf_.getLinkedRepositoryObj(link, mro, bs);
		}
		
		BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
		if (formatAttr == null)
			throw new ObjNotFoundException("Attribute", attrId);
		
		// Compared against mro after any link substitution, so with a linkId the attribute must
		// belong to the linked repository's profile. longValue() compares the numbers rather than
		// the Long references.
		if (formatAttr.getBprofile() == null || formatAttr.getBprofile().getProfileId().longValue() != mro.getMasterRepository().getBprofile().getProfileId().longValue())
			throw new ObjNotFoundException("Attribute", attrId, "Repository", mro.getMasterRepository().getRepositoryId());

		CustomSnapshotValueList valList = null;
		int startRow = EPIMUtility.getPagingStartRow(page, pageSize);
		int endRow = EPIMUtility.getPagingEndRow(page, pageSize);
		Blanguage selectedLanguage = null;
		
		// No filters and no language are passed, so the query is not narrowed beyond the
		// repository, attribute and row range.
		valList = rdf_.getSnapshotValueList(mro.getMasterRepository(), formatAttr, startRow, endRow, null, null, bs, false, selectedLanguage);
		if (valList == null || valList.getAttributeValues() == null || valList.getTotalCount() <= 0 || valList.getAttributeValues().size() <= 0)
			return objList;
		
		for (Map.Entry<String, Long> entry: valList.getAttributeValues().entrySet())
		{ 
			String key = entry.getKey();
			Long value = entry.getValue();					
			LabelValueSimpleDTO obj = new LabelValueSimpleDTO(key, value);
				
			objList.add(obj);
		}
		return objList;
	}

}
