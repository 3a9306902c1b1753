package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RepoUtil extends BaseUtil {
	private String PRODUCTION_LINK_NAME_SUFFIX = " Production";
	/**
	 * A production link is found by name: the staging name plus " Production", e.g. "Items"
	 * becomes "Items Production". This returns null when the staging link is null or the lookup
	 * throws.
	 */
	private BlinkRelationship getProdLink(BlinkRelationship stagingLinkRelationship, Bsession bs) {
		BlinkRelationship prodLinkRelationship = null;
		if (stagingLinkRelationship != null) {
			String stagingLinkName = stagingLinkRelationship.getName();
			String prodLinkName = stagingLinkName + PRODUCTION_LINK_NAME_SUFFIX;
			try {
				prodLinkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(prodLinkName, bs);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return prodLinkRelationship;
	}

	// New production objects get temporary negative ids taken from newId, which counts down.
	private long syncStagingLinkToProduction(int syncSnapshotAttrCode, Long stagingLinkId, long curNewId,
			HashMap<Long, BlinkRelationship> stagingLinkIdToProdLinkObjMap, HashMap<Long, HashMap<Long, String>> redoDispalyAttrLinkIdToNestedLinkIdMapMap, 
			HashMap<Long, String> snapJobRepoIdMap, 
			Bsession bs) {
		long newId = curNewId;
		try {
			final BlinkRelationship stagingLinkObj = RepositoryLinkFacade.getInstance().getLinkRelationship(new Long(stagingLinkId), true, bs);
			
			if (stagingLinkObj.getBmasterRepository().getStagingProductionInd() != null 
					&& stagingLinkObj.getBmasterRepository().getStagingProductionInd() == 1
					&& stagingLinkObj.getBmasterRepository().getStagingProdPartnerRepoId() == null) {
				getLogger().severe("The parent repository [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] does not have its production repository specified. ");
				return newId;
			}
			BmasterRepository prodParentRepository = RepositoryFacade.getInstance().getMasterRepositoryLite(stagingLinkObj.getBmasterRepository().getStagingProdPartnerRepoId(), bs);
			
			BmasterRepository prodChildRepository = null;
			BlinkChildRepository staingLinkChildRepository = getLinkChildRepository(stagingLinkObj);
			final ArrayList<BlinkChildRepository> linkChildRepositoryList = new ArrayList<BlinkChildRepository>();
			// Indicator 1 means the child is a staging repository, and its mapping is synced to
			// its production partner. Any other non-zero value is rejected. Null or 0 uses the
			// child repository unchanged.
			if (staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() != null 
					&& staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() == 1) {
				if (staingLinkChildRepository.getBmasterRepository().getStagingProdPartnerRepoId() == null) {
					getLogger().severe("The child repository [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] does not have its production repository specified. ");
					return newId;
				}
				
				boolean syncCreateIndex = false;
				boolean syncSummaryInfo = false;
				boolean syncAttrDefault = false;
				boolean syncCalculation = false;
				MasterRepositoryObject stagChildRepoObj = RepositoryFacade.getInstance().getMasterRepository(staingLinkChildRepository.getBmasterRepository().getRepositoryId(), bs);
				// Only the mapping is synced here; index, summary, default and calculation syncing
				// are turned off.
				MasterRepositoryObject prodChildRepoObj = doSyncRepoMapingInfoToProductionRepo(stagChildRepoObj, null, false, syncSnapshotAttrCode, syncCreateIndex, syncSummaryInfo, syncAttrDefault, syncCalculation, snapJobRepoIdMap, bs);
				if (prodChildRepoObj != null) {
					prodChildRepository = prodChildRepoObj.getMasterRepository();
				} else {
					getLogger().severe("Fail to get the child production repository of the linkrelationship [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] does not have its production repository specified. ");
					return newId;
				}
			} else if (staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() != null 
					&& staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() != 0) {
				getLogger().severe("The parent repository [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] is a production repository ");
				return newId;
			} else {
				prodChildRepository = staingLinkChildRepository.getBmasterRepository();
			}
			
			BlinkRelationship prodLinkObj = getProdLink(stagingLinkObj, bs);
			Long prodLinkId = null;
			if (prodLinkObj != null) {
				prodLinkId = prodLinkObj.getLinkRelationshipId();
			} else { 
				// The production link does not exist yet, so it takes the next temporary negative
				// id. The decrement happens after the read, so with curNewId -1 the link gets -1
				// and the next object gets -2.
				prodLinkId = new Long(newId--);
			}
			
			// A new object is built even when a production link was found. It keeps the id that
			// was looked up, so the stored object carries the existing production link's id.
			prodLinkObj = new BlinkRelationship();
			prodLinkObj.setLinkRelationshipId(prodLinkId);
			prodLinkObj.setName(stagingLinkObj.getName() + PRODUCTION_LINK_NAME_SUFFIX);
			prodLinkObj.setBmasterRepository(prodParentRepository);
			prodLinkObj.setLinkTypeCode(stagingLinkObj.getLinkTypeCode());
			prodLinkObj.setGeneralDisplayInd(stagingLinkObj.getGeneralDisplayInd());
			prodLinkObj.setSubTypeCode(stagingLinkObj.getSubTypeCode());
			prodLinkObj.setBattrGroup(stagingLinkObj.getBattrGroup());
			
			if (stagingLinkObj.getFinalLinkRelId() != null) {
				BlinkRelationship stagingFinalLinkObj = RepositoryLinkFacade.getInstance().getLinkRelationship(stagingLinkObj.getFinalLinkRelId(), true, bs);
				final BlinkRelationship prodFinalLinkObj = getProdLink(stagingFinalLinkObj, bs);
				if (prodFinalLinkObj != null) {
					prodFinalLinkObj.setFinalLinkRelId(prodFinalLinkObj.getFinalLinkRelId());
				} else {
					getLogger().severe("The final Link: " + stagingLinkObj.getName() + PRODUCTION_LINK_NAME_SUFFIX + " does not exist.");
				}
			}
			
			// The production link has exactly one child repository, which takes its group, code
			// set and format attributes from the staging child.
			final BlinkChildRepository prodLinkChildRepository = new BlinkChildRepository(null, null, prodChildRepository, null, null, prodLinkObj, null, null);
			prodLinkChildRepository.setBattrGroup(staingLinkChildRepository.getBattrGroup());
			prodLinkChildRepository.setBcodeSet(staingLinkChildRepository.getBcodeSet());
			prodLinkChildRepository.setBformatAttrBySortFormatAttrId(staingLinkChildRepository.getBformatAttrBySortFormatAttrId());
			prodLinkChildRepository.setBformatAttrByTaxonomyFmtAttrId(staingLinkChildRepository.getBformatAttrByTaxonomyFmtAttrId());
			linkChildRepositoryList.add(prodLinkChildRepository);

			final ArrayList<CustomPropertyRuleObject> customPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
			 
			final ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
			BlinkJoinCondition stagingLinkJoinCond = null;
			Iterator<BlinkJoinCondition> linkJoinCondIterator = stagingLinkObj.getBlinkJoinConditions().iterator();
			while (linkJoinCondIterator.hasNext()) {
				stagingLinkJoinCond = (BlinkJoinCondition) linkJoinCondIterator.next();
				BlinkJoinCondition joinCondition = new BlinkJoinCondition();
				// Join conditions share the staging format attributes by reference; only the id
				// and the owning link are new.
				joinCondition.setLinkJoinConditionId(newId--);
				joinCondition.setBlinkRelationship(prodLinkObj);
				joinCondition.setBformatAttrByParentFormatAttrId(stagingLinkJoinCond.getBformatAttrByParentFormatAttrId());
				joinCondition.setBformatAttrByChildFormatAttrId(stagingLinkJoinCond.getBformatAttrByChildFormatAttrId());
				joinCondition.setJoinValue(stagingLinkJoinCond.getJoinValue());
				linkJoinConditionList.add(joinCondition);
			}
			
			final ArrayList<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();
			BlinkOperation stagingLinkOperation = null;
			Iterator<BlinkOperation> linkOperationIterator = stagingLinkObj.getBlinkOperations().iterator();
			while (linkOperationIterator.hasNext()) {
				stagingLinkOperation = (BlinkOperation) linkOperationIterator.next();
				BlinkOperation prodLinkOperation = new BlinkOperation();
				// Operations owned by the link or by its child repository are pointed at the new
				// production objects; the name and indicator are copied.
				prodLinkOperation.setLinkOperationId(new Long(newId--));
				if (stagingLinkOperation.getBlinkChildRepository() != null) {
					prodLinkOperation.setBlinkChildRepository(prodLinkChildRepository);
				}
				if (stagingLinkOperation.getBlinkRelationship() != null) {
					prodLinkOperation.setBlinkRelationship(prodLinkObj);
				}
				prodLinkOperation.setOperationName(stagingLinkOperation.getOperationName());
				prodLinkOperation.setOperationInd(stagingLinkOperation.getOperationInd());
				linkOperationList.add(prodLinkOperation);
			}
			// Operations on the staging child repository are added to the same list as the link's
			// own operations, each with a new temporary id.
			if (staingLinkChildRepository.getBlinkOperations() != null) {
				linkOperationIterator = staingLinkChildRepository.getBlinkOperations().iterator();
				while (linkOperationIterator.hasNext()) {
					stagingLinkOperation = (BlinkOperation) linkOperationIterator.next();
					BlinkOperation prodLinkOperation = new BlinkOperation();
					prodLinkOperation.setLinkOperationId(new Long(newId--));
					if (stagingLinkOperation.getBlinkChildRepository() != null) {
						prodLinkOperation.setBlinkChildRepository(prodLinkChildRepository);
					}
					if (stagingLinkOperation.getBlinkRelationship() != null) {
						prodLinkOperation.setBlinkRelationship(prodLinkObj);
					}
					prodLinkOperation.setOperationName(stagingLinkOperation.getOperationName());
					prodLinkOperation.setOperationInd(stagingLinkOperation.getOperationInd());
					linkOperationList.add(prodLinkOperation);
				}
			}
			
			final HashMap<Long, Bproperty> stagingToProdLinkPropertyIdToObjMap = new HashMap<Long, Bproperty>();
			List<Bproperty> stagingLinkPropertyList = PropertyFacade.getInstance().getPropertyList(BlinkRelationship.class.getSimpleName(), stagingLinkObj.getLinkRelationshipId(), bs);
			final ArrayList<Bproperty> prodLinkPropertyList = new ArrayList<Bproperty>();
			if (null != stagingLinkPropertyList &&  stagingLinkPropertyList.size() > 0) {
				Iterator<Bproperty> iterator = stagingLinkPropertyList.iterator();
				Bproperty stagingLinkProperty = null;
				while(iterator.hasNext()) {
					stagingLinkProperty = (Bproperty)iterator.next();
					Bproperty prodLinkproperty = new Bproperty();
					prodLinkproperty.setPropertyId(new Long(newId--));
					prodLinkproperty.setObjectType(BlinkRelationship.class.getSimpleName());
					prodLinkproperty.setObjectId(prodLinkObj.getLinkRelationshipId());
					prodLinkproperty.setName(stagingLinkProperty.getName());
					prodLinkproperty.setSequenceNum(stagingLinkProperty.getSequenceNum());
					prodLinkPropertyList.add(prodLinkproperty);
					
					// Display attributes are matched to the new production properties through this
					// map, so it must be filled before syncLinkDisplayAttrList runs.
					stagingToProdLinkPropertyIdToObjMap.put(stagingLinkProperty.getPropertyId(), prodLinkproperty);
				}
			}
			
			// remove all the other properties that are not in this list
			ArrayList<Bproperty> removedPropertyList = new ArrayList<Bproperty>();
			// A positive id means the production link already existed. Only then are its current
			// properties fetched as the removal list; for a new link with a negative id the list
			// stays empty.
			if (prodLinkObj.getLinkRelationshipId() > 0) {
				removedPropertyList = (ArrayList<Bproperty>)PropertyFacade.getInstance().getPropertyList(BlinkRelationship.class.getSimpleName(), prodLinkObj.getLinkRelationshipId(), bs);
			}
			
			ArrayList<BlinkDisplayAttr> combinedDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
			List<BlinkDisplayAttr> inChildRepoDisplayAttrList = RepositoryFacade.getInstance().getLinkRelationshipDispayAttrList(stagingLinkObj.getLinkRelationshipId(), true, bs);
			// Child-side display attributes go first, then parent-side ones. Both calls append to
			// the same combined list and continue the same id counter.
			newId = syncLinkDisplayAttrList(stagingLinkObj, prodLinkObj, prodLinkChildRepository, inChildRepoDisplayAttrList, newId, stagingToProdLinkPropertyIdToObjMap, combinedDisplayAttrList, redoDispalyAttrLinkIdToNestedLinkIdMapMap, bs);
			
			List<BlinkDisplayAttr> inParentRepoDisplayAttrList = RepositoryFacade.getInstance().getLinkRelationshipDispayAttrList(stagingLinkObj.getLinkRelationshipId(), false, bs);
			newId = syncLinkDisplayAttrList(stagingLinkObj, prodLinkObj, prodLinkChildRepository, inParentRepoDisplayAttrList, newId, stagingToProdLinkPropertyIdToObjMap, combinedDisplayAttrList, redoDispalyAttrLinkIdToNestedLinkIdMapMap, bs);
			
			prodLinkObj = RepositoryFacade.getInstance().storeLinkRelationship(
					prodLinkObj, 
					linkChildRepositoryList, 
					linkJoinConditionList, 
					combinedDisplayAttrList, 
					linkOperationList, 
					prodLinkPropertyList, 
					removedPropertyList, 
					customPropertyRuleList, 
					bs);
			
			// A link is recorded only after it is stored. If an exception is thrown earlier, the
			// map gets no entry for this staging link.
			stagingLinkIdToProdLinkObjMap.put(stagingLinkId, prodLinkObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Ids used before an exception are still counted in the returned value, so the caller
		// never hands out the same temporary id twice.
		return newId;
	}
	
	// Display attributes whose nested link has no production link yet are skipped and recorded for a later pass.
	private long syncLinkDisplayAttrList(BlinkRelationship stagingLinkObj, BlinkRelationship prodLinkObj, BlinkChildRepository prodLinkChildRepository, 
			List<BlinkDisplayAttr> stagingDisplayAttrList, 
			long curNewId, 
			HashMap<Long, Bproperty> stagingToProdLinkPropertyIdToObjMap, 
			ArrayList<BlinkDisplayAttr> combinedDisplayAttrList, 
			HashMap<Long, HashMap<Long, String>> redoDispalyAttrLinkIdToNestedLinkIdMapMap, 
			Bsession bs) {
		BlinkDisplayAttr linkDisplayAttr = null;
		BlinkDisplayAttr prodLinkDisplayAttr = null;
		long newId = curNewId;
		boolean nestedLinkResolved1 = true;
		boolean nestedLinkResolved2 = true;
		for (Iterator<BlinkDisplayAttr> it = stagingDisplayAttrList.iterator(); it.hasNext();) {
			// Both flags are reset for each attribute so that one unresolved attribute does not
			// drop the ones after it.
			nestedLinkResolved1 = true;
			nestedLinkResolved2 = true;
			linkDisplayAttr = (BlinkDisplayAttr) it.next();
			prodLinkDisplayAttr = new BlinkDisplayAttr();
			// An id is used for every staging attribute, even one that is skipped below, so the
			// temporary ids may have gaps.
			prodLinkDisplayAttr.setLinkDisplayAttrId(new Long(newId--));
			
			if (linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null) {
				BlinkRelationship nestedProdLink = getProdLink(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId(), bs);
				if (nestedProdLink != null) {
					prodLinkDisplayAttr.setBlinkRelationshipByNestedChildLinkRelId(nestedProdLink);
				} else {
					nestedLinkResolved1 = false;
					// The outer key is the staging link id. The inner map goes from nested staging
					// link id to its name, and a repeated nested link overwrites the same entry.
					HashMap<Long, String> nestedLinkIdToNameMap = redoDispalyAttrLinkIdToNestedLinkIdMapMap.get(stagingLinkObj.getLinkRelationshipId());
					if (nestedLinkIdToNameMap == null) {
						nestedLinkIdToNameMap = new HashMap<Long, String>();
						redoDispalyAttrLinkIdToNestedLinkIdMapMap.put(stagingLinkObj.getLinkRelationshipId(), nestedLinkIdToNameMap);
					}						
					nestedLinkIdToNameMap.put(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getLinkRelationshipId(),
							linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getName());
				}
			}
			
			if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
				BlinkRelationship nestedProdLink = getProdLink(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId(), bs);
				if (nestedProdLink != null) {
					prodLinkDisplayAttr.setBlinkRelationshipByNestedParentLinkRelId(nestedProdLink);
				} else {
					nestedLinkResolved2 = false;
					HashMap<Long, String> nestedLinkIdToNameMap = redoDispalyAttrLinkIdToNestedLinkIdMapMap.get(stagingLinkObj.getLinkRelationshipId());
					if (nestedLinkIdToNameMap == null) {
						nestedLinkIdToNameMap = new HashMap<Long, String>();
						redoDispalyAttrLinkIdToNestedLinkIdMapMap.put(stagingLinkObj.getLinkRelationshipId(), nestedLinkIdToNameMap);
					}						
					if (nestedLinkIdToNameMap != null) {
						nestedLinkIdToNameMap.put(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getLinkRelationshipId(), 
								linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getName());
					}
				}
			}
			
			// An attribute is added only when every nested link it names has a production link;
			// otherwise it waits for the later pass.
			if (nestedLinkResolved1 && nestedLinkResolved2) {
				if (linkDisplayAttr.getBlinkRelationshipByLinkRelationshipId() != null) {
					prodLinkDisplayAttr.setBlinkRelationshipByLinkRelationshipId(prodLinkObj);
				}
				if (linkDisplayAttr.getBlinkChildRepository() != null) {
					prodLinkDisplayAttr.setBlinkChildRepository(prodLinkChildRepository);
				}
				if (linkDisplayAttr.getBproperty() != null) {
					// A property not copied from the staging link gives null here.
					prodLinkDisplayAttr.setBproperty(stagingToProdLinkPropertyIdToObjMap.get(linkDisplayAttr.getBproperty().getPropertyId()));
				}
				prodLinkDisplayAttr.setBformatAttr(linkDisplayAttr.getBformatAttr());
				prodLinkDisplayAttr.setSeqNum(linkDisplayAttr.getSeqNum());
				prodLinkDisplayAttr.setDisplayWidth(linkDisplayAttr.getDisplayWidth());
				prodLinkDisplayAttr.setItemStateColumn(linkDisplayAttr.getItemStateColumn());
				
				combinedDisplayAttrList.add(prodLinkDisplayAttr);
			}
		}
		
		return newId;
	}
	
	/**
	 * Only the first child repository is used. An empty collection makes next() throw
	 * NoSuchElementException.
	 */
	private static BlinkChildRepository getLinkChildRepository(BlinkRelationship link) {
		Iterator<BlinkChildRepository> linkChildIterator = link.getBlinkChildRepositories().iterator();
		BlinkChildRepository linkChildRepository = (BlinkChildRepository) linkChildIterator .next();
		return linkChildRepository;
	}
	
	/**
	 * Two nulls count as the same; one null never matches. Values are compared with longValue(),
	 * so separate Long objects holding the same number are equal.
	 */
	private static boolean isSameInd(Long ind1, Long ind2) {
		if (ind1 == null) {
			if (ind2 == null) {
				return true;
			} else {
				return false;
			}
		} 
		if (ind2 == null) {
			return false;
		}
		if (ind1.longValue() == ind2.longValue()) {
			return true;
		} 
		return false;
	}
}
