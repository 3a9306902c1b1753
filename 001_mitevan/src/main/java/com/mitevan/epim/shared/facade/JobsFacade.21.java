package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogLinkEngine;
import com.mitevan.epim.shared.catalog.util.RepoPromoteJobSetting;
import com.mitevan.epim.shared.catalog.util.UpdateAllJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Creates and starts batch jobs: records a job with its history, then runs repository promote
 * validation, update-all validation or link population. factory is what the Hibernate sessions are
 * opened from.
 */
public class JobsFacade extends BaseFacade {

  private SessionFactory factory;

  /**
   * Sets up the job and data base records for promoting a repostory from Staging to PROD.
   * 
   * @param repoPromoteConfigName - String value of the configuration
   * @param srcRepo - the Staging repository as a BmasterRepository
   * @param targetRepo - the PROD repository as a BmasterRepository
   * @param srcRepoTextSearchConf - the text search configuration to use
   * @param srcRepoSavedSetName - the saved set name to use
   * @param isSrcSavedSetTempFlag - the flag indicating whether the saved set is temporary
   * @param promoteItemType - the type of items to promote
   * @param validationOption - the option indicating the type of validation to occur for each item
   *          validation job processes
   * @param doLogFileWrite - indicates whether the job should write a log file or not
   * @param validateAtLevel - the level at which to do validation during item validation job
   *          processes
   * @param bsession - the Bsession
   * @return - returns a Long value with the JobId for the promote job that will be kicked off later
   * @throws Exception
   */
  public Long defineRepoPromoteJob(String repoPromoteConfigName, BmasterRepository srcRepo,
      BmasterRepository targetRepo, BtextSearchConfig srcRepoTextSearchConf,
      String srcRepoSavedSetName, boolean isSrcSavedSetTempFlag, String promoteItemType,
      String validationOption, boolean doLogFileWrite, int validateAtLevel, Bsession bsession)
      throws Exception {
    Long returnVal = null;
    Bjob job = new Bjob();
    // One timestamp is shared by the job start time and the history date so the two records match.
    Timestamp ts = new Timestamp(System.currentTimeMillis());

    HashMap<String, String> additionalXmlDataMap = new HashMap<String, String>();
    additionalXmlDataMap.put("repoPromoteConfigName", repoPromoteConfigName);
    additionalXmlDataMap.put("repoPromoteStagingRepoName", srcRepo.getName());
    additionalXmlDataMap.put("repoPromoteStagingRepoId", srcRepo.getMasterRepositoryId().toString());
    additionalXmlDataMap.put("repoPromotePRODRepoName", targetRepo.getName());
    additionalXmlDataMap.put("repoPromotePRODRepoId", targetRepo.getMasterRepositoryId().toString());
    additionalXmlDataMap.put("repoPromoteStagingSavedSetName", srcRepoSavedSetName);
    additionalXmlDataMap.put("repoPromoteValidateAtLevel", new StringBuilder().append(
        validateAtLevel).toString());
    if (doLogFileWrite) {
      additionalXmlDataMap.put("repoPromoteDoLogFileWrite", "true");
    } else {
      additionalXmlDataMap.put("repoPromoteDoLogFileWrite", "false");
    }
    if (isSrcSavedSetTempFlag) {
      additionalXmlDataMap.put("repoPromoteStagingSavedSetIsTemp", "true");
    } else {
      additionalXmlDataMap.put("repoPromoteStagingSavedSetIsTemp", "false");
    }

    // A missing or blank item type defaults to "0".
    if (promoteItemType == null || promoteItemType.equals("")) {
      promoteItemType = "0";
    }
    additionalXmlDataMap.put("repoPromoteItemType", promoteItemType);

    // A missing or blank validation option defaults to "0".
    if (validationOption == null || validationOption.equals("")) {
      validationOption = String.valueOf(0);
    }
    additionalXmlDataMap.put("VALIDATIONJOBOPTION", validationOption);

    // The whole search block is skipped when there is no configuration or it has no attributes, so
    // no repoPromoteTSC keys are written at all.
    if (srcRepoTextSearchConf != null && srcRepoTextSearchConf.getBtextSearchConfigAttrs() != null
        && srcRepoTextSearchConf.getBtextSearchConfigAttrs().size() > 0) {

      String textSearchConfigIdStr = "0";
      // A null configuration id is stored as "0" rather than being left out.
      if (srcRepoTextSearchConf.getTextSearchConfigId() != null) {
        textSearchConfigIdStr = srcRepoTextSearchConf.getTextSearchConfigId().toString();
      }
      additionalXmlDataMap.put("repoPromoteTSC", textSearchConfigIdStr);

      String textSearchConfigOp = "";
      if (srcRepoTextSearchConf.getAndOrInd() != null) {
        textSearchConfigOp = srcRepoTextSearchConf.getAndOrInd().toString();
      }
      additionalXmlDataMap.put("repoPromoteTSCOP", textSearchConfigOp);

      // now to get all of the attribute search values from the text search
      // configuration
      Iterator<BtextSearchConfigAttr> iter =
          srcRepoTextSearchConf.getBtextSearchConfigAttrs().iterator();
      // Reassigned for every attribute, so each key holds only its own attribute's string.
      String attrValuesStr = "";
      int num = 0;
      while (iter.hasNext()) {
        BtextSearchConfigAttr tsca = iter.next();

        String textSearchConfigAttrIdStr = "0";
        String linkRelationshipIdStr = "0";
        String formatAttrIdStr = "0";
        String itemStateColumnStr = "0";

        if (tsca.getTextSearchConfigAttrId() != null) {
          textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
        }
        // Links and format attributes count only with a positive id; otherwise "0" is stored.
        if (tsca.getBlinkRelationship() != null
            && tsca.getBlinkRelationship().getLinkRelationshipId() != null
            && tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0) {
          linkRelationshipIdStr = tsca.getBlinkRelationship().getLinkRelationshipId().toString();
        }
        if (tsca.getBformatAttr() != null && tsca.getBformatAttr().getFormatAttrId() != null
            && tsca.getBformatAttr().getFormatAttrId().intValue() > 0) {
          formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
        }
        // A zero or null item state column both give "0".
        if (tsca.getItemStateColumn() != null && tsca.getItemStateColumn().intValue() != 0) {
          itemStateColumnStr = tsca.getItemStateColumn().toString();
        }
        // With no search type code, "-1" is stored.
        String searchTypeCodeStr = "-1";
        if (tsca.getSearchTypeCode() != null) {
          searchTypeCodeStr = tsca.getSearchTypeCode().toString();
        }
        String searchValueTypeStr = "";
        if (tsca.getSearchValueType() != null) {
          searchValueTypeStr = new StringBuilder("_SVT_").append(tsca.getSearchValueType()).append(
              "_SVT_").toString();
        }

        // Each attribute becomes one packed string: id;link-format+state:valueType
        // searchType,default. For example id 7, no link, format attr 12, state 0, value type X,
        // search type 3 and default abc give "7;0-12+0:_SVT_X_SVT_3,abc". A null default is
        // appended as the text "null".
        attrValuesStr =
            new StringBuilder(String.valueOf(textSearchConfigAttrIdStr)).append(";").append(
                linkRelationshipIdStr).append("-").append(formatAttrIdStr).append("+").append(
                itemStateColumnStr).append(":").append(searchValueTypeStr).append(searchTypeCodeStr)
                .append(",").append(tsca.getDefaultValue()).toString();
        // search type 22 carries a second default value
        if (tsca.getSearchTypeCode() != null
            && tsca.getSearchTypeCode().intValue() == 22) {
          attrValuesStr =
              new StringBuilder(String.valueOf(attrValuesStr)).append("_DEF_VAL2_").append(
                  tsca.getDefaultValue2()).toString();
        }

        // Keys run repoPromoteTSCAttrVal_0, _1, ... in iterator order with no gaps, because num
        // only advances once per attribute.
        additionalXmlDataMap.put(new StringBuilder("repoPromoteTSCAttrVal_").append(num)
            .toString(), attrValuesStr);

        num++;
      }
    }

    // Next execution time is taken again here, a moment after ts, rather than reusing it.
    job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
    // The same job type code is written to the history below so job and history agree.
    job.setJobTypeCode(String.valueOf(38));
    // The job is created at status 0; the start methods below move a job to 100 while running and
    // 99 when done.
    job.setStatus(new Long(0));
    job.setAutoExecuteInd(new Long(0));
    job.setUserId(bsession.getBuser().getUserId());
    job.setBatchInd(new Long(1));
    job.setStartTime(ts);
    // A failure building the XML does not stop the job from being stored; the job then carries
    // empty additional data.
    try {
      String addXML = StringUtils.constructAdditionalXmlDataFromStrings(additionalXmlDataMap);
      job.setAdditionalXmlData(addXML);
    } catch (Exception ex) {
      ex.printStackTrace();
      job.setAdditionalXmlData(new String());
    }

    BjobHistory repoPromoteJobHistoryVO = new BjobHistory();
    repoPromoteJobHistoryVO.setJobDate(ts);
    repoPromoteJobHistoryVO.setUserLogin(bsession.getBuser().getLogin());
    repoPromoteJobHistoryVO.setUserId(bsession.getBuser().getUserId());
    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_QUEUE);
    repoPromoteJobHistoryVO.setNumInserts(new Long(0));
    repoPromoteJobHistoryVO.setNumUpdates(new Long(0));
    repoPromoteJobHistoryVO.setNumDeletes(new Long(0));
    repoPromoteJobHistoryVO.setNumErrors(new Long(0));
    repoPromoteJobHistoryVO.setProcessingCount(new Long(0));
    repoPromoteJobHistoryVO.setTotalItems(new Long(0));
    repoPromoteJobHistoryVO.setLogfile(" ");
    repoPromoteJobHistoryVO.setJobTypeCode(Integer.toString(38));

    // Both records point at the target repository; the source repository appears only as a name
    // and id inside the additional data.
    job.setBmasterRepository(targetRepo);
    repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);

    try {
      getInstance().storeJobAndJobHistory(job, repoPromoteJobHistoryVO, bsession);
    } catch (Exception ex) {
      if (job.getAdditionalXmlData() != null) {
        this
            .getLogger()
            .severe(
                new StringBuilder("Job AdditionalXmlData size = ").append(
                    job.getAdditionalXmlData().length()).append(" string: ").append(
                    job.getAdditionalXmlData()).toString());
      }
      this.getLogger().severe(ex);
      throw ex;
    }

    returnVal = job.getJobId();

    return returnVal;
  }

  /**
   * Starts the validation process for repository promotion
   * 
   * @param masterRepId is master repository id
   * @param job is the job
   * @param historyVO is the job history object
   * @param thisStatus
   * @param savedSetName is the saved set to validate
   * @param validateOption is the validation option
   * @param doLogFileWrite indicates whether a log file is written
   * @param validateAtLevel is the level at which to validate
   * @param bsession is the Bsession
   * @return a boolean for batchStarted or not
   * @throws CatalogException if something bad happened
   */
  public boolean startValidationForRepoPromote(Long masterRepId, Bjob job, BjobHistory historyVO,
      Long thisStatus, String savedSetName, int validateOption, boolean doLogFileWrite,
      int validateAtLevel, Bsession bsession) throws CatalogException {
    // Stays false unless validateMultiThreadJob returns true; on any failure an exception is
    // thrown instead.
    boolean batchStarted = false;
    CustomHibernateSession chSession = null;

    this
        .getLogger()
        .log(
            Level.INFO,
            new StringBuilder("Enter startValidationForRepoPromote - repositoryId ").append(
                masterRepId).append(" jobId: ").append(job.getJobId().intValue()).toString());
    try {
      // Do the Validation
      job.setBatchInd(new Long(1)); // Run as a batch job
      job.setStatus(new Long(100)); // Set to Processing - Batch

      // Set up data from the special field
      historyVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_VALIDATION", "begun", null,
          null, bsession));
      // Set up the HistoryObject Status
      historyVO.setStatus(EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING);
      // Set the history object status in the RepoPromoteJobSetting utility
      RepoPromoteJobSetting.getInstance().setHistoryObjStatus(job.getJobId(),
          EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING);
      // The "begun" marker lives in the additional data of the job built for the history, so it is
      // copied back onto this job before both are stored.
      job.setAdditionalXmlData(historyVO.getBjob().getAdditionalXmlData());

      // Stored before validation starts, so the processing status and the "begun" marker are
      // persisted while the batch runs.
      storeJobAndJobHistory(job, historyVO, bsession);

      chSession = new CustomHibernateSession(factory);
      chSession.getSession();

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      MasterDetailObject masterDetailObject =
          repositoryFacade.getMasterDetail(masterRepId, bsession);

      BaseCatalog baseCatalog =
          CatalogFactory.getInstance().getCatalog(masterDetailObject.getBProfile(), bsession);
      CustomValidationOptions options = new CustomValidationOptions();

      options.setJobType(0);
      options.setJobOption(validateOption);
      options.setJobRecords(5);
      options.setSavedSetName(savedSetName);
      options.setFromSyncIn(true);
      options.setDoDynamicAttrCheck(false);
      options.setDoCorrectionFileTypeCode(0L);
      options.setReportValidationLevel(1L);
      options.setDoLogFileWrite(doLogFileWrite);
      options.setValidateAtLevel(validateAtLevel);

      batchStarted = baseCatalog.validateMultiThreadJob(historyVO, options, masterDetailObject,
          bsession);

      // Finish up the job and set the status
      job.setStatus(new Long(99)); // Set to Processed
      storeJob(job, bsession); // Save the job

    } catch (Exception e) {
      this.getLogger().severe(e);

      if (e instanceof CatalogException) {
        this.getLogger().log(Level.SEVERE,
            new StringBuilder("EXCEPTION: ").append(
                ((CatalogException) e).getNestedMessages()).toString());
      } else {
        this.getLogger().log(Level.SEVERE,
            new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      }
      // The repository id is the message argument and the original exception is kept as the cause.
      Object[] vargs = {masterRepId};
      throw new CatalogException("jobs.facade",
          "jobs.facade.error.startValidationForRepoPromote", vargs, e, bsession);
    } finally {
      // Close errors are swallowed so they can neither replace the exception being thrown nor turn
      // a successful run into a failure.
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        // do nothing
      }
    }

    // Only reached on success, since the catch block always rethrows.
    this.getLogger()
        .log(
            Level.INFO,
            new StringBuilder("Exit - repositoryId ").append(masterRepId).append(" jobId: ").append(
                job.getJobId().intValue()).toString());
    return batchStarted;

  }

  /**
   * Starts the validation process for UpdateAll
   * 
   * @param masterRepId is master repository id
   * @param job is the job
   * @param historyVO is the job history object
   * @param validateOption is the validation option
   * @param bsession is the Bsession
   * @return a boolean for batchStarted or not
   * @throws CatalogException if something bad happened
   */
  public boolean startValidationForUpdateAll(Long masterRepId, Bjob job, BjobHistory historyVO,
      int validateOption, Bsession bsession) throws CatalogException {
    boolean batchStarted = false;
    CustomHibernateSession chSession = null;

    this.getLogger().log(
        Level.INFO,
        new StringBuilder("Enter startValidationForUpdateAll - repositoryId ").append(masterRepId)
            .append(" jobId: ").append(job.getJobId().intValue()).toString());
    try {
      // Do the Validation
      job.setBatchInd(new Long(1)); // Run as a batch job
      job.setStatus(new Long(100)); // Set to Processing - Batch

      // Set up data from the special field
      historyVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_VALIDATION", "begun", null,
          null, bsession));
      // Set up the HistoryObject Status
      historyVO.setStatus(EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING);

      // The saved set name is looked up by job id in UpdateAllJobSetting.
      String savedSetName = UpdateAllJobSetting.getInstance().getJobSavedSetName(job.getJobId());

      storeJobAndJobHistory(job, historyVO, bsession);

      chSession = new CustomHibernateSession(factory);
      chSession.getSession();

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      MasterDetailObject masterDetailObject =
          repositoryFacade.getMasterDetail(masterRepId, bsession);

      BaseCatalog baseCatalog =
          CatalogFactory.getInstance().getCatalog(masterDetailObject.getBProfile(), bsession);
      CustomValidationOptions options = new CustomValidationOptions();

      // Log file writing and the validate level are not set here, so they keep the
      // CustomValidationOptions defaults.
      options.setJobType(0);
      options.setJobOption(validateOption);
      options.setJobRecords(5);
      options.setSavedSetName(savedSetName);
      options.setFromSyncIn(true);
      options.setDoDynamicAttrCheck(false);
      options.setDoCorrectionFileTypeCode(0L);
      options.setReportValidationLevel(1L);

      batchStarted = baseCatalog.validateMultiThreadJob(historyVO, options, masterDetailObject,
          bsession);

      // Finish up the job and set the status
      job.setStatus(new Long(99)); // Set to Processed
      storeJob(job, bsession); // Save the job

    } catch (Exception e) {
      this.getLogger().severe(e);

      if (e instanceof CatalogException) {
        this.getLogger().log(Level.SEVERE,
            new StringBuilder("EXCEPTION: ").append(
                ((CatalogException) e).getNestedMessages()).toString());
      } else {
        this.getLogger().log(Level.SEVERE,
            new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      }
      Object[] vargs = {masterRepId};
      throw new CatalogException("jobs.facade", "jobs.facade.error.startValidationForUpdateAll",
          vargs, e, bsession);
    } finally {
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        // do nothing
      }
    }

    this.getLogger()
        .log(
            Level.INFO,
            new StringBuilder("Exit - repositoryId ").append(masterRepId).append(" jobId: ").append(
                job.getJobId().intValue()).toString());
    return batchStarted;

  }

  /**
   * Media files populating job; starts nothing and always returns false
   * 
   * @param masterRepId is master repository id
   * @param job is the job
   * @param historyVO is the job history object
   * @param bsession is the Bsession
   * @return false, no batch is started
   * @throws CatalogException if something bad happened
   */
  public boolean startMediaPopulationForSyncIn(Long masterRepId, Bjob job, BjobHistory historyVO,
      Bsession bsession) throws CatalogException {
    // No work is done; callers always get false.
    boolean batchStarted = false;

    return batchStarted;
  }

  /**
   * Starts the submit/start link populating job
   * 
   * @param masterRepId is master repository id
   * @param job is the job
   * @param historyVO is the job history object
   * @param bsession is the Bsession
   * @return a boolean for batchStarted or not
   * @throws CatalogException if something bad happened
   */
  public boolean startLinkPopulationForSyncIn(Long masterRepId, Bjob job, BjobHistory historyVO,
      Bsession bsession) throws CatalogException {
    boolean batchStarted = false;
    CustomHibernateSession chSession = null;

    this.getLogger().log(
        Level.INFO,
        new StringBuilder("Enter - repositoryId ").append(masterRepId).append(" jobId: ").append(
            job.getJobId().intValue()).toString());
    try {
      // Do the Link Populations
      job.setBatchInd(new Long(1)); // Run as a batch job
      job.setStatus(new Long(100)); // Set to Processing - Batch

      // Set up data from the special field
      historyVO.setBjob(setJobDataToSpecialPopulation(job.getJobId(), "_LINK_POPULATION", "begun",
          null, null, bsession));
      // Set up the status of the history
      historyVO.setStatus(EPIMConstants.SYNC_JOB_LINK_SYNC);
      job.setAdditionalXmlData(historyVO.getBjob().getAdditionalXmlData());
      storeJobAndJobHistory(job, historyVO, bsession);

      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      // The transaction is committed only after the job is stored as processed; the catch path
      // does not commit it.
      Transaction trx = session.beginTransaction();

      CatalogLinkEngine engine = new CatalogLinkEngine(bsession);
      // Linking reads its input file name from the history object.
      batchStarted = engine.linkMultiThreadJob(historyVO, historyVO.getFilename(), true);

      // Finish up the job and set the status
      job.setStatus(new Long(99)); // Set to Processed
      storeJob(job, bsession); // Save the job

      // Reached only when linking and the job store both succeeded.
      DataAccessHelper.commitHibernateTrx(trx);

    } catch (Exception e) {
      if (e instanceof CatalogException) {
        this.getLogger().log(Level.SEVERE,
            new StringBuilder("EXCEPTION: ").append(
                ((CatalogException) e).getNestedMessages()).toString());
      } else {
        this.getLogger().log(Level.SEVERE,
            new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      }
      Object[] vargs = {masterRepId};
      throw new CatalogException("jobs.facade", "jobs.facade.error.linkPopulation", vargs, e,
          bsession);
    } finally {
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        // nothing
      }

    }

    this.getLogger().log(
        Level.INFO,
        new StringBuilder("Exit - repositoryId ").append(masterRepId).append(" jobId: ").append(
            job.getJobId().intValue()).toString());
    return batchStarted;

  }

}
