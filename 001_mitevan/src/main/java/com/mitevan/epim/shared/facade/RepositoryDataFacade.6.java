package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Builds and runs item-list queries against a repository snapshot table. The two managers are
 * shared by all instances, while isSQLServer is read once when each facade is created.
 */
public class RepositoryDataFacade extends BaseFacade {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private boolean isSQLServer = DataAccessHelper.isSQLServer();
    /**
     * Table name joined on ITEM_ID in both query shapes below to limit the snapshot rows. This
     * method only refers to it by name and never defines it.
     */
    private static String MAIN_TABLE_ITEMS_STR = "mainTableItems";
    
    /**
     * Returns a repository item list from snapshot table
     * 
     * @return CustomRepositoryItemList
     * @throws Exception
     */
    private CustomRepositoryItemList  getItemListFromSnapShotTable(String snapShotTableName,
            int startRow, int endRow, boolean doSearch, List<List<String>> innerJoinWhereClauseList, 
            List<List<String>> outerJoinWhereClauseList, boolean orInd, SortCriteria singleSort,
            MasterRepositoryObject mp, Bprofile profile, BuserPreference userPreference,
            boolean isSnapshotFetch, BaseCatalog baseCatalog,
            HashMap<Long,AttrSecurityObject> attrSecurityMap, boolean readonly,
            boolean getItemIdOnly, Set<Long> dispOwnerLinkIdSet,
            Bsession bsession, boolean fromRestApi, boolean returnQueryStringOnly)
            throws Exception {
        // The result is filled only after the try block completes, so when an exception is thrown
        // nothing partial is returned.
        CustomRepositoryItemList result = new CustomRepositoryItemList();
        ArrayList<Object> customItemList = new ArrayList<Object>();
        ArrayList<String> itemErrorList = new ArrayList<String>();
        // Declared outside the row loop so that the per-item error message can name the item that
        // failed.
        Long itemId = null;
        int itemCount = 0;
        // Both formatters are reused for every row of this call. SimpleDateFormat is not
        // thread-safe, so they must stay confined to this call.
        SimpleDateFormat formatDate = DateUtility.getFormatdate();
        SimpleDateFormat formatDateTime = DateUtility.getFormatdatetime();
        // Full item fetches always join the item table. Id-only fetches join it only when a sort
        // needs an item state column, and the sort handling below switches this flag on.
        boolean joinItemTable = !getItemIdOnly;
        
        PreparedStatement pst = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
                getLogger().log(Level.FINE, "Enter");
                RepositoryItemFacade repoItemFacade = RepositoryItemFacade
                                .getNewInstance();
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                setDataBaseOptimizer(conn);
                Long repoId = mp.getMasterRepository().getRepositoryId();
                RepositoryLinkFacade repoLinkFacade = RepositoryLinkFacade
                                .getNewInstance();
                MasterRepositoryObject linkedRepositoryObj = null;
                // A sort through a link needs the linked repository resolved before getSortClause
                // runs, because the sort clause is built from it.
                if (singleSort != null
                                && singleSort.getSortLinkId() != null
                                && singleSort.getSortLinkId().trim().length() != 0) {
                        BlinkRelationship linkRelationship = repoLinkFacade
                                        .getLinkRelationship(
                                                        new Long(singleSort
                                                                        .getSortLinkId()),
                                                        false, bsession);
                        linkedRepositoryObj = getLinkedRepositoryObj(
                                        linkRelationship, mp, bsession);
                }
                String sortClause = getSortClause(userPreference, singleSort,
                                mp, linkedRepositoryObj, isSnapshotFetch, bsession);
                // Caches the linked repository per link id, including null when a link does not
                // resolve, so each link is looked up only once. Later passes skip the null
                // entries.
                HashMap<Long, MasterRepositoryObject> linkReppoHash = new HashMap<Long, MasterRepositoryObject>();
                String attrColName = null;
                boolean includeItemId = true;
                // Ids already placed in the select list for the main repository. It keeps display
                // attributes from adding the same column a second time. Item state column codes
                // from sort preferences are stored here as well, in the same set.
                HashSet<Long> mainRepoAttrSet = new HashSet<Long>();
                // Maps a format attribute id to the links it is already selected through. The
                // single-sort path stores link ids as Long, and the preference path stores
                // BlinkRelationship objects.
                HashMap<Long, HashSet<?>> linkedAttrHash = new HashMap<Long, HashSet<?>>();
                if (singleSort != null) {
                        if (singleSort.getSortLinkId() != null
                                        && singleSort.getSortLinkId().trim().length() != 0) {
                                if (linkedRepositoryObj != null) {
                                        // The column is the sub-query alias plus the linked
                                        // repository id. For a snapshot fetch the dot is left out,
                                        // so for repository 42 the result is alias+"42"+key rather
                                        // than alias+"42."+key.
                                        attrColName = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                        + linkedRepositoryObj
                                                                        .getMasterRepository()
                                                                        .getRepositoryId();
                                        if (!isSnapshotFetch) {
                                                attrColName += ".";
                                        }
                                        attrColName += translateKey(
                                                        singleSort.getSortKey(),
                                                        profile.getProfileId(), bsession);
                                        // Only "F_" format attribute keys are recorded, so the
                                        // display loop does not select the same linked attribute
                                        // again.
                                        if (singleSort.getSortKey().startsWith("F_")) {
                                                Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(singleSort
                                                                .getSortKey());
                                                HashSet<Long> linkRelSet = (HashSet<Long>) linkedAttrHash
                                                                .get(fmtAttrId);
                                                if (linkRelSet == null) {
                                                        linkRelSet = new HashSet<Long>();
                                                        linkedAttrHash.put(fmtAttrId,
                                                                        linkRelSet);
                                                }
                                                Long sortLinkId = new Long(
                                                                singleSort.getSortLinkId());
                                                linkRelSet.add(sortLinkId);
                                        }
                                }
                        } else if (singleSort.getSortKey().startsWith("F_")) {
                                try {
                                        Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(singleSort
                                                        .getSortKey());
                                        if (!mp.getSnapshotFmtAttrMappingMap()
                                                        .containsKey(fmtAttrId)) {
                                                return null;
                                        }
                                        mainRepoAttrSet.add(fmtAttrId);
                                } catch (Exception e) {
                                        return null;
                                }
                                attrColName = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                + mp.getMasterRepository().getRepositoryId()
                                                + "."
                                                + translateKey(singleSort.getSortKey(),
                                                                profile.getProfileId(),
                                                                bsession);
                        } else if (getItemIdOnly){ // sorting on an item state column needs the item table joined
                            // An unqualified translated key is used here, so the item table has to
                            // be part of the query.
                            joinItemTable = true;
                            attrColName  = translateKey(singleSort.getSortKey(),
                                    profile.getProfileId(),
                                    bsession);
                        }
                } else {
                        // Without a single sort, the columns come from the user's sort
                        // preferences. In id-only mode every preference sort attribute is
                        // considered. Otherwise only those with a positive format attribute id are
                        // considered.
                        if (userPreference != null
                                        && userPreference.getBuserPrefSortAttrs() != null) {
                                Iterator<BuserPrefSortAttr> sortAttrIter = userPreference
                                                .getBuserPrefSortAttrs().iterator();
                                while (sortAttrIter.hasNext()) {
                                        BuserPrefSortAttr sortAttr = sortAttrIter.next();
                                        String attrName = null;
                                        if (getItemIdOnly
                                                        || (sortAttr.getBformatAttr() != null
                                                                        && sortAttr.getBformatAttr()
                                                                                        .getFormatAttrId() != null && sortAttr
                                                                        .getBformatAttr()
                                                                        .getFormatAttrId()
                                                                        .intValue() > 0)) {
                                                // Comma-join rule used throughout: null means no
                                                // column yet, the first column starts from "", and
                                                // every later column is preceded by ",".
                                                if (attrColName == null) {
                                                        attrColName = "";
                                                } else {
                                                        attrColName += ",";
                                                }
                                                if (sortAttr.getBformatAttr() != null  && 
                                                        sortAttr.getBformatAttr().getFormatAttrId().intValue() > 0) {
                                                        attrName = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                                        + mp.getMasterRepository()
                                                                                        .getRepositoryId()
                                                                        + "."
                                                                        + "F_"
                                                                        + sortAttr.getBformatAttr()
                                                                                        .getFormatAttrId();
                                                }else if (getItemIdOnly) {
                                                    // sorting on an item state column needs the item table joined
                                                    joinItemTable = true;
                                                    if (sortAttr.getBformatAttr() != null) {
                                                        attrName = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM
                                                        + "."
                                                        + getItemStateSqlColumn( sortAttr.getBformatAttr().getFormatAttrId().intValue(), null, true);
                                                        if (sortAttr.getBformatAttr().getFormatAttrId() != null &&
                                                            sortAttr.getBformatAttr().getFormatAttrId().intValue() == -106) {
                                                            // state column -106 leaves the item id out of the selection
                                                            includeItemId = false;
                                                        }
                                                    } else { 
                                                        attrName = EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM
                                                        + "."
                                                        + getItemStateSqlColumn( sortAttr.getItemStateColumn().intValue(), null, true);
                                                        if (sortAttr.getItemStateColumn() != null &&  sortAttr.getItemStateColumn().intValue() == -106) {
                                                            // state column -106 leaves the item id out of the selection
                                                            includeItemId = false;
                                                        }
                                                    }
                                                } 
                                        }
                                        // This classification runs for every preference sort
                                        // attribute, whether or not a column was added above.
                                        // Attributes without a format attribute record their item
                                        // state column in mainRepoAttrSet.
                                        if (sortAttr.getBformatAttr() == null) {
                                                mainRepoAttrSet
                                                                .add(sortAttr.getItemStateColumn());
                                        } else if (sortAttr.getBlinkRelationship() != null) {
                                                // Each link is resolved once and then served from
                                                // linkReppoHash.
                                                MasterRepositoryObject linkedRepoObj = null;
                                                if (linkReppoHash.containsKey(sortAttr
                                                                .getBlinkRelationship()
                                                                .getLinkRelationshipId())) {
                                                        linkedRepoObj = linkReppoHash
                                                                        .get(sortAttr
                                                                                        .getBlinkRelationship()
                                                                                        .getLinkRelationshipId());
                                                } else {
                                                        linkedRepoObj = getLinkedRepositoryObj(
                                                                        sortAttr.getBlinkRelationship(),
                                                                        mp, bsession);
                                                        linkReppoHash.put(sortAttr
                                                                        .getBlinkRelationship()
                                                                        .getLinkRelationshipId(),
                                                                        linkedRepoObj);
                                                }
                                                if (linkedRepoObj != null) {
                                                    attrName = "F_"
                                                                + sortAttr.getBformatAttr()
                                                                                .getFormatAttrId(); 
                                                    
                                                        // The column is aliased as repository
                                                        // alias+repoId+"F_"+id. For example, link 5 to
                                                        // repository 42 with attribute 7 yields
                                                        // LINKALIAS5.F_7 as REPOALIAS42F_7.
                                                        attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
                                                                        + sortAttr.getBlinkRelationship()
                                                                                        .getLinkRelationshipId()
                                                                        + "."
                                                                        + attrName
                                                                        + " as "
                                                                        + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                                        + linkedRepoObj
                                                                                        .getMasterRepository()
                                                                                        .getRepositoryId()
                                                                        + "F_"
                                                                        + sortAttr.getBformatAttr()
                                                                                        .getFormatAttrId();
                                                }
                                                // Recording the link here makes the display loop
                                                // skip this attribute when it is requested through
                                                // the same link.
                                                HashSet<BlinkRelationship> linkRelSet = (HashSet<BlinkRelationship>) linkedAttrHash
                                                                .get(sortAttr.getBformatAttr()
                                                                                .getFormatAttrId());
                                                if (linkRelSet == null) {
                                                        linkRelSet = new HashSet<BlinkRelationship>();
                                                        linkedAttrHash.put(sortAttr
                                                                        .getBformatAttr()
                                                                        .getFormatAttrId(),
                                                                        linkRelSet);
                                                }
                                                linkRelSet.add(sortAttr.getBlinkRelationship());
                                        } else {
                                                mainRepoAttrSet.add(sortAttr.getBformatAttr()
                                                                .getFormatAttrId());
                                        }
                                        if (attrName != null) {
                                                attrColName += attrName;
                                        }
                                }
                        }
                }
                // Id-only requests select no display columns at all.
                if (getItemIdOnly) {
                        //Do nothing.  Don't get any display attrs.
                } else if (userPreference != null
                                && userPreference.getBuserPrefDisplayAttrs() != null) {
                        Iterator<BuserPrefDisplayAttr> dispAttrIter = userPreference
                                        .getBuserPrefDisplayAttrs().iterator();
                        boolean addAttr;
                        while (dispAttrIter.hasNext()) {
                                BuserPrefDisplayAttr displayAttr = dispAttrIter.next();
                                addAttr = false;
                                // A linked display attribute is added only when its link resolves
                                // and the same attribute was not already selected through that
                                // link by the sort.
                                if (displayAttr.getBlinkRelationship() != null) {
                                        MasterRepositoryObject linkedRepoObj = null;
                                        if (linkReppoHash.containsKey(displayAttr
                                                        .getBlinkRelationship()
                                                        .getLinkRelationshipId())) {
                                                linkedRepoObj = linkReppoHash.get(displayAttr
                                                                .getBlinkRelationship()
                                                                .getLinkRelationshipId());
                                        } else {
                                                linkedRepoObj = getLinkedRepositoryObj(
                                                                displayAttr
                                                                                .getBlinkRelationship(),
                                                                mp, bsession);
                                                linkReppoHash
                                                                .put(displayAttr.getBlinkRelationship()
                                                                                .getLinkRelationshipId(),
                                                                                linkedRepoObj);
                                        }
                                        if (linkedRepoObj == null) {
                                                addAttr = false;
                                        } else {
                                                if (displayAttr.getBformatAttr() != null) {
                                                        HashSet<?> linkRelSet = linkedAttrHash
                                                                        .get(displayAttr
                                                                                        .getBformatAttr()
                                                                                        .getFormatAttrId());
                                                        if (linkRelSet != null
                                                                        && linkRelSet
                                                                                        .contains(displayAttr
                                                                                                        .getBlinkRelationship())) {
                                                                addAttr = false;
                                                        } else {
                                                                addAttr = true;
                                                        }
                                                } else {
                                                        addAttr = true;
                                                }
                                        }
                                } else {
                                        // Among unlinked item state columns only -802 is selected.
                                        // Every other state column adds nothing to the select
                                        // list.
                                        if (displayAttr.getItemStateColumn() != null) {
                                                if (displayAttr.getItemStateColumn()
                                                                .intValue() == -802) {
                                                        addAttr = true;
                                                } else {
                                                        continue;
                                                }
                                        }
                                        // A main-repository format attribute is selected once,
                                        // even when it also appears as a sort column or as an
                                        // earlier display attribute.
                                        if (displayAttr.getBformatAttr() != null) {
                                                if (mainRepoAttrSet.contains(displayAttr
                                                                .getBformatAttr()
                                                                .getFormatAttrId())) {
                                                        addAttr = false;
                                                } else {
                                                        addAttr = true;
                                                        mainRepoAttrSet.add(displayAttr
                                                                        .getBformatAttr()
                                                                        .getFormatAttrId());
                                                }
                                        }
                                }
                                String attrName = null;
                                if (addAttr) {
                                        if (attrColName == null) {
                                                attrColName = "";
                                        } else {
                                                attrColName += ",";
                                        }
                                        // Item state columns use their state name. Format
                                        // attributes need a positive id, otherwise no name is
                                        // produced.
                                        if (displayAttr.getItemStateColumn() != null) {
                                                attrName = EPIMUtility
                                                                .getItemStateName(displayAttr
                                                                                .getItemStateColumn()
                                                                                .intValue());
                                        } else if (displayAttr.getBformatAttr()
                                                        .getFormatAttrId() != null  && 
                                              displayAttr.getBformatAttr()
                                              .getFormatAttrId().intValue() > 0) {
                                                attrName = "F_"
                                                                + displayAttr.getBformatAttr()
                                                                                .getFormatAttrId();
                                        }
                                }
                                if (attrName != null) {
                                        if (displayAttr.getBlinkRelationship() != null) {
                                                MasterRepositoryObject linkedRepoObj = linkReppoHash
                                                                .get(displayAttr
                                                                                .getBlinkRelationship()
                                                                                .getLinkRelationshipId());
                                                if (linkedRepoObj != null) {
                                                        if (displayAttr.getItemStateColumn() != null
                                                                        && displayAttr
                                                                                        .getItemStateColumn()
                                                                                        .intValue() == -802) {
                                                                // A linked -802 column comes from the code-set
                                                                // sub-query for that link. It gets the same alias
                                                                // shape as the other linked columns so the row
                                                                // reader can find it.
                                                                attrName = EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY
                                                                                + displayAttr
                                                                                                .getBlinkRelationship()
                                                                                                .getLinkRelationshipId()
                                                                                + "."
                                                                                + attrName
                                                                                + " as "
                                                                                + EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
                                                                                + displayAttr
                                                                                                .getBlinkRelationship()
                                                                                                .getLinkRelationshipId()
                                                                                + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                                                + linkedRepoObj
                                                                                                .getMasterRepository()
                                                                                                .getRepositoryId()
                                                                                + attrName;
                                                        } else {
                                                                // The alias is link alias+linkId+repo
                                                                // alias+repoId+"F_"+id, for example
                                                                // LINKALIAS5REPOALIAS42F_7. The row reader builds
                                                                // exactly this label, so the two must stay in step.
                                                                attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
                                                                                + displayAttr
                                                                                                .getBlinkRelationship()
                                                                                                .getLinkRelationshipId()
                                                                                + "."
                                                                                + attrName
                                                                                + " as "
                                                                                + EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
                                                                                + displayAttr
                                                                                                .getBlinkRelationship()
                                                                                                .getLinkRelationshipId()
                                                                                + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                                                + linkedRepoObj
                                                                                                .getMasterRepository()
                                                                                                .getRepositoryId()
                                                                                + attrName;
                                                        }
                                                        linkReppoHash.put(displayAttr
                                                                        .getBlinkRelationship()
                                                                        .getLinkRelationshipId(),
                                                                        linkedRepoObj);
                                                }
                                        } else {
                                                if (displayAttr.getItemStateColumn() != null
                                                                && displayAttr
                                                                                .getItemStateColumn()
                                                                                .intValue() == -802) {
                                                        // A main-repository -802 column is read from the
                                                        // code-set sub-query and aliased back to its plain
                                                        // name, which is the name the reader looks it up by.
                                                        attrName = EPIMConstants.TABLE_ALIAS_CODESET_SUB_QUERY
                                                                        + mp.getMasterRepository()
                                                                                        .getRepositoryId()
                                                                        + "."
                                                                        + attrName
                                                                        + " as " + attrName;
                                                } else {
                                                        attrName = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
                                                                        + mp.getMasterRepository()
                                                                                        .getRepositoryId()
                                                                        + "."
                                                                        + attrName;
                                                }
                                        }
                                }
                                if (attrName != null) {
                                        attrColName += attrName;
                                }
                        }
                } else if (mp != null
                                && mp.getRepositoryFmtAttrMappingList() != null) {
                        Iterator<BrepositoryFmtAttrMapping> iter = mp
                                        .getRepositoryFmtAttrMappingList().iterator();
                        while (iter.hasNext()) {
                                BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                                if (mainRepoAttrSet.contains(fmtAttrMapping
                                                .getBformatAttr().getFormatAttrId())) {
                                        continue;
                                }
                                mainRepoAttrSet.add(fmtAttrMapping.getBformatAttr()
                                                .getFormatAttrId());
                                if (attrColName == null) {
                                        attrColName = "";
                                } else {
                                        attrColName += ",";
                                }
                                attrColName = attrColName + "F_"
                                                + fmtAttrMapping.getBformatAttr().getFormatAttrId();
                        }
                }
                String fromClause = "";
                Set<Long> fromIdSet = new HashSet<Long>();
                
                if (linkReppoHash != null && linkReppoHash.size() != 0) {
                        Iterator<Long> iter = linkReppoHash.keySet().iterator();
                        while (iter.hasNext()) {
                                Long linkId = (Long) iter.next();
                                MasterRepositoryObject linkedRepoObj = (MasterRepositoryObject) linkReppoHash
                                                .get(linkId);
                                if (linkedRepoObj == null) {
                                        continue;
                                }
                                BlinkRelationship linkRelationship = repoLinkFacade
                                                .getLinkRelationship(linkId, true, bsession);
                                isParentRepoInLink(linkRelationship, mp);
                                Long linkedRepoId = linkedRepoObj.getMasterRepository()
                                                .getRepositoryId();
                                if (!fromIdSet.contains(linkedRepoId)) {
                                        fromClause += ","
                                                        + "B_SNAPSHOT_"
                                                        + linkedRepoId + " "
                                                        + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY;
                                        fromIdSet.add(repoId);
                                }
                        }
                }
                
                // An entry of 0 in dispOwnerLinkIdSet asks for the main repository's owner value.
                // It takes effect only when the repository defines an owner format attribute.
                boolean getOwnerMain = dispOwnerLinkIdSet != null
                                && dispOwnerLinkIdSet.contains(Long.valueOf(0L))
                                && mp.getOwnerFmtAttr() != null;
                
                String query = "";
                
                
                if (isSQLServer || DataAccessHelper.isPostgreSQL ) {

                        // This outer SELECT is closed later by ") dist_f" together with the ORDER
                        // BY.
                        query = "SELECT * FROM ( ";

                        boolean distinctInd = true;

                        // On PostgreSQL, DISTINCT is dropped in two cases: when there are no inner
                        // and no outer where lists, or when there is exactly one inner list with
                        // at most one entry and no outer list. For example, [["A"]] drops it and
                        // [["A","B"]] keeps it. On SQL Server it is always kept.
                        if (DataAccessHelper.isPostgreSQL) {
                                if (innerJoinWhereClauseList == null
                                                || innerJoinWhereClauseList.size() == 0) {
                                        if (outerJoinWhereClauseList == null
                                                        || outerJoinWhereClauseList.size() == 0) {
                                                distinctInd = false; 
                                        }
                                } 
                                else {
                                        if (innerJoinWhereClauseList.size() == 1
                                                        && (outerJoinWhereClauseList == null || outerJoinWhereClauseList
                                                                        .size() == 0)) {
                                                List<String> innerWhereList = innerJoinWhereClauseList.get(0);
                                                if (innerWhereList.size() <= 1) {
                                                        distinctInd = false; 
                                                }
                                        }
                                }
                        }

                        query += getQueryStrFromWhereClause(getItemIdOnly, attrColName, null, snapShotTableName, repoId, distinctInd, includeItemId);

                        boolean prefixCol = false;

                        // Column prefixing is requested whenever any inner where list is supplied.
                        if (innerJoinWhereClauseList != null
                                        && innerJoinWhereClauseList.size() != 0) {
                                prefixCol = true;
                        }

                        // startRow and endRow are passed only to the CTE. The row loop below does
                        // not count rows against them.
                        String cteStr = composeRowNumCTE(mp, linkedRepositoryObj,
                                        isSnapshotFetch, singleSort, userPreference,
                                        endRow, startRow, innerJoinWhereClauseList, orInd,
                                        prefixCol, distinctInd, joinItemTable, bsession);

                        // rId is the master repository id, not repoId. The m/s table aliases and
                        // the REPOSITORY_ID filter use rId.
                        long rId = mp.getMasterRepository().getMasterRepositoryId();
                        
                        // For id-only fetches without the item table, the selection from
                        // getQueryStrFromWhereClause is replaced. The query reads item_Id plus the
                        // chosen columns straight from the snapshot table. For rId 12 this reads
                        // "select m12.item_Id , <cols> from <snapshot> m12 INNER JOIN
                        // mainTableItems x ...".
                        if (!joinItemTable) {
                            // construct filter sql template
                            query = cteStr
                                    + "SELECT * FROM (select m" + rId + ".item_Id ";
                            if (attrColName != null && attrColName.length() != 0) {
                                query += ", " + attrColName + " ";
                            }
                            query += " from " + snapShotTableName + " m" + rId + " INNER JOIN " + MAIN_TABLE_ITEMS_STR + " x ON x.ITEM_ID = m" + rId + ".item_id ";
                            
                        } else {
                            // The joined form appends to the earlier selection and refers to alias
                            // t, which that selection text has to define.
                            query = cteStr + query + " inner join (select s"
                              + rId 
                              + ".* from " + snapShotTableName + " s" + rId 
                              + " INNER JOIN " + MAIN_TABLE_ITEMS_STR + " x ON x.ITEM_ID = s" + rId + ".item_id)m" + rId + " on t.ITEM_ID=m" + rId + ".ITEM_ID ";
                        }
                        
                        // Because this starts with "and", it extends the ON condition of the join
                        // above rather than opening a WHERE clause.
                        if (!DataAccessHelper.isPostgreSQL && !getItemIdOnly) {
                                // restrict the results to this repository
                                query += " and t.REPOSITORY_ID"
                                                + "=" + rId;                         
                        }
                        // The entries of each outer list are joined with single spaces and
                        // appended as they are, so each list must carry its own leading keyword.
                        // For example, [" and A","=1"] appends " and A =1".
                        if (outerJoinWhereClauseList != null
                                        && outerJoinWhereClauseList.size() > 0) {
                                Iterator<List<String>> iter = outerJoinWhereClauseList
                                                .iterator();
                                while (iter.hasNext()) {
                                        List<String> whereStr = (List<String>) iter.next();
                                        String whereClause = null;
                                        for (String str : whereStr) {
                                                if (whereClause == null) {
                                                        whereClause = str;
                                                } else {
                                                        whereClause += " " + str;
                                                }
                                        }
                                        query += whereClause;
                                }
                        }
                        if (sortClause != null && sortClause.length() > 0) {
                                query += ") dist_f " + sortClause;
                        } else {
                                // With no sort clause, rows are ordered by ITEM_ID.
                                query += ") dist_f ORDER BY ITEM_ID";
                        }
                        getLogger().log(Level.FINE, "query: " + query);
                        
                        // In this mode no statement is prepared and no rows are read. The result
                        // carries the query text, no items, and a total of 0.
                        if (returnQueryStringOnly) {
                            // return query statement
                            result.setQueryString(query);
                        } else {
						
                            pst = conn.prepareStatement(query);

                            query.indexOf("INNER JOIN " + MAIN_TABLE_ITEMS_STR);
                        }

                }
                // fmtSet holds BuserPrefDisplayAttr objects when display preferences exist, or
                // BformatAttr objects otherwise. The reader below accepts both.
                HashSet<Object> fmtSet = new HashSet<Object>();
                HashMap<Long, ArrayList<Long>> linkedItemStateMap = new HashMap<Long, ArrayList<Long>>();
                
                // fmtSet holds the attributes whose values are read from the result set
                if (userPreference != null
                                && userPreference.getBuserPrefDisplayAttrs() != null && userPreference.getBuserPrefDisplayAttrs().size()>0) {
                        Iterator<BuserPrefDisplayAttr> dispAttrIter = userPreference
                                        .getBuserPrefDisplayAttrs().iterator();
                        while (dispAttrIter.hasNext()) {
                                BuserPrefDisplayAttr displayAttr = dispAttrIter.next();
                                if (displayAttr.getBformatAttr() != null
                                                && displayAttr.getBformatAttr()
                                                                .getFormatAttrId() != null && displayAttr.getBformatAttr()
                                                .getFormatAttrId().intValue() > 0) {
                                        fmtSet.add(displayAttr);
                                } else if (displayAttr.getBlinkRelationship() != null && displayAttr.getItemStateColumn() != null) {
                                        ArrayList<Long> stateList = (ArrayList<Long>) linkedItemStateMap
                                                        .get(displayAttr.getBlinkRelationship()
                                                                        .getLinkRelationshipId());
                                        if (stateList == null) {
                                                stateList = new ArrayList<Long>();
                                                linkedItemStateMap
                                                                .put(displayAttr
                                                                                .getBlinkRelationship()
                                                                                .getLinkRelationshipId(),
                                                                                stateList);
                                        }
                                        stateList.add(displayAttr.getItemStateColumn());
                                }
                        }
                } else {// show all format attributes if user preference isnt set
                        if (mp != null && mp.getRepositoryFmtAttrMappingList() != null) {
                                Iterator<BrepositoryFmtAttrMapping> iter = mp
                                                .getRepositoryFmtAttrMappingList().iterator();
                                while (iter.hasNext()) {
                                        BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                                        fmtSet.add(fmtAttrMapping.getBformatAttr());
                                }
                        }
                }
				
                // Rows are read only when a statement was prepared above.
                if (!returnQueryStringOnly && pst != null ) {
                	rs = pst.executeQuery();
                	
                	while (rs.next())  {
                		// Every result row has to expose ITEM_ID. Id-only mode collects just these
                		// ids as Long values.
                		itemId = new Long(rs.getLong("ITEM_ID"));
						
						if(getItemIdOnly){
							customItemList.add(itemId);
							++itemCount;
						} else {
							BmasterRepositoryItem bmri = new BmasterRepositoryItem();
							bmri.setItemId(itemId);
							bmri.setRepositoryId(new Long(rs.getLong("REPOSITORY_ID")));
							
							// The error indicators fall back to 2, while the other state fields
							// fall back to null.
							bmri.setHasErrorInd(getLongFromResultSet(rs,"HAS_ERROR_IND", new Long(2)));
							bmri.setOverallErrorInd(getLongFromResultSet(rs,"OVERALL_ERROR_IND", new Long(2)));
							bmri.setHasErrorInd1(getLongFromResultSet(rs,"HAS_ERROR_IND_1", new Long(2)));
							bmri.setHasErrorInd2(getLongFromResultSet(rs,"HAS_ERROR_IND_2", new Long(2)));
							bmri.setHasErrorInd3(getLongFromResultSet(rs,"HAS_ERROR_IND_3", new Long(2)));
							bmri.setHasErrorInd4(getLongFromResultSet(rs,"HAS_ERROR_IND_4", new Long(2)));
							bmri.setHasErrorInd5(getLongFromResultSet(rs,"HAS_ERROR_IND_5", new Long(2)));
							bmri.setValidationLevelInd(getLongFromResultSet(rs,"VALIDATION_LEVEL_IND", null));
							bmri.setIsDuplicate(getLongFromResultSet(rs, "IS_DUPLICATE", null));
							bmri.setRecordState(getLongFromResultSet(rs,"RECORD_STATE", null));
							bmri.setProductionState(getLongFromResultSet(rs,"PRODUCTION_STATE", null));
							bmri.setWorkflowState(getLongFromResultSet(rs,"WORKFLOW_STATE", null));
							bmri.setMessageId(getStringFromResultSet(rs,"MESSAGE_ID", null));
							bmri.setTransactionId(getStringFromResultSet(rs,"TRANSACTION_ID",null));
							bmri.setStagingItemId(getLongFromResultSet(rs,"STAGING_ITEM_ID", null));
							bmri.setModifyAction(getStringFromResultSet(rs,"MODIFY_ACTION", null));
							bmri.setStateUpdateMsg(getStringFromResultSet(rs,"STATE_UPDATE_MSG", null));
							bmri.setStateUpdateTime(rs.getTimestamp("STATE_UPDATE_TIME"));
							bmri.setCreatedBy(getLongFromResultSet(rs,"CREATED_BY", null));
							bmri.setCreationDatetime(rs.getTimestamp("CREATION_DATETIME"));
							bmri.setLastUpdateBy(getLongFromResultSet(rs,"LAST_UPDATE_BY", null));
							bmri.setLastUpdateDatetime(rs.getTimestamp("LAST_UPDATE_DATETIME"));
							bmri.setSecurityContextValue(getLongFromResultSet(rs,"SECURITY_CONTEXT_VALUE", null));
							bmri.setAttrLastUpdateBy(getLongFromResultSet(rs, "ATTR_LAST_UPDATE_BY", null));
							bmri.setAttrLastUpdateDatetime(rs.getTimestamp("ATTR_LAST_UPDATE_DATETIME"));
							
							CustomRepositoryItem customItem = new CustomRepositoryItem(bmri);
							customItem.setIsMasterRepItem(true);
							
							baseCatalog.setStatusStrings(customItem, bsession);
							
							HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
							// A failure while filling one item is logged and recorded in
							// itemErrorList together with its id. The item is still added to the
							// list with whatever was set before the failure.
							try {
			
								String textValue = null;
								// add linked state columns if any
								Iterator<?> iter = linkedItemStateMap.keySet().iterator();
								while (iter.hasNext()) {
									Long linkId = (Long) iter.next();
									ArrayList<?> stateColList = (ArrayList<?>) linkedItemStateMap.get(linkId);
									if (stateColList == null) {
										continue;
									}
									MasterRepositoryObject linkedRepoObj = (MasterRepositoryObject) linkReppoHash
											.get(linkId);
									Iterator<?> stateIter = stateColList.iterator();
									while (stateIter.hasNext()) {
										Long stateCol = (Long) stateIter.next();
										CustomFormatAttrValue formatAttrValue = getCustomFormatAttrValueForStateColumn(
												stateCol,
												EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY,
												linkedRepoObj
														.getMasterRepository()
														.getRepositoryId(),
												EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY,
												linkId, rs);
										// The key is repo alias+repoId+"F_"+state column. For
										// repository 42 and column -802 it is REPOALIAS42F_-802.
										String key = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
												+ linkedRepoObj
														.getMasterRepository()
														.getRepositoryId()
												+ "F_" + stateCol.intValue();
										itemMap.put(key, formatAttrValue);
									}
								}
								if (getOwnerMain) {
									 CustomFormatAttrValue formatAttrValue =
									 getCustomFormatAttrValueForStateColumn(
									 Long.valueOf(-802L),
									 "",
									 null,
									 "",
									 null,
									 rs);
									 // The owner value is stored under the name carried by the
									 // value itself.
									 itemMap.put(formatAttrValue.getName(),
									 formatAttrValue);
								}
								iter = fmtSet.iterator();
								while (iter.hasNext()) {
									Object obj = iter.next();
									BformatAttr formatAttr = null;
									BlinkRelationship linkRelationship = null;
									if (obj instanceof BformatAttr) {
										formatAttr = (BformatAttr) obj;
									} else if (obj instanceof BuserPrefDisplayAttr) {
										BuserPrefDisplayAttr displayAttr = (BuserPrefDisplayAttr) obj;
										formatAttr = displayAttr.getBformatAttr();
										linkRelationship = displayAttr.getBlinkRelationship();
									}
									// Attributes whose link did not resolve are skipped, matching
									// the select list, which never included them.
									if (linkRelationship != null
											&& linkReppoHash
													.get(linkRelationship
													.getLinkRelationshipId()) == null) {
										continue;
									}
	
									Long formatAttrId = formatAttr.getFormatAttrId();
									// When a security map is given, an unlinked attribute without
									// an entry is not read. Linked attributes bypass this check,
									// and a null map reads everything.
									if (attrSecurityMap != null
											&& !attrSecurityMap.containsKey(formatAttrId)
											&& linkRelationship == null) {
										continue;
									}
									// attrName is both the result-set column label and the itemMap
									// key. currentAttrName is the name stored in the value.
									String attrName = "F_" + formatAttrId;
									String currentAttrName="F_" + formatAttrId;
									if (linkRelationship != null) {
										MasterRepositoryObject linkedRepoObj = (MasterRepositoryObject) linkReppoHash
												.get(linkRelationship.getLinkRelationshipId());
										attrName = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
												+ linkRelationship.getLinkRelationshipId()
												+ EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
												+ linkedRepoObj
												.getMasterRepository()
												.getRepositoryId() + attrName;
										if(!fromRestApi){
											currentAttrName=attrName;
										}else{
											// REST callers get the shorter name without the
											// repository part, for example LINKALIAS5F_7 instead
											// of LINKALIAS5REPOALIAS42F_7. The itemMap key stays
											// the same either way.
											currentAttrName=EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
											+ linkRelationship.getLinkRelationshipId() + "F_" + formatAttrId;
										}
	
									}
									String dataType = formatAttr.getDataType();
									if (formatAttr.getRepeatableInd() != null
											&& formatAttr.getRepeatableInd()
													.intValue() == 1) {
										dataType = "VARCHAR"; // repeatable values are read as text
									}
									// An exact "DATE" is formatted as a date. Any other type
									// containing "TIME", such as DATETIME or TIMESTAMP, is
									// formatted with the date-time formatter. A null date or time
									// stays null.
									if (dataType.equalsIgnoreCase("DATE")) {
										Timestamp timeStampVal = rs.getTimestamp(attrName);
										if (timeStampVal != null) {
											textValue = formatDate.format(timeStampVal);
										} else {
											textValue = null;
										}
									} else if (dataType.toUpperCase().indexOf("TIME") >= 0) {
										Timestamp timeStampVal = rs.getTimestamp(attrName);
										if (timeStampVal != null) {
											textValue = formatDateTime.format(timeStampVal);
										} else {
											textValue = null;
										}
									} else if (dataType.equalsIgnoreCase("DECIMAL")
											|| dataType.equalsIgnoreCase("numeric")
											|| dataType.equalsIgnoreCase("CURRENCY")) {
										// use rs.wasNull() to tell if the value is null in DB or not
										double doubleVal = rs.getDouble(attrName);
										if (!rs.wasNull()) {
											// String.valueOf can produce exponent form, for
											// example 1.0E-5 for 0.00001, before
											// formatDecimalValue sees the text.
											textValue = String.valueOf(doubleVal);
											//if doubleVal value contains more than (case1.999999998,case2.0000000000000000002) precision, need format return value
											textValue = repoItemFacade.formatDecimalValue(attrName,textValue);
										} else {
											// A numeric NULL becomes an empty string, unlike a
											// date NULL, which stays null.
											textValue = "";
										}
									} else if (dataType.equalsIgnoreCase("INTEGER")
											|| dataType.equalsIgnoreCase("SMALLINT")
											|| dataType.equalsIgnoreCase("BOOLEAN")) {
										// use rs.wasNull() to tell if the value is null in DB or not
										int intVal = rs.getInt(attrName);
										if (!rs.wasNull()) {
											textValue = String.valueOf(intVal);
										} else {
											textValue = "";
										}
									} else if (dataType.equalsIgnoreCase("BIGINT")) {
										// use rs.wasNull() to tell if the value is null in DB or not
										long longVal = rs.getLong(attrName);
										if (!rs.wasNull()) {
											textValue = String.valueOf(longVal);
										} else {
											textValue = "";
										}
									} else {
										// All other types are read as text, and a database NULL
										// stays null.
										textValue = rs.getString(attrName);
									}
	
									String value = textValue;
									CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(currentAttrName,
											value);
									formatAttrValue.setLinkRelationship(linkRelationship);
	
									// Column editability comes from the security map only for
									// writable requests. Attributes without an entry keep the
									// value's default.
									if (attrSecurityMap != null && !readonly) {
										AttrSecurityObject aso = attrSecurityMap.get(formatAttrId);
										if (aso != null) {
											formatAttrValue.setIsEditable(aso.getCanWrite());
										}
									}
									itemMap.put(attrName, formatAttrValue);
								}
								customItem.setItemMap(itemMap);
								customItem.setSummaryFieldsMap(itemMap, bsession);
								// Read-only requests clear every edit, state and delete flag.
								// Otherwise the per-item state is set first, and the repository
								// permissions after it can only clear flags, never set them.
								if (readonly) {
									customItem.setIsEditable(false);
									customItem.setStateEditable(false);
									customItem.setStateTransitionEditable(false);
									customItem.setDeletable(false);
									customItem.setDelistable(false);
								} else {
									getLogger().log(Level.FINEST, "Call  setItemEditableState  ");
									baseCatalog.setItemEditableState(customItem, mp
											.getMasterRepository(), fmtAttrManager
											.getFormatAttrIdMap(profile.getProfileId(), (Long)null));
									if (!mp.getMasterRepository().canEdit()) {
										customItem.setIsEditable(false);
										customItem.setStateEditable(false);
										customItem.setStateTransitionEditable(false);
									}
									if (!mp.getMasterRepository().canDeleteItems()) {
										customItem.setDeletable(false);
										customItem.setDelistable(false);
									}
								}
								// The overall state is computed after the editability flags are
								// final.
								customItem.setOverallState(baseCatalog.determineOverallState(customItem, null));
								customItem.setProfileId(profile.getProfileId());
							} catch (Exception e) {
								String errorMessage = envMgr.getMessageByLocale("repository.data.facade.error.getItemListFromSnapShotTable.getItemError1", bsession) + itemId;
								itemErrorList.add(errorMessage);
								getLogger().log(Level.INFO, errorMessage);
								getLogger().log(Level.INFO,
										envMgr.getMessageByLocale("repository.data.facade.error.getItemListFromSnapShotTable.getItemError2", bsession) + e.getMessage());
							}
							customItemList.add(customItem);
							++itemCount;
						}
	                }
                }
        } catch (Exception ex) {
                // Exceptions are rethrown unchanged. The finally block still closes the result
                // set, the statement and a locally opened connection.
                throw ex;
        } finally {
                if (rs != null) {
                        rs.close();
                }
                if (pst != null) {
                        pst.close();
                }
                // Errors while closing the connection are swallowed so they do not replace the
                // outcome of the query.
                try {
					if (customConnection != null)
						customConnection.closeIfLocal();
				} catch (Exception ignore) {
				}
        }
        result.setItems(customItemList);
        result.setErrorItems(itemErrorList);
        // The total is the number of rows read in this call, not the number of matching items; for
        // example, 25 rows read gives 25L.
        result.setTotalRows(Long.valueOf(String.valueOf(itemCount)));
        return result;
    }
    
}
