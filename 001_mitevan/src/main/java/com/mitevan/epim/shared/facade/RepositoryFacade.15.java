package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for repository groups and master repositories. Each method opens its own
 * CustomHibernateSession from the factory and releases it with closeIfLocal in a finally block,
 * wrapping failures in CatalogException with a message key and arguments.
 */
public class RepositoryFacade extends BaseFacade {

    /**
     * Every Hibernate-based method builds its CustomHibernateSession from this factory.
     */
    private SessionFactory factory;

    /**
     * Saves or updates the repositoryGroup to the database.
     * 
     * @param bRepositoryGroup to store in database
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup storeRepositoryGroup(BrepositoryGroup bRepositoryGroup, Bsession bsession) throws CatalogException {

        // trx stays null if the session cannot be opened, so handleSessionException may be handed
        // null.
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // The transaction starts before the privilege and duplicate checks, so a rejected
            // store goes through the same rollback path in the catch block as a failed save.
            trx = session.beginTransaction();

            // For new Objects . . .
            if (bRepositoryGroup.getRepositoryGroupId() == null) {
                // Verify that this User can create Repository Objects
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BrepositoryGroup", bsession);

                // New groups need the type-level create privilege from SecurityFacade; existing
                // groups are checked per object with canEdit instead.
                if (!canCreate) {
                    Object[] vargs = new Object[2];
                    vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
                    vargs[1] = bRepositoryGroup.getName();
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }

                StringBuffer errorMsg = new StringBuffer();
                // The helper fills errorMsg, which becomes the second message argument of the
                // duplicate error.
                if (DataAccessHelper.doCheckObjectDuplicateName(bRepositoryGroup.getName(), bRepositoryGroup.getRepositoryGroupId(), bRepositoryGroup, null, bsession, errorMsg)) {
                    Object[] vargs = { bRepositoryGroup.getName(), errorMsg.toString() };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup.duplicate", vargs, bsession);
                }

                // Else: set audit information and generate a UUID . . .
                bRepositoryGroup.setCreatedBy(bsession.getBuser().getUserId());
                // Creator, creation time and UUID are set only when the id is null, so an update
                // keeps the values stored at creation.
                bRepositoryGroup.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                bRepositoryGroup.setUuid(DataAccessHelper.generateUUID());
            } else {
                // For existing Objects, make sure that the user has edit
                // privileges on the Repository
                if (!bRepositoryGroup.canEdit()) {
                    Object[] vargs = new Object[2];
                    vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
                    vargs[1] = bRepositoryGroup.getName();
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }

                StringBuffer errorMsg = new StringBuffer();
                // The duplicate-name check runs on updates too, so renaming a group onto a name
                // already in use is rejected.
                if (DataAccessHelper.doCheckObjectDuplicateName(bRepositoryGroup.getName(), bRepositoryGroup.getRepositoryGroupId(), bRepositoryGroup, null, bsession, errorMsg)) {
                    Object[] vargs = { bRepositoryGroup.getName(), errorMsg.toString() };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup.duplicate", vargs, bsession);
                }
            }

            // Finally, set the lastUpdate information and save the
            // Repository . . .
            bRepositoryGroup.setLastUpdateBy(bsession.getBuser().getUserId());
            // The last-update fields are set on every store, so a new group gets them as well as
            // the creation fields, from a separate clock read.
            bRepositoryGroup.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
            // The same instance passed in is modified and returned, so the caller sees the audit
            // fields and any id assigned by the save.
            session.saveOrUpdate(bRepositoryGroup);

            // commit changes
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // A failure during rollback is only logged, so the caller still sees the exception
            // that caused the rollback.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // CatalogExceptions from the privilege and duplicate checks are rethrown unchanged so
            // their specific message keys reach the caller; anything else is wrapped under the
            // generic store key.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            } else {
                Object[] vargs = { bRepositoryGroup.getName() };
                throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup", vargs, e, bsession);
            }
        } finally {
            // close hibernate session.
            try {
                // chSession is null if its constructor threw, so there is nothing to close.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                // An exception thrown from this finally block replaces any exception already
                // leaving the try or catch block.
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { bRepositoryGroup.getName() };
                throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return bRepositoryGroup;
    }

    /**
     * Returns a BrepositoryGroup by specifying the name of the object.
     * Utilizes a hibernate query by executing hibernate secure code.
     * 
     * @param repositoryGroupName is unique name of a repository in the Business Catalog.
     * @param bsession object that is currently in use.
     * @return the BrepositoryGroup connected to the repositoryGroupName, if not found null.
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup getRepositoryGroupByName(String repositoryGroupName, Bsession bsession) throws CatalogException {
        // Privileges are checked by default; only the three-argument overload can turn the check
        // off.
        return getRepositoryGroupByName(repositoryGroupName, bsession, true);
    }

    /**
     * Returns a BrepositoryGroup by specifying the name of the object.
     * Utilizes a hibernate query by executing hibernate secure code.
     * 
     * @param repositoryGroupName is unique name of a repository in the Business Catalog.
     * @param bsession object that is currently in use.
     * @param checkPriv indicates whether security needs to be checked
     * @return the BrepositoryGroup connected to the repositoryGroupName, if not found null.
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup getRepositoryGroupByName(String repositoryGroupName, Bsession bsession, boolean checkPriv) throws CatalogException {
        BrepositoryGroup bRepositoryGroup = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("name", "=", repositoryGroupName);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            List<BrepositoryGroup> groupList = DataAccessHelper.<BrepositoryGroup> executeQuery(bsession, session, new BrepositoryGroup(), searchList, sortList, checkPriv);

            // Only an exact single match is returned; no match or several matches both give null.
            if (groupList.size() == 1) {
                bRepositoryGroup = groupList.get(0);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { repositoryGroupName };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryGroupName };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return bRepositoryGroup;
    }

    /**
     * Returns a BrepositoryGroup located by its name and uuid.
     * Uses DataAccessHelper locateObject to locate the object.
     * 
     * @param name name of the BrepositoryGroup that is searched for.
     * @param uuid id that is connected to the object.
     * @param bsession object that is currently in use.
     * @return the located BrepositoryGroup, if not found null.
     * @throws Exception in case of an error.
     */
    public BrepositoryGroup getRepositoryGroup(String name, String uuid, Bsession bsession) throws Exception {
        BrepositoryGroup returnObj = null;
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - " + name);

            HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));

            // The name goes in the search map and the uuid is passed separately; the helper
            // decides how the two are combined.
            returnObj = (BrepositoryGroup) DataAccessHelper.locateObject(new BrepositoryGroup(), searchMap, uuid, bsession, session);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            // Errors here are reported under the by-name message key with the name as the
            // argument.
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnObj;
    }

    /**
     * Returns a BrepositoryGroup by specifying the primary key.
     * Utilizes a hibernate query by executing hibernate secure code.
     * 
     * @param repositoryGroupId primary key of a BrepositoryGroup in the Business Catalog.
     * @param bsession object that is currently in use.
     * @return the BrepositoryGroup that is located if not found null.
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup getRepositoryGroupById(Long repositoryGroupId, Bsession bsession) throws CatalogException {
        BrepositoryGroup bRepositoryGroup = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("repositoryGroupId", "=", repositoryGroupId);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // This call does not pass a checkPriv flag, so the helper's own default applies.
            List<BrepositoryGroup> groupList = DataAccessHelper.<BrepositoryGroup> executeQuery(bsession, session, new BrepositoryGroup(), searchList, sortList);

            // As in the by-name lookup, anything other than exactly one row gives null.
            if (groupList.size() == 1) {
                bRepositoryGroup = groupList.get(0);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { repositoryGroupId };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupById", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryGroupId };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupById", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return bRepositoryGroup;
    }

    /**
     * Returns a list of BrepositoryGroup sorted by name. Utilizes hibernate query through the
     * executeQuery method in DataAccessHelper class.
     * 
     * @param bsession object that is currently in use.
     * @return list of BrepositoryGroup.
     * @throws CatalogException in case of an error.
     */
    public List<BrepositoryGroup> getRepositoryGroupList(Bsession bsession) throws CatalogException {
        // A null sortBy makes the overload fall back to ascending by name.
        return getRepositoryGroupList(bsession, null);
    }

    /**
     * Returns a list of BrepositoryGroup. Utilizes hibernate query through the
     * executeQuery method in DataAccessHelper class.
     * 
     * @param bsession object that is currently in use.
     * @param sortBy sort criteria, defaults to name
     * @return list of BrepositoryGroup.
     * @throws CatalogException in case of an error.
     */
    public List<BrepositoryGroup> getRepositoryGroupList(Bsession bsession, String sortBy) throws CatalogException {
        List<BrepositoryGroup> repositoryGroupList = new ArrayList<BrepositoryGroup>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // if sortBy is null or empty default
            if (sortBy == null || sortBy.length() == 0) {
                sortBy = "name";
            }
            SortCriteria sortCriteria = new SortCriteria(sortBy);
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            repositoryGroupList = DataAccessHelper.<BrepositoryGroup> executeQuery(bsession, session, new BrepositoryGroup(), searchList, sortList);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // No input to report, so the message gets an empty argument array.
            Object[] vargs = {};
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupList", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupList", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return repositoryGroupList;
    }

    /**
     * Returns a list of BmasterRepository of the specified repository group, sorted by sequence number.
     * Utilizes hibernate query through the executeQuery method in DataAccessHelper class.
     * 
     * @param repoGroupId that specifies which list of BmasterRepository.
     * @param bsession that is currently in use.
     * @return list of BmasterRepository received from specified repositoryGroupId.
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getRepositoryListByRepoGroupId(Long repoGroupId, Bsession bsession) throws CatalogException {
        // A null sortBy makes the overload fall back to ascending sequenceNum.
        return getRepositoryListByRepoGroupId(repoGroupId, bsession, null);
    }

    /**
     * Returns a list of BmasterRepository of the specified repository group.
     * Utilizes hibernate query through the executeQuery method in DataAccessHelper class.
     * 
     * @param repoGroupId that specifies which list of BmasterRepository.
     * @param bsession that is currently in use.
     * @param sortBy sort criteria, defaults to sequenceNum
     * @return list of BmasterRepository received from specified repositoryGroupId.
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getRepositoryListByRepoGroupId(Long repoGroupId, Bsession bsession, String sortBy) throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("brepositoryGroup.repositoryGroupId", "=", repoGroupId);
            searchList.add(searchCriteria);

            // Special Case: group 1 also covers repositories without a group
            if (repoGroupId.intValue() == 1) {
                // The IS NULL criterion is only added for group 1; how it combines with the
                // equality criterion is left to executeQuery.
                searchCriteria = new SearchCriteria("brepositoryGroup.repositoryGroupId", " IS NULL", repoGroupId);
                searchList.add(searchCriteria);
            }

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // if sortBy is null or empty default
            if (sortBy == null || sortBy.length() == 0) {
                sortBy = "sequenceNum";
            }
            SortCriteria sortCriteria = new SortCriteria(sortBy);
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            repositoryList = DataAccessHelper.<BmasterRepository> executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = { repoGroupId };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repoGroupId };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return repositoryList;
    }

    /**
     * Returns a list of BmasterRepository of the received profileId, sorted by name.
     * Utilizes hibernate query through the executeQuery method in DataAccessHelper class.
     * 
     * @param profileId is used to find connected BmasterRepository
     * @param bsession is current object in use.
     * @return list of BmasterRepository that was found using the profileId.
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getMasterRepositoryListByProfileId(Long profileId, Bsession bsession) throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // Sort order is fixed to ascending name; this method takes no sortBy.
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            repositoryList = DataAccessHelper.<BmasterRepository> executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = { profileId };
            throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepositoryListByProfileId", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { profileId };
                throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepositoryListByProfileId", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return repositoryList;
    }

    /**
     * Returns a list of BmasterRepository whose format attributes use the received code set.
     * Runs an HQL query on the hibernate session.
     * 
     * @param codeSetId that a user selected and by what this method finds specified list of BmasterRepository.
     * @param bsession that is currently in use.
     * @return list of BmasterRepository using the specified codeSetId. 
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getRepositoryListByCodeSetId(Long codeSetId, Bsession bsession) throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // The id is built into the HQL text, so a null codeSetId fails here and surfaces as a
            // CatalogException. The distinct subquery under IN returns each repository once even
            // when several of its format attributes use the code set.
            String sql = "from BmasterRepository mr where mr.masterRepositoryId IN (" + "select distinct rfam.bmasterRepository.masterRepositoryId from "
                    + "BrepositoryFmtAttrMapping rfam, BformatAttr fa where rfam.bformatAttr.formatAttrId = fa.formatAttrId " + "and fa.bcodeSet.codeSetId = " + codeSetId.intValue() + ") ";

            getLogger().log(Level.FINE, "codeSet Query: " + sql);

            Query query = session.createQuery(sql);
            List<BmasterRepository> reps = query.list();

            // Copying into the prepared list means the method returns an empty list, not null,
            // when the query yields nothing.
            if (reps != null) {
                repositoryList.addAll(reps);
            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = { codeSetId };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { codeSetId };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");

        return repositoryList;
    }

    /**
     * Returns a HashMap containing BmasterRepository. On the received codeSetId, opens a connection
     * using CustomDbConnection and collects the repositories whose profile uses the code set, plus
     * the child repositories linked from repositories whose taxonomy list contains the code set.
     * Errors are logged and the map collected so far is returned.
     * 
     * @param codeSetId is used to locate BmasterRepositories connected to codeSet.
     * @param bsession is the object that is currently in use.
     * @return new HashMap containing connected BmasterRepositories to be found.
     * @throws CatalogException in case of an error.
     */
    public HashMap<Long, BmasterRepository> getRepositoryListByAssociatedCodeSet(Long codeSetId, Bsession bsession) throws CatalogException {
        // The map is keyed by master repository id so a repository reached by both queries appears
        // once.
        HashMap<Long, BmasterRepository> repositoryMap = new HashMap<Long, BmasterRepository>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CustomDbConnection customConnection = null;
        try {
            // The connection is opened before the null check, so a null codeSetId still opens and
            // closes a connection and returns an empty map.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");
            if (codeSetId != null) {
                // Two parts to this lookup that has to be appended
                String sql = "SELECT B_MASTER_REPOSITORY.MASTER_REPOSITORY_ID FROM B_CODE_SET "
                        + "INNER JOIN B_FORMAT_ATTR ON B_CODE_SET.CODE_SET_ID = B_FORMAT_ATTR.CODE_SET_ID "
                        + "INNER JOIN B_PROFILE ON B_FORMAT_ATTR.PROFILE_ID = B_PROFILE.PROFILE_ID "
                        + "INNER JOIN B_MASTER_REPOSITORY ON B_PROFILE.PROFILE_ID = B_MASTER_REPOSITORY.PROFILE_ID " + "WHERE  (B_CODE_SET.CODE_SET_ID = " + codeSetId.intValue() + ")";

                getLogger().log(Level.FINE, "codeSet Query: " + sql);

                // First part: repositories whose profile has a format attribute using this code
                // set.
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    Long repoId = new Long(rs.getLong(1));
                    // Each row triggers a separate getMasterRepository call; a repository listed
                    // on several rows is loaded again and its entry overwritten with the same key.
                    MasterRepositoryObject mro = this.getMasterRepository(repoId, bsession);
                    repositoryMap.put(repoId, mro.getMasterRepository());
                }
                // The first result set and statement are closed here because the variables are
                // reassigned below and the finally block only sees the last ones.
                rs.close();
                stmt.close();

                // Second part: child repositories linked from parents whose profile taxonomy list
                // mentions the code set id.
                sql = "SELECT lcr.CHILD_REPOSITORY_ID FROM B_MASTER_REPOSITORY AS bmr "
                        + "INNER JOIN B_PROFILE AS p ON bmr.PROFILE_ID = p.PROFILE_ID "
                        + "INNER JOIN B_LINK_RELATIONSHIP AS lr ON bmr.MASTER_REPOSITORY_ID = lr.PARENT_REPOSITORY_ID "
                        + "INNER JOIN B_LINK_CHILD_REPOSITORY AS lcr ON lr.LINK_RELATIONSHIP_ID = lcr.LINK_RELATIONSHIP_ID "
                        + " WHERE (p.REPOSITORY_TAXONOMY_ID_LIST LIKE ?) AND (lr.SUB_TYPE_CODE = ?)";

                getLogger().log(Level.FINE, "TAXONOMY_ID_LIST Query: " + sql);

                stmt = conn.prepareStatement(sql);
                // LIKE with the id wrapped in % matches the digits anywhere in the stored list
                // text, so code set 12 also matches a list holding 112 or 123.
                stmt.setString(1, "%" + codeSetId.intValue() + "%");
                stmt.setString(2, "1");
                rs = stmt.executeQuery();

                while (rs.next()) {
                    Long repoId = new Long(rs.getLong(1));
                    // A repository already found by the profile query is skipped here, so it is
                    // not loaded a second time and its first entry stays.
                    if (!repositoryMap.containsKey(repoId)) {
                        MasterRepositoryObject mro = this.getMasterRepository(repoId, bsession);
                        repositoryMap.put(repoId, mro.getMasterRepository());

                    }
                }
                rs.close();
                stmt.close();

            }
        } catch (Exception e) {
            // Every failure, including one from getMasterRepository, is logged only at FINE and
            // the map collected so far is returned, so a caller cannot tell an error from a short
            // or empty result.
            getLogger().log(Level.FINE, "\ngetRepositoryListByAssociatedCodeSet: " + e.getMessage());
        } finally {
            // Each close sits in its own try so a failure in one does not stop the rest; the
            // result set and statement may already be closed at this point.
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
            try {
                // closeIfLocal is called even when the work failed, so the connection is released
                // on every path.
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryMap;
    }

}
