package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Helper queries that collect the repository item ids for a publication hierarchy. They read
 * either the catalog repository snapshot joined to the PROD Repository snapshot, or the PROD
 * snapshot alone.
 */
public class PubUtil
{

  /**
   * Get the item ids of all PROD Repository items linked below the root nodes of the publication hierarchy.
   */
  public HashSet<Long> getAllRootRepoItemIdList(CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy,
                                                String pubHierarchyStartNode, List<BsavedSet> savedSetList) throws Exception
  {
    // A set is used, so an item linked under several roots appears once.
    HashSet<Long> itemIdSet = new HashSet<Long>();
    if ((catRepoInfo != null) && catRepoInfo.isValid())
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try
      {
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        rdf_.setDataBaseOptimizer(conn);
        String savedSetIds = null;
        // savedSetIds stays null for a null or empty list, and then no saved-set filter is added.
        // For sets 5 and 9 it becomes "5,9".
        if ((savedSetList != null) && (savedSetList.size() != 0))
        {
          Iterator<BsavedSet> iter = savedSetList.iterator();
          while (iter.hasNext())
          {
            BsavedSet savedSet = iter.next();
            if (savedSetIds == null)
            {
              savedSetIds = savedSet.getSavedSetId().toString();
            }
            else
            {
              savedSetIds += "," + savedSet.getSavedSetId().toString();
            }
          }
        }
        if (catRepoInfo.isUseCatalogRepo())
        {
          // The CTE takes only top-level nodes (parent id NULL) of the named hierarchy. Its id
          // column is then joined to the PROD Repository link attribute.
          String query = "WITH catalogRepo (item_id, " + catRepoInfo.getIdFname() + ") AS " + "(SELECT s.item_id,"
              + catRepoInfo.getIdFname() + " from " + catRepoInfo.getSnapShotTableName() + " s where "
              + catRepoInfo.getParentIdFname() + " IS NULL and " + catRepoInfo.getHierarchyNameFname() + " =?";
          if (pubHierarchyStartNode != null)
          {
            query += " and (" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          // DISTINCT is needed because several root nodes can link to the same PROD item.
          query += ")" + " SELECT distinct p.item_id FROM catalogRepo c, " + catRepoInfo.getProdRepoSnapShotTableName()
              + " p where c." + catRepoInfo.getIdFname() + "=p." + catRepoInfo.getProdRepoLinkAttrFname();
          if (savedSetIds != null)
          {
            query += " and p.ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          pst = conn.prepareStatement(query);
          pst.setString(1, pubHierarchy.getName());
          if (pubHierarchyStartNode != null)
          {
            pst.setString(2, pubHierarchyStartNode);
            // The equality test matches the start node itself, and the LIKE pattern matches its
            // dotted descendants. For example, with start "A.B", "A.B" and "A.B.C" match but
            // "A.BC" does not.
            pst.setString(3, pubHierarchyStartNode + ".%");
          }
        }
        else
        { // only using a single Table.
          String query = "select item_id from " + catRepoInfo.getProdRepoSnapShotTableName() + " where ";
          if (pubHierarchyStartNode != null)
          {
            query += "(" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          else
          {
            // Without a start node, this condition keeps the WHERE clause non-empty, so the
            // saved-set " and ..." clause can still be appended. It also excludes items not placed
            // in any node.
            query += catRepoInfo.getNodeValueFname() + " is not null";
          }
          if (savedSetIds != null)
          {
            query += " and ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          pst = conn.prepareStatement(query);
          if (pubHierarchyStartNode != null)
          {
            pst.setString(1, pubHierarchyStartNode);
            // These are placeholders 1 and 2 here, because the single-table query has no
            // hierarchy-name parameter.
            pst.setString(2, pubHierarchyStartNode + ".%");
          }
        }
        rs = pst.executeQuery();
        while (rs.next())
        {
          itemIdSet.add(new Long(rs.getLong(1)));
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        if (rs != null)
        {
          rs.close();
        }
        if (pst != null)
        {
          pst.close();
        }
        // Errors while releasing the connection are ignored, so they cannot replace the result or
        // an exception already thrown.
        try
        {
          if (customConnection != null)
          {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // Null, not an empty set, means the catalog repository info is absent or not valid. Callers
      // must tell this apart from an empty result.
      return null;
    }
    return itemIdSet;
  }

  /**
   * Get all the root repo node item ids.
   * 
   * @param withAllChildren
   *          - incoming param indicating either get all items started with children or only the ones without children.
   */
  public ArrayList<Long> getRootRepoItemIdList(CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy, String pubHierarchyStartNode,
                                               List<BsavedSet> savedSetList, boolean withAllChildren) throws Exception
  {
    ArrayList<Long> itemIdList = new ArrayList<Long>();
    if ((catRepoInfo != null) && catRepoInfo.isValid())
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try
      {
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        rdf_.setDataBaseOptimizer(conn);
        String savedSetIds = null;
        if ((savedSetList != null) && (savedSetList.size() != 0))
        {
          Iterator<BsavedSet> iter = savedSetList.iterator();
          while (iter.hasNext())
          {
            BsavedSet savedSet = iter.next();
            if (savedSetIds == null)
            {
              savedSetIds = savedSet.getSavedSetId().toString();
            }
            else
            {
              savedSetIds += "," + savedSet.getSavedSetId().toString();
            }
          }
        }
        if (catRepoInfo.isUseCatalogRepo())
        {
          String query = "WITH catalogRepo (item_id, " + catRepoInfo.getIdFname() + ") AS " + "(SELECT s.item_id,"
              + catRepoInfo.getIdFname() + " from " + catRepoInfo.getSnapShotTableName() + " s where "
              + catRepoInfo.getParentIdFname() + " IS NULL and " + catRepoInfo.getHierarchyNameFname() + " =? ";
          if (pubHierarchyStartNode != null)
          {
            query += " and (" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          query += " and " + catRepoInfo.getIdFname();
          // When withAllChildren is true, the query keeps root nodes whose id is no node's parent,
          // so they have no children. When false, it keeps roots that are the parent of at least
          // one node.
          if (withAllChildren)
          {
            query += " not";
          }
          // The IS NOT NULL filter matters for the NOT IN form: a NULL in that list would make NOT
          // IN match no row at all. The subquery is also limited to the same hierarchy, so parents
          // from other hierarchies do not count.
          query += " in (select " + catRepoInfo.getParentIdFname() + " from " + catRepoInfo.getSnapShotTableName()
              + " where " + catRepoInfo.getHierarchyNameFname() + " =? and " + catRepoInfo.getParentIdFname()
              + " IS NOT NULL)" + ")" + " SELECT distinct p.item_id FROM catalogRepo c, "
              + catRepoInfo.getProdRepoSnapShotTableName() + " p where c." + catRepoInfo.getIdFname() + "=p."
              + catRepoInfo.getProdRepoLinkAttrFname();
          if (savedSetIds != null)
          {
            query += " and p.ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          pst = conn.prepareStatement(query);
          int paramIndex = 1;
          pst.setString(paramIndex++, pubHierarchy.getName());
          if (pubHierarchyStartNode != null)
          {
            pst.setString(paramIndex++, pubHierarchyStartNode);
            pst.setString(paramIndex++, pubHierarchyStartNode + ".%");
          }
          // This binds the hierarchy name a second time, for the placeholder in the parent-id
          // subquery. Bind order must follow placeholder order in the SQL, so the start-node pair
          // has to come between the two names.
          pst.setString(paramIndex, pubHierarchy.getName());
        }
        else
        { // only using a single Table.
          String query = "select item_id from " + catRepoInfo.getProdRepoSnapShotTableName() + " where ";
          if (pubHierarchyStartNode != null)
          {
            query += "(" + catRepoInfo.getNodeValueFname() + "=?" + " or "
                + catRepoInfo.getNodeValueFname() + " like ?)";
          }
          else
          {
            query += catRepoInfo.getNodeValueFname() + " is not null";
          }
          if (savedSetIds != null)
          {
            query += " and ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
          }
          // Only the single-table branch orders by sequence number. The catalog branch uses
          // DISTINCT and returns rows in no defined order.
          query += " order by " + catRepoInfo.getSeqNumFname();
          pst = conn.prepareStatement(query);
          if (pubHierarchyStartNode != null)
          {
            pst.setString(1, pubHierarchyStartNode);
            pst.setString(2, pubHierarchyStartNode + ".%");
          }
        }
        rs = pst.executeQuery();
        while (rs.next())
        {
          itemIdList.add(new Long(rs.getLong(1)));
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        if (rs != null)
        {
          rs.close();
        }
        if (pst != null)
        {
          pst.close();
        }
        try
        {
          if (customConnection != null)
          {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // Null, not an empty list, means the catalog repository info is absent or not valid.
      return null;
    }
    return itemIdList;
  }
  
  
  /**
   * Get the item ids of the root catalog nodes that have child nodes, or, when saved sets are given, the PROD
   * Repository items linked to those nodes and contained in the saved sets.
   */
  public ArrayList<Long> getItemIdListInCatalogRepoForProdWithChild(CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy,
                                                                    String pubHierarchyStartNode, ArrayList<BsavedSet> savedSetList) throws Exception
  {
    ArrayList<Long> itemIdList = new ArrayList<Long>();
    if ((catRepoInfo != null) && catRepoInfo.isValid())
    {
      PreparedStatement pst = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try
      {
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        rdf_.setDataBaseOptimizer(conn);
        String query = "WITH catalogRepo (item_id, " + catRepoInfo.getIdFname() + ") AS " + "(SELECT s.item_id,"
            + catRepoInfo.getIdFname() + " from " + catRepoInfo.getSnapShotTableName() + " s where "
            + catRepoInfo.getParentIdFname() + " IS NULL and " + catRepoInfo.getHierarchyNameFname() + " =? ";
        if (pubHierarchyStartNode != null)
        {
          query += " and (" + catRepoInfo.getNodeValueFname() + "=?" + " or "
              + catRepoInfo.getNodeValueFname() + " like ?)";
        }
        query += " and " + catRepoInfo.getIdFname();
        query += " in (select " + catRepoInfo.getParentIdFname() + " from " + catRepoInfo.getSnapShotTableName()
            + " where " + catRepoInfo.getHierarchyNameFname() + " =? and " + catRepoInfo.getParentIdFname()
            + " IS NOT NULL)" + ") SELECT distinct ";
        // With saved sets, the result is PROD Repository item ids filtered by the sets. Without
        // them, it is the catalog node item ids themselves.
        if ((savedSetList != null) && (savedSetList.size() != 0))
        {
          query += " p.item_id FROM catalogRepo c, " + catRepoInfo.getProdRepoSnapShotTableName() + " p where c."
              + catRepoInfo.getIdFname() + "=p." + catRepoInfo.getProdRepoLinkAttrFname();
          String savedSetIds = null;
          Iterator<BsavedSet> iter = savedSetList.iterator();
          while (iter.hasNext())
          {
            BsavedSet savedSet = iter.next();
            if (savedSetIds == null)
            {
              savedSetIds = savedSet.getSavedSetId().toString();
            }
            else
            {
              savedSetIds += "," + savedSet.getSavedSetId().toString();
            }
          }
          query += " and p.ITEM_ID in (select item_id from " + "B_SAVED_SET_ITEM where SAVED_SET_ID in (" + savedSetIds + "))";
        }
        else
        {
          query += " c.item_id FROM catalogRepo c";
        }
        pst = conn.prepareStatement(query);
        int paramIndex = 1;
        pst.setString(paramIndex++, pubHierarchy.getName());
        if (pubHierarchyStartNode != null)
        {
          pst.setString(paramIndex++, pubHierarchyStartNode);
          pst.setString(paramIndex++, pubHierarchyStartNode + ".%");
        }
        // This is the second binding of the hierarchy name, for the parent-id subquery. It is the
        // last placeholder, after the optional start-node pair.
        pst.setString(paramIndex, pubHierarchy.getName());
        rs = pst.executeQuery();
        while (rs.next())
        {
          itemIdList.add(new Long(rs.getLong(1)));
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
        if (pst != null) {
          pst.close();
        }
        try
        {
          if (customConnection != null)
          {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // Null, not an empty list, means the catalog repository info is absent or not valid.
      return null;
    }
    return itemIdList;
  }

  private String getImageURLPreviewColName() throws Exception
  {
    String retVal = "";
    boolean done = false;
    String colTypeStr = null;
    String imageURLColTypeStr = "13";
    for (int i = 0; (i <= EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST.length) && !done; i++)
    {
      String[] entry = EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST[i];
      colTypeStr = entry[0];
      if (colTypeStr.equals(imageURLColTypeStr))
      {
        done = true;
        retVal = entry[1];
      }
    }
    return retVal;
  }

  /**
   * Looks up the display name for a preview column type in the constant table. Any exception
   * yields "", the same value as when no entry matches.
   */
  private String getPreviewColName(int previewColType)
  {
    String retVal = "";
    try
    {
      String colTypeStr = null;
      boolean done = false;
      String previewColTypeText = previewColType + "";
      for (int i = 0; (i <= EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST.length) && !done; i++)
      {
        String[] entry = EPIMConstants.PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST[i];
        colTypeStr = entry[0];
        if (colTypeStr.equals(previewColTypeText))
        {
          done = true;
          retVal = entry[1];
        }
      }
    }
    catch (Exception e)
    {
    }
    return retVal;
  }

  /**
   * Builds the select expression for the main id of the header, from the link relationship below
   * the root node.
   */
  private String getHeaderMainIdSelect(PubRepLinkrelNode rootNode) throws Exception
  {
    BlinkRelationship link = rootNode.getChildNode().getPubCmRepLinkrel().getBlinkRelationship();
    Iterator<BlinkJoinCondition> linkIter = link.getBlinkJoinConditions().iterator();
    BlinkJoinCondition join = linkIter.next();
    // Only the first join condition of the link is used. Its parent format attribute id gives a
    // column name such as "F_42".
    String colName = "F_" + join.getBformatAttrByParentFormatAttrId().getFormatAttrId();
    // The bracketed alias is SQL Server identifier quoting. The result reads like "ALIAS.F_42 as
    // [mainID]".
    return rootNode.getPubCmRepLinkrel().getShortName() + "." + colName + " as [mainID]";

  }

  /**
   * This is one facade shared by all instances. Each query method calls it to set optimizer
   * options on its connection before preparing the statement.
   */
  private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
}
