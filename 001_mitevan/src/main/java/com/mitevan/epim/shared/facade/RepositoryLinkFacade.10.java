package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * RepositoryLinkFacade provides the api for the DA (data access) layer for the model
 * of the LinkRelationship objects and all its child objects.
 */
public class RepositoryLinkFacade extends BaseFacade
{
    private SessionFactory factory;
    
    /**
     * Retrieves a list of all the link relationship stored in the database.
     *
     * @param getDetails 
     *          boolean and you set it to true, the nested join conditions, child
     *          repositories and display attributes of each link relationship
     *          are loaded as well.
     * @param bsession the Bsession 
     * @return a List of Blink object.
     *
     * @throws CatalogException
     */
    public List<BlinkRelationship> getLinkRelationshipList(boolean getDetails, Bsession bsession) throws CatalogException 
    {
        List<BlinkRelationship> linkList = new ArrayList<BlinkRelationship>();
        BlinkRelationship linkRelationship = null;

        CustomHibernateSession chSession = null;

        try 
        {
            getLogger().log(Level.INFO, "Enter - getLinkRelationshipList ");
            // A session is opened for each call and released in finally through closeIfLocal.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria              = new ArrayList<SearchCriteria>();
            // Rows whose subTypeCode is "99" are left out of the list. The value is compared as a
            // string.
            SearchCriteria            excludeSecuritySubTypeSearchCriteria = new SearchCriteria("subTypeCode", "<>", "99");
            
            searchCriteria.add(excludeSecuritySubTypeSearchCriteria);
            // No sort criteria are passed, so the list comes back in whatever order the query
            // yields.
            linkList = (List) DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, null);

            Iterator<BlinkRelationship> linkIter = linkList.iterator();
            while (linkIter.hasNext()) 
            {
                // get associated join conditions and lazyload all the attributes
                linkRelationship = (BlinkRelationship) linkIter.next();
                
                // With getDetails false, the nested collections are never touched. If they are
                // mapped lazily, reading them after this method returns needs an open session.
                if (getDetails)
                {
                    // Calling iterator() on a lazily mapped Hibernate collection loads it, and
                    // stepping once is enough for that. This has to happen here, before the
                    // session is closed in finally, or the caller gets collections it can no
                    // longer read.
                    Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
                    if (iter.hasNext())
                    {
                        iter.next();
                    }

                    Iterator<BlinkChildRepository> iterLCR = linkRelationship.getBlinkChildRepositories().iterator();

                    BlinkChildRepository linkChildRepository = null;
                    if (iterLCR.hasNext())
                    {
                        linkChildRepository = (BlinkChildRepository) iterLCR.next();
                        // Only the first child repository's display attributes are loaded. Any
                        // other child repositories in the set are not walked.
                        Iterator<BlinkDisplayAttr> childIterator = linkChildRepository.getBlinkDisplayAttrs().iterator();
                        while (childIterator.hasNext())
                        {
                            childIterator.next();
                        }
                    }

                    // don't care the eager load the bidirectional repository link relationship
                    linkRelationship.setBrepositoryLinks(new HashSet());

                    // Like the join conditions above, touching the iterator loads these display
                    // attributes while the session is still open.
                    Iterator<BlinkDisplayAttr> iterLDA = linkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
                    if (iterLDA.hasNext())
                    {
                       iterLDA.next();
                    }
                }
            }
        }
        catch (Exception ex) 
        {
            // Every failure, including one from the query helper, reaches the caller as a
            // CatalogException with this message key and no arguments.
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            Object vargs[] = {};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationshipList", vargs, ex,
                    bsession);
        }
        finally 
        {
            // If closing fails while an exception from the catch block is already propagating, the
            // close failure replaces it, as Java does for a throw inside finally.
            try {
                if (null != chSession)
                    chSession.closeIfLocal();
            } catch (Exception ex) 
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {};
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationshipList", vargs, ex,
                                           bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return linkList;
    } // endof getLinkRelationshipList

    /**
     * Checks to see if the name of the link relationship is a duplicate.
     * If it is, but the id is NULL, then the new link relationship has a duplicate name. 
     * If the id contains a valididate id and it matches the id of the duplicate, then 
     * super admin is trying to update the link and the link is the current link being
     * updated. 
     * @param blinkRelationship
     * @param bsession the Bsession
     * 
     * @return true if either the id is NULL or negative, or the id doesn't match the id
     *         of the duplicate, i.e. the link name is a duplicate.
     * 
     * @throws CatalogException
     */
    public boolean isDuplicateLinkRelationshipName(BlinkRelationship blinkRelationship, 
                                                   Bsession          bsession
    ) throws CatalogException
    {
        // The lookup may be answered from the local cache. In that case the duplicate's id is the
        // cached one.
        BlinkRelationship duplicate = getLinkRelationship(blinkRelationship.getName(), bsession);
        if (duplicate != null) 
        {
            Long curId = blinkRelationship.getLinkRelationshipId();
            // Worked cases against a duplicate with id 7: a null id gives true, -1 gives true, 5
            // gives true, and 7 gives false. A false result means the name belongs to the record
            // being updated.
            if (curId == null || curId < 0 || (curId != null && curId.longValue() != (duplicate.getLinkRelationshipId()).longValue())) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves link relationship info for a given link relationship name.
     *
     * @param linkRelationshipName
     *            String
     * @param bsession the Bsession 
     * 
     * @return BlinkRelationship
     *
     * @throws CatalogException
     */
    public BlinkRelationship getLinkRelationship(String linkRelationshipName, Bsession bsession) throws CatalogException 
    {
        BlinkRelationship blinkRelationship = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - linkRelationshipName: " + linkRelationshipName);

        // first try to get the link from local cache
        blinkRelationship = DataCacheManager.getLinkRelationship(linkRelationshipName);
        // A cache hit returns at once. No session is opened and no "Exit" line is logged.
        if (blinkRelationship != null) 
        {
            return blinkRelationship;
        }

        try 
        {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria    = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", linkRelationshipName);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BlinkRelationship> linkRelationshipList = (List) DataAccessHelper.executeQuery(bsession,
                                                                                                   session,
                                                                                                   new BlinkRelationship(),
                                                                                                   searchCriteria,
                                                                                                   sortCriteria);
            // Only an exact single match counts. Zero matches, or more than one, leave the result
            // null and the method returns null.
            if (linkRelationshipList.size() == 1) 
            {
                blinkRelationship = (BlinkRelationship) linkRelationshipList.get(0);
            }

            // retrieve the link relationship with full details
            if (null != blinkRelationship)
            {
                Long lid   = ((BlinkRelationship) blinkRelationship).getLinkRelationshipId();
                // The match is reloaded through the id overload, so the object returned comes from
                // that lookup and not from this query.
                blinkRelationship = getLinkRelationship(lid, bsession);
            }
        }
        catch (Exception ex) 
        {
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            // The requested name is passed as the message argument so the error can show which
            // link relationship failed to load.
            Object vargs[] = { (String) linkRelationshipName };
            throw new CatalogException("repositoryLink.facade", 
                                       "repository.facade.error.getLinkRelationship",
                                       vargs, 
                                       ex,
                                       bsession);
        }
        finally 
        {
            try 
            {
                if (null != chSession)
                    chSession.closeIfLocal();
            }
            catch (Exception ex) 
            {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = { (String) linkRelationshipName };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship", vargs,
                        ex, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return blinkRelationship;
    }

    // endof getLinkRelationship

    // retrieve link relationship attached either a master repository or a code set
    private BlinkRelationship getLinkRelationship(Long parentId, 
                                                  String linkRelationshipName, 
                                                  int parentType,
                                                  boolean getRepoLink, 
                                                  Bsession bsession,
                                                  Session session) 
            throws CatalogException 
    {
        BlinkRelationship retval = null;
        
        // The session belongs to the caller. It is neither opened nor closed here.
        try 
        {
            getLogger().log(Level.INFO, "Enter - linkRelationshipName: " + linkRelationshipName);
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria    = new SearchCriteria("name", "=", linkRelationshipName);
            searchCriteriaList.add(searchCriteria);

            // here, the id should be either master repository or code set id
            if (parentType == 0) 
            {
                // it is a link relationship defined under a repository
                searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentId);
                searchCriteriaList.add(searchCriteria);
            }
            else if (parentType == 1) 
            {
                // link relationship defined under a code set
                searchCriteria = new SearchCriteria("bcodeSet.codeSetId", "=", parentId);
                searchCriteriaList.add(searchCriteria);
            }

            // now issue the query
            List<BlinkRelationship> linkRelationshipList = (List) DataAccessHelper.executeQuery(bsession, 
                                                                                                     session, 
                                                                                                     new BlinkRelationship(), 
                                                                                                     searchCriteriaList, 
                                                                                                     null);

            if (linkRelationshipList.size() == 1) 
            {
                retval = (BlinkRelationship) linkRelationshipList.get(0);
                // The bidirectional repository links are replaced with an empty set, so they are
                // never loaded through this object.
                retval.setBrepositoryLinks(new HashSet());
            }
        }
        catch (Exception ex) 
        {
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            Object vargs[] = { (String) linkRelationshipName };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship", vargs,
                    ex, bsession);
        }

        getLogger().log(Level.INFO, "Exit");
        return retval;
    }

    // endof getLinkRelationship


    /**
     * Deletes a BlinkRelationship object with a list of nested child objects. 
     * For a repository link relationship the snapshot indexes are dropped as well.
     *
     * @param linkRelationshipId 
     * @param bsession the Bsession 
     * @return true - successfully deleted; a failure throws a CatalogException
     *
     * @throws CatalogException
     */
    public boolean deleteLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException 
    {
        boolean retVal = true;
        CustomHibernateSession chSession = null;
        Session        session = null;
        // trx stays null until after every check has passed. A failure before that reaches
        // handleSessionException with a null transaction.
        Transaction trx    = null;
        CustomDbConnection customConnection = null;

        try 
        {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            BmasterRepository parentRep = null;
            // A null result here makes the next line throw. That exception is caught below and
            // wrapped as a CatalogException like any other failure.
            BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, bsession);

            // Only the parent that is set is checked for edit rights, the master repository first.
            // If neither parent is set, no privilege check runs.
            if (linkRelationship.getBmasterRepository() != null) 
            {
                RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

                parentRep = (BmasterRepository) repositoryFacade.getMasterRepositoryLite((Long) linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

                if (!(parentRep.canEdit())) 
                {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), (String) linkRelationship.getName()};
                    throw new CatalogException("repositoryLink.facade", 
                                               "facade.privilege.error",
                                                vargs, 
                                                bsession);
                }
            }
            else if (linkRelationship.getBcodeSet() != null) 
            {
                ProfileFacade profileFacade = ProfileFacade.getNewInstance();
                BcodeSet parent = (BcodeSet) profileFacade.getCodeSetNoDetails((Long) linkRelationship.getBcodeSet().getCodeSetId(), bsession);

                if (!(parent.canEdit())) 
                {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), (String) linkRelationship.getName()};
                    throw new CatalogException("repositoryLink.facade", 
                                               "facade.privilege.error",
                                                vargs, 
                                                bsession);
                }
            }

            // flush immediately so that significant exception (such as duplicate record or non-existence data) can be caught.
            session.flush();

            // check if there are any PubContext objects reference this link relationship
            PubFacade pubFacade = PubFacade.getNewInstance();
            // Deletion is refused while a publication context refers to this link relationship.
            List<BpubContext> pcList = pubFacade.getPubContextListByLinkRelationshipId(linkRelationshipId, bsession, true);
            if (pcList != null && pcList.size() > 0) 
            {
                String pcNameList = RepositoryFacade.getInstance().constructPcNameList(pcList, session, bsession);

                // The delete is blocked only when the constructed name list is non-blank. A
                // non-empty context list that yields a blank name list lets the delete go on.
                if (pcNameList != null && pcNameList.trim().length() > 0) 
                {
                    Object[] vargs = {"PubContext(s) reference this link relationship: " + pcNameList };
                    throw new CatalogException("repositoryLink.facade", 
                                               "repository.facade.error.deleteLinkRelationship", 
                                                vargs, 
                                                bsession);
                }
            }

            // get any other dependencies
            List<String> dependencyList = RepositoryFacade.getInstance().getLinkRelationshipDependencyList(linkRelationshipId, bsession);
            // Any other dependency blocks the delete. The names are joined by
            // constructDependencies and passed as the message argument.
            if (dependencyList != null && dependencyList.size() > 0) 
            {
                String dependencies = constructDependencies(dependencyList);
                getLogger().severe("this link relationship [" + linkRelationship.getName() + "] is being used by the following objects: " + dependencies);
                Object[] vargs = {dependencies };
                throw new CatalogException("repositoryLink.facade", 
                                           "error.linkRelationship.delete.has.dependency", 
                                            vargs, 
                                            bsession);
            }
            session.flush();

            // perform the delete using one transaction.  Exception (and rollbck)
            // will be triggered if any of the deletes fail.
            trx = session.beginTransaction();

            // conn comes from CustomDbConnection, not from the Hibernate session. It is only used
            // to drop the snapshot indexes.
            doDeleteLinkRelationship(linkRelationship, session, conn, bsession);

            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception ex) 
        {
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            try 
            {
                // A failure while handling the transaction is only logged, so the CatalogException
                // thrown below still wraps the original error.
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee) 
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object vargs[] = { (Long) linkRelationshipId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.deleteLinkRelationship",
                    vargs, ex, bsession);
        }
        finally 
        {
            try 
            {
                if (null != chSession)
                    chSession.closeIfLocal();
            }
            catch (Exception ex) 
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {};
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.deleteLinkRelationship",
                        vargs, ex, bsession);
            }
            // Failures while closing the connection are swallowed, so they never hide the outcome
            // of the delete.
            try 
            {
                if (null != customConnection)
                    customConnection.closeIfLocal();
            }
            catch (Exception ex) 
            {}
        }

        getLogger().log(Level.INFO, "Exit");
        // Every return reports true; any failure leaves by CatalogException instead.
        return retVal;
    }

    private static String constructDependencies(List<String> dependencyList) throws Exception
    {
        String result = "";

        // Worked example: ["A", "B", "C"] gives "A, B, C", and ["A"] gives "A". A null or empty
        // list gives "".
        if (dependencyList != null && dependencyList.size() > 0) 
        {
            result = (String) dependencyList.get(0);
            for (int i = 1; i < dependencyList.size(); i++) 
            {
                result = result + ", " + (String) dependencyList.get(i);
            }
        }

        return result;
    }

    // actually do the link delete record.  all nested records are deleted too.
    // linkRelationship is guaranteed not null
    private void doDeleteLinkRelationship(BlinkRelationship linkRelationship, Session session, Connection conn, Bsession bsession) throws Exception 
    {

        // The levels below must keep their order: rows that refer to the link relationship or its
        // child repository go first, and the link relationship itself goes last.
        Long linkRelationshipId = (Long) linkRelationship.getLinkRelationshipId();

        // ----------------------------------------------------------------------------
        // Level 1: All data dependend on "searchresults" must be deleted here
        // ----------------------------------------------------------------------------
        DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr lda where lda.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // ----------------------------------------------------------------------------
        // Level 2: All nested records are deleted here
        // ----------------------------------------------------------------------------
        String where = "from BuserPrefDisplayAttr lda where lda.userPrefDisplayAttrId in " + "(select lda2.userPrefDisplayAttrId from BuserPrefDisplayAttr lda2 "
                + "where lda2.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";

        // linkRelationshipId is a Long, so the text concatenated into the query is always a plain
        // number.
        DataAccessHelper.sessionDelete(session, where);

        where = "from BuserPrefDisplayAttr lda where lda.userPrefDisplayAttrId in " + "(select lda2.userPrefDisplayAttrId from BuserPrefDisplayAttr lda2 "
                + "where lda2.buserPrefLevel.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";

        // Preferences reached through a user preference level are removed before the levels
        // themselves are deleted.
        DataAccessHelper.sessionDelete(session, where);
        
        DataAccessHelper.sessionDelete(session, "from BuserPrefLevel upl where upl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkRelationshipByLinkRelationshipId.linkRelationshipId", "id", linkRelationshipId);

        // display attributes of the child repositories of this link relationship
        where = "from BlinkDisplayAttr lda where lda.linkDisplayAttrId in " + "(select lda2.linkDisplayAttrId from BlinkDisplayAttr lda2 "
                + "where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";

        DataAccessHelper.sessionDelete(session, where);

        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkRelationshipByNestedChildLinkRelId.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkRelationshipByNestedParentLinkRelId.linkRelationshipId", "id", linkRelationshipId);

        // note - currently there is only 1 child repository link per link relationship.
        BlinkChildRepository childRepo = (BlinkChildRepository) linkRelationship.getBlinkChildRepositories().iterator().next();

        // This uses the first child repository of the set. An empty set makes next() throw
        // NoSuchElementException, which aborts the whole transaction.
        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkChildRepository.linkChildRepositoryId", "id",
                (Long) childRepo.getLinkChildRepositoryId());

        DataAccessHelper.sessionDelete(session, "from BimportConfigLink lo where lo.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);
        
        // Delete all property, value and rule data that reference the link relationship
        deletePropertyAndValueAndRuleData(linkRelationshipId, session);
       
        // ----------------------------------------------------------------------------
        // Level 3: All cascade deletes of "parent" recs are done here
        // ----------------------------------------------------------------------------
        if (null != linkRelationship.getLinkTypeCode() && linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) 
        {
            // it is repository link relationship, drop its snapshot indexes
            Long parentRepoId = linkRelationship.getBmasterRepository().getMasterRepositoryId();
            // The child repository list is fetched again here rather than taken from
            // linkRelationship.
            List<BlinkChildRepository> childRepoList = getLinkChildRepositoryList(linkRelationshipId, bsession);

            // Only the last child repository in the list supplies the id passed to the snapshot
            // index drop.
            Long childRepoId = getChildLinkRepId(childRepoList);

            // Snapshot indexes are dropped only when the link type code is "0", compared ignoring
            // case. This happens before the join conditions and the child repository rows are
            // deleted.
            RepositoryFacade.getInstance().dropSnapshotIndexes(linkRelationshipId, parentRepoId, childRepoId, conn);
        }

        DataAccessHelper.sessionDelete(session, "from BlinkJoinCondition ljc where ljc.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BlinkOperation lda where lda.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // Operations tied to the child repository must go before the child repository row is
        // deleted.
        DataAccessHelper.sessionDelete(session, "from BlinkOperation lda where lda.blinkChildRepository.linkChildRepositoryId", "id",
                (Long) childRepo.getLinkChildRepositoryId());

        // ----------------------------------------------------------------------------
        // Level 4: All parent recs are deleted here.
        // ----------------------------------------------------------------------------
        DataAccessHelper.sessionDelete(session, "from BrepositoryLink rl where rl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // This delete relies on the child repository's display attributes and operations having
        // been removed above.
        DataAccessHelper.sessionDelete(session, "from BlinkChildRepository rl where rl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BsummaryAttr rl where rl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // finally delete the link relationship itself
        DataAccessHelper.sessionDelete(session, "from BlinkRelationship lr where lr.linkRelationshipId", "id", linkRelationshipId);

        // Invalidate local cache
        DataCacheManager.removeLinkRelationship(linkRelationship);
        // The cache is cleared before the caller commits, so the entries are gone even if the
        // commit then fails. A later lookup by name then reads the database again.
        DataCacheManager.removePropertyList(linkRelationshipId, "BlinkRelationship");
    }

    // endof delete linkRelationship
    private static Long getChildLinkRepId(List<BlinkChildRepository> childRepoList) throws Exception 
    {
        // Walks the whole list and keeps the master repository id of the last entry. A null or
        // empty list returns null.
        Long returnValue = null;

        if (null != childRepoList) 
        {
            Iterator<BlinkChildRepository> childIter = childRepoList.iterator();
            while (childIter.hasNext()) 
            {
                BlinkChildRepository childRepLink = (BlinkChildRepository) childIter.next();
                BmasterRepository childRep = childRepLink.getBmasterRepository();

                returnValue = childRep.getMasterRepositoryId();
            }

            return returnValue;
        }

        return returnValue;
    } // endof getChildLinkRepId

    
    /**
     * A null lr gives null. Otherwise only the first child repository is used. A non-null but
     * empty set makes next() throw NoSuchElementException.
     */
    public BmasterRepository getChildLinkRep(BlinkRelationship lr, Bsession bsession) throws Exception 
    {
        BmasterRepository returnValue = null;

        if (lr == null) 
            return null;

        Set<BlinkChildRepository> childRepSet = lr.getBlinkChildRepositories();

        if (null != childRepSet) 
        {
            BlinkChildRepository childRepLink = (BlinkChildRepository) lr.getBlinkChildRepositories().iterator().next();
            BmasterRepository childRep = childRepLink.getBmasterRepository();

            returnValue = childRep;
        }

        return returnValue;
    } // endof getChildLinkRep

    // extract and return the last found child link repository item
    private static BlinkChildRepository getChildLinkRepObj(BlinkRelationship lr) throws Exception 
    {
        // Returns the last child repository in the set's iteration order. A null set gives null.
        BlinkChildRepository returnValue = null;
        Set<BlinkChildRepository> childRepSet = lr.getBlinkChildRepositories();

        if (null != childRepSet) 
        {
            Iterator<BlinkChildRepository> childIter = childRepSet.iterator();

            while (childIter.hasNext()) 
            {
               BlinkChildRepository childRepLink = (BlinkChildRepository) childIter.next();
               returnValue = childRepLink;
            }

            return returnValue;
        }
        return returnValue;
    }

} // endof RepositoryLinkFacade
