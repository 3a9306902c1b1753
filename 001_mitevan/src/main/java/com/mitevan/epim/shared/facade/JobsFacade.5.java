package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade {
	private SessionFactory factory = null;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Sets up the import options for the syncIn job
	 *
	 */
	private void setupImportOptions(Bjob job,
									BjobHistory jobHistory,
									ImportOptionsObj importOptions,
									JobXmlObj jobXmlObj,
									HashMap<String, Object> dataHash,
									String importFileName,
									BimportConfig bic,
									Bsession bsession,
									Session session)
			throws Exception {

		ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();

		Long importConfigId = bic.getImportConfigId();

		if (job != null) {
			// Set the job data.
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			job.setJobTypeCode(String.valueOf(53));
			job.setStatus(new Long(100L));
			job.setAutoExecuteInd(new Long(0L));
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(1L));
			// indicate unique start time
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			job.setStartTime(ts);
			// In the job abort table, insert one row per syncin job.
			BjobAbort jobAbort = new BjobAbort();
			jobAbort.setAbortInd(new Long(0L));
			jobAbort = storeJobAbort(jobAbort, bsession);
			job.setBjobAbort(jobAbort);
		}
		// Start repository Object
		BmasterRepository bmr = icFacade.getStartRepository(bic);

		// save the job data
		if (job != null) {
			job.setBmasterRepository(bmr);
			job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
			jobHistory.setBmasterRepository(bmr);
			jobHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
			jobHistory.setJobDate(new Timestamp(System.currentTimeMillis()));
			jobHistory.setUserLogin(bsession.getBuser().getLogin());
			jobHistory.setUserId(bsession.getBuser().getUserId());
			jobHistory.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
			jobHistory.setNumDeletes(new Long(0));
			jobHistory.setNumErrors(new Long(0));
			jobHistory.setNumInserts(new Long(0));
			jobHistory.setNumUpdates(new Long(0));
			jobHistory.setJobTypeCode(Integer.toString(53));
			// store the job and its syncIn history
			job = storeJobAndSyncInHistory(job, jobHistory, bsession);
		}

		// Copy the job's settings into the import options.
		importOptions.setWorksheet(getIntValue(jobXmlObj.getWorksheet()));
		importOptions.setIsSavedSetOnly(getBooleanValue(jobXmlObj.getSavedSetImportOnly()) );
		importOptions.setShouldCarryForward(getBooleanValue(jobXmlObj.getCarryForwardInd()));
		importOptions.setShouldValidateAfterSyncIn(getBooleanValue(jobXmlObj.getValidateAfterSyncInd()));
		importOptions.setImportFileName(importFileName);
		importOptions.setPubContextId(jobXmlObj.getPubContextId());
		importOptions.setUseGivenItemIdForUpdate(getBooleanValue((String)dataHash.get("USE_GIVEN_ITEM_ID")));

		/** Client import dialog settings that are saved in the data hash table.
		 */
		if (importOptions.getIsSavedSetOnly() == false)
			importOptions.setIsSavedSetOnly(getBooleanValue((String)dataHash.get("SYNC_IN_SAVED_SET_ONLY_IND")));
		importOptions.setSecurityContextValue(getAlongValue((Long)dataHash.get("SYNC_IN_SCV")));
		importOptions.setShouldRecreatePlt(getBooleanValue((String)dataHash.get("RECREATE_PLT_TABLES")));
		importOptions.setKeepRepoValuesIfNull(getBooleanValue((String)dataHash.get("SYNC_IN_KEEP_DATA_IND")));
		importOptions.setShouldPerformSequenceGen(getBooleanValue((String)dataHash.get("SYNC_IN_PERFORM_SEQUENCE_GEN_IND"), true));
		importOptions.setShouldPerformPKColUpdate(getBooleanValue((String)dataHash.get("SYNC_IN_PERFORM_PK_COL_UPDATE_IND")));
		importOptions.setShouldIgnoreWhiteSpace(getBooleanValue((String)dataHash.get("SYNC_IN_IGNORE_WHITE_SPACE") ));
		importOptions.setShouldProduceExportOfErrors(getBooleanValue((String)dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES")));
		importOptions.setShouldCheckColumnCount(getBooleanValue((String)dataHash.get("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY")));
		importOptions.setShouldCheckRequiredAttributes(getBooleanValue((String)dataHash.get("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY")));
		importOptions.setShouldProceedOption(getIntValue((String)dataHash.get("IMPORT_CONFIG_PROCEED_OPTION")));
		importOptions.setShouldCheckColumnDataType(getBooleanValue((String)dataHash.get("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE")));
		importOptions.setShouldCheckForNonPriKeyErrorValues(getBooleanValue((String)dataHash.get("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY")));
		importOptions.setShouldValidateBusinessKeysData(getBooleanValue((String)dataHash.get("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY")));

		importOptions.setShouldDisallowNullPK(getBooleanValue((String) dataHash.get("SYNC_DISALLOW_NULL_PK")));
		importOptions.setShouldForceFirstTimeSyncIn(getBooleanValue((String) dataHash.get("SYNC_FORCE_FIRST_TIME_SYNC")));
		importOptions.setShouldDeleteCustomFile(getBooleanValue((String) dataHash.get("SYNC_DELETE_CUSTOM_FILE")));
		importOptions.setShouldFormatDate(getBooleanValue((String) dataHash.get("SYNC_FORMAT_DATE")));
		importOptions.setShouldScanHtmlControlChars(getBooleanValue((String) dataHash.get("SYNC_SCAN_HTML")));
		importOptions.setShouldScanXmlInvalidChars(getBooleanValue((String) dataHash.get("SYNC_SCAN_XML")));
		// Set Create / Update options
		importOptions = syncInSetCreateUpdateOptions(bmr.getMasterRepositoryId(), importConfigId, dataHash, importOptions , bsession);
		importOptions.setShouldSendSavedSetToWorkflow(getBooleanValue((String)dataHash.get("SAVED_SET_SEND_TO_WORKFLOW") ));
		importOptions.setShouldExtendedAttrSync(getBooleanValue((String)dataHash.get("_EXTENDED_ATTR_SYNC")));

		/*
		 * Determine if a savedSet Id was sent; if so, check whether the savedset
		 * that the user is trying to use exists.
		 */
		importOptions.setSavedSetId(getAlongValue((Long)dataHash.get("SAVED_SET_ID")));
		importOptions.setSavedSetName((String) dataHash.get("SAVED_SET_NAME"));

		String savedSetDescription = (String) dataHash.get("SAVED_SET_DESC");

		if(importOptions.getSavedSetId() != null)
			importOptions.setSavedSetId(getSavedSetId(importOptions, savedSetDescription, bic, bsession, session));

		/*Set the Saved Set name --------------------------------------*/
		if ((importOptions.getSavedSetName() == null ||
			 importOptions.getSavedSetName().trim().length() == 0) &&
			 importOptions.getShouldValidateAfterSyncIn()) {
			importOptions.setSavedSetName("TEMP_SAVED_SET_FOR_SYNCIN_" + DataAccessHelper.generateUUID());
		}
		String appendInd = (String) dataHash.get("SAVED_SET_APPEND_IND");
		if("yes".equalsIgnoreCase(appendInd))
			importOptions.setAddItemToSavedSet(true);
		String vInd = (String) dataHash.get("_VALIDATE_CONCURRENTLY");
		if("1".equalsIgnoreCase(vInd)) {
			importOptions.setShouldValidateConcurrently(true);
			importOptions.setShouldValidateAfterSyncIn(false);
		}
		importOptions.setAddItemToSavedSet(getBooleanValue( (String)dataHash.get("SYNC_ADD_ITEM_TO_SAVED_SET") ) );
		importOptions.setShouldAllowAlternatePrimaryKeys(true);
		importOptions.setShouldAllowExternalTriggers(determineIfAllowExternalTriggers((String) dataHash.get("SYNC_ALLOW_CUSTOM_TRIGGERS")));
		importOptions.setUseGivenItemIdForUpdate(getBooleanValue( (String)dataHash.get("SYNC_USE_ITEM_ID") ));
		importOptions.setRemovedItemsSavedSetName((String)dataHash.get("SS_OF_DEL_ITEMS_NAME"));
		importOptions.setShouldProduceSavedSetOfRemovedItems(getBooleanValue( (String)dataHash.get("CREATE_SS_OF_DEL_ITEMS") ));
		importOptions.setEncodingOption(determineEncoding((String)dataHash.get("SYNC_ENCODING")));
		importOptions.setShouldAllowInsertWhenAlternatePrimaryKeysAndAutoSeq(getBooleanValue( (String)dataHash.get("ALT_KEY_AUTO_SEQ_INSERT")) );
		importOptions.setSyncToLanguage((String)dataHash.get("SYNC_TO_LANGUAGE"));
		importOptions.setCheckForChangedDataBeforeUpdate(getBooleanValue( (String)dataHash.get("SYNC_UPD_CHK_FOR_CHANGE") ));
		importOptions.setIsDeduplicationImport(getBooleanValue((String)dataHash.get("SYNC_DEDUP_IMPORT")));
		importOptions.setDeduplicationRepoName((String)dataHash.get("SYNC_DEDUP_REPO"));
		importOptions.setDeduplicationConsolidatedTableName((String)dataHash.get("SYNC_DEDUP_CONSOLIDATED_TBL"));
		importOptions.setDeduplicationMatchedTableName((String)dataHash.get("SYNC_DEDUP_MATCHED_TBL"));


		/** ************* Dealing with Language List ***********************/
		String languageList = (String) dataHash.get("LANGUAGE_LIST");

		if (languageList != null && languageList.length() > 0) {
	        String token = "";
	        ArrayList<String> langList = new ArrayList<String>();

	        StringTokenizer st = new StringTokenizer(languageList, ",", false);
	        while(st.hasMoreTokens()){
	            token = st.nextToken();
	            langList.add(token);
	        }

	        importOptions.setLanguageList(langList);

		}

	}

	/**
	 * Imports a data stream using the import template cached for the job's
	 * publication context, building and caching the template if needed.
	 */
	public String importStream(JobXmlObj jobXmlObj, String dataStream, Bsession bsession)
			throws CatalogException {

		/* Variable declarations */
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;
		String returnStatus = "";

		try {
			getLogger().log(Level.INFO, "Enter  ");

			//Get the hash table stored in the record and parse the data into
			//the correct columns and objects
			HashMap<String, Object> dataHash = (HashMap<String, Object>)jobXmlObj.getDataHash();
			customConnection	= new CustomDbConnection();
			Connection conn		= customConnection.getConnection();
			chSession 			= new CustomHibernateSession(factory );
			Session session		= chSession.getSession();

			DateUtility.getNow();

			ImportOptionsObj importOptions = new ImportOptionsObj();

			/** Get the import config. JobXmlObj has pubContextId stored. ********/
			ImportTemplateCacheObject itco = DataCacheManager.getImportTemplateObj(bsession.getBuser().getUserId(),
					jobXmlObj.getPubContextId(), bsession);

			if (itco == null) {
				StringBuffer errBuf = new StringBuffer();
				BimportConfig importConfig = EPIMUtility.convertExchangeImportCfg(jobXmlObj.getPubContextId().toString(),
									errBuf, true, bsession);
				Long execType = null;

				if(importConfig != null){
					execType = importConfig.getTypeCode().longValue();
				}

				Long importConfigId = importConfig.getImportConfigId();
				ImportUtil iUtil = new ImportUtil();

				// multi-language repositories changes ***********
				HashMap<String, ICDNodeObj> lrICDNodeMap  = new HashMap<String, ICDNodeObj>();
				HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);
				HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);

				HashMap<String, String> autoSequenceMap = new HashMap<String, String>();
				HashMap<Long, BimportConfigDetail> icdIdIcdMap = new HashMap<Long, BimportConfigDetail>();
				HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
				HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();

				if(importConfig != null && importConfig.getBimportConfigDetails() != null){

					 Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();

					 while(iter.hasNext()) {
						BimportConfigDetail icd = iter.next();

						icdIdIcdMap.put(icd.getImportConfigDetailId(), icd);
						icd.setBimportConfig(importConfig);
						String lrName = iUtil.getLinkRelName(icd, session, bsession);
						lrName = XMLUtils.getValidTagName(lrName);
						TableColumnInfo tabColInfo = iUtil.createDataBatchTable(icd, new Long(0), importOptions,
																				importConfig, icdOrderMap, conn,
																				bsession, session, true, false);

						if(tabColInfo.getTableName() != null && tabColInfo.getTableName().length() >0){
						    importConfigUpdatesTableMap.put(icd.getImportConfigDetailId(), tabColInfo);
						    linkRelTableMap.put(lrName, tabColInfo);
						}

						if(icd.getExtendedImportTypeCode() != null || icd.getBimportConfigColumns() == null)
							continue;

						String levelStr = "R" + icd.getImportOrderNum().intValue() + "_";
						String autoSeqFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(), bsession);

						if (autoSeqFname != null && autoSeqFname.length() > 0) {
							autoSequenceMap.put(levelStr + autoSeqFname, autoSeqFname);
						}
					}
				}

				// build the template cache object and store it in the cache.
				itco = new ImportTemplateCacheObject(jobXmlObj.getPubContextId(),importConfig, lrICDNodeMap, icdOrderMap,
													 autoGenColNameMap, importConfigUpdatesTableMap,
													 linkRelTableMap, autoSequenceMap, icdIdIcdMap);

				DataCacheManager.putImportTemplateObj(bsession.getBuser().getUserId(), itco);

			}else {
				Long importConfigId = itco.getImportConfig().getImportConfigId();
			}

			setupImportOptions(null, null, importOptions,
					  jobXmlObj, dataHash, null, itco.getImportConfig(), bsession, session);

			if (bsession.getBuser().getSecurityContextValue() != null) {
				long userScv = bsession.getBuser().getSecurityContextValue().longValue();
				long scvToUse = userScv;
				long importScv = importOptions.getSecurityContextValue();

				if (importScv > 0) {
					scvToUse = importScv;
				}

				bsession.setSecurityContextValue(new Long(scvToUse));
			}

			/** *************************************************************************
			 * Start synchronous syncIn
			 * ****************************************************************************/
			returnStatus = syncImportStreamBegin(itco.getImportConfig(), bsession, dataStream,
					              importOptions, itco);
		} catch (Exception e) {
			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
			} else {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
			String vname = "";
			Object[] vargs = {vname};
			throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn", vargs, e, bsession);
		}finally {

		    try {
				if(customConnection != null){
					customConnection.closeIfLocal();
			    }
			}catch (Exception e) {
			}

			try {
				if(chSession != null){
					chSession.closeIfLocal();
				}
			}catch (Exception e) {
			}

		}

		return returnStatus;
	}

	/**
	 * Runs a job-based stream import. Returns true if the batch did not start
	 * and the job should be aborted.
	 */
	public boolean importStreamJob(Bjob job, BjobHistory jobHistory,
	                               Bsession bsession) throws CatalogException {
		boolean abortFlag = false;
		Long jobId = job.getJobId();
		PrintWriter logFileWriter = null;
		String fullLogFileName;

		/* Variable declarations */
		CustomDbConnection customConnection	= null;
		CustomHibernateSession chSession = null;
		Transaction trx = null;

		ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();

		try {
			getLogger().log(Level.INFO, " jobId: " + jobId);

			// Make sure the user's session is valid, otherwise fail.
			if (bsession == null) {
				Object[] vargs = new Object[0];
				throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
			}

			/** Create a connection and hibernate session for this syncIn  */
			customConnection	= new CustomDbConnection();
			customConnection.getConnection();

			chSession 			= new CustomHibernateSession(factory);
			Session session		= chSession.getSession();

			JobXmlObj jobXmlObj =  (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());

			// Get the hash table stored in the record and parse the data into the correct
			// columns and objects
			HashMap<String, Object> dataHash = (HashMap<String, Object>)jobXmlObj.getDataHash();
			Long importConfigId = jobXmlObj.getImportConfigId();
			BimportConfig importConfig 	= icFacade.getImportConfig(importConfigId, bsession);
			String fileDateExt = composeFileDateExtension();

			// create new log file name
			String importFileName = null;
			ImportOptionsObj importOptions = new ImportOptionsObj();
			String errorFileName = null;
			String logIdName = "import" + importConfigId + "_" + fileDateExt;
			fullLogFileName = (String)dataHash.get("logFilePath");
			// create log file writer
			logFileWriter = createLogWriter(fullLogFileName, bsession);

			// delimit any previous validation errors for the job
			writeLog(logFileWriter,
				     MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime()));

			// Setup import options
			setupImportOptions(null, null, importOptions, jobXmlObj, dataHash, importFileName,
							   importConfig, bsession, session);

			// save sync in options and add it to the log file
			try {
				recordSyncInOptions(logFileWriter, null, importOptions, importConfig.getImportConfigId(), job,
									errorFileName, importFileName, null,
									bsession, null);
			}
			catch (Exception e) {
			  writeLog(logFileWriter, " ... non-fatal problem recording the syncIn options.\n");
			}
			// Reset status bar
			job.setBatchInd(new Long(1L));
			job.setStatus(new Long(100L));
			// we are going to do a synchronous syncin here.

			if (importOptions.getShouldValidateAfterSyncIn() ) {
			   job = setJobDataToSpecialPopulation(jobId, "_VALIDATION",
												   "yes", null , null, bsession);
			   trx = session.beginTransaction();
			   jobHistory.setBjob(job);
			   session.saveOrUpdate(jobHistory);
			   DataAccessHelper.commitHibernateTrx(trx);
			}

			trx = session.beginTransaction();
			jobHistory.setTotalItems(new Long(0));
			jobHistory.setProcessingCount(new Long(0));
			// set the job status to SYNC_JOB_IMPORT_CONFIG_RUNNING in the history record
			jobHistory.setStatus(EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING);
			jobHistory.setMessageId(null);

			session.saveOrUpdate(jobHistory);
			session.saveOrUpdate(job);

			DataAccessHelper.commitHibernateTrx(trx);
            CatalogSyncInEngine siEngine = new CatalogSyncInEngine(bsession);
		    //***********	do Job Based import ****************************************************

			boolean batchStarted = siEngine.importStreamJob(job, jobHistory, logFileWriter,
						importOptions, importConfig, bsession);
			if(batchStarted){
				// the batch started; mark the job as a child job
				job.setStatus(new Long(99L));
				session.saveOrUpdate(job);
			}else{
				// batch job failed; set the abort flag
				abortFlag = true;
			}
		} catch (Exception e) {
		    try {
			    job.setStatus(new Long(-1L));
				storeJob(job, bsession);
		    }catch (Exception e1) {
		    }

			if (e instanceof CatalogException) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
				writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
			} else {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				writeLog(logFileWriter, e.getMessage());
			}
			String vname = "";
			Object[] vargs = {vname};
			throw new CatalogException("jobs.facade", "jobs.facade.error.syncIn", vargs, e, bsession);
		}finally {
		    try {
				if(customConnection != null){
					customConnection.closeIfLocal();
			    }
			}catch (Exception e) {
			}

			try {
				if(chSession != null){
					chSession.closeIfLocal();
				}
			}catch (Exception e) {
			}

		}

		return abortFlag;
	}

}
