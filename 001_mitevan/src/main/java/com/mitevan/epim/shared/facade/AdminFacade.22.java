package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class AdminFacade extends BaseFacade {

    // data elements
    private SessionFactory factory;

    private static EnvironmentManager env = EnvironmentManager.getInstance();

    // business methods

    /**
     * Store the buser.<br>
     *
     * @param buser
     */
    public Buser storeUser(Buser buser, Bsession bsession) throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Determine if this is a new user
            boolean isNewUser = false;
            if (buser.getUserId() == null || buser.getUserId() <= 0) {
                isNewUser = true;
            }

            if (buser.getUserId() == null) {
                if (DataAccessHelper.objectExists(buser, "login", buser.getLogin(), bsession, session)) {
                    // HOW CAN WE ASSOCIATE this exception WITH A LOGIN FIELD
                    Object[] vargs =
                    { buser.getLogin() };
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
                }
            }

            // unless set to true, users may not have the same name as a group (role)
            String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames");

            allowIdenticalNames = allowIdenticalNames.trim();

            if (!(allowIdenticalNames.equalsIgnoreCase("true"))) {

                // check group table to make sure that this user name is not
                // already being used by a group
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", buser.getLogin());
                searchCriteria.add(mySearchCriteria);
                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                List<Bgroup> bgroupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria,
                        sortCriteria);
                if (bgroupList.size() != 0) {
                    // HOW CAN WE ASSOCIATE this exception WITH A LOGIN FIELD
                    Object[] vargs =
                    { buser.getLogin() };
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicateGroupName", vargs, bsession);

                }
            }

            boolean isCreatingFromldap = false;

            if (buser.getUserId() == null) {
                // first validate if actor has permissions to do the operation
                //
                boolean canCreate = false;

                if (buser.getLdapInd() != null && buser.getLdapInd() == 1) {
                    // creating an ldap user is always permitted
                    canCreate = true;

                    // reset the password
                    buser.setPswd("password");

                    // no session user to check privilege against
                    if (bsession == null || bsession.getBuser() == null || bsession.getBuser().getUserId() == null) {
                        isCreatingFromldap = true;
                    }
                } else {
                    canCreate = SecurityFacade.getInstance().canCreateObject("Buser", bsession);
                }

                if (!canCreate) {

                    // get create string from propertyProperties using bsession
                    String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
                    Object[] vargs =
                    { msg, buser.getLogin() };

                    throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
                }

                // generate UUID...
                buser.setUuid(DataAccessHelper.generateUUID());

                // record some creation data
                if (isCreatingFromldap) {
                    buser.setCreatedBy(new Long(1));
                } else if (bsession != null) {
                    buser.setCreatedBy(bsession.getBuser().getUserId());
                } else {
                    buser.setCreatedBy(new Long(1));
                }

                buser.setCreationDatetime(new Timestamp(System.currentTimeMillis()));

                // encrypt password
                String encryptedPassword = null;
                if (buser.getPswd() != null) {
                    encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
                }

                buser.setPswd(encryptedPassword);
            } else {
                // check if trying to update system

                // if the actor is indeed the system then allow the operation, but only make sure he/she can change the
                // password
                if (buser.getUserId().intValue() == 1 && DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {

                    // only the system login itself may be edited here
                    if (buser.getLogin().equalsIgnoreCase("system")) {

                        // retrieve existing user
                        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); // should never be null
                        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(); // may be null
                        SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", buser.getLogin());
                        searchCriteria.add(mySearchCriteria);

                        List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria,
                                sortCriteria);
                        if (userList.size() == 1) {
                            Buser oldUser = (Buser) userList.get(0);
                            // Encrypt password  only if the new password is different from the old one
                            if (!buser.getPswd().trim().equals(oldUser.getPswd().trim())) {

                                String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());

                                buser.setPswd(encryptedPassword);

                            }

                            trx = session.beginTransaction();
                            session.evict(oldUser);

                            buser.setLastUpdateBy(bsession.getBuser().getUserId());

                            // generate UUID...
                            if (buser.getUuid() == null || buser.getUuid().length() == 0) {
                                buser.setUuid(DataAccessHelper.generateUUID());
                            }

                            session.saveOrUpdate(buser);

                            DataAccessHelper.commitHibernateTrx(trx);

                        }
                    } else {
                        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
                        Object[] vargs =
                        { msg, buser.getLogin() };

                        throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
                    }
                } else {
                    // check if can make change
                    if (!buser.canEdit() || buser.getUserId().intValue() == 1) {
                        // get edit string from propertyProperties using bsession
                        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
                        Object[] vargs =
                        { msg, buser.getLogin() };

                        throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
                    }

                    // check if yet there is another user with the same name
                    Buser duplicate = getUser(buser.getLogin(), bsession);

                    if (duplicate != null && duplicate.getUserId().intValue() != buser.getUserId().intValue()) {
                        Object[] vargs =
                        { buser.getName() };
                        throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
                    }

                    if (buser.getUserId() != null) {
                        boolean objExists = DataAccessHelper.objectExists(buser, "userId", buser.getUserId(), bsession, session);
                        // check if the user being used exists in the db
                        if (!objExists) {
                            buser.setUserId(null);//if not, this user is added as new user.
                        }
                    }

                    // retrieve existing user
                    ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); // should never be null
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(); // may be null
                    SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", buser.getUserId());
                    searchCriteria.add(mySearchCriteria);

                    List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria,
                            sortCriteria);
                    if (userList.size() == 1) {
                        Buser oldUser = (Buser) userList.get(0);

                        String oldEncryptedPassword = "";
                        if (oldUser.getPswd() != null) {
                            oldEncryptedPassword = oldUser.getPswd().trim();
                        }

                        // encrypt password only if the new password is different from the old one
                        if (!buser.getPswd().trim().equals(oldEncryptedPassword)) {
                            String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());

                            buser.setPswd(encryptedPassword);
                        }

                        // Must evict the buser record in the current session
                        session.evict(oldUser);
                    }
                }
            }

            // Audit info
            if (isCreatingFromldap) {
                buser.setLastUpdateBy(new Long(1));
            } else {
                Long uId = buser.getUserId();
                if (bsession != null) {
                    uId = ((bsession.getBuser()).getUserId());
                }
                buser.setCreatedBy(uId);
                buser.setLastUpdateBy(uId);
            }

            buser.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

            // generate UUID...
            if (buser.getUuid() == null || buser.getUuid().length() == 0) {
                buser.setUuid(DataAccessHelper.generateUUID());
            }

            // save or update
            trx = session.beginTransaction();
            session.saveOrUpdate(buser);
            DataAccessHelper.commitHibernateTrx(trx);
            if (isNewUser) {
                AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "new");
            } else {
                AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "update");
            }
        } catch (Exception e) {

            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException)
                throw ((CatalogException) e);
            else {
                Object[] vargs =
                { buser.getLogin() };
                throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
            }

        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

                Object[] vargs =
                { buser.getLogin() };
                throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return buser;
    } // end storeUser method

    public Map<String, BserverProperty> loadServerConfigPropertyMap() {

        Map<String, BserverProperty> returnMap = new HashMap<String, BserverProperty>();
        BserverProperty serverProp;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CustomDbConnection customConnection = null;
        try {

            // Get the connection
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            StringBuffer sql = new StringBuffer(
                    "select server_property_id, property_key, description, property_value, property_type from B_SERVER_PROPERTY")
                    .append(" where property_type='").append("SharedConfiguration").append("'");
            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                serverProp = new BserverProperty();
                serverProp.setServerPropertyId(rs.getLong(1));
                serverProp.setPropertyKey(rs.getString(2));
                serverProp.setDescription(rs.getString(3));
                serverProp.setPropertyValue(rs.getString(4));
                serverProp.setPropertyType(rs.getString(5));
                returnMap.put(rs.getString(2), serverProp);
            }
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e1) {
            }
        }

        return returnMap;
    }

    /**
     * <br>
     * Returns the ids of the users that the given user may read, directly or through one of its groups.
     * 
     * @param userId
     * @param bsession
     * @return
     * @throws CatalogException
     */

    private HashMap<Long, Long> getUserIdMapWithReadPermission(final Long userId, Bsession bsession) throws CatalogException {

        final HashMap<Long, Long> userIdMap = new HashMap<Long, Long>();

        PreparedStatement st = null;
        ResultSet rs = null;

        getLogger().log(Level.INFO, "Enter ");

        CustomDbConnection customConnection = null;

        try {

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            String sql = "select distinct OBJ_ID " + " FROM B_OBJ_SECURITY" + " where OBJ_NAME = '" + "Buser"
                    + "'" + " and PERMISSION_BITMASK > 0 and (USER_ID  = " + userId.toString() + " OR"
                    + " GROUP_ID in ( select GROUP_ID from B_GROUP_USER where USER_ID = " + userId.toString() + " ) )";

            long tmpUserId = 0;
            st = conn.prepareStatement(sql);

            rs = st.executeQuery();

            while (rs.next()) {
                tmpUserId = rs.getLong(1);
                userIdMap.put(tmpUserId, tmpUserId);
            }

            rs.close();

            st.close();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs =
            { "" };
            throw new CatalogException("admin.facade", "admin.facade.error.getUserIdListWithReadPermission", vargs, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignoreException) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ignoreException) {
                }
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs =
                { "" };
                throw new CatalogException("admin.facade", "admin.facade.error.getUserIdListWithReadPermission", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return userIdMap;
    }

}
