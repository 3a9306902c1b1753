package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.collection.internal.PersistentSet;

/**
 * Facade for storing, finding and deleting repository links between parent and child items. Each
 * public method opens a CustomHibernateSession on factory and closes it with closeIfLocal in a
 * finally block.
 */
public class RepositoryLinkFacade extends BaseFacade {

	private SessionFactory factory;

    
    /**
     * Reports whether a link already joins the same relationship, repository, parent item and
     * child item. A null link gives false without opening a session. A link with a null
     * relationship or repository throws from the getter, and that exception is rethrown unchanged.
     */
    public boolean doesLinkExist(BrepositoryLink repositoryLink, Bsession bsession) throws Exception
    {
        boolean exists = false;
        if (repositoryLink == null)
        {
            return  exists;
        }
        
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", repositoryLink.getBlinkRelationship().getLinkRelationshipId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryLink.getBmasterRepository().getMasterRepositoryId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("parentItemId", "=", repositoryLink.getParentItemId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("childItemId", "=", repositoryLink.getChildItemId());
            searchCriteriaList.add(searchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            // The sort list is empty, so only whether any row matched is used.
            List<BrepositoryLink> repositoryLinkList = (List<BrepositoryLink>) DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
            if (repositoryLinkList != null && repositoryLinkList.size() > 0)
            {
                exists = true;
            }

        } catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {}
        }
        
        return exists;
    }


    /**
     * Runs the same four-field match as doesLinkExist, but inside the caller's session, which it
     * leaves open. Returns null for a null link or when nothing matches.
     */
    public Long getExistingRepositoryLinkId(BrepositoryLink repositoryLink, Bsession bsession, Session session) throws Exception
    {
        Long existingId = null;
        if (repositoryLink != null)
        {
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", repositoryLink.getBlinkRelationship().getLinkRelationshipId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryLink.getBmasterRepository().getMasterRepositoryId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("parentItemId", "=", repositoryLink.getParentItemId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("childItemId", "=", repositoryLink.getChildItemId());
            searchCriteriaList.add(searchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            List<BrepositoryLink> repositoryLinkList = (List<BrepositoryLink>) DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
            if (repositoryLinkList != null && repositoryLinkList.size() > 0)
            {
                // With no sort criteria the order of several matches is not fixed, so any one of
                // their ids may be returned.
                BrepositoryLink rl = (BrepositoryLink) repositoryLinkList.get(0);
                existingId = rl.getRepositoryLinkId();
            }
        }
        return existingId;
    }

    
    /**
     * Writes the link between parentItem and each child in childItemIdMap, whose keys are child
     * item ids and whose values are child sequence numbers. Code "1" creates one BrepositoryLink
     * record per child; code "0" writes the sequence number and join values into each child item
     * itself. Any other code, including a null one, ends in CatalogException.
     */
    public boolean storeRepositoryLinkList(Long parentRepositoryId, Long childRepositoryId, BlinkRelationship linkRelationship, CustomRepositoryItem parentItem, HashMap<Long, Long> childItemIdMap, String linkTypeCode, long parentSeqNum, Bsession bsession) throws CatalogException {
        
        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try
        {
            this.getLogger().log(Level.INFO, "Enter storeRepositoryLink");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();
            
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            repositoryFacade.getMasterRepository(parentRepositoryId, bsession);
            BmasterRepository childRep = repositoryFacade.getMasterRepositoryLite(childRepositoryId, bsession);
            
            if (linkTypeCode.equalsIgnoreCase("1"))
            {
                if (childItemIdMap != null && childItemIdMap.size() > 0)
                {
                    Iterator<Long> iter = childItemIdMap.keySet().iterator();
                    while (iter.hasNext())
                    {
                        Long childItemId = (Long) iter.next();
                        Long childSeqNum = (Long) childItemIdMap.get(childItemId);
                        
                        BrepositoryLink repLink = new BrepositoryLink();
                        repLink.setBlinkRelationship(linkRelationship);
                        repLink.setBmasterRepository(childRep);
                        repLink.setChildItemId(childItemId);
                        repLink.setLinkTypeCode(linkTypeCode);
                        repLink.setParentItemId(parentItem.getItemId());
                        repLink.setChildSequenceNum(childSeqNum);
                        repLink.setParentSequenceNum(new Long(parentSeqNum));
                        
                        // Each record goes through storeRepositoryLink. A child that is already
                        // linked to this parent therefore raises a duplicate error and stops the
                        // loop.
                        this.storeRepositoryLink(repLink, bsession);
                    }
                }
            }
            else if (linkTypeCode.equalsIgnoreCase("0"))
            {
                if (childItemIdMap != null && childItemIdMap.size() > 0)
                {
                    MasterRepositoryObject childMRO = repositoryFacade.getMasterRepository(childRepositoryId, bsession);
                    MasterDetailObject childMDO = repositoryFacade.getMasterDetail(childRepositoryId, bsession);
                    MasterDetailObject parentMDO = repositoryFacade.getMasterDetail(parentRepositoryId, bsession);
                    HashMap<Long, BformatAttr> childFormatAttrMap = childMDO.getFormatAttrMap();

                    Iterator<Long> iterMap = childItemIdMap.keySet().iterator();
                    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
                    while (iterMap.hasNext())
                    {
                        Long childItemId = (Long) iterMap.next();
                        Long childSeqNum = (Long) childItemIdMap.get(childItemId);
                        
                        CustomRepositoryItem repoItem = (CustomRepositoryItem) repositoryDataFacade.getItem(childItemId, childMRO, bsession);
                        repoItem.setFormatAttrHash(childFormatAttrMap);
            			repoItem.setCurSession(bsession);
                        
                        // special function 1 marks the sequence number attribute
                        BformatAttr seqFA = repositoryDataFacade.findSpecialFunctionFmtAttr(childMRO, 1L);
                        if (seqFA == null)
                        {
                            String str = "No attribute has been defined as the Sequence Number attribute for repository: " + childMRO.getMasterRepository().getName();
                            this.getLogger().log(Level.SEVERE, str);
                            Object[] vargs = new Object[] { str };
                            throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLinkList", vargs, bsession);
                        }
                        
                        // The sequence number is written as its decimal text, so 7 becomes "7".
                        repoItem.updateItemDataByFormatAttrName(seqFA.getName(), childSeqNum.toString());
    
                        // The join conditions are reloaded and reassigned to linkRelationship for
                        // every child item, so the relationship passed in leaves with its join set
                        // replaced.
                        List<BlinkJoinCondition> joinCondList = this.getLinkJoinConditionList(linkRelationship.getLinkRelationshipId(), true, bsession);
                        HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
                        joinSet.addAll(joinCondList);
                        linkRelationship.setBlinkJoinConditions(joinSet);
            
                        if (linkRelationship.getBlinkJoinConditions() != null)
                        {
                            parentItem.setFormatAttrHash(parentMDO.getFormatAttrMap());
                			parentItem.setCurSession(bsession);
    
                            Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
                            while(iter.hasNext())
                            {
                                BlinkJoinCondition jc = (BlinkJoinCondition) iter.next();
                                // Each join condition copies the parent's value of the child-side
                                // join attribute into the child item under the same attribute
                                // name. This is how a code "0" child points back at its parent.
                                String joinAttrName = jc.getBformatAttrByChildFormatAttrId().getName();
                                String updateValue = parentItem.getDataByFormatAttrName(joinAttrName);
                                repoItem.updateItemDataByFormatAttrName(joinAttrName, updateValue);
                            }
    
                            boolean triggerExternalFunction = false;
                            // External functions are not triggered for this store.
                            RepositoryItemFacade.getNewInstance().storeItem(repoItem, triggerExternalFunction, bsession);
                        }
                    }
                }
            }
            else
            {
                Object[] vargs = new Object[] { parentItem.getItemId(), linkTypeCode };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink.unknownType", vargs, bsession);
           }
            // Commit is reached only if every child was handled. Any exception hands trx to
            // handleSessionException and is rethrown as CatalogException, with the original as its
            // cause.
            trx.commit();
        }
        catch (Exception e)
        {
            this.getLogger().severe("EXCEPTION: " + e.getMessage());
            this.getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                // A failure while closing is also reported as CatalogException, even after a
                // successful commit.
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {  };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
            }
        }

        return true;		
    }


    public boolean storeRepositoryLink(BrepositoryLink repositoryLink, Bsession bsession) throws CatalogException {
        boolean result = true;
        
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // is this a duplicate? (checks for links to the same PrimaryKeys)
            boolean exists = doesLinkExist(repositoryLink, bsession);
            if (exists)
            {
                Object[] vargs = new Object[] { repositoryLink.getParentItemId(), repositoryLink.getChildItemId() };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink.duplicate", vargs, bsession);
            }
            
            // No transaction is started here, so whether this write is committed depends on the
            // session that CustomHibernateSession hands out.
            session.saveOrUpdate(repositoryLink);
        } catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {}
        }
        // The result is never false; every failure surfaces as CatalogException.
        return result;
    }


    /**
     * Saves all links in one transaction, so an exception in any of them leaves the commit
     * unreached. A null list throws and is reported as CatalogException.
     */
    public void storeRepositoryLinkList(List<BrepositoryLink> repositoryLinkList, Bsession bsession) throws CatalogException {
        
        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try
        {
            this.getLogger().log(Level.INFO, "Enter storeRepositoryLink");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();
            
            Iterator<BrepositoryLink> it = repositoryLinkList.iterator();
            while(it.hasNext())
            {
            	BrepositoryLink repositoryLink = (BrepositoryLink) it.next();
                if (repositoryLink.getRepositoryLinkId() != null && repositoryLink.getRepositoryLinkId().intValue() < 0)
                {
                    // A negative key is a dummy; clear it so the record is inserted as new.
                    repositoryLink.setRepositoryLinkId(null);
                }

                session.saveOrUpdate(repositoryLink);
            }

            trx.commit();
        }
        catch (Exception e)
        {
            this.getLogger().severe("EXCEPTION: " + e.getMessage());
            this.getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {  };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
    }

    
    /**
     * Deletes each link together with the property values stored against it, all inside one
     * transaction.
     */
    public void deleteRepositoryLinkList(List<BrepositoryLink> deleteRepositoryLinkList, Bsession bsession) throws CatalogException {
        
        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try
        {
            this.getLogger().log(Level.INFO, "Enter storeRepositoryLink");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();
            
            Iterator<BrepositoryLink> it = deleteRepositoryLinkList.iterator();
            PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
            while(it.hasNext())
            {
            	BrepositoryLink repositoryLink = (BrepositoryLink) it.next();
                // Property values are keyed by the entity name "BrepositoryLink" and the link id.
                // They are deleted before the link itself, so none is left keyed to a removed
                // link.
                List<BpropertyValue> pvList = propertyFacade.getPropertyValueList("BrepositoryLink", repositoryLink.getRepositoryLinkId(), bsession);
                if (pvList != null)
                {
                    for (int ii = 0 ; ii < pvList.size() ; ii++)
                    {
                        session.delete(pvList.get(ii));
                    }
                }
                
            	session.delete(repositoryLink);
            }

            trx.commit();
        }
        catch (Exception e)
        {
            this.getLogger().severe("EXCEPTION: " + e.getMessage());
            this.getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {  };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
    }

    
    /**
     * For the parent side, display attributes are fetched per child repository through
     * getLinkDisplayAttrList. This gives null when the relationship has no child repositories.
     */
    private Set<BlinkDisplayAttr> getLinkDisplayAttrSet(BlinkRelationship linkRelationship, boolean itemIsParent, Bsession bsession, Session session) throws CatalogException
    {
        Set<BlinkDisplayAttr> linkDisplayAttrSet = null;

        if (itemIsParent)
        {
            Iterator<BlinkChildRepository> childIt = linkRelationship.getBlinkChildRepositories().iterator();
            while (childIt.hasNext())
            {
                BlinkChildRepository linkChildRepo = childIt.next();
                List<BlinkDisplayAttr> dispAttrList = this.getLinkDisplayAttrList(linkRelationship.getLinkRelationshipId(), linkChildRepo.getBmasterRepository().getRepositoryId(), bsession, session);
                linkDisplayAttrSet = new HashSet<BlinkDisplayAttr>();
                linkDisplayAttrSet.addAll(dispAttrList);
            }

            return linkDisplayAttrSet;
        }
        else
        {
            Iterator<BlinkChildRepository> childIt = linkRelationship.getBlinkChildRepositories().iterator();
            while (childIt.hasNext())
            {
            	childIt.next();
            }
            
            // For the child side, the relationship's own display attribute set is returned as it
            // stands.
            linkDisplayAttrSet = linkRelationship.getBlinkDisplayAttrsForLinkRelationshipId();
            return linkDisplayAttrSet;
        }
    }


    
    /**
     * Builds an unsaved copy of linkRel under parentRep, named with the " Production SillyTest"
     * suffix. For example, "Colors" becomes "Colors Production SillyTest". Join conditions,
     * display attributes and child repositories are not copied here.
     */
    private BlinkRelationship copyLinkRelationshipMain(BlinkRelationship linkRel, BmasterRepository parentRep, FmtAttrManager fmtAttrMgr, Bsession bsession) throws Exception
    {
        BlinkRelationship retLinkRel = null;
        
        String promotedName = linkRel.getName() + " Production SillyTest";
        // A relationship that already has the promoted name blocks the copy. The CatalogException
        // carries no session.
        BlinkRelationship existingLr = this.getLinkRelationship(promotedName, bsession);
        if (existingLr != null)
        {
            Object[] vargs = new Object[] { promotedName };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.promoteLinkRelationshipToProduction.alreadyExists", vargs, null);
        }
        
        retLinkRel = new BlinkRelationship();
        retLinkRel.setBmasterRepository(parentRep);
        retLinkRel.setName(promotedName);
        retLinkRel.setDescription(linkRel.getDescription());
        retLinkRel.setLinkTypeCode(linkRel.getLinkTypeCode());
        retLinkRel.setSubTypeCode(linkRel.getSubTypeCode());
        retLinkRel.setEditorDisplayParentInd(copyValue(linkRel.getEditorDisplayParentInd()));
        retLinkRel.setEditorDisplayChildInd(copyValue(linkRel.getEditorDisplayChildInd()));
        retLinkRel.setFinalLinkRelId(copyValue(linkRel.getFinalLinkRelId()));

        ProfileFacade profileFacade = ProfileFacade.getNewInstance();

        if (linkRel.getBcodeSet() != null)
        {
            // The code set and attribute group are fetched again by id through ProfileFacade
            // instead of reusing the objects held by linkRel.
            BcodeSet cs = profileFacade.getCodeSet(linkRel.getBcodeSet().getCodeSetId(), bsession);
            retLinkRel.setBcodeSet(cs);
        }

        if (linkRel.getBattrGroup() != null)
        {
            BattrGroup ag = profileFacade.getAttrGroup(linkRel.getBattrGroup().getAttrGroupId(), bsession);
            retLinkRel.setBattrGroup(ag);
        }
        
        return retLinkRel;
    }

    /**
     * A Hibernate PersistentSet counts as initialized only once it has been loaded, even if it is
     * empty. Any other set counts only when it holds at least one element. Null gives false.
     */
    private static boolean isSetInitialized(Object aSet) throws Exception
    {
        boolean retValue = false;
        
        if (aSet != null)
        {
            if (aSet instanceof PersistentSet)
            {
                if (((PersistentSet)aSet).wasInitialized())
                {
                    retValue = true;
                }
            }
            else if ((Set)aSet != null)
            {
                if (((Set)aSet).size() > 0)
                {
                    retValue = true;
                }
            }
        }
        
        return retValue;
    }

    /**
     * Returns a new Long built from the int value, so 42 gives a separate Long of 42. Null stays
     * null.
     */
    private static Long copyValue(Long inValue)
    {
        Long retValue = null;
        
        if (inValue != null)
        {
            retValue = new Long(inValue.intValue());
        }
        
        return retValue;
    }
}
