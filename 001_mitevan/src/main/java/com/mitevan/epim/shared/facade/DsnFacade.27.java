package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.github.benmanes.caffeine.cache.Cache;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private static String PK_1_TOKEN="_PK1_";
	private static String PK_2_TOKEN="_PK2_";
	private static String PK_3_TOKEN="_PK3_";
	private static String PK_4_TOKEN="_PK4_";
	private static String PK_5_TOKEN="_PK5_";

	private String getPKToken(Long pkNum) {
		String retVal = "";
		if ( pkNum.intValue() == 1 ) {
			retVal = PK_1_TOKEN;
		} else if ( pkNum.intValue() == 2 ) {
			retVal = PK_2_TOKEN;
		} else if ( pkNum.intValue() == 3 ) {
			retVal = PK_3_TOKEN;
		} else if ( pkNum.intValue() == 4 ) {
			retVal = PK_4_TOKEN;
		} else if ( pkNum.intValue() == 5 ) {
			retVal = PK_5_TOKEN;
		}
		return retVal;
	}

	private boolean isKeyAttr(BformatAttr fa, HashMap<Long, String> priKeyNames) throws Exception {
		boolean found = false;
		if ( fa != null ) {
			String fName = "F_" + fa.getFormatAttrId().longValue();
			Iterator<Long> iter = priKeyNames.keySet().iterator();
			while ( iter.hasNext() && !found ) {
				Long key = iter.next();
				String pKey = priKeyNames.get(key);
				if ( pKey.equalsIgnoreCase(fName) ) {
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Binds one row to the table's insert statement and returns true only when the row is new. A
	 * row whose key was already seen is not bound; instead it records the earlier row's line
	 * number as the last new record line.
	 */
	private boolean setStatementParameters(long rowNum, HashMap<String, Long> parentRecordIdMap,
			Long icdId, TableColumnInfo tci, HashMap<Long, String> rowValues,
			boolean shouldScan, boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
			HashMap<String, String> autoSequenceMap, HashMap<String, Long> fileColNamePositionMap, int orderLevel,
	        Cache<String, String> pkCache, HashMap<String, ColumnData> columnDataMap,
	        HashMap<Long, Long> priKeySourceColMap, ImportOptionsObj options, HashMap<String, BformatAttr> columnMap)
		throws Exception
	{
		String levelStr = "R" + orderLevel + "_";
		boolean doInsert = false;
		int sparseColMax = 100;

		//Determine if this record is new or if it is a duplicate of one that has been seen already.
		StringBuffer keyRowNumStrBuf = new StringBuffer();
		// isNewRowCache decides the duplicate check and, for a repeated key, fills keyRowNumStrBuf
		// with the line number of the first row carrying that key.
		if ( isNewRowCache(icdId, tci, rowValues, rowNum, autoSequenceMap, fileColNamePositionMap, levelStr, pkCache, columnDataMap, priKeySourceColMap, keyRowNumStrBuf) ) {
			doInsert = true;
			PreparedStatement st = tci.getInsertStatement();
			int pos = 1;
			// Parameter 1 is always the 1-based file line number, so rowNum 0 is stored as line 1.
			st.setLong(pos++, rowNum + 1);
			st.setLong(1, rowNum + 1);
			tci.setLastNewRecordLineNum(Long.valueOf(rowNum + 1));

			// Sparse import packs non-key columns into the slots Col1..Col99 in the order the
			// row's values are iterated. Key columns bind to their own F_<id> column. This path
			// returns early, so no character scan, auto-sequence or overflow inserts happen for
			// sparse rows.
			if ( options.getIsSparseImport() ) {
				int colNum = 1;
				String colNameList = "";
				HashMap<Long, String> colPositionToFNameMap = options.getColPositionToFNameMap();
				Iterator<Long> colIter = rowValues.keySet().iterator();
				while ( colIter.hasNext() ) {
					Long colPosition = colIter.next();
					//Get the fName for this column.
					String name = colPositionToFNameMap.get(colPosition);
					//Get the BformatAttr for this column.
					BformatAttr fa = columnMap.get(name);
					String fName = "F_" + fa.getFormatAttrId().longValue();
					//Get the value out of rowValues for this attribute.
					String value = "";
					long parentIdVal = 0;
					if ( fName.startsWith("ParentId")) {
						//Get the id for this parent using the parentRecordIdMap.
						Long parentId = parentRecordIdMap.get(fName);
						parentIdVal = parentId.longValue();
					} else {
						value = rowValues.get(colPosition);
					}
					//Set what name to use in the name list.  If this attribute is on the primary key, just use
					//the name of the table column i.e. F_<faId> otherwise use the sparse name i.e. Col<n>.
					boolean isKey = isKeyAttr(fa, tci.getPriKeyNames());
					if ( isKey ) {
						name = fName;
					} else {
						//Keep track of the name that this ends up to be in the name list.
						if ( colNum > 1 ) {
							colNameList += ",";
						}
						name = "Col" + colNum++;
						// The list builds up as, for example, "Col1=F_12,Col2=F_40", recording
						// which attribute each slot holds.
						colNameList += name + "=" + fName;
					}
					//Get the ColumnData that will describe this attribute so that we can set it in the
					//statement.
					ColumnData colData = columnDataMap.get(name);
					Long tablePosition = colData.getTableColumnPosition();
					if ( fName.startsWith("ParentId")) {
						st.setLong(tablePosition.intValue(), parentIdVal);
					} else {
						st.setString(tablePosition.intValue(), value);
					}
				}
				//If we had less than 100 columns, set the remaining Col<n> columns to NULL.
				if ( colNum < sparseColMax ) {
					for ( int i = colNum; i < sparseColMax; i++ ) {
						ColumnData colData = columnDataMap.get("Col" + i);
						Long tablePosition = colData.getTableColumnPosition();
						st.setNull(tablePosition.intValue(), Types.VARCHAR);
					}
				}
				// This is overwritten on every sparse row, so it holds the mapping of the last row
				// bound.
				options.setSparseColNameList(colNameList);
				return doInsert;
			}

			Iterator<String> colIter = tci.getColumnNameList().iterator();
			while ( colIter.hasNext() ) {
				String fName = colIter.next();
				// src1 and src2 are not bound in this loop.
				if ( fName.equals("src1") || fName.equals("src2") ) {
					continue;
				}
				ColumnData colData = columnDataMap.get(fName);
				String colName = colData.getName();
				Long colPosition = colData.getSourceColumnPosition();
				Long tablePosition = colData.getTableColumnPosition();

				String value = "";
				long parentIdVal = 0;
				if ( fName.startsWith("ParentId")) {
					//Get the id for this parent using the parentRecordIdMap.
					Long parentId = parentRecordIdMap.get(fName);
					parentIdVal = parentId.longValue();
				} else {
					value = rowValues.get(colPosition);
				}
				// A column missing from the row is bound as an empty string, not as SQL NULL.
				if ( value == null ) {
					value = "";
				}
				String val2 = value;
				// The stripped value, not the original, is what gets bound; each change is logged
				// with both old and new values.
				if ( shouldScan ) {
					HashMap<Long, String> invalidChars = new HashMap<Long, String>();
					val2 = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
							invalidChars);
					if ( invalidChars != null && invalidChars.size() > 0 ) {
						getLogger().log(Level.SEVERE, "Column " + colName
								+ " has invalid characters - they have been stripped."
								+ "  oldValue[ " + value + "]  newValue[" + val2 + "]");
					}
				}
				value = val2;
				// Auto-sequence entries are keyed per order level, so the same column at different
				// levels keeps separate entries. For example, level 2 and F_17 give the key
				// "R2_F_17".
				value = adjustAutoSequence(value, levelStr + fName, rowNum + 1, autoSequenceMap);
				if ( fName.startsWith("ParentId")) {
					st.setLong(tablePosition.intValue(), parentIdVal);
				} else {
					st.setString(tablePosition.intValue(), value);
				}
			}
			//If there is an overflow table and it has data, do the inserts to it now.
			if ( tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0 ) {
				Iterator<TableColumnInfo> iter2 = tci.getOverflowTciList().iterator();
				while ( iter2.hasNext() ) {
					TableColumnInfo aTci = iter2.next();
					//Do the inserts for the overflow table here.  Note that the row # inserted is the same as for this parent.
					setOverflowStatementParameters(rowNum + 1, aTci, rowValues, shouldScan, shouldScanHtmlControlChars,
							shouldScanXmlInvalidChars, autoSequenceMap, fileColNamePositionMap, orderLevel, columnDataMap,
							priKeySourceColMap, options, columnMap);
				}
			}
		} else {
			// This relies on isNewRowCache having written a numeric line number into the buffer;
			// an empty or non-numeric buffer throws NumberFormatException.
			Long keyRowNum = new Long(keyRowNumStrBuf.toString());
			tci.setLastNewRecordLineNum(keyRowNum);
		}
		return doInsert;
	}

	/**
	 * id is already 1-based here. Unlike the parent path, src1 and src2 are not skipped, and every
	 * column is bound as a string.
	 */
	private void setOverflowStatementParameters(long id,
			TableColumnInfo tci, HashMap<Long, String> rowValues, boolean shouldScan,
			boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
			HashMap<String, String> autoSequenceMap, HashMap<String, Long> fileColNamePositionMap, int orderLevel,
			HashMap<String, ColumnData> columnDataMap, HashMap<Long, Long> priKeySourceColMap,
			ImportOptionsObj options, HashMap<String, BformatAttr> columnMap) throws Exception {
		String levelStr = "R" + orderLevel + "_";
		PreparedStatement st = tci.getInsertStatement();
		//Set the row number of the parent.
		st.setLong(1, id);

		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while ( colIter.hasNext() ) {
			String fName = colIter.next();
			ColumnData colData = columnDataMap.get(fName);
			String colName = colData.getName();
			Long colPosition = colData.getSourceColumnPosition();
			Long tablePosition = colData.getTableColumnPosition();

			String value = rowValues.get(colPosition);
			if ( value == null ) {
				value = "";
			}
			String val2 = value;
			if ( shouldScan ) {
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				val2 = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
						invalidChars);
				if ( invalidChars != null && invalidChars.size() > 0 ) {
					getLogger().log(Level.SEVERE, "Column " + colName
							+ " has invalid characters - they have been stripped."
							+ "  oldValue[ " + value + "]  newValue[" + val2 + "]");
				}
			}
			value = val2;
			value = adjustAutoSequence(value, levelStr + fName, id, autoSequenceMap);
			st.setString(tablePosition.intValue(), value);
		}
	}

	/**
	 * This overload has no duplicate check, so it always reports an insert. Auto-sequence uses a
	 * single column name with no level prefix.
	 */
	private boolean setStatementParameters(long rowNum, TableColumnInfo tci,
			HashMap<Long, String> rowValues, boolean shouldScan,
			boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
			String autoSequenceFname, HashMap<String, Long> fileColNamePositionMap,
			HashMap<String, ColumnData> columnDataMap, ImportOptionsObj options)
		throws Exception
	{
		boolean doInsert = true;
		PreparedStatement st = tci.getInsertStatement();
		st.setLong(1, rowNum + 1);
		tci.setLastNewRecordLineNum(Long.valueOf(rowNum + 1));

		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while ( colIter.hasNext() ) {
			String fName = colIter.next();
			if ( fName.equals("src1") || fName.equals("src2") ) {
				continue;
			}
			ColumnData colData = columnDataMap.get(fName);
			String colName = colData.getName();
			Long colPosition = colData.getSourceColumnPosition();
			Long tablePosition = colData.getTableColumnPosition();

			String value = rowValues.get(colPosition);
			if ( value == null ) {
				value = "";
			}
			String val2 = value;
			if ( shouldScan ) {
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				val2 = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
						invalidChars);
				if ( invalidChars != null && invalidChars.size() > 0 ) {
					getLogger().log(Level.SEVERE, "Column " + colName
							+ " has invalid characters - they have been stripped."
							+ "  oldValue[ " + value + "]  newValue[" + val2 + "]");
				}
			}
			value = val2;
			value = adjustAutoSequence(value, fName, rowNum + 1, autoSequenceFname);
			st.setString(tablePosition.intValue(), value);
		}
		return doInsert;
	}

	/**
	 * Same binding as the plain overload, but each value is validated against its attribute's data
	 * type, and the converted object is bound through rif. Every column must have an entry in the
	 * format attribute map.
	 */
	private boolean setStatementParametersUsingDataTypes(long rowNum, TableColumnInfo tci,
	        HashMap<Long, String> rowValues, boolean shouldScan,
	        boolean shouldScanHtmlControlChars, boolean shouldScanXmlInvalidChars,
	        String autoSequenceFname, HashMap<String, Long> fileColNamePositionMap,
	        HashMap<String, ColumnData> columnDataMap, ImportOptionsObj options,
	        EPIMInternalCatalogValidator validator,
	        PrintWriter logFileWriter,
	        Session session, Connection conn, RepositoryItemFacade rif)
	    throws Exception
	{
		boolean doInsert = true;
		// Passed through to the validator on every column.
		boolean checkTypeOnly = true; //this variable is used when calling validator.validate...
		PreparedStatement st = tci.getInsertStatement();
		st.setLong(1, rowNum + 1);
		tci.setLastNewRecordLineNum(Long.valueOf(rowNum + 1));

		Iterator<String> colIter = tci.getColumnNameList().iterator();
		while ( colIter.hasNext() ) {
			String fName = colIter.next();
			if ( fName.equals("src1") || fName.equals("src2") ) {
				continue;
			}
			ColumnData colData = columnDataMap.get(fName);
			String colName = colData.getName();
			String dataType = colData.getDataType();
			Long colPosition = colData.getSourceColumnPosition();
			Long tablePosition = colData.getTableColumnPosition();

			BformatAttr faObj = (BformatAttr)tci.getFormatAttrMap().get(fName);

			String value = rowValues.get(colPosition);
			if ( value == null ) {
				value = "";
			}

			String val2 = value;
			if ( shouldScan ) {
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				val2 = EPIMUtility.scanForInvalidChars(value, shouldScanHtmlControlChars, shouldScanXmlInvalidChars,
						invalidChars);
				if ( invalidChars != null && invalidChars.size() > 0 ) {
					getLogger().log(Level.SEVERE, "Column " + colName
							+ " has invalid characters - they have been stripped."
							+ "  oldValue[ " + value + "]  newValue[" + val2 + "]");
				}
			}
			value = val2;

			value = adjustAutoSequence(value, fName, rowNum + 1, autoSequenceFname);

			//Adjust the format of the date if needed
			if ( dataType.equals("DATE") || dataType.equals("DATETIME") || dataType.equals("TIMESTAMP") ) {
				// A date that cannot be formatted is reported to the job log with its line,
				// column, value and error. The unformatted value then continues on to validation
				// instead of stopping the row.
				try {
					value = formatDateValue(value, dataType, conn);
				} catch (Exception ex) {
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled1",null) + (rowNum + 1));
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled2",null) + colName);
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled3",null) + value);
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.dateFormatHandled4",null) + ex.getMessage());
				}
			}

			//Validate the value against the attribute's data type and bind it to the statement.
			CustomFormatAttrValue cfa = new CustomFormatAttrValue(fName, value);
			Object obj = validator.validateAttrData(rowNum + 1, value, faObj, cfa, checkTypeOnly, session);
			rif.setStatementParam(st, obj, faObj.getDataType(), tablePosition.intValue(), faObj.getRepeatSeparator());
		}
		return doInsert;
	}


	/**
	 * The steps run in order: create the work table, fill it, match it against existing code set
	 * entries, and then optionally handle deletions. Each later step reads what the earlier ones
	 * wrote. Any failure is wrapped in a CatalogException.
	 */
	public void loadCodeSetData(Connection conn, BcodeSet codeSet, Bsession bsession,
			Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj importOptions)
		throws CatalogException
	{
    	PreparedStatement   st      = null;

        try {
            getLogger().log(Level.FINE,"Enter - codeSet: " + codeSet.getName());

            long sTime = System.currentTimeMillis();
            importCodeSetCreateTable(conn, importOptions, jobId);

            getLogger().log(Level.SEVERE,"TIME INFO: loadCodeSetData importCodeSetCreateTable pTime = " + (System.currentTimeMillis() - sTime));
  			sTime = System.currentTimeMillis();
  			fillCodeSetTable(bsession, conn, jobId, logFileWriter, importOptions);

            getLogger().log(Level.SEVERE,"TIME INFO: loadCodeSetData fillCodeSetTable pTime = " + (System.currentTimeMillis() - sTime));
  			sTime = System.currentTimeMillis();
  			updateCodeSetTableWithExistingCSDs(bsession, conn, jobId, logFileWriter, importOptions);
            getLogger().log(Level.SEVERE,"TIME INFO: loadCodeSetData updateCodeSetTableWithExistingCSDs pTime = " +
            		(System.currentTimeMillis() - sTime));

  			//If add, update and delete are all selected for this CodeSet import, handle the deleted CSDs as well.
  			if ( importOptions.getIsAdd() && importOptions.getIsUpdate() && importOptions.getIsDelete() ) {
  				updateCodeSetTableWithDeletedCSDs(bsession, conn, jobId, logFileWriter, importOptions);
  			}
  			getLogger().log(Level.FINE,"Exit");
        } catch (Exception e) {
        	e.printStackTrace();
            getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("dsn.facade","dsn.facade.error.syncViewData", vargs, e, bsession);
        } finally {
        	try {
	            // Close statement
	            if (st != null) {
	                try { st.close(); } catch (Exception e) {}
	                st = null;
	            }
        	} catch (Exception e) {
                getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade","dsn.facade.error.syncViewData", vargs, e, bsession);
        	}
        }
    }

	/**
	 * Recreates the per-job work table PLT_CONFIG_<configId>_<jobId>; for example, config 7 and
	 * job 42 give PLT_CONFIG_7_42.
	 */
	private void syncInConfigCreateTable(Connection conn, BimportConfig importConfig,
			HashMap<String, String> attrNamesMap, Long jobId) throws Exception {
		getLogger().log(Level.FINE,"Enter - importConfig: " + importConfig.getName());

		PreparedStatement st2 = null;
		try {
			String ifExistsStr = "";
			// Only PostgreSQL gets IF EXISTS. On other databases, dropping a table that does not
			// exist throws, and the empty catch below lets the create go ahead anyway.
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr = " IF EXISTS ";
			}
			String sql = "DROP TABLE " + ifExistsStr + "PLT_CONFIG_" + importConfig.getImportConfigId() + "_"
			+ jobId.intValue();
			st2 = conn.prepareStatement(sql);
			st2.execute();
			st2.close();
			// Each DDL step is committed on its own, so the drop, create and index take effect one
			// at a time rather than as a single unit.
			conn.commit();
		} catch (Exception e) {
		} finally {
			try { if (st2 != null) st2.close(); } catch (Exception e) {}
		}

        try {
        	String createSQL = constructCreateTableSQL(importConfig, attrNamesMap, conn, jobId);
        	st2 = conn.prepareStatement(createSQL);
			st2.execute();
			st2.close();
			conn.commit();

			String indexSQL = constructCreateTableIndexSQL(importConfig, jobId);
        	st2 = conn.prepareStatement(indexSQL);
			st2.execute();
			st2.close();
			conn.commit();

			getLogger().log(Level.FINE,"Exit");
        } catch ( SQLException se) {
            getLogger().log(Level.SEVERE,"EXCEPTION: " + se.getMessage());
            // Only the message is kept; the original exception type and stack trace are not passed
            // to the caller.
            throw new Exception(se.getMessage());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // Close statement
            try { if (st2 != null) st2.close(); } catch (Exception e) {}
        }
    }

}
