package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ItemUtil extends BaseUtil {

	/**
	 * Shared by every instance and fetched once when the class loads.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Verify the import Link Tree
	 * 
	 * @param icObj
	 * @param uiLinkRelObj
	 * @param selectedNodeList
	 * @param rootUuid
	 * @param errMsg
	 * @param invalidNodeLinkIdToNameMap
	 * @param bSession
	 * @return true if the tree is valid
	 */
	private boolean verifyLinkTree(TemplateCustomImportCfgObj icObj, TemplateCustomLinkrelObj uiLinkRelObj,
			ArrayList<TemplateCustomLinkrelObj> selectedNodeList, String rootUuid, StringBuffer errMsg,
			HashMap<String, String> invalidNodeLinkIdToNameMap, Bsession bSession) {

		boolean validTree = true;

		if (uiLinkRelObj == null) {
			return validTree;
		}

		if (uiLinkRelObj.isRoot()) {
			selectedNodeList.add(uiLinkRelObj);
			uiLinkRelObj.setSelected(true);
		} else if (uiLinkRelObj.isSelected()) {
			// verify up tree link
			if (uiLinkRelObj.getPrevNode() != null && !uiLinkRelObj.getPrevNode().isSelected()) {
				validTree = false;
				errMsg.append("The link [" + uiLinkRelObj.getLinkRelationship().getName()
						+ "] does not have a valid link path, no previous link is selectd. ");
				invalidNodeLinkIdToNameMap.put(uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
						uiLinkRelObj.getLinkRelationship().getName());
			}
			BimportConfigLink rlObj = uiLinkRelObj.getLinkRel();
			BimportConfigDetail icdObj = icObj.getImportConfigDetailByLinkObj(rlObj);

			if (icdObj == null) {
				uiLinkRelObj.setSelected(false);
			} else {
				if (icdObj.getUuid() == null) {
					icdObj.setUuid(DataAccessHelper.generateUUID());
				}
				if (uiLinkRelObj.getPrevNode() != null) {
					// verify previous link is selectd, except root
					if (uiLinkRelObj.getPrevNode().isRoot()) {
						icdObj.setPrevUuid(rootUuid);
						selectedNodeList.add(uiLinkRelObj);
					} else if (uiLinkRelObj.getPrevNode().getLinkRel() != null) {
						BimportConfigDetail prevIcdObj = icObj
								.getImportConfigDetailByLinkObj(uiLinkRelObj.getPrevNode().getLinkRel());
						if (prevIcdObj == null) {
							validTree = false;
							errMsg.append("Link [" + uiLinkRelObj.getLinkRelationship().getName()
									+ "] does not have the previous link ["
									+ uiLinkRelObj.getPrevNode().getLinkRelationship().getName() + "] selectd. ");
							invalidNodeLinkIdToNameMap.put(
									uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
									uiLinkRelObj.getLinkRelationship().getName());
						} else {
							// The previous detail may not have been visited yet, so it gets its
							// UUID here and the later visit keeps it rather than making a new one.
							if (prevIcdObj.getUuid() == null) {
								prevIcdObj.setUuid(DataAccessHelper.generateUUID());
							}
							icdObj.setPrevUuid(prevIcdObj.getUuid());
							selectedNodeList.add(uiLinkRelObj);
						}
					}
				}
			}
		}

		// process parent node
		if (uiLinkRelObj.getParentNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getParentNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = (TemplateCustomLinkrelObj) uiIter.next();

				// Recursion goes to the six-argument overload, so bSession only reaches this top
				// call and every node below it is handled there.
				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		// process child nodes
		if (uiLinkRelObj.getChildNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getChildNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = (TemplateCustomLinkrelObj) uiIter.next();

				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		return validTree;
	}

	/**
	 * Clear import configuration detail uuid
	 * 
	 * @param icObj
	 */
	private void clearTemplateImportConfigDetailUUID(TemplateCustomImportCfgObj icObj) {
		String combId = "";
		ArrayList<String> sortedSelRepoCombIdList = icObj.getSortedSelRepoCombIdList();

		for (int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
			combId = sortedSelRepoCombIdList.get(i);
			BimportConfigDetail icdObj = (BimportConfigDetail) icObj.getCombIdToImportCfgDetailObjMap().get(combId);
			// With the UUID nulled, the next verifyLinkTree pass generates a fresh one for this
			// detail.
			icdObj.setUuid(null);
		}
	}

	/**
	 * Process UI config link tree and set UUID and prevUUID
	 * 
	 * @param icObj
	 * @param uiLinkRelObj
	 * @param selectedNodeList
	 * @param rootUuid
	 * @param errMsg
	 * @param invalidNodeLinkIdToNameMap
	 * @return true if the tree is valid
	 */
	private boolean verifyLinkTree(TemplateCustomImportCfgObj icObj, TemplateCustomLinkrelObj uiLinkRelObj,
			ArrayList<TemplateCustomLinkrelObj> selectedNodeList, String rootUuid, StringBuffer errMsg,
			HashMap<String, String> invalidNodeLinkIdToNameMap) {

		boolean validTree = true;

		if (uiLinkRelObj == null) {
			return validTree;
		}

		// The root is always put in the list and marked selected, which lets its children pass the
		// previous-node check.
		if (uiLinkRelObj.isRoot()) {
			selectedNodeList.add(uiLinkRelObj);
			uiLinkRelObj.setSelected(true);
		} else if (uiLinkRelObj.isSelected()) {
			// verify up tree link
			if (uiLinkRelObj.getPrevNode() != null && !uiLinkRelObj.getPrevNode().isSelected()) {
				validTree = false;
				errMsg.append("The link [" + uiLinkRelObj.getLinkRelationship().getName()
						+ "] does not have a valid link path, no previous link is selectd. ");
				invalidNodeLinkIdToNameMap.put(uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
						uiLinkRelObj.getLinkRelationship().getName());
			}
			BimportConfigLink rlObj = uiLinkRelObj.getLinkRel();
			BimportConfigDetail icdObj = icObj.getImportConfigDetailByLinkObj(rlObj);

			// A selected node with no matching detail is quietly deselected rather than reported
			// as an error.
			if (icdObj == null) {
				uiLinkRelObj.setSelected(false);
			} else {
				if (icdObj.getUuid() == null) {
					icdObj.setUuid(DataAccessHelper.generateUUID());
				}
				if (uiLinkRelObj.getPrevNode() != null) {
					// verify previous link is selected, except root
					if (uiLinkRelObj.getPrevNode().isRoot()) {
						icdObj.setPrevUuid(rootUuid);
						selectedNodeList.add(uiLinkRelObj);
					} else if (uiLinkRelObj.getPrevNode().getLinkRel() != null) {
						BimportConfigDetail prevIcdObj = icObj
								.getImportConfigDetailByLinkObj(uiLinkRelObj.getPrevNode().getLinkRel());
						if (prevIcdObj == null) {
							validTree = false;
							errMsg.append("Link [" + uiLinkRelObj.getLinkRelationship().getName()
									+ "] does not have the previous link ["
									+ uiLinkRelObj.getPrevNode().getLinkRelationship().getName() + "] selectd. ");
							invalidNodeLinkIdToNameMap.put(
									uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
									uiLinkRelObj.getLinkRelationship().getName());
						} else {
							if (prevIcdObj.getUuid() == null) {
								prevIcdObj.setUuid(DataAccessHelper.generateUUID());
							}
							icdObj.setPrevUuid(prevIcdObj.getUuid());
							selectedNodeList.add(uiLinkRelObj);
						}
					}
				}
			}
		}

		// process parent node
		if (uiLinkRelObj.getParentNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getParentNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = (TemplateCustomLinkrelObj) uiIter.next();

				// Errors from the whole subtree land in the shared errMsg and map, so one bad link
				// fails the tree while the walk still visits every other node.
				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		// process child node
		if (uiLinkRelObj.getChildNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getChildNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = (TemplateCustomLinkrelObj) uiIter.next();

				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		return validTree;
	}

	/**
	 * Update Configuration Mapping from paramInfo
	 * 
	 * @param paramInfo
	 * @param repositoryObject
	 * @param linkIdToConfigDetailHash
	 * @return the import configuration columns, or null if there is no file mapping
	 * @throws Exception
	 */
	public HashSet<BimportConfigColumn> updateTemplateImportCfgMappingDetail(ItemImportParamDTO paramInfo,
			MasterRepositoryObject repositoryObject, HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash)
			throws Exception {
		HashSet importConfigColumn = new HashSet();
		// A null mapping list returns null, while a list with no mapped attributes returns an
		// empty set.
		if (paramInfo.getFileMappingList() == null) {
			return null;
		}
		int newId = -1;
		// update the mapping
		for (FileMappingDTO mapping : paramInfo.getFileMappingList()) {
			if (mapping.getAttributeId() != null) {
				BimportConfigColumn icColumn = new BimportConfigColumn();
				// Ids count down from -1, one per mapping that has an attribute, so three such
				// mappings get -1, -2 and -3; mappings without an attribute use no id.
				icColumn.setImportConfigColumnId((long) newId--);
				icColumn.setSourceColumnName(mapping.getSourceColName());
				Long linkId = mapping.getLinkId();
				// A link id of 0 is looked up as the null key, so the column takes whatever detail
				// the map holds for null, or none.
				if (linkId != null && linkId.longValue() == 0) {
					linkId = null;
				}
				icColumn.setBimportConfigDetail(linkIdToConfigDetailHash.get(linkId));
				icColumn.setAlternatePkeyInd(mapping.getPkeyInd());
				icColumn.setDefaultValue(mapping.getDefaultValue());
				// The override flag is stored as 1 when set and as null otherwise, never as 0.
				icColumn.setOverrideOptionInd(mapping.isOverrideOptionInd() ? new Long(1) : null);
				// A negative attribute id marks an item state column such as row status or version
				// number; it gets no format attribute.
				if (mapping.getAttributeId().intValue() < 0) { // For row status or version
													// number item state
					icColumn.setItemStateColumnId(mapping.getAttributeId());
				} else { // normal attributes
					Long repoId = mapping.getTargetRepoId();
					if (repoId == null || repoId.intValue() == 0)
						repoId = repositoryObject.getMasterRepository().getRepositoryId();
					BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(mapping.getAttributeId());
					icColumn.setBformatAttr(formatAttr);
				}

				// Update languageExt
				icColumn.setLanguageExt(null);
				// An empty language extension is stored as null, the same as a missing one.
				if (!(mapping.getLanguageExt() == null || mapping.getLanguageExt().equals("")))
					icColumn.setLanguageExt(mapping.getLanguageExt());

				importConfigColumn.add(icColumn);

			}
		}
		return importConfigColumn;
	}

}
