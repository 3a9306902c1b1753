package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class CodeSetUtil extends BaseUtil {
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private PropertyFacade propf_ = PropertyFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private Random random = new Random();

	private void populateToChildren(String oldParentCode, String newParentCode, CodeSetChangeObject cso, HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap) {
		if (oldParentCode.equals(newParentCode)) return;
		BcodeSet bcs = cso.getCodeSet();

		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(cso.getHierTreeDetailMap(), oldParentCode);
		for (BcodeSetDetail bcsd : childList){
			String oldCurCode = bcsd.getCode();
			// LITERAL keeps a delimiter such as "." or "|" from acting as a regex. With delimiter
			// "." and code "A.B.C", ckey is "C", and under new parent "X.Y" it becomes "X.Y.C".
			Pattern p = Pattern.compile(bcs.getDelimiter(), Pattern.LITERAL);
			String[] ka = p.split(oldCurCode);
			String ckey = ka[ka.length - 1];
			String newCurCode = newParentCode + bcs.getDelimiter() + ckey;

			// Children are renamed first, while their parent code still equals oldCurCode, which
			// is the value the child lookup matches on.
			populateToChildren(oldCurCode, newCurCode, cso, destCSDCodeToSrcCSDObjMap);

			bcsd.setCode(newCurCode);
			bcsd.setParentCode(newParentCode);
			cso.getHierTreeDetailMap().remove(oldCurCode);
			cso.getHierTreeDetailMap().put(newCurCode, bcsd);
			cso.getChangedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);

			// Re-keys the destination-to-source entry under the new code so later lookups by the
			// current code still find the source detail.
			BcodeSetDetail foundBcsd = destCSDCodeToSrcCSDObjMap.remove(oldCurCode);
			if (foundBcsd != null)
				destCSDCodeToSrcCSDObjMap.put(newCurCode, foundBcsd);
		}
	}

	/**
	 * Returns the children of the given parent in sequence order. A null, empty or "NULL" parent
	 * selects the top-level details, meaning those whose parent code is null or empty. A null or
	 * empty map gives an empty list.
	 */
	public ArrayList<BcodeSetDetail> getCodeSetDetailListByParentCode(OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap, String codeSetDetailLevelParentCode) {
		ArrayList<BcodeSetDetail> retList = new ArrayList<BcodeSetDetail>();
		String parentCode = codeSetDetailLevelParentCode;
		//An empty or "NULL" parent code means the top level details are requested
		if (parentCode != null && (parentCode.equalsIgnoreCase("NULL") || parentCode.equals("")))
			parentCode = null;
		if (curCodeSetDetailMap == null || curCodeSetDetailMap.size() <= 0) return retList;

		//Get all of the code set details with the given parent id from the given map
		String curParentCode = null;
		for (BcodeSetDetail bcsd : curCodeSetDetailMap.getOrderedValueList()){
			if (bcsd == null) continue;
			curParentCode = bcsd.getParentCode();
			if (parentCode == null) {
				if (curParentCode == null || curParentCode.equals(""))
					retList.add(bcsd);
			}
			else if (curParentCode != null && curParentCode.equals(parentCode)) {
				retList.add(bcsd);
			}
		}

		//Make sure the list is ordered properly
		Collections.sort(retList, new Comparator<BcodeSetDetail>() {
			private boolean isSortOrderAscending = true;
			@Override
			public int compare(BcodeSetDetail o1, BcodeSetDetail o2) {
				int retValue = 1;
				try {
					if (o1.getSequenceNum() != null && o2.getSequenceNum() != null) {
						// The values are compared as long because == on two Long objects compares
						// references.
						if (o1.getSequenceNum().longValue() == o2.getSequenceNum().longValue())
							retValue = 0;
						else if (o1.getSequenceNum() < o2.getSequenceNum())
							retValue = -1;
					}
					else if (o2.getSequenceNum() == null)
						retValue = -1;
				}
				catch (Exception e) { }
				if (!isSortOrderAscending) retValue = -retValue;
				return retValue;
			}
		});

		return retList;
	}

	/**
	 * "Over" appends the detail as the last child of destParentCode. Any other hit mode places it
	 * before or after destinationCode and renumbers the siblings that follow. For example, if the
	 * destination has sequence 5, "After" gives it 6 and the rest 7, 8 and so on. Otherwise it
	 * gets 5, the destination 6, and the rest 7 onward.
	 */
	private void reorderAmongSiblings(String destParentCode, String newCurCode, String destinationCode, String hitMode, CodeSetChangeObject cso) {
		//Get the code set detail specified by the drag code and the map with the information
		BcodeSetDetail curcsd = (BcodeSetDetail) cso.getHierTreeDetailMap().get(newCurCode);

		//Get the parent and the sibling list
		ArrayList<BcodeSetDetail> sibList = getCodeSetDetailListByParentCode(cso.getHierTreeDetailMap(), destParentCode);
		// The moved detail is taken out so it is neither counted as its own sibling nor renumbered
		// a second time.
		sibList.remove(curcsd);

		//Make sure the specified nodes exist
		if (curcsd == null) return;

		//Set the new Sequence number and set the master detail map
		if ("Over".equalsIgnoreCase(hitMode)) {
			if (sibList.size() > 0) {
				BcodeSetDetail lastSib = sibList.get(sibList.size()-1);
				// A last sibling without a sequence counts as 1, so the moved detail gets 2. With
				// no siblings at all it gets 0.
				long seq = (lastSib.getSequenceNum() == null) ? 1 : lastSib.getSequenceNum();
				curcsd.setSequenceNum(seq + 1);
			}
			else
				curcsd.setSequenceNum((long) 0);
		}
		else {
			//Make sure the destination node is really in the map
			BcodeSetDetail destSib = (BcodeSetDetail) cso.getHierTreeDetailMap().get(destinationCode);
			if (destSib != null) {
				//Then create the sequence numbers for the other siblings
				boolean found = false;
				long seq = -1;
				int i = 0;
				for (BcodeSetDetail bcsd: sibList){
					i++;
					if (found){
						bcsd.setSequenceNum(seq++);
						cso.getHierTreeDetailMap().put(bcsd.getCode(), bcsd);
						cso.getChangedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);
					}
					else{
						if (bcsd.getCode().equals(destinationCode)) {
							found = true;
							seq = (bcsd.getSequenceNum() == null) ? -1 : bcsd.getSequenceNum();
							// A destination with no sequence number uses its 1-based position
							// instead, so the third sibling yields 3.
							if (seq == -1) seq = i;
							if ("After".equalsIgnoreCase(hitMode)) {
								curcsd.setSequenceNum(seq + 1);
								seq = seq + 2;
							}
							else {
								curcsd.setSequenceNum(seq++);
								bcsd.setSequenceNum(seq++);
								cso.getHierTreeDetailMap().put(bcsd.getCode(), bcsd);
								cso.getChangedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);
							}
							cso.getHierTreeDetailMap().put(curcsd.getCode(), curcsd);
							cso.getChangedHierIdToDetailMap().put(curcsd.getCodeSetDetailId(), curcsd);
						}

					}
				}
			}
		}
	}

	/**
	 * Removes all descendants of parentCode depth-first, recording each one as deleted. The detail
	 * for parentCode itself is not touched here.
	 */
	private void calDeleteChildren(String parentCode, CodeSetChangeObject cso, HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap) {
		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(cso.getHierTreeDetailMap(), parentCode);
		for (BcodeSetDetail bcsd : childList){
			String curCode = bcsd.getCode();
			calDeleteChildren(curCode, cso, destCSDCodeToSrcCSDObjMap);

			cso.getHierTreeDetailMap().remove(curCode);
			cso.getDeletedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);
			destCSDCodeToSrcCSDObjMap.remove(curCode);
		}
	}

	/**
	 * A code set counts as new when its id is null or at most 0. Only new sets get numLevels
	 * recomputed from the tree. After storing, a new set's id is appended to each using
	 * repository's profile, while an existing set has its renamed and deleted codes pushed to
	 * those repositories.
	 */
	private void storeCodeSetObj(CodeSetChangeObject cso, Bsession bs) throws Exception{
		boolean isNew = false;
		if (cso == null || cso.getCodeSet() == null) return;
		BcodeSet bcs = cso.getCodeSet();
		if (bcs.getCodeSetId() == null || bcs.getCodeSetId() <= 0) isNew = true;

		//Calculate the maximum depth in the hierarchy
		if (isNew) {
			Long maxLevelNum = new Long((getMaxLevelNum(cso.getHierTreeDetailMap())));
			bcs.setNumLevels(maxLevelNum);
		}

		//Get the levels
		ArrayList<BcodeSetLevel> codeSetLevelList = CodeSetUtil.getUpdatedLevelList(
				new ArrayList<BcodeSetLevel>(bcs.getBcodeSetLevels() != null ? bcs.getBcodeSetLevels() : new ArrayList<BcodeSetLevel>()), bcs.getNumLevels().intValue());

		bcs.setBcodeSetLevels(new HashSet<BcodeSetLevel>(codeSetLevelList));

		Collection<Bproperty> codeSetPropertyList = cso.getCodeSetPropertyList();
		ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = (isNew) ?
				new ArrayList<CustomPropertyRuleObject>() :
					propf_.getCustomPropertyRuleObjectList("BcodeSet", bcs.getCodeSetId(), true, true, bs);

		HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = cso.getDetailCodeIdToCodeSetPropertyValueListMap();
		HashMap<String, BcodeSetDetail> detailCodeToDetailObjMap = new HashMap<String, BcodeSetDetail>();
		ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
		detailCodePropAndRuleInfoList.add(new ArrayList<BpropertyValue>());
		HashMap<String, ArrayList<ArrayList<?>>> detailCodeToDetailPropAndRuleInfoListMap = new HashMap<String, ArrayList<ArrayList<?>>>();
		Long csdId = null;

		for (BcodeSetDetail bcsd : cso.getChangedHierIdToDetailMap().values()) {
			csdId = bcsd.getCodeSetDetailId();
			detailCodeToDetailObjMap.put(bcsd.getCode(), bcsd);

			//Get the properties and property values for the detail
			ArrayList<Bproperty> curPropList = new ArrayList<Bproperty>();
			ArrayList<CustomPropertyRuleObject> curRuleList = null;
			// Existing details load their properties with values grouped by property id. New
			// details, and details without an id, get empty property lists.
			if (!isNew && csdId != null) {
				List<Bproperty> propertyObjList = propf_.getPropertyList("BcodeSetDetail", csdId, bs);
				if (propertyObjList!=null && propertyObjList.size() > 0) {
					List<BpropertyValue> propertyValObjList = propf_.getPropertyValueList(propertyObjList, "BcodeSetDetail", bs);
					ArrayList<BpropertyValue> tmpPropValList = null;
					for (Bproperty bp : propertyObjList) {
						tmpPropValList = new ArrayList<BpropertyValue>();
						if (propertyValObjList != null && propertyValObjList.size() > 0) {
							for (BpropertyValue bpv : propertyValObjList) {
								// Ids are compared as long because == on two Long objects compares
								// references.
								if (bpv.getBproperty().getPropertyId().longValue() == bp.getPropertyId().longValue()){
									tmpPropValList.add(bpv);
								}
							}
						}
						bp.setBpropertyValues(new HashSet<BpropertyValue>(tmpPropValList));
						curPropList.add(bp);
					}
				}
				curRuleList = PropertyFacade.getInstance().getCustomPropertyRuleObjectList("BcodeSetDetail", csdId, true, true, bs);
				if (curRuleList != null && curRuleList.size() > 0)
					detailCodePropAndRuleInfoList.add(curRuleList);
				else
					detailCodePropAndRuleInfoList.add(new ArrayList<CustomPropertyRuleObject>());
			}
			else {
				curPropList = new ArrayList<Bproperty>();
				detailCodePropAndRuleInfoList.add(curRuleList);
				curRuleList = new ArrayList<CustomPropertyRuleObject>();
				detailCodePropAndRuleInfoList.add(curRuleList);
			}
			detailCodeToDetailPropAndRuleInfoListMap.put(bcsd.getCode(), detailCodePropAndRuleInfoList);
		}

		bcs = pf_.storeTaxonomySubSet(bcs, codeSetLevelList, codeSetPropertyList,
				codeSetCustomPropertyRuleList,detailCodeIdToCodeSetPropertyValueListMap,
				detailCodeToDetailObjMap, detailCodeToDetailPropAndRuleInfoListMap, bs);

		//If this is a new code set and it is in use then update the repository with the new code set id
		if (isNew) {
			if (cso.getUsedByRepos() != null && cso.getUsedByRepos().size() != 0) {
				for (Long repoId : cso.getUsedByRepos().keySet()) {
					MasterRepositoryObject repoObj = rf_.getMasterRepository(repoId, bs);
					Bprofile p = pf_.getProfile(repoObj.getMasterRepository().getBprofile().getProfileId(), bs);
					String csIds = p.getRepositoryTaxonomyIdList();
					// A list of "12,15" becomes "12,15,40" for id 40. A null or empty list becomes
					// "40".
					if (csIds != null && !"".equals(csIds))
						csIds += "," + bcs.getCodeSetId();
					else
						csIds = ""+bcs.getCodeSetId();
					p.setRepositoryTaxonomyIdList(csIds);
					pf_.storeSimpleProfile(p, bs);
				}
			}
		}
		else {
			ArrayList<BmasterRepository> rl = null;
			if (cso.getUsedByRepos() != null && cso.getUsedByRepos().size() != 0) {
				rl = new ArrayList<BmasterRepository>();
				for (Long repoId : cso.getUsedByRepos().keySet()) {
					MasterRepositoryObject repoObj = rf_.getMasterRepository(repoId, bs);
					rl.add(repoObj.getMasterRepository());
				}
			}
			bcs = pf_.startUpdatesForModifiedCodes(bcs, getModifiedCodes(cso), rl, bs);
		}
	}

	/**
	 * Top-level details are level 1 and each child is one deeper, so the tree A, A.B, A.B.C gives
	 * 3. An empty tree gives 0.
	 */
	private int getMaxLevelNum(OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
		int retVal = 0;

		HashMap<String, Long> detailToLevelMap = new HashMap<String, Long>();
		calChildrenLevels("", (long) 1, detailToLevelMap, curCodeSetDetailMap);

		if (detailToLevelMap != null && detailToLevelMap.values() != null && detailToLevelMap.values().size() > 0) {
			List<Long> levels = new ArrayList<Long>(detailToLevelMap.values());
			// The sort is descending, so the first element is the deepest level.
			Collections.sort(levels, new Comparator<Long>() {
				@Override
				public int compare(Long o1, Long o2) {
					return -1 * o1.compareTo(o2);
				}
			});
			retVal = levels.get(0).intValue();
		}
		return retVal;
	}

	private void calChildrenLevels(String parentCode, Long parentLevelNum, HashMap<String, Long> detailToLevelMap, OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(curCodeSetDetailMap, parentCode);
		for (BcodeSetDetail bcsd : childList){
			calChildrenLevels(bcsd.getCode(), (parentLevelNum == null) ? 1 : parentLevelNum+1, detailToLevelMap, curCodeSetDetailMap);
			detailToLevelMap.put(bcsd.getCode(), (parentLevelNum == null) ? 1 : parentLevelNum+1);
		}
	}

	/**
	 * Maps each original code to its new code. Deleted details map to the "|D|E|L|" marker under
	 * their latest code. Details with no original entry, or an empty original code, are left out.
	 */
	private HashMap<String, String> getModifiedCodes(CodeSetChangeObject cso) {
		HashMap<String, String> returnMap = new HashMap<String, String>();
		OrderedHashMap<Long, BcodeSetDetail> delMap = cso.getDeletedHierIdToDetailMap();
		OrderedHashMap<Long, BcodeSetDetail> mm = cso.getChangedHierIdToDetailMap();
		OrderedHashMap<Long, BcodeSetDetail> modMap = new OrderedHashMap<Long, BcodeSetDetail>();
		// This is a copy, so removing deleted ids below leaves the change object's own map
		// untouched.
		modMap.putAll(mm);
		OrderedHashMap<Long, BcodeSetDetail> origMap = cso.getOrigHierIdToDetailMap();
		BcodeSetDetail changedCode = null;

		for (BcodeSetDetail detail : delMap.values()) {
			// A detail that was both renamed and deleted is reported only as deleted, under its
			// renamed code.
			changedCode = modMap.remove(detail.getCodeSetDetailId());

			if (changedCode != null)
				detail.setCode(changedCode.getCode());

			//Indication that this code was deleted
			returnMap.put(detail.getCode(), "|D|E|L|");
		}

		for (Long csdId : modMap.keySet()) {
			changedCode = modMap.get(csdId);
			//Go to the original and see if the code has been changed
			BcodeSetDetail codeDetail = origMap.get(csdId);
			String origCode = null;
			if (codeDetail != null)
				origCode = codeDetail.getCode();
			//If the code is not null and the original code doesn't equal the new code, then add to the list
			if (origCode != null && !"".equals(origCode)) {
				String newVal = changedCode.getCode();
				if (!origCode.equals(newVal))
					returnMap.put(origCode, newVal);
			}
		}
		return returnMap;
	}

	/**
	 * Copies the subtree under oldParentCode in srcCSO into cso beneath newParentCode. Each copy
	 * gets a fresh id from getNextId, and destCSDCodeToSrcCSDObjMap records the source detail for
	 * each new code.
	 */
	private void duplicateChildNodes(String oldParentCode, String newParentCode, CodeSetChangeObject cso, CodeSetChangeObject srcCSO, HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap) {
		BcodeSet bcs = cso.getCodeSet();

		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(srcCSO.getHierTreeDetailMap(), oldParentCode);
		for (BcodeSetDetail bcsd : childList){
			String oldCurCode = bcsd.getCode();
			Pattern p = Pattern.compile(bcs.getDelimiter(), Pattern.LITERAL);
			String[] ka = p.split(oldCurCode);
			String ckey = ka[ka.length - 1];
			String newCurCode = newParentCode + bcs.getDelimiter() + ckey;

			BcodeSetDetail newbcsd = new BcodeSetDetail();
			newbcsd.setBcodeSet(bcsd.getBcodeSet());
			newbcsd.setCode(newCurCode);
			// The id is drawn against the ids already in the changed map so copies made in the
			// same pass do not collide.
			int newParentDetailCodeId = getNextId(cso.getChangedHierIdToDetailMap().keySet());

			newbcsd.setCodeSetDetailId((long) newParentDetailCodeId);
			newbcsd.setDescription(bcsd.getDescription());
			newbcsd.setAllLanguages(bcsd.getAllLanguages());
			newbcsd.setIsActiveInd(bcsd.getIsActiveInd());
			newbcsd.setNavigationElementInd(bcsd.getNavigationElementInd());
			newbcsd.setOwner(bcsd.getOwner());
			newbcsd.setParentCode(newParentCode);
			newbcsd.setUserGroupInd(bcsd.getUserGroupInd());
			newbcsd.setSequenceNum(bcsd.getSequenceNum());

			cso.getHierTreeDetailMap().put(newCurCode, newbcsd);
			cso.getChangedHierIdToDetailMap().put(newbcsd.getCodeSetDetailId(), newbcsd);
			destCSDCodeToSrcCSDObjMap.put(newCurCode, bcsd);
			duplicateChildNodes(oldCurCode, newCurCode, cso, srcCSO, destCSDCodeToSrcCSDObjMap);
		}
	}

	/**
	 * Returns a random value of zero or below that is not already a key in oldIdSet, retrying
	 * until it finds one. Integer.MIN_VALUE stays negative after negation.
	 */
	private int getNextId(Set oldIdSet) {
		int newId = random.nextInt(); 
		if (newId > 0) newId = newId * -1;
		// The set holds Long keys, so the int is widened to long first; a boxed Integer would
		// never match.
		if (oldIdSet != null && oldIdSet.contains((long) newId))
			return getNextId(oldIdSet);
		else
			return newId;
	}
	
	/**
	 * Existing properties are matched by name and reuse their id. Unmatched ones get a null id so
	 * they are stored as new. Throws ObjNotFoundException when the code set does not exist.
	 */
	public void updateCodeSetPropertyList(long codesetId, List<PropertyDTO> propertyList,
			Bsession bs) throws Exception {
		//Get the code set object by bcodeSetId
		BcodeSet bObj = pf_.getCodeSet(codesetId, bs);
		if (bObj == null){
			throw new ObjNotFoundException("Codeset",codesetId);
		}
		
		List<Bproperty> bpropList = new ArrayList<Bproperty>();
		
		//Get list of bproperty from the PropertyDTO
		if (propertyList != null && !propertyList.isEmpty()) {
			for (PropertyDTO curPropDTO : propertyList) {
				Bproperty bProp = new Bproperty();
				DtoCopyUtil.copyObj(curPropDTO, bProp, "BcodeSet", bs);
				bpropList.add(bProp);
			}			
		}
		
		//Check if the properties already exists in DB by property names
		HashMap<String, Bproperty> oldPropHash = new HashMap<String, Bproperty>();
		List<Bproperty> oldPropList = propf_.getPropertyList("BcodeSet", bObj.getCodeSetId(), bs);
		if (oldPropList != null && oldPropList.size() > 0) {
			for (Bproperty prop : oldPropList) {
				// If several stored properties share a name, the last one read supplies the id.
				oldPropHash.put(prop.getPropertyName(), prop);
			}
		}
		for (Bproperty prop : bpropList) {
			Bproperty oldProp = oldPropHash.get(prop.getPropertyName());
			if (oldProp != null)
				prop.setPropertyId(oldProp.getPropertyId());
			else
				prop.setPropertyId(null);
		}
		
		//From ProfileFacade insert bcodeset property
		pf_.updateCodeSetProperties(false, bObj, bpropList, bs);
	}
}
