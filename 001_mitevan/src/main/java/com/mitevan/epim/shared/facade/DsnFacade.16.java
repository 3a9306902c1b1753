package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ExcelxUtils;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.hibernate.Session;

/**
 * Fills import prepared-statement parameters from parsed file rows, and reads xlsx rows into
 * column-keyed maps.
 */
public class DsnFacade extends BaseFacade {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * Marks a placeholder column whose parameter gets a generated "NULL" plus row value instead of
	 * row data.
	 */
	private static String DUMMY_COLUMN = "__DUMMY_COLUMN__";

	private boolean setStatementParametersUsingDataTypes(boolean checkForTruncateError, HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap,
		HashMap<String, String> fileLayoutMappingDataTypeMap, HashMap<String, BformatAttr> formatAttrMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn, EPIMInternalCatalogValidator validator, Session session)
		throws Exception {

		// A fresh ImportOptionsObj is used, so the scan flags are its defaults.
		ImportOptionsObj options = new ImportOptionsObj();
		return setStatementParametersUsingDataTypes(checkForTruncateError, rowValues, cols, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, formatAttrMap, st, rowNum, logFileWriter, jobId, conn, validator, options, session);
	}

	/**
	 * Fills the statement from the row using validation and typed binding. Nothing is truncated
	 * here, so the result is always false.
	 */
	private boolean setStatementParametersUsingDataTypes(boolean checkForTruncateError, HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap, HashMap<String, BformatAttr> formatAttrMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn, EPIMInternalCatalogValidator validator, ImportOptionsObj options, Session session)
		throws Exception {

		boolean truncated = false;
		// Always true here, so validation checks only the type.
		boolean checkTypeOnly = true;
		HashMap<String, String> errorList = new HashMap<String, String>();
		Iterator<BpltRmtTableColumn> colIter = cols.iterator();
		int idx = 1;

		RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

		while (colIter.hasNext()) {
			// The index is bumped before each use, so parameters are filled from position 2 onward
			// and position 1 is never set here. Every column in cols takes a position, even one
			// skipped for having no data type or no mapping. The statement's placeholders must
			// therefore follow the order of cols.
			idx++;
			BpltRmtTableColumn column = colIter.next();
			String dataType = column.getDataType();
			if (dataType != null && !dataType.equals("")) {
				String colName = column.getPhysicalName();

				// remove quotes from the physical col name
				colName = colName.replaceAll("\"", "");

				// formatAttrMap must hold every mapped column, or getFormatAttrId below throws.
				BformatAttr formatAttrObj = formatAttrMap.get(colName);

				Long mappingColIndex = fileLayoutMappingHashMap.get(colName);
				if (mappingColIndex != null) {

					// A column the row lacks is bound as "" rather than null.
					String value = rowValues.get(mappingColIndex);

					// test if the column is there in the row
					if (columnNotThere(rowValues, mappingColIndex)) {
						value = "";
					}

					HashMap<Long, String> invalidChars = new HashMap<Long, String>();
					HashMap<String, String> priKeys = new HashMap<String, String>();
					// Scanning always runs in this variant. priKeys stays empty, and row numbers
					// in messages are 1-based.
					String scannedValue = EPIMUtility.scanForInvalidChars(value, options.getShouldScanHtmlControlChars(), options.getShouldScanXmlInvalidChars(), invalidChars);
					if (invalidChars != null && invalidChars.size() > 0) {
						getLogger().log(Level.SEVERE, new StringBuilder("Column ").append(colName).append(" has invalid characters - they have been stripped.  oldValue[ ").append(value).append("]  newValue[").append(scannedValue).append("]").toString());
						String errMsg = constructInvalidCharMsg(rowNum + 1L, invalidChars, priKeys, column.getName(), value);
						writeLog(logFileWriter, errMsg);
					}
					value = scannedValue;

					String fmtAttrDataType = fileLayoutMappingDataTypeMap.get(colName);
					// fileLayoutMappingDataTypeMap must hold an entry for every mapped column,
					// because a missing one throws NullPointerException here, outside the try.
					if (fmtAttrDataType.equals("DATE") || fmtAttrDataType.equals("DATETIME") || fmtAttrDataType.equals("TIMESTAMP")) {
						try {
							value = formatDateValue(value, fmtAttrDataType, conn);
						} catch (Exception ex) {
							// A formatting failure is logged and the scanned value is bound as it
							// is.
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1", null))).append(rowNum + 1).toString());
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2", null))).append(column.getName()).toString());
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3", null))).append(value).toString());
							writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4", null))).append(ex.getMessage()).toString());
						}
					}

					// now map the bfile column to fxx rmt table attrs
					String fName = new StringBuilder("F_").append(formatAttrObj.getFormatAttrId().intValue()).toString();

					// The attribute value is named F_ plus the format attribute id, e.g. F_12 for
					// id 12.
					CustomFormatAttrValue cfa = new CustomFormatAttrValue(fName, value);

					// do the attrValidation here too....
					Object obj = validator.validateAttrData(rowNum + 1, value, formatAttrObj, cfa, checkTypeOnly, session);

					// Binds the validated object rather than the raw string, using the attribute's
					// own data type and repeat separator.
					repositoryItemFacade.setStatementParam(st, obj, formatAttrObj.getDataType(), idx, formatAttrObj.getRepeatSeparator());

				}
			}
		}

		if (errorList.size() > 0) {
			writeToBSqlError(jobId, errorList, null, rowValues, fileLayoutMappingHashMap, logFileWriter, rowNum + 1);
		}

		return truncated;
	}

	private boolean setStatementParameters(boolean checkForTruncateError, HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap, HashMap<String, String> fileLayoutMappingDataTypeMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn, ImportOptionsObj options, HashMap<String, BformatAttr> formatAttrMap)
		throws Exception {

		boolean truncated = false;
		HashMap<String, String> errorList = new HashMap<String, String>();
		Iterator<BpltRmtTableColumn> colIter = cols.iterator();
		int idx = 1;

		boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
		boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();
		boolean shouldFormatDate = options.getShouldFormatDate();
		boolean shouldScan = false;
		// Scanning is skipped entirely when both flags are off.
		if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
			shouldScan = true;
		}

		while (colIter.hasNext()) {
			// Same numbering as the data-typed variant. Position 1 is left alone, and each column
			// in cols, bound or not, takes the next position.
			idx++;
			BpltRmtTableColumn column = colIter.next();
			String dataType = column.getDataType();
			if (dataType != null && !dataType.equals("")) {
				String colName = column.getPhysicalName();

				// remove quotes from the physical col name
				colName = colName.replaceAll("\"", "");

				Long mappingColIndex = fileLayoutMappingHashMap.get(colName);
				if (mappingColIndex != null) {

					String value = rowValues.get(mappingColIndex);

					// test if the column is there in the row
					if (columnNotThere(rowValues, mappingColIndex)) {
						value = "";
					}

					String scannedValue = value;
					if (shouldScan) {
						HashMap<Long, String> invalidChars = new HashMap<Long, String>();
						HashMap<String, String> priKeys = new HashMap<String, String>();
						scannedValue = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, invalidChars);
						if (invalidChars != null && invalidChars.size() > 0) {
							getLogger().log(Level.SEVERE, new StringBuilder("Column ").append(colName).append(" has invalid characters - they have been stripped.  oldValue[ ").append(value).append("]  newValue[").append(scannedValue).append("]").toString());
							String errMsg = constructInvalidCharMsg(rowNum + 1L, invalidChars, priKeys, column.getName(), value);
							writeLog(logFileWriter, errMsg);
						}
					}
					value = scannedValue;

					// check if too big for the column (max attr length 4000)
					if (checkForTruncateError && value != null && value.length() > 4000) {
						truncated = true;
						// Make a backup of the parameter
						String originalValue = value;
						// Truncate the value to 1995 characters and append " ..."
						value = new StringBuilder(value.substring(0, 1995)).append(" ...").toString();
						// Write log entry
						writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedAttrData", null))).append(idx).append(", Attribute Name: ").append(column.getName()).toString());
						// Keep a list of modified attributes
						errorList.put(colName, originalValue);
					}

					if (shouldFormatDate) {
						String fmtAttrDataType = fileLayoutMappingDataTypeMap.get(colName);
						// Needs an entry in fileLayoutMappingDataTypeMap for every mapped column
						// when date formatting is on.
						if (fmtAttrDataType.equals("DATE") || fmtAttrDataType.equals("DATETIME") || fmtAttrDataType.equals("TIMESTAMP")) {
							try {

								BformatAttr fa = formatAttrMap.get(colName);

								// With no format attribute for the column, the date is bound
								// unformatted.
								if (fa != null) {
									// Only non-repeatable date attributes (indicator null or 0)
									// are formatted, and pending work on conn is committed just
									// before each one. Repeatable date values are bound as
									// scanned.
									if (fa.getRepeatableInd() == null || fa.getRepeatableInd() == 0x0) {
										// not repeatable
										conn.commit();
										value = formatDateValue(value, fmtAttrDataType, conn);
									}
								}

							} catch (Exception ex) {
								// A formatting failure does not stop the row. It is logged with
								// the 1-based row number, and the value is bound unformatted.
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1", null))).append(rowNum + 1).toString());
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2", null))).append(column.getName()).toString());
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3", null))).append(value).toString());
								writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4", null))).append(ex.getMessage()).toString());
							}
						}
					}

					st.setString(idx, value);
				}
			}
		}

		// Written once per row, after all parameters are set, with the untruncated originals.
		if (errorList.size() > 0) {
			writeToBSqlError(jobId, errorList, null, rowValues, fileLayoutMappingHashMap, logFileWriter, rowNum + 1);
		}

		// returns true if truncated attribute error, otherwise false
		return truncated;
	}

	// fills the parameters by attribute name and column position
	private boolean setStatementParameters(boolean checkForTruncateError, HashMap<String, Long> colNamePositionMap, HashMap<Long, String> rowValues, HashMap<String, String> autoSequenceMap, OrderedHashMap<String, String> attrNamesMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId, Connection conn,
		ImportOptionsObj options, HashMap<String, BformatAttr> columnMap) throws Exception {

		boolean truncated = false;
		HashMap<String, String> errorList = new HashMap<String, String>();

		boolean shouldScanHtmlControlChars = options.getShouldScanHtmlControlChars();
		boolean shouldScanXmlInvalidChars = options.getShouldScanXmlInvalidChars();
		boolean shouldFormatDate = options.getShouldFormatDate();
		boolean shouldScan = false;
		if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
			shouldScan = true;
		}

		Iterator<String> colIter = attrNamesMap.keySet().iterator();
		int idx = 1;
		while (colIter.hasNext()) {
			String physicalColName = colIter.next();
			String colName = attrNamesMap.get(physicalColName);

			boolean colIsPresent = isColPresent(colName, colNamePositionMap);

			if (colIsPresent) {
				// Here only columns found in colNamePositionMap take a position, starting at 2.
				// The placeholders must follow the order of attrNamesMap with absent columns left
				// out.
				idx++;

				// Fixed to VARCHAR, so the check below always passes and every value is bound as a
				// string.
				String dataType = "VARCHAR";

				if (colName.equals(DUMMY_COLUMN)) {
					// Bound as "NULL" plus the 1-based row number, e.g. "NULL5" for rowNum 4, with
					// no scanning, truncation or date formatting.
					String value = new StringBuilder("NULL").append(rowNum + 1).toString();
					st.setString(idx, value);
					continue;
				}

				if (dataType != null && !dataType.equals("")) {

					String value = "";

					// a missing or 0 column index means the column is not specified - the value stays ""
					Long colIndex = syncInConfigGetAttrColPos(colNamePositionMap, colName);

					// Column positions are 1-based, and 0 or null means the column is not in the
					// file.
					if (colIndex != null && colIndex > 0) {
						value = rowValues.get(colIndex);
						if (columnNotThere(rowValues, colIndex)) {
							value = "";
						}
					}

					String scannedValue = value;
					if (shouldScan) {
						HashMap<Long, String> invalidChars = new HashMap<Long, String>();
						HashMap<String, String> priKeys = new HashMap<String, String>();
						scannedValue = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars, invalidChars);
						if (invalidChars != null && invalidChars.size() > 0) {
							getLogger().log(Level.SEVERE, new StringBuilder("Column ").append(colName).append(" has invalid characters - they have been stripped.  oldValue[ ").append(value).append("]  newValue[").append(scannedValue).append("]").toString());
							String errMsg = constructInvalidCharMsg(rowNum + 1L, invalidChars, priKeys, colName, value);
							writeLog(logFileWriter, errMsg);
						}
					}
					value = scannedValue;

					// Runs after scanning and before the length check, so a blank auto-sequence
					// value becomes "NULL" plus the row and is then measured.
					value = adjustAutoSequence(value, physicalColName, rowNum + 1, autoSequenceMap);

					// check if too big for the column (max attr length 4000)
					if (checkForTruncateError && value != null && value.length() > 4000) {
						truncated = true;
						// Make a backup of the parameter
						String originalValue = value;
						// Truncate the value to 1995 characters and append " ..."
						value = new StringBuilder(value.substring(0, 1995)).append(" ...").toString();
						// Write log entry
						writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.truncatedAttrData", null))).append(idx).append(", Attribute Name: ").append(colName).toString());
						// Keep a list of modified attributes
						errorList.put(colName, originalValue);
					}

					if (shouldFormatDate) {

						BformatAttr fa = columnMap.get(colName);
						if (fa != null) {
							String fmtAttrDataType = fa.getDataType();
							if (fmtAttrDataType.equals("DATE") || fmtAttrDataType.equals("DATETIME") || fmtAttrDataType.equals("TIMESTAMP")) {
								try {

									if (fa != null) {
										// Non-repeatable only: pending work on conn is committed
										// before each date is formatted.
										if (fa.getRepeatableInd() == null || fa.getRepeatableInd() == 0x0) {
											// not repeatable
											conn.commit();
											value = formatDateValue(value, fmtAttrDataType, conn);
										}
									}

								} catch (Exception ex) {
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1", null))).append(rowNum + 1).toString());
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2", null))).append(colName).toString());
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3", null))).append(value).toString());
									writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4", null))).append(ex.getMessage()).toString());
								}
							}
						}
					}

					st.setString(idx, value);
				}
			}
		}

		if (errorList.size() > 0) {
			// No layout mapping is passed because values here were located by attribute name.
			writeToBSqlError(jobId, errorList, null, rowValues, null, logFileWriter, rowNum + 1);
		}

		// returns true if truncated attribute error, otherwise false
		return truncated;
	}

	// truncates oversized values and executes the statement again
	private boolean fixDataTruncation(HashMap<Long, String> rowValues, ArrayList<BpltRmtTableColumn> cols, HashMap<String, Long> fileLayoutMappingHashMap, HashMap<String, String> fileLayoutMappingDataTypeMap, PreparedStatement st, long rowNum,
		PrintWriter logFileWriter, Long jobId, Connection conn, ImportOptionsObj options, HashMap<String, BformatAttr> formatAttrMap) throws Exception {

		boolean truncatedData = false;

		try {

			// Refills every parameter with truncation on. The statement runs again only if some
			// value was cut. An SQLException is logged and reported as false, while other
			// exceptions propagate.
			truncatedData = setStatementParameters(true, rowValues, cols, fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap, st, rowNum, logFileWriter, jobId, conn, options, formatAttrMap);
			if (truncatedData) {
				// Run the SQL only if the attributes were truncated
				st.execute();
			}

		} catch (SQLException e) {
			truncatedData = false;
			writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dataTruncationError", null))).append(rowNum).append(", ERROR: ").append(e.getMessage()).toString());
		}
		return truncatedData;
	}

	// same, for parameters filled by attribute name
	private boolean fixDataTruncation(HashMap<Long, String> rowValues, HashMap<String, String> autoSequenceMap, HashMap<String, Long> colNamePositionMap, OrderedHashMap<String, String> attrNamesMap, PreparedStatement st, long rowNum, PrintWriter logFileWriter, Long jobId,
		Connection conn, ImportOptionsObj options, HashMap<String, BformatAttr> columnMap) throws Exception {

		boolean truncatedData = false;

		try {

			// Same as above, with parameters located by attribute name.
			truncatedData = setStatementParameters(true, colNamePositionMap, rowValues, autoSequenceMap, attrNamesMap, st, rowNum, logFileWriter, jobId, conn, options, columnMap);
			if (truncatedData) {
				// Run the SQL only if the attributes were truncated
				st.execute();
			}

		} catch (SQLException e) {
			truncatedData = false;
			writeLog(logFileWriter, new StringBuilder(String.valueOf(envMgr.getMessageByLocale("jobs.facade.error.syncIn.dataTruncationError", null))).append(rowNum).append(", ERROR: ").append(e.getMessage()).toString());
		}
		return truncatedData;
	}

	/**
	 * A blank value becomes "NULL" plus rowNum when colName is an auto-sequence column. It also
	 * does so when colName minus its first three characters is in priKeyJoinToAutoGenList, which
	 * requires colName to be at least three characters long.
	 */
	private static String adjustAutoSequence(String value, String colName, long rowNum, HashMap<String, String> autoSequenceMap, ArrayList<String> priKeyJoinToAutoGenList) throws Exception {

		String retValue = value;
		if (autoSequenceMap.containsKey(colName)) {
			// if value is blank, assign null + line#
			if (retValue == null || retValue.length() == 0) {
				retValue = new StringBuilder("NULL").append(rowNum).toString();
			}
		} else {
			if (retValue == null || retValue.length() == 0) {
				// check if the column belongs to priKeyJoinToAutoGenList
				if (priKeyJoinToAutoGenList != null && priKeyJoinToAutoGenList.size() > 0) {
					String justFname = colName.substring(3);
					if (priKeyJoinToAutoGenList.contains(justFname)) {
						retValue = new StringBuilder("NULL").append(rowNum).toString();
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * If the passed in column is in the autoSequenceMap then it is used to adjust the value of the sequence column. Adjusting is done to avoid having null values in the sequence column.
	 * 
	 * @param value
	 * @param colName
	 * @param rowNum
	 * @param autoSequenceMap
	 * @return The adjusted value
	 * @throws Exception
	 */
	private static String adjustAutoSequence(String value, String colName, long rowNum, HashMap<String, String> autoSequenceMap) throws Exception {

		String retValue = value;
		// rowNum is used as passed. Callers here pass the 1-based row, so a blank at row index 0
		// becomes "NULL1".
		if (autoSequenceMap.containsKey(colName)) {
			// if value is blank, assign null + line#
			if (retValue == null || retValue.length() == 0) {
				retValue = new StringBuilder("NULL").append(rowNum).toString();
			}
		}
		return retValue;
	}

	/**
	 * Same rule for a single auto-sequence column name. A null name leaves every value unchanged.
	 */
	private static String adjustAutoSequence(String value, String colName, long rowNum, String autoSequenceFname) throws Exception {

		String retValue = value;
		if (autoSequenceFname != null) {
			if (autoSequenceFname.equals(colName)) {
				// if value is blank, assign null + line#
				if (retValue == null || retValue.length() == 0) {
					retValue = new StringBuilder("NULL").append(rowNum).toString();
				}
			}
		}
		return retValue;
	}

	/**
	 * Escapes the five XML special characters, e.g. a<b becomes a&lt;b. An existing entity is
	 * escaped again, so &amp; becomes &amp;amp;. Null returns null.
	 */
	private static String substituteControlChars(String s) {
		StringBuffer sb = new StringBuffer();

		if (s == null)
			return null;

		for (int i = 0; i < s.length(); i++) {

			char c = s.charAt(i);

			switch (c) {
				case '\'':
					sb.append("&apos;");
					break;
				case '\"':
					sb.append("&quot;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '&':
					sb.append("&amp;");
					break;

				default:
					sb.append(c);
					break;
			}
		}

		return sb.toString();
	}

	// reads the cell values of an xlsx (excel2007) row, keyed by column number starting at 1
	public HashMap<Long, String> getExcel2007FileRowValues(XSSFRow curRow, BfileDefinition fileDef, boolean ignoreWhiteSpace, int numHeaderCols) throws Exception {
		getLogger().log(Level.FINE, new StringBuilder("Enter  fileDef: ").append(fileDef.getName()).toString());
		HashMap<Long, String> rowValues = new HashMap<Long, String>();

		// POI counts columns from 0, the row values are keyed from 1
		int col = 1;
		XSSFCell curCell = null;
		String celVal = null;
		// Keys count from 1 at the row's first cell, not at column A, and each missing cell in the
		// range is stored as null.
		for (int cellNum = curRow.getFirstCellNum(); cellNum <= curRow.getLastCellNum(); cellNum++) {
			curCell = curRow.getCell(cellNum);
			celVal = null;
			if (curCell != null) {
				celVal = ExcelxUtils.getCellRawDataStringValue(curCell);
			}

			rowValues.put((long) col, celVal);
			col++;
		}
		/*
		 * when the header has more columns than this row, fill the remaining values with ""
		 */
		if (numHeaderCols > curRow.getLastCellNum()) {
			// fill with ""
			for (int j = curRow.getLastCellNum(); j < numHeaderCols; j++) {
				// Example: lastCellNum 3 and 5 header columns set keys 4 and 5 to "", replacing
				// anything the loop stored under key 4.
				rowValues.put((long) j + 1, "");
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return rowValues;
	}

}
