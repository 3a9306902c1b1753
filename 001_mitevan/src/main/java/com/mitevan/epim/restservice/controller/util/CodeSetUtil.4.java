package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.CodeSetDetailUpdateDTO;
import com.mitevan.epim.restservice.model.CodeSetUpdateDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Applies a batch of code set and code set detail changes through the profile and repository
 * facades.
 */
public class CodeSetUtil extends BaseUtil {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

	/**
	 * Validates the request, then applies each detail action in list order to one change object,
	 * so later actions see the tree as earlier ones left it.
	 */
	public void updateCodeSet(final Long codeSetId,
			final CodeSetUpdateDTO codeSetUpdate, final Bsession bs)
			throws Exception {
		if (codeSetUpdate == null) {
			throw new ObjRequiredException("CodeSetUpdateDTO");
		}
		if (codeSetUpdate.getCodeSet() == null
				&& (codeSetUpdate.getCodeSetDetailUpdateList() == null || codeSetUpdate
						.getCodeSetDetailUpdateList().size() == 0)) {
			throw new InvalidParamException("Call update codeset with null value");
		}

		// validate repoId in the list
		if (codeSetUpdate.getRepoIdList() != null) {
			// Every repository is checked before any change is made, so one unknown id rejects the
			// whole request.
			for (Long id : codeSetUpdate.getRepoIdList()) {
				MasterRepositoryObject repo = rf_.getMasterRepository(id, bs);
				if (repo == null) {
					throw new ObjNotFoundException("Repository", id);
				}
			}
		}
		// Maps a destination code to the detail it was copied from; entries follow the node when
		// it is moved, renamed or deleted later in the same request.
		HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap = new HashMap<>();
		final BcodeSet bcs = pf_.getCodeSet(codeSetId, bs, true, false);
		if (bcs == null) {
			throw new ObjNotFoundException("Codeset", codeSetId);
		}
		// Every split and join below uses the delimiter, and Pattern.compile would fail on null,
		// so a missing one defaults to ".".
		if (bcs.getDelimiter() == null) {
			bcs.setDelimiter(".");
		}

		CodeSetChangeObject cso = new CodeSetChangeObject(bcs);
		List<Bproperty> propertyList = pf_.getCodeSetProperties(codeSetId, bs);
		cso.setCodeSetPropertyList(propertyList);
		HashMap<String, Bproperty> oldPropHash = null;
		if (propertyList != null) {
			oldPropHash = new HashMap<String, Bproperty>();
			for (Bproperty prop : propertyList) {
				oldPropHash.put(prop.getPropertyName(), prop);
			}
		}
		if (codeSetUpdate.getCodeSet() != null) {
			if (codeSetUpdate.getCodeSet().getCodeSetTypeId() == null
					|| codeSetUpdate.getCodeSet().getCodeSetTypeId().intValue() == 0) {
				throw new ObjRequiredException("Codeset type");
			}
			BcodeSetType newCodeSetType = null;
			// A type change is allowed only to a type with the same hierarchyInd.
			if (codeSetUpdate.getCodeSet().getCodeSetTypeId()
					.intValue() != bcs.getBcodeSetType().getCodeSetTypeId()
							.intValue()) {
				newCodeSetType = pf_.getCodeSetType(
						codeSetUpdate.getCodeSet().getCodeSetTypeId(), bs);
				if (newCodeSetType == null) {
					throw new ObjNotFoundException("CodeSetType",
							codeSetUpdate.getCodeSet().getCodeSetTypeId());
				}
				if (newCodeSetType.getHierarchyInd().intValue() != bcs
						.getBcodeSetType().getHierarchyInd().intValue()) {
					throw new InvalidParamException(
							"CodeSetType can't be changed to "
									+ codeSetUpdate.getCodeSet()
											.getCodeSetTypeId()
									+ " since it has differnt hierarchyInd.");
				}
			}
			// pathCode can't change: null only when the stored one is null, otherwise equal to the
			// stored value.
			if (codeSetUpdate.getCodeSet().getPathCode() == null) {
				if (bcs.getPathCode() != null) {
					throw new InvalidParamException("pathCode '"
							+ bcs.getPathCode() + "' can't be changed");
				}
			} else {
				if (bcs.getPathCode() == null
						|| bcs.getPathCode()
								.intValue() != codeSetUpdate.getCodeSet()
										.getPathCode().intValue()) {
					throw new InvalidParamException("pathCode '"
							+ bcs.getPathCode() + "' can't be changed");
				}
			}

			// Copies the DTO fields onto the loaded code set, then sets the id from the path
			// again.
			DtoCopyUtil.copyObj(codeSetUpdate.getCodeSet(), bcs, bs);
			bcs.setCodeSetId(codeSetId);
			cso.setCodeSetPropertyList(bcs.getBproperties());
		}

		// New properties take the stored id of the stored property with the same name; unmatched
		// names keep whatever id they carry.
		if (oldPropHash != null && cso.getCodeSetPropertyList() != null
				&& !oldPropHash.isEmpty() && !propertyList.isEmpty()) {
			// populate the propId
			for (Bproperty prop : cso.getCodeSetPropertyList()) {
				Bproperty oldProp = oldPropHash.get(prop.getPropertyName());
				if (oldProp != null) {
					// populate the id
					prop.setPropertyId(oldProp.getPropertyId());
				}
			}
		}

		// map the code set properties by name
		HashMap<String, Bproperty> propKeyIdHash = new HashMap<>();
		// Filled only when the code set already had stored properties; with none, property values
		// in detail updates are skipped.
		if (cso.getCodeSetPropertyList() != null && !propertyList.isEmpty()) {
			for (Bproperty prop : cso.getCodeSetPropertyList()) {
				propKeyIdHash.put(prop.getPropertyName(), prop);
			}
		}
		if (codeSetUpdate.getRepoIdList() != null
				&& codeSetUpdate.getRepoIdList().size() != 0) {
			// Only the keys are used; every value stays null.
			OrderedHashMap<Long, String> toBeUpdatedRepoList = new OrderedHashMap<>();

			for (Long repoId : codeSetUpdate.getRepoIdList()) {
				toBeUpdatedRepoList.put(repoId, null);
			}
			cso.setUsedByRepos(toBeUpdatedRepoList);
		}
		OrderedHashMap<String, BcodeSetDetail> csdMap = pf_
				.getCodeSetDetailMap(codeSetId, false, bs);
		cso.setHierTreeDetailMap(csdMap);
		// Details as loaded, indexed by id; lookups below use it, so a detail is found by id even
		// after its code changes in the tree map.
		OrderedHashMap<Long, BcodeSetDetail> csdMapCopy = new OrderedHashMap<>();
		for (BcodeSetDetail csd : csdMap.values()) {
			csdMapCopy.put(csd.getCodeSetDetailId(), csd);
		}
		cso.setOrigHierIdToDetailMap(csdMapCopy);
		if (codeSetUpdate.getCodeSetDetailUpdateList() != null) {
			for (CodeSetDetailUpdateDTO updateObj : codeSetUpdate
					.getCodeSetDetailUpdateList()) {
				if (updateObj.getCodeSetDetail() == null) {
					throw new InvalidParamException("Code set detail is null in CodeSetDetailUpdateDTO.");
				}
				String op = updateObj.getAction();
				// A detail from another code set can only be copied, never moved, edited or
				// deleted here.
				if (updateObj.getSourceCodeSetId() != null
						&& updateObj.getSourceCodeSetId()
								.intValue() != codeSetId.intValue()) {
					if (!"copy".equalsIgnoreCase(op)) {
						throw new InvalidParamException(
								"Node can only be copied from a different codeset. Change action to 'copy'.");
					}
				}

				Long codeSetDetailId = updateObj.getCodeSetDetail()
						.getCodeSetDetailId();
				CodeSetDetailDTO detailDto = updateObj.getCodeSetDetail();
				// Null for an id not in the loaded set, such as a detail being added.
				BcodeSetDetail bcsd = cso.getOrigHierIdToDetailMap()
						.get(codeSetDetailId);
				String code = null;
				String parentCode = null;
				if (bcsd != null) {
					code = bcsd.getCode();
					parentCode = bcsd.getParentCode();
				}
				String hitMode = updateObj.getMode();
				// New details get a negative id built from the clock, and the value is recomputed
				// for each update item. The delete branch skips ids of zero or less.
				long autoId = -System.currentTimeMillis();
				if ("move".equalsIgnoreCase(op)) {
					if (bcsd == null) {
						throw new ObjNotFoundException("Codeset detail",
								codeSetDetailId);
					}
					String destinationCode = updateObj.getDestinationCode();
					if (destinationCode == null) {
						destinationCode = "";
					}
					if (destinationCode.length() != 0
							&& !cso.getHierTreeDetailMap()
									.containsKey(destinationCode)) {
						throw new InvalidParamException(
								"Destination node is invalid: "
										+ destinationCode);
					}
					// Reloaded for the change; code and parentCode still come from the loaded
					// index above.
					bcsd = pf_.getCodeSetDetail(codeSetDetailId, true, bs);
					String destParentCode = null;
					String newCurCode = null;
					if (hitMode == null || hitMode.length() == 0
							|| "Over".equalsIgnoreCase(hitMode)) {
						// The delimiter is matched literally, so "." splits only on dots. Example:
						// code "A.B.C" gives last segment "C"; moving it over "X" makes "X.C", and
						// over the root ("") makes "C".
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(code);
						String ckey = ka[ka.length - 1];
						destParentCode = destinationCode;
						if (destParentCode.length() == 0) {
							newCurCode = ckey;
						} else {
							newCurCode = destParentCode + bcs.getDelimiter()
									+ ckey;
						}
						// populate change to all children
						populateToChildren(code, newCurCode, cso,
								destCSDCodeToSrcCSDObjMap);
					} else if ("Before".equalsIgnoreCase(hitMode)
							|| "After".equalsIgnoreCase(hitMode)) {
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(destinationCode);
						String ckey = ka[ka.length - 1];
						// For Before/After the destination is a sibling, so the new parent is the
						// destination minus its last segment and one delimiter. Example: "A.B.D"
						// with "." keeps 5 - 1 - 1 = 3 characters, "A.B"; a top-level destination
						// "D" gives "".
						destParentCode = (destinationCode.equals(ckey)
								? ""
								: destinationCode.substring(0,
										destinationCode.length() - ckey.length()
												- bcs.getDelimiter().length()));
						ka = p.split(code);
						ckey = ka[ka.length - 1];
						newCurCode = ("".equals(destParentCode)
								? ckey
								: destParentCode + bcs.getDelimiter() + ckey);
						// Moving within the same parent keeps the code, so children need no
						// rename; only the sibling order changes.
						if (!destParentCode.equals(parentCode)) {
							// populate change to all children
							populateToChildren(code, newCurCode, cso,
									destCSDCodeToSrcCSDObjMap);
						}
					} else {
						throw new InvalidParamException("Unknow mode " + hitMode);
					}
					bcsd.setParentCode(destParentCode);
					bcsd.setCode(newCurCode);
					// Rekey the tree map so later items in the request find the node under its new
					// code.
					cso.getHierTreeDetailMap().remove(code);
					cso.getHierTreeDetailMap().put(newCurCode, bcsd);
					cso.getChangedHierIdToDetailMap().put(codeSetDetailId,
							bcsd);
					// move the key in destCSDCodeToSrcCSDObjMap
					if (destCSDCodeToSrcCSDObjMap.get(code) != null) { // src is found
						BcodeSetDetail srcObj = destCSDCodeToSrcCSDObjMap
								.remove(code);
						destCSDCodeToSrcCSDObjMap.put(newCurCode, srcObj);
					}
					// Runs after the rekey so the node is placed among its new siblings.
					reorderAmongSiblings(destParentCode, newCurCode,
							destinationCode, hitMode, cso);

				} else if ("copy".equalsIgnoreCase(op)) {
					// no need to delete anything, just add exist one to the
					// destination
					String destinationCode = updateObj.getDestinationCode();
					if (destinationCode == null) {
						destinationCode = "";
					}

					if (destinationCode.length() != 0
							&& !cso.getHierTreeDetailMap()
									.containsKey(destinationCode)) {
						throw new InvalidParamException(
								"Destination node is invalid: "
										+ destinationCode);
					}
					bcsd = pf_.getCodeSetDetail(codeSetDetailId, true, bs);
					if (bcsd == null) {
						throw new ObjNotFoundException("Codeset detail",
								codeSetDetailId);
					}
					code = bcsd.getCode();
					parentCode = bcsd.getParentCode();
					String destParentCode = null;
					// The source tree defaults to this code set and is replaced when the detail
					// comes from another one.
					CodeSetChangeObject srcCSDObj = cso;
					if (updateObj.getSourceCodeSetId() != null
							&& updateObj.getSourceCodeSetId()
									.intValue() != codeSetId.intValue()) {
						BcodeSet srcCodeSet = pf_.getCodeSet(
								updateObj.getSourceCodeSetId(), bs, true,
								false);
						if (srcCodeSet == null) {
							throw new ObjNotFoundException("Source Codeset",
									updateObj.getSourceCodeSetId());
						}
						srcCSDObj = new CodeSetChangeObject(srcCodeSet);
						OrderedHashMap<String, BcodeSetDetail> srcCsdMap = pf_
								.getCodeSetDetailMap(
										updateObj.getSourceCodeSetId(), false,
										bs);
						srcCSDObj.setHierTreeDetailMap(srcCsdMap);
					}
					String newCurCode = null;
					BcodeSetDetail newbcsd = new BcodeSetDetail();
					newbcsd.setBcodeSet(bcsd.getBcodeSet());
					int newParentDetailCodeId = this.getNextId(null);
					newbcsd.setCodeSetDetailId((long) newParentDetailCodeId);
					newbcsd.setDescription(bcsd.getDescription());
					newbcsd.setAllLanguages(bcsd.getAllLanguages());
					newbcsd.setIsActiveInd(bcsd.getIsActiveInd());
					newbcsd.setNavigationElementInd(
							bcsd.getNavigationElementInd());
					newbcsd.setOwner(bcsd.getOwner());
					newbcsd.setUserGroupInd(bcsd.getUserGroupInd());
					newbcsd.setSequenceNum(bcsd.getSequenceNum());

					if (hitMode == null || hitMode.length() == 0
							|| "Over".equalsIgnoreCase(hitMode)) {
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(code);
						String ckey = ka[ka.length - 1];
						destParentCode = destinationCode;
						if (destParentCode.length() == 0) {
							newCurCode = ckey;
						} else {
							newCurCode = destParentCode + bcs.getDelimiter() + ckey;
						}
						// A copy never overwrites an existing node at the target code.
						if (cso.getHierTreeDetailMap()
								.containsKey(newCurCode)) {
							throw new InvalidParamException(
									"Code set detail node " + newCurCode
											+ " already exist");
						}
						duplicateChildNodes(code, newCurCode, cso, srcCSDObj,
								destCSDCodeToSrcCSDObjMap);
					} else if ("Before".equalsIgnoreCase(hitMode)
							|| "After".equalsIgnoreCase(hitMode)) {
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(destinationCode);
						String ckey = ka[ka.length - 1];
						destParentCode = (destinationCode.equals(ckey)
								? ""
								: destinationCode.substring(0,
										destinationCode.length() - ckey.length()
												- bcs.getDelimiter().length()));
						ka = p.split(code);
						ckey = ka[ka.length - 1];
						newCurCode = ("".equals(destParentCode)
								? ckey
								: destParentCode + bcs.getDelimiter() + ckey);
						if (cso.getHierTreeDetailMap()
								.containsKey(newCurCode)) {
							throw new InvalidParamException(
									"Code set detail node " + newCurCode
											+ " already exist");
						}
						duplicateChildNodes(code, newCurCode, cso, srcCSDObj,
								destCSDCodeToSrcCSDObjMap);
					} else {
						throw new InvalidParamException("Unknow mode " + hitMode);
					}
					newbcsd.setCode(newCurCode);
					newbcsd.setParentCode(destParentCode);
					cso.getHierTreeDetailMap().remove(code);
					cso.getHierTreeDetailMap().put(newCurCode, newbcsd);
					cso.getChangedHierIdToDetailMap().put(
							newbcsd.getCodeSetDetailId(), newbcsd);
					destCSDCodeToSrcCSDObjMap.put(newCurCode, bcsd);
					// Copies only the first value of each source property, attached by name to
					// this code set's property; a name this code set lacks aborts the request.
					if (propKeyIdHash.size() > 0 && bcsd.getBproperties() != null
							&& bcsd.getBproperties().size() > 0) {
						ArrayList<BpropertyValue> valueList = new ArrayList<BpropertyValue>();
						cso.getDetailCodeIdToCodeSetPropertyValueListMap().put(
								newbcsd.getCodeSetDetailId().toString(),
								valueList);
						for (Bproperty srcProp : bcsd.getBproperties()) {
							if (srcProp.getBpropertyValues() != null
									&& srcProp.getBpropertyValues()
											.size() != 0) {
								BpropertyValue srcValue = srcProp
										.getBpropertyValues().iterator().next();
								BpropertyValue propValue = new BpropertyValue();
								propValue.setPropertyValue(
										srcValue.getPropertyValue());
								propValue.setObjectType("BcodeSetDetail");
								propValue.setObjectId(
										newbcsd.getCodeSetDetailId());
								Bproperty prop = propKeyIdHash
										.get(srcProp.getPropertyName());
								if (prop == null) {
									throw new ObjNotFoundException("Property",
											"key", srcProp.getPropertyName());
								}
								propValue.setBproperty(prop);
								valueList.add(propValue);
							}
						}
					}
					reorderAmongSiblings(destParentCode, newCurCode,
							destinationCode, hitMode, cso);

				} else if ("delete".equalsIgnoreCase(op)) {
					// delete the children
					if (codeSetDetailId == null || codeSetDetailId.intValue() <= 0) {
						// ignore
					} else {
						if (bcsd == null) {
							throw new ObjNotFoundException("Codeset detail",
									codeSetDetailId);
						}
						calDeleteChildren(code, cso,
								destCSDCodeToSrcCSDObjMap);
						cso.getHierTreeDetailMap().remove(code);
						cso.getDeletedHierIdToDetailMap().put(
								bcsd.getCodeSetDetailId(), bcsd);
						// Deletes go to the facade at once, before storeCodeSetObj, and each call
						// passes every detail deleted so far in this request, not just this one.
						pf_.deleteCodeSetDetails(bcs,
								new ArrayList<BcodeSetDetail>(cso
										.getDeletedHierIdToDetailMap()
										.values()),
								bs);
						destCSDCodeToSrcCSDObjMap.remove(code);
					}
				} else if ("add".equalsIgnoreCase(op)
						|| "edit".equalsIgnoreCase(op)) {
					code = detailDto.getCode();
					String multiLangInd = envMgr.getMultiLangInd();
					String multiLangDescJSONString = null;
					boolean isMLI = "1".equals(multiLangInd);
					BcodeSetDetail csd = null;
					if ("add".equals(op)) {
						if (cso == null || cso.getCodeSet() == null) {
							// skip
						} else {
							if (cso.getHierTreeDetailMap().get(code) != null) {
								throw new Exception("Duplicated code " + code);
							}

							csd = new BcodeSetDetail();
							DtoCopyUtil.copyObj(detailDto, csd,
									cso.getCodeSet().getCodeSetId(), bs);
							csd.setBcodeSet(bcs);
							if (codeSetDetailId == null || codeSetDetailId >= 0) {
								// A caller-supplied negative id is kept; a missing or non-negative
								// one is replaced by the temporary negative id.
								codeSetDetailId = autoId--;
							}
							csd.setCodeSetDetailId(codeSetDetailId);
							if ((multiLangDescJSONString == null)
									|| multiLangDescJSONString.equals("")) {
								HashMap<Long, Blanguage> langHash = DataCacheManager
										.getUserLangHash(bs);
								ArrayList<Blanguage> langList = null;
								if (langHash != null) {
									langList = new ArrayList<Blanguage>(
											langHash.values());
								}
								multiLangDescJSONString = EpimRestUtil
										.convertMultiLangObj2JSON(langList, csd,
												"description");
							}
							ArrayList<BcodeSetDetail> sibList = this
									.getCodeSetDetailListByParentCode(
											cso.getHierTreeDetailMap(),
											parentCode);
							// Appended after the last listed sibling: last sequence 4 gives 5; no
							// siblings, or a null sequence, gives 0.
							long sn = 0;
							if (sibList != null && sibList.size() > 0) {
								Long lastsn = sibList.get(sibList.size() - 1)
										.getSequenceNum();
								if (lastsn != null) {
									sn = lastsn + 1;
								}
							}
							csd.setSequenceNum(sn);
							cso.setActiveCodeSetDetail(csd);
							cso.clearActivePropMap();

							cso.getHierTreeDetailMap().put(code, csd);
							cso.getChangedHierIdToDetailMap().put(
									codeSetDetailId, csd);
						}

					} else if ("edit".equals(op)) {
						if (bcsd == null) {
							throw new ObjNotFoundException("Codeset detail",
									codeSetDetailId);
						}
						if (cso == null || cso.getCodeSet() == null) {
							// skip
						} else {
							csd = bcsd;
							DtoCopyUtil.copyObj(detailDto, csd,
									cso.getCodeSet().getCodeSetId(), bs);
							OrderedHashMap<Long, BpropertyValue> csdPropValMap = cso
									.getActivePropMap();
							if (!csd.getCode().equals(code)) {
								// populate the change
								if (Long.valueOf(2L).equals(bcs.getPathCode())) {
									populateToChildren(csd.getCode(), code,
											cso, destCSDCodeToSrcCSDObjMap);
								}
							}
							String oldCode = csd.getCode();
							cso.setActiveCodeSetDetail(csd);
							cso.setActivePropMap(csdPropValMap);
							cso.getHierTreeDetailMap().remove(oldCode);
							cso.getHierTreeDetailMap().put(code, csd);
							cso.getChangedHierIdToDetailMap().put(
									codeSetDetailId, csd);
							BcodeSetDetail foundSrcBcsd = destCSDCodeToSrcCSDObjMap
									.remove(oldCode);

							if (foundSrcBcsd != null) {
								destCSDCodeToSrcCSDObjMap.put(code,
										foundSrcBcsd);
							}

						}
					}
					// Each key must name a property of this code set or the request fails; the
					// values are filed under the detail id as a string.
					if (propKeyIdHash.size() > 0 && detailDto.getPropertyMap() != null
							&& detailDto.getPropertyMap().size() > 0) {
						ArrayList<BpropertyValue> valueList = new ArrayList<BpropertyValue>();
						cso.getDetailCodeIdToCodeSetPropertyValueListMap().put(
								csd.getCodeSetDetailId().toString(), valueList);
						for (Map.Entry<String, String> keyValue : detailDto
								.getPropertyMap().entrySet()) {
							BpropertyValue propValue = new BpropertyValue();
							propValue.setPropertyValue(keyValue.getValue());
							propValue.setObjectType("BcodeSetDetail");
							propValue.setObjectId(csd.getCodeSetDetailId());
							Bproperty prop = propKeyIdHash
									.get(keyValue.getKey());
							if (prop == null) {
								throw new ObjNotFoundException("Property", "key",
										keyValue.getKey());
							}
							propValue.setBproperty(prop);
							valueList.add(propValue);
						}
					}
				} else {
					throw new InvalidParamException("Invalide op" + op);
				}
			}
		}
		// All other changes collected in cso are stored here in one call; an exception thrown
		// earlier means none of them reach this call.
		storeCodeSetObj(cso, bs);
	}
}
