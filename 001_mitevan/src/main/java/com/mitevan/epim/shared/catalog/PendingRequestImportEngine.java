/*
 * Imports a comma-delimited pending-request file for one job in three stages, which are tied
 * together by state stored in PendingRequestImportJobSetting under the job id.
 * importMultiThreadJob validates the job, loads the repository, profile and key maps, opens the
 * shared log writer, stores all of these, and sends a single batch message. importMultiThreadBatch
 * reads that state back. It stages every data line of the file in a temporary table over a plain
 * JDBC connection, then calls a stored procedure that turns the staged rows into pending requests,
 * and logs each flagged row. pendingRequestImportFinalizeMultiThread sets the final status and
 * closes the shared log, so it has to run last. Throughout, the job history record is saved
 * through a single static lock, and abort requests are polled between steps.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PendingRequestImportJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class PendingRequestImportEngine {
   protected static final String CATALOG_IMPORT_COMPONENT = "pendingRequest.import";
   protected Locale locale = Locale.US;
   /**
    * Charset for the job log file; when the JVM rejects it, createLogWriter falls back to UTF-8.
    */
   protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
   protected static EnvironmentManager env = EnvironmentManager.getInstance();
   protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
   protected static EPIMLogger logger;
   protected static String logPath;
   /**
    * Second date pattern tried for the effective and expiration columns, after DateUtility's input
    * timestamp format; configurable, with a default of yyyy-MM-dd HH:mm:ss.
    */
   protected static final String TIMESTAMP_FORMAT_PATTERN;
   /**
    * Read with a default of 50, whereas importMultiThreadBatch reads the same key directly to
    * decide how often to commit.
    */
   protected static final int PAGE_SIZE;
   protected static RepositoryFacade repositoryFacade;
   protected static HistoryFacade historyFacade;
   protected static RepositoryDataFacade repositoryDataFacade;
   protected static PendingRequestFacade pendingRequestFacade;
   protected static JobsFacade jobsFacade;
   protected boolean abortFlag;
   protected static String outputPath;
   protected static final String CRLF;
   /**
    * History record of the running job; every status and counter change is made here and then
    * saved by updateImportHistoryStatus, which replaces the field with the stored copy.
    */
   protected BjobHistory pendingRequestImportHistoryVO;
   protected Bsession bsession;
   /**
    * Profile primary-key attributes. Only the map's size is used when reading rows: it decides how
    * many PKEY columns, from one to five, each file line holds.
    */
   protected HashMap<Long, BformatAttr> primaryKeyMap;
   /**
    * Format attributes of the profile, keyed by attribute name; when two share a name, the later
    * one in the list replaces the earlier.
    */
   protected HashMap<String, BformatAttr> formatAttrNameMap;
   protected HashMap<String, Long> userNameMap;
   protected MasterRepositoryObject masterRepositoryObject;
   protected MasterDetailObject masterDetailObject;
   /**
    * Log writer created by the job stage and shared with the batch and finalize stages through the
    * job setting; null when the history names no log file.
    */
   protected PrintWriter logFileWriter;
   protected int numberOfItems;
   protected int fakePendingRequestId;
   protected Bprofile profile;
   protected BaseCatalog baseCatalog;
   private SessionFactory factory;
   /**
    * Static, so every engine instance in the JVM saves job history one at a time.
    */
   private static final Object historyLock = new Object();

   /**
    * Sets up empty maps and counters; the history record, repository and profile fields stay null
    * until importMultiThreadJob or importMultiThreadBatch fills them.
    */
   public PendingRequestImportEngine(Bsession session) {
      this.abortFlag = false;
      this.primaryKeyMap = new HashMap();
      this.formatAttrNameMap = new HashMap();
      this.userNameMap = new HashMap();
      this.logFileWriter = null;
      this.numberOfItems = 0;
      this.fakePendingRequestId = -1;
      this.bsession = session;
   }

   /**
    * Job stage, which prepares the shared state and hands the work to a batch message. Returns
    * false when an abort is found before the message is sent, and true otherwise, including an
    * abort found after sending. Failures set the ERROR status, write the cause and the
    * processed/total counts to the log, close the log and are rethrown wrapped in a
    * CatalogException.
    */
   public boolean importMultiThreadJob(BjobHistory pendingRequestImportHistoryVO) throws CatalogException {
      logger.log(Level.INFO, "Enter");
      JMSConnectionCustomObj jmsConnectionCustomObj = null;
      boolean result = true;
      long jobStartTime = System.currentTimeMillis();
      BufferedReader bufferedReader = null;
      // A job id is required because every later stage finds its state by it; without one, the
      // else branch throws before any state is touched.
      if (pendingRequestImportHistoryVO != null && pendingRequestImportHistoryVO.getBjob() != null && pendingRequestImportHistoryVO.getBjob().getJobId() != null) {
         try {
            this.pendingRequestImportHistoryVO = pendingRequestImportHistoryVO;
            // Resets every counter to zero and marks the job RUNNING, so that a rerun of the same
            // history record does not carry over old totals.
            this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_RUNNING);
            this.pendingRequestImportHistoryVO.setTotalItems(new Long(0L));
            this.pendingRequestImportHistoryVO.setProcessingCount(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumInserts(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumErrors(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumItemUpdates(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumItemErrors(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumAttrUpdates(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumAttrErrors(new Long(0L));
            this.pendingRequestImportHistoryVO.setNumDeletes(new Long(0L));
            logger.log(Level.FINE, "Initialize export job settings");
            // The repository and its detail are loaded only when the job names one; the steps
            // below dereference both.
            if (this.pendingRequestImportHistoryVO.getBjob().getBmasterRepository() != null) {
               this.masterRepositoryObject = repositoryFacade.getMasterRepository(this.pendingRequestImportHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(), this.bsession);
               this.masterDetailObject = repositoryFacade.getMasterDetail(this.pendingRequestImportHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(), this.bsession);
            }

            // The order matters. The key map needs the repository detail, the log writer needs the
            // history record's log file name, and the name map needs this.profile, which is set on
            // the line just before it.
            this.populatePrimaryKeyList();
            this.logFileWriter = this.createLogWriter(true);
            this.profile = this.masterRepositoryObject.getMasterRepository().getBprofile();
            this.populateFormatAttrNameMap();
            this.baseCatalog = CatalogFactory.getInstance().getCatalog(this.profile.getFormatTypeCode(), this.bsession);
            // Each abort check saves ABORT_ATTEMPT and returns false before anything is queued;
            // the third check also closes the open cursor.
            if (this.checkAbortStatus()) {
               logger.log(Level.FINE, "abort after updating history status");
               this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
               this.updateImportHistoryStatus(null);
               return false;
            }

            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("pendingRequest.import.start", this.bsession), Calendar.getInstance().getTime(), this.masterRepositoryObject.getMasterRepository().getName()));
            this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("pendingRequest.import.start", this.bsession), Calendar.getInstance().getTime(), this.masterRepositoryObject.getMasterRepository().getName()));
            if (this.checkAbortStatus()) {
               logger.log(Level.FINE, "abort after updating history status");
               this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
               this.updateImportHistoryStatus(null);
               return false;
            }

            long batchId = 0L;
            if (this.checkAbortStatus()) {
               logger.log(Level.FINE, "abort after updating history status");
               this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
               this.updateImportHistoryStatus(null);

               try {
                  logger.log(Level.INFO, "close cursor");
                  PendingRequestExportEngine.repositoryDataFacade.closeOpenCursor(this.bsession);
                  return false;
               } catch (CatalogException e) {
                  return false;
               }
            }

            // Saves the RUNNING status and zeroed counters before the settings are published, so
            // the batch stage starts from a saved record.
            this.updateImportHistoryStatus(null);
            logger.log(Level.INFO, "Store export job settings");
            Long jobId = this.pendingRequestImportHistoryVO.getBjob().getJobId();
            // Publishes everything the batch stage reads back by job id. The reader is still null
            // here, because the batch stage opens its own reader on the import file.
            PendingRequestImportJobSetting.getInstance().setPendingRequestImportJobSetting(jobId, this.pendingRequestImportHistoryVO, this.masterRepositoryObject, this.primaryKeyMap, this.formatAttrNameMap, this.logFileWriter, bufferedReader);
            logger.log(Level.FINE, "Start loop through batches");
            // Only one batch is ever queued: batch id 1 with a one-element item list.
            // importMultiThreadBatch then reads the whole file in that single batch.
            ArrayList<Long> itemList = new ArrayList();
            ++batchId;
            itemList.add(new Long(1L));
            if (itemList != null) {
               logger.log(Level.FINE, "Send notification of batchid=" + batchId);
               jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
               // Opens a JMS connection only for this send; the finally block closes it whether
               // the send succeeds or fails.
               JobsFacade.getInstance().sendBatchMessage(this.pendingRequestImportHistoryVO.getBjob().getJobId(), 26, new Long(batchId), itemList, this.bsession, jmsConnectionCustomObj);
            }

            // An abort after the message is sent marks the job setting as aborted, so that a batch
            // that has not started returns false, and this method still reports true.
            if (this.checkAbortStatus()) {
               try {
                  PendingRequestImportJobSetting.getInstance().abort(this.pendingRequestImportHistoryVO.getBjob().getJobId());
                  logger.log(Level.INFO, "close cursor");
                  PendingRequestExportEngine.repositoryDataFacade.closeOpenCursor(this.bsession);
                  result = true;
                  return result;
               } catch (CatalogException e) {
                  return true;
               }
            }

            logger.log(Level.FINE, "flush log");
            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", this.bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - jobStartTime)));
            this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", this.bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - jobStartTime)));
         } catch (CatalogException ex) {
            this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
            this.updateImportHistoryStatus(null);
            logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.import.failed", this.bsession), ex);
            result = false;
            this.writeLog(env.getMessageByLocale("pendingRequest.import.failed", this.bsession) + "  EXCEPTION: " + this.formatErrorMessage(ex));
            this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("pendingRequest.import.processed", this.bsession), String.valueOf(this.pendingRequestImportHistoryVO.getProcessingCount()), String.valueOf(this.pendingRequestImportHistoryVO.getTotalItems())));
            this.closeLog();
            Object[] vargs = new Object[0];
            throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, ex, this.bsession);
         } catch (Exception ex) {
            this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
            this.updateImportHistoryStatus(null);
            logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.import.failed", this.bsession), ex);
            result = false;
            this.writeLog(env.getMessageByLocale("pendingRequest.import.failed", this.bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
            this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("pendingRequest.import.processed", this.bsession), String.valueOf(this.pendingRequestImportHistoryVO.getProcessingCount()), String.valueOf(this.pendingRequestImportHistoryVO.getTotalItems())));
            this.closeLog();
            Object[] vargs = new Object[0];
            throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, ex, this.bsession);
         } finally {
            try {
               logger.log(Level.INFO, "close cursor");
               PendingRequestExportEngine.repositoryDataFacade.closeOpenCursor(this.bsession);
            } catch (CatalogException e) {
               ;
            }

            if (jmsConnectionCustomObj != null) {
               try {
                  JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
               } catch (Exception e) {
                  ;
               }
            }

         }

         logger.log(Level.INFO, "Exit");
         return result;
      } else {
         result = false;
         Object[] vargs = new Object[0];
         throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, this.bsession);
      }
   }

   /**
    * For a user login other than "system", ignoring case and surrounding spaces, builds a session
    * for that user by copying the engine session's fields and requests the attribute security map
    * in it. Then it loads the profile's primary-key map using the engine session.
    */
   private void populatePrimaryKeyList() throws Exception {
      if (this.pendingRequestImportHistoryVO.getUserLogin() != null && !this.pendingRequestImportHistoryVO.getUserLogin().trim().equalsIgnoreCase("system")) {
         Buser user = AdminFacade.getInstance().getUser(this.pendingRequestImportHistoryVO.getUserLogin(), this.bsession);
         Bsession userSession = new Bsession(user, this.bsession.getLoginDatetime(), this.bsession.getLogoutDatetime(), this.bsession.getRemoteHost(), this.bsession.getDisableExpirationInd(), this.bsession.getReclock(), this.bsession.getLanguage(), this.bsession.getEncoding(), null, this.bsession.getSecurityContextValue());
         SecurityFacade.getInstance().getAttrSecurityMap(this.masterRepositoryObject.getMasterRepository().getRepositoryId(), 0, userSession);
      }

      // Keyed by Long id. Its size later drives setOptionalPKeys; for example, a size of 3 means
      // each line carries PKEY1 to PKEY3.
      this.primaryKeyMap = ProfileFacade.getInstance().getProfilePrimaryKeyHash(this.masterDetailObject.getBProfile().getProfileId(), this.bsession);
   }

   /**
    * Rebuilds the name map from the profile's format attribute list. This.profile must already be
    * set, which importMultiThreadJob does first.
    */
   private void populateFormatAttrNameMap() throws Exception {
      this.formatAttrNameMap = new HashMap();
      List<BformatAttr> formatAttrList = ProfileFacade.getInstance().getFormatAttrList(this.profile.getProfileId(), false, this.bsession);

      BformatAttr formatAttr;
      // The map put sits in the loop's update clause, so it runs once per attribute, right after
      // that attribute is read.
      for(Iterator<BformatAttr> formatAttrIterator = formatAttrList.iterator(); formatAttrIterator.hasNext(); this.formatAttrNameMap.put(formatAttr.getName(), formatAttr)) {
         formatAttr = formatAttrIterator.next();
      }

   }

   /**
    * Reads the job's additional XML and returns the file time zone, or null when there is no XML,
    * when either time-zone value is missing, or when the offset does not parse.
    * TRANSACTION_TYPE_CODE and APPROVAL_IND are appended to the caller's buffers, which act as
    * output parameters.
    */
   private SimpleTimeZone getInfoFromXmlData(String additionalXmlData, StringBuffer tTypeCodeBuf, StringBuffer appReqIndBuf) throws Exception {
      SimpleTimeZone fileTimeZone = null;
      if (additionalXmlData != null) {
         // The XML is loaded into a throwaway repository item so that ItemData can expose it as a
         // JDOM Document.
         BmasterRepositoryItem tmpItem = new BmasterRepositoryItem();
         tmpItem.setAttrData(additionalXmlData);
         ItemData itemData = new ItemData(tmpItem);
         Document currentDoc = itemData.getDoc();
         List<Content> currentChildren = currentDoc.getContent();
         String fileTimeZoneRawOffsetStr = "";
         String fileTimeZoneID = "";
         Iterator<Content> childIterator = currentChildren.iterator();

         // The outer while(true) loops do not repeat: the inner loop walks the top-level content
         // once and the method returns right after it.
         while(true) {
            while(true) {
               while(childIterator.hasNext()) {
                  Content currentElement = childIterator.next();
                  if (currentElement instanceof Element) {
                     Element elem = (Element)currentElement;
                     List<Element> currentAttrs = elem.getChildren();
                     Iterator<Element> attrIterator = currentAttrs.iterator();

                     while(attrIterator.hasNext()) {
                        Element attr = attrIterator.next();
                        logger.fine("currentChild..." + attr.getName() + " VALUE: " + attr.getValue());
                        // Only the children of top-level elements are scanned. When a name
                        // repeats, the buffers collect the values joined together, while the
                        // time-zone strings keep the last value.
                        if (attr.getName().equals("TRANSACTION_TYPE_CODE")) {
                           tTypeCodeBuf.append(attr.getValue());
                        } else if (attr.getName().equals("APPROVAL_IND")) {
                           appReqIndBuf.append(attr.getValue());
                        } else if (attr.getName().equals("FILE_TIMEZONE_RAWOFFSET")) {
                           fileTimeZoneRawOffsetStr = attr.getValue();
                        } else if (attr.getName().equals("FILE_TIMEZONE_ID")) {
                           fileTimeZoneID = attr.getValue();
                        }
                     }
                  }
               }

               // Both the zone ID and the raw offset are needed. For example, an offset of
               // "3600000" with any ID gives a zone at UTC+1, because SimpleTimeZone takes the
               // offset in milliseconds.
               if (fileTimeZoneID != null && !fileTimeZoneID.equals("") && fileTimeZoneRawOffsetStr != null && !fileTimeZoneRawOffsetStr.equals("")) {
                  try {
                     fileTimeZone = new SimpleTimeZone(Integer.parseInt(fileTimeZoneRawOffsetStr), fileTimeZoneID);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }

               return fileTimeZone;
            }
         }
      } else {
         return fileTimeZone;
      }
   }

   /**
    * Batch stage. It returns false when the job setting is unknown or aborted, or when an abort is
    * found. Otherwise it stages each data line into a new temp table, runs the import or delete
    * procedure, logs every flagged row, drops the table and saves the COMPLETED status with the
    * procedure's counts. Any failure is logged and rethrown as a CatalogException.
    */
   public boolean importMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException {
      logger.log(Level.INFO, "Enter batchId=" + batchId);
      // Default approval flag for new pending requests; APPROVAL_IND in the job XML overrides it.
      String approvalRequiredIndStr = env.getConfig("pendingRequest.import.newPending.approvalRequired", "true");
      int approvalReqInd = 0;
      boolean result = true;
      long batchStartTime = System.currentTimeMillis();
      long readTime = System.currentTimeMillis();
      long loadTime = System.currentTimeMillis();
      long logTime = System.currentTimeMillis();
      BufferedReader bRdr = null;
      boolean writeTransformErrors = true;
      boolean batchError = false;
      int rowsInserted = 0;
      // Rows per commit while staging; it has no default here, so a missing key makes parseInt
      // throw before any work is done.
      int numRowsPerCommit = Integer.parseInt(env.getConfig("catalog.page.size"));
      long fileProcessed = 0L;
      boolean doSPCall = true;
      // A null result means no settings are stored for this job id, which is handled like an abort
      // and returns false.
      Boolean hasAborted = PendingRequestImportJobSetting.getInstance().isAborted(jobId);
      if (hasAborted != null && !hasAborted) {
         this.masterRepositoryObject = PendingRequestImportJobSetting.getInstance().getMasterRepositoryObject(jobId);
         // Without the stored repository the batch cannot run, so it fails at once instead of
         // returning quietly.
         if (this.masterRepositoryObject == null) {
            logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.import.failed", this.bsession));
            result = false;
            Object[] vargs = new Object[0];
            throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, this.bsession);
         } else {
            CustomHibernateSession chSession = null;

            try {
               // The Hibernate session is passed only to history saves; the staging inserts and
               // the procedure use the separate JDBC connection opened below.
               this.factory = DataAccessManager.getFactory();
               chSession = new CustomHibernateSession(this.factory);
               Session session = chSession.getSession();
               // Reloads the history record, log writer and maps that importMultiThreadJob stored,
               // so this engine instance can run without having run the job stage.
               this.pendingRequestImportHistoryVO = PendingRequestImportJobSetting.getInstance().getPendingRequestImportHistoryVO(jobId);
               this.logFileWriter = PendingRequestImportJobSetting.getInstance().getLogFileWriter(jobId);
               this.primaryKeyMap = PendingRequestImportJobSetting.getInstance().getPrimaryKeyMap(jobId);
               this.formatAttrNameMap = PendingRequestImportJobSetting.getInstance().getFormatAttrNameMap(jobId);
               // Opening the reader also sets the history total to the file length in bytes, until
               // the end of staging replaces it with the line count.
               bRdr = this.createImportReader();
               // Checked again because the reader was opened after the first check, which gives an
               // abort one more chance to stop the batch before any database work.
               hasAborted = PendingRequestImportJobSetting.getInstance().isAborted(jobId);
               if (hasAborted != null && !hasAborted) {
                  this.profile = this.masterRepositoryObject.getMasterRepository().getBprofile();
                  this.baseCatalog = CatalogFactory.getInstance().getCatalog(this.profile.getFormatTypeCode(), this.bsession);
                  if (this.checkAbortStatus()) {
                     PendingRequestImportJobSetting.getInstance().abort(this.pendingRequestImportHistoryVO.getBjob().getJobId());
                     return false;
                  }

                  logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", this.bsession), Calendar.getInstance().getTime(), String.valueOf(batchId)));
                  this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", this.bsession), Calendar.getInstance().getTime(), String.valueOf(batchId)));
                  logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
                  // "I" is the default; only a TRANSACTION_TYPE_CODE of exactly "D" selects the
                  // delete procedure later.
                  String transactionTypeCode = "I";
                  String additionalXmlData = this.pendingRequestImportHistoryVO.getBjob().getAdditionalXmlData();
                  StringBuffer tTypeCodeBuf = new StringBuffer();
                  StringBuffer appReqIndBuf = new StringBuffer();
                  SimpleTimeZone fileTimeZone = this.getInfoFromXmlData(additionalXmlData, tTypeCodeBuf, appReqIndBuf);
                  // Both formats get the file's time zone, so date text in the file is read as the
                  // file's local time instead of the server's.
                  ArrayList<SimpleDateFormat> dateFormatList = new ArrayList();
                  SimpleDateFormat fileDateFormat1 = new SimpleDateFormat(DateUtility.getInputTimestampFormat());
                  if (fileTimeZone != null) {
                     fileDateFormat1.setTimeZone(fileTimeZone);
                  }

                  dateFormatList.add(fileDateFormat1);
                  SimpleDateFormat fileDateFormat2 = new SimpleDateFormat(TIMESTAMP_FORMAT_PATTERN);
                  if (fileTimeZone != null) {
                     fileDateFormat2.setTimeZone(fileTimeZone);
                  }

                  dateFormatList.add(fileDateFormat2);
                  if (tTypeCodeBuf.length() > 0) {
                     transactionTypeCode = tTypeCodeBuf.toString();
                  }

                  if (appReqIndBuf.length() > 0) {
                     approvalRequiredIndStr = appReqIndBuf.toString();
                  }

                  // Only "true", ignoring case and surrounding spaces, sends 1 to the procedure;
                  // any other XML value, such as "yes", sends 0.
                  if (approvalRequiredIndStr != null && approvalRequiredIndStr.trim().equalsIgnoreCase("true")) {
                     approvalReqInd = 1;
                  }

                  logger.log(Level.FINE, "approvalRequiredIndStr = " + approvalRequiredIndStr);
                  long numInserts = 0L;
                  long numErrors = 0L;
                  long numItems = 0L;
                  long numItemErrors = 0L;
                  long numAttrs = 0L;
                  long numAttrError = 0L;
                  long numDeletes = 0L;
                  int lineNumber = 0;
                  int numOfActualLines = 0;
                  if (doSPCall) {
                     PreparedStatement st = null;
                     Connection conn = null;
                     String prTempTableName = null;

                     try {
                        // Status READ_DATA is set both in the shared job setting and in the saved
                        // history record, so the two views stay consistent.
                        this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_READ_DATA);
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryStatus(jobId, EPIMConstants.PENDING_REQUEST_JOB_READ_DATA);
                        this.updateImportHistoryStatus(session);
                        if (this.checkAbortStatus()) {
                           PendingRequestImportJobSetting.getInstance().abort(this.pendingRequestImportHistoryVO.getBjob().getJobId());
                           return false;
                        }

                        // The file rows are staged in a temporary table; up to three names are tried.
                        int retry = 0;
                        boolean isTableCreated = false;
                        Exception tableCreateException = null;

                        // Each failed attempt makes a fresh name, so up to three tries are made. A
                        // call that returns false without throwing ends the loop at once, because
                        // retry is set past the limit, and then the generic exception below is
                        // thrown.
                        while(!isTableCreated && retry < 3) {
                           try {
                              prTempTableName = "PRTemp_" + getUniqueNumber();
                              isTableCreated = pendingRequestFacade.createTempPendingImportTable(prTempTableName, this.bsession);
                              retry = 4;
                           } catch (Exception e) {
                              ++retry;
                              tableCreateException = e;
                           }
                        }

                        // Rethrows the last creation error, or a new exception naming the last
                        // table tried, so the batch fails before any file line is read.
                        if (!isTableCreated) {
                           if (tableCreateException == null) {
                              tableCreateException = new Exception("Error creating temp table " + prTempTableName);
                           }

                           throw tableCreateException;
                        }

                        // The 28 placeholders line up with setStatementParameters. ID holds the
                        // file line number, and the ERROR_IND and *_ERROR columns start at 0.
                        String insertSQL = "INSERT INTO " + prTempTableName + " (" + "ID, REPOSITORY_NAME, CHANGE_REQUEST_NAME, CREATED_BY_LOGIN, " + "EFFECTIVE_DATE, EXPIRATION_DATE, " + "PKEY1, PKEY2, PKEY3, PKEY4, PKEY5,ATTR_NAME, " + "ATTR_VALUE, ATTR_REVERT_VALUE, APPLIED_STATUS, " + "ITEM_ID, FORMAT_ATTR_ID, REPOSITORY_ID, CREATED_BY, " + "ERROR_IND, RequestId, RequestDetailId, USER_ERROR, REPO_ERROR, " + "ATTR_ERROR, ITEM_ERROR, REQUEST_ERROR, DETAIL_ERROR " + ") VALUES ( " + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, ?" + ") ";
                        String url = DataAccessManager.getUrl();
                        String username = DataAccessManager.getUser();
                        String password = DataAccessManager.getPassword();
                        // A separate connection with auto-commit off, so staged rows become
                        // visible only at the explicit commits below.
                        conn = DriverManager.getConnection(url, username, password);
                        conn.setAutoCommit(false);
                        st = conn.prepareStatement(insertSQL);
                        // The first line is the header row and is skipped.
                        String sInputLine = bRdr.readLine();
                        ++lineNumber;
                        // An empty first line or an empty file skips the whole loop, and the
                        // procedure then runs on an empty table.
                        if (sInputLine != null && !sInputLine.equals("")) {
                           // Progress is counted in bytes from getBytes() in the platform charset,
                           // without line terminators, to match the byte-based total set when the
                           // reader was opened.
                           fileProcessed += (long)sInputLine.getBytes().length;
                           sInputLine = bRdr.readLine();
                           ++lineNumber;
                           if (sInputLine != null) {
                              fileProcessed += (long)sInputLine.getBytes().length;
                           }

                           // Staging stops at the first blank or whitespace-only line, so lines
                           // after a blank one are never read.
                           while(sInputLine != null && sInputLine.trim().length() > 0 && !sInputLine.trim().equals("") && !hasAborted) {
                              ++numOfActualLines;

                              try {
                                 // A line that fails to parse or insert is written to the log with
                                 // its line number and then skipped; the rest of the file still
                                 // loads.
                                 this.setStatementParameters(sInputLine, st, lineNumber, dateFormatList);
                                 st.execute();
                                 ++rowsInserted;
                                 if (lineNumber % numRowsPerCommit == 0) {
                                    conn.commit();
                                    if (this.checkAbortStatus()) {
                                       PendingRequestImportJobSetting.getInstance().abort(this.pendingRequestImportHistoryVO.getBjob().getJobId());
                                       return false;
                                    }

                                    // Every counter is still zero at this point; only
                                    // processingCount changes here, carrying the bytes read so
                                    // far.
                                    this.pendingRequestImportHistoryVO.setNumInserts(new Long(numInserts));
                                    this.pendingRequestImportHistoryVO.setNumErrors(new Long(numErrors));
                                    this.pendingRequestImportHistoryVO.setNumItemUpdates(new Long(numItems));
                                    this.pendingRequestImportHistoryVO.setNumItemErrors(new Long(numItemErrors));
                                    this.pendingRequestImportHistoryVO.setNumAttrUpdates(new Long(numAttrs));
                                    this.pendingRequestImportHistoryVO.setNumAttrErrors(new Long(numAttrError));
                                    this.pendingRequestImportHistoryVO.setNumDeletes(new Long(numDeletes));
                                    this.pendingRequestImportHistoryVO.setProcessingCount(new Long(fileProcessed));
                                    PendingRequestImportJobSetting.getInstance().updateImportHistoryProcessingCount(jobId, fileProcessed);
                                    PendingRequestImportJobSetting.getInstance().updateImportHistoryCounts(jobId, numInserts, numErrors, numItems, numItemErrors, numAttrs, numAttrError, numDeletes);
                                    this.updateImportHistoryStatus(session);
                                 }
                              } catch (SQLException e) {
                                 this.writeLog("Error loading file at line number " + lineNumber + " could not insert line into database:");
                                 this.writeLog("\t" + e.getMessage());
                                 this.writeLog("\t" + sInputLine);
                              } catch (Exception e) {
                                 this.writeLog("Error loading file at line number " + lineNumber + " could not insert into database:");
                                 this.writeLog("\t" + e.getMessage());
                                 this.writeLog("\t" + sInputLine);
                              }

                              sInputLine = bRdr.readLine();
                              ++lineNumber;
                              if (sInputLine != null) {
                                 fileProcessed += (long)sInputLine.getBytes().length;
                              }
                           }
                        }

                        // A final abort check before the staged rows are committed and handed to
                        // the procedure.
                        if (this.checkAbortStatus()) {
                           PendingRequestImportJobSetting.getInstance().abort(this.pendingRequestImportHistoryVO.getBjob().getJobId());
                           return false;
                        }

                        this.pendingRequestImportHistoryVO.setNumInserts(new Long(numInserts));
                        this.pendingRequestImportHistoryVO.setNumErrors(new Long(numErrors));
                        this.pendingRequestImportHistoryVO.setNumItemUpdates(new Long(numItems));
                        this.pendingRequestImportHistoryVO.setNumItemErrors(new Long(numItemErrors));
                        this.pendingRequestImportHistoryVO.setNumAttrUpdates(new Long(numAttrs));
                        this.pendingRequestImportHistoryVO.setNumAttrErrors(new Long(numAttrError));
                        this.pendingRequestImportHistoryVO.setNumDeletes(new Long(numDeletes));
                        // After staging, processingCount changes meaning to the number of rows
                        // inserted and totalItems to the number of data lines read, replacing the
                        // byte values.
                        this.pendingRequestImportHistoryVO.setProcessingCount(new Long(rowsInserted));
                        this.pendingRequestImportHistoryVO.setTotalItems(new Long(numOfActualLines));
                        this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_IMPORT_DATA);
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryTotalItems(jobId, numOfActualLines);
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryProcessingCount(jobId, rowsInserted);
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryCounts(jobId, numInserts, numErrors, numItems, numItemErrors, numAttrs, numAttrError, numDeletes);
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryStatus(jobId, EPIMConstants.PENDING_REQUEST_JOB_IMPORT_DATA);
                        this.updateImportHistoryStatus(session);
                        // Commits the last partial page so the procedure sees every staged row.
                        conn.commit();
                        readTime = System.currentTimeMillis();
                        loadTime = System.currentTimeMillis();
                        logTime = System.currentTimeMillis();
                        this.writeLog("Completed reading file with " + lineNumber + " lines in  " + (readTime - batchStartTime) + " ms.");

                        // The stored procedure turns the staged rows into pending requests.
                        CallableStatement callStatement = null;

                        try {
                           String sql;
                           // Both procedures take the temp table name, the repository id and the
                           // approval flag, and return six integer out parameters
                           // (java.sql.Types.INTEGER is 4).
                           if (transactionTypeCode.equals("D")) {
                              sql = "{call epim_pending_request_import_delete (?,?,?,?,?,?,?,?,?)}";
                           } else {
                              sql = "{call epim_pending_request_import (?,?,?,?,?,?,?,?,?)}";
                           }

                           callStatement = conn.prepareCall(sql);
                           callStatement.setString(1, prTempTableName);
                           callStatement.setInt(2, this.masterRepositoryObject.getMasterRepository().getRepositoryId().intValue());
                           callStatement.setInt(3, approvalReqInd);
                           callStatement.registerOutParameter(4, 4);
                           callStatement.registerOutParameter(5, 4);
                           callStatement.registerOutParameter(6, 4);
                           callStatement.registerOutParameter(7, 4);
                           callStatement.registerOutParameter(8, 4);
                           callStatement.registerOutParameter(9, 4);
                           callStatement.execute();
                           conn.commit();
                           // Out parameter 4 is the delete count for "D" and the insert count
                           // otherwise; parameter 9 gives the attribute errors only for the import
                           // procedure.
                           if (transactionTypeCode.equals("D")) {
                              numDeletes = callStatement.getInt(4);
                              numAttrError = 0L;
                           } else {
                              numInserts = callStatement.getInt(4);
                              numAttrError = callStatement.getInt(9);
                           }

                           numItems = callStatement.getInt(5);
                           numAttrs = callStatement.getInt(6);
                           numErrors = callStatement.getInt(7);
                           numItemErrors = callStatement.getInt(8);
                           loadTime = System.currentTimeMillis();
                           logTime = System.currentTimeMillis();
                           this.writeLog("Completed loading pending in  " + (loadTime - readTime) + " ms. with total time of " + (loadTime - batchStartTime) + " ms.");
                        } catch (Exception e) {
                           this.writeLog("Error transforming data loaded from file into pending requests.");
                           this.writeLog("\t" + e.getMessage());
                           batchError = true;
                        } finally {
                           try {
                              if (callStatement != null) {
                                 callStatement.close();
                              }
                           } catch (Exception closeEx) {
                              ;
                           }

                        }

                        // Saves the procedure's counts with status REPORT_ERRORS before the error
                        // rows are read.
                        this.pendingRequestImportHistoryVO.setNumInserts(new Long(numInserts));
                        this.pendingRequestImportHistoryVO.setNumErrors(new Long(numErrors));
                        this.pendingRequestImportHistoryVO.setNumItemUpdates(new Long(numItems));
                        this.pendingRequestImportHistoryVO.setNumItemErrors(new Long(numItemErrors));
                        this.pendingRequestImportHistoryVO.setNumAttrUpdates(new Long(numAttrs));
                        this.pendingRequestImportHistoryVO.setNumAttrErrors(new Long(numAttrError));
                        this.pendingRequestImportHistoryVO.setNumDeletes(new Long(numDeletes));
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryCounts(jobId, numInserts, numErrors, numItems, numItemErrors, numAttrs, numAttrError, numDeletes);
                        PendingRequestImportJobSetting.getInstance().updateImportHistoryStatus(jobId, EPIMConstants.PENDING_REQUEST_JOB_REPORT_ERRORS);
                        this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_REPORT_ERRORS);
                        this.updateImportHistoryStatus(session);
                        if (writeTransformErrors) {
                           ResultSet rsErrors = null;
                           Statement stmtErrors = null;

                           try {
                              stmtErrors = conn.createStatement();
                              // The inserts wrote 0 to ERROR_IND and to every *_ERROR flag, so
                              // each row found here was flagged after staging.
                              String selErrorSQL = "SELECT ID, USER_ERROR, REPO_ERROR, ATTR_ERROR, ITEM_ERROR, REQUEST_ERROR, DETAIL_ERROR, REPOSITORY_NAME, CHANGE_REQUEST_NAME, CREATED_BY_LOGIN, PKEY1, PKEY2, PKEY3, PKEY4, PKEY5, ATTR_NAME, ATTR_VALUE ";
                              selErrorSQL = selErrorSQL + " FROM " + prTempTableName + " WHERE (ERROR_IND = 1)";
                              rsErrors = stmtErrors.executeQuery(selErrorSQL);
                              if (rsErrors != null) {
                                 while(rsErrors.next()) {
                                    int id = rsErrors.getInt(1);
                                    // One staged row can carry several flags, and each raised flag
                                    // writes its own indented line under the row's ID, which is
                                    // the file line number.
                                    boolean userError = rsErrors.getInt(2) == 1;
                                    boolean repoError = rsErrors.getInt(3) == 1;
                                    boolean attrError = rsErrors.getInt(4) == 1;
                                    boolean itemError = rsErrors.getInt(5) == 1;
                                    boolean rqstError = rsErrors.getInt(6) == 1;
                                    boolean detError = rsErrors.getInt(7) == 1;
                                    String repo = this.setResultSetString(rsErrors, 8);
                                    String rqName = this.setResultSetString(rsErrors, 9);
                                    String uName = this.setResultSetString(rsErrors, 10);
                                    String pk1 = this.setResultSetString(rsErrors, 11);
                                    String pk2 = this.setResultSetString(rsErrors, 12);
                                    String pk3 = this.setResultSetString(rsErrors, 13);
                                    String pk4 = this.setResultSetString(rsErrors, 14);
                                    String pk5 = this.setResultSetString(rsErrors, 15);
                                    String attName = this.setResultSetString(rsErrors, 16);
                                    String attrVal = this.setResultSetString(rsErrors, 17);
                                    this.writeLog("Error at line number: " + id);
                                    if (userError) {
                                       this.writeLog("\tUser not found - " + uName);
                                    }

                                    if (repoError) {
                                       this.writeLog("\tRepository not found - " + repo);
                                    }

                                    if (attrError) {
                                       this.writeLog("\tAttribute not found - " + attName + ", attrVal=" + attrVal);
                                    }

                                    if (itemError) {
                                       // Only key parts that are not null are bracketed; for
                                       // example, keys "A" and "B" with the rest null print
                                       // "[A][B]".
                                       this.writeLog("\tItem Not found - [" + pk1 + "]" + (pk2 != null ? "[" + pk2 + "]" : "") + (pk3 != null ? "[" + pk3 + "]" : "") + (pk4 != null ? "[" + pk4 + "]" : "") + (pk5 != null ? "[" + pk5 + "]" : ""));
                                    }

                                    if (rqstError) {
                                       this.writeLog("\tUnable to create request - " + rqName);
                                    }

                                    if (detError) {
                                       this.writeLog("\tUnable to create request details");
                                    }
                                 }
                              }

                              logTime = System.currentTimeMillis();
                              this.writeLog("Completed logging " + numErrors + " errors in  " + (logTime - readTime) + " ms. with total time of " + (logTime - batchStartTime) + " ms.");
                           } catch (Exception e) {
                              this.writeLog("Error in reporting out pending requests errors.");
                              this.writeLog("\t" + e.getMessage());
                           } finally {
                              try {
                                 if (rsErrors != null) {
                                    rsErrors.close();
                                 }
                              } catch (Exception closeEx) {
                                 ;
                              }

                              try {
                                 if (stmtErrors != null) {
                                    stmtErrors.close();
                                 }
                              } catch (Exception closeEx) {
                                 ;
                              }

                           }
                        }

                        // Commits whatever the error report read, before the finally block drops
                        // the table.
                        conn.commit();
                     } catch (Exception e) {
                        throw e;
                     } finally {
                        if (st != null) {
                           st.close();
                        }

                        if (prTempTableName != null) {
                           try {
                              pendingRequestFacade.deleteTempPendingImportTable(prTempTableName, this.bsession);
                           } catch (Exception e) {
                              this.writeLog("Error removing temp table");
                              this.writeLog("\t" + e.getMessage());
                           }
                        }

                        if (conn != null) {
                           try {
                              conn.close();
                           } catch (Exception closeEx) {
                              ;
                           }
                        }

                     }

                     // Raised only after cleanup, so the procedure failure reaches the caller as a
                     // CatalogException through the general catch below.
                     if (batchError) {
                        throw new Exception("Import failed.");
                     }

                     logger.log(Level.INFO, "\tupdate batch status counts batchId=" + batchId);
                     logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", this.bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - batchStartTime)));
                     this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", this.bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - batchStartTime)));
                     this.pendingRequestImportHistoryVO.setNumInserts(new Long(numInserts));
                     this.pendingRequestImportHistoryVO.setNumErrors(new Long(numErrors));
                     this.pendingRequestImportHistoryVO.setNumItemUpdates(new Long(numItems));
                     this.pendingRequestImportHistoryVO.setNumItemErrors(new Long(numItemErrors));
                     this.pendingRequestImportHistoryVO.setNumAttrUpdates(new Long(numAttrs));
                     this.pendingRequestImportHistoryVO.setNumAttrErrors(new Long(numAttrError));
                     this.pendingRequestImportHistoryVO.setNumDeletes(new Long(numDeletes));
                     // COMPLETED is set here for this batch;
                     // pendingRequestImportFinalizeMultiThread later reads this status to pick the
                     // final one.
                     this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
                     PendingRequestImportJobSetting.getInstance().updateImportHistoryCounts(jobId, numInserts, numErrors, numItems, numItemErrors, numAttrs, numAttrError, numDeletes);
                     PendingRequestImportJobSetting.getInstance().updateImportHistoryStatus(jobId, EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
                     this.updateImportHistoryStatus(session);
                     return result;
                  } else {
                     return result;
                  }
               } else {
                  return false;
               }
            } catch (CatalogException ex) {
               logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.import.failed", this.bsession));
               result = false;
               this.writeLog(env.getMessageByLocale("pendingRequest.import.failed", this.bsession));
               Object[] vargs = new Object[0];
               throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, ex, this.bsession);
            } catch (Exception ex) {
               ex.printStackTrace();
               logger.log(Level.SEVERE, env.getMessageByLocale("pendingRequest.import.failed", this.bsession));
               result = false;
               this.writeLog(env.getMessageByLocale("pendingRequest.import.failed", this.bsession));
               Object[] vargs = new Object[0];
               throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, ex, this.bsession);
            } finally {
               try {
                  if (chSession != null) {
                     chSession.closeIfLocal();
                  }
               } catch (Exception e) {
                  logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                  Object[] vargs = new Object[0];
                  throw new CatalogException("pendingRequest.import", "pendingRequest.error.import", vargs, e, this.bsession);
               }

               this.closeBufferedReader(bRdr);
               logger.log(Level.INFO, "Exit batchId=" + batchId);
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Returns null for SQL NULL, as wasNull reports it, so the error lines can leave out absent key
    * parts.
    */
   private String setResultSetString(ResultSet rs, int col) throws Exception {
      String retValue = rs.getString(col);
      if (rs.wasNull()) {
         retValue = null;
      }

      return retValue;
   }

   /**
    * Final stage. It maps the history status to a final one, writes the outcome and
    * processed/total counts to the shared log, and closes that log. It has to run after every
    * batch, because batches write through the same writer. The updated record is returned without
    * being saved here.
    */
   public BjobHistory pendingRequestImportFinalizeMultiThread(Long jobId, BjobHistory historyVO) throws CatalogException {
      logger.log(Level.INFO, "Enter jobId = " + jobId);
      this.pendingRequestImportHistoryVO = historyVO;
      this.logFileWriter = PendingRequestImportJobSetting.getInstance().getLogFileWriter(jobId);
      // Without a saved history id or a status, nothing is written except the close, and the
      // record is returned unchanged.
      if (this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getJobHistoryId() != null && this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getStatus() != null) {
         Long status = this.pendingRequestImportHistoryVO.getStatus();
         // ABORT_ATTEMPT or ABORTED becomes ABORTED, ERROR or QUEUE becomes ERROR, and COMPLETED
         // or RUNNING becomes COMPLETED; any other status is left as it is.
         if (status != EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT && status != EPIMConstants.PENDING_REQUEST_JOB_ABORTED) {
            if (status == EPIMConstants.PENDING_REQUEST_JOB_ERROR || status == EPIMConstants.PENDING_REQUEST_JOB_QUEUE) {
               this.writeLog(env.getMessageByLocale("pendingRequest.import.failed", this.bsession) + " PENDING_REQUEST_JOB_ERROR or PENDING_REQUEST_JOB_QUEUE status");
               this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
            } else if (status == EPIMConstants.PENDING_REQUEST_JOB_COMPLETED || status == EPIMConstants.PENDING_REQUEST_JOB_RUNNING) {
               this.writeLog(env.getMessageByLocale("pendingRequest.import.success", this.bsession));
               this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
            }
         } else {
            this.writeLog(env.getMessageByLocale("pendingRequest.import.aborted", this.bsession));
            this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORTED);
         }

         this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("pendingRequest.import.processed", this.bsession), String.valueOf(this.pendingRequestImportHistoryVO.getProcessingCount()), String.valueOf(this.pendingRequestImportHistoryVO.getTotalItems())));
      }

      logger.log(Level.INFO, "Exit jobId=" + jobId);
      // Closing here ends the shared writer for the whole job, not just for this engine instance.
      this.closeLog();
      return this.pendingRequestImportHistoryVO;
   }

   /**
    * Opens the given path, appending when asked. A writer is built only when the history record
    * names a non-empty log file; otherwise it returns null.
    */
   protected PrintWriter createLogWriter(String name, boolean append) throws CatalogException {
      logger.log(Level.INFO, "Enter");
      PrintWriter writer = null;
      if (this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getLogfile() != null && this.pendingRequestImportHistoryVO.getLogfile().length() > 0) {
         try {
            FileOutputStream out = new FileOutputStream(name, append);

            try {
               // The writer flushes automatically on println, so each log line reaches the file
               // right away.
               writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, this.encoding)), true);
            } catch (UnsupportedEncodingException e) {
               logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
               writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
            }
         } catch (IOException ioe) {
            Object[] vargs = new Object[]{name};
            throw new CatalogException("pendingRequest.import", "catalog.error.setLogFile", vargs, ioe, this.bsession);
         }
      }

      logger.log(Level.INFO, "Exit");
      return writer;
   }

   /**
    * Synchronized so lines from concurrent calls on the same engine are not interleaved. When
    * there is no writer, the message goes to the class logger at INFO instead.
    */
   protected synchronized void writeLog(String msg) {
      if (this.logFileWriter != null) {
         this.logFileWriter.println(msg);
         this.logFileWriter.flush();
      } else {
         logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
      }

   }

   protected synchronized void closeLog() {
      if (this.logFileWriter != null) {
         this.logFileWriter.close();
      }

   }

   /**
    * Asks the jobs facade whether the job was aborted, and on true sets ABORT_ATTEMPT on the
    * in-memory record only. Without a job id, or if the check throws, it returns false.
    */
   protected boolean checkAbortStatus() {
      logger.log(Level.FINE, "check abort status");
      boolean abort = false;

      try {
         if (this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getBjob() != null && this.pendingRequestImportHistoryVO.getBjob().getJobId() != null) {
            abort = jobsFacade.checkAbortStatus(this.pendingRequestImportHistoryVO.getBjob().getJobId());
            if (abort) {
               this.pendingRequestImportHistoryVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT);
            }
         }

         logger.log(Level.FINE, "check abort status=" + abort);
      } catch (Exception e) {
         ;
      }

      return abort;
   }

   /**
    * Saves the history record under the static lock and keeps the returned copy. It does nothing
    * until the record has a job history id, and a save failure is rethrown with its own message
    * code.
    */
   protected void updateImportHistoryStatus(Session session) throws CatalogException {
      try {
         synchronized(historyLock) {
            if (this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getJobHistoryId() != null) {
               this.pendingRequestImportHistoryVO = historyFacade.storeJobHistory(this.pendingRequestImportHistoryVO, this.bsession);
            }
         }
      } catch (CatalogException ex) {
         Object[] vargs = new Object[0];
         throw new CatalogException("pendingRequest.import", "pendingRequest.error.import.updatePendingRequestHistoryStatus", vargs, ex, this.bsession);
      }
   }

   /**
    * Like the path variant, but it builds the path from the configured log directory plus the
    * history's log file name; it returns null when no name is set.
    */
   protected PrintWriter createLogWriter(boolean append) throws CatalogException {
      logger.log(Level.INFO, "Enter");
      PrintWriter writer = null;
      if (this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getLogfile() != null && this.pendingRequestImportHistoryVO.getLogfile().length() > 0) {
         String logFileFullPath = FileUtility.getValidPathString(logPath) + this.pendingRequestImportHistoryVO.getLogfile();
         logger.log(Level.INFO, "LogFile path:" + logFileFullPath);

         try {
            FileOutputStream out = new FileOutputStream(logFileFullPath, append);

            try {
               writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, this.encoding)), true);
            } catch (UnsupportedEncodingException e) {
               logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
               writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
            }
         } catch (IOException ioe) {
            Object[] vargs = new Object[]{logFileFullPath};
            throw new CatalogException("pendingRequest.import", "catalog.error.setLogFile", vargs, ioe, this.bsession);
         }
      }

      logger.log(Level.INFO, "Exit");
      return writer;
   }

   /**
    * Opens the import file at the configured copy directory plus the history's file name, and
    * records the file length in bytes as the history total. It throws when no file name is set,
    * since a null reader is never returned.
    */
   protected BufferedReader createImportReader() throws CatalogException {
      logger.log(Level.INFO, "Enter");
      BufferedReader bufferedReader = null;
      String exportFileFullPath = "";
      if (this.pendingRequestImportHistoryVO != null && this.pendingRequestImportHistoryVO.getFilename() != null && this.pendingRequestImportHistoryVO.getFilename().length() > 0) {
         exportFileFullPath = FileUtility.getValidPathString(outputPath) + this.pendingRequestImportHistoryVO.getFilename();
         logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);

         try {
            File f = new File(exportFileFullPath);
            this.pendingRequestImportHistoryVO.setTotalItems(new Long(f.length()));
            bufferedReader = new BufferedReader(FileUtility.fileToReader(f, null));
         } catch (IOException ioe) {
            Object[] vargs = new Object[]{exportFileFullPath};
            throw new CatalogException("pendingRequest.import", "pendingRequest.import.initializingExportFile", vargs, ioe, this.bsession);
         }
      }

      if (bufferedReader == null) {
         Object[] vargs = new Object[]{exportFileFullPath};
         throw new CatalogException("pendingRequest.import", "pendingRequest.import.initializingExportFile", vargs, this.bsession);
      } else {
         logger.log(Level.INFO, "Exit");
         return bufferedReader;
      }
   }

   /**
    * Rebuilds the localized message from the exception's code with up to three arguments; with
    * more than three it returns an empty string.
    */
   private String formatErrorMessage(CatalogException ex) {
      String msg = "";
      if (ex.getMessageArgs() == null) {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), this.bsession), null);
      } else if (ex.getMessageArgs().length == 1) {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), this.bsession), ex.getMessageArgs()[0]);
      } else if (ex.getMessageArgs().length == 2) {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), this.bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
      } else if (ex.getMessageArgs().length == 3) {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), this.bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1], ex.getMessageArgs()[2]);
      }

      return msg;
   }

   /**
    * Static overload for any other exception; returns only getMessage(), which may be null.
    */
   private static String formatErrorMessage(Exception ex) {
      return ex.getMessage();
   }

   /**
    * Close failures are written to the job log instead of being thrown, so a finally block that
    * calls this keeps its outcome.
    */
   protected synchronized void closeBufferedReader(BufferedReader bufferedReader) {
      if (bufferedReader != null) {
         try {
            bufferedReader.close();
         } catch (Exception ex) {
            this.writeLog("Error closing the buffered reader  EXCEPTION: " + formatErrorMessage(ex));
         }
      }

   }

   /**
    * Splits one comma-delimited line into values keyed by column number as a string, from "1" up,
    * with double quotes as the text qualifier. For example, a,,"b,c",d gives 1=a, 2=null, 3=b,c,
    * 4=d. A trailing empty field adds no key, so a lookup of it still returns null.
    */
   public static HashMap<String, String> getFileRowValues(String sInputLine) throws Exception {
      logger.log(Level.INFO, "Enter - " + sInputLine);
      HashMap<String, String> rowValues = new HashMap();
      int col = 1;
      String delimiter = ",";
      String token = "";
      String lastToken = "";
      boolean validToken = true;
      String escTextQual = "\"";
      if (escTextQual == null || escTextQual.equals("")) {
         escTextQual = "\"";
      }

      // Delimiters are returned as tokens, so empty fields can be told apart from filled ones.
      StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);

      while(st.hasMoreTokens()) {
         String value = "";
         lastToken = token;
         token = st.nextToken();
         validToken = true;
         // A comma right after a value only ends that value and adds no column; a comma at the
         // start of the line or after another comma stands for an empty field, stored as null.
         if (token.equals(delimiter)) {
            if (!lastToken.equals("") && !lastToken.equals(delimiter)) {
               validToken = false;
            } else {
               value = null;
            }
         } else if (token.trim().indexOf(escTextQual) >= 0) {
            value = removeEscapeChars(token, escTextQual, delimiter, st);
         } else {
            value = token;
         }

         if (validToken) {
            rowValues.put(String.valueOf(col), value);
            ++col;
         }
      }

      logger.log(Level.INFO, "Exit - " + sInputLine);
      return rowValues;
   }

   /**
    * Rebuilds one quoted field, which may span several tokens, by counting quotes at its start and
    * end to decide whether the field continues past the next comma. Then it removes the
    * surrounding and doubled quotes.
    */
   private static String removeEscapeChars(String token, String escapeTextQualifier, String delimiter, StringTokenizer st) throws Exception {
      String retString = token;
      boolean moreTokens = false;
      logger.log(Level.FINE, "Enter - token: " + token + " escapeTextQualifier: " + escapeTextQualifier + " delimiter: " + delimiter + " st: " + st);
      int numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token.trim(), escapeTextQualifier);
      int numEndingEscapes = numberOfEndingEscapeTxtQuals(token.trim(), escapeTextQualifier);
      // A token ending in a quote is treated as closed, unless it opens with one or three quotes
      // and ends with exactly two, as in "x"" where the trailing pair is an escaped quote.
      if (token.length() > 1 && token.trim().endsWith(escapeTextQualifier)) {
         if (numBeginningEscapes == 1 || numBeginningEscapes == 3) {
            if (numEndingEscapes == 2) {
               retString = token.substring(1, token.length());
               moreTokens = true;
            } else {
               moreTokens = false;
            }
         }
      } else if (numBeginningEscapes != 0 && numBeginningEscapes != 2) {
         if (numBeginningEscapes == 1 || numBeginningEscapes == 3) {
            retString = token.substring(token.indexOf(escapeTextQualifier) + 1, token.length());
            moreTokens = true;
         }
      } else {
         retString = token.substring(0, token.length());
         moreTokens = false;
      }

      // A quoted value may contain delimiters, so following tokens are joined until the closing qualifier.
      while(st.hasMoreTokens() && moreTokens) {
         token = st.nextToken();
         int numEndEscapes = numberOfEndingEscapeTxtQuals(token.trim(), escapeTextQualifier);
         // A token ending in one quote closes the field and the quote is cut off; an ending pair
         // counts as an escaped quote, so joining goes on.
         if (token.trim().endsWith(escapeTextQualifier)) {
            if (numEndEscapes != 2) {
               moreTokens = false;
            }

            retString = retString + token.substring(0, token.lastIndexOf(escapeTextQualifier));
         } else {
            retString = retString + token;
         }
      }

      // For example, a""b becomes a"b, and "x" loses its outer quotes to become x.
      String returnString = removeEscapedTextQualifiers(retString, escapeTextQualifier);
      logger.log(Level.FINE, "Exit: returnString = " + returnString);
      return returnString;
   }

   /**
    * Counts the run of qualifier characters at the end of the token, stopping at the first other
    * character. Index 0 is never examined, so for two quotes alone the result is 1.
    */
   private static int numberOfEndingEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception {
      int index = token.length() - 1;
      boolean done = false;

      int quoteCount;
      for(quoteCount = 0; index > 0 && !done; --index) {
         char chr = token.charAt(index);
         Character c = new Character(chr);
         if (c.toString().equals(escapeTextQualifier)) {
            ++quoteCount;
         } else {
            done = true;
         }
      }

      return quoteCount;
   }

   /**
    * Counts the run of qualifier characters at the start of the token; for example, ""x gives 2.
    */
   private static int numberOfBeginningEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception {
      boolean done = false;
      int quoteCount = 0;

      for(int index = 0; index < token.length() && !done; ++index) {
         char chr = token.charAt(index);
         Character c = new Character(chr);
         if (c.toString().equals(escapeTextQualifier)) {
            ++quoteCount;
         } else {
            done = true;
         }
      }

      return quoteCount;
   }

   /**
    * Removes one pair of outer qualifiers, then keeps only the first of each pair of adjacent
    * qualifiers; a run of three keeps two.
    */
   private static String removeEscapedTextQualifiers(String token, String escapeTextQualifier) throws Exception {
      if (token.length() > 1) {
         Character firstChar = new Character(token.charAt(0));
         Character lastChar = new Character(token.charAt(token.length() - 1));
         if (firstChar.toString().equals(escapeTextQualifier) && lastChar.toString().equals(escapeTextQualifier)) {
            token = token.substring(1, token.length() - 1);
         }
      }

      boolean escapeAlreadyFound = false;
      String escString = "";

      for(int index = 0; index < token.length(); ++index) {
         char chr = token.charAt(index);
         Character c = new Character(chr);
         if (c.toString().equals(escapeTextQualifier)) {
            if (escapeAlreadyFound) {
               escapeAlreadyFound = false;
            } else {
               escString = escString + c.toString();
               escapeAlreadyFound = true;
            }
         } else {
            escString = escString + c.toString();
            escapeAlreadyFound = false;
         }
      }

      return escString;
   }

   /**
    * Builds the temp table suffix as the current millisecond after a tick, an underscore, and a
    * random number from 0 to 999, for example 1234567_417. Being static and synchronized, with the
    * wait for the clock to change, two calls in one JVM do not return the same millisecond.
    */
   private static synchronized String getUniqueNumber() {
      double randomValue = Math.random() * 1000.0;
      Double boxed = new Double(randomValue);
      long firstTime = System.currentTimeMillis();

      // Wait for the clock to advance so consecutive calls differ.
      long secondTime;
      for(secondTime = System.currentTimeMillis(); firstTime == secondTime; secondTime = System.currentTimeMillis()) {
         ;
      }

      return String.valueOf(secondTime) + "_" + boxed.intValue();
   }

   /**
    * Fills PKEY2 to PKEY5 (parameters 8 to 11) from consecutive file columns, starting at idx, for
    * as many keys as the profile has beyond the first. Missing keys are bound as VARCHAR nulls
    * (java.sql.Types 12). It returns the next unread column, so with three keys, starting at 7, it
    * returns 9.
    */
   private int setOptionalPKeys(int idx, HashMap<String, String> rowValues, PreparedStatement st) throws Exception {
      if (this.primaryKeyMap.size() >= 2) {
         st.setString(8, rowValues.get(idx++ + ""));
      } else {
         st.setNull(8, 12);
      }

      if (this.primaryKeyMap.size() >= 3) {
         st.setString(9, rowValues.get(idx++ + ""));
      } else {
         st.setNull(9, 12);
      }

      if (this.primaryKeyMap.size() >= 4) {
         st.setString(10, rowValues.get(idx++ + ""));
      } else {
         st.setNull(10, 12);
      }

      if (this.primaryKeyMap.size() >= 5) {
         st.setString(11, rowValues.get(idx++ + ""));
      } else {
         st.setNull(11, 12);
      }

      return idx;
   }

   /**
    * Binds one file line to the 28 insert parameters. The file columns are: repository, change
    * request name, creator login, effective date, expiration date, PKEY1, the optional extra keys,
    * then attribute name, value, revert value and applied status. With one key, the attribute name
    * is column 7.
    */
   private void setStatementParameters(String sInputLine, PreparedStatement st, int numRows, ArrayList<SimpleDateFormat> dateFormatList) throws Exception {
      // Saves the first format's time zone, which is either the file zone or the default, so the
      // finally blocks can restore both formats after a temporary change.
      TimeZone tz = dateFormatList.get(0).getTimeZone();
      TimeZone defTZ = TimeZone.getDefault();
      HashMap<String, String> rowValues = getFileRowValues(sInputLine);
      // The line number becomes the row ID, which is the number printed in the error report.
      st.setInt(1, numRows);
      st.setString(2, rowValues.get("1"));
      st.setString(3, rowValues.get("2"));
      st.setString(4, rowValues.get("3"));
      // The dates are parsed with both file-zone formats. For SQL Server they are sent as text
      // formatted in the JVM default zone, and for PostgreSQL as Timestamp values; an empty
      // expiration date is bound as a null.
      if (DataAccessHelper.isSQLServer) {
         try {
            Date efDateFromInput = EPIMUtility.convertClientDateTimeFromStringToDateObj(rowValues.get("4"), dateFormatList);
            Timestamp effectiveTimestamp = new Timestamp(efDateFromInput.getTime());
            Date expDateFromInput = EPIMUtility.convertClientDateTimeFromStringToDateObj(rowValues.get("5"), dateFormatList);
            Timestamp expTimestamp = null;
            if (expDateFromInput != null) {
               expTimestamp = new Timestamp(expDateFromInput.getTime());
            }

            // SQL Server receives the dates as strings in the server's default time zone.
            String efTimestampStr = "";
            String epxTimestampStr = "";

            try {
               // Switches the first format to the default zone only while formatting; the finally
               // block switches it back so the next line is parsed in the file zone again.
               dateFormatList.get(0).setTimeZone(defTZ);
               efTimestampStr = dateFormatList.get(0).format(effectiveTimestamp);
               if (expTimestamp != null) {
                  epxTimestampStr = dateFormatList.get(0).format(expTimestamp);
               }
            } catch (Exception formatEx) {
               logger.severe(formatEx);
            }

            st.setString(5, efTimestampStr);
            if (expTimestamp == null) {
               st.setNull(6, 12);
            } else {
               st.setString(6, epxTimestampStr);
            }
         } catch (Exception ex) {
            logger.severe(ex);
            throw ex;
         } finally {
            dateFormatList.get(0).setTimeZone(tz);
            dateFormatList.get(1).setTimeZone(tz);
         }
      } else if (DataAccessHelper.isPostgreSQL) {
         try {
            Date efDateFromInput = EPIMUtility.convertClientDateTimeFromStringToDateObj(rowValues.get("4"), dateFormatList);
            Timestamp effectiveTimestamp = new Timestamp(efDateFromInput.getTime());
            Date expDateFromInput = EPIMUtility.convertClientDateTimeFromStringToDateObj(rowValues.get("5"), dateFormatList);
            Timestamp expTimestamp = null;
            if (expDateFromInput != null) {
               expTimestamp = new Timestamp(expDateFromInput.getTime());
            }

            // Timestamps carry an absolute instant, so no zone change is needed; a missing
            // expiration date is bound as a TIMESTAMP null (java.sql.Types 93).
            st.setTimestamp(5, effectiveTimestamp);
            if (expTimestamp == null) {
               st.setNull(6, 93);
            } else {
               st.setTimestamp(6, expTimestamp);
            }
         } catch (Exception ex) {
            logger.severe(ex);
            throw ex;
         } finally {
            dateFormatList.get(0).setTimeZone(tz);
            dateFormatList.get(1).setTimeZone(tz);
         }
      }

      // PKEY1 is always column 6; setOptionalPKeys continues from column 7.
      st.setString(7, rowValues.get("6"));
      int idx = this.setOptionalPKeys(7, rowValues, st);
      st.setString(12, rowValues.get(idx++ + ""));
      st.setString(13, rowValues.get(idx++ + ""));
      st.setString(14, rowValues.get(idx++ + ""));
      // An applied status that is missing or not numeric is stored as 0.
      String appliedStatusStr = rowValues.get(idx++ + "");
      int appliedStatusVal = 0;
      if (appliedStatusStr != null) {
         try {
            Long appliedStatus = new Long(appliedStatusStr);
            appliedStatusVal = appliedStatus.intValue();
         } catch (Exception e) {
            ;
         }
      }

      st.setInt(15, appliedStatusVal);
      // ITEM_ID, FORMAT_ATTR_ID, REPOSITORY_ID, CREATED_BY, RequestId and RequestDetailId are left
      // as BIGINT nulls (java.sql.Types -5).
      st.setNull(16, -5);
      st.setNull(17, -5);
      st.setNull(18, -5);
      st.setNull(19, -5);
      // ERROR_IND and all six error flags start at 0; the report reads them back after the
      // procedure has run.
      st.setInt(20, 0);
      st.setNull(21, -5);
      st.setNull(22, -5);
      st.setInt(23, 0);
      st.setInt(24, 0);
      st.setInt(25, 0);
      st.setInt(26, 0);
      st.setInt(27, 0);
      st.setInt(28, 0);
   }

   static {
      // Loaded once per class: the logger, the log and import-file directories, the date pattern,
      // the page size and the facades shared by every instance.
      logger = logManager.getLogger("com.mitevan.epim.io");
      logPath = env.getConfig("pendingRequest.output.path");
      TIMESTAMP_FORMAT_PATTERN = env.getConfig("import.pendingRequest.timestamp.format", "yyyy-MM-dd HH:mm:ss");
      PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
      repositoryFacade = RepositoryFacade.getInstance();
      historyFacade = HistoryFacade.getInstance();
      repositoryDataFacade = RepositoryDataFacade.getNewInstance();
      pendingRequestFacade = PendingRequestFacade.getNewInstance();
      jobsFacade = JobsFacade.getInstance();
      outputPath = env.getConfig("dsn.file.base.directory.copy");
      CRLF = System.getProperty("line.separator");
   }

   /**
    * Pairs a change request name with primary-key values by key id; both start out empty.
    */
   private class PendingRequestRow {
      private String changeRequestName = "";
      private HashMap<Long, String> primaryKeyValueMap = new HashMap();

      public String getChangeRequestName() {
         return this.changeRequestName;
      }

      public HashMap<Long, String> getPrimaryKeyValueMap() {
         return this.primaryKeyValueMap;
      }
   }

   /**
    * Sorts rows by change request name, ignoring case and treating null as empty. Rows with equal
    * names are compared by primaryKeyCheck.
    */
   public class PendingRequestRowComparator implements Comparator<Object>, Serializable {
      @Override
      public int compare(Object o1, Object o2) {
         if (!(o1 instanceof PendingRequestImportEngine.PendingRequestRow)) {
            throw new ClassCastException();
         } else if (!(o2 instanceof PendingRequestImportEngine.PendingRequestRow)) {
            throw new ClassCastException();
         } else {
            PendingRequestImportEngine.PendingRequestRow prr1 = (PendingRequestImportEngine.PendingRequestRow)o1;
            PendingRequestImportEngine.PendingRequestRow prr2 = (PendingRequestImportEngine.PendingRequestRow)o2;
            String pc1 = prr1.getChangeRequestName() == null ? "" : prr1.getChangeRequestName();
            String pc2 = prr2.getChangeRequestName() == null ? "" : prr2.getChangeRequestName();
            int compareVal = pc1.compareToIgnoreCase(pc2);
            return compareVal == 0 ? this.primaryKeyCheck(prr1, prr2) : compareVal;
         }
      }

      /**
       * Returns 0 when either map is null or when every key of the first row has an equal value in
       * the second, and 1 otherwise, whichever row is passed first.
       */
      private int primaryKeyCheck(PendingRequestImportEngine.PendingRequestRow o1, PendingRequestImportEngine.PendingRequestRow o2) {
         if (o1.getPrimaryKeyValueMap() == null) {
            return 0;
         } else if (o2.getPrimaryKeyValueMap() == null) {
            return 0;
         } else {
            Set<Long> keySet1 = o1.getPrimaryKeyValueMap().keySet();
            Iterator<Long> keyIterator = keySet1.iterator();

            boolean matches = true;
            while(keyIterator.hasNext()) {
               Long key = keyIterator.next();
               String value1 = o1.getPrimaryKeyValueMap().get(key);
               String value2 = o2.getPrimaryKeyValueMap().get(key);
               if (value1.compareTo(value2) != 0) {
                  matches = false;
               }
            }

            return matches ? 0 : 1;
         }
      }

      @Override
      public boolean equals(Object o) {
         // Any two instances of this comparator count as equal, since none holds state.
         return !(o instanceof PendingRequestImportEngine.PendingRequestRowComparator) ? false : true;
      }
   }
}
