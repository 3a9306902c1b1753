package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryLinkFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * Get display attributes
     * @param linkRelationshipId
     * @param m_bSession
     * @param session
     * @return
     * @throws CatalogException
     */
    private List<BlinkDisplayAttr> getLinkDisplayAttrList(Long linkRelationshipId, Bsession m_bSession, Session session) throws CatalogException{

        // Container for link join condition
        List<BlinkDisplayAttr> linkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();

        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

            // Dummy read to cached the object
            getLinkRelationship(linkRelationshipId, true, m_bSession);

            // Search intializer
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("blinkRelationshipByLinkRelationshipId.linkRelationshipId", "=", linkRelationshipId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // The query matches display attributes on the link id alone, with no child repository
            // filter. The result is copied into a new list.
            List<BlinkDisplayAttr> tempLinkDisplayAttrList = (List<BlinkDisplayAttr>) DataAccessHelper.executeQuery(m_bSession, session, new BlinkDisplayAttr(), searchCriteria, sortCriteria);

            // Add all record to the main collection
            linkDisplayAttrList.addAll(tempLinkDisplayAttrList);

        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
        }

        getLogger().log(Level.INFO, "Exit");
        return linkDisplayAttrList;

    }

    /**
     * Get the operations of a link, read from the DataCacheManager cache
     * or queried and then put into the cache.
     * @param br
     * @param m_bSession
     * @param session
     * @return
     * @throws CatalogException
     */
    private List<BlinkOperation> getLinkOperationsList(BlinkRelationship br, Bsession m_bSession, Session session) throws CatalogException {

        // Container for link operations condition
        List<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();

        try {
        	
        	// A null link returns null, not an empty list, and nothing is cached.
        	if(br == null)
        		return null;

            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + br.getLinkRelationshipId());
            
            // Check the cache first

            linkOperationList = (List<BlinkOperation>) DataCacheManager.getLinkOperationsList(br.getLinkRelationshipId());
            // A miss is queried once and then cached, including an empty result, so later calls
            // for the same link skip the query.
            if( linkOperationList == null ) {
            	
	            linkOperationList = new ArrayList<BlinkOperation>();
	
	            // Search intializer
	            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	            SearchCriteria mySearchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", br.getLinkRelationshipId());
	            searchCriteria.add(mySearchCriteria);
	            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	            List<BlinkOperation> tempList = (List<BlinkOperation>) DataAccessHelper.executeQuery(m_bSession, session, new BlinkOperation(), searchCriteria, sortCriteria);
	
	            // Add all record to the main collection
	            linkOperationList.addAll(tempList);
            
	            // The cache receives the same list instance that is returned to this caller.
	            DataCacheManager.putLinkOperationsList(br.getLinkRelationshipId(), linkOperationList);
        	}

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {br.getLinkRelationshipId()};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
        }

        getLogger().log(Level.INFO, "Exit");
        return linkOperationList;

    }

    /**
     * Get display attributes
     * @param linkRelationshipId
     * @param childRepositoryId
     * @param m_bSession
     * @return
     * @throws CatalogException
     */
    public List<BlinkDisplayAttr> getLinkDisplayAttrList(Long linkRelationshipId, Long childRepositoryId, Bsession m_bSession) throws CatalogException {
        // A null Hibernate session makes CustomHibernateSession work with the factory instead of a
        // caller's session.
        return getLinkDisplayAttrList(linkRelationshipId, childRepositoryId, m_bSession, null);
    }

    /**
     * get the list of the Display attributes
     *
     * @param linkRelationshipId - link Id
     * @param childRepositoryId - child repository, used when the attributes are not loaded on the link
     * @param m_bSession - current session
     * @param sessionToUse - hibernate session to use if in the middle of an update
     *          otherwise we get pessimistic locks
     * @return - a list of BLinkDisplayAttr objects representing the display attributes for this link
     * @throws CatalogException
     */
    public List<BlinkDisplayAttr> getLinkDisplayAttrList(Long linkRelationshipId, Long childRepositoryId, Bsession m_bSession, Session sessionToUse) throws CatalogException {

        // Container for link join condition
        List<BlinkDisplayAttr> linkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
        CustomHibernateSession chSession = null;

        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

            // Search initializer
            chSession = new CustomHibernateSession(factory, sessionToUse);
            Session session = chSession.getSession();

            BlinkRelationship br = getLinkRelationship(linkRelationshipId, true, m_bSession);

            List<BlinkDisplayAttr> tempLinkDisplayAttrList = getChildLinkDisplayAttrs(br);

            // Display attributes already on the loaded link take precedence, and then
            // childRepositoryId is not used. The query, filtered by both child repository and
            // link, runs only when getChildLinkDisplayAttrs gives null.
            if (tempLinkDisplayAttrList == null) {
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria mySearchCriteria = new SearchCriteria("blinkChildRepository.bmasterRepository.masterRepositoryId", "=", childRepositoryId);
                SearchCriteria mySearchCriteria2 = new SearchCriteria("blinkChildRepository.blinkRelationship.linkRelationshipId", "=", linkRelationshipId);
                searchCriteria.add(mySearchCriteria);
                searchCriteria.add(mySearchCriteria2);
                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                tempLinkDisplayAttrList = DataAccessHelper.executeQuery(m_bSession, session, new BlinkDisplayAttr(), searchCriteria, sortCriteria);
            }

            // Add all record to the main collection
            linkDisplayAttrList.addAll(tempLinkDisplayAttrList);

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {linkRelationshipId};
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkDisplayAttrList;

    }

    /**
     * utility method for getting the child linked display attributes
     *
     * @param linkRelationship - BLinkRelationship
     * @return ArrayList of BLinkDisplayAttr(s)
     * @throws Exception
     */
    private static ArrayList<BlinkDisplayAttr> getChildLinkDisplayAttrs(BlinkRelationship linkRelationship) throws Exception {
        ArrayList<BlinkDisplayAttr> retList = null;

        try {
            // Reads only the first child repository in the set's iteration order, and only when
            // isSetInitialized accepts both the child set and that repository's display set. Any
            // other case, or any exception, leaves retList null.
            if (linkRelationship != null && linkRelationship.getBlinkChildRepositories() != null && isSetInitialized(linkRelationship.getBlinkChildRepositories())) {
                Iterator<BlinkChildRepository> iter = linkRelationship.getBlinkChildRepositories().iterator();

                if (iter.hasNext()) {
                    BlinkChildRepository lcr = iter.next();

                    if (isSetInitialized(lcr.getBlinkDisplayAttrs())) {
                        Iterator<BlinkDisplayAttr> daIter = lcr.getBlinkDisplayAttrs().iterator();
                        retList = new ArrayList<BlinkDisplayAttr>();

                        while (daIter.hasNext()) {
                            BlinkDisplayAttr lda = daIter.next();
                            retList.add(lda);
                        }

                        // An empty display set gives an empty list, not null, so the caller will
                        // not fall back to the database query.
                        return retList;

                    }

                }

            }
        } catch (Exception e) {
        }
        return retList;
    }

    public List<BlinkChildRepository> getLinkChildRepositoryList(BlinkRelationship aLink, Bsession m_bSession) throws CatalogException {

        // if link is null return null
        if (aLink == null) {
            // Returns null, not an empty list, for a null link. The overload below does the same
            // for a missing link or child set.
            return null;
        }

        List<BlinkChildRepository> linkChildRepositoryList = getLinkChildRepositoryList(aLink.getLinkRelationshipId(), m_bSession);

        return linkChildRepositoryList;
    }

    /**
     * get list of the child repositories for a link
     *
     * @param linkRelationshipId - link
     * @param m_bSession - current session
     * @return - returns a list of the child repositories for the link
     * @throws CatalogException
     */
    public List<BlinkChildRepository> getLinkChildRepositoryList(Long linkRelationshipId, Bsession m_bSession) throws CatalogException {

        // Container for link join condition
        List<BlinkChildRepository> linkChildRepositoryList = new ArrayList<BlinkChildRepository>();
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

        try {

            // Search intializer
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();

            // Search for specific link
            BlinkRelationship link = (BlinkRelationship) getLinkRelationship(linkRelationshipId, m_bSession);

            if ((link == null) || (link.getBlinkChildRepositories() == null)) {
                return null;
            }

            // Container for link join condition
            Set<BlinkChildRepository> tempLinkChildRepositoryList = link.getBlinkChildRepositories();
            BmasterRepository childRepository = null;
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            BlinkChildRepository linkChildRepository = null;

            Iterator<BlinkChildRepository> linkChildRepositoryIterator = tempLinkChildRepositoryList.iterator();
            while (linkChildRepositoryIterator.hasNext()) {
                // extract BlinkChildRepository instance for this link
                linkChildRepository = linkChildRepositoryIterator.next();

                // Reset on each pass, so a failed lookup is not hidden by the previous child's
                // result.
                childRepository = null;

                /*
                 * Will find whether the child repository work before adding
                 * to list
                 */
                try {
                    // A child repository whose master repository lookup throws or returns null is
                    // logged and left out. It does not fail the whole list.
                    childRepository = repositoryFacade.getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), m_bSession);
                } catch (Exception e) {
                    // an exception is raised when current link refer to non working child table
                    getLogger().severe("EXCEPTION: " + e.getMessage());
                    getLogger().severe(e);
                }

                // Add all record to the main collection
                if (childRepository != null) {
                    linkChildRepositoryList.add(linkChildRepository);
                }

            }

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkChildRepositoryList", vargs, e, m_bSession);
        } finally {

            // Errors while closing are ignored here, so an exception from the try block is not
            // replaced.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }

            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkChildRepositoryList;

    }

    public Long getNextAvailableManualLinkSequenceNum(Long linkRelationshipId, Long parentItemId, Bsession m_bSession) throws CatalogException {

        Long result = null;
        CustomDbConnection customConnection = null;

        try {

            Connection conn = null;

            // Create a new connection
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.FINE, "Enter");

            // Check if linkRelationshipId supplied is null
            if (linkRelationshipId == null) {
                // Return inside the try still runs the finally block, so the connection opened
                // above is closed.
                return result;
            }

            // Retrieve link detail
            BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, true, m_bSession);


            if (linkRelationship == null) {
                return result;
            }

            // Indicater if link type is AS_IS, CHILD_SEQUENCE_NUM = 0
            if (linkRelationship.getLinkTypeCode().equals("0")) {
                result = new Long(0);
            } else {

                // Native SQL to get max CHILD_SEQUENCE_NUM
                int maxSequence = 0;
                // This overload numbers by child_sequence_num. The overload taking a
                // BlinkRelationship numbers by sequence_num. parentItemId must not be null here,
                // or the call ends in CatalogException.
                String qry = "select max(child_sequence_num) from B_REPOSITORY_LINK where link_relationship_id = " + linkRelationshipId.intValue() + " and parent_item_id = " + parentItemId.longValue();

                PreparedStatement stmt = conn.prepareStatement(qry);
                ResultSet rs = stmt.executeQuery();
                // max() returns one row even when nothing matches. Its SQL NULL reads as 0 through
                // getInt, so the first link under a parent gets 1.
                if (rs.next()) {
                    // get the first row
                    maxSequence = rs.getInt(1);
                }

                rs.close();
                stmt.close();

               // Generate new CHILD_SEQUENCE_NUM
                result = new Long(maxSequence + 1);

            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedChildItem", vargs, e, m_bSession);
        } finally {
            try {

                // Close the connection
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {linkRelationshipId};
                throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedChildItem", vargs, e, m_bSession);
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return result;

    }

    /**
     * Same rules as the id overload, but the link is used as given without a fresh read, and max
     * is taken over sequence_num.
     */
    public Long getNextAvailableManualLinkSequenceNum(BlinkRelationship linkRelationship, Long parentItemId, Bsession m_bSession) throws CatalogException {

        Long result = null;
        CustomDbConnection customConnection = null;

        try {

            Connection conn = null;

            getLogger().log(Level.FINE, "Enter");

            // Create a new connection
            customConnection = new CustomDbConnection();
            // The connection is opened before the null check. A null link still passes through
            // finally and returns null.
            conn = customConnection.getConnection();

            // Check if link supplied is null
            if (linkRelationship == null) {
                return result;
            }

            // Indicater if link type is AS_IS, CHILD_SEQUENCE_NUM = 0
            if (linkRelationship.getLinkTypeCode().equals("0")) {
                result = new Long(0);
            } else {

                // Native SQL to get max sequence number
                int maxSequence = 0;
                // Example: existing sequence_num values 1, 2 and 7 for this parent give 8.
                String qry = "select max(sequence_num) from B_REPOSITORY_LINK where link_relationship_id = " + linkRelationship.getLinkRelationshipId().intValue() + " and parent_item_id = " + parentItemId.longValue();

                PreparedStatement stmt = conn.prepareStatement(qry);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // get the first row
                    maxSequence = rs.getInt(1);
                }

                rs.close();
                stmt.close();

                result = new Long(maxSequence + 1);

            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            Object[] vargs = {linkRelationship.getLinkRelationshipId()};
            throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedChildItem", vargs, e, m_bSession);
        } finally {
            try {

                // Close the connection
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }

            } catch (Exception e) {
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return result;

    }

 }
