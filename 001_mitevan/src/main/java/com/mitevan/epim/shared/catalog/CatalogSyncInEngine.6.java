package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AutoGtinData;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * Handles synchronizing in data into the catalog from staging.
 */
public class CatalogSyncInEngine {

    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

    protected boolean abortFlag = false;

    protected Bsession bsession;

    protected PrintWriter logFileWriter = null;

    /**
     * Gets the name of the attribute where the extended attributes start
     */
    private static String getExtStartAttrName(
            BimportConfigDetail icd,
            HashMap<String, String> attrNamesMap
    ) throws Exception {
        String extStartAttrName = icd.getExtendedAttrStartColName();
        if (icd.getExtendedImportTypeCode() != null) {
            // Type codes "1" and "2" use the configured start column name as it is. Any other
            // non-null code resolves it through the column-to-attribute map.
            if ("1".equals(icd.getExtendedImportTypeCode()) ||
                "2".equals(icd.getExtendedImportTypeCode())
            ) {
                extStartAttrName = icd.getExtendedAttrStartColName();
            } else {
                boolean found = false;
                // HashMap key order is unspecified. If several columns map to the same attribute
                // name, which one matches first is not fixed. When no column matches, the
                // configured start name is returned unchanged.
                for(
                        Iterator<String> iter = attrNamesMap.keySet().iterator();
                        iter.hasNext() && !found;
                ) {
                    String pltColName = (String)iter.next();
                    String attrName = (String)attrNamesMap.get(pltColName);
                    if (attrName.equals(extStartAttrName)) {
                        found = true;
                        if (pltColName.indexOf("_EXT_") > 0) {
                            int lastUnderscorePosition = pltColName.lastIndexOf("_");
                            String colNumStr = pltColName.substring(lastUnderscorePosition + 1);
                            int extendedAttrStartColNum = new Long(colNumStr).intValue();
                            // For a name containing "_EXT_" past its first character, the number
                            // after the last underscore is parsed. The lookup key is then rebuilt
                            // from the text before that underscore followed by the parsed number.
                            // A non-numeric suffix throws NumberFormatException.
                            String newPltKey = pltColName.substring(0, lastUnderscorePosition)
                                                 + extendedAttrStartColNum;
                            extStartAttrName = (String)attrNamesMap.get(newPltKey);
                        } else {
                            // When the matching column is not an extended column, the first
                            // extended column of this import order is used. For example, import
                            // order 2 gives the key "R2_EXT_1".
                            extStartAttrName = (String)attrNamesMap.get(
                                    "R" + icd.getImportOrderNum() + "_EXT_1");
                        }
                    }
                }
            }
        }
        return extStartAttrName;
    }

    /**
     * Reads the staged rows of one batch and splits each row into its groups of extended
     * attributes. For every row, items left on another taxonomy node are cleared, then each group
     * is inserted or updated and committed. The resulting counts are recorded in the sync-in
     * history.
     */
    private void doExtendedAttrBatch(String retrieval,
                                                  Long batchId,
                                                  long batchStartTime,
                                                  Long jobId,
                                                  MasterRepositoryObject mro,
                                                  String taxNodeValue,
                                                  BlinkRelationship lr,
                                                  boolean performDuplicateCheckIfNullPk,
                                                  String itemWhere,
                                                  List<BitemSecurity> itemSecurityList,
                                                  boolean carryForward,
                                                  Date effectiveDate,
                                                  boolean allowEventHandler,
                                                  int savedSetOnlyInd,
                                                  int performPKColUpdateInd,
                                                  int performSequenceGenInd,
                                                  Bjob thisJob,
                                                  Long savedSetId,
                                                  PrintWriter errorFileWriter,
                                                  HashMap<Long, String> priKeyNames,
                                                  ArrayList<Long> itemIdList,
                                                  Connection conn,
                                                  Bsession bsession,
                                                  Session session) throws Exception {
        PreparedStatement prepSt = null;
        HashMap<String, String> priKeyValues = new HashMap<String, String>();
        boolean nullCheckKeys = false;
        HashMap<String , HashMap<String, String>> nonPriKeyValues = new HashMap<String , HashMap<String, String>>();
        // The abort flag is reset at entry, so an abort from an earlier batch does not stop this
        // one. It is checked once per row, and rows committed before an abort stay committed.
        this.abortFlag = false;
        ResultSet rs = null;
        logger.log(Level.INFO, "Enter retrieval qry=" + retrieval);

        try {
            int pltIdNum = 0;
            int numRowsDone = 0;
            int numInserts = 0;
            int numUpdates = 0;
            int numDeletes = 0;

            // The commit size comes from "sync.in.batch.commit.count", with 25 as the default.
            int batchCommitSize = getIntValue(
                    env.getConfig("sync.in.batch.commit.count", "25"),
                    25
            );

            int batchCommitCount = 0;
            Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(thisJob.getJobId());
            getImportConfigOrderNum(thisJob.getJobId(), icdId);
            // Rows are processed in item_id order. The retrieval query must therefore end where an
            // ORDER BY clause can be appended.
            retrieval += " order by item_id";
            prepSt = conn.prepareStatement(retrieval);
            rs = prepSt.executeQuery();
            pltIdNum = getStartingPltNum(itemIdList);

            Long icdId2 = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
            BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
            String attrNameCol =
                composeSpecialColFName(mro, 13L);
            String attrValueCol =
                composeSpecialColFName(mro, 14L);

            HashMap<String, String> attrNamesMap = SyncInJobSetting.getInstance().getAttrNamesMap(jobId);
            HashMap<Long, String> itemStateCols = SyncInJobSetting.getInstance().getItemStateCols(jobId);
            String autoSeqColName = getAutoGenColName(jobId, mro.getMasterRepository().getRepositoryId());
            BimportConfigDetail icd = syncInConfigGetSpecifiedDetail(ic, icdId2);
            HashMap<Long, String> configDefaultValuesMap =
                SyncInJobSetting.getInstance().getConfigDefaultValuesMap(jobId);
            ImportOptionsObj importOpts =
                    SyncInJobSetting.getInstance().getImportOptions(thisJob.getJobId());

            AutoGtinData autoGtinData = new AutoGtinData(
                    mro.getMasterRepository().getBprofile().getFormatTypeCode(),
                    mro.getMasterRepository().getRepositoryId().intValue(),
                    null, session, this.bsession);

            int autoGtinInd = autoGtinData.getAutoGtinInd();
            String pkgInd = autoGtinData.getPkgInd();
            String gtinPrefix = autoGtinData.getGtinPrefix();
            int tpId = autoGtinData.getTradingPartnerId();
            int csId = autoGtinData.getCodeSetId();
            boolean isUccnetProfile = autoGtinData.getIsUccnetProfile();

            String extStartAttrName = getExtStartAttrName(icd, attrNamesMap);

            // Find the column number of the first extended attribute
            boolean done = false;
            int extendedAttrStartColNum = 1;
            // The start column number is the suffix after the last underscore of the matching
            // column key. For example, "R1_EXT_5" gives 5. It stays 1 when no column maps to the
            // start attribute name.
            for(Iterator<String> iter = attrNamesMap.keySet().iterator(); iter.hasNext() && !done;) {
                String pltColName = (String)iter.next();
                String attrName = (String)attrNamesMap.get(pltColName);
                if (attrName.equals(extStartAttrName)) {
                    done = true;
                    int lastUnderscorePosition = pltColName.lastIndexOf("_");
                    String colNumStr = pltColName.substring(lastUnderscorePosition + 1);
                    extendedAttrStartColNum = new Long(colNumStr).intValue();
                }
            }

            HashMap<Long, HashMap<Long, ParentValueInfo>> parentPriKeyValueMap =
                  setUpParentPriKeyMap(conn, icd, itemIdList, session, jobId, false);

            BformatAttr taxNameFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro,
                3L);
            BformatAttr thisTaxNodeFa =
                    repositoryDataFacade.findSpecialFunctionFmtAttr(mro,
                        2L);

            String thisTaxNodeColName = "";
            String taxNameColName = "";
            String taxNameValue = "";
            if (taxNameFa != null) {
                taxNameColName = "F_" + taxNameFa.getFormatAttrId();
            }
            if (thisTaxNodeFa != null) {
                thisTaxNodeColName = "F_" + thisTaxNodeFa.getFormatAttrId();
            }

            HashMap<Long, String> totalPriKeyNames =
                  setUpPriKeyCols(
                      mro.getMasterRepository().getMasterRepositoryId(), conn);

            BformatAttr idFa = syncInConfigGetExtendedIDAttr(lr, session);
            // Without an ID attribute on the parent repository, the batch fails before any staged
            // row is processed.
            if (idFa == null) {
                String str =
                        "No attribute has been defined as the ID"
                        + " attribute for parent repository: " +
                        lr.getBmasterRepository().getName();
                logger.log(Level.SEVERE, str);
                Object[] vargs = {
                    str,
                };
                throw new CatalogException(
                        "catalog.syncIn",
                        "catalog.error.syncIn",
                        vargs,
                        bsession
                );
            }
            String idColName = "F_" + idFa.getFormatAttrId();

            ArrayList<String> extAttrList = null;
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(
                    icd.getBmasterRepository().getMasterRepositoryId(), bsession);
            boolean reconstructItemWhere = true;

            long startTime = System.currentTimeMillis();
            while (rs.next() && !abortFlag) {
                pltIdNum = rs.getInt("ID");
                priKeyValues.clear();

                SyncInResultObject siro = syncInConfigSetParentItemInfo(jobId,
                      pltIdNum, parentPriKeyValueMap);
                logger.log(Level.FINE, "after get SyncInResultObject:" +
                        (System.currentTimeMillis() - startTime));

                // taxNodeValue is reassigned for each row, so each call receives the value left by
                // the previous row or by the caller.
                taxNodeValue = syncInConfigGetTaxNodeValue(icd, taxNodeValue, siro);

                String idValue = null;
                // The ID comes straight from the staged row only when there is no parent primary
                // key map. Otherwise it stays null here and is passed to handleValueAlterations
                // along with the parent value.
                if ((parentPriKeyValueMap == null) || parentPriKeyValueMap.size() == 0) {
                    idValue = rs.getString(idColName);

                }
                ArrayList<ParentValueInfo> parentPVIList = new ArrayList<ParentValueInfo>();
                // When the parent map exists, it must hold an entry for every staged ID, keyed by
                // that ID at both levels.
                if (parentPriKeyValueMap != null) {
                    HashMap<Long, ParentValueInfo> hmPVI = parentPriKeyValueMap.get(new Long(pltIdNum));
                    ParentValueInfo pvi = hmPVI.get(new Long(pltIdNum));
                    parentPVIList.add(pvi);
                }
                idValue = handleValueAlterations(idValue, idColName, autoSeqColName, jobId,
                        pltIdNum, parentPVIList, conn);

                // Only the ID stored among the key values is escaped for XML special characters.
                priKeyValues.put(idColName, XMLUtils.substituteXmlSpecialChars(idValue));
                logger.log(Level.FINE, "after get handleValueAlterations:" +
                    (System.currentTimeMillis() - startTime));

                nonPriKeyValues = setNonPriKeyValuesExtended(
                    attrNamesMap, rs, icd.getImportOrderNum().intValue(),
                    icd.getExtendedAttrStartColName(),
                    icd.getExtendedAttrEndColName(),
                    attrNameCol,
                    attrValueCol,
                    taxNodeValue,
                    mro,
                    lr,
                    thisTaxNodeColName,
                    taxNameColName,
                    taxNameValue,
                    extendedAttrStartColNum,
                    extAttrList,
                    icd.getExtendedImportTypeCode(),
                    bsession,
                    session
                );
                logger.log(Level.FINE, "after get setNonPriKeyValuesExtended:" +
                    (System.currentTimeMillis() - startTime));

                ArrayList<String> nonPriKeyNames = setNonPriKeyNames(nonPriKeyValues);

                boolean allNullPkValues = false;
                // Rows that yield no extended values are neither cleared nor processed. They also
                // do not advance numRowsDone, so the row number passed to syncInConfigProcessRow
                // counts only rows that had values.
                if ((nonPriKeyValues != null) && (nonPriKeyValues.size() > 0)) {
                    syncInConfigClearPreviousTaxNodeExtended(taxNodeValue,
                            thisTaxNodeFa, idFa, priKeyValues, conn, mdo.getMasterRepository());
                    for (Iterator<String> iter = nonPriKeyValues.keySet().iterator(); iter.hasNext();) {
                        String key = (String)iter.next();
                        HashMap<String , String> theseNonPriKeyValues = nonPriKeyValues.get(key);
                        resetPriKeyAndNonPriKeyMaps(totalPriKeyNames, priKeyNames, priKeyValues,
                                nonPriKeyNames, theseNonPriKeyValues);

                        // The WHERE clause is built only once per batch, from the key names of the
                        // first group processed. Every later group and row reuses it, so all
                        // groups are assumed to share the same primary key names. nullCheckKeys is
                        // always false here.
                        if (reconstructItemWhere) {
                            itemWhere = constructItemPKeyWhere(priKeyNames, nullCheckKeys);
                            reconstructItemWhere = false;
                        }

                        for (Iterator<String> dIter = priKeyValues.keySet().iterator(); dIter.hasNext();) {
                            String k = (String)dIter.next();
                            String v = (String)priKeyValues.get(k);
                            logger.log(Level.INFO, "  Extended PriKey: " + k + " [" + v + "]");
                        }

                        for (Iterator<String> dIter = theseNonPriKeyValues.keySet().iterator(); dIter.hasNext();) {
                            String k = (String)dIter.next();
                            String v = (String)theseNonPriKeyValues.get(k);
                            logger.log(Level.INFO, "     NonPriKey: " + k + " [" + v + "]");
                        }
                        logger.log(Level.FINE, "after get debug logging:" +
                            (System.currentTimeMillis() - startTime));
                        HashMap<Long, Boolean> createOnlyMap = importOpts.getShouldCreateOnly();
                        Boolean createOnly = createOnlyMap.get(mdo.getMasterRepository().getMasterRepositoryId());
                        // allNullPkValues is never set to true in this method.
                        InsertOrUpdateCount iouc =
                                syncInConfigProcessRow(mdo, priKeyNames,
                                        priKeyValues,
                                        theseNonPriKeyValues,
                                        icd,
                                        allNullPkValues,
                                        performDuplicateCheckIfNullPk,
                                        itemWhere,
                                        conn,
                                        nonPriKeyNames,
                                        itemSecurityList,
                                        carryForward,
                                        effectiveDate,
                                        allowEventHandler,
                                        savedSetOnlyInd,
                                        performPKColUpdateInd,
                                        performSequenceGenInd,
                                        thisJob,
                                        savedSetId,
                                        session,
                                        logFileWriter,
                                        errorFileWriter,
                                        (numRowsDone + 1), autoSeqColName, itemStateCols, configDefaultValuesMap, siro, createOnly,
                                        autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile
                                );
                        numInserts = numInserts + iouc.getInsertCount();
                        numUpdates = numUpdates + iouc.getUpdateCount();
                        logger.log(Level.FINE, "after get processRow:" +
                            (System.currentTimeMillis() - startTime));
                        if (iouc != null) {
                            batchCommitCount += iouc.getInsertCount() + iouc.getUpdateCount();
                        }
                        // Changes are committed after every group and again after every row,
                        // whatever this counter reaches. The threshold only adds commits on top of
                        // those.
                        if (batchCommitCount >= batchCommitSize) {
                            batchCommitCount = 0;
                            conn.commit();
                        }
                        conn.commit();
                    }
                    conn.commit();
                    numRowsDone++;
                    pltIdNum++;
                }
            }

            logger.log(Level.INFO, "\tupdate batch status counts batchId = " + batchId);
            logger.log(Level.INFO, MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(),
                    String.valueOf(batchId),
                    String.valueOf(System.currentTimeMillis() - batchStartTime)
            ));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(),
                    String.valueOf(batchId),
                    String.valueOf(System.currentTimeMillis() - batchStartTime)
            ));
            flushLog();
            // The total passed is inserts plus updates. Deletes are always 0, because this method
            // never counts any.
            SyncInJobSetting.getInstance()
                    .updateSyncInHistoryCount(
                             thisJob.getJobId(),
                             (numInserts + numUpdates),
                             numInserts,
                             numUpdates,
                             0,
                             numDeletes,
                             0
                    );
            updateSyncInHistoryStatus(session);
            logger.log(Level.INFO, "Exit batchId=" + batchId + "; retrieval qry=" + retrieval);
            logger.log(Level.INFO, "Exit");
        } catch (Exception ex) {
            // Failures are logged with the query and rethrown. Rows already committed are not
            // rolled back here.
            writeLog("Exception during StoreItem: " + ex.getMessage() + "; retrieval qry=" + retrieval);
            throw ex;
        } finally {
            // Close errors are ignored so that they cannot replace an exception already in flight.
            try {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ignore) {
                    }
                }
                if (prepSt != null) {
                    try {
                        prepSt.close();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {

                };
                throw new CatalogException(
                        "catalog.syncIn",
                        "catalog.error.syncIn",
                        vargs, e, bsession
                );
            }
        }
    }

    /**
     * Blanks the taxonomy node value of the items that have the given ID value
     * but a different taxonomy node, in the repository items and in the snapshot table.
     * Each update is retried on database errors.
     */
    private void syncInConfigClearPreviousTaxNodeExtended(String taxNodeValue, BformatAttr taxNodeFa, BformatAttr idFa,
            HashMap<String, String> priKeyValues, Connection conn, BmasterRepository masterRep) throws Exception {
        PreparedStatement st = null;
        logger.log(Level.INFO, "Enter");
        try {
            String idFName = "F_" + idFa.getFormatAttrId();
            String idValue = priKeyValues.get(idFName);
            String taxNodeFName = "F_" + taxNodeFa.getFormatAttrId();
            String snapshotName = "B_SNAPSHOT_" + masterRep.getMasterRepositoryId();
            DBRetryInfo retry = new DBRetryInfo(logger);

            // The XML DML replaces only the first text node of the element. An element with no
            // text node is left as it is.
            String sql = "update B_MASTER_REPOSITORY_ITEM set attr_data.modify('replace value of (/Item/"
                    + taxNodeFName;
            sql += "/text())[1] with \"\"') ";
            // When the taxonomy node attribute is part of the primary key, its PK_COL_n column is
            // blanked too, so it stays in step with the XML value.
            if (taxNodeFa.getPkeySeqNum() != null && taxNodeFa.getPkeySeqNum().intValue() > 0) {
                int pkeyNum = taxNodeFa.getPkeySeqNum().intValue();
                sql += ", PK_COL_" + pkeyNum + " = '' ";
            }
            sql += " where repository_id = " + masterRep.getMasterRepositoryId();
            // Only items that have the same ID value but a different taxonomy node in the snapshot
            // are blanked. The item already on the current node keeps its value. This statement
            // runs before the snapshot update below, so the subquery still reads the snapshot's
            // unchanged node values.
            sql += " and item_id in (select item_id from " + snapshotName + " where " + idFName
                    + " = ? and " + taxNodeFName + " <> ?)";
            // Each attempt prepares a new statement and commits on success. After a failure,
            // DBRetryInfo decides whether another pass follows, and the loop sleeps for its
            // interval before the next pass.
            do {
                retry.clear();
                try {
                    st = conn.prepareStatement(sql);
                    // Integer ID types are parsed as Long and bound as int. A non-numeric value
                    // throws NumberFormatException, and a value outside int range wraps. All other
                    // types are bound as strings.
                    if (!idFa.getDataType().equalsIgnoreCase("BIGINT")
                            && !idFa.getDataType().equalsIgnoreCase("INTEGER")
                            && !idFa.getDataType().equalsIgnoreCase("SMALLINT")) {
                        st.setString(1, idValue);
                    } else {
                        Long idVal = new Long(idValue);
                        st.setInt(1, idVal.intValue());
                    }
                    st.setString(2, taxNodeValue);
                    st.execute();
                    st.close();
                    conn.commit();
                } catch (Exception e) {
                    retry.isRetryNeeded(e, "BmasterRepositoryItem.syncInConfigClearPreviousTaxNodeExtended");
                    if (!retry.isLastRetry()) {
                        logger.info("Database deadlocked, retry syncInConfigClearPreviousTaxNodeExtended");
                        Thread.sleep(retry.getInterval());
                    }
                }
            } while (!retry.isLastRetry());

            sql = "update " + snapshotName + " set " + taxNodeFName + " = '' where  " + idFName
                    + " = ? and " + taxNodeFName + " <> ?";
            do {
                retry.clear();
                try {
                    st = conn.prepareStatement(sql);
                    if (!idFa.getDataType().equalsIgnoreCase("BIGINT")
                            && !idFa.getDataType().equalsIgnoreCase("INTEGER")
                            && !idFa.getDataType().equalsIgnoreCase("SMALLINT")) {
                        st.setString(1, idValue);
                    } else {
                        Long idVal = new Long(idValue);
                        st.setInt(1, idVal.intValue());
                    }
                    st.setString(2, taxNodeValue);
                    st.execute();
                    conn.commit();
                } catch (Exception e) {
                    retry.isRetryNeeded(e, "BmasterRepositoryItem.syncInConfigClearPreviousTaxNodeExtended");
                    if (!retry.isLastRetry()) {
                        logger.info("Database deadlocked, retry syncInConfigClearPreviousTaxNodeExtended");
                        Thread.sleep(retry.getInterval());
                    }
                }
            } while (!retry.isLastRetry());
        } catch (Exception ex) {
            writeLog("Exception during StoreItem: " + ex.getMessage()
                    + "; syncInConfigClearPreviousTaxNodeExtended, taxNodeValue = " + taxNodeValue);
            throw ex;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Inner class to hold return values for this object
     */
    private class InsertOrUpdateCount {

        private int insertCount = 0;
        private int updateCount = 0;

        public InsertOrUpdateCount(int insertCount, int updateCount) {
            this.insertCount = insertCount;
            this.updateCount = updateCount;
        }

        public InsertOrUpdateCount() {
        }

        public int getInsertCount() {
            return insertCount;
        }

        public void setInsertCount(int value) {
            insertCount = value;
        }

        public int getUpdateCount() {
            return updateCount;
        }

        public void setUpdateCount(int value) {
            updateCount = value;
        }
    }
}
