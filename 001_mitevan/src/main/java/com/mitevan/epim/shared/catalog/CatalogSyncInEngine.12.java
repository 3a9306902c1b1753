package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInExtAttrViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

    /**
     * Holds one link relationship with its child repository and the child attributes that store
     * extended attribute names and values.
     */
    public class LinkViewObj {
        public BlinkRelationship linkRel = null;
        public BmasterRepository childRep = null;
        public MasterRepositoryObject childMro = null;
        public BformatAttr attrNameFmtAttr = null;
        public BformatAttr attrValueFmtAttr = null;

        public LinkViewObj (BlinkRelationship linkRel, BmasterRepository childRep, MasterRepositoryObject childMro, BformatAttr attrNameFmtAttr, BformatAttr attrValueFmtAttr) {
            this.linkRel = linkRel;
            this.childRep = childRep;
            this.childMro = childMro;
            this.attrNameFmtAttr = attrNameFmtAttr;
            this.attrValueFmtAttr = attrValueFmtAttr;
        }
    }

    /**
     * Returns the first entry whose link relationship id matches by intValue. Returns null for a
     * null or empty list or when nothing matches.
     */
    private static LinkViewObj getLinkViewObjFromList(ArrayList<LinkViewObj> lvoList, Long linkRelId) throws Exception {
        LinkViewObj lvo = null;

        boolean done = false;
        if ((lvoList != null) && (lvoList.size() > 0)) {
            Iterator<LinkViewObj> iter = lvoList.iterator();
            while ((iter.hasNext()) && (!done)) {
                LinkViewObj obj = iter.next();
                if (obj.linkRel.getLinkRelationshipId().intValue() == linkRelId.intValue()) {
                    done = true;
                    lvo = obj;
                }
            }
        }
        return lvo;
    }

    /**
     * For each link relationship in linkedViewCols that starts at repObj1, sends
     * extended-attribute links (sub type "0") and regular links to their handlers. Nothing happens
     * when linkedViewObjList is null or empty, and every key of linkedViewCols needs a matching
     * entry there.
     */
    private void handleLinkedViewData(BmasterRepository repObj1, ArrayList<Long> createdItemIdList, long pltId, HashMap<String,String> priKeyValues,
        HashMap<Long,ArrayList<BviewColumn>> linkedViewCols, ArrayList<LinkViewObj> linkedViewObjList, String taxNode,
        SyncInInfo oldSyncInInfo, Bsession bsession1, boolean allowEventHandler, Session session, Connection conn) throws Exception {

        logger.log(Level.INFO,"Enter: repository: " + repObj1.getName() + " priKeyValues = " + priKeyValues.toString());

        if ((linkedViewObjList != null) && (linkedViewObjList.size() > 0)) {
            Iterator<Long> iter = linkedViewCols.keySet().iterator();
            while (iter.hasNext()) {
                Long linkRelationshipId = iter.next();
                LinkViewObj lvo = getLinkViewObjFromList(linkedViewObjList, linkRelationshipId);

                // Only continue if the link is for the current repository
                if (repObj1.getMasterRepositoryId().intValue() == lvo.linkRel.getBmasterRepository().getMasterRepositoryId().intValue()) {
                    logger.log(Level.INFO,"Processing link relationship " + lvo.linkRel.getName());
                    ArrayList<BviewColumn> viewCols = linkedViewCols.get(linkRelationshipId);

                    // Sub type "0" marks an extended attribute view link
                    if ((lvo.linkRel.getSubTypeCode() != null) && (lvo.linkRel.getSubTypeCode().equals("0"))) {
                        // If taxNode not passed, try to get it from oldSyncInInfo
                        String taxonomyNode = taxNode;
                        if ((taxNode == null) || (taxNode.length() == 0)) {
                            taxonomyNode = oldSyncInInfo.taxNodeValue;
                        }
                        handleExtendedAttrViewData(pltId, createdItemIdList, priKeyValues, viewCols, lvo, taxonomyNode, oldSyncInInfo, bsession1,
                            allowEventHandler, session, conn);
                    }
                    else {
                        handleRegularViewData(pltId, createdItemIdList, priKeyValues, viewCols, lvo, linkedViewCols, linkedViewObjList,
                            oldSyncInInfo, bsession1, allowEventHandler, session, conn);
                    }
                }
            }
        }

        logger.log(Level.INFO,"Exit ");
    }

    /**
     * Builds "SELECT c1, c2 FROM <view> WHERE ID = ?" and appends each selected column name to
     * viewColsUsed in select order, which is the list later used to read the result set. The view
     * name comes from the first column added, so all columns are expected to belong to one view.
     */
    private static String constructLinkedDataSql(ArrayList<BviewColumn> viewCols, HashMap<String,BviewColumn> viewColMap, ArrayList<String> viewColsUsed) throws Exception {
        String sql = "SELECT ";
        String viewName = "";
        boolean first = true;
        boolean extAttrValueDone = false;

        if ((viewCols != null) && (viewCols.size() > 0)) {
            Iterator<BviewColumn> iter = viewCols.iterator();
            while (iter.hasNext()) {
                BviewColumn viewCol = iter.next();

                // Check to see if this is the dummy function that represents extended attribute values
                if ((viewCol.getBformatAttr() != null) && (viewCol.getBformatAttr().getSpecialFunctionInd() != null) &&
                    (viewCol.getBformatAttr().getSpecialFunctionInd().intValue() == 14L)) {

                    // There may be more than one of these columns, but the 'Attribute_Value' columns are only added once
                    if (!extAttrValueDone) {
                        // Add all columns that are for the Attribute_Value column
                        Iterator<String> viewColIter = viewColMap.keySet().iterator();
                        while (viewColIter.hasNext()) {
                            String viewColName = viewColIter.next();
                            // Prefix match: a column named ATTR_VALUE pulls in keys such as
                            // ATTR_VALUE_1 and ATTR_VALUE_2. Their order follows HashMap key
                            // iteration, and viewColsUsed records the order actually used.
                            if (viewColName.startsWith(viewCol.getName())) {
                                // extAttrValueDone is set only when a key matched, so a later
                                // special-function column is tried again if this one matched
                                // nothing.
                                extAttrValueDone = true;
                                if (first) {
                                    first = false;
                                    viewName = viewCol.getBview().getFqname();
                                }
                                else {
                                    sql = sql + ",";
                                }
                                sql = sql + viewColName;
                                viewColsUsed.add(viewColName);
                            }
                        }
                    }
                }
                else {
                    if (first) {
                        first = false;
                        viewName = viewCol.getBview().getFqname();
                    }
                    else {
                        sql = sql + ", ";
                    }
                    sql = sql + viewCol.getName();
                    viewColsUsed.add(viewCol.getName());
                }
            }
            sql = sql + " FROM " + viewName + " WHERE ID = ?";
            return sql;
        }

        // With no view columns, only the bare "SELECT " prefix is returned and viewColsUsed stays
        // unchanged.
        return sql;
    }

    /**
     * Every row is read into the same map, so with several rows the last row's values win. No
     * rows, or null viewCols, give an empty map.
     */
    private static HashMap<String,String> retrieveLinkedDataValues(ResultSet rs, ArrayList<String> viewCols) throws Exception {
        HashMap<String,String> resultMap = new HashMap<String,String>();

        while (rs.next()) {
            if (viewCols != null) {
                Iterator<String> iter = viewCols.iterator();
                while (iter.hasNext()) {
                    String viewColName = iter.next();
                    String value = rs.getString(viewColName);
                    resultMap.put(viewColName, value);
                }
            }
        }

        return resultMap;
    }

    /**
     * Maps each key sequence number to a system field name. For example, format_attr_id 57 with
     * pkey_seq_num 2 gives {2 -> "F_57"}. The alternate-key query selects a constant 1 as the
     * sequence, so in that mode every row lands on key 1 and only the last one read is kept.
     */
    private static HashMap<Long,String> setUpPriKeyCols(Bview view, boolean useAlternateKeys, Connection conn) throws Exception {
        HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

        String fmtSql = "";
        if (useAlternateKeys) {
            fmtSql = "select format_attr_id, 1 from b_view_column where view_id = " + view.getViewId().intValue() + " and alternate_pkey_ind is not null and alternate_pkey_ind > 0";
        }
        else {
            fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr where profile_id = (select profile_id from b_master_repository where master_repository_id = (select master_repository_id from b_view where view_id = " + view.getViewId().intValue() + ")) and pkey_seq_num is not null and pkey_seq_num > 0";
        }

        PreparedStatement st1 = conn.prepareStatement(fmtSql);

        ResultSet rs = st1.executeQuery();
        while (rs.next()) {
            long fmtAttrId = rs.getLong(1);
            long pkSeqNum = rs.getLong(2);
            priKeyNames.put(new Long(pkSeqNum), "F_" + fmtAttrId);
        }
        if (rs != null) {
            rs.close();
        }
        st1.close();
        return priKeyNames;
    }

    /**
     * Same mapping as the view overload, read straight from the repository's profile without
     * alternate keys.
     */
    private static HashMap<Long,String> setUpPriKeyCols(Long repoId, Connection conn) throws Exception {
        HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

        String fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr where profile_id = (select profile_id from b_master_repository where master_repository_id = " + repoId.intValue() + ") and pkey_seq_num is not null and pkey_seq_num > 0";

        PreparedStatement st1 = conn.prepareStatement(fmtSql);

        ResultSet rs = st1.executeQuery();
        while (rs.next()) {
            long fmtAttrId = rs.getLong(1);
            long pkSeqNum = rs.getLong(2);
            priKeyNames.put(new Long(pkSeqNum), "F_" + fmtAttrId);
        }
        if (rs != null) {
            rs.close();
        }
        st1.close();
        return priKeyNames;
    }

    /**
     * Finds the join condition whose parent attribute matches the attribute named by pkKey and
     * returns its child attribute as "F_<id>". Conditions without a parent attribute are skipped,
     * and "" means no match.
     */
    private static String getJoinFmtAttrSystemName(BlinkRelationship linkRelationship, String pkKey) throws Exception {
        String fName = "";

        Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
        boolean found = false;
        while ((joinIter.hasNext()) && (!found)) {
            BlinkJoinCondition ljc = joinIter.next();

            BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
            if (parentAttr != null) {
                String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
                if (parentFmtAttrId.equals(EPIMUtility.getFormatAttrIdStrFromFName(pkKey))) {
                    found = true;
                    fName = "F_" + ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
                }
            }
        }

        return fName;
    }

    /**
     * Null when the relationship has no join conditions.
     */
    private static BformatAttr getJoinFmtAttr(BlinkRelationship linkRelationship) throws Exception {
        BformatAttr retVal = null;

        // Returns the child attribute of the first join condition
        Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
        boolean found = false;
        while ((joinIter.hasNext()) && (!found)) {
            BlinkJoinCondition ljc = joinIter.next();
            BformatAttr childFa = ljc.getBformatAttrByChildFormatAttrId();
            retVal = childFa;
            found = true;
        }

        return retVal;
    }

    /**
     * Returns a new map and leaves the input unchanged. Null values are kept, and a null or empty
     * input gives an empty map.
     */
    private static HashMap<String,String> removeUnusedExtAttrColumns(HashMap<String,String> nonPriKeyValues) throws Exception {
        HashMap<String,String> returnMap = new HashMap<String,String>();

        if ((nonPriKeyValues != null) && (nonPriKeyValues.size() > 0)) {
            Iterator<String> iter = nonPriKeyValues.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = nonPriKeyValues.get(key);
                boolean addValue = true;

                // Do not include columns that are filled with "-UNUSED_COLUMN-"
                if ((value != null) && (value.equals("-UNUSED_COLUMN-"))) {
                    addValue = false;
                }

                if (addValue) {
                    returnMap.put(key, value);
                }
            }
        }

        return returnMap;
    }

    /**
     * Inserts or updates one child row in the linked repository for each extended-attribute value
     * column of item pltId that has data. Returns at once when viewCols is null or empty.
     */
    private void handleExtendedAttrViewData(long pltId, ArrayList<Long> createdItemIdList, HashMap<String,String> priKeyValues,
        ArrayList<BviewColumn> viewCols, LinkViewObj lvo, String taxNode, SyncInInfo oldSyncInInfo, Bsession bsession1,
        boolean allowEventHandler, Session session, Connection conn) throws Exception {

        logger.log(Level.INFO,"Enter: priKeyValues = " + priKeyValues.toString());

        if ((viewCols == null) || (viewCols.size() == 0)) {
            logger.log(Level.INFO,"ExtendedAttrViewData: viewCols is empty ");
            return;
        }

        // Column lists, SQL text and attribute lookups come from the per-job cache keyed by jobId,
        // not from viewCols. viewCols only decides whether anything runs.
        SyncInExtAttrViewInfo sieavi = SyncInJobSetting.getInstance().getSyncInExtAttrViewInfo(oldSyncInInfo.jobId);
        ArrayList<String> viewColsUsed = sieavi.getviewColsUsed();
        String linkedDataSql = sieavi.getLinkedDataSql();
        HashMap<String,String> colHeadingMap = sieavi.getColHeadingMap();
        HashMap<String,Long> colHeadingSeqMap = sieavi.getColHeadingSeqMap();
        String parentQuery = sieavi.getParentQuery();
        HashMap<String,String> metaDataMap = sieavi.getParentMetaDataMap();
        BformatAttr taxFA = sieavi.getTaxNodeFA();
        BformatAttr linkToParentIdFA = sieavi.getLinkToParentIdFA();
        BformatAttr taxonomyFA = sieavi.getTaxonomyNameFA();
        BformatAttr seqFA = sieavi.getSeqFA();
        BformatAttr extAttrNameFA = sieavi.getExtAttrNameFA();
        BformatAttr extAttrValueFA = sieavi.getExtAttrValueFA();
        HashMap<Long,String> newPriKeyNames = sieavi.getNewPriKeyNames();
        HashMap<String,String> newPriKeyValues = new HashMap<String,String>();  // throw away the main parent's priKeyValues
        HashMap<String,String> attrDefaultMap = sieavi.getAttrDefaultMap();
        String itemWhere = sieavi.getItemWhere();

        // Put in primary keys with empty strings as values
        Iterator<Long> iter = newPriKeyNames.keySet().iterator();
        while (iter.hasNext()) {
            Long key = iter.next();
            String value = newPriKeyNames.get(key);
            newPriKeyValues.put(value, "");
        }

        logger.log(Level.INFO,"ExtendedAttrViewData sql = " + linkedDataSql);

        PreparedStatement st = null;
        ResultSet rs = null;
        PreparedStatement parentSt = null;
        ResultSet parentRs = null;

        try {
            // Run the linked repository sql to get the extended attributes for this row from the parent repository item
            st = conn.prepareStatement(linkedDataSql);
            st.setLong(1, pltId);
            rs = st.executeQuery();
            HashMap<String,String> nonPriKeyValues = retrieveLinkedDataValues(rs, viewColsUsed);
            // Dropping the "-UNUSED_COLUMN-" entries matters below. dataIsThere treats a column
            // missing from this map as having no data, so no child row is written for it.
            nonPriKeyValues = removeUnusedExtAttrColumns(nonPriKeyValues);

            // Now add the values of the parent item's join columns
            Long createdItemId = createdItemIdList.get(0);  // parent should only have had one item
            parentSt = conn.prepareStatement(parentQuery);
            parentSt.setLong(1, createdItemId);
            parentRs = parentSt.executeQuery();
            if (parentRs != null) {
                while (parentRs.next()) {
                    // For each of the parent column names, get a name value pair and add to priKeyValues or nonPriKeyValues
                    Iterator<String> mdIter = metaDataMap.keySet().iterator();
                    while (mdIter.hasNext()) {
                        String parentColName = mdIter.next();
                        // Each parent column is translated through the link's join condition to
                        // the child field name. Fields with a positive key sequence become key
                        // values, and all others become plain values.
                        String parentValue = getResultSetValue(parentRs, parentColName, metaDataMap.get(parentColName));
                        String fName = getJoinFmtAttrSystemName(lvo.linkRel, parentColName);
                        int pkSeqNum = getPkSeqNum(fName, conn);
                        if (pkSeqNum > 0) {
                            newPriKeyValues.put(fName, parentValue);
                        }
                        else {
                            nonPriKeyValues.put(fName, parentValue);
                        }
                    }
                }
                parentRs.close();
            }

            parentSt.close();

            // Add the taxonomy node attribute
            String taxFName = "F_" + taxFA.getFormatAttrId().intValue();

            // The node is added as a key value only when its attribute has a key sequence of at
            // least 1. Otherwise it is only logged here, and the later filter puts it into the
            // count query instead.
            if ((taxFA.getPkeySeqNum() != null) && (taxFA.getPkeySeqNum().intValue() >= 1)) {
                newPriKeyValues.put(taxFName, taxNode);
            }
            else {
                String str = "Taxonomy Node attribute has not been defined as a primary key for repository: " +
                    lvo.childMro.getMasterRepository().getName();
                logger.log(Level.INFO,str);
            }

            // Add the taxonomy name attribute if needed
            String taxonomyFName = "";
            if (taxonomyFA != null) {
                taxonomyFName = "F_" + taxonomyFA.getFormatAttrId().intValue();

                // If it has been set as a PK, set it, otherwise don't add it as we don't want it set into other non-pk columns
                // potentially overwriting what the SI/config set there.
                if ((taxonomyFA.getPkeySeqNum() != null) && (taxonomyFA.getPkeySeqNum().intValue() > 0)) {
                    newPriKeyValues.put(taxonomyFName, oldSyncInInfo.getTaxonomyName());
                }
            }

            // If the seq attr has been added to the synchronization, put empty string in, so the value
            // in the columns is replaced by an empty string, rather than ignored.
            String seqFName = "";
            if (seqFA != null) {
                seqFName = "F_" + seqFA.getFormatAttrId().intValue();
                nonPriKeyValues.put(seqFName, "");
            }

            // Add the primary key for the external attribute name column
            String attrNamePKName = "PK_COL_" + lvo.attrNameFmtAttr.getPkeySeqNum().intValue();
            // Add the field names that will be used in the edit commands
            String attrNameFName = "F_" + lvo.attrNameFmtAttr.getFormatAttrId().intValue();
            String attrValueFName = "F_" + lvo.attrValueFmtAttr.getFormatAttrId().intValue();
            // First we are going to try to use query params, if there are tax node column
            boolean useQueryParams = true;
            boolean mustAddTaxNodeCol = true;
            int snapRepoId = lvo.childRep.getMasterRepositoryId().intValue();
            // Counts existing items in the child repository's snapshot table, restricted by the
            // cached item filter. For example, repository 12 queries B_SNAPSHOT_12.
            String sql = "SELECT count(ITEM_ID) from B_SNAPSHOT_" + snapRepoId + " WHERE " + itemWhere;
            // Then check if needed to add tax node column to where
            if (mustAddTaxNodeCol) {
                // If the taxonomy node is already a key with a non-empty value, it is reset to
                // taxNode. Otherwise the node is filtered in the SQL text with single quotes
                // doubled, so O'Brien becomes 'O''Brien'.
                String tmpVal = newPriKeyValues.get(taxFName);
                if ((tmpVal != null) && (tmpVal.length() > 0)) {
                    newPriKeyValues.put(taxFName, taxNode); // put it back in for use below
                }
                else {
                    sql = sql + " AND " + taxFName + " = '" + (taxNode == null ? null : taxNode.replace("'", "''")) + "'";
                }
            }

            syncInConfigClearPreviousTaxNodeExtended(taxNode, taxFA, linkToParentIdFA, newPriKeyValues, conn, lvo.childMro.getMasterRepository());

            // Empty exclusion list of non-extended attribute column names
            ArrayList<String> nonExtAttrColNames = new ArrayList<String>();

            SyncInInfo syncInInfo = new SyncInInfo(newPriKeyValues, newPriKeyNames, nonPriKeyValues,
                repositoryFacade.getMasterDetail(lvo.childRep.getMasterRepositoryId(), bsession1),
                lvo.childMro, lvo.childRep, oldSyncInInfo.basicInd, taxFName, oldSyncInInfo.taxNodeValue,
                oldSyncInInfo.mediaZipFileName, attrNamePKName, attrNameFName, attrValueFName, oldSyncInInfo.stateUpdateMsg,
                oldSyncInInfo.transId, oldSyncInInfo.msgId, oldSyncInInfo.itemSecurityList, nonExtAttrColNames, oldSyncInInfo.mediaAttrList,
                oldSyncInInfo.savedSetId, oldSyncInInfo.jobId, oldSyncInInfo.needToRetrieveItemSecurityList, oldSyncInInfo.overrideLocking, oldSyncInInfo.useAlternateKeys, oldSyncInInfo.keepValuesInd,
                conn, session);

            // Loop through each watched column and process values
            Iterator<String> attrIter = viewColsUsed.iterator();
            while (attrIter.hasNext()) {
                String viewCol = attrIter.next();

                // Only process extended attribute value columns
                if (isExtAttrValue(viewCol, conn)) {
                    String attrName = colHeadingMap.get(viewCol);
                    // The sequence field is overwritten per attribute from its heading's entry, so
                    // each written row carries its own sequence. With seqFA set, every heading
                    // must have an entry.
                    if (seqFA != null) {
                        Long seqNum = colHeadingSeqMap.get(attrName);
                        nonPriKeyValues.put(seqFName, seqNum.toString());
                    }

                    // Only continue with this row if there is data.  If keepValuesInd == 1, rows with an empty value are skipped.
                    if (dataIsThere(nonPriKeyValues, viewCol, syncInInfo.keepValuesInd)) {
                        // If extended attribute name column is a primary key, update in priKeyValues
                        if ((lvo.attrNameFmtAttr.getPkeySeqNum() != null) && (lvo.attrNameFmtAttr.getPkeySeqNum().intValue() > 0)) {
                            newPriKeyValues.put(attrNameFName, attrName);
                            // Resynchronize newPriKeyValues to syncInInfo
                            syncInInfo.setPriKeyValues(newPriKeyValues);
                        }

                        // Do the update by calling the routine that automatically decides whether to do an insert or update
                        doLinkedRepoUpdateOrInsert(sql, attrName, viewCol, syncInInfo, false, useQueryParams, allowEventHandler, attrDefaultMap, taxFA, extAttrNameFA, extAttrValueFA, pltId, lvo.childRep.getMasterRepositoryId());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure is logged and rethrown as CatalogException, with the original exception
            // as its cause.
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession1) + ex.getMessage());
            writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession1));
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", new Object[]{}, ex, bsession1);
        } finally {
            // An exception thrown while closing replaces any exception already leaving the try
            // block, so the caller then sees only the close failure.
            try {
                if (rs != null) {  rs.close(); }
                if (st != null) {  st.close(); }
                if (parentRs != null) {  parentRs.close(); }
                if (parentSt != null) {  parentSt.close(); }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
                throw new CatalogException("catalog.syncIn","catalog.error.syncIn",new Object[] {}, e, bsession1);
            }
        }

        logger.log(Level.INFO,"Exit ");
    }

    /**
     * Null when the XML yields no object, the object has no data hash, or the key is absent. A
     * non-String value under the key fails the cast.
     */
    private static String getTaxonomyNameFromJob(Bjob thisJob) throws Exception {
        String returnVal = null;

        JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
        if (jobXmlObj != null) {
            HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
            if (dataHash != null) {
                returnVal = (String)dataHash.get("_EXTENDED_ATTR_TAX_NAME");
            }
        }

        return returnVal;
    }

    /**
     * A null or empty map means data is there for every column. A column absent from a non-empty
     * map has no data. A null or whitespace-only value counts as missing only when keepValuesInd
     * is 1. For example, "  " with keepValuesInd 0 returns true, so the blank value is written.
     */
    private static boolean dataIsThere(HashMap<String,String> nonPriKeyValues, String viewCol, int keepValuesInd) throws Exception {
        boolean returnVal = true;   // default to TRUE

        // If we have been passed in any non-primary-key values, then check if the current column provided has a value
        if ((nonPriKeyValues != null) && (nonPriKeyValues.size() > 0)) {
            // If the column does not exist in nonPriKeyValues, there is no data for it
            if (!nonPriKeyValues.keySet().contains(viewCol)) {
                returnVal = false;
            }
            else {
                // Get the current column's value.  If it is null or empty and keepValuesInd == 1, set to false.
                String val = nonPriKeyValues.get(viewCol);
                if (((val == null) || (val.trim().length() == 0)) && (keepValuesInd == 1)) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

}
