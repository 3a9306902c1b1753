package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

public abstract class CatalogValidator implements BaseCatalogValidator {
	protected String statusTmpTableName = null;
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

	protected BuserPreference validationUserPref;

	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;

	protected static PubFacade pubFacade = PubFacade.getInstance();
	private static UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();

	

	protected static PubUtil pubUtil = new PubUtil();


	/**
	 * Keyed by format attribute id and kept in insertion order.
	 */
	private static LinkedHashMap<Long, BformatAttr> stateFormatAttrMap = new LinkedHashMap<Long, BformatAttr>();

	/**
	 * FastDateFormat can be shared between threads, unlike SimpleDateFormat.
	 */
	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	private static DecimalFormat decimalFormat = new DecimalFormat("#.###");


	/**
	 * Returns null when there is no pub context, no root node, or a root with neither a child nor
	 * parent links, so callers must handle the case where no preference is built.
	 */
	private BuserPreference getUserPrefForValidation(Session session) throws Exception  {
		BpubContext pubContext = pubFacade.getPubContextByTypeCodeAndRepoId(new Long(101L), 
				masterDetailObject.getMasterRepository().getRepositoryId(), bsession, session);
		if (pubContext == null) return null;

		// retrieve the pub
		PubRepLinkrelNode rootNode = pubUtil.setupPubRepLinkrelNode(pubContext, bsession);

		if (rootNode == null) return null;

		if (rootNode.getChildNode() == null 
				&& (
						rootNode.getParentLinkNodeList() == null
						|| rootNode.getParentLinkNodeList().size() == 0 
						) 
				) {
			return null;
		}

		// create user preference object
		BuserPreference userPref = pubUtil.convertExportTemplateToUserPref(rootNode, false, null, null, false, bsession);

		if (userPref == null) return null;

		return userPref;
	}

	/**
	 * Deletes the stored preference only when one was built.
	 */
	private void removeTempUserPref() throws Exception {
		if (validationUserPref != null) {
			userPreferenceFacade.deleteUserPreference(validationUserPref.getUserPreferenceId(), bsession);
		}

	}


	/**
	 * The static map is shared by all validators and filled on first use. It is reloaded whenever
	 * it is empty, so an empty list from the facade means a lookup on every call.
	 */
	private static LinkedHashMap<Long, BformatAttr> getStateFormatAttrMap() {
		if (stateFormatAttrMap == null || stateFormatAttrMap.size() == 0) {
			if (stateFormatAttrMap == null) {
				stateFormatAttrMap = new LinkedHashMap<Long, BformatAttr>();
			}

			ArrayList<BformatAttr> stateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList();

			for (BformatAttr fa : stateFormatAttrList) {
				stateFormatAttrMap.put(fa.getFormatAttrId(), fa);
			}
		}

		return stateFormatAttrMap;

	}
	
	/**
	 * ID is an identity column, so it numbers rows as they are inserted and gives the ranges used
	 * by the status update. ITEM_ID is the primary key, so each item can have only one status row.
	 */
	private String constructCreateTempTableSQL(String tmpTableName) throws Exception {
		String identityStr = DataAccessHelper.getTableIdentitySQL();
		String sql = "CREATE TABLE " + tmpTableName + " (ID BIGINT "+ identityStr + " NOT NULL,";

		String itemCol = "ITEM_ID";
		String errCol = "HAS_ERROR_IND";
		

		sql += itemCol + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";

		// add has error column
		sql += ", " + errCol + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";

		
		sql += ", " + errCol + "_1 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_2 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_3 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_4 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_5 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";

		
		// add overall error column
		sql += ", " + ("OVERALL_ERROR_IND") + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + ("VALIDATION_LEVEL_IND") + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		
		
		sql += ", " + "IS_DUPLICATE" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		
		
		sql += ", PRIMARY KEY (" + itemCol + "))";

		return sql;
	}

	/**
	 * create a tmp table in database to store item validation statuses
	 * 
	 * @return
	 * @throws Exception
	 */
	private String createStatusTempTable(Long jobId) throws Exception {
		String tableName = null;
		
		PreparedStatement stmt = null;
		Connection conn = null;
		boolean connSupplied = false;
		try {
			// Attempt to use the connection from the existing session/thread
			conn = DataAccessHelper.getCurrentConnection();
			if (conn != null) {
				connSupplied = true;
			}
			else {
				conn = DataAccessManager.getPooledDBConnection();
			}

			// The table name depends only on the job id, so a rerun of the same job reuses the
			// name, for example Validation_TMP_42.
			tableName = "Validation_TMP_" + jobId;

			// Dropping first clears a table left behind by an earlier run. Any failure is ignored
			// because the table may not exist. Only PostgreSQL gets IF EXISTS.
			try {
				String ifExistsStr = "";

				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}

				stmt = conn.prepareStatement("DROP TABLE " + ifExistsStr + tableName);
				stmt.execute();
				stmt.close();
				conn.commit();
			}
			catch (Exception ex) {
				// table doesn't exist, OK
			}

			// create the table
			String sql = constructCreateTempTableSQL(tableName);

			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();

			// create index on ID
			String idxSuffix = "_";
			// The index name carries the job id, for example val_tmp_idx1_42, so indexes of
			// different jobs do not clash. A null job id uses the bulk-validation appendix
			// instead.
			if (jobId != null)
			{
				idxSuffix += jobId.intValue();
			}
			else
			{//perform bulk validation; use appendix string
				idxSuffix += getBulkValTableAppendix(conn);
			}

			String idxName = "val_tmp_idx1" + idxSuffix;
			
			// The index on id supports the range predicate in the status update.
			sql = "create index " + idxName + " on " + tableName + "(" + "id" + ")";
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();

		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (!connSupplied && conn != null) {
					conn.close();
				}
			}
			catch (Exception ex) {
			}
		}

		return tableName;

	}
	
	/**
	 * Does nothing when the item carries no insert statement. Otherwise each item's row is
	 * committed on the item's own connection as soon as it is inserted.
	 */
	private void insertStatusToTmpTable(CustomRepositoryItem item) throws Exception {
		if (item.getStatusTmpInsertSt() == null) return;

		try {

			// Bind order must match the placeholders of the item's insert statement. IS_DUPLICATE
			// is bound before VALIDATION_LEVEL_IND, the reverse of the order in which the columns
			// are created.
			int idx = 1;

			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getItemId());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd());

			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd1());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd2());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd3());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd4());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd5());

			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getOverallErrorInd());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getIsDuplicate());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getValidationLevelInd());

			item.getStatusTmpInsertSt().execute();

			item.getStatusTmpInsertConn().commit();
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Null is bound as INTEGER even though the columns are BIGINT.
	 */
	private void setStatementParam(PreparedStatement st, int colNum, Long obj) throws Exception{
		if (obj == null) {
			st.setNull(colNum, java.sql.Types.INTEGER);
		} else {
			st.setLong(colNum, obj);
		}
	}

	private void updateStatusFromTmpTable(Long userId) throws Exception {
		long x = System.currentTimeMillis();

		PreparedStatement st = null;
		ResultSet countRs = null;
		Connection conn = null;
		boolean connSupplied = false;

		if (statusTmpTableName == null) return;

		try {
			// Attempt to use the connection from the existing session/thread
			conn = DataAccessHelper.getCurrentConnection();
			if (conn != null) {
				connSupplied = true;
			}
			else {
				conn = DataAccessManager.getPooledDBConnection();
			}


			// get how many rows
			String countQuery = "select count(*) from " + statusTmpTableName;
			st = conn.prepareStatement(countQuery);
			countRs = st.executeQuery();
			countRs.next();
			int totalRow = countRs.getInt(1);
			countRs.close();
			st.close();


			// loop through the tmp table
			int blockSize = 2000;// it means each time, we update this many rows
			boolean done = false;
			int start = 0;
			int end = blockSize;

			// Must parse as an integer; a missing or non-numeric value fails the update before any
			// row is touched.
			int numRowsPerCommit = Integer.parseInt(env.getConfig("dsn.syncData.rows.per.plt.commit"));


			int numLoops = 0;

			// One timestamp is taken before the loop so that every updated item gets the same
			// LAST_UPDATE_DATETIME.
			Timestamp currentDate = new Timestamp(System.currentTimeMillis());

			// set up sql

			String sql = "UPDATE B_MASTER_REPOSITORY_ITEM set ";

			if (DataAccessHelper.isSQLServer) {
				// update B_MASTER_REPOSITORY_ITEM set
				// B_MASTER_REPOSITORY_ITEM.column_name = t.column_name
				// from B_MASTER_REPOSITORY_ITEM, tmpTable t where
				// B_MASTER_REPOSITORY_ITEM.ITEM_ID = t.ITEM_ID
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND") + "=t." + ("HAS_ERROR_IND") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_1") + "=t." + ("HAS_ERROR_IND_1") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_2") + "=t." + ("HAS_ERROR_IND_2") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_3") + "=t." + ("HAS_ERROR_IND_3") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_4") + "=t." + ("HAS_ERROR_IND_4") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_5") + "=t." + ("HAS_ERROR_IND_5") + ",";
				
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("OVERALL_ERROR_IND") + "=t." + ("OVERALL_ERROR_IND") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("VALIDATION_LEVEL_IND") + "=t." + ("VALIDATION_LEVEL_IND") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("IS_DUPLICATE") + "=t." + ("IS_DUPLICATE") + ","; 
				
									
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("LAST_UPDATE_BY") + "=" + userId + ","; 
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("LAST_UPDATE_DATETIME") + "=?" + ""; 

				sql += " from " + "B_MASTER_REPOSITORY_ITEM" + ", " + statusTmpTableName + " t"
						+ " where ";
			}
			else if (DataAccessHelper.isPostgreSQL)
			{
				//update B_MASTER_REPOSITORY_ITEM
				//set column1 = t.column1,
				//column2 = t.column2
				//from tmpTable t
				//where B_MASTER_REPOSITORY_ITEM.ITEM_ID = t.ITEM_ID;
				sql +=  ("HAS_ERROR_IND") + "=t." + ("HAS_ERROR_IND") + ",";
				sql +=  ("HAS_ERROR_IND_1") + "=t." + ("HAS_ERROR_IND_1") + ",";
				sql +=  ("HAS_ERROR_IND_2") + "=t." + ("HAS_ERROR_IND_2") + ",";
				sql +=  ("HAS_ERROR_IND_3") + "=t." + ("HAS_ERROR_IND_3") + ",";
				sql +=  ("HAS_ERROR_IND_4") + "=t." + ("HAS_ERROR_IND_4") + ",";
				sql +=  ("HAS_ERROR_IND_5") + "=t." + ("HAS_ERROR_IND_5") + ",";
				
				sql +=  ("OVERALL_ERROR_IND") + "=t." + ("OVERALL_ERROR_IND") + ",";
				sql +=  ("VALIDATION_LEVEL_IND") + "=t." + ("VALIDATION_LEVEL_IND") + ",";
				sql +=  ("IS_DUPLICATE") + "=t." + ("IS_DUPLICATE") + ",";
				
				sql +=  ("LAST_UPDATE_BY") + "=" + userId + ",";
				sql +=  ("LAST_UPDATE_DATETIME") + "=?";
				sql += " from " + statusTmpTableName + " t"
						+ " where ";
			}

			sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("ITEM_ID") + "=t." + ("ITEM_ID") +  " and (t.id>=? and t.id<?) ";



			st = conn.prepareStatement(sql);


			long z = System.currentTimeMillis();

			writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Inialized Update item status from temp table  in " + (z - x) + " ms.");

			// Each pass only queues one range in the batch. The batch runs and commits every
			// numRowsPerCommit passes, and the call after the loop sends whatever is left.
			while (!done) {
				long y = System.currentTimeMillis();

				numLoops++;

				// Parameter 1 is always LAST_UPDATE_DATETIME and 2 and 3 are the range bounds,
				// because both dialect branches put their placeholders in this order.
				st.setTimestamp(1, currentDate);
				st.setLong(2, start);
				st.setLong(3, end);
				st.addBatch();

				// execute the multi-row command
				if (numLoops >= numRowsPerCommit) {
					executeBatchWithRetry(st);
					conn.commit();
					numLoops = 0;
				}

				writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Update item status from temp table " + start + " - " + end + " in " + (System.currentTimeMillis() - y) + " ms.");


				// prepare next loop
				start = end;
				end = end + blockSize;

				// The test is strictly greater, so when totalRow is an exact multiple of blockSize
				// one extra range is still queued.
				if (start > totalRow) done = true;



			}


			// execute any remaining rows
			executeBatchWithRetry(st);
			conn.commit();

			writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Update item status executeBatch() in " + (System.currentTimeMillis() - z) + " ms.");

		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				if (countRs != null) {
					countRs.close();
				}
			}
			catch (Exception ex) {
			}

			try {
				if (st != null) {
					st.close();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (!connSupplied && conn != null) {
					conn.close();
				}
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * executeBatchWithRetry
	 * 
	 * @param st
	 * @throws Exception
	 */

	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		DBRetryInfo retry = new DBRetryInfo(logger);
		
		do {
			retry.clear();
			executeBatchWithRetry(st, retry);
			if (!retry.isLastRetry()) {
				// wait for a while, interval is computed by
				// executeBatchWithRetry()
				logger.info("Database deadlocked, retry executeBatch");

				Thread.sleep(retry.getInterval());
			}

		} while (!retry.isLastRetry());
		
	}

	/**
	 * DBRetryInfo classifies the exception and then it is rethrown to the caller unchanged.
	 */
	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry) throws Exception {
		try {
			st.executeBatch();
		}
		catch (Exception ex) {
			retry.isRetryNeeded(ex, "executeBatchWithRetry");

			logger.fine("ERROR: executeBatchWithRetry: exception: " + ex.getMessage());

			throw ex;
		}
	}
	
	
	private void deleteStatusTempTable() throws Exception {
		long x = System.currentTimeMillis();

		// Nothing to drop when no status table was created.
		if (statusTmpTableName == null) return;

		PreparedStatement stmt = null;
		Connection conn = null;
		boolean connSupplied = false;
		try {
			// Attempt to use the connection from the existing session/thread
			conn = DataAccessHelper.getCurrentConnection();
			if (conn != null) {
				connSupplied = true;
			}
			else {
				conn = DataAccessManager.getPooledDBConnection();
			}

			// A failed drop is ignored because the table may already be gone.
			try {
				String ifExistsStr = "";

				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}

				stmt = conn.prepareStatement("DROP TABLE " + ifExistsStr + statusTmpTableName);
				stmt.execute();
				conn.commit();
			}
			catch (Exception ex) {
				// table doesn't exist, OK
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (!connSupplied && conn != null) {
					conn.close();
				}
			}
			catch (Exception ex) {
			}
		}
		
		writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Delete Status TempTable in " + (System.currentTimeMillis() - x) + " ms.");
	}



	protected  class LogHolder {
		ArrayList<Long> times = new ArrayList<Long>();
		String id = "";
		Date startTime = null;
		Date endTime = null;

		public LogHolder() {
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public ArrayList<Long> getTimes() {
			return times;
		}

		/**
		 * Null durations are not stored but still move the time window. startTime is fixed on the
		 * first call and endTime moves on every call.
		 */
		public void setTimes(Long ms) {
			if (ms != null) {
				times.add(ms);
			}

			if (startTime == null) {
				startTime = Calendar.getInstance().getTime();
			}

			endTime = Calendar.getInstance().getTime();

		}

		public Date getStartTime() {
			return startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		/**
		 * min starts at Long.MAX_VALUE only when there are times, so an empty list reports 0
		 * rather than that value. With times 10, 20 and 40 the result is Average 23.333, Min 10,
		 * Max 40, Sum 70, Count 3.
		 */
		public String getTimeCounts() {

			long max = 0, min = times.isEmpty() ? 0 : Long.MAX_VALUE, sum = 0;
			long count = times.size();

			for (Long t : times) {
				sum += t;

				if (t > max) {
					max = t;
				}

				if (t < min) {
					min = t;
				}

			}

			// For an empty list this is a float 0/0, which gives NaN.
			float avgF = ((float) sum / (float) count);

			return "Average: " + decimalFormat.format(avgF) + ", Min: " + min + ", Max: " + max + ", Sum: " + sum + ", Count: " + count;
		}

		/**
		 * startTime and endTime are set only by setTimes, so it must be called at least once
		 * before this.
		 */
		public String getMessage() {

			String x = MessageHelper.formatMessage("{0} started at {1} and ended at {2} for total time of {3} ms.", id, loggerDF.format(startTime), loggerDF.format(endTime), String.valueOf(endTime.getTime() - startTime.getTime()));

			if (times == null || times.size() == 0 || times.size() == 1) {
				x = x + "";
			}

			x = x + "\r\n\t\t";
			x = x + getTimeCounts();

			return x;
		}

	}

}
