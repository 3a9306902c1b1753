package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for storing, moving, checking and deleting pub contexts, and for checking style map
 * dependencies. Each public method opens its own CustomHibernateSession from factory and closes it
 * in finally through closeIfLocal.
 */
public class PubFacade {

	
	//used for logging
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private SessionFactory factory;

	
	/**
	 * Stores only the pub context's own fields and returns its id. A null id or one below zero
	 * creates a new object. An id of zero or more updates the object, or creates it if the id is
	 * not in the database. A null or empty name is rejected before any session is opened.
	 */
	public Long storeSimplePubContext(BpubContext pubContext, Bsession bsession) throws CatalogException {
		Long pubContextId = null;
		if ( pubContext == null || pubContext.getName() == null || pubContext.getName().equals("")){
			logger.severe(" pubContext is null or no name.");
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.invalidPubContext", vargs,bsession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try{
			logger.finest("Enter" + " - styleMap: " + pubContext.getName());

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			trx = session.beginTransaction();


			String pubContextName = pubContext.getName();
			pubContextId = pubContext.getPubContextId();

			///check if existing a duplicated name's object
			StringBuffer errorMsg = new StringBuffer();
			// The duplicate-name check runs before the id is cleared, so it sees the id the caller
			// passed in.
			if (DataAccessHelper.doCheckObjectDuplicateName( pubContextName, pubContextId , pubContext, null, bsession, errorMsg)){
				Object[] vargs = new Object[]{pubContextName};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.duplicate", vargs, bsession);
			}

			// Taken for any non-null id of zero or more. A null or negative id goes to the create
			// branch.
			if (pubContextId != null && 
				(pubContextId ==null || pubContextId >=0 ) ){
				if (!pubContext.canEdit()){
					Object[] vargs = new Object[]{ envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName()};
					throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
				}

				///if object is not found in database, set its pubContextId as null 
				///to indicate we want to create new object
				if (pubContext.getPubContextId() != null && !DataAccessHelper.objectExists(pubContext, "pubContextId", pubContext.getPubContextId(), bsession, session)){
					// Clearing the id makes saveOrUpdate insert rather than update.
					pubContext.setPubContextId(null);
				}
			}else{
				///no valid id: create new object
				pubContext.setPubContextId(null);

				boolean canCreate = SecurityFacade.getInstance().canCreateObject("BpubContext", bsession);
				if (!canCreate){
					Object[] vargs = new Object[]{ envMgr.getMessageByLocale("facade.privilege.action.create", bsession), pubContext.getName()};
					throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
				}

				pubContext.setCreatedBy(bsession.getBuser().getUserId());
				pubContext.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
				pubContext.setUuid(DataAccessHelper.generateUUID());
			}

			pubContext.setLastUpdateBy(bsession.getBuser().getUserId());
			pubContext.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));

			// The mapping and map-rep collections are dropped from the caller's object before
			// saving, so this method does not store them.
			pubContext.setBpubContextMappings(null);
			pubContext.setBpubContextMapReps(null);

			session.saveOrUpdate(pubContext);
			// Read back after saving, because an insert assigns the id.
			pubContextId = pubContext.getPubContextId();
	

			DataAccessHelper.commitHibernateTrx(trx);

		}catch(Exception e){
			logger.severe("EXCEPTION: " + " " + e.getMessage());
			logger.severe(e);

			// A rollback failure is only logged, so the original error is the one thrown.
			try{
				DataAccessHelper.handleSessionException(trx);

			}catch(Exception ee){
				logger.severe("Session EXCEPTION: " + " " + ee.getMessage());
			}

			// CatalogExceptions pass through unchanged. Any other error is wrapped with the pub
			// context name.
			if ( e instanceof CatalogException){
				throw (CatalogException) e;
			}else{
				Object[] vargs = new Object[]{pubContext.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
			}
		}finally{
			// An exception thrown here replaces any exception already leaving the try block.
			try{
				if ( chSession != null)
					chSession.closeIfLocal();
			}catch(Exception e){
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = new Object[]{pubContext.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
			}

		}
		logger.finest("Exit");

		return pubContextId;

	}

	/**
	 * Needs a pub context id and a group id, both non-null and zero or more. The group is loaded
	 * before this method opens its own session, and a missing group is rejected. Returns the same
	 * object it was given.
	 */
	public BpubContext movePubContext(Long pubContextGroupId, BpubContext pubContext, 
		Bsession bsession) throws CatalogException {
		if ( pubContext == null || pubContext.getPubContextId() == null || pubContext.getPubContextId()<0){
			logger.severe(" pubContext must be defined");
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.invalidPubContext", vargs,bsession);
		}

		if ( pubContextGroupId == null || pubContextGroupId<0){
			logger.severe(" pubContext group must be defined");
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.invalidPubContext", vargs,bsession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try{

			BpubContextGroup pcg = getPubContextGroup( pubContextGroupId, bsession);
			if ( pcg == null ){
				logger.severe(" pubContext group must be defined");
				Object[] vargs = new Object[0];
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.invalidPubContext", vargs,bsession);
			}
			// The group is set on the caller's object before the edit check, so a denied call
			// still leaves the object changed.
			pubContext.setBpubContextGroup( pcg );

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			trx = session.beginTransaction();

			if (!pubContext.canEdit()){
				Object[] vargs = new Object[]{ envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName()};
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
			}
		
			pubContext.setLastUpdateBy(bsession.getBuser().getUserId());
			pubContext.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));

			session.saveOrUpdate(pubContext);

			DataAccessHelper.commitHibernateTrx(trx);

		}catch(Exception e){
			logger.severe("EXCEPTION: " + " " + e.getMessage());
			logger.severe(e);

			try{
				DataAccessHelper.handleSessionException(trx);

			}catch(Exception ee){
				logger.severe("Session EXCEPTION: " + " " + ee.getMessage());
			}

			if ( e instanceof CatalogException){
				throw (CatalogException) e;
			}else{
				Object[] vargs = new Object[]{pubContext.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
			}
		}finally{
			try{
				if ( chSession != null)
					chSession.closeIfLocal();
			}catch(Exception e){
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = new Object[]{pubContext.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
			}

		}
		logger.finest("Exit");

		return pubContext;

	}

	/**
	 * Read-only, so no transaction is begun and trx stays null when passed to
	 * handleSessionException. A null id returns false without a query.
	 */
	public boolean isExistPubContext(Long pubContextId, Bsession bsession) throws CatalogException {
		boolean existFlag = false;

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try{
			logger.finest("Enter" + " - pubContextId: " + pubContextId);

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			// This blank instance only tells objectExists which entity type to look up.
			BpubContext pubContext = new BpubContext();
			if ( pubContextId != null &&  DataAccessHelper.objectExists(pubContext, "pubContextId", pubContextId, bsession, session)  ){
				existFlag = true;
			}
		}catch(Exception e){
			logger.severe("EXCEPTION: " + " " + e.getMessage());
			logger.severe(e);

			try{
				DataAccessHelper.handleSessionException(trx);

			}catch(Exception ee){
				logger.severe("Session EXCEPTION: " + " " + ee.getMessage());
			}

			if ( e instanceof CatalogException){
				throw (CatalogException) e;
			}else{
				Object[] vargs = new Object[]{pubContextId,e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.deletePubContext", vargs, e, bsession);
			}
		}finally{
			try{
				if ( chSession != null)
					chSession.closeIfLocal();
			}catch(Exception e){
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = new Object[]{pubContextId,e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.deletePubContext", vargs, e, bsession);
			}

		}
		logger.finest("Exit");

		return existFlag;
	}


	/**
	 * Deletes map reps, then mappings, then the pub context itself, all in one transaction, so a
	 * failure rolls back every step. It returns true after the commit and otherwise throws, so it
	 * never returns false.
	 */
	public boolean deletePubContext(Long pubContextId, Bsession bsession) throws CatalogException {
		boolean deletedFlag = false;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try{
			logger.finest("Enter" + " - pubContextId: " + pubContextId);

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			trx = session.beginTransaction();

			// 1. get a list of pubConteMapRep for deleting
			HashMap<Long, Long> pubContextMapRepIdMap = getPubContextMapRepIdMap(pubContextId, session);

			// 2. try to delete reps using obj delete operation.
			deletePubContextMapReps(pubContextMapRepIdMap, session);

			// 3. get a list of BpubContextMapping ids for deleting
			HashMap<Long, String> pubContextMappingIdMap = getPubContextMappingIdMap(pubContextId, session);

			// 4. try to delete mappings using obj delete operation.
			deletePubContextMappings(pubContextMappingIdMap, session);
		
			// Deleted through a new instance that carries only the id.
			BpubContext delObj = new BpubContext();
			delObj.setPubContextId(pubContextId);

			session.delete(delObj);

			DataAccessHelper.commitHibernateTrx(trx);

			deletedFlag = true;

		}catch(Exception e){
			logger.severe("EXCEPTION: " + " " + e.getMessage());
			logger.severe(e);

			try{
				DataAccessHelper.handleSessionException(trx);

			}catch(Exception ee){
				logger.severe("Session EXCEPTION: " + " " + ee.getMessage());
			}

			if ( e instanceof CatalogException){
				throw (CatalogException) e;
			}else{
				Object[] vargs = new Object[]{pubContextId,e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.deletePubContext", vargs, e, bsession);
			}
		}finally{
			try{
				if ( chSession != null)
					chSession.closeIfLocal();
			}catch(Exception e){
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = new Object[]{pubContextId,e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.deletePubContext", vargs, e, bsession);
			}

		}
		logger.finest("Exit");

		return deletedFlag;
	}


	/**
	 * Returns a list of messages naming the pub contexts that use the style map,
	 * if any of its design elements are updated or deleted.
	 */
	public ArrayList<String> checkDependencyForStoringStyleMap(Long styleMapId, List<BdesignElement> designElementList, 
		Bsession bsession) throws CatalogException {

		ArrayList<String> dependencyList = new ArrayList<String>();

		// A null id, or an id of zero or less, means nothing is saved yet, so there can be no
		// dependency.
		if ( styleMapId == null || styleMapId <=0 )
			return dependencyList;

		CustomHibernateSession chSession = null;
		String styleMapName = "";
		try{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// The flag values are stored in the map but not read again in this method.
			String tobeDeletedFlag = "1";
			String tobeUpdatedFlag = "0";
			HashMap<Long, String> existingOrDeletedDesignElementIdMap = new HashMap<Long, String>();
		
			// Each submitted id is removed from this map. What remains are saved elements missing
			// from the list, which are the ones to be deleted.
			HashMap<Long, Long> savedDesignElmentIdMap = getDesignElementIdMap(styleMapId, session);
			if ( designElementList != null && designElementList.size() > 0 ){
				BdesignElement designElmObj = null;
				for(int i=0;i<designElementList.size(); i++){
					designElmObj = (BdesignElement) designElementList.get(i);

					// The name comes from the last element in the list. It stays empty if the list
					// is null or empty.
					styleMapName = designElmObj.getBstyleMap().getName();
				
					// Submitted elements that are not yet saved are new and are not recorded.
					if ( savedDesignElmentIdMap.remove( designElmObj.getDesignElementId() ) != null ){
						existingOrDeletedDesignElementIdMap.put( designElmObj.getDesignElementId(), tobeUpdatedFlag );
					}

				}
			}

			if ( savedDesignElmentIdMap != null && savedDesignElmentIdMap.size() > 0 ){
				Iterator<Long> iterator = savedDesignElmentIdMap.keySet().iterator();
				Long deletedDesignElmentId = null;
				while(iterator.hasNext()){
					deletedDesignElmentId = iterator.next();
					existingOrDeletedDesignElementIdMap.put( deletedDesignElmentId, tobeDeletedFlag );
				}
			}
		
			// Once any saved element is kept or removed, every pub context mapped to this style
			// map is reported, whichever elements it uses.
			if ( existingOrDeletedDesignElementIdMap != null && existingOrDeletedDesignElementIdMap.size() > 0 ){

				///check if updated/deleted design element is used in existing pub contexts
				String sqlStr = "select DISTINCT obj.bpubContext.pubContextId from BpubContextMapping as obj where obj.bstyleMap.styleMapId = " + styleMapId.toString();
				Query query = session.createQuery(sqlStr);
		
		        List<Long> objList = query.list();
		        if ( objList == null || objList.size() <=0 ){
		            return dependencyList;
		        }

		        StringBuffer pubContextIdBuf = null;
		        Iterator<Long> iterator = objList.iterator();
		        Long pubContextId = null;
		        while (iterator.hasNext()) {
		        	pubContextId = iterator.next();
		        	// Builds a comma list; for example, ids 12, 15 and 20 give "12,15,20".
		        	if ( pubContextIdBuf == null ){
		        		pubContextIdBuf = new StringBuffer();
		        	}else{
		        		pubContextIdBuf.append(",");
		        	}

		        	pubContextIdBuf.append( pubContextId.toString() );
		        }

		        // objList is non-empty at this point, so pubContextIdBuf is never null here.
		        String pubSqlStr = " select obj.name from BpubContext as obj WHERE obj.pubContextId IN (" + pubContextIdBuf.toString() + ")";
				query = session.createQuery(pubSqlStr);

		        List<String> nameList = query.list();
		        if ( nameList != null && nameList.size() > 0 ){
		        	// All names go into one HTML string, so the list holds at most one message.
		        	StringBuffer msgBuf = new StringBuffer( "This style map [" + styleMapName + "] has been used in the following pubContext object(s): <br/>" ); 

			        Iterator<String> nameIterator = nameList.iterator();
			        while (nameIterator.hasNext()) {
			        	msgBuf.append( "<br/> ");
			        	msgBuf.append( nameIterator.next() );
			        }

		        	dependencyList.add( msgBuf.toString() ); 
		        }
			}

		}catch(Exception e){
			logger.severe("EXCEPTION: " + e.getMessage());
			logger.severe(e);

			if ( e instanceof CatalogException){
				throw (CatalogException) e;
			}else{
				Object[] vargs = new Object[]{styleMapId};
				throw new CatalogException("pub.facade", "pub.facade.error.checkDependencyForStoringStyleMap", vargs, e, bsession);
			}
		}finally{
			try{
				if ( chSession != null)
					chSession.closeIfLocal();
			}catch(Exception e){
				logger.severe("EXCEPTION: -- " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");

		return dependencyList;
	}

	
	/**
	 * Calls the four-argument overload with forceChanges set to false.
	 */
	public Long storeStyleMap(BstyleMap styleMap, List<BdesignElement> designElementList, Bsession bsession) throws Exception {
		boolean forceChanges =false;
		
		return storeStyleMap( forceChanges, styleMap, designElementList, bsession );

	}
}
