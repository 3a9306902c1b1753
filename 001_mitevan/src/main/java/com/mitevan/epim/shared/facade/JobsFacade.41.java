package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogCodeSetImportEngine;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogLinkEngine;
import com.mitevan.epim.shared.catalog.CatalogSavedSetImportEngine;
import com.mitevan.epim.shared.catalog.CatalogSnapshotEngine;
import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.catalog.util.CodeSetImportJobSetting;
import com.mitevan.epim.shared.catalog.util.SavedSetImportJobSetting;
import com.mitevan.epim.shared.catalog.util.SnapshotJobSetting;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BbatchState;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade that records batch and item states in B_BATCH_STATE and B_BATCH_ITEM_STATE. It also
 * finalizes each kind of batch job and removes its job settings.
 */
public class JobsFacade extends BaseFacade
{

	/**
	 * 
	 * @param bBatchState
	 * @param bsession
	 * @throws CatalogException
	 */
	public BbatchState storeBatchState(final BbatchState bBatchState,
			final Bsession bsession) throws CatalogException {
		CustomDbConnection customConnection = null;
		PreparedStatement prepSt = null;
		this.getLogger().log(Level.INFO, "Enter");

		// A null batch state returns null without opening a connection.
		if (bBatchState == null) {
			return null;
		}

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// SQL Server and PostgreSQL generate the row ID themselves;
			// other databases take it from the sequence.
			if (DataAccessHelper.isSQLServer
					|| DataAccessHelper.isPostgreSQL) {
				prepSt = conn
						.prepareStatement("INSERT INTO B_BATCH_STATE (JOB_ID, BATCH_ID, STATUS) "
								+ "VALUES (?,?,?)");
			} else {
				prepSt = conn
						.prepareStatement("INSERT INTO B_BATCH_STATE (BATCH_STATE_ID, JOB_ID, BATCH_ID, STATUS) "
								+ "VALUES (hibernate_sequence.nextval,?,?,?)");
			}

			// A null job id, batch id or status fails on unboxing here. The catch turns that into
			// a CatalogException.
			prepSt.setLong(1, bBatchState.getJobId());
			prepSt.setLong(2, bBatchState.getBatchId());
			prepSt.setLong(3, bBatchState.getStatus());

			prepSt.execute();
			conn.commit();
		} catch (Exception e) {
			// The error message arguments carry both ids only when both are present; otherwise
			// they are empty.
			if (bBatchState.getJobId() != null
					&& bBatchState.getBatchId() != null) {
				Object[] vargs = {bBatchState.getJobId().toString(),
						bBatchState.getBatchId().toString() };
				throw new CatalogException("jobs.facade",
						"jobs.facade.error.storeBtachState", vargs, e, bsession);
			} else {
				Object[] varg = new Object[0];
				throw new CatalogException("jobs.facade",
						"jobs.facade.error.storeBtachState", varg, e, bsession);
			}
		} finally {
			if (prepSt != null) {
				try {
					prepSt.close();
				} catch (Exception e) {
					; // discard
				}
			}

			// Close failures are discarded so they cannot replace the exception thrown from the
			// catch.
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
				; // discard
			}
		}
		return bBatchState;
	}

	/**
	 * 
	 * @param jobId
	 * @param batchId
	 * @param status
	 * @param bsession
	 * @throws CatalogException
	 */
	public void updateBatchStateStatus(Long jobId, Long batchId, Long status,
			Bsession bsession) throws CatalogException {

		Connection conn = null;
		// Delegates with a null connection. The overload opens its own through CustomDbConnection.
		updateBatchStateStatus(conn, jobId, batchId, status, bsession);
	}
	
	public void updateBatchStateStatus(Connection thisConn, Long jobId, Long batchId, Long status,
			Bsession bsession) throws CatalogException {
		CustomDbConnection customConnection = null;
		PreparedStatement prepSt = null;

		this.getLogger().log(Level.INFO,
				"Enter - jobId: " + jobId + ", batchId: " + batchId);
		// With any of the three values null, nothing is updated and no error is raised.
		if (jobId == null || batchId == null || status == null) {
			return;
		}
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			prepSt = conn.prepareStatement("update b_batch_state set status = ? where job_id = ? and batch_id = ?");
			prepSt.setLong(1, status.longValue());
			prepSt.setLong(2, jobId.longValue());
			prepSt.setLong(3, batchId.longValue());

			prepSt.execute();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			this.getLogger().severe(e);
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage(), e);
			Object[] vargs = {jobId, batchId};
			throw new CatalogException("jobs.facade",
					"jobs.facade.error.updateBtachState", vargs, e, bsession);
		} finally {
			if (prepSt != null) {
				try {
					prepSt.close();
				} catch (Exception e) {
					; // discard
				}
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
				; // discard
			}
		}

		this.getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * 
	 * @param jobId
	 * @param batchId
	 * @param itemId
	 * @param status
	 * @param bsession
	 * @throws CatalogException
	 */
	public void addBatchItemStatus(Long jobId, Long batchId, Long itemId,
			Long status, Bsession bsession) throws CatalogException {
		CustomDbConnection customConnection = null;
		PreparedStatement prepSt = null;

		this.getLogger().log(Level.INFO,
				"Enter - jobId: " + jobId + ", batchId: " + batchId);
		// A null job id, batch id or status skips the insert silently. A null item id fails on
		// unboxing and surfaces as a CatalogException.
		if (jobId == null || batchId == null || status == null) {
			return;
		}
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// SQL Server and PostgreSQL generate the row ID themselves;
			// other databases take it from the sequence.
			if (DataAccessHelper.isSQLServer
					|| DataAccessHelper.isPostgreSQL) {
				prepSt = conn
						.prepareStatement("INSERT INTO B_BATCH_ITEM_STATE (JOB_ID, BATCH_ID, ITEM_ID, STATUS) "
								+ "VALUES (?,?,?,?)");
			} else {
				prepSt = conn
						.prepareStatement("INSERT INTO B_BATCH_ITEM_STATE (BATCH_ITEM_STATE_ID, JOB_ID, BATCH_ID, ITEM_ID, STATUS) "
								+ "VALUES (hibernate_sequence.nextval,?,?,?,?)");
			}

			prepSt.setLong(1, jobId.longValue());
			prepSt.setLong(2, batchId.longValue());
			prepSt.setLong(3, itemId.longValue());
			prepSt.setLong(4, status.longValue());

			prepSt.execute();
			conn.commit();
			prepSt.close();
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			Object[] vargs = {jobId, batchId};
			throw new CatalogException("jobs.facade",
					"jobs.facade.error.updateBtachState", vargs, e, bsession);
		} finally {
			if (prepSt != null) {
				try {
					prepSt.close();
				} catch (Exception e) {
					; // discard
				}
			}

			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
				; // discard
			}
		}

		this.getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * 
	 * @param job
	 * @param jobStatus
	 * @param validationHistory
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public boolean finalizeValidationBatchJob(Bjob job, int jobStatus,
			BjobHistory validationHistory, Bsession bsession)
			throws CatalogException {
		long endTime = Calendar.getInstance().getTimeInMillis();
		long startTime = validationHistory.getJobDate().getTime();
		this.getLogger().log(Level.INFO,
				"Validation Job completed processing "
						+ validationHistory.getTotalItems() + " in "
						+ String.valueOf(endTime - startTime) + " ms.");
		boolean multipleRepoImportDone = false;
		Long finalStatus = validationHistory.getStatus();
		// The jobStatus codes map as 1 to completed, 2 to aborted, -1 or -2 to error, and any
		// other value to completed.
		if (jobStatus == 1) {
			Long errors = Long.valueOf(0L);
			if (validationHistory.getNumItemErrors() != null) {
				errors = validationHistory.getNumItemErrors();
			}

			// The job status is completed regardless of item errors.
			finalStatus = EPIMConstants.VALIDATION_JOB_COMPLETED;
		} else if (jobStatus == 2) {
			finalStatus = EPIMConstants.VALIDATION_JOB_ABORTED;
		} else if ((jobStatus != -1) && (jobStatus != -2)) {
			finalStatus = EPIMConstants.VALIDATION_JOB_COMPLETED;
		} else {
			finalStatus = EPIMConstants.VALIDATION_JOB_ERROR;
		}

		// Set the processingCount with the total items
		validationHistory
				.setProcessingCount(validationHistory.getTotalItems());
		this.getLogger().info("retrieve validation job settingings");

		MasterDetailObject mdObj = ValidationJobSetting.getInstance()
				.getMasterDetailObject(job.getJobId());
		// Without a profile that has a format type code, no catalog finalize runs. The method then
		// returns false and leaves the settings in place.
		if ((mdObj != null) && (mdObj.getBProfile() != null)
				&& (mdObj.getBProfile().getFormatTypeCode() != null)) {
			BaseCatalog catalog = CatalogFactory.getInstance().getCatalog(
					mdObj.getBProfile(), bsession);
			Long jobId = job.getJobId();

			try {
				// detach the job from the session before the catalog finalizes validation
				DataAccessHelper.getCurrentSession().evict(job);
				DataAccessHelper.getCurrentSession().flush();
			} catch (Exception e) {
				; // ignore
			}

			multipleRepoImportDone = catalog.validateFinalizeMultiThread(jobId,
					bsession);

			// reload the job, the finalize step may have changed it
			job = this.getJob(jobId, bsession);
		}

		this.getLogger().info("retrieve validation job settingings");
		// The status from jobStatus is written only after the catalog finalize step has run.
		validationHistory.setStatus(finalStatus);
		
		// Validation and sync-in settings are removed only when the catalog reports the
		// multiple-repository import as done. Otherwise both are kept.
		if(multipleRepoImportDone){
			ValidationJobSetting.getInstance().removeValidationJobSetting(
					job.getJobId());
			SyncInJobSetting.getInstance().removeSyncInJobSetting(
					job.getJobId());
		}
				
		return multipleRepoImportDone;
	}
	
	/**
	 * A job is a multiple-repository import exactly when an import config id is registered for it.
	 */
	private static boolean isMultipleRepoImportJob(Long jobId) {
		boolean multipleRepoImportJob = false;
		Long configId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
		if (configId != null) {
			multipleRepoImportJob = true;
		}
		
		return multipleRepoImportJob;
	}
	

	/**
	 * 
	 * @param job
	 * @param jobStatus
	 * @param siHistoryVO
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public boolean finalizeSyncInBatchJob(Bjob job, int jobStatus,
			BjobHistory siHistoryVO, Bsession bsession)
			throws CatalogException {

		long endTime = Calendar.getInstance().getTimeInMillis();
		long startTime = siHistoryVO.getJobDate().getTime();
		boolean validationRequired = false;

		this.getLogger().log(Level.INFO,
				"SyncIn Job completed processing " + siHistoryVO.getTotalItems()
						+ " in " + String.valueOf(endTime - startTime) + " ms.");
		// The jobStatus mapping is the same as for validation: 1 completed, 2 aborted, -1/-2
		// error, anything else completed.
		if (jobStatus == 1) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
		} else if (jobStatus == 2) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
		} else if ((jobStatus == -1) || (jobStatus == -2)) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
		} else {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
		}

		boolean multipleRepoImportDone = false;
		// A job counts as a multiple-repository import when SyncInJobSetting holds an import
		// config id for it. The value is read before any cleanup below.
		boolean multipleRepoImportJob = isMultipleRepoImportJob(job.getJobId());
		try {
			// check if snapshot jobs needs to be run
			boolean snapshotPopulationFinish = isSpecialPopulationJob(
					siHistoryVO.getBjob(), "_SNAPSHOT_POPULATION");

			// check if validation job needs to be run as part of import process
			validationRequired = isSpecialPopulationJob(
					siHistoryVO.getBjob(), "_VALIDATION");
			boolean validationDone = hasSpecialPopulationJobBegun(
					siHistoryVO.getBjob(), "_VALIDATION");

			// check if media population needs to be run
			boolean mediaPopulationFinish = isSpecialPopulationJob(
					siHistoryVO.getBjob(), "_MEDIA_POPULATION");

			// check if link population needs to be run
			boolean linkPopulationFinish = isSpecialPopulationJob(
					siHistoryVO.getBjob(), "_LINK_POPULATION");

			// Only one branch runs, checked in this order: snapshot, validation (only if required
			// and begun), media, link, then the plain sync-in finalize.
			if (snapshotPopulationFinish) {
				// mark the snapshot population as finished in the job data
				siHistoryVO
						.setBjob(setJobDataToFinishedSpecialPopulation(
								job.getJobId(), "_SNAPSHOT_POPULATION",
								bsession));

				CatalogSnapshotEngine siEngine = new CatalogSnapshotEngine(
						bsession);
				// The engine returns the history object, and later status updates go to that
				// returned object.
				siHistoryVO = siEngine.snapshotFinalizeMultiThread(job.getJobId(),
						siHistoryVO);

			} else // VALIDATION
			if (validationRequired && validationDone) {
				// setting to false
				validationRequired = false;
				// mark the validation as finished in the job data
				siHistoryVO.setBjob(setJobDataToFinishedSpecialPopulation(
						job.getJobId(), "_VALIDATION", bsession));

				MasterDetailObject mdObj = ValidationJobSetting.getInstance()
						.getMasterDetailObject(job.getJobId());
				if ((mdObj != null) && (mdObj.getBProfile() != null)
						&& (mdObj.getBProfile().getFormatTypeCode() != null)) {
					BaseCatalog catalog = CatalogFactory.getInstance().getCatalog(
							mdObj.getBProfile(), bsession);

					multipleRepoImportDone = catalog.validateFinalizeMultiThread(
							job.getJobId(), bsession);

					if(multipleRepoImportDone){
						try {
							ValidationJobSetting.getInstance()
									.removeValidationJobSetting(job.getJobId());
						} catch (Exception e) {
							// do nothing
						}
					}
				}
			} else if (mediaPopulationFinish) {
				// nothing to finalize for a finished media population
			} else if (linkPopulationFinish) {
				// LINK POPULATION - sometimes we only need to do link
				// population
				siHistoryVO.setBjob(setJobDataToFinishedSpecialPopulation(
						job.getJobId(), "_LINK_POPULATION", bsession));

				CatalogLinkEngine siEngine = new CatalogLinkEngine(bsession);
				siHistoryVO = siEngine.linkFinalizeMultiThread(job.getJobId(),
						siHistoryVO);
			} else {

				CatalogSyncInEngine siEngine = new CatalogSyncInEngine(bsession);

				try {
					multipleRepoImportDone = siEngine.syncInFinalizeMultiThread(
							job.getJobId(), siHistoryVO);
				} catch (Exception ex) {
					// A failed sync-in finalize still counts as done, so its settings are removed
					// and the caller sees it as finished. The rethrown exception is caught below
					// and marks the history as SYNC_JOB_ERROR.
					multipleRepoImportDone = true; // finished whether good or bad
					throw ex;
				}
			}

		} catch (CatalogException e) {
			// Errors from any branch are logged and kept in the history status, not rethrown. The
			// settings cleanup and the return value below still apply.
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage(), e);
		} catch (Exception e) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage(), e);
		}
		
		// Finished for Multiple Repos Import or for other job
		if (!validationRequired && ((multipleRepoImportJob && multipleRepoImportDone) || !multipleRepoImportJob)) {
			this.getLogger().info("remove syncIn job settingings");
			SyncInJobSetting.getInstance().removeSyncInJobSetting(job.getJobId());
		}
		
		// For multiple-repository imports the result is true only once the import has finished.
		// Every other job always returns true.
		if (multipleRepoImportJob) {
			if (multipleRepoImportDone) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * 
	 * @param job
	 * @param jobStatus
	 * @param siHistoryVO
	 * @param bsession
	 * @throws CatalogException
	 */
	public Bjob finalizeSnapshotBatchJob(Bjob job, int jobStatus,
			BjobHistory siHistoryVO, Bsession bsession)
			throws CatalogException {

		long endTime = Calendar.getInstance().getTimeInMillis();
		long startTime = siHistoryVO.getJobDate().getTime();
		this.getLogger().log(Level.INFO,
				"Snapshot Job completed processing " + siHistoryVO.getTotalItems()
						+ " in " + String.valueOf(endTime - startTime) + " ms.");
		if (jobStatus == 1) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
		} else if (jobStatus == 2) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
		} else if ((jobStatus == -1) || (jobStatus == -2)) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
		} else {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
		}

		try {
			CatalogSnapshotEngine siEngine = new CatalogSnapshotEngine(bsession);
			siHistoryVO = siEngine.snapshotFinalizeMultiThread(job.getJobId(),
					siHistoryVO);
		} catch (CatalogException e) {
			// A snapshot finalize failure uses SNAPSHOT_JOB_ERROR, while the jobStatus mapping
			// above uses the SYNC_JOB_* constants.
			siHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ERROR);
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage(), e);
		}

		this.getLogger().info("remove syncIn job settingings");
		// The snapshot setting is removed whether or not the finalize succeeded.
		SnapshotJobSetting.getInstance().removeSnapshotJobSetting(job.getJobId());
		return job;
	}

	/**
	 * 
	 * @param job
	 * @param jobStatus
	 * @param siHistoryVO
	 * @param bsession
	 * @throws CatalogException
	 */
	public Bjob finalizeSavedSetImportBatchJob(Bjob job, int jobStatus,
			BjobHistory siHistoryVO, Bsession bsession)
			throws CatalogException {

		long endTime = Calendar.getInstance().getTimeInMillis();
		long startTime = siHistoryVO.getJobDate().getTime();
		this.getLogger().log(Level.INFO,
				"SavedSetImport Job completed processing "
						+ siHistoryVO.getTotalItems() + " in "
						+ String.valueOf(endTime - startTime) + " ms.");
		if (jobStatus == 1) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
		} else if (jobStatus == 2) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
		} else if ((jobStatus == -1) || (jobStatus == -2)) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
		} else {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
		}

		try {
			CatalogSavedSetImportEngine ssiEngine = new CatalogSavedSetImportEngine(
					bsession);
			siHistoryVO = ssiEngine.savedSetImportFinalizeMultiThread(
					job.getJobId(), siHistoryVO);
		} catch (CatalogException e) {
			siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage(), e);
		}

		this.getLogger().info("remove savedSetImport job setting");
		SavedSetImportJobSetting.getInstance().removeSavedSetImportJobSetting(
				job.getJobId());
		return job;
	}

	/**
	 * 
	 * @param job
	 * @param jobStatus
	 * @param siHistoryVO
	 * @param bsession
	 * @throws CatalogException
	 */
	public Bjob finalizeCodeSetImportBatchJob(Bjob job, int jobStatus,
			BjobHistory siHistoryVO, Bsession bsession)
			throws CatalogException {

		long endTime = Calendar.getInstance().getTimeInMillis();
		long startTime = siHistoryVO.getJobDate().getTime();
		this.getLogger().log(Level.INFO,
				"CodeSetImport Job completed processing "
						+ siHistoryVO.getTotalItems() + " in "
						+ String.valueOf(endTime - startTime) + " ms.");
		if (jobStatus == 1) {
			siHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED);
		} else if (jobStatus == 2) {
			siHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ABORTED);
		} else if ((jobStatus == -1) || (jobStatus == -2)) {
			siHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ERROR);
		} else {
			siHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED);
		}

		try {
			CatalogCodeSetImportEngine ssiEngine = new CatalogCodeSetImportEngine(
					bsession);
			siHistoryVO = ssiEngine.codeSetImportFinalizeMultiThread(
					job.getJobId(), siHistoryVO);
		} catch (CatalogException e) {
			siHistoryVO.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_ERROR);
			this.getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage(), e);
		}

		this.getLogger().info("remove codeSetImport job setting");
		CodeSetImportJobSetting.getInstance().removeCodeSetImportJobSetting(
				job.getJobId());
		// Unlike the other finalizers, a code set import also deletes its batch job once the
		// setting is removed.
		this.deleteBatchJob(job.getJobId(), bsession);
		return job;
	}
	
	/**
	 * Simply checks the job.getAdditionalXmlData() and looks for the tag that
	 * is passed.  If it is there, and it is marked as 'begun', the job for
	 * that tag has begun.
	 * @param job
	 * @param specialTag
	 * @return
	 */
	public boolean hasSpecialPopulationJobBegun(Bjob job, String specialTag) {
		boolean hasBegun = false;
		try {

			String value = null;
			BmasterRepositoryItem repoItem = new BmasterRepositoryItem();			
			String additionalXmlData = job.getAdditionalXmlData();
			// Two formats are accepted. Data starting with "<Item>" is parsed as item XML, and
			// anything else, including null, goes to ObjectXmlConvertor.
			if(additionalXmlData !=null && additionalXmlData.startsWith("<Item>")){
				repoItem.setAttrData(additionalXmlData);
				ItemData itemData = new ItemData(repoItem);

				Document currentDoc = itemData.getDoc();
				List<Content> currentChildren = currentDoc.getContent();
				for (Content currentElement : currentChildren) {
					if (currentElement instanceof Element) {
						Element elem = (Element) currentElement;
						List<Element> currentAttrs = elem.getChildren();
						for (Element attr : currentAttrs) {

							// Only the children of top-level elements are searched. If the tag
							// appears more than once, the last match wins.
							if(attr.getName().equals(specialTag)){
								value = attr.getValue();
							}
						}
					}
				}				
			} else {
				JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(additionalXmlData);

				if (jobXmlObj != null) {
					// Only _SNAPSHOT_POPULATION and _VALIDATION are read from a JobXmlObj. Any
					// other tag reports not begun.
					if (specialTag.equals("_SNAPSHOT_POPULATION")) {
						value = jobXmlObj.get_SNAPSHOT_POPULATION();
					} else if (specialTag.equals("_VALIDATION")) {
						// For _VALIDATION, the data hash entry takes precedence over the dedicated
						// field. A non-String entry fails the cast and ends in the catch, so the
						// result is false.
						HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
						if (dataHash != null) {
							value = (String) dataHash.get(specialTag);
						}
						if (value == null) {
							value = jobXmlObj.get_VALIDATION();
						}
					}
				}
			}
			// Only the exact value "begun" counts. Any other value, or a missing one, means not
			// begun.
			if (value != null && value.equals("begun")) {
				hasBegun = true;
			}

		} catch (Exception e) {
			// on any failure the job counts as not begun
		}
		return hasBegun;

	}
}
