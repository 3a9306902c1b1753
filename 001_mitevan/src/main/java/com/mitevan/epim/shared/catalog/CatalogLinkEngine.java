/*
 * Imports links between repository items from a zip archive of XML link files, in three phases
 * tied together by the job id. linkMultiThreadJob opens the job log and registers the history
 * record, master repository detail, Hibernate session and log writer with LinkJobSetting. It then
 * sends one batch message for each archive entry whose name contains LinkData. Each
 * linkMultiThreadBatch call reads that shared per-job state back, reopens the archive, parses its
 * entry and resolves every BrepositoryLink element against existing relationships, repositories,
 * items and properties before storing it. linkFinalizeMultiThread maps the final history status to
 * a result message and closes the shared log, while abort requests are polled through the jobs
 * facade and recorded in LinkJobSetting so that later batches return false without importing.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.migration.MigrationException;
import com.mitevan.epim.shared.catalog.util.LinkJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Imports repository links for catalog sync-in jobs from a link data archive.
 */
public class CatalogLinkEngine {
	
	/**
	 * Component key passed to every CatalogException raised in this class, paired with a message
	 * code such as catalog.link.failed or catalog.error.link.
	 */
	protected static final String CATALOG_LINK_COMPONENT = "catalog.link";
	protected Locale            locale                   = Locale.US;
	/**
	 * Charset for the job log files; it is US-ASCII when default.encoding is not configured, and
	 * createLogWriter switches to UTF-8 if the configured name is not supported by the JVM.
	 */
	protected String            encoding                 = EnvironmentManager.getInstance()
	                                                                        .getConfig("default.encoding", "US-ASCII");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager     logManager           = EPIMLogManager.getInstance();
	/**
	 * Diagnostic logger shared by every engine; it is separate from the per-job log file that
	 * writeLog fills.
	 */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	/**
	 * Directory for job log files on ordinary runs; createLogWriter uses it when firstTimeSyncIn
	 * is false.
	 */
	protected static String LinkLogPath = env.getConfig("syncIn.log.path");
	/**
	 * Directory for job log files on a first-time sync-in, chosen by createLogWriter when
	 * firstTimeSyncIn is true.
	 */
	protected static String syncInLogPath = env.getConfig("syncIn.output.path");
	
	/**
	 * Directory holding the uploaded link archive; the archive name from the job's
	 * SYNC_IN_LINK_FILENAME entry is appended after a slash, so a missing entry yields a path
	 * ending in /null.
	 */
	private static final String 			JBOSS_PATH = env.getConfig("export.output.path");

	/**
	 * Read once when the class is initialised; a non-numeric catalog.page.size makes
	 * Integer.parseInt throw, and the class then fails to load.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
	
	/**
	 * The RepositoryFacade manages all interaction between the CustomRepository and
	 * its storage medium (the database)
	 */
	protected RepositoryFacade      repositoryFacade      = RepositoryFacade.getNewInstance();
	/**
	 * The RepositoryDataFacade manages the items contained within the Repository
	 */
	protected RepositoryDataFacade  repositoryDataFacade  = RepositoryDataFacade.getNewInstance();
	/**
	 * The RepositoryLinkFacade manages the repository links related functionality.
	 */
	protected RepositoryLinkFacade  repositoryLinkFacade  = RepositoryLinkFacade.getNewInstance();
	/**
	 * The RepositoryItemFacade manages the repository items related functionality.
	 */
	protected RepositoryItemFacade  repositoryItemFacade  = RepositoryItemFacade.getNewInstance();
	/**
	 * The JobsFacade manages the jobs related functionality
	 */
	protected JobsFacade            jobsFacade            = JobsFacade.getNewInstance();
	/**
	 * The HistoryFacade manages the job history related functionality
	 */
	protected HistoryFacade         historyFacade         = HistoryFacade.getNewInstance();
	protected boolean                           abortFlag    = false;
	/**
	 * The JobHistory record for the Link being performed.
	 */
	protected BjobHistory                       linkHistoryVO;
	/**
	 * The epim session identifying the user and organization for the job.
	 */
	protected Bsession bsession;
	/**
	 * The master repository detail object for the repository being acted upon.
	 */
	protected MasterDetailObject                masterRepository = null;
	/**
	 * The PrintWriter object is used to write the log/summary out to disk.
	 */
	protected PrintWriter                       logFileWriter   = null;
	/**
	 * The SessionFactory used to open hibernate sessions
	 */
	private SessionFactory                             factory;
	/**
	 * Static, so storeJobHistory calls are serialised across all engine instances in the JVM, not
	 * only within one engine.
	 */
	private static final Object                historyLock         = new Object();
	
 
	/**
	 * Constructor for this class
	 * @param bsession The epim session identifying the user and organization which will be associated
	 * 						with the job
	 */
	public CatalogLinkEngine(Bsession bsession) {

		super();
		// Used for messages, abort checks and history updates; linkMultiThreadBatch takes its own
		// Bsession argument, which shadows this field inside that method only.
		this.bsession           = bsession;
	}
	
	/**
	 * Starts a link sync-in job by sending a batch message for each link data file in the archive.
	 *
	 * @param linkHistory the job history record of the link job
	 * @param logFileWriterName name of the log file writer
	 * @param firstTimeSyncIn whether the sync-in log path is used
	 * @return true-if successful, false-if encountered error or aborted
	 * @throws CatalogException
	 */
	public boolean linkMultiThreadJob(BjobHistory linkHistory,
	                                  String logFileWriterName,
	                                  boolean firstTimeSyncIn) throws CatalogException{
		logger.log(Level.INFO,"Enter");
		boolean status = true;
		// A history record without a job or job id cannot be keyed in LinkJobSetting or sent as
		// batch messages, so the job fails at once with catalog.error.link instead of returning
		// false.
		if(linkHistory == null ||
				linkHistory.getBjob() == null ||
				linkHistory.getBjob().getJobId() == null) {
			status = false;
			Object[] vargs = new Object[] {};
			throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.error.link", vargs, bsession);
		} else {
			CustomHibernateSession chSession = null;
			JMSConnectionCustomObj jmsConnectionCustomObj = null;
			try {
				// The session opened here is the one handed to LinkJobSetting below and is
				// released in the finally block through closeIfLocal. Only linkMultiThreadBatch
				// assigns factory, so on a fresh engine the field is still null at this point.
				chSession = new CustomHibernateSession(factory);
				Session sess = chSession.getSession();

				Bjob job = linkHistory.getBjob();
				// Set before the abort check because checkAbortStatus and updateLinkHistoryStatus
				// read the job id and history from linkHistoryVO, not from the argument.
				linkHistoryVO = linkHistory;
				// The first abort check runs before the log or any shared state exists, so the
				// history is stored with its current status and no batch is sent.
				if(checkAbortStatus() == true) {
					logger.log(Level.FINE,"abort after updating history status");
					updateLinkHistoryStatus();
					return false;
				}
				//Initialize
				logger.log(Level.FINE,"Initialize Link job settings");
				// Loaded before the log is opened so that getRepositoryName returns a real name in
				// the start messages; batches later read this same detail back from
				// LinkJobSetting.
				masterRepository = repositoryFacade.getMasterDetail(linkHistoryVO.getBjob().getBmasterRepository()
				                                                                 .getMasterRepositoryId(), bsession);
				// Opened in append mode, under syncInLogPath on a first-time sync-in and
				// LinkLogPath otherwise. It is null when the history names no log file, and every
				// writeLog call then does nothing.
				logFileWriter = createLogWriter(true, firstTimeSyncIn);
				// The blank line separates this run from entries already in the appended log file.
				this.writeLog(" ");
				//update any settings specific to this engine
				initializeLinkSettings();
				
				// Registers the per-job state under the job id. linkMultiThreadBatch and
				// linkFinalizeMultiThread read the history, master detail and log writer back from
				// here, so this must run before any batch message is sent.
				LinkJobSetting.getInstance().setLinkJobSetting(linkHistoryVO.getBjob().getJobId(), 
						linkHistoryVO, 
						masterRepository,
						sess,
						firstTimeSyncIn,
						logFileWriter);
				//Link Population
				logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.link.start",
				                                                                           bsession),
				                                                   Calendar.getInstance().getTime(),
				                                                   getRepositoryName()));
				this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.link.start",
				                                                                           bsession),
				                                                   Calendar.getInstance().getTime(),
				                                                   getRepositoryName()));
				
				logger.log(Level.INFO,"Begin Link Population for : " + getRepositoryName());

				// The second abort check also marks the history as an abort attempt, a status that
				// linkFinalizeMultiThread maps to aborted.
				if(checkAbortStatus() == true) {
					logger.log(Level.FINE,"abort after updating history status");
					linkHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT);
					updateLinkHistoryStatus();
					return false;
				}
				
				// The archive name is carried in the job's additional XML as the
				// SYNC_IN_LINK_FILENAME entry of its data hash; linkMultiThreadBatch repeats this
				// same lookup to find the archive.
				JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
				String linkDataZipFilename = null;
				if(jobXmlObj != null) {
					HashMap<String,?> dataHash = jobXmlObj.getDataHash();
					linkDataZipFilename	= (String)dataHash.get("SYNC_IN_LINK_FILENAME");	
				}
				String fullFileName = JBOSS_PATH +"/"+ linkDataZipFilename;
				
				
				File sourceFile = new File(fullFileName);
				ArrayList<String> filenameList = new ArrayList<String>();
				
				
				
				// A readable archive starts batch processing and leaves the log open for the
				// batches. A missing or unreadable one ends the job here as completed with the
				// counts so far, and the method returns false.
				if(sourceFile.exists() && sourceFile.canRead()){
					// Batch ids start at 1 and rise by one per matching entry. For entries
					// LinkData_a, Other and LinkData_b, the first and third get batches 1 and 2.
					// The FINE message below only ever reports id 1.
					long batchId=1;
					logger.log(Level.FINE,"Send notification of batchid=" + batchId);
					ZipFile zipFile = new ZipFile(sourceFile);
					Enumeration ee = zipFile.entries();
					// One JMS connection carries every batch message of this job and is closed in
					// the finally block.
					jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
					while (ee.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) ee.nextElement();
						String entryName = entry.getName();
						// An entry is sent when LinkData appears anywhere in its name. Each one
						// gets a fresh single-element list, so every batch carries exactly one
						// entry name.
						if(entryName.indexOf("LinkData")>=0){
							filenameList = new ArrayList<String>();
							filenameList.add(entryName);
							
							// Sent through the shared JobsFacade instance rather than this
							// engine's jobsFacade field. The post-increment gives this entry the
							// current id and prepares the next one.
							JobsFacade.getInstance().sendBatchMessageFileList(linkHistoryVO.getBjob().getJobId(),
								                                                      28, new Long(batchId++),
								                                                      filenameList, bsession, jmsConnectionCustomObj);
						}else{
							continue;
						}
					}
					if(zipFile != null ){
						try {
							// Close failures are ignored; every batch reopens the archive itself
							// to read its own entry.
							zipFile.close();
						} catch (Exception e) {
							//ignore
						}
					}
					// The log is only flushed, not closed, because the writer stays registered in
					// LinkJobSetting for the batches and linkFinalizeMultiThread closes it.
					flushLog();
				}else
				{
					status = false;
					// With no archive there is nothing to import, so the job is recorded as
					// completed even though the method reports false.
					linkHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);
					
					this.writeLog(env.getMessageByLocale("catalog.link.success",
																				bsession));
					this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.link.processed",
					                                                                 bsession),
					                                          String.valueOf(linkHistoryVO.getProcessingCount()),
					                                          String.valueOf(linkHistoryVO.getTotalItems())));
					// The completed status is stored before the log is closed; no batch is sent on
					// this path, so nothing else would close the writer.
					updateLinkHistoryStatus();
					logger.log(Level.FINE,"flush log");
					flushLog();
					logger.log(Level.FINE,"close log");
					closeLog();
				}
			}
			catch(CatalogException ex) {
				// Both failure paths write the failure and the progress counts to the job log,
				// close it, and rethrow the cause wrapped in a new CatalogException.
				logger.log(Level.SEVERE,
				              env.getMessageByLocale("catalog.link.failed",
				                                     bsession),
				              ex);
				status = false;
				this.writeLog(env.getMessageByLocale("catalog.link.failed",
                        bsession));
				this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.link.processed",
				                                                                 bsession),
				                                          String.valueOf(linkHistoryVO.getProcessingCount()),
				                                          String.valueOf(linkHistoryVO.getTotalItems())));
				closeLog();
				Object[] vargs = new Object[] {};
				throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.error.Link", vargs, ex, bsession);
			}
			catch(Exception ex) {
				// Any other exception, such as an IOException or ZipException from opening the
				// archive, is handled the same way.
				logger.log(Level.SEVERE,
				              env.getMessageByLocale("catalog.link.failed",
				                                     bsession),
				              ex);
				status = false;
				this.writeLog(env.getMessageByLocale("catalog.link.failed",
                        bsession));
				this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.link.processed",
				                                                                 bsession),
				                                          String.valueOf(linkHistoryVO.getProcessingCount()),
				                                          String.valueOf(linkHistoryVO.getTotalItems())));
				closeLog();
				Object[] vargs = new Object[] {};
				throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.error.link", vargs, ex, bsession);
			}
			finally{
				// A failure to close the session throws from the finally block, which replaces
				// both a normal return value and any exception already propagating.
				try {
					if (chSession != null){
						chSession.closeIfLocal();
					}
				} catch (Exception e) {
					Object[] vargs = new Object[] {};
					throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.error.link", vargs, e, bsession);
				}
				// Closing the JMS connection is best effort; its errors are swallowed so they
				// cannot replace the outcome above.
				if(jmsConnectionCustomObj != null){
					try {
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					} catch (Exception ignore) {
						// ignore
					}
				}
			}
		}
		logger.log(Level.INFO,"Exit");
		// True when messages were sent for a readable archive, even if none of its entries matched
		// LinkData; false when the archive was missing.
		return status;
	}
	/**
	 * Imports the link data of one batch.
	 * @param jobId
	 * @param batchId
	 * @param filenameList names of the link data files of this batch
	 * @param bsession
	 * @return true-if successful, false-if the job was aborted
	 * @throws CatalogException
	 */
	public boolean linkMultiThreadBatch(Long jobId, Long batchId, ArrayList<String> filenameList, Bsession bsession)
	throws CatalogException {
		logger.log(Level.INFO,"Enter batchId = " + batchId);
		boolean status = true;
		long batchStartTime = System.currentTimeMillis();
		// All job state is read from LinkJobSetting by job id, so this method does not depend on
		// fields that linkMultiThreadJob set on the same instance.
		masterRepository = LinkJobSetting.getInstance().getMasterDetailObject(jobId);
		Boolean jobaborted = LinkJobSetting.getInstance().isAborted(jobId);
		// A null flag is treated like an abort, so the batch returns false before touching the
		// database or raising an error.
		if (jobaborted == null || jobaborted.booleanValue()) {
			return false;
		}
		
		// Checked after the abort flag, so an aborted job never reaches this error; a missing
		// detail for a live job fails the batch.
		if (masterRepository == null) {
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.link.failed", bsession));
			status = false;
			Object[] vargs = new Object[] {};
			throw new CatalogException(CATALOG_LINK_COMPONENT,
			                            "catalog.link.failed",
			                            vargs,
			                            bsession);
		}
		
		CustomHibernateSession chSession = null;
		try {
			// Opened with the factory field as it stands now. The assignment below only affects
			// sessions opened later, such as the one importRepositoryLinks opens for each file.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			// Replacing linkHistoryVO and logFileWriter with the shared objects makes
			// checkAbortStatus, writeLog and updateLinkHistoryStatus act on the job-wide history
			// and log.
			linkHistoryVO = LinkJobSetting.getInstance().getLinkHistoryVO(jobId);
			logFileWriter = LinkJobSetting.getInstance().getLogFileWriter(jobId);
			factory       = DataAccessManager.getFactory();
			
			// Rechecked in case the shared flag changed since the first check at entry.
			jobaborted = LinkJobSetting.getInstance().isAborted(jobId);
			
			if (jobaborted == null || jobaborted.booleanValue()) {
				return false;
			}
			
			//update any settings specific to this engine
			initializeLinkSettings();
			
			// The job is reloaded to read its additional XML for the archive name.
			Bjob job = jobsFacade.getJob(jobId, bsession);
			
			// A newly detected abort request is recorded in LinkJobSetting, so the remaining
			// batches stop at their isAborted checks without asking the jobs facade.
			if (checkAbortStatus()) {
				LinkJobSetting.getInstance().abort(jobId);
				return false;
			} else {
				
				//Link Population
				logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start",
				                                                                           bsession),
				                                                   Calendar.getInstance().getTime(),
				                                                   String.valueOf(batchId)));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start",
				                                                                           bsession),
				                                                   Calendar.getInstance().getTime(),
				                                                   String.valueOf(batchId)));
				
				
				logger.log(Level.INFO,"Query for items in batch batchId = " + batchId);
				
				// only the first file name of the batch is imported
				if(filenameList != null && filenameList.size() > 0){
					// A null or empty list skips the import, but the batch is still logged as
					// processed and the history is stored.
					String thisFilename = filenameList.get(0);
					JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
					
					String linkDataZipFilename = null;
					if(jobXmlObj != null) {
						HashMap<String,?> dataHash = jobXmlObj.getDataHash();
						linkDataZipFilename	= (String)dataHash.get("SYNC_IN_LINK_FILENAME");	
					}
					String fullFileName = JBOSS_PATH +"/"+ linkDataZipFilename;
					File sourceFile = new File(fullFileName); 
					// A missing or unreadable archive is skipped without any message, and the
					// batch still counts as successful.
					if(sourceFile.exists() && sourceFile.canRead()){
						
						ZipFile zipFile = new ZipFile(sourceFile);
						Enumeration ee = zipFile.entries();
						while (ee.hasMoreElements()) {
							ZipEntry entry = (ZipEntry) ee.nextElement();
							String entryName = entry.getName();
							// This is a prefix match, not equality: for the name x/LinkData_1,
							// both x/LinkData_1 and x/LinkData_10 match and are imported in this
							// batch.
							if(entryName.startsWith(thisFilename)){
								// An InputStreamReader without a charset decodes the entry with
								// the platform default charset. Each matching entry is parsed and
								// committed in its own importRepositoryLinks call.
								InputStreamReader inputStreamReader = new InputStreamReader(zipFile.getInputStream(entry));
								BufferedReader  bufferedReader = new BufferedReader(inputStreamReader);
								this.importRepositoryLinks(bufferedReader, bsession);
							}else{
								continue;
							}
						}
						if(zipFile != null){
							try {
								zipFile.close();
							} catch (Exception e) {
								//ignore
							}
						}
					}
					
				}

				logger.log(Level.INFO,"\tupdate batch status counts batchId = " + batchId);
				
				// Elapsed time is wall-clock milliseconds since entry, including the abort checks
				// and the job lookup.
				logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed",
				                                                                           bsession),
				                                                   Calendar.getInstance().getTime(),
				                                                   String.valueOf(batchId),
				                                                   String.valueOf(System.currentTimeMillis() - batchStartTime)));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed",
				                                                                           bsession),
				                                                   Calendar.getInstance().getTime(),
				                                                   String.valueOf(batchId),
				                                                   String.valueOf(System.currentTimeMillis() - batchStartTime)));
				flushLog();
				try {
					// The history is stored after every batch. A failure is logged with the batch
					// id and rethrown, and the catch below then wraps it as catalog.link.failed.
					updateLinkHistoryStatus();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, " ----- updatelinkHistoryStatus failed (batchId:" + batchId + "): " + ex.getMessage());
					throw ex;
				}
			}
		} catch (CatalogException ex) {
			// Catalog and other exceptions alike are logged, written to the shared job log and
			// rethrown as catalog.link.failed. Unlike linkMultiThreadJob, this path leaves the
			// shared log open.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.link.failed", bsession));
			status = false;
			writeLog(env.getMessageByLocale("catalog.link.failed", bsession));
			Object[] vargs = new Object[] {};
			throw new CatalogException(CATALOG_LINK_COMPONENT,
			                            "catalog.link.failed",
			                            vargs,
			                            ex,
			                            bsession);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.link.failed", bsession));
			status = false;
			
			
			writeLog(env.getMessageByLocale("catalog.link.failed", bsession));
			
			Object[] vargs = new Object[] {};
			throw new CatalogException(CATALOG_LINK_COMPONENT,
			                            "catalog.link.failed",
			                            vargs,
			                            ex,
			                            bsession);
		} finally {
			logger.log(Level.INFO,"Exit batchId = " + batchId);
			// As in linkMultiThreadJob, a failure closing the session replaces any result or
			// exception from the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				Object[] vargs = new Object[] {};
				throw new CatalogException(CATALOG_LINK_COMPONENT,
				                            "catalog.link.failed",
				                            vargs,
				                            e,
				                            bsession);
			}
		}
		// True unless an exception was thrown; abort cases returned false earlier.
		return status;
	}
	/**
	 * Writes the final status of the link job to its log and closes the log.
	 * @param jobId
	 * @param thelinkHistoryVO
	 * @return the job history record of the link job
	 * @throws CatalogException
	 */
	public BjobHistory linkFinalizeMultiThread(Long jobId, BjobHistory thelinkHistoryVO) throws CatalogException {
		logger.log(Level.INFO,"Enter jobId = " + jobId);
		// Reads the shared job state into this instance's fields. The returned record is the one
		// held in LinkJobSetting, not the thelinkHistoryVO argument.
		masterRepository = LinkJobSetting.getInstance().getMasterDetailObject(jobId);
		linkHistoryVO    = LinkJobSetting.getInstance().getLinkHistoryVO(jobId);
		logFileWriter    = LinkJobSetting.getInstance().getLogFileWriter(jobId);
		//update any settings specific to this engine
		initializeLinkSettings();
		
		
		// A record without an id or status gets no result message, but the log is still closed
		// below.
		if (linkHistoryVO != null && linkHistoryVO.getJobHistoryId() != null) {
			if (linkHistoryVO != null && linkHistoryVO.getStatus() != null) {
				// Abort attempts and aborts finish as ABORTED, error and queued statuses as ERROR,
				// and completed, running and link-sync statuses as COMPLETED. Any other status is
				// left unchanged and writes no result line. These changes are set on the record
				// only; this method does not store them.
				if (linkHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT.longValue() ||
						linkHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_ABORTED.longValue()) {
					writeLog(env.getMessageByLocale("catalog.link.aborted", bsession));
					linkHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ABORTED);
				} else if (linkHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_ERROR.longValue() ||
						linkHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_QUEUE.longValue()) {
					writeLog(env.getMessageByLocale("catalog.link.failed", bsession));
					linkHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ERROR);
				} else if (linkHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_COMPLETED.longValue() ||
						linkHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_RUNNING.longValue() ||
						linkHistoryVO.getStatus().longValue() == EPIMConstants.SYNC_JOB_LINK_SYNC.longValue()) {
					writeLog(env.getMessageByLocale("catalog.link.success", bsession));
					linkHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);
				}	
				// Aborted jobs get no processed line. Others report getNumItemUpdates against
				// getTotalItems, while linkMultiThreadJob's messages use getProcessingCount.
				if (linkHistoryVO.getStatus().intValue() != EPIMConstants.SNAPSHOT_JOB_ABORTED.intValue()) {
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.link.processed",
							bsession),
							String.valueOf(linkHistoryVO.getNumItemUpdates()),
							String.valueOf(linkHistoryVO.getTotalItems())));
				}		
			}
		}
		
		// Closes the writer shared through LinkJobSetting. A batch writing afterwards reaches a
		// closed PrintWriter, which drops the output and only sets its error flag.
		closeLog();
		logger.log(Level.INFO,"Exit jobId=" + jobId);
		return linkHistoryVO;
	}
	/**
	 * Imports the repository links contained in the given XML data.
	 * @param theReader
	 * @param theBsession
	 * @return always 0
	 * @throws CatalogException
	 */
	public int importRepositoryLinks(BufferedReader theReader, Bsession theBsession) throws CatalogException
	{
		int returnValue = 0;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			// Each call opens its own session and begins one transaction around parsing and
			// processing a single link file.
			chSession = new CustomHibernateSession(factory);
			Session sess = chSession.getSession();
			trx = sess.beginTransaction();
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities or DTDs
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references are also kept unexpanded in the built tree.
			saxBuilder.setExpandEntities(false);
			// Parse errors come out as JDOMException or IOException and go straight to the outer
			// catch, so nothing is committed for this file.
			Document repLinksDoc = saxBuilder.build(theReader);
			Element rootElement = repLinksDoc.getRootElement();
			try {
				// A root with any other name is ignored, and the empty transaction is then
				// committed.
				if(rootElement.getName().equals("bRepositoryLinks"))
				{
					processRepositoryLinksElement(rootElement,theBsession,sess);
				}
			} catch (Exception ex) {
				// Only failures that escape processRepositoryLinksElement reach here, because it
				// catches per-link errors itself. They are printed, logged with a stack trace and
				// rewrapped as MigrationException, which keeps a CatalogException's message code
				// and arguments. The outer catch then wraps the result again as
				// import.repositoryLinks.
				ex.printStackTrace();
				logger.log(Level.SEVERE, LoggerUtility.getStackTrace(ex));
				if( ex instanceof CatalogException ) {
					throw new MigrationException(((CatalogException)ex).getMsgCode(),
							((CatalogException)ex).getMessageArgs(), ex);
				} else {
					throw new MigrationException(ex);
				}
			}
			if(trx != null)
			{
				// The commit runs only after processing returned normally; any exception above
				// skips it.
				trx.commit();
			}
		} catch (Exception e) {
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_LINK_COMPONENT, "import.repositoryLinks", vargs, e, theBsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException(CATALOG_LINK_COMPONENT, "import.repositoryLinks", vargs, e, theBsession);
			}
		}
		
		// Always 0; callers learn of a failure only through the exception.
		return returnValue;
	}
	
	/**
	 * Creates objects from the elements within the bRepositoryLinks element.
	 * @param theLinksElement
	 * @param theBsession
	 * @param sess
	 * @return the imported repository links
	 * @throws Exception
	 */
	
	public ArrayList<BrepositoryLink> processRepositoryLinksElement(Element theLinksElement, 
			Bsession theBsession,
			final Session sess) throws Exception
	{
		// Lists every link that passed all reference checks, both newly stored and already
		// existing ones.
		ArrayList<BrepositoryLink>              	returnValues   = new ArrayList<BrepositoryLink>();
		// These maps cache resolved relationships and repositories by name for this one element,
		// so a name repeated across links is looked up through the facade once.
		HashMap<String, BaseValueObject>            linkRelationshipMap    = new HashMap<String, BaseValueObject>();
		HashMap<String, BmasterRepository> repositoryMap  = new HashMap<String, BmasterRepository>();
		
	    // A null element or a missing child list yields an empty list.
	    if(theLinksElement == null) return returnValues;
		
		List<Element> repLinkElements = theLinksElement.getChildren();
		if(repLinkElements == null) return returnValues;
		
		Iterator<Element> iter = repLinkElements.iterator();
		while(iter.hasNext()) 
		{
			Element repLinkElement = iter.next();
			// A fresh object per child element; a link that fails a reference check is dropped
			// through continue and never stored.
			BrepositoryLink repLink = new BrepositoryLink();
			
			// Child elements with any other name are skipped.
			if(repLinkElement.getName().equals("BrepositoryLink"))
			{
				// Any exception raised while building, storing or attaching properties to this
				// link is swallowed by the catch at the end, so the link is left out of the result
				// without a log line.
				try {
					Element linkRelElement = repLinkElement.getChild("blinkRelationship");
					if( linkRelElement != null )
					{
						// The id attribute is parsed, but the lookup below goes by name. A
						// non-numeric id makes Long.valueOf throw, and the link is then dropped by
						// the catch.
						Long objId = getLongValue(linkRelElement.getAttributeValue("linkRelationshipId"));
						String objName = linkRelElement.getAttributeValue("name");
						BlinkRelationship linkRel = resolveReferencedLinkRelationship( objId, objName, linkRelationshipMap, theBsession );
						if( linkRel == null ) {
							// linkRel is null on this branch, so the second token is always empty.
							String[] tokens = { "BrepositoryLink", linkRel == null ? "" : linkRel.getName(), "BlinkRelationship", "" };
							writeLog(env.getMessageByLocale( "jobs.facade.warning.missingRefObj", theBsession ),
									tokens);
							continue;
						}
						repLink.setBlinkRelationship( linkRel );
						// Cached under the attribute name, which may be null when the attribute is
						// absent; HashMap accepts a null key.
						linkRelationshipMap.put(objName, linkRel);
					}
					// Label that names the relationship in the warnings for later reference
					// failures.
					String linkRelName = "linkRelationship: " + repLink.getBlinkRelationship().getName();
					Element repElement = repLinkElement.getChild("bmasterRepository");
					if( repElement != null )
					{
						Long objId = getLongValue(repElement.getAttributeValue("masterRepositoryId"));
						String objName = repElement.getAttributeValue("name");
						// Resolved the same way as the relationship, from the per-file cache first
						// and then by name.
						BmasterRepository rep = resolveReferencedMasterRepository( objId, objName, repositoryMap, theBsession );
						if( rep == null ) {
							String[] tokens = { "BrepositoryLink", linkRelName, "BmasterRepository", "" };
							writeLog(env.getMessageByLocale( "jobs.facade.warning.missingRefObj", theBsession ),
									tokens);
							continue;
						}
						repLink.setBmasterRepository( rep );
						repositoryMap.put(objName, rep);
					}
					Element parentPkColsElement = repLinkElement.getChild("ParentPkCols");
					if( parentPkColsElement != null )
					{
						String pkCol1 = parentPkColsElement.getChildText("pkCol1");
						String pkCol2 = parentPkColsElement.getChildText("pkCol2");
						String pkCol3 = parentPkColsElement.getChildText("pkCol3");
						String pkCol4 = parentPkColsElement.getChildText("pkCol4");
						String pkCol5 = parentPkColsElement.getChildText("pkCol5");
						// The parent item is looked up in the repository of the link relationship,
						// while the child item below is looked up in the link's own
						// bmasterRepository.
						Long itemId = resolveReferencedItem( pkCol1, pkCol2, pkCol3, pkCol4, pkCol5, repLink.getBlinkRelationship().getBmasterRepository().getMasterRepositoryId(), theBsession );
						if( itemId == null ) {
							// The warning lists all five key columns, including the empty ones, so
							// the missing item can be identified.
							String[] tokens = { "BrepositoryLink", linkRelName, "BmasterRepositoryItem", getPkString( pkCol1, pkCol2, pkCol3, pkCol4, pkCol5 ) };
							writeLog(env.getMessageByLocale( "jobs.facade.warning.missingRefObj", theBsession ),
									tokens);
							continue;
						}
						repLink.setParentItemId( itemId );
					}
					Element childPkColsElement = repLinkElement.getChild("ChildPkCols");
					if( childPkColsElement != null)
					{
						String pkCol1 = childPkColsElement.getChildText("pkCol1");
						String pkCol2 = childPkColsElement.getChildText("pkCol2");
						String pkCol3 = childPkColsElement.getChildText("pkCol3");
						String pkCol4 = childPkColsElement.getChildText("pkCol4");
						String pkCol5 = childPkColsElement.getChildText("pkCol5");
						Long itemId = resolveReferencedItem( pkCol1, pkCol2, pkCol3, pkCol4, pkCol5, repLink.getBmasterRepository().getMasterRepositoryId(), theBsession );
						if( itemId == null ) {
							String[] tokens = { "BrepositoryLink", linkRelName, "BmasterRepositoryItem", getPkString( pkCol1, pkCol2, pkCol3, pkCol4, pkCol5 ) };
							writeLog(env.getMessageByLocale( "jobs.facade.warning.missingRefObj", theBsession ),
									tokens);
							continue;
						}
						repLink.setChildItemId( itemId );
					}
					// Missing, empty or literal null sequence numbers become null; any other
					// non-numeric text throws and drops the link.
					repLink.setChildSequenceNum(getLongValue(repLinkElement.getChildText("childSequenceNum")));
					repLink.setParentSequenceNum(getLongValue(repLinkElement.getChildText("parentSequenceNum")));
					repLink.setLinkTypeCode(repLinkElement.getChildText("linkTypeCode"));
					
					// An existing link is not stored again. Only its id is fetched, so the
					// property values below attach to the stored link.
					boolean isExistingLink = this.repositoryLinkFacade.doesLinkExist(repLink, theBsession);
					if(!isExistingLink)
					{
						this.repositoryLinkFacade.storeRepositoryLink(repLink, theBsession);
					}
					else
					{
						Long linkId = this.repositoryLinkFacade.getExistingRepositoryLinkId(repLink, theBsession,sess);
						repLink.setRepositoryLinkId(linkId);
					}
					// Label identifying the link by its parent and child item ids in the property
					// warnings.
					String linkDescripition = "(Parent itemID: " + repLink.getParentItemId().intValue() +
					", Child itemID: " + repLink.getChildItemId().intValue() + ")";
					
					Element propertyValsElement = repLinkElement.getChild("bPropertyValues");
					if( propertyValsElement != null )
					{
						List<Element> propertyValueList = propertyValsElement.getChildren();
						if( propertyValueList != null )
						{
							Iterator iterator = propertyValsElement.getChildren().iterator();
							while(iterator.hasNext()) 
							{
								// Reset for each value: a property that cannot be resolved skips
								// only that value, while the link itself is still kept and
								// returned.
								boolean okToSave = true;
								BpropertyValue propVal = new BpropertyValue();
								Element propertyValueElement = (Element) iterator.next();
								if( propertyValueElement.getName().equals( "BpropertyValue" ) )
								{
									Element bPropElement = propertyValueElement.getChild("Bproperty");
									// With no Bproperty child, the value is stored without a
									// property reference.
									if( bPropElement != null )
									{
										String objName = bPropElement.getAttributeValue("propertyName");
										// Looked up by property name, scoped to object type
										// BrepositoryLink and this link's id.
										Bproperty prop = resolveReferencedProperty( repLink.getRepositoryLinkId(), objName, theBsession );
										if( prop == null ) {
											String[] tokens = { "BrepositoryLink", linkDescripition, "Bproperty", "" };
											writeLog(env.getMessageByLocale( "jobs.facade.warning.missingRefObj", theBsession ), tokens);
											okToSave = false;
										}
										propVal.setBproperty(prop);
									}
									if( okToSave ) {
										propVal.setPropertyValue(propertyValueElement.getAttributeValue("propertyValue"));
										propVal.setObjectType(propertyValueElement.getAttributeValue("objectType"));
										// The owner of the value is the link id; for an existing
										// link this is the id fetched above.
										propVal.setObjectId(repLink.getRepositoryLinkId());
										PropertyFacade.getInstance().storePropertyValue(propVal, theBsession);
									}
								}
							}
						}
					}
					returnValues.add(repLink);
				} catch (Exception ex) {
					// links that fail to import are skipped
				}
			}
		}
		
		return returnValues;
	}
	
	/**
	 * Builds a warning label in which each missing key prints as NULL. For A, null, C, null, null
	 * the result is PKEY 1: A, PKEY 2: NULL, PKEY 3: C, PKEY 4: NULL, PKEY 5: NULL.
	 */
	private static String getPkString( String pk1, String pk2, String pk3, String pk4, String pk5 ) throws Exception {
		String msg	= "PKEY 1: ";
		if( pk1 != null ) msg	+= pk1 + ", PKEY 2: "; else msg	+= "NULL, PKEY 2: ";
		if( pk2 != null ) msg	+= pk2 + ", PKEY 3: "; else msg	+= "NULL, PKEY 3: ";
		if( pk3 != null ) msg	+= pk3 + ", PKEY 4: "; else msg	+= "NULL, PKEY 4: ";
		if( pk4 != null ) msg	+= pk4 + ", PKEY 5: "; else msg	+= "NULL, PKEY 5: ";
		if( pk5 != null ) msg	+= pk5;                else msg	+= "NULL";
		return msg;
	}
	
	/**
	 * Null, an empty string and null in any letter case all give null, and 42 gives 42.
	 * Long.valueOf does not trim, so " 42" or other text throws NumberFormatException.
	 */
	private static Long getLongValue(String theValue) throws Exception
	{
		Long returnValue = null;
		if(theValue != null && theValue.equals("") == false && theValue.equalsIgnoreCase("null") == false)
		{
			returnValue = Long.valueOf(theValue);
		}
		return returnValue;
	}
	
	/**
	 * Looks up a property by name for object type BrepositoryLink and the given link id; the
	 * caller treats a null result as a missing reference.
	 */
	private static Bproperty resolveReferencedProperty( Long objId, String objName, Bsession esession ) throws Exception {
		Bproperty returnObj	= null;
		returnObj	= PropertyFacade.getInstance().getProperty(objName, "BrepositoryLink", objId, esession);
		return returnObj;
	}
	
	/**
	 * Checks the per-file cache first and falls back to a lookup by name through repositoryFacade;
	 * the caller puts the result into the cache.
	 */
	private BlinkRelationship resolveReferencedLinkRelationship( Long objId, String objName, HashMap<String, BaseValueObject> objMap, Bsession esession ) throws Exception {
		BlinkRelationship returnObj	= null;
		returnObj	= (BlinkRelationship)objMap.get(objName);
		
		if( returnObj == null ) {
			returnObj	= repositoryFacade.getLinkRelationship(objName, esession);
		}
		return returnObj;
	}
	
	/**
	 * Same pattern as for relationships: per-file cache first, then a repositoryFacade lookup by
	 * name.
	 */
	private BmasterRepository resolveReferencedMasterRepository( Long objId, String objName, HashMap<String, BmasterRepository> objMap, Bsession esession ) throws Exception {
		BmasterRepository returnObj	= null;
		returnObj	= objMap.get(objName);
		
		if( returnObj == null ) {
			returnObj	= repositoryFacade.getMasterRepository(objName, esession);
		}
		return returnObj;
		
	}
	
	/**
	 * Builds a key map numbered 1 to 5 from the non-empty columns only, keeping each column's
	 * position: X, empty, Z gives {1=X, 3=Z}. The repository is loaded by id, the item is looked
	 * up by that map, and its id is returned, or null when no item comes back.
	 */
	private Long resolveReferencedItem( String pkcol1, String pkcol2, String pkcol3, String pkcol4, String pkcol5, Long repositoryId, Bsession bsession ) throws Exception
	{
		Long itemId = null;
		HashMap<Long,String> pk = new HashMap<Long,String>();
		
		if( pkcol1 != null && pkcol1.length() > 0) pk.put(new Long(1),pkcol1);
		if( pkcol2 != null && pkcol2.length() > 0) pk.put(new Long(2),pkcol2);
		if( pkcol3 != null && pkcol3.length() > 0) pk.put(new Long(3),pkcol3);
		if( pkcol4 != null && pkcol4.length() > 0) pk.put(new Long(4),pkcol4);
		if( pkcol5 != null && pkcol5.length() > 0) pk.put(new Long(5),pkcol5);
		
		MasterRepositoryObject repository = null;
		repository = repositoryFacade.getMasterRepository(repositoryId, bsession);
		CustomRepositoryItem repoItem = null;
		repoItem = repositoryDataFacade.getItem(pk,repository,bsession);
		if(repoItem != null)
		{
			itemId = repoItem.getItemId();
		}
		return itemId;
	}
	/**
	 * Creates a log writer for the given file name.
	 * @param logFileWriterName 
	 * @param appendFlag
	 * @return the log writer, or null if the job history has no log file
	 * @throws CatalogException
	 */
	protected PrintWriter createLogWriter(String logFileWriterName, boolean appendFlag)
	                                                                                              throws CatalogException{
		logger.log(Level.INFO,"Enter");
		PrintWriter fileWriter = null;
 
		// The file is opened only when the history names a log file, although the path used is the
		// logFileWriterName argument. Otherwise null is returned and logging is off.
		if((linkHistoryVO != null) && (linkHistoryVO.getLogfile() != null) && (linkHistoryVO.getLogfile().length() > 0)) {
			try {
				// appendFlag true appends to an existing file; false truncates it.
				FileOutputStream out = new FileOutputStream(logFileWriterName,
				                                            appendFlag);
				try {
					// Autoflush is on, so each println reaches the file without waiting for
					// flushLog.
					fileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
					                                                                       encoding)),
					                             true);
				} catch (UnsupportedEncodingException e) {
					// An unknown charset name is logged and the same stream is wrapped with UTF-8
					// instead.
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",
					                                                                 bsession),
					                                          encoding));
					fileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
					                                                                       "UTF-8")),
					                             true);
				}
			}
			catch(java.io.IOException ioe) {
				// Open failures, such as a missing directory, become catalog.error.setLogFile with
				// the file name as argument.
				Object[] vargs = new Object[] { logFileWriterName };
				throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);
			}
		}
		logger.log(Level.INFO,"Exit");
		return fileWriter;
	}
	
	protected PrintWriter createLogWriter(boolean appendFlag, boolean firstTimeSyncIn)
	                                                                                              throws CatalogException{
		logger.log(Level.INFO,"Enter");
		PrintWriter fileWriter = null;
 
		if((linkHistoryVO != null) && (linkHistoryVO.getLogfile() != null) && (linkHistoryVO.getLogfile().length() > 0)) {
			// firstTimeSyncIn selects syncInLogPath instead of LinkLogPath. The history's log file
			// name is appended to the directory string returned by FileUtility.getValidPathString.
			String path = LinkLogPath;
			if(firstTimeSyncIn){
				path = syncInLogPath;
			}
			String logFileFullPath = FileUtility.getValidPathString(path) + linkHistoryVO.getLogfile();
			logger.log(Level.INFO,"LogFile path:" + logFileFullPath);
			try {
				FileOutputStream out = new FileOutputStream(logFileFullPath,
				                                            appendFlag);
				try {
					fileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
					                                                                       encoding)),
					                             true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",
					                                                                 bsession),
					                                          encoding));
					fileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,
					                                                                       "UTF-8")),
					                             true);
				}
			}
			catch(java.io.IOException ioe) {
				// The full path is reported, so a wrong directory setting shows in the message.
				Object[] vargs = new Object[] { logFileFullPath };
				throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);
			}
		}
		logger.log(Level.INFO,"Exit");
		return fileWriter;
	}
	/**
	 * Retrieves the name of the current repository being managed.  <br><br>
	 * @return String    name of the current repository
	 */
	public String getRepositoryName() {
		// Returns an empty string until masterRepository is loaded, so start messages can still be
		// formatted before initialisation.
		if (masterRepository != null) {
			return masterRepository.getMasterRepository().getName();
		} else {
			return "";
		}
	}
	protected synchronized void writeLog(String msg) {
		// Synchronized on this engine, as flushLog and closeLog are. Engines that share a writer
		// through LinkJobSetting each lock their own instance.
		if (logFileWriter != null) {
			logFileWriter.println(msg);
		}
	}
	
	/**
	 * Writes the message to the log with each {i} token replaced by params[i].
	 * @param msg
	 * @param params
	 */
	public void writeLog( String msg, String[] params ) {
		// Unlike the other writeLog, this one is not synchronized. params must not be null once a
		// writer exists, since params.length is read. With tokens BrepositoryLink, a label,
		// BlinkRelationship and an empty string, {0} to {3} are replaced in that order.
		if (logFileWriter != null) {
			String resolvedMsg = msg;
			String replaceToken = "";
			String objName = "";;
			for ( int i=0; i<params.length; i++ ) {
				replaceToken = "{" + i + "}";
				objName = params[i];
				resolvedMsg	= StringUtils.replace(resolvedMsg, replaceToken, objName);
			}
			
			logFileWriter
			.println(resolvedMsg);
		}
	}
	
	/**
	 * Flushes the data within the PrintWriter used for the logging function of this class.
	 *
	 * @return void
	 */
	protected synchronized void flushLog() {
		if (logFileWriter != null) {
			// Pushes buffered lines out while keeping the writer open for later batches.
			logFileWriter.flush();
		}
	}
	/**
	 * Flushes and closes the PrintWriter object used to write the log entries out to disk.
	 *
	 * @return void
	 */
	protected synchronized void closeLog() {
		if (logFileWriter != null) {
			// The field is not cleared, so later writes reach the closed PrintWriter, which drops
			// them and only sets its error flag.
			logFileWriter.close();
		}
	}
	/**
	 * Utility method used to check if the current job has been requested to be aborted
	 *
	 * @return boolean     returns true if the current job needs to be aborted
	 */
	protected boolean checkAbortStatus() {
		logger.log(Level.FINE,"check abort status");
		boolean abort = false;
		try {
			// Without a job id, or when the jobs facade throws, the answer is false and the job
			// carries on.
			if (linkHistoryVO != null && linkHistoryVO.getBjob() != null &&
					linkHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(linkHistoryVO.getBjob().getJobId());
			}
			logger.log(Level.FINE,"check abort status=" + abort);
		} catch (Exception e) {
			//ignore
		}
		return abort;
	}
	/**
	 * Stores the current link job history record.
	 *
	 * @throws CatalogException A catalog exception will be thrown if failure to update the job history fails
	 */
	protected void updateLinkHistoryStatus() throws CatalogException{
		try {
			synchronized(historyLock) {
				// Only records with a history id are stored, and the copy the facade returns
				// replaces linkHistoryVO on this engine.
				if (linkHistoryVO != null && linkHistoryVO.getJobHistoryId() != null) {
					linkHistoryVO = historyFacade.storeJobHistory(linkHistoryVO,
					                                              bsession);
				}
			}
		}
		catch(CatalogException ex) {
			// Store failures are rewrapped under catalog.link.Link.linkHistoryStatus.
			Object[] vargs = new Object[] {};
			throw new CatalogException(CATALOG_LINK_COMPONENT, "catalog.link.Link.linkHistoryStatus", vargs, ex, bsession);
		}
	}
	
	/**
	 * Child class can implement to update any settings related to the type of Sync they are doing
	 */
	protected void initializeLinkSettings() {
	}

}
