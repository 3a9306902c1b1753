package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKey;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for repository lookups. Each method opens its own Hibernate session or JDBC connection
 * and releases it in finally through closeIfLocal.
 */
public class RepositoryFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * Returns null when repo is null or when none of its format attributes has a positive
     * business-key sequence number. Otherwise it returns a key built from every such attribute.
     */
    public CustomBusinessKey getCustomBusinessKey(BmasterRepository repo, Bsession bsession)
            throws Exception {
        CustomBusinessKey retValue = null;
        if (repo == null)
            return null;

        CustomBusinessKey cbk = new CustomBusinessKey(repo.getName());

        List<BrepositoryFmtAttrMapping> fmtAttrMappingList = getRepositoryFormatAttrMappingList(repo
                .getMasterRepositoryId(), bsession);
        Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
        while (iter.hasNext()) {
            BrepositoryFmtAttrMapping rfam = iter.next();
            BformatAttr fa = rfam.getBformatAttr();
            // A null, zero or negative sequence number means the attribute is not part of the
            // business key.
            if ((fa.getBusKeySeqNum() != null) && (fa.getBusKeySeqNum().intValue() > 0)) {
                // retValue is set only once an attribute qualifies, so a repository with no key
                // attributes yields null rather than an empty key.
                retValue = cbk;
                Long thisAttrSeq = fa.getBusKeySeqNum();
                Long thisAttrHnd = fa.getBusKeyDupsInd();

                // Attributes in a key group are combined under the group name. Attributes without
                // a group each count as their own key.
                if (fa.getBbusKeyGroup() != null) {
                    cbk.addToCombinedKeysMap(fa.getBbusKeyGroup().getName(), fa, thisAttrSeq,
                            thisAttrHnd);
                }
                else {
                    cbk.addToIndependentKeysMap(fa, thisAttrSeq, thisAttrHnd);
                }
            }
        }
        return retValue;
    }

    /**
     * A null code returns null, not an empty list. Query failures are rethrown as CatalogException
     * with the code as the message argument.
     */
    public List<BmasterRepository> getRepositoryListByProfileType(String profileTypeCode, Bsession bsession)
            throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        if (profileTypeCode == null) {
            return null;
        }

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");
        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bprofile.formatTypeCode", "=",
                    profileTypeCode);
            searchList.add(searchCriteria);

            // Create a new ConcreteClass Instance
            repositoryList = DataAccessHelper.executeQuery(bsession, session,
                    new BmasterRepository(), searchList, null);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[] { profileTypeCode };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.getRepositoryListByProfileType", vargs, e, bsession);
        }
        finally {
            // An exception thrown from this finally block replaces any exception already leaving
            // the try or catch block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { profileTypeCode };

                throw new CatalogException("repository.facade",
                        "repository.facade.error.getRepositoryListByProfileType", vargs, e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryList;
    }

    /**
     * A null, zero or negative id returns null without querying.
     */
    public List<BmasterRepository> getRepositoryListByProfileId(Long profileId, Bsession bsession)
            throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        if ((profileId == null) || (profileId <= 0L)) {
            return null;
        }

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");
        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
            searchList.add(searchCriteria);

            // Create a new ConcreteClass Instance
            repositoryList = DataAccessHelper.executeQuery(bsession, session,
                    new BmasterRepository(), searchList, null);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.getRepositoryListByProfileId", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { profileId };
                throw new CatalogException("repository.facade",
                        "repository.facade.error.getRepositoryListByProfileId", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryList;
    }

    /**
     * Plain JDBC fetches only the ids of repositories whose profile format type is
     * CODE_SET_METADATA. Each repository is then loaded through getMasterRepositoryLite.
     */
    public List<BmasterRepository> getRepositoryListByAvailableCodeSetMetaDataType(Bsession bsession)
            throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");
            String sql = "select mr.master_repository_id from b_master_Repository mr, B_PROFILE p "
                    + "where mr.profile_id = p.profile_id and p.FORMAT_TYPE_CODE='CODE_SET_METADATA'";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            while (rs.next()) {
                int repoId = rs.getInt(1);

                Long repositoryId = new Long(repoId);
                try {
                    BmasterRepository mr = getMasterRepositoryLite(repositoryId, bsession);
                    repositoryList.add(mr);
                }
                catch (Exception ee) {
                    getLogger().severe("EXCEPTION: " + ee.getMessage());
                }
            }
            // Closing here and again in finally is harmless, because JDBC treats closing an
            // already closed ResultSet or statement as a no-op.
            rs.close();
            st.close();
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // Errors are reported under the getRepositoryListByProfileType message key with an
            // empty argument.
            Object[] vargs = new Object[] { "" };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.getRepositoryListByProfileType", vargs, e, bsession);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                }
                catch (Exception e) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryList;
    }

    /**
     * Builds one page of repository groups in three steps: count the visible rows, select the ids
     * for the requested row range, then load the objects. Both SQL statements use the same
     * permission clause, so the page numbers and row numbers describe the same set of rows.
     */
    public PagedArrayList<BrepositoryGroup> getPagedRepositoryGroupList(Long currentPage,
            Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession)
            throws Exception {
        PagedArrayList<BrepositoryGroup> listObject = new PagedArrayList<BrepositoryGroup>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");

            long count = 0L;

            // STEP 1: LOAD THE NUM OF PAGES USING COUNT query
            String countQuery = "SELECT COUNT(*) AS cnt FROM B_REPOSITORY_GROUP obj";
            String permissionClause = DataAccessHelper.getSQLPermissionClause(
                    new BrepositoryGroup(), "obj", "REPOSITORY_GROUP_ID", true, bsession);

            if ((permissionClause != null) && (permissionClause.length() > 0)) {
                countQuery = countQuery + " WHERE " + permissionClause;
            }
            getLogger().log(Level.INFO, "countQuery=" + countQuery);

            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);

            // get count
            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    // COUNT(*) returns one row, and a null count is treated as 0.
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0L;
                    }
                }
                rs.close();
            }
            st.close();
            conn.commit();

            // A null currentPage means page 1 and a null rowsPerPage means 0. The start and end
            // rows bound in step 2 are derived from these values.
            listObject.setPages(count, currentPage == null ? 1L : currentPage.longValue(),
                    rowsPerPage == null ? 0L : rowsPerPage.longValue());

            // With a count of 0 no id query runs, and the returned list is empty apart from its
            // page settings.
            if (count > 0L) {
                // STEP 2: PREPARE THE ID QUERY
                String query = "with PagedResult as ( SELECT obj.REPOSITORY_GROUP_ID, row_number() over (order by ";

                // only a plain column name is put into the SQL; anything else sorts by name
                if ((sortBy != null) && (sortBy.trim().length() > 0) && sortBy.trim().matches("\\w+")) {
                    // In the fallback branch sortAsc is ignored and the order is always NAME
                    // ascending.
                    query = query + "obj." + sortBy;
                    if (sortAsc) {
                        query = query + " ASC";
                    }
                    else {
                        query = query + " DESC";
                    }
                }
                else {
                    query = query + "obj.NAME ASC";
                }

                // The permission clause sits inside the CTE, so row_number counts only permitted
                // rows, as the count query does.
                query = query + " ) as RowNumber FROM B_REPOSITORY_GROUP obj";

                if ((permissionClause != null) && (permissionClause.length() > 0)) {
                    query = query + " WHERE " + permissionClause;
                }

                query = query + ") select * from PagedResult where ";
                // BETWEEN includes both ends, and row_number starts at 1.
                query = query + "RowNumber between ? and ? ";

                getLogger().log(Level.INFO, "query=" + query);

                parameterIndex = 1;

                st = conn.prepareStatement(query);
                st.setLong(parameterIndex++, listObject.getStartRow());
                st.setLong(parameterIndex++, listObject.getEndRow());

                // get the row from the resultset
                ArrayList<Long> idList = null;
                rs = st.executeQuery();
                if (rs != null) {
                    idList = new ArrayList<Long>();
                    while (rs.next()) {
                        long longVal = rs.getLong(1);
                        // Null ids are skipped rather than added as 0.
                        if (!rs.wasNull()) {
                            idList.add(new Long(longVal));
                        }
                    }
                    rs.close();
                }
                st.close();
                conn.commit();

                // STEP 3: LOAD THE ACTUAL RepositoryGroup objects
                if ((idList != null) && (idList.size() > 0)) {
                    HashMap<Long, BrepositoryGroup> objMap = getRepositoryGroupListLite(bsession,
                            idList);
                    for (Long id : idList) {
                        BrepositoryGroup obj = objMap.get(id);
                        if (obj != null) {
                            // Login names are looked up only when not already set and the user id
                            // is known. The lookup runs on this method's connection.
                            if ((obj.getCreatedByLogin() == null) && (obj.getCreatedBy() != null)) {
                                obj
                                        .setCreatedByLogin(AdminFacade.getInstance().getUserLogin(
                                                obj.getCreatedBy(), conn));
                            }
                            if ((obj.getLastUpdateByLogin() == null)
                                    && (obj.getLastUpdateBy() != null)) {
                                obj.setLastUpdateByLogin(AdminFacade.getInstance().
                                        getUserLogin(obj.getLastUpdateBy(), conn));
                            }
                            listObject.add(objMap.get(id));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("repository.facade",
                    "repositoryGroup.facade.error.getRepositoryGroup", vargs, e, bsession);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                }
                catch (Exception e) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return listObject;
    }

    /**
     * Returns a map from group id to group. Query failures are only logged, which leaves the map
     * empty. Only a failure to close the session is thrown.
     */
    public HashMap<Long, BrepositoryGroup> getRepositoryGroupListLite(Bsession bsession,
            ArrayList<Long> listOfIds)
            throws CatalogException {
        HashMap<Long, BrepositoryGroup> returnMap = new HashMap<Long, BrepositoryGroup>();
        List<BrepositoryGroup> objList = new ArrayList<BrepositoryGroup>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            // Get a new hibernate session.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Create search criteria list.
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // The operator string " IN " is passed with its surrounding spaces.
            SearchCriteria mySearchCriteria = new SearchCriteria("repositoryGroupId", " IN ",
                    listOfIds);
            searchCriteria.add(mySearchCriteria);

            // Create sort criteria list.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Create a new ConcreteClass Instance
            objList = DataAccessHelper.executeQuery(bsession, session,
                    new BrepositoryGroup(), searchCriteria, sortCriteria);
            // If two rows share an id, the later one replaces the earlier in the map.
            if ((objList != null) && (objList.size() > 0)) {
                for (BrepositoryGroup obj : objList) {
                    returnMap.put(obj.getRepositoryGroupId(), obj);
                }
            }

        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("repository.facade",
                        "repositoryGroup.facade.error.getRepositoryGroup", vargs, e, bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnMap;
    }

    public ArrayList<BrepositoryFmtAttrMapping> getNonSnapshotFmtAttrMappingList(MasterDetailObject mdo)
            throws Exception {
        ArrayList<BrepositoryFmtAttrMapping> kvAttrList = new ArrayList<BrepositoryFmtAttrMapping>();

        getLogger().log(Level.FINE, "exit: ");
        return kvAttrList;
    }

    /**
     * Loads a map of repository name to repository id from B_MASTER_REPOSITORY and
     * puts it into the data cache.
     *
     * @return the map of repository names to ids
     */
    public synchronized HashMap<String, Long> loadRepoNameRepoIdMap()
    {

        CustomDbConnection customConnection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<String, Long> repoNameRepoIdMap = new HashMap<String, Long>();
        getLogger().log(Level.FINE, "Enter");
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String sql = "SELECT name, master_repository_id from B_MASTER_REPOSITORY";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String repoName = rs.getString(1);
                long repoId = rs.getLong(2);
                // When names repeat, the last row read wins.
                repoNameRepoIdMap.put(repoName, new Long(repoId));
            }
            // The cache is updated only after every row has been read. If reading fails part way,
            // the cache keeps its old map while the partial map is still returned.
            DataCacheManager.putRepoNameRepoIdMap(repoNameRepoIdMap);
        }
        catch (Exception e) {
            // Errors are logged and not rethrown, so callers get whatever was read before the
            // failure.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repoNameRepoIdMap;
    }

    /**
     * Joins the names into one comma-separated entry under the "Administrator" key and delegates
     * to the map form. A null list returns true without doing anything. Names containing a comma
     * are split into separate names later.
     */
    public synchronized boolean loadRepoListToCache(ArrayList<String> repoCacheList) {
        if (repoCacheList != null) {
            HashMap<String, String> repoCacheMap = new HashMap<String, String>();
            String repoList = "";
            Iterator<String> iter = repoCacheList.iterator();
            int i = 0;
            while (iter.hasNext()) {
                String aRepo = iter.next();
                if (i > 0) {
                    repoList = repoList + ",";
                }
                repoList = repoList + aRepo;
                i++;
            }
            repoCacheMap.put("Administrator", repoList);
            return loadRepoListToCache(repoCacheMap);
        }
        return true;
    }

    /**
     * Always returns true, because every exception inside is swallowed. Map keys are group names
     * and values are comma-separated repository names.
     */
    public synchronized boolean loadRepoListToCache(HashMap<String, String> repoCacheList) {
        Bsession bSession = null;
        if (repoCacheList == null) {
            return true;
        }
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            AdminFacade adminFacade = AdminFacade.getNewInstance();

            // Get a new hibernate session.
            chSession = new CustomHibernateSession(factory);
            // The session is opened before the lookups and closed only after them, even though its
            // value is not used here.
            chSession.getSession();
            // bSession is always null at this point, so a system login always happens.
            if (bSession == null) {
                bSession = EPIMUtility.loginAsSystem();
            }

            Iterator<String> iter = repoCacheList.keySet().iterator();

            while (iter.hasNext()) {
                String groupName = iter.next();

                // The group name is matched ignoring case, and these repositories are looked up
                // with the system session.
                if (groupName.equalsIgnoreCase("Administrator")) {
                    String repoNameList = repoCacheList.get(groupName);
                    // StringTokenizer skips empty tokens, so doubled or trailing commas add
                    // nothing. Tokens are not trimmed.
                    StringTokenizer st = new StringTokenizer(repoNameList, ",");
                    while (st.hasMoreTokens()) {
                        String repoName = st.nextToken();
                        MasterRepositoryObject masterRepositoryObj = null;
                        masterRepositoryObj = getNewInstance().getMasterRepositoryObjectByName(
                                repoName, bSession);
                        getLogger().log(Level.FINE,
                                "loadRepoListToCache: " + repoName);
                        // The lookup result is only logged. This method keeps nothing from it.
                        if ((masterRepositoryObj != null)
                                && (masterRepositoryObj.getMasterRepository() != null)) {
                            getLogger().log(
                                    Level.FINEST,
                                    "loadRepoListToCache: " + masterRepositoryObj
                                            .getMasterRepository().getName());
                        }
                    }

                }
                else {
                    String repoNameList = repoCacheList.get(groupName);
                    // A list whose trimmed length is 0 or 1 is skipped.
                    if ((repoNameList != null) && (repoNameList.trim().length() > 1)) {
                        // we need to get a user from this user group so that we can do admin level stuff
                        Buser aUser = adminFacade.getAUserWithSingleGroupMembership(groupName,
                                bSession);
                        // Groups with no user of single-group membership are skipped silently.
                        if (aUser != null) {
                            // The session carries only that user, so these lookups run with the
                            // group's permissions rather than the system login.
                            Bsession grpSession = new Bsession();
                            grpSession.setBuser(aUser);

                            StringTokenizer st = new StringTokenizer(repoNameList, ",");
                            while (st.hasMoreTokens()) {
                                String repoName = st.nextToken();
                                MasterRepositoryObject masterRepositoryObj = null;
                                masterRepositoryObj = getNewInstance()
                                        .getMasterRepositoryObjectByName(repoName, grpSession);
                                getLogger().log(
                                        Level.FINE,
                                        "loadRepoListToCache: " + repoName);
                                if ((masterRepositoryObj != null)
                                        && (masterRepositoryObj.getMasterRepository() != null)) {
                                    getLogger().log(
                                            Level.SEVERE,
                                            "loadRepoListToCache: " + repoName
                                                    + " loaded for group: " + groupName);
                                }
                                else {
                                    getLogger().log(
                                            Level.SEVERE,
                                            "loadRepoListToCache: " + repoName
                                                    + " NOT loaded for group: " + groupName);
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e) {
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }

        return true;
    }
}
