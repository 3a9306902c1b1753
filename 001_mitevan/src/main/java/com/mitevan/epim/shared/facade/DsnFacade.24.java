package com.mitevan.epim.shared.facade;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	private HashMap<String, Long> fillDataTableCategory(Bsession bsession, Connection conn, 
			Session session, BimportConfig importConfig, PreparedStatement st, 
			Long jobId, PrintWriter logFileWriter, String importFileName, 
			OrderedHashMap<String, String> attrNamesMap, ImportOptionsObj options, 
			HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, 
			HashMap<Long,ICDNodeObj> icdOrderMap) throws Exception {

		getLogger().log(Level.FINE, "Enter");
		
		String fullFileName = envMgr.getConfig("dsn.file.base.directory.copy")  + "/"+ importFileName;
		String generatedItemIdTableName = "B_SYNCIN_BATCH_"+jobId+"_1";
		String generatedItemHistoryIdTableName = "B_SYNCIN_BATCH_HISTORY_"+jobId+"_1";
		long totalRowsInserted = 0;

		BufferedReader bufferedReader = null;
		PreparedStatement stmt = null;
		PreparedStatement st3 = null;
		PreparedStatement snapInsertSt = null;
		PreparedStatement snapUpdateSt = null;
		PreparedStatement existsSt = null;
		PreparedStatement savedSetSt = null;
		HashMap<String,Long> snapInsertFnameParamIndexMap = new HashMap<String,Long>();
		HashMap<String,Long> snapUpdateFnameParamIndexMap = new HashMap<String,Long>();
		HashMap<Long, HashMap<String,String>> snapshotValuesMap = new HashMap<Long, HashMap<String,String>>(5000);
		String msg = "";
		HashMap<String, Long> insertsUpdatesCount = new HashMap<String, Long>();
		MasterDetailObject mdo = null;
		try {					
			
			if (importFileName.endsWith("xls") 
					|| importFileName.endsWith("xlsx")) {
				msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.invalidFileType", bsession) + importFileName;
				writeLog(logFileWriter, msg);
				Object[] vargs = new Object[] {};
				throw new CatalogException("dsn.facade", "jobs.facade.error.syncIn.invalidFileType", vargs, new Exception(), bsession);
			}

			File f = null;
			try {
				f = new File(importFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(importFileName)), options.getEncodingOption()));
			} catch (Exception e) {
				f = new File(fullFileName);
				bufferedReader = new BufferedReader(FileUtility.inputStreamToReader(new BufferedInputStream(new FileInputStream(fullFileName)), options.getEncodingOption()));
			}

			msg = envMgr.getMessageByLocale("catalog.syncIn.categoryImportTemplate", bsession);
			Date jobStartTime = Calendar.getInstance().getTime();
			msg = "\n" + MessageHelper.formatMessage(msg, jobStartTime);
			writeLog(logFileWriter, msg);
			
			msg = envMgr.getMessageByLocale("catalog.batch.read", bsession);
			msg = "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime());
			writeLog(logFileWriter, msg);
	
			long fileLength = 0;
			if (f != null) {
				fileLength = f.length();
			}
			
			stmt = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=" + fileLength + ", STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA 
					+ " where job_id=" + jobId.intValue());
			stmt.execute();
			conn.commit();
			stmt.close();
	
			// get starting autoSequence values
			HashMap<String, String> autoSequenceMap = constructAutoSeqMap(importConfig, bsession);
			CsvReader csvReader = new CsvReader(bufferedReader);

			char fieldDelimeter = getFieldDelimeter(importConfig.getBfileDefinition());
			char textQualifier = getTextQualifier(importConfig.getBfileDefinition());
			if (textQualifier == '\u0000') {
				csvReader.setUseTextQualifier(false);
			} else {
				csvReader.setTextQualifier(textQualifier);
			}
			csvReader.setDelimiter(fieldDelimeter);
			csvReader.readHeaders();
			HashMap<Long, String> colPositionNameMap = new HashMap<Long, String>();
			HashMap<String, Long> colNamePositionMap = new HashMap<String, Long>();
			setHeaderMaps(csvReader, colPositionNameMap, colNamePositionMap);
			int numColumnsInHeader = colPositionNameMap.size();
			options.setColPositionToFNameMap(colPositionNameMap);
						
			// Setup table column configurations
			Iterator<Long> tciIter = importConfigUpdatesTableMap.keySet().iterator();
			Long id = tciIter.next(); // there should only be one id
			TableColumnInfo tci = importConfigUpdatesTableMap.get(id);
			HashMap<Long, Long> pltUpdatedItemIdMap = new HashMap<Long, Long>(5000);
			int numInserts = 0;
			int numUpdates = 0;
			long accumulatedProcessedSize = 0;
			boolean recordExists = false;

			recordExists = csvReader.readRecord();
			if (recordExists) {
				// Get the root node's info
				Iterator<BimportConfigDetail> detailIter = importConfig.getBimportConfigDetails().iterator();
				BimportConfigDetail icd = detailIter.next(); // There should only be one, the root node
				Long repositoryId = icd.getBmasterRepository().getMasterRepositoryId();
				tci.setRepositoryId(repositoryId);	
				RepositoryItemFacade rif = null;
				boolean isRepoEmpty = false;
				
				isRepoEmpty = determineIfEmpty(repositoryId, conn);
				mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
				RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
				rif = RepositoryItemFacade.getNewInstance();	
				boolean done = JobsFacade.getInstance().checkAbortStatus(jobId);
				long numRows = 0;
				long rowsProcessed = 0;
				accumulatedProcessedSize += csvReader.getRawRecord().length();
				st3 = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
				int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
				
				createSyncInBatchTables(generatedItemIdTableName, generatedItemHistoryIdTableName, conn);

				DataAccessHelper.getBmriSQL(generatedItemIdTableName, generatedItemHistoryIdTableName);
				
				RepositoryFacade rf_ = RepositoryFacade.getInstance();
				List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = rf_.getMasterRepoRelationalColumns(repositoryId, bsession);
				HashMap<String, PreparedStatement> snapStMap = new HashMap<String, PreparedStatement>();
				setupSnapshotStatements(snapshotFmtAttrMappingList, snapInsertFnameParamIndexMap, snapUpdateFnameParamIndexMap, snapStMap, conn, rf_, repositoryId, tci);
				
				snapInsertSt = snapStMap.get("INSERT");
				snapUpdateSt = snapStMap.get("UPDATE");
				savedSetSt = setupSavedSetStatement(options, conn);
				
				Double mapSizeDbl = new Double(numColumnsInHeader * 1.5);
				int mapSize = mapSizeDbl.intValue();
				TreeMap<String, BformatAttr> columnMap = new TreeMap<String, BformatAttr>(String.CASE_INSENSITIVE_ORDER);
				HashMap<String, ColumnData> columnDataMap = new HashMap<String, ColumnData>(mapSize);
				TreeMap<String, String> columnNameFnameMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				TreeMap<String, String> columnSourceNameNameMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				HashMap<Long, String> colPositionFnameMap = new HashMap<Long, String>(mapSize);
				HashMap<String, Long> autoSequencePositionMap = new HashMap<String, Long>(mapSize);
				HashMap<Long, Long> priKeySourceColMap = new HashMap<Long, Long>();
				HashMap<Long, String> priKeyPosDataTypeMap = new HashMap<Long, String>();
				
				columnMap = constructColumnTreeMap(importConfig, columnMap);
				setupColumnMappings(columnMap, columnDataMap, columnNameFnameMap, columnSourceNameNameMap, colPositionFnameMap, 
						tci, colPositionNameMap, colNamePositionMap, autoSequencePositionMap, autoSequenceMap, priKeySourceColMap, 
						priKeyPosDataTypeMap);

				existsSt = setupExistsStatement(tci, repositoryId, conn);
				 
				
				while (recordExists) {
					numRows++;
					accumulatedProcessedSize += csvReader.getRawRecord().getBytes().length;
					if (numRows == numRowsPerCommit) {
						rowsProcessed += numRows;
						numRows=0;
						done = JobsFacade.getInstance().checkAbortStatus(jobId);
						st3.setLong(1, accumulatedProcessedSize); // track accumulated bytes
						st3.setLong(2, jobId);
						st3.execute();

						conn.commit();
					}
					HashMap<Long, String> rowValues = getCsvRowValuesCategory(csvReader, numColumnsInHeader, options.getShouldIgnoreWhiteSpace());
					boolean isInsert = false;
				
					try {
						Long itemId = null;
						
						// Only do determineIfInsert if the repo isn't empty and the row doesn't
						// carry an empty auto sequence that is also the primary key.
						if (isRepoEmpty == false && (!isNullSequencePriKey(rowValues, autoSequencePositionMap) 
							|| !sequenceIsPriKey(autoSequencePositionMap, priKeySourceColMap, colPositionFnameMap))) {
							itemId = determineIfInsert(rowValues, priKeySourceColMap, existsSt, priKeyPosDataTypeMap);
						} else {
							isInsert = true;
						}

						if (isInsert == true || itemId == null) {
							// Create the item.  
							createItem(jobId, totalRowsInserted, mdo, tci, rowValues, rif, 
									colPositionFnameMap, bsession, autoSequenceMap, colNamePositionMap,
									0, columnDataMap, priKeySourceColMap, snapshotValuesMap, 
									snapInsertFnameParamIndexMap);
							tci.incrementRowsInserted();
							totalRowsInserted++;
							numInserts++;
						} else {
							// Update the item. Add to list for snapshot saving, also.
							updateItem(itemId, jobId, totalRowsInserted, mdo, tci, rowValues, rif, 
									rdf, colPositionFnameMap, bsession, autoSequenceMap, colNamePositionMap, 0, 
									columnDataMap, priKeySourceColMap, snapshotValuesMap, snapUpdateFnameParamIndexMap);
							pltUpdatedItemIdMap.put(new Long(totalRowsInserted), itemId);
							tci.incrementRowsInserted();
							totalRowsInserted++;
							numUpdates++;
							
						}
						if (tci.getRowsInserted() >= numRowsPerCommit*150) {
							callExecuteBatchForBmriSQL(conn);
							conn.commit();
							tci.setRowsInserted(0L);
							doSnapshotData(mdo, snapInsertFnameParamIndexMap, snapUpdateFnameParamIndexMap, 
									generatedItemIdTableName, snapshotValuesMap, snapInsertSt, 
									snapUpdateSt, savedSetSt, pltUpdatedItemIdMap, conn, logFileWriter, bsession);
							snapshotValuesMap.clear();
						}

					} catch (SQLException sqle) {
						msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError1", bsession) + totalRowsInserted;
						writeLog(logFileWriter, msg);
						msg = envMgr.getMessageByLocale("jobs.facade.error.syncIn.pltLoadError2", bsession) + sqle.getMessage();
						writeLog(logFileWriter, msg);
					} 
					msg = "";
					recordExists = csvReader.readRecord();
				}
			}
			callExecuteBatchForBmriSQL(conn);
			conn.commit();
			if (numInserts > 0 || numUpdates > 0) {
				doSnapshotData(mdo, snapInsertFnameParamIndexMap, snapUpdateFnameParamIndexMap, 
						generatedItemIdTableName, snapshotValuesMap, snapInsertSt, 
						snapUpdateSt, savedSetSt, pltUpdatedItemIdMap, conn, logFileWriter, bsession);
			}
			insertsUpdatesCount.put("INSERTS", new Long(numInserts));
			insertsUpdatesCount.put("UPDATES", new Long(numUpdates));

			if(st3 != null) st3.close();
			st3 = conn.prepareStatement("update B_JOB_HISTORY set num_inserts=?, num_updates=? WHERE JOB_ID=? ");
			st3.setLong(1, numInserts);
			st3.setLong(2, numUpdates);
			st3.setLong(3, jobId);
			st3.execute();
			conn.commit();
			
			bufferedReader.close();
				
		} catch (Exception e) {
			throw e;
		} finally {
			dropSyncInBatchTables(generatedItemIdTableName, conn);
			if (existsSt != null) {
				try{existsSt.close();}catch(Exception ex){}
			}
			if (snapInsertSt != null) {
				try{snapInsertSt.close();}catch(Exception ex){}
			}
			if (snapUpdateSt != null) {
				try{snapUpdateSt.close();}catch(Exception ex){}
			}
			if (savedSetSt != null) {
				try{savedSetSt.close();}catch(Exception ex){}
			}
			if (st != null) {
				try{st.close();}catch(Exception ex){}
			}
			if (st3 != null) {
				try{st3.close();}catch(Exception ex){}
			}
			if (stmt != null) {
				try{stmt.close();}catch(Exception ex){}
			}
			if (bufferedReader != null) {
				try{bufferedReader.close();}catch(Exception ex){}
			}
		}
		
		msg = envMgr.getMessageByLocale("catalog.batch.read.done", bsession);
		msg = MessageHelper.formatMessage(msg, Calendar.getInstance().getTime());
		msg += "\n";
		writeLog(logFileWriter, msg);
		getLogger().log(Level.FINE, "Exit");
		
		return insertsUpdatesCount;
	}

	private Long determineIfInsert(HashMap<Long, String> rowValues, HashMap<Long, Long> priKeySourceColMap, 
			PreparedStatement existsSt, HashMap<Long, String> priKeyPosDataTypeMap) throws Exception {
		Long itemId = null;
		ResultSet rs = null;
		try {
			Iterator<Long> pkIter = priKeySourceColMap.keySet().iterator();
			while (pkIter.hasNext()) {
				Long key = pkIter.next(); // Primary key number
				Long pos = priKeySourceColMap.get(key); // Position of primary index
				String data = rowValues.get(pos);
				
				String dataType = priKeyPosDataTypeMap.get(key);
				if (dataType.equals("BIGINT") || dataType.equals("INTEGER")) {
					setLongOrNull(existsSt, key, data);
				} else {
					setStringOrNull(existsSt, key, data);
				}				
			}
			
			rs = existsSt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				itemId = new Long(id);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try{rs.close();}catch(Exception e){}
			}
		}
		return itemId;
	}

	private void setLongOrNull(PreparedStatement st, Long position, String value) throws Exception {
		if (value != null && value.trim().length() != 0) {
			Long val = new Long(value);
			st.setLong(position.intValue(), val);
		} else {
			st.setLong(position.intValue(), -5L);
		}		
	}

	private void setStringOrNull(PreparedStatement st, Long position, String value) throws Exception {
		if (value != null && value.trim().length() != 0) {
			st.setString(position.intValue(), value);
		} else {
			st.setNull(position.intValue(), Types.VARCHAR);
		}		
	}

	private boolean isNullSequencePriKey(HashMap<Long, String> rowValues, HashMap<String, Long> autoSequencePositionMap) throws Exception {
		boolean retVal = false;
		
		if (autoSequencePositionMap != null && autoSequencePositionMap.size() > 0) {
			Iterator<String> autoIter = autoSequencePositionMap.keySet().iterator();
			String faToFind = (String)autoIter.next();
			Long dataPosition = autoSequencePositionMap.get(faToFind);
			String data = rowValues.get(dataPosition);
			if (data == null || data.trim().length() == 0) {
				retVal = true;
			}
		}
		return retVal;
	}

	private boolean sequenceIsPriKey(HashMap<String, Long> autoSequencePositionMap, HashMap<Long, Long> priKeySourceColMap, HashMap<Long, String> colPositionFnameMap) {
		boolean retVal = false;
		
		Iterator<String> autoIter = autoSequencePositionMap.keySet().iterator();
		String autoSeqFName = (String)autoIter.next();
		Long priKeySourcePosition = priKeySourceColMap.get(new Long(1));
		String priKeyFName = colPositionFnameMap.get(priKeySourcePosition);
		
		if (priKeyFName.equals(autoSeqFName)) {
			retVal = true;
		}
		
		return retVal;
	}

	private void setupColumnMappings(TreeMap<String, BformatAttr> columnMap, HashMap<String, ColumnData> columnDataMap, 
			TreeMap<String, String> columnNameFnameMap, TreeMap<String, String> columnSourceNameNameMap, 
			HashMap<Long, String> colPositionFnameMap, TableColumnInfo tci, 
			HashMap<Long,String> colPositionNameMap, HashMap<String,Long> colNamePositionMap,
			HashMap<String,Long> autoSequencePositionMap, HashMap<String,String> autoSequenceMap, 
			HashMap<Long,Long> priKeySourceColMap, HashMap<Long, String> priKeyPosDataTypeMap) throws Exception {

		columnDataMap = composeColumnDataFromTreeMap(tci, null, null, colNamePositionMap, columnMap);
		HashMap<String, Long> priKeyFnameMap = new HashMap<String, Long>();
		Iterator<Long> pkIter = tci.getPriKeyNames().keySet().iterator();
		while (pkIter.hasNext()) {
			Long pkNum = pkIter.next();
			String fName = (String)tci.getPriKeyNames().get(pkNum);
			priKeyFnameMap.put(fName, pkNum);
			ColumnData cd = columnDataMap.get(fName);
			String dataType = cd.getDataType();
			priKeyPosDataTypeMap.put(pkNum, dataType);
		}
		
		// Extract the autoSequence fieldName
		Iterator<String> asIter = autoSequenceMap.keySet().iterator();
		String asKey = (String)asIter.next();
		String autoSeqFname = autoSequenceMap.get(asKey);
		
		Iterator<String> it = tci.getColumnFnameNameMap().keySet().iterator();
		while (it.hasNext()) {
			String fname = (String)it.next();
			String name = (String)tci.getColumnFnameNameMap().get(fname);
			columnNameFnameMap.put(name, fname);
		}
		if (tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
			// more than one table for this master config
			Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
			while (tciIter.hasNext()) {
				TableColumnInfo thisTci = (TableColumnInfo)tciIter.next();
				
				Iterator<String> strIter = thisTci.getColumnFnameNameMap().keySet().iterator();
				while (strIter.hasNext()) {
					String fname = (String)strIter.next();
					String name = (String)thisTci.getColumnFnameNameMap().get(fname);
					columnNameFnameMap.put(name, fname);			
				}
			}
		}
		
		it = columnDataMap.keySet().iterator();
		while (it.hasNext()) {
			String fname = (String)it.next();
			ColumnData colData = columnDataMap.get(fname);
			String name = colData.getName();
			String sourceName = colData.getSourceName();
			columnSourceNameNameMap.put(sourceName, name);
		}
		
		Iterator<Long> posIter = colPositionNameMap.keySet().iterator();
		while (posIter.hasNext()) {
			Long pos = (Long)posIter.next();
			String sourceName = (String)colPositionNameMap.get(pos);
			String name = columnSourceNameNameMap.get(sourceName);
			if (name != null) {
				String fName = columnNameFnameMap.get(name);
				colPositionFnameMap.put(pos, fName);
				
				if (fName.equals(autoSeqFname)) {
					autoSequencePositionMap.put(fName, pos);
				}
				
				Long pkPosition = priKeyFnameMap.get(fName);
				if (pkPosition != null) {
					priKeySourceColMap.put(pkPosition, pos);
				}
				
			}
		}
		
	}
}
