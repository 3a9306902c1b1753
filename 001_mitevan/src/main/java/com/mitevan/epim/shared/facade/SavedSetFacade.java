/*
 * Reads, stores and deletes saved sets, which are named groups of item ids linked to master
 * repositories, together with their item rows (B_SAVED_SET_ITEM) and repository link rows
 * (B_SAVED_SET_REPO). Lookups by id or name and most single-row writes go through a
 * CustomHibernateSession built from the shared SessionFactory. Bulk item inserts, bulk deletes and
 * multi-row list queries use JDBC statements on a CustomDbConnection and commit on their own. Most
 * public methods open their own session or connection, release it with closeIfLocal in finally,
 * and wrap failures in a CatalogException keyed by a savedSet.facade message. A saved set must be
 * stored first, through storeSavedSet, before its id can receive items or links. Dialect-specific
 * SQL is chosen for SQL Server or PostgreSQL through DataAccessHelper.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetItem;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * EPIM SavedSet Facade is used to get/add/update/delete  SavedSets with
 * EPIM Items objects are database entities, introducing a facade to
 * encapsulate the complexity between UI layer and model layer.
 *
 */
public class SavedSetFacade extends BaseFacade {

    /* Hibernate Session Factory */
    private SessionFactory factory;
    // Audit file component name
    private static final String AUDIT_COMPONENT = "savedSet.facade";

    /* Instance of this object */
    private static SavedSetFacade instance_ =
            new SavedSetFacade();

    /**
     * Shared EnvironmentManager, used for configuration values and for the locale-specific
     * messages placed in the add and remove result lists.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    /**
     * Read once, when the class loads, from catalog.page.size, with 50 as the default. A
     * non-numeric value makes Integer.parseInt throw during class initialisation.
     * createTempSavedSet uses it as the width of each row window it requests, so 50 gives windows
     * 1-50, 51-100 and so on.
     */
    protected static final int PAGE_SIZE =  Integer.parseInt(envMgr.getConfig(
			"catalog.page.size","50"));    
    /**
     * Each instance gets its own RepositoryDataFacade. The item-search methods near the end use it
     * to build where clauses and to get the repository snapshot table name.
     */
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance() ;

    /**
     * Make the constructor accessible only to this class,
     * one of the elements of the Singleton pattern.
     */
    private SavedSetFacade() {
        super();

        // Any failure to obtain the factory is swallowed and leaves factory null. Every
        // Hibernate-based method later passes this field to new CustomHibernateSession, so such a
        // failure shows up only when a method opens a session.
        try {
            factory = DataAccessManager.getFactory();
        } catch (Exception ex) {
        }
    }

    /**
     * Gets a singleton instance of this Facade.
     *
     * @return the instance.
     */
    public static SavedSetFacade getInstance() {
        // Returns the instance built when the class loads, which shares one factory and one rdf_
        // among all callers. getNewInstance gives separate state per call, as createTempSavedSet
        // uses it.
        return instance_;
    }

    /**
     * Gets a new instance of this Facade.
     *
     * @return the instance.
     */
    public static SavedSetFacade getNewInstance() {
        // Builds a fresh facade on each call; it looks up the factory again and gets its own
        // RepositoryDataFacade.
        return new SavedSetFacade();
    }

    /**
     * Get the SavedSets the user can see that include the Master Repository
     *
     * @return a List of saved sets, or an empty List if none are found
     */
    public List<BsavedSet> getSavedSetList(Long userId, Long masterRepositoryId,
                                           Bsession bsession)
            throws CatalogException {

        // Initialize result
        List<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
        CustomHibernateSession chSession = null;
        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - userId: ").append(userId)
                            .append(" masterRepositoryId: ").append(masterRepositoryId).toString());
            // Builds the HQL text by concatenation. With userId 7 and repository 3 it reads: from
            // BsavedSet as ss where ss.buser.userId = 7 AND savedSetId IN (select
            // ssr.bsavedSet.savedSetId from BsavedSetRepo ssr where
            // ssr.bmasterRepository.masterRepositoryId = 3). At least one argument must be
            // non-null, because with both null the text ends at where ss. Ids pass through
            // intValue, so they must fit in an int.
            String sql = "from " + BsavedSet.class.getSimpleName() + " as ss where ss.";
            if (userId != null) {
                sql = sql + "buser" + "." + "userId" + " = " + userId.intValue();
                if (masterRepositoryId != null) {
                    sql = sql + " AND ";
                }
            }
            if (masterRepositoryId != null) {
                sql = sql + "savedSetId" + " IN (select ssr." + "bsavedSet" + "." + "savedSetId" + " from "
                        + BsavedSetRepo.class.getSimpleName() + " ssr where ssr." + "bmasterRepository"
                        + "." + "masterRepositoryId" + " = " + masterRepositoryId.intValue() + ") ";
            }

            getLogger().log(Level.FINE, new StringBuilder("savedSet Query: ").append(sql).toString());
            Query query = session.createQuery(sql);
            savedSetList = query.list();
            if (savedSetList != null) {
                Iterator<BsavedSet> iter = savedSetList.iterator();
                while (iter.hasNext()) {
                    BsavedSet bss = iter.next();
                    // Load the repository links while the session is open
                    Iterator<BsavedSetRepo> ssrIter = bss.getBsavedSetRepos().iterator();
                    while (ssrIter.hasNext()) {
                        ssrIter.next();
                    }
                }
            }
        } catch (Exception e) {
            // The same pattern recurs in most methods below. The exception message is logged at
            // SEVERE, then the exception is rethrown as a CatalogException that carries the audit
            // component, a message key and the arguments identifying the request.
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userId, masterRepositoryId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    // A failure in closeIfLocal is also turned into a CatalogException. Because it
                    // is thrown from finally, it takes the place of any exception already on its
                    // way out of the try block.
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {userId, masterRepositoryId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList", vargs, ie,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return savedSetList;
    }

    /**
     * Get the SavedSets the user can see that include the Master Repository
     *
     * @return a List of saved sets, or an empty List if none are found
     */
    public List<BsavedSet> getSavedSetList(Long masterRepositoryId,
                                           Bsession bsession)
            throws CatalogException {

    	// Delegates with temporary saved sets left out; callers that need temporary sets use the
    	// three-argument overload.
    	boolean excludeTemporarySavedSets = true;
        return getSavedSetList(masterRepositoryId, excludeTemporarySavedSets, bsession);

    }

    /**
     * Get the SavedSets the user can see that include the Master Repository
     *
     * @return a List of saved sets, or an empty List if none are found
     */
    public List<BsavedSet> getSavedSetList(Long masterRepositoryId, boolean excludeTemporarySavedSets,
                                           Bsession bsession)
            throws CatalogException {

        // Initialize result
        List<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
        // The user id comes from the session, so bsession and its Buser must be non-null before
        // anything else runs.
        Long userId = bsession.getBuser().getUserId();
        PreparedStatement st = null;
        ResultSet rs = null;
        PreparedStatement st2 = null;
        ResultSet rs2 = null;
        CustomDbConnection customConnection = null;

        try {

            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - userId: ").append(userId)
                            .append(" masterRepositoryId: ").append(masterRepositoryId).toString());
            // The WHERE text is assembled in pieces. For a non-system user 7, repository 3 and
            // temporary sets excluded, it becomes: (USER_ID=7 OR SHARED_IND=1) AND SAVED_SET_ID IN
            // (select saved_set_id from B_SAVED_SET_REPO where MASTER_REPOSITORY_ID=3) AND
            // (TEMPORARY_IND != 1 or TEMPORARY_IND is null) ORDER BY NAME.
            StringBuffer sql = new StringBuffer("SELECT * from B_SAVED_SET WHERE ");

            // for systemuser just find the savedset for any user
            if (!DataAccessHelper.isSystemUser(bsession.getBuser())) {
                sql.append(" (USER_ID=" + userId.intValue() + " OR SHARED_IND=1)");
                if (masterRepositoryId != null) {
                    sql.append(" AND ");
                }
            } else if (masterRepositoryId == null) {
                sql.append(" 1=1");
            }
            if (masterRepositoryId != null) {
                sql.append("SAVED_SET_ID IN (select saved_set_id from B_SAVED_SET_REPO where ");

                sql.append("MASTER_REPOSITORY_ID=" + masterRepositoryId.intValue() + ")");
            }
            if (excludeTemporarySavedSets) {
                // Under SQL comparison rules, TEMPORARY_IND != 1 is not true for a NULL column.
                // The IS NULL alternative is what keeps rows that have no temporary flag.
                sql.append(" AND (TEMPORARY_IND != 1 or TEMPORARY_IND is null)");
            }
            sql.append(" ORDER BY NAME");

            getLogger().log(Level.FINE, new StringBuilder("savedSet Query: ").append(sql.toString()).toString());
            st = conn.prepareStatement(sql.toString());
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            // The repository is fetched once, and the same object is set as the master repository
            // of every returned saved set, whichever repositories each set is actually linked to.
            // The per-set links are loaded separately below.
            BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(masterRepositoryId, bsession);

            rs = st.executeQuery();

            while (rs.next()) {
                BsavedSet savedSet = new BsavedSet();
                
                // Each row costs one user lookup through getSavedSetUser. A NULL or zero USER_ID
                // gives a saved set with no owner.
                savedSet.setBuser(getSavedSetUser(rs.getInt("USER_ID")));
                savedSet.setBmasterRepository(masterRep);
                savedSet.setName(rs.getString("NAME"));
                savedSet.setDescription(rs.getString("DESCRIPTION"));
                savedSet.setSavedSetId(new Long(rs.getInt("SAVED_SET_ID")));

                // getInt returns 0 for SQL NULL, so wasNull is checked to leave the indicator null
                // rather than 0 when the column is empty. The same applies to TEMPORARY_IND below.
                int sharedInd = rs.getInt("SHARED_IND");
                if (!rs.wasNull()) {
                    savedSet.setSharedInd(new Long(sharedInd));
                }

                int tempInd = rs.getInt("TEMPORARY_IND");
                if (!rs.wasNull()) {
                    savedSet.setTemporaryInd(new Long(tempInd));
                }

                
                savedSetList.add(savedSet);
            }
            // Closed here because st and rs are reused for the link query; the finally block
            // closes whichever pair is open last.
            rs.close();
            st.close();

            // Load the repository links of the saved sets
            if (savedSetList != null && savedSetList.size() > 0) {
                Iterator<BsavedSet> iter = savedSetList.iterator();
                boolean first = true;
                StringBuffer sqlBuf = new StringBuffer();
                while (iter.hasNext()) {
                    BsavedSet ss = iter.next();
                    if (first) {
                        first = false;
                    } else {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append(ss.getSavedSetId().intValue());
                }

                String ssrSql = "SELECT * FROM B_SAVED_SET_REPO WHERE SAVED_SET_ID in (" + sqlBuf.toString() + ") " +
                        "ORDER BY SAVED_SET_ID";
                st = conn.prepareStatement(ssrSql);
                rs = st.executeQuery();
                // Grouping relies on the ORDER BY SAVED_SET_ID. For rows (4,a), (4,b), (9,c), the
                // first row differs from the starting 0, so the empty starting list is stored
                // under key 0 and a new list begins. a and b go into it, the change to 9 stores
                // [a,b] under 4, and c starts the next list.
                int lastSSId = 0;
                HashMap<Long, ArrayList<BsavedSetRepo>> ssSsrMap = new HashMap<Long, ArrayList<BsavedSetRepo>>();
                ArrayList<BsavedSetRepo> ssSsrList = new ArrayList<BsavedSetRepo>();

                while (rs.next()) {
                    int ssId = rs.getInt("SAVED_SET_ID");
                    int ssrId = rs.getInt("SAVED_SET_REPO_ID");
                    if (lastSSId != ssId) {
                        ssSsrMap.put(new Long(lastSSId), ssSsrList);
                        ssSsrList = new ArrayList<BsavedSetRepo>();
                    }
                    lastSSId = ssId;
                    BsavedSetRepo ssr = new BsavedSetRepo();
                    ssr.setSavedSetRepoId(new Long(ssrId));
                    int repoId = rs.getInt("MASTER_REPOSITORY_ID");
                    if (repositoryFacade == null) {
                        repositoryFacade = RepositoryFacade.getNewInstance();
                    }
                    // Each link row triggers its own getMasterRepositoryLite call, so a set linked
                    // to three repositories costs three lookups.
                    BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(new Long(repoId), bsession);

                    ssr.setBmasterRepository(mr);

                    ssSsrList.add(ssr);
                }
                rs.close();
                st.close();
                // The loop stores a group only when the id changes, so the last group has to be
                // stored after it ends. Without this step, the saved set with the highest id would
                // get no links.
                ssSsrMap.put(new Long(lastSSId), ssSsrList);

                // attach the repository links to their saved sets
                iter = savedSetList.iterator();
                ArrayList<BsavedSetRepo> ssrList = null;
                HashSet<BsavedSetRepo> ssrHashSet = null;
                while (iter.hasNext()) {
                    BsavedSet ss = iter.next();
                    // A saved set with no link rows finds no list, or an empty one.
                    // setBsavedSetRepos is not called for it, so its repository collection stays
                    // as BsavedSet left it.
                    ssrList = ssSsrMap.get(ss.getSavedSetId());
                    if (ssrList != null && ssrList.size() > 0) {
                        // associate savedSet into each ssr
                        Iterator<BsavedSetRepo> srIter = ssrList.iterator();
                        while (srIter.hasNext()) {
                            BsavedSetRepo ssr = srIter.next();
                            // Sets the back reference so that each link points at the same
                            // BsavedSet object that is returned to the caller.
                            ssr.setBsavedSet(ss);

                        }
                        ssrHashSet = new HashSet<BsavedSetRepo>();
                        ssrHashSet.addAll(ssrList);
                        ss.setBsavedSetRepos((ssrHashSet));
                    }
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userId, masterRepositoryId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList", vargs, e,
                    bsession);
        } finally {
            // Close failures of statements and result sets are ignored; only a failure to release
            // the connection is reported, as a CatalogException.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ie) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ie) {
            }
            try {
                if (rs2 != null) {
                    rs2.close();
                }
            } catch (Exception ie) {
            }
            try {
                if (st2 != null) {
                    st2.close();
                }
            } catch (Exception ie) {
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userId, masterRepositoryId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList",
                        vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return savedSetList;
    }
    
    /**
     * Returns null for ids of zero or below, which covers the 0 that getInt yields for a NULL
     * USER_ID. Other owners are read through the system user session, not the caller's session.
     */
    private static Buser getSavedSetUser(int userIdInt) throws Exception{
         Buser retValue = null;

         if(userIdInt > 0) {
            // Look up the owner with the system user session
            Bsession sysSession = DataAccessHelper.getSystemUserSession();
            retValue = AdminFacade.getInstance().getUser(new Long(userIdInt), false, sysSession);
         }
         return retValue;
    }

    /**
     * Get the SavedSets the user can see that include the Master Repository and
     * that also matches pattern of name filter
     *
     * @return a List of saved sets, or an empty List if none are found
     */
    public List<BsavedSet> getSavedSetListByNameFilter(String nameFilter, Long masterRepositoryId,
                                                       boolean excludeTemporarySavedSets,
                                                       Bsession bsession)
            throws CatalogException {

        // Initialize result
        List<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
        Long userId = bsession.getBuser().getUserId();
        PreparedStatement st = null;
        ResultSet rs = null;
        PreparedStatement st2 = null;
        ResultSet rs2 = null;
        CustomDbConnection customConnection = null;

        try {
        	 
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - userId: ").append(userId)
                            .append(" masterRepositoryId: ").append(masterRepositoryId).toString());
            // Built like the WHERE text of getSavedSetList, with an extra NAME LIKE ? placed
            // before the temporary filter. The same nameFilter test guards both adding the
            // placeholder and binding it, so parameter 1 exists exactly when it is set.
            StringBuffer sql = new StringBuffer("SELECT * from B_SAVED_SET WHERE ");

            // for systemuser just find the savedset for any user
            if (!DataAccessHelper.isSystemUser(bsession.getBuser())) {
                sql.append(" (USER_ID=" + userId.intValue() + " OR SHARED_IND=1)");
                if (masterRepositoryId != null) {
                    sql.append(" AND ");
                }
            } else if (masterRepositoryId == null) {
                sql.append(" 1=1");
            }
            if (masterRepositoryId != null) {
                sql.append("SAVED_SET_ID IN (select saved_set_id from B_SAVED_SET_REPO where ");

                sql.append("MASTER_REPOSITORY_ID=" + masterRepositoryId.intValue() + ")");
            }

            if (nameFilter != null && nameFilter.length() > 0) {
                sql.append(" AND (NAME LIKE ?)");
            }
            if (excludeTemporarySavedSets) {
                sql.append(" AND (TEMPORARY_IND != 1 or TEMPORARY_IND is null)");
            }
            sql.append(" ORDER BY NAME");

            getLogger().log(Level.FINE, new StringBuilder("savedSet Query: ").append(sql.toString()).toString());
            st = conn.prepareStatement(sql.toString());

            if (nameFilter != null && nameFilter.length() > 0) {

                // Turns the filter into a contains pattern: a leading or trailing * or % becomes
                // %, and a missing one is added. abc, *abc, abc* and *abc* all become %abc%, and a
                // lone * or % becomes %.
                if (nameFilter.startsWith("*") || nameFilter.startsWith("%")) {
                    nameFilter = "%" + nameFilter.substring(1, nameFilter.length());
                } else {
                    nameFilter = "%" + nameFilter;
                }
                
                if (nameFilter.endsWith("*") || nameFilter.endsWith("%")) {
                    nameFilter = nameFilter.substring(0, nameFilter.length() - 1) + "%";
                } else {
                    nameFilter = nameFilter + "%";
                }

                st.setString(1, nameFilter);

            }

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            // As in getSavedSetList, one repository object is shared by every result.
            BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(masterRepositoryId, bsession);

            rs = st.executeQuery();

            while (rs.next()) {
                BsavedSet savedSet = new BsavedSet();

                
                savedSet.setBuser(getSavedSetUser(rs.getInt("USER_ID")));
                savedSet.setBmasterRepository(masterRep);
                savedSet.setName(rs.getString("NAME"));
                savedSet.setDescription(rs.getString("DESCRIPTION"));
                savedSet.setSavedSetId(new Long(rs.getInt("SAVED_SET_ID")));
                int sharedInd = rs.getInt("SHARED_IND");
                if (!rs.wasNull()) {
                    savedSet.setSharedInd(new Long(sharedInd));
                }

                int tempInd = rs.getInt("TEMPORARY_IND");
                if (!rs.wasNull()) {
                    savedSet.setTemporaryInd(new Long(tempInd));
                }
                
                savedSetList.add(savedSet);
            }
            rs.close();
            st.close();

            // Load the repository links of the saved sets
            if (savedSetList != null && savedSetList.size() > 0) {
                Iterator<BsavedSet> iter = savedSetList.iterator();
                boolean first = true;
                StringBuffer sqlBuf = new StringBuffer();
                while (iter.hasNext()) {
                    BsavedSet ss = iter.next();
                    if (first) {
                        first = false;
                    } else {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append(ss.getSavedSetId().intValue());
                }

                String ssrSql = "SELECT * FROM B_SAVED_SET_REPO WHERE SAVED_SET_ID in (" + sqlBuf.toString() + ") " +
                        "ORDER BY SAVED_SET_ID";
                st = conn.prepareStatement(ssrSql);
                rs = st.executeQuery();
                // Same grouping as in getSavedSetList: rows arrive ordered by SAVED_SET_ID, and a
                // new list starts each time the id changes.
                int lastSSId = 0;
                HashMap<Long, ArrayList<BsavedSetRepo>> ssSsrMap = new HashMap<Long, ArrayList<BsavedSetRepo>>();
                ArrayList<BsavedSetRepo> ssSsrList = new ArrayList<BsavedSetRepo>();

                while (rs.next()) {
                    int ssId = rs.getInt("SAVED_SET_ID");
                    int ssrId = rs.getInt("SAVED_SET_REPO_ID");
                    if (lastSSId != ssId) {
                        ssSsrMap.put(new Long(lastSSId), ssSsrList);
                        ssSsrList = new ArrayList<BsavedSetRepo>();
                    }
                    lastSSId = ssId;
                    BsavedSetRepo ssr = new BsavedSetRepo();
                    ssr.setSavedSetRepoId(new Long(ssrId));
                    int repoId = rs.getInt("MASTER_REPOSITORY_ID");

                    if (repositoryFacade == null) {
                        repositoryFacade = RepositoryFacade.getNewInstance();
                    }
                    BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(new Long(repoId), bsession);
                    

                    ssr.setBmasterRepository(mr);

                    ssSsrList.add(ssr);
                }
                rs.close();
                st.close();
                // Stores the final group, which the loop leaves unstored.
                ssSsrMap.put(new Long(lastSSId), ssSsrList);

                // attach the repository links to their saved sets
                iter = savedSetList.iterator();
                ArrayList<BsavedSetRepo> ssrList = null;
                HashSet<BsavedSetRepo> ssrHashSet = null;
                while (iter.hasNext()) {
                    BsavedSet ss = iter.next();
                    ssrList = ssSsrMap.get(ss.getSavedSetId());
                    if (ssrList != null && ssrList.size() > 0) {
                        // associate savedSet into each ssr
                        Iterator<BsavedSetRepo> srIter = ssrList.iterator();
                        while (srIter.hasNext()) {
                            BsavedSetRepo ssr = srIter.next();
                            ssr.setBsavedSet(ss);

                        }
                        ssrHashSet = new HashSet<BsavedSetRepo>();
                        ssrHashSet.addAll(ssrList);
                        ss.setBsavedSetRepos((ssrHashSet));
                    }
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userId, masterRepositoryId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList", vargs, e,
                    bsession);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ie) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ie) {
            }
            try {
                if (rs2 != null) {
                    rs2.close();
                }
            } catch (Exception ie) {
            }
            try {
                if (st2 != null) {
                    st2.close();
                }
            } catch (Exception ie) {
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userId, masterRepositoryId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList",
                        vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return savedSetList;
    }

    /**
     * Get the shared SavedSets that are linked to a repository
     *
     * @return a List of saved sets, or an empty List if none are found
     */
    public List<BsavedSet> getSavedSetList(
        int sharedInd, Bsession bsession)
        throws CatalogException {

        // Initialize result
        List<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
        Long userId = bsession.getBuser().getUserId();
        CustomHibernateSession chSession = null;

        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - userId: ").append(userId)
                            .append(" sharedInd: ").append(sharedInd).toString());

            // Joins each shared saved set with its link rows, ordered by repository id. The filter
            // is the literal sharedInd = 1, so the sharedInd argument appears only in the log line
            // and in the error arguments.
            StringBuffer sql = new StringBuffer("from ");
            sql.append(BsavedSet.class.getSimpleName())
                    .append(" as up, ")
                    .append(BsavedSetRepo.class.getSimpleName())
                    .append(" as ssr ")
                    .append("where up.sharedInd = 1 ");

            sql.append(" AND up.savedSetId = ssr.bsavedSet.savedSetId");

            sql.append(" order by ssr.bmasterRepository.masterRepositoryId");

            Query query = session.createQuery(sql.toString());
            List<?> queryList = query.list();
            if (queryList != null) {
                Iterator<?> iter = queryList.iterator();
                while (iter.hasNext()) {
                    // With two entities in the from clause, Hibernate returns each row as an
                    // Object array holding the saved set and the link. Only the saved set is kept,
                    // so a shared set linked to two repositories is added to the result twice.
                    Object objectArray[] = (Object[]) iter.next();
                    BsavedSet bss = (BsavedSet) objectArray[0];

                    savedSetList.add(bss);
                    // Load the repository links while the session is open
                    Iterator<BsavedSetRepo> ssrIter = bss.getBsavedSetRepos().iterator();
                    while (ssrIter.hasNext()) {
                        ssrIter.next();
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userId, "" + sharedInd};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {userId, "" + sharedInd};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList", vargs, ie,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return savedSetList;
    }

    /**
     * Get the SavedSet based on the ID
     *
     * @return an instance of the BsavedSet object
     */
    public BsavedSet getSavedSet(Long savedSetId, Bsession bsession) throws CatalogException {

        // Delegates with getDetail false, so only the repository links are loaded, not the items.
        return getSavedSet(savedSetId, false, bsession);
    }

    /**
     * When getDetail is true, the items are loaded as well as the repository links, so the caller
     * can walk both collections on the returned object.
     */
    public BsavedSet getSavedSet(Long savedSetId, boolean getDetail, Bsession bsession)
            throws CatalogException {

        // Initialize result
        BsavedSet bSavedSet = null;
        CustomHibernateSession chSession = null;

        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - savedSetId: ").append(savedSetId).toString());
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // One equality criterion on savedSetId with no sort order, run through
            // DataAccessHelper.executeQuery on this session.
            SearchCriteria mySearchCriteria = new SearchCriteria("savedSetId", "=",
                    savedSetId);

            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BsavedSet> savedSetList = DataAccessHelper.executeQuery(bsession, session,
                    new BsavedSet(), searchCriteria, sortCriteria);

            // Only an exact single match is accepted; no row, or more than one, leaves the result
            // null.
            if (savedSetList.size() == 1) {
                bSavedSet = savedSetList.get(0);
            }

            if (bSavedSet != null) {

               
                // Load the repository links while the session is open
                Iterator<BsavedSetRepo> ssrIter = bSavedSet.getBsavedSetRepos().iterator();
                while (ssrIter.hasNext()) {
                    ssrIter.next();
                }
            }

            if (getDetail && bSavedSet != null) {
                // Load the items while the session is open
                Iterator<BsavedSetItem> iter = bSavedSet.getBsavedSetItems().iterator();
                while (iter.hasNext()) {
                    iter.next();
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSet", vargs, ie,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return bSavedSet;
    }

    /**
     * Get the SavedSet based on the name
     *
     * @return an instance of the BsavedSet object
     */
    public BsavedSet getSavedSet(String savedSetName, Bsession bsession) throws CatalogException {

        // A null repository id makes the lookup match the name in any repository.
        Long repositoryId = null;
        return getSavedSet(savedSetName, repositoryId, bsession);
    }

    /**
     * Get the SavedSet based on the name
     *
     * @return an instance of the BsavedSet object
     */
    public BsavedSet getSavedSet(String savedSetName, Long repositoryId, Bsession bsession)
            throws CatalogException {

        // Initialize result
        BsavedSet bSavedSet = null;
        CustomHibernateSession chSession = null;

        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - savedSetName: ").append(savedSetName).toString());
            // The name is bound as the named parameter ssname, while the repository id, when
            // given, is inlined through intValue. For repository 3 the filter reads: ss.name =
            // :ssname AND ss.savedSetId IN (select ... masterRepositoryId = 3).
            String sql = "from " + BsavedSet.class.getSimpleName()
                    + " as ss where ss.name = :ssname";

            if (repositoryId != null) {
                sql = sql + " AND ss." + "savedSetId" + " IN (select ssr." + "bsavedSet" + "." + "savedSetId" + " from "
                        + BsavedSetRepo.class.getSimpleName() + " ssr where ssr." + "bmasterRepository"
                        + "." + "masterRepositoryId" + " = " + repositoryId.intValue() + ") ";
            }

            
            getLogger().log(Level.FINE, new StringBuilder("savedSet Query: ").append(sql).toString());
            Query query = session.createQuery(sql);
            query.setParameter("ssname", savedSetName);
            List<BsavedSet> savedSetList = query.list();

            // The query has no ORDER BY, so when several sets share the name, the one returned is
            // whichever the database lists first.
            if (savedSetList.size() >= 1) {
                bSavedSet = savedSetList.get(0);
                // Load the repository links while the session is open
                Iterator<BsavedSetRepo> ssrIter = bSavedSet.getBsavedSetRepos().iterator();
                while (ssrIter.hasNext()) {
                    ssrIter.next();
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {savedSetName};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {savedSetName};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSet", vargs, ie,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return bSavedSet;
    }

    /**
     * Persist the SavedSet information, delete any existing details
     */
    public BsavedSet storeSavedSet(BsavedSet bsavedSet, Bsession bsession)
            throws CatalogException {

        // Delegates with renameIfDuplicate true, so a name clash renames the set instead of
        // failing.
        boolean renameIfDuplicate = true;
        return storeSavedSet(bsavedSet, renameIfDuplicate, bsession);
    }

    /**
     * Persist the SavedSet information, delete any existing details
     */
    public BsavedSet storeSavedSet(BsavedSet bsavedSet, boolean renameIfDuplicate, Bsession bsession)
            throws CatalogException {

        // Initialize result

        Transaction trx = null;
        // All writes in this method share one Hibernate transaction committed at the end: removal
        // of the old links, the save of the saved set and the re-creation of its links. The name
        // lookups through getSavedSet run in sessions of their own.
        CustomHibernateSession chSession = null;

        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(bsavedSet.getName()).toString());
            trx = session.beginTransaction();
            boolean duplicateObj = false;
        	Long repId = null;
            // Checks whether any saved set already has this name; the result only matters for a
            // set without an id.
            duplicateObj = DataAccessHelper.objectExists(bsavedSet, "name", bsavedSet.getName(),
				                bsession, session);
            if (bsavedSet.getSavedSetId() == null && duplicateObj) {
                // Retrieve existing name
            	BsavedSet duplicate = getSavedSet(bsavedSet.getName(), bsession);
            	// The name is looked up again through getSavedSet, which opens its own session.
            	// Renaming appends System.currentTimeMillis, so Parts becomes Parts followed by
            	// the current millisecond count.
            	if(duplicate != null) {
	                if (!renameIfDuplicate) {
	                    Object[] vargs = {bsavedSet.getName()};
	                    throw new CatalogException(AUDIT_COMPONENT,
	                            "savedSet.facade.error.storeSavedSet.duplicate", vargs, bsession);
	                }
	                else{
	                    bsavedSet.setName(bsavedSet.getName()+System.currentTimeMillis());
	                }
            	}
            }

            // For a stored set, another set with the same name in any repository (repId is null)
            // counts as a conflict only when its id differs from this set's id.
            if( bsavedSet.getSavedSetId() != null) {
                BsavedSet duplicate = getSavedSet(bsavedSet.getName(), repId, bsession);
                if(duplicate != null && duplicate.getSavedSetId().intValue() != bsavedSet.getSavedSetId().intValue()) {
                    // Duplicate object with a different savedSetId
                    if (!renameIfDuplicate) {
                        Object[] vargs = {bsavedSet.getName()};
                        throw new CatalogException(AUDIT_COMPONENT,
                                "savedSet.facade.error.storeSavedSet.duplicate",
                                vargs, bsession);
                    }
                    else{
                        bsavedSet.setName(bsavedSet.getName()+System.currentTimeMillis());
                    }
                }
                
                duplicate = getSavedSet(bsavedSet.getSavedSetId(), bsession);
                if(duplicate != null && duplicate.getSavedSetId().intValue() != bsavedSet.getSavedSetId().intValue()) {
                    if (!renameIfDuplicate) {
                        Object[] vargs = {bsavedSet.getName()};
                        throw new CatalogException(AUDIT_COMPONENT,
                                "savedSet.facade.error.storeSavedSet.repository",
                                vargs, bsession);
                    }
                    else{
                        bsavedSet.setName(bsavedSet.getName()+System.currentTimeMillis());
                    }
                }
                
                // Store as new when the id no longer exists
                if (!DataAccessHelper.objectExists(bsavedSet, "savedSetId", bsavedSet.getSavedSetId(),
                                                           bsession, session)) {
                    // The id refers to a row that no longer exists. It is cleared so that
                    // saveOrUpdate inserts a new row instead of updating a missing one.
                    bsavedSet.setSavedSetId(null);
                }
            } else {
                // Only sets that arrive without an id get a creation time.
                bsavedSet.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
            }

            Buser curUser = bsession.getBuser();

            // User id 1 skips the owner check. Any other caller may store only a set it owns or
            // one with no owner. A different owner id raises the modifySavedSet error before
            // anything is written.
            if( curUser.getUserId().intValue() != 1 ) {
                if( bsavedSet.getBuser() != null &&
                    bsavedSet.getBuser().getUserId().intValue() != curUser.getUserId().intValue()) {
                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT,
                    "savedSet.facade.error.modifySavedSet", vargs, bsession);
                }
            }
            // Remove the previous repository links
            DataAccessHelper.sessionDelete(session,
                    "from BsavedSetRepo ssr where ssr.bsavedSet.savedSetId", "id",
                    bsavedSet.getSavedSetId());

            // Copy the repository links aside and clear them before saving the saved set
            List<BsavedSetRepo> savedSetRepoList = null;
            // The links are copied aside because the set is given an empty link collection before
            // saving. The copies are used below to write fresh link rows carrying the saved set
            // id, which a new set only has once it has been saved.
            if(bsavedSet != null && bsavedSet.getBsavedSetRepos() != null) {
                savedSetRepoList = new ArrayList<BsavedSetRepo>();
                Iterator<BsavedSetRepo> iter = bsavedSet.getBsavedSetRepos().iterator();
                while(iter.hasNext()) {
                    savedSetRepoList.add(iter.next());
                }
            }

            bsavedSet.setBsavedSetRepos(new java.util.HashSet<BsavedSetRepo>());
            try {
               // If the first save fails, the name gets a millisecond suffix and the save is tried
               // once more. A second failure goes to the catch block, where the transaction is
               // handed to handleSessionException.
               session.saveOrUpdate(bsavedSet);
            } catch (Exception e) {
                // There might be a duplication condition
                bsavedSet.setName(bsavedSet.getName()+System.currentTimeMillis());
                session.saveOrUpdate(bsavedSet);
            }

            // Add the new savedSet details
            if (savedSetRepoList != null) {
                Iterator<BsavedSetRepo> iter = savedSetRepoList.iterator();
                while (iter.hasNext()) {
                    // Each link is written as a new BsavedSetRepo built from id-only stubs of the
                    // saved set and the repository. Links whose repository or repository id is
                    // missing are skipped.
                    BsavedSetRepo ssr = new BsavedSetRepo();
                    BsavedSetRepo oldSsr = iter.next();
                    if(oldSsr != null && oldSsr.getBmasterRepository() != null &&
                        oldSsr.getBmasterRepository().getMasterRepositoryId() != null) {
                        ssr.setBsavedSet(new BsavedSet());
                        ssr.getBsavedSet().setSavedSetId(bsavedSet.getSavedSetId());
                        ssr.setBmasterRepository(new BmasterRepository());
                        ssr.getBmasterRepository().setMasterRepositoryId(oldSsr.getBmasterRepository().getRepositoryId());

                        session.saveOrUpdate(ssr);
                    }
                }
                // The original link objects are put back on the returned set, not the rows just
                // written.
                Set<BsavedSetRepo> savedSetRepoSet = new HashSet<BsavedSetRepo>();
                savedSetRepoSet.addAll(savedSetRepoList);
                bsavedSet.setBsavedSetRepos(savedSetRepoSet);
            }
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            // handleSessionException receives the transaction. A failure inside it is only logged,
            // so the first exception is the one reported. CatalogExceptions such as the duplicate
            // and owner errors are rethrown unchanged; any other exception is wrapped.
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {bsavedSet.getName()};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet",
                        vargs, ie, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return bsavedSet;
    }

    /**
     * Creates a new Saved Set and adds item to it
     *
     * @return the newly created Saved Set.
     */
    public BsavedSet createSavedSetAndAddItems(BmasterRepository repo,
                                               ArrayList<Long> itemIdList,
                                               Bsession bsession)

            throws CatalogException {

        // Delegates with isTemporarySavedSet false.
        boolean isTemporarySavedSet = false;
        return createSavedSetAndAddItems(repo,itemIdList, isTemporarySavedSet, bsession);
    }
    
    /**
     * Creates a new Saved Set and adds item to it
     *
     * @return the newly created Saved Set.
     */
    public BsavedSet createSavedSetAndAddItems(BmasterRepository repo,
                                               ArrayList<Long> itemIdList, boolean isTemporarySavedSet,
                                               Bsession bsession)

            throws CatalogException {

        boolean replaceRepositories = true;
        BsavedSet savedSet = new BsavedSet();

        // The name is the repository name plus optional parts and a millisecond suffix. For
        // repository Parts, a temporary set and the ids 42, 43 and 44, it becomes Parts_TMP_3_42_
        // followed by the current millisecond count.
        String savedSetName = repo.getName();
        if( isTemporarySavedSet ){
        	savedSet.setTemporaryInd(new Long(1));
            savedSetName = savedSetName + "_TMP";
        }
        if( itemIdList != null && itemIdList.size() != 0) {
            savedSetName = savedSetName + "_" + String.valueOf(itemIdList.size());

            if (itemIdList.get(0) != null) {
                savedSetName = savedSetName + "_"+ itemIdList.get(0).toString();
            }
        }

        savedSetName = savedSetName + "_" + String.valueOf(System.currentTimeMillis());

        getLogger().info("new savedSetName = " + savedSetName);

        savedSet.setName(savedSetName);

        // New sets are private to the caller: shared flag 0 and an owner stub holding only the
        // caller's user id.
        savedSet.setSharedInd(new Long(0));

        savedSet.setBuser(new Buser());
        savedSet.getBuser().setUserId(bsession.getBuser().getUserId());

        ArrayList<Long> repoIdList = new ArrayList<Long>();
        repoIdList.add(repo.getMasterRepositoryId());
        // store saved set before adding items
        savedSet = storeSavedSet(savedSet, repoIdList, replaceRepositories, bsession);

        // Items are added only after storeSavedSet has returned, because the inserts need the new
        // saved set id.
        if( itemIdList != null && itemIdList.size() != 0  ) {
            // insert the items through JDBC, without hibernate
            addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), bsession);
        }

        return savedSet;

    }

    /*
     *  Creates a new Saved Set and adds the items identified by their primary key values
     */
    public BsavedSet createSavedSetAndAddItems(Long repoId,
    										Collection<HashMap<Long, String>> itemPkLists,
                                            boolean isTemporarySavedSet,
                                            Bsession bsession)
            throws CatalogException {

        // Named REPO_ plus the repository id and the millisecond count, with no separator, so
        // repository 12 yields REPO_12 followed by the digits. The set is private to the caller
        // and linked only to repoId.
        boolean replaceRepositories = true;
        BsavedSet savedSet = new BsavedSet();

        if(isTemporarySavedSet) {
            savedSet.setTemporaryInd(new Long(1));
        }
        //Name the saved set after the repository
        savedSet.setName("REPO_" + repoId + System.currentTimeMillis());
        savedSet.setSharedInd(new Long(0));
        savedSet.setBuser(new Buser());
        savedSet.getBuser().setUserId(bsession.getBuser().getUserId());

        ArrayList<Long> repoIdList = new ArrayList<Long>();
        repoIdList.add(repoId);
        // store saved set before adding items
        savedSet = storeSavedSet(savedSet, repoIdList, replaceRepositories, bsession);
        //Add items to newly created savedset.
        addItemsToSavedSet(itemPkLists, savedSet.getSavedSetId(), repoId, bsession);
        return savedSet;
    }

   /*
    *  Replaces the items of a saved set with the items identified by their primary key values
    */
    public void replaceItemsInSavedSet(
    										Long savedSetId,
    										Collection<HashMap<Long, String>> itemPkLists,
    										Long repoId,
                                            Bsession bsession)
            throws CatalogException {

    	// The old items are deleted and committed on this connection before addItemsToSavedSet
    	// adds the new ones on a connection of its own. A failure while adding therefore leaves
    	// the set holding only the items added up to that point.
    	java.sql.Connection conn = null;
    	CustomDbConnection customConnection = null;
        try {

            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            
        	// Deletes this saved set's B_SAVED_SET_ITEM rows, keyed by saved_set_item_id, with
        	// 10000 passed as the batch size. The saved set id is inlined into the WHERE text.
        	DataAccessHelper.deleteEfficiently( conn, "B_SAVED_SET_ITEM",
        			"saved_set_item_id", 10000, " WHERE saved_set_id = " + savedSetId);
        	conn.commit();
        	
        }catch(Exception e){
        	 getLogger().log(Level.SEVERE,
                     new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
        	 
        	 try{
	            if (conn != null) {
	                conn.rollback();
	            }
        	 }catch(Exception ie){
        	 	getLogger().log(Level.SEVERE,
	                       new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
        	 }
          
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.deleteSavedSet",
                    vargs, e, bsession);     
        }finally {
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.deleteSavedSet",
                        vargs, e, bsession);
            }
        }
        
        // Runs outside the try block, so its CatalogException reaches the caller directly rather
        // than being wrapped with the deleteSavedSet message.
        addItemsToSavedSet(itemPkLists, savedSetId, repoId, bsession);
    }  
    
    /**
     * Get a flag whether that BsavedSet's name already exists
     *
     * @return true or false
     */
    public boolean doesSavedSetNameExist(BsavedSet bsavedSet, Bsession bsession)
            throws CatalogException {

        // Initialize result
        boolean exists = false;
        // Only the name field and its value are passed to DataAccessHelper.objectExists;
        // storeSavedSet uses the same check to spot a name clash for a new set.
        CustomHibernateSession chSession = null;
        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(bsavedSet.getName()).toString());
            // Delegate to data access helper
            exists = DataAccessHelper.objectExists(bsavedSet, "name", bsavedSet.getName(),
                    bsession, session);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {bsavedSet.getName()};
            throw new CatalogException(AUDIT_COMPONENT,
                    "savedSet.facade.error.doesSavedSetNameExist", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT,
                        "savedSet.facade.error.doesSavedSetNameExist", vargs, ie, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return exists;
    }

    /**
     * Get a flag indicating that given savedset name exist for another object
     *
     * @param bsavedSet
     *        The instance of BsavedSet object to check for.
     * @param bsession
     *        The session for the user.
     *
     * @return true or false
     */
    public boolean doesSavedSetNameExistForDifferentObject(BsavedSet bsavedSet, Bsession bsession)
            throws CatalogException {

        // Initialize result
        boolean exists = false;
        // Unlike doesSavedSetNameExist, the set's own id is passed with the name to
        // DataAccessHelper.doCheckObjectDuplicateName. Any text that call writes into errorMsg is
        // not used here.
        CustomHibernateSession chSession = null;

        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(bsavedSet.getName()).toString());
            // Delegate to data access helper
            StringBuffer errorMsg = new StringBuffer();
            exists = DataAccessHelper.doCheckObjectDuplicateName(bsavedSet.getName(),
                    bsavedSet.getSavedSetId(),
                    bsavedSet, null, bsession, errorMsg);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {bsavedSet.getName()};
            throw new CatalogException(AUDIT_COMPONENT,
                    "savedSet.facade.error.doesSavedSetNameExist", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT,
                        "savedSet.facade.error.doesSavedSetNameExist", vargs, ie, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return exists;
    }

    /**
     * Persist the SavedSet information, delete or update any existing repository details
     */
    public BsavedSet storeSavedSet(BsavedSet bsavedSet, ArrayList<Long> repositoryIdList, Bsession bsession) throws CatalogException {
        // Delegates with replaceRepositories true, so existing links are replaced by the ids in
        // repositoryIdList.
        boolean replaceRepositories = true;
        return storeSavedSet(bsavedSet, repositoryIdList, replaceRepositories, bsession);

    }

    /**
     * Persist the SavedSet information, delete or update any existing repository details
     */
    public BsavedSet storeSavedSet(BsavedSet bsavedSet, ArrayList<Long> repositoryIdList, boolean replaceRepositories, Bsession bsession) throws CatalogException {
        // Delegates with renameIfDuplicate true.
        boolean renameIfDuplicate = true;
        return storeSavedSet(bsavedSet, repositoryIdList, replaceRepositories, renameIfDuplicate, bsession);

    }
    
    /**
     * Persist the SavedSet information, delete or update any existing repository details
     */
    public BsavedSet storeSavedSet(BsavedSet bsavedSet, ArrayList<Long> repositoryIdList,
    								   boolean replaceRepositories, boolean renameIfDuplicate,
    								   Bsession bsession) throws CatalogException {

        // Unlike the two-argument store, this one commits twice: first the saved set row, then, in
        // a second transaction, one link per id in repositoryIdList.
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(bsavedSet.getName()).toString());
            trx = session.beginTransaction();
            boolean duplicateObj = false;
        	Long repId = null;

            duplicateObj = DataAccessHelper.objectExists(bsavedSet, "name", bsavedSet.getName(),
				                bsession, session);
            // A new set whose name is taken is renamed or rejected without a second lookup. The
            // duplicate error here also carries the session language in its arguments.
            if (bsavedSet.getSavedSetId() == null && duplicateObj) {
                if (!renameIfDuplicate) {
                    Object[] vargs = {bsavedSet.getName(),
                    		bsession.getLanguage()};
                    throw new CatalogException(AUDIT_COMPONENT,
                            "savedSet.facade.error.storeSavedSet.duplicate", vargs, bsession);
                }
                else{
                    bsavedSet.setName(bsavedSet.getName() + System.currentTimeMillis());
                }
            }

            if( bsavedSet.getSavedSetId() != null) {
            	BsavedSet duplicate = new BsavedSet();
            	// For a stored set, the name clash is checked within the first listed repository
            	// when a list is given, and across all repositories otherwise. A match with a
            	// different id is renamed or rejected.
            	if( repositoryIdList != null && repositoryIdList.size() >= 1 ) {
            		duplicate = getSavedSet(bsavedSet.getName(),repositoryIdList.get(0), bsession);
            	}
            	else
            	{
            		duplicate = getSavedSet(bsavedSet.getName(),repId, bsession);
            	}
                if(duplicate != null && duplicate.getSavedSetId().intValue() != bsavedSet.getSavedSetId().intValue()) {
                    // Duplicate object with a different savedSetId
                    if (!renameIfDuplicate) {
                        Object[] vargs = {bsavedSet.getName()};
                        throw new CatalogException(AUDIT_COMPONENT,
                                "savedSet.facade.error.storeSavedSet.duplicate", vargs, bsession);
                    }
                    else{
                        bsavedSet.setName(bsavedSet.getName()+System.currentTimeMillis());
                    }
                }
                // Store as new when the id no longer exists
                duplicate = getSavedSet(bsavedSet.getSavedSetId(), bsession);
                if (!DataAccessHelper.objectExists(bsavedSet, "savedSetId", bsavedSet.getSavedSetId(),
                                                           bsession, session)) {
                    // A vanished id is cleared and the set gets a new creation time, so
                    // saveOrUpdate inserts it as a new row.
                    bsavedSet.setSavedSetId(null);
                    bsavedSet.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
                }
            } else {
                bsavedSet.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
            }

            Buser curUser = bsession.getBuser();
            boolean isSystemUser = false;
            // A failure to determine system-user status is only logged. isSystemUser stays false,
            // so the stricter owner check applies.
            try{
            	isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser(), bsession);
            }
            catch(Exception e)
            {
            	getLogger().warning(e.getMessage());
            }
            // User id 1 and system users may store sets owned by someone else. Any other caller
            // must own the set or leave the owner empty.
            if( curUser.getUserId().intValue() != 1 ) {
                if( bsavedSet.getBuser() != null && 
                	bsavedSet.getBuser().getUserId().intValue() != curUser.getUserId().intValue() && isSystemUser == false ) {
					Object[] vargs = {bsavedSet.getName()};
					throw new CatalogException(AUDIT_COMPONENT,
							"savedSet.facade.error.modifySavedSet", vargs, bsession);
                }
            }

            // The last-update user and time are stamped on every store, whether the set is new or
            // existing.
            bsavedSet.setLastUpdateBy(curUser.getUserId());
            bsavedSet.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

            // Remove the previous repository links when they are to be replaced
            if( replaceRepositories && bsavedSet.getSavedSetId() != null ) {
                // Old links are removed only when replaceRepositories is true and the set already
                // has an id. With replaceRepositories false, the existing links stay and the ids
                // in repositoryIdList are added on top of them.
                DataAccessHelper.sessionDelete(session,
                                               "from BsavedSetRepo ssr where ssr.bsavedSet.savedSetId",
                                               "id",
                                               bsavedSet.getSavedSetId());
            }

            bsavedSet.setBsavedSetRepos(new java.util.HashSet<BsavedSetRepo>());
            try {
               session.saveOrUpdate(bsavedSet);
            } catch (Exception e) {
                // There might be a duplication condition
                bsavedSet.setName(bsavedSet.getName() + System.currentTimeMillis());
                session.saveOrUpdate(bsavedSet);
            }

            // First commit: the saved set row is saved before any link. If the link phase fails
            // afterwards, the catch block can roll back only the second transaction, so the saved
            // set stays stored without the new links.
            DataAccessHelper.commitHibernateTrx(trx);

            if( repositoryIdList != null && repositoryIdList.size() > 0) {
            	trx = session.beginTransaction();
                Set<BsavedSetRepo> savedSetRepoSet = new HashSet<BsavedSetRepo>();
                Iterator<Long> iter = repositoryIdList.iterator();
                while (iter.hasNext() ) {
                	Long repositoryId = iter.next();

                    // Each link is written from id-only stubs of the repository and the saved set,
                    // and the same stubs are collected for the returned set.
                    BsavedSetRepo savedSetRepo = new BsavedSetRepo();
                    savedSetRepo.setBmasterRepository(new BmasterRepository());
                    savedSetRepo.getBmasterRepository().setMasterRepositoryId(repositoryId);
                    savedSetRepo.setBsavedSet(new BsavedSet());
                    savedSetRepo.getBsavedSet().setSavedSetId(bsavedSet.getSavedSetId());

                    session.saveOrUpdate(savedSetRepo);

                    savedSetRepoSet.add(savedSetRepo);
                }

                // Add the new savedSet repositories
                DataAccessHelper.commitHibernateTrx(trx);
                // The returned set carries the link stubs just written, in place of the empty
                // collection set before saving.
                bsavedSet.setBsavedSetRepos(savedSetRepoSet);
            }
        }

        catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {bsavedSet.getName()};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet",
                        vargs, ie, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return bsavedSet;
    }

    /**
     * Move Refresh SavedSet To Prod
     */
    public BsavedSet moveRefreshSavedSetToProd(Long savedSetId,  BmasterRepository masterRepo, Bsession bsession)
            throws CatalogException {

        // Initialize result
        CallableStatement stmt = null;
        BsavedSet bsavedSet = null;
        CustomDbConnection customConnection = null;
        java.sql.Connection conn = null;

        try {

            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - savedSetId: ").append(savedSetId).toString());

            // The saved set is read through getSavedSet in its own Hibernate session, while the
            // procedure runs on the JDBC connection opened above.
            bsavedSet = getSavedSet(savedSetId, bsession);

            boolean allowPromote = false;

            Buser curUser = bsession.getBuser();

            // Promotion is allowed for user id 1, for a set with no owner, for the set's owner, or
            // for a system user. Failing those, it is still allowed for a set whose shared flag is
            // 1. Otherwise the modifySavedSet error is raised before the database is touched.
            allowPromote = (curUser.getUserId().intValue() == 1 ||
                    bsavedSet.getBuser() == null ||
                    bsavedSet.getBuser().getUserId().intValue() == curUser.getUserId().intValue() ||
                    DataAccessHelper.isSystemUser(bsession.getBuser()));
            if( !allowPromote )
            {
                if( bsavedSet.getSharedInd() != null && bsavedSet.getSharedInd().intValue() == 1 )
                {
                    allowPromote = true;
                }
            }
            if( !allowPromote )
            {

                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT,
                    "savedSet.facade.error.modifySavedSet", vargs, bsession);

            }

            // SQL Server and PostgreSQL run the same epim_move_saved_set_to_prod call. Parameter 1
            // is the saved set id and parameter 2 the target repository id, or a BIGINT NULL when
            // none is given. Parameter 3 is a BIGINT output that this method does not read.
            if( DataAccessHelper.isSQLServer() )
            {
                StringBuffer sqlBuf = new StringBuffer();
                sqlBuf.append("{ call epim_move_saved_set_to_prod(?, ?, ?) }");

                stmt = conn.prepareCall(sqlBuf.toString());
                stmt.setLong(1, (bsavedSet.getSavedSetId()).longValue());
                if( masterRepo != null && masterRepo.getMasterRepositoryId() != null ) {
                    stmt.setLong(2, masterRepo.getMasterRepositoryId().longValue());
                }
                else {
                    stmt.setNull(2, Types.BIGINT);
                }

                stmt.registerOutParameter(3, Types.BIGINT);
                stmt.execute();
                stmt.close();
                conn.commit();
            }
            else if ( DataAccessHelper.isPostgreSQL() )
            {

                StringBuffer sqlBuf = new StringBuffer();
                sqlBuf.append("{ call epim_move_saved_set_to_prod(?, ?, ?) }");

                stmt = conn.prepareCall(sqlBuf.toString());
                stmt.setLong(1, (bsavedSet.getSavedSetId()).longValue());
                if( masterRepo != null && masterRepo.getMasterRepositoryId() != null ) {
                    stmt.setLong(2, masterRepo.getMasterRepositoryId().longValue());
                }
                else {
                    stmt.setNull(2, Types.BIGINT);
                }

                stmt.registerOutParameter(3, Types.BIGINT);
                stmt.execute();
                stmt.close();
                conn.commit();
            }
            else
            {
                // Any other database gets a plain Exception; the catch block rolls back the
                // connection and wraps it with the storeSavedSet message.
                throw new Exception("SavedSetFacade.moveRefreshSavedSetToProd notsupported in Oracle.");

            }

            conn.commit();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                if (conn != null) {
                    conn.rollback();
                }

            } catch (Exception ie) {
            	getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet", vargs, e,
                    bsession);
        } finally {
            // Failures while closing the statement and while releasing the connection are each
            // swallowed on their own.
            try {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ie)
                {}
                try {
                    if (customConnection != null) {
                        customConnection.closeIfLocal();
                    }
                } catch (Exception ie)
                {}
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet", vargs, ie,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        // Returns the saved set as it was read before the procedure ran, not as the procedure
        // changed it.
        return bsavedSet;

    }

    /**
     * Delete the SavedSet and repositories it's attached to
     */
    public boolean deleteSavedSet(BsavedSet bsavedSet, Bsession bsession)
            throws CatalogException {

        // Initialize result
        boolean returnValue = true;
        Transaction trx = null;

        PreparedStatement st = null;

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        
        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
            
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(bsavedSet.getName()).toString());
            // The Hibernate transaction is opened before the owner check, while the JDBC deletes
            // below commit on their own before it.
            trx = session.beginTransaction();
            Buser curUser = bsession.getBuser();

            // Only the owner or a system user may delete the saved set

            if( bsavedSet.getBuser().getUserId().intValue() != curUser.getUserId().intValue() && !DataAccessHelper.isSystemUser(curUser, bsession)) {
            {
                // Only the owner or a system user may delete. bsavedSet must carry a non-null
                // owner, because its user id is read for the comparison.
                Object[] vargs = {bsavedSet.getName()};
                throw new CatalogException(AUDIT_COMPONENT,
                "savedSet.facade.error.modifySavedSet", vargs, bsession);
            }
            }

            // delete item in B_SAVED_SET_ITEM before delete B_SAVED_SET
            if (DataAccessHelper.isSQLServer)
            {
                // Items go before the saved set row. SQL Server uses deleteEfficiently with a
                // batch size of 10000. Other databases get one DELETE whose subquery takes at most
                // 10000 item ids through LIMIT, handed to deleteEfficientlyWithLimit.
                DataAccessHelper.deleteEfficiently( conn, "B_SAVED_SET_ITEM",
                "saved_set_item_id", 10000, " WHERE saved_set_id = " + bsavedSet.getSavedSetId());
            }
            else {
                String sql = "DELETE FROM B_SAVED_SET_ITEM "+
                "WHERE saved_set_item_id in ( select saved_set_item_id from b_saved_set_item " +
                "where saved_set_id = " + bsavedSet.getSavedSetId() + " limit 10000) ";
                DataAccessHelper.deleteEfficientlyWithLimit(conn, sql);
            }
            
            // unlink code set auto creation from the saved set
            String sql = "UPDATE B_CODE_SET_AUTO_CREATE SET SAVED_SET_ID = null where SAVED_SET_ID = "+  bsavedSet.getSavedSetId().intValue() + 
            "";            
            // Rows in B_CODE_SET_AUTO_CREATE that point at this saved set get SAVED_SET_ID set to
            // null. The commit makes the item deletes and this update durable before the Hibernate
            // deletes run.
            st = conn.prepareStatement(sql);
            st.execute();
            conn.commit();
            // Remove the repository links
            DataAccessHelper.sessionDelete(session,
                    "from BsavedSetRepo ssr where ssr.bsavedSet.savedSetId", "id",
                    bsavedSet.getSavedSetId());

            //  Delete main object
           DataAccessHelper.sessionDelete(session, "from BsavedSet ss where ss.savedSetId", "id", bsavedSet.getSavedSetId());


            // Commits the removal of the link rows and of the saved set row, both done through
            // sessionDelete on the Hibernate session. The JDBC work above is already committed.
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {bsavedSet.getName()};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.deleteSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (Exception ie)
                {}
                // The Hibernate session is closed before the JDBC connection. A failure closing
                // the session becomes a CatalogException with empty arguments, while a failure
                // closing the connection is ignored.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.deleteSavedSet",
                        vargs, ie, bsession);
            }
            
			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}

        }

        getLogger().log(Level.INFO, "Exit");
        // Returns true on every path that does not throw.
        return returnValue;
    }





	 /**
	  * Delete the SavedSet and repositories it's attached to
	  */
	 public boolean deleteSavedSet(Long  savedSetId, Bsession bsession)
	         throws CatalogException {
	
	     // Initialize result
	     boolean returnValue = true;
	     Transaction trx = null;
	
	     PreparedStatement st = null;
	
	     CustomHibernateSession chSession = null;
	     CustomDbConnection customConnection = null;
	     
	     try {
	         // get jdbc connection, bypass hibernate
	         customConnection = new CustomDbConnection();
	         java.sql.Connection conn = customConnection.getConnection();
	         
	         // Start the Hibernate Session
	         chSession = new CustomHibernateSession(factory);
	         Session session = chSession.getSession();
	         getLogger().log(Level.INFO,
	                 new StringBuilder("Enter - savedSetId: ").append(savedSetId).toString());
	         trx = session.beginTransaction();
	         Buser curUser = bsession.getBuser();
	
	         // Only the owner or a system user may delete the saved set
			 
	         BsavedSet bsavedSet = getSavedSet(savedSetId, bsession);
	         // The set is read first, in its own session, to check that it exists and who owns it.
	         // A missing set raises SavedSetNotFound with the id.
	         if( bsavedSet == null )
	         {
	         	Object[] vargs = {savedSetId};
            	throw new CatalogException(AUDIT_COMPONENT,
                	"savedSet.facade.error.delete.SavedSetNotFound", vargs, bsession);
	         }
	         
	         if( bsavedSet.getBuser().getUserId().intValue() != curUser.getUserId().intValue() && !DataAccessHelper.isSystemUser(curUser, bsession))  
	         {
	            Object[] vargs = {bsavedSet.getName()};
	            throw new CatalogException(AUDIT_COMPONENT,
	            	"savedSet.facade.error.modifySavedSet", vargs, bsession);
	         }

	         
	         // unlink code set auto creation from the saved set
	         String sql = "UPDATE B_CODE_SET_AUTO_CREATE SET SAVED_SET_ID = null where SAVED_SET_ID = "+  bsavedSet.getSavedSetId().intValue() + 
	         "";            
	         // In this overload the code set references are cleared and committed before the items
	         // are deleted. Items are always removed with deleteEfficiently in batches of 10000,
	         // whatever the database.
	         st = conn.prepareStatement(sql);
	         st.execute();
	         conn.commit();
	         
	         
	         DataAccessHelper.deleteEfficiently( conn, "B_SAVED_SET_ITEM",
	         "saved_set_item_id", 10000, " WHERE saved_set_id = " + savedSetId);
	         
	         
	         // Remove the repository links
	         DataAccessHelper.sessionDelete(session,
	                 "from BsavedSetRepo ssr where ssr.bsavedSet.savedSetId", "id",
	                 savedSetId);
	
	         //  Delete main object
	        DataAccessHelper.sessionDelete(session, "from BsavedSet ss where ss.savedSetId", "id", savedSetId);
	
	
	         DataAccessHelper.commitHibernateTrx(trx);
	
	     } catch (Exception e) {
	         getLogger().log(Level.SEVERE,
	                 new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
	         try {
	             DataAccessHelper.handleSessionException(trx);
	         } catch (Exception ee) {
	             getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
	         }
	         if (e instanceof CatalogException) {
	             throw (CatalogException) e;
	         }
	         Object[] vargs = {savedSetId};
	         throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.deleteSavedSet", vargs, e,
	                 bsession);
	     } finally {
	         try {
	             try {
	                 if (st != null) {
	                     st.close();
	                 }
	             } catch (Exception ie)
	             {}
	             if (chSession != null) {
	                 chSession.closeIfLocal();
	             }
	         } catch (Exception ie) {
	             getLogger().log(Level.SEVERE,
	                     new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
	             Object[] vargs = {};
	             throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.deleteSavedSet",
	                     vargs, ie, bsession);
	         }
	         
	 			try {
	 				if (customConnection != null) {
	 				    customConnection.closeIfLocal();
	 				}
	 			} catch (Exception ie) {
	 			}
	
	     }
	
	     getLogger().log(Level.INFO, "Exit");
	     return returnValue;
	 }

    /**
     * Add the new repository from the master repository into the saved set
     */
    public boolean addRepoToSavedSet(BmasterRepository repo, Long savedSetId
                                       , Bsession bsession)
            throws CatalogException {

        // Initialize result
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());
            trx = session.beginTransaction();

            // Check if link exists, add only if link does not exist
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                // Looks for a link matching both the repository id and the saved set id inside the
                // transaction. A new link row is saved only when none exists, so repeated calls
                // leave a single link.
                SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
                                                       repo.getMasterRepositoryId());
                searchCriteria.add(mySearchCriteria);
                mySearchCriteria = new SearchCriteria("bsavedSet.savedSetId", "=",
                                                           savedSetId);
                searchCriteria.add(mySearchCriteria);

                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

                List<BsavedSetRepo> savedSetRepoList = DataAccessHelper.executeQuery(bsession,
                                                                                          session,
                                                   new BsavedSetRepo(),
                                                   searchCriteria,
                                                   sortCriteria);

                // if not exists
                if(savedSetRepoList.size() == 0) {
                    // Add the new repository into the saved set
                    BsavedSetRepo savedSetRepo = new BsavedSetRepo();
                    savedSetRepo.setBmasterRepository(new BmasterRepository());
                    savedSetRepo.getBmasterRepository().setMasterRepositoryId(repo.getMasterRepositoryId());
                    savedSetRepo.setBsavedSet(new BsavedSet());
                    savedSetRepo.getBsavedSet().setSavedSetId(savedSetId);

                    session.saveOrUpdate(savedSetRepo);
                }

            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {repo.getMasterRepositoryId(), savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {repo.getMasterRepositoryId(), savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet", vargs, ie,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        // Returns true whether the link was added or already existed.
        return returnValue;
    }

    /**
     * Add the item of the master repository into the saved set
     */
    public boolean addItemToSavedSet(CustomRepositoryItem item, Long savedSetId
                                       , Bsession bsession)
            throws CatalogException {

        // Initialize result
        Transaction trx = null;
        // item must be non-null; its item id and repository id drive the two steps below.
        Long itemId = item.getItemId();

        boolean returnValue = true;

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        
        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
        	
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());

            // add the repository link into B_SAVED_SET_REPO if it does not exist yet
            checkSavedSetRepoEntry(item.getRepositoryId(), savedSetId, conn);

            // check if exists, add into b_saved_set_item if itemId and ssId not exists
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Before this check, the repository link is ensured and committed on the JDBC
            // connection, so it stays even if the item insert later fails. The item lookup then
            // runs through Hibernate. When the item is already in the set, the method returns
            // false without writing.
            SearchCriteria mySearchCriteria = new SearchCriteria("itemId", "=",itemId);
            searchCriteria.add(mySearchCriteria);
            mySearchCriteria = new SearchCriteria("bsavedSet.savedSetId", "=",savedSetId);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BsavedSetItem> savedSetItemList = DataAccessHelper.executeQuery(bsession,
                                                                                      session,
                                               new BsavedSetItem(),
                                               searchCriteria,
                                               sortCriteria);

            // if not exists
            if(savedSetItemList.size() > 0) {
            	returnValue = false;
            }
            else {

                // The transaction is begun only when an insert is needed, so trx is still null in
                // the catch block when the failure happened earlier.
                trx = session.beginTransaction();
                // Add the new item into the saved set
                BsavedSetItem savedSetItem = new BsavedSetItem();
                savedSetItem.setItemId(itemId);
                savedSetItem.setBsavedSet(new BsavedSet());
                savedSetItem.getBsavedSet().setSavedSetId(savedSetId);
                session.saveOrUpdate(savedSetItem);

                DataAccessHelper.commitHibernateTrx(trx);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
               if(trx != null) trx.rollback();
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {itemId, savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {}

			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}

        }

        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    }
    
    
    /**********************************************************************************
     * constructListOfStrings: Cut off itemIdList into list of itemId Strings with at most
     * 1000 items within each element. e.g. (1000 items) + (1000 items) + (2 items)
     * @param itemIdList (array-list of CustomRepositoryItem or Long)
     * @return String array of itemId list, in String format
     ***********************************************************************************/
    private  ArrayList<String>  constructListOfStrings(ArrayList<?> itemIdList) throws Exception{
        int cnt = 0;
        boolean first = true;
        ArrayList<String> returnList = new ArrayList<String>();
        
        getLogger().log(Level.INFO, "Enter");
        // Elements must be CustomRepositoryItem objects or Long ids; anything else fails the Long
        // cast. A null list gives an empty result.
        if( itemIdList != null) {
            Iterator<?> iter = itemIdList.iterator();
            String inString = "";
            while (iter.hasNext()) {
                Long itemId = null;
                Object o = iter.next();
                // elements are either repository items or item ids
                if( o instanceof CustomRepositoryItem ) {
                    itemId = ((CustomRepositoryItem) o).getItemId();
                } 
                else {
                    itemId = (Long) o;
                }
                cnt++;
                
                if (first) {
                    first = false;
                } 
                else {
                    inString = inString + ",";
                }
                inString = inString + itemId.longValue();
                // The count passes 999 on the thousandth id, which closes that chunk and starts a
                // new one. For example, 2002 ids give chunks of 1000, 1000 and 2.
                if (cnt > 999) {
                    returnList.add(inString);
                    cnt = 0;
                    first = true;
                    inString = "";
                }
            }

            // Adds the final partial chunk. An input whose size is an exact multiple of 1000
            // leaves nothing to add here.
            if (inString != null && inString.trim().length() > 0) { // remaining items
                returnList.add(inString);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    
    
    /**********************************************************************************
     * Check Save set Repository entries for itemId list and SavedSetId
     * @param itemIdList list of itemId
     * @param savedSetId
     ***********************************************************************************/
    private void checkSavedSetRepoEntriesForItems(ArrayList<?> itemIdList
											      ,Long savedSetId) throws Exception{
		ResultSet rs = null;
    	PreparedStatement st = null;
    	
    	getLogger().log(Level.INFO, new StringBuilder("Enter ").append(" savedSetId: ").append(savedSetId).toString());
		CustomDbConnection customConnection = null;			
		try{
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection();
			// Works on its own connection. Each chunk of up to 1000 ids becomes one query for the
			// distinct repositories of those items. Every repository found gets a link through
			// checkSavedSetRepoEntry, which commits on this same connection.
			ArrayList<String> itemInStringList = constructListOfStrings( itemIdList);    
			if( itemInStringList != null && itemInStringList.size() > 0 ){
				Iterator<String> iter = itemInStringList.iterator();
				while (iter.hasNext()) {
					String inString = iter.next();
					String sql = "SELECT distinct repository_id from B_MASTER_REPOSITORY_ITEM where item_id in (" + inString + ")";
					getLogger().log(Level.INFO, new StringBuilder("sql: ").append(sql).toString());
					st = conn.prepareStatement(sql);
					rs = st.executeQuery();	
					while(rs.next())
				    {
				    	int repoId = rs.getInt(1);
				    	checkSavedSetRepoEntry(new Long(repoId), savedSetId, conn);
				    }
					rs.close();
					st.close();
				}
			}
			getLogger().log(Level.INFO, "Exit");
		} catch (Exception e) {
			// Failures are logged at INFO and rethrown unchanged; the finally block still releases
			// the statement and the connection.
			getLogger().log(Level.INFO, new StringBuilder("exception: ").append(e.getMessage()).toString());
	        throw e;
		} finally {
			try{
				if (rs != null) {
					rs.close();
				}
			}catch( Exception ie){}
			  try {
				if (st != null) {
		            st.close();
				}
			  }catch( Exception ie){}
			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {}
		}	
	}
	    
    /**********************************************************************************
     * Add the B_SAVED_SET_REPO entry for the repository and saved set if it is missing
     * (SQL Server and PostgreSQL)
     * @param repoId
     * @param savedSetId
     * @param conn
     ***********************************************************************************/
	private void checkSavedSetRepoEntry(Long repoId, Long savedSetId, java.sql.Connection conn ) throws Exception{
	    PreparedStatement st = null;
	    getLogger().log(Level.INFO, new StringBuilder("Enter ").append(" savedSetId: ").append(savedSetId).toString());
		try{
			// Nothing happens for a null repoId. The insert is guarded by a NOT EXISTS test, so an
			// existing link is left alone. For saved set 5 and repository 3, SQL Server runs IF
			// NOT EXISTS (... saved_set_id = 5 and master_repository_id = 3) INSERT ... VALUES
			// (5,3). PostgreSQL runs INSERT ... SELECT 5,3 where not exists (...).
			if( repoId != null){
				String insertSql = "";
				int ssId = savedSetId.intValue();
				if( DataAccessHelper.isSQLServer ){
					insertSql = "IF NOT EXISTS (select saved_set_repo_id from b_saved_set_repo where saved_set_id = "+ ssId +
	                  " and master_repository_id = " + repoId + ") " +
		              "INSERT into B_SAVED_SET_REPO "+
		              "(saved_set_id, master_repository_id) VALUES ("+
		              ssId + "," +
		              repoId + ")";  
				}
				else if(DataAccessHelper.isPostgreSQL){
					insertSql = "INSERT into B_SAVED_SET_REPO "+
		              "(saved_set_id, master_repository_id) "+
		              "SELECT " + ssId+"," + repoId +
		              "  where not exists (select 1 from B_SAVED_SET_REPO " +
		              "where saved_set_id="+ ssId + " and master_repository_id="+ repoId+")";
				}
	             
	             getLogger().log(Level.INFO, new StringBuilder("insertSql: ").append(insertSql).toString());
	             st = conn.prepareStatement(insertSql);
	             st.execute();
	             // Commits on the connection the caller passed in, so any other uncommitted work
	             // on that connection is committed too. The connection itself stays open for the
	             // caller.
	             conn.commit();
	             st.close();
			}
         getLogger().log(Level.INFO, "Exit");
		} catch (Exception e) {
			getLogger().log(Level.INFO, new StringBuilder("exception: ").append(e.getMessage()).toString());
	        throw e;
		} finally {
			try {
				if (st != null) {
		            st.close();
				}
			}catch( Exception ie){}
		}	
	}


    /**
     * Add the items of the master repository into the saved set
     */
    public ArrayList<String> addItemsToSavedSet(ArrayList<?> itemIdList, Long savedSetId
                                       , Bsession bsession)
            throws CatalogException {

        // Initialize result
        PreparedStatement st = null;

        // Initialize result
        Long itemId = null;
        ArrayList<String> returnList = new ArrayList<String>();
        ArrayList<String> alreadyInList = new ArrayList<String>();
        // A commit follows once the counter passes 200, and the counter then restarts at 0. With
        // 450 items, commits come after the 201st and 402nd inserts, and the final commit after
        // the loop covers the last 48.
        int COMMIT_SIZE = 200;

        CustomDbConnection customConnection = null;
        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());

            int cnt=0;

            if( itemIdList != null && itemIdList.size() > 0 ) {

                String sql = ""; 
                // Both dialects insert the pair only if it is not already present, and both take
                // their parameters in the same order: 1 and 3 are the saved set id, 2 and 4 the
                // item id. That shared order lets the loop below bind positions 2 to 4 the same
                // way on either database.
                if (DataAccessHelper.isSQLServer){
                	sql = "if not exists (select item_id from B_SAVED_SET_ITEM where SAVED_SET_ID=? and item_id=?) " +
                    "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) values (?,?)";                  
                }
                else if (DataAccessHelper.isPostgreSQL) {
                    sql = "INSERT into B_SAVED_SET_ITEM (saved_set_id, item_id) " +
                    "SELECT ?,? "+
                    " where not exists (select 1 from B_SAVED_SET_ITEM " +
                    "where saved_set_id=? and item_id=?)";                    
                }

                st = conn.prepareStatement(sql);
                // Parameter 1 is bound once; JDBC keeps a bound value across executions until it
                // is replaced or cleared, so only positions 2 to 4 change per item. Before the
                // loop, checkSavedSetRepoEntriesForItems creates repository links for all listed
                // items on a separate connection.
                st.setLong(1, savedSetId.longValue() );
                // before add items to saved set, check b_saved_set_repo records for items and saved set
                checkSavedSetRepoEntriesForItems(itemIdList, savedSetId);
                
                Iterator<?> itemIter = itemIdList.iterator();
                while (itemIter.hasNext()) {
                    cnt++;
                    // Elements may be CustomRepositoryItem objects or Long ids, as in
                    // constructListOfStrings.
                    Object o = itemIter.next();
                    // elements are either repository items or item ids
                    if( o instanceof CustomRepositoryItem ) {
                        itemId = ((CustomRepositoryItem) o).getItemId();
                    } else {
                        itemId = (Long) o;
                    }

                    st.setLong(2, itemId.longValue() );
                    st.setLong(3, savedSetId.longValue() );
                    st.setLong(4, itemId.longValue() );
                    
                    st.execute();
                    if( cnt > COMMIT_SIZE) {
                        cnt = 0;
                        conn.commit();
                    }

                }
                
                // Nothing in this method adds to alreadyInList, so the result is the single
                // success message with the saved set id in place of {0}.
                if( alreadyInList.size() == 0 ) {
                    String[] vargs0 = {savedSetId.toString()};
                    returnList.add(produceMsg(envMgr.getMessageByLocale("savedSet.facade.error.addItemToSavedSet.success", bsession), vargs0));
                }
                else if( alreadyInList.size() != itemIdList.size() ) {
                    String[] vargs0 = {savedSetId.toString()};
                    returnList.add(produceMsg(envMgr.getMessageByLocale("savedSet.facade.error.addItemToSavedSet.success", bsession), vargs0));
                    returnList.add("Except for the following: ");
                    returnList.addAll(alreadyInList);
                }
                else {
                    returnList.addAll(alreadyInList);
                }
            }

                // The final commit also runs when the list is empty; the returned list is then
                // empty too.
                conn.commit();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            // itemId in the error arguments is the last item processed, or null if the failure
            // came before the loop.
            Object[] vargs = {itemId, savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ie) {}

			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}

        }

        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    /**
     * Creates a new Saved Set and adds the given item ids to it
     */
    public BsavedSet createSavedSetAndAddItems(BmasterRepository repo,
                                               HashSet<Long> itemIdSet, boolean isTemporarySavedSet,
                                               Bsession bsession)
            throws CatalogException {

        boolean replaceRepositories = true;
        BsavedSet savedSet = new BsavedSet();

        if(isTemporarySavedSet) {
            savedSet.setTemporaryInd(new Long(1));
        }
        //Name the saved set after the repository
        savedSet.setName(repo.getName() + System.currentTimeMillis());
        savedSet.setSharedInd(new Long(0));
        savedSet.setBuser(new Buser());
        savedSet.getBuser().setUserId(bsession.getBuser().getUserId());
        ArrayList<Long> repoIdList = new ArrayList<Long>();
        repoIdList.add(repo.getMasterRepositoryId());
        // store saved set before adding items
        savedSet = storeSavedSet(savedSet, repoIdList, replaceRepositories, bsession);
        
        // storeSavedSet stores and commits the set before any item is inserted. An insert failure
        // later leaves the set in place, holding the items committed so far.
        Long savedSetId = savedSet.getSavedSetId();
        PreparedStatement st = null;

        // Initialize result
        Long itemId = null;
        int COMMIT_SIZE = 200;

        CustomDbConnection customConnection = null;
        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());

            int cnt=0;

            if( itemIdSet != null && itemIdSet.size() > 0 ) {

                // A plain INSERT with no existence check: the set has just been created, and a
                // HashSet holds each id once. No per-item link check is made; the only link is the
                // one to repo written by storeSavedSet.
                String sql = "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) values (?,?)";
                st = conn.prepareStatement(sql);
                st.setLong(1, savedSetId.longValue() );

                Iterator<Long> itemIter = itemIdSet.iterator();
                while (itemIter.hasNext()) {
                    cnt++;
                    itemId = itemIter.next();
                    st.setLong(2, itemId.longValue() );
                    st.execute();
                    // Commits after every 201 inserts, as in the list-based addItemsToSavedSet,
                    // with the remainder committed after the loop.
                    if( cnt > COMMIT_SIZE) {
                        cnt = 0;
                        conn.commit();
                    }

                }

            }

                conn.commit();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ie) {}

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ie) {
            }

        }

        getLogger().log(Level.INFO, "Exit");
        return savedSet;
        
    }
    
    /**
     * Add the items of the master repository into the saved set, selecting each item
     * by its primary key values.
     */
    public void addItemsToSavedSet(
    		Collection<HashMap<Long,String>> itemPkLists, Long savedSetId, Long repoId, Bsession bsession)
            throws CatalogException {

        PreparedStatement st = null;

        
        int COMMIT_SIZE = 200;

        CustomDbConnection customConnection = null;
        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());

            int cnt=0;

            if( itemPkLists != null && itemPkLists.size() > 0 ) {

            	Iterator<HashMap<Long,String>> itemIter = itemPkLists.iterator();
                while (itemIter.hasNext()) {
                    cnt++;
                    HashMap<Long,String> pkHash = itemIter.next();
                    
                    // Select the item by its primary key columns
                    String sql = "insert into B_SAVED_SET_ITEM (SAVED_SET_ID,ITEM_ID) select '" +
			   			savedSetId +
						"', item_id from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID="
						+ repoId;
                    // Each map produces one INSERT ... SELECT that copies the matching item ids of
                    // repoId. Key i fills PK_COL_i: a null or empty value becomes PK_COL_i is
                    // null, and anything else becomes a bound parameter. For {1=X100, 2=} the text
                    // ends with and PK_COL_1=? and PK_COL_2 is null, with X100 bound.
                    ArrayList<String> pkValues = new ArrayList<String>();
        			// Keys are read as Long 1, 2 and so on up to the map's size. A key missing
        			// from that range is treated as an empty value, and a key above it is never
        			// read.
        			for(int i = 1; i <= pkHash.size(); i++) {
        				String pkStr = pkHash.get(new Long(i));
        				if( pkStr == null || pkStr.length() == 0) {
        					sql = sql + " and PK_COL_" + i + " is null";
        				}else {
	        				sql = sql + " and PK_COL_" + i + "=?";
	        				pkValues.add(pkStr);
        				}
        			}
                    // A new statement is prepared for every map because the SQL text depends on
                    // which columns are null.
                    st = conn.prepareStatement(sql);
                    for (int p = 0; p < pkValues.size(); p++) {
                        st.setString(p + 1, pkValues.get(p));
                    }
                    st.execute();
                    if( cnt > COMMIT_SIZE) {
                        cnt = 0;
                        conn.commit();
                    }

                }

            }

                conn.commit();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {"", savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet", vargs, e,
                    bsession);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ie) {}

			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}

        }

        getLogger().log(Level.INFO, "Exit");
    }


    /**
     * Add the items of the master repository into the saved set, using the where clause
     * of a query, in blocks of item ids.
     */
    public void addItemsToSavedSet(String queryStr, Long savedSetId
			, Bsession bsession, Session session)
			throws CatalogException {

		// Initialize result
		Long itemId = null;
		int blockSize = 10000;
		PreparedStatement st = null;
        PreparedStatement insertSt = null;
        PreparedStatement repeatSt = null;

		ResultSet rs = null;

		 CustomDbConnection customConnection = null;
		try {
			// get jdbc connection, bypass hibernate
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection();
			getLogger().log(Level.INFO,
					new StringBuilder("Enter - bsavedSet: ").append(
							savedSetId).toString());

			// Rebuild query
			int wherePos = queryStr.toLowerCase().indexOf("where");
			// Keeps the text from the first where onward, matched without regard to case. queryStr
			// must contain where, since otherwise indexOf gives -1 and substring throws. Its
			// clause must refer to the item table by the alias t, which the statements below use.
			String whereClause = queryStr.substring(wherePos);
			String withNoLock = "";
			// On SQL Server the reads use WITH (NOLOCK), so they do not wait on row locks held by
			// other transactions.
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}
			String sql = "Select MIN(t.item_id) FROM B_MASTER_REPOSITORY_ITEM t "+withNoLock+" "
					+ whereClause;
			String repeatSql = "Select MIN(t.item_id) FROM B_MASTER_REPOSITORY_ITEM t "+withNoLock+" "
					+ whereClause
					+ " AND t.item_id >= ?";
			String insertSql = "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) "
					+ "select "
					+ savedSetId.intValue()
					+ ", t.item_id FROM B_MASTER_REPOSITORY_ITEM t "+withNoLock+" "
					+ whereClause+" AND t.item_id "
					+ " >= ? AND t.item_id  < ?";

			insertSt = conn.prepareStatement(insertSql);
			repeatSt = conn.prepareStatement(repeatSql);
			st = conn.prepareStatement(sql);

			// Item ids are copied in windows of blockSize. If the lowest matching id is 5, ids 5
			// to 10004 are inserted, and the next window starts at the lowest matching id of at
			// least 10005. Each window is committed on its own.
			rs = st.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				rs.close();
				st.close();
                // MIN over no rows is NULL, and getLong turns NULL into 0, which ends the loop; an
                // id of 0 or below ends it as well.
                while(id > 0){
                	insertSt.setLong(1, id);
					insertSt.setLong(2, id+blockSize);
		 			insertSt.execute();
		 			conn.commit();
		 			repeatSt.setLong(1, id+blockSize);
					rs = repeatSt.executeQuery();
					if(rs.next()) {
						id = rs.getLong(1);
					}else {
						id = 0;
					}

                }
			}
			conn.commit();

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					new StringBuilder("EXCEPTION: ").append(e.getMessage())
							.toString());
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { itemId, savedSetId };
			throw new CatalogException(AUDIT_COMPONENT,
					"savedSet.facade.error.addItemToSavedSet", vargs, e,
					bsession);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ie) {
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ie) {
			}
			try {
				if (insertSt != null) {
					insertSt.close();
				}
			} catch (Exception ie) {
			}
            try {
				if (repeatSt != null) {
					repeatSt.close();
				}
			} catch (Exception ie) {
			}

		  try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}

		}

		getLogger().log(Level.INFO, "Exit");
	}

    
    /**
     * Remove an item from the saved set
     */
    public boolean removeItemFromSavedSet(CustomRepositoryItem item, Long savedSetId
                                       , Bsession bsession)
            throws CatalogException {

        // Initialize result
        Transaction trx = null;
        Long itemId = item.getItemId();

        boolean returnValue = true;
        CustomHibernateSession chSession = null;
        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());
            trx = session.beginTransaction();

            // check if exists, remove if itemId and ssId is exists in B_SAVED_SET_ITEM
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Finds the item row by item id and saved set id. Exactly one match is deleted; any
            // other count returns false without deleting. The entity is evicted from the session
            // before session.delete is called on it.
            SearchCriteria mySearchCriteria = new SearchCriteria("itemId", "=",itemId);
            searchCriteria.add(mySearchCriteria);
            mySearchCriteria = new SearchCriteria("bsavedSet.savedSetId", "=",savedSetId);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BsavedSetItem> savedSetItemList = DataAccessHelper.executeQuery(bsession,
                                                                                      session,
                                               new BsavedSetItem(),
                                               searchCriteria,
                                               sortCriteria);

            // if exists
            if(savedSetItemList.size() == 1) {
                	BsavedSetItem savedSetItem = savedSetItemList.get(0);
                    session.evict(savedSetItem);
                session.delete(savedSetItem);
            }
            else {
                returnValue = false;
            }

            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {itemId, savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.removeItemFromSavedSet",
                                       vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {itemId, savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.removeItemFromSavedSet",
                                           vargs, ie, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    }
    
    /**
     * Remove items from the saved set by item id
     */
    public ArrayList<String> removeItemsFromSavedSetByItemId(ArrayList<String> itemIdList, Long savedSetId, Bsession bsession)
            throws CatalogException {

        // Initialize result
        Transaction trx = null;
        ArrayList<String> returnList = new ArrayList<String>();
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        
        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
            java.sql.Connection conn = customConnection.getConnection();
        	
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());
            trx = session.beginTransaction();

            if(itemIdList != null && itemIdList.size() > 0) {
            	// get not exists item list before delete
            	ArrayList<String> notInSetList = getItemIdsNotInSet(savedSetId,itemIdList,conn);
                
            	// Result messages are built before anything is deleted. If some ids are absent,
            	// the list starts with a success line and Except for the following: only when at
            	// least one id was present. It then holds one notInSet line per absent id, naming
            	// its primary key values. If every id is present, the list holds one success line
            	// naming the saved set.
            	if(notInSetList != null && notInSetList.size() > 0)
            	{
	            	if( notInSetList.size() != itemIdList.size() ) {
	                    String[] vargs0 = {};
                        returnList.add(produceMsg(envMgr.getMessageByLocale("savedSet.facade.error.removeItemFromSavedSet.success", bsession), vargs0));
	                    returnList.add("Except for the following: ");
	                }
	            	
	            	// add notexist items
	            	Iterator<String> iter2 = notInSetList.iterator();
	            	while (iter2.hasNext()) {
	            		String itemId = iter2.next();
	            		
	            		// set / get primary key string for fail message
	            		String[] vargs = { getPrimaryKeyString(itemId, conn) };
	            		String notInSetMsg = produceMsg(envMgr.getMessageByLocale("savedSet.facade.error.removeItemFromSavedSet.notInSet", bsession), vargs);
	            		returnList.add(notInSetMsg);
	            	}
                }else {
                    // use the saved set name for the success message
                    String[] vargs0 = {getSavedSetName(savedSetId, conn)};
                    returnList.add(produceMsg(envMgr.getMessageByLocale("savedSet.facade.error.removeItemFromSavedSet.success", bsession), vargs0));
                }
            	
            	// Delete the items in batches of item ids
		        String idINList = "";
		        boolean isFirst = true;
            	// Ids are deleted in IN lists that are flushed whenever i % 100 is 0. Index 0
            	// therefore goes alone, then indexes 1-100, 101-200 and so on. For example, 250
            	// ids give batches of 1, 100 and 100, plus a remainder of 49 deleted after the
            	// loop.
            	for(int i = 0; i < itemIdList.size(); i++)
            	{
            		String itemId = itemIdList.get(i);
            		if( !isFirst ) {
                        idINList = idINList + ",";
                    }
                    idINList = idINList + itemId;
                    
                    if( i % 100 == 0 ) {
						// The ids are inlined into the HQL, so each entry of itemIdList must be a
						// numeric id string.
						DataAccessHelper.sessionDelete(session,"from "
				        		+ BsavedSetItem.class.getSimpleName()
				        		+ " bsi where bsi.bsavedSet.savedSetId = "+ savedSetId
				        		+" AND bsi."+"itemId"+" IN ("+idINList+")");
						isFirst = true;
						idINList="";
					} else {
						isFirst = false;
					}
            	}
            	
            	if( idINList.length() > 0)
            	{
                	//  Delete the remaining items from the saved set
                	DataAccessHelper.sessionDelete(session,"from "
				        		+ BsavedSetItem.class.getSimpleName()
				        		+ " bsi where bsi.bsavedSet.savedSetId = "+ savedSetId
				        		+" AND bsi."+"itemId"+" IN ("+idINList+")");
            	}
                	
            }

            // All batch deletes share the transaction opened at the start and are committed
            // together.
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            // print empty string, for null safety
            Object[] vargs = {(itemIdList==null)?"":itemIdList.toString(), savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet",
                                       vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {(itemIdList==null)?"":itemIdList.toString(), savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.addItemToSavedSet",
                                           vargs, ie, bsession);
            }
			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}

        }

        getLogger().log(Level.INFO, "Exit");
        return returnList;
    }
    
    
    /**
    *  Get Saved set Name by id
    ***/
	private static String getSavedSetName(Long savedSetId, java.sql.Connection conn) throws Exception{
        // Returns an empty string when no saved set has this id.
        String value="";    
        String sql = "select name from B_SAVED_SET where saved_set_id = " + savedSetId.intValue();
        PreparedStatement st = conn.prepareStatement(sql);
        ResultSet rs = st.executeQuery();
        if( rs.next() ){
        	value = rs.getString(1);
        }
        if (rs != null) {
            rs.close();
        }
        st.close();
		return value;
	}
	
	/**
	*  - Method to get the primary key text displayed in the fail
    *    message when removing an item which is not in the saved set
	*  - include attribute name and value
	*  - use comma delimited for multiple primary keys. e.g. Model Number = X100, Color Code = 01
	*  - null key columns are left out
	**/
	private static String getPrimaryKeyString(String itemId, java.sql.Connection conn) throws Exception{
		boolean first = true;
		String value="";    
		String col1=null;
		String col2=null;
		String col3=null;
		String col4=null;
		String col5=null;
		
		// get PK column values; unused columns are null
		String sql = "select pk_col_1, pk_col_2, pk_col_3, pk_col_4, pk_col_5 from B_MASTER_REPOSITORY_ITEM where item_id = " + itemId;
		// The item id is inlined into the SQL. When it is null, the statement is prepared but not
		// run, every column stays null and the result is empty.
		PreparedStatement st = conn.prepareStatement(sql);
		if( itemId != null){
			ResultSet rs = st.executeQuery();
			if( rs.next() ){
				col1 = rs.getString(1);
				col2 = rs.getString(2);
				col3 = rs.getString(3);
				col4 = rs.getString(4);
				col5 = rs.getString(5);
			}
			if (rs != null) {
                rs.close();
            }
		}
		st.close();
		
		// find col name and col value
		String nameSql = "";

		String withNoLock = "";
		
		  
		if (DataAccessHelper.isSQLServer) {
			withNoLock = "WITH (NOLOCK)";
		}
		
		// The attribute name is found by walking from the item to its repository, from the
		// repository to its profile, and then to the B_FORMAT_ATTR row whose sequence_num equals
		// the key column's number.
		nameSql = "select name from B_FORMAT_ATTR "+withNoLock+" where sequence_num = ? and profile_id = " + 
				  "(select profile_id from B_MASTER_REPOSITORY "+withNoLock+" where master_repository_id = " +
				  "(select REPOSITORY_ID from B_MASTER_REPOSITORY_ITEM "+withNoLock+" where item_id = "  + 
				  itemId+"))";
		
		// This one statement is reused for each of up to five name lookups; getAttrName rebinds
		// only the sequence number.
		PreparedStatement st2 = conn.prepareStatement(nameSql);
			
		// col1
		if( col1 != null){
			// Values are escaped with XMLUtils.substituteXmlSpecialChars before joining, and null
			// columns are left out. first tracks whether a comma is needed, so with only columns 2
			// and 4 set, the text is name2 = v2, name4 = v4.
			value = getAttrName(st2,1) + " = " + XMLUtils.substituteXmlSpecialChars(col1);
			first = false; // following values need a comma
		}
    
		// col2 
		if( col2 != null){
			if( !first ) value += ", ";
			value += getAttrName(st2,2)+ " = " + XMLUtils.substituteXmlSpecialChars(col2);
        	if( first ) first = false;
        }
    
		// col3
		if( col3 != null){
			if( !first ) value += ", ";
			value += getAttrName(st2,3)+ " = " + XMLUtils.substituteXmlSpecialChars(col3);
        	if( first ) first = false;
        }	    
    
		// col4
		if( col4 != null){
			if( !first ) value += ", ";
			value += getAttrName(st2,4)+ " = " + XMLUtils.substituteXmlSpecialChars(col4);
        	if( first ) first = false;
        }	 
    
		// col5
		if( col5 != null){
			if( !first ) value += ", ";
			value += getAttrName(st2,5)+ " = " + XMLUtils.substituteXmlSpecialChars(col5);
	        if( first ) first = false;
        }
		
		st2.close();
		
		return value;  
	}
	
	

	/**
	*  Get Attribute Name by sequence number / Column Number
	**/
	private static String getAttrName(PreparedStatement st, long seqNum) throws Exception{
		// Binds the sequence number as parameter 1, so st must have been prepared with that one
		// placeholder. An unmatched number gives an empty name, and the statement is left open for
		// the caller.
		String name="";
		st.setLong(1, seqNum);
		ResultSet rs = st.executeQuery();
		if( rs.next() ){
			name = rs.getString(1);
		}
		if (rs != null) {
            rs.close();
        }
		return name;
	}
    
	
	/**
	 * Method to replace token in resource message to real object name value. e.g. {0} to 
	 * object name. There is no token to replace, if object name does not exists.
	 */
    private static String produceMsg(String msg, String[] params) {
        // Replaces {0}, {1} and so on with the params in order. For the message Added to {0} with
        // params [15], the result is Added to 15. Tokens numbered at or beyond params.length are
        // left as they are.
        String resolvedMsg = msg;
        String replaceToken = "";
        String objName = "";
        for (int i = 0; i < params.length; i++) {
            replaceToken = "{" + i + "}";
            objName = params[i];
            resolvedMsg = StringUtils.replace(
                    resolvedMsg, replaceToken, objName);
        }
        return resolvedMsg;
    }
    
    
    /**********************************************************************************
     * get item id that does not exist in saved set
     * @param savedSetId
     * @param itemIdList list of itemId
     * @return list of string if item id that does not exist in saved set
     ***********************************************************************************/
    private static ArrayList<String> getItemIdsNotInSet(Long savedSetId, ArrayList<String> itemIdList, java.sql.Connection conn) throws Exception{
        ArrayList<String> returnList = new ArrayList<String>();
        // look up each item id in the saved set
        String sql = "select ITEM_ID from B_SAVED_SET_ITEM where ITEM_ID = ? and SAVED_SET_ID = ?";
        // One prepared statement is run once per id. Each id string must parse as a long, or new
        // Long throws NumberFormatException. Ids with no row for this saved set are returned in
        // input order.
        PreparedStatement st = conn.prepareStatement(sql);
        if(itemIdList != null && itemIdList.size() > 0){
        	Iterator<String> iter = itemIdList.iterator();
        	// Collecting not-exist itemIds 
        	while(iter.hasNext()) {
        		String itemId = iter.next();
        		Long itemIdValue = new Long(itemId);
        		st.setLong(1, itemIdValue);
        		st.setLong(2, savedSetId);
        		ResultSet rs = st.executeQuery();
        		if(!rs.next()){
        			returnList.add(itemId);
        		}
        		// close resultset in order to reuse st
        		if (rs != null) {
                    rs.close();
        		}
        	}
        }
    	
        st.close();
    	return returnList;
    }
    
    
    /**
     * Get all item ids in the saved set
     */
    public ArrayList<Long> getItemIdsBySavedSetId(Long savedSetId, Bsession bsession)
         throws Exception {
        // Reads every ITEM_ID of the set in whatever order the database returns; exceptions reach
        // the caller unwrapped.
        ArrayList<Long> itemIdList = new ArrayList<Long>();
        CustomDbConnection customConnection = null;
        try {
        	// get jdbc connection, bypass hibernate
        	customConnection = new CustomDbConnection();
        	java.sql.Connection conn = customConnection.getConnection();
        	
        	String sql = "select ITEM_ID from B_SAVED_SET_ITEM where SAVED_SET_ID =?";
            PreparedStatement st = conn.prepareStatement(sql);
        	st.setLong(1, savedSetId);
    		ResultSet rs = st.executeQuery();
    		while(rs.next()){
    			itemIdList.add(new Long(rs.getLong(1)));
    		}
    		if (rs != null) {
                rs.close();
    		}

            st.close();
            
            return itemIdList;
            
    	} catch (Exception e) {
        	throw e;            
    	} finally {
			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {}
        }
       
    }
    
    
    /**
     * Get item id array list in the saved set and in the repository
     */
    public ArrayList<Long> getItemIdsBySavedSetIdFromRepository(Long savedSetId, Long repositoryId, Bsession bsession)
         throws Exception {
        
        // Keeps only those items of the saved set whose B_MASTER_REPOSITORY_ITEM row belongs to
        // repositoryId.
        ArrayList<Long> itemIdList = new ArrayList<Long>();
        CustomDbConnection customConnection = null;
        
        try {

        	// get jdbc connection, bypass hibernate
        	customConnection = new CustomDbConnection();
        	java.sql.Connection conn = customConnection.getConnection();
        	
			String sql = "select s.ITEM_ID from B_SAVED_SET_ITEM as s INNER JOIN B_MASTER_REPOSITORY_ITEM as mri ON s.ITEM_ID=mri.ITEM_ID where s.SAVED_SET_ID=? AND mri.REPOSITORY_ID=?";
            PreparedStatement st = conn.prepareStatement(sql);
        	st.setLong(1, savedSetId);
        	st.setLong(2, repositoryId);
    		ResultSet rs = st.executeQuery();
    		while(rs.next()){
    			itemIdList.add(new Long(rs.getLong(1)));
    		}
    		if (rs != null) {
                rs.close();
    		}

            st.close();
            
            return itemIdList;
            
        } catch (Exception e) {
        	throw e;            
    	} finally {
			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {}
        }
       
    }
    
    /**
     * Removes the items one by one by using hibernate
     */
    public boolean removeItemsFromSavedSet(ArrayList<Long> itemIdList, Long savedSetId
                                       , Bsession bsession)
            throws CatalogException {

        // Initialize result
        Transaction trx = null;
        Long itemId = null;

        boolean returnValue = true;
        CustomHibernateSession chSession = null;
        try {
            // Start the Hibernate Session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - bsavedSet: ").append(savedSetId).toString());
            trx = session.beginTransaction();
           
            // Each id costs one Hibernate lookup. Ids with exactly one matching row are deleted;
            // any other count sets the result to false while the loop goes on, so the deletions
            // found are still committed.
            if( itemIdList != null && itemIdList.size() > 0 ) {

                Iterator<Long> itemIter = itemIdList.iterator();
                while (itemIter.hasNext()) {
                    itemId = itemIter.next(); 
                    ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                    SearchCriteria mySearchCriteria = new SearchCriteria("itemId", "=",
                                                           itemId);
                    searchCriteria.add(mySearchCriteria);
                    mySearchCriteria = new SearchCriteria("bsavedSet.savedSetId", "=",
                                                                          savedSetId);
                    searchCriteria.add(mySearchCriteria);

                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

                    List<BsavedSetItem> savedSetItemList = DataAccessHelper.executeQuery(bsession,
                                                                                              session,
                                                           new BsavedSetItem(),
                                                           searchCriteria,
                                                           sortCriteria);

                    // if exists
                    if(savedSetItemList.size() == 1) {
                        BsavedSetItem savedSetItem = savedSetItemList.get(0);
                            session.evict(savedSetItem);
                        session.delete(savedSetItem);
                    }
                    else {
                        returnValue = false;
                    }

                }

            }
            
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object[] vargs = {itemId, savedSetId};
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.removeItemFromSavedSet",
                                       vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ie) {
                getLogger().log(Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(ie.getMessage()).toString());
                Object[] vargs = {itemId, savedSetId};
                throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.removeItemFromSavedSet",
                                           vargs, ie, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    }
    

    /**
     * Method to send Bsavedset to workflow, using its first repository
     */
    public boolean sendSavedSetToWorkFlow(int action, BsavedSet savedSet,   Bsession bsession, 
                                          Map<String, String> customAttrMap) {

        // The repository comes from the first element the link set's iterator returns, so with
        // several links the set's iteration order decides which one is used. Without links, the id
        // passed on is null.
        getLogger().log(Level.INFO, "Enter");
        BmasterRepository repository = null;
        if (savedSet != null && savedSet.getBsavedSetRepos() != null
             && savedSet.getBsavedSetRepos().size() > 0) {
            Iterator<BsavedSetRepo> iter = savedSet.getBsavedSetRepos().iterator();
            BsavedSetRepo ssr = iter.next();

            repository = ssr.getBmasterRepository();

        }

        return sendSavedSetToWorkFlow(action ,savedSet, repository == null ? null : repository.getMasterRepositoryId(), bsession, 
                  customAttrMap);

    }
    
    
    /**
     * Returns true without starting anything when masterRepoId is null. Otherwise the custom
     * attributes are copied into a fresh map and the action argument is replaced: 0 when every
     * item of the set is newly created, 1 otherwise. Any exception is logged and makes the result
     * false.
     */
    public boolean sendSavedSetToWorkFlow(int action, BsavedSet savedSet, Long masterRepoId, Bsession bsession,  Map<String, String> customAttrMap) {
        HashMap<String, String> propertyMap = new HashMap<String, String>();
        boolean retVal = true;

        try {
            if( masterRepoId != null) {

                if (customAttrMap != null) {
                    for (Map.Entry<String, String> e : customAttrMap.entrySet())
                    {
                        propertyMap.put(e.getKey(), e.getValue());
                    }
                }

                // 0 = new items, 1 = updated items
                if (areAllSavedSetItemsNewlyCreated(savedSet, bsession)) {

                    action = 0;

                } else {
                    action = 1;
                }
                // The workflow receives the repository's master detail object, the saved set id,
                // the computed action and the property map.
                MasterDetailObject repositoryMDO =
                RepositoryFacade.getInstance().getMasterDetail(masterRepoId, bsession);
                retVal =
                WorkFlowFacade.getInstance().initiateRepositoryWorkFlowForItemBulkChange(repositoryMDO,
                                                                                         savedSet.getSavedSetId(),
                                                                                         action,
                                                                                         propertyMap,
                                                                                         bsession);
            }
        }
        catch(Exception ex) {
        	 getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(ex.getMessage()).toString());
             getLogger().log(Level.SEVERE,
        	                 new StringBuilder(" - EXCEPTION: ").append(ex.getMessage()).toString(), ex);
             retVal = false;
        }
        return retVal;

    }

    /**
     * Method to check if all items exist
     *
     * @return a boolean indicating if all items in savedset are newly created
     */
    public boolean areAllSavedSetItemsNewlyCreated(BsavedSet savedSet, Bsession bsession) throws Exception {
        // Delegates to a fresh RepositoryDataFacade; the Long overload below does the same with
        // only the id.
        boolean returnValue = false;
        RepositoryDataFacade rdFacade = RepositoryDataFacade.getNewInstance();
        returnValue = rdFacade.areAllSavedSetItemsNewlyCreated(savedSet, bsession);
        return returnValue;
    }
    
    
    /**
     * Method to check if all items exist
     *
     * @return a boolean indicating if all items in savedset are newly created
     */
    public boolean areAllSavedSetItemsNewlyCreated(Long savedSetId, Bsession bsession) throws Exception {
        boolean returnValue = false;
        RepositoryDataFacade rdFacade = RepositoryDataFacade.getNewInstance();
        returnValue = rdFacade.areAllSavedSetItemsNewlyCreated(savedSetId, bsession);
        return returnValue;
    }

    /**
     * Returns the B_SAVED_SET_ITEM row count for the id, which is 0 for an unknown set. SQL errors
     * reach the caller unwrapped.
     */
    public long getTotalItems(long savedSetId) throws Exception {

        String query = "select count(*) from b_saved_set_item where saved_set_id = ?";
        long count = 0;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {

            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
        	java.sql.Connection conn = customConnection.getConnection();

        	st = conn.prepareStatement(query);
        	st.setLong(1, savedSetId);
            rs = st.executeQuery();
            while(rs.next()) {
            	   count = rs.getLong(1);
            }
            return count;
        }
        catch(Exception e) {
            throw e;
        }
        finally {

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ie) {}
            }
            if (st != null) {
                try { 
                    st.close();
                } catch (Exception ie) {}
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ie) {}
        }

    }

    
    public HashMap<Long, Long> getSavedSetItemIdRepositoryIdMap(Long savedSetId, Bsession bsession) throws CatalogException {

    	 HashMap<Long, Long> returnMap = new  HashMap<Long, Long>();
        // Initialize result
        PreparedStatement st = null;
        ResultSet rs =  null;

        CustomDbConnection customConnection = null;

        try {
            // get jdbc connection, bypass hibernate
            customConnection = new CustomDbConnection();
        	java.sql.Connection conn = customConnection.getConnection();


            getLogger().log(Level.INFO,
                    new StringBuilder("Enter - savedSetId: ").append(savedSetId).toString());
            if(savedSetId != null) {

                // Maps each item id of the set to the repository its B_MASTER_REPOSITORY_ITEM row
                // belongs to; a null id gives an empty map. If an item has several repository
                // rows, the last one read wins, since put replaces the earlier value.
                StringBuffer sql = new StringBuffer("SELECT  bmri.repository_id, ssi.item_id from b_master_repository_item bmri, ");
                sql.append("b_saved_set ss, b_saved_set_item ssi where ss.saved_set_id = ? and ssi.saved_set_id = ss.saved_set_id ");
                sql.append("and bmri.item_id = ssi.item_id");
                getLogger().log(Level.FINE, new StringBuilder("savedSet Query: ").append(sql).toString());
                st = conn.prepareStatement(sql.toString());
                st.setLong(1, savedSetId);
                rs = st.executeQuery();

                //Collect All itemId and repositoryId for the savedset
                while (rs.next()) {
                	int repoId = rs.getInt(1);
                    long itemId = rs.getLong(2);
                    returnMap.put(new Long(itemId), new Long(repoId));
                }
                rs.close();
                st.close();
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = { savedSetId };
            throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.getSavedSetList",
                    vargs, e, bsession);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ie) {}

            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ie) {}

			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}
        }

        getLogger().log(Level.INFO, "Exit");
        return returnMap;
    }
    
    /**
	 * Creates a temporary, shared saved set and fills it page by page with the
	 * items found by the item id query.
	 *
	 * @param repoDetailObj
	 *  the master repository object
	 * @param baseCatalog
	 *  - the catalog used for the item query
	 * @param savedSet
	 *  - saved set used to restrict the item query
	 * @param tsConfigList
	 *  - text search configuration to build item query statement
	 * @param savedSetName
	 * 	- name of the saved set
	 * @param savedSetDesc
	 * 	- description of the saved set
     */
	public BsavedSet createTempSavedSet(MasterRepositoryObject repoDetailObj, BaseCatalog baseCatalog,
            BsavedSet savedSet, ArrayList<BtextSearchConfig> tsConfigList, String savedSetName,
            String savedSetDesc, Bsession bsession) throws CatalogException {

		BsavedSet bss = new BsavedSet();
		try {
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			if( repoDetailObj != null ) {
				repoIdList.add(repoDetailObj.getMasterRepository().getMasterRepositoryId());
			}
			// The set is shared, temporary and owned by the caller, and it is linked to the
			// repository of repoDetailObj when one is given. It is stored through a fresh facade
			// before any item is added.
			bss.setBuser(bsession.getBuser());
			bss.setSharedInd(new Long(1));
			bss.setName(savedSetName);
			bss.setDescription(savedSetDesc);
			bss.setTemporaryInd(new Long(1));
			bss = getNewInstance().storeSavedSet(bss, repoIdList, bsession);
	        // Item ids are fetched in windows of PAGE_SIZE rows, and each non-empty page is added
	        // to the new set. With the default of 50 and 120 matching rows, windows 1-50, 51-100
	        // and 101-150 are read. The loop stops when startRow reaches 151, beyond the total.
	        int startRow = 1;
	        int endRow = PAGE_SIZE;
	        CustomRepositoryItemList repoList =
	        		RepositoryDataFacade.getInstance().getItemIdList(repoDetailObj , baseCatalog,
	        													 savedSet, null, tsConfigList, null,
	        													 true, startRow, endRow, bsession);
	        // The total comes from the first page only; a null page returned by a later call also
	        // ends the loop.
	        if( repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0) {
	        	long totalItems = repoList.getTotalRows();
	            while( repoList != null && startRow <= totalItems ) {
	                ArrayList<Long> itemIdList = repoList.getItemsIdList();
	                if( itemIdList != null && itemIdList.size() > 0 ) {
                		getNewInstance().addItemsToSavedSet(itemIdList, bss.getSavedSetId(), bsession);
	                }

	                startRow = endRow + 1;
	                endRow += PAGE_SIZE;
	                repoList = RepositoryDataFacade.getInstance().getItemIdList(repoDetailObj , baseCatalog,
	                												savedSet, null, tsConfigList, null,
													                 true, startRow, endRow, bsession);
	            }
	        }
	        
		} catch (Exception ex) {
			// Prints the stack trace and wraps anything but a CatalogException with the
			// storeSavedSet message. A set already stored before the failure is left in place.
			ex.printStackTrace();
			if (ex instanceof CatalogException) {
				throw (CatalogException) ex;
			}
			Object[] vargs = {savedSetName};
			throw new CatalogException(AUDIT_COMPONENT, "savedSet.facade.error.storeSavedSet", vargs, ex,
					bsession);
		}
		return bss;
	}
	
	/**
	 * Adds the items found by an item search to an existing saved set
	 *
	 */
	public void addItemsToSavedSetFromItemSearch(BsavedSet savedSet, MasterRepositoryObject masterRepositoryObj, List<BtextSearchConfig> textSearchConfigList,
			 									List<BsavedSet> savedSetList, List<BpendingRequest> pendingRequestList, boolean isTemporarySavedSet, Bsession bsession) throws
														CatalogException, Exception {
		getLogger().log(Level.FINE,"Enter");
	     CustomHibernateSession chSession = null;
    	// Start the Hibernate Session
    	chSession = new CustomHibernateSession(factory);
    	// A Hibernate session is opened here and released in the finally block of the retry loop
    	// below, once per attempt.
    	chSession.getSession();
		HashMap<String,String> textMarkupExactSearchHash = new HashMap<String, String>();
		HashMap<String, String> filteredFlagHash = null;
		StringBuffer markupSearchStrBuf = null;
		BuserPreference userPreference = null ;
		List<String> whereClauseList = new ArrayList<String>();
		List<String> groupByList=null;

		// Each text search configuration yields its own where clause, built by rdf_ from the
		// repository, the saved sets, the pending requests and that configuration. With no
		// configurations, one clause is built without any.
		if (textSearchConfigList != null && textSearchConfigList.size() != 0) {

			Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
			while(iter.hasNext()) {
				BtextSearchConfig textSearchConfig = iter.next();
				List<String> whereClause = new ArrayList<String>();
				rdf_.getQueryStringWithLinkRelationship(whereClause,
							  masterRepositoryObj,
							  userPreference,
							  null,
							  savedSetList,

							  pendingRequestList,
							  textSearchConfig,
							  null,
							  null,
							  true,
							  null,
							  null,//buser
							  textMarkupExactSearchHash,
							  markupSearchStrBuf,
							  true,//isCatalog
							  null,
							  bsession);
				if (whereClause != null && whereClause.size() != 0){
					String queryStr = null;
					// The fragments returned for one configuration are joined with single spaces
					// into one string. A configuration that produces no fragments adds nothing to
					// whereClauseList.
					for (String tempWhereStr:whereClause) {
						if(queryStr == null) {
							queryStr = tempWhereStr;
						}else {
							queryStr += " "+tempWhereStr;
						}
					}

					whereClauseList.add(queryStr);
				}
			}
		}else {
			List<String> whereClause = new ArrayList<String>();
			rdf_.getQueryStringWithLinkRelationship(whereClause,
					  masterRepositoryObj,
					  userPreference,
					  null,
					  savedSetList,

					  pendingRequestList,
					  null,
					  null,
					  null,
					  true,
					  null,
					  null,//buser
					  textMarkupExactSearchHash,
					  markupSearchStrBuf,
					  true,//isCatalog
					  null,
					  bsession);
			if (whereClause != null && whereClause.size() != 0){
				String queryStr = null;
				for (String tempWhereStr:whereClause) {
					if(queryStr == null) {
						queryStr = tempWhereStr;
					}else {
						queryStr += " "+tempWhereStr;
					}
				}

				whereClauseList.add(queryStr);
			}
		}

		// number of retries for the item query
		String retryLimitConfig = envMgr.getConfig("data.fetch.retry.limit");
		// default value as 3 times
		int retryLimit = 3;
		// data.fetch.retry.limit overrides the default of 3 retries; a value that does not parse
		// as a number keeps 3.
		if( retryLimitConfig != null ) {
			try {
				retryLimit = (new Long(retryLimitConfig)).intValue();
			}catch(Exception ex) {
			}
		}
		boolean done = false;
		int retryCount = 0;
		
		// Retries the insert after any exception until retryCount reaches retryLimit, so a limit
		// of 3 allows 4 attempts. The last exception is then rethrown, and there is no pause
		// between attempts.
		while(!done)
		{
			try{
				savedSet = addItemToSavedSetByItemSearch(savedSet, masterRepositoryObj, whereClauseList, isTemporarySavedSet, bsession);
				done = true;
			}catch(Exception ex) {
				if( retryCount < retryLimit ) {
					retryCount++;
				}else {
					throw ex;
				}
			}
			finally {
				// closeIfLocal runs after each attempt, whether it succeeded or not.
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
		}

		getLogger().log(Level.FINE,"Exit");
	}

	/**
	 * Add items to saved set
	 *
	 */
	private BsavedSet addItemToSavedSetByItemSearch(BsavedSet savedSet,
													   MasterRepositoryObject repoObj,
													   List<String> whereClauseList,
													   boolean isTemporarySavedSet,
													   Bsession bsession) throws Exception{

		// Initialize result
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			
			getLogger().log(Level.FINE,"Enter");
			String snapShotTableName = rdf_.getSnapShotTableName(repoObj);

			// get jdbc connection, bypass hibernate
			customConnection = new CustomDbConnection();
        	java.sql.Connection conn = customConnection.getConnection();			

			String query = null;
			Long repoId = repoObj.getMasterRepository().getMasterRepositoryId();
			// With no where clauses, every distinct item id in the repository's snapshot table is
			// selected. Otherwise one SELECT over B_MASTER_REPOSITORY_ITEM is built per clause,
			// and these are joined with intersect, so only items matching every clause remain. Two
			// clauses give select ... w1 intersect select ... w2.
			if(whereClauseList == null || whereClauseList.size() == 0) {
				query = "select  distinct "+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+repoId+".item_id";
				query += " FROM " ;
				query += " "+snapShotTableName+" "+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+repoId;
			}else {
				Iterator<String> iter = whereClauseList.iterator();
				while(iter.hasNext()) {
					if( query == null ) {
						query="";
					}else {
						query += " intersect ";
					}
					query += "select ";
					query += " distinct "+EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+repoId+".item_id";
					query += " FROM ";
					String whereClause = iter.next();
					query += "B_MASTER_REPOSITORY_ITEM"+" "+EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM+" "+whereClause;
				}
				
			}
			
			//Items already present in the saved set are ignored
			String ssId = savedSet.getSavedSetId().toString();
			
				// The selected ids are inserted by a single INSERT ... SELECT whose NOT EXISTS
				// test skips items already in the set. Running it again, as the retry loop may,
				// adds no item twice.
				query = "INSERT into B_SAVED_SET_ITEM (saved_set_id, item_id) SELECT " +  ssId + ", a.item_id from ("+ query +") a " +
						" where not exists (select saved_set_id, item_id from B_SAVED_SET_ITEM "+
						"where B_SAVED_SET_ITEM.saved_set_id="+ssId
						+" and B_SAVED_SET_ITEM.item_id=a.item_id)";

			getLogger().log(Level.FINE,new  StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);

			pst.execute();
			
			// Commits the insert; the returned saved set is the same object that was passed in.
			conn.commit(); 


		} catch (Exception ex) {
			throw ex;
		} finally {
			if(rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			try {
				if (customConnection != null) {
				    customConnection.closeIfLocal();
				}
			} catch (Exception ie) {
			}
			
		}

		return savedSet;
	}
}
