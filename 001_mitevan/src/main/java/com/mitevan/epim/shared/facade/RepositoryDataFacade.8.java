package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {

    /**
     * Turns an item security filter into a text search config so the same where-clause builder
     * used for user searches can also render security filters. An absent attribute list yields a
     * config with an empty attribute set.
     */
    private static BtextSearchConfig convertItemSecurityFilter(MasterRepositoryObject masterRepositoryObj,
                                                               BitemSecurityFilter itemSecurityFilter, Bsession b) throws Exception {

        BtextSearchConfig itemSecurityTSC = new BtextSearchConfig();
        itemSecurityTSC.setAndOrInd(itemSecurityFilter.getAndOrInd());

        Set<BtextSearchConfigAttr> tscAttrSet = new HashSet<BtextSearchConfigAttr>();
        SecurityFacade securityFacade = SecurityFacade.getInstance();
        List<BitemSecFilterAttr> attrList = securityFacade.getItemSecFilterAttrList(itemSecurityFilter.getItemSecurityFilterId(), b);

        if (attrList != null) {
            Iterator<BitemSecFilterAttr> attrIter = attrList.iterator();
            // Attribute ids are numbered 0, 1, 2 in list order rather than taken from the filter
            // attributes.
            int fakeId = 0;

            while (attrIter.hasNext()) {
                BitemSecFilterAttr isfa = attrIter.next();

                BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
                tsca.setTextSearchConfigAttrId(new Long(fakeId));
                tsca.setBtextSearchConfig(itemSecurityTSC);
                tsca.setItemStateColumn(isfa.getItemStateColumn());
                tsca.setBformatAttr(isfa.getBformatAttr());

                Long searchtype = isfa.getSearchTypeCode();
                // Item-state-column attributes with no search type or type 1 are switched to type
                // 10; any other type is kept as is.
                if (isfa.getItemStateColumn() != null) {
                    if (isfa.getSearchTypeCode() == null || isfa.getSearchTypeCode() == 1) {
                        searchtype = new Long(10L);
                    }
                } else if ((isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode() == 1 || isfa.getSearchTypeCode() == 2) && EPIMUtility.isSnapshotAttr(masterRepositoryObj, isfa.getBformatAttr())) {
                    // search types 1 and 2 on snapshot attributes are switched to type 10
                    searchtype = new Long(10L);
                }
                tsca.setSearchTypeCode(searchtype);
                tsca.setSynonymInd(isfa.getSynonymInd());

                String value = isfa.getValue();
                // A dynamic indicator of 1 means the stored value is resolved for the current
                // session before it becomes the default value.
                if (isfa.getDynamicInd() != null && isfa.getDynamicInd() == 1) {
                    value = securityFacade.getDynamicItemSecurityFilterAttrValue(value, b, null);
                }
                tsca.setDefaultValue(value);

                tscAttrSet.add(tsca);
                fakeId++;
            }
        }

        itemSecurityTSC.setBtextSearchConfigAttrs(tscAttrSet);
        return itemSecurityTSC;

    }

    /**
     * Builds one parenthesized clause per distinct item security filter and joins them with OR.
     * For filters A and B the result is "(A) OR (B) ". The snapshot tables the link conditions
     * need are stored on the repository object.
     */
    public String getWhereClauseForItemSecurity(MasterRepositoryObject masterRepositoryObj, Bsession b) throws Exception {
        String itemSecurityTextSearchStr = "";

        Long repositoryId = null;
        // Repository type is always 0 here.
        int repositoryType = 0;
        String mroLinkRelStr = "";

        repositoryId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();

        SecurityFacade securityFacade = SecurityFacade.getInstance();
        List<BitemSecurity> itemSecurityTextSearchConfigList = securityFacade.getItemSecurityListForUserSession(repositoryId, repositoryType, b);

        if (itemSecurityTextSearchConfigList != null && itemSecurityTextSearchConfigList.size() > 0) {
            Iterator<BitemSecurity> iter = itemSecurityTextSearchConfigList.iterator();
            boolean first = true;

            // Several item security rows can share one filter; only the first occurrence of a
            // filter id is rendered.
            HashMap<Long, Long> usedItemSecurityFilterMap = new HashMap<Long, Long>();
            while (iter.hasNext()) {
                BitemSecurity itemSec = (BitemSecurity) iter.next();
                Long filterId = itemSec.getBitemSecurityFilter().getItemSecurityFilterId();
                Long alreadyProcessedFilterId = usedItemSecurityFilterMap.get(filterId);
                if (alreadyProcessedFilterId == null) {
                    usedItemSecurityFilterMap.put(filterId, filterId);
                    List<BitemSecFilterAttr> attrList = securityFacade.getItemSecFilterAttrList(itemSec.getBitemSecurityFilter().getItemSecurityFilterId(), b);
                    BtextSearchConfig itemSecurityTSC = convertItemSecurityFilter(masterRepositoryObj, itemSec.getBitemSecurityFilter(), b);

                    String itemSecTSStr = getWhereClauseForTextSearch(masterRepositoryObj.getMasterRepository().getBprofile().getProfileId(), masterRepositoryObj, repositoryType, repositoryId, itemSecurityTSC, null, null, null, null, null, b);
                    StringBuffer linkRelStrBuf = new StringBuffer();
                    String itemSecLinkStr = getWhereClauseForLinkRel(attrList, securityFacade, linkRelStrBuf, b);

                    if (itemSecLinkStr != null && itemSecLinkStr.length() > 0) {
                        String linkRepoStr = linkRelStrBuf.toString();
                        // This is a substring check, so a table list already contained in the
                        // accumulated string is not appended again.
                        if (!mroLinkRelStr.contains(linkRepoStr))
                        {
                            mroLinkRelStr = mroLinkRelStr + linkRepoStr;
    }
                        // The link conditions are ANDed onto the filter's own text search
                        // conditions, or stand alone if there are none.
                        if (itemSecTSStr != null && itemSecTSStr.length() > 0) {
                            itemSecTSStr += " AND ";
                        } else {
                            itemSecTSStr = "";
                        }
                        itemSecTSStr += itemSecLinkStr;

}

                    if (first) {
                        first = false;
                    } else {
                        itemSecurityTextSearchStr += " OR ";
                    }

                    if (itemSecTSStr != null && itemSecTSStr.length() > 0) {
                        itemSecurityTextSearchStr += "(" + itemSecTSStr + ") ";
                }
            }

        }
        }
        // This is set even when empty, so the previous value on the repository object is replaced.
        masterRepositoryObj.setItemSecurityRepoStr(b, mroLinkRelStr);
        return itemSecurityTextSearchStr;
    }

    /**
     * For each attribute with a positive link relationship id, this emits the join conditions
     * between the parent repository alias and the child snapshot alias. The relationships are
     * joined with OR. Each child table is added once to linkRelStrBuf. For example, child
     * repository 42 adds ", B_SNAPSHOT_42 s42".
     */
    private String getWhereClauseForLinkRel(List<BitemSecFilterAttr> attrList, SecurityFacade sf, StringBuffer linkRelStrBuf, Bsession b) throws Exception {
        RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
        String retVal = "";
        if (attrList == null) {
            return retVal;
        }
        Iterator<BitemSecFilterAttr> attrIter = attrList.iterator();
        while (attrIter.hasNext()) {
            BitemSecFilterAttr isfa = attrIter.next();
            if (isfa.getLinkRelationshipId() == null || isfa.getLinkRelationshipId() <= 0) {
                continue;
            }

            BlinkRelationship lr = rlf.getLinkRelationship(isfa.getLinkRelationshipId(), b);

            String wClause = "";

            if (lr != null) {
                Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
                Long childRepoId = getChildLinkRepId(lr, b);                

                String lrPrefix = "s" + childRepoId.longValue();
                if (linkRelStrBuf.toString() == null || !linkRelStrBuf.toString().contains(lrPrefix)) {
                    linkRelStrBuf.append(", B_SNAPSHOT_" + childRepoId + " " + lrPrefix);
                }
                List<BlinkJoinCondition> joinList = rlf.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, b);
                if (joinList != null) {
                    boolean first = true;
                    wClause = "";
                    Iterator<BlinkJoinCondition> joinIter = joinList.iterator();
                    while (joinIter.hasNext()) {
                        BlinkJoinCondition ljc = joinIter.next();

                        BformatAttr parentFa = ljc.getBformatAttrByParentFormatAttrId();
                        BformatAttr childFa = ljc.getBformatAttrByChildFormatAttrId();

                        String parentJoin = getJoinColStr(parentRepoId, parentFa, ljc.getJoinValue(), sf, b);
                        String childJoin = getJoinColStr(childRepoId, childFa, ljc.getJoinValue(), sf, b);

                        // Only a literal side, with no format attribute, is quoted, and only when
                        // the other side is a VARCHAR column.
                        parentJoin = addQuotesIfNeeded(parentJoin, parentFa, childFa);
                        childJoin = addQuotesIfNeeded(childJoin, childFa, parentFa);

                        if (first) {
                            first = false;
                        } else {
                            wClause += " AND ";
                        }

                        // If one side is null, the condition becomes "<other side> is null"
                        // instead of an equality.
                        if (parentJoin != null && childJoin != null) {
                            wClause += parentJoin + " = " + childJoin;
                        } else {
                            String nullJoin = parentJoin;
                            if (nullJoin == null)
                            {
                                nullJoin = childJoin;
    }
                            nullJoin = nullJoin + " is null";
                            wClause += nullJoin;
                        }
                    }
                    // Parentheses keep one relationship's AND-ed conditions together when the
                    // relationships are ORed.
                    wClause = "(" + wClause + ")";
                }
                if (retVal.length() > 1) {
                    retVal += " OR ";
                }
                retVal += wClause;
            }

        }
        return retVal;
    }

    /**
     * Wraps a literal in single quotes and doubles any embedded quotes. For example, O'Neil
     * becomes 'O''Neil'. Column references and null values are returned unchanged.
     */
    private String addQuotesIfNeeded(String aJoin, BformatAttr anFa, BformatAttr relatedFa) {
        String retValue = aJoin;
        if (aJoin != null && anFa == null && relatedFa != null && relatedFa.getDataType().equalsIgnoreCase("VARCHAR")) {
            retValue = "'" + retValue.replace("'", "''") + "'";
        }
        return retValue;

    }

    /**
     * With a format attribute, this returns a column reference: repository 7 and attribute 15 give
     * "s7.F_15". Otherwise it returns the session-resolved join value. A null result makes the
     * caller emit an "is null" test.
     */
    private String getJoinColStr(Long repoId, BformatAttr fa, String joinValue, SecurityFacade sf, Bsession b) throws Exception {
        String retVal = "";
        if (fa != null) {
            retVal = "s" + repoId.longValue() + "." + "F_" + fa.getFormatAttrId().longValue();
        } else {
            retVal = sf.getDynamicItemSecurityFilterAttrValue(joinValue, b, null);
        }
        return retVal;
    }

    /**
     * The item security clause is placed first and the user's text search is ANDed in parentheses:
     * "<security> AND (<text>)". Passing alreadyContainsItemSecurity as true keeps
     * getRepositoryWhereClause from adding it a second time.
     */
    public String getUserWhereClause(MasterRepositoryObject masterRepositoryObj, BuserPreference userPreference,
                                     String startWhereClause, BsavedSet savedSet, BtextSearchConfig textSearchConfig, BtextSearchConfig linkSearchConfig,
                                     BtextSearchConfig stateSearchConfig, SearchCriteria singleFilter, HashMap<Long, AttrSecurityObject> attrSecurityMap,
                                     HashMap<String, String> textMarkupExactSearchHash, StringBuffer markupSearchStrBuf, Bsession b ) throws Exception {
        int repositoryType = 0;
        Long repositoryId = (Long) masterRepositoryObj.getMasterRepository().getRepositoryId();
        String textSearchStr = getWhereClauseForTextSearch(masterRepositoryObj.getMasterRepository().getBprofile().getProfileId(), masterRepositoryObj, repositoryType, repositoryId, textSearchConfig, linkSearchConfig, stateSearchConfig, textMarkupExactSearchHash, markupSearchStrBuf, null, b);
        String itemSecurityTextSearchStr = getWhereClauseForItemSecurity(masterRepositoryObj, b);
        if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
            if (textSearchStr != null && textSearchStr.length() > 0) {
                textSearchStr = itemSecurityTextSearchStr + " AND (" + textSearchStr + ")";
            } else {
                textSearchStr = itemSecurityTextSearchStr;
            }
        }
        return getRepositoryWhereClause(masterRepositoryObj, userPreference, startWhereClause, savedSet, null, textSearchStr, singleFilter, attrSecurityMap, true, true, b);
    }

    /**
     * The clause is assembled in a fixed order: the string-query clause, context security, item
     * security unless already included, the caller's start clause, and then the text search with
     * the saved set and pending request limits. Each step either starts the clause or is ANDed
     * onto it.
     */
    private String getRepositoryWhereClause(MasterRepositoryObject masterRepositoryObj, BuserPreference userPreference,
                                            String startWhereClause, BsavedSet savedSet, BpendingRequest pendingRequest, String textSearchStr,
                                            SearchCriteria singleFilter, HashMap<Long, AttrSecurityObject> attrSecurityMap,
                                            boolean alreadyContainsItemSecurity, boolean appendRepoId, Bsession b ) throws Exception {
        String whereClause = getWhereClauseForStringQuery(userPreference, masterRepositoryObj.getMasterRepository().getBprofile().getProfileId(), singleFilter, attrSecurityMap, b);
        String tableAlias = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
        if (appendRepoId) {
            tableAlias += masterRepositoryObj.getMasterRepository().getRepositoryId();
        }

        String contextSecStr = getSecurityContextClause(masterRepositoryObj, tableAlias, b);
        if (contextSecStr != null && contextSecStr.length() > 0) {
            if (whereClause != null && whereClause.length() > 0) {
                whereClause = whereClause + " AND (" + contextSecStr + ")";
            } else {
                whereClause = " where (" + contextSecStr + ")";
            }
        }

        if (alreadyContainsItemSecurity == false) {
            String itemSecurityTextSearchStr = getWhereClauseForItemSecurity(masterRepositoryObj, b);
            if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
                if (textSearchStr != null && textSearchStr.length() > 0) {
                    textSearchStr = itemSecurityTextSearchStr + " AND (" + textSearchStr + ")";
                } else {
                    textSearchStr = itemSecurityTextSearchStr;
                }
            }
        }

        if (startWhereClause != null) {
            startWhereClause = startWhereClause.trim();
            if (startWhereClause.length() > 0) {
                // A leading WHERE keyword, in any case, is dropped before the condition is
                // wrapped. For example, "where a=1" becomes "( a=1)". The length check means a
                // bare "WHERE" is wrapped unchanged.
                if (startWhereClause.length() > 5 && startWhereClause.toUpperCase().startsWith("WHERE"))
                {
                    startWhereClause = "(" + startWhereClause.substring(5) + ")";
                } else {
                    startWhereClause = "(" + startWhereClause + ")";
                }

                if (whereClause != null && whereClause.length() > 0) {
                    whereClause = whereClause + " AND " + startWhereClause;
                } else {
                    whereClause = " WHERE " + startWhereClause;
                }
            }
        }

        if (textSearchStr != null && textSearchStr.length() != 0) {
            // A single space counts as no clause yet.
            if (whereClause == null || whereClause.equals(" ")) {
                whereClause = " WHERE ";
            }

            // " WHERE " is 7 characters, so a longer string already holds a condition and needs
            // AND.
            if (whereClause.length() > 8) {
                whereClause += " AND ";
            }
            whereClause += EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
            if (appendRepoId) {
                whereClause += masterRepositoryObj.getMasterRepository().getRepositoryId();
            }
            // When there is a text search, the rows are always limited to this repository's
            // REPOSITORY_ID before the other conditions are added.
            whereClause += "." + "REPOSITORY_ID" + " = " + masterRepositoryObj.getMasterRepository().getRepositoryId();
            if (savedSet != null && savedSet.getSavedSetId() != null) {
                whereClause += " and ";
                whereClause += EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
                if (appendRepoId) {
                    whereClause += masterRepositoryObj.getMasterRepository().getRepositoryId();
                }
                whereClause += "." + "item_id in " + "(select item_id from b_saved_set_item where saved_set_id=" + savedSet.getSavedSetId() + ")";
            }
            if (pendingRequest != null && pendingRequest.getPendingRequestId() != null) {
                whereClause += " and ";
                whereClause += EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
                if (appendRepoId) {
                    whereClause += masterRepositoryObj.getMasterRepository().getRepositoryId();
                }
                whereClause += "." + "item_id in " + "(select item_id from B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_ID=" + pendingRequest.getPendingRequestId() + ")";
            }

            whereClause += " and (" + textSearchStr + ")";
        } else {
            if (savedSet != null && savedSet.getSavedSetId() != null) {
                if (whereClause != null && whereClause.trim().length() != 0) {
                    whereClause += " and ";
                } else {
                    whereClause = " where ";
                }

                whereClause += EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
                if (appendRepoId) {
                    whereClause += masterRepositoryObj.getMasterRepository().getRepositoryId();
                }
                whereClause += "." + "ITEM_ID" + " in (select item_id from b_saved_set_item where " + " saved_set_id=" + savedSet.getSavedSetId() + ")";
            }
            if (pendingRequest != null && pendingRequest.getPendingRequestId() != null) {
                if (whereClause != null && whereClause.trim().length() != 0) {
                    whereClause += " and ";
                } else {
                    whereClause = " where ";
                }

                whereClause += EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
                if (appendRepoId) {
                    whereClause += masterRepositoryObj.getMasterRepository().getRepositoryId();
                }
                whereClause += "." + "ITEM_ID" + " in (select item_id from B_PENDING_REQUEST_DETAIL where " + " PENDING_REQUEST_ID=" + pendingRequest.getPendingRequestId() + ")";
            }
        }

        return whereClause;
    }

    /**
     * Returns the first column of every row, in result order. The connection is closed only if it
     * is local to this call, and errors while closing it are ignored.
     */
    private ArrayList<String> retrieveExtAttrNameList(String query, Bsession b) throws Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;

        CustomDbConnection customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();

        // The database optimizer setting is applied to the connection before the query runs.
        setDataBaseOptimizer(conn);
        getLogger().log(Level.FINE, "query: " + query);
        pst = conn.prepareStatement(query);
        rs = pst.executeQuery();

        ArrayList<String> nameList = new ArrayList<String>();
        while (rs.next()) {
            nameList.add(rs.getString(1));
        }
        rs.close();
        pst.close();
        try {
            if(customConnection != null) customConnection.closeIfLocal();
        } catch (Exception ex) {}
        return nameList;
    }

    /**
     * Joins the rendered link join conditions with " and ". It returns null when there are no
     * conditions or every condition renders as null.
     */
    private static String getJoinConditionClause(BlinkRelationship lr, Bsession b) throws Exception {
        String joinConditionClause = null;
        if (lr.getBlinkJoinConditions() != null) {
            Iterator<BlinkJoinCondition> iter = lr.getBlinkJoinConditions().iterator();
            while (iter.hasNext()) {
                BlinkJoinCondition ljc = (BlinkJoinCondition) iter.next();
                String joinStr = getLinkJoinString(ljc, null, null, true, b);
                // Conditions that render as null are skipped.
                if (joinStr == null) {
                } else if (joinConditionClause == null) {
                    joinConditionClause = joinStr;
                } else {
                    joinConditionClause += " and " + joinStr;
                }
        }

    }
        return joinConditionClause;
    }

}
