package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Security checks against the Hibernate store. Methods that open their own CustomHibernateSession
 * release it with closeIfLocal in finally and report failures as CatalogException.
 */
public class SecurityFacade extends BaseFacade {

    private SessionFactory factory;
    /**
     * Shared by all instances. It supplies the configurable indicator and delimiters used when
     * resolving dynamic filter values.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

     /**
    ===============================================================================
    Method Name:	canCreateObject
    Description:	Checks whether the buser is authorized to create new instances of
    the specified BaseObject class or not. Needs to look for an instance of
    the overall or class level object ids.
    Parameters:		objName - The name of the class
    bsession - represents the buser.  Needs to have at least an non null
    userId to proceed with the query.
    ===============================================================================
     */
    public boolean canCreateObject(String objName, Bsession bsession)
            throws Exception {
        boolean canCreate = false;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - objName: " + objName);

            /* system users may always create; otherwise check the
             * object security of the user and the user's groups. */
            if (!this.isSystemUser(bsession)) {
                StringBuffer sql = new StringBuffer("from ");
                sql.append("BobjSecurity as os ");
                // bsession must carry a non-null Buser here; a failure is reported as a
                // CatalogException.
                Buser user = bsession.getBuser();
                sql.append("WHERE ");
                sql.append("( ");
                // All identity conditions sit inside one pair of parentheses so the objId and
                // objName conditions below apply to the user and every group alike. Ids are
                // appended as numbers; only the object name is bound as a parameter.
                sql.append("os" + "." + "buser" + "." + "userId" + " = ");
                sql.append(user.getUserId());

                List<Bgroup> userGroupList = AdminFacade.getNewInstance().
                getUserGroupList(user.getUserId(), bsession, session);
                // With no groups the clause matches the user's own rows only.
                if (userGroupList.size() > 0) {
                    Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
                    while (userGroupIterator.hasNext()) {
                        Bgroup group = userGroupIterator.next();
                        sql.append(" OR ");
                        sql.append("os" + "." + "bgroup" + "." + "groupId" + " = ");
                        sql.append(group.getGroupId());
                    }
                }
                sql.append(" ) ");

                sql.append("AND ");
                // Only class-level rows count (no objId), so a grant on a single instance never
                // allows creating new ones.
                sql.append("os" + "." + "objId" + " is null ");
                sql.append("AND ");
                sql.append("os" + "." + "objName" + " = :os_objName");

                Query query = session.createQuery(sql.toString());
                query.setParameter("os_objName", objName);
                List<BobjSecurity> objSecurityList =
                        query.list();

                Iterator<BobjSecurity> objSecurityIterator =
                        objSecurityList.iterator();
                // Permissions from the user and all groups are ORed, so one grant from any of them
                // is enough. Example: a user row of 1 and a group row of 4 give 5, and 5 & 4 is
                // nonzero. No rows leave 0, which denies.
                Integer bitmask = new Integer(0);
                while (objSecurityIterator.hasNext()) {
                    BobjSecurity objSecurity = objSecurityIterator.next();
                    bitmask = new Integer(bitmask.intValue() | objSecurity.
                            getPermissionBitmask().intValue());
                }


                /* check if the permission bitmask contains the create
                 * flag value (4) */
                if ((bitmask.intValue() & 4) > 0) {
                    canCreate = true;
                }
            } else {
                canCreate = true;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {objName};
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.canCreateObject",
                    vargs, e, bsession);
        } finally {
            // An exception thrown from this finally block replaces any exception already
            // propagating from the try block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {objName};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.canCreateObject",
                        vargs, e, bsession);
            }
        }
        // Reached only on success; the Exit entry is not logged when an exception is thrown.
        getLogger().log(Level.INFO, "Exit");
        return canCreate;
    }

    /**
     * Returns the given user's permission bitmask for an object when
     * privileges are resolved through SQL, otherwise null.
     * 
     * @param vo BaseValueObject The object to check access permissions 
     * against.
     * @param bsession 		The requester
     * @param session 		The Hibernate session to use
     * @return Integer The user's permission bitmask, or null.
     */
    public Integer getObjectSecurity(BaseValueObject vo, Bsession bsession, Session session) throws Exception {
        // Ask the SQL routine for the user's permission bitmask.
        if (DataAccessHelper.usePrivilegesSQL(bsession, vo)) {
            Buser user = bsession.getBuser();
            Integer permission = DataAccessHelper.operationForUser(session, user, vo);
            return permission;
        }
        // No permission bitmask is available here.
        else {
            return null;
        }
    }

    /**
     * Returns the given user's permission bitmask for an object when
     * privileges are resolved through SQL, otherwise null. Opens its own
     * Hibernate session.
     * 
     * @param vo BaseValueObject The object to check access permissions 
     * against.
     * @param bsession 		The requester
     * @return Integer The user's permission bitmask, or null.
     */
    public Integer getObjectSecurity(BaseValueObject vo, Bsession bsession)
            throws CatalogException {
        Integer objectSecurity = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // A null result means privileges are not resolved through SQL for this object.
            objectSecurity = getObjectSecurity(vo, bsession, session);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {};
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getObjSecurity",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getObjSecurity",
                        vargs, e, bsession);
            }
        }
        return objectSecurity;
    }

    /**
     * ==========================================================================
    Method Name:	getAttrValueForItemSecurityFilter
    Description:	To determine what value is valid for a format attribute based
    on the values identified in the ItemSecurityFilter's.
    ==========================================================================
     */
    public String getAttrValueForItemSecurityFilter(Long repositoryId,
            Long formatAttrId, Bsession bsession)
            throws Exception {
        String attrValue = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SearchCriteria> searchCriteria =
                    new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // User-level rows are looked up first, limited to the requested repository.
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("buser.userId",
                    "=", bsession.getBuser().getUserId());
            searchCriteria.add(mySearchCriteria);
            SearchCriteria repositorySearchCriteria =
                    new SearchCriteria("bmasterRepository.masterRepositoryId",
                    "=", repositoryId);
            searchCriteria.add(repositorySearchCriteria);

            List<BitemSecurity> itemSecurityList =
                    DataAccessHelper.executeQuery(bsession, session,
                    new BitemSecurity(), searchCriteria, sortCriteria);
            // Group rows are consulted only when the user has no rows of its own for this
            // repository. User rows are never merged with group rows.
            if (itemSecurityList == null || itemSecurityList.size() == 0) {
                itemSecurityList = new ArrayList<BitemSecurity>();
                List<Bgroup> userGroupList =
                        AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(), bsession, session);
                if (userGroupList != null) {
                    Iterator<Bgroup> ugIter = userGroupList.iterator();
                    while (ugIter.hasNext()) {
                        Bgroup group = ugIter.next();
                        searchCriteria = new ArrayList<SearchCriteria>();
                        mySearchCriteria =
                                new SearchCriteria("bgroup.groupId",
                                "=", group.getGroupId());
                        searchCriteria.add(mySearchCriteria);
                        // The repository criterion built above is reused for every group query.
                        searchCriteria.add(repositorySearchCriteria);
                        itemSecurityList.addAll(DataAccessHelper.executeQuery(bsession,
                                session, new BitemSecurity(), searchCriteria,
                                sortCriteria));
                    }
                }
            }
            if (itemSecurityList != null && itemSecurityList.size() > 0) {
                Iterator<BitemSecurity> iter = itemSecurityList.iterator();
                while (iter.hasNext()) {
                    BitemSecurity itemSecurity = iter.next();
                    BitemSecurityFilter itemSecurityFilter =
                            itemSecurity.getBitemSecurityFilter();
                    searchCriteria = new ArrayList<SearchCriteria>();
                    // Filter attributes are narrowed to both this security's filter and the
                    // requested format attribute.
                    mySearchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId",
                            "=",
                            itemSecurityFilter.getItemSecurityFilterId());
                    searchCriteria.add(mySearchCriteria);
                    mySearchCriteria =
                            new SearchCriteria("bformatAttr.formatAttrId",
                            "=", formatAttrId);
                    searchCriteria.add(mySearchCriteria);
                    List<BitemSecFilterAttr> itemSecFilterAttrList =
                            DataAccessHelper.executeQuery(bsession, session,
                            new BitemSecFilterAttr(),
                            searchCriteria,
                            sortCriteria);
                    if (itemSecFilterAttrList != null &&
                            itemSecFilterAttrList.size() > 0) {
                        // Filter values are looked up under "F_" plus the format attribute id,
                        // e.g. id 12 gives "F_12".
                        String fAttrName = "F_" + formatAttrId.intValue();
                        // Each matching item security overwrites the previous result, so the last
                        // one in list order wins. Null is returned when none has a row for this
                        // format attribute.
                        attrValue =
                                RepositoryItemFacade.getItemSecFilterValidValue(fAttrName,
                                itemSecFilterAttrList,
                                bsession, session);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    "Buser", bsession.getBuser().getUserId(),
                    formatAttrId
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getAttrValueForItemSecurityFilter",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {repositoryId};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getAttrSecurityMap",
                        vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return attrValue;
    }

    /**
     * ==========================================================================
    Method Name:	getItemSecurityForRepositoryUser
    Description:	To get the item security objects for the specified repository.
    ==========================================================================
     */
    public List<BitemSecurity> getItemSecurityForRepositoryUser(Long repositoryId,
            Bsession bsession)
            throws Exception {
        // Passes no session of the caller's own.
        return getItemSecurityForRepositoryUser(repositoryId, bsession, null);
    }

    /**
     * ==========================================================================
    Method Name:	getItemSecurityForRepositoryUser
    Description:	To get the item security objects for the specified repository.
    ==========================================================================
     */
    @SuppressWarnings("unchecked")
    public List<BitemSecurity> getItemSecurityForRepositoryUser(Long repositoryId,
            Bsession bsession, Session sessionToUse)
            throws Exception {
        List<BitemSecurity> itemSecurityList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            // The caller's session, when given, is handed to CustomHibernateSession. closeIfLocal
            // in the finally block is the only close attempted here.
            chSession = new CustomHibernateSession(factory, sessionToUse);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " +
                    repositoryId);


            /* system users get no item security (null); others get the
             * cached or queried item security of the user or its groups. */
            if (!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
                itemSecurityList =
                        DataCacheManager.getItemSecurityMap(bsession.getBuser().getUserId(),
                        repositoryId);
                // An empty cached list counts as a miss, so users without item security are
                // queried again on every call.
                if (itemSecurityList == null ||
                        itemSecurityList.size() == 0) {
                    ArrayList<SearchCriteria> searchCriteria =
                            new ArrayList<SearchCriteria>();
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                    SearchCriteria mySearchCriteria =
                            new SearchCriteria("buser.userId",
                            "=",
                            bsession.getBuser().getUserId());
                    searchCriteria.add(mySearchCriteria);
                    SearchCriteria repositorySearchCriteria =
                            new SearchCriteria("bmasterRepository.masterRepositoryId",
                            "=", repositoryId);
                    searchCriteria.add(repositorySearchCriteria);

                    itemSecurityList =
                            DataAccessHelper.executeQuery(bsession, session,
                            new BitemSecurity(), searchCriteria, sortCriteria);
                    if (itemSecurityList == null ||
                            itemSecurityList.size() == 0) {
                        itemSecurityList = new ArrayList<BitemSecurity>();
                        List<Bgroup> userGroupList =
                                AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(), bsession, session);
                        if (userGroupList != null) {
                            Iterator<Bgroup> ugIter = userGroupList.iterator();
                            while (ugIter.hasNext()) {
                                Bgroup group = ugIter.next();
                                searchCriteria =
                                        new ArrayList<SearchCriteria>();
                                mySearchCriteria =
                                        new SearchCriteria("bgroup.groupId",
                                        "=",
                                        group.getGroupId());
                                searchCriteria.add(mySearchCriteria);
                                searchCriteria.add(repositorySearchCriteria);
                                itemSecurityList.addAll(DataAccessHelper.executeQuery(bsession,
                                        session, new BitemSecurity(),
                                        searchCriteria, sortCriteria));
                            }
                        }
                    }
                    // The cache gets its own list object, and a null query result is cached as an
                    // empty list.
                    List<BitemSecurity> isList = new ArrayList<BitemSecurity>();
                    if (itemSecurityList != null) {
                        isList.addAll(itemSecurityList);
                    }
                    DataCacheManager.putItemSecurityMap(bsession.getBuser().
                            getUserId(),
                            repositoryId,
                            isList);
                }
            } else {
                // Returning here still runs the finally block but skips the Exit log entry.
                return itemSecurityList;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    "Buser", bsession.getBuser().getUserId(),
                    repositoryId
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getAttrValueForItemSecurityFilter",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {repositoryId};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getAttrSecurityMap",
                        vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return itemSecurityList;
    }

    /**
     * ==========================================================================
    Method Name:	getDynamicItemSecurityFilterAttrValue
    Description:	Return the dynamic value of the ItemSecurityFilterAttr, which
    references the attribute value of the object identified in the
    value of the ItemSecurityFilterAttr
    ==========================================================================
     */
    public String getDynamicItemSecurityFilterAttrValue(String attrValue,
            Bsession bsession,
            Session session)
            throws Exception {
        Object value = attrValue;
        Bgroup exampleGroup = new Bgroup();
        try {
            getLogger().log(Level.INFO, "Enter - attrValue: " +
                    attrValue);
            // Expected form is [%]Class.method[%], e.g. "%Buser.getLogin%" calls getLogin() on the
            // session's user. Without a dot after the first character, the input is returned
            // unchanged. A null attrValue fails here and is reported as a wrapped
            // CatalogException.
            int dotPos = attrValue.indexOf(".");
            if (dotPos > 0) {
                String objectName = attrValue.substring(0, attrValue.
                        indexOf("."));
                // Only a leading "%" on the class part and a trailing "%" on the method part are
                // stripped. The class is resolved only within the shared model package.
                if (objectName.startsWith("%")) {
                    objectName = objectName.substring(1);
                }
                objectName =
                        "com.mitevan.epim.shared.model." + objectName;
                Class<?> objectClass = Class.forName(objectName);
                String attrName = attrValue.substring(attrValue.indexOf(".") + 1,
                        attrValue.length());
                if (attrName.endsWith("%")) {
                    attrName = attrName.substring(0, attrName.length() - 1);
                }

                /* Allow for passing in a sub session info parameter for session objects.
                 * This allows for getting specific values from the session info string. */
                String subName = "";
                // The sub name is split off only when the target class is the session class.
                // Example with the default ":" indicator: the attribute part "name:dept" becomes
                // method "name" and sub name "dept".
                if (objectClass.isInstance(bsession)) {
                    String subNameIndicator = envMgr.getConfig(
                            "dynamicItemSecurityFilterVariables.externalSessionInfo.key.indicator",
                            ":");
                    if (attrName.indexOf(subNameIndicator) != -1) {
                        subName = attrName.substring(attrName.indexOf(subNameIndicator) + 1, attrName.length());
                        attrName = attrName.substring(0, attrName.indexOf(subNameIndicator));
                    }
                }

                Class[] types = new Class[]{}; // Using zero args here.
                // The attribute part is a method name, not a property name: it must name a public
                // method taking no arguments, or the NoSuchMethodException is wrapped under the
                // generic key below.
                Method method = objectClass.getMethod(attrName, types);
                // The target is chosen by class in this order: the user, then a group of the user,
                // then the session itself. Any other class is rejected as invalid.
                if (objectClass.isInstance(bsession.getBuser())) {
                    value = method.invoke(bsession.getBuser());
                } else if (objectClass.isInstance(exampleGroup)) {

                    /* since the client can't possibly know what the groups that 
                     * the user is assigned to are, get the correct group for this
                     * dynamic item security filter and get the attribute value
                     * off of that.  There should only be one group for this
                     * item security filter. */

                    List<Bgroup> groupList =
                            AdminFacade.getNewInstance().getUserGroupList(bsession.getBuser().getUserId(), bsession, session);
                    // A user without groups cannot resolve a group attribute, so this fails rather
                    // than returning the raw value.
                    if (groupList == null || groupList.size() == 0) {
                        Object vargs[] =
                            {
                                attrValue,
                                bsession.getBuser().getLogin()
                            };
                        throw new CatalogException(
                                "security.facade",
                                "security.facade.error.getDynamicItemSecurityFilterAttrValue.noGroupsForUser",
                                vargs, null);
                    }
                    // Only the first group of the user is used. With several groups the choice is
                    // logged as severe, but the call still succeeds.
                    Bgroup group = groupList.get(0);
                    if (groupList.size() > 1) {
                        String vargs[] =
                            {
                                attrValue,
                                bsession.getBuser().getLogin(),
                                group.getName()
                            };
                        String msg =
                                StringUtils.composeMessage(envMgr.getMessageByLocale("security.facade.error.getDynamicItemSecurityFilterAttrValue.multipleGroupsForUser",
                                bsession), vargs);
                        getLogger().severe(msg);
                    }
                    value = method.invoke(group);
                } else if (objectClass.isInstance(bsession)) {
                    value = method.invoke(bsession);
                    if (value != null &&
                            !value.equals("") &&
                            subName != null &&
                            !subName.equals("")) {

                        // Get the key value pair.
                        String key = "";
                        String val = "";

                        // Get delimiters from config file
                        String groupDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.group.delimiter", "||");
                        String keyValDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.keyVal.delimiter", ",");

                        // Inital parse of external session info string.
                        StringTokenizer st1 = new StringTokenizer(value.toString(), groupDelimiter);

                        // Loop over parsed key val pairs.
                        while (st1.hasMoreTokens()) {
                            // A failure on one token is printed and the scan moves on to the next
                            // token.
                            try {
                                String keyValStr = st1.nextToken();
                                if (keyValStr != null && !keyValStr.equals("")) {
                                    if (keyValStr.indexOf(keyValDelimiter) != -1) {
                                        // Only the first key/value delimiter splits a token, so a
                                        // value may itself contain that delimiter; tokens without
                                        // any delimiter are ignored.
                                        key = keyValStr.substring(0, keyValStr.indexOf(keyValDelimiter));
                                        key = key.trim();
                                        val = keyValStr.substring(keyValStr.indexOf(keyValDelimiter) + 1, keyValStr.length());
                                        val = val.trim();

                                        // Found requested key set return val.
                                        if (key.equalsIgnoreCase(subName)) {
                                            value = val;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Object vargs[] =
                        {
                            attrValue
                        };
                    throw new CatalogException(
                            "security.facade",
                            "security.facade.error.getDynamicItemSecurityFilterAttrValue.invalid",
                            vargs, null);
                }
            }
        } catch (Exception e) {
            // CatalogExceptions raised above pass through unchanged so their specific message keys
            // are kept. Anything else is wrapped under the generic key.
            if (e instanceof CatalogException) {
                throw e;
            }
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    attrValue
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getDynamicItemSecurityFilterAttrValue",
                    vargs, e, bsession);
        }
        getLogger().log(Level.INFO, "Exit");
        String returnStr = null;
        // A method returning null gives a null result; any other value is returned as its
        // toString().
        if (value != null) {
            returnStr = value.toString();
        }
        return returnStr;
    }

    /**
     * ==========================================================================
    Method Name:	getItemSecurityFilterAttrValue
    Description:	Return the value of the ItemSecurityFilterAttr
    ==========================================================================
     */
    public String getItemSecurityFilterAttrValue(BitemSecFilterAttr itemSecFilterAttr,
            Bsession bsession)
            throws Exception {
        String retValue = null;
        CustomHibernateSession chSession = null;
        try {
            // The session is opened before the dynamic check because dynamic resolution may query
            // the user's groups through it.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // itemSecFilterAttr and its format attribute must be non-null, since both are read for
            // logging before the value is examined.
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " +
                    itemSecFilterAttr.getBformatAttr().getFormatAttrId());
            // The stored value is returned as-is unless the dynamic indicator is exactly 1. A null
            // indicator also means static.
            retValue = itemSecFilterAttr.getValue();
            if (itemSecFilterAttr.getDynamicInd() != null && itemSecFilterAttr.
                    getDynamicInd().intValue() == 1) {
                retValue = getDynamicItemSecurityFilterAttrValue(retValue, bsession,
                        session);
            }


        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    "Buser", bsession.getBuser().getUserId(),
                    itemSecFilterAttr.getBformatAttr().getFormatAttrId()
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getAttrValueForItemSecurityFilter",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] =
                    {
                        itemSecFilterAttr.getBformatAttr().getFormatAttrId()
                    };
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getAttrSecurityMap",
                        vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return retValue;
    }
}
