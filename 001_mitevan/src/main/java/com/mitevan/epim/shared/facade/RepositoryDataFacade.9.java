package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {

    private boolean isSQLServer = DataAccessHelper.isSQLServer();

    private static String toSqlLiteral(String value, String quote) {
        if (quote.length() == 0) {
            try {
                new BigDecimal(value.trim());
                return value.trim();
            } catch (NumberFormatException e) {
                quote = "'";
            }
        }
        return quote + value.replace("'", "''") + quote;
    }

    private static String getLinkJoinString(BlinkJoinCondition ljc, String parentSnap, String childSnap,
                                            boolean includeNullJoin, Bsession bsession) throws Exception {
        String joinStr = null;
        boolean isDamLink = false;

        if ("3".equals(ljc.getBlinkRelationship().getSubTypeCode())) {
            isDamLink = true;
        }

        boolean castParent = false;
        boolean castChild = false;
        String attrSize = null;

        if (isDamLink) {
            if (ljc.getBformatAttrByParentFormatAttrId() != null &&
                    "VARCHAR".equals(ljc.getBformatAttrByParentFormatAttrId().getDataType())) {
                if (!"VARCHAR".equals(ljc.getBformatAttrByChildFormatAttrId().getDataType())) {
                    attrSize =
                            ljc.getBformatAttrByParentFormatAttrId().getAttributeSize() == null ? "" : ljc.getBformatAttrByParentFormatAttrId().getAttributeSize().toString();
                    castChild = true;
                }
            } else {
                if (ljc.getBformatAttrByChildFormatAttrId() != null &&
                        "VARCHAR".equals(ljc.getBformatAttrByChildFormatAttrId().getDataType())) {
                    attrSize =
                            ljc.getBformatAttrByChildFormatAttrId().getAttributeSize() == null ? "" : ljc.getBformatAttrByChildFormatAttrId().getAttributeSize().toString();
                    castParent = true;
                }
            }
        }

        String parentFa = null;
        if (ljc.getBformatAttrByParentFormatAttrId() != null) {
            parentFa = parentSnap != null ? (parentSnap + ".") : "";
            parentFa += "F_" + ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue();
        }
        String childFa = null;
        if (ljc.getBformatAttrByChildFormatAttrId() != null) {
            childFa = childSnap != null ? (childSnap + ".") : "";
            childFa += "F_" + ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
        }

        String joinValue = ljc.getJoinValue();
        if(EPIMUtility.isValidDynamicItemSecurityFilterAttrValue(joinValue)){
            String originalDefaultValue = joinValue;
            try{
                joinValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(joinValue, bsession, null);
                if(joinValue == null)
                    joinValue = "";
            }catch(Exception e){
                joinValue = originalDefaultValue;
            }
        }

        if (ljc.getJoinValue() != null && ljc.getJoinValue().length() == 0) {
            joinValue = null;
        }

        if (castParent && parentFa != null) {
            parentFa = "cast(" + parentFa + " as varchar(" + attrSize + "))";
        }
        if (castChild && childFa != null) {
            childFa = "cast(" + childFa + " as varchar(" + attrSize + "))";
        }

        String singleQuote = "'";

        if (parentFa != null) {
            if (childFa != null) {
                if (includeNullJoin)
                    joinStr = "((" + parentFa + " = " + childFa + ") or " + "(" + parentFa + " is null and " +
                            childFa + " is null))";
                else
                    joinStr = "(" + parentFa + " = " + childFa + ")";
            } else {
                if (joinValue != null) {

                    if ("INTEGER".equals(ljc.getBformatAttrByParentFormatAttrId().getDataType()) ||
                            "DECIMAL".equals(
                                    ljc.getBformatAttrByParentFormatAttrId().getDataType()) ||
                            "BIGINT".equals(ljc.getBformatAttrByParentFormatAttrId().getDataType()) ||
                            "SMALLINT".equals(
                                    ljc.getBformatAttrByParentFormatAttrId().getDataType()) ||
                            "CURRENCY".equals(ljc.getBformatAttrByParentFormatAttrId().getDataType()))
                        singleQuote = "";

                    joinStr = parentFa + " = " + toSqlLiteral(joinValue, singleQuote);
                } else
                    joinStr = parentFa + " is null";
            }
        } else if (childFa != null) {
            if (joinValue != null) {

                if ("INTEGER".equals(ljc.getBformatAttrByChildFormatAttrId().getDataType()) ||
                        "DECIMAL".equals(ljc.getBformatAttrByChildFormatAttrId().getDataType()) ||
                        "BIGINT".equals(ljc.getBformatAttrByChildFormatAttrId().getDataType()) ||
                        "SMALLINT".equals(
                                ljc.getBformatAttrByChildFormatAttrId().getDataType()) ||
                        "CURRENCY".equals(ljc.getBformatAttrByChildFormatAttrId().getDataType()))
                    singleQuote = "";

                joinStr = childFa + " = " + toSqlLiteral(joinValue, singleQuote);
            } else
                joinStr = childFa + " is null";
        }
        return joinStr;
    }

    public ArrayList<Long> retrieveItemIdList(String viewName, String whereClause, String sortClause,
                                              Connection conn) throws Exception {

        PreparedStatement pst = null;
        ResultSet rs = null;

        setDataBaseOptimizer(conn);

        String query = "select item_id from " + viewName;

        if (whereClause != null && whereClause.length() != 0) {
            query = query + " " + whereClause;
        }
        if (sortClause != null && sortClause.length() != 0) {
            query = query + sortClause;
        }

        getLogger().log(Level.FINE, "query: " + query);

        pst = conn.prepareStatement(query);
        rs = pst.executeQuery();
        ArrayList<Long> itemIdList = new ArrayList<Long>();

        while (rs.next()) {
            itemIdList.add(Long.valueOf(rs.getLong(1)));
        }
        rs.close();
        pst.close();

        return itemIdList;
    }

    private ArrayList<Long> retrieveItemIdList(String snapShotTableName, Long repoId, String whereClause,
                                               String sortClause, String sortColumnStr) throws Exception {

        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Long> itemIdList = new ArrayList<Long>();
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            setDataBaseOptimizer(conn);

            String query = "select distinct " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id";
            if (sortColumnStr != null && sortColumnStr.length() != 0) {
                query = query + "," + sortColumnStr;
            }

            query = query + " FROM ";


            if (whereClause != null && whereClause.length() != 0) {
                query = query + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + " " +
                        whereClause;
            } else
                query =
                        query + " " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId;

            if (sortClause != null && sortClause.length() != 0) {
                query = query + sortClause;
            }
            getLogger().log(Level.FINE, "query: " + query);

            pst = conn.prepareStatement(query);
            rs = pst.executeQuery();

            while (rs.next()) {
                itemIdList.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pst != null) {
                pst.close();
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception exception) {
            }
        }
        return itemIdList;
    }

    private ArrayList<Long> retrieveItemIdList(String snapShotTableName, Long repoId,
                                               List<String> whereClauseList, String sortClause,
                                               String sortColumnStr) throws Exception {

        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Long> itemIdList = new ArrayList<Long>();
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            setDataBaseOptimizer(conn);

            String query = null;
            if (whereClauseList != null && whereClauseList.size() != 0) {
                for (Iterator<String> iter = whereClauseList.iterator(); iter.hasNext(); ) {
                    if (query == null)
                        query = "";
                    else
                        query = query + " intersect ";

                    query = query + "select distinct " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id";

                    if (sortColumnStr != null && sortColumnStr.length() != 0)
                        query = query + "," + sortColumnStr;

                    query = query + " FROM ";

                    String whereClause = iter.next();
                    query =
                            query + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +
                            " " + whereClause;
                }
            } else {
                query = "select distinct " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id";

                if (sortColumnStr != null && sortColumnStr.length() != 0) {
                    query = query + "," + sortColumnStr;
                }
                query = query + " FROM ";
                query = query + " " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId;
            }

            if (sortClause != null && sortClause.length() != 0) {
                query = query + sortClause;
            }
            getLogger().log(Level.FINE, "query: " + query);

            pst = conn.prepareStatement(query);
            rs = pst.executeQuery();

            while (rs.next()) {
                itemIdList.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pst != null) {
                pst.close();
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception exception) {
            }
        }
        return itemIdList;
    }

    private ArrayList<Long> retrieveItemIdList(String snapShotTableName, Long repoId, int startRow, int endRow,
                                               String whereClause, String sortClause, Connection conn,
                                               Bsession bsession) throws Exception {

        PreparedStatement pst = null;
        ResultSet rs = null;

        setDataBaseOptimizer(conn);

        if (startRow <= 1) {
            return retrieveItemIdListForFirstPage(snapShotTableName, repoId, endRow, whereClause, sortClause, conn,
                                                  bsession);
        }

        String query = null;

        if (isSQLServer) {
            if (sortClause != null && sortClause.length() != 0) {
                query =
                        "SELECT item_id FROM ( SELECT TOP " + endRow + " ROW_NUMBER() OVER (" + sortClause + ") AS Row," +
                        EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id FROM " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT;
            } else {

                query =
                        "SELECT item_id FROM ( SELECT TOP " + endRow + " ROW_NUMBER() OVER (ORDER BY " + EPIMConstants.TABLE_ALIAS_SNAPSHOT +
                        ".item_id ) AS Row," + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id FROM " + snapShotTableName + " " +
                        EPIMConstants.TABLE_ALIAS_SNAPSHOT;
            }


            if (whereClause != null && whereClause.length() != 0) {
                String rootAliasToFind = "s" + repoId.longValue();
                whereClause =
                        whereClause.replaceAll(rootAliasToFind, EPIMConstants.TABLE_ALIAS_SNAPSHOT); // point the repository alias at the snapshot alias
                MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(repoId, bsession);
                query =
                        query + "," + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +
                        repoId + this.addItemSecLinkRelTables(mro, bsession) + " " + whereClause + " and " +
                        EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id=" + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repoId +
                        ".item_id ";
            }

            if (sortClause != null && sortClause.length() != 0) {
                query = query + " " + sortClause;
            } else {
                query = query + " ORDER BY item_id";
            }
            query = query + ") as tempTable WHERE  Row >= ?";

            getLogger().log(Level.FINE, "query: " + query);

            pst = conn.prepareStatement(query);
            pst.setInt(1, startRow);
        } else {
            if (sortClause != null && sortClause.length() != 0) {
                query =
                        "select a.item_id from (select item_id, rownum r from (select /*+INDEX(t EPIMCONTEXTINDEX)*/ " +
                        EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id as item_id " + "from " + snapShotTableName + " " +
                        EPIMConstants.TABLE_ALIAS_SNAPSHOT + "," + "B_MASTER_REPOSITORY_ITEM" + " " +
                        EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;

                if (whereClause != null && whereClause.length() != 0) {
                    query = query + " " + whereClause + " and";
                } else {
                    query = query + " where";
                }
                query = query + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id=" + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +
                        ".item_id " + sortClause + ",item_id) where";
            } else {
                query =
                        "select a.item_id from (select /*+INDEX(t EPIMCONTEXTINDEX)*/ " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id as item_id " + "from " +
                        snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + "," + "B_MASTER_REPOSITORY_ITEM" +
                        " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;

                if (whereClause != null && whereClause.length() != 0) {
                    query = query + " " + whereClause + " and ";
                } else {
                    query = query + " where ";
                }

                query = query + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + ".item_id=" + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +
                        ".item_id ";
            }
            query = query + "  ) a limit " + (endRow - startRow) + " offset " + (startRow - 1);

            getLogger().log(Level.FINE, "query: " + query);

            pst = conn.prepareStatement(query);
        }

        rs = pst.executeQuery();

        ArrayList<Long> itemIdList = new ArrayList<Long>();

        while (rs.next()) {
            itemIdList.add(Long.valueOf(rs.getLong(1)));
        }
        rs.close();
        pst.close();

        return itemIdList;
    }

}
