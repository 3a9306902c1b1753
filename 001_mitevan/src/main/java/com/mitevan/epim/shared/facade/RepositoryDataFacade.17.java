package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.MediaMappingExtensionObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * This class contains methods to retrieve data from repositories.
 */
public class RepositoryDataFacade extends BaseFacade {
    
    /**
     * Shared singletons: every instance of this facade uses the same environment and
     * format-attribute managers.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * These start and end tags are passed as parameters 5 and 6 to epim_markup when database-side
     * markup runs.
     */
    private String textSearchMarkupStartTag = null;
    private String textSearchMarkupEndTag = null;
    /** Indicates if this is an Oracle or SQL Server implementation. */
    private boolean isSQLServer = DataAccessHelper.isSQLServer();

    /**
     * This method retrieves a list of repository items given a list of item ids.
     * This method applies display attribute settings.
     * 
     * @param masterRep master repository object
     * @param itemIdList list of item IDs to retrieve
     * @param textSearchStr text to markup
     * @param textMarkupExactSearchHash attributes of items where text search text was found
     * @param profile profile
     * @param userPreference user repository preference
     * @param includeAllDynamicAttr true to include all dynamic attributes in the results
     * @param baseCatalog baseCatalog object
     * @param attrSecurityMap attribute security map
     * @param readonly (boolean)
     * @param callFrom call type
     * @param filterSavedSetsInLevel filter saved sets in level flag
     * @param bsession Bsession
     * @return CustomRepositoryItemList containing the retrieved items.
     * @throws CatalogException
     * @see BaseCatalog
     * @see AttrSecurityObject
     * @see CustomRepositoryItemList
     */
    public CustomRepositoryItemList getItemListByItemIdUsingParser(MasterRepositoryObject masterRep,
                                                                   ArrayList<Long> itemIdList,
                                                                   String textSearchStr,
                                                                   HashMap<String, String> textMarkupExactSearchHash,
                                                                   Bprofile profile,
                                                                   BuserPreference userPreference,
                                                                   boolean includeAllDynamicAttr,
                                                                   BaseCatalog baseCatalog,
                                                                   HashMap<Long, AttrSecurityObject> attrSecurityMap,
                                                                   boolean readonly,
                                                                   Integer callFrom,
                                                                   boolean filterSavedSetsInLevel,
                                                                   Bsession bsession) throws CatalogException {
        CustomRepositoryItemList result = new CustomRepositoryItemList();
        // A null or empty id list returns an empty result with zero total rows and no items,
        // before any connection is opened.
        if ((itemIdList == null) || (itemIdList.size() == 0)) {
            result.setTotalRows(new Long(0));
            return result;
        }
        boolean callFromPub = false;
        String textSearchIndexName = null;
        Long repositoryId = null;

        // call type 2 is a publication call
        if (callFrom != null && callFrom.intValue() == 2) {
            callFromPub = true;
        }

        // Both markup paths start enabled and are switched off below when their inputs are missing
        // or markup is disabled.
        boolean doOracleMarkup = true;
        boolean doJavaMarkup = true;
        boolean getOwner = false;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");

            // The connection is released only through closeIfLocal in the finally block, on both
            // the success and error paths.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            boolean useAttrDataExtract = determineHowToRetrieveData(userPreference);
            useAttrDataExtract = false;
            // A null bsession fails here, and the error is rethrown as a CatalogException by the
            // catch below.
            boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
            SecurityFacade securityFacade = SecurityFacade.getInstance();
            String snapShotTableName = "B_SNAPSHOT_" + repositoryId;
            HashMap<Long, HashMap<String, CustomFormatAttrValue>> linkedItemMapHash = getItemListFromLinkedSnapShotTable(snapShotTableName,
                itemIdList,
                masterRep,
                profile,
                userPreference,
                baseCatalog,
                readonly,
                bsession, callFrom);

            boolean doTextMarkup = doTextSearchMarkup();
            // Database-side markup needs a non-empty search string; Java-side markup needs a
            // non-empty exact-match hash. doTextSearchMarkup switches off both.
            if ((textSearchStr == null) || (textSearchStr.length() == 0) || (doTextMarkup == false)) {
                doOracleMarkup = false;
            }
            if ((textMarkupExactSearchHash == null) || (textMarkupExactSearchHash.size() == 0) || (doTextMarkup == false)) {
                doJavaMarkup = false;
            }

            // displayAttrSet stays null when there is no preference or the preference has no
            // display attributes.
            HashSet<String> displayAttrSet = null;
            if ((userPreference != null) && (userPreference.getBuserPrefDisplayAttrs() != null)) {
                displayAttrSet = new HashSet<String>();

                if (userPreference.getBuserPrefDisplayAttrs() != null) {
                    Iterator<BuserPrefDisplayAttr> attrIter = userPreference.getBuserPrefDisplayAttrs().iterator();
                    while (attrIter.hasNext()) {
                        BuserPrefDisplayAttr displayAttr = attrIter.next();
                        if (displayAttr.getBformatAttr() != null) {
                            // Column names follow the snapshot naming, for example attribute 17
                            // gives "F_17" and, with language extension "fr", "F_17_fr".
                            String fName = "F_" + displayAttr.getBformatAttr().getFormatAttrId();
                            if ((displayAttr.getBlanguage() != null) &&
                                (displayAttr.getBlanguage().getExtension() != null) &&
                                (displayAttr.getBlanguage().getExtension().length() != 0)) {
                                fName += "_" + displayAttr.getBlanguage().getExtension();
                            }
                            displayAttrSet.add(fName);
                        }

                        // Only a home-level display attribute (no link relationship) with item
                        // state column -802 adds the ITEM_OWNER join and column.
                        if ((displayAttr.getItemStateColumn() != null) &&
                            (displayAttr.getItemStateColumn().intValue() == -802) && (displayAttr.getBlinkRelationship() == null)) {
                            getOwner = true;
                        }
                    }
                }

                // This runs only when display attributes exist, because it is nested in that
                // check. It adds attributes whose static indicator is 0, with no language suffix.
                if (includeAllDynamicAttr) {
                    Iterator<BrepositoryFmtAttrMapping> iterator = masterRep.getRepositoryFmtAttrMappingList().iterator();
                    while (iterator.hasNext()) {
                        BrepositoryFmtAttrMapping repoFmtAttrMapping = iterator.next();
                        if ((repoFmtAttrMapping.getBformatAttr().getStaticInd() != null) &&
                            (repoFmtAttrMapping.getBformatAttr().getStaticInd().intValue() == 0)) {
                            String fName = "F_" + repoFmtAttrMapping.getBformatAttr().getFormatAttrId();
                            displayAttrSet.add(fName);
                        }
                    }
                }
            }

            repositoryId = masterRep.getMasterRepository().getRepositoryId();
            HashMap<Long, HashMap<Long, MediaMappingExtensionObject>> mediaMappingHashByItemId =
                new HashMap<Long, HashMap<Long, MediaMappingExtensionObject>>();
            PreparedStatement st = null;
            String query = "";
            // The alias also sets result column names, for example "bmi_ATTR_DATA" read below.
            String repoAlias = "bmi";
            List<BuserPrefLevel> linkedLevelList = null;
            HashMap<Long, HashSet<String>> linkedDisplayAttrHash = new HashMap<Long, HashSet<String>>();
            StringBuffer linkedLevelCTEBuf = new StringBuffer();
            StringBuffer linkedLevelCTEBufNoAttrData = new StringBuffer();
            String linkedLevelFromClause = "";

            // Non-publication calls always use these defaults. Publication calls read them from
            // configuration with the same defaults, and a non-numeric value throws here and is
            // wrapped as a CatalogException.
            int linksThreshold = 5;
            int linksCountMax = 500;
            int linksCountSuperMax = 10000;

            boolean includeAttrData = true;
            String resultTableName = null;

            if (callFromPub) {
                String linksThresholdStr = envMgr.getConfig("publication.links.threshold.value", "5");
                String linksCountMaxStr = envMgr.getConfig("publication.links.rowCount.max", "500");
                String linksCountSuperMaxStr = envMgr.getConfig("publication.links.rowCount.superMax", "10000");
                linksThreshold = new Long(linksThresholdStr).intValue();
                linksCountMax = new Long(linksCountMaxStr).intValue();
                linksCountSuperMax = new Long(linksCountSuperMaxStr).intValue();
            }
            // generate a constant join set to be used by all subsequent link joins. The set is needed
            // to be added for each segment of code that needs to determine included home/linked branch attr data
            HashSet<String> constJoinSet = new HashSet<String>();
            // This index name is parameter 2 of epim_markup.
            textSearchIndexName = "EPIMCONTEXTINDEX";
            repositoryId = masterRep.getMasterRepository().getRepositoryId();

            if (getOwner) {
                getOwner = true;
                // At this point query holds only extra select columns. It is replaced later by the
                // full SQL text.
                query += ",ITEM_OWNER";
            }

            linkedLevelList = getLinkedLevels(userPreference, false, linkedDisplayAttrHash, bsession);
            String selectColWithAttrdata = "";
            String selectColNoAttrdata = "";
            // Each linked level gets alias "link" + relationship id + optional token, for example
            // relationship 12 with token "A" gives "link12A", and a column prefix of the same
            // name.
            if (linkedLevelList != null) {
                HashMap<Long, HashSet<Long>> neededJoinColMap = composeNeededJoinColMap(linkedLevelList, bsession);
                HashMap<String, String> joinStrHash = new HashMap<String, String>();
                HashMap<String, HashSet<String>> joinLinkHash = new HashMap<String, HashSet<String>>();

                Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
                while (linkedIter.hasNext()) {
                    BuserPrefLevel upl = linkedIter.next();
                    String snapLinkAlias =
                             "link" + upl.getBlinkRelationship().getLinkRelationshipId();
                    if (upl.getToken() != null) {
                        snapLinkAlias += upl.getToken();
                    }
                    HashSet<String> thisLevelDisplayAttrSet = linkedDisplayAttrHash.get(upl.getUserPrefLevelId());
                    selectColWithAttrdata += "," + snapLinkAlias + ".*";
                    selectColNoAttrdata +=
                            "," + snapLinkAlias + "." + snapLinkAlias + "_item_ID";
                    // This appends one CTE per level into both buffers: with attribute data and
                    // with ids only.
                    composeLinkedLevelCTE(linkedLevelCTEBuf, linkedLevelCTEBufNoAttrData, upl, false, isSQLServer, useAttrDataExtract,
                                          thisLevelDisplayAttrSet, neededJoinColMap.get(upl.getLinkedRepoId()), false,
                                          !callFromPub, filterSavedSetsInLevel, bsession);

                    HashSet<String> joinLinkSet = new HashSet<String>();
                    // This call also adds entries to constJoinSet. That is why the WHERE clause
                    // below has to be built after this loop.
                    String joinConditionStr =
                        composeLinkJoinClause(upl, linkedLevelList, joinLinkSet, false, constJoinSet, true,
                                              bsession);
                    joinStrHash.put(snapLinkAlias, joinConditionStr);
                    joinLinkHash.put(snapLinkAlias, joinLinkSet);
                }

                // Joins are appended in the order sortJoinLink returns. LEFT JOIN keeps home items
                // that have no linked item.
                ArrayList<String> joinLinkList = sortJoinLink(joinLinkHash, linkedLevelList, false);
                if (joinLinkList != null) {
                    Iterator<String> iter = joinLinkList.iterator();
                    while (iter.hasNext()) {
                        String joinLink = iter.next();
                        linkedLevelFromClause +=
                                " LEFT JOIN " + joinLink + " ON " + joinStrHash.get(joinLink);
                    }
                }
            }
            int repoId = masterRep.getMasterRepository().getRepositoryId().intValue();
            String withNoLock = "";
            // The NOLOCK hint is added only on SQL Server. On other databases the string stays
            // empty.
            if (DataAccessHelper.isSQLServer) {
                withNoLock = "WITH (NOLOCK)";
            }

            String subQuery = "";
            // Example for repository 42 with no links: " FROM B_MASTER_REPOSITORY_ITEM bmi WITH
            // (NOLOCK)  JOIN B_SNAPSHOT_42 snap42 WITH (NOLOCK)  ON bmi.ITEM_ID= snap42.ITEM_ID".
            subQuery +=
                 " FROM " + "B_MASTER_REPOSITORY_ITEM" + " " + repoAlias + " " + withNoLock +
                " " + " JOIN " + "B_SNAPSHOT_" + repoId + " " +
                "snap" + repoId + " " + withNoLock +
                "  ON " + repoAlias + "." + "ITEM_ID" + "=" +
                " " + "snap" + repoId + "." +
                "ITEM_ID" + linkedLevelFromClause;
            if (getOwner) {
                // This matches the owner code-set detail against snapshot column F_<owner
                // attribute id>. It needs masterRep to have an owner format attribute with a code
                // set.
                subQuery +=
                        " " + "left outer join (select " + "B_CODE_SET_DETAIL" + "." + "OWNER" + " as " + "ITEM_OWNER" +
                        ", code from " + "B_CODE_SET_DETAIL" + " where " + "B_CODE_SET_DETAIL" + "." +
                        "CODE_SET_ID" + "=" + masterRep.getOwnerFmtAttr().getBcodeSet().getCodeSetId().longValue() +
                        ")" + "csdetail on csdetail.CODE=" +
                        "snap" + repositoryId + "." + "F_" +
                        masterRep.getOwnerFmtAttr().getFormatAttrId();
            }
            // Parameter 1 is the repository id, followed by one placeholder per item id. For
            // example, three ids give "IN (?,?,?)" bound at positions 2 to 4.
            subQuery +=
                    " WHERE " + repoAlias + "." + "REPOSITORY_ID" + "=? AND " +
                    repoAlias + "." + "ITEM_ID" + " IN (";
            for (int i = 0; i < itemIdList.size(); i++) {
                if (i > 0) {
                    subQuery += ",";
                }
                subQuery += "?";
            }
            subQuery += ")";
            // The conditions collected from composeLinkJoinClause are ANDed into the outer WHERE.
            if ((constJoinSet != null) && (constJoinSet.size() != 0)) {
                Iterator<String> iter = constJoinSet.iterator();
                while (iter.hasNext()) {
                    String constJoinCondition = iter.next();
                    subQuery += " and " + constJoinCondition;
                }
            }

            // Saved-set filtering happens either inside the level CTEs or here, never both,
            // depending on filterSavedSetsInLevel.
            if (filterSavedSetsInLevel == false) {
                subQuery += addLinkedLevelSavedSetClause(linkedLevelList);
            }

            String queryWithAttrdata =
                    linkedLevelCTEBuf.toString() + "SELECT " +
                    composeItemStateColsQryStr(repoAlias) +
                    composeAttrDataQryStr(repoAlias, doOracleMarkup, isSQLServer, useAttrDataExtract, displayAttrSet) + query +
                    selectColWithAttrdata + subQuery;

            // create and populate a temporary result table in the DB
            StringBuffer resultTableNameBuf = new StringBuffer();

            // generate the sql the insert results into a temporary table
            String queryNoAttrData = null;
            // Only publication calls build the id-only variant and can skip attribute data or move
            // results into a table.
            if (callFromPub) {
                queryNoAttrData =
                        linkedLevelCTEBufNoAttrData.toString() + "SELECT " + composeItemStateColsQryStr(repoAlias) +
                        composeAttrDataQryStr(repoAlias, true, isSQLServer, useAttrDataExtract, displayAttrSet) + query +
                        selectColNoAttrdata + subQuery;

                // Determine if we are under thresholds and need to use attr data or not
                StringBuffer dateCheckCTEBuf = new StringBuffer();
                // Separate CTE buffers keep the threshold check from appending a second copy of
                // the CTEs to linkedLevelCTEBuf.
                StringBuffer dateCheckCTEBufNoAttrData = new StringBuffer();
                if (linkedLevelList != null) {
                    HashMap<Long, HashSet<Long>> neededJoinColMap = composeNeededJoinColMap(linkedLevelList, bsession);
                    HashMap<String, String> joinStrHash = new HashMap<String, String>();
                    HashMap<String, HashSet<String>> joinLinkHash = new HashMap<String, HashSet<String>>();

                    Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
                    while (linkedIter.hasNext()) {
                        BuserPrefLevel upl = linkedIter.next();
                        String snapLinkAlias =
                                 " " + "link" + upl.getBlinkRelationship().getLinkRelationshipId();
                        if (upl.getToken() != null) {
                            snapLinkAlias += upl.getToken();
                        }
                        HashSet<String> thisLevelDisplayAttrSet = linkedDisplayAttrHash.get(upl.getUserPrefLevelId());
                        selectColWithAttrdata += "," + snapLinkAlias + ".*";
                        selectColNoAttrdata +=
                                "," + snapLinkAlias + "." + snapLinkAlias + "_item_ID";
                        composeLinkedLevelCTE(dateCheckCTEBuf, dateCheckCTEBufNoAttrData, upl, false, isSQLServer,
                                              useAttrDataExtract, thisLevelDisplayAttrSet,
                                              neededJoinColMap.get(upl.getLinkedRepoId()), false, !callFromPub,
                                              bsession);

                        HashSet<String> joinLinkSet = new HashSet<String>();
                        String joinConditionStr =
                            composeLinkJoinClause(upl, linkedLevelList, joinLinkSet, false, constJoinSet, true,
                                                  bsession);
                        joinStrHash.put(snapLinkAlias, joinConditionStr);
                        joinLinkHash.put(snapLinkAlias, joinLinkSet);
                    }

                    ArrayList<String> joinLinkList = sortJoinLink(joinLinkHash, linkedLevelList, false);
                    if (joinLinkList != null) {
                        Iterator<String> iter = joinLinkList.iterator();
                        while (iter.hasNext()) {
                            String joinLink = iter.next();
                            linkedLevelFromClause +=
                                    " LEFT JOIN " + joinLink + " ON " + joinStrHash.get(joinLink);
                        }
                    }
                }
                String dateCheckNoAttrData = dateCheckCTEBufNoAttrData.toString();
                dateCheckNoAttrData += "SELECT " + composeItemStateColsQryStr(repoAlias) +
                                       composeAttrDataQryStr(repoAlias, true, isSQLServer, useAttrDataExtract, displayAttrSet) +
                                       query + selectColNoAttrdata + subQuery;
                // The thresholds decide whether attribute data is included. When it returns false
                // and a name is written into resultTableNameBuf, rows go into that table instead
                // of memory.
                includeAttrData =
                        determineIfIncludeAttrData(dateCheckNoAttrData, linksThreshold, linksCountMax, linksCountSuperMax,
                                                   linkedLevelList, repositoryId, itemIdList, conn,
                                                   resultTableNameBuf);
            }
            // For non-publication calls includeAttrData is always true, so resultTableName stays
            // null and the in-memory path runs.
            if (includeAttrData == false) {
                query = queryNoAttrData;
                if ((resultTableNameBuf != null) && (resultTableNameBuf.length() > 0)) {
                    resultTableName = resultTableNameBuf.toString();
                }
            }

            // get results either from table or into a HashMap
            if (includeAttrData) {
                query = queryWithAttrdata;
            } else {
                query = queryNoAttrData;
            }
            HashMap<Long, ArrayList<CustomRepositoryItem>> itemHash =
                new HashMap<Long, ArrayList<CustomRepositoryItem>>();
            ArrayList<String> itemErrorList = new ArrayList<String>();
            int index = 0;

            if (resultTableName == null) {
                st = conn.prepareStatement(query);

                st.setLong(1, masterRep.getMasterRepository().getRepositoryId());

                Iterator<Long> it = itemIdList.iterator();
                for (int i = 0; i < itemIdList.size() && it.hasNext(); i++) {
                    Long id = it.next();
                    // The offset is 2 because position 1 holds the repository id.
                    st.setLong(i + 2, id);
                }

                getLogger().log(Level.FINEST, "query: " + query);
                rs = st.executeQuery();
                CustomRepositoryItem customItem = new CustomRepositoryItem();
                while (rs.next()) {
                    String pkString = "";
                    Clob clb;
                    String attrdata = "";
                    // Set the values for status columns
                    Long itemId = new Long(rs.getLong("ITEM_ID"));
                    // An empty prefix selects the home-level state columns. Linked levels use
                    // their alias as the prefix.
                    BmasterRepositoryItem bmri = composeRetrievedMRStateCols(rs, "", itemId);
                    getLogger().log(Level.FINEST, "...after status values...");

                    customItem = new CustomRepositoryItem(bmri);
                    customItem.setIsMasterRepItem(true);
                    pkString = getPkString(itemId, bmri.getPkCol1(), bmri.getPkCol2(), bmri.getPkCol3(), bmri.getPkCol4(),
                                           bmri.getPkCol5(), masterRep);
                    customItem.setProfileId(profile.getProfileId());
                    baseCatalog.setStatusStrings(customItem, bsession);

                    HashMap<Long, MediaMappingExtensionObject> mediaMappingExtHash = null;
                    if (mediaMappingHashByItemId != null) {
                        mediaMappingExtHash = mediaMappingHashByItemId.get(itemId);
                    }
                    HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
                    if (includeAttrData) {
                        if (useAttrDataExtract) {
                            itemMap =
                                    constructItemData(rs, displayAttrSet, attrSecurityMap, true, readonly);
                        } else {
                            BmasterRepositoryItem attrItem = new BmasterRepositoryItem();
                            // PostgreSQL returns attribute data as text. Other databases return a
                            // CLOB, either read directly or produced by epim_markup.
                            if (DataAccessHelper.isPostgreSQL) {
                                attrdata = rs.getString("bmi_ATTR_DATA");
                                attrItem.setAttrData(attrdata);
                            } else {
                                if (doOracleMarkup == false) {
                                    String col = "ATTR_DATA";
                                    if ((repoAlias != null) && (repoAlias.trim().length() > 0)) {
                                        col = repoAlias + "_ATTR_DATA";
                                    }
                                    clb = rs.getClob(col);
                                } else {
                                    // Database markup makes one stored-procedure call per row,
                                    // with the item id passed as a string.
                                    CallableStatement markupSt =
                                        conn.prepareCall("{call epim_markup(?,?,?,?,?,?)}");
                                    markupSt.registerOutParameter(1, Types.CLOB);
                                    markupSt.setString(2, textSearchIndexName);
                                    markupSt.setString(3, itemId.toString());
                                    markupSt.setString(4, textSearchStr);
                                    markupSt.setString(5, textSearchMarkupStartTag);
                                    markupSt.setString(6, textSearchMarkupEndTag);

                                    markupSt.execute();
                                    clb = markupSt.getClob(1);
                                    markupSt.close();
                                }
                                StringWriter swriter = new StringWriter();
                                DataAccessHelper.readFromClob(clb, swriter);
                                attrItem.setAttrData(swriter.toString());
                            }

                            // A failure for one item is logged and added to itemErrorList with its
                            // key string. The row still becomes an item with whatever itemMap
                            // held, so one bad item does not fail the list.
                            try {
                                // A null attribute string throws inside this try and is recorded
                                // as an item error.
                                String attrData = attrItem.getAttrData();

                                // Do this logic as Java XML parser could not handle double escaping properly with the double
                                // escape char.
                                // This boolean indicates whether the xml data contains escape char "&".
                                boolean hasEscapeChar = true;
                                if (attrData.indexOf('&') == -1) {
                                    hasEscapeChar = false;
                                }

                                itemMap =
                                        constructItemData(attrItem, displayAttrSet, attrSecurityMap, doJavaMarkup,
                                                          textMarkupExactSearchHash, hasEscapeChar, readonly, callFrom,
                                                          masterRep, bsession);

                                if (getOwner) {
                                    // The owner value comes from the ITEM_OWNER column added to
                                    // the select list above.
                                    CustomFormatAttrValue formatAttrValue = getCustomFormatAttrValueForStateColumn(new Long(-802L),
                                                                                                            null, null, null, null, rs);
                                    if (formatAttrValue != null) {
                                        itemMap.put(formatAttrValue.getName(), formatAttrValue);
                                    }
                                }
                            } catch (Exception e) {
                                // Capture the error and not populate the item map.
                                String errorMessage =
                                    envMgr.getMessageByLocale("repository.data.facade.error.getItemList.getItemError1", bsession) +
                                    pkString;
                                itemErrorList.add(errorMessage);
                                getLogger().log(Level.INFO, errorMessage);
                                getLogger().log(Level.INFO,
                                                envMgr.getMessageByLocale("repository.data.facade.error.getItemList.getItemError2",
                                                                          bsession) + e.getMessage());
                            }
                        }
                    }

                    constructItemDataMediaFields(mediaMappingExtHash, userPreference, displayAttrSet, attrSecurityMap, readonly,
                                                 itemMap);
                    customItem.setItemMap(itemMap);
                    customItem.setSummaryFieldsMap(itemMap, bsession);

                    setCustomItemEditableStates(customItem, readonly, baseCatalog, masterRep, profile, bsession);

                    // Determine and set item overall state
                    customItem.setOverallState(baseCatalog.determineOverallState(customItem, null));

                    // Set status string for the item
                    baseCatalog.setStatusStrings(customItem, bsession);

                    // Determine and set item editable state
                    baseCatalog.setItemEditableState(customItem, masterRep.getMasterRepository(),
                                                     fmtAttrManager.getFormatAttrIdMap(masterRep.getMasterRepository().getBprofile().getProfileId(), (Long)null));

                    // process linked levels
                    if (linkedLevelList != null) {
                        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                        HashMap<Long, Long> linkedLevelItemIdMap = new HashMap<Long, Long>();
                        Long prevRepoId = repositoryId;
                        Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
                        while (linkedIter.hasNext()) {
                            BuserPrefLevel upl = linkedIter.next();
                            HashMap<String, CustomFormatAttrValue> thisItemMap =
                                new HashMap<String, CustomFormatAttrValue>();
                            // Levels are processed in list order, and each call receives the
                            // repository id returned for the previous level.
                            prevRepoId = getProperRepoId(upl, linkedLevelList, prevRepoId, bsession);
                            String linkAlias =
                                         "link" + upl.getBlinkRelationship().getLinkRelationshipId();
                            if (upl.getToken() != null) {
                                linkAlias += upl.getToken();
                            }
                            // getLong returns 0 for SQL NULL, so a level with no joined linked
                            // item is skipped by the check below.
                            Long thisItemID =
                                    new Long(rs.getLong(linkAlias + "_" + "ITEM_ID"));
                            if ((thisItemID != null) && (thisItemID > 0)) {
                                HashSet<String> thisLevelDisplayAttrSet =
                                    linkedDisplayAttrHash.get(upl.getUserPrefLevelId());
                                if (includeAttrData) {
                                    if (useAttrDataExtract) {
                                        thisItemMap =
                                                constructItemData(rs, thisLevelDisplayAttrSet, attrSecurityMap, true, readonly);
                                    } else {
                                        linkedLevelItemIdMap.put(upl.getUserPrefLevelId(), thisItemID);
                                        BmasterRepositoryItem thisBmri = new BmasterRepositoryItem();
                                        if (DataAccessHelper.isPostgreSQL) {
                                            String thisAttrData =
                                                rs.getString(linkAlias + "_ATTR_DATA");
                                            thisBmri.setAttrData(thisAttrData);
                                        } else {
                                            Clob thisClb =
                                                rs.getClob(linkAlias + "_ATTR_DATA");
                                            StringWriter thisSwriter = new StringWriter();
                                            DataAccessHelper.readFromClob(thisClb, thisSwriter);
                                            thisBmri.setAttrData(thisSwriter.toString());
                                        }
                                        MasterDetailObject thisRepo =
                                            repositoryFacade.getMasterDetail(upl.getLinkedRepoId(), bsession);
                                        HashMap<Long, AttrSecurityObject> thisAttrSecurityMap = null;
                                        // System users get no attribute security map. Other users
                                        // get one looked up for each linked level on each row.
                                        if (isSystemUser == false) {
                                            thisAttrSecurityMap =
                                                    securityFacade.getAttrSecurityMap(upl.getLinkedRepoId(), 0, bsession);
                                        }
                                        // Linked-level data is built without text markup and as
                                        // editable, whatever the readonly setting of the home
                                        // level.
                                        thisItemMap =
                                                constructItemData(thisBmri, thisLevelDisplayAttrSet, thisAttrSecurityMap, false,
                                                                  null, true, false, callFrom, thisRepo, bsession);
                                        addStateColsToItemMap(thisItemMap, rs, linkAlias, thisLevelDisplayAttrSet);
                                    }
                                }
                                customItem.addLinkedItemData(thisItemID, thisItemMap, upl);
                            }
                        }
                    }

                    // put CustomRepositoryItem into HashMap bucket
                    ArrayList<CustomRepositoryItem> itemList = itemHash.get(customItem.getItemId());
                    if (itemList == null) {
                        itemList = new ArrayList<CustomRepositoryItem>();
                        itemHash.put(customItem.getItemId(), itemList);
                    }
                    itemList.add(customItem);
                    index++;
                }
            } else {
                // Add all results to results table
                String resultTableInsertSql = doCreateResultTable(linkedLevelList, resultTableName, conn);
                // On the table path the total comes from the number of rows inserted, and no items
                // are built in memory.
                index =
                        doBulkInsertResultTable(resultTableName, resultTableInsertSql, query, linkedLevelList, repositoryId,
                                                itemIdList, conn);
            }

            // The commit runs on both paths, after the rows have been read or inserted.
            conn.commit();

            if (st != null) {
                st.close();
            }
            if (rs != null) {
                rs.close();
            }

            // now iterate through the HashMap bucket to get the results in the
            // original order and populate the custom item list with them.
            result.setTotalRows(new Long(index));
            result.setAttrDataIncluded(includeAttrData);
            // The items are rebuilt in the order of itemIdList. Ids with no row are dropped, and
            // an id listed twice adds its items twice.
            if (resultTableName == null) {
                ArrayList<CustomRepositoryItem> resultList = new ArrayList<CustomRepositoryItem>();
                Iterator<Long> itemIter = itemIdList.iterator();
                while (itemIter.hasNext()) {
                    Long itemId = itemIter.next();
                    ArrayList<CustomRepositoryItem> itemList = itemHash.get(itemId);
                    if (itemList != null) {
                        resultList.addAll(itemList);
                    }
                }

                //now if there is no linked level, check if there is any additional linked attributes

                  if (linkedLevelList == null  && linkedItemMapHash != null){
                  Iterator<CustomRepositoryItem> iter = resultList.iterator();
                  while (iter.hasNext()) {
                    CustomRepositoryItem item = iter.next();
                    HashMap<String, CustomFormatAttrValue> linkedItemMap = linkedItemMapHash.get(item.getItemId());
                    if (linkedItemMap != null){
                      item.getItemMap().putAll(linkedItemMap);
                    }
                  }

                  }

                result.setItems(resultList);
                result.setErrorItems(itemErrorList);
            } else {
                // The caller reads the rows from the named table, so no item list is set.
                result.setResultsInTable(true);
                result.setResultsTableName(resultTableName);
            }
        } catch (Exception e) {
            // A CatalogException passes through unchanged. Any other exception is logged and
            // wrapped with the repository name.
            if (e instanceof CatalogException) {
                throw ((CatalogException)e);
            } else {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
                getLogger().severe(e);
                Object[] vargs = { masterRep.getMasterRepository().getName() };
                throw new CatalogException("repositoryData.facade",
                                           "repository.data.facade.error.getItemList", vargs, e, bsession);
            }
        } finally {
            // Close errors are swallowed so they never replace the returned result or the
            // exception already in flight.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception eIgnore) {}
        }

        getLogger().log(Level.FINE, "Exit");
        return result;
    }
}
