package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Splits a deduplication import into ID pages and sends each page as a numbered batch message for
 * the sync-in job.
 */
public class CatalogSyncInEngine {

	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	/**
	 * Taken from "catalog.page.size" when the class loads, defaulting to 50; a non-numeric value
	 * makes parseInt throw and the class fails to initialise.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(CatalogSyncInEngine.env.getConfig("catalog.page.size", "50"));
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected static AdminFacade adminFacade = AdminFacade.getNewInstance();
	protected BjobHistory syncInHistoryVO;
	protected Bsession bsession;
	protected HashMap<Long, String> priKeyNames = new HashMap<>();
	protected PrintWriter logFileWriter = null;
	protected HashMap<String, Long> syncOptionInds = new HashMap<>();

	/**
	 * Stores the sync-in job settings for a deduplication import and sends the item ids
	 * of the given view page by page as batch messages.
	 * @param viewName
	 * @param clientJob
	 * @param priKeyNames
	 * @param importOptions
	 * @param syncInHistoryVO1
	 * @param attrMap
	 * @param nonPriKeyNames
	 * @param conn
	 * @param session
	 * @param bsession1
	 * @return total batches for this syncin job, 0 when aborted
	 */
	private int syncDeduplicationResultBatches(String viewName, Bjob clientJob, HashMap<Long,String> priKeyNames, ImportOptionsObj importOptions,
			BjobHistory syncInHistoryVO1, HashMap<String, String> attrMap, ArrayList<String> nonPriKeyNames,
			Connection conn, Session session, Bsession bsession1) throws Exception{
		JMSConnectionCustomObj jmsConnectionCustomObj = null;
		int totalBatches = 0;
		if(viewName!=null){

			// get record list
			logger.log(Level.INFO, "Enter - viewName " + viewName);	

			int startRow = 1;
			int endRow = PAGE_SIZE;
			int pageSize = PAGE_SIZE;

			ArrayList<Long> clientImportIdList = getItemIdList(viewName, "ID", startRow, endRow, conn);

			int tmpTotal = getTableCount(viewName, " ", conn);

			// The history is created with the view's row count and zero processed items.
			syncInHistoryVO1.setTotalItems(new Long(tmpTotal));
			syncInHistoryVO1.setProcessingCount(new Long(0));
			// For this import the message id holds the deduplication repository name.
			syncInHistoryVO1.setMessageId(importOptions.getDeduplicationRepoName());

			// The history is committed before any batch is sent, so its totals are saved even if
			// the job aborts or sends nothing.
			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(syncInHistoryVO1);
			DataAccessHelper.commitHibernateTrx(trx);

			Long syncInJobId = clientJob.getJobId();	
			// Numbering continues from the last batch number stored for this job, so batch ids
			// keep rising across runs.
			long batchNum = SyncInJobSetting.getInstance().getLastBatchNum(syncInJobId);

			// An abort here returns 0 before any settings are stored or any batch is sent.
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				updateSyncInHistoryStatus(session);
				return 0;
			}

			// When the first page is empty, no settings are stored and 0 is returned.
			if (clientImportIdList != null && clientImportIdList.size() > 0) {

				Bview viewVO = null;
				BmasterRepository masterRepo = clientJob.getBmasterRepository();

				int totalItems = getImportTotalCount(conn, viewName);
				boolean bdelete = false;
				boolean bupdate = true;
				boolean binsert = true;
				boolean isSqlServer = DataAccessHelper.isSQLServer;

				HashMap<Long, String> itemStateFieldMap = new HashMap<Long, String>();
				HashMap<Long, ArrayList<BviewColumn>> keyMap = null;
				boolean bsynchAll = false;
				HashMap<String,String> attrDefaultOverrideMap = new HashMap<String, String>();
				HashMap<String,String> csDefaultValuesMap = initializeAttrDefaultValues(masterRepo.getMasterRepositoryId(), 
						attrDefaultOverrideMap, syncInJobId, conn, bsession1);
				HashMap<Long, String> configDefaultValuesMap = new HashMap<Long, String>();
				boolean useAlternateKeys=false;
				boolean isMulTaxNode=false;

				String slanguage = null;
				List<BruleMapping> preSaveBcodeList = RuleFacade.getInstance().getPreSaveRuleMappingListByRepoId(
						masterRepo.getMasterRepositoryId(), bsession);
				// Passed on as the string flag "1" or "0", not as a boolean.
				String isKeepRepoValuesWhenNull = "0";

				if(importOptions.getKeepRepoValuesIfNull()){
					isKeepRepoValuesWhenNull = "1";
				}

				logger.log(Level.INFO,"Store syncIn job settings");

				String defaultTaxNodeValue = null;
				String repoFreqMaxStr=null;
				// Settings must be stored before the first batch is sent. Deduplication allows
				// update and insert but never delete, and passes no view or key map.
				SyncInJobSetting.getInstance().setSyncInJobSetting(syncInJobId, syncInHistoryVO1, logFileWriter, 
						viewName, priKeyNames, nonPriKeyNames, bdelete, bupdate, masterRepo, viewVO,
						syncOptionInds, binsert, bsynchAll, isSqlServer, useAlternateKeys, keyMap, 
						importOptions, defaultTaxNodeValue,isMulTaxNode, csDefaultValuesMap,
						null, null, null, null, null, null
						,null,"0", isKeepRepoValuesWhenNull,repoFreqMaxStr,
						slanguage, null, itemStateFieldMap, configDefaultValuesMap);

				SyncInJobSetting.getInstance().setColPositionToFNameMap(syncInJobId, importOptions.getColPositionToFNameMap());
				SyncInJobSetting.getInstance().setErrorFileWriter(syncInJobId, importOptions.getErrorFileWriter());
				SyncInJobSetting.getInstance().setAttrDefaultOverrideMap(syncInJobId, attrDefaultOverrideMap);
				SyncInJobSetting.getInstance().setPreSaveRuleList(syncInJobId, preSaveBcodeList);
				SyncInJobSetting.getInstance().setIsDeduplicationImport(syncInJobId, true);

				//set multi-language selection
				if(importOptions.getSyncToLanguage() != null && importOptions.getSyncToLanguage().trim().length() > 0){
					String language = importOptions.getSyncToLanguage();
					SyncInJobSetting.getInstance().setMultiLanguageSelection(syncInHistoryVO.getBjob().getJobId(), language);

					Blanguage languageObj = adminFacade.getLanguageByExtension(language, bsession);

					if(languageObj != null && languageObj.getDefaultInd() != null && languageObj.getDefaultInd().intValue() == 1){
						//language is default
						SyncInJobSetting.getInstance().setIsDefaultLanguage(syncInHistoryVO.getBjob().getJobId(), true);
					}
				}

				//check if code set is required for owner format attribute
				MasterRepositoryObject repositoryObject = repositoryFacade.getMasterRepository(masterRepo.getMasterRepositoryId(), bsession1);
				Bsession useSession = getUserSession(bsession1);
				// The owner code set and the user's group map are stored only when owner edit
				// permission must be checked and the repository has an owner format attribute.
				if(repositoryItemFacade.needCheckOwnerEditPermision(repositoryObject, useSession)){
					if(repositoryObject.getOwnerFmtAttr() != null){
						OrderedHashMap<String, BcodeSetDetail> codeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(
								repositoryObject.getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, useSession);
						HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(useSession);
						SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(syncInJobId, codeSetMap);
						SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(syncInJobId, curUserGroupNameToIdMap);
					}
				}

				logger.log(Level.FINE, "Start loop through batches");
				jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
				// Row bounds are 1-based and inclusive. With a page size of 50, rows 1 to 50 are
				// sent first, then rows 51 to 100, until startRow passes totalItems.
				while (clientImportIdList != null && startRow <= totalItems) {

					logger.log(Level.FINE, "loop startRow" + startRow);

					batchNum++;
					totalBatches++;
					logger.log(Level.FINE, "Send notification of batchid=" + batchNum);
					JobsFacade.getNewInstance().sendBatchMessage(syncInJobId,
							1, new Long(batchNum), clientImportIdList, bsession1, jmsConnectionCustomObj);

					flushLog();
					// Abort is checked after each batch is sent. An abort returns 0 rather than
					// the number of batches already sent.
					if (checkAbortStatus()) {
						SyncInJobSetting.getInstance().abort(syncInJobId);
						logger.log(Level.INFO, "aborted");
						return 0;
					}

					startRow = endRow+1;
					endRow = endRow+pageSize;

					logger.log(Level.FINE, "Processed " + batchNum + " batches with "+ startRow + " items out of " + totalItems + " items" );

					logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);

					// re-query item ids for the next page
					clientImportIdList = getItemIdList(viewName, "ID", startRow, endRow, conn);

				}

				// close connection
				if(jmsConnectionCustomObj != null){
					// Close errors are ignored so that the last batch number is still stored and
					// the count is returned.
					try{
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					}catch(Exception ex){
						//suppress error
					}
				}

				// Stored so that a later run continues numbering after this batch.
				SyncInJobSetting.getInstance().setLastBatchNum(syncInJobId, new Long(batchNum).intValue());
				flushLog();
			}
		}
		return totalBatches;
	}

}
