package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.collection.internal.PersistentSet;

public class CatalogCloneEngine {

	/** Component name used for clone errors */
	protected static final String CATALOG_CLONE_COMPONENT = "catalog.clone";	

	/** Clone temporary table prefix */
	protected static final String CLONE_TEMP_TABLE_PREFIX = "CLONE_";
	protected static final String ORIGINAL_AUTO_GEN_COL_NAME = "ORIGINAL_AUTO_GEN_VALUE";
	protected static final String COPIED_AUTO_GEN_COL_NAME = "COPIED_AUTO_GEN_VALUE";

	protected String encoding = "UTF-8";
	protected Locale locale = Locale.US;
	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static String logPath = env.getConfig("clone.log.path");
	/**
	 * Rows requested per page from the data and link facades. It is parsed once when the class
	 * loads, so a non-numeric config value stops class initialization with a
	 * NumberFormatException.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
	protected static ImportConfigFacade icFacade = ImportConfigFacade.getInstance();
	protected static UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getInstance();

	/**
	 * Set by initializeJobSettings from the history's job. setJobStatus reloads the job by this id
	 * at the end of a successful run.
	 */
	private Long jobId;
	protected Bprofile profile;	
	protected boolean abortFlag = false;
	protected Bsession bsession;
	
	protected PrintWriter logFileWriter = null;

	/**
	 * History record of the running job. updateCloneHistoryStatus replaces it with the copy
	 * returned by the history facade, and checkAbortStatus reads its job id.
	 */
	protected BjobHistory cloneHistoryVO;
	protected BuserPreference bUserPreference = null;
	/**
	 * Definition of the root repository, loaded in initializeJobSettings. cloneJob reads it
	 * without a null check, so the job must name a master repository.
	 */
	protected MasterDetailObject masterDetailObject;

	/**
	 * Hibernate session factory, fetched from DataAccessManager in initializeJobSettings.
	 */
	private SessionFactory factory;

	/**
	 * The session supplies the user for every facade call and for localized log and error
	 * messages. No job state is set until cloneJob runs.
	 */
	public CatalogCloneEngine(Bsession bsession) {
		this.bsession = bsession;
	
	}

	//
	// So that it prints in the log whatever we have preserved from attributes of import configuration stuff
	//
	private void recordCloneOptions(PrintWriter logFileWriter, Bjob job, 
			ArrayList<BtextSearchConfig> tscList, BsavedSet savedSet, BimportConfig ic, Bsession bsession) throws Exception {
		// Output goes through writeLog, so nothing is written when the job has no log file; the
		// header lists the repository, optional saved set, search attributes and import-config
		// column mappings.
		String repName = job.getBmasterRepository().getName();
		logger.log(Level.INFO, "Enter ");
		writeLog("Begin Clone: ");
		writeLog("    Repository: "+repName);
		if (savedSet != null) {
			writeLog("    Saved Set: "+savedSet.getName());
		}
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);
		logger.log(Level.FINEST, "mro =" + mro.getMasterRepository().getName());
		if(tscList != null) {
			Iterator<BtextSearchConfig> tscIter = tscList.iterator();
			while(tscIter.hasNext()) {
				BtextSearchConfig tsc = tscIter.next();
				writeLog("    Search Attributes: ");
				Iterator iter = tsc.getBtextSearchConfigAttrs().iterator();
				while(iter.hasNext()) {
					BtextSearchConfigAttr tsca = (BtextSearchConfigAttr)iter.next();
					// A search attribute is either a format attribute or an item state column;
					// when it is neither, an empty name is logged.
					String name = "";
					if(tsca.getBformatAttr() != null){
						name = tsca.getBformatAttr().getName();
					}
					else if (tsca.getItemStateColumn() != null){
						name = EPIMUtility.getItemStateName(tsca.getItemStateColumn().intValue());
					}
					writeLog("        "+name);
				}
			}
		}
		if (ic != null) {
			writeLog("    ImportConfig template: "+ic.getName());
			// Details are logged by ordered position, 0 to size-1, through
			// getOrderedRepoImportConfig, so the root detail comes first whatever the set's
			// iteration order.
			int numRepos = ic.getBimportConfigDetails().size();
			for (int i = 0; i < numRepos; i++) {
				BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(ic, i);
				writeLog(icd.getBmasterRepository().getName() +" Mapped Columns: ");
				if (icd.getBimportConfigColumns() != null) {
					Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
					while (iter.hasNext()) {
						BimportConfigColumn column = iter.next();
						// Columns that map neither a format attribute nor a state column are
						// skipped without a log line.
						if (column.getBformatAttr() != null) {
							writeLog("        COLUMN NAME: "+column.getBformatAttr().getName()+" MAPPED TO: "+column.getDefaultValue());
						} else if (column.getItemStateColumnId() != null) {
							String stateColName = EPIMUtility.getItemStateName(column.getItemStateColumnId().intValue());
							writeLog("        COLUMN NAME: "+stateColName+" MAPPED TO: "+column.getDefaultValue());
						}
					}
				} // ends if - icd columns is not empty				
			} // ends for - traverse through repos in import config
		}
		writeLog("\n ");
		logger.log(Level.INFO, "Exit");
	}
	
	/**
	 * Drops one table per detail, naming it the same way cloneJob does (prefix plus detail id,
	 * e.g. "CLONE_7"). A null set does nothing, and an exception from one drop ends the loop and
	 * propagates.
	 */
	private static void deleteTempTables(String ttPrefix, Connection conn, Set<BimportConfigDetail> icdSet) throws Exception {
		if (icdSet != null) {
        	Iterator<BimportConfigDetail> iter  = icdSet.iterator();
			while (iter.hasNext()) {
				BimportConfigDetail icd = iter.next();
				String tableName = ttPrefix + icd.getImportConfigDetailId().intValue();
				DataAccessHelper.dropTable(tableName);
			}
		}
	}		

	/**
	 * Rebuilds the scratch table for one detail from empty. Any existing table of that name is
	 * dropped first, and a failed drop is ignored so the create still runs. The returned list
	 * holds only "ITEM_ID"; the two value columns are nullable text of up to 500 characters.
	 */
	private static ArrayList<String> createTempTable(String ttName, BimportConfigDetail icd, Connection conn) throws Exception {
		ArrayList<String> colList = new ArrayList<String>();
		PreparedStatement stmt = null;
		try {
			logger.log(Level.FINE, "Enter - BimportConfigDetail ID: " + icd.getImportConfigDetailId().intValue());
			// First try dropping the temp tables
			try {
				String ifExistsStr = "";				
				// Only PostgreSQL gets IF EXISTS; on other databases a missing table makes DROP
				// throw, and the empty catch below absorbs it.
				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}
				stmt = conn.prepareStatement("DROP TABLE " + ifExistsStr + ttName);
				stmt.execute();
				stmt.close();
			} catch (Exception noIgnore) {
				// do nothing here
			}
			// THIS_ID takes the database's identity clause, so the database fills it and
			// tempTableInsert leaves it out of the insert.
			String identityStr = DataAccessHelper.getTableIdentitySQL();
			String sql = "CREATE TABLE " + ttName +
				" (THIS_ID BIGINT " + identityStr + " NOT NULL, ";
			sql = sql + "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";
			sql = sql + ", " + ORIGINAL_AUTO_GEN_COL_NAME + " " + DataAccessHelper.convertColumnDataType("VARCHAR") + "(" + 500 + ") NULL";
			sql = sql + ", " + COPIED_AUTO_GEN_COL_NAME + " " + DataAccessHelper.convertColumnDataType("VARCHAR") + "(" + 500 + ") NULL";
			sql = sql + ", PRIMARY KEY (THIS_ID))";
			logger.log(Level.FINE, "\nSQL Statement: " + sql);
			colList.add("ITEM_ID");
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			// Committed at once, so the table exists before any rows are inserted for this detail.
			conn.commit();
			stmt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		logger.log(Level.FINE, "Exit");
		return colList;
	}

	private static void tempTableInsert(String ttName, Long itemId, 
		String origAutoGenValue, String copyAutoGenValue, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		try {
			logger.log(Level.FINE, "Enter - itemID: " + itemId.longValue());
			String sql = "INSERT INTO " + ttName + " (" +
				"ITEM_ID" + ", " +
				ORIGINAL_AUTO_GEN_COL_NAME + ", " +
				COPIED_AUTO_GEN_COL_NAME + 
				") values (?,?,?)";
			logger.log(Level.FINE, "\nSQL Statement: " + sql);
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, itemId.longValue());
			stmt.setString(2, origAutoGenValue);
			stmt.setString(3, copyAutoGenValue);
			stmt.execute();
			conn.commit();
			stmt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		logger.log(Level.FINE, "Exit");
		return;
	}

	/**
	 * Maps the repository id of each detail's first link relationship to a map from parent column
	 * to child column, both named "F_" plus the attribute id (parent 42, child 57 gives "F_42" to
	 * "F_57"). Every join condition that names both attributes is added, and a later one with the
	 * same parent column replaces an earlier one. A null configuration gives an empty map.
	 */
	private static HashMap<Long, HashMap<String, String>> establishRepoJoinColsMap(
			BimportConfig ic, Bsession bsession) throws Exception {
		HashMap<Long, HashMap<String, String>> repoJoinColsMap = new HashMap<Long, HashMap<String, String>>();
		if (ic != null) {
			Iterator<?> iter = ic.getBimportConfigDetails().iterator();
			while (iter.hasNext()) {
				BimportConfigDetail icd = (BimportConfigDetail)iter.next();
				if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
					Iterator<?> linkIter = icd.getBimportConfigLinks().iterator();
					BimportConfigLink icl = (BimportConfigLink)linkIter.next();
					if (icl != null) {
						BlinkRelationship lr = icl.getBlinkRelationship();
						HashMap<String, String> jcMap = new HashMap<String, String>(); // f_fmtAttrId, f_fmtAttrId for parent and child
						List<?> joinCondList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);
						if (joinCondList != null) {
							boolean found = false;
							Iterator<?> jcIter = joinCondList.iterator();
							while (jcIter.hasNext() && !found) {
								BlinkJoinCondition ljc = (BlinkJoinCondition)jcIter.next();
								BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
								BformatAttr childAttr = ljc.getBformatAttrByChildFormatAttrId(); 
								if (parentAttr != null && childAttr != null) {
									String parentFName = "F_"+parentAttr.getFormatAttrId().intValue();
									String childFName = "F_"+childAttr.getFormatAttrId().intValue();
									jcMap.put(parentFName, childFName);
								}
							}
						}
						repoJoinColsMap.put(lr.getBmasterRepository().getMasterRepositoryId(), jcMap);
					}
				}
			}			
		} // ic is not empty
		return repoJoinColsMap;
	}

	/**
	 * Precondition for cloneJob: the history, its job and the job id must all be present. The
	 * generic clone error is thrown before any connection is opened.
	 */
	private void checkForNullHistory(BjobHistory theBHisory) throws CatalogException {
		if (theBHisory == null || theBHisory.getBjob() == null || theBHisory.getBjob().getJobId() == null) {
	   		Object vargs[] = { };
	   		throw new CatalogException("catalog.clone", "catalog.error.clone", vargs, bsession);
		}
	}

	/**
	 * An indicator of 0 or less rejects the clone with the generic clone error; 1 or more passes.
	 */
	private static void checkForAutoGtinInd(int autoGtinInd, Bsession bsession) throws CatalogException {
		if (autoGtinInd < 1) {
	   		Object vargs[] = { };
	   		throw new CatalogException("catalog.clone", "catalog.error.clone", vargs, bsession);
		}
	}

	/**
	 * True only when the list exists and reports a positive total row count; the items on the
	 * current page are not checked.
	 */
	private static boolean setRepoListValid(CustomRepositoryItemList repoList) {
		boolean repoListValid = false;
		if (repoList != null &&
				repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {
			repoListValid = true;
		}
		return repoListValid;
	}

	/**
	 * Clones the root repository page by page and returns true when an abort was requested. The
	 * caller passes in rows 1 to PAGE_SIZE already fetched. With PAGE_SIZE 50 and 120 items,
	 * batches cover rows 1-50, 51-100 and 101-150, and the loop stops once startRow reaches 151,
	 * which is past 120.
	 */
	private boolean cloneDoRootRepo(CustomRepositoryItemList repoList, BimportConfigDetail icd,				
			HashMap<String, BimportConfigColumn> icColumnMap, HashMap<String, String> icFormulaNameMap,
			String tempTableName, ArrayList<String> tempTableColumnList, boolean allowEventHandler,
			ArrayList<BtextSearchConfig> tscList, BsavedSet savedSet, BaseCatalog baseCatalog,
			HashMap<String, String> numItemsClonedMap,
			Connection conn) throws Exception {
		// Process the root repository of the import configuration first
		long totalItems = repoList.getTotalRows().longValue();
		// The total logged here is the one cloneJob set on the history just before this call.
		logger.log(Level.INFO, "totalItems = " + cloneHistoryVO.getTotalItems());
		// Stores the total on the history record before the first batch, so progress can be read
		// while the job runs.
		updateCloneHistoryStatus();
		int batchId = 0;															
		// The first page (1 to PAGE_SIZE) was already fetched by the caller
		int endRow = PAGE_SIZE;
		int startRow = 1;
		boolean aborted = false;
		logger.log(Level.FINE, "Start loop through items from Root Repository");
		// The loop also ends when the facade returns a null list.
		while (aborted != true && repoList != null && startRow <= totalItems) {
			logger.log(Level.FINE, "loop startRow" + startRow);
			ArrayList<?> itemList  = repoList.getItems();
			if (itemList != null) {
				batchId++;
				logger.log(Level.FINE, "working on batchid=" + batchId);
				// Root items have no parent, so the parent copied value and join column are null
				// and every column goes through composeCloneValue. Batches here are numbered from
				// 1.
				cloneRepositoryItems(cloneHistoryVO.getBjob().getJobId(), new Long(batchId), itemList, masterDetailObject,
					icd, icColumnMap, icFormulaNameMap,
					tempTableName, tempTableColumnList, allowEventHandler,
					null, null, conn, bsession);
				numItemsClonedMap.put(icd.getBmasterRepository().getName(), ""+itemList.size());
			}
			// Abort is checked after each page is cloned, so a request takes effect only at a page
			// boundary. A failure to flag the export job setting is ignored, and the next page is
			// still fetched before the loop test ends the run.
			if (checkAbortStatus()) {
				try {
					ExportJobSetting.getInstance().abort(cloneHistoryVO.getBjob().getJobId());
				} catch (Exception ex) {
					// ignore
				}
				aborted = true;
			}
			// The window moves by one page, e.g. 1-50 becomes 51-100.
			startRow = endRow + 1;
			endRow += PAGE_SIZE;
			logger.log(Level.FINE, "Processed " + batchId + " batches with " + startRow +
				" items out of " + totalItems +	" items");
			logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);
			repoList = repositoryDataFacade.getItemIdList(masterDetailObject,
					baseCatalog, savedSet, null, tscList, null, true, startRow, endRow, bsession);
			logger.log(Level.FINE, "Loop to startRow = " + startRow);
		} // ends while - get data from root repository
		return aborted;
	}

	/**
	 * Must run before any cloning, because the paging and cloning methods read the fields set
	 * here. The history's log file name is resolved under the export log directory and opened for
	 * appending. The running status is set in memory only and is stored by the first
	 * updateCloneHistoryStatus call. Without a master repository on the job, masterDetailObject
	 * and profile keep their earlier values.
	 */
	private void initializeJobSettings(BjobHistory theBHisory) throws Exception  {
		logger.log(Level.FINE, "Initialize clone job settings");
		this.jobId = theBHisory.getBjob().getJobId();
		factory = DataAccessManager.getFactory();
		logFileWriter = createLogWriter(theBHisory.getLogfile(), bsession);
		cloneHistoryVO = theBHisory;
		cloneHistoryVO.setStatus(EPIMConstants.CLONE_JOB_RUNNING);
		if (theBHisory.getBjob().getBmasterRepository() != null) {
			masterDetailObject
				= repositoryFacade.getMasterDetail(
					cloneHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(),
					bsession);
		}
		if (masterDetailObject != null) {
			profile = masterDetailObject.getMasterRepository().getBprofile();
		}
	}

	/**
	 * Runs one clone job. It returns true after the root and all linked details are copied. It
	 * returns false when an abort is seen or the root selection is empty. Any failure marks the
	 * history as errored, writes the processed count, closes the log and rethrows as a clone
	 * CatalogException. The allowEventHandler argument is replaced by the setting derived from the
	 * repository's event-handler profile. Scratch tables for every detail of ic are dropped in the
	 * finally block whatever the outcome.
	 */
	public boolean cloneJob(BjobHistory theBHisory, ArrayList<BtextSearchConfig> tscList,
			BsavedSet savedSet, BimportConfig ic, boolean allowEventHandler)
					throws CatalogException {
		logger.log(Level.INFO, "Enter");
		int endRow = 10000; 
		int startRow = 1;
		boolean result = true;
		boolean includeAllDynamicAttr = true;
		BuserPreference childUserPreference = null;
		// Repository name to number of items copied, kept as text and written to the log by
		// writeCloneCounts after the commit.
		HashMap<String, String> numItemsClonedMap = new HashMap<String, String>();
		checkForNullHistory(theBHisory);
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;
		Connection conn = null;
		try {			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			initializeJobSettings(theBHisory);
			int autoGtinInd = masterDetailObject.getMasterRepository().getAutoGtinInd().intValue();
			// Replaces the caller's value, so the repository's event-handler profile decides
			// whether store events fire for copies.
			allowEventHandler = env.isAllowEventHandlerForRepo(masterDetailObject.getEventHandlerProfile());
			logger.info("The value of allowEventHandler in cloneJob() is - "+allowEventHandler);
			// Checked after the job settings are loaded, so a rejection passes through the catch
			// that marks the history as errored and closes the log.
			checkForAutoGtinInd(autoGtinInd, bsession);
			recordCloneOptions(logFileWriter, theBHisory.getBjob(), tscList, savedSet, ic, bsession);
			String repoName = masterDetailObject.getMasterRepository().getName();
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime(), repoName));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime(), repoName));
			// The catalog implementation is chosen by the profile's format type code and shapes
			// the item-id query below.
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
			//
			// Perform this check to ensure that we don't start processing if we have been requested to abort
			//
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				cloneHistoryVO.setStatus(EPIMConstants.CLONE_JOB_ABORT_ATTEMPT);
				updateCloneHistoryStatus();
				return false;
			} 
			establishRepoJoinColsMap(ic, bsession);
			startRow = 1;
			// Fetches only the first page here; cloneDoRootRepo clones it and then fetches the
			// following pages itself.
			endRow = PAGE_SIZE;
			CustomRepositoryItemList repoList = repositoryDataFacade.getItemIdList(masterDetailObject,
				baseCatalog, savedSet, null, tscList, null, true, startRow, endRow, bsession);
			//
			// Perform this check to ensure that we don't start processing items from the current repository
			//
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				cloneHistoryVO.setStatus(EPIMConstants.CLONE_JOB_ABORT_ATTEMPT);
				updateCloneHistoryStatus();
				return false;
			} 
			// Passed by value to each linked detail, so batch numbers for every linked repository
			// start counting from here (first batch 1).
			int batchId = 0;															
			boolean repoListValid = setRepoListValid(repoList);
			if (repoListValid) {
				// Process the root repository in the import configuration first
				BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(ic, 0);
				HashMap<String, BimportConfigColumn> icColumnMap
					= composeImportConfigColumnMap(icd);
				// Placeholder names used in this detail's default values are resolved against the
				// root repository's profile.
				HashMap<String, String> icFormulaNameMap
					= composeFormulaNameMap(icColumnMap,
						icd.getBmasterRepository().getBprofile().getProfileId(), conn);
				String tempTableName = CLONE_TEMP_TABLE_PREFIX + icd.getImportConfigDetailId().intValue();
				ArrayList<String> tempTableColumnList
					= createTempTable(tempTableName, icd, conn);
				// Set before cloneDoRootRepo, which stores it on the history record at its start.
				cloneHistoryVO.setTotalItems(repoList.getTotalRows());
				boolean aborted = cloneDoRootRepo(repoList, icd, icColumnMap, icFormulaNameMap,
						tempTableName, tempTableColumnList, allowEventHandler, tscList,
						savedSet, baseCatalog, numItemsClonedMap, conn);
				// The abort status was set in memory by checkAbortStatus and is stored here. The
				// finally block still drops the scratch tables.
				if (aborted) {
					updateCloneHistoryStatus();
					return false;
				}
				// Now process subsequent attached records in the import config
				boolean getPrevious = false;
				// Later details are walked in configured order. A parent's scratch table must be
				// filled before its child is processed, because the child finds its parent items
				// only through that table.
				BimportConfigDetail nextIcd = icFacade.getNextOrderedRepoImportConfig(ic,
					icd.getImportConfigDetailId(), getPrevious);
				while (nextIcd != null) {
					// Get the parent import configuration detail
					BimportConfigDetail prevIcd = icFacade.getPreviousImportConfigDetail(ic, nextIcd);
					MasterDetailObject prevMdo = repositoryFacade.getMasterDetail(
							prevIcd.getBmasterRepository().getMasterRepositoryId(), bsession);
					// The child gets its own scratch table so that details linked beneath it can
					// find the copies made here.
					tempTableName = CLONE_TEMP_TABLE_PREFIX + nextIcd.getImportConfigDetailId().intValue();
					tempTableColumnList = createTempTable(tempTableName, nextIcd, conn);
					BlinkRelationship thisLr = getParentLinkRelationship(nextIcd);
					MasterDetailObject thisMdo = repositoryFacade.getMasterDetail(
							nextIcd.getBmasterRepository().getMasterRepositoryId(), bsession);
					HashMap<String, BimportConfigColumn> thisIcColumnMap
						= composeImportConfigColumnMap(nextIcd);
					HashMap<String, String> thisIcFormulaNameMap
						= composeFormulaNameMap(thisIcColumnMap,
							thisMdo.getBProfile().getProfileId(), conn);

					// Sequence column of the link relationship's repository, e.g. "F_12". When
					// that repository has none, childJoinColName stays "" and no column is treated
					// as the join column.
					String parentAutoGenColName = getAutoGenColName(thisLr.getBmasterRepository().getMasterRepositoryId(), bsession);
					String childJoinColName = "";
					// Uses the relationship's own join-condition set, or a freshly loaded one when
					// that set was never initialized.
					Set<?> linkJoinConditionSet = setLinkJoinConditions(thisLr);
					if (parentAutoGenColName != null) {
						childJoinColName = setChildJoinColName(linkJoinConditionSet, parentAutoGenColName);
					}

					//
					// Look at table in database that has a list of autogen column values and lookup the item
					//
					cloneDoLinkedRepo(prevIcd, conn, prevMdo, thisMdo, nextIcd, thisLr,
							thisIcColumnMap, thisIcFormulaNameMap, tempTableName, tempTableColumnList,
							allowEventHandler, childJoinColName, childUserPreference, 
							includeAllDynamicAttr, batchId, numItemsClonedMap);
					nextIcd = icFacade.getNextOrderedRepoImportConfig(ic, nextIcd.getImportConfigDetailId(), getPrevious);
				} // ends while
				logger.log(Level.FINE, "Loop end at startRow = " + startRow);
				logger.log(Level.FINE, "flush log");
				flushLog();
			} else {
				// Empty root selection: status completed, the success and processed-count messages
				// written, history stored, result false. Execution still continues into the
				// completion steps below.
				cloneHistoryVO.setStatus(EPIMConstants.CLONE_JOB_COMPLETED);
		  		writeLog(env.getMessageByLocale("catalog.clone.success", bsession));
		  		writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.clone.processed", bsession), 
					String.valueOf(cloneHistoryVO.getProcessingCount()), String.valueOf(cloneHistoryVO.getTotalItems()))); 
		  		// Update history status
				updateCloneHistoryStatus();
				result = false;
			}		
			// If we get here, we are successful in the clone job
			cleanUpSavedSet(savedSet);
			// The final status is saved through the Hibernate session and committed on the JDBC
			// connection before counts and end messages are written.
			cloneHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
			session.saveOrUpdate(cloneHistoryVO);
			conn.commit();
			writeCloneCounts(numItemsClonedMap);
			// Detaches the job attached through the history, so the instance reloaded by
			// setJobStatus is the only one with that id in the session when it is saved.
			session.evict(theBHisory.getBjob());
			session.flush();
			setJobStatus(session);
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime(), repoName));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime(), repoName));
			logger.log(Level.FINE, "flush log");
			flushLog();
			logger.log(Level.FINE, "close log");
			closeLog();		
				
		} catch (CatalogException ex) {
			cloneHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
			updateCloneHistoryStatus();
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.clone.failed", bsession), ex);
			result = false;
			writeLog(env.getMessageByLocale("catalog.clone.failed", bsession)+"  EXCEPTION: "+formatErrorMessage(ex));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.clone.processed", bsession),
					String.valueOf(cloneHistoryVO.getProcessingCount()),
					String.valueOf(cloneHistoryVO.getTotalItems())));
			closeLog();
	   		Object vargs[] = { };
	   		throw new CatalogException("catalog.clone", "catalog.error.clone", vargs, ex, bsession);		
		} catch (Exception ex) {
			ex.printStackTrace();
			cloneHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
			updateCloneHistoryStatus();
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.clone.failed", bsession), ex);
			result = false;
			writeLog(env.getMessageByLocale("catalog.clone.failed", bsession)+"  EXCEPTION: "+formatErrorMessage(ex));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.clone.processed", bsession),
					String.valueOf(cloneHistoryVO.getProcessingCount()),
					String.valueOf(cloneHistoryVO.getTotalItems())));
			closeLog();
	   		Object vargs[] = { };
	   		throw new CatalogException("catalog.clone", "catalog.error.clone", vargs, ex, bsession);
		} finally {
			// Runs on success, abort and failure alike. Errors while dropping tables or closing
			// the connection are ignored so they cannot hide the real result, and the connection
			// is closed only when it was opened locally.
			try {
				if (conn != null) {
					deleteTempTables(CLONE_TEMP_TABLE_PREFIX, conn, ic.getBimportConfigDetails());
				}
			} catch (Exception e) {
				// one time never mind
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// one time never mind
			}
		}
		logger.log(Level.INFO, "Exit");
		return result;		
	}

	/**
	 * Only sets marked temporary (indicator 1) are deleted; a null set or any other indicator
	 * leaves the set alone.
	 */
	private void cleanUpSavedSet(BsavedSet savedSet) throws Exception {
		if (savedSet != null) {
			if (savedSet.getTemporaryInd() != null &&
				savedSet.getTemporaryInd().intValue() == 1) {
				SavedSetFacade.getNewInstance().deleteSavedSet(savedSet, bsession);
			}
		}
	}

	/**
	 * Reloads the job by jobId. If its status is set and not done, it is marked done, its batch
	 * indicator is cleared to 0 and its next execution time is removed, all saved in a transaction
	 * of its own. A null status leaves the job unchanged.
	 */
	private void setJobStatus(Session session) throws Exception {
		Bjob job = jobsFacade.getJob(jobId, bsession);
		if (job.getStatus() != null && job.getStatus().intValue() != EPIMConstants.JOB_STATUS_DONE) {
			// Need to set it to 1
			job.setStatus(new Long(EPIMConstants.JOB_STATUS_DONE));
			// Need to clear batchInd and nextExecutionTime
			job.setBatchInd(new Long(0));
			job.setNextExecutionTime(null);
			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(job);
			trx.commit();
		}
	}

	/**
	 * For each row of the parent's scratch table, reloads the parent source item, pages through
	 * its linked children under thisLr and clones each page into thisMdo. The child join column of
	 * every copy gets the parent's copied value, so the copies hang under the new parent. Paging
	 * stops at the first page with no items: with PAGE_SIZE 50 and 70 children, pages return 50,
	 * 20 and then nothing. The count recorded for the repository sums all parents.
	 */
	private void cloneDoLinkedRepo(BimportConfigDetail prevIcd, Connection conn,
			MasterDetailObject prevMdo, MasterDetailObject thisMdo, BimportConfigDetail nextIcd,
			BlinkRelationship thisLr, HashMap<String, BimportConfigColumn> thisIcColumnMap,
			HashMap<String, String> thisIcFormulaNameMap, String tempTableName,
			ArrayList<String> tempTableColumnList, boolean allowEventHandler,
			String childJoinColName, BuserPreference childUserPreference,
			boolean includeAllDynamicAttr, int batchId, HashMap<String, String> numItemsClonedMap) throws Exception {
		boolean getTotalInd = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean doTextMarkUp = false;
		SortCriteria singleSort = null;
		SearchCriteria singleFilter = null;
		BtextSearchConfig textSearchConfig = null;
		try {
			int numItems = 0;
			// Reads the parent detail's table, while cloneRepositoryItems writes to this detail's
			// table, so the open result set and the inserts touch different tables.
			String sql = "SELECT ITEM_ID, "+COPIED_AUTO_GEN_COL_NAME+" from "+CLONE_TEMP_TABLE_PREFIX+prevIcd.getImportConfigDetailId().intValue();
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			while (rs.next()) {
				long itemId = rs.getLong(1);
				String copiedAutoGenValue = rs.getString(2);
				CustomRepositoryItem thisCri = repositoryDataFacade.getItem(
						new Long(itemId), prevMdo, bsession);
				boolean done = false;
				int startRow = 1;
				int endRow = PAGE_SIZE;
				// No total is requested (getTotalInd false), so the loop relies on an empty page
				// to stop.
				while (!done) {
					CustomRepositoryItemList criList
						= repositoryLinkFacade.getLinkedChildItemList(thisCri, thisLr, childUserPreference,
							includeAllDynamicAttr, textSearchConfig, doTextMarkUp, singleFilter, singleSort, getTotalInd,
							startRow, endRow, bsession);
					ArrayList<?> itemList = criList.getItems();
					if (itemList != null && itemList.size() > 0) {
						batchId++;
						numItems = numItems + itemList.size();
						logger.log(Level.FINE, "working on batchid=" + batchId);
						cloneRepositoryItems(cloneHistoryVO.getBjob().getJobId(), new Long(batchId),
								itemList, thisMdo, nextIcd, thisIcColumnMap, thisIcFormulaNameMap,
								tempTableName, tempTableColumnList, allowEventHandler, copiedAutoGenValue,
								childJoinColName, conn, bsession);
						startRow = endRow + 1;
						endRow = endRow + PAGE_SIZE;
					} else {
						done = true;
					}
				} // ends while - for each record in child table
			} // ends while - for each id from itemId to copied auto gen id cross reference table
			rs.close();
			st.close();
			numItemsClonedMap.put(nextIcd.getBmasterRepository().getName(), ""+numItems);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				// do nothing
			}
			try {
				if (st != null) st.close();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Finds the join condition whose parent attribute id equals the column name after its
	 * two-character "F_" prefix, and returns the child column. For "F_12" and a condition with
	 * parent 12 and child 34, the result is "F_34". Search stops at the first match, and "" is
	 * returned when none matches.
	 */
	private static String setChildJoinColName(Set<?> linkJoinConditionSet, String parentAutoGenColName) {
		String childJoinColName = "";
		Iterator<?> joinIter = linkJoinConditionSet.iterator();
		boolean found = false;
		while (joinIter.hasNext() && !found) {
			BlinkJoinCondition ljc = (BlinkJoinCondition)joinIter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			if (parentAttr != null) {
				String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
				if (parentFmtAttrId.equals(parentAutoGenColName.substring(2))) {
					found = true;
					childJoinColName = "F_"+ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
				}
			}
		}
		return childJoinColName;
	}

	/**
	 * Iterates a Hibernate collection only when it is loaded. Otherwise the conditions are queried
	 * again and copied into a plain HashSet that the caller can iterate.
	 */
	private Set<BlinkJoinCondition> setLinkJoinConditions(BlinkRelationship thisLr) throws Exception {
		Set<BlinkJoinCondition> linkJoinConditionSet = thisLr.getBlinkJoinConditions();
		if (!isSetInitialized(linkJoinConditionSet)) {
			List<BlinkJoinCondition> jcList = repositoryLinkFacade.getLinkJoinConditionList(thisLr.getLinkRelationshipId(), false, bsession);
			linkJoinConditionSet = new HashSet<BlinkJoinCondition>();
			linkJoinConditionSet.addAll(jcList);
		}
		return linkJoinConditionSet;
	}

	/**
	 * Returns "F_" plus the id of the repository's sequence attribute, taken from the per-user
	 * cached repository object. It returns null when repoId is null or the repository has no
	 * sequence attribute.
	 */
	private static String getAutoGenColName(Long repoId, Bsession bsession) throws Exception {
		String colName = null;
		logger.log(Level.INFO, "Enter - repoId "+ repoId);
		if (repoId != null) {
			MasterRepositoryObject mro =
					DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), repoId, bsession);
			BformatAttr autoGenBfa = mro.getSequenceFmtAttr();
			if (autoGenBfa != null) {
				colName = "F_" + autoGenBfa.getFormatAttrId().longValue();
			}
		} // ends if - repoId not null
		logger.log(Level.INFO, "Exit - repoId "+ repoId);
		return colName;
	}

	/**
	 * When a detail has several links, the one iterated last is returned; with none, or a null
	 * detail, the result is null.
	 */
	private static BlinkRelationship getParentLinkRelationship(BimportConfigDetail icd) throws Exception {
		BlinkRelationship returnVal = null;
		if (icd != null) {
			logger.log(Level.INFO, "Enter - importConfigDetailId "+icd.getImportConfigDetailId());
			if (icd.getBimportConfigLinks() != null
					&& icd.getBimportConfigLinks().size() > 0) {
				Iterator<?> iter = icd.getBimportConfigLinks().iterator();
				while (iter.hasNext()) {
					BimportConfigLink icl = (BimportConfigLink)iter.next();
					returnVal = icl.getBlinkRelationship();	
				}
			}
			logger.log(Level.INFO, "Exit - importConfigDetailId "+icd.getImportConfigDetailId());
		}
		return returnVal;
	}

	/**
	 * Resolves every named placeholder in the mapped default values to an "F_" column of the given
	 * profile. For the template "{Color}-{F_9}", "Color" is looked up by name: if it has id 55 the
	 * map gets "Color" → "F_55", and if it is absent the map gets "Color" → "". "F_9" is already a
	 * column and is skipped. The exact template "{today}" is ignored. An unclosed brace makes
	 * substring throw, which is logged and rethrown.
	 */
	private static HashMap<String, String> composeFormulaNameMap(HashMap<String, BimportConfigColumn> icColumnMap,
			Long profileId, Connection conn) throws Exception {
		HashMap<String, String> icFormulaNameMap = new HashMap<String, String>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The profile id is joined into the SQL text as a number, and the placeholder name is
			// bound as a parameter after trimming.
			String sql = "select format_attr_id from b_format_attr where profile_id = "+profileId.intValue()+" and name = ?";
			st = conn.prepareStatement(sql);
			if (icColumnMap != null && icColumnMap.size() > 0) {
				Iterator<String> iter = icColumnMap.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					BimportConfigColumn icc = icColumnMap.get(key);
					String defaultValue = icc.getDefaultValue();
					if (defaultValue != null && defaultValue.length() > 0) {
						int bracketIndex = defaultValue.indexOf("{");
						if (!defaultValue.equalsIgnoreCase("{today}")
								&& bracketIndex >= 0) {
							boolean done = false;
							while (!done) {
								int bracketEndIndex
								= defaultValue.indexOf("}", ((bracketIndex+1)));
								String formulaName
									= defaultValue.substring(bracketIndex+1, bracketEndIndex);
								if (formulaName != null && !formulaName.startsWith("F_")) {
									st.setString(1, formulaName.trim());
									rs = st.executeQuery();
									String fName = "";
									if (rs.next()) {
										int fId = rs.getInt(1);
										fName = "F_" + fId;
									}
									rs.close();
									// The key keeps the untrimmed name, matching the text
									// composeCloneValue extracts from the same template.
									icFormulaNameMap.put(formulaName, fName);
								}
								// The next search starts from the closing brace, so each
								// placeholder is handled once.
								bracketIndex = defaultValue.indexOf("{", bracketEndIndex);
								if (bracketIndex < 0) {
									done = true;
								}
							} // done parsing all formulas in where statement
						} // ends 1 - where condition has no complex formula (just a single column name
							// with optional placeholders embedded)
					} // ends 2 - default value has entries
				} // ends 3 - iterate through the list of columns in the import configuration		
			} // ends 4 - list of import config columns
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception: "+e.getMessage());
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				// do nothing
			}
			try {
				if (st != null) st.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		return(icFormulaNameMap);
	}

	/**
	 * Keys columns by "F_" plus the format attribute id or by item state name, the same names used
	 * in item maps. Columns with neither share the key "NONE", so only the last such column
	 * remains. A null detail or column set gives an empty map.
	 */
	private static HashMap<String, BimportConfigColumn>
	composeImportConfigColumnMap(BimportConfigDetail icd) throws Exception {
		HashMap<String, BimportConfigColumn> icColumnMap
			= new HashMap<String, BimportConfigColumn>();
		logger.log(Level.INFO, "Enter");
		if (icd != null && icd.getBimportConfigColumns() != null) {
			Iterator<?> iter = icd.getBimportConfigColumns().iterator();
			while (iter.hasNext()) {
				String key = "NONE";
				BimportConfigColumn col = (BimportConfigColumn)iter.next();
				if(col.getBformatAttr() != null){
					key = "F_" + col.getBformatAttr().getFormatAttrId().intValue(); 
				}
				else if (col.getItemStateColumnId() != null){
					key = EPIMUtility.getItemStateName(col.getItemStateColumnId().intValue());
				}
				icColumnMap.put(key, col);
			} // ends while - loop through import config cols for single import config detail
		} // ends if - import config has an entry for this repo
		logger.log(Level.INFO, "Exit");
		return icColumnMap;
	}

	/**
	 * List entries may be item ids, which are loaded through the data facade, or already loaded
	 * items. Any other type fails with a ClassCastException.
	 */
	private CustomRepositoryItem cloneGetOriginalItem(Object obj, MasterRepositoryObject mdo) throws Exception {
		CustomRepositoryItem originalItem = null;
		if (obj instanceof Long) {
			Long itemId = (Long)obj;
			originalItem = repositoryDataFacade.getItem(itemId, mdo, bsession);
		} else {
			originalItem = (CustomRepositoryItem)obj;
		}
		return originalItem;
	}

	/**
	 * A detail that leaves the behaviour unset is treated as 1, cloning every column and applying
	 * mapped overrides.
	 */
	private static int cloneGetBehaviorInd(BimportConfigDetail icd) {
		int cloneBehaviorInd = 1; // default
		if (icd.getCloneBehaviorInd() != null) {
			cloneBehaviorInd = icd.getCloneBehaviorInd().intValue();
		}
		return cloneBehaviorInd;
	}

	/**
	 * Null when the item map has no entry for the column.
	 */
	private static String cloneGetOriginalAutoGenValue(CustomRepositoryItem originalItem,
			String colName) {
		String originalAutoGenValue = null;
		CustomFormatAttrValue cfav
		= originalItem.getItemMap().get(colName); 
		if (cfav != null) {
			originalAutoGenValue = cfav.getValue();
		}
		return originalAutoGenValue;
	}

	/**
	 * For linked children the join column, compared without regard to case, takes the new parent's
	 * copied value instead of any template. For root items childJoinColName is null, so every
	 * column goes through composeCloneValue.
	 */
	private static String cloneGetCopyValue(String childJoinColName,
			String colName, String parentCopiedAutoGenValue,
			HashMap<String, BimportConfigColumn> icColumnMap,
			HashMap<String, String> icFormulaNameMap, 
			CustomRepositoryItem originalItem, int cloneBehaviorInd) throws Exception {
		String copyVal = null;
		if (childJoinColName != null && colName.equalsIgnoreCase(childJoinColName)) {
			copyVal = parentCopiedAutoGenValue;
		} else {
			copyVal = composeCloneValue(icColumnMap, icFormulaNameMap,
				originalItem.getItemMap(), colName, cloneBehaviorInd);    			
		}
		return copyVal;
	}

	/**
	 * For each entry, builds a new item with the same columns as the source item. The sequence
	 * column is left null on the copy, while every other column gets its value from
	 * cloneGetCopyValue. The copy is then given fixed starting states and stored. The sequence
	 * value of the stored copy is recorded with the source item's id and value in the detail's
	 * scratch table.
	 */
	private void cloneRepositoryItems(Long jobId, Long batchId, ArrayList<?> itemList, MasterDetailObject mdo,
		BimportConfigDetail icd, HashMap<String, BimportConfigColumn> icColumnMap, HashMap<String, String> icFormulaNameMap,
		String tempTableName, ArrayList<String> tempTableColumnNameList, boolean allowEventHandler,
		String parentCopiedAutoGenValue, String childJoinColName, Connection conn, Bsession bsession) throws Exception {
				
		// Message id, transaction id and state-update message come from configuration and are the
		// same for every copy.
		String msgId = env.getConfig("dsn.syncData.defaultMsgId");
		String transId = env.getConfig("dsn.syncData.defaultTransId");
		String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");
		String originalAutoGenValue = null;
		String copiedAutoGenValue = null;
		String mediaZipFileName = null;
		ArrayList<BitemSecurity> itemSecurityList = new ArrayList<BitemSecurity>();
		CustomRepositoryItem copiedItem = null;
		boolean needToRetrieveItemSecurityList = false;
		try {
			logger.log(Level.INFO, "Enter");
			if (itemList != null && itemList.size() > 0) {
				int cloneBehaviorInd = cloneGetBehaviorInd(icd);				
				Iterator<?> iter = itemList.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					Long itemId = null;
					CustomRepositoryItem originalItem = cloneGetOriginalItem(obj, mdo);
					if (originalItem != null) {
						itemId = originalItem.getItemId();
						// Now set up for new copied item
						copiedItem = new CustomRepositoryItem();
						copiedItem.setMasterDetailObject(mdo);
						// Cleared so the copy carries no id from the source item.
						copiedItem.setItemId(null);
						HashMap<String, CustomFormatAttrValue> copyItemMap
							= new HashMap<String, CustomFormatAttrValue>();
						String parentAutoGenColName = "";
						Iterator<?> itemIter = originalItem.getItemMap().keySet().iterator();
						while (itemIter.hasNext()) {
							String colName = (String)itemIter.next();
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
							BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
							String copyVal = null;
							// The sequence column of each item identifies it to linked children.
							// Its source value is kept for the scratch table, and the copy's value
							// is left null here.
							if (EPIMUtility.isSeqGenFormatAttr(fa)) {
								// This is the auto gen column that should be used for splitting out linked child records
								parentAutoGenColName = colName;
								originalAutoGenValue = cloneGetOriginalAutoGenValue(originalItem, colName);
							} else {
								copyVal = cloneGetCopyValue(childJoinColName, colName, parentCopiedAutoGenValue, icColumnMap,
										icFormulaNameMap, originalItem, cloneBehaviorInd);
							}
							// Every source column appears on the copy, even with a null value,
							// e.g. an unmapped column under behaviour 0.
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, copyVal);
							copyItemMap.put(colName, newCfav);
						} // ends while - traverse attributes in original item 
						copiedItem.setItemMap(copyItemMap);
						copiedItem.setIsMasterRepItem(true);
						copiedItem.setHasErrorInd(new Long(0));
						copiedItem.setIsDuplicate(new Long(0));
						copiedItem.setRecordState(new Long(1));
						copiedItem.setMessageId(msgId);
						copiedItem.setProductionState(new Long(0));
						copiedItem.setRepositoryId(originalItem.getRepositoryId());
						copiedItem.setStateUpdateMsg(stateUpdateMsg);
						copiedItem.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
						copiedItem.setWorkflowState(new Long(0));
						copiedItem.setSyncAction(new Long(0));
						copiedItem.setTransactionId(transId);
						long start = System.currentTimeMillis();
						// The stored item returned by the facade replaces copiedItem, and its map
						// is then read for the sequence column's value.
						copiedItem = repositoryItemFacade.storeItem(
								copiedItem, false, allowEventHandler, mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession, false);
						logger.log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));
						// pick up the parent auto generated value and associate it with original and copied ID's
						CustomFormatAttrValue parentCfav
							= copiedItem.getItemMap().get(parentAutoGenColName);
						// When no sequence column was found, parentAutoGenColName is "", and the
						// copied value is whatever the map holds under that key, normally null.
						copiedAutoGenValue = (parentCfav != null) ? parentCfav.getValue() : null;
						tempTableInsert(tempTableName, itemId, originalAutoGenValue,
							copiedAutoGenValue, conn);
					}
				} // ends while - traverse items for a given import configuration detail
			}
		} catch (Exception e) {
			throw e;
		}
		logger.log(Level.INFO, "Exit");
	}

	/**
	 * Behaviour 1 copies an unmapped column's source value and expands a mapped column's template.
	 * Behaviour 0 expands mapped columns and leaves every unmapped column null. Any other
	 * indicator gives null for every column.
	 */
	private static String composeCloneValue(HashMap<String, BimportConfigColumn> icColumnMap,
			HashMap<String,String> icFormulaNameMap, HashMap<?,?> originalItemMap, String colName,
			int cloneBehaviorInd) throws Exception {
		String copyVal = null;
		logger.log(Level.INFO, "Enter");
		BimportConfigColumn icc = icColumnMap.get(colName);
		if (cloneBehaviorInd == 1) { // CLONE EVERYTHING AND OVERRIDE MAPPED COLUMNS
			copyVal = "";
			if (icc == null) {
				copyVal = ((CustomFormatAttrValue)originalItemMap.get(colName)).getValue();
			} else {
				copyVal = composeCloneValue(originalItemMap, icFormulaNameMap, icc.getDefaultValue());
			}
		} else if (cloneBehaviorInd == 0) { // START FROM SCRATCH AND CLONE ONLY THOSE COLUMNS MAPPED
			if (icc != null) {
				copyVal = composeCloneValue(originalItemMap, icFormulaNameMap, icc.getDefaultValue());
			} // column is mapped - use it first
		} // clone partial check
		logger.log(Level.INFO, "Exit");
		return copyVal;
	}

	/**
	 * Expands a default-value template against the source item's values. Text without a brace is
	 * used as given, "{today}" (in any case) becomes the current date in input format, and null or
	 * empty gives "". Otherwise literal text is joined with the values of braced columns, and
	 * names without "F_" are resolved through the formula map. For "ABC-{F_5}" with F_5 = "77",
	 * the text before the brace, "ABC-", is kept; the name F_5 is read between the braces; its
	 * value is appended; and because the brace closes the string, the result is "ABC-77".
	 */
	private static String composeCloneValue(HashMap<?,?> originalItemMap, HashMap<String, String> icFormulaNameMap,
			String cloneDetailStr) throws Exception {
		String retValue = "";
		logger.log(Level.INFO, "Enter: cloneDetailStr: "+cloneDetailStr);
		if (cloneDetailStr != null && cloneDetailStr.length() > 0) {
			int bracketIndex = cloneDetailStr.indexOf("{");
			if (bracketIndex < 0) {
				retValue = cloneDetailStr;
			} else if (!cloneDetailStr.equalsIgnoreCase("{today}")) {
				int startPos = 0;
				boolean done = false;
				while (!done) {
					retValue += cloneDetailStr.substring(startPos, (bracketIndex));
					int bracketEndIndex = cloneDetailStr.indexOf("}", (startPos+1));
					String formulaFName = cloneDetailStr.substring(bracketIndex+1, bracketEndIndex);
					if (!formulaFName.startsWith("F_")) {
						formulaFName = icFormulaNameMap.get(formulaFName);
					}
					CustomFormatAttrValue cfav
						= (CustomFormatAttrValue)originalItemMap.get(formulaFName);
					// A placeholder with no value in the source item adds nothing, so the literal
					// text around it is kept alone.
					if (cfav != null) {
						retValue += cfav.getValue();
					}
					if (cloneDetailStr.length()-1 > bracketEndIndex) {
						startPos = bracketEndIndex+1; 
						bracketIndex = cloneDetailStr.indexOf("{", (startPos));
						if (bracketIndex < 0) {
							done = true;
							retValue += cloneDetailStr.substring(bracketEndIndex+1);
						}
					} else {
						done = true;
					}
				}
			} else { // condition {today}
				retValue = DateUtility.convertToInputDateFormat(new Timestamp(System.currentTimeMillis()));
			} // ends 3 - string is not a formula		
		} // ends 4 - string is not empty or null
		logger.log(Level.INFO, "Exit");
		return retValue;
	}		

	/**
	 * Formats the exception's message code in the session's locale with its arguments. Null
	 * arguments format with none, one or two arguments are passed through, and an array of any
	 * other length outside the cases below gives "".
	 */
	private String formatErrorMessage(CatalogException ex) {
		String msg = "";
		if (ex.getMessageArgs() == null) {
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), null);
		} else if (ex.getMessageArgs().length == 1) {
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0]);
		} else if (ex.getMessageArgs().length == 2) {
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
		} else if (ex.getMessageArgs().length == 3) {
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[2]);
		}
		return msg;
	}

	/**
	 * Used when the caught exception is not statically a CatalogException; it returns the raw
	 * message, which may be null.
	 */
	private static String formatErrorMessage(Exception ex) {
		return ex.getMessage();		
	}

	/**
	 * Opens the job log under the export log directory in append mode, with the platform default
	 * charset and auto-flush on println. A null or empty file name gives a null writer, which
	 * turns every log method into a no-op. A failure to open is wrapped with the full path.
	 */
	private static PrintWriter createLogWriter(String filepath, Bsession bsession) throws CatalogException {
		PrintWriter logFileWriter = null;
		String logDir = env.getConfig("export.log.path");
		if(filepath != null && filepath.length() > 0){
				filepath = logDir + "/" + filepath;
				try{
					FileOutputStream out = new FileOutputStream(filepath, true);
					logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
				}catch(Exception e){
	    			Object vargs[] = { filepath };
	    			throw new CatalogException("catalog.clone", "catalog.error.setLogFile", vargs, e, bsession);
				}
		}
		return logFileWriter;
	}

	/**
	 * Synchronized on the engine, like the flush and close methods, so lines from concurrent
	 * callers do not interleave.
	 */
	protected synchronized void writeLog(String msg){
		if(logFileWriter != null){
			logFileWriter.println(msg);
		}
	}

	/**
	 * Writes one line per repository name; nothing is written when the map is empty or there is no
	 * log file.
	 */
	private void writeCloneCounts(HashMap<String, ?> numItemsClonedMap) {
		if (numItemsClonedMap != null && numItemsClonedMap.size() > 0
				&& logFileWriter != null) {
			logFileWriter.println("\nNumber of items cloned:");
			Iterator<String> iter = numItemsClonedMap.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				String num = (String)numItemsClonedMap.get(key);
				logFileWriter.println("   "+key+": "+num+" items copied.");
			}
		}
	}

	protected synchronized void flushLog(){
		if(logFileWriter != null){
			logFileWriter.flush();
		}
	}
	protected synchronized void closeLog(){
		if(logFileWriter != null){
			logFileWriter.close();
		}
	}

/**
 * A Hibernate PersistentSet counts as initialized only when it was loaded. Any other value counts
 * only when it is a non-empty HashSet: null gives false, and another set type fails the cast.
 */
@SuppressWarnings({ "rawtypes", "unused" })
	private static boolean isSetInitialized(Object aSet)
	throws Exception {
		boolean retValue = false;
		if (aSet != null && aSet instanceof PersistentSet) {
			retValue = setInitialized((PersistentSet)aSet);
		} else if ((((HashSet)aSet) != null) && ((HashSet)aSet).size() > 0) {
			retValue = true;
		}
		return retValue;
	}

	@SuppressWarnings("rawtypes")
	private static boolean setInitialized(PersistentSet aSet) throws Exception {
		boolean retValue = false;
		if (aSet.wasInitialized()) {
			retValue = true;
		}
		return retValue;
	}
	
	/**
	 * Asks the jobs facade whether this job was asked to stop, and records the abort attempt on
	 * the history in memory only. Any exception is swallowed and reported as no abort, so a
	 * failing check never stops the run.
	 */
	protected boolean checkAbortStatus(){
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
		try{
	 		if(this.cloneHistoryVO != null && this.cloneHistoryVO.getBjob() != null && this.cloneHistoryVO.getBjob().getJobId() != null){
	 			abort = jobsFacade.checkAbortStatus(this.cloneHistoryVO.getBjob().getJobId());
	 			if(abort){
					cloneHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
	 			}
	 		}
			logger.log(Level.FINE, "check abort status=" + abort);
 		}catch(Exception e){}
 		return abort;
	}

	/**
	 * Stores the history only when it already has an id, and keeps the instance returned by the
	 * facade. A storage failure is rethrown as a clone history-update error.
	 */
	protected void updateCloneHistoryStatus() throws CatalogException{
		try{
			if(cloneHistoryVO != null){
				if(cloneHistoryVO.getJobHistoryId() != null){
					cloneHistoryVO = historyFacade.storeJobHistory(cloneHistoryVO, bsession);
				}
			}
		}catch(CatalogException ex){
			Object args[] = { };
			throw new CatalogException("catalog.clone", 
					"catalog.error.clone.updateCloneHistoryStatus", args, ex, bsession);
		}
	}
}
