package com.mitevan.epim.shared.facade;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static String DUMMY_COLUMN = "__DUMMY_COLUMN__";

    /**
     * Returns true when a row's column count differs from the header's, except for the one-short
     * case below, which this method also pads. A null row is never a problem.
     */
    private boolean columnCountProblem(HashMap<Long, String> rowValues, int numColumnsInHeader) {
        boolean retValue = false;
        getLogger().log(Level.FINE, "Enter");

        if (rowValues != null) {
            if (rowValues.size() != numColumnsInHeader) {
                retValue = true;

                // A row that is one column short is accepted when its last
                // value is empty; the missing last column is filled with "null".
                if (rowValues.size() == (numColumnsInHeader - 1)) {
                    // Keys are 1-based column positions, so size() is the key of the last value
                    // present. With a 5-column header, a row with keys 1 to 4 checks key 4 and
                    // gains key 5.
                    String lastValue = (String) rowValues.get((long) rowValues.size());
                    if (lastValue == null || lastValue.equalsIgnoreCase("null")) {
                        retValue = false;
                        rowValues.put((long) numColumnsInHeader, "null");
                    }
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return retValue;
    }

    /**
     * Validate that non primary key columns have not changed when the primary keys equal those of the previous row.
     * Changed values are replaced with the previous row's value and reported; returns true if any were changed.
     */
    private boolean nonPriKeyValueProblem(HashMap<Long, String> rowValues, HashMap<Long, String> previousRowValues, HashMap<Long, String> colPositionNameMap,
            HashMap<String, String> attrNamesMap, HashMap<String, ArrayList<String>> priKeyMap, HashMap<String, ArrayList<String>> nonPriKeyMap, Connection conn,
            Long jobId, long rowNum, HashMap<String, String> autoSequenceMap) throws Exception {
        boolean retValue = false;
        String errorStatus = envMgr.getConfig("sync.in.result.validateInput.status.error", "ERROR");
        String action = envMgr.getConfig("sync.in.result.validateInput.text", "Validate Input");
        getLogger().log(Level.FINE, "Enter");

        // If any of these maps is null, nothing is checked and false is returned.
        if (rowValues != null && previousRowValues != null && priKeyMap != null && nonPriKeyMap != null) {
            Iterator<String> iter = priKeyMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();

                ArrayList<String> priKeyList = (ArrayList<String>) priKeyMap.get(key);
                boolean priKeysAreSame = true;
                // A null or empty key list leaves priKeysAreSame true, so the non-key columns are
                // compared anyway.
                if (priKeyList != null) {
                    Iterator<String> it = priKeyList.iterator();
                    while (it.hasNext()) {
                        String priKeyCol = (String) it.next();
                        String attrNameToGet = key + "_" + priKeyCol;
                        String sourceColName = attrNamesMap.get(attrNameToGet);
                        // Source column names containing DUMMY_COLUMN are treated like a missing
                        // mapping.
                        if (sourceColName == null || sourceColName.contains(DUMMY_COLUMN)) {
                            // no real source column, so the key cannot be compared.
                            priKeysAreSame = false;
                            continue;
                        }
                        Long colPosition = retrieveColPosition(colPositionNameMap, sourceColName);
                        String thisRowValue = rowValues.get(colPosition);
                        String prevRowValue = previousRowValues.get(colPosition);

                        if (!areEqual(thisRowValue, prevRowValue)) {
                            priKeysAreSame = false;
                        } else {
                            // values are equal, check that the attrName identifies a potential
                            // auto-gen column. If it does, it does not count as a pri key.
                            String autoGenCol = autoSequenceMap.get(attrNameToGet);
                            if (autoGenCol != null)
                                priKeysAreSame = false;
                        }
                    }
                }
                if (priKeysAreSame) {
                    // then any non pri key columns must also be the same.
                    getLogger().log(Level.FINE, "PriKeysAreSame for row numbers: " + rowNum + " and " + (rowNum + 1));
                    boolean discrepancy = false;
                    ArrayList<String> npKeyList = (ArrayList<String>) nonPriKeyMap.get(key);
                    if (npKeyList != null) {
                        Iterator<String> npIter = npKeyList.iterator();
                        while (npIter.hasNext()) {
                            String npKeyCol = npIter.next();
                            String attrNameToGet = key + "_" + npKeyCol;
                            String sourceColName = attrNamesMap.get(attrNameToGet);
                            Long colPosition = retrieveColPosition(colPositionNameMap, sourceColName);
                            String thisRowValue = rowValues.get(colPosition);
                            String prevRowValue = previousRowValues.get(colPosition);

                            if (!areEqual(thisRowValue, prevRowValue)) {
                                discrepancy = true;
                                retValue = discrepancy;
                                // replace with the previous row's value.
                                rowValues.put(colPosition, prevRowValue);
                                String msg = "Value for " + sourceColName + " [" + thisRowValue + "] does not equal previous row value [" + prevRowValue
                                        + "]  Row #" + (rowNum + 1);
                                getLogger().log(Level.FINE, "NonPriKey discrepancy: " + msg);
                                EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1, action, null, null, null, null, null, errorStatus, msg, null, null, null);

                            }
                        }
                    }
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return retValue;
    }

    /**
     * Compares case-insensitively, so "abc" equals "ABC". Two nulls are equal, while null and a
     * value are not.
     */
    private static boolean areEqual(String thisValue, String prevValue) {
        boolean theSame = true;

        if (thisValue == null && prevValue == null)
            theSame = true;
        else if (thisValue == null && prevValue != null)
            theSame = false;
        else if (thisValue != null && prevValue == null)
            theSame = false;
        else if (thisValue != null && !thisValue.equalsIgnoreCase(prevValue))
            theSame = false;

        return (theSame);
    }

    /**
     * Reads a delimited file whose first line is the header. It skips leading lines by start row
     * or begin marker, then binds and inserts each record through st. Returns the number of header
     * columns.
     */
    private int fillTableFromFileDelimited(String fullFileName, BfileDefinition fileDef, ArrayList<BpltRmtTableColumn> cols,
            HashMap<String, BformatAttr> formatAttrMap, PrintWriter logFileWriter, Long jobId, PreparedStatement st, Connection conn,
            HashMap<String, Long> fileLayoutMappingMap, HashMap<String, String> fileLayoutMappingDataTypeMap, ImportOptionsObj options, boolean useDataTypeInsert,
            PreparedStatement siroStmt, Bsession bsession, Session session) throws Exception {
        getLogger().log(Level.FINE, "Enter");

        long rowsInserted = 0;
        long totalRowsInserted = 0;
        PreparedStatement st3 = null;
        PreparedStatement errorSiroStmt = null;

        BufferedReader bufferedReader = null;
        BufferedInputStream buffIn = null;
        FileInputStream fin = null;

        String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
        String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");

        String syncInResultAction2 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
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
            long fileLength = 0;
            File f = new File(fullFileName);
            if (f != null) {
                fileLength = f.length();
            }
            // TOTAL_ITEMS holds the file size in bytes, not a row count; it is committed before
            // any row is read.
            st3 = conn.prepareStatement("update B_JOB_HISTORY " + "set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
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
            // Only this header entry is written with doInit true; every later entry is written
            // with false.
            EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus,
                    csvReader.getRawRecord(), null, null, null, doInit);
            doInit = false;

            HashMap<Long, String> colNamePositionMap = new HashMap<Long, String>();
            HashMap<String, Long> colNamePositionMapRev = new HashMap<String, Long>();
            setHeaderMaps(csvReader, colNamePositionMap, colNamePositionMapRev);

            numColumnsInHeader = colNamePositionMap.size();

            // The header is line 1, so the first data line is 2. With a start row of 4, the loop
            // below reads lines 2 and 3 and the read after the skipping returns line 4.
            long row = 2;
            if (fileDefHasInvalidStartRowStopRow(fileDef))
                writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
            else if (fileDef.getBeginRowMarker() != null && fileDef.getEndRowMarker() != null && fileDef.getBeginRowMarker().equals(fileDef.getEndRowMarker()))
                writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
            else if (fileDef.getStartRow() != null) {
                long startRow = fileDef.getStartRow().intValue();
                boolean keepGoing = true;
                while (keepGoing && row < startRow) {
                    if (fileDef.getEndRowMarker() == null || (fileDef.getEndRowMarker() != null && !csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))) {
                        keepGoing = csvReader.readRecord();
                        row++;
                    }
                }

            } else if (fileDef.getBeginRowMarker() != null) {
                // A stop row below 2 leaves no data line to import; only a message is logged.
                if (fileDef.getStopRow() != null) {
                    if (fileDef.getStopRow().intValue() < row) {
                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                    }
                }

                boolean keepGoing = csvReader.readRecord();
                while (keepGoing) {
                    if (fileDef.getStopRow() == null || row < fileDef.getStopRow().intValue()) {
                        if (csvReader.getRawRecord().startsWith(fileDef.getBeginRowMarker())) {
                            keepGoing = csvReader.readRecord();
                            row++;
                            if (fileDef.getEndRowMarker() != null) {
                                if (csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                            }
                            break;
                        } else {
                            keepGoing = csvReader.readRecord();
                            row++;
                        }
                    } else {
                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData", bsession));
                        break;
                    }
                }
            }

            boolean recordExists = csvReader.readRecord();
            if (recordExists) {

                boolean doAnyDataChecking = false;
                if (options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()) {
                    doAnyDataChecking = true;
                }

                // realRow keeps the file line number, including skipped lines; row restarts at 1
                // and counts only data records.
                long realRow = row; // used to not count ignored rows.
                row = 1;

                boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
                long numRows = 0;
                long rowsProcessed = 0;
                st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
                // This must be a positive integer. With 0, numRows never matches, so abort and
                // progress are never checked inside the loop.
                int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
                long accumulatedProcessedSize = 0;
                while (recordExists && !done) {
                    numRows++;
                    // Progress is counted in bytes of each raw record, the same unit as the file
                    // length stored in TOTAL_ITEMS, so processing_count can be read against that
                    // total.
                    accumulatedProcessedSize = accumulatedProcessedSize + csvReader.getRawRecord().getBytes().length;
                    // The first statement parameter is the file line number minus one, so the
                    // first data line after a header on line 1 binds 1.
                    st.setLong(1, realRow - 1);
                    // Every numRowsPerCommit records read, whether inserted or not, the abort
                    // status is checked again and progress is written and committed. An abort
                    // stops processing from the current record on.
                    if (numRows == numRowsPerCommit) {
                        rowsProcessed += numRows;
                        numRows = 0;
                        done = JobsFacade.getInstance().checkAbortStatus(jobId);
                        st3.setLong(1, accumulatedProcessedSize);
                        st3.setLong(2, jobId);
                        st3.execute();
                        conn.commit();
                    }
                    // The stop row is inclusive. A line starting with the end marker ends the
                    // import and is not inserted.
                    if ((fileDef.getStopRow() != null && realRow > fileDef.getStopRow()) || (fileDef.getEndRowMarker() != null && csvReader.getRawRecord().startsWith(fileDef.getEndRowMarker()))) {
                        done = true;
                    }

                    // Once done is set, no further record is read and the loop ends.
                    if (!done) {
                        HashMap<Long, String> rowValues = getCsvRowValues(csvReader, numColumnsInHeader, options);

                        boolean insertRow = true;
                        // do data check
                        if (insertRow && doAnyDataChecking)
                            insertRow = dataCheckResult(options, rowValues, numColumnsInHeader, colNamePositionMap, conn, jobId, totalRowsInserted, numRows,
                                    logFileWriter, csvReader.getRawRecord(), doInit, formatAttrMap, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, bsession,
                                    session);

                        boolean ok = true;
                        // set parameter and execute
                        if (insertRow) {
                            try {
                                boolean truncated = false;
                                // A data type failure fails only this row. It still advances
                                // totalRowsInserted, so later line numbers stay aligned, and it
                                // writes its own error entry instead of the regular one.
                                if (useDataTypeInsert) {
                                    try {
                                        truncated = setStatementParametersUsingDataTypes(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap,
                                                formatAttrMap, st, totalRowsInserted, logFileWriter, jobId, conn, validator, options, session);
                                    } catch (Exception e) {
                                        writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidDataType", bsession, "Invalid Data Type, Row #:") + totalRowsInserted);
                                        // fail row and continue
                                        ok = false;
                                        totalRowsInserted++;

                                        String siroSql = "INSERT INTO B_SYNC_IN_RESULT " + "(ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) "
                                                + "VALUES (" + DataAccessHelper.getCurrentDateString() + "," + "?" + "," + jobId.longValue() + ",'" + syncInResultAction2
                                                + "','" + errorStatus2 + "'," + "?" + ",?)";

                                        String msg = "Row " + totalRowsInserted + ": Invalid data type.";
                                        // Line number, message and raw record are bound as
                                        // parameters; only the job id and the two configured texts
                                        // are placed in the SQL text.
                                        errorSiroStmt = conn.prepareStatement(siroSql);
                                        errorSiroStmt.setLong(1, totalRowsInserted);
                                        errorSiroStmt.setString(2, msg);
                                        errorSiroStmt.setString(3, csvReader.getRawRecord());
                                        errorSiroStmt.execute();
                                        errorSiroStmt.close();
                                    }
                                } else
                                    truncated = setStatementParameters(false, rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, st, totalRowsInserted,
                                            logFileWriter, jobId, conn, options, formatAttrMap);
                                // When ok is false the insert is skipped, and so is the regular
                                // result entry below, because the error entry was already written.
                                if (ok) {
                                    st.execute();
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    // Commits happen in batches of numRowsPerCommit inserted rows.
                                    // Rows after the last full batch are not committed in this
                                    // method.
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }
                                }
                            } catch (SQLException e) {
                                boolean truncatedData = fixDataTruncation(rowValues, cols, fileLayoutMappingMap, fileLayoutMappingDataTypeMap, st, totalRowsInserted,
                                        logFileWriter, jobId, conn, options, formatAttrMap);
                                if (truncatedData) {
                                    rowsInserted++;
                                    totalRowsInserted++;
                                    if (rowsInserted >= numRowsPerCommit) {
                                        conn.commit();
                                        rowsInserted = 0;
                                    }
                                    writeLog(logFileWriter,
                                            envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", bsession) + totalRowsInserted);
                                } else {
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted);
                                    writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + e.getMessage());
                                }
                            }
                        }

                        if (siroStmt != null && ok) {
                            addSyncInResultEntry(conn, siroStmt, totalRowsInserted, "", csvReader.getRawRecord());
                        }

                        row++;
                        realRow++;

                        recordExists = csvReader.readRecord();
                    }

                }
                // The reader and the passed statement st are closed here only when at least one
                // data record was read.
                bufferedReader.close();
                st.close();
            }
        } catch (Exception e) {
            if (bufferedReader != null)
                bufferedReader.close();
            throw e;
        } finally {
            if (st3 != null) {
                try {
                    st3.close();
                } catch (Exception ignore) {
                }
            }
            if (errorSiroStmt != null) {
                try {
                    errorSiroStmt.close();
                } catch (Exception ignore) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignore) {
                }
            }
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (Exception ignore) {
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ignore) {
                }
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return numColumnsInHeader;
    }

}
