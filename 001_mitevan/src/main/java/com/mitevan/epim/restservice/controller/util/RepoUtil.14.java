package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RepoUtil extends BaseUtil {

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();
	private boolean useNativeType = false;

	public List<RepositoryDTO> getRepositoryList(long profileId, Bsession bs) throws Exception{
		
		List<BmasterRepository> bRepoList = null;
		// A profile id of 0 lists every master repository instead of one profile's.
		if (profileId != 0) {
			bRepoList = rf_.getRepositoryListByProfileId(profileId, bs);
		} else {
			bRepoList = rf_.getMasterRepositoryList(bs);
		}
		
		List<RepositoryDTO> objList = new ArrayList<RepositoryDTO> ();
		boolean hasAllPermission = false;
		// A null or empty repository list from the facade yields null, not an empty list, so
		// callers must handle both.
		if (bRepoList != null && bRepoList.size()!= 0){
			// User id 1, or membership in group id 1, grants all permissions; the group scan stops
			// at the first match.
			if( bs.getBuser().getUserId() == 1) {
				hasAllPermission = true;
			} else {
				List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
				if (groups != null && groups.size() > 0){
					Iterator<Bgroup> iter = groups.iterator();
					while(iter.hasNext() && !hasAllPermission){
						Bgroup group = iter.next();
						if (group.getGroupId() == 1){
							hasAllPermission = true;
						}
					}
				}
			}
			
			if(bRepoList != null && bRepoList.size() > 0) {
				
				for (BmasterRepository bmr : bRepoList) {
					if(bmr == null){
						continue;
					}
					String permissions = null;
					if(hasAllPermission) {
						// Users with all permissions get the same fixed permission mask on every
						// repository, in place of each repository's own permitted operations.
						permissions = convertPermission(new Integer(31743));
					} else {
						permissions = convertPermission(bmr.getPermittedOperation());
					}
					RepositoryDTO rep = ObjCopyUtil.copyObj(bmr, hasAllPermission, permissions, useNativeType);
					objList.add(rep);
				}
			} else {
				return objList;
			}
		} else {
			return null;
		}
		return objList;
	}
	
	private HashMap<String,String> getDynAssocAttrIdToNameMap(BformatAttr ctrlFmtAttr, String ctrlAttrNodeVal, Bsession bs) throws Exception{
		
		HashMap<String,String> dynAttrIdToNameMap = new HashMap<String,String>();
		// A missing attribute or blank value gives an empty map, not null.
		if (ctrlFmtAttr == null || ctrlAttrNodeVal == null || ctrlAttrNodeVal.equals("")){
			return dynAttrIdToNameMap;
		}
		String code = "";
		try {
			ArrayList<String> cdDetailCodeList = new ArrayList<String>();
			if (ctrlFmtAttr.getBdynAssoc().getInheritInd() != null && ctrlFmtAttr.getBdynAssoc().getInheritInd() == 1) {
				List<BcodeSetDetail> parentList = ProfileFacade.getInstance().getCodeSetDetailParentList(ctrlFmtAttr.getBcodeSet().getCodeSetId(), ctrlAttrNodeVal, bs);
				if (parentList != null && parentList.size() > 0) {
					//When dynamic association inheritInd is ON, we take values for the controlling attribute along with values for its hierarchy 
					Iterator<BcodeSetDetail> pIterator = parentList.iterator();
					BcodeSetDetail cdDetail = null;
					while (pIterator.hasNext()) {
						cdDetail = pIterator.next();
						cdDetailCodeList.add(cdDetail.getCode());
					}
				}
			} 
			// The controlling value goes last, after its parent codes, so its mappings overwrite
			// any parent entry with the same attribute id.
			cdDetailCodeList.add(ctrlAttrNodeVal);
			//Find out the attributes associated with each value.
			
			BdynAssocAttrMap dynAssocAttrMapObj = null;
			
			for(int i=0;i<cdDetailCodeList.size();i++){
				code = (String) cdDetailCodeList.get(i);
				List<BdynAssocAttrMap> dynAssocAttrMapLiteObjList = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(ctrlFmtAttr.getBdynAssoc().getDynAssocId(), code, bs);
				if (dynAssocAttrMapLiteObjList != null && dynAssocAttrMapLiteObjList.size() > 0) {
					Iterator<BdynAssocAttrMap> iterator = dynAssocAttrMapLiteObjList.iterator();
				    while (iterator.hasNext()) {
						dynAssocAttrMapObj = iterator.next(); 
						dynAttrIdToNameMap.put(dynAssocAttrMapObj.getBformatAttr().getFormatAttrId().toString(),dynAssocAttrMapObj.getBformatAttr().getName());
					}
				}		
			}
		} catch(Exception ex){
			getLogger().severe(ex);
		}
		
		return dynAttrIdToNameMap;
	}
	
	public void updateSearchConfig(SearchConfigDTO newObj, Long searchConfigId, Bsession bs) throws Exception {

		BtextSearchConfig bObj = rf_.getTextSearchConfigById(searchConfigId, true, bs);
		if (bObj == null){
			throw new Exception("Advanced search not found for id " + newObj.getTextSearchConfigId());
		}
		
		if ( bObj.getBmasterRepository() != null) {
			// The repository id always comes from the stored configuration, overriding what the
			// caller sent.
			newObj.setRepositoryId(bObj.getBmasterRepository().getRepositoryId());
		}
		
		MasterDetailObject modObj = rf_.getMasterDetail(bObj.getBmasterRepository().getMasterRepositoryId(), bs);
		if( modObj == null){
			throw new ObjNotFoundException("Repository", bObj.getBmasterRepository().getMasterRepositoryId());
		}
		DtoCopyUtil.copyObj(newObj, bObj, modObj, true, bs);
		// This runs after the copy, so the stored record keeps the requested id whatever the DTO
		// held.
		bObj.setTextSearchConfigId(searchConfigId);
		// Every update stores a new UUID.
		bObj.setUuid(DataAccessHelper.generateUUID());
		bObj = rf_.storeTextSearchConfig(bObj, bs);
		newObj.setTextSearchConfigId(bObj.getTextSearchConfigId());
	}
}
