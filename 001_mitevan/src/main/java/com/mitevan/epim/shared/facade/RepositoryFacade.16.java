package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for repository groups and text search configurations. Each public method opens its own
 * CustomHibernateSession from the factory, and closes it with closeIfLocal in a finally block.
 */
public class RepositoryFacade
    extends BaseFacade
{
    /**
     * Source of every CustomHibernateSession opened here. It must be set before any method is
     * called, since each method builds its session from it.
     */
    private SessionFactory    factory;

    /**
     * delete BrepositoryGroup from database
     *
     * @param repositoryGroupId
     * @param bsession
     * @return boolean
     * @throws CatalogException
     */
    public boolean deleteRepositoryGroup(final Long repositoryGroupId,
                                         final Bsession bsession)
        throws CatalogException
    {
        // Never changed; the method returns true whenever it returns at all, and every failure
        // surfaces as a CatalogException.
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        // Every exception raised in this block, including the CatalogExceptions thrown above, is
        // caught below and wrapped in the generic deleteGroup error, with the specific error kept
        // as the cause.
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            // load the repository group to check the delete privilege
            final ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            final SearchCriteria searchCriteria = new SearchCriteria(
                                                                     "repositoryGroupId",
                                                                     "=",
                                                                     repositoryGroupId);
            searchList.add(searchCriteria);
            final ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            BrepositoryGroup repoGroup = null;
            final List<BrepositoryGroup> groupList = DataAccessHelper.executeQuery(bsession,
                                                                                   session,
                                                                                   new BrepositoryGroup(),
                                                                                   searchList,
                                                                                   sortList);
            // Only an exact single match is used. Zero or several rows leave repoGroup null, which
            // is reported as a privilege error with an empty name.
            if (groupList.size() == 1)
            {
                repoGroup = groupList.get(0);
            }
            if (repoGroup == null || !repoGroup.canDelete())
            {
                final Object[] vargs = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete",
                                                                                bsession),
                                        repoGroup == null ? "" : repoGroup.getName() };
                throw new CatalogException("repository.facade",
                                           "facade.privilege.error",
                                           vargs,
                                           bsession);
            }
            // The group loaded for the privilege check is detached before the delete runs, so the
            // session no longer tracks that instance. Pending session work is then flushed.
            session.evict(repoGroup);
            session.flush();
            // Group id 1 is refused even when the caller holds the delete privilege. The privilege
            // check runs first, so a caller without the privilege sees the privilege error rather
            // than this one.
            if (repositoryGroupId.intValue() == 1)
            {
                final Object[] vargs = { repoGroup.getName() };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.deleteRepositoryGroup.default",
                                           vargs,
                                           bsession);
            }
            // The transaction starts only after all checks pass, so a refused delete never opens
            // one.
            trx = session.beginTransaction();
            DataAccessHelper.sessionDelete(session,
                                           "from BrepositoryGroup g where g.repositoryGroupId",
                                           "id",
                                           repositoryGroupId);
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (final Exception e)
        {
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            // trx is still null when the failure happened before the transaction began. Errors
            // from this rollback handling are only logged, and the original error is still wrapped
            // and thrown.
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (final Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            final Object[] vargs = { repositoryGroupId };
            throw new CatalogException("repository.facade",
                                       "admin.facade.error.deleteGroup",
                                       vargs,
                                       e,
                                       bsession);
        }
        finally
        {
            // An exception thrown from this finally block replaces any exception already
            // propagating, and it also turns an otherwise successful call into a failure.
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                Object[] vargs = {};
                throw new CatalogException("repository.facade",
                                           "admin.facade.error.deleteGroup",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    } // eof deleteRepositoryGroup(....)

    /**
     * get objects depend on target BrepositoryGroup
     *
     * @param repositoryGroupId
     * @param bsession
     * @return ArrayList<String>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getRepositoryGroupDependencyList(final Long repositoryGroupId,
                                                              final Bsession bsession)
        throws CatalogException
    {
        final ArrayList<String> dependencyList = new ArrayList<String>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            final ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            final SearchCriteria searchCriteria = new SearchCriteria(
                                                                     "brepositoryGroup.repositoryGroupId",
                                                                     "=",
                                                                     repositoryGroupId);
            searchList.add(searchCriteria);
            final ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);
            final List<BmasterRepository> repositoryList = DataAccessHelper.executeQuery(bsession,
                                                                                         session,
                                                                                         new BmasterRepository(),
                                                                                         searchList,
                                                                                         sortList);
            final Iterator<BmasterRepository> iter = repositoryList.iterator();
            final String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.master.repos",
                                                                          bsession,
                                                                          "Master Repository");
            while (iter.hasNext())
            {
                final BmasterRepository obj = iter.next();
                dependencyList.add(obj.getName() + " (" + objType + ")");
            }
        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            final Object[] vargs = { repositoryGroupId };
            throw new CatalogException("repository.facade",
                                       "repository.facade.error.getRepositoryGroupDependencyList",
                                       vargs,
                                       e,
                                       bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { repositoryGroupId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getRepositoryGroupDependencyList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return dependencyList;
    } // eof getRepositoryGroupDependencyList(...)

    // repositoryType is not used; attributes are always loaded
    public List<BtextSearchConfig> getTextSearchConfigList(final Long repositoryId,
                                                           final Long repositoryType,
                                                           final Bsession bsession)
        throws CatalogException
    {
        return (getTextSearchConfigList(repositoryId, true, bsession));
    } // eof getTextSearchConfigList

    /**
     * get BtextSearchConfig object list
     * 
     * @param repositoryId
     * @param includeDetail
     * @param bsession
     * @return List<BtextSearchConfig>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public List<BtextSearchConfig> getTextSearchConfigList(final Long repositoryId,
                                                           final boolean includeDetail,
                                                           final Bsession bsession)
        throws CatalogException
    {
        List<BtextSearchConfig> textSearchConfigList = null;
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            getLogger().finest("Enter - repositoryId = " + repositoryId);
            final long curUserId = bsession.getBuser().getUserId();
            // check to see the repository can be accessed by the current user
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria curSearchCriteria = new SearchCriteria(
                                                                  "masterRepositoryId",
                                                                  "=",
                                                                  repositoryId);
            searchCriteriaList.add(curSearchCriteria);
            BaseValueObject bvo = null;
            bvo = new BmasterRepository();
            final List<?> curRepoList = DataAccessHelper.executeQuery(bsession,
                                                                      session,
                                                                      bvo,
                                                                      searchCriteriaList,
                                                                      new ArrayList<SortCriteria>());
            // The repository id must match exactly one row; zero or several matches fail with
            // invalidRepo before any config is read.
            if (curRepoList == null || curRepoList.size() != 1)
            {
                final Object[] vargs = { repositoryId }; // single error
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList.invalidRepo",
                                           vargs,
                                           bsession);
            }
            // User id 1 skips the repository read check; every other user needs read access or the
            // call fails.
            if (curUserId != 1)
            {
                // check if user can read the repository
                bvo = (BaseValueObject) curRepoList.get(0);
                if (!bvo.canRead())
                {
                    final Object[] vargs = { repositoryId }; // single error
                    throw new CatalogException("repository.facade",
                                               "repository.facade.error.getTextSearchConfigList.noReadOnRepository",
                                               vargs,
                                               bsession);
                }
            }
            searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria(
                                                               "bmasterRepository.masterRepositoryId",
                                                               "=",
                                                               repositoryId);
            searchCriteriaList.add(searchCriteria);
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            textSearchConfigList = DataAccessHelper.executeQuery(bsession,
                                                                 session,
                                                                 new BtextSearchConfig(),
                                                                 searchCriteriaList,
                                                                 sortCriteriaList);
            if (includeDetail && textSearchConfigList != null && textSearchConfigList.size() > 0)
            {
                final Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
                BtextSearchConfig textSearchConfig = null;
                List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                // Attributes are fetched unsorted; they go into a HashSet, which keeps no order
                // anyway.
                sortCriteriaList = new ArrayList<SortCriteria>();
                HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
                while (textSearchConfigIterator.hasNext())
                {
                    textSearchConfig = textSearchConfigIterator.next();
                    // The attribute set is reset to empty before the query, so a config with no
                    // attributes ends with an empty set instead of whatever it held before.
                    textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId",
                                                        "=",
                                                        textSearchConfig.getTextSearchConfigId());
                    searchCriteriaList.add(searchCriteria);
                    textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession,
                                                                             session,
                                                                             new BtextSearchConfigAttr(),
                                                                             searchCriteriaList,
                                                                             sortCriteriaList);
                    if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0)
                    {
                        textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
                        textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                        textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
                    }
                } // eof textSearchConfigList
            } // eof if includeDetail

        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // CatalogExceptions raised by the checks above pass through unchanged, so callers see
            // invalidRepo or noReadOnRepository. Other failures are wrapped with the repository
            // id.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            else
            {
                final Object[] vargs = { repositoryId, null };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { repositoryId, null };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }

        getLogger().finest("Exit");
        return textSearchConfigList;

    } // eof getTextSearchConfigList

    /**
     * get textSearchConfigList by profileId. If user has the profile and
     * masterRepositories.
     * 
     * @param profileId
     * @param bsession
     * @return List<BtextSearchConfig>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public List<BtextSearchConfig> getTextSearchConfigListForProfileAndRepositories(Long profileId,
                                                                                    final Bsession bsession)
        throws CatalogException
    {
        List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            // sTime is reset after each phase so every log line shows that phase alone; totalTime
            // stays at the start for the overall figure.
            long sTime = System.currentTimeMillis();
            final long totalTime = sTime;
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            ArrayList<SearchCriteria> searchCriteriaList = null;
            List<Bprofile> curList = null;
            final long curUserId = bsession.getBuser().getUserId();
            boolean hasProfilePermission = true;
            // check to see target profile can be accessed by the current user
            // passing in the profileId.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            final SearchCriteria pSearchCriteria = new SearchCriteria(
                                                                      "profileId",
                                                                      "=",
                                                                      profileId);
            searchCriteriaList.add(pSearchCriteria);
            curList = DataAccessHelper.executeQuery(bsession,
                                                    session,
                                                    new Bprofile(),
                                                    searchCriteriaList,
                                                    sortCriteriaList);
            // The profile id must match exactly one row; otherwise the call fails with
            // invalidProfile, whatever repositories exist.
            if (curList == null || curList.size() != 1)
            {
                getLogger().severe("Invalid profile, id = " + profileId);
                final Object[] vargs = { profileId }; // single error
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs,
                                           bsession);
            }
            if (curUserId != 1)
            {
                // check if user can read the given profile
                final Bprofile profile = curList.get(0);
                // Unlike the profile-only lookup, an unreadable profile does not fail here. It
                // only drops the profile clause, and the caller may still get configs through the
                // repositories it can read.
                if (!profile.canRead())
                {
                    hasProfilePermission = false;
                    getLogger().warning("No read on the profile, id = " + profileId);
                }
            }
            getLogger().fine(" load/check profile: PTime = " + (System.currentTimeMillis() - sTime));
            sTime = System.currentTimeMillis();
            List<BmasterRepository> masterRepoList = null;
            StringBuffer masterRepoIdBuf = null;
            // get masterRepositories for the given profile.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            final SearchCriteria mSearchCriteria = new SearchCriteria(
                                                                      "bprofile.profileId",
                                                                      "=",
                                                                      profileId);
            searchCriteriaList.add(mSearchCriteria);
            // Reuses the name sort from the profile lookup, so the repository ids are joined in
            // name order.
            masterRepoList = DataAccessHelper.executeQuery(bsession,
                                                           session,
                                                           new BmasterRepository(),
                                                           searchCriteriaList,
                                                           sortCriteriaList);
            if (masterRepoList != null && masterRepoList.size() > 0)
            {
                final Iterator<BmasterRepository> masterRepoIterator = masterRepoList.iterator();

                BmasterRepository masterRepository = null;
                while (masterRepoIterator.hasNext())
                {
                    masterRepository = masterRepoIterator.next();
                    // Null entries in the result are skipped, so they never add a stray comma to
                    // the id list.
                    if (masterRepository != null)
                    {
                        // User id 1 takes every repository of the profile without a read check;
                        // any other user keeps only those it can read. Kept ids are joined with
                        // commas, so ids 3 and 7 become "3,7".
                        if (curUserId == 1 || masterRepository.canRead())
                        {
                            if (masterRepoIdBuf == null)
                            {
                                masterRepoIdBuf = new StringBuffer();
                            }
                            else
                            {
                                masterRepoIdBuf.append(",");
                            }
                            masterRepoIdBuf.append(masterRepository.getMasterRepositoryId().toString());
                        } // eof canRead
                    } // eof != null masterRepository
                } // eof masterRepoIterator
            }
            getLogger().fine(" load/check MasterRepo for the given profile: PTime = " + (System.currentTimeMillis() - sTime));
            sTime = System.currentTimeMillis();
            // proceed if user has profile privilege or masterRepoIdBuf exists
            if (hasProfilePermission || masterRepoIdBuf != null)
            {
                // get text search config list for masterRepo and profile
                final StringBuffer sqlStrBuf = new StringBuffer("from BtextSearchConfig as obj where ");
                // With both access paths open the query reads "from BtextSearchConfig as obj where
                // obj.bprofile.profileId = :obj_profileId OR
                // obj.bmasterRepository.masterRepositoryId in (3,7) order by name". A config
                // therefore appears if it belongs to the profile or to any readable repository of
                // that profile.
                if (hasProfilePermission)
                {
                    sqlStrBuf.append(" obj.bprofile.profileId = :obj_profileId ");
                    if (masterRepoIdBuf != null)
                    {
                        sqlStrBuf.append(" OR ");
                    }
                }
                if (masterRepoIdBuf != null)
                {
                    sqlStrBuf.append(" obj.bmasterRepository.masterRepositoryId");
                    sqlStrBuf.append(" in (");
                    sqlStrBuf.append(masterRepoIdBuf.toString());
                    sqlStrBuf.append(") ");
                }
                sqlStrBuf.append(" order by name");
                Query query = session.createQuery(sqlStrBuf.toString());
                // The named parameter is bound only when the profile clause was appended.
                // Hibernate rejects a named parameter that the query text does not contain, so
                // this condition must stay in step with the one that builds the clause.
                if (hasProfilePermission)
                {
                    query.setParameter("obj_profileId",
                                       profileId);
                }
                textSearchConfigList = query.list();
                getLogger().fine(" load TextSearchConfig objs PTime = " + (System.currentTimeMillis() - sTime));
                sTime = System.currentTimeMillis();
                if (textSearchConfigList != null && textSearchConfigList.size() > 0)
                {
                    final Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
                    BtextSearchConfig textSearchConfig = null;
                    List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                    // A fresh, empty sort list replaces the name sort, so attributes are fetched
                    // without ordering.
                    sortCriteriaList = new ArrayList<SortCriteria>();
                    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
                    SearchCriteria tSearchCriteria = null;
                    while (textSearchConfigIterator.hasNext())
                    {
                        textSearchConfig = textSearchConfigIterator.next();
                        // Cleared first so that configs without attributes end with an empty set.
                        textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                        searchCriteriaList = new ArrayList<SearchCriteria>();
                        tSearchCriteria = new SearchCriteria(
                                                             "btextSearchConfig.textSearchConfigId",
                                                             "=",
                                                             textSearchConfig.getTextSearchConfigId());
                        searchCriteriaList.add(tSearchCriteria);
                        textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession,
                                                                                 session,
                                                                                 new BtextSearchConfigAttr(),
                                                                                 searchCriteriaList,
                                                                                 sortCriteriaList);
                        if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0)
                        {
                            textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
                            textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                            textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
                        }
                    } // eof textSearchConfigList
                } // eof if TextSearchConfig list
                getLogger().fine(" load TextSearchConfigAttr objs: PTime = " + (System.currentTimeMillis() - sTime));
                sTime = System.currentTimeMillis();
            }

            getLogger().fine("Total  PTime = " + (System.currentTimeMillis() - totalTime));
        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // CatalogExceptions raised above, such as invalidProfile, are rethrown as they are;
            // other failures are wrapped with the profile id.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            else
            {
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }

        getLogger().finest("Exit");
        return textSearchConfigList;
    } // eof getTextSearchConfigListForProfileAndRepositories

    /**
     * get textSearchConfigList by profileId. Note. This method will get
     * textSearchConfig by profile only!
     * 
     * @param profileId
     * @param bsession
     * @return List<BtextSearchConfig>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public List<BtextSearchConfig> getTextSearchConfigList(final Long profileId,
                                                           final Bsession bsession)
        throws CatalogException
    {
        List<BtextSearchConfig> textSearchConfigList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            // Unboxing needs a non-null user id. A null id raises an exception that is wrapped in
            // the generic getTextSearchConfigList error.
            final int curUserId = bsession.getBuser().getUserId().intValue();
            // check to see target profile can be accessed by the current user
            // passing in the profileId.
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            final SearchCriteria pSearchCriteria = new SearchCriteria(
                                                                      "profileId",
                                                                      "=",
                                                                      profileId);
            searchCriteriaList.add(pSearchCriteria);
            final List<Bprofile> curList = DataAccessHelper.executeQuery(bsession,
                                                                         session,
                                                                         new Bprofile(),
                                                                         searchCriteriaList,
                                                                         new ArrayList<SortCriteria>());
            // Exactly one profile must match; zero or several rows give invalidProfile.
            if (curList == null || curList.size() != 1)
            {
                final Object[] vargs = { profileId }; // single error
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs,
                                           bsession);
            }
            // User id 1 skips the read check; any other user without read access gets
            // noReadOnProfile.
            if (curUserId != 1)
            {
                // check if user can read the given profile
                final Bprofile profile = curList.get(0);
                if (!profile.canRead())
                {
                    final Object[] vargs = { profileId }; // single error
                    throw new CatalogException("repository.facade",
                                               "repository.facade.error.getTextSearchConfigList.noReadOnProfile",
                                               vargs,
                                               bsession);
                }
            }
            // get text search config objects which for the given profile.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria(
                                                               "bprofile.profileId",
                                                               "=",
                                                               profileId);
            searchCriteriaList.add(searchCriteria);
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            // The result may be returned as null if the query yields null, since this method
            // starts from null rather than an empty list.
            textSearchConfigList = DataAccessHelper.executeQuery(bsession,
                                                                 session,
                                                                 new BtextSearchConfig(),
                                                                 searchCriteriaList,
                                                                 sortCriteriaList);
            if (textSearchConfigList != null && textSearchConfigList.size() > 0)
            {
                final Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
                BtextSearchConfig textSearchConfig = null;
                List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                sortCriteriaList = new ArrayList<SortCriteria>();
                HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
                while (textSearchConfigIterator.hasNext())
                {
                    textSearchConfig = textSearchConfigIterator.next();
                    // Reset before the attribute query so a config with no attributes ends with an
                    // empty set.
                    textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId",
                                                        "=",
                                                        textSearchConfig.getTextSearchConfigId());
                    searchCriteriaList.add(searchCriteria);
                    textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession,
                                                                             session,
                                                                             new BtextSearchConfigAttr(),
                                                                             searchCriteriaList,
                                                                             sortCriteriaList);
                    if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0)
                    {
                        textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
                        textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                        textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
                    }
                } // eof textSearchConfigList
            } // eof if TextSearchConfig list
        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // Only non-catalog failures are wrapped, so the invalidProfile and noReadOnProfile
            // errors reach the caller intact.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            else
            {
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }

        getLogger().finest("Exit");
        return textSearchConfigList;
    } // eof getTextSearchConfigList

}
