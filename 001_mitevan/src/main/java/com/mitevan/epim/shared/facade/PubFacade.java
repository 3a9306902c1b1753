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

/**
 * Facade for storing, reading and deleting style map groups and style maps. One shared instance is
 * built when the class loads, and getNewInstance builds a separate one. Each method opens its own
 * CustomHibernateSession from the factory and closes it with closeIfLocal in finally.
 */
public class PubFacade 
{
    protected static RepositoryFacade    rf_               = RepositoryFacade.getInstance();
	private SessionFactory               factory;
	private final static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	private static EnvironmentManager    envMgr = EnvironmentManager.getInstance();
	private final static String AUDIT_COMPONENT = "pub.facade";
	
	private static PubFacade instance_ = new PubFacade();
	
	private PubFacade ()
	{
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
	
	public static PubFacade getNewInstance ()
	{
		return new PubFacade ();
	}


	/** design element default comparator */
	public class DesignElementDefaultComparator implements Comparator<BdesignElement>
	{
	    /**
	     * A null sequence number sorts first. Two nulls give -1, and equal numbers give 1, so this
	     * comparator never returns 0 for two non-null elements. If a null element causes an
	     * exception, it is swallowed and 0 is returned.
	     */
	    @Override
	    public int compare(BdesignElement elm1, BdesignElement elm2)
	    {
	        int retValue = 0;
	        
	        try
	        {
	            if (elm1.getElementSeqNum() != null &&
	                elm2.getElementSeqNum() != null)
	            {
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
	            ;
	        }
	        
	        
	        return retValue;
	    }
	}

   
    /**
     * The name is required and must be unique among style map groups. A null or negative id marks
     * a new group. For a new group, the creator and creation time are set once; the last-update
     * fields are set on every save. The same object is returned after the commit.
     */
    public BstyleMapGroup storeStyleMapGroup(BstyleMapGroup styleMapGroup, Bsession bsession) throws CatalogException
    {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        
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
            trx = session.beginTransaction();
            
            String styleMapGroupName = styleMapGroup.getName();
            Long styleMapGroupId = styleMapGroup.getStyleMapGroupId();
            StringBuffer errorMsg = new StringBuffer();
            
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
                // The negative id is cleared to null so saveOrUpdate treats the object as new and
                // inserts it instead of updating it.
                styleMapGroup.setStyleMapGroupId(null);
                styleMapGroup.setCreatedBy(bsession.getBuser().getUserId());
                styleMapGroup.setCreationDatetime(new Timestamp (System.currentTimeMillis()));
            }
            // handle audit items
            styleMapGroup.setLastUpdateBy(bsession.getBuser().getUserId());
            styleMapGroup.setLastUpdateDatetime(new Timestamp (System.currentTimeMillis()));
            
            session.saveOrUpdate(styleMapGroup);
            DataAccessHelper.commitHibernateTrx (trx);
            
        }
        catch (Exception e)
        {
            logger.severe ("EXCEPTION:  " + e.getMessage());
            logger.severe (e);
            
            try
            {
                DataAccessHelper.handleSessionException (trx);
            }
            catch (Exception ee)
            {
                logger.severe ("Session EXCEPTION:  " + ee.getMessage());
            }
           
            // A CatalogException, such as the duplicate-name error, is rethrown unchanged so its
            // message key is kept. Any other failure is wrapped with the group name and the cause
            // message.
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
            // An exception thrown from this finally block replaces any exception already leaving
            // the try or catch block.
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
        
        return styleMapGroup;   
    }     

    /**
     * With no sort criteria, the first match is taken in whatever order the query returns. Null is
     * returned when no group has this name.
     */
    public BstyleMapGroup getStyleMapGroup (String styleMapGroupName, Bsession bsession) throws CatalogException
    {
        Session session = null;
        
        List<BstyleMapGroup> styleMapGroupList = null;
        BstyleMapGroup styleMapGroup = null;
        CustomHibernateSession chSession = null; 
        
        
        try
        {                                            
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

            // More than one match is accepted here; the by-id lookup below needs exactly one.
            if (styleMapGroupList.size() >= 1)
            {
                styleMapGroup = styleMapGroupList.get(0);
            }           
                      
        }
        catch (Exception e)
        {
            logger.log (Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {styleMapGroupName, e.getMessage()};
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
     * A group is returned only when the query finds exactly one row; zero rows give null.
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

            if (styleMapGroupList.size() == 1)
            {
                styleMapGroup = styleMapGroupList.get(0);
            }           
                          
        }
        catch (Exception e)
        {
            logger.log (Level.SEVERE, "EXCEPTION: " + e.getMessage());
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
     * Lists the style maps in the group, sorted by name, each as "name (label)". The label is the
     * localized "obj.dependency.style.map" message, with "Style Map" as the default. A null or
     * negative id gives an empty list without touching the database; an id of 0 is still queried.
     */
    public ArrayList<String> getStyleMapGroupDependencyList(Long styleMapGroupId, Bsession bsession) throws CatalogException
    {
        logger.finest("Enter - styleMapGroupId: " + styleMapGroupId);
        ArrayList<String> dependencyList = new ArrayList<String> ();
        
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
            SearchCriteria searchCriteria = new SearchCriteria ("bstyleMapGroup.styleMapGroupId", "=", styleMapGroupId);
            searchList.add(searchCriteria);        

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria ("name");
            sortCriteria.setAscending();    
            sortList.add(sortCriteria);
            
            List<BstyleMap> objList = DataAccessHelper.executeQuery (bsession, 
                                                                     session, 
                                                                     new BstyleMap(), 
                                                                     searchList, sortList);     
            
            Iterator<BstyleMap> iter = objList.iterator();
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
     * Lists the pub contexts whose mappings point at this style map, each as "name (label)". The
     * label is the localized "obj.dependency.pub.context" message, with "Pub Context" as the
     * default. A null or negative id gives an empty list without a query.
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
            StringBuffer sqlBuf = new StringBuffer (" select obj.bpubContext.");
            sqlBuf.append(propName);
            sqlBuf.append(" from ");
            sqlBuf.append("BpubContextMapping");
            sqlBuf.append(" as obj where obj.bstyleMap.styleMapId = :obj_id ");
            
            Query query = session.createQuery (sqlBuf.toString());
            // The id is bound as a named parameter; only the fixed property name is added to the
            // query text.
            query.setParameter("obj_id", styleMapId);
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
                    nameMap.put(name, name);
                }
                
                // The result follows HashMap key order, so the order of the query rows is not
                // kept.
                Iterator<String> iter = nameMap.keySet().iterator();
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
                // The finally block still closes the session on this early return.
                return dependencyList;
            }
                        
        }
        catch (Exception e)
        {  
            logger.severe("EXCEPTION: " + e.getMessage());
            logger.severe(e);
            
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
     * A group that still holds style maps is not deleted; the names of those style maps are
     * returned instead. An empty list means the delete was committed. A null group or a group
     * without an id is rejected before any session is opened.
     */
    public List<String> deleteStyleMapGroup (BstyleMapGroup styleMapGroup, Bsession bsession) throws Exception
    {
        if (styleMapGroup == null ||
            styleMapGroup.getStyleMapGroupId() == null)
        {
           String styleMapGroupName = "";
           if (styleMapGroup != null)
               styleMapGroupName = styleMapGroup.getName();
           Object vargs[] = {styleMapGroupName};
           throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMapGroup.invalidStyleMapGroup", vargs, bsession);
        }
        // The dependency check runs in its own session, before the delete transaction starts.
        List<String> dependencyList = this.getStyleMapGroupDependencyList(styleMapGroup.getStyleMapGroupId(), bsession);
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
                        
            // Unlike storeStyleMapGroup, a CatalogException thrown in the try block is also
            // wrapped here and is not rethrown as is.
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
        
        return new ArrayList<String>();    
    }  
    
    /**
     * Deletes only when no pub context uses the style map; otherwise the dependency names are
     * returned.
     */
    public List<String> deleteStyleMap (Long styleMapId, Bsession bsession) throws Exception 
    {
        boolean forceDelete = false;
        return deleteStyleMap (forceDelete, styleMapId, bsession);
    }   
    
    /**
     * Ids that are null, zero or negative are rejected here, while the dependency lookups only
     * skip null or negative ids. Without forceDelete, a style map used by any pub context is not
     * deleted and the names of those contexts are returned. With forceDelete, the mappings are
     * deleted first, then the design elements, then the style map, all in one transaction. An
     * empty returned list means the delete was committed.
     */
    public List<String> deleteStyleMap (boolean forceDelete, Long styleMapId, Bsession bsession) throws Exception
    {
        if (styleMapId == null || styleMapId <= 0)
        {
           String styleMapName = "";           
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
            if (forceDelete == false)
            {
                dependencyList = this.getStyleMapDependencyList(styleMapId, bsession);
            }
            
            if (forceDelete || (dependencyList != null && dependencyList.size() > 0))
            {
                // Returning here leaves the transaction without a commit, so nothing is deleted
                // and the caller only gets the dependency names.
                if (forceDelete == false)
                    return dependencyList;
                else
                {
                    // Find all the Pub Context Mapping that make use of this styleMap
                    HashMap<Long, Long> pubContextMappingIdMapByStyelMapId = null;
                    
                    pubContextMappingIdMapByStyelMapId = PubFacade.getPubContextMappingIdMapByStyelMapId(styleMapId, session);
                    
                    // delete all Pub Context Mapping objects
                    if (pubContextMappingIdMapByStyelMapId != null &&
                        pubContextMappingIdMapByStyelMapId.size() > 0)
                    {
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
            // A new instance that carries only the id is enough for session.delete to remove the
            // row by its identifier.
            delObj.setStyleMapId(styleMapId);            
            session.delete(delObj);
            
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
                        
            // Every failure, CatalogException included, is wrapped in a deleteStyleMap error that
            // carries the id and the cause message.
            Object vargs[] = {styleMapId, e.getMessage()};
            throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMap", vargs, e, bsession);  
            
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
                Object vargs[] = {styleMapId, e.getMessage()};
                throw new CatalogException (AUDIT_COMPONENT, "pub.facade.error.deleteStyleMap", vargs, e, bsession);
            }
        }
        
        logger.finest("Exit");
        
        return new ArrayList<String>();
    }
    
    
    public List<BstyleMapGroup> getStyleMapGroupList (Bsession bsession) throws Exception
    {
        // Sorts by sequenceNum by default.
        return getStyleMapGroupList ("sequenceNum", bsession);
    }
    
    public List<BstyleMapGroup> getStyleMapGroupList (Long styleMapGroupType, Bsession bsession) throws Exception
    {
        return getStyleMapGroupList (styleMapGroupType, "sequenceNum", bsession);
    }
    
    
    public List<BstyleMapGroup> getStyleMapGroupList (String sortBy, Bsession bsession) throws Exception    
    {
        // Passes a null group type and keeps the given sort property.
        return getStyleMapGroupList (null, sortBy, bsession);
    }
    
}
