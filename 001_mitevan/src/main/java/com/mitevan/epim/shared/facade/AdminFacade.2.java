package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.struts.util.LabelValueBean;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for user, group, session and permission lookups. Each method opens its own
 * CustomHibernateSession or CustomDbConnection and releases it in finally through closeIfLocal.
 * Failures are rethrown as CatalogException, except in the two load methods, which only log them.
 */
public class AdminFacade extends BaseFacade {
    /**
     * Every Hibernate-based method opens its CustomHibernateSession from this factory.
     */
    private SessionFactory factory;

    /**
     * This method gets the distinct list of security context values associated with the users.
     *
     * @param bsession - Application session information
     * @return List
     * @throws CatalogException
     */
    public List<Long> getDistinctContextSecurityValueList(Bsession bsession) throws CatalogException {
        List<Long> retList = new ArrayList<Long>();
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        this.getLogger().log(Level.FINE, "Enter");

        try {
            // The list stays empty unless the session's user exists and has
            // security-context-manager indicator 1. A null user or a null indicator also yields an
            // empty list.
            if (null != bsession.getBuser()
                    && null != bsession.getBuser().getSecurityContextManagerInd()
                    && bsession.getBuser().getSecurityContextManagerInd().intValue() == 1) {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                // Values are distinct, non-null and ascending, so the result has no duplicates and
                // no nulls.
                String sql = "SELECT distinct(security_context_value) from b_user where SECURITY_CONTEXT_VALUE is not null order by security_context_value";
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                while (rs.next()) {
                    long scv = rs.getLong(1);
                    retList.add(new Long(scv));
                }
                rs.close();
                st.close();
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("admin.facade", "admin.facade.error.getUserList", vargs, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {""};
                throw new CatalogException("admin.facade", "admin.facade.error.getDistinctContextSecurityValueList", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return retList;
    } // end getDistinctContextSecurityValueList

    /**
     * This method gets the list of users.
     *
     * @param bsession - Application session information
     * @return List List of buser users
     * @throws CatalogException
     */
    public List<Buser> getUserList(Bsession bsession, String sortColumn) throws CatalogException {
        List<Buser> userList = new ArrayList<Buser>();
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria mySort = new SortCriteria(sortColumn);
            mySort.setAscending();

            // Set the sort columns
            sortCriteria.add(mySort);
            // sortColumn must not be null, because equals is called on it. The NPE would be
            // wrapped as a CatalogException. Sorting by lastName adds firstName as a tie-breaker.
            if (sortColumn.equals("lastName")) {
                mySort = new SortCriteria("firstName");
                mySort.setAscending();
                sortCriteria.add(mySort);
            }

            // The search criteria are empty, so every user is returned.
            userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("admin.facade", "admin.facade.error.getUserList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {};
                throw new CatalogException("admin.facade", "admin.facade.error.getUserList", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return userList;
    } // end getUserList

    /**
     * This method gets the user id and user name as string
     *
     * @return HashMap Map of user id to login
     */
    public HashMap<String, String> loadUserIdToLoginMap() {
        HashMap<String, String> retMap = null;
        this.getLogger().log(Level.INFO, "Enter");
        try {
            // Reads through the system user session rather than a caller's session. The result is
            // null, not an empty map, when there are no users or any failure occurs; failures are
            // only logged.
            List<Buser> userList = this.getUserList(DataAccessHelper.getSystemUserSession(), "login");
            if (null != userList && userList.size() > 0) {
                retMap = new HashMap<String, String>();
                Buser user = null;
                for (Iterator<Buser> userIterator = userList.iterator(); userIterator.hasNext(); ) {
                    user = userIterator.next();
                    retMap.put(user.getUserId().toString(), user.getLogin());
                }
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } // end catch block
        this.getLogger().log(Level.INFO, "Exit");
        return retMap;
    }

    /**
     * This method returns the ArrayList of LabelValueBeans containing user id and user name
     *
     * @return List List of LabelValueBeans sorted by login
     */
    public List<LabelValueBean> loadLoginLVBMap() {
        List<LabelValueBean> retList = null;
        this.getLogger().log(Level.INFO, "Enter");
        try {
            // Like loadUserIdToLoginMap, this returns null when there are no users or a failure
            // occurs. The label is the login and the value is the user id as a string.
            List<Buser> userList = this.getUserList(DataAccessHelper.getSystemUserSession(), "login");
            if (null != userList && userList.size() > 0) {
                retList = new ArrayList<LabelValueBean>();
                for (Buser user : userList) {
                    retList.add(new LabelValueBean(user.getLogin(), String.valueOf(user.getUserId())));
                }
                // The list is re-sorted in Java with String.compareTo, which is case-sensitive and
                // can differ from the database collation used by the query's login sort.
                Collections.sort(retList, new Comparator<LabelValueBean>() {
                    public int compare(LabelValueBean o1, LabelValueBean o2) {
                        return ((LabelValueBean) o1).getLabel().compareTo(((LabelValueBean) o2).getLabel());
                    }
                });
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } // end catch block
        this.getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    /**
     * This method gets the list of users who are currently logged into the system.
     *
     * @param bsession - Application session information
     * @return List List of user sessions
     * @throws CatalogException
     */
    public List<Bsession> getLoggedInUserList(Bsession bsession) throws CatalogException {
        List<Bsession> returnList = new ArrayList<Bsession>();
        this.getLogger().log(Level.INFO, "Enter ");
        CustomHibernateSession chSession = new CustomHibernateSession(this.factory);
        Session session = chSession.getSession();
        // Returns one row per user with an open session (logoutDatetime null) whose latest login
        // is inside the window. A row is visible to the caller in three cases: the caller is a
        // member of group 1; the caller has a Buser object-security row on that user with an odd
        // bitmask (lowest bit set); or the caller has such a row on a Bgroup the session user
        // belongs to. Rows are ordered by latest login, oldest first.
        StringBuffer query = new StringBuffer("SELECT bs.buser.userId,bu.login,bu.lastName,bu.firstName,MAX(bs.loginDatetime) as loginTime from ").append(Bsession.class.getName())
                .append(" bs,").append(Buser.class.getName()).append(" bu ").append(" where bs.buser.userId=bu.userId ").append(" AND ( ")
                .append(" EXISTS(")
                .append("SELECT 1 from BgroupUser gu WHERE gu.buser.userId=:userId AND gu.bgroup.groupId = ")
                .append("1").append(")").append(" OR ")
                .append(" EXISTS(SELECT 1 from  ").append(BobjSecurity.class.getName()).append(" bos ")
                .append(" where bos.objName=").append("'").append("Buser").append("'")
                .append(" AND (MOD(bos.permissionBitmask,2)=1) AND bos.buser.userId=:userId AND bos.objId=bs.buser.userId )")
                .append(" OR ")
                .append(" EXISTS(SELECT 1 from  ").append(BgroupUser.class.getName()).append(" bgu ")
                .append(" where EXISTS (")
                .append(" SELECT 1 from ").append(BobjSecurity.class.getName()).append(" bos ").append(" where bos.objName=").append("'")
                .append("Bgroup").append("'").append(" AND (MOD(bos.permissionBitmask,2)=1) AND bos.buser.userId=:userId AND bos.objId=bgu.bgroup.groupId) ")
                .append("AND bs.buser.userId=bgu.buser.userId").append(" )")
                .append(" ) ")
                .append(" AND bs.logoutDatetime is NULL ")
                .append(" AND bs.loginDatetime >=:loginDateTime ")
                .append(" GROUP BY bu.login,bs.buser.userId,bu.lastName,bu.firstName ")
                .append(" order by loginTime");
        try {
            Map<String, Object> namedParam = new HashMap<String, Object>();
            namedParam.put("userId", bsession.getBuser().getUserId());
            // The window is the last 24 hours from now. A call at 10:00 sees sessions whose login
            // is at or after 10:00 the previous day.
            Date loginDateTime = Date.from(Instant.now().minus(1, ChronoUnit.DAYS));
            namedParam.put("loginDateTime", loginDateTime);
            List<Object[]> sessionObjList = DataAccessHelper.executeQuery(bsession, session, query.toString(), namedParam);
            // Indexes follow the select list: userId, login, lastName, firstName, then
            // MAX(loginDatetime). Last name comes before first name, so reordering the select list
            // means changing these casts too.
            for (Object[] sessionObj : sessionObjList) {
                // Column 1
                Long userId = (Long) sessionObj[0];
                // Column 2
                String login = (String) sessionObj[1];
                // Column 3
                String lname = (String) sessionObj[2];
                // Column 4
                String fname = (String) sessionObj[3];
                // Column 5
                Timestamp ts = (Timestamp) sessionObj[4];
                // These are new, detached objects filled only with the selected fields, not loaded
                // entities.
                Buser aUser = new Buser();
                aUser.setUserId(new Long(userId.longValue()));
                aUser.setLogin(login);
                aUser.setFirstName(fname);
                aUser.setLastName(lname);
                Bsession aSession = new Bsession();
                aSession.setBuser(aUser);
                aSession.setLoginDatetime(ts);
                returnList.add(aSession);
            }
        } catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {""};
            throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);
        } finally {
            try {
                if (null != session) {
                    // clear() runs even when closeIfLocal leaves a shared session open. In that
                    // case it discards every entity the shared session holds, not only the rows
                    // read here.
                    session.clear();
                }
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {""};
                throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return returnList;
    } // end getLoggedInUserList

    /**
     * This method gets the user with the user id.
     *
     * @param userId          - User id of the user that needs to be retrieved. If this is the log
     *                        in user, then it is better to just use the user object
     *                        from the system context.
     * @param fullyQualified  - whether the user's group memberships should be loaded as well.
     * @param bsession - Application session information
     * @return Buser - Return the user with the user id
     * @throws CatalogException
     */
    public Buser getUser(Long userId, boolean fullyQualified, Bsession bsession) throws CatalogException {
        // The cache is checked before any query, and only fully qualified users are ever stored in
        // it (see below). So a cache hit returns a user with group memberships even when
        // fullyQualified is false, and returns it without logging entry or exit.
        Buser bUser = DataCacheManager.getUser(userId);
        if (bUser != null) {
            return bUser;
        }

        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(" fullyQualified: ").append(fullyQualified).toString());

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", userId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            // The lookup must find exactly one row. Zero or several rows leave bUser null, so null
            // is returned without an exception and nothing is cached.
            if (userList.size() == 1) {
                bUser = userList.get(0);
                if (fullyQualified) {
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
                    searchCriteria.add(mySearchCriteria);
                    List<BgroupUser> userGroupList = DataAccessHelper.executeQuery(bsession, session, new BgroupUser(), searchCriteria, sortCriteria);

                    // Load the full group for each membership
                    for (Iterator<BgroupUser> userGroupIterator = userGroupList.iterator(); userGroupIterator.hasNext(); ) {
                        BgroupUser groupUser = userGroupIterator.next();
                        searchCriteria = new ArrayList<SearchCriteria>();
                        // Each membership's group is reloaded by id. If that lookup does not find
                        // exactly one group, the membership keeps the Bgroup it already had.
                        mySearchCriteria = new SearchCriteria("groupId", "=", groupUser.getBgroup().getGroupId());
                        searchCriteria.add(mySearchCriteria);
                        List<Bgroup> groupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
                        if (groupList.size() == 1) {
                            groupUser.setBgroup(groupList.get(0));
                        }
                    }

                    Set<BgroupUser> userGroupSet = new HashSet<BgroupUser>();
                    userGroupSet.addAll(userGroupList);
                    bUser.setBgroupUsers(userGroupSet);
                } else {
                    // A user that is not fully qualified gets an empty set rather than null, and
                    // is not cached.
                    bUser.setBgroupUsers(new HashSet<BgroupUser>());
                }

                if (null != bUser && fullyQualified == true) {
                    DataCacheManager.putUser(bUser.getUserId(), bUser);
                }
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            this.getLogger().severe(e);
            Object[] vargs = {userId};
            throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userId};
                throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return bUser;
    } // end getUser

    /**
     * This method gets the groups for the user with the user id.
     *
     * @param userId  - User id of the user that needs to be retrieved. If this is the log
     *                in user, then it is better to just use the user object
     *                from the system context.
     * @param bsession - Application session information
     * @return HashMap - Map containing the list of groups for the user
     * @throws CatalogException
     */
    public HashMap<Long, Long> getUserGroups(Long userId, Bsession bsession) throws CatalogException {
        // Returns a map from each group id to itself, used as a set of the user's groups. As a
        // side effect it fills the user-group, user-permission and group-permission caches.
        HashMap<Long, Long> userGroups = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        this.getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).toString());

        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // On a cache hit, no query runs and the permission caches are neither read nor
            // refreshed. The connection is still opened and closed.
            userGroups = DataCacheManager.getUserGroups(userId);
            int groupCount = 0;
            int singleGroupId = 0;
            if (userGroups == null) {
                userGroups = new HashMap<Long, Long>();
                // The id is written into the SQL as an int, so it must fit in 32 bits.
                String sql = new StringBuilder("SELECT group_id from B_GROUP_USER where user_id = ").append(userId.intValue()).toString();
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                while (rs.next()) {
                    int groupId = rs.getInt(1);
                    // This holds the id of the last row read, so it is meaningful only when
                    // groupCount ends at 1.
                    singleGroupId = groupId;
                    userGroups.put(new Long(groupId), new Long(groupId));
                    groupCount += 1;
                }

                rs.close();
                st.close();

                // Put groups in the cache
                DataCacheManager.putUserGroups(userId, userGroups);

                // Now let's get the user permissions on the objects
                HashMap<String, Long> objPerms = new HashMap<String, Long>();
                sql = new StringBuilder("SELECT obj_name, obj_id, permission_bitmask from B_OBJ_SECURITY where user_id = ").append(userId.intValue()).toString();
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                while (rs.next()) {
                    String objName = rs.getString(1);
                    long objId = rs.getLong(2);
                    long perms = rs.getLong(3);

                    // Put the object permission in the user map
                    String key = new StringBuilder(String.valueOf(objName)).append("_").append(objId).toString();
                    objPerms.put(key, new Long(perms));
                }
                rs.close();
                st.close();

                // Put permissions in the cache
                DataCacheManager.putUserPerms(userId, objPerms);

                // If the user is part of a single group, get the object bitmask
                if (groupCount == 1) {
                    HashMap<String, Long> grpObjPerms = DataCacheManager.getGroupObjPerms(new Long(singleGroupId));
                    // An existing group entry is reused as is and is not reloaded.
                    if (grpObjPerms == null) {
                        grpObjPerms = new HashMap<String, Long>();
                        sql = new StringBuilder("SELECT obj_name, obj_id, permission_bitmask from B_OBJ_SECURITY where group_id = ").append(singleGroupId).toString();
                        st = conn.prepareStatement(sql);
                        rs = st.executeQuery();
                        while (rs.next()) {
                            String objName = rs.getString(1);
                            long objId = rs.getLong(2);
                            long perms = rs.getLong(3);

                            // Put the object permission in the group map
                            String key = new StringBuilder(String.valueOf(objName)).append("_").append(objId).toString();
                            grpObjPerms.put(key, new Long(perms));
                        }
                        rs.close();
                        st.close();

                        // Put permissions in the cache
                        DataCacheManager.putGroupPerms(new Long(singleGroupId), grpObjPerms);
                    }
                }
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userId};
            throw new CatalogException("admin.facade", "admin.facade.error.getUserGroups", vargs, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userId};
                throw new CatalogException("admin.facade", "admin.facade.error.getUserGroups", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return userGroups;
    } // end getUserGroups

    /**
     * This method gets the user with the user name.
     *
     * @param userName - User name of the user that needs to be retrieved. If this is the log
     *                 in user, then it is better to just use the user object
     *                 from the system context.
     * @param bsession  - Application session information
     * @return Buser - Return the user with the user name
     * @throws CatalogException
     */
    public Buser getUser(String userName, Bsession bsession) throws CatalogException {
        Buser bUser = null;

        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.INFO, new StringBuilder("Enter - userName: ").append(userName).toString());

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // The login must match exactly. Zero or several matches return null. The user is
            // neither cached nor loaded with group memberships.
            SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", userName);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            if (userList.size() == 1) {
                bUser = userList.get(0);
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userName};
            throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userName};
                throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return bUser;
    } // end getUser

}
