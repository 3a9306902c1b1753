package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for item and attribute security filters. Each public method opens its own
 * CustomHibernateSession, closes it with closeIfLocal in finally, and reports failures as
 * CatalogException under "security.facade".
 */
@SuppressWarnings("nls")
public class SecurityFacade extends BaseFacade {

	private SessionFactory factory;

	/*
	 * Returns all item security filters, sorted ascending by name.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return The results that were found or an empty Arraylist.
	 * 
	 * @throws Exception
	 */
	public List<BitemSecurityFilter> getItemSecurityFilterList(Bsession bsession) throws Exception {
		// Stays empty unless the query succeeds; on failure an exception is thrown, so no partial
		// list is returned.
		List<BitemSecurityFilter> filterList = new ArrayList<BitemSecurityFilter>();

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter");
			// Without search criteria, every item security filter is returned.
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria nameSort = new SortCriteria("name");
			nameSort.setAscending();
			sortCriteria.add(nameSort);
			filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(),
					searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {};
			throw new CatalogException("security.facade",
					"security.facade.error.getItemSecurityFilterList", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.getItemSecurityFilterList", vargs,
						e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/*
	 * Creates or updates an itemSecurityFilter. The filter attributes are taken from the filter
	 * itself; all attributes currently stored for the filter are replaced by them.
	 * 
	 * @param itemSecurityFilter The BitemSecurityFilter security filter that should be saved.
	 * 
	 * @param itemSecFilterAttrList Not used.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return The object that was saved.
	 * 
	 * @throws Exception
	 */
	public BitemSecurityFilter storeItemSecurityFilter(
			BitemSecurityFilter itemSecurityFilter, List<BitemSecFilterAttr> itemSecFilterAttrList,
			Bsession bsession) throws Exception {
		// Creates or updates a filter in one transaction. A new filter (null or negative id) must
		// have a unique name and create rights. An existing filter must be editable and may not
		// take another filter's name. Its attribute rows are replaced in full by the set on the
		// filter, and an empty or null set leaves none.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					"Enter - itemSecurityFilter: "
							+ itemSecurityFilter.getName());

			trx = session.beginTransaction();

			// A negative id is treated as unsaved, so the filter goes through the create path and
			// its name and create rights are checked.
			if (itemSecurityFilter.getItemSecurityFilterId() != null
					&& itemSecurityFilter.getItemSecurityFilterId() < 0) {
				itemSecurityFilter.setItemSecurityFilterId(null);
			}

			// If this is a new filter, ensure that no filter with the same name exists
			if (itemSecurityFilter.getItemSecurityFilterId() == null
					&& DataAccessHelper.objectExists(itemSecurityFilter, "name",
							itemSecurityFilter.getName(), bsession, session)) {
				Object vargs[] = { itemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
						"security.facade.error.storeItemSecurityFilter.duplicate", vargs,
						bsession);
			}
			
			// and that the caller has permissions to create the filter
			if (itemSecurityFilter.getItemSecurityFilterId() == null) {
				
				boolean canCreate = SecurityFacade.getInstance().canCreateObject("BitemSecurityFilter", bsession);
				
				if (!canCreate) {
					Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
						"facade.privilege.action.create", bsession), itemSecurityFilter.getName() };
					throw new CatalogException("security.facade",
							"facade.privilege.error", vargs, bsession);	
				}
				
				// and set Audit information
				itemSecurityFilter.setCreatedBy(bsession.getBuser().getUserId());
				itemSecurityFilter.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				
			} else {
				BitemSecurityFilter storedFilter = loadItemSecurityFilter(
						itemSecurityFilter.getItemSecurityFilterId(), bsession, session);
				// An id that matches no stored filter is handled as a create, so create rights are
				// required instead of edit rights.
				boolean permitted = storedFilter != null
						? storedFilter.canEdit()
						: SecurityFacade.getInstance().canCreateObject("BitemSecurityFilter", bsession);
				if (!permitted) {
					Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
							storedFilter != null ? "facade.privilege.action.edit"
									: "facade.privilege.action.create", bsession),
							itemSecurityFilter.getName() };
					throw new CatalogException("security.facade",
							"facade.privilege.error", vargs, bsession);
				}
				// On update, another filter already holding this name but with a different id
				// blocks the rename.
				BitemSecurityFilter duplicate = getItemSecurityFilter(itemSecurityFilter.getName(), bsession);
				if (duplicate != null && duplicate.getItemSecurityFilterId().intValue() != 
										itemSecurityFilter.getItemSecurityFilterId().intValue()) {
					Object vargs[] = { itemSecurityFilter.getName() };
					throw new CatalogException("security.facade",
							"security.facade.error.storeItemSecurityFilter.duplicate", vargs,
							bsession);					
				}
				
				// The id is always non-null in this branch; an id with no stored row is cleared so
				// the filter is inserted instead of updated.
				if (itemSecurityFilter.getItemSecurityFilterId() != null
						&& !DataAccessHelper.objectExists(itemSecurityFilter,
								"itemSecurityFilterId",
								itemSecurityFilter.getItemSecurityFilterId(),
								bsession, session)) {
					// if the id doesn't exist, then clear it. This way it will be added
					// instead of updating
					itemSecurityFilter.setItemSecurityFilterId(null);
				}
			}
			
			// The attribute set is taken off the filter before the save and written back only
			// after the stored rows are replaced, so saving the filter never touches the old
			// attribute rows.
			Set<BitemSecFilterAttr> filterAttrsHashSet = itemSecurityFilter.getBitemSecFilterAttrs();
			
			// We'll always make this empty before saving
			itemSecurityFilter.setBitemSecFilterAttrs(null);

			// Timestamp the last update
			itemSecurityFilter.setLastUpdateBy(bsession.getBuser().getUserId());
			Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
			itemSecurityFilter.setLastUpdateDatetime(curTimestamp);
			
			// This also covers ids cleared just above, which skipped the creation audit in the
			// create branch; new filters get the same timestamp for creation and last update.
			if (itemSecurityFilter.getItemSecurityFilterId() == null
					|| itemSecurityFilter.getItemSecurityFilterId() < 0) {

				itemSecurityFilter.setItemSecurityFilterId(null);

				itemSecurityFilter.setCreatedBy(bsession.getBuser().getUserId());
				itemSecurityFilter.setCreationDatetime(curTimestamp);
			}
			session.saveOrUpdate(itemSecurityFilter);
			
			// Remove all current attributes 
			DataAccessHelper.sessionDelete(session, "from BitemSecFilterAttr isfm where isfm.bitemSecurityFilter.itemSecurityFilterId", "id", itemSecurityFilter.getItemSecurityFilterId());
			// Flushing here sends the filter save and the attribute delete to the database before
			// any replacement attribute is inserted.
			session.flush();
			
			// and now add them back
			if (filterAttrsHashSet != null && filterAttrsHashSet.size() > 0) {
				Iterator<BitemSecFilterAttr> filterAttrsIterator = filterAttrsHashSet.iterator();
				BitemSecFilterAttr filterAttr = null;
				
				// each attribute is inserted as new and linked to the saved filter
				BitemSecurityFilter curFKfilter = new BitemSecurityFilter();
				// The attributes reference a bare filter that carries only the saved id, which may
				// be newly generated if the filter was inserted.
				curFKfilter.setItemSecurityFilterId(itemSecurityFilter.getItemSecurityFilterId());

				while (filterAttrsIterator.hasNext()){
					filterAttr = filterAttrsIterator.next();
					// Every attribute is inserted as a new row, because all earlier rows for this
					// filter were just deleted; a kept id would point at a deleted row.
					filterAttr.setItemSecFilterAttrId(null);
					filterAttr.setBitemSecurityFilter(curFKfilter);
					
					// An attribute with a non-zero item state column keeps no format attribute, so
					// it never refers to both.
					if(filterAttr.getItemStateColumn() != null && filterAttr.getItemStateColumn()!= 0){
						filterAttr.setBformatAttr(null);
					}
					
					// Null is normalised to 0, so no null synonym indicator is stored.
					if (filterAttr.getSynonymInd() == null || filterAttr.getSynonymInd() == 0){
						filterAttr.setSynonymInd(new Long(0));	
					}
					// Null is normalised to 0 in the same way for the search type code.
					if (filterAttr.getSearchTypeCode() == null || filterAttr.getSearchTypeCode()== 0){
						filterAttr.setSearchTypeCode(new Long(0));	
					}					
					
					session.saveOrUpdate(filterAttr);
				}
				
				// Refresh our parent object
				itemSecurityFilter.setBitemSecFilterAttrs(filterAttrsHashSet);
			}

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// Duplicate-name and privilege errors are rethrown unchanged so their own messages
			// reach the caller; any other failure is wrapped with the filter name.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object vargs[] = { itemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
						"security.facade.error.storeItemSecurityFilter", vargs,
						e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				// A CatalogException thrown from this finally block replaces whatever exception
				// the try or catch was already throwing.
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { itemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
						"security.facade.error.storeItemSecurityFilter", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");

		// Return the current object
		return itemSecurityFilter;
	}
	
	
	
	
	/*
	 * Delete the passed in Itemsecurityfilter.
	 * 
	 * @param BitemSecurityFilter The itemSecurityFilter to delete.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return true if delete was successful; failures throw a CatalogException.
	 * 
	 * @throws Exception
	 */
	public boolean deleteItemSecurityFilter(BitemSecurityFilter bitemSecurityFilter,
			Bsession bsession) throws Exception {
		// Deletes the filter and its attribute rows in one transaction, but only if the filter is
		// still stored and canDelete allows it. Only the id of the passed object is used for the
		// deletes.
		Transaction trx = null;
		boolean returnValue = true;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - bitemSecurityFilter: "
									+ bitemSecurityFilter.getName());

			trx = session.beginTransaction();
			
			BitemSecurityFilter storedFilter = loadItemSecurityFilter(
					bitemSecurityFilter.getItemSecurityFilterId(), bsession, session);
			// A filter that no longer exists is reported as a missing delete privilege rather than
			// as not found.
			if (storedFilter == null || !storedFilter.canDelete()) {
				Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
					"facade.privilege.action.delete", bsession), bitemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
					"facade.privilege.error", vargs, bsession);				
			}

			// Delete the security filter attributes with the given itemSecurityFilterId
			DataAccessHelper.sessionDelete(session, "from BitemSecFilterAttr isfa where isfa.bitemSecurityFilter.itemSecurityFilterId", "id", bitemSecurityFilter.getItemSecurityFilterId());
			// Delete the security filter with the given id
			DataAccessHelper.sessionDelete(session, "from BitemSecurityFilter isf where isf.itemSecurityFilterId", "id", bitemSecurityFilter.getItemSecurityFilterId());
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = { bitemSecurityFilter.getName() };
			throw new CatalogException("security.facade",
					"security.facade.error.deleteItemSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.deleteItemSecurityFilter", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/*
	 * Delete the Itemsecurityfilter with the given itemsecurityFilterId.
	 * 
	 * @param itemsecurityFilterId The id of the item security filter you want to delete.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return true if delete was successful; failures throw a CatalogException.
	 * 
	 * @throws Exception
	 */
	public boolean deleteItemSecurityFilter(Long itemSecurityFilterId,
			Bsession bsession) throws Exception {
		// Deletes by id. The permission check runs outside the transaction, and the deletes run
		// inside it.
		Transaction trx = null;
		boolean returnValue = true;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - itemSecurityFilterId: "
									+ itemSecurityFilterId);
		
			// first ensure that we have access to delete
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
					
			BitemSecurityFilter bitemSecurityFilter = null;	
			List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteria, sortCriteria);
			// Only exactly one match counts; zero or several matches leave the filter null and end
			// in the privilege error with an empty name.
			if (filterList.size() == 1) {
				bitemSecurityFilter = filterList.get(0);				
			}
		
			if (bitemSecurityFilter == null || !bitemSecurityFilter.canDelete()) {
				Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
					"facade.privilege.action.delete", bsession), (bitemSecurityFilter == null 
							? "" : bitemSecurityFilter.getName()) };
				throw new CatalogException("security.facade",
					"facade.privilege.error", vargs, bsession);				
			}
				
				// Detach the loaded filter from the session before deleting
				session.evict(bitemSecurityFilter);				
			session.flush();
			
			// If anything fails before this point, trx is still null when it is handed to
			// handleSessionException.
			trx = session.beginTransaction();
			
			// Delete the security filter attributes with the given itemSecurityFilterId
			DataAccessHelper.sessionDelete(session, "from BitemSecFilterAttr isfa where isfa.bitemSecurityFilter.itemSecurityFilterId", "id", itemSecurityFilterId);
			// Delete the security filter with the given id
			DataAccessHelper.sessionDelete(session, "from BitemSecurityFilter isf where isf.itemSecurityFilterId", "id", itemSecurityFilterId);
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = {itemSecurityFilterId };
			throw new CatalogException("security.facade",
					"security.facade.error.deleteItemSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.deleteItemSecurityFilter", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}
	
	/*
	* Generates and returns a list of objects that are currently dependent on the provided 
	* item security filter id.
	* 
	* @param itemSecurityFilterId item security filter id to check for dependencies
	* @param bsession The currently authenticated Bsession object.
	* @throws CatalogException for all exceptions
	* @return dependencyList a List of descriptions of the dependent item securities or an empty List
	*/
	public ArrayList<String> getItemSecurityFilterDependencyList(Long itemSecurityFilterId, Bsession bsession) throws CatalogException {
		// Lists one description per item security that uses the filter; no match gives an empty
		// list.
		ArrayList<String> dependencyList = new ArrayList<String>();
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - itemSecurityFilterId: "
									+ itemSecurityFilterId);

			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			List<BitemSecurity> itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchList, sortList);
			
			Iterator<BitemSecurity> iter = itemSecurityList.iterator();
			
			// "Item Security" is passed together with the key as the text used when no localized
			// message is found.
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.item.security", bsession, "Item Security");
			
			while(iter.hasNext()){
				BitemSecurity obj = iter.next();
				String repositoryName = "";
					
				repositoryName = "Master Repository " + obj.getBmasterRepository().getName();
					
				// Example: item security id 12 in repository "Main" gives "12 (Item Security for:
				// Master Repository Main )".
				dependencyList.add(obj.getItemSecurityId() + " (" + objType + " for: " + repositoryName + " )");
			}
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = { itemSecurityFilterId };
			throw new CatalogException("security.facade",
					"security.facade.error.getItemSecurityFilterDependencyList", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { itemSecurityFilterId };
				throw new CatalogException("security.facade",
						"security.facade.error.getItemSecurityFilterDependencyList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return dependencyList;
	}
	
	/*
	* Generates and returns a list of repositories that are currently dependent on the provided 
	* item security filter id.
	* 
	* @param itemSecurityFilterId item security filter id to check for dependencies
	* @param bsession The currently authenticated Bsession object.
	* @throws CatalogException for all exceptions
	* @return dependentRepoList a List of BmasterRepository objects or an empty List
	*/
	public ArrayList<BmasterRepository> getItemSecurityFilterDependentRepositoryList(Long itemSecurityFilterId, Bsession bsession) throws CatalogException {
		// One entry per item security using the filter, so the same repository appears once for
		// each item security that references it.
		ArrayList<BmasterRepository> dependentRepoList = new ArrayList<BmasterRepository>();
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - itemSecurityFilterId: "
									+ itemSecurityFilterId);

			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			List<BitemSecurity> itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchList, sortList);
			
			Iterator<BitemSecurity> iter = itemSecurityList.iterator();
			
			while(iter.hasNext()){
				BitemSecurity obj = iter.next();
				dependentRepoList.add(obj.getBmasterRepository());
			}
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = { itemSecurityFilterId };
			// Failures use the same message key as getItemSecurityFilterDependencyList.
			throw new CatalogException("security.facade",
					"security.facade.error.getItemSecurityFilterDependencyList", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { itemSecurityFilterId };
				throw new CatalogException("security.facade",
						"security.facade.error.getItemSecurityFilterDependencyList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return dependentRepoList;
	}

	
	/*
	 * Returns a list of AttrSecurityFilter sorted by name, restricted by filter type.
	 * 
	 * @param filterType 1 for custom (not seeded) filters, 0 for seeded filters, any other value
	 * for all filters.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return The results that were found or an empty Arraylist.
	 * 
	 * @throws Exception
	 */
	public List<BattrSecurityFilter> getAttrSecurityFilterList(int filterType, 
		Bsession bsession) throws Exception {
		List<BattrSecurityFilter> filterList = new ArrayList<BattrSecurityFilter>();

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - filterType: " + filterType);
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();	
			// filterType 1 selects seededInd 0 (custom), 0 selects seededInd 1 (seeded), and any
			// other value adds no criterion.
			if (filterType == 1) {
				// custom filters - not seeded
				SearchCriteria mySearchCriteria = 
					new SearchCriteria("seededInd", "=",new Long(0));		
				searchCriteria.add(mySearchCriteria);					
			} else if (filterType == 0) {
				// seeded filters
				SearchCriteria mySearchCriteria = 
					new SearchCriteria("seededInd", "=",new Long(1));		
				searchCriteria.add(mySearchCriteria);	
			} // ignore all else ... meaning get all.
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria sortCri = new SortCriteria("name");
			sortCriteria.add(sortCri);

			filterList = DataAccessHelper.
				executeQuery(bsession, session, 
					new BattrSecurityFilter(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {};
			throw new CatalogException("security.facade",
					"security.facade.error.getAttrSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.getAttrSecurityFilterList", vargs, e,
						bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}
	
	/**
	 * Returns null for a null id and for any query result other than exactly one row; the returned
	 * object is detached from the session.
	 */
	private BitemSecurityFilter loadItemSecurityFilter(Long itemSecurityFilterId,
			Bsession bsession, Session session) throws Exception {
		if (itemSecurityFilterId == null) {
			return null;
		}
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		searchCriteria.add(new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId));
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session,
				new BitemSecurityFilter(), searchCriteria, sortCriteria);
		BitemSecurityFilter storedFilter = null;
		if (filterList.size() == 1) {
			storedFilter = filterList.get(0);
			// Evicting the loaded copy lets the caller's own instance with the same id be passed
			// to saveOrUpdate later in this session; with both attached, Hibernate would reject
			// the second as a non-unique object.
			session.evict(storedFilter);
		}
		return storedFilter;
	}
	
	
}
