package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Sync-in processing: key and value map handling, import configuration
 * lookups, batch handling, and creation and removal of the staging tables
 * and their prepared statements.
 */
public class CatalogSyncInEngine {

	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");

	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
			.getNewInstance();

	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade
			.getNewInstance();

	/**
	 * Per-link data for one linked view: the relationship, the child repository and its object,
	 * and the attribute-name and attribute-value format attributes.
	 */
	public class LinkViewObj {
		public BlinkRelationship linkRel = null;
		public BmasterRepository childRep = null;
		public MasterRepositoryObject childMro = null;
		public BformatAttr attrNameFmtAttr = null;
		public BformatAttr attrValueFmtAttr = null;

		public LinkViewObj(BlinkRelationship lr, BmasterRepository cr,
				MasterRepositoryObject m, BformatAttr attrName,
				BformatAttr attrValue) {
			linkRel = lr;
			childRep = cr;
			childMro = m;
			attrNameFmtAttr = attrName;
			attrValueFmtAttr = attrValue;
		}
	}

	protected Bsession bsession;
	/**
	 * Primary key sequence number to column name.
	 */
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();

	/**
	 * For each primary key column in totalPriKeyNames, makes sure it is in priKeyNames and moves
	 * its value out of the non-key maps, so a column is never left in both.
	 */
	private static void resetPriKeyAndNonPriKeyMaps(
			HashMap<Long, String> totalPriKeyNames,
			HashMap<Long, String> priKeyNames,
			HashMap<String, String> priKeyValues,
			ArrayList<String> nonPriKeyNames,
			HashMap<String, String> theseNonPriKeyValues) throws Exception {

		logger.log(java.util.logging.Level.INFO, "Enter");

		if (totalPriKeyNames != null) {
			Iterator<Long> iter = totalPriKeyNames.keySet().iterator();
			while (iter.hasNext()) {
				Long pkeySeqNum = iter.next();
				String pkColName = totalPriKeyNames.get(pkeySeqNum);
				if (!priKeyNames.containsKey(pkeySeqNum)) {
					priKeyNames.put(pkeySeqNum, pkColName);
					// Stores null when the row has no value for this key column.
					priKeyValues.put(pkColName, theseNonPriKeyValues
							.get(pkColName));
				}

				if (theseNonPriKeyValues.containsKey(pkColName)) {
					String value = theseNonPriKeyValues.get(pkColName);
					// Move this pk col from nonPriKeyNames to priKeyNames
					nonPriKeyNames.remove(pkColName);
					theseNonPriKeyValues.remove(pkColName);
					priKeyValues.put(pkColName, value);
				}
			}
		}
		logger.log(java.util.logging.Level.INFO, "Exit");
	}

	private static ArrayList<String> setNonPriKeyNames(
			HashMap<String, HashMap<String, String>> allNonPriKeyValues)
			throws Exception {
		ArrayList<String> resultList = new ArrayList<String>();
		if (allNonPriKeyValues != null && allNonPriKeyValues.size() > 0) {
			// Only the entry that the HashMap yields first is read, and its column names are
			// returned. A null or empty map gives an empty list.
			Iterator<String> topIter = allNonPriKeyValues.keySet().iterator();
			HashMap<String, String> theseNonPriKeyValues = allNonPriKeyValues
					.get(topIter.next());
			if (theseNonPriKeyValues != null) {
				Iterator<String> iter = theseNonPriKeyValues.keySet().iterator();
				while (iter.hasNext()) {
					resultList.add(iter.next());
				}
			}
		}
		return resultList;
	}

	private static Long getImportConfigOrderNum(Long jobId,
			Long importConfigDetailId) throws Exception {
		Long importConfigOrderNum = null;
		BimportConfig importConfig = null;
		BimportConfigDetail icd = null;

		boolean found = false;
		if (importConfigDetailId != null) {
			importConfig = SyncInJobSetting.getInstance().getImportConfig(
					jobId);
			if (importConfig != null
					&& importConfig.getBimportConfigDetails() != null) {
				Iterator iter = importConfig.getBimportConfigDetails()
						.iterator();
				while (iter.hasNext() && !found) {
					icd = (BimportConfigDetail) iter.next();
					// Ids are compared as int values. The first matching detail wins, and null
					// comes back when the id is null, the job has no config, or nothing matches.
					if (icd.getImportConfigDetailId().intValue() == importConfigDetailId
							.intValue()) {
						found = true;
						importConfigOrderNum = icd.getImportOrderNum();
					}
				}
			}
		}
		return importConfigOrderNum;
	}

	private static String extendedParentRepoName(Long jobId) throws Exception {
		String retValue = null;
		BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
		if (ic != null) {
			Iterator iter = ic.getBimportConfigDetails().iterator();
			boolean found = false;
			// Only the first detail with an extended import type code is used. If it has several
			// links, the last link's repository name is returned.
			while (iter.hasNext() && !found) {
				BimportConfigDetail icd = (BimportConfigDetail) iter.next();
				String ext = icd.getExtendedImportTypeCode();
				if (ext != null) {
					found = true;
					Iterator it = icd.getBimportConfigLinks().iterator();
					while (it.hasNext()) {
						BimportConfigLink icl = (BimportConfigLink) it.next();
						BlinkRelationship lr = icl.getBlinkRelationship();
						retValue = lr.getBmasterRepository().getName();
					}
				}
			}

		}
		return retValue;
	}

	private static BformatAttr findTaxNodeFormatAttr(
			String parentExtendedRepoName, MasterDetailObject mdo)
			throws Exception {

		BformatAttr taxNodeFa = null;
		// The repository name match ignores case. Special function 2 takes precedence over 25. A
		// missing attribute is only logged, and null is returned.
		if (parentExtendedRepoName != null
				&& parentExtendedRepoName.equalsIgnoreCase(mdo
						.getMasterRepository().getName())) {
			// Find the Taxonomy Node attribute: special function 2 first,
			// then 25
			taxNodeFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mdo,
					2L);
			if (taxNodeFa == null) {
				taxNodeFa = repositoryDataFacade.findSpecialFunctionFmtAttr(
						mdo, 25L);
				if (taxNodeFa == null) {
					String str = "Taxonomy Node attribute has not been defined for repository: "
							+ mdo.getMasterRepository().getName();
					logger.log(java.util.logging.Level.SEVERE, str);
				}
			}
		}
		return taxNodeFa;
	}

	private static int getNumImportConfigRepos(BimportConfig ic)
			throws Exception {
		int retVal = 0;
		// A null config counts as zero repositories.
		if (ic != null) {
			retVal = ic.getBimportConfigDetails().size();
		}
		return retVal;
	}

	private void doBatch(String retrieval, Long batchId, long batchStartTime,
			Connection conn, Session session, boolean extendedAttrSync,
			HashMap<Long, ArrayList<BviewColumn>> linkedViewCols,
			String itemWhere, ArrayList<String> mediaAttrList, Bjob thisJob,
			Long savedSetId, MasterDetailObject mdo,
			List<BitemSecurity> itemSecurityList, String taxNodeValue,
			boolean mustAddTaxNodeCol, String taxNodeColName,
			String extAttrPKColName, String extAttrColName,
			String attrValueFName, boolean useAlternateKeys,
			ArrayList<LinkViewObj> linkedViewObjList, boolean allowEventHandler,
			boolean performDuplicateCheckIfNullPk, int savedSetOnlyInd,
			int performPKColUpdateInd, int performSequenceGenInd,
			ArrayList<Long> itemIdList, DBRetryInfo retry) throws Exception {

		try {

			doBatch(retrieval, batchId, batchStartTime, conn, session,
					extendedAttrSync, linkedViewCols, itemWhere, mediaAttrList,
					thisJob, savedSetId, mdo, itemSecurityList, taxNodeValue,
					mustAddTaxNodeCol, taxNodeColName, extAttrPKColName,
					extAttrColName, attrValueFName, useAlternateKeys,
					linkedViewObjList, allowEventHandler,
					performDuplicateCheckIfNullPk, savedSetOnlyInd,
					performPKColUpdateInd, performSequenceGenInd, itemIdList);
		} catch (Exception e) {

			// exceptions that qualify for a retry are swallowed
			if (!retry.isRetryNeeded(e, "CatalogSyncInEngine.doBatch")) {
				logger.log(Level.SEVERE,
						"ERROR: CatalogSyncInEngine.doBatch: exception: "
								+ e.getMessage());
				throw e;
			}
		}
	}

	private void doDeduplicationDeletes(Long jobId, Long batchId, String consolidatedTableName, String matchedTableName, long startRow, long endRow, Connection conn)
			throws Exception {

		PreparedStatement prepSt = null;
		ResultSet rs = null;

		logger.log(Level.INFO, "Enter jobId = " + jobId + ", batchId=" + batchId);

		try {
			HashMap<Long, Long> mergedIntoMap = new HashMap<Long, Long>();
			ArrayList<Long> itemIDList = new ArrayList<Long>();

			// Picks matched items whose consolidated row has SEQNUM within startRow..endRow
			// inclusive, and skips any matched item that is itself in the consolidated table, so
			// surviving records are not deleted.
			String sql = "select m.internalRecordId as MatchedItemId, c.internalRecordId as ConsolidatedItemId from "
					+ matchedTableName
					+ " m "
					+ " inner join "
					+ consolidatedTableName
					+ " c on m.set_id=c.match_set_id "
					+ " where c.SEQNUM>=? and c.SEQNUM<=? and NOT EXISTS "
					+ "(SELECT * FROM " + consolidatedTableName + " ilc WHERE m.InternalRecordId = ilc.InternalRecordId)";

			prepSt = conn.prepareStatement(sql);
			prepSt.setLong(1, startRow);
			prepSt.setLong(2, endRow);

			rs = prepSt.executeQuery();
			while (rs.next() == true) {
				long matchTableItemId = rs.getLong("MatchedItemId");
				long consolidatedTableItemId = rs.getLong("ConsolidatedItemId");
				
				logger.log(Level.INFO, "matchTableItemId = " + matchTableItemId + ", consolidatedTableItemId = " + consolidatedTableItemId);
				
				// Each deleted item maps to the consolidated item it was merged into; a later row
				// for the same matched item replaces the earlier mapping.
				mergedIntoMap.put(new Long(matchTableItemId), new Long(consolidatedTableItemId));
				itemIDList.add(new Long(matchTableItemId));
			}

			repositoryItemFacade.deleteItemList(itemIDList, mergedIntoMap, bsession);
			logger.log(Level.INFO, "Exit jobId = " + jobId + ", batchId = " + batchId);
		} catch (Exception ex) {
			writeLog("Exception during batch #" + batchId.intValue() + " processing: " + ex.getMessage());
			throw ex;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (prepSt != null) {
					prepSt.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				// A failure while closing the cursor or statement is raised as a CatalogException.
				throw new CatalogException("catalog.syncIn",
						"catalog.error.syncIn", vargs, e, bsession);
			}
		}

	}

	private ArrayList<PreparedStatement> constructSiroUpdatePKstList(
			Connection conn) throws Exception {

		ArrayList<PreparedStatement> stList = new ArrayList<PreparedStatement>();
		// Index i updates PK_COL_(i+1), so callers choose the statement by key position.
		// Parameters: 1 key value, 2 ITEM_ID, 3 ITEM_AUTO_SEQUENCE_NUM, then LINE_NUM, JOB_ID,
		// ACTION, REPOSITORY_NAME and ICD_ID as filters.
		for (int i = 0; i < 5; i++) {
			PreparedStatement st = null;

			String pkCol = null;

			if (i == 0) {
				pkCol = "PK_COL_1";
			} else if (i == 1) {
				pkCol = "PK_COL_2";
			} else if (i == 2) {
				pkCol = "PK_COL_3";
			} else if (i == 3) {
				pkCol = "PK_COL_4";
			} else if (i == 4) {
				pkCol = "PK_COL_5";
			}

			String sql = "update " + SyncInResultObject.getEntityName()
					+ " set " + pkCol + " = ?, "
					+ "ITEM_ID" + " = ?,"
					+ "ITEM_AUTO_SEQUENCE_NUM"
					+ " = ? where " + "LINE_NUM"
					+ " = ? and "
					+ "JOB_ID" + " = ? and "
					+ "ACTION" + " = ? and "
					+ "REPOSITORY_NAME" + " = ? and "
					+ "ICD_ID"
					+ " = ?";

			st = conn.prepareStatement(sql);
			stList.add(st);

		}

		return stList;
	}

	private void createSyncInBatchTables(String generatedItemIdTableName,
			String generatedItemHistoryIdTableName, Connection conn)
			throws Exception {

		PreparedStatement st = null;

		try {
			String sql = "CREATE TABLE " + generatedItemIdTableName + "(";

			// SQL Server keys the item table on an identity column, while PostgreSQL keys it on
			// PLT_ID, so there each PLT_ID can appear only once.
			if (DataAccessHelper.isSQLServer) {
				sql = sql + " ID BIGINT IDENTITY(1,1) NOT NULL,";
			}

			sql = sql + " PLT_ID BIGINT, ITEM_ID BIGINT, PRIMARY KEY ";

			if (DataAccessHelper.isSQLServer) {
				sql = sql + "(ID))";
			} else if (DataAccessHelper.isPostgreSQL) {
				sql = sql + "(PLT_ID))";
			}

			st = conn.prepareStatement(sql);

			// If this CREATE fails, for example because the table already exists, the history
			// table is not attempted either.
			st.execute();
			st.close();
			
			sql = "CREATE TABLE " + generatedItemHistoryIdTableName + "(";

			if (DataAccessHelper.isSQLServer) {
				sql = sql + " ID BIGINT IDENTITY(1,1) NOT NULL,";
			} else if (DataAccessHelper.isPostgreSQL) {
				sql = sql + " ID serial,";
			} 

			sql = sql + "ITEM_ID BIGINT, ITEM_HISTORY_ID BIGINT, PRIMARY KEY ";
			
			sql = sql + "(ID))";

			st = conn.prepareStatement(sql);

			st.execute();
			st.close();

		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
				// errors are ignored
			}
		}

	}

	private void dropSyncInBatchTables(String generatedItemIdTableName,
			String generatedItemHistoryIdTableName, Connection conn)
			throws Exception {

		PreparedStatement st = null;

		try {
			String ifExistsStr = "";

			// Only PostgreSQL gets IF EXISTS. On SQL Server a missing first table throws, and the
			// second table is then not dropped.
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr = " IF EXISTS ";
			}

			String sql = "DROP TABLE " + ifExistsStr + generatedItemIdTableName;

			st = conn.prepareStatement(sql);

			st.execute();
			st.close();

			sql = "DROP TABLE " + ifExistsStr + generatedItemHistoryIdTableName;

			st = conn.prepareStatement(sql);

			st.execute();
			st.close();

		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
				// errors are ignored
			}
		}

	}

	private PreparedStatement constructSiroInsertSt(Connection conn)
			throws Exception {

		PreparedStatement st = null;

		// Nineteen parameters, bound in the column order listed.
		String sql = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, REPOSITORY_NAME, ICD_ID, ITEM_ID, ITEM_AUTO_SEQUENCE_NUM, PARENT_ITEM_ID, PARENT_ITEM_AUTO_SEQUENCE_NUM , STATUS, MESSAGE, TAX_NODE, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, SOURCE_DATA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		st = conn.prepareStatement(sql);

		return st;
	}

	private PreparedStatement constructSavedSetForUpdatesSt(Connection conn)
			throws Exception {

		PreparedStatement st = null;
		String sql = "";

		if (DataAccessHelper.isSQLServer) {

			// Both dialects bind saved_set_id then item_id twice, but in a different role order:
			// on SQL Server 1-2 feed the existence check and 3-4 the insert, on PostgreSQL 1-2
			// feed the insert and 3-4 the check. Binding the same pair into both halves works for
			// either.
			sql = "IF NOT EXISTS (SELECT SAVED_SET_ITEM_ID from B_SAVED_SET_ITEM where saved_set_id=? and item_id=?) INSERT INTO B_SAVED_SET_item (SAVED_SET_ID, ITEM_ID) values (?,?)";
		} else if (DataAccessHelper.isPostgreSQL) {

			sql = "INSERT into B_SAVED_SET_ITEM (saved_set_id, item_id) SELECT ?,?  where not exists (select 1 from B_SAVED_SET_ITEM where saved_set_id=? and item_id=?)";
		}

		st = conn.prepareStatement(sql);

		return st;

	}

	private PreparedStatement constructSavedSetForInsertsSt(Connection conn)
			throws Exception {
		PreparedStatement st = null;
		// No existence check here, unlike the update variant, so a pair that is already present is
		// inserted again or rejected by the table.
		String sql = "INSERT INTO B_SAVED_SET_item (SAVED_SET_ID, ITEM_ID) values (?,?)";
		st = conn.prepareStatement(sql);
		return st;

	}

	private static HashMap<String, Long> getUserGroupNameToIdMap(
			Bsession session) throws Exception {
		// Keyed by group name, so groups that share a name keep only the last id seen. Lookup
		// errors are printed, and whatever was collected so far is returned.
		HashMap<String, Long> retMap = new HashMap<String, Long>();
		AdminFacade adminFacade = AdminFacade.getInstance();
		try {
			HashMap<Long, Long> userGroups = adminFacade.getUserGroups(session
					.getBuser().getUserId(), session);
			if (userGroups != null && userGroups.size() > 0) {
				Iterator<Long> iter = userGroups.keySet().iterator();
				while (iter.hasNext()) {
					Long groupId = iter.next();
					Bgroup group = adminFacade.getGroup(groupId, false, session);
					retMap.put(group.getName(), groupId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retMap;
	}

}
