package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.BcdcTransfer;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupLanguage;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for looking up and storing groups, users, capabilities and languages. Each
 * Hibernate-backed method opens a CustomHibernateSession from the factory and releases it with
 * closeIfLocal in a finally block. Failures are wrapped in a CatalogException under the
 * admin.facade bundle, with the looked-up name as the message argument.
 */
public class AdminFacade extends BaseFacade
{
    /**
     * Every Hibernate-backed method builds its CustomHibernateSession from this factory.
     */
    private SessionFactory factory;

    /**
     * Locates a group by its name property within the given uuid scope.
     */
    public Bgroup getGroup(String attrName, String uuid, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Bgroup bg = null;
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + attrName);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(attrName));
            bg = (Bgroup) DataAccessHelper.locateObject(new Bgroup(), searchMap,
                    uuid, bsession, session);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { attrName };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroup", vargs, e, bsession);
        } finally
        {
            // An exception thrown from this finally block replaces any CatalogException already
            // thrown by the catch above. The same holds for every finally block in this class.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { attrName };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroup", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bg;

    }

    /**
     * Users are matched on their login, not on a name property.
     */
    public Buser getUser(String attrName, String uuid, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        CustomHibernateSession chSession = null;
        Buser bu = null;
        this.getLogger().log(Level.FINE, "Enter");

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + attrName);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("login", new CustomValueObject(attrName));
            bu = (Buser) DataAccessHelper.locateObject(new Buser(), searchMap,
                    uuid, bsession, session);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { attrName };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getUser", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { attrName };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getUser", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bu;
    }

    /**
     * Unlike getGroup and getUser, this takes the uuid first and the name second.
     */
    public Bcapability getCapability(String uuid, String name, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Bcapability bc = null;
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + name);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));
            bc = (Bcapability) DataAccessHelper.locateObject(
                    new Bcapability(), searchMap, uuid, bsession, session);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getCapability", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getCapability", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bc;
    }

    /**
     * Looks a language up by name with a null uuid, unlike the three-argument overload below.
     */
    public Blanguage getLanguage(String name, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Blanguage lang = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + name);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));
            lang = (Blanguage) DataAccessHelper.locateObject(new Blanguage(),
                    searchMap, null, bsession, session);
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return lang;

    }

    /**
     * Same lookup as the two-argument overload, but scoped by the given uuid.
     */
    public Blanguage getLanguage(String name, String uuid, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Blanguage returnObj = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + name);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));
            returnObj = (Blanguage) DataAccessHelper.locateObject(
                    new Blanguage(), searchMap, uuid, bsession, session);
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return returnObj;

    }

    /**
     * Resolves a language from the extension map. The result is null when the map is null or the
     * extension has no entry.
     */
    public Blanguage getLanguageByExtension(String ext, Bsession bsession) throws Exception
    {

        HashMap<String, Blanguage> langExtHash;
        Blanguage lang = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + ext);

            langExtHash = getLanguageExtMap();
            if (langExtHash != null)
            {
                lang = langExtHash.get(ext);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { ext };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { ext };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return lang;

    }

    /**
     * Returns the group-language links for one language id, sorted by language name. The list
     * starts empty and is replaced by the query result. Failures are reported under the
     * getLanguage message key.
     */
    public List<BgroupLanguage> getGroupLanguageListForLanguage(Long languageId, Bsession bsession) throws CatalogException
    {
        List<BgroupLanguage> groupLanguageList = new ArrayList<BgroupLanguage>();

        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - languageId: " + languageId);

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where blanguage.languageId = ?" clause
            mySearchCriteria = new SearchCriteria("blanguage.languageId", "=",
                    languageId);
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria sc = new SortCriteria("blanguage.name");
            sortCriteria.add(sc);

            // Get the matching list using the criteria
            groupLanguageList = DataAccessHelper.executeQuery(bsession, session,
                    new BgroupLanguage(), searchCriteria, sortCriteria);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { languageId };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { languageId };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");

        return groupLanguageList;
    }

    /**
     * Returns the first transfer row, or null when none exist.
     */
    public BcdcTransfer getCdcTransfer(Bsession bsession) throws CatalogException
    {
        BcdcTransfer cdcTransfer = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter ");

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where cdcTransferId >= 0" clause
            mySearchCriteria = new SearchCriteria("cdcTransferId", ">=", new Long(
                    0));
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Get the matching list using the criteria
            List<BcdcTransfer> cList = DataAccessHelper.executeQuery(bsession,
                    session, new BcdcTransfer(), searchCriteria, sortCriteria,
                    true, false);

            // Only the first row is taken. With no sort criteria, which row comes first depends on
            // the query's natural order. Null is returned when the table is empty.
            if (cList.size() >= 1)
            {
                cdcTransfer = cList.get(0);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { "" };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroup", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { "" };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroup", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return cdcTransfer;

    }

    /**
     * Finds a user whose only group membership is groupName. Never throws: returns null on any
     * failure.
     */
    public Buser getAUserWithSingleGroupMembership(String groupName, Bsession bsession) throws
            CatalogException
    {
        Buser user = null;
        ResultSet rs = null;
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // Picks users in the named group who belong to no group with a different name. Both
            // parameters are bound to the same groupName. If several users qualify, only the first
            // row returned is used.
            String sql = "select gu.user_id from b_group_user gu join b_group g on g.group_id=gu.group_id where g.name=? and not exists (select 1 from b_group_user gu2 join b_group g on g.group_id=gu2.group_id where g.name<>? and gu.user_id=gu2.user_id)";
            st = conn.prepareStatement(sql);
            st.setString(1, groupName);
            st.setString(2, groupName);
            rs = st.executeQuery();
            if (rs.next())
            {
                long userId = rs.getLong(1);
                // The id is read as a primitive long and boxed before the lookup.
                user = this.getUser(new Long(userId), false, bsession);
            }
            rs.close();
            st.close();
            conn.commit();
        } catch (Exception ee)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
        } finally
        {
            // Each close is wrapped separately so that a failure on the result set or statement
            // still lets the connection reach closeIfLocal.
            try
            {
                if (rs != null)
                    rs.close();
            } catch (Exception eee)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            } catch (Exception eee)
            {
            }
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception eee)
            {
            }
        }
        return user;
    }

    /**
     * Get the group based on the group name, loading the translations
     */
    public Bgroup getGroup(String groupName, Bsession bsession) throws CatalogException
    {
        boolean getLanguageTranslations = true;
        return getGroup(groupName, bsession, getLanguageTranslations);
    }

    /**
     * Get the group based on the group name, and whether or not to load the
     * translations
     */
    public Bgroup getGroup(String groupName, Bsession bsession,
            boolean getLanguageTranslations) throws CatalogException
    {
        Bgroup bGroup = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO,
                    "Enter - groupName: " + groupName);

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where name = ?" clause
            mySearchCriteria = new SearchCriteria("name", "=", groupName);
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Get the matching list using the criteria
            List<Bgroup> groupList = DataAccessHelper.executeQuery(bsession,
                    session, new Bgroup(), searchCriteria, sortCriteria, true,
                    getLanguageTranslations);

            // A group is returned only when exactly one row matches. No match and several matches
            // both give null.
            if (groupList.size() == 1)
            {
                bGroup = groupList.get(0);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { groupName };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroup", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { groupName };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroup", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bGroup;
    }

    /**
     * Get the BgroupCapability, that connects the group to the capability
     */
    public BgroupCapability getGroupCapability(Bgroup group, Bcapability cap,
            Bsession bsession) throws CatalogException
    {
        BgroupCapability groupCap = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO,
                    "Enter - groupName: " + group.getName() + ", capability: "
                            + cap.getName());

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where bgroup.name = ?" clause
            mySearchCriteria = new SearchCriteria("bgroup.name", "=",
                    group.getName());
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Add the capability name to the criteria
            SearchCriteria mySearchCriteria2 = new SearchCriteria(
                    "bcapability.name", "=", cap.getName());
            searchCriteria.add(mySearchCriteria2);

            // Get the matching list using the criteria
            List<BgroupCapability> groupCapList = DataAccessHelper.executeQuery(
                    bsession, session, new BgroupCapability(), searchCriteria,
                    sortCriteria);

            // Only a single match counts. Zero or several links give null.
            if (groupCapList.size() == 1)
            {
                groupCap = groupCapList.get(0);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { group.getName() };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroupCapability", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { group.getName() };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroupCapability", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return groupCap;
    }

    /*
     * Stores the capability in the database
     */
    public Bcapability storeCapability(Bcapability cap, Bsession bsession) throws CatalogException
    {
        // A null capability, a null name or an empty name is rejected before any session is
        // opened. A name of only spaces passes this check.
        if (cap == null || cap.getName() == null || cap.getName().equals(""))
        {
            this.getLogger().severe(" capability is null or no name.");
            Object[] vargs = {};
            throw new CatalogException("admin.facade",
                    "admin.facade.error.storeCapability", vargs, bsession);
        } else
        {
            Transaction trx = null;
            CustomHibernateSession chSession = null;

            try
            {
                chSession = new CustomHibernateSession(this.factory);
                org.hibernate.Session session = chSession.getSession();

                this.getLogger().finest(
                        "Enter - capability: " + cap.getName());
                String attrName;
                Long curCapId;
                SearchCriteria parentWhereClause = null;

                // Start a transaction
                trx = session.beginTransaction();

                attrName = cap.getName();

                curCapId = cap.getCapabilityId();

                // Check for duplicate name
                StringBuffer errorMsg = new StringBuffer();
                // No parent clause is given, so the name check is not narrowed to any parent. The
                // current id is passed along with the name.
                if (DataAccessHelper.doCheckObjectDuplicateName(attrName,
                        curCapId, cap, parentWhereClause, bsession, errorMsg))
                {
                    // Duplicate capability exists
                    Object[] vargs = { attrName };
                    // This is thrown inside the try, so the catch below still runs
                    // handleSessionException on the open transaction before rethrowing.
                    throw new CatalogException("admin.facade",
                            "admin.facade.error.storeCapability.duplicate",
                            vargs, bsession);
                }

                // cap is replaced by the object the helper returns. Callers should use the
                // returned value, not the instance they passed in.
                cap = (Bcapability) DataAccessHelper.saveOrUpdateUUID(cap,
                        bsession, session);
                DataAccessHelper.commitHibernateTrx(trx);

            } catch (Exception e)
            {
                this.getLogger().severe(
                        "EXCEPTION:  " + e.getMessage());
                this.getLogger().severe(e);

                // A failure while handling the transaction is only logged, so the original
                // exception is the one reported to the caller.
                try
                {
                    DataAccessHelper.handleSessionException(trx);
                } catch (Exception ee)
                {
                    this.getLogger().severe(
                            "Session EXCEPTION:  " + ee.getMessage());
                }

                // A CatalogException, such as the duplicate-name one thrown above, is passed on
                // unchanged so its specific message key is kept. Other exceptions are wrapped
                // under the generic storeCapability key.
                if (e instanceof CatalogException)
                    throw (CatalogException) e;

                // If the save itself threw, cap still refers to the caller's object here. If only
                // the commit failed, it refers to the saved one.
                Object[] vargs = { cap.getName() };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.storeCapability", vargs, e, bsession);
            } finally
            {

                try
                {
                    if (chSession != null)
                        chSession.closeIfLocal();
                } catch (Exception e)
                {
                    this.getLogger().severe(
                            "EXCEPTION:-- " + e.getMessage());
                    this.getLogger().severe(e);
                    Object[] vargs = { cap.getName() };
                    throw new CatalogException("admin.facade",
                            "admin.facade.error.storeCapability", vargs, e, bsession);
                }
            }
            this.getLogger().finest("Exit");

        }

        return cap;
    }

    /**
     * Delegates with a new, empty group list, so the overload receives no groups for this
     * language.
     */
    public Blanguage storeLanguage(Blanguage lang, Bsession bsession) throws CatalogException
    {
        List<Bgroup> groupList;
        groupList = new ArrayList<Bgroup>();
        return storeLanguage(lang, groupList, bsession);

    }

} // End of Class
