package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Reads and deletes security records. Each method opens its own CustomHibernateSession from
 * factory, releases it through closeIfLocal in finally, and reports failures as CatalogException
 * under the "security.facade" bundle.
 */
public class SecurityFacade extends BaseFacade  {

  /**
   * Source of the CustomHibernateSession each method opens.
   */
  private SessionFactory factory;
  
  /**
   * Deletes the filter and its mappings. Returns true on success; every failure is thrown as a
   * CatalogException, so false is never returned.
   */
  public boolean deleteAttrSecurityFilter(BattrSecurityFilter battrSecurityFilter, Bsession bsession) throws Exception
  {
    Transaction trx = null;
    boolean returnValue = true;
    CustomHibernateSession chSession = null;
    try {
      // Get hibernate session
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
    	
      getLogger().log(Level.INFO, "Enter - battrSecurityFilter: " + battrSecurityFilter.getName());
      // The cache is cleared before the checks as well as after commit.
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);

      // Both deletes run in this one transaction, mappings before the filter, so no mapping row
      // still points at the filter when it is removed.
      trx = session.beginTransaction();

      // Filters whose name starts with "CUSTOM_" skip both the canDelete privilege check and the
      // seeded check below.
      if(!battrSecurityFilter.getName().startsWith("CUSTOM_") && !battrSecurityFilter.canDelete()) {
      	Object[] vargs = new Object[2];
      	vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
      	vargs[1] = battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","facade.privilege.error", vargs, bsession); 
      }

      // Check for the seeded indicator
      if(!battrSecurityFilter.getName().startsWith("CUSTOM_") && battrSecurityFilter.getSeededInd().intValue() == 1) {
      	Object[] vargs = new Object[1];
      	vargs[0] = battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","security.facade.error.deleteAttrSecurityFilter.seeded", vargs, bsession); 
      }
      
      // Delete attribute security filter mappings
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilterMapping asfm where asfm.battrSecurityFilter.attrSecurityFilterId", "id", battrSecurityFilter.getAttrSecurityFilterId());

      // Delete attribute security filter      
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilter asf where asf.attrSecurityFilterId", "id", battrSecurityFilter.getAttrSecurityFilterId());
      
      DataAccessHelper.commitHibernateTrx(trx);
      // The cache is cleared again after commit so entries loaded while the delete ran do not keep
      // the removed filter.
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);
      
    } catch(Exception e) {
    	// The privilege and seeded CatalogExceptions thrown above also land here and are
    	// rewrapped, with the original as cause, under the general delete error key.
    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	try {
    		// Failures while handling the transaction are only logged, so the exception rethrown
    		// below is always the one from the delete.
    		DataAccessHelper.handleSessionException(trx);
    	} catch (Exception ee) {
    		getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    	}
    	Object[] vargs = new Object[1];
    	vargs[0] = battrSecurityFilter.getName();
    	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
      } finally {
      	// An exception thrown from this finally block replaces any exception already propagating
      	// from the try or catch.
      	try {
      		if(chSession != null)
      		{
      			chSession.closeIfLocal();
      		}
        } catch (Exception e) {
        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        	Object[] vargs = new Object[0];
        	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
        }
      }    
    getLogger().log(Level.INFO, "Exit"); 
    return returnValue;
  }

  /**
   * Looks the filter up by id first, then applies the same CUSTOM_, privilege and seeded rules as
   * the overload taking the filter object.
   */
  public boolean deleteAttrSecurityFilter(Long attrSecurityFilterId, Bsession bsession) throws Exception
  {
    Transaction trx = null;
    boolean returnValue = true;
    CustomHibernateSession chSession = null;
    try {
      // Get hibernate session
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
    	
      getLogger().log(Level.INFO, "Enter - attrSecurityFilterId: " + attrSecurityFilterId);
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("attrSecurityFilterId", "=", attrSecurityFilterId);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(); 

      BattrSecurityFilter battrSecurityFilter = null;
      // An empty sort list leaves the query unordered; only the single-match case is used below.
      List<BattrSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilter(), searchCriteria, sortCriteria);
      if(filterList.size() == 1) {
        battrSecurityFilter = filterList.get(0);
      }

      // A null filter means the id matched no row or more than one row; either way it is reported
      // as a privilege error with an empty name.
      if(battrSecurityFilter == null || (!battrSecurityFilter.getName().startsWith("CUSTOM_") && !battrSecurityFilter.canDelete())) {
      	Object[] vargs = new Object[2];
      	vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
      	vargs[1] = (battrSecurityFilter == null)?"":battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","facade.privilege.error", vargs, bsession); 
      }

      // Check for the seeded indicator
      if(!battrSecurityFilter.getName().startsWith("CUSTOM_") && battrSecurityFilter.getSeededInd().intValue() == 1) {
      	Object[] vargs = new Object[1];
      	vargs[0] = battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","security.facade.error.deleteAttrSecurityFilter.seeded", vargs, bsession); 
      }
      
      // The filter was loaded only to check it, so it is detached and pending changes are flushed
      // before the bulk deletes run, leaving the session with no managed copy of the row being
      // removed.
      session.evict(battrSecurityFilter);
      session.flush();
      
      // The transaction starts only after every check has passed, so a rejected delete never opens
      // one.
      trx = session.beginTransaction();
      
      // Delete attribute security filter mappings
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilterMapping asfm where asfm.battrSecurityFilter.attrSecurityFilterId", "id", attrSecurityFilterId);

      // Delete attribute security filter
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilter asf where asf.attrSecurityFilterId", "id", attrSecurityFilterId);
      
      DataAccessHelper.commitHibernateTrx(trx);
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);
      
    } catch(Exception e) {
    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	try {
    		// trx is still null when the failure comes before beginTransaction, which includes
    		// every check and the lookup in this overload.
    		DataAccessHelper.handleSessionException(trx);
    	} catch (Exception ee) {
    		getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    	}
    	Object[] vargs = new Object[1];
    	vargs[0] = attrSecurityFilterId;
    	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
      } finally {
      	try {
      		if(chSession != null)
      		{
      			chSession.closeIfLocal();
      		}
        } catch (Exception e) {
        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        	Object[] vargs = new Object[0];
        	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
        }
      }    
    getLogger().log(Level.INFO, "Exit"); 
    return returnValue;
  }
  
  /**
   * Lists each attribute security row that uses the filter as its repository name plus a suffix,
   * e.g. "Parts ( Repository )". An empty list means nothing references the filter.
   */
  public ArrayList<String> getAttrSecurityFilterDependencyList(Long attrSecurityFilterId, Bsession bsession) throws CatalogException 
	{
    ArrayList<String> dependencyList = new ArrayList<String>();

    CustomHibernateSession chSession = null;
    try {
    	// Get hibernate session
    	chSession = new CustomHibernateSession(factory);
    	org.hibernate.Session session = chSession.getSession();
        getLogger().log(Level.INFO, "Enter - attrSecurityFilterId: " + attrSecurityFilterId);
        ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
        SearchCriteria searchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=", attrSecurityFilterId);
        searchList.add(searchCriteria);
        ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>(); 
        List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchList, sortList);
        Iterator<BattrSecurity> iter = attrSecurityList.iterator();
        while (iter.hasNext()) {
    	    BattrSecurity obj = iter.next();
    	    dependencyList.add(obj.getBmasterRepository().getName() + " ( Repository )");
    	}
    } catch (Exception e) {
    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	Object[] vargs = new Object[1];
    	vargs[0] = attrSecurityFilterId;
    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterDependencyList", vargs, e, bsession);          	
    } finally {
    	try {
      		if(chSession != null)
      		{
      			chSession.closeIfLocal();
      		}
        } catch (Exception e) {
        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        	Object[] vargs = new Object[1];
        	vargs[0] = attrSecurityFilterId;
        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterDependencyList", vargs, e, bsession);          	
        }
    }
    getLogger().log(Level.INFO, "Exit"); 
    return dependencyList;
  }
  
  /**
   * Returns the item security row for one user (userType 0) or group (userType 1). Any other
   * userType adds no user or group condition, and any repType other than 0 ignores repId. Returns
   * null unless exactly one row matches.
   */
  public BitemSecurity getItemSecurity(Long userOrGroupId, int userType, 
		  										 Long repId, int repType, Bsession bsession) throws Exception {
	  
	  BitemSecurity itemSecurity = null;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - userOrGroupId: " + userOrGroupId + " userType: " + userType + " repId: " + repId + " repType: " + repType);
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	        // userType 0 filters by user, 1 by group
	        if(userType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        } else if (userType == 1) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        // repType 0 filters by master repository
	        if(repType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        List<BitemSecurity> itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchCriteria, sortCriteria);
	        if(itemSecurityList.size() == 1) {
	        	itemSecurity = itemSecurityList.get(0);
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getItemSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getItemSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return itemSecurity;
  }
  
  /**
   * Same selection rules as getItemSecurity, applied to attribute security rows: null unless
   * exactly one row matches.
   */
  public BattrSecurity getAttrSecurity(Long userOrGroupId, int userType, 
		  										 Long repId, int repType, Bsession bsession) throws Exception {
	  
	  BattrSecurity attrSecurity = null;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - userOrGroupId: " + userOrGroupId + " userType: " + userType + " repId: " + repId + " repType: " + repType);
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	        // userType 0 filters by user, 1 by group
	        if(userType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        } else if (userType == 1) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        // repType 0 filters by master repository
	        if(repType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria);
	        if(attrSecurityList.size() == 1) {
	        	attrSecurity = attrSecurityList.get(0);
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return attrSecurity;
  }
  
  /**
   * Looks up the default attribute security filter for the profile of the given master repository.
   * Errors are reported under the getAttrSecurity message key.
   */
  public Long getDefaultAttrSecurityFilterId(Long repId, Bsession bsession) throws Exception {
	  
	  Long attrSecurityFilterId = null;
	  CustomHibernateSession chSession = null;
	    try {
	        chSession = new CustomHibernateSession(factory);
	        org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - repId: " + repId);
	        MasterRepositoryObject mro = RepositoryFacade.getNewInstance().getMasterDetail(repId, bsession);
	        Long profileId = mro.getMasterRepository().getBprofile().getProfileId();
	        // In LIKE every underscore matches any single character, so for profileId 42 the
	        // pattern "%_42__DEFAULT" matches any name ending in one character, "42", two more
	        // characters and "DEFAULT". intValue() drops the fractional part of nothing here but
	        // keeps the digits as plain decimal text.
	        String asfName = "%_" + profileId.intValue() + "_" + "_DEFAULT";
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
        	SearchCriteria mySearchCriteria = new SearchCriteria("name", " LIKE ", asfName);
        	searchCriteria.add(mySearchCriteria);
	        List<BattrSecurityFilter> attrSecurityFilterList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilter(), searchCriteria, sortCriteria);
	        // A filter id is returned only when exactly one name matches; zero matches or several
	        // matches both leave the result null.
	        if(attrSecurityFilterList.size() == 1) {
	        	BattrSecurityFilter asf = attrSecurityFilterList.get(0);
	        	attrSecurityFilterId = asf.getAttrSecurityFilterId();
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return attrSecurityFilterId;
  }
  
  /**
   * The filter id condition is always applied; the repository condition only when repType is 0.
   * Returns null unless exactly one row matches.
   */
  public BattrSecurity getAttrSecurity(Long attrSecurityFilterId, 
		  										 Long repId, int repType, Bsession bsession) throws Exception {
	  
	  BattrSecurity attrSecurity = null;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - attrSecurityFilterId: " + attrSecurityFilterId + " repId: " + repId + " repType: " + repType);
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	        // repType 0 filters by master repository
	        if(repType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repId);
	        	searchCriteria.add(mySearchCriteria);
	        }
        	SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=", attrSecurityFilterId);
        	searchCriteria.add(mySearchCriteria);
	        List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria);
	        if(attrSecurityList.size() == 1) {
	        	attrSecurity = attrSecurityList.get(0);
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return attrSecurity;
  }
  
  public boolean isSystemUser(Bsession bsession) throws Exception {
	  
	  boolean systemUser = false;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	        getLogger().log(Level.INFO, "Enter - " + bsession.getBuser().getLogin());
	        Buser user = bsession.getBuser();
	        // User id 1 counts as a system user without a group lookup; any other user counts only
	        // when a member of group id 1.
	        if(user.getUserId().intValue() != 1) {
	            // The open session is passed on so the group lookup runs in the same Hibernate
	            // session.
	            List<Bgroup> userGroupList = AdminFacade.getNewInstance().getUserGroupList(user.getUserId(), bsession, session);
	            Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
	            while(userGroupIterator.hasNext()) {
	            	Bgroup group = userGroupIterator.next();
	            	if(group.getGroupId().intValue() == 1) {
	            		systemUser = true;
	            		break;
	            	}
	            }
	        } else {
	        	systemUser = true;
	        }

	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.isSystemUser", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.isSystemUser", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return systemUser;
}
	  
}
