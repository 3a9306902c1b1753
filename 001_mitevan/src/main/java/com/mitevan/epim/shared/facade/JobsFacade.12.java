package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.File;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Runs the server cleanup job that removes expired sessions, job history, saved sets and item
 * history.
 */
public class JobsFacade extends BaseFacade
{
	private SessionFactory factory;
	/**
	 * One EnvironmentManager instance is shared by all JobsFacade objects.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance( ); 
	
	/**
	 * Removes old and expired records from the system
	 */
	public boolean cleanupServer(Long jobId, BjobHistory jobHistoryVO, Bsession bsession)
	throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		PrintWriter logFileWriter = null;
		// The abort flag is read before the log file exists. If it is already set, the log still
		// gets created and an ABORT line is written, but the history is never set to RUNNING.
		boolean abortFlag = this.checkAbortStatus(jobId);
		boolean errorFound = false;
		HistoryFacade historyFacade = HistoryFacade.getNewInstance();
		PreparedStatement stmt = null;
		AdminFacade adminFacade = AdminFacade.getNewInstance();

		try {
			getLogger().log(Level.INFO, "Enter - jobId: " + jobId);
			// Create hibernate session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			// Create connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (DataAccessHelper.isSQLServer) {
			}

			// This check runs after the session and connection are opened; finally closes them
			// either way.
			if (bsession == null) {
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
			}

			// Get the current time on the server
			Calendar rightNow = Calendar.getInstance();

			// Create the log file
			String fileDateExt = this.composeFileDateExtension();
			String logfileName = "cleanup_" + fileDateExt;
			// cleanup.log.dir overrides the location; without it, a "cleanup" folder under
			// debug.directory is used.
			String logPath = envMgr.getConfig("cleanup.log.dir", FileUtility.getValidPathString(envMgr.getConfig("debug.directory")) + "cleanup");
			File logPathFile = new File(logPath);
			// If log path dir does not exist. Create it.
			if (!logPathFile.exists()) {
				// mkdir creates only the last directory level and its result is ignored, so the
				// parent must already exist for createLogWriter to work.
				logPathFile.mkdir();
			}
			String fullLogFileName = FileUtility.getValidPathString(logPath) + logfileName;
			logFileWriter = this.createLogWriter(fullLogFileName, bsession);
			if (abortFlag == false) {
				jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_RUNNING);
				// Only the file name is stored, without the directory.
				jobHistoryVO.setLogfile(logfileName);
				// Save the updated history
				try {
					// The stored copy returned is used from here on.
					jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
				} catch (CatalogException e) {
					this.writeLog(logFileWriter, "Error storing cleanupHistory: " + e.getMessage());
					Object[] vargs = new Object[0];
					throw new CatalogException("jobs.facade", "jobs.facade.error.cleanupServer", vargs, e, bsession);
				}
				// Check to see if the user aborted the process before cleanup
				abortFlag = this.checkAbortStatus(jobId);
				if (abortFlag == true) {
					this.writeLog(logFileWriter, "ABORT cleanup!!");
				}
			}
			else {
				this.writeLog(logFileWriter, "ABORT cleanup!!");
			}
			// delete the logged off sessions
			if (abortFlag == false) {
				// log file - Cleanup sessions
				try {
					String sql = "DELETE FROM B_SESSION WHERE LOGOUT_DATETIME is not null";
					stmt = conn.prepareStatement(sql);
					stmt.execute();
					stmt.close();
					// Each phase commits its own work, so a failure or abort in a later phase
					// leaves earlier deletions in place.
					conn.commit();
					this.writeLog(logFileWriter, "Logged out sessions deleted");
				} catch (Exception cse) {
					this.writeLog(logFileWriter, "Error trying to cleanup sessions.");
					getLogger().log(Level.SEVERE, "Error trying to cleanup old sessions.", cse);
					// Set the state of the process history to be ERROR
					jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
					historyFacade.storeJobHistory(jobHistoryVO, bsession);
					errorFound = true;
				}
				// Check to see if the user aborted the process before multiple sessions
				abortFlag = this.checkAbortStatus(jobId);
				if (abortFlag == true) {
					this.writeLog(logFileWriter, "ABORT cleanup!!");
				}
			}

			// delete sessions beyond configured time limit
			if (abortFlag == false) {
				BserverProperty timeoutSessionsInd = adminFacade.getServerProperty("TimeoutSessionsInd", bsession);
				// Only the exact value "1" enables this phase. This check sits outside the phase's
				// try, so a property with a null value throws to the outer catch and ends the
				// whole job.
				if (timeoutSessionsInd != null && timeoutSessionsInd.getPropertyValue().equals("1")) {
					try {
						// See if the TimeoutSessionsInterval property is set
						BserverProperty timeoutSessionsInterval = adminFacade.getServerProperty("TimeoutSessionsInterval", bsession);
						int timeoutCount = 0;
						if (timeoutSessionsInterval != null)
						{
							// The session interval is in hours. With 8, a run at 14:00 removes
							// sessions older than 06:00. A non-numeric value throws here, is
							// caught below and marks the job ERROR.
							Long interval = new Long(timeoutSessionsInterval.getPropertyValue());
							Calendar expirationTime = Calendar.getInstance();
							// Set the time to be 'now'
							expirationTime.setTime(rightNow.getTime());
							expirationTime.add(Calendar.HOUR, -interval.intValue());

							String sql;
							// The count is taken before the delete, since the statement's own row
							// count is not read.
							timeoutCount = this.getDeleteSessionCount(conn, expirationTime.getTime());
							sql = this.constructDeleteSessionSQLStatement(expirationTime.getTime());
							stmt = conn.prepareStatement(sql);
							stmt.execute();
							stmt.close();
							conn.commit();
							this.writeLog(logFileWriter, timeoutCount + " sessions timed out");
						}
						else {
							this.writeLog(logFileWriter, "Timeout Sessions Interval not found");
							// Set the state of the process history to be ERROR
							jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
							historyFacade.storeJobHistory(jobHistoryVO, bsession);
							errorFound = true;
						}
					} catch (Exception cse) {
						this.writeLog(logFileWriter, "Error trying to cleanup multiple active sessions.");
						getLogger().log(Level.SEVERE, "Error trying to cleanup multiple active sessions.", cse);
						// Set the state of the process history to be ERROR
						jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
						historyFacade.storeJobHistory(jobHistoryVO, bsession);
						errorFound = true;

					}
				}		
				// Check to see if the user aborted the process before job history cleanup
				abortFlag = this.checkAbortStatus(jobId);
				if (abortFlag == true) {
					this.writeLog(logFileWriter, "ABORT cleanup!!");
				}
			}
			// delete history and jobs
			if (abortFlag == false) {
				BserverProperty cleanJobHistoryInd = adminFacade.getServerProperty("CleanJobHistoryInd", bsession);
				if (cleanJobHistoryInd != null && cleanJobHistoryInd.getPropertyValue().equals("1"))
				{
					try {
						// See if the CleanJobHistoryInterval property is set
						BserverProperty cleanJobHistoryInterval = adminFacade.getServerProperty("CleanJobHistoryInterval", bsession);
						int jobHistoryCount = 0;
						int jobCount = 0;

						if (cleanJobHistoryInterval != null)
						{
							Long interval = new Long(cleanJobHistoryInterval.getPropertyValue());
							Calendar expirationTime = Calendar.getInstance();
							// Set the time to be 'now'
							expirationTime.setTime(rightNow.getTime());
							// This interval is in days and is converted to hours. With 30, the
							// cutoff is 720 hours before rightNow.
							expirationTime.add(Calendar.HOUR, -(interval.intValue() * 24));
							
							// Delete from the sync_in related temp tables
							try {
								// SQL Server takes the dbo-qualified name and PostgreSQL the bare
								// name. Any failure of this procedure is ignored so it cannot
								// block the history cleanup.
								String cmd = "{call dbo.epim_cleanup_import_temp_tables}";
								if(DataAccessHelper.isPostgreSQL) {
									cmd = "{call epim_cleanup_import_temp_tables}";
								}
								CallableStatement cs = conn.prepareCall(cmd);
								cs.execute();
								cs.close();
								conn.commit();
							}
							catch (Exception e) {
								//ignore exceptions from the import proc
							}

							String sql;
							// Job history, migration objects and object set entries and sets go
							// before B_JOB. The count gates skip the batched delete when nothing
							// matches.
							jobHistoryCount = this.getDeleteHistoryCount(conn, expirationTime.getTime());
							if (jobHistoryCount > 0) {
								sql = this.constructDeleteHistorySQLStatement(expirationTime.getTime());
								DataAccessHelper.deleteEfficiently(conn,"B_JOB_HISTORY", "job_history_id", 10000, sql, false);
							}
							sql = this.constructDeleteMigrationObjSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_MIGRATION_OBJ", "migration_obj_id", 10000, sql, false);
							sql = this.constructDeleteJobObjSetEntrySQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_JOB_OBJECT_SET_ENTRY", "job_object_set_entry_id", 10000, sql, false);
							sql = this.constructDeleteJobObjSetSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_JOB_OBJECT_SET", "job_object_set_id", 10000, sql, false);
							jobCount = this.getDeleteJobCount(conn, expirationTime.getTime());
							if (jobCount > 0) {
								sql = this.constructDeleteJobSQLStatement(expirationTime.getTime());
								DataAccessHelper.deleteEfficiently(conn,"B_JOB", "job_id", 10000, sql, false);
							}
							// This must run after the B_JOB delete, because it removes abort rows
							// whose job_abort_id no longer appears in b_job, including rows of
							// jobs deleted just above.
							DataAccessHelper.deleteEfficiently(conn,"B_JOB_ABORT", "JOB_ABORT_ID", 10000, " WHERE job_abort_id not in (select job_abort_id from b_job)", false);

							this.writeLog(logFileWriter, jobHistoryCount + " job history entries deleted.");
							this.writeLog(logFileWriter, jobCount + " job entries deleted.");

							// Delete from the batch-related tables
							sql = this.constructDeleteBatchItemStateSQLStatement();
							// The batch-state deletes take no cutoff; item states go before the
							// states themselves.
							DataAccessHelper.deleteEfficiently(conn,"B_BATCH_ITEM_STATE", "batch_item_state_id", 10000, sql);
							sql = this.constructDeleteBatchStateSQLStatement();
							DataAccessHelper.deleteEfficiently(conn,"B_BATCH_STATE", "batch_state_id", 10000, sql);

							// Delete from the sync_in related tables
							sql = this.constructDeleteSyncInResultSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_SYNC_IN_RESULT", "sync_in_result_id", 10000, sql);

							try {
								//Delete from the validation related tables
								jobCount = this.deleteOldValidationTables(conn, expirationTime.getTime());
								this.writeLog(logFileWriter, jobCount + " old validation result tables deleted.");
							}
							catch (Exception valExecp) {
								this.writeLog(logFileWriter, "Error trying to delete old validation tables.");
								getLogger().log(Level.SEVERE, "Error trying to delete old validation tables.", valExecp);
								// Set the state of the process history to be ERROR
								jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
								historyFacade.storeJobHistory(jobHistoryVO, bsession);
								errorFound = true;
							}

							// Delete old job log files
							this.writeLog(logFileWriter, "Removing old job log files and genereted output and error files.");
							String deleteResultMsg = this.deleteJobLogFilesByDate(expirationTime.getTime());
							this.writeLog(logFileWriter, deleteResultMsg);
						}	else {
							this.writeLog(logFileWriter, "Clean Job History Interval not found");
							// Set the state of the process history to be ERROR
							jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
							historyFacade.storeJobHistory(jobHistoryVO, bsession);
							errorFound = true;
						} 
						conn.commit();
					} catch (Exception cse) {
						this.writeLog(logFileWriter, "Error trying to cleanup old jobs.");
						getLogger().log(Level.SEVERE, "Error trying to cleanup old jobs.", cse);
						// Set the state of the process history to be ERROR
						jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
						historyFacade.storeJobHistory(jobHistoryVO, bsession);
						errorFound = true;
					}
				}			
				// Check to see if the user aborted the process before saved set cleanup
				abortFlag = this.checkAbortStatus(jobId);
				if (abortFlag == true) {
					this.writeLog(logFileWriter, "ABORT cleanup!!");
				}
			}

			// Delete saved sets
			if (abortFlag == false) {
				BserverProperty cleanSavedSetInd = adminFacade.getServerProperty("CleanSavedSetInd", bsession);
				if (cleanSavedSetInd != null && cleanSavedSetInd.getPropertyValue().equals("1")) {
					try {
						// See if the CleanSavedSetInterval property is set
						BserverProperty cleanSavedSetInterval = adminFacade.getServerProperty("CleanSavedSetInterval", bsession);
						int savedSetCount = 1;
						if (cleanSavedSetInterval != null) { 
							Long interval = new Long(cleanSavedSetInterval.getPropertyValue());
							Calendar expirationTime = Calendar.getInstance();
							// Set the time to be 'now'
							expirationTime.setTime(rightNow.getTime());
							expirationTime.add(Calendar.HOUR, -(interval.intValue() * 24));
							
							boolean performCountForSearch = true;
							BserverProperty countProperty = adminFacade.getServerProperty("PERFORM_COUNT_FOR_SEARCH", bsession);
							if (countProperty != null){
								String propValue = countProperty.getPropertyValue();
								try {
									// new Boolean(String) gives true only for "true" in any case,
									// so any other value turns counting off. With no property,
									// counting stays on.
									performCountForSearch = new Boolean(propValue).booleanValue();
								} 
								catch (Exception e) {
									//stick with defaults
								}
							}
							try {
								// Clean up saved set items
								this.cleanupSavedSetItem(conn, jobId);	    							
							} 
							catch (Exception ssExcep) {
								this.writeLog(logFileWriter, "Error trying to cleanup savedSetItems.");
								getLogger().log(Level.SEVERE, "Error trying to cleanup savedSetItems.", ssExcep);								
							}

							// With counting on, the three deletes run only when the count finds
							// expired sets. Otherwise the limited deletes run without counting.
							if (performCountForSearch){
								// Removes everything based on the interval
								savedSetCount = this.getDeleteSavedSetCount(conn, expirationTime.getTime());
								if (savedSetCount > 0) {
									String sql = this.constructDeleteSavedSetItemSQLStatement(expirationTime.getTime());
									DataAccessHelper.deleteEfficiently(conn,"B_SAVED_SET_ITEM", "saved_set_item_id", 10000, sql, false);
									sql = this.constructDeleteSavedSetRepoSQLStatement(expirationTime.getTime());
									DataAccessHelper.deleteEfficiently(conn,"B_SAVED_SET_REPO", "SAVED_SET_REPO_ID", 10000, sql, false);
									sql = this.constructDeleteSavedSetSQLStatement(expirationTime.getTime());
									DataAccessHelper.deleteEfficiently(conn,"B_SAVED_SET", "saved_set_id", 10000, sql, false);
								}
							}
							else{
								// delete temporary saved sets in batches of 10000 without counting first
								String sql = "DELETE FROM B_SAVED_SET_ITEM\r\n"+
									"WHERE saved_set_id in (Select saved_set_id\r\n" +
									"FROM B_SAVED_SET_ITEM\r\n" +
									"WHERE saved_set_id in (\r\n" +
									"    select saved_set_id\r\n"+
									"   from b_saved_set\r\n"+
									"   where (B_SAVED_SET.NAME LIKE N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")\r\n"+ 
									"      OR (B_SAVED_SET.DESCRIPTION = N'created by epim_promote_from_saved_set stored proc' AND\r\n" +
									"          B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")\r\n"+ 
									"      OR (B_SAVED_SET.TEMPORARY_IND = 1 AND B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")" +
									") limit 10000)";
								
								// This branch computes its cutoff in SQL as current_date minus the
								// interval in days, counted from midnight, not from the Java
								// cutoff. With interval 7, a run at 15:00 on the 10th cuts at
								// midnight on the 3rd, while the other deletes cut at 15:00 on the
								// 3rd. The "limit 10000" and "current_date-n" syntax tie this SQL
								// to a database that accepts both. interval is a Long, so only
								// digits reach the string.
								DataAccessHelper.deleteEfficientlyWithLimit(conn, sql);
								
								sql = "DELETE FROM B_SAVED_SET_REPO\r\n"+
									"WHERE saved_set_id in (Select saved_set_id\r\n" +
									"FROM B_SAVED_SET_REPO\r\n" +
									"WHERE saved_set_id in (\r\n" +
									"    select saved_set_id\r\n"+
									"   from b_saved_set\r\n"+
									"   where (B_SAVED_SET.NAME LIKE N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")\r\n"+ 
									"      OR (B_SAVED_SET.DESCRIPTION = N'created by epim_promote_from_saved_set stored proc' AND\r\n" +
									"          B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")\r\n"+ 
									"      OR (B_SAVED_SET.TEMPORARY_IND = 1 AND B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")" +
									") limit 10000)";

								DataAccessHelper.deleteEfficientlyWithLimit(conn, sql);

								sql = "DELETE FROM B_SAVED_SET\r\n"+
									"WHERE saved_set_id in (Select saved_set_id\r\n" +
									"FROM B_SAVED_SET\r\n" +
									"WHERE saved_set_id in (\r\n" +
									"    select saved_set_id\r\n"+
									"   from b_saved_set\r\n"+
									"   where (B_SAVED_SET.NAME LIKE N'TEMP_SAVED_SET_FOR_SYNCIN_%' AND B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")\r\n"+ 
									"      OR (B_SAVED_SET.DESCRIPTION = N'created by epim_promote_from_saved_set stored proc' AND\r\n" +
									"          B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")\r\n"+ 
									"      OR (B_SAVED_SET.TEMPORARY_IND = 1 AND B_SAVED_SET.CREATION_DATETIME <= current_date-" + interval + ")" +
									") limit 10000)";
								
								DataAccessHelper.deleteEfficientlyWithLimit(conn, sql);
							}
							this.writeLog(logFileWriter, savedSetCount + " saved sets deleted.");

							//Delete text search configuration
							String sql = this.constructDeleteTextSearchConfigLevelSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_TSC_LEVEL", "tsc_level_id", 10000, sql, false);
							sql = this.constructDeleteTextSearchConfigAttrSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_TEXT_SEARCH_CONFIG_ATTR", "text_search_config_attr_id", 10000, sql, false);
							sql = this.constructDeleteTextSearchConfigSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_TEXT_SEARCH_CONFIG", "text_search_config_id", 10000, sql, false);

							//Delete records from b_import_config that were created earlier than the specified interval value.
							sql = this.constructDeleteImportConfigColumnSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_IMPORT_CONFIG_COLUMN", "import_config_column_id", 10000, sql, false);
							sql = this.constructDeleteImportConfigLinkSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_IMPORT_CONFIG_LINK", "import_config_link_id", 10000, sql, false);
							sql = this.constructDeleteImportConfigDetailSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_IMPORT_CONFIG_DETAIL", "import_config_detail_id", 10000, sql, false);
							sql = this.constructDeleteImportConfigSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_IMPORT_CONFIG", "import_config_id", 10000, sql, false);

							//Delete records from  b_plt_rmt_table_column, b_plt_rmt_table, b_rmt_dsn that were created earlier than 
							//the specified interval value.
							sql = this.constructDeletePltRmtTableColumnSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_PLT_RMT_TABLE_COLUMN", "plt_rmt_table_column_id", 10000, sql, false);
							sql = this.constructDeleteProjectionSourceSQLStatement(expirationTime.getTime());
							// B_PROJECTION_SOURCE is cleared twice, once tied to remote tables
							// here and once tied to views further down, each with its own
							// statement.
							DataAccessHelper.deleteEfficiently(conn,"B_PROJECTION_SOURCE", "projection_source_id", 10000, sql, false);
							sql = this.constructDeletePltRmtTableSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_PLT_RMT_TABLE", "plt_rmt_table_id", 10000, sql, false);
							sql = this.constructDeleteRmtDsnSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_RMT_DSN", "rmt_dsn_id", 10000, sql, false);

							//file layout mapping first
							sql = this.constructDeleteFileLayoutMappingSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_FILE_LAYOUT_MAPPING", "file_layout_mapping_id", 10000, sql, false);

							//file definition next
							sql = this.constructUpdateFileDefIDSQLStatement(expirationTime.getTime())	;
							// The file definition id update runs and commits before file
							// definitions are deleted. Failures of that delete are ignored, so
							// rows still in use stay behind.
							stmt = conn.prepareStatement(sql);
							stmt.execute();
							stmt.close();
							conn.commit();
							try{
								sql = this.constructDeleteFileDefinitionSQLStatement(expirationTime.getTime());
								DataAccessHelper.deleteEfficiently(conn,"B_FILE_DEFINITION", "file_definition_id", 10000, sql, false);
							}catch (Exception e){
								//ignore failures deleting file definitions
							}

							//view column
							sql = this.constructDeleteViewColumnSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_VIEW_COLUMN", "view_column_id", 10000, sql, false);
							//sync option attribute
							sql = this.constructDeleteSyncOptionAttrSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_SYNC_OPTION_ATTR", "sync_option_attr_id", 10000, sql, false);
							//projection source
							sql = this.constructDeleteViewProjSourceSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_PROJECTION_SOURCE", "projection_source_id", 10000, sql, false);
							//view record
							sql = this.constructUpdateViewIDSQLStatement(expirationTime.getTime());
							// The view id update runs and commits before B_VIEW is deleted.
							// Columns, sync option attributes and projection sources go first.
							stmt = conn.prepareStatement(sql);
							stmt.execute();
							stmt.close();
							conn.commit();
							sql = this.constructDeleteViewSQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_VIEW", "view_id", 10000, sql, false);

						}	else {
							this.writeLog(logFileWriter, "Clean Saved Set Interval not found");
							// Set the state of the process history to be ERROR
							jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
							historyFacade.storeJobHistory(jobHistoryVO, bsession);
							errorFound = true;
						} 
						conn.commit();
					} catch (Exception e) {
						this.writeLog(logFileWriter, "Error trying to cleanup saved sets.");
						getLogger().log(Level.SEVERE, "Error trying to cleanup old saved sets.", e);
						// Set the state of the process history to be ERROR
						jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
						historyFacade.storeJobHistory(jobHistoryVO, bsession);
						errorFound = true;
					}
				}			
				// Check to see if the user aborted the process before item history cleanup
				abortFlag = this.checkAbortStatus(jobId);
				if (abortFlag == true) {
					this.writeLog(logFileWriter, "ABORT cleanup!!");
				}
			}

			// Delete item history records based on interval
			if (abortFlag == false) {
				BserverProperty cleanItemHistoryInd = adminFacade.getServerProperty("CleanItemHistoryInd", bsession);
				if (cleanItemHistoryInd != null && cleanItemHistoryInd.getPropertyValue().equals("1"))
				{
					try 
					{
						// See if the CleanItemHistoryInterval property is set
						BserverProperty cleanItemHistoryInterval = adminFacade.getServerProperty("CleanItemHistoryInterval", bsession);
						int itemHistoryCount = 0;
						if (cleanItemHistoryInterval != null)
						{
							Long interval = new Long(cleanItemHistoryInterval.getPropertyValue());
							Calendar expirationTime = Calendar.getInstance();
							// Set the time to be 'now'
							expirationTime.setTime(rightNow.getTime());
							expirationTime.add(Calendar.HOUR, -(interval.intValue() * 24));
							// Removes everything based on the interval
							itemHistoryCount = BrepositoryItemHistory.deleteExpiredRepositoryItemHistory(bsession, session, expirationTime.getTime());
							this.writeLog(logFileWriter, itemHistoryCount + " item history entries deleted.");

							//delete codeset history
							String sql = this.constructDeleteCodeSetHistorySQLStatement(expirationTime.getTime());
							DataAccessHelper.deleteEfficiently(conn,"B_CODE_SET_DETAIL_HISTORY", "code_set_detail_history_id", 10000, sql, false);
							this.writeLog(logFileWriter, itemHistoryCount + " code set history entries deleted.");
						}
						else {
							this.writeLog(logFileWriter, "Clean Item History Interval not found");
							// Set the state of the process history to be ERROR
							jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
							historyFacade.storeJobHistory(jobHistoryVO, bsession);
							errorFound = true;
						}
					} catch (Exception cse) {
						this.writeLog(logFileWriter, "Error trying to old record history.");
						getLogger().log(Level.SEVERE, "Error trying to old record history.", cse);
						// Set the state of the process history to be ERROR
						jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
						historyFacade.storeJobHistory(jobHistoryVO, bsession);
						errorFound = true;
					}
				}			
				// This commit runs even when item history cleanup is disabled.
				conn.commit();
			}

			// COMPLETED is saved only when no abort and no error occurred, through a Hibernate
			// transaction rather than historyFacade.
			if (abortFlag == false && errorFound == false) {
				trx = session.beginTransaction();
				// Close out the JobHistory and return
				jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_COMPLETED);
				session.saveOrUpdate(jobHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}
			
			String statusStr = "";
			// statusStr stays empty for any status not listed here, such as the RUNNING status
			// stored before an abort.
			if (jobHistoryVO.getStatus().intValue() == EPIMConstants.CLEANUP_JOB_ERROR.intValue()) {
				statusStr = "ERROR";
			}
			else if (jobHistoryVO.getStatus().intValue() == EPIMConstants.CLEANUP_JOB_ABORTED.intValue()) {
				statusStr = "ABORTED";
			}
			else if (jobHistoryVO.getStatus().intValue() == EPIMConstants.CLEANUP_JOB_COMPLETED.intValue()) {
				statusStr = "COMPLETED";
			}
			this.writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: Status: " + statusStr);
			this.writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");

			getLogger().log(Level.INFO, "Exit");
		} catch (Exception e) {
			// Close out the JobHistory and return
			if (jobHistoryVO != null)
			{
				jobHistoryVO.setStatus(EPIMConstants.CLEANUP_JOB_ERROR);
				historyFacade.storeJobHistory(jobHistoryVO, bsession);
			}
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
				this.writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
				throw e;
			} else {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				this.writeLog(logFileWriter, e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.cleanupServer", vargs, e, bsession);
			}
		} finally{
			try{
				try {
					// Statements closed in the phases may be closed again here; closing a closed
					// JDBC Statement has no effect.
					if (stmt != null) {
						stmt.close();
					}
				}catch (Exception e){}
				// Each resource closes in its own try, so one failing close does not skip the
				// others.
				try {
					if (customConnection != null) {
						customConnection.closeIfLocal();
					}
				}catch (Exception e){}
				try {
					if (chSession != null) {
						chSession.closeIfLocal();
					}
				}catch (Exception e){}
				// A failure closing the log is thrown from finally as a CatalogException and
				// replaces any exception already leaving the try block.
				if (logFileWriter != null) {
					this.closeLog(logFileWriter);
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.cleanupServer", vargs, e, bsession);
			}
		}
		// true means an abort was seen and every later phase was skipped.
		return abortFlag;
	}
}
