package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {
	private boolean isSQLServer = DataAccessHelper.isSQLServer();

	/**
	 * Clauses are joined with a single leading space and no connector, so each clause must carry
	 * its own AND/OR. For example, ["a=1", "AND b=2"] gives " a=1 AND b=2". A null or empty list
	 * gives "".
	 */
	private static String combineWhereClauses(ArrayList<String> whereClauseList) throws Exception
	{
		String whereClause = "";
		if (whereClauseList != null && whereClauseList.size() > 0) {
			Iterator<String> strIter = whereClauseList.iterator();
			
			while (strIter.hasNext()) {
				String aClause = strIter.next();
				whereClause += " " + aClause;
			}
			return whereClause;
		}
		return whereClause;
	}
	public String getTaxonomyNodeValueFromItemData(CustomRepositoryItem itemData, MasterRepositoryObject mro) throws Exception{

		String value ="";

		// 2 = taxonomy node special function
		BformatAttr taxNodeBfa = findSpecialFunctionFmtAttr(mro, 2L);
		if (taxNodeBfa == null){
			throw new Exception("No attribute has been defined as the Taxonomy Node attribute for Repository: " + mro.getMasterRepository().getName());
		}

		if (itemData.getItemMap() != null){
			HashMap<String, CustomFormatAttrValue> itemDataMap = itemData.getItemMap();
			// Item values are keyed "F_" + format attribute id, so attribute 57 is read from
			// "F_57". If there is no item map or no value for that key, the method returns "".
			String fName = "F_" + taxNodeBfa.getFormatAttrId().intValue();
			CustomFormatAttrValue cfav = itemDataMap.get(fName);
			if (cfav != null){
				value = cfav.getValue();
			}
		}
		
		return value;

	}


	/*
	 * Returns the set of ownership link ids among the display attributes of the given user preference.
	 * An ownership display attribute has ItemStateColumn -802; its link relationship id is collected,
	 * or 0 when it has no link relationship.
	 */
	private static HashSet<Long> getDispOwnerLinkIdSet(BuserPreference userPreference) {
		HashSet<Long> dispOwnerLinkSet = new HashSet<Long>();

		if (userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null) {
			Iterator<BuserPrefDisplayAttr> iter = userPreference.getBuserPrefDisplayAttrs().iterator();

			while (iter.hasNext()) {
				BuserPrefDisplayAttr displayAttr = iter.next();

				if (displayAttr.getItemStateColumn() != null && displayAttr.getItemStateColumn().intValue() == -802) {
					if (displayAttr.getBlinkRelationship() != null){
						dispOwnerLinkSet.add(displayAttr.getBlinkRelationship().getLinkRelationshipId());
					}else{
						dispOwnerLinkSet.add(new Long(0));
					}
				}
			}
			return dispOwnerLinkSet;

		}

		return dispOwnerLinkSet;
	}

	public Long getProductionItem(long stageItemId, Bsession bsession) throws Exception {
		Long prodItemId = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			long id = 0L;

			String query = "SELECT ITEM_ID FROM B_MASTER_REPOSITORY_ITEM WHERE STAGING_ITEM_ID=?";
			this.getLogger().log(Level.INFO, "query=" + query);
			st = conn.prepareStatement(query);
			st.setLong(1,stageItemId);
			rs = st.executeQuery();

			if (rs != null) {
				// The first row with a non-null ITEM_ID wins. If there are no rows, or only null
				// ids, the method returns null.
				while (rs.next()) {
					id = rs.getLong(1);
					if (!rs.wasNull()) {
						prodItemId = new Long(id);
						break;
					}
					prodItemId = null;
				}
				rs.close();
			}
			st.close();
			// The read is committed so the connection does not keep a transaction open.
			conn.commit();

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {};
			throw new CatalogException("repositoryData.facade",
					"profile.facade.error.getAttrList", vargs, e,
					bsession);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ee) {
			}
			try {
				if (st != null)
					st.close();
			} catch (Exception ee) {
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ee) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return prodItemId;
	}

	/**
	 * Tree node over one user preference level. Children are kept unique by list containment,
	 * which compares by identity because this class defines no equals.
	 */
	private class LevelNode{

		private Long id;
		private Long parentId;
		private BuserPrefLevel value;
		private LevelNode parent;
		private List<LevelNode> children = new ArrayList<LevelNode>();
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public Long getParentId() {
			return parentId;
		}
		public void setParentId(Long parentId) {
			this.parentId = parentId;
		}
		public BuserPrefLevel getValue() {
			return value;
		}
		public void setValue(BuserPrefLevel value) {
			this.value = value;
		}
		public LevelNode getParent() {
			return parent;
		}
		public void setParent(LevelNode parent) {
			this.parent = parent;
		}
		public List<LevelNode> getChildren() {
			return children;
		}
		public void setChildren(List<LevelNode> children) {
			this.children = children;
		}

		public void addChild(LevelNode child){
			// A null child or one already present is ignored, so linking the same pair twice
			// leaves one entry.
			if (!this.children.contains(child) && child != null){
				this.children.add(child);
			}
 		}

	}

	/**
	 * Breadth-first walk that appends each node's level to nodeList, so a parent always precedes
	 * its children. A null root adds nothing.
	 */
	private void levelOrderNodeTree(LevelNode root, List<BuserPrefLevel> nodeList){

		Queue <LevelNode>  q = new LinkedList <LevelNode> ();
        if (root == null)
            return;
        q.add(root);
        while (!q.isEmpty()) {
            LevelNode n = q.remove();
            nodeList.add(n.getValue());
            if (n.getChildren() != null){
            	for (LevelNode child : n.getChildren()) {
            		q.add(child);
            	}
            }

        }
	}

	private void levelOrderNodeTree(ArrayList <LevelNode> rootList, List<BuserPrefLevel> nodeList){

		Queue <LevelNode>  q = new LinkedList <LevelNode> ();

		if (rootList == null || rootList.size() == 0){
			return;
		}
		else{
			// Each root's tree is drained from the queue before the next root is added, so the
			// output is grouped tree by tree, each tree in breadth-first order.
			Iterator<LevelNode> iter = rootList.iterator();
			while(iter.hasNext()){
				LevelNode root =  iter.next();
		        q.add(root);
		        while (!q.isEmpty()) {
		            LevelNode n = q.remove();
		            nodeList.add(n.getValue());
		            if (n.getChildren() != null){
		            	for (LevelNode child : n.getChildren()) {
		            		q.add(child);
		            	}
		            }
		        }
	        }
		}
	}

    /**
     * Create tree structure for the given linked level list.
     */
	private LevelNode createTree(List<BuserPrefLevel> nodes){
		// Two passes: all nodes are registered first so a level can name a parent that appears
		// later in the list. A repeated level id keeps only the last node.
		HashMap<Long, LevelNode> mapTmp = new HashMap<Long, LevelNode>();

		for (BuserPrefLevel current : nodes) {
			LevelNode node = new LevelNode();
			node.setId(current.getUserPrefLevelId());
			node.setValue(current);
			mapTmp.put(current.getUserPrefLevelId(), node);
		}

		for (BuserPrefLevel current : nodes) {
			Long parentId = current.getPrevUserPrefLevelId();

			if (parentId != null) {
				LevelNode parent = mapTmp.get(parentId);
				LevelNode curNode = mapTmp.get(current.getUserPrefLevelId());
				// A level whose parent id is not in the list stays detached and is neither linked
				// nor reached from the root.
				if (parent != null)
				{
					curNode.setParent(parent);
					parent.addChild(curNode);
				}
			}
		}

		// get the root
		LevelNode root = null;
		// A level counts as a root when its previous level id is null or 0. With several
		// candidates, the one returned depends on HashMap iteration order.
		for (LevelNode node : mapTmp.values()) {
			if ((node.getValue().getPrevUserPrefLevelId() == null || node.getValue().getPrevUserPrefLevelId().intValue() == 0 )) {
				root = node;
				break;
			}
		}
		return root;
	}

    /**
     * Create tree structure(could be more than one) for the given linked level list.
     */
	private ArrayList<LevelNode> createTreeList(List<BuserPrefLevel> nodes){
		HashMap<Long, LevelNode> mapTmp = new HashMap<Long, LevelNode>();

		for (BuserPrefLevel current : nodes) {
			LevelNode node = new LevelNode();
			node.setId(current.getUserPrefLevelId());
			node.setValue(current);
			mapTmp.put(current.getUserPrefLevelId(), node);
		}

		for (BuserPrefLevel current : nodes) {
			Long parentId = current.getPrevUserPrefLevelId();

			if (parentId != null) {
				LevelNode parent = mapTmp.get(parentId);
				LevelNode curNode = mapTmp.get(current.getUserPrefLevelId());
				if (parent != null)
				{
					curNode.setParent(parent);
					parent.addChild(curNode);
				}
			}
		}

		// get the roots
		ArrayList<LevelNode> rootList = new ArrayList<LevelNode>();
		// Every root is kept, but their order follows HashMap iteration, not the input order.
		for (LevelNode node : mapTmp.values()) {
			if ((node.getValue().getPrevUserPrefLevelId() == null || node.getValue().getPrevUserPrefLevelId().intValue() == 0 )) {
				rootList.add(node);
			}
		}
		return rootList;
	}

	/**
	 * Returns alias names in breadth-first level order, parents before children. It returns null
	 * when joinLinkMap is empty. Names are "link" + relationship id + token, plus "_" + level id
	 * when appendLevelId is set. For example, relationship 12 and level 34 with no token give
	 * "link12_34".
	 */
	private ArrayList<String> sortJoinLink(HashMap<String, HashSet<String>> joinLinkMap, List<BuserPrefLevel> linkedLevelList, boolean appendLevelId){
		if (joinLinkMap == null || joinLinkMap.size() == 0){
			return null;
		}
		else{
			ArrayList<String> joinLinkList = new ArrayList<String>();

			ArrayList<LevelNode> rootLevelList = createTreeList(linkedLevelList);

			ArrayList<BuserPrefLevel> sortedLinkedLevelList = new ArrayList<BuserPrefLevel>();
			levelOrderNodeTree(rootLevelList, sortedLinkedLevelList);

			for(BuserPrefLevel upl: sortedLinkedLevelList){
				// Levels that are not reachable from any root produce no name here.
				String linkStr = "link" + upl.getBlinkRelationship().getLinkRelationshipId().intValue();
				if (upl.getToken() != null){
					linkStr += upl.getToken();
				}
				if (appendLevelId){
					linkStr += "_" + upl.getUserPrefLevelId();
				}

				HashSet set = joinLinkMap.get(linkStr.trim());
				joinLinkList.add(linkStr);
			}

			return joinLinkList;

		}
	}

	/**
	 * Returns the error indicators of items linked to one item. In count mode, totalRows holds the
	 * number of matching rows. Otherwise there is one item whose errorItemMap maps link
	 * relationship id to (linked item id → indicator).
	 */
	public CustomRepositoryItemList getErrorIndFromLinkedItems(
			MasterRepositoryObject masterRep, CustomRepositoryItem itemData,
			BuserPreference userPreference, boolean errorCountOnly, Bsession bsession)
	throws CatalogException {
		CustomRepositoryItemList result = new CustomRepositoryItemList();

		PreparedStatement st = null;
		ResultSet rs = null;

		// A null item returns total 0 without opening a connection.
		if (itemData == null) {
			result.setTotalRows(new Long(0));
			return result;
		}
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String query = "SELECT ";
			String repoAlias = "bmi";

			List<BuserPrefLevel> linkedLevelList = null;
			String linkedLevelFromClause = "";
			HashMap<Long, HashSet<String>> linkedDisplayAttrHash = new HashMap<Long, HashSet<String>>();
			StringBuffer linkedLevelCTEBuf = new StringBuffer();
			StringBuffer linkedLevelCTEBufNoAttrData = new StringBuffer();

			if (errorCountOnly) {
				query += "count(*)";
			} else {
				query += repoAlias + "." + "ITEM_ID"
						+ ", " + repoAlias + "." + "HAS_ERROR_IND";
			}

			String noNullSqlStr = "";

			linkedLevelList = getLinkedLevels(userPreference, true, linkedDisplayAttrHash, bsession);

			// If there is no preference set up, return empty item.
			if (linkedLevelList == null || linkedLevelList.size()==0){
				// With no linked levels configured, the method returns no items and a total of 0.
				result.setItems(null);
				result.setTotalRows(0L);
				return result;
			}else{
				// Now construct all needed SQL from user preference.
				HashSet<String> constJoinSet = new HashSet<String>();
				if ( linkedLevelList != null ) {
					HashMap<Long, HashSet<Long>> neededJoinColMap = composeNeededJoinColMap(linkedLevelList, bsession);
					HashMap<String, String> joinStrHash = new HashMap<String, String>();
					HashMap<String, HashSet<String>> joinLinkHash = new HashMap<String, HashSet<String>>();

					Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
					while( linkedIter.hasNext() ) {
						BuserPrefLevel upl = linkedIter.next();

						// The alias "link<relId>_<levelId>" names both the joined CTE and its
						// selected columns. The reading loop below rebuilds the same names, so the
						// two must change together.
						String snapLinkAlias = "link" + upl.getBlinkRelationship().getLinkRelationshipId() + "_" + upl.getUserPrefLevelId();

						HashSet<String> thisLevelDisplayAttrSet = linkedDisplayAttrHash.get(upl.getUserPrefLevelId());

						if (!errorCountOnly){
							query += ", " + snapLinkAlias + "." + snapLinkAlias + "_ITEM_ID" + ", " + snapLinkAlias + "." + snapLinkAlias + "_HAS_ERROR_IND";
						}
						if (noNullSqlStr.length() != 0 ) {
							noNullSqlStr += " or ";
						}
						// The ORed conditions keep only rows where at least one linked level has a
						// nonzero error indicator.
						noNullSqlStr += " " + snapLinkAlias + "_HAS_ERROR_IND" + " != 0";
						composeLinkedLevelCTE(linkedLevelCTEBuf, linkedLevelCTEBufNoAttrData, upl, false, isSQLServer,
								false, thisLevelDisplayAttrSet, neededJoinColMap.get(upl.getLinkedRepoId()),
								true, true, bsession);

						// Each table needs its own join link set.
						HashSet<String> joinLinkSet = new HashSet<String>();
						String joinConditionStr = composeLinkJoinClause(upl, linkedLevelList, joinLinkSet,
								true, constJoinSet, true, bsession);

						joinStrHash.put(snapLinkAlias, joinConditionStr);
						joinLinkHash.put(snapLinkAlias, joinLinkSet);
					}

					// Joins are emitted in breadth-first level order so each parent level is
					// joined before its children.
					ArrayList<String> joinLinkList  = sortJoinLink(joinLinkHash, linkedLevelList, true);
					if (joinLinkList != null){
						Iterator<String> iter = joinLinkList.iterator();
						while(iter.hasNext()){
							String joinLink = iter.next().trim();
							linkedLevelFromClause += " LEFT JOIN " + joinLink + " ON " + joinStrHash.get(joinLink);
						}
					}


				}

				// Query the snapshot table directly, aliased as snap<repoId>.
				int repoId = masterRep.getMasterRepository().getRepositoryId().intValue();
				String withNoLock = "";
				// The NOLOCK hint is added only on SQL Server, to both the item table and the
				// snapshot table.
				if (DataAccessHelper.isSQLServer) {
					withNoLock = "WITH (NOLOCK)";
				}

				query += " FROM " + "B_MASTER_REPOSITORY_ITEM" + " bmi " + withNoLock + "  JOIN B_SNAPSHOT_" + repoId + " snap" + repoId + " " + withNoLock + "  ON " + "bmi.ITEM_ID= snap"	+ repoId + ".ITEM_ID" + linkedLevelFromClause;
				// Exactly two parameters are used: 1 is the repository id and 2 is the single item
				// id inside IN.
				query += " WHERE " + "bmi" + "." + "REPOSITORY_ID"	+ "=? AND " + "bmi" + "." + "ITEM_ID" + " IN (";
					query += "?";
				query += ")";

				// Add the constant join conditions collected while composing the join clauses.
				if (constJoinSet != null && constJoinSet.size() != 0){
					Iterator<String> iter = constJoinSet.iterator();
					while(iter.hasNext()){
						String constJoinCondition = iter.next();
						query += " and " + constJoinCondition;
					}
				}

				// Add CTE to beginning of query.
				String linkedLevelCTEStr = linkedLevelCTEBuf.toString();

				// The CTE selects the error indicator instead of the attribute data.
				linkedLevelCTEStr = linkedLevelCTEStr.replaceAll("ATTR_DATA", "HAS_ERROR_IND");

				// The CTE text must come before SELECT for the WITH clause to be valid.
				query = linkedLevelCTEStr + " " + query;

				// Now add the additional link level constraints
				if (noNullSqlStr.length() != 0 ) {
					query += " and (" + noNullSqlStr +")";
				}

				this.getLogger().log(Level.INFO,
					"SQL: " + query);

				st = conn.prepareStatement(query);

				st.setLong(1, masterRep.getMasterRepository().getRepositoryId().longValue());
				st.setLong(2, itemData.getItemId());

				rs = st.executeQuery();
				conn.commit();

				if (!errorCountOnly) {
					ArrayList<CustomRepositoryItem> resultList = new ArrayList<CustomRepositoryItem>();

					CustomRepositoryItem item = new CustomRepositoryItem();

					HashMap<Long,HashMap<Long,Long>> errorItemMap = new HashMap<Long,HashMap<Long,Long>>();

					item.setItemId(itemData.getItemId());
					item.setErrorItemMap(errorItemMap);
					resultList.add(item);

					while (rs.next()) {

						// The item id is preset from itemData, so this branch runs only when that
						// id is null.
						if (item.getItemId() == null) {
							item.setItemId(getLongValue(rs,  "ITEM_ID", null));
							item.setHasErrorInd(getLongValue(rs,  "HAS_ERROR_IND",
									new Long(2L)));
						}
						if (linkedLevelList == null) {
							continue;
						}

						// Extract error indicators for linked items.
						Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();

						while( linkedIter.hasNext() ) {
							BuserPrefLevel upl = linkedIter.next();

							String snapLinkAlias = "link" + upl.getBlinkRelationship().getLinkRelationshipId();

							String key =  snapLinkAlias + "_" + upl.getUserPrefLevelId() + "_"  + "ITEM_ID";
							Long idValue = getLongValue(rs, key, null);

							key = snapLinkAlias + "_" + upl.getUserPrefLevelId() + "_"  +  "HAS_ERROR_IND";
							Long indValue = getLongValue(rs, key, null);
							// Only nonzero indicators are recorded. Levels whose linked item has
							// no row or indicator 0 add nothing.
							if (indValue != null && indValue.intValue() != 0){ // 0 is the clean value
								// Get link relationship/id hash for this level.
								HashMap<Long,Long> idHash = errorItemMap.get(upl.getBlinkRelationship().getLinkRelationshipId());

								if (idHash == null) {
									idHash = new HashMap<Long,Long>();
									errorItemMap.put(upl.getBlinkRelationship().getLinkRelationshipId(),idHash);
								}

								idHash.put(idValue, indValue);
							}
						}
					}
					result.setItems(resultList);
					// In list mode the total is always 1, the single item built above.
					result.setTotalRows((long)resultList.size());

				} else {
					if (rs.next()) {
						long totalRows = rs.getLong(1);
						result.setTotalRows(totalRows);
					}
				}

				if (st != null) {
					st.close();
				}
				if (rs != null) {
					rs.close();
				}

			}


		} catch (Exception e) {
			// CatalogException passes through unchanged. Any other exception is logged and wrapped
			// with the repository name.
			if (e instanceof CatalogException) {
				throw ((CatalogException) e);
			}
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(),e);
			getLogger().severe(e);
			Object vargs[] = { masterRep.getMasterRepository().getName()};
			throw new CatalogException(
					"repositoryData.facade",
					"repository.data.facade.error.getItemList", vargs,
					e, bsession);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ee) {
			}
			try {
				if (st != null)
					st.close();
			} catch (Exception ee) {
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ee) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return result;
	}

}
