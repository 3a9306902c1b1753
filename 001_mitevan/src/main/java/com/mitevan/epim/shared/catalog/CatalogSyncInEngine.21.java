package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class CatalogSyncInEngine {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
	protected BjobHistory syncInHistoryVO;
	protected Bsession bsession;
	protected PrintWriter logFileWriter = null;
	private SessionFactory factory;

	public boolean syncInFinalizeMultiThread(Long jobId, BjobHistory theSyncInHistoryVO) throws CatalogException {
		logger.log(Level.INFO, "Enter jobId = " + jobId);
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		Transaction trx = null;
		boolean batchStarted = false;
		boolean multipleRepoImportDone = false;
		try {
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			syncInHistoryVO = theSyncInHistoryVO;
			logFileWriter = SyncInJobSetting.getInstance().getLogFileWriter(jobId);
			Boolean inError = SyncInJobSetting.getInstance().isInError(jobId);
			ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);
			// If the history record lacks an id or a status, all status handling is skipped, but
			// the commit and the cleanup below still run.
			if ((this.syncInHistoryVO != null) && (this.syncInHistoryVO.getJobHistoryId() != null) && (this.syncInHistoryVO != null) && (this.syncInHistoryVO.getStatus() != null)) {
				Long status = this.syncInHistoryVO.getStatus();
				// A null inError flag counts as an error, because it falls through to the else
				// branch below.
				if ((inError != null) && (!inError.booleanValue())) {
					if ((status == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT) || (status == EPIMConstants.SYNC_JOB_ABORTED)) {
						writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.aborted", bsession));
						this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
					} else if ((status == EPIMConstants.SYNC_JOB_ERROR) || (status == EPIMConstants.SYNC_JOB_QUEUE)) {
						writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession) + " SYNC_JOB_ERROR or SYNC_JOB_QUEUE status");
						this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					} else if ((status == EPIMConstants.SYNC_JOB_COMPLETED) || (status == EPIMConstants.SYNC_JOB_RUNNING) || (status == EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING)) {
						// A null import config id means a single-repository import, which goes
						// straight to completion. Otherwise the next config detail is synced in
						// batches.
						Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
						if (importConfigId != null) {
							BimportConfig iConfig = icFacade.getImportConfig(importConfigId, bsession);
							Date effectiveDate = null;
							String taxNodeValue = SyncInJobSetting.getInstance().getTaxNodeValue(jobId);
							HashMap<Long, TableColumnInfo> icUpdatesTableMap = SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(jobId);
							OrderedHashMap<String, String> attrNamesMap = SyncInJobSetting.getInstance().getAttrNamesMap(jobId);
							HashMap<Long, String> autoGenColNameMap = SyncInJobSetting.getInstance().getAutoSeqColNameMap(jobId);
							HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = null;
							Long importConfigDetailId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
							BimportConfigDetail icd = null;
							// Saved-set-only imports use the first detail with mapped columns. If
							// no detail has columns, anIcd is null and the next line throws.
							if (importOpts.getIsSavedSetOnly().booleanValue()) {
								BimportConfigDetail anIcd = findAlternateRepoIcd(iConfig);
								// tci is null when the updates map has no entry for this detail.
								// It is passed on as is.
								TableColumnInfo tci = icUpdatesTableMap.get(anIcd.getImportConfigDetailId());
								syncImportConfigSavedSetOnlyCompletion(iConfig, jobId, importOpts, theSyncInHistoryVO, tci, conn, session, bsession);
							} else {
								HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
								icd = getNextImportConfigDetailToProcess(importConfigDetailId, icdOrderMap);
								if (icd != null) {
									// The history is saved as IMPORT_CONFIG_RUNNING before batches
									// start, so the record shows this state while batches run.
									trx = session.beginTransaction();
									this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING);
									session.saveOrUpdate(this.syncInHistoryVO);
									DataAccessHelper.commitHibernateTrx(trx);
									Bjob thisJob = jobsFacade.getJob(this.syncInHistoryVO.getBjob().getJobId(), bsession);
									thisJob.setStatus(new Long(99L));
									thisJob.setBatchInd(new Long(1L));
									jobsFacade.storeJob(thisJob, bsession);
									DataAccessHelper.commitHibernateTrx(trx);
									String msg = theSyncInHistoryVO.getMessageId();
									writeLog(Calendar.getInstance().getTime() + ": " + msg + ": " + env.getMessageByLocale("catalog.syncIn.success", bsession));
									writeLog(Calendar.getInstance().getTime() + ": " + MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.processed", bsession), String.valueOf(this.syncInHistoryVO.getProcessingCount())) + "\n");
									writeLog(Calendar.getInstance().getTime() + ": " + "Begin SyncIn batches for: " + icd.getBmasterRepository().getName());
								}
								// This call is reached even when icd is null.
								int batchCount = syncImportConfigDetail(iConfig, icd, jobId, icUpdatesTableMap, importOpts, effectiveDate, taxNodeValue, theSyncInHistoryVO, attrNamesMap, autoGenColNameMap, joinColAutoSeqMap, conn, session, bsession);
								// Any batch started here means later work continues outside this
								// call. The completion, cleanup and log close below are then
								// skipped.
								if (batchCount > 0) {
									batchStarted = true;
								}
								conn.commit();
							}
						}
						// No batch was started, so nothing of this job is still pending and it is
						// marked completed.
						if (!batchStarted) {
							writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.success", bsession));
							this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
						}
					}
				} else {
					writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession) + " SYNC_JOB_ERROR");
					this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					// On error the history status is saved first, then the job is stored with
					// status -1 and no next execution time.
					updateSyncInHistoryStatus(session);
					Bjob job = jobsFacade.getJob(this.syncInHistoryVO.getBjob().getJobId(), bsession);
					job.setStatus(new Long(-1L));
					job.setNextExecutionTime(null);
					jobsFacade.storeJob(job, bsession);
				}
				if (!batchStarted) {
					writeLog(Calendar.getInstance().getTime() + ": " + MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.processed", bsession), String.valueOf(this.syncInHistoryVO.getProcessingCount())));
				}
			}
			// Commits whatever the branches above wrote on the JDBC connection.
			conn.commit();
			boolean doTest = false;
			if (doTest) {
				throw new Exception("deadlock");
			}
			// The error export, deletes, temp-file and saved-set cleanup below run only once no
			// batch is pending.
			if (!batchStarted) {
				if (importOpts.getShouldProduceExportOfErrors()) {
					PrintWriter errorFileWriter = SyncInJobSetting.getInstance().getErrorFileWriter(jobId);
					createErrorExport(importOpts, this.syncInHistoryVO.getBjob(), errorFileWriter, conn, session);
				}
				boolean canDelete = SyncInJobSetting.getInstance().getCanDelete(jobId);
				if (canDelete) {
					writeLog("\n" + Calendar.getInstance().getTime() + ": " + "Begin Process Items to be Deleted.");
					processDeletes(jobId, conn, bsession, session, logFileWriter);
				}
				ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
				if (importOptions.getShouldProduceSavedSetOfRemovedItems()) {
					Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
					// Multi-repository imports only log that the removed-items saved set is
					// unsupported. Single-repository imports produce it.
					if (importConfigId != null) {
						writeLog(env.getMessageByLocale(" ** Cannot produce SavedSet of Removed Items for multi-repo import at this time.", bsession));
					} else {
						produceSavedSetOfRemovedItems(this.syncInHistoryVO.getBjob(), importOptions.getRemovedItemsSavedSetName(), bsession);
					}
				}
				if (importOptions.getShouldDeleteCustomFile().booleanValue()) {
					FileUtility.deleteFile(importOptions.getImportFileName());
				}
				if ((importOptions.getIsSavedSetOnly()) && (importOptions.getTempSavedSetId() != null)) {
					savedSetFacade.deleteSavedSet(importOptions.getTempSavedSetId(), bsession);
					try {
						// Failures are ignored, including a missing table or a null saved set id,
						// so cleanup goes on.
						DataAccessHelper.dropTable("UPDATES_SAVEDSET_" + importOptions.getSavedSetId().intValue());
					} catch (Exception e) {}
				}
				Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
				if (importConfigId != null) {
					Long fileDefId = null;
					boolean doCleanup = SyncInJobSetting.getInstance().getCleanupTempTables(jobId);
					if (doCleanup) {
						dropImportConfigTables(jobId, conn, bsession);
					}
					// Validation population jobs keep their import config and file definition.
					if (!jobsFacade.isSpecialPopulationJob(this.syncInHistoryVO.getBjob(), "_VALIDATION")) {
						BimportConfig ic = icFacade.getImportConfig(importConfigId, bsession);
						if ((ic != null) && (ic.getBfileDefinition() != null)) {
							fileDefId = ic.getBfileDefinition().getFileDefinitionId();
						}
						// Only type codes 1 and 7 have their import config deleted. The file
						// definition is deleted as well when one is attached.
						if ((ic != null) && (ic.getTypeCode() != null) && ((ic.getTypeCode().intValue() == 1) || (ic.getTypeCode().intValue() == 7))) {
							icFacade.deleteImportConfig(importConfigId, bsession);
							if (fileDefId != null) {
								DsnFacade.getInstance().deleteFileDefinition(fileDefId, bsession);
							}
						}
					}
				}
				finalizeSecondTimeSync(jobId);
				if (!jobsFacade.isSpecialPopulationJob(this.syncInHistoryVO.getBjob(), "_VALIDATION")) {
					writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.success", bsession));
					// COMPLETED is set only when inError is exactly false. A null or true flag
					// leaves the status as it was.
					if ((inError != null) && (!inError.booleanValue())) {
						this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
					}
					finalizeSetSummary(jobId);
				}
				// The log stays open while a batch is pending, so later batches can keep writing
				// to it.
				closeLog();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "SyncIn Job finished, but problem encountered finalizing this job: " + ex.getMessage());
			writeLog(Calendar.getInstance().getTime() + ": " + "SyncIn Job finished, but problem encountered finalizing this job: " + ex.getMessage());
			multipleRepoImportDone = true;
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.syncIn", "catalog.error.syncIn.updateSyncInHistoryStatus", vargs, ex, this.bsession);
		}
		finally
		{
			try
			{
				// The cleanup here runs on both the normal and the exception path, but only when
				// no batch is pending.
				boolean doCleanup = SyncInJobSetting.getInstance().getCleanupTempTables(jobId);
				if (!batchStarted)
				{
					// A true return means finalization ran to the end. False means a batch was
					// started and this job is not finished.
					multipleRepoImportDone = true;
					if (doCleanup)
					{
						// Each drop has its own try, so one missing table does not stop the
						// others. For jobId 42 the tables are UPDATES_42, BULK_42 and
						// SyncDelete_42.
						try
						{
							DataAccessHelper.dropTable("UPDATES_" + jobId.intValue());
						}
						catch (Exception e) {}
						try
						{
							DataAccessHelper.dropTable("BULK_" + jobId.intValue());
						}
						catch (Exception e) {}
						try
						{
							DataAccessHelper.dropTable("SyncDelete_" + jobId.intValue());
						}
						catch (Exception e) {}
						dropImportConfigTables(jobId, conn, bsession);
					}
					if (!jobsFacade.isSpecialPopulationJob(this.syncInHistoryVO.getBjob(), "_VALIDATION"))
					{
						Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
						if (importConfigId != null)
						{
							BimportConfig ic = icFacade.getImportConfig(importConfigId, bsession);
							// Here only type code 1 is deleted, and its file definition is kept.
							if ((ic != null) && (ic.getTypeCode() != null) && (ic.getTypeCode().intValue() == 1)) {
								icFacade.deleteImportConfig(importConfigId, bsession);
							}
						}
					}
					// If setup failed before the connection existed, this throws and the catch
					// below logs it.
					customConnection.getConnection().commit();
				}
			}
			catch (Exception e)
			{
				writeLog(Calendar.getInstance().getTime() + ": " + "SyncIn Job finished, but problem encountered finalizing this job: " + e.getMessage());
				logger.log(Level.SEVERE, "Problem finalizing this job: " + e.getMessage());
			}
			try
			{
				// Close failures are swallowed, so both resources are always attempted and the
				// original exception is not masked.
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e) {}
			try
			{
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e) {}
		}
		logger.log(Level.INFO, "Exit jobId=" + jobId);
		return multipleRepoImportDone;
	}

	/**
	 * For jobId 42 this returns " WHERE JOB_ID = 42". The leading space lets it be appended to a
	 * statement directly. A null jobId throws.
	 */
	private static String constructDeleteSyncInResultSQLStatement(Long jobId)throws Exception{
				String sql = " WHERE JOB_ID = " + jobId.longValue();
				return sql;
	}

	// Builds the "link<id>_ITEM_ID" column name for the first detail that has mapped columns,
	// using its own link or, failing that, a link of the previous detail pointing to its repository.
	private static String composeLinkRelForAlternateRepoTag(BimportConfig iConfig) throws Exception {
		String retVal = "";
		if (iConfig != null) {
			boolean found = false;
			// The loop stops after the first detail with mapped columns. Later details are never
			// examined.
			for (Iterator<BimportConfigDetail> iter = iConfig.getBimportConfigDetails().iterator(); (iter.hasNext()) && (!found);) {
				BimportConfigDetail icd = iter.next();
				if ((icd.getBimportConfigColumns() != null) && (icd.getBimportConfigColumns().size() > 0)) {
					found = true;
					if ((icd.getBimportConfigLinks() != null) && (icd.getBimportConfigLinks().size() > 0))
					{
						Iterator<BimportConfigLink> linkIter = icd.getBimportConfigLinks().iterator();
						// Only the first link in the set's iteration order is used.
						BimportConfigLink icl = linkIter.next();
						if (icl != null) {
							retVal = "link" + icl.getBlinkRelationship().getLinkRelationshipId().intValue() + "_ITEM_ID";
						}
						// Skips the fallback through the previous detail once the detail's own
						// link is found.
						continue;
					}
					// This assumes a previous detail exists. A null result throws on the next
					// line.
					BimportConfigDetail prevIcd = ImportConfigFacade.getNewInstance().getPreviousImportConfigDetail(iConfig, icd);
					if ((prevIcd.getBimportConfigLinks() != null) && (prevIcd.getBimportConfigLinks().size() > 0))
					{
						Iterator<BimportConfigLink> linkIter = prevIcd.getBimportConfigLinks().iterator();
						boolean foundIt = false;
						while ((linkIter.hasNext()) && (!foundIt))
						{
							BimportConfigLink thisIcl = linkIter.next();
							BlinkRelationship thisLr = thisIcl.getBlinkRelationship();
							Long thisLrParentRepoId = thisLr.getBmasterRepository().getMasterRepositoryId();
							// Matches a link whose parent repository is this detail's repository.
							// The ids are compared as ints.
							if (thisLrParentRepoId.intValue() == icd.getBmasterRepository().getMasterRepositoryId().intValue())
							{
								foundIt = true;
								retVal = "link" + thisLr.getLinkRelationshipId().intValue() + "_ITEM_ID";
							}
						}
					}
				}
			}
		}
		// The result is an empty string when iConfig is null, no detail has columns, or no link
		// matches. For link id 17 it is "link17_ITEM_ID".
		return retVal;
	}

	// Returns the first import config detail that has mapped columns, or null.
	private static BimportConfigDetail findAlternateRepoIcd(BimportConfig iConfig)
			throws Exception
	{
		BimportConfigDetail retVal = null;
		// A null iConfig yields null.
		if (iConfig != null)
		{
			boolean found = false;
			for (Iterator<BimportConfigDetail> iter = iConfig.getBimportConfigDetails().iterator(); (iter.hasNext()) && (!found);)
			{
				BimportConfigDetail icd = iter.next();
				if ((icd.getBimportConfigColumns() != null) && (icd.getBimportConfigColumns().size() > 0))
				{
					found = true;
					retVal = icd;
				}
			}
		}
		return retVal;
	}
}
