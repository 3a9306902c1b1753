package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for publication contexts, their mappings and mapping details, and context groups. Each
 * public method opens its own CustomHibernateSession and calls closeIfLocal in finally.
 */
public class PubFacade {

	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	/**
	 * Supplies localized text for privilege error messages.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	//***** Data Members *****//
	/**
     * Hibernate SessionFactory.
     */
	private SessionFactory factory;

	
	/**
	 * This method will delete a PubContextMapping object. It will delete from DB.
	 * It gets the pubContextMappingId and returns true if the operation successful otherwise
	 * false.
	 * @param pubContextMappingId {@link Long} Object id to be deleted.
	 * @param bsession {@link Bsession}
	 * @return boolean true if successfull otherwise false.
	 * @throws Exception
	 */
	public boolean deletePubContextMapping(Long pubContextMappingId, Bsession bsession) throws Exception{
		boolean retValue = false;
		
		if(pubContextMappingId == null){
			logger.severe(" pubContextMapping is null.");
			Object vargs[] = { };
			throw new CatalogException("pub.facade", "pub.facade.error.deletePubContextMapping." +
					"invalidPubContextMapping", vargs, bsession);
		}// end if
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.finest(new StringBuilder("Enter - deletePubContextMapping: ").append(pubContextMappingId).toString());
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			// Start the transaction
			trx = session.beginTransaction();		
			
			// Now delete the object
			HashMap<Long, Long> delPubContextMappingIdMap = new HashMap<Long, Long>();
			// The single id is wrapped in a map because deletePubContextMappings takes a map of
			// ids. Key and value are the same id.
			delPubContextMappingIdMap.put(pubContextMappingId, pubContextMappingId);
			
			int ct = deletePubContextMappings(delPubContextMappingIdMap, session);
			// Any non-negative count, zero included, is reported as success.
			if(ct >= 0){
				retValue = true;
			}// end if
			
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		}	
		catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ")
					.append(e.getMessage()).toString());
			logger.severe(e);
			
			// A rollback failure is only logged, so that the original exception is the one that
			// propagates.
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe(new StringBuilder("Session EXCEPTION:  ")
								.append(ee.getMessage()).toString());
			} 
			
			// A CatalogException is rethrown unchanged to keep its message key. Any other
			// exception is wrapped below.
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
			
			Object vargs[] = { e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e, bsession);
			

		} finally {
			// A close failure is only logged. It does not change the return value or replace a
			// pending exception.
			try {
				if (chSession != null ) {
					chSession.closeIfLocal();
				} // end if
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			
			}
		}
	
		logger.info("Exit");
		return retValue;
	}// end deletePubContextMapping method

	
	/**
	 * This method will delete a PubContextMapping object. It will delete from DB.
	 * It gets the pubContextMappingId and returns true if the operation successful otherwise
	 * false.
	 * @param pubContext {@link BpubContext} pubContext that must be editable.
	 * @param pubContextMappingId {@link Long} Object id to be deleted.
	 * @param bsession {@link Bsession}
	 * @return boolean true if successfull otherwise false.
	 * @throws Exception
	 */
	public boolean deleteSinglePubContextMapping(BpubContext pubContext, Long pubContextMappingId, Bsession bsession) throws Exception{
		boolean retValue = false;
		
		if(pubContextMappingId == null){
			logger.severe(" pubContextMapping is null.");
			Object vargs[] = { };
			throw new CatalogException("pub.facade", "pub.facade.error.deletePubContextMapping." +
					"invalidPubContextMapping", vargs, bsession);
		}// end if
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.finest(new StringBuilder("Enter - deletePubContextMapping: ").append(pubContextMappingId).toString());
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			// Start the transaction
			trx = session.beginTransaction();		
			
			// Check due privilege
			if (!pubContext.canEdit()) {
				// The message arguments are the localized action name and the context name.
				Object vargs[] = {envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName()};
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
			}
			
			// Now delete the object
			HashMap<Long, Long> delPubContextMappingIdMap = new HashMap<Long, Long>();
			delPubContextMappingIdMap.put(pubContextMappingId, pubContextMappingId);
			
			int ct = deletePubContextMappings(delPubContextMappingIdMap, session);
			if(ct >= 0){
				retValue = true;
			}// end if
			
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		}	
		catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ")
					.append(e.getMessage()).toString());
			logger.severe(e);
			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe(new StringBuilder("Session EXCEPTION:  ")
								.append(ee.getMessage()).toString());
			} 
			
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
			
			Object vargs[] = { e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e, bsession);
			
		} finally {
			try {
				if (chSession != null ) {
					chSession.closeIfLocal();
				} // end if
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			
			}
		}
	
		logger.info("Exit");
		return retValue;
	}// end deleteSinglePubContextMapping method

	
	
	/**
	 * This method will save or update a PubContextMapping object. It will save in DB.
	 * It gets the PubContextMapping Object which details populated to save or update the object.
	 * It gets the PubContextMapping Object populated with all the details
	 * attached to it.
	 */
	public BpubContextMapping storePubContextMapping(BpubContext pubContext, BpubContextMapping pubContextMapping, ArrayList<BpubMappingDetail> mappingDetailList, Bsession bsession) throws CatalogException{

		// The mapping must carry a context. The privilege check and the save both use the
		// pubContext argument instead.
		if(pubContextMapping == null || pubContextMapping.getBpubContext() == null){
			logger.severe(" pubContextMapping or pubContext is null.");
			Object vargs[] = { };
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextMapping.invalidPubContextMapping", vargs, bsession);
		}
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.finest(new StringBuilder("Enter - storePubContextMapping: ").append(pubContextMapping.getPubContextMappingId()).toString()); 
						
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			// Start the transaction
			trx = session.beginTransaction();		
			
			// Check due privilege
			if (!pubContext.canEdit()) {
				// Same privilege rule as the single delete: nothing is written unless the context
				// can be edited.
				Object vargs[] = {envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName()};
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
			}
			
			// A negative id marks an unsaved mapping; clear it.
			Long pubContextMappingId = pubContextMapping.getPubContextMappingId();
			// Negative ids are cleared before the lookup below, so they always count as new.
			if(pubContextMappingId != null && pubContextMappingId < 0){
				pubContextMapping.setPubContextMappingId(null);
			}
			
			BpubMappingDetail pubMappingDetail = null; 
			HashMap<Long, Long> mappingDetailIdMap = new HashMap<Long, Long>();
			
			boolean isNewPubContextMapping = false;

			// Maps each mapping id of this context to its code set node value.
			HashMap<Long, String> pubContextMappingIdMap = getPubContextMappingIdMap(pubContext.getPubContextId(), session);			
			// An id not found among this context's mappings, including a null one, makes this a
			// new mapping. The id is reset so that saveOrUpdate inserts a new row.
			if(pubContextMappingIdMap.get(pubContextMapping.getPubContextMappingId()) == null) {
				// Reset PCMapping Id for new PCMappings, but matching CodeSetNodeValues already exist.
				pubContextMapping.setPubContextMappingId(null);
								
				// Then find out if there is any existing node with the same CodeSetNode name 
				// and delete that existing mapping
				String curCodeSetNodeValue = pubContextMapping.getCodeSetNodeValue();				
				// A null code set node value becomes "root" when the default root indicator is 1,
				// and "" otherwise. This lets it be compared with the stored values below.
				if(curCodeSetNodeValue==null) {
					if(pubContextMapping.getDefaultRootInd()!=null && pubContextMapping.getDefaultRootInd().longValue()==1) curCodeSetNodeValue="root";
					else curCodeSetNodeValue="";
				}
				
				Iterator<Long> iterator = pubContextMappingIdMap.keySet().iterator();
				Long oldPubContextMappingId = null;
				String oldCodeSetNodeValue = "";
				while (iterator.hasNext()) {
					oldPubContextMappingId = iterator.next();
					oldCodeSetNodeValue = pubContextMappingIdMap.get(oldPubContextMappingId);
	
					// A null stored value is treated as "", so it matches a current value that was
					// null and not marked as root.
					if(oldCodeSetNodeValue==null) oldCodeSetNodeValue="";
					// Only the first existing mapping with the same code set node value is
					// deleted, so that the new mapping takes its place. The break stops after one
					// match.
					if(curCodeSetNodeValue.equals(oldCodeSetNodeValue)) {
						HashMap<Long, Long> delOldPubContextMappingIdMap = new HashMap<Long, Long>();
						delOldPubContextMappingIdMap.put(oldPubContextMappingId, oldPubContextMappingId);
						deletePubContextMappings(delOldPubContextMappingIdMap, session);
						break;
					}//end if
					
				}//end while					
				
				isNewPubContextMapping = true;
	
			}else{
				isNewPubContextMapping = false;
				
				// Get the Id Map of the details
				mappingDetailIdMap  = getPubMappingDetailIdMap(pubContextMapping.getPubContextMappingId(), session);
			}// end if.
						
			// The detail collection is cleared before saving the mapping; the details are then
			// saved one by one below, each pointing back to this mapping.
			pubContextMapping.setBpubMappingDetails(null);
			// The mapping is rebound to the passed context, which may differ from the one it
			// arrived with.
			pubContextMapping.setBpubContext(pubContext);
			// The mapping is saved before its details, which reference it.
			session.saveOrUpdate(pubContextMapping);
			
			// Save the mappingDetail List. If there are no details in list then delete all the details
			// from the table
			CatalogPublishEngine publishEngine = null;
			// A null or empty list saves no details.
			if(mappingDetailList != null && mappingDetailList.size() > 0){
				for(int i=0; i<mappingDetailList.size(); i++){
					pubMappingDetail = mappingDetailList.get(i);
					// Only non-blank formulas are rewritten. The publish engine is built once, at
					// the first such detail, and reused for the rest of the list.
					if(pubMappingDetail.getElementFormula()!=null && pubMappingDetail.getElementFormula().trim().length()!=0) {
						if(publishEngine==null) publishEngine = new CatalogPublishEngine(pubContext, bsession);
						pubMappingDetail.setElementFormula(publishEngine.getFnameFormula(pubMappingDetail.getElementFormula()));
					}
					
					// Every detail of a new mapping gets a null id so that it is inserted, even if
					// the caller sent an id.
					if(isNewPubContextMapping){
						// This is a new Mapping, so all details are new
						pubMappingDetail.setPubMappingDetailId(null);
						pubMappingDetail.setBpubContextMapping(pubContextMapping);
						session.saveOrUpdate(pubMappingDetail);
					}else{
						// This mapping exists. So some of the details may exist in DB and some may not exist
						// First remove the details Ids from the id list
						if(mappingDetailIdMap.remove(pubMappingDetail.getPubMappingDetailId()) == null){
							// This detail does not exist in the collection. Possibly new one. make the id null, if not null
							pubMappingDetail.setPubMappingDetailId(null);
						}
						pubMappingDetail.setBpubContextMapping(pubContextMapping);
						session.saveOrUpdate(pubMappingDetail);
					}// end if id exist.	
					
				}// end for
			}// end if valid Details
			
			
			// Delete Details here which exist earlier but does not exist in the current list.
			if(!isNewPubContextMapping && mappingDetailIdMap != null && mappingDetailIdMap.size() > 0){
				// The ids left in the map are details that were stored earlier but are absent from
				// the list, so they are removed. When the list is null or empty, every earlier
				// detail of an existing mapping is deleted.
				deletePubMappingDetails(mappingDetailIdMap, session);
			}// enif deleting previous mapping details..
			
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		}	
		catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION:  ")
					.append(e.getMessage()).toString());
			logger.severe(e);
			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe(new StringBuilder("Session EXCEPTION:  ")
								.append(ee.getMessage()).toString());
			} 
			
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
			
			// The id may be null here when the mapping was treated as new.
			Object vargs[] = { pubContextMapping.getPubContextMappingId(),
								e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextMapping", vargs, 
										e, bsession);
			

		} finally {
			// Unlike the delete methods, a failure to close here throws. An exception thrown from
			// finally replaces any exception already leaving the try block.
			try {
				if (chSession != null ) {
					chSession.closeIfLocal();
				} // end if
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION:-- ").append(e.getMessage()).toString());
				logger.severe(e);
				Object vargs[] = { pubContextMapping.getPubContextMappingId(),
						e.getMessage() };

				throw new CatalogException("pub.facade", "pub.facade.error.storePubContextMapping", vargs, 
											e, bsession);
			}
		}
	
		logger.finest("Exit");
		return pubContextMapping;
	}// end storePubContextMapping
	
	/**
	 * Reverses the id-to-code map of a context. If two mappings share a code, only one id
	 * survives, and which one depends on HashMap iteration order. A null code becomes a null key.
	 */
	public HashMap<String, Long> getDetailCodeToMappingIdMap(Long pubContextId, Bsession bsession) throws Exception{

		HashMap<String, Long> retMap = new HashMap<String, Long>();
		
		if(pubContextId == null){
			logger.severe(" pubContextId is null.");
			Object vargs[] = { };
			throw new CatalogException("pub.facade", "pub.facade.error.getDetailCodeToMappingIdMap" +
					".invalidPubContext", vargs, bsession);
		}
		
		CustomHibernateSession chSession = null;
		
		try{
			logger.finest(new StringBuilder("Enter - storePubContextMapping: ").append(pubContextId).toString()); 
						
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			HashMap<Long, String> id2CodeMap = getPubContextMappingIdMap(pubContextId, session);
			// No transaction is opened in this method, so nothing is committed or rolled back.
			session.flush();
			
			//Transfer map from Id2Code to Code2Id
			if(id2CodeMap!=null) {
				Iterator<Map.Entry<Long, String> > it = id2CodeMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Long, String> entry = it.next();
					retMap.put(entry.getValue(), entry.getKey());
				}
			}//endif
			
		}	
		catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION:  ")
					.append(e.getMessage()).toString());
			logger.severe(e);
			
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
			
			Object vargs[] = { pubContextId,
								e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.getDetailCodeToMappingIdMap", vargs, 
										e, bsession);
			

		} finally {
			try {
				if (chSession != null ) {
					chSession.closeIfLocal();
				} // end if
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION:-- ").append(e.getMessage()).toString());
				logger.severe(e);
				Object vargs[] = { pubContextId, e.getMessage() };

				throw new CatalogException("pub.facade", "pub.facade.error.getDetailCodeToMappingIdMap",
											vargs, e, bsession);
			}
		}
	
		logger.finest("Exit");
		return retMap;
	}// end getDetailCodeToMappingIdMap
	
	/**
	 * Gets the pubContext object from DB; unless isLite is set, also loads all
	 * corresponding mappings and mappingDetails.
	 *
	 */
	public BpubContext getPubContext(Long pubContextId, boolean isLite, Bsession bsession) throws Exception{
		BpubContext pubContext = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.info("Enter - ");
 		
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>(); 
			SearchCriteria searchCriteria = new SearchCriteria("pubContextId", "=", pubContextId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			List<BpubContext> pubContextList = DataAccessHelper.executeQuery(bsession, session, 
														new BpubContext(), searchCriteriaList, sortCriteriaList);
			
			// Exactly one row is required. Zero rows or several rows both raise the notFound
			// error.
			if(pubContextList != null && pubContextList.size() == 1){
				pubContext = pubContextList.get(0);
			}else{
				Object vargs[] = { pubContextId };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext.notFound", vargs, bsession);
			}// end if
					
			// Repository information is always loaded. Mappings are loaded only for a full
			// (non-lite) call.
			loadPubContextRepoInfo(pubContext, bsession, session);
			if(!isLite){
				loadPubContextMappingInfo(pubContext, bsession, session);
			}// end if
						
			// Walk the lazy collections so they are initialized before the session closes
			if(pubContext != null){
				// Walking the lazy collections loads them while the session is still open, so
				// callers can read them after closeIfLocal.
				Iterator iter = pubContext.getBpubContextMapReps().iterator();
				while(iter.hasNext()){
					BpubContextMapRep mapRep = (BpubContextMapRep)iter.next();
					Iterator linkIter = mapRep.getBpubCmRepLinkrels().iterator();
					while(linkIter.hasNext()){
						linkIter.next();
					}// end while
				}// end while
			}// end if
		
			// Mapping details are walked only when the mappings were loaded, that is, when the
			// call is not lite.
			if(!isLite){
				Iterator iter = pubContext.getBpubContextMappings().iterator();
				while(iter.hasNext()){
					BpubContextMapping mapping = (BpubContextMapping)iter.next();
					Iterator linkIter = mapping.getBpubMappingDetails().iterator();
					while(linkIter.hasNext()){
						linkIter.next();
					}// end while
				}// end while
			}		
		}
		catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ")
					.append(e.getMessage()).toString());
			logger.severe(e);
		
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
			
			Object vargs[] = { pubContextId, e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null ) {
					chSession.closeIfLocal();
				} // end if
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			
			}
		}
	
		logger.info("Exit");
		return pubContext;		

	} // end getPubContext method

	
	/*
	 * This method will persist pubContextGroup informaion into the underlying DB
	 * table.
	 * @param pubContextGroup {@link BpubContextGroup} pubContextGroup object
	 * @param bsession {@link Bsession} persistence environment.
	 * @return BpubContextGroup {@link BpubContextGroup} object persisted.
	 */
	public BpubContextGroup storePubContextGroup(BpubContextGroup pubContextGroup, Bsession bsession) throws CatalogException{

		// A null group, a null name and an empty name are all rejected before any session is
		// opened.
		if(pubContextGroup == null || pubContextGroup.getName() == null || pubContextGroup.getName().equals("")){
			logger.severe(" pubContextGroup is null or no name.");
			Object vargs[] = { };
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextGroup.invalidPubContextGroup", vargs, bsession);
		}
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.finest(new StringBuilder("Enter - pubContextGroup: ").append(pubContextGroup.getName()).toString()); 
						
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			// Start the transaction
			trx = session.beginTransaction();
			
			// Business Rule 1: There should not be mulitple object with same name for session.
			String pubContextGroupName = pubContextGroup.getName();
			Long pubContextGroupId = pubContextGroup.getPubContextGroupId();
			
			StringBuffer errorMsg = new StringBuffer();
			// The duplicate-name check runs with the id as given, including a negative one, before
			// that id is cleared below.
			if(DataAccessHelper.doCheckObjectDuplicateName(pubContextGroupName, pubContextGroupId, pubContextGroup, null, bsession, errorMsg)){
				Object vargs[] = {pubContextGroupName};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContextGroup.duplicate", vargs, bsession);
			}// end if.
			
			// A negative id marks an unsaved group; if id is null then create the object
			if(pubContextGroupId != null && pubContextGroupId < 0){
				pubContextGroup.setPubContextGroupId(null);
			}// end if
			
			// Creator, creation time and UUID are set only for a new group. Update fields are set
			// on every save.
			if(pubContextGroup.getPubContextGroupId() == null){
				pubContextGroup.setCreatedBy(bsession.getBuser().getUserId());
				pubContextGroup.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pubContextGroup.setUuid(DataAccessHelper.generateUUID());
			}// end if - to check if group is new

			
			pubContextGroup.setLastUpdateBy(bsession.getBuser().getUserId());
			pubContextGroup.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			
			session.saveOrUpdate(pubContextGroup);
			
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		}	
		catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION:  ")
					.append(e.getMessage()).toString());
			logger.severe(e);
			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe(new StringBuilder("Session EXCEPTION:  ")
								.append(ee.getMessage()).toString());
			} 
			
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
			
			Object vargs[] = { pubContextGroup.getName(),
								e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextGroup", vargs, e, bsession);
			

		} finally {
			try {
				if (chSession != null ) {
					chSession.closeIfLocal();
				} // end if
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION:-- ").append(e.getMessage()).toString());
				logger.severe(e);
				Object vargs[] = { pubContextGroup.getName(),
						e.getMessage() };

				throw new CatalogException("pub.facade", "pub.facade.error.storePubContextGroup", vargs, e, bsession);
			}
		}
	
		logger.finest("Exit");
		return pubContextGroup;
	}// end storePubContextGroup method
	
	/*
	 * This method return pubContextGroup object associated to the group name
	 * from the input
	 * @param pubContextGroupName {@link String} pubContextGroup name
	 * @param bsession {@link Bsession} bsession
	 * @return BpubContextGroup {@link BpubContextGroup} object .
	 */
	public BpubContextGroup getPubContextGroup(String pubContextGroupName, Bsession bsession) throws CatalogException{
		BpubContextGroup pubContextGroup = null;
		CustomHibernateSession chSession = null;
		
		try {
			logger.log(Level.INFO, new StringBuilder("Enter - pubContextGroupName: ").append(pubContextGroupName).toString());

			// get object facades and session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			// Now form search criteria list
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", pubContextGroupName);
			searchCriteria.add(mySearchCriteria);

			// Now create sort crteria
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			List<BpubContextGroup> pubContextGroupList = 
				DataAccessHelper.executeQuery(bsession, session, new BpubContextGroup(), searchCriteria, sortCriteria);
			
			// Returns null when no group matches or when more than one group matches the name.
			if(pubContextGroupList.size() == 1){
				pubContextGroup = pubContextGroupList.get(0);
			}
			
		} catch (Exception e) {
			// Every failure is wrapped, including a CatalogException. No transaction is open, so
			// there is nothing to roll back.
			logger.log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());

			Object vargs[] = { pubContextGroupName, e.getMessage() };
			throw new CatalogException("pub.facade", "pub.facade.error.getPubContextGroup", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				logger.severe(e);
			} 
			
		}
		logger.log(Level.INFO, "Exit");
		return pubContextGroup;

	}//end getPubContextGroup method
	
	
}// end PubFacade class
