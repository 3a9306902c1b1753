package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Bserver;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemSecurityFilterObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for security-related persistence. Each method opens a CustomHibernateSession, uses it,
 * and closes it only if it was opened locally. Failures are reported as CatalogException using the
 * "security.facade" bundle.
 */
public class SecurityFacade extends BaseFacade {

    private SessionFactory factory;

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Deletes the attribute security row with the same id as the given object. The return value is
     * always true, and failures are reported by exception instead.
     */
    public boolean deleteAttrSecurity(BattrSecurity battrSecurity, Bsession bsession) throws Exception {
		Transaction trx = null;
		boolean returnValue = true;
        CustomHibernateSession chSession = null;
		
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");
			trx = session.beginTransaction(); 
			DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.attrSecurityId", "id", battrSecurity.getAttrSecurityId());
			DataAccessHelper.commitHibernateTrx(trx);
			// The cache is cleared only after a successful commit. A failed delete leaves the
			// cache as it was.
			DataCacheManager.clearCache(bsession);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				// trx is still null here if the failure happened before beginTransaction.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {battrSecurity.getAttrSecurityId()};
			throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);				
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
    }

    /**
     * Same as the overload above, but takes the id directly.
     */
    public boolean deleteAttrSecurity(Long attrSecurityId, Bsession bsession) throws Exception {
		Transaction trx = null;
		boolean returnValue = true;
        CustomHibernateSession chSession = null;
		
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - attrSecurityId: " + attrSecurityId);
			trx = session.beginTransaction(); 
			DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.attrSecurityId", "id", attrSecurityId);
			DataAccessHelper.commitHibernateTrx(trx);
			DataCacheManager.clearCache(bsession);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {attrSecurityId};
			throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }	
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				// A failure while closing the session is reported without the id.
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
    }

    /**
     * Returns the single Bserver row. Zero rows or more than one row both give null.
     */
    public Bserver getServer(Bsession bsession) throws CatalogException {
	Bserver server = null;
        CustomHibernateSession chSession = null;
	try {
        		chSession = new CustomHibernateSession(factory);
		Session session = chSession.getSession();
		getLogger().log(Level.INFO, "Enter");
		
		Query query = session.createQuery("from Bserver as bserver");
		List<?> fileResults = query.list();
		if(fileResults.size() == 1) {
			server = (Bserver)fileResults.get(0);
		}
	} catch(Exception e) {
		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		Object[] vargs = new Object[0];
		throw new CatalogException("security.facade", "security.facade.error.getServer", vargs, e, bsession);
	} finally {
		try {
        			if(chSession != null) { chSession.closeIfLocal(); }
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getServer", vargs, e, bsession);
		}
	}
	getLogger().log(Level.INFO, "Exit");
	return server;
    											
    }

	/**
	 * Inserts or updates the server and returns the same instance, so after an insert it carries
	 * the id that Hibernate assigned.
	 */
	public Bserver storeServer(Bserver bserver, Bsession bsession) throws CatalogException{
		Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");
			trx = session.beginTransaction(); 
			if(bserver.getServerId() != null) {
				// A stale id is cleared so that saveOrUpdate inserts a new row instead of updating
				// one that does not exist.
				if(!DataAccessHelper.objectExists(bserver, "serverId", bserver.getServerId(), bsession,  session)) {
					//In the event the object does not exist, set the object Id to null.
					bserver.setServerId(null);
				}
			}
			session.saveOrUpdate(bserver);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// The error message uses the server name, not the id.
			Object[] vargs = {bserver.getName()};
			throw new CatalogException("security.facade", "security.facade.error.storeServer", vargs, e, bsession);
		} finally {
	        	try {
	        		if(chSession != null) { chSession.closeIfLocal(); }	
	        	} catch (Exception e) {
	        		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	 			Object[] vargs = {bserver.getName()};		
	 			throw new CatalogException("security.facade", "security.facade.error.storeServer", vargs, e, bsession);
	        	}
	        }
	getLogger().log(Level.INFO, "Exit");
	return bserver;
	
	}

    /**
     * Stores the filter and replaces its mappings in one transaction. A new filter needs the
     * create privilege for "BattrSecurityFilter" and gets its creator and creation time stamped
     * here. Every store updates the last-update fields.
     */
    public BattrSecurityFilter storeAttrSecurityFilter(BattrSecurityFilter attrSecurityFilter, List<BattrSecurityFilterMapping> attrSecurityFilterMappingList, Bsession bsession) throws Exception {
		Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - attrSecurityFilter: " + attrSecurityFilter.getName());
			// The cache is cleared both before the transaction and after the commit. The second
			// clear drops any entries loaded while the store was running.
			DataCacheManager.clearCache(bsession);
			trx = session.beginTransaction(); 
			// Seeded filters can be stored only under a name starting with "CUSTOM_"; any other
			// seeded name is rejected before anything is written. A null seeded indicator throws
			// here and is reported as the generic storeAttrSecurityFilter error.
			if(!attrSecurityFilter.getName().startsWith("CUSTOM_") && attrSecurityFilter.getSeededInd().intValue() == 1) {
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter.seeded", vargs, bsession);
			}
			// The name check applies only to new filters. Renames of existing filters are checked
			// in the else branch by comparing ids.
			if(attrSecurityFilter.getAttrSecurityFilterId() == null && DataAccessHelper.objectExists(attrSecurityFilter, "name", attrSecurityFilter.getName(), bsession, session)) {
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter.duplicate", vargs, bsession);
			}
			if(attrSecurityFilter.getAttrSecurityFilterId() == null) {
				// Only new filters are checked against the create privilege.
				boolean canCreate = SecurityFacade.getInstance().canCreateObject("BattrSecurityFilter", bsession);
				if(!canCreate) {
					Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession), attrSecurityFilter.getName()};
					throw new CatalogException("security.facade", "facade.privilege.error", vargs, bsession);
				}

				//Stamp the created by and date
				attrSecurityFilter.setCreatedBy(bsession.getBuser().getUserId());
				attrSecurityFilter.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
			}
			else {
				// Existing filters can be changed only if the name starts with "CUSTOM_" or
				// canEdit() allows it. Otherwise the edit privilege error is thrown.
				if(attrSecurityFilter.getName().startsWith("CUSTOM_") || attrSecurityFilter.canEdit()) {
					//Ensure duplicate names aren't created
					BattrSecurityFilter duplicate = getAttrSecurityFilter(attrSecurityFilter.getName(), bsession);
					// A rename is allowed only if no other filter already uses the name. A match
					// with the same id is the filter itself.
					if(duplicate != null && duplicate.getAttrSecurityFilterId().intValue() != attrSecurityFilter.getAttrSecurityFilterId().intValue()) {
						Object[] vargs = {attrSecurityFilter.getName()};		
						throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter.duplicate", vargs, bsession);
					}
				} else {
					Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), attrSecurityFilter.getName()};
					throw new CatalogException("security.facade", "facade.privilege.error", vargs, bsession);
				}
				
				// If the caller's id has no row, the id is cleared so that saveOrUpdate inserts a
				// new filter instead of updating a missing one. The created-by stamp from the
				// new-filter branch is not applied on this path.
				if(attrSecurityFilter.getAttrSecurityFilterId() != null) {
					if(!DataAccessHelper.objectExists(attrSecurityFilter, "attrSecurityFilterId", attrSecurityFilter.getAttrSecurityFilterId(), bsession, session)) {
						//In the event the object does not exist, set the object Id to null.
						attrSecurityFilter.setAttrSecurityFilterId(null);
					}
				}
			}
	
			attrSecurityFilter.setLastUpdateBy(bsession.getBuser().getUserId());
			attrSecurityFilter.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
			session.saveOrUpdate(attrSecurityFilter);
			// Runs after saveOrUpdate so that a newly inserted filter already has its id. All
			// existing mappings are removed and then replaced by the given list, so an empty list
			// leaves the filter with no mappings and a null list fails the whole transaction.
			DataAccessHelper.sessionDelete(session, "from BattrSecurityFilterMapping asfm where asfm.battrSecurityFilter.attrSecurityFilterId", "id", attrSecurityFilter.getAttrSecurityFilterId());
			
			Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = attrSecurityFilterMappingList.iterator();
			while(attrSecurityFilterMappingIterator.hasNext()) {
				BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
				attrSecurityFilterMapping.setBattrSecurityFilter(attrSecurityFilter);
				session.saveOrUpdate(attrSecurityFilterMapping);
			}
			DataAccessHelper.commitHibernateTrx(trx);
			DataCacheManager.clearCache(bsession);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions raised by the seeded, duplicate and privilege checks are rethrown
			// as they are, so the caller keeps their specific message keys. Any other failure is
			// wrapped in the generic key.
			if(e instanceof CatalogException) {
                throw (CatalogException)e;
			} else {
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter", vargs, e, bsession);
			}
		} finally {
			// An exception thrown from this finally block replaces any exception already
			// propagating from the try or catch block.
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }			
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityFilter;
    }

    /**
     * Returns null unless exactly one filter matches the id.
     */
    public BitemSecurityFilter getItemSecurityFilter(Long itemSecurityFilterId, Bsession bsession) throws Exception {
		BitemSecurityFilter itemSecurityFilter = null;
        CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterId: " + itemSecurityFilterId);
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteria, sortCriteria);
			if (filterList.size() == 1) {
				itemSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {itemSecurityFilterId};		
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }			
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {itemSecurityFilterId};		
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityFilter;
    }

    /**
     * Returns null unless exactly one filter has this name. Duplicate names give null rather than
     * either match.
     */
    public BitemSecurityFilter getItemSecurityFilter(String itemSecurityFilterName, Bsession bsession) throws Exception {
		BitemSecurityFilter itemSecurityFilter = null;
		CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterName: " + itemSecurityFilterName);
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", itemSecurityFilterName);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteria, sortCriteria);
			if (filterList.size() == 1) {
				itemSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {itemSecurityFilterName};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }			
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {itemSecurityFilterName};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityFilter;
    }
   
    //Retrieve the item security filter and its attribute list
    public CustomItemSecurityFilterObject getCustomItemSecurityFilterById(Long itemSecurityFilterId, Bsession bsession) throws CatalogException {
        CustomItemSecurityFilterObject retObject = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - itemSecurityFilterId = " + itemSecurityFilterId);
           
            //Get item security filter
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria idSearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
            searchCriteriaList.add(idSearchCriteria);
           
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

            List<BitemSecurityFilter> itemSecurityFilterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteriaList, sortCriteriaList);
            // Unlike getItemSecurityFilter, a missing or ambiguous filter is an error here, not a
            // null result.
            if(itemSecurityFilterList == null || itemSecurityFilterList.size() != 1) {
                Object[] vargs =  {itemSecurityFilterId};
                throw new CatalogException("security.facade", "repository.facade.error.getItemSecurityFilter", vargs, bsession);
            }
           
            BitemSecurityFilter itemSecurityFilter = itemSecurityFilterList.get(0);
           
            // The filter's own attribute set is replaced with an empty one. The sorted attribute
            // list is returned separately in CustomItemSecurityFilterObject.
            itemSecurityFilter.setBitemSecFilterAttrs(new HashSet<BitemSecFilterAttr>());
           
            //Get attribute list
            searchCriteriaList = new ArrayList<SearchCriteria>();
            idSearchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
            searchCriteriaList.add(idSearchCriteria);
           
            sortCriteriaList = new ArrayList<SortCriteria>();
            // Attributes are returned in ascending sequenceNum order.
            SortCriteria seqSort = new SortCriteria("sequenceNum");
            seqSort.setAscending();
            sortCriteriaList.add(seqSort);
            List<BitemSecFilterAttr> itemSecFilterAttrList = DataAccessHelper.executeQuery(bsession, session, new BitemSecFilterAttr(), searchCriteriaList, sortCriteriaList);
           
            //Attributes without a format attribute but with an item state column get a placeholder format attribute
            if(itemSecFilterAttrList != null) {
                Iterator<BitemSecFilterAttr> iterator = itemSecFilterAttrList.iterator();
                while(iterator.hasNext()) {
					BitemSecFilterAttr filterAttr = iterator.next();
                    if(filterAttr.getBformatAttr() == null && filterAttr.getItemStateColumn() != null) {
                        BformatAttr theFormatAttr = new BformatAttr();
                        // The placeholder takes the state column value as its id. Only -107, -108
                        // and -109 get a localized name, with the given English text as fallback.
                        // Any other state column still gets a placeholder, but with no id and no
                        // name.
                        if(filterAttr.getItemStateColumn().intValue() == -107) {
                        		theFormatAttr.setFormatAttrId(new Long(-107));
                        		theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.creation.by", bsession, "Created By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
                        }
                        else if(filterAttr.getItemStateColumn().intValue() == -108) {
                        		theFormatAttr.setFormatAttrId(new Long(-108));
                        		theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.last.update.by", bsession, "Last Update By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
                        }
                        else if(filterAttr.getItemStateColumn().intValue() == -109) {
                        		theFormatAttr.setFormatAttrId(new Long(-109));
                        		theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.external.session.info", bsession, "External Session Info") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
                        }
                        filterAttr.setBformatAttr(theFormatAttr);
                    }
                    
                }	
            }
           
            retObject = new CustomItemSecurityFilterObject(itemSecurityFilter, itemSecFilterAttrList);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: "  + e.getMessage());
            getLogger().severe(e);
            // The not-found CatalogException raised above passes through unchanged instead of
            // being wrapped.
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
       			Object[] vargs = {itemSecurityFilterId};		
       			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);            	
            }
        } finally {
            try {
	        		if(chSession != null) { chSession.closeIfLocal(); }	
            }
            catch (Exception e) {
            		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            		Object[] vargs = {itemSecurityFilterId};	
                throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return retObject;	
    }



}
