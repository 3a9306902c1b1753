package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import org.hibernate.collection.internal.PersistentSet;

public class RepositoryFacade extends BaseFacade {
    private SessionFactory factory;
    /**
     * Both helpers are static and created once when the class loads, so every instance shares
     * them.
     */
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
 
private static Long startSnapshotPopulationJob(BmasterRepository repository, ArrayList snapshotColumns, String snapshotJobType, long dropSnapshotTableInd, Bsession bsession) throws Exception {
        Long jobId = null;
        try { 
            Bjob job = new Bjob();
            BjobHistory bjHistory = new BjobHistory();
            // One timestamp is shared by next execution time, start time and history date so the
            // job and its history agree.
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            job.setNextExecutionTime(ts);
            // The job and its history row both carry type code 18; keep the two in step.
            job.setJobTypeCode(String.valueOf(18));
            job.setStatus(new Long(0));
            job.setAutoExecuteInd(new Long(0));
            job.setUserId(bsession.getBuser().getUserId());
            job.setStartTime(ts);
            job.setBmasterRepository(repository);
            HashMap<String, String> addHash = new HashMap<String, String>();
            String faIdList ="";
            boolean first = true;
            if(snapshotColumns != null) {
                Iterator iter = snapshotColumns.iterator();
                while(iter.hasNext()) {
                    BformatAttr fa = null;
                    Object iterObj = iter.next();
                    if(iterObj instanceof BformatAttr) {
                        fa = (BformatAttr) iterObj;
                    }
                    else {
                        // Elements are either format attributes or repository mappings of them;
                        // any other element type fails here with a ClassCastException.
                        BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
                        fa = rfam.getBformatAttr();
                    }                
                    if(first) {
                        first= false;
                    }
                    else {
                        faIdList += ",";                    
                    }
                    // Ids are joined in list order with commas, e.g. attributes 12, 7 and 30 give
                    // "12,7,30"; an empty list gives an empty string, but the keys below are still
                    // written.
                    faIdList +=  fa.getFormatAttrId().toString();
                }    
                // These keys are written only when snapshotColumns is non-null; with null the job
                // carries no additional XML at all, not even the population type.
                addHash.put("formatAttrId", faIdList);
                addHash.put("SNAPSHOT_POPULATION_TYPE", snapshotJobType);
                // Only the value 1 sets the drop flag; any other value leaves the key out.
                if(dropSnapshotTableInd == 1) {
                    addHash.put("_SNAPSHOT_DROP_TABLE", "1");
                }        
                String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
                job.setAdditionalXmlData(addXML);
            }
            // The history row records the application server context taken from configuration.
            bjHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            bjHistory.setJobDate(ts);
            bjHistory.setUserLogin(bsession.getBuser().getLogin());
            bjHistory.setStatus(EPIMConstants.SNAPSHOT_JOB_QUEUE);
            bjHistory.setTotalTransactionsRequired(Long.valueOf("0"));
            bjHistory.setTotalTransactionsGenerated(Long.valueOf("0"));
            bjHistory.setNumErrors(Long.valueOf("0"));
            bjHistory.setJobTypeCode(Integer.toString(18));
            bjHistory.setBmasterRepository(repository);
            JobsFacade jobsFacade = JobsFacade.getNewInstance();
            if (jobsFacade == null){
                jobsFacade = JobsFacade.getNewInstance();
            }
            job = jobsFacade.storeJobAndSnapshotPopulationHistory(job, bjHistory, bsession, null);
            // jobId stays null when the store returns no job.
            if(job != null) {
                jobId = job.getJobId();
            }
            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return jobId;
    }

    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, Bsession bsession) throws CatalogException {
        return getParentLinkRelationshipList(parentRepositoryId, false, bsession);

    }

    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, boolean getDetails, Bsession bsession) throws CatalogException {
        return getParentLinkRelationshipList(parentRepositoryId, getDetails, true, bsession);
    }

    private List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, boolean getDetails, boolean checkSecurity, Bsession bsession) throws CatalogException {

        List<BlinkRelationship> parentLinkRelationshipList = new ArrayList<BlinkRelationship>();

        CustomHibernateSession chSession = null;
        boolean sessionSupplied = false;
        try {
            getLogger().log(Level.INFO, "Enter - parentRepositoryId: " + parentRepositoryId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // A null parent gives an empty list rather than an error; the finally block still
            // closes the session.
            BmasterRepository parent = getMasterRepositoryLite(parentRepositoryId, bsession);
            if (parent == null) {
                return parentLinkRelationshipList;
            }

            // Get the link relationships for the parent
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Only relationships whose owning repository is the given parent are read.
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentRepositoryId);
            searchCriteria.add(mySearchCriteria);

            mySearchCriteria = new SearchCriteria("subTypeCode", "<>", "99");

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // Results are ordered by link name ascending and that order is kept in the returned
            // list.
            SortCriteria mySort = new SortCriteria("name");
            mySort.setAscending();
            sortCriteria.add(mySort);

            List<BlinkRelationship> tempLinkRelList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, sortCriteria);
            // Skip sub type 99 links and links to child repositories the user cannot see
            Iterator<BlinkRelationship> tempLinkRelIterator = tempLinkRelList.iterator();
            while (tempLinkRelIterator.hasNext()) {
                BlinkRelationship linkRel = tempLinkRelIterator.next();
                // Sub type 99 links are dropped here, after the query, before any security check.
                if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equals("99")) {
                    continue;
                }
                boolean childrenVisible = true;
                // One invisible child repository hides the whole link, because showing it would
                // expose data from that child.
                if (checkSecurity) {
                    Set<BlinkChildRepository> linkChildRepositorySet = linkRel.getBlinkChildRepositories();
                    Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
                    while (linkChildIterator.hasNext()) {
                        BlinkChildRepository linkChildRepository = linkChildIterator.next();

                        BmasterRepository child = getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), bsession);

                        if (child == null) {
                            childrenVisible = false; // user doesn't have security to see a child.  Don't allow link to show because that would allow user to see data to which they don't have access
                        }
                       
                    }
                }
                if (childrenVisible) {
                    parentLinkRelationshipList.add(linkRel);
                }
            }
            // Touch the join conditions, operations, child repository and display attributes so they are loaded
            Iterator<BlinkRelationship> linkIter = parentLinkRelationshipList.iterator();
            while (linkIter.hasNext()) {
                BlinkRelationship blinkRelationship = linkIter.next();
                Iterator iter = blinkRelationship.getBlinkJoinConditions().iterator();
                while (iter.hasNext()) {
                    iter.next();
                }

                iter = blinkRelationship.getBlinkOperations().iterator();
                while (iter.hasNext()) {
                    iter.next();
                }

                // Only the first child repository's display attributes are loaded; any further
                // child entries are left as they are.
                iter = blinkRelationship.getBlinkChildRepositories().iterator();
                if (iter.hasNext()) {
                    BlinkChildRepository linkChildRepository = (BlinkChildRepository) iter.next();
                    Iterator childIterator = linkChildRepository.getBlinkDisplayAttrs().iterator();
                    while (childIterator.hasNext()) {
                        childIterator.next();
                    }
                }

                // The repository links collection is replaced with an empty set so it is never
                // lazily loaded once the session is closed; callers always see it empty.
                blinkRelationship.setBrepositoryLinks(new HashSet<>());

                if (blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
                    iter = blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
                    // Reading one element is enough to initialize the whole lazy set.
                    if (iter.hasNext()) {
                        iter.next();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are wrapped with the parent repository id as the message argument.
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {parentRepositoryId};
            throw new CatalogException("repository.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
        } finally {
            try {
                // Closes the Hibernate session on every path, including the early empty-list
                // return; a failure to close is rethrown as a CatalogException.
                if (!sessionSupplied && chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {parentRepositoryId};
                throw new CatalogException("repository.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return parentLinkRelationshipList;
    }

    public List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, Bsession bsession) throws CatalogException {
        return getChildLinkRelationshipList(childRepositoryId, true, bsession);
    }

    private List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, boolean checkSecurity, Bsession bsession) throws CatalogException {
        List<BlinkRelationship> childLinkRelationshipList = new ArrayList<BlinkRelationship>();
        CustomHibernateSession chSession = null;
        // Details are always loaded for child links.
        boolean getDetails = true;
        try {
            getLogger().log(Level.INFO, "Enter - childRepositoryId: " + childRepositoryId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            BmasterRepository child = getMasterRepositoryLite(childRepositoryId, bsession);
            if (child == null) {
                return childLinkRelationshipList;
            }

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Selects link child rows that point at the given repository, so each one leads to a
            // relationship where this repository is a child.
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", childRepositoryId);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // Child link rows are read in ascending linkChildRepositoryId order, which sets the
            // order of the returned relationships.
            SortCriteria mySort = new SortCriteria("linkChildRepositoryId");
            mySort.setAscending();
            sortCriteria.add(mySort);

            List<BlinkChildRepository> linkChildRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BlinkChildRepository(), searchCriteria, sortCriteria);
            
            Iterator<BlinkChildRepository> linkChildRepositoryIterator;
            if (linkChildRepositoryList != null && linkChildRepositoryList.size() > 0) {
                linkChildRepositoryIterator = linkChildRepositoryList.iterator();
                while (linkChildRepositoryIterator.hasNext()) {
                    BlinkChildRepository linkChildRepository = linkChildRepositoryIterator.next();
                    BlinkRelationship linkRelationship = linkChildRepository.getBlinkRelationship();
                    // && binds tighter than ||, so a link is skipped when its parent is this same
                    // repository (a self-link) or when its sub type is 99, whatever the parent.
                    if (linkRelationship.getBmasterRepository() != null && linkRelationship.getBmasterRepository().getMasterRepositoryId().intValue() == childRepositoryId.intValue() || "99".equals(linkRelationship.getSubTypeCode())) {// skip links to itself and sub type 99 links
                        continue;
                    }
                    // With security checks on, a relationship is kept only when its parent
                    // repository comes back non-null for this session.
                    if (checkSecurity) {
                        BmasterRepository parent = getMasterRepositoryLite(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);
                        if (parent != null) {
                            childLinkRelationshipList.add(linkRelationship);
                        }
                    } else {
                        childLinkRelationshipList.add(linkRelationship);
                    }
                }

                if (getDetails) {
                    if (childLinkRelationshipList != null && childLinkRelationshipList.size() > 0) {
                        Iterator<BlinkRelationship> linkIter = childLinkRelationshipList.iterator();
                        while (linkIter.hasNext()) {
                            BlinkRelationship blinkRelationship = linkIter.next();
                            Iterator iter = blinkRelationship.getBlinkJoinConditions().iterator();
                            // Only the first join condition is read, which is enough to initialize
                            // the set.
                            if (iter.hasNext()) {
                                iter.next();
                            }

                            if (blinkRelationship.getBlinkChildRepositories() != null && blinkRelationship.getBlinkChildRepositories().size() > 0) {
                                iter = blinkRelationship.getBlinkChildRepositories().iterator();
                                if (iter.hasNext()) {
                                    BlinkChildRepository linkChildRepository = (BlinkChildRepository) iter.next();
                                    // An uninitialized lazy display attribute set is replaced by a
                                    // set loaded by link relationship id, so the caller gets a
                                    // plain populated HashSet instead of a proxy that would need
                                    // the closed session.
                                    if ((linkChildRepository.getBlinkDisplayAttrs() instanceof PersistentSet) && (!(((PersistentSet) linkChildRepository.getBlinkDisplayAttrs()).wasInitialized()))) {
                                        // The second argument is passed as true.
                                        List<BlinkDisplayAttr> daList = getLinkRelationshipDispayAttrList(blinkRelationship.getLinkRelationshipId(), true, bsession);
                                        Set<BlinkDisplayAttr> set = new HashSet<BlinkDisplayAttr>();
                                        set.addAll(daList);
                                        linkChildRepository.setBlinkDisplayAttrs(set);
                                    }
                                    if (linkChildRepository.getBlinkDisplayAttrs() != null && linkChildRepository.getBlinkDisplayAttrs().size() > 0) {
                                        Iterator childIterator = linkChildRepository.getBlinkDisplayAttrs().iterator();
                                        while (childIterator.hasNext()) {
                                            childIterator.next();
                                        }
                                    }
                                }
                            }

                            // Emptied for the same reason as in the parent list: the collection
                            // must not be touched after the session closes.
                            blinkRelationship.setBrepositoryLinks(new HashSet<>());

                            if (blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
                                iter = blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
                                if (iter.hasNext()) {
                                    iter.next();
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {childRepositoryId};
            throw new CatalogException("repository.facade", "repository.facade.error.getChildLinkRelationshipList", vargs, e, bsession);
        } finally {
            try {
                // Runs on every path, including the early return when the child repository is
                // null.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {childRepositoryId};
                throw new CatalogException("repository.facade", "repository.facade.error.getChildLinkRelationshipList", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return childLinkRelationshipList;
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException{
        return getLinkRelationship(linkRelationshipId, false, bsession);
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, Bsession bsession) throws CatalogException{
        return getLinkRelationship(linkRelationshipId, getDetails, false, bsession);    // forceReload defaults to false
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, boolean forceReload, Bsession bsession) throws CatalogException {
        // All id-based lookups go to the shared static link facade.
        return rlf_.getLinkRelationship(linkRelationshipId, getDetails, forceReload, bsession);
    }

    // return the parent repository ids of links whose child repository is of type 4.
    public ArrayList<Long> getRepoIdListWithLinkedToHierarchyRepo(Bsession bsession) throws Exception {
        ArrayList<Long> retList = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            // There is no DISTINCT, so a parent id appears once per matching child link row and
            // may repeat; with no ORDER BY the order is whatever the database returns.
            String sql = "select lr.parent_repository_id from B_LINK_CHILD_REPOSITORY lcr, b_link_relationship lr, b_master_repository mr" + 
                            " where lcr.LINK_RELATIONSHIP_ID = lr.link_relationship_id " + 
                            " and mr.master_repository_id = lcr.child_repository_id"+
                            " and mr.repository_type = 4";
                                    
            stmt = conn.prepareStatement(sql);        
            rs = stmt.executeQuery();
            if(rs != null) {
                while(rs.next()) {
                    // The id is read as an int and widened to Long.
                    retList.add(Long.valueOf(rs.getInt(1)));
                }
                rs.close();
            }
            // The statement is closed again in finally; closing an already closed JDBC statement
            // has no effect.
            stmt.close();
        }
        catch(Exception ex) {
            String str = "Problem in getRepoIdListWithLinkedHierarchySetup: " + ex.getMessage();
            getLogger().log(Level.SEVERE, str);
            Object[] vargs = { str };
            throw new CatalogException(
                    "repository.facade",
                    "getRepoIdListWithLinkedHierarchySetup",
                    vargs, bsession);
        }      
        finally {
            // Close failures are ignored so they cannot replace the list already built or the
            // exception already thrown.
            try {
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch(Exception e) {
                
            }
            try {
                if(customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception e) {
                
            }
        }
        return retList;
    }
    public BlinkRelationship getLinkRelationship(String linkRelationshipName, Bsession bsession) throws CatalogException {
        BlinkRelationship blinkRelationship = null;
        CustomHibernateSession chSession = null;
        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipName: " + linkRelationshipName);
            
            
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Names are matched with "=", so the lookup is exact.
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", linkRelationshipName);
            searchCriteria.add(mySearchCriteria);

            // No sort is applied; with exactly one row accepted, order does not matter.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BlinkRelationship> linkRelationshipList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, sortCriteria);
            // Only an exact single match is returned; no match or several links with the same name
            // both give null.
            if (linkRelationshipList.size() == 1) {
                blinkRelationship = (BlinkRelationship) linkRelationshipList.get(0);


            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipName};
            throw new CatalogException("repository.facade", "repository.facade.error.getLinkRelationship", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();

                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {linkRelationshipName};
                throw new CatalogException("repository.facade", "repository.facade.error.getLinkRelationship", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

}
