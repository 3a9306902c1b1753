/*
 * Every public method follows one pattern: the work runs as a lambda through read (no transaction)
 * or write (one committed transaction), which log entry and turn failures into a CatalogException
 * keyed by the method name. Lookups go through find/findOne, which apply DataAccessHelper's
 * handling, or through hql with named parameters; the init helpers load what callers read after
 * the session closes. Writers treat a null or non-positive id as new, check name uniqueness inside
 * the same transaction, and clear the data caches only after the commit. Some calls chain through
 * RuleFacade, RepositoryFacade, PropertyFacade and JobsFacade.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BdaamSequence;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BformatAttrIndustry;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomCodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomCodeSetObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.CustomReturnObject;
import com.mitevan.epim.shared.model.extensions.CustomRuleObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for profiles (item templates) and what hangs off them: format attributes, attribute tabs
 * and groups, association and business key groups, code sets with their types, levels and details,
 * dynamic associations, and the rules and properties of a profile. Each method opens its own
 * CustomHibernateSession (or joins the thread's current one) and closes it if it is local.
 * Failures are reported as CatalogException under the "profile.facade" component.
 */
public class ProfileFacade extends BaseFacade
{
    /**
     * Set once by the constructor and shared by every call; each CustomHibernateSession in this
     * class is built from it.
     */
    private SessionFactory factory;
    /**
     * Component name of every CatalogException raised here; the message keys are
     * "profile.facade.error." followed by the method name, or by a name plus a suffix such as
     * ".duplicate" or ".inUse".
     */
    static private final String AUDIT_COMPONENT = "profile.facade";

    /** Marker that storeCodeSet finds in modCodes for a code to be removed. */
    private static final String DELETE_CODE_MARKER = "|D|E|L|";

    /**
     * Created once, when the class loads; getInstance always returns this object.
     */
    private static ProfileFacade instance_ = new ProfileFacade();

    private ProfileFacade()
    {
        try
        {
            factory = DataAccessManager.getFactory();
        }
        catch (Exception e)
        {
            // Ignore the unlikely chance of this exception.
        }
    }

    public static ProfileFacade getInstance()
    {
        return instance_;
    }

    /**
     * A separate facade with its own factory lookup. Besides the factory no state lives in an
     * instance, so it behaves like the shared one.
     */
    public static ProfileFacade getNewInstance()
    {
        return new ProfileFacade();
    }

    // ------------------------------------------------------------------------------------------
    // Session handling shared by all members
    // ------------------------------------------------------------------------------------------

    private interface Work<T>
    {
        /**
         * One unit of database work, given the open Session; it may throw anything, and read or
         * write decide how the failure is reported.
         */
        T run(Session session) throws Exception;
    }

    /**
     * Runs work in a session without a transaction. Any failure is logged and rethrown as a
     * CatalogException with the given message key; a CatalogException passes through unchanged.
     */
    private <T> T read(String msgKey, Object arg, Bsession bsession, Work<T> work) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        try
        {
            // Built per call; close at the end only ends a session that this call opened, so a
            // joined session stays open for its owner.
            chSession = new CustomHibernateSession(factory);
            getLogger().log(Level.INFO, "Enter - " + msgKey + ": " + arg);
            return work.run(chSession.getSession());
        }
        catch (CatalogException e)
        {
            // Caught before the general handler so a CatalogException raised inside the work, such
            // as a not-found or duplicate error, keeps its own message key instead of being
            // wrapped again.
            throw e;
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // arg fills the message's first placeholder; for example getProfile with id 7 fails
            // under key profile.facade.error.getProfile with argument 7, and the original
            // exception is kept as the cause.
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error." + msgKey, new Object[] { arg }, e, bsession);
        }
        finally
        {
            close(chSession);
        }
    }

    /**
     * Runs work inside one transaction, committed at the end. On failure the transaction is rolled
     * back and the thread's session is reset.
     */
    private <T> T write(String msgKey, Object arg, Bsession bsession, Work<T> work) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        Transaction trx = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - " + msgKey + ": " + arg);
            // Begun before the work, so the uniqueness checks, the saves and the bulk deletes all
            // run in one transaction and commit or roll back together.
            trx = session.beginTransaction();
            T ret = work.run(session);
            // Reached only when the work returned normally; a commit failure lands in the catch
            // below like any other error.
            DataAccessHelper.commitHibernateTrx(trx);
            return ret;
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try
            {
                // Runs for every failure, before the rethrow. A failure of the cleanup itself is
                // only logged, so the caller always sees the original cause.
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // Unlike read, the rollback has already happened for a CatalogException too, so a
            // duplicate found halfway through the work undoes the rows saved before it.
            if (e instanceof CatalogException)
                throw (CatalogException) e;
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error." + msgKey, new Object[] { arg }, e, bsession);
        }
        finally
        {
            close(chSession);
        }
    }

    /**
     * Errors while closing are logged only, so they never replace the result or the exception of
     * the work.
     */
    private void close(CustomHibernateSession chSession)
    {
        try
        {
            if (chSession != null)
                chSession.closeIfLocal();
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
    }

    /**
     * HQL through DataAccessHelper (privilege and language handling included). keyValues holds
     * pairs of property path and value; a null value searches for null.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> find(Bsession bsession, Session session, BaseValueObject vo, String sortKey, Object... keyValues) throws Exception
    {
        ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
        // keyValues must have an even length, path then value. For example ("name", "X",
        // "profileId", 5) gives two criteria; an odd count fails with an
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < keyValues.length; i += 2)
            searchList.add(new SearchCriteria((String) keyValues[i], keyValues[i + 1]));
        ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
        // With a null sortKey no sort criterion is passed, and the order is whatever
        // DataAccessHelper's query gives.
        if (sortKey != null)
            sortList.add(new SortCriteria(sortKey));
        List<T> list = DataAccessHelper.executeQuery(bsession, session, vo, searchList, sortList);
        // A null result becomes an empty list, so callers can iterate or test isEmpty without a
        // null check.
        return list == null ? new ArrayList<T>() : list;
    }

    private <T> T findOne(Bsession bsession, Session session, BaseValueObject vo, Object... keyValues) throws Exception
    {
        List<T> list = find(bsession, session, vo, null, keyValues);
        // With several matches the first in query order wins; nothing here enforces that the key
        // is unique.
        return list.isEmpty() ? null : list.get(0);
    }

    /** HQL with named parameters given as name/value pairs. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> hql(Session session, String hql, Object... params)
    {
        Query q = session.createQuery(hql);
        for (int i = 0; i < params.length; i += 2)
        {
            // A Collection is bound with setParameterList so that an "in (:ids)" clause expands to
            // one value per element. The callers that pass id lists return before querying when
            // the list is empty.
            if (params[i + 1] instanceof Collection)
                q.setParameterList((String) params[i], (Collection<?>) params[i + 1]);
            else
                q.setParameter((String) params[i], params[i + 1]);
        }
        return q.list();
    }

    private static int hqlUpdate(Session session, String hql, Object... params)
    {
        Query q = session.createQuery(hql);
        // Unlike hql, collections are not expanded here; every value is bound singly with
        // setParameter.
        for (int i = 0; i < params.length; i += 2)
            q.setParameter((String) params[i], params[i + 1]);
        // Bulk HQL runs straight against the tables: objects already loaded in this session keep
        // their old state, and no cascade applies, which is why the delete helpers remove child
        // rows themselves. The returned row count is ignored by every caller.
        return q.executeUpdate();
    }

    private static Long userId(Bsession bsession)
    {
        if (bsession != null && bsession.getBuser() != null && bsession.getBuser().getUserId() != null)
            return bsession.getBuser().getUserId();
        // Without a user on the session, changes are recorded as made by user id 1.
        return new Long(1);
    }

    private static Timestamp now()
    {
        // A fresh timestamp on each call, so creation and last-update times set in one method may
        // differ by a few milliseconds.
        return new Timestamp(System.currentTimeMillis());
    }

    /** A negative id is a placeholder of a new object: clear it so the object gets inserted. */
    private static boolean isNewId(Long id)
    {
        // Zero counts as new as well as negatives, so an object is never updated under id 0;
        // saving it inserts a new row instead.
        return id == null || id.longValue() <= 0;
    }

    private static void initialize(Object proxyOrCollection)
    {
        // Loads a lazy proxy or collection while the session is still open; a caller touching an
        // unloaded one after the session closes gets Hibernate's LazyInitializationException. Null
        // references are skipped.
        if (proxyOrCollection != null)
            Hibernate.initialize(proxyOrCollection);
    }

    /** Loads the references of a format attribute that callers read after the session closes. */
    private static void initFormatAttr(BformatAttr fa)
    {
        if (fa == null)
            return;
        initialize(fa.getBattr());
        initialize(fa.getBcodeSet());
        // The code set type is reached through the code set, and the tab through the group, so
        // each is loaded only when its parent is present.
        if (fa.getBcodeSet() != null)
            initialize(fa.getBcodeSet().getBcodeSetType());
        initialize(fa.getBattrGroup());
        if (fa.getBattrGroup() != null)
            initialize(fa.getBattrGroup().getBattrTab());
        initialize(fa.getBassocGroup());
        initialize(fa.getBdynAssoc());
        initialize(fa.getBbusKeyGroup());
        initialize(fa.getBprofile());
    }

    private static <T extends BformatAttr> List<T> initFormatAttrs(List<T> list)
    {
        for (BformatAttr fa : list)
            initFormatAttr(fa);
        // Returns the same list it was given, so a query result can be loaded and returned inline.
        return list;
    }

    /** Reloads the format attribute cache here and on the other servers. */
    private void reloadFormatAttrCache(Bsession bsession)
    {
        try
        {
            DataCacheManager.reloadFormatAttrIdToFormatAttrMap(bsession);
        }
        catch (Exception e)
        {
            // A failed reload is only logged: the database change before it is already committed,
            // and the cache may hold the old attributes until the next successful reload.
            getLogger().log(Level.SEVERE, "reloadFormatAttrIdToFormatAttrMap: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Profiles
    // ------------------------------------------------------------------------------------------

    public Bprofile getProfile(Long profileId, Bsession bsession) throws CatalogException
    {
        // Defaults to the full load, with format attributes and dynamic associations.
        return getProfile(profileId, true, bsession);
    }

    /**
     * Reads a profile by id. With detail its format attributes (and their references) and dynamic
     * associations are loaded as well. Returns null for an unknown id or one the user may not see.
     */
    public Bprofile getProfile(final Long profileId, final boolean detail, final Bsession bsession) throws CatalogException
    {
        // A null id returns before a session is opened, so it never reaches the query.
        if (profileId == null)
            return null;
        return read("getProfile", profileId, bsession, session -> {
            // findOne goes through DataAccessHelper; initProfile must run here, inside the lambda,
            // while the session that loaded the profile is still open.
            Bprofile profile = findOne(bsession, session, new Bprofile(), "profileId", profileId);
            if (profile != null && detail)
                initProfile(profile);
            return profile;
        });
    }

    public Bprofile getProfile(final String name, final Bsession bsession) throws CatalogException
    {
        return read("getProfile", name, bsession, session -> {
            // Unlike the id form, this one always loads full detail. Names are kept unique by
            // storeProfile, and if two profiles did share a name, the first match would win.
            Bprofile profile = findOne(bsession, session, new Bprofile(), "name", name);
            if (profile != null)
                initProfile(profile);
            return profile;
        });
    }

    private static void initProfile(Bprofile profile)
    {
        initialize(profile.getBcodeSet());
        // The collection is loaded first, then each attribute's own references through
        // initFormatAttr, so the whole profile is usable after the session closes.
        initialize(profile.getBformatAttrs());
        if (profile.getBformatAttrs() != null)
            for (BformatAttr fa : profile.getBformatAttrs())
                initFormatAttr(fa);
        initialize(profile.getBdynAssocs());
    }

    /** The profile alone, without its attributes. */
    public Bprofile getProfileLite(Long profileId, Bsession bsession) throws CatalogException
    {
        return getProfile(profileId, false, bsession);
    }

    public List<Bprofile> getProfileList(final Bsession bsession) throws CatalogException
    {
        // Sorted by name; find applies DataAccessHelper's handling, as for the single lookups.
        return read("getProfileList", "", bsession, session -> find(bsession, session, new Bprofile(), "name"));
    }

    public String getProfileFormatTypeCode(Long profileId, boolean detail, Bsession bsession) throws CatalogException
    {
        // Goes through getProfile in its own session; with detail false only the profile row is
        // read before the type code is taken from it.
        Bprofile profile = getProfile(profileId, detail, bsession);
        return profile == null ? null : profile.getFormatTypeCode();
    }

    /**
     * Stores a profile; a new profile (no id, or a negative placeholder id) is inserted. The name
     * must be unique among profiles.
     */
    public Bprofile storeProfile(final Bprofile profile, final Bsession bsession) throws CatalogException
    {
        return write("storeProfile", profile.getName(), bsession, session -> {
            // A placeholder id is cleared first, so saveOrUpdateUUID inserts a row instead of
            // trying to update one that does not exist.
            boolean isNew = isNewId(profile.getProfileId());
            if (isNew)
                profile.setProfileId(null);
            // Read inside the same transaction as the save. For a new profile any row with the
            // name is a clash; for an existing one only a row with another id is. For example,
            // renaming profile 5 to a name held by profile 9 fails, while saving profile 5 under
            // its own name passes.
            List<Long> dupIds = hql(session, "select p.profileId from Bprofile p where p.name = :name", "name", profile.getName());
            for (Long id : dupIds)
                if (isNew || !id.equals(profile.getProfileId()))
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeProfile.duplicate",
                            new Object[] { profile.getName() }, bsession);
            if (isNew)
            {
                // Creation fields are set only on insert, so an update keeps the original creator
                // and creation time.
                profile.setCreatedBy(userId(bsession));
                profile.setCreationDatetime(now());
            }
            profile.setLastUpdateBy(userId(bsession));
            profile.setLastUpdateDatetime(now());
            // Saved through DataAccessHelper.saveOrUpdateUUID rather than the plain saveOrUpdate
            // that storeSimpleProfile uses.
            DataAccessHelper.saveOrUpdateUUID(profile, bsession, session);
            return profile;
        });
    }

    public void storeSimpleProfile(Bprofile profile, Bsession bsession) throws CatalogException
    {
        // The short form always updates the last-update user and time.
        storeSimpleProfile(profile, Boolean.TRUE, bsession);
    }

    /**
     * Saves the profile object as it is, without the name check of storeProfile. With
     * updateAuditInfo the last-update user and time are set first.
     */
    public void storeSimpleProfile(final Bprofile profile, final Boolean updateAuditInfo, final Bsession bsession) throws CatalogException
    {
        write("storeSimpleProfile", profile.getName(), bsession, session -> {
            if (isNewId(profile.getProfileId()))
                profile.setProfileId(null);
            // A null updateAuditInfo counts as false, so the audit fields are then left as they
            // are.
            if (updateAuditInfo != null && updateAuditInfo.booleanValue())
            {
                profile.setLastUpdateBy(userId(bsession));
                profile.setLastUpdateDatetime(now());
            }
            // No duplicate-name check and no creation fields here: a new profile stored this way
            // gets a created-by or creation time only if the caller set them.
            session.saveOrUpdate(profile);
            return profile;
        });
    }

    /** Names of the repositories built on this profile. */
    public List<String> getProfileDependencyList(final Long profileId, final Bsession bsession) throws CatalogException
    {
        // Only repositories are checked; an empty list is what lets deleteProfile go ahead.
        return read("getProfileDependencyList", profileId, bsession, session ->
            hql(session, "select r.name from BmasterRepository r where r.bprofile.profileId = :id order by r.name", "id", profileId));
    }

    /**
     * Deletes a profile that no repository uses, together with its format attributes, rules,
     * properties, dynamic associations, attribute tabs and groups.
     */
    public void deleteProfile(final Long profileId, final Bsession bsession) throws CatalogException
    {
        // The check runs before anything is changed; a profile in use raises inUse with the
        // profile id and the repository names.
        List<String> dependencyList = getProfileDependencyList(profileId, bsession);
        if (!dependencyList.isEmpty())
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.deleteProfile.inUse",
                    new Object[] { profileId, dependencyList.toString() }, bsession);
        // Rules are deleted through RuleFacade, one call per rule, before and apart from the
        // transaction below.
        List<CustomRuleObject> ruleList = getCustomRuleObjectList(profileId, false, bsession);
        for (CustomRuleObject ruleObj : ruleList)
            RuleFacade.getInstance().deleteRule(ruleObj.getBrule().getRuleId(), bsession);
        write("deleteProfile", profileId, bsession, session -> {
            // An unknown id ends the transaction without an error; the cache calls after it still
            // run.
            Bprofile profile = (Bprofile) session.get(Bprofile.class, profileId);
            if (profile == null)
                return null;
            // Order matters: property values go before the properties and format attributes they
            // point at, and the links from attributes to dynamic associations are cleared before
            // the associations are deleted, so no statement leaves rows pointing at removed ones.
            hqlUpdate(session, "delete from BpropertyValue v where v.objectType = 'BformatAttr' and v.objectId in "
                    + "(select fa.formatAttrId from BformatAttr fa where fa.bprofile.profileId = :id)", "id", profileId);
            hqlUpdate(session, "delete from BpropertyValue v where v.bproperty.propertyId in "
                    + "(select p.propertyId from Bproperty p where p.objectType = 'Bprofile' and p.objectId = :id)", "id", profileId);
            hqlUpdate(session, "delete from Bproperty p where p.objectType = 'Bprofile' and p.objectId = :id", "id", profileId);
            // Nulls the link from each of the profile's attributes to whatever dynamic association
            // it points at, before the profile's own associations are removed.
            hqlUpdate(session, "update BformatAttr fa set fa.bdynAssoc = null where fa.bprofile.profileId = :id", "id", profileId);
            // Each of the profile's associations goes with its attribute maps, code subsets and
            // sequences through deleteDynAssocRows.
            for (BdynAssoc da : ProfileFacade.<BdynAssoc>hql(session, "from BdynAssoc da where da.bprofile.profileId = :id", "id", profileId))
                deleteDynAssocRows(session, da.getDynAssocId());
            hqlUpdate(session, "delete from BformatAttr fa where fa.bprofile.profileId = :id", "id", profileId);
            // Groups and tabs are matched on their plain profileId column rather than through a
            // relation.
            hqlUpdate(session, "delete from BattrGroup ag where ag.profileId = :id", "id", profileId);
            hqlUpdate(session, "delete from BattrTab at where at.profileId = :id", "id", profileId);
            session.delete(profile);
            return null;
        });
        // Caches are dropped only after the commit, so a failed delete leaves them matching the
        // database.
        DataCacheManager.removeAttrGroupList(profileId);
        DataCacheManager.removeAttrTabList(profileId);
        DataCacheManager.removeAssocGroupList(profileId);
        reloadFormatAttrCache(bsession);
    }

    /** The profile's classification (taxonomy code set) id list, through the data cache. */
    public String getProfileClassificationList(Bprofile profile, Bsession bsession) throws CatalogException
    {
        if (profile == null)
            return null;
        // Cache first; on a miss the value is read from the database but not stored back by this
        // method.
        String list = DataCacheManager.getProfileClassificationList(profile.getProfileId());
        if (list == null)
            list = loadProfileClassificationList(profile.getProfileId());
        return list;
    }

    /** Reads the classification id list of a profile from the database (the data cache's loader). */
    public String loadProfileClassificationList(final Long profileId) throws CatalogException
    {
        // A null Bsession is passed, and the lookup is plain HQL, so no user handling applies to
        // this read.
        return read("loadProfileClassificationList", profileId, null, session -> {
            List<String> list = hql(session, "select p.taxonomyIdList from Bprofile p where p.profileId = :id", "id", profileId);
            // An unknown profile and a profile without a list both give null.
            return list.isEmpty() ? null : list.get(0);
        });
    }

    /** Format attribute id to attribute name, for all attributes of the profile. */
    public HashMap<Long, String> getProfileFmtAttrIdHashMap(Long profileId, Bsession bsession) throws CatalogException
    {
        HashMap<Long, String> map = new HashMap<Long, String>();
        // fromCache is false, so each call reads the database; ids are unique, so every attribute
        // gets its own entry.
        for (BformatAttr fa : getFormatAttrList(profileId, false, bsession))
            map.put(fa.getFormatAttrId(), fa.getName());
        return map;
    }

    /** Primary key attributes of the profile, keyed by their key sequence number (1, 2, ...). */
    public HashMap<Long, BformatAttr> getProfilePrimaryKeyHash(Long profileId, Bsession bsession) throws CatalogException
    {
        HashMap<Long, BformatAttr> map = new HashMap<Long, BformatAttr>();
        // Attributes with no key sequence, or a sequence of 0 or less, are left out; two
        // attributes sharing a number keep only the later one in list order. For example,
        // sequences 1, 2 and 0 give a map with keys 1 and 2.
        for (BformatAttr fa : getFormatAttrList(profileId, false, bsession))
            if (fa.getPkeySeqNum() != null && fa.getPkeySeqNum().longValue() > 0)
                map.put(fa.getPkeySeqNum(), fa);
        return map;
    }

    /** Required attributes (null indicator 1) of the profile (the data cache's loader). */
    public ArrayList<BformatAttr> loadRequiredAttrList(final Long profileId) throws CatalogException
    {
        // Null Bsession and plain HQL, as the cache's loader has no user; ordered by sequence
        // number, with the references loaded for use after the session closes.
        return read("loadRequiredAttrList", profileId, null, session -> new ArrayList<BformatAttr>(initFormatAttrs(
            ProfileFacade.<BformatAttr>hql(session, "from BformatAttr fa where fa.bprofile.profileId = :id and fa.nullInd = 1 order by fa.sequenceNum",
                "id", profileId))));
    }

    /**
     * Checks the required attributes (null indicator 1) of a profile: a default value given for
     * one that takes its values from a code set must be a code of that set. Returns the messages
     * of the attributes that fail, empty when all pass.
     */
    public ArrayList<String> verifyRequiredAttr(Bprofile profile, Collection<BformatAttr> fmtAttrList, Bsession bsession) throws CatalogException
    {
        ArrayList<String> errList = new ArrayList<String>();
        if (fmtAttrList == null)
            return errList;
        for (BformatAttr fa : fmtAttrList)
        {
            // Skips attributes that are not required, have no default, or take no values from a
            // code set; only a required coded attribute with a default is checked. For example, a
            // required attribute Color with default RED and code set C passes only when C holds
            // the code RED.
            if (fa.getNullInd() == null || fa.getNullInd().longValue() != 1 || fa.getColumnDefault() == null
                    || fa.getColumnDefault().length() == 0 || fa.getBcodeSet() == null || fa.getBcodeSet().getCodeSetId() == null)
                continue;
            // Goes through getCodeSetDetailMap, so the cached detail map is used when one exists;
            // the match is an exact, case-sensitive key lookup.
            OrderedHashMap<String, BcodeSetDetail> codes = getCodeSetDetailMap(fa.getBcodeSet().getCodeSetId(), false, bsession);
            if (codes == null || !codes.containsKey(fa.getColumnDefault()))
                errList.add("Required attribute '" + fa.getName() + "' of profile '" + profile.getName()
                        + "' has default value '" + fa.getColumnDefault() + "', which is not a code of its code set.");
        }
        return errList;
    }

    /**
     * Commits the attribute changes of a profile: marks them committed and rebuilds the snapshot
     * table of each repository built on the profile. The return object holds the list of ids that
     * the snapshot rebuilds returned.
     */
    public CustomReturnObject defineJobsForChangedProfileAttributes(Bprofile profile, Bsession bsession) throws CatalogException
    {
        CustomReturnObject ret = new CustomReturnObject();
        ArrayList<Long> idList = new ArrayList<Long>();
        try
        {
            // A new RepositoryFacade instance rather than a shared one.
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            List<BmasterRepository> repoList = repositoryFacade.getRepositoryListByProfileId(profile.getProfileId(), bsession);
            if (repoList != null)
            {
                for (BmasterRepository repo : repoList)
                {
                    // One snapshot rebuild per repository, each followed by dropping that
                    // repository's cached object so that it is loaded again on its next use.
                    idList.add(repositoryFacade.storeSnapshotTable(bsession, repo));
                    DataCacheManager.removeMasterRepositoryObject(repo.getMasterRepositoryId(), bsession);
                }
            }
        }
        catch (CatalogException e)
        {
            // A CatalogException from the repository facade keeps its own key; any other failure
            // is wrapped under this method's key.
            throw e;
        }
        catch (Exception e)
        {
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.defineJobsForChangedProfileAttributes",
                    new Object[] { profile.getName() }, e, bsession);
        }
        // Marked committed only after every rebuild succeeded; a failure above leaves the
        // indicator as it was.
        profile.setChangesCommittedInd(new Long(1));
        // Saved with audit info through storeSimpleProfile, in a transaction of its own, after the
        // rebuilds.
        storeSimpleProfile(profile, bsession);
        ret.setReturnObject(idList);
        return ret;
    }

    // ------------------------------------------------------------------------------------------
    // Profile rules and properties
    // ------------------------------------------------------------------------------------------

    /** Rules mapped to the profile's format attributes. */
    public List<Brule> getProfileRuleList(Long profileId, Bsession bsession) throws CatalogException
    {
        // Copied into a new list, so the caller can change it without changing the collection
        // RuleFacade returned.
        return new ArrayList<Brule>(RuleFacade.getInstance().getRuleListByProfileId(profileId, bsession));
    }

    /** For each format attribute id given, the rules mapped to that attribute. */
    public HashMap<Long, ArrayList<Brule>> getProfileRuleListForFormatAttr(final ArrayList<Long> faIdList, final Bsession bsession) throws CatalogException
    {
        final HashMap<Long, ArrayList<Brule>> map = new HashMap<Long, ArrayList<Brule>>();
        // Returns before any session is opened, so an empty id list is never bound to the in
        // clause.
        if (faIdList == null || faIdList.isEmpty())
            return map;
        // The argument logged and put in an error message is the number of ids, not the ids
        // themselves.
        return read("getProfileRuleListForFormatAttr", faIdList.size(), bsession, session -> {
            List<BruleMapping> mappings = hql(session,
                "from BruleMapping m where m.objectType = 'BformatAttr' and m.objectId in (:ids) order by m.objectId",
                "ids", faIdList);
            for (BruleMapping m : mappings)
            {
                // The rule proxy is loaded so the returned map stays usable after the session
                // closes.
                initialize(m.getBrule());
                // Buckets rules by format attribute id. Ids with no mapping get no entry at all,
                // so callers must expect a missing key. For example, ids [3, 4] with mappings (3,
                // r1) and (3, r2) give {3: [r1, r2]}.
                ArrayList<Brule> list = map.get(m.getObjectId());
                if (list == null)
                {
                    list = new ArrayList<Brule>();
                    map.put(m.getObjectId(), list);
                }
                list.add(m.getBrule());
            }
            return map;
        });
    }

    /**
     * The profile's attribute rules, each with its conditions and attribute mappings, and with its
     * properties when includeProperties is set.
     */
    public List<CustomRuleObject> getCustomRuleObjectList(final Long profileId, final boolean includeProperties, final Bsession bsession) throws CatalogException
    {
        final List<CustomRuleObject> retList = new ArrayList<CustomRuleObject>();
        // Rules come from RuleFacade before this read; with none, the empty list returns without
        // opening a session.
        final Collection<Brule> ruleList = RuleFacade.getInstance().getRuleListByProfileId(profileId, bsession);
        if (ruleList == null || ruleList.isEmpty())
            return retList;
        return read("getCustomRuleObjectList", profileId, bsession, session -> {
            ArrayList<Long> ruleIdList = new ArrayList<Long>();
            for (Brule rule : ruleList)
                ruleIdList.add(rule.getRuleId());
            HashMap<Long, List<BruleMapping>> mappingMap = new HashMap<Long, List<BruleMapping>>();
            HashMap<Long, List<Bcondition>> conditionMap = new HashMap<Long, List<Bcondition>>();
            // One batched load fills both maps, keyed by rule id, instead of one query per rule.
            DataAccessHelper.loadRuleAttrMappingsAndConditions(ruleIdList, mappingMap, conditionMap, bsession, session);
            for (Brule rule : ruleList)
            {
                // Properties are read per rule, one query each, and only when asked for.
                List<Bproperty> propList = includeProperties
                        ? DataAccessHelper.getPropertyListForObject("Brule", rule.getRuleId(), bsession, session)
                        : new ArrayList<Bproperty>();
                // Rules without conditions or mappings get empty lists, never null.
                List<Bcondition> conditions = conditionMap.get(rule.getRuleId());
                CustomRuleObject ruleObj = new CustomRuleObject(rule,
                        conditions == null ? new ArrayList<Bcondition>() : conditions, propList);
                List<BruleMapping> mappings = mappingMap.get(rule.getRuleId());
                ruleObj.setRuleFmtAttrMappingList(mappings == null ? new ArrayList<BruleMapping>() : mappings);
                retList.add(ruleObj);
            }
            return retList;
        });
    }

    /**
     * Stores a rule of the profile: the rule, then its conditions, properties and format
     * attribute mappings, replacing the ones stored before.
     */
    public void addorUpdateProfileFormatAttrRule(final Bprofile profile, final CustomRuleObject ruleObj, final Bsession bsession) throws CatalogException
    {
        final Brule rule = ruleObj.getBrule();
        write("addorUpdateProfileFormatAttrRule", rule.getName(), bsession, session -> {
            storeRuleObject(session, profile, ruleObj, bsession);
            return null;
        });
    }

    private void storeRuleObject(Session session, Bprofile profile, CustomRuleObject ruleObj, Bsession bsession) throws Exception
    {
        Brule rule = ruleObj.getBrule();
        boolean isNew = isNewId(rule.getRuleId());
        if (isNew)
            rule.setRuleId(null);
        // A rule without a mapping type is stored as a format-attribute rule.
        if (rule.getMappingType() == null)
            rule.setMappingType("BformatAttr");
        // flush runs the insert now, so getRuleId below holds the generated id used by the
        // mappings and deletes that follow.
        session.saveOrUpdate(rule);
        session.flush();
        Long ruleId = rule.getRuleId();
        // Only a new rule gets the Bprofile mapping; an update keeps the one made at creation, and
        // the delete below never removes it, because it only deletes BformatAttr mappings.
        if (isNew)
        {
            // a new rule is listed under its profile through its Bprofile mapping (RuleFacade.getRuleListByProfileId)
            BruleMapping profileMapping = new BruleMapping();
            profileMapping.setBrule(rule);
            profileMapping.setObjectType("Bprofile");
            profileMapping.setObjectId(profile.getProfileId());
            session.save(profileMapping);
        }
        // Replace-all: the conditions and attribute mappings stored before are deleted, then the
        // given lists are saved as new rows, so a condition passed back unchanged is inserted
        // again under a new id.
        hqlUpdate(session, "delete from Bcondition c where c.brule.ruleId = :id", "id", ruleId);
        hqlUpdate(session, "delete from BruleMapping m where m.brule.ruleId = :id and m.objectType = 'BformatAttr'", "id", ruleId);
        for (Bcondition condition : ruleObj.getRuleConditionList())
        {
            // Ids are cleared because the old rows were just bulk-deleted; saving under an old id
            // would point at a row that is gone.
            condition.setConditionId(null);
            condition.setBrule(rule);
            session.save(condition);
        }
        if (ruleObj.getRuleFmtAttrMappingList() != null)
        {
            for (BruleMapping mapping : ruleObj.getRuleFmtAttrMappingList())
            {
                mapping.setRuleMappingId(null);
                mapping.setBrule(rule);
                mapping.setObjectType("BformatAttr");
                session.save(mapping);
            }
        }
        // Properties are saved or updated in place, not replaced, and none is deleted here, so a
        // property left out of the list stays stored.
        for (Bproperty prop : ruleObj.getRulePropertyList())
        {
            if (isNewId(prop.getPropertyId()))
                prop.setPropertyId(null);
            prop.setObjectType("Brule");
            // Uses the id read after the flush, which a new rule has as well.
            prop.setObjectId(ruleId);
            session.saveOrUpdate(prop);
        }
    }

    /** Removes a rule from the profile, deleting the rule with its conditions and mappings. */
    public void deleteRule(Bprofile profile, Long ruleId, Bsession bsession) throws CatalogException
    {
        RuleFacade.getInstance().deleteRule(ruleId, bsession);
    }

    /** Stores a property of the profile (through PropertyFacade) and drops the cached property list. */
    public void storeProfileProperty(Bprofile profile, String propertyName, Bproperty property, Bsession bsession) throws CatalogException
    {
        // Owner type and id are overwritten with this profile's, whatever the caller set, before
        // PropertyFacade stores the property.
        property.setObjectType("Bprofile");
        property.setObjectId(profile.getProfileId());
        PropertyFacade.getInstance().storeProperty(property, bsession);
        DataCache.removePropertyList(profile.getProfileId(), "Bprofile");
    }

    public void deleteProfileProperty(Bprofile profile, String propertyName, Bsession bsession) throws CatalogException
    {
        // Looked up by name, owner type and owner id; a missing property is no error, and the
        // cached list is dropped either way.
        Bproperty property = PropertyFacade.getInstance().getProperty(propertyName, "Bprofile", profile.getProfileId(), bsession);
        if (property != null)
            PropertyFacade.getInstance().deletePropertyTemplate(property, bsession);
        DataCache.removePropertyList(profile.getProfileId(), "Bprofile");
    }

    // ------------------------------------------------------------------------------------------
    // Format attributes and attributes
    // ------------------------------------------------------------------------------------------

    public BformatAttr getFormatAttr(final Long formatAttrId, final Bsession bsession) throws CatalogException
    {
        if (formatAttrId == null)
            return null;
        return read("getFormatAttr", formatAttrId, bsession, session -> {
            // session.get reads by primary key directly, without the DataAccessHelper handling
            // that find applies; an unknown id gives null, which initFormatAttr accepts.
            BformatAttr fa = (BformatAttr) session.get(BformatAttr.class, formatAttrId);
            initFormatAttr(fa);
            return fa;
        });
    }

    /** The format attribute of the profile that is built on the given attribute id. */
    public BformatAttr getFormatAttr(final Long attrId, final Long profileId, final Bsession bsession) throws CatalogException
    {
        return read("getFormatAttr", attrId, bsession, session -> {
            List<BformatAttr> list = hql(session, "from BformatAttr fa where fa.battr.attrId = :attrId and fa.bprofile.profileId = :pid",
                    "attrId", attrId, "pid", profileId);
            // The references of every match are loaded and the first one is returned.
            return list.isEmpty() ? null : initFormatAttrs(list).get(0);
        });
    }

    /** The format attribute of the profile with the given name. */
    public BformatAttr getFormatAttr(final String name, final Long profileId, final Bsession bsession) throws CatalogException
    {
        return read("getFormatAttr", name, bsession, session -> {
            List<BformatAttr> list = hql(session, "from BformatAttr fa where fa.name = :name and fa.bprofile.profileId = :pid",
                    "name", name, "pid", profileId);
            return list.isEmpty() ? null : initFormatAttrs(list).get(0);
        });
    }

    /** The format attribute with the given name in the profile with the given name. */
    public BformatAttr getFormatAttr(final String name, final String profileName, final Bsession bsession) throws CatalogException
    {
        return read("getFormatAttr", name, bsession, session -> {
            // Joins on the profile's name. The store methods check name uniqueness, so at most one
            // row is expected; if there were more, the first would be used.
            List<BformatAttr> list = hql(session, "from BformatAttr fa where fa.name = :name and fa.bprofile.name = :pname",
                    "name", name, "pname", profileName);
            return list.isEmpty() ? null : initFormatAttrs(list).get(0);
        });
    }

    public List<BformatAttr> getFormatAttrList(Long profileId, Bsession bsession) throws CatalogException
    {
        return getFormatAttrList(profileId, false, bsession);
    }

    /**
     * The profile's format attributes ordered by sequence number, as an ArrayList. With
     * fromCache they come from the format attribute cache (FmtAttrManager) when it holds the
     * profile; otherwise they are read from the database.
     */
    public List<BformatAttr> getFormatAttrList(final Long profileId, boolean fromCache, final Bsession bsession) throws CatalogException
    {
        if (fromCache)
        {
            try
            {
                ArrayList<BformatAttr> cached = FmtAttrManager.getInstance().getFormatAttrList(profileId);
                // Only a non-null cached list counts as a hit. A copy is returned, so a caller can
                // change the list without changing the cached one, though the attribute objects in
                // it are the same.
                if (cached != null)
                    return new ArrayList<BformatAttr>(cached);
            }
            catch (Exception e)
            {
                // A cache failure is logged as a warning and falls through to the database read
                // below.
                getLogger().log(Level.WARNING, "format attribute cache: " + e.getMessage());
            }
        }
        // Ordered by sequence then id, so attributes with equal sequence numbers still come in a
        // stable order.
        return read("getFormatAttrList", profileId, bsession, session -> new ArrayList<BformatAttr>(initFormatAttrs(
            ProfileFacade.<BformatAttr>hql(session, "from BformatAttr fa where fa.bprofile.profileId = :pid order by fa.sequenceNum, fa.formatAttrId",
                "pid", profileId))));
    }

    /** The profile's format attributes that take their values from the given code set. */
    public List<BformatAttr> getFormatAttrListForProfileAndCodeSet(final Long profileId, final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        return read("getFormatAttrListForProfileAndCodeSet", profileId, bsession, session -> initFormatAttrs(
            ProfileFacade.<BformatAttr>hql(session, "from BformatAttr fa where fa.bprofile.profileId = :pid and fa.bcodeSet.codeSetId = :csId order by fa.sequenceNum",
                "pid", profileId, "csId", codeSetId)));
    }

    /** Data type of the profile's attribute with the given name, empty when there is none. */
    public String getFormatAttrDataType(String name, Long profileId, Bsession bsession) throws CatalogException
    {
        BformatAttr fa = getFormatAttr(name, profileId, bsession);
        // A missing attribute and one without a data type both give the empty string, never null.
        return (fa == null || fa.getDataType() == null) ? "" : fa.getDataType();
    }

    /** The attribute data types: the valid application types and any others defined on attributes. */
    public List<String> getFormatAttrDataTypeList(final Bsession bsession) throws CatalogException
    {
        return read("getFormatAttrDataTypeList", "", bsession, session -> {
            // The TreeSet sorts and removes duplicates: the valid types plus any other type stored
            // on attributes, each once. For example, valid {NUMBER, TEXT} and stored TEXT and OLD
            // give [NUMBER, OLD, TEXT].
            java.util.TreeSet<String> types = new java.util.TreeSet<String>(com.mitevan.epim.shared.util.EPIMConstants.getValidAttrDataTypeSet());
            for (Object type : hql(session, "select distinct a.dataType from Battr a where a.dataType is not null"))
                types.add((String) type);
            return new ArrayList<String>(types);
        });
    }

    public List<BformatAttrIndustry> getFormatAttrIndustryList(final Bsession bsession) throws CatalogException
    {
        return read("getFormatAttrIndustryList", "", bsession, session -> find(bsession, session, new BformatAttrIndustry(), "name"));
    }

    /** Attribute name to view (snapshot) column name "F_" + format attribute id, for the profile. */
    public HashMap<String, String> getFormatAttrNameViewNameMap(Long profileId, Bsession bsession) throws CatalogException
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // Column names come from the id alone: format attribute 42 maps to F_42, so renaming an
        // attribute keeps its column.
        for (BformatAttr fa : getFormatAttrList(profileId, false, bsession))
            map.put(fa.getName(), "F_" + fa.getFormatAttrId().longValue());
        return map;
    }

    /** True when the repository's mapping of the attribute asks for an index (indicator 1 or 2). */
    public boolean isFormatAttrRepoRelationalIndexColumn(Long repositoryId, Long formatAttrId) throws CatalogException
    {
        Long ind = getCreateIndexInd(repositoryId, formatAttrId);
        // A missing mapping gives null and so false; indicator 2 counts here as well as in the
        // PostgreSQL check below.
        return ind != null && (ind.longValue() == 1 || ind.longValue() == 2);
    }

    /** True when the repository's mapping asks for a case-insensitive PostgreSQL index (indicator 2). */
    public boolean isFormatAttrRepoPostgresCIRelationalIndexColumn(Long repositoryId, Long formatAttrId) throws CatalogException
    {
        Long ind = getCreateIndexInd(repositoryId, formatAttrId);
        return ind != null && ind.longValue() == 2;
    }

    private Long getCreateIndexInd(final Long repositoryId, final Long formatAttrId) throws CatalogException
    {
        // Null Bsession and plain HQL; the first mapping row is used when there are several.
        return read("getCreateIndexInd", formatAttrId, null, session -> {
            List<Long> list = hql(session, "select m.createIndexInd from BrepositoryFmtAttrMapping m "
                    + "where m.bmasterRepository.masterRepositoryId = :repoId and m.bformatAttr.formatAttrId = :faId",
                    "repoId", repositoryId, "faId", formatAttrId);
            return list.isEmpty() ? null : list.get(0);
        });
    }

    /** True when a link relationship joins on the attribute, as parent or child column. */
    public boolean isFormatAttrLinkRelJoinColumn(final Long formatAttrId) throws CatalogException
    {
        // Only whether any row exists matters; the same named parameter appears twice in the query
        // and is bound once.
        return read("isFormatAttrLinkRelJoinColumn", formatAttrId, null, session -> !hql(session,
            "select jc.linkJoinConditionId from BlinkJoinCondition jc where jc.bformatAttrByParentFormatAttrId.formatAttrId = :faId "
            + "or jc.bformatAttrByChildFormatAttrId.formatAttrId = :faId", "faId", formatAttrId).isEmpty());
    }

    /** Saves the format attribute as it is and reloads the format attribute cache. */
    public BformatAttr storeSimpleFormatAttr(final BformatAttr fa, final Bsession bsession) throws CatalogException
    {
        write("storeSimpleFormatAttr", fa.getName(), bsession, session -> {
            // No name check, unlike storeNewOrUpdateProfileFormatAttr; only a placeholder id is
            // cleared.
            if (isNewId(fa.getFormatAttrId()))
                fa.setFormatAttrId(null);
            DataAccessHelper.saveOrUpdateUUID(fa, bsession, session);
            return fa;
        });
        // The cache reload runs after the commit, and only when the write succeeded.
        reloadFormatAttrCache(bsession);
        return fa;
    }

    /**
     * Adds a format attribute to the profile or updates it, then stores its values of the
     * profile's properties: propertyMap maps a property name to the value for this attribute.
     */
    public void storeNewOrUpdateProfileFormatAttr(final Bprofile profile, final BformatAttr fa, final HashMap<String, String> propertyMap,
            final Bsession bsession) throws CatalogException
    {
        write("storeNewOrUpdateProfileFormatAttr", fa.getName(), bsession, session -> {
            // The attribute is stored first, so a new one has its id before its property values
            // are keyed on it. Both run in one transaction, so an unknown property name also rolls
            // back the attribute.
            storeFormatAttr(session, profile, fa, bsession);
            storeFormatAttrPropertyValues(session, profile, fa, propertyMap, bsession);
            return null;
        });
        reloadFormatAttrCache(bsession);
    }

    private void storeFormatAttr(Session session, Bprofile profile, BformatAttr fa, Bsession bsession) throws Exception
    {
        // isNewId covers both a null and a placeholder id, so a new attribute clashes with any
        // same-named attribute of the profile, and an existing one only with another id.
        for (Long id : ProfileFacade.<Long>hql(session,
                "select fa.formatAttrId from BformatAttr fa where fa.bprofile.profileId = :pid and fa.name = :name",
                "pid", profile.getProfileId(), "name", fa.getName()))
            if (isNewId(fa.getFormatAttrId()) || !id.equals(fa.getFormatAttrId()))
                throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeFormatAttr.duplicate",
                        new Object[] { fa.getName(), profile.getName() }, bsession);
        if (isNewId(fa.getFormatAttrId()))
            fa.setFormatAttrId(null);
        // A new underlying attribute is saved first so that the format attribute can refer to its
        // id; an existing Battr is not saved here.
        if (fa.getBattr() != null && isNewId(fa.getBattr().getAttrId()))
        {
            fa.getBattr().setAttrId(null);
            session.save(fa.getBattr());
        }
        // The profile is always set, so the attribute is stored under this profile whatever it
        // pointed at before.
        fa.setBprofile(profile);
        DataAccessHelper.saveOrUpdateUUID(fa, bsession, session);
        // flush gives the attribute its id now, for the property values and for
        // storeDetailedProfile's id map that use it right after.
        session.flush();
    }

    private void storeFormatAttrPropertyValues(Session session, Bprofile profile, BformatAttr fa, Map<String, String> propertyMap,
            Bsession bsession) throws Exception
    {
        if (propertyMap == null || propertyMap.isEmpty())
            return;
        for (Map.Entry<String, String> entry : propertyMap.entrySet())
        {
            // The property must already be defined on the profile; an unknown name raises
            // property.notFound, which rolls back the whole write.
            List<Bproperty> props = hql(session, "from Bproperty p where p.objectType = 'Bprofile' and p.objectId = :pid and p.propertyName = :name",
                    "pid", profile.getProfileId(), "name", entry.getKey());
            if (props.isEmpty())
                throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.property.notFound",
                        new Object[] { entry.getKey(), profile.getName() }, bsession);
            Bproperty prop = props.get(0);
            List<BpropertyValue> values = hql(session, "from BpropertyValue v where v.bproperty.propertyId = :propId "
                    + "and v.objectType = 'BformatAttr' and v.objectId = :faId", "propId", prop.getPropertyId(), "faId", fa.getFormatAttrId());
            // One value per property and attribute: an existing one is updated in place, otherwise
            // a new row is made. For example, {Unit: kg} for attribute 12 sets the Unit value of
            // attribute 12 to kg, creating it if needed.
            BpropertyValue value = values.isEmpty() ? new BpropertyValue() : values.get(0);
            value.setBproperty(prop);
            value.setObjectType("BformatAttr");
            value.setObjectId(fa.getFormatAttrId());
            value.setPropertyValue(entry.getValue());
            session.saveOrUpdate(value);
        }
    }

    /**
     * What refers to the format attribute: rules, dynamic associations, link joins, views,
     * text search configurations and publication mappings. The return object holds the list of
     * descriptions, empty when nothing refers to it.
     */
    public CustomReturnObject checkAttrDependency(final BformatAttr fa, final Bsession bsession) throws CatalogException
    {
        final Long faId = fa.getFormatAttrId();
        // All six lookups run in one session; each adds one labelled line per referring row, so a
        // rule that maps the attribute twice appears twice.
        List<String> depList = read("checkAttrDependency", faId, bsession, session -> {
            List<String> list = new ArrayList<String>();
            for (Object name : hql(session, "select m.brule.name from BruleMapping m where m.objectType = 'BformatAttr' and m.objectId = :id", "id", faId))
                list.add("Rule: " + name);
            for (Object name : hql(session, "select m.bdynAssoc.name from BdynAssocAttrMap m where m.bformatAttr.formatAttrId = :id", "id", faId))
                list.add("Dynamic association: " + name);
            for (Object name : hql(session, "select jc.blinkRelationship.name from BlinkJoinCondition jc where "
                    + "jc.bformatAttrByParentFormatAttrId.formatAttrId = :id or jc.bformatAttrByChildFormatAttrId.formatAttrId = :id", "id", faId))
                list.add("Link relationship: " + name);
            for (Object name : hql(session, "select vc.bview.name from BviewColumn vc where vc.bformatAttr.formatAttrId = :id", "id", faId))
                list.add("View: " + name);
            for (Object name : hql(session, "select tc.btextSearchConfig.name from BtextSearchConfigAttr tc where tc.bformatAttr.formatAttrId = :id", "id", faId))
                list.add("Text search configuration: " + name);
            // Publication mappings add a single line however many there are.
            if (!hql(session, "select px.pubXmlAttrId from BpubXmlAttr px where px.bformatAttr.formatAttrId = :id", "id", faId).isEmpty())
                list.add("Publication mapping");
            return list;
        });
        CustomReturnObject ret = new CustomReturnObject();
        ret.setReturnObject(depList);
        return ret;
    }

    /**
     * Deletes a format attribute of the profile. With checkDependency nothing is deleted while
     * something refers to the attribute; the return object then holds that dependency list (and
     * an empty list after a delete).
     */
    public CustomReturnObject deleteProfileFormatAttr(final BformatAttr fa, boolean checkDependency, final Bsession bsession) throws CatalogException
    {
        // Without checkDependency the rows are deleted directly; deleteFormatAttrRows removes only
        // property values, repository mappings and rule mappings before the attribute.
        if (checkDependency)
        {
            CustomReturnObject dep = checkAttrDependency(fa, bsession);
            // Any dependency returns that list at once; nothing is deleted and the cache is not
            // reloaded.
            if (!((List<?>) dep.getReturnObject()).isEmpty())
                return dep;
        }
        write("deleteProfileFormatAttr", fa.getFormatAttrId(), bsession, session -> {
            deleteFormatAttrRows(session, fa.getFormatAttrId());
            return null;
        });
        reloadFormatAttrCache(bsession);
        CustomReturnObject ret = new CustomReturnObject();
        ret.setReturnObject(new ArrayList<String>());
        return ret;
    }

    private static void deleteFormatAttrRows(Session session, Long faId)
    {
        // Child rows first, the attribute last, so no statement leaves a value or mapping pointing
        // at a removed attribute.
        hqlUpdate(session, "delete from BpropertyValue v where v.objectType = 'BformatAttr' and v.objectId = :id", "id", faId);
        hqlUpdate(session, "delete from BrepositoryFmtAttrMapping m where m.bformatAttr.formatAttrId = :id", "id", faId);
        hqlUpdate(session, "delete from BruleMapping m where m.objectType = 'BformatAttr' and m.objectId = :id", "id", faId);
        hqlUpdate(session, "delete from BformatAttr fa where fa.formatAttrId = :id", "id", faId);
    }

    /** Stores the new sequence numbers of the profile's format attributes. */
    public void reorderProfileFormatAttrList(final Bprofile profile, final ArrayList<BformatAttr> fmtAttrList, final Bsession bsession) throws CatalogException
    {
        write("reorderProfileFormatAttrList", profile.getName(), bsession, session -> {
            // Only the sequence number changes, one bulk update per attribute; the other fields of
            // the passed objects are not written, and the objects themselves are not saved.
            for (BformatAttr fa : fmtAttrList)
                hqlUpdate(session, "update BformatAttr fa set fa.sequenceNum = :seq where fa.formatAttrId = :id",
                        "seq", fa.getSequenceNum(), "id", fa.getFormatAttrId());
            return null;
        });
        reloadFormatAttrCache(bsession);
    }

    /**
     * Stores a profile with its format attributes, rules and properties in one transaction:
     * the profile, the attributes in fmtAttrList (new ones inserted), the deleted attributes
     * removed, the rules of newRuleList stored with their conditions and mappings (remapped from
     * source to new attribute ids through sourceToCopyFormatAttrMap when given), the deleted
     * rules removed, the profile properties with their attribute values and the property rules.
     * With checkDuplicateName the profile name must be unique.
     */
    public void storeDetailedProfile(final Bprofile profile, final List<BformatAttr> fmtAttrList, final List<BformatAttr> deletedFmtAttrList,
            final ArrayList<CustomRuleObject> newRuleList, final List<CustomRuleObject> deletedRuleList,
            final List<BruleMapping> ruleFmtAttrMappingList, final HashMap<Bproperty, ArrayList<BpropertyValue>> profilePropertyAndValueMap,
            final List<CustomPropertyRuleObject> customPropertyRuleObjectList, final HashMap<Long, Long> sourceToCopyFormatAttrMap,
            final boolean checkDuplicateName, final Bsession bsession) throws CatalogException
    {
        write("storeDetailedProfile", profile.getName(), bsession, session -> {
            // Same placeholder and duplicate rules as storeProfile, except that the name check can
            // be turned off with checkDuplicateName.
            boolean isNew = isNewId(profile.getProfileId());
            if (isNew)
                profile.setProfileId(null);
            if (checkDuplicateName)
                for (Long id : ProfileFacade.<Long>hql(session, "select p.profileId from Bprofile p where p.name = :name", "name", profile.getName()))
                    if (isNew || !id.equals(profile.getProfileId()))
                        throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeProfile.duplicate",
                                new Object[] { profile.getName() }, bsession);
            if (isNew)
            {
                profile.setCreatedBy(userId(bsession));
                profile.setCreationDatetime(now());
            }
            profile.setLastUpdateBy(userId(bsession));
            profile.setLastUpdateDatetime(now());
            DataAccessHelper.saveOrUpdateUUID(profile, bsession, session);
            // flush gives a new profile its id before the attributes and properties that refer to
            // it are saved.
            session.flush();

            // Deletions run before the stores, so an attribute removed and added again under the
            // same name does not trip the duplicate check in storeFormatAttr.
            if (deletedFmtAttrList != null)
                for (BformatAttr fa : deletedFmtAttrList)
                    deleteFormatAttrRows(session, fa.getFormatAttrId());
            HashMap<Long, BformatAttr> newFormatAttrMap = new HashMap<Long, BformatAttr>();
            if (fmtAttrList != null)
            {
                for (BformatAttr fa : fmtAttrList)
                {
                    storeFormatAttr(session, profile, fa, bsession);
                    // Keyed by the id each attribute holds after storing, new ones included;
                    // setNewFormatAttrId gets this map together with sourceToCopyFormatAttrMap.
                    newFormatAttrMap.put(fa.getFormatAttrId(), fa);
                }
            }

            // Deleted rules go with all their mappings, the Bprofile mapping included, unlike
            // storeRuleObject, which keeps it; this runs before the new rules are stored.
            if (deletedRuleList != null)
            {
                for (CustomRuleObject ruleObj : deletedRuleList)
                {
                    Long ruleId = ruleObj.getBrule().getRuleId();
                    hqlUpdate(session, "delete from Bcondition c where c.brule.ruleId = :id", "id", ruleId);
                    hqlUpdate(session, "delete from BruleMapping m where m.brule.ruleId = :id", "id", ruleId);
                    hqlUpdate(session, "delete from Brule r where r.ruleId = :id", "id", ruleId);
                }
            }
            if (newRuleList != null)
            {
                for (CustomRuleObject ruleObj : newRuleList)
                {
                    if (sourceToCopyFormatAttrMap != null)
                        ruleObj.setNewFormatAttrId(sourceToCopyFormatAttrMap, newFormatAttrMap);
                    // The same path as addorUpdateProfileFormatAttrRule, so each rule's conditions
                    // and attribute mappings are replaced.
                    storeRuleObject(session, profile, ruleObj, bsession);
                }
            }

            if (profilePropertyAndValueMap != null)
            {
                // Profile properties and their values are saved or updated; none is deleted, so a
                // property missing from the map stays stored.
                for (Map.Entry<Bproperty, ArrayList<BpropertyValue>> entry : profilePropertyAndValueMap.entrySet())
                {
                    Bproperty prop = entry.getKey();
                    if (isNewId(prop.getPropertyId()))
                        prop.setPropertyId(null);
                    prop.setObjectType("Bprofile");
                    prop.setObjectId(profile.getProfileId());
                    session.saveOrUpdate(prop);
                    // Values keep the owner fields the caller gave; only the link to the property
                    // is set here.
                    if (entry.getValue() != null)
                    {
                        for (BpropertyValue value : entry.getValue())
                        {
                            if (isNewId(value.getPropertyValueId()))
                                value.setPropertyValueId(null);
                            value.setBproperty(prop);
                            session.saveOrUpdate(value);
                        }
                    }
                }
            }
            // Property rules and their mappings are saved as given; the mappings' object fields
            // are left as the caller set them.
            if (customPropertyRuleObjectList != null)
            {
                for (CustomPropertyRuleObject propRule : customPropertyRuleObjectList)
                {
                    Brule rule = propRule.getRule();
                    if (isNewId(rule.getRuleId()))
                        rule.setRuleId(null);
                    session.saveOrUpdate(rule);
                    for (BruleMapping mapping : propRule.getPropertyRuleMappingList())
                    {
                        if (isNewId(mapping.getRuleMappingId()))
                            mapping.setRuleMappingId(null);
                        mapping.setBrule(rule);
                        session.saveOrUpdate(mapping);
                    }
                }
            }
            return null;
        });
        // One reload after the single commit covers every attribute change above.
        reloadFormatAttrCache(bsession);
    }

    public Battr getAttr(final Long attrId, final Bsession bsession) throws CatalogException
    {
        // Through find and DataAccessHelper; an unknown id gives null.
        return read("getAttr", attrId, bsession, session -> findOne(bsession, session, new Battr(), "attrId", attrId));
    }

    public Battr getAttr(final String name, final Bsession bsession) throws CatalogException
    {
        // A name shared by several attributes gives the first match.
        return read("getAttr", name, bsession, session -> findOne(bsession, session, new Battr(), "name", name));
    }

    /** The attributes that the profile's format attributes are built on. */
    public List<Battr> getAttrList(final Bsession bsession, final Long profileId) throws CatalogException
    {
        // In the order of the profile's format attributes; an attribute used by two of them
        // appears twice.
        return read("getAttrList", profileId, bsession, session ->
            hql(session, "select fa.battr from BformatAttr fa where fa.bprofile.profileId = :pid order by fa.sequenceNum", "pid", profileId));
    }

    /**
     * Deletes attributes created for a dynamic association import that failed. An attribute that
     * a profile uses is kept; those are returned.
     */
    public List<Battr> rollbackAttrsForDynAssoc(final ArrayList<Battr> attrList, final Bsession bsession) throws CatalogException
    {
        // One transaction for the whole list: a failure restores every attribute already deleted.
        return write("rollbackAttrsForDynAssoc", attrList.size(), bsession, session -> {
            List<Battr> inUse = new ArrayList<Battr>();
            for (Battr attr : attrList)
            {
                // An attribute that was never saved has no id and nothing to delete.
                if (attr.getAttrId() == null)
                    continue;
                // Use by any profile keeps the attribute, not only use by the association's own
                // profile.
                if (!hql(session, "select fa.formatAttrId from BformatAttr fa where fa.battr.attrId = :id", "id", attr.getAttrId()).isEmpty())
                    inUse.add(attr);
                else
                {
                    // Maps pointing at the attribute go first, then the attribute row itself.
                    hqlUpdate(session, "delete from BdynAssocAttrMap m where m.battr.attrId = :id", "id", attr.getAttrId());
                    hqlUpdate(session, "delete from Battr a where a.attrId = :id", "id", attr.getAttrId());
                }
            }
            return inUse;
        });
    }

    // ------------------------------------------------------------------------------------------
    // Attribute tabs and groups, association and business key groups
    // ------------------------------------------------------------------------------------------

    public BattrTab getAttrTab(final Long attrTabId, final Bsession bsession) throws CatalogException
    {
        // Cache first; only a found tab is cached, so an unknown id queries the database every
        // time.
        BattrTab tab = DataCacheManager.getAttrTab(attrTabId);
        if (tab != null)
            return tab;
        tab = read("getAttrTab", attrTabId, bsession, session -> findOne(bsession, session, new BattrTab(), "attrTabId", attrTabId));
        if (tab != null)
            DataCacheManager.putAttrTab(attrTabId, tab);
        return tab;
    }

    /** All attribute tabs, of every profile. */
    public List<BattrTab> getAttrTabList(final Bsession bsession) throws CatalogException
    {
        // Read each time; unlike the per-profile form, this list is not cached.
        return read("getAttrTabList", "", bsession, session -> find(bsession, session, new BattrTab(), "sequenceNum"));
    }

    /** The profile's attribute tabs by sequence number, through the data cache. */
    public List<BattrTab> getAttrTabList(Long profileId, Bsession bsession) throws CatalogException
    {
        List<BattrTab> list = DataCacheManager.getAttrTabList(profileId);
        if (list != null)
            return list;
        // On a miss the list is read sorted by sequence number and cached; an empty list is cached
        // too, since find never returns null.
        list = getAttrTabList(profileId, "sequenceNum", bsession);
        DataCacheManager.putAttrTabList(profileId, list);
        return list;
    }

    public List<BattrTab> getAttrTabList(Long profileId, String sortKey, Bsession bsession) throws CatalogException
    {
        return getAttrTabList(profileId, sortKey, bsession, false);
    }

    /**
     * The tabs of the profile sorted by sortKey; with includeCommonTabs also the tabs shared by
     * all profiles (profile id 0 or none).
     */
    public List<BattrTab> getAttrTabList(final Long profileId, final String sortKey, final Bsession bsession, final boolean includeCommonTabs) throws CatalogException
    {
        return read("getAttrTabList", profileId, bsession, session -> {
            // With common tabs, the profile's tabs come first, then those with profile id 0, then
            // those with none; each part is sorted on its own, not the whole list.
            List<BattrTab> list = new ArrayList<BattrTab>(find(bsession, session, new BattrTab(), sortKey, "profileId", profileId));
            if (includeCommonTabs)
            {
                list.addAll(find(bsession, session, new BattrTab(), sortKey, "profileId", new Long(0)));
                list.addAll(find(bsession, session, new BattrTab(), sortKey, "profileId", null));
            }
            return list;
        });
    }

    /**
     * Stores an attribute tab; a tab name must be unique within its profile. The cached tab is
     * dropped; with clearCache also the tab list of the profile.
     */
    public BattrTab storeAttrTab(final BattrTab tab, final Bsession bsession, boolean clearCache) throws CatalogException
    {
        write("storeAttrTab", tab.getName(), bsession, session -> {
            if (isNewId(tab.getAttrTabId()))
                tab.setAttrTabId(null);
            // A new tab has a null id at this point, so any stored tab of the profile with that
            // name is a clash; tabs of other profiles may share it.
            for (Long id : ProfileFacade.<Long>hql(session, "select t.attrTabId from BattrTab t where t.name = :name and t.profileId = :pid",
                    "name", tab.getName(), "pid", tab.getProfileId()))
                if (!id.equals(tab.getAttrTabId()))
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeAttrTab.duplicate", new Object[] { tab.getName() }, bsession);
            DataAccessHelper.saveOrUpdateUUID(tab, bsession, session);
            return tab;
        });
        // Runs only after the commit; an exception from write skips these lines and leaves the
        // cache alone.
        DataCacheManager.removeAttrTab(tab.getAttrTabId());
        if (clearCache)
            DataCacheManager.removeAttrTabList(tab.getProfileId());
        return tab;
    }

    /** Deletes a tab that holds no attribute group; otherwise returns the names of its groups. */
    public List<String> deleteAttrTab(final BattrTab tab, final Bsession bsession) throws CatalogException
    {
        List<String> dependencyList = write("deleteAttrTab", tab.getAttrTabId(), bsession, session -> {
            // The delete runs only when the tab holds no group, in the same transaction as the
            // check.
            List<String> groups = hql(session, "select g.name from BattrGroup g where g.battrTab.attrTabId = :id", "id", tab.getAttrTabId());
            if (groups.isEmpty())
                hqlUpdate(session, "delete from BattrTab t where t.attrTabId = :id", "id", tab.getAttrTabId());
            return groups;
        });
        // The cached tab is dropped only when the tab was actually deleted.
        if (dependencyList.isEmpty())
            DataCache.removeAttrTab(tab.getAttrTabId());
        return dependencyList;
    }

    public BattrGroup getAttrGroup(final Long attrGroupId, final Bsession bsession) throws CatalogException
    {
        BattrGroup group = DataCacheManager.getAttrGroup(attrGroupId);
        if (group != null)
            return group;
        group = read("getAttrGroup", attrGroupId, bsession, session -> {
            BattrGroup g = findOne(bsession, session, new BattrGroup(), "attrGroupId", attrGroupId);
            // The tab proxy is loaded before the group is returned and cached, so the cached group
            // can be read outside any session.
            if (g != null)
                initialize(g.getBattrTab());
            return g;
        });
        if (group != null)
            DataCacheManager.putAttrGroup(attrGroupId, group);
        return group;
    }

    /** The group with the given name in the profile. */
    public BattrGroup getAttrGroup(final String name, final Long profileId, final Bsession bsession) throws CatalogException
    {
        return read("getAttrGroup", name, bsession, session -> {
            // Matches both name and profile; this form is not cached.
            BattrGroup g = findOne(bsession, session, new BattrGroup(), "name", name, "profileId", profileId);
            if (g != null)
                initialize(g.getBattrTab());
            return g;
        });
    }

    /** All attribute groups, of every profile. */
    public List<BattrGroup> getAttrGroupList(final Bsession bsession) throws CatalogException
    {
        return read("getAttrGroupList", "", bsession, session -> initGroups(find(bsession, session, new BattrGroup(), "sequenceNum")));
    }

    /** The profile's attribute groups by sequence number, through the data cache. */
    public List<BattrGroup> getAttrGroupList(final Long profileId, final Bsession bsession) throws CatalogException
    {
        // The cache is keyed by user and profile: the list comes from find, which applies the
        // user's handling, so each user gets an entry of their own.
        Long userId = userId(bsession);
        List<BattrGroup> list = DataCacheManager.getAttrGroupList(userId, profileId);
        if (list != null)
            return list;
        list = read("getAttrGroupList", profileId, bsession, session ->
            initGroups(find(bsession, session, new BattrGroup(), "sequenceNum", "profileId", profileId)));
        DataCacheManager.putAttrGroupList(userId, profileId, list);
        return list;
    }

    /** The groups of the profile that hold attributes mapped to the repository. */
    public List<BattrGroup> getAttrGroupList(final Long profileId, final Long masterRepositoryId, final Bsession bsession) throws CatalogException
    {
        // Joins through the repository's attribute mappings; distinct turns a group reached by
        // several mapped attributes into one row.
        return read("getAttrGroupList", profileId, bsession, session -> initGroups(ProfileFacade.<BattrGroup>hql(session,
            "select distinct g from BattrGroup g, BrepositoryFmtAttrMapping m where m.bformatAttr.battrGroup = g "
            + "and m.bmasterRepository.masterRepositoryId = :repoId and m.bformatAttr.bprofile.profileId = :pid order by g.sequenceNum",
            "repoId", masterRepositoryId, "pid", profileId)));
    }

    public List<BattrGroup> getAttrGroupListByTab(final Long attrTabId, final Bsession bsession) throws CatalogException
    {
        return read("getAttrGroupListByTab", attrTabId, bsession, session ->
            initGroups(find(bsession, session, new BattrGroup(), "sequenceNum", "battrTab.attrTabId", attrTabId)));
    }

    /** The groups that hold at least one format attribute of the profile. */
    public List<BattrGroup> getAttrGroupListUsedByProfile(final Long profileId, final Bsession bsession) throws CatalogException
    {
        // The subquery gives the groups of the profile's attributes; an attribute without a group
        // adds nothing.
        return read("getAttrGroupListUsedByProfile", profileId, bsession, session -> initGroups(ProfileFacade.<BattrGroup>hql(session,
            "select distinct g from BattrGroup g where g in (select fa.battrGroup from BformatAttr fa where fa.bprofile.profileId = :pid) "
            + "order by g.sequenceNum", "pid", profileId)));
    }

    /** The groups of the tab that hold at least one format attribute of the profile. */
    public List<BattrGroup> getAttrGroupListUsedByProfileAndAttr(final long profileId, final long attrTabId, final Bsession bsession) throws CatalogException
    {
        return read("getAttrGroupListUsedByProfileAndAttr", profileId, bsession, session -> initGroups(ProfileFacade.<BattrGroup>hql(session,
            "select distinct g from BattrGroup g where g.battrTab.attrTabId = :tabId and g in "
            + "(select fa.battrGroup from BformatAttr fa where fa.bprofile.profileId = :pid) order by g.sequenceNum",
            "tabId", attrTabId, "pid", profileId)));
    }

    private static List<BattrGroup> initGroups(List<BattrGroup> list)
    {
        for (BattrGroup g : list)
            initialize(g.getBattrTab());
        return list;
    }

    /**
     * Stores an attribute group; a group name must be unique within its profile. With clearCache
     * the cached group and group list of the profile are dropped.
     */
    public BattrGroup storeAttrGroup(final BattrGroup group, final Bsession bsession, boolean clearCache) throws CatalogException
    {
        write("storeAttrGroup", group.getName(), bsession, session -> {
            if (isNewId(group.getAttrGroupId()))
                group.setAttrGroupId(null);
            // Same duplicate rule as storeAttrTab: unique within the profile, so a new group
            // clashes with any same-named group of its profile.
            for (Long id : ProfileFacade.<Long>hql(session, "select g.attrGroupId from BattrGroup g where g.name = :name and g.profileId = :pid",
                    "name", group.getName(), "pid", group.getProfileId()))
                if (!id.equals(group.getAttrGroupId()))
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeAttrGroup.duplicate", new Object[] { group.getName() }, bsession);
            DataAccessHelper.saveOrUpdateUUID(group, bsession, session);
            return group;
        });
        // Unlike storeAttrTab, nothing is dropped without clearCache, not even the single cached
        // group.
        if (clearCache)
        {
            DataCacheManager.removeAttrGroup(group.getAttrGroupId());
            DataCacheManager.removeAttrGroupList(group.getProfileId());
        }
        return group;
    }

    /** Deletes a group that holds no format attribute; otherwise returns the names of those attributes. */
    public List<String> deleteAttrGroup(final BattrGroup group, final Bsession bsession) throws CatalogException
    {
        List<String> dependencyList = write("deleteAttrGroup", group.getAttrGroupId(), bsession, session -> {
            List<String> attrs = hql(session, "select fa.name from BformatAttr fa where fa.battrGroup.attrGroupId = :id", "id", group.getAttrGroupId());
            if (attrs.isEmpty())
                hqlUpdate(session, "delete from BattrGroup g where g.attrGroupId = :id", "id", group.getAttrGroupId());
            return attrs;
        });
        if (dependencyList.isEmpty())
            DataCache.removeAttrGroup(group.getAttrGroupId());
        return dependencyList;
    }

    public BassocGroup getAssocGroup(final Long assocGroupId, final Bsession bsession) throws CatalogException
    {
        return read("getAssocGroup", assocGroupId, bsession, session -> findOne(bsession, session, new BassocGroup(), "assocGroupId", assocGroupId));
    }

    public BassocGroup getAssocGroup(final String name, final Bsession bsession) throws CatalogException
    {
        return read("getAssocGroup", name, bsession, session -> findOne(bsession, session, new BassocGroup(), "name", name));
    }

    public List<BassocGroup> getAssocGroupList(final Bsession bsession) throws CatalogException
    {
        return read("getAssocGroupList", "", bsession, session -> find(bsession, session, new BassocGroup(), "name"));
    }

    /** The association groups that the profile's format attributes belong to, through the data cache. */
    public List<BassocGroup> getAssocGroupList(final Long profileId, final Bsession bsession) throws CatalogException
    {
        // Cached per user and profile like the attribute group list; distinct gives each group
        // once however many attributes use it.
        Long userId = userId(bsession);
        List<BassocGroup> list = DataCacheManager.getAssocGroupList(userId, profileId);
        if (list != null)
            return list;
        list = read("getAssocGroupList", profileId, bsession, session -> ProfileFacade.<BassocGroup>hql(session,
            "select distinct ag from BassocGroup ag where ag in (select fa.bassocGroup from BformatAttr fa where fa.bprofile.profileId = :pid) "
            + "order by ag.name", "pid", profileId));
        DataCacheManager.putAssocGroupList(userId, profileId, list);
        return list;
    }

    /** The association groups of the profile's format attributes that are mapped to the repository. */
    public List<BassocGroup> getAssocGroupList(final Long profileId, final Long masterRepositoryId, final Bsession bsession) throws CatalogException
    {
        return read("getAssocGroupList", profileId, bsession, session -> ProfileFacade.<BassocGroup>hql(session,
            "select distinct ag from BassocGroup ag, BrepositoryFmtAttrMapping m where m.bformatAttr.bassocGroup = ag "
            + "and m.bmasterRepository.masterRepositoryId = :repoId and m.bformatAttr.bprofile.profileId = :pid order by ag.name",
            "repoId", masterRepositoryId, "pid", profileId));
    }

    /** Stores an association group; its name must be unique. */
    public BassocGroup storeAssocGroup(final BassocGroup group, final Bsession bsession) throws CatalogException
    {
        return write("storeAssocGroup", group.getName(), bsession, session -> {
            if (isNewId(group.getAssocGroupId()))
                group.setAssocGroupId(null);
            // Names are unique across all association groups, not per profile; a new group clashes
            // with any stored one of that name.
            for (Long id : ProfileFacade.<Long>hql(session, "select g.assocGroupId from BassocGroup g where g.name = :name", "name", group.getName()))
                if (!id.equals(group.getAssocGroupId()))
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeAssocGroup.duplicate", new Object[] { group.getName() }, bsession);
            session.saveOrUpdate(group);
            return group;
        });
    }

    /** Deletes an association group that no format attribute uses; otherwise returns those attributes' names. */
    public List<String> deleteAssocGroup(final BassocGroup group, final Bsession bsession) throws CatalogException
    {
        return write("deleteAssocGroup", group.getAssocGroupId(), bsession, session -> {
            // The delete runs only when no format attribute uses the group; the names are returned
            // as a new list.
            List<String> attrs = hql(session, "select fa.name from BformatAttr fa where fa.bassocGroup.assocGroupId = :id", "id", group.getAssocGroupId());
            if (attrs.isEmpty())
                hqlUpdate(session, "delete from BassocGroup g where g.assocGroupId = :id", "id", group.getAssocGroupId());
            return new ArrayList<String>(attrs);
        });
    }

    public BbusKeyGroup getBusKeyGroup(final Long busKeyGroupId, final Bsession bsession) throws CatalogException
    {
        return read("getBusKeyGroup", busKeyGroupId, bsession, session -> findOne(bsession, session, new BbusKeyGroup(), "busKeyGroupId", busKeyGroupId));
    }

    public List<BbusKeyGroup> getBusKeyGroupList(final Bsession bsession) throws CatalogException
    {
        return read("getBusKeyGroupList", "", bsession, session -> find(bsession, session, new BbusKeyGroup(), "sequenceNum"));
    }

    /** Stores a business key group; its name must be unique. */
    public BbusKeyGroup storeBusKeyGroup(final BbusKeyGroup group, final Bsession bsession) throws CatalogException
    {
        return write("storeBusKeyGroup", group.getName(), bsession, session -> {
            if (isNewId(group.getBusKeyGroupId()))
                group.setBusKeyGroupId(null);
            // Names unique across all business key groups; saved with plain saveOrUpdate.
            for (Long id : ProfileFacade.<Long>hql(session, "select g.busKeyGroupId from BbusKeyGroup g where g.name = :name", "name", group.getName()))
                if (!id.equals(group.getBusKeyGroupId()))
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeBusKeyGroup.duplicate", new Object[] { group.getName() }, bsession);
            session.saveOrUpdate(group);
            return group;
        });
    }

    // ------------------------------------------------------------------------------------------
    // Code sets
    // ------------------------------------------------------------------------------------------

    /** The code set with its type, levels, properties and details. */
    public BcodeSet getCodeSet(Long codeSetId, Bsession bsession) throws CatalogException
    {
        // Full load with details and no cache refresh.
        return getCodeSet(codeSetId, bsession, true, false);
    }

    public BcodeSet getCodeSet(final String name, final Bsession bsession) throws CatalogException
    {
        // Two sessions: the first only turns the name into an id, the second loads the full code
        // set through the id form, so both lookups load the same way.
        Long codeSetId = read("getCodeSet", name, bsession, session -> {
            BcodeSet cs = findOne(bsession, session, new BcodeSet(), "name", name);
            return cs == null ? null : cs.getCodeSetId();
        });
        return codeSetId == null ? null : getCodeSet(codeSetId, bsession, true, false);
    }

    public BcodeSet getCodeSet(Long codeSetId, Bsession bsession, boolean includeDetails) throws CatalogException
    {
        return getCodeSet(codeSetId, bsession, includeDetails, false);
    }

    /**
     * The code set with its type, levels and properties; with includeDetails also its details.
     * With refresh the cached detail map of the code set is dropped first.
     */
    public BcodeSet getCodeSet(final Long codeSetId, final Bsession bsession, final boolean includeDetails, boolean refresh) throws CatalogException
    {
        if (codeSetId == null)
            return null;
        // refresh drops only the cached detail map; the code set itself is always read from the
        // database.
        if (refresh)
            removeFromCodeSetCache(codeSetId);
        return read("getCodeSet", codeSetId, bsession, session -> {
            BcodeSet cs = findOne(bsession, session, new BcodeSet(), "codeSetId", codeSetId);
            if (cs == null)
                return null;
            initialize(cs.getBcodeSetType());
            initialize(cs.getBcodeSetLevels());
            if (cs.getBcodeSetLevels() != null)
                for (BcodeSetLevel level : cs.getBcodeSetLevels())
                    initialize(level.getBformatAttr());
            // bproperties is replaced by a set built from getPropertyListForObject for owner type
            // BcodeSet and this id.
            cs.setBproperties(new HashSet<Bproperty>(DataAccessHelper.getPropertyListForObject("BcodeSet", codeSetId, bsession, session)));
            // Details load only when asked for; otherwise the collection stays an unloaded proxy
            // and must not be read after the session closes.
            if (includeDetails)
                initialize(cs.getBcodeSetDetails());
            return cs;
        });
    }

    /** The code set with its type, levels and properties, without details. */
    public BcodeSet getCodeSetNoDetails(Long codeSetId, Bsession bsession) throws CatalogException
    {
        return getCodeSet(codeSetId, bsession, false, false);
    }

    public List<BcodeSet> getCodeSetList(final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetList", "", bsession, session -> initCodeSetTypes(find(bsession, session, new BcodeSet(), "name")));
    }

    /**
     * The code sets of one kind, by the hierarchy indicator of their type: 0 plain code sets,
     * 1 hierarchies, 3 taxonomies.
     */
    public List<BcodeSet> getCodeSetList(final int hierarchyInd, final Bsession bsession) throws CatalogException
    {
        // The int is boxed to a Long to match the type of the property in the criterion.
        return read("getCodeSetList", hierarchyInd, bsession, session ->
            initCodeSetTypes(find(bsession, session, new BcodeSet(), "name", "bcodeSetType.hierarchyInd", new Long(hierarchyInd))));
    }

    /** The code sets of one code set type. */
    public List<BcodeSet> getCodeSetList(final Long codeSetTypeId, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetList", codeSetTypeId, bsession, session ->
            initCodeSetTypes(find(bsession, session, new BcodeSet(), "name", "bcodeSetType.codeSetTypeId", codeSetTypeId)));
    }

    private static List<BcodeSet> initCodeSetTypes(List<BcodeSet> list)
    {
        for (BcodeSet cs : list)
            initialize(cs.getBcodeSetType());
        return list;
    }

    /** The code sets without details, as CustomCodeSetObject; with a name only that code set. */
    public List<CustomCodeSetObject> getCodeSetListNoDetails(final Bsession bsession, final String name) throws CatalogException
    {
        return read("getCodeSetListNoDetails", name, bsession, session -> {
            // A constructor expression builds the objects straight from columns, so no detail,
            // level or property collection is loaded; the argument order must match a
            // CustomCodeSetObject constructor.
            String select = "select new com.mitevan.epim.shared.model.extensions.CustomCodeSetObject(cs.codeSetId, cs.bcodeSetType, "
                    + "cs.name, cs.description, cs.standard, cs.seededInd, cs.createdBy, cs.creationDatetime, cs.lastUpdateBy, "
                    + "cs.lastUpdateDatetime, cs.parentCodeSetId, cs.cachedInd, cs.delimiter, cs.pathCode, cs.numLevels, cs.uuid, "
                    + "cs.ownerUseInd, cs.multiLangSupportInd, cs.csMetadataRepoId, cs.allLanguages) from BcodeSet cs ";
            List<CustomCodeSetObject> list = (name == null)
                    ? ProfileFacade.<CustomCodeSetObject>hql(session, select + "order by cs.name")
                    : ProfileFacade.<CustomCodeSetObject>hql(session, select + "where cs.name = :name order by cs.name", "name", name);
            return new ArrayList<CustomCodeSetObject>(list);
        });
    }

    /**
     * The code set's details as paths: one row per detail holding the codes from the top level
     * down to the detail, padded with nulls to one more than the deepest level. Rows are sorted
     * by path.
     */
    public ArrayList<ArrayList<String>> getCodeSetListSpecialFormat(String codeSetName, Bsession bsession) throws CatalogException
    {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        BcodeSet cs = getCodeSet(codeSetName, bsession);
        if (cs == null)
            return rows;
        // Each detail's row is its ancestors' codes followed by its own. For example, details A, B
        // (parent A) and C (parent B) give rows [A], [A, B] and [A, B, C], so maxDepth becomes 3.
        OrderedHashMap<String, BcodeSetDetail> map = getCodeSetDetailMap(cs.getCodeSetId(), false, bsession);
        int maxDepth = 0;
        for (BcodeSetDetail csd : map.values())
        {
            ArrayList<String> row = new ArrayList<String>();
            for (BcodeSetDetail parent : getParentHierarchyList(map, csd.getCode()))
                row.add(parent.getCode());
            row.add(csd.getCode());
            maxDepth = Math.max(maxDepth, row.size());
            rows.add(row);
        }
        // The padding uses <=, so every row ends with at least one null; in the example each row
        // grows to four entries. Equal length is what the comparator relies on.
        for (ArrayList<String> row : rows)
            while (row.size() <= maxDepth)
                row.add(null);
        Collections.sort(rows, (a, b) -> {
            for (int i = 0; i < a.size(); i++)
            {
                // A null sorts before a code, so a parent's row comes before its children's: [A,
                // null, ...] before [A, B, ...].
                if (a.get(i) == null || b.get(i) == null)
                    return (a.get(i) == null ? 0 : 1) - (b.get(i) == null ? 0 : 1);
                // Codes compare in case-sensitive String order.
                int c = a.get(i).compareTo(b.get(i));
                if (c != 0)
                    return c;
            }
            return 0;
        });
        return rows;
    }

    /** What uses the code set: format attributes, profiles, dynamic associations, link relationships. */
    public List<String> getCodeSetDependencyList(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetDependencyList", codeSetId, bsession, session -> {
            List<String> list = new ArrayList<String>();
            // Attribute lines name the profile and the attribute, for example "Attribute:
            // Shoes.Color".
            for (Object[] row : ProfileFacade.<Object[]>hql(session, "select fa.bprofile.name, fa.name from BformatAttr fa where fa.bcodeSet.codeSetId = :id", "id", codeSetId))
                list.add("Attribute: " + row[0] + "." + row[1]);
            for (Object name : hql(session, "select p.name from Bprofile p where p.bcodeSet.codeSetId = :id", "id", codeSetId))
                list.add("Profile: " + name);
            for (Object name : hql(session, "select da.name from BdynAssoc da where da.bcodeSet.codeSetId = :id", "id", codeSetId))
                list.add("Dynamic association: " + name);
            for (Object name : hql(session, "select lr.name from BlinkRelationship lr where lr.bcodeSet.codeSetId = :id", "id", codeSetId))
                list.add("Link relationship: " + name);
            return list;
        });
    }

    public List<Bproperty> getCodeSetProperties(Long codeSetId, Bsession bsession) throws CatalogException
    {
        return PropertyFacade.getInstance().getPropertyList("BcodeSet", codeSetId, bsession);
    }

    /**
     * Replaces the code set's properties with the given list: properties not in it are deleted
     * with their values, the others are stored. With clearValues the detail values of the kept
     * properties are deleted as well.
     */
    public void updateCodeSetProperties(final boolean clearValues, final BcodeSet codeSet, final List<Bproperty> propList, final Bsession bsession) throws CatalogException
    {
        write("updateCodeSetProperties", codeSet.getCodeSetId(), bsession, session -> {
            Set<Long> keepIds = new HashSet<Long>();
            // Each given property is saved and flushed so that a new one has its id before it goes
            // into keepIds.
            for (Bproperty prop : propList)
            {
                if (isNewId(prop.getPropertyId()))
                    prop.setPropertyId(null);
                prop.setObjectType("BcodeSet");
                prop.setObjectId(codeSet.getCodeSetId());
                session.saveOrUpdate(prop);
                session.flush();
                keepIds.add(prop.getPropertyId());
                // clearValues removes the detail values of every kept property, including the ones
                // just saved.
                if (clearValues)
                    hqlUpdate(session, "delete from BpropertyValue v where v.bproperty.propertyId = :id", "id", prop.getPropertyId());
            }
            // Every stored property of the code set whose id is not in keepIds is deleted with its
            // values. For example, stored 1, 2 and 3 with a list holding 2 and a new property: 1
            // and 3 go.
            for (Long id : ProfileFacade.<Long>hql(session, "select p.propertyId from Bproperty p where p.objectType = 'BcodeSet' and p.objectId = :id",
                    "id", codeSet.getCodeSetId()))
            {
                if (keepIds.contains(id))
                    continue;
                hqlUpdate(session, "delete from BpropertyValue v where v.bproperty.propertyId = :id", "id", id);
                hqlUpdate(session, "delete from Bproperty p where p.propertyId = :id", "id", id);
            }
            return null;
        });
        clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
    }

    public List<BcodeSetAutoCreate> getCodeSetAutoCreateList(final BcodeSet codeSet, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetAutoCreateList", codeSet.getCodeSetId(), bsession, session -> {
            List<BcodeSetAutoCreate> list = hql(session, "from BcodeSetAutoCreate ac where ac.bcodeSet.codeSetId = :id", "id", codeSet.getCodeSetId());
            for (BcodeSetAutoCreate ac : list)
            {
                // The repository and saved set are loaded so each auto-create entry can be read
                // after the session closes.
                initialize(ac.getBmasterRepository());
                initialize(ac.getBsavedSet());
            }
            return list;
        });
    }

    /** Files waiting on the server in the code set input folder (config codeSet.input.path). */
    public ArrayList<String> listCodeSetDynAssocImportFilesOnServer(Bsession bsession) throws CatalogException
    {
        ArrayList<String> names = new ArrayList<String>();
        // Read through getEnvironmentMgr().getConfig; no database session is opened here.
        String path = getEnvironmentMgr().getConfig("codeSet.input.path");
        File[] files = (path == null) ? null : new File(path).listFiles();
        // listFiles returns null for a path that is not a readable directory, so a missing setting
        // or folder gives an empty list rather than an error.
        if (files != null)
            for (File f : files)
                if (f.isFile())
                    names.add(f.getName());
        // Sub-folders are skipped; only file names, sorted alphabetically.
        Collections.sort(names);
        return names;
    }

    // ------------------------------------------------------------------------------------------
    // Code set types
    // ------------------------------------------------------------------------------------------

    public BcodeSetType getCodeSetType(final Long codeSetTypeId, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetType", codeSetTypeId, bsession, session -> findOne(bsession, session, new BcodeSetType(), "codeSetTypeId", codeSetTypeId));
    }

    public BcodeSetType getCodeSetType(final String name, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetType", name, bsession, session -> findOne(bsession, session, new BcodeSetType(), "name", name));
    }

    public List<BcodeSetType> getCodeSetTypeList(int hierarchyInd, Bsession bsession) throws CatalogException
    {
        return getCodeSetTypeList(hierarchyInd, bsession, 0);
    }

    /** The code set types with the hierarchy indicator; sortBy 0 sorts by name, else by sequence number. */
    public List<BcodeSetType> getCodeSetTypeList(final int hierarchyInd, final Bsession bsession, final int sortBy) throws CatalogException
    {
        // sortBy 0 sorts by name, any other value by sequence number; the result is copied into a
        // new ArrayList.
        return read("getCodeSetTypeList", hierarchyInd, bsession, session -> new ArrayList<BcodeSetType>(
            this.<BcodeSetType>find(bsession, session, new BcodeSetType(), sortBy == 0 ? "name" : "sequenceNum", "hierarchyInd", new Long(hierarchyInd))));
    }

    /** Stores a code set type; its name must be unique. */
    public BcodeSetType storeCodeSetType(final BcodeSetType type, final Bsession bsession) throws CatalogException
    {
        return write("storeCodeSetType", type.getName(), bsession, session -> {
            if (isNewId(type.getCodeSetTypeId()))
                type.setCodeSetTypeId(null);
            // Names unique across all code set types; a new type clashes with any stored one of
            // that name.
            for (Long id : ProfileFacade.<Long>hql(session, "select t.codeSetTypeId from BcodeSetType t where t.name = :name", "name", type.getName()))
                if (!id.equals(type.getCodeSetTypeId()))
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeCodeSetType.duplicate", new Object[] { type.getName() }, bsession);
            DataAccessHelper.saveOrUpdateUUID(type, bsession, session);
            return type;
        });
    }

    // ------------------------------------------------------------------------------------------
    // Storing and deleting code sets
    // ------------------------------------------------------------------------------------------

    /** Saves the code set object as it is. */
    public void storeSimpleCodeSet(final BcodeSet codeSet, final Bsession bsession) throws CatalogException
    {
        write("storeSimpleCodeSet", codeSet.getName(), bsession, session -> {
            // No name check and no audit fields; the caches are cleared after the commit.
            session.saveOrUpdate(codeSet);
            return null;
        });
        clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
    }

    /** Stores a code set with the details that are the keys of detailMap, and the code changes of modCodes. */
    public BcodeSet storeCodeSet(BcodeSet codeSet, HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap, HashMap<String, String> modCodes,
            Bsession bsession) throws CatalogException
    {
        // true skips properties and property rules, null levels leave the stored levels, and the
        // caches are cleared.
        return storeCodeSet(codeSet, null, true, null, null, null, detailMap, modCodes, null, bsession, true);
    }

    public BcodeSet storeCodeSet(BcodeSet codeSet, List<BcodeSetLevel> levelList, boolean skipCodeSetPropertyInfoUpdate, ArrayList<Bproperty> propList,
            ArrayList<CustomPropertyRuleObject> propRuleList, HashMap<String, ArrayList<BpropertyValue>> detailIdToPropValueListMap,
            HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap, HashMap<String, String> modCodes, Bsession bsession) throws CatalogException
    {
        // Passes no repository list, so renames reach the code set's own data but start no
        // repository jobs.
        return storeCodeSet(codeSet, levelList, skipCodeSetPropertyInfoUpdate, propList, propRuleList, detailIdToPropValueListMap, detailMap,
                modCodes, null, bsession, true);
    }

    /**
     * Stores a code set in one transaction: the code set (name unique), its levels (replacing the
     * stored ones) when levelList is given, its properties and property rules unless
     * skipCodeSetPropertyInfoUpdate, the details that are the keys of detailMap with their
     * property values (detailIdToPropValueListMap is keyed by the detail id the caller gave, as a
     * string), and the deletions in modCodes (code mapped to "|D|E|L|"). The other entries of
     * modCodes rename codes and are passed on to the dependent data through
     * startUpdatesForModifiedCodes, together with repoList. With clearCache the code set caches
     * are dropped afterwards.
     */
    public BcodeSet storeCodeSet(final BcodeSet codeSet, final List<BcodeSetLevel> levelList, final boolean skipCodeSetPropertyInfoUpdate,
            final ArrayList<Bproperty> propList, final ArrayList<CustomPropertyRuleObject> propRuleList,
            final HashMap<String, ArrayList<BpropertyValue>> detailIdToPropValueListMap, final HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap,
            final HashMap<String, String> modCodes, final ArrayList<BmasterRepository> repoList, final Bsession bsession, boolean clearCache)
            throws CatalogException
    {
        write("storeCodeSet", codeSet.getName(), bsession, session -> {
            // skipCodeSetPropertyInfoUpdate passes nulls for properties and rules, so
            // storeCodeSetRows leaves the stored ones as they are; only the keys of detailMap are
            // stored as details.
            storeCodeSetRows(session, codeSet, levelList, skipCodeSetPropertyInfoUpdate ? null : propList,
                    skipCodeSetPropertyInfoUpdate ? null : propRuleList, detailIdToPropValueListMap,
                    detailMap == null ? null : detailMap.keySet(), modCodes, bsession);
            return null;
        });
        // Caches are cleared after the commit and before the rename step, which clears them again.
        if (clearCache)
            clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
        // The rename step runs in a transaction of its own after this one has committed; if it
        // fails, the code set changes stored above remain.
        if (modCodes != null && !modCodes.isEmpty())
            startUpdatesForModifiedCodes(codeSet, modCodes, repoList, bsession);
        return codeSet;
    }

    /** Stores a code set with levels, properties and property values, without details. */
    public BcodeSet storeLiteCodeSet(BcodeSet codeSet, List<BcodeSetLevel> levelList, ArrayList<Bproperty> propList,
            ArrayList<CustomPropertyRuleObject> propRuleList, HashMap<String, ArrayList<BpropertyValue>> detailIdToPropValueListMap,
            HashMap<String, String> modCodes, Bsession bsession) throws CatalogException
    {
        // Property storage is skipped only when both lists are null; passing either one stores
        // both, and a null one is then left untouched.
        return storeCodeSet(codeSet, levelList, propList == null && propRuleList == null, propList, propRuleList, detailIdToPropValueListMap,
                null, modCodes, null, bsession, true);
    }

    /**
     * Stores a code set built by the REST layer (a taxonomy subset or a new code set): the code
     * set, its levels and properties, the property rules, and the details given by code, with
     * their property values keyed by the detail id the caller gave.
     */
    public BcodeSet storeTaxonomySubSet(final BcodeSet codeSet, final Collection<BcodeSetLevel> levelList, final Collection<Bproperty> propList,
            final ArrayList<CustomPropertyRuleObject> propRuleList, final HashMap<String, ArrayList<BpropertyValue>> detailIdToPropValueListMap,
            final HashMap<String, BcodeSetDetail> detailCodeToDetailObjMap, final HashMap<String, ArrayList<ArrayList<?>>> detailCodeToPropAndRuleInfoMap,
            final Bsession bsession) throws CatalogException
    {
        write("storeTaxonomySubSet", codeSet.getName(), bsession, session -> {
            // Properties are always stored here, and no modCodes are passed, so there are no
            // deletions and no rename step.
            storeCodeSetRows(session, codeSet, levelList, propList, propRuleList, detailIdToPropValueListMap,
                    detailCodeToDetailObjMap == null ? null : detailCodeToDetailObjMap.values(), null, bsession);
            return null;
        });
        clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
        return codeSet;
    }

    private void storeCodeSetRows(Session session, BcodeSet codeSet, Collection<BcodeSetLevel> levelList, Collection<Bproperty> propList,
            List<CustomPropertyRuleObject> propRuleList, Map<String, ArrayList<BpropertyValue>> detailIdToPropValueListMap,
            Collection<BcodeSetDetail> details, Map<String, String> modCodes, Bsession bsession) throws Exception
    {
        boolean isNew = isNewId(codeSet.getCodeSetId());
        if (isNew)
            codeSet.setCodeSetId(null);
        // Same duplicate rule as storeProfile: a new code set clashes with any row of that name,
        // an existing one only with a row of another id.
        for (Long id : ProfileFacade.<Long>hql(session, "select cs.codeSetId from BcodeSet cs where cs.name = :name", "name", codeSet.getName()))
            if (isNew || !id.equals(codeSet.getCodeSetId()))
                throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeCodeSet.duplicate", new Object[] { codeSet.getName() }, bsession);
        if (isNew)
        {
            codeSet.setCreatedBy(userId(bsession));
            codeSet.setCreationDatetime(now());
        }
        codeSet.setLastUpdateBy(userId(bsession));
        codeSet.setLastUpdateDatetime(now());
        // The detail, level and property collections are stored below, one by one.
        Set<BcodeSetDetail> detailSet = codeSet.getBcodeSetDetails();
        Set<BcodeSetLevel> levelSet = codeSet.getBcodeSetLevels();
        Set<Bproperty> propSet = codeSet.getBproperties();
        // For a new code set the mapped collections are swapped for empty sets before the save, so
        // saving the row does not reach the caller's objects through them; they are put back at
        // the end.
        if (isNew)
        {
            codeSet.setBcodeSetDetails(new HashSet<BcodeSetDetail>());
            codeSet.setBcodeSetLevels(new HashSet<BcodeSetLevel>());
        }
        // The property set is emptied for updates as well, while levels and details are swapped
        // only for new code sets.
        codeSet.setBproperties(new HashSet<Bproperty>());
        DataAccessHelper.saveOrUpdateUUID(codeSet, bsession, session);
        // flush assigns a new code set its id, which every row stored below refers to.
        session.flush();
        Long codeSetId = codeSet.getCodeSetId();

        if (levelList != null)
        {
            // Replace-all for levels: each given level is saved and flushed for its id, then
            // stored levels not given are deleted. An empty levelList deletes them all; a null one
            // leaves them as they are.
            Set<Long> keepIds = new HashSet<Long>();
            for (BcodeSetLevel level : levelList)
            {
                if (isNewId(level.getCodeSetLevelId()))
                    level.setCodeSetLevelId(null);
                level.setBcodeSet(codeSet);
                session.saveOrUpdate(level);
                session.flush();
                keepIds.add(level.getCodeSetLevelId());
            }
            for (Long id : ProfileFacade.<Long>hql(session, "select l.codeSetLevelId from BcodeSetLevel l where l.bcodeSet.codeSetId = :id", "id", codeSetId))
                if (!keepIds.contains(id))
                    hqlUpdate(session, "delete from BcodeSetLevel l where l.codeSetLevelId = :id", "id", id);
        }

        // Maps the id the caller gave, even a placeholder, to the saved property, so detail values
        // built against placeholder ids can be pointed at the stored one. For example, property -1
        // saved as 77 gives {-1: property 77}.
        HashMap<Long, Bproperty> propById = new HashMap<Long, Bproperty>();
        if (propList != null)
        {
            for (Bproperty prop : propList)
            {
                Long oldId = prop.getPropertyId();
                if (isNewId(prop.getPropertyId()))
                    prop.setPropertyId(null);
                prop.setObjectType("BcodeSet");
                prop.setObjectId(codeSetId);
                session.saveOrUpdate(prop);
                session.flush();
                // A property passed without any id is not mapped, so values cannot find it through
                // its id.
                if (oldId != null)
                    propById.put(oldId, prop);
            }
        }
        // Property rules and their mappings are saved as given, in the same transaction as the
        // code set.
        if (propRuleList != null)
        {
            for (CustomPropertyRuleObject propRule : propRuleList)
            {
                Brule rule = propRule.getRule();
                if (isNewId(rule.getRuleId()))
                    rule.setRuleId(null);
                session.saveOrUpdate(rule);
                for (BruleMapping mapping : propRule.getPropertyRuleMappingList())
                {
                    if (isNewId(mapping.getRuleMappingId()))
                        mapping.setRuleMappingId(null);
                    mapping.setBrule(rule);
                    session.saveOrUpdate(mapping);
                }
            }
        }

        // Deletions run before details are stored, so a code deleted and added again in one call
        // is removed, then inserted fresh. Only entries holding the marker act here; renames are
        // left to startUpdatesForModifiedCodes.
        if (modCodes != null)
        {
            for (Map.Entry<String, String> entry : modCodes.entrySet())
            {
                if (!DELETE_CODE_MARKER.equals(entry.getValue()))
                    continue;
                for (Long id : ProfileFacade.<Long>hql(session, "select d.codeSetDetailId from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and d.code = :code",
                        "csId", codeSetId, "code", entry.getKey()))
                    deleteCodeSetDetailRows(session, id);
            }
        }

        if (details != null)
        {
            for (BcodeSetDetail detail : details)
            {
                // The id as the caller gave it, as a string, is the key into
                // detailIdToPropValueListMap; for example new detail -3 looks up "-3". A detail
                // with no id at all gets no values.
                String oldIdStr = detail.getCodeSetDetailId() == null ? null : detail.getCodeSetDetailId().toString();
                if (isNewId(detail.getCodeSetDetailId()))
                {
                    detail.setCodeSetDetailId(null);
                    // A new detail whose code is already stored replaces that stored detail.
                    List<Long> existing = hql(session, "select d.codeSetDetailId from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and d.code = :code",
                            "csId", codeSetId, "code", detail.getCode());
                    // A new detail whose code is stored takes over that row's id, so saving
                    // updates the row instead of adding a second detail with the same code.
                    if (!existing.isEmpty())
                        detail.setCodeSetDetailId(existing.get(0));
                }
                detail.setBcodeSet(codeSet);
                detail.setLastUpdateBy(userId(bsession));
                detail.setLastUpdateDatetime(now());
                // Details without an active indicator are stored as active (1).
                if (detail.getIsActiveInd() == null)
                    detail.setIsActiveInd(new Long(1));
                DataAccessHelper.saveOrUpdateUUID(detail, bsession, session);
                // flush gives a new detail its id before its property values point at it.
                session.flush();
                // Looked up by the old id string, since the detail's own id may have changed
                // above.
                ArrayList<BpropertyValue> values = (detailIdToPropValueListMap == null || oldIdStr == null) ? null : detailIdToPropValueListMap.get(oldIdStr);
                if (values != null)
                    storeDetailPropertyValues(session, detail, values, propById);
            }
        }
        // The caller's collections are put back only after all rows are stored.
        if (isNew)
        {
            codeSet.setBcodeSetDetails(detailSet);
            codeSet.setBcodeSetLevels(levelSet);
        }
        codeSet.setBproperties(propSet);
    }

    private static void storeDetailPropertyValues(Session session, BcodeSetDetail detail, List<BpropertyValue> values, Map<Long, Bproperty> propById)
    {
        for (BpropertyValue value : values)
        {
            // A value pointing at a property by a placeholder id is pointed at the saved property
            // instead.
            if (value.getBproperty() != null && propById.containsKey(value.getBproperty().getPropertyId()))
                value.setBproperty(propById.get(value.getBproperty().getPropertyId()));
            // For a new value, the loop below takes over the id of a stored value of the same
            // property and detail; the last match wins.
            if (isNewId(value.getPropertyValueId()))
            {
                value.setPropertyValueId(null);
                // One value per property and detail: a stored one is replaced.
                if (value.getBproperty() != null)
                    for (Long id : ProfileFacade.<Long>hql(session, "select v.propertyValueId from BpropertyValue v where v.bproperty.propertyId = :propId "
                            + "and v.objectType = 'BcodeSetDetail' and v.objectId = :detailId",
                            "propId", value.getBproperty().getPropertyId(), "detailId", detail.getCodeSetDetailId()))
                        value.setPropertyValueId(id);
            }
            // Owner fields are always set to the detail, so the caller need not fill them.
            value.setObjectType("BcodeSetDetail");
            value.setObjectId(detail.getCodeSetDetailId());
            session.saveOrUpdate(value);
        }
    }

    /**
     * Carries code renames and deletions (modCodes maps an old code to its new code, or to
     * "|D|E|L|") into what refers to the codes inside the code set's own data: the parent codes
     * of its details and the codes of the dynamic associations built on it (attribute maps, code
     * subsets and attribute sequences). The cached objects of the repositories in repoList are
     * dropped so that they reload, and each of them gets a replace-all job (type 29) that carries
     * the renames and deletions into its items.
     */
    public BcodeSet startUpdatesForModifiedCodes(final BcodeSet codeSet, final HashMap<String, String> modCodes, ArrayList<BmasterRepository> repoList,
            final Bsession bsession) throws CatalogException
    {
        // Null or empty modCodes do nothing, not even cache clearing.
        if (modCodes == null || modCodes.isEmpty())
            return codeSet;
        write("startUpdatesForModifiedCodes", codeSet.getCodeSetId(), bsession, session -> {
            Long csId = codeSet.getCodeSetId();
            // Subquery for the associations built on this code set; csId is bound in every
            // statement that uses it.
            String inAssoc = "(select da.dynAssocId from BdynAssoc da where da.bcodeSet.codeSetId = :csId)";
            for (Map.Entry<String, String> entry : modCodes.entrySet())
            {
                String oldCode = entry.getKey();
                if (DELETE_CODE_MARKER.equals(entry.getValue()))
                {
                    // For a deleted code: sequences, then code subsets, then the attribute maps
                    // themselves, children before parents. The detail rows are not touched here.
                    hqlUpdate(session, "delete from BdaamSequence s where s.codeSetDetailCode = :code and s.bdynAssocAttrMap.dynAssocAttrMapId in "
                            + "(select m.dynAssocAttrMapId from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId in " + inAssoc + ")", "code", oldCode, "csId", csId);
                    hqlUpdate(session, "delete from BdynCodeSetSubset s where s.bdynAssocAttrMap.dynAssocAttrMapId in "
                            + "(select m.dynAssocAttrMapId from BdynAssocAttrMap m where m.codeSetDetailCode = :code and m.bdynAssoc.dynAssocId in " + inAssoc + ")",
                            "code", oldCode, "csId", csId);
                    hqlUpdate(session, "delete from BdynAssocAttrMap m where m.codeSetDetailCode = :code and m.bdynAssoc.dynAssocId in " + inAssoc,
                            "code", oldCode, "csId", csId);
                }
                else
                {
                    String newCode = entry.getValue();
                    // A rename moves child details to the new parent code, then the attribute maps
                    // and sequences to the new code. For example, {RED: CRIMSON} gives every
                    // detail with parent RED the parent CRIMSON; the detail's own code is not
                    // changed here.
                    hqlUpdate(session, "update BcodeSetDetail d set d.parentCode = :newCode where d.parentCode = :code and d.bcodeSet.codeSetId = :csId",
                            "newCode", newCode, "code", oldCode, "csId", csId);
                    hqlUpdate(session, "update BdynAssocAttrMap m set m.codeSetDetailCode = :newCode where m.codeSetDetailCode = :code and m.bdynAssoc.dynAssocId in " + inAssoc,
                            "newCode", newCode, "code", oldCode, "csId", csId);
                    hqlUpdate(session, "update BdaamSequence s set s.codeSetDetailCode = :newCode where s.codeSetDetailCode = :code and s.bdynAssocAttrMap.dynAssocAttrMapId in "
                            + "(select m.dynAssocAttrMapId from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId in " + inAssoc + ")",
                            "newCode", newCode, "code", oldCode, "csId", csId);
                }
            }
            return null;
        });
        clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
        if (repoList != null)
        {
            // Job data is flat: entry i becomes M_OLD_i and M_NEW_i, with the count under
            // CODE_SET_MODIFIED_CODES_SIZE. For example, two entries give size 2 and keys M_OLD_0,
            // M_NEW_0, M_OLD_1, M_NEW_1, numbered in the map's iteration order.
            HashMap<String, String> jobData = new HashMap<String, String>();
            jobData.put("CODE_SET_ID", codeSet.getCodeSetId().toString());
            jobData.put("CODE_SET_NAME", codeSet.getName());
            jobData.put("CODE_SET_MODIFIED_CODES_SIZE", String.valueOf(modCodes.size()));
            int pos = 0;
            for (Map.Entry<String, String> entry : modCodes.entrySet())
            {
                jobData.put("M_OLD_" + pos, entry.getKey());
                // pos++ comes after the NEW key is built, so the old and new code of one entry
                // share an index.
                jobData.put("M_NEW_" + pos++, entry.getValue());
            }
            for (BmasterRepository repo : repoList)
            {
                // Each repository's cache is dropped before its job is stored; a failure stops the
                // loop, and the later repositories get no job.
                DataCacheManager.removeMasterRepositoryObject(repo.getMasterRepositoryId(), bsession);
                try
                {
                    JobsFacade.getInstance().storeSearchReplaceJobForExtendedRepoAttrName(repo, jobData, bsession);
                }
                catch (Exception e)
                {
                    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.startUpdatesForModifiedCodes", new Object[] { codeSet.getCodeSetId() }, e, bsession);
                }
            }
        }
        return codeSet;
    }

    /** Deletes a code set that nothing uses, with its details, levels, properties and auto-creates. */
    public void deleteCodeSet(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        // The dependency check runs in its own session first; a code set in use raises inUse
        // listing the dependents.
        List<String> dependencyList = getCodeSetDependencyList(codeSetId, bsession);
        if (!dependencyList.isEmpty())
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.deleteCodeSet.inUse",
                    new Object[] { codeSetId, dependencyList.toString() }, bsession);
        write("deleteCodeSet", codeSetId, bsession, session -> {
            deleteCodeSetRows(session, codeSetId);
            return null;
        });
        clearCodeSetCaches(codeSetId, bsession);
    }

    private static void deleteCodeSetRows(Session session, Long codeSetId)
    {
        // Children first: detail values and details, then property values, properties, levels and
        // auto-creates, and the code set row last.
        deleteAllDetailRows(session, codeSetId);
        hqlUpdate(session, "delete from BpropertyValue v where v.bproperty.propertyId in "
                + "(select p.propertyId from Bproperty p where p.objectType = 'BcodeSet' and p.objectId = :id)", "id", codeSetId);
        hqlUpdate(session, "delete from Bproperty p where p.objectType = 'BcodeSet' and p.objectId = :id", "id", codeSetId);
        hqlUpdate(session, "delete from BcodeSetLevel l where l.bcodeSet.codeSetId = :id", "id", codeSetId);
        hqlUpdate(session, "delete from BcodeSetAutoCreate ac where ac.bcodeSet.codeSetId = :id", "id", codeSetId);
        hqlUpdate(session, "delete from BcodeSet cs where cs.codeSetId = :id", "id", codeSetId);
    }

    /**
     * Deletes the code sets of a code set type created by a failed dynamic association import,
     * then the type. A code set that a format attribute uses is kept, and so is the type then;
     * the kept code sets are returned.
     */
    public List<BcodeSet> rollbackCodeSetsForDynAssoc(final BcodeSetType type, final Bsession bsession) throws CatalogException
    {
        List<BcodeSet> inUse = write("rollbackCodeSetsForDynAssoc", type.getName(), bsession, session -> {
            List<BcodeSet> kept = new ArrayList<BcodeSet>();
            for (BcodeSet cs : ProfileFacade.<BcodeSet>hql(session, "from BcodeSet cs where cs.bcodeSetType.codeSetTypeId = :id", "id", type.getCodeSetTypeId()))
            {
                // Only use by a format attribute keeps a code set here; other uses, such as
                // profiles or link relationships, are not checked.
                if (!hql(session, "select fa.formatAttrId from BformatAttr fa where fa.bcodeSet.codeSetId = :id", "id", cs.getCodeSetId()).isEmpty())
                    kept.add(cs);
                else
                    deleteCodeSetRows(session, cs.getCodeSetId());
            }
            // The type is removed only when every one of its code sets was deleted.
            if (kept.isEmpty())
                hqlUpdate(session, "delete from BcodeSetType t where t.codeSetTypeId = :id", "id", type.getCodeSetTypeId());
            return kept;
        });
        return inUse;
    }

    // ------------------------------------------------------------------------------------------
    // Code set caches
    // ------------------------------------------------------------------------------------------

    /** Drops the cached detail map of the code set (DataCache.clearCodeSetCache calls this). */
    public void removeFromCodeSetCache(Long codeSetId)
    {
        DataCache.removeCodeSetDetailHash(codeSetId);
    }

    /** Puts a changed detail into the cached detail map of its code set, removing oldCodeToRemove. */
    public void updateCodeSetCache(BcodeSetDetail codeSetDetail, String oldCodeToRemove)
    {
        DataCache.updateCodeSetDetailHash(codeSetDetail, oldCodeToRemove);
    }

    /** Drops every cache entry of the code set, here and on the other servers. */
    private void clearCodeSetCaches(Long codeSetId, Bsession bsession)
    {
        // A code set that never got an id passes null, and nothing is cleared.
        if (codeSetId == null)
            return;
        try
        {
            DataCacheManager.clearCodeSetCache(codeSetId, bsession);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "clearCodeSetCache: " + e.getMessage());
            // If clearing on every server fails, at least this server's detail map is dropped.
            removeFromCodeSetCache(codeSetId);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Code set details
    // ------------------------------------------------------------------------------------------

    public BcodeSetDetail getCodeSetDetail(Long codeSetDetailId, Bsession bsession) throws CatalogException
    {
        return getCodeSetDetail(codeSetDetailId, false, bsession);
    }

    /**
     * A detail by id, with its code set. With includeProperties its bproperties holds the code
     * set's properties, each carrying only this detail's value.
     */
    public BcodeSetDetail getCodeSetDetail(final Long codeSetDetailId, final boolean includeProperties, final Bsession bsession) throws CatalogException
    {
        if (codeSetDetailId == null)
            return null;
        return read("getCodeSetDetail", codeSetDetailId, bsession, session -> {
            BcodeSetDetail csd = (BcodeSetDetail) session.get(BcodeSetDetail.class, codeSetDetailId);
            if (csd == null)
                return null;
            initialize(csd.getBcodeSet());
            if (includeProperties)
            {
                Set<Bproperty> props = new HashSet<Bproperty>();
                // Lists the code set's properties, passing false to getPropertyListForObject; each
                // is then given this detail's values.
                for (Bproperty prop : DataAccessHelper.getPropertyListForObject("BcodeSet", csd.getBcodeSet().getCodeSetId(), false, bsession, session))
                {
                    // Each property is evicted before its value collection is replaced, so the
                    // replaced collection is not treated as a change to the stored property.
                    session.evict(prop);
                    List<BpropertyValue> values = hql(session, "from BpropertyValue v where v.bproperty.propertyId = :propId "
                            + "and v.objectType = 'BcodeSetDetail' and v.objectId = :id", "propId", prop.getPropertyId(), "id", codeSetDetailId);
                    prop.setBpropertyValues(new HashSet<BpropertyValue>(values));
                    props.add(prop);
                }
                csd.setBproperties(props);
            }
            return csd;
        });
    }

    /** The detail of the code set with the given code, from the code set's detail map. */
    public BcodeSetDetail getCodeSetDetail(Long codeSetId, String code, Bsession bsession) throws CatalogException
    {
        if (codeSetId == null || code == null)
            return null;
        // Uses the detail map, cached or freshly loaded; an exact, case-sensitive code match.
        OrderedHashMap<String, BcodeSetDetail> map = getCodeSetDetailMap(codeSetId, false, bsession);
        return map == null ? null : map.get(code);
    }

    /** The details of the code set whose code equals the given one, ignoring case. */
    public ArrayList<BcodeSetDetail> getCodeSetDetailByCode(final Long codeSetId, final String code, final Bsession bsession) throws CatalogException
    {
        // Case-insensitive through lower() on both sides: code Abc finds abc and ABC. A null code
        // binds null, which the equality never matches.
        return read("getCodeSetDetailByCode", code, bsession, session -> new ArrayList<BcodeSetDetail>(ProfileFacade.<BcodeSetDetail>hql(session,
            "from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and lower(d.code) = :code order by d.sequenceNum",
            "csId", codeSetId, "code", code == null ? null : code.toLowerCase())));
    }

    /** Number of details of the code set whose parent code is the given code. */
    public int getCodeSetDetailChildCount(final Long codeSetId, final String code, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetDetailChildCount", code, bsession, session -> {
            List<Long> list = hql(session, "select count(d) from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and d.parentCode = :code",
                    "csId", codeSetId, "code", code);
            // count returns a Long; an empty result is turned into 0.
            return list.isEmpty() ? 0 : list.get(0).intValue();
        });
    }

    /** All details of the code set, by sequence number then code. */
    public List<BcodeSetDetail> getCodeSetDetailList(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetDetailList", codeSetId, bsession, session -> ProfileFacade.<BcodeSetDetail>hql(session,
            "from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId order by d.sequenceNum, d.code", "csId", codeSetId));
    }

    public List<BcodeSetDetail> getCodeSetDetailList(Long codeSetId, String parentCode, Bsession bsession) throws CatalogException
    {
        return getCodeSetDetailList(codeSetId, parentCode, null, null, bsession);
    }

    /** The children of parentCode in the code set (the top level for a null or empty parent code), in the given Hibernate session. */
    public List<BcodeSetDetail> getCodeSetDetailList(final Long codeSetId, final String parentCode, final Bsession bsession, Session inSession) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        try
        {
            // Joins the caller's session when one is given; close then leaves it open.
            chSession = new CustomHibernateSession(factory, inSession);
            return childDetails(chSession.getSession(), codeSetId, parentCode, null, null);
        }
        catch (Exception e)
        {
            // Unlike read, there is no entry log line and no pass-through for CatalogException;
            // every failure is wrapped.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getCodeSetDetailList", new Object[] { codeSetId }, e, bsession);
        }
        finally
        {
            close(chSession);
        }
    }

    /**
     * The children of parentCode in the code set (the top level for a null or empty parent
     * code), by sequence number then code. firstRow and maxRows page the list when given.
     */
    public List<BcodeSetDetail> getCodeSetDetailList(final Long codeSetId, final String parentCode, final Integer firstRow, final Integer maxRows,
            final Bsession bsession) throws CatalogException
    {
        return read("getCodeSetDetailList", codeSetId, bsession, session -> childDetails(session, codeSetId, parentCode, firstRow, maxRows));
    }

    @SuppressWarnings("unchecked")
    private static List<BcodeSetDetail> childDetails(Session session, Long codeSetId, String parentCode, Integer firstRow, Integer maxRows)
    {
        Query q;
        // The top level is a null or empty parent code; both are matched, so parentCode "" and
        // null give the same rows.
        if (parentCode == null || parentCode.length() == 0)
            q = session.createQuery("from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and (d.parentCode is null or d.parentCode = '') "
                    + "order by d.sequenceNum, d.code");
        else
        {
            q = session.createQuery("from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and d.parentCode = :parent order by d.sequenceNum, d.code");
            q.setParameter("parent", parentCode);
        }
        q.setParameter("csId", codeSetId);
        // Paging applies after the order by, so pages stay consistent while sequence numbers and
        // codes do not change.
        if (firstRow != null)
            q.setFirstResult(firstRow.intValue());
        if (maxRows != null)
            q.setMaxResults(maxRows.intValue());
        return q.list();
    }

    /**
     * The code set's details keyed by code, in sequence then code order. The data cache holds the
     * map; refresh drops the cached one first. When the cache is off the map is read directly.
     */
    public OrderedHashMap<String, BcodeSetDetail> getCodeSetDetailMap(Long codeSetId, boolean refresh, Bsession bsession) throws CatalogException
    {
        // A null id gives an empty map, not null.
        if (codeSetId == null)
            return new OrderedHashMap<String, BcodeSetDetail>();
        if (refresh)
            removeFromCodeSetCache(codeSetId);
        OrderedHashMap<String, BcodeSetDetail> map = DataCacheManager.getCodeSetDetailHash(codeSetId, bsession);
        // On a miss the map is loaded from the database, but this method does not store it back.
        if (map == null)
            map = loadCodeSetDetailMap(codeSetId, bsession);
        return map;
    }

    /** Reads the code set's detail map from the database (the data cache's loader). */
    public OrderedHashMap<String, BcodeSetDetail> loadCodeSetDetailMap(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        final OrderedHashMap<String, BcodeSetDetail> map = new OrderedHashMap<String, BcodeSetDetail>();
        // Built from the sequence-then-code list, so insertion order follows it; a code appearing
        // twice keeps the later detail.
        for (BcodeSetDetail csd : getCodeSetDetailList(codeSetId, bsession))
            map.put(csd.getCode(), csd);
        return map;
    }

    /** The ancestors of the code in the code set, top level first, without the code itself. */
    public List<BcodeSetDetail> getCodeSetDetailParentList(Long codeSetId, String code, Bsession bsession) throws CatalogException
    {
        return getParentHierarchyList(getCodeSetDetailMap(codeSetId, false, bsession), code);
    }

    /** As getCodeSetDetailParentList, read in the given Hibernate session (or a new one when null). */
    public ArrayList<BcodeSetDetail> getCodeSetDetailParentListForValidation(final Long codeSetId, final String code, final Bsession bsession,
            Session inSession) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory, inSession);
            // Cache first; on a miss the details are read in the given session without ordering,
            // since only lookups by code follow.
            OrderedHashMap<String, BcodeSetDetail> map = DataCacheManager.getCodeSetDetailHash(codeSetId, bsession);
            if (map == null)
            {
                map = new OrderedHashMap<String, BcodeSetDetail>();
                for (BcodeSetDetail csd : ProfileFacade.<BcodeSetDetail>hql(chSession.getSession(),
                        "from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId", "csId", codeSetId))
                    map.put(csd.getCode(), csd);
            }
            return getParentHierarchyList(map, code);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getCodeSetDetailParentList", new Object[] { code }, e, bsession);
        }
        finally
        {
            close(chSession);
        }
    }

    /** As getCodeSetDetailParentList, reading the details over the given JDBC connection. */
    public ArrayList<BcodeSetDetail> getCodeSetParentList(Long codeSetId, String code, Connection conn, Bsession bsession) throws CatalogException
    {
        HashMap<String, BcodeSetDetail> map = new HashMap<String, BcodeSetDetail>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            // Plain JDBC on the caller's connection, which stays open; only the statement and
            // result set are closed here.
            st = conn.prepareStatement("select code_set_detail_id, code, description, parent_code, sequence_num from b_code_set_detail where code_set_id = ?");
            st.setLong(1, codeSetId.longValue());
            rs = st.executeQuery();
            // One stub code set holding only the id is shared by every detail read.
            BcodeSet cs = new BcodeSet();
            cs.setCodeSetId(codeSetId);
            while (rs.next())
            {
                BcodeSetDetail csd = new BcodeSetDetail();
                csd.setCodeSetDetailId(rs.getLong(1));
                csd.setCode(rs.getString(2));
                csd.setDescription(rs.getString(3));
                csd.setParentCode(rs.getString(4));
                // wasNull must follow getLong directly: a null column reads as 0, and the check
                // turns that into a null sequence.
                long seq = rs.getLong(5);
                csd.setSequenceNum(rs.wasNull() ? null : new Long(seq));
                csd.setBcodeSet(cs);
                map.put(csd.getCode(), csd);
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getCodeSetParentList", new Object[] { code }, e, bsession);
        }
        finally
        {
            try { if (rs != null) rs.close(); } catch (Exception e) { }
            try { if (st != null) st.close(); } catch (Exception e) { }
        }
        return getParentHierarchyList(map, code);
    }

    /**
     * Walks up from the code through the parent codes in the map and returns the ancestors, top
     * level first, without the code itself. The walk stops at a missing parent or a node that is
     * its own parent.
     */
    public ArrayList<BcodeSetDetail> getParentHierarchyList(HashMap<String, BcodeSetDetail> codeSetDetailMap, String code)
    {
        ArrayList<BcodeSetDetail> retList = new ArrayList<BcodeSetDetail>();
        if (codeSetDetailMap == null || code == null)
            return retList;
        BcodeSetDetail csd = codeSetDetailMap.get(code);
        // seen holds every code visited, so any loop ends. For example, with A's parent B and B's
        // parent A, a walk from A adds B, then finds A already seen and returns [B].
        Set<String> seen = new HashSet<String>();
        seen.add(code);
        while (csd != null && csd.getParentCode() != null && csd.getParentCode().length() > 0 && seen.add(csd.getParentCode()))
        {
            csd = codeSetDetailMap.get(csd.getParentCode());
            // Inserted at the front so the top level comes first: from C with parent B and
            // grandparent A the list grows [B], then [A, B].
            if (csd != null)
                retList.add(0, csd);
        }
        return retList;
    }

    /** For each code set id given, its number of details. */
    public Map<Long, Long> getCodeSetDetailsCount(final Bsession bsession, final List<Long> codeSetIds) throws CatalogException
    {
        // A LinkedHashMap keeps the order of codeSetIds.
        final Map<Long, Long> map = new LinkedHashMap<Long, Long>();
        if (codeSetIds == null || codeSetIds.isEmpty())
            return map;
        // Every requested id starts at 0, so code sets without details still appear; the query
        // then overwrites the counts it finds.
        for (Long id : codeSetIds)
            map.put(id, new Long(0));
        return read("getCodeSetDetailsCount", codeSetIds.size(), bsession, session -> {
            for (Object[] row : ProfileFacade.<Object[]>hql(session, "select d.bcodeSet.codeSetId, count(d) from BcodeSetDetail d "
                    + "where d.bcodeSet.codeSetId in (:ids) group by d.bcodeSet.codeSetId", "ids", codeSetIds))
                map.put((Long) row[0], (Long) row[1]);
            return map;
        });
    }

    /** The detail with its property values by property name. */
    public CustomCodeSetDetailObject getCustomCodeSetDetailFromDB(final Long codeSetDetailId, final Bsession bsession) throws CatalogException
    {
        return read("getCustomCodeSetDetailFromDB", codeSetDetailId, bsession, session -> {
            BcodeSetDetail csd = (BcodeSetDetail) session.get(BcodeSetDetail.class, codeSetDetailId);
            if (csd == null)
                return null;
            initialize(csd.getBcodeSet());
            HashMap<String, String> props = new HashMap<String, String>();
            // Values of every property attached to the detail, keyed by property name; two values
            // of one property keep the last one read.
            for (Object[] row : ProfileFacade.<Object[]>hql(session, "select v.bproperty.propertyName, v.propertyValue from BpropertyValue v "
                    + "where v.objectType = 'BcodeSetDetail' and v.objectId = :id", "id", codeSetDetailId))
                props.put((String) row[0], (String) row[1]);
            return new CustomCodeSetDetailObject(csd, props);
        });
    }

    /** Every detail of the code set with its property values by property name, keyed by code. */
    public HashMap<String, CustomCodeSetDetailObject> getCustomCodeSetDetailMapFromDB(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        return read("getCustomCodeSetDetailMapFromDB", codeSetId, bsession, session -> {
            HashMap<String, CustomCodeSetDetailObject> map = new HashMap<String, CustomCodeSetDetailObject>();
            // byId lets the second query attach values by detail id, without a query per detail.
            HashMap<Long, CustomCodeSetDetailObject> byId = new HashMap<Long, CustomCodeSetDetailObject>();
            for (BcodeSetDetail csd : ProfileFacade.<BcodeSetDetail>hql(session,
                    "from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId order by d.sequenceNum, d.code", "csId", codeSetId))
            {
                CustomCodeSetDetailObject obj = new CustomCodeSetDetailObject(csd, new HashMap<String, String>());
                map.put(csd.getCode(), obj);
                byId.put(csd.getCodeSetDetailId(), obj);
            }
            // Only values of properties owned by this code set are read; a value whose detail is
            // not in byId is skipped.
            for (Object[] row : ProfileFacade.<Object[]>hql(session, "select v.objectId, v.bproperty.propertyName, v.propertyValue from BpropertyValue v "
                    + "where v.objectType = 'BcodeSetDetail' and v.bproperty.objectType = 'BcodeSet' and v.bproperty.objectId = :csId", "csId", codeSetId))
            {
                CustomCodeSetDetailObject obj = byId.get(row[0]);
                if (obj != null)
                    obj.getPropertyMap().put((String) row[1], (String) row[2]);
            }
            return map;
        });
    }

    /** Saves the detail object as it is and updates the cached detail map. */
    public void storeSimpleCodeSetDetail(final BcodeSetDetail detail, final Bsession bsession) throws CatalogException
    {
        write("storeSimpleCodeSetDetail", detail.getCode(), bsession, session -> {
            session.saveOrUpdate(detail);
            return null;
        });
        // Updates the cached map with no old code to remove.
        updateCodeSetCache(detail, null);
    }

    /** Stores the details that are the keys of detailMap into the code set. */
    public void storeCodeSetDetail(final BcodeSet codeSet, final HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap, final Bsession bsession)
            throws CatalogException
    {
        write("storeCodeSetDetail", codeSet.getCodeSetId(), bsession, session -> {
            // Each detail is checked and stored by storeDetailRow; one duplicate code rolls back
            // all of them.
            for (BcodeSetDetail detail : detailMap.keySet())
                storeDetailRow(session, codeSet, detail, bsession);
            return null;
        });
        clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
    }

    /**
     * Stores one detail with its property values. A code must be unique within the code set. The
     * cached objects of the repositories in repoIdList are dropped; with clearCache the caches of
     * the code set are cleared, otherwise the changed detail is put into the cached map.
     */
    public void storeCodeSetDetail(final BcodeSetDetail detail, final ArrayList<BpropertyValue> propValueList, ArrayList<Long> repoIdList,
            final Bsession bsession, boolean clearCache) throws CatalogException
    {
        // The code the detail had is its key in the cached map (the cached object itself may be
        // the one that was changed).
        String oldCode = null;
        // Only needed when the cached map will be updated in place; new details and the clearCache
        // path skip the scan.
        if (!clearCache && !isNewId(detail.getCodeSetDetailId()))
        {
            OrderedHashMap<String, BcodeSetDetail> cached = DataCacheManager.getCodeSetDetailHash(detail.getBcodeSet().getCodeSetId(), bsession);
            // Looks for a cached key that still holds this detail's id under another code. For
            // example, key OLD holding detail 9, now coded NEW, sets oldCode to OLD, which
            // updateCodeSetCache then removes.
            if (cached != null)
                for (Map.Entry<String, BcodeSetDetail> entry : cached.entrySet())
                    if (detail.getCodeSetDetailId().equals(entry.getValue().getCodeSetDetailId()) && !entry.getKey().equals(detail.getCode()))
                        oldCode = entry.getKey();
        }
        write("storeCodeSetDetail", detail.getCode(), bsession, session -> {
            storeDetailRow(session, detail.getBcodeSet(), detail, bsession);
            // An empty propById: values are not re-pointed, so they must refer to stored property
            // ids.
            if (propValueList != null)
                storeDetailPropertyValues(session, detail, propValueList, new HashMap<Long, Bproperty>());
            return null;
        });
        if (repoIdList != null)
            for (Long repoId : repoIdList)
                DataCacheManager.removeMasterRepositoryObject(repoId, bsession);
        if (clearCache)
            clearCodeSetCaches(detail.getBcodeSet().getCodeSetId(), bsession);
        else
            updateCodeSetCache(detail, oldCode);
    }

    private void storeDetailRow(Session session, BcodeSet codeSet, BcodeSetDetail detail, Bsession bsession) throws Exception
    {
        boolean isNew = isNewId(detail.getCodeSetDetailId());
        if (isNew)
            detail.setCodeSetDetailId(null);
        // Codes are unique within the code set; the message names the code and the code set.
        for (Long id : ProfileFacade.<Long>hql(session, "select d.codeSetDetailId from BcodeSetDetail d where d.bcodeSet.codeSetId = :csId and d.code = :code",
                "csId", codeSet.getCodeSetId(), "code", detail.getCode()))
            if (isNew || !id.equals(detail.getCodeSetDetailId()))
                throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeCodeSetDetail.duplicate",
                        new Object[] { detail.getCode(), codeSet.getName() }, bsession);
        detail.setBcodeSet(codeSet);
        detail.setLastUpdateBy(userId(bsession));
        detail.setLastUpdateDatetime(now());
        if (detail.getIsActiveInd() == null)
            detail.setIsActiveInd(new Long(1));
        DataAccessHelper.saveOrUpdateUUID(detail, bsession, session);
        session.flush();
    }

    /**
     * Deletes a detail with its children (details whose parent code is its code, recursively) and
     * their property values. The cached objects of the repositories in repoIdList are dropped; with
     * clearCache the caches of the code set are cleared.
     */
    public void deleteCodeSetDetail(final BcodeSetDetail detail, ArrayList<Long> repoIdList, final Bsession bsession, boolean clearCache) throws CatalogException
    {
        // Taken before the write, as the cache calls after it need the code set id.
        final Long codeSetId = detail.getBcodeSet().getCodeSetId();
        write("deleteCodeSetDetail", detail.getCodeSetDetailId(), bsession, session -> {
            deleteDetailTree(session, codeSetId, detail.getCodeSetDetailId(), detail.getCode());
            return null;
        });
        if (repoIdList != null)
            for (Long repoId : repoIdList)
                DataCacheManager.removeMasterRepositoryObject(repoId, bsession);
        // Without clearCache the local detail map is still dropped, since the tree delete may
        // remove many codes.
        if (clearCache)
            clearCodeSetCaches(codeSetId, bsession);
        else
            removeFromCodeSetCache(codeSetId);
    }

    private static void deleteDetailTree(Session session, Long codeSetId, Long detailId, String code)
    {
        // Depth-first: children are deleted before their parent. The code <> code condition skips
        // a detail that is its own parent, which would otherwise recurse forever. For example, A
        // with child B with child C deletes C, then B, then A.
        for (Object[] child : ProfileFacade.<Object[]>hql(session, "select d.codeSetDetailId, d.code from BcodeSetDetail d "
                + "where d.bcodeSet.codeSetId = :csId and d.parentCode = :code and d.code <> :code", "csId", codeSetId, "code", code))
            deleteDetailTree(session, codeSetId, (Long) child[0], (String) child[1]);
        deleteCodeSetDetailRows(session, detailId);
    }

    private static void deleteCodeSetDetailRows(Session session, Long detailId)
    {
        // The values first, then the detail row.
        hqlUpdate(session, "delete from BpropertyValue v where v.objectType = 'BcodeSetDetail' and v.objectId = :id", "id", detailId);
        hqlUpdate(session, "delete from BcodeSetDetail d where d.codeSetDetailId = :id", "id", detailId);
    }

    private static void deleteAllDetailRows(Session session, Long codeSetId)
    {
        // Values go first through a subquery on the set's details; once the details are deleted
        // that subquery would find nothing.
        hqlUpdate(session, "delete from BpropertyValue v where v.objectType = 'BcodeSetDetail' and v.objectId in "
                + "(select d.codeSetDetailId from BcodeSetDetail d where d.bcodeSet.codeSetId = :id)", "id", codeSetId);
        hqlUpdate(session, "delete from BcodeSetDetail d where d.bcodeSet.codeSetId = :id", "id", codeSetId);
    }

    /** Deletes every detail of the code set, with the property values. */
    public void deleteCodeSetDetails(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        write("deleteCodeSetDetails", codeSetId, bsession, session -> {
            deleteAllDetailRows(session, codeSetId);
            return null;
        });
        clearCodeSetCaches(codeSetId, bsession);
    }

    /** Deletes the given details of the code set that are stored, with their property values. */
    public void deleteCodeSetDetails(final BcodeSet codeSet, final ArrayList<BcodeSetDetail> detailList, final Bsession bsession) throws CatalogException
    {
        write("deleteCodeSetDetails", codeSet.getCodeSetId(), bsession, session -> {
            // Unsaved details (null or placeholder id) are skipped; children of a deleted detail
            // are not removed here, unlike deleteCodeSetDetail.
            for (BcodeSetDetail detail : detailList)
                if (!isNewId(detail.getCodeSetDetailId()))
                    deleteCodeSetDetailRows(session, detail.getCodeSetDetailId());
            return null;
        });
        clearCodeSetCaches(codeSet.getCodeSetId(), bsession);
    }

    // ------------------------------------------------------------------------------------------
    // Dynamic associations
    // ------------------------------------------------------------------------------------------

    /** The dynamic association with its code set, profile and attribute maps (each with attribute, format attribute and code subsets). */
    public BdynAssoc getDynAssoc(final Long dynAssocId, final Bsession bsession) throws CatalogException
    {
        // Full load: attribute maps with their format attributes, attributes and code subsets.
        return read("getDynAssoc", dynAssocId, bsession, session -> initDynAssoc(
            (BdynAssoc) findOne(bsession, session, new BdynAssoc(), "dynAssocId", dynAssocId), true, true));
    }

    public BdynAssoc getDynAssoc(final String name, final Bsession bsession) throws CatalogException
    {
        return read("getDynAssoc", name, bsession, session -> initDynAssoc(
            (BdynAssoc) findOne(bsession, session, new BdynAssoc(), "name", name), true, true));
    }

    /** The dynamic association with its code set and profile, without attribute maps. */
    public BdynAssoc getDynAssocLite(final Long dynAssocId, final Bsession bsession) throws CatalogException
    {
        return read("getDynAssocLite", dynAssocId, bsession, session -> initDynAssoc(
            (BdynAssoc) findOne(bsession, session, new BdynAssoc(), "dynAssocId", dynAssocId), false, false));
    }

    public BdynAssoc getDynAssocLite(final String name, final Bsession bsession) throws CatalogException
    {
        return read("getDynAssocLite", name, bsession, session -> initDynAssoc(
            (BdynAssoc) findOne(bsession, session, new BdynAssoc(), "name", name), false, false));
    }

    /** The dynamic association with its code set, profile and attribute maps (with format attributes), without code subsets. */
    public BdynAssoc getDynAssocLimited(final Long dynAssocId, final Bsession bsession) throws CatalogException
    {
        // session.get by key rather than find, so DataAccessHelper's handling is not applied; maps
        // load with their format attributes but without subsets.
        return read("getDynAssocLimited", dynAssocId, bsession, session -> initDynAssoc(
            (BdynAssoc) session.get(BdynAssoc.class, dynAssocId), true, false));
    }

    /** The dynamic association object with its code set only. */
    public BdynAssoc getDynAssocOnly(final Long dynAssocId, final Bsession bsession) throws CatalogException
    {
        return read("getDynAssocOnly", dynAssocId, bsession, session -> {
            BdynAssoc da = (BdynAssoc) session.get(BdynAssoc.class, dynAssocId);
            // Only the code set is loaded; the profile and maps stay unloaded.
            if (da != null)
                initialize(da.getBcodeSet());
            return da;
        });
    }

    private static BdynAssoc initDynAssoc(BdynAssoc da, boolean withMaps, boolean withSubsets)
    {
        // Accepts null, so callers can pass a lookup result straight in.
        if (da == null)
            return null;
        initialize(da.getBcodeSet());
        initialize(da.getBprofile());
        if (withMaps)
        {
            initialize(da.getBdynAssocAttrMaps());
            if (da.getBdynAssocAttrMaps() != null)
            {
                for (BdynAssocAttrMap map : da.getBdynAssocAttrMaps())
                {
                    initFormatAttr(map.getBformatAttr());
                    initialize(map.getBattr());
                    // Subsets load only for the full variants.
                    if (withSubsets)
                        initialize(map.getBdynCodeSetSubsets());
                }
            }
        }
        return da;
    }

    public List<BdynAssoc> getDynAssocForProfileList(final Long profileId, final Bsession bsession) throws CatalogException
    {
        return read("getDynAssocForProfileList", profileId, bsession, session -> {
            // Sorted by name, each with its code set and profile but no maps.
            List<BdynAssoc> list = find(bsession, session, new BdynAssoc(), "name", "bprofile.profileId", profileId);
            for (BdynAssoc da : list)
                initDynAssoc(da, false, false);
            return list;
        });
    }

    /** The profile's control attributes of dynamic associations (format attributes that have one). */
    private List<BformatAttr> getDynControlAttrList(final Long profileId, final Bsession bsession) throws CatalogException
    {
        // An attribute counts as a control attribute when it points at a dynamic association.
        return read("getDynControlAttrList", profileId, bsession, session -> initFormatAttrs(ProfileFacade.<BformatAttr>hql(session,
            "from BformatAttr fa where fa.bprofile.profileId = :pid and fa.bdynAssoc is not null order by fa.sequenceNum", "pid", profileId)));
    }

    private static boolean isTaxonomyDynAssoc(BformatAttr fa)
    {
        // Either of the two special function values counts; a null indicator never does.
        return fa.getSpecialFunctionInd() != null
                && (fa.getSpecialFunctionInd().longValue() == 31L || fa.getSpecialFunctionInd().longValue() == 25L);
    }

    /** The profile's control attribute of the taxonomy dynamic association (special function 31 or 25), or null. */
    public BformatAttr getDynAssocAssignedToProfile(Long profileId, Bsession bsession) throws CatalogException
    {
        // The first match in sequence order is returned; any later one is ignored.
        for (BformatAttr fa : getDynControlAttrList(profileId, bsession))
            if (isTaxonomyDynAssoc(fa))
                return fa;
        return null;
    }

    /** The profile's control attributes of the other dynamic associations. */
    public List<BformatAttr> getNonTaxonomyDynAssocListAssignedToProfile(Long profileId, Bsession bsession) throws CatalogException
    {
        List<BformatAttr> list = new ArrayList<BformatAttr>();
        for (BformatAttr fa : getDynControlAttrList(profileId, bsession))
            if (!isTaxonomyDynAssoc(fa))
                list.add(fa);
        return list;
    }

    /** The control attributes of dynamic associations whose values come from the code set. */
    public List<BformatAttr> getDynControlAttrListByCodeSetId(final Long codeSetId, final Bsession bsession) throws CatalogException
    {
        // Across all profiles; only the attribute's own code set is matched.
        return read("getDynControlAttrListByCodeSetId", codeSetId, bsession, session -> initFormatAttrs(ProfileFacade.<BformatAttr>hql(session,
            "from BformatAttr fa where fa.bdynAssoc is not null and fa.bcodeSet.codeSetId = :csId", "csId", codeSetId)));
    }

    /** The attribute maps of the dynamic association for one control code, with their format attributes. */
    public List<BdynAssocAttrMap> getDynAssocAttrMapLiteObjList(final Long dynAssocId, final String code, final Bsession bsession) throws CatalogException
    {
        return read("getDynAssocAttrMapLiteObjList", dynAssocId, bsession, session -> {
            // Format attributes are loaded so the maps can be read after the session closes.
            List<BdynAssocAttrMap> list = hql(session, "from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId = :id and m.codeSetDetailCode = :code",
                    "id", dynAssocId, "code", code);
            for (BdynAssocAttrMap map : list)
                initFormatAttr(map.getBformatAttr());
            return list;
        });
    }

    public HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynCodeSetSubset(Long dynAssocId, String code, Bsession bsession) throws CatalogException
    {
        return getDynCodeSetSubset(dynAssocId, code, bsession, null);
    }

    /**
     * For one control code, each attribute map of the dynamic association with the code subset
     * it allows (an empty list when it allows every code), read in the given Hibernate session
     * (or a new one when null).
     */
    public HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynCodeSetSubset(Long dynAssocId, String code, Bsession bsession, Session inSession)
            throws CatalogException
    {
        return loadDynCodeSetSubset(dynAssocId, code, null, bsession, inSession);
    }

    /** As getDynCodeSetSubset, for the attribute maps of one format attribute, through the data cache. */
    public HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynCodeSetSubsetForFmtAttr(Long dynAssocId, String code, Bsession bsession,
            BformatAttr formatAttr) throws CatalogException
    {
        // The cache is keyed by association, format attribute and code; on a miss the filtered map
        // is loaded and cached, empty maps included.
        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> map = DataCacheManager.getDynAttrCodeSetSubset(dynAssocId, formatAttr, code, bsession);
        if (map != null)
            return map;
        map = loadDynCodeSetSubset(dynAssocId, code, formatAttr.getFormatAttrId(), bsession, null);
        DataCacheManager.putDynAttrCodeSetSubsetMap(dynAssocId, formatAttr, code, map);
        return map;
    }

    private HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> loadDynCodeSetSubset(Long dynAssocId, String code, Long formatAttrId, Bsession bsession,
            Session inSession) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory, inSession);
            Session session = chSession.getSession();
            HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> map = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();
            // formatAttrId narrows to the maps of one attribute; null means every map of the code.
            List<BdynAssocAttrMap> maps = (formatAttrId == null)
                    ? ProfileFacade.<BdynAssocAttrMap>hql(session, "from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId = :id and m.codeSetDetailCode = :code",
                        "id", dynAssocId, "code", code)
                    : ProfileFacade.<BdynAssocAttrMap>hql(session, "from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId = :id and m.codeSetDetailCode = :code "
                        + "and m.bformatAttr.formatAttrId = :faId", "id", dynAssocId, "code", code, "faId", formatAttrId);
            for (BdynAssocAttrMap attrMap : maps)
            {
                initFormatAttr(attrMap.getBformatAttr());
                initialize(attrMap.getBdynCodeSetSubsets());
                // The subset set is copied into a list, and a null set becomes an empty list.
                map.put(attrMap, attrMap.getBdynCodeSetSubsets() == null ? new ArrayList<BdynCodeSetSubset>()
                        : new ArrayList<BdynCodeSetSubset>(attrMap.getBdynCodeSetSubsets()));
            }
            return map;
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getDynCodeSetSubset", new Object[] { dynAssocId }, e, bsession);
        }
        finally
        {
            close(chSession);
        }
    }

    /**
     * For every control code of the dynamic association, its dependent format attributes keyed by
     * "F_" + format attribute id, in the stored attribute sequence of that code (then by the
     * attribute's own sequence). With inheritance a code also gets the attributes of its ancestor
     * codes, ancestors first.
     */
    public HashMap<String, LinkedHashMap<String, BformatAttr>> getOrderedDynAssocAttrInfoListMap(BdynAssoc dynAssoc, Bsession bsession) throws CatalogException
    {
        // Maps are loaded with their format attributes but without subsets, which is all the
        // ordering needs.
        final BdynAssoc da = getDynAssocLimited(dynAssoc.getDynAssocId(), bsession);
        HashMap<String, LinkedHashMap<String, BformatAttr>> retMap = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
        if (da == null || da.getBdynAssocAttrMaps() == null)
            return retMap;
        // Sequences come from the cache or, on a miss, from loadDaamSequenceMap; loaded ones are
        // not cached by this method.
        HashMap<String, HashMap<String, Long>> seqMap = DataCacheManager.getDaamSequenceMap(da.getDynAssocId(), bsession);
        if (seqMap == null)
            seqMap = loadDaamSequenceMap(da.getDynAssocId(), bsession);
        HashMap<String, List<BformatAttr>> byCode = new HashMap<String, List<BformatAttr>>();
        // Groups the maps' format attributes by control code. For example, maps (RED, 5), (RED, 8)
        // and (BLUE, 5) give RED: [5, 8] and BLUE: [5].
        for (BdynAssocAttrMap map : da.getBdynAssocAttrMaps())
        {
            List<BformatAttr> list = byCode.get(map.getCodeSetDetailCode());
            if (list == null)
            {
                list = new ArrayList<BformatAttr>();
                byCode.put(map.getCodeSetDetailCode(), list);
            }
            list.add(map.getBformatAttr());
        }
        for (Map.Entry<String, List<BformatAttr>> entry : byCode.entrySet())
            retMap.put(entry.getKey(), orderedAttrs(entry.getValue(), seqMap.get(entry.getKey())));

        // Inheritance applies only with indicator 1 and a code set whose hierarchy can be walked.
        if (da.getInheritInd() != null && da.getInheritInd().intValue() == 1 && da.getBcodeSet() != null)
        {
            OrderedHashMap<String, BcodeSetDetail> codes = getCodeSetDetailMap(da.getBcodeSet().getCodeSetId(), false, bsession);
            HashMap<String, LinkedHashMap<String, BformatAttr>> inherited = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
            // Every code of the set is visited, including codes without maps, which then get only
            // their ancestors' attributes.
            for (String code : codes.keySet())
            {
                LinkedHashMap<String, BformatAttr> all = new LinkedHashMap<String, BformatAttr>();
                // Ancestors top first, then the code itself; a key already present keeps its
                // position and takes the later object. For example, A with F_5 and child B with
                // F_8 give B: F_5, F_8.
                for (BcodeSetDetail parent : getParentHierarchyList(codes, code))
                    if (retMap.get(parent.getCode()) != null)
                        all.putAll(retMap.get(parent.getCode()));
                if (retMap.get(code) != null)
                    all.putAll(retMap.get(code));
                if (!all.isEmpty())
                    inherited.put(code, all);
            }
            // Merged after the loop, so each code's list is built only from the uninherited
            // entries of its ancestors.
            retMap.putAll(inherited);
        }
        return retMap;
    }

    private static LinkedHashMap<String, BformatAttr> orderedAttrs(List<BformatAttr> attrs, final HashMap<String, Long> seqByFname)
    {
        List<BformatAttr> sorted = new ArrayList<BformatAttr>(attrs);
        Collections.sort(sorted, (a, b) -> {
            // The stored sequence of this code first, else the attribute's own sequence, else
            // last. For example, F_5 stored 2 and F_8 with no stored sequence but own sequence 1
            // sort F_8, then F_5.
            Long sa = seqByFname == null ? null : seqByFname.get("F_" + a.getFormatAttrId().longValue());
            Long sb = seqByFname == null ? null : seqByFname.get("F_" + b.getFormatAttrId().longValue());
            if (sa == null)
                sa = a.getSequenceNum() == null ? Long.MAX_VALUE : a.getSequenceNum();
            if (sb == null)
                sb = b.getSequenceNum() == null ? Long.MAX_VALUE : b.getSequenceNum();
            return sa.compareTo(sb);
        });
        // The LinkedHashMap keeps the sorted order for callers that iterate it.
        LinkedHashMap<String, BformatAttr> map = new LinkedHashMap<String, BformatAttr>();
        for (BformatAttr fa : sorted)
            map.put("F_" + fa.getFormatAttrId().longValue(), fa);
        return map;
    }

    /** The ordered dependent format attributes of one control code (see getOrderedDynAssocAttrInfoListMap), or null. */
    public LinkedHashMap<String, BformatAttr> getOrderedDynAssocAttrMapByCode(BdynAssoc dynAssoc, String code, Bsession bsession) throws CatalogException
    {
        // Builds the map for every code and keeps one entry, so each call repeats the full load.
        return getOrderedDynAssocAttrInfoListMap(dynAssoc, bsession).get(code);
    }

    /** The dependent format attributes for the value of a control attribute, keyed by "F_" + format attribute id. */
    public HashMap<String, BformatAttr> getDynFmtAttrForCtrlAttrValue(BformatAttr ctrlAttr, CustomFormatAttrValue ctrlAttrValue, BdynAssoc dynAssoc,
            Bsession bsession) throws CatalogException
    {
        // The control value is used as the code; a missing association or value gives an empty
        // map.
        if (dynAssoc == null || ctrlAttrValue == null || ctrlAttrValue.getValue() == null)
            return new HashMap<String, BformatAttr>();
        LinkedHashMap<String, BformatAttr> map = getOrderedDynAssocAttrMapByCode(dynAssoc, ctrlAttrValue.getValue(), bsession);
        return map == null ? new HashMap<String, BformatAttr>() : map;
    }

    /** Stores a dynamic association; its name must be unique. */
    public BdynAssoc storeDynAssoc(final BdynAssoc dynAssoc, final Bsession bsession) throws CatalogException
    {
        write("storeDynAssoc", dynAssoc.getName(), bsession, session -> {
            storeDynAssocRow(session, dynAssoc, bsession);
            return null;
        });
        // Caches are cleared after the commit, using the id the save assigned.
        clearDynAssocCaches(dynAssoc.getDynAssocId(), bsession);
        return dynAssoc;
    }

    /** Stores a dynamic association and adds the attribute maps given with their code subsets. */
    public BdynAssoc storeDynAssoc(final BdynAssoc dynAssoc, final HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> addAttrMap,
            final Bsession bsession) throws CatalogException
    {
        // The boolean form returns true on success and throws on failure, so this returns the
        // association.
        return storeDynAssoc(dynAssoc, addAttrMap, null, bsession) ? dynAssoc : null;
    }

    /** Stores a dynamic association, adds the attribute maps given with their code subsets and deletes the maps of deletedAttrMapList. */
    public boolean storeDynAssoc(final BdynAssoc dynAssoc, final HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> addAttrMap,
            final ArrayList<BdynAssocAttrMap> deletedAttrMapList, final Bsession bsession) throws CatalogException
    {
        // Deletions run before additions, in one transaction.
        write("storeDynAssoc", dynAssoc.getName(), bsession, session -> {
            storeDynAssocRow(session, dynAssoc, bsession);
            if (deletedAttrMapList != null)
                for (BdynAssocAttrMap map : deletedAttrMapList)
                    deleteAttrMapRows(session, map.getDynAssocAttrMapId());
            if (addAttrMap != null)
                storeAttrMapRows(session, dynAssoc, addAttrMap);
            return null;
        });
        clearDynAssocCaches(dynAssoc.getDynAssocId(), bsession);
        return true;
    }

    /** Stores attribute maps (each holding its dynamic association) with their code subsets. */
    public void storeDynAssocAttrMap(final HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> attrMap, final Bsession bsession) throws CatalogException
    {
        Long dynAssocId = write("storeDynAssocAttrMap", attrMap.size(), bsession, session -> {
            storeAttrMapRows(session, null, attrMap);
            // Only the first map's association is used for cache clearing; an empty map clears
            // nothing.
            return attrMap.isEmpty() ? null : attrMap.keySet().iterator().next().getBdynAssoc().getDynAssocId();
        });
        clearDynAssocCaches(dynAssocId, bsession);
    }

    private void storeDynAssocRow(Session session, BdynAssoc dynAssoc, Bsession bsession) throws Exception
    {
        if (isNewId(dynAssoc.getDynAssocId()))
            dynAssoc.setDynAssocId(null);
        // The id is nulled before the check, so a new association clashes with any same-named one,
        // and an existing one only with another id.
        for (Long id : ProfileFacade.<Long>hql(session, "select da.dynAssocId from BdynAssoc da where da.name = :name", "name", dynAssoc.getName()))
            if (!id.equals(dynAssoc.getDynAssocId()))
                throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeDynAssoc.duplicate", new Object[] { dynAssoc.getName() }, bsession);
        // A new association starts with an empty map set; its maps are stored separately through
        // storeAttrMapRows.
        if (dynAssoc.getDynAssocId() == null)
            dynAssoc.setBdynAssocAttrMaps(new HashSet<BdynAssocAttrMap>());
        session.saveOrUpdate(dynAssoc);
        session.flush();
    }

    private static void storeAttrMapRows(Session session, BdynAssoc dynAssoc, Map<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> attrMap)
    {
        for (Map.Entry<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> entry : attrMap.entrySet())
        {
            BdynAssocAttrMap map = entry.getKey();
            if (isNewId(map.getDynAssocAttrMapId()))
                map.setDynAssocAttrMapId(null);
            // A null dynAssoc keeps the association already set on each map.
            if (dynAssoc != null)
                map.setBdynAssoc(dynAssoc);
            // New maps start with empty child sets; subsets are saved below and sequences by
            // storeDaamSequenceMap.
            if (map.getDynAssocAttrMapId() == null)
            {
                map.setBdynCodeSetSubsets(new HashSet<BdynCodeSetSubset>());
                map.setBdaamSequences(new HashSet<BdaamSequence>());
            }
            session.saveOrUpdate(map);
            session.flush();
            // A null subset list leaves the stored subsets alone; an empty list deletes them all.
            if (entry.getValue() == null)
                continue;
            // Replace-all of the map's subsets, after the flush gave a new map its id.
            hqlUpdate(session, "delete from BdynCodeSetSubset s where s.bdynAssocAttrMap.dynAssocAttrMapId = :id", "id", map.getDynAssocAttrMapId());
            for (BdynCodeSetSubset subset : entry.getValue())
            {
                subset.setDynCodeSetSubsetId(null);
                subset.setBdynAssocAttrMap(map);
                session.save(subset);
            }
        }
    }

    private static void deleteAttrMapRows(Session session, Long attrMapId)
    {
        // Subsets and sequences first, then the map.
        hqlUpdate(session, "delete from BdynCodeSetSubset s where s.bdynAssocAttrMap.dynAssocAttrMapId = :id", "id", attrMapId);
        hqlUpdate(session, "delete from BdaamSequence s where s.bdynAssocAttrMap.dynAssocAttrMapId = :id", "id", attrMapId);
        hqlUpdate(session, "delete from BdynAssocAttrMap m where m.dynAssocAttrMapId = :id", "id", attrMapId);
    }

    private static void deleteDynAssocRows(Session session, Long dynAssocId)
    {
        for (Long mapId : ProfileFacade.<Long>hql(session, "select m.dynAssocAttrMapId from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId = :id", "id", dynAssocId))
            deleteAttrMapRows(session, mapId);
        // Control attributes are detached before the association row is deleted.
        hqlUpdate(session, "update BformatAttr fa set fa.bdynAssoc = null where fa.bdynAssoc.dynAssocId = :id", "id", dynAssocId);
        hqlUpdate(session, "delete from BdynAssoc da where da.dynAssocId = :id", "id", dynAssocId);
    }

    /** Drops the cached dynamic association maps of the association's control attributes. */
    private void clearDynAssocCaches(Long dynAssocId, Bsession bsession)
    {
        if (dynAssocId == null)
            return;
        try
        {
            // Reads in its own session; a failure is only logged, so a write that already
            // committed is not reported as failed.
            for (BformatAttr fa : read("clearDynAssocCaches", dynAssocId, bsession, session -> ProfileFacade.<BformatAttr>hql(session,
                    "from BformatAttr fa where fa.bdynAssoc.dynAssocId = :id", "id", dynAssocId)))
                DataCacheManager.removeDynamicAssocMap(fa.getBprofile().getProfileId(), fa.getFormatAttrId(), bsession);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "clearDynAssocCaches: " + e.getMessage());
        }
    }

    /** Deletes a dynamic association with its attribute maps, code subsets and sequences, and detaches its control attributes. */
    public void deleteDynAssoc(BdynAssoc dynAssoc, Bsession bsession) throws CatalogException
    {
        deleteDynAssoc(dynAssoc.getDynAssocId(), bsession);
    }

    public boolean deleteDynAssoc(final Long dynAssocId, final Bsession bsession) throws CatalogException
    {
        // Cleared before the delete: afterwards the control attributes no longer point at the
        // association and could not be found.
        clearDynAssocCaches(dynAssocId, bsession);
        write("deleteDynAssoc", dynAssocId, bsession, session -> {
            deleteDynAssocRows(session, dynAssocId);
            return null;
        });
        // Always true; failures come as CatalogException.
        return true;
    }

    /**
     * The attribute sequences of the dynamic association: control code to ("F_" + format
     * attribute id to sequence number). The data cache's loader.
     */
    public HashMap<String, HashMap<String, Long>> loadDaamSequenceMap(final Long dynAssocId, final Bsession bsession) throws CatalogException
    {
        return read("loadDaamSequenceMap", dynAssocId, bsession, session -> {
            HashMap<String, HashMap<String, Long>> map = new HashMap<String, HashMap<String, Long>>();
            // Rows become code to (F_id to sequence). For example, (RED, 5, 2) and (RED, 8, 1)
            // give RED: {F_5: 2, F_8: 1}.
            for (Object[] row : ProfileFacade.<Object[]>hql(session, "select s.codeSetDetailCode, s.bdynAssocAttrMap.bformatAttr.formatAttrId, s.seqNum "
                    + "from BdaamSequence s where s.bdynAssocAttrMap.bdynAssoc.dynAssocId = :id", "id", dynAssocId))
            {
                HashMap<String, Long> sub = map.get((String) row[0]);
                if (sub == null)
                {
                    sub = new HashMap<String, Long>();
                    map.put((String) row[0], sub);
                }
                sub.put("F_" + ((Long) row[1]).longValue(), (Long) row[2]);
            }
            return map;
        });
    }

    /**
     * Stores attribute sequences of the dynamic association: the given lists (by control code)
     * replace the stored sequences of those codes, or all stored sequences with clearAll.
     */
    public void storeDaamSequenceMap(final BdynAssoc dynAssoc, final HashMap<String, List<BdaamSequence>> seqMap, final boolean clearAll,
            final Bsession bsession) throws CatalogException
    {
        write("storeDaamSequenceMap", dynAssoc.getDynAssocId(), bsession, session -> {
            String inAssoc = "(select m.dynAssocAttrMapId from BdynAssocAttrMap m where m.bdynAssoc.dynAssocId = :id)";
            // clearAll removes every sequence of the association, including codes missing from
            // seqMap; otherwise only the codes given are replaced.
            if (clearAll)
                hqlUpdate(session, "delete from BdaamSequence s where s.bdynAssocAttrMap.dynAssocAttrMapId in " + inAssoc, "id", dynAssoc.getDynAssocId());
            for (Map.Entry<String, List<BdaamSequence>> entry : seqMap.entrySet())
            {
                if (!clearAll)
                    hqlUpdate(session, "delete from BdaamSequence s where s.codeSetDetailCode = :code and s.bdynAssocAttrMap.dynAssocAttrMapId in " + inAssoc,
                            "code", entry.getKey(), "id", dynAssoc.getDynAssocId());
                for (BdaamSequence seq : entry.getValue())
                {
                    // Always inserted fresh, as the old rows were deleted above.
                    seq.setDaamSequenceId(null);
                    // A sequence without a code takes its map key.
                    if (seq.getCodeSetDetailCode() == null)
                        seq.setCodeSetDetailCode(entry.getKey());
                    session.save(seq);
                }
            }
            return null;
        });
    }
}
