package com.mitevan.epim.shared.facade;

import com.mitevan.epim.restservice.model.UpdateGroupObjSecurityDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Hibernate-backed reads and writes of item security filters, sessions and per-group object
 * security. Each method opens a CustomHibernateSession from the factory, closes it with
 * closeIfLocal in finally, and, except for the lite lookup, wraps failures in CatalogException.
 */
public class SecurityFacade extends BaseFacade {

    private SessionFactory factory;

    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");



    /**
     * Loads filters by id into a map keyed by filter id. Ids with no filter are absent, and a
     * repeated id appears once.
     */
    public HashMap<Long, BitemSecurityFilter> getItemSecurityFilterListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        // get all the Filters that match
        HashMap<Long, BitemSecurityFilter> returnMap = new HashMap<Long, BitemSecurityFilter>();


        List<BitemSecurityFilter> itemFilterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;
            // add a search criteria for the listOfIds parameter.
            mySearchCriteria = new SearchCriteria("itemSecurityFilterId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            itemFilterList = DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecurityFilter(),
                    searchCriteria,
                    sortCriteria);
            // A null or empty result leaves the map empty.
            if (itemFilterList != null && itemFilterList.size() > 0) {
                for (BitemSecurityFilter itemSecurityFilter : itemFilterList) {
                    returnMap.put(itemSecurityFilter.getItemSecurityFilterId(), itemSecurityFilter);
                }
            }
        } catch (Exception e) {
            // query failures are logged only; whatever was collected is returned
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            // A failure while closing is not swallowed: it throws CatalogException even when the
            // query part already failed and was only logged.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = new Object[0];
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilter",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnMap;

    }

    /**
     * Returns one entry per attribute row with this link relationship id. A filter tied to several
     * matching rows appears several times, since nothing removes duplicates.
     */
    public ArrayList<BitemSecurityFilter> getItemSecurityFilterListByLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException {

        ArrayList<BitemSecurityFilter> itemSecurityFilterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

                /*
                  Pull the filter attributes from the database by linkRelationshipId

                 */

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("linkRelationshipId", "=", linkRelationshipId);
            searchList.add(searchCriteria);
            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            List<BitemSecFilterAttr> itemSecurityList = (List<BitemSecFilterAttr>) DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecFilterAttr(),
                    searchList,
                    sortList);
            Iterator<BitemSecFilterAttr> iter = itemSecurityList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr obj = iter.next();
                itemSecurityFilterList.add(obj.getBitemSecurityFilter());

            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {linkRelationshipId};
            throw new CatalogException("security.facade",
                    "security.facade.error.getItemSecurityFilterListByLinkRelationship",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { linkRelationshipId };
                // An exception thrown from finally replaces the one already thrown from the catch
                // block, so the query error then survives only as a log line.
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilterListByLinkRelationship",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");

        return itemSecurityFilterList;
    }

    /**
     * Inserts or updates the session row in its own transaction and returns the same object that
     * was passed in.
     */
    public Bsession storeSession(Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter");
            /* start a Hibernate transaction */
            trx = session.beginTransaction();
            session.saveOrUpdate(bsession);
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // On failure the transaction goes to handleSessionException. An error there is only
            // logged, so the original exception is the one wrapped and thrown.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object vargs[] = {bsession.getSessionId()};
            throw new CatalogException("security.facade",
                    "security.facade.error.storeSession",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {bsession.getSessionId()};
                throw new CatalogException("security.facade",
                        "security.facade.error.storeSession",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return bsession;

    }

    /**
     * Returns filters sorted by name. A null profileId or itemSecurityFilterId drops that
     * condition, so with both null every filter is returned.
     */
    public List<BitemSecurityFilter> getItemSecurityFilterListWithItemSecFilterId(Long profileId, Long itemSecurityFilterId, Bsession bsession) throws Exception {
        List<BitemSecurityFilter> filterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - profileId: " + profileId);

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria nameSort = new SortCriteria("name");
            nameSort.setAscending();
            sortCriteria.add(nameSort);

            SearchCriteria mySearchCriteria = null;
            if (profileId != null) {
                mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
                searchCriteria.add(mySearchCriteria);
            }
            if (itemSecurityFilterId != null) {
                mySearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
                searchCriteria.add(mySearchCriteria);
            }
            List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecurityFilter(),
                    searchCriteria,
                    sortCriteria);

            matchesProfileIdList.forEach(filter -> System.out.println(filter));
            filterList.addAll(matchesProfileIdList);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = new Object[0];
            throw new CatalogException("security.facade",
                    "security.facade.error.getItemSecurityFilterList",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = new Object[0];
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilterList",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return filterList;
    }

    /**
     * Same as the previous method, with repositoryId in place of the filter id.
     */
    public List<BitemSecurityFilter> getItemSecurityFilterListWithRepositoryId(Long profileId, Long repositoryId, Bsession bsession) throws Exception {
        List<BitemSecurityFilter> filterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - profileId: " + profileId);

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria nameSort = new SortCriteria("name");
            nameSort.setAscending();
            sortCriteria.add(nameSort);

            SearchCriteria mySearchCriteria = null;
            if (profileId != null) {
                mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
                searchCriteria.add(mySearchCriteria);
            }
            if (repositoryId != null) {
                mySearchCriteria = new SearchCriteria("repositoryId", "=", repositoryId);
                searchCriteria.add(mySearchCriteria);
            }
            List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecurityFilter(),
                    searchCriteria,
                    sortCriteria);

            filterList.addAll(matchesProfileIdList);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = new Object[0];
            throw new CatalogException("security.facade",
                    "security.facade.error.getItemSecurityFilterList",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = new Object[0];
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilterList",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return filterList;
    }

    /**
     * Returns one entry per group, in the order of the group list. The entry is the group's stored
     * row for the object if exactly one matches, otherwise a new row holding only the group.
     * Unlike the update method, no group id is skipped.
     */
    public ArrayList<BobjSecurity> getGroupSecurityForExportTemplateById(String objName, Long objId, String objDisplayName, Bsession bsession)
            throws Exception {

        ArrayList<BobjSecurity> finalObjSecurityList = new ArrayList<BobjSecurity>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            logger.log(Level.INFO, "Enter - objName: " + objName + " objId: " + objId + " objDisplayName: " + objDisplayName);
            /*
             * get the list of groups so that you can use it to build the list
             */
            List<Bgroup> groupList = AdminFacade.getNewInstance().getGroupList(bsession);
            Iterator<Bgroup> groupIterator = groupList.iterator();
            while (groupIterator.hasNext()) {
                Bgroup group = groupIterator.next();
                BobjSecurity objSecurity = new BobjSecurity();
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                SearchCriteria mySearchCriteria = null;
                // security row of this group for the given object
                mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
                searchCriteria.add(mySearchCriteria);

                // As in the update method, this lets a row without a group match as well; here
                // such a row is returned as found.
                mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
                mySearchCriteria.setGroupSameKeys(false);
                searchCriteria.add(mySearchCriteria);

                mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
                searchCriteria.add(mySearchCriteria);

                mySearchCriteria = new SearchCriteria("objId", "=", objId);
                searchCriteria.add(mySearchCriteria);

                mySearchCriteria = new SearchCriteria("objName", "=", objName);
                searchCriteria.add(mySearchCriteria);

                List<BobjSecurity> objSecurityList = (List<BobjSecurity>) DataAccessHelper.executeQuery(bsession,
                        session,
                        new BobjSecurity(),
                        searchCriteria,
                        sortCriteria);
                // Zero or several matches give a placeholder that carries only the group, with no
                // object id or bitmask set.
                if (objSecurityList.size() == 1) {
                    objSecurity = objSecurityList.get(0);
                } else {
                    objSecurity.setBgroup(group);
                }
                finalObjSecurityList.add(objSecurity);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {objName, objId};
            throw new CatalogException("security.facade",
                    "pub.facade.error.getGroupSecurityForExportTemplateById",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {objName, objId};
                throw new CatalogException("security.facade",
                        "pub.facade.error.getGroupSecurityForExportTemplateById",
                        vargs,
                        e,
                        bsession);
            }
        }
        logger.log(Level.INFO, "Exit");
        return finalObjSecurityList;

    }

    /**
     * For each requested group and object, loads the group's stored security row, merges in the
     * global rows for the object type and applies the requested bitmask. Only entries whose
     * bitmask differs are returned, each with hasChanged true. This method calls no save or commit
     * itself.
     */
    public ArrayList<ObjectSecurityObject> getUpdateGroupSecurity(String objName, ArrayList<UpdateGroupObjSecurityDTO> updateGroupSecurityDTO, Bsession bsession)
            throws CatalogException {

        CustomHibernateSession chSession = null;
        ArrayList<ObjectSecurityObject> groupSecurityList = new ArrayList<ObjectSecurityObject>();
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // The group list is loaded once and scanned again for every DTO.
            List<Bgroup> groupList = AdminFacade.getNewInstance().getGroupList(bsession);
            Long oldPermissionBitmask = null;
            Long newPermissionBitmask = null;

            String qryName = objName;

            for (UpdateGroupObjSecurityDTO gpSecurityDTO: updateGroupSecurityDTO) {
            	
            	// Worked out once per DTO, since it depends on the object and not on the group.
            	boolean callerOwnsObject = this.callerOwnsObject(bsession, objName, gpSecurityDTO.getObjId());
                Iterator<Bgroup> iterator = groupList.iterator();
                while (iterator.hasNext()) {
                    Bgroup gpList = iterator.next();
                    // Only groups with an id above 1 are considered. A DTO whose group id matches
                    // none of them adds nothing to the result.
                    if (gpList.getGroupId().intValue() == gpSecurityDTO.getGroupId()
                            .intValue() && gpList.getGroupId().intValue() > 1) { 
                        ObjectSecurityObject securityObject = new ObjectSecurityObject();
                        // Enabled when the group can edit or the caller owns the object; the evict
                        // step below can turn it off again.
                        if (gpList.canEdit() || callerOwnsObject) {
                        	securityObject.setEnabled(true);
                        }
                        BobjSecurity objSecurity = new BobjSecurity();
                        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                        SearchCriteria mySearchCriteria = null;
                        // security row of this group for the given object
                        mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", gpList.getGroupId());
                        searchCriteria.add(mySearchCriteria);

                        // This second criterion on the same key, with same-key grouping turned
                        // off, lets the query also match a row that has no group; the check after
                        // the global merge deals with such a row.
                        mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
                        mySearchCriteria.setGroupSameKeys(false);
                        searchCriteria.add(mySearchCriteria);

                        mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
                        searchCriteria.add(mySearchCriteria);

                        mySearchCriteria = new SearchCriteria("objId", "=", gpSecurityDTO.getObjId());
                        searchCriteria.add(mySearchCriteria);

                        mySearchCriteria = new SearchCriteria("objName", "=", qryName);
                        searchCriteria.add(mySearchCriteria);

                        List<BobjSecurity> objSecurityList = (List<BobjSecurity>) DataAccessHelper.executeQuery(bsession,
                                session,
                                new BobjSecurity(),
                                searchCriteria,
                                sortCriteria);
                        // global rows: no user, no group, no object id
                        ArrayList<SearchCriteria> gsearchCriteria = new ArrayList<SearchCriteria>();
                        ArrayList<SortCriteria> gsortCriteria = new ArrayList<SortCriteria>();
                        SearchCriteria gmySearchCriteria = null;
                        gmySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
                        gsearchCriteria.add(gmySearchCriteria);

                        gmySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
                        gsearchCriteria.add(gmySearchCriteria);

                        gmySearchCriteria = new SearchCriteria("objId", " IS NULL", null);
                        gsearchCriteria.add(gmySearchCriteria);

                        gmySearchCriteria = new SearchCriteria("objName", "=", qryName);
                        gsearchCriteria.add(gmySearchCriteria);

                        List<BobjSecurity> globalSecurityList = (List<BobjSecurity>) DataAccessHelper.executeQuery(bsession,
                                session,
                                new BobjSecurity(),
                                gsearchCriteria,
                                gsortCriteria);
                        // Only an exact single match is reused. Zero or several matches give a new
                        // row for this group and object with bitmask 0.
                        if (objSecurityList.size() == 1) {
                            objSecurity = objSecurityList.get(0);
                        } else {
                            // no stored row: build a new one for this group and object
                            objSecurity.setBgroup(gpList);
                            objSecurity.setObjId(gpSecurityDTO.getObjId());
                            objSecurity
                                    .setObjDisplayName(gpSecurityDTO.getObjDisplayName());
                            objSecurity.setObjName(objName);
                            objSecurity.setPermissionBitmask(new Long(0));
                        }
                        // Global rows for this object type are ORed into the group's bitmask.
                        // Example: stored 4 with global rows 1 and 2 gives 4 | 1 | 2 = 7. With no
                        // global rows the bitmask stays as stored.
                        if (globalSecurityList != null && globalSecurityList.size() > 0) {
                            int globalPrivs = 0;
                            Iterator<BobjSecurity> globalSecurityIterator = globalSecurityList.iterator();
                            while (globalSecurityIterator.hasNext()) {
                                BobjSecurity bos = globalSecurityIterator.next();
                                globalPrivs = globalPrivs | bos.getPermissionBitmask().intValue();
                            }
                            Long newPermissions = new Long(objSecurity.getPermissionBitmask().intValue()
                                    | globalPrivs);
                            objSecurity.setPermissionBitmask(newPermissions);
                        }
                        // A row found with neither a group nor a user can only come from the IS
                        // NULL criterion on the group key. It is detached before its group is set,
                        // so that change and the bitmask change below are not tracked against that
                        // stored row, and the entry is returned disabled.
                        if (objSecurity.getBgroup() == null && objSecurity.getBuser() == null) {
                            session.evict(objSecurity);
                            objSecurity.setBgroup(gpList);
                            securityObject.setEnabled(false);

                        }
                        securityObject.setObjSecurity(objSecurity);
                        if(objSecurity != null) {
                            oldPermissionBitmask = objSecurity.getPermissionBitmask();
							// A row without a bitmask counts as 0.
							if (oldPermissionBitmask == null) {
								oldPermissionBitmask = new Long(0);
							}
							// A null bitmask in the DTO fails at the comparison, and the whole
							// call ends in CatalogException.
							newPermissionBitmask = gpSecurityDTO.getPermissionBitmask();
							securityObject.setHasChanged(false);
							// The old value already includes the global bits merged in above, so
							// the request is compared with the merged value. Example: stored 4 and
							// global rows 1 and 2 make old 7; a request of 7 is reported
							// unchanged, while a request of 4 is applied and returned.
							if (oldPermissionBitmask.intValue() != newPermissionBitmask
									.longValue()) {
								objSecurity.setPermissionBitmask(new Long(newPermissionBitmask.longValue()));
								securityObject.setHasChanged(true);
								groupSecurityList.add(securityObject);
							}
						}
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {objName};
            throw new CatalogException("security.facade",
                    "security.facade.error.getSecurityForGroup",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {objName};
                throw new CatalogException("security.facade",
                        "security.facade.error.getSecurityForGroup",
                        vargs,
                        e,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return groupSecurityList;
    }

}
