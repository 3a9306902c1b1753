package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for security data. These methods load item security filter
 * attributes and attribute security maps for a repository, building them
 * from filter mappings and user group membership.
 */
public class SecurityFacade extends BaseFacade {
	private SessionFactory factory;
	/**
	 * A single static EnvironmentManager is shared by all instances and is used only for localized
	 * names.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Gets the item security filter attributes
	 * 
	 * @param itemSecurityFilterId
	 *            Long id for BitemSecurityFilter
	 * @return List<?> of BitemSecFilterAttr objects;
	 */
	public List<BitemSecFilterAttr> getItemSecFilterAttrList(Long itemSecurityFilterId, Bsession bsession) throws Exception {
		List<BitemSecFilterAttr> filterAttrList = new ArrayList<BitemSecFilterAttr>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterId: " + itemSecurityFilterId);
			filterAttrList = this.getItemSecFilterAttrList(itemSecurityFilterId, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {itemSecurityFilterId};
			// The filter id is passed as the message argument for the error key.
			throw new CatalogException("security.facade", "security.facade.error.getItemSecFilterAttrList", vargs, e, bsession);
		} finally {
			// If closing fails, the CatalogException thrown here replaces any exception already
			// leaving the try block, because an exception thrown in finally replaces the pending
			// one.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs =  {itemSecurityFilterId};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecFilterAttrList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterAttrList;
	}

	/**
	 * Gets the item security filter attributes
	 * 
	 * @param itemSecurityFilterId
	 *            Long id for BitemSecurityFilter
	 * @param session
	 *            a Session that may be used
	 * @return List<?> of BitemSecFilterAttr objects;
	 */
	public List<BitemSecFilterAttr> getItemSecFilterAttrList(Long itemSecurityFilterId, Bsession bsession, Session session) throws Exception {
		List<BitemSecFilterAttr> filterAttrList = new ArrayList<BitemSecFilterAttr>();

		try {
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterId: " + itemSecurityFilterId);
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			filterAttrList = DataAccessHelper.executeQuery(bsession, session, new BitemSecFilterAttr(), searchCriteria, sortCriteria);
			if (filterAttrList != null) {
				Iterator<BitemSecFilterAttr> iterator = filterAttrList.iterator();
				while (iterator.hasNext()) {
					BitemSecFilterAttr filterAttr = iterator.next();
					// item state columns (-107 created by, -108 last update by, -109 external session info) get a pseudo format attribute
					if (filterAttr.getBformatAttr() == null && filterAttr.getItemStateColumn() != null) {
						BformatAttr theFormatAttr = new BformatAttr();
						if (filterAttr.getItemStateColumn().intValue() == -107) {
							// The pseudo attribute's id is the item state column value itself.
							theFormatAttr.setFormatAttrId(new Long(-107L));
							theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.creation.by", bsession, "Created By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
						} else if (filterAttr.getItemStateColumn().intValue() == -108) {
							theFormatAttr.setFormatAttrId(new Long(-108L));
							theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.last.update.by", bsession, "Last Update By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
						} else if (filterAttr.getItemStateColumn().intValue() == -109) {
							theFormatAttr.setFormatAttrId(new Long(-109L));
							theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.external.session.info", bsession, "External Session Info") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
						}
						filterAttr.setBformatAttr(theFormatAttr);
					}
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {itemSecurityFilterId};
			// Any failure, including from the pseudo-attribute naming, is rethrown as a
			// CatalogException carrying the filter id.
			throw new CatalogException("security.facade", "security.facade.error.getItemSecFilterAttrList", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return filterAttrList;
	}

	/**
	 * Gets the attribute security information.
	 * 
	 * @param repositoryId
	 *            - Long ID for BmasterRepository
	 * @return A hashmap with the format attributes as the key and the
	 *         AttrSecurityObject object as the value
	 */
	public HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long repositoryId, int repositoryType, Bsession bsession) throws Exception {
		Buser user = bsession.getBuser();
		// The cache is keyed by user id, repository id and whether repositoryType is 0; a null
		// result is a miss, and a hit returns before any session is opened or Enter is logged.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = DataCacheManager.getAttrSecurityMap(user.getUserId(), repositoryId, repositoryType == 0);
		if (attrSecurityMap != null)
			return attrSecurityMap;
		attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			// Delegates to the overload that builds the map and stores it in the cache.
			attrSecurityMap = this.getAttrSecurityMap(repositoryId, repositoryType, bsession, session);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs =  {repositoryId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityMap;
	}

	
	public List<BattrSecurityFilterMapping> getRepoAttrSecurityFilterMappingList(Long repositoryId, Bsession bsession) throws Exception {
		List<BattrSecurityFilterMapping> returnList = new ArrayList<BattrSecurityFilterMapping>();
		Buser user = bsession.getBuser();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - repositoryId: " +  repositoryId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			// A system user gets no mappings; the session opened above is still released in the
			// finally block, because returning from inside try runs it.
			if (DataAccessHelper.isSystemUser(user)) {
				return returnList;
			}

			List<BattrSecurityFilter> asfList = getRepoAttrSecurityFilterList(repositoryId, bsession);
			// With no filters for this user and repository, no mapping query is run and the
			// returned list is empty.
			if (asfList.size() > 0) {
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				Iterator<BattrSecurityFilter> attrSecurityIterator = asfList.iterator();
				while (attrSecurityIterator.hasNext()) {

					BattrSecurityFilter asf = attrSecurityIterator.next();
					// One criterion is added per filter; all of them go into a single list that is
					// passed to executeQuery together.
					SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=", asf.getAttrSecurityFilterId());
					searchCriteria.add(mySearchCriteria);
				}
				List<BattrSecurityFilterMapping>aList =  DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilterMapping(), searchCriteria, sortCriteria);
				if (aList.size() > 0) {
					returnList.addAll(aList);
				}
			}


		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			// Failures while closing are ignored here, so a result or exception from the try block
			// is not replaced by them.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}


	// gets a list of attr security filters for the current user for this
	// repository
	public List<BattrSecurityFilter> getRepoAttrSecurityFilterList(Long repositoryId, Bsession bsession) throws Exception {
		List<BattrSecurityFilter> returnList = new ArrayList<BattrSecurityFilter>();
		Buser user = bsession.getBuser();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - repositoryId: " +  repositoryId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			Long searchUserId = user.getUserId();
						
			// A system user gets no filters, and the query below is not built.
			if (DataAccessHelper.isSystemUser(user)) {
				return returnList;
			}

			StringBuffer sql = new StringBuffer();
			String from = "from ";
			String sql_bmasterRepository = "bmasterRepository";
			String sql_group = "bgroup";
			String sql_user = "buser";
			String sql_id = "masterRepositoryId";
			String sql_join = ".";
			String sql_alias = "bas";
			String sql_where = "WHERE ";
			sql.append(from);
			sql.append("BattrSecurity as ");
			sql.append(sql_alias);
			sql.append(" ");
			sql.append(sql_where);
			// The parentheses group the user and group alternatives, so the repository condition
			// below applies to each of them, as in "( bas.buser.userId = 5 OR bas.bgroup.groupId =
			// 12 ) AND bas.bmasterRepository.masterRepositoryId = :bas_repositoryId".
			sql.append("( ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_user);
			sql.append(sql_join);
			sql.append("userId");
			sql.append(" = ");
			sql.append(searchUserId);

			String idParamName = "bas_repositoryId";
			// The group list is read in the same Hibernate session as the query it feeds.
			List<Bgroup> userGroupList = AdminFacade.getNewInstance().getUserGroupList(user.getUserId(), bsession, session);
			if (userGroupList.size() > 0) {
				Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
				while (userGroupIterator.hasNext()) {
					Bgroup group = userGroupIterator.next();
					sql.append(" OR ");
					sql.append(sql_alias);
					sql.append(sql_join);
					sql.append(sql_group);
					sql.append(sql_join);
					sql.append("groupId");
					sql.append(" = ");
					sql.append(group.getGroupId());
				}
			}
			sql.append(" ) ");
			sql.append("AND ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_bmasterRepository);
			sql.append(sql_join);
			sql.append(sql_id);
			sql.append(" = :");
			sql.append(idParamName);
			Query query = session.createQuery(sql.toString());

			query.setParameter(idParamName, repositoryId);
			List<BattrSecurity> attrSecurityList = query.list();
			if (attrSecurityList.size() > 0) {
				Iterator<BattrSecurity> attrSecurityIterator = attrSecurityList.iterator();
				while (attrSecurityIterator.hasNext()) {

					BattrSecurity attrSecurity = attrSecurityIterator.next();
					// One entry is added per matching BattrSecurity row, so a filter assigned both
					// to the user and to one of the user's groups appears more than once; the OR
					// merge in getAttrSecurityMap absorbs such repeats.
					returnList.add(attrSecurity.getBattrSecurityFilter());
				}
			}


		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	/**
	 * Gets the attribute security information.
	 * 
	 * @param repositoryId
	 *            - Long ID for BmasterRepository
	 * @param sessionToUse
	 *            a Session that may be used
	 * @return A hashmap with the format attributes as the key and the
	 *         AttrSecurityObject object as the value
	 */
	public HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long repositoryId, int repositoryType, Bsession bsession, Session sessionToUse)
			throws Exception {
		Buser user = bsession.getBuser();
		// Cache lookup as in the other overload; this check also covers callers that enter through
		// this overload directly.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = DataCacheManager.getAttrSecurityMap(user.getUserId(), repositoryId, repositoryType == 0);
		if (attrSecurityMap != null)
			return attrSecurityMap;
		attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - repositoryId: " +  repositoryId);
			chSession = new CustomHibernateSession(factory);
			
			

			// A system user gets an empty map, which means no attribute entries at all; the
			// finally block still runs for this early return.
			if (DataAccessHelper.isSystemUser(user)) {
				return new HashMap<Long, AttrSecurityObject>();
			}

			List<BattrSecurityFilterMapping> asfmList = getRepoAttrSecurityFilterMappingList(repositoryId, bsession);
			
			
			HashMap<Long, Integer> tempHashMap = new HashMap<Long, Integer>();
			
			if (asfmList.size() > 0) {
				Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = asfmList.iterator();
				while (attrSecurityFilterMappingIterator.hasNext()) {

					BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
					
					Long formatAttrId = attrSecurityFilterMapping.getBformatAttr().getFormatAttrId();
					int mappingBitmask = attrSecurityFilterMapping.getPermissionBitmask().intValue();
					
					// Mappings from every filter that reaches the user, directly or through a
					// group, are OR-combined per format attribute, so rights only add up; for
					// example, a read mapping (1) and a write mapping (2) on the same attribute
					// give 3.
					if (!tempHashMap.containsKey(formatAttrId)) {
						tempHashMap.put(formatAttrId, new Integer (mappingBitmask));
					} else {
						Integer bitmask = tempHashMap.get(formatAttrId);
						Integer newBitmask = new Integer(bitmask.intValue() | mappingBitmask);
						tempHashMap.put(formatAttrId, newBitmask);
					}
										
				}
			}
			
			Set<Long> tempKeySet = tempHashMap.keySet();
			Iterator<Long> tempKeyIterator = tempKeySet.iterator();
			
			while (tempKeyIterator.hasNext()) {
				
				Long key = tempKeyIterator.next();
				
				AttrSecurityObject attrSecurityObject = new AttrSecurityObject();
				
				Integer bitmask = tempHashMap.get(key);
				
				// bit 2 = write, bit 0x2000 = owner write, bit 1 = read
				if ((bitmask & 2) > 0) {
					attrSecurityObject.setCanWrite(true);
				}
				
				if((bitmask & 0x2000) > 0) {
					attrSecurityObject.setCanOwnerWrite(true);
				}
				
				if((bitmask & 1) > 0) {
					attrSecurityObject.setCanRead(true);
				}
				
				// Every attribute that has a mapping gets an entry, even when its bitmask has none
				// of bits 1, 2 or 0x2000 and so no setter is called.
				attrSecurityMap.put(key, attrSecurityObject);
				
			}	
						
			// Only a fully built map is cached; the system-user branch returns earlier, so its
			// empty map is never cached.
			DataCacheManager.putAttrSecurityMap(user.getUserId(), repositoryId, repositoryType == 0, attrSecurityMap);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityMap;
	}
	
	/**
	 * Calculates the attribute security information for the session's user,
	 * limited by the repository's own read and edit rights.
	 * 
	 * @param repositoryId
	 *            - Long ID for BmasterRepository
	 * @return A hashmap with the format attributes as the key and the
	 *         AttrSecurityObject object as the value
	 */
	public HashMap<Long, AttrSecurityObject> calculateAttrSecurityMap(Long repositoryId, int repositoryType,
			Bsession bsession) throws Exception {

		// Unlike getAttrSecurityMap, this method neither reads nor fills the DataCacheManager
		// cache and has no system-user shortcut, so it always queries.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			
			
			boolean repCanWrite = false;
			boolean repCanRead = false;
			
			BmasterRepository masterRep = null;
			// The repository's own edit and read rights are read once here and cap every attribute
			// permission computed below.
			masterRep = RepositoryFacade.getInstance().getMasterRepositoryLite(repositoryId, bsession);
			repCanWrite = masterRep.canEdit();
			repCanRead = masterRep.canRead();

			

			StringBuffer sql = new StringBuffer();
			String from = "from ";
			String sql_bmasterRepository = "bmasterRepository";
			String sql_group = "bgroup";
			String sql_user = "buser";
			String sql_id = "masterRepositoryId";
			String sql_join = ".";
			String sql_alias = "bas";
			String sql_where = "WHERE ";
			sql.append(from);
			sql.append("BattrSecurity as ");
			sql.append(sql_alias);
			sql.append(" ");
			sql.append(sql_where);
			// Same grouping as in getRepoAttrSecurityFilterList: the user and group alternatives
			// sit inside the parentheses, so the repository restriction binds to all of them.
			sql.append("( ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_user);
			sql.append(sql_join);
			sql.append("userId");
			sql.append(" = ");
			Buser user = bsession.getBuser();
			sql.append(user.getUserId());

			String idParamName = "bas_repositoryId";
			List<Bgroup> userGroupList = AdminFacade.getNewInstance().getUserGroupList(user.getUserId(), bsession, session);
			if (userGroupList.size() > 0) {
				Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
				while (userGroupIterator.hasNext()) {
					Bgroup group = userGroupIterator.next();
					sql.append(" OR ");
					sql.append(sql_alias);
					sql.append(sql_join);
					sql.append(sql_group);
					sql.append(sql_join);
					sql.append("groupId");
					sql.append(" = ");
					sql.append(group.getGroupId());
				}
			}
			sql.append(" ) ");
			sql.append("AND ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_bmasterRepository);
			sql.append(sql_join);
			sql.append(sql_id);
			sql.append(" = :");
			sql.append(idParamName);
			Query query = session.createQuery(sql.toString());

			query.setParameter(idParamName, repositoryId);
			
			HashMap<Long, Integer> tempHashMap = new HashMap<Long, Integer>();
			
			List<BattrSecurity> attrSecurityList = query.list();
			// No BattrSecurity rows means no mapping query, so the map comes back empty.
			if (attrSecurityList.size() > 0) {
				
				
				ArrayList<SearchCriteria>searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria>sortCriteria = new ArrayList<SortCriteria>();
				
				Iterator<BattrSecurity> attrSecurityIterator = attrSecurityList.iterator();
				while (attrSecurityIterator.hasNext()) {

					BattrSecurity attrSecurity = attrSecurityIterator.next();
					
					// One criterion per BattrSecurity row, collected into a single list for the
					// mapping query below.
					SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId","=",attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
					searchCriteria.add(mySearchCriteria);
					
				}
				
				List<BattrSecurityFilterMapping> attrSecurityFilterMappingList = 
					DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilterMapping(), searchCriteria, sortCriteria);
					
				Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = attrSecurityFilterMappingList.iterator();
				while (attrSecurityFilterMappingIterator.hasNext()) {
					
					BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
					
					Long formatAttrId = attrSecurityFilterMapping.getBformatAttr().getFormatAttrId();
					int mappingBitmask = attrSecurityFilterMapping.getPermissionBitmask().intValue();
					
					// Bitmasks are OR-combined per format attribute, so any filter granting a bit
					// grants it; for example, 0x2000 and 1 merge to 0x2001.
					if (!tempHashMap.containsKey(formatAttrId)) {
						tempHashMap.put(formatAttrId, new Integer (mappingBitmask));
					} else {
						Integer bitmask = tempHashMap.get(formatAttrId);
						Integer newBitmask = new Integer(bitmask.intValue() | mappingBitmask);
						tempHashMap.put(formatAttrId, newBitmask);
					}
										
				}	
			}
			
			
			Set<Long> tempKeySet = tempHashMap.keySet();
			Iterator<Long> tempKeyIterator = tempKeySet.iterator();
			
			while (tempKeyIterator.hasNext()) {
				
				Long key = tempKeyIterator.next();
				
				AttrSecurityObject attrSecurityObject = new AttrSecurityObject();
				
				Integer bitmask = tempHashMap.get(key);
				
				// bit 2 = write, bit 0x2000 = owner write, bit 1 = read
				if ((bitmask.intValue() & 2) > 0 && repCanWrite && repCanRead) {
					attrSecurityObject.setCanWrite(true);
				}
				
				if((bitmask.intValue() & 0x2000) > 0 && repCanWrite && repCanRead) {
					attrSecurityObject.setCanOwnerWrite(true);
				}
				
				if((bitmask.intValue() & 1) > 0 && repCanRead) {
					attrSecurityObject.setCanRead(true);
				}
				
				// An attribute with a mapping is always put in the map, even when the repository
				// rights clear every flag, so a key being present does not by itself grant access.
				attrSecurityMap.put(key, attrSecurityObject);
				
			}	

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.calculateAttrSecurityMap", vargs, e, bsession);
		} finally {
			// As in getItemSecFilterAttrList, an exception thrown while closing replaces any
			// exception already in flight.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs =  {repositoryId};
				throw new CatalogException("security.facade", "security.facade.error.calculateAttrSecurityMap", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityMap;
	}

}
