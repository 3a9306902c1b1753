/*
 * Fills a repository's snapshot table through a job that is split into batches.
 * snapshotMultiThreadJob loads the repository and its mappings, opens the log, and stores the job
 * state in SnapshotJobSetting under the job id. It then pages through the item ids of the
 * repository or of a saved set, and sends each page as a batch message. snapshotMultiThreadBatch
 * reads that shared state back by job id, loads the attribute data for its ids and writes the
 * snapshot rows in doSnapshot, optionally publishing AMQP item messages.
 * snapshotFinalizeMultiThread settles the final history status, runs the sync-in post-processing
 * and closes the log. A static lock serializes the history stores made by concurrent batches.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SnapshotJobSetting;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.mitevan.epim.shared.util.StringUtils;
import com.google.gson.Gson;

import java.io.BufferedWriter;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.collection.internal.PersistentSet;

/**
 * Each instance keeps the state of the job or batch it is running in its fields. The batch and
 * finalize entry points reload that state from SnapshotJobSetting by job id, so they can run on
 * instances other than the one that started the job.
 */
public class CatalogSnapshotEngine {

	/**
	 * Component key passed to every CatalogException raised here.
	 */
	protected static final String CATALOG_SNAPSHOT_COMPONENT = "catalog.snapshot";

	protected Locale locale = Locale.US;

	/**
	 * Charset for the log writers. The default is US-ASCII, and both createLogWriter overloads
	 * fall back to UTF-8 when the configured name is not supported.
	 */
	protected String encoding = EnvironmentManager.getInstance().getConfig(
			"default.encoding", "US-ASCII"); // NON-NLS-1

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io"); //NON-NLS

	/**
	 * Log directory used by createLogWriter(boolean, boolean) unless firstTimeSyncIn selects
	 * syncInLogPath below.
	 */
	protected static String snapshotLogPath = env
			.getConfig("snapshot.log.path");

	protected static String syncInLogPath = env
			.getConfig("syncIn.output.path");

	/**
	 * Number of item ids per page, and so per batch message (default 50). A non-numeric config
	 * value makes parseInt throw while the class is being initialized.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig(
			"catalog.page.size", "50")); // NON-NLS-1

	protected RepositoryFacade repositoryFacade = RepositoryFacade
			.getNewInstance();

	protected HistoryFacade historyFacade = HistoryFacade.getNewInstance();
	protected RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
			.getNewInstance();
	protected RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade
			.getNewInstance();

	protected JobsFacade jobsFacade = JobsFacade.getNewInstance();

	protected SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	protected ProfileFacade profileFacade = ProfileFacade.getNewInstance();
	protected static AdminFacade adminFacade = AdminFacade
			.getNewInstance();

	/**
	 * Starts false. snapshotMultiThreadBatch tests it after loading data and after writing rows,
	 * and returns false when it is set.
	 */
	protected boolean abortFlag = false;

	/**
	 * History record of the running job. updateSnapshotHistoryStatus replaces it with the copy
	 * returned by the store, and checkAbortStatus reads the job id from it.
	 */
	protected BjobHistory snapshotHistoryVO;

	protected Bsession bsession;

	/**
	 * Set from the repository facade in snapshotMultiThreadJob, and from SnapshotJobSetting in the
	 * batch and finalize methods.
	 */
	protected MasterDetailObject masterRepository = null;

	/**
	 * Null when the history has no log file name; writeLog, flushLog and closeLog then do nothing.
	 */
	protected PrintWriter logFileWriter = null;

	/**
	 * Assigned only in snapshotMultiThreadJob. snapshotMultiThreadBatch opens its Hibernate
	 * session with this field.
	 */
	private SessionFactory factory;

	/**
	 * Static, so every instance working on any batch stores history under the same monitor.
	 */
	private static final Object historyLock = new Object();

	/**
	 * The session is used for facade calls, message lookups and CatalogException construction
	 * throughout the instance.
	 */
	public CatalogSnapshotEngine(Bsession bsession) {
		this.bsession = bsession;
	}

	private ArrayList<BformatAttr> findInvalidSnapshotColumns()
			throws Exception {

		ArrayList<BformatAttr> invalidColList = new ArrayList();

		MasterDetailObject mdo = masterRepository;

		repositoryFacade.getRepositoryFormatAttrMappingList(mdo
				.getMasterRepository().getRepositoryId(), true, bsession);

		return invalidColList;

	}

	/**
	 * Marks the given mapping itself as non-searchable (it is changed in place, not copied). It
	 * then wraps the mapping in a one-entry map keyed by its format attribute id, the form that
	 * updateRepositoryFmtAttrMappingAttrDefault accepts.
	 */
	private static HashMap<Long, BrepositoryFmtAttrMapping> getRepoFmtAttrMappingNonSearchableMap(
			BrepositoryFmtAttrMapping rfam) throws Exception {

		HashMap<Long, BrepositoryFmtAttrMapping> returnMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
		rfam.setSearchableInd(new Long(0));
		returnMap.put(rfam.getBformatAttr().getFormatAttrId(), rfam);

		return returnMap;
	}

	/**
	 * Returns the mappings whose attribute name matches no invalid column, ignoring case. For each
	 * match it also stores the attribute with repeatable ind 0 and marks the mapping
	 * non-searchable. For example, mappings A, B, C with invalid [b] give [A, C], and B's
	 * attribute and mapping are updated.
	 */
	private ArrayList<BrepositoryFmtAttrMapping> constructNewSnapshotList(
			ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
			ArrayList<BformatAttr> invalidSnapshotColumnList) throws Exception {

		ArrayList<BrepositoryFmtAttrMapping> newSnapshotFmtAttrMappingList = new ArrayList();

		// When either list is null or empty the result is an empty list, not a copy of the input.
		if (snapshotFmtAttrMappingList == null
				|| snapshotFmtAttrMappingList.size() <= 0
				|| invalidSnapshotColumnList == null
				|| invalidSnapshotColumnList.size() <= 0) {

			return newSnapshotFmtAttrMappingList;

		}

		Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList
				.iterator();

		while (iter.hasNext()) {

			BrepositoryFmtAttrMapping rfam = iter.next();

			BformatAttr fa = rfam.getBformatAttr();

			Iterator<BformatAttr> invalidIter = invalidSnapshotColumnList
					.iterator();

			boolean found = false;
			// Stops at the first invalid column with the same name, so each mapping is updated at
			// most once.
			while (invalidIter.hasNext() && !found) {

				BformatAttr invalidFa = invalidIter.next();

				if (fa.getName().equalsIgnoreCase(invalidFa.getName())) {
					found = true;

					// The attribute is stored with repeatable ind 0 before its mapping is switched
					// to non-searchable. fa then holds the stored copy returned by the facade.
					fa.setRepeatableInd(new Long(0));

					fa = profileFacade.storeSimpleFormatAttr(fa, bsession);

					HashMap<Long, BrepositoryFmtAttrMapping> repoFmtAttrMappingNonSearchableMap = getRepoFmtAttrMappingNonSearchableMap(rfam);

					repositoryFacade.updateRepositoryFmtAttrMappingAttrDefault(
							this.masterRepository.getMasterRepository()
									.getMasterRepositoryId(),
							repoFmtAttrMappingNonSearchableMap, false,
							bsession);

				}// if

			}// while

			// Only mappings that matched no invalid column are carried forward.
			if (!found) {
				newSnapshotFmtAttrMappingList.add(rfam);
			}

		}

		return newSnapshotFmtAttrMappingList;
	}

	private static boolean setInitialized(PersistentSet set) throws Exception {

		boolean retValue = false;

		if (set.wasInitialized()) {
			retValue = true;
		} else {
			retValue = false;
		}

		return retValue;
	}

	private static boolean isSetInitialized(Object set) throws Exception {

		boolean retValue = false;

		if (set != null && set instanceof PersistentSet) {

			retValue = setInitialized((PersistentSet) set);

		} else {

			if (((HashSet) set) != null && ((HashSet) set).size() > 0) {

				retValue = true;
			}

		}

		return retValue;
	}

	/**
	 * Prepares and fans out a snapshot job. It validates the history, loads the repository, opens
	 * the log and stores the shared job state. It then counts items and sends one batch message
	 * per page of ids. It returns true once the batch loop has run, even if an abort stopped the
	 * loop. It returns false on an early abort or when there are no items; in the second case it
	 * also completes the history and closes the log itself.
	 */
	public boolean snapshotMultiThreadJob(BjobHistory snapshotHistory,
			ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
			String logFileWriterName, List<BviewColumn> viewCols,
			boolean firstTimeSyncIn, Long repositoryIdToUse, Long savedSetId)
			throws CatalogException {
		logger.log(Level.INFO, "Enter");

		boolean result = true;
		long totalItems = 0;
		long jobStartTime = System.currentTimeMillis();

		// A history with a job and a job id is required. Everything below, including the shared
		// settings, is keyed by that id.
		if (snapshotHistory == null || snapshotHistory.getBjob() == null
				|| snapshotHistory.getBjob().getJobId() == null) {
			result = false;
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.error.snapshot", vargs, bsession);
		}

		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		try {

			// A local DB connection and a Hibernate session are opened here. The finally block
			// releases both through closeIfLocal.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);

			Session session = chSession.getSession();

			Bjob job = snapshotHistory.getBjob();

			int txnIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

			factory = DataAccessManager.getFactory();

			// On SQL Server this connection, used for counting and paging ids, reads uncommitted
			// data. Other databases keep the connection's own isolation.
			if (DataAccessHelper.isSQLServer) {
				txnIsolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
				conn.setTransactionIsolation(txnIsolationLevel);
			}

			// Must be set before checkAbortStatus, which takes the job id from this field.
			this.snapshotHistoryVO = snapshotHistory;

			// Abort requested before any work: the history is stored as it is and no log writer is
			// created.
			if (checkAbortStatus()) {

				logger.log(Level.FINE, "abort after updating history status");

				updateSnapshotHistoryStatus(session);

				return false;
			}

			logger.log(Level.FINE, "Initialize snapshot job settings");

			// repositoryIdToUse, when given, replaces the job's own master repository for the rest
			// of the job.
			Long repoToUse = snapshotHistoryVO.getBjob()
					.getBmasterRepository().getMasterRepositoryId();

			if (repositoryIdToUse != null) {
				repoToUse = repositoryIdToUse;
			}

			this.masterRepository = repositoryFacade.getMasterDetail(repoToUse,
					bsession);

			// Job type code "38" always appends to a log in the sync-in output path. Other types
			// pick the path from firstTimeSyncIn.
			if (job.getJobTypeCode() != null
					&& job.getJobTypeCode().equals(
							String.valueOf(38))) {
				logFileWriter = createLogWriter(true, true);
			} else {
				logFileWriter = createLogWriter(true, firstTimeSyncIn);
			}

			// Needs masterRepository, loaded just above, because it walks that repository's
			// mapping list.
			preLoadCodeSetDetails(session);

			initializeSnapshotSettings();

			this.writeLog(" ");

			// When invalid columns are reported, each one is dropped from the snapshot table,
			// listed in the log, and removed from the mapping list used for this job.
			ArrayList<BformatAttr> invalidSnapshotColumnList = findInvalidSnapshotColumns();

			if (invalidSnapshotColumnList != null
					&& invalidSnapshotColumnList.size() > 0) {

				String invalidColumns = "";

				ArrayList<BrepositoryFmtAttrMapping> newSnapshotFmtAttrMappingList = new ArrayList();

				Iterator<BformatAttr> invalidIter = invalidSnapshotColumnList
						.iterator();

				while (invalidIter.hasNext()) {

					BformatAttr fa = invalidIter.next();

					// Snapshot column names are "F_" plus the format attribute id; for example, id
					// 42 becomes column F_42.
					String systemName = "F_" + fa.getFormatAttrId();

					repositoryFacade.dropSnapshotColumn(
							this.masterRepository.getMasterRepository()
									.getRepositoryId(), systemName);

					invalidColumns = invalidColumns
							+ "Repeatable Attribute " + fa.getName()
							+ " NOT ALLOWED to be Snapshot column - "
							+ "WILL BE REMOVED FROM SNAPSHOT TABLE"
							+ "\n";
				}

				newSnapshotFmtAttrMappingList = constructNewSnapshotList(
						snapshotFmtAttrMappingList,
						invalidSnapshotColumnList);

				snapshotFmtAttrMappingList = newSnapshotFmtAttrMappingList;

				logger.log(Level.INFO, invalidColumns);
				this.writeLog(invalidColumns);
			}

			ArrayList<BrepositoryFmtAttrMapping> nonSnapFmtAttrMappingList = null;

			Long includeSnapshotKvIndicator = masterRepository
					.getMasterRepository().getIncludeSnapshotKvInd();

			HashMap<String, ArrayList<String>> dynAssocAttrMap = null;

			// Indicator 1 asks for key-value data. The non-snapshot mappings are loaded, plus the
			// dynamic association map when the repository has a dynamic control attribute.
			if (includeSnapshotKvIndicator != null
					&& includeSnapshotKvIndicator.intValue() == 1) {

				nonSnapFmtAttrMappingList = repositoryFacade
						.getNonSnapshotFmtAttrMappingList(masterRepository);

				if (this.masterRepository.getDynamicControlAttr() != null) {
					BformatAttr dynAssocFmtAttr = this.masterRepository
							.getDynamicControlAttr();

					Long profileId = this.masterRepository.getMasterRepository()
							.getBprofile().getProfileId();

					dynAssocAttrMap = DataCacheManager.getDynamicAssocMap(
							profileId, dynAssocFmtAttr, bsession);

				}// if

			}// includeSnapshotKvIndicator

			logger.log(Level.INFO, "Store snapshot job settings");

			// Stores the job state before counting so that batch workers can find it by job id. It
			// is stored again below once the total is known.
			SnapshotJobSetting.getInstance()
					.setSnapshotJobSetting(this.snapshotHistoryVO.getBjob()
							.getJobId(), snapshotHistoryVO, masterRepository,
							session, snapshotFmtAttrMappingList,
							firstTimeSyncIn, viewCols, logFileWriter,
							nonSnapFmtAttrMappingList);

			logger.log(
					Level.INFO,
					MessageHelper.formatMessage(
							env.getMessageByLocale(
									"catalog.snapshot.start", bsession), //NON-NLS
							Calendar.getInstance().getTime(),
							getRepositoryName()));

			this.writeLog(MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.snapshot.start", bsession), //NON-NLS
					Calendar.getInstance().getTime(), getRepositoryName()));

			logger.log(Level.INFO,
					"Begin Snapshot Population for : " + getRepositoryName()); //NON-NLS

			Long reposId = repoToUse;

			// Second abort check. Here the status is set to ABORT_ATTEMPT before the history is
			// stored.
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				this.snapshotHistoryVO
						.setStatus(EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT);

				updateSnapshotHistoryStatus(session);

				return false;
			}

			// get the total items to be processed based on query
			if (savedSetId != null) {
				totalItems = savedSetFacade.getTotalItems(savedSetId);
				if (totalItems == 0) {
					snapshotHistory.setTotalItems(new Long(0));

					snapshotHistory.setProcessingCount(new Long(0));

					BsavedSet bss = savedSetFacade.getSavedSet(savedSetId,
							false, bsession);
					String bssName = "";
					if (bss != null) {
						bssName = bss.getName();
					}

					this.writeLog("SavedSet used for population (" + bssName
							+ ") is empty.");

				}
			} else {
				// Without a saved set the total is the row count of the repository.
				totalItems = repositoryDataFacade.getTotalRows(reposId, conn);
			}

			// Only a positive count leads to paging. Zero goes to the else branch, which finishes
			// the job here.
			if (totalItems > 0) {

				snapshotHistoryVO.setTotalItems(new Long(totalItems));

				SnapshotJobSetting.getInstance().setSnapshotJobSetting(
						this.snapshotHistoryVO.getBjob().getJobId(),
						snapshotHistoryVO, masterRepository, session,
						snapshotFmtAttrMappingList, firstTimeSyncIn, viewCols,
						logFileWriter, nonSnapFmtAttrMappingList);

				if (dynAssocAttrMap != null) {

					// Copied into a Hashtable because SnapshotJobSetting.setDynamicAttrMap takes
					// that type.
					Hashtable<String, ArrayList<String>> dynHashtable = new Hashtable();
					dynHashtable.putAll(dynAssocAttrMap);

					Long jobId = snapshotHistoryVO.getBjob().getJobId();

					SnapshotJobSetting.getInstance().setDynamicAttrMap(jobId,
							dynHashtable);
				}

				String query = null;
				// Ordering by item_id keeps page boundaries stable. The repository or saved set id
				// is concatenated into the SQL text.
				if (savedSetId == null) {
					// if repository
					query = "select item_id from b_master_repository_item"
							+ " where repository_id = " + reposId
							+ " order by item_id";
				} else {
					// if saved set
					query = "select item_id from b_saved_set_item"
							+ " where saved_set_id = " + savedSetId
							+ " order by item_id";
				}

				// Pages this query on the job connection, PAGE_SIZE ids at a time, starting at
				// offset 0 and tagged with the job id.
				ItemIdPager pager = new ItemIdPager(conn, query, PAGE_SIZE,
						0,
						snapshotHistoryVO.getBjob().getJobId().longValue());
				logger.log(Level.INFO, "snapshot query : " + query); //NON-NLS
				pager.executeQuery();

				int startRow = 1;
				int endRow = PAGE_SIZE;
				long batchId = 0;
				boolean done = false;
				int fetchCount = 0;

				logger.log(Level.FINE, "Start loop through batches");

				jmsConnectionCustomObj = JMSClientHelper.getInstance()
						.getNewJMSConnectionCustomObj();

				// Each non-empty page becomes one batch message. batchId counts up from 1, and the
				// first empty page ends the loop.
				while (!done) {

					ArrayList<Long> itemList = pager.getNextPage();
					fetchCount = itemList.size();
					if (fetchCount == 0) {
						done = true;
						logger.log(Level.FINE, "no more item to process.");
						continue;
					}

					logger.log(Level.FINE, "loop startRow" + startRow);

					batchId++;

					logger.log(Level.FINE,
							"Send notification of batchid=" + batchId);

					// Message code 23 is sent with the job id, batch id and page ids over a JMS
					// connection that is shared for the whole loop and closed in finally.
					JobsFacade.getInstance().sendBatchMessage(
							this.snapshotHistoryVO.getBjob().getJobId(),
							23, new Long(
									batchId), itemList, bsession,
							jmsConnectionCustomObj);

					// startRow and endRow are used only in log lines. With PAGE_SIZE 50, after
					// batch 1 startRow is 51 and endRow is 100; after batch 2 they are 101 and
					// 150.
					startRow = endRow + 1;
					endRow = endRow + PAGE_SIZE;

					logger.log(Level.FINE, "Processed " + batchId
							+ " batches with " + startRow + " items out of "
							+ totalItems + " items");

					flushLog();

					// Checked after every message. The abort is recorded in SnapshotJobSetting so
					// that batches still pending return early, and the loop stops.
					if (checkAbortStatus()) {
						SnapshotJobSetting.getInstance().abort(
								snapshotHistoryVO.getBjob().getJobId());

						logger.log(Level.INFO, "aborted");

						done = true;
					}

				}// while

				// Releases the pager's query resources once all pages are sent or the loop is
				// aborted.
				pager.cleanUp();
				pager = null;

				logger.log(Level.FINE, "Loop end at startRow = " + startRow);

				logger.log(Level.FINE, "flush log");

				logger.log(
						Level.INFO,
						MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.batch.initialized", bsession), //NON-NLS
								Calendar.getInstance().getTime(),
								String.valueOf(batchId), String
										.valueOf(System.currentTimeMillis()
												- jobStartTime)));

				this.writeLog(MessageHelper.formatMessage(env
						.getMessageByLocale("catalog.batch.initialized", bsession), //NON-NLS
						Calendar.getInstance().getTime(), String
								.valueOf(batchId), String.valueOf(System
								.currentTimeMillis() - jobStartTime)));

				flushLog();

			} else {
				// Nothing to process: the job is marked completed, the counts are logged, the
				// history is stored and the log is closed here, because no batch or finalize step
				// is scheduled.
				this.snapshotHistoryVO
						.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);

				this.writeLog(env.getMessageByLocale(
						"catalog.snapshot.success", bsession));

				this.writeLog(MessageHelper
						.formatMessage(
								env.getMessageByLocale("catalog.snapshot.processed", bsession),
								String.valueOf(this.snapshotHistoryVO
										.getProcessingCount()), String
										.valueOf(this.snapshotHistoryVO
												.getTotalItems())));

				updateSnapshotHistoryStatus(session);

				logger.log(Level.FINE, "flush log");
				flushLog();

				logger.log(Level.FINE, "close log");
				closeLog();

				result = false;

			}

		} catch (CatalogException ex) {
			// On failure the counts are written to the log and the log is closed before the
			// exception is wrapped under "catalog.error.snapshot".
			logger.log(Level.SEVERE, env.getMessageByLocale(
					"catalog.snapshot.failed", bsession), ex);
			result = false;
			this.writeLog(env.getMessageByLocale("catalog.snapshot.failed", bsession));
			this.writeLog(MessageHelper
					.formatMessage(
							env.getMessageByLocale("catalog.snapshot.processed", bsession),
							String.valueOf(this.snapshotHistoryVO
									.getProcessingCount()), String
									.valueOf(this.snapshotHistoryVO
											.getTotalItems())));
			closeLog(); // end initial log file
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.error.snapshot", vargs, ex, bsession);
		} catch (Exception ex) {
			// Any other exception is handled the same way but wrapped under
			// "catalog.snapshot.snapshot".
			logger.log(Level.SEVERE, env.getMessageByLocale(
					"catalog.snapshot.failed", bsession), ex);
			result = false;
			this.writeLog(env.getMessageByLocale("catalog.snapshot.failed", bsession));
			this.writeLog(MessageHelper
					.formatMessage(
							env.getMessageByLocale("catalog.snapshot.processed", bsession),
							String.valueOf(this.snapshotHistoryVO
									.getProcessingCount()), String
									.valueOf(this.snapshotHistoryVO
											.getTotalItems())));
			closeLog(); // end initial log file
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.snapshot.snapshot", vargs, ex, bsession);
		} finally {
			// A failure closing the Hibernate session is rethrown as a CatalogException, which
			// replaces any exception already leaving the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
					chSession = null;
				}
			} catch (Exception e) {
				String[] vargs = {};
				throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
						"catalog.snapshot.snapshot", vargs, e, bsession);
			}

			// Failures closing the DB or JMS connection are ignored so the remaining cleanup still
			// runs.
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
				customConnection = null;
			} catch (Exception e) {
			}

			if (jmsConnectionCustomObj != null) {
				try {
					JMSClientHelper.getInstance()
							.closeNewJMSConnectionCustomObj(
									jmsConnectionCustomObj);
					jmsConnectionCustomObj = null;
				} catch (Exception e) {
				}
			}

		}

		logger.log(Level.INFO, "Exit");
		return result;

	}

	/**
	 * Shallow copy: a new list holding the same mapping objects. A null or empty source gives an
	 * empty list.
	 */
	private static ArrayList<BrepositoryFmtAttrMapping> cloneList(
			ArrayList<BrepositoryFmtAttrMapping> sourceList) throws Exception {
		ArrayList<BrepositoryFmtAttrMapping> retList = new ArrayList();

		if (sourceList == null || sourceList.size() <= 0) {
			return retList;
		}

		Iterator<BrepositoryFmtAttrMapping> iter = sourceList.iterator();

		while (iter.hasNext()) {
			retList.add(iter.next());
		}

		return retList;

	}

	private static Hashtable<String, ArrayList<BrepositoryFmtAttrMapping>> cloneMap(
			Hashtable<String, ArrayList<BrepositoryFmtAttrMapping>> sourceMap)
			throws Exception {

		Hashtable<String, ArrayList<BrepositoryFmtAttrMapping>> retMap = new Hashtable();

		if (sourceMap == null || sourceMap.size() <= 0) {
			return retMap;
		}

		Iterator<String> iter = sourceMap.keySet().iterator();

		while (iter.hasNext()) {

			String key = iter.next();

			retMap.put(key, sourceMap.get(key));

		}

		return retMap;
	}

	/**
	 * Processes one batch of item ids sent by snapshotMultiThreadJob. It rebuilds its state from
	 * SnapshotJobSetting, loads the items' attribute data, writes snapshot rows in doSnapshot and
	 * optionally publishes item messages. It then adds the processed count to the shared history
	 * and stores it. It returns false whenever an abort is detected, and true after a full pass.
	 */
	public boolean snapshotMultiThreadBatch(Long jobId, Long batchId,
			ArrayList<Long> itemIdList, Bsession batchSession)
			throws CatalogException {
		logger.log(Level.INFO, "Enter batchId = " + batchId);

		boolean result = true;
		ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = null;

		long batchStartTime = System.currentTimeMillis();

		// The master repository and the abort flag come from the shared job state written by
		// snapshotMultiThreadJob.
		this.masterRepository = SnapshotJobSetting.getInstance()
				.getMasterDetailObject(jobId);
		Boolean hasAborted = SnapshotJobSetting.getInstance().isAborted(jobId);

		// A null abort state (no settings for this job id) is treated like an abort.
		if (hasAborted == null || hasAborted == true) {
			return false;
		}

		// A job that is not aborted but has no repository cannot proceed and fails the batch.
		if (this.masterRepository == null) {
			logger.log(Level.SEVERE, env.getMessageByLocale(
					"catalog.snapshot.failed", batchSession));
			result = false;
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.snapshot.failed", vargs, batchSession);
		}

		CustomHibernateSession chSession = null;
		try {

			// Uses the factory field, which snapshotMultiThreadJob assigns on its instance.
			chSession = new CustomHibernateSession(factory);

			Session session = chSession.getSession();

			// The history, log writer, mapping lists and dynamic map are all read from the shared
			// job state, so batches write to the same log and history object.
			this.snapshotHistoryVO = SnapshotJobSetting.getInstance()
					.getSnapshotHistoryVO(jobId);

			this.logFileWriter = SnapshotJobSetting.getInstance()
					.getLogFileWriter(jobId);

			hasAborted = SnapshotJobSetting.getInstance().isAborted(jobId);
			Long repoId = masterRepository.getMasterRepository()
					.getMasterRepositoryId();
			boolean firstTimeSyncIn = SnapshotJobSetting.getInstance()
					.getFirstTimeSyncIn(jobId);
			snapshotFmtAttrMappingList = SnapshotJobSetting.getInstance()
					.getSnapshotFmtAttrMappingList(jobId);

			ArrayList<BrepositoryFmtAttrMapping> nonSFAMList = SnapshotJobSetting
					.getInstance().getNonSnapFmtAttrMappingList(jobId);

			ArrayList<BrepositoryFmtAttrMapping> ourNonSnapFmtAttrMappingList = cloneList(nonSFAMList);

			Hashtable<String, ArrayList<String>> dynamicAttrMap = SnapshotJobSetting
					.getInstance().getDynamicAttrMap(jobId);

			// Checked again after loading the settings, in case an abort was recorded meanwhile.
			if (hasAborted == null || hasAborted == true) {
				return false;
			}

			initializeSnapshotSettings();

			BformatAttr dynControlAttr = this.masterRepository
					.getDynamicControlAttr();

			Long includeKVInd = this.masterRepository.getMasterRepository()
					.getIncludeSnapshotKvInd();

			if (dynControlAttr != null && includeKVInd != null
					&& includeKVInd.intValue() == 1) {

			}

			/* REPORT */
			if (checkAbortStatus()) {

				// Records the abort in the shared state so the other batches of the job also stop.
				SnapshotJobSetting.getInstance().abort(jobId);
				return false;
			}

			logger.log(Level.INFO, MessageHelper.formatMessage(env
					.getMessageByLocale("catalog.batch.start", batchSession), //NON-NLS
					Calendar.getInstance().getTime(), String
							.valueOf(batchId)));

			this.writeLog(MessageHelper.formatMessage(env
					.getMessageByLocale("catalog.batch.start", batchSession), //NON-NLS
					Calendar.getInstance().getTime(), String
							.valueOf(batchId)));

			logger.log(Level.INFO,
					"Query for items in batch batchId = " + batchId);

			HashMap<Long, String> map;

			long batchProcessed = 0;

			// Data Retrieval
			if (itemIdList != null) {

				// Checked once more just before the data for this batch is loaded.
				if (checkAbortStatus()) {

					SnapshotJobSetting.getInstance().abort(jobId);
					return false;
				}

				map = new HashMap();

				// When this stays false, no message details are collected and nothing is
				// published.
				boolean needPublishItemTopicMsgFlag = false;
				ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList();

			    // Action 10 is chosen only for job type code "38"; any other type keeps -1, which
			    // disables publishing.
			    int action = -1;
				
				if(String.valueOf(38).equals(snapshotHistoryVO.getJobTypeCode()) ){
					action = 10;
				}
				
				// Publishing needs all of the following: AMQP item messages enabled, action 10,
				// staging/production ind 2, and an entry in the promote repository map for
				// "allrepositories" or for this repository's name. The data load then also fills
				// recordMsgDetailObjList.
				if (EnvironmentManager.getInstance().isAmpqItemTopicMsgEnabled() && action == 10 && 
						masterRepository.getMasterRepository().getStagingProductionInd() != null &&
						masterRepository.getMasterRepository().getStagingProductionInd().longValue() == 2L &&
						(EnvironmentManager.getInstance().getAmpqItemPromoteTopicMsgRepoNameMap().get("allrepositories") != null || 				
						EnvironmentManager.getInstance().getAmpqItemPromoteTopicMsgRepoNameMap().get(masterRepository.getMasterRepository().getName()) != null)) {
					needPublishItemTopicMsgFlag = true;
					map = getBatchAttrDataWithTopicData(itemIdList, recordMsgDetailObjList, EnvironmentManager.getInstance().isAmpqItemPromoteTopicMsgIncludeDataInd());
				}
				else {
					// Plain load of item id to attr_data, without message details.
					map = getBatchAttrData(itemIdList);
				}


				// Abort checks come after the load and again after the write, so an aborted job
				// neither writes nor publishes more than the step already under way.
				if (abortFlag) {

					return false;
				}

				hasAborted = SnapshotJobSetting.getInstance().isAborted(jobId);

				if (hasAborted == null || hasAborted == true) {

					return false;
				}

				// Rows are written on DataAccessHelper's current connection, not on the batch's
				// Hibernate session, and doSnapshot commits them. The instance's bsession is
				// passed, not batchSession.
				batchProcessed = doSnapshot(masterRepository, jobId, batchId,
						DataAccessHelper.getCurrentConnection(), map,
						snapshotFmtAttrMappingList, bsession, session);

				if (abortFlag) {

					return false;
				}

				hasAborted = SnapshotJobSetting.getInstance().isAborted(jobId);

				if (hasAborted == null || hasAborted == true) {

					return false;
				}
				
		        // Publishing runs after the rows are committed. Its failures are logged only and
		        // do not fail the batch.
		        try {

		        	if (needPublishItemTopicMsgFlag) {

			            // The message chunk size is capped at the batch size; for example, a
			            // configured 100 with 30 items gives 30, so all details go in one message.
			            int msgBatchSize = EnvironmentManager.getInstance().getAmpqItemPromoteTopicMsgBatchSize();
		            	if (msgBatchSize > itemIdList.size()) {
			            	msgBatchSize = itemIdList.size();
			            }
				        publishPromoteItemTopicMsg(10, masterRepository.getMasterRepository(), msgBatchSize, recordMsgDetailObjList, bsession);

		        	}
		            

		        }
		        catch (Exception ex) {
		        	logger.severe(ex);
		        }

			}

			// REPORT
			logger.log(Level.INFO,
					"\tupdate batch status counts batchId = " + batchId);

			logger.log(
					Level.INFO,
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", batchSession), //NON-NLS
							Calendar.getInstance().getTime(), String
									.valueOf(batchId),
							String.valueOf(System.currentTimeMillis()
									- batchStartTime)));

			this.writeLog(MessageHelper.formatMessage(env
					.getMessageByLocale("catalog.batch.processed", batchSession), //NON-NLS
					Calendar.getInstance().getTime(), String
							.valueOf(batchId), String.valueOf(System
							.currentTimeMillis() - batchStartTime)));

			flushLog();

			// Adds this batch's count to the shared history, then stores it under historyLock.
			SnapshotJobSetting.getInstance().updateSnapshotHistoryCount(jobId,
					batchProcessed);

			// A failed history store is logged with the batch id and rethrown, so the outer catch
			// wraps it.
			try {
				updateSnapshotHistoryStatus(session);
			} catch (Exception ex) {
				logger.log(
						Level.SEVERE,
						" ----- updateSnapshotHistoryStatus failed (batchId:"
								+ batchId + "): " + ex.getMessage());
				throw ex;
			}

		} catch (CatalogException ex) {
			// Both catch blocks write a failure line to the shared log and rethrow under
			// "catalog.snapshot.failed".
			logger.log(Level.SEVERE, env.getMessageByLocale(
					"catalog.snapshot.failed", batchSession));
			result = false;
			this.writeLog(env.getMessageByLocale("catalog.snapshot.failed", batchSession));
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.snapshot.failed", vargs, ex, batchSession);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, env.getMessageByLocale(
					"catalog.snapshot.failed", batchSession));
			result = false;
			this.writeLog(env.getMessageByLocale("catalog.snapshot.failed", batchSession));
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.snapshot.failed", vargs, ex, batchSession);
		}

		finally {
			logger.log(Level.INFO, "Exit batchId = " + batchId);

			// A failure closing the Hibernate session is also wrapped and thrown, replacing any
			// exception already in flight.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
					chSession = null;
				}
			} catch (Exception e) {
				String[] vargs = {};
				throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
						"catalog.snapshot.failed", vargs, e, batchSession);
			}

		}

		return result;
	}

	/**
	 * Writes snapshot rows for the items in map. It builds one merge statement for the batch and,
	 * for each item, fills the column maps, validates them, sets the parameters and adds a batch
	 * entry. Language and key-value inserts are called per item on the same connection. After the
	 * loop it executes the batch with retry and commits. The return value counts every item taken
	 * from the map, including items whose processing threw.
	 */
	private long doSnapshot(MasterDetailObject mdo, Long jobId, Long batchId,
			Connection conn, HashMap<Long, String> map,
			List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
			Bsession bsession, Session session) throws Exception {

		// These maps are created once per batch and cleared for each item, so no values carry over
		// between items.
		HashMap<Long, Object> snapshotColumnDataMap = new HashMap(
				500); // TODO globalize hashmap size
		HashMap<String, String> snapColumnDataMap = new HashMap(
				500); // TODO globalize hashmap size
		HashMap<String, String> keyValueColumnDataMap = new HashMap(
				100); // TODO globalize hashmap size
		HashMap<String, String> keyValueRestrictedNameMap = new HashMap(
				100);

		HashMap<String, Long> keyValueColumnSeqMap = new HashMap(
				100); // TODO globalize hashmap size

		HashMap<String, String> languageColDataMap = new HashMap(
				100); // TODO globalize hashmap size

		Long masterRepoId = mdo.getMasterRepository().getMasterRepositoryId();

		String masterRepositoryName = mdo.getMasterRepository().getName();

		SyncInJobSetting.getInstance().getParentRepoName(jobId);

		String inResultValidateInputStatusOK = env
				.getConfig(
						"sync.in.result.validateInput.status.ok",
						"OK");

		PreparedStatement snapSt = null;
		long timeQuery0 = System.currentTimeMillis();
		try {

			long batchProcessed = 0;

			long timeQuery1 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId
					+ "; query time1=" + timeQuery1 + "ms");

			// Repository definition used to compose the SQL, build item data and direct the
			// inserts.
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(
					masterRepoId, bsession);

			// Filled by composeSnapshotMergeSQL and read by setSnapshotMergeStatementValues to
			// place each value in its parameter slot.
			HashMap<Long, Long> snapColPositionMap = new HashMap();

			// Get the snapshot merge prepared statement
			String snapSql = repositoryItemFacade.composeSnapshotMergeSQL(mro,
					snapshotFmtAttrMappingList, snapColPositionMap);

			// One prepared statement serves every item in the batch.
			snapSt = conn.prepareStatement(snapSql);

			// Attribute security applies only to non-system users
			HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap();

			// System users keep the empty map. Other users get the repository's attribute security
			// map, which is applied when item data is built.
			if (!DataAccessHelper.isSystemUser(bsession.getBuser())) {
				SecurityFacade securityFacade = SecurityFacade
						.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(mro
						.getMasterRepository().getRepositoryId(), 0, bsession);
			}

			// HashMap keys come in no particular order, so items are not written in item id order.
			Iterator<Long> mapIter = map.keySet().iterator();

			while (mapIter.hasNext()) {

				Long itemId = mapIter.next();
				// Incremented before the try, so an item that fails below is still counted.
				batchProcessed++;
				logger.log(Level.FINEST,
						"\twrite out snapshot of item " + itemId
								+ " in  batchId " + batchId + " row # "
								+ batchProcessed);
				try {
					boolean insertKeyValueFlag = true;

					snapshotColumnDataMap.clear();
					snapColumnDataMap.clear();
					keyValueColumnDataMap.clear();
					keyValueRestrictedNameMap.clear();
					keyValueColumnSeqMap.clear();
					languageColDataMap.clear();

					String attrData = map.get(itemId);

					ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

					// Only repositories with a dynamic control attribute get key-value mappings. A
					// transient item is built from the raw attr data to decide them; otherwise the
					// list stays empty.
					if (mdo.getDynamicControlAttr() != null) {

						CustomRepositoryItem cri = new CustomRepositoryItem();
						BmasterRepositoryItem mri = new BmasterRepositoryItem();
						cri.setItemId(itemId);
						mri.setItemId(itemId);
						mri.setAttrData(attrData);

						cri.setItemMap(repositoryDataFacade
								.constructItemDataHashMap(mro, mri, bsession,
										attrSecurityMap, null));

						keyValueFmtAttrMappingList = repositoryItemFacade
								.getSnapshotKeyValueList(mdo, cri, bsession,
										session);

					}// if

					// Splits the raw attr data into the snapshot, language and key-value maps, all
					// of which were cleared for this item above.
					repositoryItemFacade.setupSnapshotDataMaps(attrData, //NON-NLS
							itemId,masterRepoId,
							snapshotFmtAttrMappingList,
							repositoryFacade, snapColumnDataMap, languageColDataMap,
							keyValueFmtAttrMappingList, keyValueColumnDataMap,
							keyValueRestrictedNameMap,keyValueColumnSeqMap, mro, conn,
							bsession);

					logger.log(Level.FINE, "ready to validate: "+itemId);
					// The validated data replaces the reused map for the rest of this item.
					snapshotColumnDataMap = repositoryItemFacade
							.validateSnapshotData(itemId,masterRepoId,
									snapColumnDataMap,
									snapshotFmtAttrMappingList, bsession);

					repositoryItemFacade.setSnapshotMergeStatementValues(
							itemId, snapSt, snapshotColumnDataMap,
							snapColPositionMap, mro,
							keyValueColumnDataMap, keyValueColumnSeqMap);

					// The merge is only queued here and runs at executeBatchWithRetry after the
					// loop. The language and key-value inserts below are called for this item
					// first.
					snapSt.addBatch();

					repositoryItemFacade.performSnapshotLanguageInsert(itemId,
							mro.getMasterRepository(), bsession, session,
							languageColDataMap, conn);
					
					// key values go into the snapshot column instead when useSnapshotKeyValueColumn is set
			        if (mro.getUseSnapshotKeyValueColumn() || keyValueColumnDataMap == null || (keyValueColumnDataMap != null && keyValueColumnDataMap.size() <= 0)) {
			        	// Key-value rows are skipped when the repository keeps key values in the
			        	// snapshot column, or when the item has no key-value data.
			        	insertKeyValueFlag = false;
			        } 

					if (insertKeyValueFlag) {

						repositoryItemFacade.performSnapshotKeyValueInsert(
								itemId, mro.getMasterRepository(), bsession,
								session, keyValueColumnDataMap,
								keyValueRestrictedNameMap, keyValueColumnSeqMap,
								conn);

					}// if

					long timeQuery4 = System.currentTimeMillis() - timeQuery0;
					logger.log(Level.FINEST, "\tEnter batchId=" + batchId
							+ "; query time4=" + timeQuery4 + "ms");
				} catch (Exception ee) {
					// A failing item is logged with the batch id and skipped. If it failed after
					// addBatch, its merge row is still in the batch.
					logger.log(Level.SEVERE,
							env.getMessageByLocale("catalog.error.syncIn",
									bsession, "error processing item. batchId: ")
									+ batchId + ". " + ee.getMessage());
				}

			}// end of while
			long timeQuery6 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId
					+ "; query time6=" + timeQuery6 + "ms");

			// The whole batch is executed, then committed. The commit applies to everything
			// pending on conn.
			executeBatchWithRetry(snapSt);

			conn.commit();

			long timeQuery7 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId
					+ "; query time7=" + timeQuery7 + "ms");

			if (snapSt != null) {
				snapSt.close();
			}

			long timeQuery8 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId
					+ "; query time8=" + timeQuery8 + "ms");

			return batchProcessed;

		} catch (Exception e) {
			// Rethrown unchanged; the finally block still closes the statement.
			throw e;
		} finally {
			try {
				if (snapSt != null)
					snapSt.close();
				snapSt = null;
			} catch (Exception e) {
			}
			long timeQuery9 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId
					+ "; query time9=" + timeQuery9 + "ms");

		}

	}

	/**
	 * Runs the batch in a loop driven by DBRetryInfo. Each pass clears the retry state and
	 * executes. While isLastRetry() is false it logs and sleeps getInterval() ms before the next
	 * pass. An exception from the inner overload leaves the loop at once.
	 */
	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		DBRetryInfo retry = new DBRetryInfo(logger);
		do {
			retry.clear();
			executeBatchWithRetry(st, retry);

			if (!retry.isLastRetry()) {
				logger.info("Database deadlocked, retry executeBatch");
				Thread.sleep(retry.getInterval());
			}

		} while (!retry.isLastRetry());

	}

	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry)
			throws Exception {
		try {

			// On failure the exception is first given to retry.isRetryNeeded, then logged at FINE
			// and rethrown to the caller.
			st.executeBatch();

		} catch (Exception e) {
			retry.isRetryNeeded(e, "executeBatchWithRetry");

			logger.fine("ERROR: executeBatchWithRetry: exception: "
					+ e.getMessage()); // NON-NLS

			throw e;
		}

	}

	/**
	 * Pre-load the CodeSetDetailMaps of all searchable mappings that use a
	 * code set.
	 * 
	 * @param session
	 * @throws Exception
	 */
	private void preLoadCodeSetDetails(Session session) throws Exception {

		Iterator<BrepositoryFmtAttrMapping> fmtAttrMappingIterator = masterRepository
				.getRepositoryFmtAttrMappingList().iterator();
		BrepositoryFmtAttrMapping mapping = null;
		while (fmtAttrMappingIterator.hasNext()) {
			mapping = fmtAttrMappingIterator.next();
			// Only mappings with searchable ind 1 whose attribute has a code set id are loaded.
			// The returned detail map is not kept here.
			if (mapping.getSearchableInd() != null
					&& mapping.getSearchableInd().intValue() == 1) {

				BformatAttr fa = mapping.getBformatAttr();
				if (fa.getBcodeSet() != null
						&& fa.getBcodeSet().getCodeSetId() != null) {
					ProfileFacade.getInstance().getCodeSetDetailMap(
							mapping.getBformatAttr().getBcodeSet()
									.getCodeSetId(), false, bsession);
				}
			}
		} // while
	}

	/**
	 * Linear search of the repository's mappings for the one whose column name ("F_" plus the
	 * format attribute id) equals fName. For example, "F_42" matches attribute id 42. Returns null
	 * when none matches.
	 */
	private BrepositoryFmtAttrMapping findRFAM(String fName) throws Exception {

		BrepositoryFmtAttrMapping retVal = null;

		Iterator<BrepositoryFmtAttrMapping> fmtAttrMappingIterator = masterRepository
				.getRepositoryFmtAttrMappingList().iterator();
		BrepositoryFmtAttrMapping mapping = null;
		boolean found = false;
		// The search stops at the first match.
		while (fmtAttrMappingIterator.hasNext() && !found) {
			mapping = fmtAttrMappingIterator.next();

			String thisFname = "F_"
					+ mapping.getBformatAttr().getFormatAttrId().longValue();

			if (thisFname.equals(fName)) {
				found = true;
				retVal = mapping;

			}

		} // while

		return retVal;
	}

	private ArrayList<BrepositoryFmtAttrMapping> getDynamicAttrList(
			MasterDetailObject mdo, Long itemId,
			Hashtable<String, ArrayList<String>> dynAttrMap,
			CustomFormatAttrValue ctrlAttrValObj, Bsession bsession,
			Session session) throws Exception {

		ArrayList<BrepositoryFmtAttrMapping> dynAttrList = null;

		boolean found = false;

		if (dynAttrMap != null && dynAttrMap.size() > 0) {

			ArrayList<String> dynAttrStrList = dynAttrMap.get(ctrlAttrValObj
					.getValue());

			if (dynAttrStrList != null && dynAttrStrList.size() > 0) {

				found = true;

				dynAttrList = new ArrayList();

				Iterator<String> iter = dynAttrStrList.iterator();

				while (iter.hasNext()) {

					String fname = iter.next();

					BrepositoryFmtAttrMapping rfam = findRFAM(fname);

					dynAttrList.add(rfam);

				}

			}
		}// if dynAttrMap

		if (!found) {
			dynAttrList = repositoryItemFacade
					.getItemDynamicFmtAttrMappingList(mdo, itemId,
							ctrlAttrValObj, bsession);
		}

		return dynAttrList;
	}

	/*
	 * Finds the job's saved set by name, creating a shared one if it does not
	 * exist yet.
	 */

	private static BsavedSet retrieveSavedSet(Bjob thisJob, Bsession bsession)
			throws Exception {

		BsavedSet savedSet = null;
		ArrayList<Long> repoIdList = null;

		// Both values come from the job's additional XML. A non-empty SAVED_SET_NAME is needed;
		// otherwise the method returns null.
		String val = ItemData.getStringXmlValueFromJobInfo(
				thisJob.getAdditionalXmlData(),
				"SAVED_SET_NAME");
		
		String valDesc = ItemData.getStringXmlValueFromJobInfo(
				thisJob.getAdditionalXmlData(),
				"SAVED_SET_DESC");

		if (val.length() > 0) {
			// The lookup is by name within the job's master repository.
			savedSet = SavedSetFacade.getNewInstance().getSavedSet(
					val,
					thisJob.getBmasterRepository().getMasterRepositoryId(),
					bsession);

			if (savedSet == null) {

				// The created set is shared (ind 1), owned by the job's user, named and described
				// from the job XML, and linked to the job's repository when it has one.
				savedSet = new BsavedSet();

				repoIdList = new ArrayList();

				if (thisJob.getBmasterRepository() != null) {
					repoIdList.add(thisJob.getBmasterRepository()
							.getMasterRepositoryId());
				}

				Buser user = adminFacade.getUser(
						thisJob.getUserId(), false,
						bsession);

				savedSet.setBuser(user);

				savedSet.setSharedInd(new Long(1));

				savedSet.setName(val);
				
				savedSet.setDescription(valDesc);

				// Returns the stored copy produced by the facade.
				savedSet = SavedSetFacade.getNewInstance().storeSavedSet(
						savedSet, repoIdList, bsession);

			}

		}

		return savedSet;
	}

	/**
	 * Finishes a job after its batches. It reloads the shared state, maps the current status to a
	 * final one and logs the outcome. For first-time sync-in it also runs the special population
	 * steps, error handling, error-flag reset and set summary, then commits. It returns the
	 * history with the updated status, which is not stored here.
	 */
	public BjobHistory snapshotFinalizeMultiThread(Long jobId,
			BjobHistory theSnapshotHistoryVO) throws CatalogException {

		logger.log(Level.INFO, "Enter jobId = " + jobId);

		// State comes from SnapshotJobSetting by job id, as in the batch method.
		this.masterRepository = SnapshotJobSetting.getInstance()
				.getMasterDetailObject(jobId);

		this.snapshotHistoryVO = SnapshotJobSetting.getInstance()
				.getSnapshotHistoryVO(jobId);

		this.logFileWriter = SnapshotJobSetting.getInstance().getLogFileWriter(
				jobId);

		initializeSnapshotSettings();

		// Status mapping is skipped entirely when the history, its id or its status is absent.
		if (snapshotHistoryVO != null
				&& snapshotHistoryVO.getJobHistoryId() != null
				&& snapshotHistoryVO != null
				&& snapshotHistoryVO.getStatus() != null) {

			// ABORT_ATTEMPT and ABORTED both end as ABORTED.
			if (this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT
					.longValue()
					|| this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_ABORTED
							.longValue()) {

				this.writeLog(env.getMessageByLocale("catalog.snapshot.aborted", bsession)); //NON-NLS

				this.snapshotHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ABORTED);
			}
			else if (this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_ERROR
						.longValue()
				|| this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_QUEUE
						.longValue()) {
				// ERROR and QUEUE both end as ERROR.
				this.writeLog(env.getMessageByLocale("catalog.snapshot.failed", bsession)); //NON-NLS
				this.snapshotHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ERROR);
			} else if (this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_COMPLETED
									.longValue()
					|| this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SNAPSHOT_JOB_RUNNING
										.longValue()
                    || this.snapshotHistoryVO.getStatus().longValue() == EPIMConstants.SYNC_JOB_SNAPSHOT_SYNC
							.longValue()) {
				// COMPLETED, RUNNING and SYNC_JOB_SNAPSHOT_SYNC all end as COMPLETED. Any other
				// status is left as it is.
				this.writeLog(env.getMessageByLocale("catalog.snapshot.success", bsession)); //NON-NLS
				this.snapshotHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);
			}
			// The processed line, updates against total, is written for every final status except
			// ABORTED.
			if (this.snapshotHistoryVO.getStatus().intValue() != EPIMConstants.SNAPSHOT_JOB_ABORTED
					.intValue()) {
				this.writeLog(MessageHelper
						.formatMessage(
								env.getMessageByLocale("catalog.snapshot.processed", bsession), //NON-NLS
								String.valueOf(this.snapshotHistoryVO
										.getNumItemUpdates()), String
										.valueOf(this.snapshotHistoryVO
												.getTotalItems())));
			}
		}

		CustomDbConnection customConnection = null;

		try {

			// The connection is opened for every job, but only the first-time sync-in branch uses
			// it.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (SnapshotJobSetting.getInstance().getFirstTimeSyncIn(jobId)) {

				// SEND_SAVED_SET_TO_WORKFLOW special population

				boolean sendSavedSetToWorkflow = jobsFacade
						.isSpecialPopulationJob(
								this.snapshotHistoryVO.getBjob(),
								"_SEND_SAVED_SET_TO_WORKFLOW");

				// A job flagged for the saved-set-to-workflow special population has that flag
				// marked finished, and its saved set is found or created and then sent to
				// workflow.
				if (sendSavedSetToWorkflow) {

					jobsFacade
							.setJobDataToFinishedSpecialPopulation(
									this.snapshotHistoryVO.getBjob(),
									"_SEND_SAVED_SET_TO_WORKFLOW",
									bsession);

					BsavedSet savedSet = retrieveSavedSet(this.snapshotHistoryVO
							.getBjob(), bsession);

					this.writeLog("...sending SavedSet " + savedSet.getName()
							+ " to Workflow.");
					savedSetFacade.sendSavedSetToWorkFlow(0, savedSet, bsession, null);
				}

				/*
				 * call handleSyncErrors to update the error column with the
				 * sync error types
				 */

				jobsFacade.handleSyncErrors(jobId,
						SnapshotJobSetting.getInstance()
								.getSnapshotHistoryVO(jobId).getBjob()
								.getBmasterRepository()
								.getMasterRepositoryId(), bsession, logFileWriter);

				// skip this if the special population job was media
				// population or validation.

				Bjob thisJob = jobsFacade.getJob(jobId,
						bsession);

				// Jobs that are not media population reset the error flags of this repository's
				// items. Validation jobs skip the set summary.
				if (!jobsFacade.isSpecialPopulationJob(thisJob,
						"_MEDIA_POPULATION")) {

					// Items whose has_error_ind is still -1 get 2 in all six error flag columns.
					// The repository id is concatenated into the SQL.
					PreparedStatement statement3 = conn
							.prepareStatement("update b_master_repository_item"
									+ " set has_error_ind = 2"
									+ ", has_error_ind_1 = 2"
									+ ", has_error_ind_2 = 2"
									+ ", has_error_ind_3 = 2"
									+ ", has_error_ind_4 = 2"
									+ ", has_error_ind_5 = 2"
									+ " where has_error_ind = -1"
									+ " and repository_id = "
									+ masterRepository
											.getMasterRepository()
											.getMasterRepositoryId()
											.intValue());

					statement3.execute();

					statement3.close();
					statement3 = null;

					if (!jobsFacade.isSpecialPopulationJob(thisJob,
							"_VALIDATION")) {
						// update set summary
						finalizeSetSummary(jobId);
					}
				}
				// Commits the flag update on this connection.
				conn.commit();

			}
		} catch (Exception ex) {
			// Any failure here is wrapped under the sync-in history status key.
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.error.syncIn.updateSyncInHistoryStatus", vargs,
					ex, bsession);

		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
				customConnection = null;
			} catch (Exception e) {
			}

		}

		// Closes the writer that is shared through SnapshotJobSetting, which ends logging for this
		// job.
		closeLog();

		logger.log(Level.INFO, "Exit jobId=" + jobId);

		return this.snapshotHistoryVO;
	}

	/**
	 * Writes the insert, update and delete counts from the shared history, treating null as 0, and
	 * the status as text. A status other than SYNC_JOB_ERROR, ABORTED or COMPLETED prints as an
	 * empty string.
	 */
	private void finalizeSetSummary(Long jobId) throws Exception {
		BjobHistory history = SnapshotJobSetting.getInstance()
				.getSnapshotHistoryVO(jobId);
		int numIns = 0;
		int numUps = 0;
		int numDel = 0;
		if (history.getNumInserts() != null)
			numIns = history.getNumInserts().intValue();
		if (history.getNumUpdates() != null)
			numUps = history.getNumUpdates().intValue();
		if (history.getNumDeletes() != null)
			numDel = history.getNumDeletes().intValue();

		// Reads the status already remapped by snapshotFinalizeMultiThread, and compares it with
		// the SYNC_JOB constants rather than the SNAPSHOT_JOB ones.
		int status = this.snapshotHistoryVO.getStatus().intValue();
		String statusStr = "";

		if (status == EPIMConstants.SYNC_JOB_ERROR.intValue()) {
			statusStr = "ERROR";
		} else if (status == EPIMConstants.SYNC_JOB_ABORTED.intValue()) {
			statusStr = "ABORTED";
		} else if (status == EPIMConstants.SYNC_JOB_COMPLETED.intValue()) {
			statusStr = "COMPLETED";
		}

		writeLog("SUMMARY INFO: Inserts: " + numIns
				+ "     Updates: " + numUps + "     Deletes: "
				+ numDel + "     Status: "
				+ statusStr);

		writeLog("\n" + Calendar.getInstance().getTime() + ": Done.");

		flushLog();
	}

	/**
	 * 
	 * Create log stream.
	 * 
	 * @param name
	 *            the log file name.
	 * @param append
	 *            append mode.
	 */
	protected PrintWriter createLogWriter(String name, boolean append)
			throws CatalogException {
		logger.log(Level.INFO, "Enter");
		PrintWriter writer = null;
		// A writer is created only when the history has a non-empty log file name; otherwise null
		// is returned. The name parameter is used as the full path.
		if (snapshotHistoryVO != null && snapshotHistoryVO.getLogfile() != null
				&& snapshotHistoryVO.getLogfile().length() > 0) {
			try {
				FileOutputStream out = new FileOutputStream(name, append);
				try {
					// The PrintWriter flushes on each println.
					writer = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env
							.getMessageByLocale(
									"catalog.error.unsupported.encoding", bsession), //NON-NLS
							encoding));
					// An unsupported configured encoding is logged, and the same stream is wrapped
					// with UTF-8 instead.
					writer = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(out, "UTF-8")), true); //NON-NLS
				}
			} catch (IOException ioe) {
				// Open failures are wrapped with the path as the message argument.
				String[] vargs = { name };
				throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
						"catalog.error.setLogFile", vargs, ioe, bsession);
			}
		}
		logger.log(Level.INFO, "Exit");
		return writer;
	}

	/**
	 * 
	 * Create log stream in the snapshot or sync-in log directory.
	 * 
	 * @param append
	 *            append mode.
	 * @param firstTimeSyncIn
	 *            use the sync-in output path instead of the snapshot log path.
	 */
	protected PrintWriter createLogWriter(boolean append,
			boolean firstTimeSyncIn) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		PrintWriter writer = null;
		if (snapshotHistoryVO != null && snapshotHistoryVO.getLogfile() != null
				&& snapshotHistoryVO.getLogfile().length() > 0) {
			// firstTimeSyncIn picks the sync-in output path; otherwise the snapshot log path is
			// used.
			String path = snapshotLogPath;
			if (firstTimeSyncIn) {
				path = syncInLogPath;
			}
			// The file is the history's log file name appended to the normalized directory string.
			String logFileFullPath = FileUtility.getValidPathString(path)
					+ snapshotHistoryVO.getLogfile();

			logger.log(Level.INFO, "LogFile path:" + logFileFullPath); //NON-NLS

			try {
				FileOutputStream out = new FileOutputStream(logFileFullPath,
						append);
				try {
					writer = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env
							.getMessageByLocale(
									"catalog.error.unsupported.encoding", bsession), //NON-NLS
							encoding));
					writer = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(out, "UTF-8")), true); //NON-NLS
				}
			} catch (IOException ioe) {
				String[] vargs = { logFileFullPath };
				throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
						"catalog.error.setLogFile", vargs, ioe, bsession);
			}
		}
		logger.log(Level.INFO, "Exit");
		return writer;
	}

	/**
	 * Returns "" when no repository is loaded yet, so log messages can be formatted before
	 * loading.
	 */
	public String getRepositoryName() {
		if (masterRepository != null) {
			return masterRepository.getMasterRepository().getName();
		} else {
			return "";
		}
	}

	/**
	 * Synchronized on the instance. A null writer drops the message silently.
	 */
	protected synchronized void writeLog(String msg) {
		if (logFileWriter != null) {
			logFileWriter.println(msg);
		}
	}

	protected synchronized void flushLog() {
		if (logFileWriter != null) {
			logFileWriter.flush();
		}
	}

	protected synchronized void closeLog() {
		if (logFileWriter != null) {
			logFileWriter.close();
		}
	}

	/**
	 * Returns false when there is no job id, and also when the facade call throws, because that
	 * exception is swallowed.
	 */
	protected boolean checkAbortStatus() {
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
		try {
			if (snapshotHistoryVO != null && snapshotHistoryVO.getBjob() != null
					&& snapshotHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(snapshotHistoryVO
						.getBjob().getJobId());
			}
			logger.log(Level.FINE, "check abort status=" + abort);
		} catch (Exception e) {
		}
		return abort;
	}

	/**
	 * Stores the history under the static historyLock and keeps the stored copy. Nothing is stored
	 * when the history or its id is null. The session parameter is not used.
	 */
	protected void updateSnapshotHistoryStatus(Session session)
			throws CatalogException {
		try {
			// called from several batch threads; serialize the history updates
			synchronized (historyLock) {
				if (snapshotHistoryVO != null
						&& snapshotHistoryVO.getJobHistoryId() != null) {
					snapshotHistoryVO = historyFacade.storeJobHistory(
							snapshotHistoryVO,
							bsession);
				}
			}
		} catch (CatalogException ex) {
			String[] vargs = {};
			throw new CatalogException(CATALOG_SNAPSHOT_COMPONENT,
					"catalog.snapshot.snapshot.snapshotHistoryStatus", vargs,
					ex, bsession);
		}
	}

	/**
	 * Empty hook called at the start of the job, batch and finalize methods; subclasses may
	 * override it.
	 */
	protected void initializeSnapshotSettings() {
	}

	/**
	 * Reads the column with getInt and returns its decimal text, or "" for SQL NULL; for example,
	 * 7 gives "7" and NULL gives "".
	 */
	private static String getLongFromResultSet(ResultSet rs, String colName) throws Exception {
        String retVal = "";
        int intVal = rs.getInt(colName);
        if (rs.wasNull()) {
            retVal = "";
        } 
        else {
            retVal = String.valueOf(intVal);
        }

        return retVal;
    }

	/**
	 * Loads attr_data for the given ids on its own connection, and appends one RecordMsgDetailObj
	 * per returned row to the caller's list. With msgIncludeDataInd, state and audit columns are
	 * added to each detail. Returns null for a null or empty id list.
	 */
	private static HashMap<Long, String> getBatchAttrDataWithTopicData(
			List<Long> itemIdList, ArrayList<RecordMsgDetailObj> recordMsgDetailObjList, boolean msgIncludeDataInd) throws Exception {

		if (itemIdList == null || itemIdList.size() == 0) {
			return null;
		}

		HashMap<Long, String> map = new HashMap();
		CustomDbConnection customConnection = null;
		try {

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String sqlStr = "";
			if (msgIncludeDataInd) {
				sqlStr = "select item_id, attr_data, RECORD_STATE, PRODUCTION_STATE, WORKFLOW_STATE, CREATION_DATETIME, CREATED_BY, LAST_UPDATE_DATETIME, LAST_UPDATE_BY, ATTR_LAST_UPDATE_DATETIME, ATTR_LAST_UPDATE_BY, GLOBAL_IND from b_master_repository_item"
					+ " where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
			} else {
				sqlStr = "select item_id, attr_data from b_master_repository_item"
					+ " where item_id in (" + StringUtils.convertListToString(itemIdList) + ")";
			}

			PreparedStatement st = conn.prepareStatement(sqlStr);

			ResultSet rs = st.executeQuery();

			String attrData = "";
			long itemId = 0;

			RecordMsgDetailObj recordMsgDetailObj = null;

			// Each row goes into the map first, so a failure while filling its message detail does
			// not drop the item from the snapshot.
			while (rs.next()) {
				itemId = rs.getLong(1);
				attrData = rs.getString(2);
				map.put(new Long(itemId), attrData);

				try {
					if (msgIncludeDataInd) {
			            // The detail is added to the list before its fields are set. If a setter
			            // throws, for example on a NULL timestamp, the partly filled detail stays
			            // in the list and the error is swallowed.
			            recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), attrData);
						recordMsgDetailObjList.add(recordMsgDetailObj);

						recordMsgDetailObj.setRecordState(getLongFromResultSet(rs, "RECORD_STATE"));
						recordMsgDetailObj.setProductionState(getLongFromResultSet(rs, "PRODUCTION_STATE"));
						recordMsgDetailObj.setWorkflowState(getLongFromResultSet(rs, "WORKFLOW_STATE"));
						recordMsgDetailObj.setGlobalInd(getLongFromResultSet(rs, "GLOBAL_IND"));
						recordMsgDetailObj.setCreatedBy(getLongFromResultSet(rs, "CREATED_BY"));
						recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(rs.getTimestamp("CREATION_DATETIME").getTime()));
						recordMsgDetailObj.setLastUpdateBy(getLongFromResultSet(rs, "LAST_UPDATE_BY"));
						recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("LAST_UPDATE_DATETIME").getTime()));
						recordMsgDetailObj.setAttrLastUpdateBy(getLongFromResultSet(rs, "ATTR_LAST_UPDATE_BY"));
						recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME").getTime()));

					}
					else {
			            // Without msgIncludeDataInd the detail carries only the item id and an
			            // empty data string.
			            recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
						recordMsgDetailObjList.add(recordMsgDetailObj);
					}
				} catch (Exception ee) {
				}

			}

			// Reached only on success. Errors are logged and rethrown, and the finally block
			// closes the connection either way.
			rs.close();
			rs = null;
			st.close();
			st = null;

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			throw e;
		} finally {
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
				customConnection = null;
			} catch (Exception e) {
			}
		}

		return map;

	}	
	/**
	 * Same id-to-attr_data load as above, without collecting message details. Returns null for a
	 * null or empty id list.
	 */
	private static HashMap<Long, String> getBatchAttrData(
			List<Long> itemIdList) throws Exception {

		if (itemIdList == null || itemIdList.size() == 0) {
			return null;
		}

		HashMap<Long, String> map = new HashMap();
		CustomDbConnection customConnection = null;
		try {

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			PreparedStatement st = conn
					.prepareStatement("select item_id, attr_data from b_master_repository_item"
							+ " where item_id in ("
							+ StringUtils.convertListToString(itemIdList) + ")");

			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				map.put(new Long(rs.getLong(1)), rs.getString(2));
			}
			rs.close();
			rs = null;
			st.close();
			st = null;

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			throw e;

		} finally

		{
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
				customConnection = null;
			} catch (Exception e) {
			}
		}

		return map;

	}

	/**
	 * Publishes the batch's item details as JSON topic messages, split into chunks of
	 * msgBatchSize. It first re-checks the same conditions the batch method tested: AMQP enabled,
	 * action 10, staging/production ind 2, and a matching repository name entry. The routing key
	 * is the item topic prefix, then the repository id, a dot and the action.
	 */
	private 
	void publishPromoteItemTopicMsg(int action,  BmasterRepository repo, int msgBatchSize, ArrayList<RecordMsgDetailObj> recordMsgDetailObjList, Bsession bsession) throws Exception {
        if (!EnvironmentManager.getInstance().isAmpqItemTopicMsgEnabled()) {
        	return;
        }

        if (action != 10) {
        	return;
        }

        // Only staging/production ind 2 repositories publish. A null ind returns early.
        if (repo.getStagingProductionInd() == null || repo.getStagingProductionInd().longValue() != 2L) {
        	return;
        }

    	if (recordMsgDetailObjList != null && recordMsgDetailObjList.size() > 0) {

	        String repoName = repo.getName();
	        // Continues only when the promote map has an "allrepositories" entry or an entry for
	        // this repository's name; otherwise it returns.
	        if ((EnvironmentManager.getInstance().getAmpqItemPromoteTopicMsgRepoNameMap().get("allrepositories") != null || 				
	        	EnvironmentManager.getInstance().getAmpqItemPromoteTopicMsgRepoNameMap().get(repoName) != null)) {
	        } else {
	        	return;
	        }

        logger.info("Before Trigger AMQP Item Topic Message for" + repoName);

        try {
            String routingKey;
            String jsonStrMsg = "";

        	
        	// Chunking is used only when there are more details than msgBatchSize.
        	if (recordMsgDetailObjList.size() > msgBatchSize) {
		    	int start = 0;
			    // end is the inclusive index of the last detail in the current chunk, clamped to
			    // the list. With 50 details and size 20, the chunks are 0-19, 20-39 and 40-49.
			    int end = msgBatchSize - 1;
			    int totalItems = recordMsgDetailObjList.size();
			    if (end > totalItems - 1) {
			    	end =  totalItems - 1;
			    }

		        // publish the items in chunks of msgBatchSize
		        while (start < totalItems) {
		        	// A chunk that fails to build or publish is skipped silently, and the loop
		        	// moves on to the next chunk.
		        	try {
				        routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + repo.getRepositoryId().toString() + "." + action;
				        RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));
				        
				        for (int i = start; i <= end; i++) {
				        	messageObj.getItemList().add(recordMsgDetailObjList.get(i));
				        }
				        
				        Gson gson = new Gson();
				        jsonStrMsg = gson.toJson(messageObj);
				        logger.info("Trigger -- publishItemTopicMessage" + "  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);
            
				        AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);        
		        	} catch (Exception ee) {
		        		
		        	}
		            // Advances to the next chunk and clamps end again. Once start reaches the
		            // detail count, the loop ends.
		            start = end + 1;  
		            end = end + msgBatchSize;
		            if (end > totalItems - 1) {
		            	end = totalItems - 1;
		            }		        		
		        }
        	}
        	else {
		        routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + repo.getRepositoryId().toString() + "." + action;
		        RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(), String.valueOf(action));
		        // Small lists go out as one message carrying the caller's list itself.
		        messageObj.setItemList(recordMsgDetailObjList);
		        Gson gson = new Gson();
		        jsonStrMsg = gson.toJson(messageObj);
		        logger.info("Trigger -- publishItemTopicMessage" + "  for" + repoName + " routingKey = " + routingKey + " message = " + jsonStrMsg);

		        AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
        		
        	}
			
            
    
        } catch (Exception amqpException) {
        	// Publishing errors are logged, not thrown, so the batch result does not depend on
        	// AMQP.
        	logger.severe(amqpException);
        }
    	}
	}

}
