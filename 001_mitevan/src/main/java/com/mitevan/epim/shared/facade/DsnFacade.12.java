package com.mitevan.epim.shared.facade;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Loads a delimited file into the table described by tabColInfo using the
	 * CSV reader and batched SQL inserts.
	 * 
	 * Rows before the start row or begin row marker are skipped, loading stops
	 * at the stop row or end row marker, and the job history is updated with
	 * the progress.
	 * 
	 * @param fullFileName the file to load
	 * @param fileDef the file definition holding delimiters and row limits
	 * @param logFileWriter the job log
	 * @param jobId the job id
	 * @param conn the JDBC connection to use
	 * @param tabColInfo the target table and its insert statement
	 * @param options import options
	 * @param siroStmt statement for sync-in result entries, may be null
	 * 
	 * @return the number of columns in the header row
	 */
	private int fillTableFromFileDelimited(String fullFileName, BfileDefinition fileDef, PrintWriter logFileWriter,
			Long jobId, Connection conn,
			TableColumnInfo tabColInfo, ImportOptionsObj options, boolean useDataTypeInsert,
			PreparedStatement siroStmt,
			Bsession bsession, Session session) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		long totalRowsInserted = 0;
		PreparedStatement st3 = null;
		PreparedStatement errorSiroStmt = null;
		BufferedReader bufferedReader = null;
		BufferedInputStream buffIn = null;
		FileInputStream fin = null;
		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header",
				"Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction2 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import",
				"ERROR WITHOUT DATA IMPORT");
				String errorStatus2 = envMgr.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");				
		int numColumnsInHeader = 0;
		EPIMInternalCatalogValidator validator = null;

		try {
			fin = new FileInputStream(fullFileName);
			buffIn = new BufferedInputStream(fin);
			bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(buffIn, options.getEncodingOption()));

			if (useDataTypeInsert) {
				validator = new EPIMInternalCatalogValidator(bsession);
			}

			// get the precompiled statement for this table
			PreparedStatement st = tabColInfo.getInsertStatement();

			// update the total items for the job history
			long fileLength = 0;
			File f = new File(fullFileName);
			if (f != null) {
				fileLength = f.length();
			}

			// TOTAL_ITEMS holds the file size in bytes, not a row count, and is committed at once
			// so progress can be shown against it.
			st3 = conn.prepareStatement(
					"update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
			st3.execute();
			conn.commit();
			st3.close();

			CsvReader csvReader = new CsvReader(bufferedReader);

			char fieldDelimeter = getFieldDelimeter(fileDef);
			char textQualifier = getTextQualifier(fileDef);
			csvReader.setTextQualifier(textQualifier);
			csvReader.setDelimiter(fieldDelimeter);
			csvReader.readHeaders();

			boolean doInit = true;
			// The header is recorded as line 1, and doInit is true only for this first entry.
			EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader,
					null, null, null, null, null, syncInResultOkStatus,
					csvReader.getRawRecord(), null, null, null, doInit); // set up
			doInit = false; // entry for header row

			HashMap<Long, String> colNamePositionMap = new HashMap<Long, String>();
			HashMap<String, Long> colNamePositionMapRev = new HashMap<String, Long>();
			setHeaderMaps(csvReader, colNamePositionMap, colNamePositionMapRev);
			numColumnsInHeader = colNamePositionMap.size();

			// For each column in the file, figure out what column mapping to
			// table that this relates to
			// get the column data map - which holds objects which store the
			// content of a column for one row

			HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tabColInfo, options, colNamePositionMap,
					colNamePositionMapRev, tabColInfo.getFormatAttrMap());

			boolean alreadyOnTheCorrectRecord = false;

			// readHeaders has already consumed the first line, so the first data row is file row
			// 2.
			long row = 2; // beginning of data rows

			// This only logs. No rows are skipped, and the load still starts at the first data
			// row.
			if (this.fileDefHasInvalidStartRowStopRow(fileDef)) {
				// log error
				writeLog(logFileWriter,
						envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
			} else

			// identical begin and end markers are invalid
			if (fileDef.getBeginRowMarker() != null && fileDef.getEndRowMarker() != null
					&& fileDef.getBeginRowMarker().equals(fileDef.getEndRowMarker())) {
				writeLog(logFileWriter,
						envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
			} else

			// advance through the lines to beginning of the area
			// once we have got to the correct record, we know we can jump out
			// of this loop

			if (fileDef.getStartRow() != null) // have a start row # if TRUE
			{
				long startRow = fileDef.getStartRow().intValue();
				boolean keepGoing = true;
				while (keepGoing && row < startRow) {
					if (fileDef.getEndRowMarker() == null
							|| (fileDef.getEndRowMarker() != null
									&& !csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))) {
						keepGoing = csvReader.readRecord();
						row++;
					} else {
						// end marker reached before the start row: stay on it so the load loop stops
						keepGoing = false;
						// The end marker is reached before the start row. Staying on it stops the
						// main loop at once, because the loop first tests the current record
						// against the end marker.
						alreadyOnTheCorrectRecord = true;
					}

				}
			}

			else if (fileDef.getBeginRowMarker() != null) {
				// A stop row before the first data row only logs; the search for the begin marker
				// still runs.
				if (fileDef.getStopRow() != null && fileDef.getStopRow() < row) {
					// issue log error
					writeLog(logFileWriter,
							envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
				}
				boolean keepGoing = csvReader.readRecord();

				while (keepGoing) {

					// The search for the begin marker gives up once the stop row is reached.
					if (fileDef.getStopRow() == null
							|| (fileDef.getStopRow() != null && row < fileDef.getStopRow())) {
						if (csvReader.getRawRecord().startsWith(fileDef.getBeginRowMarker())) {
							// The row right after the begin marker is the first data row. The
							// marker row itself is never loaded.
							keepGoing = csvReader.readRecord(); // we were
																// pointing
																// at
																// BegintRowMarker
							++row;
							if (keepGoing) {
								alreadyOnTheCorrectRecord = true;
							}
							if (fileDef.getEndRowMarker() != null
									&& csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker())) {
								alreadyOnTheCorrectRecord = false;
								writeLog(logFileWriter, envMgr
										.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
							}
							break;
						} else {
							keepGoing = csvReader.readRecord();
							row++;
						}
					} else {
						// issue log error
						writeLog(logFileWriter,
								envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
						keepGoing = false;
					}

				}
			}

			// character scanning options
			boolean shouldScan = false;
			boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
			boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();

			// Scanning is on when either character check is requested.
			if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
				shouldScan = true;
			}

			String autoSequenceFname = getAutoGenColName(tabColInfo.getRepositoryId(), bsession);
			RepositoryItemFacade rif = RepositoryItemFacade.getInstance();

			// Main load loop

			boolean recordExists = true;
			// Each skipping branch leaves the reader on the record to load when it sets the flag;
			// otherwise the next record must be read first.
			if (alreadyOnTheCorrectRecord == false) {
				recordExists = csvReader.readRecord();
			}

			if (recordExists) {
				boolean doAnyDataChecking = false;

				if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType()
						|| options.getShouldCheckRequiredAttributes()) {
					doAnyDataChecking = true;
				}

				// realRow keeps the file row number for stop-row checks and statement parameters
				// from here on.
				long realRow = row;
				row = 1;
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);

				long numRows = 0;
				long rowsProcessed = 0;

				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				// The setting must hold an integer, or parseInt throws and the load fails before
				// any row is read.
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));

				long accumulatedProcessedSize = 0;

				while (recordExists && (done == false)) 
				{
					numRows++;
					// Bytes are counted in the platform default charset, so processing_count can
					// be compared with TOTAL_ITEMS, which holds the file length in bytes.
					accumulatedProcessedSize += csvReader.getRawRecord().getBytes().length;

					// Parameter 1 is the file row number minus one, so the first data row after
					// the header (file row 2) is stored as 1.
					st.setLong(1, (realRow - 1));

					// Progress is written and abort is checked only once every numRowsPerCommit
					// rows. An abort request can therefore let up to that many more rows be read.
					if (numRows == numRowsPerCommit) 
					{

						rowsProcessed += numRows;
						numRows = 0;

						done = JobsFacade.getInstance().checkAbortStatus(jobId);
						st3.setLong(1, accumulatedProcessedSize);
						st3.setLong(2, jobId);

						st3.execute();
						conn.commit();
					}

					// The stop row is inclusive, since only rows with realRow above it end the
					// load. The row that starts with the end marker is never loaded.
					if (((fileDef.getStopRow() != null) && (realRow > fileDef.getStopRow()))
							|| ((fileDef.getEndRowMarker() != null)
									&& (csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker())))) 
					{
						done = true;
					}

					boolean insertRow = true;

					if (!done) 
					{
						HashMap<Long, String> rowValues = getCsvRowValues(csvReader, numColumnsInHeader, options);

						insertRow = true;

						if (insertRow && doAnyDataChecking) 
						{
							insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, colNamePositionMap,
									conn, jobId, totalRowsInserted, numRows, logFileWriter, csvReader.getRawRecord(),
									doInit, tabColInfo.getFormatAttrMap(), tabColInfo.getColumnNamePositionMap(),
									tabColInfo.getDataTypeMap(), bsession, session);
						}

						if (insertRow) 
						{
							if (useDataTypeInsert) 
							{
								try {
									insertRow = setStatementParametersUsingDataTypes(totalRowsInserted, tabColInfo,
											rowValues, shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
											autoSequenceFname, colNamePositionMapRev, columnDataMap, options, validator,
											logFileWriter, session, conn, rif);
								} catch (Exception e) // catch invalid data type
								{

									writeLog(logFileWriter, envMgr.getMessageByLocale(
											"jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:")
											+ totalRowsInserted);
									insertRow = false;
									// The rejected row still advances the counter, so row numbers
									// in later log lines and result entries keep moving.
									totalRowsInserted++;
									String siroSql = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA)"
									+ " VALUES (" + DataAccessHelper.getCurrentDateString() + ",?," + jobId.longValue() + ","
									+ "'" + syncInResultAction2 + "','" + errorStatus2 + "',?,?)";
                                    String msg = "Row " + totalRowsInserted + ": Invalid data type.";
									errorSiroStmt = conn.prepareStatement(siroSql);
									errorSiroStmt.setLong(1,  totalRowsInserted);
									errorSiroStmt.setString(2, msg);
									errorSiroStmt.setString(3, csvReader.getRawRecord());
									errorSiroStmt.execute();
									errorSiroStmt.close();
								}
							} 
							else 
							{
								try
								{
								insertRow = setStatementParameters(totalRowsInserted, tabColInfo, rowValues, shouldScan,
										shouldScanHtmlControlChars, shouldScanXmlInvalidChars, autoSequenceFname,
										colNamePositionMapRev, columnDataMap, options);
								}
								catch (SQLException e)
								{
									writeLog(logFileWriter, envMgr.getMessageByLocale(
											"jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
									writeLog(logFileWriter,
											envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());	
								}
							}
						}
						
						if (insertRow)
						{
							st.addBatch();
							tabColInfo.incrementRowsInserted();
							totalRowsInserted++;

							// The batch is flushed and committed every numRowsPerCommit * 150
							// inserted rows. For example, 100 rows per commit gives a flush every
							// 15000 rows. The counter lives in tabColInfo and is reset after each
							// flush.
							if (tabColInfo.getRowsInserted() >= (numRowsPerCommit * 150)) {
								st.executeBatch();
								conn.commit();
								tabColInfo.setRowsInserted(0L);
							}
						}
					}
					
					if (siroStmt != null && insertRow)
					{
						addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", csvReader.getRawRecord());
					}

					row++;
					recordExists = csvReader.readRecord();
					realRow++;
				} // while more records in the CSV file

				// This sends the rows left over since the last flush; it does not commit them.
				st.executeBatch();
				bufferedReader.close();
				st.close();

			} // at least one data record
		} catch (Exception e) {
			// The reader is closed before the exception is rethrown, and finally closes every
			// stream again, ignoring errors.
			if (bufferedReader != null)
				bufferedReader.close();
			throw e;
		} finally {
			if (st3 != null) {
				try {
					st3.close();
				} catch (Exception e) {
				}
			}
			if (errorSiroStmt != null) {
				try {
					errorSiroStmt.close();
				} catch (Exception e) {
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}
			if (buffIn != null) {
				try {
					buffIn.close();
				} catch (Exception e) {
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return numColumnsInHeader;
	}

	private static boolean isExtendedData(HashMap<String, BformatAttr> formatAttrMap) throws Exception {
		boolean retVal = false;
		if (formatAttrMap != null) {
			Iterator iter = formatAttrMap.keySet().iterator();
			while (iter.hasNext() && (!retVal)) {
				String key = (String) iter.next();
				// This is true when the last underscore is past index 3. For example, "ABCD_X" has
				// it at index 4 and counts, while "ABC_X" has it at index 3 and does not.
				int lastUnderscorePos = key.lastIndexOf("_");
				if (lastUnderscorePos > 3) {
					retVal = true;
				}

			}
		}
		return retVal;
	}

	private HashMap<Long, String> getTypeMap(HashMap<String, Long> fileLayoutMappingMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap) throws Exception {
		HashMap<Long, String> typeMap = new HashMap<Long, String>();
		if (fileLayoutMappingMap != null && fileLayoutMappingDataTypeMap != null) {
			Iterator typeIter = fileLayoutMappingDataTypeMap.keySet().iterator();
			while (typeIter.hasNext()) {
				String aCol = (String) typeIter.next();
				String aType = fileLayoutMappingDataTypeMap.get(aCol);
				// Only DECIMAL and CURRENCY columns are kept, matched ignoring case. Each data
				// type value must be non-null.
				if (aType.equalsIgnoreCase("DECIMAL") || aType.equalsIgnoreCase("CURRENCY")) {
					// A column with no position in fileLayoutMappingMap is stored under a null
					// key.
					Long colPosition = fileLayoutMappingMap.get(aCol);
					typeMap.put(colPosition, aType);
				}

			}
		}
		return typeMap;
	}

	private boolean isDecimalColumn(Long colNum, HashMap<Long, String> typeMap) throws Exception {
		boolean retVal = false;
		String typeVal = (String) typeMap.get(colNum);
		// Any entry counts, so a CURRENCY column is also treated as decimal here.
		if (typeVal != null) {
			retVal = true;
		}
		return retVal;
	}

	private boolean isDecimalColumn(Long colNum, TableColumnInfo tci) throws Exception {
		boolean retVal = false;
		String fName = (String) tci.getColumnPositionNameMap().get(colNum);

		String dataType = (String) tci.getDataTypeMap().get(fName);
		// The match is case-sensitive and only for DECIMAL, unlike getTypeMap.
		if (dataType != null && dataType.equals("DECIMAL")) {
			retVal = true;
		}

		return retVal;
	}

}
