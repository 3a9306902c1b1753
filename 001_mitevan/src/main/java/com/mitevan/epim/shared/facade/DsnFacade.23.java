package com.mitevan.epim.shared.facade;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	// maximum number of entries in the primary key cache
	private static long PK_CACHE_SIZE = 5000000;
	/**
	 * Loads a delimited file into the tables of every ICD in icdOrderMap. Rows are validated,
	 * inserted by batches and committed in steps, and progress is recorded on the job.
	 */
	private void fillDataTables(
			final Bsession bsession, final Connection conn, final Session session,
			final BimportConfig importConfig, PreparedStatement st,
			final Long jobId, final PrintWriter logFileWriter, String importFileName,
			final OrderedHashMap<String, String> attrNamesMap, final ImportOptionsObj options,
			final HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, final HashMap<Long, ICDNodeObj> icdOrderMap)
			throws Exception {
		getLogger().log(Level.FINE, "Enter");
		String fullFileName = envMgr.getConfig("dsn.file.base.directory.copy") + "/" + importFileName;
		long totalRowsInserted = 0;
		BufferedReader bufferedReader = null;
		PreparedStatement stmt = null;
		PreparedStatement st3 = null;
		PreparedStatement siroStmt = null;
		PreparedStatement stSparseCols = null;
		try {
			File f = null;
			// The name is first opened as given. On any failure it is opened under the configured
			// copy directory instead, and f follows whichever path is tried last.
			try {
				f = new File(importFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(importFileName)), options.getEncodingOption()));
			}
			catch (Exception e) {
				f = new File(fullFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(fullFileName)), options.getEncodingOption()));
			}
			String msg = envMgr.getMessageByLocale("catalog.batch.read", bsession);
			writeLog(logFileWriter, "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));
			final String syncInResultAction = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");
			final String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
			final String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
			long fileLength = 0;
			if (f != null) {
				fileLength = f.length();
			}
			// TOTAL_ITEMS is set to the file size in bytes, not a row count. It is committed at
			// once, so the new status is visible before any row is read.
			stmt = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + ", STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=" + jobId.intValue());
			stmt.execute();
			conn.commit();
			stmt.close();
			// prepare  for siro statement.
			final String siroSql  = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (" + DataAccessHelper.getDateSQL() + ",?," + jobId + ",'" + syncInResultAction + "','" + syncInResultOkStatus + "',?,?)";
			siroStmt = conn.prepareStatement(siroSql);
			final HashMap<String, ArrayList<String>> priKeyMap = new HashMap<String, ArrayList<String>>();
			final HashMap<String, ArrayList<String>> nonPriKeyMap = new HashMap<String, ArrayList<String>>();
			// The key maps stay empty unless one of these checks is on.
			if (options.getShouldCheckForNonPriKeyErrorValues() || options.getShouldCheckColumnDataType()) {
				syncInConfigConstructKeyMaps(importConfig, bsession, priKeyMap, nonPriKeyMap);
			}
			HashMap<String, BformatAttr> columnMap = new HashMap<String, BformatAttr>();
			columnMap = constructColumnMap(importConfig, columnMap);
			final CsvReader csvReader = new CsvReader(bufferedReader);
			final char fieldDelimeter = getFieldDelimeter(importConfig.getBfileDefinition());
			final char textQualifier = getTextQualifier(importConfig.getBfileDefinition());
			csvReader.setTextQualifier(textQualifier);
			csvReader.setDelimiter(fieldDelimeter);
			csvReader.readHeaders();
			// create siro entry for headers row
			boolean doInit = true;
			// The header is recorded as line 1 and is the only call made with doInit true.
			EPIMUtility.addSyncInResultEntry(conn, jobId, 1l, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, csvReader.getRawRecord(), null, null, null, doInit); 
			doInit = false;
			int numColumnsInHeader;
			final HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
			final HashMap<String, Long> colNamePositionMap = new HashMap<String, Long>();
			//populate the header columns to position maps
			setHeaderMaps(csvReader, colPositionNameMap, colNamePositionMap);
			numColumnsInHeader = colPositionNameMap.size();
			options.setColPositionToFNameMap(colPositionNameMap);
			// Below shouldScan... flags are used in setStatementParameters to scan rows for invalid data
			boolean shouldScan = false;
			final boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
			final boolean shouldScanXmlInvalidChars  = options.getShouldScanXmlInvalidChars();
			if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
				shouldScan = true;
			}
	        HashMap<Long, String> previousRowValues = null;
	        Cache<String, String> pkCache = null;
	        // One bounded cache is shared by every row and every ICD of this file. Beyond 5000000
	        // entries, Caffeine evicts older ones.
	        pkCache = Caffeine.newBuilder().maximumSize(PK_CACHE_SIZE).initialCapacity(1000).build();

	        int numIcds = icdOrderMap.size();
	        ICDNodeObj[] icdNodeObjArray = new ICDNodeObj[numIcds];
	        TableColumnInfo[] tciArray = new TableColumnInfo[numIcds];
	        ArrayList<HashMap<Long, Long>> priKeySourceColMapList = new ArrayList<HashMap<Long, Long>> ();
	        ArrayList<HashMap<String, ColumnData>> columnDataMapList = new ArrayList<HashMap<String, ColumnData>> ();
	        fillDataSetup(icdOrderMap, importConfigUpdatesTableMap, 
	        		colNamePositionMap, icdNodeObjArray, tciArray, priKeySourceColMapList, columnDataMapList, columnMap);
	        HashMap<String, String> autoSequenceMap = constructAutoSeqMap(icdNodeObjArray, bsession);

			int numRowsPerCommit;
			long accumulatedProcessedSize = 0;
			// read first record before we even iterate.
			boolean recordExists = csvReader.readRecord();
			if (recordExists) { 
				boolean doAnyDataChecking = false;
				if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckForNonPriKeyErrorValues()) {
					doAnyDataChecking = true;
				}
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
				long rowsInserted = 0;
				long rowsProcessed = 0;
				long siroRowsInserted = 0;
				accumulatedProcessedSize += csvReader.getRawRecord().length();
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				// Read only when a data row exists. A missing or non-numeric setting throws
				// NumberFormatException.
				numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				while (recordExists) {
					rowsInserted++;
					// Progress is counted in bytes of the raw record text so it can be compared
					// with TOTAL_ITEMS, which holds the file length in bytes.
					accumulatedProcessedSize += csvReader.getRawRecord().getBytes().length;
		   			// Every numRowsPerCommit rows the progress is written and committed.
		   			// rowsProcessed grows only in these steps, so with 100 rows per commit it is
		   			// still 200 while row 250 is checked.
		   			if (rowsInserted == numRowsPerCommit) {
		   				rowsProcessed += rowsInserted;
		   				rowsInserted = 0;
		   				done = JobsFacade.getInstance().checkAbortStatus(jobId);
		   				st3.setLong(1, accumulatedProcessedSize);
		   				st3.setLong(2, jobId);
		   				st3.execute();
		   				conn.commit();
		   			}
		   			HashMap<Long, String> rowValues = getCsvRowValues(csvReader, numColumnsInHeader, options);
		   			boolean insertRow = true;
		   			if (insertRow) {
							if (doAnyDataChecking) {
								// A rejected row skips every ICD insert. It still becomes
								// previousRowValues for the next row.
								insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, previousRowValues,
							          colPositionNameMap, attrNamesMap, priKeyMap, nonPriKeyMap, conn, jobId, totalRowsInserted, rowsProcessed,logFileWriter,
							          csvReader.getRawRecord(),
							          doInit, columnMap , importConfig, bsession, session, autoSequenceMap);
							}
		   			}
		   			if (insertRow) {
		   				// The arrays filled by fillDataSetup are indexed by order - 1.
		   				for (int order = 1; order <= numIcds; order++) {
					   	    	ICDNodeObj icdNodeObj = icdNodeObjArray[order-1];
					   	    	Long icdId = icdNodeObj.getIcd().getImportConfigDetailId();
					   	    	TableColumnInfo tci = tciArray[order-1];
					   			st = tci.getInsertStatement();
					   			stSparseCols = tci.getInsertStatementSparseCols();
					   			HashMap<String, Long> pMap = getParentRecordNums(icdNodeObj, importConfigUpdatesTableMap);
					   			HashMap<String, ColumnData> columnDataMap = columnDataMapList.get(order - 1);
					   			HashMap<Long, Long> priKeySourceColMap = priKeySourceColMapList.get(order - 1);
						        try {
						        	insertRow = setStatementParameters(totalRowsInserted, pMap, icdId, tci, rowValues, shouldScan, shouldScanHtmlControlChars , shouldScanXmlInvalidChars, autoSequenceMap, colNamePositionMap, order - 1, pkCache, columnDataMap, priKeySourceColMap, options, columnMap);
									if (insertRow) {
										st.addBatch();
										tci.incrementRowsInserted();
										// totalRowsInserted grows once per table row batched, not
										// once per file line. It is read before the increment by
										// setStatementParameters, and after it as the sparse row
										// number and as the LINE_NUM of the B_SYNC_IN_RESULT
										// entry. With several ICDs it therefore runs ahead of the
										// file line count.
										totalRowsInserted++;
										// Each overflow statement gets one batch entry for every
										// entry on the main statement, and they are always
										// executed together, so their batches stay the same
										// length.
										addBatchOverflowStatements(tci);
										if (options.getIsSparseImport()) {
											stSparseCols.setLong(1, totalRowsInserted);
											stSparseCols.setString(2, options.getSparseColNameList());
											stSparseCols.addBatch();
										}
										// Each table flushes its own batch once its count reaches
										// 150 times the commit interval, e.g. 15000 rows for an
										// interval of 100. Its counter is then reset to zero.
										if (tci.getRowsInserted() >= numRowsPerCommit * 150) {
											st.executeBatch();
											executeBatchOverflowStatements(tci);
											if (options.getIsSparseImport()) {
												stSparseCols.executeBatch();
											}
											conn.commit();
											tci.setRowsInserted(0L);
										}
									}
						        } catch (SQLException sqle) {
						       		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1" , bsession) + totalRowsInserted);
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2" , bsession) + sqle.getMessage());
						      	} // try catch
					        	msg = "";
					        	// insert a siro row when business keys are validated or there is more than one repository
					        	if (importConfig != null) {
									// One result entry is batched per ICD, not per row, and this
									// happens whether or not that ICD's insert was accepted. It is
									// flushed at 200 times the commit interval, e.g. 20000 for
									// 100.
									if ((options.getShouldValidateBusinessKeysData()) || (getNumImportConfigRepos(importConfig) > 1)) {
										siroStmt.setLong(1, totalRowsInserted);
										siroStmt.setString(2, msg);
										siroStmt.setString(3, csvReader.getRawRecord());
										siroStmt.addBatch();
										siroRowsInserted++;
										if (siroRowsInserted >= numRowsPerCommit * 200) {
											siroStmt.executeBatch();
											conn.commit();
											siroRowsInserted = 0;
										}										
									}
								}
					        	doInit = false;
				   			} // for each icd node
		   			} 
					recordExists = csvReader.readRecord();
					previousRowValues = rowValues;
				} // while recordExists
			} // if recordExists
			// send the batches for the remaining rows in all tables
		    for (int order = 1; order <= numIcds; order++) {
		    	TableColumnInfo tci = tciArray[order - 1];
		    	st = tci.getInsertStatement();
		    	st.executeBatch();
		    	executeBatchOverflowStatements(tci);
				if (options.getIsSparseImport()) {
					stSparseCols = tci.getInsertStatementSparseCols();
					stSparseCols.executeBatch();
				}
		 	}
	    	// A single commit covers the remaining table batches and the result entries.
	    	siroStmt.executeBatch();
	    	conn.commit();		
		    bufferedReader.close();
		} catch (Exception e) {
				throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (siroStmt != null) {
				try {
					siroStmt.close();
				} catch (Exception ex) {
					/*ignore*/
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ex) {
					/* ignore */
				}
			}
		}
		writeLog(logFileWriter, MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.batch.read.done" , bsession), Calendar.getInstance().getTime()) + "\n");
		getLogger().log(Level.FINE, "Exit"); 
	}


	/**
	 * A null or empty overflow list does nothing.
	 */
	private void addBatchOverflowStatements(final TableColumnInfo tci) throws Exception {
		if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
			// iterate over each overflow statement and add batch parameters
			Iterator<TableColumnInfo> iter2 = tci.getOverflowTciList().iterator();
			while (iter2.hasNext()) {
				TableColumnInfo aTci = iter2.next();
				PreparedStatement st2 = aTci.getInsertStatement();
				st2.addBatch();
			}
		} 	
	}

	private void executeBatchOverflowStatements(final TableColumnInfo tci) throws Exception {
		if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
			// iterate over each overflow statement and execute its batch
			Iterator<TableColumnInfo> iter2 = tci.getOverflowTciList().iterator();
			while (iter2.hasNext()) {
				TableColumnInfo aTci = iter2.next();
				PreparedStatement st2 = aTci.getInsertStatement();
				st2.executeBatch();
			}
		} 		
	}

	/**
	 * Returns true only when B_SNAPSHOT_<repositoryId> has no rows, e.g. B_SNAPSHOT_42 for id 42.
	 * A null id throws NullPointerException.
	 */
	private boolean determineIfEmpty(final Long repositoryId, final Connection conn) throws Exception {
		boolean retVal=false;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			getLogger().log(Level.FINE, "Enter"); 
			final String sql = "select count(*) from B_SNAPSHOT_" + repositoryId.longValue();
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			if (rs.next()) {
				long count = rs.getLong(1);
				if (count == 0) {
					retVal = true;
				}
			}
			getLogger().log(Level.FINE, "Exit"); 
			return retVal;
		} catch (Exception e) {
			throw e;
		} finally {
			try {if (rs != null) { rs.close(); }	} catch (Exception e) { /*ignore*/ }
			try {if (st != null) { st.close(); }	} catch (Exception e) { /*ignore*/ }
		}
	}

	
}
