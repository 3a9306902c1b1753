package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Drives sync-in for import config details. Each detail's staging table is read in pages of item
 * ids, and each page is sent as one batch message for the job.
 */
public class CatalogSyncInEngine {

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	private static ImportUtil iUtil = new ImportUtil();

	/*
	 * Bsync properties/initial data to be setup or read once
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	protected static AdminFacade adminFacade = AdminFacade.getNewInstance();

	protected BjobHistory syncInHistoryVO;

	protected Bsession bsession;

	/*
	 * primary key names
	 */
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();

	/*
	 * List of non-primary key columns found from the dynamic attribute metadata
	 */
	protected ArrayList<String> nonPriKeyList = new ArrayList<String>();
	/*
	 * log file writer for the sync process
	 */
	protected PrintWriter logFileWriter = null;

	/*
	 * table of sync options and their indexes
	 */
	protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();

	/**
	 * Returns the number of batch messages sent for this detail. It returns 0 when icd is null,
	 * when the first page is null or empty, or when an abort is seen, even if some batches were
	 * already sent.
	 */
	private int syncImportConfigDetail(
			BimportConfig ic,
			BimportConfigDetail icd,
			Long jobId,
			HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap,
			ImportOptionsObj importOptions,
			Date effectiveDate,
			String taxNodeValue,
			BjobHistory historyVO,
			OrderedHashMap<String, String> attrNamesMap,
			HashMap<Long, String> autoGenColNameMap,
			HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap,
			Connection conn,
			Session session,
			Bsession syncSession
	)
            throws Exception {
		JMSConnectionCustomObj jmsConnectionCustomObj=null;
		int batchCount = 0;
		if (icd != null) {
			logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId()
					+ " jobId: " + jobId.intValue());

			long startRow = 1;
			long endRow = PAGE_SIZE;
			long pageSizeToUse = PAGE_SIZE;

			TableColumnInfo tci = importConfigUpdatesTableMap.get(icd.getImportConfigDetailId());
			String tableName = tci.getTableName();
			String additionalWhereClause = "";
			Long damLinkParentRepoId = null;
			String damLinkRepoIdFname = "";
			String damLinkRepoNameFname = "";
			String damLinkParentRepoName = "";
			BlinkRelationship lr = isImportConfigExtendedRepo(icd, session);
			// Extended repositories use a tenth of the page size, so the default of 50 gives pages
			// of 5 rows.
			if (lr != null) {
				logger.log(Level.INFO,"setting PAGE_SIZE to: " + (PAGE_SIZE/10));
				pageSizeToUse = PAGE_SIZE/10;
				endRow = pageSizeToUse;
			}
			// The first page is read before anything else. A null or empty result skips all setup
			// and sends no batches.
			ArrayList<Long> itemList = getItemIdList(tableName, startRow, endRow, conn);

			// get table count
			int totalCount = getTableCount(tableName, " ", conn);
			historyVO.setTotalItems(new Long(totalCount));
			historyVO.setProcessingCount(new Long(0));
			historyVO.setMessageId(icd.getBmasterRepository().getName());

			// The history totals are committed in their own transaction, before any batch is sent.
			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(historyVO);
			DataAccessHelper.commitHibernateTrx(trx);

			if (importOptions.getSavedSetId() != null) {
				savedSetFacade.addRepoToSavedSet(icd.getBmasterRepository(),
						importOptions.getSavedSetId(), bsession);
			}

			// last batch number used by this job
			long batchId = SyncInJobSetting.getInstance().getLastBatchNum(jobId);

			/*
			 * check abort before processing (abort might be set from previous batches)
			 */
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				updateSyncInHistoryStatus(session);
				return 0;
			}

			if (itemList != null && itemList.size() > 0) {
				HashMap<Long, Boolean> createOnlyMap = SyncInJobSetting.getInstance()
						.getCreateOnlyMap(jobId);
				HashMap<Long, Boolean> updateOnlyMap = SyncInJobSetting.getInstance()
						.getUpdateOnlyMap(jobId);
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
				ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
				ArrayList<Long> lrIdList = iUtil.getParentLinkRelIdList(icd, session, true,
						bsession, jobId);
				HashMap<Long, HashMap<String, String>> lrJoinColFnamesMap = new HashMap<Long, HashMap<String, String>>();
				if (lrIdList != null && lrIdList.size() > 0) {
					Iterator<Long> iter = lrIdList.iterator();
					Long lrId;
					while (iter.hasNext()) {
						lrId = iter.next();
						// This relies on findIcdInOrderMap returning a node and on that node
						// mapping every link relationship id in lrIdList.
						Long parentIcdId = thisNode.getLinkRelParentIcdMap().get(lrId);
						Long parentRepoId = findParentRepoId(icdOrderMap, parentIcdId);

						BlinkRelationship thisLr = isDAMLinkRepo(icd, session);
						// The DAM filter fields are overwritten on each pass of the loop, so the
						// last DAM-linked relationship's parent repo wins. The where clause limits
						// rows to that parent repo id.
						if (thisLr != null) {
							PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
							if (damInfo != null) {
								additionalWhereClause = " and " + damInfo.getDamLinkAttrFNameRepoId()
										+ "=" + parentRepoId.longValue();
								damLinkParentRepoId = parentRepoId;
								damLinkRepoIdFname = damInfo.getDamLinkAttrFNameRepoId();
								damLinkRepoNameFname = damInfo.getDamLinkAttrFNameRepoName();
								damLinkParentRepoName =
										thisNode.getParentRepoNameMap().get(lrId);
							}
						}
						HashMap<String, String> LRJoinColFnames = iUtil
								.setupLRJoinColFnamesMap(thisNode, parentRepoId);
						lrJoinColFnamesMap.put(lrId, LRJoinColFnames);
					}
				}
				HashMap<Long, String> pviMap = initXmlPviStmtMap(icd, icdOrderMap, session,
						bsession, jobId, tableName);

				Bview viewVO = null;

				int totalItems = getImportTotalCount(conn, tableName);
				

				boolean canDelete = false;
				boolean canUpdate = true;
				boolean canInsert = true;

				boolean isSqlServer = DataAccessHelper.isSQLServer;

				HashMap<Long, String> localPriKeyNames = new HashMap<>();

				HashMap<Long, String> itemStateCols = new HashMap<Long, String>();
				boolean firstTimeSync = false;
				String parentRepoName = getParentRepoName(icd);

				BmasterRepository repo = icd.getBmasterRepository();
				// Create-only turns off updates and update-only turns off inserts. Setting both
				// allows neither.
				boolean createOnly = getRepoPermission(createOnlyMap, repo.getRepositoryId());
				boolean updateOnly = getRepoPermission(updateOnlyMap, repo.getRepositoryId());

				if (createOnly) {
					canUpdate = false;
				}
				if (updateOnly) {
					canInsert = false;
				}

				HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = null;

				/*
				 * need default map to pass to syncIn jobs (even when empty)
				 */
				HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();
				Bsession thisJobUserSession = getJobUserSession(bsession, syncInHistoryVO.getBjob());
				HashMap<String, String> attrDefaultMap =
						initializeAttrDefaultValues(repo.getRepositoryId(),
						                            attrDefaultOverrideMap, historyVO.getBjob().getJobId(),
						                            conn, thisJobUserSession);

				ArrayList<String> nonPriKeyNames = new ArrayList<>();
				boolean useAlternateKeys = false;

				boolean mustAddTaxNodeCol = false;
				HashMap<Long, String> configDefaultValuesMap = new HashMap<Long, String>();

				// Fills localPriKeyNames, nonPriKeyNames, itemStateCols and configDefaultValuesMap
				// in place. The return value says whether alternate keys are used.
				useAlternateKeys =
						syncInConfigGetAllNames(icd, localPriKeyNames, nonPriKeyNames, itemStateCols,
						                        configDefaultValuesMap, ic, icdOrderMap, session, syncSession,
						                        importOptions.getXmlLanguageList());

				List<BruleMapping> preSaveRuleList = RuleFacade.getInstance()
						.getPreSaveRuleMappingListByRepoId(repo.getMasterRepositoryId(),
						                                                bsession);
				// Subordinate saved sets are only made below the top import order. importOptions
				// is changed in place, so every later user of this object sees the new saved set
				// id and name.
				if ((!importOptions.getIsSavedSetOnly()) && (importOptions.getSavedSetId() != null) && (icd.getImportOrderNum().intValue() > 0)) {
					/*
					 * create the subordinate saved sets
					 */
					BsavedSet thisLevelSavedSet =
							syncImportConfigCreateSavedSet(importOptions.getSavedSetId(),
							                               repo, syncSession);
					if (thisLevelSavedSet != null) {
						importOptions.setSavedSetId(thisLevelSavedSet.getSavedSetId());
						importOptions.setSavedSetName(thisLevelSavedSet.getName());
					}
				}
				// The temporary set is unshared (sharedInd 0) and owned by the sync session's
				// user.
				if (importOptions.getIsSavedSetOnly()) {
					/*
					 * create a top level temp saved set to use for processing
					 */
					BsavedSet thisLevelSavedSet = new BsavedSet();
					thisLevelSavedSet.setBmasterRepository(repo);
					thisLevelSavedSet.setBuser(syncSession.getBuser());
					thisLevelSavedSet.setSharedInd(new Long(0));
					thisLevelSavedSet.setName(importOptions.getSavedSetName());
					thisLevelSavedSet =
							SavedSetFacade.getNewInstance().
									storeSavedSet(thisLevelSavedSet, syncSession);
					if (thisLevelSavedSet != null) {
						importOptions.setTempSavedSetId(thisLevelSavedSet.getSavedSetId());
						importOptions.setTempSavedSetName(thisLevelSavedSet.getName());
					}
				}

				// The keep-values option is passed on as the string "1" or "0".
				String keepValuesSyncIn = "0";
				if (importOptions.getKeepRepoValuesIfNull()) {
					keepValuesSyncIn = "1";
				}

				/*
				 * Store sync properties and data in job instance
				 */
				logger.log(Level.INFO, "Store syncIn job settings");
				// Every job setting is registered under the job id before the first batch message
				// is sent.
				SyncInJobSetting.getInstance().setSyncInJobSetting(
						historyVO.getBjob().getJobId(), historyVO, logFileWriter,
						tableName, localPriKeyNames, nonPriKeyNames, canDelete,
						canUpdate, icd.getBmasterRepository(), viewVO,
						syncOptionInds,
						canInsert, firstTimeSync, isSqlServer, useAlternateKeys,
						linkedViewCols, importOptions, taxNodeValue, mustAddTaxNodeCol,
						attrDefaultMap, ic.getImportConfigId(), importConfigUpdatesTableMap,
						icd.getImportConfigDetailId(), ic, attrNamesMap, null, null, "0",
						keepValuesSyncIn, autoGenColNameMap, parentRepoName, joinColAutoSeqMap,
						itemStateCols, configDefaultValuesMap);
				// The column position mapping from the table column info takes precedence over the
				// one in the import options.
				if (tci.getColumnNamePositionMap() != null) {
					SyncInJobSetting.getInstance()
							.setColPositionToFNameMap(jobId, tci.getColumnPositionNameMap());
				} else {
					SyncInJobSetting.getInstance()
							.setColPositionToFNameMap(jobId, importOptions.getColPositionToFNameMap());
				}
				SyncInJobSetting.getInstance().setErrorFileWriter(
						jobId, importOptions.getErrorFileWriter());
				SyncInJobSetting.getInstance().setAttrDefaultOverrideMap(
						jobId, attrDefaultOverrideMap);
				SyncInJobSetting.getInstance().setPreSaveRuleList(
						jobId, preSaveRuleList);
				SyncInJobSetting.getInstance().setPviStmtMap(jobId, pviMap);
				SyncInJobSetting.getInstance().setThisNode(jobId, thisNode);
				SyncInJobSetting.getInstance().setLrIdList(jobId, lrIdList);
				SyncInJobSetting.getInstance()
						.setLRJoinColFnamesMap(jobId, lrJoinColFnamesMap);
				SyncInJobSetting.getInstance()
						.setAdditionalWhereClause(jobId, additionalWhereClause);
				SyncInJobSetting.getInstance()
						.setDamLinkParentRepoId(jobId, damLinkParentRepoId);
				SyncInJobSetting.getInstance().setDamLinkRepoIdFname(jobId, damLinkRepoIdFname);
				SyncInJobSetting.getInstance().setDamLinkParentRepoName(jobId, damLinkParentRepoName);
				SyncInJobSetting.getInstance().setDamLinkRepoNameFname(jobId, damLinkRepoNameFname);

				/*
				 * setup change check for specified repo names
				 */
				doCheckForChangedDataSettings(importOptions,
						icd.getBmasterRepository().getName(), jobId);

				/*
				 * save the multiLanguageSelection value to check for locale change during
				 * sync in.
				 */
				if (importOptions.getSyncToLanguage() != null && importOptions.getSyncToLanguage().
						trim().length() > 0) {
					String ext = importOptions.getSyncToLanguage();
					SyncInJobSetting.getInstance().setMultiLanguageSelection(
							syncInHistoryVO.getBjob().getJobId(), ext);
					Blanguage lang = adminFacade.getLanguageByExtension(ext, bsession);
					if ((lang != null) && (lang.getDefaultInd() != null) && (lang.getDefaultInd().
							intValue() == 1)) {
						SyncInJobSetting.getInstance().setIsDefaultLanguage(
								syncInHistoryVO.getBjob().getJobId(), true);
					}
				}
				
				String extendedParentRepoName = extendedParentRepoName(historyVO.getBjob().getJobId());
				if (extendedParentRepoName != null)
				{
					SyncInJobSetting.getInstance().setExtendedParentRepoName(jobId, extendedParentRepoName);
				}
				/*
				 * setup owner edit permission check
				 */
				MasterRepositoryObject masterRepoObj = repositoryFacade
						.getMasterRepository(repo.getMasterRepositoryId(),
						                                  syncSession);
				Bsession userSession = getUserSession(syncSession);
				// The owner code set and group maps are only stored when the owner edit check
				// applies and the repository has an owner attribute.
				if (repositoryItemFacade.needCheckOwnerEditPermision(
						masterRepoObj, userSession)
						&& masterRepoObj.getOwnerFmtAttr() != null) {
					OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = ProfileFacade.getInstance()
							.getCodeSetDetailMap(masterRepoObj.getOwnerFmtAttr()
							                                                .getBcodeSet()
							                                                .getCodeSetId(),
							                                  false,
							                                  userSession);
					HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(
							userSession);
					SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(jobId,
					                                                         ownerFmtAttrCodeSetMap);
					SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(jobId,
					                                                          curUserGroupNameToIdMap);
				}
				/*
				 * check if current user is a system user. If not, lookup
				 * the security map
				 */
				HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
				// For system users the security map stays null, and null is what gets stored.
				if (!DataAccessHelper.isSystemUser(userSession.getBuser())) {
					SecurityFacade securityFacade = SecurityFacade.getNewInstance();
					attrSecurityMap = securityFacade.getAttrSecurityMap(
							repo.getMasterRepositoryId(), 0, userSession);
				}
				SyncInJobSetting.getInstance().setAttrSecurityMap(jobId, attrSecurityMap);
				MasterDetailObject mdo = repositoryFacade.getMasterDetail(
						repo.getMasterRepositoryId(), syncSession);
				handleDynamicAttrCache(mdo, priKeyNames, nonPriKeyList, userSession);

				HashMap<String, Long> overrideOptionsMap =
						syncImportConfigGetOverrideOptionsMap(icd);
				// Override options are stored only when at least one exists.
				if (overrideOptionsMap != null && overrideOptionsMap.size() > 0) {
					SyncInJobSetting.getInstance().setImportConfigOverrideOptionsMap(
							jobId, overrideOptionsMap);
				}

				logger.log(Level.FINE, "Start loop through batches");

				// Create one JMSConnection shared by all batch messages
				jmsConnectionCustomObj=JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
				// process batch(es) for this detail
				while (itemList != null && startRow <= totalItems) {
					logger.log(Level.FINE, "loop startRow" + startRow);
					// sync batch
					batchId = batchId + 1;
					batchCount++;
					logger.log(Level.FINE, "Send notification of batchid=" + batchId);
					JobsFacade.getNewInstance()
							.sendBatchMessage(historyVO.getBjob().getJobId(),
									1, new Long(batchId), itemList,
										syncSession, jmsConnectionCustomObj);

					// flush log
					flushLog();

					// check abort
					if (checkAbortStatus()) {
						SyncInJobSetting.getInstance().abort(historyVO.getBjob().getJobId());
						logger.log(Level.INFO, "aborted");
						try {
							JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
						}
						catch(Exception ex) {
							// Do nothing!
						}
						return 0;
					}

					// get new data
					startRow = endRow + 1;
					endRow = endRow + pageSizeToUse;

					logger.log(Level.FINE,
							"Processed " + batchId + " batches with " + startRow + " items out of "
									+ totalItems + " items");

					logger.log(Level.FINE,
							"Query data from startRow = " + startRow + " to endRow = " + endRow);
					itemList = getItemIdList(tableName, startRow, endRow, conn);
				}
				
				// Always close a JMSConnection when the jms message was run.
				if( jmsConnectionCustomObj!=null ) {
					try {
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					}
					catch(Exception ex) {
						// Do nothing!
					}
				}


				// Store the last batch variable to use in next sync detail
				SyncInJobSetting.getInstance().setLastBatchNum(jobId, new Long(batchId).intValue());
				flushLog();
			}
		}
		return batchCount;
	}

	/**
	 * Marks the job for changed-data checking when this repo name appears in the comma-separated
	 * server property. The match ignores case, but tokens are not trimmed, so a name written with
	 * a space after a comma does not match. If the name is not found, nothing is set.
	 */
	private void doCheckForChangedDataSettings(ImportOptionsObj importOptions,
			String thisRepoName, Long jobId) throws Exception {
		/*
		 * setup change check for specified repo names
		 */
		BserverProperty prop = adminFacade.getServerProperty(
				"setup.import.checkForChangedDataRepoList", bsession);
		if (prop != null) {
			String propValue = prop.getPropertyValue();
			if (propValue != null && propValue.length() > 0) {
				boolean found = false;
				StringTokenizer st =
						new StringTokenizer(propValue, ",", false);
				String token = null;
				while (!found && st.hasMoreTokens()) {
					token = st.nextToken();
					if (token.equalsIgnoreCase(thisRepoName)) {
						found = true;
					}
				}
				if (found) {
					SyncInJobSetting.getInstance().setCheckForChangedDataRepoInList(
							jobId, found);
				}
			}
		}
	}

	/**
	 * Returns the link relationship of the first config link in the collection's iteration order,
	 * or null when the detail has no links.
	 */
	private static BlinkRelationship getLinkRelFromICD(
			BimportConfigDetail icd, Session session,
			Bsession bsession) throws Exception {
		BlinkRelationship retVal = null;
		logger.log(Level.INFO,
				"Enter - importConfigId " + icd.getImportConfigDetailId());

		if (icd.getBimportConfigLinks() == null
				|| icd.getBimportConfigLinks().size() <= 0) {
		} else {
			Iterator<BimportConfigLink> iter = icd.getBimportConfigLinks().iterator();
			BimportConfigLink icl = iter.next();
			retVal = icl.getBlinkRelationship();
		}// end else
		logger.log(Level.INFO,
				"Exit - importConfigId " + icd.getImportConfigDetailId());
		return retVal;
	}

}
