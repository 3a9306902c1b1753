package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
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
import java.util.TimeZone;
import java.util.logging.Level;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    // Imports the rows of an Excel worksheet into the staging table and returns the number of header columns.
    private int fillTableFromFileExcel(String fullFileName, BfileDefinition fileDef, ArrayList<BpltRmtTableColumn> cols, 
                                        HashMap<String, BformatAttr> formatAttrMap, PrintWriter logFileWriter, Long jobId, 
                                        PreparedStatement insertStmt, Connection conn, ImportOptionsObj options, 
                                        HashMap<String, Long> fileLayoutMappingMap, HashMap<String, String> fileLayoutMappingDataTypeMap,
                                        boolean useDataTypeInsert, PreparedStatement siroStmt,
                                        Bsession bsession, Session session) throws Exception {

        getLogger().log(Level.FINE, "Enter");
        File file = new File(fullFileName);
        int i = 0;
        long totalRowsInserted = 0;

        boolean isInvalid = false;
        PreparedStatement jobHistoryStmt = null;
        PreparedStatement validateInputSiroStmt = null;
        
        SimpleDateFormat dateFormatter = new SimpleDateFormat (envMgr.getConfig("epim.external.date.format"));
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat (envMgr.getConfig("epim.external.timestamp.format"));
        
        String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
        String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
        String syncInResultAction2 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
        String errorStatus2 = envMgr.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");
        
        // jxl builds DateCell values as GMT instants. Formatting in GMT keeps the text from
        // shifting by the server's zone offset.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        EPIMInternalCatalogValidator validator = null;
        
            int numColumnsInHeader = 0;
            boolean doAnyDataChecking = false;
            try {
                // The validator is needed only for data-type-aware parameter setting.
                if (useDataTypeInsert) {
                    validator = new EPIMInternalCatalogValidator(bsession);
                }
                long fileLength = 0;
                if (file != null) {
                    fileLength = file.length();
                }
                // TOTAL_ITEMS is the file size in bytes, but processing_count below is a running
                // total of characters in the row text. Progress therefore compares characters with
                // bytes. For example, a 20000-byte file may report 4500 after some rows.
                jobHistoryStmt = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
                jobHistoryStmt.execute();
                conn.commit();
                jobHistoryStmt.close();
                
                i=0;

                Workbook workbook = Workbook.getWorkbook(file);
                Sheet sheet = workbook.getSheet(options.getWorksheet());
                
                if (fileDefHasInvalidStartRowStopRow(fileDef)) {
                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
                    isInvalid = true;
                }
                else if (fileDef.getStartRow() != null) {
                    // The start row is 1-based and the sheet index is 0-based. For example, a
                    // start row of 3 begins reading at index 2.
                    i = fileDef.getStartRow().intValue()-1;   
                }
                else if (fileDef.getBeginRowMarker() != null) {  // find begin row marker
                    // This is the first row whose first cell starts with the marker. If there is
                    // no match and no stop row ends the search, reading starts at index 0.
                    for (int row=0; row<sheet.getRows(); row++) {
                        Cell [] record = sheet.getRow(row);  
                        if ((record != null) && (record.length > 0) && (record[0].getContents() != null) &&
                            (record[0].getContents().startsWith(fileDef.getBeginRowMarker()))) { // located begin row marker to start reading from
                            i = row;
                            break;
                        }
                        else if ((fileDef.getStopRow() != null) && (fileDef.getStopRow().intValue() < row)) {
                            writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                            isInvalid = true;
                            break;
                        }                            
                    }    
                }
                if (!isInvalid) {
                    HashMap<Long, String> typeMap = getTypeMap(fileLayoutMappingMap, fileLayoutMappingDataTypeMap);
                    
                    // checks if user selected any validation option and the data is not extended data
                    HashMap<String, Long> attrIds = new HashMap<String, Long>();                    
                    // Validation runs only when some check is selected and the data is not
                    // extended data. The empty-row check below always runs.
                    if ( (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) &&
                        (!isExtendedData(formatAttrMap)) ) {
                        doAnyDataChecking = true;
                    }
                    
                    // logic for processing input file rows
                    boolean rowValid = true;
                    boolean doInit = true;
                    // The header is always taken from sheet row 0, whatever start row or begin
                    // marker was found. The header's column count becomes the reference for the
                    // per-row checks.
                    String headerRow = constructString(sheet.getRow(0));
                    EPIMUtility.addSyncInResultEntry(conn,  jobId,  1L,  syncInResultActionHeader,  null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
                    doInit = false;
                    // -1 marks the header line as not being a data row.
                    HashMap<Long, String> colPositionNameMap = getFileRowValues(headerRow, fileDef, options.getShouldIgnoreWhiteSpace(), -1);
                    numColumnsInHeader = colPositionNameMap.size();
                    // If the job was already aborted, no rows are read.
                    boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
                    // This clears the flag on the caller's options object, so column-count
                    // checking stays off after this method returns.
                    options.setShouldCheckColumnCount(false);
                    long rowsProcessed = 0;
                    long rowsInserted    = 0;
                    jobHistoryStmt = conn.prepareStatement ("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");    
                    // The setting must parse as a positive integer. A missing or non-numeric value
                    // throws NumberFormatException, and 0 makes the modulo below throw
                    // ArithmeticException.
                    int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
                    long accumulatedProcessedSize = 0;

                    
                    for (i = i; i < sheet.getRows(); i++) {
                        if (done) {
                            break;
                        }
                        Cell [] record = sheet.getRow(i);
                        rowsProcessed++;
                        String inputLine = constructString(record);
                        accumulatedProcessedSize += inputLine.length();

                        // Parameter 1 is the 1-based count of processed rows. It is set before any
                        // check, so rows that are skipped or rejected still use up a number.
                        insertStmt.setLong(1, rowsProcessed);     
                        // Every numRowsPerCommit processed rows (with 500: at rows 500, 1000, …),
                        // this checks for an abort, stores progress and commits. Processed rows
                        // include skipped and failed rows.
                        if ( (rowsProcessed % numRowsPerCommit) == 0) {
                            done = JobsFacade.getInstance().checkAbortStatus(jobId);
                            jobHistoryStmt.setLong(1, accumulatedProcessedSize);
                            jobHistoryStmt.setLong(2, jobId);
                            jobHistoryStmt.execute();
                            conn.commit();
                        }
                        
                        // The stop row is compared with the 0-based sheet index, so the row at
                        // that index is still read. With a stop row of 10, indices 0 to 10 (eleven
                        // rows) can be imported.
                        if ((fileDef.getStopRow() != null) && (i > fileDef.getStopRow().intValue())) {
                            done = true;
                            break;
                        }
                        if ((fileDef.getEndRowMarker() != null) &&
                            (record != null) && (record.length > 0) && (record[0].getContents() != null) &&
                            (record[0].getContents().startsWith(fileDef.getEndRowMarker()))) { // located last row marker to stop at
                            done = true;
                            break;
                        }                            
                        // This catches an abort found at the commit point above, so the current
                        // row is not inserted.
                        if (done) {
                            break;
                        }
                        HashMap<Long, String> rowValues = new HashMap<Long, String>();
                        if (record != null) {
                            // Cell values are keyed by 1-based column position to match the header
                            // map.
                            for (int col = 0; col < record.length; col++) { // iterate through each column getting values
                                boolean isDecimal = isDecimalColumn(new Long(col+1), typeMap);
                                if (record[col].getType().equals(CellType.DATE)){  
                                    // A date cell with null contents is stored as null, not
                                    // formatted.
                                    if (record[col].getContents() == null){
                                        rowValues.put(new Long(col+1), record[col].getContents());
                                    }
                                    else if (record[col].getContents().length() <= 10) {
                                        rowValues.put(new Long(col+1), dateFormatter.format(((DateCell) record[col]).getDate()));
                                    }
                                    else {
                                        rowValues.put(new Long(col+1), dateTimeFormatter.format(((DateCell) record[col]).getDate()));
                                    }
                                }
                                else if ( record[col].getType().equals(CellType.NUMBER) && (isDecimal == true) ) {
                                    Double contents = ((NumberCell) record[col]).getValue();
                                    rowValues.put(new Long(col+1), contents.toString());
                                }
                                else {
                                    // Non-date cells, and number cells outside decimal columns,
                                    // use the displayed text, trimmed only when whitespace is
                                    // ignored.
                                    String contents = record[col].getContents();
                                    if ((contents != null) && options.getShouldIgnoreWhiteSpace()) {
                                        contents = contents.trim();
                                    }
                                    rowValues.put(new Long(col+1), contents);
                                }
                            }
                        }
                        rowValid = true;
                        rowValid = dataCheckForEmptyRow(options, constructString(record), conn, jobId, totalRowsInserted, logFileWriter, numColumnsInHeader, bsession, session);
                        if ( (rowValid == true) && (doAnyDataChecking == true) ) {
                            rowValid = dataCheckResult(options, rowValues, numColumnsInHeader, colPositionNameMap, conn, jobId, totalRowsInserted, rowsProcessed, logFileWriter, record, doInit, formatAttrMap, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, bsession, session);
                        }
                        boolean validateInputOk = true;
                        if (rowValid) {
                            try {
                                boolean truncatedData = false;
                                if (useDataTypeInsert) {
                                    try {
                                        truncatedData = setStatementParametersUsingDataTypes(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, formatAttrMap, insertStmt, totalRowsInserted, logFileWriter, jobId, conn, validator, options, session);
                                    }
                                    catch (Exception exc) {
                                        // The row number in this log line is the count before the
                                        // increment, while msg below uses the count after it. So
                                        // one row shows as 4 here and 5 in the result table.
                                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:") + totalRowsInserted);
                                        
                                        validateInputOk = false;
                                        // The counter advances even though nothing was inserted,
                                        // so later row numbers still line up with the input rows.
                                        totalRowsInserted++;
                                        String validateInputSiroInsertStmt = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (" + 
                                                                  DataAccessHelper.getCurrentDateString() + "," +
                                                                  "?," +
                                                                  jobId.longValue() + "," +                                                                  
                                                                  "'" + syncInResultAction2 + "'," +
                                                                  "'" + errorStatus2 + "'," +
                                                                  "?," +
                                                                  "?)";
                                        String msg = "Row " + totalRowsInserted + ": Invalid data type.";
                                        validateInputSiroStmt = conn.prepareStatement(validateInputSiroInsertStmt);
                                        validateInputSiroStmt.setLong(1, totalRowsInserted);
                                        validateInputSiroStmt.setString(2, msg);
                                        validateInputSiroStmt.setString(3, "");
                                        validateInputSiroStmt.execute();
                                        validateInputSiroStmt.close();
                                    }
                                }
                                else {
                                    truncatedData = setStatementParameters(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, insertStmt, totalRowsInserted, logFileWriter, jobId, conn, options, formatAttrMap);
                                }
                                if (validateInputOk) {
                                    insertStmt.execute();
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    // Commits here count inserts only, separately from the
                                    // processed-row commit above.
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }                                        
                                }
                            }
                            catch (SQLException exc) {
                                // A failed insert is retried through fixDataTruncation. If that
                                // returns true, the row counts as inserted and the truncation is
                                // logged; otherwise only the error is logged.
                                boolean truncatedData = fixDataTruncation(rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, insertStmt, totalRowsInserted, logFileWriter, jobId, conn, options, formatAttrMap);
                                if (truncatedData) {
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }                                        
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", bsession) + totalRowsInserted);
                                }
                                else {
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + exc.getMessage());
                                }
                            }
                        }
                        // Rows already recorded as data type errors get no second entry. Rows that
                        // failed the checks or the insert still get one.
                        if (siroStmt != null) {
                            if (validateInputOk) {
                                addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", "");
                            }
                        }
                    }
                    // This closes the caller's insert statement, but only when start and stop were
                    // valid.
                    insertStmt.close();
                }
                workbook.close();
            }
            catch (Exception e) {
                throw e;                
            }            
            finally {
                // Close errors are swallowed so they cannot replace an exception already in
                // flight.
                if (jobHistoryStmt != null) {
                    try {
                        jobHistoryStmt.close();
                    }
                    catch (Exception e){}
                }
            }
        getLogger().log(Level.FINE, "Exit");
        // This returns 0 when start/stop settings were invalid or the stop row was passed before
        // the begin marker.
        return numColumnsInHeader;
    }

}
