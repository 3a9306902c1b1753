package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserImpersonate;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for user impersonation settings and group membership. Each method opens its own
 * CustomHibernateSession from factory and closes it in finally.
 */
public class AdminFacade extends BaseFacade {
    private SessionFactory factory;

    /**
     * Returns the user with impersonateUserId, with the password blanked, if the primary user may
     * impersonate it. Returns null when impersonateInd is null or 0, when no allowed link exists,
     * or when no such user exists.
     */
    public Buser getImpersonateUser(Long primaryUserId, Long impersonateUserId, Bsession bsession) throws CatalogException {
        CustomHibernateSession chSession = null;
        Session session = null;
        Buser buser = null;
        Buser impersonateUser = null;
        List<Buser> userList = null;
        List<Long> userImpersonateIdList = null;
        ArrayList<SearchCriteria> searchCriteria = null;
        SearchCriteria mySearchCriteria = null;
        SearchCriteria mySearchCriteria2 = null;
        ArrayList<SortCriteria> sortCriteria = null;
        boolean isAdminUser = false;
        long startTime = 0;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - primaryUserId: " + primaryUserId + " impersonateUserId: " + impersonateUserId);
            //-----------------------------------------------------------------------------------------
            // find the user details for the User id and verify that the impersonateInd is ON.
            //-----------------------------------------------------------------------------------------

            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("userId", "=", primaryUserId);
            searchCriteria.add(mySearchCriteria);

            sortCriteria = new ArrayList<SortCriteria>();

            userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);

            // Exactly one match is required. Zero or duplicate rows for the id fail the call.
            if (userList.size() != 1) {
                getLogger().severe(" invalid primaryUserId: found count = " + userList.size());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUser.invaidPrimaryUser", new Object[] { primaryUserId }, bsession);
            }

            buser = userList.get(0);
            // The user is detached right after loading, so nothing done to this object later in
            // the method can be flushed back through this session.
            session.evict(buser);

            // Impersonation is allowed only when impersonateInd is non-null and non-zero.
            // Otherwise nothing is looked up and null is returned.
            if (buser.getImpersonateInd() != null && buser.getImpersonateInd().longValue() != 0) {
                isAdminUser = false;

                // User 1 is treated as admin without a group lookup.
                if (primaryUserId.longValue() == 1) {
                    isAdminUser = true;
                } else
                    isAdminUser = AdminFacade.getInstance().checkAdminGroupForUser(primaryUserId, bsession);

                startTime = 0;

                // An admin may impersonate any existing user, with no BuserImpersonate link
                // needed. A non-admin needs a link row from the primary user to the target.
                if (isAdminUser) {
                    // admin user - get the impersonate user with given id - irrespective of the impersonate flag of that user
                    searchCriteria = new ArrayList<SearchCriteria>();
                    sortCriteria = new ArrayList<SortCriteria>();
                    startTime = System.currentTimeMillis();
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("userId", "=", impersonateUserId);
                    searchCriteria.add(mySearchCriteria);
                    sortCriteria = new ArrayList<SortCriteria>();

                    List<Buser> tmpUserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);

                    // A missing target user yields null rather than an exception.
                    if (tmpUserList != null && tmpUserList.size() > 0) {
                        impersonateUser = tmpUserList.get(0);
                        // Eviction must come before the password is blanked. Otherwise the empty
                        // password on this managed entity could be flushed to the database.
                        session.evict(impersonateUser);
                        impersonateUser.setPswd("");                               // remove password
                    }
                } else {
                    searchCriteria = new ArrayList<SearchCriteria>();

                    mySearchCriteria = new SearchCriteria("buser.userId", "=", primaryUserId);
                    searchCriteria.add(mySearchCriteria);

                    mySearchCriteria2 = new SearchCriteria("impersonateUserId", "=", impersonateUserId);
                    searchCriteria.add(mySearchCriteria2);

                    sortCriteria = new ArrayList<SortCriteria>();

                    startTime = System.currentTimeMillis();

                    StringBuffer sqlBuf = new StringBuffer(" select obj.impersonateUserId ");

                    // Only the impersonateUserId column is selected. The result is used purely to
                    // check that a link exists.
                    userImpersonateIdList = DataAccessHelper.executeQueryWithSelect(bsession, session, new BuserImpersonate(), sqlBuf, searchCriteria, sortCriteria);

                    if (userImpersonateIdList != null && userImpersonateIdList.size() > 0) {
                        getLogger().info(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " userImpersonateList size = " + userImpersonateIdList.size());
                    } else {
                        getLogger().severe(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " userImpersonateList empty list");
                    }

                    startTime = System.currentTimeMillis();

                    if (userImpersonateIdList != null && userImpersonateIdList.size() > 0) {
                        searchCriteria = new ArrayList<SearchCriteria>();
                        sortCriteria = new ArrayList<SortCriteria>();
                        startTime = System.currentTimeMillis();
                        searchCriteria = new ArrayList<SearchCriteria>();
                        mySearchCriteria = new SearchCriteria("userId", "=", impersonateUserId);
                        searchCriteria.add(mySearchCriteria);
                        sortCriteria = new ArrayList<SortCriteria>();

                        List<Buser> tmpUserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);
                        if (tmpUserList != null && tmpUserList.size() > 0) {
                            impersonateUser = tmpUserList.get(0);
                            session.evict(impersonateUser);
                            impersonateUser.setPswd("");                               // remove password
                        }
                    }
                    if (impersonateUser != null ) {
                        getLogger().info(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " found impersonateUser " + impersonateUser.getLogin());
                    } else {
                        getLogger().severe(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " no impersonateUser found for id " + impersonateUserId);
                    }
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUser.failMsg", new Object[] { primaryUserId, impersonateUserId }, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUser.failMsgrOnDB", new Object[] { primaryUserId, impersonateUserId }, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return impersonateUser;
    }

    /**
     * Returns the users the given user may impersonate. Returns an empty list when impersonateInd
     * is null or 0.
     */
    public List<Buser> getImpersonateUserList(Long userId, Bsession bsession) throws CatalogException {
        List<Buser> impersonateUserList = new ArrayList<Buser>();
        CustomHibernateSession chSession = null;
        Session session = null;
        Buser buser = null;
        List<Buser> userList = null;
        Buser tmpUser = null;
        ArrayList<SearchCriteria> searchCriteria = null;
        SearchCriteria mySearchCriteria = null;
        ArrayList<SortCriteria> sortCriteria = null;
        boolean isAdminUser = false;
        long startTime = 0;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - userId: " + userId);

            //-----------------------------------------------------------------------------------------
            // find the user details for the User id and verify that the impersonateInd is ON.
            //-----------------------------------------------------------------------------------------

            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("userId", "=", userId);
            searchCriteria.add(mySearchCriteria);

            sortCriteria = new ArrayList<SortCriteria>();

            userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);

            // Exactly one match is required. A missing or duplicated user id fails with a
            // CatalogException.
            if (userList.size() != 1) {
                getLogger().severe(" invalid user: found count = " + userList.size());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUserList", new Object[0], bsession);
            }

            buser = userList.get(0);
            session.evict(buser);

            if (buser.getImpersonateInd() != null && buser.getImpersonateInd().longValue() != 0) {
                isAdminUser = false;

                if (userId.longValue() == 1) {
                    isAdminUser = true;
                } else {
                    isAdminUser = AdminFacade.getInstance().checkAdminGroupForUser(userId, bsession);
                }

                // Admin users get every user except themselves, with no link rows or permission
                // filter applied.
                if (isAdminUser) {
                    // get all users excluding the current user
                	impersonateUserList = getAllUsersExcludeUser(userId, bsession);
                } else {
                    startTime = System.currentTimeMillis();
                    Long currentLoggedInUserId = bsession.getBuser().getUserId();
                    // A non-admin primary user gets the unfiltered link list only when the
                    // logged-in caller is user 1 or in the admin group. Any other caller sees only
                    // linked users the primary user can read.
                    if (currentLoggedInUserId.longValue() == 1 || checkAdminGroupForUser(bsession.getBuser().getUserId(), bsession)) {
                        // current logged in user is either master user or an admin group user:
                        // get the impersonation list for this user
                        impersonateUserList = getImpersonationListByUserId(userId, bsession);
                    } else {
                        // get the impersonate users that are available and
                        // drop all users that do not have READ permission.

                        List<Buser> tmpImpersonateUserList = getImpersonationListByUserId(userId, bsession);

                        if (tmpImpersonateUserList != null && tmpImpersonateUserList.size() > 0) {
                            getLogger().info("--- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " impersonateUserList size = " + impersonateUserList.size());

                            startTime = System.currentTimeMillis();

                            // get the map of all user ids that have read permission for the primary user,
                            // using the system user session
                            HashMap<Long, Long> userIdMapWithReadPermission = getUserIdMapWithReadPermission(userId, DataAccessHelper.getSystemUserSession());

                            // A null map is treated as empty, so every linked user is then dropped
                            // from the result.
                            if (userIdMapWithReadPermission == null) {
                                userIdMapWithReadPermission = new HashMap<Long, Long>();
                            }

                            getLogger().info("PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " getUserIdMapWithReadPermission size = " + userIdMapWithReadPermission.size());

                            tmpUser = null;
                            Iterator<Buser> iter =  tmpImpersonateUserList.iterator();
                            while(iter.hasNext()) {
                            	tmpUser = iter.next();

                                // Add to the new list only if this user has read permission
                                if (userIdMapWithReadPermission.get(tmpUser.getUserId()) != null) {
                                	impersonateUserList.add(tmpUser);
                                }
                            }
                        } else {
                            getLogger().info("--- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " impersonateUserList empty list");
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUserList", new Object[] { userId }, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUserList", new Object[] { userId }, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return impersonateUserList;
    }

    /**
     * Updates impersonateInd on an existing user and rebuilds that user's impersonation links in
     * one transaction. Only impersonateInd and the last-update fields are copied from the given
     * user.
     */
    public Buser storeUserImpersonateConfig(Buser user, ArrayList<Long> selImpersonateUserIdList, Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        Session session = null;
        Buser updateUser = null;
        List<Buser> userList = null;
        Long curUserId = null;
        ArrayList<SearchCriteria> searchCriteria = null;
        SearchCriteria mySearchCriteria = null;
        ArrayList<SortCriteria> sortCriteria = null;
        List<Bgroup> userGroupList = null;
        boolean isAdminUser = false;
        BuserImpersonate userImpersonate = null;

        // A null user, a null login or an empty login is rejected before any session is opened.
        if (user == null || user.getLogin() == null || user.getLogin().equals("")) {
            getLogger().severe(" user is null or no login.");
            throw new CatalogException("admin.facade", "admin.facade.error.storeUser", new Object[0], bsession);
        } else {
            try {
                chSession = new CustomHibernateSession(factory);
                session = chSession.getSession();
                getLogger().finest("Enter - user: " + user.getName());
                trx = session.beginTransaction();
                curUserId = user.getUserId();
                // Only existing users with a positive id are accepted. A null, zero or negative id
                // fails with storeUserImpersonateConfig.
                if (curUserId != null && curUserId > 0) {
                    // load the stored user and update its impersonate indicator.
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("userId", "=", curUserId);
                    searchCriteria.add(mySearchCriteria);

                    sortCriteria = new ArrayList<SortCriteria>();

                    userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);

                    if (userList.size() != 1) {
                        getLogger().severe(" invalid user: found count = " + userList.size());
                        throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[0], bsession);
                    }
                    updateUser = userList.get(0);
                    // The loaded user is detached before it is changed. The changes reach the
                    // database only through the explicit saveOrUpdateUUID call below, not through
                    // an automatic flush.
                    session.evict(updateUser);
                    updateUser.setImpersonateInd(user.getImpersonateInd());
                    updateUser.setLastUpdateBy(bsession.getBuser().getUserId());
                    updateUser.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

                    // From here on, user refers to the saved result, so cache removal, the
                    // published message and the return value all use it, not the caller's object.
                    user = (Buser) DataAccessHelper.saveOrUpdateUUID(updateUser, bsession, session);

                    // Delete existing impersonate links for the user.
                    DataAccessHelper.sessionDelete(session, "from BuserImpersonate ui where ui.buser.userId", "id", updateUser.getUserId());

                    // check if user is admin user of the system. Admin users are assumed to 
                    // have privileges to impersonate all other users and will not require link to be created.
                    isAdminUser = false;
                    // User 1, or any member of group 1, counts as admin here. Admins never get
                    // link rows, even when ids are selected.
                    if (curUserId.longValue() != 1) {
                        userGroupList = AdminFacade.getInstance().getUserGroupList(curUserId, bsession);
                        Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
                        while(userGroupIterator.hasNext()) {
                        	Bgroup g = userGroupIterator.next();
                            if (g.getGroupId().intValue() == 1) {
                                isAdminUser = true;
                                break;
                            }
                        }
                    } else
                        isAdminUser = true;

                    // add impersonate user id list to be impersonate by the 'user'.
                    if (isAdminUser == false && selImpersonateUserIdList != null && selImpersonateUserIdList.size() > 0) {
                        userImpersonate = null;
                        for (int i=0; i<selImpersonateUserIdList.size(); i++) {
                            userImpersonate = new BuserImpersonate();
                            // A null id makes saveOrUpdate insert a new row for each entry. A
                            // duplicate id in the list is therefore saved once per occurrence.
                            userImpersonate.setUserImpersonateId(null);
                            userImpersonate.setBuser(user);
                            userImpersonate.setImpersonateUserId(selImpersonateUserIdList.get(i));
                            session.saveOrUpdate(userImpersonate);
                        }
                    }
                } else {
                    getLogger().severe(" cannot create new user objects with this method.");
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[0], bsession);
                }

                //-----------------------------------------------------------------
                // Commit trx and remove user caches.         
                //-----------------------------------------------------------------

                DataAccessHelper.commitHibernateTrx(trx);

                DataCacheManager.removeUser(user.getUserId());
                DataCacheManager.removeUserGroups(user.getUserId());
                DataCacheManager.removeUserLogin(user.getUserId());

                AMQPClientHelper.getInstance().publishUserTopicMessage(user, "update");
            } catch (Exception e) {
                getLogger().severe("EXCEPTION:  " + e.getMessage());
                getLogger().severe(e);
                try {
                    // A failure while handling the session is only logged, so the original
                    // exception is the one reported.
                    DataAccessHelper.handleSessionException(trx);
                } catch (Exception e2) {
                    getLogger().severe("Session EXCEPTION:  " + e2.getMessage());
                }

                // A CatalogException raised in the try block is rethrown unchanged, keeping its
                // message key. Any other exception is wrapped.
                if (e instanceof CatalogException)
                    throw (CatalogException)e;
                throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[] { user.getName() }, e, bsession);
            } finally {
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                } catch (Exception e) {
                    getLogger().severe("EXCEPTION:-- " + e.getMessage());
                    getLogger().severe(e);
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[] { user.getName() }, e, bsession);
                }
            }
        }
        getLogger().finest("Exit");
        return user;
    }

    /**
     * Replaces the group links of the user with the given groups.
     *
     * @param buser
     * @param groupList
     * @param bsession
     * @throws CatalogException
     */
    public Buser storeUserGroup(Buser buser, List<Bgroup> groupList, Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        Session session = null;
        Set<BgroupUser> userGroupSet = null;
        BgroupUser userGroup = null;

        getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            trx = session.beginTransaction();

            // delete old BgroupUser links and update the Buser with the new BgroupUser list.
            DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", buser.getUserId());

            //-----------------------------------------------------------------
            // Add Group User link to DB.
            //-----------------------------------------------------------------

            // add to the database and update buser.
            if (groupList != null) {
                userGroupSet = new HashSet<BgroupUser>();
                Iterator<Bgroup> groupIterator = groupList.iterator();
                long seq = 0;
                while(groupIterator.hasNext()) {
                	Bgroup bgroup = groupIterator.next();
                    userGroup = new BgroupUser(bgroup, buser, null);
                    // Sequence numbers follow list order from 0. For example, three groups get 0,
                    // 1 and 2.
                    userGroup.setSequenceNum(new Long(seq++));
                    session.save(userGroup);
                    userGroupSet.add(userGroup);
                }
                // The returned buser carries the new link set, matching what was saved in this
                // transaction.
                buser.setBgroupUsers(userGroupSet);
            } else {
                buser.setBgroupUsers(new HashSet<BgroupUser>());
            }

            //-----------------------------------------------------------------
            // Commit trx and remove user caches.         
            //-----------------------------------------------------------------

            DataAccessHelper.commitHibernateTrx(trx);

            // The user, group and login caches are all cleared for this id, so the next read
            // reloads the changed membership.
            DataCacheManager.removeUser(buser.getUserId());
            DataCacheManager.removeUserGroups(buser.getUserId());
            DataCacheManager.removeUserLogin(buser.getUserId());

            AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "update");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception e2) {
                getLogger().severe("Session EXCEPTION:  " + e2.getMessage());
            }

            if (e instanceof CatalogException)
                throw (CatalogException)e;
            throw new CatalogException("admin.facade", "admin.facade.error.storeUser", new Object[] { buser.getLogin() }, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("admin.facade", "admin.facade.error.storeUser", new Object[] { buser.getLogin() }, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return buser;
    }

}
