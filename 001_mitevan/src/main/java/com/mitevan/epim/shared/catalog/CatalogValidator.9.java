package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Holds the state of one validation job: counters, abort flag, history record and session. These
 * fields are mutated freely, so each instance serves one job.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {

	protected String bulkRuleTableName = null;
	protected String statusTmpTableName = null;
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected PrintWriter logFileWriter;
	protected long buildCorrectionFileTypeCode = 0;
	protected long reportValidationLevel = defReportValidationLevel;
	/**
	 * This is read once when the class loads and defaults to 5000. A non-numeric value fails class
	 * initialization, so the class cannot be used at all.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(CatalogValidator.env.getConfig("catalog.page.size", "5000"));
	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;
	protected long totalItems = 0;
	protected long processedItem = 0;
	protected boolean abortFlag = false;
	protected BjobHistory validationHistoryVO;
	protected BuserPreference validationUserPref;
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;

	protected HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected JobsFacade jobsFacade = JobsFacade.getInstance();
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
	protected SavedSetFacade savedSetFacade_ = SavedSetFacade.getNewInstance();
	private int validationJobOption = 0;
	private int validationJobType = 0;
	private SessionFactory factory;
	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Splits the item ids matched by the query into pages of PAGE_SIZE and sends each page as one
	 * batch message. It returns true only when the job was aborted; a normal run always returns
	 * false. Batch numbers continue from the batchId passed in: with batchId 4, 12000 items and
	 * PAGE_SIZE 5000, batches 5, 6 and 7 are sent and 7 is stored as the last batch number.
	 */
	private boolean createAndSendBatches(long totalItems, MasterDetailObject masterDetailObject, BtextSearchConfig textSearchConfig,
			BsavedSet savedSet, long batchId, Session session, boolean fromSyncIn,
			long jobStartTime, boolean doDynamicAttrCheck, boolean applyBulkRules, CustomValidationOptions vOptions, BjobHistory history) throws Exception {
		boolean result = false;
		ItemIdPager pager = null;
		Connection conn = null;
		HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap = new HashMap<Long, HashMap<String, BcodeSetDetail>>();
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		Long jobId = this.validationHistoryVO.getBjob().getJobId();
		logger.log(Level.INFO, "Enter jobId=" + jobId);
		long existingTotalItems = 0;
		if(this.validationHistoryVO.getTotalItems() != null)
			existingTotalItems = this.validationHistoryVO.getTotalItems();

		this.totalItems = totalItems;
		logger.log(Level.INFO, "totalItems=" + this.totalItems);
		// The job record accumulates totals across runs, while this run's history gets only this
		// run's count. With 200 existing and 1000 new items, the job record shows 1200 and the
		// history shows 1000.
		this.validationHistoryVO.setTotalItems(this.totalItems + existingTotalItems);
		history.setTotalItems(this.totalItems);

		// History is stored before settings are registered and before any batch is sent.
		historyFacade.storeJobHistory(history, bsession);
		/*
		 * Need to serialize all information for a validation job. get the job id to
		 * serialize all state information
		 */
		logger.log(Level.INFO, "Store validtion job settings");
		// The job settings, keyed by jobId, are stored before the first batch is sent. The
		// code-set lookup map starts empty and is handed over with them.
		ValidationJobSetting.getInstance().setValidationJobSetting(
				jobId,
				this.validationHistoryVO,
				this.masterDetailObject,
				this.logFileWriter,
				new Integer(validationJobOption),
				new Integer(validationJobType),
				fromSyncIn,
				codeSetDetailLookupMap,
				doDynamicAttrCheck,
				applyBulkRules,
				buildCorrectionFileTypeCode,
				reportValidationLevel,
				validationUserPref
				);

		ValidationJobSetting.getInstance().setOptions(jobId, vOptions);
		ValidationJobSetting.getInstance().setStatusTmpTableName(jobId, this.statusTmpTableName);
		ValidationJobSetting.getInstance().setBulkRuleTableName(jobId, this.bulkRuleTableName);

		try {

			String queryStr = RepositoryDataFacade.getNewInstance().getItemIdQueryStringForBatchJob(
					masterDetailObject, null, savedSet, textSearchConfig, null, null, null, null, bsession);

			conn = DataAccessManager.getPooledDBConnection();

			pager = new ItemIdPager(conn, queryStr, PAGE_SIZE, this.validationHistoryVO
					.getBjob().getJobId());

			logger.log(Level.INFO, "validate query : "+ queryStr);
			pager.executeQuery();
			int startRow = 1;
			int endRow = PAGE_SIZE;
			boolean done = false;
			int fetchCount = 0;

			logger.log(Level.FINE, "Start loop through batches");

			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();

			while (done == false)
			{

				ArrayList<Long> itemList = pager.getNextPage();
				fetchCount = itemList.size();

				// An empty page ends the loop; continue goes back to the loop condition.
				if (fetchCount == 0)
				{
					done = true;
					logger.log(Level.FINE, "no more item to process.");
					continue;
				}

				logger.log(Level.FINE, "loop startRow" + startRow);
				// send to queue as a batch
				batchId++;

				logger.log(Level.FINE, "Send notification of batchid=" + batchId);
				JobsFacade.getInstance().sendBatchMessage(
						this.validationHistoryVO.getBjob().getJobId(),
						3, new Long(batchId),
						itemList, bsession, jmsConnectionCustomObj);

				startRow = endRow + 1;
				endRow = endRow + PAGE_SIZE;

				logger.log(Level.FINE, "Processed " + batchId + " batches with "
						+ startRow + " items out of " + totalItems + " items");
				// Abort is checked only after a batch has been sent, so that batch stays queued.
				// Returning here skips storing the last batch number and moving the job to
				// processing. A failure inside abort still returns true.
				if (checkAbortStatus())
				{
					try
					{
						ValidationJobSetting.getInstance().abort(jobId);
						return true;
					}
					catch (Exception e)
					{
						return true;
					}
				}
			}
			// The batch count is narrowed to int for storage.
			SyncInJobSetting.getInstance().setLastBatchNum(jobId, new Long(batchId).intValue());
			flushLog();
			logger.log(
					Level.INFO,
					MessageHelper.formatMessage(
							"{0}: Initialized {1} batches in {2}ms",
							loggerDF.format(Calendar.getInstance().getTime()),
							String.valueOf(batchId),
							String.valueOf((System.currentTimeMillis() - jobStartTime))));
			writeLog(MessageHelper.formatMessage("{0}: Initialized {1} batches in {2}ms",
					loggerDF.format(Calendar.getInstance().getTime()),
					String.valueOf(batchId), String.valueOf((System.currentTimeMillis()
							- jobStartTime))));
			flushLog();
			logger.log(Level.FINE, "move job status from BATCH_INIT to PROCESSING");
			// The job moves to processing only after every batch has been queued.
			jobsFacade.setJobToProcessing(this.validationHistoryVO.getBjob().getJobId());

			logger.log(Level.INFO, "Exit jobId=" + jobId);
			return result;

		}
		catch (Exception e)
		{
			// Rethrown unchanged, and the finally block still releases the connection, pager and
			// JMS connection.
			throw e;
		}
		finally
		{
			try
			{
				logger.log(Level.INFO, "cleanup");
				if (conn != null)
					try
					{
						conn.close();
					}
				catch (Exception e)
				{}
				if (pager != null)
					try
					{
						pager.cleanUp();
					}
				catch (Exception e)
				{}
			}
			catch (Exception e)
			{}
			// The JMS connection is closed separately, so a failure closing the database resources
			// does not leave it open.
			if (jmsConnectionCustomObj != null)
				try
				{

					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(
							jmsConnectionCustomObj);
				}
			catch (Exception e)
			{
				// ignore secondary exceptions
			}
		}

	}

	/**
	 * Reads the job's additional XML, sets specialTag to "no" and writes it back. The change is
	 * committed only when every step succeeds. Any failure is reported as a CatalogException.
	 */
	private void setJobDataToFinishedSpecialPopulation(Long jobId, String specialTag) throws Exception
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			//get the additional data xml from B_JOB
			String sql = "Select additional_xml_data from b_job where job_id=?";
			st = conn.prepareStatement(sql);
			st.setLong(1, jobId.longValue());
			rs = st.executeQuery();
			String addXmlData = "";
			// If no row matches, the empty text goes down the object-parsing branch.
			if (rs.next())
			{
				addXmlData = rs.getString(1);
			}
			// plain <Item> data is updated as strings without object parsing
			if (addXmlData.startsWith("<Item>"))
			{
				// Text starting with <Item> is edited as a string, without building an object.
				HashMap<String, String> addHash = new HashMap<String, String>();
				addHash.put(specialTag, "no");
				addXmlData = StringUtils.constructAdditionalXmlDataFromStrings(addXmlData, addHash);
			}
			else
			{
				//using null check in case additional data is improper

				JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(addXmlData);
				// If parsing yields null, the text that was read is written back unchanged.
				if (jobXmlObj != null)
				{
					// _SNAPSHOT_POPULATION sets only its own field. Every other tag goes into the
					// data hash, and _VALIDATION also sets its dedicated field.
					if (specialTag.equals("_SNAPSHOT_POPULATION"))
					{
						jobXmlObj.set_SNAPSHOT_POPULATION("no");
					}
					else
					{
						if (specialTag.equals("_VALIDATION"))
						{
							jobXmlObj.set_VALIDATION("no");
						}
						HashMap<String, Object> dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
						if (dataHash == null)
						{
							dataHash = new HashMap<String, Object>();
						}
						dataHash.put(specialTag, "no");
						jobXmlObj.setDataHash(dataHash);
					}
					addXmlData = ObjectXmlConvertor.toXml(jobXmlObj);
				}
			}
			rs.close();
			st.close();

			//set additional data xml
			sql = "update B_job set additional_xml_data = ? where job_id=?";
			st = conn.prepareStatement(sql);
			st.setString(1, addXmlData);
			st.setLong(2, jobId.longValue());
			st.execute();
			conn.commit();

		}
		catch (Exception e)
		{
			throw new CatalogException(bsession);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (Exception e)
			{}
			try
			{
				if (st != null)
					st.close();
			}
			catch (Exception e)
			{}
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{}
		}

	}

	/**
	 * Deletes the job's temporary sync-in saved set, if present, and logs the insert, update and
	 * delete counts. Job 42 uses the set named TEMP_SAVED_SET_FOR_SYNCIN_42. Counts that are null
	 * are logged as 0, and the status text is always COMPLETED.
	 */
	private void finalizeSyncInSetSummary(Long jobId, Long repoId)
	throws Exception
	{
		String ssName = "TEMP_SAVED_SET_FOR_SYNCIN_" + jobId.intValue();
		BsavedSet bss = savedSetFacade_.getSavedSet(ssName, repoId,
				bsession);

		if (bss != null)
			savedSetFacade_.deleteSavedSet(bss, bsession);

		BjobHistory history = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
		int numIns = 0;
		int numUps = 0;
		int numDel = 0;

		if (history.getNumInserts() != null)
			numIns = history.getNumInserts().intValue();

		if (history.getNumUpdates() != null)
			numUps = history.getNumUpdates().intValue();

		if (history.getNumDeletes() != null)
			numDel = history.getNumDeletes().intValue();

		String statusStr = "COMPLETED";

		writeLog("\nSYNC IN SUMMARY INFO: Inserts: " + numIns + "     Updates: " + numUps + "     Deletes: " + numDel + "     Status: " + statusStr);
		flushLog();
	}

	/**
	 * Logs error and item counts, with null counts shown as 0. It drops the job's bulk error
	 * table, for example EPIMBULKERR_42, and logs the time elapsed since the job date, which must
	 * be set.
	 */
	private void finalizeSetSummary(Long jobId)
	throws Exception
	{
		BjobHistory history = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
		int numItemErrors = 0;
		int numAttrErrors = 0;
		int numTotalEval = 0;

		if (history.getNumItemErrors() != null)
			numItemErrors = history.getNumItemErrors().intValue();

		if (history.getNumAttrErrors() != null)
			numAttrErrors = history.getNumAttrErrors().intValue();

		if (history.getTotalItems() != null)
			numTotalEval = history.getTotalItems().intValue();

		String statusStr = "COMPLETED";

		writeLog("\nVALIDATION SUMMARY INFO: Item Errors: " + numItemErrors + "     Attribute Errors: " + numAttrErrors + "     Total Items Evaluated: " + numTotalEval + "     Status: " + statusStr);
		dropTable("EPIMBULKERR_" + jobId.intValue());
		long diff = System.currentTimeMillis() - history.getJobDate().getTime();
		writeLog("\n" + loggerDF.format(Calendar.getInstance().getTime()) + ": Done in " + DateUtility.printTime(diff) + ".");
		flushLog();
	}

	/**
	 * Validates every repository item page by page through an open cursor. It returns false if any
	 * item reports invalid data and throws CatalogException on any failure. Validation history
	 * status is updated after each page and again on exit.
	 */
	@Override
	public boolean validate() throws CatalogException {
		logger.log(Level.INFO, "Enter");
		boolean result = true;
		boolean fromSyncIn = false;

		this.status = EPIMConstants.PUBLISH_JOB_PROCESSING;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Session session = null;
		try {

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection(); 

			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			initializeCatalogProperties(session, conn, false, null, 0);
			logger.log(Level.INFO, MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));
			writeLog(MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			int startRow = 1;
			int endRow = PAGE_SIZE;
			logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);
			CustomRepositoryItemList repoList = repDataFacade.getItemListOpenCursor(
					this.masterDetailObject, searchCriteriaList, sortCriteriaList, null, startRow, endRow, bsession);
			// With no rows, the loop is skipped and the run is still logged as a success.
			if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0) {
				this.totalItems = repoList.getTotalRows();
				logger.log(Level.INFO, "totalItems=" + this.totalItems);
				updateValidationHistoryStatus(session, fromSyncIn);

				// Pages continue while startRow is within totalItems. With 12000 items and
				// PAGE_SIZE 5000, the ranges are 1-5000, 5001-10000 and 10001-15000, and the loop
				// stops at 15001. abortFlag is also checked between items, so an abort stops
				// partway through a page.
				while (repoList != null && startRow <= totalItems && !abortFlag) {

					ArrayList<CustomRepositoryItem> itemList = repoList.getItemsCustomRepostoryItemList();
					if (itemList != null) {
						Iterator<CustomRepositoryItem> iter = itemList.iterator();
						while (iter.hasNext() && !abortFlag) {
							processedItem++;
							CustomRepositoryItem itemData = (CustomRepositoryItem) iter
							.next();
							long invalidData = validateItemData(itemData, session, true);
							if (invalidData > 0) {
								result = false;
							}

						}
					}
					// handle next dataset
					updateValidationHistoryStatus(session, fromSyncIn);

					flushLog();
					startRow = endRow + 1;
					endRow = endRow + PAGE_SIZE;
					logger.log(Level.FINE, "Processed Items " + processedItem + " items out of " + totalItems  + " items");
					logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);

					// The previous page is released before the next cursor page is fetched.
					repoList.cleanUp();
					repoList = repDataFacade.getItemListOpenCursor(this.masterDetailObject, searchCriteriaList,
							sortCriteriaList, null, startRow, endRow, bsession);
				}
				// This cursor is also closed in the finally block, so a successful run closes it
				// twice.
				repDataFacade.closeOpenCursor(bsession);
				flushLog();
				updateValidationHistoryStatus(session, fromSyncIn);

			}
			writeLog(this.env.getMessageByLocale("catalog.validation.success", bsession));
			this.finalizeCatalogProperties();
			flushLog();
			this.status = EPIMConstants.PUBLISH_JOB_COMPLETE;
		} catch (CatalogException ex) {
			logger.log(Level.SEVERE, this.env.getMessageByLocale("catalog.validation.failed", bsession));
			result = false;
			this.status = EPIMConstants.VALIDATION_JOB_ERROR;
			writeLog(this.env.getMessageByLocale("catalog.validation.failed", bsession));
			Object[] vargs ={};
			// CatalogException and other exceptions are wrapped the same way, with the original
			// kept as the cause.
			throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, bsession);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, this.env.getMessageByLocale("catalog.validation.failed", bsession));
			result = false;
			this.status = EPIMConstants.VALIDATION_JOB_ERROR;
			writeLog(this.env.getMessageByLocale("catalog.validation.failed", bsession));
			Object[] vargs ={};
			throw new CatalogException("catalog.validator", "catalog.error.validation", vargs,ex, bsession);
		} finally {
			try
			{
				this.repDataFacade.closeOpenCursor(bsession);
			}catch(CatalogException ex){}
			// Status is also updated on failure. Errors from it are swallowed so they cannot hide
			// the exception being thrown.
			try
			{
				updateValidationHistoryStatus(session, fromSyncIn);
			}catch(CatalogException ex){}
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
			}catch(Exception ex)
			{
				logger.log(Level.SEVERE, "EXCEPTION --- : " + ex.getMessage());
			}
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}catch(Exception ex){}
			// Write the summary information to the log.
			writeLog(MessageHelper.formatMessage(this.env.getMessageByLocale("catalog.validation.finished", bsession),
					String.valueOf(this.getTotalItems())));
			writeLog(MessageHelper.formatMessage(this.env.getMessageByLocale("catalog.validation.processedErrors", bsession),
					String.valueOf(this.getInvalidItems()), String.valueOf(this.getErrors())));
		}
		logger.log(Level.INFO, "Exit");
		return result;
	}

	@Override
	public boolean validate(Collection<CustomRepositoryItem> itemList, Session session, boolean calledFromJob ) throws CatalogException {
		boolean result = true;
		// iterate over the item list and validate the data
		if (itemList != null) {
			Iterator<CustomRepositoryItem> iter = itemList.iterator();
			while (iter.hasNext() && !abortFlag) {
				processedItem++;
				CustomRepositoryItem itemData = (CustomRepositoryItem) iter
				.next();
				long invalidData = validateItemData(itemData,session,calledFromJob);
				if (invalidData > 0) {
					result = false;
				}
			}
		}

		return result;
	}

}
