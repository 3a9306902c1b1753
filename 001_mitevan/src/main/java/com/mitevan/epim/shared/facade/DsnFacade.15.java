package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileDataRowParamObj;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * Facade that loads rows from a data file into a table and records per-row sync errors in
 * B_SYNC_ERROR and B_SYNC_ERROR_VALUE.
 */
public class DsnFacade extends BaseFacade  {
	
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	
	/**
	 * loop through each record in the file and copy into table
	 * @param fullFileName
	 * @param fileDef
	 * @param tci
	 * @param logFileWriter
	 * @param jobId
	 * @param conn
	 * @param options
	 * @param useDataTypeInsert
	 * @param siroStmt
	 * @param bsession
	 * @param session
	 * @return the number of columns in the header row
	 */
	private int fillTableFromFileExcel2007(String fullFileName, 
								BfileDefinition fileDef, 
								TableColumnInfo tci,
								PrintWriter logFileWriter, 
								Long jobId, 
								Connection conn,
								ImportOptionsObj options, 
								boolean useDataTypeInsert,
								PreparedStatement siroStmt, 
								Bsession bsession, 
								Session session) throws Exception {
		
		getLogger().log(Level.FINE, "Enter");
		
		File file = new File(fullFileName);
		// Stays 0 when neither a start row nor a begin row marker is set; -1 when the begin row
		// marker decides where data starts.
		long startRow = 0;
		long rowsInserted = 0;
		boolean isInvalid = false;
		long totalRowsInserted = 0;
		PreparedStatement st3  = null;
		PreparedStatement errorSiroStmt = null;
		
		String syncInResultActionHeader = envMgr.getConfig("sync.in.result.validateInput.header", "Validate Input Header");
		String syncInResultOkStatus = envMgr.getConfig("sync.in.result.validateInput.status.ok", "OK");
		
		int numColumnsInHeader = 0;
		
		EPIMInternalCatalogValidator validator = null;
		
		try	{
			PreparedStatement st = tci.getInsertStatement();
			
			options.getShouldScanHtmlControlChars();
			options.getShouldScanXmlInvalidChars();
			
			if(useDataTypeInsert){
				validator = new EPIMInternalCatalogValidator(bsession);
			}
			
			long fileLength = 0;
			if(file != null){
				fileLength = file.length();
			}
			
			// TOTAL_ITEMS receives the file size in bytes, not a row count. It is committed before
			// any row is read.
			st3 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + " where job_id=" + jobId.intValue());
			st3.execute();
			
			conn.commit();
			st3.close();
			
			// When the start/stop settings are invalid, no header or data row is read and the
			// method returns 0.
			if (fileDefHasInvalidStartRowStopRow(fileDef)) {
				writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid", bsession));
				isInvalid = true;
			}
			else if (fileDef.getStartRow() != null) {
				startRow = fileDef.getStartRow().intValue();
			}
			else if (fileDef.getBeginRowMarker() != null) {
				startRow = -1;
			}
			
			if(!isInvalid){
				boolean doAnyDataChecking = false;
				
				if(options.getShouldCheckColumnCount() || options.getShouldCheckColumnDataType() || options.getShouldCheckRequiredAttributes()){
					doAnyDataChecking = true;
				}
				
				boolean doInit = true;
				
				// The header row number defaults to 1, and zero or negative values are raised to
				// 1.
				long headerRowNum = 1L;
				
			    if (fileDef.getFirstRowHeaderInd() != null) {
			        	headerRowNum = fileDef.getFirstRowHeaderInd().intValue();
				}
			    if (headerRowNum <= 0L) {
			    	headerRowNum = 1L;
			    }
			    
			    // the header row is read both as a list of names and as a map of name => column position
			    ArrayList<String> headerRowNameList =  new ArrayList <String>();
			    HashMap<String, Long> columnNameToPosMap =  new HashMap <String, Long> ();
			    
			    CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
			    customReadXlsxFileHeaderRow.getHeaderRowList(fullFileName, headerRowNum, headerRowNameList, columnNameToPosMap);
			    
			    /*
			     * Reverse mapping of HEADERNAME => COLPOS into COLPOS => HEADERNAME
			     */
			    HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
			    // If two header names map to the same position, the later entry overwrites the
			    // earlier one in the reversed map.
			    for (Map.Entry<String, Long> e : columnNameToPosMap.entrySet()) {
			    	colPositionNameMap.put(e.getValue(),  e.getKey()); 	}
			    
			    // populates the column data types and lengths held by tci
			    composeColumnDataMap(tci, options, colPositionNameMap, columnNameToPosMap, tci.getFormatAttrMap());
			    
			    String headerRow = constructExcel2007StringFromRowList(headerRowNameList);
			    
			    // The header is always recorded as result row 1, whatever headerRowNum is. doInit
			    // is true only for this first entry.
			    EPIMUtility.addSyncInResultEntry(conn, jobId, 1L, syncInResultActionHeader, null, null, null, null, null, syncInResultOkStatus, headerRow, null, null, null, doInit);
			    doInit = false;
			    
			    // This counts distinct header names, so a name repeated in the header counts once.
			    numColumnsInHeader = columnNameToPosMap.size();
				
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
				
				// This changes the caller's options object and stays in effect after the method
				// returns. doAnyDataChecking was already computed with the column count check
				// included.
				options.setShouldCheckColumnCount(false);
				
				long rowsProcessed = 0;
				String bjh_update_query = "update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ";
				st3 = conn.prepareStatement(bjh_update_query);
				
				// The setting must parse as an int, otherwise NumberFormatException is thrown
				// before any data row is read.
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				long accumulatedProcessedSize = 0;
				
				CustomReadXlsxFileDataRowParamObj paramObj = new CustomReadXlsxFileDataRowParamObj();
				paramObj.setParamObjForSimpleImport(fileDef, null, null, logFileWriter, jobId, st, conn, options, null, null, useDataTypeInsert, 
							siroStmt, bsession, session, st3, errorSiroStmt, rowsProcessed, rowsInserted, accumulatedProcessedSize, numRowsPerCommit,
							numColumnsInHeader, totalRowsInserted, doAnyDataChecking, colPositionNameMap, doInit, validator, done);
				paramObj.initDataSetup(tci, options);
				
				// the data rows are read and inserted by the xlsx row reader
				processXls2007RowList(fullFileName, startRow, paramObj);
				
				tci.closeInsertStatement();
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (st3 != null) { try {st3.close();} catch(Exception ee) {} st3 = null; }
			if (errorSiroStmt != null) { try {errorSiroStmt.close();} catch(Exception ee) {} errorSiroStmt = null; }
		}
		
		getLogger().log(Level.FINE, "Exit");
		// Returns 0 when the start/stop settings were invalid.
		return numColumnsInHeader;
	}
	
	/**
	 * Writes the errors of a row into B_SYNC_ERROR and B_SYNC_ERROR_VALUE
	 * @param jobId
	 * @param errorList
	 * @param pkValues
	 * @param rowValues
	 * @param fileLayoutMappingHashMap
	 * @param logFileWriter
	 * @param rowNum
	 * @throws Exception
	 */
	private static void writeToBSqlError(Long jobId, 
								HashMap<String, String> errorList, 
								HashMap<String, String> pkValues, 
								HashMap<Long, String> rowValues, 
								HashMap<String, Long> fileLayoutMappingHashMap, 
								PrintWriter logFileWriter, 
								long rowNum) throws Exception{
		boolean alreadyHaveFmtAttrId = true;
		
		CustomDbConnection customConnection = null;
		
		// Uses its own connection rather than the caller's. Every insert below is committed on its
		// own, so earlier error rows survive a later failure.
		customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();
		
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
		}
		
		long repositoryId = 0;
		long viewId = 0;
		String repSql = "select master_repository_id, view_id from b_job where job_id=" + jobId.intValue();
		
		PreparedStatement prepSt1 = conn.prepareStatement(repSql);
		ResultSet rs = prepSt1.executeQuery();
		// If b_job has no row for the job, repository and view IDs stay 0. If it has several, the
		// last one wins.
		while(rs.next()){
			repositoryId = rs.getLong(1);
			viewId = rs.getInt(2);
		}
		
		if(rs != null) rs.close();
		prepSt1.close();
		
		// When no PK values are passed in, they are looked up from the row. Error keys of the form
		// "F_<n>" then hold attribute IDs that must be mapped to format_attr_id. When PK values
		// are passed in, "F_<n>" already holds the format_attr_id.
		if(pkValues == null || pkValues.size() < 1){
			alreadyHaveFmtAttrId = false;
			pkValues = getPKValues(rowValues, repositoryId, viewId, fileLayoutMappingHashMap, conn);
		}
		
		if(errorList != null && errorList.size() > 0){
			long syncErrorId = 0;
			
			// On non-SQL Server databases the ID comes from the sequence before the insert. On SQL
			// Server it is the identity returned by scope_identity() in the same batch.
			if(!DataAccessHelper.isSQLServer){
				syncErrorId = DataAccessHelper.getNextSequenceNumber(conn);

				String sql = "insert into B_SYNC_ERROR (SYNC_ERROR_ID, JOB_ID, REPOSITORY_ID, PLT_ITEM_ID, " +
						"PK_COL_1_VALUE, PK_COL_2_VALUE, PK_COL_3_VALUE, PK_COL_4_VALUE, PK_COL_5_VALUE) values (" + syncErrorId + ",?,?,?," +
						"?,?,?,?,?)";
				
				prepSt1 = conn.prepareStatement(sql);
				prepSt1.setLong(1, jobId);
				prepSt1.setLong(2, repositoryId);
				prepSt1.setLong(3, rowNum);
				// PK values are keyed by pkey sequence number as a string, "1" to "5". A missing
				// key writes NULL to that column.
				prepSt1.setString(4, pkValues.get("1"));
				prepSt1.setString(5, pkValues.get("2"));
				prepSt1.setString(6, pkValues.get("3"));
				prepSt1.setString(7, pkValues.get("4"));
				prepSt1.setString(8, pkValues.get("5"));
				prepSt1.execute();
				
				conn.commit();
				prepSt1.close();
			}else{
				String sql = "insert into B_SYNC_ERROR " +
						"(JOB_ID, REPOSITORY_ID, PLT_ITEM_ID, PK_COL_1_VALUE, " +
						"PK_COL_2_VALUE, PK_COL_3_VALUE, PK_COL_4_VALUE, PK_COL_5_VALUE" +
						") values (?,?,?,?,?,?,?,?" +
						") select scope_identity() ";
				if(prepSt1 != null) {
					try{prepSt1.close();}catch(Exception e){}
				}
				prepSt1 = conn.prepareStatement(sql);
				
				prepSt1.setLong(1, jobId);
				prepSt1.setLong(2, repositoryId);
				prepSt1.setLong(3, rowNum);
				prepSt1.setString(4, pkValues.get("1"));
				prepSt1.setString(5, pkValues.get("2"));
				prepSt1.setString(6, pkValues.get("3"));
				prepSt1.setString(7, pkValues.get("4"));
				prepSt1.setString(8, pkValues.get("5"));
				
				ResultSet identityResultSet = prepSt1.executeQuery();
				if(identityResultSet.next()){
					syncErrorId = identityResultSet.getInt(1);
				}

				conn.commit();
				prepSt1.close();
			}
		
			String sql = null;
			if(!DataAccessHelper.isSQLServer){
				sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_VALUE_ID, SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) " +
					  "values (hibernate_sequence.nextval,?,?,?)";
			}else{
				sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) values (?,?,?)";
			}
			
			prepSt1 = conn.prepareStatement(sql);
			
			Iterator<String> iter = errorList.keySet().iterator();
			while(iter.hasNext()){
				String colName = iter.next();
				String errorValue = errorList.get(colName);
				long fAttrId = 0;
				
				// A name that starts with "F_" but is not numeric after the prefix throws
				// NumberFormatException.
				if(alreadyHaveFmtAttrId && colName.startsWith("F_")){
					fAttrId = new Long(colName.replaceFirst("F_", "")).intValue();
				}else if(colName.startsWith("F_")){
					Long attrId = new Long(colName.replaceFirst("F_", ""));
					
					String fmtSql = "select format_attr_id from b_format_attr " + withNoLock + " where profile_id " +  
								  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repositoryId + ") " +
								  "and attr_id = " + attrId.intValue();
					PreparedStatement st1 = conn.prepareStatement(fmtSql);
					rs = st1.executeQuery();
					
					while(rs.next()){
						fAttrId = rs.getLong(1);
					}
					if(rs != null) rs.close();
					st1.close();
				}else{
					// Names without "F_" are matched by suffix on the view's expression_string.
					// "SKU" matches "T.SKU" but also "T.MYSKU", and % or _ in the name act as
					// wildcards. The last match wins, and no match leaves 0.
					String fmtSql = "select format_attr_id from b_view_column " + withNoLock + " where view_id = " + viewId + " and " +
								  "expression_string like ?";
					PreparedStatement st1 = conn.prepareStatement(fmtSql);
					st1.setString(1, "%" + colName);
					rs = st1.executeQuery();
					
					while(rs.next()){
						fAttrId = rs.getLong(1);
					}
					if(rs != null) rs.close();
					st1.close();
				}
				
				prepSt1.setLong(1, syncErrorId);
				prepSt1.setLong(2, fAttrId);
				// SQL Server receives the value as a plain string, other databases as a CLOB.
				if(DataAccessHelper.isSQLServer())
					prepSt1.setString(3, errorValue);
				else
					prepSt1.setObject(3, BmasterRepositoryItem.getCLOB(errorValue, conn));
				prepSt1.execute();
				
				conn.commit();
			}
		}
		
		prepSt1.close();
		
		try{
			// Errors while closing the connection are ignored.
			if(customConnection != null)
				customConnection.closeIfLocal();
		}catch(Exception ee){}
	}
	
	/**
	 * 
	 * @param jobId
	 * @param errorList
	 * @param pkValues
	 * @param rowValues
	 * @param fileLayoutMappingHashMap
	 * @param logFileWriter
	 * @param rowNum
	 * @param importConfig
	 * @throws Exception
	 */
	private static void writeToBSqlError(Long jobId, 
								HashMap<String, String> errorList, 
								HashMap<String, String> pkValues, 
								HashMap<Long, String> rowValues, 
								HashMap<String, Long> fileLayoutMappingHashMap, 
								PrintWriter logFileWriter, 
								long rowNum,
								BimportConfig importConfig) throws Exception{

		PreparedStatement prepSt1 = null;
		
		CustomDbConnection customConnection = null;
		
		customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();
		
		// Without PK values, only job, repository and row number identify the error.
		if(errorList != null && errorList.size() > 0){
			Iterator<String> iter = errorList.keySet().iterator();
			while(iter.hasNext()){
				String colName = iter.next();
				String errorValue = errorList.get(colName);
				
				int repositoryId = 0;
				Iterator<BimportConfigDetail> icdIter = importConfig.getBimportConfigDetails().iterator();
				while (icdIter.hasNext()) {
					BimportConfigDetail icd = icdIter.next();
					repositoryId = icd.getBmasterRepository().getMasterRepositoryId().intValue();
					
					Iterator<BimportConfigColumn> iccIter = icd.getBimportConfigColumns().iterator();
					while (iccIter.hasNext()) {
						BimportConfigColumn icc = iccIter.next();
						
						// Names match case-insensitively. A column that appears in several import
						// details produces one error row per match, each with that detail's
						// repository.
						if (icc.getSourceColumnName() != null && icc.getSourceColumnName().equalsIgnoreCase(colName)){
							long syncErrorId = 0;
							String sql = null;
							if(!DataAccessHelper.isSQLServer){
								syncErrorId = DataAccessHelper.getNextSequenceNumber(conn);

								sql = "insert into B_SYNC_ERROR (SYNC_ERROR_ID, JOB_ID, REPOSITORY_ID, PLT_ITEM_ID) values (" + syncErrorId + ",?,?,?)";
								
								prepSt1 = conn.prepareStatement(sql);
								prepSt1.setLong(1, jobId);
								prepSt1.setLong(2, repositoryId);
								prepSt1.setLong(3, rowNum);
								prepSt1.execute();
								
								conn.commit();
								prepSt1.close();
							}else{
								sql = "insert into B_SYNC_ERROR (JOB_ID, REPOSITORY_ID, PLT_ITEM_ID) values (?,?,?) select scope_identity() ";
								prepSt1 = conn.prepareStatement(sql);
								
								prepSt1.setLong(1, jobId);
								prepSt1.setLong(2, repositoryId);
								prepSt1.setLong(3, rowNum);
								
								ResultSet identityResultSet = prepSt1.executeQuery();
								if(identityResultSet.next()){
									syncErrorId = identityResultSet.getInt(1);
								}
			
								conn.commit();
								prepSt1.close();
							}
						
							sql = null;
							if(!DataAccessHelper.isSQLServer){
								sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_VALUE_ID, SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) " +
									  "values (hibernate_sequence.nextval,?,?,?)";
							}else{
								sql = "insert into B_SYNC_ERROR_VALUE (SYNC_ERROR_ID, FORMAT_ATTR_ID, ERROR_VALUE) values (?,?,?)";
							}
							
							prepSt1 = conn.prepareStatement(sql);
							
							long fAttrId = icc.getBformatAttr().getFormatAttrId();

							prepSt1.setLong(1, syncErrorId);
							prepSt1.setLong(2, fAttrId);
							
							if(DataAccessHelper.isSQLServer())
								prepSt1.setString(3, errorValue);
							else
								prepSt1.setObject(3, BmasterRepositoryItem.getCLOB(errorValue, conn));
							prepSt1.execute();
							
							conn.commit();
						}
					}
				}
			}
		}	
		
		if(prepSt1 != null) prepSt1.close();
		prepSt1 = null;
		
		try{
			if(customConnection != null)
				customConnection.closeIfLocal(); customConnection = null;
		}catch(Exception ee){}
	}

	/**
	 * gets the corresponding format_attr_id and pkey_seq_num from b_format_attr
	 * @param cols
	 * @param jobId
	 * @param conn
	 * @return map of format_attr_id => pkey_seq_num
	 * @throws Exception
	 */
	private static HashMap<String, String> getPkColumns(ArrayList<BpltRmtTableColumn> cols, int jobId, Connection conn) throws Exception{
		HashMap<String, String> returnMap = new HashMap<String, String>();
		//get all the pkeys from b_format_attr using the jobId and b_job table.
		PreparedStatement st1 = null;
		ResultSet rs = null;
		
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
		}
		
		String fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr " + withNoLock + " where profile_id " +  
				  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " +
				  "(select master_repository_id from b_job " + withNoLock + " where job_id = " + jobId + ")) and " +
				  "pkey_seq_num is not null and pkey_seq_num > 0";
		st1 = conn.prepareStatement(fmtSql);
		rs = st1.executeQuery();
		
		while(rs.next()){
			long fmtAttrId = rs.getLong(1);
			long pkSeqNum = rs.getLong(2);
			returnMap.put(fmtAttrId + "", pkSeqNum + "");
		}
		
		if(rs != null) rs.close(); rs = null;
		st1.close();
		
		return returnMap;
	}
	
	/**
	 * check if the column is present in rowValues
	 * @param rowValues
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static boolean columnNotThere(HashMap<Long, String> rowValues, Long key) throws Exception{
		// Returns true when rowValues has no entry for the key.
		boolean returnValue = true;
		if(rowValues.keySet().contains(key)){
			returnValue = false;
		}
		return returnValue;
	}
	
	private static HashMap<String, String> getPKValues(HashMap<Long, String> rowValues, long repositoryId, long viewId, HashMap<String, Long> fileLayoutMappingHashMap, Connection conn) throws Exception{
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		long fmtAttrId = 0, attrId = 0;
		long pkSeqNum = 0;
		String expString = "";
		String value = "";
		
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
		}
		
		// Ordered by pkey_seq_num. The resulting map is keyed by that number as a string, so equal
		// sequence numbers overwrite each other.
		String sql = "select format_attr_id, attr_id, pkey_seq_num from b_format_attr " + withNoLock + " where profile_id " +  
				  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repositoryId + ") " +
				  "and pkey_seq_num is not null and pkey_seq_num > 0 order by pkey_seq_num";
		PreparedStatement prepSt1 = conn.prepareStatement(sql);
		ResultSet rs = prepSt1.executeQuery();
		while(rs.next()){
			fmtAttrId = rs.getLong(1);
			attrId = rs.getLong(2);
			pkSeqNum = rs.getLong(3);
			value = "";
			// With a file layout, the column position comes from the "F_<attrId>" entry. A missing
			// entry throws inside the try, and the value stays "".
			if(fileLayoutMappingHashMap != null && fileLayoutMappingHashMap.size() > 0){
				try{
					int colIndex = fileLayoutMappingHashMap.get("F_" + attrId).intValue();
					
					value = rowValues.get((long)colIndex);
					value = substituteControlChars(value);
				}catch(Exception e){
					//the 'value' remains as empty string
				}
			}else{
				// Without a file layout, the row key is the text after the last '.' of the view
				// column expression, e.g. "T.12" gives 12. A non-numeric suffix is caught and the
				// value stays "".
				try{
					String qry = "select expression_string from b_view_column where view_id = " + viewId + " and format_attr_id = " + fmtAttrId;
					PreparedStatement p1 = conn.prepareStatement(qry);
					ResultSet rs1 = p1.executeQuery();
					while (rs1.next()) expString = rs1.getString(1);
					if(rs1 != null) rs1.close(); rs1 = null;
					p1.close();
					String expColumn = expString.substring(expString.lastIndexOf(".") + 1);
					value = rowValues.get(Long.valueOf(expColumn));
				}catch(Exception e){}
			}
			valuesMap.put(pkSeqNum + "", value);
		}
		
		if(rs != null) rs.close();
		prepSt1.close();
		
		// If attribute 1 is the only primary key, take the values of the master core columns instead
		if(valuesMap.size() == 1 && attrId == 1){
			sql = "select format_attr_id, attr_id, master_core_ind from b_format_attr " +  withNoLock + " where profile_id " +  
				  "= (select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repositoryId + ") " +
				  "and master_core_ind is not null and master_core_ind > 0 and master_core_ind < 6 order by master_core_ind";
				  
			prepSt1 = conn.prepareStatement(sql);
			rs = prepSt1.executeQuery();
			
			while(rs.next()){
				fmtAttrId = rs.getLong(1);
				attrId = rs.getLong(2);
				pkSeqNum = rs.getLong(3);
				
				// Without a file layout, no master core values are collected and the single PK
				// value remains.
				if(fileLayoutMappingHashMap != null) {
					Long colIndex = fileLayoutMappingHashMap.get("F_" + attrId);
					value = rowValues.get(colIndex);
					value = substituteControlChars(value);
					valuesMap.put(pkSeqNum + "", value);
				}
				
			}
			if(rs != null) rs.close();
			prepSt1.close();
		}
		
		return valuesMap;
	}
}
