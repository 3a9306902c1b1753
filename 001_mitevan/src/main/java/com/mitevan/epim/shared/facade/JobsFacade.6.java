package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.SyncInStatusObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade that runs sync-in jobs. Each run uses one Hibernate session and one JDBC connection, both
 * opened by syncIn and closed in its finally block.
 */
public class JobsFacade extends BaseFacade
{
	
	private SessionFactory factory;

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Perform the SyncIn
	 * 
	 * This creates a session and a connection right away, that will be used for
	 * the entire process.
	 * 
	 */
	public boolean syncIn(Long viewId,
						  Bjob job,
						  BjobHistory syncInHistoryVO,
						  Bsession bsession) throws CatalogException
	{
		
		// The return value is the abort flag, not a success flag. It is false after a normal
		// finish, after a batch is handed off, and for a temporary template. Failures come back as
		// a CatalogException.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		Bview bView = null;
		boolean abortFlag = false;
		int numberOfItems = 0;
		boolean batchStarted = false;
		PrintWriter logFileWriter = null;
		PrintWriter errorFileWriter = null;
		Long importConfigId = null;
		ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();

		try
		{
			getLogger().log(Level.INFO, new StringBuilder("Enter - viewId ").append(viewId).append(" jobId: ").append(job.getJobId().intValue()).toString());

			if (bsession == null)
			{
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
			}

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String fileDateExt = composeFileDateExtension();
			try
			{
				// The history row is stored and committed in its own transaction before anything
				// else runs. A failure here is rethrown as a validateMaster error.
				trx = session.beginTransaction();

				session.saveOrUpdate(syncInHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}
			catch (Exception e)
			{
				writeLog(logFileWriter, new StringBuilder("Error storing SyncInHistory: ").append(e.getMessage()).toString());
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
			}

			HashMap<String, Object> dataHash = null;

			int syncInMediaInd = 0;
			Date effectiveDate = DateUtility.getNow();
			String taxNodeValue = null;

			// When the job has no additional XML, jobXmlObj is null. All import options then keep
			// the defaults of a new ImportOptionsObj.
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());

			String importFileName = null;
			String syncInLinkFilename = null;
			String syncInMediaFilename = null;
			String jdbcWhereClause = null;
			ImportOptionsObj importOptions = new ImportOptionsObj();
			String errorFileName = null;

			String logfileName = syncInSetupLogFilename(viewId, jobXmlObj, fileDateExt);

			String fullLogFileName = new StringBuilder(String.valueOf(envMgr.getConfig("syncIn.output.path"))).append("/").append(logfileName).toString();

			// if this is anything other than NO then we want to skip doing any
			// PLT staging - we've already staged the data
			String skipPLTLoad = envMgr.getConfig("syncIn.skipPLTLoad").trim();

			logFileWriter = createLogWriter(fullLogFileName, bsession);

			writeLog(logFileWriter, MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime()));

			syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);
			syncInHistoryVO.setLogfile(logfileName);

			// retrieve some values from the jobXmlObj
			if (jobXmlObj != null)
			{
				dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();

				importConfigId = jobXmlObj.getImportConfigId();

				importOptions.setWorksheet(getIntValue(jobXmlObj.getWorksheet()));

				importOptions.setIsSavedSetOnly(getBooleanValue(jobXmlObj.getSavedSetImportOnly()));
				importOptions.setShouldCarryForward(getBooleanValue(jobXmlObj.getCarryForwardInd()));
				importOptions.setShouldValidateAfterSyncIn(getBooleanValue(jobXmlObj.getValidateAfterSyncInd()));

				if (dataHash != null)
				{
					errorFileName = (String) dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME");

					// A custom file path in the data hash takes precedence over the file name
					// stored on the job XML.
					importFileName = (String) dataHash.get("SYNC_CUSTOM_FILE_NAME"); // Holds path for custom file

					jdbcWhereClause = (String) dataHash.get("SYNC_JDBC_WHERE_CLAUSE");
					syncInLinkFilename = getSyncInName("SYNC_IN_LINK_IND", dataHash);
					syncInMediaFilename = getSyncInName("_SAVED_SET_ID_FOR_ADD_ITEMS", dataHash);

					if (importFileName == null)
					{
						importFileName = jobXmlObj.getFileName();
					}

					importOptions.setImportFileName(importFileName);

					// A saved-set-only flag already set from the job XML wins. The data hash is
					// read only when that flag is false.
					if (!importOptions.getIsSavedSetOnly())
					{ // if flag for this kind
						// of syncIn in from jobXmlObj
						// is not set, then check it
						// here
						importOptions.setIsSavedSetOnly(getBooleanValue((String) dataHash.get("SYNC_IN_SAVED_SET_ONLY_IND")));
					}

					importOptions.setSecurityContextValue(getAlongValue((Long) dataHash.get("SYNC_IN_SCV")));

					importOptions.setShouldRecreatePlt(getBooleanValue((String) dataHash.get("RECREATE_PLT_TABLES")));

					importOptions.setKeepRepoValuesIfNull(getBooleanValue((String) dataHash.get("SYNC_IN_KEEP_DATA_IND")));

					importOptions.setShouldPerformSequenceGen(getBooleanValue((String) dataHash.get("SYNC_IN_PERFORM_SEQUENCE_GEN_IND"), true)); // default is yes

					importOptions.setShouldPerformPKColUpdate(getBooleanValue((String) dataHash.get("SYNC_IN_PERFORM_PK_COL_UPDATE_IND")));

					importOptions.setShouldIgnoreWhiteSpace(getBooleanValue((String) dataHash.get("SYNC_IN_IGNORE_WHITE_SPACE")));

					importOptions.setShouldProduceExportOfErrors(getBooleanValue((String) dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES")));

					importOptions.setShouldCheckColumnCount(getBooleanValue((String) dataHash.get("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY")));

					importOptions.setShouldCheckRequiredAttributes(getBooleanValue((String) dataHash.get("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY")));

					importOptions.setShouldProceedOption(getIntValue((String) dataHash.get("IMPORT_CONFIG_PROCEED_OPTION")));

					importOptions.setShouldCheckColumnDataType(getBooleanValue((String) dataHash.get("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE")));
					importOptions.setShouldCheckForNonPriKeyErrorValues(getBooleanValue((String) dataHash.get("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY")));
					importOptions.setShouldValidateBusinessKeysData(getBooleanValue((String) dataHash.get("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY")));
					importOptions.setShouldDisallowNullPK(getBooleanValue((String) dataHash.get("SYNC_DISALLOW_NULL_PK")));
					importOptions.setShouldForceFirstTimeSyncIn(getBooleanValue((String) dataHash.get("SYNC_FORCE_FIRST_TIME_SYNC")));
					importOptions.setShouldDeleteCustomFile(getBooleanValue((String) dataHash.get("SYNC_DELETE_CUSTOM_FILE")));
					importOptions.setShouldFormatDate(getBooleanValue((String) dataHash.get("SYNC_FORMAT_DATE")));
					importOptions.setShouldScanHtmlControlChars(getBooleanValue((String) dataHash.get("SYNC_SCAN_HTML")));
					importOptions.setShouldScanXmlInvalidChars(getBooleanValue((String) dataHash.get("SYNC_SCAN_XML")));

					// set insert and update options to default based of
					// the template attribute update action
					importOptions = syncInSetCreateUpdateOptions(job, importConfigId, dataHash, importOptions, bsession);

					importOptions.setShouldSendSavedSetToWorkflow(getBooleanValue((String) dataHash.get("SAVED_SET_SEND_TO_WORKFLOW")));

					if (importOptions.getShouldSendSavedSetToWorkflow())
					{
						syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_SEND_SAVED_SET_TO_WORKFLOW", "yes", null, null, bsession));
					}

					importOptions.setShouldExtendedAttrSync(getBooleanValue((String) dataHash.get("_EXTENDED_ATTR_SYNC")));

					if (importOptions.getShouldExtendedAttrSync())
					{
						taxNodeValue = (String) dataHash.get("_EXTENDED_ATTR_TAX_NODE");
					}

					importOptions.setLinkRelSync((HashMap) dataHash.get("_LINK_RELATIONSHIP_SYNC"));
					if (importOptions.getLinkRelSync() != null)
					{
						writeLog(logFileWriter, new StringBuilder("Link Relationship Sync : ").append(composeLinkRelSyncString(importOptions.getLinkRelSync())).toString());
					}

					importOptions.setSavedSetName((String) dataHash.get("SAVED_SET_NAME"));
					String savedSetDescription = (String) dataHash.get("SAVED_SET_DESC");
					// need to create a saved set name if one doesnt exist and
					// validation after sync in has been requested
					if ((importOptions.getSavedSetName() == null || importOptions.getSavedSetName().trim().length() == 0) && importOptions.getShouldValidateAfterSyncIn())
					{
						importOptions.setSavedSetName(new StringBuilder("TEMP_SAVED_SET_FOR_SYNCIN_").append(job.getJobId()).toString());
					}
					String appendInd = (String) dataHash.get("SAVED_SET_APPEND_IND");
					if ("yes".equalsIgnoreCase(appendInd))
					{
						importOptions.setAddItemToSavedSet(true);
					}
					importOptions.setAddItemToSavedSet(getBooleanValue((String) dataHash.get("SYNC_ADD_ITEM_TO_SAVED_SET")));
					// This must come after the saved-set name and add-item flag are set, because
					// importOptions is passed in.
					importOptions.setSavedSetId(getSavedSetId(importOptions, savedSetDescription, job, bsession, session));

					// look for any alt pkey information in the job/template
					importOptions.setShouldAllowAlternatePrimaryKeys(determineIfAlternatePKeys(job, importConfigId, bsession, session));

					importOptions.setShouldAllowExternalTriggers(determineIfAllowExternalTriggers((String) dataHash.get("SYNC_ALLOW_CUSTOM_TRIGGERS")));

					importOptions.setRemovedItemsSavedSetName((String) dataHash.get("SS_OF_DEL_ITEMS_NAME"));
					importOptions.setShouldProduceSavedSetOfRemovedItems(getBooleanValue((String) dataHash.get("CREATE_SS_OF_DEL_ITEMS")));
					importOptions.setEncodingOption(determineEncoding((String) dataHash.get("SYNC_ENCODING")));
					importOptions.setShouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq(getBooleanValue((String) dataHash.get("ALT_KEY_AUTO_SEQ_INSERT")));
					importOptions.setSyncToLanguage((String) dataHash.get("SYNC_TO_LANGUAGE"));

					importOptions.setCheckForChangedDataBeforeUpdate(getBooleanValue((String) dataHash.get("SYNC_UPD_CHK_FOR_CHANGE")));
					importOptions.setIsDeduplicationImport(getBooleanValue((String) dataHash.get("SYNC_DEDUP_IMPORT")));
					importOptions.setDeduplicationRepoName((String) dataHash.get("SYNC_DEDUP_REPO"));
					importOptions.setDeduplicationConsolidatedTableName((String) dataHash.get("SYNC_DEDUP_CONSOLIDATED_TBL"));
					importOptions.setDeduplicationMatchedTableName((String) dataHash.get("SYNC_DEDUP_MATCHED_TBL"));
				}
			}

			// The error file name is adjusted only for import-config jobs. Legacy view jobs use
			// the data-hash value as it stands.
			if (importConfigId != null)
			{

				// using the fileDateExt will allow SYNC to append usefull
				// last time stamp information.
				// only used if the errorFileName is null
				errorFileName = fixUpFileName(errorFileName, importOptions, dataHash, job, fileDateExt, bsession);
			}

			errorFileWriter = createLogWriter(errorFileName, bsession);

			importOptions.setErrorFileName(errorFileName);

			BserverProperty sp = AdminFacade.getInstance().getServerProperty("IMPORT_LOOKUP_PARENT_VALUES", bsession);
			// Only the value "false", in any case, turns off parent lookup. A missing property or
			// any other value keeps the default.
			if (sp != null && sp.getPropertyValue() != null && sp.getPropertyValue().equalsIgnoreCase("false"))
			{
				importOptions.setFindParentValues(false);
			}

			// The view is loaded only for the legacy path. With an import config, bView stays null
			// through the permission check and the option logging.
			if (viewId != null && importConfigId == null)
			{
				// Find our view reference
				bView = getView(conn, viewId, bsession, session);
			}

			try
			{
				// write to the log file the syncIn options we've just retrieved from the jobXmlObj and tweaked
				recordSyncInOptions(logFileWriter, bView, importOptions, importConfigId, job, errorFileName, importFileName, jobXmlObj, bsession, session);
			}
			catch (Exception e)
			{
				// NOTE, not really a problem if an exception occurs.
				writeLog(logFileWriter, " ... non-fatal problem recording the syncIn options.\n");
			}

			// check repo permission
			StringBuffer strBuf = new StringBuffer();

			// A missing permission throws. The catch block then marks the job with status -1.
			boolean hasRepoPermission = hasRepoPermission(job.getUserId(), importConfigId, bView, strBuf, bsession);

			if (!hasRepoPermission)
			{
				writeLog(logFileWriter, new StringBuilder("No Permission to syncIn to repository: ").append(strBuf.toString()).toString());

				Buser jobUser = AdminFacade.getInstance().getUser(job.getUserId(), false, bsession);
				Object[] vargs = { jobUser.getLogin(), strBuf.toString() };
				throw new CatalogException("jobs.facade", "jobs.facade.error.NoPermission", vargs, bsession);
			}

			// determine whether we should run based on the job user or the SYNC_IN_SCV
			long userScv = AdminFacade.getNewInstance().getUserSecurityContextValue(job.getUserId(), conn);

			// A positive import SCV overrides the user's SCV, and zero or below keeps the user's.
			// For example, user 5 with import 0 uses 5, and import 12 uses 12. The value is stored
			// on bsession, so it applies to every later call that uses the session.
			long scvToUse = userScv;
			long importScv = importOptions.getSecurityContextValue();
			if (importScv > 0)
			{
				scvToUse = importScv;
			}

			bsession.setSecurityContextValue(new Long(scvToUse));

			boolean isOk = checkForTemporaryDefinition(importConfigId, bsession);

			// A temporary template syncs nothing. Because abortFlag and batchStarted stay false,
			// the history is still marked COMPLETED below.
			if (!isOk)
			{
				writeLog(logFileWriter, " This is a temporary importTemplate - not to be used for syncIn.\n");
			}
			else if(importOptions.getIsDeduplicationImport()) {
				getLogger().log(Level.INFO, "Deduplication Process Import ");
				batchStarted = syncDeduplicationResult(bsession,session,job,syncInHistoryVO,importOptions,logFileWriter,errorFileWriter,fullLogFileName);
			}
			else if (importConfigId != null)
			{ // importConfigId == null will work with the old method of
				// doing syncIN in this method
				getLogger().log(Level.INFO, "importConfig ID not null ");
				batchStarted = syncImportConfig(bsession, session, job, syncInHistoryVO, importConfigId, effectiveDate, importOptions, taxNodeValue, jobXmlObj == null ? null : jobXmlObj.getFileName(),
						logFileWriter, errorFileWriter, fullLogFileName);
			}
			else
			{
				getLogger().log(Level.INFO, "importConfig ID is null ");
				if (bView == null)
				{
					writeLog(logFileWriter, new StringBuilder("Invalid view ID: ").append(viewId).toString());
					Object[] vargs = {};
					throw new CatalogException("jobs.facade", "jobs.facade.error.invalidViewId", vargs, bsession);
				}

				// PLT data is recreated in its own committed transaction before staging starts.
				if (importOptions.getShouldRecreatePlt())
				{
					trx = session.beginTransaction();
					recreatePltTableData(importOptions.getLinkRelSync(), bView, bsession, conn);
					DataAccessHelper.commitHibernateTrx(trx);
				}

				String repName = bView.getBmasterRepository().getName();
				writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Begin SyncIn for view: " + bView.getName() + " (ViewId: " + bView.getViewId().intValue() + ") (repository: " + repName + ")");

				boolean itemSyncRequired = false;
				if (bView.getItemSyncRequiredInd() != null && bView.getItemSyncRequiredInd().intValue() == 1)
				{
					itemSyncRequired = true;
				}

				String tName = "b_master_repository_item";
				int repId = bView.getBmasterRepository().getMasterRepositoryId().intValue();

				// set up some info for the repository and view we'll be dealing with
				SyncInViewInfo sivi = setupSyncInViewInfo(bView.getBmasterRepository(), bView, importOptions, bsession, session, conn);

				// The current item count chooses the path below. With zero items, or a forced
				// first-time sync, the batch first-time load can run.
				numberOfItems = getTableCount(tName, new StringBuilder(" where repository_id = ").append(repId).toString(), conn);

				if (skipPLTLoad.equalsIgnoreCase("NO"))
				{
					if (jdbcWhereClause != null)
					{
						bView.setWhereClause(jdbcWhereClause);
					}

					// The history is saved, then evicted, so the session holds no copy while
					// syncViewData runs. It is reloaded afterwards so later steps use the stored
					// row.
					trx = session.beginTransaction();
					session.saveOrUpdate(syncInHistoryVO);
					DataAccessHelper.commitHibernateTrx(trx);
					session.evict(syncInHistoryVO);

					syncViewData(importOptions.getLinkRelSync(), tName, repId, bView, bsession, job.getJobId(), logFileWriter, conn, importFileName, importOptions, sivi);

					syncInHistoryVO = HistoryFacade.getInstance().getJobHistory(job.getJobId(), bsession);
				}

				int numOfImportErrors = 0;
				boolean shouldProceed = true;

				// Only proceed option 2 stops on errors. With it, any error line in the error file
				// skips the whole load. Other values always proceed.
				if (importOptions.getShouldProceedOption() == 2)
				{
					numOfImportErrors = createErrorCount(job, conn); // returns number of error lines in the error file
					if (numOfImportErrors > 0)
					{
						shouldProceed = false;
					}
				}

				if (shouldProceed)
				{
					// Abort is checked once before loading starts and again after each load path
					// returns.
					abortFlag = checkAbortStatus(job.getJobId());
					if (abortFlag)
					{
						writeLog(logFileWriter, Calendar.getInstance().getTime() + ": ABORT SyncIn!!");
					}
					else
					{
						if (bView.getBmasterRepository() != null)
						{
							// FOR first time import, where you are importing
							// all the master items, we will try to import
							// in a batch.

							if (!importOptions.getIsSavedSetOnly() && itemSyncRequired)
							{
								writeLog(logFileWriter, "View mapping has changed since last syncIn - will sync all items.");
								closeLog(logFileWriter);
								batchStarted = syncToMapping(bView.getBmasterRepository(), bView, job, bsession, fullLogFileName, syncInHistoryVO);
								abortFlag = checkAbortStatus(job.getJobId());

								// reset item sync required ind.
								bView.setItemSyncRequiredInd(new Long(0));

								trx = session.beginTransaction();
								session.saveOrUpdate(bView);
								DataAccessHelper.commitHibernateTrx(trx);
							}
							else if (!(DataAccessHelper.isPostgreSQL) && (numberOfItems <= 0 || importOptions.getShouldForceFirstTimeSyncIn()) && importOptions.getLinkRelSync() == null)
							{// the linkrelsync can't use the batch feeds
								boolean doSnapshotAfterward = true;
								// The snapshot runs only when the repository was empty. A forced
								// first-time sync over existing items skips it.
								if (numberOfItems > 0)
								{
									doSnapshotAfterward = false;
								}

								// Only SQL Server sets the batch indicator and commits here. On
								// other databases the save stays in the transaction begun next
								// while firstTimeSyncIn runs.
								job.setStatus(new Long(100));
								if (DataAccessHelper.isSQLServer)
								{
									job.setBatchInd(new Long(1));
								}
								trx = session.beginTransaction();
								session.saveOrUpdate(job);

								if (DataAccessHelper.isSQLServer)
								{
									DataAccessHelper.commitHibernateTrx(trx);
								}

								boolean batchInitiated = false;
								String addXmlData = "";

								// first time sync
								SyncInStatusObject siso = firstTimeSyncIn(bView.getBmasterRepository(), bView, job.getJobId(), bsession, logFileWriter, fullLogFileName, syncInHistoryVO, syncInMediaInd, syncInMediaFilename, importOptions, syncInLinkFilename, batchInitiated, addXmlData, taxNodeValue, doSnapshotAfterward);
								abortFlag = siso.getAbortFlag();
								batchStarted = siso.getBatchStarted();
								addXmlData = siso.getAdditionalXmlData();

								// Status 99 and batch indicator 1 are written only when a batch
								// started and the run was not aborted. The XML returned by
								// firstTimeSyncIn replaces the job's additional data.
								if (!abortFlag && batchStarted)
								{

									trx = session.beginTransaction();

									// switch the status and batch indicator
									// on the job
									job.setStatus(new Long(99));
									job.setBatchInd(new Long(1));
									job.setAdditionalXmlData(addXmlData);
									session.saveOrUpdate(job);

									DataAccessHelper.commitHibernateTrx(trx);

								}

							}
							else
							{
								// close off the log file
								closeLog(logFileWriter);

								// SECOND TIME SYNC IN
								if (importOptions.getShouldValidateAfterSyncIn())
								{
									// set a flag on the job to show that a
									// validation has taken place.
									syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_VALIDATION", "yes", null, null, bsession));
									trx = session.beginTransaction();
									session.saveOrUpdate(syncInHistoryVO);

									DataAccessHelper.commitHibernateTrx(trx);
								}

								if (!importOptions.getIsSavedSetOnly() && importOptions.getLinkRelSync() != null)
								{
									// set the job indicating this is link
									// population.
									syncInHistoryVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_LINK_POPULATION", "yes", "SYNC_IN_LINK_FILENAME", syncInLinkFilename, bsession));
									trx = session.beginTransaction();
									session.saveOrUpdate(syncInHistoryVO);

									DataAccessHelper.commitHibernateTrx(trx);

								}

								// this will do the actual insertions and
								// updates
								batchStarted = secondTimeSyncIn(bView.getBmasterRepository(), bView, job, bsession, fullLogFileName, syncInHistoryVO, syncInMediaInd, syncInMediaFilename, importOptions, syncInLinkFilename, taxNodeValue, sivi);

								// reopen the log file when no batch was started
								if (!batchStarted)
								{
									// The log was closed before secondTimeSyncIn. It is reopened
									// only when the work finished inline. Otherwise it stays
									// closed, and the summary step below opens a fresh writer.
									logFileWriter = createLogWriter(fullLogFileName, bsession);
								}

								if (batchStarted)
								{
									trx = session.beginTransaction();

									job.setStatus(new Long(99));
									session.saveOrUpdate(job);
									DataAccessHelper.commitHibernateTrx(trx);
								}

								abortFlag = checkAbortStatus(job.getJobId());
							}
						}

						// only clean if no batch was started
						if (!batchStarted)
						{
							writeLog(logFileWriter, "...set itemActionStatus value for changed items");

							// Record state is reset only when the view's repository and its id are
							// both present.
							if (bView.getBmasterRepository() != null && bView.getBmasterRepository().getMasterRepositoryId() != null)
							{
								Long repositoryId = bView.getBmasterRepository().getMasterRepositoryId();

								RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
								repositoryDataFacade.setRecordStateAfterSyncIn(repositoryId, bsession);
							}

							cleanPltTableData(importOptions.getLinkRelSync(), bView, bsession);
						}
					}
				}
			}

			// COMPLETED is written only when the run was neither aborted nor handed to a batch. In
			// those cases the history status is left as it is.
			if (!abortFlag)
			{

				if (!batchStarted)
				{
					trx = session.beginTransaction();
					syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
					session.saveOrUpdate(syncInHistoryVO);
					DataAccessHelper.commitHibernateTrx(trx);
				}
			}

			if (!batchStarted)
			{
				getLogger().log(Level.INFO, "No batch started.");
				// We don't want to retain the hibernate session object for the
				// BJob because it has info that has changed on the object in the
				// database.
				Long thisJobId = job.getJobId();

				// Since we've changed the status of the job in the database,
				// there are two versions of the job out there. A session flush
				// is necessary to get the updated info in the database. The
				// evict removes the old copy of the job that we don't want to
				// use.
				// A reload gets the final updated job
				session.evict(job);
				session.flush();
				job = getJob(thisJobId, bsession);

				if (job.getStatus() != null && job.getStatus().intValue() != 1)
				{ // ie: 99 if validation step was done

					trx = session.beginTransaction();
					job.setStatus(new Long(1L)); // set back to 1 so
					// job
					// will run again
					// next time
					job.setBatchInd(new Long(0));
					// Clearing the next execution time together with status 1 and batch indicator
					// 0 returns the job to its idle state.
					job.setNextExecutionTime(null);

					session.saveOrUpdate(job);
					DataAccessHelper.commitHibernateTrx(trx);
				}

				if (importOptions.getShouldProduceExportOfErrors())
				{
					// The writer created earlier is replaced by the one kept by SyncInJobSetting
					// for this job id.
					errorFileWriter = SyncInJobSetting.getInstance().getErrorFileWriter(job.getJobId());
					createErrorExport(importOptions, syncInHistoryVO.getBjob(), errorFileWriter, conn, session, bsession);
				}

				// For importConfig type 1 (working import configs) - delete
				// the working importConfig after the job is all done
				if (importConfigId != null)
				{
					BimportConfig ic = null;
					try
					{
						ic = icFacade.getImportConfig(importConfigId, bsession);
					}
					catch (Exception e)
					{
						// no temporary import config file - do nothing
					}
					if (ic != null && ic.getTypeCode() != null)
					{
						// On success only type 1 configs are deleted. On failure, types 1 and 7
						// are both deleted.
						if ((ic.getTypeCode().intValue() == 1))
						{
							icFacade.deleteImportConfig(importConfigId, bsession);
						}
					}
				}

				int numIns = syncInHistoryVO.getNumInserts().intValue();
				int numUps = syncInHistoryVO.getNumUpdates().intValue();
				int numDel = syncInHistoryVO.getNumDeletes().intValue();
				int status = syncInHistoryVO.getStatus().intValue();

				// Any status other than ERROR, ABORTED or COMPLETED prints as an empty string in
				// the summary.
				String statusStr = "";

				if (status == EPIMConstants.SYNC_JOB_ERROR.intValue())
				{
					statusStr = "ERROR";
				}
				else if (status == EPIMConstants.SYNC_JOB_ABORTED.intValue())
				{
					statusStr = "ABORTED";
				}
				else if (status == EPIMConstants.SYNC_JOB_COMPLETED.intValue())
				{
					statusStr = "COMPLETED";
				}

				// create a new log file because we may have completed a first batch from a syncIn, in which case
				// we are trying to write to a file that has already been copied.
				logFileWriter = createLogWriter(fullLogFileName, bsession);

				writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: Inserts: " + numIns + " Updates: " + numUps + " Deletes: " + numDel + " Status: " + statusStr);
				writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");

				logFileWriter.close();
			}

			getLogger().log(Level.INFO, "Exit");
		}
		catch (Exception e)
		{
			// The exception that reaches here is always rethrown at the end of this block. Each
			// cleanup step below is guarded so that it cannot replace it.
			if (importConfigId != null)
			{

				BimportConfig ic = null;
				try
				{
					ic = icFacade.getImportConfig(importConfigId, bsession);
				}
				catch (Exception e2)
				{
					// no temporary import config file - do nothing
				}
				if (ic != null && ic.getTypeCode() != null)
				{
					if (ic.getTypeCode().intValue() == 1 || ic.getTypeCode().intValue() == 7)
					{
						icFacade.deleteImportConfig(importConfigId, bsession);
					}
				}
			}

			try
			{
				if (syncInHistoryVO != null && chSession.getSession() != null)
				{
					trx = chSession.getSession().beginTransaction();

					syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					chSession.getSession().saveOrUpdate(job);
					DataAccessHelper.commitHibernateTrx(trx);

					HistoryFacade.getInstance().storeJobHistory(syncInHistoryVO, bsession);
				}
			}
			catch (Exception e1)
			{
				getLogger().log(Level.SEVERE, new StringBuilder("setting job status to error EXCEPTION: ").append(e instanceof CatalogException ? ((CatalogException) e).getNestedMessages() : e.getMessage()).toString());
			}

			try
			{
				// Status -1 marks the job as failed. A failure to store it is ignored so the
				// original exception still propagates.
				job.setStatus(new Long(-1L));
				storeJob(job, bsession);
			}
			catch (Exception e2)
			{
			}

			if (e instanceof CatalogException)
			{
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(((CatalogException) e).getNestedMessages()).toString());
				writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
			}
			else
			{
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				writeLog(logFileWriter, e.getMessage());
			}

			String vname = "";
			if (bView != null)
			{
				vname = bView.getName();
			}

			Object[] vargs = { vname };
			// The view name is empty when the failure came before a view was loaded, or on the
			// import-config path.
			throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn", vargs, e, bsession);
		}
		finally
		{
			// Connection and session are closed only when this call opened them. Close errors are
			// ignored.
			try
			{
				if (null != customConnection)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{ /* do nothing */
			}

			try
			{
				if (null != chSession)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{ /* do nothing */
			}

			// A log-close failure is rethrown. Because it is thrown from finally, it replaces any
			// exception already propagating from the catch block.
			try
			{
				if (logFileWriter != null)
				{
					closeLog(logFileWriter);
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				String vname = "";
				if (bView != null)
				{
					vname = bView.getName();
				}

				Object[] vargs = { vname };
				throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn", vargs, e, bsession);
			}
		}

		return abortFlag;
	}

}
