/*
 * Launches an external search-upload executable for the next change-data-capture window, and
 * imports translation CSV files, plain or zipped, into catalog objects or message properties
 * files. searchPopulationJob reads and advances the stored CDC transfer window, records a history
 * row, then starts the executable asynchronously with its output appended to a log file;
 * SearchPopulationHandler reports how the process ended. Imports flow from importFile to
 * importOneFile, which picks importCSVFile or importMessageFile by file name; CSV rows are grouped
 * per object and applied through saveTranslatedValue and getBaseObject. All file logging goes
 * through writeLog, which silently drops messages while the writer is null.
 */
package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcdcTransfer;
import com.mitevan.epim.shared.model.BcdcTransferHistory;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Timestamp;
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

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class SearchPopulationEngine {
	
	protected static final String CATALOG_SEARCH_POPULATION_COMPONENT = "catalog.search.population";
	protected Locale locale = Locale.US; 
	/**
	 * Per-instance copy of the configured default encoding, falling back to US-ASCII when the key
	 * is absent.
	 */
	protected String encoding = EnvironmentManager.getInstance().getConfig( "default.encoding", "US-ASCII" );

	private PrintWriter logFileWriter = null;
	private boolean jobAborted = false;
	private Bsession bsession;
	/**
	 * Static, so every instance shares it; only the no-arg constructor assigns it, and
	 * getBaseObject opens its Hibernate sessions from it.
	 */
	private static SessionFactory factory;
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger( "com.mitevan.epim.webapp" );
	private EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	private static AdminFacade  adminf_ = AdminFacade.getInstance();
	private static RepositoryFacade  rf_ = RepositoryFacade.getInstance();
	private static JobsFacade  jf_ = JobsFacade.getInstance();
	private static HistoryFacade  hf_ = HistoryFacade.getInstance();
	
	public static String defaultLogEncoding = EnvironmentManager.getInstance().getConfig( "default.encoding", "US-ASCII" );
    /**
     * The only encoding accepted for imported files: readers, the message file writer and the BOM
     * check in importFile all compare against or use this value.
     */
    public static String importFileEncoding = "UTF-8";
    protected static String logPath = EnvironmentManager.getInstance().getConfig( "syncIn.output.path");
    protected static String importPath = EnvironmentManager.getInstance().getConfig( "import.conf.dir");
	private static String cmdScriptElastic = EnvironmentManager.getInstance().getConfig( "elastic.search.upload.executable");
	/**
	 * Read as milliseconds for ExecuteWatchdog; the default "0", like any value not above zero,
	 * makes searchPopulationJob use an infinite timeout.
	 */
	private static final String cmdTimeoutStr = EnvironmentManager.getInstance().getConfig( "elastic.search.upload.executable.timeout",  "0");
	
	/**
	 * Sets the shared static factory; if lookup fails, the field keeps whatever an earlier
	 * instance stored, possibly null.
	 */
	public SearchPopulationEngine(){
		try{
			factory = DataAccessManager.getFactory();
		}catch(Exception e){
			// factory stays unset
		}
	}
	/**
	 * Leaves the static factory untouched, so getBaseObject on such an instance relies on a no-arg
	 * instance having been built earlier; the session is used for error messages and history
	 * updates.
	 */
	public SearchPopulationEngine(Bsession session) {
	this.bsession = session;
	}
	
	/**
	 * Result handler for the asynchronous upload process; it keeps the watchdog so a timeout kill
	 * can be told apart from an ordinary failure.
	 */
	public class SearchPopulationHandler extends DefaultExecuteResultHandler{
		private ExecuteWatchdog watchdog;
		public SearchPopulationHandler(ExecuteWatchdog watchdog){
		this.watchdog = watchdog;
		}
	/**
	* @param exitValue
	* Result handler when the search population process has terminated OK.
	*/
	@Override
	public void onProcessComplete(int exitValue){
		super.onProcessComplete(exitValue);
		SearchPopulationEngine.logger.fine("[SearchPopulation:resultHandler] - The SearchPopulation was successfully processed ...");
	}

	/**
	* @param e
	* Result handler when the search process has failed.
	*/
	@Override
	public void onProcessFailed(ExecuteException e){
		super.onProcessFailed(e);
		// killedProcess is true only when the watchdog ended the process, so a timeout is logged
		// as severe while other failures log at fine level.
		if (watchdog != null && watchdog.killedProcess()) {
			// it was killed on purpose by the watchdog
			SearchPopulationEngine.logger.severe("[SearchPopulation:resultHandler] - The SearchPopulation process timed out");
		} else {
			SearchPopulationEngine.logger.fine("[SearchPopulation:resultHandler] - The SearchPopulation process failed to do : " + e.getMessage());
		}
	}
	
	/**
	 * Lets callers stop the running process through the watchdog; does nothing when no watchdog
	 * was given.
	 */
	public void doDestroyProcess() {
		if (watchdog != null ) {
		watchdog.destroyProcess();
		}
	}
	} 
	
	/**
	 * Returns beginTime shifted by intervalSeconds, e.g. 10:00:00 with 60 gives 10:01:00; the long
	 * is narrowed to int because Calendar.add takes an int amount.
	 */
	private Timestamp getTimestamp(Timestamp beginTime, long intervalSeconds) throws Exception{
		Timestamp retValue = null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(beginTime);
		cal.add(Calendar.SECOND,new Long(intervalSeconds).intValue()); 
		retValue = DateUtility.dateToTimestamp(cal.getTime());	
		return retValue;
	}
	
	/**
	 * Records a CDC transfer history entry for the next interval and starts the
	 * external search upload executable asynchronously.
	 * Arguments: cluster name, db host, db user, db pswd, jdbc url, cdc transfer history id
	 */
	public boolean searchPopulationJob(Bsession session) throws CatalogException {
		// Returns true once the process has been launched; noError is never changed, so the
		// script's own outcome is only visible through the handler's logging.
		logger.log(Level.INFO, "Enter");
		boolean noError = true;

		ExecuteWatchdog watchdog = null;

		// -----------------------------------------
		//setup external executable with command-line arguments
		String cmdScript = cmdScriptElastic;
		logger.info("[searchPopulation:process] - cmdScript ..."+cmdScript);
		// Invalid paths are only logged; execution carries on and any failure surfaces later from
		// executor.execute.
		if (cmdScript==null || cmdScript.length()==0) logger.severe("[searchPopulation:process] Not a valid path to executable = " + cmdScript);

		try {
			File cmdFile = new File(cmdScript);
			if ( !cmdFile.exists() ) logger.severe("[searchPopulation:process] Not a valid path to executable = " + cmdScript);
		}
		catch (Exception e) {
			logger.severe("[searchPopulation:process] Not a valid path to executable = " + cmdScript);
		}

		CommandLine commandLine = new CommandLine(cmdScript);
		
		// cluster name
		String clustername = "elasticsearch";
		
		// server name
		String hostname = "search-db.example";
				
		// db user
		String dbuser = envMgr.getConfig( "epim.connection.username");
		
		// db password
		String encryptedPswd = envMgr.getConfig( "epim.connection.password");
		// Stays empty when decryption fails, and the empty value is still passed to the script.
		String dbpswd = "";
		try {
			dbpswd = CryptoHelper.getInstance().decodeUsingSecretKey(encryptedPswd);
        } catch (Exception e) {
            logger.severe("[searchPopulation:process] unable to decrypt password  for dbuser " + dbuser);
        }
		
		// db URL
		String dburl = "";
		dburl = envMgr.getConfig( "epim.connection.url");
					
		// cdcTransferHistoryId
		String cdcTransferHistoryIdStr = "";
		
		BserverProperty serverProp = adminf_.getServerProperty("ELASTIC_SEARCH_POPULATION_INTERVAL", session);
		if (serverProp == null) logger.severe("[searchPopulation:process] undefined PROPERTY_ELASTIC_SEARCH_POP_INTERVAL ");
		long intervalSeconds = 0;
		try {
			// A missing property leaves serverProp null, so the NullPointerException here is
			// caught below and intervalSeconds stays 0; the value is overwritten in both branches
			// that follow anyway.
			Long value =new Long(serverProp.getPropertyValue());
			intervalSeconds = value;
		}
		catch (Exception e) {
			logger.severe("[searchPopulation:process] invalid PROPERTY_ELASTIC_SEARCH_POP_INTERVAL ");
		}
		
		BcdcTransfer cdcT = adminf_.getCdcTransfer(session);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			// First run: the window starts at the minimum CDC LSN time and covers everything up to
			// now, e.g. a minimum of 09:00:00 and now 10:00:00 gives 3600 seconds.
			if (cdcT == null) {
				cdcT = new BcdcTransfer();
				cdcT.setLastBeginLsn(jf_.getCdcMinLsn());
				long timeDiffMs = now.getTime() - cdcT.getLastBeginLsn().getTime();
				intervalSeconds = timeDiffMs/1000;
				cdcT.setLsnRangeSeconds(new Long(intervalSeconds));
				
				cdcT = adminf_.storeCdcTransfer(cdcT,session);
			}
			else {
				//we have a CdcT record, so compute interval start/end
				long timeDiffMs = now.getTime() - (cdcT.getLastBeginLsn().getTime() + cdcT.getLsnRangeSeconds()*1000);
				intervalSeconds = timeDiffMs/1000;
				// New begin is the previous begin plus range minus one second; with the numbers
				// above it becomes 10:00:59, and the stored range becomes 240.
				cdcT.setLastBeginLsn(getTimestamp(cdcT.getLastBeginLsn(), cdcT.getLsnRangeSeconds()-1));
				cdcT.setLsnRangeSeconds(new Long(intervalSeconds));
				cdcT = adminf_.storeCdcTransfer(cdcT,session);
			}
		}
		catch (Exception ee) {
			logger.severe("[searchPopulation:process] invalid LAST_BEGIN_LSN " + ee.getMessage());
			return false;
		}
		
		int itemCount = 0;
		
		try {
			//get the number of config items in the next transfer interval
			Timestamp endDate = getTimestamp(cdcT.getLastBeginLsn(), intervalSeconds);
			// Counts items between the new begin and begin plus intervalSeconds; on error the
			// count stays 0 and the job still proceeds.
			itemCount = jf_.getCdcTransferItemCount(cdcT.getLastBeginLsn(), endDate);
		}
		catch (Exception ee){
			logger.severe("[searchPopulation:process] getCdcTransferItemCount error =  " + ee.getMessage());
		}
		
		//create a new CDC Transfer History record for this upcoming transfer interval
		BcdcTransferHistory cdcHistory = new BcdcTransferHistory();
		cdcHistory.setBeginLsn(cdcT.getLastBeginLsn());
		cdcHistory.setLsnRangeSeconds(new Long(intervalSeconds));
		cdcHistory.setItemCount(new Long(itemCount));   
		cdcHistory.setTransferBegin(new Timestamp(System.currentTimeMillis()));
		cdcHistory = adminf_.storeCdcTransferHistory(cdcHistory,session);
		cdcTransferHistoryIdStr = new StringBuilder().append(cdcHistory.getCdcTransferHistoryId().longValue()).toString();
		
		// Argument order is positional and matches the order described in the method's Javadoc;
		// reordering these calls changes what the script reads.
		commandLine.addArgument(clustername);
		commandLine.addArgument(hostname);
		commandLine.addArgument(dbuser);
		commandLine.addArgument(dbpswd);
		// Commons Exec leaves an argument that already starts and ends with double quotes as it
		// is, so the URL is passed with these quotes intact.
		String dburlstr = "\"" + dburl + "\"";
		commandLine.addArgument(dburlstr);
		commandLine.addArgument(cdcTransferHistoryIdStr);
		
		//define Executor
		Executor executor = new DefaultExecutor();
	
		//-------------------------------------
		executor.setExitValue(1); //exit value treated as success
	
		//	Map handler & execution watchdog if timeout value dictates
		long cmdTimeout = 0;
		
		try {
			// On a parse failure cmdTimeout stays 0 and the infinite branch below is taken.
			cmdTimeout = Long.parseLong(cmdTimeoutStr);
		}
		catch (NumberFormatException e) {
			logger.severe("[searchPopulation:process] Not a valid number cmdTimeoutStr = " + cmdTimeout);
		}
						
		if (cmdTimeout>0) {
			logger.info("[searchPopulation:process] - cmdTimeout = " + cmdTimeout);
			// A watchdog is always installed, even with no timeout, so doDestroyProcess and
			// killedProcess work in both cases.
			watchdog = new ExecuteWatchdog(cmdTimeout);
			executor.setWatchdog(watchdog);
		}
		else {
			logger.info("[searchPopulation:process] - no cmdTimeout (infinite)");
			watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
			executor.setWatchdog(watchdog);
		}
	
		logger.info("[searchPopulation:process] - set watchdog");
	
		SearchPopulationHandler resultHandler = new SearchPopulationHandler(watchdog);
	
		// redirect the process output and error streams to a log file
		PrintStream logStream = null;
		String logPath = envMgr.getConfig( "export.log.path");
		// Opened in append mode, so output from successive runs accumulates in the same file under
		// export.log.path.
		String logFileFullPath = FileUtility.getValidPathString(logPath) + "xx";
		
		logger.info("LogFile path:"+ logFileFullPath);
		try {
				FileOutputStream out = new FileOutputStream( logFileFullPath, true );
				logStream = new PrintStream( out, true );
		} 
		catch (IOException ioe) {
			Object[] vargs = { logFileFullPath };
			throw new CatalogException( CATALOG_SEARCH_POPULATION_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession );
		} 
		
	    // With a single stream given, both the process's standard output and standard error are
	    // pumped into the log file.
	    PumpStreamHandler streamHandler = new PumpStreamHandler( logStream );
	
	    // destroy the process if the JVM terminates
	    ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();
	    
		executor.setStreamHandler(streamHandler);
		
		executor.setProcessDestroyer(processDestroyer);
	    
	    // execute asynchronously; the result handler is notified on completion
	    logger.info("[searchPopulation:process] - execute");
	      try {
     	    // Asynchronous form: returns immediately after starting the process, and completion or
     	    // failure arrives on resultHandler in another thread.
     	    executor.execute( commandLine, resultHandler) ;
		} 
	    
	      catch (IOException ioe) {
			Object[] vargs = { logFileFullPath };
			throw new CatalogException( CATALOG_SEARCH_POPULATION_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession );
		}
	
		logger.log(Level.INFO, "Exit");
		return noError;
		
	}
	
	/**
	 * Builds and creates a fresh directory under export.output.path named Model_Translation_
	 * followed by the current milliseconds, and returns its path.
	 */
	public String getDirPath() {
		String outputPath = envMgr.getConfig( "export.output.path");
		String exportFileName = "Model_Translation_" + System.currentTimeMillis();
		String fullPathDirToZip = FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName);

		// create the directory
		File dirTozip = new File(fullPathDirToZip);
		dirTozip.mkdirs();
		
		return fullPathDirToZip;
	}
	
	
	/**
	 * Null or empty paths are ignored; a .zip is imported entry by entry, and any other path is
	 * treated as a single CSV file.
	 */
	private void importFile(String fileFullPath, Bsession session) throws Exception {		
		if (fileFullPath == null || fileFullPath.length() == 0) {
			// do nothing
			return;
		}
		
		ZipFile zipFile = null;
		try {
			if (fileFullPath.endsWith(".zip")) {
				zipFile = new ZipFile(fileFullPath);
			
				Enumeration<?> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String entryName = entry.getName();
					boolean isMsgFile = false;
					writeLog(logFileWriter, "Import file: " + entryName);
					// Entries whose name starts with Messages are imported as message properties;
					// all others as object translations.
					if (entryName.startsWith("Messages")) {
						isMsgFile = true;
					}
					
					InputStream stream = zipFile.getInputStream(entry);				
					try {					
						// check if stream is utf-8 using bom
						String fileEncoding = FileUtility.getFileEncoding(stream);
						if (fileEncoding != null) {
							if (!fileEncoding.equals(importFileEncoding)) {
								String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", session), fileEncoding);
								logger.severe(msg);
								writeLog(logFileWriter, "Error: " + msg);
								continue;
							}
						}
						
						// re-open the stream again
						stream = zipFile.getInputStream(entry);
						
						List<String> errMsg = new ArrayList<String>();
						
						// process stream
						importOneFile(stream, isMsgFile, session, errMsg);
						// Per-file errors are collected rather than thrown, so one bad entry is
						// written to the log and the loop moves on.
						if (errMsg.size() != 0) {
							String msg = MessageHelper.formatMessage( envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file", session), entryName );
							writeLog(logFileWriter, msg);
						
							for (String err: errMsg) {
								writeLog(logFileWriter, err);
							}
						}
					}
					catch (Exception ex) {
						// An exception in one entry is logged with its stack trace and does not
						// stop the remaining entries.
						String msg = MessageHelper.formatMessage( envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file", session), entryName );
						writeLog(logFileWriter, msg);
						writeLog(logFileWriter, "  EXCEPTION: " + EPIMUtility.getStackTrace(ex));						
					}
				}
			}
			else {
				// Unlike the zip branch, a mismatched encoding is only logged here and the import
				// is still attempted.
				File file = new File(fileFullPath);
				String fileEncoding = FileUtility.getFileEncoding(file);
				if (fileEncoding != null) {
					if (!fileEncoding.equals(importFileEncoding)) {
						String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", session), fileEncoding);
						logger.severe(msg);
						writeLog(logFileWriter, "Error: " + msg);
					}
				}
				
				try {
					boolean isMsgFile = false;
					
					// Only a backslash is treated as a path separator; with forward slashes the
					// whole path is tested for the Messages prefix.
					String fileName = fileFullPath.substring(fileFullPath.lastIndexOf('\\') + 1);
					if (fileName.startsWith("Messages")) {
						isMsgFile = true;
					}
					
					List<String> errMsg = new ArrayList<String>();					
					// process file
					importOneFile(fileFullPath, isMsgFile, session, errMsg);
					
					if (errMsg.size() != 0) {
						String msg = MessageHelper.formatMessage( envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file", session), fileFullPath );
						writeLog(logFileWriter, msg);
						for (String err: errMsg) {
							writeLog(logFileWriter, err);
						}
					}
				}
				catch (Exception ex) {
					writeLog(logFileWriter, "Error import file: " + fileFullPath);
					writeLog(logFileWriter, "  EXCEPTION: " + ex.getMessage());
				}
			}
		}
		catch (Exception e) {
			// Rethrown unchanged; the finally block still closes the zip file before the exception
			// leaves.
			throw e;
		}
		finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				}
				catch (Exception e) {
					// do nothing
				}
			}
		}
	}
		
	/**
	 * Stream overload used for zip entries: wraps the stream in a comma-delimited CsvReader using
	 * importFileEncoding and dispatches on isMsgFile.
	 */
	public void importOneFile(InputStream inStream, boolean isMsgFile, Bsession session, List<String> errMsg) throws Exception {
		CsvReader csvReader = null;
		Charset charset = null;
		
		try {
			charset = Charset.forName(importFileEncoding);
		}
		catch (UnsupportedCharsetException e) {
			// The missing charset is logged in the session's locale before being rethrown to the
			// caller.
			logger.severe(MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", session), importFileEncoding));
			throw e;
		}
		
		try {		
			csvReader = new CsvReader(inStream, ',', charset);					
			if (isMsgFile) {
				importMessageFile(csvReader, session, errMsg);
			}
			else {
				importCSVFile(csvReader, session, errMsg);
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (csvReader != null) {
				// also closes the underlying inStream
				csvReader.close();
			}
		}
	}
	
	/**
	 * File-path overload: reads through a BufferedReader so a leading BOM can be skipped before
	 * CSV parsing begins.
	 */
	private void importOneFile(String fileFullPath, boolean isMsgFile, Bsession session, List<String> errMsg) throws Exception {
		CsvReader csvReader = null;
		Charset charset = null;
		
		try {
			charset = Charset.forName(importFileEncoding);
		}
		catch (UnsupportedCharsetException e) {
			logger.severe(MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", session), importFileEncoding));
			throw e;
		}
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader (new FileInputStream(fileFullPath), charset));
			// skip the BOM if present
			if (charset.displayName().equalsIgnoreCase("UTF-8")) {
				FileUtility.skipBOM (reader);
			}
			csvReader = new CsvReader(reader);			
			if (isMsgFile) {
				importMessageFile(csvReader, session, errMsg);
			}
			else {
				importCSVFile(csvReader, session, errMsg);
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (csvReader != null) {
				csvReader.close();
			}
		}
	}

	/**
	 * Expects fixed columns such as UUID, Entity Type, Entity Name and Field Name, plus one column
	 * per language named exactly as a Blanguage; consecutive rows with the same UUID form one
	 * object.
	 */
	private void importCSVFile(CsvReader csvReader, Bsession session, List<String> errMsg) throws Exception {	
		csvReader.readHeaders();
		String[] inputHeaders = csvReader.getHeaders();
		if (inputHeaders == null || inputHeaders.length == 0) {
			String msg = envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file.header.null", session);
			errMsg.add( msg );
			
			return;
		}
		
		// Columns named in this list are fixed columns; every other header is treated as a
		// candidate language column.
		String[] headerNames = EPIMConstants.OBJ_LANGUAGE_OUTPUT_HEADER_LIST;
		Set<String> headerNameSet = new HashSet<String>(); 
		headerNameSet.addAll(Arrays.asList(headerNames));
		
		List<Blanguage> langList = adminf_.getLanguageList(session, null);		
		if (langList == null || langList.size() == 0) {
			String msg = envMgr.getMessageByLocale("catalog.error.multiLang.import.job.not.supported", session);
			errMsg.add( msg );
			
			return;
		}
		
		HashMap<String,Blanguage> langNameHash = new HashMap<String,Blanguage>();
		// Keyed by exact language name; if two languages share a name, the later one in the list
		// wins.
		langList.forEach(lang1-> langNameHash.put(lang1.getName(), lang1));
		
		HashMap<String, Blanguage> langHash = new HashMap<String,Blanguage>();		
		// Headers that match no language map to null here and are skipped later when values are
		// read.
		for ( int i = 0; i < inputHeaders.length; i++) {
			String header = inputHeaders[i];
			if (headerNameSet.contains(header)) {
				continue;
			}
			
			Blanguage lang = langNameHash.get(header);
			
			langHash.put(header, lang);
		}
		
		String prevUUID = null;
		String entityType = null;
		String entityName = null;
		HashMap<String, HashMap<String, String>> attrNameTolangExtToTransValMap = null;
		// Relies on rows being sorted by UUID: a group is saved only when the UUID changes, so a
		// UUID that reappears later starts a second, separate save.
		while ( csvReader.readRecord() ) {
			String objUUID = csvReader.get( "UUID" );
			if (objUUID == null || objUUID.length() == 0) {
				continue;
			}
			
			// A new UUID first saves the previous group, then resets the attribute map for this
			// object.
			if ( !objUUID.equals(prevUUID) ) {
				if (prevUUID != null) {
					// save the value
					saveTranslatedValue(entityType, prevUUID, attrNameTolangExtToTransValMap, session);
				}
				
				entityType = csvReader.get( "Entity Type" );
				if (entityType == null || entityType.length() == 0) {
					continue;
				}
				
				entityName = csvReader.get( "Entity Name" );
				if (entityName == null || entityName.length() == 0) {
					continue;
				}
				
				attrNameTolangExtToTransValMap = new HashMap<String, HashMap<String, String>>();
				prevUUID = objUUID;
			}
			
			String nodeStr = csvReader.get( "Field Name" );
			if (nodeStr == null || nodeStr.length() == 0) {
				continue;
			}
			
			// Each Field Name row gets a fresh language map; a repeated Field Name within the same
			// object replaces the earlier row's values.
			HashMap<String, String> langValueHash = new HashMap<String,String>();
			attrNameTolangExtToTransValMap.put(nodeStr, langValueHash);
			
			// Values are stored under the language extension rather than the column name, e.g. a
			// column for a language with extension fr yields the key fr.
			for ( String langName: langHash.keySet() ) {
				String translated = csvReader.get( langName );
				if (translated == null || translated.length() == 0) {
					continue;
				}
				
				// map the column name to its language extension
				Blanguage lang = langHash.get(langName);
				if (lang == null) {
					continue;
				}
				
				String langExt = lang.getExtension();
				langValueHash.put(langExt, translated);
			}
		}
	
		// Saves the final group, which no UUID change follows to trigger it.
		if (prevUUID != null) {
			// save the value
			saveTranslatedValue(entityType, prevUUID, attrNameTolangExtToTransValMap, session);
		}
	}
	
	/**
	 * Rewrites one language's messages into eMessages_<extension>.properties under
	 * import.conf.dir, first as a UTF-8 file and then converted with native2ascii.
	 */
	public void importMessageFile(CsvReader csvReader, Bsession session, List<String> errMsg) throws Exception {
		csvReader.readHeaders();
		String[] inputHeaders = csvReader.getHeaders();
		if (inputHeaders == null || inputHeaders.length == 0) {
			String msg = envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file.header.null", session);
			errMsg.add( msg );
			
			return;
		}
		
		List<Blanguage> langList = adminf_.getLanguageList(session, null);
		if (langList == null || langList.size() == 0) {
			String msg = envMgr.getMessageByLocale("catalog.error.multiLang.import.job.not.supported", session);
			errMsg.add( msg );
			
			return;
		}
		
		Blanguage importLang = null;	
		// Takes the first header, compared case-insensitively, that names a language whose default
		// indicator is set and not 1; the default language is never chosen.
		for ( String header: inputHeaders ) {
			for (Blanguage lang: langList) {
				if (lang.getName().equalsIgnoreCase(header) && 
						(lang.getDefaultInd() != null && lang.getDefaultInd().intValue() != 1)) {
					importLang = lang;
					break;
				}
			}
			
			if (importLang != null) {
				break;
			}
		}
		
		if (importLang == null) {
			String msg = envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file.no.valid.lang", session);
			errMsg.add( msg );
			
			return;
		}
		
		// Creates the configured import directory on first use so the writer below can open its
		// file.
		File importDir = new File(importPath);
		if (!importDir.exists()) {
			new File(importPath).mkdirs();
		}			
		
		// With extension fr this gives eMessages_fr_utf8.properties; the converted file drops the
		// _utf8 part.
		String fullFileNameUtf8 = FileUtility.getValidPathString(importPath) +"eMessages" + "_"+ importLang.getExtension() + "_utf8.properties";
		PrintWriter fileWriter = createFileWriter(fullFileNameUtf8);
		if (fileWriter == null) {
			String msg = MessageHelper.formatMessage( envMgr.getMessageByLocale("catalog.error.multiLang.import.job.file.create.err", session), fullFileNameUtf8 );		
			errMsg.add( msg );

			return;
		}
		
		Blanguage defaultLang = envMgr.getDefLanguageObj();		
		// Rows with a key become key=value, falling back to the default language's column when the
		// import language's cell is blank.
		while ( csvReader.readRecord() ) {
			String line = null;
			String msgKey = csvReader.get( "Message Key" );
			
			if (msgKey != null && msgKey.length() != 0) {
				String value = csvReader.get(importLang.getName());
				if ( value == null || value.trim().length() == 0 ) {
					value = csvReader.get(defaultLang.getName());
				}
				
				line = msgKey + "=" + value; 
			}
			else {
				// Rows without a key copy the default language's cell as the whole line.
				line = csvReader.get(defaultLang.getName());
			}
			
			// write the line
			fileWriter.println(line);
		}
		
		// Closing flushes the UTF-8 file, which must be complete before native2ascii reads it.
		fileWriter.close();
		
		// convert it to plain text
		String fullFileNameAscii = FileUtility.getValidPathString(importPath) +"eMessages" + "_"+ importLang.getExtension() + ".properties";
				
		File file = new File(fullFileNameAscii);	
		// Any earlier converted file is deleted before conversion so a failed run leaves no stale
		// file behind.
		if (file.exists()) {
			file.delete();
		}
		
		String command = "native2ascii -encoding utf-8 "+ fullFileNameUtf8 + " " + fullFileNameAscii;
		// Waits for native2ascii to finish before copying its standard output into the job log
		// line by line.
		Process p = Runtime.getRuntime().exec(command);
		p.waitFor();

		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = "";
		while ((line = reader.readLine())!= null) {
			writeLog(logFileWriter, line);
		}
		// Logs a message naming the converted file, keyed as a restart notice.
		String msg = MessageHelper.formatMessage( envMgr.getMessageByLocale("catalog.search.population.emessages.properties.restart", session), fullFileNameAscii );		
		writeLog(logFileWriter, msg);
	}
	
	/**
	 * Opens the file for overwrite with importFileEncoding and auto-flush; it either returns a
	 * writer or throws, and an unsupported encoding is also written to the job log.
	 */
	private PrintWriter createFileWriter(String fullFileName) throws Exception {
		PrintWriter fileWriter =  null;
		
		logger.log(Level.INFO, "Enter");
		logger.log(Level.INFO, "LogFile path:"+ fullFileName);
		try {
			FileOutputStream out = new FileOutputStream( fullFileName );
			fileWriter = new PrintWriter( new BufferedWriter( new OutputStreamWriter( out, importFileEncoding ) ), true);
		}
		catch (UnsupportedEncodingException e) {
			String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", bsession), importFileEncoding);
			writeLog(logFileWriter, msg);
			
			throw e;
		}
		catch (IOException ioe) {
			throw ioe;
		}
		
		logger.log(Level.INFO, "Exit");
		return fileWriter;
	}
	
	/**
	 * Looks up the object by type and UUID and hands it the map of attribute name to (language
	 * extension to translated text); an object that is not found is logged and skipped.
	 */
	private void saveTranslatedValue(String objType, String uuid, HashMap<String, HashMap<String, String>> attrNameTolangExtToTransValMap, Bsession session) 
				throws Exception {
		
		BaseValueObject obj = getBaseObject(objType, uuid, session);		
		if (obj == null) {
			String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.multiLang.import.obj.not.found", bsession), objType, uuid);
			writeLog(logFileWriter, msg);
			
			return;
		}
	
		String msg = MessageHelper.formatMessage( envMgr.getMessageByLocale("catalog.search.population.obj", bsession), objType, uuid, obj.getName() );
		writeLog(logFileWriter, msg);
		
		if (obj == null) {
			return;
		}
		
		// The second argument is passed as null; how the translations are stored is decided inside
		// setAllLangTranslations.
		obj.setAllLangTranslations( attrNameTolangExtToTransValMap, null );
	}
	
	/**
	 * Returns null for empty type or UUID, for an unknown class, or when no Hibernate session can
	 * be opened; failures do not throw.
	 */
	private BaseValueObject getBaseObject(String objType, String uuid, Bsession session) throws Exception {
		if (objType == null || objType.length() == 0)	return null;
		if (uuid == null || uuid.length() == 0)		return null;
				
		BaseValueObject obj = null;
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			try { 
				// objType must be a simple class name in the model package, e.g. Blanguage becomes
				// com.mitevan.epim.shared.model.Blanguage.
				String className = "com.mitevan.epim.shared.model." + objType;
				Class<?> customClass = Class.forName(className);
				obj = (BaseValueObject) customClass.newInstance();
				
				// The new instance only serves as a type template; the located persistent object
				// replaces it.
				obj = DataAccessHelper.locateObject( obj, uuid, session, hSession );
			}
			catch (Exception e) {
				obj = null;
				writeLog(logFileWriter, "Error: Object for type "+ objType + " not found.");
			}
		}
		catch (Exception e) {
			// no session available; obj stays null
		}
		finally {
			try {
				if (chSession != null) {
					// closeIfLocal is always attempted, and any error while closing is ignored so
					// the located object is still returned.
					chSession.closeIfLocal();
				}  
			}
			catch (Exception e) {
				// do nothing
			}
		}
		
		return obj;
	}  
	
	/**
	 * Unlike getBaseObject, expects a fully qualified class name and returns an unsaved new
	 * instance, or null when it cannot be created.
	 */
	public BaseValueObject getBaseObjForType(String objType) {
		BaseValueObject obj = null;
		if (objType == null)		return null;
		
		try {
			 Class<?> customClass = Class.forName(objType);
			 obj = (BaseValueObject)customClass.newInstance();
		}
		catch (Exception e) {
			writeLog(logFileWriter, "Error: Object for type "+ objType + " not found.");
		}
		
		return obj;
	}

	/**
	 * Opens the job's log file under syncIn.output.path, appending when append is true; returns
	 * null when the job has no log file name or the encoding is unsupported, and wraps I/O
	 * failures in CatalogException.
	 */
	protected PrintWriter createLogWriter( BjobHistory jobHistory, boolean append ) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		PrintWriter logFileWriter = null;
		
		if ( jobHistory != null && jobHistory.getLogfile() != null && jobHistory.getLogfile().length() > 0 ) {
			String logFileFullPath = FileUtility.getValidPathString(logPath) + jobHistory.getLogfile();
			logger.log(Level.INFO, "LogFile path:"+ logFileFullPath);
			try {
				FileOutputStream out = new FileOutputStream( logFileFullPath, append );
				logFileWriter = new PrintWriter( new BufferedWriter( new OutputStreamWriter( out, defaultLogEncoding ) ), true);
			}
			catch (UnsupportedEncodingException e) {
				logger.severe(MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", bsession), defaultLogEncoding));
			}
			catch (IOException ioe) {
				Object[] vargs = { logFileFullPath };
				throw new CatalogException( CATALOG_SEARCH_POPULATION_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession );
			} 
		}
		
		logger.log(Level.INFO, "Exit");
		return logFileWriter;
	}

	/**
	 * Synchronized so lines written from several threads through one instance do not interleave; a
	 * null writer makes this a no-op.
	 */
	public synchronized void writeLog(PrintWriter logFileWriter, String msg) {
		if ( logFileWriter != null ) {
			logFileWriter.println( msg );
		}
	}
	
	/**
	 * Once an abort has been seen, later calls return true without querying again; a new abort
	 * sets the abort-attempt status and stores the history.
	 */
	public boolean jobAborted(BjobHistory historyVO, PrintWriter logFileWriter, boolean alreadyAbort, Bsession session) {		
		if ( alreadyAbort ) {
			return alreadyAbort;
		}
		
		boolean abort = false;
				
		try {
			if ( historyVO != null && historyVO.getBjob() != null && historyVO.getBjob().getJobId() != null ) {
				abort = jf_.checkAbortStatus( historyVO.getBjob().getJobId() );
				if (abort) {
					writeLog(logFileWriter, "User abort multi-Langimport job.");
					historyVO.setStatus( EPIMConstants.JOB_HISTORY_STATUS_ABORT_ATTEMPT );
					updatejobHistoryStatus( historyVO );
				}
			}		
		} 
		catch ( Exception e ) {
			// ignore; report the abort status found so far
		}

		return abort;
	}
	
	/**
	 * Stores only histories that already have an id, and wraps any store failure in a
	 * CatalogException for this component.
	 */
	protected void updatejobHistoryStatus( BjobHistory jobHistory ) throws CatalogException {
		try {
			if ( jobHistory != null && jobHistory.getJobHistoryId() != null ) {
				jobHistory = hf_.storeJobHistory(jobHistory, bsession);
			}
		} catch (CatalogException ex) {
			Object[] vargs = {};
			throw new CatalogException( CATALOG_SEARCH_POPULATION_COMPONENT, "catalog.error.multiLang.import.updateHistoryStatus",
					vargs, ex, bsession );
		}
	}
	

}
