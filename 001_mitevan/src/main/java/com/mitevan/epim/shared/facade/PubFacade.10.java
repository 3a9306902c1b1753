package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BenablePubGroup;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.ByteArrayOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade over publication groups, pub context groups, mappings and exports. Failures are reported
 * as CatalogException using the "pub.facade" bundle, a key per operation, and an argument array.
 */
public class PubFacade {

	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Each method opens its own CustomHibernateSession from this factory and releases it with
	 * closeIfLocal in a finally block.
	 */
	private SessionFactory factory;
    
    /**
     * Gets an Enable pub group
     * @param id
     * @param bsession
     * @return BenablePubGroup object
     * @throws CatalogException
     */
    public BenablePubGroup getEnablePubGroup(Long id, Bsession bsession) throws CatalogException {
    
    	BenablePubGroup enablePubGroup = null;
    	CustomHibernateSession chSession = null;
    	try {
    		logger.log(Level.INFO, "Enter - id: "+id);
    		chSession = new CustomHibernateSession(factory);
    		Session session = chSession.getSession();

    		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
    		SearchCriteria mySearchCriteria = new SearchCriteria("Id", "=", id);
    		searchCriteria.add(mySearchCriteria);
    		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

    		@SuppressWarnings("unchecked")
			List<BenablePubGroup> list = (List<BenablePubGroup>)DataAccessHelper.executeQuery(bsession, session, new BenablePubGroup(), searchCriteria, sortCriteria);

    		// Zero or several matches leave the result null rather than failing.
    		if (list.size() == 1) {
    			enablePubGroup = (BenablePubGroup)list.get(0);
    		}

    		
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
    		// The message arguments are the requested id and the cause's message, in that order.
    		Object [] vargs = { id, e.getMessage() } ;
    		throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
    	} finally{
    		try{
    			if (chSession != null) {
    				// A close failure is only logged. This keeps it from replacing the result or
    				// an exception already thrown.
    				chSession.closeIfLocal();
    			}
    		}catch(Exception e) {
    			logger.severe("EXCEPTION: "+e.getMessage());
    			logger.severe(e);
    		}
    	}
    	logger.log(Level.INFO, "Exit");
    	return enablePubGroup;
    }

    /**
     * Gets a bpub context group by pubContextGroupId
     * @param pubContextGroupId
     * @param bsession
     * @return BpubContextGroup object
     * @throws CatalogException
     */
    public BpubContextGroup getPubContextGroup(Long pubContextGroupId, Bsession bsession) throws CatalogException {
    	
    	BpubContextGroup pubContextGroup = null;
    	CustomHibernateSession chSession = null;
    	try {
    		logger.log(Level.INFO, "Enter - pubContextGroupId: "+pubContextGroupId);
    		chSession = new CustomHibernateSession(factory);
    		Session session = chSession.getSession();

    		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
    		SearchCriteria mySearchCriteria = new SearchCriteria("pubContextGroupId", "=", pubContextGroupId);
    		searchCriteria.add(mySearchCriteria);
    		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

    		@SuppressWarnings("unchecked")
			List<BpubContextGroup> pubContextGroupList = (List<BpubContextGroup>)DataAccessHelper.executeQuery(bsession, session, new BpubContextGroup(), searchCriteria, sortCriteria);

    		// As above, only a single match is returned. Otherwise the caller gets null.
    		if (pubContextGroupList.size() == 1) {
      			pubContextGroup = pubContextGroupList.get(0);
    		}

    		
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
       		Object [] vargs = { pubContextGroupId, e.getMessage() } ;
       		throw new CatalogException("pub.facade", "pub.facade.error.getPubContextGroup", vargs, e, bsession);
       	} finally{
    		try{
    			if (chSession != null) {
    				chSession.closeIfLocal();
    			}
    		}catch(Exception e) {
    			logger.severe("EXCEPTION: "+e.getMessage());
    			logger.severe(e);
    		}
    	}
    	logger.log(Level.INFO, "Exit");
    	return pubContextGroup;
    }
    /**
     * Gets a pub context group object by name and uuid
     * @param name
     * @param uuid
     * @param bsession
     * @return BpubContextGroup object
     * @throws Exception
     */
    public BpubContextGroup getPubContextGroup(String name, String uuid, Bsession bsession) throws Exception{
    	BpubContextGroup returnObj = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
   			logger.info("Enter - "+name);

   			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
   			searchMap.put("name", new CustomValueObject(name));
    
   			// The lookup matches on name and on the given uuid together.
   			returnObj = (BpubContextGroup)DataAccessHelper.locateObject(new BpubContextGroup(), searchMap, uuid, bsession, session);

   		} catch(Exception e) {
   			logger.severe("EXCEPTION: "+e.getMessage());
   			Object [] vargs = { name} ;
   			throw new CatalogException("pub.facade", "pub.facade.error.getPubContextGroup", vargs, e, bsession);
   		} finally{
    		
    		try{
    			if (chSession != null) {
    				chSession.closeIfLocal();
    			}
    		}catch(Exception e) {
    			logger.severe("EXCEPTION: "+e.getMessage());
    			Object [] vargs = { name} ;
    			// As in the delete, a close failure thrown here replaces any lookup exception
    			// already on its way out.
    			throw new CatalogException("pub.facade", "pub.facade.error.getPubContextGroup", vargs, e, bsession);
    		}
    	}
    	logger.info("Exit");
    	return returnObj;
    }

    
    
    /**
	* Get all Pub Context Group objects in the system ordered by the Sequence Number
	* @param bsession
	* @return list of BpubContextGroup objects
	* @throws CatalogException
	*/
	public List<BpubContextGroup> getPubContextGroupList(Bsession bsession) throws Exception {

		// Callers that give no sort order get groups ordered by sequenceNum.
		return getPubContextGroupList("sequenceNum", bsession);
	}
	
	/**
	 * Get Pub Context Groups objects for given group type ordered by the Sequence Number
	 * @param pubContextGroupType
	 * @param bsession
	 * @return list of BpubContextGroup objects
	 * @throws Exception
	 */
	public List<BpubContextGroup> getPubContextGroupList(Long pubContextGroupType, Bsession bsession) throws Exception {
		
		return getPubContextGroupList(pubContextGroupType, "sequenceNum", bsession);
	}

	/**
	* Get all Pub Context Group objects in the system ordered by the sort criteria passed in
	* @param sortBy
	* @param bsession
	* @return list of BpubContextGroup objects
	* @throws Exception
	*/
	public List<BpubContextGroup> getPubContextGroupList(String sortBy, Bsession bsession) throws Exception {

		// Passing a null type here selects all groups regardless of type.
		return getPubContextGroupList(null, sortBy, bsession);
	}


	/**
	 * Get Pub Context Groups objects for given group type ordered by the passed in sort criteria
	 * @param pubContextGroupType
	 * @param sortBy
	 * @param bsession
	 * @return list of BpubContextGroup objects
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<BpubContextGroup> getPubContextGroupList(Long pubContextGroupType, String sortBy, Bsession bsession)
			throws Exception {

		List<BpubContextGroup> pubContextGroupList = new ArrayList<BpubContextGroup>();
		CustomHibernateSession chSession = null;
		
		try{
			logger.info("Enter - ");
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				
			// A null type adds no filter, so every group is returned.
			if (pubContextGroupType != null) {
				SearchCriteria searchCriteria = 
						new SearchCriteria("groupType", "=", pubContextGroupType);
				searchCriteriaList.add(searchCriteria);
			}
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			SortCriteria nameSortCriteria = new SortCriteria(sortBy);
			sortCriteriaList.add(nameSortCriteria);
			
			pubContextGroupList = DataAccessHelper.executeQuery(bsession, session, 
					new BpubContextGroup(), searchCriteriaList, sortCriteriaList);

		}catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			// A CatalogException from the data layer keeps its own key. Anything else gets the
			// list error key with a single empty-string argument.
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
    		Object [] vargs = { ""} ;
    		throw new CatalogException("pub.facade", "pub.facade.error.getPubContextGroupList", vargs, e, bsession);
		}finally{
			try{
    			if (chSession != null) {
    				chSession.closeIfLocal();
    			}
    		}catch(Exception e) {
    			logger.severe("EXCEPTION --- : "+e.getMessage());
    			logger.severe(e);
    		}
		}
		logger.info("Exit");
		return pubContextGroupList;
	}

    /**
	 * Deletes a Pub Context Group object.
	 * 
	 * @param pubContextGroup
	 * @param bsession
	 * @return empty list if no problems, otherwise a CatalogException will be thrown with error code
     * @throws CatalogException
	 */
	public List<String> deletePubContextGroup(BpubContextGroup pubContextGroup, Bsession bsession) throws Exception{
		
		// A null group and a group without an id are both rejected before any database work. The
		// name is sent as the message argument, or an empty string when the group itself is null.
		if (pubContextGroup == null || pubContextGroup.getPubContextGroupId() == null) {
			String pubContextGroupName = "";
			if (pubContextGroup != null) {
				pubContextGroupName = pubContextGroup.getName();
			}
			Object[] vargs = { pubContextGroupName };
			throw new CatalogException("pub.facade",
					"pub.facade.error.deletePubContextGroup.invalidPubContextGroup", vargs, bsession);
		}
			
		// get pub context dependencies
		List<String> dependencyList = 
				getPubContextGroupDependencyList(pubContextGroup.getPubContextGroupId(), bsession);
		
		// throw CatalogException if any dependencies exist
		if (dependencyList != null && dependencyList.size() > 0) {
			Object [] vargs = { dependencyList } ;
			throw new CatalogException("pub.facade",
					"pub.facade.error.deletePubContextGroup.dependencyOnPubContextGroup", vargs, bsession);
		}
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.finest("Enter - pubContextGroup: "+pubContextGroup.getName());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// Only the id of the passed group selects what is deleted. Its other fields are not
			// consulted.
			DataAccessHelper.sessionDelete(session, "from BpubContextGroup pcg where pcg.pubContextGroupId", 
					"id", pubContextGroup.getPubContextGroupId());

			DataAccessHelper.commitHibernateTrx(trx);

		}catch(Exception e){
			logger.severe("EXCEPTION: "+e.getMessage());
			logger.severe(e);
			// The rollback's own failure is only logged. This way the exception thrown to the
			// caller reflects the delete error.
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  "+ee.getMessage());
			}
			Object[] vargs = { pubContextGroup.getName() };
			throw new CatalogException("pub.facade", "pub.facade.error.deletePubContextGroup", vargs, e, bsession);
		}finally{
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION: -- " + e.getMessage());
				logger.severe(e);
				// An exception thrown from a finally block replaces any exception already
				// propagating from the try or catch. Here a close failure supersedes the delete
				// error.
				Object[] vargs = { pubContextGroup.getName() };
				throw new CatalogException("pub.facade", "pub.facade.error.deletePubContextGroup", vargs, e, bsession);
			}
		}
		logger.finest("Exit");
		// On success the list is always empty. Every failure is reported by exception instead.
		return new ArrayList<String>();
	}

	/**
	* For a Pub Context Group (by pubContextGroupId), return a list of dependent objects that need to be
	* resolved prior to deleting the Pub Context Group.
	* @param pubContextGroupId
	* @param bsession
	* @return list of dependent object descriptions, empty if there are none
	* @throws CatalogException
	*/
	@SuppressWarnings("unchecked")
	public ArrayList<String> getPubContextGroupDependencyList(Long pubContextGroupId, Bsession bsession)
		throws CatalogException {
				
		logger.finest("Enter - pubContextGroupId: "+pubContextGroupId);
		ArrayList<String> dependencyList = new ArrayList<String>();
		// A null or negative id returns an empty list without touching the database. An id of zero
		// is still queried.
		if( (pubContextGroupId == null) || (pubContextGroupId < 0) ){
			return dependencyList;
		}
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = 
				new SearchCriteria("bpubContextGroup.pubContextGroupId", "=", pubContextGroupId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("name");
			// Dependencies are listed in ascending name order.
			sortCriteria.setAscending();
			sortList.add(sortCriteria);
			
			// get bpubContexts based on bpub context group id
			List<BpubContext> objList = 
				(List<BpubContext>)DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchList, sortList);
			
			Iterator<BpubContext> iter = objList.iterator();
			// The label is localized, with "Pub Context" as the fallback. An entry looks like
			// "Spring (Pub Context)".
			String objType = envMgr.getMessageByLocale("obj.dependency.pub.context", bsession, "Pub Context");
			
			while (iter.hasNext()) {
				BpubContext obj = (BpubContext)iter.next();
				
				dependencyList.add(obj.getName() + " (" + objType + ")");
			}
			
		} catch(Exception e) {
			logger.severe("EXCEPTION: "+e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			}
			Object [] vargs = { pubContextGroupId } ;
			throw new CatalogException("pub.facade", 
					"pub.facade.error.getPubContextGroupDependencyList", vargs, e, bsession);
		} finally{
			try{
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}catch(Exception e) {
				logger.severe("EXCEPTION: -- "+e.getMessage());
				logger.severe(e);
			}
		}
		
		logger.info("Exit");
		return dependencyList;
	}


    
    /**
     * Gets the BpubContextMapping object by pubContextId and codeValue
     * @param pubContextId
     * @param codeValue
     * @param getStyleMap
     * @param bsession
     * @return BpubContextMapping object
     * @throws Exception
     */
    public BpubContextMapping getPubContextMapping(Long pubContextId, String codeValue, boolean getStyleMap, Bsession bsession)
    	throws Exception 
    {
		
		BpubContextMapping pubContextMapping = null;
		CustomHibernateSession chSession = null;
		
		try{
			logger.info("Enter - ");
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				
			SearchCriteria searchCriteria = 
					new SearchCriteria("bpubContext.pubContextId", "=", pubContextId);
			searchCriteriaList.add(searchCriteria);
			searchCriteria = 
				new SearchCriteria("codeSetNodeValue", "=", codeValue);
			searchCriteriaList.add(searchCriteria);
			
			// No sort criteria are given, since at most one row is accepted.
			List<BpubContextMapping> pubContextMappingList = DataAccessHelper.executeQuery(bsession, session, 
					new BpubContextMapping(), searchCriteriaList, null);
			
			// Exactly one match is required. Zero rows and several rows both fail as notFound,
			// unlike the single-object getters above, which return null.
			if (pubContextMappingList == null || pubContextMappingList.size() != 1) {
				Object [] vargs = { pubContextId, codeValue } ;
	    		throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping.notFound", vargs, bsession);
			}
			
			pubContextMapping = (BpubContextMapping)pubContextMappingList.get(0);
			
			if (getStyleMap) {
				BstyleMap styleMap = pubContextMapping.getBstyleMap();
				
				// iterate through design element collection to force instantiation of objects
		    	Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
		    	while (iter.hasNext()) {
		    		iter.next();
		    	}
			}
			
		}catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			// A CatalogException raised inside the try, such as notFound, is rethrown unchanged so
			// its specific key survives. Any other exception is wrapped with the generic key.
			if(e instanceof CatalogException){
				throw (CatalogException)e;
			}
    		Object [] vargs = { pubContextId, codeValue, e.getMessage() } ;
    		throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e, bsession);
		}finally{
			try{
    			if (chSession != null) {
    				chSession.closeIfLocal();
    			}
    		}catch(Exception e) {
    			logger.severe("EXCEPTION --- : "+e.getMessage());
    			logger.severe(e);
    		}
		}
		logger.info("Exit");
		return pubContextMapping;
	}
    
    /**
	 * export a style map.
	 * 
	 * @param styleMapId
	 * @param exportInfoXmlString
	 * @param bsession
	 * @return the export result
	 * @throws CatalogException
	 */
	public boolean exportStyleMap(Long styleMapId, String exportInfoXmlString, Bsession bsession)
			throws CatalogException {
		
		boolean result = true;
		
		// validate argument
		if (styleMapId == null || styleMapId < 0) {
			logger.severe("Invalid style map id");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.exportStyleMap.invalidStyleMapId",
					vargs, bsession);
		}
		
		try {
			// get the style map object
			BstyleMap styleMap = this.getStyleMap(styleMapId, bsession);
			if (styleMap == null) {
				logger.severe("No style map found for the given id "+styleMapId.toString());
				Object[] vargs = { styleMapId };
				throw new CatalogException("pub.facade", "pub.facade.error.exportStyleMap.noStyleMapFound",
						vargs, bsession);
			}
			
			CatalogExportEngine catalogExportEngine = new CatalogExportEngine(bsession);
			result = catalogExportEngine.exportStyleMap(styleMap, exportInfoXmlString, bsession);
		} catch (Exception e) {
			Object[] vargs = {e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.exportStyleMap", vargs, e, bsession);
		}
		
		return result;
	}
	
	/**
	 * export syndication template mappings.
	 * 
	 * @param pubContextId 
	 * @param exportInfoXmlString
	 * @param bsession
	 * @return the export result
	 * @throws CatalogException
	 */
	public boolean exportSyndicationTemplateMappings(Long pubContextId, String exportInfoXmlString, Bsession bsession)
			throws CatalogException {
		
		boolean result = true;
		
		// validate argument
		if (pubContextId == null || pubContextId < 0) {
			logger.severe("Invalid style map id");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", 
					"pub.facade.error.exportPubContext.invalidPubContextId", vargs, bsession);
		}
		
		try {
			// get the pub context object
			BpubContext pubContext = this.getPubContext(pubContextId, false, bsession);
			if (pubContext == null) {
				logger.severe("No Syndication Template (pub context) found for the given id "+pubContextId.toString());
				Object[] vargs = { pubContextId };
				throw new CatalogException("pub.facade", 
						"pub.facade.error.exportPubContext.noPubContextFound", vargs, bsession);
			}
		
			CatalogExportEngine catalogExportEngine = new CatalogExportEngine(bsession);
			result = catalogExportEngine.exportSyndicationTemplateMappings(pubContext, exportInfoXmlString, bsession);
		} catch (Exception e) {
			Object[] vargs = {e.getMessage()};
			throw new CatalogException("pub.facade", 
					"pub.facade.error.exportPubContext", vargs, e, bsession);
		}
		
		return result;
	}
	
	/**
	 * Export a pub context.
	 * 
	 * @param pubContextId
	 * @param exportInfoXmlString
	 * @param bsession
	 * @return the export result
	 * @throws CatalogException
	 */
	public boolean exportPubContext(Long pubContextId, String exportInfoXmlString, Bsession bsession)
			throws CatalogException {
		
		boolean result = true;
		
		// validate argument
		if (pubContextId == null || pubContextId < 0) {
			logger.severe("Invalid style map id");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", 
					"pub.facade.error.exportPubContext.invalidPubContextId", vargs, bsession);
		}
		
		try {
			// get the pub context object
			BpubContext pubContext = this.getPubContext(pubContextId, true, bsession);
			if (pubContext == null) {
				logger.severe("No pub context found for the given id "+pubContextId.toString());
				Object[] vargs = { pubContextId };
				throw new CatalogException("pub.facade", 
						"pub.facade.error.exportPubContext.noPubContextFound", vargs, bsession);
			}
		
			CatalogExportEngine catalogExportEngine = new CatalogExportEngine(bsession);
			result = catalogExportEngine.exportPubContext(pubContext, exportInfoXmlString, bsession);
		} catch (Exception e) {
			Object[] vargs = {e.getMessage()};
			throw new CatalogException("pub.facade", 
					"pub.facade.error.exportPubContext", vargs, e, bsession);
		}
		
		return result;
	}
	
	/**
	 * Export a pub context to a stream.
	 * 
	 * @param byteArrayOutputStream
	 * @param pubContextId
	 * @param bsession
	 * @return the export result
	 * @throws CatalogException
	 */
	public boolean exportPubContextToStream(ByteArrayOutputStream byteArrayOutputStream, 
			Long pubContextId, Bsession bsession) throws CatalogException {
		
		boolean result = true;
		
		// validate argument
		if (pubContextId == null || pubContextId < 0) {
			logger.severe("Invalid style map id");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", 
					"pub.facade.error.exportPubContext.invalidPubContextId", vargs, bsession);
		}
		
		try {
			// get the pub context object
			BpubContext pubContext = this.getPubContext(pubContextId, true, bsession);
			if (pubContext == null) {
				logger.severe("No pub context found for the given id "+pubContextId.toString());
				Object[] vargs = { pubContextId };
				throw new CatalogException("pub.facade", 
						"pub.facade.error.exportPubContext.noPubContextFound", vargs, bsession);
			}
		
			CatalogExportEngine catalogExportEngine = new CatalogExportEngine(bsession);
			result = catalogExportEngine.exportPubContextToStream(byteArrayOutputStream, pubContext, bsession);
		} catch (Exception e) {
			Object[] vargs = {e.getMessage()};
			throw new CatalogException("pub.facade", 
					"pub.facade.error.exportPubContext", vargs, e, bsession);
		}
		
		return result;
	}
	
	/**
	 * Generate an image view of the Enable product table, unless it already exists
	 * 
	 * @param conn
	 * @param enableDatabaseName
	 * @param enableTableName
	 * @return the view name
	 * @throws Exception
	 */
	public String createEnableImageView(Connection conn, String enableDatabaseName, String enableTableName)
		throws Exception {
		
		// The view name is always the fixed prefix plus the table name, e.g. table PRODUCTS gives
		// EPIMV_PRODUCTS. The same prefix is passed to the procedure below. If the two differ, the
		// existence check will not find the view the procedure builds, and the procedure will run
		// on every call.
		String vName = "EPIMV_"+enableTableName;
		boolean exists = false;
		// check whether the view already exists
		String existsSQL = "select view_name from all_views where view_name = ?";
		
		// The default query reads the Oracle data dictionary. SQL Server has no all_views, so the
		// check there looks in sysobjects restricted to views (type 'V'). Either query takes the
		// view name as its only parameter.
		if(DataAccessHelper.isSQLServer){
			existsSQL = "select name from sysobjects where type='V' and name = ?";
		}
		
		PreparedStatement existsSt = conn.prepareStatement(existsSQL);
		existsSt.setString(1, vName);
		ResultSet existsRs = existsSt.executeQuery();
		// Any returned row means a view with this exact name is already present. The rows are not
		// otherwise read.
		while (existsRs.next()){
			exists = true; // if we got here then it already exists.
		}
		existsRs.close();
		existsSt.close();
		
		// Create the view if it doesn't exist.
		if (!exists) {
			CallableStatement st = conn.prepareCall("{call epim_create_image_view(?,?,?)}");
			st.setString(1, enableDatabaseName);
			st.setString(2, enableTableName);
			// This prefix must stay identical to the one used to build vName above.
			st.setString(3, "EPIMV_"); 
			st.execute();
			// The commit applies to the caller's connection. It therefore also commits any other
			// work still pending on conn, not just the view creation.
			conn.commit();
			st.close();
		}
		
		return vName;
	}
	
	
}
