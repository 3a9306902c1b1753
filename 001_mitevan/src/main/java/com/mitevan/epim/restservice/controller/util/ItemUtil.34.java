package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class ItemUtil extends BaseUtil {
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	
	// Builds the search configuration for the items at a hierarchy node.
	// nodeSearchCode: 10 (default), 25 or 20; any other value is rejected.
	@SuppressWarnings("unused")
	private CustomTextSearchSortObject getSearchConfigForHierarchy(Long codeSetId, String nodeValue, 
			int nodeSearchCode, Long hierCatalogInd, MasterDetailObject repository,
			 BuserPreference userPref, Bsession bs) throws Exception {
		// Returns null without looking up the code set when the id is null or 0 or the node value
		// is blank.
		if(codeSetId == null || codeSetId == 0 || nodeValue == null || nodeValue.trim().length() == 0)
			return null;

		BcodeSet codeSetObj = this.pf_.getCodeSet(codeSetId, bs, false, false);
		
		// A code of 0 means the default, 10.
		if(nodeSearchCode == 0)
			nodeSearchCode = 10;		
		if(nodeSearchCode != 10 && 
				nodeSearchCode != 25 &&
				nodeSearchCode != 20)
			throw new InvalidParamException("Invalid nodeSearchCode value " + nodeSearchCode);
		
		String searchDetailCode = nodeValue;
		
		if(nodeSearchCode == 25) {
			// The node value is cut only for code sets whose path code is 1; otherwise it is
			// searched whole.
			if(codeSetObj.getPathCode() != null && codeSetObj.getPathCode().intValue() == 1) {
				// Cut the node value off at the first "." + level filler found, checking levels from 2 upwards.
				BcodeSetLevel codeLevelObj = null;
				HashMap<String, String> levelNumToFillerMap = new HashMap<String, String>();
				Iterator<BcodeSetLevel> codeSetLevelIter = codeSetObj.getBcodeSetLevels().iterator();
				Long levelNum = null;
				while(codeSetLevelIter.hasNext()) {
					codeLevelObj = (BcodeSetLevel) codeSetLevelIter.next();
					levelNum = codeLevelObj.getLevelNum();
					if(levelNum == null)
						continue;
					
					// Keys are level numbers as strings so the loop below can look them up with
					// String.valueOf(i); levels without a number are left out.
					levelNumToFillerMap.put(levelNum.toString(), codeLevelObj.getFillerValue());
				}
				
				String fillerValue = "";
				int index = 0;
				// Level 1 is never checked. Example: if level 2 has filler "X", node value "10.X5"
				// matches ".X" at index 2 and is cut to "10".
				for(int i = 2 ; i <= codeSetObj.getBcodeSetLevels().size(); i++) {
					fillerValue = "."+levelNumToFillerMap.get(String.valueOf(i));
					index = nodeValue.indexOf(fillerValue);
					if(index != -1) {
						searchDetailCode = searchDetailCode.substring(0, index);
						break;
					}
				}			
			}
		}
		else if(nodeSearchCode == 20) {
			searchDetailCode = this.getHierarchyParentDetailCodeListString(codeSetObj.getCodeSetId(), searchDetailCode, true, true, bs);
		}
			
		CustomTextSearchSortObject ctsso = this.rdf_.getSearchConfigForItemsAtNodeList( repository, 
									(hierCatalogInd != null && hierCatalogInd.intValue() == 1 ? 1 : 0), 
									codeSetObj.getName(),  searchDetailCode, nodeSearchCode, userPref, bs);
		return ctsso;
	}
	
	private BsavedSet getSavedSetInRepo(Long savedSetId, MasterDetailObject repository, Bsession bs) throws Exception {
		BsavedSet bSavedSet = null;
		
		// A null, zero or negative id returns null without a lookup.
		if(savedSetId == null || savedSetId <= 0)
			return bSavedSet;
		
		Long repoId = repository.getMasterRepository().getRepositoryId();
		bSavedSet = this.saf_.getSavedSet(savedSetId, bs);
		if(bSavedSet == null)
			throw new ObjNotFoundException("SavedSet", savedSetId);
		
		boolean found = false;
		BsavedSetRepo savedSetRepo = null;
		Iterator<BsavedSetRepo> repoIter = bSavedSet.getBsavedSetRepos().iterator();
		while(repoIter.hasNext()){
			savedSetRepo = (BsavedSetRepo) repoIter.next();
			// The saved set is accepted if any one of its repositories has the same id as the
			// master repository.
			if(savedSetRepo.getBmasterRepository().getRepositoryId().longValue() == repoId.longValue()) {
				found = true;
				break;
			}
		}
		
		if(!found)
		throw new InvalidParamException("Savedset " + savedSetId + " is not a savedset for repository " 
							+ repository.getMasterRepository().getName());
		
		return bSavedSet; 
	}
	
	/**
	 * Sorts code set details by code, ignoring case, into ascending or descending order.
	 *
	 */
	private class CodeSetDetailListCodeComparator implements Comparator<BcodeSetDetail> {
		private boolean isSortOrderAscending = true;
		
		public CodeSetDetailListCodeComparator (boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}
		
		@Override
		public int compare(BcodeSetDetail codeSetDetail1, BcodeSetDetail codeSetDetail2) {
			// Stays 1 if reading or comparing the codes throws, so the first detail then sorts
			// after the second.
			int retValue = 1;
			try {
				retValue = codeSetDetail1.getCode().compareToIgnoreCase(codeSetDetail2.getCode());
			}
			catch(Exception e) {}
			
			if (!this.isSortOrderAscending) {
				 retValue = -retValue;
				 // In descending order, equal codes give 1, not 0.
				 if (retValue == 0)
                     return 1;
			}
			
			return retValue;
		}
	}

}
