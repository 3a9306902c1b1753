/*
 * Turns a stored import configuration into lookup tables keyed by combined id. The template pages
 * then read and change these in place through the live maps and list returned by the getters. The
 * constructor does the only bulk load, and the link tree, format attributes and file column
 * matching are built later on demand. getTemplateRootRepoLinkObj marks the tree nodes that are
 * template details by walking out from the start repository. importColumns sets column positions
 * from a file header and can add columns to the start detail. refreshSortedColumnObjList then
 * gathers the columns of the selected details into one ordered list.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An import template (import configuration) as the template pages edit it. Each detail (target
 * repository) is known by its combined id: "0:" plus the repository id for the start repository,
 * the link relationship id, ":" and the repository id for a linked one (e.g. "0:42", "7:43").
 * The maps below are filled from the stored configuration when the object is made and are then
 * changed by the callers; sortedSelRepoCombIdList holds the selected details, start repository
 * first.
 */
public class TemplateCustomImportCfgObj {

	/**
	 * May be null. In that case every map stays empty and rootRepoId stays null.
	 */
	private final BimportConfig importConfig;
	private final Bsession bs;
	/**
	 * Set by the constructor from the detail whose start indicator is positive. A later start
	 * detail overwrites it.
	 */
	private Long rootRepoId;
	private String languageId;
	/**
	 * Built lazily by getTemplateRootRepoLinkObj. A caller may replace it through the setter, and
	 * setting it to null makes the next get rebuild it.
	 */
	private TemplateCustomLinkrelObj templateRootRepoLinkObj;

	/**
	 * Declared as HashMap but created as a LinkedHashMap, so iteration follows the stored detail
	 * order. getImportConfigDetailByLinkId relies on this to return the first match.
	 */
	private final HashMap<String, BimportConfigDetail> combIdToImportCfgDetailObjMap = new LinkedHashMap<String, BimportConfigDetail>();
	/**
	 * Only linked details have an entry here. The start repository's combined id never does.
	 */
	private final HashMap<String, BimportConfigLink> combIdToImportConfigLinkMap = new HashMap<String, BimportConfigLink>();
	/** Per combined id, the detail's columns by column id. */
	private final HashMap<String, HashMap<String, BimportConfigColumn>> combIdToImportConfigColumnObjMapMap = new HashMap<String, HashMap<String, BimportConfigColumn>>();
	/**
	 * Has the same keys as the detail map and gives each detail's repository.
	 */
	private final HashMap<String, BmasterRepository> selCombIdToRepoObjMap = new HashMap<String, BmasterRepository>();
	/**
	 * Filled from the link of each linked detail. A relationship used by two details keeps a
	 * single entry.
	 */
	private final HashMap<String, BlinkRelationship> linkRelationIdToLinkRelationObjMap = new HashMap<String, BlinkRelationship>();
	/** "1" by link relationship id for each selected link. */
	private final HashMap<String, String> checkboxValueMap = new HashMap<String, String>();
	/**
	 * Holds the start repository's combined id first, then the linked ones in stored detail order.
	 * Clearing it makes refreshSortedColumnObjList fall back to all details.
	 */
	private final ArrayList<String> sortedSelRepoCombIdList = new ArrayList<String>();
	private final HashMap<String, Long> repoMappedColumnCountMap = new HashMap<String, Long>();
	/** Per repository id, its format attributes by format attribute id, once read. */
	private final HashMap<Long, HashMap<Long, BformatAttr>> repoIdToFormatAttrMap = new HashMap<Long, HashMap<Long, BformatAttr>>();

	public TemplateCustomImportCfgObj(BimportConfig importConfig, Bsession bs) {
		this.importConfig = importConfig;
		this.bs = bs;
		// There is nothing to load, so all maps stay empty.
		if (importConfig == null || importConfig.getBimportConfigDetails() == null) {
			return;
		}
		// Linked ids are gathered separately and appended after the loop, so the start id stays
		// first whatever order the details come in.
		ArrayList<String> linkedCombIdList = new ArrayList<String>();
		for (BimportConfigDetail detail : importConfig.getBimportConfigDetails()) {
			// A detail without a repository has no combined id and is left out of every map.
			if (detail.getBmasterRepository() == null) {
				continue;
			}
			Long repoId = detail.getBmasterRepository().getRepositoryId();
			String combId;
			if (detail.getStartRepositoryInd() != null && detail.getStartRepositoryInd().longValue() > 0) {
				rootRepoId = repoId;
				combId = "0:" + repoId;
				// Inserted at the front. With two start details, the last one read ends up first.
				sortedSelRepoCombIdList.add(0, combId);
			} else {
				// Only the detail's first link, in its collection's iteration order, gives it its
				// combined id. Any further links are ignored.
				BimportConfigLink link = (detail.getBimportConfigLinks() == null || detail.getBimportConfigLinks().isEmpty()) ? null
						: detail.getBimportConfigLinks().iterator().next();
				if (link == null || link.getBlinkRelationship() == null) {
					// No combined id can be formed without a link relationship, so the detail is
					// skipped.
					continue;
				}
				String linkId = link.getBlinkRelationship().getLinkRelationshipId().toString();
				// For example, link 7 to repository 43 gives "7:43".
				combId = linkId + ":" + repoId;
				combIdToImportConfigLinkMap.put(combId, link);
				linkRelationIdToLinkRelationObjMap.put(linkId, link.getBlinkRelationship());
				checkboxValueMap.put(linkId, "1");
				linkedCombIdList.add(combId);
			}
			combIdToImportCfgDetailObjMap.put(combId, detail);
			selCombIdToRepoObjMap.put(combId, detail.getBmasterRepository());
			HashMap<String, BimportConfigColumn> columnMap = new HashMap<String, BimportConfigColumn>();
			if (detail.getBimportConfigColumns() != null) {
				for (BimportConfigColumn column : detail.getBimportConfigColumns()) {
					// Keyed by the id as text, the same form importColumns uses for the columns it
					// adds.
					columnMap.put(String.valueOf(column.getImportConfigColumnId()), column);
				}
			}
			combIdToImportConfigColumnObjMapMap.put(combId, columnMap);
		}
		sortedSelRepoCombIdList.addAll(linkedCombIdList);
	}

	public BimportConfig getImportConfig() {
		return importConfig;
	}

	/**
	 * @return the id of the start repository, or null when the template has none.
	 */
	public Long getRootRepoId() {
		return rootRepoId;
	}

	public void setLanguageId(String languageId) {
		this.languageId = languageId;
	}

	/**
	 * @return the tree of the repositories linked to the start repository, the root and the nodes
	 *         of the template's links selected (as TemplateUtil.getImportTemplateNodeTree marks
	 *         them); built on the first call when not set, null when the template has no start
	 *         repository.
	 */
	public TemplateCustomLinkrelObj getTemplateRootRepoLinkObj() throws Exception {
		// Built only once. A non-null tree set through the setter is returned as it is.
		if (templateRootRepoLinkObj == null && rootRepoId != null) {
			BimportConfigDetail rootDetail = combIdToImportCfgDetailObjMap.get("0:" + rootRepoId);
			TemplateCustomLinkrelObj root = new TemplateCustomLinkrelObj(bs, rootDetail.getBmasterRepository(), null, true, false,
					importConfig, null);
			root.setSelected(true);
			// A fresh map of marked ids for each build, so marks from an earlier tree do not carry
			// over.
			markTemplateLinkNodes(root, new HashMap<String, String>());
			// The start repository has no stored link, so the root gets a new, unsaved link. That
			// link only carries the root's detail, so callers reach the detail the same way as for
			// linked nodes.
			BimportConfigLink rootLink = new BimportConfigLink();
			rootLink.setBimportConfigDetail(rootDetail);
			root.setLinkRel(rootLink);
			templateRootRepoLinkObj = root;
		}
		return templateRootRepoLinkObj;
	}

	/**
	 * Selects below the node each node whose link and repository are a detail of the template
	 * (once each), gives it the template's link, and goes on below it.
	 */
	private void markTemplateLinkNodes(TemplateCustomLinkrelObj node, HashMap<String, String> markedCombIds) {
		// Neighbours on both the parent side and the child side are candidates for marking.
		ArrayList<TemplateCustomLinkrelObj> nextNodes = new ArrayList<TemplateCustomLinkrelObj>(node.getParentNodeMap().values());
		nextNodes.addAll(node.getChildNodeMap().values());
		for (TemplateCustomLinkrelObj next : nextNodes) {
			String combId = next.getLinkRelationship().getLinkRelationshipId() + ":" + next.getCurNodeRepo().getRepositoryId();
			BimportConfigLink link = combIdToImportConfigLinkMap.get(combId);
			// The marked map stops a combined id from being selected or descended into twice. This
			// also ends the walk when following parents leads back to a node already reached.
			if (link != null && !markedCombIds.containsKey(combId)) {
				markedCombIds.put(combId, combId);
				next.setSelected(true);
				next.setLinkRel(link);
				// Only selected nodes are descended into, so every marked node is joined to the
				// root through other marked nodes.
				markTemplateLinkNodes(next, markedCombIds);
			}
		}
	}

	public void setTemplateRootRepoLinkObj(TemplateCustomLinkrelObj templateRootRepoLinkObj) {
		this.templateRootRepoLinkObj = templateRootRepoLinkObj;
	}

	public HashMap<String, BimportConfigDetail> getCombIdToImportCfgDetailObjMap() {
		return combIdToImportCfgDetailObjMap;
	}

	public HashMap<String, BimportConfigLink> getCombIdToImportConfigLinkMap() {
		return combIdToImportConfigLinkMap;
	}

	public HashMap<String, HashMap<String, BimportConfigColumn>> getCombIdToImportConfigColumnObjMapMap() {
		return combIdToImportConfigColumnObjMapMap;
	}

	/**
	 * @return the columns of the detail with the combined id, by column id; null when it has none.
	 */
	public HashMap<String, BimportConfigColumn> getfmtAttrIdToImportConfigColumnObjMap(String combId) {
		return combIdToImportConfigColumnObjMapMap.get(combId);
	}

	public HashMap<String, BmasterRepository> getSelCombIdToRepoObjMap() {
		return selCombIdToRepoObjMap;
	}

	public HashMap<String, BlinkRelationship> getLinkRelationIdToLinkRelationObjMap() {
		return linkRelationIdToLinkRelationObjMap;
	}

	public HashMap<String, String> getCheckboxValueMap() {
		return checkboxValueMap;
	}

	public ArrayList<String> getSortedSelRepoCombIdList() {
		return sortedSelRepoCombIdList;
	}

	public void clearSortedSelRepoCombIdList() {
		sortedSelRepoCombIdList.clear();
	}

	public void setRepoMappedColumnCount(String combId, Long count) {
		repoMappedColumnCountMap.put(combId, count);
	}

	/**
	 * @return the detail reached through the link relationship with the given id, or null.
	 */
	public BimportConfigDetail getImportConfigDetailByLinkId(String linkId) {
		for (Map.Entry<String, BimportConfigDetail> entry : combIdToImportCfgDetailObjMap.entrySet()) {
			// The colon is part of the prefix, so link id "7" matches "7:43" but not "77:43".
			if (entry.getKey().startsWith(linkId + ":")) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * @return the detail of the given template link (the same object or one with the same id), or
	 *         null when the link is null or not in the template.
	 */
	public BimportConfigDetail getImportConfigDetailByLinkObj(BimportConfigLink link) {
		if (link == null) {
			return null;
		}
		for (Map.Entry<String, BimportConfigLink> entry : combIdToImportConfigLinkMap.entrySet()) {
			BimportConfigLink cur = entry.getValue();
			// When either id is null, only the very same object matches.
			if (cur == link || (cur.getImportConfigLinkId() != null && cur.getImportConfigLinkId().equals(link.getImportConfigLinkId()))) {
				return combIdToImportCfgDetailObjMap.get(entry.getKey());
			}
		}
		return null;
	}

	/**
	 * @return the format attributes of the repository already read, by format attribute id; null
	 *         when they have not been read (see getFormatAttrMapFromDB).
	 */
	public HashMap<Long, BformatAttr> getFormatAttrMap(Long repositoryId) {
		return repoIdToFormatAttrMap.get(repositoryId);
	}

	/**
	 * Reads the format attributes of the repository, by format attribute id, and keeps them.
	 */
	public HashMap<Long, BformatAttr> getFormatAttrMapFromDB(Long repositoryId, Bsession bs) throws Exception {
		// Always reads again and replaces any kept map. A repository that the facade does not find
		// gives an empty map, which is kept as well. The bs parameter is used here, not the
		// session given to the constructor.
		HashMap<Long, BformatAttr> map = new HashMap<Long, BformatAttr>();
		MasterDetailObject repoObj = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bs);
		if (repoObj != null && repoObj.getFormatAttrMap() != null) {
			map.putAll(repoObj.getFormatAttrMap());
		}
		repoIdToFormatAttrMap.put(repositoryId, map);
		return map;
	}

	/**
	 * Matches the template's columns to the columns of a file (name to 1-based position): each
	 * column whose source column name is in the file gets that position, the others none. With
	 * addFileColumns, each file column the template lacks is added to the start repository's
	 * detail as an unmapped column; a name ending in "_" plus the extension of one of the
	 * languages gets that language.
	 *
	 * @param formCode the form the columns are matched for (ImportCfgDelegate)
	 */
	public void importColumns(HashMap<String, Long> fileColNameToPosMap, boolean addFileColumns, String formCode,
			List<CustomLangObj> langList) {
		// Holds the names matched by any detail's column, so a file column already mapped in a
		// linked detail is not added again to the start detail.
		HashMap<String, String> matchedNames = new HashMap<String, String>();
		for (HashMap<String, BimportConfigColumn> columnMap : combIdToImportConfigColumnObjMapMap.values()) {
			if (columnMap == null) {
				continue;
			}
			for (BimportConfigColumn column : columnMap.values()) {
				// Every column's position is overwritten, so a column absent from this file loses
				// any position an earlier file gave it. For example, with file columns {Sku=1,
				// Name_fr=2} and template columns Sku and Price, Sku gets 1 and Price gets null.
				Long pos = (column.getSourceColumnName() == null) ? null : fileColNameToPosMap.get(column.getSourceColumnName());
				column.setColumnPosition(pos);
				if (pos != null) {
					matchedNames.put(column.getSourceColumnName(), column.getSourceColumnName());
				}
			}
		}
		// Without a start repository there is no detail to add columns to.
		if (!addFileColumns || rootRepoId == null) {
			return;
		}
		String rootCombId = "0:" + rootRepoId;
		BimportConfigDetail rootDetail = combIdToImportCfgDetailObjMap.get(rootCombId);
		HashMap<String, BimportConfigColumn> rootColumnMap = combIdToImportConfigColumnObjMapMap.get(rootCombId);
		if (rootDetail == null || rootColumnMap == null) {
			return;
		}
		// New ids are negative and go down by one for each added column, so each added column gets
		// its own key in the column map.
		long newId = -System.currentTimeMillis();
		for (Map.Entry<String, Long> entry : fileColNameToPosMap.entrySet()) {
			if (matchedNames.containsKey(entry.getKey())) {
				continue;
			}
			BimportConfigColumn column = new BimportConfigColumn();
			column.setImportConfigColumnId(new Long(newId--));
			column.setBimportConfigDetail(rootDetail);
			column.setSourceColumnName(entry.getKey());
			column.setColumnPosition(entry.getValue());
			if (langList != null) {
				for (CustomLangObj lang : langList) {
					// Every language is tried and the last match wins. With the extension "fr",
					// "Name_fr" gets "fr". The underscore is required, so a name that only ends in
					// "fr" does not match.
					if (lang.getLanguage() != null && entry.getKey().endsWith("_" + lang.getLanguage().getExtension())) {
						column.setLanguageExt(lang.getLanguage().getExtension());
					}
				}
			}
			// Continuing the example, Name_fr is added to the start detail at position 2 with
			// language fr.
			rootColumnMap.put(column.getImportConfigColumnId().toString(), column);
		}
	}

	/**
	 * @return the columns of the selected details (all details when none is selected), ordered
	 *         by the comparator, or by column position (columns without position last) when it is
	 *         null.
	 */
	public ArrayList<BimportConfigColumn> refreshSortedColumnObjList(Comparator<BimportConfigColumn> comparator) {
		ArrayList<BimportConfigColumn> list = new ArrayList<BimportConfigColumn>();
		// When nothing is selected, the HashMap's key order is unspecified, but the sort below
		// sets the final order.
		Iterable<String> combIds = sortedSelRepoCombIdList.isEmpty() ? combIdToImportConfigColumnObjMapMap.keySet() : sortedSelRepoCombIdList;
		for (String combId : combIds) {
			HashMap<String, BimportConfigColumn> columnMap = combIdToImportConfigColumnObjMapMap.get(combId);
			if (columnMap != null) {
				list.addAll(columnMap.values());
			}
		}
		if (comparator == null) {
			// For example, positions 3, null, 1 sort to 1, 3, null.
			comparator = new Comparator<BimportConfigColumn>() {
				public int compare(BimportConfigColumn o1, BimportConfigColumn o2) {
					Long p1 = o1.getColumnPosition();
					Long p2 = o2.getColumnPosition();
					if (p1 == null) {
						return (p2 == null) ? 0 : 1;
					}
					return (p2 == null) ? -1 : p1.compareTo(p2);
				}
			};
		}
		// Collections.sort is stable, so columns that compare equal keep the order in which they
		// were gathered, detail by detail as listed.
		Collections.sort(list, comparator);
		return list;
	}
}
