package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DsnFacade extends BaseFacade  {

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    public void processXls2007DataRow(List<String> record, long curRowNum, StringBuffer recordVal,
            CustomReadXlsxFileDataRowParamObj paramObj)
            throws Exception {
        if (paramObj.tciArray != null) {
            // A non-null tciArray sends every row down the batched path, and the return keeps the
            // single-statement logic below from also running for that row.
            processXls2007DataRowNEW(record, curRowNum, recordVal, paramObj);
            return;
        }
        String syncInResultAction = envMgr.getConfig(
                "sync.in.result.validateInput.status.error.without.import",
                "ERROR WITHOUT DATA IMPORT");
        String errorStatus = envMgr.getConfig(
                "sync.in.result.savedSetImport.status.error",
                "MATCHING DATA NOT FOUND");

        String delimitedRowString = "";
        if (recordVal != null) {
            delimitedRowString = recordVal.toString();
        }

        // Every row is counted here, including empty rows, rows past the stop row and the end
        // marker row. The count is taken before any of them is skipped.
        paramObj.rowsProcessed++;
        paramObj.accumulatedProcessedSize += delimitedRowString.length();
        // Parameter 1 of the reused insert statement is rebound on each row with the running
        // processed count, so the first row gets 1.
        paramObj.st.setLong(1, paramObj.rowsProcessed);

        // With numRowsPerCommit 100, the abort check and progress update run at rows 100, 200, 300
        // and so on. A zero interval throws ArithmeticException.
        if (paramObj.rowsProcessed % paramObj.numRowsPerCommit == 0L) { // consult job table every commit interval to see if this job is aborted
            // cancel the job if it is so
            paramObj.done = JobsFacade.getInstance().checkAbortStatus(
                    paramObj.jobId);
            paramObj.st3.setLong(1, paramObj.accumulatedProcessedSize);
            paramObj.st3.setLong(2, paramObj.jobId.longValue());
            paramObj.st3.execute();
            // This commit covers everything pending on paramObj.conn, not only the progress
            // update.
            paramObj.conn.commit();
        }
        // Check stop row, end-rec-marker
        if (paramObj.fileDef.getStopRow() != null
                && curRowNum > paramObj.fileDef.getStopRow().intValue()) {
            paramObj.done = true;
        }
        String curCell = null;
        // Only the first cell is compared, and the marker row itself is not imported. An empty
        // record list throws IndexOutOfBoundsException here.
        if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
            curCell = record.get(0);
            if (curCell != null
                    && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
                paramObj.done = true;
            }
        }

        // done may also have been set by the abort check above, so an aborted job skips the
        // current row as well.
        if (!paramObj.done) {
            // Collect the columns filled on the row
            HashMap<Long, String> rowValues = new HashMap<Long, String>();
            // Keys are 1-based column positions. For example, ["A","B"] becomes {1:"A", 2:"B"},
            // and null cells are stored as null values.
            int col = 0;
            if (record != null) {
                Iterator<String> iterator = record.iterator();
                while (iterator.hasNext()) {
                    curCell = iterator.next();
                    col++;
                    rowValues.put((long) col, curCell);
                }
            }

            boolean insertRow = true;
            // The empty-row check always runs, and the heavier data checks run only when it lets
            // the row through.
            insertRow = dataCheckForEmptyRow(paramObj.options, delimitedRowString,
                    paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                    paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession,
                    paramObj.session);

            // Data checking starts only if empty row check doesn't say false
            if (insertRow && paramObj.doAnyDataChecking) {
                insertRow = dataCheckResult(paramObj.options, rowValues,
                        paramObj.numColumnsInHeader, paramObj.colPositionNameMap,
                        paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                        paramObj.rowsProcessed, paramObj.logFileWriter, delimitedRowString,
                        paramObj.doInit, paramObj.formatAttrMap,
                        paramObj.fileLayoutMappingMap, paramObj.fileLayoutMappingDataTypeMap, paramObj.bsession, paramObj.session);
            }
            boolean ok = true;
            if (insertRow) {
                String insertSql = "";
                try {
                    // rowValues : key: column position (1 based), value :
                    // column value
                    boolean truncated = false;

                    if (paramObj.useDataTypeInsert) {
                        try {
                            truncated = setStatementParametersUsingDataTypes(
                                    false, rowValues, paramObj.cols,
                                    paramObj.fileLayoutMappingMap,
                                    paramObj.fileLayoutMappingDataTypeMap,
                                    paramObj.formatAttrMap, paramObj.st,
                                    paramObj.totalRowsInserted,
                                    paramObj.logFileWriter, paramObj.jobId, paramObj.conn,
                                    paramObj.validator, paramObj.session);
                        } catch (Exception e) {
                            // Invalid data type: write a log and add a failure entry
                            writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", paramObj.bsession,
                                "Invalid Data Type, Row #:") + paramObj.totalRowsInserted);
                            // ok false skips both the insert and the per-row sync-in result entry
                            // below.
                            ok = false;
                            // The counter is incremented before the message is built. The log line
                            // above shows the old value, while LINE_NUM and the message show the
                            // new one. For example, with 0 rows handled, the log line shows 0 and
                            // the entry reads "Row 1".
                            paramObj.totalRowsInserted++; // counts from 1 through
                                                // # of records handled

                            // add a sync in result for the failure
                            insertSql = "INSERT INTO B_SYNC_IN_RESULT "
                                    + "(ENTRY_TIMESTAMP, " + "LINE_NUM, "
                                    + "JOB_ID, " + "ACTION, "
                                    + "STATUS, " + "MESSAGE, "
                                    + "SOURCE_DATA) VALUES (";
                            String sqlPart1 = "?,";
                            String sqlPart2 = ",'" + syncInResultAction + "','";
                            String sqlPart3 = "',?,?)";

                            // The timestamp and job id are spliced into the SQL text. Only
                            // LINE_NUM, MESSAGE and SOURCE_DATA are bound.
                            insertSql += DataAccessHelper.getCurrentDateString() + ",";
                            insertSql += sqlPart1 + paramObj.jobId.longValue()
                                    + sqlPart2 + errorStatus + sqlPart3;
                            String msg = "Row " + paramObj.totalRowsInserted
                                    + ": Invalid data type.";
                            // A new statement is prepared for each failing row and closed right
                            // after it executes.
                            paramObj.errorSiroStmt = paramObj.conn.prepareStatement(insertSql);

                            // Statement defined: LINE_NUM // MESSAGE //
                            // SOURCE_DATA
                            paramObj.errorSiroStmt.setLong(1,paramObj.totalRowsInserted);
                            paramObj.errorSiroStmt.setString(2, msg);
                            paramObj.errorSiroStmt.setString(3, delimitedRowString);
                            paramObj.errorSiroStmt.execute();
                            paramObj.errorSiroStmt.close();

                        }
                    } else {// not using data type
                        truncated = setStatementParameters(false, rowValues,
                                paramObj.cols, paramObj.fileLayoutMappingMap,
                                paramObj.fileLayoutMappingDataTypeMap, paramObj.st,
                                paramObj.totalRowsInserted, paramObj.logFileWriter,
                                paramObj.jobId, paramObj.conn, paramObj.options,
                                paramObj.formatAttrMap);
                    }
                     if (ok) {
                         // In this path each row is executed immediately. rowsInserted counts only
                         // inserted rows, so this commit and the one at the processed-row interval
                         // fire independently.
                         paramObj.st.execute(); //parameters were set at beginning
                         paramObj.rowsInserted++;
                         paramObj.totalRowsInserted++;
                         if (paramObj.rowsInserted >= paramObj.numRowsPerCommit) {
                             paramObj.conn.commit();
                             paramObj.rowsInserted = 0;
                         }
                     }
                } catch (SQLException e) {
                    // Try to insert the row again with truncated data; commit
                    // according to the commit interval

                    boolean truncatedData = this.fixDataTruncation(rowValues,
                            paramObj.cols, paramObj.fileLayoutMappingMap,
                            paramObj.fileLayoutMappingDataTypeMap, paramObj.st,
                            paramObj.totalRowsInserted, paramObj.logFileWriter,
                            paramObj.jobId, paramObj.conn, paramObj.options,
                            paramObj.formatAttrMap);

                    // After a failed insert, the row counts as inserted only when
                    // fixDataTruncation returns true. Either way ok stays true, so the sync-in
                    // result entry below is still written.
                    if (truncatedData) {
                        paramObj.rowsInserted++;
                        paramObj.totalRowsInserted++;
                        if (paramObj.rowsInserted >= paramObj.numRowsPerCommit) {
                            paramObj.conn.commit();
                            paramObj.rowsInserted = 0;
                        }
                        writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", paramObj.bsession) + paramObj.totalRowsInserted);
                    } else {
                        writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession) + paramObj.totalRowsInserted);
                        writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession) + e.getMessage());
                    }
                }
            }

            // if doing save on import, add a B_SYNC_IN_RESULT entry for this row
            if (paramObj.siroStmt != null && ok == true) {
                // totalRowsInserted has already been incremented for this row, so the entry
                // carries its 1-based line number.
                addSyncInResultEntry(paramObj.conn, paramObj.siroStmt, paramObj.totalRowsInserted, "", delimitedRowString);
            }
         }
    }

        /*
         * NEW XLS API 2007
         */
        public void processXls2007DataRowNEW(List<String> record, long curRowNum, StringBuffer recordVal,
                CustomReadXlsxFileDataRowParamObj paramObj)
                        throws Exception {
        	// The configured action and status text are spliced into the failure SQL as quoted
        	// literals.
        	String syncInResultAction = envMgr.getConfig(
                    "sync.in.result.validateInput.status.error.without.import",
                    "ERROR WITHOUT DATA IMPORT");
            String errorStatus = envMgr.getConfig(
                    "sync.in.result.savedSetImport.status.error",
                    "MATCHING DATA NOT FOUND");
            
                //Bit scan flag, derived from option values
                boolean shouldScan = false; //Should scan at all
                boolean shouldScanHtmlControlChars = paramObj.options.getShouldScanHtmlControlChars();
                boolean shouldScanXmlInvalidChars = paramObj.options.getShouldScanXmlInvalidChars();
                // shouldScan is true when either scan option is on, and is passed along with the
                // two separate flags.
                if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
                	shouldScan = true;
                }

            String delimitedRowString = "";
            if (recordVal != null) {
                delimitedRowString = recordVal.toString();
            }

            paramObj.rowsProcessed++;
            paramObj.accumulatedProcessedSize += delimitedRowString.length();
            paramObj.st.setLong(1, paramObj.rowsProcessed);
            // Progress is written on a separate connection, so paramObj.conn is not committed here
            // and queued batch rows stay unsent until the batch threshold below is reached.
            if (paramObj.rowsProcessed % paramObj.numRowsPerCommit == 0L) { // consult job table every commit interval to see if this job is aborted
                // cancel the job if it is so
                paramObj.done = JobsFacade.getInstance().checkAbortStatus(
                        paramObj.jobId);
                // update the job history processing count on its own connection
                CustomDbConnection customConnection = null;
                Connection conn = null;
                try {
					// A failure here is only printed, and row processing continues with the
					// progress count not updated.
					customConnection = new CustomDbConnection();
					conn = customConnection.getConnection();
					String historySQL ="update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
	                PreparedStatement hSt = conn.prepareStatement(historySQL);
	                hSt.setLong(1, paramObj.accumulatedProcessedSize);
	                hSt.setLong(2, paramObj.jobId.longValue());
	                hSt.execute();
	                conn.commit();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally{
					  // The connection is released in finally, and any error while closing it is
					  // ignored.
					  try{  
						  if (customConnection != null) 
							  customConnection.closeIfLocal();
					  }catch(Exception e){
						  
					  }
				}
            }
            if (paramObj.fileDef.getStopRow() != null
                    && curRowNum > paramObj.fileDef.getStopRow().intValue()) {
                paramObj.done = true;
            }
            String curCell = null;
            if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
                curCell = record.get(0);
                if (curCell != null
                        && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
                    paramObj.done = true;
                }
            }

            // Only the first TableColumnInfo is used. This runs even when done is set, and an
            // empty tciArray throws ArrayIndexOutOfBoundsException.
            TableColumnInfo tci = paramObj.tciArray[0]; //For the time being

            String sInputLine = "";
            if (!paramObj.done) {
                // Collect the columns filled on the row
                HashMap<Long, String> rowValues = new HashMap<Long, String>();
                int col = 0;
                if (record != null) {
                    Iterator<String> iterator = record.iterator();
                    while (iterator.hasNext()) {
                        curCell = iterator.next();
                        col++;
                        rowValues.put((long) col, curCell);
                        //Comma-joined row values passed to the data checks
                        if (col > 0) {
                            sInputLine += ",";
                        }
                        sInputLine += curCell;
                    }
                }

                boolean insertRow = true;
                insertRow = dataCheckForEmptyRow(paramObj.options, delimitedRowString,
                        paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                        paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession,
                        paramObj.session);

                // Data checking starts only if empty row check doesn't say false
                if (insertRow && paramObj.doAnyDataChecking) {
                    // The data checks get the comma-joined cell values built above rather than the
                    // delimited row text.
                    insertRow = dataCheckResult(paramObj.options, rowValues,
                            paramObj.numColumnsInHeader, tci.getColumnPositionNameMap(),
                            paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted,
                            paramObj.rowsProcessed, paramObj.logFileWriter, sInputLine,
                            paramObj.doInit, tci.getFormatAttrMap(),
                            tci.getColumnNamePositionMap(), tci.getDataTypeMap(), paramObj.bsession, paramObj.session);
                }
                boolean ok = true;
                String insertSql = "";

	                //Set file identifier if exists
	                String autoSequenceFname = "";
	
	                
	                // Use the binding and batch updates for 2007 API
	                if (insertRow) {
	                    try {
	                        if (paramObj.useDataTypeInsert) {
	                            try {
	                                // The setter's return value replaces the check result, so a
	                                // false return keeps the row out of the batch.
	                                insertRow = setStatementParametersUsingDataTypes(
	                                		paramObj.totalRowsInserted, 
	                                		tci, //For now, just 0th one only
	                                		rowValues, 
	                                		shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, 
	                                		autoSequenceFname,
	                                        tci.getColumnNamePositionMap(),
	                                        paramObj.columnDataMapList.get(0), paramObj.options,  //For now, just 0th one 
	                                        paramObj.validator,
	                                        paramObj.logFileWriter, paramObj.session,
	                                        paramObj.conn,
	                                        RepositoryItemFacade.getInstance());                                   
	                            } catch (Exception e) {
	                                // Invalid data type: write a log and add a failure entry
	                                writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", paramObj.bsession,
	                                    "Invalid Data Type, Row #:") + paramObj.totalRowsInserted);
	                                ok = false;
	                                paramObj.totalRowsInserted++; // counts from 1 through
	                                                    // # of records handled
		
	                                // add a sync in result for the failure
	                                insertSql = "INSERT INTO B_SYNC_IN_RESULT "
	                                        + "(ENTRY_TIMESTAMP, " + "LINE_NUM, "
	                                        + "JOB_ID, " + "ACTION, "
	                                        + "STATUS, " + "MESSAGE, "
	                                        + "SOURCE_DATA) VALUES (";
	                                String sqlPart1 = "?,";
	                                String sqlPart2 = ",'" + syncInResultAction + "','";
	                                String sqlPart3 = "',?,?)";
		
	                                insertSql += DataAccessHelper.getCurrentDateString() + ",";
	                                insertSql += sqlPart1 + paramObj.jobId.longValue()
	                                        + sqlPart2 + errorStatus + sqlPart3;
	                                String msg = "Row " + paramObj.totalRowsInserted
	                                        + ": Invalid data type.";
	                                paramObj.errorSiroStmt = paramObj.conn.prepareStatement(insertSql);
		
	                                // Statement defined: LINE_NUM // MESSAGE //
	                                // SOURCE_DATA
	                                paramObj.errorSiroStmt.setLong(1,paramObj.totalRowsInserted);
	                                paramObj.errorSiroStmt.setString(2, msg);
	                                // In this path SOURCE_DATA is bound as an empty string, not
	                                // the row text.
	                                paramObj.errorSiroStmt.setString(3, "");
	                                paramObj.errorSiroStmt.execute();
	                                paramObj.errorSiroStmt.close();
	                            }
	                        } else {// not using data type
	                            try {
	                                // An SQLException from binding is logged and not rethrown.
	                                insertRow = setStatementParameters(
	                                		paramObj.totalRowsInserted, 
	                                		tci, //For now, just 0th one only
	                                		rowValues,
	                                		shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, 
	                                		autoSequenceFname,
	                                        tci.getColumnNamePositionMap(),
	                                        paramObj.columnDataMapList.get(0),
	                                        paramObj.options);                        
	                            } catch (SQLException e) {
	                                writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession) + paramObj.totalRowsInserted);
	                                writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession) + e.getMessage());
	                            }
	                        }
	                        if (insertRow) {
	                            // Rows are only queued here and reach the database when the batch
	                            // is executed.
	                            tci.getInsertStatement().addBatch(); //parameters were set at beginning
	                            tci.incrementRowsInserted();
	                            paramObj.totalRowsInserted++;
	                            // The batch flush threshold is 150 commit intervals. For example,
	                            // numRowsPerCommit 100 sends and commits every 15000 queued rows.
	                            // Rows below the threshold are still queued on the insert
	                            // statement when this method returns.
	                            if (tci.getRowsInserted() >= paramObj.numRowsPerCommit * 150) { //bigger commit batches
	                                tci.getInsertStatement().executeBatch();
	                                paramObj.conn.commit();
	                                tci.setRowsInserted(0L);
	                            }
	                        }
	                     } catch (SQLException e) {
	                         // A failure from binding, queueing or executing the batch is logged
	                         // and not rethrown, so the next row is still processed.
	                         writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession) + paramObj.totalRowsInserted);
	                         writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession) + e.getMessage());
	                     }
	                 }
	                    
                // if doing save on import, add a B_SYNC_IN_RESULT entry for this row
                if (paramObj.siroStmt != null && ok == true) {
                    // This entry is written on the shared connection for each row, while the data
                    // rows themselves may still be queued in the batch.
                    addSyncInResultEntry(paramObj.conn, paramObj.siroStmt, paramObj.totalRowsInserted, "", delimitedRowString);
                }
            }
        }

    // Sets paramObj.done on stop row or end row marker; the returned flag stays false
    private boolean fillDataCheckForDone(CustomReadXlsxFileDataRowParamObj paramObj, long curRowNum,
            List<String> record) throws Exception {
        boolean done = false;
        if (paramObj.fileDef.getStopRow() != null
                && curRowNum > paramObj.fileDef.getStopRow().intValue()) {
            paramObj.done = true;
        }
        String curCell = "";
        if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
            curCell = record.get(0);
            if (curCell != null
                    && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
                paramObj.done = true;
            }
        }
        return done;
    }
	    
}
