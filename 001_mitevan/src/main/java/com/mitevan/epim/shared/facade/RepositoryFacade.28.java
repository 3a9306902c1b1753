package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade over Hibernate for repository data. It reads format-attribute mappings and removes the
 * property, value and rule rows attached to a link relationship.
 */
public class RepositoryFacade extends BaseFacade {
    private SessionFactory factory;

    /**
     * Returns true when at least one BlinkJoinCondition uses the format attribute as its parent or
     * child attribute, and its link relationship belongs to masterRepoId as parent repository or
     * through a BlinkChildRepository entry. Any failure is logged and reported as false, so a
     * failed query reads as "not used".
     */
    private boolean isFormatAttrUsedInLinkJoinCondition(Long formatAttrId, Long masterRepoId, Session session)
    {
        boolean res = false;
        List objList = null;
        Query query          = null;
        try {
            BlinkJoinCondition vo = new BlinkJoinCondition();

            // The instance only supplies the entity and primary-key names for the query text.
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append(vo.getPrimaryKeyName());
            sqlBuf.append(" from ");
            sqlBuf.append(vo.getEntityName());
            sqlBuf.append(" as obj where ( obj.");
            sqlBuf.append("bformatAttrByParentFormatAttrId.");
            sqlBuf.append("formatAttrId = :obj_parentFormatAttrId ");
            sqlBuf.append(" OR obj.");
            sqlBuf.append("bformatAttrByChildFormatAttrId.");
            sqlBuf.append("formatAttrId = :obj_childFormatAttrId )");
            sqlBuf.append(" AND ( obj.blinkRelationship.");
            sqlBuf.append("linkRelationshipId");
            sqlBuf.append(" IN (SELECT lr.linkRelationshipId");
            sqlBuf.append(" FROM BlinkRelationship AS lr where (lr.");
            sqlBuf.append("bmasterRepository.");
            sqlBuf.append("masterRepositoryId = :lr_parentRepId ");
            // The child-repository test sits inside the parent subquery's WHERE and refers back to
            // obj. The four closing parentheses at the end balance the AND group, both subqueries
            // and this OR group.
            sqlBuf.append(") OR ( obj.blinkRelationship.");
            sqlBuf.append("linkRelationshipId");
            sqlBuf.append(" IN (SELECT lcr.blinkRelationship");
            sqlBuf.append(".linkRelationshipId");
            sqlBuf.append(" FROM BlinkChildRepository AS lcr where lcr.");
            sqlBuf.append("bmasterRepository.");
            sqlBuf.append("masterRepositoryId = :lr_childRepId ");
            sqlBuf.append(") ) ) )");

            query = session.createQuery(sqlBuf.toString());
            // The parent and child placeholders get the same attribute id, and both repository
            // placeholders get the same repository id.
            query.setParameter("obj_parentFormatAttrId", formatAttrId);
            query.setParameter("obj_childFormatAttrId", formatAttrId);
            query.setParameter("lr_parentRepId", masterRepoId);
            query.setParameter("lr_childRepId", masterRepoId);
            
            objList = query.list();
            // Existence is all that matters here; the returned ids are not used.
            if (objList != null && objList.size() > 0)	{
                res = true;
            }
        } catch (Exception ex) {
            getLogger().severe("EXCEPTION --- : " + ex.getMessage());
            getLogger().severe(ex);
        }
        return res;
    }

    /*************************************************
    //returns BrepositoryFmtAttrMapping List
    **************************************************/
    public ArrayList<BrepositoryFmtAttrMapping> getMasterRepoRelationalColumnList(Long masterRepositoryId, Bsession bsession) throws Exception {
        ArrayList<BrepositoryFmtAttrMapping> resultList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId);

        try {
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();

            MasterRepositoryObject mro = getMasterRepository(masterRepositoryId, bsession);
            List<BrepositoryFmtAttrMapping> allFmtAttrMappingList = mro.getRepositoryFmtAttrMappingList();
            List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
            if (allFmtAttrMappingList != null) {
                Iterator<BrepositoryFmtAttrMapping> iter = allFmtAttrMappingList.iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping rfam = iter.next();
                    // Checked for null first, because comparing the wrapper with 1 unboxes it.
                    if (rfam.getSearchableInd() != null && rfam.getSearchableInd() == 1) {
                        snapshotFmtAttrMappingList.add(rfam);
                    }
                }
            }
            resultList = new ArrayList<BrepositoryFmtAttrMapping>();
            resultList.addAll(snapshotFmtAttrMappingList);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {masterRepositoryId};
            throw new CatalogException("repository.facade", "repository.facade.error.getMasterDetail", vargs, e, bsession);
        }
        finally {
            try {
                if(chSession!=null){
                    // An exception here replaces one already thrown from the try block, and it
                    // fails the call even when the lookup succeeded.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {masterRepositoryId};
                throw new CatalogException("repository.facade", "repository.facade.error.getMasterDetail", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return resultList;
    }

    
    /********************************************************
    //deletes the property and corresponding values
    ********************************************************/
    private static boolean deletePropertyAndValueAndRuleData(Long linkRelationshipId, Session session) throws Exception {
        List objList = null;
        Query query = null;
        StringBuffer sqlBuf = null;
        Bproperty delPropObj = null;
        Long propertyId = null;
        Brule delRuleObj = null;
        Iterator iterator = null;
        Long tmpRuleId = null;

        if (linkRelationshipId == null	|| linkRelationshipId < 0) {
            return false;
        }
        // Rules are found through BruleMapping rows with objectType "BlinkRelationship" and rule
        // mappingType "Bproperty".
        List<Long> propertyRuleIdList = getPropertyRuleIdList("BlinkRelationship", linkRelationshipId, "Bproperty", session);
        if (propertyRuleIdList != null && propertyRuleIdList.size() > 0) {
            Iterator<Long> propertyRuleIdIterator = propertyRuleIdList.iterator();
            while (propertyRuleIdIterator.hasNext()) {
                tmpRuleId = (Long)propertyRuleIdIterator.next();
                //delete the property objects
                doRemovePropertyObjects("Brule", tmpRuleId, session);

                //delete conditions
                doRemoveRuleCondition(tmpRuleId, session);

                //delete rule mappings
                doRemoveRuleMapping(tmpRuleId, session);

                //brule table
                delRuleObj = new Brule();
                // Deletion goes through a new instance that carries only the id.
                delRuleObj.setRuleId(tmpRuleId);
                session.delete(delRuleObj);
            }
        }
        //delete properties and values
        //1. drop the BproperyValue entries
        sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("propertyId");
        sqlBuf.append(" from ");
        sqlBuf.append("Bproperty");
        sqlBuf.append(" as obj where obj.objectType = 'BlinkRelationship'");
        // The id is written into the query text as a number rather than bound as a parameter.
        sqlBuf.append(" AND obj.objectId = " + linkRelationshipId);
        query = session.createQuery(sqlBuf.toString());
        objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            iterator = objList.iterator();
            propertyId = null;
            delPropObj = null;
            while (iterator.hasNext())    {
                propertyId = (Long)iterator.next();

                doRemovePropertyValueObjects(propertyId, session);
                //now delete the Bproperty object

                delPropObj = new Bproperty();
                delPropObj.setPropertyId(propertyId);
                // If an instance with this id is already attached to the session, deleting the
                // separate id-only instance would clash with it in Hibernate. Evicting the
                // attached copy first avoids that.
                Bproperty prop = (Bproperty)session.get(Bproperty.class, propertyId);
                if (prop != null) {
                    session.evict(prop);
                }
                session.delete(delPropObj);
            }
        } else {
            return true;
        }
        return true;
    }
    /**
     * Returns null for a null or negative objectId, so callers must check for null as well as for
     * an empty list. Only objectId is inlined; the type strings are bound.
     */
    private static List<Long> getPropertyRuleIdList(String objectType, Long objectId, String mappingType, Session session) throws Exception {
        Query query = null;
        StringBuffer sqlBuf = null;

        if (objectId == null	|| objectId < 0) {
            return null;
        }

        sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("brule");
        sqlBuf.append(".ruleId");
        sqlBuf.append(" from ");
        sqlBuf.append("BruleMapping");
        sqlBuf.append(" as obj where obj." + "objectType");
        sqlBuf.append(" = :objectType");
        sqlBuf.append(" AND obj." + "objectId");
        sqlBuf.append(" = " + objectId);
        sqlBuf.append(" AND obj." + "brule");
        sqlBuf.append(".mappingType = :mappingType");

        query = session.createQuery(sqlBuf.toString());
        query.setParameter("objectType", objectType);
        query.setParameter("mappingType", mappingType);
        List<Long> ruleIdList = query.list();

        return ruleIdList;
    }

    /********************************************************
    //Deletes the condition data mapped to rule object
    ********************************************************/
    private static int doRemoveRuleCondition(Long ruleId, Session session) throws Exception {
        if (ruleId == null || ruleId < 0) {
            return 0;
        }
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("conditionId");
        sqlBuf.append(" from ");
        sqlBuf.append("Bcondition");
        sqlBuf.append(" as obj where obj." + "brule");
        sqlBuf.append(".ruleId = " + ruleId);

        Query query = session.createQuery(sqlBuf.toString());
        List<?> ruleConditionIdList = query.list();
        int ruleConditionIdListSize = 0;
        if (ruleConditionIdList != null && ruleConditionIdList.size() > 0) {
            ruleConditionIdListSize = ruleConditionIdList.size();
            if (ruleConditionIdListSize > 0) {
                Iterator iterator = ruleConditionIdList.iterator();
                Long objId = null;
                Bcondition delObj = null;
                while (iterator.hasNext())    {
                    objId = (Long)iterator.next();
                    delObj = new Bcondition();
                    delObj.setConditionId(objId);
                    delObj.setOperator("");
                    session.delete(delObj);
                }
            } else {
                return ruleConditionIdListSize;
            }
        } else {
            return ruleConditionIdListSize;
        }
        return ruleConditionIdListSize;
    }

    /********************************************************
    //Deletes the property objects mapped to object referenced by objectType & objectId
    ********************************************************/
    private static int doRemovePropertyObjects(String objectType, Long objectId, Session session) throws Exception {
        if (objectId == null || objectId < 0) {
            return 0;
        }
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("propertyId");
        sqlBuf.append(" from ");
        sqlBuf.append("Bproperty");
        sqlBuf.append(" as obj where obj." + "objectType");
        sqlBuf.append(" = :objectType");
        sqlBuf.append(" AND obj." + "objectId");
        sqlBuf.append(" = " + objectId);

        Query query = session.createQuery(sqlBuf.toString());
        query.setParameter("objectType", objectType);
        List<?> objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            Iterator iterator = objList.iterator();
            Long objId = null;
            BaseValueObject delObj = null;
            while (iterator.hasNext())    {
                objId = (Long)iterator.next();
                doRemovePropertyValueObjects(objId, session);
                //now delete the Bproperty object
                delObj = new Bproperty();
                ((Bproperty)delObj).setPropertyId(objId);
                session.delete(delObj);
            }
        } else {
            return objListSize;
        }
        return objListSize;
    }

    /********************************************************
    //Deletes the rule mapping data mapped to rule object
    ********************************************************/
    private static int doRemoveRuleMapping(Long ruleId, Session session) throws Exception {
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("ruleMappingId");
        sqlBuf.append(" from ");
        sqlBuf.append("BruleMapping");
        sqlBuf.append(" as obj where obj." + "brule");
        sqlBuf.append(".ruleId = " + ruleId);

        Query query = session.createQuery(sqlBuf.toString());
        List<?> objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            Iterator iterator = objList.iterator();
            Long objId = null;
            BruleMapping delObj = null;
            while (iterator.hasNext())    {
                objId = (Long)iterator.next();
                delObj = new BruleMapping();
                delObj.setRuleMappingId(objId);
                session.delete(delObj);
            }
        } else {
            return objListSize;
        }
        return objListSize;
    }

    /********************************************************
    //Deletes the property value mapped to property object
    ********************************************************/
    private static int doRemovePropertyValueObjects(Long propertyId, Session session) throws Exception {
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("propertyValueId");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectType");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectId");
        sqlBuf.append(", obj.");
        sqlBuf.append("propertyValue");
        sqlBuf.append(" from ");
        sqlBuf.append("BpropertyValue");
        sqlBuf.append(" as obj where obj." + "bproperty");
        sqlBuf.append(".propertyId = " + propertyId);

        Query query = session.createQuery(sqlBuf.toString());
        List<?> objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            Iterator iterator = objList.iterator();
            Object[] obj = null;
            BpropertyValue delObj = null;
            while (iterator.hasNext())    {
                // The indexes follow the select order: id, objectType, objectId, propertyValue.
                // Reordering the select breaks these casts.
                obj = (Object[])iterator.next();
                delObj = new BpropertyValue();
                delObj.setPropertyValueId((Long)obj[0]);
                delObj.setObjectType((String)obj[1]);
                delObj.setObjectId((Long)obj[2]);
                delObj.setPropertyValue((String)obj[3]);
                session.delete(delObj);
            }
        } else {
            return objListSize;
        }
        return objListSize;
    }

    /********************************************************
    //Deletes the property rules of a link relationship and their related data
    ********************************************************/
    private static boolean doDeletePropertyRuleData(Long linkRelationshipId, Session session) throws Exception {
        Brule delRuleObj = null;
        Long tmpRuleId = null;

        if (linkRelationshipId == null	|| linkRelationshipId < 0) {
            return false;
        }
        List<Long> propertyRuleIdList = getPropertyRuleIdList("BlinkRelationship", linkRelationshipId, "Bproperty", session);
        if (propertyRuleIdList != null && propertyRuleIdList.size() > 0) {
            Iterator<Long> propertyRuleIdIterator = propertyRuleIdList.iterator();
            while (propertyRuleIdIterator.hasNext()) {
                tmpRuleId = (Long)propertyRuleIdIterator.next();
                //delete the property objects
                doRemovePropertyObjects("Brule", tmpRuleId, session);

                //delete conditions
                doRemoveRuleCondition(tmpRuleId, session);

                //delete rule mappings
                doRemoveRuleMapping(tmpRuleId, session);

                //brule table
                delRuleObj = new Brule();
                delRuleObj.setRuleId(tmpRuleId);
                session.delete(delRuleObj);
            }
        }
        return true;
    }

}
