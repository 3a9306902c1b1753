package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import org.hibernate.Session;

/**
 * This class contains EPIM domain specific logic and operations.
 */
public class DsnFacade extends BaseFacade
{
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Loads the rows of an Excel (XLS) file into the table of the given column info.
	 * 
	 * @param fullFileName
	 *            name of file to read
	 * @param fileDef
	 *            file definition
	 * @param logFileWriter
	 * @param jobId
	 * @param conn
	 * @param options
	 * @param tci
	 * @param useDataTypeInsert
	 * @param siroStmt
	 * @param bsession
	 * @param session
	 * @return number of columns in the header row
	 * @throws Exception
	 */
	private int fillTableFromFileExcel(String fullFileName, BfileDefinition fileDef,
			PrintWriter logFileWriter, Long jobId, Connection conn, ImportOptionsObj options,
			TableColumnInfo tci, boolean useDataTypeInsert, PreparedStatement siroStmt,
			Bsession bsession, Session session) throws Exception  {
		getLogger().log(Level.FINE, "Enter");
		
       	File file = new File(fullFileName);
    	int rownum = 0;
    	boolean isInvalid = false;
    	long totalRowsInserted = 0;
    	PreparedStatement st3 = null;
    	PreparedStatement errorSiroStmt = null;

    	SimpleDateFormat dateFormatter = new SimpleDateFormat(
				envMgr.getConfig("epim.external.date.format"));
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(
				envMgr.getConfig("epim.external.timestamp.format"));
		String syncInResultActionHeader = envMgr.getConfig(
				"sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.ok", "OK");
		String syncInResultAction2 = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.without.import",
				"ERROR WITHOUT DATA IMPORT");
		String errorStatus2 = envMgr.getConfig(
				"sync.in.result.savedSetImport.status.error",
				"MATCHING DATA NOT FOUND");

		// Both formatters use GMT so the written value does not depend on the server's default
		// zone.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		int numColumnsInHeader = 0;
		
	    EPIMInternalCatalogValidator validator = null;
	    
    	try {
           	if (useDataTypeInsert) {
           		validator = new EPIMInternalCatalogValidator(bsession);
           	}

           	PreparedStatement st = tci.getInsertStatement();
			boolean shouldScan = false; 
			boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
			boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();

			if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
				shouldScan = true;
			}
					
			String autoSequenceFname = getAutoGenColName(tci.getRepositoryId(), bsession);
			String stmtText = null;

			RepositoryItemFacade rif = RepositoryItemFacade.getInstance();

			final long fileLength;

	    	if (file == null) {
	    		fileLength = 0;
	    	} else {
	    		fileLength = file.length();
	    	}

	    	// TOTAL_ITEMS holds the file size, not a row count.
	    	stmtText = "update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id="+ jobId.intValue();
			st3 = conn.prepareStatement(stmtText);
	    	st3.execute();
	    	conn.commit();
	    	st3.close();
	    	
		
			// Get the workbook instance for XLS file
	    	Workbook w = Workbook.getWorkbook(file);
	 
	    	// Get the configured worksheet
	    	Sheet s = w.getSheet(options.getWorksheet());

	    	// error out on an invalid start or stop row
	    	if (fileDefHasInvalidStartRowStopRow(fileDef)) {
	    		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
	    		isInvalid = true;
	    	} else {
	    		if (fileDef.getStartRow() != null) {
	    			// The file definition's start row is 1-based and jxl rows are 0-based, so
	    			// start row 3 reads from index 2.
	    			rownum = fileDef.getStartRow().intValue()-1;
	    		} else  if (fileDef.getBeginRowMarker() != null) {
	    			for (int row = 0; row < s.getRows(); row++) {
	    			    Cell[] record = s.getRow(row);
	    			    // Only the first cell is matched, by prefix. The loop below starts at the
	    			    // marker row itself, so that row is read as data.
	    			    if (record != null && record.length>0 && record[0].getContents() != null && record[0].getContents().startsWith(fileDef.getBeginRowMarker())) {
	    			    	rownum = row;
	    			    	break;
	    			    }
	    				// The stop row is compared with the 0-based index. If the marker is not
	    				// found before passing it, the load is marked invalid with no rows read.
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
	    		
		    	if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) {
		    		doAnyDataChecking = true;
		    	}
		    	
		    	boolean doInit = true;
		    	
		        // store first row as header row
		        Cell[] record = s.getRow(0);
			    // The header always comes from sheet row 0, whatever the start row or begin
			    // marker.
			    String headerRow = constructString(record);

	    		// doInit is true only for this first result entry; every later entry passes false.
	    		EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
	    		doInit = false;
			    
			    // Retrieve the header row and put that into the header maps
			    HashMap<Long, String> colPositionNameMap = getFileRowValues(headerRow, fileDef, options.getShouldIgnoreWhiteSpace(), -1);
			    
			    HashMap<String, Long> colNamePositionMap = getFileRowValuesReversed(colPositionNameMap); 
			    
			    numColumnsInHeader = colPositionNameMap.size();
			    HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tci, options, colPositionNameMap, colNamePositionMap, tci.getFormatAttrMap());
			 			    
			    boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
			    
			    // turn off column count checking for the data rows
			    options.setShouldCheckColumnCount(false);
			    
			    long rowsProcessed = 0;
	    		stmtText = "update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
				st3 = conn.prepareStatement(stmtText);
		    	// Must be a positive integer: a missing or non-numeric value fails parseInt, and
		    	// zero makes the modulo below throw ArithmeticException.
		    	int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
		    	long accumulatedProcessedSize = 0;
		    	
			    for (int row = rownum; row < s.getRows() && !done; row++) {	
				    record = s.getRow(row);
				    
				    rowsProcessed++;
		    		accumulatedProcessedSize += constructString(record).length();
					// Parameter 1 of the insert gets the 1-based count of rows read from the start
					// row.
					st.setLong(1, rowsProcessed);
					
					// Every numRowsPerCommit rows the abort flag is re-read and progress is stored
					// as characters read so far, the same kind of measure as the file length in
					// TOTAL_ITEMS.
					if (rowsProcessed%numRowsPerCommit == 0) {
			    		done = JobsFacade.getInstance().checkAbortStatus(jobId);
			    		st3.setLong(1, accumulatedProcessedSize);
			    		st3.setLong(2, jobId);
			    		st3.execute();
			    		conn.commit();
					}
					
		    		// This runs after the progress update, so the row that ends the load is still
		    		// counted in rowsProcessed.
		    		if (fileDef.getStopRow() != null && row > fileDef.getStopRow().intValue()) {
		    			done = true;
		    		}
		    		
		    		// The end marker row ends the load and is not inserted.
		    		if (fileDef.getEndRowMarker() != null && record != null && record.length>0 && record[0].getContents() != null && record[0].getContents().startsWith(fileDef.getEndRowMarker())) {
		    			done = true;
		    		}
					
				    if(!done){
				    	// Reset for each row
				    	HashMap<Long, String> rowValues = new HashMap<Long, String>();
					    if(record != null){
					    	for(int col=0;col< record.length; col++){
					    		// Column positions in rowValues and the decimal lookup are
					    		// 1-based.
					    		boolean isDecimal = isDecimalColumn(new Long(col+1), tci);
					    		if((record[col].getType()).equals(CellType.DATE)){
									if (record[col].getContents()==null) {
										rowValues.put((long) (col+1), record[col].getContents());
									} else if (record[col].getContents().length() <= 10 ) {
									    rowValues.put(new Long(col+1), dateFormatter.format(((DateCell)record[col]).getDate()));
									} else {
									    rowValues.put(new Long(col+1), dateTimeFormatter.format(((DateCell)record[col]).getDate()));
									}  
					    		} else if((record[col].getType()).equals(CellType.NUMBER) && isDecimal){
									// Decimal number cells use the stored double, not the
									// displayed text, so sheet formatting cannot round digits
									// away. Double.toString switches to exponent form at 10^7, so
									// 10000000 is written as "1.0E7".
									Double contents = ((NumberCell)record[col]).getValue();
								    rowValues.put((long) (col+1), contents.toString());
					    		} else {
									String contents = record[col].getContents();
									if (contents != null && options.getShouldIgnoreWhiteSpace()) {
										contents = contents.trim();
									}

									rowValues.put((long) (col+1), contents);
								}
							}
						}

						boolean insertRow = true;
						
					    // The empty-row check runs even when no other data checking is enabled.
					    insertRow = dataCheckForEmptyRow(options, constructString(record), conn, jobId, totalRowsInserted, logFileWriter, numColumnsInHeader, bsession, session);
					    
					    if (insertRow && doAnyDataChecking) {
							insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, tci.getColumnPositionNameMap(), conn, jobId, totalRowsInserted, rowsProcessed, logFileWriter, record, doInit, tci.getFormatAttrMap(), tci.getColumnNamePositionMap(), tci.getDataTypeMap(), bsession, session);
						}
				
						boolean ok = true;
						
						if (insertRow) {
					    	try {
					    		if (useDataTypeInsert) {
					    			try {
							    		insertRow= setStatementParametersUsingDataTypes(totalRowsInserted, tci, rowValues, shouldScan, shouldScanHtmlControlChars, 
							    				shouldScanXmlInvalidChars, autoSequenceFname, tci.getColumnNamePositionMap(), columnDataMap, 
							    				options, validator, logFileWriter, session, conn, rif);
					    			} catch (Exception e) {
										// A row that fails typed parameter setting still advances
										// totalRowsInserted, so later line numbers keep their
										// place. ok=false prevents a second result entry for it.
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:") + totalRowsInserted);
										ok = false;
										totalRowsInserted++;
										// Entry into Sync In result table
										stmtText = "INSERT INTO B_SYNC_IN_RESULT (" +
											"ENTRY_TIMESTAMP, " +
											"LINE_NUM, " +
											"JOB_ID, " +
											"ACTION, " +
											"STATUS, " +
											"MESSAGE, " +
											"SOURCE_DATA" +
											") VALUES (" +
											DataAccessHelper.getCurrentDateString() + "," +
											"?," +  // line number
											jobId.longValue() + "," +
											"'" + syncInResultAction2 + "'," +
											"'" + errorStatus2 + "'," +
											"?," +  // message
											"?)";
										String msg = "Row " + totalRowsInserted + ": " + "Invalid data type.";
										// A new statement is prepared and closed for each failing
										// row.
										errorSiroStmt = conn.prepareStatement(stmtText);
										errorSiroStmt.setLong(1, totalRowsInserted);
										errorSiroStmt.setString(2, msg);
										errorSiroStmt.setString(3, "");								
										errorSiroStmt.execute();
										errorSiroStmt.close();

					    			}
					    		} else {
					    			try {
							    		insertRow = setStatementParameters(totalRowsInserted, tci, rowValues, shouldScan, shouldScanHtmlControlChars, 
							    				shouldScanXmlInvalidChars, autoSequenceFname, tci.getColumnNamePositionMap(), columnDataMap, 
							    				options);			
					    			} catch(SQLException e) {
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
									}
					    		}

						    	// The parameter setters can reject a row by returning false. It is
						    	// then neither batched nor counted.
						    	if( insertRow){
						    		st.addBatch();
						    		tci.incrementRowsInserted();
						    		totalRowsInserted++;
						    		// The batch is sent and committed only every
						    		// numRowsPerCommit*150 rows; with 100 rows per commit that is
						    		// every 15000 rows. The counter lives on tci and is reset
						    		// after each flush, so it counts rows since the last flush.
						    		if(tci.getRowsInserted()>=numRowsPerCommit*150){
						    			st.executeBatch();
						    			conn.commit();
						    			tci.setRowsInserted(0L);
						    		}
						    	}
					    	}catch(SQLException e){
								writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
								writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
					    	}
						}
						
						
						// Entry into Sync In result table
						if (siroStmt != null && ok) {
					    	addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", "");
						}
				    }
			    }
				// Sends the rows left below the flush threshold; this method issues no commit
				// after it.
				st.executeBatch();				
		    	st.close();
	    	} 

	    	w.close();
		} catch (Exception e) {
	    	throw e;
		} finally  {
			// st3 is reused for the progress updates, so it is closed here on every path. Errors
			// from close are ignored.
			if (st3 != null) {
				try {
					st3.close();		
				} catch (Exception e1) {
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		// Stays 0 when the start/stop settings are invalid.
		return numColumnsInHeader;
	}

	
	// *****************************************************************
	// Support for Excel 2007 files started here
	// *****************************************************************
	
  	/**
	 * Loads the rows of an Excel 2007 (XLSX) file through the given insert statement.
	 * 
	 * @param fullFileName
	 *            name of file to read
	 * @param fileDef
	 *            file definition
	 * @param cols
	 *            list of columns in definition
	 * @param formatAttrMap
	 * @param logFileWriter
	 * @param jobId
	 * @param st
	 * @param conn
	 * @param options
	 * @param fileLayoutMappingMap
	 * @param fileLayoutMappingDataTypeMap
	 * @param useDataTypeInsert
	 * @param siroStmt
	 * @param bsession
	 * @param session
	 * @return number of columns in the header row
	 * @throws Exception
	 */
	private int fillTableFromFileExcel2007(String fullFileName, BfileDefinition fileDef,
			ArrayList<BpltRmtTableColumn> cols, HashMap<String, BformatAttr> formatAttrMap, 
			PrintWriter logFileWriter, Long jobId, PreparedStatement st, 
			Connection conn, ImportOptionsObj options, 
			HashMap<String, Long> fileLayoutMappingMap, HashMap<String, String> fileLayoutMappingDataTypeMap, 
			boolean  useDataTypeInsert, PreparedStatement siroStmt,
			Bsession bsession, Session session) throws Exception {
		getLogger().log(Level.FINE, "Enter");

       	File file = new File(fullFileName);
    	// Stays 0 when neither a start row nor a begin marker is defined.
    	long startRow = 0;
    	long rowsInserted = 0;
    	boolean isInvalid = false;
    	long totalRowsInserted = 0;
    	PreparedStatement st3 = null;
    	PreparedStatement errorSiroStmt = null;
    	String stmtText = null;
   		String syncInResultActionHeader = envMgr.getConfig(
				"sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.ok", "OK");

		int numColumnsInHeader = 0;
		EPIMInternalCatalogValidator validator = null;
		
    	try {
           	if (useDataTypeInsert) {
           		validator = new EPIMInternalCatalogValidator(bsession);
           	}
           	
	    	long fileLength = 0;
	    	if (file == null) {
	    		fileLength = 0;
	    	} else {
	    		fileLength = file.length();
	    	}
			stmtText = "update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id="+ jobId.intValue();
			st3 = conn.prepareStatement(stmtText);
	    	st3.execute();
	    	conn.commit();
	    	st3.close();
	    	
	    	
	    	// error out on an invalid start or stop row
	    	if (fileDefHasInvalidStartRowStopRow(fileDef)) {
	    		writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
	    		isInvalid = true;
	    	} else {
	    		if (fileDef.getStartRow() != null) {
	    			// Unlike the XLS path, the 1-based start row is passed on unchanged to the row
	    			// reader.
	    			startRow = fileDef.getStartRow().intValue();
	    		} else  if (fileDef.getBeginRowMarker() != null) {
	    			// the start row is found by the row reader from the begin row marker
	    			startRow = -1;
	    		}
	    	}
	    	

	    	if (!isInvalid) {
	    		boolean doAnyDataChecking = false;	

	    		if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) {
	    			// Extended data turns off all column count, data type and required-attribute
	    			// checks.
	    			if (!isExtendedData(formatAttrMap)) {
	    				doAnyDataChecking = true;
	    			}
		    	}
		    	
		    	boolean doInit = true;
		    	// store the header row
		        long headerRowNum = 1;
		        if (fileDef.getFirstRowHeaderInd() != null) {
		        	headerRowNum = fileDef.getFirstRowHeaderInd().intValue();
		        }
		        // Zero or negative header row settings fall back to the first row.
		        if (headerRowNum <= 0) {
		        	headerRowNum = 1;	// row counting is 1 based, row 0 becomes 1
		        }
		        ArrayList<String> headerRowNameList = new ArrayList<String>();
	    		// maps the header column names to their positions
	    		HashMap<String, Long> columnNameToPosMap = new HashMap<String, Long>(); 

	    		CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
	    		customReadXlsxFileHeaderRow.getHeaderRowList(fullFileName, headerRowNum, headerRowNameList, columnNameToPosMap);
	    		HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
				// Header names are keys in columnNameToPosMap, so a repeated name appears once
				// here and is counted once in numColumnsInHeader.
				for (Map.Entry<String,Long> e : columnNameToPosMap.entrySet()) {
					colPositionNameMap.put(e.getValue(), e.getKey());
				}
			    String headerRow = constructExcel2007StringFromRowList(headerRowNameList);

	    		EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
	    		doInit = false;
			    numColumnsInHeader = columnNameToPosMap.size();
			 			    
			    boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
			    
			    // turn off column count checking for the data rows
			    options.setShouldCheckColumnCount(false);
			    
			    long rowsProcessed = 0;
	    		stmtText = "update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
				st3 = conn.prepareStatement(stmtText);
		    	int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
		    	long accumulatedProcessedSize = 0;
				CustomReadXlsxFileDataRowParamObj paramObj = new CustomReadXlsxFileDataRowParamObj();
				// Counters and flags are passed by value, so the locals here are not updated by
				// the row reader. errorSiroStmt is still null at this point.
				paramObj.setParamObjForSimpleImport(fileDef, cols, formatAttrMap, logFileWriter, jobId, st, conn, options, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, useDataTypeInsert, siroStmt, bsession, session, 	
						st3, errorSiroStmt, rowsProcessed, rowsInserted, accumulatedProcessedSize, numRowsPerCommit, numColumnsInHeader, totalRowsInserted, doAnyDataChecking, colPositionNameMap, doInit, validator, done);
				processXls2007RowList(fullFileName, startRow, paramObj);
		    	// This closes the caller-supplied insert statement, on the success path only.
		    	st.close();
    		} 
    		

		} catch (Exception e) {
		    	throw e;
		} finally  {
			if (st3 != null) {
				try {
					st3.close();		
				} catch (Exception e1) {
				}
			}
			
			if (errorSiroStmt != null) {
				try {
					errorSiroStmt.close();		
				} catch (Exception e1) {
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return numColumnsInHeader;
	}

	
}
