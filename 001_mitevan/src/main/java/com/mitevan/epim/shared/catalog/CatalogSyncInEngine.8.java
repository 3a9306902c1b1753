package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.AutoGtinData;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Applies one batch of staged import rows to a repository: each row is updated, inserted, marked
 * inactive or deleted, then results, saved-set rows and snapshots are written.
 */
public class CatalogSyncInEngine {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	/**
	 * This is parsed once at class load. A non-numeric setting makes class initialisation fail.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

	protected boolean abortFlag = false;

	protected Bsession bsession;

	protected HashMap<Long,String> priKeyNames = new HashMap<Long,String>();
	protected ArrayList<String> nonPriKeyList = new ArrayList<String>();
	protected boolean canDelete = false;
	protected boolean canInsert = false;
	protected String updatesTableName = null;
	protected BmasterRepository repObj = new BmasterRepository();
	protected PrintWriter logFileWriter = null;
	protected HashMap<String,Long> syncOptionInds = new HashMap<String,Long>();

	/**
	 * Holds one link relationship with its child repository and the format attributes used for the
	 * attribute name and value.
	 */
	public class LinkViewObj {
		public BlinkRelationship linkRel = null;
		public BmasterRepository childRep = null;
		public MasterRepositoryObject childMro=null;
		public BformatAttr attrNameFmtAttr = null;
		public BformatAttr attrValueFmtAttr = null;
		public LinkViewObj(BlinkRelationship lr, BmasterRepository r, MasterRepositoryObject m, BformatAttr afa, BformatAttr vfa) {
			linkRel = lr;
			childRep = r;
			childMro = m;
			attrNameFmtAttr = afa;
			attrValueFmtAttr = vfa;
		}
	}

	/**
	 * Keeps a statement together with its open result set so that both can be closed together
	 * later.
	 */
	private class PrepStmtAndResultSet {
		private PreparedStatement st = null;
		private ResultSet rs = null;
		public PrepStmtAndResultSet() {
		}

		public PreparedStatement getSt() {
			return st;
		}

		public void setSt(PreparedStatement value) {
			this.st = value;
		}

		public ResultSet getRs() {
			return rs;
		}

		public void setRs(ResultSet value) {
			this.rs = value;
		}

	}

	/**
	 * Process a data batch.
	 * @param retrieval The query String used to retrieve the data.
	 * @param batchId The batch ID.
	 * @param batchStartTime The start time of the batch.
	 * @param conn The DB connection to use.
	 */
	private void doBatch(String retrieval, Long batchId, long batchStartTime, Connection conn,
        Session session,
        boolean extendedAttrSync, HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, String itemWhere, ArrayList<String> mediaAttrList, Bjob thisJob,
        Long savedSetId, MasterDetailObject mdo, List<BitemSecurity> itemSecurityList, String taxNodeValue, boolean mustAddTaxNodeCol,
        String taxNodeColName, String extAttrPKColName, String extAttrColName, String attrValueFName, boolean useAlternateKeys,
        ArrayList<LinkViewObj> linkedViewObjList, boolean allowEventHandler, boolean performDuplicateCheckIfNullPk,
        int savedSetOnlyInd, int performPKColUpdateInd, int performSequenceGenInd, ArrayList<Long> itemIdList) throws Exception {

		Long jobId = thisJob.getJobId();
        ResultSet rs = null;
        // If the configured value is not usable, the commit size falls back to 25.
        int batchCommitSize = getIntValue(env.getConfig("sync.in.batch.commit.count", "25"), 25);
        PreparedStatement prepSt = null;
        ArrayList<Long> createdItemIdList = null;
        ArrayList<CustomRepositoryItem> createdItemList = null;
        String action = env.getConfig("sync.in.result.processing.text", "Processing");
        boolean isDeduplication = SyncInJobSetting.getInstance().getIsDeduplicationImport(jobId);
        HashMap<Long,Long> pltUpdatedItemIdMap = new HashMap<Long,Long>();
        String generatedItemIdTableName = null;
        String generatedItemHistoryIdTableName = null;
        PreparedStatement siroInsertSt = null;
        /*
         * cache of pltId -> created items, passed on to doSnapshotAndTriggers(...)
         */
        HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache = new HashMap<Long, ArrayList<CustomRepositoryItem>>(PAGE_SIZE*2);
        PreparedStatement savedSetSt = null;
        HashMap<String, PrepStmtAndResultSet> overflowStmtMap = new HashMap<String, PrepStmtAndResultSet>();
        HashMap<String,Long> userGroupNameToIdMap = getUserGroupNameToIdMap(getUserSession(bsession));
		String errorWithoutImportStatus = env.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
        logger.log(Level.INFO, "Enter batchId="+batchId+"; retrieval qry="+retrieval);
		try {
			siroInsertSt = constructSiroInsertSt(conn);
			ArrayList<Long> pltIdList = new ArrayList<Long>();
			String autoSeqColName = getAutoGenColName(jobId, mdo.getMasterRepository().getRepositoryId());
			Long importConfigDetailId = (Long)SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
			HashMap<Long,String> itemStateCols = (HashMap<Long,String>)SyncInJobSetting.getInstance().getItemStateCols(jobId);
			HashMap<Long,String> configDefaultValuesMap = (HashMap<Long,String>)SyncInJobSetting.getInstance().getConfigDefaultValuesMap(jobId);
			ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);
			boolean disallowNullPkeys = importOpts.getShouldDisallowNullPK();
			List <BruleMapping> preSaveRuleList = (List <BruleMapping>)SyncInJobSetting.getInstance().getPreSaveRuleList(jobId);
			AutoGtinData autoGtinData = new AutoGtinData(mdo.getBProfile().getFormatTypeCode(),
			        mdo.getMasterRepository().getRepositoryId().intValue(), null, session, this.bsession);
			int autoGtinInd = autoGtinData.getAutoGtinInd();
			String pkgInd = autoGtinData.getPkgInd();
			String gtinPrefix = autoGtinData.getGtinPrefix();
			int tpId = autoGtinData.getTradingPartnerId();
			int csId = autoGtinData.getCodeSetId();
			boolean isUccnetProfile = autoGtinData.getIsUccnetProfile();

			// The names are unique per job and batch; job 7, batch 3 gives B_SYNCIN_BATCH_7_3 and
			// B_SYNCIN_BATCH_HISTORY_7_3.
			generatedItemIdTableName = "B_SYNCIN_BATCH_"+jobId.longValue()+"_"+batchId.longValue();
			generatedItemHistoryIdTableName = "B_SYNCIN_BATCH_HISTORY_"+jobId.longValue()+"_"+batchId.longValue();
			createSyncInBatchTables (generatedItemIdTableName, generatedItemHistoryIdTableName, conn);
			DataAccessHelper.getBmriSQL(generatedItemIdTableName, generatedItemHistoryIdTableName);

			String parentExtendedRepoName = extendedParentRepoName(jobId);
			BformatAttr taxNodeFa = findTaxNodeFormatAttr(parentExtendedRepoName, mdo);
			BimportConfig ic = (BimportConfig)SyncInJobSetting.getInstance().getImportConfig(jobId);
			BimportConfigDetail icd = (BimportConfigDetail)syncInConfigGetSpecifiedDetail(ic, importConfigDetailId);
			HashMap<Long, HashMap<Long, ParentValueInfo>> parentAutoGenValueMap = new HashMap<Long, HashMap<Long, ParentValueInfo>>();
			// XML and data imports build the parent key map with the import options, and other
			// imports build it without them.
			if (importOpts.getIsXMLImport() || importOpts.getIsDataImport()) {
				parentAutoGenValueMap = setUpXMLParentPriKeyMap(conn, icd, itemIdList, session, jobId, true, importOpts);
			} else {
				parentAutoGenValueMap = setUpParentPriKeyMap(conn, icd, itemIdList, session, jobId, true);
			}
			HashMap <String,String> attrDefaultOverrideMap = SyncInJobSetting.getInstance().getAttrDefaultOverrideMap(jobId);
			long time0 = 0;
			long time1 = 0;
			time0 = System.currentTimeMillis();
			prepSt = conn.prepareStatement(retrieval);
			TableColumnInfo tci = null;
			if (icd != null) {
				HashMap<Long,TableColumnInfo> icUpdatesTableMap = SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(jobId);
				tci = (TableColumnInfo)icUpdatesTableMap.get(icd.getImportConfigDetailId());
				if ((tci.getOverflowTciList() != null) && (tci.getOverflowTciList().size() > 0)) {
					String idListStr = composeItemIdListStr(itemIdList);
					Iterator <TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
					while (tciIter.hasNext()) {
						TableColumnInfo aTci = tciIter.next();
						// One result set per overflow table is opened for the whole batch and held
						// open in overflowStmtMap until closeAnyOverflowStmts runs.
						String sql = "SELECT * from "+aTci.getTableName()+" WHERE id in ("+idListStr+") order by id";
						PreparedStatement st = conn.prepareStatement(sql);
						ResultSet rs2 = st.executeQuery();
						PrepStmtAndResultSet psRs = new PrepStmtAndResultSet();
						psRs.setSt(st); psRs.setRs(rs2);
						overflowStmtMap.put(aTci.getTableName(), psRs);
					}
				}
			}
			HashMap<Long,Boolean> updateOnlyMap = (HashMap<Long,Boolean>)importOpts.getShouldUpdateOnly();
            Boolean updateOnly = (Boolean)updateOnlyMap.get(mdo.getMasterRepository().getMasterRepositoryId());
			// canInsert is an instance field, so switching it off here also keeps it off for any
			// later batch run by this engine.
			if (updateOnly != null && updateOnly.booleanValue() == true) {
				canInsert = false;
			}
			HashMap<Long, String> sparseColsMap = new HashMap<Long, String>();
			if (importOpts.getIsSparseImport()) {
				// Sparse import derives its _COLS table from the updates table, so it needs an
				// import config detail and tci must be set. Column 1 holds the row id and column 2
				// the column list for that row.
				String colsTableName = tci.getTableName()+"_COLS";
				String sql = "SELECT * from "+colsTableName+" where id in ("+composeItemIdListStr(itemIdList)+")";
				PreparedStatement st1 = conn.prepareStatement(sql);
		        ResultSet rs1 = st1.executeQuery();
		        while(rs1.next()) {
		        	Long id = rs1.getLong(1);
		        	String cols = rs1.getString(2);
		        	sparseColsMap.put(id, cols);
		        }
		        rs1.close();
		        st1.close();
			}
	        rs = prepSt.executeQuery();

	        time1 = System.currentTimeMillis() - time0;
			logger.log(Level.INFO, "\tEnter batchId="+batchId+"; query time="+time1+"ms");

			HashMap<Long,SimpleDateFormat> dateFormatterMap = setupDateFormatterMap(priKeyNames, isDeduplication);

			int nonPriKeyCount = getOverflowAttrCount(tci);
			abortFlag = false;
			HashMap<String,String> priKeyValues = new HashMap<String,String>();
			ArrayList<String> nonPriKeyListToUse = new ArrayList<String>();
			HashMap<String,String> nonPriKeyValues = new HashMap<String,String>(nonPriKeyCount*2);
			ArrayList<String> inactiveNonPriKeyList = new ArrayList<String>();
			HashMap<String,String> nonPriKeyValuesToUse = new HashMap<String,String>();
			HashMap<String,String> inactiveNonPriKeyValues = new HashMap<String,String>();
			boolean inactiveSetUp = false;
			String taxNodeToStore = null;
			int batchCommitCount = 0;
			int numInserts = 0;
			int numUpdates = 0;
			int numNonUpdates = 0;
			int numDeletes = 0;
			int numRejects = 0;
			long src1Value = 0;
			long src2Value = 0;
			boolean ignoreEmpties = importOpts.getKeepRepoValuesIfNull();
			ArrayList<String>nonPriKeyNamesWithValues = new ArrayList<String>();
    		// for creating and using the saved set
    		if (savedSetId != null) {
    			savedSetSt = constructSavedSetForUpdatesSt(conn);
    		}
    		// These key values are shared by all rows of the batch and passed to every
    		// update/insert call.
    		HashMap<String, String> batchPriKeyValues = new HashMap<String,String>(300);

			// The single & evaluates both sides, so rs.next() runs and moves the cursor even on
			// the pass where abortFlag is already true. The loop ends when there are no rows left
			// or abortFlag is set; abortFlag is reset to false just before the loop.
			while ((rs.next()) & !abortFlag) { // begin main loop for record processing

	        	// The setters below return the map that is kept, so clearing applies to whichever
	        	// map the previous row left in nonPriKeyValues.
	        	priKeyValues.clear();
	        	nonPriKeyValues.clear();
	        	nonPriKeyNamesWithValues.clear();
	        	String thisItemWhere = itemWhere;

	    		// pltId is the staging row id. The item id equals it for deduplication or view PLT
	    		// imports, and is otherwise read from ITEM_ID.
	    		long pltId = (long)rs.getLong("ID");
	    		long thisItemId = pltId;
	            if (isDeduplication ||
	            	(importOpts.getViewPltTableName()!= null && importOpts.getViewPltTableName().length() != 0)) {
	            	// the row id is used as the item id
	            } else {
	            	thisItemId = (long)rs.getLong("ITEM_ID");
	            }
				long time00 = System.currentTimeMillis();
				logger.log(Level.INFO, "\tEnter batchId="+batchId+"; pltId="+pltId+"; thisItemId="+thisItemId);

	        	/*
	        	 * Set nonPriKeyValue for PLT_ITEM_ID
	        	 */
	        	nonPriKeyValues.put("PLT_ITEM_ID", String.valueOf(pltId));
	        	ArrayList<ParentValueInfo>parentPVIList = new ArrayList<ParentValueInfo>();
	        	Iterator <Long> parentIter = parentAutoGenValueMap.keySet().iterator();
	        	while (parentIter.hasNext()) {
	        		Long thisParentLinkRelId = parentIter.next();
	        		HashMap<Long, ParentValueInfo> parentLRValueMap = parentAutoGenValueMap.get(thisParentLinkRelId);
	        		// A positive ParentId<linkRelId> column selects the parent's entry. Otherwise
	        		// the row's own id is used as the key, so a row can act as its own parent.
	        		long IdNum = pltId;
	        		long parentId = rs.getLong("ParentId"+thisParentLinkRelId);
	        		if (parentId > 0 ) {
	        			IdNum = parentId;
	        		} 
	        		ParentValueInfo pvi = (ParentValueInfo)parentLRValueMap.get(new Long(IdNum));
	        		if (pvi != null) {
	        			parentPVIList.add(pvi);
	        		} else {
	        			// When a parent entry is missing, the temp tables are kept for inspection
	        			// and the lookup SQL is logged in outline. The row is still processed,
	        			// with fewer parent values.
	        			SyncInJobSetting.getInstance().setCleanupTempTables(jobId, false);
	        			logger.log(Level.SEVERE, "PARENT ID not found: "+parentId+", IdNum: "+IdNum);
	        			logger.log(Level.SEVERE, "retrieval: "+retrieval);
	        			logger.log(Level.SEVERE, "parentValue sql: SELECT LINE_NUM, PK_COL_1,ITEM_ID,ITEM_AUTO_SEQUENCE_NUM from B_SYNC_IN_RESULT WHERE JOB_ID = "
	        					+jobId+" and REPOSITORY_NAME = [parent repo for LR "+thisParentLinkRelId+"] and ICD_ID = [parent id for this icd "
	        					+icd.getImportConfigDetailId()+"] and ACTION in ('INSERT','UPDATE') and LINE_NUM in " +
	        					"(select parentId"+thisParentLinkRelId+" from "+updatesTableName+" where ITEM_ID >= [STarting #] and ITEM_ID <= [ENding #])");
	        		}

	        	}
	            priKeyValues = setPriKeyValues (priKeyNames, priKeyValues, rs, autoSeqColName, jobId, pltId,
	            		conn, parentPVIList, attrDefaultOverrideMap, icd, importOpts);
	            // A row refused for a null primary key is only written to the log. It adds no
	            // result entry, counts as no reject, and does not advance the commit count.
	            if (disallowNullPkeys && NonSequenceNullPk(priKeyValues)) {
	            	writeLog("Disallow Null Primary Key Create/Update: "+printPriKeyValues(priKeyValues));
	            } else {
		            boolean allNullPkValues = isAllNullPkValues(priKeyValues);
		            // An empty where clause turns off the duplicate lookup, so a row whose key
		            // values are all null is always treated as new.
		            if ( allNullPkValues &&
		            		(!performDuplicateCheckIfNullPk || isNullSequenceToBeGenerated(priKeyNames, mdo))) {
		            	// no duplication check when performDuplicationCheckIfNullPK option is false, or all PK values are
		            	// set as sequence when this option is true
		            	thisItemWhere = "";
		            }
		            /*
		             * setup the attributes that need to be cleared
		             */
		            HashMap<String,String> clearValues = new HashMap<String,String>();
		            /*
		             * cache of column name to field name, filled by setNonPriKeyValues
		             */
		            HashMap<String,String> joinColFnames = new HashMap<String,String>();
		            if (importOpts.getIsSparseImport()) {
		            	nonPriKeyValues = setNonPriKeyValuesSparse(nonPriKeyList, nonPriKeyValues, rs,
		            		autoSeqColName, jobId, pltId,
		            	 	parentPVIList, clearValues, conn, nonPriKeyNamesWithValues, sparseColsMap);
		            } else if (tci != null && tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
		            	nonPriKeyValues = setNonPriKeyValuesOverflow(nonPriKeyValues, rs,
		            		autoSeqColName, jobId, pltId,
		            	 	parentPVIList, clearValues, conn, nonPriKeyNamesWithValues, ignoreEmpties, tci,overflowStmtMap);
		            } else {
		            	nonPriKeyValues = setNonPriKeyValues(nonPriKeyList, nonPriKeyValues, rs,
		            		autoSeqColName, jobId, pltId,
		            	 	parentPVIList, clearValues, conn, nonPriKeyNamesWithValues, ignoreEmpties, importOpts, joinColFnames);
		            }

		            /*
		             * Now find the taxonomy node to store.
		             */
		            taxNodeToStore = setTaxNode (taxNodeFa, nonPriKeyValues);
		            // In view PLT mode src2Value is never read and stays 0, so the delete branch
		            // cannot be taken.
		            if (importOpts.getViewPltTableName()!= null && importOpts.getViewPltTableName().length() != 0) {
		            	src1Value = 1;
		            } else {
		            	src1Value = rs.getLong("src1");
		            	src2Value = rs.getLong("src2");
		            }

		            /*
		             * Check for inactive src value in line, set proper non pri key info
		             */
		            if (src1Value == 4) { // for inactive - if no status attribute is defined for the repository, skip it
		            	if (!inactiveSetUp) { // if inactive values not already set up for some other line, do setup now
		            		BformatAttr statusFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mdo, 4L);
		            		if (statusFa == null) {
		            			String str = "Status attribute has not been defined for repository: "+mdo.getMasterRepository().getName();
		            			logger.log(Level.SEVERE, str);
		            			// This skips everything after this point for the row, including
		            			// the commit count and the item cache. inactiveSetUp stays false,
		            			// so every later inactive row looks up the status attribute again.
		            			continue;
		            		} else {
		            			inactiveNonPriKeyList.add("F_"+statusFa.getFormatAttrId());
		            			inactiveNonPriKeyValues.put("F_"+statusFa.getFormatAttrId(), "Inactive");
		            			inactiveSetUp = true;
		            		}
		            	}
		            	nonPriKeyValuesToUse = inactiveNonPriKeyValues;
		            	nonPriKeyListToUse = inactiveNonPriKeyList;
		            } else { // not inactive - setup for active update / insert
		            	nonPriKeyValuesToUse = nonPriKeyValues;
		            	// When empty inputs should keep repository values, only the columns that
		            	// actually received a value are passed on, so empty ones leave existing
		            	// data unchanged.
		            	if (ignoreEmpties) {
		            		nonPriKeyListToUse = nonPriKeyNamesWithValues;
		            	} else {
		            		nonPriKeyListToUse = nonPriKeyList;
		            	}
		            }
		            // When src2 is set but canDelete is false, the delete is skipped and the row
		            // drops through to the src1 update/insert check.
		            if (src2Value > 0 && canDelete) {
		            	addToDeleteItemTable (thisItemId, jobId, conn);
		            } else if (src1Value > 0) {
		    			int updateOrInsert = 0;
		    			try {

		    				long startTime = System.currentTimeMillis();
		    				UpdateOrInsertResult updateOrInsertResult = null;
		    				// The extended-attribute path is used only when there are no linked
		    				// view columns. It passes the full nonPriKeyList and values, not the
		    				// inactive or keep-if-empty selection, and uses itemWhere rather than
		    				// thisItemWhere.
		    				if (extendedAttrSync && (linkedViewCols == null || linkedViewCols.size() == 0)) {
		    					updateOrInsertResult = secondTimeSyncInHandleUpdatedExtAttrs (conn, itemWhere, repObj, priKeyNames, priKeyValues,
		    						nonPriKeyList, nonPriKeyValues, syncOptionInds, canInsert, mediaAttrList, bsession,
		    			            thisJob, savedSetId, mdo, itemSecurityList,
		    						taxNodeValue, mustAddTaxNodeCol,taxNodeColName,extAttrPKColName,extAttrColName,attrValueFName,
		    						allowEventHandler, session,taxNodeFa);
		    				} else {
		        	        	HashMap<Long,Boolean> createOnlyMap = (HashMap<Long,Boolean>)importOpts.getShouldCreateOnly();
					            Boolean createOnly = (Boolean)getCreateOnlyValue(createOnlyMap, mdo.getMasterRepository().getMasterRepositoryId());
					            updateOrInsertResult = secondTimeSyncInHandleUpdatedItem (conn, thisItemWhere, repObj, priKeyNames, priKeyValues,
					            		nonPriKeyListToUse, nonPriKeyValuesToUse, syncOptionInds, canInsert, mediaAttrList, bsession,
		    				            thisJob, savedSetId, useAlternateKeys,
		    				            mdo, itemSecurityList, allowEventHandler, savedSetOnlyInd, performPKColUpdateInd, performSequenceGenInd,
		    				            performDuplicateCheckIfNullPk, itemStateCols, configDefaultValuesMap, createOnly, clearValues,
		    				            importOpts, preSaveRuleList, dateFormatterMap, savedSetSt, session,
		    				            userGroupNameToIdMap, autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile, joinColFnames,
                                        autoSeqColName, batchPriKeyValues);
		    				}
		    				logger.log(Level.FINE, "update item time:"+(System.currentTimeMillis()-startTime));
		    				updateOrInsert = updateOrInsertResult.getAction();
		    				createdItemList = updateOrInsertResult.getItemList();
		    				createdItemIdList = updateOrInsertResult.getItemIdList();
		    				// Codes with no branch here, such as -1, change no counter. The row is
		    				// still cached and added to pltIdList below.
		    				if (updateOrInsert == -3) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotAllowed", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					// The result line is recorded as pltId+1, so row id 41 is reported
		    					// as line 42.
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -5) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotAllowed", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == 0) {
		    					// An update counts once per item returned in the id list. A null
		    					// list counts as one reject.
		    					if (createdItemIdList != null) {
		    						numUpdates += createdItemIdList.size();
		    					} else {
		    						numRejects++;
		    					}
		    				} else if (updateOrInsert == 2) {
		    					numNonUpdates++;
		    				} else if (updateOrInsert == 1) {
		    					// In saved-set-only mode an insert result is counted as a reject.
		    					if (savedSetOnlyInd == 1) { // only updates are tracked in saved-set-only mode
		    						numRejects++;
		    					} else {
		    						numInserts++;
		    					}
		    				} else if (updateOrInsert == -2) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.insertNotAllowed", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -7) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotOwner", this.bsession)+" "+printPriKeyValues(priKeyValues)+constructNotOwnerDetailsMsg(createdItemList,mdo);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -8) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotOwnerSecurityContext", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -4) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.insertNotAllowedAltPkey", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -6) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.insertNotAllowedNoPkey", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				}
					        // add entry to java map
					        itemCache.put(new Long(pltId), createdItemList);
					        addToUpdatedItemList (pltUpdatedItemIdMap, createdItemList);
			        		pltIdList.add(Long.valueOf(pltId));
			        		/*
			        		 * handling for related link views
			        		 */
			        		if (linkedViewCols != null && linkedViewCols.size() > 0) {
				        		// With inserts switched off, a -1 result adds no linked view data.
				        		// Only update (0) and insert (1) results go on to the linked view
				        		// handling.
				        		if (!canInsert && updateOrInsert == -1) {
				        			logger.log(Level.FINE, "...NOT inserting new linked Item due to addItemsIndicator");
				        		} else if (updateOrInsert == 0 ||
				            			updateOrInsert == 1) {
				        			// The job's XML data is parsed again for every row that
				        			// reaches this point.
				        			JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
				        	        HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
				        	     	String msgId = "";
				        	     	String taxNode = (String)dataHash.get("_EXTENDED_ATTR_TAX_NODE");
				        	     	String transId = "";
				        	     	String basicInd = "0";
				        	     	int keepValuesInd = 0;
				        	     	String stateUpdateMsg = "";
				        	     	String mediaZipFileName = "";
				        	     	boolean overrideLocking = true;
				        	     	ArrayList<String> nonExtAttrColNames = null;
				        	     	boolean needToRetrieveItemSecurityList = false;
				        	     	SyncInInfo syncInInfo = new SyncInInfo (priKeyValues, priKeyNames, nonPriKeyValues, mdo,
				        	     			null, null, basicInd, taxNodeColName, taxNodeValue, mediaZipFileName, extAttrPKColName,
				        	     			extAttrColName,attrValueFName, stateUpdateMsg,
				        	     			transId, msgId, itemSecurityList, nonExtAttrColNames, mediaAttrList,
				        	     			savedSetId, jobId, needToRetrieveItemSecurityList, overrideLocking, useAlternateKeys, keepValuesInd, conn, session);
				        	     	syncInInfo.setTaxonomyName(getTaxonomyNameFromJob(thisJob));
				        	     	handleLinkedViewData(repObj, createdItemIdList, pltId, priKeyValues, linkedViewCols,
				        	     			linkedViewObjList, taxNode,syncInInfo,bsession, allowEventHandler, session, conn );
				        		}
			        		}

		    			} catch (Exception e) {
		    				// A failure on one row is logged and the loop moves on to the next
		    				// row. That row is neither counted nor cached.
		    				e.printStackTrace();
		    				if (e instanceof CatalogException) {
		    					logger.log(Level.SEVERE, "Error during batch #"+batchId.intValue()+" processing: "+((CatalogException)e).getFirstLastMessage()+"; retrieval qry="+retrieval);
		    					writeLog("Error during batch processing: "+((CatalogException)e).getFirstLastMessage()+"; retrieval qry="+retrieval);
		    				} else {
		    					logger.log(Level.SEVERE, "Error during batch #"+batchId.intValue()+" processing: "+e.getMessage()+"; retrieval qry="+retrieval);
		    					writeLog("Error during batch processing: "+e.getMessage()+"; retrieval qry="+retrieval);
		    				}
		    			}
		            }
		            // createdItemIdList is declared outside the loop and only reassigned inside
		            // the try, so this adds whatever list that variable holds when the row ends.
		            // The commit counts items, not rows: with 10 items per row and the default
		            // size 25, the third row brings the count to 30 and commits. The counter then
		            // resets to 0, so the extra 5 are not carried over.
		            if (createdItemIdList != null)
		            	batchCommitCount += createdItemIdList.size();
		            if (batchCommitCount >= batchCommitSize) {
		            	batchCommitCount = 0;
		            	conn.commit();
		            }
					long time10 = System.currentTimeMillis() - time00;
					logger.log(Level.INFO, "\tEnter batchId="+batchId+"; pltId="+pltId+"; thisItemId="+thisItemId+"; time="+time10+" ms");
	            }

			} // end while record / main loop
			// The final commit covers rows since the last periodic commit, before the cursors are
			// closed.
			conn.commit();
			if (rs != null)
				rs.close();
			// close all overflow result sets
			closeAnyOverflowStmts(overflowStmtMap);

			// Order matters: the BMRI batch, the result rows and the saved-set rows are sent and
			// committed before snapshot and trigger handling runs against the committed data.
			callExecuteBatchForBmriSQL(conn);
			try {
				// A failure sending the result rows is only logged. The statement is still closed,
				// and the batch goes on to the saved set and snapshots.
				executeBatchWithRetry(siroInsertSt);
				conn.commit();
			} catch (Exception e) {
				logger.log(Level.INFO, "\texecute batch error = "+e.getMessage());
			} finally {
				siroInsertSt.close();
			}
			if (savedSetSt != null) {
				executeBatchWithRetry(savedSetSt);
				savedSetSt.close();
			}
			conn.commit();

			doSnapshotAndTriggers(mdo, jobId, batchId, conn, pltIdList, itemCache, pltUpdatedItemIdMap, allowEventHandler, icd, ic,
					parentAutoGenValueMap, autoSeqColName, taxNodeToStore, savedSetId, session);
			// The BMRI batch is sent again after snapshot and trigger handling.
			callExecuteBatchForBmriSQL(conn);
			conn.commit();
			logger.log(Level.INFO, "\tupdate batch status counts batchId = "+batchId);
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", this.bsession),
					Calendar.getInstance().getTime(),String.valueOf(batchId),String.valueOf((System.currentTimeMillis()-batchStartTime)) ) );
			writeLog( MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", this.bsession),
					Calendar.getInstance().getTime(),String.valueOf(batchId),String.valueOf((System.currentTimeMillis()-batchStartTime))) );
			flushLog();
			// numDeletes is included in this total, but it is not incremented inside this method.
			int numProcessed = numInserts + numUpdates + numNonUpdates + numDeletes;
			SyncInJobSetting.getInstance().updateSyncInHistoryCount(jobId, numProcessed, numInserts, numUpdates, numNonUpdates, numDeletes, numRejects);
			updateSyncInHistoryStatus (session);

			logger.log(Level.INFO, "Exit batchId="+batchId+"; retrieval qry="+retrieval);
			return;
    	} catch (Exception ex) {
			writeLog("Exception during batch #"+batchId.intValue()+" processing: "+ex.getMessage()+"; retrieval qry="+retrieval);
			throw ex;
		} catch (Throwable thr) {
			writeLog("Throwable Exception during StoreItem: "+thr.getMessage()+"; retrieval qry="+retrieval);
			writeLog("Throwable Exception during batch #"+batchId.intValue()+" processing: "+thr.getMessage()+"; retrieval qry="+retrieval);
			return;
    	} finally {
    		// Cleanup always runs: the per-batch tables are dropped whether the batch succeeded or
    		// failed. An exception thrown while closing is rethrown as CatalogException, and under
    		// Java rules that replaces any exception already propagating.
    		itemCache = null; // make sure java cache is cleared
    		dropSyncInBatchTables (generatedItemIdTableName, generatedItemHistoryIdTableName, conn);
    		// siroInsertSt is already closed on the normal path. It is only still open when an
    		// exception left the try early, and then its queued result rows are sent and committed
    		// here.
    		if (siroInsertSt != null && !siroInsertSt.isClosed()) {
    			try {
    				executeBatchWithRetry(siroInsertSt);
    				conn.commit();
    			} catch (Exception e) {
    				logger.log(Level.INFO, "\texecute batch error = "+e.getMessage());
    			} finally {
					siroInsertSt.close();
				}
    		}
    		try {
    			if (rs != null)
    				rs.close();
    			if (prepSt != null)
    				prepSt.close();
    			if (savedSetSt != null) {
    				savedSetSt.close();
    			}
    		} catch (Exception e) {
    			logger.log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
    			Object[] vargs = {};
    			throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, e, bsession);
    		}
    		// close all overflow result sets
			closeAnyOverflowStmts(overflowStmtMap);
    	}

	}

}
