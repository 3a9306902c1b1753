package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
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

@SuppressWarnings("unchecked")
public class RepositoryLinkFacade extends BaseFacade{

	private SessionFactory factory;

	/**
	 * Builds an unsaved production copy of every display attribute of linkRel, pointing it at
	 * prodLinkRel, and appends it to linkDisplayAttrList. Nothing is added when the set is null.
	 */
	private  void copyLinkRelationshipDisplayAttrs(BlinkRelationship linkRel, 
			BlinkRelationship prodLinkRel,
			ArrayList<BlinkDisplayAttr> linkDisplayAttrList,FmtAttrManager fmtAttrMgr,Bsession bsession, Session session) throws Exception{

		if(linkRel.getBlinkDisplayAttrsForLinkRelationshipId() != null ){

			// A lazily loaded set that was never initialised is replaced by a fresh query, so the
			// loop below does not touch an unloaded collection.
			if( isSetInitialized(linkRel.getBlinkDisplayAttrsForLinkRelationshipId()) == false){
				List<BlinkDisplayAttr> aList = getLinkDisplayAttrList(linkRel.getLinkRelationshipId(), bsession,session );
				linkRel.setBlinkDisplayAttrsForLinkRelationshipId(new HashSet<BlinkDisplayAttr>(aList));
			}

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			Iterator<BlinkDisplayAttr> iter = linkRel.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
			while(iter.hasNext()){
				BlinkDisplayAttr  stagingDa = iter.next();
				BlinkDisplayAttr prodDa = new BlinkDisplayAttr();
				// The production copy takes the format attribute object from fmtAttrMgr by id
				// rather than reusing the staging instance.
				BformatAttr fa = fmtAttrMgr.getFormatAttrObj(stagingDa.getBformatAttr().getFormatAttrId());
				prodDa.setBlinkRelationshipByLinkRelationshipId(prodLinkRel);
				prodDa.setBformatAttr(fa);
				prodDa.setSeqNum(copyValue(stagingDa.getSeqNum()));
				prodDa.setDisplayWidth(copyValue(stagingDa.getDisplayWidth()));

				if(stagingDa.getBlinkRelationshipByNestedParentLinkRelId() != null){
					BlinkRelationship nestedParentLinkRel = getLinkRelationship(stagingDa.getBlinkRelationshipByNestedParentLinkRelId().getLinkRelationshipId(), bsession);
					BmasterRepository nestedParentLinkRep = nestedParentLinkRel.getBmasterRepository();
					// Falls back to the staging repository itself when it is not flagged as
					// staging or has no production partner.
					BmasterRepository productionNestedParentRep = nestedParentLinkRep;

					if( (nestedParentLinkRep.getStagingProductionInd() != null) &&  (nestedParentLinkRep.getStagingProductionInd().intValue() == 1  )  &&
							(nestedParentLinkRep.getStagingProdPartnerRepoId() != null)){
						MasterDetailObject productionNestedParentMdo = repositoryFacade.getMasterDetail( nestedParentLinkRep.getStagingProdPartnerRepoId(),  bsession);
						productionNestedParentRep = productionNestedParentMdo.getMasterRepository();
					}
					// A production link is found by the staging name plus " Production". If none
					// exists, it is created and stored here, and the nested parent's own display
					// attributes are copied through this same method.
					BlinkRelationship productionNestedParentLinkRel = this.getLinkRelationship(nestedParentLinkRel.getName() + " Production", bsession);
					if(productionNestedParentLinkRel == null){

						productionNestedParentLinkRel = this.copyLinkRelationshipMain(nestedParentLinkRel, productionNestedParentRep, fmtAttrMgr,bsession);
						ArrayList<BlinkChildRepository> childRepList = new ArrayList<BlinkChildRepository>();
						ArrayList<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();
						ArrayList<BlinkDisplayAttr> linkDisplayAttrList2 = new ArrayList<BlinkDisplayAttr>();
						ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
						ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
						ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
						ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

						copyLinkRelationshipJoinConditions(nestedParentLinkRel, linkJoinConditionList,fmtAttrMgr,bsession );
						copyLinkRelationshipDisplayAttrs(nestedParentLinkRel, productionNestedParentLinkRel,linkDisplayAttrList2,fmtAttrMgr,bsession,session );
						copyLinkRelationshipLinkOperations(nestedParentLinkRel,productionNestedParentLinkRel,linkOperationList,fmtAttrMgr,bsession,session);
						BmasterRepository childRep = getChildLinkRep(nestedParentLinkRel, bsession);
						if(childRep != null){
							MasterDetailObject productionChildRep = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(),  bsession);
							if( (childRep != null) &&  (childRep.getStagingProductionInd() != null)  &&  (childRep.getStagingProductionInd().intValue() == 1  )  && (childRep.getStagingProdPartnerRepoId() != null)){
								productionChildRep = repositoryFacade.getMasterDetail( childRep.getStagingProdPartnerRepoId(),  bsession);
							}
							BlinkChildRepository stagingChildLinkRep = getChildLinkRepObj(nestedParentLinkRel);
							copyLinkRelationshipChildRep(childRepList,productionChildRep, nestedParentLinkRel, stagingChildLinkRep,linkOperationList,linkDisplayAttrList2,fmtAttrMgr, bsession, session);
						}
						productionNestedParentLinkRel = repositoryFacade.storeLinkRelationship(productionNestedParentLinkRel, childRepList,linkJoinConditionList,linkDisplayAttrList2,linkOperationList,newOrUpdatedPropertyList ,deletedPropertyIdList,customPropertyRuleObjectList,bsession);
					}
					prodDa.setBlinkRelationshipByNestedParentLinkRelId(productionNestedParentLinkRel);
				}

				stagingDa.getBlinkRelationshipByNestedChildLinkRelId();
				linkDisplayAttrList.add(prodDa);
			}

		}


	}
	/**
	 * Copies a staging link relationship onto the production partner of its parent repository and
	 * stores the copy, all inside one transaction. A null link returns before any session is
	 * opened.
	 */
	public void promoteLinkRelationshipToProduction(BlinkRelationship linkRel,  Bsession bsession )	 throws CatalogException {

		CustomHibernateSession chSession = null;
		Transaction trx = null;
		try
		{
			getLogger().log(Level.INFO, "Enter ");

			if(linkRel == null){
				return;
			}
			RepositoryFacade repositoryFacade;
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();

			trx = session.beginTransaction();
			BmasterRepository parentRep = linkRel.getBmasterRepository();
			// Only a parent flagged as staging (indicator 1) that names a production partner is
			// promoted. Otherwise the transaction commits with nothing written.
			if( (parentRep != null) && ((parentRep.getStagingProductionInd() != null)) && (parentRep.getStagingProductionInd().intValue() == 1  )  &&
					(parentRep.getStagingProdPartnerRepoId() != null)){

				repositoryFacade = RepositoryFacade.getNewInstance();
				MasterDetailObject productionParentRep = repositoryFacade.getMasterDetail(parentRep.getStagingProdPartnerRepoId(),  bsession);
				if(productionParentRep != null){

					FmtAttrManager fmtAttrMgr = FmtAttrManager.getInstance();
					BlinkRelationship prodLinkRel = copyLinkRelationshipMain(linkRel, productionParentRep.getMasterRepository(), fmtAttrMgr,bsession);
					ArrayList<BlinkChildRepository> childRepList = new ArrayList<BlinkChildRepository>();
					ArrayList<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();
					ArrayList<BlinkDisplayAttr> linkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
					ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
					ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
					ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
					ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

					copyLinkRelationshipJoinConditions(linkRel, linkJoinConditionList,fmtAttrMgr,bsession);
					// The display attribute and operation lists are filled before the child
					// repository copy, which is given the same lists.
					copyLinkRelationshipDisplayAttrs(linkRel, prodLinkRel,linkDisplayAttrList,fmtAttrMgr,bsession,  session);
					copyLinkRelationshipLinkOperations(linkRel,prodLinkRel,linkOperationList,fmtAttrMgr,bsession, session);

					BmasterRepository childRep = getChildLinkRep(linkRel, bsession);
					if(childRep != null){
						// Defaults to the child's own repository. It is replaced by the production
						// partner only when the child itself is a staging repository with a
						// partner.
						MasterDetailObject productionChildRep = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(),  bsession);
						if( (childRep != null) && ((childRep.getStagingProductionInd() != null)) && (childRep.getStagingProductionInd().intValue() == 1  )  &&
								(childRep.getStagingProdPartnerRepoId() != null)){
							productionChildRep = repositoryFacade.getMasterDetail( childRep.getStagingProdPartnerRepoId(),  bsession);
						}
						BlinkChildRepository stagingChildLinkRep = getChildLinkRepObj(linkRel);
						copyLinkRelationshipChildRep(childRepList,productionChildRep, linkRel,stagingChildLinkRep,linkOperationList,linkDisplayAttrList,fmtAttrMgr,bsession, session);
					}

					// The property and custom rule lists are passed empty, so no property changes
					// are stored with the production link.
					prodLinkRel = repositoryFacade.storeLinkRelationship(prodLinkRel, childRepList, linkJoinConditionList,
							linkDisplayAttrList, linkOperationList, newOrUpdatedPropertyList ,deletedPropertyIdList,customPropertyRuleObjectList, bsession);

				}
			}
			trx.commit();


		}
		catch(Exception e)  {
			// Any failure, including one before the transaction began (trx still null), rolls back
			// through handleSessionException and is rethrown as CatalogException.
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);			 		
			}  catch (Exception ee){
				getLogger().severe("Session EXCEPTION:  "+ ee.getMessage() );
			};
			Object msgArgs[] = new Object[] {};	 
			throw new CatalogException( "repositoryLink.facade",
					"repository.data.facade.error.storeLinkRelationship",
					msgArgs ,   e,  bsession);
		} finally {
			// A failure while closing also throws, and that exception replaces any exception
			// already leaving the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e)  {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object msgArgs[] = new Object[] {};			
				throw new CatalogException( "repositoryLink.facade",
						"repository.data.facade.error.storeLinkRelationship",
						msgArgs,   e,  bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}



	/**
	 * Only the first child repository the set's iterator returns is compared. An empty or null set
	 * yields false.
	 */
	public boolean isChildRepoInLink(BlinkRelationship linkRelationship, MasterRepositoryObject masterRepositoryObj, Bsession bsession) throws Exception{
		boolean isChild = false;
		Set<BlinkChildRepository> childRepoSet = linkRelationship.getBlinkChildRepositories();
		// force load
		if(isSetInitialized(childRepoSet) == false){
			linkRelationship = getLinkRelationship(linkRelationship.getLinkRelationshipId(), true, bsession );
			childRepoSet = linkRelationship.getBlinkChildRepositories();
		}

		if(childRepoSet != null){
			Iterator<BlinkChildRepository> iter = childRepoSet.iterator();
			if(iter.hasNext()){
				BlinkChildRepository linkChildRepo = iter.next();
				if(linkChildRepo.getBmasterRepository().getRepositoryId().intValue() == masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue()){
					isChild = true;
				}
			}
		}
		return isChild;

	}	
	/**
	 * displayAttrIdMap works as a set of format attribute ids (key equals value). An id already
	 * present is skipped and each new id is recorded, so an attribute is added at most once across
	 * calls sharing the map. When dynDisplayAttrList is null, ids are still recorded.
	 */
	private static void addDynAttrToUserPreference(List<BuserPrefDisplayAttr> dynDisplayAttrList, MasterRepositoryObject linkedRepo, BlinkRelationship linkRelationship,
			HashMap<Long, Long> displayAttrIdMap){

		Iterator<BformatAttr> attriter = linkedRepo.getDynCtrlFmtAttrSet().iterator();
		while(attriter.hasNext()){
			BformatAttr  bAttr = attriter.next();
			if(displayAttrIdMap.containsKey(bAttr.getFormatAttrId()) ){
				continue;
			}
			BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
			userPrefDisplayAttr.setBformatAttr(bAttr);
			userPrefDisplayAttr.setBlinkRelationship(linkRelationship);

			if(bAttr != null && bAttr.getFormatAttrId() != null){						
				displayAttrIdMap.put( bAttr.getFormatAttrId(),  bAttr.getFormatAttrId() );
			}
			if(dynDisplayAttrList != null){
				dynDisplayAttrList.add(userPrefDisplayAttr);
			}
		}
	}	
	/**
	 * Returns the link relationships whose parent is parentRepoId, sorted by name. An unreachable
	 * parent repository yields an empty list rather than an exception.
	 */
	public List<BlinkRelationship> getRepositorySecurityLinkRelationshipList(Long parentRepoId, boolean checkSecurity, boolean reload, Bsession bsession) throws CatalogException {

		List<BlinkRelationship> parentLinkRelationshipList = new ArrayList<BlinkRelationship>();

		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - parentRepositoryId: " + parentRepoId);
			chSession = new CustomHibernateSession(this.factory, null);
			Session session = chSession.getSession();

			List<BlinkRelationship> tempLinkRelationshipList = null;
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria>   sortCriteria   = new ArrayList<SortCriteria>();

			boolean addToCache = false;
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			if( tempLinkRelationshipList == null ){

				addToCache = true;

				BmasterRepository parent = repositoryFacade.getMasterRepositoryLite(parentRepoId, bsession);
				if (parent == null) {
					return parentLinkRelationshipList;
				}

				SearchCriteria mySearchCriteria  = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentRepoId);
				searchCriteria.add(mySearchCriteria);

				SearchCriteria excludeSecuritySubTypeSearchCriteria = new SearchCriteria("subTypeCode", "=", "99");
				searchCriteria.add(excludeSecuritySubTypeSearchCriteria);

				SortCriteria mySort = new SortCriteria("name");
				mySort.setAscending();
				sortCriteria.add(mySort);

				tempLinkRelationshipList = DataAccessHelper.executeQuery(bsession, session,
						new BlinkRelationship(),
						searchCriteria,
						sortCriteria);
			}

			if (tempLinkRelationshipList != null)	{
				Iterator<BlinkRelationship> tempLinkRelationshipIterator = tempLinkRelationshipList.iterator();
				while (tempLinkRelationshipIterator.hasNext())	{

					BlinkRelationship linkRelationship = tempLinkRelationshipIterator.next();

					// Each query result is fetched again through getLinkRelationship, and the
					// refetched object is what gets returned and checked.
					linkRelationship =  getLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession );

					// check if the user has available child repositories 
					boolean childrenVisible = true;
					// With checkSecurity, a link is dropped if any one of its child repositories
					// comes back null from getMasterRepositoryLite. Without it, every link is
					// kept.
					if (checkSecurity) 	{
						Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
						Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
						while (linkChildIterator.hasNext())	{
							BlinkChildRepository linkChildRepository = linkChildIterator.next();
							BmasterRepository child = repositoryFacade.getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), bsession);
							if (child == null) {
								childrenVisible = false;
							}
						}
					}
					if (childrenVisible) {
						parentLinkRelationshipList.add(linkRelationship);
					}
				}			
			}
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			Object[] msgArgs = { parentRepoId };			
			throw new CatalogException( "repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", msgArgs,   e,  bsession);
		}	finally {
			// A failure on close is rethrown as CatalogException with the same message key as a
			// query failure.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e)  {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				
				Object msgArgs[] = new Object[] {parentRepoId};			
				throw new CatalogException( "repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", msgArgs,   e,  bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");

		return parentLinkRelationshipList;
	}		
}
