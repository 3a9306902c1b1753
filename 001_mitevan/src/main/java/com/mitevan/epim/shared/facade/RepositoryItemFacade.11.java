package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade extends BaseFacade {
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	/**
	 * Sets the same workflow state and updater on each listed item through one connection and
	 * commits once, so a failure rolls back whatever is still uncommitted on that connection.
	 * Items are only updated when isMasterRepository is true; otherwise the loop does nothing and
	 * the commit still runs. Only a failure while closing the session or connection reaches the
	 * caller, as CatalogException.
	 */
	public void updateWorkflowState(List<Long> itemIds, Long workFlowStatus,
			boolean isMasterRepository, Bsession bsession
			) throws CatalogException {
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;

		Connection conn = null;
		
		getLogger().log(Level.FINE, "Enter - actionStatus: " + workFlowStatus);

		try {
			// Fetch Session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			
			// Update the workflow state of each item
			Iterator<Long> iter = itemIds.iterator();
			while(iter.hasNext()) {
				Long itemId = iter.next();
				if(isMasterRepository){
					BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
					mRepItem.setItemId(itemId);
					mRepItem.setWorkflowState(workFlowStatus);
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					mRepItem.updateActionStatus(session, conn, bsession.getBuser());
				}
			}
			
			// Commit the changes to database
			conn.commit();
			getLogger().log(Level.FINE, "Exit");
		} catch (Exception e) {
			// The failure is logged and rolled back, not rethrown
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception e1) {
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.storeItem", new Object[] {}, e,
						bsession);
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.storeItem", new Object[] {}, e,
						bsession);
			}
			
		}
	}

	/**
	 * Deletes the extended child repository's items whose child column equals this item's
	 * parent-attribute value. Returns without change when there is no extended link, no join
	 * condition, or the parent value is missing or empty.
	 */
	private void performExtendedAttrDelete(		
			CustomRepositoryItem item, Connection conn, Bsession bsession
			) throws Exception {

		
		BlinkRelationship linkRel = null;
		PreparedStatement st = null;
		
		try {
	
			linkRel = RepositoryLinkFacade.getInstance().getExtendedLinkRelationship(item.getRepositoryId(), false, bsession);
			if(linkRel == null) {
				return;
			}
			RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
			List<BlinkJoinCondition> joinCondList = repositoryLinkFacade.getLinkJoinConditionList(linkRel.getLinkRelationshipId(), true, bsession);
			HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
			joinSet.addAll(joinCondList);
			linkRel.setBlinkJoinConditions(joinSet);
			if(joinCondList == null) {
				return;
			}
			
			Iterator<BlinkJoinCondition> iter = joinCondList.iterator();
			if(!iter.hasNext()) {
				return;
			}
			
			// Only the first join condition is used; any further conditions are ignored.
			BlinkJoinCondition ljc = iter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			if(parentAttr != null) {
				String parentAttrFname = "F_" + parentAttr.getFormatAttrId();
				CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(parentAttrFname);
				if(cfav == null || cfav.getValue() == null || cfav.getValue().length() <= 0) {
					return;
				}
				String parentAttrValue = cfav.getValue();
				BformatAttr childAttr = ljc.getBformatAttrByChildFormatAttrId();
				String childAttrFname = "F_" + childAttr.getFormatAttrId();
				BlinkChildRepository extRepo = null;
				List<BlinkChildRepository> linkChildRepoList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRel, bsession);
				if(linkChildRepoList != null && linkChildRepoList.size() > 0) {
					// TO DO: This only uses the first list entry
					extRepo = linkChildRepoList.get(0);
				}
				if(extRepo != null) {
					Long extRepoId = extRepo.getBmasterRepository().getMasterRepositoryId();
					// Master items are deleted first because their ITEM_IDs are found through the
					// snapshot table; removing the snapshot rows first would leave this subquery
					// empty.
					String sql = "DELETE FROM B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID in (select ITEM_ID from B_SNAPSHOT_" + extRepoId + " where " + childAttrFname + " = ?)";
					st = conn.prepareStatement(sql);
					// Integer child columns get the parent value parsed as a Long, so "42" binds
					// 42, while a value such as "4a" raises an exception with the localized
					// datatype message before the statement runs.
					if(childAttr.getDataType().equalsIgnoreCase("BIGINT")
							|| childAttr.getDataType().equalsIgnoreCase("INTEGER")
							|| childAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
						Long idVal = null;
						try {
							idVal = new Long(parentAttrValue);
						} catch(Exception e) {
							String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.validation.error.datatype.number", bsession), parentAttrValue);
							getLogger().log(Level.SEVERE, msg);
							throw new Exception(msg);
						}
						st.setLong(1, idVal);
					} else {
						st.setString(1, parentAttrValue);
					}
					st.execute();
					st.close();
					// Each delete commits on its own, so a failure in the second delete leaves the
					// first one committed.
					conn.commit();
					
					sql = "DELETE FROM B_SNAPSHOT_" + extRepoId + " where " + childAttrFname + " = ?";
					st = conn.prepareStatement(sql);
					if(childAttr.getDataType().equalsIgnoreCase("BIGINT")
							|| childAttr.getDataType().equalsIgnoreCase("INTEGER")
							|| childAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
						Long idVal = null;
						try {
							idVal = new Long(parentAttrValue);
						} catch(Exception e) {
							String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.validation.error.datatype.number", bsession), parentAttrValue);
							getLogger().log(Level.SEVERE, msg);
							throw new Exception(msg);
						}
						st.setLong(1, idVal);
					} else {
						st.setString(1, parentAttrValue);
					}
					st.execute();
					st.close();					
					conn.commit();
				}
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(st != null) {
					st.close();
				}
			} catch(Exception e) {}
		}
	}
	

	/**
	 * Column order is ITEM_ID, DATA_LAST_UPDATE_DATETIME, one F_<attrId> per map key, then
	 * KEY_VALUE_JSON if enabled. The date is an SQL expression, not a parameter. Placeholder order
	 * follows keySet iteration, so the same unchanged map must be given to
	 * setSnapshotInsertStatementValues.
	 */
	public String composeSnapshotInsertSQL(
			MasterRepositoryObject mro,
			HashMap<Long, Object> snapshotColumnDataMap, 
			Long itemId
			) throws Exception {

		Long masterRepoId = mro.getMasterRepository().getMasterRepositoryId();
		
		String sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + "(";
		String valuesSql = "";
		
		sql += "ITEM_ID";
		
		sql += "," + "DATA_LAST_UPDATE_DATETIME";
		
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {

			Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
			while(iter.hasNext()) {
				
				Long attrId = iter.next();
				String attrName = "F_" +attrId.toString();
				sql += ", " + attrName;
				valuesSql += ", ?";
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			sql += "," + "KEY_VALUE_JSON";
			valuesSql += ",?";
		}
		
		sql += ") VALUES (";
		// With a null itemId the id becomes parameter 1 and attribute values start at 2, matching
		// the overload that takes itemId; with an id it is written into the SQL and attributes
		// start at 1.
		if(itemId == null) {
			sql += "?";
		} else {
			sql += itemId.longValue();
		}
		
		String dateQry = ", " + DataAccessHelper.getCurrentDateString();
		sql += dateQry + valuesSql + ")";

		return sql;
	}
	

	/**
	 * Builds an upsert keyed on ITEM_ID: MERGE on SQL Server, INSERT ... ON CONFLICT on
	 * PostgreSQL; any other database gets an empty string. It fills snapColPositionMap with
	 * 1-based position to format attr id in mapping-list order, which
	 * setSnapshotMergeStatementValues reads back to bind in that same order, so pass an empty map
	 * or stale higher positions get bound too.
	 */
	public String composeSnapshotMergeSQL(
			MasterRepositoryObject mro,
			List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
			HashMap<Long, Long> snapColPositionMap
			) throws Exception {

		Long masterRepoId = mro.getMasterRepository().getMasterRepositoryId();

		String itemIdStr = "ITEM_ID";
		String sql = "";
		
		if(DataAccessHelper.isSQLServer) {
			
			// Build the insert and values substrings from the mapping list
			String insColsSql = itemIdStr;
			String insValsSql = "source.".concat(itemIdStr);		
			String updateSql = "";
			
			// The source row takes the item id and attribute values as parameters and the date
			// from getDate(), so parameter 1 is the item id.
			sql = "MERGE B_SNAPSHOT_" + masterRepoId.intValue() + " as target using (SELECT ? as " + itemIdStr + ", getDate() as DLUD";
			
			
			if(snapshotFmtAttrMappingList != null && snapshotFmtAttrMappingList.size() > 0) {
	
				int i = 0;
				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
				while(iter.hasNext()) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					Long attrId = rfam.getBformatAttr().getFormatAttrId();
					String attrName = "F_" + attrId.toString();
					sql += ", ? as " + attrName;
					insColsSql += "," + attrName;		
					insValsSql += "," + "source." + attrName;
					updateSql += "," + attrName + " = source." + attrName;
					i++;
					snapColPositionMap.put(new Long(i), attrId);
	
				}
			}
			
			if(mro.getUseSnapshotKeyValueColumn()) {
				sql += ",? as " + "KVJSON";
				insColsSql += "," + "KEY_VALUE_JSON";
				insValsSql += "," + "source." + "KVJSON";
				updateSql += "," + "KEY_VALUE_JSON" + " = source." + "KVJSON";
			}
			
			sql += ") as source on source." + itemIdStr + " = target." + itemIdStr;
	
			sql += " when matched then update set " + "DATA_LAST_UPDATE_DATETIME" + " = source.DLUD";
			sql += updateSql;
			sql += " when not matched then insert (" + insColsSql + "," + "DATA_LAST_UPDATE_DATETIME" + ")";
			// SQL Server requires a MERGE statement to end with a semicolon.
			sql += " values (" + insValsSql + ",getDate());";
		} else if(DataAccessHelper.isPostgreSQL) {

			String valuesSql = "";
			String updValuesStr = "";
			HashMap<Long, Object> snapshotColumnDataMap = new HashMap<Long, Object>();

			sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + " (" + itemIdStr;
			
			sql += "," + "DATA_LAST_UPDATE_DATETIME";
			
			if(snapshotFmtAttrMappingList != null && snapshotFmtAttrMappingList.size() > 0) {

				int i = 0;
				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
				while(iter.hasNext()) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					Long attrId = rfam.getBformatAttr().getFormatAttrId();
					snapshotColumnDataMap.put(attrId, "");
					String fName = "F_" +attrId.toString();
					sql += ", " + fName;
					valuesSql += ", ?";
					updValuesStr += ", " + fName + " = EXCLUDED." + fName;
					i++;
					snapColPositionMap.put(new Long(i), attrId);
				}
			}
			
			if(mro.getUseSnapshotKeyValueColumn()) {
				sql += "," + "KEY_VALUE_JSON";
				valuesSql += ",?";
				updValuesStr += "," + "KEY_VALUE_JSON" + " = EXCLUDED." + "KEY_VALUE_JSON";
			}

			sql += ") VALUES (?";
			
			String dateQry = ", " + DataAccessHelper.getCurrentDateString();
			sql += dateQry + valuesSql + ")";
						
			// ON CONFLICT needs a unique index or constraint on ITEM_ID. EXCLUDED holds the row
			// proposed for insert, so an existing row takes the new values and the time from
			// now().
			sql += " on conflict (" + itemIdStr + ") do update set " + "DATA_LAST_UPDATE_DATETIME" + " = now()" + updValuesStr;
			
		}
		
		return sql;
	}


	/**
	 * Pairs with composeSnapshotInsertSQL given a non-null itemId: attribute values bind from
	 * parameter 1 in the map's keySet order, then the JSON.
	 */
	public void setSnapshotInsertStatementValues(
			PreparedStatement st,
			HashMap<Long, Object> snapshotColumnDataMap, 
			MasterRepositoryObject mro,
			HashMap<String, String> keyValueColumnDataMap,
			HashMap<String, Long> keyValueColumnSeqMap
			) throws Exception {
		
		int colNum = 1;
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {

			Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
			while(iter.hasNext()) {
				
				Long attrId = iter.next();
				Object hashMapValue = snapshotColumnDataMap.get(attrId);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
		        String repeatSeparator = fmtAttr.getRepeatSeparator();
				String colFName = "F_" + attrId.intValue();
				setStatementParam(st, hashMapValue, objDataType, colNum, repeatSeparator, colFName);
				colNum++;
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			// The JSON built from both maps always takes the last parameter slot, bound as
			// VARCHAR.
			String jsonStr = composeKeyValueJson(keyValueColumnDataMap, keyValueColumnSeqMap);
			setStatementParam(st, jsonStr, "VARCHAR", colNum, null, "KEY_VALUE_JSON");
		}

	}
	

	/**
	 * Pairs with composeSnapshotInsertSQL given a null itemId: the id binds at parameter 1 and
	 * attributes from 2. The id is bound only when the map has entries.
	 */
	public void setSnapshotInsertStatementValues(
			Long itemId,
			PreparedStatement st,
			HashMap<Long, Object> snapshotColumnDataMap, 
			MasterRepositoryObject mro,
			HashMap<String, String> keyValueColumnDataMap,
			HashMap<String, Long> keyValueColumnSeqMap
			) throws Exception {
		
		int colNum = 1;
		
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {

			st.setLong(colNum++, itemId);
			
			Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
			while(iter.hasNext()) {
				
				Long attrId = iter.next();
				Object hashMapValue = snapshotColumnDataMap.get(attrId);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
		        String repeatSeparator = fmtAttr.getRepeatSeparator();
				String colFName = "F_" + attrId.intValue();
				setStatementParam(st, hashMapValue, objDataType, colNum++, repeatSeparator, colFName);
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			String jsonStr = composeKeyValueJson(keyValueColumnDataMap, keyValueColumnSeqMap);
			setStatementParam(st, jsonStr, "VARCHAR", colNum, null, "KEY_VALUE_JSON");
		}
		
	}

	/**
	 * Binds the item id at 1, then position i of snapColPositionMap at parameter i+1, then the
	 * JSON. E.g. mappings for attrs 10 and 20 give {1:10, 2:20}, so F_10 binds at 2, F_20 at 3 and
	 * KEY_VALUE_JSON at 4. An attribute absent from snapshotColumnDataMap is passed to
	 * setStatementParam as null.
	 */
	public void setSnapshotMergeStatementValues(
				Long itemId, 
				PreparedStatement st,
				HashMap<Long, Object> snapshotColumnDataMap, 
				HashMap<Long, Long> snapColPositionMap,
				MasterRepositoryObject mro,
				HashMap<String, String> keyValueColumnDataMap,
				HashMap<String, Long> keyValueColumnSeqMap
				) throws Exception {
		
		int colNum = 1;
		
		st.setLong(colNum++, itemId); // 1
		
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {
			for(int i = 1; i <= snapColPositionMap.size(); i++) {
				Long attrId = snapColPositionMap.get(new Long(i));
				Object hashMapValue = snapshotColumnDataMap.get(attrId);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
				String rptSeparator = fmtAttr.getRepeatSeparator();
				String colFName = "F_" + attrId.intValue();
				setStatementParam(st, hashMapValue, objDataType, colNum++, rptSeparator, colFName);
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			String jsonStr = composeKeyValueJson(keyValueColumnDataMap, keyValueColumnSeqMap);
			setStatementParam(st, jsonStr, "VARCHAR", colNum, null, "KEY_VALUE_JSON");
		}
		
	}

}
