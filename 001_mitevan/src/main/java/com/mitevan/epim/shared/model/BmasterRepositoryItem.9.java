package com.mitevan.epim.shared.model;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.hibernate.Session;

/**
 *  BmasterRepositoryItem
 * The class extends from BaseValueObject and acts as a placeholder for information coming from the database.
 * In this class, a subset of the columns from b_master_repository_item are exposed.
 */
public class BmasterRepositoryItem extends BaseValueObject implements Serializable {

    /**
     * The loaders below fill every field. Long fields come from getLong, which returns 0 for a
     * NULL column, so they are never null and a NULL reads as 0. String and Timestamp fields keep
     * null.
     */
    private Long itemId;
    private Long repositoryId;
    private Long pltItemId;
    private Long stagingItemId;
    private Long hasErrorInd;
    private Long syncAction;
    private Long syncActionDelete;
    private Long isDuplicate;
    private Long recordState;
    private Long productionState;
    private Long workflowState;
    private String messageId;
    private String transactionId;
    private String attrData;
    private Timestamp stateUpdateTime;
    private String stateUpdateMsg;
    private String pkCol1;
    private String pkCol2;
    private String pkCol3;
    private String pkCol4;
    private String pkCol5;
    private Timestamp creationDatetime;
    private Long createdBy;
    private Timestamp lastUpdateDatetime;
    private Long lastUpdateBy;
    private String modifyAction;
    private Timestamp attrLastUpdateDatetime;
    private Long attrLastUpdateBy;
    private String externalSessionInfo;
    private Long globalInd;
    private Long overallErrorInd;
    private Long validationLevelInd;
    private Long hasErrorInd1;
    private Long hasErrorInd2;
    private Long hasErrorInd3;
    private Long hasErrorInd4;
    private Long hasErrorInd5;
    private Long securityContextValue;
    private Long mergedIntoItemId;


    // ////////////////////////////////////////////////////////
    // Business methods
    // ////////////////////////////////////////////////////////
    /**
     * Returns BmasterRepositoryItem records based on searchCriteria
     */
    public static ArrayList<BmasterRepositoryItem> getSnapshotItems(Bsession bsession, Session session, ArrayList<SearchCriteria> searchCriteria,  Long repositoryId) throws Exception {

        ResultSet rs = null;
        PreparedStatement st = null;
        BmasterRepositoryItem retItem = null;
        ArrayList<BmasterRepositoryItem> returnList = new ArrayList<BmasterRepositoryItem>();

        // Use an unlocked connection that we can close when finish with
        CustomDbConnection customConnection = null;

        try {
            // The connection is opened before the empty-criteria check, and the finally block
            // still releases it on that early return.
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();

            // If there are no search criteria then just return the empty list
            if (searchCriteria.size() == 0) return returnList;
            // Determine if search is using itemId to search as it optimizes the query if the primary key is used
            String sql = "";
            Long itemId = null;
            // The primary-key shortcut is used only when the list holds exactly one criterion and
            // its key is "itemId" in any case, e.g. "ITEMID". On that path repositoryId is not
            // applied.
            if (searchCriteria.size() == 1) {
                sql = (String) SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()] + " WHERE ITEM_ID=? ";
                Iterator  searchIter = searchCriteria.iterator();
                while(searchIter.hasNext()){
                    SearchCriteria sc = (SearchCriteria) searchIter.next();
                    if(sc.getKey().equalsIgnoreCase("itemId"))
                        itemId = (Long) sc.getValue();
                }
            }
            // Any other list, including one criterion with a different key, replaces the
            // primary-key SQL built above with the full snapshot statement.
            if(itemId == null){
                sql = constructSnapshotSQLStatement(searchCriteria,repositoryId);
            }

            st = conn.prepareStatement(sql);
            // The primary-key query has a single placeholder, which takes the itemId.
            if (itemId != null) {
                st.setLong(1, itemId.longValue());
            }
            else {
                // The same searchCriteria list is passed to constructSnapshotSQLStatement and
                // setStatementParameters, so both see the criteria in the same order.
                setStatementParameters(st, searchCriteria);
            }

            rs = st.executeQuery();

            while (rs.next()) {
                retItem = new BmasterRepositoryItem();
                // Every row becomes a new object, so the returned list never holds the same
                // instance twice. It is empty when nothing matches.
                retItem.itemId = new Long(rs.getLong("ITEM_ID"));
                retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
                retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
                retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
                retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
                retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
                retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
                retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
                retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
                retItem.messageId = rs.getString("MESSAGE_ID");
                retItem.transactionId = rs.getString("TRANSACTION_ID");
                retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
                retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
                retItem.pkCol1 = rs.getString("PK_COL_1");
                retItem.pkCol2 = rs.getString("PK_COL_2");
                retItem.pkCol3 = rs.getString("PK_COL_3");
                retItem.pkCol4 = rs.getString("PK_COL_4");
                retItem.pkCol5 = rs.getString("PK_COL_5");
                retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
                retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
                retItem.modifyAction = rs.getString("MODIFY_ACTION");
                retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
                retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
                retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
                retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
                retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
                retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
                retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
                retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
                retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
                retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
                retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
                retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
                retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
                retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
                retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
                retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
                retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
                // attr_data is read through DataAccessHelper rather than getString, after all the
                // named columns.
                retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);

                // Add the newly instanced BmasterRepositoryItem object to the return list
                returnList.add(retItem);
            }
            if (rs!=null)
            {
                rs.close();
            }
            closeStatement(st);
            // The commit is reached only when every row was read without an exception. The
            // statement and result set are already closed at that point.
            conn.commit();
        } // End try

        catch (Exception e) {
            throw (e);
        }
        finally {
            // These close the result set and statement again after the normal path closed them.
            // Closing a JDBC object that is already closed has no effect.
            if (rs!=null)   { rs.close(); }
            if (st!=null) { closeStatement(st); }
            // Errors from closeIfLocal are swallowed so they cannot hide the exception from the
            // try block.
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e2) {}
        }

        return returnList;
    }

    /**
     * Returns a BmasterRepositoryItem record from the production repository based on the staged item
     */
    public static BmasterRepositoryItem getProductionItem(Bsession bsession, Session session, Long stagingItemId) throws Exception {

        BmasterRepositoryItem retItem = null;
        Long productionItemId = null;

        if(stagingItemId == null)
            return retItem;

        // stagingItemId is written into the SQL as a long, so only its digits appear in the
        // statement text.
        String qry = "SELECT PRODUCTION_ITEM_ID from B_REPOSITORY_ITEM_VERSION where STAGING_ITEM_ID = "+stagingItemId.longValue();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();

            st = conn.prepareStatement(qry);
            rs = st.executeQuery();
            // Only the first mapping row is used if several staging rows share the id.
            if(rs.next()) {
                long itemId = rs.getLong(1);
                productionItemId = new Long(itemId);
            }
            if (rs!=null)
            {
                rs.close();
            }
            closeStatement(st);
            // With no mapping row, no second query runs and the method returns null.
            if(productionItemId != null) {
                String sql = constructProductionItemSQLStatement(productionItemId);
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                // The production query is expected to return one row; any further rows are
                // ignored.
                if (rs.next()) {
                    retItem = new BmasterRepositoryItem();
                    // This mapping repeats the column list used by the other loaders; a column
                    // added to one must be added to all three.
                    retItem.itemId = new Long(rs.getLong("ITEM_ID"));
                    retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
                    retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
                    retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
                    retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
                    retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
                    retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
                    retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
                    retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
                    retItem.messageId = rs.getString("MESSAGE_ID");
                    retItem.transactionId = rs.getString("TRANSACTION_ID");
                    retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
                    retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
                    retItem.pkCol1 = rs.getString("PK_COL_1");
                    retItem.pkCol2 = rs.getString("PK_COL_2");
                    retItem.pkCol3 = rs.getString("PK_COL_3");
                    retItem.pkCol4 = rs.getString("PK_COL_4");
                    retItem.pkCol5 = rs.getString("PK_COL_5");
                    retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
                    retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
                    retItem.modifyAction = rs.getString("MODIFY_ACTION");
                    retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
                    retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
                    retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
                    retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
                    retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
                    retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
                    retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
                    retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
                    retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
                    retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
                    retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
                    retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
                    retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
                    retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
                    retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
                    retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
                    retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
                    retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
                }
                if (rs!=null)
                {
                    rs.close();
                }
                closeStatement(st);
            } // if prod item mapped
        } // End try

        catch (Exception e) {
            throw (e);
        }
        finally {
            // The statement and result set may already be closed by the normal path; closing them
            // again has no effect, and any error here is swallowed.
            try { if (st!=null)       st.close();       } catch (Exception e) {}
            try { if (rs!=null)       rs.close();       } catch (Exception e) {}
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {}
        }

        return retItem;
    }

    /**
     * Returns a String containing the attr data
     */
    public static String getItemAttrData(Bsession bsession, Session session, ArrayList<SearchCriteria> searchCriteria) throws Exception {
        // connToUse is passed as null; the four-argument form opens a connection of its own either
        // way.
        return getItemAttrData(bsession, session, searchCriteria, null);
    }//end

    /**
     * Returns a String containing the attr data
     * @param connToUse not used; a connection of its own is always opened
     */
    public static String getItemAttrData(Bsession bsession, Session session, ArrayList<SearchCriteria> searchCriteria, Connection connToUse) throws Exception {


        String retItem = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        // Use an unlocked connection that we can close when finish with
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();

            // If there are no search criteria then just return null
            if (searchCriteria.size() == 0) { return retItem; }

            // The base attr-data query is chosen per database server, then restricted to one
            // item_id through a bound parameter.
            String sql = SQL_ATTR_DATA_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()] +" where bmi.item_id=?";
            Long value = null;
            //iterate thru Searchcriteria and pull up the value for item_id
            Iterator  searchIter = searchCriteria.iterator();
            // The loop keeps the value of the last criterion whatever its key, so with several
            // criteria only the last one's value is bound. Each value must be a Long or the cast
            // throws ClassCastException.
            while(searchIter.hasNext()){
                SearchCriteria searchCri = (SearchCriteria) searchIter.next();
                value = (Long) searchCri.getValue();
            }
            //Execute the query
            st = conn.prepareStatement(sql);
            // A null value binds SQL NULL, and item_id = NULL is never true, so the query matches
            // no row.
            if(value == null)
                st.setNull(1,java.sql.Types.BIGINT);
            else
                st.setLong(1,value);

            rs = st.executeQuery();

            // The result of next() is not checked. Exactly one row is read, from the cursor
            // position the query leaves.
            rs.next();
            retItem = DataAccessHelper.getAttrDataStringFromResultSet(rs);
        }//end try

        catch (Exception e) {
            throw e;
        }
        finally {
            if (rs!=null)   { try { rs.close();   } catch (Exception e2) {} }
            if (st!=null) { try { closeStatement(st);  } catch (Exception e2) {} }
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e2) {}
        }

        return retItem;
    }//end



    /**
    * This method gets the specific attribute value from the repository item
    * given the item and the attribute name
    *
    * @param conn database connection
    * @param itemId the item id of the repositoryItem
    * @param attrName the attribute name we want to retrieve from the attr data
    *
    * @return String that represents the value of the attribute
    */
    public static String getItemAttrValue(Connection conn, Long itemId, String attrName) throws Exception {

        String retItem = null;
        // A null itemId, a null attrName or an empty attrName yields null without touching the
        // database.
        if (itemId==null || attrName==null || attrName.length()==0) {
            return retItem;
        }
        // attrName is put into the SQL text, so only plain names are accepted
        if (!attrName.matches("\\w+")) {
            return retItem;
        }

        // construct SQL
        String sql = "SELECT ITEM_ID, ";
        // The attribute is read from the XML attr_data column using the syntax of the current
        // database. Any database that is neither SQL Server nor PostgreSQL gets extractValue.
        if (DataAccessHelper.isSQLServer) {
            sql += " ATTR_DATA.query('data(Item/"+ attrName+")')";
        }
        else if (DataAccessHelper.isPostgreSQL) {
            // The [1] takes the first matching node, so the value is a single element rather than
            // an array.
            sql += " (xpath('/Item/" + attrName + "/text()', attr_data))[1] ";
        }
        else {
            sql += " extractValue(attr_data, '/Item/"+ attrName+"')";
        }
        // attrName is also used as the column alias, which is another place it enters the SQL
        // text. itemId goes in as its long value.
        sql += " as " + attrName + " from B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID = " + itemId.longValue();

        // On SQL Server, read uncommitted data so rows being updated by another transaction can still be read
        if (DataAccessHelper.isSQLServer) {
            // This changes the isolation level of the caller's connection and it is not reset
            // here, so later statements on conn also read uncommitted data. The caller owns conn;
            // this method never closes it.
            conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
        }

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            while (rs.next()) {
                // Column 1 is ITEM_ID, so the attribute value is column 2. If several rows
                // matched, the last one's value is returned.
                retItem = rs.getString(2);
            }
           if (rs!=null)
           {
                rs.close();
           }
           closeStatement(st);
        } // End try
        catch (Exception e) {
           throw(e);
        }
      finally {
            if (rs!=null)   { try { rs.close();   } catch (Exception e2) {} }
            if (st!=null) { try { closeStatement(st);  } catch (Exception e2) {} }
        }

        // return item
        return retItem;
    } // End of getItemAttrValue


    /**
     * Returns BmasterRepositoryItem records based on searchCriteria
     */
    public static ArrayList<BmasterRepositoryItem> getItems(Bsession bsession, ArrayList<SearchCriteria> searchCriteria, boolean useAlternateKeys, Long repositoryId,  ArrayList<BsavedSet> savedSetList) throws Exception {

        BmasterRepositoryItem retItem = null;
        ArrayList<BmasterRepositoryItem> returnList = new ArrayList<BmasterRepositoryItem>();

        PreparedStatement st = null;
        ResultSet rs = null;

        // Use an unlocked connection that we can close when finish with
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn       = customConnection.getConnection();


            // If there are no search criteria then just return the empty list
            if (searchCriteria.size() == 0) return returnList;

            // No parameters are bound on this statement, so the text from constructSQLStatement
            // runs exactly as built, including any saved-set and alternate-key conditions.
            String sql = constructSQLStatement(searchCriteria, useAlternateKeys, repositoryId, savedSetList);

            st = conn.prepareStatement(sql);

            rs = st.executeQuery();

            while (rs.next()) {
                retItem = new BmasterRepositoryItem();
                retItem.itemId = new Long(rs.getLong("ITEM_ID"));
                retItem.repositoryId = new Long(rs.getLong("REPOSITORY_ID"));
                retItem.hasErrorInd = new Long(rs.getLong("HAS_ERROR_IND"));
                retItem.syncAction = new Long(rs.getLong("SYNC_ACTION"));
                retItem.syncActionDelete = new Long(rs.getLong("SYNC_ACTION_DELETE"));
                retItem.isDuplicate = new Long(rs.getLong("IS_DUPLICATE"));
                retItem.recordState = new Long(rs.getLong("RECORD_STATE"));
                retItem.productionState = new Long(rs.getLong("PRODUCTION_STATE"));
                retItem.workflowState = new Long(rs.getLong("WORKFLOW_STATE"));
                retItem.messageId = rs.getString("MESSAGE_ID");
                retItem.transactionId = rs.getString("TRANSACTION_ID");
                retItem.stateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
                retItem.stateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
                retItem.pkCol1 = rs.getString("PK_COL_1");
                retItem.pkCol2 = rs.getString("PK_COL_2");
                retItem.pkCol3 = rs.getString("PK_COL_3");
                retItem.pkCol4 = rs.getString("PK_COL_4");
                retItem.pkCol5 = rs.getString("PK_COL_5");
                retItem.creationDatetime = rs.getTimestamp("CREATION_DATETIME");
                retItem.createdBy = new Long(rs.getLong("CREATED_BY"));
                retItem.modifyAction = rs.getString("MODIFY_ACTION");
                retItem.lastUpdateDatetime = rs.getTimestamp("LAST_UPDATE_DATETIME");
                retItem.lastUpdateBy = new Long(rs.getLong("LAST_UPDATE_BY"));
                retItem.attrLastUpdateDatetime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
                retItem.attrLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
                retItem.externalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
                retItem.pltItemId = new Long(rs.getLong("PLT_ITEM_ID"));
                retItem.stagingItemId = new Long(rs.getLong("STAGING_ITEM_ID"));
                retItem.globalInd = new Long(rs.getLong("GLOBAL_IND"));
                retItem.validationLevelInd = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
                retItem.overallErrorInd = new Long(rs.getLong("OVERALL_ERROR_IND"));
                retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
                retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
                retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
                retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
                retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
                retItem.securityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
                retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
                retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);

                // Add the newly instanced BmasterRepositoryItem object to the return list
                returnList.add(retItem);
            }

        } // End try
        catch (Exception e) {
            throw (e);
        }

        finally {
            // Close errors are swallowed, so a failure while closing never replaces the result or
            // the exception from the try block.
            if (rs!=null)       { try { rs.close();       } catch (Exception e2) {} }
            if (st!=null)     { try { closeStatement(st);    } catch (Exception e2) {} }
            try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e2) {}
        }

        return returnList;
    }
}
