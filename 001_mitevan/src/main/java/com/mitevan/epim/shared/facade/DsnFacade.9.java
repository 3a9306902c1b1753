package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import org.hibernate.Session;

/**
 * Facade that loads rows of a spreadsheet file into the import-config data tables and records each
 * accepted source line in B_SYNC_IN_RESULT.
 */
public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Upper bound on entries in the per-run primary-key cache; past this size Caffeine evicts
	 * entries, so lookups only see the keys it still holds.
	 */
	private static long PK_CACHE_SIZE = 5000000;

	/**
	 * Reads a legacy .xls sheet through jxl row by row and batches one insert per table in
	 * icdOrderMap order. Progress and commits happen every numRowsPerCommit rows. The st argument
	 * is reassigned to each table's own insert statement.
	 */
	private void fillDataTablesFromImportConfigExcel(String fullFileName, BfileDefinition fileDef, BimportConfig importConfig,
			OrderedHashMap<String, String> attrNamesMap, PrintWriter logFileWriter, Long jobId, PreparedStatement st, Connection conn,
			ImportOptionsObj importOptions, HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, 
			HashMap<Long, ICDNodeObj> icdOrderMap, Bsession bsession, Session session) throws Exception{
		getLogger().log(Level.FINE,"Enter");
		File file = new File(fullFileName);
		int startRow = 0;
		long siroRowsInserted = 0;
		boolean isInvalid = false;
		long totalRowsInserted = 0;

		PreparedStatement st3 = null;
		PreparedStatement siroStmt = null;

		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");

		SimpleDateFormat dateFormatter = new SimpleDateFormat(envMgr.getConfig("epim.external.date.format"));
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(envMgr.getConfig("epim.external.timestamp.format"));
		
		try{

		    // Dates are formatted in GMT so the rendered value does not shift with the server's
		    // time zone.
		    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		    dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

			Workbook w = Workbook.getWorkbook(file);
			Sheet s = w.getSheet(importOptions.getWorksheet());

			if (fileDefHasInvalidStartRowStopRow(fileDef)) {
				writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
				isInvalid = true;
			} else {
				if (fileDef.getStartRow() != null) {
					// The configured start row is 1-based and jxl rows are 0-based; a start row of
					// 3 becomes index 2.
					startRow = fileDef.getStartRow().intValue() - 1;
				} else if (fileDef.getBeginRowMarker() != null) {
					//look for the record there is a defined keyword using beginRowMarker
					for (int row = 0; row < s.getRows(); row++) {
						Cell[] record = s.getRow(row);
						if (record != null && record.length > 0
								&& record[0].getContents() != null && record[0].getContents().startsWith(fileDef.getBeginRowMarker())) {
							// The marker row itself becomes the first processed row. If no marker
							// is found and no stop row is set, startRow stays 0.
							startRow = row;
							break;
						}
						// The scan gives up once it passes the stop row without finding the
						// marker, and nothing is imported.
						if (fileDef.getStopRow() != null && fileDef.getStopRow().intValue() < row) {
							writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
							isInvalid = true;
							break;
						}
					}
				}
			}

			if (!isInvalid) {

				boolean doAnyDataChecking = false;
				if (importOptions.getShouldCheckColumnCount() || importOptions.getShouldCheckColumnDataType() ||
						importOptions.getShouldCheckForNonPriKeyErrorValues()) {
					doAnyDataChecking = true;
				}
	
				// Checked before the loop so a job already aborted processes no rows.
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);

				int row = startRow;
				long rowsProcessed = 0;
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				// Must be a positive integer: it is parsed without a default and used as a modulus
				// below.
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

				// Job id and the action and status texts are written into the SQL text. Only
				// parameters 1 to 3 (line number, message, source data) are bound per row.
				String siroSql = new StringBuilder("INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) " +
						"VALUES (").append(DataAccessHelper.getCurrentDateString())
						.append(",?,").append(jobId.longValue()).append(",'").append(syncInResultAction).append("','").append(syncInResultOkStatus).append("',?,?)").toString();
				siroStmt = conn.prepareStatement(siroSql);

				HashMap<String, ArrayList<String>> priKeyMap = new HashMap<String, ArrayList<String>>();
				HashMap<String, ArrayList<String>> nonPriKeyMap = new HashMap<String, ArrayList<String>>();
	
				if (importOptions.getShouldCheckForNonPriKeyErrorValues() || importOptions.getShouldCheckColumnDataType()) {
					syncInConfigConstructKeyMaps(importConfig, bsession, priKeyMap, nonPriKeyMap);
				}
	
				HashMap<String, BformatAttr> columnMap = new HashMap<String, BformatAttr>();
				if (importOptions.getShouldCheckColumnDataType() || importOptions.getShouldFormatDate()) {
					columnMap = (HashMap<String, BformatAttr>) constructColumnMap(importConfig, columnMap);
				}
	
				HashMap<String, String> autoSequenceMap = constructAutoSeqMap(importConfig, bsession);
	
				HashMap<Long, String> previousRowValues = null;
				boolean doInit = true;

				// The header is always sheet row 0, whatever startRow is. It is logged as line 1
				// with doInit true, and later entries do not re-initialise.
				String headerRow = constructString(s.getRow(0));

				EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
				doInit = false;
				HashMap<Long, String> colPositionNameMap = null;
				colPositionNameMap = getFileRowValues(headerRow, importConfig.getBfileDefinition(), importOptions.getShouldIgnoreWhiteSpace(),-1);
				HashMap<String, Long> colNamePositionMap = getFileRowValuesReversed(headerRow, importConfig.getBfileDefinition(), importOptions.getShouldIgnoreWhiteSpace());

				boolean shouldScan = false;
				boolean shouldScanHtmlControlChars = importOptions.getShouldScanHtmlControlChars();
				boolean shouldScanXmlInvalidChars = importOptions.getShouldScanXmlInvalidChars();
	
				if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
					shouldScan = true;
				}

				Cache<String, String> pkCache = null;
				pkCache = Caffeine.newBuilder()
				      .maximumSize(PK_CACHE_SIZE)
				      .initialCapacity(1000)
				      .build();
				

				// Per-table arrays and lists are indexed by order - 1, so icdOrderMap must hold
				// orders 1..numIcds.
				int numIcds = icdOrderMap.size();
				ICDNodeObj[] icdNodeObjArray = new ICDNodeObj[numIcds];
				TableColumnInfo[] tciArray = new TableColumnInfo[numIcds];
				ArrayList<HashMap<Long,Long>> priKeySourceColMapList = new ArrayList<HashMap<Long,Long>>();
				ArrayList<HashMap<String, ColumnData>> columnDataMapList = new ArrayList<HashMap<String, ColumnData>>();

				//setup data specific to each table
				fillDataSetup(icdOrderMap, importConfigUpdatesTableMap, colNamePositionMap, 
							icdNodeObjArray, tciArray, priKeySourceColMapList, columnDataMapList, columnMap);

				int numColumnsInHeader = colNamePositionMap.size();

				long accumulatedProcessedSize = 0;
				for (; row < s.getRows() && !done; row++) {
					Cell[] record = s.getRow(row);
	
					rowsProcessed++;
					// Progress is counted in characters of the comma-joined row: cells "A" and
					// "12" add 4.
					accumulatedProcessedSize += constructString(record).length();
	
					// With numRowsPerCommit 100, the abort status is rechecked, progress is
					// written and a commit is made at rows 100, 200 and so on.
					if (rowsProcessed % numRowsPerCommit == 0) {
						done = JobsFacade.getInstance().checkAbortStatus(jobId);
						st3.setLong(1, accumulatedProcessedSize);
						st3.setLong(2, jobId);
						st3.execute();
						conn.commit();
					}
	
					done = fillDataCheckForDone(fileDef, row, record);
	
					if (!done) {
						// Keys are 1-based column positions, matching colNamePositionMap.
						HashMap<Long, String> rowValues = new HashMap<Long, String>();
						if (record != null) {
							for (int col = 0; col < record.length; col++) {
								if (record[col].getType().equals(CellType.DATE)) {
									// Date cells with null contents are stored as null.
									if (record[col].getContents() == null) {
										rowValues.put((long) (col + 1), record[col].getContents());
									} else {
										// A displayed value of 10 characters or fewer is formatted
										// as a date, and a longer one as a timestamp.
										if (record[col].getContents().length() <= 10) {
											rowValues.put((long) (col + 1), dateFormatter.format(((DateCell) record[col]).getDate()));
										} else {
											rowValues.put((long) (col + 1), dateTimeFormatter.format(((DateCell) record[col]).getDate()));
										}
									}
								} else {								
    							    String cnts = record[col].getContents();									
    								// Trimming applies only to non-date cells.
    								if (importOptions.getShouldIgnoreWhiteSpace() && cnts != null) {
    									cnts = cnts.trim();
    								}
    								rowValues.put((long) (col + 1), cnts);
								}
							}
						}
					
						boolean insertRow = true;
						//scan for completely empty row
						insertRow = dataCheckForEmptyRow(importOptions, constructString(record), conn, jobId, totalRowsInserted, logFileWriter, numColumnsInHeader, bsession, session);
						if (insertRow && doAnyDataChecking) {
							insertRow = dataCheckResult(importOptions, rowValues, numColumnsInHeader, previousRowValues,
									colPositionNameMap, attrNamesMap, priKeyMap, nonPriKeyMap, conn, 
									jobId, totalRowsInserted, rowsProcessed, logFileWriter, record, doInit, columnMap, importConfig, bsession, session, autoSequenceMap);
						} 
			
						if (insertRow) {
							//loop through each table and set the parameters and add to batch
							for (int order = 1; order <= numIcds; order++) {
								ICDNodeObj icdNodeObj = icdNodeObjArray[order - 1];
								Long icdId = icdNodeObj.getIcd().getImportConfigDetailId();
								TableColumnInfo tci = tciArray[order - 1];
								// st now refers to this table's statement.
								st = tci.getInsertStatement();
			
								HashMap<String, Long> pMap = getParentRecordNums(icdNodeObj, importConfigUpdatesTableMap);
								HashMap<String, ColumnData> columnDataMap = columnDataMapList.get(order - 1);
								HashMap<Long, Long> priKeySourceColMap = priKeySourceColMapList.get(order - 1);
			
								try {
									// A false result skips only this table's batch. Later tables
									// are still processed, and the result entry below is still
									// written.
									insertRow = setStatementParameters(totalRowsInserted, pMap, icdId, tci, rowValues, shouldScan, shouldScanHtmlControlChars, 
											shouldScanXmlInvalidChars, autoSequenceMap, colNamePositionMap, order - 1, pkCache, columnDataMap,
											priKeySourceColMap, importOptions, columnMap);
									if (insertRow) {
										st.addBatch();
										tci.incrementRowsInserted();
										totalRowsInserted++;
										// Each table flushes on its own once it has
										// numRowsPerCommit * 150 rows pending, e.g. 15,000 rows
										// when numRowsPerCommit is 100.
										if (tci.getRowsInserted() >= (numRowsPerCommit * 150)) {
											st.executeBatch();
											conn.commit();
											tci.setRowsInserted(0L);
										}
									}
								} catch (SQLException e) {
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
								}						
							}

							String msg = "";
							if (importConfig != null) {
								// Result lines are kept only when business keys are validated or
								// the config spans more than one repository.
								if (importOptions.getShouldValidateBusinessKeysData() || getNumImportConfigRepos(importConfig) > 1) {
									// LINE_NUM is the running count of table inserts, not the
									// sheet row. With two tables, the first data row logs 2.
									siroStmt.setLong(1, totalRowsInserted);
									siroStmt.setString(2, msg);
									siroStmt.setString(3, reConstructInputLineFromRowValues(rowValues));
									siroStmt.addBatch();
									siroRowsInserted++;
									if (siroRowsInserted >= (numRowsPerCommit * 200)) {
										siroStmt.executeBatch();
										conn.commit();
										siroRowsInserted = 0;
									} 		
								}
							}
						}
					}
				}

				//final commit for each table
				for (int order = 1; order <= numIcds; order++) {
					TableColumnInfo tci = tciArray[order - 1];
					st = tci.getInsertStatement();
					st.executeBatch();									
				}
				siroStmt.executeBatch();
				conn.commit();
			} 

			w.close();
 		} catch (Exception e){
 			// Rethrown unchanged. The finally block closes the statements and ignores failures
 			// while closing.
 			throw e;
 		} finally {
 			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					//do not care
				}
 			}

 			if (st3 != null) {
 				try {
 					st3.close();
 				} catch (Exception e1) {
 					//do not care
 				}
 			}
 			if (siroStmt != null) {
 				try {
 					siroStmt.close();
 				} catch (Exception e1) {
 					//do not care
 				}
 			}
 		}
		getLogger().log(Level.FINE,"Exit");
 	} //fillDataTablesFromImportConfigExcel ends

	/**
	 * Variant for .xlsx files. This method reads the header, builds the maps and the single insert
	 * statement, and commits once. The data rows are read and inserted by processXls2007RowList
	 * through paramObj.
	 */
	private void fillDataTablesFromImportConfigExcel2007(String fullFileName, BfileDefinition fileDef, BimportConfig importConfig,
			OrderedHashMap<String, String> attrNamesMap, PrintWriter logFileWriter, Long jobId, PreparedStatement st, Connection conn,
			ImportOptionsObj importOptions, HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, 
			HashMap<Long, ICDNodeObj> icdOrderMap, Bsession bsession, Session session) throws Exception{
		getLogger().log(Level.FINE,"Enter");
		long startRow = 0;
		long rowsInserted = 0;
		boolean isInvalid = false;
		long totalRowsInserted = 0;

		PreparedStatement st3 = null;
		PreparedStatement siroStmt = null;

		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");

		try{
			if (fileDefHasInvalidStartRowStopRow(fileDef)) {
				writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
				isInvalid = true;
			} else {
				if (fileDef.getStartRow() != null) {
					// Passed on as configured, without the minus-one adjustment of the jxl path.
					startRow = fileDef.getStartRow().intValue();
				} else if (fileDef.getBeginRowMarker() != null) {
					// -1 asks the row reader to search for the begin-row marker from the top.
					startRow = -1; //start looking for the first record from the top of the file
				}
			}

			if (!isInvalid) {

				boolean doAnyDataChecking = false;
				if (importOptions.getShouldCheckColumnCount() || importOptions.getShouldCheckColumnDataType() ||
						importOptions.getShouldCheckForNonPriKeyErrorValues()) {
					doAnyDataChecking = true;
				}
	
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);

				long rowsProcessed = 0;
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

				String siroSql = new StringBuilder("INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) " +
						"VALUES (").append(DataAccessHelper.getCurrentDateString())
						.append(",?,").append(jobId.longValue()).append(",'").append(syncInResultAction).append("','").append(syncInResultOkStatus).append("',?,?)").toString();
				siroStmt = conn.prepareStatement(siroSql);

				HashMap<String, ArrayList<String>> priKeyMap = new HashMap<String, ArrayList<String>>();
				HashMap<String, ArrayList<String>> nonPriKeyMap = new HashMap<String, ArrayList<String>>();
	
				if (importOptions.getShouldCheckForNonPriKeyErrorValues() || importOptions.getShouldCheckColumnDataType()) {
					syncInConfigConstructKeyMaps(importConfig, bsession, priKeyMap, nonPriKeyMap);
				}
	
				HashMap<String, BformatAttr> columnMap = new HashMap<String, BformatAttr>();
				if (importOptions.getShouldCheckColumnDataType() || importOptions.getShouldFormatDate()) {
					columnMap = (HashMap<String, BformatAttr>) constructColumnMap(importConfig, columnMap);
				}

				HashMap<String, String> autoSequenceMap = constructAutoSeqMap(importConfig, bsession);

				boolean doInit = true;
				long headerRowNum=1;

				// The header row number defaults to 1, and zero or negative values are raised to
				// 1.
				if (fileDef.getFirstRowHeaderInd() != null) {
					headerRowNum = fileDef.getFirstRowHeaderInd().intValue();
				}

				if (headerRowNum<=0){
					headerRowNum = 1;
				}

				ArrayList<String> headerRowNameList = new ArrayList<String>();
				HashMap<String, Long> columnNameToPosMap = new HashMap<String, Long>();

				CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
				customReadXlsxFileHeaderRow.getHeaderRowList(fullFileName, headerRowNum, headerRowNameList, columnNameToPosMap);
				
				HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();

				// Inverted map from position to name. Names that share a position keep only one
				// entry.
				for (Map.Entry<String, Long> e : columnNameToPosMap.entrySet()) {
					colPositionNameMap.put(e.getValue(), e.getKey());
				}
				
				String headerRow = constructExcel2007StringFromRowList(headerRowNameList);
				EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
				doInit = false;

				HashMap<String, Long> colNamePositionMap = new HashMap<String, Long>();
				
				String name="";
				// Names are upper-cased and positions are 1-based list indexes. A null name is
				// skipped but still uses up its position, and a repeated name keeps its later
				// position.
				for (int i=0; i<headerRowNameList.size();i++){
					name = (String) headerRowNameList.get(i);
					if (importOptions.getShouldIgnoreWhiteSpace() && name != null) {
						name = name.trim();
					}
					if (name != null) {
						colNamePositionMap.put(name.toUpperCase(), (long) (i + 1));
					}
				}
			
				// Built from the header columns before paramObj is filled, because paramObj
				// carries this statement.
				String insertSQL = composeImportConfigInsertStmt(importConfig, jobId, attrNamesMap, colNamePositionMap);
				st = conn.prepareStatement(insertSQL);

				int numColumnsInHeader = colNamePositionMap.size();

				long accumulatedProcessedSize = 0;

				CustomReadXlsxFileDataRowParamObj paramObj = new CustomReadXlsxFileDataRowParamObj();

				// The counters and flags are passed in as their starting values.
				paramObj.setParamObjForImportConfig(fileDef, logFileWriter, jobId, st, conn, bsession, session,st3,siroStmt,
						rowsProcessed, rowsInserted, accumulatedProcessedSize, numRowsPerCommit, numColumnsInHeader, totalRowsInserted, 
						doAnyDataChecking, colPositionNameMap, doInit, done, importConfig, attrNamesMap, importOptions, priKeyMap, nonPriKeyMap, autoSequenceMap,
						columnMap, colNamePositionMap);

				paramObj.initDataSetup(importConfigUpdatesTableMap, icdOrderMap);

				processXls2007RowList(fullFileName,startRow,paramObj);
			
				//final commit
				conn.commit();
				// Closed here and again in finally; closing a JDBC statement a second time has no
				// effect.
				st.close();

			} 

		} catch (Exception e){
			throw e;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					//do not care
				}
			}

			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception e1) {
					//do not care
				}
			}
			if (siroStmt != null) {
				try {
					siroStmt.close();
				} catch (Exception e1) {
					//do not care
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
	} //fillDataTablesFromImportConfigExcel2007 ends


	/**
	 * Joins cell contents with commas without quoting. An empty array gives "", and a cell with
	 * null contents adds "null".
	 */
	private static String constructString(Cell[] record) throws Exception{
		String retValue = "";
		for (int col = 0; col < record.length; col++) {
			if (col > 0) {
				retValue += ",";
			}
			retValue += record[col].getContents();
		}
		return retValue;
	}

	/**
	 * A null list gives an empty string. Null elements are appended as "null".
	 */
	private static String constructExcel2007StringFromRowList(List<String> record) throws Exception {
		
		if (record==null){return "";}		
		
		StringBuffer retValueBuf = new StringBuffer();
		String curCell = null;

		Iterator<String> iterator = record.iterator();
	    while (iterator.hasNext()) {
	    	curCell = iterator.next();
	        if (retValueBuf==null){
				retValueBuf = new StringBuffer();
			}else {
				retValueBuf.append(",");
			}
	        retValueBuf.append(curCell);  
	    }
		return retValueBuf.toString();
	}

	/**
	 * Finds the position of a source column by case-insensitive name match. Returns null when the
	 * map is null or nothing matches. If names repeat, the first one found in HashMap iteration
	 * order wins.
	 */
	private Long retrieveColPosition(HashMap<Long, String> colPositionNameMap, String sourceColName) throws Exception{
		Long colPosition = null;
		boolean found = false;
		getLogger().log(Level.FINE,"Enter");
		if (colPositionNameMap != null) {
			Iterator<Long> iter = colPositionNameMap.keySet().iterator();
			while(iter.hasNext() && !found) {
				Long key = iter.next();
				String name = colPositionNameMap.get(key);
				if (name != null  && name.equalsIgnoreCase(sourceColName)) {
					found = true;
					colPosition = key;
				}
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return colPosition;
	}

} //end class
