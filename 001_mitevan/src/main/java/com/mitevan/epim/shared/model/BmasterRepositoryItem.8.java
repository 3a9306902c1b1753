package com.mitevan.epim.shared.model;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ItemData;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * One row of B_MASTER_REPOSITORY_ITEM, with static helpers that read and change those rows over
 * JDBC through a CustomDbConnection.
 */
public class BmasterRepositoryItem extends BaseValueObject implements Serializable {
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
	
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	* Deletes the pending requests and all items of the given repository in chunks of 1000 rows.
	* Failures are ignored.
	* @param repositoryId the repository whose items are deleted
	* @param session Hibernate session
	*/
	public static void deleteItems(Long repositoryId, Session session) throws Exception {
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			String sql = new StringBuilder(" where PENDING_REQUEST_DETAIL_ID in (select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and pr.REPOSITORY_ID = ").append(repositoryId.intValue()).append(')').toString();
			// Attribute rows are found through their detail and request rows, so they must be
			// deleted before either of those tables is cleared.
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST_ATTR", "PENDING_REQUEST_ATTR_ID", 1000, sql);

			// These rows are matched directly on MASTER_REPOSITORY_ID, not through the request
			// tables, so their place in the order does not depend on them.
			sql = new StringBuilder(" where PENDING_REQUEST_REPO_ID in (select PENDING_REQUEST_REPO_ID from B_PENDING_REQUEST_REPO prr where prr.MASTER_REPOSITORY_ID=").append(repositoryId.intValue()).append(')').toString();
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST_REPO", "PENDING_REQUEST_REPO_ID", 1000, sql);

			// Details are found through B_PENDING_REQUEST, so they must go before the request rows
			// deleted next, or this subquery would match nothing.
			sql = new StringBuilder(" where PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST pr where pr.REPOSITORY_ID=").append(repositoryId.intValue()).append(')').toString();
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST_DETAIL", "PENDING_REQUEST_DETAIL_ID", 1000, sql);

			sql = new StringBuilder(" where REPOSITORY_ID=").append(repositoryId.longValue()).toString();
			DataAccessHelper.deleteEfficiently(conn, "B_PENDING_REQUEST", "PENDING_REQUEST_ID", 1000, sql);

			sql = new StringBuilder(" where repository_id = ").append(repositoryId.longValue()).toString();
			// Items are removed last, after every pending-request row of the repository.
			DataAccessHelper.deleteEfficiently(conn, "B_MASTER_REPOSITORY_ITEM", "ITEM_ID", 1000, sql);
			// One commit follows all five deletes; an exception in any of them skips it and is
			// swallowed below.
			conn.commit();
		} catch(Exception e) {
			// errors are ignored
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	* Applies the given SET clause to all items of the given repository.
	* Failures are ignored.
	* @param repositoryId the repository whose items are updated
	* @param setClause the SET clause of the update statement
	* @param session Hibernate session
	*/
	public static void updateItems(Long repositoryId, String setClause, Session session) throws Exception {
		// The set clause goes between the table name and the WHERE clause, so it must start with
		// SET. For example, "set RECLOCK=0" with repository 7 gives "update
		// B_MASTER_REPOSITORY_ITEM set RECLOCK=0 where repository_id = 7".
		String sql = new StringBuilder("update B_MASTER_REPOSITORY_ITEM ").append(setClause).
				append(" where repository_id = ").append(repositoryId.longValue()).toString();

		PreparedStatement stmt = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			conn = DataAccessManager.getDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();
		} catch(Exception e) {
			// errors are ignored
		} finally {
			if (stmt != null)
				stmt.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * For each marked item of the repository, compares its attributes with its newest history
	 * entry and stores the resulting status in RECORD_STATE. Exceptions are printed and rethrown.
	 */
	public static void setRecordStateAfterSyncIn(Long repositoryId, Bsession bsession) throws Exception {
		int item_action_status = 2;

		HashMap<Long, Long> itemStatusMap = new HashMap<Long, Long>();
		PreparedStatement st0 = null, st1 = null, st11 = null, stmt = null;
		ResultSet rs0 = null, rs11 = null, rs1 = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			conn = DataAccessManager.getDataSource().getConnection();
			// The NOLOCK hint is added only on SQL Server; other databases get an empty string
			// here.
			String withNoLock = "";
			if (DataAccessHelper.isSQLServer)
				withNoLock =  "WITH (NOLOCK)";
			st0 = conn.prepareStatement(new StringBuilder("select profile_id from B_MASTER_REPOSITORY ").
			append(withNoLock).append(" where master_repository_id = ?").toString());
			st0.setLong(1, repositoryId.longValue());
			rs0 = st0.executeQuery();
			// Stays 0 when no repository row matches, and that 0 is still passed to
			// getItemActionStatusValue.
			long profileId = 0;
			if (rs0.next()) {
			  profileId = rs0.getLong(1);
			  rs0.close();
			}
			st0.close();

			// Only items whose RECLOCK is 999 are processed; the update below sets RECLOCK to 0,
			// so a later run skips them.
			String sql = new StringBuilder(String.valueOf(SQL_MASTER_REPO_ITEM_ID_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()])).append(" where RECLOCK = 999 and REPOSITORY_ID = ").append(repositoryId.longValue()).toString();

			st1 = conn.prepareStatement(sql);

			rs1 = st1.executeQuery();

			while (rs1.next()) {
				// Reset for every item so a status from the previous item does not carry over; an
				// item with no changed attribute gets 2.
				item_action_status = 2;

				long itemId = rs1.getLong("ITEM_ID");
				
				String attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs1);
				
				BmasterRepositoryItem currentItem = new BmasterRepositoryItem();
				currentItem.setAttrData(attrData);

				// latest history entry of the item
				sql = new StringBuilder(String.valueOf(SQL_REPO_ITEM_HISTORY_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()])).append(" where ITEM_ID = ").append(itemId).append(" order by modification_datetime desc").toString();

				// With no history row the history item is built from an empty string.
				String attrData2 = "";
				st11 = conn.prepareStatement(sql);

				rs11 = st11.executeQuery();
				if (rs11.next()) {
					attrData2 = DataAccessHelper.getAttrDataStringFromResultSet(rs11);
				}
				rs11.close();
				st11.close();

				BmasterRepositoryItem historyItem = new BmasterRepositoryItem();
				historyItem.setAttrData(attrData2);

				ItemData currentItemData = new ItemData(currentItem);
				Document currentDoc = currentItemData.getDoc();
				ItemData historyItemData = new ItemData(historyItem);

				List<Content> currentChildren = currentDoc.getContent();
				Iterator<Content> currentIter = currentChildren.iterator();
				while (currentIter.hasNext()) {
					Content currentElement = currentIter.next();
					if (currentElement instanceof Element) {
						Element elem = (Element)currentElement;
						List<Element> currentAttrs = elem.getChildren();
						Iterator<Element> attrIter = currentAttrs.iterator();
						boolean done = false;
						// The scan stops at the first changed attribute whose status is 2; any
						// other status keeps scanning, so the last one found wins. For example,
						// statuses 3 then 4 give 4, and 3 then 2 give 2.
						while (attrIter.hasNext() && !done) {
							Element attr = (Element)attrIter.next();
							String currentValue = attr.getValue();
							String historyValue = historyItemData.getElement(attr.getName());
							// A history value of null never equals the current value, so an
							// attribute absent from history counts as changed.
							if (!currentValue.equals(historyValue)) {
								item_action_status = getItemActionStatusValue(conn, profileId, attr.getName(), historyValue, currentValue);
								
								if (item_action_status == 2) {
									done = true;
								}
							}
						}
						// Written once per element child of the document, keyed by item id, so
						// each item ends with a single status.
						itemStatusMap.put(new Long(itemId), new Long(item_action_status));
					}
				}
			}
			rs1.close();
			st1.close();
			
			// Updates run only after the item scan is finished and its result set closed.
			Iterator<?> iter = itemStatusMap.keySet().iterator();
			while (iter.hasNext()) {
				Long item_id = (Long)iter.next();
				Long statusValue = (Long)itemStatusMap.get(item_id);
				sql = new StringBuilder("update B_MASTER_REPOSITORY_ITEM set RECORD_STATE = ").append(statusValue.intValue()).append(", RECLOCK=0 where ITEM_ID = ").append(item_id.intValue()).toString();
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
			}
			// One commit covers every RECORD_STATE update; a failure before it commits none of
			// them.
			conn.commit();
			
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (rs0 != null)
				rs0.close();
			if (rs1 != null)
				rs1.close();
			if (rs11 != null)
				rs11.close();
			if (st0 != null)
				st0.close();
			if (st1 != null)
				st1.close();
			if (st11 != null)
				st11.close();
			if (stmt != null)
				stmt.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Get the first BmasterRepositoryItem
	 * @param bsession the Bsession object which contains the session information
	 * @param searchCriteria specifies the query details. 
	 * @param includeAttrData true if AttrData need to be retrieved
	 * @return the BmasterRepositoryItem 
	 * @throws Exception
	 */
	public static BmasterRepositoryItem getItem(Bsession bsession, ArrayList<SearchCriteria> searchCriteria, 
			boolean includeAttrData) throws Exception {
		BmasterRepositoryItem retItem = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Empty criteria return null without running a query.
			if (searchCriteria.size() == 0) 
				return retItem;	
			String sql = "";
			Long itemId = null;
			// A single criterion keyed "itemId" (any case) uses the bound ITEM_ID query; a single
			// criterion with another key falls through to the generated statement below.
			if (searchCriteria.size() == 1) {
	            sql = new StringBuilder(String.valueOf(SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()])).
	            			append(" WHERE ITEM_ID=? ").toString();
	            Iterator<SearchCriteria> it = searchCriteria.iterator();
	            while (it.hasNext()) {
	                SearchCriteria sc = it.next();
	                if (sc.getKey().equalsIgnoreCase("itemId")) {
	                    itemId = (Long)sc.getValue();
	                }
	            }
			}
			if (itemId == null)
	            sql = constructSQLStatement(searchCriteria, false, null, null);
			st = conn.prepareStatement(sql);
            if (itemId != null) {
            	st.setLong(1, itemId);
            }
			rs = st.executeQuery();
			// Only the first row is read; further matches are ignored.
			if (rs.next()) {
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
				// A NULL OVERALL_ERROR_IND becomes 2, while other NULL numeric columns read as 0
				// through getLong.
				long oei = rs.getLong("OVERALL_ERROR_IND");
				if (!rs.wasNull())
					retItem.overallErrorInd = new Long(oei);
				else 
					retItem.overallErrorInd = new Long(2L);
				retItem.hasErrorInd1 = new Long(rs.getLong("HAS_ERROR_IND_1"));
				retItem.hasErrorInd2 = new Long(rs.getLong("HAS_ERROR_IND_2"));
				retItem.hasErrorInd3 = new Long(rs.getLong("HAS_ERROR_IND_3"));
				retItem.hasErrorInd4 = new Long(rs.getLong("HAS_ERROR_IND_4"));
				retItem.hasErrorInd5 = new Long(rs.getLong("HAS_ERROR_IND_5"));
				// Unlike the other Long fields, a NULL security context stays null instead of
				// becoming 0.
				long scv = rs.getLong("SECURITY_CONTEXT_VALUE");
				if (rs.wasNull())
					retItem.securityContextValue = null;
				else
					retItem.securityContextValue = new Long(scv);
				retItem.mergedIntoItemId = new Long(rs.getLong("MERGED_INTO_ITEM_ID"));
				// Without this flag attrData stays null on the returned item.
				if (includeAttrData) {
					// also set the attr data blob string
					retItem.attrData = DataAccessHelper.getAttrDataStringFromResultSet(rs);
				}
			}
			if (rs != null)
				rs.close();
			closeStatement(st);
			conn.commit();
		} catch(Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				closeStatement(st);
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		return retItem;
	}

	
	/**
	 * Like getItem, but the statement comes from constructSnapshotSQLStatement for the given
	 * repository, attribute data is always loaded, and NULL in OVERALL_ERROR_IND or
	 * SECURITY_CONTEXT_VALUE reads as 0. Returns null for empty criteria or no match.
	 */
	public static BmasterRepositoryItem getSnapshotItem(Bsession bsession, Session session, 
			ArrayList<SearchCriteria> searchCriteria, 
			Long repositoryId) throws Exception {
		ResultSet rs = null;
		PreparedStatement st = null;
		BmasterRepositoryItem retItem = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			if (searchCriteria.size() == 0) 
				return retItem;	
			String sql = "";
			Long itemId = null;
			if (searchCriteria.size() == 1) {
	            sql = new StringBuilder(String.valueOf(SQL_QUERY_LIST[DataAccessHelper.getDatabaseServerIndex()])).
	            			append(" WHERE ITEM_ID=? ").toString();
	            Iterator<SearchCriteria> it = searchCriteria.iterator();
	            while (it.hasNext()) {
	                SearchCriteria sc = it.next();
	                if (sc.getKey().equalsIgnoreCase("itemId")) {
	                    itemId = (Long)sc.getValue();
	                }
	            }
			}
			if (itemId == null)
	            sql = constructSnapshotSQLStatement(searchCriteria, repositoryId);
            // The full statement text is written to the log at INFO level on every call.
            logger.log(Level.INFO, new StringBuilder("sql: ").append(sql).toString());
			st = conn.prepareStatement(sql);
            // The itemId query has one placeholder; the generated statement gets its values from
            // the criteria.
            if (itemId != null)
            	st.setLong(1, itemId);
            else
            	setStatementParameters(st, searchCriteria);
			rs = st.executeQuery();
			if (rs.next()) {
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
			}
			if (rs != null)
				rs.close();
			closeStatement(st);
			conn.commit();
		} catch(Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				closeStatement(st);
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		return retItem;
	}
}
