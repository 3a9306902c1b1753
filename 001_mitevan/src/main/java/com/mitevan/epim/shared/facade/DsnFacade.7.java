package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKey;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKeyEntry;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	// Create INFO message string for logging during import process
	private static String constructInvalidCharMsg(long lineNum, HashMap<Long, String> invalidChars, HashMap<String, String> priKeys, String colName, String originalValue) throws Exception
	{

		String msg = "";

		if (invalidChars != null && invalidChars.size() > 0) {

			msg = "INFO: ";

			if (priKeys != null && priKeys.size() > 0) {

				msg += "Primary Key(s): ";

				Iterator<String> iter = priKeys.keySet().iterator();

				while (iter.hasNext()) {

					String keyName = iter.next();
					String keyValue = priKeys.get(keyName);

					msg += keyName + " [" + keyValue + "] ";
				}

				msg += ".  ";

			} else if (lineNum > 0) {
				msg += "Line Number: " + lineNum;
			}

			if (msg.length() > 6) {
				msg += ", ";
			}

			msg += " [" + colName + "] ";

			List<Long> keyList = new ArrayList<Long>(invalidChars.keySet());
			Collections.sort(keyList);

			StringBuffer origValue = new StringBuffer();
			int start = 0;

			for (int j = 0; j < keyList.size(); j++) {
				Long index = keyList.get(j);
				String invalidChar = invalidChars.get(index);

				// construct original value for message
				try {
					origValue.append(originalValue.substring(start, index.intValue()) + "**INVALID**");
					start = index.intValue() + 1;
				}
				catch (Exception e) {
					// skip positions that lie outside the value
				}

				StringBuffer hex = new StringBuffer();
				char[] raw = invalidChar.toCharArray();

				for (int i = 0; i < raw.length; i++) {
					if (raw[i] <= '\u000F') {
						hex.append("000");
					}
					else if (raw[i] <= '\u00FF') {
						hex.append("00");
					}
					else if (raw[i] <= '\u0FFF') {
						hex.append("0");
					}
					hex.append(java.lang.Integer.toHexString(raw[i]));
				}

				if (j > 0)
				{
					msg = msg + ", ";
				}
				msg = msg + " position: " + index + " invalidChar [" + hex.toString() + "] ";
			}

			// If no invalid characters were added to origValue because of an unexpected error
			// then assign original value to the origValue string
			if (origValue.length() == 0)
			{
				origValue.append(originalValue);
			}
			// Else get the remainder of the string that hasn't been added so far.
			else
			{
				origValue.append(originalValue.substring(start));
			}

			msg += "\n  Original Value: " + origValue.toString();
		}

		return msg;
	}

	private static String shortenStringValue (int thisColMaxLength, String val) {
		String returnVal = val;

		if (thisColMaxLength < 12) {
			returnVal = val.substring(0,thisColMaxLength - 1);
		} else {
			returnVal = val.substring(0,(thisColMaxLength/2)-5) + " ...";
		}

		return returnVal;
	}

	private static HashMap<String, Long> getActualColSize(BpltRmtTable tab, Connection conn) throws Exception {
		HashMap<String, Long> colSizeHashMap = new HashMap<String, Long>();

		String sql = "select * from " + tab.getPhysicalName() + " where 0=1";
		PreparedStatement st = conn.prepareStatement(sql);

		ResultSet rs = null;

		try {
			rs = st.executeQuery();
		}
		catch (Exception e) {
			return colSizeHashMap;
		}

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();

		boolean done = false;

		for (int i = 1; i <= numberOfColumns; i++) {
			if (done) {
				break;
			}

			String colName = rsMetaData.getColumnName(i);
			int colSize = rsMetaData.getColumnDisplaySize(i);

			colSizeHashMap.put(colName,new Long(colSize));
		}

		rs.close();
		st.close();

		return colSizeHashMap;
	}

	public String getDateValue(ResultSet rs, int colIndex) throws Exception{
		getLogger().log(Level.FINE,"Enter - colIndex: " + colIndex );

		String retValue = null;

		try {
			Date dt = rs.getTimestamp(colIndex);
			if (dt != null) {
				Format formatter;
				formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				String s = formatter.format(dt);
				retValue = s;
			}
		}
		catch (Exception e) {
			getLogger().log(Level.FINE,"ERROR loading value - try loading as String");
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			retValue = rs.getString(colIndex);

		}

		getLogger().log(Level.FINE,"Exit");
		return retValue;
	}

	public String formatDateValue (String value, String dataType, Connection conn) throws Exception {
		getLogger().log(Level.FINE,"Enter - value: " + value);

		String retValue = value;

		try{
			if ( (retValue != null) && (retValue.trim().length() > 0) ) {
				if (dataType.contains("TIME")) {
					String dtFormat = envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
					retValue = DateUtility.convertToSpecifiedDateFormat(retValue, dtFormat);
				} else if (dataType.contains("DATE")) {
					String dFormat = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
					retValue = DateUtility.convertToSpecifiedDateFormat(retValue, dFormat);
				}
			}
		}
		catch (Exception e) {
			getLogger().log(Level.FINE,"ERROR loading value ");
			getLogger().log(Level.FINE," .. HANDLED EXCEPTION: " + e.getMessage());
			throw e;

		}

		getLogger().log(Level.FINE,"Exit");

		return retValue;
	}

	private static BformatAttr getAssignedFormatAttr (String key, MasterRepositoryObject mro, MasterRepositoryObject linkedRelMro) throws Exception {
		BformatAttr retValue = null;
		boolean found = false;

		String keyValue = EPIMUtility.getFormatAttrIdStrFromFName(key);
		int keyInt = new Long(keyValue).intValue();

		// First check for a match on the repository's own attributes
		if (mro != null && mro.getRepositoryFmtAttrMappingList() != null) {
			Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();

			while (iter.hasNext() && !found) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				BformatAttr fa = rfam.getBformatAttr();

				// Attribute match
				if (fa.getBattr().getAttrId().intValue() == keyInt) {
					found = true;
					retValue = fa;
				}
			}
		}

		if (!found) {

			if ( (linkedRelMro != null) && (linkedRelMro.getRepositoryFmtAttrMappingList() != null) ) {
				Iterator<BrepositoryFmtAttrMapping> iter = linkedRelMro.getRepositoryFmtAttrMappingList().iterator();

				while (iter.hasNext() && !found) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					BformatAttr fa = rfam.getBformatAttr();

					// Attribute match
					if (fa.getBattr().getAttrId().intValue() == keyInt) {
						found = true;
						retValue = fa;
					}
				}
			}
		}

		return retValue;
	}

	private static HashMap<Long, String> constructColPositionToFnameMap (HashMap<String, BformatAttr> formatAttrMap, HashMap<String, Long> fileLayoutMappingMap)
	throws Exception
	{
		HashMap<Long, String> retMap = new HashMap<Long, String>();

		if (fileLayoutMappingMap != null) {
			Iterator<String> fileLayoutIter = fileLayoutMappingMap.keySet().iterator();

			//processing each attribute in the mapped column
			while (fileLayoutIter.hasNext()) {
				String key = fileLayoutIter.next();
				Long colPos = fileLayoutMappingMap.get(key);

				BformatAttr fa = formatAttrMap.get(key);

				if (fa != null) {
					retMap.put(colPos, "F_" + fa.getFormatAttrId());
				} else {
					retMap.put(colPos, null);
				}
			}

			return retMap;
		} else {
			return retMap;
		}
	}

	private String getFullFileName(String importFileName, BrmtDsn dsn) throws Exception {
		// Get file to be imported (copied to DB)
		String fullFileName = ""; // path and name


		if (importFileName == null) {
			// import file name to be obtained from dsn
			String dir = "";
			if (dsn.getServerFileInd().toString().equals("0")) {
				dir = envMgr.getConfig("dsn.file.base.directory.upload");
			}
			else {
				dir = envMgr.getConfig("dsn.file.base.directory.copy");
			}
			fullFileName = dir + "/" + dsn.getFileName();
		}
		else {
			fullFileName = importFileName;
		}

		return fullFileName;
	}

	private void fillTableFromFileNew(Bsession bsession, BrmtDsn dsn,
			Session session, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, boolean itemSyncRequired,
			int versionNum, int numberOfItems, PrintWriter logFileWriter, String importFileName, ImportOptionsObj options, Bview view, SyncInViewInfo sivi)
			throws Exception {
		getLogger().log(Level.FINE,"Enter - dsn: " + dsn.getName() + " tab: " + tab.getName());

		String tableName = "";
		PreparedStatement prepSt1 = null;
		PreparedStatement st1 = null;

		TableColumnInfo tabColInfo = null;

		CustomDbConnection customConnection = null;

		try {

			BfileDefinition fileDef = getFileDefinition(dsn.getBfileDefinition().getFileDefinitionId(), bsession);

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Create batch table
			ImportUtil iUtil = new ImportUtil();
			tabColInfo = iUtil.createDataBatchTable(sivi, jobId , options, view, dsn, conn, bsession, session);

			options.setTabColInfo(tabColInfo);

			prepSt1 = conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=0, STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=" + jobId.intValue());
			prepSt1.execute();
			conn.commit();
			prepSt1.close();

			// Get file to be imported (copied to DB)
			String fullFileName = getFullFileName(importFileName, dsn);

			// Second, read from file and insert into batch table
			int numColumnsInHeader = 0;
			boolean useDataTypeInsert = false;

			if (fileDef.getFormatTypeCode().equals("Delimited")) {
				numColumnsInHeader = fillTableFromFileDelimited(fullFileName, fileDef, logFileWriter, jobId, conn, tabColInfo, options, useDataTypeInsert, null,bsession,session);
			} else if (fileDef.getFormatTypeCode().equals("EXCEL")) {
				numColumnsInHeader = fillTableFromFileExcel(fullFileName, fileDef, logFileWriter, jobId, conn, options, tabColInfo, useDataTypeInsert, null,bsession, session);
			} else if (fileDef.getFormatTypeCode().equals("EXCEL2007")) {
				numColumnsInHeader = fillTableFromFileExcel2007(fullFileName, fileDef, tabColInfo, logFileWriter, jobId,
				conn, options, useDataTypeInsert, null,bsession,session);
			}

			conn.commit();

			// Third, perform business key validation if required
			if (options.getShouldValidateBusinessKeysData()) {
				performBusinessKeyValidation (conn, tableName, view.getBmasterRepository(), tabColInfo.getColumnNamePositionMap(), jobId, options, logFileWriter, numColumnsInHeader, bsession, sivi);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (prepSt1 != null) {
				prepSt1.close();
			}

			if (st1 != null) {
				st1.close();
			}

			if (tabColInfo != null) {
				tabColInfo.closeInsertStatement();
			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// Ignore errors here.
			}
		}

		getLogger().log(Level.FINE,"Exit");
	}

	private static boolean attrIsMapped (HashMap<String, Long> fileLayoutMappingHashMap, String fName) throws Exception
	{
		boolean retVal = false;

		if (fileLayoutMappingHashMap.containsKey(fName)) {
			retVal = true;
		}

		return retVal;
	}

	private static String constructKeyClause(SyncInViewInfo sivi, FmtAttrManager fmtAttrMgr) throws Exception {

		String clause = "";

		if (sivi.getPriKeyNames() != null)
		{

			Iterator<Long> iter = sivi.getPriKeyNames().keySet().iterator();

			while (iter.hasNext())
			{
				Long indx = iter.next();

				String fName = (String) sivi.getPriKeyNames().get(indx);

				BformatAttr bfa = fmtAttrMgr.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(fName));
				String attrFname = "F_" + bfa.getBattr().getAttrId();

				clause = clause + " AND (COALESCE(" + fName + ",-999999) <> COALESCE(" + attrFname + ",-999999) ) ";
			}
			return clause;

		}
		else
			return clause;

	}

	private void performBusinessKeyValidation(Connection conn, String tableName, BmasterRepository masterRep, HashMap<String, Long> fileLayoutMappingHashMap, Long jobId, ImportOptionsObj importOptions, PrintWriter logFileWriter, int numColumnsInHeader, Bsession bsession, SyncInViewInfo sivi) throws Exception{
		FmtAttrManager fmtAttrMgr = FmtAttrManager.getInstance();

		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		getLogger().log(Level.FINE,"Enter");

		try {

			HashMap<String, String> attrNameMap = new HashMap<String, String>();

			// get custom business key for given repository
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			CustomBusinessKey businessKey = repositoryFacade.getCustomBusinessKey(masterRep, bsession);

			// First, validate that the key is still valid for the given repository
			if (businessKey != null && EPIMUtility.validateCustomBusinessKey(masterRep, businessKey, bsession, fmtAttrMgr)) {

				boolean doInit = true;

				if (businessKey.getIndependentKeysMap () != null && businessKey.getIndependentKeysMap().size() > 0) {

					HashMap<Long, CustomBusinessKeyEntry> attrMap = businessKey.getIndependentKeysMap();

					int i = 0;
					int mapSize = attrMap.size();
					int numDone = 0;

					while (numDone < mapSize) {
						CustomBusinessKeyEntry cbke = attrMap.get(new Long (i+1));

						// If there is a custom business key entry for this index position
						if (cbke != null) {
							ArrayList<Long> paramList = new ArrayList<Long>();

							numDone = numDone + 1;

							BformatAttr bfa = cbke.getFormatAttr();
							String attrName = "F_" + bfa.getBattr().getAttrId();
							String fmtAttrName = "F_" + bfa.getFormatAttrId();

							// Attribute must be mapped in file layout mapping for validation
							if (DsnFacade.attrIsMapped (fileLayoutMappingHashMap, attrName)) {

								String selectText = "SELECT distinct ID";

								int handling = cbke.getHandling().intValue();

								// Continue building qry
								attrNameMap.put(bfa.getName(), bfa.getName());

								paramList.add(new Long(i+1));

								String qry = selectText + ", " + attrName + " from " + tableName + ", " + "B_SNAPSHOT_" + masterRep.getMasterRepositoryId();
								String keyClause = constructKeyClause(sivi,fmtAttrMgr);
								qry += " WHERE COALESCE(" + attrName + ",-999999) = COALESCE(" + fmtAttrName + ",-999999) " + keyClause;

								if (handling == 2) {
									qry += " AND " + attrName + " IS NOT NULL";
								} else if (handling == 1) {
									// Don't need to do anything with qry
								} else {
									Object[] vargs = {cbke.getHandling()};
									throw new CatalogException ("dsn.facade", "error.dsn.businessKey.keyHandling.invalid", vargs, bsession);
								}

								getLogger().log(Level.FINE,"qry = " + qry);

								produceBusinessKeySyncError (conn, qry, importOptions, tableName, fileLayoutMappingHashMap, attrNameMap, jobId, doInit, logFileWriter, attrMap, paramList, numColumnsInHeader);
							}
						}


						i=i+1;
					}
				}

				if (businessKey.getCombinedKeysMap () != null && businessKey.getCombinedKeysMap().size() > 0) {

					Iterator<String> combinedKeysMapIter = businessKey.getCombinedKeysMap().keySet().iterator();

					while (combinedKeysMapIter.hasNext()) {

						String groupName = combinedKeysMapIter.next();
						ArrayList<CustomBusinessKeyEntry> combinedKeysList = (ArrayList) businessKey.getCombinedKeysMap().get(groupName);

						HashMap<Long, CustomBusinessKeyEntry> attrMap = new HashMap<Long, CustomBusinessKeyEntry>();
						ArrayList<Long> paramList = new ArrayList<Long>();

						int i = 0;
						int mapSize = combinedKeysList.size();
						int numDone = 0;
						// position in the list, apart from the count of mapped entries in i
						int listIndex = 0;

						String qry="SELECT distinct ID,";
						String attrNameStr="";
						String attrWhereStr = "";


						while (numDone < mapSize && listIndex < mapSize) {

							CustomBusinessKeyEntry cbke = combinedKeysList.get(listIndex);
							listIndex = listIndex + 1;

							// If there is a custom business key entry for this index position
							if (cbke != null) {

								numDone = numDone + 1;

								BformatAttr bfa = cbke.getFormatAttr();
								String attrName = "F_" + bfa.getBattr().getAttrId();
								String fmtAttrName = "F_" + bfa.getFormatAttrId();

								// Attribute must be mapped in file layout mapping for validation
								if (DsnFacade.attrIsMapped (fileLayoutMappingHashMap, attrName)) {

									// Continue building grouped keys string
									attrNameMap.put(bfa.getName(), bfa.getName());

									paramList.add(cbke.getSequence());

									if (i > 0) {
										qry += ",";
										attrNameStr += ",";
										attrWhereStr += " AND ";
									}
									qry += attrName;
									attrNameStr += bfa.getName();
									attrWhereStr += " COALESCE(" + attrName + ",-999999) = COALESCE(" + fmtAttrName + ",-999999)";

									// Store entry in map, keyed by sequence
									attrMap.put(cbke.getSequence(), cbke);

									i = i+1;
								}
							}
						}

						if (i > 0) {
							String keyClause = constructKeyClause(sivi,fmtAttrMgr);
							qry +=  " from " + tableName + " , " + "B_SNAPSHOT_" + masterRep.getMasterRepositoryId();
							qry +=  " WHERE " + attrWhereStr + keyClause;

							getLogger().log(Level.FINE,"qry = " + qry);

							produceBusinessKeySyncError (conn, qry, importOptions, tableName, fileLayoutMappingHashMap, attrNameMap, jobId, doInit, logFileWriter, attrMap, paramList, numColumnsInHeader);
						}
					}
				}
			}

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Close result sets and statements
			if (rs != null) {
				rs.close();
			}

			if (st != null) {
				st.close();
			}

			if (rs2 != null) {
				rs2.close();
			}

			if (st2 != null) {
				st2.close();
			}
		}
	}

}
