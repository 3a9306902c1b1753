package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for link relationships. Single relationships are served from DataCacheManager when
 * cached; the tab lookup always goes to the database.
 */
public class RepositoryLinkFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * Returns the link relationships in which the given repository is a child. Relationships with
     * sub type code "99" are left out, and so are those with neither a master repository parent
     * nor a code set parent. When checkSecurity is set, a relationship is kept only if its parent
     * can be loaded again for this session.
     */
    public List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, boolean checkSecurity,
            Bsession bsession) throws CatalogException {

        List<BlinkRelationship> childLinkRelationshipList = new ArrayList<BlinkRelationship>();
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter - childRepositoryId: " + childRepositoryId);

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            BmasterRepository child = repositoryFacade.getMasterRepositoryLite(childRepositoryId, bsession);

            // An unknown child repository gives an empty list, not an exception.
            if (null == child) {
                return childLinkRelationshipList;
            }

            List<Long> linkChildRepositoryList = new ArrayList<Long>();

            StringBuffer sql = new StringBuffer();
            sql.append("SELECT LINK_RELATIONSHIP_ID ");
            sql.append("from B_LINK_CHILD_REPOSITORY ");
            sql.append("WHERE CHILD_REPOSITORY_ID=");
            sql.append(childRepositoryId.intValue());

            st = conn.prepareStatement(sql.toString());
            rs = st.executeQuery();

            while (rs.next()) {
                // Ids are only collected here, so the relationship lookups below run after this
                // result set has been fully read.
                linkChildRepositoryList.add(new Long(rs.getInt("LINK_RELATIONSHIP_ID")));
            }

            ProfileFacade profileFacade = ProfileFacade.getNewInstance();

            for (Iterator<Long> it = linkChildRepositoryList.iterator(); it.hasNext();) {
                Long linkRelId = it.next();
                BlinkRelationship linkRelationship = null;
                try {
                    // Goes through the cached lookup, so a relationship already in
                    // DataCacheManager is not read again. A relationship whose lookup fails or
                    // returns null is left out of the result.
                    linkRelationship = getLinkRelationship(linkRelId, true, bsession);
                } catch (Exception e) {
                }
                if (null != linkRelationship) {
                    if (!"99".equals(linkRelationship.getSubTypeCode())) {
                        // The master repository parent takes precedence; the code set is only
                        // checked when there is no master repository.
                        if (null != linkRelationship.getBmasterRepository()) {
                            if (checkSecurity) {
                                BmasterRepository parent = null;
                                try {
                                    // Visibility check: a parent lookup that returns null or
                                    // throws drops this relationship from the result.
                                    parent = repositoryFacade.getMasterRepositoryLite(linkRelationship
                                            .getBmasterRepository().getMasterRepositoryId(), bsession);
                                } catch (Exception e) {
                                }
                                if (null != parent) {
                                    childLinkRelationshipList.add(linkRelationship);
                                }
                            } else {
                                childLinkRelationshipList.add(linkRelationship);
                            }
                        } else if (null != linkRelationship.getBcodeSet()) {
                            if (checkSecurity) {
                                BcodeSet parent = null;
                                try {
                                    parent = profileFacade.getCodeSetNoDetails(linkRelationship.getBcodeSet()
                                            .getCodeSetId(), bsession);
                                } catch (Exception e) {
                                }
                                if (null != parent) {
                                    childLinkRelationshipList.add(linkRelationship);
                                }
                            } else {
                                childLinkRelationshipList.add(linkRelationship);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            final Object[] messageArgs = { childRepositoryId };
            throw new CatalogException("repositoryLink.facade",
                    "repository.facade.error.getChildLinkRelationshipList", messageArgs, e, bsession);
        } finally {
            // The result set and statement are closed before the connection they belong to.
            // Failures while closing them are ignored.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
            // A close failure here is thrown from the finally block, so it replaces any exception
            // or return value coming from the try block.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                final Object[] messageArgs = { childRepositoryId };
                throw new CatalogException("repositoryLink.facade",
                        "repository.facade.error.getChildLinkRelationshipList", messageArgs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return childLinkRelationshipList;
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException {
        return getLinkRelationship(linkRelationshipId, false, bsession);
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, Bsession bsession)
            throws CatalogException {
        return getLinkRelationship(linkRelationshipId, true, false, bsession);
    }

    /**
     * Loads one link relationship and its related collections while the Hibernate session is open,
     * then caches it. With forceReload the cache is not read, but the fresh result still replaces
     * the cached entry. The result is null when no single row matches.
     */
    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, boolean forceReload,
            Bsession bsession) throws CatalogException {

        BlinkRelationship blinkRelationship = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);
        try {
            if (forceReload == false) {
                blinkRelationship = DataCacheManager.getLinkRelationship(linkRelationshipId);
            } else {
                blinkRelationship = null;
            }

            // A cache hit returns before any session is opened, so the finally block has nothing
            // to close.
            if (null != blinkRelationship) {
                return blinkRelationship;
            }

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = null;

            searchCriteria = new SearchCriteria("linkRelationshipId", "=", linkRelationshipId);
            searchCriteriaList.add(searchCriteria);

            List<BlinkRelationship> linkRelationshipList = DataAccessHelper.executeQuery(bsession, session,
                    new BlinkRelationship(), searchCriteriaList, null);

            // Zero or several matching rows leave the result null, and nothing is cached.
            if (linkRelationshipList.size() == 1) {
                blinkRelationship = linkRelationshipList.get(0);

                // Join conditions are queried only for link type code "0". A null type code fails
                // here and is rethrown as CatalogException.
                if (blinkRelationship.getLinkTypeCode().equals("0")) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=",
                            linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);

                    List<BlinkJoinCondition> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkJoinCondition(), searchCriteriaList, null);
                    // Replaces the mapped collection with a plain set of the queried rows.
                    blinkRelationship.setBlinkJoinConditions(new HashSet<BlinkJoinCondition>(list));
                }

                // walk the collections so they are loaded while the session is open
                Iterator<BlinkOperation> operationIter = blinkRelationship.getBlinkOperations().iterator();
                while (operationIter.hasNext()) {
                    operationIter.next();
                }

                // Only the first child repository is taken from the iterator.
                Iterator<BlinkChildRepository> iter = blinkRelationship.getBlinkChildRepositories().iterator();
                if (iter.hasNext()) {
                    BlinkChildRepository linkChildRepository = iter.next();

                    if (linkChildRepository.getBlinkDisplayAttrs() != null) {
                        // load the child repositories of nested parent relationships
                        Iterator<BlinkDisplayAttr> displayAttrIter = linkChildRepository.getBlinkDisplayAttrs()
                                .iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }

                    if (linkChildRepository.getBlinkOperations() != null) {
                        Iterator<BlinkOperation> operationListIter = linkChildRepository.getBlinkOperations()
                                .iterator();
                        while (operationListIter.hasNext()) {
                            operationListIter.next();
                        }
                    }
                }

                // The object is cached with an empty set of repository links, not the mapped
                // collection.
                blinkRelationship.setBrepositoryLinks(new HashSet<>());

                // The mapped collection is used only to test for emptiness; the rows are queried
                // again by this relationship id. An empty or null collection becomes null on the
                // cached object, not an empty set.
                if (null != blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId()
                        && blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().size() > 0) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("blinkRelationshipByLinkRelationshipId.linkRelationshipId",
                            "=", linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);
                    List<BlinkDisplayAttr> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkDisplayAttr(), searchCriteriaList, null);
                    if (null != list) {
                        Iterator<BlinkDisplayAttr> displayAttrIter = list.iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            // Touches the nested parent's child repositories so they can be read
                            // after the session closes.
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }
                    blinkRelationship.setBlinkDisplayAttrsForLinkRelationshipId(new HashSet<BlinkDisplayAttr>(list));
                } else {
                    blinkRelationship.setBlinkDisplayAttrsForLinkRelationshipId(null);
                }

                // Same pattern as above, for display attributes where this relationship is the
                // nested parent.
                if (null != blinkRelationship.getBlinkDisplayAttrsForNestedParentLinkRelId()
                        && blinkRelationship.getBlinkDisplayAttrsForNestedParentLinkRelId().size() > 0) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria(
                            "blinkRelationshipByNestedParentLinkRelId.linkRelationshipId", "=", linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);
                    List<BlinkDisplayAttr> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkDisplayAttr(), searchCriteriaList, null);
                    if (null != list) {
                        Iterator<BlinkDisplayAttr> displayAttrIter = list.iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }
                    blinkRelationship.setBlinkDisplayAttrsForNestedParentLinkRelId(new HashSet<BlinkDisplayAttr>(list));
                } else {
                    blinkRelationship.setBlinkDisplayAttrsForNestedParentLinkRelId(null);
                }

                // Same pattern as above, for display attributes where this relationship is the
                // nested child.
                if (null != blinkRelationship.getBlinkDisplayAttrsForNestedChildLinkRelId()
                        && blinkRelationship.getBlinkDisplayAttrsForNestedChildLinkRelId().size() > 0) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria(
                            "blinkRelationshipByNestedChildLinkRelId.linkRelationshipId", "=", linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);
                    List<BlinkDisplayAttr> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkDisplayAttr(), searchCriteriaList, null);
                    if (null != list) {
                        Iterator<BlinkDisplayAttr> displayAttrIter = list.iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }
                    blinkRelationship.setBlinkDisplayAttrsForNestedChildLinkRelId(new HashSet<BlinkDisplayAttr>(list));
                } else {
                    blinkRelationship.setBlinkDisplayAttrsForNestedChildLinkRelId(null);
                }

                // Keyed by the id held on the loaded object, after every collection above has been
                // set, so later cache hits see the loaded state.
                DataCacheManager.putLinkRelationship(blinkRelationship.getLinkRelationshipId(), blinkRelationship);

            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            final Object[] messageArgs = { linkRelationshipId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship",
                    messageArgs, e, bsession);
        } finally {
            // A close failure is thrown from the finally block, so it replaces any earlier
            // exception or return value.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                final Object[] messageArgs = { linkRelationshipId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship",
                        messageArgs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

    /**
     * Returns relationships whose attribute group belongs to the given attribute tab. This lookup
     * does not use the relationship cache and does not load the related collections.
     */
    public List<BlinkRelationship> getLinkRelationshipByAttrTabId(Long attrTabId, Bsession bsession) throws CatalogException {

        List<BlinkRelationship> linkRelationshipList = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("battrGroup.battrTab.attrTabId", "=", attrTabId);
            searchCriteriaList.add(searchCriteria);
            linkRelationshipList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(),
                    searchCriteriaList, null);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            final Object[] messageArgs = { attrTabId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship.byTabId",
                    messageArgs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                final Object[] messageArgs = { attrTabId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship.byTabId",
                        messageArgs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkRelationshipList;
    }

}
