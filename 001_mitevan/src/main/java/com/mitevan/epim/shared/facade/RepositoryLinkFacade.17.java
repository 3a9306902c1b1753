package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Looks up link relationships between master repositories and the items linked through them.
 */
public class RepositoryLinkFacade extends BaseFacade {

	private SessionFactory factory;

	/**
	 * A method to retrieve a list of items linked within an item.
	 */
	public CustomRepositoryItemList getLinkedItemListForItem(
			CustomRepositoryItem item, MasterRepositoryObject repository,
			BlinkRelationship linkRelationship,
			BuserPreference childUserPreference, int startRow, int endRow,
			Bsession bsession) throws CatalogException {
		// Same lookup with no search option.
		return getLinkedItemListForItem(item, repository, linkRelationship,
				childUserPreference, startRow, endRow, null, bsession);
	}

	/**
	 * A method to retrieve a list of items linked within an item.
	 */
	public CustomRepositoryItemList getLinkedItemListForItem(
			CustomRepositoryItem item, MasterRepositoryObject repository,
			BlinkRelationship linkRelationship,
			BuserPreference childUserPreference, int startRow, int endRow,
			SearchOption searchOption, Bsession bsession)
			throws CatalogException {
		CustomRepositoryItemList linkedItemList = null;

		// check for null values
		if (item == null || linkRelationship == null || repository == null) {
			// Missing input gives null, not an empty list, so callers must check for null.
			return null;
		}

		// using the current repository, determine the relationship type
		boolean itemIsParent = false;
		// Ids are compared as int values, not as boxed objects. When the relationship's master
		// repository is the given repository, the item sits on the parent side.
		if (linkRelationship.getBmasterRepository().getRepositoryId()
				.intValue() == repository.getMasterRepository()
				.getRepositoryId().intValue()) {
			itemIsParent = true;
		}

		// retrieve the repository of the items linked within the item
		try {
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
					.getNewInstance();
			repositoryDataFacade.getLinkedRepositoryObj(linkRelationship,
					itemIsParent, bsession);
		} catch (Exception ex) {
			// Any failure in the linked repository lookup stops the call before any items are
			// read.
			throw new CatalogException("repositoryLink.facade",
					"repository.data.facade.error.getRepositoryLinkList", null,
					ex, bsession);
		}

		// retrieve the current items for the linked repository
		if (itemIsParent) {
			// linked items are children
			linkedItemList = getLinkedChildItemList(item, linkRelationship,
					childUserPreference, false, null, false, null, null, true,
					startRow, endRow, searchOption, bsession);
		} else {
			// linked items are parent
			linkedItemList = getLinkedParentItemList(item, linkRelationship,
					childUserPreference, false, null, false, null, null, true,
					startRow, endRow, searchOption, bsession);
		}

		return linkedItemList;
	}

	/**
	 * A method to retrieve a list of link relationships that belong to an parent
	 * repository.
	 */
	@SuppressWarnings("unchecked")
	public List<BlinkRelationship> getParentLinkRelationshipList(
			Long parentRepositoryId, String linkTypeCode, boolean getDetails,
			Bsession bsession) throws CatalogException {
		// The linkTypeCode argument is not passed on. This overload always asks for repository
		// parents (type 0) with code "3" and security checks on.
		return getParentLinkRelationshipList(parentRepositoryId,
				0,
				"3", getDetails, true,
				bsession);
	}

	/**
	 * A method to retrieve a list of link relationships that belong to an parent
	 * repository or profile.
	 */
	@SuppressWarnings("unchecked")
	public List<BlinkRelationship> getParentLinkRelationshipList(
			Long parentId, int parentType, String linkTypeCode,
			boolean getDetails, boolean checkSecurity, Bsession bsession)
			throws CatalogException {
		// Passes no session to reuse.
		return getParentLinkRelationshipList(parentId, parentType
				, linkTypeCode, getDetails, checkSecurity, bsession, null);
	}

	/**
	 * Returns relationships of a repository (parentType 0) or profile (parentType 1), sorted by
	 * name. The result is never null, and failures come back as CatalogException. sessionToUse,
	 * when given, is handed to CustomHibernateSession.
	 */
	@SuppressWarnings("unchecked")
	public List<BlinkRelationship> getParentLinkRelationshipList(
			Long parentId, int parentType, String linkTypeCode,
			boolean getDetails, boolean checkSecurity, Bsession bsession, Session sessionToUse)
			throws CatalogException {
		List<BlinkRelationship> parentRepositoryList = new ArrayList<BlinkRelationship>();

		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - parentRepositoryId: "
							+ parentId);

			// open the hibernate session
			chSession = new CustomHibernateSession(factory, sessionToUse);
			Session session = chSession.getSession();

			// link relationships found by the query, post filtered below
			List<BlinkRelationship> tempLinkRelationshipList = null;

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			boolean addToCache = false;

			// execute the query based on the parent type (0 = repository, 1 = profile)
			RepositoryFacade repositoryFacade = RepositoryFacade
					.getNewInstance();
			// Any parentType other than 0 or 1 runs no query and yields an empty list.
			if (parentType == 0) {
				if (tempLinkRelationshipList == null) {
					addToCache = true;

					// check for the passed master repository id
					BmasterRepository parent = repositoryFacade
							.getMasterRepositoryLite(parentId, bsession);
					if (parent != null) {
						// prepare the search criteria
						SearchCriteria mySearchCriteria = new SearchCriteria(
								"bmasterRepository.masterRepositoryId",
								"=", parentId);
						searchCriteria.add(mySearchCriteria);

						// The fixed code "3" is used here whatever linkTypeCode the caller gave.
						SearchCriteria linkTypeCodeSearchCriteria = new SearchCriteria(
								"linkTypeCode",
								"=",
								"3");
						searchCriteria.add(linkTypeCodeSearchCriteria);

						// prepare the sort critieria
						SortCriteria mySort = new SortCriteria(
								"name");
						// The filter below keeps this name order, since it only drops entries.
						mySort.setAscending();
						sortCriteria.add(mySort);

						// perform the search
						tempLinkRelationshipList = DataAccessHelper
								.executeQuery(bsession, session,
										new BlinkRelationship(),
										searchCriteria, sortCriteria);
					} else {
						// no parent repository, return the empty list
						return parentRepositoryList;
					}
				}
			} else if (parentType == 1) {
				// check for the passed profile id
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				BcodeSet parent = profileFacade.getCodeSet(parentId, bsession);
				if (parent != null) {
					// prepare the search criteria
					SearchCriteria mySearchCriteria = new SearchCriteria(
							"bcodeSet.codeSetId",
							"=", parentId);
					searchCriteria.add(mySearchCriteria);

					// prepare the sort critieria
					SortCriteria mySort = new SortCriteria(
							"name");
					mySort.setAscending();
					sortCriteria.add(mySort);
				} else {
					// no code set, return the empty list
					return parentRepositoryList;
				}
			}

			// security post-filter
			if (tempLinkRelationshipList != null) {
				// keep only the relationships whose child repositories can all be seen
				Iterator<BlinkRelationship> tempLinkRelationshipIterator = tempLinkRelationshipList
						.iterator();
				while (tempLinkRelationshipIterator.hasNext()) {
					BlinkRelationship linkRelationship = tempLinkRelationshipIterator
							.next();

					// reload the link relationship with child security
					linkRelationship = getLinkRelationship(linkRelationship
							.getLinkRelationshipId(), bsession);

					// post-filter all child links
					boolean childrenVisible = true;
					// With checkSecurity false, every relationship found is kept.
					if (checkSecurity == true) {
						// get all of the attached child repositories of the relationship
						Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship
								.getBlinkChildRepositories();
						Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet
								.iterator();
						while (linkChildIterator.hasNext()) {
							BlinkChildRepository linkChildRepository = linkChildIterator
									.next();
							BmasterRepository child = null;
							// if child cannot be found the repository facade will throw an error
							// indicating the item could not be found. however, in this instance
							// this is what we are expecting. so the call to retrieve the master
							// repository is ignored
							try {
								child = repositoryFacade
										.getMasterRepositoryLite(
												linkChildRepository
														.getBmasterRepository()
														.getMasterRepositoryId(),
												bsession);
							} catch (Exception e) {
							}

							// a child repository that cannot be retrieved hides the relationship
							if (child == null) {
								// The loop does not stop here, so every child of the relationship
								// is still looked up.
								childrenVisible = false;
							}
						}
					}

					// add the visible relationship
					if (childrenVisible == true) {
						parentRepositoryList.add(linkRelationship);
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] errorArgs = { parentId };
			// The parent id is the only message argument. The original exception is kept as the
			// cause.
			throw new CatalogException("repositoryLink.facade",
					"repository.facade.error.getParentLinkRelationshipList",
					errorArgs, e, bsession);
		} finally {
			// An exception thrown from here replaces whatever the try block produced, whether a
			// return value or an earlier CatalogException.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] errorArgs = { parentId };
				throw new CatalogException("repositoryLink.facade",
						"repository.facade.error.getParentLinkRelationshipList",
						errorArgs, e, bsession);
			}
		}
		// Reached only on the full path, so the early empty-list returns log no exit.
		getLogger().log(Level.INFO, "Exit");

		return parentRepositoryList;
	}

}
