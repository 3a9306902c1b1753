package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.ChangedFormatAttrObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.Serializable;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Repository item row whose state columns are written through per-database SQL lists, indexed by
 * DataAccessHelper.getDatabaseServerIndex().
 */
@SuppressWarnings("unused")
public class BmasterRepositoryItem extends BaseValueObject implements Serializable {

	private Long itemId;
	private Long repositoryId;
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
	private Long mergedIntoItemId;
	
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static EnvironmentManager env = EnvironmentManager.getInstance(); 

    // Writes the current ATTR_DATA together with the previous state values into the item history table
    private Long recordItemHistoryForStatusChange(Connection conn, Buser updatingUser, Long oldRecordState,
            Long oldProductionState, Long oldWorkflowState, String oldMessageId, String oldTransactionId,
            String oldStateUpdateMsg, String oldModifyAction, Timestamp oldStateUpdateTime,
            String oldExternalSessionInfo, Timestamp modifyTime, Long currentValidationLevel,
            Long oldSecurityContextValue) throws Exception {
        CustomDbConnection customConnection = null;
        customConnection = new CustomDbConnection();
        Connection oracleConn = customConnection.getConnection();
        Long itemHistoryId = null;

        Calendar cal = Calendar.getInstance();
        Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());

        // The history row stores ATTR_DATA as read back from the database, not the in-memory
        // attrData field. itemId must be set, or longValue() throws.
        String sql = SQL_ATTR_DATA_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()];
        sql = sql + " WHERE ITEM_ID = " + itemId.longValue();

        PreparedStatement st = oracleConn.prepareStatement(sql);
        ResultSet rs = st.executeQuery();
        Clob clb = null;
        String attrData1 = "";
        // If no stored row is found, Oracle binds a null Clob and the other databases bind an
        // empty string.
        if (rs.next()) {
            if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
                clb = rs.getClob("ATTR_DATA");
            } else {
                attrData1 = rs.getString("ATTR_DATA");
            }
            rs.close();
        }
        closeStatement(st);

        PreparedStatement stmt = oracleConn.prepareStatement(SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()]);
        // The parameter order must match the columns of SQL_ITEM_HISTORY_LIST for the active
        // database. Oracle binds the sequence id first, so every later index there is one higher
        // than on SQL Server or PostgreSQL.
        int pos = 1;
        // Oracle takes the history id from a sequence, the other databases return a generated identity
        if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
            long historyId = DataAccessHelper.getNextSequenceNumber(conn);
            itemHistoryId = new Long(historyId);
            stmt.setLong(pos++, historyId);
        }
        stmt.setLong(pos++, repositoryId);
        stmt.setLong(pos++, itemId);
        if (DataAccessHelper.isSQLServer()) {
            stmt.setString(pos++, attrData1);
        } else if (DataAccessHelper.isPostgreSQL) {
            SQLXML sqlxml = conn.createSQLXML();
            sqlxml.setString(attrData1);
            stmt.setSQLXML(pos++, sqlxml);
        } else {
            stmt.setObject(pos++, clb);
        }
        stmt.setTimestamp(pos++, modifyTime);
        if (updatingUser != null) {
            stmt.setLong(pos++, updatingUser.getUserId());
        } else {
            stmt.setNull(pos++, Types.BIGINT);
        }
        stmt.setString(pos++, oldModifyAction);
        if (updatingUser != null) {
            stmt.setString(pos++, updatingUser.getLogin());
        } else {
            stmt.setNull(pos++, Types.VARCHAR);
        }

        setLongValue(stmt, pos++, oldRecordState);
        setLongValue(stmt, pos++, oldProductionState);
        setLongValue(stmt, pos++, oldWorkflowState);
        setStringValue(stmt, pos++, oldMessageId);
        setStringValue(stmt, pos++, oldTransactionId);
        setTimestampValue(stmt, pos++, oldStateUpdateTime);
        setStringValue(stmt, pos++, oldStateUpdateMsg);
        setStringValue(stmt, pos++, oldExternalSessionInfo);
        // sqlTime is the moment of this call, separate from the supplied modifyTime.
        setTimestampValue(stmt, pos++, sqlTime);
        setStatementLong(stmt, stagingItemId, pos++);

        // add user info
        if (updatingUser != null) {
            stmt.setLong(pos++, updatingUser.getUserId());
        } else {
            stmt.setNull(pos++, Types.BIGINT);
        }
        // This column is always written as null.
        stmt.setNull(pos++, Types.BIGINT);
        // currentValidationLevel must not be null, since setLong unboxes it.
        stmt.setLong(pos++, currentValidationLevel);
        setLongValue(stmt, pos++, oldSecurityContextValue);
        setLongValue(stmt, pos++, mergedIntoItemId);

        // On Oracle the insert returns nothing. On SQL Server and PostgreSQL the statement yields
        // the generated id in its first column, and if no row comes back the method returns null.
        if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
            stmt.execute();
        } else {
            ResultSet identityResultSet = stmt.executeQuery();
            if (identityResultSet.next()) {
                long historyId = identityResultSet.getLong(1);
                itemHistoryId = new Long(historyId);
            }
        }
        stmt.close();

        // Only on Oracle is the history insert committed here and the custom connection released.
        // On the other databases neither step happens in this method.
        if (!DataAccessHelper.isSQLServer() && !DataAccessHelper.isPostgreSQL) {
            oracleConn.commit();
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                // nothing can be done if closing the connection fails
            }
        }
        return itemHistoryId;
    }

    // Determines the record state to store, either from the changed format attributes or from the current state
    private Long getNewRecordState(Connection conn, Bsession bsession, HashMap<Long, Object> mediaMappingHash,
            Session session) throws Exception {
        Long retRecordState = recordState;
        boolean calculateIAStatus = false;
        String calculateItemActionStatus = env.getConfig("storeItem.calculateNewItemActionStatus");
        // Only the value "true", in any letter case, enables the calculation. A missing setting
        // disables it.
        if (calculateItemActionStatus != null && calculateItemActionStatus.equalsIgnoreCase("true")) {
            calculateIAStatus = true;
        }
        if (calculateIAStatus) {
            retRecordState = recordState;
            Long oldRecordState = recordState;
            String withNoLock = "";
            // On SQL Server both lookups read with NOLOCK, so they do not wait on row locks.
            if (DataAccessHelper.isSQLServer) {
                withNoLock = "WITH (NOLOCK)";
            }
            PreparedStatement st0 = conn.prepareStatement(new StringBuilder("select profile_id, format_type_code from b_profile ")
                    .append(withNoLock).append(" where profile_id = (select profile_id from B_MASTER_REPOSITORY ")
                    .append(withNoLock).append(" where master_repository_id = ?)").toString());
            st0.setLong(1, repositoryId);
            ResultSet rs0 = st0.executeQuery();
            long profileId = 0L;
            String formatTypeCode = "";
            if (rs0.next()) {
                profileId = rs0.getLong(1);
                formatTypeCode = rs0.getString(2);
                rs0.close();
                st0.close();
                PreparedStatement st1 = conn.prepareStatement(new StringBuilder(String.valueOf(SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()]))
                        .append(" where ITEM_ID = ?").toString());
                st1.setLong(1, itemId);
                ResultSet rs1 = st1.executeQuery();
                String attrData1 = null;
                if (rs1.next()) {
                    attrData1 = DataAccessHelper.getAttrDataStringFromResultSet(rs1);
                    rs1.close();
                    st1.close();
                    // The stored ATTR_DATA is wrapped in a temporary item so both versions can be
                    // parsed through ItemData.
                    BmasterRepositoryItem currentItem = new BmasterRepositoryItem();
                    currentItem.setAttrData(attrData1);
                    ArrayList<ChangedFormatAttrObject> changedAttrObjects = new ArrayList<>();
                    ItemData currentItemData = new ItemData(currentItem);
                    Document currentDoc = currentItemData.getDoc();
                    ItemData newItemData = new ItemData(this);
                    List<Content> currentChildren = currentDoc.getContent();
                    // compare the stored attribute values with the new ones
                    for (Content currentElement : currentChildren) {
                        if (currentElement instanceof Element) {
                            Element elem = (Element) currentElement;
                            List<Element> currentAttrs = elem.getChildren();
                            Iterator<Element> attrIter = currentAttrs.iterator();
                            boolean done = false;
                            while (attrIter.hasNext() && !done) {
                                Element attr = attrIter.next();
                                String currentValue = attr.getValue();
                                String newValue = newItemData.getElement(attr.getName());
                                // Attributes missing on either side, or unchanged, are ignored.
                                // Only attributes for which getChangedFormatAttrDef returns a
                                // definition are counted.
                                if (currentValue != null && newValue != null && !currentValue.equals(newValue)) {
                                    ChangedFormatAttrObject cfao = getChangedFormatAttrDef(conn, profileId,
                                            attr.getName());
                                    if (cfao != null) {
                                        cfao.setOldValue(currentValue);
                                        cfao.setNewValue(newValue);
                                        changedAttrObjects.add(cfao);
                                    }
                                }
                            }
                        }
                    }
                    if (changedAttrObjects.size() > 0) {
                        // The catalog for the profile's format type decides the new state. A null
                        // answer keeps the current one.
                        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
                        Long newRecordState = baseCatalog.determineNewItemState(oldRecordState, changedAttrObjects,
                                false, true);
                        if (newRecordState != null) {
                            retRecordState = newRecordState;
                        }
                        // Any recognised attribute change moves a production state of 2 back to 1,
                        // as a side effect on this item. getProductionState() must not be null
                        // here.
                        if (getProductionState().intValue() == 2) {
                            setProductionState(new Long(1L));
                            return retRecordState;
                        }
                    }
                    return retRecordState;
                }
                st1.close();
                // When the stored ATTR_DATA or the profile cannot be read, the current record
                // state is returned unchanged.
                logger.severe("ERROR: recordAttrDataChangesForHistory: could not access current ATTR_DATA - NO ITEM HISTORY SAVED!");
                return retRecordState;
            }
            st0.close();
            logger.severe("ERROR: recordAttrDataChangesForHistory: could not access profileId - NO ITEM HISTORY SAVED!");
            return retRecordState;
        }
        retRecordState = recordState;
        Long oldRecordState = recordState;
        // Without the configured calculation, null or 1 gives 1, 3 stays 3, and any other state
        // becomes 2. For example, 0 or 5 both give 2.
        if (oldRecordState != null && oldRecordState.intValue() != 1) {
            if (oldRecordState != null && oldRecordState.intValue() != 3) {
                retRecordState = new Long(2L);
            } else {
                retRecordState = new Long(3L);
            }
        } else {
            retRecordState = new Long(1L);
        }
        return retRecordState;
    }

    /**
     * Unlike saveOrUpdate, this path has no deadlock retry and does not recompute the record
     * state. It also checks only the first key column when choosing the update statement.
     */
    public CustomItemId saveOrUpdateLimited(Session session, Connection conn, Bsession bsession) throws Exception {
        String sql = "";
        boolean isInsert = false;
        HashMap<Long, HashMap<String, String>> historyIdAttrValues = null;
        Long itemHistoryId = null;
        if (bsession.getExternalSessionInfo() != null && bsession.getExternalSessionInfo().length() > 0) {
            setExternalSessionInfo(bsession.getExternalSessionInfo());
        }
        if (itemId == null) {
            sql = SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
            isInsert = true;
        } else {
            if (getPkCol1() != null && !getPkCol1().equals("")) {
                sql = SQL_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
            } else {
                sql = SQL_UPDATE_NO_PK_LIST[DataAccessHelper.getDatabaseServerIndex()];
            }
            if (attrData != null) {
                // The first key of the returned map is used as the history id, so the map is
                // expected to hold one entry. An empty map makes next() throw
                // NoSuchElementException.
                historyIdAttrValues = recordAttrDataChangesForHistory(conn, session, bsession, true, null);
                if (historyIdAttrValues != null) {
                    Iterator<Long> iter = historyIdAttrValues.keySet().iterator();
                    itemHistoryId = iter.next();
                }
            }
        }
        return saveOrUpdateCommon(conn, sql, isInsert, itemHistoryId, false);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash) throws Exception {
        boolean isRecreate = false;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, isRecreate);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, boolean isRecreate) throws Exception {
        Long jobId = null;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, isRecreate, jobId);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, boolean isRecreate, Long jobId) throws Exception {
        boolean fromSyncIn = false;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, isRecreate, jobId, fromSyncIn);
    }

    // Repeats the save while the retry info reports a deadlock that should be retried
    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, boolean isRecreate, Long jobId, boolean fromSyncIn) throws Exception {
        // Each attempt clears the retry info. The inner call returns null when it asked for a
        // retry, and this loop then sleeps and repeats until the retry info reports the last
        // attempt. The result of that final attempt is returned, and it can be null.
        DBRetryInfo retry = new DBRetryInfo(logger);
        CustomItemId cid = null;
        do {
            retry.clear();
            cid = saveOrUpdate(session, conn, bsession, mediaMappingHash, retry, isRecreate, jobId, fromSyncIn);
            if (!retry.isLastRetry()) {
                logger.info("Database deadlocked, retry saveOrUpdate");
                Thread.sleep(retry.getInterval());
            }
        } while (!retry.isLastRetry());
        return cid;
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, DBRetryInfo retry, boolean isRecreate) throws Exception {
        Long jobId = null;
        boolean fromSyncIn = false;
        return saveOrUpdate(session, conn, bsession, mediaMappingHash, retry, isRecreate, jobId, fromSyncIn);
    }

    public CustomItemId saveOrUpdate(Session session, Connection conn, Bsession bsession,
            HashMap<Long, Object> mediaMappingHash, DBRetryInfo retry, boolean isRecreate, Long jobId,
            boolean fromSyncIn) throws Exception {
        String sql = "";
        HashMap<Long, HashMap<String, String>> historyIdAttrValues = null;
        Long itemHistoryId = null;
        boolean isInsert = false;
        try {
            if (bsession.getExternalSessionInfo() != null && bsession.getExternalSessionInfo().length() > 0) {
                setExternalSessionInfo(bsession.getExternalSessionInfo());
            }
            BmriSQL bmriSQL = null;
            // The batch statements come from bmriSQL, which is fetched only when fromSyncIn is
            // true, so a non-null jobId requires fromSyncIn as well.
            if (fromSyncIn) {
                bmriSQL = DataAccessHelper.getBmriSQL();
            }
            PreparedStatement stmt = null;
            // Recreate is checked before itemId, so a recreated item always uses the recreate
            // statement, which binds its existing id.
            if (isRecreate) {
                sql = SQL_INSERT_RECREATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
                if (jobId != null) {
                    stmt = bmriSQL.getInsertRecreateSt();
                }
            } else if (itemId == null) {
                sql = SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
                isInsert = true;
                if (jobId != null) {
                    stmt = bmriSQL.getInsertSt();
                }
            } else {
                // A value in any of the five key columns selects the keyed update statement.
                if (getPkCol1() != null && !getPkCol1().equals("") || getPkCol2() != null && !getPkCol2().equals("")
                        || getPkCol3() != null && !getPkCol3().equals("")
                        || getPkCol4() != null && !getPkCol4().equals("")
                        || getPkCol5() != null && !getPkCol5().equals("")) {
                    sql = SQL_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()];
                    if (jobId != null) {
                        stmt = bmriSQL.getUpdateSt();
                    }
                } else {
                    sql = SQL_UPDATE_NO_PK_LIST[DataAccessHelper.getDatabaseServerIndex()];
                    if (jobId != null) {
                        stmt = bmriSQL.getUpdateNoPKSt();
                    }
                }
                if (attrData != null) {
                    historyIdAttrValues = recordAttrDataChangesForHistory(conn, session, bsession, bmriSQL);
                    if (historyIdAttrValues != null) {
                        Iterator<Long> iter = historyIdAttrValues.keySet().iterator();
                        itemHistoryId = iter.next();
                        HashMap map = historyIdAttrValues.get(itemHistoryId);
                    }
                }
                // The record state is recomputed only on updates. This happens after the history
                // step and before the row is written, so the stored row carries the new state.
                Long newRS = getNewRecordState(conn, bsession, mediaMappingHash, session);
                setRecordState(newRS);
            }
            return saveOrUpdateCommon(conn, sql, stmt, isInsert, itemHistoryId, isRecreate);
        } catch (Exception e) {
            if (retry.isRetryNeeded(e, "BmasterRepositoryItem.saveOrUpdate")) {
                return null;
            }
            logger.fine("ERROR: saveOrUpdate: exception: " + e.getMessage());
            throw e;
        }
    }

    // Binds the item state columns and returns the next parameter index
    private int setItemStateValues(PreparedStatement st, boolean isRecreate) throws Exception {
        // Parameter indices start at 1 and must follow the column order of the chosen SQL list. A
        // recreate binds the existing item id first, so the method returns 14 instead of 13, with
        // twelve state values after the optional id.
        int num = 1;

        if (isRecreate) {
            st.setLong(num++, itemId);
        }

        // repositoryId must not be null, since setLong unboxes it. The nullable Long fields below
        // are bound as SQL NULL instead.
        st.setLong(num++, repositoryId);

        if (hasErrorInd != null) {
            st.setLong(num++, hasErrorInd);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (syncAction != null) {
            st.setLong(num++, syncAction);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (syncActionDelete != null) {
            st.setLong(num++, syncActionDelete);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (isDuplicate != null) {
            st.setLong(num++, isDuplicate);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (recordState != null) {
            st.setLong(num++, recordState);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (productionState != null) {
            st.setLong(num++, productionState);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        if (workflowState != null) {
            st.setLong(num++, workflowState);
        } else {
            st.setNull(num++, Types.BIGINT);
        }

        st.setString(num++, messageId);
        st.setString(num++, transactionId);

        if (stateUpdateTime != null) {
            st.setTimestamp(num++, stateUpdateTime);
        } else {
            // A missing stateUpdateTime is bound as a null of type DATE.
            st.setNull(num++, Types.DATE);
        }

        st.setString(num++, stateUpdateMsg);
        return num;
    }
    
}
