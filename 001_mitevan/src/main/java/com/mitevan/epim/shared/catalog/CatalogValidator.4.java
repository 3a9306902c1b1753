package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * This is the base for validation jobs. Each run keeps its job history, status, log writer and the
 * master detail of the repository being validated in instance fields, so one instance serves a
 * single job at a time.
 */
public abstract class CatalogValidator implements  BaseCatalogValidator{


	protected BjobHistory historyVO = null;
	protected Long jobId = null;

	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected PrintWriter logFileWriter = null;
	protected HashMap<String, String> reportValidationLevelIdToLebelMap = new HashMap<String, String>();
	protected final static String CRLF = System.getProperty("line.separator");
	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;
	protected StringBuffer errorMessages = new StringBuffer();

	protected Bsession bsession;


	protected MasterDetailObject masterDetailObject = null;

	protected MasterDetailObject systemMdo;

	protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
	protected JobsFacade jobsFacade = JobsFacade.getInstance();
	protected int validateAtLevel = 1;

	private Long repositoryId = null;
	private SessionFactory factory;



	/** 
	 * Validates the items of every repository in the import config and records the job outcome.
	 * @param theBHisory
	 * @param savedSet
	 * @param ic
	 * @param bsession
	 * @return false when the job was aborted, true otherwise
	 * @throws CatalogException
	 */
	public boolean validateExchangeTemplateJob(BjobHistory theBHisory, BsavedSet savedSet, BimportConfig ic, Bsession bsession) throws CatalogException{
		logger.log(Level.INFO, "Enter");

		// Each repository is fetched once with this row window, from row 1 to row 10000. No
		// further page is requested.
		int endRow = 10000;
		int startRow = 1;
		boolean result = true;


		List<BpendingRequest> prList = null;
		List<BtextSearchConfig> tscList = null;
		BtextSearchConfig linkTsc = null, stateTsc = null;
		boolean doTextMarkUp = false;
		SearchCriteria singleFilter = null;
		SortCriteria singleSort = null;
		BuserPreference userPref = null;
		boolean includeAllDynAttr = true;
		int getTotalInd = 0;

		boolean fromRestApi =false; 
		boolean doCheckDynamicAttr = true;
		boolean bulkRuleValidation = true;


		SearchOption searchOption = new SearchOption();
  		searchOption.setIncludeLangAttr(true);
  		searchOption.setItemIdOnly(false);


		CustomRepositoryItemList repoList = null;

		HashMap<String, String> numItemsValidatedMap = new HashMap<String, String>();  
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;

		// This runs before the try block, so a failure here happens before any session or
		// connection is opened.
		checkForNullHistory(theBHisory);



		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		
		try{

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();


			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			initializeExchangeTemplateJobSettings(theBHisory, conn);

			recordJobOptions (logFileWriter, theBHisory.getBjob(), savedSet, ic, bsession);

			String icName = ic.getName();
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime(), icName));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime(), icName));


			// Abort is checked once, before any repository is processed. The finally block still
			// closes the session and connection on this early return.
			if (checkAbortStatus()){
				logger.log(Level.FINE, "abort after updating history status");
				historyVO.setStatus(EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT);
				updateValidationHistoryStatus(null, false);

				return false;
			}

			int numRepos = ic.getBimportConfigDetails().size();

			// validate each repository of the import config in order
			for(int i = 1; i<= numRepos; i++){
				BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(ic, i);

				Long repoId = icd.getBmasterRepository().getMasterRepositoryId();
				MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repoId, bsession);



				masterDetailObject = repositoryFacade.getMasterDetail(repoId, bsession);

				// The same master detail is loaded twice: once under the user's session and once
				// under the system user session, held in systemMdo.
				systemMdo = repositoryFacade.getMasterDetail(repoId, DataAccessHelper.getSystemUserSession());


				repositoryId = repoId;

				masterDetailObject.setAttrValidationRuleMap(null);
				masterDetailObject.setBulkRuleList(null);





				// get the attribute security map
				attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(repoId, 0, bsession);                     

				initialize();
				initializeSummaryMap(masterDetailObject);


				BaseCatalog bc = CatalogFactory.getInstance().
				getCatalog(mro.getMasterRepository().getBprofile(),
						bsession);
				writeLog(new StringBuilder("Validate: ")
				.append(mro.getMasterRepository().getName()).toString());

				int numValidated = 0;




				// do bulk rule validation...
				if(bulkRuleValidation){
					logger.log(Level.INFO, new StringBuilder().append(ic.getName()).append("- Start applyBulkRules").toString());
					// The bulk-rule phase is persisted as its own status. Status goes back to
					// running only after doBulkRuleValidation returns.
					status = EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING;
					updateValidationHistory(session, false, false);
					try{
						doBulkRuleValidation(savedSet, null, jobId,  validateAtLevel, session);
						status = EPIMConstants.VALIDATION_JOB_RUNNING;
						updateValidationHistory(session, false, false);
					}catch(Exception ee){
						ee.printStackTrace();
						logger.severe(ee.getMessage());
						status = EPIMConstants.VALIDATION_JOB_ERROR;
						updateValidationHistory(session, false, false);
						Object[] vargs = {};
						throw new CatalogException("catalog.validator",
								"catalog.error.validation",
								vargs,
								bsession);
					}
					logger.log(Level.INFO, new StringBuilder().append(ic.getName()).append("- finish applyBulkRules ").toString());

				}

				List<BsavedSet> savedSetList = null;

				// With no saved set, a null list is passed and the item list is not limited to a
				// saved set.
				if (savedSet != null) {
					savedSetList = new ArrayList<BsavedSet>();
					savedSetList.add(savedSet);
				}


				// get the list of items to be validated
				repoList = repositoryDataFacade.getUserItemList(mro,
						bc,
						mro.getMasterRepository().getBprofile().getProfileId(),
						userPref,
						includeAllDynAttr,
						savedSetList, prList, tscList, linkTsc, stateTsc, doTextMarkUp,
						singleFilter, singleSort,  getTotalInd, startRow, endRow,  attrSecurityMap, searchOption, bsession, fromRestApi);



				if(repoList!=null && repoList.getItems()!=null && repoList.getItems().size()>0){
					Iterator iter = repoList.getItems().iterator();

					while(iter.hasNext()){
						CustomRepositoryItem cri = (CustomRepositoryItem)iter.next();




						// A failure on one item is logged at FINE and skipped. That item is not
						// counted in numValidated, and the loop goes on with the next item.
						try{
							int validationCode = 2;
							// This local buffer hides the field of the same name. It is new for
							// each item, so one item's messages never carry over into the next
							// item's report.
							StringBuffer errorMessages = new StringBuffer();
							validateItemData(validationCode, doCheckDynamicAttr, cri, session, true, false);

							// Only items flagged with errors are written to the log. Items without
							// errors are still counted.
							if(cri.getHasErrorInd()!=null && cri.getHasErrorInd() > 0){
								composeErrorMessages(cri, masterDetailObject, errorMessages);
								writeValidationErrors(cri, errorMessages);
							}
							numValidated++;

						}catch(Exception e){
							e.printStackTrace();
							logger.log(Level.FINE, new StringBuilder("exception msg = ").append(e.getMessage()).toString());
						}


					}
				}

				// The count is keyed by repository name. If two repositories share a name, the
				// later count replaces the earlier one. An empty or null item list still records
				// "0".
				numItemsValidatedMap.put(mro.getMasterRepository().getName(), new StringBuilder().append(numValidated).toString());



				logger.log(Level.FINE, new StringBuilder("Loop end at startRow = ").append(startRow).toString());


				logger.log(Level.FINE, "flush log");
				flushLog();



			}

			cleanUpSavedSet(savedSet);

			historyVO.setStatus(EPIMConstants.VALIDATION_JOB_COMPLETED);
			session.saveOrUpdate(historyVO);

			writeValidatedCounts(numItemsValidatedMap);
			// The job is detached before the flush, so the flush does not write this copy, and
			// setJobStatus can attach the instance it loads without two copies of the same job in
			// one session.
			session.evict(theBHisory.getBjob());
			session.flush();

			// This runs after the history is saved and flushed. It commits in its own transaction,
			// so the job row changes only once the whole loop has finished.
			setJobStatus(session);
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime(), icName));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime(), icName));

			logger.log(Level.FINE, "flush log");
			flushLog();

			logger.log(Level.FINE, "close log");
			closeLog();


		}catch(CatalogException ex){
			historyVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
			updateValidationHistoryStatus(null, false);
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.validate.failed", bsession), ex);
			result = false;

			// write to log file
			writeLog(new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.validate.failed", bsession)))
			.append("  EXCEPTION: ").append(formatErrorMessage(ex))
			.toString());

			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validate.processed", bsession)
					, String.valueOf(historyVO.getProcessingCount()), String.valueOf(historyVO.getTotalItems())));


			closeLog();

			Object[] vargs = {};
			throw new CatalogException("catalog.validator",
					"catalog.error.validate",
					vargs,
					ex,bsession);
		}catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.clone.failed", bsession), ex);
			result = false;

			// write to log file
			writeLog(new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.clone.failed", bsession)))
			.append("  EXCEPTION: ").append(formatErrorMessage(ex))
			.toString());
			

			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validate.processed", bsession)
					, String.valueOf(historyVO.getProcessingCount()), String.valueOf(historyVO.getTotalItems())));


			closeLog();
			Object[] vargs = {};
			throw new CatalogException("catalog.validator",
					"catalog.error.validate",
					vargs,
					ex,bsession);
		}finally{
			// Both resources are closed only if local, and close failures are swallowed so they
			// cannot hide the exception being thrown.
			try{
				if(chSession!=null)
					chSession.closeIfLocal();
			}catch(Exception ee){}

			try{
				if(customConnection!=null)
					customConnection.closeIfLocal();
			}catch(Exception ee){}


		}
		logger.log(Level.INFO, "Exit");
		return result;

	}

	/**
	 * Sets the job status to 1, clears its batch flag and next execution time,
	 * unless the status is already 1.
	 * @param session
	 * @throws Exception
	 */
	private void setJobStatus(Session session) throws Exception {
		Bjob job = jobsFacade.getJob(jobId, bsession);


		// A job with a null status, or a status already at 1, is left unchanged and no transaction
		// is opened.
		if(job.getStatus()!=null && job.getStatus().intValue()!=1){
			job.setStatus(new Long(1L));
			job.setBatchInd(new Long(0));
			job.setNextExecutionTime(null);

			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(job);
			trx.commit();
		}
	}


	/**
	 * This can return null, and the callers then append the text "null" to the log line.
	 */
	private static String formatErrorMessage(Exception ex){
		String msg = ex.getMessage();
		return msg;

	}

	private void composeErrorMessages(CustomRepositoryItem itemData, MasterDetailObject mdo, StringBuffer errorMessages)throws Exception{

		for(Iterator iter1 = mdo.getFormatAttrMap()
		.getKeyList()
		.iterator(); iter1.hasNext();) {

			
			Long formatAttrId = (Long) iter1.next();



			BformatAttr attr = (BformatAttr)mdo.getFormatAttrMap()
			.get(formatAttrId);

			// Item values are keyed by "F_" plus the format attribute id, so id 42 looks up
			// "F_42".
			String itemDataKey = new StringBuilder("F_")
			.append(formatAttrId.toString())
			.toString();

			CustomFormatAttrValue cfa = null;

			if(itemData.getItemMap().containsKey(itemDataKey)){

				cfa = (CustomFormatAttrValue)itemData.getItemMap()
				.get(itemDataKey);
			}

			if(cfa != null){

				if((cfa!=null)&&(cfa.getErrorList()!=null&&cfa.getErrorList().size()>0)){


					Long ruleLevel = null;
					String ruleLabel = "";



					for(int i=0;i<cfa.getErrorList().size();i++){

						// rule level defaults to 5 when missing
						try{
							ruleLevel = (Long)cfa.getErrorRuleLevelList().get(i);

							if(ruleLevel==null){

								ruleLevel = new Long(5);
							}
						}catch(Exception e){

							ruleLevel = new Long(5);
						}

						ruleLabel = 
							(String)reportValidationLevelIdToLebelMap.get(ruleLevel.toString());

						// If no label is mapped for the level, a generated one is used instead, so
						// level 5 becomes "Level_5".
						if(ruleLabel == null || ruleLabel.equals("")){

							ruleLabel = new StringBuilder()
							.append("Level_")
							.append(ruleLevel.toString())
							.toString();
						}

						// Each error adds "label - message; ". For example, two errors at level 5
						// with no mapped label give "Level_5 - A; Level_5 - B; ".
						errorMessages.append(new StringBuilder()
						.append(ruleLabel)
						.append(" - ")
						.append((String)cfa.getErrorList().get(i))
						.append("; ")
						.toString());

					}
				}
			}



		}


	}


	private void writeValidationErrors(CustomRepositoryItem cri, StringBuffer errorMessages) throws Exception{

		// A header line naming the item is written first, then all of the item's composed messages
		// on the next line.
		writeLog(new StringBuilder(String.valueOf(MessageHelper.formatMessage
				(env.getMessageByLocale("catalog.validation.critical", bsession)
						, getItemIdentifier(cri))))
						.append(CRLF)
						.append(errorMessages.toString())
						.toString());
	}


	



	/**
	 * Only options 0 and 1 build a config, and any other value returns null. The two options
	 * differ only in the default value of the second attribute.
	 */
	private BtextSearchConfig constructTscForJob(int validationJobOption){

		BtextSearchConfig tsc = null;

		if (validationJobOption == 1){

			logger.log(Level.INFO, "Validate both errored or unvaliadted items");

			tsc = new BtextSearchConfig();
			// The ids are negative and counted down from the current time, so the two attributes
			// get distinct ids. With a time of 1000 they would be -1000 and -1001.
			long newTextSearchConfigAttrId = -1 * System.currentTimeMillis(); 

			tsc.setAndOrInd(new Long(1L));

			BtextSearchConfigAttr tsca1 = new BtextSearchConfigAttr();
			tsca1.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca1.setItemStateColumn(new Long(-100L));

			tsca1.setSearchTypeCode(new Long(18L));
			tsca1.setSynonymInd(new Long(0L));

			BtextSearchConfigAttr tsca2 = new BtextSearchConfigAttr();
			tsca2.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca2.setItemStateColumn(new Long(-100L));

			tsca2.setSearchTypeCode(new Long(20L));
			tsca2.setDefaultValue("(1,2,3)");
			tsca2.setSynonymInd(new Long(0L));

			HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
			textSearchConfigAttrsHashSet.add(tsca1);
			textSearchConfigAttrsHashSet.add(tsca2);

			tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);

		}else if(validationJobOption == 0){
			logger.log(Level.SEVERE, "Validate only unvalidated items");
			tsc = new BtextSearchConfig();
			long newTextSearchConfigAttrId = -1 * System.currentTimeMillis(); 

			tsc.setAndOrInd(new Long(1L));

			BtextSearchConfigAttr tsca1 = new BtextSearchConfigAttr();
			tsca1.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca1.setItemStateColumn(new Long(-100L));

			tsca1.setSearchTypeCode(new Long(18L));
			tsca1.setSynonymInd(new Long(0L));

			BtextSearchConfigAttr tsca2 = new BtextSearchConfigAttr();
			tsca2.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca2.setItemStateColumn(new Long(-100L));

			tsca2.setSearchTypeCode(new Long(20L));
			tsca2.setDefaultValue("(2)");
			tsca2.setSynonymInd(new Long(0L));

			HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
			textSearchConfigAttrsHashSet.add(tsca1);
			textSearchConfigAttrsHashSet.add(tsca2);

			tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);

		}
		return tsc;	
	}


}
