package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Static fields are shared by all instances. bsession is passed to message lookup and column sql,
 * and logFileWriter receives the sync-in log.
 */
public class CatalogSyncInEngine {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected Bsession bsession;
	protected PrintWriter logFileWriter = null;


	/**
	 * Runs the update statement over consecutive id ranges of blockSize rows,
	 * recording the start of the current range in lastIdMap under key "1".
	 */
	private void doChunks(int blockSize, int startIdVal,
			PreparedStatement updateSt, PreparedStatement repeatSt, Connection conn,
			HashMap<String,Long> lastIdMap, int numParams) throws Exception {

		ResultSet rs = null;
		long idVal = startIdVal;
		try {

			boolean done = false;
			rs=null;

			while (!done) {
				// Recorded before the update runs, so after a failure the caller restarts at the
				// start of the range that failed.
				lastIdMap.put("1", (new Long(idVal)));

				updateSt.setLong(1, idVal);
				updateSt.setLong(2, (idVal + blockSize));
				// The update sql carries the id range twice, for tableB and tableA, and both get
				// the same bounds.
				if (numParams > 2) {
					updateSt.setLong(3, idVal);
					updateSt.setLong(4, (idVal + blockSize));
				}
				updateSt.execute();
				// Committing each range keeps finished ranges when a later range fails and the
				// caller retries from lastIdMap.
				conn.commit();

				// Finds the smallest id at or after the range end, so runs of missing ids are
				// jumped over instead of walked in steps of blockSize.
				repeatSt.setLong(1, (idVal + blockSize));
				rs = repeatSt.executeQuery();

				if (rs.next()) {
					// MIN over no rows yields SQL NULL, which getInt reads as 0, ending the loop;
					// an id of 0 also ends it.
					idVal = rs.getInt(1);
					if (idVal == 0) {
						done = true;
					}
					rs.close();
					continue;
				} else {
					done = true;
				}

			}  // while !done

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs!=null) { try {rs.close();} catch (Exception e) {}}
		}

	}

	/**
	 * Runs the given update sql in id chunks; on failure the block size is reduced,
	 * and failing rows are recorded in the sync-in results.
	 */
	private void syncImportConfigLoadBatchTableInChunks(Long jobId, BimportConfigDetail icd, String tableName, String sql,
			Connection conn, ImportOptionsObj importOptions) throws Exception {

		PreparedStatement selectSt=null, updateSt=null, repeatSt = null;
		ResultSet rs=null, selectRs=null;

		// Full block size, restored after every row-level failure.
		final int BIG_SIZE = 20000;
		int blockSize = BIG_SIZE;

		int startId = 0;
		boolean dataTrunc = false;
		HashMap<Long, String> colPosToFnameMap = null;
		String errorWithoutImportStatus = env.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");

		try {

			int PARAM_1 = 1;
			int PARAM_2 = 2;
			int PARAM_3 = 3;
			int PARAM_4 = 4;

			// we need to add (id >? and id <= ?) statement to sql

			sql = sql.replace("group by"," and (tableB.id>? and tableB.id<=?) group by");
			sql += " and (tableA.id>? and tableA.id<=?)";

			String withNoLock = "";
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}
			String repeatSql = "Select MIN(id) FROM " + tableName + " " +withNoLock + " WHERE id >= ?";
			repeatSt = conn.prepareStatement(repeatSql);
			updateSt = conn.prepareStatement(sql);

			// The sql must contain "select id" or "select tableA.id"; otherwise indexOf gives -1
			// and substring throws. The substring is used to reread the F_ values of a failing
			// row.
			int selectPos = sql.indexOf("select id");
			if (selectPos < 0) {
				selectPos = sql.indexOf("select tableA.id");
			}
			String selectSubstr = sql.substring(selectPos);
			boolean done = false;
			int idVal = startId;
			HashMap<String,Long> lastIdMap = new HashMap<String,Long>();
			while (!done) {
				try {
					doChunks(blockSize, startId, updateSt, repeatSt, conn, lastIdMap, PARAM_4);

					done = true;

				} catch (Exception sqlE) {
					logger.log(Level.SEVERE, "Exception: syncImportConfigLoadBatchTableInChunks: "
							+ sql + "  msg: " + sqlE.getMessage());
					if (dataTrunctionError(sqlE)) {
						dataTrunc = true;
					}
					Long lastId = lastIdMap.get("1");

					// Shrinking goes 20000, 2000, 200, 20. At 20 this test fails, and the failing
					// chunk is walked one id at a time from the start recorded in lastIdMap.
					if (blockSize > 100) {
						blockSize = blockSize / 10;
						startId = lastId.intValue();
						continue;
					}

					//Record error in the result file.
					if (colPosToFnameMap == null) {
						colPosToFnameMap = syncImportConfigConstructColPosMap(icd, importOptions.getColPositionToFNameMap());
					}

					boolean keepGoing = true;
					int i = lastId.intValue();
					// Stops only at the first row whose update fails; the rows before it are
					// committed one by one.
					while (keepGoing) {
						// Each pass binds the range (i, i+1], so it updates only id i+1, which is
						// why that row is reported as i+1. Parameters 3 and 4 are not rebound here
						// and keep the tableA range last bound inside doChunks.
						updateSt.setInt(PARAM_1, i);
						//Make blocksize of 1 the same as point-of-failure logic.
						updateSt.setInt(PARAM_2, i+1);

						try {
							updateSt.execute();
							conn.commit();
							i++;
						} catch (Exception sqlE2) {
							keepGoing = false;
							logger.log(Level.SEVERE, "Exception: syncImportConfigLoadBatchTableInChunks: "
									+ sql + "  msg: " + sqlE2.getMessage());
							String msg = "Row " + (i+1) + ": " + env.getMessageByLocale("jobs.facade.error.syncIn.replacementRepoLoad", bsession);
							writeLog(logFileWriter, msg);

							HashMap<String, String> resultValues = new HashMap<String, String>();
							// A statement is prepared for each failing row and closed after
							// reading it; only parameters 1 and 2 are bound.
							selectSt = conn.prepareStatement(selectSubstr);
							selectSt.setInt(PARAM_1, i);
							selectSt.setInt(PARAM_2, i+1);
							selectRs =  selectSt.executeQuery();
							if (selectRs.next()) {
								Iterator<BimportConfigColumn> icdColIter = icd.getBimportConfigColumns().iterator();
								while (icdColIter.hasNext()) {
									BimportConfigColumn icc = icdColIter.next();
									String fName = "F_" + icc.getBformatAttr().getFormatAttrId();
									String value = selectRs.getString(fName);
									resultValues.put(fName, value);
								}
							}
							selectRs.close();
							selectSt.close();
							String sourceString = composeSourceString(jobId, resultValues, null, colPosToFnameMap, icd);
							// Marks the options so that an export of the error rows is produced.
							importOptions.setShouldProduceExportOfErrors(true);
							EPIMUtility.addSyncInResultEntry(conn, jobId, (i+1), errorWithoutImportStatus, null,
									null, null, null, errorWithoutImportStatus, msg , sourceString, getRepoName(icd), null, null, false);
							conn.commit();


						}

					}	// end keepGoing loop
					//continue after the failed row with the full block size.
					idVal = (i+1);
					// Ranges exclude their lower bound, so restarting at i+1 skips the failed row.
					// For example, a failure at id 57 resumes with (57, 20057].
					startId = idVal;
					blockSize = BIG_SIZE;
				}
			}  // while !done
			conn.commit();
			repeatSt.close();
			updateSt.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception: syncImportConfigLoadBatchTableInChunks: "
					+ sql + "  msg: " + e.getMessage());
			throw e;
		} finally {
			// Runs in finally, so sizes are logged even when the method rethrows, and before the
			// statements below are closed.
			if (dataTrunc) {
				Bprofile profile = icd.getBmasterRepository().getBprofile();
				logColumnSizes( tableName,conn,  profile, icd, logFileWriter);
			}
			if (rs!=null) { try {rs.close();} catch (Exception e) {}}
			if (selectRs!=null) { try {selectRs.close();} catch (Exception e) {}}
			if (selectSt!=null) { try {selectSt.close();} catch (Exception e) {}}
			if (updateSt!=null) { try {updateSt.close();} catch (Exception e) {} }
			if (repeatSt!=null) { try {repeatSt.close();} catch (Exception e) {} }
		}
	}

	/**
	 * Tells whether the exception reports a data truncation.
	 */

	private boolean dataTrunctionError(Exception e) {
		boolean retValue = false;
		String msg = "";
		if (e != null) {
			msg = e.getMessage();
			// Case-sensitive prefix test on the message; a null exception or message counts as no
			// truncation.
			if (msg != null && msg.startsWith("Data trunc")) {
				retValue = true;
			}
		}

		return retValue;
	}

	/**
	 * Logs the attributes whose data is larger than the profile allows.
	 */

	private void logColumnSizes(String tableName, Connection conn, Bprofile profile, BimportConfigDetail icd,
			PrintWriter logFileWriter) throws Exception {

		PreparedStatement st=null;
		ResultSet rs = null;

		try {
			// If this table already exists, create fails and no report is written, since every
			// exception in this method is swallowed.
			String resultsTableName = tableName + "_colSIZES";
			String sql = "create table " + resultsTableName + " " +
					"(columnName varchar(100), columnLargestValueInData int, columnMaxLength int)";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();
			conn.commit();

			CallableStatement cs = conn.prepareCall("{call epim_contents_replacement_colsize(?,?)}");
			int profileId = profile.getProfileId().intValue();
			cs.setString(1, tableName);
			cs.setString(2, resultsTableName);
			cs.execute();
			cs.close();
			conn.commit();

			HashMap<String, String> nameToSourceColName = new HashMap<String, String>();
			if (icd.getBimportConfigColumns() != null) {
				Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
				while (iter.hasNext()) {
					BimportConfigColumn icc = iter.next();
					if (icc.getBformatAttr() != null) {
						nameToSourceColName.put(icc.getBformatAttr().getName(), icc.getSourceColumnName());
					}
				}
			}

			// Returns only attributes whose largest value exceeds the profile size, or the
			// precision when the size is 0 or less. The SQL Server form matches columns named
			// R0_F_<id> exactly; the PostgreSQL form below matches F_<id> ignoring case.
			sql = "SELECT a1.name, a1.profileColumnLength, a1.ATTRIBUTE_PRECISION, a1.attribute_scale, rt.columnname, rt.columnLargestValueInData from " +
					"(select fa.name," +
					"'R0_F_' + cast(fa.FORMAT_ATTR_ID as varchar) as modName, " +
					"fa.ATTRIBUTE_SIZE as profileColumnLength, " +
					"fa.ATTRIBUTE_PRECISION, " +
					"fa.attribute_scale " +
					"from B_FORMAT_ATTR fa " +
					"where profile_id=" + profileId + ") "+
					" a1, " + resultsTableName + " rt where rt.columnname = a1.modName " +
					"and ( (profileColumnLength > 0 and (rt.columnLargestValueInData > a1.profileColumnLength)) " +
					"      or " +
					"     (profileColumnLength <=0 and (rt.columnLargestValueInData > a1.ATTRIBUTE_PRECISION)" +
					"))";

			if (DataAccessHelper.isPostgreSQL) {
				sql = "SELECT a1.name, a1.profileColumnLength, a1.ATTRIBUTE_PRECISION, a1.attribute_scale, rt.columnname, rt.columnLargestValueInData from " +
						"(select fa.name," +
						"'F_' || cast(fa.FORMAT_ATTR_ID as varchar) as modName, " +
						"fa.ATTRIBUTE_SIZE as profileColumnLength, " +
						"fa.ATTRIBUTE_PRECISION, " +
						"fa.attribute_scale " +
						"from B_FORMAT_ATTR fa " +
						"where profile_id=" + profileId + ") "+
						" a1, " + resultsTableName + " rt where rt.columnname ilike a1.modName " +
						"and ( (profileColumnLength > 0 and (rt.columnLargestValueInData > a1.profileColumnLength)) " +
						"      or " +
						"     (profileColumnLength <=0 and (rt.columnLargestValueInData > a1.ATTRIBUTE_PRECISION)" +
				"))";

			}
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			writeLog(logFileWriter, "\n" + "\n" + "Data Truncation Attribute(s): ");
			while (rs.next()) {
				String cname = rs.getString(1);
				int clength = rs.getInt(2);
				int cprecis = rs.getInt(3);
				int cscale = rs.getInt(4);
				rs.getString(5);
				int maxLen = rs.getInt(6);

				String sourceColName = nameToSourceColName.get(cname);
				if (clength > 0) {
					writeLog(logFileWriter, "\n" + "   AttrName: "+ cname + "  ProfileColLength: " +
							clength +  " MappedColName: " + sourceColName + " LargestDataValue: " + maxLen);
				} else {
					// Attributes without a size are logged only when both precision and scale are
					// positive.
					if (cprecis > 0 && cscale > 0) {
						writeLog(logFileWriter, "\n" + "   AttrName: "+ cname + " ProfileAttrPrecision: " +
								cprecis + "  ProfileAttrScale: " + cscale +  " MappedColName: " + sourceColName
								+ " LargestDataValue: " +  maxLen);
					}
				}
			}
			writeLog(logFileWriter, "\n");
			rs.close();
			st.close();

			try {
				DataAccessHelper.dropTable(resultsTableName);
			} catch (Exception e) {}


		} catch (Exception e) {
			// column size reporting is best effort
		} finally {
			if (rs!=null) { try {rs.close();} catch (Exception e) {}}
			if (st!=null) { try {st.close();} catch (Exception e) {}}
		}
	}

	/**
	 * Returns the name of the detail's master repository, or an empty string.
	 */

	private String getRepoName(BimportConfigDetail icd) {
		String retValue="";
		if (icd != null) {
			if (icd.getBmasterRepository() != null) {
				retValue = icd.getBmasterRepository().getName();
			}
		}
		return retValue;
	}

	/**
	 * Maps the column positions of the given map to the F_ column names of the matching import columns.
	 */
	private static HashMap<Long,String> syncImportConfigConstructColPosMap(BimportConfigDetail icd,
			HashMap<Long, String> givenMap) throws Exception {

		HashMap<Long,String> returnMap = new HashMap<Long, String>();

		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
		while (iter.hasNext()) {
			BimportConfigColumn icc = iter.next();
			String sourceColName = icc.getSourceColumnName();
			String fName = "F_" + icc.getBformatAttr().getFormatAttrId();
			boolean done = false;
			// givenMap is a HashMap, so when several positions carry the same source name, which
			// one is taken is unspecified. A null name in givenMap throws. Import columns with no
			// match are left out.
			Iterator<Long> mapIter = givenMap.keySet().iterator();
			while (!done && mapIter.hasNext()) {
				Long colPos = mapIter.next();
				String mapColName = givenMap.get(colPos);
				if (mapColName.equalsIgnoreCase(sourceColName)) {
					done = true;
					returnMap.put(colPos, fName);
				}
			}
		}

		return returnMap;

	}

	/**
	 * String DDL for attributes of a repository
	 */
	private String composeTableCols(String selectAttrs,  BimportConfig ic, BimportConfigDetail icd,
			StringBuffer newSelectAttrs) throws Exception {

		// Without replacement each comma gets the varchar-max type before it. For example,
		// "F_1,F_2" becomes "F_1<type>, F_2": the last column gets no type, and newSelectAttrs is
		// left untouched.
		String allTableCols = selectAttrs.replaceAll(",", DataAccessHelper.getVarcharMaxSQL() + ", ");
		if (ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd() == 1 ) {
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			allTableCols = "";
			Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
			while (colIter.hasNext()) {
				BimportConfigColumn icc = colIter.next();
				BformatAttr col = icc.getBformatAttr();
				String colSql = repositoryFacade.constructColumnSql(col, maxCharSize, bsession);
				if (allTableCols != null && allTableCols.length() > 1) {
					allTableCols += ", ";
					newSelectAttrs.append(", ");
				}
				allTableCols += colSql;
				newSelectAttrs.append("F_" + col.getFormatAttrId().longValue());
			}

			// In replacement mode both lists end with ", ", so the caller must append at least one
			// more column.
			if (allTableCols != null && allTableCols.length() > 1) {
				allTableCols += ", ";
				newSelectAttrs.append(", ");
			}

			return allTableCols;
		} else {
			return allTableCols;
		}

	}

	/**
	 * Wraps the F_ columns of the select list in conversion functions (and casts on PostgreSQL)
	 * according to their data type.
	 */
	private static String syncImportConfigAddConvertXml(String prefix,
			String selectAsAttrs, BimportConfig ic, BimportConfigDetail icd) throws Exception {

		String retStr = selectAsAttrs;

		// Functions are qualified with dbo. only outside PostgreSQL.
		String dboStr = "dbo.";
		if (DataAccessHelper.isPostgreSQL){
			dboStr = "";
		}

		if (ic != null && ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd() == 1 ) {

			Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
			while (colIter.hasNext()) {
				BimportConfigColumn icc = colIter.next();
				BformatAttr col = icc.getBformatAttr();
				String fName = "F_" + col.getFormatAttrId();
				// CHAR is tested first, so a type containing CHAR never gets the empty-to-null
				// conversion. DATE, TIME and INT match as substrings; BOOLEAN, DECIMAL and
				// CURRENCY must match exactly.
				if (col.getDataType().toUpperCase().contains("CHAR")) {
					retStr=retStr.replace(fName,dboStr + "epim_convert_xml_special_chars(" + prefix + fName + ") as " + fName);
				}else if(col.getDataType().toUpperCase().contains("DATE")  || col.getDataType().toUpperCase().contains("TIME")
						|| col.getDataType().toUpperCase().contains("INT") || 	col.getDataType().toUpperCase().equals("BOOLEAN")
						|| col.getDataType().toUpperCase().equals("DECIMAL") || col.getDataType().toUpperCase().equals("CURRENCY")) {

					// empty strings are converted to null
					String temp= dboStr + "epim_convert_empty_str_to_null(" + prefix + fName + ")";
					// Sequence-generated fields use the auto-sequence converter in place of the
					// empty-to-null one.
					if (EPIMUtility.isSeqGenFormatAttr(col)) {
						temp = dboStr + "epim_convert_auto_seq_null(" + prefix + fName + ")";
					}

					// Only PostgreSQL gets explicit casts; on SQL Server the converted value is
					// used as returned.
					if (DataAccessHelper.isPostgreSQL) {
						if(col.getDataType().toUpperCase().contains("DATE")  || col.getDataType().toUpperCase().contains("TIME")) {
							temp = "cast(" + temp + " as timestamp)";
						} else if(col.getDataType().toUpperCase().contains("INT")){
							temp = "cast(" + temp + " as int)";
						} else if(col.getDataType().toUpperCase().equals("BOOLEAN")){
							temp = "cast(" + temp + " as boolean)";
						} else if(col.getDataType().toUpperCase().equals("DECIMAL") || col.getDataType().toUpperCase().equals("CURRENCY")){
							temp = "cast(" + temp + " as decimal)";
						}
					}
					temp += " as " + fName;
					retStr=retStr.replace(fName, temp);

				} else if (EPIMUtility.isSeqGenFormatAttr(col)) {
					String temp = dboStr + "epim_convert_auto_seq_null(" + prefix + fName + ")";
					if (DataAccessHelper.isPostgreSQL) {
						if(col.getDataType().toUpperCase().contains("INT")) {
							temp = "cast(" + temp + " as int) as " + fName;
						}
					}
					retStr=retStr.replace(fName, temp);
				}
			}
			return retStr;
		} else {
			return retStr;
		}
	}

	/**
	 * Creates the id index and, where possible, the primary key index on the new table.
	 */
	private static void createIndexes(Connection conn, BimportConfig ic, BimportConfigDetail icd, String newTableName)
			throws Exception {

		PreparedStatement st=null;
		try {
			// The id index must succeed; its failure is rethrown.
			String sql = "create index " + newTableName + "_IF1 on " +  newTableName + " ( id )";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();

			//PK index; a failure here is ignored
			try {
				String pkIdx = composePkIndex(ic, icd, newTableName);
				st = conn.prepareStatement(pkIdx);
				st.execute();
				st.close();
			} catch (Exception e) {
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (st!=null) { try {st.close();} catch (Exception e) {}}
		}

	}

	/**
	 * Tells whether any import column is marked as an alternate primary key.
	 */
	private static boolean alternatePkeysUsed(BimportConfigDetail icd) throws Exception {
		boolean retVal = false;
		boolean done = false;
		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
		// The loop ends after the first column with a positive alternate key flag. The & evaluates
		// both sides, which changes nothing here.
		while (iter.hasNext() & !done) {
			BimportConfigColumn icc = iter.next();
			if (icc.getAlternatePkeyInd() != null && icc.getAlternatePkeyInd() > 0) {
				done = true;
				retVal = true;
			}
		}

		return retVal;

	}




}
