package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * Builds paged lists of item ids joined through b_repository_link and loads the items for them,
 * writing Oracle-style SQL (rownum) or SQL Server SQL (TOP and ROW_NUMBER) depending on the
 * database.
 */
public class RepositoryLinkFacade extends BaseFacade
{
	/**
	 * The SQL dialect is decided once, when the facade is created, and is not checked again per
	 * query.
	 */
	private boolean isSQLServer = DataAccessHelper.isSQLServer();
	
	/**
	 * Returns one page of items from the relationship's parent repository that are linked to the
	 * given item, or not linked when linkedInd is false, together with a total row count.
	 */
	private CustomRepositoryItemList getLinkedParentItemListWithManualLink(CustomRepositoryItem item, 
			BlinkRelationship linkRelationship, boolean linkedInd, BuserPreference parentUserPreference,
			BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, 
			SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession,
			Connection conn) throws Exception
	{
		CustomRepositoryItemList itemList = new CustomRepositoryItemList();
		BmasterRepository parentRepository = linkRelationship.getBmasterRepository();
		
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

		// Only users who are not system users get an attribute security map; for system users null
		// is passed on to the where clause and item loading.
		if (!isSystemUser)
		{
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(parentRepository.getMasterRepositoryId(), 0, bsession);
		}
		
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject masterRepositoryObj = 
					repositoryFacade.getMasterRepository(parentRepository.getRepositoryId(), bsession);
		Bprofile bProfile = masterRepositoryObj.getMasterRepository().getBprofile();
		
		BaseCatalog baseCatalog = null;
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

		// The profile's format type code can be unset, so it is then looked up by profile id
		// before the catalog is chosen.
		if (bProfile.getFormatTypeCode() == null) 
		{
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(
					bProfile.getProfileId(), bsession);
			baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
		} 
		else 
		{
			baseCatalog = CatalogFactory.getInstance().getCatalog(bProfile.getFormatTypeCode(), bsession);
		}

		String whereClause = repositoryDataFacade.getUserWhereClause(masterRepositoryObj,
				parentUserPreference, null, null, textSearchConfig, null, null, singleFilter, 
				attrSecurityMap, null, null, bsession);
		// The sort clause stays null, so the parent id page is ordered by item_id alone.
		String sortClause = null;
		
		String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);

		// The given item is the child side of the link, so its id filters l.child_item_id and the
		// returned ids are parent items.
		ArrayList<Long>childItemIdList = retrieveParentItemIdListForManualLink(snapShotTableName,
				parentRepository.getRepositoryId(), linkRelationship.getLinkRelationshipId(),
				linkedInd, item.getItemId(), startRow, endRow, whereClause, sortClause, conn);

		itemList = repositoryDataFacade.getItemListByItemIdUsingParser(masterRepositoryObj, childItemIdList, null, null, 
				masterRepositoryObj.getMasterRepository().getBprofile(),
						parentUserPreference, false, baseCatalog, attrSecurityMap,
						false, bsession);

		int count = 0;
		
		if (linkedInd)
		{
			// The linked total is the number of repository links that getRepositoryLinkList
			// returns for this item; it stays 0 when that list is null or empty.
			List<BrepositoryLink>repoLinkList = getRepositoryLinkList(linkRelationship,  item.getItemId(), false, bsession);

			if (repoLinkList != null && repoLinkList.size() != 0)
			{
				count = repoLinkList.size();
			}
		}
		else
		{
			count = getTotalItemCount(conn, snapShotTableName);

			if (childItemIdList != null && childItemIdList.size() != 0)
			{
				count -= childItemIdList.size();
			}
		}
		
		itemList.setTotalRows(new Long(count));	
		
		getLogger().log(Level.FINE, "Exit");
		return itemList;
	}

	/**
	 * Child-side twin of retrieveParentItemIdListForManualLink: the snapshot item_id is matched to
	 * l.child_item_id, and the parent item id is the filter.
	 */
	private ArrayList<Long>retrieveChildItemIdListForManualLink(String snapShotTableName, Long childRepositoryId,
			Long linkRelationshipId, boolean linkedInd, Long parentItemId, int startRow, int endRow, 
			String whereClause, String sortClause, Connection conn) throws Exception
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		repositoryDataFacade.setDataBaseOptimizer(conn);

		String query = null;
		if (!isSQLServer)
		{        	
			// The snapshot subquery uses the TABLE_ALIAS_SNAPSHOT alias, so any whereClause
			// appended after it has to refer to that alias.
			query = new StringBuilder("select item_id from (select item_id, rownum r from b_repository_link l, (select ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id from ").append(snapShotTableName).append(
					" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();

			if (whereClause != null && whereClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" ").append(whereClause).toString();
			}

			if (sortClause != null && sortClause.length() != 0)
			{
				// A non-empty sortClause has to carry its own ORDER BY keyword; item_id is
				// appended after it so rows with equal sort values still come back in a fixed
				// order.
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(",").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id)").toString();
			}		
			else
			{
				query = new StringBuilder(String.valueOf(query)).append(")").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(" q where ").toString();

			if (!linkedInd)
			{
				// The "not" negates the whole parenthesised join condition that follows it.
				query = new StringBuilder(String.valueOf(query)).append("not ").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append("(q.item_id = l.child_item_id and ").append("l.link_relationship_id=? and l.parent_item_id=?)").toString();

			if (sortClause == null || sortClause.length() == 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" order by item_id").toString();
			}

			// Rows are numbered from 1 and both bounds are inclusive; startRow 11 and endRow 20
			// return up to 10 ids.
			query = new StringBuilder(String.valueOf(query)).append(") a where a.r<=? and a.r>=?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);
			pst.setLong(1, linkRelationshipId);
			pst.setLong(2, parentItemId);
			// The placeholders read "a.r<=? and a.r>=?", so endRow is bound before startRow.
			pst.setInt(3, endRow);
			pst.setInt(4, startRow);
		}
		else
		{           
			// endRow is written into the SQL text as the TOP limit, and only the lower bound Row
			// >= startRow is bound as a parameter; together they give the same inclusive range as
			// the Oracle branch.
			query = new StringBuilder("SELECT item_id FROM ( SELECT TOP ").append(
					endRow).append(" ROW_NUMBER() OVER (").toString();

			if (sortClause != null && sortClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(",").toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append("ORDER BY ").toString();
			}
			// The table alias is TABLE_ALIAS_REPO_SUB_QUERY followed by the repository id, and
			// every later reference to item_id has to use that same alias.
			query = new StringBuilder(String.valueOf(query)).append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(
					".item_id ) AS Row,").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(".item_id FROM ").toString();

			boolean idParam = false;
			if (whereClause != null && whereClause.length() != 0)
			{
				// On SQL Server the whereClause is placed in the FROM list, so here it must be a
				// table expression that ends with the alias built above, not a bare condition.
				query = new StringBuilder(String.valueOf(query)).append("b_repository_link l, ").append(whereClause).toString();
				query = new StringBuilder(String.valueOf(query)).append(" where ").toString();

				if (!linkedInd)
				{
					query = new StringBuilder(String.valueOf(query)).append("not ").toString();
				}

				query = new StringBuilder(String.valueOf(query)).append("(").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(
						".item_id = l.child_item_id and ").append("l.link_relationship_id=? and l.parent_item_id=?)").toString();
				idParam = true;
			}
			else 
			{
				if (linkedInd)
				{
					query = new StringBuilder(String.valueOf(query)).append("b_repository_link l, ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(
							childRepositoryId).toString();

					query = new StringBuilder(String.valueOf(query)).append(" where ").toString();
					query = new StringBuilder(String.valueOf(query)).append("(").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(
							".item_id = l.child_item_id and ").append("l.link_relationship_id=? and l.parent_item_id=?)").toString();
				}
				else
				{        	
					// unlinked items: every snapshot item minus the children already linked to the parent
					query = new StringBuilder(String.valueOf(query)).append(" (select item_id from ").append(snapShotTableName).append(" except select child_item_id from b_repository_link l where l.link_relationship_id=?").append(
							" and l.parent_item_id=? ) ").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).toString();
				}
				idParam = true;
			}

			query = new StringBuilder(String.valueOf(query)).append(") as tempTable WHERE  Row >= ?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);
			if (idParam)
			{
				pst.setLong(1, linkRelationshipId);
				pst.setLong(2, parentItemId);
				pst.setInt(3, startRow);
			}
			else
			{
				pst.setInt(1, startRow);
			}
		}

		rs = pst.executeQuery();
		ArrayList<Long>itemIdList = new ArrayList<Long>();

		while (rs.next())
		{
			itemIdList.add(new Long(rs.getLong(1)));
		}

		rs.close();
		pst.close();

		return itemIdList;
	}

	/**
	 * Counts snapshot items whose id is in, or with linkedInd false not in, the children linked to
	 * parentItemId under the relationship.
	 */
	private static int getTotalChildItemCountForManualLink(Connection conn, String snapShotTableName, String whereClause, 
			Long parentItemId, Long linkRelationshipId, boolean linkedInd) throws Exception
	{
		String countQuery = new StringBuilder("select count(*) from ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();
		if (whereClause != null)
		{
			// A non-null whereClause is appended with no leading space and is followed by "and",
			// so it must start with its own where keyword.
			countQuery = new StringBuilder(String.valueOf(countQuery)).append(whereClause).append(" and ").toString();
		}
		else 
		{
			countQuery = new StringBuilder(String.valueOf(countQuery)).append(" where ").toString();
		}

		countQuery = new StringBuilder(String.valueOf(countQuery)).append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id ").toString();
		if (!linkedInd) countQuery = new StringBuilder(String.valueOf(countQuery)).append(" not ").toString();

		countQuery = new StringBuilder(String.valueOf(countQuery)).append("in (select child_item_id from b_repository_link ").append(
				" where parent_item_id=? and link_relationship_id=?)").toString();
		PreparedStatement countSt = conn.prepareStatement(countQuery);
		// The subquery lists parent_item_id before link_relationship_id, which is the reverse of
		// the binding order in the list queries.
		countSt.setLong(1, parentItemId);
		countSt.setLong(2, linkRelationshipId);

		ResultSet countRs = countSt.executeQuery();
		// count(*) always returns exactly one row, so the result of next() is not checked.
		countRs.next();
		int count = countRs.getInt(1);

		countRs.close();
		countSt.close();

		return count;
	}
	
	/**
	 * Parent-side query: the snapshot item_id is matched to l.parent_item_id, and childItemId
	 * filters l.child_item_id.
	 */
	private ArrayList<Long>retrieveParentItemIdListForManualLink(String snapShotTableName, Long parentRepositoryId,
			Long linkRelationshipId, boolean linkedInd, Long childItemId, int startRow, int endRow, 
			String whereClause, String sortClause, Connection conn) throws Exception
	{
		PreparedStatement pst = null;
		ResultSet rs = null;

		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		repositoryDataFacade.setDataBaseOptimizer(conn);	
		String query = null;

		if (!isSQLServer)
		{
			query = new StringBuilder("select item_id from (select item_id, rownum r from b_repository_link l, (select ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id from ").append(snapShotTableName).append(
					" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();

			if (whereClause != null && whereClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" ").append(whereClause).toString();        		
			}
			if (sortClause != null && sortClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(", ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id)").toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append(")").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(" q where ").toString();
			if (!linkedInd)
			{
				query = new StringBuilder(String.valueOf(query)).append("not ").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append("(q.item_id = l.parent_item_id and ").append("l.link_relationship_id=? and l.child_item_id=?)").toString();

			if (sortClause == null || sortClause.length() == 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" order by item_id").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(") a where a.r<=? and a.r>=?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);
			pst.setLong(1, linkRelationshipId);
			pst.setLong(2, childItemId);
			pst.setInt(3, endRow);
			pst.setInt(4, startRow);
		}
		else
		{
			query = new StringBuilder("SELECT item_id FROM ( SELECT TOP ").append(
					endRow).append(" ROW_NUMBER() OVER (").toString();
			if (sortClause != null && sortClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(",").toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append("ORDER BY ").toString();
			}
			// b_repository_link l is always the first FROM item here; the whereClause, when
			// present, takes the place of the snapshot table and its alias.
			query = new StringBuilder(String.valueOf(query)).append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).append(
					".item_id ) AS Row,").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).append(".item_id FROM ").append(
					"b_repository_link l, ").toString();

			if (whereClause != null && whereClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(whereClause).toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append(" ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(" where ").toString();

			if (!linkedInd)
			{
				query = new StringBuilder(String.valueOf(query)).append(" not ").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append("(").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).append(
					".item_id = l.parent_item_id and ").append("l.link_relationship_id=? and l.child_item_id=?)").toString();

			query = new StringBuilder(String.valueOf(query)).append(") as tempTable WHERE  Row >= ?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);        	
			// Both SQL forms bind the relationship id and the child item id first, and then the
			// row bounds.
			pst.setLong(1, linkRelationshipId);
			pst.setLong(2, childItemId);
			pst.setInt(3, startRow);
		}

		rs = pst.executeQuery();
		ArrayList<Long>itemIdList = new ArrayList<Long>();

		while (rs.next())
		{
			itemIdList.add(new Long(rs.getLong(1)));
		}

		rs.close();
		pst.close();

		return itemIdList;
	}

	/**
	 * Counts every row of the snapshot table with no filter and no link condition.
	 */
	private static int getTotalItemCount(Connection conn, String snapShotTableName) throws Exception
	{
		String countQuery = new StringBuilder("select count(*) from ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();

		PreparedStatement countSt = conn.prepareStatement(countQuery);

		ResultSet countRs = countSt.executeQuery();
		countRs.next();
		int count = countRs.getInt(1);

		countRs.close();
		countSt.close();

		return count;
	}
	
	/**
	 * Defaults: display attributes on, rows 1 to 10000, no sort list, no message filling, and no
	 * Hibernate session.
	 */
	public LinkedItemObj getLinkedItemObjForItem(
			CustomRepositoryItem item, MasterRepositoryObject repository, 
			BlinkRelationship linkRelationship, boolean itemIsParent, boolean trimValue,
			Bsession bsession) throws CatalogException 
	{	
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				true, null, 1, 10000,
				false, bsession, null);
	}

	/**
	 * Same defaults as the shorter overload, except that the caller chooses useDisplayAttrs and
	 * the session.
	 */
	public LinkedItemObj getLinkedItemObjForItem(CustomRepositoryItem item,
			MasterRepositoryObject repository, BlinkRelationship linkRelationship, 
			boolean itemIsParent, boolean trimValue, boolean useDisplayAttrs, Bsession bsession,
			Session session) throws CatalogException
	{
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				useDisplayAttrs, null, 1, 10000,
				false, bsession, session);
	}	

	/**
	 * Pages with caller-given row bounds but no sort list.
	 */
	public LinkedItemObj getLinkedItemObjForItem(CustomRepositoryItem item, 
			MasterRepositoryObject repository, BlinkRelationship linkRelationship,
			boolean itemIsParent, boolean trimValue, boolean useDisplayAttrs,
			int startRow, int endRow, Bsession bsession, Session sessionToUse) throws CatalogException
	{
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				useDisplayAttrs, null, startRow, endRow, false, bsession, sessionToUse);
	}
	
	/**
	 * Passes null for the extra argument that the longer overload expects ahead of sortList.
	 */
	public LinkedItemObj getLinkedItemObjForItem(CustomRepositoryItem item, 
			MasterRepositoryObject repository, BlinkRelationship linkRelationship,
			boolean itemIsParent, boolean trimValue, boolean useDisplayAttrs,
			ArrayList<SortCriteria>sortList, int startRow, int endRow, boolean fillMsgInDynAttr, 
			Bsession bsession, Session sessionToUse) throws CatalogException 
	{				
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				useDisplayAttrs, null, sortList, startRow, endRow, fillMsgInDynAttr, bsession, sessionToUse);
	}
	
}
