package com.mitevan.epim.shared.facade;

import com.mitevan.epim.migration.MigrationEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.SyncInStatusObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Runs migration-in and migration-out jobs and keeps the job's BjobHistory status in step with
 * each run, including abort and error outcomes.
 */
public class JobsFacade extends BaseFacade{
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
		Runs a migration-in job.

		@param jobId The primary key for a Bjob object
		@param migrationHistoryVO The history object associated with this job run
		@param bsession The Bsession associated with this user
		@return  True if abort was sent before the run finished.
		@throws Exception
	 */
	public boolean migrateIn(Long jobId, BjobHistory migrationHistoryVO, Bsession bsession) throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		PrintWriter logFileWriter = null;
		// Abort is checked once before any work. If the job is already aborted, the history is
		// never stored here and only an abort line is written to the log.
		boolean abortFlag = checkAbortStatus(jobId);
	    boolean historySaved = false;
		HistoryFacade historyFacade = HistoryFacade.getNewInstance();
		try
		{
			getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if(bsession == null){
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);
			}

			// The log name carries a date extension, so each run gets its own file under the
			// configured output path.
			String fileDateExt = composeFileDateExtension();
			// The "normalized" form of the logfile name
			String logfileName = "migrationIn_" + fileDateExt;
			// Full path the log is written to; only the short name is stored in the history
			String fullLogFileName = envMgr.getConfig("migration.in.output.path") + "/" + logfileName;
			logFileWriter = createLogWriter(fullLogFileName,bsession);

			if (!abortFlag){
				migrationHistoryVO.setLogfile(logfileName);
				try {
					migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
				} catch(CatalogException e1) {
					writeLog(logFileWriter,"Error storing MigrationHistory: " + e1.getMessage());
					throw new CatalogException("jobs.facade", "jobs.facade.error.migrateIn", new Object[0], e1, bsession);
				}

				// Abort is checked again after the history is stored, so an abort sent during
				// setup stops the run before the migration engine starts.
				abortFlag = checkAbortStatus(jobId);

				if (abortFlag) {
					writeLog(logFileWriter,"ABORT migration in!!");
				}else{
					List<BmigrationObj> migrationObjList = MigrationFacade.getInstance().getMigrationObjListForJob(jobId, bsession);
					Bjob job = getJob(jobId, bsession);
					String zipFilename = "";
					String msfFilename = "";

					BmasterRepositoryItem item = new BmasterRepositoryItem();
					String additionalXmlData = job.getAdditionalXmlData();
					// With no additional XML on the job, both file names stay as empty strings and
					// are passed to the engine that way.
					if (additionalXmlData != null) {
						item.setAttrData(additionalXmlData);
						ItemData itemData = new ItemData(item);
						Document currentDoc = itemData.getDoc();
						List<Content> currentChildren = currentDoc.getContent();
						Iterator<Content> currentIter = currentChildren.iterator();
						// Only the direct children of top-level elements are searched. If zipFile
						// or msfFile appears more than once, the last value wins.
						while (currentIter.hasNext()) {
							Content currentElement = currentIter.next();
							if (currentElement instanceof Element) {
								Element elem = (Element)currentElement;
								List<Element> currentAttrs = elem.getChildren();
								Iterator<Element> attrIter = currentAttrs.iterator();
								while (attrIter.hasNext()) {
									Element attr = attrIter.next();
									getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
									if (attr.getName().equals("zipFile")){
										zipFilename = attr.getValue();
									} else if (attr.getName().equals("msfFile")){
										msfFilename = attr.getValue();
									}
								}
							}
						}
					}

					MigrationEngine migEngine = new MigrationEngine();
					int errorCount = migEngine.migrateIn(bsession, zipFilename, msfFilename, new ArrayList<>(migrationObjList), false, logfileName, jobId);

					// Abort is checked after the engine returns. If it was aborted, the status is
					// left as the abort logic set it, but the error count is still recorded.
					abortFlag = checkAbortStatus(jobId);
					if (!abortFlag){
						if (errorCount == 0) {
							migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETED);
						}else{
							migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS);
						}
					}
					migrationHistoryVO.setNumErrors(new Long(errorCount));
					migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
					// Marks that the engine's outcome has been saved, so the later completion step
					// does not overwrite it.
					historySaved = true;
				}
			}else{
				writeLog(logFileWriter,"ABORT migrate out!!");
			}

			if (!abortFlag && !historySaved) {
				// The status of the history is only changed here, if it hasn't aborted, else it is set in the abort logic
				migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETED);
				session.saveOrUpdate(migrationHistoryVO);
			}
			String statusStr = "";
			// Any status other than the four matched here leaves the summary label empty.
			if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_ERROR.intValue() || migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS.intValue()) {
				statusStr = "ERROR";
			}else if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_ABORTED.intValue()) {
				statusStr = "ABORTED";
			}else if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_COMPLETED.intValue()) {
				statusStr = "COMPLETED";
			}
			writeLog(logFileWriter,Calendar.getInstance().getTime() + ": SUMMARY INFO: Status: " + statusStr);
			writeLog(logFileWriter,Calendar.getInstance().getTime() + ": Done.");
			getLogger().log(Level.INFO, "Exit");
		}catch(Exception e){
			// Marks the history as failed in its own transaction before the error is logged and
			// rethrown.
			if (migrationHistoryVO != null) {
				trx = chSession.getSession().beginTransaction();
				migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_ERROR);
				if (chSession != null) {
					chSession.getSession().saveOrUpdate(migrationHistoryVO);
				}				
				DataAccessHelper.commitHibernateTrx(trx);
			}
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
				writeLog(logFileWriter,((CatalogException)e).getNestedMessages());
			}else{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				writeLog(logFileWriter,e.getMessage());
			}
			throw new CatalogException("jobs.facade", "jobs.facade.error.migrateIn", new Object[0], e, bsession);
		}finally{
			// An exception thrown while closing is rethrown as a CatalogException and replaces any
			// exception already leaving the catch block.
			try
			{
				if(chSession != null){
					chSession.closeIfLocal();
				}
				if (logFileWriter != null) {
					closeLog(logFileWriter);
				}
			}catch(Exception e){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("jobs.facade", "jobs.facade.error.migrateIn", new Object[0], e, bsession);
			}
		}
		// Returns the result of the most recent abort check, which may be from after the engine
		// ran.
		return abortFlag;
	}///////////// MIGRATE IN

	/**
		Runs a migration-out job.

		@param jobId The primary key for a Bjob object
		@param migrationHistoryVO The history object associated with this job run
		@param bsession The Bsession associated with this user
		@return  True if abort was sent before the run finished.
		@throws Exception
	 */
	public boolean migrateOut(Long jobId, BjobHistory migrationHistoryVO, Bsession bsession) throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		PrintWriter logFileWriter = null;
		boolean abortFlag = checkAbortStatus(jobId);
		HistoryFacade historyFacade = HistoryFacade.getNewInstance();
		try
		{
			getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if(bsession == null){
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[0], bsession);
			}

			String fileDateExt = composeFileDateExtension();
			// The "normalized" form of the logfile name
			String logfileName = "migrationOut_" + fileDateExt;
			// Full path the log is written to; only the short name is stored in the history
			String fullLogFileName = envMgr.getConfig("migration.out.output.path") + "/" + logfileName;
			logFileWriter = createLogWriter(fullLogFileName,bsession);

			// RUNNING is stored together with the log name before the engine starts, so the
			// history shows the run in progress.
			if (!abortFlag){
				// The status of the history is only changed here, if it hasn't aborted, else it is set in the abort logic
				migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_RUNNING);
				migrationHistoryVO.setLogfile(logfileName);
				try {
					migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
				} catch(CatalogException e1) {
					writeLog(logFileWriter,"Error storing MigrationHistory: " + e1.getMessage());
					throw new CatalogException("jobs.facade", "jobs.facade.error.migrateOut", new Object[0], e1, bsession);
				}

				// Abort is checked again after the history is stored, so an abort sent during
				// setup stops the run before the migration engine starts.
				abortFlag = checkAbortStatus(jobId);

				if (abortFlag) {
					writeLog(logFileWriter,"ABORT migration out!!");
				}else{
					List<BmigrationObj> migrationObjList = MigrationFacade.getInstance().getMigrationObjListForJob(jobId, bsession);
					Bjob job = getJob(jobId, bsession);
					String zipFilename = "";
					String msfFilename = "";
					
					BmasterRepositoryItem item = new BmasterRepositoryItem();
					String additionalXmlData = job.getAdditionalXmlData();
					if (additionalXmlData != null) {
						item.setAttrData(additionalXmlData);
						ItemData itemData = new ItemData(item);
						Document currentDoc = itemData.getDoc();
						List<Content> currentChildren = currentDoc.getContent();
						Iterator<Content> currentIter = currentChildren.iterator();
						while (currentIter.hasNext()) {
							Content currentElement = currentIter.next();
							if (currentElement instanceof Element) {
								Element elem = (Element)currentElement;
								List<Element> currentAttrs = elem.getChildren();
								Iterator<Element> attrIter = currentAttrs.iterator();
								while (attrIter.hasNext()) {
									Element attr = attrIter.next();
									getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
									if (attr.getName().equals("zipFile")){
										zipFilename = attr.getValue();
									} else if (attr.getName().equals("msfFile")){
										msfFilename = attr.getValue();
									}
								}
							}
						}
					}		
								
					MigrationEngine migEngine = new MigrationEngine();
					int errorCount = migEngine.migrateOut(bsession, new ArrayList<>(migrationObjList), zipFilename, msfFilename, false, logfileName, jobId);

					// Abort is checked after the engine returns. If it was aborted, the status is
					// left as the abort logic set it, but the error count is still recorded.
					abortFlag = checkAbortStatus(jobId);
					if (!abortFlag){
						if (errorCount == 0) {
							migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETED);
						}else{
							migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS);
						}
					}
					migrationHistoryVO.setNumErrors(new Long(errorCount));
					migrationHistoryVO = historyFacade.storeJobHistory(migrationHistoryVO, bsession);
				}
			}else{
				writeLog(logFileWriter,"ABORT migrate out!!");
			}

			// The final status is written in a separate transaction on this facade's session,
			// after the history facade has stored the engine's result.
			if (!abortFlag) {
				trx = session.beginTransaction();
				// The status of the history is only changed here, if it hasn't aborted, else it is set in the abort logic
				migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_COMPLETED);
				session.saveOrUpdate(migrationHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}

			String statusStr = "";
			// Only ERROR, ABORTED and COMPLETED map to a label. Any other status leaves the
			// summary label empty.
			if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_ERROR.intValue()) {
				statusStr = "ERROR";
			}else if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_ABORTED.intValue()) {
				statusStr = "ABORTED";
			}else if (migrationHistoryVO.getStatus().intValue() == EPIMConstants.MIGRATION_JOB_COMPLETED.intValue()) {
				statusStr = "COMPLETED";
			}
			writeLog(logFileWriter,Calendar.getInstance().getTime() + ": SUMMARY INFO: Status: " + statusStr);
			writeLog(logFileWriter,Calendar.getInstance().getTime() + ": Done.");
			getLogger().log(Level.INFO, "Exit");
		}catch(Exception e){
			if (migrationHistoryVO != null) {
				migrationHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_ERROR);
				historyFacade.storeJobHistory(migrationHistoryVO, bsession);
			}
			// trx is non-null only if the failure came after the completion transaction began, and
			// it is committed so that transaction is closed.
			if (trx != null) {
				DataAccessHelper.commitHibernateTrx(trx);
			}
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
				writeLog(logFileWriter,((CatalogException)e).getNestedMessages());
			}else{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				writeLog(logFileWriter,e.getMessage());
			}
			throw new CatalogException("jobs.facade", "jobs.facade.error.migrateOut", new Object[0], e, bsession);
		}finally{
			try
			{
				if(chSession != null){
					chSession.closeIfLocal();
				}
				if (logFileWriter != null) {
					closeLog(logFileWriter);
				}
			}catch(Exception e){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("jobs.facade", "jobs.facade.error.migrateOut", new Object[0], e, bsession);
			}
		}
		return abortFlag;
	}///////////// MIGRATE OUT

	/**
	 * Removes text from the first character up to the last single quote, so "'abc'x" becomes
	 * "abc". A lone leading quote makes the end index 0 and throws
	 * StringIndexOutOfBoundsException. A null value throws NullPointerException.
	 */
	private static String stripSingleQuotes(String value) throws Exception {
		String outvalue = value;
		if (value.startsWith("'")) {
			outvalue = value.substring(1,value.lastIndexOf("'"));
		}
		return outvalue;
	}

	/**
	 * Same rule as stripSingleQuotes, for double quotes.
	 */
	private static String stripDoubleQuotes(String value) throws Exception {
		String outvalue = value;
		if (value.startsWith("\"")) {
			outvalue = value.substring(1,value.lastIndexOf("\""));
		}
		return outvalue;
	}

	/**
	 * Returns the column name and code set id of each mapping for attribute 6
	 * that has a code set, in a list
	 * 
	 **/
	private static ArrayList<?> getUnitDescColName(List<BrepositoryFmtAttrMapping> fmtAttrMappingList) throws Exception {
		// Every mapping is scanned. Each match adds two entries, the column name and then the code
		// set id, so the list holds pairs in order. For example, formatAttrId 42 gives "F_42"
		// followed by its code set id. The list is empty when nothing matches.
		boolean done = false;
		int attrId = 0;
		ArrayList<Object> returnList = new ArrayList<Object>();
		Iterator<BrepositoryFmtAttrMapping> famIter = fmtAttrMappingList.iterator();
		while (famIter.hasNext() && !done) {
			BrepositoryFmtAttrMapping fmtAttrMapping = famIter.next();
			BformatAttr formatAttr = fmtAttrMapping.getBformatAttr();
			attrId = formatAttr.getBattr().getAttrId().intValue();
			if (attrId == 6 && (formatAttr.getBcodeSet() != null)) {
				returnList.add("F_" + formatAttr.getFormatAttrId().intValue());
				returnList.add(formatAttr.getBcodeSet().getCodeSetId());
			}
		}

		return returnList;
	}

	/**
	 * Returns an SQL procedure call.
	 * Calls "epim_auto_gtin" for the UCCNET format (or no format) and the
	 * database's auto sequence function for all other formats
	 * 
	 **/
	private static String getSequenceProcCall(BmasterRepository masterRep, String colName, String unitDescColName, String tpGTINPrefix, int tpId, int codeSetId, boolean use_current_val, String seqNumStr) throws Exception {
		// Only the non-UCCNET call on databases other than SQL Server uses this flag, as 1 or 0.
		int currentValInd = 0;
		if (use_current_val) {
			currentValInd = 1;
		}
		String sql = "";
		// SQL Server functions need the dbo schema prefix.
		if (DataAccessHelper.isSQLServer) {
			sql = "dbo.";
		}

		String formatTypeCode = masterRep.getBprofile().getFormatTypeCode();
		// A null format type code is treated as UCCNET.
		boolean uccnet = true;
		if (formatTypeCode != null) {
			if (!formatTypeCode.equals("UCCNET")) {
				uccnet = false;
			}
		}

		// Arguments are spliced into the text as given, so each must already be a valid SQL
		// expression.
		if (uccnet) {
			sql = sql + "epim_auto_gtin(" + colName +"," + unitDescColName+ ", "+ tpGTINPrefix+ ", " + tpId + ", " + codeSetId + ")";
		}else{
			// The SQL Server form ignores tpId and use_current_val and passes identity_val
			// instead. For example, on another database with tpId 5 and use_current_val true, the
			// result is epim_auto_sequence(F_42,5,1).
			if (DataAccessHelper.isSQLServer) {
				sql = sql + "epim_get_auto_sequence(" + colName+",identity_val)";
			}else{
				sql = sql + "epim_auto_sequence(" + colName+"," + tpId+"," + currentValInd + ")";
			}
		}
		return sql;
	}

	/**
		Delegates to the overload that takes the table name from the import options.
	 */
	public SyncInStatusObject firstTimeSyncIn(BmasterRepository masterRep,
			Bview viewVO,
			Long jobId,
			Bsession bsession,
			PrintWriter logFileWriter,
			String fullLogFileName,
			BjobHistory syncInHistoryVO,
			int syncInMediaInd,
			String syncInMediaFilename,
			ImportOptionsObj importOptions,
			String syncInLinkFilename,
			boolean batchStarted,
			String addXmlData,
			String taxNodeValue, 
			boolean doSnapshotAfterward) throws Exception {	
		  
		// The table name comes from importOptions.getTabColInfo(), so importOptions and its table
		// info must not be null.
		return firstTimeSyncIn(masterRep, viewVO, jobId, bsession,
				logFileWriter, fullLogFileName, syncInHistoryVO,
				importOptions.getTabColInfo().getTableName(), syncInMediaInd,
				syncInMediaFilename, importOptions, syncInLinkFilename,
				taxNodeValue, doSnapshotAfterward);
	}
}
