package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DsnFacade extends BaseFacade {
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Handles one parsed sheet row: it updates progress, checks for the end of the import,
	 * validates the row and inserts it.
	 */
	public void processXls2007DataRowForImportConfig(List<String> record, long curRowNum, StringBuffer recordValDelimitedBuf, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception
	{
		// A non-null pkCache routes the row to the batched multi-table path; the code below does
		// one insert per row.
		if (paramObj.pkCache != null)
		{
			processXls2007DataRowForImportConfigNEW(record, curRowNum, recordValDelimitedBuf, paramObj);
			return;
		}
		String delimitedRowString = "";
		if (recordValDelimitedBuf != null)
			delimitedRowString = recordValDelimitedBuf.toString();

		paramObj.rowsProcessed++;
		// Progress is counted in characters of the delimited row text, not in bytes of the file.
		paramObj.accumulatedProcessedSize += delimitedRowString.length();
		paramObj.st.setLong(1, paramObj.rowsProcessed); 
		
		// Every numRowsPerCommit processed rows, the abort status is read, the processed size is
		// saved for the job and the connection is committed. numRowsPerCommit must not be zero, or
		// the modulo throws ArithmeticException.
		if(paramObj.rowsProcessed%paramObj.numRowsPerCommit==0)
		{
			paramObj.done = JobsFacade.getInstance().checkAbortStatus(paramObj.jobId);
			paramObj.st3.setLong(1,paramObj.accumulatedProcessedSize);
			paramObj.st3.setLong(2,paramObj.jobId);
			paramObj.st3.execute();
			paramObj.conn.commit();		
		}
		paramObj.done = fillDataCheckForDone(paramObj, curRowNum, record);
		String curCell = "";
		if (! paramObj.done) {
			HashMap<Long, String> rowValues = new HashMap<Long, String>();
			
			int col = 0;
			if (record != null) {
				for (Iterator<String> iterator = record.iterator(); iterator.hasNext();) {
					// col is raised before the put, so cell keys start at 1, e.g. ["A","B"]
					// becomes {1:"A", 2:"B"}. Null cells are kept as null values.
					col++;
					curCell = iterator.next();
					rowValues.put(Long.valueOf(col), curCell);
				}			
			}
			boolean insertRow = true;
			// The empty-row check always runs; the fuller data check runs only when
			// doAnyDataChecking is set.
			insertRow = dataCheckForEmptyRow(paramObj.importOptions, delimitedRowString, paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted, 
					paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession, paramObj.session);

			if (insertRow && paramObj.doAnyDataChecking) {
				insertRow = dataCheckResult(paramObj.importOptions, rowValues, paramObj.numColumnsInHeader, 
						paramObj.previousRowValues, paramObj.colPositionNameMap, paramObj.attrNamesMap, 
						paramObj.priKeyMap, paramObj.nonPriKeyMap, paramObj.conn, paramObj.jobId, 
						paramObj.totalRowsInserted, paramObj.rowsProcessed, paramObj.logFileWriter, 
						delimitedRowString, paramObj.doInit, paramObj.columnMap, 
						paramObj.importConfig, paramObj.bsession, paramObj.session,paramObj.autoSequenceMap);
			}

			if (insertRow) {
				
				try {				
					setStatementParameters(false,paramObj.colNamePositionMap, rowValues,paramObj.autoSequenceMap,paramObj.attrNamesMap,
							paramObj.st,paramObj.totalRowsInserted,paramObj.logFileWriter,paramObj.jobId,paramObj.conn,paramObj.importOptions,paramObj.columnMap);
					paramObj.st.execute();
					paramObj.rowsInserted++;
					paramObj.totalRowsInserted++;
					// rowsInserted counts rows since the last commit and is reset;
					// totalRowsInserted is never reset.
					if(paramObj.rowsInserted>=paramObj.numRowsPerCommit)
					{
						paramObj.conn.commit();
						paramObj.rowsInserted = 0;
					}
				} catch (SQLException e) {
					//try again
					boolean truncatedData = fixDataTruncation(rowValues, paramObj.autoSequenceMap, paramObj.colNamePositionMap, paramObj.attrNamesMap,
							paramObj.st,  paramObj.totalRowsInserted, paramObj.logFileWriter, paramObj.jobId,  paramObj.conn, paramObj.importOptions,
							paramObj.columnMap);
					// True means the row was stored after trimming, so the counters advance as on
					// a normal insert. Otherwise the row is skipped and only logged.
					if (truncatedData) {
						paramObj.rowsInserted++;
						paramObj.totalRowsInserted++;
						if(paramObj.rowsInserted>=paramObj.numRowsPerCommit)
						{
							paramObj.conn.commit();
							paramObj.rowsInserted = 0;
						}
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedData", paramObj.bsession)+paramObj.totalRowsInserted);				
					}else{
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession)+paramObj.totalRowsInserted);
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession)+e.getMessage());
					}
				}	
				//Create SYNC_IN_RESULT_OBJ record for this row.
				if(paramObj.siroStmt != null)
					addSyncInResultEntry(paramObj.conn, paramObj.siroStmt, (paramObj.totalRowsInserted), "", delimitedRowString);
			}
		}//if (! paramObj.done) {
	}//End - public void processXls2007DataRowForImportConfig(List<String> record, long curRowNum, StringBuffer recordValDelimitedBuf, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception

	public void processXls2007DataRowForImportConfigNEW(List<String> record, long curRowNum, StringBuffer recordValDelimitedBuf, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception
	{
		String delimitedRowString = "";
		if (recordValDelimitedBuf != null)
			delimitedRowString = recordValDelimitedBuf.toString();

		paramObj.rowsProcessed++;
		paramObj.accumulatedProcessedSize += delimitedRowString.length();
		paramObj.st.setLong(1, paramObj.rowsProcessed); 
		
		if(paramObj.rowsProcessed%paramObj.numRowsPerCommit==0)
		{
			paramObj.done = JobsFacade.getInstance().checkAbortStatus(paramObj.jobId);
			paramObj.st3.setLong(1,paramObj.accumulatedProcessedSize);
			paramObj.st3.setLong(2,paramObj.jobId);
			paramObj.st3.execute();
			paramObj.conn.commit();		
		}
		// The stop row itself is still imported; only rows after it set done.
		if (paramObj.fileDef.getStopRow() != null) {
			//*** if we are beyond the stop row then stop
			if (curRowNum > paramObj.fileDef.getStopRow().intValue()) {
				paramObj.done = true;
			}			
		}
		boolean shouldScan = false;
		boolean shouldScanHtmlControlChars = paramObj.importOptions.getShouldScanHtmlControlChars();
		boolean shouldScanXmlInvalidChars = paramObj.importOptions.getShouldScanXmlInvalidChars();

		if (shouldScanHtmlControlChars == true || shouldScanXmlInvalidChars == true) {
			shouldScan = true;
		}
		String curCell = "";
		//*** test first cell for an EndRowMarker value
		if (paramObj.fileDef.getEndRowMarker() != null && record != null) {
			// Only the first cell is tested. A row that starts with the marker ends the import and
			// is not inserted itself.
			curCell = record.get(0);
			if (curCell != null && curCell.startsWith(paramObj.fileDef.getEndRowMarker())) {
				paramObj.done = true;
			}
		}
		if (! paramObj.done) {
			HashMap<Long, String> rowValues = new HashMap<Long, String>();
			
			int col = 0;
			if (record != null) {
				for (Iterator<String> iterator = record.iterator(); iterator.hasNext();) {
					col++;
					curCell = iterator.next();
					rowValues.put(Long.valueOf(col), curCell);
				}			
			}
			boolean insertRow = true;
			insertRow = dataCheckForEmptyRow(paramObj.importOptions, delimitedRowString, paramObj.conn, paramObj.jobId, paramObj.totalRowsInserted, 
					paramObj.logFileWriter, paramObj.numColumnsInHeader, paramObj.bsession, paramObj.session);

			if (insertRow && paramObj.doAnyDataChecking) {
				insertRow = dataCheckResult(paramObj.importOptions, rowValues, paramObj.numColumnsInHeader, 
						paramObj.previousRowValues, paramObj.colPositionNameMap, paramObj.attrNamesMap, 
						paramObj.priKeyMap, paramObj.nonPriKeyMap, paramObj.conn, paramObj.jobId, 
						paramObj.totalRowsInserted, paramObj.rowsProcessed, paramObj.logFileWriter, 
						delimitedRowString, paramObj.doInit, paramObj.columnMap, 
						paramObj.importConfig, paramObj.bsession, paramObj.session,paramObj.autoSequenceMap);
			}

			if (insertRow) {
				
			// Every ICD gets the same rowValues and its own insert statement; the arrays and lists
			// are indexed order-1. totalRowsInserted grows once per ICD, so one sheet row can add
			// several.
			for (int order = 1; order <= paramObj.numIcds; order++) {
				ICDNodeObj icdNodeObj = paramObj.icdNodeObjArray[order-1];
				Long icdId = icdNodeObj.getIcd().getImportConfigDetailId();
				TableColumnInfo tci = paramObj.tciArray[order-1];
				PreparedStatement st = tci.getInsertStatement();
				HashMap<String, Long> pMap = getParentRecordNums(icdNodeObj, paramObj.importConfigUpdatesTableMap);
				HashMap<String, ColumnData> columnDataMap =  paramObj.columnDataMapList.get(order-1);
				HashMap<Long, Long>priKeySourceColMap =  paramObj.priKeySourceColMapList.get(order-1);
				try {
					insertRow = setStatementParameters(paramObj.totalRowsInserted, pMap,icdId, tci, 
							rowValues, shouldScan, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, 
							paramObj.autoSequenceMap, paramObj.colNamePositionMap, order-1, paramObj.pkCache, columnDataMap, priKeySourceColMap, paramObj.importOptions, paramObj.columnMap);
					if(insertRow)
					{
						st.addBatch();
						tci.incrementRowsInserted();
						paramObj.totalRowsInserted++;
						// Each ICD table flushes its own batch once it holds numRowsPerCommit*150
						// rows, e.g. 100 per commit gives 15000 rows. Partial batches stay pending
						// until processXls2007RowList flushes them after the sheet is parsed.
						if(tci.getRowsInserted()>=(paramObj.numRowsPerCommit*150))
						{
							st.executeBatch();
							paramObj.conn.commit();
							tci.setRowsInserted(0L);
						}
					}
				} 
				catch (SQLException e) {
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", paramObj.bsession)+paramObj.totalRowsInserted);
						writeLog(paramObj.logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", paramObj.bsession)+e.getMessage());			
				}	
			}
				//Create SYNC_IN_RESULT_OBJ record for this row.
				if(paramObj.siroStmt != null) {
					String msg = "";
					paramObj.siroStmt.setLong(1, paramObj.totalRowsInserted);
					paramObj.siroStmt.setString(2, msg);
					// This path stores the line rebuilt from rowValues, not delimitedRowString.
					paramObj.siroStmt.setString(3, reConstructInputLineFromRowValues(rowValues));
					paramObj.siroStmt.addBatch();
					paramObj.siroRowsInserted++;
					// Result rows are batched at numRowsPerCommit*200, e.g. 100 gives 20000, and
					// committed with the connection.
					if (paramObj.siroRowsInserted>=(paramObj.numRowsPerCommit*200)) {
						paramObj.siroStmt.executeBatch();
						paramObj.conn.commit();
						paramObj.siroRowsInserted=0;
					}
				}
			}
		}//if (! paramObj.done) {
	}//End - processXls2007DataRowForImportConfigNEW

	/**
	 * Only the column letters count, e.g. "B3" to "E7" gives 4 - 1 = 3. The result is negative
	 * when the second column comes before the first.
	 */
	public static int getDistance(String fromColRefString, String toColRefString) {
		String fromColRef = getExcelCellRef(fromColRefString);
		String toColRef = getExcelCellRef(toColRefString);

		return (CellReference.convertColStringToIndex(toColRef) - CellReference.convertColStringToIndex(fromColRef));
	}
	
	// Returns the column letters of a cell reference (the part before the first digit).
	public static String getExcelCellRef(String fromColRef) {
		if (fromColRef != null) {
			int i;
			for (i = 0; i < fromColRef.length()	&& !Character.isDigit(fromColRef.charAt(i)); i++) {}

			// A reference with no leading letters, such as "12" or "", comes back unchanged; null
			// returns null.
			if (i == 0) {
				return fromColRef;
			} 
			return fromColRef.substring(0, i);
		}
		
		return null;
	}
	public void processXls2007RowList(String filename, long startRowNum, CustomReadXlsxFileDataRowParamObj paramObj) throws Exception {
	    OPCPackage pkg = OPCPackage.open(filename);
	    XSSFReader r = new XSSFReader( pkg );
	    ReadOnlySharedStringsTable sst = new ReadOnlySharedStringsTable(pkg);
	    
	      XSSFReader xssfReader = new XSSFReader(pkg);
	      StylesTable styles = xssfReader.getStylesTable();
	      XMLReader parser =
	            fetchSheetParser(styles, sst, startRowNum, paramObj);

	    Iterator<InputStream> sheets = r.getSheetsData();
	    // only the first sheet is read
	    if(sheets.hasNext()) 
	    {
	    		InputStream sheet = sheets.next();
		    	// iterate over all the rows
			      InputSource sheetSource = new InputSource(sheet);
			      parser.parse(sheetSource);
		    	
				// tciArray is set only for the batched path, whose remaining table and result
				// batches must be executed here after the parse.
				if(paramObj.tciArray != null)
				{
					for (int order = 1; order <= paramObj.numIcds; order++) {
						TableColumnInfo tci = paramObj.tciArray[order-1];
						PreparedStatement st = tci.getInsertStatement();
						st.executeBatch();
					}
					if(paramObj.siroStmt != null)
						paramObj.siroStmt.executeBatch();
				}
			    sheet.close();
	    }
	    
	}//End processXls2007RowList
	
	public XMLReader fetchSheetParser(StylesTable styles, ReadOnlySharedStringsTable sst, long startRowNum, CustomReadXlsxFileDataRowParamObj paramObj)
		      throws SAXException {
		    XMLReader parser = XMLReaderFactory.createXMLReader(
		        "org.apache.xerces.parsers.SAXParser"
		    );
		    // sheet data needs no DOCTYPE or external entities
		    parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    ContentHandler handler = new SheetHandler(styles, sst, startRowNum, paramObj);
		    parser.setContentHandler(handler);
		    return parser;
		  }//End fetchSheetParser

	
}//End public class DsnFacade extends BaseFacade
