package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for link relationships: stores a relationship and its display attributes, deletes the
 * property and rule data attached to a relationship, and reads join conditions with optional
 * attribute security. Each public method opens its own CustomHibernateSession and releases it with
 * closeIfLocal in finally.
 */
public class RepositoryLinkFacade extends BaseFacade {

    private SessionFactory factory;

    /**
     * Saves only the relationship row itself, in its own transaction. A negative id is treated as
     * unsaved. Edit permission is checked against the master repository if there is one, otherwise
     * against the code set; with neither, no check is made. The name duplicate check only runs
     * when an id is present, so new records with a null id skip it. Returns the same instance that
     * was passed in, with its id as set by saveOrUpdate.
     */
    public BlinkRelationship storeLinkRelationshipShell(BlinkRelationship blinkRelationship, Bsession bsession) throws CatalogException {

        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try {
            getLogger().log(Level.INFO, "Enter - blinkRelationship: " + blinkRelationship.getName());

            // Create and get Hibernate session object.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Create the transaction context
            trx = session.beginTransaction();

            // Make sure id is not negative
            if (blinkRelationship.getLinkRelationshipId() != null && blinkRelationship.getLinkRelationshipId().intValue() < 0) {
                // Clearing the id makes saveOrUpdate insert a new row instead of updating one with
                // a negative key.
                blinkRelationship.setLinkRelationshipId(null);
            }

            // Ensure the user has the appropriate permission
            if (blinkRelationship.getBmasterRepository() != null) {
                // The master repository takes precedence; the code set is only consulted when
                // there is no master repository.
                if (!blinkRelationship.getBmasterRepository().canEdit()) {
                    Object vargs[] = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession),
                            blinkRelationship.getName() };
                    throw new CatalogException("repositoryLink.facade", "facade.privilege.error", vargs, bsession);
                }
            } else if ((blinkRelationship.getBcodeSet()) != null && (!blinkRelationship.getBcodeSet().canEdit())) {
                Object vargs[] = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession),
                        blinkRelationship.getName() };
                throw new CatalogException("repositoryLink.facade", "facade.privilege.error", vargs, bsession);
            }

            // Do we have a LinkRelationshipId
            if (blinkRelationship.getLinkRelationshipId() != null) {

                // Check for duplicates
                BlinkRelationship duplicate = null;
                if (blinkRelationship.getBmasterRepository() != null) {
                    // Duplicate done by master repository id and link name
                    duplicate = getLinkRelationship(blinkRelationship.getBmasterRepository().getMasterRepositoryId(),
                            blinkRelationship.getName(), 0, false, bsession, session);
                } else if ((blinkRelationship.getBcodeSet()) != null) {
                    // Duplicate done by set id and link name
                    duplicate = getLinkRelationship(blinkRelationship.getBcodeSet().getCodeSetId(), blinkRelationship.getName(),
                            1, false, bsession, session);
                }

                // If there is a duplicate and the linkRelationshipId is not the same, then
                // we have a problem.
                if (duplicate != null && duplicate.getLinkRelationshipId().intValue() != blinkRelationship.getLinkRelationshipId().intValue()) {
                    // A different record with the same name in the same scope blocks the save. A
                    // match with the same id is the record being updated.
                    Object vargs[] = { blinkRelationship.getName() };
                    throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship.duplicate",
                            vargs, bsession);
                }

                // If the ID does not exist, clear it
                if (blinkRelationship.getLinkRelationshipId() != null) {
                    // An id that names no existing row is cleared so saveOrUpdate inserts rather
                    // than updating a row that is not there.
                    if (!DataAccessHelper.objectExists(blinkRelationship, "linkRelationshipId",
                            blinkRelationship.getLinkRelationshipId(), bsession, session)) {
                        blinkRelationship.setLinkRelationshipId(null);
                    }
                }
            }

            // Save the link relationship
            session.saveOrUpdate(blinkRelationship);

            // Commit the transaction
            DataAccessHelper.commitHibernateTrx(trx);
        }

        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            // A rollback failure is only logged, so the original exception is still the one
            // reported.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // Privilege and duplicate errors already carry their own message key and are rethrown
            // unchanged; anything else is wrapped.
            if (e instanceof CatalogException)
                throw ((CatalogException) e);

            Object vargs[] = { blinkRelationship.getName() };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
        }

        finally {
            // An exception thrown from this finally block replaces any exception already
            // propagating from the try or catch.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { blinkRelationship.getName() };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            }
        }

        // Reached only on success.
        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

    /**
     * Inserts every entry in displayAttrList as a new row. Each element's id is cleared first, so
     * entries that already had ids are duplicated rather than updated, and existing rows are not
     * removed here. The caller's list elements are modified. A null list saves nothing but still
     * commits the empty transaction.
     */
    public void storeLinkRelationshipAdditionalDisplayAttrList(BlinkRelationship lr, List<BlinkDisplayAttr> displayAttrList, Bsession bsession)
            throws CatalogException {

        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try {
            getLogger().log(Level.INFO, "Enter - blinkRelationship: " + lr.getName());

            // Create and get Hibernate session object.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Create the transaction context
            trx = session.beginTransaction();

            // Save each display attribute as a new record
            if ((lr != null) && (displayAttrList != null)) {
                BlinkDisplayAttr linkDisplayAttr = null;
                Iterator<BlinkDisplayAttr> linkDisplayAttrIterator = displayAttrList.iterator();
                while (linkDisplayAttrIterator.hasNext()) {
                    linkDisplayAttr = linkDisplayAttrIterator.next();

                    // Without this, an entry carrying an id would update that row instead of
                    // adding a new one.
                    linkDisplayAttr.setLinkDisplayAttrId(null);
                    session.saveOrUpdate(linkDisplayAttr);
                }
            }

            DataAccessHelper.commitHibernateTrx(trx);
        }

        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException)
                throw ((CatalogException) e);

            Object vargs[] = { lr.getName() };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
        }

        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { lr.getName() };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Returns the ids of the rules mapped to the given object whose rule has the given mapping type.
     * 
     * @param objectType
     *            - type name of the mapped object
     * @param objectId
     *            - id of the mapped object
     * @param mappingType
     *            - mapping type of the rule
     * @param session
     *            - Hibernate session
     * @return List of rule ids, or null if objectId is null or negative.
     * @throws Exception
     */
    private static List<Long> getPropertyRuleIdList(String objectType, Long objectId, String mappingType, Session session) throws Exception {

        // A null or negative id returns null, not an empty list, so callers must check for null
        // before iterating.
        if ((objectId != null) && (objectId >= 0)) {

            // select obj.brule.ruleId from BruleMapping as obj where obj.objectType = <objectType>
            // AND obj.objectId = <objectId> AND obj.brule.mappingType = <mappingType>
            StringBuffer sqlBuf = new StringBuffer(" select obj.brule.");
            sqlBuf.append("ruleId");
            sqlBuf.append(" from ");
            sqlBuf.append("BruleMapping");
            sqlBuf.append(" as obj where obj.objectType = '");
            sqlBuf.append(objectType).append("'");
            sqlBuf.append(" AND obj.objectId = ").append(objectId);
            sqlBuf.append(" AND obj.brule.mappingType = '").append(mappingType).append("'");
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> ruleIdList = query.list();
            return ruleIdList;

        }
        return null;
    }

    /**
     * Deletes everything attached to one link relationship: each rule mapped to it with mapping
     * type "Bproperty", including that rule's properties, conditions and mappings, and then the
     * relationship's own properties and their values. It does not commit; it runs inside the
     * caller's session and transaction. Returns true for any non-null, non-negative id, even when
     * nothing was found. It returns false only when the id is null or negative, and in that case
     * nothing is deleted.
     */
    private static boolean deletePropertyAndValueAndRuleData(Long linkRelationshipId, Session session) throws Exception {
        if ((linkRelationshipId != null) && (linkRelationshipId >= 0)) {
            // The object type is "BlinkRelationship"; "Bproperty" is the rule mapping type, not an
            // entity name here.
            List<Long> propertyRuleIdList = getPropertyRuleIdList("BlinkRelationship", linkRelationshipId,
                    "Bproperty", session);
            if ((propertyRuleIdList != null) && (propertyRuleIdList.size() > 0)) {
                Iterator<Long> propertyRuleIdIterator = propertyRuleIdList.iterator();

                Long tmpRuleId = null;
                Brule delRuleObj = null;

                while (propertyRuleIdIterator.hasNext()) {
                    tmpRuleId = propertyRuleIdIterator.next();

                    // 1. Delete Property Object
                    doRemovePropertyObjects("Brule", tmpRuleId, session);
                    // 2. Delete Rule Condition Object
                    doRemoveRuleCondition(tmpRuleId, session);
                    // 3. Delete Rule Mapping Object
                    doRemoveRuleMapping(tmpRuleId, session);

                    // 4. Delete the rule itself
                    delRuleObj = new Brule();
                    // The rule is deleted through a new instance that carries only its id, so it
                    // is never loaded. Its conditions and mappings, which reference it through
                    // brule, are removed above before the rule itself.
                    delRuleObj.setRuleId(tmpRuleId);
                    session.delete(delRuleObj);

                }
            }

            // select obj.propertyId from Bproperty as obj where obj.objectType = 'BlinkRelationship' and
            // obj.objectId=<linkRelationshipId>
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append("propertyId");
            sqlBuf.append(" from ");
            sqlBuf.append("Bproperty");
            sqlBuf.append(" as obj where obj.objectType = 'BlinkRelationship'");
            sqlBuf.append(" AND obj.objectId = ").append(linkRelationshipId);
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> objList = query.list();
            
            int objListSize = 0;

            if (objList != null) {
                objListSize = objList.size();
            }

            if (objList != null && objListSize > 0) {

                Iterator<Long> iterator = objList.iterator();

                Long propertyId = null;
                Bproperty delPropObj = null;

                while (iterator.hasNext()) {
                    propertyId = iterator.next();

                    // 1 remove value
                    doRemovePropertyValueObjects(propertyId, session);

                    // 2 remove Property By Id, evicting any loaded instance first
                    delPropObj = new Bproperty();
                    delPropObj.setPropertyId(propertyId);
                    // Hibernate refuses to delete a second instance with the same id as one
                    // already held by the session. Evicting the loaded copy lets the id-only
                    // instance be deleted. doRemovePropertyObjects does not do this.
                    Bproperty prop = (Bproperty) session.get(Bproperty.class, propertyId);
                    if (prop != null) {
                        session.evict(prop);
                    }
                    session.delete(delPropObj);
                }
                // Both branches return true; an id with no properties still counts as handled.
                return true;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * remove Bcondition objects; the delete where clause is "where obj.brule.ruleId = <ruleId>".
     * 
     * @param ruleId
     *            - id of Brule
     * @param session
     *            - hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemoveRuleCondition(Long ruleId, Session session) throws Exception {
        // A null or negative id returns 0 without running a query.
        if (ruleId != null && ruleId >= 0) {
            // select obj.conditionId from Bcondition as obj where obj.brule.ruleId = <ruleId>
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append("conditionId");
            sqlBuf.append(" from ");
            sqlBuf.append("Bcondition");
            sqlBuf.append(" as obj where obj.brule.ruleId = ").append(ruleId);
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> ruleConditionIdList = query.list();
            int ruleConditionIdListSize = 0;

            if ((ruleConditionIdList != null) && (ruleConditionIdList.size() > 0)) {

                ruleConditionIdListSize = ruleConditionIdList.size();

                if (ruleConditionIdListSize > 0) {

                    Iterator<Long> iterator = ruleConditionIdList.iterator();

                    Long objId = null;
                    Bcondition delObj = null;

                    while (iterator.hasNext()) {
                        objId = iterator.next();

                        delObj = new Bcondition();
                        delObj.setConditionId(objId);
                        delObj.setOperator("");
                        session.delete(delObj);
                    }

                    return ruleConditionIdListSize;

                } else {
                    return ruleConditionIdListSize;
                }
            }
            // The count is the number of ids found, which equals the number of delete calls made.
            return ruleConditionIdListSize;
        }
        return 0;
    }

    /**
     * remove Bproperty objects by objectType and objectId; the delete where clause is
     * "where obj.objectType = '<objectType>' AND obj.objectId = <objectId>"
     * 
     * @param objectType
     *            - type name of the owning object
     * @param objectId
     *            - id of the owning object
     * @param session
     *            - hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemovePropertyObjects(String objectType, Long objectId, Session session) throws Exception {
        // Removes each property's values before the property itself. A null or negative id returns
        // 0 without querying. The property is deleted through an id-only instance without evicting
        // any copy already loaded in the session.
        if (objectId != null && objectId >= 0) {
            // select obj.propertyId from Bproperty as obj where obj.objectType = <objectType> and
            // obj.objectId=<objectId>
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append("propertyId");
            sqlBuf.append(" from ");
            sqlBuf.append("Bproperty");
            sqlBuf.append(" as obj where obj.objectType = '").append(objectType).append("'");
            sqlBuf.append(" AND obj.objectId = ").append(objectId);
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> objList = query.list();

            int objListSize = 0;

            if (objList != null) {
                objListSize = objList.size();
            }

            if (objList != null && objListSize > 0) {

                Iterator<Long> iterator = objList.iterator();

                Long objId = null;
                BaseValueObject delObj = null;

                while (iterator.hasNext()) {
                    objId = iterator.next();

                    // remove Property Value Objects
                    doRemovePropertyValueObjects(objId, session);

                    // remove property object
                    delObj = new Bproperty();
                    ((Bproperty) delObj).setPropertyId(objId);
                    session.delete(delObj);
                }

                return objListSize;
            } else {
                return objListSize;
            }

        }
        return 0;
    }

    /**
     * remove objects from class BruleMapping; delete where clause is "where obj.brule.ruleId = <ruleId>"
     * 
     * @param ruleId
     * @param session
     *            - hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemoveRuleMapping(Long ruleId, Session session) throws Exception {

        // select obj.ruleMappingId from BruleMapping as obj where obj.brule.ruleId = <ruleId>
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        // This helper has no null or negative guard, so callers must pass a real rule id.
        sqlBuf.append("ruleMappingId");
        sqlBuf.append(" from ");
        sqlBuf.append("BruleMapping");
        sqlBuf.append(" as obj where obj.brule").append(".ruleId = ").append(ruleId);
        Query query = session.createQuery(sqlBuf.toString());
        List<Long> objList = query.list();

        int objListSize = 0;

        if (objList != null) {
            objListSize = objList.size();
        }

        if (objList != null && objListSize > 0) {

            Iterator<Long> iterator = objList.iterator();

            Long objId = null;
            BruleMapping delObj = null;

            while (iterator.hasNext()) {
                objId = iterator.next();
                delObj = new BruleMapping();
                delObj.setRuleMappingId(objId);
                session.delete(delObj);
            }

            return objListSize;
        } else {
            return objListSize;
        }
    }

    /**
     * remove the BpropertyValue objects of the specified Bproperty
     * 
     * @param propertyId
     *            - id of Bproperty
     * @param session
     *            - Hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemovePropertyValueObjects(Long propertyId, Session session) throws Exception {

        // select obj.propertyValueId, obj.objectType, obj.objectId, obj.propertyValue from
        // BpropertyValue as obj where obj.bproperty.propertyId = <propertyId>
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        // Four columns are selected so that the delete instance carries objectType, objectId and
        // propertyValue as well as its id. Each result row is an Object[] in select order, so the
        // indexes 0 to 3 below depend on this order.
        sqlBuf.append("propertyValueId");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectType");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectId");
        sqlBuf.append(", obj.");
        sqlBuf.append("propertyValue");
        sqlBuf.append(" from ");
        sqlBuf.append("BpropertyValue");
        sqlBuf.append(" as obj where obj.bproperty").append(".propertyId = ")
                .append(propertyId);
        Query query = session.createQuery(sqlBuf.toString());
        List<?> objList = query.list();

        int objListSize = 0;

        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {

            Iterator<?> iterator = objList.iterator();

            Object[] obj = null;
            BpropertyValue delObj = null;

            while (iterator.hasNext()) {
                obj = (Object[]) iterator.next();
                delObj = new BpropertyValue();
                delObj.setPropertyValueId((Long) obj[0]);
                delObj.setObjectType((String) obj[1]);
                delObj.setObjectId((Long) obj[2]);
                delObj.setPropertyValue((String) obj[3]);
                session.delete(delObj);
            }
            return objListSize;
        }

        return objListSize;
    }

    /**
     * Returns the join conditions of one link relationship. With checkSecurity, a condition is
     * kept only if the user can read both its parent and child attributes, or if the user is the
     * system user. No transaction is opened. Every exception, including a CatalogException, is
     * wrapped in a getLinkJoinConditionList error. When checkSecurity is set, the relationship
     * must have a master repository.
     */
    public List<BlinkJoinCondition> getLinkJoinConditionList(Long linkRelationshipId, boolean checkSecurity, Bsession bsession) throws CatalogException {

        List<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
        CustomHibernateSession chSession = null;

        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

            // create session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // get the link
            BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, true, bsession);

            // create search criteria
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // No sort criteria are added, so the result keeps whatever order executeQuery returns.
            SearchCriteria mySearchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", linkRelationshipId);
            searchCriteria.add(mySearchCriteria);

            // create sort criteria
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // query the join conditions of the link
            List<BlinkJoinCondition> tempLinkJoinConditionList = DataAccessHelper.executeQuery(bsession, session,
                    new BlinkJoinCondition(), searchCriteria, sortCriteria);

            // Check security for the attributes
            if (checkSecurity) {

                // Parent attributes are checked against the master repository's security map only.
                HashMap<Long, AttrSecurityObject> parentAttrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                        linkRelationship.getBmasterRepository().getMasterRepositoryId(),
                        0, bsession);

                Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
                Iterator<BlinkChildRepository> linkChildRepositoryIterator = linkChildRepositorySet.iterator();
                BlinkChildRepository linkChildRepository = null;
                HashMap<Long, AttrSecurityObject> childAttrSecurityMap = new HashMap<Long, AttrSecurityObject>();
                while (linkChildRepositoryIterator.hasNext()) {
                    linkChildRepository = linkChildRepositoryIterator.next();

                    HashMap<Long, AttrSecurityObject> childAttrSecurityMapTemp = SecurityFacade.getInstance().getAttrSecurityMap(
                            linkChildRepository.getBmasterRepository().getMasterRepositoryId(),
                            0, bsession);
                    // Child attributes may come from any child repository, so their maps are
                    // merged. If two maps share a key, the entry from the later repository
                    // replaces the earlier one.
                    childAttrSecurityMap.putAll(childAttrSecurityMapTemp);

                }

                // Loop through each one of the joins
                BlinkJoinCondition linkJoinCondition = null;
                Iterator<BlinkJoinCondition> linkJoinConditionIterator = tempLinkJoinConditionList.iterator();
                while (linkJoinConditionIterator.hasNext()) {
                    linkJoinCondition = linkJoinConditionIterator.next();

                    BformatAttr parentAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
                    BformatAttr childAttr = linkJoinCondition.getBformatAttrByChildFormatAttrId();

                    AttrSecurityObject parentSecurityObj = null;
                    if (parentAttr != null) {
                        // An attribute missing from the map yields null, which fails the read
                        // check below unless the user is the system user.
                        parentSecurityObj = parentAttrSecurityMap.get(parentAttr.getFormatAttrId());
                    } else {
                        // A join condition with no attribute on this side does not restrict
                        // access.
                        parentSecurityObj = new AttrSecurityObject(true, true, true);
                    }

                    AttrSecurityObject childSecurityObj = null;
                    if (childAttr != null) {
                        childSecurityObj = childAttrSecurityMap.get(childAttr.getFormatAttrId());
                    } else {
                        childSecurityObj = new AttrSecurityObject(true, true, true);
                    }

                    // make sure we have read permission on both attributes
                    if (DataAccessHelper.isSystemUser(bsession.getBuser())
                            || ((parentSecurityObj != null) && (childSecurityObj != null) && parentSecurityObj.getCanRead() && childSecurityObj.getCanRead())) {
                        linkJoinConditionList.add(linkJoinCondition);
                    }
                }
            } else {
                // Without security checks, every condition found is returned.
                linkJoinConditionList.addAll(tempLinkJoinConditionList);
            }
        }

        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            Object vargs[] = { linkRelationshipId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, bsession);
        }

        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { linkRelationshipId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkJoinConditionList;
    }

}
