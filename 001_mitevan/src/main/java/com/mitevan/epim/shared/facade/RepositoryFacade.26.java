package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for storing repository link configuration. It uses a Hibernate session together with a
 * JDBC connection from CustomDbConnection.
 */
public class RepositoryFacade extends BaseFacade {
    
    private SessionFactory factory; 

    /**
     * Validates and saves a link relationship, then replaces all of its dependent rows: links,
     * join conditions, child repositories, display attributes, operations, properties and property
     * rules. Validation errors throw CatalogException before the relationship is saved. Negative
     * ids mark objects created on the client.
     */
    public BlinkRelationship storeLinkRelationship(
            BlinkRelationship blinkRelationship,
            List<BlinkChildRepository> blinkChildRepositoryList,
            List<BlinkJoinCondition> blinkJoinConditionList,
            List<BlinkDisplayAttr> blinkDisplayAttrList,
            List<BlinkOperation> blinkOperationList,
            List<Bproperty> newOrUpdatedPropertyList,
            List<Bproperty> deletedPropertyIdList,
            List<CustomPropertyRuleObject> customPropertyRuleObjectList, Bsession bsession)
            throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.INFO,
                "Enter - blinkRelationship: " + blinkRelationship.getName());
        boolean clearTheCache = false;
        
        try {    
            
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
        
            
            // Maps the temporary negative ids of new properties to the ids assigned on save, so
            // conditions, rule mappings and display attributes that point at a new property can be
            // rewired. For example, a client property -3 saved as 1042 gives the entry -3 -> 1042.
            HashMap<Long, Long> propertyIdMap = new HashMap<Long, Long>();
            trx = session.beginTransaction();

            // Clean up new blinkRelationships:
            if (blinkRelationship.getLinkRelationshipId() != null
                    && blinkRelationship.getLinkRelationshipId().intValue() < 0) {
                // A negative id marks an object created on the client. Null makes saveOrUpdate
                // insert it.
                blinkRelationship.setLinkRelationshipId(null);
            }else{
                // Evicting the session copy lets the passed detached object be reattached without
                // two representations of the same row.
                session.evict(blinkRelationship);
            }
            boolean isNewLinkRelationship = false;

            // PERMISSIONS
            if (!blinkRelationship.getBmasterRepository().canEdit()) {
                // The edit permission is checked before any write.
                Object[] vargs = {
                        getEnvironmentMgr().getMessageByLocale(
                                "facade.privilege.action.edit", bsession),
                        blinkRelationship.getName() };
                throw new CatalogException("repository.facade",
                        "facade.privilege.error", vargs, bsession);
            }
            // -----
            // CHECK for exact duplicates in the repo
            // -----
            // new link repository
            if (blinkRelationship.getLinkRelationshipId() == null) {
                // New relationships must have a unique name.
                if (DataAccessHelper.objectExists(blinkRelationship, "name",
                        blinkRelationship.getName(), bsession, session)) {
                    Object[] vargs = { blinkRelationship.getName() };
                    throw new CatalogException("repository.facade",
                            "repository.facade.error.storeLinkRelationship.duplicate",
                            vargs, bsession);
                }
            }
            // existing link repositories
            if (blinkRelationship.getLinkRelationshipId() != null) {
                // For an existing relationship, a stored row with the same name counts as a
                // duplicate only if its id differs, which covers renaming onto another
                // relationship's name.
                BlinkRelationship duplicate = getLinkRelationship(
                        blinkRelationship.getName(), bsession);
                if (duplicate != null
                        && duplicate.getLinkRelationshipId().intValue() != blinkRelationship
                                .getLinkRelationshipId().intValue()) {
                    Object[] vargs = { blinkRelationship.getName() };
                    throw new CatalogException("repository.facade",
                            "repository.facade.error.storeLinkRelationship.duplicate",
                            vargs, bsession);
                }

                // if we are trying to edit an existing LR, but the object's
                // gone, make a new one.
                if (blinkRelationship.getLinkRelationshipId() != null) {
                    if (!DataAccessHelper.objectExists(blinkRelationship,
                            "linkRelationshipId",
                            blinkRelationship.getLinkRelationshipId(), bsession, session)) {
                        // The id was given but the row no longer exists, so the relationship is
                        // stored as new. isNewLinkRelationship then makes property ids reset and
                        // skips property deletion.
                        blinkRelationship.setLinkRelationshipId(null);
                        isNewLinkRelationship = true;
                    }

                }
                // Keep the autolink sub type of the stored relationship
                if (duplicate != null && "99".equals(duplicate.getSubTypeCode())) {
                    // duplicate can only be this relationship's own stored row here, since a
                    // different id threw above.
                    blinkRelationship.setSubTypeCode("99");
                }
            } else {
                // guid just for new repositories now
                blinkRelationship.setUuid(DataAccessHelper.generateUUID());
            }

            // Check "self-links"
            Long parentRepoId = blinkRelationship.getBmasterRepository()
                    .getMasterRepositoryId();
            // Going to assume a single child repository for the link.
            Long childRepoId = getChildLinkRepId(blinkChildRepositoryList);

            // The self-link tab check applies only when both parent and child are shown in the
            // editor (indicator 1) and the parent and child repository are the same. Only the
            // first child of the relationship's own child set is compared.
            if (blinkRelationship.getEditorDisplayParentInd() != null
                    && blinkRelationship.getEditorDisplayParentInd().intValue() == 1
                    && blinkRelationship.getEditorDisplayChildInd() != null
                    && blinkRelationship.getEditorDisplayChildInd().intValue() == 1) {
                // Same repo used in parent and child
                if (parentRepoId != null && childRepoId != null
                        && parentRepoId.intValue() == childRepoId.intValue()) {
                    BattrTab parentTab = blinkRelationship.getBattrGroup()
                            .getBattrTab();
                    Iterator<BlinkChildRepository> childIter = blinkRelationship
                            .getBlinkChildRepositories().iterator();
                    if (childIter != null && childIter.hasNext()) {
                        BlinkChildRepository childRepLink = (BlinkChildRepository) childIter
                                .next();
                        BattrTab childTab = childRepLink.getBattrGroup()
                                .getBattrTab();
                        if (parentTab != null && childTab != null
                                && parentTab.getAttrTabId().intValue() == childTab.getAttrTabId()
                                        .intValue()) {
                            // Error - Duplicate Tabs
                            throw new CatalogException("repository.facade",
                                    "repository.facade.error.storeLinkRelationship.selfLink.tab",
                                    null, bsession);
                        }
                    }
                }

            }

            // ---------------------------------------------------------------------------------
            // User can't have the same sort attr as the PK for the child
            // repository we are linking to.
            boolean isChildSortAttrPriKey = isChildRepoSortAttrPriKey(blinkChildRepositoryList);
            // The error message uses the sort attribute's name, looked up through FmtAttrManager.
            // Only the first child in the list is reported.
            if (isChildSortAttrPriKey) {
                Iterator<BlinkChildRepository> iter = blinkChildRepositoryList.iterator();
                BlinkChildRepository child = (BlinkChildRepository) iter.next();
                BformatAttr sortAttr = child.getBformatAttrBySortFormatAttrId();
                BformatAttr thisSortAttr = FmtAttrManager.getInstance().getFormatAttrObj(sortAttr.getFormatAttrId());
                Object[] vargs = { blinkRelationship.getName(),
                        thisSortAttr.getName() };
                throw new CatalogException("repository.facade",
                        "repository.facade.error.storeLinkRelationship.sortAttrPriKey",
                        vargs, bsession);
            }

            // ---------------------------------------------------------------------------------

            // ============================================ Validate the join
            String linkTypeCode = blinkRelationship.getLinkTypeCode();

            // Join data types are checked only for link type "0" and a subtype other than "3". A
            // condition missing either side is skipped.
            if (linkTypeCode.equalsIgnoreCase("0")) {
                if (blinkJoinConditionList != null) {
                    if (blinkRelationship.getSubTypeCode() == null
                            || (blinkRelationship.getSubTypeCode() != null && !blinkRelationship
                                    .getSubTypeCode().equalsIgnoreCase("3"))) {
                        for (Iterator<BlinkJoinCondition> ljIterator = blinkJoinConditionList
                                .iterator(); ljIterator.hasNext();) {
                            BlinkJoinCondition linkJoinCondition = (BlinkJoinCondition) ljIterator
                                    .next();
                            BformatAttr parentAttr = linkJoinCondition
                                    .getBformatAttrByParentFormatAttrId();
                            BformatAttr childAttr = linkJoinCondition
                                    .getBformatAttrByChildFormatAttrId();
                            if (parentAttr != null && childAttr != null) {
                                String parentDataType = parentAttr.getDataType();
                                String childDataType = childAttr.getDataType();
                                if (!DataAccessHelper.compatibleDataTypes(parentDataType,
                                        childDataType)) {
                                    Object[] vargs = {
                                            blinkRelationship.getName(),
                                            parentAttr.getName(), parentDataType,
                                            childAttr.getName(), childDataType };
                                    throw new CatalogException("repository.facade",
                                            "repository.facade.error.storeLinkRelationship.incompatibleJoinDataTypes",
                                            vargs, bsession);
                                }
                            }
                        }
                    }
                }
            }

            // ===========================================================
            // Save the linkRepository in db
            // ===========================================================
            EPIMLogger.getLogger("SubType : " + blinkRelationship.getSubTypeCode());
            session.saveOrUpdate(blinkRelationship);
            // From here on the relationship cache entries are evicted both now and again after
            // commit, so nothing cached from the state before the commit survives it.
            clearTheCache = true;
            DataCacheManager.removeLinkRelationship(blinkRelationship);
            DataCacheManager.removePropertyList(
                    blinkRelationship.getLinkRelationshipId(),
                    "BlinkRelationship");
            // Pushes the relationship insert or update to the database before the HQL deletes and
            // index work below use its id.
            session.flush();

            // Link type "0" is join based. Its indexes are dropped, the old type "1" links and all
            // join conditions are deleted, the conditions are reinserted, and the indexes are
            // rebuilt on the columns they use.
            if (linkTypeCode.equalsIgnoreCase("0")) {
                
                // -----
                // DROP the indexes for the link on the parent and child
                // -----
                dropSnapshotIndexes(
                        blinkRelationship.getLinkRelationshipId(), parentRepoId, childRepoId, conn);
                // -----
                // cleanup
                // -----
                DataAccessHelper
                        .sessionDelete(
                                session,
                                "from BrepositoryLink rp where rp.blinkRelationship.linkRelationshipId = "
                                        + blinkRelationship.getLinkRelationshipId() + " and rp."
                                        + "linkTypeCode", "id", "1");
                
                DataAccessHelper.sessionDelete(session,
                        "from BlinkJoinCondition ljc where ljc.blinkRelationship.linkRelationshipId",
                        "id", blinkRelationship.getLinkRelationshipId());

                // Only non-null sides of a condition contribute index columns, for the parent and
                // child separately.
                ArrayList<BformatAttr> parentJoinCols = new ArrayList<BformatAttr>();
                ArrayList<BformatAttr> childJoinCols = new ArrayList<BformatAttr>();

                for (Iterator<BlinkJoinCondition> linkJoinConditionIterator = blinkJoinConditionList
                        .iterator(); linkJoinConditionIterator.hasNext();) {
                    BlinkJoinCondition linkJoinCondition = (BlinkJoinCondition) linkJoinConditionIterator
                            .next();
                    // Clearing the id makes every condition a fresh insert after the delete above.
                    // Child repositories, display attributes, operations, rules, conditions,
                    // mappings and callout properties follow the same pattern.
                    linkJoinCondition.setLinkJoinConditionId(null);
                    linkJoinCondition.setBlinkRelationship(blinkRelationship);
                    session.saveOrUpdate(linkJoinCondition);
                    // collect the columns used
                    if (linkJoinCondition.getBformatAttrByParentFormatAttrId() != null)
                        
                        parentJoinCols.add(linkJoinCondition.getBformatAttrByParentFormatAttrId());
                    if (linkJoinCondition.getBformatAttrByChildFormatAttrId() != null)
                        childJoinCols.add(linkJoinCondition.getBformatAttrByChildFormatAttrId());
                }

                // -----
                // CONSTRUCT the indexes for the link on the parent and child
                // -----
                constructSnapshotIndexes(
                        blinkRelationship.getLinkRelationshipId(), parentRepoId, parentJoinCols, conn);
                constructSnapshotIndexes(
                        blinkRelationship.getLinkRelationshipId(), childRepoId, childJoinCols, conn);
                
                // Commits the JDBC connection used for the index work. This commit happens before
                // the Hibernate commit at the end, so a later failure rolls back the Hibernate
                // transaction but not what was committed here.
                conn.commit();
                
            }
            else if (linkTypeCode.equalsIgnoreCase("1")) {

                // delete alternate link conditions
                DataAccessHelper
                        .sessionDelete(
                                session,
                                "from BrepositoryLink rp where rp.blinkRelationship.linkRelationshipId = "
                                        + blinkRelationship.getLinkRelationshipId() + " and rp."
                                        + "linkTypeCode", "id", "0");
                // Link type "1" uses no joins, so the type "0" links and any join conditions are
                // removed and no indexes are built.
                DataAccessHelper.sessionDelete(session,
                        "from BlinkJoinCondition ljc where ljc.blinkRelationship.linkRelationshipId",
                        "id", blinkRelationship.getLinkRelationshipId());
            }

            // Display attributes and operations are deleted both directly and through the child
            // repositories before the child repositories themselves, because they reference them.
            // Keep this order.
            DataAccessHelper.sessionDelete(session,
                    "from BlinkDisplayAttr lda where lda.blinkRelationshipByLinkRelationshipId.linkRelationshipId",
                    "id", blinkRelationship.getLinkRelationshipId());
            DataAccessHelper.sessionDelete(
                    session,
                    "from BlinkDisplayAttr lda where lda.linkDisplayAttrId in "
                            + "(select lda2.linkDisplayAttrId from BlinkDisplayAttr lda2 where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = "
                            + blinkRelationship.getLinkRelationshipId() + ")");
            DataAccessHelper
                    .sessionDelete(session,
                            "from BlinkOperation lda where lda.blinkRelationship.linkRelationshipId",
                            "id", blinkRelationship.getLinkRelationshipId());
            DataAccessHelper.sessionDelete(session,
                    "from BlinkOperation lda where lda.linkOperationId in "
                            + "(select lda2.linkOperationId from BlinkOperation lda2 where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = "
                            + blinkRelationship.getLinkRelationshipId() + ")");
            DataAccessHelper
                    .sessionDelete(session,
                            "from BlinkChildRepository lcr where lcr.blinkRelationship.linkRelationshipId",
                            "id", blinkRelationship.getLinkRelationshipId());

            // Holds the master repository ids of the children, not the link child ids.
            List<Long> linkChildRepositoryIdList = new ArrayList<Long>();

            // Declared outside the loop on purpose: after the loop it holds the last saved child,
            // and every display attribute and operation bound to a child below is attached to that
            // one child. With an empty child list it stays null.
            BlinkChildRepository linkChildRepository = null;
            for (Iterator<BlinkChildRepository> linkChildRepositoryIterator = blinkChildRepositoryList
                    .iterator(); linkChildRepositoryIterator.hasNext();) {
                linkChildRepository = (BlinkChildRepository) linkChildRepositoryIterator
                        .next();
                linkChildRepository.setLinkChildRepositoryId(null);
                linkChildRepository.setBlinkRelationship(blinkRelationship);
                session.saveOrUpdate(linkChildRepository);
                linkChildRepositoryIdList.add(linkChildRepository
                        .getBmasterRepository().getMasterRepositoryId());
            }

            doRemoveRepositoryLinks(
                    blinkRelationship.getLinkRelationshipId(),
                    linkChildRepositoryIdList, session);

            if (newOrUpdatedPropertyList != null) {
                Iterator<Bproperty> propIt = newOrUpdatedPropertyList
                        .iterator();
                while (propIt.hasNext()) {
                    Bproperty prop = (Bproperty) propIt.next();
                    Long oldPropId = prop.getPropertyId();
                    prop.setObjectId(blinkRelationship.getLinkRelationshipId());
                    // For an existing relationship, a property with a non-negative id is updated.
                    // Any copy already in the session is evicted first. A negative id, or any id
                    // on a new relationship, is cleared so the property is inserted.
                    if (!isNewLinkRelationship
                            && (prop.getPropertyId() == null ||
                            prop.getPropertyId() >= 0)) {
                        Bproperty sessionProp = (Bproperty) session.get(
                                Bproperty.class, prop.getPropertyId());
                        if (sessionProp != null) {
                            // eviction makes old session object disassociated, so we can reattach the passed object
                            // no more issues with multiple representations of the same repository
                            session.evict(sessionProp);
                        }
                    } else {
                        prop.setPropertyId(null);
                    }
                    session.saveOrUpdate(prop);
                    // save mapping for updating rule objects
                    if (oldPropId < 0) {
                        Long newPropId = prop.getPropertyId();
                        propertyIdMap.put(oldPropId, newPropId);
                    }
                }
            }

            // delete removed properties and their values
            if (deletedPropertyIdList != null) {
                Iterator<Bproperty> delPropIt = deletedPropertyIdList.iterator();
                // The loop condition skips all deletions when the relationship was recreated as
                // new. Property values are deleted before the property that owns them.
                while (!isNewLinkRelationship && delPropIt.hasNext()) {
                    Bproperty delProp = (Bproperty) delPropIt.next();
                    DataAccessHelper.sessionDelete(session,
                            " from BpropertyValue pv where pv.bproperty.propertyId",
                            "id", delProp.getPropertyId());
                    Bproperty sessionProp = (Bproperty) session.get(Bproperty.class, delProp.getPropertyId());
                    if (sessionProp != null) {
                         session.evict(sessionProp);
                    }
                                        
                    session.delete(delProp);

                }
            }

            // delete the current mapping instances.
            doDeletePropertyRuleData(
                    blinkRelationship.getLinkRelationshipId(), session);

            // save the list of CustomPropertyRuleObjects
            if (customPropertyRuleObjectList != null
                    && customPropertyRuleObjectList.size() > 0) {
                CustomPropertyRuleObject cPropertyRuleObj = null;
                Iterator<CustomPropertyRuleObject> ruleIt = customPropertyRuleObjectList
                        .iterator();

                Brule ruleObj = null;
                Bcondition cond = null;
                List<Bcondition> condList = null;
                List<BruleMapping> ruleMappingList = null;
                BruleMapping lrPropertyRuleMappingObj = null;
                BruleMapping curRuleMappingObj = null;

                while (ruleIt.hasNext()) {
                    cPropertyRuleObj = (CustomPropertyRuleObject) ruleIt.next();
                    ruleObj = cPropertyRuleObj.getRule();
                    // The rule is inserted fresh with its collections cleared. Its conditions and
                    // mappings are saved separately below.
                    ruleObj.setRuleId(null);
                    ruleObj.setBconditions(null);
                    ruleObj.setBproperties(null);
                    ruleObj.setBruleMappings(null);
                    ruleObj.setBruleTemplateMappings(null);
                    ruleObj.setMappingType("Bproperty");
                    session.saveOrUpdate(ruleObj);

                    // now save the condtions
                    condList = cPropertyRuleObj.getRuleConditionList();
                    if (condList != null && condList.size() > 0) {
                        Iterator<Bcondition> condListIterator = condList
                                .iterator();
                        while (condListIterator.hasNext()) {
                            cond = condListIterator.next();
                            // check to see if the ObjectId from the conditions
                            // have a negative property ID and if so then asign
                            // it to the property Id from propertyIdMap
                            if (cond.getObjectType().equals("Bproperty")
                                    && cond.getObjectId() < 0) {
                                Long newPropertyId = propertyIdMap.get(cond
                                        .getObjectId());
                                cond.setObjectId(newPropertyId);
                            }

                            cond.setConditionId(null);
                            // A new Brule carrying only the saved rule id serves as the reference,
                            // rather than the rule object itself.
                            cond.setBrule(new Brule());
                            cond.getBrule().setRuleId(ruleObj.getRuleId());
                            session.saveOrUpdate(cond);
                        }
                    }

                    // first save mapping between rule & the link repository
                    // object
                    lrPropertyRuleMappingObj = new BruleMapping();
                    // Ties the rule to this link relationship.
                    lrPropertyRuleMappingObj.setBrule(new Brule());
                    lrPropertyRuleMappingObj.getBrule().setRuleId(
                            ruleObj.getRuleId());
                    lrPropertyRuleMappingObj
                            .setObjectType("BlinkRelationship");
                    lrPropertyRuleMappingObj.setObjectId(blinkRelationship.getLinkRelationshipId());
                    session.saveOrUpdate(lrPropertyRuleMappingObj);
                    // now save any mappings between rule & properties
                    ruleMappingList = cPropertyRuleObj.getPropertyRuleMappingList();
                    if (ruleMappingList != null && ruleMappingList.size() > 0) {
                        Iterator<BruleMapping> ruleMappingIterator = ruleMappingList.iterator();

                        while (ruleMappingIterator.hasNext()) {
                            curRuleMappingObj = ruleMappingIterator.next();
                            // check that the objectId of the mapping obj has
                            // have a negative property ID and if so then asign
                            // it to the property Id from propertyIdMap
                            if (curRuleMappingObj.getObjectType().equals("Bproperty")
                                    && curRuleMappingObj.getObjectId() < 0) {
                                Long newPropertyId = propertyIdMap.get(curRuleMappingObj
                                        .getObjectId());
                                curRuleMappingObj.setObjectId(newPropertyId);
                            }

                            curRuleMappingObj.setRuleMappingId(null);
                            curRuleMappingObj.setBrule(new Brule());
                            curRuleMappingObj.getBrule().setRuleId(
                                    ruleObj.getRuleId());
                            // The object type is set to "Bproperty" on every property mapping,
                            // whatever it was.
                            curRuleMappingObj.setObjectType("Bproperty");
                            session.saveOrUpdate(curRuleMappingObj);
                        }
                    }

                    // now reset the Rule Id of any properties that are being
                    // connected to the output of a rule mapping

                    Bproperty propObj = null;
                    // Properties fed by a rule's output are reattached to the rule (objectId =
                    // rule id, type "Brule") and inserted as new rows.
                    Collection<Bproperty> calloutPropertyCollection = cPropertyRuleObj
                            .getCalloutRuleProperyMap().getOrderedValueList();
                    if (calloutPropertyCollection != null
                            && calloutPropertyCollection.size() > 0) {
                        Iterator<Bproperty> calloutPropertyIterator = calloutPropertyCollection
                                .iterator();

                        while (calloutPropertyIterator.hasNext()) {
                            propObj = calloutPropertyIterator.next();
                            propObj.setObjectId(ruleObj.getRuleId());
                            propObj.setObjectType("Brule");
                            propObj.setPropertyId(null);
                            propObj.setBpropertyValues(null);
                            propObj.setBrules(null);
                            session.saveOrUpdate(propObj);
                        }
                    }
                }
            }

            for (Iterator<BlinkDisplayAttr> linkDisplayAttrIterator = blinkDisplayAttrList
                    .iterator(); linkDisplayAttrIterator.hasNext();) {
                BlinkDisplayAttr linkDisplayAttr = linkDisplayAttrIterator
                        .next();
                linkDisplayAttr.setLinkDisplayAttrId(null);
                // An attribute that names any child repository is rebound to the last saved child.
                // Otherwise it belongs to the relationship itself.
                if (linkDisplayAttr.getBlinkChildRepository() != null) {
                    linkDisplayAttr.setBlinkRelationshipByLinkRelationshipId(null);
                    linkDisplayAttr.setBlinkChildRepository(linkChildRepository);
                } else {
                    linkDisplayAttr
                            .setBlinkRelationshipByLinkRelationshipId(blinkRelationship);
                    linkDisplayAttr.setBlinkChildRepository(null);
                }

                // Set property Id's in Link Display Attribute appropriately
                if (linkDisplayAttr.getBproperty() != null) {
                    // Replaces a negative client property id with the id the property was saved
                    // with.
                    if (linkDisplayAttr.getBproperty().getPropertyId() < 0) {
                        Long newPropId = propertyIdMap.get(linkDisplayAttr
                                .getBproperty().getPropertyId());
                        linkDisplayAttr.getBproperty().setPropertyId(newPropId);
                    }
                }

                // Negative format attr ids refer to item state columns
                if (linkDisplayAttr.getBformatAttr() != null) { 
                    if (linkDisplayAttr.getBformatAttr().getFormatAttrId() < 0) {
                        // Only the column number is kept, and the format attribute reference is
                        // cleared.
                        linkDisplayAttr.setItemStateColumn(linkDisplayAttr.getBformatAttr().getFormatAttrId()); 
                        linkDisplayAttr.setBformatAttr(null);
                    }                     
                }
                session.saveOrUpdate(linkDisplayAttr);
            }
            for (Iterator<BlinkOperation> linkOperationIterator = blinkOperationList
                    .iterator(); linkOperationIterator.hasNext();) {
                BlinkOperation linkOperation = linkOperationIterator.next();
                linkOperation.setLinkOperationId(null);
                // An operation that names any relationship is rebound to this one. Otherwise it
                // goes to the last saved child.
                if (linkOperation.getBlinkRelationship() != null) {
                    linkOperation.setBlinkRelationship(blinkRelationship);
                    linkOperation.setBlinkChildRepository(null);
                } else {
                    linkOperation.setBlinkRelationship(null);
                    linkOperation
                            .setBlinkChildRepository(linkChildRepository);
                }

                session.saveOrUpdate(linkOperation);
            }

            // All Hibernate work above is committed together here.
            DataAccessHelper.commitHibernateTrx(trx);
            
            if (clearTheCache) {
                DataCacheManager.removeLinkRelationship(blinkRelationship);
                DataCacheManager.removePropertyList(
                        blinkRelationship.getLinkRelationshipId(),
                        "BlinkRelationship");
            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());  
            getLogger().severe(e);
            // A failure while rolling back is only logged, so the original exception is the one
            // that propagates.
            try { // cleanly handle session after an exception
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // A CatalogException is rethrown unchanged to keep its message key. Any other
            // exception is wrapped.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { blinkRelationship.getName() };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.storeLinkRelationship", vargs, e, bsession);

        } finally {
            try {
                // close the session - avoid any possible leaks
                if (chSession != null) {
                    // A failure here throws from finally and replaces any exception raised in the
                    // try block.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE,
                        "EXCEPTION: " + e.getMessage());
                Object vargs[] = { blinkRelationship.getName() };
                throw new CatalogException("repository.facade",
                        "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            }
            try {
                if (customConnection != null) {
                    // Failures while closing the connection are ignored.
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

}
