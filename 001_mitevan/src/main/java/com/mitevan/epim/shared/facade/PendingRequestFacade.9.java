package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

public class PendingRequestFacade extends BaseFacade {
    //singleton
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static RepositoryDataFacade repositoryDataFacade;

    /**
     * Fixed per instance. Anything other than SQL Server gets Oracle syntax: to_date, rownum and
     * alter session.
     */
    private boolean isSQLServer = DataAccessHelper.isSQLServer();

    /**
     * The fragment ends at "=" and leaves the inner subselect open. Callers append the repository
     * value or a "?" and then close both this subselect and any enclosing parenthesis.
     */
    private static String PENDING_REQ_REPO_SUB = "PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from "
            + "B_PENDING_REQUEST_REPO" + " where "
            + "MASTER_REPOSITORY_ID" + "=";

    static {
        // One RepositoryDataFacade is shared by all instances and by the static methods.
        repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    }

    /**
     * Returns null when there is no config or it has no attributes. Null prefixes become empty
     * strings. An attribute is skipped when it lacks a search type or column code, or when it
     * yields no clause. If nothing qualifies, the result is null.
     */
    private String getSQLWhereClauseOnPendingRequest(BtextSearchConfig requestSearchConfig,
            String requestPrefix, String requestDetailPrefix, String requestAttrPrefix) throws Exception {
        String searchStr = null;
        String stateQueryStr = null;
        Iterator<BtextSearchConfigAttr> stateIter = null;
        BtextSearchConfigAttr searchConfigAttr = null;
        String sqlColumn = null;
        int itemStateCol;
        boolean isStateAndCondition = false;

        if (requestSearchConfig == null) {
            return null;
        }

        if ((requestSearchConfig.getBtextSearchConfigAttrs() == null)
                || (requestSearchConfig.getBtextSearchConfigAttrs().size() == 0)) {
            return null;
        }

        if (requestPrefix == null) {
            requestPrefix = "";
        }

        if (requestDetailPrefix == null) {
            requestDetailPrefix = "";
        }

        if (requestAttrPrefix == null) {
            requestAttrPrefix = "";
        }

        // a missing or zero indicator combines the conditions with AND
        isStateAndCondition = (requestSearchConfig.getAndOrInd() == null)
                || (requestSearchConfig.getAndOrInd().longValue() == 0L);

        stateIter = requestSearchConfig.getBtextSearchConfigAttrs().iterator();

        while (stateIter.hasNext()) {
            searchConfigAttr = stateIter.next();

            if ((searchConfigAttr.getSearchTypeCode() == null) || (searchConfigAttr.getItemStateColumn() == null)) {
                continue;
            }
            itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
            sqlColumn = getPendingRequestSqlColumn(itemStateCol, requestPrefix, requestDetailPrefix,
                    requestAttrPrefix);
            stateQueryStr = this.getSQLWhereClauseForPendingRequestColumn(searchConfigAttr, sqlColumn);
            if (stateQueryStr == null) {
                continue;
            }
            if (searchStr != null) {
                if (isStateAndCondition) {
                    searchStr += (" AND " + stateQueryStr);
                } else {
                    searchStr += (" OR " + stateQueryStr);
                }
            } else {
                searchStr = stateQueryStr;
            }

        }

        return searchStr;

    }

    /**
     * Both dialects format the date as MM/dd/yyyy HH:mm:ss. Oracle wraps it in to_date with
     * DateUtility's input format plus HH24:MI:SS. SQL Server wraps it in convert with
     * DateUtility's timestamp style code.
     */
    private String getSQLDateTimeDataForQuery(Date date) {
        String dateFormat = null;
        SimpleDateFormat formatter;
        String datetimeStr;
        String queryStr = null;
        if (!isSQLServer) {
            formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            datetimeStr = formatter.format(date);
            queryStr = "to_date('" + datetimeStr + "','" + DateUtility.getInputDateFormat() + " HH24:MI:SS')";
        } else {
            dateFormat = DateUtility.getInputTimestampFormatCode();
            formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            datetimeStr = formatter.format(date);
            queryStr = "convert(datetime,'" + datetimeStr + "'," + dateFormat + ")";
        }
        return queryStr;

    }

    /**
     * Returns null when there is no repository or item security yields no clause. Otherwise the
     * result restricts ITEM_ID to this repository's items that pass item security, joining the
     * snapshot table. For repoId 42 this adds "B_SNAPSHOT_42 s42" and "s42.item_id=mr.item_id
     * and".
     */
    private static String getWhereClauseOnItem(MasterRepositoryObject repository, Bsession bsession, Session session)
            throws Exception {
        String itemwhereClause = null;
        if (repository == null) {
            return null;
        }

        final String itemSecurityTextSearchStr = repositoryDataFacade.getWhereClauseForItemSecurity(repository, bsession);
        if (itemSecurityTextSearchStr == null || itemSecurityTextSearchStr.length() == 0) {
            return itemwhereClause;
        }
        
        final long repoId = repository.getMasterRepository().getMasterRepositoryId();
        
        String snapJoinStr = "";
        
        itemwhereClause = " where ITEM_ID in (select mr.ITEM_ID from " + "B_MASTER_REPOSITORY_ITEM" + " mr ";
        if ((itemSecurityTextSearchStr != null) && (itemSecurityTextSearchStr.length() > 0)) {
            itemwhereClause += ", " + "B_SNAPSHOT_" + repoId + " s" + repoId + addItemSecLinkRelTables(repository, bsession);
            snapJoinStr = " s" + repoId + ".item_id=mr.item_id and ";
        }
        itemwhereClause += " where mr." + "REPOSITORY_ID" + " = " + repoId + 
                        " and " + snapJoinStr + " (" + itemSecurityTextSearchStr + "))";

        return itemwhereClause;
    }

    /**
     * Returns a map from item id to its pending request detail ids, in result order, or null when
     * the repository is null. Each item id seen for the first time is also appended to itemIdList,
     * which therefore must not be null and ends up holding the item ids in first-seen order.
     */
    private HashMap<Long, ArrayList<Long>> retrieveItemIdAndReqDetailIdHashForPendingRequest(
            MasterRepositoryObject masterRepositoryObj, String itemWhereClause, String requestWhereClause,
            SortCriteria singleSort, int startRow, int endRow, Bsession bsession, Session session, Connection conn,
            ArrayList<Long> itemIdList, Long savedSetId) throws Exception {

        Statement st = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        HashMap<Long, ArrayList<Long>> itemIdReqDetailIdListHash = new HashMap<Long, ArrayList<Long>>();
        String query = null;

        if (masterRepositoryObj == null) {
            return null;
        }

        Long repositoryId = masterRepositoryObj.getMasterRepository().getRepositoryId();
        String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);

        // For Oracle only, when oracle.optimizer is configured, this alters the session on the
        // caller's connection. The setting stays on that connection after this method returns. A
        // failure is logged, and the query still runs.
        if (!isSQLServer) {
            String oracleOptimizer = envMgr.getConfig("oracle.optimizer");

            if ((oracleOptimizer != null) && (oracleOptimizer.length() != 0)) {
                try {
                    st = conn.createStatement();
                    st.executeQuery("alter session set optimizer_features_enable='" + oracleOptimizer + "'");
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                    getLogger().severe(e);
                } finally {
                    try {
                        if (st != null) {
                            st.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        String itemSortStr = null;
        String requestSortStr = null;
        String ascOrDescStr = null;

        if (singleSort != null) {
            ascOrDescStr = "";

            if (singleSort.getAscendingOrder()) {
                ascOrDescStr = " ASC";
            } else {
                ascOrDescStr = " DESC";
            }

            // Keys starting with F_ name snapshot columns and are concatenated straight into ORDER
            // BY. They must match F_\w+ or an IllegalArgumentException is thrown. Any other key is
            // mapped through getSortColumnSQLName, and a key it cannot map adds no request sort.
            if (singleSort.getSortKey().startsWith("F_")) {
                // item sort
                if (!singleSort.getSortKey().matches("F_\\w+")) {
                    throw new IllegalArgumentException("Invalid sort column: " + singleSort.getSortKey());
                }
                itemSortStr = " ORDER BY " + singleSort.getSortKey() + ascOrDescStr;
            } else {
                // pending request sort
                String sortColumn = this.getSortColumnSQLName(singleSort.getSortKey(), "pr", "prd", "pra");
                if (sortColumn != null && sortColumn.length() != 0) {
                    requestSortStr = " ORDER BY " + sortColumn + ascOrDescStr;
                }
            }
        }

        if (!isSQLServer) {
            query = "select item_id, pending_request_detail_id from (" +
                    "select q.item_id, prd.pending_request_detail_id, rownum r from b_pending_request pr, " +
                                "b_pending_request_detail prd, ";
            // saved sets modifications
            if (savedSetId != null) {
                query += "(select snap.item_id from ";
            }
            query += "(select item_id from " + snapShotTableName;
            if (itemWhereClause != null && itemWhereClause.length() != 0) {
                query += " " + itemWhereClause;
            }
            if (itemSortStr != null && itemSortStr.length() != 0) {
                // item_id is added after the requested sort so rows with equal sort values still
                // come back in a fixed order.
                query += itemSortStr + ",item_id)";
            } else {
                query += ")";
            }
            // saved sets modifications
            if (savedSetId != null) {
                query += " snap, " + "b_saved_set_item" + " ssi "
                        + "WHERE snap." + "item_id" + "=ssi." +
                        "item_id" + " AND " +
                        "ssi." + "saved_set_id" + " = " + savedSetId + ") )";
            }

            query += " q where q.item_id = prd.item_id and " + "pr.pending_request_id=prd.pending_request_id and ("
                    + "pr." + PENDING_REQ_REPO_SUB + "?))";

            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause;
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            } else if (itemSortStr == null || itemSortStr.length() == 0) {
                query += " order by item_id";
            }
            // The placeholders bind in the order they appear: 1 is the repository id inside
            // PENDING_REQ_REPO_SUB, 2 is endRow for a.r, 3 is startRow for rownum. Moving a
            // placeholder means renumbering these setters.
            query += ") a where a.r<=? and rownum>=?";

            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);

            pst.setLong(1, repositoryId);
            pst.setInt(2, endRow);
            pst.setInt(3, startRow);

        } else {
            // ROW_NUMBER is always ordered by prd.item_id, whichever sort was requested, so Row
            // counts rows in item order.
            query = "SELECT item_id, pending_request_detail_id FROM ( SELECT TOP " + endRow + " "
                    + "ROW_NUMBER() OVER (ORDER BY prd.item_id ) AS Row, " +
                    "prd.item_id, pending_request_detail_id FROM " +
                    "b_pending_request pr, b_pending_request_detail prd, ";
            // saved sets modifications
            if (savedSetId != null) {
                query += "(select snap.item_id from ";
            }
            query += "(select item_id from " + snapShotTableName;
            if (itemWhereClause != null && itemWhereClause.length() != 0) {
                query += " " + itemWhereClause;
            }
            if (itemSortStr != null && itemSortStr.length() != 0) {
                query += itemSortStr + ",item_id)";
            } else {
                query += ")";
            }
            // saved sets modifications
            if (savedSetId != null) {
                query += " snap, " + "b_saved_set_item" + " ssi "
                        + "WHERE snap." + "item_id" + "=ssi." +
                        "item_id" + " AND " +
                        "ssi." + "saved_set_id" + " = " + savedSetId + ") ";
            }

            query += " q where q.item_id = prd.item_id and " + "pr.pending_request_id=prd.pending_request_id and ("
                    + "pr." + PENDING_REQ_REPO_SUB + "?))";

            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause;
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            } else if (itemSortStr == null || itemSortStr.length() == 0) {
                query += " order by item_id";
            }
            // This dialect has only two placeholders: 1 is the repository id and 2 is startRow.
            // endRow is concatenated into TOP as an int.
            query += ") as tempTable WHERE  Row >= ?";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);

            pst.setLong(1, repositoryId);
            pst.setInt(2, startRow);

        }
        rs = pst.executeQuery();

        while (rs.next()) {
            Long itemId = new Long(rs.getLong(1));

            ArrayList<Long> requestDetailIdList = itemIdReqDetailIdListHash.get(itemId);

            // The list is created only on the first row for an item, so one call never appends the
            // same item id twice.
            if (requestDetailIdList == null) {
                requestDetailIdList = new ArrayList<Long>();
                itemIdReqDetailIdListHash.put(itemId, requestDetailIdList);
                itemIdList.add(itemId);
            }
            requestDetailIdList.add(new Long(rs.getLong(2)));
        }

        rs.close();
        pst.close();

        return itemIdReqDetailIdListHash;
    }

    /**
     * Aliases are trimmed and given a trailing dot, and blank aliases become empty. A numeric key
     * is resolved through getPendingRequestSqlColumn. Any other key, or a numeric one that
     * resolves to null, is matched by name. Example: "BpendingRequestDetail.appliedStatusCode"
     * with alias "prd" gives "prd.APPLIED_STATUS_CODE".
     */
    private static String getSortColumnSQLName(String sortKey, String requestTableAlias, String requestDetailTableAlias,
            String requestAttrTableAlias) {
        String sortName = null;

        if (sortKey == null || sortKey.length() == 0) {
            return null;
        }

        Integer sortCol = null;
        int dotIndex;

        try {
            // A key that is not an integer leaves sortCol null and goes to the name lookup.
            sortCol = Integer.valueOf(sortKey);
        } catch (Exception e) {
        }

        if (requestTableAlias == null || requestTableAlias.trim().length() == 0) {
            requestTableAlias = "";
        } else {
            requestTableAlias = requestTableAlias.trim() + ".";
        }

        if (requestDetailTableAlias == null || requestDetailTableAlias.trim().length() == 0) {
            requestDetailTableAlias = "";
        } else {
            requestDetailTableAlias = requestDetailTableAlias.trim() + ".";
        }

        if (sortCol != null) {
            sortName = getPendingRequestSqlColumn(sortCol, requestTableAlias,
                    requestDetailTableAlias, requestAttrTableAlias);
        }

        String tableName;
        String colName = null;

        if (sortName == null) {

            dotIndex = sortKey.indexOf(".");
            if (dotIndex == -1) {
                colName = sortKey;
            } else {
                tableName = sortKey.substring(0, dotIndex);
                // Only these two prefixes are accepted. Any other prefix leaves colName null, and
                // the result is null.
                if (tableName.equalsIgnoreCase("BpendingRequest")) {
                    colName = sortKey.substring(dotIndex + 1);
                } else if (tableName.equalsIgnoreCase("BpendingRequestDetail")) {
                    colName = sortKey.substring(dotIndex + 1);
                }
            }
            if (colName != null) {
                if (colName.equalsIgnoreCase("effectiveDate")) {
                    sortName = requestTableAlias + "EFFECTIVE_DATE";
                } else if (colName.equalsIgnoreCase("expirationDate")) {
                    sortName = requestTableAlias + "EXPIRATION_DATE";
                } else if (colName.equalsIgnoreCase("createdBy")) {
                    sortName = requestTableAlias + "CREATED_BY";
                } else if (colName.equalsIgnoreCase("appliedStatusCode")) {
                    sortName = requestDetailTableAlias + "APPLIED_STATUS_CODE";
                }
            }

        }

        return sortName;
    }

    /**
     * Returns null for a blank column, a missing column code or an unlisted code. The caller then
     * leaves that attribute out of the clause.
     */
    private String getSQLWhereClauseForPendingRequestColumn(BtextSearchConfigAttr searchConfigAttr, String sqlColumn)
            throws Exception {
        int itemStateCol;
        String stateQueryStr = null;

        if ((sqlColumn == null) || (sqlColumn.length() == 0)) {
            return null;
        }

        if (searchConfigAttr.getItemStateColumn() == null) {
            return null;
        }

        itemStateCol = searchConfigAttr.getItemStateColumn().intValue();

        // the column code decides whether the value is compared as number, date or string
        switch (itemStateCol) {
        case -218:
        case -217:
        case -216:
        case -210:
        case -203:
            stateQueryStr = this.getWhereClauseForNumberRequest(searchConfigAttr, sqlColumn);
            break;
        case -215:
        case -211:
        case -202:
        case -201:
            stateQueryStr = this.getWhereClauseForDateRequest(searchConfigAttr, sqlColumn);
            break;
        case -219:
            stateQueryStr = this.getWhereClauseForStringRequest(searchConfigAttr, sqlColumn);
            break;
        default:
            stateQueryStr = null;
            break;
        }

        return stateQueryStr;

    }

    /**
     * The value has its quotes doubled first, then it is parsed into a date and rendered in the
     * dialect's date syntax. Types 18 and 19 use no value. Any other type with an empty value
     * returns null.
     */
    private String getWhereClauseForDateRequest(BtextSearchConfigAttr searchConfigAttr, String stateFieldName)
            throws Exception {
        String searchValue;
        String stateQueryStr;
        int searchType;

        stateQueryStr = null;
        searchValue = getSearchValueForColumnSearch(searchConfigAttr.getDefaultValue());

        if (searchConfigAttr.getSearchTypeCode() == null) {
            return null;
        }

        searchType = searchConfigAttr.getSearchTypeCode().intValue();

        // search types 18 and 19 take no value
        if (searchType == 18
                || searchType == 19) {
            searchValue = null;
        } else {
            if ((searchConfigAttr.getDefaultValue() == null) || (searchConfigAttr.getDefaultValue().length() == 0)) {
                return null;
            }
        }

        stateQueryStr = EPIMConstants.getSearchOperator(searchType);
        if (stateQueryStr != null) {
            stateQueryStr = stateFieldName + stateQueryStr;
            if (searchValue != null) {
                stateQueryStr += this.getSQLDateTimeDataForQuery(DateUtility.getDateTimeDataForQuery(searchValue));
            }
        }

        return stateQueryStr;
    }

    /**
     * Search types 18 and 19 add only the operator. Every other type needs a non-empty value,
     * otherwise null is returned. A null operator also yields null.
     */
    private static String getWhereClauseForNumberRequest(BtextSearchConfigAttr searchConfigAttr, String stateFieldName)
            throws Exception {
        String searchValue;
        String stateQueryStr;
        int searchType;

        stateQueryStr = null;
        searchValue = searchConfigAttr.getDefaultValue();

        if (searchConfigAttr.getSearchTypeCode() == null) {
            return null;
        }

        searchType = searchConfigAttr.getSearchTypeCode().intValue();

        if (searchType == 18
                || searchType == 19) {
            searchValue = null;
        } else {
            if ((searchConfigAttr.getDefaultValue() == null) || (searchConfigAttr.getDefaultValue().length() == 0)) {
                return null;
            }
        }

        stateQueryStr = EPIMConstants.getSearchOperator(searchType);
        if (stateQueryStr != null) {

            stateQueryStr = stateFieldName + stateQueryStr;
            if (searchValue != null) {
                stateQueryStr += toSqlNumber(searchConfigAttr.getDefaultValue());
            }
        }

        return stateQueryStr;
    }

    /**
     * Only text that BigDecimal accepts reaches the SQL. Other text throws NumberFormatException.
     * Examples: " 1e3 " becomes "1000", and "0.50" stays "0.50".
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Types 16 and 17 put % on both sides of the value, type 25 appends %, and type 26 prepends %.
     * A % that is already present is not doubled. With "abc", type 16 gives '%abc%' and type 25
     * gives 'abc%'. The value is quoted after its single quotes pass through replaceSingleQuote.
     */
    private static String getWhereClauseForStringRequest(BtextSearchConfigAttr searchConfigAttr, String stateFieldName)
            throws Exception {
        String searchValue;
        String stateQueryStr;
        int searchType;

        stateQueryStr = null;
        searchValue = searchConfigAttr.getDefaultValue();

        if (searchConfigAttr.getSearchTypeCode() == null) {
            return null;
        }

        searchType = searchConfigAttr.getSearchTypeCode().intValue();

        if (searchType == 18
                || searchType == 19) {
            searchValue = null;
        } else {
            if ((searchConfigAttr.getDefaultValue() == null) || (searchConfigAttr.getDefaultValue().length() == 0)) {
                return null;
            }
        }

        stateQueryStr = EPIMConstants.getSearchOperator(searchType);

        // wrap the value in wildcards for the matching search types
        if ((searchType == 17)
                || (searchType == 16)) {
            if ((searchValue != null) && !searchValue.endsWith("%")) {
                searchValue += "%";
            }

            if ((searchValue != null) && !searchValue.startsWith("%")) {
                searchValue = "%" + searchValue;
            }
        }

        if ((searchType == 25)
                && (searchValue != null)
                && !searchValue.endsWith("%")) {
            searchValue += "%";
        }

        if ((searchType == 26)
                && (searchValue != null)
                && !searchValue.startsWith("%")) {
            searchValue = "%" + searchValue;
        }
        if (stateQueryStr != null) {
            stateQueryStr = stateFieldName + stateQueryStr;
            if (searchValue != null) {
                stateQueryStr += "'" + DataAccessHelper.replaceSingleQuote(searchValue) + "'";
            }
        }

        return stateQueryStr;
    }

    /**
     * Null or empty input is returned unchanged. Single quotes are doubled, so it's becomes it''s.
     */
    private static String getSearchValueForColumnSearch(String inputSearchStr) {
        String searchValue;

        if ((inputSearchStr == null) || (inputSearchStr.length() == 0)) {
            return inputSearchStr;
        }

        searchValue = StringUtils.replace(inputSearchStr, "'", "''");

        return searchValue;
    }

}
