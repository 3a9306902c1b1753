package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomItemId;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;
import oracle.sql.CLOB;

/**
 * Value object for one row of B_MASTER_REPOSITORY_ITEM. Writes branch on the DataAccessHelper
 * database flags: SQL Server and PostgreSQL generate ITEM_ID themselves, while other databases
 * take it from a sequence before the write.
 */
public class BmasterRepositoryItem extends BaseValueObject implements Serializable {

    private Long itemId;

    private Long pltItemId;

    private Long stagingItemId;

    private String attrData;

    private String pkCol1;

    private String pkCol2;

    private String pkCol3;

    private String pkCol4;

    private String pkCol5;

    private java.sql.Timestamp creationDatetime;

    private Long createdBy;

    private java.sql.Timestamp lastUpdateDatetime;

    private Long lastUpdateBy;

    private String modifyAction;

    private java.sql.Timestamp attrLastUpdateDatetime;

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

    /**
     * Logger
     */
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

    /**
     * Inserts the item without its attribute data, then stores the attribute data with a separate update.
     * @param conn the Connection to use
     * @return Long itemId
     * @throws Exception
     */
    private Long insertThenUpdateAttrData(Connection conn) throws Exception {
        long itemIdValue = -1;
        // The leading set nocount on keeps SQL Server from returning an update count ahead of the
        // result set, so executeQuery sees the row from select scope_identity(), which is the
        // identity value created by this insert. ATTR_DATA is left out of the column list and
        // written by the update that follows.
        java.lang.String sql = "set nocount on;INSERT INTO B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, CREATION_DATETIME, CREATED_BY, LAST_UPDATE_DATETIME, LAST_UPDATE_BY, MODIFY_ACTION, ATTR_LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, EXTERNAL_SESSION_INFO, PLT_ITEM_ID, STAGING_ITEM_ID, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); select scope_identity() ";
        PreparedStatement st = null;
        ResultSet rs = null;
        logger.fine("enter.  attr_data: "+attrData);
        try {
            st = conn.prepareStatement(sql);
            int num = setItemStateValues(st, false);
            st.setString(num++, pkCol1);
            st.setString(num++, pkCol2);
            st.setString(num++, pkCol3);
            st.setString(num++, pkCol4);
            st.setString(num++, pkCol5);
            int colNum = num;
            if (!DataAccessHelper.isSQLServer && !DataAccessHelper.isPostgreSQL) {
                st.setLong(colNum++, itemIdValue);
            }
            setStatementDateValue(creationDatetime, st, colNum++);
            setStatementLongValue(createdBy, st, colNum++);
            setStatementDateValue(lastUpdateDatetime, st, colNum++);
            setStatementLongValue(lastUpdateBy, st, colNum++);
            st.setString(colNum++, modifyAction);
            setStatementLongValue(attrLastUpdateBy, st, colNum++);
            setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
            st.setString(colNum++, externalSessionInfo);
            setStatementLongValue(pltItemId, st, colNum++);
            setStatementLongValue(stagingItemId, st, colNum++);
            setStatementLongValue(globalInd, st, colNum++);
            setStatementLongValue(validationLevelInd, st, colNum++);
            setStatementLongValue(overallErrorInd, st, colNum++);
            setStatementLongValue(hasErrorInd1, st, colNum++);
            setStatementLongValue(hasErrorInd2, st, colNum++);
            setStatementLongValue(hasErrorInd3, st, colNum++);
            setStatementLongValue(hasErrorInd4, st, colNum++);
            setStatementLongValue(hasErrorInd5, st, colNum++);
            setStatementLongValue(securityContextValue, st, colNum++);
            setStatementLongValue(mergedIntoItemId, st, colNum++);
            rs = st.executeQuery();
            // When the query yields no row, no update runs, itemId keeps its previous value and
            // the method returns -1.
            if (rs.next()) {
                itemIdValue = rs.getLong(1);
                this.itemId = new Long(itemIdValue);
                // The insert statement is closed here because st is reassigned next, and the
                // finally block only closes the statement st refers to last.
                st.close();
                // itemIdValue is a long read back from the database, so concatenating it adds only
                // digits. The attribute data itself stays a bound parameter.
                st = conn.prepareStatement("UPDATE B_MASTER_REPOSITORY_ITEM set ATTR_DATA = ? where ITEM_ID = " + itemIdValue);
                if (DataAccessHelper.isSQLServer) {
                    st.setString(1, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    // PostgreSQL receives the attribute data as XML, so the string is wrapped in
                    // SQLXML. SQL Server takes it as a plain string.
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(1, sqlxml);
                }
                st.execute();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                closeStatement(st);
            }
        }
        logger.fine("exit ");
        return new Long(itemIdValue);
    }

    /**
     * Set numeric statement value if not null.
     * @param var  value to be set
     * @param st   PreparedStatement object
     * @param colNum   index of column in st
     * @throws Exception
     */
    private static void setStatementLongValue(Long var, PreparedStatement st, int colNum) throws Exception {
        // A null becomes SQL NULL typed BIGINT, not zero.
        if (var != null) {
            st.setLong(colNum, var.longValue());
        } else {
            st.setNull(colNum, Types.BIGINT);
        }
    }

    /**
     * Set date statement value if not null.
     * @param var  value to be set
     * @param st   PreparedStatement object
     * @param colNum   index of column in st
     * @throws Exception
     */
    private static void setStatementDateValue(Timestamp var, PreparedStatement st, int colNum) throws Exception {
        // colNum++ here changes only the local copy, so callers advance the index themselves. A
        // value is bound as a timestamp, but a null is typed as DATE.
        if (var != null)
            st.setTimestamp(colNum++, (Timestamp) var);
        else
            st.setNull(colNum++, Types.DATE);
    }

    /**
     * Set Timestamp statement value if not null.
     * @param var  value to be set
     * @param st   PreparedStatement object
     * @param colNum   index of column in st
     * @throws Exception
     */
    private static void setStatementTimestampValue(Timestamp var, PreparedStatement st, int colNum) throws Exception {
        // Unlike setStatementDateValue, a null is typed as TIMESTAMP here.
        if (var != null)
            st.setTimestamp(colNum++, (Timestamp) var);
        else
            st.setNull(colNum++, Types.TIMESTAMP);
    }

    /**
     * This method persists the record to the database.
     * It will execute an insert when the record is new, using the values held by this object.
     * It will execute an update when the record is existing, once again using the values held by this object.
     * @param conn the Connection to use
     * @param sql the sql statement to execute
     * @return the item id and item history id of the saved record
     * @throws Exception
     */
    public CustomItemId saveOrUpdateCommon(Connection conn, String sql, boolean isInsert, Long itemHistoryId, boolean isRecreate) throws Exception {
        CLOB clob = null;
        CustomItemId cid = new CustomItemId();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            long itemIdValue = -1;
            // An existing id is reused. For databases other than SQL Server and PostgreSQL, a new
            // id is drawn from the sequence and stored on this object before the statement runs,
            // so a failed write still leaves that id set. On SQL Server and PostgreSQL,
            // itemIdValue stays -1 until the database assigns one.
            if (this.itemId != null) {
                itemIdValue = this.itemId.longValue();
            } else if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
                itemIdValue = DataAccessHelper.getNextSequenceNumber(conn);
                this.itemId = new Long(itemIdValue);
            }
            st = conn.prepareStatement(sql);
            int num = setItemStateValues(st, isRecreate);
            // The statement text decides the binding layout. When it names PK_COL_1, the five key
            // columns are bound before the attribute data; otherwise binding starts with the
            // attribute data. Each branch below must bind in the exact placeholder order of the
            // caller's SQL, starting from the index setItemStateValues returns.
            if (sql.indexOf("PK_COL_1") > 0) {
                st.setString(num++, this.pkCol1);
                st.setString(num++, this.pkCol2);
                st.setString(num++, this.pkCol3);
                st.setString(num++, this.pkCol4);
                st.setString(num++, this.pkCol5);
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                // The insert branch binds ATTR_LAST_UPDATE_BY before ATTR_LAST_UPDATE_DATETIME,
                // while the update branches bind them the other way round. The caller's SQL must
                // follow whichever order its branch uses.
                if (isInsert || isRecreate) {
                    int colNum = num;
                    // Only databases that do not generate the key receive the item id as a
                    // parameter. On SQL Server and PostgreSQL that placeholder is absent, so every
                    // later index is one lower.
                    if (!DataAccessHelper.isSQLServer && !DataAccessHelper.isPostgreSQL) {
                        st.setLong(colNum++, itemIdValue);
                    }
                    setStatementDateValue(creationDatetime, st, colNum++);
                    setStatementLongValue(createdBy, st, colNum++);
                    setStatementDateValue(lastUpdateDatetime, st, colNum++);
                    setStatementLongValue(lastUpdateBy, st, colNum++);
                    st.setString(colNum++, modifyAction);
                    setStatementLongValue(attrLastUpdateBy, st, colNum++);
                    setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
                    st.setString(colNum++, this.externalSessionInfo);
                    setStatementLongValue(this.pltItemId, st, colNum++);
                    setStatementLongValue(this.stagingItemId, st, colNum++);
                    setStatementLongValue(this.globalInd, st, colNum++);
                    setStatementLongValue(this.validationLevelInd, st, colNum++);
                    setStatementLongValue(this.overallErrorInd, st, colNum++);
                    setStatementLongValue(this.hasErrorInd1, st, colNum++);
                    setStatementLongValue(this.hasErrorInd2, st, colNum++);
                    setStatementLongValue(this.hasErrorInd3, st, colNum++);
                    setStatementLongValue(this.hasErrorInd4, st, colNum++);
                    setStatementLongValue(this.hasErrorInd5, st, colNum++);
                    setStatementLongValue(this.securityContextValue, st, colNum++);
                    setStatementLongValue(this.mergedIntoItemId, st, colNum++);
                } else {
                    setStatementDateValue(lastUpdateDatetime, st, num++);
                    setStatementLongValue(lastUpdateBy, st, num++);
                    st.setString(num++, modifyAction);
                    setStatementDateValue(attrLastUpdateDatetime, st, num++);
                    setStatementLongValue(attrLastUpdateBy, st, num++);
                    st.setString(num++, this.externalSessionInfo);
                    setStatementLongValue(this.pltItemId, st, num++);
                    setStatementLongValue(this.stagingItemId, st, num++);
                    setStatementLongValue(this.globalInd, st, num++);
                    setStatementLongValue(this.validationLevelInd, st, num++);
                    setStatementLongValue(this.overallErrorInd, st, num++);
                    setStatementLongValue(this.hasErrorInd1, st, num++);
                    setStatementLongValue(this.hasErrorInd2, st, num++);
                    setStatementLongValue(this.hasErrorInd3, st, num++);
                    setStatementLongValue(this.hasErrorInd4, st, num++);
                    setStatementLongValue(this.hasErrorInd5, st, num++);
                    setStatementLongValue(this.securityContextValue, st, num++);
                    setStatementLongValue(this.mergedIntoItemId, st, num++);
                    // With key columns, an update binds createdBy and then the item id as its last
                    // two values, so the caller's SQL must end with exactly those two
                    // placeholders.
                    setStatementLongValue(createdBy, st, num++);
                    st.setLong(num++, itemIdValue);
                }
            } else {
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                setStatementDateValue(lastUpdateDatetime, st, num++);
                setStatementLongValue(lastUpdateBy, st, num++);
                st.setString(num++, modifyAction);
                setStatementDateValue(attrLastUpdateDatetime, st, num++);
                setStatementLongValue(attrLastUpdateBy, st, num++);
                st.setString(num++, this.externalSessionInfo);
                setStatementLongValue(pltItemId, st, num++);
                setStatementLongValue(stagingItemId, st, num++);
                setStatementLongValue(globalInd, st, num++);
                setStatementLongValue(validationLevelInd, st, num++);
                setStatementLongValue(overallErrorInd, st, num++);
                setStatementLongValue(hasErrorInd1, st, num++);
                setStatementLongValue(hasErrorInd2, st, num++);
                setStatementLongValue(hasErrorInd3, st, num++);
                setStatementLongValue(hasErrorInd4, st, num++);
                setStatementLongValue(hasErrorInd5, st, num++);
                setStatementLongValue(securityContextValue, st, num++);
                setStatementLongValue(mergedIntoItemId, st, num++);
                // Without key columns, the item id is always the last parameter bound.
                st.setLong(num++, itemIdValue);
            }
            // On SQL Server and PostgreSQL an insert is run as a query, so the caller's statement
            // must return the generated ITEM_ID as the first column of its first row. If no row
            // comes back, itemId keeps what it held before, which is null for a new item.
            if (isInsert && (DataAccessHelper.isSQLServer() || DataAccessHelper.isPostgreSQL)) {
                try {
                    rs = st.executeQuery();
                    if (rs.next()) {
                        itemIdValue = rs.getLong(1);
                        this.itemId = new Long(itemIdValue);
                        logger.fine("itemId: " + itemIdValue);
                    }
                } catch (Exception e) {
                    // Any failure of the combined statement is logged only at fine level, and the
                    // item is then written in two steps by a statement built separately. An
                    // exception from that retry does propagate.
                    logger.fine("exception caught - will try insert then update.  PK_COL_1: " + getPkCol1());
                    this.itemId = insertThenUpdateAttrData(conn);
                }
            } else {
                st.execute();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                closeStatement(st);
            }
        }
        // The returned id is whatever this.itemId holds after the write. The history id is passed
        // through unchanged.
        cid.setItemId(this.itemId);
        cid.setItemHistoryId(itemHistoryId);
        return cid;
    }

    /**
     * This method persists the record to the database.
     * When no statement is passed, it will execute an insert for a new record or an update for an existing one, using the values held by this object.
     * When a statement is passed, the bound values are added to its batch instead of being executed.
     * @param conn the Connection to use
     * @param sql the sql statement to execute
     * @param st the PrepareStatement object to use, if null, a local PrepareStatement will be created and executed.
     * @return the item id and item history id of the saved record
     * @throws Exception
     */
    public CustomItemId saveOrUpdateCommon(Connection conn, String sql, PreparedStatement st, boolean isInsert, Long itemHistoryId, boolean isRecreate) throws Exception {
        CLOB clob = null;
        CustomItemId cid = new CustomItemId();
        ResultSet rs = null;
        boolean isLocalStmt = false;
        try {
            long itemIdValue = -1;
            if (this.itemId != null) {
                itemIdValue = this.itemId.longValue();
            } else if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
                itemIdValue = DataAccessHelper.getNextSequenceNumber(conn);
                this.itemId = new Long(itemIdValue);
            }
            // A statement passed in belongs to the caller. Its values are only added to a batch
            // and it is never executed or closed here, so no generated id can be read back for it.
            if (st == null) {
                st = conn.prepareStatement(sql);
                isLocalStmt = true;
            }
            int num = setItemStateValues(st, isRecreate);
            if (sql.indexOf("PK_COL_1") > 0) {
                st.setString(num++, this.pkCol1);
                st.setString(num++, this.pkCol2);
                st.setString(num++, this.pkCol3);
                st.setString(num++, this.pkCol4);
                st.setString(num++, this.pkCol5);
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                if (isInsert || isRecreate) {
                    int colNum = num;
                    if (!DataAccessHelper.isSQLServer && !DataAccessHelper.isPostgreSQL) {
                        st.setLong(colNum++, itemIdValue);
                    }
                    setStatementDateValue(creationDatetime, st, colNum++);
                    setStatementLongValue(createdBy, st, colNum++);
                    setStatementDateValue(lastUpdateDatetime, st, colNum++);
                    setStatementLongValue(lastUpdateBy, st, colNum++);
                    st.setString(colNum++, modifyAction);
                    setStatementLongValue(attrLastUpdateBy, st, colNum++);
                    setStatementDateValue(attrLastUpdateDatetime, st, colNum++);
                    st.setString(colNum++, this.externalSessionInfo);
                    setStatementLongValue(this.pltItemId, st, colNum++);
                    setStatementLongValue(this.stagingItemId, st, colNum++);
                    setStatementLongValue(this.globalInd, st, colNum++);
                    setStatementLongValue(this.validationLevelInd, st, colNum++);
                    setStatementLongValue(this.overallErrorInd, st, colNum++);
                    setStatementLongValue(this.hasErrorInd1, st, colNum++);
                    setStatementLongValue(this.hasErrorInd2, st, colNum++);
                    setStatementLongValue(this.hasErrorInd3, st, colNum++);
                    setStatementLongValue(this.hasErrorInd4, st, colNum++);
                    setStatementLongValue(this.hasErrorInd5, st, colNum++);
                    setStatementLongValue(this.securityContextValue, st, colNum++);
                    setStatementLongValue(this.mergedIntoItemId, st, colNum++);
                } else {
                    setStatementDateValue(lastUpdateDatetime, st, num++);
                    setStatementLongValue(lastUpdateBy, st, num++);
                    st.setString(num++, modifyAction);
                    setStatementDateValue(attrLastUpdateDatetime, st, num++);
                    setStatementLongValue(attrLastUpdateBy, st, num++);
                    st.setString(num++, this.externalSessionInfo);
                    setStatementLongValue(pltItemId, st, num++);
                    setStatementLongValue(stagingItemId, st, num++);
                    setStatementLongValue(globalInd, st, num++);
                    setStatementLongValue(validationLevelInd, st, num++);
                    setStatementLongValue(overallErrorInd, st, num++);
                    setStatementLongValue(hasErrorInd1, st, num++);
                    setStatementLongValue(hasErrorInd2, st, num++);
                    setStatementLongValue(hasErrorInd3, st, num++);
                    setStatementLongValue(hasErrorInd4, st, num++);
                    setStatementLongValue(hasErrorInd5, st, num++);
                    setStatementLongValue(securityContextValue, st, num++);
                    setStatementLongValue(mergedIntoItemId, st, num++);
                    setStatementLongValue(createdBy, st, num++);
                    st.setLong(num++, itemIdValue);
                }
            } else {
                if (DataAccessHelper.isSQLServer()) {
                    st.setString(num++, attrData);
                } else if (DataAccessHelper.isPostgreSQL) {
                    SQLXML sqlxml = conn.createSQLXML();
                    sqlxml.setString(attrData);
                    st.setSQLXML(num++, sqlxml); // if attr_data is xml
                } else if (this.attrData != null) {
                    clob = getCLOB(this.attrData, conn);
                    st.setObject(num++, clob);
                } else {
                    st.setNull(num++, Types.CLOB);
                }
                setStatementDateValue(lastUpdateDatetime, st, num++);
                setStatementLongValue(lastUpdateBy, st, num++);
                st.setString(num++, modifyAction);
                setStatementDateValue(attrLastUpdateDatetime, st, num++);
                setStatementLongValue(attrLastUpdateBy, st, num++);
                st.setString(num++, this.externalSessionInfo);
                setStatementLongValue(pltItemId, st, num++);
                setStatementLongValue(stagingItemId, st, num++);
                setStatementLongValue(globalInd, st, num++);
                setStatementLongValue(validationLevelInd, st, num++);
                setStatementLongValue(overallErrorInd, st, num++);
                setStatementLongValue(hasErrorInd1, st, num++);
                setStatementLongValue(hasErrorInd2, st, num++);
                setStatementLongValue(hasErrorInd3, st, num++);
                setStatementLongValue(hasErrorInd4, st, num++);
                setStatementLongValue(hasErrorInd5, st, num++);
                setStatementLongValue(securityContextValue, st, num++);
                setStatementLongValue(mergedIntoItemId, st, num++);
                st.setLong(num++, itemIdValue);
            }
            if (isInsert && (DataAccessHelper.isSQLServer() || DataAccessHelper.isPostgreSQL)) {
                // Only a statement created here can be run directly and fall back to the two-step
                // insert.
                if (isLocalStmt) {
                    try {
                        rs = st.executeQuery();
                        if (rs.next()) {
                            itemIdValue = rs.getLong(1);
                            this.itemId = new Long(itemIdValue);
                            logger.fine("itemId: " + itemIdValue);
                        }
                    } catch (Exception e) {
                        logger.fine("exception caught - will try insert then update.  PK_COL_1: " + getPkCol1() + e.getMessage());
                        this.itemId = insertThenUpdateAttrData(conn);
                    }
                } else {
                    // In batch mode the caller must run executeBatch. For a new item on SQL Server
                    // or PostgreSQL, itemId stays null in the returned CustomItemId.
                    st.addBatch();
                }
            } else {
                if (isLocalStmt) { 
                    st.executeUpdate();
                } else {
                    st.addBatch();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null && isInsert && isLocalStmt) { // only a locally created statement used for an insert is closed here
                closeStatement(st);
            }
        }
        cid.setItemId(this.itemId);
        cid.setItemHistoryId(itemHistoryId);
        return cid;
    }

    /**
     * Compare new number with old number and return true if different.
     * @param newNum new number
     * @param oldNum old number
     * @return true if numbers are different.  false if same. 
     */
    private static boolean isNumberDifferent(int newNum, int oldNum) {
        boolean retVal = false;
        if (newNum != oldNum) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Compare new string with old string, ignoring case, and return true if different.
     * @param newStr  new string
     * @param oldStr  old string
     * @return true if strings are different.  false if same or both null. 
     */
    private static boolean isStringDifferent(String newStr, String oldStr) {
        boolean retVal = false;
        // The comparison ignores case, so "Active" and "ACTIVE" count as the same. Null against
        // any non-null value, including "", counts as different.
        if (newStr == null && oldStr == null)
            retVal = false;
        else if (newStr != null && oldStr == null)
            retVal = true;
        else if (newStr == null && oldStr != null)
            retVal = true;
        else if (newStr != null && (false == newStr.equalsIgnoreCase(oldStr)))
            retVal = true;

        return retVal;
    }

    /**
     * Determine if new state and metadata show sufficient change to warrant inserting a record into history table.
     * Returns true if the old modify action is create, or if any one or more current values differ from their old values.
     * Returns false otherwise.
     * @param currentRecordState current record state
     * @param oldRecordState old record state
     * @param currentProductionState current production state
     * @param oldProductionState old production state
     * @param currentWorkflowState current workflow state
     * @param oldWorkflowState old workflow state
     * @param currentMessageId current message id
     * @param oldMessageId old message id
     * @param currentTransactionId current transaction id
     * @param oldTransactionId old transaction id
     * @param oldModifyAction old modify action
     * @param currentStateUpdateMsg current state update message
     * @param oldStateUpdateMsg old state update message
     * @param currentValidationLevel current validation level
     * @param oldValidationLevel old validation level
     * @param currentSecurityContextValue current security context value
     * @param oldSecurityContextValue old security context value
     * @return True if history record should be inserted.  False if not.
     */
    private static boolean getShouldRecordHistory(Long currentRecordState, Long oldRecordState,
                                                  Long currentProductionState, Long oldProductionState,
                                                  Long currentWorkflowState, Long oldWorkflowState,
                                                  String currentMessageId, String oldMessageId,
                                                  String currentTransactionId, String oldTransactionId,
                                                  String oldModifyAction, String currentStateUpdateMsg, String oldStateUpdateMsg,
                                                  Long currentValidationLevel, Long oldValidationLevel,
                                                  Long currentSecurityContextValue, Long oldSecurityContextValue) {
        // Unlike isStringDifferent, these checks are case-sensitive, and a null differs from any
        // value. Objects.equals compares the Long values rather than references, so two separate
        // Long objects holding 1000 count as equal. Only the old modify action is matched ignoring
        // case, so "CREATE" or "Create" also forces a history row.
        boolean retVal = false;
        // Create Action
        if ( ( oldModifyAction != null && oldModifyAction.equalsIgnoreCase("create") ) ||
                // Record state changed
                !Objects.equals(currentRecordState, oldRecordState) ||
                // Production state changed
                !Objects.equals(currentProductionState, oldProductionState) ||
                // Workflow state changed
                !Objects.equals(currentWorkflowState, oldWorkflowState) ||
                // Message Id changed
                !Objects.equals(oldMessageId, currentMessageId) ||
                // Transaction Id changed
                !Objects.equals(oldTransactionId, currentTransactionId) ||
                // State Update Message changed
                !Objects.equals(oldStateUpdateMsg, currentStateUpdateMsg) ||
                // Validation Level changed
                !Objects.equals(currentValidationLevel, oldValidationLevel) ||
                // Security Context changed
                !Objects.equals(currentSecurityContextValue, oldSecurityContextValue)
        ) {
            retVal = true;
        }

        return retVal;
    }

}
