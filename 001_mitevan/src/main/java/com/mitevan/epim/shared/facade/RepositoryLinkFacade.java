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
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import java.util.Collection;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BpubContext;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import org.hibernate.Query;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import org.hibernate.collection.internal.PersistentSet;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;

/**
 * Facade that reads the items on either side of a link relationship between repositories. Every
 * public method reports failures as CatalogException under AUDIT_COMPONENT.
 */
public class RepositoryLinkFacade extends BaseFacade {

	private SessionFactory factory = null;
	private static final String AUDIT_COMPONENT = "repositoryLink.facade";

	/**
	 * Created eagerly when the class loads, so a failure to get the factory happens then, and it
	 * is swallowed in the constructor.
	 */
	private static RepositoryLinkFacade instance_ = new RepositoryLinkFacade();

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * One manager instance is shared by every facade instance.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * The SQL dialect is decided once, when the facade is created, and is not checked again per
	 * query.
	 */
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
		return repositoryDataFacade
				.getItemList(childRepository,
						baseCatalog, childUserPreference, includeAllDynamicAttr,
						childSearchConfigList, linkSearchConfig, childPriKeysMap,
						childSavedSetList, attrSecurityMap, pendingAsOfDate,
						getTotalInd, startRow, endRow, bsession);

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
		CustomDbConnection customConnection = null;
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
			else if (linkRelationship.getLinkTypeCode().equals("1")) {
				customConnection = new CustomDbConnection();
				result = getLinkedChildItemListWithManualLink(item, linkRelationship, true, childUserPreference,
						textSearchConfigList == null || textSearchConfigList.isEmpty() ? null : textSearchConfigList.get(0),
						doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession, customConnection.getConnection());
			}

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
				if (customConnection != null)
					customConnection.closeIfLocal();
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


	/**
	 * Retrieves the items not linked to the given item when the link
	 * relationship is a relational link (link type code "0").
	 */
	public CustomRepositoryItemList getNotLinkedChildItemList(
			CustomRepositoryItem item,
			BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			List<BtextSearchConfig> textSearchConfigList,
			boolean doTextMarkUp,
			SearchCriteria singleFilter,
			SortCriteria singleSort,
			boolean getTotalInd,
			int startRow,
			int endRow,
		  	Bsession bsession)
		throws CatalogException {
		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			// Returns null without opening a session; the finally block then has nothing to close.
			if (item == null || linkRelationship == null) {
				return result;
			}
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			// Only link type "0" is handled; any other type returns null. A null type code throws
			// inside the try and is wrapped as a CatalogException.
			if (linkRelationship.getLinkTypeCode().equals("0")) {
				result = getLinkedChildItemListWithRelationalLink(
						item,
						linkRelationship,
						false,
						childUserPreference,
						false,
						textSearchConfigList,
						doTextMarkUp,
						singleFilter,
						singleSort,
						getTotalInd,
						startRow,
						endRow,
						null,
						bsession); 
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = new Object[]{item == null ? "" : item.getRepositoryId()};
			CatalogException ce =
				new CatalogException(
					"repositoryLink.facade",
					"repository.data.facade.error.getLinkedChildItem",
					vargs,
					e,
					bsession);
			throw ce;
		}
		finally {
			// An exception from closing replaces any exception already thrown from the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[]{item == null ? "" : item.getRepositoryId()};
				CatalogException ce =
					new CatalogException(
							"repositoryLink.facade",
							"repository.data.facade.error.getLinkedChildItem",
								vargs,
								e,
								bsession);
				throw ce;
			}
		}
		// Exit is logged only on the normal path.
		getLogger().log(Level.FINE, "Exit");
		return result;
	}

	/**
	 * Looks into the repository link table and
	 * retrieves the child items of the item for a manual link
	 */
	private CustomRepositoryItemList getLinkedChildItemListWithManualLink(
			CustomRepositoryItem item,
			BlinkRelationship linkRelationship,
			boolean linkedInd,
			BuserPreference childUserPreference,
			BtextSearchConfig textSearchConfig,
			boolean doTextMarkUp,
			SearchCriteria singleFilter,
			SortCriteria singleSort,
			boolean getTotalInd,
			int startRow,
			int endRow,
			Bsession bsession,
			Connection conn) throws Exception {
		CustomRepositoryItemList itemList = new CustomRepositoryItemList();
		
		List<BrepositoryLink> repoLinkList = 
			getRepositoryLinkList(linkRelationship , item.getItemId(), true, bsession);
		// An empty link list ends the call only for linked lookups. For not-linked lookups the
		// search goes on, since no child is excluded.
		if (repoLinkList == null || repoLinkList.size() == 0) {
			if (linkedInd) {
				return itemList;
			}
		}
		
		Set<BlinkChildRepository> childRepos = linkRelationship.getBlinkChildRepositories();
		if (childRepos == null || childRepos.size() == 0) {
			return itemList;
		}
		
		BmasterRepository childRepository = null;
		// Only the last child repository in iteration order is kept. With several entries, which
		// one is used depends on the set's order.
		Iterator<BlinkChildRepository> iter = childRepos.iterator();
		while (iter.hasNext()) {
			BlinkChildRepository linkChildRepository = iter.next();
			childRepository = linkChildRepository.getBmasterRepository();
		}
		// This is also reached when every entry has a null master repository.
		if (childRepository == null) {
			throw(new Exception("childRepository is not defined"));
		}
		
		// Stays null for the system user, and null is passed on to the where clause and the item
		// fetch.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		// determine current user
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		if (!isSystemUser) {
			// construct map of profile security
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(childRepository.getMasterRepositoryId(),
			                                                  0,
			                                                  bsession);
		}

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject masterRepositoryObj = 
			repositoryFacade.getMasterRepository(childRepository.getRepositoryId(), bsession);
		
		// retrieve the child repository master profile...
		Bprofile bProfile = masterRepositoryObj.getMasterRepository().getBprofile();

		BaseCatalog baseCatalog = null;
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		// When the profile has no format type code, it is looked up by profile id before the
		// catalog is chosen.
		if (bProfile.getFormatTypeCode() == null) {
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(bProfile.getProfileId(), bsession);
			CatalogFactory catalogFactory = CatalogFactory.getInstance();
			baseCatalog = 
				catalogFactory.getCatalog(formatTypeCode,
				                                                               bsession);
		}
		else {
			CatalogFactory catalogFactory = CatalogFactory.getInstance();
			baseCatalog = 
				catalogFactory.getCatalog(bProfile.getFormatTypeCode(),
				                                                               bsession);
		}
		
		String whereClause = repositoryDataFacade.
				getUserWhereClause(
									masterRepositoryObj,
									childUserPreference, 
									null,
									null,
									textSearchConfig, 
									null,
									null, 
									singleFilter, 
									attrSecurityMap,
									null,
									null,
									bsession);
		// No sort clause is passed, because the order is set afterwards from the link sequence
		// numbers.
		String sortClause = null;
		String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);			
		ArrayList<Long> childItemIdList = retrieveChildItemIdListForManualLink(
	                                         snapShotTableName,
											 childRepository.getRepositoryId(),
											 linkRelationship.getLinkRelationshipId(),
											 linkedInd,
											 item.getItemId(),
											 startRow,
											 endRow,
											 whereClause,
											 sortClause,
											 conn);
		// now we need to sort this list on the childSequenceNum as is expected
		if(repoLinkList != null && repoLinkList.size() > 0)
		{
			// Maps child item id to its link row; if a child appears twice, the last row wins.
			HashMap<Long, BrepositoryLink> idToRLMap = new HashMap<>();
			for(BrepositoryLink rl : repoLinkList) {
				idToRLMap.put(rl.getChildItemId(), rl);
			}
	
			List<BrepositoryLink> temprlList = new ArrayList<>(childItemIdList.size());
			BrepositoryLink brl = null;
			for(Long cId : childItemIdList) {
				brl = idToRLMap.get(cId);
				if(brl != null) {
					temprlList.add(brl);
				}
			}
			// A null sequence number sorts before any set one. Collections.sort is stable, so ties
			// and pairs of nulls keep the order in which the ids were retrieved.
			Collections.sort(temprlList, new Comparator<BrepositoryLink>() {
										public int compare(BrepositoryLink o1, BrepositoryLink o2) {
											if(o1.getChildSequenceNum() != null && o2.getChildSequenceNum() != null) {
												return o1.getChildSequenceNum().compareTo(o2.getChildSequenceNum());
											}
											else if(o1.getChildSequenceNum() == null && o2.getChildSequenceNum() != null) {
												return -1;
											}
											else if(o1.getChildSequenceNum() != null && o2.getChildSequenceNum() == null) {
												return 1;
											}
											else {
												return 0;
					}
				}
			});							
			// replace the retrieved child item ids with the ones ordered by child sequence number
			if(temprlList.size() > 0) {
				childItemIdList.clear();
				for(BrepositoryLink rl : temprlList) {
					childItemIdList.add(rl.getChildItemId());
				}
			}
		}
		
		itemList = repositoryDataFacade.getItemListByItemIdUsingParser(masterRepositoryObj,
				childItemIdList,
				null,
				null,
				masterRepositoryObj.getMasterRepository().getBprofile(),
				childUserPreference,
				false,
				baseCatalog,
				attrSecurityMap,
				false,
				bsession);
		
		int count = 0;
		// For linked lookups the total is the number of link rows for the parent, not the size of
		// the fetched page and not filtered by the where clause. It is 0 when the page came back
		// empty.
		if (linkedInd) {
			if (childItemIdList != null && childItemIdList.size() != 0) {
				count = 0;
				if (repoLinkList != null && repoLinkList.size() > 0) {
					count = repoLinkList.size();
				}
			}
		}
		else {
			count = getTotalChildItemCountForManualLink(
					conn,
				    snapShotTableName,
					whereClause,
				    item.getItemId(), 
					linkRelationship.getLinkRelationshipId(), 
					linkedInd);
		}
		itemList.setTotalRows(new Long(count));
		
		getLogger().log(Level.FINE, "Exit");
		return itemList;
	}

	/**
	 * Used to get the corresponding child snapshot
	 * for textSearchConfig for getLinkedChildItemListWithRelationalLink
	 */
	private BtextSearchConfig getChildTextSearchConfigFromLinkJoinCondition(
			BlinkRelationship linkRelationship,
			CustomRepositoryItem item,
			boolean linkedInd,
			Bsession bsession) {
		if (linkRelationship == null || item == null) {
			return null;
		}
		
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		try {
			// If loading fails, the exception is swallowed and the join conditions held so far are
			// used.
			if(!isSetInitialized(linkJoinConditionSet)) {
				List<BlinkJoinCondition> jcList = getLinkJoinConditionList(
                   linkRelationship.getLinkRelationshipId(), false, bsession);
				linkJoinConditionSet = new HashSet<BlinkJoinCondition>();
				linkJoinConditionSet.addAll(jcList);
			}
		}
		catch(Exception e) {
			// go on with the join conditions held so far
		}
		
		if (linkJoinConditionSet == null || linkJoinConditionSet.size() == 0) {
			return null;
		}
		
		BtextSearchConfig linkSearchConfig = new BtextSearchConfig();
		linkSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
		Iterator<BlinkJoinCondition> iter = linkJoinConditionSet.iterator();
		// Temporary ids count down from -1, one per condition. The caller's extra attribute uses
		// -101, so the two ranges stay apart for up to 100 conditions.
		int fakeId = 0;
		int nullValueCount = 0;
		while (iter.hasNext()) {
			fakeId--;
			BlinkJoinCondition linkJoinCondition = iter.next();
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId));
			textSearchConfigAttr.setBformatAttr(linkJoinCondition.getBformatAttrByChildFormatAttrId());
			textSearchConfigAttr.setSearchTypeCode(new Long(10L));
			
			if (linkJoinCondition.getBformatAttrByParentFormatAttrId() != null) {
				// Parent values sit in the item map under "F_" plus the parent format attribute
				// id, so id 42 is read from "F_42".
				String attrName = "F_" + 
					  linkJoinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId();
				CustomFormatAttrValue attrValue = item.getItemMap().get(attrName);
				// For not-linked lookups an empty parent value returns a config with no search
				// attributes. The break means nullValueCount stays 0, so the check below does not
				// turn that into null.
				if (attrValue == null || attrValue.getValue() == null || attrValue.getValue().length() == 0) {
					if (!linkedInd) {
						// an empty parent value: drop all search attributes and stop
						linkSearchConfig.getBtextSearchConfigAttrs().clear();
						break;
					}
					else {
						// count empty parent values; if all of them are empty, null is returned below
						nullValueCount++;
					}
				}
				// A condition with no child attribute is a constant test and never becomes a
				// search attribute. It passes when the join value equals the parent value, or when
				// both are null. Any other outcome returns null, so no children match at all.
				if (textSearchConfigAttr.getBformatAttr() == null) {
					String parentValue = attrValue == null ? null : attrValue.getValue();
					if (linkJoinCondition.getJoinValue() == null && parentValue == null) {
						continue;
					}
					if(linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().equals(parentValue)) {
						continue;
					}
					return null;
				}
				String valueToUse = null;
				if (attrValue != null) {
					valueToUse = attrValue.getValue();
				}
				textSearchConfigAttr.setDefaultValue(valueToUse);
			}
			else {
				// A condition with neither a parent nor a child attribute cannot be searched, so
				// the whole config is dropped.
				if (textSearchConfigAttr.getBformatAttr() == null) {
					return null;
				}
				// With no join value the child attribute is searched with type 18 and no default.
				// Otherwise the join value is matched with type 10.
				if (linkJoinCondition.getJoinValue() == null || linkJoinCondition.getJoinValue().length() == 0) {
					textSearchConfigAttr.setSearchTypeCode(new Long(18L));
				}
				else {
					textSearchConfigAttr.setDefaultValue(linkJoinCondition.getJoinValue());
				}
			}
			linkSearchConfig.getBtextSearchConfigAttrs().add(textSearchConfigAttr);
		}
		
		// Null is returned only if every join condition met an empty parent value. With two
		// conditions where one is empty and one is set, the config is returned, and the empty one
		// gets an empty or null default value.
		if (nullValueCount == linkJoinConditionSet.size()) {
			// all join conditions are returning a null target so we need to return a null
			return null;
		}
		return linkSearchConfig;
	}

	/**
	 * Retrieves the child items of a relational link by searching the
	 * child repository with the link's join conditions
	 */
	private CustomRepositoryItemList getLinkedChildItemListWithRelationalLink(
	  CustomRepositoryItem item,
	    BlinkRelationship linkRelationship,
		boolean linkedInd,
		BuserPreference childUserPreference,
		boolean includeAllDynamicAttr,
		List<BtextSearchConfig> childSearchConfigList,
		boolean doTextMarkUp,
		SearchCriteria singleFilter,
		SortCriteria singleSort,
		boolean getTotalInd,
		int startRow,
		int endRow,
		SearchOption searchOption,
		Bsession bsession) throws Exception {
		CustomRepositoryItemList result = new CustomRepositoryItemList();
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		// Join conditions that are not initialized are loaded by relationship id. Unlike the
		// helper, a load failure here propagates.
		if(!isSetInitialized(linkJoinConditionSet)) {
			List<BlinkJoinCondition> jcList = getLinkJoinConditionList(
                linkRelationship.getLinkRelationshipId(), false, bsession);
			linkJoinConditionSet = new HashSet<BlinkJoinCondition>();
			linkJoinConditionSet.addAll(jcList);
		}

		if (linkJoinConditionSet == null || linkJoinConditionSet.size() == 0) {
			return result;
		}
		
		BtextSearchConfig linkSearchConfig = 
			getChildTextSearchConfigFromLinkJoinCondition(linkRelationship, item, linkedInd, bsession);
			
		if (linkSearchConfig == null) {
			return result;
		}

		// Decremented once before use, giving -101.
		int fakeId = -100;
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		// Subtype "3" adds one more search attribute. It matches the parent repository name
		// against the DAM link attribute, which needs valid DAM info or a CatalogException is
		// thrown.
		if (linkRelationship.getSubTypeCode() != null &&
			linkRelationship.getSubTypeCode().equals("3")) {
			fakeId--;
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId));

			PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
			if(damInfo == null || !damInfo.isValid()) {
				Object[] vargs = {};
				CatalogException ce = new CatalogException("repositoryLink.facade", "repository.data.facade.error.getDAMLinkInfo", vargs, bsession);
				throw ce;
			}
			
			BmasterRepository parentLinkRepo = linkRelationship.getBmasterRepository();
			// When the link carries no repository or no name, the item's own master repository is
			// used first. Only after that is the repository loaded by id.
			if(linkRelationship.getBmasterRepository() == null || linkRelationship.getBmasterRepository().getName() == null) {
				if(item.getMasterDetailObject() != null && item.getMasterDetailObject().getMasterRepository() != null && item.getMasterDetailObject().getMasterRepository().getName() != null) {
					parentLinkRepo = item.getMasterDetailObject().getMasterRepository();
				}
				else {
					parentLinkRepo = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession).getMasterRepository();
				}
			}
			String repoName = parentLinkRepo.getName();
			// if this repository is staging and has a partner we need to use the staging partner repo name instead
			if(parentLinkRepo.getStagingProductionInd() != null && parentLinkRepo.getStagingProductionInd().intValue() == 2 
			        && parentLinkRepo.getStagingProdPartnerRepoId() != null)
			{
				BmasterRepository stageRepo = repositoryFacade.getMasterRepositoryLite(parentLinkRepo.getStagingProdPartnerRepoId(), bsession);
				if(stageRepo != null) {
					repoName = stageRepo.getName();
				}
			}
			textSearchConfigAttr.setDefaultValue(repoName);
			linkSearchConfig.getBtextSearchConfigAttrs().add(textSearchConfigAttr);
			textSearchConfigAttr.setBformatAttr(damInfo.getDamLinkAttrRepoName());
			textSearchConfigAttr.setSearchTypeCode(new Long(10L));
		}
		
		// The usage flag is set only for not-linked lookups; linked lookups leave it unchanged.
		if (linkedInd == false) {
			linkSearchConfig.setUsageFlag(1);
		}
		
		BmasterRepository childLinkRepository = null;
		Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
		if(!isSetInitialized(linkChildRepositorySet)) {
			List<BlinkChildRepository> lcrList = getLinkChildRepositoryList(
																linkRelationship, bsession);
			linkChildRepositorySet = new HashSet<BlinkChildRepository>();
			linkChildRepositorySet.addAll(lcrList);																
		}

		// Only the last child repository in iteration order is used.
		Iterator<BlinkChildRepository> linkChildRepositoryIterator = linkChildRepositorySet.iterator();
		while (linkChildRepositoryIterator.hasNext()) {
			BlinkChildRepository linkChildRepository = linkChildRepositoryIterator.next();
			childLinkRepository = linkChildRepository.getBmasterRepository();
		}
		
		getLogger().log(Level.FINE, "childLinkRepository: " + childLinkRepository);
		getLogger().log(Level.FINE, "repositoryFacade: " + repositoryFacade);
		
		// Having no child repository is an error here, not an empty result.
		if (childLinkRepository != null) {
			MasterRepositoryObject childRepository = repositoryFacade.getMasterRepository(
			                                       childLinkRepository.getMasterRepositoryId(),
			                                       bsession);
				
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// determine current user
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
				// construct map of profile security
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(childRepository.getMasterRepository().getMasterRepositoryId(),
				                                                      0,
				                                                      bsession);
			}
				
			Bprofile profile = childLinkRepository.getBprofile();
			BaseCatalog baseCatalog = null;
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			if (profile.getFormatTypeCode() == null) {
				String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(profile.getProfileId(), bsession);
				baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
			}
			else {
				baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
			}
				
			result = repositoryDataFacade.getUserItemList(childRepository,
		                                            baseCatalog,
		                                          profile.getProfileId(),
		                                            childUserPreference,
		                                            includeAllDynamicAttr,
		                                            null,
														null,
														childSearchConfigList,
														linkSearchConfig,
														null,
														doTextMarkUp,
														singleFilter,
														singleSort,
														getTotalInd ? 1 : 0,
														startRow,
														endRow,
														attrSecurityMap,
														searchOption,
														bsession,
														false);
		}
		else {
			throw new Exception("no child repostory defined");
		}
		
		return result;
	}

	// the total count requested.
	public  CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, Long linkRelationshipId, BuserPreference parentUserPreference,
	        BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, 
	        SortCriteria singleSort, int startRow, int endRow, Bsession bsession) throws CatalogException {
		
	    CustomRepositoryItemList result = new CustomRepositoryItemList();
		
		// return empty list if item or linkRelationship is null
		if( item == null || linkRelationshipId == null ) {
			return result;
		}

		BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, true, bsession );

		// return empty list if linkRelationship corresponding to linkRelationshipId is not found
		if( linkRelationship == null ) {
			return result;
		}

		result = getLinkedParentItemList(item, linkRelationship, parentUserPreference, false, textSearchConfig,
				doTextMarkUp, singleFilter, singleSort, true, startRow, endRow, bsession);		

		return result;
	} 

	public  CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, 
	        BuserPreference parentUserPreference, boolean includeAllDynamicAttr, BtextSearchConfig textSearchConfig, boolean doTextMarkUp, 
	        SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws CatalogException {

	    List<BtextSearchConfig> textSearchConfigList = null;
	    // A single config becomes a one-element list, but a null config stays null rather than
	    // becoming an empty list.
	    if( textSearchConfig!=null ) {
	    	textSearchConfigList = new ArrayList<BtextSearchConfig>();
	    	textSearchConfigList.add(textSearchConfig);
	    }
		return getLinkedParentItemList(item, linkRelationship, parentUserPreference, includeAllDynamicAttr, 
				textSearchConfigList, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);		
	}

	public  CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, 
	        BuserPreference parentUserPreference, boolean includeAllDynamicAttr, List<BtextSearchConfig> textSearchConfigList, 
	        boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, 
	        boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws CatalogException {

		// Delegates with no SearchOption.
		return getLinkedParentItemList(item, linkRelationship, parentUserPreference, includeAllDynamicAttr, textSearchConfigList,  
				doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, null, bsession);
	}

	public CustomRepositoryItemList getLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, 
	        BuserPreference parentUserPreference, boolean includeAllDynamicAttr, List<BtextSearchConfig> textSearchConfigList, 
	        boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow,
	        SearchOption searchOption, Bsession bsession) throws CatalogException {
	
	    CustomRepositoryItemList result = new CustomRepositoryItemList();
		
	    CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			// The connection is opened before the null checks, so an early return still reaches
			// the finally block and closeIfLocal.
			customConnection.getConnection();
			getLogger().log(Level.FINE, "Enter");

			// return empty list if item or linkRelationship is null
			if( item == null || linkRelationship == null ) {
				return result;
			}

			// if linkRelationship is relational type then process accordingly
			if( linkRelationship.getLinkTypeCode().equals("0") ) { 
				// This can be null as well as a list, because the helper returns null when every
				// join value of the item is empty.
				result = getLinkedParentItemListWithRelationalLink(item, linkRelationship, true, parentUserPreference, 
		        		includeAllDynamicAttr, textSearchConfigList, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow,
		        		searchOption, bsession);
			}
			else if( linkRelationship.getLinkTypeCode().equals("1") ) {
				result = getLinkedParentItemListWithManualLink(item, linkRelationship, true, parentUserPreference,
						textSearchConfigList == null || textSearchConfigList.isEmpty() ? null : textSearchConfigList.get(0),
						doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession, customConnection.getConnection());
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			// Uses the item's repository id as the message argument, or "" when the item is null.
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedParentItem", new Object[] { item == null ? "" : item.getRepositoryId() },
					e, bsession);
		}
		finally {
			try {
				if( customConnection != null ) { customConnection.closeIfLocal(); }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				// An exception raised while closing replaces any exception already thrown from the
				// try block.
				throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedParentItem", new Object[] { item == null ? "" : item.getRepositoryId() },
						e, bsession);
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return result;
	}

	public CustomRepositoryItemList getNotLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, BuserPreference parentUserPreference,
	        BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd,
            int startRow, int endRow, Bsession bsession) throws CatalogException {
		
		List<BtextSearchConfig> textSearchConfigList = null;
	    if( textSearchConfig!=null ) {
	    	textSearchConfigList = new ArrayList<BtextSearchConfig>();
	    	textSearchConfigList.add(textSearchConfig);
	    }
        return getNotLinkedParentItemList(item, linkRelationship, parentUserPreference, textSearchConfigList,
                doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
	}

	public CustomRepositoryItemList getNotLinkedParentItemList(CustomRepositoryItem item, BlinkRelationship linkRelationship, BuserPreference parentUserPreference,
	        List<BtextSearchConfig> textSearchConfigList, boolean doTextMarkUp, 
			SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws CatalogException {

	    CustomRepositoryItemList result = new CustomRepositoryItemList();
		
		try {
			getLogger().log(Level.FINE, "Enter");

			// return empty list if item or linkRelationship is null
			if( item == null || linkRelationship == null ) {
				return result;
			}

			// relational link: look up the items that are not linked
			if( linkRelationship.getLinkTypeCode().equals("0") ) {
				// Searches with linkedInd false, includeAllDynamicAttr false and no SearchOption.
				result = getLinkedParentItemListWithRelationalLink(item, linkRelationship, false, parentUserPreference, 
		        		false, textSearchConfigList, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, null, bsession);
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedParentItem", new Object[] { item == null ? "" : item.getRepositoryId() },
					e, bsession);
		}

		getLogger().log(Level.FINE, "Exit");
		return result;
	}

	/** 
	 *  This method retrieves parent repository items for the specified child repository item
	 *  using a relational link.  Child item values must be in hand in order to determine join condition based on child item.
	 */
	private static CustomRepositoryItemList getLinkedParentItemListWithRelationalLink(CustomRepositoryItem item, BlinkRelationship linkRelationship, boolean linkedInd,
			 BuserPreference parentUserPreference, boolean includeAllDynamicAttr, List<BtextSearchConfig> textSearchConfigList, 
			 boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, SearchOption searchOption, Bsession bsession) throws Exception {

		CustomRepositoryItemList result = new CustomRepositoryItemList();

		// you must have at least one join condition otherwise it is not a relational link
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		// With no join conditions this returns an empty list, never null.
		if( linkJoinConditionSet == null || linkJoinConditionSet.size() == 0 ) {
			return result;
		}

		// build the attributes used to search
		Iterator<BlinkJoinCondition> iter = linkJoinConditionSet.iterator();
		BtextSearchConfig linkSearchConfig = new BtextSearchConfig();
		linkSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
		// Ids count down from -1, so three conditions get -1, -2 and -3 and none collide in the
		// HashSet.
		int fakeId = 0;
		int nullValueCount = 0;
		while(iter.hasNext()) {
			--fakeId; // set dummy id so the set will preserve all those which would otherwise appear to be equivalent
			BlinkJoinCondition linkJoinCondition = iter.next();
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId( new Long(fakeId) );
			textSearchConfigAttr.setBformatAttr( linkJoinCondition.getBformatAttrByParentFormatAttrId() );
			// Search type 10 is the default. Type 18 replaces it only for a fixed-value condition
			// without a join value.
			textSearchConfigAttr.setSearchTypeCode( new Long(10L) );
			if( linkJoinCondition.getBformatAttrByChildFormatAttrId() != null ) {

				// get the join value from the item based on the field name
				String attrName = "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();

				// The item map key is "F_" plus the child format attribute id, so id 42 is looked
				// up as "F_42".
				CustomFormatAttrValue attrValue = item.getItemMap().get( attrName );

				// Empty means a missing attribute, a null value or a zero-length string.
				if( attrValue == null || attrValue.getValue() == null || attrValue.getValue().length()==0 ) {
					// if item is not linked then don't add this attribute return all records
					if( !linkedInd ) {
						// For the not-linked search, one empty join value drops every attribute
						// added so far and stops the loop. The search then runs with no link
						// restriction, and nullValueCount cannot reach the set size.
						linkSearchConfig.getBtextSearchConfigAttrs().clear();
						break;
					}
					else {
						// For the linked search the condition is still added below, with a null or
						// empty default value.
						++nullValueCount;
					}
				}

				// A condition with no parent format attribute never reaches the search. It only
				// tests the item: a match skips it and a mismatch ends with an empty list. Two
				// nulls count as a match.
				if( textSearchConfigAttr.getBformatAttr() == null ) {
					String itemValue = attrValue == null ? null : attrValue.getValue();
					// if join value from join condition as well as field value is null then it matches so don't add attribute
					if( (linkJoinCondition.getJoinValue() == null && itemValue == null) || (linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().equals( itemValue )) ) {
						continue; // this condition matches
					}
					else {
						// return an empty list if the condition doesn't match immediately
						return result;
					}
				}

				String valueToUse = null;
				if( attrValue != null ) {
					valueToUse = attrValue.getValue();
				}
				// When the item lacks the attribute this sets a null default value.
				textSearchConfigAttr.setDefaultValue( valueToUse );
			} 
			else if (textSearchConfigAttr.getBformatAttr() != null) {
				// use the fixed join value of the join condition
				if( linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().length()!=0 ) {
					textSearchConfigAttr.setDefaultValue( linkJoinCondition.getJoinValue() );
				}
				else {
					// no join value: use search type 18 instead
					textSearchConfigAttr.setSearchTypeCode( new Long(18L) );
				}
			}
			else {
				// A condition with neither a child nor a parent format attribute yields an empty
				// list.
				return result;
			}		
			linkSearchConfig.getBtextSearchConfigAttrs().add( textSearchConfigAttr );
		}

		// every join value of the item is empty
		if( nullValueCount == linkJoinConditionSet.size() ) {
			return null;
		}

		// set usage flag when the item is not linked
		if( !linkedInd ) {
			// The not-linked search is marked with usage flag 1. The linked search leaves the flag
			// unset.
			linkSearchConfig.setUsageFlag(1);
		}

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		// The repository searched is the one owning the link relationship, not the child item's
		// repository.
		MasterRepositoryObject parentRepository = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

		// attribute security applies only to non-system users
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		// System users get a null security map.
		if (!isSystemUser) {
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(parentRepository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
		}

		try {
			Bprofile profile = linkRelationship.getBmasterRepository().getBprofile();
			BaseCatalog baseCatalog = null;
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			// When the profile has no format type code, the code is looked up by profile id before
			// the catalog is chosen.
			if( profile.getFormatTypeCode() == null ) {
				String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode( profile.getProfileId(), bsession );
				baseCatalog = CatalogFactory.getInstance().getCatalog( formatTypeCode, bsession );
			}
			else {
				baseCatalog = CatalogFactory.getInstance().getCatalog( profile.getFormatTypeCode(), bsession );
			}

			// get the list of parent repository items corresponding to search criteria
			result = repositoryDataFacade.getUserItemList(parentRepository, baseCatalog, profile.getProfileId(), 
					parentUserPreference, includeAllDynamicAttr, null, null, textSearchConfigList, linkSearchConfig, null, 
					doTextMarkUp, singleFilter, singleSort, getTotalInd?1:0, startRow, endRow, attrSecurityMap, searchOption, bsession, false);
		} 
		catch(Exception e) {
			// if data is not found, catch the exception and return the empty list by doing nothing 
		}

		return result;
	}

	/* 
	 * This method retrieves parent repository items for the specified child repository item using a relational link,
	 * restricted by the given parent keys, search configs and saved sets.
	 */
	@SuppressWarnings("deprecation")
	private CustomRepositoryItemList getLinkedParentItemListWithRelationalLink(CustomRepositoryItem item, BlinkRelationship linkRelationship, BuserPreference parentUserPreference,
	        boolean includeAllDynamicAttr, boolean linkedInd, HashMap<Long, String> parentPriKeysMap, List<BtextSearchConfig> parentSearchConfigList, 
			 ArrayList<BsavedSet> parentSavedSetList, String pendingAsOfDate, boolean getTotalInd, Bsession bsession, Session sessionToUse) throws Exception {

		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = new CustomRepositoryItemList();

		// you must have at least one join condition otherwise it is not a relational link
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		if( linkJoinConditionSet == null || linkJoinConditionSet.size() == 0 ) {
			return result;
		}

		// build the attributes used to search
		Iterator<BlinkJoinCondition> iter = linkJoinConditionSet.iterator();
		BtextSearchConfig linkSearchConfig = new BtextSearchConfig();
		linkSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
		int fakeId = 0;
		int nullValueCount = 0;
		while(iter.hasNext()) {
			--fakeId; // set dummy id so the set will preserve all those which would otherwise appear to be equivalent
			BlinkJoinCondition linkJoinCondition = iter.next();
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId( new Long(fakeId) );
			textSearchConfigAttr.setBformatAttr( linkJoinCondition.getBformatAttrByParentFormatAttrId() );
			textSearchConfigAttr.setSearchTypeCode( new Long(10L) );
			if( linkJoinCondition.getBformatAttrByChildFormatAttrId() != null ) {
				// get the join value from the item based on the field name
				String attrName = "F_" + linkJoinCondition.getBformatAttrByChildFormatAttrId().getFormatAttrId();
				CustomFormatAttrValue attrValue = item.getItemMap().get( attrName );
				// Null and "" are both treated as empty below, but the exact value is still used
				// for the fixed-value comparison and the default value.
				String value = attrValue == null ? null : attrValue.getValue(); // attrValue is null when the item lacks the attribute

				if( value == null || value.length()==0 ) {
					// if item is not linked then don't add this attribute return all records
					if( !linkedInd ) {
						linkSearchConfig.getBtextSearchConfigAttrs().clear();
						break;
					}
					else {
						++nullValueCount;
					}
				}
				if( textSearchConfigAttr.getBformatAttr() == null ) {
					// if join value from join condition as well as field value is null then it matches so don't add attribute
					if( (linkJoinCondition.getJoinValue() == null && value == null) || (linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().equals( value )) ) {
						continue; // this condition matches
					}
					else {
						// return an empty list if the condition doesn't match immediately
						return result;
					}
				}
				textSearchConfigAttr.setDefaultValue( value );
			} 
			else if (textSearchConfigAttr.getBformatAttr() != null) {
				// use the fixed join value of the join condition
				if( linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().length()!=0 ) {
					textSearchConfigAttr.setDefaultValue( linkJoinCondition.getJoinValue() );
				}
				else {
					// no join value: use search type 18 instead
					textSearchConfigAttr.setSearchTypeCode( new Long(18L) );
				}
			}
			else {
				return result;
			}		
			linkSearchConfig.getBtextSearchConfigAttrs().add( textSearchConfigAttr );
		}

		// every join value of the item is empty
		if( nullValueCount == linkJoinConditionSet.size() ) {
			// Null rather than an empty list, so callers can tell "no join values" from "no
			// matches".
			return null;
		}

		// set usage flag when the item is not linked
		if( !linkedInd ) {
			linkSearchConfig.setUsageFlag(1);
		}

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject parentRepository = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

		// attribute security applies only to non-system users
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		if (!isSystemUser) {
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(parentRepository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
		}

		try {
			// Opened only after the join conditions pass, so the early returns above never create
			// a session. The finally block closes it only if it is local.
			chSession = new CustomHibernateSession( factory, sessionToUse );
			chSession.getSession();

			Bprofile profile = linkRelationship.getBmasterRepository().getBprofile();
			BaseCatalog baseCatalog = null;
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			if( profile.getFormatTypeCode() == null ) {
				String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode( profile.getProfileId(), bsession );
				baseCatalog = CatalogFactory.getInstance().getCatalog( formatTypeCode, bsession );
			}
			else {
				baseCatalog = CatalogFactory.getInstance().getCatalog( profile.getFormatTypeCode(), bsession );
			}

			// get the list of parent repository items corresponding to search criteria
			result = repositoryDataFacade.getItemList(parentRepository, baseCatalog, parentUserPreference, includeAllDynamicAttr, parentSearchConfigList, linkSearchConfig,
					parentPriKeysMap, parentSavedSetList, attrSecurityMap, pendingAsOfDate, getTotalInd, 1, 5000, bsession);
		} catch (Exception e) {
			// if data is not found, catch the exception and return the empty list by doing nothing 
		} finally {
			if( chSession != null ) { chSession.closeIfLocal(); }
		}

		return result;
	}

	/**
	 * Returns one page of items from the relationship's parent repository that are linked to the
	 * given item, or not linked when linkedInd is false, together with a total row count.
	 */
	private CustomRepositoryItemList getLinkedParentItemListWithManualLink(CustomRepositoryItem item, 
			BlinkRelationship linkRelationship, boolean linkedInd, BuserPreference parentUserPreference,
			BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, 
			SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession,
			Connection conn) throws Exception
	{
		CustomRepositoryItemList itemList = new CustomRepositoryItemList();
		BmasterRepository parentRepository = linkRelationship.getBmasterRepository();
		
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

		// Only users who are not system users get an attribute security map; for system users null
		// is passed on to the where clause and item loading.
		if (!isSystemUser)
		{
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(parentRepository.getMasterRepositoryId(), 0, bsession);
		}
		
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject masterRepositoryObj = 
					repositoryFacade.getMasterRepository(parentRepository.getRepositoryId(), bsession);
		Bprofile bProfile = masterRepositoryObj.getMasterRepository().getBprofile();
		
		BaseCatalog baseCatalog = null;
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

		// The profile's format type code can be unset, so it is then looked up by profile id
		// before the catalog is chosen.
		if (bProfile.getFormatTypeCode() == null) 
		{
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(
					bProfile.getProfileId(), bsession);
			baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
		} 
		else 
		{
			baseCatalog = CatalogFactory.getInstance().getCatalog(bProfile.getFormatTypeCode(), bsession);
		}

		String whereClause = repositoryDataFacade.getUserWhereClause(masterRepositoryObj,
				parentUserPreference, null, null, textSearchConfig, null, null, singleFilter, 
				attrSecurityMap, null, null, bsession);
		// The sort clause stays null, so the parent id page is ordered by item_id alone.
		String sortClause = null;
		
		String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);

		// The given item is the child side of the link, so its id filters l.child_item_id and the
		// returned ids are parent items.
		ArrayList<Long>childItemIdList = retrieveParentItemIdListForManualLink(snapShotTableName,
				parentRepository.getRepositoryId(), linkRelationship.getLinkRelationshipId(),
				linkedInd, item.getItemId(), startRow, endRow, whereClause, sortClause, conn);

		itemList = repositoryDataFacade.getItemListByItemIdUsingParser(masterRepositoryObj, childItemIdList, null, null, 
				masterRepositoryObj.getMasterRepository().getBprofile(),
						parentUserPreference, false, baseCatalog, attrSecurityMap,
						false, bsession);

		int count = 0;
		
		if (linkedInd)
		{
			// The linked total is the number of repository links that getRepositoryLinkList
			// returns for this item; it stays 0 when that list is null or empty.
			List<BrepositoryLink>repoLinkList = getRepositoryLinkList(linkRelationship,  item.getItemId(), false, bsession);

			if (repoLinkList != null && repoLinkList.size() != 0)
			{
				count = repoLinkList.size();
			}
		}
		else
		{
			count = getTotalItemCount(conn, snapShotTableName);

			List<BrepositoryLink>linkedRepoLinkList = getRepositoryLinkList(linkRelationship,  item.getItemId(), false, bsession);

			if (linkedRepoLinkList != null && linkedRepoLinkList.size() != 0)
			{
				count -= linkedRepoLinkList.size();
			}
		}
		
		itemList.setTotalRows(new Long(count));	
		
		getLogger().log(Level.FINE, "Exit");
		return itemList;
	}

	/**
	 * Child-side twin of retrieveParentItemIdListForManualLink: the snapshot item_id is matched to
	 * l.child_item_id, and the parent item id is the filter.
	 */
	private ArrayList<Long>retrieveChildItemIdListForManualLink(String snapShotTableName, Long childRepositoryId,
			Long linkRelationshipId, boolean linkedInd, Long parentItemId, int startRow, int endRow, 
			String whereClause, String sortClause, Connection conn) throws Exception
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		repositoryDataFacade.setDataBaseOptimizer(conn);

		String query = null;
		if (!isSQLServer)
		{        	
			// The snapshot subquery uses the TABLE_ALIAS_SNAPSHOT alias, so any whereClause
			// appended after it has to refer to that alias.
			query = new StringBuilder("select item_id from (select item_id, ").append(DataAccessHelper.isPostgreSQL() ? "row_number() over (order by item_id)" : "rownum").append(" r from b_repository_link l, (select ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id from ").append(snapShotTableName).append(
					" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();

			if (whereClause != null && whereClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" ").append(whereClause).toString();
			}

			if (sortClause != null && sortClause.length() != 0)
			{
				// A non-empty sortClause has to carry its own ORDER BY keyword; item_id is
				// appended after it so rows with equal sort values still come back in a fixed
				// order.
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(",").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id)").toString();
			}		
			else
			{
				query = new StringBuilder(String.valueOf(query)).append(")").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(" q where ").toString();

			if (!linkedInd)
			{
				// The "not" negates the whole parenthesised join condition that follows it.
				query = new StringBuilder(String.valueOf(query)).append("not ").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append("(q.item_id = l.child_item_id and ").append("l.link_relationship_id=? and l.parent_item_id=?)").toString();

			if (sortClause == null || sortClause.length() == 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" order by item_id").toString();
			}

			// Rows are numbered from 1 and both bounds are inclusive; startRow 11 and endRow 20
			// return up to 10 ids.
			query = new StringBuilder(String.valueOf(query)).append(") a where a.r<=? and a.r>=?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);
			pst.setLong(1, linkRelationshipId);
			pst.setLong(2, parentItemId);
			// The placeholders read "a.r<=? and a.r>=?", so endRow is bound before startRow.
			pst.setInt(3, endRow);
			pst.setInt(4, startRow);
		}
		else
		{           
			// endRow is written into the SQL text as the TOP limit, and only the lower bound Row
			// >= startRow is bound as a parameter; together they give the same inclusive range as
			// the Oracle branch.
			query = new StringBuilder("SELECT item_id FROM ( SELECT TOP ").append(
					endRow).append(" ROW_NUMBER() OVER (").toString();

			if (sortClause != null && sortClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(",").toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append("ORDER BY ").toString();
			}
			// The table alias is TABLE_ALIAS_REPO_SUB_QUERY followed by the repository id, and
			// every later reference to item_id has to use that same alias.
			query = new StringBuilder(String.valueOf(query)).append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(
					".item_id ) AS Row,").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(".item_id FROM ").toString();

			boolean idParam = false;
			if (whereClause != null && whereClause.length() != 0)
			{
				// On SQL Server the whereClause is placed in the FROM list, so here it must be a
				// table expression that ends with the alias built above, not a bare condition.
				query = new StringBuilder(String.valueOf(query)).append("b_repository_link l, ").append(whereClause).toString();
				query = new StringBuilder(String.valueOf(query)).append(" where ").toString();

				if (!linkedInd)
				{
					query = new StringBuilder(String.valueOf(query)).append("not ").toString();
				}

				query = new StringBuilder(String.valueOf(query)).append("(").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(
						".item_id = l.child_item_id and ").append("l.link_relationship_id=? and l.parent_item_id=?)").toString();
				idParam = true;
			}
			else 
			{
				if (linkedInd)
				{
					query = new StringBuilder(String.valueOf(query)).append("b_repository_link l, ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(
							childRepositoryId).toString();

					query = new StringBuilder(String.valueOf(query)).append(" where ").toString();
					query = new StringBuilder(String.valueOf(query)).append("(").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).append(
							".item_id = l.child_item_id and ").append("l.link_relationship_id=? and l.parent_item_id=?)").toString();
				}
				else
				{        	
					// unlinked items: every snapshot item minus the children already linked to the parent
					query = new StringBuilder(String.valueOf(query)).append(" (select item_id from ").append(snapShotTableName).append(" except select child_item_id from b_repository_link l where l.link_relationship_id=?").append(
							" and l.parent_item_id=? ) ").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(childRepositoryId).toString();
				}
				idParam = true;
			}

			query = new StringBuilder(String.valueOf(query)).append(") as tempTable WHERE  Row >= ?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);
			if (idParam)
			{
				pst.setLong(1, linkRelationshipId);
				pst.setLong(2, parentItemId);
				pst.setInt(3, startRow);
			}
			else
			{
				pst.setInt(1, startRow);
			}
		}

		rs = pst.executeQuery();
		ArrayList<Long>itemIdList = new ArrayList<Long>();

		while (rs.next())
		{
			itemIdList.add(new Long(rs.getLong(1)));
		}

		rs.close();
		pst.close();

		return itemIdList;
	}

	/**
	 * Counts snapshot items whose id is in, or with linkedInd false not in, the children linked to
	 * parentItemId under the relationship.
	 */
	private static int getTotalChildItemCountForManualLink(Connection conn, String snapShotTableName, String whereClause, 
			Long parentItemId, Long linkRelationshipId, boolean linkedInd) throws Exception
	{
		String countQuery = new StringBuilder("select count(*) from ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();
		if (whereClause != null)
		{
			// A non-null whereClause is appended with no leading space and is followed by "and",
			// so it must start with its own where keyword.
			countQuery = new StringBuilder(String.valueOf(countQuery)).append(whereClause).append(" and ").toString();
		}
		else 
		{
			countQuery = new StringBuilder(String.valueOf(countQuery)).append(" where ").toString();
		}

		countQuery = new StringBuilder(String.valueOf(countQuery)).append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id ").toString();
		if (!linkedInd) countQuery = new StringBuilder(String.valueOf(countQuery)).append(" not ").toString();

		countQuery = new StringBuilder(String.valueOf(countQuery)).append("in (select child_item_id from b_repository_link ").append(
				" where parent_item_id=? and link_relationship_id=?)").toString();
		PreparedStatement countSt = conn.prepareStatement(countQuery);
		// The subquery lists parent_item_id before link_relationship_id, which is the reverse of
		// the binding order in the list queries.
		countSt.setLong(1, parentItemId);
		countSt.setLong(2, linkRelationshipId);

		ResultSet countRs = countSt.executeQuery();
		// count(*) always returns exactly one row, so the result of next() is not checked.
		countRs.next();
		int count = countRs.getInt(1);

		countRs.close();
		countSt.close();

		return count;
	}

	/**
	 * Parent-side query: the snapshot item_id is matched to l.parent_item_id, and childItemId
	 * filters l.child_item_id.
	 */
	private ArrayList<Long>retrieveParentItemIdListForManualLink(String snapShotTableName, Long parentRepositoryId,
			Long linkRelationshipId, boolean linkedInd, Long childItemId, int startRow, int endRow, 
			String whereClause, String sortClause, Connection conn) throws Exception
	{
		PreparedStatement pst = null;
		ResultSet rs = null;

		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		repositoryDataFacade.setDataBaseOptimizer(conn);	
		String query = null;

		if (!isSQLServer)
		{
			query = new StringBuilder("select item_id from (select item_id, ").append(DataAccessHelper.isPostgreSQL() ? "row_number() over (order by item_id)" : "rownum").append(" r from b_repository_link l, (select ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id from ").append(snapShotTableName).append(
					" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();

			if (whereClause != null && whereClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" ").append(whereClause).toString();        		
			}
			if (sortClause != null && sortClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(", ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).append(".item_id)").toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append(")").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(" q where ").toString();
			if (!linkedInd)
			{
				query = new StringBuilder(String.valueOf(query)).append("not ").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append("(q.item_id = l.parent_item_id and ").append("l.link_relationship_id=? and l.child_item_id=?)").toString();

			if (sortClause == null || sortClause.length() == 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(" order by item_id").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(") a where a.r<=? and a.r>=?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);
			pst.setLong(1, linkRelationshipId);
			pst.setLong(2, childItemId);
			pst.setInt(3, endRow);
			pst.setInt(4, startRow);
		}
		else
		{
			query = new StringBuilder("SELECT item_id FROM ( SELECT TOP ").append(
					endRow).append(" ROW_NUMBER() OVER (").toString();
			if (sortClause != null && sortClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(sortClause).append(",").toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append("ORDER BY ").toString();
			}
			// b_repository_link l is always the first FROM item here; the whereClause, when
			// present, takes the place of the snapshot table and its alias.
			query = new StringBuilder(String.valueOf(query)).append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).append(
					".item_id ) AS Row,").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).append(".item_id FROM ").append(
					"b_repository_link l, ").toString();

			if (whereClause != null && whereClause.length() != 0)
			{
				query = new StringBuilder(String.valueOf(query)).append(whereClause).toString();
			}
			else
			{
				query = new StringBuilder(String.valueOf(query)).append(" ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).toString();
			}

			query = new StringBuilder(String.valueOf(query)).append(" where ").toString();

			if (!linkedInd)
			{
				query = new StringBuilder(String.valueOf(query)).append(" not ").toString();
			}

			query = new StringBuilder(String.valueOf(query)).append("(").append(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY).append(parentRepositoryId).append(
					".item_id = l.parent_item_id and ").append("l.link_relationship_id=? and l.child_item_id=?)").toString();

			query = new StringBuilder(String.valueOf(query)).append(") as tempTable WHERE  Row >= ?").toString();

			getLogger().log(Level.FINE, new StringBuilder("query: ").append(query).toString());

			pst = conn.prepareStatement(query);        	
			// Both SQL forms bind the relationship id and the child item id first, and then the
			// row bounds.
			pst.setLong(1, linkRelationshipId);
			pst.setLong(2, childItemId);
			pst.setInt(3, startRow);
		}

		rs = pst.executeQuery();
		ArrayList<Long>itemIdList = new ArrayList<Long>();

		while (rs.next())
		{
			itemIdList.add(new Long(rs.getLong(1)));
		}

		rs.close();
		pst.close();

		return itemIdList;
	}

	/**
	 * Counts every row of the snapshot table with no filter and no link condition.
	 */
	private static int getTotalItemCount(Connection conn, String snapShotTableName) throws Exception
	{
		String countQuery = new StringBuilder("select count(*) from ").append(snapShotTableName).append(" ").append(EPIMConstants.TABLE_ALIAS_SNAPSHOT).toString();

		PreparedStatement countSt = conn.prepareStatement(countQuery);

		ResultSet countRs = countSt.executeQuery();
		countRs.next();
		int count = countRs.getInt(1);

		countRs.close();
		countSt.close();

		return count;
	}

	/**
	 * Defaults: display attributes on, rows 1 to 10000, no sort list, no message filling, and no
	 * Hibernate session.
	 */
	public LinkedItemObj getLinkedItemObjForItem(
			CustomRepositoryItem item, MasterRepositoryObject repository, 
			BlinkRelationship linkRelationship, boolean itemIsParent, boolean trimValue,
			Bsession bsession) throws CatalogException 
	{	
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				true, null, 1, 10000,
				false, bsession, null);
	}

	/**
	 * Same defaults as the shorter overload, except that the caller chooses useDisplayAttrs and
	 * the session.
	 */
	public LinkedItemObj getLinkedItemObjForItem(CustomRepositoryItem item,
			MasterRepositoryObject repository, BlinkRelationship linkRelationship, 
			boolean itemIsParent, boolean trimValue, boolean useDisplayAttrs, Bsession bsession,
			Session session) throws CatalogException
	{
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				useDisplayAttrs, null, 1, 10000,
				false, bsession, session);
	}	

	/**
	 * Pages with caller-given row bounds but no sort list.
	 */
	public LinkedItemObj getLinkedItemObjForItem(CustomRepositoryItem item, 
			MasterRepositoryObject repository, BlinkRelationship linkRelationship,
			boolean itemIsParent, boolean trimValue, boolean useDisplayAttrs,
			int startRow, int endRow, Bsession bsession, Session sessionToUse) throws CatalogException
	{
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				useDisplayAttrs, null, startRow, endRow, false, bsession, sessionToUse);
	}

	/**
	 * Passes null for the extra argument that the longer overload expects ahead of sortList.
	 */
	public LinkedItemObj getLinkedItemObjForItem(CustomRepositoryItem item, 
			MasterRepositoryObject repository, BlinkRelationship linkRelationship,
			boolean itemIsParent, boolean trimValue, boolean useDisplayAttrs,
			ArrayList<SortCriteria>sortList, int startRow, int endRow, boolean fillMsgInDynAttr, 
			Bsession bsession, Session sessionToUse) throws CatalogException 
	{				
		return getLinkedItemObjForItem(item, repository, linkRelationship, itemIsParent, trimValue,
				useDisplayAttrs, null, sortList, startRow, endRow, fillMsgInDynAttr, bsession, sessionToUse);
	}

	public LinkedItemObj getLinkedItemObjForItem(
			CustomRepositoryItem item,
			MasterRepositoryObject repository,
			BlinkRelationship linkRelationship,
			boolean itemIsParent,
			boolean trimValue,
			boolean useDisplayAttrs,
			List<BtextSearchConfig> linkedRepoTextSearchConfigList,
			ArrayList<SortCriteria> sortList,
			int startRow,
			int endRow,
			boolean fillMsgInDynAttr,
			Bsession bsession,
			Session sessionToUse)	throws CatalogException
	{
		LinkedItemObj linkedItemObj = null;
		CustomRepositoryItemList linkedItemList = null;
		List<BrepositoryLink> repositoryLinkList = null;
		BuserPreference userPref = null;
		
		Set<BlinkDisplayAttr> linkDisplayAttrSet = getLinkDisplayAttrSet(linkRelationship, itemIsParent, bsession, sessionToUse);
		HashMap<Long, Long> displayAttrIdMap = new HashMap<Long, Long>();
		
		int id = 0;
		BlinkRelationship nestedLinkForManyToMany = null;

		List<BuserPrefDisplayAttr> dynDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
		// Created a BuserPreference
		if (linkDisplayAttrSet != null && linkDisplayAttrSet.size() != 0) {
			userPref = new BuserPreference();
			userPref.setBuserPrefDisplayAttrs(new HashSet<BuserPrefDisplayAttr>());
			
			boolean nestedParentItemIdAdded = false;
			Iterator<BlinkDisplayAttr> iter = linkDisplayAttrSet.iterator();
			while (iter.hasNext()) {
				BlinkDisplayAttr linkDisplayAttr = iter.next();
				BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
				// Transient display attributes get ids 0, -1, -2 and so on from one counter. Every
				// later addition keeps decrementing it, so ids in this preference stay distinct.
				userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
				userPrefDisplayAttr.setBformatAttr(linkDisplayAttr.getBformatAttr());
				if (linkDisplayAttr.getBformatAttr() != null && linkDisplayAttr.getBformatAttr().getFormatAttrId() != null)
					displayAttrIdMap.put(linkDisplayAttr.getBformatAttr().getFormatAttrId(), linkDisplayAttr.getBformatAttr().getFormatAttrId());
				userPrefDisplayAttr.setItemStateColumn(linkDisplayAttr.getItemStateColumn());
				BlinkRelationship nestedLink = null;
				BmasterRepository nestedLinkRepo = null;
				if (itemIsParent) {
					nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId();
					if (nestedLink != null)
						nestedLinkRepo = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getBmasterRepository();						
				}
				else {
					nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId();
					if (nestedLink != null && linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories() != null && linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().size() != 0) {
						// Only the first child repository of the nested parent link is used to
						// find the nested repository.
						BlinkChildRepository linkChildRepo = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().iterator().next();
						nestedLinkRepo = linkChildRepo.getBmasterRepository();						
					}
				}
				userPrefDisplayAttr.setBlinkRelationship(nestedLink);
				userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
				
				if (fillMsgInDynAttr && nestedLinkRepo != null) {
					MasterRepositoryObject nestedRepoObj = RepositoryFacade.getNewInstance().getMasterRepository(nestedLinkRepo.getMasterRepositoryId(), bsession);
					addDynAttrToUserPreference(dynDisplayAttrList, nestedRepoObj, nestedLink, displayAttrIdMap);
				}
				
				// -106 is the item state column of the nested parent item id
				if ("4".equals(linkRelationship.getSubTypeCode()) && (nestedLink != null && nestedLink.getLinkRelationshipId().equals(linkRelationship.getFinalLinkRelId()))) {
					nestedLinkForManyToMany = nestedLink;
					if (userPrefDisplayAttr.getItemStateColumn() != null && userPrefDisplayAttr.getItemStateColumn().intValue() == -106) {
						nestedParentItemIdAdded = true;
					}
				}
			}
			// many-to-many link so include the parent item id
			if (linkRelationship.getFinalLinkRelId() != null && itemIsParent && !nestedParentItemIdAdded) {
				BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
				userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
				userPrefDisplayAttr.setItemStateColumn(new Long(-106L));
				BlinkRelationship nestedParentLink = getLinkRelationship(linkRelationship.getFinalLinkRelId(), bsession);
				userPrefDisplayAttr.setBlinkRelationship(nestedParentLink);
				userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
				nestedLinkForManyToMany = getLinkRelationship(linkRelationship.getFinalLinkRelId(), bsession);
			}
		}
		
		MasterRepositoryObject linkedRepo = null;
		try {
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			linkedRepo = repositoryDataFacade.getLinkedRepositoryObj(linkRelationship, itemIsParent, bsession);
		}
		catch (Exception ex) {
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkList", null, ex, bsession);
		}
		
		// Nested repository dynamic attributes were collected in the loop. The linked repository's
		// own attributes are added last, and all of them get fresh negative ids here.
		if (fillMsgInDynAttr && userPref != null) {
			addDynAttrToUserPreference(dynDisplayAttrList, linkedRepo, null, displayAttrIdMap);
			
			if (dynDisplayAttrList != null)
			{				
				for(Iterator<BuserPrefDisplayAttr> iter = dynDisplayAttrList.iterator(); iter.hasNext();)
				{
					BuserPrefDisplayAttr userPrefDisplayAttr = iter.next();
					userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));				
					userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
				}
			}
		}
		
		if (itemIsParent) {
			SortCriteria singleSort = null;
			
			if (sortList != null && sortList.size() != 0) {
				HashSet sortSet = new HashSet();
				
				int sqlNum = 0;
				for(SortCriteria sortObj: sortList) {
					if (sortObj.getSortKey() != null && sortObj.getSortKey().length() != 0) {
						BuserPrefSortAttr userPrefSortAttr = new BuserPrefSortAttr();
						// Sort attribute ids take the positive of the shared negative counter. If
						// id is -3 here, the id is 3 and the counter moves to -4, so these never
						// clash with display attribute ids in the same preference.
						userPrefSortAttr.setUserPrefSortAttrId(new Long(-1 * (id--)));
						userPrefSortAttr.setSeqNum(new Long(sqlNum++));				
						if (sortObj.isAscending())
							userPrefSortAttr.setAscDescCode("ASC");
						else
							userPrefSortAttr.setAscDescCode("DESC");
						// The sort key must be a two-character prefix followed by a numeric format
						// attribute id. For example, "F_123" (the form built below) gives 123.
						// This parse sits outside the try, so a non-numeric key surfaces as
						// NumberFormatException rather than CatalogException.
						Long formatAttrId = Long.valueOf(sortObj.getSortKey().substring(2));
						try
						{
							BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);
							if (formatAttr != null)
								userPrefSortAttr.setBformatAttr(formatAttr);
							else
							{
								Object vargs [] = {sortObj.getSortKey()};
								throw new CatalogException("repositoryLink.facade", "profile.facade.error.getFormatAttr", vargs, bsession);
							}
						}
						catch(Exception e)
						{
							Object vargs [] = {sortObj.getSortKey()};
							throw new CatalogException("repositoryLink.facade", "profile.facade.error.getFormatAttr", vargs, bsession);
						}
						sortSet.add(userPrefSortAttr);				
					}
				}
				
				if (sortSet.size() != 0) {
					if (userPref == null) {
						userPref = new BuserPreference();
						// With only sorting requested, the preference carries sort attributes and
						// a null display set.
						userPref.setBuserPrefDisplayAttrs(null);
					}
					userPref.setBuserPrefSortAttrs(sortSet);					
				}
			}
			else if (linkRelationship.getLinkTypeCode() == null || linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
				String sortAscDescStr = null;
				Long stateSortAttr = null;
				try {
					if (linkRelationship.getSortAscDescCode() != null) {
						sortAscDescStr = linkRelationship.getSortAscDescCode();
						// A code such as "DESC-106" splits into direction "DESC" and item state
						// column -106. substring(idx) keeps the '-', so the parsed number is
						// negative. Because idx must be above 0, a code that starts with '-' is
						// treated whole as a direction.
						int idx = linkRelationship.getSortAscDescCode().indexOf('-');
						if (idx > 0) {
							sortAscDescStr = linkRelationship.getSortAscDescCode().substring(0, idx);
							stateSortAttr = Long.parseLong(linkRelationship.getSortAscDescCode().substring(idx));
						}
					}
				}
				catch (NumberFormatException ex) {;}
				if (stateSortAttr != null) {
					String soryKey = RepositoryDataFacade.getItemStateSqlColumn(stateSortAttr.intValue(), null, true);
					if (soryKey != null && soryKey.length() > 0) {
						singleSort = new SortCriteria(soryKey);
						// Only these spellings sort descending. Any other value, including null,
						// sorts ascending.
						if (sortAscDescStr != null && (sortAscDescStr.equalsIgnoreCase("DESC") || sortAscDescStr.equalsIgnoreCase("DESCENDING") || sortAscDescStr.equalsIgnoreCase("0") || sortAscDescStr.equalsIgnoreCase("FALSE") || sortAscDescStr.equalsIgnoreCase("F") || sortAscDescStr.equalsIgnoreCase("NO") || sortAscDescStr.equalsIgnoreCase("N"))) 
							singleSort.setDecending();
						else
							singleSort.setAscending();
						// add the item state column to linkDisplayAttr
						if (displayAttrIdMap.get(stateSortAttr) == null) {
							BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
							userPrefDisplayAttr.setItemStateColumn(stateSortAttr);
							userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
							// A sort column is added to the display only when link display
							// attributes built a preference. Otherwise the sort still applies, but
							// no column is added.
							if (userPref != null)
								userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
						}
					}
				}
					
				// This assumes the relationship has at least one child repository. An empty set
				// throws NoSuchElementException, and only the first entry is read.
				Iterator<BlinkChildRepository> iter = linkRelationship.getBlinkChildRepositories().iterator();
				BlinkChildRepository linkChildRepository = iter.next();
				// A sort attribute on the child repository replaces any item state sort chosen
				// above, reusing the same direction.
				if (linkChildRepository.getBformatAttrBySortFormatAttrId() != null) {
					// Negative format attribute ids name item state columns, not "F_" fields.
					if (linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId() < 0)
						singleSort = new SortCriteria(RepositoryDataFacade.getItemStateSqlColumn(linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId().intValue(), null, false));
					else
						singleSort = new SortCriteria("F_" + linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId());
					if (sortAscDescStr != null && (sortAscDescStr.equalsIgnoreCase("DESC") || sortAscDescStr.equalsIgnoreCase("DESCENDING") || sortAscDescStr.equalsIgnoreCase("0") || sortAscDescStr.equalsIgnoreCase("FALSE") || sortAscDescStr.equalsIgnoreCase("F") || sortAscDescStr.equalsIgnoreCase("NO") || sortAscDescStr.equalsIgnoreCase("N"))) 
						singleSort.setDecending();
					else
						singleSort.setAscending();
					// add the sort format attr to linkDisplayAttr
					if (displayAttrIdMap.get(linkChildRepository.getBformatAttrBySortFormatAttrId().getFormatAttrId()) == null) {
						BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
						userPrefDisplayAttr.setUserPrefDisplayAttrId(new Long(id--));
						userPrefDisplayAttr.setBformatAttr(linkChildRepository.getBformatAttrBySortFormatAttrId());
						if (userPref != null)
							userPref.getBuserPrefDisplayAttrs().add(userPrefDisplayAttr);
					}
				}
			}
			// Only child lists receive the fallback single sort. Parent lists are fetched with no
			// sort criteria.
			linkedItemList = getLinkedChildItemList(item, linkRelationship, userPref, false, linkedRepoTextSearchConfigList, false, null, singleSort, true, startRow, endRow, bsession);
		}
		else
			linkedItemList = getLinkedParentItemList(item, linkRelationship, userPref, false, linkedRepoTextSearchConfigList, false, null, null, true, startRow, endRow, bsession);
		
		repositoryLinkList = getRepositoryLinkList(linkRelationship, item.getItemId(), itemIsParent, bsession, sessionToUse);
		linkedItemObj = getLinkedItemObj(linkRelationship, nestedLinkForManyToMany, linkedItemList, repositoryLinkList, itemIsParent, trimValue, useDisplayAttrs, fillMsgInDynAttr, bsession, sessionToUse);
		
		return linkedItemObj;
	}

	/**
	 * Passes no caller session, so the lookup works in its own session.
	 */
	public int getSequenceNumForManuallyLinkedItem(Long linkRelationshipId, Long parentItemId, Long childItemId, Bsession bsession) throws Exception {
		return getSequenceNumForManuallyLinkedItem(linkRelationshipId, parentItemId, childItemId, bsession, null);
	}

	public int getSequenceNumForManuallyLinkedItem(Long linkRelationshipId, Long parentItemId, Long childItemId, Bsession bsession, Session sessionToUse) throws Exception	{
		CustomHibernateSession chSession = null;
		int seq = 0;
		try
		{
			getLogger().log(Level.INFO, "Enter - getRepositoryLinkList: "
					+ linkRelationshipId);
			chSession = new CustomHibernateSession(factory, sessionToUse);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", linkRelationshipId);
			searchCriteriaList.add(searchCriteria);
			
			searchCriteria = new SearchCriteria("parentItemId", "=", parentItemId);
			searchCriteriaList.add(searchCriteria);
			
			searchCriteria = new SearchCriteria("childItemId", "=", childItemId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			List<BrepositoryLink> repositoryLinkList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
			// Returns 0 when no row matches, when more than one row matches, or when the matched
			// row has no sequence number.
			if (repositoryLinkList != null && repositoryLinkList.size() == 1) {
				BrepositoryLink rl = repositoryLinkList.get(0);
				if (rl.getChildSequenceNum() != null)
					seq = rl.getChildSequenceNum().intValue();
			}			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs [] = {linkRelationshipId};
			throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
			
		}
		finally
		{
			// An exception thrown here replaces any exception already leaving the try block.
			try
			{
				// Closes only a session this method opened itself, leaving a caller's session
				// open.
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs [] = {linkRelationshipId};
				throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
	
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return seq;
	}

	/**
	 * This method will sort the Collection of passed in Display Attribute or Link Repository Object
	 * 
	 * @param dataSet
	 * @param itemIsParent
	 */
	@SuppressWarnings("unchecked")
	private static Collection<Object> getSortedList(Collection<?> dataSet, boolean itemIsParent) {
		// Returns null, not an empty list, for null or empty input, so callers must check for
		// null. Otherwise the elements are copied into a new ArrayList and the input collection is
		// never reordered.
		Collection<Object> sortedList = null;
		if(dataSet == null || dataSet.size() == 0) 
			return sortedList;
		
		// copy the objects into a list that can be sorted
		sortedList = new ArrayList<>();
		for(Iterator<?> iter = dataSet.iterator(); iter.hasNext();){	
			Object dataObj = iter.next();
			sortedList.add(dataObj);
		}

		// links are ordered by child sequence when the item is the parent, otherwise by parent sequence
		if(itemIsParent)
			Collections.sort((List<Object>)sortedList, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					// nulls are put at the start
					if(o1 == null && o2 == null)
						return 0;
					if(o1 == null)
						return -1;
					if(o2 == null)
						return 1;

					Long seq1 = null;
					Long seq2 = null;
					if(o1 instanceof BlinkDisplayAttr && o2 instanceof BlinkDisplayAttr){
						seq1 = ((BlinkDisplayAttr) o1).getSeqNum();
						seq2 = ((BlinkDisplayAttr) o2).getSeqNum();
					} else if(o1 instanceof BrepositoryLink && o2 instanceof BrepositoryLink){
						seq1 = ((BrepositoryLink) o1).getChildSequenceNum();
						seq2 = ((BrepositoryLink) o2).getChildSequenceNum();
					} 

					if(seq1 == null && seq2 == null)
						return 0;
					if(seq1 == null)
						return -1;
					if(seq2 == null)
						return 1;
					// Positive, zero or negative by subtraction, e.g. sequences 3 and 1 give 2, so
					// 1 sorts first. Objects of different types, or with both sequences null,
					// compare as equal.
					return seq1.intValue() - seq2.intValue();
				}
			});
		else
			Collections.sort((List<Object>)sortedList, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					// nulls are put at the start
					if(o1 == null && o2 == null)
						return 0;
					if(o1 == null)
						return -1;
					if(o2 == null)
						return 1;

					Long seq1 = null;
					Long seq2 = null;
					if(o1 instanceof BlinkDisplayAttr && o2 instanceof BlinkDisplayAttr){
						seq1 = ((BlinkDisplayAttr) o1).getSeqNum();
						seq2 = ((BlinkDisplayAttr) o2).getSeqNum();
					} else if(o1 instanceof BrepositoryLink && o2 instanceof BrepositoryLink){
						seq1 = ((BrepositoryLink) o1).getParentSequenceNum();
						seq2 = ((BrepositoryLink) o2).getParentSequenceNum();
					} 
					
					if(seq1 == null && seq2 == null)
						return 0;
					if(seq1 == null)
						return -1;
					if(seq2 == null)
						return 1;
					return seq1.intValue() - seq2.intValue();
				}
			});

		return sortedList;
	}

	/**
	 * This method will setup a LinkedItemObject for use by the Client. It builds it for both
	 * the parent and the child items of a link.
	 * 
	 * @param linkRelationship
	 * @param nestedLinkForManyToMany
	 * @param parentChildItemList
	 * @param repositoryLinkList
	 * @param itemIsParent
	 * @param useDisplayAttrs
	 * @param bsession
	 * @param sessionToUse
	 * @return LinkedItemObj
	 * @throws CatalogException
	 */
	@SuppressWarnings("unchecked")
	private LinkedItemObj getLinkedItemObj(final BlinkRelationship linkRelationship,
			final BlinkRelationship nestedLinkForManyToMany,
			final CustomRepositoryItemList parentChildItemList,
			final Collection<BrepositoryLink> repositoryLinkList,
			final boolean itemIsParent,
			final boolean trimValue,
			final boolean useDisplayAttrs,
			final boolean fillMsgInDynAttr,
			final Bsession bsession,
			final Session sessionToUse)
					throws CatalogException {

		// Built from the relationship alone, so it carries the header list and link data even when
		// no rows are added below.
		LinkedItemObj linkedItemObj =
				new LinkedItemObj(linkRelationship.getName(), linkRelationship.getLinkTypeCode(), true);
		linkedItemObj.setLinkRelationshipId(linkRelationship.getLinkRelationshipId());
		linkedItemObj.setItemIsParent(itemIsParent);

		if(parentChildItemList != null)
			linkedItemObj.setTotalRows(parentChildItemList.getTotalRows());
		else
			linkedItemObj.setTotalRows(new Long(0));

		Set<BlinkDisplayAttr> linkDisplayAttrSet = null;

		Long linkedRepoId = null;
		HashMap<Long,String> loginIdHash = new HashMap<>();
		
		// With several child repositories the last one iterated wins. It sets linkedRepoId, the
		// linked repository id and name, and linkDisplayAttrSet. With none, all of these stay
		// null.
		if(itemIsParent) {
			for (Iterator<BlinkChildRepository> childIt =
					linkRelationship.getBlinkChildRepositories().iterator(); childIt.hasNext();) {

				BlinkChildRepository linkChildRepo = childIt.next();
				linkedRepoId = linkChildRepo.getBmasterRepository().getRepositoryId();
				linkedItemObj.setLinkedRepositoryId(linkChildRepo.getBmasterRepository().getRepositoryId());
				linkedItemObj.setLinkedRepositoryName(linkChildRepo.getBmasterRepository().getName());

				List<BlinkDisplayAttr> dispAttrList = getLinkDisplayAttrList(linkRelationship.getLinkRelationshipId(),
						linkedItemObj.getLinkedRepositoryId(), bsession, sessionToUse);
				
				for (Iterator<BlinkDisplayAttr> it = dispAttrList.iterator(); it.hasNext();) {
					it.next();
				}
				HashSet<BlinkDisplayAttr> dSet = new HashSet<>();
				dSet.addAll(dispAttrList);
				linkChildRepo.setBlinkDisplayAttrs(dSet);
				linkDisplayAttrSet = linkChildRepo.getBlinkDisplayAttrs();
			}
			
			// A null or "0" link type builds the format attribute list from the join conditions:
			// parent-side attributes here, child-side in the else branch. Join conditions with no
			// attribute on that side are skipped.
			if(linkRelationship.getLinkTypeCode() == null 
					|| linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
				// Create the Format Attr list that can then be passed around and used
				// to build up out ArrayList.
				Set<BlinkJoinCondition> ljcSet = linkRelationship.getBlinkJoinConditions();
				Iterator<BlinkJoinCondition> iter = ljcSet.iterator();
				ArrayList<BformatAttr> faList = new ArrayList<>();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();
					if(ljc.getBformatAttrByParentFormatAttrId() != null)
						faList.add(ljc.getBformatAttrByParentFormatAttrId());
				}
				linkedItemObj.setFormatAttrList(faList);
				linkedItemObj.setBattrGroup(linkRelationship.getBattrGroup());
			} 
		} else {
			linkedRepoId = linkRelationship.getBmasterRepository().getRepositoryId();
			for (Iterator<BlinkChildRepository> childIt =
					linkRelationship.getBlinkChildRepositories().iterator(); childIt.hasNext();) {
				childIt.next();
			}
			linkedItemObj.setLinkedRepositoryId(linkRelationship.getBmasterRepository().getRepositoryId());
			linkedItemObj.setLinkedRepositoryName(linkRelationship.getBmasterRepository().getName());				
			linkDisplayAttrSet = linkRelationship.getBlinkDisplayAttrsForLinkRelationshipId();
			
			if(linkRelationship.getLinkTypeCode() == null || linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
				Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
				ArrayList<BformatAttr> faList = new ArrayList<>();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();
					if(ljc.getBformatAttrByChildFormatAttrId() != null)
						faList.add(ljc.getBformatAttrByChildFormatAttrId());
				}
				linkedItemObj.setFormatAttrList(faList);
			}
			else { // other link types take the attribute group from the child repository
				// Other link types get an empty format attribute list. The attribute group comes
				// from the last child repository iterated.
				ArrayList<BformatAttr> faList = new ArrayList<>();
				for (Iterator<BlinkChildRepository> childIt =
						linkRelationship.getBlinkChildRepositories().iterator(); childIt.hasNext();) {
					BlinkChildRepository linkChildRepo = childIt.next();
					linkedItemObj.setBattrGroup(linkChildRepo.getBattrGroup());
				}
				linkedItemObj.setFormatAttrList(faList);
			}
		}

		// An empty set keeps the header and row loops below from failing when no display
		// attributes were found.
		if (linkDisplayAttrSet == null)
			linkDisplayAttrSet = new HashSet<>();

		/*
		 * This is the table header that I need to build up from the sorted display attributes.
		 */
		List<MainTableHeader> headerList = new ArrayList<>();
		// With useDisplayAttrs false the header list is empty, but rows below still carry values
		// for every display attribute.
		if(useDisplayAttrs){
			Collection sortedLinkDisplayAttr = getSortedList(linkDisplayAttrSet, itemIsParent);
			if(sortedLinkDisplayAttr != null) {
				Iterator<?> displayAttrIt = sortedLinkDisplayAttr.iterator();
				while(displayAttrIt.hasNext()){
				BlinkDisplayAttr linkDisplayAttr = (BlinkDisplayAttr)displayAttrIt.next();
					// setup my table header object.
					MainTableHeader mth = new MainTableHeader(linkDisplayAttr, bsession);
					headerList.add(mth);
				}
			}
		}
		linkedItemObj.setDisplayHeaderList(headerList);


		if(parentChildItemList == null) {
			// no table header data here send it back as is.
			return linkedItemObj;
		}
		
		// A list with null totalRows is returned with headers only. When counting is off,
		// emptiness is judged by the item list instead of totalRows.
		if(parentChildItemList.getTotalRows() == null) {
			return linkedItemObj;
		}

		/*
		 * 	if I am using counting then I need to look at the total rows, otherwise I have to 
		 * 	look at whether or not there are any itemsCustomRepositoryItemList.. If there is nothing, 
		 * 	I am done.
		 */
		if(!DataAccessHelper.shouldPerformCountForSearch()) {
			if(parentChildItemList.getItemsCustomRepostoryItemList() == null
					|| parentChildItemList.getItemsCustomRepostoryItemList().size() == 0) {
				return linkedItemObj;
			}
		} else if (parentChildItemList.getTotalRows().intValue() <= 0) {
			return linkedItemObj;
		}
	
		/**
		 * For each one build up a CustomRepositoryRow, and then associate that with the linked
		 * Object List, this is a quick way of making sure I setup the display Row generator for
		 * each BlinkDisplayAttr.
		 */
		HashMap<Long,BrepositoryLink> repoLinkMap = new HashMap<>();
		for(Iterator<CustomRepositoryItem> iters =
				parentChildItemList.getItemsCustomRepostoryItemList().iterator(); iters.hasNext();) {
			CustomRepositoryItem linkedItem = iters.next();
			// map this item to the repository link that references it
			for(Iterator<BrepositoryLink> it = repositoryLinkList.iterator(); it.hasNext();) {
				BrepositoryLink repoLink = it.next();
				if(itemIsParent){
					if(linkedItem.getItemId().equals(repoLink.getChildItemId()))
						repoLinkMap.put(linkedItem.getItemId(), repoLink);
				} else {
					if(linkedItem.getItemId().equals(repoLink.getParentItemId()))
						repoLinkMap.put(linkedItem.getItemId(), repoLink);
				}
			}
		}

		List<CustomRepositoryRow> formatedItemRowList = new ArrayList<>();
		// Need repository Object to check for control attributes... if there it is probably a dynamic repository
		MasterRepositoryObject linkedRepoObj = RepositoryFacade.getNewInstance().getMasterRepository(linkedRepoId, bsession);
		// for each link display attribute yank up the associated master repository ojbect
		// so that I can convert it's dynamic attribute values to something I can use
		HashMap<BlinkDisplayAttr, MasterRepositoryObject> nestedRepoHash = new HashMap<>();
		// A nested-parent display attribute resolves to the first child repository of its nested
		// link, and a nested-child one to the nested link's master repository. Attributes that
		// resolve to neither get no entry.
		for (Iterator<BlinkDisplayAttr> displayIter = linkDisplayAttrSet.iterator(); displayIter.hasNext();) {
			BlinkDisplayAttr linkDisplayAttr = displayIter.next();
			BmasterRepository nestedLinkRepo = null;
			if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
				if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories() != null
						&& linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().size() != 0) {
					BlinkChildRepository linkChildRepo = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().iterator().next();
					nestedLinkRepo = linkChildRepo.getBmasterRepository();
				}
			} else if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null){
				nestedLinkRepo = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getBmasterRepository();
			}
			
			if(nestedLinkRepo != null) {
				MasterRepositoryObject nestedRepoObj = RepositoryFacade.getNewInstance().getMasterRepository(nestedLinkRepo.getMasterRepositoryId(), bsession);
				nestedRepoHash.put(linkDisplayAttr,  nestedRepoObj);
			}
		}
		
		for (Iterator<CustomRepositoryItem> iters =
				parentChildItemList.getItemsCustomRepostoryItemList().iterator(); iters.hasNext();) {
			CustomRepositoryItem linkedItem = iters.next();
			List<CustomFormatAttrValue> formatAttrValueList = new ArrayList<>();
			Collection<Object> sortedLinkDisplayAttrSet = getSortedList(linkDisplayAttrSet, itemIsParent);
			if(sortedLinkDisplayAttrSet != null) {
				// Built fresh for each item, so cached control value lookups never carry over
				// between rows.
				HashMap<String, HashSet<Long>> dynAttrHash = new HashMap<>();
				for (Iterator<?> displayAttrIter = sortedLinkDisplayAttrSet.iterator(); displayAttrIter.hasNext();) {
					BlinkDisplayAttr linkDisplayAttr = (BlinkDisplayAttr)displayAttrIter.next();
					boolean keepValue = true;
					if(fillMsgInDynAttr
							&& linkDisplayAttr.getBformatAttr() != null
							&& linkDisplayAttr.getBformatAttr().getStaticInd() != null 
							&& linkDisplayAttr.getBformatAttr().getStaticInd().longValue() == 0) {
						/*
						 * A dynamic attribute only keeps its value when the control attribute values
						 * of the item make it applicable.
						 */
						keepValue = false;
						Set<BformatAttr> dynCtrlFmtAttrSet = null;
						MasterRepositoryObject nestedRepoObj = null;
						BlinkRelationship nestedLink = null;
						if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() == null
								&& linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() == null) {
							dynCtrlFmtAttrSet = linkedRepoObj.getDynCtrlFmtAttrSet();
						} else {
							if(nestedRepoHash != null) {
								nestedRepoObj = nestedRepoHash.get(linkDisplayAttr);
								dynCtrlFmtAttrSet = nestedRepoObj.getDynCtrlFmtAttrSet();
				
								if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null)
									nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId();
								else
									nestedLink = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId();
							}
						}
						
						if(dynCtrlFmtAttrSet != null && dynCtrlFmtAttrSet.size() != 0) {
							HashSet<Long> dynAttrIdSet = new HashSet<>();
							for (Iterator<BformatAttr> iter = dynCtrlFmtAttrSet.iterator(); iter.hasNext();) {
								BformatAttr bAttr = iter.next();
								// Control values are read from the item map under "F_" plus the
								// format attribute id, e.g. id 42 gives "F_42". For a nested
								// display attribute the nested link id and nested master
								// repository id are prefixed as well.
								String itemKey = "F_" + bAttr.getFormatAttrId().toString();
								if(nestedRepoObj != null)
									itemKey = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY 
											+ nestedLink.getLinkRelationshipId()
											+ EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY
											+ nestedRepoObj.getMasterRepository().getMasterRepositoryId()
											+ itemKey;
										
								CustomFormatAttrValue cfa = linkedItem.getItemMap().get(itemKey);
								if(cfa != null) {
									// Results are cached per item under the control value string
									// alone, so two control attributes holding the same value
									// share one entry. On failure the new set stays empty and
									// uncached, which leaves keepValue false.
									dynAttrIdSet = dynAttrHash.get(cfa.getValue());	
									if(dynAttrIdSet == null){
										try {
											dynAttrIdSet = new HashSet<>();
											RepositoryDataFacade.getNewInstance().getDynCommonAttrForCtrlAttrValue(bAttr, cfa, dynAttrIdSet, bsession);
											dynAttrHash.put(cfa.getValue(), dynAttrIdSet);
										} catch (Exception e) {
											// on failure the value is not cached and the attribute ids stay empty
										}
									}
								}
							}
							// dynAttrIdSet is reassigned only when a control attribute has a value
							// on the item, so only the set from the last such attribute decides
							// whether the value is kept.
							if(dynAttrIdSet != null) {
								if(dynAttrIdSet.contains(linkDisplayAttr.getBformatAttr().getFormatAttrId()))
									keepValue = true;
							}
						}
					}
					
					CustomFormatAttrValue singleValue =
							getCustomFormatAttrValue(linkDisplayAttr, linkedItem,
									repoLinkMap.get(linkedItem.getItemId()),
									trimValue, loginIdHash, bsession);
					if(singleValue != null) 
						formatAttrValueList.add(singleValue);
					
					// singleValue is already in formatAttrValueList, so overwriting it here
					// changes the row that gets returned.
					if(!keepValue && singleValue != null) 
						singleValue.setValue(envMgr.getMessageByLocale("dynamic.data.invalid",bsession));
			
				}
			}
			CustomRepositoryRow itemRow = new CustomRepositoryRow(linkedItem, null);

			if (nestedLinkForManyToMany != null && linkedItem.getItemMap() != null) {
				// The many-to-many parent item id is read from the key repo-alias + repository id
				// + "F_-106". The value must parse as a Long, or Long.valueOf throws.
				CustomFormatAttrValue cfa = linkedItem.getItemMap().get(EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+nestedLinkForManyToMany.getBmasterRepository().getRepositoryId()+"F_"+-106);
				if (cfa != null && cfa.getValue() != null)
					itemRow.setLinkedParentItemId(Long.valueOf(cfa.getValue())); //value set is the parent item id of a many to many link
			}

			//Strip the nested prefixes so that keys become F_{FORMAT_ATTR_ID}
			//and the model objects built from the master repository can populate against them.
			CustomRepositoryItem item = itemRow.getRow();
			if (item != null && item.getItemMap() != null) {
				Iterator<String> iter1 = item.getItemMap().keySet().iterator();
				HashMap newItemMap = new HashMap();
				while (iter1.hasNext()) {
					String key = iter1.next();
					// Keys that start with "F_" are kept. Keys that contain "F_" later on are cut
					// at the first "F_", so a prefixed "...F_42" becomes "F_42". Keys with no "F_"
					// are dropped. If two prefixed keys reduce to the same key, whichever is
					// visited last wins.
					if (!key.startsWith("F_")) {
						if (key.indexOf("F_") > 0) {
							newItemMap.put(key.substring(key.indexOf("F_")), item.getItemMap().get(key));

						}
					} else {
						newItemMap.put(key, item.getItemMap().get(key));
					}
				}
				item.setItemMap(newItemMap);
			}

			itemRow.setFormatedItemList(formatAttrValueList);
			formatedItemRowList.add(itemRow);
		}
		linkedItemObj.setDisplayItemList(formatedItemRowList);
		return linkedItemObj;
	}

	/**
	 * Returns false when the parent item or any child linked to it through this relationship has
	 * its error indicator set to 1. Child items are read in batches of 500, and the scan stops at
	 * the first flagged child.
	 */
	public boolean isValidParentItem(Long parentItemId, Long linkRelationshipId, Bsession bsession) throws CatalogException {
		boolean isValid = true;
		BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, false, bsession);
		BmasterRepository parentRepository = linkRelationship.getBmasterRepository();
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject parentObj = repositoryFacade.getMasterRepository(parentRepository.getMasterRepositoryId(), bsession);
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		CustomRepositoryItem parentItem = repositoryDataFacade.getItem(parentItemId, parentObj, bsession);
		
		if (parentItem.getHasErrorInd().intValue() == 1) {
			isValid = false;
		} else {
			// Asks only for rows 0 to 1. This call is made just to learn getTotalRows, so the
			// batch loop knows how many pages to read.
			CustomRepositoryItemList itemList = getLinkedChildItemList(parentItem, linkRelationshipId, null, null, false, null, null, 0, 1, bsession);
			
			if (itemList != null) {
				Long totalRows = itemList.getTotalRows();
				if (totalRows != null && totalRows.intValue() > 0) {
					//get all child items linked to the parent
					//for each child item, check if it has any error
					int batchSize = 500;
					// Row ranges are 1-based and inclusive. For 1000 rows this gives 3 passes:
					// 1-500, 501-1000 and 1001-1500. The last pass can be empty when the total is
					// an exact multiple of 500.
					int loopTimes = totalRows.intValue()/batchSize + 1;
					for (int x = 0; x < loopTimes; x++) {
						itemList = getLinkedChildItemList(parentItem, linkRelationshipId, null, null, false, null, null, x*batchSize + 1, (x+1)*batchSize, bsession); 
						ArrayList<CustomRepositoryItem> items = itemList.getItemsCustomRepostoryItemList();
						if (items != null) {
							Iterator<CustomRepositoryItem> i = items.iterator();
							
							while (i.hasNext()) {
								CustomRepositoryItem item = i.next();
								
								if (item.getHasErrorInd().intValue() == 1) {
									isValid = false;
									// This break only leaves the item loop. The isValid check
									// below ends the batch loop.
									break;
								}
							}
						}
						
						if (!isValid) break;
					}
				}
			}
		}
		
		return isValid;
	}

	/**
	 * Method to get a list of repository links for a link relationship for manual linking
	 * @param linkRelationship
	 * @param itemId
	 * @param itemIsParent
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public List<BrepositoryLink> getRepositoryLinkList(
			BlinkRelationship linkRelationship, Long itemId, boolean itemIsParent, Bsession bsession)
			throws CatalogException {
		return getRepositoryLinkList(linkRelationship, itemId, itemIsParent, bsession, null);
	}

	/**
	 * Method to get a list of repository links for a link relationship for manual linking
	 * @param linkRelationship
	 * @param itemId
	 * @param itemIsParent
	 * @param bsession
	 * @param sessionToUse
	 * @return
	 * @throws CatalogException
	 */
	public List<BrepositoryLink> getRepositoryLinkList(
			BlinkRelationship linkRelationship, Long itemId, boolean itemIsParent, Bsession bsession, Session sessionToUse)
			throws CatalogException {

		// Only manual relationships (link type code "1", case ignored) are queried. Any other type
		// returns an empty list, never null.
		Long linkRelationshipId = linkRelationship.getLinkRelationshipId();
		List<BrepositoryLink> repositoryLinkList = new ArrayList<BrepositoryLink>();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - getRepositoryLinkList: " + linkRelationshipId);
			String manualLinkCode = "1";
			if (linkRelationship.getLinkTypeCode() != null && linkRelationship.getLinkTypeCode().equalsIgnoreCase(manualLinkCode))
			{
				// sessionToUse is handed to the wrapper. closeIfLocal in the finally block runs on
				// every path once the wrapper has been created.
				chSession = new CustomHibernateSession(factory, sessionToUse);
				Session session = chSession.getSession();
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship" + ".linkRelationshipId","=",linkRelationshipId);
				searchCriteriaList.add(searchCriteria);
				if (itemId != null) {
					if (itemIsParent) {
						// With an itemId, the links are narrowed to those where the item is on the
						// requested side. Without one, every link of the relationship is returned.
						searchCriteria = new SearchCriteria("parentItemId","=",itemId);
					}
					else {
						searchCriteria = new SearchCriteria("childItemId","=",itemId);
					}
					searchCriteriaList.add(searchCriteria);
				}
				repositoryLinkList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, null);
			}
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {linkRelationshipId};
			throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
		} 
		finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {linkRelationshipId};
				throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return repositoryLinkList;
	}

	/**
	 * Method to get the repositoryLinkId from the link relationship, the child item and the parent item
	 * @param linkRelationshipId
	 * @param childItemId
	 * @param parentItemId
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public Long getRepositoryLinkIdForChildItem(Long linkRelationshipId, Long childItemId, Long parentItemId, Bsession bsession) throws CatalogException {
		List<BrepositoryLink> repositoryLinkList = null;
		Long repositoryLinkId = null;
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - getRepositoryLinkIdForChildItem: " + linkRelationshipId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship" + ".linkRelationshipId","=",linkRelationshipId);
			searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("childItemId","=",childItemId);
			searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("parentItemId","=",parentItemId);
			searchCriteriaList.add(searchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			repositoryLinkList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
			// An id is returned only when exactly one link matches. No match, or several matches,
			// both yield null.
			if(repositoryLinkList != null && repositoryLinkList.size()==1) {
				BrepositoryLink repLink = repositoryLinkList.get(0);
				repositoryLinkId = repLink.getRepositoryLinkId();
			}
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {linkRelationshipId};
			throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
		} 
		finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {linkRelationshipId};
				throw new CatalogException("repositoryLink.facade","repository.data.facade.error.getRepositoryLinkList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return repositoryLinkId;
	}

	/**
	 * Method to format a specific link attribute.
	 * The displayAttr is a BlinkDisplayAttr object and passed in before any formatting is done
	 * @param linkDisplayAttr
	 * @param item
	 * @param repositoryLink
	 * @param trimValue
	 * @param loginIdHash
	 * @return
	 * @throws CatalogException 
	 */
	private CustomFormatAttrValue getCustomFormatAttrValue(BlinkDisplayAttr linkDisplayAttr, 
				CustomRepositoryItem item, BrepositoryLink repositoryLink, boolean trimValue, HashMap<Long,String> loginIdHash, Bsession bsession) throws CatalogException {
		CustomFormatAttrValue singleVal = null;	
		Long nestedLinkRepoId = null;
		BlinkRelationship link = null;
		
		//nested link repository (query of a query)
		if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
			if(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories() != null && 
					linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().size() != 0) {
				BlinkChildRepository linkChildRepo = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories().iterator().next();
				nestedLinkRepoId = linkChildRepo.getBmasterRepository().getMasterRepositoryId();
				link = linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId();
			}			
		}
		else if(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null) {
			nestedLinkRepoId = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getBmasterRepository().getMasterRepositoryId();
			link = linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId();
		}
		
		if (linkDisplayAttr.getBformatAttr() != null) {
			Long formatAttrId = linkDisplayAttr.getBformatAttr().getFormatAttrId();
			// The item map key for formatAttrId 42 is "F_42". For nested values, the link alias,
			// the relationship id, the repository alias and the repository id are prefixed, and
			// the key keeps "F_42" at its end.
			String tempStr = "F_" + formatAttrId.toString();
			if(nestedLinkRepoId != null && link != null) {
				tempStr = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY +link.getLinkRelationshipId()+
					EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY+nestedLinkRepoId+tempStr;
			}
			CustomFormatAttrValue curCustomFormatAttrValue = item.getItemMap().get(tempStr);
			if (curCustomFormatAttrValue != null) {
				// The formatting below changes this new object rather than the entry held in the
				// item map.
				singleVal = new CustomFormatAttrValue(curCustomFormatAttrValue);
			}
			Long displayWidth = linkDisplayAttr.getDisplayWidth();
			if (displayWidth == null)
				displayWidth = new Long(5);

			if (singleVal != null && singleVal.getValue() != null) {
				if (linkDisplayAttr.getBformatAttr().getBcodeSet() != null) {
					  //get the code table
					  OrderedHashMap<String, BcodeSetDetail> validCodes = null;
					  try {
				          ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				          validCodes = profileFacade.getCodeSetDetailMap(
				        		  linkDisplayAttr.getBformatAttr().getBcodeSet().getCodeSetId(), false, bsession);
					  } catch (CatalogException e) {}
					  
					  if (validCodes != null && validCodes.size() > 0) {
						  BcodeSetDetail cd = validCodes.get(singleVal.getValue());
						  if (cd != null) {
							  if (cd.getDescription() != null) {
								  // The description is appended only when it differs from the raw
								  // value after trimming. The comparison uses the default
								  // description, but the appended text is the one for the session
								  // language.
								  if (!cd.getDescription().trim().equals(singleVal.getValue().trim())) {
									  singleVal.setValue(singleVal.getValue() + " - " + cd.getDescription(bsession.getLanguage()));
								  }
							  }
						  }
					  }
				  }
				// The lower-cased copy is used only for the URL prefix test. The stored value
				// keeps its case.
				String theVal = singleVal.getValue().trim().toLowerCase();
				
				// Special function 41 and custom widget 12 keep the value as it is, so no URL
				// button and no width trimming apply to them.
				if(linkDisplayAttr.getBformatAttr().getSpecialFunctionInd() != null && 
						linkDisplayAttr.getBformatAttr().getSpecialFunctionInd().intValue() == 41) {
					singleVal.setValue(singleVal.getValue());
				}
				else if (linkDisplayAttr.getBformatAttr().getCustomWidgetInd() != null && linkDisplayAttr.getBformatAttr().getCustomWidgetInd().intValue() == 12) {
					//values of custom widget 12 are kept as they are
					singleVal.setValue(singleVal.getValue());
				}
				//else if URL
				else if (theVal.startsWith("http://") || theVal.startsWith("https://")) {
					// The URL goes into an HTML attribute in the title, and into a JavaScript
					// string inside onclick. For onclick it is JavaScript-escaped first and
					// HTML-escaped second, because the browser decodes the attribute before
					// running the script.
					theVal = "<input type=\"button\" value=\""
						 + envMgr.getMessageByLocale("button.go",
								  bsession) + "\" " + "title=\""
						 + escapeHtmlAttribute(singleVal.getValue())
						 + "\" onclick=\"openNewWindow('','"
						 + escapeHtmlAttribute(escapeJsString(singleVal.getValue())) + "',.85);"
						 + "return false;\"/>";
					singleVal.setValue(theVal);
				}
				else if (trimValue) {
					String aVal = singleVal.getValue();
					// The full text is kept before trimming, so the untrimmed value stays
					// available.
					singleVal.setValueNotTrimmed(aVal);
					String trimmedVal = trimToDisplayWidth(aVal,
							displayWidth);
					if (trimmedVal != null) {
						singleVal.setValue(new String(
								trimmedVal));
					} else {
						singleVal.setValue(null);
					}
				}
				if(nestedLinkRepoId != null) {
					// A nested value is renamed to the plain "F_<id>" key, so callers see the same
					// name as for non-nested attributes.
					singleVal.setName("F_" + formatAttrId.toString());
				}
			} else {
				// if the format attribute value is missing, create an empty one
				String name = "F_" + formatAttrId.intValue();
				// A missing value still yields an entry with an empty string, so the column is
				// always present.
				singleVal = new CustomFormatAttrValue(name, "");
			}
			if (singleVal != null && trimValue) {
				singleVal.setMediaName(trimToDisplayWidth(singleVal
						.getMediaName(), displayWidth));
			}
		} 
		else if (linkDisplayAttr.getItemStateColumn() != null) {
			if(nestedLinkRepoId == null) {
				RepositoryDataFacade dataFacade = RepositoryDataFacade.getNewInstance();
				dataFacade.setStateColLogin(linkDisplayAttr.getItemStateColumn(), item, loginIdHash);
				singleVal = new CustomFormatAttrValue("F_" + linkDisplayAttr.getItemStateColumn(), 
						EPIMUtility.getStateColValueFromItem(linkDisplayAttr.getItemStateColumn(), item, bsession));
			}
			else {
				// The nested state column key carries only the repository alias and id, with no
				// link alias, unlike nested format attributes.
				String tempStr = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + nestedLinkRepoId + "F_" + linkDisplayAttr.getItemStateColumn();
				singleVal = item.getItemMap().get(tempStr);
			}

			if (singleVal == null) {
				// if the state column value is missing,
				// create an empty one
				String name = "F_" + linkDisplayAttr.getItemStateColumn();
				singleVal = new CustomFormatAttrValue(name, "");
			}
		}
		else if (linkDisplayAttr.getBproperty() != null) {
			Bproperty linkProperty = linkDisplayAttr.getBproperty();
			// The property default stands unless a stored value for this link is found below.
			singleVal = new CustomFormatAttrValue(linkProperty.getPropertyName(), linkProperty.getDefaultValue());
			if(repositoryLink != null) {
				PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
				List<BpropertyValue> propList = propertyFacade.getPropertyValueList("BrepositoryLink", repositoryLink.getRepositoryLinkId(), bsession);
				if(propList == null) {
					propList = new ArrayList<BpropertyValue>();
				}
				Set<BpropertyValue> propSet = new HashSet<BpropertyValue>();
				propSet.addAll(propList);
				// This replaces the value set on the property object of the display attribute with
				// the values loaded for this link. The HashSet drops entries that compare equal.
				linkProperty.setBpropertyValues(propSet);
				
				Iterator<BpropertyValue> iter = linkProperty.getBpropertyValues().iterator();
				while (iter.hasNext()) {
					BpropertyValue propValue = iter.next();
					
					if (propValue.getObjectId() != null) {
						// The ids are compared as int values. The property must also match, since
						// the loaded list may hold values of other properties.
						if (propValue.getObjectId().intValue() == repositoryLink.getRepositoryLinkId().intValue() &&
								linkProperty.getPropertyId().equals(propValue.getBproperty().getPropertyId())) {
							singleVal.setValue(propValue.getPropertyValue());
							break;
						}
					}
				}
			}
			
			Long displayWidth = linkDisplayAttr.getDisplayWidth();
			if (displayWidth == null) {
				displayWidth = new Long(5);
			}
			if (singleVal != null && singleVal.getValue() != null && trimValue) {
				
				String aVal = singleVal.getValue();
				singleVal.setValueNotTrimmed(aVal);
				String trimmedVal = trimToDisplayWidth(aVal, displayWidth);
				if (trimmedVal != null) {
					singleVal.setValue(new String(trimmedVal));
				} else {
					singleVal.setValue(null);
				}
			}
		}
		return singleVal;
	}

	/**
	 * <p><strong>Method Summary:</strong> Takes a String Value and trims the
	 * String to the provided display width, appending "..." when it was longer.
	 * A null or non-positive width leaves the value unchanged.</p>
	 * @param value  String to be trimmed
	 * @param displayWidth width to trim String to
	 * @return <em>String</em> - The truncated String.
	 */
	private static String escapeHtmlAttribute(String value) {
		// Null stays null. Each of & < > " ' becomes an entity reference, character by character,
		// so an ampersand produced by one replacement is never escaped again.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A null width is mapped to -100, so a null or non-positive width leaves the value unchanged.
	 * Null and empty values are also returned unchanged. For "Hello world" with width 5 the result
	 * is "Hello...", which is 8 characters, because the marker is added beyond the width. A value
	 * exactly as long as the width is left as it is.
	 */
	private static String trimToDisplayWidth(final String value, Long displayWidth) {
		String retVal;
		int width;
		if (displayWidth == null) {
			width = -100;
		} else {
			width = displayWidth.intValue();
		}
		int length;
		retVal = value;
		if (width > 0) {
			if ((retVal != null) && (!retVal.equals(""))) {
				length = retVal.length();
				if (length > width) {
					retVal = retVal.substring(0, width);
					retVal += "...";
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the repository links in which the given Repository is the child or the parent,
	 * each mapped to its property values, using the given Hibernate session.
	 */
	public java.util.HashMap<BrepositoryLink, List<BpropertyValue>> getRepositoryLinkMap(Long repositoryId, Bsession bsession, Session session) throws com.mitevan.epim.shared.util.CatalogException {
		java.util.HashMap<BrepositoryLink, List<BpropertyValue>> repositoryLinkMap = new java.util.HashMap<BrepositoryLink, List<BpropertyValue>>();

		try {
			getLogger().log(java.util.logging.Level.INFO, "Enter - repositoryId: " + repositoryId);

			ArrayList<BrepositoryLink> repositoryLinkList = new ArrayList<BrepositoryLink>();
			ArrayList<SearchCriteria> searchCriteria = null;
			SearchCriteria mySearchCriteria = null;
			ArrayList<SortCriteria> sortCriteria = null;
			SortCriteria mySort = null;

			searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			sortCriteria = new ArrayList<SortCriteria>();
			mySort = new SortCriteria("childSequenceNum");
			mySort.setAscending();
			sortCriteria.add(mySort);
			List<BrepositoryLink> repositoryLinkListForChildRep = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteria, sortCriteria);

			ProfileFacade profileFacade = ProfileFacade.getNewInstance();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			Iterator<BrepositoryLink> repositoryLinkIterator = repositoryLinkListForChildRep.iterator();
			while (repositoryLinkIterator.hasNext()) {
				BrepositoryLink repositoryLinkForChildRep = repositoryLinkIterator.next();
				BlinkRelationship linkRelationship = repositoryLinkForChildRep.getBlinkRelationship();
				// Link type "2" is resolved through the relationship's code set; every other type
				// goes through its master repository. A link is kept only if that parent can still
				// be loaded.
				if (!linkRelationship.getLinkTypeCode().equals("2")) {
					BmasterRepository parent = repositoryFacade.getMasterRepositoryLite(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);
					if (parent != null)
						repositoryLinkList.add(repositoryLinkForChildRep);
				} else {
					BcodeSet parent = profileFacade.getCodeSetNoDetails(linkRelationship.getBcodeSet().getCodeSetId(), bsession);
					if (parent != null)
						repositoryLinkList.add(repositoryLinkForChildRep);
				}
			}

			searchCriteria = new ArrayList<SearchCriteria>();
			// The first query matches links whose own repository is repositoryId. This one matches
			// links whose relationship belongs to repositoryId. Child-side links are added first,
			// but the HashMap result does not keep that order or the childSequenceNum sort.
			mySearchCriteria = new SearchCriteria("blinkRelationship.bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			sortCriteria = new ArrayList<SortCriteria>();
			mySort = new SortCriteria("childSequenceNum");
			mySort.setAscending();
			sortCriteria.add(mySort);
			List<BrepositoryLink> repositoryLinkLinkForParentRep = DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteria, sortCriteria);

			repositoryLinkIterator = repositoryLinkLinkForParentRep.iterator();
			while (repositoryLinkIterator.hasNext()) {
				BrepositoryLink repositoryLinkForParentRep = repositoryLinkIterator.next();
				BmasterRepository child = repositoryFacade.getMasterRepositoryLite(repositoryLinkForParentRep.getBmasterRepository().getMasterRepositoryId(), bsession);
				if (child != null)
					repositoryLinkList.add(repositoryLinkForParentRep);
			}

			PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
			repositoryLinkIterator = repositoryLinkList.iterator();
			while (repositoryLinkIterator.hasNext()) {
				BrepositoryLink repositoryLink = repositoryLinkIterator.next();
				List<BpropertyValue> propertyValueList = propertyFacade.getPropertyValueList("BrepositoryLink", repositoryLink.getRepositoryLinkId(), bsession);

				// A link with no property values maps to a new empty list, so every value in the
				// map is non-null.
				if ((propertyValueList != null) && (propertyValueList.size() > 0))
					repositoryLinkMap.put(repositoryLink, propertyValueList);
				else
				repositoryLinkMap.put(repositoryLink, new ArrayList<BpropertyValue>());
			}
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs[] = { repositoryId };
			// Any failure, including a failed parent lookup, discards the partial map. It is
			// reported with repositoryId as the only message argument.
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkMap", vargs, e, bsession);
		}

		getLogger().log(java.util.logging.Level.INFO, "Exit");
		return repositoryLinkMap;
	}

	/**
	 * Returns the repository links in which the given Repository is the child or the parent,
	 * each mapped to its property values, using a local Hibernate session.
	 */
	public java.util.HashMap<BrepositoryLink, List<BpropertyValue>> getRepositoryLinkMap(Long repositoryId, Bsession bsession) throws com.mitevan.epim.shared.util.CatalogException {
		java.util.HashMap<BrepositoryLink, List<BpropertyValue>> repositoryLinkMap = new java.util.HashMap<BrepositoryLink, List<BpropertyValue>>();
		CustomHibernateSession chSession = null;

		try {
			getLogger().log(java.util.logging.Level.INFO, "Enter - repositoryId: " + repositoryId);

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			repositoryLinkMap = getRepositoryLinkMap(repositoryId, bsession, session);
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs[] = { repositoryId };
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkMap", vargs, e, bsession);
		} finally {
			try {
				// An exception thrown here replaces the method's outcome. It overrides both a
				// successful result and any exception already thrown from the try block.
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { repositoryId };
				throw new com.mitevan.epim.shared.util.CatalogException("repositoryLink.facade", "repository.data.facade.error.getRepositoryLinkMap", vargs, e, bsession);
			}
		}

		getLogger().log(java.util.logging.Level.INFO, "Exit");
		return repositoryLinkMap;
	}

    	/**
     * Getter for the root LinkRelationshipList for this Repository.
     * The flattened hierarchy of link relationships is not returned.  
     *
     * @exception CatalogException Thrown if an error occurs.
     * @return A list of LinkRelationships
     * @param parentRepositoryId Id of the parent Repository.
     */
    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, boolean getDetails, Bsession bsession) throws CatalogException {

        // Always treats the parent as a repository (type 0) and applies the child visibility
        // check.
        return getParentLinkRelationshipList(parentRepositoryId, 0, getDetails, true, bsession);

    }

	public BlinkRelationship getExtendedLinkRelationship(Long repositoryId, boolean getDetails, Bsession bsession) throws java.lang.Exception {

     // Returns the first parent relationship whose sub type code is "0", or null when there is
     // none.
     return this.getLinkRelationshipWithSubTypeCode(repositoryId, "0", getDetails, bsession);


    }

   private BlinkRelationship getLinkRelationshipWithSubTypeCode(Long repositoryId, String subTypeCode, boolean getDetails, Bsession bsession) throws java.lang.Exception {

		 CustomHibernateSession chSession = null;

        List<BlinkRelationship> linkRelList = null;

        BlinkRelationship retVal = null;

        boolean extendedExists = false;

		// The session is opened before the try, so a failure here reaches the caller without the
		// close in finally.
		chSession = new CustomHibernateSession(factory);
		Session session = chSession.getSession();
        
        try {
            // Security is not checked here, so relationships with hidden children are still
            // candidates. This session is passed on, so the inner call does not open its own.
            linkRelList = this.getParentLinkRelationshipList(repositoryId, 0, getDetails, false, bsession, session);

    		 if (linkRelList != null && linkRelList.size() > 0) {

    			 Iterator<BlinkRelationship> iter = linkRelList.iterator();

    			 // Stops at the first match in name order, the order of the query and the cache.
    			 // The match ignores case, and entries with a null sub type code are skipped.
    			 while (iter.hasNext() && !extendedExists) {

    				 BlinkRelationship linkRel = iter.next();

    				 if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equalsIgnoreCase(subTypeCode)) {

    					 extendedExists = true;
    					 retVal = linkRel;
    				 }
    			 }
    		 }
        }
        catch (Exception e) {
        	throw e;
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {

            }
        }

		 return retVal;




	}

    /**
     * Getter for the root LinkRelationshipList for this parent.
     * The flattened hierarchy of link relationships is not returned.
     *
     * @exception CatalogException Thrown if an error occurs.
     * @return A list of LinkRelationships
     * @param parentId Id of the parent.
     */
    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentId, int parentType, boolean getDetails, boolean checkSecurity, Bsession bsession) throws CatalogException {
        // Passing null lets the callee open and close its own session.
        return getParentLinkRelationshipList(parentId, parentType, getDetails, checkSecurity, bsession, null);
    }

    /**
     * Getter for the root LinkRelationshipList for this parent.
     * The flattened hierarchy of link relationships is not returned.
     *
     * @exception CatalogException Thrown if an error occurs.
     * @return A list of LinkRelationships
     * @param parentId Id of the parent.
     */
    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentId, int parentType, boolean getDetails, boolean checkSecurity, Bsession bsession, Session sessionToUse) throws CatalogException {
        List<BlinkRelationship> parentLinkRelationshipList = new ArrayList<BlinkRelationship>();
        CustomHibernateSession chSession = null;

        try {
            getLogger().log(java.util.logging.Level.INFO, "Enter - parentRepositoryId: " + parentId);

			// sessionToUse may be null, as the shorter overload passes. All exits, including the
			// early returns, go through closeIfLocal in the finally block.
			chSession = new CustomHibernateSession(factory, sessionToUse);
			Session session = chSession.getSession();

            List<BlinkRelationship> tempLinkRelationshipList = null;
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            boolean addToCache = false;

            SearchCriteria mySearchCriteria = null;
            SortCriteria mySort = null;

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            if (parentType == 0) {
                // The cache is keyed by parentId alone and is only read for repository parents. On
                // a hit, the existence check and the query below are both skipped, and addToCache
                // stays false.
                tempLinkRelationshipList = DataCacheManager.getLinkRelationshiopList(parentId);

                if (tempLinkRelationshipList == null) {
                    addToCache = true;
                    /*
                     * Verify MasterRepository still exists
                     */
                    BmasterRepository parent = repositoryFacade.getMasterRepositoryLite(parentId, bsession);
                    // Returns an empty list, never null, when the parent repository is gone.
                    // Nothing is cached on this path, and the finally block still closes the
                    // session.
                    if (parent == null)
                        return parentLinkRelationshipList;

                    mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentId);
                    searchCriteria.add(mySearchCriteria);

                    // Exclude all security type sub types
                    SearchCriteria excludeSecuritySubTypeSearchCriteria = new SearchCriteria("subTypeCode", "<>", "99");
                    searchCriteria.add(excludeSecuritySubTypeSearchCriteria);

                    mySort = new SortCriteria("name");
                    mySort.setAscending();
                    sortCriteria.add(mySort);

                    tempLinkRelationshipList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, sortCriteria);
                }
            } else if (parentType == 1) {

				ProfileFacade profileFacade = ProfileFacade.getNewInstance();

				BcodeSet parent = null;

				parent = profileFacade.getCodeSet(parentId, bsession);

				if (parent == null)
					return parentLinkRelationshipList;

				mySearchCriteria = new SearchCriteria("bcodeSet.codeSetId", "=", parentId);
				searchCriteria.add(mySearchCriteria);
				mySort = new SortCriteria("name");
				mySort.setAscending();
				sortCriteria.add(mySort);
			}

			if (tempLinkRelationshipList != null) {
				Iterator<BlinkRelationship> tempLinkRelationshipIterator = tempLinkRelationshipList.iterator();
				while (tempLinkRelationshipIterator.hasNext()) {
					BlinkRelationship linkRelationship = tempLinkRelationshipIterator.next();
					/*
					 * Get full details of link relationship
					 */
					linkRelationship = getLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession);
					boolean childrenVisible = true;
					
					/*
					 * Only check security if specified
					 */
					if (checkSecurity) {
						Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
						Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
						while (linkChildIterator.hasNext()) {
							BlinkChildRepository linkChildRepository = linkChildIterator.next();
							/*
							 * Verify Child has visibility
							 */
							BmasterRepository child = null;
							try {
								child = repositoryFacade.getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), bsession);
							} catch (Exception e) {

							}
							if (child == null) {
								childrenVisible = false;
							}
						}
					}
					
					if (childrenVisible) {
						parentLinkRelationshipList.add(linkRelationship);

					}
				}
			}

            if (addToCache) {
                // The put runs only after the loop finishes without error. A failure in the loop
                // leaves the cache empty, so the next call queries again.
                DataCacheManager.putLinkRelationshipList(parentId, tempLinkRelationshipList); // Cache the unfiltered list, not the visible one
            }

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object vargs[] = { parentId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { parentId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");
        return parentLinkRelationshipList;
    }

    /**
     * This returns all the LinkRelationshipList that this BrepositoryLink connects in the repository tree.
     */
    public List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, Bsession bsession) throws CatalogException {

        return getChildLinkRelationshipList(childRepositoryId, true, bsession);

    }

    /**
     * Returns the link relationships in which the given repository is a child. Relationships with
     * sub type code "99" are left out, and so are those with neither a master repository parent
     * nor a code set parent. When checkSecurity is set, a relationship is kept only if its parent
     * can be loaded again for this session.
     */
    public List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, boolean checkSecurity,
            Bsession bsession) throws CatalogException {

        List<BlinkRelationship> childLinkRelationshipList = new ArrayList<BlinkRelationship>();
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter - childRepositoryId: " + childRepositoryId);

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            BmasterRepository child = repositoryFacade.getMasterRepositoryLite(childRepositoryId, bsession);

            // An unknown child repository gives an empty list, not an exception.
            if (null == child) {
                return childLinkRelationshipList;
            }

            List<Long> linkChildRepositoryList = new ArrayList<Long>();

            StringBuffer sql = new StringBuffer();
            sql.append("SELECT LINK_RELATIONSHIP_ID ");
            sql.append("from B_LINK_CHILD_REPOSITORY ");
            sql.append("WHERE CHILD_REPOSITORY_ID=");
            sql.append(childRepositoryId.intValue());

            st = conn.prepareStatement(sql.toString());
            rs = st.executeQuery();

            while (rs.next()) {
                // Ids are only collected here, so the relationship lookups below run after this
                // result set has been fully read.
                linkChildRepositoryList.add(new Long(rs.getInt("LINK_RELATIONSHIP_ID")));
            }

            ProfileFacade profileFacade = ProfileFacade.getNewInstance();

            for (Iterator<Long> it = linkChildRepositoryList.iterator(); it.hasNext();) {
                Long linkRelId = it.next();
                BlinkRelationship linkRelationship = null;
                try {
                    // Goes through the cached lookup, so a relationship already in
                    // DataCacheManager is not read again. A relationship whose lookup fails or
                    // returns null is left out of the result.
                    linkRelationship = getLinkRelationship(linkRelId, true, bsession);
                } catch (Exception e) {
                }
                if (null != linkRelationship) {
                    if (!"99".equals(linkRelationship.getSubTypeCode())) {
                        // The master repository parent takes precedence; the code set is only
                        // checked when there is no master repository.
                        if (null != linkRelationship.getBmasterRepository()) {
                            if (checkSecurity) {
                                BmasterRepository parent = null;
                                try {
                                    // Visibility check: a parent lookup that returns null or
                                    // throws drops this relationship from the result.
                                    parent = repositoryFacade.getMasterRepositoryLite(linkRelationship
                                            .getBmasterRepository().getMasterRepositoryId(), bsession);
                                } catch (Exception e) {
                                }
                                if (null != parent) {
                                    childLinkRelationshipList.add(linkRelationship);
                                }
                            } else {
                                childLinkRelationshipList.add(linkRelationship);
                            }
                        } else if (null != linkRelationship.getBcodeSet()) {
                            if (checkSecurity) {
                                BcodeSet parent = null;
                                try {
                                    parent = profileFacade.getCodeSetNoDetails(linkRelationship.getBcodeSet()
                                            .getCodeSetId(), bsession);
                                } catch (Exception e) {
                                }
                                if (null != parent) {
                                    childLinkRelationshipList.add(linkRelationship);
                                }
                            } else {
                                childLinkRelationshipList.add(linkRelationship);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            final Object[] messageArgs = { childRepositoryId };
            throw new CatalogException("repositoryLink.facade",
                    "repository.facade.error.getChildLinkRelationshipList", messageArgs, e, bsession);
        } finally {
            // The result set and statement are closed before the connection they belong to.
            // Failures while closing them are ignored.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
            // A close failure here is thrown from the finally block, so it replaces any exception
            // or return value coming from the try block.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                final Object[] messageArgs = { childRepositoryId };
                throw new CatalogException("repositoryLink.facade",
                        "repository.facade.error.getChildLinkRelationshipList", messageArgs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return childLinkRelationshipList;
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException {
        return getLinkRelationship(linkRelationshipId, false, bsession);
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, Bsession bsession)
            throws CatalogException {
        return getLinkRelationship(linkRelationshipId, true, false, bsession);
    }

    /**
     * Loads one link relationship and its related collections while the Hibernate session is open,
     * then caches it. With forceReload the cache is not read, but the fresh result still replaces
     * the cached entry. The result is null when no single row matches.
     */
    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, boolean forceReload,
            Bsession bsession) throws CatalogException {

        BlinkRelationship blinkRelationship = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);
        try {
            if (forceReload == false) {
                blinkRelationship = DataCacheManager.getLinkRelationship(linkRelationshipId);
            } else {
                blinkRelationship = null;
            }

            // A cache hit returns before any session is opened, so the finally block has nothing
            // to close.
            if (null != blinkRelationship) {
                return blinkRelationship;
            }

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = null;

            searchCriteria = new SearchCriteria("linkRelationshipId", "=", linkRelationshipId);
            searchCriteriaList.add(searchCriteria);

            List<BlinkRelationship> linkRelationshipList = DataAccessHelper.executeQuery(bsession, session,
                    new BlinkRelationship(), searchCriteriaList, null);

            // Zero or several matching rows leave the result null, and nothing is cached.
            if (linkRelationshipList.size() == 1) {
                blinkRelationship = linkRelationshipList.get(0);

                // Join conditions are queried only for link type code "0". A null type code fails
                // here and is rethrown as CatalogException.
                if (blinkRelationship.getLinkTypeCode().equals("0")) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=",
                            linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);

                    List<BlinkJoinCondition> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkJoinCondition(), searchCriteriaList, null);
                    // Replaces the mapped collection with a plain set of the queried rows.
                    blinkRelationship.setBlinkJoinConditions(new HashSet<BlinkJoinCondition>(list));
                }

                // walk the collections so they are loaded while the session is open
                Iterator<BlinkOperation> operationIter = blinkRelationship.getBlinkOperations().iterator();
                while (operationIter.hasNext()) {
                    operationIter.next();
                }

                // Only the first child repository is taken from the iterator.
                Iterator<BlinkChildRepository> iter = blinkRelationship.getBlinkChildRepositories().iterator();
                if (iter.hasNext()) {
                    BlinkChildRepository linkChildRepository = iter.next();

                    if (linkChildRepository.getBlinkDisplayAttrs() != null) {
                        // load the child repositories of nested parent relationships
                        Iterator<BlinkDisplayAttr> displayAttrIter = linkChildRepository.getBlinkDisplayAttrs()
                                .iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }

                    if (linkChildRepository.getBlinkOperations() != null) {
                        Iterator<BlinkOperation> operationListIter = linkChildRepository.getBlinkOperations()
                                .iterator();
                        while (operationListIter.hasNext()) {
                            operationListIter.next();
                        }
                    }
                }

                // The object is cached with an empty set of repository links, not the mapped
                // collection.
                blinkRelationship.setBrepositoryLinks(new HashSet<>());

                // The mapped collection is used only to test for emptiness; the rows are queried
                // again by this relationship id. An empty or null collection becomes null on the
                // cached object, not an empty set.
                if (null != blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId()
                        && blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().size() > 0) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("blinkRelationshipByLinkRelationshipId.linkRelationshipId",
                            "=", linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);
                    List<BlinkDisplayAttr> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkDisplayAttr(), searchCriteriaList, null);
                    if (null != list) {
                        Iterator<BlinkDisplayAttr> displayAttrIter = list.iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            // Touches the nested parent's child repositories so they can be read
                            // after the session closes.
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }
                    blinkRelationship.setBlinkDisplayAttrsForLinkRelationshipId(new HashSet<BlinkDisplayAttr>(list));
                } else {
                    blinkRelationship.setBlinkDisplayAttrsForLinkRelationshipId(null);
                }

                // Same pattern as above, for display attributes where this relationship is the
                // nested parent.
                if (null != blinkRelationship.getBlinkDisplayAttrsForNestedParentLinkRelId()
                        && blinkRelationship.getBlinkDisplayAttrsForNestedParentLinkRelId().size() > 0) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria(
                            "blinkRelationshipByNestedParentLinkRelId.linkRelationshipId", "=", linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);
                    List<BlinkDisplayAttr> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkDisplayAttr(), searchCriteriaList, null);
                    if (null != list) {
                        Iterator<BlinkDisplayAttr> displayAttrIter = list.iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }
                    blinkRelationship.setBlinkDisplayAttrsForNestedParentLinkRelId(new HashSet<BlinkDisplayAttr>(list));
                } else {
                    blinkRelationship.setBlinkDisplayAttrsForNestedParentLinkRelId(null);
                }

                // Same pattern as above, for display attributes where this relationship is the
                // nested child.
                if (null != blinkRelationship.getBlinkDisplayAttrsForNestedChildLinkRelId()
                        && blinkRelationship.getBlinkDisplayAttrsForNestedChildLinkRelId().size() > 0) {
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria(
                            "blinkRelationshipByNestedChildLinkRelId.linkRelationshipId", "=", linkRelationshipId);
                    searchCriteriaList.add(searchCriteria);
                    List<BlinkDisplayAttr> list = DataAccessHelper.executeQuery(bsession, session,
                            new BlinkDisplayAttr(), searchCriteriaList, null);
                    if (null != list) {
                        Iterator<BlinkDisplayAttr> displayAttrIter = list.iterator();
                        while (displayAttrIter.hasNext()) {
                            BlinkDisplayAttr linkDisplayAttr = displayAttrIter.next();
                            if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                                Iterator<BlinkChildRepository> chilRepoIter = linkDisplayAttr
                                        .getBlinkRelationshipByNestedParentLinkRelId().getBlinkChildRepositories()
                                        .iterator();
                                while (chilRepoIter.hasNext()) {
                                    chilRepoIter.next();
                                }
                            }
                        }
                    }
                    blinkRelationship.setBlinkDisplayAttrsForNestedChildLinkRelId(new HashSet<BlinkDisplayAttr>(list));
                } else {
                    blinkRelationship.setBlinkDisplayAttrsForNestedChildLinkRelId(null);
                }

                // Keyed by the id held on the loaded object, after every collection above has been
                // set, so later cache hits see the loaded state.
                DataCacheManager.putLinkRelationship(blinkRelationship.getLinkRelationshipId(), blinkRelationship);

            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            final Object[] messageArgs = { linkRelationshipId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship",
                    messageArgs, e, bsession);
        } finally {
            // A close failure is thrown from the finally block, so it replaces any earlier
            // exception or return value.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                final Object[] messageArgs = { linkRelationshipId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship",
                        messageArgs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

    /**
     * Returns relationships whose attribute group belongs to the given attribute tab. This lookup
     * does not use the relationship cache and does not load the related collections.
     */
    public List<BlinkRelationship> getLinkRelationshipByAttrTabId(Long attrTabId, Bsession bsession) throws CatalogException {

        List<BlinkRelationship> linkRelationshipList = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("battrGroup.battrTab.attrTabId", "=", attrTabId);
            searchCriteriaList.add(searchCriteria);
            linkRelationshipList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(),
                    searchCriteriaList, null);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            final Object[] messageArgs = { attrTabId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship.byTabId",
                    messageArgs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                final Object[] messageArgs = { attrTabId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship.byTabId",
                        messageArgs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkRelationshipList;
    }

    /**
     * Retrieves a list of all the link relationship stored in the database.
     *
     * @param getDetails 
     *          boolean and you set it to true, the nested join conditions, child
     *          repositories and display attributes of each link relationship
     *          are loaded as well.
     * @param bsession the Bsession 
     * @return a List of Blink object.
     *
     * @throws CatalogException
     */
    public List<BlinkRelationship> getLinkRelationshipList(boolean getDetails, Bsession bsession) throws CatalogException 
    {
        List<BlinkRelationship> linkList = new ArrayList<BlinkRelationship>();
        BlinkRelationship linkRelationship = null;

        CustomHibernateSession chSession = null;

        try 
        {
            getLogger().log(Level.INFO, "Enter - getLinkRelationshipList ");
            // A session is opened for each call and released in finally through closeIfLocal.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria              = new ArrayList<SearchCriteria>();
            // Rows whose subTypeCode is "99" are left out of the list. The value is compared as a
            // string.
            SearchCriteria            excludeSecuritySubTypeSearchCriteria = new SearchCriteria("subTypeCode", "<>", "99");
            
            searchCriteria.add(excludeSecuritySubTypeSearchCriteria);
            // No sort criteria are passed, so the list comes back in whatever order the query
            // yields.
            linkList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, null);

            Iterator<BlinkRelationship> linkIter = linkList.iterator();
            while (linkIter.hasNext()) 
            {
                // get associated join conditions and lazyload all the attributes
                linkRelationship = linkIter.next();
                
                // With getDetails false, the nested collections are never touched. If they are
                // mapped lazily, reading them after this method returns needs an open session.
                if (getDetails)
                {
                    // Calling iterator() on a lazily mapped Hibernate collection loads it, and
                    // stepping once is enough for that. This has to happen here, before the
                    // session is closed in finally, or the caller gets collections it can no
                    // longer read.
                    Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
                    if (iter.hasNext())
                    {
                        iter.next();
                    }

                    Iterator<BlinkChildRepository> iterLCR = linkRelationship.getBlinkChildRepositories().iterator();

                    BlinkChildRepository linkChildRepository = null;
                    if (iterLCR.hasNext())
                    {
                        linkChildRepository = iterLCR.next();
                        // Only the first child repository's display attributes are loaded. Any
                        // other child repositories in the set are not walked.
                        Iterator<BlinkDisplayAttr> childIterator = linkChildRepository.getBlinkDisplayAttrs().iterator();
                        while (childIterator.hasNext())
                        {
                            childIterator.next();
                        }
                    }

                    // don't care the eager load the bidirectional repository link relationship
                    linkRelationship.setBrepositoryLinks(new HashSet());

                    // Like the join conditions above, touching the iterator loads these display
                    // attributes while the session is still open.
                    Iterator<BlinkDisplayAttr> iterLDA = linkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
                    if (iterLDA.hasNext())
                    {
                       iterLDA.next();
                    }
                }
            }
        }
        catch (Exception ex) 
        {
            // Every failure, including one from the query helper, reaches the caller as a
            // CatalogException with this message key and no arguments.
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            Object vargs[] = {};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationshipList", vargs, ex,
                    bsession);
        }
        finally 
        {
            // If closing fails while an exception from the catch block is already propagating, the
            // close failure replaces it, as Java does for a throw inside finally.
            try {
                if (null != chSession)
                    chSession.closeIfLocal();
            } catch (Exception ex) 
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {};
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationshipList", vargs, ex,
                                           bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return linkList;
    }

    /**
     * Checks to see if the name of the link relationship is a duplicate.
     * If it is, but the id is NULL, then the new link relationship has a duplicate name. 
     * If the id contains a valididate id and it matches the id of the duplicate, then 
     * super admin is trying to update the link and the link is the current link being
     * updated. 
     * @param blinkRelationship
     * @param bsession the Bsession
     * 
     * @return true if either the id is NULL or negative, or the id doesn't match the id
     *         of the duplicate, i.e. the link name is a duplicate.
     * 
     * @throws CatalogException
     */
    public boolean isDuplicateLinkRelationshipName(BlinkRelationship blinkRelationship, 
                                                   Bsession          bsession
    ) throws CatalogException
    {
        // The lookup may be answered from the local cache. In that case the duplicate's id is the
        // cached one.
        BlinkRelationship duplicate = getLinkRelationship(blinkRelationship.getName(), bsession);
        if (duplicate != null) 
        {
            Long curId = blinkRelationship.getLinkRelationshipId();
            // Worked cases against a duplicate with id 7: a null id gives true, -1 gives true, 5
            // gives true, and 7 gives false. A false result means the name belongs to the record
            // being updated.
            if (curId == null || curId < 0 || (curId != null && curId.longValue() != (duplicate.getLinkRelationshipId()).longValue())) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves link relationship info for a given link relationship name.
     *
     * @param linkRelationshipName
     *            String
     * @param bsession the Bsession 
     * 
     * @return BlinkRelationship
     *
     * @throws CatalogException
     */
    public BlinkRelationship getLinkRelationship(String linkRelationshipName, Bsession bsession) throws CatalogException 
    {
        BlinkRelationship blinkRelationship = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - linkRelationshipName: " + linkRelationshipName);

        // first try to get the link from local cache
        blinkRelationship = DataCacheManager.getLinkRelationship(linkRelationshipName);
        // A cache hit returns at once. No session is opened and no "Exit" line is logged.
        if (blinkRelationship != null) 
        {
            return blinkRelationship;
        }

        try 
        {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria    = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", linkRelationshipName);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BlinkRelationship> linkRelationshipList = DataAccessHelper.executeQuery(bsession,
                                                                                                   session,
                                                                                                   new BlinkRelationship(),
                                                                                                   searchCriteria,
                                                                                                   sortCriteria);
            // Only an exact single match counts. Zero matches, or more than one, leave the result
            // null and the method returns null.
            if (linkRelationshipList.size() == 1) 
            {
                blinkRelationship = linkRelationshipList.get(0);
            }

            // retrieve the link relationship with full details
            if (null != blinkRelationship)
            {
                Long lid   = blinkRelationship.getLinkRelationshipId();
                // The match is reloaded through the id overload, so the object returned comes from
                // that lookup and not from this query.
                blinkRelationship = getLinkRelationship(lid, bsession);
            }
        }
        catch (Exception ex) 
        {
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            // The requested name is passed as the message argument so the error can show which
            // link relationship failed to load.
            Object vargs[] = { linkRelationshipName };
            throw new CatalogException("repositoryLink.facade", 
                                       "repository.facade.error.getLinkRelationship",
                                       vargs, 
                                       ex,
                                       bsession);
        }
        finally 
        {
            try 
            {
                if (null != chSession)
                    chSession.closeIfLocal();
            }
            catch (Exception ex) 
            {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = { linkRelationshipName };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship", vargs,
                        ex, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return blinkRelationship;
    }

    // retrieve link relationship attached either a master repository or a code set
    private BlinkRelationship getLinkRelationship(Long parentId, 
                                                  String linkRelationshipName, 
                                                  int parentType,
                                                  boolean getRepoLink, 
                                                  Bsession bsession,
                                                  Session session) 
            throws CatalogException 
    {
        BlinkRelationship retval = null;
        
        // The session belongs to the caller. It is neither opened nor closed here.
        try 
        {
            getLogger().log(Level.INFO, "Enter - linkRelationshipName: " + linkRelationshipName);
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria    = new SearchCriteria("name", "=", linkRelationshipName);
            searchCriteriaList.add(searchCriteria);

            // here, the id should be either master repository or code set id
            if (parentType == 0) 
            {
                // it is a link relationship defined under a repository
                searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentId);
                searchCriteriaList.add(searchCriteria);
            }
            else if (parentType == 1) 
            {
                // link relationship defined under a code set
                searchCriteria = new SearchCriteria("bcodeSet.codeSetId", "=", parentId);
                searchCriteriaList.add(searchCriteria);
            }

            // now issue the query
            List<BlinkRelationship> linkRelationshipList = DataAccessHelper.executeQuery(bsession, 
                                                                                                     session, 
                                                                                                     new BlinkRelationship(), 
                                                                                                     searchCriteriaList, 
                                                                                                     null);

            if (linkRelationshipList.size() == 1) 
            {
                retval = linkRelationshipList.get(0);
                // The bidirectional repository links are replaced with an empty set, so they are
                // never loaded through this object.
                retval.setBrepositoryLinks(new HashSet());
            }
        }
        catch (Exception ex) 
        {
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            Object vargs[] = { linkRelationshipName };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkRelationship", vargs,
                    ex, bsession);
        }

        getLogger().log(Level.INFO, "Exit");
        return retval;
    }

    /**
     * Deletes a BlinkRelationship object with a list of nested child objects. 
     * For a repository link relationship the snapshot indexes are dropped as well.
     *
     * @param linkRelationshipId 
     * @param bsession the Bsession 
     * @return true - successfully deleted; a failure throws a CatalogException
     *
     * @throws CatalogException
     */
    public boolean deleteLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException 
    {
        boolean retVal = true;
        CustomHibernateSession chSession = null;
        Session        session = null;
        // trx stays null until after every check has passed. A failure before that reaches
        // handleSessionException with a null transaction.
        Transaction trx    = null;
        CustomDbConnection customConnection = null;

        try 
        {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            BmasterRepository parentRep = null;
            // A null result here makes the next line throw. That exception is caught below and
            // wrapped as a CatalogException like any other failure.
            BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, bsession);

            // Only the parent that is set is checked for edit rights, the master repository first.
            // If neither parent is set, no privilege check runs.
            if (linkRelationship.getBmasterRepository() != null) 
            {
                RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

                parentRep = repositoryFacade.getMasterRepositoryLite(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);

                if (!(parentRep.canEdit())) 
                {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), linkRelationship.getName()};
                    throw new CatalogException("repositoryLink.facade", 
                                               "facade.privilege.error",
                                                vargs, 
                                                bsession);
                }
            }
            else if (linkRelationship.getBcodeSet() != null) 
            {
                ProfileFacade profileFacade = ProfileFacade.getNewInstance();
                BcodeSet parent = profileFacade.getCodeSetNoDetails(linkRelationship.getBcodeSet().getCodeSetId(), bsession);

                if (!(parent.canEdit())) 
                {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), linkRelationship.getName()};
                    throw new CatalogException("repositoryLink.facade", 
                                               "facade.privilege.error",
                                                vargs, 
                                                bsession);
                }
            }

            // flush immediately so that significant exception (such as duplicate record or non-existence data) can be caught.
            session.flush();

            // check if there are any PubContext objects reference this link relationship
            PubFacade pubFacade = PubFacade.getNewInstance();
            // Deletion is refused while a publication context refers to this link relationship.
            List<BpubContext> pcList = pubFacade.getPubContextListByLinkRelationshipId(linkRelationshipId, bsession, true);
            if (pcList != null && pcList.size() > 0) 
            {
                String pcNameList = RepositoryFacade.getInstance().constructPcNameList(pcList, session, bsession);

                // The delete is blocked only when the constructed name list is non-blank. A
                // non-empty context list that yields a blank name list lets the delete go on.
                if (pcNameList != null && pcNameList.trim().length() > 0) 
                {
                    Object[] vargs = {"PubContext(s) reference this link relationship: " + pcNameList };
                    throw new CatalogException("repositoryLink.facade", 
                                               "repository.facade.error.deleteLinkRelationship", 
                                                vargs, 
                                                bsession);
                }
            }

            // get any other dependencies
            List<String> dependencyList = RepositoryFacade.getInstance().getLinkRelationshipDependencyList(linkRelationshipId, bsession);
            // Any other dependency blocks the delete. The names are joined by
            // constructDependencies and passed as the message argument.
            if (dependencyList != null && dependencyList.size() > 0) 
            {
                String dependencies = constructDependencies(dependencyList);
                getLogger().severe("this link relationship [" + linkRelationship.getName() + "] is being used by the following objects: " + dependencies);
                Object[] vargs = {dependencies };
                throw new CatalogException("repositoryLink.facade", 
                                           "error.linkRelationship.delete.has.dependency", 
                                            vargs, 
                                            bsession);
            }
            session.flush();

            // perform the delete using one transaction.  Exception (and rollbck)
            // will be triggered if any of the deletes fail.
            trx = session.beginTransaction();

            // conn comes from CustomDbConnection, not from the Hibernate session. It is only used
            // to drop the snapshot indexes.
            doDeleteLinkRelationship(linkRelationship, session, conn, bsession);

            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception ex) 
        {
            getLogger().severe("EXCEPTION: " + ex.getMessage());
            getLogger().severe(ex);
            try 
            {
                // A failure while handling the transaction is only logged, so the CatalogException
                // thrown below still wraps the original error.
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee) 
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object vargs[] = { linkRelationshipId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.deleteLinkRelationship",
                    vargs, ex, bsession);
        }
        finally 
        {
            try 
            {
                if (null != chSession)
                    chSession.closeIfLocal();
            }
            catch (Exception ex) 
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {};
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.deleteLinkRelationship",
                        vargs, ex, bsession);
            }
            // Failures while closing the connection are swallowed, so they never hide the outcome
            // of the delete.
            try 
            {
                if (null != customConnection)
                    customConnection.closeIfLocal();
            }
            catch (Exception ex) 
            {}
        }

        getLogger().log(Level.INFO, "Exit");
        // Every return reports true; any failure leaves by CatalogException instead.
        return retVal;
    }

    private static String constructDependencies(List<String> dependencyList) throws Exception
    {
        String result = "";

        // Worked example: ["A", "B", "C"] gives "A, B, C", and ["A"] gives "A". A null or empty
        // list gives "".
        if (dependencyList != null && dependencyList.size() > 0) 
        {
            result = dependencyList.get(0);
            for (int i = 1; i < dependencyList.size(); i++) 
            {
                result = result + ", " + dependencyList.get(i);
            }
        }

        return result;
    }

    // linkRelationship is guaranteed not null
    private void doDeleteLinkRelationship(BlinkRelationship linkRelationship, Session session, Connection conn, Bsession bsession) throws Exception 
    {

        // The levels below must keep their order: rows that refer to the link relationship or its
        // child repository go first, and the link relationship itself goes last.
        Long linkRelationshipId = linkRelationship.getLinkRelationshipId();

        // ----------------------------------------------------------------------------
        // Level 1: All data dependend on "searchresults" must be deleted here
        // ----------------------------------------------------------------------------
        DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr lda where lda.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // ----------------------------------------------------------------------------
        // Level 2: All nested records are deleted here
        // ----------------------------------------------------------------------------
        String where = "from BuserPrefDisplayAttr lda where lda.userPrefDisplayAttrId in " + "(select lda2.userPrefDisplayAttrId from BuserPrefDisplayAttr lda2 "
                + "where lda2.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";

        // linkRelationshipId is a Long, so the text concatenated into the query is always a plain
        // number.
        DataAccessHelper.sessionDelete(session, where);

        where = "from BuserPrefDisplayAttr lda where lda.userPrefDisplayAttrId in " + "(select lda2.userPrefDisplayAttrId from BuserPrefDisplayAttr lda2 "
                + "where lda2.buserPrefLevel.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";

        // Preferences reached through a user preference level are removed before the levels
        // themselves are deleted.
        DataAccessHelper.sessionDelete(session, where);
        
        DataAccessHelper.sessionDelete(session, "from BuserPrefLevel upl where upl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkRelationshipByLinkRelationshipId.linkRelationshipId", "id", linkRelationshipId);

        // display attributes of the child repositories of this link relationship
        where = "from BlinkDisplayAttr lda where lda.linkDisplayAttrId in " + "(select lda2.linkDisplayAttrId from BlinkDisplayAttr lda2 "
                + "where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";

        DataAccessHelper.sessionDelete(session, where);

        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkRelationshipByNestedChildLinkRelId.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkRelationshipByNestedParentLinkRelId.linkRelationshipId", "id", linkRelationshipId);

        // note - currently there is only 1 child repository link per link relationship.
        BlinkChildRepository childRepo = linkRelationship.getBlinkChildRepositories().iterator().next();

        // This uses the first child repository of the set. An empty set makes next() throw
        // NoSuchElementException, which aborts the whole transaction.
        DataAccessHelper.sessionDelete(session, "from BlinkDisplayAttr lda where lda.blinkChildRepository.linkChildRepositoryId", "id",
                childRepo.getLinkChildRepositoryId());

        DataAccessHelper.sessionDelete(session, "from BimportConfigLink lo where lo.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);
        
        // Delete all property, value and rule data that reference the link relationship
        deletePropertyAndValueAndRuleData(linkRelationshipId, session);
       
        // ----------------------------------------------------------------------------
        // Level 3: All cascade deletes of "parent" recs are done here
        // ----------------------------------------------------------------------------
        if (null != linkRelationship.getLinkTypeCode() && linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) 
        {
            // it is repository link relationship, drop its snapshot indexes
            Long parentRepoId = linkRelationship.getBmasterRepository().getMasterRepositoryId();
            // The child repository list is fetched again here rather than taken from
            // linkRelationship.
            List<BlinkChildRepository> childRepoList = getLinkChildRepositoryList(linkRelationshipId, bsession);

            // Only the last child repository in the list supplies the id passed to the snapshot
            // index drop.
            Long childRepoId = getChildLinkRepId(childRepoList);

            // Snapshot indexes are dropped only when the link type code is "0", compared ignoring
            // case. This happens before the join conditions and the child repository rows are
            // deleted.
            RepositoryFacade.getInstance().dropSnapshotIndexes(linkRelationshipId, parentRepoId, childRepoId, conn);
        }

        DataAccessHelper.sessionDelete(session, "from BlinkJoinCondition ljc where ljc.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BlinkOperation lda where lda.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // Operations tied to the child repository must go before the child repository row is
        // deleted.
        DataAccessHelper.sessionDelete(session, "from BlinkOperation lda where lda.blinkChildRepository.linkChildRepositoryId", "id",
                childRepo.getLinkChildRepositoryId());

        // ----------------------------------------------------------------------------
        // Level 4: All parent recs are deleted here.
        // ----------------------------------------------------------------------------
        DataAccessHelper.sessionDelete(session, "from BrepositoryLink rl where rl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // This delete relies on the child repository's display attributes and operations having
        // been removed above.
        DataAccessHelper.sessionDelete(session, "from BlinkChildRepository rl where rl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        DataAccessHelper.sessionDelete(session, "from BsummaryAttr rl where rl.blinkRelationship.linkRelationshipId", "id", linkRelationshipId);

        // finally delete the link relationship itself
        DataAccessHelper.sessionDelete(session, "from BlinkRelationship lr where lr.linkRelationshipId", "id", linkRelationshipId);

        // Invalidate local cache
        DataCacheManager.removeLinkRelationship(linkRelationship);
        // The cache is cleared before the caller commits, so the entries are gone even if the
        // commit then fails. A later lookup by name then reads the database again.
        DataCacheManager.removePropertyList(linkRelationshipId, "BlinkRelationship");
    }

    // endof delete linkRelationship
    private static Long getChildLinkRepId(List<BlinkChildRepository> childRepoList) throws Exception 
    {
        // Walks the whole list and keeps the master repository id of the last entry. A null or
        // empty list returns null.
        Long returnValue = null;

        if (null != childRepoList) 
        {
            Iterator<BlinkChildRepository> childIter = childRepoList.iterator();
            while (childIter.hasNext()) 
            {
                BlinkChildRepository childRepLink = childIter.next();
                BmasterRepository childRep = childRepLink.getBmasterRepository();

                returnValue = childRep.getMasterRepositoryId();
            }

            return returnValue;
        }

        return returnValue;
    }

    /**
     * A null lr gives null. Otherwise only the first child repository is used. A non-null but
     * empty set makes next() throw NoSuchElementException.
     */
    public BmasterRepository getChildLinkRep(BlinkRelationship lr, Bsession bsession) throws Exception 
    {
        BmasterRepository returnValue = null;

        if (lr == null) 
            return null;

        Set<BlinkChildRepository> childRepSet = lr.getBlinkChildRepositories();

        if (null != childRepSet) 
        {
            BlinkChildRepository childRepLink = lr.getBlinkChildRepositories().iterator().next();
            BmasterRepository childRep = childRepLink.getBmasterRepository();

            returnValue = childRep;
        }

        return returnValue;
    }

    // extract and return the last found child link repository item
    private static BlinkChildRepository getChildLinkRepObj(BlinkRelationship lr) throws Exception 
    {
        // Returns the last child repository in the set's iteration order. A null set gives null.
        BlinkChildRepository returnValue = null;
        Set<BlinkChildRepository> childRepSet = lr.getBlinkChildRepositories();

        if (null != childRepSet) 
        {
            Iterator<BlinkChildRepository> childIter = childRepSet.iterator();

            while (childIter.hasNext()) 
            {
               BlinkChildRepository childRepLink = childIter.next();
               returnValue = childRepLink;
            }

            return returnValue;
        }
        return returnValue;
    }

    /**
     * Saves only the relationship row itself, in its own transaction. A negative id is treated as
     * unsaved. Edit permission is checked against the master repository if there is one, otherwise
     * against the code set; with neither, no check is made. The name duplicate check only runs
     * when an id is present, so new records with a null id skip it. Returns the same instance that
     * was passed in, with its id as set by saveOrUpdate.
     */
    public BlinkRelationship storeLinkRelationshipShell(BlinkRelationship blinkRelationship, Bsession bsession) throws CatalogException {

        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try {
            getLogger().log(Level.INFO, "Enter - blinkRelationship: " + blinkRelationship.getName());

            // Create and get Hibernate session object.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Create the transaction context
            trx = session.beginTransaction();

            // Make sure id is not negative
            if (blinkRelationship.getLinkRelationshipId() != null && blinkRelationship.getLinkRelationshipId().intValue() < 0) {
                // Clearing the id makes saveOrUpdate insert a new row instead of updating one with
                // a negative key.
                blinkRelationship.setLinkRelationshipId(null);
            }

            // Ensure the user has the appropriate permission
            if (blinkRelationship.getBmasterRepository() != null) {
                // The master repository takes precedence; the code set is only consulted when
                // there is no master repository.
                if (!blinkRelationship.getBmasterRepository().canEdit()) {
                    Object vargs[] = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession),
                            blinkRelationship.getName() };
                    throw new CatalogException("repositoryLink.facade", "facade.privilege.error", vargs, bsession);
                }
            } else if ((blinkRelationship.getBcodeSet()) != null && (!blinkRelationship.getBcodeSet().canEdit())) {
                Object vargs[] = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession),
                        blinkRelationship.getName() };
                throw new CatalogException("repositoryLink.facade", "facade.privilege.error", vargs, bsession);
            }

            // Do we have a LinkRelationshipId
            if (blinkRelationship.getLinkRelationshipId() != null) {

                // Check for duplicates
                BlinkRelationship duplicate = null;
                if (blinkRelationship.getBmasterRepository() != null) {
                    // Duplicate done by master repository id and link name
                    duplicate = getLinkRelationship(blinkRelationship.getBmasterRepository().getMasterRepositoryId(),
                            blinkRelationship.getName(), 0, false, bsession, session);
                } else if ((blinkRelationship.getBcodeSet()) != null) {
                    // Duplicate done by set id and link name
                    duplicate = getLinkRelationship(blinkRelationship.getBcodeSet().getCodeSetId(), blinkRelationship.getName(),
                            1, false, bsession, session);
                }

                // If there is a duplicate and the linkRelationshipId is not the same, then
                // we have a problem.
                if (duplicate != null && duplicate.getLinkRelationshipId().intValue() != blinkRelationship.getLinkRelationshipId().intValue()) {
                    // A different record with the same name in the same scope blocks the save. A
                    // match with the same id is the record being updated.
                    Object vargs[] = { blinkRelationship.getName() };
                    throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship.duplicate",
                            vargs, bsession);
                }

                // If the ID does not exist, clear it
                if (blinkRelationship.getLinkRelationshipId() != null) {
                    // An id that names no existing row is cleared so saveOrUpdate inserts rather
                    // than updating a row that is not there.
                    if (!DataAccessHelper.objectExists(blinkRelationship, "linkRelationshipId",
                            blinkRelationship.getLinkRelationshipId(), bsession, session)) {
                        blinkRelationship.setLinkRelationshipId(null);
                    }
                }
            }

            // Save the link relationship
            session.saveOrUpdate(blinkRelationship);

            // Commit the transaction
            DataAccessHelper.commitHibernateTrx(trx);
        }

        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            // A rollback failure is only logged, so the original exception is still the one
            // reported.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // Privilege and duplicate errors already carry their own message key and are rethrown
            // unchanged; anything else is wrapped.
            if (e instanceof CatalogException)
                throw ((CatalogException) e);

            Object vargs[] = { blinkRelationship.getName() };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
        }

        finally {
            // An exception thrown from this finally block replaces any exception already
            // propagating from the try or catch.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { blinkRelationship.getName() };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            }
        }

        // Reached only on success.
        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

    /**
     * Inserts every entry in displayAttrList as a new row. Each element's id is cleared first, so
     * entries that already had ids are duplicated rather than updated, and existing rows are not
     * removed here. The caller's list elements are modified. A null list saves nothing but still
     * commits the empty transaction.
     */
    public void storeLinkRelationshipAdditionalDisplayAttrList(BlinkRelationship lr, List<BlinkDisplayAttr> displayAttrList, Bsession bsession)
            throws CatalogException {

        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try {
            getLogger().log(Level.INFO, "Enter - blinkRelationship: " + lr.getName());

            // Create and get Hibernate session object.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Create the transaction context
            trx = session.beginTransaction();

            // Save each display attribute as a new record
            if ((lr != null) && (displayAttrList != null)) {
                BlinkDisplayAttr linkDisplayAttr = null;
                Iterator<BlinkDisplayAttr> linkDisplayAttrIterator = displayAttrList.iterator();
                while (linkDisplayAttrIterator.hasNext()) {
                    linkDisplayAttr = linkDisplayAttrIterator.next();

                    // Without this, an entry carrying an id would update that row instead of
                    // adding a new one.
                    linkDisplayAttr.setLinkDisplayAttrId(null);
                    session.saveOrUpdate(linkDisplayAttr);
                }
            }

            DataAccessHelper.commitHibernateTrx(trx);
        }

        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException)
                throw ((CatalogException) e);

            Object vargs[] = { lr.getName() };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
        }

        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { lr.getName() };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Returns the ids of the rules mapped to the given object whose rule has the given mapping type.
     * 
     * @param objectType
     *            - type name of the mapped object
     * @param objectId
     *            - id of the mapped object
     * @param mappingType
     *            - mapping type of the rule
     * @param session
     *            - Hibernate session
     * @return List of rule ids, or null if objectId is null or negative.
     * @throws Exception
     */
    private static List<Long> getPropertyRuleIdList(String objectType, Long objectId, String mappingType, Session session) throws Exception {

        // A null or negative id returns null, not an empty list, so callers must check for null
        // before iterating.
        if ((objectId != null) && (objectId >= 0)) {

            // select obj.brule.ruleId from BruleMapping as obj where obj.objectType = <objectType>
            // AND obj.objectId = <objectId> AND obj.brule.mappingType = <mappingType>
            StringBuffer sqlBuf = new StringBuffer(" select obj.brule.");
            sqlBuf.append("ruleId");
            sqlBuf.append(" from ");
            sqlBuf.append("BruleMapping");
            sqlBuf.append(" as obj where obj.objectType = '");
            sqlBuf.append(objectType).append("'");
            sqlBuf.append(" AND obj.objectId = ").append(objectId);
            sqlBuf.append(" AND obj.brule.mappingType = '").append(mappingType).append("'");
            Query query = session.createQuery(sqlBuf.toString());
            return query.list();

        }
        return null;
    }

    /**
     * Deletes everything attached to one link relationship: each rule mapped to it with mapping
     * type "Bproperty", including that rule's properties, conditions and mappings, and then the
     * relationship's own properties and their values. It does not commit; it runs inside the
     * caller's session and transaction. Returns true for any non-null, non-negative id, even when
     * nothing was found. It returns false only when the id is null or negative, and in that case
     * nothing is deleted.
     */
    private static boolean deletePropertyAndValueAndRuleData(Long linkRelationshipId, Session session) throws Exception {
        if ((linkRelationshipId != null) && (linkRelationshipId >= 0)) {
            // The object type is "BlinkRelationship"; "Bproperty" is the rule mapping type, not an
            // entity name here.
            List<Long> propertyRuleIdList = getPropertyRuleIdList("BlinkRelationship", linkRelationshipId,
                    "Bproperty", session);
            if ((propertyRuleIdList != null) && (propertyRuleIdList.size() > 0)) {
                Iterator<Long> propertyRuleIdIterator = propertyRuleIdList.iterator();

                Long tmpRuleId = null;
                Brule delRuleObj = null;

                while (propertyRuleIdIterator.hasNext()) {
                    tmpRuleId = propertyRuleIdIterator.next();

                    // 1. Delete Property Object
                    doRemovePropertyObjects("Brule", tmpRuleId, session);
                    // 2. Delete Rule Condition Object
                    doRemoveRuleCondition(tmpRuleId, session);
                    // 3. Delete Rule Mapping Object
                    doRemoveRuleMapping(tmpRuleId, session);

                    // 4. Delete the rule itself
                    delRuleObj = new Brule();
                    // The rule is deleted through a new instance that carries only its id, so it
                    // is never loaded. Its conditions and mappings, which reference it through
                    // brule, are removed above before the rule itself.
                    delRuleObj.setRuleId(tmpRuleId);
                    session.delete(delRuleObj);

                }
            }

            // select obj.propertyId from Bproperty as obj where obj.objectType = 'BlinkRelationship' and
            // obj.objectId=<linkRelationshipId>
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append("propertyId");
            sqlBuf.append(" from ");
            sqlBuf.append("Bproperty");
            sqlBuf.append(" as obj where obj.objectType = 'BlinkRelationship'");
            sqlBuf.append(" AND obj.objectId = ").append(linkRelationshipId);
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> objList = query.list();
            
            int objListSize = 0;

            if (objList != null) {
                objListSize = objList.size();
            }

            if (objList != null && objListSize > 0) {

                Iterator<Long> iterator = objList.iterator();

                Long propertyId = null;
                Bproperty delPropObj = null;

                while (iterator.hasNext()) {
                    propertyId = iterator.next();

                    // 1 remove value
                    doRemovePropertyValueObjects(propertyId, session);

                    // 2 remove Property By Id, evicting any loaded instance first
                    delPropObj = new Bproperty();
                    delPropObj.setPropertyId(propertyId);
                    // Hibernate refuses to delete a second instance with the same id as one
                    // already held by the session. Evicting the loaded copy lets the id-only
                    // instance be deleted. doRemovePropertyObjects does not do this.
                    Bproperty prop = (Bproperty) session.get(Bproperty.class, propertyId);
                    if (prop != null) {
                        session.evict(prop);
                    }
                    session.delete(delPropObj);
                }
                // Both branches return true; an id with no properties still counts as handled.
                return true;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * remove Bcondition objects; the delete where clause is "where obj.brule.ruleId = <ruleId>".
     * 
     * @param ruleId
     *            - id of Brule
     * @param session
     *            - hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemoveRuleCondition(Long ruleId, Session session) throws Exception {
        // A null or negative id returns 0 without running a query.
        if (ruleId != null && ruleId >= 0) {
            // select obj.conditionId from Bcondition as obj where obj.brule.ruleId = <ruleId>
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append("conditionId");
            sqlBuf.append(" from ");
            sqlBuf.append("Bcondition");
            sqlBuf.append(" as obj where obj.brule.ruleId = ").append(ruleId);
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> ruleConditionIdList = query.list();
            int ruleConditionIdListSize = 0;

            if ((ruleConditionIdList != null) && (ruleConditionIdList.size() > 0)) {

                ruleConditionIdListSize = ruleConditionIdList.size();

                if (ruleConditionIdListSize > 0) {

                    Iterator<Long> iterator = ruleConditionIdList.iterator();

                    Long objId = null;
                    Bcondition delObj = null;

                    while (iterator.hasNext()) {
                        objId = iterator.next();

                        delObj = new Bcondition();
                        delObj.setConditionId(objId);
                        delObj.setOperator("");
                        session.delete(delObj);
                    }

                    return ruleConditionIdListSize;

                } else {
                    return ruleConditionIdListSize;
                }
            }
            // The count is the number of ids found, which equals the number of delete calls made.
            return ruleConditionIdListSize;
        }
        return 0;
    }

    /**
     * remove Bproperty objects by objectType and objectId; the delete where clause is
     * "where obj.objectType = '<objectType>' AND obj.objectId = <objectId>"
     * 
     * @param objectType
     *            - type name of the owning object
     * @param objectId
     *            - id of the owning object
     * @param session
     *            - hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemovePropertyObjects(String objectType, Long objectId, Session session) throws Exception {
        // Removes each property's values before the property itself. A null or negative id returns
        // 0 without querying. The property is deleted through an id-only instance without evicting
        // any copy already loaded in the session.
        if (objectId != null && objectId >= 0) {
            // select obj.propertyId from Bproperty as obj where obj.objectType = <objectType> and
            // obj.objectId=<objectId>
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append("propertyId");
            sqlBuf.append(" from ");
            sqlBuf.append("Bproperty");
            sqlBuf.append(" as obj where obj.objectType = '").append(objectType).append("'");
            sqlBuf.append(" AND obj.objectId = ").append(objectId);
            Query query = session.createQuery(sqlBuf.toString());
            List<Long> objList = query.list();

            int objListSize = 0;

            if (objList != null) {
                objListSize = objList.size();
            }

            if (objList != null && objListSize > 0) {

                Iterator<Long> iterator = objList.iterator();

                Long objId = null;
                BaseValueObject delObj = null;

                while (iterator.hasNext()) {
                    objId = iterator.next();

                    // remove Property Value Objects
                    doRemovePropertyValueObjects(objId, session);

                    // remove property object
                    delObj = new Bproperty();
                    ((Bproperty) delObj).setPropertyId(objId);
                    session.delete(delObj);
                }

                return objListSize;
            } else {
                return objListSize;
            }

        }
        return 0;
    }

    /**
     * remove objects from class BruleMapping; delete where clause is "where obj.brule.ruleId = <ruleId>"
     * 
     * @param ruleId
     * @param session
     *            - hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemoveRuleMapping(Long ruleId, Session session) throws Exception {

        // select obj.ruleMappingId from BruleMapping as obj where obj.brule.ruleId = <ruleId>
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        // This helper has no null or negative guard, so callers must pass a real rule id.
        sqlBuf.append("ruleMappingId");
        sqlBuf.append(" from ");
        sqlBuf.append("BruleMapping");
        sqlBuf.append(" as obj where obj.brule").append(".ruleId = ").append(ruleId);
        Query query = session.createQuery(sqlBuf.toString());
        List<Long> objList = query.list();

        int objListSize = 0;

        if (objList != null) {
            objListSize = objList.size();
        }

        if (objList != null && objListSize > 0) {

            Iterator<Long> iterator = objList.iterator();

            Long objId = null;
            BruleMapping delObj = null;

            while (iterator.hasNext()) {
                objId = iterator.next();
                delObj = new BruleMapping();
                delObj.setRuleMappingId(objId);
                session.delete(delObj);
            }

            return objListSize;
        } else {
            return objListSize;
        }
    }

    /**
     * remove the BpropertyValue objects of the specified Bproperty
     * 
     * @param propertyId
     *            - id of Bproperty
     * @param session
     *            - Hibernate session
     * @return int, number of the data to be removed.
     * @throws Exception
     */
    private static int doRemovePropertyValueObjects(Long propertyId, Session session) throws Exception {

        // select obj.propertyValueId, obj.objectType, obj.objectId, obj.propertyValue from
        // BpropertyValue as obj where obj.bproperty.propertyId = <propertyId>
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        // Four columns are selected so that the delete instance carries objectType, objectId and
        // propertyValue as well as its id. Each result row is an Object[] in select order, so the
        // indexes 0 to 3 below depend on this order.
        sqlBuf.append("propertyValueId");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectType");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectId");
        sqlBuf.append(", obj.");
        sqlBuf.append("propertyValue");
        sqlBuf.append(" from ");
        sqlBuf.append("BpropertyValue");
        sqlBuf.append(" as obj where obj.bproperty").append(".propertyId = ")
                .append(propertyId);
        Query query = session.createQuery(sqlBuf.toString());
        List<?> objList = query.list();

        int objListSize = 0;

        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {

            Iterator<?> iterator = objList.iterator();

            Object[] obj = null;
            BpropertyValue delObj = null;

            while (iterator.hasNext()) {
                obj = (Object[]) iterator.next();
                delObj = new BpropertyValue();
                delObj.setPropertyValueId((Long) obj[0]);
                delObj.setObjectType((String) obj[1]);
                delObj.setObjectId((Long) obj[2]);
                delObj.setPropertyValue((String) obj[3]);
                session.delete(delObj);
            }
            return objListSize;
        }

        return objListSize;
    }

    /**
     * Returns the join conditions of one link relationship. With checkSecurity, a condition is
     * kept only if the user can read both its parent and child attributes, or if the user is the
     * system user. No transaction is opened. Every exception, including a CatalogException, is
     * wrapped in a getLinkJoinConditionList error. When checkSecurity is set, the relationship
     * must have a master repository.
     */
    public List<BlinkJoinCondition> getLinkJoinConditionList(Long linkRelationshipId, boolean checkSecurity, Bsession bsession) throws CatalogException {

        List<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
        CustomHibernateSession chSession = null;

        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

            // create session
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // get the link
            BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, true, bsession);

            // create search criteria
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // No sort criteria are added, so the result keeps whatever order executeQuery returns.
            SearchCriteria mySearchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", linkRelationshipId);
            searchCriteria.add(mySearchCriteria);

            // create sort criteria
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // query the join conditions of the link
            List<BlinkJoinCondition> tempLinkJoinConditionList = DataAccessHelper.executeQuery(bsession, session,
                    new BlinkJoinCondition(), searchCriteria, sortCriteria);

            // Check security for the attributes
            if (checkSecurity) {

                // Parent attributes are checked against the master repository's security map only.
                HashMap<Long, AttrSecurityObject> parentAttrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                        linkRelationship.getBmasterRepository().getMasterRepositoryId(),
                        0, bsession);

                Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
                Iterator<BlinkChildRepository> linkChildRepositoryIterator = linkChildRepositorySet.iterator();
                BlinkChildRepository linkChildRepository = null;
                HashMap<Long, AttrSecurityObject> childAttrSecurityMap = new HashMap<Long, AttrSecurityObject>();
                while (linkChildRepositoryIterator.hasNext()) {
                    linkChildRepository = linkChildRepositoryIterator.next();

                    HashMap<Long, AttrSecurityObject> childAttrSecurityMapTemp = SecurityFacade.getInstance().getAttrSecurityMap(
                            linkChildRepository.getBmasterRepository().getMasterRepositoryId(),
                            0, bsession);
                    // Child attributes may come from any child repository, so their maps are
                    // merged. If two maps share a key, the entry from the later repository
                    // replaces the earlier one.
                    childAttrSecurityMap.putAll(childAttrSecurityMapTemp);

                }

                // Loop through each one of the joins
                BlinkJoinCondition linkJoinCondition = null;
                Iterator<BlinkJoinCondition> linkJoinConditionIterator = tempLinkJoinConditionList.iterator();
                while (linkJoinConditionIterator.hasNext()) {
                    linkJoinCondition = linkJoinConditionIterator.next();

                    BformatAttr parentAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
                    BformatAttr childAttr = linkJoinCondition.getBformatAttrByChildFormatAttrId();

                    AttrSecurityObject parentSecurityObj = null;
                    if (parentAttr != null) {
                        // An attribute missing from the map yields null, which fails the read
                        // check below unless the user is the system user.
                        parentSecurityObj = parentAttrSecurityMap.get(parentAttr.getFormatAttrId());
                    } else {
                        // A join condition with no attribute on this side does not restrict
                        // access.
                        parentSecurityObj = new AttrSecurityObject(true, true, true);
                    }

                    AttrSecurityObject childSecurityObj = null;
                    if (childAttr != null) {
                        childSecurityObj = childAttrSecurityMap.get(childAttr.getFormatAttrId());
                    } else {
                        childSecurityObj = new AttrSecurityObject(true, true, true);
                    }

                    // make sure we have read permission on both attributes
                    if (DataAccessHelper.isSystemUser(bsession.getBuser())
                            || ((parentSecurityObj != null) && (childSecurityObj != null) && parentSecurityObj.getCanRead() && childSecurityObj.getCanRead())) {
                        linkJoinConditionList.add(linkJoinCondition);
                    }
                }
            } else {
                // Without security checks, every condition found is returned.
                linkJoinConditionList.addAll(tempLinkJoinConditionList);
            }
        }

        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            Object vargs[] = { linkRelationshipId };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, bsession);
        }

        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { linkRelationshipId };
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkJoinConditionList;
    }

    /**
     * Get display attributes
     * @param linkRelationshipId
     * @param m_bSession
     * @param session
     * @return
     * @throws CatalogException
     */
    private List<BlinkDisplayAttr> getLinkDisplayAttrList(Long linkRelationshipId, Bsession m_bSession, Session session) throws CatalogException{

        // Container for link join condition
        List<BlinkDisplayAttr> linkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();

        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

            // Dummy read to cached the object
            getLinkRelationship(linkRelationshipId, true, m_bSession);

            // Search intializer
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("blinkRelationshipByLinkRelationshipId.linkRelationshipId", "=", linkRelationshipId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // The query matches display attributes on the link id alone, with no child repository
            // filter. The result is copied into a new list.
            List<BlinkDisplayAttr> tempLinkDisplayAttrList = (List<BlinkDisplayAttr>) DataAccessHelper.executeQuery(m_bSession, session, new BlinkDisplayAttr(), searchCriteria, sortCriteria);

            // Add all record to the main collection
            linkDisplayAttrList.addAll(tempLinkDisplayAttrList);

        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
        }

        getLogger().log(Level.INFO, "Exit");
        return linkDisplayAttrList;

    }

    /**
     * Get the operations of a link, read from the DataCacheManager cache
     * or queried and then put into the cache.
     * @param br
     * @param m_bSession
     * @param session
     * @return
     * @throws CatalogException
     */
    private List<BlinkOperation> getLinkOperationsList(BlinkRelationship br, Bsession m_bSession, Session session) throws CatalogException {

        // Container for link operations condition
        List<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();

        try {
        	
        	// A null link returns null, not an empty list, and nothing is cached.
        	if(br == null)
        		return null;

            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + br.getLinkRelationshipId());
            
            // Check the cache first

            linkOperationList = DataCacheManager.getLinkOperationsList(br.getLinkRelationshipId());
            // A miss is queried once and then cached, including an empty result, so later calls
            // for the same link skip the query.
            if( linkOperationList == null ) {
            	
	            linkOperationList = new ArrayList<BlinkOperation>();
	
	            // Search intializer
	            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	            SearchCriteria mySearchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", br.getLinkRelationshipId());
	            searchCriteria.add(mySearchCriteria);
	            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	            List<BlinkOperation> tempList = (List<BlinkOperation>) DataAccessHelper.executeQuery(m_bSession, session, new BlinkOperation(), searchCriteria, sortCriteria);
	
	            // Add all record to the main collection
	            linkOperationList.addAll(tempList);
            
	            // The cache receives the same list instance that is returned to this caller.
	            DataCacheManager.putLinkOperationsList(br.getLinkRelationshipId(), linkOperationList);
        	}

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {br.getLinkRelationshipId()};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
        }

        getLogger().log(Level.INFO, "Exit");
        return linkOperationList;

    }

    /**
     * Get display attributes
     * @param linkRelationshipId
     * @param childRepositoryId
     * @param m_bSession
     * @return
     * @throws CatalogException
     */
    public List<BlinkDisplayAttr> getLinkDisplayAttrList(Long linkRelationshipId, Long childRepositoryId, Bsession m_bSession) throws CatalogException {
        // A null Hibernate session makes CustomHibernateSession work with the factory instead of a
        // caller's session.
        return getLinkDisplayAttrList(linkRelationshipId, childRepositoryId, m_bSession, null);
    }

    /**
     * get the list of the Display attributes
     *
     * @param linkRelationshipId - link Id
     * @param childRepositoryId - child repository, used when the attributes are not loaded on the link
     * @param m_bSession - current session
     * @param sessionToUse - hibernate session to use if in the middle of an update
     *          otherwise we get pessimistic locks
     * @return - a list of BLinkDisplayAttr objects representing the display attributes for this link
     * @throws CatalogException
     */
    public List<BlinkDisplayAttr> getLinkDisplayAttrList(Long linkRelationshipId, Long childRepositoryId, Bsession m_bSession, Session sessionToUse) throws CatalogException {

        // Container for link join condition
        List<BlinkDisplayAttr> linkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
        CustomHibernateSession chSession = null;

        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

            // Search initializer
            chSession = new CustomHibernateSession(factory, sessionToUse);
            Session session = chSession.getSession();

            BlinkRelationship br = getLinkRelationship(linkRelationshipId, true, m_bSession);

            List<BlinkDisplayAttr> tempLinkDisplayAttrList = getChildLinkDisplayAttrs(br);

            // Display attributes already on the loaded link take precedence, and then
            // childRepositoryId is not used. The query, filtered by both child repository and
            // link, runs only when getChildLinkDisplayAttrs gives null.
            if (tempLinkDisplayAttrList == null) {
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria mySearchCriteria = new SearchCriteria("blinkChildRepository.bmasterRepository.masterRepositoryId", "=", childRepositoryId);
                SearchCriteria mySearchCriteria2 = new SearchCriteria("blinkChildRepository.blinkRelationship.linkRelationshipId", "=", linkRelationshipId);
                searchCriteria.add(mySearchCriteria);
                searchCriteria.add(mySearchCriteria2);
                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                tempLinkDisplayAttrList = DataAccessHelper.executeQuery(m_bSession, session, new BlinkDisplayAttr(), searchCriteria, sortCriteria);
            }

            // Add all record to the main collection
            linkDisplayAttrList.addAll(tempLinkDisplayAttrList);

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {linkRelationshipId};
                throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkJoinConditionList", vargs, e, m_bSession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkDisplayAttrList;

    }

    /**
     * utility method for getting the child linked display attributes
     *
     * @param linkRelationship - BLinkRelationship
     * @return ArrayList of BLinkDisplayAttr(s)
     * @throws Exception
     */
    private static ArrayList<BlinkDisplayAttr> getChildLinkDisplayAttrs(BlinkRelationship linkRelationship) throws Exception {
        ArrayList<BlinkDisplayAttr> retList = null;

        try {
            // Reads only the first child repository in the set's iteration order, and only when
            // isSetInitialized accepts both the child set and that repository's display set. Any
            // other case, or any exception, leaves retList null.
            if (linkRelationship != null && linkRelationship.getBlinkChildRepositories() != null && isSetInitialized(linkRelationship.getBlinkChildRepositories())) {
                Iterator<BlinkChildRepository> iter = linkRelationship.getBlinkChildRepositories().iterator();

                if (iter.hasNext()) {
                    BlinkChildRepository lcr = iter.next();

                    if (isSetInitialized(lcr.getBlinkDisplayAttrs())) {
                        Iterator<BlinkDisplayAttr> daIter = lcr.getBlinkDisplayAttrs().iterator();
                        retList = new ArrayList<BlinkDisplayAttr>();

                        while (daIter.hasNext()) {
                            BlinkDisplayAttr lda = daIter.next();
                            retList.add(lda);
                        }

                        // An empty display set gives an empty list, not null, so the caller will
                        // not fall back to the database query.
                        return retList;

                    }

                }

            }
        } catch (Exception e) {
        }
        return retList;
    }

    public List<BlinkChildRepository> getLinkChildRepositoryList(BlinkRelationship aLink, Bsession m_bSession) throws CatalogException {

        // if link is null return null
        if (aLink == null) {
            // Returns null, not an empty list, for a null link. The overload below does the same
            // for a missing link or child set.
            return null;
        }

        return getLinkChildRepositoryList(aLink.getLinkRelationshipId(), m_bSession);
    }

    /**
     * get list of the child repositories for a link
     *
     * @param linkRelationshipId - link
     * @param m_bSession - current session
     * @return - returns a list of the child repositories for the link
     * @throws CatalogException
     */
    public List<BlinkChildRepository> getLinkChildRepositoryList(Long linkRelationshipId, Bsession m_bSession) throws CatalogException {

        // Container for link join condition
        List<BlinkChildRepository> linkChildRepositoryList = new ArrayList<BlinkChildRepository>();
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

        try {

            // Search intializer
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();

            // Search for specific link
            BlinkRelationship link = getLinkRelationship(linkRelationshipId, m_bSession);

            if ((link == null) || (link.getBlinkChildRepositories() == null)) {
                return null;
            }

            // Container for link join condition
            Set<BlinkChildRepository> tempLinkChildRepositoryList = link.getBlinkChildRepositories();
            BmasterRepository childRepository = null;
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            BlinkChildRepository linkChildRepository = null;

            Iterator<BlinkChildRepository> linkChildRepositoryIterator = tempLinkChildRepositoryList.iterator();
            while (linkChildRepositoryIterator.hasNext()) {
                // extract BlinkChildRepository instance for this link
                linkChildRepository = linkChildRepositoryIterator.next();

                // Reset on each pass, so a failed lookup is not hidden by the previous child's
                // result.
                childRepository = null;

                /*
                 * Will find whether the child repository work before adding
                 * to list
                 */
                try {
                    // A child repository whose master repository lookup throws or returns null is
                    // logged and left out. It does not fail the whole list.
                    childRepository = repositoryFacade.getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), m_bSession);
                } catch (Exception e) {
                    // an exception is raised when current link refer to non working child table
                    getLogger().severe("EXCEPTION: " + e.getMessage());
                    getLogger().severe(e);
                }

                // Add all record to the main collection
                if (childRepository != null) {
                    linkChildRepositoryList.add(linkChildRepository);
                }

            }

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.getLinkChildRepositoryList", vargs, e, m_bSession);
        } finally {

            // Errors while closing are ignored here, so an exception from the try block is not
            // replaced.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }

            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return linkChildRepositoryList;

    }

    public Long getNextAvailableManualLinkSequenceNum(Long linkRelationshipId, Long parentItemId, Bsession m_bSession) throws CatalogException {

        Long result = null;
        CustomDbConnection customConnection = null;

        try {

            Connection conn = null;

            // Create a new connection
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.FINE, "Enter");

            // Check if linkRelationshipId supplied is null
            if (linkRelationshipId == null) {
                // Return inside the try still runs the finally block, so the connection opened
                // above is closed.
                return result;
            }

            // Retrieve link detail
            BlinkRelationship linkRelationship = getLinkRelationship(linkRelationshipId, true, m_bSession);


            if (linkRelationship == null) {
                return result;
            }

            // Indicater if link type is AS_IS, CHILD_SEQUENCE_NUM = 0
            if (linkRelationship.getLinkTypeCode().equals("0")) {
                result = new Long(0);
            } else {

                // Native SQL to get max CHILD_SEQUENCE_NUM
                int maxSequence = 0;
                // parentItemId must not be null here, or the call ends in CatalogException.
                String qry = "select max(child_sequence_num) from B_REPOSITORY_LINK where link_relationship_id = " + linkRelationshipId.intValue() + " and parent_item_id = " + parentItemId.longValue();

                PreparedStatement stmt = conn.prepareStatement(qry);
                ResultSet rs = stmt.executeQuery();
                // max() returns one row even when nothing matches. Its SQL NULL reads as 0 through
                // getInt, so the first link under a parent gets 1.
                if (rs.next()) {
                    // get the first row
                    maxSequence = rs.getInt(1);
                }

                rs.close();
                stmt.close();

               // Generate new CHILD_SEQUENCE_NUM
                result = new Long(maxSequence + 1);

            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipId};
            throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedChildItem", vargs, e, m_bSession);
        } finally {
            try {

                // Close the connection
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {linkRelationshipId};
                throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedChildItem", vargs, e, m_bSession);
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return result;

    }

    /**
     * Same rules as the id overload, but the link is used as given without a fresh read.
     */
    public Long getNextAvailableManualLinkSequenceNum(BlinkRelationship linkRelationship, Long parentItemId, Bsession m_bSession) throws CatalogException {

        Long result = null;
        CustomDbConnection customConnection = null;

        try {

            Connection conn = null;

            getLogger().log(Level.FINE, "Enter");

            // Create a new connection
            customConnection = new CustomDbConnection();
            // The connection is opened before the null check. A null link still passes through
            // finally and returns null.
            conn = customConnection.getConnection();

            // Check if link supplied is null
            if (linkRelationship == null) {
                return result;
            }

            // Indicater if link type is AS_IS, CHILD_SEQUENCE_NUM = 0
            if (linkRelationship.getLinkTypeCode().equals("0")) {
                result = new Long(0);
            } else {

                // Native SQL to get max sequence number
                int maxSequence = 0;
                // Example: existing child_sequence_num values 1, 2 and 7 for this parent give 8.
                String qry = "select max(child_sequence_num) from B_REPOSITORY_LINK where link_relationship_id = " + linkRelationship.getLinkRelationshipId().intValue() + " and parent_item_id = " + parentItemId.longValue();

                PreparedStatement stmt = conn.prepareStatement(qry);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // get the first row
                    maxSequence = rs.getInt(1);
                }

                rs.close();
                stmt.close();

                result = new Long(maxSequence + 1);

            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            Object[] vargs = {linkRelationship.getLinkRelationshipId()};
            throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.getLinkedChildItem", vargs, e, m_bSession);
        } finally {
            try {

                // Close the connection
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }

            } catch (Exception e) {
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return result;

    }

	/**
	 * Update the SequenceNum values for Linked Child data items
	 * 
	 * @param curRepositoryId
	 * @param curItemId
	 * @param linkRelationshipName
	 * @param isItemParent
	 * @param itemSequenceArray
	 * @param bsession
	 */
	@SuppressWarnings("unchecked")
	public void updateLinkedItemsOrder(Long curRepositoryId, Long curItemId,
			String linkRelationshipName, boolean isItemParent,
			List<KeyValuePair> itemSequenceArray, Bsession bsession)
			throws Exception {
		CustomHibernateSession chSession = null;
		this.getLogger().log(Level.FINE, "Enter");
		try {
			// The session is opened before the argument checks, so the finally block also closes
			// it on every early return below.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			logValue(Level.FINE, "curRepositoryId", curRepositoryId);
			// Missing or empty arguments log and return without changing anything and without
			// throwing.
			if (curRepositoryId == null) {
				this.getLogger().severe("Current repositoryId is null!");
				return;
			}

			logValue(Level.FINE, "curItemId", curItemId);
			if (curItemId == null) {
				this.getLogger().severe("Current itemId is null!");
				return;
			}

			logValue(Level.FINE, "linkRelationshipName", linkRelationshipName);
			if (linkRelationshipName == null || "".equals(linkRelationshipName)) {
				this.getLogger().severe("No LinkRelationshipName defined!");
				return;
			}

			if (itemSequenceArray == null || itemSequenceArray.size() < 1) {
				this.getLogger().fine("Empty linked itemId to Sequence number Array!");
				return;
			}

			/** retrieve LinkRelationship information **/
			BlinkRelationship blr = this.getLinkRelationship(
					linkRelationshipName, bsession);

			// Link type code "0" selects the relational path, which writes the sequence into the
			// child items' sort attribute; any other code rewrites the BrepositoryLink rows
			// instead.
			boolean isRelationalLink = "0".equals(blr.getLinkTypeCode()) ? true
					: false;

			/** retrieve top level repository **/
			BmasterRepository parentRepo = blr.getBmasterRepository();

			/** load parent repository model information **/
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject pRepoObj = repositoryFacade.getMasterRepository(
					parentRepo.getRepositoryId(), bsession);

			logValue(Level.FINE, "parent repository name", pRepoObj
					.getMasterRepository().getName());

			/** load child repository information **/
			BlinkChildRepository bcr = blr
					.getBlinkChildRepositories().iterator().next();
			List<BlinkJoinCondition> joinCondList = this.getLinkJoinConditionList(
					blr.getLinkRelationshipId(), false, bsession);
			for (BlinkJoinCondition bjc : joinCondList) {
			}
			HashSet<BlinkJoinCondition> jSet = new HashSet<BlinkJoinCondition>();
			jSet.addAll(joinCondList);
			// Join conditions and display attributes are loaded here and set on the relationship
			// before it is used to load the linked items.
			blr.setBlinkJoinConditions(jSet);

			List<BlinkDisplayAttr> dispAttrList = this.getLinkDisplayAttrList(
					blr.getLinkRelationshipId(), bsession, session);
			for (BlinkDisplayAttr bda : dispAttrList) {
			}
			HashSet<BlinkDisplayAttr> dSet = new HashSet<BlinkDisplayAttr>();
			dSet.addAll(dispAttrList);
			blr.setBlinkDisplayAttrsForLinkRelationshipId(dSet);

			if (bcr == null) {
				this.getLogger().severe("Child repository is null!");
				return;
			}

			BmasterRepository childRepo = bcr.getBmasterRepository();
			MasterRepositoryObject cRepoObj = repositoryFacade.getMasterRepository(
					childRepo.getRepositoryId(), bsession);

			logValue(Level.FINE, "child repository name", cRepoObj
					.getMasterRepository().getName());

			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

			BmasterRepositoryItem curItem = repositoryDataFacade.getItem(
					curItemId, bsession);
			CustomRepositoryItem curItemObj = new CustomRepositoryItem(curItem);
			// The item map is set on the current item before getLinkedItemObjForItem reads it.
			java.util.HashMap<String, CustomFormatAttrValue> itemMap = repositoryDataFacade.constructItemDataHashMapLimited(pRepoObj, curItem);

			curItemObj.setItemMap(itemMap);

			/**
			 * if this is a manual link relationship we have updating of
			 * BrepositoryLink.childSequenceNum
			 */
			/**
			 * if this is a CLAS link relationship we have updating of Formatted
			 * Attribute by sortFormatAttrId
			 **/

			/** which param to use depends on type and isItemParent value **/

			if (isRelationalLink) { // if relational i operate on format
									// attributes
				logValue(Level.FINE, "...this is a relational link relationship",
						"");
				/** find the Sort FormatAttribute from BchildRepository **/
				BformatAttr sortFA = bcr
						.getBformatAttrBySortFormatAttrId();
				// A missing sort attribute is only logged. The check below then skips the whole
				// relational update.
				if(sortFA==null){
					this.getLogger().severe("SORT ATTRIBUTE MISSING!  There must be an attribute defined as the CHILD REPOSITORY SORT ATTRIBUTE for the link relationship: "+blr.getName());
				}

				// Relational reordering only runs when the current item is the parent and belongs
				// to the relationship's parent repository; in every other case nothing is written.
				if (sortFA != null && isItemParent) {
					if (parentRepo.getRepositoryId().equals(
							curItem.getRepositoryId())) {// this is a parent item
						logValue(Level.FINE, "sort attribute name", sortFA
								.getName());

						LinkedItemObj linkedItemObj = this.getLinkedItemObjForItem(
								curItemObj, pRepoObj, blr, true, true, bsession);

						/**
						 * create a Map: itemId -> repositoryItemId
						 */
						java.util.HashMap<String, Long> linkedItemMap = new java.util.HashMap<String, Long>();

						List<CustomRepositoryRow> itemList = linkedItemObj
								.getDisplayItemList();
						// Keys are the item id as a string, so the string keys of
						// itemSequenceArray can be matched. Only items currently linked to the
						// parent are found.
						for (CustomRepositoryRow crr : itemList) {
							linkedItemMap.put(String.valueOf(crr.getRow()
									.getItemId()), crr.getRow().getItemId());
						}

						/** the items in the array are sorted already **/
						List<Long> itemIdList = new ArrayList<Long>();
						for (KeyValuePair kvp : itemSequenceArray) {
							String iid = kvp.getKey();
							String seqNum = kvp.getValue();

							Long itemId = linkedItemMap.get(iid);
							// Entries with an empty sequence number, or with a key that is not a
							// linked item, are skipped.
							if (seqNum != null && !seqNum.equals("")
									&& (itemId != null)) {
								itemIdList.add(itemId);

								// A failure on one item is logged and the loop goes on. Items
								// stored before it stay stored.
								try {
									CustomRepositoryItem item = repositoryDataFacade.getItem(
											itemId, cRepoObj, bsession);
									// The sort value is stored under "F_" plus the format
									// attribute id, e.g. id 42 gives "F_42". The sequence number
									// is written as the given string.
									CustomFormatAttrValue cfav = item
											.getItemMap().get(
													"F_"
															+ sortFA
																	.getFormatAttrId());
									if (cfav != null) {
										cfav.setValue(seqNum);
										item.getItemMap().put(
												"F_"
														+ sortFA
																.getFormatAttrId(),
												cfav);
										RepositoryItemFacade.getInstance()
												.storeItem(item, bsession);
									}

								} catch (Exception ex) {
									this.getLogger().severe(ex.getMessage());
								}

							}
						}
					}
				}
			} else { // I am operating on BrepositoryLink table bc it is
						// manual link
				logValue(Level.FINE, "...this is a manual link relationship",
						"");
				if (isItemParent) {
					if (parentRepo.getRepositoryId().equals(
							curItem.getRepositoryId())) {// this is a parent item

						// Existing links are keyed by child item id as a string. Both branches
						// below put the same entry, so every existing link is in the map whatever
						// its sequence number.
						Collection<Object> repoLinkList = getSortedList(
								getRepositoryLinkList(blr, curItemId, true,
										bsession), true);
						HashMap<String, BrepositoryLink> repoLinkMap = new HashMap<String, BrepositoryLink>();

						if (repoLinkList != null) {
							boolean reorder = false;
							Iterator<Object> rlIt = repoLinkList.iterator();
							while (rlIt.hasNext()) {
								BrepositoryLink rl = (BrepositoryLink) rlIt
										.next();
								Long seqNum = rl.getChildSequenceNum();
								if (seqNum == null || reorder) {
									reorder = true;
									repoLinkMap.put(
											String.valueOf(rl
													.getChildItemId()), rl);
								} else {
									repoLinkMap.put(
											String.valueOf(rl
													.getChildItemId()), rl);
								}
							}
						}

						List<BrepositoryLink> newList = new ArrayList<BrepositoryLink>();
						// generate list of repository links in the new order
						for (KeyValuePair kvp : itemSequenceArray) {
							String iid = kvp.getKey();
							String seqNum = kvp.getValue();

							BrepositoryLink rl = repoLinkMap
									.get(iid);
							// A matched link is moved to newList and removed from the map.
							// Whatever is left in the map after the loop is deleted. This includes
							// matched keys whose sequence number is empty.
							if (rl != null) { // move this link
								if (seqNum != null && !seqNum.equals("")) {
									rl.setChildSequenceNum(new Long(seqNum));

									newList.add(rl);
									repoLinkMap.remove(iid); // remove from list
								}
							} else {
								// if not exists bc it is a new one, then the
								// link is created
								// we need to apply BLR to figure out if this is
								// a
								// parent/child item...
								BrepositoryLink newRl = new BrepositoryLink(
										cRepoObj.getMasterRepository(),
										blr,
										isItemParent ? curItemId : Long.valueOf(iid),
										isItemParent ? Long.valueOf(iid) : curItemId,
										isItemParent ? null : new Long(seqNum),
										"1",
										isItemParent ? new Long(seqNum) : null,
										null);

								// A key with no existing link creates a new one. Because
								// isItemParent is true here, the current item is the parent, the
								// key is the child, and the sequence goes into the child sequence
								// slot. The key and sequence must parse as Long.
								newList.add(newRl);
							}
						}

						// Links left out of the array are deleted before the new list is stored.
						if (repoLinkMap.size() > 0) {
							deleteRepositoryLinkList(new ArrayList<BrepositoryLink>(
									repoLinkMap.values()), bsession);
						}

						storeRepositoryLinkList(newList, bsession);
					}
				}
				// This is the child side: links are keyed by parent item id, and parentSequenceNum
				// is rewritten. There is no repository check here, unlike the parent side.
				if (!isItemParent) {
					Collection<Object> repoLinkList = getSortedList(
							getRepositoryLinkList(blr, curItemId, false,
									bsession), false);
					HashMap<String, BrepositoryLink> repoLinkMap = new HashMap<String, BrepositoryLink>();
					if (repoLinkList != null) {
						boolean reorder = false;
						Iterator<Object> rlIt = repoLinkList.iterator();
						while (rlIt.hasNext()) {
							BrepositoryLink rl = (BrepositoryLink) rlIt.next();
							Long seqNum = rl.getParentSequenceNum();
							if (seqNum == null || reorder) {
								reorder = true;
								repoLinkMap.put(
										String.valueOf(rl.getParentItemId()),
										rl);
							} else {
								repoLinkMap.put(
										String.valueOf(rl.getParentItemId()),
										rl);
							}
						}
					}
					List<BrepositoryLink> newList = new ArrayList<BrepositoryLink>();
					// generate list of repository links in the new order
					for (KeyValuePair kvp : itemSequenceArray) {
						String iid = kvp.getKey();
						String seqNum = kvp.getValue();

						BrepositoryLink rl = repoLinkMap
								.get(iid);
						if (rl != null) { // move this link
							if (seqNum != null && !seqNum.equals("")) {
								rl.setParentSequenceNum(new Long(seqNum));
								newList.add(rl);
								repoLinkMap.remove(iid); // remove from list
							}
						} else {
							// if not exists bc it is a new one, then the link
							// is created.
							// we need to apply BLR to figure out if this is a
							// parent/child item...
							BrepositoryLink newRl = new BrepositoryLink(cRepoObj
									.getMasterRepository(),
									blr,
									isItemParent ? curItemId : Long.valueOf(iid),
									isItemParent ? Long.valueOf(iid) : curItemId,
									isItemParent ? null : new Long(seqNum),
									"1", isItemParent ? new Long(seqNum) : null,
									null);

							// Here isItemParent is false, so the current item becomes the child,
							// the key becomes the parent, and the sequence goes into the parent
							// sequence slot.
							newList.add(newRl);
						}
					}

					if (repoLinkMap.size() > 0) {
						deleteRepositoryLinkList(new ArrayList<BrepositoryLink>(
								repoLinkMap.values()), bsession);
					}

					storeRepositoryLinkList(newList, bsession);
				}
			}

		} catch (Exception e) {
			// Any failure is rethrown as a CatalogException that carries the relationship name and
			// the cause message.
			String errorMsg = "Error while updating Linked Items Order: " + e.getMessage();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
			getLogger().severe(e);
			Object[] vargs = { linkRelationshipName
					+ ", " + e.getMessage() };
			throw new CatalogException(
                                                      "repositoryLink.facade",
                                                      "repository.data.facade.error.updateLinkedItemsOrder",
                                                      vargs, e, bsession);
		} finally {
             // This runs on every exit. A failure while closing is also rethrown as a
             // CatalogException.
             try{   if (chSession != null)
            	 chSession.closeIfLocal();

			} catch (Exception e1) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e1.getMessage());
				Object[] vargs = { linkRelationshipName };
				throw new CatalogException(
                                                      "repositoryLink.facade",
                                                      "repository.data.facade.error.updateLinkedItemsOrder",
                                                      vargs, e1, bsession);
			}
		}
	}

    /**
     * Reports whether a link already joins the same relationship, repository, parent item and
     * child item. A null link gives false without opening a session. A link with a null
     * relationship or repository throws from the getter, and that exception is rethrown unchanged.
     */
    public boolean doesLinkExist(BrepositoryLink repositoryLink, Bsession bsession) throws Exception
    {
        boolean exists = false;
        if (repositoryLink == null)
        {
            return  exists;
        }
        
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", repositoryLink.getBlinkRelationship().getLinkRelationshipId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryLink.getBmasterRepository().getMasterRepositoryId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("parentItemId", "=", repositoryLink.getParentItemId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("childItemId", "=", repositoryLink.getChildItemId());
            searchCriteriaList.add(searchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            // The sort list is empty, so only whether any row matched is used.
            List<BrepositoryLink> repositoryLinkList = (List<BrepositoryLink>) DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
            if (repositoryLinkList != null && repositoryLinkList.size() > 0)
            {
                exists = true;
            }

        } catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {}
        }
        
        return exists;
    }

    /**
     * Runs the same four-field match as doesLinkExist, but inside the caller's session, which it
     * leaves open. Returns null for a null link or when nothing matches.
     */
    public Long getExistingRepositoryLinkId(BrepositoryLink repositoryLink, Bsession bsession, Session session) throws Exception
    {
        Long existingId = null;
        if (repositoryLink != null)
        {
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("blinkRelationship.linkRelationshipId", "=", repositoryLink.getBlinkRelationship().getLinkRelationshipId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryLink.getBmasterRepository().getMasterRepositoryId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("parentItemId", "=", repositoryLink.getParentItemId());
            searchCriteriaList.add(searchCriteria);

            searchCriteria = new SearchCriteria("childItemId", "=", repositoryLink.getChildItemId());
            searchCriteriaList.add(searchCriteria);

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            List<BrepositoryLink> repositoryLinkList = (List<BrepositoryLink>) DataAccessHelper.executeQuery(bsession, session, new BrepositoryLink(), searchCriteriaList, sortCriteriaList);
            if (repositoryLinkList != null && repositoryLinkList.size() > 0)
            {
                // With no sort criteria the order of several matches is not fixed, so any one of
                // their ids may be returned.
                BrepositoryLink rl = repositoryLinkList.get(0);
                existingId = rl.getRepositoryLinkId();
            }
        }
        return existingId;
    }

    /**
     * Writes the link between parentItem and each child in childItemIdMap, whose keys are child
     * item ids and whose values are child sequence numbers. Code "1" creates one BrepositoryLink
     * record per child; code "0" writes the sequence number and join values into each child item
     * itself. Any other code, including a null one, ends in CatalogException.
     */
    public boolean storeRepositoryLinkList(Long parentRepositoryId, Long childRepositoryId, BlinkRelationship linkRelationship, CustomRepositoryItem parentItem, HashMap<Long, Long> childItemIdMap, String linkTypeCode, long parentSeqNum, Bsession bsession) throws CatalogException {
        
        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try
        {
            this.getLogger().log(Level.INFO, "Enter storeRepositoryLink");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();
            
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            repositoryFacade.getMasterRepository(parentRepositoryId, bsession);
            BmasterRepository childRep = repositoryFacade.getMasterRepositoryLite(childRepositoryId, bsession);
            
            if (linkTypeCode.equalsIgnoreCase("1"))
            {
                if (childItemIdMap != null && childItemIdMap.size() > 0)
                {
                    Iterator<Long> iter = childItemIdMap.keySet().iterator();
                    while (iter.hasNext())
                    {
                        Long childItemId = iter.next();
                        Long childSeqNum = childItemIdMap.get(childItemId);
                        
                        BrepositoryLink repLink = new BrepositoryLink();
                        repLink.setBlinkRelationship(linkRelationship);
                        repLink.setBmasterRepository(childRep);
                        repLink.setChildItemId(childItemId);
                        repLink.setLinkTypeCode(linkTypeCode);
                        repLink.setParentItemId(parentItem.getItemId());
                        repLink.setChildSequenceNum(childSeqNum);
                        repLink.setParentSequenceNum(new Long(parentSeqNum));
                        
                        // Each record goes through storeRepositoryLink. A child that is already
                        // linked to this parent therefore raises a duplicate error and stops the
                        // loop.
                        this.storeRepositoryLink(repLink, bsession);
                    }
                }
            }
            else if (linkTypeCode.equalsIgnoreCase("0"))
            {
                if (childItemIdMap != null && childItemIdMap.size() > 0)
                {
                    MasterRepositoryObject childMRO = repositoryFacade.getMasterRepository(childRepositoryId, bsession);
                    MasterDetailObject childMDO = repositoryFacade.getMasterDetail(childRepositoryId, bsession);
                    MasterDetailObject parentMDO = repositoryFacade.getMasterDetail(parentRepositoryId, bsession);
                    HashMap<Long, BformatAttr> childFormatAttrMap = childMDO.getFormatAttrMap();

                    Iterator<Long> iterMap = childItemIdMap.keySet().iterator();
                    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
                    while (iterMap.hasNext())
                    {
                        Long childItemId = iterMap.next();
                        Long childSeqNum = childItemIdMap.get(childItemId);
                        
                        CustomRepositoryItem repoItem = repositoryDataFacade.getItem(childItemId, childMRO, bsession);
                        repoItem.setFormatAttrHash(childFormatAttrMap);
            			repoItem.setCurSession(bsession);
                        
                        // special function 1 marks the sequence number attribute
                        BformatAttr seqFA = repositoryDataFacade.findSpecialFunctionFmtAttr(childMRO, 1L);
                        if (seqFA == null)
                        {
                            String str = "No attribute has been defined as the Sequence Number attribute for repository: " + childMRO.getMasterRepository().getName();
                            this.getLogger().log(Level.SEVERE, str);
                            Object[] vargs = new Object[] { str };
                            throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLinkList", vargs, bsession);
                        }
                        
                        // The sequence number is written as its decimal text, so 7 becomes "7".
                        repoItem.updateItemDataByFormatAttrName(seqFA.getName(), childSeqNum.toString());
    
                        // The join conditions are reloaded and reassigned to linkRelationship for
                        // every child item, so the relationship passed in leaves with its join set
                        // replaced.
                        List<BlinkJoinCondition> joinCondList = this.getLinkJoinConditionList(linkRelationship.getLinkRelationshipId(), true, bsession);
                        HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
                        joinSet.addAll(joinCondList);
                        linkRelationship.setBlinkJoinConditions(joinSet);
            
                        if (linkRelationship.getBlinkJoinConditions() != null)
                        {
                            parentItem.setFormatAttrHash(parentMDO.getFormatAttrMap());
                			parentItem.setCurSession(bsession);
    
                            Iterator<BlinkJoinCondition> iter = linkRelationship.getBlinkJoinConditions().iterator();
                            while(iter.hasNext())
                            {
                                BlinkJoinCondition jc = iter.next();
                                // Each join condition copies the parent's value of the child-side
                                // join attribute into the child item under the same attribute
                                // name. This is how a code "0" child points back at its parent.
                                String joinAttrName = jc.getBformatAttrByChildFormatAttrId().getName();
                                String updateValue = parentItem.getDataByFormatAttrName(joinAttrName);
                                repoItem.updateItemDataByFormatAttrName(joinAttrName, updateValue);
                            }
    
                            boolean triggerExternalFunction = false;
                            // External functions are not triggered for this store.
                            RepositoryItemFacade.getNewInstance().storeItem(repoItem, triggerExternalFunction, bsession);
                        }
                    }
                }
            }
            else
            {
                Object[] vargs = new Object[] { parentItem.getItemId(), linkTypeCode };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink.unknownType", vargs, bsession);
           }
            // Commit is reached only if every child was handled. Any exception hands trx to
            // handleSessionException and is rethrown as CatalogException, with the original as its
            // cause.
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

            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                // A failure while closing is also reported as CatalogException, even after a
                // successful commit.
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {  };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
            }
        }

        return true;		
    }

    public boolean storeRepositoryLink(BrepositoryLink repositoryLink, Bsession bsession) throws CatalogException {
        boolean result = true;
        
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // is this a duplicate? (checks for links to the same PrimaryKeys)
            boolean exists = doesLinkExist(repositoryLink, bsession);
            if (exists)
            {
                Object[] vargs = new Object[] { repositoryLink.getParentItemId(), repositoryLink.getChildItemId() };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink.duplicate", vargs, bsession);
            }
            
            // No transaction is started here, so whether this write is committed depends on the
            // session that CustomHibernateSession hands out.
            session.saveOrUpdate(repositoryLink);
        } catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {}
        }
        // The result is never false; every failure surfaces as CatalogException.
        return result;
    }

    /**
     * Saves all links in one transaction, so an exception in any of them leaves the commit
     * unreached. A null list throws and is reported as CatalogException.
     */
    public void storeRepositoryLinkList(List<BrepositoryLink> repositoryLinkList, Bsession bsession) throws CatalogException {
        
        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try
        {
            this.getLogger().log(Level.INFO, "Enter storeRepositoryLink");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();
            
            Iterator<BrepositoryLink> it = repositoryLinkList.iterator();
            while(it.hasNext())
            {
            	BrepositoryLink repositoryLink = it.next();
                if (repositoryLink.getRepositoryLinkId() != null && repositoryLink.getRepositoryLinkId().intValue() < 0)
                {
                    // A negative key is a dummy; clear it so the record is inserted as new.
                    repositoryLink.setRepositoryLinkId(null);
                }

                session.saveOrUpdate(repositoryLink);
            }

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

            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {  };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Deletes each link together with the property values stored against it, all inside one
     * transaction.
     */
    public void deleteRepositoryLinkList(List<BrepositoryLink> deleteRepositoryLinkList, Bsession bsession) throws CatalogException {
        
        CustomHibernateSession chSession = null;
        Transaction trx = null;

        try
        {
            this.getLogger().log(Level.INFO, "Enter storeRepositoryLink");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            trx = session.beginTransaction();
            
            Iterator<BrepositoryLink> it = deleteRepositoryLinkList.iterator();
            PropertyFacade propertyFacade = PropertyFacade.getNewInstance();
            while(it.hasNext())
            {
            	BrepositoryLink repositoryLink = it.next();
                // Property values are keyed by the entity name "BrepositoryLink" and the link id.
                // They are deleted before the link itself, so none is left keyed to a removed
                // link.
                List<BpropertyValue> pvList = propertyFacade.getPropertyValueList("BrepositoryLink", repositoryLink.getRepositoryLinkId(), bsession);
                if (pvList != null)
                {
                    for (int ii = 0 ; ii < pvList.size() ; ii++)
                    {
                        session.delete(pvList.get(ii));
                    }
                }
                
            	session.delete(repositoryLink);
            }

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

            Object[] vargs = new Object[] {  };
             throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {  };
                 throw new CatalogException("repositoryLink.facade", "repository.data.facade.error.storeRepositoryLink", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
    }

    /**
     * For the parent side, display attributes are fetched per child repository through
     * getLinkDisplayAttrList. This gives null when the relationship has no child repositories.
     */
    private Set<BlinkDisplayAttr> getLinkDisplayAttrSet(BlinkRelationship linkRelationship, boolean itemIsParent, Bsession bsession, Session session) throws CatalogException
    {
        Set<BlinkDisplayAttr> linkDisplayAttrSet = null;

        if (itemIsParent)
        {
            Iterator<BlinkChildRepository> childIt = linkRelationship.getBlinkChildRepositories().iterator();
            while (childIt.hasNext())
            {
                BlinkChildRepository linkChildRepo = childIt.next();
                List<BlinkDisplayAttr> dispAttrList = this.getLinkDisplayAttrList(linkRelationship.getLinkRelationshipId(), linkChildRepo.getBmasterRepository().getRepositoryId(), bsession, session);
                linkDisplayAttrSet = new HashSet<BlinkDisplayAttr>();
                linkDisplayAttrSet.addAll(dispAttrList);
            }

            return linkDisplayAttrSet;
        }
        else
        {
            Iterator<BlinkChildRepository> childIt = linkRelationship.getBlinkChildRepositories().iterator();
            while (childIt.hasNext())
            {
            	childIt.next();
            }
            
            // For the child side, the relationship's own display attribute set is returned as it
            // stands.
            linkDisplayAttrSet = linkRelationship.getBlinkDisplayAttrsForLinkRelationshipId();
            return linkDisplayAttrSet;
        }
    }

    /**
     * Builds an unsaved copy of linkRel under parentRep, named with the " Production SillyTest"
     * suffix. For example, "Colors" becomes "Colors Production SillyTest". Join conditions,
     * display attributes and child repositories are not copied here.
     */
    private BlinkRelationship copyLinkRelationshipMain(BlinkRelationship linkRel, BmasterRepository parentRep, FmtAttrManager fmtAttrMgr, Bsession bsession) throws Exception
    {
        BlinkRelationship retLinkRel = null;
        
        String promotedName = linkRel.getName() + " Production SillyTest";
        // A relationship that already has the promoted name blocks the copy. The CatalogException
        // carries no session.
        BlinkRelationship existingLr = this.getLinkRelationship(promotedName, bsession);
        if (existingLr != null)
        {
            Object[] vargs = new Object[] { promotedName };
            throw new CatalogException("repositoryLink.facade", "repository.facade.error.promoteLinkRelationshipToProduction.alreadyExists", vargs, null);
        }
        
        retLinkRel = new BlinkRelationship();
        retLinkRel.setBmasterRepository(parentRep);
        retLinkRel.setName(promotedName);
        retLinkRel.setDescription(linkRel.getDescription());
        retLinkRel.setLinkTypeCode(linkRel.getLinkTypeCode());
        retLinkRel.setSubTypeCode(linkRel.getSubTypeCode());
        retLinkRel.setEditorDisplayParentInd(copyValue(linkRel.getEditorDisplayParentInd()));
        retLinkRel.setEditorDisplayChildInd(copyValue(linkRel.getEditorDisplayChildInd()));
        retLinkRel.setFinalLinkRelId(copyValue(linkRel.getFinalLinkRelId()));

        ProfileFacade profileFacade = ProfileFacade.getNewInstance();

        if (linkRel.getBcodeSet() != null)
        {
            // The code set and attribute group are fetched again by id through ProfileFacade
            // instead of reusing the objects held by linkRel.
            BcodeSet cs = profileFacade.getCodeSet(linkRel.getBcodeSet().getCodeSetId(), bsession);
            retLinkRel.setBcodeSet(cs);
        }

        if (linkRel.getBattrGroup() != null)
        {
            BattrGroup ag = profileFacade.getAttrGroup(linkRel.getBattrGroup().getAttrGroupId(), bsession);
            retLinkRel.setBattrGroup(ag);
        }
        
        return retLinkRel;
    }

    /**
     * A Hibernate PersistentSet counts as initialized only once it has been loaded, even if it is
     * empty. Any other set counts only when it holds at least one element. Null gives false.
     */
    private static boolean isSetInitialized(Object aSet) throws Exception
    {
        boolean retValue = false;
        
        if (aSet != null)
        {
            if (aSet instanceof PersistentSet)
            {
                if (((PersistentSet)aSet).wasInitialized())
                {
                    retValue = true;
                }
            }
            else if ((Set)aSet != null)
            {
                if (((Set)aSet).size() > 0)
                {
                    retValue = true;
                }
            }
        }
        
        return retValue;
    }

    /**
     * Returns a new Long built from the int value, so 42 gives a separate Long of 42. Null stays
     * null.
     */
    private static Long copyValue(Long inValue)
    {
        Long retValue = null;
        
        if (inValue != null)
        {
            retValue = new Long(inValue.intValue());
        }
        
        return retValue;
    }

    /**
     * Builds the production copy of a staging child link repository. The copy is appended to
     * childRepList and returned. Its operations and display attributes go only into the caller's
     * linkOperationList and linkDisplayAttrList, not onto the new object, so the caller must pass
     * those lists on when storing. Nested relationships referenced by display attributes are
     * created and stored along the way.
     */
    private BlinkChildRepository copyLinkRelationshipChildRep(ArrayList<BlinkChildRepository> childRepList,
                                                              MasterDetailObject productionChildRep, BlinkRelationship linkRel, BlinkChildRepository stagingChildLinkRep,
                                                              ArrayList<BlinkOperation> linkOperationList, ArrayList<BlinkDisplayAttr> linkDisplayAttrList,
                                                              FmtAttrManager fmtAttrMgr, Bsession bsession, Session session) throws Exception {
        BlinkChildRepository prodLinkChildRep = new BlinkChildRepository();
        // The child rep is added before it is filled in. The list holds the reference, so the
        // setters below still show up through it.
        childRepList.add(prodLinkChildRep);
        prodLinkChildRep.setBmasterRepository(productionChildRep.getMasterRepository());

        // The referenced format attribute is fetched again by id rather than shared with the
        // staging object. When the staging side has none, the production field stays unset.
        if (stagingChildLinkRep.getBformatAttrBySortFormatAttrId() != null) {
            BformatAttr sortFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingChildLinkRep.getBformatAttrBySortFormatAttrId().getFormatAttrId());
            prodLinkChildRep.setBformatAttrBySortFormatAttrId(sortFmtAttr);
        }
        if (stagingChildLinkRep.getBformatAttrByTaxonomyFmtAttrId() != null) {
            BformatAttr taxFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingChildLinkRep.getBformatAttrByTaxonomyFmtAttrId().getFormatAttrId());
            prodLinkChildRep.setBformatAttrByTaxonomyFmtAttrId(taxFmtAttr);
        }
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        if (stagingChildLinkRep.getBattrGroup() != null) {
            // Attribute group and code set are likewise reloaded by id through ProfileFacade.
            BattrGroup ag = profileFacade.getAttrGroup(stagingChildLinkRep.getBattrGroup().getAttrGroupId(), bsession);
            prodLinkChildRep.setBattrGroup(ag);
        }
        if (stagingChildLinkRep.getBcodeSet() != null) {
            BcodeSet cs = profileFacade.getCodeSet(stagingChildLinkRep.getBcodeSet().getCodeSetId(), bsession);
            prodLinkChildRep.setBcodeSet(cs);
        }

        if (stagingChildLinkRep.getBlinkOperations() != null) {
            Iterator<BlinkOperation> iter = stagingChildLinkRep.getBlinkOperations().iterator();
            while (iter.hasNext()) {
                BlinkOperation stagingOp = iter.next();
                BlinkOperation prodOp = new BlinkOperation();
                // Operations copied at child level point to the production child rep, whereas
                // relationship-level operations point to the relationship.
                prodOp.setBlinkChildRepository(prodLinkChildRep);
                prodOp.setOperationName(stagingOp.getOperationName());
                prodOp.setOperationInd(copyValue(stagingOp.getOperationInd()));
                linkOperationList.add(prodOp);
            }
        }

        if (stagingChildLinkRep.getBlinkDisplayAttrs() != null) {
            // The facade is only obtained when there are display attributes that may need nested
            // lookups.
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            Iterator<BlinkDisplayAttr> iter = stagingChildLinkRep.getBlinkDisplayAttrs().iterator();
            while (iter.hasNext()) {
                BlinkDisplayAttr stagingDa = iter.next();
                BlinkDisplayAttr prodDa = new BlinkDisplayAttr();
                // Every staging display attribute must carry a format attribute. A null one throws
                // NullPointerException here.
                BformatAttr fa = fmtAttrMgr.getFormatAttrObj(stagingDa.getBformatAttr().getFormatAttrId());
                prodDa.setBformatAttr(fa);
                prodDa.setBlinkChildRepository(prodLinkChildRep);
                prodDa.setSeqNum(copyValue(stagingDa.getSeqNum()));
                prodDa.setDisplayWidth(copyValue(stagingDa.getDisplayWidth()));

                // handle nested parent link rel
                if (stagingDa.getBlinkRelationshipByNestedParentLinkRelId() != null) {
                    // The id must resolve to a relationship and that relationship must have a
                    // master repository. A null for either throws NullPointerException on the next
                    // lines.
                    BlinkRelationship nestedParentLinkRel =
                            getLinkRelationship(stagingDa.getBlinkRelationshipByNestedParentLinkRelId().getLinkRelationshipId(), bsession);
                    BmasterRepository nestedParentLinkRep = nestedParentLinkRel.getBmasterRepository();
                    BmasterRepository productionNestedParentRep = nestedParentLinkRep;

                    // A repository flagged 1 with a partner id maps to its production partner.
                    // Otherwise the staging repository itself becomes the production side, which
                    // is the default set just above.
                    if (nestedParentLinkRep.getStagingProductionInd() != null && nestedParentLinkRep.getStagingProductionInd() == 1
                            && nestedParentLinkRep.getStagingProdPartnerRepoId() != null) {
                        MasterDetailObject productionNestedParentMdo =
                                repositoryFacade.getMasterDetail(nestedParentLinkRep.getStagingProdPartnerRepoId(), bsession);
                        productionNestedParentRep = productionNestedParentMdo.getMasterRepository();
                    }
                    // the production copy is looked up by the staging name plus " Production"
                    BlinkRelationship productionNestedParentLinkRel = getLinkRelationship(nestedParentLinkRel.getName() + " Production", bsession);
                    // An existing production relationship with the derived name is reused
                    // unchanged, and nothing from staging is copied into it. Only when none exists
                    // is a full copy built and stored here.
                    if (productionNestedParentLinkRel == null) {
                        productionNestedParentLinkRel = copyLinkRelationshipMain(nestedParentLinkRel, productionNestedParentRep, fmtAttrMgr, bsession);
                        // These fresh lists belong to the nested relationship alone. The property
                        // lists stay empty all the way into storeLinkRelationship.
                        ArrayList<BlinkChildRepository> childRepList2 = new ArrayList<BlinkChildRepository>();
                        ArrayList<BlinkOperation> linkOperationList2 = new ArrayList<BlinkOperation>();
                        ArrayList<BlinkDisplayAttr> linkDisplayAttrList2 = new ArrayList<BlinkDisplayAttr>();
                        ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
                        ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
                        ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
                        ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

                        copyLinkRelationshipJoinConditions(nestedParentLinkRel, linkJoinConditionList, fmtAttrMgr, bsession);
                        copyLinkRelationshipDisplayAttrs(nestedParentLinkRel, productionNestedParentLinkRel, linkDisplayAttrList2, fmtAttrMgr, bsession,
                                                         session);
                        copyLinkRelationshipLinkOperations(nestedParentLinkRel, productionNestedParentLinkRel, linkOperationList2, fmtAttrMgr, bsession,
                                                           session);
                        // When this is null, the nested production relationship is stored with an
                        // empty child repository list.
                        BmasterRepository childRep = getChildLinkRep(nestedParentLinkRel, bsession);

                        if (childRep != null) {
                            MasterDetailObject productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(), bsession);
                            if (childRep != null && childRep.getStagingProductionInd() != null && childRep.getStagingProductionInd() == 1
                                    && childRep.getStagingProdPartnerRepoId() != null) {
                                productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getStagingProdPartnerRepoId(), bsession);
                            }

                            BlinkChildRepository stagingParentLinkRep2 = getChildLinkRepObj(nestedParentLinkRel);
                            // This recursive call handles the nested relationship's own child
                            // repository. Its output goes into the fresh "2" lists, so it never
                            // mixes with the outer caller's lists.
                            copyLinkRelationshipChildRep(childRepList2, productionChildRep2, nestedParentLinkRel, stagingParentLinkRep2,
                                                         linkOperationList2, linkDisplayAttrList2, fmtAttrMgr, bsession, session);
                        }

                        // Stores the Link Relationship...Display Attributes..Operations...

                        productionNestedParentLinkRel =
                                repositoryFacade.storeLinkRelationship(productionNestedParentLinkRel, childRepList2, linkJoinConditionList,
                                                                       linkDisplayAttrList2, linkOperationList2, newOrUpdatedPropertyList, deletedPropertyIdList,
                                                                       customPropertyRuleObjectList, bsession);
                    }
                    // This points at the relationship returned by storeLinkRelationship or found
                    // by name, never at the staging one.
                    prodDa.setBlinkRelationshipByNestedParentLinkRelId(productionNestedParentLinkRel);
                }

                // This mirrors the nested-parent handling above for the nested-child reference. A
                // change to one branch usually needs the same change in the other.
                if (stagingDa.getBlinkRelationshipByNestedChildLinkRelId() != null) {
                    BlinkRelationship nestedChildLinkRel =
                            getLinkRelationship(stagingDa.getBlinkRelationshipByNestedChildLinkRelId().getLinkRelationshipId(), bsession);
                    BmasterRepository nestedChildLinkRep = nestedChildLinkRel.getBmasterRepository();
                    BmasterRepository productionNestedChildRep = nestedChildLinkRep;

                    if (nestedChildLinkRep.getStagingProductionInd() != null && nestedChildLinkRep.getStagingProductionInd() == 1
                            && nestedChildLinkRep.getStagingProdPartnerRepoId() != null) {
                        MasterDetailObject productionNestedChildMdo = repositoryFacade.getMasterDetail(nestedChildLinkRep.getStagingProdPartnerRepoId(),
                                                                                                       bsession);
                        productionNestedChildRep = productionNestedChildMdo.getMasterRepository();
                    }
                    BlinkRelationship productionNestedChildLinkRel = getLinkRelationship(nestedChildLinkRel.getName() + " Production", bsession);
                    if (productionNestedChildLinkRel == null) {
                        productionNestedChildLinkRel = copyLinkRelationshipMain(nestedChildLinkRel, productionNestedChildRep, fmtAttrMgr, bsession);
                        ArrayList<BlinkChildRepository> childRepList2 = new ArrayList<BlinkChildRepository>();
                        ArrayList<BlinkOperation> linkOperationList2 = new ArrayList<BlinkOperation>();
                        ArrayList<BlinkDisplayAttr> linkDisplayAttrList2 = new ArrayList<BlinkDisplayAttr>();
                        ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
                        ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
                        ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
                        ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

                        copyLinkRelationshipJoinConditions(nestedChildLinkRel, linkJoinConditionList, fmtAttrMgr, bsession);
                        copyLinkRelationshipDisplayAttrs(nestedChildLinkRel, productionNestedChildLinkRel, linkDisplayAttrList2, fmtAttrMgr, bsession,
                                                         session);
                        copyLinkRelationshipLinkOperations(nestedChildLinkRel, productionNestedChildLinkRel, linkOperationList2, fmtAttrMgr, bsession,
                                                           session);
                        BmasterRepository childRep = getChildLinkRep(nestedChildLinkRel, bsession);

                        if (childRep != null) {
                            MasterDetailObject productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(), bsession);
                            if (childRep != null && childRep.getStagingProductionInd() != null && childRep.getStagingProductionInd() == 1
                                    && childRep.getStagingProdPartnerRepoId() != null) {
                                productionChildRep2 = repositoryFacade.getMasterDetail(childRep.getStagingProdPartnerRepoId(), bsession);
                            }

                            BlinkChildRepository stagingChildLinkRep2 = getChildLinkRepObj(nestedChildLinkRel);
                            copyLinkRelationshipChildRep(childRepList2, productionChildRep2, nestedChildLinkRel, stagingChildLinkRep2, linkOperationList2,
                                                         linkDisplayAttrList2, fmtAttrMgr, bsession, session);
                        }

                        // Stores the Link Relationship...Display Attributes..Operations...

                        productionNestedChildLinkRel =
                                repositoryFacade.storeLinkRelationship(productionNestedChildLinkRel, childRepList2, linkJoinConditionList,
                                                                       linkDisplayAttrList2, linkOperationList2, newOrUpdatedPropertyList, deletedPropertyIdList,
                                                                       customPropertyRuleObjectList, bsession);
                    }
                    prodDa.setBlinkRelationshipByNestedChildLinkRelId(productionNestedChildLinkRel);
                }
                // The display attribute is added only after any nested relationships it references
                // have been stored.
                linkDisplayAttrList.add(prodDa);
            }
        }
        return prodLinkChildRep;
    }

    /**
     * Appends a production copy of each join condition of linkRel to linkJoinConditionList.
     * Nothing is added when the set is null.
     */
    private void copyLinkRelationshipJoinConditions(BlinkRelationship linkRel, ArrayList<BlinkJoinCondition> linkJoinConditionList,
                                                    FmtAttrManager fmtAttrMgr, Bsession bsession) throws Exception {
        if (linkRel.getBlinkJoinConditions() != null) {
            // load the join conditions if the set is not initialized yet
            if (isSetInitialized(linkRel.getBlinkJoinConditions()) == false) {
                List<BlinkJoinCondition> jcList = getLinkJoinConditionList(linkRel.getLinkRelationshipId(), false, bsession);
                // The loaded list replaces the staging object's set in memory. Wrapping it in a
                // HashSet drops entries that are equal by the entity's equals.
                linkRel.setBlinkJoinConditions(new HashSet<BlinkJoinCondition>(jcList));
            }

            Iterator<BlinkJoinCondition> iter = linkRel.getBlinkJoinConditions().iterator();
            while (iter.hasNext()) {
                BlinkJoinCondition stagingJc = iter.next();
                // The copies carry no relationship reference here. They reach the production
                // relationship only through the list handed to storeLinkRelationship.
                BlinkJoinCondition prodJc = new BlinkJoinCondition();
                prodJc.setJoinValue(stagingJc.getJoinValue());
                BformatAttr pFmtAttr = null;
                if (stagingJc.getBformatAttrByParentFormatAttrId() != null) {
                    pFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingJc.getBformatAttrByParentFormatAttrId().getFormatAttrId());
                }
                // A null parent or child format attribute stays null in the copy.
                prodJc.setBformatAttrByParentFormatAttrId(pFmtAttr);

                BformatAttr cFmtAttr = null;
                if (stagingJc.getBformatAttrByChildFormatAttrId() != null) {
                    cFmtAttr = fmtAttrMgr.getFormatAttrObj(stagingJc.getBformatAttrByChildFormatAttrId().getFormatAttrId());
                }
                prodJc.setBformatAttrByChildFormatAttrId(cFmtAttr);
                linkJoinConditionList.add(prodJc);
            }
        }
    }

    /**
     * Appends a production copy of each operation of linkRel to linkOperationList, bound to
     * prodLinkRel. Nothing is added when the set is null.
     */
    private void copyLinkRelationshipLinkOperations(BlinkRelationship linkRel, BlinkRelationship prodLinkRel,
                                                    ArrayList<BlinkOperation> linkOperationList, FmtAttrManager fmtAttrMgr, Bsession bsession, Session session)
            throws Exception {
        if (linkRel.getBlinkOperations() != null) {
            // load the operations if the set is not initialized yet
            if (isSetInitialized(linkRel.getBlinkOperations()) == false) {
                List<BlinkOperation> aList = getLinkOperationsList(linkRel, bsession, session);
                // The staging relationship's set is replaced in memory by the loaded operations,
                // and duplicates by equals are dropped.
                linkRel.setBlinkOperations(new HashSet<BlinkOperation>(aList));
            }

            Iterator<BlinkOperation> iter = linkRel.getBlinkOperations().iterator();
            while (iter.hasNext()) {
                BlinkOperation stagingOp = iter.next();
                BlinkOperation prodOp = new BlinkOperation();
                prodOp.setBlinkRelationship(prodLinkRel);
                prodOp.setOperationName(stagingOp.getOperationName());
                prodOp.setOperationInd(copyValue(stagingOp.getOperationInd()));
                linkOperationList.add(prodOp);
            }
        }
    }

	/**
	 * Builds an unsaved production copy of every display attribute of linkRel, pointing it at
	 * prodLinkRel, and appends it to linkDisplayAttrList. Nothing is added when the set is null.
	 */
	private  void copyLinkRelationshipDisplayAttrs(BlinkRelationship linkRel, 
			BlinkRelationship prodLinkRel,
			ArrayList<BlinkDisplayAttr> linkDisplayAttrList,FmtAttrManager fmtAttrMgr,Bsession bsession, Session session) throws Exception{

		if(linkRel.getBlinkDisplayAttrsForLinkRelationshipId() != null ){

			// A lazily loaded set that was never initialised is replaced by a fresh query, so the
			// loop below does not touch an unloaded collection.
			if( isSetInitialized(linkRel.getBlinkDisplayAttrsForLinkRelationshipId()) == false){
				List<BlinkDisplayAttr> aList = getLinkDisplayAttrList(linkRel.getLinkRelationshipId(), bsession,session );
				linkRel.setBlinkDisplayAttrsForLinkRelationshipId(new HashSet<BlinkDisplayAttr>(aList));
			}

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			Iterator<BlinkDisplayAttr> iter = linkRel.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
			while(iter.hasNext()){
				BlinkDisplayAttr  stagingDa = iter.next();
				BlinkDisplayAttr prodDa = new BlinkDisplayAttr();
				// The production copy takes the format attribute object from fmtAttrMgr by id
				// rather than reusing the staging instance.
				BformatAttr fa = fmtAttrMgr.getFormatAttrObj(stagingDa.getBformatAttr().getFormatAttrId());
				prodDa.setBlinkRelationshipByLinkRelationshipId(prodLinkRel);
				prodDa.setBformatAttr(fa);
				prodDa.setSeqNum(copyValue(stagingDa.getSeqNum()));
				prodDa.setDisplayWidth(copyValue(stagingDa.getDisplayWidth()));

				if(stagingDa.getBlinkRelationshipByNestedParentLinkRelId() != null){
					BlinkRelationship nestedParentLinkRel = getLinkRelationship(stagingDa.getBlinkRelationshipByNestedParentLinkRelId().getLinkRelationshipId(), bsession);
					BmasterRepository nestedParentLinkRep = nestedParentLinkRel.getBmasterRepository();
					// Falls back to the staging repository itself when it is not flagged as
					// staging or has no production partner.
					BmasterRepository productionNestedParentRep = nestedParentLinkRep;

					if( (nestedParentLinkRep.getStagingProductionInd() != null) &&  (nestedParentLinkRep.getStagingProductionInd().intValue() == 1  )  &&
							(nestedParentLinkRep.getStagingProdPartnerRepoId() != null)){
						MasterDetailObject productionNestedParentMdo = repositoryFacade.getMasterDetail( nestedParentLinkRep.getStagingProdPartnerRepoId(),  bsession);
						productionNestedParentRep = productionNestedParentMdo.getMasterRepository();
					}
					// A production link is found by the staging name plus " Production". If none
					// exists, it is created and stored here, and the nested parent's own display
					// attributes are copied through this same method.
					BlinkRelationship productionNestedParentLinkRel = this.getLinkRelationship(nestedParentLinkRel.getName() + " Production", bsession);
					if(productionNestedParentLinkRel == null){

						productionNestedParentLinkRel = this.copyLinkRelationshipMain(nestedParentLinkRel, productionNestedParentRep, fmtAttrMgr,bsession);
						ArrayList<BlinkChildRepository> childRepList = new ArrayList<BlinkChildRepository>();
						ArrayList<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();
						ArrayList<BlinkDisplayAttr> linkDisplayAttrList2 = new ArrayList<BlinkDisplayAttr>();
						ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
						ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
						ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
						ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

						copyLinkRelationshipJoinConditions(nestedParentLinkRel, linkJoinConditionList,fmtAttrMgr,bsession );
						copyLinkRelationshipDisplayAttrs(nestedParentLinkRel, productionNestedParentLinkRel,linkDisplayAttrList2,fmtAttrMgr,bsession,session );
						copyLinkRelationshipLinkOperations(nestedParentLinkRel,productionNestedParentLinkRel,linkOperationList,fmtAttrMgr,bsession,session);
						BmasterRepository childRep = getChildLinkRep(nestedParentLinkRel, bsession);
						if(childRep != null){
							MasterDetailObject productionChildRep = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(),  bsession);
							if( (childRep != null) &&  (childRep.getStagingProductionInd() != null)  &&  (childRep.getStagingProductionInd().intValue() == 1  )  && (childRep.getStagingProdPartnerRepoId() != null)){
								productionChildRep = repositoryFacade.getMasterDetail( childRep.getStagingProdPartnerRepoId(),  bsession);
							}
							BlinkChildRepository stagingChildLinkRep = getChildLinkRepObj(nestedParentLinkRel);
							copyLinkRelationshipChildRep(childRepList,productionChildRep, nestedParentLinkRel, stagingChildLinkRep,linkOperationList,linkDisplayAttrList2,fmtAttrMgr, bsession, session);
						}
						productionNestedParentLinkRel = repositoryFacade.storeLinkRelationship(productionNestedParentLinkRel, childRepList,linkJoinConditionList,linkDisplayAttrList2,linkOperationList,newOrUpdatedPropertyList ,deletedPropertyIdList,customPropertyRuleObjectList,bsession);
					}
					prodDa.setBlinkRelationshipByNestedParentLinkRelId(productionNestedParentLinkRel);
				}

				stagingDa.getBlinkRelationshipByNestedChildLinkRelId();
				linkDisplayAttrList.add(prodDa);
			}

		}


	}

	/**
	 * Copies a staging link relationship onto the production partner of its parent repository and
	 * stores the copy, all inside one transaction. A null link returns before any session is
	 * opened.
	 */
	public void promoteLinkRelationshipToProduction(BlinkRelationship linkRel,  Bsession bsession )	 throws CatalogException {

		CustomHibernateSession chSession = null;
		Transaction trx = null;
		try
		{
			getLogger().log(Level.INFO, "Enter ");

			if(linkRel == null){
				return;
			}
			RepositoryFacade repositoryFacade;
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();

			trx = session.beginTransaction();
			BmasterRepository parentRep = linkRel.getBmasterRepository();
			// Only a parent flagged as staging (indicator 1) that names a production partner is
			// promoted. Otherwise the transaction commits with nothing written.
			if( (parentRep != null) && ((parentRep.getStagingProductionInd() != null)) && (parentRep.getStagingProductionInd().intValue() == 1  )  &&
					(parentRep.getStagingProdPartnerRepoId() != null)){

				repositoryFacade = RepositoryFacade.getNewInstance();
				MasterDetailObject productionParentRep = repositoryFacade.getMasterDetail(parentRep.getStagingProdPartnerRepoId(),  bsession);
				if(productionParentRep != null){

					FmtAttrManager fmtAttrMgr = FmtAttrManager.getInstance();
					BlinkRelationship prodLinkRel = copyLinkRelationshipMain(linkRel, productionParentRep.getMasterRepository(), fmtAttrMgr,bsession);
					ArrayList<BlinkChildRepository> childRepList = new ArrayList<BlinkChildRepository>();
					ArrayList<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();
					ArrayList<BlinkDisplayAttr> linkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
					ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
					ArrayList<Bproperty> deletedPropertyIdList = new ArrayList<Bproperty>();
					ArrayList<Bproperty> newOrUpdatedPropertyList = new ArrayList<Bproperty>();
					ArrayList<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();

					copyLinkRelationshipJoinConditions(linkRel, linkJoinConditionList,fmtAttrMgr,bsession);
					// The display attribute and operation lists are filled before the child
					// repository copy, which is given the same lists.
					copyLinkRelationshipDisplayAttrs(linkRel, prodLinkRel,linkDisplayAttrList,fmtAttrMgr,bsession,  session);
					copyLinkRelationshipLinkOperations(linkRel,prodLinkRel,linkOperationList,fmtAttrMgr,bsession, session);

					BmasterRepository childRep = getChildLinkRep(linkRel, bsession);
					if(childRep != null){
						// Defaults to the child's own repository. It is replaced by the production
						// partner only when the child itself is a staging repository with a
						// partner.
						MasterDetailObject productionChildRep = repositoryFacade.getMasterDetail(childRep.getMasterRepositoryId(),  bsession);
						if( (childRep != null) && ((childRep.getStagingProductionInd() != null)) && (childRep.getStagingProductionInd().intValue() == 1  )  &&
								(childRep.getStagingProdPartnerRepoId() != null)){
							productionChildRep = repositoryFacade.getMasterDetail( childRep.getStagingProdPartnerRepoId(),  bsession);
						}
						BlinkChildRepository stagingChildLinkRep = getChildLinkRepObj(linkRel);
						copyLinkRelationshipChildRep(childRepList,productionChildRep, linkRel,stagingChildLinkRep,linkOperationList,linkDisplayAttrList,fmtAttrMgr,bsession, session);
					}

					// The property and custom rule lists are passed empty, so no property changes
					// are stored with the production link.
					prodLinkRel = repositoryFacade.storeLinkRelationship(prodLinkRel, childRepList, linkJoinConditionList,
							linkDisplayAttrList, linkOperationList, newOrUpdatedPropertyList ,deletedPropertyIdList,customPropertyRuleObjectList, bsession);

				}
			}
			trx.commit();


		}
		catch(Exception e)  {
			// Any failure, including one before the transaction began (trx still null), rolls back
			// through handleSessionException and is rethrown as CatalogException.
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);			 		
			}  catch (Exception ee){
				getLogger().severe("Session EXCEPTION:  "+ ee.getMessage() );
			};
			Object msgArgs[] = new Object[] {};	 
			throw new CatalogException( "repositoryLink.facade",
					"repository.data.facade.error.storeLinkRelationship",
					msgArgs ,   e,  bsession);
		} finally {
			// A failure while closing also throws, and that exception replaces any exception
			// already leaving the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e)  {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object msgArgs[] = new Object[] {};			
				throw new CatalogException( "repositoryLink.facade",
						"repository.data.facade.error.storeLinkRelationship",
						msgArgs,   e,  bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Only the first child repository the set's iterator returns is compared. An empty or null set
	 * yields false.
	 */
	public boolean isChildRepoInLink(BlinkRelationship linkRelationship, MasterRepositoryObject masterRepositoryObj, Bsession bsession) throws Exception{
		boolean isChild = false;
		Set<BlinkChildRepository> childRepoSet = linkRelationship.getBlinkChildRepositories();
		// force load
		if(isSetInitialized(childRepoSet) == false){
			linkRelationship = getLinkRelationship(linkRelationship.getLinkRelationshipId(), true, bsession );
			childRepoSet = linkRelationship.getBlinkChildRepositories();
		}

		if(childRepoSet != null){
			Iterator<BlinkChildRepository> iter = childRepoSet.iterator();
			if(iter.hasNext()){
				BlinkChildRepository linkChildRepo = iter.next();
				if(linkChildRepo.getBmasterRepository().getRepositoryId().intValue() == masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue()){
					isChild = true;
				}
			}
		}
		return isChild;

	}	

	/**
	 * displayAttrIdMap works as a set of format attribute ids (key equals value). An id already
	 * present is skipped and each new id is recorded, so an attribute is added at most once across
	 * calls sharing the map. When dynDisplayAttrList is null, ids are still recorded.
	 */
	private static void addDynAttrToUserPreference(List<BuserPrefDisplayAttr> dynDisplayAttrList, MasterRepositoryObject linkedRepo, BlinkRelationship linkRelationship,
			HashMap<Long, Long> displayAttrIdMap){

		Iterator<BformatAttr> attriter = linkedRepo.getDynCtrlFmtAttrSet().iterator();
		while(attriter.hasNext()){
			BformatAttr  bAttr = attriter.next();
			if(displayAttrIdMap.containsKey(bAttr.getFormatAttrId()) ){
				continue;
			}
			BuserPrefDisplayAttr userPrefDisplayAttr = new BuserPrefDisplayAttr();
			userPrefDisplayAttr.setBformatAttr(bAttr);
			userPrefDisplayAttr.setBlinkRelationship(linkRelationship);

			if(bAttr != null && bAttr.getFormatAttrId() != null){						
				displayAttrIdMap.put( bAttr.getFormatAttrId(),  bAttr.getFormatAttrId() );
			}
			if(dynDisplayAttrList != null){
				dynDisplayAttrList.add(userPrefDisplayAttr);
			}
		}
	}	

	/**
	 * Returns the link relationships whose parent is parentRepoId, sorted by name. An unreachable
	 * parent repository yields an empty list rather than an exception.
	 */
	public List<BlinkRelationship> getRepositorySecurityLinkRelationshipList(Long parentRepoId, boolean checkSecurity, boolean reload, Bsession bsession) throws CatalogException {

		List<BlinkRelationship> parentLinkRelationshipList = new ArrayList<BlinkRelationship>();

		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - parentRepositoryId: " + parentRepoId);
			chSession = new CustomHibernateSession(this.factory, null);
			Session session = chSession.getSession();

			List<BlinkRelationship> tempLinkRelationshipList = null;
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria>   sortCriteria   = new ArrayList<SortCriteria>();

			boolean addToCache = false;
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			if( tempLinkRelationshipList == null ){

				addToCache = true;

				BmasterRepository parent = repositoryFacade.getMasterRepositoryLite(parentRepoId, bsession);
				if (parent == null) {
					return parentLinkRelationshipList;
				}

				SearchCriteria mySearchCriteria  = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentRepoId);
				searchCriteria.add(mySearchCriteria);

				SearchCriteria excludeSecuritySubTypeSearchCriteria = new SearchCriteria("subTypeCode", "=", "99");
				searchCriteria.add(excludeSecuritySubTypeSearchCriteria);

				SortCriteria mySort = new SortCriteria("name");
				mySort.setAscending();
				sortCriteria.add(mySort);

				tempLinkRelationshipList = DataAccessHelper.executeQuery(bsession, session,
						new BlinkRelationship(),
						searchCriteria,
						sortCriteria);
			}

			if (tempLinkRelationshipList != null)	{
				Iterator<BlinkRelationship> tempLinkRelationshipIterator = tempLinkRelationshipList.iterator();
				while (tempLinkRelationshipIterator.hasNext())	{

					BlinkRelationship linkRelationship = tempLinkRelationshipIterator.next();

					// Each query result is fetched again through getLinkRelationship, and the
					// refetched object is what gets returned and checked.
					linkRelationship =  getLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession );

					// check if the user has available child repositories 
					boolean childrenVisible = true;
					// With checkSecurity, a link is dropped if any one of its child repositories
					// comes back null from getMasterRepositoryLite. Without it, every link is
					// kept.
					if (checkSecurity) 	{
						Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
						Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
						while (linkChildIterator.hasNext())	{
							BlinkChildRepository linkChildRepository = linkChildIterator.next();
							BmasterRepository child = repositoryFacade.getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), bsession);
							if (child == null) {
								childrenVisible = false;
							}
						}
					}
					if (childrenVisible) {
						parentLinkRelationshipList.add(linkRelationship);
					}
				}			
			}
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			Object[] msgArgs = { parentRepoId };			
			throw new CatalogException( "repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", msgArgs,   e,  bsession);
		}	finally {
			// A failure on close is rethrown as CatalogException with the same message key as a
			// query failure.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch(Exception e)  {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				
				Object msgArgs[] = new Object[] {parentRepoId};			
				throw new CatalogException( "repositoryLink.facade", "repository.facade.error.getParentLinkRelationshipList", msgArgs,   e,  bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");

		return parentLinkRelationshipList;
	}		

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
