package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.CodeSetDTO;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdaamSequence;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.webapps.webcm.config.delegate.CustomCatAttrMgrUIObj;
import com.mitevan.epim.webapps.webcm.config.delegate.CustomDynAssocAttrMapObj;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeSetUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private PropertyFacade propf_ = PropertyFacade.getInstance();

	/**
	 * Builds and stores a brand-new code set from the DTO. The name, a non-zero existing type id
	 * and a valid path code are required. Path code 2 also needs a delimiter, and a hierarchy type
	 * needs a level count. On success the stored id is written back into the DTO.
	 */
	public void createCodeSet(CodeSetDTO newCodeSet, Bsession bs)
			throws Exception {
		BcodeSet bObj = null;

		if (newCodeSet == null || newCodeSet.getName() == null
				|| newCodeSet.getName().length() == 0) {
			throw new ObjRequiredException("CodeSet name");
		} else {
			boolean isNew = false;
			// Clearing the client's ids before the copy makes the code set, its properties and its
			// details all go in as new rows rather than updates.
			newCodeSet.setCodeSetId(null);
			bObj = new BcodeSet();
			isNew = true;
			// also need to reset property and codeSetDetail's id to null in case
			// the client does not.
			if (newCodeSet.getPropertyList() != null) {
				for (PropertyDTO obj : newCodeSet.getPropertyList())
					obj.setPropertyId(null);
			}

			if (newCodeSet.getCodeSetDetailList() != null) {
				for (CodeSetDetailDTO obj : newCodeSet.getCodeSetDetailList())
					obj.setCodeSetDetailId(null);
			}

			DtoCopyUtil.copyObj(newCodeSet, bObj, bs);

			BcodeSetType codeSetType = null;

			if (newCodeSet.getCodeSetTypeId() == null
					|| newCodeSet.getCodeSetTypeId().intValue() == 0) {
				throw new ObjRequiredException("Codeset type");
			} else {
				codeSetType = pf_.getCodeSetType(newCodeSet.getCodeSetTypeId(),
						bs);
				if (codeSetType == null)
					throw new ObjNotFoundException("Codeset type",
							newCodeSet.getCodeSetTypeId());
				bObj.setBcodeSetType(codeSetType);
				// The default of 2 is applied before the validity check, so a missing path code
				// passes that check and then falls under the delimiter rule below.
				if (bObj.getPathCode() == null)
					bObj.setPathCode(2L);
				if (!EPIMConstants.getCodeSetPathCodeSet().contains(
						bObj.getPathCode()))
					throw new InvalidParamException("pathCode '"
							+ bObj.getPathCode() + "' is not valid");

				if (bObj.getPathCode().intValue() == 2
						&& bObj.getDelimiter() == null)
					throw new ObjRequiredException("Delimiter");
				// Levels sent by the client win, and numLevels is reset to their count. Otherwise
				// numLevels levels are generated. For example, 3 gives ids 0, -1 and -2, level
				// numbers 1 to 3, and names L1, L2 and L3.
				if (bObj.getBcodeSetLevels() == null
						|| bObj.getBcodeSetLevels().size() == 0) {
					if (newCodeSet.getNumLevels() != null
							&& newCodeSet.getNumLevels().intValue() != 0) {
						Set<BcodeSetLevel> codeSetLevelSet = new HashSet<BcodeSetLevel>();
						bObj.setBcodeSetLevels(codeSetLevelSet);
						for (int i = 0; i < newCodeSet.getNumLevels().intValue(); i++) {
							BcodeSetLevel level = new BcodeSetLevel();
							level.setCodeSetLevelId((0l - i));
							level.setLevelNum((long) i + 1);
							level.setLevelName("L"
									+ level.getLevelNum().toString());
							codeSetLevelSet.add(level);
						}
					}
				} else {
					bObj.setNumLevels((long) bObj.getBcodeSetLevels().size());
				}

				// This runs after numLevels may have been derived from the level list above, so a
				// hierarchy type passes if either levels or a count were given.
				if (bObj.getBcodeSetType().getHierarchyInd().intValue() != 0
						&& (bObj.getNumLevels() == null || bObj.getNumLevels().intValue() == 0)) {
					throw new InvalidParamException(
							"Number of code set level need to be specified for Hierarchy type code set.");
				}
				ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = null;
				if (isNew)
					codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
				else
					propf_.getCustomPropertyRuleObjectList("BcodeSet",
							newCodeSet.getCodeSetId(), true, true, bs);

				// Build detailCodeIdToCodeSetPropertyValueListMap
				HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
				if (newCodeSet.getCodeSetDetailList() == null) {
					// No property value in code set detail.
				} else {
					HashMap<String, Bproperty> propKeyIdHash = new HashMap<String, Bproperty>();
					if (bObj.getBproperties() != null) {
						for (Bproperty prop : bObj.getBproperties()) {
							propKeyIdHash.put(prop.getPropertyName(), prop);
						}
					}
					// Detail property values are only built when the code set itself defines
					// properties. A key that names no code set property throws
					// ObjNotFoundException.
					if (propKeyIdHash.size() > 0) {
						for (CodeSetDetailDTO detail : newCodeSet
								.getCodeSetDetailList()) {
							if (detail.getPropertyMap() != null
									&& detail.getPropertyMap().size() > 0) {
								ArrayList<BpropertyValue> valueList = new ArrayList<BpropertyValue>();
								detailCodeIdToCodeSetPropertyValueListMap.put(
										detail.getCodeSetDetailId().toString(),
										valueList);
								// Create BpropertyValue for each PropertyValue
								// objects
								for (Map.Entry<String, String> keyValue : detail
										.getPropertyMap().entrySet()) {
									BpropertyValue propValue = new BpropertyValue();
									propValue.setPropertyValue(keyValue
											.getValue());
									propValue.setObjectType("BcodeSetDetail");
									propValue.setObjectId(detail
											.getCodeSetDetailId());
									Bproperty prop = propKeyIdHash
											.get(keyValue.getKey());
									if (prop == null) {
										throw new ObjNotFoundException(
												"Property", "key",
												keyValue.getKey());
									}
									// Reference the property by its id only.
									Bproperty newProp = new Bproperty();
									newProp.setPropertyId(prop.getPropertyId());
									propValue.setBproperty(newProp);
									valueList.add(propValue);
								}
							}
						}
					}
				}

				// Build detailCodeToDetailPropAndRuleInfoListMap
				HashMap<String, BcodeSetDetail> detailCodeToDetailObjMap = new HashMap<String, BcodeSetDetail>();
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
				detailCodePropAndRuleInfoList
						.add(new ArrayList<CustomPropertyRuleObject>());
				HashMap<String, ArrayList<ArrayList<?>>> detailCodeToDetailPropAndRuleInfoListMap = new HashMap<String, ArrayList<ArrayList<?>>>();
				Long csdId = null;
				// Entries are keyed by detail code, so a later detail with the same code replaces
				// an earlier one in these maps.
				for (BcodeSetDetail bcsd : bObj.getBcodeSetDetails()) {
					csdId = bcsd.getCodeSetDetailId();
					detailCodeToDetailObjMap.put(bcsd.getCode(), bcsd);
					ArrayList<Bproperty> curPropList = new ArrayList<Bproperty>();
					ArrayList<CustomPropertyRuleObject> curRuleList = null;
					if (!isNew && csdId != null) {
						List<Bproperty> propertyObjList = propf_
								.getPropertyList("BcodeSetDetail", csdId, bs);
						if (propertyObjList != null
								&& propertyObjList.size() > 0) {
							List<BpropertyValue> propertyValObjList = propf_
									.getPropertyValueList(propertyObjList,
											"BcodeSetDetail", bs);
							ArrayList<BpropertyValue> tmpPropValList = null;
							for (Bproperty bp : propertyObjList) {
								tmpPropValList = new ArrayList<BpropertyValue>();
								if (propertyValObjList != null
										&& propertyValObjList.size() > 0) {
									for (BpropertyValue bpv : propertyValObjList) {
										// Ids are compared with longValue() because == on two Long
										// objects compares references, not values.
										if (bpv.getBproperty().getPropertyId()
												.longValue() == bp
												.getPropertyId().longValue()) {
											tmpPropValList.add(bpv);
										}
									}
								}
								// Each property carries only the values that belong to it, which
								// may be an empty set.
								bp.setBpropertyValues(new HashSet<BpropertyValue>(
										tmpPropValList));
								curPropList.add(bp);
							}
						}
						curRuleList = PropertyFacade
								.getInstance()
								.getCustomPropertyRuleObjectList(
										"BcodeSetDetail", csdId, true, true, bs);
						if (curRuleList != null && curRuleList.size() > 0)
							detailCodePropAndRuleInfoList.add(curRuleList);
						else
							detailCodePropAndRuleInfoList
									.add(new ArrayList<CustomPropertyRuleObject>());
					} else {
						// new code set detail.
						curPropList = new ArrayList<Bproperty>();
						detailCodePropAndRuleInfoList.add(curRuleList);
						curRuleList = new ArrayList<CustomPropertyRuleObject>();
						detailCodePropAndRuleInfoList.add(curRuleList);
					}
					detailCodeToDetailPropAndRuleInfoListMap.put(bcsd.getCode(),
							detailCodePropAndRuleInfoList);
				}

				bObj = pf_.storeTaxonomySubSet(bObj, bObj.getBcodeSetLevels(),
						bObj.getBproperties(), codeSetCustomPropertyRuleList,
						detailCodeIdToCodeSetPropertyValueListMap,
						detailCodeToDetailObjMap,
						detailCodeToDetailPropAndRuleInfoListMap, bs);

				newCodeSet.setCodeSetId(bObj.getCodeSetId());
			}
		}
	}

	/**
	 * Returns exactly maxLevelNum levels. Growing keeps the old levels and appends new ones
	 * numbered on from the last level. For example, old level numbers 1 and 2 with a max of 4 add
	 * levels "3" and "4". Shrinking keeps the first maxLevelNum levels. When the counts match, the
	 * same list instance is returned, which is null for a null list and a max of 0.
	 */
	private static ArrayList<BcodeSetLevel> getUpdatedLevelList(
			ArrayList<BcodeSetLevel> oldLevelList, int maxLevelNum) {
		ArrayList<BcodeSetLevel> retVal = new ArrayList<BcodeSetLevel>();
		int oldLevelNum = oldLevelList == null ? 0 : oldLevelList.size();
		BcodeSetLevel lastLevel = oldLevelList == null
				|| oldLevelList.size() == 0 ? null : oldLevelList
				.get(oldLevelList.size() - 1);
		if (maxLevelNum == oldLevelNum) {
			retVal = oldLevelList;
		} else if (maxLevelNum > oldLevelNum) {
			if (oldLevelNum > 0)
				retVal.addAll(oldLevelList);
			for (int i = oldLevelNum; i < maxLevelNum; i++) {
				// Create new levels
				BcodeSetLevel newLevel = new BcodeSetLevel();
				// The id is the negated current time, so these ids are always negative.
				newLevel.setCodeSetLevelId(-(System.currentTimeMillis()));
				long levelNum = lastLevel == null ? 1 : (lastLevel
						.getLevelNum() + 1);
				newLevel.setLevelName((new Long(levelNum)).toString());
				newLevel.setLevelNum(levelNum);
				retVal.add(newLevel);
				lastLevel = newLevel;
			}
		} else if (oldLevelList != null) {
			for (int i = 0; i < maxLevelNum; i++) {
				retVal.add(oldLevelList.get(i));
			}

		}
		return retVal;
	}

	private Collection<CustomDynAssocAttrMapObj> getDynAssocAttrMapListForCodeSetDetail(
			String detailCode, CustomCatAttrMgrUIObj customCatAttrMgrUIObj,
			Bsession bs) throws Exception {
		// An empty code or "-1" means no detail is selected, so there are no mappings.
		if (detailCode == null || detailCode.equals("")
				|| detailCode.equals("-1")) {
			return new ArrayList<CustomDynAssocAttrMapObj>();
		}
		HashMap<String, CustomDynAssocAttrMapObj> mappingMap = null;
		mappingMap = customCatAttrMgrUIObj.getMappingMap(detailCode);
		customCatAttrMgrUIObj.getDaamSeqList(detailCode);
		if (mappingMap == null || mappingMap.size() <= 0) {
			return new ArrayList<CustomDynAssocAttrMapObj>();
		} else {
			CustomDynAssocAttrMapObj customDynAssocAttrMapObj = null;
			Iterator<CustomDynAssocAttrMapObj> iterator = mappingMap.values()
					.iterator();
			Long dynAssocAttrMapId = null;
			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynCodeSetSubsetMap = null;
			boolean loadSubsetFlag = false;
			while (iterator.hasNext()) {
				customDynAssocAttrMapObj = iterator.next();
				dynAssocAttrMapId = customDynAssocAttrMapObj
						.getDynAssocAttrMapObj().getDynAssocAttrMapId();
				// A null or non-positive id marks a mapping that has not been stored yet. It has
				// no subsets to load.
				if (dynAssocAttrMapId == null || dynAssocAttrMapId <= 0) {
					// This is a new mapped attribute.
					continue;
				}
				// Stops at the first stored mapping whose subset values are not loaded yet. A
				// single fetch below returns the subsets for the whole dynamic association and
				// this detail.
				if (customDynAssocAttrMapObj.getSubsetCodeSetObj() != null
						&& !customDynAssocAttrMapObj.getSubsetCodeSetValsLoadedFlag()) {
					loadSubsetFlag = true;
					break;
				}
			}

			if (loadSubsetFlag && customDynAssocAttrMapObj != null) {
				dynCodeSetSubsetMap = pf_.getDynCodeSetSubset(
						((CustomDynAssocAttrMapObj) customDynAssocAttrMapObj)
								.getDynAssocAttrMapObj().getBdynAssoc()
								.getDynAssocId(), detailCode, bs);

				BdynAssocAttrMap dynAssocAttrMapObj = null;
				if (dynCodeSetSubsetMap == null || dynCodeSetSubsetMap.size() <= 0) {
					// No dynamic code set subsets available for given code set
					// detail and target attribute
				} else {
					Iterator<BdynAssocAttrMap> dynAssocAttrMapIterator = dynCodeSetSubsetMap
							.keySet().iterator();
					ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = null;
					while (dynAssocAttrMapIterator.hasNext()) {
						dynAssocAttrMapObj = dynAssocAttrMapIterator.next();
						// mappingMap is keyed by format attribute id as a string.
						customDynAssocAttrMapObj = mappingMap
								.get(dynAssocAttrMapObj.getBformatAttr()
										.getFormatAttrId().toString());

						// Mappings whose subset values are already loaded are left unchanged.
						if (customDynAssocAttrMapObj != null && !customDynAssocAttrMapObj.getSubsetCodeSetValsLoadedFlag()) {
							dynCodeSetSubsetList = (ArrayList) dynCodeSetSubsetMap
									.get(dynAssocAttrMapObj);
							customDynAssocAttrMapObj
									.initSubsetCodeSetValsHashMap(dynCodeSetSubsetList);
						}
					}
				}
			}
			// Returns the values view of mappingMap, which includes new, unsaved mappings.
			return mappingMap.values();
		}
	}

	/**
	 * Returns the mappings of each ancestor detail, keyed by ancestor code. The parent list ends
	 * with the selected detail itself, so fewer than two entries means there are no ancestors.
	 */
	private HashMap<String, Collection<CustomDynAssocAttrMapObj>> getInheritedDynAssocAttrMapHashMap(
			String detailCode, CustomCatAttrMgrUIObj customCatAttrMgrUIObj,
			Bsession bs) throws Exception {
		List<BcodeSetDetail> parentDetailCodeList = null;

		if (customCatAttrMgrUIObj.getDynAssocObj().getInheritInd().intValue() == 0) {
			// Nothing to inherit.
			return new HashMap<String, Collection<CustomDynAssocAttrMapObj>>();
		} else {
			parentDetailCodeList = customCatAttrMgrUIObj.getCurCodeSetDetailParentList();
			if (parentDetailCodeList == null || parentDetailCodeList.size() <= 1) {
				// Nothing to inherit
				return new HashMap<String, Collection<CustomDynAssocAttrMapObj>>();
			} else {
				Collection<CustomDynAssocAttrMapObj> mappingList = null;
				ArrayList<String> parentCodeList = new ArrayList<String>();
				HashMap<String, Collection<CustomDynAssocAttrMapObj>> inheritedMappingMap = new HashMap<String, Collection<CustomDynAssocAttrMapObj>>();
				BcodeSetDetail detail = null;
				// The last one is the requested/selected one in the parent list
				for (int i = 0; i < parentDetailCodeList.size() - 1; i++)
				{
					detail = parentDetailCodeList.get(i);
					parentCodeList.add(detail.getCode());
					mappingList = getDynAssocAttrMapListForCodeSetDetail(
							detail.getCode(),
							customCatAttrMgrUIObj, bs);
					// Every ancestor code gets an entry, even one with no mappings.
					if (mappingList == null) {
						mappingList = new ArrayList<CustomDynAssocAttrMapObj>();
					}
					inheritedMappingMap.put(detail.getCode(), mappingList);
				}

				HashMap<String, Object> inheritedDynAssocMap = new HashMap<String, Object>();
				inheritedDynAssocMap.put("parentCodeList", parentCodeList);
				inheritedDynAssocMap.put("inheritedDynAssocAttrMapHashMap",
						inheritedMappingMap);

				return inheritedMappingMap;
			}
		}
	}

	/**
	 * Orders mappings by the stored sequence, matching the sequence's format attribute id to the
	 * DTO's attributeId. For example, a sequence of 7 and 3 over mappings 3, 5 and 7 gives 7, 3,
	 * 5. Mappings missing from the sequence come last, in HashMap iteration order, which is
	 * unspecified. Without a sequence, the mappings are sorted by name. Empty or null input
	 * returns null, not an empty list.
	 */
	private ArrayList<DynAssocAttrMapDTO> orderMappingList(
			List<BdaamSequence> daamSeqList,
			ArrayList<DynAssocAttrMapDTO> dynAssocAttrMapList) {
		ArrayList<DynAssocAttrMapDTO> mappingList = new ArrayList<DynAssocAttrMapDTO>();
		if (dynAssocAttrMapList == null || dynAssocAttrMapList.size() == 0) {
			return null;
		}
		if (daamSeqList == null || daamSeqList.size() <= 0) {
			mappingList.addAll(dynAssocAttrMapList);
			Collections.sort(mappingList,
					new CustomDynAssocAttrMapNameComparator(true));
		} else {
			HashMap<Long, DynAssocAttrMapDTO> dynAssocAttrMapHash = new HashMap<Long, DynAssocAttrMapDTO>();
			for (DynAssocAttrMapDTO dynAssocAttrMap : dynAssocAttrMapList) {
				// If two mappings share an attribute id, the later one replaces the earlier one
				// here.
				dynAssocAttrMapHash.put(dynAssocAttrMap.getAttributeId(),
						dynAssocAttrMap);
			}
			BdaamSequence daamSeq = null;
			Long fmtAttrId = null;
			DynAssocAttrMapDTO dynAssocAttrMap = null;
			// Check the daamSeqList, if there are matching entries in dynAssocAttrMapHash, add them to mappingList
			// in the same order, and remember them in foundDynAttrSet.
			HashSet<Long> foundDynAttrSet = new HashSet<Long>();
			for (int i = 0; i < daamSeqList.size(); i++) {
				daamSeq = daamSeqList.get(i);
				fmtAttrId = daamSeq.getBdynAssocAttrMap().getBformatAttr()
						.getFormatAttrId();
				dynAssocAttrMap = dynAssocAttrMapHash.get(fmtAttrId);
				if (dynAssocAttrMap != null) {
					mappingList.add(dynAssocAttrMap);
					foundDynAttrSet.add(fmtAttrId);
				}
			}
			if (mappingList.size() == dynAssocAttrMapHash.size()) // All attributes have order
			{
			} else { // may have new entries. Add them to end of the list
				Iterator<Long> fmtAttrIdIterator = dynAssocAttrMapHash.keySet()
						.iterator();
				while (fmtAttrIdIterator.hasNext()) {
					fmtAttrId = fmtAttrIdIterator.next();
					if (!foundDynAttrSet.contains(fmtAttrId)) {
						// This is a new attribute.
						dynAssocAttrMap = dynAssocAttrMapHash.get(fmtAttrId);
						mappingList.add(dynAssocAttrMap);
					}
				}
			}
		}
		return mappingList;
	}

	/**
	 * Compares case-insensitively by mapping name, and descending order negates the result. Any
	 * exception while comparing yields 1 before the negation, so such pairs are not treated as
	 * equal.
	 */
	private class CustomDynAssocAttrMapNameComparator implements
			Comparator<Object> {
		private boolean isSortOrderAscending = true;

		public CustomDynAssocAttrMapNameComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			int retValue = 1;
			try {
				CustomDynAssocAttrMapObj customDynAssocAttrMapObj1 = ((CustomDynAssocAttrMapObj) obj1);
				CustomDynAssocAttrMapObj customDynAssocAttrMapObj2 = ((CustomDynAssocAttrMapObj) obj2);

				retValue = customDynAssocAttrMapObj1.getDynAssocAttrMapObj()
						.getName()
						.compareToIgnoreCase(
								customDynAssocAttrMapObj2
										.getDynAssocAttrMapObj().getName());
			} catch (Exception e) {
				retValue = 1;
			}

			if (!isSortOrderAscending)
				retValue = -retValue;

			return retValue;
		}
	}
}
