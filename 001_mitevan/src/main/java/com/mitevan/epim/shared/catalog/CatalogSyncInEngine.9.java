package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {

	/**
	 * Pairs a statement with its result set so both can be closed together.
	 */
	private class PrepStmtAndResultSet {
		private PreparedStatement st = null;
		private ResultSet rs = null;

		public PrepStmtAndResultSet() {

		}

		public PreparedStatement getSt() {
			return st;
		}

		public void setSt(PreparedStatement value) {
			this.st = value;
		}

		public ResultSet getRs() {
			return rs;
		}

		public void setRs(ResultSet value) {
			this.rs = value;
		}
	}

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected Bsession bsession;

	/**
	 * Close all PreparedStatement and ResultSet objects in the overflow HashMap
	 * 
	 * @param overflowStmtMap
	 */
	private void closeAnyOverflowStmts(HashMap<String, PrepStmtAndResultSet> overflowStmtMap) {
		// A null or empty map is a no-op.
		if (overflowStmtMap != null && overflowStmtMap.size() > 0) {
			Iterator<String> iter = overflowStmtMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				PrepStmtAndResultSet psRs = overflowStmtMap.get(key);
				PreparedStatement anSt = psRs.getSt();
				ResultSet aRs = psRs.getRs();

				try {
					// The result set is closed before its statement. Each close is guarded, so a
					// missing or failing entry does not stop the rest from closing.
					aRs.close();
				} catch (Exception e) {
					// ignore this exception
				}

				try {
					anSt.close();
				} catch (Exception e) {
					// ignore this exception
				}
			}
		}
	}

	private void callExecuteBatchForBmriSQL(Connection conn) throws Exception {

		BmriSQL bmriSQL = DataAccessHelper.getBmriSQL();

		// Batches run in a fixed order: update without PK, update, insert, then history. Each is
		// committed on its own, so a failure is logged and the later batches still run. Batches
		// already committed stay committed.
		if (bmriSQL != null) {
			/* update no pk */
			try {
				executeBatchWithRetry(bmriSQL.getUpdateNoPKSt());
				conn.commit();
			} catch (Exception e1) {
				logger.log(Level.INFO, "\texecute batch error = " + e1.getMessage());
			}		

			/* update */
			try {
				executeBatchWithRetry(bmriSQL.getUpdateSt());
				conn.commit();
			} catch (Exception e2) {
				logger.log(Level.INFO, "\texecute batch error = " + e2.getMessage());
			}	

			/* insert */
			try {
				executeBatchWithRetry(bmriSQL.getInsertSt());
				conn.commit();
			} catch (Exception e) {
				logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
			}					

			/* history */
			try {
				executeBatchWithRetry(bmriSQL.getHistorySt());
				conn.commit();
			} catch (Exception e) {
				logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
			}				
		}

	}

	/**
	 * Retrieve all the entries from the generated Item Id table
	 *
	 * @param conn
	 * @param generatedItemIdTableName
	 * @return HashMap mapping PLT_ID to ITEM_ID
	 * @throws Exception
	 */
	private HashMap<Long, Long> getGeneratedItemIdMap(Connection conn, String generatedItemIdTableName) throws Exception {
		HashMap<Long, Long> pltItemIdMap = new HashMap<Long, Long>();
		long aPltId;
		long anItemId;
		PreparedStatement genSt = null; 
		ResultSet genRs = null;
		String sql;
		
		try {
			// read generated item IDs
			sql = "SELECT PLT_ID, ITEM_ID from " + generatedItemIdTableName;
			genSt = conn.prepareStatement(sql);
			genRs = genSt.executeQuery();
			while (genRs.next()) {
				aPltId = genRs.getLong(1);
				anItemId = genRs.getLong(2);
				// If a PLT_ID repeats, the last row read wins.
				pltItemIdMap.put(new Long(aPltId), new Long(anItemId));
			}
	
			// These objects are closed again in finally. A second close on a closed JDBC object
			// has no effect.
			genRs.close();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (genRs != null)
					genRs.close();
			} catch (Exception e) {
				//ignore
			}
			try {
				if (genSt != null)
					genSt.close();
			} catch (Exception e) {
				//ignore
			}
		}
		return pltItemIdMap;
	}

	
	/**
	 * Retrieve all the entries from the generated Item History Id table
	 *
	 * @param conn
	 * @param tableName
	 * @return HashMap mapping ITEM_ID to ITEM_HISTORY_ID
	 * @throws Exception
	 */
	private HashMap<Long, Long> getGeneratedItemHistoryIdMap(Connection conn, String tableName) throws Exception {
		HashMap<Long, Long> pltItemHistoryIdMap = new HashMap<Long, Long>();
		long anItemId;
		long aHistoryId;
		PreparedStatement genSt = null; 
		ResultSet genRs = null;
		String sql;
		
		try {
			// read generated item history IDs
			sql = "SELECT ITEM_ID, ITEM_HISTORY_ID from " + tableName;
			genSt = conn.prepareStatement(sql);
			genRs = genSt.executeQuery();
			while (genRs.next()) {
				anItemId = genRs.getLong(1);
				aHistoryId = genRs.getLong(2);
				// If an ITEM_ID repeats, the last row read wins.
				pltItemHistoryIdMap.put(new Long(anItemId), new Long(aHistoryId));
			}

			genRs.close();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (genRs != null)
					genRs.close();
			} catch (Exception e) {
				//ignore
			}
			try {
				if (genSt != null)
					genSt.close();
			} catch (Exception e) {
				//ignore
			}
		}
		return pltItemHistoryIdMap;
	}

	private void checkUpdatesInSnapshot(HashMap<Long, Long> pltUpdatedItemIdMap, HashMap<Long, Long> pltItemIdMap, Long masterRepoId,
										Connection conn) throws Exception {
		PreparedStatement snapSt = null; 
		ResultSet snapRs = null;
		long anItemId;

		try {
			
			// The VALUES list is built only when there is at least one update, so it is never
			// empty. If two PLT IDs share an item ID, itemIdPltIdMap keeps only the last one.
			if (pltUpdatedItemIdMap != null && pltUpdatedItemIdMap.size() > 0) {
				// make sure updates in the update list have Item Ids that are in the snapshot table
				HashMap<Long, Long> itemIdPltIdMap = new HashMap<Long, Long>();
				ArrayList<Long> pltIdsToRemoveList = new ArrayList<Long>();
				
				String values = "(VALUES";
				boolean first = true;
				Iterator<Long> iter = pltUpdatedItemIdMap.keySet().iterator();
				while (iter.hasNext()) {
					Long pltId = iter.next();
					Long itemId = pltUpdatedItemIdMap.get(pltId);
					itemIdPltIdMap.put(itemId, pltId);
					if (first)
						first = false;
					else
						values += ",";
					// Item IDs are appended as numbers, so the list reads "(VALUES(500),(501))
					// V(Item_Id) ".
					values += "(" + itemId.longValue() + ")";
				}
				values += ") V(Item_Id) ";
				
				
				// The EXCEPT keeps only the listed item IDs that have no row in this repository's
				// snapshot table. Example: updates {10→500, 11→501} and a snapshot holding 500
				// give 501, so PLT 11 moves from the update map to the insert map as 11→501.
				String snapSql = "SELECT ITEM_ID from " + values + "EXCEPT SELECT Item_ID from " + "B_SNAPSHOT_" + masterRepoId.longValue();
				snapSt = conn.prepareStatement(snapSql);
				snapRs = snapSt.executeQuery();
				while (snapRs.next()) {
					// NOT in the snapshot table, need to remove from the updated list
					anItemId = snapRs.getLong(1);
					
					Long thisPltId = itemIdPltIdMap.get(anItemId);
					pltIdsToRemoveList.add(thisPltId);
					
					// add to insert list as well
					pltItemIdMap.put(thisPltId, new Long(anItemId));
				}

				snapRs.close();
				snapSt.close();
				
				// Removals wait until the result set is fully read, so the update map is not
				// changed while it is still in use for this check.
				if (pltIdsToRemoveList != null && pltIdsToRemoveList.size() > 0) {
					Iterator<Long> pltIter = pltIdsToRemoveList.iterator();
					while (pltIter.hasNext()) {
						Long aPlt = pltIter.next();
						pltUpdatedItemIdMap.remove(aPlt);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (snapRs != null)
					snapRs.close();
			} catch (Exception e) {
				//ignore
			}

			try {
				if (snapSt != null)
					snapSt.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}

	/**
	 * Invoke <code>executeBatch()</code> on the input <code>PreparedStatement</code> with support for retry.
	 *
	 * @param st
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		// clear() resets the retry state before each attempt, so isLastRetry() reflects only that
		// attempt.
		DBRetryInfo retry = new DBRetryInfo(logger);

		while (true) {
			retry.clear();
			executeBatchWithRetry(st, retry);
			if (!retry.isLastRetry()) {
				logger.info("Database deadlocked, retry executeBatch");
				Thread.sleep(retry.getInterval());
				continue;
			}
			break;
		}
	}

	/**
	 * Invoke <code>executeBatch()</code> on the input <code>PreparedStatement</code>
	 * and record the number of retry attempts so that call <code>executeBatch()</code> can be re-tried if necessary.
	 *
	 * @param st
	 * @param retry
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry) throws Exception {
		try {
			st.executeBatch();
		} catch (Exception e) {
			// This records in retry whether the failure can be retried. The exception is still
			// rethrown to the caller.
			retry.isRetryNeeded(e, "executeBatchWithRetry");
			logger.fine("ERROR: executeBatchWithRetry: exception: " + e.getMessage());
			throw e;
		}
	}

	/*
	 * Invoke DAM events and external function for each inserted item.
	 */
	private void doInsertTriggers(ArrayList<Long> pltIdList, HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache,
								HashMap<Long, Long> pltItemIdMap, boolean triggerExternalFunction, String masterRepoName, Long batchId, Session session,
								Connection conn) throws Exception {
		logger.log(Level.INFO, "Enter");
		
		// handle the new records first
		Iterator<Long> pltIdIter = pltIdList.iterator();
		while (pltIdIter.hasNext()) {
			Long pltId = pltIdIter.next();
			Long newItemId = pltItemIdMap.get(pltId);
			
			// PLT IDs with no generated item ID are skipped, so only rows actually inserted fire
			// triggers.
			if (newItemId != null) {
				ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);
				try {
					/* fire off DAM modified events if any */
					if (itemList != null) {
						Iterator<CustomRepositoryItem> criIter = itemList.iterator();
						while (criIter.hasNext()) {
							CustomRepositoryItem cri = criIter.next();
							// The new item ID is set before the DAM event so the event and the
							// external function see it. The second argument, true, marks these as
							// inserts.
							cri.setItemId(newItemId);
							Long itemId = cri.getItemId();
							repositoryItemFacade.handleDAMMasterEvent(cri, true, bsession, session, conn);

							/* invoke any additional logic for this import */
							if (triggerExternalFunction) {
								// Inserts have no history ID, so it is passed as null.
								CustomItemId cid = new CustomItemId(itemId, null);
								try {
									int createOrUpdate = 0;
									MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository( cri.getRepositoryId(), bsession);
									logger.info("The value of cri.getRepositoryId() in doInsertTriggers() is - " + cri.getRepositoryId());
									repositoryItemFacade.invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
								} catch (Exception fe) {
									logger.log(Level.SEVERE,
											  env.getMessageByLocale("catalog.error.syncIn", bsession, "calling trigger failed for item: ") + cid.getItemId() + " history id:" + cid.getItemHistoryId());
								}
							}
						}
					}
				} catch (Exception ee) {
					logger.log(Level.SEVERE,	env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
				}
			}
		}
		logger.log(Level.INFO, "Exit");
	}
	

	/*
	 * Invoke DAM events and external function for each updated item.
	 */
	private void doUpdateTriggers(ArrayList<Long> pltIdList, HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache,
								HashMap<Long, Long> pltUpdatedItemIdMap, HashMap<Long, Long> itemItemHistoryIdMap,
								boolean triggerExternalFunction, String masterRepoName, Long batchId, Session session,
								Connection conn) throws Exception {
		logger.log(Level.INFO, "Enter");
		
		if (pltUpdatedItemIdMap != null && pltUpdatedItemIdMap.size() > 0) {		
			// now handle the updated records
			Iterator<Long> updIter = pltUpdatedItemIdMap.keySet().iterator();
			while (updIter.hasNext()) {
				Long pltId = updIter.next();

				try {
					ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);
	
					/* fire off DAM modified events if any */
					if (itemList != null) {
						Iterator<CustomRepositoryItem> criIter = itemList.iterator();
						while (criIter.hasNext()) {
							CustomRepositoryItem cri = criIter.next();
							Long itemId = cri.getItemId();
							// The flag false marks these as updates, where doInsertTriggers passes
							// true.
							repositoryItemFacade.handleDAMMasterEvent(cri, false, bsession, session, conn);
							
							/* invoke any additional logic for this import */
							if (triggerExternalFunction) {
								// The history ID is null when the item has no row in the history
								// map.
								Long historyId = itemItemHistoryIdMap.get(itemId);
								CustomItemId cid = new CustomItemId(itemId, historyId);
								try {
									// Updates pass 1 here, where inserts pass 0.
									int createOrUpdate = 1;
									MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository( cri.getRepositoryId(), bsession);
									logger.info("The value of cri.getRepositoryId() in doUpdateTriggers() is - " + cri.getRepositoryId());
									repositoryItemFacade.invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
								} catch (Exception fe) {
									logger.log(Level.SEVERE,
											  env.getMessageByLocale("catalog.error.syncIn", bsession, "calling trigger failed for item: ") + cid.getItemId() + " history id:" + cid.getItemHistoryId());
								}
							}
						}
					}
				} catch (Exception ee) {
					logger.log(Level.SEVERE,	env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
				}
			}
		}
		logger.log(Level.INFO, "Exit");
	}	
}
