/*
 * Matches the rows of an import table against a repository snapshot on their primary-key fields
 * and adds the matched item ids to a saved set, in three phases. savedSetImportMultiThreadJob
 * checks the job, stores its settings in SavedSetImportJobSetting under the job id, pages the
 * table's row ids and sends each page as a batch message. savedSetImportMultiThreadBatch loads
 * those settings into this instance's fields. Through doBatch it builds a per-batch match table,
 * records unmatched rows as sync-in errors and inserts new matches into B_SAVED_SET_ITEM.
 * savedSetImportFinalizeMultiThread sets the final history status, zips the error report, runs the
 * post-sync steps and writes a summary. Across calls the phases share the settings store, the job
 * history and the log writer kept there, so the job phase runs before batch or finalize calls for
 * that job.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SavedSetImportJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The instance fields hold the working state of one job. The job phase fills them from method
 * arguments and the batch phase from the settings store, so the private helpers always read
 * whichever job was last loaded into this instance.
 */
public class CatalogSavedSetImportEngine {

	/**
	 * Component key passed with every CatalogException raised here, paired with a message key such
	 * as catalog.error.savedSetImport.
	 */
	protected static final String CATALOG_SYNC_IN_COMPONENT = "catalog.savedSetImport";

	protected Locale locale = Locale.US;

	/** Encoding used for the log file */
	protected String encoding = env.getConfig("default.encoding", "US-ASCII");
    
	/** The singleton instance of the EnvironmentManager implementation. */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	/** logging mechanism */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

	/** The single instance of EPIMLogger */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	/**
	 * Used by printPriKeyValues to turn field names into display names for the row error lines.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/** Stores location of logfile */
	protected static String logPath = env.getConfig("syncIn.output.path");

	/** Environment variable for page size */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getNewInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	protected static AdminFacade adminFacade = AdminFacade.getNewInstance();
	protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
	protected static ProfileFacade profileFacade = ProfileFacade.getNewInstance();

	/** Whether the current job should be aborted. */
	protected boolean abortFlag = false;

	/**
	 * Job history being updated. The job phase takes it from the caller and the batch phase from
	 * the settings store. updateSavedSetImportHistoryStatus replaces it with the object returned
	 * by each store.
	 */
	protected BjobHistory jobHistoryVO;

	protected Bsession bsession;

	/**
	 * Primary-key field names keyed by a Long. Each name is resolved through FmtAttrManager to an
	 * attribute id, and the import-table column holding that key is F_ followed by the id. The
	 * batch phase reloads this map from the settings store.
	 */
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();

	/**
	 * Import table whose rows are matched; each per-batch match table is named from it with
	 * _ITEM_MATCHES and the batch id appended.
	 */
	protected String updatesTableName = null;

	protected BmasterRepository repObj = new BmasterRepository();

	protected Bview viewVO = new Bview();

	/**
	 * Job log. createLogWriter opens it in the job phase, and the batch and finalize phases fetch
	 * the same writer from the settings store, so all phases append to one file.
	 */
	protected PrintWriter logFileWriter = null;

	protected String fullQuery = "";

	protected int numPriKeys = 0;

	protected int numberOfItems = 0;

	protected Bprofile profile;

	protected BaseCatalog baseCatalog;

	/**
	 * Hibernate factory assigned by the job and finalize phases; savedSetImportMultiThreadBatch
	 * opens its session from this field as it stands on this instance.
	 */
	private SessionFactory factory;

	/** Lock to be used during history status updates */
	private static final Object historyLock = new Object();

	public CatalogSavedSetImportEngine(Bsession bsession) {
		this.bsession = bsession;
	}

	/**
	 * Job phase. A missing history, job or job id throws before the try block, so nothing is
	 * opened. An empty table, a missing saved set id or an abort found before paging returns
	 * false. An abort found during paging stops sending pages but leaves the result true.
	 */
	public boolean savedSetImportMultiThreadJob(BjobHistory theJobHistory, PrintWriter errorFileWriter, String tableName,
			HashMap<Long, String> keyNames, BmasterRepository masterRepo, Bview view, String logFileWriterName,
			boolean useAlternateKeys, ImportOptionsObj importOptions) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		boolean result = true;

		long jobStartTime = System.currentTimeMillis();

		if (theJobHistory == null || theJobHistory.getBjob() == null || theJobHistory.getBjob().getJobId() == null) {
			result = false;
			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, bsession);
		}

		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// jobHistoryVO has to be set before createLogWriter, which opens a writer only when
			// this history names a log file.
			jobHistoryVO = theJobHistory;
			// The running status is set on the object only; it reaches the database with the next
			// history store.
			jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);
			updatesTableName = tableName;
			repObj = masterRepo;
			viewVO = view;

			logger.log(Level.FINE, "Initialize savedSetImport job settings");
			logFileWriter = createLogWriter(logFileWriterName, true);
			// Extension hook; it does nothing in this class.
			initializeSavedSetImportSettings(conn);

			// An abort found here is stored as an abort attempt and the method returns false; the
			// finally block still closes the session and the connection.
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				updateSavedSetImportHistoryStatus(session);
				return false;
			}

			// A failing count is logged inside getImportTotalCount and yields 0, so it takes the
			// same path as an empty table.
			int totalItems = getImportTotalCount(conn, tableName);

			if (totalItems == 0) {
				writeLog("");
				writeLog("ERROR: No items to be processed.");
				writeLog("");
				result = false;
			}

			Long savedSetId = importOptions.getSavedSetId();
			// No saved set id stops the job here, whatever the saved-set-only option; an empty
			// table is caught above through result.
			if (savedSetId == null) {
				writeLog("");
				writeLog("ERROR: Saved Set Only Option was set, BUT no Saved Set Info was provided.");
				writeLog("");
				result = false;
			} else {
				// Settings are stored only when both checks passed. The batch phase treats a null
				// aborted or in-error flag from the store as a reason to return false.
				if (result) {
					// === STORE IMPORT SETTINGS ====
					logger.log(Level.INFO, "Store job settings");
					SavedSetImportJobSetting.getInstance().setSavedSetImportJobSetting(jobHistoryVO.getBjob().getJobId(),
							jobHistoryVO, logFileWriter, tableName, keyNames, masterRepo, view, useAlternateKeys,
							importOptions);

					SavedSetImportJobSetting.getInstance().setColPositionToFNameMap(jobHistoryVO.getBjob().getJobId(),
							importOptions.getColPositionToFNameMap());

					SavedSetImportJobSetting.getInstance().setErrorFileWriter(jobHistoryVO.getBjob().getJobId(),
							errorFileWriter);

					// ===== LOOP THROUGH BATCHES ==================
					logger.log(Level.FINE, "Start loop through batches");

					Bjob job = jobHistoryVO.getBjob();

					// The job is in batch-init status while pages are sent and moves to processing
					// after the last one.
					job.setStatus(new Long(EPIMConstants.JOB_STATUS_BATCH_INIT));
					jobsFacade.storeJob(job, bsession);

					// Ids are read in ascending order, so each page holds the next PAGE_SIZE row
					// ids of the import table.
					String query = "select id from " + tableName + " order by id";
					logger.log(Level.FINE, "sync in query:" + query);

					ItemIdPager pager = new ItemIdPager(conn, query, PAGE_SIZE, job.getJobId(), "ID");
					pager.executeQuery();

					int startRow = 1;
					int endRow = PAGE_SIZE;
					long batchId = 0;
					int fetchCount = 0;

					boolean done = false;
					// One JMS connection carries every batch message of this job; the finally
					// block closes it.
					jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();

					while (!done) {
						// An empty page sets done, and continue returns to the while test, which
						// then ends the loop.
						ArrayList<Long> itemList = pager.getNextPage();
						fetchCount = itemList.size();
						if (fetchCount == 0) {
							done = true;
							logger.log(Level.FINE, "no more items to process.");
							continue;
						} else {
							logger.log(Level.FINE, "loop startRow" + startRow);
						}

						// process payload
						batchId++;
						logger.log(Level.FINE, "Send notification of batchid=" + batchId);
						// Batch ids start at 1 and rise by one per page. With PAGE_SIZE 50 and 120
						// rows, three messages go out carrying 50, 50 and 20 ids.
						JobsFacade.getNewInstance().sendBatchMessage(jobHistoryVO.getBjob().getJobId(),
								39, new Long(batchId), itemList, bsession,
								jmsConnectionCustomObj);

						// flush the log
						flushLog();

						// check for an abort
						if (checkAbortStatus()) {
							// Setting the abort flag in the store makes batches still waiting
							// return false at their first check; no further pages are sent.
							SavedSetImportJobSetting.getInstance().abort(jobHistoryVO.getBjob().getJobId());
							logger.log(Level.FINE, "Job " + jobHistoryVO.getBjob().getJobId() + " aborted.");
							done = true;
							continue;
						}
						// startRow and endRow only feed the log lines. After page n, startRow is n
						// * PAGE_SIZE + 1, so the line below reports one more than the rows sent
						// so far.
						startRow = endRow + 1;
						endRow += PAGE_SIZE;
						logger.log(Level.FINE, "Processed " + batchId + " batches with " + startRow + " items out of "
								+ totalItems + " items");
					} // end while

					// The pager is cleaned up only when the loop ends normally; an exception skips
					// this call.
					pager.cleanUp();

					job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
					jobsFacade.storeJob(job, bsession);

					logger.log(Level.FINE, "Loop end at startRow = " + startRow);

					// Cleanup and log
					logger.log(Level.FINE, "flush log");
					// The elapsed time is in milliseconds since jobStartTime, and the same text
					// also goes to the job log below.
					logger.log(Level.INFO, MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.batch.initialized", bsession), Calendar.getInstance()
									.getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()
									- jobStartTime)));
					writeLog(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.batch.initialized", bsession), Calendar.getInstance()
									.getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()
									- jobStartTime)));
					flushLog();
				}
			}
		} catch (CatalogException ex) {
			// A CatalogException from any step ends here. The job log gets the failure and the
			// processed count and is closed, and the exception is rethrown wrapped under the
			// savedSetImport error key.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.savedSetImport.failed", bsession), ex);
			result = false;
			// Log a failure message
			writeLog(env.getMessageByLocale("catalog.savedSetImport.failed", bsession));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.savedSetImport.processed", bsession),
					String.valueOf(jobHistoryVO.getProcessingCount())));

			closeLog();

			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, ex, bsession);

		} catch (Exception ex) {
			// Any other exception takes the same path without the processed count.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.savedSetImport.failed", bsession), ex);
			result = false;
			// Log a failure message
			writeLog(env.getMessageByLocale("catalog.savedSetImport.failed", bsession));
			closeLog();

			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, ex, bsession);

		} finally {
			// Each close has its own try, so a failing session close still lets the connection
			// close; close errors are dropped.
			try {
				try {
					if (chSession != null) {
						chSession.closeIfLocal();
					}
				} catch (Exception e) {

				}
				try {
					if (customConnection != null) {
						customConnection.closeIfLocal();
					}
				} catch (Exception e) {

				}
			} catch (Exception e) {

			}

			// Cleanup
			if (jmsConnectionCustomObj != null) {
				try {
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				} catch (Exception ex) {

				}
			}

		}

		logger.log(Level.INFO, "Exit");
		return result;
	}

	/**
	 * Reads the key values of the current result-set row. For each key field it finds the
	 * attribute id and reads column F_ plus that id, so a field with attribute id 12 comes from
	 * F_12. The map is keyed by field name for printPriKeyValues.
	 */
	private HashMap<String, String> retrievePriKeyValues(ResultSet rs) throws Exception {
		HashMap<String, String> priKeyValues = new HashMap<String, String>();
		Iterator iter = priKeyNames.keySet().iterator();
		while (iter.hasNext()) {
			Long pkeyNum = (Long) iter.next();
			String fName = priKeyNames.get(pkeyNum);
			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(fName);
			String aName = "F_" + fa.getBattr().getAttrId().intValue();
			String value = rs.getString(aName);
			priKeyValues.put(fName, value);
		}
		return priKeyValues;
	}

	/**
	 * Builds an SQL IN list, so [5, 9, 14] gives "(5, 9, 14)". Each id is written through
	 * intValue, and an empty list gives "()".
	 */
	private static String composeItemList(ArrayList<Long> itemIdList) throws Exception {
		String listStr = "(";
		boolean first = true;
		Iterator<Long> idIter = itemIdList.iterator();
		while (idIter.hasNext()) {
			Long id = idIter.next();
			if (first) {
				first = false;
			} else {
				listStr = listStr + ", ";
			}
			listStr = listStr + id.intValue();
		}
		listStr = listStr + ")";
		return listStr;
	}

	/**
	 * Builds the INSERT ... SELECT that fills the batch match table with (import row id, snapshot
	 * item id) pairs, joining on one equality per key field, joined by AND. For table T, batch 3,
	 * repository 7 and key field K with attribute id 12, other databases get "insert
	 * T_ITEM_MATCHES3 (PLT_ID,ITEM_ID) select T.ID, snap.ITEM_ID from T join B_SNAPSHOT_7 snap on
	 * T.F_12 = snap.K where T.id in (5, 9)".
	 */
	private String composeRetrievalQuery(String itemIdStr, String tableName, int repoId, Long batchId) throws Exception {
		String intoStr = "";
		String quote = "";
		// On PostgreSQL the statement uses "insert into", double-quotes the import column names
		// and lower-cases the snapshot column names; elsewhere "insert" is followed directly by
		// the table name.
		if (DataAccessHelper.isPostgreSQL) {
			quote = "\"";
			intoStr = " into ";
		}
		String retrieval = new String("insert " + intoStr + tableName + "_ITEM_MATCHES" + batchId.intValue()
				+ " (PLT_ID,ITEM_ID) select " + tableName + ".ID, snap.ITEM_ID" + " from " + tableName + " join "
				+ "B_SNAPSHOT_" + repoId + " snap" + " on ");
		Iterator iter = priKeyNames.keySet().iterator();
		boolean needAND = false;
		while (iter.hasNext()) {
			Long pkeyNum = (Long) iter.next();
			String fName = priKeyNames.get(pkeyNum);
			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(fName);
			if (DataAccessHelper.isPostgreSQL)
				fName = fName.toLowerCase();
			String aName = "F_" + fa.getBattr().getAttrId().intValue();
			// needAND puts " AND " before every condition except the first, so the HashMap order
			// of the keys does not change the result.
			if (needAND) {
				retrieval = retrieval + " AND ";
			} else {
				needAND = true;
			}
			retrieval = retrieval + tableName + "." + quote + aName + quote + " = snap." + fName;
		}
		retrieval = retrieval + " where " + tableName + ".id in " + itemIdStr;
		return retrieval;
	}

	/**
	 * Joins key values as "name: value" pairs separated by ", ", for example "Code: A1, Size: M".
	 * Names are display names from fmtAttrManager, the order follows HashMap iteration, and an
	 * empty map gives "".
	 */
	private static String printPriKeyValues(HashMap<String, String> priKeyValues) throws Exception {
		String retVal = "";
		boolean first = true;
		Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
		while (priKeyIter.hasNext()) {
			String fName = priKeyIter.next();
			String name = fmtAttrManager.getFormatAttrName(fName);
			String value = priKeyValues.get(fName);
			if (first) {
				first = false;
			} else {
				retVal = retVal + ", ";
			}
			retVal = retVal + name + ": " + value;
		}
		return retVal;
	}

	/**
	 * Finds the saved set named by SAVED_SET_NAME in the job's additional XML within the job's
	 * repository, and creates it when absent. A new set belongs to the job's user, has shared
	 * indicator 0 and takes SAVED_SET_DESC as its description. Returns null when the job has no
	 * XML, the XML yields no object or data map, or the name is null or empty.
	 */
	private static BsavedSet retrieveSavedSet(Bjob thisJob, Bsession bsession) throws Exception {
		BsavedSet savedSet = null;

		if (thisJob.getAdditionalXmlData() != null) {
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
			if (jobXmlObj != null) {
				HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
				if (dataHash != null) {
					String val = (String) dataHash.get("SAVED_SET_NAME");
					String valDesc = (String) dataHash.get("SAVED_SET_DESC");
					if (val != null && val.length() > 0) {
						savedSet = SavedSetFacade.getNewInstance().getSavedSet(val,
								thisJob.getBmasterRepository().getMasterRepositoryId(), bsession);
						if (savedSet == null) {
							BsavedSet bss = new BsavedSet();
							bss.setBmasterRepository(thisJob.getBmasterRepository());
							Buser user = adminFacade.getUser(thisJob.getUserId(), false, bsession);
							bss.setBuser(user);
							bss.setSharedInd(new Long(0));
							bss.setName(val);
							bss.setDescription(valDesc);
							savedSet = SavedSetFacade.getNewInstance().storeSavedSet(bss, bsession);
						}
					}

				}

			}
		}

		return savedSet;
	}

	/**
	 * Batch phase for one page of import row ids. Returns false without work when the store's
	 * aborted or in-error flag is null or set, and throws when no table name is stored. Otherwise
	 * it loads the job's settings into this instance and runs doBatch with database retries. A
	 * failure marks the job in error in the store, so later batches of the job return false.
	 */
	public boolean savedSetImportMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
			throws CatalogException {
		logger.log(Level.INFO, "Enter batchId = " + batchId);
		boolean result = true;
		long batchStartTime = System.currentTimeMillis();
		Boolean hasAborted = null;
		Boolean inError = null;
		Long savedSetId = null;

		// Retrieve marker data
		hasAborted = SavedSetImportJobSetting.getInstance().isAborted(jobId);
		if (hasAborted == null || hasAborted.booleanValue()) {
			return false;
		}
		inError = SavedSetImportJobSetting.getInstance().isInError(jobId);
		if (inError == null || inError.booleanValue()) {
			return false;
		}

		updatesTableName = SavedSetImportJobSetting.getInstance().getUpdatesTableName(jobId);
		if (updatesTableName == null) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.savedSetImport.failed", bsession) + " "
							+ env.getMessageByLocale("catalog.savedSetImport.table.name.null", bsession));
			result = false;
			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, bsession);
		}

		CustomHibernateSession chSession = null;
		Session session = null;
		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			// These assignments point the helpers at this job. retrievePriKeyValues and
			// composeRetrievalQuery read priKeyNames, and writeLog writes to logFileWriter.
			repObj = SavedSetImportJobSetting.getInstance().getRepObj(jobId);
			viewVO = SavedSetImportJobSetting.getInstance().getViewVO(jobId);
			priKeyNames = SavedSetImportJobSetting.getInstance().getPriKeyNames(jobId);
			logFileWriter = SavedSetImportJobSetting.getInstance().getLogFileWriter(jobId);

			ImportOptionsObj importOpts = SavedSetImportJobSetting.getInstance().getImportOptions(jobId);
			jobHistoryVO = SavedSetImportJobSetting.getInstance().getJobHistoryVO(jobId);

			// Check for an abort
			hasAborted = SavedSetImportJobSetting.getInstance().isAborted(jobId);
			if (hasAborted == null || hasAborted.booleanValue()) {
				return false;
			}
			if (checkAbortStatus()) {
				SavedSetImportJobSetting.getInstance().abort(jobHistoryVO.getBjob().getJobId());
				return false;
			}

			savedSetId = importOpts.getSavedSetId();
			Bjob thisJob = jobsFacade.getJob(jobId, bsession);
			MasterDetailObject mdo = repositoryFacade.getMasterDetail(this.repObj.getMasterRepositoryId(), bsession);

			// ===== RETRIEVE INPUT PAYLOAD DATA BY QUERY ====
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(this.repObj.getMasterRepositoryId(),
					bsession);

			logger.log(Level.INFO, MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.batch.start", bsession), Calendar.getInstance().getTime(),
					String.valueOf(batchId)));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession), Calendar
					.getInstance().getTime(), String.valueOf(batchId)));
			// query for the items in this batch
			logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
			// ==== QUERY FOR BATCH ITEMS IN RETRIEVED RESULTS ====
			String itemList = composeItemList(itemIdList);
			// The snapshot table joined is B_SNAPSHOT_ followed by the repository id read here.
			String retrieval = composeRetrievalQuery(itemList, updatesTableName, mro.getMasterRepository()
					.getMasterRepositoryId().intValue(), batchId);

			CustomDbConnection customConnection = null;
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				// Each pass clears the retry state and runs doBatch. The retry-aware doBatch
				// swallows exceptions that DBRetryInfo marks for retry, and the loop then sleeps
				// for getInterval milliseconds and runs again until isLastRetry reports true.
				// Because doBatch drops the match table in its finally block, a rerun can create
				// it again.
				DBRetryInfo retry = new DBRetryInfo(logger);
				do {
					retry.clear();
					doBatch(retrieval, batchId, batchStartTime, conn, session, thisJob, savedSetId, mdo, itemList,
							retry);
					if (!retry.isLastRetry()) {
						logger.log(Level.SEVERE, "Database problem, retry doBatch #" + batchId.intValue());
						writeLog("Database problem, will retry batch #" + batchId.intValue());
						logger.log(Level.SEVERE, "reset DB Connection");
						Thread.sleep(retry.getInterval());
					}
				} while (!retry.isLastRetry());

			} catch (Exception e) {
				// The failing query is logged before the exception goes on to the outer catches,
				// which mark the job in error.
				e.printStackTrace();
				logger.log(Level.SEVERE, "EXCEPTION during batch " + batchId + " retrieval: " + retrieval);
				throw e;
			} finally {

				try {
					if (customConnection != null) {
						customConnection.closeIfLocal();
					}
				} catch (Exception e) {

				}
			}

		} catch (CatalogException ex) {
			// Only this path also writes the error status to the job history. The generic
			// Exception path below marks the store alone.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.savedSetImport.failed", bsession)
					+ ex.getMessage());
			SavedSetImportJobSetting.getInstance().inError(jobHistoryVO.getBjob().getJobId());

			jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
			updateSavedSetImportHistoryStatus(session);
			result = false;

			// Log a failure message
			writeLog(env.getMessageByLocale("catalog.savedSetImport.failed", bsession));

			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, ex, bsession);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.savedSetImport.failed", bsession)
					+ ex.getMessage());
			SavedSetImportJobSetting.getInstance().inError(jobHistoryVO.getBjob().getJobId());
			result = false;

			// Log a failure message
			writeLog(env.getMessageByLocale("catalog.savedSetImport.failed", bsession));

			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, ex, bsession);
		} finally {
			// Unlike the job phase, a failing session close is rethrown here as a
			// CatalogException; thrown from finally, it replaces any exception already in flight.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, e, bsession);
			}

			logger.log(Level.INFO, "Exit batchId=" + batchId);
		}

		return result;
	}

	/**
	 * Runs one attempt and decides between retry and failure. When DBRetryInfo.isRetryNeeded says
	 * no, the exception propagates; otherwise it is swallowed and the caller's loop repeats the
	 * batch.
	 */
	private void doBatch(String retrieval, Long batchId, long batchStartTime, Connection conn, Session session,
			Bjob thisJob, Long savedSetId, MasterDetailObject mdo, String itemList, DBRetryInfo retry)
			throws Exception {
		try {
			doBatch(retrieval, batchId, batchStartTime, conn, session, thisJob, savedSetId, mdo, itemList);
		} catch (Exception e) {
			if (!retry.isRetryNeeded(e, "CatalogSavedSetImportEngine.doBatch")) {
				logger.log(Level.SEVERE, "ERROR: CatalogSavedSetImportEngine.doBatch: exception: " + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * Matches one batch in SQL, in a fixed order: create the match table, fill it, record
	 * unmatched rows as errors, delete matches already in the saved set and duplicate item ids,
	 * count, insert into B_SAVED_SET_ITEM, then update counts and history. Naming the table from
	 * the stored table name and the batch id gives each batch of a job its own table.
	 */
	private void doBatch(String retrieval, Long batchId, long batchStartTime, Connection conn, Session session,
			Bjob thisJob, Long savedSetId, MasterDetailObject mdo, String itemList) throws Exception {
		ResultSet rs = null;
		PreparedStatement prepSt = null;
		// errorStatus tags the sync-in entries written here. createErrorExport selects error rows
		// with the same config key and default, so both must stay equal.
		String errorStatus = env.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");
		logger.log(Level.INFO, "Enter batchId=" + batchId + "; retrieval qry=" + retrieval);

		try {

			String tableName = SavedSetImportJobSetting.getInstance().getUpdatesTableName(thisJob.getJobId());
			String identityStr = DataAccessHelper.getTableIdentitySQL();

			// For table T and batch 3 this gives "CREATE TABLE T_ITEM_MATCHES3 (MATCH_ID BIGINT
			// <identity clause>, PLT_ID BIGINT, ITEM_ID BIGINT)". The identity clause comes from
			// DataAccessHelper for the database in use. MATCH_ID gives each match row an id that
			// the duplicate cleanup deletes by.
			String createSql = "CREATE TABLE " + tableName + "_ITEM_MATCHES" + batchId + " (MATCH_ID BIGINT "
					+ identityStr + ", PLT_ID BIGINT, ITEM_ID BIGINT)";

			prepSt = conn.prepareStatement(createSql);
			prepSt.execute();
			// Creating and filling the table are committed at once; the deletes further down wait
			// for the commit after the B_SAVED_SET_ITEM insert.
			conn.commit();
			prepSt.close();

			logger.log(Level.FINE, retrieval);
			prepSt = conn.prepareStatement(retrieval);
			prepSt.execute();
			conn.commit();
			prepSt.close();

			// Retrieve error rows...
			String actionStr = "NO MATCHING RECORD FOUND";

			// Only the rows of this batch are checked
			String sql = "SELECT * from " + tableName + " WHERE ID NOT IN " + "(select PLT_ID from " + tableName
					+ "_ITEM_MATCHES" + batchId + ") and ID in " + itemList;
			// Picks the batch rows whose id is missing from PLT_ID in the match table, meaning
			// rows whose key values matched no snapshot item.
			prepSt = conn.prepareStatement(sql);

			rs = prepSt.executeQuery();

			int errCount = 0;
			// Each unmatched row counts one error. It writes a log line "Row <id>: <message> <key
			// values>" and a sync-in result entry with the action text, errorStatus, the message
			// and the row's source line, passing pltId + 1 as its row argument.
			while (rs.next()) {
				errCount++;
				int pltId = rs.getInt("ID");

				HashMap<String, String> priKeyValues = retrievePriKeyValues(rs);

				// === Output to row-level error report in most detailed
				// way
				String msg = "Row " + pltId + ": "
						+ env.getMessageByLocale("sync.in.result.savedSetImport.status.error", bsession) + " "
						+ printPriKeyValues(priKeyValues);
				writeLog(logFileWriter, msg);
				String syncInResultAction = env.getConfig("sync.in.result.validateInput.text", "Validate Input");
				String errorLineSource = SyncInResultObject.getImportSourceData(conn, thisJob.getJobId(),
						syncInResultAction, pltId);

				EPIMUtility.addSyncInResultEntry(conn, thisJob.getJobId(), pltId + 1, actionStr, null, null, null, null,
						null, errorStatus, msg, errorLineSource, null, null, false);
			}
			rs.close();
			prepSt.close();

			/*
			 * MATCH CLEANUP
			 * 
			 * Remove from the batch match table the item ids already in the
			 * saved set and any duplicate matches; the remaining match item
			 * ids are then written to B_SAVED_SET_ITEM.
			 */

			String weedSql = "delete from " + tableName + "_ITEM_MATCHES" + batchId
					+ " WHERE ITEM_ID in (select ITEM_ID from B_SAVED_SET_ITEM where saved_set_id="
					+ savedSetId.intValue() + ")";
			// Matches whose item is already in the saved set are deleted, so they are neither
			// inserted nor counted. These deletes, and the duplicate deletes below, stay
			// uncommitted until the commit after the insert. If a later step fails, the rollback
			// in finally discards them.
			logger.log(Level.FINE, weedSql);
			prepSt = conn.prepareStatement(weedSql);
			prepSt.execute();
			prepSt.close();

			// Ensure no duplicates
			weedSql = "select MATCH_ID, ITEM_ID from " + tableName + "_ITEM_MATCHES" + batchId
					+ " WHERE ITEM_ID in (select ITEM_ID from " + tableName + "_ITEM_MATCHES" + batchId
					+ " group by ITEM_ID having count(*) > 1)";
			// Lists every match row whose ITEM_ID occurs more than once, as MATCH_ID to ITEM_ID
			// pairs.
			logger.log(Level.FINE, weedSql);
			prepSt = conn.prepareStatement(weedSql);
			rs = prepSt.executeQuery();
			HashMap<Long, Long> duplicatesMap = new HashMap<Long, Long>();
			while (rs.next()) {
				long id = rs.getLong(1);
				long iid = rs.getLong(2);
				duplicatesMap.put(new Long(id), new Long(iid));
			}
			if (rs != null)
				rs.close();
			prepSt.close();
			// For each item id the first match row met in HashMap order is kept, and each later
			// one is deleted by MATCH_ID. For example, match rows 4, 7 and 9 all for item 30 leave
			// one row and delete two. Two import rows for one item thus add it once, while one
			// import row matching several items keeps all its matches.
			if (duplicatesMap != null && duplicatesMap.size() > 0) {
				ArrayList<Long> dupsToRemoveList = new ArrayList<Long>();
				Iterator<Long> iter = duplicatesMap.keySet().iterator();
				while (iter.hasNext()) {
					Long matchId = iter.next();
					Long itemId = duplicatesMap.get(matchId);
					if (!dupsToRemoveList.contains(itemId)) {
						dupsToRemoveList.add(itemId);
					} else {
						String deleteSql = "DELETE FROM " + tableName + "_ITEM_MATCHES" + batchId
								+ " WHERE MATCH_ID=" + matchId.longValue();
						prepSt = conn.prepareStatement(deleteSql);
						prepSt.execute();
						prepSt.close();
					}
				}
			}

			// ==== COUNT AND STORE ITEM IDS THAT NEED TO BE ADDED TO SAVED SET
			// ====
			String countSql = "SELECT count(*) FROM " + tableName + "_ITEM_MATCHES" + batchId;
			// insCount is the number of rows left in the match table, which is what the insert
			// below adds to the saved set.
			prepSt = conn.prepareStatement(countSql);
			rs = prepSt.executeQuery();
			int insCount = 0;
			while (rs.next()) {
				insCount = rs.getInt(1);
			}

			rs.close();
			prepSt.close();

			String insert = "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) select " + savedSetId.intValue()
					+ ", plt.ITEM_ID FROM " + tableName + "_ITEM_MATCHES" + batchId + " plt";
			logger.log(Level.FINE, insert);
			// This commit also makes the cleanup deletes above permanent.
			prepSt = conn.prepareStatement(insert);
			prepSt.execute();
			conn.commit();
			prepSt.close();

			logger.log(Level.INFO, "\tupdate batch status counts batchId = " + batchId);
			logger.log(Level.INFO, MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.batch.processed", bsession), Calendar.getInstance().getTime(),
					String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - batchStartTime)));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession), Calendar
					.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()
					- batchStartTime)));

			flushLog();

			// ===== UPDATE NUMBER OF PROCESSED ITEMS ==========
			SavedSetImportJobSetting.getInstance().updateJobHistoryCount(thisJob.getJobId(),
					(insCount + errCount), insCount, 0, 0, errCount);

			// The store received insCount + errCount, insCount and errCount just above, and
			// finalizeSetSummary later reads insert and reject totals from it. For 50 rows where 3
			// match nothing, 2 match items already in the set and 45 are new, it receives 48, 45
			// and 3. The history is then stored.
			updateSavedSetImportHistoryStatus(session);

			logger.log(Level.INFO, "Exit batchId=" + batchId + "; retrieval qry=" + retrieval);

		} catch (Exception ex) {
			// Exceptions are logged and rethrown unchanged so the retry wrapper can judge them;
			// any other Throwable is wrapped in a CatalogException.
			writeLog("Exception during batch #" + batchId.intValue() + " processing: " + ex.getMessage()
					+ "; retrieval qry=" + retrieval);
			throw ex;
		} catch (Throwable thr) {
			writeLog("Throwable Exception during batch #" + batchId.intValue() + " processing: " + thr.getMessage()
					+ "; retrieval qry=" + retrieval);
			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs,
					new Exception(thr), bsession);
		} finally {

			try {
				if (rs != null)
					rs.close();
				if (prepSt != null)
					prepSt.close();
				// The per-batch match table is dropped so a rerun of the batch can create it again.
				try {
					// Rollback first discards uncommitted deletes from a failed run, then the
					// table is dropped and the drop committed. A failing drop is ignored, while a
					// failing close of the result set or statement above is rethrown.
					conn.rollback();
					PreparedStatement dropSt = conn.prepareStatement("DROP TABLE "
							+ SavedSetImportJobSetting.getInstance().getUpdatesTableName(thisJob.getJobId())
							+ "_ITEM_MATCHES" + batchId);
					dropSt.execute();
					conn.commit();
					dropSt.close();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.savedSetImport", vargs, e,
						bsession);
			}
		}

	}

	/**
	 * Finalize phase. It turns the history status into a final one, writes the error export, runs
	 * the post-sync steps and the summary, and closes the log. It returns the instance's job
	 * history, which the stores made inside may have replaced.
	 */
	public BjobHistory savedSetImportFinalizeMultiThread(Long jobId, BjobHistory thejobHistoryVO)
			throws CatalogException {
		logger.log(Level.INFO, "Enter jobId = " + jobId);
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			// batchStarted starts false and is never changed, so the blocks guarded by
			// !batchStarted always run.
			boolean batchStarted = false;
			jobHistoryVO = thejobHistoryVO;
			logFileWriter = SavedSetImportJobSetting.getInstance().getLogFileWriter(jobId);
			Boolean inError = SavedSetImportJobSetting.getInstance().isInError(jobId);

			if (jobHistoryVO != null && jobHistoryVO.getJobHistoryId() != null && jobHistoryVO != null
					&& jobHistoryVO.getStatus() != null) {

				Long status = jobHistoryVO.getStatus();

				// A null or set in-error flag overrides the history status. The history becomes
				// error and is stored, and the job gets error status with no next execution time.
				if (inError == null || inError.booleanValue()) {
					writeLog(env.getMessageByLocale("catalog.savedSetImport.failed", bsession) + " SYNC_JOB_ERROR");
					jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					updateSavedSetImportHistoryStatus(session);
					Bjob job = jobHistoryVO.getBjob();
					job.setStatus(new Long(EPIMConstants.JOB_STATUS_ERROR));
					job.setNextExecutionTime(null);
					jobsFacade.storeJob(job, bsession);
				} else {
					// Otherwise the status maps as follows: abort attempt or aborted becomes
					// aborted, error or queue becomes error, and completed or running becomes
					// completed. Any other status is left as it is.
					if (status == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT
							|| status == EPIMConstants.SYNC_JOB_ABORTED) {
						writeLog(env.getMessageByLocale("catalog.savedSetImport.aborted", bsession));
						jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
					} else if (status == EPIMConstants.SYNC_JOB_ERROR
							|| status == EPIMConstants.SYNC_JOB_QUEUE) {
						writeLog(env.getMessageByLocale("catalog.savedSetImport.failed", bsession)
								+ " SYNC_JOB_ERROR or SYNC_JOB_QUEUE status");
						jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					} else if (status == EPIMConstants.SYNC_JOB_COMPLETED
							|| status == EPIMConstants.SYNC_JOB_RUNNING) {
						writeLog(env.getMessageByLocale("catalog.savedSetImport.success", bsession));
						jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
					}
				}

				if (!batchStarted) {
					writeLog(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.savedSetImport.processed", bsession),
							String.valueOf(jobHistoryVO.getProcessingCount())));
				}
			}

			conn.commit();

			if (!batchStarted) {
				PrintWriter errorFileWriter = SavedSetImportJobSetting.getInstance().getErrorFileWriter(jobId);
				ImportOptionsObj importOpts = SavedSetImportJobSetting.getInstance().getImportOptions(jobId);
				// createErrorExport closes the error writer itself and swallows its own failures,
				// so finalizeSecondTimeSync runs even when zipping fails.
				createErrorExport(importOpts, jobHistoryVO.getBjob(), errorFileWriter, conn, session);
				finalizeSecondTimeSync(jobId);

				// Jobs with the _VALIDATION special population skip the success line and the
				// summary. The completed status is set here only when the store holds a false
				// in-error flag.
				if (!jobsFacade.isSpecialPopulationJob(jobHistoryVO.getBjob(), "_VALIDATION")) {
					writeLog(env.getMessageByLocale("catalog.savedSetImport.success", bsession));
					if (inError != null && !inError.booleanValue()) {
						jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
					}
					finalizeSetSummary(jobId);
				}
				// closeLog writes the end line to the shared job log and closes it; this is the
				// last write the finalize phase makes to it.
				closeLog();
			}

		} catch (Exception ex) {
			// Every failure in this phase is wrapped under the updateSavedSetImportHistoryStatus
			// error key.
			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT,
					"catalog.error.savedSetImport.updateSavedSetImportHistoryStatus", vargs, ex, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {

			}
		}

		logger.log(Level.INFO, "Exit jobId=" + jobId);

		return jobHistoryVO;
	}

	/**
	 * Reads error rows in windows of 200, moving from 1 to 200, then 201 to 400 and so on, until a
	 * window comes back null or empty. irow counts across all windows, so when doHeader is false
	 * only the very first row is held back; every other row goes to errorFileWriter.
	 */
	private void getAndWriteErrors(Connection conn, Long jobId, String errorStatus, boolean doHeader,
			PrintWriter errorFileWriter) throws Exception {

		int batchSize = 200;
		int start = 1;
		int irow = 0;
		int end = batchSize;
		boolean done = false;
		while (!done) {
			ArrayList<String> resultList = SyncInResultObject.getImportValidationErrorRows(conn, jobId, errorStatus,
					start, end);

			if (resultList == null || resultList.size() == 0) {
				done = true;
				continue;
			}

			Iterator<String> iter = resultList.iterator();
			while (iter.hasNext()) {
				String row = iter.next();
				if ((irow > 0) || (irow == 0 && doHeader)) {
					writeLog(errorFileWriter, row);
				}
				irow++;
			}
			start = end + 1;
			end = end + batchSize;
		}

	}

	/**
	 * Writes the job's error rows to the error writer, closes it, records the error total on the
	 * history, then zips the CSV beside it and deletes the CSV. Any exception in the try is
	 * dropped, so the method returns the count read at the start, or 0 if that read failed.
	 */
	private int createErrorExport(ImportOptionsObj importOptions, Bjob job, PrintWriter errorFileWriter,
			Connection conn, Session session) throws Exception {
		int numOfImportErrors = 0;
		PreparedStatement st = null;
		ResultSet rs = null;
		String errorStatus = env.getConfig("sync.in.result.savedSetImport.status.error", "MATCHING DATA NOT FOUND");
		boolean doHeaderOutput = true;

		logger.log(Level.FINE, "Enter");

		int totalErrorCount = 0;
		try {
			numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus);
			totalErrorCount += numOfImportErrors;
			if (numOfImportErrors > 0) {
				getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
			}

			// The writer is closed before zipping so its buffered rows reach the file read back
			// below. It is closed even when there are no errors.
			errorFileWriter.close();
			if (totalErrorCount > 0) {
				jobHistoryVO.setNumItemErrors(new Long(totalErrorCount));
				updateSavedSetImportHistoryStatus(session);
			}

			// create the zip file and put the csv file inside
			String fileName = importOptions.getErrorFileName();
			// Example: "/out/err.csv" gives fileName "/out/err" and shortName "err.csv", and
			// "/out/err.zip" gets an entry "err.csv". The file read is always fileName plus
			// ".csv". The slash index comes from the stripped name but is applied to the original,
			// which shares that prefix.
			String shortName = fileName;
			int dotLocation = fileName.lastIndexOf(".");
			// The checks use > 0, so a name whose only dot is its first character keeps it, and a
			// name whose only slash is its first character keeps that slash in shortName.
			if (dotLocation > 0) {
				fileName = fileName.substring(0, dotLocation);
			}
			int slashLocation = fileName.lastIndexOf("/");
			if (slashLocation > 0) {
				shortName = shortName.substring(slashLocation + 1);
			}
			FileOutputStream fos = new FileOutputStream(fileName + ".zip");

			ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fos));

			File errorFile = new File(fileName + ".csv");
			FileInputStream fis = new FileInputStream(errorFile);

			ZipEntry entry = new ZipEntry(shortName);
			zip.putNextEntry(entry);

			int count;
			int BUFFER = 2048;
			byte data[] = new byte[BUFFER];
			// Copies the CSV into the zip entry in 2048-byte chunks until read returns -1.
			while ((count = fis.read(data, 0, BUFFER)) != -1) {
				zip.write(data, 0, count);
			}

			fis.close();
			zip.close();
			try {
				errorFile.delete();
			} catch (Exception ex) {

			}

			logger.log(Level.FINE, "Exit");
		} catch (Exception e) {

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {

			}
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {

			}
		}

		logger.log(Level.INFO, "Exit");
		return numOfImportErrors;
	}

	/**
	 * Post-sync steps in this order: reset the record state of the view's repository, send the
	 * saved set to workflow for jobs marked _SEND_SAVED_SET_TO_WORKFLOW, pass sync errors to
	 * jobsFacade with the log writer, then clean the import table data for the view.
	 */
	private void finalizeSecondTimeSync(Long jobId) throws Exception {
		// reset the record state of the repository after the sync in
		Bview bView = SavedSetImportJobSetting.getInstance().getViewVO(jobId);
		if (bView != null && bView.getBmasterRepository() != null
				&& bView.getBmasterRepository().getMasterRepositoryId() != null) {

			Long repositoryId = bView.getBmasterRepository().getMasterRepositoryId();
			repositoryDataFacade.setRecordStateAfterSyncIn(repositoryId, bsession);
		}

		// send the saved set to workflow if the job asks for it
		boolean sendSavedSetToWorkflow = jobsFacade.isSpecialPopulationJob(jobHistoryVO.getBjob(),
				"_SEND_SAVED_SET_TO_WORKFLOW");
		if (sendSavedSetToWorkflow) {
			// The special-population marker is set to finished before sending. The saved set is
			// read from the job XML and is created there if missing.
			jobsFacade.setJobDataToFinishedSpecialPopulation(jobHistoryVO.getBjob(), "_SEND_SAVED_SET_TO_WORKFLOW",
					bsession);
			BsavedSet savedSet = retrieveSavedSet(jobHistoryVO.getBjob(), bsession);
			writeLog("...sending SavedSet " + savedSet.getName() + " to Workflow.");
			savedSetFacade.sendSavedSetToWorkFlow(0, savedSet, bsession, null);
		}

		jobsFacade.handleSyncErrors(jobId, jobHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(),
				bsession, logFileWriter);

		if (bView != null) {
			jobsFacade.cleanPltTableData(jobHistoryVO.getBjob(), bView, bsession);
		}

	}

	/**
	 * Writes a summary from the insert and reject totals in the store, then a Done line with a
	 * status label. Snapshot-population jobs get a label saying population follows, and any status
	 * other than error, aborted or completed leaves the label empty.
	 */
	private void finalizeSetSummary(Long jobId) throws Exception {

		logFileWriter = SavedSetImportJobSetting.getInstance().getLogFileWriter(jobId);

		// ==== WRITE RESULTS TO LOG / OUTPUT ====
		int numIns = SavedSetImportJobSetting.getInstance().getNumInserts(jobId);
		int numRej = SavedSetImportJobSetting.getInstance().getNumRejects(jobId);
		int status = jobHistoryVO.getStatus().intValue();

		String statusStr = "";
		boolean snapshotPopulation = jobsFacade.isSpecialPopulationJob(jobHistoryVO.getBjob(),
				"_SNAPSHOT_POPULATION");

		if (status == EPIMConstants.SYNC_JOB_ERROR.intValue()) {
			statusStr = "ERROR";
		} else if (status == EPIMConstants.SYNC_JOB_ABORTED.intValue()) {
			statusStr = "ABORTED";
		} else if (status == EPIMConstants.SYNC_JOB_COMPLETED.intValue()) {
			if (!snapshotPopulation) {
				statusStr = "SYNC IN COMPLETED";
			} else {
				statusStr = "SYNC IN COMPLETED - SNAPSHOT POPULATION TO FOLLOW";
			}
		}

		writeLog("SUMMARY INFO: Saved Set Created/Updated with " + numIns + " records from file; " + numRej
				+ " records from file did not exist in repository");

		writeLog("\n" + Calendar.getInstance().getTime() + ": Done." + statusStr);
		flushLog();

	}

	/**
	 * Create and open a log file, if the job history has a log file set.
	 * 
	 * @param name
	 *          the log file name to be used.
	 * @param append
	 *          whether or not to append to an existing log file
	 * @return a PrintWriter that maps to the log file, or null
	 * @throws CatalogException
	 */
	protected PrintWriter createLogWriter(String name, boolean append) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		PrintWriter writer = null;

		// The history's log file setting only turns logging on; the file actually opened is the
		// name argument.
		if (jobHistoryVO != null && jobHistoryVO.getLogfile() != null && jobHistoryVO.getLogfile().length() > 0) {
			// --- Open for writing
			try {

				FileOutputStream out = new FileOutputStream(name, append);

				// --- Get a Writer - WITH ENCODING
				try {

					// The true argument makes every println flush. An unsupported configured
					// encoding falls back to UTF-8 on the same stream.
					writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);

				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					// use UTF-8 as default
					writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
				}

			} catch (IOException ioe) {
				Object[] vargs = { name };
				throw new CatalogException(CATALOG_SYNC_IN_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);
			}
		}
		if (writer != null) {
			// --- Tag all new files with date/time at top
			writer.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession),
					Calendar.getInstance().getTime()));
		}

		logger.log(Level.INFO, "Exit");
		return writer;
	}

	/**
	 * Add a message string to the stored log file writer.
	 * 
	 * @param msg
	 *          a <code>String</code> value
	 */
	protected synchronized void writeLog(String msg) {
		// Synchronized on this instance, so writes made through one engine do not interleave. With
		// no writer, the message goes to the logger at INFO.
		if (logFileWriter != null) {
			logFileWriter.println(msg);
		} else {
			logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
		}
	}

	/**
	 * Same as writeLog, but for any writer; the error file and the row error lines use it.
	 */
	protected synchronized void writeLog(PrintWriter log, String msg) {
		if (log != null) {
			log.println(msg);
		} else {
			logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
		}
	}

	/**
	 * Flush the log file writer.
	 */
	protected synchronized void flushLog() {
		if (logFileWriter != null) {
			logFileWriter.flush();
		}
	}

	/**
	 * Close the log file writer.
	 */
	protected synchronized void closeLog() {
		if (logFileWriter != null) {
			if (logFileWriter != null) {
				logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession),
						Calendar.getInstance().getTime()));
			}

			logFileWriter.close();
		}
	}

	/**
	 * Check with the facade to see if the user has aborted the job. If a facade
	 * or database exception occurs during this process, then the job will NOT be
	 * aborted.
	 * <p>
	 * If an abort has been determined, this method also updates the status in
	 * the Bjob_History VO.
	 * </p>
	 * 
	 * @return a <code>boolean</code> value
	 */
	protected boolean checkAbortStatus() {
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
		try {
			if (jobHistoryVO != null && jobHistoryVO.getBjob() != null && jobHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(jobHistoryVO.getBjob().getJobId());
				if (abort) {
					// The abort attempt status is set on the object only; callers store it when
					// they need it persisted.
					jobHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				}
			}
			logger.log(Level.FINE, "check abort status=" + abort);
		} catch (Exception ex) {
			// do nothing
		}
		return abort;
	}

	/**
	 * Update the job history status
	 * 
	 * @exception CatalogException
	 *              if an error occurred
	 */
	protected void updateSavedSetImportHistoryStatus(Session session) throws CatalogException {
		try {
			// The static lock serializes history stores from every instance of this class in the
			// JVM, such as several batches of one job. The stored object replaces jobHistoryVO,
			// and a history without an id is not stored.
			synchronized (historyLock) {
				if (jobHistoryVO != null && jobHistoryVO.getJobHistoryId() != null) {
					jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
				}
			}
		} catch (CatalogException ex) {
			Object[] vargs = {};
			throw new CatalogException(CATALOG_SYNC_IN_COMPONENT,
					"catalog.error.savedSetImport.updateSavedSetImportHistoryStatus", vargs, ex, bsession);
		}
	}

	/**
	 * Retrieve whatever settings or caches are necessary to run the job.
	 * 
	 * @param conn
	 *          a <code>Connection</code> value
	 * @exception Exception
	 *              if an error occurs
	 */
	protected void initializeSavedSetImportSettings(Connection conn) throws Exception {
		// no implementation here
	}

	/** Count the number of items from the updates table */
	private static int getImportTotalCount(Connection conn, String tableName) throws Exception {
		ResultSet rs = null;
		int totalItems = 0;
		PreparedStatement st = null;

		logger.log(Level.INFO, "Enter ");

		try {
			// count(*) returns one row, so the loop reads a single value.
			String countSql = "select count(*) from " + tableName;
			st = conn.prepareStatement(countSql);
			rs = st.executeQuery();

			while (rs.next()) {
				totalItems = rs.getInt(1);
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller gets 0, which
			// savedSetImportMultiThreadJob reports as no items to process.
			logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {

				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {

				}
			}
		}

		logger.log(Level.INFO, "Exit ");
		return totalItems;
	}

}
