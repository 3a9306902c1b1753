/*
 * Provides the data access for style map groups, style maps with their design elements, publishing
 * contexts with their map reps, link relations, XML attributes, mappings and mapping details,
 * publishing context groups, publication history and related lookup data. Most public methods open
 * their own CustomHibernateSession on the shared SessionFactory, run HQL through DataAccessHelper
 * or plain SQL on a JDBC connection, and close the session in a finally block; failures are logged
 * and surfaced as CatalogException with a message key. Store methods reconcile incoming child
 * objects against the ids already in the database: a matched id is updated, an unknown or negative
 * id is cleared so a row is inserted, and ids left over are deleted. The private static delete and
 * id-lookup helpers take the caller's Session, so their work belongs to the caller's transaction.
 */
package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.Map;
import java.util.Set;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.model.BenablePubGroup;
import java.io.ByteArrayOutputStream;
import java.sql.CallableStatement;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.util.Date;
import com.mitevan.epim.shared.model.BpublicationDetail;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.BenablePubItemSeq;
import com.mitevan.epim.shared.model.BenablePubProduct;
import com.mitevan.epim.shared.model.BenablePubSection;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

/**
 * The only instance state is the SessionFactory; the logger, the environment manager, the
 * repository facade and all delete and id-lookup helpers are static and shared by every instance.
 */
public class PubFacade 
{
    /**
     * Repository facade shared by all instances; getRootRepoItemIdSetFromEnablePub uses it to load
     * the master repository whose primary key attributes drive its SQL join.
     */
    protected static RepositoryFacade    rf_               = RepositoryFacade.getInstance();
	/**
	 * Set once by the constructor from DataAccessManager; every CustomHibernateSession opened by
	 * the instance methods is built on this factory.
	 */
	private SessionFactory factory;
	private final static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	/**
	 * Source of localized text: dependency labels such as "Style Map" and "Pub Context", and the
	 * action names placed into privilege error messages.
	 */
	private static com.mitevan.epim.shared.util.EnvironmentManager envMgr = com.mitevan.epim.shared.util.EnvironmentManager.getInstance();
	/**
	 * Component name passed as the first CatalogException argument in the style map group methods;
	 * the later methods pass the same value as the literal "pub.facade".
	 */
	private final static String AUDIT_COMPONENT = "pub.facade";
	
	/**
	 * Built eagerly when the class loads, so the constructor's factory lookup runs at that moment
	 * and getInstance always returns this one object.
	 */
	private static PubFacade instance_ = new PubFacade();
	
	/**
	 * Private, so instances come only from getInstance or getNewInstance.
	 */
	private PubFacade ()
	{
		// A failure of the lookup is ignored and leaves factory null; sessions created later are
		// then built on that null value.
		try
		{
			factory = DataAccessManager.getFactory();
		}
		catch (Exception e)
		{
		}
	}
	
	public static PubFacade getInstance ()
	{
		return instance_;
	}
	
	/**
	 * Each call builds a separate instance that performs its own factory lookup; the shared
	 * instance_ is not touched.
	 */
	public static PubFacade getNewInstance ()
	{
		return new PubFacade ();
	}


	/** design element default comparator */
	public class DesignElementDefaultComparator implements Comparator<BdesignElement>
	{
	    /**
	     * Orders design elements by elementSeqNum, placing elements without a number first. It
	     * never returns 0: 3 vs 5 gives -1, 5 vs 5 gives 1, null vs 2 gives -1, 2 vs null gives 1
	     * and null vs null gives -1. Because no pair compares equal, a TreeSet built with it keeps
	     * every element instead of merging those that share a number, and their relative order
	     * depends on insertion.
	     */
	    @Override
	    public int compare(BdesignElement elm1, BdesignElement elm2)
	    {
	        // Stays 0 only if a getter throws before any branch assigns a result, since the catch
	        // below leaves it untouched.
	        int retValue = 0;
	        
	        try
	        {
	            if (elm1.getElementSeqNum() != null &&
	                elm2.getElementSeqNum() != null)
	            {
                    // Using >= means the first argument is placed after the second on ties, so the
                    // result for equal numbers depends on argument order.
                    if (elm1.getElementSeqNum() >= elm2.getElementSeqNum())
                    {
                        retValue = 1;
                    }
                    else
                    {
                        retValue = -1;
                    }	               
	            }
	            else
	            if (elm1.getElementSeqNum() != null)
                {
                      retValue = 1;
                }
	            else
	            {
	                retValue = -1;
	            }
	        }
	        catch (Exception e)
	        {
	            // Any exception from the getters is ignored and the current retValue is returned.
	            ;
	        }
	        
	        
	        return retValue;
	    }
	}

   
    /**
     * Inserts or updates a style map group in one transaction and returns the same object, now
     * holding its id. A null group or a null or blank name throws before any session is opened. A
     * name already in use, as reported by DataAccessHelper.doCheckObjectDuplicateName, aborts with
     * the duplicate error before anything is written.
     */
    public BstyleMapGroup storeStyleMapGroup(BstyleMapGroup styleMapGroup, Bsession bsession) throws CatalogException
    {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        
        // Checked outside the try, so this CatalogException goes straight to the caller without
        // rollback handling or session cleanup, since nothing was opened yet.
        if (styleMapGroup == null ||
            styleMapGroup.getName() == null ||
            styleMapGroup.getName().equals(""))
        {
           logger.severe(" styleMapGroup is null or no name."); 
           Object vargs[] = {};
           throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.storeStyleMapGroup.invalidStyleMapGroup", vargs, bsession);
        }
     
        try
        {
            logger.finest ("Enter - styleMapGroup: " + styleMapGroup.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // Writes in this method happen inside this transaction; the commit below is the only
            // point where the change becomes permanent.
            trx = session.beginTransaction();
            
            String styleMapGroupName = styleMapGroup.getName();
            Long styleMapGroupId = styleMapGroup.getStyleMapGroupId();
            StringBuffer errorMsg = new StringBuffer();
            
            // The helper receives the name, the current id and the object; a true result throws
            // here, and the catch below rethrows that CatalogException unchanged after rollback
            // handling.
            if (DataAccessHelper.doCheckObjectDuplicateName (styleMapGroupName, styleMapGroupId, 
                                                             styleMapGroup, null, 
                                                             bsession, errorMsg))
            {
                Object vargs[] = {styleMapGroupName};
                throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.storeStyleMapGroup.duplicate", vargs, bsession); 
            }
            
            
            // Check the ID,  if it's null or <0, it means this is a "NEW" Object
            if (styleMapGroupId == null ||
                (styleMapGroupId != null && styleMapGroupId < 0))
            {
                // Clearing a negative id makes saveOrUpdate treat the object as new, so Hibernate
                // inserts it and assigns the id; creator and creation time are stamped only on
                // this path.
                styleMapGroup.setStyleMapGroupId(null);
                // Assumes bsession carries a user; a missing user makes this throw and the error
                // is wrapped below.
                styleMapGroup.setCreatedBy(bsession.getBuser().getUserId());
                styleMapGroup.setCreationDatetime(new Timestamp (System.currentTimeMillis()));
            }
            // handle audit items
            styleMapGroup.setLastUpdateBy(bsession.getBuser().getUserId());
            // Last-update user and time are refreshed on every save, new or existing.
            styleMapGroup.setLastUpdateDatetime(new Timestamp (System.currentTimeMillis()));
            
            // saveOrUpdate inserts when the id is null and updates otherwise, so the same call
            // covers both branches above.
            session.saveOrUpdate(styleMapGroup);
            DataAccessHelper.commitHibernateTrx (trx);
            
        }
        catch (Exception e)
        {
            logger.severe ("EXCEPTION:  " + e.getMessage());
            logger.severe (e);
            
            // Rollback handling is best effort: a failure inside handleSessionException is only
            // logged, so the error reported to the caller is the original one.
            try
            {
                DataAccessHelper.handleSessionException (trx);
            }
            catch (Exception ee)
            {
                logger.severe ("Session EXCEPTION:  " + ee.getMessage());
            }
           
            // CatalogExceptions such as the duplicate error pass through as they are; anything
            // else is wrapped with the group name and the original message.
            if (e instanceof CatalogException)
                throw (CatalogException) e;
            else
            {
                Object vargs[] = {styleMapGroup.getName(), e.getMessage()};
                throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.storeStyleMapGroup", vargs, e, bsession); 
            }               
        }
        finally
        {
            // The session is closed on every path; a failure while closing becomes a
            // CatalogException, and when thrown from finally it replaces any exception already
            // leaving the method.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe ("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = {styleMapGroup.getName(), e.getMessage()};
                throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.storeStyleMapGroup", vargs, e, bsession); 
            }
        }       
        logger.finest ("Exit");
        
        // The caller's object is returned, so after an insert it carries the id generated by the
        // save.
        return styleMapGroup;   
    }     

    /**
     * Looks a group up by exact name without sorting and returns the first row, or null when none
     * matches. Unlike the id overload it also accepts several matches and then picks whichever row
     * the query returned first. No transaction is started because nothing is written.
     */
    public BstyleMapGroup getStyleMapGroup (String styleMapGroupName, Bsession bsession) throws CatalogException
    {
        Session session = null;
        
        List<BstyleMapGroup> styleMapGroupList = null;
        BstyleMapGroup styleMapGroup = null;
        CustomHibernateSession chSession = null; 
        
        
        try
        {                                            
            // Logged at INFO, unlike the FINEST entry log of the store method.
            logger.log (Level.INFO, "Enter - styleMapGroupName: " + styleMapGroupName);
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            
            
            // select styleMapGroup objects by name
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            
            // 0. add criteria for styleMapGroup
            SearchCriteria mySearchCriteria = new SearchCriteria ("name", "=", styleMapGroupName);
            searchCriteria.add (mySearchCriteria);            
            
            // sort array
            ArrayList<SortCriteria> sortCriteria = new ArrayList <SortCriteria> ();
            
            // execute query
            styleMapGroupList = DataAccessHelper.executeQuery (bsession, session, new BstyleMapGroup(), searchCriteria, sortCriteria);

            // With two groups of the same name, the first row returned wins; the query has no sort
            // order, so which one that is depends on the database.
            if (styleMapGroupList.size() >= 1)
            {
                styleMapGroup = styleMapGroupList.get(0);
            }           
                      
        }
        catch (Exception e)
        {
            // No instanceof check here: every failure, including a CatalogException from the query
            // helper, is wrapped in a new getStyleMapGroup error.
            logger.log (Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {styleMapGroupName, e.getMessage()};
            throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.getStyleMapGroup", vargs, e, bsession);             
        } 
        finally
        {
            // Close failures are only logged here, so a group found by the query is still
            // returned.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe ("EXCEPTION: " + e.getMessage());
                logger.severe (e);
            }
        }
        
        logger.log (Level.INFO, "Exit");
            
        return styleMapGroup;
    }  
    
    

    /**
     * Looks a group up by id; it returns the group only when exactly one row matches and null
     * otherwise, including when styleMapGroupId is null and the criterion matches nothing.
     */
    public BstyleMapGroup getStyleMapGroup (Long styleMapGroupId, Bsession bsession) throws CatalogException
    {
        Session session = null;
        
        List<BstyleMapGroup> styleMapGroupList = null;
        BstyleMapGroup styleMapGroup = null;
        CustomHibernateSession chSession = null; 
        
        
        try
        {                                            
            logger.log (Level.INFO, "Enter - styleMapGroupId: " + styleMapGroupId);
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            
            
            // select styleMapGroup objects by id
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            
            // 0. add criteria for styleMapGroup
            SearchCriteria mySearchCriteria = new SearchCriteria ("styleMapGroupId", "=", styleMapGroupId);
            searchCriteria.add (mySearchCriteria);            
            
            // sort array
            ArrayList<SortCriteria> sortCriteria = new ArrayList <SortCriteria> ();
            
            // execute query
            styleMapGroupList = DataAccessHelper.executeQuery (bsession, session, new BstyleMapGroup(), searchCriteria, sortCriteria);

            // Exactly one row is required; an id matches at most one row, so any other count means
            // not found.
            if (styleMapGroupList.size() == 1)
            {
                styleMapGroup = styleMapGroupList.get(0);
            }           
                          
        }
        catch (Exception e)
        {
            logger.log (Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // The id, not a name, is placed in the message arguments.
            Object vargs[] = {styleMapGroupId, e.getMessage()};
            throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.getStyleMapGroup", vargs, e, bsession);             
        } 
        finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe ("EXCEPTION: " + e.getMessage());
                logger.severe (e);
            }
        }
        
        logger.log (Level.INFO, "Exit");
            
        return styleMapGroup;
    }

    /**
     * Lists the style maps that still belong to the group, each as "name (label)" in ascending
     * name order, where the label is the localized obj.dependency.style.map text with "Style Map"
     * as fallback. An empty list means nothing blocks deletion, which deleteStyleMapGroup relies
     * on. A null or negative id returns an empty list without opening a session; id 0 is still
     * queried.
     */
    public ArrayList<String> getStyleMapGroupDependencyList(Long styleMapGroupId, Bsession bsession) throws CatalogException
    {
        logger.finest("Enter - styleMapGroupId: " + styleMapGroupId);
        ArrayList<String> dependencyList = new ArrayList<String> ();
        
        // Negative ids belong to unsaved objects, which cannot have stored dependents.
        if (styleMapGroupId == null || styleMapGroupId < 0)
        {
            return dependencyList;
        }
        
        CustomHibernateSession chSession = null;   
        
        try
        {
            chSession = new CustomHibernateSession (factory);            
            Session session = chSession.getSession();
                      
            // Check style maps in this group
            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            // The filter follows the association from style map to its group, so only maps whose
            // group id equals styleMapGroupId are returned.
            SearchCriteria searchCriteria = new SearchCriteria ("bstyleMapGroup.styleMapGroupId", "=", styleMapGroupId);
            searchList.add(searchCriteria);        

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria ("name");
            // Ascending name order makes the dependency list stable for display.
            sortCriteria.setAscending();    
            sortList.add(sortCriteria);
            
            List<BstyleMap> objList = DataAccessHelper.executeQuery (bsession, 
                                                                     session, 
                                                                     new BstyleMap(), 
                                                                     searchList, sortList);     
            
            Iterator<BstyleMap> iter = objList.iterator();
            // The label is fetched once before the loop and shared by every entry; for two maps
            // "A" and "B" the list reads "A (Style Map)", "B (Style Map)" with the fallback text.
            String objType = envMgr.getMessageByLocale("obj.dependency.style.map", bsession, "Style Map");
            while (iter.hasNext())
            {
                BstyleMap obj = iter.next();
                dependencyList.add(obj.getName() + " (" + objType + ")" );
            } 
                        
        }
        catch (Exception e)
        {  
            logger.severe("EXCEPTION: " + e.getMessage());
            logger.severe(e);
            
            // CatalogExceptions from the query helper pass through unchanged; other errors are
            // wrapped with the group id.
            if (e instanceof CatalogException)
                throw (CatalogException) e;       
            else
            {
                Object vargs[] = {styleMapGroupId};
                throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.getStyleMapGroupDependencyList", vargs, e, bsession);
            }
        }
        finally
        {
            // Close failures are only logged, so a computed list is still returned.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe("EXCEPTION: -- " + e.getMessage());
                logger.severe(e);
            }
        }
        
        logger.info("Exit");
        
        return dependencyList;
    }      
    
    /**
     * Names each publishing context whose mappings use the style map, once per context, as "name
     * (label)" with the localized obj.dependency.pub.context text or "Pub Context" as fallback.
     * Order follows HashMap key order, not name order. deleteStyleMap uses a non-empty result to
     * refuse a delete that is not forced. A null or negative id returns an empty list.
     */
    public ArrayList<String> getStyleMapDependencyList(Long styleMapId, Bsession bsession) throws CatalogException
    {
        logger.finest("Enter - styleMapId: " + styleMapId);
        ArrayList<String> dependencyList = new ArrayList<String> ();
        
        if (styleMapId == null || styleMapId < 0)
        {
            return dependencyList;
        }
        
        CustomHibernateSession chSession = null;   
        
        try
        {
            chSession = new CustomHibernateSession (factory);            
            Session session = chSession.getSession();
               
          
            String propName = "name";
            // Builds the HQL "select obj.bpubContext.name from BpubContextMapping as obj where
            // obj.bstyleMap.styleMapId = :obj_id"; the id is bound as a parameter rather than
            // written into the text.
            StringBuffer sqlBuf = new StringBuffer (" select obj.bpubContext.");
            sqlBuf.append(propName);
            sqlBuf.append(" from ");
            sqlBuf.append("BpubContextMapping");
            sqlBuf.append(" as obj where obj.bstyleMap.styleMapId = :obj_id ");
            
            Query query = session.createQuery (sqlBuf.toString());
            query.setParameter("obj_id", styleMapId);
            // One name comes back per mapping row, so a context with three mappings on this style
            // map yields its name three times.
            List<String> nameList = query.list();
            
            if (nameList != null && nameList.size() > 0)
            {
                // the query can return the same context more than once;
                // each context is listed only once
                HashMap<String, String> nameMap = new HashMap<String, String>();
                
                Iterator<String> nameIterator = nameList.iterator();
                String name;
                
                while (nameIterator.hasNext())
                {
                    name = nameIterator.next();
                    // Using the name as both key and value collapses repeats: names A, A, B leave
                    // keys A and B, so two entries are added below.
                    nameMap.put(name, name);
                }
                
                Iterator<String> iter = nameMap.keySet().iterator();
                // Looked up only when there is at least one name, so an empty result needs no
                // message lookup.
                String objType = envMgr.getMessageByLocale("obj.dependency.pub.context", bsession, "Pub Context");
                String pubContextName = "";
                while (iter.hasNext())
                {
                    pubContextName = iter.next();
                    dependencyList.add(pubContextName + " (" + objType + ")" );
                } 
            }
            else
            {
                // Returns from inside the try; the finally block still closes the session, but the
                // exit message below is not logged on this path.
                return dependencyList;
            }
                        
        }
        catch (Exception e)
        {  
            logger.severe("EXCEPTION: " + e.getMessage());
            logger.severe(e);
            
            // CatalogExceptions pass through; other failures are wrapped with the style map id.
            if (e instanceof CatalogException)
                throw (CatalogException) e; 
            else
            {
                Object vargs[] = {styleMapId};
                
                throw new CatalogException(AUDIT_COMPONENT, "pub.facade.error.getStyleMapDependencyList", vargs, e, bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe("EXCEPTION: -- " + e.getMessage());
                logger.severe(e);
            }
        }
        
        logger.info("Exit");
        
        return dependencyList;
    }  
    
    /**
     * Deletes a group only when getStyleMapGroupDependencyList finds no style maps in it;
     * otherwise it returns that list unchanged and deletes nothing. An empty returned list means
     * the delete committed. The dependency check runs in its own session, before and outside the
     * delete transaction.
     */
    public List<String> deleteStyleMapGroup (BstyleMapGroup styleMapGroup, Bsession bsession) throws Exception
    {
        // A group without an id was never stored, so there is nothing to delete; the error carries
        // the name when there is one, which may itself be null.
        if (styleMapGroup == null ||
            styleMapGroup.getStyleMapGroupId() == null)
        {
           String styleMapGroupName = "";
           if (styleMapGroup != null)
               styleMapGroupName = styleMapGroup.getName();
           Object vargs[] = {styleMapGroupName};
           throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMapGroup.invalidStyleMapGroup", vargs, bsession);
        }
        List<String> dependencyList = this.getStyleMapGroupDependencyList(styleMapGroup.getStyleMapGroupId(), bsession);
        // A non-empty list is the caller's signal that the group is still in use; no exception is
        // thrown for that case.
        if (dependencyList != null && dependencyList.size() > 0)
        {
            return dependencyList;
        }
           
        
        Transaction trx = null;
        CustomHibernateSession chSession = null;
                
        try
        {
            logger.finest ("Enter - styleMapGroup: " + styleMapGroup.getName());
            chSession = new CustomHibernateSession (factory);            
            Session session = chSession.getSession();
            trx = session.beginTransaction();
                  
            // The row is removed through DataAccessHelper.sessionDelete with an HQL prefix, the
            // parameter name "id" and the group id, inside the transaction begun above.
            DataAccessHelper.sessionDelete (session, 
                                            "from BstyleMapGroup smg where smg.styleMapGroupId", 
                                            "id", styleMapGroup.getStyleMapGroupId());
            
            DataAccessHelper.commitHibernateTrx (trx);              
        } 
        catch (Exception e)
        {
            logger.severe ("EXCEPTION: " + e.getMessage());
            logger.severe (e);
            
            try
            {
                DataAccessHelper.handleSessionException (trx);
            }
            catch (Exception ee)
            {
                logger.severe ("Session EXCEPTION:  " + ee.getMessage());
            }
                        
            // Every failure, including a CatalogException, is wrapped in the deleteStyleMapGroup
            // error with the group name.
            Object vargs[] = {styleMapGroup.getName()};
            throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMapGroup", vargs, e, bsession);  
            
        }
        finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe ("EXCEPTION: -- " + e.getMessage());
                logger.severe (e);
                Object vargs[] = {styleMapGroup.getName()};
                throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMapGroup", vargs, e, bsession);
            }
        }
        
        logger.finest("Exit");
        
        // A fresh empty list signals success, matching the empty dependency list case.
        return new ArrayList<String>();    
    }  
    
    /**
     * Non-forced delete: if any publishing context mapping uses the style map, their context names
     * are returned and nothing is deleted.
     */
    public List<String> deleteStyleMap (Long styleMapId, Bsession bsession) throws Exception 
    {
        boolean forceDelete = false;
        return deleteStyleMap (forceDelete, styleMapId, bsession);
    }   
    
    /**
     * Deletes a style map together with its design elements and the mapping details that reference
     * them, in one transaction. Without forceDelete, any publishing context mapping that uses the
     * map makes the method return the dependency list and delete nothing; with forceDelete those
     * mappings and their details are removed first. Returns an empty list on success.
     */
    public List<String> deleteStyleMap (boolean forceDelete, Long styleMapId, Bsession bsession) throws Exception
    {
        // Zero is rejected here, while the dependency methods still query id 0.
        if (styleMapId == null || styleMapId <= 0)
        {
           String styleMapName = "";           
           // Only the id is known at this point, so the message argument is an empty name.
           Object vargs[] = {styleMapName};
           throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMap.invalidStyleMap", vargs, bsession);
        }
        
        Transaction trx = null;
        CustomHibernateSession chSession = null;
                
        try
        {
            logger.finest ("Enter - styleMapId: " + styleMapId);
            chSession = new CustomHibernateSession (factory);            
            Session session = chSession.getSession();
            trx = session.beginTransaction();
            
            List<String> dependencyList = null;
            // The dependency lookup opens its own session, separate from the transaction begun
            // above; with forceDelete it is skipped, so dependencyList stays null.
            if (forceDelete == false)
            {
                dependencyList = this.getStyleMapDependencyList(styleMapId, bsession);
            }
            
            // Entered when forcing, or when not forcing and dependents exist; a non-forced delete
            // with no dependents goes straight to the element and map deletion below.
            if (forceDelete || (dependencyList != null && dependencyList.size() > 0))
            {
                // This return skips the commit; nothing has been written in the transaction yet,
                // and the finally block still closes the session.
                if (forceDelete == false)
                    return dependencyList;
                else
                {
                    // Find all the Pub Context Mapping that make use of this styleMap
                    HashMap<Long, Long> pubContextMappingIdMapByStyelMapId = null;
                    
                    // Collects the ids of every mapping, in any context, that points at this style
                    // map.
                    pubContextMappingIdMapByStyelMapId = PubFacade.getPubContextMappingIdMapByStyelMapId(styleMapId, session);
                    
                    // delete all Pub Context Mapping objects
                    if (pubContextMappingIdMapByStyelMapId != null &&
                        pubContextMappingIdMapByStyelMapId.size() > 0)
                    {
                        // deletePubContextMappings removes each mapping's details and then the
                        // mapping row with direct SQL on this session's connection, so the removal
                        // commits or rolls back with the style map delete.
                        PubFacade.deletePubContextMappings (pubContextMappingIdMapByStyelMapId, session);
                    }
                }
            }
            
            // Flush the session before deleting the style map
            session.flush();

            
            // Delete the style map and all of the elements under the style map
            
            // First, collect a list of all design element IDs for this style map
            HashMap<Long, Long> designElementIdMap = PubFacade.getDesignElementIdMap(styleMapId, session);  
            
            // Second, delete all these design elements
            PubFacade.deleteDesignElements(designElementIdMap, session);
            
            
            // Finally, we will delete the style map
            BstyleMap delObj = new BstyleMap();
            // A transient object holding only the id is enough for session.delete; it is deleted
            // after the design elements that reference the style map.
            delObj.setStyleMapId(styleMapId);            
            session.delete(delObj);
            
            // The commit makes the mapping, design element and style map deletions permanent
            // together.
            DataAccessHelper.commitHibernateTrx (trx);              
        } 
        catch (Exception e)
        {
            logger.severe ("EXCEPTION: " + e.getMessage());
            logger.severe (e);
            
            try
            {
                DataAccessHelper.handleSessionException (trx);
            }
            catch (Exception ee)
            {
                logger.severe ("Session EXCEPTION:  " + ee.getMessage());
            }
                        
            // Every failure, including a CatalogException from the dependency lookup, is rewrapped
            // as a deleteStyleMap error with the id and message.
            Object vargs[] = {styleMapId, e.getMessage()};
            throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMap", vargs, e, bsession);  
            
        }
        finally
        {
            // A close failure is turned into a CatalogException, which replaces any exception
            // already leaving the method.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                logger.severe ("EXCEPTION: -- " + e.getMessage());
                logger.severe (e);
                Object vargs[] = {styleMapId, e.getMessage()};
                throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMap", vargs, e, bsession);
            }
        }
        
        logger.finest("Exit");
        
        return new ArrayList<String>();
    }
    
    
    /**
     * All groups of every type, ordered by the sequenceNum property.
     */
    public List<BstyleMapGroup> getStyleMapGroupList (Bsession bsession) throws Exception
    {
        return getStyleMapGroupList ("sequenceNum", bsession);
    }
    
    /**
     * Groups of one type, ordered by sequenceNum; a null type means all groups.
     */
    public List<BstyleMapGroup> getStyleMapGroupList (Long styleMapGroupType, Bsession bsession) throws Exception
    {
        return getStyleMapGroupList (styleMapGroupType, "sequenceNum", bsession);
    }
    
    
    /**
     * All groups, ordered by the given property.
     */
    public List<BstyleMapGroup> getStyleMapGroupList (String sortBy, Bsession bsession) throws Exception    
    {
        return getStyleMapGroupList (null, sortBy, bsession);
    }
    

    /**
     * Returns the groups, optionally filtered by groupType, ordered by sortBy. A null type adds no
     * filter. sortBy is handed to SortCriteria as a property name and no direction is set here.
     * The list is whatever DataAccessHelper.executeQuery returns; failures are rethrown, never
     * returned as an empty list.
     */
    public List<BstyleMapGroup> getStyleMapGroupList(Long styleMapGroupType, String sortBy, Bsession bsession) throws Exception {
        List<BstyleMapGroup> styleMapGroupList = new ArrayList<BstyleMapGroup>();
        CustomHibernateSession chSession = null;

        try {
            logger.info("Enter - ");

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            // The filter is added only for a non-null type, so null lists every group.
            if (styleMapGroupType != null) {
                SearchCriteria searchCriteria = new SearchCriteria(
                        "groupType", "=", styleMapGroupType);
                searchCriteriaList.add(searchCriteria);
            }
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            SortCriteria nameSortCriteria = new SortCriteria(sortBy);
            sortCriteriaList.add(nameSortCriteria);

            styleMapGroupList = (List<BstyleMapGroup>) DataAccessHelper.executeQuery(bsession, session,
                    new BstyleMapGroup(), searchCriteriaList, sortCriteriaList);
        } catch (Exception e) {
            logger.severe("EXCEPTION - : " + e.getMessage());

            logger.severe(e);
            // CatalogExceptions from the query helper pass through; others are wrapped with an
            // empty argument.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { "" };
            throw new CatalogException("pub.facade",
                    "pub.facade.error.getStyleMapGroupList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    // Close failures are only logged, so a loaded list is still returned.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION --- : " + e.getMessage());
                logger.severe(e);
            }
        }
        logger.info("Exit");
        return styleMapGroupList;
    }

    /**
     * Get style map by name
     */
    public BstyleMap getStyleMap(String styleMapName, Bsession bsession) throws CatalogException {
        // Loads a style map by exact name and attaches its design elements as a TreeSet ordered by
        // DesignElementDefaultComparator, or an empty HashSet when it has none. A null or empty
        // name returns null before any session opens; zero or several matches also give null.
        BstyleMap styleMap = null;
        CustomHibernateSession chSession = null;
        try {
            if (styleMapName == null || styleMapName.length() == 0) {
                // Returning inside the try still runs finally, but chSession is null here, so
                // nothing needs closing.
                return null;
            }
            logger.log(Level.INFO, "Enter - styleMapName: " + styleMapName);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "="
                    , styleMapName);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BstyleMap> styleMapList = (List<BstyleMap>) DataAccessHelper.executeQuery(bsession, session,
                    new BstyleMap(), searchCriteria, sortCriteria);

            // Only a single match is accepted; two maps with the same name give null rather than
            // an arbitrary one.
            if ( styleMapList.size() == 1 ) {
                styleMap = styleMapList.get(0);
                // get design element list
                searchCriteria = new ArrayList<SearchCriteria>();
				// The elements are fetched with a second query in the same session, filtered by
				// the owning style map's id, and placed on the map with setBdesignElements.
				mySearchCriteria = new SearchCriteria(
						"bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
                searchCriteria.add(mySearchCriteria);
                List<BdesignElement> designElementlList = 
                    (List<BdesignElement>) DataAccessHelper.executeQuery(bsession, session,
                        new BdesignElement(), searchCriteria, new ArrayList<SortCriteria> () );
                if (designElementlList.size() > 0) {
                    // The TreeSet sorts by sequence number as described on the comparator, so
                    // elements come out with unnumbered ones first.
                    TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(
	                            new DesignElementDefaultComparator());
                    designElementSet.addAll(designElementlList); 
                    styleMap.setBdesignElements(designElementSet);
                } else {
                    // An empty HashSet, not a TreeSet, marks the no-elements case, so the set is
                    // never null on a found map.
                    styleMap.setBdesignElements(new HashSet<BdesignElement>());
                }
            }
            
        } catch (Exception e) {
            // Every failure is wrapped in a getStyleMap error carrying the name and the message.
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = { styleMapName, e.getMessage() };
            throw new CatalogException("pub.facade", "pub.facade.error.getStyleMap", vargs, e, bsession);
        }finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION: " + e.getMessage());
                logger.severe(e);
            }
        }
        logger.log(Level.INFO, "Exit");
        return styleMap;
    }

    /**
     * Get style map by style map ID
     */
    public BstyleMap getStyleMap(Long styleMapId, Bsession bsession) throws CatalogException {
        // Same as the name lookup but keyed by styleMapId, with no null check on the id: a null id
        // goes into the criterion and the map is found only if exactly one row matches.
        BstyleMap styleMap = null;
        CustomHibernateSession chSession = null;
        try {
            logger.log(Level.INFO, "Enter - styleMapId: " + styleMapId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("styleMapId", "=", styleMapId);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BstyleMap> styleMapList = (List<BstyleMap>) DataAccessHelper.executeQuery(bsession, session,
                    new BstyleMap(), searchCriteria, sortCriteria);

            // Exactly one match is required; otherwise null is returned and no elements are
            // loaded.
            if ( styleMapList.size() == 1 ) {
                styleMap = styleMapList.get(0);
                // get design element list
                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria(
                        "bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
                searchCriteria.add(mySearchCriteria);
                // Reuses the empty sortCriteria list from the first query, so the element query
                // has no ORDER BY and the comparator alone decides the order.
                List<BdesignElement> designElementlList = (List<BdesignElement>) DataAccessHelper.executeQuery(
                		bsession, session,
                        new BdesignElement(), searchCriteria, sortCriteria);
                if (designElementlList.size() > 0) {
                    TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(new DesignElementDefaultComparator());
                    designElementSet.addAll(designElementlList); 
                    styleMap.setBdesignElements(designElementSet);
                } else {
                    styleMap.setBdesignElements(new HashSet<BdesignElement>());
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = { styleMapId, e.getMessage() };
            throw new CatalogException("pub.facade", "pub.facade.error.getStyleMap", vargs, e, bsession);
        }finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION: " + e.getMessage());
                logger.severe(e);
            }
        }
        logger.log(Level.INFO, "Exit");
        return styleMap;
    }

    /**
     * Check if publishing context name is associated with another publishing context
     * Return true if name is associated with another publishing context, returns false
     * if name is not named to a publishing context or if it's named to the given publishing
     * context.
     */
    public boolean isPubContextNameDuplicate(BpubContext pubContext, Bsession bsession) throws CatalogException {
        // Reports whether another publishing context already holds this context's name, using the
        // same DataAccessHelper check as the store methods but writing nothing.
        boolean isDuplicate = false;
        // Name and id are read before the try, so a null pubContext surfaces as a
        // NullPointerException rather than a CatalogException.
        String pubContextName = pubContext.getName();
        Long pubContextId = pubContext.getPubContextId();
        CustomHibernateSession chSession = null;
        try {
            logger.finest("Enter - isPubContextNameDuplicate: " + pubContextName);
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();
            StringBuffer errorMsg = new StringBuffer();
            // The result of the helper is returned unchanged; the error message buffer it fills is
            // not passed back to the caller.
            if (DataAccessHelper.doCheckObjectDuplicateName(pubContextName, pubContextId, pubContext, null, bsession, errorMsg)) {
                isDuplicate = true;
            }
        } catch (Exception e) {
            logger.severe("EXCEPTION:  " + e.getMessage());
            logger.severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            // Other failures reuse the storePubContext error key with the name and message.
            Object vargs[] = { pubContextName, e.getMessage() };
            throw new CatalogException("pub.facade",
                    "pub.facade.error.storePubContext", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = { pubContextName, e.getMessage() };
                throw new CatalogException("pub.facade",
                        "pub.facade.error.storePubContext", vargs, e, bsession);
            }
        }
        return isDuplicate;
    }

    /**
     * Save the Publishing Context Reference
     * 
     * Input: (1) Publishing Context Reference to be saved Return: (1)
     * Publishing Context Reference saved Exception: (1) If the pubContext 
     * already exist but the user can not edit CatalogException is thrown
     */
    public BpubContext storePubContext(BpubContext pubContext, Bsession bsession) throws CatalogException {
        // Saves only the context object with saveOrUpdate; unlike the overloads below it does not
        // clear or reconcile child collections. A null context or a null or blank name throws
        // before a session opens. New contexts get creator, creation time and a UUID; existing
        // ones must pass canEdit. Unlike the full overload, new contexts are not checked with
        // SecurityFacade.canCreateObject.
        if ((pubContext == null) || (pubContext.getName() == null)
                || pubContext.getName().equals("")) {
            logger.severe(" pubContext is null or no name.");
            Object vargs[] = {};
            throw new CatalogException("pub.facade",
                    "pub.facade.error.storePubContext.invalidPubContext", vargs, bsession);
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            logger.finest("Enter - pubContext: " + pubContext.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            String pubContextName = pubContext.getName();
            Long pubContextId = pubContext.getPubContextId();
            StringBuffer errorMsg = new StringBuffer();
            // A name held by another context aborts the save; the language of the session is added
            // as a second message argument for this error.
            if (DataAccessHelper.doCheckObjectDuplicateName(pubContextName, pubContextId, pubContext, null, bsession, errorMsg)) {
                Object vargs[] = { pubContextName , bsession.getLanguage()};
                throw new CatalogException("pub.facade",
                        "pub.facade.error.storePubContext.duplicate", vargs, bsession);
            }
            
            // A negative id marks an unsaved context; clearing it routes the object to the create
            // branch below.
            if (pubContextId != null && pubContextId < 0) {
                pubContext.setPubContextId(null);
            }
            // Tested after clearing, so both a null id and a negative one count as new.
            if (pubContext.getPubContextId() == null) {
                pubContext.setCreatedBy(bsession.getBuser().getUserId());
                pubContext
                        .setCreationDatetime(new Timestamp(System.currentTimeMillis()));
                String uuid = DataAccessHelper.generateUUID();
                pubContext.setUuid(uuid);
            } else if(!pubContext.canEdit()) {
            	Object vargs[] = { envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName() };
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
            }
            pubContext.setLastUpdateBy(bsession.getBuser().getUserId());
            pubContext.setLastUpdateDatetime(new Timestamp(System
                    .currentTimeMillis()));
            session.saveOrUpdate(pubContext);
            // The cached export template is removed only after the commit, keyed by the id read
            // before the save, which is null for a new context.
            DataAccessHelper.commitHibernateTrx(trx);
            
            // clear cached data
            DataCacheManager.removeExportTemplate(pubContextId);
            
        } catch (Exception e) {
            logger.severe("EXCEPTION:  " + e.getMessage());
            logger.severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                logger.severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // CatalogExceptions from the checks pass through; others are wrapped under the
            // storepubContext key with the name and message.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { pubContext.getName(), e.getMessage() };
            throw new CatalogException("pub.facade", "pub.facade.error.storepubContext", vargs
                    , e, bsession);
        } finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = { pubContext.getName(), e.getMessage() };
                throw new CatalogException("pub.facade", "pub.facade.error.storepubContext", vargs
                        , e, bsession);
            }
        }
        logger.finest("Exit");
        return pubContext;
    }

	/**
	 * Save the publishing context with its representations and mappings, including mapping details.
	 */
	public Long storePubContext(BpubContext pubContext,
			HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap,
			HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap, Bsession bsession)
			throws CatalogException {
		// Convenience overload that saves the context with its map reps, link relations and
		// mappings, with saveMappingDetails set to true.
		return storePubContext(pubContext, pubContextRepToLinkRelationsMap, pubContextMappingToMapDetailsMap, true, bsession); 
	}

	/**
	 * @param pubContext - BpubContext to save
	 * @param pubContextRepToLinkRelationsMap - map of BpubContextMapRep to list of BpubCmRepLinkrel
     * @param pubContextMappingToMapDetailsMap - map of BpubContextMapping to list of BpubMappingDetail
	 * @param saveMappingDetails
	 * @param bsession
	 */
	public Long storePubContext(BpubContext pubContext,
			HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap,
            HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap,
            boolean saveMappingDetails, Bsession bsession)
			throws CatalogException {
		// Passes null for the map from link relations to XML attributes, so no link-level
		// attributes are saved through this path. For an existing map rep of an XML-storing type
		// that arrives with a link relation list, the stored link-level attribute ids are then
		// never matched and are deleted with the other leftovers.
		return storePubContext(pubContext, pubContextRepToLinkRelationsMap, null, pubContextMappingToMapDetailsMap, saveMappingDetails, bsession);
	}

	/**
	 * Save the list of BpubXmlAttr of the given publishing context
	 *  
	 * Input: (1) List of BpubXmlAttr to be saved; nothing is done if it is null or empty
	 * Return: (1) void
	 * Exception: (1) If the user can not edit the publishing context
	 */
	public void storePubContextXmlAttrList(BpubContext bObj, List<BpubXmlAttr> xmlAttrList, Bsession bsession)
			throws CatalogException {
		// A null or empty list returns before the session and the edit check, so even a context
		// the user cannot edit gets no error in that case.
		if (xmlAttrList == null || xmlAttrList.size() == 0) {
			return;
		}
		Transaction trx = null;
	    CustomHibernateSession chSession = null;
	    try {
			logger.finest("Enter - storePubContextXmlAttrList: ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			// The edit check runs inside the transaction but before any write, so a refusal leaves
			// nothing to undo.
			if(!bObj.canEdit()) {
				Object vargs[] = { envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), bObj.getName() };
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
			}

			// Each attribute is saved as given; ids and parent references are not changed here, so
			// the caller must have set them.
			for (BpubXmlAttr pxa : xmlAttrList) { 
                session.saveOrUpdate(pxa);
            }
			
			// All attributes commit together; one failing save rolls back the whole list through
			// handleSessionException.
			DataAccessHelper.commitHibernateTrx(trx);
							
	    } catch (Exception e) {
			logger.severe("EXCEPTION:  " + e.getMessage());
			logger.severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object vargs[] = { e.getMessage() };
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextXmlAttr",
					vargs, e, bsession);
		}finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = { e.getMessage() };
                throw new CatalogException("pub.facade", "pub.facade.error.storePubContextXmlAttr"
                    , vargs, e, bsession);
            }
        }
		
		logger.finest("Exit");
	}    

	/**
	 * Saves a publishing context and reconciles its children in one transaction: map reps with
	 * their link relations and XML attributes, then, when saveMappingDetails is set, mappings with
	 * their details. Each level follows one rule: load the ids already stored under the parent,
	 * take each incoming object's id out of that set (a miss means insert, so the id is cleared),
	 * save it, and delete whatever ids remain. Returns the context id after the save and clears
	 * the cached export template after the commit.
	 */
	public Long storePubContext(BpubContext pubContext,
			HashMap<BpubContextMapRep,ArrayList<BpubCmRepLinkrel>>  pubContextRepToLinkRelationsMap,
			HashMap<BpubCmRepLinkrel,List<BpubXmlAttr>>  pubCmLinkRelToXmlAttrMap,
				HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>  pubContextMappingToMapDetailsMap,
				boolean saveMappingDetails,Bsession bsession)
		throws CatalogException {
		Long pubContextId = null;
		// Validation happens before any session opens, so this error needs no rollback.
		if (pubContext == null
			|| pubContext.getName() == null
			|| pubContext.getName().equals("")) {
			logger.severe(" pubContext is null or no name.");
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.invalidPubContext", vargs,
				bsession);
		} else {

			boolean storeXmlAttr = false;
			// XML attributes are reconciled only for type codes 1, 3, 4, 5, 11, 12, 13, 21, 22 and
			// 23. For any other code, including null, attributes of map reps that stay are neither
			// saved nor deleted; attributes of map reps that are removed are still deleted with
			// them.
			if (pubContext.getTypeCode()!=null &&
					(pubContext.getTypeCode().intValue() == 1 ||
					 pubContext.getTypeCode().intValue() == 23 ||
					 pubContext.getTypeCode().intValue() == 22 ||
					 pubContext.getTypeCode().intValue() == 11 ||
					 pubContext.getTypeCode().intValue() == 12 ||
					 pubContext.getTypeCode().intValue() == 13 ||
					 pubContext.getTypeCode().intValue() == 3 ||
					 pubContext.getTypeCode().intValue() == 4 ||
					 pubContext.getTypeCode().intValue() == 21 ||
					 pubContext.getTypeCode().intValue() == 5
					 ))
				storeXmlAttr = true;


			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				logger.finest("Enter - styleMap: " + pubContext.getName());

				chSession = new CustomHibernateSession(factory);
					Session session = chSession.getSession();
					trx = session.beginTransaction();

				String pubContextName = pubContext.getName();
				pubContextId = pubContext.getPubContextId();
				StringBuffer errorMsg = new StringBuffer();
				// This overload reports a taken name with the duplicateName key and only the name
				// as argument.
				if (DataAccessHelper.doCheckObjectDuplicateName(
					pubContextName,
					pubContextId,
					pubContext,
					null,
					bsession,
					errorMsg)) {
					Object[] vargs = new Object[1];
					vargs[0] = pubContextName;
					throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.duplicateName", vargs,
						bsession);
				} else {
					boolean isNew = false;
					// A null or negative id means a new context; its id is cleared so saveOrUpdate
					// inserts it.
					if (pubContextId == null || (pubContextId != null && pubContextId.longValue() < 0)) {
						pubContext.setPubContextId(null);
						isNew = true;
						// Creation needs the create privilege for the BpubContext class name;
						// without it the save stops before anything is written.
						boolean canCreate =
							SecurityFacade.getInstance().canCreateObject(BpubContext.class.getSimpleName(), bsession);
						if (canCreate) {
							pubContext.setCreatedBy(bsession.getBuser().getUserId());
							pubContext.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
							// New contexts receive creator, creation time and a freshly generated
							// UUID.
							pubContext.setUuid(DataAccessHelper.generateUUID());
						}

						else {
							Object[] vargs = new Object[2];
							vargs[0] = envMgr.getMessageByLocale("facade.privilege.action.create", bsession);
							vargs[1] = pubContext.getName();
							throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
						}
					} else if (!pubContext.canEdit()) {
						Object[] vargs = new Object[2];
						vargs[0] = envMgr.getMessageByLocale("facade.privilege.action.edit", bsession);
						vargs[1] = pubContext.getName();
						throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
					} else {
						// An id that passes the edit check but no longer exists in the database is
						// cleared, so the context is inserted as new and no stored children are
						// loaded for reconciliation.
						if (pubContext.getPubContextId() != null) {
							boolean exists =
								DataAccessHelper.objectExists(
									pubContext,
									"pubContextId",
									pubContext.getPubContextId(),
									bsession,
									session);
							if (!exists) {
								pubContext.setPubContextId(null);
								isNew = true;
							}
						}
					}
					pubContext.setLastUpdateBy(bsession.getBuser().getUserId());
					pubContext.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					// Both child collections are set to null on the object before saveOrUpdate, so
					// the context row is written without them; the children are then saved one by
					// one from the caller's maps.
					pubContext.setBpubContextMappings(null);
					pubContext.setBpubContextMapReps(null);
					session.saveOrUpdate(pubContext);
					// Read back after saveOrUpdate so the value returned, and the one used to
					// clear the cache, matches the saved object.
					pubContextId = pubContext.getPubContextId();
					// For an existing context this holds the ids of all map reps stored now; every
					// incoming rep removes its own id, and what is left after the loop is deleted.
					// A new context keeps the empty map, so nothing is deleted.
					HashMap<Long, Long> pubContextMapRepIdMap = new HashMap<Long, Long>();
					if(!isNew){
						pubContextMapRepIdMap = getPubContextMapRepIdMap(pubContextId, session);
					}
					
					// With a null or empty map rep map, no rep is visited, so for an existing
					// context every stored rep is left in the id map and deleted below.
					if (pubContextRepToLinkRelationsMap != null && pubContextRepToLinkRelationsMap.size() > 0) {
						BpubContextMapRep pubContextMapRep = null;
						BpubCmRepLinkrel pubContextRepLinkrel = null;
						ArrayList<BpubCmRepLinkrel> repoLinkList= new ArrayList<BpubCmRepLinkrel>();
						HashMap<Long,String> repLinkIdMap = new  HashMap<Long, String>();
						HashMap<Long,Long> xmlAttrIdMap = new  HashMap<Long,Long>();
						boolean isNewPubContextMapRep = false;
						Set<BpubXmlAttr> pcmrXmlAttrList = null;
						
						/*
						 * Holds the IDs of the PubContextMapReps already saved, so that a map rep
						 * that occurs more than once is not stored twice.
						 */
						HashMap<Long,Long> updatedPubContextMapRepIdsMap = new HashMap<Long,Long>();
						
						// The keys of the caller's map drive the loop, and each key's link
						// relation list is fetched with get, so the keys' equals and hashCode
						// decide which list belongs to a rep.
						Iterator<BpubContextMapRep> pubContextMapRepIterator =  pubContextRepToLinkRelationsMap.keySet().iterator();
						while(pubContextMapRepIterator.hasNext()){
							// repLinkIdMap and the new-rep flag are reset each round; xmlAttrIdMap
							// is reloaded whenever an existing rep is handled with storeXmlAttr
							// set, the only case in which it is read.
							repLinkIdMap = new HashMap<Long, String>();
							isNewPubContextMapRep = false;
							pubContextMapRep =  pubContextMapRepIterator.next();
							pcmrXmlAttrList = pubContextMapRep.getBpubXmlAttrs();
							
							boolean pcmrXmlAttrHasData = false;
							/* A null set is not a PersistentSet, so it goes to the else branch;
							 * the null check below skips it.
							 */
							if(pcmrXmlAttrList instanceof org.hibernate.collection.internal.PersistentSet){
								pcmrXmlAttrHasData = ((org.hibernate.collection.internal.PersistentSet)pcmrXmlAttrList).wasInitialized();
							}else{ // not a Hibernate collection: treat it as holding data
								pcmrXmlAttrHasData = true;
							}

							// Skips a rep already saved in this call. Example: two keys carrying
							// rep id 7 are handled once, the second being skipped. A null id is
							// looked up as a null key, which is never recorded, so reps without an
							// id are never skipped.
							if(updatedPubContextMapRepIdsMap.get(pubContextMapRep.getPubContextMapRepId()) != null ){
								continue;
							}
							repoLinkList =  pubContextRepToLinkRelationsMap.get(pubContextMapRep);	
							// remove both tests and consumes the id: a hit means the rep is stored
							// and will not be deleted later; a miss, including negative or stale
							// ids, clears the id so saveOrUpdate inserts the rep.
							if(pubContextMapRepIdMap.remove(pubContextMapRep.getPubContextMapRepId()) == null){
								pubContextMapRep.setPubContextMapRepId(null);// in case the ID came and not found in hibernate.. we set as null.
								isNewPubContextMapRep = true;
							}else{
								isNewPubContextMapRep = false;
								// we need to get the id for the rep linkrels of this mapping.
								// This is required to identify which ones are not present when we add.
								repLinkIdMap = getPubContextRepLinkrelIdMap(pubContextMapRep.getPubContextMapRepId(),session);
								if(storeXmlAttr){
									// Stored attribute ids of this rep, with or without a link
									// relation, become the deletion candidates for its attributes.
									xmlAttrIdMap = getPubXmlAttrIdMap(pubContextMapRep.getPubContextMapRepId(),session);	
								}								
							}
							// The rep is saved without its link relation collection; link
							// relations are saved one by one from the caller's list below.
							pubContextMapRep.setBpubCmRepLinkrels(null);
							pubContextMapRep.setBpubContext(pubContext);
							session.saveOrUpdate(pubContextMapRep);				
							// Records the id the rep has after saving, so a later key with the
							// same id is skipped.
							updatedPubContextMapRepIdsMap.put(pubContextMapRep.getPubContextMapRepId(),pubContextMapRep.getPubContextMapRepId());
							if(isNewPubContextMapRep){// if its a fresh PCMR, we add all its xml attributes.
								// For a new rep, only attributes that belong directly to it, those
								// without a link relation, are saved from its own set, each with a
								// cleared id so a row is inserted. Link-level attributes come from
								// pubCmLinkRelToXmlAttrMap instead.
								if(pcmrXmlAttrHasData && storeXmlAttr && pcmrXmlAttrList != null && pcmrXmlAttrList.size() > 0){
									Iterator<BpubXmlAttr> xia = pcmrXmlAttrList.iterator();
									BpubXmlAttr pxa = null;
									while(xia.hasNext()){
										pxa = xia.next();
										if(pxa.getBpubCmRepLinkrel() == null){										
											pxa.setPubXmlAttrId(null);
											pxa.setBpubCmRepLinkrel(null);
											pxa.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pxa);
										}
									}
								}	
							}else{
								// For an existing rep, only rep-level attributes are saved from
								// its own set, reconciled against the stored ids.
								if(pcmrXmlAttrHasData && storeXmlAttr && pcmrXmlAttrList != null && pcmrXmlAttrList.size() > 0){
									Iterator<BpubXmlAttr> xia = pcmrXmlAttrList.iterator();
									BpubXmlAttr pxa = null;
									while(xia.hasNext()){
										pxa = xia.next();
										if(pxa.getBpubCmRepLinkrel() == null){	
											// An id found among the stored ones is kept, so that
											// row is updated and no longer a deletion candidate;
											// any other id is cleared and a row inserted. When
											// xmlAttrIdMap is null the id is kept as it is.
											if(xmlAttrIdMap != null && xmlAttrIdMap.remove(pxa.getPubXmlAttrId()) == null ){	
												pxa.setPubXmlAttrId(null);
											}
											pxa.setBpubCmRepLinkrel(null);
											pxa.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pxa);
										}
									}
								}	
							} 

							
							// Link relations are handled only when the caller sent a list for this
							// rep, even an empty one; with no list, the stored link relations and
							// leftover attributes of an existing rep are not deleted.
							if(repoLinkList!= null){
								for(int i =0;i<repoLinkList.size();i++){
									pubContextRepLinkrel = repoLinkList.get(i);
									if(pubContextRepLinkrel != null){
										if(isNewPubContextMapRep){ // if its a fresh PCMR, we add all linkrels and xml attrs.
											// For a new rep, a BlinkRelationship reference without
											// an id is replaced by null before the link relation
											// is saved.
											if(pubContextRepLinkrel.getBlinkRelationship() != null 
												&& pubContextRepLinkrel.getBlinkRelationship().getLinkRelationshipId() == null){
												pubContextRepLinkrel.setBlinkRelationship(null);
											}
											// Every link relation of a new rep is inserted,
											// whatever id it came with.
											pubContextRepLinkrel.setPubCmRepLinkrelId(null);
											pubContextRepLinkrel.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pubContextRepLinkrel);
											if(storeXmlAttr){
												List<BpubXmlAttr> xmlAttrList = null;
												if(pubCmLinkRelToXmlAttrMap != null){
													// The attribute list is found by scanning the
													// entries and comparing with keyEquals instead of
													// calling get, so the lookup does not depend on
													// hashCode; the first matching entry wins.
													Set<Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>>> es = pubCmLinkRelToXmlAttrMap.entrySet();
													for(Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>> entry : es){
														if(pubContextRepLinkrel.keyEquals(entry.getKey())){
															xmlAttrList = entry.getValue();
															break;
														}
													}
												}
												if(xmlAttrList != null && xmlAttrList.size() > 0){
													Iterator<BpubXmlAttr> xia = xmlAttrList.iterator();
													BpubXmlAttr pxa = null;
													while(xia.hasNext()){
														pxa = xia.next();
												
														// Attributes of a new link relation are always
														// inserted, pointing at both the link relation and
														// the rep.
														pxa.setPubXmlAttrId(null);
														pxa.setBpubCmRepLinkrel(pubContextRepLinkrel);
														pxa.setBpubContextMapRep(pubContextMapRep);
														session.saveOrUpdate(pxa);
														
													}
												}
											}						
										}
										else{ // its old pcmr
											
											// A stored link relation id is kept for update and
											// leaves the deletion set; an unknown id is cleared so
											// a row is inserted. A null repLinkIdMap keeps every
											// id.
											if(repLinkIdMap != null && repLinkIdMap.remove(pubContextRepLinkrel.getPubCmRepLinkrelId()) == null  ){
												pubContextRepLinkrel.setPubCmRepLinkrelId(null);
											}
											pubContextRepLinkrel.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pubContextRepLinkrel);
											if(storeXmlAttr){
												List<BpubXmlAttr> xmlAttrList = null;
												if(pubCmLinkRelToXmlAttrMap != null){
													Set<Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>>> es = pubCmLinkRelToXmlAttrMap.entrySet();
													for(Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>> entry : es){
														if(pubContextRepLinkrel.keyEquals(entry.getKey())){
															xmlAttrList = entry.getValue();
															break;
														}
													}
												}
												if(xmlAttrList != null && xmlAttrList.size() > 0){
													Iterator<BpubXmlAttr> xia = xmlAttrList.iterator();
													BpubXmlAttr pxa = null;
													// Holds the attribute id as a primitive so the
													// negativity test below needs no null handling; 0
													// stands for a missing id.
													long pxaIdVal = 0;
													while(xia.hasNext()){
														pxa = xia.next();
														pxaIdVal = 0;
														if(pxa.getPubXmlAttrId() != null){
															pxaIdVal = pxa.getPubXmlAttrId().longValue();
														}														
														// Unlike the rep-level attributes above, only
														// negative unmatched ids are cleared. Example with
														// stored ids {12, 15}: id 12 is updated and leaves
														// the set; -3 becomes null and is inserted; 40 keeps
														// its id and saveOrUpdate updates row 40 under this
														// rep and link relation; 15, left over, is deleted
														// below.
														if(xmlAttrIdMap != null && xmlAttrIdMap.remove(pxa.getPubXmlAttrId()) == null){
															if(pxaIdVal < 0){// when its an added object, we want to make id as null
																pxa.setPubXmlAttrId(null);															
															}
														}
														pxa.setBpubCmRepLinkrel(pubContextRepLinkrel);
														pxa.setBpubContextMapRep(pubContextMapRep);
														session.saveOrUpdate(pxa);
														
													}
												}	
											} 
										}
									}									
								}
								// Deletions run after all link relations of the rep are processed,
								// so only ids that no incoming object claimed are removed.
								if(!isNewPubContextMapRep){
									if(storeXmlAttr){
										// delete the xml attributes that were not sent
										if(xmlAttrIdMap != null && xmlAttrIdMap.size() > 0){
											// Leftover attribute ids cover both rep-level and
											// link-level attributes that were not sent again; they
											// are deleted with direct SQL in this transaction.
											deletePubXmlAttrs(xmlAttrIdMap, session);
										}	
									}
									if(repLinkIdMap  != null && repLinkIdMap.size() > 0){										
										// Passing the key set selects the overload that deletes
										// link relations with direct SQL rather than through the
										// session.
										deletePubContextRepLinkrels(repLinkIdMap.keySet(), session);
									}									
								}
							} // if replinklist not null
						}						
					}
					// map reps still left in pubContextMapRepIdMap were not sent; delete them
					if(pubContextMapRepIdMap != null && pubContextMapRepIdMap.size() > 0 ){
						// Runs after every incoming rep has claimed its id; the reps left over are
						// deleted together with their attributes and link relations.
						deletePubContextMapReps(pubContextMapRepIdMap,session);
					}	
					// Flushes the map rep work so it reaches the database before the mapping phase
					// runs its queries and direct SQL deletes.
					session.flush();					
					// Holds mapping id to normalized node value ("root" for a default root
					// mapping, "" for a null value) for an existing context; empty for a new one.
					HashMap<Long, String> pubContextMappingIdMap = new HashMap<Long, String>();
					if(!isNew){
						pubContextMappingIdMap = getPubContextMappingIdMap(pubContext.getPubContextId(),session);
					}					
					// With saveMappingDetails false, mappings are neither saved nor deleted; only
					// the map reps were reconciled.
					if (saveMappingDetails
						&& pubContextMappingToMapDetailsMap != null
						&& pubContextMappingToMapDetailsMap.size() > 0) {
						BpubContextMapping pubContextMapping = null;
						BpubMappingDetail pubMappingDetail = new BpubMappingDetail();
						ArrayList<BpubMappingDetail> mappingDetailList = null;
						HashMap<Long, Long> mappingDetailIdMap = new HashMap<Long, Long>();					
						boolean isNewPubContextMapping = false;
						
						/*
						 * Holds the IDs of the PubContextMappings already saved, so that a mapping
						 * that occurs more than once is not stored twice.
						 */
						HashMap<Long,Long> updatedPubContextMappingIdsMap = new HashMap<Long,Long>();
						
						// we have delete  the old mapping not existing here  from getPubMappingIdMap								
						Iterator<BpubContextMapping> pubContextMappingiterator =  pubContextMappingToMapDetailsMap.keySet().iterator();
						// Same claim-and-delete pattern as the map reps, applied to mappings and
						// their details.
						while(pubContextMappingiterator.hasNext()){					
							mappingDetailIdMap = new HashMap<Long, Long>();
							isNewPubContextMapping = false;
							pubContextMapping =  pubContextMappingiterator.next();
							
							// Skips a mapping already saved in this call, matched by its id after
							// saving; null ids never match.
							if(updatedPubContextMappingIdsMap.get(pubContextMapping.getPubContextMappingId()) != null ){
								continue;
							}
							
							mappingDetailList = pubContextMappingToMapDetailsMap.get(pubContextMapping);
							// A miss means the mapping is new, or its id is unknown or negative,
							// so the id is cleared and a row will be inserted.
							if(pubContextMappingIdMap.remove(pubContextMapping.getPubContextMappingId()) == null){
								pubContextMapping.setPubContextMappingId(null);
								
								// below check is to avoid having dup nodevalues.
								String curCodeSetNodeValue  = pubContextMapping.getCodeSetNodeValue();
								// An empty node value is normalized the way stored values are:
								// "root" for a default root mapping, otherwise "".
								if(curCodeSetNodeValue == null || curCodeSetNodeValue.equals("")){
									if(pubContextMapping.getDefaultRootInd() != null &&  pubContextMapping.getDefaultRootInd().longValue() == 1){
										curCodeSetNodeValue = "root";
									}else{
										curCodeSetNodeValue = "";
									}
								}
								String oldCodeSetNodeValue = "";
								Iterator<Long> iterator = pubContextMappingIdMap.keySet().iterator();
								Long oldPubContextMappingId  = null;
								while(iterator.hasNext()){
									oldPubContextMappingId = iterator.next();
									oldCodeSetNodeValue = pubContextMappingIdMap.get(oldPubContextMappingId);
									if(oldCodeSetNodeValue == null){
										oldCodeSetNodeValue = "";
									}
									
									// The first stored mapping with the same normalized value is
									// deleted at once with its details and dropped from the map,
									// so the new mapping replaces the old one for that node.
									// Example: stored {5:"root", 6:"A"} and a new mapping with
									// empty value and defaultRootInd 1 gives "root", so mapping 5
									// is deleted and {6:"A"} remains.
									if(curCodeSetNodeValue.equals(oldCodeSetNodeValue)){
										HashMap<Long, Long> delOldPubContextMappingIdMap = new HashMap<Long, Long>();
										delOldPubContextMappingIdMap.put(oldPubContextMappingId,oldPubContextMappingId);
										deletePubContextMappings(delOldPubContextMappingIdMap,session);
										pubContextMappingIdMap.remove(oldPubContextMappingId);
										// Only one stored mapping is replaced per new mapping.
										break;
									}	
									
								}
								
								isNewPubContextMapping = true;
							}else{
								isNewPubContextMapping = false;
								// Stored detail ids of an existing mapping become the deletion
								// candidates for its details.
								mappingDetailIdMap = getPubMappingDetailIdMap(pubContextMapping.getPubContextMappingId(),session);
							}
							// The mapping is saved without its detail collection; details are
							// saved one by one below.
							pubContextMapping.setBpubMappingDetails(null);
							pubContextMapping.setBpubContext(pubContext);
							session.saveOrUpdate(pubContextMapping);
							// Records the id the mapping has after saving, so a repeated key is
							// skipped.
							updatedPubContextMappingIdsMap.put(pubContextMapping.getPubContextMappingId(),pubContextMapping.getPubContextMappingId());
							
							if(mappingDetailList!= null && mappingDetailList.size() > 0){
								for(int i =0;i< mappingDetailList.size();i++){
									pubMappingDetail = mappingDetailList.get(i);
									if(isNewPubContextMapping){
										// Details of a new mapping are always inserted.
										pubMappingDetail.setPubMappingDetailId(null);
										pubMappingDetail.setBpubContextMapping(pubContextMapping);
										session.saveOrUpdate(pubMappingDetail);
									}else{
										// A stored detail id is kept for update and leaves the
										// deletion set; any other id, or a null id map, leads to
										// an insert.
										if(mappingDetailIdMap == null || mappingDetailIdMap.remove(pubMappingDetail.getPubMappingDetailId()) == null){
											pubMappingDetail.setPubMappingDetailId(null);
										}
										pubMappingDetail.setBpubContextMapping(pubContextMapping);
										session.saveOrUpdate(pubMappingDetail);
									}
								}
								// Leftover details are removed only when the caller sent at least
								// one detail; a null or empty detail list leaves the stored
								// details in place.
								if(!isNewPubContextMapping){
									// have to delete only BpubMappingDetail..
									if(mappingDetailIdMap != null && mappingDetailIdMap.size() > 0  ){										
										deletePubMappingDetails(mappingDetailIdMap,session);
									}		
								}
							}
						}
					}
					
					// Stored mappings that no incoming mapping claimed are deleted here. When
					// saveMappingDetails is true but the caller's mapping map is null or empty,
					// every stored mapping of an existing context is deleted.
					if ( saveMappingDetails &&  pubContextMappingIdMap != null &&  pubContextMappingIdMap.size() >0 ) { // here are all bpubcontext mapping objects for this bpubcontext- which were not modifed above in the map
						deletePubContextMappings(pubContextMappingIdMap,session);																	
					}	
					
					DataAccessHelper.commitHibernateTrx(trx);
					// The cache entry is removed after the commit, using the id read back after
					// saving.
					DataCacheManager.removeExportTemplate(pubContextId);
				}

			} catch (Exception e) {
				logger.severe("EXCEPTION:  " + e.getMessage());
				logger.severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					logger.severe("Session EXCEPTION:  " + ee.getMessage());
				}
				// CatalogExceptions from validation, privileges or duplicates pass through; others
				// are wrapped with the context name and message.
				if (e instanceof CatalogException)
					throw (CatalogException) e;
				Object[] vargs = new Object[2];
				vargs[0] = pubContext.getName();
				vargs[1] = e.getMessage();
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					logger.severe("EXCEPTION:-- " + e.getMessage());
					logger.severe(e);
					Object[] vargs = new Object[2];
					vargs[0] = pubContext.getName();
					vargs[1] = e.getMessage();
					throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
				}
			}
		}
		logger.finest("Exit");
		return pubContextId;
	}

	/**
	 * Saves only the context row, with the same duplicate, privilege and existence checks as the
	 * full overload; both child collections are set to null on the object before saving. Returns
	 * the id after the save. Unlike the other store paths it does not clear the cached export
	 * template.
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
			// A taken name aborts before any write, using the duplicate key with the name as the
			// only argument.
			if (DataAccessHelper.doCheckObjectDuplicateName( pubContextName, pubContextId , pubContext, null, bsession, errorMsg)){
				Object[] vargs = new Object[]{pubContextName};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.duplicate", vargs, bsession);
			}

			// Taken together the test holds only for a non-null id of 0 or more; a negative or
			// null id takes the create branch.
			if (pubContextId != null && 
				(pubContextId ==null || pubContextId >=0 ) ){
				if (!pubContext.canEdit()){
					Object[] vargs = new Object[]{ envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName()};
					throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
				}

				///if object is not found in database, set its pubContextId as null 
				///to indicate we want to create new object
				if (pubContext.getPubContextId() != null && !DataAccessHelper.objectExists(pubContext, "pubContextId", pubContext.getPubContextId(), bsession, session)){
					pubContext.setPubContextId(null);
				}
			}else{
				///no valid id: create new object
				pubContext.setPubContextId(null);

				// Creation needs the create privilege for "BpubContext"; without it the error
				// names the localized create action.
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

			// With the collections cleared, saveOrUpdate writes the context row alone.
			pubContext.setBpubContextMappings(null);
			pubContext.setBpubContextMapReps(null);

			session.saveOrUpdate(pubContext);
			pubContextId = pubContext.getPubContextId();
	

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

		return pubContextId;

	}

	/**
	 * Moves a stored context into another group and saves it. Both ids must be non-null and not
	 * negative. The group is loaded through getPubContextGroup(Long), which uses its own session,
	 * before this method's transaction starts; an unknown group id gives the invalid-context
	 * error.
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
			// The group is set on the caller's object before the edit check, so a refused move
			// still leaves the new group on the object in memory, though nothing is saved.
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

			// saveOrUpdate writes the whole object as passed in, so any other field the caller
			// changed is saved with the group.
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
	 * Read-only existence check by id; a null id returns false without querying. trx is never
	 * assigned, so the catch passes null to handleSessionException. Failures reuse the
	 * deletePubContext error key.
	 */
	public boolean isExistPubContext(Long pubContextId, Bsession bsession) throws CatalogException {
		boolean existFlag = false;

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try{
			logger.finest("Enter" + " - pubContextId: " + pubContextId);

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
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
	 * Deletes a context and all its children in one transaction: map reps with their XML
	 * attributes and link relations, then mappings with their details, then the context row.
	 * Returns true only after the commit; errors are thrown rather than reported as false.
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
		
			// A transient object holding only the id is enough for session.delete; it goes last,
			// after every child that referenced it.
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

		// Before a style map is saved, finds stored design elements that the incoming list updates
		// or drops; if there are any and a publishing context maps to the style map, it returns
		// one HTML message, with <br/> breaks, naming those contexts. New elements alone never
		// produce a message. A null id, or one of 0 or less, returns an empty list.
		ArrayList<String> dependencyList = new ArrayList<String>();

		if ( styleMapId == null || styleMapId <=0 )
			return dependencyList;

		CustomHibernateSession chSession = null;
		String styleMapName = "";
		try{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// Only the size of the flag map is read later, so the two flag values serve as labels.
			String tobeDeletedFlag = "1";
			String tobeUpdatedFlag = "0";
			HashMap<Long, String> existingOrDeletedDesignElementIdMap = new HashMap<Long, String>();
		
			// Stored element ids; incoming ids are removed as they match, so what remains are
			// elements about to be dropped.
			HashMap<Long, Long> savedDesignElmentIdMap = getDesignElementIdMap(styleMapId, session);
			if ( designElementList != null && designElementList.size() > 0 ){
				BdesignElement designElmObj = null;
				for(int i=0;i<designElementList.size(); i++){
					designElmObj = designElementList.get(i);

					// The name ends up as the style map name of the last element in the list; with
					// an empty list it stays "".
					styleMapName = designElmObj.getBstyleMap().getName();
				
					// Example: stored {1, 2, 3} and incoming elements 2, 3 and one with a null id:
					// 2 and 3 are flagged as updated, 1 as deleted, and the new element is
					// ignored.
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
		
			// With no updated or deleted element the method returns the empty list without
			// querying contexts.
			if ( existingOrDeletedDesignElementIdMap != null && existingOrDeletedDesignElementIdMap.size() > 0 ){

				///check if updated/deleted design element is used in existing pub contexts
				String sqlStr = "select DISTINCT obj.bpubContext.pubContextId from BpubContextMapping as obj where obj.bstyleMap.styleMapId = " + styleMapId.toString();
				Query query = session.createQuery(sqlStr);
		
		        List<Long> objList = query.list();
		        // No context uses the style map, so changes to its elements affect nothing and the
		        // list stays empty.
		        if ( objList == null || objList.size() <=0 ){
		            return dependencyList;
		        }

		        StringBuffer pubContextIdBuf = null;
		        Iterator<Long> iterator = objList.iterator();
		        Long pubContextId = null;
		        while (iterator.hasNext()) {
		        	pubContextId = iterator.next();
		        	// Builds a comma list of ids; contexts 4, 9 and 12 give "4,9,12".
		        	if ( pubContextIdBuf == null ){
		        		pubContextIdBuf = new StringBuffer();
		        	}else{
		        		pubContextIdBuf.append(",");
		        	}

		        	pubContextIdBuf.append( pubContextId.toString() );
		        }

		        // The comma list is non-empty here because the earlier query returned at least one
		        // id.
		        String pubSqlStr = " select obj.name from BpubContext as obj WHERE obj.pubContextId IN (" + pubContextIdBuf.toString() + ")";
				query = session.createQuery(pubSqlStr);

		        List<String> nameList = query.list();
		        if ( nameList != null && nameList.size() > 0 ){
		        	// All names go into a single message, so the returned list has at most one
		        	// entry.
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
	 * Saves without forcing; forceChanges is passed as false.
	 */
	public Long storeStyleMap(BstyleMap styleMap, List<BdesignElement> designElementList, Bsession bsession) throws Exception {
		boolean forceChanges =false;
		
		return storeStyleMap( forceChanges, styleMap, designElementList, bsession );

	}

	/**
	 * Stores a StyleMap together with its DesignElements.
	 * 
	 * @param forceChanges Not used by this method.
	 * @param styleMap BstyleMap
	 * @param designElementList List of BdesignElement
	 * @param bsession The Bsession
	 * @return Long StyleMapId.
	 * @throws CatalogException
	 */
	public Long storeStyleMap(boolean forceChanges, 
			BstyleMap styleMap, 
			List<BdesignElement> designElementList,			
			Bsession bsession) 
			throws CatalogException {

		// Saves a style map and reconciles its design elements in one transaction. For a new map
		// every element is inserted; for an existing one, elements with stored ids are updated,
		// others inserted, and stored elements missing from the list are deleted with the mapping
		// details that point at them. Returns the style map id. forceChanges is not read.
		Long styleMapId = null;
		if (styleMap == null || styleMap.getName() == null || styleMap.getName().equals("")) {
			logger.severe(" styleMap is null or no name.");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap.invalidStyleMap", vargs, bsession);
		}
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			logger.finest(new StringBuilder("Enter").append(" - ").append("styleMap").append(": ").append(styleMap.getName()).toString());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			String styleMapName = styleMap.getName();
			styleMapId = styleMap.getStyleMapId();
			StringBuffer errorMsg = new StringBuffer();
			// The whole save runs only when the name is free; otherwise the else branch throws the
			// duplicate error.
			if (!DataAccessHelper.doCheckObjectDuplicateName(styleMapName, styleMapId, styleMap, null, bsession,errorMsg)) {
				boolean isNew = false;
				// Both child collections are cleared on the object so its own save does not
				// involve them; elements are saved one by one below.
				styleMap.setBdesignElements(null);
				styleMap.setBpubContextMappings(null);
				// A null or negative id means a new style map, which needs the create privilege
				// for "BstyleMap".
				if (styleMapId == null || (styleMapId != null && styleMapId < 0)) {
					styleMap.setStyleMapId(null);
					isNew = true;
					{
						boolean canCreate = SecurityFacade.getInstance().canCreateObject("BstyleMap", bsession);
						if (!canCreate) {
							Object[] vargs = {envMgr.getMessageByLocale("facade.privilege.action.create",bsession), styleMap.getName()};
							throw new CatalogException("pub.facade", "facade.privilege.error",vargs,bsession);
						}
					}
					styleMap.setCreatedBy(bsession.getBuser().getUserId());
					styleMap.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				} else {
					// Existing maps must be editable; the error names the localized edit action.
					if (!styleMap.canEdit()) {
						Object[] vargs = {envMgr.getMessageByLocale("facade.privilege.action.edit",bsession), styleMap.getName()};
						throw new CatalogException("pub.facade", "facade.privilege.error",vargs,bsession);
					}
					// An id that is no longer stored is cleared, so the map is inserted and every
					// element is treated as new.
					if (styleMap.getStyleMapId() != null && !DataAccessHelper.objectExists(styleMap, "styleMapId", styleMap.getStyleMapId(), bsession, session)) {
						styleMap.setStyleMapId(null);
						isNew = true;
					}
				}
				styleMap.setLastUpdateBy(bsession.getBuser().getUserId());
				styleMap.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				// Flushing writes pending work, and clearing then detaches everything the session
				// has loaded, so saveOrUpdate on the passed object does not meet another instance
				// with the same id in this session.
				session.flush();
				session.clear();
				session.saveOrUpdate(styleMap);
				// The id is read back after saving so new maps return their generated id.
				styleMapId = styleMap.getStyleMapId();
				if (isNew) {
					if (designElementList != null && designElementList.size() > 0) {
						BdesignElement designElmObj = null;
						for (int i=0; i<designElementList.size(); i++) {
							designElmObj = designElementList.get(i);
							designElmObj.setBstyleMap(styleMap);
							// Mapping details are cleared on each element so only the element row
							// is saved; details referencing it are left alone.
							designElmObj.setBpubMappingDetails(null);
							// Elements of a new map are always inserted, whatever id they arrived
							// with.
							designElmObj.setDesignElementId(null);
							session.saveOrUpdate(designElmObj);
						}
					}
				} else {
					// Stored element ids of the existing map; incoming elements remove theirs, and
					// the remainder are deleted below.
					HashMap<Long, Long> designElmentIdMap = getDesignElementIdMap(styleMap.getStyleMapId(), session);
					if (designElementList != null && designElementList.size() > 0) {
						BdesignElement designElmObj = null;
						for (int i=0; i<designElementList.size(); i++) {
							designElmObj = designElementList.get(i);
							// A stored id is kept for update and leaves the deletion set; any
							// other id is cleared and a row inserted.
							if (designElmentIdMap.remove(designElmObj.getDesignElementId()) == null) {
								designElmObj.setDesignElementId(null);
							}
							designElmObj.setBstyleMap(styleMap);
							designElmObj.setBpubMappingDetails(null);
							session.saveOrUpdate(designElmObj);
						}
					}
					if (designElmentIdMap != null && designElmentIdMap.size() > 0) {
						ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
						SearchCriteria searchCriteria ;
						searchCriteria = new SearchCriteria("bdesignElement.designElementId", "=", null);
						searchList.add(searchCriteria);
						// Leftover elements are deleted together with the mapping details that
						// reference them.
						deleteDesignElements(designElmentIdMap, session);
					}
				}
				DataAccessHelper.commitHibernateTrx(trx);
			} else {
				 Object[] vargs = {styleMapName};
				 throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap.duplicate", vargs, bsession);
			}
		} catch(Exception e) {
			logger.severe(new StringBuilder("EXCEPTION: ").append(" " ).append(e.getMessage()).toString());			
			logger.severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe(new StringBuilder("Session EXCEPTION: ").append(" " ).append(ee.getMessage()).toString());
			}
			// CatalogExceptions from privilege or duplicate checks pass through; others are
			// wrapped with the name and message.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = {styleMap.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION:-- ").append(e.getMessage()).toString());
				logger.severe(e);
				Object[] vargs = {styleMap.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap", vargs, e, bsession);
			}
		}
		logger.finest("Exit");
		return styleMapId;
	}

	/**
	 * For each id, deletes the mapping details referencing the design element with direct SQL,
	 * then deletes the element through the session. A failed element delete is logged and skipped;
	 * the return counts delete calls that did not throw. The map's values are ignored, so any
	 * id-keyed map works.
	 */
	private static int deleteDesignElements(HashMap<Long, ?> designElmentIdMap, Session session) throws Exception {
		int deletedCount = 0;
		if (designElmentIdMap != null && designElmentIdMap.size() > 0) {
			Iterator<Long> iterator = designElmentIdMap.keySet().iterator();
			Long objId = null;
			HashMap<Long, Long> pubMappingDetailIdMap = null;
			BdesignElement delObj = null;
			while (iterator.hasNext()) {
				objId = iterator.next();
				// Mapping details that point at the design element are removed first, on the
				// session's connection, inside its transaction.
				pubMappingDetailIdMap = getPubMappingDetailIdMapByDesignElementId(objId, session);
				// The details are cleared before their design element is deleted.
				if (pubMappingDetailIdMap != null && pubMappingDetailIdMap.size() > 0) {
					deletePubMappingDetails(pubMappingDetailIdMap, session);
				}
				delObj = new BdesignElement();
				delObj.setDesignElementId(objId);
				try {
					// session.delete schedules the delete; a database error may only appear at the
					// next flush or commit, not here, so the count reflects calls made rather than
					// rows confirmed.
					session.delete(delObj);
					deletedCount++;
				} catch (Exception ex) {
					logger.severe(ex);
				}
			}
		}
		return deletedCount;
	}

	/**
	 * Each mapping's details are deleted before the mapping row, on the session's connection, so
	 * they commit or roll back with the session's transaction. Failures are logged or ignored, and
	 * the count holds only rows whose delete ran.
	 */
	private static int deletePubContextMappings(HashMap<Long, ?> pubContextMappingIdMap, Session session) throws Exception {
		// The map's values are ignored; only the keys are read as mapping ids.
		int deletedCount = 0;
		java.sql.PreparedStatement st = null;
		try {
			// The connection belongs to the session, so these SQL deletes run inside the caller's
			// transaction.
			java.sql.Connection conn = DataAccessHelper.getHibernateSessionConnection(session);
			if (pubContextMappingIdMap != null && pubContextMappingIdMap.size() > 0) {
				Iterator<Long> iterator = pubContextMappingIdMap.keySet().iterator();
				Long objId = null;
				HashMap<Long, Long> pubMappingDetailIdMap = null;
				while (iterator.hasNext()) {
					objId = iterator.next();
					try {
						// A failure while deleting the details is logged and the mapping row is
						// still attempted.
						pubMappingDetailIdMap = getPubMappingDetailIdMap(objId, session);
						if (pubMappingDetailIdMap != null && pubMappingDetailIdMap.size() > 0) {
							deletePubMappingDetails(pubMappingDetailIdMap, session);
						}
					} catch (Exception ex) {
						logger.severe(ex);
					}
					try {
						// The id is written into the SQL text as a number.
						st = conn.prepareStatement("Delete from B_PUB_CONTEXT_MAPPING where PUB_CONTEXT_MAPPING_ID="+objId.longValue());
						st.execute();
						// Counts statements that executed, even if no row matched the id.
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
			try {
				// Flush failures are ignored here, as is a failure to get the connection in the
				// outer catch, which leaves the count at 0.
				session.flush();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return deletedCount;
	}

	/**
	 * For each map rep id, deletes its XML attributes with direct SQL and its link relations
	 * through the session, logging failures of either step, then deletes the rep through the
	 * session. The final flush pushes those deletes to the database; its failure is ignored.
	 */
	private static int deletePubContextMapReps(HashMap<Long, ?> pubContextMapRepIdMap, Session session) throws Exception {
		int deletedCount = 0;
		if (pubContextMapRepIdMap != null && pubContextMapRepIdMap.size() > 0) {
			Iterator<Long> iterator = pubContextMapRepIdMap.keySet().iterator();
			Long objId = null;
			HashMap<Long,Long> pubXmlAttrIdMap = null;
			HashMap<Long, String> PubCmRepLinkrelIdMap = null;
			BpubContextMapRep delObj = null;
			while (iterator.hasNext()) {
				objId = iterator.next();
				try {
					// Covers all attributes under the rep, with or without a link relation.
					pubXmlAttrIdMap = getPubXmlAttrIdMap(objId, session);
					if (pubXmlAttrIdMap != null && pubXmlAttrIdMap.size() > 0) {
						deletePubXmlAttrs(pubXmlAttrIdMap, session);
					}
				} catch (Exception ex) {
					logger.severe(ex);
				}
				try {
					// Uses the HashMap overload, so link relations are deleted through the session
					// with their short names set.
					PubCmRepLinkrelIdMap = getPubContextRepLinkrelIdMap(objId, session);
					if (PubCmRepLinkrelIdMap != null && PubCmRepLinkrelIdMap.size() > 0) {
						deletePubContextRepLinkrels(PubCmRepLinkrelIdMap, session);
					}
				} catch (Exception ex) {
					logger.severe(ex);
				}
				// A transient object with only the id is enough for session.delete.
				delObj = new BpubContextMapRep();
				delObj.setPubContextMapRepId(objId);
				try {
					session.delete(delObj);
					deletedCount++;
				} catch (Exception ex) {
					logger.severe(ex);
				}
			}
		}
		
		try {
			session.flush();
		} catch (Exception e) {
		}
		return deletedCount;
	}

	/**
	 * Deletes link relations through the session. The map values are the short names loaded by
	 * getPubContextRepLinkrelIdMap and are cast to String.
	 */
	private static int deletePubContextRepLinkrels(HashMap<Long, ?> repLinkIdMap, Session session) throws Exception {
		int deletedCount = 0;
		if (repLinkIdMap != null && repLinkIdMap.size() > 0) {
			Iterator<Long> iterator = repLinkIdMap.keySet().iterator();
			Long objId = null;
			BpubCmRepLinkrel delObj = null;
			while (iterator.hasNext()) {
				objId = iterator.next();
				delObj = new BpubCmRepLinkrel();
				delObj.setPubCmRepLinkrelId(objId);
				// The short name stored with the id is copied onto the transient object along with
				// its id.
				delObj.setShortName((String)repLinkIdMap.get(objId));
				try {
					session.delete(delObj);
					deletedCount++;
				} catch (Exception ex) {
					logger.severe(ex);
				}
			}
		}
		return deletedCount;
	}

	/**
	 * This overload deletes link relations by id with direct SQL on the session's connection,
	 * inside its transaction, instead of through the session.
	 */
	private static int deletePubContextRepLinkrels(Set<Long> repLinkIdSet, Session session) throws Exception {
		// Each id is deleted with its own statement; a failure on one id is logged and the loop
		// continues with the next.
		int deletedCount = 0;
		java.sql.PreparedStatement st = null;
		try {
			java.sql.Connection conn = DataAccessHelper.getHibernateSessionConnection(session);
			if (repLinkIdSet != null && repLinkIdSet.size() > 0) {
				Long objId = null;
				Iterator<Long> iterator = repLinkIdSet.iterator();
				while (iterator.hasNext()) {
					objId = iterator.next();
					try {
						st = conn.prepareStatement("Delete from B_PUB_CM_REP_LINKREL where PUB_CM_REP_LINKREL_id="+objId.longValue());
						st.execute();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
			// Flushing after the SQL deletes pushes any pending session work; failures are
			// ignored.
			try {
				session.flush();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return deletedCount;
	}

	/**
	 * Deletes XML attribute rows by id with direct SQL on the session's connection, inside the
	 * caller's transaction; a failed row is logged and skipped. Unlike the mapping and link
	 * relation SQL helpers, there is no flush.
	 */
	private static int deletePubXmlAttrs(HashMap<Long,Long> pubXmlAttrIdMap, Session session) throws Exception {
		int deletedCount = 0;
		java.sql.PreparedStatement st = null;
		try {
			java.sql.Connection conn = DataAccessHelper.getHibernateSessionConnection(session);
			if (pubXmlAttrIdMap != null && pubXmlAttrIdMap.size() > 0) {
				Iterator<Long> iterator = pubXmlAttrIdMap.keySet().iterator();
				Long objId = null;
				while (iterator.hasNext()) {
					objId = iterator.next();
					// The statement is prepared before the inner try, so a prepare failure ends
					// the loop and is absorbed by the outer catch, leaving later ids undeleted.
					st = conn.prepareStatement("Delete from B_PUB_XML_ATTR where PUB_XML_ATTR_ID="+objId.longValue());
					try {
						st.execute();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return deletedCount;
	}

	/**
	 * Same pattern as deletePubXmlAttrs for mapping detail rows; the map's values are ignored.
	 */
	private static int deletePubMappingDetails(HashMap<Long,?> pubMappingDetailIdMap, Session session) throws Exception {
		int deletedCount = 0;
		java.sql.PreparedStatement st = null;
		try {
			java.sql.Connection conn = DataAccessHelper.getHibernateSessionConnection(session);
			if (pubMappingDetailIdMap != null && pubMappingDetailIdMap.size() > 0) {
				Iterator<Long> iterator = pubMappingDetailIdMap.keySet().iterator();
				Long objId = null;
				while (iterator.hasNext()) {
					objId = iterator.next();
					// Prepared outside the inner try, so a prepare failure stops the remaining
					// deletes and the count so far is returned.
					st = conn.prepareStatement("Delete from B_PUB_MAPPING_DETAIL where PUB_MAPPING_DETAIL_ID="+objId.longValue());
					try {
						st.execute();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return deletedCount;
	}

	/**
	 * Returns the ids of all design elements of a style map as a map with each id as both key and
	 * value, so callers can remove ids as incoming objects claim them and treat the rest as
	 * deletions. Never null; empty when none are stored.
	 */
	private static HashMap<Long, Long> getDesignElementIdMap(Long styleMapId, Session session) throws Exception {		
		HashMap<Long, Long> designElementIdMap = new HashMap<Long, Long>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("designElementId");
		sqlBuf.append(" from ");
		sqlBuf.append("BdesignElement");
		sqlBuf.append(" as obj where obj.bstyleMap.styleMapId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		// The id is bound as a named parameter.
		query.setParameter("obj_id", styleMapId);
		List<Long> idList =  (List<Long>) query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			Iterator<Long> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				id = idIterator.next();
				designElementIdMap.put(id, id);
			}
		}
		return designElementIdMap;
	}

	/**
	 * Ids of the mapping details that reference one design element, in the same id-to-id shape,
	 * for deleting them before the element.
	 */
	private static HashMap<Long, Long> getPubMappingDetailIdMapByDesignElementId(Long designElementId, Session session) throws Exception {
		HashMap<Long, Long> pubMappingDetailIdMap = new HashMap<Long, Long>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("pubMappingDetailId");
		sqlBuf.append(" from ");
		sqlBuf.append("BpubMappingDetail");
		sqlBuf.append(" as obj where obj.bdesignElement.designElementId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", designElementId);
		List<Long> idList =  (List<Long>)  query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			Iterator<Long> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				id = idIterator.next();
				pubMappingDetailIdMap.put(id, id);
			}
		}
		return pubMappingDetailIdMap;
	}

	/**
	 * Ids of all map reps of a context, in the id-to-id shape used for reconciliation and
	 * deletion.
	 */
	private static HashMap<Long, Long> getPubContextMapRepIdMap(Long pubContextId, Session session) throws Exception {
		HashMap<Long, Long> pubContextMapRepIdMap = new HashMap<Long, Long>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("pubContextMapRepId");
		sqlBuf.append(" from ");
		sqlBuf.append("BpubContextMapRep");
		sqlBuf.append(" as obj where obj.bpubContext.pubContextId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextId);
		List<Long> idList =  (List<Long>)  query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			Iterator<Long> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				id = idIterator.next();
				pubContextMapRepIdMap.put(id, id);
			}
		}
		return pubContextMapRepIdMap;
	}

	/**
	 * Maps each link relation id under the rep to its short name; the two-column HQL select
	 * returns each row as an Object[] of id and name.
	 */
	private static HashMap<Long, String> getPubContextRepLinkrelIdMap(Long pubContextMapRepId, Session session) throws Exception {
		HashMap<Long, String> ContextRepLinkrelIdMap = new HashMap<Long, String>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("pubCmRepLinkrelId");
		sqlBuf.append(" ,obj.");
		sqlBuf.append("shortName");
		sqlBuf.append(" from ");
		sqlBuf.append("BpubCmRepLinkrel");
		sqlBuf.append(" as obj where obj.bpubContextMapRep.pubContextMapRepId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextMapRepId);
		List<?> idList =  query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			String shortName = null;
			Object[] row = null;
			Iterator<?> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				row = (Object[]) idIterator.next();
				id = (Long) row[0];
				shortName = (String) row[1];
				ContextRepLinkrelIdMap.put(id, shortName);
			}
		}
		return ContextRepLinkrelIdMap;
	}

    /**
     * Ids of all XML attributes under a map rep, with or without a link relation. The id is
     * selected twice so each row comes back as an Object[]; only the first column is read.
     */
    private static HashMap<Long, Long> getPubXmlAttrIdMap(Long pubContextMapRepId, Session session) throws Exception {

		HashMap<Long, Long> pubXmlAttrMap = new HashMap<Long, Long>();

		StringBuffer sqlBuf = new StringBuffer("");

		sqlBuf.append("select obj.").append("pubXmlAttrId").append(" , obj.")
				.append("pubXmlAttrId").append(" from ").append("BpubXmlAttr")
				.append(" as obj").append(" where obj.bpubContextMapRep.pubContextMapRepId = :obj_id");

		Query q = session.createQuery(sqlBuf.toString());
		q.setParameter("obj_id", pubContextMapRepId);

		List<Object[]> resultList = q.list();
		if (resultList != null && resultList.size() > 0) {
			Object[] row;
			for (Iterator<Object[]> pubContextMapRepIterator = resultList
					.iterator(); pubContextMapRepIterator.hasNext();) {
				row = pubContextMapRepIterator.next();
				Long pxaId = (Long) row[0];
				pubXmlAttrMap.put(pxaId, pxaId);
			}

			return pubXmlAttrMap;

		} else {
			return pubXmlAttrMap;
		}

	}

	/**
	 * 
	 * @param pubContextId
	 * @param session
	 * @return HashMap<Long, String> pubContextMappingIdMap
	 * @throws Exception
	 */
	private static HashMap<Long, String> getPubContextMappingIdMap(Long pubContextId, Session session) throws Exception {

		// Maps each mapping id of the context to a normalized node value, used to match incoming
		// mappings by node.
		HashMap<Long, String> pubContextMappingIdMap = new HashMap<Long, String>();

		StringBuffer sqlBuf = new StringBuffer(" select obj.")
				.append("pubContextMappingId")
				.append(",obj.codeSetNodeValue")
				.append(",obj.defaultRootInd")
				.append(" from ")
				.append("BpubContextMapping")
				.append(" as obj where obj.bpubContext.pubContextId = :obj_id ");

		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextId);
		
		List<?> curList = query.list();
		if (curList != null && curList.size() > 0) {
			Object[] objs = null;			
			for (Iterator<?> curIterator = curList.iterator(); curIterator.hasNext();) {
				objs = (Object[]) curIterator.next();
				Long id = (Long)objs[0];
				String codeSetNodeValue = (String)objs[1];
				Long defaultRootInd = (Long)objs[2];
				// A default root indicator of 1 wins over any stored value: {id 5, value "X",
				// indicator 1} maps to "root"; {id 6, null, null} maps to "".
				if (defaultRootInd != null && defaultRootInd == 1) {
			        codeSetNodeValue = "root";
				}
				if (codeSetNodeValue == null) {
			        codeSetNodeValue = "";
				}
				pubContextMappingIdMap.put(id,codeSetNodeValue);
			}

			return pubContextMappingIdMap;

		} else {
			return pubContextMappingIdMap;
		}
	}

	/**
	 * 
	 * @param styleMapId
	 * @param session
	 * @return HashMap<Long, Long> pubContextMappingIdMap
	 * @throws Exception
	 */
	private static HashMap<Long, Long> getPubContextMappingIdMapByStyelMapId(Long styleMapId, Session session) throws Exception {

		// Ids of every mapping, in any context, that uses the style map; forced style map deletes
		// remove them.
		HashMap<Long, Long> pubContextMappingIdMap = new HashMap<Long, Long>();

		StringBuffer sqlBuf = new StringBuffer(" select obj.")
				.append("pubContextMappingId")
				.append(" from ")
				.append("BpubContextMapping")
				.append(" as obj where obj.bstyleMap.styleMapId = :obj_id ");

		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", styleMapId);
		List<Long> idList = query.list();
		if (idList != null && idList.size() > 0) {
			for (Iterator<Long> idIterator = idList.iterator(); idIterator.hasNext();) {
				Long id = idIterator.next();
				pubContextMappingIdMap.put(id,id);
			}

			return pubContextMappingIdMap;

		} else {
			return pubContextMappingIdMap;
		}
	}

	/**
	 * 
	 * @param pubContextMappingId
	 * @param session
	 * @return HashMap<Long, Long> pubMappingDetailIdMap
	 * @throws Exception
	 */
	private static HashMap<Long, Long> getPubMappingDetailIdMap(Long pubContextMappingId, Session session) throws Exception {

		// Ids of the details of one mapping, in the id-to-id shape used for reconciliation and
		// deletion.
		HashMap<Long, Long> pubMappingDetailIdMap = new HashMap<Long, Long>();

		StringBuffer sqlBuf = new StringBuffer(" select obj.")
				.append("pubMappingDetailId")
				.append(" from ")
				.append("BpubMappingDetail")
				.append(" as obj where obj.bpubContextMapping.pubContextMappingId = :obj_id ");

		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextMappingId);
		List<Long> idList = query.list();
		if (idList != null && idList.size() > 0) {
			for (Iterator<Long> idIterator = idList.iterator(); idIterator.hasNext();) {
				Long id = idIterator.next();
				pubMappingDetailIdMap.put(id,id);
			}

			return pubMappingDetailIdMap;

		} else {
			return pubMappingDetailIdMap;
		}
	}

    /**
     * Fetches the list of BstyleMap objects.
     * Sorted by name.
     * 
     * @param bsession Bsession
     */
    public List<BstyleMap> getStyleMapList(boolean isLite, Bsession bsession) throws Exception {
        // All style maps, ordered by name.
        return getStyleMapList(null, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BstyleMap objects of the given group id
     * Sorted by name.
     * 
     * @param bsession Bsession
     * @param styleMapGroupId
     * @throws Exception
     */
    public List<BstyleMap> getStyleMapList(Long styleMapGroupId, boolean isLite, Bsession bsession) throws Exception {
        // Style maps of one group, ordered by name; a null group id means all maps.
        return getStyleMapList(styleMapGroupId, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BstyleMap objects.
     * 
     * @param bsession Bsession
     */
    public List<BstyleMap> getStyleMapList(Long styleMapGroupId, String sortBy, boolean isLite, Bsession bsession) throws Exception {
        // Loads style maps, optionally for one group, ordered by sortBy. In non-lite mode only the
        // first style map of the result gets its design elements attached; the others are returned
        // as the query produced them.
        List<BstyleMap> styleMapList = new ArrayList<BstyleMap>();
        CustomHibernateSession chSession = null;
        
        try {
            logger.info("Enter - ");
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = null;
            
            // The group filter follows the association path, so only maps whose group id matches
            // are returned.
            if (styleMapGroupId != null) {
                searchCriteria = new SearchCriteria("bstyleMapGroup.styleMapGroupId","=",styleMapGroupId);
                searchCriteriaList.add(searchCriteria);
            }

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            SortCriteria nameSortCriteria = new SortCriteria(sortBy);
            sortCriteriaList.add(nameSortCriteria);
            
            styleMapList = DataAccessHelper.executeQuery(bsession, session, new BstyleMap(), searchCriteriaList, sortCriteriaList);
            
            // do not fetch the linked data in lite mode
            if (!isLite && (styleMapList != null) && (styleMapList.size() > 0)) {
                BstyleMap styleMap = styleMapList.get(0);
                            
		        // Fetching DesignElements of the first stylemap
		        // the search criteria is the same will be used in the fetch call
		        searchCriteriaList = new ArrayList<SearchCriteria>();    
		        // Targets the first map of the result only.
		        searchCriteria = new SearchCriteria("bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
		        searchCriteriaList.add(searchCriteria);
		
		        sortCriteriaList = new ArrayList<SortCriteria>();
		
		        List<BdesignElement> designElementlList = DataAccessHelper.executeQuery(bsession, session, new BdesignElement(), searchCriteriaList, sortCriteriaList);
		
		        if (designElementlList.size() > 0) {
		            TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(new DesignElementDefaultComparator());
		            designElementSet.addAll(designElementlList);
		            styleMap.setBdesignElements(designElementSet);
		        }
		        else {
		            // An empty set marks a first map without elements, so its collection is never
		            // null.
		            styleMap.setBdesignElements(new HashSet());
		        }
            }
        }
        catch (Exception e) {
            logger.severe("EXCEPTION - : " + e.getMessage());
            logger.severe(e);
            
            // CatalogExceptions pass through; others are wrapped with an empty argument.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object[] vargs = {""};
                throw new CatalogException("pub.facade", "pub.facade.error.getStyleMapList", vargs, e, bsession);
            }
            
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e){
                logger.severe("EXCEPTION --- : " + e.getMessage());
                logger.severe(e);
            }
        }
        
        logger.info("Exit");
        return styleMapList;
    }

    /**
     * Fetches the list of BstyleMap objects by group type as specified The 'groupType' value is one of
     * which exists in StyleMapGroup record.
     * 
     * @param bsession Bsession
     * @param styleMapGroupType
     * @param isLite
     * @throws Exception
     */
    public List<BstyleMap> getStyleMapListByGroupType(Long styleMapGroupType, String sortBy, boolean isLite, Bsession bsession) throws Exception {
        // Same as getStyleMapList but filtered by the groupType of each map's group; a null type
        // means all maps.
        List<BstyleMap> styleMapList = new ArrayList<BstyleMap>();
        CustomHibernateSession chSession = null;
        
        logger.log(Level.FINE,"Enter");
        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = null;
            
            if (styleMapGroupType != null) {
                // The filter follows the association from style map to group type.
                searchCriteria = new SearchCriteria("bstyleMapGroup.groupType","=",styleMapGroupType);
                searchCriteriaList.add(searchCriteria);
            }

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            SortCriteria nameSortCriteria = new SortCriteria(sortBy);
            sortCriteriaList.add(nameSortCriteria);
            
            styleMapList = DataAccessHelper.executeQuery(bsession, session, new BstyleMap(), searchCriteriaList, sortCriteriaList);
            
            // do not fetch the linked data in lite mode
            if (!isLite && (styleMapList != null) && (styleMapList.size() > 0)) {
                BstyleMap styleMap = styleMapList.get(0);
                
                // Fetching DesignElements of the first stylemap
                // the search criteria is the same will be used in the fetch call
                searchCriteriaList = new ArrayList<SearchCriteria>();    
                searchCriteria = new SearchCriteria("bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
                searchCriteriaList.add(searchCriteria);
    
                sortCriteriaList = new ArrayList<SortCriteria>();
    
                List<BdesignElement> designElementlList = DataAccessHelper.executeQuery(bsession, session, new BdesignElement(), searchCriteriaList, sortCriteriaList);
    
                if (designElementlList.size() > 0) {
                    TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(new DesignElementDefaultComparator());
                    designElementSet.addAll(designElementlList);
                    styleMap.setBdesignElements(designElementSet);
                }
                else {
                    styleMap.setBdesignElements(new HashSet());
                }
            }
        }
        catch (Exception e) {
            logger.severe("EXCEPTION - : " + e.getMessage());
            logger.severe(e);
            
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object[] vargs = {""};
                throw new CatalogException("pub.facade", "pub.facade.error.getStyleMapList", vargs, e, bsession);
            }
            
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e){
                logger.severe("EXCEPTION --- : " + e.getMessage());
                logger.severe(e);
            }
        }
        
        logger.info("Exit");
        return styleMapList;                
    }

    /**
     * Get list of BpubContext that contains a BpubContextMapRep with this repository id
     */    
    public List<BpubContext> getPubContextListByRepositoryId(Long repoId, boolean isLite, Bsession bsession) throws Exception {

        // Loads every context through getPubContextList, in name order with map reps always loaded
        // and mappings too unless isLite, then keeps those with at least one map rep whose master
        // repository id equals repoId. Filtering happens in memory, so the work grows with the
        // total number of contexts. A null or non-positive id returns an empty list.
        ArrayList<BpubContext> pubContextListByRepo = new ArrayList<BpubContext>();
                
        if (repoId == null || repoId <= 0) {
            return pubContextListByRepo;
        }

        List<BpubContext> allPubContextList = getPubContextList(  null, "name", isLite, bsession);
        if (allPubContextList == null || allPubContextList.size() <= 0) {
            return pubContextListByRepo;
        }
        
        BpubContext pubContext = null;
        BpubContextMapRep pubContextMapRep = null;
        
        for (int i = 0; i < allPubContextList.size(); ++i) {
            pubContext = allPubContextList.get(i);
            // skip if no mapreps
            if (pubContext.getBpubContextMapReps() == null) {
                continue;
            }
            // search 1 exists
            Iterator<BpubContextMapRep> iterator = pubContext.getBpubContextMapReps().iterator();
            while ( iterator.hasNext() ) {
                pubContextMapRep = iterator.next();
                // Map reps without a repository, or whose repository has no id, are skipped.
                if (pubContextMapRep.getBmasterRepository() == null || 
                    pubContextMapRep.getBmasterRepository().getMasterRepositoryId() == null ) 
                    continue;
                if (pubContextMapRep.getBmasterRepository().getMasterRepositoryId().longValue() == repoId.longValue()) {
                    pubContextListByRepo.add( pubContext );
                    // Stops at the first matching rep, so each context is added once.
                    break;
                }
            }
        }
        return pubContextListByRepo;
    }

    /**
     * Set the LinkRelationshipId for pubContext's MapRep
     * 
     */    
    public void setLinkRelForPubContext(BpubContext pubContext,Long oldLinkRelId,Long newLinkRelId, Bsession bsession) throws Exception {

        // Replaces oldLinkRelId with newLinkRelId in this context's map reps and in the link
        // relations under its map rep, using plain JDBC on a CustomDbConnection outside any
        // Hibernate session, then commits.
        CustomDbConnection customConnection = null;
        Connection conn = null; 
        PreparedStatement st  = null;

        try {
            logger.info("Enter - ");
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            String sql;
            
            // Ids are written into the SQL with intValue(), so they must fit in an int. Null
            // arguments throw here, and that exception is logged and rethrown like any other.
            sql = "update B_PUB_CONTEXT_MAP_REP set LINK_RELATIONSHIP_ID = " + newLinkRelId.intValue(); 
            sql = sql + " where PUB_CONTEXT_ID = " + pubContext.getPubContextId().intValue() + " and ";
            sql = sql + " LINK_RELATIONSHIP_ID = " + oldLinkRelId.intValue();
            
            st = conn.prepareStatement(sql);
            st.execute();
            // The first statement is closed here because the variable is reused for the second
            // one.
            st.close();
            
            sql = "update B_PUB_CM_REP_LINKREL set LINK_RELATIONSHIP_ID = " + newLinkRelId.intValue();
            sql = sql + " where";
            // The scalar subquery must match at most one map rep for this pub context, or the
            // database rejects the update. That error is logged below and rethrown.
            sql = sql + " PUB_CONTEXT_MAP_REP_ID = (select pub_context_map_rep_id from b_pub_context_map_rep where ";
            sql = sql + " pub_context_id=" + pubContext.getPubContextId().intValue() + ") and ";
            sql = sql + " LINK_RELATIONSHIP_ID = " + oldLinkRelId.intValue();

            st = conn.prepareStatement(sql);
            st.execute();
            // The commit is reached only if both updates succeed. A failure in either one is
            // logged and rethrown to the caller.
            conn.commit();
        }
        catch(Exception e){
            logger.severe(e);
            throw e;
        }
        finally {
            try {
                if (st != null) {
                    st.close();
                }
            }
            catch(Exception e){}
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception e){}
        }
        logger.info("Exit");
    }

    /**
     * For a given link relationship id, get a list of pubContexts that are using it
     * 
     */    
    public List<BpubContext> getPubContextListByLinkRelationshipId(Long lrId, Bsession bsession) throws Exception {
    	// Delegates with isLite set to false.
    	boolean isLite = false;
    	return getPubContextListByLinkRelationshipId(lrId, bsession, isLite);
    }    

    /**
     * For a given link relationship id, get a list of pubContexts that are using it
     * 
     */    
    public List<BpubContext> getPubContextListByLinkRelationshipId(Long lrId, Bsession bsession, boolean isLite) throws Exception {

        // Finds context ids with a SQL join from contexts through map reps to link relations
        // carrying the relationship id, then loads those contexts with one HQL IN query. A context
        // matched through several link relations appears several times in the id list but once in
        // the IN result. A null or non-positive id returns an empty list.
        ArrayList<BpubContext> pubContextList = new ArrayList<BpubContext> ();
                
        if (lrId == null || lrId <= 0) {
            return pubContextList;
        }
        
        ResultSet rs = null;
        PreparedStatement st  = null;
        CustomDbConnection customConnection = null;
        Connection conn = null; 
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            
            String sql;
            sql = "select pc.pub_context_id, pc.name";
            sql = sql + " from B_PUB_CONTEXT pc, B_PUB_CONTEXT_MAP_REP pcmr, B_PUB_CM_REP_LINKREL pcrl where";
            sql = sql + " pc.PUB_CONTEXT_ID = pcmr.PUB_CONTEXT_ID and";
            sql = sql + " pcmr.PUB_CONTEXT_MAP_REP_ID = pcrl.PUB_CONTEXT_MAP_REP_ID and";
            // The relationship id is written into the SQL as a long value.
            sql = sql + " pcrl.LINK_RELATIONSHIP_ID = " + lrId.longValue();
            
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            ArrayList<Long> idList = new ArrayList<Long>();
            while (rs.next()) {
                // Ids are read as int and boxed into Long for the IN criterion.
                int id = rs.getInt(1);
                idList.add( new Long(id) );
            }
            
            // Only when at least one id was found is the HQL query run.
            if (idList.size() > 0) {
	            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
	            searchList = new ArrayList<SearchCriteria> ();
	            SearchCriteria searchCriteria = new SearchCriteria("pubContextId", " IN ", idList);
	            searchList.add(searchCriteria);
	            
	            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
	            sortList = new ArrayList<SortCriteria>();
	            List<BpubContext> pcList = DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchList, sortList);
	            if (pcList != null && pcList.size() > 0 ) {
	                pubContextList.addAll (pcList);
	            }
            }
            return pubContextList;
        }
        catch(Exception e){
            // Exceptions are rethrown unchanged, without logging or wrapping.
            throw e;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch(Exception e){}
            try {
                if (st != null) {
                    st.close();
                }
            }
            catch(Exception e){}
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception e){
                // A failure to close the JDBC connection is rethrown from finally; from there it
                // replaces the list being returned.
                throw e;
            }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e){}
        }
    }    

    /**
     * Return a list of BpubContext that contains this repository
     * 
     */    
    public List<BpubContext> getPubContextListByRepositoryName(String repoName, boolean isLite, Bsession bsession) throws Exception {
        
        // Like getPubContextListByRepositoryId, but keeps contexts with a map rep whose master
        // repository name equals repoName exactly. A null or empty name returns an empty list.
        ArrayList<BpubContext> pubContextListByRepo = new ArrayList<BpubContext>();
        
        if (repoName == null || repoName.equals("")) {
            return pubContextListByRepo;
        }
        
        List<BpubContext> allPubContextList = getPubContextList(null, "name", isLite, bsession);
        if (allPubContextList == null || allPubContextList.size() <= 0) {
            return pubContextListByRepo;
        }
        
        BpubContext pubContext = null;
        BpubContextMapRep pubContextMapRep = null;
        
        for (int i = 0; i < allPubContextList.size(); ++i) {
            pubContext = allPubContextList.get(i);
            // skip if no mapreps
            if (pubContext.getBpubContextMapReps() == null) {
                continue;
            }
            // search 1 exists
            Iterator<BpubContextMapRep> iterator = pubContext.getBpubContextMapReps().iterator();
            while (iterator.hasNext()) {
                pubContextMapRep = iterator.next();
                if (pubContextMapRep.getBmasterRepository() == null) 
                    continue;
                // A case-sensitive match on the repository name.
                if (pubContextMapRep.getBmasterRepository().getName().equals(repoName)) {
                    pubContextListByRepo.add( pubContext );
                    break;
                }
            }
        }
        
        return pubContextListByRepo;
    }

    /**
     * Fetches the list of BpubContext objects.
     * Sorted by name.
     * @param bsession Bsession
     * @throws Exception
     */
    public List<BpubContext> getPubContextList( boolean isLite, Bsession bsession) throws Exception {
        // All contexts ordered by name.
        return getPubContextList(null, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BpubContext objects of the given group id
     * Sorted by name.
     * @param bsession Bsession
     * @param pubContextGroupId
     * @throws Exception
     */
    public List<BpubContext> getPubContextList(Long pubContextGroupId, boolean isLite, Bsession bsession) throws Exception {
        // Contexts of one group ordered by name; null means all groups.
        return getPubContextList(pubContextGroupId, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BpubContext objects.
     * 
     * @param bsession Bsession
     * @throws Exception
     */
    public List<BpubContext> getPubContextList(Long pubContextGroupId, String sortBy, boolean isLite, Bsession bsession) throws Exception {
        // No type code filter.
        return getPubContextList( pubContextGroupId, null, sortBy, isLite,bsession);
    }

	/**
	 * This method is used to get the list of PubContext for this search criteria.
	 */
	public List<BpubContext> getPubContextList(Long pubContextGroupId, Long typeCode, String sortBy, boolean isLite, Bsession bsession) throws Exception {

		// Each context in the result gets its map reps, with link relations and XML attributes,
		// loaded in this session, and its mappings with details unless isLite. Loading runs per
		// context, so several queries are issued for each one.
		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = null;
			// Group and type filters are each added only when given, so both null lists every
			// context.
			if (pubContextGroupId != null) {
				searchCriteria = new SearchCriteria("bpubContextGroup.pubContextGroupId", "=", pubContextGroupId);
				searchCriteriaList.add(searchCriteria);
			}
			if (typeCode != null) {
				searchCriteria = new SearchCriteria("typeCode", "=", typeCode);
				searchCriteriaList.add(searchCriteria);
			}
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();			
			SortCriteria nameSortCriteria = new SortCriteria(sortBy);			
			sortCriteriaList.add(nameSortCriteria);
			
			// query Database and get the list of all pubContexts for this search criteria.
			pubContextList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);
			
			if (pubContextList != null && pubContextList.size() > 0) {
				for (int i=0; i<pubContextList.size(); i++) {
					BpubContext pubContext = pubContextList.get(i);

					// load the context map reps, linkrels and xml attributes for this context.
					loadPubContextRepoInfo(pubContext, bsession, session);

					// Unless isLite is set, also load the mapping grid info.
					if (!isLite) {
						// Mapping details make up most of the data for a full context; isLite
						// skips them.
						loadPubContextMappingInfo(pubContext, bsession, session);
					}
				}
			}// pubContextList != null
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {""};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * This method is used to get the list of PubContext for this search criteria.
	 */
	public List<BpubContext> getPubContextList(Long codeSetId, Long repoId, Bsession bsession) throws Exception {

		// Finds map reps on the repository, and for contexts whose taxonomy code set matches when
		// codeSetId is given, and returns each rep's context, one entry per rep, so a context with
		// two reps on the repository appears twice. Children are not loaded. Returns null if the
		// query helper returns null.
		List<BpubContext> pubContextList = null;
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			// The code set criterion is built always but added only for a non-null codeSetId; the
			// repository criterion is added even when repoId is null.
			SearchCriteria searchCriteria = new SearchCriteria("bpubContext.bcodeSetByTaxonomyCodeSetId.codeSetId", "=", codeSetId);
			if (codeSetId != null) searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchCriteriaList.add(searchCriteria);

			// query Database and get the list of BpubContextMapRep for repoId
			List<BpubContextMapRep> pubContextMapRepList = (List<BpubContextMapRep>) DataAccessHelper.executeQuery(bsession, session, new BpubContextMapRep(), searchCriteriaList, null);

			if (pubContextMapRepList != null) {
				pubContextList = new ArrayList<BpubContext>();
				Iterator<BpubContextMapRep> iter = pubContextMapRepList.iterator();
				while(iter.hasNext()) {
					BpubContextMapRep mapRep = iter.next();
					pubContextList.add(mapRep.getBpubContext());					
				}
			}
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * This method is used to get the list of PubContext for this group type search criteria.
	 * */
	public List<BpubContext> getPubContextListByGroupType(Long pubContextGroupType, String sortBy, boolean isLite, Bsession bsession) throws Exception {
		// Loads contexts whose group has the given type, with map reps always loaded and mappings
		// unless isLite. A null type means all groups; a null sortBy defaults to name.
		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = null;
			if (pubContextGroupType != null) {
				searchCriteria = new SearchCriteria("bpubContextGroup.groupType", "=", pubContextGroupType);
				searchCriteriaList.add(searchCriteria);
			}
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			if (sortBy == null) {
				sortBy = "name";
			}
			SortCriteria nameSortCriteria = new SortCriteria(sortBy);
			sortCriteriaList.add(nameSortCriteria);
			
			// query Database and retrieve the list of all publication context for the above search criteria.
			pubContextList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);
			if (pubContextList != null && pubContextList.size() > 0) {
				for (int i=0; i<pubContextList.size(); i++) {
					BpubContext pubContext = pubContextList.get(i);

					// load the context map reps, linkrels and xml attributes for this context.
					loadPubContextRepoInfo(pubContext, bsession, session);

					// Unless isLite is set, also load the mapping grid info.
					if (!isLite) {
						loadPubContextMappingInfo(pubContext, bsession, session);
					}
				}
			}
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {""};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * getPubContextListForRepoExport: This method is used to get the list of PubContext for this repoId. The logic is as follows:
	 * 1. Create a list to hold publication context ids for the HQL query
	 * 2. Run a query using DB query to get the publication contexts directly associated with this repoId
	 * 3. Run a query using DB query to get the publication contexts associated to this repoId through linkrel parent repoId
	 * 4. If there are publication contexts for above 2 queries, run HQL query to get the actual publication context hibernate object.
	 * 5. For each of the publication context object, load their corresponding publicationcontextmaprep, linkrel and xml attribute info. 
	 */
	public ArrayList<BpubContext> getPubContextListForRepoExport(Long repoId, String sortBy, boolean isLite, Bsession bsession) throws Exception {
		ArrayList<BpubContext> pubContextList = new ArrayList<BpubContext>(); // a valid empty list if no publication context associated to this repo.
		CustomHibernateSession chSession = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			logger.info("Enter - ");
			ArrayList<Long> pcIdList = new ArrayList<Long>();

			// run the direct and indirect query to get publicationcontext ids and store them in a list for future use				 
			String sql = new StringBuilder("select pcid from ")
	         .append("(select pc.pub_context_id as pcid from b_pub_context pc,b_pub_context_map_rep pcmr ")
	         .append("where pc.pub_context_id=pcmr.pub_context_id and pcmr.master_repository_id = ").append(repoId.intValue()).append(") a ")
	         .append("union ")
	         .append("select pcid from ")
	         .append("(select pc.pub_context_id as pcid from b_pub_context pc,b_pub_context_map_rep pcmr, b_pub_cm_rep_linkrel pcrl, b_link_relationship lr where ")
	         .append("pc.pub_context_id=pcmr.pub_context_id and pcmr.pub_context_map_rep_id=pcrl.pub_context_map_rep_id and ")
	         .append("pcrl.link_relationship_id = lr.link_relationship_id and lr.parent_repository_id=").append(repoId.intValue()).append(" and pcrl.PREV_UUID=pcmr.uuid) b").toString();
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			int cnt = 0;
			
			while(rs.next()) {
				// Ids are read as int and boxed into Long for the IN criterion.
				int pcid = rs.getInt(1);
				cnt++;
				pcIdList.add(new Long(pcid));	
			}
			// No ids means no HQL query; the empty list created above is returned.
			if (cnt > 0) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				SearchCriteria searchCriteria = null;
				searchCriteria = new SearchCriteria("pubContextId", " IN ", pcIdList);
				searchCriteriaList.add(searchCriteria);
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
				// Sorting is optional here; a null or empty sortBy leaves the query unordered.
				if (sortBy != null && sortBy.length() != 0) {
					SortCriteria nameSortCriteria = new SortCriteria(sortBy);				  		
					sortCriteriaList.add(nameSortCriteria);
				}
				List<BpubContext> pcList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);
				
				if (pcList != null && pcList.size() > 0) {
					pubContextList.addAll(pcList);
					// Iterate through the list of publication context and for each publication context load their corresponding publicationcontextmaprep, linkrel and xml attribute info.
					for (int i=0; i<pubContextList.size(); i++) {
						BpubContext pubContext = pubContextList.get(i);

						// load publication contextmaprep, linkrel and xml attribute info for this pubContext
						loadPubContextRepoInfo(pubContext, bsession, session);

						// Unless isLite is set, also load the mapping grid info.
						if (!isLite) {
							loadPubContextMappingInfo(pubContext, bsession, session);
						}
					}
				}// pcList != null && pcList.size() > 0
			} // cnt > 0
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {""};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {if(rs != null) rs.close();} catch (Exception e) {}
			try {if(st != null) st.close();} catch (Exception e) {}
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
			// The JDBC connection is closed last, after the statement, result set and Hibernate
			// session.
			try {if(customConnection != null) customConnection.closeIfLocal();} catch (Exception e) {}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * This method is used to get the PubContext object for this search criteria.
	 */
	public BpubContext getPubContext(String pubContextName, boolean isLite, Bsession bsession) throws Exception {
		// Loads one context by exact name with its children; zero or several matches return null
		// rather than throwing.
		BpubContext pubContext = null;
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("name", "=", pubContextName);				
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// query DB for publication context for the above search criteria
			List<BpubContext> pubContextList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);			

			// retrieve the actual publication context from the list.
			if (pubContextList != null && pubContextList.size() == 1) {
				pubContext = pubContextList.get(0);

				// load the context map reps, linkrels and xml attributes for this context.
				loadPubContextRepoInfo(pubContext, bsession, session);

				// Unless isLite is set, also load the mapping grid info.
				if (!isLite) {
					loadPubContextMappingInfo(pubContext, bsession, session);
				}
			}
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {pubContextName,e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContext;
	}

   /** This method locates the publication context by its name and the given uuid. */
	public BpubContext getPubContext(String name, String uuid, Bsession bsession) throws Exception {
		// Finds a context by name and uuid through DataAccessHelper.locateObject, which receives
		// the name as a search value and the uuid separately. Every failure is wrapped in the
		// getPubContext error.
		BpubContext returnObj = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			logger.info(new StringBuilder("Enter - ").append(name).toString());
			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(name));
			returnObj = (BpubContext) DataAccessHelper.locateObject(new BpubContext(), searchMap, uuid, bsession, session);
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[] { name };
			throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[] { name };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
			}
		}
		logger.info("Exit");
		return returnObj;
	}

	/**
	 * This method is used to load repository, linkrel and xml info for this pubcontext.
	 */
	private static void loadPubContextRepoInfo(BpubContext pubContext, Bsession bsession, org.hibernate.Session session) throws Exception {		
		// Replaces the context's map rep set with HashSets built from fresh queries: for each map
		// rep, its XML attributes and its link relations, and for each link relation, its own XML
		// attributes. Where nothing is found an empty HashSet is set, never null. Must run while
		// the session is open.
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
		SearchCriteria searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext.getPubContextId());				
		searchCriteriaList.add(searchCriteria);
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
		// Run query and store the list of BpubContextMapRep into object list variable
		List<BpubContextMapRep> pubContextMapRepList = (List<BpubContextMapRep>) DataAccessHelper.executeQuery(bsession, session, new BpubContextMapRep(), searchCriteriaList, sortCriteriaList);
		if (pubContextMapRepList.size() > 0) {
			// Create search criteria by context map rep id, used for the linkrel query
			searchCriteriaList = new ArrayList<SearchCriteria>();
			// One criterion object is reused for every rep, its value changed with setValue, which
			// the link relation query below reads.
			searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", null);				
			searchCriteriaList.add(searchCriteria);
			sortCriteriaList = new ArrayList<SortCriteria>();

			// run query for all the pubcontextcontextmaprep, and linkrel list and xml attributes for this contextmaprep.
			BpubContextMapRep pubContextMapRep = null;
			for (int i=0; i<pubContextMapRepList.size(); i++) {
				pubContextMapRep = pubContextMapRepList.get(i);
				searchCriteria.setValue(pubContextMapRep.getPubContextMapRepId());
				// run query for the set of xml attributes for this pubcontextcontextmaprep
				
				ArrayList<SearchCriteria> scrXmlList = new ArrayList<SearchCriteria>();
				// Attributes are matched by rep id only, so this set includes attributes that also
				// belong to a link relation.
				SearchCriteria scrXml = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", null);
				scrXmlList.add(scrXml);
				sortCriteriaList = new ArrayList<SortCriteria>();
				scrXml.setValue(pubContextMapRep.getPubContextMapRepId());
				List<BpubXmlAttr> xmlAttrList = (List<BpubXmlAttr>) DataAccessHelper.executeQuery(bsession, session, new BpubXmlAttr(), scrXmlList, sortCriteriaList);
				if (xmlAttrList != null && xmlAttrList.size() > 0) {
					Set<BpubXmlAttr> pxaSet = new HashSet<BpubXmlAttr>();
					pxaSet.addAll(xmlAttrList);
					pubContextMapRep.setBpubXmlAttrs(pxaSet);
				} else {
					pubContextMapRep.setBpubXmlAttrs(new HashSet<BpubXmlAttr>());
				}
				
				// Run query for all links for this pubcontextcontextmaprep.
				List<BpubCmRepLinkrel> pubContextRepLinkrelList = (List<BpubCmRepLinkrel>) DataAccessHelper.executeQuery(bsession, session, new BpubCmRepLinkrel(), searchCriteriaList, sortCriteriaList);

				if (pubContextRepLinkrelList != null && pubContextRepLinkrelList.size() > 0) {
					// run query for the set of xml attributes for this linkrel of this pubcontextcontextmaprep
					ArrayList<SearchCriteria> scXmlList = new ArrayList<SearchCriteria>();
					// A single criterion reused for each link relation by changing its value.
					SearchCriteria scXml = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", "=", null);
					scXmlList.add(scXml);
					sortCriteriaList = new ArrayList<SortCriteria>();
					Iterator<BpubCmRepLinkrel> pcrlIterator = pubContextRepLinkrelList.iterator();
					BpubCmRepLinkrel pcmlr = null;
					while (pcrlIterator.hasNext()) {
						pcmlr = pcrlIterator.next();
						scXml.setValue(pcmlr.getPubCmRepLinkrelId());
						List<BpubXmlAttr> pubXmlAttrList = (List<BpubXmlAttr>) DataAccessHelper.executeQuery(bsession, session, new BpubXmlAttr(), scXmlList, sortCriteriaList);
						if (pubXmlAttrList != null && pubXmlAttrList.size() > 0) {
							Set<BpubXmlAttr> pxaSet = new HashSet<BpubXmlAttr>();
							pxaSet.addAll(pubXmlAttrList);
							pcmlr.setBpubXmlAttrs(pxaSet);
						} else {
							pcmlr.setBpubXmlAttrs(new HashSet<BpubXmlAttr>());
						}
					}
					// store all the linkrel in the pubcontextcontextmaprep
					HashSet<BpubCmRepLinkrel> pubContextRepLinkrelSet = new HashSet<BpubCmRepLinkrel>();
					// The link relations go into a new HashSet, replacing whatever collection the
					// rep had.
					pubContextRepLinkrelSet.addAll(pubContextRepLinkrelList);
					pubContextMapRep.setBpubCmRepLinkrels(pubContextRepLinkrelSet);
				} else {
					pubContextMapRep.setBpubCmRepLinkrels(new HashSet<BpubCmRepLinkrel>());
				}
			}

			// Store all the pubcontextcontextmaprep
			HashSet<BpubContextMapRep> pubContextMapRepSet = new HashSet<BpubContextMapRep>();
			// The context's map reps are replaced with a new HashSet of the queried reps.
			pubContextMapRepSet.addAll(pubContextMapRepList);
			pubContext.setBpubContextMapReps(pubContextMapRepSet);
		} else {
			pubContext.setBpubContextMapReps(new HashSet<BpubContextMapRep>());
		}
	}

	/**
	 * This method is used to load mapping grid info for this publication context.
	 */
	private static void loadPubContextMappingInfo(BpubContext pubContext, Bsession bsession, org.hibernate.Session session) throws Exception {
		// Loads all mappings of the context, then all their details with a single query by context
		// id, groups the details by mapping id and gives each mapping a HashSet, empty when it has
		// none. The context's mapping set is replaced; an empty HashSet when there are no
		// mappings.
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

		// query DB to get all publication context mappings defined for this publication context.
		SearchCriteria searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext.getPubContextId());
		searchCriteriaList.add(searchCriteria);
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
		List<BpubContextMapping> pubContextMappingList = (List<BpubContextMapping>) DataAccessHelper.executeQuery(bsession, session, new BpubContextMapping(), searchCriteriaList, sortCriteriaList);
		if (pubContextMappingList.size() > 0) {
			// get all the mapping details for this publication context
			String searchCriteriaString = new StringBuilder("BpubMappingDetail.bpubContextMapping.bpubContext.pubContextId = ").append(pubContext.getPubContextId()).toString();
			List<BpubMappingDetail> mappingDetailList = (List<BpubMappingDetail>) DataAccessHelper.executeQuery(bsession, session, new BpubMappingDetail(), searchCriteriaString, null);

			// Now take each of the mapping detail which are specific to publication context mappings and store them in a temp map with pubcontextmapping id as key and list of details as value. 
			HashMap<Long, ArrayList<BpubMappingDetail>> pubContextMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();
			if (mappingDetailList != null) {
				BpubMappingDetail pubMappingDetail = null;
				ArrayList<BpubMappingDetail> pubMappingDetailList = null;
				Iterator<BpubMappingDetail> pcMappingDetailIterator = mappingDetailList.iterator();

				while (pcMappingDetailIterator.hasNext()) {
					pubMappingDetail = pcMappingDetailIterator.next();

					// Groups by mapping id: details d1 and d2 of mapping 4 and d3 of mapping 9
					// give {4: [d1, d2], 9: [d3]}.
					pubMappingDetailList = pubContextMappingIdToDetailListMap.get(pubMappingDetail.getBpubContextMapping().getPubContextMappingId());
					if (pubMappingDetailList == null) {
						pubMappingDetailList = new ArrayList<BpubMappingDetail>();
						pubContextMappingIdToDetailListMap.put(pubMappingDetail.getBpubContextMapping().getPubContextMappingId(), pubMappingDetailList);
					}
					pubMappingDetailList.add(pubMappingDetail);
				}
			}

			// now loop through each of the pub context mappings and store the details list from the map to the corresponding pub context mapping.
			Iterator<BpubContextMapping> iterator = pubContextMappingList.iterator();
			BpubContextMapping mapping = null;
			ArrayList<BpubMappingDetail> pubMappingDetailList = null;
			while (iterator.hasNext()) {
				mapping = iterator.next();

				// A mapping with no details gets an empty set, so its collection is never null.
				pubMappingDetailList = pubContextMappingIdToDetailListMap.get(mapping.getPubContextMappingId());
				HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
				if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
					pubMappingDetailSet.addAll(pubMappingDetailList);
				}
				mapping.setBpubMappingDetails(pubMappingDetailSet);
			}
			HashSet<BpubContextMapping> pubContextMappingSet = new HashSet<BpubContextMapping>();
			pubContextMappingSet.addAll(pubContextMappingList);
			pubContext.setBpubContextMappings(pubContextMappingSet);
		} else {
			pubContext.setBpubContextMappings(new HashSet<BpubContextMapping>());
		}
	}

	/**
	 * Get Mapping for given NodeValue
	 * 
	 * @param pubContext
	 * @param codeSetNodeValue
	 *            node value, or "root" for the default root mapping
	 * @param getMappingDetails
	 * @param getDesignElementList
	 * @param bsession
	 * @return the mapping, or null if none matches
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public BpubContextMapping getPubContextMapping(BpubContext pubContext, String codeSetNodeValue,
			boolean getMappingDetails, boolean getDesignElementList, Bsession bsession)
	throws Exception {

		// Finds one mapping of a context by node value. The value "root" searches by
		// defaultRootInd 1 instead and sets the returned mapping's value to "root". More than one
		// match throws; none returns null. A null context, a null context id, or a null or empty
		// value also returns null.
		BpubContextMapping pcm = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pubContext != null && pubContext.getPubContextId() != null && codeSetNodeValue != null
					&& !"".equals(codeSetNodeValue)) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

				SearchCriteria searchCriteria;

				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext
						.getPubContextId());
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				// "root" is a reserved value that selects the default root mapping rather than a
				// mapping whose stored value is "root".
				if ("root".equals(codeSetNodeValue)) {
					searchCriteria = new SearchCriteria("defaultRootInd", "=", new Long(1L));
					searchCriteria.setGroupSameKeys(true);
					searchCriteriaList.add(searchCriteria);
				} else {
					searchCriteria = new SearchCriteria("codeSetNodeValue", "=", codeSetNodeValue);
					searchCriteria.setGroupSameKeys(true);
					searchCriteriaList.add(searchCriteria);
				}

				List<BpubContextMapping> pubContextMappingList = DataAccessHelper.executeQuery(bsession, session,
						new BpubContextMapping(), searchCriteriaList, sortCriteriaList);

				// Several mappings sharing the node value make the lookup ambiguous, so an error
				// is raised instead of picking one.
				if (pubContextMappingList.size() > 1) {
					Object[] vargs = { codeSetNodeValue, "More than one mapping has the same Node Value" };
					throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs,
							bsession);
				}
				if (pubContextMappingList.size() == 1) {
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpubContextMapping.pubContextMappingId", "=", null);
					searchCriteriaList.add(searchCriteria);
					sortCriteriaList = new ArrayList<SortCriteria>();

					pcm = pubContextMappingList.get(0);
					if ("root".equals(codeSetNodeValue)) {
						// The value is set on the loaded object to report "root" to the caller; no
						// transaction is committed in this method.
						pcm.setCodeSetNodeValue("root");
					}
					// The criterion is built with a null value and filled once the mapping id is
					// known.
					searchCriteria.setValue(pcm.getPubContextMappingId());
					if (getMappingDetails) {
						List<BpubMappingDetail> pubMappingDetailList = DataAccessHelper.executeQuery(bsession,
								session, new BpubMappingDetail(), searchCriteriaList, sortCriteriaList);
						if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
							HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
							pubMappingDetailSet.addAll(pubMappingDetailList);
							pcm.setBpubMappingDetails(pubMappingDetailSet);
						} else {
							pcm.setBpubMappingDetails(new HashSet<BpubMappingDetail>());
						}
					}
					// Walk the design elements so they are loaded while the session is open
					if (getDesignElementList && (pcm != null)) {
						BstyleMap styleMap;
						Iterator<BdesignElement> iter;
						styleMap = pcm.getBstyleMap();
						iter = styleMap.getBdesignElements().iterator();
						while (iter.hasNext()) {
							iter.next();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { codeSetNodeValue, e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pcm;
	}

	/**
	 * Get Mapping for given mapping id within a publication context
	 * 
	 * @param pubContextId
	 * @param mappingId
	 * @param getMappingDetails
	 * @param bsession
	 * @return the mapping, or null if none matches
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public BpubContextMapping getPubContextMappingById(Long pubContextId, Long mappingId,
			boolean getMappingDetails, Bsession bsession) throws Exception {

		// Loads a mapping by id, but only if it belongs to the given context; otherwise null. Null
		// ids also return null. Details are loaded when getMappingDetails is set.
		BpubContextMapping pcm = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pubContextId != null && mappingId != null) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

				SearchCriteria searchCriteria;

				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContextId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				searchCriteria = new SearchCriteria("pubContextMappingId", "=", mappingId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				List<BpubContextMapping> pubContextMappingList = DataAccessHelper.executeQuery(bsession, session,
						new BpubContextMapping(), searchCriteriaList, sortCriteriaList);

				// Zero matches, including a mapping of another context, return null.
				if (pubContextMappingList.size() == 1) {
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpubContextMapping.pubContextMappingId", "=", null);
					searchCriteriaList.add(searchCriteria);
					sortCriteriaList = new ArrayList<SortCriteria>();

					pcm = pubContextMappingList.get(0);
					searchCriteria.setValue(pcm.getPubContextMappingId());
					if (getMappingDetails) {
						List<BpubMappingDetail> pubMappingDetailList = DataAccessHelper.executeQuery(bsession,
								session, new BpubMappingDetail(), searchCriteriaList, sortCriteriaList);
						if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
							HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
							pubMappingDetailSet.addAll(pubMappingDetailList);
							pcm.setBpubMappingDetails(pubMappingDetailSet);
						} else {
							pcm.setBpubMappingDetails(new HashSet<BpubMappingDetail>());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { mappingId, e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pcm;
	}

	/**
	 * Get the Publication Context using the Repository and the Context Type
	 * 
	 * @param contextType
	 * @param repoId
	 * @param bsession
	 * @param otherSession
	 * @return
	 * @throws Exception
	 */
	public BpubContext getPubContextByGroupTypeAndRepoId(Long contextType, Long repoId, Bsession bsession,
			Session otherSession) throws Exception {
		// Delegates to getPubContextByTypeCodeAndRepoId; the match is on the context's type code.
		return getPubContextByTypeCodeAndRepoId(contextType, repoId, bsession, otherSession);
	}

	/**
	 * Get the Publication Context using the Repository and the Context Type
	 * 
	 * @param contextType
	 * @param repoId
	 * @param bsession
	 * @param otherSession
	 * @return the publication context, or null if none matches
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public BpubContext getPubContextByTypeCodeAndRepoId(Long contextType, Long repoId, Bsession bsession,
			Session otherSession) throws Exception {

		// Finds the single map rep whose context has the given type code and whose master
		// repository is repoId, and returns that context after detaching it and related objects
		// from the session. More than one match throws; none returns null. A null type or a repoId
		// of 0 returns null before any session opens.
		BpubContext pubContext = null;
		if (contextType == null || repoId == 0L) {
			return null;
		}

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SearchCriteria searchCriteria;

			searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("bpubContext.typeCode", "=", contextType);
			searchCriteriaList.add(searchCriteria);

			searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchCriteriaList.add(searchCriteria);

			List<BpubContextMapRep> pubContextMapRepList = DataAccessHelper.executeQuery(bsession, session,
					new BpubContextMapRep(), searchCriteriaList, sortCriteriaList);

			// Several reps mean several contexts of that type on the repository, so the lookup is
			// ambiguous and raises an error.
			if (pubContextMapRepList.size() > 1) {
				Object[] vargs = { repoId, contextType, "More than one mapping has the same Context Type" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext.notFound.Type", vargs,
						bsession);
			} else if (pubContextMapRepList.size() == 1) {
				BpubContextMapRep pubContextMapRep = pubContextMapRepList.get(0);
				pubContext = pubContextMapRep.getBpubContext();
				// Detach the context and its related objects from the session
				BpubCmRepLinkrel pcRepLinkrel = null;
				// Iterating the rep's link relations loads them before each is evicted.
				Iterator<BpubCmRepLinkrel> linkrelIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
				while (linkrelIter.hasNext()) {
					pcRepLinkrel = linkrelIter.next();
					if (pcRepLinkrel != null) {
						session.evict(pcRepLinkrel);
					}
				}
				// The context's map reps are iterated, which loads them, and each is evicted from
				// the session.
				Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
				BpubContextMapRep pcMapRep = null;
				while (iter.hasNext()) {
					pcMapRep = iter.next();
					if (pcMapRep != null) {
						session.evict(pcMapRep);
					}
				}
				// The context is evicted last, after its related objects, so later changes to it
				// are not written back by this session.
				session.evict(pubContext);
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				// Any other failure is reported with the same ambiguity message and key, without
				// the original exception.
				Object[] vargs = { repoId, contextType, "More than one mapping has the same Context Type" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext.notFound.Type", vargs,
						bsession);
			}
		} finally {
			// No catch around this close, so a close failure propagates to the caller.
			if (chSession != null) {
				chSession.closeIfLocal();
			}
		}
		logger.info("Exit");
		return pubContext;
	}

	/**
	 * Loads a list of publication contexts using repoId and context type code
	 * 
	 * @param repoId
	 *            Repository Id, or null for all repositories
	 * @param contextType
	 *            Type Code of the publication context
	 * @param sortBy
	 *            Name of the field to sort on
	 * @param isLite
	 *            when true, the mapping info is not loaded
	 * @param bsession
	 * @return Returns List<BpubContext>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<BpubContext> getPubContextListByRepoId(Long repoId, Long contextType, String sortBy,
			boolean isLite, Bsession bsession) throws Exception {

		// Loads contexts of the type code and keeps those whose first map rep, in the set's
		// iteration order, has a master repository whose getRepositoryId matches repoId by
		// intValue; with a null repoId, keeps every context that has at least one map rep.
		// Children are then loaded for the kept contexts.
		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter with TypeCode - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SearchCriteria searchCriteria;

			searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("typeCode", "=", contextType);
			searchCriteriaList.add(searchCriteria);

			if (sortBy != null && sortBy.length() != 0) {
				SortCriteria nameSortCriteria = new SortCriteria(sortBy);
				sortCriteriaList.add(nameSortCriteria);
			}

			List<BpubContext> tempList = DataAccessHelper.executeQuery(bsession, session, new BpubContext(),
					searchCriteriaList, sortCriteriaList);

			if (tempList != null && tempList.size() > 0) {
				for (BpubContext pubContext : tempList) {
					// Only the first map rep of each context is checked against the repository
					Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
					// Contexts without any map rep are never kept, even when repoId is null.
					if (iter.hasNext()) {
						BpubContextMapRep pubContextMapRep = iter.next();

						if (repoId != null) {
							if (pubContextMapRep != null
									&& pubContextMapRep.getBmasterRepository().getRepositoryId().intValue() == repoId
											.intValue()) {
								pubContextList.add(pubContext);
							}
						} else {
							pubContextList.add(pubContext);
						}
					}
				}
				// Children are loaded only for the kept contexts, so discarded ones cost one query
				// each fewer.
				for (BpubContext pubContext : pubContextList) {
					loadPubContextRepoInfo(pubContext, bsession, session);
					if (!isLite)
						loadPubContextMappingInfo(pubContext, bsession, session);
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * Get the Map of Mapping ID To corresponding List of Mapping Detail for a given List of Mapping
	 * 
	 * @param pubContextMappingList
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Long, ArrayList<BpubMappingDetail>> getPubContextMappingIdToDetailListMap(
			ArrayList<BpubContextMapping> pubContextMappingList, Bsession bsession) throws Exception {

		// Groups the details of the given mappings by mapping id with one query whose IN list is
		// built from their ids. Mappings without details get no key. A null or empty list returns
		// an empty map without opening a session.
		HashMap<Long, ArrayList<BpubMappingDetail>> pubContextMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();

		if (pubContextMappingList == null || pubContextMappingList.size() <= 0) {
			return pubContextMappingIdToDetailListMap;
		}

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// Build the " (id1,id2,...) " list for the IN clause
			StringBuffer pcMappingIdStrBuf = null;
			BpubContextMapping pcMapping = null;
			Iterator<BpubContextMapping> iterator = pubContextMappingList.iterator();
			while (iterator.hasNext()) {
				pcMapping = iterator.next();
				// Builds the IN list text: mappings with ids 3 and 8 give " (3,8) ".
				if (pcMappingIdStrBuf == null) {
					pcMappingIdStrBuf = new StringBuffer(" (");
				} else {
					pcMappingIdStrBuf.append(",");
				}
				pcMappingIdStrBuf.append(pcMapping.getPubContextMappingId().toString());
			}
			pcMappingIdStrBuf.append(") ");

			String orderStr = "";
			String searchCriteriaString = "BpubMappingDetail.bpubContextMapping.pubContextMappingId  IN  "
					+ pcMappingIdStrBuf.toString();

			List<BpubMappingDetail> pcMappingDetailList = DataAccessHelper.executeQuery(bsession, session,
					new BpubMappingDetail(), searchCriteriaString, orderStr);
			// Same grouping as in loadPubContextMappingInfo: each detail is appended to the list
			// of its own mapping.
			if (pcMappingDetailList != null) {
				BpubMappingDetail pubMappingDetail = null;
				Iterator<BpubMappingDetail> pcMappingDetailIterator = pcMappingDetailList.iterator();
				while (pcMappingDetailIterator.hasNext()) {
					pubMappingDetail = pcMappingDetailIterator.next();
					ArrayList<BpubMappingDetail> pubMappingDetailList = pubContextMappingIdToDetailListMap
							.get(pubMappingDetail.getBpubContextMapping().getPubContextMappingId());
					if (pubMappingDetailList == null) {
						pubMappingDetailList = new ArrayList<BpubMappingDetail>();
						pubContextMappingIdToDetailListMap.put(pubMappingDetail.getBpubContextMapping()
								.getPubContextMappingId(), pubMappingDetailList);

					}
					pubMappingDetailList.add(pubMappingDetail);
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextMappingIdToDetailListMap;
	}

	/**
	 * Get the list of mappings for given PubContext
	 * 
	 * @param pubContext
	 * @param getMappingDetails
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<BpubContextMapping> getPubContextMappingList(BpubContext pubContext,
			boolean getMappingDetails, Bsession bsession) throws Exception {

		// Loads a context's mappings, with details on each when getMappingDetails is set. Returns
		// null when the context or its id is null.
		List<BpubContextMapping> pubContextMappingList = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pubContext != null && pubContext.getPubContextId() != null) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

				SearchCriteria searchCriteria;

				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext
						.getPubContextId());
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				pubContextMappingList = DataAccessHelper.executeQuery(bsession, session,
						new BpubContextMapping(), searchCriteriaList, sortCriteriaList);

				if (getMappingDetails && pubContextMappingList != null && pubContextMappingList.size() > 0) {
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpubContextMapping.pubContextMappingId", "=", null);
					searchCriteriaList.add(searchCriteria);
					sortCriteriaList = new ArrayList<SortCriteria>();
					BpubContextMapping pcm = null;
					for (int i = 0; i < pubContextMappingList.size(); i++) {
						pcm = pubContextMappingList.get(i);
						// One criterion object is reused for every mapping by changing its value.
						searchCriteria.setValue(pcm.getPubContextMappingId());
						List<BpubMappingDetail> pubMappingDetailList = DataAccessHelper.executeQuery(bsession,
								session, new BpubMappingDetail(), searchCriteriaList, sortCriteriaList);
						if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
							HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
							pubMappingDetailSet.addAll(pubMappingDetailList);
							pcm.setBpubMappingDetails(pubMappingDetailSet);
						} else {
							pcm.setBpubMappingDetails(new HashSet<BpubMappingDetail>());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextMappingList;
	}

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
		// Deletes one mapping and its details in its own transaction, without an edit check on the
		// context. deletePubContextMappings returns a count of zero or more, so the result is true
		// whenever no exception escapes, including when nothing matched.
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
			delPubContextMappingIdMap.put(pubContextMappingId, pubContextMappingId);
			
			// The shared helper deletes details first, then the mapping row, with SQL on this
			// session's connection, so the commit below covers both.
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
	}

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
		// Same as deletePubContextMapping, but the context must be editable by the current user
		// before anything is deleted.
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
	}

	/**
	 * This method will save or update a PubContextMapping object. It will save in DB.
	 * It gets the PubContextMapping Object which details populated to save or update the object.
	 * It gets the PubContextMapping Object populated with all the details
	 * attached to it.
	 */
	public BpubContextMapping storePubContextMapping(BpubContext pubContext, BpubContextMapping pubContextMapping, ArrayList<BpubMappingDetail> mappingDetailList, Bsession bsession) throws CatalogException{

		// Saves one mapping and reconciles its details in its own transaction, after an edit check
		// on pubContext. A mapping whose id is not among the context's stored mappings is
		// inserted, replacing the first stored mapping with the same normalized node value.
		// Element formulas are converted with CatalogPublishEngine.getFnameFormula before saving.
		// The mapping must reference a context, but the pubContext argument is the one checked and
		// assigned.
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
				Object vargs[] = {envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName()};
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
			}
			
			// A negative id marks an unsaved mapping; clear it.
			Long pubContextMappingId = pubContextMapping.getPubContextMappingId();
			// A negative id marks an unsaved mapping; after clearing it the lookup below treats
			// the mapping as new.
			if(pubContextMappingId != null && pubContextMappingId < 0){
				pubContextMapping.setPubContextMappingId(null);
			}
			
			BpubMappingDetail pubMappingDetail = null; 
			HashMap<Long, Long> mappingDetailIdMap = new HashMap<Long, Long>();
			
			boolean isNewPubContextMapping = false;

			HashMap<Long, String> pubContextMappingIdMap = getPubContextMappingIdMap(pubContext.getPubContextId(), session);			
			// A null id, or one not stored under this context, means the mapping is new.
			if(pubContextMappingIdMap.get(pubContextMapping.getPubContextMappingId()) == null) {
				// Reset PCMapping Id for new PCMappings, but matching CodeSetNodeValues already exist.
				pubContextMapping.setPubContextMappingId(null);
								
				// Then find out if there is any existing node with the same CodeSetNode name 
				// and delete that existing mapping
				String curCodeSetNodeValue = pubContextMapping.getCodeSetNodeValue();				
				// Only null is normalized here; an empty string stays "" and so matches stored
				// mappings whose value is null or empty and that are not default root.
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
	
					if(oldCodeSetNodeValue==null) oldCodeSetNodeValue="";
					// The first stored mapping with the same normalized value is deleted with its
					// details; the loop stops there, so at most one is replaced.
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
						
			// The mapping is saved without its detail collection; details are saved one by one
			// below.
			pubContextMapping.setBpubMappingDetails(null);
			pubContextMapping.setBpubContext(pubContext);
			session.saveOrUpdate(pubContextMapping);
			
			// Save the mappingDetail List. If there are no details in list then delete all the details
			// from the table
			CatalogPublishEngine publishEngine = null;
			if(mappingDetailList != null && mappingDetailList.size() > 0){
				for(int i=0; i<mappingDetailList.size(); i++){
					pubMappingDetail = mappingDetailList.get(i);
					if(pubMappingDetail.getElementFormula()!=null && pubMappingDetail.getElementFormula().trim().length()!=0) {
						// The engine is built once per call on the first detail with a non-blank
						// formula; formulas that are blank are saved as they are.
						if(publishEngine==null) publishEngine = new CatalogPublishEngine(pubContext, bsession);
						pubMappingDetail.setElementFormula(publishEngine.getFnameFormula(pubMappingDetail.getElementFormula()));
					}
					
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
			
			Object vargs[] = { pubContextMapping.getPubContextMappingId(),
								e.getMessage() };

			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextMapping", vargs, 
										e, bsession);
			

		} finally {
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
	}

	public HashMap<String, Long> getDetailCodeToMappingIdMap(Long pubContextId, Bsession bsession) throws Exception{

		// Inverts getPubContextMappingIdMap into node value to mapping id. Normalized values can
		// collide: two mappings whose values are null both become "", and only one survives,
		// whichever the HashMap iteration reaches last. A null id throws before a session opens.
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
			session.flush();
			
			//Transfer map from Id2Code to Code2Id
			if(id2CodeMap!=null) {
				Iterator<Map.Entry<Long, String> > it = id2CodeMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Long, String> entry = it.next();
					// Each later entry with the same value overwrites the earlier id.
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
	}

	/**
	 * Gets the pubContext object from DB; unless isLite is set, also loads all
	 * corresponding mappings and mappingDetails.
	 *
	 */
	public BpubContext getPubContext(Long pubContextId, boolean isLite, Bsession bsession) throws Exception{
		// Loads one context by id with its map reps, link relations and XML attributes, plus
		// mappings with details unless isLite. No match throws the not-found error rather than
		// returning null.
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
			
			// Exactly one match is required; the not-found error passes through the catch
			// unchanged.
			if(pubContextList != null && pubContextList.size() == 1){
				pubContext = pubContextList.get(0);
			}else{
				Object vargs[] = { pubContextId };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext.notFound", vargs, bsession);
			}// end if
					
			loadPubContextRepoInfo(pubContext, bsession, session);
			if(!isLite){
				loadPubContextMappingInfo(pubContext, bsession, session);
			}// end if
						
			// Walk the lazy collections so they are initialized before the session closes
			if(pubContext != null){
				// Touches every link relation of every map rep while the session is open.
				Iterator iter = pubContext.getBpubContextMapReps().iterator();
				while(iter.hasNext()){
					BpubContextMapRep mapRep = (BpubContextMapRep)iter.next();
					Iterator linkIter = mapRep.getBpubCmRepLinkrels().iterator();
					while(linkIter.hasNext()){
						linkIter.next();
					}// end while
				}// end while
			}// end if
		
			if(!isLite){
				// Touches every mapping detail, in the same way, only when mappings were loaded.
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

	}

	/*
	 * This method will persist pubContextGroup informaion into the underlying DB
	 * table.
	 * @param pubContextGroup {@link BpubContextGroup} pubContextGroup object
	 * @param bsession {@link Bsession} persistence environment.
	 * @return BpubContextGroup {@link BpubContextGroup} object persisted.
	 */
	public BpubContextGroup storePubContextGroup(BpubContextGroup pubContextGroup, Bsession bsession) throws CatalogException{

		// Inserts or updates a context group and returns the same object. A null group or a null
		// or blank name throws before a session opens; a name held by another group aborts with
		// the duplicate error.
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
			if(DataAccessHelper.doCheckObjectDuplicateName(pubContextGroupName, pubContextGroupId, pubContextGroup, null, bsession, errorMsg)){
				Object vargs[] = {pubContextGroupName};
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContextGroup.duplicate", vargs, bsession);
			}// end if.
			
			// A negative id marks an unsaved group; if id is null then create the object
			if(pubContextGroupId != null && pubContextGroupId < 0){
				pubContextGroup.setPubContextGroupId(null);
			}// end if
			
			// New groups, including those whose negative id was just cleared, get creator,
			// creation time and a UUID; no privilege check is made here.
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
	}

	/*
	 * This method return pubContextGroup object associated to the group name
	 * from the input
	 * @param pubContextGroupName {@link String} pubContextGroup name
	 * @param bsession {@link Bsession} bsession
	 * @return BpubContextGroup {@link BpubContextGroup} object .
	 */
	public BpubContextGroup getPubContextGroup(String pubContextGroupName, Bsession bsession) throws CatalogException{
		// Loads a context group by exact name; only a single match is returned, otherwise null.
		// Every failure is wrapped.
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
			
			if(pubContextGroupList.size() == 1){
				pubContextGroup = pubContextGroupList.get(0);
			}
			
		} catch (Exception e) {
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

	}

    /**
     * Gets an Enable pub group
     * @param id
     * @param bsession
     * @return BenablePubGroup object
     * @throws CatalogException
     */
    public BenablePubGroup getEnablePubGroup(Long id, Bsession bsession) throws CatalogException {
    
    	// Loads an enable publication group by its "Id" property; only a single match is returned,
    	// otherwise null.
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

    		if (list.size() == 1) {
    			enablePubGroup = list.get(0);
    		}

    		
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
    		Object [] vargs = { id, e.getMessage() } ;
    		throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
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
    	
    	// Loads a context group by id; only a single match is returned, otherwise null. Every
    	// failure is wrapped.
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
    	// Locates a context group by name and uuid through DataAccessHelper.locateObject;
    	// failures, including close failures, are wrapped.
    	BpubContextGroup returnObj = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
   			logger.info("Enter - "+name);

   			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
   			searchMap.put("name", new CustomValueObject(name));
    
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

		// All groups ordered by sequenceNum.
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
		
		// Groups of one type ordered by sequenceNum; a null type means all groups.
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

		// All groups ordered by the given property.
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

		// Returns context groups, optionally filtered by groupType, ordered by sortBy; a null type
		// adds no filter.
		List<BpubContextGroup> pubContextGroupList = new ArrayList<BpubContextGroup>();
		CustomHibernateSession chSession = null;
		
		try{
			logger.info("Enter - ");
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				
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
		
		// Deletes a context group that holds no contexts. Unlike deleteStyleMapGroup, existing
		// dependencies throw a CatalogException carrying the list instead of being returned, so
		// the returned list is always empty.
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

			// The row is removed through DataAccessHelper.sessionDelete with an HQL prefix, the
			// parameter name "id" and the group id.
			DataAccessHelper.sessionDelete(session, "from BpubContextGroup pcg where pcg.pubContextGroupId", 
					"id", pubContextGroup.getPubContextGroupId());

			DataAccessHelper.commitHibernateTrx(trx);

		}catch(Exception e){
			logger.severe("EXCEPTION: "+e.getMessage());
			logger.severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  "+ee.getMessage());
			}
			// Every failure is wrapped in the deletePubContextGroup error with the group name.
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
				Object[] vargs = { pubContextGroup.getName() };
				throw new CatalogException("pub.facade", "pub.facade.error.deletePubContextGroup", vargs, e, bsession);
			}
		}
		logger.finest("Exit");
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
				
		// Lists the contexts in the group, each as "name (label)" in ascending name order, with
		// the localized obj.dependency.pub.context text or "Pub Context" as fallback. A null or
		// negative id returns an empty list without a session.
		logger.finest("Enter - pubContextGroupId: "+pubContextGroupId);
		ArrayList<String> dependencyList = new ArrayList<String>();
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
			sortCriteria.setAscending();
			sortList.add(sortCriteria);
			
			// get bpubContexts based on bpub context group id
			List<BpubContext> objList = 
				(List<BpubContext>)DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchList, sortList);
			
			Iterator<BpubContext> iter = objList.iterator();
			String objType = envMgr.getMessageByLocale("obj.dependency.pub.context", bsession, "Pub Context");
			
			while (iter.hasNext()) {
				BpubContext obj = iter.next();
				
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
		
		// Loads the mapping of a context whose stored node value equals codeValue exactly; "root"
		// gets no special handling here. Anything but exactly one match throws the not-found
		// error. With getStyleMap set, the style map's design elements are touched while the
		// session is open.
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
			
			List<BpubContextMapping> pubContextMappingList = DataAccessHelper.executeQuery(bsession, session, 
					new BpubContextMapping(), searchCriteriaList, null);
			
			// Zero or several matches both count as not found.
			if (pubContextMappingList == null || pubContextMappingList.size() != 1) {
				Object [] vargs = { pubContextId, codeValue } ;
	    		throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping.notFound", vargs, bsession);
			}
			
			pubContextMapping = pubContextMappingList.get(0);
			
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
		
		// Exports a style map through CatalogExportEngine. A null or negative id throws before
		// loading.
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
				// Thrown inside the try, so the catch below wraps it again under the general
				// export error.
				throw new CatalogException("pub.facade", "pub.facade.error.exportStyleMap.noStyleMapFound",
						vargs, bsession);
			}
			
			CatalogExportEngine catalogExportEngine = new CatalogExportEngine(bsession);
			result = catalogExportEngine.exportStyleMap(styleMap, exportInfoXmlString, bsession);
		} catch (Exception e) {
			// Every failure ends up under pub.facade.error.exportStyleMap with the message as its
			// argument.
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
		
		// Exports the mappings of a context through CatalogExportEngine; the context is loaded
		// with its mappings, since isLite is false.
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
		
		// Exports a context through CatalogExportEngine; it is loaded in lite mode, so mappings
		// and details are not loaded here.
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
		
		// Same as exportPubContext, but the engine writes into the caller's byte stream.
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
		
		// Returns the view name formed by prefixing "EPIMV_" to the table name, creating the view
		// through the stored procedure epim_create_image_view only if the catalog lookup does not
		// find it. Works on and commits the caller's connection, which the caller keeps open.
		// Example: table "PRODUCTS" gives "EPIMV_PRODUCTS".
		String vName = "EPIMV_"+enableTableName;
		boolean exists = false;
		// check whether the view already exists
		String existsSQL = "select view_name from all_views where view_name = ?";
		
		// When DataAccessHelper.isSQLServer is set, the view is looked up in sysobjects instead of
		// all_views.
		if(DataAccessHelper.isSQLServer){
			existsSQL = "select name from sysobjects where type='V' and name = ?";
		}
		
		PreparedStatement existsSt = conn.prepareStatement(existsSQL);
		existsSt.setString(1, vName);
		ResultSet existsRs = existsSt.executeQuery();
		// Any returned row means the view already exists.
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
			// The prefix passed to the procedure must match the one used for vName, or the
			// existence check will not find the created view next time.
			st.setString(3, "EPIMV_"); 
			st.execute();
			conn.commit();
			st.close();
		}
		
		return vName;
	}

	/* 
	 * This method is used to get the List of BpubXmlAttr of a PubContextMapRep
	 * that are not linked to any PubCmRepLinkrel
	 */
	public List<BpubXmlAttr> getPubXmlAttrListForPubMapRep(
			final Long pubMapRepId, final Bsession pSession)
			throws Exception {
		
		
		// Returns the attributes that belong directly to a map rep, those without a link relation,
		// ordered by columnPosition ascending. A null rep id selects attributes that have neither
		// a rep nor a link relation.
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");

			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();

			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = null;

			if (pubMapRepId == null) {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", " IS NULL", pubMapRepId);
			} else {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", pubMapRepId);
			}
			searchCriteria.setGroupSameKeys(true);
			searchCriteriaList.add(searchCriteria);
			
			searchCriteria = new SearchCriteria(
					"bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
			searchCriteria.setGroupSameKeys(true);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortC = new SortCriteria("columnPosition");
			sortC.setAscending();
			sortCriteriaList.add(sortC);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList,
					sortCriteriaList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}

	/* 
	 * This method is used to get All List of BpubXmlAttr based on the PubContextMapRep
	 */
	public List<BpubXmlAttr> getAllPubXmlAttrListForPubMapRep(
			final Long pubMapRepId, final Bsession pSession)
			throws Exception {
		// With a rep id, returns every attribute under the rep, with or without a link relation;
		// with a null id, only attributes that have neither. Ordered by columnPosition ascending.
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");

			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();

			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = null;

			if (pubMapRepId == null) {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", " IS NULL", pubMapRepId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			} else {
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", pubMapRepId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			}

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortC = new SortCriteria("columnPosition");
			sortC.setAscending();
			sortCriteriaList.add(sortC);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList,
					sortCriteriaList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}

	/* 
	 * This method is used to get All List of BpubXmlAttr based on the PubContext
	 */
	public List<BpubXmlAttr> getAllPubXmlAttrListForPubConext(
			final Long pubContextId, final Bsession pSession)
			throws Exception {
		// With a context id, returns every attribute under any map rep of the context; with a null
		// id, only attributes that have neither a rep context nor a link relation. Ordered by
		// columnPosition ascending.
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");

			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();

			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = null;

			if (pubContextId == null) {
				searchCriteria = new SearchCriteria("bpubContextMapRep.bpubContext.pubContextId", " IS NULL", pubContextId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			} else {
				searchCriteria = new SearchCriteria("bpubContextMapRep.bpubContext.pubContextId", "=", pubContextId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
			}

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortC = new SortCriteria("columnPosition");
			sortC.setAscending();
			sortCriteriaList.add(sortC);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList,
					sortCriteriaList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}	

	/*
	 * This method is used to get the List of BpubXmlAttr based on the PubrepLinkRel
	 * if the pubRepLinkRelId is not null then Based on that BpubXmlAttrs will return
	 * otherwise will be retrived by using pubContextMapRepId and pubRepLinkRel id will be null
	 * 
	 */
	public List<BpubXmlAttr> getPubXmllAttrListForPubRepLinkRel(
			final Long pubRepLinkRelId, final Long pubContextMapRepId,
			final Bsession pSession) throws Exception {

		// With a link relation id of 0 or more, returns that link relation's attributes; with a
		// null or negative id, returns the rep-level attributes of pubContextMapRepId. Ordered by
		// columnPosition ascending.
		List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(this.factory);
			final Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria searchCriteria = null;

			// A negative link relation id is treated like a missing one.
			if (pubRepLinkRelId == null || pubRepLinkRelId.intValue() < 0) {
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", " IS NULL", null);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
				searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=",
						pubContextMapRepId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
			} else {
				searchCriteria = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", "=", pubRepLinkRelId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);
				
			}

			final ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			final SortCriteria sortCriteria = new SortCriteria("columnPosition");
			sortCriteria.setAscending();
			sortList.add(sortCriteria);

			xmlAttrList = DataAccessHelper.executeQuery(pSession, session, new BpubXmlAttr(), searchCriteriaList, sortList);
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				final Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getXmlAttrList", vargs, e, pSession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (final Exception e) {
				logger.severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}

		logger.info("Exit");
		return xmlAttrList;
	}

	/**
	 * Collects the workflow properties of a publish file and looks up the
	 * master repository; no workflow is started, so this always returns false.
	 */
	public boolean sendPublishToWorkFlow(
			final Long migrationDistNameId, final String publicationName,
			final BpubContext pubContext, final PubSpecObj pubSpecObj,
			final PubDamInfo damInfo, final String publishFileName,
			final Bsession pSession)
			throws Exception {

		// Gathers the publication, context, image and user details into a property map; list
		// values are joined with "|".
		final HashMap<String, String> propertyMap = new HashMap<String, String>();
		final String paramSeperator = "|";

		try {

			propertyMap.put("publicationName", publicationName);
			propertyMap.put("publicationContextName", pubContext.getName());
			propertyMap.put("publicationContextDesc", pubContext.getDescription());

			String imageContextList = null;
			if (pubSpecObj.getImageContextHash() != null) {

				final Iterator<String> iter = pubSpecObj.getImageContextHash().keySet().iterator();

				while (iter.hasNext()) {
					final String imageContext = iter.next();

					// Joins the image context keys in iteration order: keys "A" and "B" give
					// "A|B"; no keys leave the value null.
					if (imageContextList == null) {
						imageContextList = imageContext;
					} else {
						imageContextList = new StringBuilder().append(imageContextList).append(paramSeperator).append(imageContext).toString();
					}
				}
			}

			propertyMap.put("publicationImageContext", imageContextList);

			String imageTypeList = null;
			String inputFilePathList = null;

			if (pubSpecObj.getImageTypeSet() != null) {
				final Iterator<String> iter = pubSpecObj.getImageTypeSet().iterator();

				while (iter.hasNext()) {
					final String imageType = iter.next();
					if (imageTypeList == null) {
						imageTypeList = imageType;
					} else {
						imageTypeList = new StringBuilder().append(imageTypeList).append(paramSeperator).append(imageType).toString();
					}

					// Folder Path for each Image Type
					String imageInputFilePath = null;

					if (damInfo != null
							&& damInfo.getImageTypeHash() != null
							&& damInfo.getImageTypeHash().get(imageType) != null) {
						final HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
						imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
					}

					// An empty path is still appended, so paths stay aligned with image types:
					// types JPG and PNG with a path only for PNG give "JPG|PNG" and "|/in/png".
					String inputFilePath = "";

					if (imageInputFilePath != null) {
						inputFilePath = imageInputFilePath;
					}

					if (inputFilePathList == null) {
						inputFilePathList = inputFilePath;
					} else {
						inputFilePathList = new StringBuilder().append(inputFilePathList).append(paramSeperator).append(inputFilePath).toString();
					}
				}
			}

			propertyMap.put("publicationImageType", imageTypeList);
			propertyMap.put("publicationImageInputFilePath",
					inputFilePathList);
			propertyMap.put("initiatedBy", pSession.getBuser().getLogin());
			propertyMap.put("publicationFileName", publishFileName);

			RepositoryFacade.getInstance().getMasterDetail(migrationDistNameId, pSession);

			// Returns false on every path that completes; any exception is logged and rethrown
			// unchanged.
			return false;
		} catch (final Exception ex) {
			logger.severe(new StringBuilder().append("EXCEPTION: ").append(ex.getMessage()).toString());
			logger.severe(new StringBuilder().append(" - EXCEPTION: ").append(ex.getMessage()).toString(), ex);
			throw ex;
		}
	}

	public PagedArrayList<Bpublication> getPublicationItemHistoryPagedList(
			Long itemId,
			Long currentPage,
			Long rowsPerPage,
			Date fromDate,
			Date toDate,
			String who,
			Long publicationType,
			String sortBy,
			boolean sortAsc,
			Bsession pSession)
			throws Exception {
		// Pages an item's publication history in two steps of plain SQL: it counts the distinct
		// publications linked to the item through detail rows, with optional filters, passes the
		// count and page to PagedArrayList.setPages, then, when the count is positive, fetches the
		// rows between getStartRow and getEndRow using row_number() in a CTE. Parameters are bound
		// in the order the optional filters are appended, so both statements must keep that order.
		logger.log(Level.INFO, "Enter");

		PagedArrayList<Bpublication> returnObj = new PagedArrayList<Bpublication>();
		PreparedStatement st = null;
		ResultSet rs = null;
		Connection conn = null;
		CustomDbConnection customConnection = null;

		try
		{
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			String query = null;
			long count = 0L;
			Bpublication pub = null;

			query = "SELECT COUNT(DISTINCT p.PUBLICATION_ID) AS cnt " 
				+ "FROM  B_PUBLICATION_DETAIL AS pd INNER JOIN B_PUBLICATION AS p " 
				+ "ON pd.PUBLICATION_ID = p.PUBLICATION_ID " 
				+ "WHERE (pd.ITEM_ID = ?) ";
			// Each optional filter adds one placeholder; the binding below checks the same nulls
			// in the same order.
			if (publicationType != null) {
				query += " AND (p.TYPE = ?) ";
			}
			if (who != null) {
				query += " AND (p.CREATED_BY_LOGIN = ?) ";
			}
			if (fromDate != null) {
				query += " AND (p.CREATION_DATE >= ?) ";
			}
			if (toDate != null) {
				query += " AND (p.CREATION_DATE <= ?) ";
				}

			int parameterIndex = 1;

			st = conn.prepareStatement(query);
			// itemId is unboxed for binding, so a null id fails here and is wrapped by the catch.
			st.setLong(parameterIndex++, itemId);
			if (publicationType != null)
				st.setLong(parameterIndex++, publicationType);
			if (who != null)
				st.setString(parameterIndex++, who);
			if (fromDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
			if (toDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
			rs = st.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()) {
						count = 0;
					}
				}
				rs.close();
			}
			st.close();
			conn.commit();

			// A null page defaults to 1 and a null row count to 0; PagedArrayList works out the
			// row window from these values.
			returnObj.setPages(count, ((currentPage == null ? 1L : currentPage.longValue())), (rowsPerPage == null ? 0L : rowsPerPage.longValue()));

			if (count > 0L)
			{
				// sortBy is put into the SQL text, so only a plain column name is accepted
				boolean sortByColumn = sortBy != null && sortBy.trim().matches("[A-Za-z_][A-Za-z0-9_]*");

				// DISTINCT removes the duplicate publication rows produced by several detail rows
				// for the same item and publication.
				query = "with PagedPublication as ( "
					+ " SELECT DISTINCT  p.PUBLICATION_ID, p.NAME, p.TYPE, p.HIERARCHY_ID, p.LAYOUT_NAME, "
					+ " p.FILE_PATH, p.JOB_ID, p.CREATED_BY_LOGIN, p.CREATION_DATE, "
					+ " row_number() over (order by ";

				if (sortByColumn) {
					query += "p." + sortBy;
				} else {
					query += "p.PUBLICATION_ID";
				}
				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}
				query += " ) as RowNumber  " 
					+ " FROM  B_PUBLICATION_DETAIL AS pd INNER JOIN  B_PUBLICATION AS p ON pd.PUBLICATION_ID = p.PUBLICATION_ID "
					+ "\tWHERE  (pd.ITEM_ID = ?) ";

				if (publicationType != null) {
					query += " AND (p.TYPE = ?) ";
				}
				if (who != null) {
					query += " AND (p.CREATED_BY_LOGIN = ?) ";
				}
				if (fromDate != null) {
					query += " AND (p.CREATION_DATE >= ?) ";
				}
				if (toDate != null) {
					query += " AND (p.CREATION_DATE <= ?) ";
				}
					
				query += ") select * from PagedPublication where ";
				query += "RowNumber between ? and ? ";
				// The outer ORDER BY uses the bare column name because the CTE exposes its columns
				// without the p alias.
				query += "order by ";
				if (sortByColumn) {
					query += sortBy;
				} else {
					query += "PUBLICATION_ID";
				}
				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}
				
			logger.log(Level.INFO, "query=" + query);
			
			parameterIndex = 1;
			st = conn.prepareStatement(query);
			st.setLong(parameterIndex++, itemId);
			if (publicationType != null)
				st.setLong(parameterIndex++, publicationType);
			if (who != null)
				st.setString(parameterIndex++, who);
			if (fromDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
			if (toDate != null)
				st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
			// The window bounds are bound last, after the filter values.
			st.setLong(parameterIndex++, returnObj.getStartRow());
			st.setLong(parameterIndex++, returnObj.getEndRow()); 
			rs = st.executeQuery();
			if (rs != null) {
				while (rs.next()) {
    				pub = new Bpublication();

    				// Each nullable column is checked with wasNull, so a SQL NULL leaves the field
    				// unset rather than 0 or an empty value.
    				long longVal = rs.getLong(1);
    				if (!rs.wasNull())
    				{
    					pub.setPublicationId(new Long(longVal));
    				}

    				String strVal = rs.getString(2);
    				if (!rs.wasNull())
    				{
    					pub.setName(strVal);
    				}

    				longVal = rs.getLong(3);
    				if (!rs.wasNull())
    				{
    					pub.setType(new Long(longVal));
    				}
					
    				longVal = rs.getLong(4);
    				if (!rs.wasNull())
    				{
    					pub.setHierarchyId(new Long(longVal));
    				}
					
    				strVal = rs.getString(5);
    				if (!rs.wasNull())
    				{
    					pub.setLayoutName(strVal);
    				}
					
    				strVal = rs.getString(6);
    				if (!rs.wasNull())
    				{
    					pub.setFilePath(strVal);
    				}
					
    				longVal = rs.getLong(7);
    				if (!rs.wasNull())
    				{
    					pub.setJobId(new Long(longVal));
    				}
					
    				strVal = rs.getString(8);
    				if (!rs.wasNull())
    				{
    					pub.setCreatedByLogin(strVal);
    				}

    				Timestamp ts = rs.getTimestamp(9);
    				if (!rs.wasNull())
    				{
    					pub.setCreationDate(ts);
    				}

    				returnObj.add(pub);
    			}
    			rs.close();
    		}
    			st.close();
    			conn.commit();
    		}
		} 
		catch (Exception e) {
			logger.severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);

			// CatalogExceptions pass through; others are wrapped under the item history error key.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			}
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.getPublicationItemHistoryList", vargs, e, pSession);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception exception) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception exception) {
				}
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception exception) {
			}
		}
		logger.info("Exit");

		return returnObj;
	}

	/**
	 * Returns a list of all Publications matching the search parameters.
	 * 
	 * @param currentPage Current page to display results from
	 * @param rowsPerPage Number of rows to display per page.
	 * @param sortAsc Sort results by increasing order
	 * @param sortBy Field name to sort the result.
	 * @param bsession Business session. For user validation only. Optional. Pass null if not needed.
	 * @throws Exception
	 * @return PagedArrayList<Bpublication> list of the results.
	 */
	public PagedArrayList<Bpublication> getPublicationHistoryPagedList( 
			  Long currentPage, Long rowsPerPage
			, Date fromDate, Date toDate, String who
			, Long publicationType, String sortBy, boolean sortAsc, Bsession bsession) 
	throws Exception {

		// Pages the whole publication history with optional filters, in the same two-step
		// count-then-window pattern as getPublicationItemHistoryPagedList but without the detail
		// join.
		logger.log(Level.INFO, "Enter");

		// Only a plain column name may be spliced into the ORDER BY clause
		if (sortBy != null && !sortBy.trim().matches("\\w*")) {
			// \w* also matches the empty string, which then falls back to PUBLICATION_ID below;
			// "NAME" is kept, while "NAME DESC" is cleared to null.
			sortBy = null;
		}

		PagedArrayList<Bpublication> returnObj = new PagedArrayList<Bpublication>();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Count the number of records matching
			// The Search criteria
			long count = 0L;
			String countQuery = "SELECT COUNT(p.PUBLICATION_ID) AS cnt FROM "  
			        	+ "  B_PUBLICATION AS p  ";

			// Create the where clause
			String queryWhere = "";
			// Joins the present filters with AND: type and user give " (p.TYPE = ?)  AND
			// (p.CREATED_BY_LOGIN = ?) ".
			boolean isAnd = false;
			if (publicationType != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.TYPE = ?) ";
			}  // if (publicationType != null) {

			if (who != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.CREATED_BY_LOGIN = ?) ";
			}  // if (who != null) {

			if (fromDate != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.CREATION_DATE >= ?) ";
			}  // if (fromDate != null) {

			if (toDate != null) {
				if (isAnd)
					queryWhere += " AND";
				isAnd = true;
				queryWhere +=  " (p.CREATION_DATE <= ?) ";
			}  // if (toDate != null) {

			// WHERE is added only when at least one filter is present.
			if (queryWhere != null && queryWhere.length() > 0) {
				countQuery = countQuery + " WHERE " + queryWhere;
			}
			
			int parameterIndex = 1;
			st = conn.prepareStatement(countQuery);
			if (publicationType != null) {
				st.setLong(parameterIndex++, publicationType);
			}
			if (who != null) {
				st.setString(parameterIndex++, who);
			}
			if (fromDate != null) {
				st.setTimestamp(parameterIndex++, new Timestamp( fromDate.getTime()) );
			}
			if (toDate != null) {
				st.setTimestamp(parameterIndex++, new Timestamp( toDate.getTime()) );
			}
		    rs = st.executeQuery();
		    if (rs != null) {
				while(rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull())
						count = 0L;
				}
		        rs.close();
		    }
		    st.close();
		    conn.commit();

		    // A null page defaults to 1 and a null row count to 0 before setPages works out the
		    // window.
		    returnObj.setPages(count, (currentPage == null) ? 1L : currentPage.longValue(), (rowsPerPage == null) ? 0L : rowsPerPage.longValue());
		    if (count > 0L) {
				// Now retrieve all within the bounds
				// of what the user supplied.
				String query ="with PagedPublication as ("
				+ "  SELECT  p.PUBLICATION_ID, p.NAME, p.TYPE, p.HIERARCHY_ID, p.LAYOUT_NAME, "
				+ " p.FILE_PATH, p.JOB_ID, p.CREATED_BY_LOGIN, p.CREATION_DATE, "
				+ " row_number() over (order by ";
				
				// A non-empty sortBy has passed the word-character test above, so only a plain
				// column name is placed after the alias.
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += "p." + sortBy;
				} else {
					query += "p.PUBLICATION_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				query += " ) as RowNumber "
				+ "  FROM "
				+ " B_PUBLICATION AS p ";
				// The same WHERE text and filter order as the count query, so both bind the same
				// values.
				if (queryWhere != null && queryWhere.length() > 0) {
					query += " WHERE " + queryWhere;
				}
						
				query += ") select * from PagedPublication where ";
				
				// Now apply the row Number
				query += "RowNumber between ? and ? ";

				// Now apply the order by
				query += "order by ";
				
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += sortBy;
				} else {
					query += "PUBLICATION_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				logger.log(Level.INFO, "query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				if (publicationType != null) {
					st.setLong(parameterIndex++, publicationType);
				}
				if (who != null) {
					st.setString(parameterIndex++, who);
				}
				if (fromDate != null) {
					st.setTimestamp(parameterIndex++, new Timestamp( fromDate.getTime()) );
				}
				if (toDate != null) {
					st.setTimestamp(parameterIndex++, new Timestamp( toDate.getTime()) );
				}
				st.setLong(parameterIndex++, returnObj.getStartRow());
				st.setLong(parameterIndex++, returnObj.getEndRow());
			    rs = st.executeQuery();
			    if (rs != null) {
					while(rs.next()) {
						Bpublication pub = new Bpublication();

						long longVal = rs.getLong(1);
						if (!rs.wasNull()) 
							pub.setPublicationId(new Long(longVal));

						String strVal = rs.getString(2);
						if (!rs.wasNull()) 
							pub.setName(strVal);

						longVal = rs.getLong(3);
						if (!rs.wasNull()) 
							pub.setType(new Long(longVal));

						longVal = rs.getLong(4);
						if (!rs.wasNull()) 
							pub.setHierarchyId(new Long(longVal));

						strVal = rs.getString(5);
						if (!rs.wasNull()) 
							pub.setLayoutName(strVal);

						strVal = rs.getString(6);
						if (!rs.wasNull()) 
							pub.setFilePath(strVal);

						longVal = rs.getLong(7);
						if (!rs.wasNull()) 
							pub.setJobId(new Long(longVal));

						strVal = rs.getString(8);
						if (!rs.wasNull()) 
							pub.setCreatedByLogin(strVal);

						Timestamp ts = rs.getTimestamp(9);
						if (!rs.wasNull()) 
							pub.setCreationDate(ts);
						
						returnObj.add(pub);
					}

			        rs.close();
			    }
			    st.close();
			    conn.commit();
				
		    }  // if (count > 0L) {
			
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.getPublicationItemHistoryList", vargs, e, bsession);
		} finally {
			if (null != rs)
				try { rs.close(); } catch (Exception e2) {}
			if (null != st)
				try { st.close(); } catch (Exception e2) {}
			try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {}
		}		

		logger.info("Exit");
		return returnObj;
	}

	/**
	 * Returns a list of all Publications details matching the 
	 * search parameters.
	 * 
	 * @param publicationId  ID of the publication to review.
	 * @param currentPage Current page to display results from
	 * @param rowsPerPage Number of rows to display per page.
	 * @param sortAsc Sort results by increasing order
	 * @param sortBy Field name to sort the result.
	 * @param bsession Business session. For user validation only. Optional. Pass null if not needed.
	 * @throws Exception
	 * @return PagedArrayList<BpublicationDetail> list of the results.
	 */
	public PagedArrayList<BpublicationDetail> getPublicationDetailHistoryPagedList( Long publicationId,
			  Long currentPage, Long rowsPerPage, Long repositoryId, Long itemId
			, String nodeValue, Long nodeId, String sortBy, boolean sortAsc, Bsession bsession) 
	throws Exception {

		// Pages the detail rows of one publication with optional repository, item, node id and
		// node value filters, in the same count-then-window pattern.
		logger.log(Level.INFO, "Enter");

		// Only a plain column name may be spliced into the ORDER BY clause
		if (sortBy != null && !sortBy.trim().matches("\\w*")) {
			// Anything but word characters clears sortBy, so the default columns are used below.
			sortBy = null;
		}

		PagedArrayList<BpublicationDetail> returnObj = new PagedArrayList<BpublicationDetail>();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Count the number of records matching
			// The Search criteria
			long count = 0L;
			String countQuery = "SELECT COUNT(pd.PUBLICATION_DETAIL_ID) AS cnt FROM "  
			        	+ " B_PUBLICATION_DETAIL AS pd "
			        	+ "WHERE (pd.PUBLICATION_ID = ?) ";

			// Create the where clause
			if (repositoryId != null) {
				countQuery +=  " AND (pd.REPOSITORY_ID = ?) ";
			}  // if (repositoryId != null) {

			if (itemId != null) {
				countQuery +=  " AND (pd.ITEM_ID = ?) ";
			}  //if (itemId != null) {

			if (nodeId != null) {
				countQuery +=  " AND (pd.NODE_ID = ?) ";
			}  // if (nodeId != null) {

			if (nodeValue != null) {
				countQuery +=  " AND (pd.NODE_VALUE = ?) ";
			}  // if (nodeValue != null) {

			int parameterIndex = 1;
			st = conn.prepareStatement(countQuery);
			// publicationId is unboxed for binding; the filter values follow in the order the
			// clauses were appended.
			st.setLong(parameterIndex++, publicationId);
			if (repositoryId != null) {
				st.setLong(parameterIndex++, repositoryId);
			}
			if (itemId != null) {
				st.setLong(parameterIndex++, itemId);
			}
			if (nodeId != null) {
				st.setLong(parameterIndex++, nodeId);
			}
			if (nodeValue != null) {
				st.setString(parameterIndex++, nodeValue);
			}
		    rs = st.executeQuery();
		    if (rs != null) {
				while(rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull())
						count = 0L;
				}
		        rs.close();
		    }
		    st.close();
		    conn.commit();

		    returnObj.setPages(count, (currentPage == null) ? 1L : currentPage.longValue(), (rowsPerPage == null) ? 0L : rowsPerPage.longValue());
		    if (count > 0L) {
				// Now retrieve all within the bounds
				// of what the user supplied.
				String query ="with PagedPublication as ("
				+ "  SELECT  pd.PUBLICATION_DETAIL_ID, pd.PUBLICATION_ID, "
				+ " pd.REPOSITORY_ID, pd.REPOSITORY_NAME, pd.ITEM_ID, "
				+ " pd.PK1, pd.PK2, pd.PK3, pd.PK4, pd.PK5, "
				+ " pd.NODE_ID, pd.NODE_VALUE, "
				+ " row_number() over (order by ";
					
				// The window orders by PUBLICATION_DETAIL_ID by default, while the outer ORDER BY
				// defaults to PUBLICATION_ID.
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += "pd." + sortBy;
				} else {
					query += "pd.PUBLICATION_DETAIL_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				query += " ) as RowNumber "
				+ "  FROM "
				+ " B_PUBLICATION_DETAIL AS pd "
				+ " \tWHERE "
				+ " (pd.PUBLICATION_ID = ?) ";
				
				// Create the where clause
				if (repositoryId != null) {
					query +=  " AND (pd.REPOSITORY_ID = ?) ";
				}  // if (repositoryId != null) {

				if (itemId != null) {
					query +=  " AND (pd.ITEM_ID = ?) ";
				}  //if (itemId != null) {

				if (nodeId != null) {
					query +=  " AND (pd.NODE_ID = ?) ";
				}  // if (nodeId != null) {

				if (nodeValue != null) {
					query +=  " AND (pd.NODE_VALUE = ?) ";
				}  // if (nodeValue != null) {

				query += ") select * from PagedPublication where ";
				
				// Now apply the row Number
				query += "RowNumber between ? and ? ";

				// Now apply the order by
				query += "order by ";
				
				if (sortBy != null && sortBy.trim().length() > 0) {
					query += sortBy;
				} else {
					query += "PUBLICATION_ID";
				}

				if (sortAsc) {
					query += " ASC";
				} else {
					query += " DESC";
				}

				logger.log(Level.INFO, "query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				st.setLong(parameterIndex++, publicationId);
				if (repositoryId != null) {
					st.setLong(parameterIndex++, repositoryId);
				}
				if (itemId != null) {
					st.setLong(parameterIndex++, itemId);
				}
				if (nodeId != null) {
					st.setLong(parameterIndex++, nodeId);
				}
				if (nodeValue != null) {
					st.setString(parameterIndex++, nodeValue);
				}

				st.setLong(parameterIndex++, returnObj.getStartRow());
				st.setLong(parameterIndex++, returnObj.getEndRow());
			    rs = st.executeQuery();
			    if (rs != null) {
					while(rs.next()) {
						BpublicationDetail pub = new BpublicationDetail();
						
						long longVal = rs.getLong(1);
						if (!rs.wasNull()) 
							pub.setPublicationDetailId(new Long(longVal));
						
						longVal = rs.getLong(2);
						// The parent publication is attached as a new object holding only its id.
						if (!rs.wasNull()) {
							Bpublication bpub = new Bpublication();
							bpub.setPublicationId(new Long(longVal));
							pub.setBpublication(bpub);
						}
						
						longVal = rs.getLong(3);
						if (!rs.wasNull()) 
							pub.setRepositoryId(new Long(longVal));

						String strVal = rs.getString(4);
						if (!rs.wasNull()) 
							pub.setRepositoryName(strVal);
						
						longVal = rs.getLong(5);
						if (!rs.wasNull()) 
							pub.setItemId(new Long(longVal));

						strVal = rs.getString(6);
						if (!rs.wasNull()) 
							pub.setPk1(strVal);
						
						strVal = rs.getString(7);
						if (!rs.wasNull()) 
							pub.setPk2(strVal);
						
						strVal = rs.getString(8);
						if (!rs.wasNull()) 
							pub.setPk3(strVal);
						
						strVal = rs.getString(9);
						if (!rs.wasNull()) 
							pub.setPk4(strVal);
						
						strVal = rs.getString(10);
						if (!rs.wasNull()) 
							pub.setPk5(strVal);

						
						longVal = rs.getLong(11);
						if (!rs.wasNull()) 
							pub.setNodeId(new Long(longVal));

						strVal = rs.getString(12);
						if (!rs.wasNull()) 
							pub.setNodeValue(strVal);
						
						returnObj.add(pub);
					}

			        rs.close();
			    }
			    st.close();
			    conn.commit();
				
		    }  // if (count > 0L) {
			
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.getPublicationItemHistoryList", vargs, e, bsession);
		} finally {
			if (null != rs)
				try { rs.close(); } catch (Exception e2) {}
			if (null != st)
				try { st.close(); } catch (Exception e2) {}
			try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {}
		}		

		logger.info("Exit");
		return returnObj;
	}

	/**
	 * Stores the given publication in the database as a new record.
	 * 
	 * @param publication Publication object to store.
	 * @return always null.
	 */
	public Long storePublication(Bpublication publication, Bsession currBusinessSession) throws CatalogException {
		// Inserts the publication as a new record: any incoming id is cleared and the creation
		// date is set to now before saving.
		Long styleMapId = null;
		if (publication == null) {
			logger.severe("Publication is null.");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublication.invalid", vargs, currBusinessSession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			// Clearing the id makes saveOrUpdate insert, so an existing publication passed in is
			// saved as a new row.
			publication.setPublicationId(null);
			publication.setCreationDate(new Timestamp(System.currentTimeMillis()));
			session.saveOrUpdate(publication);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			logger.severe("EXCEPTION:  " + e.getMessage());
			logger.severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {
					((publication.getName() == null) ? "" : publication.getName())
					, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublication", vargs, e, currBusinessSession);
		} finally {
			try { if (chSession != null) chSession.closeIfLocal(); } catch (Exception e) {
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = {
						((publication.getName() == null) ? "" : publication.getName())
						, e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePublication", vargs, e, currBusinessSession);
			}
		}

		logger.finest("Exit");
		return styleMapId;
	}

	/**
	 * Stores the given publication detail in the database.
	 * 
	 * @param pubDetail Publication detail object to store.
	 * @return always null.
	 */
	public Long storePublicationDetail(BpublicationDetail pubDetail, Bsession currBusinessSession) throws CatalogException {
		// Saves the detail with saveOrUpdate as given, so its id decides between insert and
		// update.
		Long styleMapId = null;
		if (pubDetail == null) {
			logger.severe("Publication detail is null.");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublicationDetail.invalid", vargs, currBusinessSession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			session.saveOrUpdate(pubDetail);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			logger.severe("EXCEPTION:  " + e.getMessage());
			logger.severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			
			Object[] vargs = {e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.storePublicationDetail", vargs, e, currBusinessSession);
		} finally {
			try { if (chSession != null) chSession.closeIfLocal(); } catch (Exception e) {
				logger.severe("EXCEPTION:-- " + e.getMessage());
				logger.severe(e);
				Object[] vargs = {e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storePublicationDetail", vargs, e, currBusinessSession);
			}
		}

		logger.finest("Exit");
		return styleMapId;
	}

    public PagedArrayList<BstyleMapGroup> getPagedStyleMapGroupList(Long styleMapGroupType, Long currentPage, Long rowsPerPage,
                                                                    String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
        // Counts the style map groups visible under the SQL permission clause from
        // DataAccessHelper.getSQLPermissionClause, pages their ids with row_number(), then loads
        // the objects through getStyleMapGroupListLite and returns them in the paged id order,
        // filling creator and updater logins through AdminFacade on the same JDBC connection.
        PagedArrayList<BstyleMapGroup> listObject = new PagedArrayList<BstyleMapGroup>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection cnx = customConnection.getConnection();
            logger.log(Level.INFO, "Enter");
            //get the count
            long count = 0;
            String query = "SELECT COUNT(*) AS cnt FROM B_STYLE_MAP_GROUP obj";
            if (styleMapGroupType != null) {
                query += " WHERE GROUP_TYPE=?";
            }

            //check for permissions as well
            String sharedClause = DataAccessHelper.getSQLPermissionClause(new BstyleMapGroup(), "obj", "STYLE_MAP_GROUP_ID", true, bsession);
            // The permission clause is joined with AND after the type filter, or opens the WHERE
            // clause when there is no type filter.
            if (sharedClause != null && sharedClause.length() > 0) {
                if (styleMapGroupType != null) {
                    query += " AND " + sharedClause;
                } else {
                    query += " WHERE " + sharedClause;
                }
            }

            logger.log(Level.INFO, "countQuery=" + query);

            int argIndex = 1;
            st = cnx.prepareStatement(query);
            if (styleMapGroupType != null) {
                st.setLong(argIndex++, styleMapGroupType);
            }
            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }
            st.close();
            cnx.commit();
            if (currentPage == null) {
                currentPage = new Long(1);
            }
            if (rowsPerPage == null) {
                rowsPerPage = new Long(0);
            }
            // Null page and row values were defaulted to 1 and 0 just above.
            listObject.setPages(count, currentPage.longValue(), rowsPerPage.longValue());

            if (count > 0) {
                query = "with PagedResult as ( SELECT obj.STYLE_MAP_GROUP_ID, row_number() over (order by ";
                // only plain column names are accepted as sort column
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.trim().matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy.trim();
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    // The default order is NAME ascending; sortAsc has no effect then.
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_STYLE_MAP_GROUP obj";
                if (styleMapGroupType != null) {
                    query += " WHERE GROUP_TYPE=?";
                }
                //check for permissions as well
                if (sharedClause != null && sharedClause.length() > 0) {
                    if (styleMapGroupType != null) {
                        query += " AND " + sharedClause;
                    } else {
                        query += " WHERE " + sharedClause;
                    }
                }
                query += ") select * from PagedResult where ";
                query += "RowNumber between ? and ? ";

                logger.log(Level.INFO, "query=" + query);

                argIndex = 1;
                st = cnx.prepareStatement(query);
                if (styleMapGroupType != null) {
                    st.setLong(argIndex++, styleMapGroupType);
                }
                st.setLong(argIndex++, listObject.getStartRow());
                st.setLong(argIndex++, listObject.getEndRow());

                // Stays null only if the driver returns no result set, in which case no objects
                // are loaded.
                ArrayList<Long> listOfId = null;
                rs = st.executeQuery();
                if (rs != null) {
                    listOfId = new ArrayList<Long>();
                    while (rs.next()) {
                        long id = rs.getLong(1);
                        if (!rs.wasNull()) {
                            listOfId.add(new Long(id));
                        }
                    }
                    rs.close();
                }
                st.close();
                cnx.commit();

                // now get lite info
                if (listOfId != null && listOfId.size() > 0) {
                    // One HQL query loads all paged groups; the map is then read in the paged id
                    // order, since the query result has no order.
                    HashMap<Long, BstyleMapGroup> objMap = getStyleMapGroupListLite(bsession, listOfId);
                    // and make sure they are in proper sorted order
                    for (Long id : listOfId) {
                        BstyleMapGroup obj = objMap.get(id);
                        // Ids missing from the map, such as rows removed in between, are skipped.
                        if (obj != null) {
                            if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null) {
                                // A missing login is looked up from the user id on the same JDBC
                                // connection.
                                obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), cnx));
                            }
                            if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null) {
                                obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), cnx));
                            }
                            listObject.add(objMap.get(id));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] args = new Object[]{};
            throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getStyleMapGroup", args, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        logger.log(Level.INFO, "Exit");
        return listObject;
    }

    /**
     * Loads the groups with the given ids with one IN query and returns them keyed by id. Query
     * failures are logged and an empty map is returned rather than thrown; only a failure to close
     * the session throws.
     */
    public HashMap<Long, BstyleMapGroup> getStyleMapGroupListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        HashMap<Long, BstyleMapGroup> returnMap = new HashMap<Long, BstyleMapGroup>();
        List<BstyleMapGroup> objList = new ArrayList<BstyleMapGroup>();
        CustomHibernateSession chSession = null;

        try {
            logger.log(Level.FINE, "Enter");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("styleMapGroupId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            objList = DataAccessHelper.executeQuery(bsession, session, new BstyleMapGroup(), searchCriteria, sortCriteria);

            if (objList != null && objList.size() > 0) {
                for (BstyleMapGroup obj : objList) {
                    returnMap.put(obj.getStyleMapGroupId(), obj);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object[] args = new Object[]{};
                throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getStyleMapGroup", args, ex, bsession);
            }
        }
        logger.log(Level.FINE, "Exit");
        return returnMap;
    }

    public PagedArrayList<BpubContextGroup> getPagedPubContextGroupList(Long pubContextGroupType, Long currentPage, Long rowsPerPage,
                                                                        String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
        // The same count, window and lite-load pattern as getPagedStyleMapGroupList, for context
        // groups.
        PagedArrayList<BpubContextGroup> listObject = new PagedArrayList<BpubContextGroup>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection cnx = customConnection.getConnection();
            //get the count
            long count = 0;
            String query = "SELECT COUNT(*) AS cnt FROM B_PUB_CONTEXT_GROUP obj";
            if (pubContextGroupType != null) {
                query += " WHERE GROUP_TYPE=?";
            }

            //check for permissions as well
            String sharedClause = DataAccessHelper.getSQLPermissionClause(new BpubContextGroup(), "obj", "PUB_CONTEXT_GROUP_ID", true, bsession);
            // The permission clause is joined with AND after the type filter, or opens the WHERE
            // clause when there is no type filter.
            if (sharedClause != null && sharedClause.length() > 0) {
                if (pubContextGroupType != null) {
                    query += " AND " + sharedClause;
                } else {
                    query += " WHERE " + sharedClause;
                }
            }

            logger.log(Level.INFO, "countQuery=" + query);

            int argIndex = 1;
            st = cnx.prepareStatement(query);
            if (pubContextGroupType != null) {
                st.setLong(argIndex++, pubContextGroupType);
            }
            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }
            st.close();
            cnx.commit();
            if (currentPage == null) {
                currentPage = new Long(1);
            }
            if (rowsPerPage == null) {
                rowsPerPage = new Long(0);
            }
            listObject.setPages(count, currentPage.longValue(), rowsPerPage.longValue());

            if (count > 0) {
                query = "with PagedResult as ( SELECT obj.PUB_CONTEXT_GROUP_ID, row_number() over (order by ";
                // only plain column names are accepted as sort column
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.trim().matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy.trim();
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    // The default order is NAME ascending; sortAsc has no effect then.
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_PUB_CONTEXT_GROUP obj";
                if (pubContextGroupType != null) {
                    query += " WHERE GROUP_TYPE=?";
                }
                //check for permissions as well
                if (sharedClause != null && sharedClause.length() > 0) {
                    if (pubContextGroupType != null) {
                        query += " AND " + sharedClause;
                    } else {
                        query += " WHERE " + sharedClause;
                    }
                }
                query += ") select * from PagedResult where ";
                query += "RowNumber between ? and ? ";

                logger.log(Level.INFO, "query=" + query);

                argIndex = 1;
                st = cnx.prepareStatement(query);
                if (pubContextGroupType != null) {
                    st.setLong(argIndex++, pubContextGroupType);
                }
                st.setLong(argIndex++, listObject.getStartRow());
                st.setLong(argIndex++, listObject.getEndRow());

                ArrayList<Long> listOfId = null;
                rs = st.executeQuery();
                if (rs != null) {
                    listOfId = new ArrayList<Long>();
                    while (rs.next()) {
                        long id = rs.getLong(1);
                        if (!rs.wasNull()) {
                            listOfId.add(new Long(id));
                        }
                    }
                    rs.close();
                }
                st.close();
                cnx.commit();

                // now get lite info
                if (listOfId != null && listOfId.size() > 0) {
                    // Objects are loaded in one query and re-sorted into the paged id order below.
                    HashMap<Long, BpubContextGroup> objMap = getPubContextGroupListLite(bsession, listOfId);
                    // and make sure they are in proper sorted order
                    for (Long id : listOfId) {
                        BpubContextGroup obj = objMap.get(id);
                        if (obj != null) {
                            if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null) {
                                obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), cnx));
                            }
                            if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null) {
                                obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), cnx));
                            }
                            listObject.add(objMap.get(id));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] args = new Object[]{};
            throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getPubContextGroup", args, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        logger.log(Level.INFO, "Exit");
        return listObject;
    }

    /**
     * Loads the context groups with the given ids with one IN query, keyed by id. Query failures
     * are logged and an empty map is returned; only a close failure throws.
     */
    public HashMap<Long, BpubContextGroup> getPubContextGroupListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        HashMap<Long, BpubContextGroup> returnMap = new HashMap<Long, BpubContextGroup>();
        List<BpubContextGroup> objList = new ArrayList<BpubContextGroup>();
        CustomHibernateSession chSession = null;

        try {
            logger.log(Level.FINE, "Enter");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("pubContextGroupId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            objList = DataAccessHelper.executeQuery(bsession, session, new BpubContextGroup(), searchCriteria, sortCriteria);

            if (objList != null && objList.size() > 0) {
                for (BpubContextGroup obj : objList) {
                    returnMap.put(obj.getPubContextGroupId(), obj);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object[] args = new Object[]{};
                throw new CatalogException("pub.facade", "pubContextGroup.facade.error.getPubContextGroup", args, ex, bsession);
            }
        }
        logger.log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Renumbers the groups 1, 2, 3 and so on in list order, writing each SEQUENCE_NUM with one
     * prepared UPDATE and committing once at the end. The objects in the list get the new numbers
     * too. Errors are logged at FINE and not rethrown, so callers see no failure.
     */
    public void saveSequenceStyleMapGroup(ArrayList<BstyleMapGroup> seqList, Bsession bsession) throws CatalogException {
        PreparedStatement stmt = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection cnx = customConnection.getConnection();
            logger.log(Level.INFO, "Enter");

            if (seqList != null && seqList.size() > 0) {
                String query = "UPDATE B_STYLE_MAP_GROUP SET SEQUENCE_NUM = ?";
                // Add where conditions 
                query += " WHERE  STYLE_MAP_GROUP_ID = ?";
                logger.log(Level.FINE, "stmt: " + query);

                stmt = cnx.prepareStatement(query);

                long s = 1;
                for (BstyleMapGroup csd : seqList) {
                    // A list of three groups gives them 1, 2 and 3, whatever numbers they had
                    // before.
                    csd.setSequenceNum(new Long(s++));
                    stmt.setLong(1, csd.getSequenceNum().longValue());
                    stmt.setLong(2, csd.getStyleMapGroupId());
                    stmt.executeUpdate();
                }
                stmt.close();
                // A single commit covers every update; if one fails, the catch skips it and the
                // connection is closed without this commit.
                cnx.commit();
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "\nsaveSequence: " + ex.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        logger.log(Level.INFO, "Exit");
    }

	/**
	 * Save the order of the list
	 * 
	 */
	public void saveSequencePubContextGroup(ArrayList<BpubContextGroup> seqList, Bsession bsession) throws CatalogException {
		// Renumbers the context groups 1, 2, 3 and so on in list order with one prepared UPDATE
		// and one commit. Errors are logged at FINE and not rethrown.
		PreparedStatement stmt = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			logger.log(Level.INFO,"Enter");
			if (seqList != null && seqList.size() > 0) 
			{
				String sql = "UPDATE B_PUB_CONTEXT_GROUP SET SEQUENCE_NUM = ? WHERE  PUB_CONTEXT_GROUP_ID = ?";
				logger.log(Level.FINE,"stmt: " + sql);
				stmt = conn.prepareStatement(sql);
				
				long seqNum = 1;
				for (BpubContextGroup csd : seqList) 
				{
					// The in-memory objects receive the same numbers that are written.
					csd.setSequenceNum(seqNum++);
					stmt.setLong(1, csd.getSequenceNum());
					stmt.setLong(2, csd.getPubContextGroupId());
					stmt.executeUpdate();
				}
				stmt.close();
				conn.commit();
			}
		} 
		catch (Exception e)
		{
			logger.log(Level.FINE,"\nsaveSequence: " + e.getMessage());
		}
		finally
		{
			try { if (stmt != null) stmt.close();  } catch (Exception ign) { }
			try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception ignore) {}
		}
		logger.log(Level.INFO,"Exit");
	}

	public List<BpubContext> getPubContextListByRepoId(Long repoId, String sortBy, boolean isLite, Bsession bsession)
			throws Exception {

		// Loads every context, with no type filter, and keeps those whose first map rep, in the
		// set's iteration order, has a master repository whose getRepositoryId matches repoId by
		// intValue; with a null repoId, keeps every context that has a map rep. Children are
		// loaded for the kept contexts.
		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<com.mitevan.epim.shared.da.SortCriteria> sortCriteriaList = new ArrayList<com.mitevan.epim.shared.da.SortCriteria>();
			SortCriteria nameSortCriteria = null;
			if (sortBy != null && sortBy.length() != 0) {
				nameSortCriteria = new SortCriteria(sortBy);
				sortCriteriaList.add(nameSortCriteria);
			}

			List<BpubContext> tempList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session,
					new BpubContext(), searchCriteriaList, sortCriteriaList);
			if (tempList != null && tempList.size() > 0) {
				for (BpubContext pubContext : tempList) {
					Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
					// Contexts without map reps are never kept.
					if (iter.hasNext()) {
						BpubContextMapRep pubContextMapRep = iter.next();

						if (repoId != null) {
						if (pubContextMapRep != null
								&& pubContextMapRep.getBmasterRepository().getRepositoryId().intValue() == repoId.intValue())
							pubContextList.add(pubContext);
						} else
							pubContextList.add(pubContext);
					}
				}
			}
			if (pubContextList != null && pubContextList.size() > 0) {
				for (BpubContext pubContext : pubContextList) {
					loadPubContextRepoInfo(pubContext, bsession, session);
		            if (!isLite)
		            	loadPubContextMappingInfo(pubContext, bsession, session);
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	public List<BenablePubSection> getEnablePubSectionListByPublicationId(Long pubId, Bsession bsession) throws CatalogException
	{
		// Loads the sections whose publicationId property equals pubId, unsorted; every failure is
		// wrapped.
		List<BenablePubSection> retList = null;
		CustomHibernateSession chSession = null;
		try {
			logger.log(Level.INFO,"Enter - id: " + pubId);
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); 
			SearchCriteria mySearchCriteria;
			//find all sections from the given pubId
			mySearchCriteria = new SearchCriteria("publicationId", "=", pubId);
			searchCriteria.add(mySearchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubSection(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {pubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubSectionList", vargs, e, bsession);
		}
		finally
		{
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}

		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	/**
	 * Returns how many levels the section tree of a publication has: a recursive CTE walks from
	 * root sections (parentId 0) down the children and takes the deepest level, plus one. Example:
	 * root, child and grandchild reach levels 0, 1 and 2, so 3 is returned. With no root section,
	 * the maximum is SQL NULL, which getInt reads as 0, so 1 is returned.
	 */
	public int getEnableSectionMax(Long enablePubId) throws Exception {
		PreparedStatement countSt = null;
		ResultSet countRs = null;
		int count = 0;
		CustomDbConnection customConnection = null;
		try {
			logger.log(Level.FINE,"Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// The publication id is written into the SQL text.
			String countQuery = "WITH DirectReports (parentId, id, Level1) AS (SELECT s.parentId, s.id, 0 as Level1 FROM b_enable_pub_section s WHERE parentId =0 and publicationId="
					+ enablePubId + " UNION ALL SELECT s.parentId, s.id, Level1 + 1 FROM b_enable_pub_section s INNER JOIN DirectReports d ON s.parentId = d.id) SELECT max(Level1) FROM DirectReports";
			logger.log(Level.FINE,"countQuery: " + countQuery);
			countSt = conn.prepareStatement(countQuery);
			countRs = countSt.executeQuery();

			countRs.next();
			count = countRs.getInt(1);
			// Levels start at 0, so one is added to turn the deepest level into a count.
			return count + 1; //accounting for 0 starting index

		} catch (Exception ex) {
			// Exceptions are rethrown unchanged.
			throw ex;
		} finally {
			if (countRs != null)
				countRs.close();
			if (countSt != null)
				countSt.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}
	}

	public BenablePub getEnablePub(Long id, Bsession bsession) throws CatalogException
	{
		// Loads the enable publication with the given "Id"; only a single match is returned,
		// otherwise null.
		BenablePub retObj = null;
		CustomHibernateSession chSession = null;
		try {
			logger.log(Level.INFO,"Enter - id: " + id);
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session =chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); 
			SearchCriteria mySearchCriteria = new SearchCriteria("Id", "=", id);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BenablePub> list = DataAccessHelper.executeQuery(bsession, session, new BenablePub(), searchCriteria, sortCriteria);
			if (list.size() == 1)
			{
				retObj = list.get(0);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {id, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally
		{
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}
		logger.log(Level.INFO,"Exit");
		return(retObj);
	}

	public List<BenablePubProduct> getEnableProductByPubId(Long enablePubId, Bsession bsession) throws CatalogException {
		// Loads the products of an enable publication ordered by sequenceNo ascending.
		List<BenablePubProduct> retList = new ArrayList<BenablePubProduct>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("publicationId", "=", enablePubId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("sequenceNo");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubProduct(), searchCriteriaList, sortCriteriaList);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {enablePubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally {
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}
		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public List<BenablePubItemSeq> getEnableItemByPubId(Long enablePubId, Bsession bsession) throws CatalogException {
		// Loads the item sequence rows of an enable publication ordered by sequenceNo ascending.
		List<BenablePubItemSeq> retList = new ArrayList<BenablePubItemSeq>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("publicationId", "=", enablePubId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("sequenceNo");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubItemSeq(), searchCriteriaList, sortCriteriaList);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {enablePubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally {
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}
		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public List<BenablePubSection> getEnableSectionByPubId(Long enablePubId, Bsession bsession) throws CatalogException
	{
		// Loads the sections of an enable publication ordered by parentId and then sequenceNo, so
		// siblings come out in their set order.
		List<BenablePubSection> retList = null;
		CustomHibernateSession chSession = null;
		try {
			logger.log(Level.INFO,"Enter - id: " + enablePubId);
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("publicationId", "=", enablePubId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("parentId");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);
			sortCriteria = new SortCriteria("sequenceNo");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubSection(), searchCriteriaList, sortCriteriaList);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {enablePubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally {
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}

		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public List<Long> getRootRepoItemIdSetFromEnablePub(BenablePub enablePub, Bsession bsession) throws Exception
	{
		// Returns the snapshot item ids matching the products of an enable publication. The join
		// condition is built from the root repository's primary key attributes: PK1 is required,
		// PK2 to PK5 are added when present. Example with keys 1 and 2 mapped to attributes 101
		// and 205: "pp.PK1=sn.f_101 and pp.PK2=sn.f_205". The snapshot table name is B_SNAPSHOT_
		// followed by the root repository id.
		PreparedStatement st = null;
		ResultSet rs = null;
		List<Long> itemIdList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;
		try {
			logger.log(Level.FINE,"Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			MasterRepositoryObject rootRepoObj = rf_.getMasterRepository(enablePub.getRootRepositoryId(), bsession);
			HashMap<Long, BformatAttr> pkAttrMap = rootRepoObj.getPkFormatAttrMap();
			// The key is cast to long so autoboxing yields a Long; an int literal would box to
			// Integer and never match a Long key.
			BformatAttr pkAttr = pkAttrMap.get((long) 1);
			String pkStr = "pp.PK1=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 2);
			if (pkAttr != null)
				pkStr += " and pp.PK2=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 3);
			if (pkAttr != null)
				pkStr += " and pp.PK3=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 4);
			if (pkAttr != null)
				pkStr += " and pp.PK4=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 5);
			if (pkAttr != null)
				pkStr += " and pp.PK5=sn.f_" + pkAttr.getFormatAttrId();
			// The publication id and root repository id are written into the SQL text.
			String countQuery = "select sn.ITEM_ID from enable_pub_product pp, enable_pub_section ps, B_SNAPSHOT_"
					+ enablePub.getRootRepositoryId() + " sn where " + "ps.publicationid=" + enablePub.getId()
					+ " and  ps.id=pp.sectionid and (" + pkStr + ")";
			logger.log(Level.FINE,"countQuery: " + countQuery);
			st = conn.prepareStatement(countQuery);
			rs = st.executeQuery();
			while (rs.next()) {
				// One entry per matching row; an item matched by several products appears several
				// times.
				itemIdList.add(rs.getLong(1));
			}
			return (itemIdList);
		} catch (Exception ex) {
			// Exceptions are rethrown unchanged.
			throw ex;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}
	}

    /**
     * get Pub context information by pub context Id.  
     * 
     * @param pubContextId
     * @param bsession
     * @return BpubContext indicated by the id
     * @throws Exception
     */
	public BpubContext getPubContext(Long pubContextId, Bsession bsession)
			throws Exception {
		// Returns the context with all children, first from the export template cache keyed by
		// user and context id, otherwise from the database; a loaded context is then stored in the
		// cache under the user id. Store paths in this class call removeExportTemplate with the
		// context id after committing.
		BpubContext pubContext = null;
		CustomHibernateSession chSession = null;
		logger.info("Enter - ");
		try {
			// try to load from memory first
			pubContext = DataCacheManager.getExportTemplate(bsession.getBuser().getUserId(), pubContextId, bsession);
			if (pubContext != null) {
				// Returns from inside the try; chSession is still null, so finally has nothing to
				// close.
				return pubContext;
			}
			
			// not in memory, load from db
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("pubContextId",
					"=", pubContextId);
			searchCriteriaList.add(searchCriteria);
			ArrayList<com.mitevan.epim.shared.da.SortCriteria> sortCriteriaList = new ArrayList<com.mitevan.epim.shared.da.SortCriteria>();
			List<BpubContext> pubContextList = (List<BpubContext>) DataAccessHelper
					.executeQuery(bsession, session, new BpubContext(),
							searchCriteriaList, sortCriteriaList);
			// Anything but exactly one match throws the not-found error, which passes through the
			// catch unchanged.
			if (pubContextList == null || pubContextList.size() != 1) {
				Object[] vargs = { pubContextId };
				throw new CatalogException("pub.facade",
						"pub.facade.error.getPubContext.notFound", vargs,
						bsession);
			}
			pubContext = pubContextList.get(0);
			loadPubContextRepoInfo(pubContext, bsession, session);
			loadPubContextMappingInfo(pubContext, bsession, session);
			if (pubContext != null) {
				// Touches every link relation while the session is open, before the context goes
				// into the cache.
				Iterator iter = pubContext.getBpubContextMapReps().iterator();
				while (iter.hasNext()) {
					BpubContextMapRep mapRep = (BpubContextMapRep) iter.next();
					Iterator linkIter = mapRep.getBpubCmRepLinkrels().iterator();
					while (linkIter.hasNext())
						linkIter.next();
				}
			}
			// Touches every mapping detail in the same way; mappings are always loaded on this
			// path.
			Iterator iter = pubContext.getBpubContextMappings().iterator();
			while (iter.hasNext()) 
			{
		        BpubContextMapping mapping = (BpubContextMapping)iter.next();		
		        Iterator linkIter = mapping.getBpubMappingDetails().iterator();
		        while (linkIter.hasNext())
		        	linkIter.next();
			}
			// Only a fully loaded context reaches the cache, since any earlier failure leaves
			// through the catch.
			DataCacheManager.putExportTemplate(bsession.getBuser().getUserId(), pubContext);
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { pubContextId, e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContext;
	}
}
