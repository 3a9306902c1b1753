package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Base for catalog validators. validateMultiThreadJob counts the items, stores per-job settings,
 * optionally runs bulk rules, then sends item ids page by page as batch messages; it does not
 * validate the items itself.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {

	protected String bulkRuleTableName = null;
	protected String statusTmpTableName = null;
	protected Long jobId;
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected PrintWriter logFileWriter;
	protected PrintWriter csvLogFileWriter;
	protected long buildCorrectionFileTypeCode = 0L;
	protected long defReportValidationLevel = 1L;
	protected long reportValidationLevel = defReportValidationLevel;
	/**
	 * Read once when the class loads, with a default of 5000. A non-numeric setting fails class
	 * initialization. The row counters in the batch loop also step by this value.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(CatalogValidator.env.getConfig("catalog.page.size", "5000"));
	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;
	protected long totalItems = 0L;
	protected long processedItem = 0L;
	protected BjobHistory validationHistoryVO;
	protected BuserPreference validationUserPref;
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;
	protected Bprofile profile;
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
	protected SavedSetFacade savedSetFacade_ = SavedSetFacade.getNewInstance();
	private HashMap<Long, Collection<Brule>> attrValidationRuleHash = new HashMap<Long, Collection<Brule>>();
	private List<Brule> normalizationRuleList = new ArrayList<Brule>();
	private List<Brule> bulkRuleList = new ArrayList<Brule>();
	protected boolean applyBulkRules = false;
	private HashMap<Long, String> csvHeaderMap = new HashMap<Long, String>();
	protected HashMap<String, FastDateFormat> validDateFormatsMap = new HashMap<String, FastDateFormat>();
	protected HashMap<String, FastDateFormat> validTimestampFormatsMap = new HashMap<String, FastDateFormat>();
	protected HashMap<String, FastDateFormat> validYearFormatsMap = new HashMap<String, FastDateFormat>();
	private Long repositoryId = null;
	private int validationJobOption = 0;
	private int validationJobType = 0;
	private SessionFactory factory;
	private OrderedHashMap<Long, BformatAttr> summaryAttrListMap = new OrderedHashMap<Long, BformatAttr>();
	protected FastDateFormat thisDateTimeFormat = null;
	protected FastDateFormat thisDateFormat = null;
	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Prepares a validation job and sends its item ids as batch messages to be validated.
	 */
	@Override
	public boolean validateMultiThreadJob(BjobHistory validationHistoryVO, CustomValidationOptions options, MasterDetailObject masterDetailObject) throws CatalogException {		
		logger.log(Level.INFO, "Enter");
		int jobOption = 2;
		int jobType = 0;
		int jobRecords = 4;
		String savedSetName = null;
		boolean fromSyncIn = false;
		boolean doDynamicAttrCheck = false;
		boolean doLogFileWrite = true;
		int validateAtLevel = 1;
		long doCorrectionFileTypeCode = 0;
		long curReportValidationLevel = this.defReportValidationLevel;
		if (options != null){
			jobOption = options.getJobOption();
			jobType = options.getJobType();
			jobRecords = options.getJobRecords();
			savedSetName = options.getSavedSetName();
			fromSyncIn = options.getFromSyncIn();
			doDynamicAttrCheck = options.getDoDynamicAttrCheck();
			doLogFileWrite = options.getDoLogFileWrite();
			validateAtLevel = options.getValidateAtLevel();
			doCorrectionFileTypeCode = options.getDoCorrectionFileTypeCode();
			curReportValidationLevel = options.getReportValidationLevel();
		}
		boolean result = true;
		
		this.validationJobOption = jobOption;
		this.validationJobType = jobType;
		this.buildCorrectionFileTypeCode = doCorrectionFileTypeCode;
		this.reportValidationLevel = curReportValidationLevel;
		
		new CatalogSyncInEngine(this.bsession);
		Bsession thisJobUserSession = this.bsession;
		// Falls back to this.bsession when the lookup returns null or throws. Any exception,
		// including one from a null validationHistoryVO, is only printed here, so the argument
		// check below still runs. The job user session scopes the item count and the item id
		// query, while messages and logs keep using bsession.
		try{
		    Bsession JobUserSession = CatalogSyncInEngine.getJobUserSession(this.bsession, validationHistoryVO.getBjob());
		    if(JobUserSession != null){
		    	thisJobUserSession = JobUserSession;
		    }
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		
		// Sync-in jobs never build a correction file. This runs after the field was set from the
		// options, so it overrides them, and the zero is what reaches the job settings.
		if(fromSyncIn)
			buildCorrectionFileTypeCode = 0;
		long jobStartTime = System.currentTimeMillis();
		ItemIdPager pager = null;
		// A job id and a master repository id are required. Without them the status becomes ERROR
		// and the call fails before any resource is opened.
		if (validationHistoryVO == null || validationHistoryVO.getBjob() == null || validationHistoryVO.getBjob().getJobId() == null
				|| !(masterDetailObject != null && masterDetailObject.getMasterRepository() != null && masterDetailObject.getMasterRepository().getMasterRepositoryId() != null) ) {
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.error.validation", bsession));
			result = false;
			status = EPIMConstants.VALIDATION_JOB_ERROR;
			Object[] vargs = {};
			throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession);
		} else {
			// Declared outside the try so the finally block can release whichever of them was
			// created.
			CustomHibernateSession chSession = null;
			CustomDbConnection customConnection = null;
			JMSConnectionCustomObj jmsConnectionCustomObj = null;
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
	
				factory = DataAccessManager.getFactory();
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				status = EPIMConstants.VALIDATION_JOB_RUNNING;
				
                this.masterDetailObject = masterDetailObject;
                this.validationHistoryVO = validationHistoryVO;
                
                this.repositoryId = masterDetailObject.getMasterRepository().getMasterRepositoryId();
                
				BsavedSet savedSet = retrieveSavedSet(savedSetName, repositoryId, bsession);
				
				initialize();
				this.initializeCatalogProperties(session, conn, fromSyncIn, validationHistoryVO.getBjob().getJobId(), options.getOutputFileFormat());

				// Abort before counting: the history is updated and false is returned, and the
				// finally block still closes what was opened.
				if(checkAbortStatus()) {
					logger.log(Level.FINE, "abort after updating history status");
					updateValidationHistoryStatus(session, fromSyncIn);
					return false;
				}

				recordOptions(logFileWriter, validationHistoryVO.getBjob(), jobOption, jobType, jobRecords, savedSetName, doDynamicAttrCheck, doLogFileWrite, validateAtLevel);

				// The same start message goes to the server log and to the job log file.
				logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));
				
				// The fallback of -1 only affects log text, since the ids were checked above.
				long loggingJobId = (validationHistoryVO != null && validationHistoryVO.getBjob() != null && validationHistoryVO.getBjob().getJobId() != null ? validationHistoryVO.getBjob().getJobId() : -1);
				long timingEvent1 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Calling preLoadCodeSetDetails");
				preLoadCodeSetDetails(session);
				long timingEvent2 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Return from preLoadCodeSetDetails " + (timingEvent2 - timingEvent1) + "ms.");
				
				BtextSearchConfig tsc = null;
				// These lines only log. A jobRecords of 5 with a saved set is logged as a
				// saved-set run and 4 as all items; the selection itself comes from savedSet and
				// the search config built from jobOption.
				if (jobRecords == 5 && savedSet != null) {
					logger.log(Level.INFO, "Validate items from savedSet: " + savedSet.getName());
				} else if (jobRecords == 4) {
					logger.log(Level.INFO, "Validate all items");
				}

				tsc = constructTscForJob(jobOption); 
				
				timingEvent1 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Calling get the total count");
				// Shadows the totalItems field, which is only assigned when items exist; on the
				// empty path the field keeps its previous value.
				long totalItems = RepositoryDataFacade.getNewInstance().getTotalCount(masterDetailObject, null, savedSet, tsc, thisJobUserSession);
				timingEvent2 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Return from get the total count " + (timingEvent2 - timingEvent1) + "ms.");
				
				if(checkAbortStatus()) {
					logger.log(Level.FINE, "abort after updating history status");
					updateValidationHistoryStatus(session, fromSyncIn);
					try{
						logger.log(Level.INFO, "close cursor");	
						repDataFacade.closeOpenCursor(bsession);
					}catch(CatalogException ee){
						//don't take action
					}
					return false;
				}
				
				// With no items the job completes at once, with no pager, temp table or batch
				// messages.
				if(totalItems > 0) {
					logger.log(Level.INFO, "totalItems=" + totalItems);
					this.totalItems = totalItems;
					validationHistoryVO.setTotalItems(new Long(totalItems));
					validationHistoryVO.setProcessingCount(new Long(processedItem));
					updateValidationHistoryStatus(session, fromSyncIn);

					
					logger.log(Level.INFO, "Store validtion job settings");
					// Handed to the job settings empty.
					HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap = new HashMap<Long, HashMap<String, BcodeSetDetail>>();
	
					// Must be decided before the settings are stored below, which record it.
					this.applyBulkRules = determineIfApplyBulkRules();
					
					// Shadows the jobId field.
					Long jobId = validationHistoryVO.getBjob().getJobId();
					
                    validationUserPref = getUserPrefForValidation(session);
					
					// Every per-job setting is registered under the job id here, before the first
					// batch message is sent below. doDynamicAttrCheck is stored as passed in, and
					// clearing it later for a repository without dynamic attribute controllers
					// does not change the stored value.
					ValidationJobSetting.getInstance().setValidationJobSetting(validationHistoryVO.getBjob().getJobId(), validationHistoryVO,
						masterDetailObject, logFileWriter, new Integer(validationJobOption), new Integer(validationJobType), fromSyncIn,
						codeSetDetailLookupMap, doDynamicAttrCheck, this.applyBulkRules, buildCorrectionFileTypeCode, this.reportValidationLevel, validationUserPref);
					ValidationJobSetting.getInstance().setOptions(jobId, options);	
					ValidationJobSetting.getInstance().setCsvHeader(jobId, csvHeaderMap);
					ValidationJobSetting.getInstance().setCsvLogFileWriter(jobId, csvLogFileWriter);
					ValidationJobSetting.getInstance().setDoLogFileWrite(jobId, doLogFileWrite);
					ValidationJobSetting.getInstance().setValidateAtLevel(jobId, validateAtLevel);
					ValidationJobSetting.getInstance().setAttrValidationRuleHash(jobId, attrValidationRuleHash);
					ValidationJobSetting.getInstance().setNormalizationRuleList(jobId, normalizationRuleList);
					ValidationJobSetting.getInstance().setBulkRuleList(jobId, bulkRuleList);
					ValidationJobSetting.getInstance().setThisDateTimeFormat(jobId, this.thisDateTimeFormat);
					ValidationJobSetting.getInstance().setThisDateFormat(jobId, this.thisDateFormat);
					ValidationJobSetting.getInstance().setValidDateFormatsMap(jobId, this.validDateFormatsMap);
					ValidationJobSetting.getInstance().setValidTimestampFormatsMap(jobId, this.validTimestampFormatsMap);
					ValidationJobSetting.getInstance().setValidYearFormatsMap(jobId, this.validYearFormatsMap);
					ValidationJobSetting.getInstance().setSummaryAttrListMap(jobId, this.summaryAttrListMap);
					
					// get values for dynamic attr controllers and store them with the validation job settings
					if (doDynamicAttrCheck == true) {
						boolean repoHasDAC = repoHasDynamicAttrController(masterDetailObject, bsession, session);
						if (repoHasDAC) {
							// preload the dynamic association values
				            timingEvent1 = System.currentTimeMillis();
				            if (masterDetailObject.getDynamicControlAttr() != null && masterDetailObject.getDynamicControlAttr().getBdynAssoc() != null) {
				            	logger.info(" ====Validate==== - Start loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId);
				            	long dynamicControlAttrTime = System.currentTimeMillis();
				            	
				            	// The map is only used for the size in the log lines, and a null
				            	// map is logged as size 0.
				            	HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(this.profile.getProfileId(), masterDetailObject.getDynamicControlAttr(), this.bsession);
				            	ValidationJobSetting.getInstance().addDynAssoc(validationHistoryVO.getBjob().getJobId(), masterDetailObject.getDynamicControlAttr().getBdynAssoc());
				            	if(dynAssocMap != null){
				            		logger.info("  ====Validate==== - END loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + masterDetailObject.getDynamicControlAttr().getBdynAssoc().getName() + " dynAssocMap size = " + dynAssocMap.size() + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
				            	}else{
				            		logger.info(" ====Validate==== - END loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + masterDetailObject.getDynamicControlAttr().getBdynAssoc().getName() + " dynAssocMap size is " + 0 + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
				            	}
				            	ProfileFacade.getInstance().getCodeSetDetailMap(masterDetailObject.getDynamicControlAttr().getBcodeSet().getCodeSetId(), false, bsession);
				            } else if (masterDetailObject.getDynamicControlAttr() != null) {
				            	logger.severe(" ====Validate==== - Start loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId + " DynamicControlAttr name = " + masterDetailObject.getDynamicControlAttr().getName() + " no BdynAssoc assigend ");
				            }
							
							// load the non-taxonomy dynamic control attributes
				            List<BformatAttr> nonTaxonomyDynamicControlAttrList = masterDetailObject.getNonTaxonomyDynamicControlAttrList();
				            BformatAttr nonTaxDynCtrlAttr = null;
				            if((nonTaxonomyDynamicControlAttrList != null) && ( nonTaxonomyDynamicControlAttrList.size() > 0)){
				            	
				            	Iterator<BformatAttr> iter0 = nonTaxonomyDynamicControlAttrList.iterator();
				            	while(iter0.hasNext()){				            		
				            		nonTaxDynCtrlAttr = iter0.next();
				            		
				            		// Null entries in the list are skipped.
				            		if(nonTaxDynCtrlAttr == null){ continue; }
				            		
					            	logger.info(" ====Validate==== - Start loading up nonTaxDynCtrlAttr dynamicAssoc objects and mappings jobId = " + loggingJobId);
					            	long dynamicControlAttrTime = System.currentTimeMillis();
					            	
					            	HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(profile.getProfileId(), nonTaxDynCtrlAttr, bsession);
					            	ValidationJobSetting.getInstance().addDynAssoc(validationHistoryVO.getBjob().getJobId(), nonTaxDynCtrlAttr.getBdynAssoc());
					            	if(dynAssocMap != null){
					            		logger.info("  ====Validate==== - END loading up nonTaxDynCtrlAttr dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + nonTaxDynCtrlAttr.getBdynAssoc().getName() + " dynAssocMap size = " + dynAssocMap.size() + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
					            	}else{
					            		logger.info(" ====Validate==== - END loading up nonTaxDynCtrlAttr dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + nonTaxDynCtrlAttr.getName() + " dynAssocMap size is " + 0 + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
					            	}
					            	
					            	ProfileFacade.getInstance().getCodeSetDetailMap(nonTaxDynCtrlAttr.getBcodeSet().getCodeSetId(), false, bsession);
				            	}
				            }
				            timingEvent2 = System.currentTimeMillis();
							logger.log(Level.INFO, "" + loggingJobId + "- finish loading up dynamicAssoc objects " + (timingEvent2 - timingEvent1) + "ms.");
						}else{
							// the rep has no DAC, so turn doDynamicAttrCheck to false
							doDynamicAttrCheck = false;
						}
					}
					
					// Built before bulk rules run; the pager executes it below.
					String queryStr = RepositoryDataFacade.getNewInstance().getItemIdQueryStringForBatchJob(masterDetailObject, null, savedSet, tsc, null, null, null, null, thisJobUserSession);
					
					
					if(applyBulkRules == true){					
						timingEvent1 = System.currentTimeMillis();
						logger.log(Level.INFO, "" + loggingJobId + "- Start applyBulkRules");
						// The history shows the bulk-rule phase while it runs. On success it
						// returns to RUNNING; on any failure ERROR is written before the exception
						// leaves.
						status = EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING;
						updateValidationHistory(session, fromSyncIn, false);					
						BsavedSet bulkSavedSet = null;
						try{
							doBulkRuleValidation(savedSet, null, jobId, validateAtLevel, session);
							// Registered only after doBulkRuleValidation returns, so the table
							// name is read as that call left it.
							ValidationJobSetting.getInstance().setBulkRuleTableName(jobId, bulkRuleTableName);
							status = EPIMConstants.VALIDATION_JOB_RUNNING;
							updateValidationHistory(session, fromSyncIn, false);
						}catch(CatalogException ce){
							ce.printStackTrace();
							status = EPIMConstants.VALIDATION_JOB_ERROR;
							updateValidationHistory(session, fromSyncIn, false);						
							throw ce;
						}catch(Exception ee){
							ee.printStackTrace();
							logger.severe(ee.getMessage());						
							status = EPIMConstants.VALIDATION_JOB_ERROR;
							updateValidationHistory(session, fromSyncIn, false);
							Object[] vargs = {};
							throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession);
						}finally{
							if(bulkSavedSet != null){
								savedSetFacade_.deleteSavedSet(bulkSavedSet, bsession);											
							}
						}
						timingEvent2 = System.currentTimeMillis();
						logger.log(Level.INFO, "" + loggingJobId + "- finish applyBulkRules " + (timingEvent2 - timingEvent1) + "ms.");
					}
					// create additional table for the status update
					if(!doDynamicAttrCheck){
						statusTmpTableName = this.createStatusTempTable(jobId);
						ValidationJobSetting.getInstance().setStatusTmpTableName(jobId, statusTmpTableName);
					}
					// The pager reads item ids over the same JDBC connection in pages of
					// PAGE_SIZE, and the loop below stops at the first empty page.
					pager = new ItemIdPager(conn, queryStr, PAGE_SIZE, jobId.longValue());
					logger.log(Level.INFO, "validate query : " + queryStr);
					pager.executeQuery();
					int startRow = 1;
					int endRow = PAGE_SIZE;
	
					long batchId = 0; // sync-in continues numbering from the last stored batch
					if(fromSyncIn == true){
						batchId = SyncInJobSetting.getInstance().getLastBatchNum(jobId);
					}else{
						batchId = 0;
					}
	
					ArrayList<Long> itemList = null;
					boolean done = false;
					int fetchCount = 0;
	                logger.log(Level.FINE, "Start loop through batches");
	                
	                // One JMS connection serves every batch of this job and is closed in the
	                // finally block.
	                jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
					while(!done ){
						itemList = pager.getNextPage();
						fetchCount = itemList.size();
						
						if (fetchCount == 0) {
							done = true;
							logger.log(Level.FINE, "no more item to process.");
							break;
						} else {
							logger.log(Level.FINE, "loop startRow" + startRow);
						}
						// Numbering starts at 1 for a new job. A sync-in job continues from the
						// stored number, so a last batch of 7 gives batch 8 next.
						batchId++;
						logger.log(Level.FINE, "Send notification of batchid=" + batchId);
						JobsFacade.getInstance().sendBatchMessage(validationHistoryVO.getBjob().getJobId(), 3, new Long(batchId),  itemList, this.bsession, jmsConnectionCustomObj);
						startRow = endRow + 1;
						endRow += PAGE_SIZE;
						// startRow is the first row of the next page, not a count. After batch 1
						// with a page size of 5000 it reads 5001.
						logger.log(Level.FINE, "Processed " + batchId + " batches with " + startRow  + " items out of " + totalItems + " items");
						// Checked after each send, so an abort stops only the batches not yet
						// sent. Errors from aborting the job settings are ignored.
						if (checkAbortStatus()) {
	                        try {
	                            ValidationJobSetting.getInstance().abort(validationHistoryVO.getBjob().getJobId());
	                        } catch (Exception ex) {
	                        }
	                        // An abort after at least one batch was sent returns true, unlike the
	                        // earlier abort checks. It skips storing the last batch number and the
	                        // closing log lines below.
	                        return true;
						}
					}
					// Stored for every job, not only sync-in ones. The long is narrowed to int, so
					// a number above Integer.MAX_VALUE would wrap.
					SyncInJobSetting.getInstance().setLastBatchNum(jobId, new Long(batchId).intValue());
				
	                logger.log(Level.FINE, "Loop end at startRow = " + startRow);
	               	
	                logger.log(Level.FINE, "flush log");
	                logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()-jobStartTime)));
	                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()-jobStartTime)));
	                // The log is flushed but left open on this path; the same logFileWriter was
	                // handed to the job settings above.
	                flushLog();

				}else{
					status = EPIMConstants.VALIDATION_JOB_COMPLETED;
					validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_COMPLETED);
					
					if (this.buildCorrectionFileTypeCode > 0 ){
						try{
							// The name joins the repository id and job id, so repository 12 and
							// job 345 give "corrections_12_345". A failed delete is only logged,
							// and the job still completes.
							String corrrectionFileName = "corrections_" + String.valueOf(this.repositoryId) + "_" + validationHistoryVO.getBjob().getJobId();
							validationHistoryVO.setFilename(null);
							String correctionFilePath = FileUtility.getValidPathString(getOutputPath()) + FileUtility.getValidPathString(corrrectionFileName);
							FileUtility.deleteFile(correctionFilePath);
						}catch(Exception ee){
							logger.severe("Error delting correction path", ee);
						}
					}
					
					// Both counts come from the local total, which is zero here.
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), new Long(totalItems)));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), new Long(totalItems), new Long(totalItems)));
					flushLog();
					updateValidationHistoryStatus(session, fromSyncIn);
					logger.log(Level.FINE, "flush log");
					flushLog();
					logger.log(Level.FINE, "close log");
					closeLog();	
					// Returns false although the job is COMPLETED; only the path that sends at
					// least one batch returns true.
					result = false;
				}
			} catch(CatalogException ex) {
				ex.printStackTrace();
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.validation.failed", bsession), ex);
				result = false;
				status = EPIMConstants.VALIDATION_JOB_ERROR;
				writeLog(env.getMessageByLocale("catalog.validation.failed", bsession));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), String.valueOf(getTotalItems())));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), String.valueOf(getInvalidItems()), String.valueOf(getErrors())));
				closeLog();
				Object[] vargs = {};
				throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, bsession);				
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.validation.failed", bsession), ex);
				result = false;
				status = EPIMConstants.VALIDATION_JOB_ERROR;
				writeLog(env.getMessageByLocale("catalog.validation.failed", bsession));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), String.valueOf(getTotalItems())));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), String.valueOf(getInvalidItems()), String.valueOf(getErrors())));
				closeLog();
				Object[] vargs = {};
				throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, bsession);				
			} finally { 
				try{
					logger.log(Level.INFO, "close cursor");	
					repDataFacade.closeOpenCursor(bsession);
					if (chSession != null){
                        try {
                            chSession.closeIfLocal();
                        } catch (Exception ex) {
                            //swallow
                        }
					}
					if (customConnection != null){
                        try {
                            customConnection.closeIfLocal();
                        } catch (Exception ee) {
                            //swallow
                        }
					}
					if (pager != null) {
					    try {
					        pager.cleanUp(); 
					    }catch (Exception ex){
					    }
					}
				}catch(CatalogException ce){
					//don't take action
				}
				if (jmsConnectionCustomObj != null){
					try {
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					}catch (Exception ex) {
					}
				}
			}
		}
		logger.log(Level.INFO, "Exit");
		return result;
	}

}
