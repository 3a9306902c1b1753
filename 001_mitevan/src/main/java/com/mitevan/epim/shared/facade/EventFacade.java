package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCustomActionEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BeventHandler;
import com.mitevan.epim.shared.model.BeventHandlerFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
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

/**
 * This class contains BD methods to support facade methods/validations related to events
 * 
 */
public class EventFacade extends BaseFacade {
	
	//instance fields
	private SessionFactory factory;
	
	//module ID, used for audit messages
	private static final String AUDIT_COMPONENT = "event.facade";
	
	//Singleton pattern, to enforce single instance
	private static EventFacade instance_;
	
	static
	{
		// Created at class load; any factory failure in the constructor is swallowed, so loading
		// never fails here.
		instance_ = new EventFacade();
	}
	
	
	/**
	 * Constructor initializes the session state to the database 
	 */
	private EventFacade()
	{
		try {
			// If the factory cannot be obtained, it stays null and the failure only shows up when
			// a CustomHibernateSession is built from it.
			factory = DataAccessManager.getFactory ();
		} catch (Exception ex) {
			//we will fail at some point when usage of the session will occur
		}
	}
	
	
	/**
	 * Get the singleton
	 * 
	 * @return the singleton instance
	 */
	public static EventFacade getInstance(){
		return instance_;
	}
	
	/**
	 * Get a new instance (not singleton) for multi-threading
	 * 
	 * @return the new instance
	 */
	public static EventFacade getNewInstance(){
		// Each new instance fetches its own factory, with the same silent handling of failure.
		return new EventFacade();
	}
	

	/**
	 * Event Handler - QUERY record(s) representing Event Handler.
	 * 
	 * @param bsession			The Security Session creates by login
	 * @return                  list of QUERIED event handler objects
	 * @throws Exception
	 */
	public List<BeventHandler> getEventHandlerList(Bsession bsession) throws Exception 
	{
		getLogger().finest("Enter");
		
		List<BeventHandler> eventHandlerList = new ArrayList<BeventHandler>();
		CustomHibernateSession chSession = null;
		
		try {
			
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession ();
			
			ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();	
			ArrayList <SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
			
			// An empty search list returns every handler, ordered by name ascending.
			eventHandlerList = DataAccessHelper.executeQuery(bsession, session, new BeventHandler(), searchCriteria, sortCriteria);
			
		} catch (Exception e) {
			getLogger().severe("EXCEPTION - : " + e.getMessage());
			getLogger().severe(e);
			// CatalogException is rethrown as-is to keep its own message key; anything else is
			// wrapped with the getEventHandlerList key.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getEventHandlerList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null){
					// Close failures are logged and swallowed so they neither hide the query
					// result nor replace an exception already thrown.
					chSession.closeIfLocal ();
				}
			} catch (Exception ex) {
				getLogger().severe("EXCEPTION --- : " + ex.getMessage());		
				getLogger().severe(ex);
			}
		}
		
		getLogger().finest("Exit");
		return eventHandlerList;
	}
	
	
	/**
	 * Event Handler Detail - QUERY event handler detail and related list of event handler filter(s)
	 * 
	 * @param eventHandlerId	Event Handler ID for the record being retrieved
	 * @param bsession			The Security Session creates by login
	 * @return                  event handler and list of event filters
	 * @throws CatalogException
	 */
	public BeventHandler getEventHandler(Long eventHandlerId, Bsession bsession)
			throws CatalogException {
		
		BeventHandler bEventHandler = null;
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession ();
			
			getLogger().log(Level.INFO, "Enter - eventHandlerId: " + eventHandlerId);
			
			ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();			
			SearchCriteria mySearchCriteria = new SearchCriteria("eventHandlerId", "=", eventHandlerId);
			searchCriteria.add(mySearchCriteria);
			ArrayList <SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BeventHandler> eventHandlerList = DataAccessHelper.executeQuery(bsession, session, new BeventHandler(), searchCriteria, sortCriteria);
			// Only an exact single match is returned with its filters; zero or several matches
			// return null.
			if (eventHandlerList.size() == 1) {
				searchCriteria = new ArrayList<SearchCriteria>();
				bEventHandler = eventHandlerList.get(0);
				mySearchCriteria = new SearchCriteria("beventHandler.eventHandlerId", "=", bEventHandler.getEventHandlerId());
				searchCriteria.add(mySearchCriteria);				
				List<BeventHandlerFilter> eventHandlerFilterList = DataAccessHelper.executeQuery(bsession, session, new BeventHandlerFilter(), searchCriteria, sortCriteria);	
				// The filter set is always assigned, and it is empty when no filters exist, so
				// callers of a found handler never see a null set.
				Set<BeventHandlerFilter> eventHandlerFilterSet = new HashSet<BeventHandlerFilter>();
				if (eventHandlerFilterList.size() > 0){
					eventHandlerFilterSet.addAll(eventHandlerFilterList);				
				}
				bEventHandler.setBeventHandlerFilters(eventHandlerFilterSet);
			}
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			Object[] vargs = {eventHandlerId};
			throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.event.facade.error.getEventHandler", vargs, e, bsession);
			
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal ();
				}
			} catch (Exception ex) {
				getLogger().severe("EXCEPTION: " + ex.getMessage());
				getLogger().severe(ex);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bEventHandler;
	}
	
	
	/**
	 * Event Handler - QUERY event handler by name and event type
	 * 
	 * @param eventHandlerName	Name of event handler for the record being retrieved
	 * @param eventType			Event type 
	 * @param bsession			The Security Session creates by login
	 * @return                  event handler, or null unless exactly one matches
	 * @throws CatalogException
	 */
	public BeventHandler getEventHandler(String eventHandlerName, String eventType, Bsession bsession)
			throws CatalogException {
		
		BeventHandler bEventHandler = null;
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession ();
			
			getLogger().log(Level.INFO, "Enter - eventHandlerName: " + eventHandlerName + " eventType: " + eventType);
			
			ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();			
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", eventHandlerName);
			searchCriteria.add(mySearchCriteria);
			mySearchCriteria = new SearchCriteria("eventType", "=", eventType);
			searchCriteria.add(mySearchCriteria);
			ArrayList <SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BeventHandler> eventHandlerList = DataAccessHelper.executeQuery(bsession, session, new BeventHandler(), searchCriteria, sortCriteria);
			// Zero or several matches for the name and event type return null.
			if (eventHandlerList.size() == 1) {
				bEventHandler = eventHandlerList.get(0);
			}
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			Object[] vargs = {eventHandlerName};
			throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.event.facade.error.getEventHandler", vargs, e, bsession);
			
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal ();
				}
			} catch (Exception ex) {
				getLogger().severe("EXCEPTION: " + ex.getMessage());
				getLogger().severe(ex);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bEventHandler;
	}
	
	
	
	/**
	 * Replace all event handler records and their filter records
	 * 
	 * @param eventHandlerMap	event handlers mapped to their filter objects
	 * @param bsession      The Security Session creates by login
	 * @throws CatalogException
	 */

	public void storeEventHandlerList (HashMap<BeventHandler, ArrayList<?>> eventHandlerMap, Bsession bsession) throws CatalogException {


		Transaction trx = null;
		CustomHibernateSession chSession = null;

		try {

			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession ();

			getLogger().log(Level.INFO, "Enter ");

			trx =  session.beginTransaction ();

			/* first delete existing records */
			DataAccessHelper.sessionDelete (session, "from BeventHandlerFilter");
			// Filters are deleted before handlers because each filter row references its handler.
			// The deletes and all later saves share one transaction, which is committed only at
			// the end.
			DataAccessHelper.sessionDelete (session, "from BeventHandler");

			/* track saved handlers by name and event type to detect duplicates */
			HashMap<String, BeventHandler> savedMap = new HashMap<String, BeventHandler>();

			Set <BeventHandler> keySet = eventHandlerMap.keySet();
			Iterator <BeventHandler> keyIterator = keySet.iterator();

			while (keyIterator.hasNext()) {

				BeventHandler eventHandler = keyIterator.next();
				ArrayList<?> filterList = eventHandlerMap.get(eventHandler);

				// Handlers are keyed by name and event type, e.g. "Nightly:Item". A second handler
				// with the same key and a different id aborts the whole store before commit.
				String key = eventHandler.getName() + ":" + eventHandler.getEventType();
				BeventHandler duplicate = savedMap.get(key);
				if (duplicate != null && duplicate.getEventHandlerId().longValue() != eventHandler.getEventHandlerId().longValue()){
					Object[] vargs = {eventHandler.getName()};
					throw new CatalogException(AUDIT_COMPONENT, "event.facade.error.storeEventHandler.duplicate", vargs, bsession);	
				}

				// The id is cleared so saveOrUpdate inserts a new row rather than targeting a
				// handler row that was just deleted.
				eventHandler.setEventHandlerId(null);

				session.saveOrUpdate(eventHandler);

				savedMap.put(key, eventHandler);

				Iterator<?> filterIterator = filterList.iterator();

				while (filterIterator.hasNext()) {

					Long objectId = null;
					// Filter list elements must match the event type: Bprofile for "Profile",
					// BmasterRepository for "Item". Any other element type fails the cast, and the
					// store is wrapped in the storeEventHandler error.
					if (eventHandler.getEventType().equals("Profile")) {
						Bprofile filter = (Bprofile) filterIterator.next();
						objectId = filter.getProfileId();

					} else if (eventHandler.getEventType().equals("Item")) {
						BmasterRepository filter = (BmasterRepository) filterIterator.next();
						objectId = filter.getMasterRepositoryId();			
					} else {
						filterIterator.next();
						continue;
					}

					// Each filter gets a fresh id and points at the handler saved above. Its
					// object id is the profile or repository id taken from the list element.
					BeventHandlerFilter eventHandlerFilter = new BeventHandlerFilter();
					eventHandlerFilter.setEventHandlerFilterId(null);
					eventHandlerFilter.setBeventHandler(eventHandler);
					eventHandlerFilter.setObjectId(objectId);
					session.saveOrUpdate(eventHandlerFilter);
				}					
			}		

			// Commit happens only after every handler and filter has been saved, so a failure
			// partway leaves nothing committed.
			DataAccessHelper.commitHibernateTrx (trx);

		} catch (Exception ex) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			try {
				// A failure while handling the session is only logged, so the original exception
				// is still the one rethrown below.
				DataAccessHelper.handleSessionException (trx);
			} catch (Exception e) {
				getLogger().severe ("Session EXCEPTION:  " + e.getMessage());
			}
			if (ex instanceof CatalogException) {
				throw (CatalogException) ex;
			} else {
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeEventHandler", vargs, ex, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal ();
				} 
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				Object[] vargs = {};
				// Unlike the query methods, a close failure here is thrown, and because it comes
				// from finally it replaces any exception already leaving the try block.
				throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.storeEventHandler", vargs, ex, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
	}
	
	
	//customActionClasspath: The java class name executed as a custom action
    //customActionParametersJSON: string parameter passed to the custom action
    //returns a string return value or null
    public String doCustomAction(String customActionClasspath, String customActionParametersJSON, Bsession bsession) throws Exception {
    
        String actionResult = null;        
        // A null or empty class name is rejected with a plain Exception rather than a
        // CatalogException.
        if (customActionClasspath!=null && customActionClasspath.length()>0){
            BaseCustomActionEngine baseCustomActionEngine = null;
            try {
                // The class must be loadable, have a public no-argument constructor and extend
                // BaseCustomActionEngine. Otherwise the exception is logged and rethrown
                // unchanged.
                Class<?> customActionEngineClass = Class.forName(customActionClasspath);
                Object customJobEngineClassObj = customActionEngineClass.newInstance();
                baseCustomActionEngine = (BaseCustomActionEngine)customJobEngineClassObj;
                // initializeActionStart runs with the caller's session before doWork is called.
                baseCustomActionEngine.initializeActionStart(bsession);
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE,"classpath for custom action not loaded  ="+ customActionClasspath);
                throw ex;
            }
            
            try {
                actionResult = baseCustomActionEngine.doWork(customActionParametersJSON);
            } catch (Exception e) {
                getLogger().log(Level.SEVERE,customActionClasspath+" classpath doWork excpetion "+e.toString());  
                throw e;
            }
            
        } else {
            getLogger().log(Level.SEVERE,"classpath for custom action not defined");
            throw new Exception("classpath for custom action not defined");
        }      
        return actionResult;
    }
    
}
