package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade
  {
    private SessionFactory factory;

    // New instances of facades used.
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

    /**
   * This method returns a comma separated name list for the given publishing contexts. Publishing contexts
   * with type code 101 are deleted and left out of the list.
   * @param pcList List<BpubContext> A list of publishing contexts.
   * @param session Session The hibernate session holding the publishing contexts.
   * @param bsession Bsession User identifying information. 
   * @return String of comma separated publishing context names. 
   */
    public String constructPcNameList(List<BpubContext> pcList, Session session, Bsession bsession) throws Exception
      {
        // A null or empty list returns an empty string.
        String val = "";
        boolean first = true;
   
        if (pcList != null && pcList.size() > 0) 
          {
             Iterator<BpubContext> iter = pcList.iterator();
             PubFacade pubFacade = PubFacade.getNewInstance(); 
             
             while (iter.hasNext())
               {
                  BpubContext pubContext = (BpubContext) iter.next();
                  
                  // if publishing contexts are orphaned, delete them and not include the name in the
                  // list.
                  boolean isOrphanPcDeleted = false;
                  
                  // Contexts with type code 101 are deleted and left out of the list. Example:
                  // names A, B (type 101) and C give "A, C".
                  if (pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 101)  
                    {
                       // orphaned and delete publishing context.
                       Long pcId = pubContext.getPubContextId();
                                                
                       // Remove pubContext instance.
                       session.evict(pubContext);
                       // The context is evicted first so this session no longer tracks it, and the
                       // flush writes pending changes before deletePubContext removes the row and
                       // its associations.
                       session.flush();
                                        
                       // Delete Publishing Context and its associations.
                       pubFacade.deletePubContext(pcId, bsession);
                       isOrphanPcDeleted = true;
                    }
                                                                                                                             
                  if (!isOrphanPcDeleted) 
                    {
                       // The separator is added only between names that are kept, so a deleted
                       // first context does not produce a leading ", ".
                       if (first) 
                         {
                            first = false;
                         }
                       else     
                         {
                            val += ", ";
                         }                                     
                        val += pubContext.getName();
                    }
               }         
           } 
        return val;
      }
      
    /**
     * Delete a Link Relationship.
     *
     * @param linkRelationshipId - id of link relationship to delete.
     * @param bsession name, password, locale etc
     * @throws CatalogException
     * @return returnValue The return value is true if the link relationship was deleted.
     */
    public boolean deleteLinkRelationship(Long linkRelationshipId, Bsession bsession)
        throws CatalogException
    {

    	// The delete is passed on to the shared RepositoryLinkFacade.
    	return rlf_.deleteLinkRelationship(linkRelationshipId, bsession);  
    }
       
    /**
     * Delete the components of a Link Relationship (including its branches).
     *
     * @param linkRelationship - link rel whose components are deleted.
     * @param bsession name, password, locale etc
     * @throws CatalogException
     * @return returnValue The return value is true if the components were deleted.
     */
    public boolean deleteLinkRelationshipComponents(BlinkRelationship linkRelationship, Bsession bsession)
      throws CatalogException
    {
      // innocent until proven otherwise
      boolean returnValue = true;
      Transaction trx = null;

      CustomHibernateSession chSession = null;
      CustomDbConnection customConnection = null;
	
	  try
	  {
	    this.getLogger().log(Level.INFO, "Enter " + linkRelationship);
	    
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      		       	
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();

      trx = session.beginTransaction();
		  
      Long linkRelationshipId = linkRelationship.getLinkRelationshipId();

      // Delete associated Link Display Attributes
      String deleteClause = "from BlinkDisplayAttr lda where lda.blinkRelationshipByLinkRelationshipId.linkRelationshipId";
      String keyName = "id";
      Long id = linkRelationshipId;
      // Branch display attributes and operations are found through their child repository's
      // relationship, so child repositories are deleted last; deleting them earlier would leave
      // those branch rows unmatched.
      DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
	    
      // Also delete link display attributes for ALL branches.
      deleteClause =
		   	  "from BlinkDisplayAttr lda where lda.linkDisplayAttrId in " +
		   	    "(select lda2.linkDisplayAttrId from BlinkDisplayAttr lda2 " +
		  	 	     "where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";
      DataAccessHelper.sessionDelete(session,deleteClause);
		  
		  // Delete link operations for the parent repository.
		  deleteClause = "from BlinkOperation lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
		  // Delete link operations for ALL branches.
		  deleteClause = 
		  	  "from BlinkOperation lo where lo.linkOperationId in " +
		  	    "(select lda2.linkOperationId from BlinkOperation lda2 " +
		  	 	 "where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";
		  DataAccessHelper.sessionDelete(session,deleteClause);
		  
		  // For link type "0" the associated snapshot table indexes are dropped.
		  if (linkRelationship.getLinkTypeCode() != null && linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
	        Long parentRepoId = linkRelationship.getBmasterRepository().getMasterRepositoryId();
	        // The child repository list is read here, before the child repository rows are deleted
	        // further down in the same method.
	        List<BlinkChildRepository> childRepoList = rlf_.getLinkChildRepositoryList(linkRelationshipId, bsession);
	        Long childRepoId = getChildLinkRepId(childRepoList);
	        dropSnapshotIndexes(linkRelationshipId, parentRepoId, childRepoId, conn);
		  }
		  
		  // Join Conditions.
		  deleteClause = "from BlinkJoinCondition lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
		  // Repository links.
		  deleteClause = "from BrepositoryLink lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
		  // Now Link child repositories.
		  deleteClause = "from BlinkChildRepository lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
      // Commit operations.
	    trx.commit();
	  }
	  catch (Exception e)
	  {
		  // Any failure is rolled back through handleSessionException and rethrown as a
		  // CatalogException carrying the relationship. A failure while closing the session in the
		  // finally block throws its own CatalogException, which replaces one already in flight.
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
		  
		  Object vargs[] = {linkRelationship};
		  throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
	  }
	  finally
      {
		  try
    	{
          if (chSession != null)
		    {
            chSession.closeIfLocal();
		    }
    	}
	    catch (Exception e)
	    {
          this.getLogger().log(Level.SEVERE,"EXCEPTION: " +  e.getMessage());		   
          Object vargs[] = {};
          throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
	    }
		  
      try
      {
          if (customConnection != null)
      		{
                // Errors while closing the connection are ignored, so they never replace the
                // method's result or an exception already thrown.
                customConnection.closeIfLocal();
      		}
      }
      catch (Exception e)
      {
         
      }
      }

    this.getLogger().log(Level.INFO, "Exit");
    // The method returns true on every normal exit, because each failure leaves through a
    // CatalogException.
    return returnValue;
  }
    
    private static String constructDependencies(List<String> dependencyList) throws Exception{
    	String result = "";
    	// Joins the entries with ", ", for example ["a", "b"] gives "a, b"; a null or empty list
    	// gives "".
    	if (dependencyList != null && dependencyList.size() > 0){
    		result = dependencyList.get(0);
    		for (int i = 1; i < dependencyList.size(); i++){
	            result += ", " + dependencyList.get(i);
    		}
    		return result;
    	}
    	else
    		return result;
    }
    
    /** This method deletes the link Definition.
     * 
     * @param linkRelationshipId - the link relationship id.
     * @param bsession name, password, locale etc
     * @return true if the link relationship was deleted.
     * @throws CatalogException
     */
    public boolean deleteLinkRelationshipShell(Long linkRelationshipId, Bsession bsession) throws CatalogException
    {
    	// innocent until proven otherwise
        boolean returnValue = true;
   
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        
   	    this.getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

   	    try
   	    {
   	    	chSession = new CustomHibernateSession(factory);
   	    	org.hibernate.Session session = chSession.getSession();
    	
   	    	trx = session.beginTransaction();

   	        // Delete the Link Relationship.
   	        DataAccessHelper.sessionDelete(session,"from BlinkRelationship lr where lr.linkRelationshipId", "id",linkRelationshipId);

   	        DataAccessHelper.commitHibernateTrx(trx);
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

    		Object vargs[] = {linkRelationshipId};
    		throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
    	}
    	finally
    	{
    		try
    		{
    			if (chSession != null)
    			{
    				chSession.closeIfLocal();
    			}
    		}
    		catch (Exception e)
    		{
    			this.getLogger().log(Level.SEVERE,"EXCEPTION: " +  e.getMessage());		   
    			Object vargs[] = {};
    			throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
    		}
    	}
  
    	this.getLogger().log(Level.INFO, "Exit");
   	    return returnValue;
    }
    
    private static Long getChildLinkRepId(List<BlinkChildRepository> childRepoList) throws Exception{
    	Long returnValue = null;
    	if (childRepoList != null){
    		Iterator<BlinkChildRepository> childIter = childRepoList.iterator();
    		while (childIter.hasNext()){
	            BlinkChildRepository childRepLink = (BlinkChildRepository) childIter.next();
	            BmasterRepository childRep = childRepLink.getBmasterRepository();
	            // Each pass overwrites the result, so with several children only the last one's
	            // master repository id is returned. A null or empty list gives null.
	            returnValue = childRep.getMasterRepositoryId();
    		}
    		return returnValue;
    	}
    	else
    		return returnValue;    	
    }

    
    private static boolean isChildRepoSortAttrPriKey(List<BlinkChildRepository> blinkChildRepositoryList)
    throws Exception{    
    	boolean retValue = false;
    	BformatAttr sortAttr = null;
    	
    	// Only the first child repository is checked. The result is true only when its sort
    	// attribute, reloaded through FmtAttrManager, has a primary key sequence number above
    	// zero; a null or empty list, a missing attribute or a null sequence gives false.
    	if (blinkChildRepositoryList != null && blinkChildRepositoryList.size() > 0){
    		Iterator<BlinkChildRepository> iter = blinkChildRepositoryList.iterator();
    		BlinkChildRepository child = iter.next();

    		sortAttr = child.getBformatAttrBySortFormatAttrId();
    		if (sortAttr != null){
		        BformatAttr thisSortAttr = FmtAttrManager.getInstance().getFormatAttrObj(sortAttr.getFormatAttrId());
		        if (thisSortAttr != null){
			        Long priKeySeq = thisSortAttr.getPkeySeqNum();
			        if (priKeySeq != null) {
			          int priKeySeqInt = priKeySeq.intValue();
			          if (priKeySeqInt > 0){
				        retValue = true;
			          }
			        }
		        }
    		}
    	}
	
    	return retValue;
    }

    
    /**
     * This method stores the Link Relationship top level data.
     * @param blinkRelationship
     * @param bsession name, password, locale etc
     * @return the stored link relationship.
     * @throws CatalogException 
     */
  public BlinkRelationship storeLinkRelationshipMainEntry(BlinkRelationship blinkRelationship, Bsession bsession) throws CatalogException
	{

    Transaction trx = null;
    CustomHibernateSession chSession = null;
		
		// Store main metadata entry.
      try 
        {
          this.getLogger().log(Level.INFO, "Enter - blinkRelationship: " + blinkRelationship.getName());

          chSession = new CustomHibernateSession(factory);
          org.hibernate.Session session = chSession.getSession();

          trx = session.beginTransaction();
          
          // A negative id marks a new entry.
          if(blinkRelationship.getLinkRelationshipId()!=null && blinkRelationship.getLinkRelationshipId().intValue()<0)
          {
        	  // Clearing a negative id lets saveOrUpdate treat the entry as new and insert it. The
        	  // returned object is the same instance that was passed in.
        	  blinkRelationship.setLinkRelationshipId(null);        	  
          }
          
          // Main metadata entry.
          session.saveOrUpdate(blinkRelationship);
          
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
          
          // CatalogExceptions pass through unchanged; any other exception is wrapped with the
          // relationship name.
          if( e instanceof CatalogException )
        	  throw (CatalogException) e;
          
          Object vargs[] = {blinkRelationship.getName()};
          throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
        }
      finally
	      {
      	  try
	        {
            if (chSession != null)
              {
                chSession.closeIfLocal();
              }
          }
      	catch (Exception e)
        { 
            this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());		   
            Object vargs[] = {blinkRelationship.getName()};
            throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            
        }
	      }
		
  this.getLogger().log(Level.INFO, "Exit");
		return blinkRelationship;
	}
}
