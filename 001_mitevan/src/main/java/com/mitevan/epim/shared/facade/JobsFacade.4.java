package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogCodeSetImportEngine;
import com.mitevan.epim.shared.catalog.SearchPopulationEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade {
  private SessionFactory factory;
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  /**
   * Without an import config id, only the job's own repository gets create-only and update-only
   * flags. With a config id, each repository listed in the config details gets its own pair of
   * flags.
   */
  private static com.mitevan.epim.shared.model.extensions.ImportOptionsObj syncInSetCreateUpdateOptions(Bjob job, Long importConfigId,
    HashMap<String, ?> dataHash, ImportOptionsObj importOptions,
    Bsession bsession)
    throws Exception {
    if (importConfigId == null) {
      Long repoId = job.getBmasterRepository().getMasterRepositoryId();
      String createOnlyValue = retrieveDataHashValuePerRepo("SYNC_CREATE_ONLY", repoId, dataHash);
      importOptions.setShouldCreateOnly(repoId, getBooleanValue(createOnlyValue));
      String updateOnlyValue = retrieveDataHashValuePerRepo("SYNC_UPDATE_ONLY", repoId, dataHash);
      importOptions.setShouldUpdateOnly(repoId, getBooleanValue(updateOnlyValue));
    } else {
      ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
      BimportConfig ic = icFacade.getImportConfig(importConfigId, bsession);
      // If the config id does not resolve to a config, importOptions is returned unchanged.
      if (ic != null) {
        Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
        while (iter.hasNext()) {
          BimportConfigDetail icd = iter.next();
          Long repoId = icd.getBmasterRepository().getMasterRepositoryId();
          String createOnlyValue = retrieveDataHashValuePerRepo("SYNC_CREATE_ONLY", repoId, dataHash);
          importOptions.setShouldCreateOnly(repoId, getBooleanValue(createOnlyValue));
          String updateOnlyValue = retrieveDataHashValuePerRepo("SYNC_UPDATE_ONLY", repoId, dataHash);
          importOptions.setShouldUpdateOnly(repoId, getBooleanValue(updateOnlyValue));
        }
      } //end if there is import config object
    } //end if there is no import config id

    return importOptions;
  }

  /**
   * Same flags as the job-based overload, but here the caller supplies the repository id directly.
   */
  private static com.mitevan.epim.shared.model.extensions.ImportOptionsObj syncInSetCreateUpdateOptions(Long repoId, Long importConfigId,
    HashMap<String, ?> dataHash,
    ImportOptionsObj importOptions,
    Bsession bsession)
    throws Exception {
    if (importConfigId == null) {
      String createOnlyValue = retrieveDataHashValuePerRepo("SYNC_CREATE_ONLY", repoId, dataHash);
      importOptions.setShouldCreateOnly(repoId, getBooleanValue(createOnlyValue));
      String updateOnlyValue = retrieveDataHashValuePerRepo("SYNC_UPDATE_ONLY", repoId, dataHash);
      importOptions.setShouldUpdateOnly(repoId, getBooleanValue(updateOnlyValue));
    } else {
      ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
      BimportConfig ic = icFacade.getImportConfig(importConfigId, bsession);
      if (ic != null) {
        Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
        while (iter.hasNext()) {
          BimportConfigDetail detail = iter.next();
          String createOnlyValue = retrieveDataHashValuePerRepo("SYNC_CREATE_ONLY", repoId, dataHash);
          importOptions.setShouldCreateOnly(repoId, getBooleanValue(createOnlyValue));
          String updateOnlyValue = retrieveDataHashValuePerRepo("SYNC_UPDATE_ONLY", repoId, dataHash);
          importOptions.setShouldUpdateOnly(repoId, getBooleanValue(updateOnlyValue));
        }
      } //end if there is a valid import config object
    } //end else there is an import config id

    return importOptions;
  }

  /**
   * Null, blank or "DEFAULT" in any letter case resolves to the "default.encoding" setting. If
   * that setting is absent, the result is an empty string. Any other value is returned as given,
   * without trimming.
   */
  private static String determineEncoding(String encodingOption) throws Exception {
    String retValue = "";
    boolean getDefault = false;
    if ((encodingOption != null) && (encodingOption.trim().length() > 1)) {
      if (encodingOption.equalsIgnoreCase("DEFAULT")) {
        getDefault = true;
      } else {
        retValue = encodingOption;
      }
    } else if ((encodingOption == null) || (encodingOption.trim().length() == 0) ||
        encodingOption.equalsIgnoreCase("DEFAULT")) {
      getDefault = true;
    }

    if (getDefault) {
      String defaultValue = envMgr.getConfig("default.encoding");
      if (defaultValue != null) {
        retValue = defaultValue;
      }
    }

    return retValue;
  }

  /**
   * Returns whatever the search population engine reports about whether it started a job.
   */
  public boolean doSearchPopulation(Bsession bsession) throws CatalogException {
    boolean jobStarted = false;
    com.mitevan.epim.shared.catalog.SearchPopulationEngine spe = new com.mitevan.epim.shared.catalog.SearchPopulationEngine();
    jobStarted = spe.searchPopulationJob(bsession);

    return jobStarted;
  }

  public boolean codeSetImport(Bjob job, BjobHistory jobHistory, Bsession bsession)
    throws CatalogException {
    Transaction trx = null;
    boolean abortFlag = false;
    boolean batchStarted = false;
    PrintWriter logFileWriter = null;
    PrintWriter errorFileWriter = null;
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;

    try {
      // The job id is read before the session check, so the job and its id must not be null.
      getLogger().log(Level.INFO, "Enter" + " jobId: " + job.getJobId().intValue());

      if (bsession == null) {
        Object[] vargs = new Object[0];
        throw new com.mitevan.epim.shared.util.CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
      }
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();

      String fileDateExt = composeFileDateExtension();

      // Example: job 7 produces "codeSetImport_7_" followed by the date extension. The file is
      // placed under the "codeSet.log.path" setting with a "/" separator.
      String logfileName = "codeSetImport_" + job.getJobId().longValue() + "_" + fileDateExt;
      String errorFileName = "codeSetImportErrors_" + job.getJobId().longValue() + "_" + fileDateExt;
      String fullLogFileName = envMgr.getConfig("codeSet.log.path") + "/" + logfileName;
      String fullErrorFileName = envMgr.getConfig("codeSet.log.path") + "/" + errorFileName;
      jobHistory.setStatus(com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_RUNNING);
      jobHistory.setLogfile(logfileName);
      //save jobHistory
      try {
        trx = session.beginTransaction();
        session.saveOrUpdate(jobHistory);
        com.mitevan.epim.shared.da.DataAccessHelper.commitHibernateTrx(trx);
      } catch (Exception e) {
        writeLog(logFileWriter, "Error storing jobHistory: " + e.getMessage());
        throw new com.mitevan.epim.shared.util.CatalogException("jobs.facade", "jobs.facade.error.codeSetImport", new Object[0], e, bsession);
      }

      //read the job.addtionalXmlData 
      HashMap<String, Object> dataHash = null;
      ImportCodeSetOptionsObj importOptions = new ImportCodeSetOptionsObj();
      JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
      String importFileName = null;

      logFileWriter = createLogWriter(fullLogFileName, bsession);
      errorFileWriter = createLogWriter(fullErrorFileName, bsession);
      writeLog(logFileWriter, MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.job.start", bsession),
          Calendar.getInstance().getTime()));

      jobHistory.setStatus(com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_RUNNING);
      jobHistory.setLogfile(logfileName);

      //from jobXmlObj, get codeSetId
      if (jobXmlObj != null) {
        // When the job has no XML data or no data hash, the code set id stays null and the check
        // below rejects the job.
        dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
        if (dataHash != null) {
          // CODE_SET_ID must hold a Long and FILENAME must hold a String. Any other type throws
          // ClassCastException.
          Long codeSetId = (Long) dataHash.get("CODE_SET_ID");
          importFileName = (String) dataHash.get("FILENAME");

          importOptions.setCodeSetId(codeSetId);
          importOptions.setImportFileName(importFileName);
          importOptions.setIsAdd(getBooleanValue((String) dataHash.get("ADD")));
          importOptions.setIsUpdate(getBooleanValue((String) dataHash.get("UPDATE")));
          importOptions.setIsDelete(getBooleanValue((String) dataHash.get("DELETE")));
          importOptions.setEncodingOption(determineEncoding((String) dataHash.get("ENCODING")));
          importOptions.setDelimiter((String) dataHash.get("DELIMITER"));
        }
      }
      importOptions.setErrorFileWriter(errorFileWriter);
      importOptions.setLogFileName(fullLogFileName);

      if (importOptions.getCodeSetId() == null) {
        writeLog(logFileWriter, "CodeSetId is null. ");
        Object[] vargs = new Object[0];
        throw new com.mitevan.epim.shared.util.CatalogException("jobs.facade", "jobs.facade.error.invalidCodeSetId", vargs, bsession);
      }

      BcodeSet codeSet = ProfileFacade.getNewInstance().getCodeSet(importOptions.getCodeSetId(), bsession);
      if (codeSet == null) {
        writeLog(logFileWriter, "Invalid CodeSetId : " + importOptions.getCodeSetId());
        Object[] vargs = new Object[0];
        throw new com.mitevan.epim.shared.util.CatalogException("jobs.facade", "jobs.facade.error.invalidCodeSetId", vargs, bsession);
      }
      //record the import options for this job
      recordCodeSetImportOptions(codeSet, logFileWriter, importOptions, job, errorFileName, importFileName, jobXmlObj, bsession, session);

      writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "Begin CodeSetImport for codeSet: " + codeSet.getName());

      loadCodeSetData(importOptions, codeSet, bsession, job.getJobId(), logFileWriter, conn);

      // Abort is checked before the engine runs and again after it. The final flag is also the
      // method's return value, not a success indicator.
      abortFlag = checkAbortStatus(job.getJobId());
      if (abortFlag) {
        writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "ABORT Code Set Import!!");
      } else {
        // call Catalogimport engine
        // The import operation runs multithreaded, so close the log file here.
        closeLog(logFileWriter);
        logFileWriter = null;
        // mark the job as batched before the import engine starts
        job.setBatchInd(new Long(1));
        job.setStatus(new Long(100));

        jobHistory.setTotalItems(new Long(0));
        jobHistory.setProcessingCount(new Long(0));
        jobHistory.setStatus(com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_RUNNING);
        jobHistory.setMessageId(null);
        // The history and the job are committed in separate transactions. Both are stored before
        // the engine receives them.
        trx = session.beginTransaction();
        session.saveOrUpdate(jobHistory);
        com.mitevan.epim.shared.da.DataAccessHelper.commitHibernateTrx(trx);

        trx = session.beginTransaction();
        session.saveOrUpdate(job);
        com.mitevan.epim.shared.da.DataAccessHelper.commitHibernateTrx(trx);
        com.mitevan.epim.shared.catalog.CatalogCodeSetImportEngine importEngine = new com.mitevan.epim.shared.catalog.CatalogCodeSetImportEngine(bsession);
        batchStarted = importEngine.codeSetImportMultiThreadJob(job, jobHistory, errorFileWriter, importOptions);

        //if we actually started a batch then go into a batch status.
        if (batchStarted) {
          job.setStatus(new Long(99));
          trx = session.beginTransaction();
          session.saveOrUpdate(job);
          com.mitevan.epim.shared.da.DataAccessHelper.commitHibernateTrx(trx);
        }

        abortFlag = checkAbortStatus(job.getJobId());
      } //else if we're not aborted

      // if not aborted and not batched we're done
      if (!abortFlag && !batchStarted) {
        jobHistory.setStatus(com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED);
        trx = session.beginTransaction();
        session.saveOrUpdate(jobHistory);
        com.mitevan.epim.shared.da.DataAccessHelper.commitHibernateTrx(trx);
      }

      if (!batchStarted) {
        getLogger().log(Level.INFO, "No batch started.");
        Long thisJobId = job.getJobId();
        // Evicting the job and flushing means the reload below does not get back the instance this
        // session has cached. The import may have changed the stored job, and the reset to status
        // 1 is decided on the reloaded copy.
        session.evict(job);
        session.flush();
        job = this.getJob(thisJobId, bsession);
        // The job is reset only when its stored status is set and is not already 1. A null status
        // leaves the job untouched.
        if ((job.getStatus() != null) && (job.getStatus().intValue() != 1)) {
          job.setStatus(new Long(1));
          job.setBatchInd(new Long(0));
          job.setNextExecutionTime(null);
          trx = session.beginTransaction();
          session.saveOrUpdate(job);
          com.mitevan.epim.shared.da.DataAccessHelper.commitHibernateTrx(trx);
        }
        // These counts and the status are unboxed here. A null in any of them throws, and the
        // catch below turns that into a CatalogException.
        int numIns = jobHistory.getNumInserts().intValue();
        int numUps = jobHistory.getNumUpdates().intValue();
        int numDel = jobHistory.getNumDeletes().intValue();
        int status = jobHistory.getStatus().intValue();
        String statusStr = "";
        // A status that matches none of the three constants is logged with an empty status string.
        if (status == com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_ERROR.intValue()) {
          statusStr = "ERROR";
        } else if (status == com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_ABORTED.intValue()) {
          statusStr = "ABORTED";
        } else if (status == com.mitevan.epim.shared.util.EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED.intValue()) {
          statusStr = "COMPLETED";
        }
        logFileWriter = createLogWriter(fullLogFileName, bsession);
        writeLog(logFileWriter,
          Calendar.getInstance().getTime() + ": " + "SUMMARY INFO: " + "Inserts: " + numIns +
            " Updates: " + numUps + " Deletes: " + numDel + " Status: " + statusStr);

        writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "Done.");
        logFileWriter.close();
      }

      getLogger().log(Level.INFO, "Exit");

    } catch (Exception e) {

      if (e instanceof CatalogException) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
        writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
      } else {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        writeLog(logFileWriter, e.getMessage());
      }

      String vname = "";
      throw new com.mitevan.epim.shared.util.CatalogException("jobs.facade", "jobs.facade.error.syncIn", (new Object[] { vname }), e, bsession);
    } finally {
      // Each resource is closed in its own try block, so a failure closing one does not stop the
      // others from being closed.
      try {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      } catch (Exception ignored) {
      }
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception ignored) {
      }
      try {
        if (logFileWriter != null) {
          closeLog(logFileWriter);
        }
      } catch (Exception ignored) {
      }
    }

    return abortFlag;
  }

  /**
   * A view id takes precedence over the import config id. When no view id is given, jobXmlObj must
   * not be null. Example: view id 42 gives "syncIn42_" followed by the extension; with no view id
   * and no config id the name becomes "syncInDedup_" followed by the extension.
   */
  private static String syncInSetupLogFilename(Long viewId, JobXmlObj jobXmlObj, String fileDateExt)
    throws Exception {
    String logfileName = "syncIn";

    if (viewId != null) {
      logfileName = logfileName + viewId;
    } else {
      if (jobXmlObj.getImportConfigId() != null) {
        logfileName = logfileName + jobXmlObj.getImportConfigId();
      } else {
        logfileName = logfileName + "Dedup";
      }
    }
    logfileName = logfileName + "_" + fileDateExt;
    return logfileName;
  }

} //end class
