package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade
{

    /**
     * Builds the tree nodes below the given taxonomy node, followed by the items at that node
     * (for non-navigation nodes) and, if requested, the uncategorized items.
     */
    public ArrayList<EnableTreeNode> getEnableTreeSegment(
            MasterRepositoryObject masterRepositoryObjParam, BcodeSet taxonomyParam,
            String nodeValueParam, long uncategorizedIndParam, long activeIndParam,
            long startRowNum, long endRowNum, boolean forPublishParam, ArrayList<BsavedSet> savedSetList, Bsession bsessionParam
    ) throws Exception, CatalogException
    {
        ArrayList<EnableTreeNode> wsList = new ArrayList<EnableTreeNode>();
        if (taxonomyParam == null) {
            return null;
        }

        ProfileFacade profileFacade = ProfileFacade.getNewInstance();

        List<BcodeSetDetail> l = profileFacade.getCodeSetDetailList(taxonomyParam.getCodeSetId(),
                nodeValueParam, bsessionParam);
        // A null detail list returns null, while an empty one still returns a list that may hold
        // node items and uncategorized items.
        if (l != null) {
            getLogger().fine(new StringBuilder().append("total details: ").append(l.size()).toString());
            Iterator<BcodeSetDetail> it = l.iterator();
            while (it.hasNext()) {
                BcodeSetDetail csd = (BcodeSetDetail) it.next();
                EnableTreeNode node = new EnableTreeNode();
                node.setAcceptProductIndicator(csd.getNavigationElementInd());
                node.setObjectId(csd.getCodeSetDetailId());
                node.setObjectType(0L);
                node.setName("code".toUpperCase());
                node.setDescription(csd.getDescription());
                node.setValue(csd.getCode());
                node.setSequenceNum(csd.getSequenceNum());
                // Root-level details have no parent code, so their parent id stays unset. Parent
                // type is 0 for every node.
                if ((csd.getParentCode() != null) && (csd.getParentCode().length() > 0)) {
                    BcodeSetDetail parentCsd = profileFacade.getCodeSetDetail(csd.getBcodeSet().
                            getCodeSetId(), csd.getParentCode(), bsessionParam);
                    node.setParentId(parentCsd.getCodeSetDetailId());
                }
                node.setParentType(new Long(0L));

                node.setChildCount(new Long(profileFacade.getCodeSetDetailChildCount(csd.getBcodeSet().
                        getCodeSetId(), csd.getCode(), bsessionParam)));

                wsList.add(node);
            }

            BcodeSetDetail codeSetDetail = null;
            Long nodeCodeSetDetailId = null;
            // Only values longer than one character are looked up. A one-character node value
            // leaves codeSetDetail null, so no items are listed for it.
            if ((nodeValueParam != null) && (nodeValueParam.length() > 1)) {
                codeSetDetail = profileFacade.getCodeSetDetail(taxonomyParam.getCodeSetId(), nodeValueParam, bsessionParam);
                if (codeSetDetail != null) {
                    nodeCodeSetDetailId = codeSetDetail.getCodeSetDetailId();
                }
            }

            // Items are listed only at nodes whose navigation indicator is present and below 1.
            // Navigation nodes and nodes without the indicator contribute only their child nodes.
            if ((codeSetDetail != null) && (codeSetDetail.getNavigationElementInd() != null) && (codeSetDetail.getNavigationElementInd()
                    .intValue() < 1)) {
                List<EnableTreeNode> itemList = getEnableTreeItemsAtNodeList(masterRepositoryObjParam,
                        taxonomyParam.getName(), nodeValueParam,
                        nodeCodeSetDetailId, activeIndParam, startRowNum, endRowNum,
                        forPublishParam, savedSetList, bsessionParam);
                wsList.addAll(itemList);
            }
            // Uncategorized items are appended after the child nodes and node items, whatever node
            // was asked for.
            if (uncategorizedIndParam > 0)
            {
                List<EnableTreeNode> itemList = getEnableTreeItemsUncategorized(masterRepositoryObjParam,
                        taxonomyParam.getName(), activeIndParam, startRowNum, endRowNum,
                        savedSetList, bsessionParam);
                wsList.addAll(itemList);

            }
            return wsList;
        }
        getLogger().fine("return null.");
        return null;
    }

    /**
     * Returns the distinct taxonomy node values of the items in the given saved sets, read either
     * from the taxonomy view of the linked repository or from the taxonomy format attribute column.
     */
    private ArrayList<String> getDistinctTaxonomyNodesForSavedSet(MasterRepositoryObject masterRepositoryObjParam,
            BcodeSet taxonomyParam, BformatAttr taxonomyFormatAttrParam, ArrayList<BsavedSet> savedSetList,
            Connection conn, Bsession bsessionParam
    ) throws Exception
    {
        ArrayList<String> retList = new ArrayList<String>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            getLogger().log(Level.INFO, new StringBuilder().append("Enter - codeSetId: ").append(taxonomyParam.getCodeSetId()).toString());

            String sql = "";
            String itemSecurityWhereClause = getWhereClauseForItemSecurity(masterRepositoryObjParam, bsessionParam);
            Long repId = masterRepositoryObjParam.getMasterRepository().getMasterRepositoryId();
            String savedSetIdListStr = "";
            // Saved set ids are joined with commas for the IN list, so ids 5 and 9 give "5,9". The
            // query needs at least one saved set; with none the list stays "".
            if (savedSetList != null)
            {
                Iterator<BsavedSet> iter = savedSetList.iterator();
                while (iter.hasNext())
                {
                    if (savedSetIdListStr.length() > 0)
                    {
                        savedSetIdListStr += ",";
                    }
                    BsavedSet ss = iter.next();
                    savedSetIdListStr += ss.getSavedSetId();
                }
            }

            String taxRepName = "";

            // Without a format attribute the taxonomy must be linked to the repository through a
            // link relationship; otherwise a CatalogException is thrown. With one, node values
            // come from column F_<formatAttrId> of b_snapshot_<repId>, so attribute 42 on
            // repository 7 reads F_42 from b_snapshot_7.
            if (taxonomyFormatAttrParam == null)
            {
                BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObjParam, taxonomyParam.getName(),
                        new Long("1"), bsessionParam);
                if (lr != null)
                {

                    logValue(Level.FINE, "taxonomy-product link relationship in use", lr.getName());
                    taxRepName = getChildLinkRepName(lr);

                    // One view per repository, for example EPIM_TAXONOMY_PRODUCTS_7. It is created
                    // only when missing, and verifyHiearchyView builds the same name, so either
                    // method may be the one that creates it.
                    String vName = new StringBuilder().append("EPIM_TAXONOMY_PRODUCTS_").append(repId).toString();

                    HashMap<String, String> joinColMap = retrieveJoinCols(lr, bsessionParam);
                    if (!taxonomyViewExists(conn, vName, repId, joinColMap))
                    {
                        createTaxonomyView(conn, masterRepositoryObjParam, taxRepName, taxonomyParam.getName(), lr, joinColMap,
                                bsessionParam);
                    }

                    // quotes in the taxonomy name are doubled for the SQL literal
                    String taxonomyName = taxonomyParam.getName();
                    if (taxonomyName != null) {
                        taxonomyName = taxonomyName.replace("'", "''");
                    }

                    sql = new StringBuilder().append("select distinct([Catalog Classification])  from ").append(vName).append(" v, B_SAVED_SET_ITEM ssi ").toString();
                    // The security clause is applied only when it is longer than one character,
                    // and then the extra join tables are added to the FROM list so its conditions
                    // can refer to them.
                    if ((itemSecurityWhereClause != null) && (itemSecurityWhereClause.length() > 1))
                    {
                        sql = new StringBuilder().append(sql).append(", b_master_repository_item rep, B_snapshot_").append(repId).append(" s ").toString();
                    }
                    sql = new StringBuilder().append(sql).append("where ssi.SAVED_SET_ID in (").append(savedSetIdListStr).append(") AND \"Taxonomy Name\" = '").append(taxonomyName).append("' AND v.ITEM_ID = ssi.ITEM_ID ").toString();
                    if ((itemSecurityWhereClause != null) && (itemSecurityWhereClause.length() > 1))
                    {
                        sql = new StringBuilder().append(sql).append(" and v.item_id = rep.item_id and rep.item_id = s.item_id and (").append(itemSecurityWhereClause).append(")").toString();
                    }


                    getLogger().log(Level.FINE, "Exit");
                } else
                {
                    String repName = "";
                    try {
                        // The repository name only fills the error message, so a failure reading
                        // it just leaves "".
                        repName = masterRepositoryObjParam.getMasterRepository().getName();
                    }catch(Exception e) {
                        // ignore.
                    }
                    Object[] vargs = {taxonomyParam.getName(), repName};
                    throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getTaxonomyNodeValueForItem",vargs , bsessionParam);
                }



            } else
            {
                String faTaxNode = new StringBuilder().append("F_").append(taxonomyFormatAttrParam.getFormatAttrId()).toString();
                sql = new StringBuilder().append("select distinct(").append(faTaxNode).append(") from b_snapshot_").append(repId).append(" snap, B_SAVED_SET_ITEM ssi ").toString();
                if ((itemSecurityWhereClause != null) && (itemSecurityWhereClause.length() > 1))
                {
                    sql = new StringBuilder().append(sql).append(", b_master_repository_item rep ").toString();
                }
                sql = new StringBuilder().append(sql).append("where ssi.SAVED_SET_ID in (").append(savedSetIdListStr).append(") AND snap.ITEM_ID = ssi.ITEM_ID ").toString();
                if ((itemSecurityWhereClause != null) && (itemSecurityWhereClause.length() > 1))
                {
                    sql = new StringBuilder().append(sql).append(" and snap.item_id = rep.item_id and (").append(itemSecurityWhereClause).append(")").toString();
                }

            }

            if ((sql != null) && (sql.length() > 0))
            {
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();

                while (rs.next())
                {
                    String node = rs.getString(1);
                    retList.add(node);
                }
                return retList;
            }


        } catch (Exception e)
        {
            getLogger().log(Level.SEVERE, new StringBuilder().append("Exception: getDistinctTaxonomyNodesForSavedSet: msg: ").append(EPIMUtility.getStackTrace(e)).toString());
            // The failure is logged with its stack trace and passed on. The finally block closes
            // the result set and statement but not the connection, which belongs to the caller.
            throw e;
        } finally
        {
            if (rs != null) {
                try {
                    rs.close();
                }catch(Exception e) {
                    // ignore;
                }
            }

            if (st != null) {
                try {
                    st.close();
                }catch(Exception e) {
                    // ignore;
                }
            }
        }
        return retList;
    }

    /**
     * Builds the taxonomy tree for the given saved sets or item ids, using job id 0.
     */
    public CustomTaxonomyTreeObj getItemTaxonomyTree(MasterRepositoryObject masterRepositoryObjParam, BcodeSet taxonomyParam,
            BformatAttr taxonomyFormatAttrParam, List<Object> savedSetOrItemIdList, Bsession bsessionParam) throws Exception, CatalogException
    {

        Long jobId = new Long (0);
        // Copying into a HashSet drops duplicate ids or saved sets and does not keep the caller's
        // order.
        return getItemTaxonomyTree (jobId, masterRepositoryObjParam,  taxonomyParam,
                 taxonomyFormatAttrParam,  new HashSet(savedSetOrItemIdList),  bsessionParam) ;
    }



    public CustomTaxonomyTreeObj getItemTaxonomyTree(Long jobId, MasterRepositoryObject masterRepositoryObjParam, BcodeSet taxonomyParam,
            BformatAttr taxonomyFormatAttrParam, Collection<?> savedSetOrItemIdSet, Bsession bsessionParam) throws Exception, CatalogException
    {
        HashMap<String, ArrayList<BcodeSetDetail>> retMap = new HashMap<String, ArrayList<BcodeSetDetail>>();
        CustomTaxonomyTreeObj retObj = null;
        int maxLevels = 0;
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            // This connection is shared with the node query and the parent lookups, and the
            // finally block hands it to closeIfLocal.
            Connection conn = customConnection.getConnection();
            if ((taxonomyParam != null) && (savedSetOrItemIdSet != null))
            {
                ArrayList<BsavedSet> savedSetList = null;

                SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
                BsavedSet tempSS = null;
                // The first element alone decides how the whole collection is read: a Long means
                // every element is an item id, anything else means every element is a BsavedSet. A
                // mixed collection fails on the cast. An empty collection makes next() throw,
                // which the catch below absorbs, so the result is an empty tree with zero levels.
                Object obj = savedSetOrItemIdSet.iterator().next();
                if  (obj instanceof Long){
                    ArrayList<Long> itemIdList = new ArrayList<Long>();
                    Iterator iterator = savedSetOrItemIdSet.iterator();
                    while (iterator.hasNext())  {
                         Object obj1 =  iterator.next();
                         itemIdList.add ((Long) obj1);
                    }


                    // Item ids are wrapped in a temporary saved set so the node query below only
                    // ever works from saved sets.
                    tempSS = ssFacade.createSavedSetAndAddItems(masterRepositoryObjParam.getMasterRepository(),
                            itemIdList, true,
                            bsessionParam);
                    savedSetList = new ArrayList<BsavedSet>();
                    savedSetList.add(tempSS);
                }
                else {
                    savedSetList = new ArrayList<BsavedSet>();
                    Iterator  iterator = savedSetOrItemIdSet.iterator();
                    while (iterator.hasNext()){
                        Object objSS = iterator.next();
                        savedSetList.add( (BsavedSet) objSS);
                    }
                }
                ArrayList<String> distinctNodeValueList =
                        getDistinctTaxonomyNodesForSavedSet(masterRepositoryObjParam, taxonomyParam,
                         taxonomyFormatAttrParam, savedSetList, conn, bsessionParam);
                // shared instances so that nodes common to several paths are the same object
                HashMap<Long, BcodeSetDetail> codeDetailHash = new HashMap<Long, BcodeSetDetail>();

                Iterator<String> iter = distinctNodeValueList.iterator();
                ProfileFacade profileFacade = ProfileFacade.getNewInstance();
                while (iter.hasNext())
                {
                    String node = (String) iter.next();
                    ArrayList<BcodeSetDetail> csdList = profileFacade.getCodeSetParentList(taxonomyParam.getCodeSetId(), node, conn, bsessionParam);
                    // maxLevels ends as the longest parent chain among all nodes. Chains of 2 and
                    // 4 entries give 4.
                    int size = csdList.size();
                    if (size > maxLevels)
                    {
                        maxLevels = size;
                    }
                    ArrayList<BcodeSetDetail> newList = new ArrayList<BcodeSetDetail>();
                    for (int i = 0; i < csdList.size(); i++) {
                        BcodeSetDetail codeDetail = (BcodeSetDetail)csdList.get(i);
                        BcodeSetDetail csd = (BcodeSetDetail)codeDetailHash.get(codeDetail.getCodeSetDetailId());
                        if (csd == null) {
                            csd = codeDetail;
                            codeDetailHash.put(csd.getCodeSetDetailId(), csd);
                        }
                        newList.add(csd);
                    }
                    retMap.put(node, newList);
                }
                // Only reached when nothing above threw. After a failure the temporary saved set
                // created from item ids stays stored.
                if (tempSS != null)
                {
                    ssFacade.deleteSavedSet(tempSS, bsessionParam);
                }
            }
            else {
                // A null taxonomy or a null collection gives null rather than an empty tree.
                return null;
            }
        } catch (Exception e)
        {
            // the tree collected before the failure is returned
        } finally {
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }catch(Exception e){
                // ignore;
            }

        }
        retObj = new CustomTaxonomyTreeObj(maxLevels, retMap);
        return retObj;
    }


    /**
     * Checks that the hierarchy is linked to the repository and creates its taxonomy view if missing.
     */
    public boolean verifyHiearchyView(MasterRepositoryObject parentMasterRepositoryObj, BcodeSet hierarchy,
            Bsession bsessionParam) throws Exception, CatalogException
    {
        boolean isvalid = false;
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            // A null hierarchy gives false.
            if (hierarchy == null) {
                return isvalid;
            }

            BlinkRelationship lr = isLinkedRepSetup(parentMasterRepositoryObj, hierarchy.getName(),
                    bsessionParam);
            if (lr != null)
            {
                logValue(Level.FINE, "taxonomy-product link relationship in use", lr.getName());
                String childLinkRepName = getChildLinkRepName(lr);

                String vName = new StringBuilder().append("EPIM_TAXONOMY_PRODUCTS_").append(parentMasterRepositoryObj.getMasterRepository().getMasterRepositoryId()).toString();

                HashMap<String, String> joinColMap = retrieveJoinCols(lr, bsessionParam);
                if (!taxonomyViewExists(conn, vName, parentMasterRepositoryObj.getMasterRepository().getMasterRepositoryId(), joinColMap))
                {
                    createTaxonomyView(conn, parentMasterRepositoryObj, childLinkRepName, hierarchy.getName(), lr, joinColMap,
                            bsessionParam);
                }
                // True only when the link relationship exists and the view exists or was just
                // created. Any exception along the way gives false.
                isvalid = true;
            }


        } catch (Exception e)
        {
            return isvalid;
        } finally {
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }catch(Exception e){
                // ignore;
            }

        }
        return isvalid;
    }

    /**
     * Builds the taxonomy tree for the given saved sets or item ids into a new table and
     * returns the table name with the tree depth.
     */
    public CustomTaxonomyTreeObj getItemTaxonomyTreeInTable(Long jobId, MasterRepositoryObject masterRepositoryObjParam, BcodeSet taxonomyParam,
            BformatAttr taxonomyFormatAttrParam, ArrayList<Object> savedSetOrItemIdList, Bsession bsessionParam) throws Exception, CatalogException
    {
        CustomTaxonomyTreeObj retObj = null;
        // The suffix is the job id, or the current time in milliseconds when there is no job. For
        // example, job 12 gives EPIM_TaxonomyTree_12. The job id goes through intValue(), so only
        // its low 32 bits appear in the name.
        String tableName = "EPIM_TaxonomyTree_";
        if (jobId == null) {
            tableName = new StringBuilder(tableName)
                    .append(System.currentTimeMillis()).toString();
        }
        else {
            tableName = new StringBuilder(tableName)
                    .append(jobId.intValue()).toString();
        }

        int maxLevels = 0;
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            if ((taxonomyParam != null) && (savedSetOrItemIdList != null))
            {
                ArrayList<BsavedSet> savedSetList = null;

                SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
                BsavedSet tempSS = null;
                // As above, the first element decides between item ids and saved sets. An empty
                // list throws here, the catch absorbs it, and the returned object still carries
                // the table name even though no table was created.
                Object obj = savedSetOrItemIdList.get(0);
                if (!(obj instanceof Long))
                {
                    savedSetList = new ArrayList<BsavedSet>();
                    for (Object objSS : savedSetOrItemIdList)
                    {
                        savedSetList.add((BsavedSet) objSS);
                    }
                } else
                {
                    // lets create a saved set to reflect the provided items so that we can write the logic of the core as based on a saved set.

                    tempSS = new BsavedSet();
                    ArrayList<Long> repoIdList = new ArrayList<Long>();
                    repoIdList.add(masterRepositoryObjParam.getMasterRepository().getMasterRepositoryId());

                    Buser bu = new Buser();
                    bu.setUserId(bsessionParam.getBuser().getUserId());
                    bu.setLogin(bsessionParam.getBuser().getLogin());
                    tempSS.setBuser(bu);
                    tempSS.setSharedInd(new Long(0));
                    Calendar rightNow = Calendar.getInstance();
                    // The Calendar fields used are YEAR (1), MONTH (2), DAY_OF_MONTH (5),
                    // HOUR_OF_DAY (11), MINUTE (12) and SECOND (13). MONTH counts from 0, hence
                    // the +1, so month index 2 is written as 3. Values are not zero-padded and the
                    // finest field is the second, so two calls within the same second produce the
                    // same name.
                    String dateExt = new StringBuilder().append(rightNow.get(1)).append("_").append(rightNow.get(2) + 1).append("_").append(rightNow.get(5)).append("__").append(rightNow.get(11)).append("_").append(rightNow.get(12)).append("_").append(rightNow.get(13)).toString();


                    String name = new StringBuilder().append("TEMP_FOR_getItemTaxonomyTree_").append(dateExt).toString();
                    tempSS.setName(name);
                    tempSS.setTemporaryInd(new Long(1));

                    tempSS = ssFacade.storeSavedSet(tempSS, repoIdList, bsessionParam);
                    ssFacade.addItemsToSavedSet(savedSetOrItemIdList, tempSS.getSavedSetId(), bsessionParam);
                    savedSetList = new ArrayList<BsavedSet>();
                    savedSetList.add(tempSS);
                }

                ArrayList<String> distinctNodeValueList = getDistinctTaxonomyNodesForSavedSet(masterRepositoryObjParam,
                        taxonomyParam, taxonomyFormatAttrParam, savedSetList, conn, bsessionParam);
                PreparedStatement createSt = null;
                PreparedStatement insertSt = null;
                // we need to create table, insert, and return back the table name.
                // table columns = tt_id, code, codeSetDetailId, seqNum.
                String identityStr = DataAccessHelper.getTableIdentitySQL();

                // The table must not exist yet. If a table for the same job id exists, CREATE
                // TABLE throws, the catch below absorbs it, and the name is returned with zero
                // levels.
                String createSql = new StringBuilder().append("CREATE TABLE ").append(tableName).append(" (tt_id BIGINT ").append(identityStr).append(", code NVARCHAR(MAX), ").append("codeSetDetailId BIGINT, seqNum BIGINT, primary key (tt_id))").toString();
                createSt = conn.prepareStatement(createSql);
                createSt.execute();
                createSt.close();

                String insertSql = new StringBuilder().append("INSERT into ").append(tableName).append(" (code, codeSetDetailId, seqNum) values (?,?,?)").toString();
                insertSt = conn.prepareStatement(insertSql);

                Iterator<String> iter = distinctNodeValueList.iterator();
                ProfileFacade profileFacade = ProfileFacade.getNewInstance();
                while (iter.hasNext())
                {
                    String node = (String) iter.next();
                    ArrayList<BcodeSetDetail> csdList = profileFacade.getCodeSetParentList(taxonomyParam.getCodeSetId(), node, conn, bsessionParam);
                    int size = csdList.size();
                    if (size > maxLevels)
                    {
                        maxLevels = size;
                    }

                    Iterator<BcodeSetDetail> csdIter = csdList.iterator();

                    // One row per entry of the node's parent list, and every row carries the same
                    // leaf code. A node whose chain has 3 levels gives 3 rows with equal code and
                    // different codeSetDetailId.
                    while (csdIter.hasNext())
                    {
                        BcodeSetDetail bcsd = csdIter.next();
                        insertSt.setString(1, node);
                        insertSt.setLong(2, (bcsd.getCodeSetDetailId()).longValue());
                        long sequenceNum = 0;
                        // A missing sequence number is stored as 0.
                        if (bcsd.getSequenceNum() != null)
                        {
                            sequenceNum = bcsd.getSequenceNum();
                        }

                        insertSt.setLong(3, sequenceNum);
                        insertSt.execute();

                        // Each row is committed on its own, so rows written before a later failure
                        // stay in the table that is returned.
                        conn.commit();
                    }
                }
                insertSt.close();

                // The temporary saved set is removed only when every step above succeeded. A
                // failure jumps to the catch and leaves it stored.
                if (tempSS != null)
                {
                    ssFacade.deleteSavedSet(tempSS, bsessionParam);
                }


            }
            else {
                return null;
            }
        } catch (Exception e)
        {
            // the table filled before the failure is returned
        } finally {
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }catch(Exception e){
                // ignore;
            }

        }
        retObj = new CustomTaxonomyTreeObj(maxLevels, tableName);
        return retObj;
    }



}
