package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class DsnFacade extends BaseFacade {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Creates the statement used to see if there is a row
	 * for this item in a Snapshot table.
	 *
	 * @param tci
	 * @param repositoryId
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	private PreparedStatement setupExistsStatement(TableColumnInfo tci, Long repositoryId, Connection conn) throws Exception {
		//Remember to release the statement after it is used.
		getLogger().log(Level.FINE, "Enter");

		String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+repositoryId+" WHERE ";
		Iterator<Long> pkIter = tci.getPriKeyNames().keySet().iterator();
		int i = 0;
		// Placeholders follow the iteration order of getPriKeyNames(), so the caller must bind the
		// key values in that same order.
		while(pkIter.hasNext()){
			i++;
			Long pkNum = pkIter.next();
			String fName = (String) tci.getPriKeyNames().get(pkNum);
			if(i > 1) {
				sql += " AND ";
			}
			sql += fName+" =? ";
		}

		PreparedStatement existsSt = conn.prepareStatement(sql);
		getLogger().log(Level.FINE, "Exit");
		return existsSt;
	}

	/**
	 * Creates the statement used to fill the Saved Set table if needed.
	 *
	 * @param options
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	private PreparedStatement setupSavedSetStatement(ImportOptionsObj options, Connection conn) throws Exception {
		//Remember to release the statement after it is used.
		getLogger().log(Level.FINE, "Enter");
		PreparedStatement savedSetSt = null;

		// Returns null when the import has no saved set, and callers test for null before using
		// it. The saved set id is written into the SQL, so ITEM_ID is the only parameter.
		if(options.getSavedSetId() != null) {
			String sql = "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) values ("
						+ options.getSavedSetId().longValue()+", ?)";
			savedSetSt = conn.prepareStatement(sql);
		}
		getLogger().log(Level.FINE, "Exit");
		return savedSetSt;
	}

	/**
	 * The field must be a column of the item table or of one of its
	 * overflow tables to be included in the snapshot.
	 *
	 * @param fName  the column name
	 * @param tci
	 * @return  true if the field can go in snapshot table.
	 * @throws Exception
	 */
	private boolean isColumnMapped(String fName, TableColumnInfo tci) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		boolean found = false;

		// The item table is checked first, then each overflow table until the first match. A null
		// or empty overflow list means only the item table counts.
		if(tci.getColumnNameList().contains(fName)){
			found = true;
		}
		else {
			if(tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0){
				Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
				while(!found && tciIter.hasNext()){
					TableColumnInfo thisTci = tciIter.next();
					if(thisTci.getColumnNameList().contains(fName)){
						found = true;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Prepare the snapshot INSERT and UPDATE statements.
	 *
	 * @param snapshotFmtAttrMappingList
	 * @param snapInsertFnameParamIndexMap
	 * @param snapUpdateFnameParamIndexMap
	 * @param snapStMap
	 * @param conn
	 * @param repositoryFacade
	 * @param repositoryId
	 * @param tci
	 * @throws Exception
	 */
	private void setupSnapshotStatements(List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, HashMap<String, Long> snapInsertFnameParamIndexMap, HashMap<String, Long> snapUpdateFnameParamIndexMap, HashMap<String, PreparedStatement> snapStMap, Connection conn, RepositoryFacade repositoryFacade, Long repositoryId, TableColumnInfo tci) throws Exception {
		//Remember to release the statement after it is used.
		getLogger().log(Level.FINE, "Enter");

		PreparedStatement snapInsertSt = null;
		PreparedStatement snapUpdateSt = null;
		String insertSql = "";
		String updateSql = "";

		// With no mappings, nothing is prepared and snapStMap is left untouched.
		if(snapshotFmtAttrMappingList != null && snapshotFmtAttrMappingList.size() > 0){

			// 1. Make sure the snapshot key value column exists.
			repositoryFacade.ensureSnapshotKeyValueColumnExists(repositoryId, conn);

			// 2. Setup the SQL.
			insertSql = "INSERT into B_SNAPSHOT_"+repositoryId.longValue()+"(";
			updateSql = "UPDATE B_SNAPSHOT_"+repositoryId.longValue()+" SET ";

			String colStr = "ITEM_ID";
			String valStr = "?";
			int paramIndex = 1;
			for (Iterator<BrepositoryFmtAttrMapping> it = snapshotFmtAttrMappingList.iterator(); it.hasNext();) {
				BrepositoryFmtAttrMapping rfam = it.next();
				String fName = "F_"+rfam.getBformatAttr().getFormatAttrId().longValue();

				if(isColumnMapped(fName, tci)){
					// The update statement has no ITEM_ID in front, so its SET placeholders start
					// at 1, while the insert's start at 2 behind ITEM_ID. With mapped fields F_10
					// and F_20, the update indexes are 1 and 2 and the insert indexes are 2 and 3.
					snapUpdateFnameParamIndexMap.put(fName, new Long(paramIndex));
					paramIndex++;
					snapInsertFnameParamIndexMap.put(fName, new Long(paramIndex));
					colStr += ","+fName;
					valStr += ",?";
					// A comma goes in only once the first mapped column has been written
					// (paramIndex is 2 at that point).
					if (paramIndex > 2) updateSql += ",";
					updateSql += fName+"=?";
				}
			}
			colStr += ","+"KEY_VALUE_JSON";
			valStr += ",?";
			insertSql += colStr+") values (";
			insertSql += valStr;
			insertSql += ")";
			snapInsertSt = conn.prepareStatement(insertSql);

			// KEY_VALUE_JSON and ITEM_ID always come after the mapped fields. With two mapped
			// fields they are update parameters 3 and 4, and KEY_VALUE_JSON is insert parameter 4.
			updateSql += ","+"KEY_VALUE_JSON"+"=? WHERE ITEM_ID=?";
			snapUpdateSt = conn.prepareStatement(updateSql);

			// 3. Set these statements into the map.
			snapStMap.put("INSERT", snapInsertSt);
			snapStMap.put("UPDATE", snapUpdateSt);
		}

		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Do inserts and updates into the Snapshot tables.
	 *
	 * @param mdo
	 * @param snapshotInsFnameParamIndexMap
	 * @param snapshotUpdFnameParamIndexMap
	 * @param generatedItemIdTableName
	 * @param snapshotValuesMap
	 * @param snapInsertSt
	 * @param snapUpdateSt
	 * @param savedSetSt
	 * @param pltUpdatedItemIdMap
	 * @param conn
	 * @param logFileWriter
	 * @param bsession
	 * @throws Exception
	 */
	private void doSnapshotData(MasterDetailObject mdo, HashMap<String, Long> snapshotInsFnameParamIndexMap, HashMap<String, Long> snapshotUpdFnameParamIndexMap, String generatedItemIdTableName, HashMap<Long, HashMap<String, String>> snapshotValuesMap, PreparedStatement snapInsertSt, PreparedStatement snapUpdateSt, PreparedStatement savedSetSt, HashMap<Long, Long> pltUpdatedItemIdMap, Connection conn, java.io.PrintWriter logFileWriter, Bsession bsession) throws Exception {
		boolean isAmpqItemTopicMsgEnabled = false;
		boolean isAmpqItemStoreTopicMsgIncludeDataInd = false;
		// Messages go out only when they are enabled and either "allrepositories" or this master
		// repository's name is configured. A null mdo turns them off.
		if(mdo != null && envMgr.isAmpqItemTopicMsgEnabled() && (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null || envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(mdo.getMasterRepository().getName()) != null)) {
			isAmpqItemTopicMsgEnabled = true;
			isAmpqItemStoreTopicMsgIncludeDataInd = envMgr.isAmpqItemStoreTopicMsgIncludeDataInd();
		}
		
		try {
			// Both parameter maps are filled together, so updates are only done when inserts are
			// set up too.
			if(snapshotInsFnameParamIndexMap.size() > 0){
				ArrayList<Long> insertedItemIdList = new ArrayList<>();
				HashMap<Long, Long> pltItemIdMap = getGeneratedItemIdMap(conn, generatedItemIdTableName);
				// Iteration follows HashMap order. The statement parameters do not depend on it,
				// because each row binds its own indexes.
				Iterator<Long> idIter = pltItemIdMap.keySet().iterator();
				while(idIter.hasNext()){
					int idx = 1;
					Long pltId = idIter.next();
					Long itemId = pltItemIdMap.get(pltId);
					if(isAmpqItemTopicMsgEnabled && itemId != null) {
						insertedItemIdList.add(itemId);
					}
					// Every PLT_ID in the temp table needs an entry here. A missing entry throws,
					// the outer catch takes it, and the rest of this batch is not written.
					HashMap<String, String> snapValuesMap = snapshotValuesMap.get(pltId);
					snapInsertSt.setLong(idx, itemId.longValue());
					Iterator<String> snapIter = snapshotInsFnameParamIndexMap.keySet().iterator();
					while(snapIter.hasNext()){
						idx++;
						String fn = snapIter.next();
						Long paramIndex = snapshotInsFnameParamIndexMap.get(fn);
						String value = snapValuesMap.get(fn);
						if(value != null){
							snapInsertSt.setString(paramIndex.intValue(), value);
						} else {
							snapInsertSt.setNull(paramIndex.intValue(), Types.VARCHAR);
						}
					}
					// After the loop idx is 1 plus the number of mapped fields, so this lands on
					// the KEY_VALUE_JSON placeholder that follows the last field. Field values
					// themselves are bound by the index stored in the map, not by idx.
					idx++;
					String jsonValue = snapValuesMap.get("KEY_VALUE_JSON");
					snapInsertSt.setString(idx, jsonValue);
					snapInsertSt.addBatch();
					// Does this need a save set entry?
					if(savedSetSt != null){
						savedSetSt.setLong(1, itemId.longValue());
						savedSetSt.addBatch();
					}
				}
				snapInsertSt.executeBatch();
				if(savedSetSt != null){
					savedSetSt.executeBatch();
				}
				// publish msg for items that are inserted to snapshot table if 1) amqp topic msg is enabled, 2) repository is set up for published
				if(isAmpqItemTopicMsgEnabled && insertedItemIdList.size() > 0) {					
					try {
						ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();
						getBatchAttrDataWithTopicData(insertedItemIdList, recordMsgDetailObjList, isAmpqItemStoreTopicMsgIncludeDataInd, conn); 
						if(recordMsgDetailObjList.size() > 0) {
							int msgBatchSize = envMgr.getAmpqItemPromoteTopicMsgBatchSize();
							// Each message batch is capped at the number of records, so one short
							// list goes out as a single batch.
							if(msgBatchSize > recordMsgDetailObjList.size()) {
								msgBatchSize = recordMsgDetailObjList.size();
							}
							// action = 0 for insert
							publishSnapshotItemTopicMsg(0, mdo.getMasterRepository(), msgBatchSize, recordMsgDetailObjList);
						}
					} catch(Exception ex) {
						getLogger().severe(ex);					
					}
				}

				if(pltUpdatedItemIdMap.size() > 0){
					ArrayList<Long> updatedItemIdList = new ArrayList<>();
					Iterator<Long> updIter = pltUpdatedItemIdMap.keySet().iterator();
					while(updIter.hasNext()){
						int idx = 1;
						Long pltId = updIter.next();
						Long itemId = pltUpdatedItemIdMap.get(pltId);
						if(isAmpqItemTopicMsgEnabled && itemId != null) {
							updatedItemIdList.add(itemId);
						}
						HashMap<String, String> snapValuesMap = snapshotValuesMap.get(pltId);
						Iterator<String> snapIter = snapshotUpdFnameParamIndexMap.keySet().iterator();
						while(snapIter.hasNext()){
							String fn = snapIter.next();
							Long paramIndex = snapshotUpdFnameParamIndexMap.get(fn);
							String value = snapValuesMap.get(fn);
							if(value != null){
								snapUpdateSt.setString(paramIndex.intValue(), value);
							} else {
								snapUpdateSt.setNull(paramIndex.intValue(), Types.VARCHAR);
							}
							idx++;
						}
						String jsonValue = snapValuesMap.get("KEY_VALUE_JSON");
						// idx has been counted up once per field, so KEY_VALUE_JSON takes position
						// n+1 and ITEM_ID takes n+2, matching the WHERE clause built in
						// setupSnapshotStatements.
						snapUpdateSt.setString(idx, jsonValue);
						idx++;
						snapUpdateSt.setLong(idx, itemId.longValue());
						snapUpdateSt.addBatch();
						// Does this need a save set entry?
						if(savedSetSt != null){
							savedSetSt.setLong(1, itemId.longValue());
							savedSetSt.addBatch();
						}
					}
					snapUpdateSt.executeBatch();
					if(savedSetSt != null){
						savedSetSt.executeBatch();
					}
					// publish msg for items that are updated in snapshot table if 1) amqp topic msg is enabled, 2) repository is set up for published
					if(isAmpqItemTopicMsgEnabled && updatedItemIdList.size() > 0) {					
						try {
							ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();
							getBatchAttrDataWithTopicData(updatedItemIdList, recordMsgDetailObjList, isAmpqItemStoreTopicMsgIncludeDataInd, conn); 
							if(recordMsgDetailObjList.size() > 0) {
								int msgBatchSize = envMgr.getAmpqItemPromoteTopicMsgBatchSize();
								if(msgBatchSize > recordMsgDetailObjList.size()) {
									msgBatchSize = recordMsgDetailObjList.size();
								}
								// action = 1 for update
								publishSnapshotItemTopicMsg(1, mdo.getMasterRepository(), msgBatchSize, recordMsgDetailObjList);
							}
						} catch(Exception ex) {
							getLogger().severe(ex);					
						}
					}					
				}
			}
		} catch (Exception ex) {
			writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadErrorCategorySnapshot", bsession)+ex.getMessage());
			getLogger().severe(ex);
		}

		// Reset the Maps and clean the table.
		cleanGeneratedItemIdMap(conn, generatedItemIdTableName);
		pltUpdatedItemIdMap.clear();
	}

	/**
	 * This method creates temp tables needed by the sync in logic.
	 * They can be removed with dropSyncInBatchTables().
	 *
	 * @param generatedItemIdTableName
	 * @param generatedItemHistoryIdTableName
	 * @param conn
	 * @throws Exception
	 */
	private void createSyncInBatchTables(String generatedItemIdTableName, String generatedItemHistoryIdTableName, Connection conn) throws Exception {
		PreparedStatement st = null;

		// All errors are swallowed, such as a table that already exists. If the first CREATE
		// fails, the second table is not attempted.
		try {
			String sql = "CREATE TABLE "+generatedItemIdTableName+"( ID BIGINT "
					+DataAccessHelper.getTableIdentitySQL()
					+" NOT NULL, PLT_ID BIGINT, ITEM_ID BIGINT, PRIMARY KEY (ID))";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();

			sql = "CREATE TABLE "+generatedItemHistoryIdTableName+"( ID BIGINT "
					+DataAccessHelper.getTableIdentitySQL()
					+" NOT NULL, ITEM_ID BIGINT, ITEM_HISTORY_ID BIGINT, PRIMARY KEY (ID))";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();
		} catch (Exception e) {
			// Ignore this error.
		} finally {
			try { if(st != null) st.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Drops the given temp table.
	 *
	 * @param generatedItemIdTableName
	 * @param conn
	 * @throws Exception
	 */
	private void dropSyncInBatchTables(String generatedItemIdTableName, Connection conn) throws Exception {
		PreparedStatement st = null;

		try {
			String ifExistsStr = "";
			// Only PostgreSQL gets IF EXISTS. On other databases a missing table raises an error,
			// which is ignored below.
			if(DataAccessHelper.isPostgreSQL) ifExistsStr = " IF EXISTS ";
			String sql = "DROP TABLE "+ifExistsStr+generatedItemIdTableName;
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();

		} catch (Exception e) {
			// Ignore this error.
		} finally {
			try { if(st != null) st.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Returns a map of the temp table contents. This is the caller's
	 * responsibility to call method cleanGeneratedItemIdMap() for
	 * this table after it is used.
	 *
	 * @param conn
	 * @param generatedItemIdTableName
	 * @return
	 * @throws Exception
	 */
	private HashMap<Long, Long> getGeneratedItemIdMap(Connection conn, String generatedItemIdTableName) throws Exception {
		HashMap<Long, Long> pltItemIdMap = new HashMap<>(5000);

		PreparedStatement genSt = null;
		ResultSet genRs = null;
		try {
			String sql = "SELECT PLT_ID, ITEM_ID from "+generatedItemIdTableName;
			genSt = conn.prepareStatement(sql);
			genRs = genSt.executeQuery();
			while(genRs.next()){
				// JDBC getLong returns 0 for SQL NULL, so an empty ITEM_ID shows up as 0 and not
				// as null.
				long aPltId = genRs.getLong(1);
				long anItemId = genRs.getLong(2);
				// The map is keyed by PLT_ID, so for a duplicate PLT_ID the last row read wins.
				pltItemIdMap.put(new Long(aPltId), new Long(anItemId));
			}
			genRs.close();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try { if(genRs != null) genRs.close(); } catch (Exception e1) {}
			try { if(genSt != null) genSt.close(); } catch (Exception e1) {}
		}

		return pltItemIdMap;
	}

	private void cleanGeneratedItemIdMap(Connection conn, String generatedItemIdTableName) throws Exception {
		PreparedStatement genSt = null;

		try {
			String sql = "TRUNCATE TABLE "+generatedItemIdTableName;
			genSt = conn.prepareStatement(sql);
			genSt.execute();
			// The commit covers all pending work on this connection, including the snapshot and
			// saved set batches.
			conn.commit();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try { if(genSt != null) genSt.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Support the retry logic for deadlock and other short
	 * period conditions.
	 *
	 * @param st
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		DBRetryInfo retry = new DBRetryInfo(getLogger());

		do {
			retry.clear();
			executeBatchWithRetry(st, retry);
			if(!retry.isLastRetry()){
				getLogger().log(Level.INFO, "Database deadlocked, retry executeBatch");
				Thread.sleep(retry.getInterval());
			}
		} while(!retry.isLastRetry());
	}

	/**
	 * Handle retry for deadlock and other short period conditions.
	 *
	 * @param st
	 * @param retry
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry) throws Exception {
		try {
			st.executeBatch();
		} catch (Exception e) {
			// The exception is handed to retry to classify before it is rethrown.
			retry.isRetryNeeded(e, "executeBatchWithRetry");
			getLogger().log(Level.FINE, "ERROR: executeBatchWithRetry: exception: "+e.getMessage());
			throw e;
		}
	}

	/**
	 * Executes the pending batches of the BmriSQL statements,
	 * committing after each one.
	 *
	 * @param conn
	 * @throws Exception
	 */
	private void callExecuteBatchForBmriSQL(Connection conn) throws Exception {
		BmriSQL bmriSQL = DataAccessHelper.getBmriSQL();
		if(bmriSQL != null){

			// Each batch has its own try, so one failing batch does not stop the rest. They run in
			// the order update without PK, update, insert, history, with a commit after each, and
			// errors are logged at INFO only.
			try { executeBatchWithRetry(bmriSQL.getUpdateNoPKSt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
			try { executeBatchWithRetry(bmriSQL.getUpdateSt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
			try { executeBatchWithRetry(bmriSQL.getInsertSt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
			try { executeBatchWithRetry(bmriSQL.getHistorySt()); conn.commit(); } catch (Exception e) { getLogger().log(Level.INFO, "\texecute batch error = "+e.getMessage());}
		}

	}
}
