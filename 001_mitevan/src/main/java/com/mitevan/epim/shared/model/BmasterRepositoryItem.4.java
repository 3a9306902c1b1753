package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import oracle.sql.CLOB;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class BmasterRepositoryItem extends BaseValueObject implements Serializable {

	/**
	   * itemId column for getter/setter.
	   */
	  private Long itemId;

	  /**
	   * repositoryId column for getter/setter.
	   */
	  private Long repositoryId;

	  /**
	   * stagingItemId column for getter/setter.
	   */
	  private Long stagingItemId;

	  /**
	   * recordState column for getter/setter.
	   */
	  private Long recordState;

	  /**
	   * productionState column for getter/setter.
	   */
	  private Long productionState;

	  /**
	   * workflowState column for getter/setter.
	   */
	  private Long workflowState;

	  /**
	   * messageId column for getter/setter.
	   */
	  private String messageId;

	  /**
	   * transactionId column for getter/setter.
	   */
	  private String transactionId;

	  /**
	   * attrData column for getter/setter.
	   */
	  private String attrData;

	  /**
	   * stateUpdateTime column for getter/setter.
	   */
	  private java.sql.Timestamp stateUpdateTime;

	  /**
	   * stateUpdateMsg column for getter/setter.
	   */
	  private String stateUpdateMsg;

	  /**
	   * attrLastUpdateBy column for getter/setter.
	   */
	  private Long attrLastUpdateBy;

	  /**
	   * externalSessionInfo column for getter/setter.
	   */
	  private String externalSessionInfo;

	  /**
	   * validationLevelInd column for getter/setter.
	   */
	  private Long validationLevelInd;

	  /**
	   * securityContextValue column for getter/setter.
	   */
	  private Long securityContextValue;
	  
	  /**
	   * mergedIntoItemId column for getter/setter.
	   */
	  private Long mergedIntoItemId;
	  
	  /**
	   * logger for logging.
	   */
	  private static EPIMLogger logger =
	      EPIMLogManager.getInstance().getLogger(
	          "com.mitevan.epim.facade");

	  /**
	   * env to read configuration settings.
	   */
	  private static EnvironmentManager env = EnvironmentManager.getInstance();
	  
	  	/**
	  	 * Writes one history row holding the item's previous stored state (ATTR_DATA and status
	  	 * columns as read from the database, not this object's fields) when a change is detected.
	  	 * Returns a single-entry map from the new history id to the attributes found changed (name
	  	 * to new value). The key is null when no row was written, or when the row was only added
	  	 * to a batch on SQL Server or PostgreSQL.
	  	 */
	  	private HashMap<Long, HashMap<String,String>> recordAttrDataChangesForHistory(Connection conn, Session localSession, Bsession bsession, boolean forceUpdate, BmriSQL bmriSQL)
	      throws Exception
	    {
			HashMap<String, String> changedAttrValues = new HashMap<String, String>();
			HashMap<Long, HashMap<String,String>> historyIdAttrValues = new HashMap<Long, HashMap<String,String>>();
			Long itemHistoryId = null;
	      PreparedStatement stmt = null;
	      PreparedStatement st1 = null;
	      ResultSet identityResultSet = null;
	      ResultSet rs1 = null;

	      try
	      {
	        // Statements supplied by bmriSQL are reused across calls; only statements prepared
	        // here are closed in the finally block, and only when bmriSQL is null.
	        if (bmriSQL != null) {
	          st1 = bmriSQL.getCurrentAttrDataSt();
	        }
	        if (st1 == null) {
	          st1 = conn.prepareStatement(SQL_MASTER_REPO_ITEM_ATTR_DATA_SELECT_LIST[DataAccessHelper.getDatabaseServerIndex()] + " where ITEM_ID = ?");
	        }
	        st1.setLong(1, this.itemId.longValue());
	        rs1 = st1.executeQuery();
	        String attrData1 = null;
	        if (rs1.next()) {
	          attrData1 = DataAccessHelper.getAttrDataStringFromResultSet(rs1);
	        }
	        BmasterRepositoryItem currentItem = new BmasterRepositoryItem();
	        currentItem.setAttrData(attrData1);

	        if (rs1 != null) {
	          rs1.close();
	        }
	        // By default every call counts as a change. Only when forceUpdate is false and
	        // item.history.checkForChanges is "true" does the method start from "unchanged" and
	        // look for evidence.
	        boolean checkForChanges = false;
	        boolean changed = true;
	        if (!forceUpdate)
	        {
	          String changesCheck = env.getConfig("item.history.checkForChanges");
	          if (changesCheck.equalsIgnoreCase("true"))
	          {
	            checkForChanges = true;
	            changed = false;
	          }
	        }
	        // Read before any comparison; the same snapshot feeds the status-column check, the
	        // last-updater check and every value written to the history row.
	        HashMap<String, ?> oldStatusValuesMap = getOldStatusValues(conn);

	        if (checkForChanges)
	        {
	          changed = checkForChangedStatusCols(oldStatusValuesMap);
	          if (!changed)
	          {
	            ItemData currentItemData = null;
	            try {
	              // Stored ATTR_DATA that cannot be parsed is treated as absent. The attribute
	              // comparison is then skipped, and only the status columns and the user can mark
	              // a change.
	              currentItemData = new ItemData(currentItem);
	            } catch (Exception e) {
	              logger.info("ATTR_DATA field is null; item_id = " + this.itemId);
	            }
	            if (currentItemData != null)
	            {
	              Document currentDoc = currentItemData.getDoc();
	              ItemData newItemData = new ItemData(this);
	              Document newDoc = newItemData.getDoc();

	              List<Content> newChildren = newDoc.getContent();
	              Iterator iterator = newChildren.iterator();

	              while (iterator.hasNext())
	              {
	                Content theElement = (Content)iterator.next();
	                if ((theElement instanceof Element))
	                {
	                  Element elem = (Element)theElement;
	                  List<Element> elemAttrs = elem.getChildren();
	                  for (Element attr : elemAttrs)
	                  {
	                    String currentValue = currentItemData.getElement(attr.getName());
	                    // Null and empty compare equal, so an attribute going from missing to ""
	                    // is not a change.
	                    if (currentValue == null) {
	                      currentValue = "";
	                    }
	                    String newValue = attr.getValue();
	                    if (newValue == null) {
	                      newValue = "";
	                    }
	                    logger.finest("Attribute: " + attr.getName() + " OLD VALUE: " + currentValue + " NEW VALUE:" + newValue);
	                    if (!currentValue.equals(newValue))
	                    {
	                      changedAttrValues.put(attr.getName(), newValue);
	                      changed = true;
	                    }
	                  }
	                }
	              }
	              // attributes present only in the stored data count as cleared
	              if (!changed)
	              {
	                List<Content> oldChildren = currentDoc.getContent();
	                Iterator<Content> iter = oldChildren.iterator();
	                while (iter.hasNext())
	                {
	                  // Checked once per top-level element, so the element being scanned is
	                  // finished before the loop stops.
	                  if (changed)
	                    break;
	                  Content theElement = (Content)iter.next();
	                  if ((theElement instanceof Element))
	                  {
	                    Element elem = (Element)theElement;
	                    List<Element> elemAttrs = elem.getChildren();
	                    for (Element attr : elemAttrs)
	                    {
	                      String currentValue = newItemData.getElement(attr.getName());
	                      if (currentValue == null) {
	                        changedAttrValues.put(attr.getName(), "");
	                        changed = true;
	                      }
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	        // Unchanged data still gets a history row when a different user saves it. Both ids
	        // default to 1. Example: session user 7, last updater 7 gives no row; last updater 3
	        // gives a row.
	        if (!changed)
	        {
	          Long thisUserId = new Long(1L);
	          if ((bsession != null) && (bsession.getBuser() != null)) {
	            thisUserId = bsession.getBuser().getUserId();
	          }
	          Long attrLastUpdateBy = new Long(1L);
	          Long lastUserId = (Long)oldStatusValuesMap.get("ATTR_LAST_UPDATE_BY");

	          if (lastUserId != null) {
	            attrLastUpdateBy = lastUserId;
	          }
	          if (thisUserId.longValue() != attrLastUpdateBy.longValue()) {
	            changed = true;
	          }
	        }
	        if (changed)
	        {
	          if (bmriSQL != null) {
	            stmt = bmriSQL.getHistorySt();
	          }
	          if (stmt == null) {
	        	  stmt = conn.prepareStatement(SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()]);
	          }
	          // Parameters are bound positionally and must follow the column order of
	          // SQL_ITEM_HISTORY_LIST. Only the sequence-based path binds the history id first;
	          // SQL Server and PostgreSQL generate it.
	          int colNum = 1;
	          if ((!DataAccessHelper.isSQLServer) && (!DataAccessHelper.isPostgreSQL))
	          {
	            long historyId = DataAccessHelper.getNextSequenceNumber(conn);
	            itemHistoryId = new Long(historyId);
	            stmt.setLong(colNum++, historyId);
	          }
	          stmt.setLong(colNum++, this.repositoryId.longValue());
	          stmt.setLong(colNum++, this.itemId.longValue());
			// The stored (old) ATTR_DATA is bound in the form each database expects: plain string,
			// SQLXML or CLOB.
			if (DataAccessHelper.isSQLServer()) {
				stmt.setString(colNum++, attrData1);
			}
			else if (DataAccessHelper.isPostgreSQL) {
				SQLXML sqlxml = conn.createSQLXML();
				sqlxml.setString(attrData1);
				stmt.setSQLXML(colNum++, sqlxml);
			}
			else {
				CLOB clob = BmasterRepositoryItem.getCLOB(attrData1, conn);
				stmt.setObject(colNum++, clob);
			}

	          Calendar cal = Calendar.getInstance();
	          Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());

	          Long oldRecordState = (Long)oldStatusValuesMap.get("RECORD_STATE");
	          Long oldProductionState = (Long)oldStatusValuesMap.get("PRODUCTION_STATE");
	          Long oldWorkflowState = (Long)oldStatusValuesMap.get("WORKFLOW_STATE");
	          String oldMessageId = (String)oldStatusValuesMap.get("MESSAGE_ID");
	          String oldTransactionId = (String)oldStatusValuesMap.get("TRANSACTION_ID");
	          String oldStateUpdateMsg = (String)oldStatusValuesMap.get("STATE_UPDATE_MSG");
	          Timestamp oldStateUpdateTime = (Timestamp)oldStatusValuesMap.get("STATE_UPDATE_TIME");
	          String oldModifyAction = (String)oldStatusValuesMap.get("MODIFY_ACTION");
	          Long oldCreatedBy = (Long)oldStatusValuesMap.get("CREATED_BY");
	          Long oldLastUpdateBy = (Long)oldStatusValuesMap.get("ATTR_LAST_UPDATE_BY");
	          Timestamp oldCreateTime = (Timestamp)oldStatusValuesMap.get("CREATION_DATETIME");
	          Timestamp oldUpdateTime = (Timestamp)oldStatusValuesMap.get("ATTR_LAST_UPDATE_DATETIME");
	
	          String oldExternalSessionInfo = (String)oldStatusValuesMap.get("EXTERNAL_SESSION_INFO");
	
	          // Null text columns are stored as empty strings in history.
	          if (oldMessageId == null) {
	            oldMessageId = "";
	          }
	          if (oldTransactionId == null) {
	            oldTransactionId = "";
	          }
	          if (oldStateUpdateMsg == null) {
	            oldStateUpdateMsg = "";
	          }
	
	          // The modify time and user describe when and by whom the previous version was made,
	          // not the current save.
	          Timestamp modifyTime = getModifyTime(oldCreateTime, oldModifyAction, oldUpdateTime);
	          stmt.setTimestamp(colNum++, modifyTime);
	
	          Long modifyUser = getModifyUser(oldLastUpdateBy, oldModifyAction, oldCreatedBy);
	          stmt.setLong(colNum++, modifyUser.longValue());
	
	          String userLogin = getUserLogin(modifyUser, conn);
	          stmt.setString(colNum++, oldModifyAction);
	          stmt.setString(colNum++, userLogin);
	
	          // These unbox without a null check, so an item id with no row in
	          // B_MASTER_REPOSITORY_ITEM fails here.
	          stmt.setLong(colNum++, oldRecordState.longValue());
	          stmt.setLong(colNum++, oldProductionState.longValue());
	          stmt.setLong(colNum++, oldWorkflowState.longValue());
	          stmt.setString(colNum++, oldMessageId);
	          stmt.setString(colNum++, oldTransactionId);
	          stmt.setTimestamp(colNum++, oldStateUpdateTime);
	          stmt.setString(colNum++, oldStateUpdateMsg);
	          stmt.setString(colNum++, oldExternalSessionInfo);
	          stmt.setTimestamp(colNum++, sqlTime);
	          setStatementLong(stmt, this.stagingItemId, colNum++);
	          if ((bsession != null) && (bsession.getBuser() != null)) {
	            stmt.setLong(colNum++, bsession.getBuser().getUserId().longValue());
	          }
	          else {
	            // -5 is java.sql.Types.BIGINT.
	            stmt.setNull(colNum++, -5);
	          }
	          stmt.setNull(colNum++, -5);
	          setStatementLong(stmt, this.validationLevelInd, colNum++);
	          setStatementLong(stmt, this.securityContextValue, colNum++);
	          
	          setStatementLong(stmt, this.mergedIntoItemId, colNum++);
	          
	          // On SQL Server and PostgreSQL the insert must return the generated id as a result
	          // set. In batch mode the id is never read, so the returned key stays null.
	          if (DataAccessHelper.isSQLServer() || DataAccessHelper.isPostgreSQL) {
	            if (bmriSQL == null)
	            {
	              identityResultSet = stmt.executeQuery();
	              if (identityResultSet.next()) {
	                long historyId = identityResultSet.getLong(1);
	                itemHistoryId = new Long(historyId);
	              }
	            }
	            else {
	              stmt.addBatch();
	            }
	          } else {
	            stmt.execute();
	          }
	        }

	        historyIdAttrValues.put(itemHistoryId, changedAttrValues);
	      }
	      catch (Exception e)
	      {
	        throw e;
	      } finally {
	        if (rs1 != null) {
	          rs1.close();
	        }
	        if (identityResultSet != null) {
	          identityResultSet.close();
	        }
	        if (bmriSQL == null)
	        {
	          if (stmt != null) {
	            stmt.close();
	          }
	          if (st1 != null) {
	            st1.close();
	          }
	        }
	      }
	      return historyIdAttrValues;
	    }



	  	/**
	  	 * Binds the long as an int; intValue keeps only the low 32 bits. Null binds SQL NULL as
	  	 * Types.INTEGER (4).
	  	 */
	  	private static void setStatementInt(PreparedStatement stmt, Long value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setInt(colNum, value.intValue());
	        else
	          stmt.setNull(colNum, 4);
	      }

	      /**
	       * Null binds SQL NULL as Types.BIGINT (-5).
	       */
	      private static void setStatementLong(PreparedStatement stmt, Long value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setLong(colNum, value.longValue());
	        else
	          stmt.setNull(colNum, -5);
	      }

	      /**
	       * Null binds SQL NULL as Types.VARCHAR (12).
	       */
	      private static void setStatementStr(PreparedStatement stmt, String value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setString(colNum, value);
	        else
	          stmt.setNull(colNum, 12);
	      }

	      /**
	       * Null binds SQL NULL as Types.TIMESTAMP (93).
	       */
	      private static void setStatementTimestamp(PreparedStatement stmt, Timestamp value, int colNum)
	        throws Exception
	      {
	        if (value != null)
	          stmt.setTimestamp(colNum, value);
	        else
	          stmt.setNull(colNum, 93);
	      }

	      /**
	       * Returns the current status columns of this item keyed by column name, or an empty map
	       * when no row matches. Only some of the selected columns are copied.
	       */
	      private HashMap<String, ?> getOldStatusValues(Connection conn)
	        throws Exception
	      {
	        HashMap<String, Object> returnMap = new HashMap<String, Object>();

	        PreparedStatement st = null;
	        ResultSet rs = null;
	        try {
	          String itemStatusSql = "SELECT ITEM_ID, REPOSITORY_ID, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, MESSAGE_ID, TRANSACTION_ID, STATE_UPDATE_TIME, STATE_UPDATE_MSG, MODIFY_ACTION, CREATED_BY, ATTR_LAST_UPDATE_BY, EXTERNAL_SESSION_INFO, CREATION_DATETIME, ATTR_LAST_UPDATE_DATETIME, GLOBAL_IND, VALIDATION_LEVEL_IND, OVERALL_ERROR_IND, HAS_ERROR_IND_1, HAS_ERROR_IND_2, HAS_ERROR_IND_3, HAS_ERROR_IND_4, HAS_ERROR_IND_5, SECURITY_CONTEXT_VALUE, MERGED_INTO_ITEM_ID from B_MASTER_REPOSITORY_ITEM bmi WHERE ITEM_ID = ?";
	          st = conn.prepareStatement(itemStatusSql);
	          st.setLong(1, this.itemId.longValue());
	          rs = st.executeQuery();
	          if (rs.next())
	          {
	            // getInt returns 0 for SQL NULL, so numeric entries are never null when a row
	            // exists. A missing updater therefore shows as 0, which getModifyUser treats as
	            // absent.
	            returnMap.put("RECORD_STATE", new Long(rs.getInt("RECORD_STATE")));
	            returnMap.put("PRODUCTION_STATE", new Long(rs.getInt("PRODUCTION_STATE")));
	            returnMap.put("WORKFLOW_STATE", new Long(rs.getInt("WORKFLOW_STATE")));
	            returnMap.put("MESSAGE_ID", rs.getString("MESSAGE_ID"));
	            returnMap.put("TRANSACTION_ID", rs.getString("TRANSACTION_ID"));
	            returnMap.put("STATE_UPDATE_MSG", rs.getString("STATE_UPDATE_MSG"));
	            returnMap.put("STATE_UPDATE_TIME", rs.getTimestamp("STATE_UPDATE_TIME"));
	            returnMap.put("MODIFY_ACTION", rs.getString("MODIFY_ACTION"));
	            returnMap.put("CREATED_BY", new Long(rs.getInt("CREATED_BY")));
	            returnMap.put("ATTR_LAST_UPDATE_BY", new Long(rs.getInt("ATTR_LAST_UPDATE_BY")));
	            returnMap.put("CREATION_DATETIME", rs.getTimestamp("CREATION_DATETIME"));
	            returnMap.put("ATTR_LAST_UPDATE_DATETIME", rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME"));
	            returnMap.put("EXTERNAL_SESSION_INFO", rs.getString("EXTERNAL_SESSION_INFO"));
	          }
	        }
	        catch (Exception e) {
	          throw e;
	        }
	        finally {
	          if (rs != null) {
	            rs.close();
	          }
	          if (st != null) {
	            closeStatement(st);
	          }
	        }
	        return returnMap;
	      }

	      /**
	       * Falls back to the creator when there is no last updater (null or 0) or when the
	       * previous action was "create".
	       */
	      private static Long getModifyUser(Long lastUpdateBy, String oldModifyAction, Long createdBy)
	        throws Exception
	      {
	        Long modifyUser = lastUpdateBy;
	        if ((lastUpdateBy == null) || (lastUpdateBy.longValue() == 0L) || (oldModifyAction.equals("create"))) {
	          modifyUser = createdBy;
	        }
	        return modifyUser;
	      }

	      /**
	       * Falls back to the creation time when there is no last update time or when the previous
	       * action was "create".
	       */
	      private static Timestamp getModifyTime(Timestamp oldCreateTime, String oldModifyAction, Timestamp oldUpdateTime)
	        throws Exception
	      {
	        Timestamp modifyTime = oldUpdateTime;
	        if ((oldUpdateTime == null) || (oldModifyAction.equals("create"))) {
	          modifyTime = oldCreateTime;
	        }
	        return modifyTime;
	      }

	      /**
	       * Looks up the login through DataCacheManager first. When the database has no row,
	       * "UNAVAILABLE" is returned and also cached, so later calls for that id skip the query.
	       * If several rows match, the last one read wins.
	       */
	      private static String getUserLogin(Long userId, Connection conn)
	        throws Exception
	      {
	        String login = "UNAVAILABLE";

	        String cachedLogin = DataCacheManager.getUserLogin(userId);
	        if (cachedLogin == null) {
	          PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
	          st.setLong(1, userId.longValue());
	          ResultSet rs = st.executeQuery();
	          while (rs.next()) {
	            login = rs.getString(1);
	          }
	          if (rs != null) {
	            rs.close();
	          }
	          closeStatement(st);
	          DataCacheManager.putUserLogin(new Long(userId.longValue()), login);
	        }
	        else {
	          login = cachedLogin;
	        }

	        return login;
	      }

	      private static int determineIfShouldDeleteCustItem(int recipientState, int custRepId, int masterRepId, int custRepOutputMode, Connection conn)
	        throws Exception
	      {
	        return 3;
	      }

	  	/**
	  	 * Writes a history row with action "delete" from this object's in-memory values, stamped
	  	 * with the current time and session user. bsession and its user must be non-null, since
	  	 * both are dereferenced before the null check below.
	  	 */
	  	private void recordItemHistoryForDelete(Connection conn, Bsession bsession)
	      throws Exception
	    {
	      PreparedStatement stmt = conn.prepareStatement(SQL_ITEM_HISTORY_LIST[DataAccessHelper.getDatabaseServerIndex()]);
	      // Same statement and column order as the history insert above; on SQL Server and
	      // PostgreSQL the id is generated and not read back.
	      int pos = 1;
	      if ((!DataAccessHelper.isSQLServer()) && (!DataAccessHelper.isPostgreSQL))
	      {
	        long historyId = DataAccessHelper.getNextSequenceNumber(conn);
	        stmt.setLong(pos++, historyId);
	      }
	      stmt.setLong(pos++, this.repositoryId.longValue());
	      stmt.setLong(pos++, this.itemId.longValue());
		if (DataAccessHelper.isSQLServer()) {
			stmt.setString(pos++, this.attrData);
		}
		else if (DataAccessHelper.isPostgreSQL) {
			SQLXML sqlxml = conn.createSQLXML();
			sqlxml.setString(this.attrData);
			stmt.setSQLXML(pos++, sqlxml);
		}
		else {
			CLOB clob = BmasterRepositoryItem.getCLOB(this.attrData, conn);
			stmt.setObject(pos++, clob);
		}

	      java.util.Calendar cal = java.util.Calendar.getInstance();
	      Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());
	      stmt.setTimestamp(pos++, sqlTime);
	      stmt.setLong(pos++, bsession.getBuser().getUserId().longValue());
	      stmt.setString(pos++, "delete");
	      stmt.setString(pos++, bsession.getBuser().getLogin());
	      setStatementInt(stmt, this.recordState, pos++);
	      setStatementInt(stmt, this.productionState, pos++);
	      setStatementInt(stmt, this.workflowState, pos++);
	      setStatementStr(stmt, this.messageId, pos++);
	      setStatementStr(stmt, this.transactionId, pos++);
	      setStatementTimestamp(stmt, this.stateUpdateTime, pos++);
	      setStatementStr(stmt, this.stateUpdateMsg, pos++);
	      setStatementStr(stmt, this.externalSessionInfo, pos++);
	      stmt.setTimestamp(pos++, sqlTime);
	      setStatementInt(stmt, this.stagingItemId, pos++);
	      if ((bsession != null) && (bsession.getBuser() != null)) {
	        stmt.setLong(pos++, bsession.getBuser().getUserId().longValue());
	      } else {
	        stmt.setNull(pos++, -5);
	      }
	      stmt.setNull(pos++, -5);
	      setStatementLong(stmt, this.validationLevelInd, pos++);
	      setStatementLong(stmt, this.securityContextValue, pos++);
	      setStatementLong(stmt, this.mergedIntoItemId, pos++);
	      stmt.execute();
	      stmt.close();
	    }

	  	 /**
	  	  * Does nothing when stmt is null; a null value binds SQL NULL of the matching type.
	  	  */
	  	 private void setLongValue(PreparedStatement stmt, int idx, Long value) throws Exception {
		        if (stmt != null) {
		            if (value != null) {
		                stmt.setLong(idx, value);
		            } else {
		                stmt.setNull(idx, Types.BIGINT);
		            }
		        }
		    }

		    private void setStringValue(PreparedStatement stmt, int idx, String value) throws Exception {
		        if (stmt != null) {
		            if (value != null) {
		                stmt.setString(idx, value);
		            } else {
		                stmt.setNull(idx, Types.VARCHAR);
		            }
		        }
		    }

		    private void setTimestampValue(PreparedStatement stmt, int idx, java.sql.Timestamp value) throws Exception {
		        if (stmt != null) {
		            if (value != null) {
		                stmt.setTimestamp(idx, value);
		            } else {
		                stmt.setNull(idx, Types.TIMESTAMP);
		            }
		        }
		    }

}
