package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public abstract class CatalogValidator implements BaseCatalogValidator {

	protected String bulkRuleTableName = null;
	protected String statusTmpTableName = null;
	protected PreparedStatement snapshotValidationSt = null;
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected PrintWriter logFileWriter;
	protected long buildCorrectionFileTypeCode = 0L;
	protected long reportValidationLevel = defReportValidationLevel;
	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;
	protected long processedItem = 0L;
	protected HashMap<Long, Long> invalidItems = new HashMap<Long, Long>();
	protected long errors = 0L;
	protected boolean abortFlag = false;
	protected BjobHistory validationHistoryVO;
	protected BuserPreference validationUserPref;
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;
	protected Bprofile profile;

	protected BaseCatalog baseCatalog;
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
	protected boolean applyBulkRules = false;
	protected boolean doLogFileWrite = true;
	protected int validateAtLevel = 1;

	private Long repositoryId = null;

	private int validationJobOption = 0;
	private int validationJobType = 0;

	private SessionFactory factory;
	protected boolean writeToLog = Boolean.parseBoolean(env.getConfig("validation.write.to.log", "true"));

	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Validates one batch of items for a job, taking all job settings from ValidationJobSetting by
	 * jobId. Returns false when the job is aborted or has no abort state, and also when any item
	 * validates with errors. Throws CatalogException when the job has no master detail object or
	 * when any step fails.
	 */
	public boolean validateMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
			throws CatalogException {
		logger.log(Level.INFO, "Enter batchId=" + batchId);

		boolean result = true;

		long batchStartTime = System.currentTimeMillis();
		logTime("startValidateMultiThreadBatch", null);
		logTime("initializeValidateMultiThreadBatch", null);

		this.masterDetailObject = ValidationJobSetting.getInstance().getMasterDetailObject(jobId);
		batchIdSaved = batchId;
		Boolean hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
		boolean doDynamicAttrCheck = ValidationJobSetting.getInstance().getDoDynamicAttrCheck(jobId);

		boolean connSupplied = false;
		// A null abort state means the job has no setting entry, so the batch is skipped and the
		// method returns false at the end.
		if (hasAborted != null && !hasAborted) {
			if (this.masterDetailObject != null) {
				CustomHibernateSession chSession = null;
				Connection statusTmpInsertConn = null;
				Connection snapValidationConn = null;
				PreparedStatement statusTmpInsertSt = null;
				try {
					chSession = new CustomHibernateSession(factory);
					Session session = chSession.getSession();

					this.validationHistoryVO = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
					this.logFileWriter = ValidationJobSetting.getInstance().getLogFileWriter(jobId);
					this.buildCorrectionFileTypeCode = ValidationJobSetting.getInstance()
							.getBuildCorrectionFileTypeCode(jobId);
					this.reportValidationLevel = ValidationJobSetting.getInstance().getReportValidationLevel(jobId);
					Integer tmpInta = ValidationJobSetting.getInstance().getValidationJobOption(jobId);
					this.applyBulkRules = ValidationJobSetting.getInstance().getApplyBulkRules(jobId);
					this.doLogFileWrite = ValidationJobSetting.getInstance().getDoLogFileWrite(jobId);
					this.validateAtLevel = ValidationJobSetting.getInstance().getValidateAtLevel(jobId);
					this.bulkRuleTableName = ValidationJobSetting.getInstance().getBulkRuleTableName(jobId);
					this.statusTmpTableName = ValidationJobSetting.getInstance().getStatusTmpTableName(jobId);
					this.validationUserPref = ValidationJobSetting.getInstance().getValidationUserPref(jobId);

					if (tmpInta != null) {
						// Unlike the job type below, a missing option leaves the field at its
						// current value rather than resetting it to 0.
						this.validationJobOption = (tmpInta != null ? tmpInta.intValue() : 0);
					}

					tmpInta = ValidationJobSetting.getInstance().getValidationJobType(jobId);
					this.validationJobType = (tmpInta != null ? tmpInta.intValue() : 0);

					this.repositoryId = this.masterDetailObject.getMasterRepository().getMasterRepositoryId();

					// refresh status from setting
					hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
					// The abort state is read again after loading settings, so an abort raised in
					// the meantime stops the batch before any connection is opened.
					if (hasAborted == null || hasAborted) {
						return false;
					}

					initialize(jobId, session);

					// check abort status
					if (checkAbortStatus()) {
						ValidationJobSetting.getInstance().abort(jobId);
						return false;
					}

					String sql = null;
					// Status rows are written only when the job names a temp table. The statement
					// is handed to every item below, so its ten placeholders must match what the
					// items bind.
					if (statusTmpTableName != null) {
						// A current connection belongs to the caller and must stay open. Only a
						// connection taken from the pool is closed in finally.
						statusTmpInsertConn = DataAccessHelper.getCurrentConnection();
						if (statusTmpInsertConn != null) {
							connSupplied = true;
						} else {
							statusTmpInsertConn = DataAccessManager.getPooledDBConnection();
						}
						sql = "INSERT INTO " + statusTmpTableName
								+ "(ITEM_ID,HAS_ERROR_IND,HAS_ERROR_IND_1,HAS_ERROR_IND_2,HAS_ERROR_IND_3,HAS_ERROR_IND_4,HAS_ERROR_IND_5,OVERALL_ERROR_IND,IS_DUPLICATE,VALIDATION_LEVEL_IND) VALUES (?,?,?,?,?,?,?,?,?,?)";
						statusTmpInsertSt = statusTmpInsertConn.prepareStatement(sql);

					}

					// The snapshot table is per repository, for example repository 42 gives
					// B_SNAP_VALIDATION_42.
					String snapValidationTableName = "B_SNAP_VALIDATION_" + repositoryId.longValue();
					String snapValidationSql = "";
					// Placeholder order differs by dialect and must match whatever binds
					// snapshotValidationSt. SQL Server uses item id, message, item id, item id,
					// message. PostgreSQL uses item id, message, item id.
					if (DataAccessHelper.isSQLServer) {
						snapValidationSql = "IF exists(select * from " + snapValidationTableName + " where "
								+ "ITEM_ID" + "=?) UPDATE " + snapValidationTableName
								+ " SET Message = ?, ValidationDate=getDate() WHERE ITEM_ID=? " + "ELSE INSERT into "
								+ snapValidationTableName + " (ITEM_ID,Message,ValidationDate) values (?,?,getDate())";
					} else if (DataAccessHelper.isPostgreSQL) {
						snapValidationSql = "INSERT into " + snapValidationTableName
								+ " (ITEM_ID,Message,ValidationDate) values (?,?,now()) on conflict (ITEM_ID) do update "
								+ " set Message=EXCLUDED.Message, ValidationDate = now()  WHERE " + snapValidationTableName
								+ ".ITEM_ID=?";
					}
					snapValidationConn = DataAccessHelper.getCurrentConnection();
					if (snapValidationConn != null) {
						connSupplied = true;
					} else {
						snapValidationConn = DataAccessManager.getPooledDBConnection();
					}
					snapshotValidationSt = snapValidationConn.prepareStatement(snapValidationSql);
					logger.log(Level.INFO, MessageHelper.formatMessage("{0}: Starting batches {1}",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId)));
					if (writeToLog) {
						writeLog(MessageHelper.formatMessage("{0}: Starting batches {1}",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId)));
					}

					logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
					long queryStartTime = System.currentTimeMillis();
					logTime("queryValidateMultiThreadBatch", null);
					if (writeToLog)
						writeLog(MessageHelper.formatMessage("{0}: batch initlization time for batch {1} in {2}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
								String.valueOf(queryStartTime - batchStartTime)));
					logTime("initializeValidateMultiThreadBatch", queryStartTime - batchStartTime);
					logger.info(MessageHelper.formatMessage("{0}: batch initlization time for batch {1} in {2}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
							String.valueOf(queryStartTime - batchStartTime)));
					// The item query is told about the call origin only when the dynamic attribute
					// check is on; otherwise it gets null.
					Integer callFrom = null;
					if (doDynamicAttrCheck) {
						callFrom = 3;
					}

					CustomRepositoryItemList repoList = repDataFacade.getItemListByItemIdUsingParser(
							this.masterDetailObject, itemIdList, null, null, profile, null, false,
							baseCatalog, null, false, callFrom, bsession);

					if (writeToLog)
						writeLog(MessageHelper.formatMessage("{0}: query time for batch {1} in {2}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
								String.valueOf(System.currentTimeMillis() - queryStartTime)));
					logTime("queryValidateMultiThreadBatch", System.currentTimeMillis() - queryStartTime);
					logger.info(MessageHelper.formatMessage("{0}: query time for batch {1} in {2}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
							String.valueOf(System.currentTimeMillis() - queryStartTime)));

					// Abort is checked again after the item query, which can be the slowest step,
					// so no item is validated for an aborted job.
					if (checkAbortStatus()) {
						ValidationJobSetting.getInstance().abort(jobId);
						return false;
					}

					if (repoList != null) {
						if (repoList.getItems() != null) {
							logger.log(Level.INFO, "Loop through items batchId=" + batchId);
							long loopStartTime = System.currentTimeMillis();
							logTime("totalLoopValidateMultiThreadBatch", null);
							CustomRepositoryItem itemData;
							Iterator<CustomRepositoryItem> iter = repoList.getItemsCustomRepostoryItemList().iterator();
							while (iter.hasNext()) {
								long loopItemStartTime = System.currentTimeMillis();
								itemData = iter.next();

								itemData.setStatusTmpInsertConn(statusTmpInsertConn);
								itemData.setStatusTmpInsertSt(statusTmpInsertSt);
								// Returning from inside the loop still runs finally, so resources
								// are closed and timing is written for aborted batches too.
								if (abortFlag) {
									return false;
								}

								if (itemData.getHasErrorInd() == null) {
									logger.log(Level.INFO, "hasErrorInd is null.");
								} else {
									logger.log(Level.INFO, "hasErrorInd=" + itemData.getHasErrorInd().intValue());
								}

								// The shared setting is re-read for each item, so an abort set
								// elsewhere stops this batch between items.
								hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
								if (hasAborted == null || hasAborted) {
									return false;
								}

								// Counts items attempted, including those that turn out invalid.
								processedItem += 1L;

								logger.log(Level.FINEST, "	validate item batchId=" + batchId);
								long invalidData = validateItemData(2, doDynamicAttrCheck, itemData, session, true,
										false);
								// One invalid item makes the batch result false, but the remaining
								// items are still validated.
								if (invalidData > 0L) {
									result = false;
								}
								logTime("itemLoopValidateMultiThreadBatch", System.currentTimeMillis() - loopItemStartTime);

								logger.info(MessageHelper.formatMessage(
										"{0}: inside loop for item time for batch {1} in {2}ms",
										loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
										String.valueOf(System.currentTimeMillis() - loopItemStartTime)));
							}

							logTime("totalLoopValidateMultiThreadBatch", System.currentTimeMillis() - loopStartTime);
							logger.info(MessageHelper.formatMessage("{0}: loop time for batch {1} in {2}ms",
									loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
									String.valueOf(System.currentTimeMillis() - loopStartTime)));
						}
					}

					long statusUpdateStartTime = System.currentTimeMillis();
					logTime("updateBatchStatusCountValidateMultiThreadBatch", null);
					// The invalid count is the number of distinct item ids in invalidItems, not
					// the number of errors.
					ValidationJobSetting.getInstance().updateValidationHistoryCount(jobId, this.processedItem,
							this.invalidItems.size(), this.errors);

					boolean fromSyncIn = ValidationJobSetting.getInstance().getFromSyncIn(jobId);
					updateValidationHistoryStatus(session, fromSyncIn);
					// Nulling the field after closing keeps finally from closing it a second time.
					if (snapshotValidationSt != null) {
						snapshotValidationSt.close();
						snapshotValidationSt = null;
					}

					logger.log(Level.INFO, "	update batch status counts batchId=" + batchId);

					logger.log(Level.INFO,
							MessageHelper.formatMessage("{0}: Proccessed batch {1} in {2}ms",
									loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
									String.valueOf(System.currentTimeMillis() - statusUpdateStartTime)));
					if (writeToLog) {
						writeLog(MessageHelper.formatMessage("{0}: Proccessed batch {1} in {2}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
								String.valueOf(System.currentTimeMillis() - statusUpdateStartTime)));
					}
					logTime("updateBatchStatusCountValidateMultiThreadBatch",
							System.currentTimeMillis() - statusUpdateStartTime);
				} catch (CatalogException ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE, env.getMessageByLocale(
							"catalog.validation.failed", this.bsession));
					result = false;

					this.status = EPIMConstants.VALIDATION_JOB_ERROR;
					writeLog(env.getMessageByLocale("catalog.validation.failed",
							bsession));
					Object[] vargs = new Object[0];
					throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, this.bsession);
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE, env.getMessageByLocale(
							"catalog.validation.failed", this.bsession));
					result = false;

					this.status = EPIMConstants.VALIDATION_JOB_ERROR;
					writeLog(env.getMessageByLocale("catalog.validation.failed",
							bsession));
					Object[] vargs = new Object[0];
					throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, this.bsession);
				} finally {
					// Each resource is closed in its own try, so a failure on one does not leave
					// the rest open.
					try {
						if (statusTmpInsertSt != null) {
							statusTmpInsertSt.close();
						}
					} catch (Exception e) {

					}
					try {
						if (!connSupplied && statusTmpInsertConn != null) {
							statusTmpInsertConn.close();
						}
					} catch (Exception e) {

					}
					try {
						if (snapshotValidationSt != null) {
							snapshotValidationSt.close();
						}
					} catch (Exception e) {

					}
					try {
						if (!connSupplied && snapValidationConn != null) {
							snapValidationConn.close();
						}
					} catch (Exception e) {

					}
					try {
						if (chSession != null) {
							chSession.closeIfLocal();
						}
					} catch (Exception ex) {
					}
					// done here so the timing is also written to the log file when an exception is thrown
					logTime("startValidateMultiThreadBatch", System.currentTimeMillis() - batchStartTime);
					try {
						writeLog(printTimingMap());
					} catch (Exception e) {

					}

				}
			} else {
				logger.log(Level.SEVERE,
						env.getMessageByLocale("catalog.validation.failed", this.bsession));
				result = false;

				this.status = EPIMConstants.VALIDATION_JOB_ERROR;
				Object[] vargs = new Object[0];
				throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, this.bsession);
			}
			// Reached only for a non-aborted job that has a master detail object.
			logger.log(Level.INFO, "Exit batchId=" + batchId);
			return result;
		}
		return false;
	}

	/**
	 * Stays -1 until a batch has started on this instance; it is only used in the timing report.
	 */
	private long batchIdSaved = -1L;
	/**
	 * Insertion order is kept, and putting an existing id again keeps its place, so the report
	 * lists phases in the order they were first logged.
	 */
	private LinkedHashMap<String, LogHolder> timingMap = new LinkedHashMap<String, LogHolder>();

	/**
	 * Call with a null diff when a phase starts and with the elapsed milliseconds when it ends,
	 * using the same id. The holder is created on first use and reused after that.
	 */
	public void logTime(String logId, Long diff) {
		LogHolder logHolder = timingMap.get(logId);
		if (logHolder == null) {
			logHolder = new LogHolder();
			logHolder.setId(logId);
		}
		logHolder.setTimes(diff);
		timingMap.put(logId, logHolder);
	}

	/**
	 * Builds the timing text for the log file. When WARNING is loggable it lists every phase;
	 * otherwise it lists only the overall batch line.
	 */
	public String printTimingMap() {
		StringBuffer str = new StringBuffer();

		if (logger.isLoggable(Level.WARNING)) {
			// Lines end with CRLF to match the other entries written to the log file.
			str.append(loggerDF.format(Calendar.getInstance().getTime()) + ": Batch " + batchIdSaved + "\r\n");
			for (Map.Entry<String, LogHolder> e : this.timingMap.entrySet()) {
				str.append("\t" + e.getValue().getMessage() + "\r\n");
			}
		} else {
			// Relies on the startValidateMultiThreadBatch entry, which validateMultiThreadBatch
			// logs before anything else.
			LogHolder l = this.timingMap.get("startValidateMultiThreadBatch");
			str.append(MessageHelper.formatMessage("{0}: Batch {1} started at {2} and ended at {3} in {4} ms.\r\n",
					loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
					loggerDF.format(l.getStartTime().getTime()), loggerDF.format(l.getEndTime()),
					String.valueOf((l.getEndTime().getTime() - l.getStartTime().getTime()))));
		}

		return str.toString();
	}
}
