package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds item search queries over repository snapshot tables and resolves the repositories on
 * either side of a link.
 */
public class RepositoryDataFacade extends BaseFacade {

    // Patterns used to decide whether a search clause needs the item table joined
    private static Pattern Postgres_xmlexistsPattern = Pattern.compile("\\bxmlexists\\b");
    private static Pattern Postgres_xpathPattern = Pattern.compile("\\bxpath\\b");
    private static Pattern Postgres_attrDataPattern = Pattern.compile("\\bATTR_DATA\\b");
    private static Pattern Postgres_tsQueryDataPattern = Pattern.compile("\\bto_tsquery\\b");
    /**
     * \W allows exactly one non-word character between the two words, so "contains(ATTR_DATA"
     * matches while "contains ( ATTR_DATA" does not.
     */
    private static Pattern SQL_attrDataContainsPattern = Pattern.compile("\\bcontains\\WATTR_DATA\\b");
    private static Pattern SQL_attrDataExistPattern = Pattern.compile("\\bATTR_DATA.exist\\b");
    private static Pattern SQL_attrDataValuePattern = Pattern.compile("\\bATTR_DATA.value\\b");

    /**
     * Resolves the repository on the other side of a link. With isParent the first child
     * repository is returned, and only the first one; otherwise the relationship's own master
     * repository is returned.
     */
    public MasterDetailObject getLinkedRepositoryObj(BlinkRelationship linkRelationship, boolean isParent, Bsession bsession) throws Exception {
        if (linkRelationship == null) {
            return null;
        }
        RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
        // The relationship is reloaded by id, so the argument only needs its id set.
        linkRelationship = rlf.getLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession);

        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        if (isParent) {
            // No child repositories means no linked repository: null.
            if (linkRelationship.getBlinkChildRepositories() == null
                    || linkRelationship.getBlinkChildRepositories().size() == 0) {
                return null;
            }
            BlinkChildRepository linkChildRepository = (BlinkChildRepository) linkRelationship.getBlinkChildRepositories().iterator().next();
            MasterDetailObject childMasterRepositoryObj = repositoryFacade.getMasterDetail(linkChildRepository.getBmasterRepository()
                    .getRepositoryId(), bsession);
            return childMasterRepositoryObj;
        }
        else {
            MasterDetailObject parentMasterRepositoryObj = repositoryFacade.getMasterDetail(linkRelationship.getBmasterRepository()
                    .getRepositoryId(), bsession);
            return parentMasterRepositoryObj;
        }
    }

    /**
     * This gets the other (i.e. one that is not the one passed in) repository object that is used in the link
     * 
     * @param linkRelationship
     * @param repo
     * @param bsession
     * @return
     * @throws Exception
     */
    public MasterDetailObject getLinkedRepositoryObj(BlinkRelationship linkRelationship, MasterRepositoryObject repo,
                                                     Bsession bsession) throws Exception {
        if ((linkRelationship == null) || (linkRelationship.getBmasterRepository() == null) || (repo == null)) {
            return null;
        }
        RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
        linkRelationship = rlf.getLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession);

        BlinkChildRepository linkChildRepository = (BlinkChildRepository) linkRelationship.getBlinkChildRepositories().iterator().next();
        linkChildRepository.getBmasterRepository();
        if ((linkChildRepository == null) || (linkChildRepository.getBmasterRepository() == null)) {
            return null;
        }

        // If repo is the relationship's master repository the child side is returned, if it is the
        // child the master side is returned, and if it is neither, null. For a link from a
        // repository to itself the first branch wins.
        if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == repo.getMasterRepository().getRepositoryId()
                .intValue()) {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterDetailObject childMasterRepositoryObj = repositoryFacade.getMasterDetail(linkChildRepository.getBmasterRepository()
                    .getRepositoryId(), bsession);
            return childMasterRepositoryObj;
        }
        else if (linkChildRepository.getBmasterRepository().getRepositoryId().intValue() == repo.getMasterRepository()
                .getRepositoryId().intValue()) {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterDetailObject parentMasterRepositoryObj = repositoryFacade.getMasterDetail(linkRelationship.getBmasterRepository()
                    .getRepositoryId(), bsession);
            return parentMasterRepositoryObj;
        }

        return null;

    }

    private String getQueryStringWithLinkRelationshipForOneRepo(MasterRepositoryObject masterRepositoryObj,
                                                                ArrayList<BsavedSet> savedSetList, List<BpendingRequest> pendingRequestList,
                                                                BtextSearchConfig textSearchConfig, boolean onlyAttrTextSearch,
                                                                BtextSearchConfig linkSearchConfig,
                                                                BtextSearchConfig stateSearchConfig,
                                                                HashMap<String, String> textMarkupExactSearchHash,
                                                                StringBuffer markupSearchStrBuf, boolean alreadyContainsItemSecurity,
                                                                SortCriteria singleSort, boolean fetchStatusColumn, boolean getEmptyQuery,
                                                                boolean whereClauseOnly, Bsession bsession) throws Exception {

        int repositoryType = 0;
        Long repositoryId = masterRepositoryObj.getMasterRepository().getRepositoryId();
        Set<String> langSnapshotsReqd = new HashSet<String>();
        // Language extensions put into langSnapshotsReqd by the text search decide which language
        // snapshot tables are joined later.
        String textSearchStr = getWhereClauseForTextSearch(masterRepositoryObj.getMasterRepository().getBprofile().getProfileId(),
                masterRepositoryObj, repositoryType, repositoryId, textSearchConfig, linkSearchConfig, stateSearchConfig,
                textMarkupExactSearchHash, markupSearchStrBuf, langSnapshotsReqd, bsession);

        String savedSetIdStr = null;
        // add to save set id string for the query
        if (savedSetList != null && savedSetList.size() != 0) {
            Iterator<BsavedSet> iter = savedSetList.iterator();
            while (iter.hasNext()) {
                BsavedSet savedSet = iter.next();
                if (savedSet.getSavedSetId() != null) {
                    if (savedSetIdStr == null) {
                        savedSetIdStr = savedSet.getSavedSetId().toString();
                    }
                    else {
                        savedSetIdStr += (",".concat(savedSet.getSavedSetId().toString()));
                    }
                }
            }

        }

        if ((savedSetIdStr == null) || (savedSetIdStr.length() == 0)) {
            // nothing to do
        }
        else {
            // first save the previous where claue then
            if ((textSearchStr != null) && (textSearchStr.trim().length() != 0)) {
                // The earlier filter is parenthesised so an "or" inside it cannot bind to the new
                // clause. Example: "a or b" becomes "(a or b) and <alias>12.ITEM_ID in (...)".
                textSearchStr = "(" + textSearchStr + ")" + " and ";
            }
            else {
                textSearchStr = "";
            }
            textSearchStr += (EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + masterRepositoryObj.getMasterRepository()
                    .getRepositoryId() + "." + "ITEM_ID" + " in (select item_id from b_saved_set_item where "
                    + " saved_set_id in (" + savedSetIdStr + "))");
        }

        // add to pending request id string for the query
        String pendingRequestIdStr = null;
        if (pendingRequestList != null && pendingRequestList.size() != 0) {

            // Every request id is used; unlike saved sets no null check is made here.
            for (BpendingRequest request : pendingRequestList) {

                if (pendingRequestIdStr == null) {
                    pendingRequestIdStr = request.getPendingRequestId().toString();
                }
                else {
                    pendingRequestIdStr += (("," + request.getPendingRequestId()));
                }
            }
        }

        if ((pendingRequestIdStr == null) || (pendingRequestIdStr.length() == 0)) {
            // nothing to do
        }
        else {
            // first save the previous where claue then
            if ((textSearchStr != null) && (textSearchStr.trim().length() != 0)) {
                textSearchStr = "(" + textSearchStr + ")" + " and ";
            }
            else {
                textSearchStr = "";
            }
            textSearchStr += (EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + masterRepositoryObj.getMasterRepository()
                    .getRepositoryId() + "." + "ITEM_ID"
                    + " in (select item_id from B_PENDING_REQUEST_DETAIL where " + " PENDING_REQUEST_ID in (" + pendingRequestIdStr + "))");
        }

        // Item security goes in front and context security after, each wrapped in parentheses, so
        // both restrict whatever filter was built above.
        if (alreadyContainsItemSecurity == false) {
            String itemSecurityTextSearchStr = getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
            if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
                if (textSearchStr != null && textSearchStr.length() > 0) {
                    textSearchStr = "(" + itemSecurityTextSearchStr + ") AND (" + textSearchStr + ")";
                }
                else {
                    textSearchStr = itemSecurityTextSearchStr;
                }

            }
        }

        // context security clause, using the master repository item alias of this repository
        String contextSecStr = getSecurityContextClause(masterRepositoryObj, EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM
                + repositoryId, bsession);
        if (contextSecStr != null && contextSecStr.length() > 0) {
            if (textSearchStr != null && textSearchStr.length() > 0) {
                textSearchStr = "(" + textSearchStr + ") AND (" + contextSecStr + ")";
            }
            else {
                textSearchStr = contextSecStr;
            }
        }

        String snapShotTableName = getSnapShotTableName(masterRepositoryObj);

        String query = "select " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repositoryId + ".*";
        boolean joinItemTableInd = true;

        // When status columns are fetched the item table stays joined and the filter is not
        // inspected.
        if (fetchStatusColumn) {
            query += (", " + getRepoStatusColumns(null));
        }
        else {
            // if the query does not need the MASTER_REPOSITORY_ITEM table then don't join the item table.
            joinItemTableInd = determineIfJoinItemTable(repositoryId, textSearchStr, true);
        }

        if (joinItemTableInd) {
            query += (" from " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repositoryId + "," 
                    + "B_MASTER_REPOSITORY_ITEM" + " " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM
                    + repositoryId);
            query += addSnapLangTables(langSnapshotsReqd, repositoryId);
            query += addItemSecLinkRelTables(masterRepositoryObj, bsession);
        }
        else {
            query += (" from " + snapShotTableName + " " + EPIMConstants.TABLE_ALIAS_SNAPSHOT + repositoryId);
            query += addSnapLangTables(langSnapshotsReqd, repositoryId);
            query += addItemSecLinkRelTables(masterRepositoryObj, bsession);
        }

        query += (" where ");
        boolean addAndInd = false;
        if ((textSearchStr != null) && (textSearchStr.length() != 0)) {
            if (whereClauseOnly) {
                // Only the filter text is kept here, without select and from, but the join
                // predicates below are still appended to it, so a joined query returns the filter
                // plus the item_id (and, on SQL Server, repository_id) conditions.
                query = textSearchStr;
            }
            else {
                query += ("(" + textSearchStr + ")");
            }
            addAndInd = true;
        }
        else {
            // With getEmptyQuery the query keeps the trailing " where " and only the join
            // predicates that follow make it valid; without it an empty filter gives null rather
            // than an unfiltered select.
            if (getEmptyQuery) {
            }
            else {
                return null;
            }
        }
        if (joinItemTableInd) {
            if (addAndInd) {
                query += " and ";
            }
            query += (EPIMConstants.TABLE_ALIAS_SNAPSHOT + repositoryId + ".item_id" + "="
                    + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repositoryId + ".item_id");
            addAndInd = true;
        }
        // On PostgreSQL neither the repository_id filter nor the language snapshot join conditions
        // are added here, although the language tables are still listed in the from clause above.
        if (!DataAccessHelper.isPostgreSQL) {
            // Append snapshotJoin Conditions only for Sql server
            if (joinItemTableInd) {
                if (addAndInd) {
                    query += " and ";
                }
                query += (" " + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repositoryId + ".repository_id"
                        + "=" + repositoryId);
                
                        query += (addSnapLangTableJoins(langSnapshotsReqd, repositoryId, joinItemTableInd));
            }
            else {
                query += (" " + addSnapLangTableJoins(langSnapshotsReqd, repositoryId, joinItemTableInd));
            }
        }
        return query;
    }

    private boolean determineIfJoinItemTable(Long repositoryId, String textSearchStr, boolean joinOnNullSearch) {
        if (!DataAccessHelper.isPostgreSQL) {
            return determineIfJoinItemTableForSqlServer(repositoryId, textSearchStr, joinOnNullSearch);
        }
        else {
            return determineIfJoinItemTableForPostgres(repositoryId, textSearchStr, joinOnNullSearch);
        }

    }

    private boolean determineIfJoinItemTableForSqlServer(Long repositoryId, String textSearchStr, boolean joinOnNullSearch) {
        // The item table is joined only when the search uses ATTR_DATA or refers to the item table alias
        boolean joinItemTableInd = true;
        // An empty filter gives no hint, so the caller decides through joinOnNullSearch.
        if ((textSearchStr == null) || (textSearchStr.length() == 0)) {
            if (joinOnNullSearch) {
                return true;
            }
            else {
                return false;
            }
        }
        if (joinItemTableInd) {
            // no ATTR_DATA clause in the search string: the item table is not needed for it
            Matcher attrDataMatcher = SQL_attrDataContainsPattern.matcher(textSearchStr);
            if (!attrDataMatcher.find()) {
                attrDataMatcher = SQL_attrDataExistPattern.matcher(textSearchStr);
                if (!attrDataMatcher.find()) {
                    attrDataMatcher = SQL_attrDataValuePattern.matcher(textSearchStr);
                    if (!attrDataMatcher.find()) {
                        joinItemTableInd = false;
                    }
                }
            }
        }
        if (!joinItemTableInd) {
            // A filter that names this repository's item alias needs the item table in the from
            // clause even when it has no ATTR_DATA clause.
            int ind = textSearchStr.indexOf(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repositoryId);
            if (ind >= 0) {
                joinItemTableInd = true;
            }
        }
        return joinItemTableInd;
    }

    private boolean determineIfJoinItemTableForPostgres(Long repositoryId, String textSearchStr, boolean joinOnNullSearch) {
        // The item table is joined only when the search runs an xml or text query on ATTR_DATA
        // or refers to the item table alias
        boolean joinItemTableInd = true;
        if ((textSearchStr == null) || (textSearchStr.length() == 0)) {
            if (joinOnNullSearch) {
                return true;
            }
            else {
                return false;
            }
        }
        if (joinItemTableInd) {
            // no xml or text search function in the search string: the item table is not needed for it
            Matcher xmlexistsMatcher = Postgres_xmlexistsPattern.matcher(textSearchStr);
            if (!xmlexistsMatcher.find()) {
                Matcher xpathMatcher = Postgres_xpathPattern.matcher(textSearchStr);
                if (!xpathMatcher.find()) {
                    Matcher tsQueryDataMatcher = Postgres_tsQueryDataPattern.matcher(textSearchStr);
                    if (!tsQueryDataMatcher.find()) {
                        joinItemTableInd = false;
                    }
                }
            }
        }
        // If the search string doesn't have a reference to ATTR_DATA then the item table is not needed for it
        if (joinItemTableInd) {
            Matcher attrDataMatcher = Postgres_attrDataPattern.matcher(textSearchStr);
            if (!attrDataMatcher.find()) {
                joinItemTableInd = false;
            }
        }
        if (!joinItemTableInd) {
            // Same alias check as for SQL Server: a direct reference to this repository's item
            // alias forces the join even without ATTR_DATA.
            int ind = textSearchStr.indexOf(EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repositoryId);
            if (ind >= 0) {
                joinItemTableInd = true;
            }
        }
        return joinItemTableInd;
    }

    private String addItemSecLinkRelTables(MasterRepositoryObject mro, Bsession bsession) {
        String retVal = "";
        if (mro.getItemSecurityRepoStr(bsession) != null && mro.getItemSecurityRepoStr(bsession).length() > 0) {
            // Appended straight after the from list; no separator is added here.
            retVal = mro.getItemSecurityRepoStr(bsession);
        }
        return retVal;
    }

    private String addSnapLangTables(Set<String> langSnapshotsReqd, Long repoId) {
        String retVal = "";
        if (langSnapshotsReqd != null && langSnapshotsReqd.size() > 0) {
            Iterator<String> iter = langSnapshotsReqd.iterator();
            while (iter.hasNext()) {
                String langExt = iter.next();
                // Example: repository 12 with extension "fr" adds ",B_SNAPSHOT_12_fr s12fr". The
                // alias built here must stay in step with the snapshot alias plus extension used
                // by addSnapLangTableJoins.
                retVal = retVal + "," + "B_SNAPSHOT_" + repoId.longValue() + "_"
                        + langExt + " s" + repoId.longValue() + langExt;
            }
        }
        else
            return retVal;

        return retVal;
    }

    private String addSnapLangTableJoins(Set<String> langSnapshotsReqd, Long repoId, boolean joinItemTableInd) {
        String retVal = "";
        if (langSnapshotsReqd != null && langSnapshotsReqd.size() > 0) {
            String snapAlias = EPIMConstants.TABLE_ALIAS_SNAPSHOT + repoId.longValue();
            String mrAlias = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + repoId.longValue();
            Iterator<String> iter = langSnapshotsReqd.iterator();
            while (iter.hasNext()) {
                String langExt = iter.next();
                // Every condition starts with " and ", so the result can only follow an existing
                // predicate.
                retVal += " and " + snapAlias + ".item_id = " + snapAlias + langExt + ".item_id ";
                if (joinItemTableInd) {
                    retVal += (" and " + mrAlias + ".item_id = " + snapAlias
                            + langExt + ".item_id");
                }
            }
        }
        else
            return retVal;

        return retVal;
    }

    /**
     * This gets the where clause for the link condition used for getting the linked items
     * 
     * @param linkRelationship
     * @param repository
     * @param itemIdList
     * @param bsession
     * @return
     * @throws Exception
     */
    private String getWhereClauseForLinkConditionForGetLinkedItems(BlinkRelationship linkRelationship,
                                                                   MasterRepositoryObject repository, ArrayList<Long> itemIdList,
                                                                   Bsession bsession) throws Exception {
        if (linkRelationship == null || repository == null) {
            return null;
        }
        boolean isParent = isParentRepoInLink(linkRelationship, repository);
        String whereClause = null;
        // Only link type "0" builds join conditions; any other type gives null.
        if ("0".equals(linkRelationship.getLinkTypeCode())) {
            if (linkRelationship.getBlinkJoinConditions() == null || linkRelationship.getBlinkJoinConditions().size() == 0) {
                return null;
            }
            MasterRepositoryObject linkedRepo = getLinkedRepositoryObj(linkRelationship, repository, bsession);
            Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
            while (iter.hasNext()) {
                BlinkJoinCondition linkJoinCondition = iter.next();
                // Conditions are joined with " and " in the order the relationship returns them.
                if (!(whereClause != null)) {
                    whereClause = "";
                }
                else {
                    whereClause += " and ";
                }
                String parentPrefix = null;
                String childPrefix = null;
                // Aliases follow the role of each side, not the argument order: the repository
                // that is the parent in the link always takes parentPrefix.
                if (isParent) {
                    parentPrefix = EPIMConstants.TABLE_ALIAS_SNAPSHOT + repository.getMasterRepository().getRepositoryId();
                    childPrefix = EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkedRepo.getMasterRepository().getRepositoryId();
                }
                else {
                    parentPrefix = EPIMConstants.TABLE_ALIAS_SNAPSHOT + linkedRepo.getMasterRepository().getRepositoryId();
                    childPrefix = EPIMConstants.TABLE_ALIAS_SNAPSHOT + repository.getMasterRepository().getRepositoryId();
                }
                String joinStr = getLinkJoinString(linkJoinCondition, parentPrefix, childPrefix, true, bsession);
                if (joinStr != null) {
                    whereClause += joinStr;
                }

            }
        }
        return whereClause;
    }

}
