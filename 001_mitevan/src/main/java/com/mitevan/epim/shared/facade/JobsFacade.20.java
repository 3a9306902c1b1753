package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogSnapshotEngine;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade that starts batch jobs: snapshot population and validation after a repository promote or
 * a sync-in, repository promote job definition, and linked repository saved sets for a promote.
 */
public class JobsFacade extends BaseFacade {
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Kick off a multi threaded snapshot for snapshot population
	 * 
	 * @param masterRepId
	 *            The master repository
	 * @param job
	 *            The parent job
	 * @param historyVO
	 *            The job histories
	 * @param savedSetId
	 *            The saved set to snapshot
	 * @param bsession
	 *            The user session
	 * @return true if the batch was started
	 * @throws CatalogException
	 */
	public boolean startSnapshotPopulationForRepoPromote(Long masterRepId, Bjob job, BjobHistory historyVO,
			Long savedSetId, Bsession bsession) throws CatalogException {
		boolean batchStarted = false;
		CustomHibernateSession chSession = null;
		// The job and its job id must not be null. This log call runs outside the try, so a
		// NullPointerException here is not wrapped in a CatalogException.
		getLogger()
				.log(Level.INFO,
						new StringBuilder().append("Enter - repositoryId ").append(masterRepId).append(" jobId: ")
								.append(job.getJobId().intValue()).toString());

		try {
			job.setBatchInd(new Long(1));
			job.setStatus(new Long(100));
			// The "begun" job data is copied into the job's additional XML, so the job and the
			// history carry the same data when stored together.
			historyVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_SNAPSHOT_POPULATION", "begun", null, null,
					bsession));
			historyVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT);
			job.setAdditionalXmlData(historyVO.getBjob().getAdditionalXmlData());
			storeJobAndJobHistory(job, historyVO, bsession);

			chSession = new CustomHibernateSession(factory); // Use the default
																// hibernate
																// session.
			chSession.getSession();

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			ArrayList<BrepositoryFmtAttrMapping> snapshotList = new ArrayList<BrepositoryFmtAttrMapping>();
			List<BrepositoryFmtAttrMapping> sList = repositoryFacade.getMasterRepoRelationalColumns(masterRepId,
					bsession);
			// A null or empty column list leaves snapshotList empty. The snapshot engine never
			// receives null.
			if ((sList != null) && (sList.size() > 0)) {
				snapshotList.addAll(sList);
			}
			CatalogSnapshotEngine snapshotEngine = new CatalogSnapshotEngine(bsession);

			// Post the multi threaded snapshot job
			batchStarted = snapshotEngine.snapshotMultiThreadJob(historyVO, snapshotList, historyVO.getFilename(), null,
					false, null, savedSetId);
			// Status 99 is stored whatever snapshotMultiThreadJob returned. The result reaches the
			// caller only through the return value.
			job.setStatus(new Long(99));
			storeJob(job, bsession);

		} catch (Exception e) {
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE,
						new StringBuilder().append("EXCEPTION: ").append(((CatalogException) e).getNestedMessages())
								.toString());
			} else {
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			}
			Object[] vargs = { masterRepId };
			// A CatalogException is also wrapped again. masterRepId is passed only as a message
			// argument.
			throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					// Close errors are swallowed so they cannot replace the exception already
					// being thrown from the catch block.
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger()
				.log(Level.INFO,
						new StringBuilder().append("Exit - repositoryId ").append(masterRepId).append(" jobId: ")
								.append(job.getJobId().intValue()).toString());
		return batchStarted;
	}

	/**
	 * Kick off a multi threaded snapshot for snapshot population
	 * 
	 * @param masterRepId
	 *            The master repository
	 * @param job
	 *            The parent job
	 * @param historyVO
	 *            The job histories
	 * @param bsession
	 *            The user session
	 * @return true if the batch was started
	 * @throws CatalogException
	 */
	public boolean startSnapshotPopulationForSyncIn(Long masterRepId, Bjob job, BjobHistory historyVO, Bsession bsession)
			throws CatalogException {
		boolean batchStarted = false;
		CustomHibernateSession chSession = null;
		getLogger()
				.log(Level.INFO,
						new StringBuilder().append("Enter - repositoryId ").append(masterRepId).append(" jobId: ")
								.append(job.getJobId().intValue()).toString());

		try {
			job.setBatchInd(new Long(1));
			job.setStatus(new Long(100));
			historyVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_SNAPSHOT_POPULATION", "begun", null, null,
					bsession));
			historyVO.setStatus(EPIMConstants.SYNC_JOB_SNAPSHOT_SYNC);
			job.setAdditionalXmlData(historyVO.getBjob().getAdditionalXmlData());
			storeJobAndJobHistory(job, historyVO, bsession);

			chSession = new CustomHibernateSession(factory); // Use the default
																// hibernate
																// session.
			Session session = chSession.getSession();
			Transaction trx = session.beginTransaction();

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			ArrayList<BrepositoryFmtAttrMapping> snapshotList = new ArrayList<BrepositoryFmtAttrMapping>();
			List<BrepositoryFmtAttrMapping> sList = repositoryFacade.getMasterRepoRelationalColumns(masterRepId,
					bsession);
			if ((sList != null) && (sList.size() > 0)) {
				snapshotList.addAll(sList);
			}
			CatalogSnapshotEngine snapshotEngine = new CatalogSnapshotEngine(bsession);

			// This call passes true and no saved set. The repository promote variant passes false
			// and its savedSetId.
			batchStarted = snapshotEngine.snapshotMultiThreadJob(historyVO, snapshotList, historyVO.getFilename(), null,
					true, null, null);
			job.setStatus(new Long(99));
			storeJob(job, bsession);
			// The commit runs only after the status 99 store. Any exception before this point
			// skips it.
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE,
						new StringBuilder().append("EXCEPTION: ").append(((CatalogException) e).getNestedMessages())
								.toString());
			} else {
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			}
			Object[] vargs = { masterRepId };
			throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger()
				.log(Level.INFO,
						new StringBuilder().append("Exit - repositoryId ").append(masterRepId).append(" jobId: ")
								.append(job.getJobId().intValue()).toString());
		return batchStarted;
	}

	/**
	 * Kick off a multi threaded validation after a sync-in
	 * 
	 * @param masterRepId
	 *            The master repository
	 * @param job
	 *            The parent job
	 * @param historyVO
	 *            The job histories
	 * @param thisStatus
	 *            The current sync-in status; SYNC_JOB_IMPORT_CONFIG_RUNNING
	 *            selects the import config validation status
	 * @param bsession
	 *            The user session
	 * @return true if the batch was started
	 * @throws CatalogException
	 */
	public boolean startValidationForSyncIn(Long masterRepId, Bjob job, BjobHistory historyVO, Long thisStatus,
			Bsession bsession) throws CatalogException {

		boolean batchStarted = false;
		CustomHibernateSession chSession = null;
		getLogger()
				.log(Level.INFO,
						new StringBuilder().append("Enter - repositoryId ").append(masterRepId).append(" jobId: ")
								.append(job.getJobId().intValue()).toString());

		try {

			// Import options are keyed by job id. If none are held for this job, the
			// getSavedSetName call below throws inside the try, which stores status -1 and throws
			// a CatalogException.
			ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(job.getJobId());

			/* Set the job and history objects to "begun" */
			job.setBatchInd(new Long(1));
			job.setStatus(new Long(100));
			historyVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_VALIDATION", "begun", null, null, bsession));

			/* Change the status code */
			if (thisStatus.intValue() == EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING.intValue()) {
				historyVO.setStatus(EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING);
				// The status held in SyncInJobSetting changes only in this branch. The else branch
				// updates the history object alone.
				SyncInJobSetting.getInstance().setHistoryObjStatus(job.getJobId(),
						EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING);
			} else {
				historyVO.setStatus(EPIMConstants.SYNC_JOB_VALIDATION_SYNC);
			}
			job.setAdditionalXmlData(historyVO.getBjob().getAdditionalXmlData());
			String ssNameTemp = new StringBuilder().append("TEMP_SAVED_SET_FOR_SYNCIN_").append(job.getJobId())
					.toString();
			String ssName = importOptions.getSavedSetName();
			// A null saved set name becomes the temporary name only when validation after sync-in
			// is requested. For job 42 that name is TEMP_SAVED_SET_FOR_SYNCIN_42. Otherwise the
			// name stays null.
			if (ssName == null && importOptions.getShouldValidateAfterSyncIn()) {
				ssName = ssNameTemp;
			}
			storeJobAndJobHistory(job, historyVO, bsession);

			chSession = new CustomHibernateSession(factory); // Use the default
																// hibernate
																// session.
			chSession.getSession();

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			// The repository comes from the job. masterRepId is used only in the log lines and the
			// error arguments.
			MasterDetailObject masterDetailObject = repositoryFacade
					.getMasterDetail(job.getBmasterRepository().getMasterRepositoryId(), bsession);
			CustomValidationOptions options = new CustomValidationOptions();
			options.setJobType(0);
			options.setJobOption(2);
			options.setJobRecords(5);
			options.setSavedSetName(ssName);
			options.setFromSyncIn(true);
			options.setDoDynamicAttrCheck(false);
			options.setDoCorrectionFileTypeCode(0L);
			options.setReportValidationLevel(1L);
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(masterDetailObject.getBProfile(), bsession);
			// Post the multi threaded validation job
			batchStarted = baseCatalog.validateMultiThreadJob(historyVO, options, masterDetailObject, bsession);
			// Status 99 is stored only when the batch was posted. Otherwise the stored job keeps
			// the status 100 written by storeJobAndJobHistory.
			if (batchStarted) {
				job.setStatus(new Long(99));
				storeJob(job, bsession);
			}
		} catch (Exception e) {
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE,
						new StringBuilder().append("EXCEPTION: ").append(((CatalogException) e).getNestedMessages())
								.toString());
			} else {
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			}
			try {
				// This status store is best effort. A failure here is swallowed so that the
				// original exception is the one wrapped and thrown.
				job.setStatus(new Long(-1));
				storeJob(job, bsession);
			} catch (Exception ee) {
			}
			Object[] vargs = { masterRepId };
			throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger()
				.log(Level.INFO,
						new StringBuilder().append("Exit - repositoryId ").append(masterRepId).append(" jobId: ")
								.append(job.getJobId().intValue()).toString());
		return batchStarted;
	}

	/**
	 * Looks up the repository named by repoPromoteConfigName and defines the
	 * repository promote jobs for it.
	 * 
	 * @param bsession
	 * @return the parent job id for further processing
	 * @throws Exception
	 */
	public Long defineRepoAndLinkedReposPromoteJobs(String repoPromoteConfigName, String srcRepoSavedSetName,
			String promoteItemType, String validationOption, boolean doLogFileWrite, int validateAtLevel,
			Bsession bsession) throws Exception {
		BtextSearchConfig srcRepoTextSearchConf = null;
		boolean srcSavedSetTempFlag = false;
		BmasterRepository masterRepo = null;
		try {
			// A failed lookup is only printed and leaves masterRepo null. That sends the main
			// overload to the environment configuration instead of the JSON properties.
			masterRepo = RepositoryFacade.getInstance().getMasterRepository(repoPromoteConfigName, bsession);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defineRepoAndLinkedReposPromoteJobs(repoPromoteConfigName, srcRepoTextSearchConf, srcRepoSavedSetName,
				srcSavedSetTempFlag, promoteItemType, validationOption, doLogFileWrite, validateAtLevel, bsession,
				masterRepo);
	}

	/**
	 * Looks up the repository named by srcRepoName and defines the repository
	 * promote jobs for it.
	 */
	public Long defineRepoAndLinkedRepoPromoteJobs(String repoPromoteConfigName, String srcRepoName,
			String srcRepoSavedSetName, String promoteItemType, String validationOption, boolean doLogFileWrite,
			int validateAtLevel, Bsession bsession) throws Exception {
		BtextSearchConfig srcRepoTextSearchConf = null;
		boolean srcSavedSetTempFlag = false;
		BmasterRepository masterRepo = null;
		try {
			// The lookup here is by srcRepoName. A failure still falls back to the configuration
			// keyed by repoPromoteConfigName.
			masterRepo = RepositoryFacade.getInstance().getMasterRepository(srcRepoName, bsession);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defineRepoAndLinkedReposPromoteJobs(repoPromoteConfigName, srcRepoTextSearchConf, srcRepoSavedSetName,
				srcSavedSetTempFlag, promoteItemType, validationOption, doLogFileWrite, validateAtLevel, bsession,
				masterRepo);
	}

	/**
	 * Defines a repository promote job from the source repository to its
	 * production partner repository.
	 * 
	 * Input parameters
	 * 
	 * repoPromoteConfigName = Name of the promote configuration, used to read
	 * the source repository name from the environment configuration when the
	 * repository has no JSON properties
	 * 
	 * srcRepoSavedSetName = Saved set of the source records; when empty, the
	 * saved set is flagged as temporary
	 * 
	 * promoteItemType = The item types to promote
	 * 
	 * validationOption = The validation option of the promote job
	 * 
	 * doLogFileWrite = Whether the log file will be written or not
	 * 
	 * validateAtLevel = The level to validate at
	 * 
	 * @param bsession
	 * @return the parent job id for further processing
	 * @throws Exception
	 */
	public Long defineRepoAndLinkedReposPromoteJobs(String repoPromoteConfigName,
			BtextSearchConfig srcRepoTextSearchConf, String srcRepoSavedSetName, boolean srcSavedSetTempFlag,
			String promoteItemType, String validationOption, boolean doLogFileWrite, int validateAtLevel,
			Bsession bsession, BmasterRepository masterRepo) throws Exception {
		Long returnVal = null;
		String srcRepoName = null;
		PromotionConfigObj promObj = new PromotionConfigObj();
		if (masterRepo != null && masterRepo.getJsonProperties() != null) {

			JsonPropertiesReader.readPromotionJsonProperty(masterRepo.getJsonProperties(), promObj);
			srcRepoName = promObj.getRepositoryName();
			getLogger()
					.config(new StringBuilder()
							.append("srcRepoName - from defineRepoAndLinkedReposPromoteJobs() method:- ").append(srcRepoName)
							.toString());
			promObj = null;
		} else {
			// Without JSON properties, the source name comes from the key
			// repo.promote.config.<configName>.srcRepo.name. For a config named Daily that is
			// repo.promote.config.Daily.srcRepo.name. The "" default leads to the empty source
			// name exception at the end.
			srcRepoName = envMgr.getConfig("repo.promote.config." + repoPromoteConfigName + ".srcRepo.name", "");
		}
		if (masterRepo != null && masterRepo.getJsonProperties() != null) {
			// When JSON properties exist, srcRepoName is replaced by the name of the repository
			// passed in. The repository name read from the JSON only reaches the config log line
			// above.
			srcRepoName = masterRepo.getName();
		}
		if (srcRepoName != null && !srcRepoName.equals("")) {

			BmasterRepository srcRepo = null;
			try {
				srcRepo = RepositoryFacade.getInstance().getMasterRepository(srcRepoName, bsession);
			} catch (Exception ex) {
				getLogger()
						.severe(new StringBuilder().append("Fail to load the source repository ").append(srcRepoName)
								.append(" for the Repo Promote Config: ").append(repoPromoteConfigName).toString());

				getLogger().severe(ex);
				// The lookup exception is replaced by one that carries only a message. The
				// original cause goes to the log and nowhere else.
				throw new Exception(new StringBuilder().append("Fail to load the source repository ").append(srcRepoName)
						.append(" for the Repo Promote Config: ").append(repoPromoteConfigName).toString());
			}

			if (srcRepo == null) {
				getLogger()
						.severe(new StringBuilder().append("The source repository is not found for the given name: ")
								.append(srcRepoName).append("  for the Repo Promote Config: ").append(repoPromoteConfigName)
								.toString());
				throw new Exception(
						new StringBuilder().append("The source repository is not found for the given name: ")
								.append(srcRepoName).append("  for the Repo Promote Config: ").append(repoPromoteConfigName)
								.toString());
			}

			// The staging production partner id names the target repository, so a source without
			// one cannot be promoted.
			if (srcRepo.getStagingProdPartnerRepoId() == null) {
				getLogger()
						.severe(new StringBuilder().append("The source repository ").append(srcRepoName)
								.append(" has no production repository setup. The Repo Promote Config is: ")
								.append(repoPromoteConfigName).toString());
				throw new Exception(new StringBuilder().append("The source repository ").append(srcRepoName)
						.append(" has no production repository setup. The Repo Promote Config is: ")
						.append(repoPromoteConfigName).toString());
			}

			BmasterRepository targetRepo = null;
			try {
				targetRepo = RepositoryFacade.getInstance()
						.getMasterRepositoryLite(srcRepo.getStagingProdPartnerRepoId(), bsession);
			} catch (Exception ex) {
				getLogger()
						.severe(new StringBuilder().append("Fail to load the target repository ")
								.append(srcRepo.getStagingProdPartnerRepoId().toString())
								.append(" for the Repo Promote Config: ").append(repoPromoteConfigName).toString());

				getLogger().severe(ex);
				throw new Exception(new StringBuilder().append("Fail to load the target repository ")
						.append(srcRepo.getStagingProdPartnerRepoId().toString())
						.append(" for the Repo Promote Config: ").append(repoPromoteConfigName).toString());
			}
			if (targetRepo == null) {
				getLogger().severe(new StringBuilder().append("The target repository is not found for the id: ")
						.append(srcRepo.getStagingProdPartnerRepoId().toString())
						.append("  for the Repo Promote Config: ").append(repoPromoteConfigName).toString());

				throw new Exception(new StringBuilder().append("The target repository is not found for the id: ")
						.append(srcRepo.getStagingProdPartnerRepoId().toString())
						.append("  for the Repo Promote Config: ").append(repoPromoteConfigName).toString());
			}

			String targetRepoName = targetRepo.getName();

			if (targetRepoName != null && !targetRepoName.equals("")) {
				/*
				 * A given saved set name keeps the caller's temp flag; without
				 * a saved set name the source saved set is flagged as
				 * temporary.
				 */
				String topRepoSavedSetName = srcRepoSavedSetName;
				boolean isSrcSavedSetTempFlag = false;
				if (topRepoSavedSetName != null && !topRepoSavedSetName.equals("")) {

					isSrcSavedSetTempFlag = srcSavedSetTempFlag;
				} else {
					isSrcSavedSetTempFlag = true;
				}

				try {
					// Define the top level promote job
					Long jobId = defineRepoPromoteJob(repoPromoteConfigName, srcRepo, targetRepo, srcRepoTextSearchConf,
							topRepoSavedSetName, isSrcSavedSetTempFlag, promoteItemType, validationOption,
							doLogFileWrite, validateAtLevel, bsession);
					// A failure while defining the top level job is only logged. The method then
					// returns null instead of throwing, so callers must handle a null job id.
					returnVal = jobId;
				} catch (Exception ex) {
					getLogger().severe(ex);
				}

				return returnVal;
			} else {
				getLogger()
						.severe(new StringBuilder()
								.append("The target repository name is empty for the Repo Promote Config: ")
								.append(repoPromoteConfigName).toString());
				throw new Exception(
						new StringBuilder().append("The target repository name is empty for the Repo Promote Config: ")
								.append(repoPromoteConfigName).toString());
			}
		} else {
			getLogger().severe(new StringBuilder()
					.append("The source repository name is empty for the Repo Promote Config: ").append(repoPromoteConfigName)
					.toString());
			throw new Exception(new StringBuilder()
					.append("The source repository name is empty for the Repo Promote Config: ").append(repoPromoteConfigName)
					.toString());
		}
	}

	/**
	 * Create saved set for linked items
	 * 
	 * srcSavedSetName = User defined record set
	 * 
	 * @param srcSavedSetName
	 * @param srcRepoName
	 * @param linkRelationshipName
	 * @return saved set name
	 * @throws Exception
	 */
	public String createLinkedRepoTempSavedSetForPromote(String srcSavedSetName, String srcRepoName,
			String linkRelationshipName) throws Exception {

		String linkedRepoSavedSetName = null;
		CallableStatement callableStatement = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// With auto-commit off, the procedure's changes persist only through the explicit
			// commit below. They can be rolled back if the call fails.
			conn.setAutoCommit(false);
			long startTime = System.currentTimeMillis();
			String sql = "{call epim_create_saved_set_for_linked_items(?,?,?,?,?)}";

			callableStatement = conn.prepareCall(sql);
			callableStatement.setString(1, srcSavedSetName); // source saved set
																// name
			callableStatement.setString(2, srcRepoName); // top repo as a source
															// repo
			callableStatement.setString(3, linkRelationshipName); // link
																	// relationship
																	// name
			int debugInd = 0;
			callableStatement.setInt(4, debugInd); // In parameter - debug_ind
			callableStatement.registerOutParameter(5, Types.VARCHAR); // out
																		// linked_repo_saved_set_name
			callableStatement.execute();
			conn.commit();
			// The out parameter is read after the commit. It holds the saved set name returned by
			// the procedure.
			linkedRepoSavedSetName = callableStatement.getString(5);

			getLogger().fine(new StringBuilder().append("Completed epim_create_saved_set_for_linked_items in  ")
					.append((System.currentTimeMillis() - startTime)).append(" ms.").toString());
		} catch (Exception e) {
			getLogger().fine("Error calling the store procedure: epim_create_saved_set_for_linked_items ");
			getLogger().severe(e);
			e.printStackTrace();
			// A rollback failure is only logged. The original exception is the one rethrown.
			try {
				if (customConnection != null)
					customConnection.getConnection().rollback();
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(ex.getMessage()).toString());
			}
			throw e;
		} finally {
			try {
				// Close errors on the statement are swallowed so the connection is still released
				// below.
				if (callableStatement != null)
					callableStatement.close();
			} catch (Exception e) {
			}
			if (customConnection != null) {
				customConnection.closeIfLocal();
			}
		}
		return linkedRepoSavedSetName;
	}
}
