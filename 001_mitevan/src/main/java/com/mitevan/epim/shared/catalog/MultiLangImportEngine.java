/*
 * Runs a multi-language import job. It marks the job history as running, opens the job's log file
 * and checks for an abort. It then imports either one CSV file or every entry of a zip archive,
 * and finally stores a completed or error status. Each file is read as UTF-8 through CsvReader.
 * Files whose name starts with "Messages" become a per-language properties file that native2ascii
 * converts. Other files carry per-object translations, which are grouped by consecutive UUID rows
 * and stored through the facade that matches the object's class. All methods share the log writer
 * field, which multiLangImportJob sets, so writeLog calls made while it is null drop their
 * message. Problems inside a file are collected in error lists and logged rather than thrown, so
 * one bad entry does not stop the rest.
 */
package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * <p>Title: MultiLangImportEngine</p>
 *
 * <p>Description: This is the class for the multi-language import job.
 * </p>
 *
 */

public class MultiLangImportEngine {

  //Epim features
  protected static final String CATALOG_MULTILANG_IMPORT_COMPONENT = "catalog.multiLang.import";

  //Catalog Language Globalization
  protected Locale locale = java.util.Locale.US;
  //default encoding for this engine. All objects processed by this engine will use this encoding
  protected String encoding = EnvironmentManager.getInstance().
    getConfig("default.encoding", "US-ASCII"); //default is US-ASCII
  //the log file
  private PrintWriter logFileWriter = null;
  //indicate whether the job is aborted
  private boolean jobAborted = false;

  /**
   * Used for localized messages and for storing job history. Only the one-argument constructor
   * sets it, so it stays null after the no-argument constructor.
   */
  private Bsession bsession;
  /**
   * Static, so a factory assigned by any no-argument construction is seen by every instance,
   * including ones built with a session; getBaseObject opens its Hibernate sessions from it.
   */
  private static SessionFactory factory;

  //EPIM classes
  //logging
  protected static EPIMLogger logger =
    EPIMLogManager.getInstance().getLogger("com.mitevan.epim.webapp");
  /**
   * Supplies configuration values, localized message texts and the default language.
   */
  private EnvironmentManager envMgr = EnvironmentManager.getInstance();
  //facade objects
  private static AdminFacade adminf_ = AdminFacade.getInstance();
  /**
   * Facade singletons are fetched once when the class loads; saveBaseObject chooses among them by
   * the runtime class of the object being stored.
   */
  private static ProfileFacade pf_ = ProfileFacade.getInstance();
  private static RepositoryFacade rf_ = RepositoryFacade.getInstance();
  private static PubFacade pubf_ = PubFacade.getInstance();
  private static JobsFacade jf_ = JobsFacade.getInstance();
  private static ImportConfigFacade icf_ = ImportConfigFacade.getInstance();
  private static HistoryFacade hf_ = HistoryFacade.getInstance();
  private static DsnFacade dsnf_ = DsnFacade.getInstance();
  private static UserPreferenceFacade userpf_ = UserPreferenceFacade.getInstance();
  //file encodoing for log
  public static String defaultLogEncoding = EnvironmentManager.getInstance().
    getConfig("default.encoding", "US-ASCII");
  //file encoding for export, import and stage
  public static String importFileEncoding = "UTF-8";

  /**
   * Directory for job log files; createLogWriter puts it in front of the log file name held by the
   * job history.
   */
  protected static String logPath = EnvironmentManager.getInstance().
    getConfig("syncIn.output.path");

  /**
   * Directory that receives the generated message properties files; importMessageFile creates it
   * when it is missing.
   */
  protected static String importPath = EnvironmentManager.getInstance().
    getConfig("import.conf.dir");

  /**
   * Constructor
   */
  public MultiLangImportEngine() {
    // If the factory cannot be obtained, the exception is ignored and the static field keeps its
    // earlier value, which is null until some construction succeeds.
    try {
      factory = DataAccessManager.getFactory();
    }
    catch (Exception e) {}
  }

  /**
   * Constructor
   */
  public MultiLangImportEngine(Bsession bsession) {
    // Leaves the static factory untouched, so object lookups depend on a factory set by an earlier
    // no-argument construction.
    this.bsession = bsession;
  }

  /**
   * Processes an import document objects as a job
   * @param jobHistory BjobHistory
   * @param importFilePath String
   * @return boolean indicating whether the job ran without errors
   */
  public boolean multiLangImportJob(BjobHistory jobHistory,
                                    String importFilePath) throws CatalogException {
    logger.log(Level.INFO, "Enter");
    boolean noError = true;
    try {
      // A job id is required. Without one the method throws before any status update is stored and
      // before a log file is opened by this call.
      if (jobHistory == null || jobHistory.getBjob() == null ||
          jobHistory.getBjob().getJobId() == null) {
        noError = false;
        //Error: Can not perform multi-Language Import process
        Object[] vargs = new Object[] {}; //no arguments
        throw new CatalogException(CATALOG_MULTILANG_IMPORT_COMPONENT,
                                   "catalog.error.multiLang.import.job.null",
                                   vargs, bsession);
      }

      //set job history status to 'running' in DB
      jobHistory.setStatus(EPIMConstants.JOB_HISTORY_STATUS_RUNNING);
      // The running status is stored before the log file exists; updatejobHistoryStatus stores it
      // only when the history already has an id.
      updatejobHistoryStatus(jobHistory);

      //create log file writer
      logFileWriter = createLogWriter(jobHistory, false);

      //check whether the job is aborted
      jobAborted = jobAborted(jobHistory, this.logFileWriter,
                              this.jobAborted, bsession);
      // On abort the method returns false without setting completed or error, because jobAborted
      // has already stored the abort-attempt status. The finally block still writes the end line
      // and closes the log.
      if (jobAborted) { //job aborted
        return false;
      }

      //write begin-of-job log
      writeLog(this.logFileWriter,
               MessageHelper.formatMessage(
                 envMgr.getMessageByLocale(
                   "catalog.multiLang.import.start", bsession),
                 importFilePath, Calendar.getInstance().getTime()));
      writeLog(this.logFileWriter, ""); //empty line

      //Import data
      importFile(importFilePath, bsession);
      // Reached only when importFile returns normally. Errors inside a single file's import are
      // logged there rather than thrown, so the job can read completed even when every file
      // reported errors.
      jobHistory.setStatus(EPIMConstants.JOB_HISTORY_STATUS_COMPLETED);
      updatejobHistoryStatus(jobHistory);
    }
    catch (CatalogException ce) {
      // The message goes to the server log and twice to the job log, first as a short text and
      // then as a full stack trace.
      logger.severe(
        envMgr.getMessageByLocale("catalog.multiLang.import.failed", bsession) +
        ": " + ce.getMessage());
      noError = false;
      writeLog(this.logFileWriter,
               envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                         bsession) + "  EXCEPTION: " +
               ce.getMessage());
      writeLog(this.logFileWriter,
               envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                         bsession) + "  EXCEPTION: " +
               EPIMUtility.getStackTrace(ce));
      // A failure while storing the error status is only logged, so the original CatalogException
      // still reaches the caller below.
      try {
        jobHistory.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ERROR);
        updatejobHistoryStatus(jobHistory);
      }
      catch (Exception e) {
        logger.severe(
          envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                    bsession), e);
        writeLog(this.logFileWriter,
                 envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                           bsession) + "  EXCEPTION: " +
                 e.getMessage());
      }
      // Rethrows the original exception; because of this, noError is never returned on this path.
      throw ce;
    }
    catch (Exception ex) {
      // Any other exception gets the same logging and error status, then is wrapped in a
      // CatalogException that keeps it as the cause.
      logger.severe(
        envMgr.getMessageByLocale("catalog.multiLang.import.failed", bsession),
                                  ex);
      noError = false;
      writeLog(this.logFileWriter,
               envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                         bsession) + "  EXCEPTION: " +
               EPIMUtility.getStackTrace(ex));
      try {
        jobHistory.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ERROR);
        updatejobHistoryStatus(jobHistory);
      }
      catch (Exception e) {
        logger.severe(
          envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                    bsession), e);
        writeLog(this.logFileWriter,
                 envMgr.getMessageByLocale("catalog.multiLang.import.failed",
                                           bsession) + "  EXCEPTION: " +
                 e.getMessage());
      }
      Object[] vargs = new Object[] {}; //no arguments
      throw new CatalogException(CATALOG_MULTILANG_IMPORT_COMPONENT,
                                 "catalog.error.multiLang.import",
                                 vargs, ex, bsession);
    }
    finally {
      //write end-of-job log
      writeLog(logFileWriter, "");
      // Runs on every path, including abort and thrown exceptions, and stamps the end line with
      // the same file path and the current time.
      writeLog(logFileWriter,
               MessageHelper.formatMessage(envMgr.getMessageByLocale(
        "catalog.multiLang.import.end", bsession),
                                           importFilePath,
                                           Calendar.getInstance().
                                           getTime()));
      //close the log file
      if (logFileWriter != null) {
        // Closed only after the end line, so every message of this job reaches the file first.
        logFileWriter.close();
      }
    }
    logger.log(Level.INFO, "Exit");
    // True on success and false on abort; every error path throws instead of returning false.
    return noError;
  }

  /**
   * Builds a new directory under export.output.path named with the current milliseconds, so calls
   * at least a millisecond apart get distinct names. It creates the directory and returns its
   * path.
   */
  public String getDirPath() {
    String outputPath = envMgr.getConfig("export.output.path");
    String exportFileName = "Model_Translation_" + System.currentTimeMillis();
    String fullPathDirToZip = new StringBuilder()
        .append(FileUtility.getValidPathString(outputPath))
        .append(FileUtility.getValidPathString(exportFileName)).toString();
    File directory = new File(fullPathDirToZip);
    directory.mkdirs();
    return fullPathDirToZip;
  }

  /**
   *
   * @param fileFullPath String
   * @param userSession Bsession
   */
  private void importFile(String fileFullPath, Bsession userSession)
      throws Exception {

    // A null or empty path imports nothing and logs nothing, so the caller goes on to mark the job
    // completed.
    if (fileFullPath == null || fileFullPath.length() == 0) {
      return;
    }

    ZipFile zipFile = null;

    try {
      // Archive detection uses the case-sensitive suffix only; a name ending in ".ZIP" takes the
      // single-file branch.
      if (fileFullPath.endsWith(".zip")) {
        zipFile = new ZipFile(fileFullPath);
        for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
          ZipEntry entry = (ZipEntry) entries.nextElement();
          String entryName = entry.getName();
          boolean isMsgFile = false;

          // Tranfer data according entry(file) type
          writeLog(this.logFileWriter,
                   "Import file: " + entryName);
          //message files start with "Messages"
          if (entryName.startsWith("Messages")) {
            // The prefix is tested against the whole entry name, so an entry such as
            // "dir/Messages.csv" inside a folder is treated as a data file.
            isMsgFile = true;
          }

          // The encoding is detected from this first stream. A null result, meaning no encoding
          // was detected, is accepted; a different detected encoding skips only this entry.
          InputStream stream = zipFile.getInputStream(entry);
          //only UTF-8 entries are imported
          try {
            String fileEncoding = FileUtility.getFileEncoding(stream);
            if (fileEncoding != null &&
                fileEncoding.equals(importFileEncoding) == false) {
              String msg = MessageHelper.formatMessage(
                envMgr.getMessageByLocale(
                  "catalog.error.unsupported.encoding", userSession),
                fileEncoding);
              logger.severe(msg);
              writeLog(this.logFileWriter, "Error: " + msg);
              continue;
            }

            // A fresh stream is opened so the import starts at the first byte, whatever the
            // detection step read from the earlier one.
            stream = zipFile.getInputStream(entry);

            List<String> errMsg = new ArrayList<String>();
            importOneFile(stream, isMsgFile, userSession, errMsg);

            // Problems collected by the import are logged under a heading that names the entry.
            if (errMsg.size() != 0) {
              String msg = MessageHelper.formatMessage(
                envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file",
                                          userSession), entryName);
              writeLog(this.logFileWriter, msg);
              for (String err : errMsg) {
                writeLog(this.logFileWriter, err);
              }
            }
          } catch (Exception ex) {
            // Any exception from one entry is logged with its stack trace, and the loop moves on
            // to the next entry.
            String msg = MessageHelper.formatMessage(
              envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file",
                                        userSession), entryName);
            writeLog(this.logFileWriter, msg);
            writeLog(this.logFileWriter,
                     "  EXCEPTION: " + EPIMUtility.getStackTrace(ex));
          }
        }
      } else {
        File file = new File(fileFullPath);

        // Detection runs outside the inner try. An exception here leaves importFile and fails the
        // job, while an unsupported encoding only logs and returns.
        String fileEncoding = FileUtility.getFileEncoding(file);
        if (fileEncoding != null &&
            fileEncoding.equals(importFileEncoding) == false) {
          String msg = MessageHelper.formatMessage(
            envMgr.getMessageByLocale("catalog.error.unsupported.encoding",
                                      userSession), fileEncoding);
          logger.severe(msg);
          writeLog(this.logFileWriter, "Error: " + msg);
          return;
        }

        try {
          boolean isMsgFile = false;
          // Takes the text after the last slash or backslash. For "C:\in\Messages_de.csv" that
          // gives "Messages_de.csv". With neither separator, Math.max gives -1, so the whole path
          // is used.
          String fileName = fileFullPath.substring(Math.max(
            fileFullPath.lastIndexOf('\\'), fileFullPath.lastIndexOf('/')) + 1);
          //message files start with "Messages"
          if (fileName.startsWith("Messages")) {
            isMsgFile = true;
          }

          List<String> errMsg = new ArrayList<String>();
          importOneFile(fileFullPath, isMsgFile, userSession, errMsg);

          if (errMsg.size() != 0) {
            String msg = MessageHelper.formatMessage(
              envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file",
                                        userSession), fileFullPath);
            writeLog(this.logFileWriter, msg);
            for (String err : errMsg) {
              writeLog(this.logFileWriter, err);
            }
          }
        } catch (Exception ex) {
          // Unlike the zip branch, only the exception message is logged here, not the stack trace.
          writeLog(this.logFileWriter, "Error import file: " +
                   fileFullPath);
          writeLog(this.logFileWriter, "  EXCEPTION: " + ex.getMessage());
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // Closes the archive on every path; errors while closing are ignored so they cannot hide an
      // exception that is already propagating.
      try {
        if (zipFile != null) {
          zipFile.close();
        }
      } catch (Exception ex) {}
    }
  }

  /**
   * import one input stream text file
   * @param inStream InputStream
   * @param isMsgFile boolean
   * @param userSession Bsession
   */
  public void importOneFile(InputStream inStream,
                             boolean isMsgFile,
                             Bsession userSession,
                             List<String> errMsg) throws Exception {
    // Shared by both branches: decodes the stream as importFileEncoding and sends the rows to the
    // message or data importer. The CsvReader is closed in the finally block.
    CsvReader csvReader = null;

    Charset charset = null;
    try {
      // importFileEncoding is public and mutable. An unsupported name is logged and rethrown,
      // which the zip loop records as a failed entry.
      charset = Charset.forName(importFileEncoding);
    } catch (UnsupportedCharsetException e) {
      logger.severe(MessageHelper.formatMessage(
        envMgr.getMessageByLocale("catalog.error.unsupported.encoding",
                                  userSession), importFileEncoding));
      throw e;
    }

    try {
      BufferedReader reader =
        new BufferedReader(new InputStreamReader(inStream, charset));
      // The BOM skip is applied only when the charset is UTF-8, before CsvReader reads the header
      // row.
      if (charset.displayName().equalsIgnoreCase("UTF-8")) {
        FileUtility.skipBOM(reader);
      }

      csvReader = new CsvReader(reader);
      if (isMsgFile == true) {
        importMessageFile(csvReader, userSession, errMsg);
      }
      else {
        importCSVFile(csvReader, userSession, errMsg);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (csvReader != null) {
        // Closing the CsvReader also closes the reader wrapped around the given stream.
        csvReader.close();
      }
    }
  }

  /**
   * import one text file
   * @param fileFullPath String
   * @param isMsgFile boolean
   * @param userSession Bsession
   */
  private void importOneFile(String fileFullPath,
                             boolean isMsgFile,
                             Bsession userSession,
                             List<String> errMsg) throws Exception {
    // Same steps as the stream version, but it opens the file itself, so closing the CsvReader
    // also closes that file stream.
    CsvReader csvReader = null;

    Charset charset = null;
    try {
      charset = Charset.forName(importFileEncoding);
    } catch (UnsupportedCharsetException e) {
      logger.severe(MessageHelper.formatMessage(
        envMgr.getMessageByLocale("catalog.error.unsupported.encoding",
                                  userSession), importFileEncoding));
      throw e;
    }

    try {
      BufferedReader reader =
        new BufferedReader(new InputStreamReader(new FileInputStream(fileFullPath), charset));
      if (charset.displayName().equalsIgnoreCase("UTF-8")) {
        FileUtility.skipBOM(reader);
      }

      csvReader = new CsvReader(reader);
      if (isMsgFile == true) {
        importMessageFile(csvReader, userSession, errMsg);
      }
      else {
        importCSVFile(csvReader, userSession, errMsg);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (csvReader != null) {
        csvReader.close();
      }
    }
  }

  /**
   * Import a csv file.
   * @param csvReader CsvReader
   * @param userSession Bsession
   * @throws Exception
   */
  private void importCSVFile(CsvReader csvReader, Bsession userSession,
                             List<String> errMsg) throws Exception {
    //set header line
    csvReader.readHeaders(); //first row will be the header line
    // The first row must name the columns. Without headers, one error is recorded and no row is
    // read.
    String[] inputHeaders = csvReader.getHeaders();
    if (inputHeaders == null || inputHeaders.length == 0) {
      String msg = envMgr.getMessageByLocale(
        "catalog.error.multiLang.import.job.file.header.null", userSession);
      errMsg.add(msg);
      return;
    }

    // Headers in this fixed list are object columns; every other header is taken as a language
    // name.
    String[] headerNames = EPIMConstants.OBJ_LANGUAGE_OUTPUT_HEADER_LIST;
    Set<String> headerNameSet = new HashSet<String>();
    headerNameSet.addAll(Arrays.asList(headerNames));

    //get all languages in epim
    List<Blanguage> langList = adminf_.getLanguageList(userSession, null);
    if (langList == null || langList.size() == 0) {
      String msg = envMgr.getMessageByLocale(
        "catalog.error.multiLang.import.job.not.supported", userSession);
      errMsg.add(msg);
      return;
    }

    HashMap<String, Blanguage> langNameHash = new HashMap<String, Blanguage>();
    // Keyed by the exact, case-sensitive language name; if two languages share a name, the later
    // one wins.
    langList.forEach(language -> langNameHash.put(language.getName(), language));
    HashMap<String, Blanguage> langHash = new HashMap<String, Blanguage>();

    // A header with no matching language maps to null, so a stray column such as "Notes" is kept
    // in the map but skipped later.
    for (int i = 0; i < inputHeaders.length; i++) {
      String header = inputHeaders[i];
      if (!headerNameSet.contains(header)) {
        Blanguage lang = langNameHash.get(header);
        langHash.put(header, lang);
      }
    }

    // Rows are grouped by consecutive UUID. Translations build up for one object until the UUID
    // changes, and then that object is saved. The same UUID appearing in two separate runs is
    // saved twice.
    String prevUUID = null;
    String entityType = null;
    String entityName = null;
    HashMap<String, HashMap<String, String>> attrNameTolangExtToTransValMap = null;

    while (csvReader.readRecord()) {
      String objUUID = csvReader.get("UUID");
      // Rows without a UUID are dropped and leave the current group open.
      if (objUUID == null || objUUID.length() == 0) {
        continue; //skip
      }

      // The previous group is flushed before entityType is read again, so the save uses the
      // previous object's type.
      if (objUUID.equals(prevUUID) == false) {
        if (prevUUID != null) {
          this.saveTranslatedValue(entityType, prevUUID,
                                   attrNameTolangExtToTransValMap, userSession);
        }

        entityType = csvReader.get("Entity Type");
        // Skipping here leaves prevUUID unchanged, so every following row with this UUID repeats
        // the check.
        if (entityType == null || entityType.length() == 0) {
          //No entity type
          continue;
        }

        // The entity name is only required to be present; it is not passed on to the save.
        entityName = csvReader.get("Entity Name");
        if (entityName == null || entityName.length() == 0) {
          //No entity name
          continue;
        }

        // prevUUID advances only after both type and name are found, and each object gets a fresh
        // map.
        attrNameTolangExtToTransValMap = new HashMap<String, HashMap<String, String>>();
        prevUUID = objUUID;
      }

      // The field name becomes the attribute key in the translation map.
      String nodeStr = csvReader.get("Field Name");
      if (nodeStr == null || nodeStr.length() == 0) {
        //No field name
        continue;
      }

      HashMap<String, String> langValueHash = new HashMap<String, String>();
      // A field name repeated within one object replaces the map from the earlier row.
      attrNameTolangExtToTransValMap.put(nodeStr, langValueHash);

      // Each non-empty language cell is stored under that language's extension. A column "German"
      // whose language extension is "de", holding "Haus", adds "de" -> "Haus".
      for (String langName : langHash.keySet()) {
        String translated = csvReader.get(langName);
        if (translated == null || translated.length() == 0) {
          continue;
        }
        Blanguage lang = langHash.get(langName);
        // Columns that matched no language have a null entry here and contribute nothing.
        if (lang != null) {
          String langExt = lang.getExtension();
          langValueHash.put(langExt, translated);
        }
      }
    }

    //save the last obj
    if (prevUUID != null) {
      // No UUID change follows the last group, so it is flushed here explicitly.
      this.saveTranslatedValue(entityType, prevUUID,
                               attrNameTolangExtToTransValMap, userSession);
    }
  }

  /**
   *
   * @param csvReader CsvReader
   * @param userSession Bsession
   * @throws Exception
   */
  public void importMessageFile(CsvReader csvReader, Bsession userSession,
                                List<String> errMsg) throws Exception {
    //set header line
    csvReader.readHeaders(); //first row will be the header line
    // Header and language checks match importCSVFile, but only one target language is written per
    // file.
    String[] inputHeaders = csvReader.getHeaders();
    if (inputHeaders == null || inputHeaders.length == 0) {
      String msg = envMgr.getMessageByLocale(
        "catalog.error.multiLang.import.job.file.header.null", userSession);
      errMsg.add(msg);
      return;
    }

    List<Blanguage> langList = adminf_.getLanguageList(userSession, null);
    if (langList == null || langList.size() == 0) {
      String msg = envMgr.getMessageByLocale(
        "catalog.error.multiLang.import.job.not.supported", userSession);
      errMsg.add(msg);
      return;
    }

    // Chooses the first header, in column order, that matches a language name ignoring case and
    // whose default indicator is set and is not 1. With headers "Message Key, English, French" and
    // English as the default, French is chosen. Languages with a null indicator are never chosen.
    Blanguage importLang = null;
    //only need one lang(not default language) is enough, so find the first one
    for (String header : inputHeaders) {
      for (Blanguage lang : langList) {
        if (lang.getName().equalsIgnoreCase(header) &&
            lang.getDefaultInd() != null &&
            lang.getDefaultInd().intValue() != 1) {
          importLang = lang;
          break;
        }
      }
      if (importLang != null) {
        break;
      }
    }

    //no valid lang for import
    if (importLang == null) {
      String msg = envMgr.getMessageByLocale(
        "catalog.error.multiLang.import.job.file.no.valid.lang", userSession);
      errMsg.add(msg);
      return;
    }

    File importDir = new File(importPath);
    if (!importDir.exists()) {
      new File(importPath).mkdirs();
    }

    // For a language with extension "fr", this names "eMessages_fr_utf8.properties" inside
    // importPath.
    String fullFileNameUtf8 = FileUtility.getValidPathString(importPath) +
        "eMessages" + "_" + importLang.getExtension() +
        "_utf8" + ".properties";

    PrintWriter fileWriter = null;
    // The file is opened without append, so each import replaces any earlier UTF-8 file for that
    // language.
    fileWriter = createFileWriter(fullFileNameUtf8);

    if (fileWriter == null) {
      String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale(
        "catalog.error.multiLang.import.job.file.create.err", userSession),
                                               fullFileNameUtf8);
      errMsg.add(msg);
      return;
    }

    // The default language's column supplies keyless rows and acts as the fallback for blank
    // translations.
    Blanguage defaultLang = envMgr.getDefLanguageObj();
    while (csvReader.readRecord()) {
      String line = null;

      String msgKey = csvReader.get("Message Key");
      // A row without a key is written as the default-language cell alone, with only its line
      // breaks escaped.
      if (msgKey == null || msgKey.length() == 0) {
        //No message Key means key will not be changed
        line = escapeLineBreaks(csvReader.get(defaultLang.getName()));
      }
      else {
        // A blank or whitespace-only translation falls back to the default language. Key "btn.ok"
        // with an empty French cell and English "OK" writes "btn.ok=OK".
        String value = csvReader.get(importLang.getName());
        // If user translates "Message Value" into some Langanuge, then the value in "Message Value" will be used for this language
        // Otherwise, Default Language will be used
        if (value == null || value.trim().length() == 0) {
          value = csvReader.get(defaultLang.getName());
        }

        // Only line breaks are escaped; other characters in keys or values are written as they
        // are.
        line = escapeLineBreaks(msgKey) + "=" + escapeLineBreaks(value);
      }

      fileWriter.println(line);
    }
    // The UTF-8 file must be complete and closed before native2ascii reads it below.
    fileWriter.close();

    //translate ascii
    String fullFileNameAscii = FileUtility.getValidPathString(importPath) +
        "eMessages" + "_" + importLang.getExtension() +
        ".properties";
    // Any previous ASCII file is removed first, so an old file is not left in place if the
    // conversion does not write a new one.
    File file = new File(fullFileNameAscii);
    if (file.exists()) {
      file.delete();
    }

    String command = "native2ascii -encoding utf-8 " + fullFileNameUtf8 + " " +
        fullFileNameAscii;
    Process process = Runtime.getRuntime().exec(command);
    // The process is waited for before its standard output is copied line by line into the job
    // log.
    process.waitFor();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.
      getInputStream()));
    String line = "";
    while ((line = reader.readLine()) != null) {
      writeLog(this.logFileWriter, line);
    }

    // The job log records the path of the generated ASCII properties file.
    String msg = MessageHelper.formatMessage(
      envMgr.getMessageByLocale(
      "catalog.multiLang.import.emessages.properties.restart", userSession),
                                             fullFileNameAscii);
    writeLog(this.logFileWriter, msg);
  }

  /**
   * Writes line breaks inside a properties entry as escape sequences,
   * so that the entry stays on a single line.
   * @param text String
   * @return String
   */
  private static String escapeLineBreaks(String text) {
    // Null passes through unchanged. "a" CR LF "b" becomes the text a\r\nb, with backslashes
    // written literally, so the entry stays on one line.
    if (text == null) {
      return null;
    }
    return text.replace("\r", "\\r").replace("\n", "\\n");
  }

  /**
   * Creates a PrintWriter for the given file
   * @return PrintWriter
   * @throws Exception
   */
  private PrintWriter createFileWriter(String fullFileName) throws Exception {
    PrintWriter fileWriter = null;

    logger.log(Level.INFO, "Enter");
    logger.log(Level.INFO, "LogFile path:" + fullFileName);

    try {
      // Truncates any existing file and writes in importFileEncoding with auto-flush. Errors are
      // thrown rather than returned as null.
      FileOutputStream out = new FileOutputStream(fullFileName);
      fileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
        out, MultiLangImportEngine.importFileEncoding)), true);
    }
    catch (UnsupportedEncodingException e) {
      // The encoding problem is written to the job log before being rethrown.
      String msg = MessageHelper.formatMessage(
        envMgr.getMessageByLocale("catalog.error.unsupported.encoding",
                                  bsession), importFileEncoding);
      writeLog(this.logFileWriter, msg);
      throw e;
    }
    catch (IOException ioe) {
      throw ioe;
    }

    logger.log(Level.INFO, "Exit");
    return fileWriter;
  }

  /**
   *
   * @param objType String
   * @param uuid String
   * @param attrNameTolangExtToTransValMap HashMap
   * @param userSession Bsession
   */
  private void saveTranslatedValue(String objType, String uuid,
                                   HashMap<String, HashMap<String, String>> attrNameTolangExtToTransValMap,
                                   Bsession userSession) throws Exception {
    // A missing object is reported in the job log and the group's translations are dropped. A
    // found object is logged with its type, UUID and name before saving.
    BaseValueObject obj = this.getBaseObject(objType, uuid, userSession);
    if (obj == null) {
      String msg = MessageHelper.formatMessage(
        envMgr.getMessageByLocale("catalog.error.multiLang.import.obj.not.found",
                                  bsession), objType, uuid);
      writeLog(this.logFileWriter, msg);
      return;
    }
    else {
      String msg = MessageHelper.formatMessage(
        envMgr.getMessageByLocale("catalog.multiLang.import.obj",
                                  bsession), objType, uuid, obj.getName());
      writeLog(this.logFileWriter, msg);
    }

    if (obj == null) {
      return;
    }

    // The whole attribute-to-language map is applied at once and then stored through the facade
    // that matches the object's type.
    obj.setAllLangTranslations(attrNameTolangExtToTransValMap, null);
    this.saveBaseObject(obj, userSession);
  }

  /**
   *
   * @param objType String
   * @param uuid String
   * @param userSession Bsession
   * @return BaseValueObject
   */
  private BaseValueObject getBaseObject(String objType, String uuid,
                                        Bsession userSession) throws Exception {
    // Empty type or UUID yields null, which the caller reports as not found.
    if (objType == null || objType.length() == 0 || uuid == null ||
        uuid.length() == 0) {
      return null;
    }

    BaseValueObject obj = null;
    CustomHibernateSession chSession = null;

    try {
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      try {
        // The entity type is a simple class name in the model package; "Bprofile" resolves to
        // com.mitevan.epim.shared.model.Bprofile. A blank instance is created and then located by
        // UUID.
        String className = "com.mitevan.epim.shared.model." + objType;
        Class<?> customClass = Class.forName(className);
        obj = (BaseValueObject) customClass.newInstance();

        obj = DataAccessHelper.
            locateObject(obj, uuid, userSession, session);
      } catch (Exception e) {
        writeLog(this.logFileWriter,
                 "Error: Object for type " + objType + " not found.");
        obj = null;
      }
    } catch (Exception e) {
      obj = null;
    } finally {
      // The Hibernate session is closed on every path through closeIfLocal, and errors while
      // closing are ignored.
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception ex1) {}
    }

    return obj;
  }

  /**
   *
   * @param objType String
   * @return BaseValueObject
   */
  public BaseValueObject getBaseObjForType(String objType) {
    // Unlike getBaseObject, this expects a fully qualified class name and only creates a blank
    // instance.
    if (objType == null) {
      return null;
    }

    BaseValueObject obj = null;

    try {
      Class<?> customClass = Class.forName(objType);
      obj = (BaseValueObject) customClass.newInstance();
    } catch (Exception e) {
      writeLog(this.logFileWriter,
               "Error: Object for type " + objType + " not found.");
    }

    return obj;
  }

  /**
   * saveBaseObject
   *
   * @param obj BaseValueObject
   * @throws Exception
   */
  private static void saveBaseObject(BaseValueObject obj, Bsession userSession) throws
      Exception {
    // The facade is chosen by the first matching instanceof test. An object of any type not listed
    // is silently not stored.
    if (obj == null) {
      return;
    }

    if (obj instanceof BmasterRepository) {
      rf_.storeSimpleRepository( (BmasterRepository) obj, userSession);
    }
    else if (obj instanceof Bprofile) {
      pf_.storeSimpleProfile( (Bprofile) obj, userSession);
    }
    else if (obj instanceof BformatAttr) {
      pf_.storeSimpleFormatAttr( (BformatAttr) obj, userSession);
    }
    else if (obj instanceof BattrTab) {
      pf_.storeAttrTab( (BattrTab) obj, userSession, false);
    }
    else if (obj instanceof BattrGroup) {
      pf_.storeAttrGroup( (BattrGroup) obj, userSession, false);
    }
    else if (obj instanceof BcodeSet) {
      pf_.storeSimpleCodeSet( (BcodeSet) obj, userSession);
    }
    else if (obj instanceof BcodeSetDetail) {
      pf_.storeSimpleCodeSetDetail( (BcodeSetDetail) obj, userSession);
    }
    else if (obj instanceof BpubContext) {
      pubf_.storeSimplePubContext( (BpubContext) obj, userSession);
    }
    else if (obj instanceof BpubContextGroup) {
      pubf_.storePubContextGroup( (BpubContextGroup) obj, userSession);
    }
    else if (obj instanceof BimportConfig) {
      icf_.storeSimpleImportConfig( (BimportConfig) obj, userSession);
    }
    else if (obj instanceof BcodeSetType) {
      pf_.storeCodeSetType( (BcodeSetType) obj, userSession);
    }
    else if (obj instanceof BrepositoryGroup) {
      rf_.storeRepositoryGroup( (BrepositoryGroup) obj, userSession);
    }
    else if (obj instanceof BfileDefinition) {
      dsnf_.storeFileDefinitionSimple( (BfileDefinition) obj, userSession);
    }
    else if (obj instanceof Blanguage) {
      adminf_.storeLanguage( (Blanguage) obj, null, userSession);
    }
    else if (obj instanceof Bgroup) {
      adminf_.storeSimpleGroup( (Bgroup) obj, userSession);
    }
    else if (obj instanceof BrmtDsn) {
      dsnf_.storeDsn( (BrmtDsn) obj, userSession);
    }
    else if (obj instanceof BuserPreference) {
      userpf_.storeUserPreferenceSimple( (BuserPreference) obj, userSession);
    }
  }

  /**
   * createLogWriter for inbound file.
   *
   * @param jobHistory BjobHistory
   * @param append boolean
   * @throws CatalogException
   * @return PrintWriter
   */
  protected PrintWriter createLogWriter(BjobHistory jobHistory, boolean append) throws
      CatalogException {
    // A writer is created only when the history names a log file. Otherwise it returns null, and
    // every writeLog call for the job does nothing.
    logger.log(Level.INFO, "Enter");
    PrintWriter logFileWriter = null;
    if (jobHistory != null && jobHistory.getLogfile() != null &&
        jobHistory.getLogfile().length() > 0) {
      String logFileFullPath = FileUtility.getValidPathString(
        MultiLangImportEngine.logPath) + jobHistory.getLogfile();
      logger.log(Level.INFO, "LogFile path:" + logFileFullPath);

      try {
        // multiLangImportJob passes append as false, so each run overwrites the log file of that
        // name.
        FileOutputStream out = new FileOutputStream(logFileFullPath, append);
        logFileWriter = new PrintWriter(new BufferedWriter(new
            OutputStreamWriter(out, MultiLangImportEngine.defaultLogEncoding)),
                                        true);
      }
      catch (UnsupportedEncodingException e) {
        // An unsupported log encoding is only reported to the server log; the job then runs with a
        // null writer.
        logger.severe(MessageHelper.formatMessage(
          envMgr.getMessageByLocale("catalog.error.unsupported.encoding",
                                    bsession), defaultLogEncoding));
      }
      catch (IOException ioe) {
        // Failing to open the file stops the job with a CatalogException that names the full path.
        Object[] vargs = new Object[] {
            logFileFullPath
        };
        throw new CatalogException(CATALOG_MULTILANG_IMPORT_COMPONENT,
                                   "catalog.error.setLogFile", vargs, ioe,
                                   bsession);
      }
    }
    logger.log(Level.INFO, "Exit");
    return logFileWriter;
  }

  /**
   * writeLog
   *
   * @param logFileWriter PrintWriter
   * @param msg String
   */
  public synchronized void writeLog(PrintWriter logFileWriter, String msg) {
    // Synchronized on the engine instance; a null writer makes the call a no-op.
    if (logFileWriter != null) {
      logFileWriter.println(msg);
    }
  }

  /**
   * Checks whether job is aborted
   * @param historyVO BjobHistory
   * @param logFileWriter PrintWriter
   * @param alreadyAbort boolean
   * @return boolean
   */
  public boolean jobAborted(BjobHistory historyVO, PrintWriter logFileWriter,
                            boolean alreadyAbort, Bsession userSession) {
    // Once an abort has been seen, the facade is not asked again.
    if (alreadyAbort) {
      return alreadyAbort;
    }

    boolean abort = false;

    //check the job was aborted
    try {
      if (historyVO != null && historyVO.getBjob() != null &&
          historyVO.getBjob().getJobId() != null) {
        // Asks the jobs facade whether this job id was flagged for abort. On abort it logs a line
        // and stores the abort-attempt status.
        abort = jf_.checkAbortStatus(historyVO.getBjob().getJobId());
        if (abort) {
          writeLog(logFileWriter, "User abort multi-Langimport job.");
          historyVO.setStatus(EPIMConstants.
                              JOB_HISTORY_STATUS_ABORT_ATTEMPT);
          updatejobHistoryStatus(historyVO);
        }
      }
    }
    catch (Exception e) {}
    // Any exception during the check or the status update is swallowed, and the job counts as not
    // aborted.
    return abort;
  }

  /**
   * update job history status
   * @param jobHistory BjobHistory
   * @throws CatalogException
   */
  protected void updatejobHistoryStatus(BjobHistory jobHistory) throws
      CatalogException {
    try {
      // Histories without an id are skipped. The stored copy returned by the facade replaces only
      // this local reference, not the caller's.
      if (jobHistory != null && jobHistory.getJobHistoryId() != null) {
        jobHistory = hf_.storeJobHistory(jobHistory, bsession);
      }
    }
    catch (CatalogException ex) {
      Object[] vargs = new Object[] {}; //no arguments
      throw new CatalogException(CATALOG_MULTILANG_IMPORT_COMPONENT,
                                 "catalog.error.multiLang.import.updateHistoryStatus",
                                 vargs, ex, bsession);
    }
  }
}
