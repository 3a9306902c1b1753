package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Read-only lookups of attribute and item security rows and filters. Every public method without a
 * Session parameter opens its own CustomHibernateSession, releases it in finally, and rethrows any
 * failure as a CatalogException under the "security.facade" key.
 */
public class SecurityFacade extends BaseFacade {

	/**
	 * This is the source of the sessions opened by every method that does not take a Session
	 * argument.
	 */
	private SessionFactory factory;

	public List<BattrSecurity> getAttrSecurityList(Long userId, int userType, Bsession bsession) throws Exception {
		List<BattrSecurity> attrSecurityList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(" userType: ").append(userType).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = null;
			// A userType of 0 means userId is a user id. Any other value makes it a group id.
			if (userType == 0) {
				mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			} else {
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			}
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			// The initial empty list is replaced by whatever the query returns.
			attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			// The first message argument names the entity type that matches the branch taken
			// above.
			if (userType == 0) {
				Object[] vargs = {"Buser", userId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e, bsession);
			}
			Object[] vargs = {"Bgroup", userId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e,
					bsession);
		} finally {
			// If closing fails after the query has already failed, this exception replaces the one
			// thrown from the catch block, because Java lets a throw in finally win.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				if (userType == 0) {
					Object[] vargs = {"Buser", userId};
					throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e, bsession);
				}
				Object[] vargs = {"Bgroup", userId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e,
						bsession);
			}
		}
		// "Exit" is logged only on the success path.
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityList;
	}

	public List<BitemSecurity> getItemSecurityList(Long userId, int userType, Bsession bsession) throws Exception {
		List<BitemSecurity> itemSecurityList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(" userType: ").append(userType).toString());

			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = null;
			if (userType == 0) {
				mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			} else {
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			}
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			// As above, userType selects whether the id is matched against users (0) or groups
			// (any other value).
			itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchCriteria,
					sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			if (userType == 0) {
				Object[] vargs = {"Buser", userId};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
						bsession);
			}
			Object[] vargs = {"Bgroup", userId};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				if (userType == 0) {
					Object[] vargs = {"Buser", userId};
					throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
							bsession);
				}
				Object[] vargs = {"Bgroup", userId};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityList;
	}

	public List<BitemSecurity> getItemSecurityListForUserSession(Long repositoryId, int repositoryType,
			Bsession bsession) throws Exception {
		List<BitemSecurity> itemSecurityList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - repositoryId: ").append(repositoryId).append(" repositoryType: ").append(repositoryType).toString());
			// This delegates to the Session overload. A CatalogException raised there is caught
			// below and wrapped again.
			itemSecurityList = getItemSecurityListForUserSession(repositoryId, repositoryType, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			// The message arguments carry the session user's id, not the repository id.
			Object[] vargs = {"Buser", bsession.getBuser().getUserId()};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {"Buser", bsession.getBuser().getUserId()};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityList;
	}

	/**
	 * This overload neither opens nor closes the session; the caller owns it. It lets a caller run
	 * this lookup inside a session already in use.
	 */
	public List<BitemSecurity> getItemSecurityListForUserSession(Long repositoryId, int repositoryType,
			Bsession bsession, Session session) throws Exception {
		List<BitemSecurity> itemSecurityList = new ArrayList();
		try {
			getLogger().log(Level.INFO, new StringBuilder("Enter - repositoryId: ").append(repositoryId).append(" repositoryType: ").append(repositoryType).toString());
			// The system user gets an empty list before any query runs.
			if (DataAccessHelper.isSystemUser(bsession.getBuser())) {
				return itemSecurityList;
			}
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", bsession.getBuser().getUserId());
			searchCriteria.add(mySearchCriteria);
			SearchCriteria repositorySearchCriteria = null;

			repositorySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(repositorySearchCriteria);
			itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchCriteria,
					sortCriteria);
			// Group rows are consulted only when the user has no direct rows for this repository.
			// If even one direct row exists, group rows are never added. The null check covers
			// executeQuery handing back no list at all.
			if ((itemSecurityList == null) || (itemSecurityList.size() == 0)) {
				// This is a new list so group results can be appended even when the direct query
				// returned null.
				itemSecurityList = new ArrayList();
				List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(
						bsession.getBuser().getUserId(), bsession, session);
				if (userGroupList != null) {
					Iterator<Bgroup> ugIter = userGroupList.iterator();
					while (ugIter.hasNext()) {
						Bgroup group = ugIter.next();
						// Each group needs a fresh criteria list. Reusing the old one would keep
						// earlier group ids next to the current one.
						searchCriteria = new ArrayList();

						mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
						searchCriteria.add(mySearchCriteria);

						// The same repository criterion is added for every group, so each group
						// query is limited to the requested repository. Rows from all groups are
						// concatenated and duplicates are kept.
						searchCriteria.add(repositorySearchCriteria);
						itemSecurityList.addAll(DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(),
								searchCriteria, sortCriteria));
					}
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {"Buser", bsession.getBuser().getUserId()};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
					bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityList;
	}

	public List<BattrSecurityFilter> getAttrSecurityFilterList(Long profileId, Long customFormatId, Bsession bsession)
			throws Exception {
		List<BattrSecurityFilter> filterList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - profileId: ").append(profileId)
					.append(" customFormatId: ").append(customFormatId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			// A null profileId skips the query and returns an empty list.
			if (profileId != null) {
				SearchCriteria mySearchCriteria = new SearchCriteria("profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				// Results are sorted by name, in SortCriteria's default direction.
				SortCriteria sortCri = new SortCriteria("name");
				sortCriteria.add(sortCri);
				List<BattrSecurityFilter> matchesFormatIdList = DataAccessHelper.executeQuery(bsession, session,
						new BattrSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesFormatIdList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			// This error message takes no arguments.
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/**
	 * This builds two result sets for one profile. Filters not bound to any repository come first,
	 * then filters bound to repositoryId. Each part is sorted by name on its own, so the combined
	 * list is not sorted as a whole.
	 */
	public List<BitemSecurityFilter> getItemSecurityFilterList(Long profileId, Long repositoryId, Bsession bsession)
			throws Exception {
		List<BitemSecurityFilter> filterList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - profileId: ").append(profileId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SortCriteria nameSort = new SortCriteria("name");
			nameSort.setAscending();
			sortCriteria.add(nameSort);
			// A null profileId skips both queries and returns an empty list.
			if (profileId != null) {
				SearchCriteria mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				// This is the first query: filters of the profile that have no repository set.
				SearchCriteria repoSearchCriteria = new SearchCriteria("repositoryId", " IS NULL", null);
				searchCriteria.add(repoSearchCriteria);
				List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession, session,
						new BitemSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesProfileIdList);
				// The criteria list is rebuilt so the "IS NULL" repository condition from the
				// first query is not combined with the equality condition below.
				searchCriteria = new ArrayList();
				mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				// This is the second query: filters of the profile bound to the given repository.
				repoSearchCriteria = new SearchCriteria("repositoryId", "=", repositoryId);
				searchCriteria.add(repoSearchCriteria);
				List<BitemSecurityFilter> matchesProfileRepoIdsList = DataAccessHelper.executeQuery(bsession, session,
						new BitemSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesProfileRepoIdsList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/**
	 * Unlike the overload above, this returns every filter of the profile whatever its repository,
	 * sorted ascending by name.
	 */
	public List<BitemSecurityFilter> getItemSecurityFilterList(Long profileId, Bsession bsession) throws Exception {
		List<BitemSecurityFilter> filterList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - profileId: ").append(profileId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SortCriteria nameSort = new SortCriteria("name");
			nameSort.setAscending();
			sortCriteria.add(nameSort);
			if (profileId != null) {
				SearchCriteria mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession, session,
						new BitemSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesProfileIdList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	public BattrSecurityFilter getAttrSecurityFilter(Long attrSecurityFilterId, Bsession bsession) throws Exception {
		BattrSecurityFilter attrSecurityFilter = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - attrSecurityFilterId: ").append(attrSecurityFilterId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("attrSecurityFilterId", "=", attrSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			List<BattrSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session,
					new BattrSecurityFilter(), searchCriteria, sortCriteria);
			// Only an exact single match is returned. Zero matches, or more than one, yields null
			// rather than an exception.
			if (filterList.size() == 1) {
				attrSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {attrSecurityFilterId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {attrSecurityFilterId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityFilter;
	}

	/**
	 * This looks up a filter by name. If two filters share a name, null is returned, as it is when
	 * no filter matches.
	 */
	public BattrSecurityFilter getAttrSecurityFilter(String attrSecurityFilterName, Bsession bsession) throws Exception {
		BattrSecurityFilter attrSecurityFilter = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - attrSecurityFilterName: ").append(attrSecurityFilterName).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", attrSecurityFilterName);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			List<BattrSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session,
					new BattrSecurityFilter(), searchCriteria, sortCriteria);
			// Same exactly-one rule as the id lookup: no match or duplicate names give null.
			if (filterList.size() == 1) {
				attrSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {attrSecurityFilterName};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {attrSecurityFilterName};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityFilter;
	}

	/**
	 * This has no sort criteria, so row order is whatever DataAccessHelper.executeQuery returns.
	 */
	public List<BattrSecurityFilterMapping> getAttrSecurityFilterMappingList(Long attrSecurityFilterId,
			Bsession bsession) throws Exception {
		List<BattrSecurityFilterMapping> filterMappingList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - attrSecurityFilterId: ").append(attrSecurityFilterId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=",
					attrSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			filterMappingList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilterMapping(),
					searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {attrSecurityFilterId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterMappingList",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {attrSecurityFilterId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterMappingList",
						vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterMappingList;
	}

}
