package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import jxl.Cell;
import org.hibernate.Session;

/**
 * Validates imported rows. Each problem found is written both to the log file and as a sync-in
 * result entry for the job.
 */
public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager
			.getInstance();
	// Used for when a field used to identify the record that should be updated
	// does not
	// have a column in the data file
	private static String DUMMY_COLUMN = "__DUMMY_COLUMN__";
	
	// Checks the data for errors (that are defined by the options passed in)
	// and then returns true
	// if everything checks out, and false if there is a problem with the
	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> previousRowValues,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, String> attrNamesMap,
			HashMap<String, ArrayList<String>> priKeyMap,
			HashMap<String, ArrayList<String>> nonPriKeyMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, Cell[] record, boolean doInit,
			HashMap<String, BformatAttr> columnMap, BimportConfig ic,
			Bsession bsession, Session session,
			HashMap<String, String> autoSequenceMap) throws Exception {
		// The spreadsheet cells are joined into one line only for the log and the result entry.
		// The checks themselves use rowValues.
		String sInputLine = this.constructString(record);
		return this.dataCheckResult(options, rowValues, numColumnsInHeader,
				previousRowValues, colPositionNameMap, attrNamesMap, priKeyMap,
				nonPriKeyMap, conn, jobId, rowNum, fileRowNum, logFileWriter,
				sInputLine, doInit, columnMap, ic, bsession, session, autoSequenceMap);
	}

	// Checks the data for errors (that are defined by the options passed in)
	// and then returns true
	// if everything checks out, and false if there is a problem with the
	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> previousRowValues,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, String> attrNamesMap,
			HashMap<String, ArrayList<String>> priKeyMap,
			HashMap<String, ArrayList<String>> nonPriKeyMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, String sInputLine, boolean doInit,
			HashMap<String, BformatAttr> columnMap, BimportConfig ic,
			Bsession bsession, Session session,
			HashMap<String, String> autoSequenceMap) throws Exception {
		boolean retValue = true;
		String action = envMgr.getConfig("sync.in.result.validateInput.text",
				"Validate Input");
		String warningStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.warning", "WARNING");
		String errorWithImportStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.with.import",
				"ERROR WITH DATA IMPORT");
		String errorWithoutImportStatus = envMgr
				.getConfig(
						"sync.in.result.validateInput.status.error.without.import",
						"ERROR WITHOUT DATA IMPORT");

		getLogger().log(Level.FINE, "Enter");

		// Check if the number of columns is equal to the number of columns in
		// the header
		if (options.getShouldCheckColumnCount()) {
			// A column count mismatch always rejects the row, whatever the proceed option.
			if (columnCountProblem(rowValues, numColumnsInHeader)) {
				retValue = false;
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.columnNumberDiscrepancy",
										bsession)).toString();
				this.writeLog(logFileWriter, msg);
				// The result entry is numbered rowNum + 1 while the message shows fileRowNum, and
				// the two can differ.
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, null,
						errorWithoutImportStatus, msg, sInputLine, null, null,
						doInit);
			}
		}

		// Check if the non-pri-key values are different for two consecutive
		// rows that have the same primary key
		if (options.getShouldCheckForNonPriKeyErrorValues()
				&& previousRowValues != null) {
			// A differing non-key value only produces a warning entry. retValue is left unchanged,
			// so the row is still imported. This check runs only when there is a previous row.
			if (nonPriKeyValueProblem(rowValues, previousRowValues,
					colPositionNameMap, attrNamesMap, priKeyMap, nonPriKeyMap,
					conn, jobId, rowNum, autoSequenceMap)) {
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.repeatedRowDataDiscrepancy",
										bsession)).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, null, warningStatus,
						msg, sInputLine, null, null, doInit);
			}
		}

		// Check for the data types
		if (options.getShouldCheckColumnDataType()) {
			HashMap<String, String> dataTypeErrorMap = new HashMap<String, String>();
			if (columnDataTypeProblem(rowValues, dataTypeErrorMap, ic,
					colPositionNameMap, columnMap, previousRowValues,
					attrNamesMap, priKeyMap, nonPriKeyMap, bsession, session)) {
				String status = errorWithImportStatus;
				// Only proceed options 1 and 2 reject the row. Any other option keeps retValue
				// true, so the row is still imported and recorded as an error with import.
				if (options.getShouldProceedOption() == 1
						|| options.getShouldProceedOption() == 2) {
					retValue = false;
					status = errorWithoutImportStatus;
				}
				String errorStr = this.constructErrorString(dataTypeErrorMap);
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.dataTypeError",
										bsession)).append(".").append(" ")
						.append(errorStr).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, null, status, msg,
						sInputLine, null, null, doInit);
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Checks the data for an empty row
	private boolean dataCheckForEmptyRow(ImportOptionsObj options,
			String sInputLine, Connection conn, Long jobId, long rowNum,
			PrintWriter logFileWriter, int numColumnsInHeader,
			Bsession bsession, Session session) throws Exception {
		boolean retValue = true;
		String action = envMgr.getConfig("sync.in.result.validateInput.text",
				"Validate Input");
		String errorWithoutImportStatus = envMgr
				.getConfig(
						"sync.in.result.validateInput.status.error.without.import",
						"ERROR WITHOUT DATA IMPORT");

		getLogger().log(Level.FINE, "Enter");

		// Want to check for an empty row
		// if this is an empty row
		if (sInputLine == null || sInputLine.length() == 0) {
			retValue = false;
			// Flags that an export of the error rows should be produced.
			options.setShouldProduceExportOfErrors(true);
			// The message uses rowNum + 1 here, not a file row number.
			String msg = new StringBuilder("Row ")
					.append(rowNum + 1)
					.append(":")
					.append(" ")
					.append(envMgr.getMessageByLocale(
							"jobs.facade.error.syncIn.emptyRow", bsession))
					.toString();
			this.writeLog(logFileWriter, msg);
			String emptyLine = "";
			// Rebuilds a blank line with one comma fewer than the header's column count. For
			// example, 4 columns give ",,,". With one column or none the line stays empty.
			for (int i = 0; i < (numColumnsInHeader - 1); i++) {
				// add each delimiter
				emptyLine = emptyLine + "" + ",";
			}
			// doInit is always false for empty-row entries.
			EPIMUtility
					.addSyncInResultEntry(conn, jobId, rowNum + 1, action,
							null, null, null, null, null,
							errorWithoutImportStatus, msg, emptyLine, null,
							null, false);
			return retValue;
		}

		return retValue;
	}

	// Checks the data for errors (that are defined by the options passed in)
	// and then returns true
	// if everything checks out, and false if there is a problem with the
	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> colPositionNameMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, Cell[] record, boolean doInit,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap,
			Bsession bsession, Session session) throws Exception {
		// The spreadsheet cells are joined into one line only for the log and the result entry.
		// The checks themselves use rowValues.
		String sInputLine = this.constructString(record);
		return this.dataCheckResult(options, rowValues, numColumnsInHeader,
				colPositionNameMap, conn, jobId, rowNum, fileRowNum,
				logFileWriter, sInputLine, doInit, formatAttrMap,
				fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap,
				bsession, session);
	}

	// Checks the data for errors (that are defined by the options passed in)
	// and then returns true
	// if everything checks out, and false if there is a problem with the
	// current row.
	private boolean dataCheckResult(ImportOptionsObj options,
			HashMap<Long, String> rowValues, int numColumnsInHeader,
			HashMap<Long, String> colPositionNameMap, Connection conn,
			Long jobId, long rowNum, long fileRowNum,
			PrintWriter logFileWriter, String sInputLine, boolean doInit,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap,
			Bsession bsession, Session session) throws Exception {
		boolean retValue = true;
		String action = envMgr.getConfig("sync.in.result.validateInput.text",
				"Validate Input");
		String errorWithImportStatus = envMgr.getConfig(
				"sync.in.result.validateInput.status.error.with.import",
				"ERROR WITH DATA IMPORT");
		String errorWithoutImportStatus = envMgr
				.getConfig(
						"sync.in.result.validateInput.status.error.without.import",
						"ERROR WITHOUT DATA IMPORT");

		getLogger().log(Level.FINE, "Enter");

		// Check if the number of columns is equal to the number of columns in
		// the header
		if (options.getShouldCheckColumnCount()) {
			// A column count mismatch always rejects the row, whatever the proceed option.
			if (columnCountProblem(rowValues, numColumnsInHeader)) {
				retValue = false;
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.columnNumberDiscrepancy",
										bsession)).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null,
						errorWithoutImportStatus, msg, sInputLine, null, null,
						null, doInit);
			}
		}

		// Check for the data types
		if (options.getShouldCheckColumnDataType()) {
			HashMap<String, String> dataTypeErrorMap = new HashMap<String, String>();
			if (columnDataTypeProblem(rowValues, dataTypeErrorMap,
					colPositionNameMap, formatAttrMap,
					fileLayoutMappingHashMap, fileLayoutMappingDataTypeMap,
					bsession, session)) {
				String status = errorWithImportStatus;
				// Only proceed options 1 and 2 reject the row. Otherwise the row is imported and
				// recorded as an error with import.
				if (options.getShouldProceedOption() == 1
						|| options.getShouldProceedOption() == 2) {
					retValue = false;
					status = errorWithoutImportStatus;
				}
				String errorStr = this.constructErrorString(dataTypeErrorMap);
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.dataTypeError",
										bsession)).append(".").append(" ")
						.append(errorStr).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,action, null, 
						null, null, null, status, msg, sInputLine, null, null, null, doInit);
			}
		}

		// Check for required attributes
		if (options.getShouldCheckRequiredAttributes()) {
			HashMap<String, String> dataTypeErrorMap = new HashMap<String, String>();
			if (requiredAttributeProblem(rowValues, dataTypeErrorMap,
					colPositionNameMap, formatAttrMap,
					fileLayoutMappingHashMap, bsession, session)) {
				String status = errorWithImportStatus;
				// Same proceed rule as the data type check. A missing required value rejects the
				// row only under options 1 and 2.
				if (options.getShouldProceedOption() == 1
						|| options.getShouldProceedOption() == 2) {
					retValue = false;
					status = errorWithoutImportStatus;
				}
				String errorStr = this.constructErrorString(dataTypeErrorMap);
				String msg = new StringBuilder("Row ")
						.append(fileRowNum)
						.append(":")
						.append(" ")
						.append(envMgr
								.getMessageByLocale(
										"jobs.facade.error.syncIn.requiredAttrError",
										bsession)).append(".").append(" ")
						.append(errorStr).toString();
				this.writeLog(logFileWriter, msg);
				EPIMUtility.addSyncInResultEntry(conn, jobId, rowNum + 1,
						action, null, null, null, null, status, msg,
						sInputLine, null, null, null, doInit);
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Constructs an error string that contains the column name and corresponding
	// error message
	// in a readable format
	private static String constructErrorString(
			HashMap<String, String> dataTypeErrorMap) {
		String retValue = "";

		if (dataTypeErrorMap != null) {
			Iterator<String> iter = dataTypeErrorMap.keySet().iterator();
			while (iter.hasNext()) {
				String colName = iter.next();
				String value = dataTypeErrorMap.get(colName);
				// The separator is added once the text built so far is longer than one character.
				// Entries come out in HashMap order, which is not fixed.
				if (retValue.length() > 1)
					retValue = retValue + ", ";
				retValue = retValue + colName + ": " + value;
			}
		}

		return retValue;
	}

	// Joins the error messages into a single comma separated string
	private static String constructErrorString(Vector<String> errors) {
		String retValue = "";

		if (errors != null) {
			Iterator<String> iter = errors.iterator();
			while (iter.hasNext()) {
				String error = iter.next();
				// The same rule applies here: a first error of one character or none is joined to
				// the next one without ", ".
				if (retValue.length() > 1)
					retValue = retValue + ", ";
				retValue = retValue + error;
			}
		}

		return retValue;
	}

	// Checks the data type
	private boolean columnDataTypeProblem(HashMap<Long, String> rowValues, HashMap<String, String> dataTypeErrorMap,
			BimportConfig ic, HashMap<Long, String> colPositionNameMap, HashMap<String, BformatAttr> columnMap,
			HashMap<Long, String> previousRowValues, HashMap<String, String> attrNamesMap,
			HashMap<String, ArrayList<String>> priKeyMap, HashMap<String, ArrayList<String>> nonPriKeyMap, 
			Bsession bsession, Session session) throws Exception {
		boolean retValue = false;

		getLogger().log(Level.FINE, "Enter");
		EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(
				bsession);

		// Find which repositories we need to check the data type columns for
		ArrayList<String> reposToDataType = new ArrayList<String>();
		// With no previous row, as on the first data row, every repository in priKeyMap is
		// checked. With null rowValues no repository is chosen, so nothing is validated below.
		if (rowValues != null && previousRowValues != null){
			// check repo 1 values for both records
			if (priKeyMap != null) {
				Iterator<String> iter = priKeyMap.keySet().iterator();
				while (iter.hasNext()) {
					// for each repository, check all the pri key elements
					String key = iter.next();
					ArrayList<String> priKeyList = priKeyMap.get(key);
					boolean priKeysAreSame = true;
					if (priKeyList != null) {
						Iterator<String> it = priKeyList.iterator();
						while (it.hasNext()) {
							// for each pri key, check the values
							String priKeyCol = it.next();
							// attrNamesMap is keyed by the repository key, an underscore and the
							// key column name. Key columns with no source column, or whose source
							// name contains DUMMY_COLUMN, have no value in the file and are left
							// out of the comparison.
							String attrNameToGet = key
									+ "_"
									+ priKeyCol;
							
							// uses this table to get the corresponding item
							// from the XL header
							String sourceColName = attrNamesMap.get(attrNameToGet);

							// ok what we need to do if to get the value for the column from
							// the current record and the prev record, and then check the
							// two of them for implicit or explcit nulls
							if (sourceColName != null
									&& sourceColName
											.contains(DUMMY_COLUMN) == false) {
								Long colPosition = retrieveColPosition(colPositionNameMap,
										sourceColName);
								String thisRowValue = rowValues.get(colPosition);
								String prevRowValue = previousRowValues
										.get(colPosition);

								// A repository is skipped only when every mapped key column
								// matches the previous row, ignoring case, and is not a null
								// sequence. A row that repeats the previous row's key is then not
								// validated again for that repository. If no key column maps to a
								// real source column, priKeysAreSame stays true and the repository
								// is skipped as well.
								if (theSame(thisRowValue, prevRowValue)&&(!DataAccessHelper.isNullSequence(priKeyCol, thisRowValue))) {
									// values are the same, this is ok

								} else {
									priKeysAreSame = false;
								}
							}
						}
					}

					if (priKeysAreSame == false) {
						reposToDataType.add(key);
					}
				}
			}
		}
		else if (rowValues != null && previousRowValues == null){
			// check for prikey empties
			if (priKeyMap != null) {
				Iterator<String> iter = priKeyMap.keySet().iterator();
				while (iter.hasNext()) {
					// for each repository, check all the pri key elements
					String key = iter.next();
					reposToDataType.add(key);
				}
			}
		}
		HashMap<String, String> colsToCheckMap = columnsToCheck(priKeyMap,nonPriKeyMap, reposToDataType);

		// Use the column map to verify the data type
		if (columnMap != null) {
			Iterator<String> iter = columnMap.keySet().iterator();
			while (iter.hasNext()) {
				String colName = iter.next();
				// get info on column
				BformatAttr bfa = columnMap.get(colName);
				// get the corresponding attr name
				String attrName = "F_" + bfa.getFormatAttrId().intValue();
				// colsToCheckMap is keyed by the names held in priKeyMap and nonPriKeyMap, so
				// those lists must use the same "F_" plus format attribute id form. For id 42 the
				// lookup key is "F_42". A column whose name does not match is never checked.
				String colCheck = colsToCheckMap.get(attrName);
				if (colCheck != null) {
					if (rowValues != null) {
					Long position = retrieveColPosition(colPositionNameMap,colName);
					// get the value and check it
					String value = rowValues.get(position);
					// Values that DataAccessHelper treats as a null sequence are not validated.
					if (DataAccessHelper.isNullSequence(attrName, value) == false) {
						// now verify the value against the attribute definition
						CustomFormatAttrValue cfa = new CustomFormatAttrValue(
								attrName, value);
						try {
							// validateAttrData reports a failure by throwing. Any exception marks
							// the row, and the messages are taken from the error list gathered in
							// cfa.
							validator.validateAttrData(-1L, value, bfa, cfa,
									false, session);
						} catch (Exception e) {
							retValue = true;
							String errorStr = this
									.constructErrorString(cfa.getErrorList());
							dataTypeErrorMap.put(colName, errorStr);
						}
					}					
					}
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Checks the data type
	private boolean columnDataTypeProblem(HashMap<Long, String> rowValues,
			HashMap<String, String> dataTypeErrorMap,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap,
			HashMap<String, String> fileLayoutMappingDataTypeMap,
			Bsession bsession, Session session) throws Exception {
		boolean retValue = false;

		getLogger().log(Level.FINE, "Enter");
		EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(
				bsession);

		if (rowValues != null && fileLayoutMappingHashMap != null) {
			Iterator<String> iter = fileLayoutMappingHashMap.keySet()
					.iterator();
			while (iter.hasNext()) {
				String attrFName = iter.next();
				Long colPosition = fileLayoutMappingHashMap.get(attrFName);
				String dataValue = rowValues.get(colPosition);
				
				// Every key of fileLayoutMappingHashMap needs an entry in formatAttrMap. Otherwise
				// bfa is null and getFormatAttrId throws.
				BformatAttr bfa = formatAttrMap.get(attrFName);
				String attrName = "F_" + bfa.getFormatAttrId().intValue();
				if (DataAccessHelper.isNullSequence(attrName, dataValue) == false) {
					CustomFormatAttrValue cfa = new CustomFormatAttrValue(
							attrName, dataValue);
					try {
						validator.validateAttrData(-1L, dataValue, bfa, cfa,
								false, session);
					} catch (Exception e) {
						retValue = true;
						String errorStr = this.constructErrorString(cfa
								.getErrorList());
						// The error is keyed by the file column name for the position. A later
						// attribute mapped to the same position overwrites it.
						dataTypeErrorMap.put(
								colPositionNameMap.get(colPosition), errorStr);
					}

				}
				
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	// Checks if required attributes have values
	private boolean requiredAttributeProblem(HashMap<Long, String> rowValues,
			HashMap<String, String> dataTypeErrorMap,
			HashMap<Long, String> colPositionNameMap,
			HashMap<String, BformatAttr> formatAttrMap,
			HashMap<String, Long> fileLayoutMappingHashMap, Bsession bsession,
			Session session) throws Exception {
		boolean retValue = false;

		getLogger().log(Level.FINE, "Enter");

		if (rowValues != null && fileLayoutMappingHashMap != null) {
			Iterator<String> iter = fileLayoutMappingHashMap.keySet()
					.iterator();
			while (iter.hasNext()) {
				String attrFName = iter.next();

				BformatAttr bfa = formatAttrMap.get(attrFName);
				Long colPosition = fileLayoutMappingHashMap.get(attrFName);
				String dataValue = rowValues.get(colPosition);

				String attrName = "F_" + bfa.getFormatAttrId().intValue();
				// A value that is a null sequence does not trip the required check. Only a missing
				// or zero-length value does.
				if (DataAccessHelper.isNullSequence(attrName, dataValue) == false) {
					if (isRequiredAttr(bfa)) {
						if (dataValue == null || dataValue.length() == 0) {
							retValue = true;
							String errorStr = envMgr
									.getMessageByLocale(
											"catalog.validation.error.data.required",
											bsession);
							dataTypeErrorMap.put(
									colPositionNameMap.get(colPosition),
									errorStr);
						}
					}
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retValue;
	}

	/**
	 * A nullInd of 1 marks the attribute as required. A null or any other value means optional.
	 */
	private static boolean isRequiredAttr(BformatAttr bfa) {
		boolean retVal = false;
		if (bfa.getNullInd() != null && bfa.getNullInd().intValue() == 1)
			retVal = true;
		return retVal;
	}

	/**
	 * Case-insensitive comparison in which two nulls count as equal and null never equals a
	 * non-null value.
	 */
	private static boolean theSame(String thisValue, String thatValue) {
		boolean retValue = false;

		if (thisValue == null && thatValue == null) {
			retValue = true;
		} else if (thisValue == null && thatValue != null) {
			retValue = false;
		} else if (thisValue != null && thatValue == null) {
			retValue = false;
		} else if (thisValue != null
				&& thisValue.equalsIgnoreCase(thatValue) == true) {
			retValue = true;
		}

		return retValue;
	}

	// Collects the pri key and non-pri key columns of the given repositories
	private HashMap<String, String> columnsToCheck(HashMap<String, ArrayList<String>> priKeyMap, HashMap<String, ArrayList<String>> nonPriKeyMap, ArrayList<String> reposToDataType) {
		// Used as a set, with key and value both the column name. A column listed for several
		// repositories appears once.
		HashMap<String, String> retMap = new HashMap<String, String>();

		getLogger().log(Level.FINE, "Enter");

		if (reposToDataType != null) {
			Iterator<String> iter = reposToDataType.iterator();
			while (iter.hasNext()) {
				String key = iter.next();

				if (priKeyMap != null) {
					ArrayList<String> priKeyList = priKeyMap.get(key);
					if (priKeyList != null) {
						Iterator<String> pkeyIt = priKeyList.iterator();
						while (pkeyIt.hasNext()) {
							String priKeyCol = pkeyIt.next();
							retMap.put(priKeyCol,priKeyCol);
						}
					}
				}
				
				if (nonPriKeyMap != null) {
					ArrayList<String> nonPriKeyList = nonPriKeyMap.get(key);
					if (nonPriKeyList != null) {
						Iterator<String> npkeyIt = nonPriKeyList.iterator();
						while (npkeyIt.hasNext()) {
							String nonPriKeyCol = npkeyIt.next();
							retMap.put(nonPriKeyCol,nonPriKeyCol);
						}
					}
				}			
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return retMap;
	}
}
