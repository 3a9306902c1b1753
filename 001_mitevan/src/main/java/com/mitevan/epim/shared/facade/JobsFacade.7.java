package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogSavedSetImportEngine;
import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade that runs import jobs. It tracks progress on the job and its history row and writes a
 * per-run log file.
 */
public class JobsFacade extends BaseFacade {
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/*
	 * Save Set Import related methods
	 * 
	 */
	/*
	 * Main routine for Saved Set Import. Runs the import for the given view and
	 * job, writing a separate log file and an error file. Returns true if the
	 * job was aborted.
	 */
	public boolean savedSetImport(Long viewId, Bjob job, BjobHistory jobHistoryVO, Bsession bsession)
			throws CatalogException {

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		Bview bView = null;
		boolean abortFlag = false;
		int numberOfItems = 0;
		boolean batchStarted = false;
		CustomDbConnection customConnection = null;
		PrintWriter logFileWriter = null, errorFileWriter = null;
		try {

			getLogger().log(Level.INFO, new StringBuilder("Enter - viewId ").append(viewId).append(" jobId: ")
					.append(job.getJobId().intValue()).toString());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			trx = session.beginTransaction();

			// This check runs after the session, connection and transaction are opened, so the
			// finally block still commits and closes them.
			if (bsession == null) {
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs,
						bsession);
			}

			// Separate log file
			String fileDateExt = composeFileDateExtension();
			String logfileName = new StringBuilder("savedSetImport").append(viewId).append("_").append(fileDateExt)
					.toString();
			// String.valueOf turns a missing "syncIn.output.path" into the text "null" as the
			// directory. For view 42 the name is "savedSetImport42_" followed by the date
			// extension.
			String fullLogFileName = new StringBuilder(String.valueOf(envMgr.getConfig("syncIn.output.path")))
					.append("/").append(logfileName).toString();
			logFileWriter = createLogWriter(fullLogFileName, bsession);

			/*
			 * 
			 * Routine to perform savedSetImport. get options
			 * record these options to the log file
			 */
			String errorFileName = null;

			// RUNNING is committed before any work starts, so it is visible while the job runs.
			// The history stores the short log name, not the full path.
			jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);
			jobHistoryVO.setLogfile(logfileName);
			try {
				session.saveOrUpdate(jobHistoryVO);
			} catch (Exception e) {
				writeLog(logFileWriter,
						new StringBuilder("Error storing SavedSetImportHistory: ").append(e.getMessage()).toString());
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.savedSetImport", vargs, e,
						bsession);
			}
			DataAccessHelper.commitHibernateTrx(trx);

			// Set to 1 while running; it is reset to 0 below only when no batch was started.
			job.setBatchInd(new Long(1l));
			updateJob(job, bsession);

			HashMap<String, Object> dataHash = null;
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
			String importFileName = null;
			ImportOptionsObj importOptions = new ImportOptionsObj();
			if (jobXmlObj != null) {
				dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
				importOptions.setWorksheet(getIntValue(jobXmlObj.getWorksheet()));
				// When a dataHash is present, its SYNC_IN_SAVED_SET_ONLY_IND value overrides this
				// XML value.
				importOptions.setIsSavedSetOnly(getBooleanValue(jobXmlObj.getSavedSetImportOnly()));

				if (dataHash != null) {
					errorFileName = (String) dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME");
					importFileName = (String) dataHash.get("SYNC_CUSTOM_FILE_NAME");
					importOptions.setImportFileName(importFileName);
					importOptions.setIsSavedSetOnly(
							getBooleanValue((String) dataHash.get("SYNC_IN_SAVED_SET_ONLY_IND")));
					importOptions.setShouldIgnoreWhiteSpace(
							getBooleanValue((String) dataHash.get("SYNC_IN_IGNORE_WHITE_SPACE")));
					// The error export is forced on whenever a dataHash is present.
					importOptions.setShouldProduceExportOfErrors(true);
					importOptions.setSavedSetName((String) dataHash.get("SAVED_SET_NAME"));
					String savedSetDescription = (String) dataHash.get("SAVED_SET_DESC");
					// The temporary name must be set before getSavedSetId below, which reads it.
					// For example, job 17 gives "TEMP_SAVED_SET_FOR_SYNCIN_17". This only happens
					// when the name is blank and validation after sync-in is on.
					if ((importOptions.getSavedSetName() == null || importOptions.getSavedSetName().trim().length() == 0)
							&& importOptions.getShouldValidateAfterSyncIn()) {
						importOptions.setSavedSetName(
								new StringBuilder("TEMP_SAVED_SET_FOR_SYNCIN_").append(job.getJobId()).toString());
					}
					importOptions.setSavedSetId(getSavedSetId(importOptions, savedSetDescription, job, bsession, session));
					importOptions.setShouldAllowAlternatePrimaryKeys(
							determineIfAlternatePKeys(job, null, bsession, session));
					importOptions.setEncodingOption((String) dataHash.get("SYNC_ENCODING"));
				}
			}

			// Derive an error filename if none given
			//
			errorFileName = fixUpFileName(errorFileName, importOptions, dataHash, job, fileDateExt, bsession);

			// Creates error file
			errorFileWriter = createLogWriter(errorFileName, bsession);
			importOptions.setErrorFileName(errorFileName);

			// Get view information
			//
			if (viewId != null) {
				// A null viewId leaves bView null, which fails at the view check below.
				bView = getView(conn, viewId, bsession, session);
			}

			try {
				// Options are recorded before the view check, so the log shows them even when the
				// view ID is invalid. Failures here never stop the import.
				recordSavedSetImportOptions(logFileWriter, bView, importOptions, job, errorFileName, importFileName,
						jobXmlObj, bsession, session);
			} catch (Exception e) {
				writeLog(logFileWriter, " ... non-fatal problem recording the syncIn options.\n");
				// Just trap and log
			}

			if (bView == null) {
				writeLog(logFileWriter, new StringBuilder("Invalid view ID: ").append(viewId).toString());
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.invalidViewId", vargs,
						bsession);
			} else {
				String repName = bView.getBmasterRepository().getName();
				writeLog(logFileWriter,
						new StringBuilder("Begin SavedSetImport for view: ").append(bView.getName())
								.append(" (ViewId: ").append(bView.getViewId().intValue()).append(") (repository: ")
								.append(repName).append(")").toString());
			}
			String tName = "b_master_repository_item";
			int repId = bView.getBmasterRepository().getMasterRepositoryId().intValue();

			SyncInViewInfo sivi = setupSyncInViewInfo(bView.getBmasterRepository(), bView, importOptions, bsession,
					session, conn);
			DsnFacade dsnFacade = DsnFacade.getNewInstance();

			// Derive Count of items
			//
			numberOfItems = getTableCount(tName, new StringBuilder(" where repository_id = ").append(repId).toString(),
					conn);

			// call to the datasource driver to populate the working update table
			//
			writeLog(logFileWriter, "...Load PLT tables with external data");
			String updatesTable = dsnFacade.syncViewDataForSavedSetImport(bView, bsession, job.getJobId(), numberOfItems,
					logFileWriter, importFileName, importOptions, sivi);

			// Abort is checked after the PLT load and again after the engine returns. The last
			// check decides the return value.
			abortFlag = checkAbortStatus(job.getJobId());
			if (abortFlag) {
				writeLog(logFileWriter, "ABORT SyncIn!!");
			} else if (bView.getBmasterRepository() != null) {
				// Set total item count from the updates table
				int totalCount = getTableCount(updatesTable, " ", conn);
				jobHistoryVO.setTotalItems(new Long(totalCount));
				CatalogSavedSetImportEngine ssiEngine = new CatalogSavedSetImportEngine(bsession);
				batchStarted = ssiEngine.savedSetImportMultiThreadJob(jobHistoryVO, errorFileWriter, updatesTable,
						sivi.getPriKeyNames(), bView.getBmasterRepository(), bView, fullLogFileName,
						importOptions.getShouldAllowAlternatePrimaryKeys(), importOptions);

				// The engine receives the log path rather than the writer. When no batch started,
				// the writer is opened again on that path before the summary below is written.
				if (!batchStarted) {
					logFileWriter = createLogWriter(fullLogFileName, bsession);
				}
				abortFlag = checkAbortStatus(job.getJobId());
			}

			// When the job is aborted, the history status is left as the engine set it.
			if (!abortFlag && !batchStarted) {
				trx = session.beginTransaction();
				jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
				session.saveOrUpdate(jobHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}

			// Only when no batch was started does this method finish the job itself. If a batch
			// started, the job keeps batchInd 1 and its status and next execution time are left
			// unchanged here.
			if (!batchStarted) {
				trx = session.beginTransaction();
				job.setStatus(new Long(1l));
				job.setBatchInd(new Long(0l));
				job.setNextExecutionTime(null);
				session.saveOrUpdate(job);
				DataAccessHelper.commitHibernateTrx(trx);

				/* Display summary information */
				int numIns = 0, numUps = 0, numDel = 0, status = 0;
				String statusStr = "";
				// These counts are unboxed, so a null count throws here and sends the job down the
				// error path.
				numIns = jobHistoryVO.getNumInserts().intValue();
				numUps = jobHistoryVO.getNumUpdates().intValue();
				numDel = jobHistoryVO.getNumDeletes().intValue();
				status = jobHistoryVO.getStatus().intValue();
				// Any other status, such as RUNNING, leaves statusStr empty.
				if (status == EPIMConstants.SYNC_JOB_ERROR.intValue()) {
					statusStr = "ERROR";
				} else if (status == EPIMConstants.SYNC_JOB_ABORTED.intValue()) {
					statusStr = "ABORTED";
				} else if (status == EPIMConstants.SYNC_JOB_COMPLETED.intValue()) {
					statusStr = "COMPLETED";
				}
				writeLog(logFileWriter, Calendar.getInstance().getTime() + ": SUMMARY INFO: " + "Inserts: " + numIns
						+ " " + "Updates: " + numUps + " " + "Deletes: " + numDel + " " + "Status: " + statusStr);
				writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");
			}

			getLogger().log(Level.INFO, "Exit");
		} catch (Exception e) {
			// Failures while recording the error are swallowed so that the original exception is
			// what gets rethrown.
			if (jobHistoryVO != null) {
				jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
				try {
					if (chSession != null) {
						chSession.getSession().saveOrUpdate(jobHistoryVO);
					}
				} catch (Exception e1) {
				}
			}
			try {
				// A status of -1 marks the job as failed.
				job.setStatus(new Long(-1l));
				storeJob(job, bsession);
			} catch (Exception e1) {
			}
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE,
						new StringBuilder("EXCEPTION: ").append(((CatalogException) e).getNestedMessages())
								.toString());
				writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
			} else {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				writeLog(logFileWriter, e.getMessage());
			}
			// The view name is empty when the view was never loaded.
			Object[] vargs = { (bView == null ? "" : bView.getName()) };
			throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn", vargs, e, bsession);
		} finally {
			try {
				// This runs on success and failure alike. An exception thrown here replaces
				// whatever exception the catch block was propagating, so the caller then sees only
				// the cleanup failure.
				if (trx != null)
					DataAccessHelper.commitHibernateTrx(trx);
				if (chSession != null)
					chSession.closeIfLocal();
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
				if (logFileWriter != null) {
					closeLog(logFileWriter);
				}
			} catch (Exception e1) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e1.getMessage()).toString());
				Object[] vargs = { (bView == null ? "" : bView.getName()) };
				throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn", vargs, e1,
						bsession);
			}
		}

		return (abortFlag);

	}

	/**
	 * Returns false at the first column flagged as an alternate primary key whose format attribute
	 * has no repository mapping with a searchable indicator above 0. importConfig must not be
	 * null, because its name is read before the null check. Configs without details or mappings
	 * pass.
	 */
	private boolean alternatePkColCheckOK(BimportConfig importConfig, Bjob job, Bsession bsession,
			PrintWriter logFileWriter) throws Exception {

		if (job != null) {
			getLogger().log(Level.INFO, new StringBuilder("Enter - importConfig ").append(importConfig.getName())
					.append(" jobId: ").append(job.getJobId().intValue()).toString());
		} else {
			getLogger().log(Level.INFO,
					new StringBuilder("Enter - importConfig ").append(importConfig.getName()).toString());
		}

		boolean ok = true;

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

		if (importConfig != null && importConfig.getBimportConfigDetails() != null) {

			Iterator<BimportConfigDetail> icdIter = importConfig.getBimportConfigDetails().iterator();
			while (icdIter.hasNext() && ok) {
				BimportConfigDetail icd = icdIter.next();
				MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(),
						bsession);
				List<BrepositoryFmtAttrMapping> rfamList = mro.getRepositoryFmtAttrMappingList();
				if (icd.getBimportConfigColumns() != null && rfamList != null) {
					Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
					while (colIter.hasNext() && ok) {
						BimportConfigColumn icc = colIter.next();
						if (icc.getAlternatePkeyInd() != null && icc.getAlternatePkeyInd().intValue() > 0) {
							// Need to verify that the following column is also marked as a snapshot
							// column
							boolean isSnapshot = false;
							Iterator<BrepositoryFmtAttrMapping> rfamIter = rfamList.iterator();
							while (rfamIter.hasNext() && !isSnapshot) {
								BrepositoryFmtAttrMapping rfam = rfamIter.next();
								// A match requires the same format attribute ID and searchableInd
								// above 0.
								if (rfam.getBformatAttr().getFormatAttrId()
										.intValue() == icc.getBformatAttr().getFormatAttrId().intValue()
										&& rfam.getSearchableInd() != null && rfam.getSearchableInd().intValue() > 0) {
									isSnapshot = true;
								}
							}
							if (isSnapshot == false) {
								ok = false;
								writeLog(logFileWriter, Calendar.getInstance().getTime() + ": ERROR: "
										+ icc.getBformatAttr().getName()
										+ " is not a snapshot column AND MUST BE in order to use Alternate Primary Key.");
								writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");
							}
						}
					}
				}
			}
		}

		if (job != null) {
			getLogger().log(Level.INFO, new StringBuilder("Exit - importConfig ").append(importConfig.getName())
					.append(" jobId: ").append(job.getJobId().intValue()).toString());
		} else {
			getLogger().log(Level.INFO,
					new StringBuilder("Exit - importConfig ").append(importConfig.getName()).toString());
		}

		return ok;
	}

	/**
	 * Unlike alternatePkColCheckOK, job must not be null here.
	 */
	private boolean joinColCheckOK(BimportConfig importConfig, Bjob job, Bsession bsession, PrintWriter logFileWriter,
			ImportOptionsObj importOptions) throws Exception {

		// Stub: no join column checks are done, always reports OK.
		//
		getLogger().log(Level.INFO, new StringBuilder("Enter - importConfig ").append(importConfig.getName())
				.append(" jobId: ").append(job.getJobId().intValue()).toString());

		boolean ok = true;
		
		getLogger().log(Level.INFO, new StringBuilder("Exit - importConfig ").append(importConfig.getName())
				.append(" jobId: ").append(job.getJobId().intValue()).toString());

		return ok;

	}

	/*
	 * Returns false when the import config for the given id has no file
	 * definition; true otherwise, including when no id is given.
	 */
	private boolean checkForTemporaryDefinition(Long importConfigId, Bsession bsession) throws Exception {
		boolean retValue = true;
		getLogger().log(Level.INFO,
				new StringBuilder("Enter - importConfigId ").append(importConfigId).toString());
		
		if (importConfigId != null) {
			ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
			BimportConfig importConfig = icFacade.getImportConfig(importConfigId, bsession);
			if (importConfig.getBfileDefinition() == null) {
				retValue = false;
			}
		}
		
			
		getLogger().log(Level.INFO, new StringBuilder("Exit - importConfigId ").append(importConfigId)
				.toString());
		return (retValue);
	}

	/*
	 * Checks whether the given class declares a postPltAction method
	 * (name compared case-insensitively).
	 */
	private static boolean determineIfPostPltCallout(Class<?> externalClass) throws Exception {
		boolean retValue = false;
		String postPltCalloutStr = "postPltAction";
		// getDeclaredMethods excludes inherited methods. Any parameter list matches.
		Method[] declaredMethods = externalClass.getDeclaredMethods();
		if (declaredMethods != null) {
			for (int i = 0; i < declaredMethods.length; i++) {
				Method method = declaredMethods[i];
				if (method.getName().equalsIgnoreCase(postPltCalloutStr)) {
					retValue = true;
					break;
				}
			}
		}

		return (retValue);
	}

	/**
	 * Result table was specified by Active Data Deduplication
	 * Use it instead of the InputView in order to SyncIn the db table back into the
	 * Catalog.
	 * 
	 * @param bsession
	 * @param session
	 * @param job
	 * @param syncInHistoryVO
	 * @param importOptions
	 * @param logFileWriter
	 * @param errorFileWriter
	 * @param fullLogFileName
	 * @return true if a batch was started
	 * @throws Exception
	 */
	private boolean syncDeduplicationResult(Bsession bsession, Session session, Bjob job, BjobHistory syncInHistoryVO,
			ImportOptionsObj importOptions, PrintWriter logFileWriter, PrintWriter errorFileWriter,
			String fullLogFileName) throws Exception {
		job.getJobId();
		Transaction trx = null;
		boolean batchStarted = false;
		
		getLogger().log(Level.INFO,
				new StringBuilder("Enter - result table name: ")
						.append(importOptions.getDeduplicationConsolidatedTableName()).append(" jobId: ")
						.append(job.getJobId().intValue()).toString());
		
		try {
			writeLog(logFileWriter,
					new StringBuilder("Begin SyncIn for DeduplicationResult: ")
							.append(importOptions.getDeduplicationConsolidatedTableName()).toString());
			// Closes the caller's writer, so the caller must not write to it after this call.
			// Setting the local to null means the engine gets a null writer plus fullLogFileName.
			closeLog(logFileWriter);
			logFileWriter = null;

			// Status 100 is saved with the job at the commit below. It changes to 99 only if the
			// engine starts a batch.
			job.setBatchInd(new Long(1l)); // Set job to batched status
			job.setStatus(new Long(100l));

			if (importOptions.getShouldValidateAfterSyncIn()) {
				// The returned job replaces the local reference, and the history is re-pointed to
				// it before saving.
				job = setJobDataToSpecialPopulation(job.getJobId(), "_VALIDATION",
						"yes", null, null, bsession);
				trx = session.beginTransaction();
				syncInHistoryVO.setBjob(job);
				session.saveOrUpdate(syncInHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}

			trx = session.beginTransaction();
			// Counters and messageId are reset and committed before the engine runs.
			syncInHistoryVO.setTotalItems(new Long(0l));
			syncInHistoryVO.setProcessingCount(new Long(0l));
			syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING);
			syncInHistoryVO.setMessageId(null);

			session.saveOrUpdate(syncInHistoryVO);
			session.saveOrUpdate(job);
			DataAccessHelper.commitHibernateTrx(trx);
			CatalogSyncInEngine syncInEngine = new CatalogSyncInEngine(bsession);
			batchStarted = syncInEngine.syncDeduplicationResult(syncInHistoryVO, job, logFileWriter, errorFileWriter,
					importOptions, bsession, session, fullLogFileName);

			if (batchStarted) {

				trx = session.beginTransaction();
				job.setStatus(new Long(99l));
				session.saveOrUpdate(job);
				DataAccessHelper.commitHibernateTrx(trx);

			}

			return batchStarted;

		} catch (Exception e) {
			throw e;
		}
	}

}
