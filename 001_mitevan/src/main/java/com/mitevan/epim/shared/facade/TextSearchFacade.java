/*
 * Loads, saves and deletes text search configurations and their attribute rows, through a shared
 * singleton or a fresh instance, each holding the Hibernate factory it obtained at construction.
 * The public data methods open a CustomHibernateSession on that factory and close it with
 * closeIfLocal in a finally block. They wrap any failure that is not already a CatalogException in
 * one keyed by AUDIT_COMPONENT and a message key. Readers fetch configs by id, name, repository or
 * profile, then load the attribute rows keyed on btextSearchConfig.textSearchConfigId and attach
 * them to the config as a HashSet. Writers check ownership or system-user status, begin a
 * transaction, and reject names already used in an overlapping profile or repository scope through
 * checkDuplicateTextSearchName. They then save the parent first so its id can go on an id-only
 * config object that each attribute references, and commit through DataAccessHelper.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * This class is the facade for Text Search classes.  It performs
 * various actions including Text Search
 *  insert, delete, update and query.
 *
 *
 */

public class TextSearchFacade
extends BaseFacade {



    /**
     * This member holds the session factory for the class.
     */
    private SessionFactory factory;

    /**
     * This field holds the component name used for catalog exceptions.
     */

    private static final String AUDIT_COMPONENT =
            "repository.facade";


    /**
     * This field holds an instance of the TextSearchFacade.
     */
    private static TextSearchFacade instance_ =
            new TextSearchFacade();


    /**
     * This constructor is private for a singleton.
     */

    private TextSearchFacade() {
        // Every instance, the singleton or one from getNewInstance, takes its factory from
        // DataAccessManager here. All sessions this instance opens are built from that one field.
        // Any exception from the call is dropped, and the field then keeps its default of null.
        try {
            factory = DataAccessManager.getFactory();
        } catch (Exception e) {
        }
    }

    /**
     * This method gets an instance to the facade.
     *
     * @return A facade instance.
     */



    public static TextSearchFacade getInstance() {
        // Returns the instance created eagerly in the static initializer of instance_. All callers
        // of getInstance therefore share one facade and one factory reference.
        return instance_;
    }

    /**
     * Unlike getInstance, this builds a new facade on each call, and its constructor asks
     * DataAccessManager for the factory again. The class has no other instance state, so the new
     * object behaves like the singleton apart from that factory reference.
     */
    public static TextSearchFacade getNewInstance() {
        return new TextSearchFacade();
    }

    /**
     * This method gets an textSearchConfig with it's attributes objects from the
     * repositories corresponding to the textSearchConfigId passed in.  The textSearchConfig
     * matching the textSearchConfigId is returned as a BtextSearchConfig object.
     *
     * @param textSearchConfigId The unique identifier used to identify the
     *     given textSearchConfig.
     * @param bsession The session data for the current request including the user.
     * @return BtextSearchConfig The textSearchConfig matching the textSearchConfigId parameter
     * passed in.
     * @exception CatalogException Thrown if there is an error
     * retrieving the textSearchConfig.
     */
    public BtextSearchConfig getTextSearchConfigById(Long textSearchConfigId,
                                                     Bsession bsession)
            throws CatalogException {
        // Delegates with getDetail true, so the attribute rows are always loaded as well.
        // deleteTextSearchConfig and deleteTextSearchConfigAttr use this form only to read
        // getCreatedBy for their permission checks.
        return getTextSearchConfigById(textSearchConfigId, true, bsession);
    }

    /**
     * This method gets an textSearchConfig with it's attributes objects from the
     * repositories corresponding to the textSearchConfigId passed in.  The textSearchConfig
     * matching the textSearchConfigId is returned as a BtextSearchConfig object.
     *
     * @param textSearchConfigId The unique identifier used to identify the
     *     given textSearchConfig.
     * @param getDetail The boolean turns on detail fetch if it is true.
     * @param bsession The session data for the current request including the user.
     * @return BtextSearchConfig The textSearchConfig matching the textSearchConfigId
     * parameter passed in.
     * @exception CatalogException Thrown if there is an error
     * retrieving the textSearchConfig.
     */
    public BtextSearchConfig getTextSearchConfigById(Long textSearchConfigId,
                                                     boolean getDetail,
                                                     Bsession bsession)
            throws CatalogException {
        // Stays null when no row matches. That null is what the method returns for an unknown id;
        // it does not throw.
        BtextSearchConfig textSearchConfig = null;

        CustomHibernateSession chSession = null;

        try {

            // The wrapper supplies one Session that both the config query and the attribute query
            // below use. The finally block hands it back through closeIfLocal whatever the
            // outcome.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger()
                    .finest("Enter - textSearchConfigId = " + textSearchConfigId);

            ArrayList<SearchCriteria> searchCriteriaList = new
                    ArrayList<SearchCriteria>();
            // Exact-match filter on the primary key. The sort list stays empty because at most one
            // config row is expected.
            SearchCriteria idSearchCriteria = new SearchCriteria("textSearchConfigId", "=",
                            textSearchConfigId);

            searchCriteriaList.add(idSearchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new
                    ArrayList<SortCriteria>();
            List<BtextSearchConfig> textSearchConfigList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BtextSearchConfig(),
                            searchCriteriaList, sortCriteriaList);

            // Three outcomes. Exactly one row is returned, with or without its attributes. More
            // than one row raises the foundMoreThanOne error. Zero rows or a null list fall
            // through and leave the result null.
            if ( (textSearchConfigList != null) && (textSearchConfigList.size() ==
                    1)) {
                textSearchConfig = textSearchConfigList.get(0);

                if (getDetail) { // load the attributes too
                    textSearchConfig = textSearchConfigList.get(0);
                    // The attribute set is reset to an empty HashSet before the child query. A
                    // config with no attribute rows therefore comes back with an empty set, not
                    // null, when getDetail is true.
                    textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    // Child rows are found through the many-to-one path
                    // btextSearchConfig.textSearchConfigId. The other loaders in this class filter
                    // on the same path.
                    idSearchCriteria =  new SearchCriteria("btextSearchConfig.textSearchConfigId", "=",
                                    textSearchConfigId);
                    searchCriteriaList.add(idSearchCriteria);
                    List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                    textSearchConfigAttrList =
                            (List<BtextSearchConfigAttr>) DataAccessHelper.executeQuery(bsession, session,
                            new BtextSearchConfigAttr(),
                            searchCriteriaList, sortCriteriaList);
                    if (textSearchConfigAttrList != null &&
                        (textSearchConfigAttrList.size() > 0)) {
                        // The list is copied into a HashSet because the config holds its
                        // attributes as a Set. Elements that are equal under their equals method
                        // collapse into one here.
                        HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet =
                                new HashSet<BtextSearchConfigAttr>();
                        textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);

                        textSearchConfig.setBtextSearchConfigAttrs(
                                textSearchConfigAttrsHashSet);
                    }
                } // end if


            }
            else if ( (textSearchConfigList != null) &&
                     (textSearchConfigList.size() > 1)) {
                Object[] vargs = new Object[] { textSearchConfigId };
                // This is thrown inside the try, so the catch below sees a CatalogException and
                // rethrows it unchanged rather than wrapping it.
                throw new CatalogException(AUDIT_COMPONENT,
                        "repository.facade.error.getTextSearchConfigById.foundMoreThanOne",
                        vargs, bsession);
            }
        }
        catch (Exception e) {

            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // A CatalogException raised in the try passes through as is. Any other exception, such
            // as a Hibernate or SQL error, is wrapped with the generic getTextSearchConfigById key
            // and the id as its only argument.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { textSearchConfigId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigById",
                                       vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    // The session is closed only when the wrapper owns it. An error while closing
                    // becomes a CatalogException thrown from finally, and by Java rules it
                    // replaces any exception already leaving the try or catch.
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { textSearchConfigId };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigById",
                                       vargs, e, bsession);
            }
        }

        getLogger().finest("Exit");

        return textSearchConfig;
    }

    /**
     * This method gets an textSearchConfigAttr with it's attributes objects from the
     * repositories corresponding to the textSearchConfigAttrId passed in.  The textSearchConfigAttr
     * matching the textSearchConfigAttrId is returned as a BtextSearchConfigAttr object.
     *
     * @param textSearchConfigAttrId The unique identifier used to identify the
     *     given textSearchConfigAttrId.
     * @param bsession The session data for the current request including the user.
     * @return BtextSearchConfigAttr The textSearchConfigAttr matching the textSearchConfigAttrId parameter
     * passed in.
     * @exception CatalogException Thrown if there is an error
     * retrieving the textSearchConfigAttr.
     */
    public BtextSearchConfigAttr getTextSearchConfigAttrById(Long textSearchConfigAttrId,
                                                     Bsession bsession)
            throws CatalogException {
        // Returns the single attribute row with this id, or null. The result is null both for zero
        // rows and for more than one row, because only the size-one case is handled. Unlike the
        // config lookup, no foundMoreThanOne error is raised.
        BtextSearchConfigAttr textSearchConfigAttr = null;

        CustomHibernateSession chSession = null;

        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger()
                    .finest("Enter - textSearchConfigAttrId = " + textSearchConfigAttrId);

            ArrayList<SearchCriteria> searchCriteriaList = new
                    ArrayList<SearchCriteria>();
            SearchCriteria idSearchCriteria = new SearchCriteria("textSearchConfigAttrId", "=",
                            textSearchConfigAttrId);

            searchCriteriaList.add(idSearchCriteria);

            // A null sort argument is passed straight to DataAccessHelper.executeQuery here, where
            // the other lookups pass an empty list. No detail query follows: the attribute is
            // returned exactly as that query produced it.
            List<BtextSearchConfigAttr> textSearchConfigList =
                    (List<BtextSearchConfigAttr>) DataAccessHelper.executeQuery(bsession, session,
                            new BtextSearchConfigAttr(),
                            searchCriteriaList, null);

            if ( (textSearchConfigList != null) && (textSearchConfigList.size() ==
                    1)) {
                textSearchConfigAttr = textSearchConfigList.get(0);

            }

          }
        catch (Exception e) {

            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { textSearchConfigAttrId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigAttrById",
                                       vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { textSearchConfigAttrId };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigAttrById",
                                       vargs, e, bsession);
            }
        }

        getLogger().finest("Exit");

        return textSearchConfigAttr;
    }

    /**
     * Get textSearchConfigAttrList mapping.
     * @param textSearchConfigId textSearchConfigId
     * @return HashMap HashMap
     * @param session the hibernate session.
     * @throws Exception
     */
    private static HashMap<Long, Long> getTextSearchConfigAttrIdMap(Long textSearchConfigId,
        Session session) throws Exception {
        // Selects only the attribute ids stored under one parent, binding the parent id as a named
        // parameter. Each id is stored as both key and value. storeTextSearchConfig removes the
        // ids of incoming attributes from this map and treats the ids left over as rows to delete.
        HashMap<Long, Long> textSearchConfigAttrIdMap = new HashMap<Long, Long>();
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("textSearchConfigAttrId");

        sqlBuf.append(" from ");
        sqlBuf.append("BtextSearchConfigAttr");
        sqlBuf.append(
            " as obj where obj.btextSearchConfig.textSearchConfigId = :obj_id ");
        Query query = session.createQuery(sqlBuf.toString());
        query.setParameter("obj_id", textSearchConfigId);
        List<?> idList = query.list();
        // For stored ids 7, 8 and 9 the map becomes {7=7, 8=8, 9=9}. A null or empty result
        // returns the empty map created above, so callers never receive null.
        if (idList != null && idList.size() > 0) {
            Iterator<?> idIterator = idList.iterator();
            Long id = null;
            while (idIterator.hasNext()) {
                id = (Long)idIterator.next();
                textSearchConfigAttrIdMap.put(id, id);
            }
        } else {
            return textSearchConfigAttrIdMap;
        }
        return textSearchConfigAttrIdMap;
    }

    /**
     * This method gets an textSearchConfig with it's attributes objects from the
     * repositories corresponding to the textSearchConfigId passed in.  The textSearchConfig
     * matching the textSearchConfigId is returned as a CustomTextSearchConfigObject object.
     *
     * @param textSearchConfigId The unique identifier used to identify the
     *     given textSearchConfig.
     * @param bsession The session data for the current request including the user.
     * @return BtextSearchConfig The textSearchConfig matching the textSearchConfigId
     * parameter passed in.
     * @exception CatalogException Thrown if there is an error
     * retrieving the textSearchConfig.
     */
    public CustomTextSearchConfigObject getCustomTextSearchConfigById(Long textSearchConfigId,
            Bsession bsession)
            throws CatalogException {
        // On a normal return this is always set, because every case other than exactly one config
        // row throws before the wrapper is built.
        CustomTextSearchConfigObject customTextSearchConfigObject = null;

        CustomHibernateSession chSession = null;

        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger()
                    .finest("Enter - textSearchConfigId = " + textSearchConfigId);

            ArrayList<SearchCriteria> searchCriteriaList = new
                    ArrayList<SearchCriteria>();
            SearchCriteria idSearchCriteria = new SearchCriteria("textSearchConfigId", "=",
                            textSearchConfigId);

            searchCriteriaList.add(idSearchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new
                    ArrayList<SortCriteria>();
            List<BtextSearchConfig> textSearchConfigList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BtextSearchConfig(),
                            searchCriteriaList, sortCriteriaList);

            // Unlike getTextSearchConfigById, a missing config is an error here. Zero rows, a null
            // list and several rows all raise the same foundMoreThanOne key with the id as
            // argument.
            if ( (textSearchConfigList == null) ||
                     (textSearchConfigList.size() != 1)) {
                Object[] vargs = new Object[] { textSearchConfigId };
                throw new CatalogException(AUDIT_COMPONENT,
                        "repository.facade.error.getTextSearchConfigById.foundMoreThanOne",
                        vargs, bsession);
            }
                BtextSearchConfig textSearchConfig =
                        textSearchConfigList.get(0);
                // The set is emptied before the attribute query. Unlike the other loaders, the
                // fetched attributes are not copied back into it. They are passed as a list to the
                // CustomTextSearchConfigObject constructor.
                textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                searchCriteriaList = new ArrayList<SearchCriteria>();
                idSearchCriteria =  new SearchCriteria("btextSearchConfig.textSearchConfigId", "=",
                                textSearchConfigId);
                searchCriteriaList.add(idSearchCriteria);
                List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                BlinkRelationship linkRelationship = null;
                // The attribute query reuses the empty sort list built for the parent query, so
                // the rows come back in whatever order executeQuery yields.
                textSearchConfigAttrList =
                        DataAccessHelper.executeQuery(bsession, session,
                        new BtextSearchConfigAttr(),
                        searchCriteriaList, sortCriteriaList);

                // walk the child repositories of each link relationship so they are loaded
                Iterator<BtextSearchConfigAttr> textSearchConfigAttrIterator = textSearchConfigAttrList.iterator();
                // Stepping through each child repository set while the session is still open makes
                // Hibernate initialize that collection if it is mapped lazily. The returned object
                // can then read it after closeIfLocal. The loop itself keeps nothing.
                while (textSearchConfigAttrIterator.hasNext()) {
                    BtextSearchConfigAttr textSearchConfigAttr = textSearchConfigAttrIterator.next();
                    linkRelationship = textSearchConfigAttr.getBlinkRelationship();
                    if (linkRelationship != null) {
                        Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
                         Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
                        while (linkChildIterator.hasNext()) {
                            linkChildIterator.next();
                        }
                    }
                }
                // The config and its attribute list are passed together.
                // storeCustomTextSearchConfig takes this same wrapper type back and saves whatever
                // getOrderedTextSearchConfigAttrs returns.
                customTextSearchConfigObject = new CustomTextSearchConfigObject(textSearchConfig, textSearchConfigAttrList);
        }
        catch (Exception e) {

            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { textSearchConfigId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigById",
                                       vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { textSearchConfigId };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigById",
                                       vargs, e, bsession);
            }
        }

        getLogger().finest("Exit");

        return customTextSearchConfigObject;
    }


    /**
     * This method gets an textSearchConfig with it's attributes objects from the
     * repositories corresponding to the textSearchConfigName passed in.  The textSearchConfig
     * matching the textSearchConfigName is returned as a BtextSearchConfig object.
     *
     * @param textSearchConfigName The unique identifier used to identify the
     *     given textSearchConfig.
     * @param profileId The integer used to identify the given profile.
     * @param masterRepositoryId The long value used to identify the repository
     * @param customerRepositoryId The long value used to identify the customer
     *        repository.  Not needed right now.
     * @param bsession The session data for the current request including the user.
     * @return BtextSearchConfig The textSearchConfig matching the textSearchConfigName parameter
     * passed in.
     * @exception CatalogException Thrown if there is an error
     * retrieving the textSearchConfig.
     */
    public BtextSearchConfig getTextSearchConfigByName(String textSearchConfigName,
                                                       Long profileId,
                                                       Long masterRepositoryId,
                                                       Long customerRepositoryId,
                                                       Bsession bsession)
            throws CatalogException {
        // Stays null when no config with the name exists in the chosen scope. As with the id
        // lookup, a missing config is not an error.
        BtextSearchConfig textSearchConfig = null;

        CustomHibernateSession chSession = null;

        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger()
                    .finest("Enter - textSearchConfigName = " + textSearchConfigName);

            ArrayList<SearchCriteria> searchCriteriaList = new
                    ArrayList<SearchCriteria>();
            // Name match is exact equality. The criteria variable is reused for the scope filter
            // added next.
            SearchCriteria idSearchCriteria = new SearchCriteria("name", "=",
                            textSearchConfigName);

            searchCriteriaList.add(idSearchCriteria);

            // Scope precedence: a profile id wins, and a master repository id is used only when no
            // profile id is given. With both null, the name alone is matched in every scope. For
            // name Parts and profileId 5 the criteria are name = Parts and bprofile.profileId = 5,
            // and masterRepositoryId is ignored.
            if (profileId != null) {
                idSearchCriteria = new SearchCriteria("bprofile.profileId", "=",
                                profileId);
                searchCriteriaList.add(idSearchCriteria);
            }
            else if (masterRepositoryId != null) {
                idSearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
                                masterRepositoryId);
                searchCriteriaList.add(idSearchCriteria);
            }

            ArrayList<SortCriteria> sortCriteriaList = new
                    ArrayList<SortCriteria>();
            List<BtextSearchConfig> textSearchConfigList =
                    DataAccessHelper.executeQuery(bsession, session,
                            new BtextSearchConfig(),
                            searchCriteriaList, sortCriteriaList);

            if ( (textSearchConfigList != null) && (textSearchConfigList.size() ==
                    1)) {
                // The attribute query needs the id, which is taken from the loaded row because the
                // caller supplied only a name. Attributes are always loaded on this path; there is
                // no getDetail switch.
                textSearchConfig = textSearchConfigList.get(0);
                // fetch the attributes in
                Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
                textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                searchCriteriaList = new ArrayList<SearchCriteria>();
                idSearchCriteria =  new SearchCriteria("btextSearchConfig.textSearchConfigId", "=",
                                textSearchConfigId);
                searchCriteriaList.add(idSearchCriteria);
                List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                textSearchConfigAttrList =
                        DataAccessHelper.executeQuery(bsession, session,
                        new BtextSearchConfigAttr(),
                        searchCriteriaList, sortCriteriaList);
                if (textSearchConfigAttrList != null &&
                        (textSearchConfigAttrList.size() > 0)) {
                    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet =
                            new HashSet<BtextSearchConfigAttr>();
                    textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                    textSearchConfig.setBtextSearchConfigAttrs(
                            textSearchConfigAttrsHashSet);
                }
            }
            else if ( (textSearchConfigList != null) &&
                     (textSearchConfigList.size() > 1)) {
                // The name, not an id, goes into the message arguments, matching the
                // getTextSearchConfigByName message keys.
                Object[] vargs = new Object[] { textSearchConfigName };
                throw new CatalogException(AUDIT_COMPONENT,
                        "repository.facade.error.getTextSearchConfigByName.foundMoreThanOne",
                        vargs, bsession);
            }
        }
        catch (Exception e) {

            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { textSearchConfigName };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigByName",
                                       vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { textSearchConfigName };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigByName",
                                       vargs, e, bsession);
            }
        }

        getLogger().finest("Exit");

        return textSearchConfig;
    }


    /**
     * This method stores a BtextSearchConfig in the textSearchConfigs repository. If the text search config name already
     * exists in the given profile id in the database. it will not be stored.  The following exceptions are thrown back
     * by the method if it does not succeed:
     * (1) a duplicate name error is thrown if the name already exists;
     * (2) a no save permission error with the existing textSearchConfig if user does not have save permission;
     * (3) an empty name error if the given textSearchConfigObj does not have the name;
     * (4) an empty object error if the given textSearchConfigObj is null.
     * (5) a general exception is thrown otherwise
     *
     * @param textSearchConfig The BtextSearchConfig object.
     * @param bsession The session data for the current request
     * @return BtextSearchConfig One BtextSearchConfig object reflecting 
     *         the newly added BtextSearchConfig.
     * @throws CatalogException A catalog exception.
     */

    public BtextSearchConfig storeTextSearchConfig(BtextSearchConfig textSearchConfig,
                                               Bsession bsession)
            throws CatalogException {

        // Both argument checks run before any session is opened. These failures therefore cost no
        // database work, and no transaction exists to hand to handleSessionException.
        if (textSearchConfig == null) {
            getLogger().severe("The object is null.");
            Object[] vargs = new Object[] { };
            throw new CatalogException(
                    AUDIT_COMPONENT,
                    "repository.facade.error.storeTextSearchConfig.emptyObj",
                    vargs, bsession);
        }
        String name = textSearchConfig.getName();
        // An empty string counts as no name. A name made only of spaces passes this check.
        if (name == null || name.equals("")) {
            getLogger().severe("No name.");
            Object[] vargs = new Object[] { };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.storeTextSearchConfig.noName",
                                       vargs, bsession);
        } // end if
        // Captured before saving, because saveOrUpdate later writes the generated id into the
        // object itself. The tests below that must know whether the call began as an insert or an
        // update read this local, not the object.
        Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();


        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {


            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - ");

            boolean isSystemUser = false;
            // A failure while deciding system-user status is only logged and leaves isSystemUser
            // false. The permission checks below then apply the ordinary-user rules.
            try{
                isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser(),
                                                            bsession);
            } catch (Exception e){
                getLogger().warning(e.getMessage());
            }
            // check user
            if (textSearchConfigId == null || textSearchConfigId <= 0) {
                // For a new config the owner is forced to the current user, and any Buser the
                // caller set is discarded. The new Buser carries only the user id.
                textSearchConfig.setBuser(new Buser());
                textSearchConfig.getBuser().setUserId(bsession.getBuser().getUserId());
            }
            else {
                // Update path: user id 1 and system users may save any config, and everyone else
                // only their own. A config whose Buser is null passes this check.
                long curUserId = bsession.getBuser().getUserId();

                if ( (curUserId != 1) && (textSearchConfig.getBuser() != null) &&
                     (textSearchConfig.getBuser().getUserId().intValue() != curUserId) &&
                     !isSystemUser) {
                    getLogger().severe(
                            "No save permission for the textSearchConfig object, its id is " +
                            textSearchConfigId);
                    Object[] vargs = new Object[] { };
                    throw new CatalogException(AUDIT_COMPONENT,
                                               "repository.facade.error.storeTextSearchConfig.noSavePermission",
                                               vargs, bsession);

                }
            }
            // The transaction begins only after the permission checks. If a save fails before this
            // line, trx is still null when the catch block passes it to handleSessionException.
            trx = session.beginTransaction();
            // check dup
            if (checkDuplicateTextSearchName(textSearchConfig, session)) {
                // Duplicate names are judged within the config's profile or master repository
                // scope. On an update the config's own row is ignored;
                // checkDuplicateTextSearchName holds the details.
                Object[] vargs = new Object[] { name };
                throw new CatalogException(AUDIT_COMPONENT,
                        "repository.facade.error.storeTextSearchConfig.duplicateName",
                        vargs, bsession);
            }
            Buser curUser = bsession.getBuser();
            // Repeats the ownership test for the Buser as it now stands, comparing int values,
            // with its own message key. For a new config the owner was just set to the current
            // user, so this always passes on that path.
            if ( (textSearchConfig.getBuser() != null) &&
                (textSearchConfig.getBuser().getUserId().intValue() !=
                curUser.getUserId().intValue()) &&
                (curUser.getUserId().intValue() != 1) && !isSystemUser) {
                Object[] vargs = new Object[] { textSearchConfig.getName() };
                throw new CatalogException(AUDIT_COMPONENT,
                        "repository.facade.error.storeTextSearchConfig",
                        vargs, bsession);

            }
            Set<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
            // the set with attr objs

            textSearchConfigAttrsHashSet =
                    textSearchConfig.getBtextSearchConfigAttrs();


            // The attribute set is detached before the parent is saved, so saveOrUpdate writes
            // only the config row. The attributes kept in textSearchConfigAttrsHashSet are saved
            // one by one below, once the parent id exists.
            textSearchConfig.setBtextSearchConfigAttrs(null);
                //add auditing information
            Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
            // The last-update fields are stamped on every save with the same timestamp, and the
            // creation fields are stamped only in the insert branch that follows.
            textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
            textSearchConfig.setLastUpdateDatetime(curTimestamp);
            // A negative id is cleared to null so that Hibernate treats the config as new and
            // assigns an id. Only then are creator and creation time set. An id of exactly 0 is
            // not cleared here.
            if ( (textSearchConfigId == null) || (textSearchConfigId < 0)) {
                textSearchConfig.setTextSearchConfigId(null);
                textSearchConfig.setCreatedBy(bsession.getBuser().
                                          getUserId());
                textSearchConfig.setCreationDatetime(curTimestamp);
            }

          // After this call the object holds its database id even for an insert.
          // curFKTextSearchConfig below copies that id.
          session.saveOrUpdate(textSearchConfig);

            HashMap<Long, Long> textSearchConfigAttrIdMap = null;
            // get the currently present text search config attr id
            if ( (textSearchConfigId != null) && (textSearchConfigId > 0)) {
                // Only a config that came in with a positive id can already have stored attribute
                // rows. Their ids are loaded so the loop can tell kept rows from removed ones. An
                // insert starts with an empty map, so nothing is deleted.
                textSearchConfigAttrIdMap = getTextSearchConfigAttrIdMap(
                        textSearchConfig.getTextSearchConfigId(), session);
            }

            if (textSearchConfigAttrIdMap == null) {
                textSearchConfigAttrIdMap = new HashMap<Long, Long>();
            }

            // Writes the parent insert or update to the database before any attribute row that
            // refers to it is saved.
            session.flush();

            if ((textSearchConfigAttrsHashSet != null) &&
                (textSearchConfigAttrsHashSet.size() > 0)) {
                    // Collects only the attributes actually saved. This set replaces the caller's
                    // set on the returned config, so attributes dropped by the filter below are no
                    // longer on it.
                    HashSet<BtextSearchConfigAttr> SavedTextSearchConfigAttrsHashSet =
                            new HashSet<BtextSearchConfigAttr>();

                    Iterator<BtextSearchConfigAttr> textSearchConfigAttrsIterator = textSearchConfigAttrsHashSet.
                            iterator();
                    BtextSearchConfigAttr textSearchConfigAttr = null;
                    // An id-only config object is the foreign-key target while each attribute is
                    // saved. The full config is put back on the attribute after its save.
                    BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
                    curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());

                   Long tscAttrId = null;
                    while (textSearchConfigAttrsIterator.hasNext()) {
                        textSearchConfigAttr = textSearchConfigAttrsIterator.next();
                        // Save only the attrs that have an id or some search content
                        tscAttrId = textSearchConfigAttr.getTextSearchConfigAttrId();
                        // An attribute is kept if its id is zero or more, or if it has a format
                        // attribute, an item state column, a link relationship, or a non-empty
                        // default value. For kept rows, an id still in the stored-id map is
                        // removed from the map and updated, and any other id is cleared so the row
                        // is inserted. With stored ids {7, 8, 9} and incoming ids 7 and 12, row 7
                        // is updated, 12 is inserted under a new id, and 8 and 9 stay in the map
                        // for deletion.
                        if ( (tscAttrId != null && tscAttrId >= 0) ||
                             (textSearchConfigAttr.getBformatAttr() != null) ||
                             (textSearchConfigAttr.getItemStateColumn() != null) ||
                              (textSearchConfigAttr.getBlinkRelationship() != null) ||
                              ( (textSearchConfigAttr.getDefaultValue() != null) &&
                               !textSearchConfigAttr.getDefaultValue().equals("")) ||
                              ( (textSearchConfigAttr.getDefaultValue2() != null) &&
                               !textSearchConfigAttr.getDefaultValue2().equals("")) ) {
                            // verify this attr remains
                            if (textSearchConfigAttrIdMap.remove(tscAttrId) ==
                                                 null) {
                               // mean does not appear in the map before... so set id to null
                                textSearchConfigAttr.setTextSearchConfigAttrId(null);
                            }
                            // Points the attribute at the id-only parent so that the saved row
                            // gets this config's id as its foreign key, whatever parent object the
                            // caller attached.
                            textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);

                            // A null synonym indicator or search type code defaults to 0 before
                            // saving. storeCustomTextSearchConfig and storeTextSearchConfigAttr
                            // apply the same defaults.
                            if (textSearchConfigAttr.getSynonymInd() == null) {
                                textSearchConfigAttr.setSynonymInd(new Long(0));
                            }
                            if (textSearchConfigAttr.getSearchTypeCode() == null) {
                                textSearchConfigAttr.setSearchTypeCode(new Long(0));
                            }
                            session.saveOrUpdate(textSearchConfigAttr);
                            // After its save the attribute is pointed back at the full config
                            // object. The returned graph then links to the populated parent, not
                            // the id-only one.
                            textSearchConfigAttr.setBtextSearchConfig(textSearchConfig);
                            SavedTextSearchConfigAttrsHashSet.add(
                                    textSearchConfigAttr);
                        }
                    } // end of while for attr
                    // set back to the hash set of the saved ones
                    textSearchConfig.setBtextSearchConfigAttrs(
                                    SavedTextSearchConfigAttrsHashSet);

                } // end of if branch

                // need to delete those in searchConfig table but not in attr obj
                if (textSearchConfigAttrIdMap.size() > 0)
                    deleteTextSearchConfigAttrs(textSearchConfigAttrIdMap, session);
            // The parent save, the attribute saves and whatever deletes
            // deleteTextSearchConfigAttrs completed for the leftover ids are committed together
            // here.
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                // On any failure the transaction is handed to handleSessionException. A failure
                // inside that call is only logged, so the exception the caller sees is the
                // original one.
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            // For failures that are not catalog errors, only the exception message is carried as
            // the argument, not the config name or id.
            Object[] vargs = new Object[] { e.getMessage() };
            throw new CatalogException(AUDIT_COMPONENT,
                                   "repository.facade.error.storeTextSearchConfig",
                                   vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { e.getMessage() };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.storeTextSearchConfig",
                                       vargs, e, bsession);
            }
        }


        getLogger().finest("Exit");

        // Returns the object that was passed in. It now carries its database id, the audit fields
        // and the filtered attribute set.
        return textSearchConfig;
    }

    /**
     * Delete the obsolete text search config attr-s within a given text search config
     * @param textSearchConfigAttrIdMap textSearchConfigAttrIdMap
     * @param session session
     * @throws Exception Exception
     * @return int int
     */
    private int deleteTextSearchConfigAttrs(HashMap<Long, Long> textSearchConfigAttrIdMap,
                                                Session session) throws Exception {

        // Deletes each id by building a transient attribute that carries only the id and zero
        // indicator values, then passing it to session.delete. A delete that throws is logged and
        // skipped, so the count covers only the calls that returned normally.
        int delCtr = 0;
        BtextSearchConfigAttr tscAttrObj  = null;

        // Loop thru the hash map that contains the text search config attributes to delete
        if (textSearchConfigAttrIdMap != null &&
            textSearchConfigAttrIdMap.size() > 0) {


            Set<Long> keys = textSearchConfigAttrIdMap.keySet();
            Iterator<Long> keyIterator = keys.iterator();

            Long tscAttrId = null;

            // Example: the map {8=8, 9=9} produces two delete calls. If the call for 9 throws, the
            // result is 1, and the caller's transaction goes on to commit.
            while (keyIterator.hasNext()) {
                tscAttrId = keyIterator.next();
                tscAttrObj = new BtextSearchConfigAttr();
                tscAttrObj.setTextSearchConfigAttrId(tscAttrId);
                tscAttrObj.setSearchTypeCode(new Long(0));
                tscAttrObj.setSynonymInd(new Long(0));
                tscAttrObj.setSearchTypeCode(new Long(0));
                try {
                    session.delete(tscAttrObj);
                    delCtr++;

                }
                catch (Exception ex) {

                    getLogger().severe(ex);
                }

            } // done: end of while loop


            return delCtr;

        }

        return delCtr; // no need delete any
    }
    
    /**
     * Saves a config from its wrapper by replacing its attributes rather than merging them. On
     * update, every stored attribute row for the config is deleted, and every attribute from
     * getOrderedTextSearchConfigAttrs is inserted again under a new id. A config must either be
     * advanced with SQL text or carry at least one attribute. The method returns the same wrapper
     * it was given.
     */
    public CustomTextSearchConfigObject storeCustomTextSearchConfig(CustomTextSearchConfigObject customTextSearchConfigObj,
            Bsession bsession)
            throws CatalogException {

        // Both the wrapper and its config must be present. If either is missing, the emptyObj
        // error is raised before any session is opened.
        if ( (customTextSearchConfigObj == null) ||
            (customTextSearchConfigObj.getTextSearchConfig() == null)) {
            getLogger().severe("empty object");
            Object[] vargs = new Object[] { };
            throw new CatalogException(
                    AUDIT_COMPONENT,
                    "repository.facade.error.storeTextSearchConfig.emptyObj",
                    vargs, bsession);
        }
        BtextSearchConfig textSearchConfig = customTextSearchConfigObj.getTextSearchConfig();

        String name = textSearchConfig.getName();
        if (name == null || name.equals("")) {
            getLogger().severe("No name.");
            Object[] vargs = new Object[] { };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.storeTextSearchConfig.noName",
                                       vargs, bsession);
        } // end if
        Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            if (textSearchConfigId != null && textSearchConfigId > 0) {
                // make sure you can update the record
                long curUserId = bsession.getBuser().getUserId();
                // Only updates are checked here, and the test is against getCreatedBy, not the
                // Buser owner that storeTextSearchConfig compares. System users pass, and user id
                // 1 gets no special case. A failure inside isSystemUser here fails the whole save,
                // whereas storeTextSearchConfig only logs it.
                if ( !DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)
                    && (curUserId != textSearchConfig.getCreatedBy().longValue()))
                 {
                    getLogger().severe(
                            "No save permission for the textSearchConfig object, its id is " +
                            textSearchConfigId);
                    Object[] vargs = new Object[] { };
                    throw new CatalogException(AUDIT_COMPONENT,
                                               "repository.facade.error.storeTextSearchConfig.noSavePermission",
                                               vargs, bsession);

                }
            }

            getLogger().finest("Enter - ");

            // The transaction opens after the permission check. Every rejection from here on, such
            // as a duplicate name or missing attributes, happens with trx set.
            trx = session.beginTransaction();

            if (checkDuplicateTextSearchName(textSearchConfig, session)) {
                Object[] vargs = new Object[] { name };
                throw new CatalogException(AUDIT_COMPONENT,
                        "repository.facade.error.storeTextSearchConfig.duplicateName",
                        vargs, bsession);
            }


            boolean advanced = false; // default
            // Advanced mode applies only when the advancedItemSearchCondition.enabled setting
            // equals the string true exactly and advancedInd is 1. The comparison is case
            // sensitive, so a setting of TRUE leaves advanced false, and an advancedInd of 1 is
            // then ignored.
            if (EnvironmentManager.getInstance().getConfig(
                        "advancedItemSearchCondition.enabled",
                        "false").equals("true")) {
                if ( (textSearchConfig.getAdvancedInd() != null) && 
                        (textSearchConfig.getAdvancedInd().longValue() == 1)) {
                    advanced = true;
                } // end if
            }
            if (advanced) {
                // An advanced config must carry non-empty SQL text. Its attribute list is not
                // checked, and any attributes it has are still saved below.
                if ( (textSearchConfig.getAdvancedSql() == null) ||
                    (textSearchConfig.getAdvancedSql().equals(""))) {
                    Object[] vargs = new Object[] { name };
                    throw new CatalogException(AUDIT_COMPONENT,
                            "repository.facade.error.storeTextSearchConfig.noAdvancedSqlStr",
                            vargs, bsession);
                }
            } // end of if
            else { // must contain attributes
                // Forcing advancedInd to 0 makes the stored row match the mode actually chosen,
                // even when the caller sent 1 while the setting is off.
                textSearchConfig.setAdvancedInd(new Long(0)); // force it to false
                // A non-advanced config without ordered attributes is rejected with noAttrs. This
                // happens after the transaction has begun, so the catch block hands trx to
                // handleSessionException.
                if ( (customTextSearchConfigObj.getOrderedTextSearchConfigAttrs() ==
                    null) ||
                    (customTextSearchConfigObj.getOrderedTextSearchConfigAttrs().size()
                     == 0)) {
                    Object[] vargs = new Object[] { name };
                    throw new CatalogException(AUDIT_COMPONENT,
                                               "repository.facade.error.storeTextSearchConfig.noAttrs",
                                               vargs, bsession);
                }
            }

            //get rid of attrs from the saving
            textSearchConfig.setBtextSearchConfigAttrs(null);
            //add auditing information
            Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
            // The same audit rule as storeTextSearchConfig applies: the last-update fields on
            // every save, the creation fields only when the incoming id is null or negative.
            textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
            textSearchConfig.setLastUpdateDatetime(curTimestamp);
            if ( (textSearchConfigId == null) || (textSearchConfigId < 0)) {
                textSearchConfig.setTextSearchConfigId(null);
                textSearchConfig.setCreatedBy(bsession.getBuser().
                                          getUserId());
                textSearchConfig.setCreationDatetime(curTimestamp);
            }

           // After this call the config holds its database id, which both the attribute delete and
           // curFKTextSearchConfig below read.
           session.saveOrUpdate(textSearchConfig);


            if ( (textSearchConfigId != null) && (textSearchConfigId > 0)) {
                // On update, every stored attribute row of this config is deleted through
                // DataAccessHelper.sessionDelete. It receives an HQL prefix ending at the id path,
                // plus a parameter name and value. The loop below then inserts the wrapper's
                // attributes again, so attribute ids change on every save of an existing config.
                DataAccessHelper.sessionDelete(session,
                                           "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId",
                                           "id",
                                           textSearchConfig.getTextSearchConfigId());
                                        }


            // Pushes the parent save and the attribute delete to the database before the attribute
            // inserts that follow.
            session.flush();

            Collection<BtextSearchConfigAttr> textSearchConfigAttrs = customTextSearchConfigObj.getOrderedTextSearchConfigAttrs();
            if ((textSearchConfigAttrs != null) &&
                    (textSearchConfigAttrs.size() > 0))
               {
               Iterator<BtextSearchConfigAttr> textSearchConfigAttrsIterator =
                    textSearchConfigAttrs.iterator();
                BtextSearchConfigAttr textSearchConfigAttr = null;
                // get a fake object to save the relationship
                BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
                curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());
                 while (textSearchConfigAttrsIterator.hasNext()) {
                    textSearchConfigAttr = textSearchConfigAttrsIterator.next();
                        // Every attribute id is cleared, so each attribute is inserted as a new
                        // row. This holds even when it arrived with an id from
                        // getCustomTextSearchConfigById.
                        textSearchConfigAttr.setTextSearchConfigAttrId(null);
                        // Unlike storeTextSearchConfig, the attribute is not pointed back at the
                        // full config after its save. Each attribute in the returned wrapper keeps
                        // a reference to the id-only object.
                        textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);
                        if (textSearchConfigAttr.getSynonymInd() == null) {
                            textSearchConfigAttr.setSynonymInd(new Long(0));
                        }
                        if (textSearchConfigAttr.getSearchTypeCode() == null) {
                            textSearchConfigAttr.setSearchTypeCode(new Long(0));
                        }
                        session.saveOrUpdate(textSearchConfigAttr);
                 } // end of the while loop
            } // end of if of attributes

            // The delete of old attribute rows and the inserts of the new ones commit together
            // here.
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { e.getMessage() };
            throw new CatalogException(AUDIT_COMPONENT,
                                   "repository.facade.error.storeTextSearchConfig",
                                   vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { e.getMessage() };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.storeTextSearchConfig",
                                       vargs, e, bsession);
            }
        }

        getLogger().finest("Exit");

        // Returns the wrapper that was passed in. Its config now has its database id and audit
        // fields, and its attributes carry their new ids. The config's own attribute set was set
        // to null before saving and is not restored.
        return customTextSearchConfigObj;
    }


    /**
     * This method deletes a BtextSearchConfig from the textSearchConfigs
     * repository. The textSearchConfig will be deleted if the user is a
     * system user or the creator of the textSearchConfig.
     *
     * @param textSearchConfigId The BtextSearchConfig object ID.
     * @param bsession The session data for the current request
     * @return True if the object was deleted successfully.
     * @throws CatalogException A catalog exception.
     */

    public boolean deleteTextSearchConfig(Long textSearchConfigId,
                                          Bsession bsession) throws
            CatalogException {
        // Null and negative ids are rejected before any session work. An id of 0 passes both
        // checks.
        if (textSearchConfigId == null) {
            Object[] vargs = new Object[] { };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.deleteTextSearchConfig.emptyId",
                                       vargs, bsession);
        }
        else if (textSearchConfigId < 0) {
            Object[] vargs = new Object[] { textSearchConfigId.toString() };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.deleteTextSearchConfig.invalidId",
                                       vargs, bsession);
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // check to see whether the user can do this or not
            long curUserId = bsession.getBuser().getUserId();
            // Users who are not system users must be the creator, and user id 1 gets no exception
            // here. The config is loaded with its attributes through getTextSearchConfigById,
            // which opens its own session. If no config has this id that call returns null, and
            // the NullPointerException from getCreatedBy is wrapped by the catch into the generic
            // deleteTextSearchConfig error.
            if ( !DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
                BtextSearchConfig textSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
                if (curUserId != textSearchConfig.getCreatedBy().longValue()) {
                    getLogger().severe("No delete permission for the textSearchConfig object, its id is " +
                                   textSearchConfigId);
                    Object[] vargs = new Object[] { textSearchConfigId };
                    throw new CatalogException(AUDIT_COMPONENT,
                                        "repository.facade.error.deleteTextSearchConfig.noPermission",
                                        vargs, bsession);
                }
            }                  

            getLogger().finest("Enter - ");

            // The attribute delete and the config delete below share this transaction and commit
            // together. Either failure reaches the catch, which passes this trx to
            // handleSessionException.
            trx = session.beginTransaction();
            // Need to delete the child table entries first


            // Delete the text search config attributes
            DataAccessHelper.sessionDelete(session,
                           "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId",
                           "id", textSearchConfigId);

            // Delete the text search config
            DataAccessHelper.sessionDelete(session,
                           "from BtextSearchConfig tsc where tsc.textSearchConfigId",
                           "id",
                           textSearchConfigId);
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }

            Object[] vargs = new Object[] { textSearchConfigId, e.getMessage() };
            throw new CatalogException(AUDIT_COMPONENT,
                                   "repository.facade.error.deleteTextSearchConfig",
                                   vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());

                Object[] vargs = new Object[] { textSearchConfigId, e.getMessage() };
                throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.deleteTextSearchConfig",
                                       vargs, e, bsession);
            }
        }

        getLogger().finest("Exit");

        // On a normal return the result is always true; every failure is reported by exception.
        return true;
    }


    // check to see whether the name with the given profile or repository exists in the table
    // Here it is exact text search string match
    private static boolean checkDuplicateTextSearchName(BtextSearchConfig textSearchConfig, Session session) throws
            Exception {
        // Builds an HQL query for the ids of configs with the same name in an overlapping scope.
        // It then decides by id whether any match is a different config.
        Long masterId = null;

        Long profileId = null;

        // equal id
        Long curId = textSearchConfig.getTextSearchConfigId();

        // The selected column and the entity name come from the value object through
        // getPrimaryKeyName and getEntityName, not from fixed strings.
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append(textSearchConfig.getPrimaryKeyName());
        sqlBuf.append(" from ");
        sqlBuf.append(textSearchConfig.getEntityName());
        // make sure both dup name and no affecting the upper same profile or repo
        sqlBuf.append(
                " as obj where obj.name = :obj_name and ( ");

        // Profile scope: a clash is any config with this name placed directly on the profile, or
        // on any master repository that belongs to the profile, found by a subquery. For name
        // Parts on profile 5, a config named Parts on master repository 12 whose profile is 5
        // counts as a duplicate.
        if (textSearchConfig.getBprofile() != null) {
            profileId = textSearchConfig.getBprofile().getProfileId();
            sqlBuf.append(" obj.bprofile");
            sqlBuf.append(".profileId = :obj_profileId ");
            sqlBuf.append(" or obj.bmasterRepository");
            sqlBuf.append(".masterRepositoryId");
            sqlBuf.append(" in ( select mast.masterRepositoryId");
            sqlBuf.append(" from BmasterRepository mast where mast.");
            sqlBuf.append("bprofile.");
            sqlBuf.append("profileId = :mast_profileId ) )");

        }
        else if (textSearchConfig.getBmasterRepository() != null) {
            // Repository scope: a clash is a config with this name on the same repository or on
            // that repository's own profile. Configs on other repositories of the same profile do
            // not count. The repository must come with its Bprofile, because getBprofile is read
            // here.
            profileId = textSearchConfig.getBmasterRepository().getBprofile().getProfileId();
            masterId = textSearchConfig.getBmasterRepository().getMasterRepositoryId();


            sqlBuf.append(" obj.bmasterRepository");
            sqlBuf.append(
                    ".masterRepositoryId = :obj_masterId");
            sqlBuf.append(" or obj.bprofile");
            sqlBuf.append(
                    ".profileId = :obj_profileId )");

        }
        Query query = session.createQuery(sqlBuf.toString());
        query.setParameter("obj_name", textSearchConfig.getName());

        // Parameters are bound with the same branch test used to build the text, so each named
        // parameter in the query receives exactly one value.
        if (textSearchConfig.getBprofile() != null) {
            query.setParameter("obj_profileId", profileId);
            query.setParameter("mast_profileId", profileId);
        }
        else if (textSearchConfig.getBmasterRepository() != null) {
            query.setParameter("obj_masterId", masterId);
            query.setParameter("obj_profileId", profileId);
        }
        List<?> duplicateList = query.list();
        int duplicateListSize = 0;
        if (duplicateList != null) {
            duplicateListSize = duplicateList.size();
        }
        if (duplicateListSize > 0) {
            // For an update, a match counts only if its id differs from curId. Example: curId 40
            // with matches [40] returns false, since the config matched itself, while matches [40,
            // 41] return true. Because the test is curId >= 0, an id of 0 is treated as an update.
            if ( (curId != null) && (curId >= 0)) { //this is an update
                Long id = null;
                if (duplicateList != null) {
                    Iterator<?> duplicateIterator = duplicateList.iterator();
                    while (duplicateIterator.hasNext()) {
                        id = (Long)duplicateIterator.next();
                        if (id.longValue() != curId.longValue()) {
                            return true;
                        } // end of matching if
                    } // end of while loop
                } // end if for not null
                return false;

            }
            // Reached only when curId is null or negative, so any match at all is a duplicate for
            // a new config.
            return true; //insert
        } // end of dupl list size check
        return false;
    }


    /**
     * This method gets a list of text search configs for a given master repository.
     * @param repositoryId The unique identifier for the master repository.
     * @param repositoryType The repository type.
     * @param bsession The session data for the current request including the user.
     * @return list of text search config.
     * @exception CatalogException Thrown if there is an error
     *     retrieving the text search config attributes.
     */

    public List<BtextSearchConfig> getTextSearchConfigList(Long repositoryId,
            Long repositoryType, Bsession bsession)
            throws CatalogException {
        List<BtextSearchConfig> textSearchConfigList = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - repositoryId = " + repositoryId +
                               " repositoryType = " + repositoryType);
            long curUserId = bsession.getBuser().getUserId();
             ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
             // The master repository is loaded only to prove it exists and, for users other than
             // id 1, that canRead allows it. repositoryType appears only in the log line and in
             // the error arguments.
             SearchCriteria curSearchCriteria = new
                     SearchCriteria("masterRepositoryId", "=", repositoryId);
             searchCriteriaList.add(curSearchCriteria);
             BaseValueObject bvo = null;
             bvo = new BmasterRepository();
             List<BaseValueObject> curRepoList =
                     DataAccessHelper.executeQuery(
                             bsession, session, bvo,
                             searchCriteriaList, new ArrayList<SortCriteria>());

             // Zero or several matching repositories raise invalidRepo. Unlike
             // getTextSearchConfigListForRepoAndProfile, a missing read right below is an error,
             // not a silent skip.
             if ( (curRepoList == null) || (curRepoList.size() != 1)) {
                Object[] vargs = new Object[] { repositoryId };
                throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.invalidRepo",
                                           vargs, bsession);
            }
            // User id 1 bypasses the read check. Every other user needs canRead on the repository
            // or gets noReadOnRepository.
            if (curUserId != 1) {
                bvo = curRepoList.get(0);
                if (!bvo.canRead()) {
                    Object[] vargs = new Object[] { repositoryId };
                    throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.noReadOnRepository",
                                           vargs, bsession);
                }
            }

            String sql = "from BtextSearchConfig tsc where ";
            sql += getTextSearchConfigNonSystemSearchClause("tsc", bsession.getBuser(), session);
            // The repository id is inlined as an int after the owner clause. For user 42 and
            // repository 7 the query reads: from BtextSearchConfig tsc where (tsc.buser.userId is
            // null OR (tsc.buser.userId = 42 OR tsc.sharedInd = 1)) AND
            // tsc.bmasterRepository.masterRepositoryId = 7 order by name. For a system user the
            // owner clause is a single space.
            sql += "tsc."+"bmasterRepository"+"."+ "masterRepositoryId"+ " = " + repositoryId.intValue();
            sql+= " order by " + "name";
            getLogger().log(Level.FINE,
                                  "textSearchConfig Query: " + sql);
            Query query = session.createQuery(sql);
            textSearchConfigList = query.list();
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);

             if ( (textSearchConfigList != null) &&
                     (textSearchConfigList.size() > 0)) {
                  Iterator<BtextSearchConfig> textSearchConfigIterator =
                         textSearchConfigList.iterator();
                 BtextSearchConfig textSearchConfig = null;
                 List<BtextSearchConfigAttr> textSearchConfigAttrList =
                         null;
                 sortCriteriaList = new ArrayList<SortCriteria>();
                 HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet =
                         null;
                 // One attribute query runs per config, so three configs cause three queries after
                 // the config query. Each config's set is first reset to empty, so configs without
                 // attribute rows return an empty set.
                 while (textSearchConfigIterator.hasNext()) {
                         textSearchConfig = textSearchConfigIterator.next();
                         textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                         searchCriteriaList = new ArrayList<SearchCriteria>();
                         SearchCriteria searchCriteria =
                                 new SearchCriteria(
                                         "btextSearchConfig.textSearchConfigId",
                                         "=",
                                         textSearchConfig.getTextSearchConfigId());
                         searchCriteriaList.add(searchCriteria);
                         textSearchConfigAttrList =
                                 DataAccessHelper.executeQuery(bsession, session,
                                                           new BtextSearchConfigAttr(),
                                                           searchCriteriaList,
                                                           sortCriteriaList);
                         if (textSearchConfigAttrList != null &&
                             (textSearchConfigAttrList.size() > 0)) {
                             textSearchConfigAttrsHashSet =
                                 new HashSet<BtextSearchConfigAttr>();
                             textSearchConfigAttrsHashSet.addAll(
                                 textSearchConfigAttrList);
                             textSearchConfig.setBtextSearchConfigAttrs(
                                 textSearchConfigAttrsHashSet);
                         }
                 } // end of outter while loop

            } // end of if for the list
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { repositoryId, repositoryType };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
        }
        finally {
          try {
            if (chSession != null) {
              chSession.closeIfLocal();
            }
          }
          catch (Exception e) {
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] { repositoryId, repositoryType };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
          }
        }

        getLogger().finest("Exit");

        return textSearchConfigList;
    }


    /**
     * This method gets the list of text search configs for the given input profile.
     * This method excludes the temporary text search configs and the text search
     * configs which belong to other users.
     * @param masterRepositoryId The unique identifier for the master repository.
     * @param profileId The profile ID.
     *
     * @param bsession The session data for the current request including the user.
     * @return list of text search config.
     * @exception CatalogException Thrown if there is an error
     *     retrieving the text search config attributes.
     */
    public List<BtextSearchConfig> getTextSearchConfigListForRepoAndProfile(Long masterRepositoryId,
            Long profileId, Bsession bsession)
            throws CatalogException {
        // Delegates with excludeTemps true, so configs whose TEMPORARY_IND is 1 are left out of
        // the result.
        boolean excludeTemps = true;
        return getTextSearchConfigListForRepoAndProfile(masterRepositoryId,
                profileId, excludeTemps, bsession);
    }
    /**
     * This method gets the list of text search configs for the given input profile.
     * This method will optionally, excludes the temporary text search configs.
     * In any case, this method excludes the text search configs
     * which belong to other users.
     * @param masterRepositoryId The unique identifier for the master repository.
     * @param profileId The profile ID.
     * @param excludeTemps whether to exclude temporary text search configs.
     * @param bsession The session data for the current request including the user.
     * @return list of text search config.
     * @exception CatalogException Thrown if there is an error
     *     retrieving the text search config attributes.
     */
    public List<BtextSearchConfig> getTextSearchConfigListForRepoAndProfile(Long masterRepositoryId,
            Long profileId, boolean excludeTemps, Bsession bsession)
            throws CatalogException {
        // Starts as an empty list, so the caller gets an empty list, not null, when neither scope
        // is readable or nothing matches.
        List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
       PreparedStatement st = null;
       ResultSet rs = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {

            // A plain JDBC connection from CustomDbConnection serves the two SQL reads below, and
            // the Hibernate session serves the profile and repository lookups. Both are released
            // only if local, in the finally block.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            // sTime is reset after each phase, so each fine log reports that phase's elapsed
            // milliseconds. totalTime keeps the start for the final total.
            long sTime = System.currentTimeMillis();
             long totalTime = sTime;

            ArrayList<SortCriteria> sortCriteriaList = new
                    ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            ArrayList<SearchCriteria> searchCriteriaList = null;
            List<BmasterRepository> curRepostoryList = null;
            List<Bprofile> curProfileList = null;
            long curUserId = bsession.getBuser().getUserId();
            boolean hasProfilePermission = true;
            boolean hasMasterRepoPermission = true;

            // The profile comes from DataCacheManager when it is cached for this user. It is
            // queried by id only on a cache miss.
            Bprofile thisProfile =
                    DataCacheManager.getProfile(bsession.getBuser().getUserId(),
                    profileId);
            if (thisProfile != null) {
                curProfileList = new ArrayList<Bprofile>();
                curProfileList.add(thisProfile);
            }
            else {
                searchCriteriaList = new ArrayList<SearchCriteria>();
                SearchCriteria pSearchCriteria = new
                        SearchCriteria("profileId", "=", profileId);
                searchCriteriaList.add(pSearchCriteria);
                curProfileList =
                        DataAccessHelper.executeQuery(
                                bsession, session, new Bprofile(),
                                searchCriteriaList, sortCriteriaList);
            }

            // An unknown profile is an error, but an unreadable one is not. For users other than
            // id 1, a failed canRead only clears hasProfilePermission, so the profile's own
            // configs are skipped while repository configs can still be returned.
            if ( (curProfileList == null) || (curProfileList.size() != 1)) {
                Object[] vargs = new Object[] { profileId };
                throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs, bsession);
            }
            thisProfile = curProfileList.get(0);
            if (curUserId != 1) {
                if (!thisProfile.canRead()) {
                    hasProfilePermission = false;
                    getLogger().warning(
                            "No read on the profile, id = " + profileId);
                }
            }
           getLogger().fine(
                " load/check profile: PTime = " + (System.currentTimeMillis() - sTime));
           sTime = System.currentTimeMillis();

            // get the master repository, from the cache if present
            MasterRepositoryObject thisMro =
                    DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(),
                    masterRepositoryId, bsession);
            // The repository is taken from the cached MasterRepositoryObject when present and
            // queried by id otherwise. Unlike the profile, an invalid repository is also logged
            // before the error is thrown.
            if (thisMro != null) {
                curRepostoryList = new ArrayList<BmasterRepository>();
                curRepostoryList.add(thisMro.getMasterRepository());
            }
            else {
                searchCriteriaList = new ArrayList<SearchCriteria>();
                SearchCriteria mSearchCriteria = new
                        SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
                searchCriteriaList.add(mSearchCriteria);
                curRepostoryList =
                        DataAccessHelper.executeQuery(
                                bsession, session, new BmasterRepository(),
                                searchCriteriaList, sortCriteriaList);
            }
            BmasterRepository masterRepository = null;
            if ( (curRepostoryList == null) || (curRepostoryList.size() != 1)) {
                Object[] vargs = new Object[] { masterRepositoryId };
                getLogger().severe(
                        "Invalid master repository, id = " + masterRepositoryId);
                throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.invalidRepo",
                                           vargs, bsession);
            }
            masterRepository = curRepostoryList.get(0);
            // As with the profile, a missing read right only clears hasMasterRepoPermission and
            // logs a warning. It does not throw.
            if (curUserId != 1) {
                if (!masterRepository.canRead()) {
                    hasMasterRepoPermission = false;
                    getLogger().warning(
                            "No read on the master repository, id = " + masterRepositoryId);
                }
            }
           getLogger().fine(
                " load/check MasterRepo for the given master repo id : PTime = " + (System.currentTimeMillis() - sTime));
           sTime = System.currentTimeMillis();

            // With neither permission, both SQL reads are skipped and the empty list created above
            // is returned.
            if (hasProfilePermission || hasMasterRepoPermission) {
            // Native SQL against table and column names, not HQL. With both permissions, profile
            // 5, repository 12, excludeTemps true and user 42, the text is: SELECT * from
            // B_text_Search_Config where (USER_ID is null OR (USER_ID = 42 OR SHARED_IND = 1)) AND
            // (( PROFILE_ID = 5 OR MASTER_REPOSITORY_ID = 12) AND (TEMPORARY_IND != 1 or
            // TEMPORARY_IND is null)) order by NAME.
            StringBuffer sqlStrBuf = new StringBuffer("SELECT * from B_text_Search_Config where ");
            sqlStrBuf.append(getTextSearchConfigNonSystemSearchClauseNoHibernate(bsession.getBuser(), session));

                sqlStrBuf.append("((");
                if (hasProfilePermission) {
                    sqlStrBuf.append(" PROFILE_ID = ").append(profileId.intValue());
                        if (hasMasterRepoPermission){
                        sqlStrBuf.append(" OR ");
                        }
                }
                if (hasMasterRepoPermission){
                sqlStrBuf.append(" MASTER_REPOSITORY_ID = ").append(masterRepositoryId.intValue());
                }
                    sqlStrBuf.append(")");


                if (excludeTemps) {
                    // TEMPORARY_IND is null is added because in SQL a null compared with != 1 is
                    // not true. Rows without the flag would otherwise be dropped.
                    sqlStrBuf.append(" AND (TEMPORARY_IND != 1 or TEMPORARY_IND is null)");
                } // end of temp check
                sqlStrBuf.append(")");
                sqlStrBuf.append(" order by NAME");

               AdminFacade adminFacade = AdminFacade.getInstance();
               // Nothing is bound to the prepared statement; it runs the fully built text as it
               // stands.
               st = conn.prepareStatement(sqlStrBuf.toString());
               rs = st.executeQuery();
                // traverse + move to the returned list
                while (rs.next()) {
                      BtextSearchConfig tsc = new BtextSearchConfig();
                      // getInt returns 0 for a SQL NULL. The id is read as an int and wrapped in a
                      // Long for the value object.
                      tsc.setTextSearchConfigId(new Long(rs.getInt("TEXT_SEARCH_CONFIG_ID")));

                      // Only the presence of a positive repository or profile id in the row is
                      // tested. A positive value attaches the single repository or profile object
                      // loaded above, not an object looked up from the row's own id.
                      int mrId = rs.getInt("MASTER_REPOSITORY_ID");
                      if (mrId > 0){
                          tsc.setBmasterRepository(masterRepository);
                      }


                        int pId = rs.getInt("PROFILE_ID");
                        if (pId > 0){
                            tsc.setBprofile(thisProfile);
                        }

                      tsc.setName(rs.getString("NAME"));

                      tsc.setDescription(rs.getString("DESCRIPTION"));

                      // For nullable numeric columns, wasNull after getInt tells a stored 0 from
                      // NULL. A NULL leaves the Long field unset.
                      int aoi = rs.getInt("AND_OR_IND");
                      if (! rs.wasNull()){
                          tsc.setAndOrInd(new Long(aoi));
                      }

                      int  mrts = rs.getInt("MAX_ROWS_TO_SEARCH");
                      if (! rs.wasNull()){
                          tsc.setMaxRowsToSearch(new Long(mrts));
                      }

                      int adv = rs.getInt("ADVANCED_IND");
                      if (! rs.wasNull()){
                          tsc.setAdvancedInd(new Long(adv));
                      }

                      tsc.setAdvancedSql(rs.getString("ADVANCED_SQL"));

                      int tempI = rs.getInt("TEMPORARY_IND");
                      if (! rs.wasNull()){
                          tsc.setTemporaryInd(new Long(tempI));
                      }


                      int sh = rs.getInt("SHARED_IND");
                      if (! rs.wasNull()){
                          tsc.setSharedInd(new Long(sh));
                      }

                      int pi = rs.getInt("PREDEFINED_IND");
                      if (! rs.wasNull()){
                          tsc.setPredefinedInd(new Long(pi));
                      }

                      // The owner is fetched through AdminFacade.getUser with the system-user
                      // session from DataAccessHelper. The lookup runs once for each row that has
                      // a positive USER_ID.
                      int userId = rs.getInt("USER_ID");
                      if (userId > 0){
                          Buser tscUser = adminFacade.getUser(new Long(userId),
                                                              true, DataAccessHelper.getSystemUserSession());
                          tsc.setBuser(tscUser);

                      }// has it
                      textSearchConfigList.add(tsc);
                } // end of outter while loop
                // Closed here so that st and rs can be reused for the attribute query. The finally
                // block closes whichever pair is still held at the end.
                rs.close();
                st.close();
               getLogger().fine(
                    " load TextSearchConfig objs PTime = " + (System.currentTimeMillis() - sTime));
               sTime = System.currentTimeMillis();
            // continued... load the text search attr objs now
                if ((textSearchConfigList != null) &&
                    (textSearchConfigList.size() > 0)) {
                     Iterator<BtextSearchConfig> textSearchConfigIterator =
                            textSearchConfigList.iterator();
                    BtextSearchConfig textSearchConfig = null;
                    List<BtextSearchConfigAttr> textSearchConfigAttrList =
                            null;
                    sortCriteriaList = new ArrayList<SortCriteria>();
                    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet =
                            null;
                    // collect the text search config id
                    StringBuffer sqlBuf = new StringBuffer();
                    // Builds a comma-separated id list. For configs 3, 5 and 9 the filter becomes
                    // TEXT_SEARCH_CONFIG_ID in (3,5,9). This block runs only for a non-empty
                    // config list, so the in list is never empty.
                    boolean first = true;
                    while (textSearchConfigIterator.hasNext()) {
                           textSearchConfig =
                                   textSearchConfigIterator.next();
                        if (first){
                             first = false;
                        }
                        else{
                            sqlBuf.append(",");
                        }
                        sqlBuf.append(textSearchConfig.getTextSearchConfigId().intValue());
                    }
                    FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
                     // Ordering by config id is required, because the loop below groups
                     // consecutive rows and starts a new group whenever the id changes.
                     String sql = "SELECT * FROM B_TEXT_SEARCH_CONFIG_ATTR WHERE TEXT_SEARCH_CONFIG_ID"
                                  + " in (" + sqlBuf.toString() + ")"
                                  + " ORDER BY TEXT_SEARCH_CONFIG_ID";

                    st = conn.prepareStatement(sql);
                    rs = st.executeQuery();
                     // lastTSCId starts at 0, so on the first row the id differs and an empty list
                     // is put under key 0. Example rows with config ids 3, 3, 5: key 0 gets an
                     // empty list, the change to 5 stores the two rows under 3, and the line after
                     // the loop stores the last row under 5.
                     int lastTSCId = 0;
                     HashMap<Long,ArrayList<BtextSearchConfigAttr>> tscAttrMap = new HashMap<Long,ArrayList<BtextSearchConfigAttr>>();
                     ArrayList<BtextSearchConfigAttr> tscAttrList = new ArrayList<BtextSearchConfigAttr>();
                     // Link relationships come from a fresh RepositoryLinkFacade, one lookup for
                     // each row with a positive LINK_RELATIONSHIP_ID. Format attributes come from
                     // the FmtAttrManager singleton, one lookup for each positive FORMAT_ATTR_ID.
                     RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
                    while (rs.next()) {
                       BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
                       int tscId = rs.getInt("TEXT_SEARCH_CONFIG_ID");
                       int tscAttrId = rs.getInt("TEXT_SEARCH_CONFIG_ATTR_ID");

                        if (lastTSCId != tscId) {
                            tscAttrMap.put(new Long(lastTSCId),tscAttrList);
                            tscAttrList = new ArrayList<BtextSearchConfigAttr>();
                        }
                        lastTSCId = tscId;
                          tsca.setTextSearchConfigAttrId(new Long(tscAttrId));

                        int lrId = rs.getInt("LINK_RELATIONSHIP_ID");
                        if (lrId > 0) {
                            BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship(new Long(lrId), false, bsession);
                            tsca.setBlinkRelationship(lr);
                        }
                        int faId = rs.getInt("FORMAT_ATTR_ID");
                        if (faId > 0) {
                            BformatAttr attr = fmtAttrManager.getFormatAttrObj(new Long(faId));
                            tsca.setBformatAttr(attr);
                        }

                      // SEARCH_TYPE_CODE is read without a wasNull test, so a NULL becomes 0.
                      tsca.setSearchTypeCode(new Long(rs.getInt("SEARCH_TYPE_CODE")));

                      int si = rs.getInt("SYNONYM_IND");
                      if (! rs.wasNull()){
                          tsca.setSynonymInd(new Long(si));
                      }

                      int isc = rs.getInt("ITEM_STATE_COLUMN");
                      if (! rs.wasNull()){
                          tsca.setItemStateColumn(new Long(isc));
                      }


                      tsca.setDefaultValue(rs.getString("DEFAULT_VALUE"));
                      tsca.setDefaultValue2(rs.getString("DEFAULT_VALUE2"));
                      tscAttrList.add(tsca);
                    } // end of while loop
                    // Stores the final group, which the loop never stores itself because no later
                    // id change follows it. With no attribute rows at all, this puts the empty
                    // list under key 0.
                    tscAttrMap.put(new Long(lastTSCId),tscAttrList);
                    // put them to the TSC objs
                    textSearchConfigIterator =
                            textSearchConfigList.iterator();
                     while (textSearchConfigIterator.hasNext()) {
                               textSearchConfig =
                                textSearchConfigIterator.
                                    next();

                        // The lookup uses the config's Long id, matching the Long keys built
                        // above. A config without attribute rows gets null here and keeps the
                        // attribute set it was constructed with.
                        textSearchConfigAttrList = tscAttrMap.get(textSearchConfig.getTextSearchConfigId());
                        if (textSearchConfigAttrList != null &&
                             (textSearchConfigAttrList.size() > 0)) {
                             textSearchConfigAttrsHashSet =
                                                new HashSet<BtextSearchConfigAttr>();
                             textSearchConfigAttrsHashSet.addAll(
                                                 textSearchConfigAttrList);
                           textSearchConfig.setBtextSearchConfigAttrs(
                                              textSearchConfigAttrsHashSet);
                             } // of the size range
                        } // end of outter while loop
                 } // end of bracket for atter list
                    getLogger().fine(
                         " load TextSearchConfigAttr objs: PTime = " + (System.currentTimeMillis() - sTime));
                     sTime = System.currentTimeMillis();
            }
           getLogger().fine(
                "Total  PTime = " + (System.currentTimeMillis() - totalTime));
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
        }
        finally {
          try {
              // Errors while closing the result set, the statement or the JDBC connection are
              // ignored. Only a failure to close the Hibernate session becomes a CatalogException.
              if (rs != null) { rs.close(); }
          } catch (Exception e) { }
          try {
              if (st != null) { st.close(); }
          } catch (Exception e) { }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { profileId };
                throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs, e, bsession);
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) { }
        }
        getLogger().finest("Exit");
        return textSearchConfigList;
    }


// creates a clause that ensures that only a given user's stuff is chosen
    // this clause is designed for HQL only
    /**
     * getTextSearchConfigNonSystemSearchClause
     * @param objName string string
     * @param buser buser
     * @param session session
     * @throws Exception Exception
     * @return string  string
     */
    private static String getTextSearchConfigNonSystemSearchClause(String
            objName, Buser buser, Session session) throws Exception {

        // Returns a single space when isSystemUser reports a system user, so the WHERE clause
        // continues directly with the caller's next condition. Otherwise it returns an owner
        // filter ending in AND, which the caller must follow with another condition. For object
        // name tsc and user 42 the result is (tsc.buser.userId is null OR (tsc.buser.userId = 42
        // OR tsc.sharedInd = 1)) AND.
        String result = " ";
        // not system user
        if ( !DataAccessHelper.isSystemUser(buser)) {
            // should be with this user, or shared
            result = "(" + objName + "." + "buser" + "." + "userId" +
                     " is null " + " OR (" + objName + "." + "buser" +
                     "." + "userId" + " = " + buser.getUserId().intValue() +
                     " OR " + objName + "." + "sharedInd" +
                     " = 1)) AND ";

        }
        return result;
    }

    // used by the getTextSearchConfigListForRepoAndProfile method
    private static String getTextSearchConfigNonSystemSearchClauseNoHibernate(Buser buser,
            Session session) throws Exception {

        // Same rule as the HQL variant, but with the column names USER_ID and SHARED_IND, for the
        // native SQL in getTextSearchConfigListForRepoAndProfile. For user 42 it yields (USER_ID
        // is null OR (USER_ID = 42 OR SHARED_IND = 1)) AND.
        String result = " ";
        // not system user
        if ( !DataAccessHelper.isSystemUser(buser)) {
            // should be with this user, or shared
            result = "(" + "USER_ID is null " + " OR (" + "USER_ID = " + buser.getUserId().intValue() +
                     " OR " + "SHARED_IND = 1)) AND ";

        }
        return result;
    }


    /**
     * This method gets a list of text search configs for a given profile and
     * its master repositories.
     * @param profileId The unique identifide for the profile.
     * @param bsession The session data for the current request including the user.
     * @return list of text search config.
     * @exception CatalogException Thrown if there is an error
     *     retrieving the text search config attributes.
     */

    public List<BtextSearchConfig> getTextSearchConfigListForProfileAndRepositories(Long profileId,
            Bsession bsession)
            throws CatalogException {
        // Starts as an empty list, returned unchanged when neither the profile nor any of its
        // repositories is readable.
        List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            long sTime = System.currentTimeMillis();
             long totalTime = sTime;

            ArrayList<SortCriteria> sortCriteriaList = new
                    ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            ArrayList<SearchCriteria> searchCriteriaList = null;
            List<?> curList = null;
            long curUserId = bsession.getBuser().getUserId();
            boolean hasProfilePermission = true;

                // The profile is always queried directly; this method does not consult
                // DataCacheManager.
                searchCriteriaList = new ArrayList<SearchCriteria>();
                SearchCriteria pSearchCriteria = new
                        SearchCriteria("profileId", "=", profileId);
                searchCriteriaList.add(pSearchCriteria);
                curList =
                        DataAccessHelper.executeQuery(
                                bsession, session, new Bprofile(),
                                searchCriteriaList, sortCriteriaList);

            // An unknown profile is an error. For users other than id 1, an unreadable profile
            // only clears hasProfilePermission, so configs on readable repositories can still be
            // returned.
            if ( (curList == null) || (curList.size() != 1)) {
                getLogger().severe("Invalid profile, id = " + profileId);
                Object[] vargs = new Object[] { profileId };
                throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs, bsession);
            }
            // else
            if (curUserId != 1) {
                Bprofile profile = (Bprofile) curList.get(0);
                if (!profile.canRead()) {
                    hasProfilePermission = false;
                    getLogger().warning(
                            "No read on the profile, id = " + profileId);
                }
            }
           getLogger().fine(
                " load/check profile: PTime = " + (System.currentTimeMillis() - sTime));
           sTime = System.currentTimeMillis();

// get the master repositories for the given profile
            List<BmasterRepository>  masterRepoList = null;
            StringBuffer masterRepoIdBuf = null;
            // Loads every master repository of the profile and keeps the ids of those the user may
            // read. User id 1 reads all of them, and null entries are skipped.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria mSearchCriteria = new
                    SearchCriteria("bprofile.profileId", "=", profileId);
            searchCriteriaList.add(mSearchCriteria);
            masterRepoList =
                    DataAccessHelper.executeQuery(
                            bsession, session, new BmasterRepository(),
                            searchCriteriaList, sortCriteriaList);
            // check this profile
            if ((masterRepoList != null) && (masterRepoList.size() > 0)){
                Iterator<BmasterRepository> masterRepoIterator = masterRepoList.iterator();
                BmasterRepository masterRepository = null;
                  while (masterRepoIterator.hasNext()){
                      masterRepository = masterRepoIterator.next();
                      if (masterRepository == null){
                          continue; // skip missing entries
                      }
                      // check if he can read the repo
                      if (curUserId == 1 || masterRepository.canRead()){
                        // masterRepoIdBuf stays null until the first readable repository is found.
                        // Null therefore means none is readable, and the repository filter is left
                        // out. Readable ids 12 and 15 give the text 12,15.
                        if (masterRepoIdBuf == null){
                            masterRepoIdBuf = new StringBuffer();
                        } // first time
                        else{
                            masterRepoIdBuf.append(",");
                        } // not the first one
                        masterRepoIdBuf.append(masterRepository.getMasterRepositoryId().toString());
                      }// end of perm check
                  }

               }
         // end of master repository id list
           getLogger().fine(
                " load/check MasterRepo for the given profile: PTime = " + (System.currentTimeMillis() - sTime));
           sTime = System.currentTimeMillis();
           getLogger().fine(
                " load/check CustomerRepo: PTime = " + (System.currentTimeMillis() - sTime));
           sTime = System.currentTimeMillis();

            // If the profile is unreadable and no repository is readable, no query runs and the
            // empty list from the start is returned.
            if (hasProfilePermission || masterRepoIdBuf != null) {

                // HQL with the profile id bound as :obj_profileId and the repository ids inlined.
                // For a system user with profile 5 and readable ids 12 and 15 the text is: from
                // BtextSearchConfig as obj where ( obj.bprofile.profileId = :obj_profileId OR
                // obj.bmasterRepository.masterRepositoryId in (12,15) ) order by name.
                StringBuffer sqlStrBuf =
                        new StringBuffer(
                                "from BtextSearchConfig as obj where ");
                sqlStrBuf.append(getTextSearchConfigNonSystemSearchClause("obj", bsession.getBuser(), session));
                sqlStrBuf.append("(");

                if (hasProfilePermission) {
                    sqlStrBuf.append(" obj.bprofile.profileId = :obj_profileId ");
                        if (masterRepoIdBuf != null){
                        sqlStrBuf.append(" OR ");
                        }
                }
                if (masterRepoIdBuf != null){
                    sqlStrBuf.append(" obj.bmasterRepository.masterRepositoryId");
                    sqlStrBuf.append(" in (");
                    sqlStrBuf.append(masterRepoIdBuf.toString());
                    sqlStrBuf.append(") ");
                }
                sqlStrBuf.append(")");
                sqlStrBuf.append(" order by name");
                Query query = session.createQuery(sqlStrBuf.toString());
                // The parameter is bound only when the profile part was added, matching the text
                // built above, so no named parameter is left without a value.
                if (hasProfilePermission) {
                  query.setParameter("obj_profileId", profileId);
                }
             // Unlike getTextSearchConfigListForRepoAndProfile, temporary configs are not filtered
             // out, and the rows are loaded as entities through Hibernate rather than read from
             // JDBC columns.
             textSearchConfigList = query.list();
             getLogger().fine(
                             " load TextSearchConfig objs PTime = " + (System.currentTimeMillis() - sTime));
             sTime = System.currentTimeMillis();
            // continued... load the text search attr objs now
                 if ((textSearchConfigList != null) &&
                     (textSearchConfigList.size() > 0)) {
                      Iterator<BtextSearchConfig> textSearchConfigIterator =
                             textSearchConfigList.iterator();
                     BtextSearchConfig textSearchConfig = null;
                     List<BtextSearchConfigAttr> textSearchConfigAttrList =
                             null;
                     sortCriteriaList = new ArrayList<SortCriteria>();
                     HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet =
                             null;
                     SearchCriteria tSearchCriteria = null;
                     // One attribute query runs per config. Each config's set is reset to empty
                     // first, so configs without attribute rows return an empty set.
                     while (textSearchConfigIterator.hasNext()) {

                            textSearchConfig =
                                    textSearchConfigIterator.next();
                          textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                         searchCriteriaList = new ArrayList<SearchCriteria>();
                         tSearchCriteria =
                                 new SearchCriteria(
                                         "btextSearchConfig.textSearchConfigId",
                                         "=",
                                         textSearchConfig.getTextSearchConfigId());
                         searchCriteriaList.add(tSearchCriteria);
                         textSearchConfigAttrList =
                                 DataAccessHelper.executeQuery(bsession, session,
                                                           new BtextSearchConfigAttr(),
                                                           searchCriteriaList,
                                                           sortCriteriaList);
                         if (textSearchConfigAttrList != null &&
                             (textSearchConfigAttrList.size() > 0)) {
                             textSearchConfigAttrsHashSet =
                                 new HashSet<BtextSearchConfigAttr>();
                             textSearchConfigAttrsHashSet.addAll(
                                 textSearchConfigAttrList);
                             textSearchConfig.setBtextSearchConfigAttrs(
                                 textSearchConfigAttrsHashSet);
                         }
                     } // end of outter while loop


                 }
                    getLogger().fine(
                         " load TextSearchConfigAttr objs: PTime = " + (System.currentTimeMillis() - sTime));
                     sTime = System.currentTimeMillis();
            }
           getLogger().fine(
                "Total  PTime = " + (System.currentTimeMillis() - totalTime));
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
        }
        finally {
          try {
            if (chSession != null) {
              chSession.closeIfLocal();
            }
          }
          catch (Exception e) {
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
          }
        }


        getLogger().finest("Exit");

        return textSearchConfigList;
    }


    /**
     * This method gets a list of text search configs for a given profile and
     * no repositories.
     * @param profileId The unique identifide for the profile.
     * @param bsession The session data for the current request including the user.
     * @return list of text search config.
     * @exception CatalogException Thrown if there is an error
     *     retrieving the text search config attributes.
     */

    public List<BtextSearchConfig> getTextSearchConfigList(Long profileId,
            Bsession bsession)
            throws CatalogException {
        List<BtextSearchConfig> textSearchConfigList = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            int curUserId = bsession.getBuser().getUserId().intValue();
             ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
             SearchCriteria pSearchCriteria = new
                     SearchCriteria("profileId", "=", profileId);
             searchCriteriaList.add(pSearchCriteria);
             List<Bprofile> curList =
                     DataAccessHelper.executeQuery(
                             bsession, session, new Bprofile(),
                             searchCriteriaList, new ArrayList<SortCriteria>());

             // Zero or several profiles raise invalidProfile. Unlike the two
             // profile-and-repository list methods, an unreadable profile is an error here with
             // noReadOnProfile; user id 1 skips that check.
             if ( (curList == null) || (curList.size() != 1)) {
                Object[] vargs = new Object[] { profileId };
                throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs, bsession);
            }
            // else
            if (curUserId != 1) {
                Bprofile profile = curList.get(0);
                if (!profile.canRead()) {
                    Object[] vargs = new Object[] { profileId };
                    throw new CatalogException(AUDIT_COMPONENT,
                                           "repository.facade.error.getTextSearchConfigList.noReadOnProfile",
                                           vargs, bsession);
                }
            }

            // Only configs placed directly on the profile are returned, not those on its
            // repositories. For user 42 and profile 5 the query reads: from BtextSearchConfig tsc
            // where (tsc.buser.userId is null OR (tsc.buser.userId = 42 OR tsc.sharedInd = 1)) AND
            // tsc.bprofile.profileId = 5 order by name.
            String sql = "from BtextSearchConfig tsc where ";
            sql += getTextSearchConfigNonSystemSearchClause("tsc", bsession.getBuser(), session);
            sql += "tsc."+"bprofile"+"."+ "profileId"+ " = " + profileId.intValue();
            sql+= " order by " + "name";
            getLogger().log(Level.FINE,
                                  "textSearchConfig Query: " + sql);
            Query query = session.createQuery(sql);
            textSearchConfigList = query.list();

             if ( (textSearchConfigList != null) &&
                     (textSearchConfigList.size() > 0)) {
                  Iterator<BtextSearchConfig> textSearchConfigIterator =
                         textSearchConfigList.iterator();
                 BtextSearchConfig textSearchConfig = null;
                 List<BtextSearchConfigAttr> textSearchConfigAttrList =
                         null;
                  ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
                 HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet =
                         null;
                 // One attribute query runs per config, with each set reset to empty first, the
                 // same pattern as the repository list method.
                 while (textSearchConfigIterator.hasNext()) {
                         textSearchConfig =
                                 textSearchConfigIterator.next();
                         textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                         searchCriteriaList = new ArrayList<SearchCriteria>();
                         SearchCriteria searchCriteria =
                                 new SearchCriteria(
                                         "btextSearchConfig.textSearchConfigId",
                                         "=",
                                         textSearchConfig.getTextSearchConfigId());
                         searchCriteriaList.add(searchCriteria);
                         textSearchConfigAttrList =
                                 (List<BtextSearchConfigAttr>) DataAccessHelper.executeQuery(bsession, session,
                                                           new BtextSearchConfigAttr(),
                                                           searchCriteriaList,
                                                           sortCriteriaList);
                         if (textSearchConfigAttrList != null &&
                             (textSearchConfigAttrList.size() > 0)) {
                             textSearchConfigAttrsHashSet =
                                 new HashSet<BtextSearchConfigAttr>();
                             textSearchConfigAttrsHashSet.addAll(
                                 textSearchConfigAttrList);
                               textSearchConfig.setBtextSearchConfigAttrs(
                                 textSearchConfigAttrsHashSet);
                         }
                 } // end of outter while loop

            } // end of if for the list
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
        }
        finally {
          try {
            if (chSession != null) {
              chSession.closeIfLocal();
            }
          }
          catch (Exception e) {
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException(AUDIT_COMPONENT,
                                       "repository.facade.error.getTextSearchConfigList",
                                       vargs, e, bsession);
          }
        }

        getLogger().finest("Exit");

        return textSearchConfigList;
    }


    /**
    * This method stores a BTEXT_SEARCH_CONFIG_ATTR object under its parent
    * BTEXT_SEARCH_CONFIG.
    *
    * @param textSearchConfigAttr The BTEXT_SEARCH_CONFIG_ATTR object.
    * @param bsession The session data for the current request
    * @return BtextSearchConfigAttr One BtextSearchConfigAttr object reflecting :
    *         the newly added BtextSearchConfigAttr.
    * @throws CatalogException A catalog exception is thrown if it is unable to save the text search config object/attribs
    */
   public BtextSearchConfigAttr storeTextSearchConfigAttr(BtextSearchConfigAttr textSearchConfigAttr,
                                                      Bsession bsession) throws CatalogException {

       // The attribute must name its parent through getBtextSearchConfig. That parent object is
       // what gets saved when it is new, and what the attribute points at on return.
       if ((textSearchConfigAttr == null)
               || (textSearchConfigAttr.getBtextSearchConfig() == null)) {
           getLogger().severe("empty object");
           Object[] vargs = new Object[] {};
           throw new CatalogException(
                   AUDIT_COMPONENT,
                   "repository.facade.error.storeTextSearchConfig.emptyObj",
                   vargs, bsession);
       }
       BtextSearchConfig textSearchConfig = textSearchConfigAttr.getBtextSearchConfig();

       String name = textSearchConfig.getName();
       // A nameless parent gets a generated name, TSC_TEMP_ followed by the current milliseconds;
       // at time 1000 this gives TSC_TEMP_1000. The name is set on the caller's object before the
       // duplicate check.
       if (name == null || name.equals("")) {
          // create a temp name for the text search config
          name = "TSC_TEMP_" + System.currentTimeMillis();
          textSearchConfig.setName(name);
       } // end if
       Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();

       Transaction trx = null;
       CustomHibernateSession chSession = null;

       try {

           chSession = new CustomHibernateSession(factory);
           Session session = chSession.getSession();

           // Update permission is checked against the parent's Buser owner, so an existing parent
           // must carry a Buser. System users skip the check, and user id 1 has no special case.
           if (textSearchConfigId != null && textSearchConfigId > 0) {
               // make sure you can update the record
               long curUserId = bsession.getBuser().getUserId();
               if ( !DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)
                   && (curUserId != textSearchConfig.getBuser().getUserId().longValue())) {
                   getLogger().severe(
                           "No save permission for the textSearchConfig object, its id is " +
                           textSearchConfigId);
                   Object[] vargs = new Object[] { };
                   throw new CatalogException(AUDIT_COMPONENT,
                                              "repository.facade.error.storeTextSearchConfig.noSavePermission",
                                              vargs, bsession);

               }
           }

           getLogger().finest("Enter - ");

           trx = session.beginTransaction();

           // The duplicate check runs before a new parent is saved. With a null id, any config
           // with the same name in an overlapping scope counts as a duplicate.
           if (checkDuplicateTextSearchName(textSearchConfig, session)) {
               Object[] vargs = new Object[] { name };
               throw new CatalogException(AUDIT_COMPONENT,
                       "repository.facade.error.storeTextSearchConfig.duplicateName",
                       vargs, bsession);
           }


           session.flush();

           // a new parent config is stored first, owned by the user, so the attribute gets its id
           if (textSearchConfigId == null || textSearchConfigId <= 0) {
               // Only a new parent is saved, owned by the current user and stamped with creation
               // and update data. For an existing parent this method calls saveOrUpdate on the
               // attribute alone, so no field of the config itself is written.
               Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
               textSearchConfig.setTextSearchConfigId(null);
               textSearchConfig.setBuser(new Buser());
               textSearchConfig.getBuser().setUserId(bsession.getBuser().getUserId());
               textSearchConfig.setCreatedBy(bsession.getBuser().getUserId());
               textSearchConfig.setCreationDatetime(curTimestamp);
               textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
               textSearchConfig.setLastUpdateDatetime(curTimestamp);
               session.saveOrUpdate(textSearchConfig);
           }

           BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
           curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());
           // A negative attribute id is cleared so that the attribute is inserted. A null id stays
           // null, and ids of zero or more are saved under their own id. For example, id -3
           // becomes a new row, while id 17 is saved as row 17.
           if ((textSearchConfigAttr.getTextSearchConfigAttrId() != null) && (textSearchConfigAttr.getTextSearchConfigAttrId() < 0)){
               textSearchConfigAttr.setTextSearchConfigAttrId(null);
           }

           // The id-only parent becomes the foreign-key target. It copies the parent id, which for
           // a new parent was assigned by the saveOrUpdate above.
           textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);
           if (textSearchConfigAttr.getSynonymInd() == null) {
               textSearchConfigAttr.setSynonymInd(new Long(0));
           }
           if (textSearchConfigAttr.getSearchTypeCode() == null) {
               textSearchConfigAttr.setSearchTypeCode(new Long(0));
           }

           session.saveOrUpdate(textSearchConfigAttr);

             DataAccessHelper.commitHibernateTrx(trx);
           // Set after the commit, so the attribute returned to the caller points at the full
           // parent, which for a new parent now carries its generated id.
           textSearchConfigAttr.setBtextSearchConfig(textSearchConfig); // to get back its connection
       }
       catch (Exception e) {
           getLogger().severe("EXCEPTION: " + e.getMessage());
           getLogger().severe(e);
           try {
               DataAccessHelper.handleSessionException(trx);
           }
           catch (Exception ee) {
               getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
           }

           if (e instanceof CatalogException) {
               throw (CatalogException)e;
           }
           Object[] vargs = new Object[] { e.getMessage() };
           throw new CatalogException(AUDIT_COMPONENT,
                                  "repository.facade.error.storeTextSearchConfig",
                                  vargs, e, bsession);
       }
       finally {
           try {
               if (chSession != null) {
                   chSession.closeIfLocal();
               }
           }
           catch (Exception e) {
               getLogger().log(Level.SEVERE,
                               "EXCEPTION: " + e.getMessage());

               Object[] vargs = new Object[] { e.getMessage() };
               throw new CatalogException(AUDIT_COMPONENT,
                                      "repository.facade.error.storeTextSearchConfig",
                                      vargs, e, bsession);
           }
       }


       getLogger().finest("Exit");

       return textSearchConfigAttr;
   }


  /**
   * This method deletes a BTEXT_SEARCH_CONFIG_ATTR object...
   *
   * @param textSearchConfigId The BtextSearchConfig object ID.
   * @param textSearchConfigAttrId The BtextSearchConfigAttr object ID.
   * @param bsession The session data for the current request
   * @return True if the object was deleted successfully.
   * @throws CatalogException A catalog exception.
   */

  public boolean deleteTextSearchConfigAttr(Long textSearchConfigId,
                                        Long textSearchConfigAttrId,
                                    Bsession bsession) throws
          CatalogException {
      // Only the parent id is checked for null. The attribute id is passed on to sessionDelete as
      // given.
      if (textSearchConfigId == null) {
          Object[] vargs = new Object[] { };
          throw new CatalogException(AUDIT_COMPONENT,
                                     "repository.facade.error.deleteTextSearchConfig.emptyId",
                                     vargs, bsession);
      }
      // The parent id is inlined into the HQL text, and the attribute id is passed as the id
      // parameter. For parent 40 and attribute 7 the prefix is from BtextSearchConfigAttr tsca
      // where tsca.btextSearchConfig.textSearchConfigId = 40 and tsca.textSearchConfigAttrId, with
      // 7 as the value.
      long parentId = textSearchConfigId.longValue();

      Transaction trx = null;
      CustomHibernateSession chSession = null;
      getLogger().log(Level.FINE, "Enter");
      try {


          chSession = new CustomHibernateSession(factory);
          Session session = chSession.getSession();

          // check to see whether the user can do this or not
          long curUserId = bsession.getBuser().getUserId();
          // Permission follows deleteTextSearchConfig: users who are not system users must be the
          // parent's creator. The parent is loaded with its attributes through
          // getTextSearchConfigById in a session of its own.
          if ( !DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
              BtextSearchConfig textSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
              if (curUserId != textSearchConfig.getCreatedBy().longValue()) {
                  getLogger().severe("No delete permission for the textSearchConfig object, its id is " +
                                   textSearchConfigId);
                  Object[] vargs = new Object[] { textSearchConfigId };
                  throw new CatalogException(AUDIT_COMPONENT,
                                        "repository.facade.error.deleteTextSearchConfig.noPermission",
                                        vargs, bsession);
              }
          }

          getLogger().finest("Enter - ");

          trx = session.beginTransaction();


          // Delete the text search config attribute
          DataAccessHelper.sessionDelete(session,
                         "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId = "
                         + parentId + " and tsca.textSearchConfigAttrId",
                         "id", textSearchConfigAttrId);

         DataAccessHelper.commitHibernateTrx(trx);
      }
      catch (Exception e) {
          getLogger().severe("EXCEPTION: " + e.getMessage());
          getLogger().severe(e);
          try {
              DataAccessHelper.handleSessionException(trx);
          }
          catch (Exception ee) {
              getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
          }

          if (e instanceof CatalogException) {
              throw (CatalogException)e;
          }

          Object[] vargs = new Object[] { textSearchConfigId, e.getMessage() };
          throw new CatalogException(AUDIT_COMPONENT,
                                 "repository.facade.error.deleteTextSearchConfig",
                                 vargs, e, bsession);
      }
      finally {
          try {
              if (chSession != null) {
                  chSession.closeIfLocal();
              }
          }
          catch (Exception e) {
              getLogger().log(Level.SEVERE,
                              "EXCEPTION: " + e.getMessage());

              Object[] vargs = new Object[] { textSearchConfigId, e.getMessage() };
              throw new CatalogException(AUDIT_COMPONENT,
                                     "repository.facade.error.deleteTextSearchConfig",
                                     vargs, e, bsession);
          }
      }

      getLogger().finest("Exit");

      // On a normal return the result is always true; every failure is reported by exception.
      return true;
  }     
}
