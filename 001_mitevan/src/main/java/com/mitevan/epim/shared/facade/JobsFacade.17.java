package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade
{
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Returns null when the job has no additional XML, no data hash or an empty SAVED_SET_NAME.
     * Otherwise it returns the set of that name in the job's repository, first creating it as an
     * unshared set owned by the job's user if it does not exist.
     */
    private static BsavedSet retrieveSavedSet(Bjob thisJob, Bsession bsession, Session session) throws Exception
    {
        BsavedSet set = null;
        if (thisJob.getAdditionalXmlData() != null)
        {
            AdminFacade adminFacade = AdminFacade.getNewInstance();
            JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
            if (jobXmlObj != null)
            {
                HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
                if (dataHash != null)
                {
                    String val = (String)dataHash.get("SAVED_SET_NAME");
                    String valDesc = (String)dataHash.get("SAVED_SET_DESC");
                    if (val != null && val.length() > 0)
                    {
                        // Need to first check to ensure that the saved set exists.
                        //	If it does not, then create it
                        BsavedSet savedSet = SavedSetFacade.getNewInstance().getSavedSet(val,
                                thisJob.getBmasterRepository().getMasterRepositoryId(), bsession);

                        if (savedSet != null)
                        {
                            set = savedSet;
                        }
                        else
                        {
                            BsavedSet bss = new BsavedSet();
                            ArrayList<Long> repoIdList = new ArrayList<Long>();
                            // The new set is tied to the job's repository only when the job has
                            // one.
                            if (thisJob.getBmasterRepository() != null)
                            {
                                repoIdList.add(thisJob.getBmasterRepository().getMasterRepositoryId());
                            }

                            Buser user = adminFacade.getUser(thisJob.getUserId(), false, bsession);
                            bss.setBuser(user);
                            bss.setSharedInd(new Long(0));
                            bss.setName(val);
                            bss.setDescription(valDesc);
                            set = SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * Synchronize data from interface view in Application database to P&I database.
     *
     * @param fmtAttrMappingList
     * @param masterRep
     * @param viewColMap
     * @param viewName
     * @param numberOfItems
     * @param syncInBatchSize
     * @param jobId
     * @param syncInHistoryVO
     * @param s the Hibernate Session used in the sync In process
     * @param trx the Hibernate Transaction used in the sync In process
     * @param bsession the session object
     *
     * @return int returns the number of primary keys in the repository!
     */
    private int firstTimeSyncInOracle(List<BrepositoryFmtAttrMapping> fmtAttrMappingList, BmasterRepository masterRep,
            HashMap<String, BviewColumn> viewColMap, String viewName, long numberOfItems, int syncInBatchSize,
            Long jobId, BjobHistory syncInHistoryVO, Session s, Transaction trx,
            String taxNodeValue, HashMap<Long, Long> linkRelSync, Connection conn, Bsession bsession) throws Exception
    {
        boolean abortFlag = false;
        boolean firstXml = true;
        boolean firstPriKey = true;
        ArrayList<BviewColumn> priKeyCols = new ArrayList<BviewColumn>();

        Iterator<BrepositoryFmtAttrMapping> famIter = fmtAttrMappingList.iterator();

        String xmlElements = "";
        String priKeyString = "";
        String pkColOrderString = "";
        int numPriKeys = 0;
        int attrId = 0;
        int codeSetId = 0;
        int tpId = masterRep.getBtradingPartnerByOwnerTradingPartnerId().getTradingPartnerId().intValue();
        ArrayList<?> unitDescInfoList = getUnitDescColName(fmtAttrMappingList);
        String unitDescColName = "null";
        // A unit description column and code set are used only when the repository derives an
        // indicator digit and a unit description mapping exists. Otherwise the literal "null" is
        // passed on.
        if (masterRep.getDeriveIndicatorDigitInd().intValue() > 0 && unitDescInfoList.size() > 0)
        {
            unitDescColName = (String)unitDescInfoList.get(0);
            codeSetId = ((Long)unitDescInfoList.get(1)).intValue();
        }
        String tpGTINPrefix = masterRep.getBtradingPartnerByOwnerTradingPartnerId().getGtinPrefix();

        while (famIter.hasNext())
        {
            BrepositoryFmtAttrMapping fmtAttrMapping = famIter.next();
            BformatAttr formatAttr = fmtAttrMapping.getBformatAttr();
            attrId = formatAttr.getBattr().getAttrId().intValue();
            String name = "F_" + formatAttr.getFormatAttrId().intValue();
            String formatAttrDataType = formatAttr.getDataType();
            int pkeySeqNum = 0;
            if (formatAttr.getPkeySeqNum() != null)
            {
                pkeySeqNum = formatAttr.getPkeySeqNum().intValue();
            }
            String pStr;
            if (pkeySeqNum > 0)
            {
                numPriKeys++;
                pStr = name;
                // When auto-GTIN is on, attribute 1 takes its key value from the sequence
                // procedure instead of the raw column, and the same substitution is made in the
                // XML below.
                if (attrId == 1 && masterRep.getAutoGtinInd().intValue() == 1)
                {
                    pStr = getSequenceProcCall(masterRep, pStr, unitDescColName, tpGTINPrefix, tpId, codeSetId, false,
                            null);

                }
                if (firstPriKey)
                {
                    priKeyString = pStr;
                    pkColOrderString = "PK_COL_" + pkeySeqNum;
                    firstPriKey = false;
                }
                else
                {
                    priKeyString += ", " + pStr;
                    pkColOrderString += ", PK_COL_" + pkeySeqNum;
                }
            }
            // viewCol is null when the view has no column of this name, and for a key attribute
            // that null is still added to priKeyCols.
            BviewColumn viewCol = viewColMap.get(name);

            if (pkeySeqNum > 0)
            {
                priKeyCols.add(viewCol);
            }

            if (firstXml)
            {
                // The first element opens xmlelement and xmlforest, and every later one is
                // preceded by a comma. Each "as" alias becomes the XML tag name, F_<formatAttrId>.
                xmlElements = "\nxmlelement(\"Item\", xmlforest(";
                firstXml = false;
            }
            else
            {
                xmlElements += ",";
            }

            // If we have a cust view field for the format attribute, create a column element for it
            if ((viewCol != null)
                    && ((viewCol.getExpressionString() != null) && (viewCol.getExpressionString().lastIndexOf(
                            "NO_MAPPING") == -1)))
            {
                if (attrId == 1 && masterRep.getAutoGtinInd().intValue() == 1)
                {
                    xmlElements += getSequenceProcCall(masterRep, name, unitDescColName, tpGTINPrefix, tpId, codeSetId,
                            true, null) + " as \"" + name + "\"";
                }
                else
                {
                    String partialValue = name;
                    if (formatAttrDataType.equals("MEDIA"))
                    {
                        partialValue = "epim_convert_media_value(" + name + ")";
                    }
                    else if (formatAttrDataType.equals("BOOLEAN"))
                    {
                        partialValue = "epim_convert_boolean_value(" + name + ")";
                    }

                    if (viewCol.getDefaultValue() != null)
                    {
                        String dv = EPIMUtility.parseDefaultValue(viewCol.getDefaultValue(), bsession);
                        if (formatAttrDataType.equals("MEDIA"))
                        {
                            // The parsed default goes inside a single-quoted SQL literal after
                            // passing through stripSingleQuotes. For MEDIA it is also converted so
                            // it matches the converted column value.
                            xmlElements += "epim_convert_null_value(" + partialValue + "," + "epim_convert_media_value('" + stripSingleQuotes(dv) + "')) as \"" + name + "\"";
                        }
                        else
                        {
                            xmlElements += "epim_convert_null_value(" + partialValue + "," + "'" + stripSingleQuotes(dv) + "') as \"" + name + "\"";
                        }
                    }
                    else if ((formatAttrDataType.equals("MEDIA")) || (formatAttrDataType.equals("BOOLEAN")))
                    {
                        xmlElements += partialValue + " as \"" + name + "\"";
                    }
                    else
                    {
                        xmlElements += name;
                    }
                }

            }
            else
            {
                // With no mapped view column, the GTIN sequence call gets an empty literal as its
                // source value.
                if (attrId == 1 && masterRep.getAutoGtinInd().intValue() == 1)
                {
                    xmlElements += getSequenceProcCall(masterRep, "''", unitDescColName, tpGTINPrefix, tpId, codeSetId,
                            true, null) + " as \"" + name + "\"";
                }
                else
                {
                    // Defaults apply in this order: the view column's default, then the mapping's
                    // attribute default, then NULL.
                    if (viewCol != null && viewCol.getDefaultValue() != null)
                    {
                        String dv = EPIMUtility.parseDefaultValue(viewCol.getDefaultValue(), bsession);
                        if (formatAttrDataType.equals("MEDIA"))
                        {
                            xmlElements += "epim_convert_media_value('" + stripSingleQuotes(dv) + "') as \"" + name + "\"";
                        }
                        else
                        {
                            xmlElements += "'" + stripSingleQuotes(dv) + "' as \"" + name + "\"";
                        }
                    }
                    else
                    {
                        if (fmtAttrMapping.getAttrDefault() != null)
                        {
                            String dv = EPIMUtility.parseDefaultValue(fmtAttrMapping.getAttrDefault(), bsession);
                            if (formatAttrDataType.equals("MEDIA"))
                            {
                                xmlElements += "epim_convert_media_value('" + stripSingleQuotes(dv) + "') as \"" + name + "\"";
                            }
                            else
                            {
                                xmlElements += "'" + stripSingleQuotes(dv) + "' as \"" + name + "\"";
                            }
                        }
                        else
                        {
                            xmlElements += "NULL as \"" + name + "\"";
                        }
                    }
                }
            }
        }
        // This closes both the xmlforest and the xmlelement opened for the first element.
        xmlElements += "))";

        // If there are fewer than 5 primary keys, pad the primary key string with enough null values.
        if (numPriKeys < 5)
        {
            for (int i = numPriKeys; i < 5; i++)
            {
                priKeyString += ", " + "NULL";
                pkColOrderString += ", " + "PK_COL_" + (i + 1);
            }
        }

        String msgId = envMgr.getConfig("dsn.syncData.defaultMsgId");
        String transId = envMgr.getConfig("dsn.syncData.defaultTransId");
        String stateUpdateMsg = envMgr.getConfig("dsn.syncData.defaultStateUpdateMsg");
        String externalSessionInfo = bsession.getExternalSessionInfo();
        String statusColStr = "RECORD_STATE,PRODUCTION_STATE,WORKFLOW_STATE,";
        // The EXTERNAL_SESSION_INFO column and its "?" value must be added together, or the column
        // and value counts no longer match.
        if (externalSessionInfo != null)
        {
            statusColStr += "EXTERNAL_SESSION_INFO,";
        }
        Long scvLong = EPIMUtility.getSecurityContextValue(bsession);
        // The column list and the SELECT list must stay in the same order. ITEM_ID takes the
        // sequence value, HAS_ERROR_IND takes -1, PLT_ITEM_ID takes the view's ID column and
        // ATTR_DATA takes the XML built above. APPEND asks Oracle for a direct-path insert.
        String insertStr = "INSERT /*+ APPEND */ into B_MASTER_REPOSITORY_ITEM (ITEM_ID,REPOSITORY_ID,HAS_ERROR_IND,IS_DUPLICATE,SYNC_ACTION,SYNC_ACTION_DELETE," +
                statusColStr +
                "MESSAGE_ID,TRANSACTION_ID,STATE_UPDATE_TIME,CREATION_DATETIME,CREATED_BY,STATE_UPDATE_MSG,MODIFY_ACTION," +
                pkColOrderString +
                ", PLT_ITEM_ID, SECURITY_CONTEXT_VALUE, ATTR_DATA) " +
                "SELECT " + DataAccessHelper.getSequenceSelectString() + "," +
                masterRep.getMasterRepositoryId() + "," +
                "-1" +
                ",0,0,0," +
                "1" +
                " as RECORD_STATE," +
                "0" +
                " as PRODUCTION_STATE," +
                "0" +
                " as WORKFLOW_STATE";
        if (externalSessionInfo != null)
        {
            // bound as a parameter instead of being concatenated into the SQL
            insertStr += ",?";
        }
        insertStr += ",'" + msgId + "','" + transId + "'," +
                DataAccessHelper.getDateSQL() + "," +
                DataAccessHelper.getDateSQL() + "," +
                bsession.getBuser().getUserId().intValue() + ",'" + stateUpdateMsg + "','" +
                "create" + "'," +
                priKeyString + ",ID," + scvLong.longValue() + ",";
        // Oracle pagination needs rownum fixed in an inner query and aliased as r before filtering
        // on the lower bound. A condition rownum >= n in the same query would match no rows.
        String fromClause = " from (select * from ( select a.*, rownum r from (select * from "+ viewName + " ) a "+
                "where rownum < ? ) "+
                "where r >= ? )" ;
        // One pass more than the whole batches is always run to pick up the remainder. With 250
        // items and a batch size of 100 this gives 3 passes. A batch size of zero throws
        // ArithmeticException here.
        long loopTimes = (numberOfItems / syncInBatchSize) + 1;


        int processingCount = 0;

        getLogger().info(insertStr + xmlElements + fromClause);

        // One statement is prepared once and reused on each pass, with only the window bounds
        // rebound.
        PreparedStatement prepSt1 = conn.prepareStatement(insertStr + xmlElements + fromClause);
        // The optional EXTERNAL_SESSION_INFO placeholder comes before the two rownum placeholders
        // in the SQL. The window bounds therefore sit at index 1 and 2, or at 2 and 3 when that
        // placeholder is present.
        int paramIdx = 1;
        if (externalSessionInfo != null)
        {
            prepSt1.setString(paramIdx++, externalSessionInfo);
        }

        for (long i = 0; i < loopTimes; i++)
        {
            // Abort is checked before every pass, the first included. On abort the counts below
            // reflect only the completed batches.
            abortFlag = checkAbortStatus(jobId);
            if (abortFlag)
            {
                break;
            }
            // From the second pass on, the history row is saved and committed before the next
            // batch runs, so it shows the rows done by earlier passes.
            if (i > 0)
            {
                syncInHistoryVO.setNumInserts(new Long(processingCount));
                syncInHistoryVO.setProcessingCount(new Long(processingCount));
                s.saveOrUpdate(syncInHistoryVO);
                DataAccessHelper.commitHibernateTrx(trx);
            }
            // Because rownum starts at 1, pass i covers rows i*batch through (i+1)*batch-1, and
            // the first pass holds one row fewer. With a batch size of 100, pass 0 takes rows
            // 1-99, pass 1 takes 100-199 and pass 2 takes 200-299.
            prepSt1.setLong(paramIdx, (i + 1) * syncInBatchSize);
            prepSt1.setLong(paramIdx + 1, (i * syncInBatchSize));

            prepSt1.execute();
            // Each batch is committed on its own, so earlier batches stay inserted if a later pass
            // aborts or fails.
            DataAccessHelper.commitHibernateTrx(trx);

            //# of rows processed
            if ((numberOfItems >= ((long)syncInBatchSize)) && (i != (loopTimes - 1)))
            {
                processingCount += syncInBatchSize;
            }
            else
            {
                processingCount = (int) numberOfItems; //should beat remainders
            }
        }
        if (prepSt1 != null)
        {
            prepSt1.close();
        }
        // numberOfItems now holds the rows actually processed, which is less than requested after
        // an abort.
        numberOfItems = processingCount;
        syncInHistoryVO.setNumInserts(new Long(numberOfItems));
        syncInHistoryVO.setProcessingCount(new Long(numberOfItems));
        s.saveOrUpdate(syncInHistoryVO);
        DataAccessHelper.commitHibernateTrx(trx);

        // If a Job was being run for linked relationships, handle that now.
        if (linkRelSync != null)
        {
            // Linked relationships are handled only after the main insert and its history have
            // been committed.
            syncInHandleLinkRelationships(linkRelSync, masterRep, priKeyCols, taxNodeValue, conn, bsession);
            DataAccessHelper.commitHibernateTrx(trx);
        }

        return numPriKeys;
    }

    /**
     * If a Job was being run for linked relationships, handle that now.
     *
     * @param linkRelSync is the HashMap of linkRelationshipId to view id
     * @param masterRep is the master repository that was synched in
     * @param priKeyCols is an ArrayList of BviewColumn objects that the Job used for the primary key for the parent sync in process
     * @param taxNodeValue
     * @param conn is the Connection object that can be used in this process
     * @param bsession the Bsession object
     */
    private void syncInHandleLinkRelationships(HashMap<Long, Long> linkRelSync, BmasterRepository masterRep,
            ArrayList<BviewColumn> priKeyCols, String taxNodeValue, Connection conn, Bsession bsession) throws Exception
    {
        getLogger().log(Level.INFO, "Enter - taxNodeValue " + taxNodeValue);
        // A null map returns after the entry log, with no exit log.
        if (linkRelSync == null) return;
        Iterator<Long> iter = linkRelSync.keySet().iterator();
        RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
        while (iter.hasNext())
        {
            Long linkRelId = iter.next();
            Long viewId = linkRelSync.get(linkRelId);
            BlinkRelationship linkRel = repositoryLinkFacade.getLinkRelationship(linkRelId, true, bsession);

            BmasterRepository childRep = getChildRepositoryFromLinkDef(linkRel);

            // Only a sub type code of "0" is treated as extended, and null or any other code takes
            // the regular path.
            if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equals("0"))
            {
                syncInHandleExtendedLinkedView(linkRel, viewId, masterRep, childRep, priKeyCols, taxNodeValue, conn, bsession);
            }
            else
            {
                syncInHandleRegularLinkedView(linkRel, viewId, masterRep, childRep, priKeyCols, conn, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Handles an extended-linked relationship of a Job; currently only logs entry and exit.
     *
     * @param linkRel
     * @param viewId is the Brelationship Id for the extended-linked view
     * @param masterRep is the master repository that was synched in
     * @param childRep is the child master repository
     * @param priKeyCols is an ArrayList of BviewColumn objects that the Job used for the primary key for the parent sync in process
     * @param taxNodeValue
     * @param conn is the Connection object that can be used in this process
     * @param bsession object
     */
    private void syncInHandleExtendedLinkedView(BlinkRelationship linkRel, Long viewId, BmasterRepository masterRep,
            BmasterRepository childRep, ArrayList<BviewColumn> priKeyCols, String taxNodeValue, Connection conn,
            Bsession bsession)
    {
        getLogger().log(Level.INFO, "Enter - childRep name " + childRep.getName());
        if (linkRel == null) return;

        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Handles a regular linked relationship of a Job; currently only logs entry and exit.
     *
     * @param linkRel is the object link relationship that is being synced in
     * @param viewId is the Object Id of the linked view
     * @param masterRep is the parent master repository that was synched in
     * @param childRep is the child master repository that was synched in
     * @param priKeyCols is an ArrayList of BviewColumn objects that the Job used for the primary key for the parent sync in process
     * @param bsession object
     * @param conn is the Connection object that can be used in this process
     */
    private void syncInHandleRegularLinkedView(BlinkRelationship linkRel, Long viewId, BmasterRepository masterRep,
            BmasterRepository childRep, ArrayList<BviewColumn> priKeyCols, Connection conn, Bsession bsession)
    {
        getLogger().log(Level.INFO, "Enter - childRep name " + childRep.getName());
        if (linkRel == null) return;

        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * If <code>extendedAttrSync</code> is <code>true</code>, allows only those format attributes
     * whose special function indicator equals <code>extendedSpecialFunctionInd</code> to sync in.
     *
     * @param formatAttr
     * @param extendedAttrSync
     * @param extendedSpecialFunctionInd
     */

    private static boolean isExtendedAttrSyncPart(BformatAttr formatAttr, boolean extendedAttrSync, long extendedSpecialFunctionInd)
    {
        boolean returnValue = false;
        // Returns false whenever extended sync is off or the attribute has no special function
        // indicator.
        if (extendedAttrSync && formatAttr.getSpecialFunctionInd() != null
                && formatAttr.getSpecialFunctionInd().intValue() == extendedSpecialFunctionInd)
        {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Handle any violation errors that came back from syncing in this record.
     */
    private static void handleSyncErrorUpdateItem(CustomRepositoryItem item,
            HashMap<Long, String> errorList, HashMap<Long, String> errorFmtAttrMap, Bsession bsession,
            PrintWriter logFileWriter) throws Exception
    {
        HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();

        // If there is an error, update appropriate attr value in the item with it
        if (errorList != null && errorList.size() > 0)
        {
            Iterator<Long> it = errorList.keySet().iterator();
            while (it.hasNext())
            {
                Long fmtAttrId = it.next();
                String name = "F_" + fmtAttrId;
                String errValue = errorList.get(fmtAttrId);
                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(name, errValue);
                itemMap.put(name, formatAttrValue);
            }
        }

        // Update item
        boolean allowEventHandler = true;
        RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
        // The item is stored with event handlers allowed, whether or not there were errors.
        item = repositoryItemFacade.storeItem(item, allowEventHandler, bsession);
    }
}
