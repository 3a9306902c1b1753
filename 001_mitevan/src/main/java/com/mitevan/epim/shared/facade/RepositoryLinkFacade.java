package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade that reads the items on either side of a link relationship between repositories. Every
 * public method reports failures as CatalogException under AUDIT_COMPONENT.
 */
public class RepositoryLinkFacade extends BaseFacade {

	private SessionFactory factory;
	private static final String AUDIT_COMPONENT = "repositoryLink.facade";

	/**
	 * Created eagerly when the class loads, so a failure to get the factory happens then, and it
	 * is swallowed in the constructor.
	 */
	private static RepositoryLinkFacade instance_ = new RepositoryLinkFacade();

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private boolean isSQLServer = DataAccessHelper.isSQLServer();

	private RepositoryLinkFacade()

	{
		// A failure from DataAccessManager.getFactory is swallowed, so the instance is still built
		// but factory stays null, and every later new CustomHibernateSession(this.factory)
		// receives that null.
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {}
	}

	/**
	 * Returns the shared instance. getNewInstance builds a separate one, with its own factory
	 * lookup, on every call.
	 */
	public static RepositoryLinkFacade getInstance() {
		return instance_;
	}

	public static RepositoryLinkFacade getNewInstance() {
		return new RepositoryLinkFacade();
	}

	/**
	 * get Child item list linked to a particular item reference through the
	 * specified Link Relationship
	 * 
	 * @param item
	 * @param linkRelationship
	 * @return the linked child items, or null when there is no relationship
	 * @throws CatalogException
	 */

	public CustomRepositoryItemList getLinkedChildItemList(
			CustomRepositoryItem item, BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			boolean includeAllDynamicAttr,
			HashMap<Long, String> childPriKeysMap,
			List<BtextSearchConfig> childSearchConfigList,
			List<BsavedSet> childSavedSetList, String pendingAsOfDate,
			boolean getTotalInd, int startRow, int endRow, Bsession bsession)
					throws CatalogException {

		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = null;

		try {
			getLogger().log(Level.FINE, "Enter");

			if (linkRelationship == null)
				return result;

			// The session is opened before delegating and is always released in finally through
			// closeIfLocal, even when the delegate throws.
			chSession = new CustomHibernateSession(this.factory);
			chSession.getSession();

			// Only link type code "0" (relational link) is handled. Any other code returns null
			// without error. A null code throws and surfaces as a CatalogException.
			if (linkRelationship.getLinkTypeCode().equals("0"))
				result = getLinkedChildItemListWithRelationalLink(
						item,
						linkRelationship,
						childUserPreference,
						includeAllDynamicAttr,
						childPriKeysMap,
						childSearchConfigList,
						childSavedSetList,
						pendingAsOfDate,
						getTotalInd,
						startRow,
						endRow, bsession);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object [] vargs = { item.getRepositoryId() };
			throw new CatalogException(AUDIT_COMPONENT,
					"repository.data.facade.error.getLinkedChildItem", vargs, e,
					bsession);
		} finally {
			// A failure while closing is also reported as a CatalogException. Because it is thrown
			// from finally, it replaces any exception already propagating from the try block and
			// discards the computed result.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = { item.getRepositoryId() };
				throw new CatalogException(AUDIT_COMPONENT,
						"repository.data.facade.error.getLinkedChildItem", vargs, e,
						bsession);
			}
		}

		getLogger().log(Level.FINE, "Exit");

		return result;
	}

	private CustomRepositoryItemList getLinkedChildItemListWithRelationalLink(
			CustomRepositoryItem item,
			BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			boolean includeAllDynamicAttr,
			HashMap<Long, String> childPriKeysMap,
			List<BtextSearchConfig> childSearchConfigList,
			List<BsavedSet> childSavedSetList, String pendingAsOfDate,
			boolean getTotalInd, int startRow, int endRow, Bsession bsession)
					throws Exception {

		// Get the join Conditions
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship
				.getBlinkJoinConditions();

		// A relationship with no join conditions cannot link anything and yields null, not an
		// empty list.
		if (linkJoinConditionSet == null
				|| (linkJoinConditionSet.size() == 0))
			return null;

		// Without an item map there are no parent values to join on.
		if (item == null || item.getItemMap() == null)
			return null;

		// The parent item's values and the relationship's join conditions produce the search
		// config that limits the child query to linked rows. Without it there is nothing to
		// restrict on, so null is returned.
		BtextSearchConfig linkSearchConfig = this
				.getChildTextSearchConfigFromLinkJoinCondition(linkRelationship,
						item, true, bsession);

		if (linkSearchConfig == null)
			return null;

		// Get the Child Repository (the last one defined wins)
		BmasterRepository childLinkRepository = null;

		Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship
				.getBlinkChildRepositories();

		Iterator<BlinkChildRepository> linkChildRepositoryIterator = linkChildRepositorySet
				.iterator();

		// With several child repositories, only the one the set's iterator returns last is used.
		// For an unordered set, which one that is is not fixed.
		while (linkChildRepositoryIterator.hasNext()) {
			BlinkChildRepository linkChildRepository = linkChildRepositoryIterator
					.next();
			childLinkRepository = linkChildRepository.getBmasterRepository();
		}

		// An empty child repository set leaves childLinkRepository null and ends here. The calling
		// method wraps this exception in a CatalogException.
		if (childLinkRepository == null)
			throw new Exception("no child repostory defined");

		// Get Child Master Repository Object
		RepositoryFacade repositoryFacade = RepositoryFacade
				.getNewInstance();

		MasterRepositoryObject childRepository = repositoryFacade
				.getMasterRepository(
						childLinkRepository.getMasterRepositoryId(), bsession);

		// Get the Attribute Security Information
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;

		// System users skip attribute security, so attrSecurityMap is passed to getItemList as
		// null rather than as an empty map.
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

		if (!isSystemUser) {
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();

			attrSecurityMap = securityFacade.getAttrSecurityMap(childRepository
					.getMasterRepository().getMasterRepositoryId(), 0, bsession);
		}

		// Get the format catalog from Child Link Profile
		Bprofile profile = childLinkRepository.getBprofile();
		BaseCatalog baseCatalog = null;

		// Get the child Catalog
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
				.getNewInstance();

		// A profile without its own format type code has the code looked up by profile id. Either
		// way the code selects the catalog from CatalogFactory.
		if (profile.getFormatTypeCode() == null) {
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(
					profile.getProfileId(), bsession);
			baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode,
					bsession);

		} else
			baseCatalog = CatalogFactory.getInstance().getCatalog(
					profile.getFormatTypeCode(), bsession);

		// Finally get the item list of Child
		CustomRepositoryItemList result = repositoryDataFacade
				.getItemList(childRepository,
						baseCatalog, childUserPreference, includeAllDynamicAttr,
						childSearchConfigList, linkSearchConfig, childPriKeysMap,
						childSavedSetList, attrSecurityMap, pendingAsOfDate,
						getTotalInd, startRow, endRow, bsession);

		return result;

	}



	/**
	 * get Parent item list linked to a particular item reference through the
	 * specified Link Relationship
	 * 
	 * @param item
	 * @param linkRelationship
	 * @return the linked parent items, or null when there is no relationship
	 * @throws CatalogException
	 */

	public CustomRepositoryItemList getLinkedParentItemList(
			CustomRepositoryItem item, BlinkRelationship linkRelationship,
			BuserPreference parentUserPreference,
			boolean includeAllDynamicAttr,
			HashMap<Long, String> parentPriKeysMap,
			List<BtextSearchConfig> parentSearchConfigList,
			ArrayList<BsavedSet> parentSavedSetList, String pendingAsOfDate,
			boolean getTotalInd, Bsession bsession)
					throws CatalogException {

		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = null;

		try {
			getLogger().log(Level.FINE, "Enter");

			if (linkRelationship == null)
				return result;

			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();

			// Unlike the child path, the parent path hands the open Session and a true flag to the
			// delegate.
			if (linkRelationship.getLinkTypeCode().equals("0"))
				result = getLinkedParentItemListWithRelationalLink(item,
						linkRelationship, parentUserPreference,
						includeAllDynamicAttr,
						true,
						parentPriKeysMap, parentSearchConfigList,
						parentSavedSetList,
						pendingAsOfDate,
						getTotalInd,
						bsession,
						session);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object [] vargs = { item.getRepositoryId() };
			throw new CatalogException(AUDIT_COMPONENT,
					"repository.data.facade.error.getLinkedChildItem", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = { item.getRepositoryId() };
				throw new CatalogException(AUDIT_COMPONENT,
						"repository.data.facade.error.getLinkedChildItem", vargs, e,
						bsession);
			}
		}

		getLogger().log(Level.FINE, "Exit");

		return result;
	}

	/**
	 * Resolves the relationship by id first. A null item, a null id or an unknown id returns null.
	 * This overload always requests the total and never includes all dynamic attributes.
	 */
	public CustomRepositoryItemList getLinkedChildItemList(
			CustomRepositoryItem item, Long linkRelationshipId,
			BuserPreference childUserPreference,
			BtextSearchConfig textSearchConfig, boolean doTextMarkUp,
			SearchCriteria singleFilter, SortCriteria singleSort,
			int startRow, int endRow, Bsession bsession)
					throws CatalogException {

		CustomRepositoryItemList result = null;

		try {
			getLogger().log(Level.FINE, "Enter");

			if (item == null || linkRelationshipId == null)
				return result;

			BlinkRelationship linkRelationship = getLinkRelationship(
					linkRelationshipId, true, bsession);

			if (linkRelationship == null)
				return result;

			result = getLinkedChildItemList(item, linkRelationship,
					childUserPreference, false, textSearchConfig,
					doTextMarkUp, singleFilter, singleSort, true,
					startRow, endRow, bsession);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			// item may be null here, so an empty string stands in for the repository id in the
			// message arguments.
			Object [] vargs = { item == null ? "" : item.getRepositoryId() };
			throw new CatalogException(AUDIT_COMPONENT,
					"repository.data.facade.error.getLinkedChildItem", vargs, e,
					bsession);
		}

		getLogger().log(Level.FINE, "Exit");

		return result;
	}

	public CustomRepositoryItemList getLinkedChildItemList(
			CustomRepositoryItem item, BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			boolean includeAllDynamicAttr,
			BtextSearchConfig textSearchConfig, boolean doTextMarkUp,
			SearchCriteria singleFilter, SortCriteria singleSort,
			boolean getTotalInd, int startRow, int endRow, Bsession bsession)
					throws CatalogException {

		List<BtextSearchConfig> textSearchConfigList = null;

		// A null config gives a null list, not an empty one, so the callee sees no text search at
		// all.
		if (textSearchConfig != null) {
			textSearchConfigList = new ArrayList<>();
			textSearchConfigList.add(textSearchConfig);
		}

		return getLinkedChildItemList(item, linkRelationship,
				childUserPreference, includeAllDynamicAttr,
				textSearchConfigList, doTextMarkUp, singleFilter, singleSort,
				getTotalInd, startRow, endRow, bsession);
	}

	public CustomRepositoryItemList getLinkedChildItemList(
			CustomRepositoryItem item, BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			boolean includeAllDynamicAttr,
			List<BtextSearchConfig> textSearchConfigList, boolean doTextMarkUp,
			SearchCriteria singleFilter, SortCriteria singleSort,
			boolean getTotalInd, int startRow, int endRow, Bsession bsession)
					throws CatalogException {

		// Delegates with a null SearchOption.
		return getLinkedChildItemList(item, linkRelationship,
				childUserPreference, includeAllDynamicAttr,
				textSearchConfigList, doTextMarkUp, singleFilter, singleSort,
				getTotalInd, startRow, endRow, null, bsession);
	}

	/**
	 * Main child overload. Both a null item and a null relationship return null before any session
	 * is opened.
	 */
	public CustomRepositoryItemList getLinkedChildItemList(
			CustomRepositoryItem item, BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			boolean includeAllDynamicAttr,
			List<BtextSearchConfig> textSearchConfigList, boolean doTextMarkUp,
			SearchCriteria singleFilter, SortCriteria singleSort,
			boolean getTotalInd, int startRow, int endRow,
			SearchOption searchOption, Bsession bsession)
					throws CatalogException {

		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = null;

		try {
			getLogger().log(Level.FINE, "Enter");

			if (item == null || linkRelationship == null)
				return result;

			chSession = new CustomHibernateSession(this.factory);
			chSession.getSession();

			if (linkRelationship.getLinkTypeCode().equals("0"))
				result = getLinkedChildItemListWithRelationalLink(item,
						linkRelationship, true,
						childUserPreference,
						includeAllDynamicAttr,
						textSearchConfigList,
						doTextMarkUp,
						singleFilter,
						singleSort,
						getTotalInd,
						startRow,
						endRow,
						searchOption,
						bsession);

		} catch (Exception e) {
			// Logs the full stack trace, not just the message as the other handlers do.
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + EPIMUtility.getStackTrace(e));
			getLogger().severe(e);
			Object [] vargs = { item == null ? "" : item.getRepositoryId() };
			throw new CatalogException(AUDIT_COMPONENT,
					"repository.data.facade.error.getLinkedChildItem", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = { item == null ? "" : item.getRepositoryId() };
				throw new CatalogException(AUDIT_COMPONENT,
						"repository.data.facade.error.getLinkedChildItem", vargs, e,
						bsession);
			}
		}

		getLogger().log(Level.FINE, "Exit");

		return result;
	}

	/**
	 * Wraps the single text search config the same way as the linked-child overload. A null config
	 * stays a null list.
	 */
	public CustomRepositoryItemList getNotLinkedChildItemList(
			CustomRepositoryItem item, BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			BtextSearchConfig textSearchConfig, boolean doTextMarkUp,
			SearchCriteria singleFilter, SortCriteria singleSort,
			boolean getTotalInd, int startRow, int endRow, Bsession bsession)
					throws CatalogException {

		List<BtextSearchConfig> textSearchConfigList = null;

		if (textSearchConfig != null) {
			textSearchConfigList = new ArrayList<>();
			textSearchConfigList.add(textSearchConfig);
		}

		return getNotLinkedChildItemList(item, linkRelationship,
				childUserPreference, textSearchConfigList, doTextMarkUp,
				singleFilter, singleSort, getTotalInd, startRow, endRow,
				bsession);
	}

}
