package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade {
	
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	

	public boolean linkImport(Long jobId, BjobHistory jobHistoryVO, Bsession bsession) throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		int rowsInserted = 0;
		int totalRowsInserted = 0;
		PrintWriter logFileWriter = null;
		boolean abortFlag = checkAbortStatus(jobId);
		HistoryFacade historyFacade = HistoryFacade.getNewInstance();
		BfileDefinition fileDef = null;
		BufferedReader bufferedReader = null;
		try{
			getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
			
			if (bsession == null) {
				Object vargs[] = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
			}

			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			//this connection is to support recordset retrieval from snapshot table
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			trx = session.beginTransaction();
			String fileDateExt = composeFileDateExtension();
			String logfileName = "linkImport_" + fileDateExt;
			String fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + logfileName;
			logFileWriter = createLogWriter(fullLogFileName, bsession);
			
			DsnFacade dsnFacade = DsnFacade.getNewInstance();
			
			if (!abortFlag) {			
				jobHistoryVO.setStatus(EPIMConstants.LINK_IMPORT_JOB_RUNNING);
				jobHistoryVO.setLogfile(logfileName);
				try{
					jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
				}catch (CatalogException e){
					writeLog(logFileWriter, "Error storing linkImportHistory: " + e.getMessage());
					Object vargs[] = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("jobs.facade", "jobs.facade.error.linkImport", vargs, e, bsession);
				}
				Long linkRelationshipId = null;
				String linkImportFilename = null;
				
				Bjob job = getJob(jobId, bsession);

				//get JobXml object from additionalXmlData
				int filedefId = 0;
				String parentCols = null;
				String childCols = null;

				JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
				if (jobXmlObj != null) {
					linkRelationshipId = jobXmlObj.getLinkRelationshipId();
					linkImportFilename = jobXmlObj.getFileName();
					HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
					if (dataHash != null) {
						String filedefIdStr = (String) dataHash.get("LINK_IMPORT_FILEDEF_ID");
						if (filedefIdStr != null) {
							filedefId = Integer.valueOf(filedefIdStr).intValue();
						}
						parentCols = (String) dataHash.get("LINK_IMPORT_PARENT_COLS");
						childCols = (String) dataHash.get("LINK_IMPORT_CHILD_COLS");
					}
				}
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();

				// Parse the importCols Strings for the parent and child arguments into
				// suitable data structures for later operations
				HashMap<Long, String> parentColMap = parseLinkImportCols(parentCols);
				HashMap<Long, String> childColMap = parseLinkImportCols(childCols);

				BlinkRelationship linkRelationship = repositoryLinkFacade.getLinkRelationship(linkRelationshipId, true, bsession);
				//Get parent MasterRepository.
				MasterRepositoryObject parentMro = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

				//Get child MasterRepository of this LinkRelationship.
				BmasterRepository childRep = getChildRepositoryFromLinkDef(linkRelationship);
				MasterRepositoryObject childMro = repositoryFacade.getMasterRepository(childRep.getMasterRepositoryId(), bsession);
				
				String dir = envMgr.getConfig("dsn.file.base.directory.upload");
				String fullFileName = dir + "/"  + linkImportFilename;
				//get file definition
				fileDef = dsnFacade.getFileDefinition(new Long(filedefId), bsession);
				//open input file
				bufferedReader = new BufferedReader(new FileReader(fullFileName));
				String sInputLine = bufferedReader.readLine();
				//this keeps track of the row numbers excluding comments
				int row = 1;
				if (dsnFacade.fileDefHasInvalidStartRowStopRow(fileDef)) {
					writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopInvalid",bsession));
					sInputLine = null;
				} else {
					if (fileDef.getStartRow() != null) {
						int startRow = fileDef.getStartRow().intValue();
						while (sInputLine != null) {
							if (row < startRow) {
								if (fileDef.getEndRowMarker() != null && sInputLine.startsWith(fileDef.getEndRowMarker())) {
									//row is a comment so skip it without counting it
									sInputLine = bufferedReader.readLine();
								} else {
									sInputLine = bufferedReader.readLine();
									row++;
								}
							} else {
								break;
							}
						}
					} else if (fileDef.getBeginRowMarker() != null) {
						if (fileDef.getStopRow() != null && fileDef.getStopRow().intValue() < row) {
							writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData",bsession));
							sInputLine = null;
						} else {
							while (sInputLine != null) {
								if (fileDef.getStopRow() != null && (fileDef.getStopRow() == null || row >= fileDef.getStopRow().intValue())) {
									writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData",bsession));
									sInputLine = null;
								} else if (sInputLine.startsWith(fileDef.getBeginRowMarker())) {
									//drop a row, then check for empty data set
									sInputLine = bufferedReader.readLine();
									row++;
									if (fileDef.getEndRowMarker() != null && sInputLine.startsWith(fileDef.getEndRowMarker())) {
										writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.syncIn.StartStopNoData",bsession));
										sInputLine = null;
									}
									break;
								} else {
									sInputLine = bufferedReader.readLine();
									row++;
								}
							}
						}
					}	
				}
				if (sInputLine !=  null) {
					//this is the row number including comments
					int realRow = row;
					row = 1;
					boolean done= getInstance().checkAbortStatus(jobId);
					int numRows = 0;
					int rowsProcessed = 0;
					//statement to update JobHistory with the processing count
					PreparedStatement processingCountStmt = conn.prepareStatement("update B_JOB_HISTORY set processing_count=? WHERE JOB_ID=? ");
					int numRowsPerCommit = Integer.parseInt(envMgr.getConfig("dsn.syncData.rows.per.plt.commit"));
					while (sInputLine != null && !done) {
						numRows++;
						if(numRows == numRowsPerCommit){
							rowsProcessed = rowsProcessed + numRows;
							numRows = 0;
							//Check abort status.
							done= getInstance().checkAbortStatus(jobId);
							//update JobHistory with currently processed rows

							processingCountStmt.setLong(1, rowsProcessed);
							processingCountStmt.setLong(2, jobId.longValue());
							processingCountStmt.execute();
							conn.commit();
							
						}
						//Check for end of data
						if ( (fileDef.getStopRow() != null && realRow > fileDef.getStopRow().intValue()) 
								|| (fileDef.getEndRowMarker() != null && sInputLine.startsWith(fileDef.getEndRowMarker())) ) {
							done = true;
						}
						if (! done) {
							HashMap<Long, String> rowValues = dsnFacade.getFileRowValues(sInputLine, fileDef, false, -1);
							try{
								totalRowsInserted = totalRowsInserted + createRepositoryLinkForFileRow(rowValues,
										parentColMap, childColMap,
										linkRelationship,
										parentMro, childMro,
										session, conn, bsession, logFileWriter);
								rowsInserted++;
								if(rowsInserted >= numRowsPerCommit){
									conn.commit();
									rowsInserted = 0;
									writeLog(logFileWriter, "... Links created so far: " + totalRowsInserted );
									logFileWriter.flush();
								}
									
								
							}catch(Exception e){	
								if (e instanceof CatalogException){
									getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
									writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
								}else{
									getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
									writeLog(logFileWriter, e.getMessage());
								}
							}
							row++;
							realRow++;
							sInputLine = bufferedReader.readLine();
						}
					}
					bufferedReader.close();
					//update JobHistory with row processing info
					jobHistoryVO.setNumInserts( new Long(totalRowsInserted) );
					jobHistoryVO.setProcessingCount(new Long(row));
					processingCountStmt.close();
					processingCountStmt = conn.prepareStatement("update B_JOB_HISTORY set processing_count=?, num_inserts=? WHERE JOB_ID=? ");
					processingCountStmt.setLong(1, row);
					processingCountStmt.setLong(2, totalRowsInserted);
					processingCountStmt.setLong(3, jobId.longValue());
					processingCountStmt.execute();
					conn.commit();
					processingCountStmt.close();
				}	
					
			}
			else {
				writeLog(logFileWriter, "ABORT link import!!");
			}
			if (!abortFlag) {
				jobHistoryVO.setStatus(EPIMConstants.LINK_IMPORT_JOB_COMPLETED);
				session.saveOrUpdate(jobHistoryVO);
			}
			
			DataAccessHelper.commitHibernateTrx(trx);
			if (fileDef != null && fileDef.getDeleteAfterSyncInd() != null && fileDef.getDeleteAfterSyncInd().intValue() == 1) {
				dsnFacade.deleteFileDefinition(fileDef, bsession);
			}

			String statusStr = "";
			if (jobHistoryVO.getStatus().intValue()==EPIMConstants.LINK_IMPORT_JOB_ERROR.intValue())
				statusStr = "ERROR";
			else if (jobHistoryVO.getStatus().intValue()==EPIMConstants.LINK_IMPORT_JOB_ABORTED.intValue())
				statusStr = "ABORTED";
			else if (jobHistoryVO.getStatus().intValue()==EPIMConstants.LINK_IMPORT_JOB_COMPLETED.intValue())
				statusStr = "COMPLETED";
			writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: Status: " + statusStr + " Links created: " + totalRowsInserted);
			writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");
			getLogger().log(Level.INFO, "Exit");
		}catch(Exception e){
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e2) {}
			}
			if( jobHistoryVO != null){
				jobHistoryVO.setStatus(EPIMConstants.LINK_IMPORT_JOB_ERROR);
				historyFacade.storeJobHistory(jobHistoryVO, bsession);
			}
			
			if (e instanceof CatalogException){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
				writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
			}else{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				writeLog(logFileWriter, e.getMessage());
			}
			Object vargs[] = new Object[1];
			vargs[0] = e.getMessage();
			throw new CatalogException("jobs.facade", "jobs.facade.error.linkImport", vargs, e, bsession);
		}
		finally {
			// close all connections
			try {if (customConnection != null) {customConnection.closeIfLocal();}} catch (Exception e) {}
			try {if (chSession != null) {chSession.closeIfLocal();}} catch (Exception e) {};
			try {
				if (logFileWriter != null) {
					closeLog(logFileWriter);
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = new Object[1];
				vargs[0] = e.getMessage();
				throw new CatalogException("jobs.facade", "jobs.facade.error.linkImport", vargs, e, bsession);
		    }
		}
		return abortFlag;
	}
	

	/**
	 * Parse primary key columns (for a master or reference repository) into a hashmap.
	 * 
	 * @param primaryKeyCols
	 * @return HashMap - key is file col #, value is format attr id
	 * @throws Exception
	 */
	private static HashMap<Long, String> parseLinkImportCols(String primaryKeyCols) throws Exception {
		HashMap<Long, String> returnMap = new HashMap<Long, String>();
		StringTokenizer st = new StringTokenizer(primaryKeyCols, ",-", true);
		String token = "";
		String lastToken = "";
		boolean completeElement = false;
		Long colPosition = new Long(0);
		String formatAttrId = "";
		while (st.hasMoreTokens()) {
			lastToken = token;
			token = st.nextToken();
			//first token is the file col pos#; second token is attrID which becomes the third token and then the first token
			if (token.equals("-")) {
				//we have the file col pos#
				colPosition = Long.valueOf(lastToken);
			} else if (token.equals(",")) {
				//we have the attr ID
				formatAttrId = lastToken;
				completeElement = true;
			}
			if (completeElement) {
				//we have a complete map element so put it into the map
				returnMap.put(colPosition, "" + formatAttrId);
				//reset tokens
				colPosition = Long.valueOf(0);
				formatAttrId = "";
				completeElement = false;
			}
		}
		//already consumed next token (w/o matching comma) so process again
		formatAttrId = token;
		returnMap.put(colPosition, "" + formatAttrId);
		return returnMap;
	}
	
	/**
	 * Create output string showing the cols/values of a given row for logging purposes.
	 * 
	 * @param rowValues - hashmap where key is colPosition and value is the value of that col for this row
	 * @param colMap - key is colPosition, value is formatAttrId
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private static String getValuesForLog(HashMap<Long, String> rowValues, HashMap<Long, String> colMap, Session session) throws Exception {
		String value = "";
		boolean first = true;
		Iterator<Long> iter = colMap.keySet().iterator();
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		while (iter.hasNext()) {
			Long colPosition = iter.next();
			String fileColValue = rowValues.get(colPosition);
			String formatAttrId = colMap.get(colPosition);
			String colName = repositoryDataFacade.getAttrName("F_" + formatAttrId);
			if (first) {
				first = false;
			} else {
				value = value + ", ";
			}
			value = value + colName + ": " + fileColValue;
		}
		return value;
	}
	
	/**
	 * Get the item id from snapshot table.
	 * 
	 * @param conn
	 * @param repositoryId
	 * @param whereClause
	 * @return
	 * @throws Exception
	 */
	private static long getItemIdFromSnapshot(Connection conn, int repositoryId, String whereClause) throws Exception {
		return getItemIdFromSnapshot(conn, repositoryId, whereClause, new ArrayList<Object>());
	}
	
	private static long getItemIdFromSnapshot(Connection conn, int repositoryId, String whereClause, List<Object> params) throws Exception {
		String sql = "select item_id from b_snapshot_" + repositoryId + " where " + whereClause;
		PreparedStatement st = conn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object param = params.get(i);
			if (param == null) {
				st.setNull(i + 1, Types.VARCHAR);
			} else {
				st.setObject(i + 1, param);
			}
		}
		ResultSet rs = st.executeQuery();
		long itemId = 0;
		while (rs.next()) {
			itemId = rs.getLong(1);
		}
		if (rs != null) {
			rs.close();
		}
		st.close();
		return itemId;
	}
	
	private static String prepareFileColValue(String value, String colName, Session session) throws Exception {
		String returnVal = value;
		Long fmtAttrId = new Long(colName);
		BformatAttr fmtAttr = FmtAttrManager.getInstance().getFormatAttrObj(fmtAttrId);
		if (fmtAttr.getDataType() != null && fmtAttr.getDataType().equalsIgnoreCase("VARCHAR")) {
			// escape embedded quotes so the value stays a single SQL literal
			String escapedValue = value != null ? value.replace("'", "''") : value;
			returnVal = "'" + escapedValue + "'";
		}
		return returnVal;
	}
	
	private static Object prepareFileColBindValue(String value, String colName) throws Exception {
		Long fmtAttrId = new Long(colName);
		BformatAttr fmtAttr = FmtAttrManager.getInstance().getFormatAttrObj(fmtAttrId);
		if (value == null || (fmtAttr.getDataType() != null && fmtAttr.getDataType().equalsIgnoreCase("VARCHAR"))) {
			return value;
		}
		try {
			return new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			return value;
		}
	}
	
	/**
	 * Create a repository link for the given file row.
	 * 
	 * @param rowValues - hashmap where key is column position and value is the value in this file for that column
	 * @param parentColMap - each col in import file used for lookup of parent item
	 * @param childColMap - each col in import file used for lookup of child item
	 * @param linkRelationship - link relationship defined for import
	 * @param parentMro
	 * @param childMro
	 * @param session
	 * @param conn - need this for queries against snapshot table
	 * @param bsession
	 * @param logFileWriter
	 * @return number of links created
	 * @throws Exception
	 */
	private int createRepositoryLinkForFileRow(HashMap<Long, String> rowValues,
			HashMap<Long, String> parentColMap,
			HashMap<Long, String> childColMap,
			BlinkRelationship linkRelationship,
			MasterRepositoryObject parentMro,
			MasterRepositoryObject childMro,
			Session session,
			Connection conn,
			Bsession bsession,
			PrintWriter logFileWriter) throws Exception {
		
		int rowInserted = 0;
		long parentItemId = 0;
		long childItemId = 0;
		// Retrieve parent item ID
		if (parentColMap != null && parentColMap.size() > 0) {
			//get item id of parent item - we retrieve from snapshot table matching on given parent cols/values
			boolean first = true;
			String whereClause = "";
			List<Object> params = new ArrayList<Object>();
			Iterator<Long> iter = parentColMap.keySet().iterator();
			while (iter.hasNext()) {
				Long colPosition = iter.next();
				String fileColValue = rowValues.get(colPosition);
				String formatAttrId = parentColMap.get(colPosition);
				params.add(prepareFileColBindValue(fileColValue, formatAttrId));
				if (first) {
					first = false;
				} else {
					whereClause = whereClause + " AND ";
				}
				whereClause = whereClause + "F_" + formatAttrId + " = ?";
			}
			parentItemId = getItemIdFromSnapshot(conn, parentMro.getMasterRepository().getMasterRepositoryId().intValue(), whereClause, params);
			
		}
		if (parentItemId > 0) {

			// Retrieve child item ID
			if (childColMap != null && childColMap.size() > 0) {
				boolean first = true;
				String whereClause = "";
				List<Object> params = new ArrayList<Object>();
				Iterator<Long> iter = childColMap.keySet().iterator();
				while (iter.hasNext()) {
					Long colPosition = iter.next();
					String fileColValue = rowValues.get(colPosition);
					String formatAttrId = childColMap.get(colPosition);
					params.add(prepareFileColBindValue(fileColValue, formatAttrId));
					if (first) {
						first = false;
					} else {
						whereClause = whereClause + " AND ";
					}
					whereClause = whereClause + "F_" + formatAttrId + " = ?";
				}
				childItemId = getItemIdFromSnapshot(conn, childMro.getMasterRepository().getMasterRepositoryId().intValue(), whereClause, params);
			}
		} else {
			writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.linkImport: ", bsession) + "parentItem Not Found: " + getValuesForLog(rowValues, parentColMap, session));
		}
		// Compose link entity if we have all the necessary info, then insert
		if (childItemId > 0) {
			
			BrepositoryLink repLink = new BrepositoryLink();
			repLink.setBlinkRelationship(linkRelationship);
			repLink.setBmasterRepository(childMro.getMasterRepository());
    	
			//set the parent and child item ids
			repLink.setParentItemId(new Long(parentItemId));
			repLink.setChildItemId(new Long(childItemId));
			
			int linkSequenceNum = getNextLinkSequenceNum(linkRelationship, childMro, new Long(parentItemId), session, bsession);
			repLink.setChildSequenceNum(new Long(linkSequenceNum));
			repLink.setLinkTypeCode("1");
			//Store the repository link.
			RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
			repositoryLinkFacade.storeRepositoryLink(repLink, bsession);
			rowInserted++;
		} else {
			writeLog(logFileWriter, envMgr.getMessageByLocale("jobs.facade.error.linkImport: ", bsession) + "childItem Not Found: " + getValuesForLog(rowValues, parentColMap, session));
		}
		return rowInserted;

	}

	public String getJobFileName(Long jobId, int jobType, String nameSuffix, String nameExt) {
		String fileName = "";
		String filePrefix = "";
		switch (jobType) {
			// publishing job
			case 37:
				filePrefix = "publish-";
				break;
		}
		fileName = filePrefix + jobId + "-" + nameSuffix;
		if (nameExt != null && nameExt.length() != 0) {
			fileName = fileName + "." + nameExt;
		}
		return fileName;
	}
	

    /**
     * getChildRepositoryFromLinkDef
     * Gets the first child repository from the link def. If there are more than
     * one child repository, only the first one will be returned!
     * @param linkDef BlinkRelationship
     * @return BmasterRepository
     */
	private static BmasterRepository getChildRepositoryFromLinkDef(BlinkRelationship linkDef) throws Exception {
        BmasterRepository rep = null;
        if (linkDef.getBlinkChildRepositories() != null) {
	        Iterator iter = linkDef.getBlinkChildRepositories().iterator();
    	    if (iter.hasNext()) {
        	    BlinkChildRepository linkChildRepository = (BlinkChildRepository)iter.next();
        	    rep = linkChildRepository.getBmasterRepository();
            }
        }
        return rep;
    }
	

}
