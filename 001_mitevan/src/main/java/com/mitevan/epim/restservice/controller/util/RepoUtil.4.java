package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrInfoDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.SecurityBasicObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIFormatAttr;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RepoUtil extends BaseUtil {

	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();

	public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";

	/**
	 * Returns parent links of the given type together with all child links. With linkedRepo set,
	 * each link also resolves the repository at its other end.
	 */
	public List<LinkRelationshipDTO> getRepositoryLinkRelationshipList(Long repositoryId, boolean linkedRepo,
			String linkTypeCode, Bsession bs) throws Exception {
		List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO>();
		List<BlinkRelationship> bObjList = rlf_.getParentLinkRelationshipList(repositoryId, linkTypeCode, true, bs);
		List<BlinkRelationship> childObjList = rlf_.getChildLinkRelationshipList(repositoryId, true, bs);

		bObjList.addAll(childObjList);
		if (bObjList != null && bObjList.size() != 0) {
			for (BlinkRelationship bObj : bObjList) {
				BmasterRepository linkedRepository = null;
				if (linkedRepo) {
					MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);

					MasterRepositoryObject linkedRepoObj = rdf_.getLinkedRepositoryObj(bObj, repo, bs);
					if (linkedRepoObj != null) {
						linkedRepository = linkedRepoObj.getMasterRepository();
					}
				}
				try {
					LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, linkedRepository, true);
					objList.add(obj);
				} catch (Exception ex) {
					getLogger().severe(new StringBuilder("getRepositoryLinkRelationshipList EXCEPTION: user=")
							.append(bs.getBuser().getLogin()).append(" userId=").append(bs.getBuser().getUserId())
							.append(" link=").append(bObj.getName()).append(" linkId=")
							.append(bObj.getLinkRelationshipId()).append(" repoId=").append(repositoryId).append(" ")
							.append(EPIMUtility.getStackTrace(ex)).toString());
					// A copy failure is logged with user, link and repository, then rethrown, so
					// no partial list is returned.
					throw ex;
				}

			}

		} else {
			return objList;
		}
		return objList;
	}

	/**
	 * Builds the tab's DTO for one item or for unsaved values. Control attribute values pick which
	 * dynamic attributes show and which code subsets they offer. Throws ObjNotFoundException when
	 * the repository, tab or item is missing.
	 */
	public AttrTabDTO getItemAttrTab(Long repoId, Long attrTabId, Long itemId, HashMap<String, String> itemValueHash,
			Long userPreferenceId, boolean isMultiItems, Bsession bs) throws Exception {
		HashMap<String, OrderedHashMap<String, BcodeSetDetail>> dynAttrSubsetCodeSetValsMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
		boolean isPendingRequest = false;
		MasterDetailObject repoObj = rf_.getMasterDetail(repoId, bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", repoId);
		}

		BattrTab tab = (BattrTab) pf_.getAttrTab(attrTabId, bs);
		if (tab == null) {
			throw new ObjNotFoundException("Attr tab", attrTabId);
		}
		List<BattrGroup> attrGroupList = pf_.getAttrGroupListByTab(attrTabId, bs);
		if (attrGroupList != null && attrGroupList.size() != 0) {

			BattrTab attrTab = (BattrTab) ((BattrGroup) attrGroupList.get(0)).getBattrTab();
			HashMap<String, BformatAttr> curDynAttrMap = new HashMap<String, BformatAttr>();
			HashMap<String, String> curDynAttrUseWholeCodeSetValsMap = new HashMap<String, String>();

			UIFormatAttr uiFmtAttr = null;
			String val = "";
			Long dynAssocId = null;
			Long codeSetId = null;
			Long formatAttrId = null;

			String subsetCodeSetUniqStr = "";

			// Keys are dynamic association mappings, and values are the code subsets they allow
			// for the current control value.
			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAttrMapCodeSetSubsetMap = null;
			BformatAttr dynFmtAttr = null;
			HashMap<String, BformatAttr> definedDynFmtAttrMap = rf_.getRepoDynFmtAttrHash(repoId);
			HashMap<String, BformatAttr> definedCtrlFmtAttrMap = rf_.getRepoDynCtrlAttrHash(repoId);
			List<BformatAttr> nonTaxonomyCtrlAttrList = repoObj.getNonTaxonomyDynamicControlAttrList();
			boolean isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser());
			HashMap itemMap = null;
			CustomRepositoryItem item = null;
			// Without a positive item id, values come only from itemValueHash. In that case item
			// stays null, and an empty map is used when no hash is given.
			if (itemId != null && itemId.intValue() > 0) {
				item = rdf_.getItem(itemId, repoObj, false, bs, true);
				if (item == null) {
					throw new ObjNotFoundException("Item", itemId);
				}
				itemMap = item.getItemMap();
			} else {
				itemMap = new HashMap<String, CustomFormatAttrValue>();
				if (itemValueHash != null) {
					for (String key : itemValueHash.keySet()) {

						CustomFormatAttrValue cfv = new CustomFormatAttrValue(key, itemValueHash.get(key));
						itemMap.put(key, cfv);
					}
				}

			}
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// System users keep a null security map.
			if (!isSystemUser && repoId != null) {
				attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(repoId, 0, bs);
			}

			// Taxonomy and non-taxonomy control attributes are handled together. An attribute in
			// both sources is processed twice.
			ArrayList<BformatAttr> totalCtrlAttrList = new ArrayList<BformatAttr>();
			if (definedCtrlFmtAttrMap != null && definedCtrlFmtAttrMap.size() > 0) {
				totalCtrlAttrList.addAll(definedCtrlFmtAttrMap.values());
			}
			if (nonTaxonomyCtrlAttrList != null && nonTaxonomyCtrlAttrList.size() > 0) {
				totalCtrlAttrList.addAll(nonTaxonomyCtrlAttrList);
			}
			if (totalCtrlAttrList != null && totalCtrlAttrList.size() > 0) {
				for (BformatAttr fmtAttr : totalCtrlAttrList) {
					dynAssocId = null;
					codeSetId = null;
					if (fmtAttr == null) {
						continue;
					}
					// A control attribute without an association or code set throws here. It is
					// logged and skipped by the null check below.
					try {
						dynAssocId = fmtAttr.getBdynAssoc().getDynAssocId();
						codeSetId = fmtAttr.getBcodeSet().getCodeSetId();
					} catch (Exception ex) {
						getLogger().severe(ex);
					}

					if (dynAssocId != null && codeSetId != null) {
						val = "";
						if (!isPendingRequest) {
							// Item values are keyed "F_" plus the format attribute id, e.g.
							// "F_345". A value may be a CustomFormatAttrValue or a plain String. A
							// control attribute with no value drives no dynamic attributes.
							Object customVal = itemMap.get(
									new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
							if (customVal == null) {
								continue;
							}
							if (customVal instanceof CustomFormatAttrValue) {
								val = ((CustomFormatAttrValue) customVal).getValue();
							} else {
								val = ((String) customVal);
							}
						} else {
							BpendingRequestAttr bprAttrValue = null;
							if (bprAttrValue != null) {
								val = bprAttrValue.getPendingValue();
								if (val == null || val.equals("")) {
									CustomFormatAttrValue customVal = (CustomFormatAttrValue) itemMap.get(new StringBuilder("F_")
											.append(fmtAttr.getFormatAttrId().toString()).toString());
									if (customVal == null) {
										continue;
									}
									val = customVal.getValue();
								}
							}

						}

						if (val != null && !val.equals("")) {
							try {
								BdynAssocAttrMap dynAssocAttrMap = null;

								dynAttrMapCodeSetSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, val, bs);
								if (dynAttrMapCodeSetSubsetMap == null) {
									dynAttrMapCodeSetSubsetMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();
								}
								//handle inherit flag
								if (fmtAttr.getBdynAssoc().getInheritInd() != null
										&& fmtAttr.getBdynAssoc().getInheritInd().longValue() == 1L) {
									// With the inherit indicator set to 1, the subsets defined for
									// each parent of the current code are merged in. An entry
									// whose key equals one already present replaces it. A failure
									// here is logged, and the subsets for the value itself are
									// still used.
									try {
										BcodeSetDetail parentDetail = null;
										ArrayList<BcodeSetDetail> codeSetDetailParentList = (ArrayList) pf_
												.getCodeSetDetailParentList(codeSetId, val, bs);
										if (codeSetDetailParentList != null && codeSetDetailParentList.size() > 0) {
											for (int p = 0; p < codeSetDetailParentList.size(); p++) {
												parentDetail = codeSetDetailParentList.get(p);
												HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> curSubsetMap = pf_
														.getDynCodeSetSubset(dynAssocId, parentDetail.getCode(), bs);
												if (curSubsetMap != null && curSubsetMap.size() > 0) {
													Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet()
															.iterator();
													while (curSubsetMapIterator.hasNext()) {
														dynAssocAttrMap = (BdynAssocAttrMap) curSubsetMapIterator
																.next();
														dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap,
																curSubsetMap.get(dynAssocAttrMap));

													}

												}
											}
										}
									} catch (Exception ex) {
										getLogger().severe(ex);
									}

								}
								if (dynAttrMapCodeSetSubsetMap != null && dynAttrMapCodeSetSubsetMap.size() > 0) {

									BdynCodeSetSubset dynCodeSetSubsetObj = null;
									OrderedHashMap<String, BcodeSetDetail> fullCodeSetDetails = null;
									ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = null;
									String codeSetDetailCode = null;

									Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet()
											.iterator();
									OrderedHashMap<String, BcodeSetDetail> curDynCodesetSubsetMap = null;
									BcodeSetDetail codeSetDetail = null;
									BcodeSet subsetCodeSet = null;
									boolean isRepeatedDynAttrFlag = false;
									getLogger()
											.fine(new StringBuilder("dynAttrMapCodeSetSubsetMap size = ")
													.append(dynAttrMapCodeSetSubsetMap.size()).toString());
									while (dynAttrMapIterator.hasNext()) {

										dynAssocAttrMap = (BdynAssocAttrMap) dynAttrMapIterator.next();
										formatAttrId = dynAssocAttrMap.getBformatAttr().getFormatAttrId();

										dynFmtAttr = (BformatAttr) definedDynFmtAttrMap.get(formatAttrId.toString());
										if (dynFmtAttr == null) {
											continue;
										}
										// The first time a dynamic attribute is reached, its
										// subset codes go into a new map. Later hits from other
										// control attributes or parent codes add to the map
										// already stored under its key, so the subsets build up.
										isRepeatedDynAttrFlag = true;
										if (curDynAttrMap
												.get(dynFmtAttr.getFormatAttrId().toString()) == null) {

											isRepeatedDynAttrFlag = false;
											curDynAttrMap.put(dynFmtAttr.getFormatAttrId().toString(), dynFmtAttr);
										}
										subsetCodeSet = dynAssocAttrMap.getBformatAttr().getBcodeSet();
										// hierarchical code sets (indicator 1 or 3) are not subset
										if (subsetCodeSet != null
												&& (subsetCodeSet.getBcodeSetType().getHierarchyInd() == null
														|| (subsetCodeSet.getBcodeSetType().getHierarchyInd()
																.intValue() != 1
																&& subsetCodeSet.getBcodeSetType()
																		.getHierarchyInd().intValue() != 3))) {
											// The key is the prefix plus code set id and format
											// attribute id, so code set 12 on attribute 345 gives
											// "DynAttr_CodeSetId_12_345". The same key is rebuilt
											// further down from the dynamic attribute itself, and
											// both must match for the attribute to be flagged as
											// using a subset.
											subsetCodeSetUniqStr = new StringBuilder(
													String.valueOf(DYN_ATTR_SUBSET_CODESET_ID_PREFIX))
															.append(subsetCodeSet.getCodeSetId().toString()).append("_")
															.append(formatAttrId.toString()).toString();
											dynCodeSetSubsetList = (ArrayList) dynAttrMapCodeSetSubsetMap
													.get(dynAssocAttrMap);
											if (dynCodeSetSubsetList != null && dynCodeSetSubsetList.size() > 0) {
												Object details = null;
												if (details instanceof OrderedHashMap) {
													fullCodeSetDetails = null;
												} else {
													fullCodeSetDetails = pf_.getCodeSetDetailMap(
															subsetCodeSet.getCodeSetId(), false, bs);
												}
												if (fullCodeSetDetails != null && fullCodeSetDetails.size() > 0) {
													if (!isRepeatedDynAttrFlag) {
														curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
													} else {
														// If nothing was stored under the key on an earlier
														// hit, this is null. The codes are then skipped and
														// the key maps to null, so the attribute is not
														// flagged for a subset.
														curDynCodesetSubsetMap = dynAttrSubsetCodeSetValsMap
																.get(subsetCodeSetUniqStr);
													}
													Iterator<BdynCodeSetSubset> dynCodeSetSubsetIterator = dynCodeSetSubsetList
															.iterator();
													while (dynCodeSetSubsetIterator.hasNext()) {

														dynCodeSetSubsetObj = (BdynCodeSetSubset) dynCodeSetSubsetIterator
																.next();

														codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();

														codeSetDetail = (BcodeSetDetail) fullCodeSetDetails
																.get(codeSetDetailCode);
														if (codeSetDetail != null && curDynCodesetSubsetMap != null) {
															curDynCodesetSubsetMap.put(codeSetDetailCode,
																	(BcodeSetDetail) codeSetDetail);
														}
													}
													dynAttrSubsetCodeSetValsMap.put(subsetCodeSetUniqStr,
															curDynCodesetSubsetMap);
												}

											} else {
												// An empty subset list means the whole code set
												// applies. Below, this mark wins over any subset
												// collected for the same key.
												curDynAttrUseWholeCodeSetValsMap.put(subsetCodeSetUniqStr, "true");
											}
										}
									}
								}
							} catch (Exception ex) {
								getLogger().severe(ex);
							}
						}
					}
				}
			}
			getLogger()
					.fine(new StringBuilder("after curDynAttrMap size = ").append(curDynAttrMap.size()).toString());
			List<UIFormatAttr> groupDefinedDynAttrList = null;
			List<UIFormatAttr> curGroupDynAttrList = null;

			BuserPreference userPref = upf_.getUserPreference(userPreferenceId, bs);
			HashMap<Long, UIGroup> groupList = getGroupList(attrTabId, isSystemUser, repoObj, item, itemMap,
					attrSecurityMap, userPref, isMultiItems, bs);

			if (groupList != null && groupList.size() != 0) {
				List<UIGroup> uiGroupList = new ArrayList<UIGroup>();
				// Only groups on the requested tab are returned.
				for (UIGroup group : groupList.values()) {
					if (group != null && group.getAttrTabId() != null
							&& group.getAttrTabId().intValue() == attrTabId.intValue()) {

						group.initDynCtrlAttrList(curDynAttrMap);

						// Status, link relationship, linked repository and extended attribute
						// groups are kept as they are. Other groups appear only if they have
						// enabled attributes.
						if (group.isStatusGroup() || "LinkRelationship".equals(group.getGroupTypeCode())) {
							uiGroupList.add(group);
						} else if (group.isLinkedRepoChildGroup() || group.isLinkedRepoParentGroup()
								|| group.isExtAttrGroup()) {
							uiGroupList.add(group);

						} else {
							curGroupDynAttrList = new ArrayList<UIFormatAttr>();
							curGroupDynAttrList = group.getCurEnabledAttrList();
							groupDefinedDynAttrList = group.getDefinedDynAttrList();
							Iterator<UIFormatAttr> groupDefinedDynAttrIterator = groupDefinedDynAttrList.iterator();

							while (groupDefinedDynAttrIterator.hasNext()) {
								uiFmtAttr = (UIFormatAttr) groupDefinedDynAttrIterator.next();
								dynFmtAttr = uiFmtAttr.getBformatAttr();

								if (curDynAttrMap.get(dynFmtAttr.getFormatAttrId().toString()) != null) {

									uiFmtAttr.isHasError();

									// Reset first so the flag is true only when a subset was
									// collected for this attribute and the whole code set was not
									// marked.
									uiFmtAttr.setUseDynSubsetCodeSetInd(false);
									if (dynFmtAttr.getBcodeSet() != null
											&& dynFmtAttr.getBcodeSet().getCodeSetId() != null) {
										subsetCodeSetUniqStr = new StringBuilder(
												String.valueOf(DYN_ATTR_SUBSET_CODESET_ID_PREFIX))
														.append(dynFmtAttr.getBcodeSet().getCodeSetId().toString())
														.append("_").append(dynFmtAttr.getFormatAttrId().toString())
														.toString();
										if (curDynAttrUseWholeCodeSetValsMap.get(subsetCodeSetUniqStr) == null
												&& dynAttrSubsetCodeSetValsMap.get(subsetCodeSetUniqStr) != null) {
											uiFmtAttr.setUseDynSubsetCodeSetInd(true);
										}

									}

								}

							}
							if (curGroupDynAttrList != null && curGroupDynAttrList.size() > 0) {
								group.setCurDisplayAttrList(curGroupDynAttrList);
								uiGroupList.add(group);
							}
						}
					}
				}

				// The tab taken from the first group gets the full group set before copying, so
				// the DTO carries every group.
				attrTab.setBattrGroups(new HashSet(attrGroupList));
				AttrTabDTO obj = ObjCopyUtil.copyObj(attrTab, true);
				HashMap<String, AttrInfoDTO> attrInfoMap = new HashMap<String, AttrInfoDTO>();
				ArrayList<AttrGroupDTO> groupDtoList = new ArrayList<AttrGroupDTO>();
				// System users get only editability per attribute. Other users also get code set
				// security flags, keyed "cs_" plus the code set id, e.g. "cs_12".
				if (isSystemUser) {
					for (UIGroup bObj : uiGroupList) {

						AttrGroupDTO group = ObjCopyUtil.copyObj(bObj, repoObj);

						groupDtoList.add(group);

						if (bObj.getAttrList() == null || bObj.getAttrList().size() == 0) {

						} else {

							for (UIFormatAttr attr : bObj.getCurDisplayAttrList()) {
								AttrInfoDTO attrInfo = new AttrInfoDTO();

								String attrName = new StringBuilder("F_").append(attr.getBformatAttr().getFormatAttrId())
										.toString();

								if (attr.getCanEdit() != 0) {
									attrInfo.setEditable(true);
								}
								attrInfoMap.put(attrName, attrInfo);

							}

						}
					}
				} else {
					HashMap<String, SecurityBasicObj> securityBasicObjMap = new HashMap<String, SecurityBasicObj>();

					SecurityBasicObj securityBasicObj = new SecurityBasicObj();
					for (UIGroup bObj : uiGroupList) {

						AttrGroupDTO group = ObjCopyUtil.copyObj(bObj, repoObj);

						groupDtoList.add(group);

						if (bObj.getAttrList() == null || bObj.getAttrList().size() == 0) {

						} else {
							List<UIFormatAttr> curDisplayAttrList = bObj.getCurDisplayAttrList();
							for (int idx = 0; idx < curDisplayAttrList.size(); idx++) {
								UIFormatAttr attr = (UIFormatAttr) curDisplayAttrList.get(idx);

								AttrInfoDTO attrInfo = new AttrInfoDTO();

								String attrName = new StringBuilder("F_").append(attr.getBformatAttr().getFormatAttrId())
										.toString();

								if (attr.getCanEdit() != 0) {
									attrInfo.setEditable(true);
								}

								if (attr.getBformatAttr().getBcodeSet() != null) {
									BcodeSet bcs = attr.getBformatAttr().getBcodeSet();
									Integer permittedOperation = sf_.getObjectSecurity(bcs, bs);
									if (permittedOperation != null) {
										securityBasicObj.setSecurityFlags("BcodeSet", permittedOperation);
										// An attribute sharing a code set with an earlier one
										// overwrites the same key. A fresh object is made after
										// each put so that entries never share one instance.
										securityBasicObjMap.put(new StringBuilder("cs_").append(bcs.getCodeSetId())
												.toString(), securityBasicObj);
										securityBasicObj = new SecurityBasicObj();
									}

								}
								attrInfoMap.put(attrName, attrInfo);

							}

						}
					}
					obj.setSecurityBasicObjMap(securityBasicObjMap);
				}

				obj.setAttrGroupList(groupDtoList);
				obj.setAttrInfoMap(attrInfoMap);
				return obj;
			}
			// Null is returned when getGroupList yields no groups.
			return null;
		}
		// Null is also returned when the tab has no attribute groups.
		return null;
	}

}
