package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Copies settings from a staging repository onto its production partner repository, and then syncs
 * the links chosen for it.
 */
public class RepoUtil extends BaseUtil {
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

	// How the searchable (snapshot) flag is synced to production
	private static int SYNC_SNAPSHOT_ATTR_CODE_NONE = 0;
	private static int SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED = 1;
	private static int SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK = 2;

	/**
	 * All checks run before any write. A missing repository, a non-staging repository, an unset
	 * partner or an unlisted link throws, and nothing is synced.
	 */
	public void syncRepoToProduction(Long repositoryId, boolean snapShotInd, boolean indexInd, boolean attrDefaultInd,
			boolean calloutInd, boolean summaryInd, List<Long> linkIdList, Bsession bs)
            throws Exception {
		MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);
		if(repo == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		// Only a staging indicator of exactly 1 passes; null counts as not staging.
		if(repo.getMasterRepository().getStagingProductionInd() == null 
				|| repo.getMasterRepository().getStagingProductionInd().longValue()!= 1)
			throw new InvalidParamException("Repository '" + repo.getMasterRepository().getName() +"' is not a staging repository.");
		if(repo.getMasterRepository().getStagingProdPartnerRepoId() == null)
			throw new InvalidParamException("Production repository not set for staging repository '" + repo.getMasterRepository().getName() + "'");

		MasterRepositoryObject prodRepoObj = RepositoryFacade.getInstance().getMasterRepository(repo.getMasterRepository().getStagingProdPartnerRepoId(), bs);
		if(prodRepoObj == null)
			throw new ObjNotFoundException("Production Repository", repo.getMasterRepository().getStagingProdPartnerRepoId());
		
		// A null or empty link list skips this check. Otherwise every requested id must be among
		// this repository's parent links.
		if(linkIdList != null && linkIdList.size() != 0) {
			List<BlinkRelationship> linkList = RepositoryLinkFacade.getInstance().getParentLinkRelationshipList(new Long(repositoryId), 0, true, true, bs);
			HashSet<Long> linkIdSet = new HashSet<Long>();
			if(linkList != null && linkList.size() > 0) {
				for(BlinkRelationship link : linkList) {
					linkIdSet.add(link.getLinkRelationshipId());
				}
			}
			for(Long linkRelationshipId : linkIdList) {
				if(linkIdSet.contains(linkRelationshipId) == false)
					throw new InvalidParamException("Repository '" + repo.getMasterRepository().getName() +"' is not a parent repsitory in Link " + linkRelationshipId);
			}
		}
		// An explicit snapshot request wins. Links without that request give FOR_LINK, and no
		// links without it gives NONE.
		int syncSnapshotAttrCode = SYNC_SNAPSHOT_ATTR_CODE_NONE;
		if(snapShotInd)
			syncSnapshotAttrCode = SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED;
		if(linkIdList != null && linkIdList.size() > 0 && snapShotInd == false)
			syncSnapshotAttrCode = SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK;

		// Gets an entry of production repository id to "1" when a snapshot job is needed, and is
		// passed on to each link sync.
		HashMap<Long, String> snapJobRepoIdMap = new HashMap<Long, String>();
		prodRepoObj = doSyncRepoMapingInfoToProductionRepo(repo, prodRepoObj, true, syncSnapshotAttrCode, indexInd, summaryInd, attrDefaultInd, calloutInd, snapJobRepoIdMap, bs);


		HashMap<Long, HashMap<Long, String>> redoDispalyAttrLinkIdToNestedLinkIdMapMap = new HashMap<Long, HashMap<Long, String>>();
		HashMap<Long, BlinkRelationship> stagingLinkIdToProdLinkObjMap = new HashMap<Long, BlinkRelationship>();
		// Starts at the negative of the current time in milliseconds. Each link sync returns the
		// value for the next one, so links must be synced one after another in list order.
		long newId = -System.currentTimeMillis();
		if (linkIdList != null && linkIdList.size() > 0) {
			for (Long currentStagingLinkId : linkIdList) {
				newId = syncStagingLinkToProduction(syncSnapshotAttrCode, 
						currentStagingLinkId, newId, stagingLinkIdToProdLinkObjMap,
						redoDispalyAttrLinkIdToNestedLinkIdMapMap, snapJobRepoIdMap, bs);
			}
			if (redoDispalyAttrLinkIdToNestedLinkIdMapMap.size() > 0) {
				HashMap<Long, String> nestedLinkIdToNameMap = null;
				HashMap<Long, Long> resolvedNestedLinkIdMap = null;
				Iterator<Long> nextedLinkIdIterator = null;
				Iterator<Long> stagLinkIdIterator = redoDispalyAttrLinkIdToNestedLinkIdMapMap.keySet().iterator();
				Long stagLinkId = null;
				Long nextedStagLinkId = null;
				BlinkRelationship nestedProdLinkObj = null;
				BlinkRelationship prodLinkObj = null;
				boolean resolvedFlag;
				while (stagLinkIdIterator.hasNext()) {
					stagLinkId = stagLinkIdIterator.next();
					nestedLinkIdToNameMap = redoDispalyAttrLinkIdToNestedLinkIdMapMap.get(stagLinkId);
					if (nestedLinkIdToNameMap != null && nestedLinkIdToNameMap.size() > 0) {
						resolvedFlag = true;
						resolvedNestedLinkIdMap = new HashMap<Long, Long>();
						nextedLinkIdIterator = nestedLinkIdToNameMap.keySet().iterator();
						prodLinkObj = null;
						while (nextedLinkIdIterator.hasNext()) {
							nextedStagLinkId = nextedLinkIdIterator.next();
							nestedProdLinkObj = stagingLinkIdToProdLinkObjMap.get(nextedStagLinkId);
							if (nestedProdLinkObj == null) {
								resolvedFlag = false;
							} else {
								if (prodLinkObj != null)
									resolvedNestedLinkIdMap.put(nextedStagLinkId, prodLinkObj.getLinkRelationshipId());
							}
						}
						if (resolvedFlag)
							prodLinkObj = stagingLinkIdToProdLinkObjMap.get(stagLinkId);
					}

				}
			}
		}
	}

	
	/**
	 * Matches production mappings to staging ones by format attribute id. Any exception is printed
	 * and null is returned rather than thrown.
	 */
	private MasterRepositoryObject doSyncRepoMapingInfoToProductionRepo(MasterRepositoryObject stagingRepoObj, MasterRepositoryObject productionRepoObj
			, boolean isParentRepo, int syncSnapshotAttrCode, boolean syncCreateIndex, boolean syncSummaryInfo, boolean syncAttrDefault, boolean syncCalculation, HashMap<Long, String> snapJobRepoIdMap, Bsession bs) {
		try {
			boolean needSnapshotJob = false;
			// A null production object is loaded through the staging repository's partner id.
			if(productionRepoObj == null)
				productionRepoObj = RepositoryFacade.getInstance().getMasterRepository(stagingRepoObj.getMasterRepository().getStagingProdPartnerRepoId(), bs);
			HashMap<Long, BrepositoryFmtAttrMapping> stagingAttrIdToMappingObjMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
			List<BrepositoryFmtAttrMapping> stagingMappingList = stagingRepoObj.getRepositoryFmtAttrMappingList();
			Iterator<BrepositoryFmtAttrMapping> stagingMappingIterator = stagingMappingList.iterator();
			BrepositoryFmtAttrMapping stagingMapping = null;
			while(stagingMappingIterator.hasNext()) {
				stagingMapping = stagingMappingIterator.next();
				// If two staging mappings share a format attribute id, the later one wins.
				stagingAttrIdToMappingObjMap.put(stagingMapping.getBformatAttr().getFormatAttrId(), stagingMapping);
			}
			
			List<BrepositoryFmtAttrMapping> prodMappingList = productionRepoObj.getRepositoryFmtAttrMappingList();
			HashMap<Long, BrepositoryFmtAttrMapping> prodMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
			Iterator<BrepositoryFmtAttrMapping> prodMappingIterator = prodMappingList.iterator();
			BrepositoryFmtAttrMapping prodMapping = null;

			while(prodMappingIterator.hasNext()) {
				prodMapping = prodMappingIterator.next();
				stagingMapping = stagingAttrIdToMappingObjMap.get(prodMapping.getBformatAttr().getFormatAttrId());
				// In USER_CHECKED mode the searchable flag is copied as is, so it can be turned
				// off as well as on. The first difference between the two flags marks a snapshot
				// job.
				if(syncSnapshotAttrCode == SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED) {
					if(needSnapshotJob == false) {
						if(stagingMapping != null && isSameInd(stagingMapping.getSearchableInd(), prodMapping.getSearchableInd()) == false) {
							needSnapshotJob = true;
							snapJobRepoIdMap.put(productionRepoObj.getMasterRepository().getRepositoryId(), "1");
						}
					}
					
					if(stagingMapping != null && stagingMapping.getSearchableInd() != null && stagingMapping.getSearchableInd().longValue() == 1){
						getLogger().fine("s Name = " + stagingMapping.getBformatAttr().getName() + " : " +  stagingMapping.getBformatAttr().getFormatAttrId().toString()
								+ " p - Name = " + prodMapping.getBformatAttr().getName() + " : " +  prodMapping.getBformatAttr().getFormatAttrId().toString());
					}

					if(stagingMapping != null)
						prodMapping.setSearchableInd(stagingMapping.getSearchableInd());
				} else if(syncSnapshotAttrCode == SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK) {
					if(stagingMapping != null && stagingMapping.getSearchableInd() != null && stagingMapping.getSearchableInd().longValue() == 1){
						if(prodMapping.getSearchableInd() == null || prodMapping.getSearchableInd().longValue() != 1) {
							if(needSnapshotJob == false) {
								needSnapshotJob = true;
								snapJobRepoIdMap.put(productionRepoObj.getMasterRepository().getRepositoryId(), "1");
							}
							prodMapping.setSearchableInd(stagingMapping.getSearchableInd());
						}
					}
				}
				// A production attribute with no staging match gets null for each selected flag.
				if(syncCreateIndex == true) {
					prodMapping.setCreateIndexInd(stagingMapping == null ? null : stagingMapping.getCreateIndexInd());
				}
				if(syncSummaryInfo == true) {
					prodMapping.setSummaryInfoInd(stagingMapping == null ? null : stagingMapping.getSummaryInfoInd());
				}
				if(syncAttrDefault == true) {
			prodMapping.setAttrDefault(stagingMapping == null ? null : stagingMapping.getAttrDefault());
				}
				if(syncCalculation == true) {
					prodMapping.setCalculationInd(stagingMapping == null ? null : stagingMapping.getCalculationInd());
					prodMapping.setCalculationJsp(stagingMapping == null ? null : stagingMapping.getCalculationJsp());
				}
				// Every production mapping goes into the update map, changed or not.
				prodMappingMap.put(prodMapping.getBformatAttr().getFormatAttrId(), prodMapping);
			}
			// The parent repository is always written. Other repositories are written only when a
			// snapshot job was marked.
			if(isParentRepo == true || needSnapshotJob == true) {
				RepositoryFacade.getInstance().updateRepositoryFmtAttrMappingAttrDefault(productionRepoObj.getMasterRepository().getRepositoryId(), prodMappingMap, needSnapshotJob, bs);
			}
			return productionRepoObj;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
