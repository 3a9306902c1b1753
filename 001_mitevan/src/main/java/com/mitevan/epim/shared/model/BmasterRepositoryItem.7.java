package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import org.hibernate.Session;

@SuppressWarnings("serial")
public class BmasterRepositoryItem extends BaseValueObject implements Serializable {

	// private variables
	private Long itemId;
	private Long repositoryId;
	private Long hasErrorInd;
	private Long syncAction;
	private Long syncActionDelete;
	private Long isDuplicate;

	private Long recordState;
	private Long productionState;
	private Long workflowState;

	private String messageId;
	private String transactionId;
	private Timestamp stateUpdateTime;
	private String stateUpdateMsg;
	
	private Long createdBy;
	private Timestamp lastUpdateDatetime;
	private Long lastUpdateBy;
	private String modifyAction;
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

	// Logger
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	 * Reads the item's current state, writes a history row of the old values when the compared
	 * status fields differ, then overwrites the row from this object's fields. Returns the new
	 * history id, or null when no history was written or the item was not found.
	 */
	public Long updateStatus(Connection conn, final Buser updatingUser) throws Exception {
		String sql = "";
		sql = 	"UPDATE B_MASTER_REPOSITORY_ITEM" +
			" SET REPOSITORY_ID = ?, HAS_ERROR_IND = ?, SYNC_ACTION = ?, SYNC_ACTION_DELETE = ?, IS_DUPLICATE = ?, RECORD_STATE = ?," +
			" PRODUCTION_STATE = ?, WORKFLOW_STATE = ?, MESSAGE_ID = ?, TRANSACTION_ID = ?," +
			" STATE_UPDATE_TIME = ?, STATE_UPDATE_MSG = ?, LAST_UPDATE_DATETIME = ?," +
			" LAST_UPDATE_BY = ?, MODIFY_ACTION = ?," +
			" CREATED_BY=?, GLOBAL_IND=?, VALIDATION_LEVEL_IND=?, OVERALL_ERROR_IND=?," +
			" HAS_ERROR_IND_1=?, HAS_ERROR_IND_2=?, HAS_ERROR_IND_3=?," +
			" HAS_ERROR_IND_4=?, HAS_ERROR_IND_5=?, SECURITY_CONTEXT_VALUE=?," +
			" MERGED_INTO_ITEM_ID=?" +
			" WHERE ITEM_ID = ?";
		
		Long itemHistoryId = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {

			// itemId must be set, because unboxing it here throws NullPointerException before any
			// SQL runs.
			long itemIdValue = this.itemId;

			Long oldRecordState = null;
			Long oldProductionState = null;
			Long oldWorkflowState = null;

			String oldMessageId = null;
			String oldTransactionId = null;

			String oldStateUpdateMsg = null;
			java.sql.Timestamp oldStateUpdateTime = null;
			
			String oldModifyAction = null;
			String oldExternalSessionInfo = null;
			
			Long oldCreatedBy = null;
			Long oldLastUpdateBy = null;

			java.sql.Timestamp oldCreateTime = null;
			java.sql.Timestamp oldUpdateTime = null;
			
			Long oldValidationLevel = null;
			Long oldSecurityContextValue = null;
			
			String itemStatusSql = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, " +
					"WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, " +
					"STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, " +
					"EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, " +
					"GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, " +
					"HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, " +
					"SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID " +
					"from B_MASTER_REPOSITORY_ITEM bmi WHERE ITEM_ID = ?";
			st = conn.prepareStatement(itemStatusSql);
			st.setLong(1, this.itemId);
			rs = st.executeQuery();
					
			if(rs.next()){
				// getLong returns 0 for SQL NULL, so wasNull is checked right after each read to
				// tell a stored 0 apart from a missing value.
				oldRecordState = new Long(rs.getLong("RECORD_STATE"));
				if (rs.wasNull()) {
					oldRecordState = null;
				}
				oldProductionState = new Long(rs.getLong("PRODUCTION_STATE"));
				if (rs.wasNull()) {
					oldProductionState = null;
				}
				oldWorkflowState = new Long(rs.getLong("WORKFLOW_STATE"));
				if (rs.wasNull()) {
					oldWorkflowState = null;
				}
				oldMessageId = rs.getString("MESSAGE_ID");
				if (rs.wasNull()) {
					oldMessageId = null;
				}
				oldTransactionId = rs.getString("TRANSACTION_ID");
				if (rs.wasNull()) {
					oldTransactionId = null;
				}
				oldStateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
				if (rs.wasNull()) {
					oldStateUpdateMsg = null;
				}
				oldStateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
				if (rs.wasNull()) {
					oldStateUpdateTime = null;
				}
				oldModifyAction = rs.getString("MODIFY_ACTION");
				if (rs.wasNull()) {
					oldModifyAction = null;
				}

				oldCreatedBy = new Long(rs.getLong("CREATED_BY"));
				if (rs.wasNull()) {
					oldCreatedBy = null;
				}
								
				oldLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
				if (rs.wasNull()) {
					oldLastUpdateBy = null;
				}
				
				oldCreateTime = rs.getTimestamp("CREATION_DATETIME");
				if (rs.wasNull()) {
					oldCreateTime = null;
				}
				
				oldUpdateTime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
				if (rs.wasNull()) {
					oldUpdateTime = null;
				}
				
				oldExternalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
				if (rs.wasNull()) {
					oldExternalSessionInfo = null;
				}

				oldValidationLevel = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
				if (rs.wasNull()) {
					oldValidationLevel = null;
				}
				
				oldSecurityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
				if (rs.wasNull()) {
					oldSecurityContextValue = null;
				}
				
			}else{
				// When no row matches ITEM_ID, nothing is updated and null is returned. The caller
				// cannot tell this case from "no history recorded" by the return value alone.
				closeStatement(st); 
				logger.severe("ERROR: updateStatus: could not access current status values - NO ITEM STATUS SAVED!");
				return itemHistoryId;
			}
						
			// The result set is closed before history is written on the same connection.
			rs.close();
			
			// if status IDs changed, record the change
			boolean shouldRecordHistory = getShouldRecordHistory(this.recordState, oldRecordState, 
					this.productionState, oldProductionState, 
				    this.workflowState, oldWorkflowState,
				    this.messageId, oldMessageId, 
				    this.transactionId, oldTransactionId, 
				    oldModifyAction, 
				    this.stateUpdateMsg, oldStateUpdateMsg, 
				    this.validationLevelInd, oldValidationLevel,
				    this.securityContextValue, oldSecurityContextValue);
			if (shouldRecordHistory){				
				// The history row takes its time and user from the stored row, so it is credited
				// to whoever made the previous change and not to updatingUser.
				Timestamp modifyTime = getModifyTime(oldCreateTime, oldModifyAction, oldUpdateTime);
				Long modifyUser = getModifyUser(oldLastUpdateBy, oldModifyAction, oldCreatedBy);
				String userLogin = getUserLogin(modifyUser, conn);
				Buser bmodifyUserObj = new Buser();
				bmodifyUserObj.setUserId(modifyUser);
				bmodifyUserObj.setLogin(userLogin);
				
					// A failure while writing history is only logged. The UPDATE below still runs,
					// and the method then returns null.
					try{
						// changes in one of the important IDs, so create a history record for this item
						itemHistoryId = recordItemHistoryForStatusChange(conn, bmodifyUserObj, 
									oldRecordState, oldProductionState, oldWorkflowState, 
									oldMessageId, oldTransactionId, oldStateUpdateMsg, oldModifyAction, 
									oldStateUpdateTime, oldExternalSessionInfo, modifyTime, this.validationLevelInd, oldSecurityContextValue);
					}catch (Exception ex){
						ex.printStackTrace();
						logger.severe(ex);
					}
					
			}else{
				//if do not create history record, modify_action field should pick old value
				modifyAction = oldModifyAction;
			}

			// st is reused for the UPDATE, so the SELECT statement is closed first.
			closeStatement(st);
			
			st = conn.prepareStatement(sql);

			// repositoryId must be non-null here, and createdBy must be non-null at placeholder
			// 16, because setLong unboxes them. The other Long fields go through
			// setStatementLongValue.
			st.setLong(1, this.repositoryId);


			setStatementLongValue(this.hasErrorInd, st, 2);
			setStatementLongValue(this.syncAction, st, 3);
			setStatementLongValue(this.syncActionDelete, st, 4);
			setStatementLongValue(this.isDuplicate, st, 5);
			setStatementLongValue(this.recordState, st, 6);
			setStatementLongValue(this.productionState, st, 7);
			setStatementLongValue(this.workflowState, st, 8);
			st.setString(9, this.messageId);
			st.setString(10, this.transactionId);
			
			setStatementTimestampValue(this.stateUpdateTime, st, 11);
			st.setString(12, this.stateUpdateMsg);
			
			setStatementDateValue(this.lastUpdateDatetime, st, 13);
			setStatementLongValue(this.lastUpdateBy, st, 14);
			// modifyAction is whatever the caller set. It is reset to the stored value only when
			// no history is recorded.
			st.setString(15, this.modifyAction);
			st.setLong(16, this.createdBy);
			
			setStatementLongValue(this.globalInd, st, 17);
			setStatementLongValue(this.validationLevelInd, st, 18);
			setStatementLongValue(this.overallErrorInd, st, 19);
			setStatementLongValue(this.hasErrorInd1, st, 20);
			setStatementLongValue(this.hasErrorInd2, st, 21);
			setStatementLongValue(this.hasErrorInd3, st, 22);
			setStatementLongValue(this.hasErrorInd4, st, 23);
			setStatementLongValue(this.hasErrorInd5, st, 24);
			setStatementLongValue(this.securityContextValue, st, 25);
			setStatementLongValue(this.mergedIntoItemId, st, 26);
			st.setLong(27, itemIdValue);

			st.execute();			
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				closeStatement(st);
		}
		
		return itemHistoryId;
	}

	
	// update record state, workflow state and modify action only
	public void updateActionStatus(Session session, Connection conn, final Buser updatingUser) throws Exception {
		// Uses the same read, compare and history steps as updateStatus. It also writes
		// LAST_UPDATE_DATETIME and LAST_UPDATE_BY, and returns nothing.
		String sql = "";
		sql = 	"UPDATE B_MASTER_REPOSITORY_ITEM" +
			" SET RECORD_STATE = ?, LAST_UPDATE_DATETIME = ?," +
			" LAST_UPDATE_BY = ?, MODIFY_ACTION = ?, WORKFLOW_STATE=?" +
			" WHERE ITEM_ID = ?";
		
		PreparedStatement st = null;
		ResultSet rs=null;
		try {

			long itemIdValue = this.itemId;
			Long oldRecordState = null;
			Long oldProductionState = null;
			Long oldWorkflowState = null;

			String oldMessageId = null;
			String oldTransactionId = null;

			String oldStateUpdateMsg = null;
			java.sql.Timestamp oldStateUpdateTime = null;
			
			String oldModifyAction = null;
			String oldExternalSessionInfo = null;
			
			Long oldCreatedBy = null;
			Long oldLastUpdateBy = null;
			
			Long oldValidationLevel = null;
			Long oldSecurityContextValue = null;

			java.sql.Timestamp oldCreateTime = null;
			java.sql.Timestamp oldUpdateTime = null;
			
			String itemStatusSql = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, " +
					"WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, " +
					"STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, " +
					"EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, " +
					"GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, " +
					"HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, " +
					"SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID " +
					"from B_MASTER_REPOSITORY_ITEM bmi WHERE ITEM_ID = ?";
			st = conn.prepareStatement(itemStatusSql);
			st.setLong(1, this.itemId);
			rs = st.executeQuery();
					
			if(rs.next()){
				oldRecordState = new Long(rs.getLong("RECORD_STATE"));
				if (rs.wasNull()) {
					oldRecordState = null;
				}
				oldProductionState = new Long(rs.getLong("PRODUCTION_STATE"));
				if (rs.wasNull()) {
					oldProductionState = null;
				}
				oldWorkflowState = new Long(rs.getLong("WORKFLOW_STATE"));
				if (rs.wasNull()) {
					oldWorkflowState = null;
				}
				oldMessageId = rs.getString("MESSAGE_ID");
				if (rs.wasNull()) {
					oldMessageId = null;
				}
				oldTransactionId = rs.getString("TRANSACTION_ID");
				if (rs.wasNull()) {
					oldTransactionId = null;
				}
				oldStateUpdateMsg = rs.getString("STATE_UPDATE_MSG");
				if (rs.wasNull()) {
					oldStateUpdateMsg = null;
				}
				oldStateUpdateTime = rs.getTimestamp("STATE_UPDATE_TIME");
				if (rs.wasNull()) {
					oldStateUpdateTime = null;
				}
				oldModifyAction = rs.getString("MODIFY_ACTION");
				if (rs.wasNull()) {
					oldModifyAction = null;
				}

				oldCreatedBy = new Long(rs.getLong("CREATED_BY"));
				if (rs.wasNull()) {
					oldCreatedBy = null;
				}
								
				oldLastUpdateBy = new Long(rs.getLong("ATTR_LAST_UPDATE_BY"));
				if (rs.wasNull()) {
					oldLastUpdateBy = null;
				}
				
				oldCreateTime = rs.getTimestamp("CREATION_DATETIME");
				if (rs.wasNull()) {
					oldCreateTime = null;
				}
				
				oldUpdateTime = rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME");
				if (rs.wasNull()) {
					oldUpdateTime = null;
				}
				oldExternalSessionInfo = rs.getString("EXTERNAL_SESSION_INFO");
				if (rs.wasNull()) {
					oldExternalSessionInfo = null;
				}
				
				oldValidationLevel = new Long(rs.getLong("VALIDATION_LEVEL_IND"));
				if (rs.wasNull()) {
					oldValidationLevel = null;
				}
				
				oldSecurityContextValue = new Long(rs.getLong("SECURITY_CONTEXT_VALUE"));
				if (rs.wasNull()) {
					oldSecurityContextValue = null;
				}
				
				Long repoID = new Long(rs.getLong("REPOSITORY_ID"));
				if (rs.wasNull()) {
				}
				
				
			}else{
				closeStatement(st); 
				logger.severe("ERROR: updateStatus: could not access current status values - NO ITEM STATUS SAVED!");
				return;
			}
			
			// if status IDs changed, record the change
			boolean shouldRecordHistory = getShouldRecordHistory(this.recordState, oldRecordState, 
					this.productionState, oldProductionState, 
				    this.workflowState, oldWorkflowState,
				    this.messageId, oldMessageId, 
				    this.transactionId, oldTransactionId, 
				    oldModifyAction, 
				    this.stateUpdateMsg, oldStateUpdateMsg, 
				    this.validationLevelInd, oldValidationLevel,
				    this.securityContextValue, oldSecurityContextValue);
			if (shouldRecordHistory){				
				Timestamp modifyTime = getModifyTime(oldCreateTime, oldModifyAction, oldUpdateTime);
				Long modifyUser = getModifyUser(oldLastUpdateBy, oldModifyAction, oldCreatedBy);
				String userLogin = getUserLogin(modifyUser, conn);
				Buser bmodifyUserObj = new Buser();
				bmodifyUserObj.setUserId(modifyUser);
				bmodifyUserObj.setLogin(userLogin);
				
				try{
					// changes in one of the important IDs, so create a history record for this item
					recordItemHistoryForStatusChange(conn, bmodifyUserObj, 
							oldRecordState, oldProductionState, oldWorkflowState, 
							oldMessageId, oldTransactionId, oldStateUpdateMsg, oldModifyAction, 
							oldStateUpdateTime, oldExternalSessionInfo, modifyTime, this.validationLevelInd, oldSecurityContextValue);
				}catch (Exception ex){
						logger.severe(ex);
						ex.printStackTrace();
				}
				
				// This literal is stored in MODIFY_ACTION whenever a history row was attempted,
				// even if writing it failed.
				this.modifyAction = "status change";				
			}else{
				//if not status change, modify_action field should pick old value
				this.modifyAction = oldModifyAction;
			}

			// The SELECT statement is closed before st is reused for the UPDATE. Close errors are
			// ignored so they cannot stop the update.
			if (st != null) {
				try{
					st.close();
				}catch (Exception e){}
			}
			
			st = conn.prepareStatement(sql);

			// recordState and workflowState (placeholder 5) must be non-null, because setLong
			// unboxes them.
			st.setLong(1, this.recordState);
			// A null lastUpdateDatetime or lastUpdateBy is written as SQL NULL rather than
			// failing.
			if (this.lastUpdateDatetime != null){				
				st.setTimestamp(2, this.lastUpdateDatetime);
			}else{
				st.setNull(2, java.sql.Types.DATE);
			}
			if (this.lastUpdateBy != null){				
				st.setLong(3, this.lastUpdateBy);
			}else{
				st.setNull(3, java.sql.Types.BIGINT);
			}
			st.setString(4, this.modifyAction);
			st.setLong(5, this.workflowState);
			
			st.setLong(6, itemIdValue);

			st.execute();
			
			st.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null){
				try{
				  rs.close();
				}catch (Exception e){}
			}
			if (st != null){
				try{
				  st.close();
				}catch (Exception e){}
			}
		}
	}
	
	
	/**
	 * Quotes strings and passes other values through toString. For example, "abc" becomes 'abc'
	 * and 42 becomes 42. A null value throws NullPointerException.
	 */
	private static String getSearchCriValue(Object value) throws Exception {		
		String retValue = "";
		if(value.getClass().isInstance(retValue)){
			retValue = "'" + value + "'";
		}else{
			retValue = value.toString();
		}
		
		return retValue;
	}


	/**
	 * Prepares the insert, update and history statements used when saving records.
	 * Returns null if the statements could not be prepared.
	 * 
	 * @throws Exception
	 */
	public static BmriSQL loadBmriSQL(String insertPkTableName, String insertHistoryTableName) throws Exception {

		CustomDbConnection customConnection = null;
		BmriSQL bmriSQL = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
		
			// IDENTITY_INSERT is switched on for this one batch so a row can be re-inserted with
			// an explicit ITEM_ID and then switched off again. The column list and the
			// placeholders must stay the same length and in the same order.
			PreparedStatement insertRecreateSt = conn.prepareStatement(
					  "SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM ON; "				
					+ "INSERT INTO B_MASTER_REPOSITORY_ITEM "
					+ "(ITEM_ID,REPOSITORY_ID, HAS_ERROR_IND, SYNC_ACTION, SYNC_ACTION_DELETE, IS_DUPLICATE, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, "
					+ "MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, "
					+ "PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, "
					+ "ATTR_DATA, CREATION_DATETIME, CREATED_BY, "
					+ "LAST_UPDATE_DATETIME, LAST_UPDATE_BY,MODIFY_ACTION, "
					+ "ATTR_LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, EXTERNAL_SESSION_INFO, PLT_ITEM_ID, STAGING_ITEM_ID, "
					+ "GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, "
					+ "HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID ) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);SET IDENTITY_INSERT B_MASTER_REPOSITORY_ITEM OFF; ");
			
			// The stock insert SQL has its trailing "select scope_identity()" removed, so
			// generated keys are no longer read back from a result set but written into
			// insertPkTableName by the rewrite below.
			String insertSql = SQL_INSERT_LIST[DataAccessHelper.getDatabaseServerIndex()];
			insertSql = insertSql.replace("select scope_identity()", "");
			if(DataAccessHelper.isSQLServer){
				// On SQL Server an OUTPUT clause goes in just before VALUES, so each inserted
				// row's ITEM_ID and PLT_ITEM_ID land in the key table in the same statement.
				insertSql = insertSql.replace(") VALUES", ") OUTPUT INSERTED.ITEM_ID, INSERTED.PLT_ITEM_ID into " + insertPkTableName + "(ITEM_ID,PLT_ID) VALUES");
			}else{
				// Otherwise the insert is wrapped in a CTE. The base statement must end in a
				// column list that this appends to and that yields an itemId column, since the
				// outer SELECT reads itemId from rows.
				insertSql = "with rows as ("+ insertSql+",B_MASTER_REPOSITORY_ITEM.PLT_ITEM_ID as pltId " +
					") INSERT into "+ insertPkTableName+" SELECT pltId, itemId FROM rows";
			}
			PreparedStatement insertSt = conn.prepareStatement(insertSql);
			
			PreparedStatement updateSt = conn.prepareStatement(SQL_UPDATE_LIST[DataAccessHelper.getDatabaseServerIndex()]);
			
			PreparedStatement updateNoPKSt = conn.prepareStatement(SQL_UPDATE_NO_PK_LIST[DataAccessHelper.getDatabaseServerIndex()]);

			// The attribute-data select is narrowed to a single item by appending the ITEM_ID
			// filter.
			PreparedStatement currentAttrDataSt = conn.prepareStatement(SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()]
					+ " where ITEM_ID = ?");
			
			PreparedStatement historySt = null;
			// With no history table name, the history statement stays null and is passed into
			// BmriSQL that way.
			if(insertHistoryTableName != null){
			    String historySql = SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()];
			    historySql = historySql.replace("select scope_identity()", "");
			    if(DataAccessHelper.isSQLServer){
			    	// The same rewrite as the item insert: history ids and their ITEM_ID go into
			    	// insertHistoryTableName, either through OUTPUT or through a CTE that must
			    	// yield historyId.
			    	historySql = historySql.replace(") VALUES", ") OUTPUT INSERTED.REPOSITORY_ITEM_HISTORY_ID, INSERTED.ITEM_ID into " +insertHistoryTableName+"(ITEM_HISTORY_ID,ITEM_ID) VALUES");
			    }else{
			    	historySql = "with rows as ("+ historySql+ ",B_REPOSITORY_ITEM_HISTORY.ITEM_ID as itemId " 
			    	+ ") INSERT into "+ insertHistoryTableName+"(item_id,item_history_id) SELECT itemId, historyId FROM rows";
			    }
			    historySt = conn.prepareStatement(historySql);
			}
			
			bmriSQL = new BmriSQL(insertSt, insertRecreateSt, updateSt, updateNoPKSt, historySt, currentAttrDataSt);
			
		} catch (Exception ex) {
			return bmriSQL;
		} finally {
			// Errors while releasing the connection are ignored, so they never hide the result or
			// the null return.
			try {
				if(customConnection != null){
					customConnection.closeIfLocal();
				}
			} catch (Exception ex2) {
			}
		}
		
		return bmriSQL;
	}

}
