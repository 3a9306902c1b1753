package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Runs one batch of a sync-in or saved set import job. All job context is read from the
 * SyncInJobSetting cache by job id, so that cache must be filled for the job before any batch
 * starts.
 */
public class CatalogSyncInEngine {
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    /**
     * Read once when the class loads and used as the row count per deduplication batch. A
     * non-numeric config value throws during class initialisation.
     */
    protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected static JobsFacade jobsFacade            = JobsFacade.getNewInstance();
    protected static SecurityFacade securityFacade       = SecurityFacade.getNewInstance();

    // VO
    protected BjobHistory syncInHistoryVO;
    protected Bsession bsession;
    protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
    protected ArrayList<String> nonPriKeyList = new ArrayList<String>();
    protected boolean canDelete = false;
    protected boolean canUpdate = false;
    protected boolean canInsert = false;
    protected String updatesTableName = null;

    // Core Objects
    protected BmasterRepository repObj = new BmasterRepository();
    protected Bview viewVO = new Bview();

    protected PrintWriter logFileWriter = null;
    protected HashMap<String,Long> syncOptionInds = new HashMap<String,Long>();
    private SessionFactory factory;

    public class LinkViewObj {
        public BlinkRelationship linkRel = null;
        public BmasterRepository childRep = null;
        public MasterRepositoryObject childMro = null;
        public BformatAttr attrNameFmtAttr = null;
        public BformatAttr attrValueFmtAttr = null;

        public LinkViewObj(BlinkRelationship linkRel, BmasterRepository childRep, MasterRepositoryObject childMro,
                           BformatAttr attrNameFmtAttr, BformatAttr attrValueFmtAttr) {
            this.linkRel = linkRel;
            this.childRep = childRep;
            this.childMro = childMro;
            this.attrNameFmtAttr = attrNameFmtAttr;
            this.attrValueFmtAttr = attrValueFmtAttr;
        }
    }

    /**
     * Returns false without doing any work if the job is aborted or in error, or if either flag is
     * not yet set. Returns true only when the batch runs to the end. Every failure marks the job
     * in error, so later batches of the same job stop at the in-error check below.
     */
    public boolean syncInMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
            throws CatalogException {

        logger.log(Level.INFO, "Enter batchId = "+batchId);
        boolean result = true;
        long batchStartTime = System.currentTimeMillis();
        Long savedSetId = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        // A null flag means the job setting is not ready, and it is treated the same as aborted.
        Boolean hasAborted = SyncInJobSetting.getInstance().isAborted(jobId);
        if (hasAborted == null || hasAborted)
            return false; // just return if we haven't set it

        Boolean inError = SyncInJobSetting.getInstance().isInError(jobId);
        if (inError == null || inError)
            return false; // just return if status hasn't been set yet

        // Every batch reads from this updates table. Without it nothing can be retrieved, so the
        // batch fails at once.
        this.updatesTableName = SyncInJobSetting.getInstance().getUpdatesTableName(jobId);
        if (this.updatesTableName == null) {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession)+" "+env.getMessageByLocale("catalog.savedSetImport.table.name.null", bsession));
            result = false;

            Object[] vargs = new Object[0];
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
        } else {
            try {
            /*
             * Extract contextual information about sync or save set import from the job setting cache
             */
            this.repObj = SyncInJobSetting.getInstance().getRepObj(jobId);
            this.viewVO = SyncInJobSetting.getInstance().getViewVO(jobId);
            this.canDelete = SyncInJobSetting.getInstance().getCanDelete(jobId);
            this.canInsert = SyncInJobSetting.getInstance().getCanInsert(jobId);
            this.canUpdate = SyncInJobSetting.getInstance().getCanUpdate(jobId);
            this.priKeyNames = SyncInJobSetting.getInstance().getPriKeyNames(jobId);
            Date effectiveDate = null;
            this.logFileWriter = SyncInJobSetting.getInstance().getLogFileWriter(jobId);
            this.nonPriKeyList = SyncInJobSetting.getInstance().getNonPriKeyList(jobId);
            this.syncOptionInds = SyncInJobSetting.getInstance().getSyncOptionInds(jobId);
            String taxNodeValue = SyncInJobSetting.getInstance().getTaxNodeValue(jobId);
            ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);
            int savedSetOnlyInd = getIntValue(importOpts.getIsSavedSetOnly());
            boolean carryForward = false;
            this.syncInHistoryVO = SyncInJobSetting.getInstance().getSyncInHistoryVO(jobId);
            /*
             * Some static contextual information used in doBatch()
             */
            String extAttrColName = null;
            String attrValueFName = null;
            String taxNodeColName = null;
            HashMap<Long,ArrayList<BviewColumn>> linkedViewCols = SyncInJobSetting.getInstance().getLinkedViewCols(jobId);
            String extAttrPKColName = null;
            boolean useAlternateKeys = SyncInJobSetting.getInstance().getUseAlternateKeys(jobId);
            boolean extendedAttrSync = importOpts.getShouldExtendedAttrSync();
            boolean mustAddTaxNodeCol = SyncInJobSetting.getInstance().getMustAddTaxNodeCol(jobId);
            int performPKColUpdateInd = getIntValue(importOpts.getShouldPerformPKColUpdate());
            int performSequenceGenInd = getIntValue(importOpts.getShouldPerformSequenceGen());
            boolean isDeduplication = SyncInJobSetting.getInstance().getIsDeduplicationImport(jobId);
            String consolidatedTableName = importOpts.getDeduplicationConsolidatedTableName();
            String matchedTableName = importOpts.getDeduplicationMatchedTableName();

            boolean checkForChanges = SyncInJobSetting.getInstance().getCheckForChangedDataRepoInList(jobId);
            if (checkForChanges)
                importOpts.setCheckForChangedDataRepoInList(true);

            // Abort is checked again after the settings are loaded, so an abort raised meanwhile
            // stops the batch before a session or connection is opened.
            hasAborted = SyncInJobSetting.getInstance().isAborted(jobId);
            if (hasAborted == null || hasAborted)
                return false; // just return if we haven't set it
            // Both are released in the finally block through closeIfLocal.
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session  session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection dbConn = customConnection.getConnection();

            initializeSyncInSettings(dbConn);

            // Marking the job aborted here makes the other batches of this job return false at
            // their own abort check.
            if (checkAbortStatus()) {
                SyncInJobSetting.getInstance().abort(syncInHistoryVO.getBjob().getJobId());
                return false;
            }
            Bjob thisJob = jobsFacade.getJob(jobId, bsession);
            boolean allowEventHandler = importOpts.getShouldAllowExternalTriggers();
            boolean performDuplicateCheckIfNullPk = isPerformDuplicateCheckIfNullPk(thisJob);
            // Set before the facade calls below, which all take bsession.
            bsession.setSecurityContextValue(new Long(importOpts.getSecurityContextValue()));
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(repObj.getMasterRepositoryId(),bsession);
            MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repObj.getMasterRepositoryId(), bsession);
            List<BitemSecurity> itemSecurityList = securityFacade.getItemSecurityForRepositoryUser(repObj.getMasterRepositoryId(),bsession, session);

            savedSetId = importOpts.getSavedSetId();
            BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
            // The temporary saved set replaces the saved set from the options only when an import
            // config exists for the job.
            if( (ic!=null) && (importOpts.getTempSavedSetId()!=null) ){
                savedSetId = importOpts.getTempSavedSetId();
            }

            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));

            logger.log(Level.INFO, "Query for items in batch batchId="+batchId);

            ArrayList<String> mediaAttrList = initializeMediaAttrList(dbConn, repObj);

            ArrayList<LinkViewObj> linkedViewObjList = null;
            if (linkedViewCols != null) {
                // build the LinkViewObj objects for the linked view columns
                linkedViewObjList = setupLinkedViewObjList(linkedViewCols, bsession);
            }
            String itemWhere = constructItemPKeyWhere(priKeyNames, SyncInJobSetting.getInstance().getUseAlternateKeys(jobId));

            taxNodeColName = composeSpecialColName(mro, 2L);
            extAttrPKColName = composeSpecialColName(mro, 13L);
            extAttrColName = composeSpecialColFName(mro, 13L);
            attrValueFName = composeSpecialColFName(mro, 14L);


            if (isDeduplication) {
                // Start and end row will be incremented with respect to batch id
                long startRow = 1 + (batchId - 1) * PAGE_SIZE;
                long endRow = PAGE_SIZE * batchId;
                doDeduplicationDeletes(jobId, batchId, consolidatedTableName, matchedTableName, startRow, endRow, dbConn);
            }

            BlinkRelationship lr = null;

            String retrieval = composeRetrievalQuery(itemIdList, this.updatesTableName, isDeduplication);
            // view PLT tables are keyed by id instead of item_id
            if (importOpts.getViewPltTableName() != null && importOpts.getViewPltTableName().length() > 0)
                retrieval = retrieval.replace("where item_id", "where id");

            try {
                // A non-null link relationship sends the batch down the extended attribute path.
                // That path runs once and is not retried.
                lr = isImportConfigExtendedRepo(jobId, session);
                if (lr != null) {
                    doExtendedAttrBatch(retrieval, batchId, batchStartTime, jobId, mro, taxNodeValue, lr,
                            performDuplicateCheckIfNullPk, itemWhere, itemSecurityList, carryForward,
                            effectiveDate, allowEventHandler, savedSetOnlyInd, performPKColUpdateInd,
                            performSequenceGenInd, thisJob, savedSetId, null, priKeyNames, itemIdList, dbConn, bsession, session);
                } else {

                    // retry the batch on database problems such as deadlocks
                    DBRetryInfo retry = new DBRetryInfo(logger);
                    do {

                        // State from the previous attempt has to be cleared before each run.
                        retry.clear();
                        doBatch(retrieval, batchId, batchStartTime, dbConn, session, extendedAttrSync,
                                linkedViewCols, itemWhere, mediaAttrList, thisJob, savedSetId, mdo,
                                itemSecurityList, taxNodeValue, mustAddTaxNodeCol, taxNodeColName, extAttrPKColName,
                                extAttrColName, attrValueFName, useAlternateKeys, linkedViewObjList,
                                allowEventHandler, performDuplicateCheckIfNullPk, savedSetOnlyInd,
                                performPKColUpdateInd, performSequenceGenInd, itemIdList, retry);


                        // Before the next attempt the connection and session are replaced and the
                        // thread waits for the retry interval. The same retrieval query is run
                        // again.
                        if (!retry.isLastRetry()) {
                            logger.log(Level.SEVERE, "Database problem, retry doBatch #" + batchId.intValue());
                            writeLog("Database problem, will retry batch #" + batchId.intValue());
                            logger.log(Level.SEVERE, "reset DB Connection");
                            dbConn = DataAccessHelper.resetConnection();
                            session = DataAccessHelper.resetSession();
                            Thread.sleep(retry.getInterval());
                        }

                    } while (!retry.isLastRetry());
                }
            }  catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "EXCEPTION during batch " + batchId + " retrieval: " + retrieval);
                throw e;
            }

        } catch (CatalogException ex) {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
            SyncInJobSetting.getInstance().inError(syncInHistoryVO.getBjob().getJobId());
            this.syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_ERROR );
            this.updateSyncInHistoryStatus( chSession.getSession() );
            result = false;
            writeLog(Calendar.getInstance().getTime() + ": "
                    + env.getMessageByLocale("catalog.syncIn.failed", bsession));
            Object[] vargs = new Object[0];
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
            SyncInJobSetting.getInstance().inError(syncInHistoryVO.getBjob().getJobId());
            result = false;
            writeLog(Calendar.getInstance().getTime() + ": "
                    + env.getMessageByLocale("catalog.syncIn.failed", bsession));
            Object[] vargs = new Object[0];
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
        } finally {
            // Close failures are ignored so they cannot replace the result or the exception that
            // is already propagating.
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception ignore) {
            };
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception ignore) {
            };
            logger.log(Level.INFO, "Exit batchId="+batchId);
        }
        return result;
        }
    }

    /**
     * Returns null if the job has no map, repositoryId is null, or the repository has no entry.
     */
    private static String getAutoGenColName(Long jobId, Long repositoryId) {
        String value = null;
        HashMap<Long,String> autoGenColNameMap = SyncInJobSetting.getInstance().getAutoSeqColNameMap(jobId);
        if((autoGenColNameMap!=null) && (repositoryId!=null))
            value = autoGenColNameMap.get(repositoryId);
        return value;
    }

    /**
     * Returns the smallest id as an int, or 1 for a null list. For [7, 3, 9] it returns 3. When
     * the first id is 1, the list is not scanned. An empty list throws from get(0).
     */
    private static int getStartingPltNum(ArrayList<Long> itemIdList) throws Exception {
        int returnVal = 1;
        boolean done = false;

        if (itemIdList != null) {
            returnVal = itemIdList.get(0).intValue();
            if (returnVal != 1) {
                Iterator<Long> idIter = itemIdList.iterator();
                while (idIter.hasNext() && !done){
                    Long id = idIter.next();
                    if (id.intValue() < returnVal)
                        returnVal = id.intValue();
                }
            }
        }
        return returnVal;
    }

    // Returns null if an Auto Sequence Generation format attribute is not found.
    private static String findAFormatAttr(Long parentRepoId, Bsession bsession) throws Exception {
        boolean found = false;
        String returnVal = null;

        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(parentRepoId, bsession);
        List<BrepositoryFmtAttrMapping> rfamList = mro.getRepositoryFmtAttrMappingList();
        if (rfamList != null && rfamList.size() > 0) {
            Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
            while (iter.hasNext() && !found) {
                BrepositoryFmtAttrMapping rfam = iter.next();
                BformatAttr bfa = rfam.getBformatAttr();
                if (EPIMUtility.isSeqGenFormatAttr(bfa)) {
                    found = true;
                }
                if (found) {
                    if ( (rfam.getSearchableInd() == null) || (rfam.getSearchableInd().intValue() < 1) ) {
                        String str = bfa.getName()+" attribute MUST be a Relational attribute for repository: "+mro.getMasterRepository().getName();
                        logger.log(Level.SEVERE, str);
                        Object[] vargs = {str};
                        throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
                    }
                }
                if (found)
                    returnVal = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();
            }
        }
        return returnVal;
    }

    /**
     * For "F_12" this gives " and COALESCE(tableC.F_12,'') = COALESCE(tableB.F_12,'') ". A null
     * key and an empty key therefore compare equal.
     */
    private static String constructMatchingPkStr(String pkCol) {
        StringBuffer retVal = new StringBuffer();
        retVal.append(new StringBuilder(" and COALESCE(tableC.").append(pkCol).append(",'') = COALESCE(tableB.").append(pkCol).append(",'') ").toString());
        return retVal.toString();
    }

    // called from setParentLRValues()
    private int isAPriKeyPosition(String colName) {
        int retVal = 0;
        boolean found = false;

        if (priKeyNames != null) {
            Iterator<Long> iter = this.priKeyNames.keySet().iterator();
            while (iter.hasNext() && !found) {
                Long pkeyNum = iter.next();
                String pkeyName = this.priKeyNames.get(pkeyNum);
                if (pkeyName.equals(colName)) {
                    found = true;
                    retVal = pkeyNum.intValue();
                }
            }
        }
        return retVal;
    }

    // Returns a hash map containing all of the parent values found in the parent item's row of the B_SNAPSHOT_* table.
    // The keys are the actual column names, i.e. "F_44", and "ITEM_ID_3", and the values are the values found in the
    // relevant columns.
    // Returned hash map will never be null, it may just be empty.
    private HashMap<String, String> setParentLRValues(ParentValueInfo pvi, Connection conn, Long repoId) throws Exception {

        int pknum = 0;
        ResultSet rs = null;
        PreparedStatement st = null;
        HashMap<String, String> parentValueMap = new HashMap<String, String>();
        ArrayList<String> snapshotCols = new ArrayList<String>();

        logger.log(Level.INFO, "Enter");

        try {
            if (  (pvi != null)  &&  (pvi.getLRJoinColFnames() != null) ) {
                Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
                while (iter.hasNext()) {
                    String childJoinFname = iter.next();
                    String parentJoinFname = (String) pvi.getLRJoinColFnames().get(childJoinFname);

                    // The parent auto-sequence column takes precedence even when it is also a
                    // primary key column.
                    if ( parentJoinFname.equals( pvi.getParentAutoSeqFname() ) ) { // store the AutoSeqValue value in the parentValueMap
                        parentValueMap.put(parentJoinFname, pvi.getParentAutoSeqNum());
                    }
                    else if ( ( pknum = isAPriKeyPosition(parentJoinFname) ) > 0 ) {
                        // Only key positions 1 to 5 are filled. A higher position adds no entry
                        // and also does not go to the snapshot query.
                        if ( pknum == 1 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue1());
                        else if ( pknum == 2 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue2());
                        else if ( pknum == 3 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue3());
                        else if ( pknum == 4 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue4());
                        else if ( pknum == 5 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue5());
                    }
                    else { // add this column name to our list of snapshotCols, we will need to execute a query to retrieve the value from the snapshot table
                        // Values that are neither the auto-sequence value nor a key value have to
                        // be read from the parent's snapshot row.
                        snapshotCols.add(parentJoinFname);
                    }
                }

                // execute query to obtain values from the snapshot row

                if ( (snapshotCols != null) && (snapshotCols.size() > 0) ) {
                    HashMap<String, Long> colDataTypeMap = new HashMap<String, Long>();
                    String sql = new StringBuilder("SELECT ").append(snapshotCols.get(0)).toString();
                    for (int i=1; i < snapshotCols.size(); i++)
                        sql = new StringBuilder(sql).append(", ").append(snapshotCols.get(i)).toString();
                    // For columns F_44 and F_45, repository 7 and parent item 100, this gives
                    // "SELECT F_44, F_45 FROM B_SNAPSHOT_7 WHERE ITEM_ID = 100".
                    sql = new StringBuilder(sql).append(" FROM ").append("B_SNAPSHOT_").append(repoId).append(" WHERE ITEM_ID = ").append(pvi.getParentItemId()).toString();

                    st = conn.prepareStatement(sql);
                    rs = st.executeQuery();

                    ResultSetMetaData rsmd = rs.getMetaData();
                    // Metadata is read by position, which matches the order in which snapshotCols
                    // built the select list.
                    for (int i = 0; i < snapshotCols.size(); i++) {
                        int dataType = rsmd.getColumnType(i + 1);
                        colDataTypeMap.put(snapshotCols.get(i), new Long(dataType));
                    }

                    // If more than one row matches, the last row's values win.
                    while (rs.next()) {
                        Iterator<String> iter2 = snapshotCols.iterator();
                        while (iter2.hasNext()) {
                            String colName = iter2.next();
                            String value = "";
                            int dataType = colDataTypeMap.get(colName).intValue();
                            // 12 is java.sql.Types.VARCHAR, which is read as text. Every other
                            // type is read as a long, and an SQL NULL is stored as "".
                            if (dataType == 12) {
                                value = rs.getString(colName);
                            } else {
                                long val = rs.getLong(colName);
                                if (!rs.wasNull())
                                    value = new StringBuilder().append(val).toString();
                            }
                            parentValueMap.put(colName, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        finally {
            if (rs!=null)
                try {
                    rs.close();
                } catch (Exception ignore) {}
            if (st!=null)
                try {
                    st.close();
                } catch (Exception ignore) {}
        }
        logger.log(Level.INFO, "Exit");
        return parentValueMap;
    }
}
