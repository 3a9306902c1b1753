/*
 * Copies an .xlsx workbook to an output path and then edits that copy in memory. It can fill a
 * rectangular table on one sheet with records read from a CSV or xlsx "delta" file, or insert a
 * column and shift cells and formula references to the right. open() must run first: it writes the
 * source to the output path and reloads it from there into the shared workbook field, which every
 * public edit method reads and close() writes back to the output path. The private loaders turn
 * the delta file into either a list of name-to-value maps (vertical fill, one map per record) or a
 * map from name to value list (horizontal fill). updateTargetTableCellsWithDeltaDataFile then
 * matches those names against header text found in the sheet. Formulas are re-evaluated after each
 * edit so their cached results match the new values.
 */
package com.mitevan.epim.shared.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Each instance holds at most one open workbook, from open() until close() or clean(), so one
 * instance serves one file at a time.
 */
public class XlsxFileChangeHelper {
	/**
	 * Static, so every instance logs through the same facade logger.
	 */
	private static EPIMLogger logger = EPIMLogManager
			.getInstance().getLogger("com.mitevan.epim.facade");
    
	/**
	 * In vertical fill the start row holds column names and each record goes into a row below it.
	 * In horizontal fill the start column holds record keys and each value goes into a column to
	 * the right of it.
	 */
	public final static int RECORD_FILL_DIRECTION_TYPE_VERTICAL = 0;
	public final static int RECORD_FILL_DIRECTION_TYPE_HORIZONTAL = 1;
	
	private final static char LETTERS_IN_EN_ALFABET = 26;
    /**
     * Radix used by getReferenceForColumnIndex to turn a zero-based index into column letters.
     */
    private final static char BASE = 26;
    /**
     * Added to a digit 0..25 to get the letters 'A'..'Z'.
     */
    private final static char A_LETTER = 'A';
	
	private String sourceFilePath="";
	private String outputFilePath="";
	private String xlsxFileEncodeName="";
	
	
	/**
	 * Only stores the paths; no file is read or written until open() is called.
	 */
	public XlsxFileChangeHelper(String sourceFilePath, String outputFilePath, String xlsxFileEncodeName){
		this.sourceFilePath=sourceFilePath;
		this.outputFilePath=outputFilePath;
		this.xlsxFileEncodeName=xlsxFileEncodeName;
	}
	
	/**
	 * Null until open(); after that it always holds the copy loaded from outputFilePath, not the
	 * source file.
	 */
	private XSSFWorkbook workbook;
	
    /**
     * Must be called before any other public method except clean(), since they all read the
     * workbook field.
     */
    public void open() throws InvalidFormatException, IOException {
        // Opening from a File gives the source workbook, which is first saved unchanged to
        // outputFilePath.
        workbook = new XSSFWorkbook(new File(sourceFilePath));
        writeToFile(workbook, outputFilePath);
        workbook.close();
        
        // Reopening from a stream reads the whole copy into memory, so close() can later overwrite
        // outputFilePath, the file this workbook came from.
        workbook = new XSSFWorkbook(new FileInputStream(outputFilePath));
    }
    
    /**
     * Returns the number of rows in the given sheet.
     * @param sheetIndex
     * @return
     */
    public int getNumberOfRows(int sheetIndex) {
        // The assert is checked only when assertions are enabled; otherwise a call before open()
        // fails later with a NullPointerException.
        assert workbook != null;
        
        int sheetNumber=workbook.getNumberOfSheets(); 
        logger.fine("Found " + sheetNumber + " sheets.");
        // Sheet indexes are zero-based, so an index equal to or above the sheet count is rejected
        // with a message giving both numbers.
        if(sheetIndex>=sheetNumber){
        	throw new RuntimeException("Sheet index "+sheetIndex+" invalid, we have "+sheetNumber+" sheets");
        }
        
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        // getLastRowNum is the zero-based index of the last row, so adding one gives a count; rows
        // 0..9 give 10, and gaps between rows are counted too.
        int rowNum = sheet.getLastRowNum() + 1;
        logger.fine("Found " + rowNum + " rows.");
        return rowNum;
    }
    
    /**
     * Fill or update values of cells in target table with the records loaded from the delta data file.
     * @param targetTableSheetIndex 
     * @param targetTableStartCellRefStr A CellReference for the upper-left cell of current imported Work Book table
     * @param targetTableEndCellRefStr A CellReference for the lower-right cell of current imported Work Book table
     * @param targetTableFillDirectionType decide the direction which the data records are filled, or updated, into current imported Work Book table
     * @return true if successful, false otherwise.
     *
     */
    public boolean updateTargetTableCellsWithDeltaDataFile(String deltaDataFileType, String deltaDataFilePath, String deltaDataFileEncodeName, String deltaDataFileDelimiter, int targetTableSheetIndex, String targetTableStartCellRefStr, String targetTableEndCellRefStr, int targetTableFillDirectionType, StringBuffer errBuf){	
        assert workbook != null;
        
        // Stays true unless an exception is caught below; range and load failures return false
        // directly instead.
        boolean ret = true;
        int startRowNum = 0;
        int startCellNum = 0;
        int endRowNum  = 0;
        int endCellNum  = 0;
        
        try{
            // A fresh evaluator is created and its cached results are cleared before any cell
            // changes.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            evaluator.clearAllCachedResultValues();

            Sheet sheet = workbook.getSheetAt(targetTableSheetIndex);
            
            // CellReference parses text such as "B3" into a zero-based row 2 and column 1.
            CellReference startCellref = new CellReference(targetTableStartCellRefStr);
        	startRowNum = startCellref.getRow();
        	startCellNum = startCellref.getCol();
        	
        	CellReference endCellref = new CellReference(targetTableEndCellRefStr);
        	endRowNum = endCellref.getRow();
        	endCellNum = endCellref.getCol();
        	// Start and end may be equal in either direction; only a reversed range is refused,
        	// with the reason appended to errBuf.
        	if(startRowNum>endRowNum){
        		errBuf.append("startRowNum " + startRowNum + " > endRowNum " + endRowNum);
        		return false;
        	}
        	
        	if(startCellNum>endCellNum){
        		errBuf.append("startCellNum " + startCellNum + " > endCellNum " + endCellNum);
        		return false;
        	}
        	
        	int fillMaxRecordSize = 0;
        	
        	// The start row is the header, so the data capacity is the rows after it. For A1:D11
        	// that is 11 - 1 = 10 records in rows 2..11.
        	if(targetTableFillDirectionType == RECORD_FILL_DIRECTION_TYPE_VERTICAL ){
        		fillMaxRecordSize = endRowNum - startRowNum;
        		ArrayList<HashMap<String, String>> fillRecordDataMapList = new ArrayList<HashMap<String, String>>();
        		// The loader fills the list in place and stops after at most fillMaxRecordSize
        		// records; false means the file could not be read or its type is unknown.
        		boolean importFlag = loadDeltaDataForVerticalFill(deltaDataFileType, deltaDataFilePath, deltaDataFileEncodeName, deltaDataFileDelimiter, fillRecordDataMapList, fillMaxRecordSize, errBuf);
                if(!importFlag){
                	errBuf.append( "Fail to load delta data from file: "+deltaDataFilePath + " deltaDataFileType " + deltaDataFileType);
                    return false;
                }
        		
                // An empty delta file changes nothing and still counts as success; this return
                // skips the formula re-evaluation at the end.
                if(fillRecordDataMapList.size()<=0){
                	return true;
                }
                
                // Writes only as many rows as there are records. Four records into a ten-row table
                // gives min(4, 10) = 4.
                fillMaxRecordSize = Math.min(fillRecordDataMapList.size(), (endRowNum - startRowNum));
                
                Row startRow = sheet.getRow(startRowNum);
                Cell cell = null;
                HashMap<String, String> cellIndexToNameMap = new HashMap<String, String>();
                String cellColName = "";
                String cellNewVal = "";
                int cellIndex;
                
                // Maps each non-empty header cell in the range to its text, keyed by the column
                // index as a string. Columns with a missing or empty header are never written
                // below.
                for(cellIndex=startCellNum; cellIndex<=endCellNum; cellIndex++){
                	cell = startRow.getCell(cellIndex);
                	if(cell == null){
                		continue;
                	}
                	cellColName = cell.getStringCellValue();
                	if(cellColName == null || cellColName.equals("")){
                		continue;
                	}
                	// If two columns carry the same header text, both map to that name and receive
                	// the same record value.
                	cellIndexToNameMap.put(String.valueOf(cellIndex), cellColName);
                }
                
                if(cellIndexToNameMap.size()>0){
                	if(fillMaxRecordSize>0){
                		HashMap<String, String> rowDataNameToValMap = null;
                		Row row = null;
                		int cellType = 0;
                		int pos = 0;
                		int rowIndex;
                		// Inclusive last row to fill: records go to rows startRowNum+1 through
                		// startRowNum+fillMaxRecordSize in list order, with pos as the list index.
                		// Start row 0 and 4 records fill rows 1..4.
                		int updateEndRowNum = startRowNum + fillMaxRecordSize;
            			for(rowIndex = (startRowNum + 1); rowIndex <= updateEndRowNum; rowIndex++){
            				row = sheet.getRow(rowIndex);
            				rowDataNameToValMap = fillRecordDataMapList.get(pos);
            				pos++;
            				
                    		for(cellIndex=startCellNum; cellIndex<=endCellNum; cellIndex++){
                    			cellColName = cellIndexToNameMap.get(String.valueOf(cellIndex));
                        		if(cellColName == null || cellColName.equals("")){
                        			continue;
                        		}
                        		cellNewVal = rowDataNameToValMap.get(cellColName);
                        		// A missing target cell is created as a string cell, so it takes
                        		// the text as-is through the STRING branch below.
                        		cell = row.getCell(cellIndex);
                            	if(cell == null){
                            		cell = row.createCell(cellIndex, Cell.CELL_TYPE_STRING);
                            	}
                            	// The existing cell's type decides the conversion. Numeric cells
                            	// get a parsed double, string and blank cells get the text, and
                            	// boolean cells get true or false. Formula and error cells are
                            	// left untouched, so computed values in the table survive a fill.
                            	cellType = cell.getCellType();
                            	switch(cellType){
                                case Cell.CELL_TYPE_NUMERIC:
                                	try{
                                		// "3.5" is stored as 3.5; text that is not a number
                                		// throws, the stack trace is printed and the cell keeps
                                		// its old number.
                                		cell.setCellValue(Double.parseDouble(cellNewVal));
                                	}catch(Exception ex){
                                		ex.printStackTrace();
                                	}
                                    break;
                                case Cell.CELL_TYPE_STRING:
        							logger.fine("CELL_TYPE_STRING-- cellNewVal = " + cellNewVal);
        							cell.setCellValue(cellNewVal);
                                    break;
                                case  Cell.CELL_TYPE_FORMULA:
        							logger.fine("CELL_TYPE_FORMULA-- cellNewVal = " + cellNewVal);
        							break;
                                // Setting text on a blank cell makes it a string cell holding the
                                // new value.
                                case Cell.CELL_TYPE_BLANK:
                                	cell.setCellValue(cellNewVal);
        							logger.fine("blank-- cellNewVal = " + cellNewVal);
        							break;
                                case Cell.CELL_TYPE_BOOLEAN:
                                	// Only "1", "true" or "t", in any case, give true; "yes", "0"
                                	// and null all give false.
                                	if(cellNewVal!=null && (cellNewVal.equals("1") || cellNewVal.equalsIgnoreCase("true") || cellNewVal.equalsIgnoreCase("t"))){
                                		cell.setCellValue(true);
                                	} else{
                                		cell.setCellValue(false);
                                	}
                                    break;
                                case Cell.CELL_TYPE_ERROR:
                                	break;
                                default:
                                	cell.setCellValue(cellNewVal);
                                	logger.fine("def -- cellNewVal = " + cellNewVal);
                                	break;
                                }
                            	
                        		
                    		}
            			}
                	} else{
                		logger.fine("fillMaxRecordSize = " + fillMaxRecordSize);
                	}
                } 
        	} else if(targetTableFillDirectionType == RECORD_FILL_DIRECTION_TYPE_HORIZONTAL){ // updateDirection == horizontal 
        		// The start column holds keys and each row's values go to its right, so the
        		// capacity is the columns after the key column. For A1:E5 that is 4 columns, B..E.
        		fillMaxRecordSize = endCellNum - startCellNum;
        		HashMap<String, ArrayList<String>> fillRecordNameToDataListMap = new HashMap<String, ArrayList<String>>();
        		// Each name maps to its values in record order; the loader stops after about
        		// fillMaxRecordSize records.
        		boolean importFlag = loadDeltaDataForHorizontalFill(deltaDataFileType, deltaDataFilePath, deltaDataFileEncodeName, deltaDataFileDelimiter, fillRecordNameToDataListMap, fillMaxRecordSize, errBuf);
                if(!importFlag){
                	errBuf.append( "Fail to load delta data from file: "+deltaDataFilePath + " deltaDataFileType " + deltaDataFileType);
                    return false;
                }
        		
                if(fillRecordNameToDataListMap.size()<=0){
                	return true;
                }
                
                // Both loaders append one value per named column for every record, so every list
                // has the same length and the first list stands for all of them.
                if(fillRecordNameToDataListMap.values().iterator().next().size()<=0){
                	return true;
                }
                
                fillMaxRecordSize = Math.min(fillRecordNameToDataListMap.values().iterator().next().size(), endCellNum - startCellNum);
                ArrayList<String> dataList = fillRecordNameToDataListMap.values().iterator().next();
                
                int updateColSize = dataList.size();
                
                Cell cell = null;
                
                // Number of value columns actually written. Three values per key in an A..E range
                // gives min(3, 4) = 3.
                int fillMaxRecordColSize = Math.min(updateColSize, endCellNum - startCellNum);
                logger.fine("fillMaxRecordColSize =  " + fillMaxRecordColSize + " updateColSize = " + updateColSize);
        		if(fillMaxRecordColSize>0){
        			Row row = null;
        			int rowIndex = 0;
        			
        			int cellIndex = 0;
                	String key = "";
                	String cellNewVal = "";
                	// The key sits in the start column and values start one column right of it;
                	// dataCellEndIndex is exclusive. With start column 0 and 3 values, columns 1,
                	// 2 and 3 are written.
                	int keyCellIndex = startCellNum;
            		int dataCellStartIndex = keyCellIndex + 1;
            		int dataCellEndIndex = dataCellStartIndex + fillMaxRecordColSize;
            		int pos = 0;
            		Cell startCell = null;
            		
            		// Unlike vertical fill there is no header row here, so the start row itself is
            		// matched and filled.
            		for(rowIndex=startRowNum; rowIndex<=endRowNum; rowIndex++){
            			row = sheet.getRow(rowIndex);
            			
            			startCell = row.getCell(keyCellIndex);
                    	// The key must equal a delta-file header exactly; rows with an empty or
                    	// unmatched key are skipped and left unchanged.
                    	key = startCell.getStringCellValue();
                    	
                    	if(key == null || key.equals("")){
                    		continue;
                    	}
                    	
                    	dataList = fillRecordNameToDataListMap.get(key);
                    	
                    	if(dataList==null){
                    		continue;
                    	}
                    	
                    	pos = 0;
                    	// pos restarts at zero for each matched row, so every row takes the first
                    	// fillMaxRecordColSize values of its own list.
                    	for(cellIndex=dataCellStartIndex; cellIndex < dataCellEndIndex; cellIndex++){
                    		cellNewVal = dataList.get(pos);
        					pos++;
                    		cell = row.getCell(cellIndex);
                        	if(cell == null){
                        		cell = row.createCell(cellIndex, Cell.CELL_TYPE_STRING);
                        	}
                        	
                            // Uses the same per-type conversion as vertical fill, so formula and
                            // error cells are again left untouched.
                            switch(cell.getCellType()){
                            case Cell.CELL_TYPE_NUMERIC:
                            	try{
                            		cell.setCellValue(Double.parseDouble(cellNewVal));
                            	}catch(Exception ex){
                            		ex.printStackTrace();
                            	}
                                break;
                            case Cell.CELL_TYPE_STRING:
                            	cell.setCellValue(cellNewVal);
                                break;
                            case  Cell.CELL_TYPE_FORMULA:
                            	break;
                            case Cell.CELL_TYPE_BOOLEAN:
                            	if(cellNewVal!=null && (cellNewVal.equals("1") || cellNewVal.equalsIgnoreCase("true") || cellNewVal.equalsIgnoreCase("t"))){
                            		cell.setCellValue(true);
                            	} else{
                            		cell.setCellValue(false);
                            	}
                                break;
                            case Cell.CELL_TYPE_BLANK:
                            	cell.setCellValue(cellNewVal);
                            	logger.fine("blank-- cellNewVal = " + cellNewVal);
                            	break;
                            case Cell.CELL_TYPE_ERROR:
                            	break;
                            default:
                            	cell.setCellValue(cellNewVal);
                            	logger.fine("def-- cellNewVal = " + cellNewVal);
                            	break;
                            }
                    	}
            		}
            		
        		}
        	}
        	
            // Recomputes every formula in the workbook so that cached results reflect the newly
            // written values before the file is saved.
            XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
        }catch(Exception ex){
        	ex.printStackTrace();
        	ret = false;
        	errBuf.append(ex.getMessage());
        }
        
        return ret;
    }
    
    /**
     * Insert a new column before the given column.
     * @param sheetIndex
     * @param columnIndex
     *
     */
    public void insertNewColumnBefore(int sheetIndex, int columnIndex) {
        assert workbook != null;
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        evaluator.clearAllCachedResultValues();

        Sheet sheet = workbook.getSheetAt(sheetIndex);
        // The row count comes from the last row number, while the column count comes from the
        // header row only.
        int nrRows = getNumberOfRows(sheetIndex);
        
        // getLastCellNum is one past the last header cell's index, so the shifting loop below
        // starts by writing into the first free column.
        int nrCols = getNrColumns(sheetIndex);
        logger.fine( "Inserting new column at " + columnIndex);
        // Start shifting columns to the right, from right to left.
        // Each one is copied to one besides to it (the new column).
        int cellType = 3;
        for (int row = 0; row < nrRows; row++) {
            Row r = sheet.getRow(row);

            if (r != null) {
                // Works right to left so that each cell is copied before its own column is
                // overwritten. With columnIndex 1 and nrCols 3, column 3 gets column 2, then
                // column 2 gets column 1, and column 1 is cleared afterwards.
                for (int col = nrCols; col > columnIndex; col--) {
                    Cell c = r.getCell(col);
                    if (c != null) {
                        // Remove the existing cell - we cannot overwrite later.
                        r.removeCell(c);
                    }
                    // If the source cell is missing, the target stays empty because its old cell
                    // was already removed.
                    c = r.getCell(col-1);
                    if (c != null) {
                        // The new cell takes the source's type; cloneCell then copies its style,
                        // comment and value or formula.
                        Cell newCell = r.createCell(col, c.getCellType());
                        cloneCell(newCell, c); // copies formulas as well.
                        // See if we need to update formulas.
                        if ( newCell.getCellType() == Cell.CELL_TYPE_FORMULA )  {
                            // A shifted formula is rewritten so that references to the inserted
                            // column or any column right of it point one column to the right. It
                            // is then re-registered and evaluated.
                            newCell.setCellFormula(updateFormula(newCell.getCellFormula(), columnIndex));
                            evaluator.notifySetFormula(newCell);
                            evaluator.evaluate(newCell);
                            evaluator.evaluateFormulaCell(newCell);
                        }
                    }
                }

                // The column at columnIndex still holds its original cell, which is now copied one
                // column right, so it is replaced by a new cell of type cellType.
                Cell currentEmptyWeekCell = r.getCell(columnIndex);
                if (currentEmptyWeekCell != null) {
                    r.removeCell(currentEmptyWeekCell);

                }

                r.createCell(columnIndex, cellType);
                
            }
        }
        
        // Finally, we should also copy the column width.
        for (int col = nrCols; col > columnIndex; col--) {
            sheet.setColumnWidth(col, sheet.getColumnWidth(col-1));
        }
        // Re-evaluates every formula so their results reflect the moved cells.
        XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
    }

    /**
     * Copies the style, comment and value of cOld into cNew according to the old cell's type. A
     * blank source sets no value, so cNew keeps whatever the caller created. Formula text is
     * copied unchanged; insertNewColumnBefore rewrites it afterwards.
     */
    private static void cloneCell(Cell cNew, Cell cOld) {
        cNew.setCellComment(cOld.getCellComment());
        cNew.setCellStyle(cOld.getCellStyle());

        switch (cOld.getCellType()) {
            case Cell.CELL_TYPE_BOOLEAN: {
                cNew.setCellValue(cOld.getBooleanCellValue());
                break;
            }
            case Cell.CELL_TYPE_NUMERIC: {
                cNew.setCellValue(cOld.getNumericCellValue());
                break;
            }
            case Cell.CELL_TYPE_STRING: {
                cNew.setCellValue(cOld.getStringCellValue());
                break;
            }
            case Cell.CELL_TYPE_ERROR: {
                cNew.setCellValue(cOld.getErrorCellValue());
                break;
            }
            case Cell.CELL_TYPE_FORMULA: {
                cNew.setCellFormula(cOld.getCellFormula());
                break;
            }
        }
    }

    @SuppressWarnings("unused")
    private static void updateCell(Cell cNew, Cell cOld) {
        cNew.setCellComment(cOld.getCellComment());
        cNew.setCellStyle(cOld.getCellStyle());

        switch (cOld.getCellType()) {
            case Cell.CELL_TYPE_BOOLEAN: {
                cNew.setCellValue(cOld.getBooleanCellValue());
                break;
            }
            case Cell.CELL_TYPE_NUMERIC: {
                cNew.setCellValue(cOld.getNumericCellValue());
                break;
            }
            case Cell.CELL_TYPE_STRING: {
                cNew.setCellValue(cOld.getStringCellValue());
                break;
            }
            case Cell.CELL_TYPE_ERROR: {
                cNew.setCellValue(cOld.getErrorCellValue());
                break;
            }
            case Cell.CELL_TYPE_FORMULA: {
                cNew.setCellFormula(cOld.getCellFormula());
                break;
            }
        }
    }

    /**
     * Get the number of columns in the header row of the given sheet
     * @param sheetIndex
     * @return
     */
    public int getNrColumns(int sheetIndex) {
        // Reads the workbook opened by open(); the count depends only on row 0 of the sheet.
        assert workbook != null;
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row headerRow = sheet.getRow(0); // Assumes the first row is a header row
        // One past the index of the last cell in the row. Header cells in A..D give 4, even if
        // some cells in between are missing.
        int nrCol = headerRow.getLastCellNum();
        logger.fine("Found " + nrCol + " columns.");
        return nrCol;
    }

    /**
     * Creates or truncates fileName and writes the whole workbook into it.
     */
    private static void writeToFile(Workbook workbook, String fileName) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(fileName);

        workbook.write(fileOut);
        fileOut.close();
    }    
    
    /**
     * Saves the edited workbook to outputFilePath and then releases it. An I/O error is printed
     * rather than thrown, so the caller gets no signal that saving failed.
     */
    public void close() {
        assert workbook != null;
        try {
            // The workbook was loaded from a stream by open(), so writing to outputFilePath here
            // does not conflict with the file it came from.
            writeToFile(workbook, outputFilePath);
            workbook.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Releases the workbook without saving any changes; the null check lets it run even when
     * open() was never called.
     */
    public void clean() {
        try {
        	if(workbook!=null){
        		workbook.close();
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static String updateFormula(String cellFormula, int columnIndex){
        // Only cell references (column letters and row number, each with an optional $) at or
        // right of columnIndex move one column right; function names such as LOG10 and text in
        // double quotes are kept. For columnIndex 2, "COUNT(B1:D3)" becomes "COUNT(B1:E3)".
        Matcher m = Pattern.compile("\"[^\"]*\"|(?<![A-Za-z0-9_.])(\\$?)([A-Z]{1,3})(\\$?[0-9]+)(?![A-Za-z0-9_.(])").matcher(cellFormula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String colName = m.group(2);
            // Multi-letter columns work the same way: "AB" is index 27, which is at least 2, so it
            // becomes index 28, written "AC".
            if (colName != null && CellReference.convertColStringToIndex(colName) >= columnIndex) {
                colName = getReferenceForColumnIndex(CellReference.convertColStringToIndex(colName) + 1);
            }
            // quoteReplacement is needed because appendReplacement would otherwise read the $ in
            // absolute references as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(colName == null ? m.group() : m.group(1) + colName + m.group(3)));
        }
        m.appendTail(sb);
        String newCellFormula = sb.toString();
        logger.fine("Shifting references from column index " + columnIndex + " in " +cellFormula + ", result: " + newCellFormula);
        return newCellFormula;
    }
    
    /**
     * Compute the reference for column with a given zero-based index.
     */
    public static String getReferenceForColumnIndex(int columnIndex) {
        // Builds letters in bijective base 26, least significant first, then reverses them. 27
        // gives 27 % 26 = 1, which is 'B'; then 27 / 26 - 1 = 0, which is 'A'; reversed, that is
        // "AB". 26 gives "AA", 25 gives "Z", and a negative index gives an empty string.
        StringBuilder sb = new StringBuilder();
        
        // The decrement after each division is what makes the digits run 1..26 instead of 0..25.
        // Without it, 26 would give "BA" instead of "AA".
        while (columnIndex >= 0) {
            if (columnIndex == 0) {
                sb.append(A_LETTER);
                break;
            }
            
            char code = (char) (columnIndex % BASE);
            char letter = (char) (code + A_LETTER);
            sb.append(letter);
            columnIndex = columnIndex / BASE;
            columnIndex--;
        }

        return sb.reverse().toString();
    }
    
    // Returns the text of the given object with every \r\n replaced by \n.
    public static String formatExcel2007(Object obj) {
        String returnText = "";
        
        // Null or an empty text gives "".
        if (obj != null && obj.toString().length() > 0) {
        	returnText = obj.toString();
    	}

    	// The indexOf check only skips the regex call when there is nothing to replace; as a
    	// pattern, "\r\n" matches the literal two-character pair.
    	int rdIndex = returnText.indexOf("\r\n");
    	if(rdIndex>=0){
    		returnText = returnText.replaceAll("\r\n", "\n");
    	}
    	
    	return returnText;
    }
    
    /**
     * A null, empty or "csv" type, in any case, is read as CSV, and "xlsx" as a workbook. Any
     * other type appends a message and returns false, after which the caller appends its own
     * message as well.
     */
    private static boolean loadDeltaDataForVerticalFill(String deltaDataFileType, String deltaDataFilePath, String deltaDataFileEncodeName, String deltaDataFileDelimiter, ArrayList<HashMap<String, String>> fillRecordDataMapList, int maxDataRowFillCount, StringBuffer errBuf){
        if(deltaDataFileType == null || deltaDataFileType.equals("") || deltaDataFileType.equalsIgnoreCase("csv")){
        	return loadCsvDataForVerticalFill(deltaDataFilePath, deltaDataFileEncodeName, deltaDataFileDelimiter, fillRecordDataMapList, maxDataRowFillCount, errBuf);
        } else if(deltaDataFileType.equalsIgnoreCase("xlsx")){
        	return loadXlsxDataForVerticalFill(deltaDataFilePath, deltaDataFileEncodeName, fillRecordDataMapList, maxDataRowFillCount, errBuf);
        } else{
        	errBuf.append( " Invalid deltaDataFileType " + deltaDataFileType);
        	return false;
        }
    }
    
    private static boolean loadDeltaDataForHorizontalFill(String deltaDataFileType, String deltaDataFilePath, String deltaDataFileEncodeName, String deltaDataFileDelimiter, HashMap<String, ArrayList<String>> fillRecordNameToDataListMap, int maxDataColFillCount, StringBuffer errBuf){
        if(deltaDataFileType == null || deltaDataFileType.equals("") || deltaDataFileType.equalsIgnoreCase("csv")){
        	return loadCsvDataForHorizontalFill(deltaDataFilePath, deltaDataFileEncodeName, deltaDataFileDelimiter, fillRecordNameToDataListMap, maxDataColFillCount, errBuf);
        } else if(deltaDataFileType.equalsIgnoreCase("xlsx")){
        	return loadXlsxDataForHorizontalFill(deltaDataFilePath, deltaDataFileEncodeName,fillRecordNameToDataListMap, maxDataColFillCount, errBuf);
        } else{
        	errBuf.append( " Invalid deltaDataFileType " + deltaDataFileType);
        	return false;
        }
    }
    
    /**
     * Reads a CSV file whose first record holds the header names into one map per non-empty
     * record. It adds at most maxDataRowFillCount maps to the list and returns false on any
     * failure.
     */
    private static boolean loadCsvDataForVerticalFill(String csvDataFilePath, String encodeName, String delimiter, ArrayList<HashMap<String, String>> fillRecordDataMapList, int maxDataRowFillCount, StringBuffer errBuf){
    	try{
    		String fileEncoding = encodeName;
            // When no encoding is given, it is detected from the file through
            // FileUtility.getFileEncoding; a failed detection logs the error and returns false.
            if(fileEncoding==null || fileEncoding.equals("")){
	        	try {
		    		File importFile = new File(csvDataFilePath);
		    		fileEncoding = FileUtility.getFileEncoding(importFile);
			    	
	        	} catch (Exception e) {
	        		logger.severe("Invalid file: " + csvDataFilePath, e);
	            	e.printStackTrace();
	            	return false;
		        }
        	}
        	// Unknown encoding names throw UnsupportedCharsetException, which is logged and
        	// returns false. Other exceptions from this block fall to the outer catch and also
        	// return false.
        	Charset charset = null;
        	try{
        		charset = Charset.forName(fileEncoding);
        	}catch(UnsupportedCharsetException e){
        		logger.severe("Unsupported encoding" + fileEncoding, e);
        		e.printStackTrace();
        		return false;
        	}
            
            // Only the first character of the delimiter text is used, so ";" gives a semicolon;
            // null or empty text gives a comma.
            char curDelimiter = ',';
            if(delimiter!=null && !delimiter.equals("")){
            	curDelimiter = delimiter.charAt(0);
            }else{
            	curDelimiter = ',';
            }
            
            CsvReader csvReader = new CsvReader(csvDataFilePath, curDelimiter, charset);

            // The first record becomes the header list, and every later record is read by those
            // names.
            csvReader.readHeaders();
            String[] inputHeaders = csvReader.getHeaders();
            long rowPos = 0;
            long rowCount = 0;
            long emptyRowCount = 0;
            
            HashMap<String, String> rowDataNameToValMap = null;
            String colName = "";
            String val = "";
            boolean emptyRowFlag = false;
            
            while(csvReader.readRecord()){
            	rowPos++;
            	rowDataNameToValMap = new HashMap<String, String>();
            	
            	logger.fine("Start rowPos - " + rowPos);
            	emptyRowFlag = true;
            	
            	// Every header gets an entry in each map, with a missing or empty value stored as
            	// "", so later lookups by name return "" rather than null.
            	for (int i = 0; i < inputHeaders.length; i++) {
            		colName = inputHeaders[i];
                	val = csvReader.get(colName);
                	if(val==null || val.equals("")){
                		val = "";
                	} else{
                		emptyRowFlag = false;
                	}
                	logger.fine("row rowPos - " + rowPos + " name="+colName+" val=" + val);
                	rowDataNameToValMap.put(colName, val);
            	}
            	logger.fine("End rowPos - " + rowPos);
            	
            	
            	// A record whose every value is empty is skipped and does not count toward the
            	// limit.
            	if(emptyRowFlag){
            		emptyRowCount++;
            		continue;
            	}
            		
            	// The count rises before the check, so with a limit of 10 the first ten non-empty
            	// records are added and the eleventh stops the loop without being added.
            	rowCount++;
            	if(rowCount>maxDataRowFillCount){
            		break;
            	}
            	
            	fillRecordDataMapList.add(rowDataNameToValMap);
            }
            
            logger.fine("End Read - row rowPos - " + rowPos + " rowCount="+rowCount+" maxDataRowFillCount = " + maxDataRowFillCount + " emptyRowCount = " + emptyRowCount);
            csvReader.close();
            
            return true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		
    		return false;
    	}
    }
    
    /**
     * Reads a CSV file into one list of values per header name, one value per record in file
     * order. It returns false on any failure.
     */
    private static boolean loadCsvDataForHorizontalFill(String csvDataFilePath, String encodeName, String delimiter, HashMap<String, ArrayList<String>> fillRecordNameToDataListMap, int maxDataColFillCount, StringBuffer errBuf){
	    try{
	    	String fileEncoding = encodeName;
	        if(fileEncoding==null || fileEncoding.equals("")){
		    	try {
		    		File importFile = new File(csvDataFilePath);
		    		
		    		fileEncoding = FileUtility.getFileEncoding(importFile);
		    	
		    	} catch (Exception e) {
		    		logger.severe("Invalid file: " + csvDataFilePath, e);
		        	e.printStackTrace();
		        	return false;
		        }
	    	}
	        
	    	Charset charset = null;
        	try{
        		charset = Charset.forName(fileEncoding);
        	}catch(UnsupportedCharsetException e){
        		logger.severe("Unsupported encoding" + fileEncoding, e);
        		e.printStackTrace();
        		return false;
        	}
            
            char curDelimiter = ',';
            if(delimiter!=null && !delimiter.equals("")){
            	curDelimiter = delimiter.charAt(0);
            }else{
            	curDelimiter = ',';
            }
            
	    	CsvReader csvReader = new CsvReader(csvDataFilePath, curDelimiter, charset);
	        String colName = "";
	        String val = "";
	        
	        csvReader.readHeaders();
	        String[] inputHeaders = csvReader.getHeaders();
	        // Lists are created for every header before any record is read, so a file with headers
	        // but no records yields empty lists, which the caller treats as no data.
	        for (int i = 0; i < inputHeaders.length; i++) {
	    		colName = inputHeaders[i];
	    		fillRecordNameToDataListMap.put(colName, new ArrayList<String>());
	    	}
	        long rowPos = 0;
	        long rowCount = 0;
	        ArrayList<String> rowColValList = null;
	        
	        while(csvReader.readRecord()){
	        	rowPos++;
	        	
	        	logger.fine("Start rowPos - " + rowPos);
	        	
	        	// Every record, even an empty one, adds exactly one value to each list, which
	        	// keeps all lists the same length and aligned by record.
	        	for (int i = 0; i < inputHeaders.length; i++) {
		    		colName = inputHeaders[i];
		        	val = csvReader.get(colName);
		        	if(val==null || val.equals("")){
		        		val = "";
		        	}
		        	
		        	rowColValList = fillRecordNameToDataListMap.get(colName);
		        	rowColValList.add(val);
		    	}
	        	
	        	logger.fine("End rowPos - " + rowPos);
	        	
	        	// The check runs after the values are appended, so the lists can hold up to
	        	// maxDataColFillCount + 1 values; the caller's Math.min limits how many are
	        	// written.
	        	rowCount++;
	        	if(rowCount>maxDataColFillCount){
	        		break;
	        	}
	        }
	        
	        logger.fine("End Read - row rowPos - " + rowPos + " rowCount="+rowCount + " maxDataColFillCount = " + maxDataColFillCount);
	        csvReader.close();
	        
	        return true;
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    	return false;
	    }
    }
    
	/**
	 * Reads the first sheet of an xlsx file, with row 0 as the headers, into one name-to-value map
	 * per non-empty row. Cell values become text through getCellValueExcel.
	 */
	private static boolean loadXlsxDataForVerticalFill(String xlsxDataFilePath, String encodeName, ArrayList<HashMap<String, String>> fillRecordDataMapList, int maxDataRowFillCount, StringBuffer errBuf){
		boolean ret = true;
		XSSFWorkbook workbook = null;
		FileInputStream fis = null;
		
		try{
			fis = new FileInputStream(xlsxDataFilePath);
			
		    //Get the workbook instance for XLSX file 
		    workbook = new XSSFWorkbook(fis);
		     
		    // Only sheet 0 of the delta workbook is read.
		    XSSFSheet sheet = workbook.getSheetAt(0);
		    
		    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		    
		    int totalRowNum = sheet.getLastRowNum() + 1;
		    // A sheet with only a header row, or none, yields no records and still counts as
		    // success.
		    if(totalRowNum<=1){
		    	return true;
		    }
		    
		    XSSFRow row = null;
		    Cell cell = null;
		    row = sheet.getRow(0);
		    HashMap<String, String> cellIndexToNameMap = new HashMap<String, String>();
		    String cellColName = "";
		    if(row != null){

			    // The header loop and every row loop below run over indices 0 up to this count.
			    int totalCellNum = row.getPhysicalNumberOfCells();
			    
			    for(int c=0; c<totalCellNum; c++){
			    	cell = row.getCell(c);
			    	cellColName = getCellValueExcel(evaluator, cell);
			    	if(cellColName == null || cellColName.equals("")){
                		continue;
                	}
                	cellIndexToNameMap.put(String.valueOf(c), cellColName);
			    }
						
			    XSSFRow theRow = null;
			   
			    String cellVal = "";

	        	boolean emptyRowFlag = true;
	        	
	        	HashMap<String, String> rowDataNameToValMap = null;
	        	long rowPos = 0;
	        	long rowCount = 0;
	        	long emptyRowCount = 0;
	        	
			    for(int r=1; r<totalRowNum; r++){
			    	rowPos++;
			    	rowDataNameToValMap = new HashMap<String, String>();
			        //Get the row object
			        row = sheet.getRow(r);
			        
			        emptyRowFlag = true;
			        for(int c=0; c<totalCellNum; c++){
			        	cell = (row == null) ? null : row.getCell(c);
	
			        	cellVal = getCellValueExcel(evaluator, cell);
			        	if(cellVal==null || cellVal.equals("")){
			        		cellVal = "";
			        	} else{
			        		emptyRowFlag = false;
			        	}
			        	// Columns with no header name store their values under the null key, which
			        	// no sheet header can match, so those values are never written.
			        	rowDataNameToValMap.put(cellIndexToNameMap.get(String.valueOf(c)), cellVal);
			        	logger.fine("row rowPos - " + rowPos + " name="+cellIndexToNameMap.get(String.valueOf(c))+" cellVal=" + cellVal);
			        }
			        logger.fine("End rowPos - " + rowPos);
			        
			        // As in the CSV loader, empty rows are skipped and not counted, and loading
			        // stops on the first non-empty row past the limit.
			        if(emptyRowFlag){
			        	emptyRowCount++;
			        } else{
				        rowCount++;
	
				        if(rowCount>maxDataRowFillCount){
				        	break;
				        }
				        fillRecordDataMapList.add(rowDataNameToValMap);
			        }
			    }
			    
	            logger.fine("End Read - row rowPos - " + rowPos + " rowCount="+rowCount + " maxDataRowFillCount = " + maxDataRowFillCount + " emptyRowCount = " + emptyRowCount);
		    } else{
		    	logger.severe("header row not found for the file: "+xlsxDataFilePath);
		    	return false;
		    }
		}catch(Exception ex){
			ex.printStackTrace();
			ret = false;
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			if(workbook!=null){
				try{
					workbook.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
			
	    return ret;
	}
	
	/**
	 * Reads the first sheet of an xlsx file into one list of values per header name, taking row 0
	 * as the headers and one value per later row.
	 */
	private static boolean loadXlsxDataForHorizontalFill(String xlsxDataFilePath, String encodeName, HashMap<String, ArrayList<String>> fillRecordNameToDataListMap, int maxDataColFillCount, StringBuffer errBuf){
		boolean ret = true;
		XSSFWorkbook workbook = null;
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(xlsxDataFilePath);
			
		    //Get the workbook instance for XLSX file 
		    workbook = new XSSFWorkbook(fis);
		     
		    XSSFSheet sheet = workbook.getSheetAt(0);
		    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		    
		    int totalRowNum = sheet.getLastRowNum() + 1;
		    if(totalRowNum<=1){
		    	return true;
		    }
		    
		    XSSFRow row = null;
		    Cell cell = null;
		    row = sheet.getRow(0);
		    HashMap<String, String> cellIndexToNameMap = new HashMap<String, String>();
		    String cellColName = "";
		    if(row != null){

			    int totalCellNum = row.getPhysicalNumberOfCells();
			    
			    for(int c=0; c<totalCellNum; c++){
			    	cell = row.getCell(c);
			    	cellColName = getCellValueExcel(evaluator, cell);
				    if(cellColName == null || cellColName.equals("")){
                		continue;
                	}
                	cellIndexToNameMap.put(String.valueOf(c), cellColName);
                	// Lists are created only for columns with non-empty header text, before any
                	// data row is read.
                	fillRecordNameToDataListMap.put(cellColName, new ArrayList<String>());
			        
			    }
						
			    XSSFRow theRow = null;
			   
			    String cellVal = "";

	        	long rowPos = 0;
	        	long rowCount = 0;
	        	ArrayList<String> rowColValList = null;
	        	
			    for(int r=1; r<totalRowNum; r++){
			    	rowPos++;
			        //Get the row object
			        row = sheet.getRow(r);
			        
			        for(int c=0; c<totalCellNum; c++){
			        	cell = (row == null) ? null : row.getCell(c);
	
			        	
				        cellVal = getCellValueExcel(evaluator, cell);
			        	if(cellVal==null || cellVal.equals("")){
			        		cellVal = "";
			        	}
			        	
			        	
			        	cellColName = cellIndexToNameMap.get(String.valueOf(c));
			        	// Columns without a header name are read but not stored.
			        	if(cellColName == null){
			        		continue;
			        	}
			        	rowColValList = fillRecordNameToDataListMap.get(cellColName);
			        	rowColValList.add(cellVal);
			        	logger.fine("row rowPos - " + rowPos + " name="+cellColName+" cellVal=" + cellVal);
			        }
			        logger.fine("End rowPos - " + rowPos);
			        
			        
			        // Every data row, empty or not, appends one value to each named list, so the
			        // lists stay aligned. As in the CSV loader, they can reach maxDataColFillCount
			        // + 1 entries.
			        rowCount++;

			        if(rowCount>maxDataColFillCount){
			        	break;
			        }
			    }
			    
	            logger.fine("End Read - row rowPos - " + rowPos + " rowCount="+rowCount + " maxDataColFillCount = " + maxDataColFillCount);
		    } else{
		    	logger.severe("header row not found for the file: "+xlsxDataFilePath);
		    	return false;
		    }
		}catch(Exception ex){
			ex.printStackTrace();
			ret = false;
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			if(workbook!=null){
				try{
					workbook.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
			
	    return ret;
	}
	
	/**
	 * Returns the cell's content as text: null for a missing cell or an unlisted type, and "" for
	 * blank and error cells. Both fill loaders treat null and "" alike.
	 */
	private static String getCellValueExcel(FormulaEvaluator evaluator, Cell cell){
	    String value = null;

	    if(cell != null){
		    switch (cell.getCellType()) {
		        case Cell.CELL_TYPE_FORMULA:
		            CellValue cellValue = evaluator.evaluate(cell);
		            switch (cellValue.getCellType()) {
		            	case Cell.CELL_TYPE_NUMERIC:
					        // A formula with a numeric result is read by switching the cell to
					        // string type; this changes only the in-memory delta workbook, which
					        // is closed without saving.
					        cell.setCellType(Cell.CELL_TYPE_STRING);
					        value = cell.getStringCellValue();
		                    break;
		                case Cell.CELL_TYPE_BOOLEAN:
		                    value = ""+cellValue.getBooleanValue();
		                    break;
		                case Cell.CELL_TYPE_STRING:
		                    value = ""+cellValue.getStringValue();
		                    break;
		                case Cell.CELL_TYPE_FORMULA:
		                // Blank, error and nested-formula results all read as empty text.
		                case Cell.CELL_TYPE_BLANK:
		                case Cell.CELL_TYPE_ERROR:
		                	value = "";
		                	break;
		                default:
		                	break;
		            }
		            break;
		        case Cell.CELL_TYPE_BOOLEAN:
		            value = ""+cell.getBooleanCellValue();
		            break;
		        case Cell.CELL_TYPE_NUMERIC:
		        	// Switching a numeric cell to string type lets POI produce the text, and it
		        	// changes the cell in the delta workbook as a side effect.
		        	cell.setCellType(Cell.CELL_TYPE_STRING);
			        value = cell.getStringCellValue();
		            break;
		        case Cell.CELL_TYPE_STRING:
		            value = cell.getStringCellValue();
		            break;
		        case Cell.CELL_TYPE_BLANK:
		            value = "";
		            break;
		        case Cell.CELL_TYPE_ERROR:
		            value = "";
		            break;
		        default:
		            break;
		    }
	    }

	    return value;
	}

}
