/*
 * Loads, saves and deletes import configurations together with their per-repository details and
 * each detail's links and columns, using Hibernate sessions opened per call from one session
 * factory. Every public database operation follows the same shape: open a CustomHibernateSession,
 * run DataAccessHelper queries built from SearchCriteria lists, check the caller's read permission
 * on the configuration's start repository, and close the session with closeIfLocal in a finally
 * block, wrapping other exceptions in CatalogException with a message key. Saving writes the
 * configuration row first, deletes its old child rows, reinserts details, links and columns with
 * fresh ids, and then remaps link parent ids. The helpers at the end only walk a detail set that
 * is already loaded, searching by start flag, order number or previous uuid.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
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
 * Shared through getInstance, while getNewInstance returns an independent object. The only
 * instance state is the factory, which is set in the constructor and only read afterwards, so
 * calls share no session state through this object.
 */
public class ImportConfigFacade extends BaseFacade {
	/**
	 * private SessionFactory instance.
	 */
	private SessionFactory factory;

	/**
	 * Component name passed first to every CatalogException raised here; the message key and its
	 * arguments follow it.
	 */
	private final static String AUDIT_COMPONENT = "repository.facade";

	/**
	 * instance to be accessed by static method
	 */
	private static ImportConfigFacade instance_ = new ImportConfigFacade();

	/**
	 * Private constructor; obtains the session factory, ignoring any failure.
	 */
	private ImportConfigFacade() {

		// If the lookup fails, nothing is logged and factory stays null for every later call on
		// this instance.
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
		}

	}

	/**
	 * Provide exclusive access to the static instance.
	 */
	public static ImportConfigFacade getInstance() {

		// The instance is created eagerly when the class is initialised, so every caller of
		// getInstance shares the same factory reference.
		return instance_;

	}

	// Creates a new, separate instance
	public static ImportConfigFacade getNewInstance() {
		// Each new instance repeats the factory lookup in its constructor, instead of copying the
		// reference from the shared instance.
		return new ImportConfigFacade();
	}
	/**
	 * Searches only the detail set already attached to the config and never queries. It looks for
	 * a detail whose start-repository indicator equals 1. A null config, a null set or no flagged
	 * detail gives null.
	 */
	private BimportConfigDetail findRootRepo(BimportConfig importConfig) throws Exception {
		BimportConfigDetail retVal = null;
		boolean found = false;

		if (importConfig != null && importConfig.getBimportConfigDetails() != null) {
			Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
			while (!found && iter.hasNext()) {

				BimportConfigDetail icd = iter.next();
				if (icd.getStartRepositoryInd() != null && icd.getStartRepositoryInd().intValue() == 1) {
					retVal = icd;
				}
			}
		}
		return retVal;
	}

	/**
	 * Permission depends only on the start repository. A null config, or one with no flagged
	 * detail, counts as readable and returns true without a query.
	 */
	private boolean userHasReadPermissionForTemplateRepo(BimportConfig importConfig, Bsession bsession, Session session)
			throws Exception {
		boolean retVal = true;
		if (importConfig != null) {
			BimportConfigDetail icd = findRootRepo(importConfig);
			if (icd != null) {
				return userHasReadPermissionForRepo(icd.getBmasterRepository().getMasterRepositoryId(), bsession,
						session);
			}
		}
		return retVal;
	}

	/**
	 * A null id returns true without a query. Otherwise the repository is looked up by
	 * masterRepositoryId. Example: one match with a non-admin user whose canRead is false gives
	 * false, and zero matches gives false even for an admin, because the admin shortcut is only
	 * reached inside the single-match branch.
	 */
	private boolean userHasReadPermissionForRepo(Long repoId, Bsession bsession, Session session) throws Exception {
		boolean retVal = true;
		if (repoId != null) {
			BaseValueObject bvo = null;
			// check the user's privilege of the import-config's master
			// repository
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria curSearchCriteria = new SearchCriteria("masterRepositoryId", "=", repoId);
			searchCriteriaList.add(curSearchCriteria);
			List<?> curRepoList = null;
			bvo = new BmasterRepository();
			curRepoList = DataAccessHelper.executeQuery(bsession, session, bvo, searchCriteriaList,
					new ArrayList<SortCriteria>());
			if (curRepoList != null && curRepoList.size() == 1) {
				// Admin users skip the canRead check on the loaded repository object. Every other
				// user depends on canRead.
				if (!DataAccessHelper.doesUserHaveAdminPrivilege(bsession.getBuser().getUserId().longValue())) {
					bvo = (BaseValueObject) curRepoList.get(0);
					if (!bvo.canRead()) {
						retVal = false;
					}
				}
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Gets the ImportConfig object by the importConfigId.
	 * 
	 * @param importConfigId
	 * @return
	 * @throws CatalogException
	 *             will throw when does not have privilege
	 */
	public BimportConfig getImportConfig(Long importConfigId, Bsession bsession) throws CatalogException {

		// Always asks for the full detail tree.
		return getImportConfig(importConfigId, true, bsession);
	}

	/**
	 * Returns null when no config has the id, throws foundMoreThanOne when several do, and throws
	 * errorNoPrivilege when the start repository is unreadable. When detail is true, the details
	 * and each detail's links and columns are loaded in the same session before the object is
	 * detached.
	 */
	public BimportConfig getImportConfig(Long importConfigId, boolean detail, Bsession bsession)
			throws CatalogException {
		BimportConfig importConfig = null;
		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter - importConfigId = " + importConfigId);

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria = new SearchCriteria("importConfigId", "=", importConfigId);
			searchCriteriaList.add(idSearchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			List<BimportConfig> importConfigList = DataAccessHelper.executeQuery(bsession, session,
					new BimportConfig(), searchCriteriaList, sortCriteriaList);

			// A result list that is empty or null skips both branches, so the method returns null
			// without throwing.
			if (importConfigList != null && importConfigList.size() == 1) {

				importConfig = importConfigList.get(0);

				// check the user's privilege of the import-config's master
				// repository
				if (!userHasReadPermissionForTemplateRepo(importConfig, bsession, session)) {
					Object[] vargs = { importConfigId };
					throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
				}

				// When detail is false the config is returned with whatever detail set the query
				// left on it; no extra child queries run.
				if (detail) {
					HashSet<BimportConfigDetail> importConfigDetailsHashSet = getImportConfigDetails(importConfig,
							bsession, session);
					importConfig.setBimportConfigDetails(importConfigDetailsHashSet);
				}

				// Detaching means later edits to the returned object are not tracked or written by
				// this session.
				session.evict(importConfig);

			} else if (importConfigList != null && importConfigList.size() > 1) {
				Object[] vargs = { importConfigId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig.foundMoreThanOne",
						vargs, bsession);
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			// A CatalogException raised above, such as the privilege or multiplicity error, passes
			// through unchanged. Any other exception is logged and wrapped with the id as the
			// message argument.
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { importConfigId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}

		} finally {
			// An exception thrown from this finally block replaces any exception already leaving
			// the try or catch, so a close failure hides the original cause from the caller.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { importConfigId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}
		}

		getLogger().finest("Exit");
		return importConfig;
	}
	
	
	/**
	 * Loads the config by id with its full detail tree, with the same privilege and multiplicity
	 * rules and the same null-on-missing result as getImportConfig.
	 */
	public BimportConfig getImportConfigWithRootRepoDetail(Long importConfigId, Bsession bsession) throws CatalogException {

		BimportConfig importConfig = null;

		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter - importConfigId = " + importConfigId);

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria idSearchCriteria = new SearchCriteria("importConfigId", "=", importConfigId);
			searchCriteriaList.add(idSearchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			List<BimportConfig> importConfigList = DataAccessHelper.executeQuery(bsession, session,
					new BimportConfig(), searchCriteriaList, sortCriteriaList);

			if (importConfigList != null && importConfigList.size() == 1) {

				importConfig = importConfigList.get(0);

				// check the user's privilege of the import-config's master
				// repository
				if (!userHasReadPermissionForTemplateRepo(importConfig, bsession, session)) {
					Object[] vargs = { importConfigId };
					throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
				}

				// Details are always loaded here, unlike the overload that takes a detail flag.
				HashSet<BimportConfigDetail> importConfigDetailsHashSet = getImportConfigDetails(importConfig, bsession,
						session);
				importConfig.setBimportConfigDetails(importConfigDetailsHashSet);

				session.evict(importConfig);

				searchCriteriaList = new ArrayList<SearchCriteria>();

				SearchCriteria searchCriteria = new SearchCriteria("startRepositoryInd", "=", new Long(1));
				searchCriteriaList.add(searchCriteria);

				searchCriteria = new SearchCriteria("bimportConfig.importConfigId", " IS NULL",
						importConfig.getImportConfigId());
				searchCriteriaList.add(searchCriteria);


				ArrayList list = (ArrayList) DataAccessHelper.executeQuery(bsession, session,
						new BimportConfigDetail(), searchCriteriaList, null);

			} else if (importConfigList != null && importConfigList.size() > 1) {
				Object[] vargs = { importConfigId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig.foundMoreThanOne",
						vargs, bsession);
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { importConfigId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { importConfigId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}
		}

		getLogger().finest("Exit");
		return importConfig;

	}

	/**
	 * Gets the ImportConfig object by the importConfigDetailId.
	 * 
	 * @param importConfigDetailId
	 * @return
	 * @throws CatalogException
	 *             will throw when does not have privilege
	 */
	public BimportConfigDetail getImportConfigDetail(Long importConfigDetailId, Bsession bsession)
			throws CatalogException {

		// Looks up one detail by its id. Permission is judged from the parent config's own detail
		// set through the start-repository flag, not from this detail's repository. No match
		// returns null and several matches throw foundMoreThanOne.
		BimportConfigDetail icd = null;

		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter - importConfigDetailId = " + importConfigDetailId);

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria = new SearchCriteria("importConfigDetailId", "=", importConfigDetailId);

			searchCriteriaList.add(idSearchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			List<BimportConfigDetail> icdList = DataAccessHelper.executeQuery(bsession, session,
					new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);

			if (icdList != null && icdList.size() == 1) {

				icd = icdList.get(0);

				// A detail whose parent config is null passes this check, because the template
				// check treats a null config as readable.
				if (!userHasReadPermissionForTemplateRepo(icd.getBimportConfig(), bsession, session)) {
					Object[] vargs = { importConfigDetailId };
					throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
				}

			} else if (icdList != null && icdList.size() > 1) {
				Object[] vargs = { importConfigDetailId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig.foundMoreThanOne",
						vargs, bsession);
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { importConfigDetailId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { importConfigDetailId };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}
		}

		getLogger().finest("Exit");
		return icd;
	}

	/**
	 * Gets a HashMap object, the key is the import config id, the value is the root repo import config detail object. Only get the import config which the session user has the permission on 
	 * 
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	private HashMap<Long, BimportConfigDetail> getImportConfigRootRepoDetailMap(Bsession bsession) throws CatalogException {
		// Collects start-repository details (indicator 1) for configs of type code 0, no type
		// code, and type code 99 through three separate queries, appended in that order. The map
		// is keyed by config id, so if one config has several flagged details, the one put last
		// replaces the earlier ones. System users get every entry; other users get only the
		// entries that pass the repository filter below.
		HashMap<Long, BimportConfigDetail> importConfigRootRepoDetailMap = new HashMap<Long, BimportConfigDetail>();

		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().finest("Enter ");

			// Computed once up front because it decides between the two branches after all three
			// queries have run.
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser(), bsession);

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria searchCriteria = new SearchCriteria("startRepositoryInd", "=", new Long(1));
			searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("bimportConfig.typeCode", "=", new Long(0));
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			ArrayList<BimportConfigDetail> importConfigDetailList = (ArrayList<BimportConfigDetail>) DataAccessHelper
					.executeQuery(bsession, session, new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);

			searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("startRepositoryInd", "=", new Long(1));
			searchCriteriaList.add(searchCriteria);
			// The IS NULL criterion carries no value; this second query matches configs whose type
			// code is unset.
			searchCriteria = new SearchCriteria("bimportConfig.typeCode", " IS NULL", null);
			searchCriteriaList.add(searchCriteria);

			sortCriteriaList = new ArrayList<SortCriteria>();
			ArrayList<BimportConfigDetail> importConfigDetailList2 = (ArrayList<BimportConfigDetail>) DataAccessHelper
					.executeQuery(bsession, session, new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);

			searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("startRepositoryInd", "=", new Long(1));
			searchCriteriaList.add(searchCriteria);
			searchCriteria = new SearchCriteria("bimportConfig.typeCode", "=", new Long(99));
			searchCriteriaList.add(searchCriteria);

			sortCriteriaList = new ArrayList<SortCriteria>();
			ArrayList<BimportConfigDetail> importConfigDetailList3 = (ArrayList<BimportConfigDetail>) DataAccessHelper
					.executeQuery(bsession, session, new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);
			
			
			// The first query's list becomes the accumulator, so a null result is replaced with an
			// empty list before the other two results are appended to it.
			if (importConfigDetailList == null) {
				importConfigDetailList = new ArrayList<BimportConfigDetail>();
			}
			
			if (importConfigDetailList2 != null && importConfigDetailList2.size() > 0) {
				importConfigDetailList.addAll(importConfigDetailList2);
			}
			
			if (importConfigDetailList3 != null && importConfigDetailList3.size() > 0) {
				importConfigDetailList.addAll(importConfigDetailList3);
			}

			// System users are not filtered by repository at all; every root detail found by the
			// three queries goes into the map.
			if (isSystemUser) {
				Iterator<BimportConfigDetail> importConfigDetailIterator = importConfigDetailList.iterator();
				BimportConfigDetail importConfigDetail = null;

				sortCriteriaList = new ArrayList<SortCriteria>();
				while (importConfigDetailIterator.hasNext()) {

					importConfigDetail = importConfigDetailIterator.next();
					importConfigRootRepoDetailMap.put(importConfigDetail.getBimportConfig().getImportConfigId(),
							importConfigDetail);

				}
				// This early return still runs the finally block, so the session is closed on this
				// path too.
				return importConfigRootRepoDetailMap;
			} else {
				if (importConfigDetailList != null && importConfigDetailList.size() > 0) {

					List<BmasterRepository> masterRepoList = null;
					HashMap<Long, BmasterRepository> masterRepoMap = new HashMap<Long, BmasterRepository>();
					BmasterRepository curRepo = null;

					// The user's master repository list is indexed by getRepositoryId, so each
					// detail is matched with one hash lookup instead of a scan of the list.
					masterRepoList = RepositoryFacade.getNewInstance().getMasterRepositoryList(bsession);
					if (masterRepoList != null) {
						Iterator<BmasterRepository> repoIter = masterRepoList.iterator();
						while (repoIter.hasNext()) {
							curRepo = repoIter.next();
							masterRepoMap.put(curRepo.getRepositoryId(), curRepo);
						}
					}

					Iterator<BimportConfigDetail> importConfigDetailIterator = importConfigDetailList.iterator();
					BimportConfigDetail importConfigDetail = null;

					sortCriteriaList = new ArrayList<SortCriteria>();
					BmasterRepository rootRepo = null;

					while (importConfigDetailIterator.hasNext()) {

						importConfigDetail = importConfigDetailIterator.next();

						rootRepo = importConfigDetail.getBmasterRepository();
						curRepo = masterRepoMap.get(rootRepo.getRepositoryId());
						// Bit test on the permitted operation. Example: value 6 gives 6 & 2 = 2,
						// so the detail is kept; value 5 gives 0, so it is dropped. A detail whose
						// repository is absent from the user's list is dropped too.
						if (curRepo != null
								&& (curRepo.getPermittedOperation().intValue() & 2) > 0) {


							importConfigRootRepoDetailMap.put(importConfigDetail.getBimportConfig().getImportConfigId(),
									importConfigDetail);

						}


					}
				}
			}
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				// No message arguments, since this lookup is not tied to a single id.
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}
		}

		getLogger().finest("Exit");
		return importConfigRootRepoDetailMap;

	}

	/**
	 * Gets a HashSet of BimportConfigDetail objects by the BimportConfig
	 * object.
	 * 
	 * @param importConfig
	 * @param bsession
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private static HashSet<BimportConfigDetail> getImportConfigDetails(BimportConfig importConfig, Bsession bsession,
			Session session) throws Exception {

		// Loads the config's details with one query, then runs two more queries per detail, one
		// for links and one for columns. A config with n details therefore costs 1 + 2n queries.
		// The config's own detail set is replaced only when at least one detail is found. An empty
		// result returns an empty set and leaves the config untouched.
		HashSet<BimportConfigDetail> importConfigDetailsHashSet = new HashSet<BimportConfigDetail>();
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
		SearchCriteria idSearchCriteria = new SearchCriteria("bimportConfig.importConfigId", "=",
				importConfig.getImportConfigId());
		searchCriteriaList.add(idSearchCriteria);

		// This empty sort list is reused by every query below, so none of these results has a
		// defined order.
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

		List<BimportConfigDetail> importConfigDetailList = DataAccessHelper.executeQuery(bsession, session,
				new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);

		if (importConfigDetailList != null && importConfigDetailList.size() > 0) {
			importConfigDetailsHashSet.addAll(importConfigDetailList);
			// Attaching the set before the loop is enough, because the loop changes the same
			// detail objects that the set holds.
			importConfig.setBimportConfigDetails(importConfigDetailsHashSet);

			Iterator<BimportConfigDetail> iter = importConfigDetailList.iterator();
			while (iter.hasNext()) {
				BimportConfigDetail icd = iter.next();
				// Clearing first means a detail with no link or column rows ends up with null
				// rather than any collection it was loaded with.
				icd.setBimportConfigLinks(null);
				icd.setBimportConfigColumns(null);

				searchCriteriaList = new ArrayList<SearchCriteria>();
				idSearchCriteria = new SearchCriteria("bimportConfigDetail.importConfigDetailId", "=",
						icd.getImportConfigDetailId());
				searchCriteriaList.add(idSearchCriteria);

				List<BimportConfigLink> importConfigLinkList = DataAccessHelper.executeQuery(bsession, session,
						new BimportConfigLink(), searchCriteriaList, sortCriteriaList);

				// The links are copied into a new HashSet, so the detail's collection never refers
				// to the query's result list.
				if (importConfigLinkList != null && importConfigLinkList.size() > 0) {
					HashSet<BimportConfigLink> importConfigLinksHashSet = new HashSet<BimportConfigLink>();
					importConfigLinksHashSet.addAll(importConfigLinkList);
					icd.setBimportConfigLinks(importConfigLinksHashSet);
				}

				searchCriteriaList = new ArrayList<SearchCriteria>();
				idSearchCriteria = new SearchCriteria("bimportConfigDetail.importConfigDetailId", "=",
						icd.getImportConfigDetailId());
				searchCriteriaList.add(idSearchCriteria);

				List<BimportConfigColumn> importConfigColumnList = DataAccessHelper.executeQuery(bsession, session,
						new BimportConfigColumn(), searchCriteriaList, sortCriteriaList);

				if (importConfigColumnList != null && importConfigColumnList.size() > 0) {
					HashSet<BimportConfigColumn> importConfigColumnsHashSet = new HashSet<BimportConfigColumn>();
					importConfigColumnsHashSet.addAll(importConfigColumnList);
					icd.setBimportConfigColumns(importConfigColumnsHashSet);
				}
			}

		}

		return importConfigDetailsHashSet;
	}

	/**
	 * Gets the ImportConfig object by the name.
	 * 
	 * @param importConfigName
	 * @return
	 * @throws CatalogException
	 *             will throw when does not have privilege
	 */
	public BimportConfig getImportConfig(String importConfigName, Bsession bsession) throws CatalogException {

		// Uses the same lookup and privilege rules as the id version, but searches by name and
		// always loads details. Unlike the id version, the returned object is not evicted from the
		// session.
		BimportConfig importConfig = null;
		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			getLogger().finest("Enter - importConfigName = " + importConfigName);

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria = new SearchCriteria("name", "=", importConfigName);
			searchCriteriaList.add(idSearchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			List<BimportConfig> importConfigList = DataAccessHelper.executeQuery(bsession, session,
					new BimportConfig(), searchCriteriaList, sortCriteriaList);

			if (importConfigList != null && importConfigList.size() == 1) {

				importConfig = importConfigList.get(0);
				// check the user's privilege of the import-config's master
				// repository
				if (!userHasReadPermissionForTemplateRepo(importConfig, bsession, session)) {
					Object[] vargs = { importConfigName };
					throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
				}

				HashSet<BimportConfigDetail> importConfigDetailsHashSet = getImportConfigDetails(importConfig, bsession,
						session);
				importConfig.setBimportConfigDetails(importConfigDetailsHashSet);


			} else if (importConfigList != null && importConfigList.size() > 1) {
				Object[] vargs = { importConfigName };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig.foundMoreThanOne",
						vargs, bsession);
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { importConfigName };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfig", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { importConfigName };
				// A close failure here is reported under the ByName key, while query failures
				// above use the plain getImportConfig key.
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigByName", vargs, e,
						bsession);
			}
		}

		getLogger().finest("Exit");
		return importConfig;

	}

	/**
	 * Gets the ImportConfig object by the given name and uuid.
	 * 
	 * @param name
	 * @param uuid
	 * @return
	 * @throws Exception
	 */
	public BimportConfig getImportConfig(String name, String uuid, Bsession bsession) throws Exception {
		// Finds the config through locateObject using the name together with the uuid. If nothing
		// is located, the permission helper receives null and returns true, so null is returned.
		// Every exception, including the no-privilege CatalogException thrown just below, is
		// wrapped again under the getImportConfigByName key with the name as its argument.
		BimportConfig returnObj = null;
		Session session = null;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - " + name);

			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(name));
			returnObj = (BimportConfig) DataAccessHelper.locateObject(new BimportConfig(), searchMap, uuid, bsession,
					session);
			// check the user's privilege of the import-config's master
			// repository
			if (!userHasReadPermissionForTemplateRepo(returnObj, bsession, session)) {
				// Reached only when a config was located, so the id used as the message argument
				// is never read from a null object.
				Object[] vargs = { returnObj.getImportConfigId() };
				throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { name };
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigByName", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { name };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigByName", vargs, e,
						bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return returnObj;
	}

	/**
	 * Stores the given import configuration.
	 * 
	 * @param importConfig
	 * @return
	 * @throws CatalogException
	 *             Thrown when an import configuration with the same name as the
	 *             given one already exists. A fix would be to change the name
	 *             of the import configuration.
	 * @throws CatalogException
	 *             Thrown when the object is empty.
	 * @throws CatalogException
	 *             Thrown when an import configuration has no name. A fix would
	 *             be to set a valid name for the object.
	 */
	public BimportConfig storeImportConfig(BimportConfig importConfig, Bsession bsession) throws CatalogException {

		// Validation happens before any session is opened. A null object, and a null or empty
		// name, each fail with their own message key.
		if (importConfig == null) {
			getLogger().severe("The object is null.");
			Object[] vargs = {};
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.emptyObj", vargs,
					bsession);
		}

		String name = importConfig.getName();
		if (name == null || name.equals("")) {
			getLogger().severe("No name.");
			Object[] vargs = {};
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.noName", vargs,
					bsession);
		}

		Long importConfigId = importConfig.getImportConfigId();
		// Only positive ids count as existing rows. For these, a non-system user who is not the
		// recorded creator may not save. A null createdBy lets the save go ahead.
		if (importConfigId != null && importConfigId > 0) {
			long curUserId = bsession.getBuser().getUserId();
			try {
			// Any exception from this check, including a failure inside isSystemUser and the
			// CatalogException thrown here, ends in the catch below and is reported as
			// noSavePermission.
			if (!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession) && importConfig.getCreatedBy() != null && curUserId != importConfig.getCreatedBy()) {
				getLogger().severe("No save permission for the importConfig object, its id is " + importConfigId);
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.noSavePermission", vargs,
						bsession);
			}
			} catch (Exception e) {
				getLogger().severe("No save permission for the importConfig object, its id is " + importConfigId);
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.noSavePermission", vargs,
						bsession);

			}
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter - ");

			// Everything from the duplicate-name check to the last child write runs in this one
			// transaction. It is committed at the end, or passed to handleSessionException on
			// failure. A duplicate name aborts before anything is written, with the name as the
			// argument.
			trx = session.beginTransaction();

			// check for a duplicate name
			if (checkDuplicateImportConfigName(importConfig, bsession, session)) {
				Object[] vargs = { name };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.duplicateName", vargs,
						bsession);
			}

			// The detail set is taken off the config so that saveOrUpdate writes the config row
			// alone. The details are written one at a time below, and the set is put back on the
			// config afterwards.
			Set<BimportConfigDetail> importConfigDetailsHashSet = importConfig.getBimportConfigDetails();
			importConfig.setBimportConfigDetails(null);

			Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
			importConfig.setLastUpdateBy(bsession.getBuser().getUserId());
			importConfig.setLastUpdateDatetime(curTimestamp);
			
			// Null or negative ids mark a new config. The id is cleared so a new one is generated,
			// and the creator, creation time and a fresh uuid are filled in. An id of 0 matches
			// neither this branch nor the permission check above.
			if (importConfigId == null || importConfigId < 0) {
				importConfig.setImportConfigId(null);
				importConfig.setCreatedBy(bsession.getBuser().getUserId());
				importConfig.setCreationDatetime(curTimestamp);
				importConfig.setUuid(DataAccessHelper.generateUUID());
			}

			// After this call, importConfig.getImportConfigId() holds the stored id that the child
			// rows below use as their foreign key.
			session.saveOrUpdate(importConfig);

			// For an existing config, every link and column row under its details is deleted
			// first, then the details themselves, so no child row is left pointing at a deleted
			// detail. The whole tree is then rebuilt from the in-memory set, so any detail, link
			// or column missing from that set is gone after the save.
			if (importConfigId != null && importConfigId > 0) {
				DataAccessHelper
						.sessionDelete(
								session,
								"from BimportConfigLink tsca where tsca.bimportConfigDetail.importConfigDetailId in (select cd.importConfigDetailId from BimportConfigDetail cd where cd.bimportConfig.importConfigId = "
										+ importConfig.getImportConfigId()
										+ ")");
				
				DataAccessHelper
				.sessionDelete(
						session,
						"from BimportConfigColumn tsca where tsca.bimportConfigDetail.importConfigDetailId in (select cd.importConfigDetailId from BimportConfigDetail cd where cd.bimportConfig.importConfigId = "
								+ importConfig.getImportConfigId()
								+ ")");
				
				DataAccessHelper
						.sessionDelete(
								session,
								"from BimportConfigDetail tsca where tsca.bimportConfig.importConfigId",
								"id", importConfig.getImportConfigId());
			}
			// Flushing sends the deletes to the database before the reinserts below run.
			session.flush();

			HashMap<Long, Long> oldIdToNewIdMap = new HashMap<Long, Long>();

			if (importConfigDetailsHashSet != null && importConfigDetailsHashSet.size() > 0) {
				Iterator<BimportConfigDetail> importConfigDetailsIterator = importConfigDetailsHashSet.iterator();
				BimportConfigDetail importConfigDetail = null;

				// A bare config holding only the id serves as the foreign-key reference for every
				// detail.
				BimportConfig curFKImportConfig = new BimportConfig();
				curFKImportConfig.setImportConfigId(importConfig.getImportConfigId());

				Long oldId = null;

				while (importConfigDetailsIterator.hasNext()) {

					importConfigDetail = importConfigDetailsIterator.next();

					// The old id is kept before it is cleared. Clearing it makes saveOrUpdate
					// insert a new detail row instead of updating the deleted one.
					oldId = importConfigDetail.getImportConfigDetailId();
					importConfigDetail.setImportConfigDetailId(null);
					importConfigDetail.setBimportConfig(curFKImportConfig);

					Set<BimportConfigLink> importConfigLinksHashSet = importConfigDetail.getBimportConfigLinks();
					importConfigDetail.setBimportConfigLinks(null);

					Set<BimportConfigColumn> importConfigColumnsHashSet = importConfigDetail.getBimportConfigColumns();
					importConfigDetail.setBimportConfigColumns(null);

					// Each detail is saved and flushed on its own, so that its new id is available
					// both for the old-to-new map and for the links and columns saved next.
					session.saveOrUpdate(importConfigDetail);
					session.flush();

					// Example: a detail that arrived with id 10 and was inserted as 57 adds the
					// entry 10 to 57. A brand-new detail that arrived with a null id adds an entry
					// with a null key.
					oldIdToNewIdMap.put(oldId, importConfigDetail.getImportConfigDetailId());

					BimportConfigDetail curFKImportConfigDetail = new BimportConfigDetail();
					curFKImportConfigDetail.setImportConfigDetailId(importConfigDetail.getImportConfigDetailId());

					// Link ids are cleared so every link is inserted fresh and attached to the new
					// detail through the id-only reference. At this point parentIcdId still holds
					// old detail ids.
					if (importConfigLinksHashSet != null && importConfigLinksHashSet.size() > 0) {

						Iterator<BimportConfigLink> it = importConfigLinksHashSet.iterator();
						BimportConfigLink importConfigLink = null;

						while (it.hasNext()) {
							importConfigLink = it.next();
							importConfigLink.setImportConfigLinkId(null);
							importConfigLink.setBimportConfigDetail(curFKImportConfigDetail);
							session.saveOrUpdate(importConfigLink);
						}
					}

					// Columns are reinserted in the same way, with cleared ids and the new detail
					// reference.
					if (importConfigColumnsHashSet != null && importConfigColumnsHashSet.size() > 0) {

						Iterator<BimportConfigColumn> it = importConfigColumnsHashSet.iterator();
						BimportConfigColumn importConfigColumn = null;

						while (it.hasNext()) {
							importConfigColumn = it.next();
							importConfigColumn.setImportConfigColumnId(null);
							importConfigColumn.setBimportConfigDetail(curFKImportConfigDetail);
							session.saveOrUpdate(importConfigColumn);
						}
					}

					session.flush();

					// The link and column sets are put back, so the returned config carries the
					// same tree it was given, now with new ids.
					importConfigDetail.setBimportConfigLinks(importConfigLinksHashSet);
					importConfigDetail.setBimportConfigColumns(importConfigColumnsHashSet);

				}

				// The caller's set object is restored on the config, holding the same detail
				// objects, which now carry their new ids.
				importConfig.setBimportConfigDetails(importConfigDetailsHashSet);

				// Second pass: parent ids on links can only be translated once every detail has
				// been inserted. Example: a link with parent 11, where detail 11 was reinserted as
				// 58, is rewritten to 58. A parent id that is absent from the map becomes null.
				importConfigDetailsIterator = importConfigDetailsHashSet.iterator();
				while (importConfigDetailsIterator.hasNext()) {

					importConfigDetail = importConfigDetailsIterator.next();

					Set<BimportConfigLink> importConfigLinksHashSet = importConfigDetail.getBimportConfigLinks();

					Long newParentIcdId = null;

					if (importConfigLinksHashSet != null && importConfigLinksHashSet.size() > 0) {

						Iterator<BimportConfigLink> it = importConfigLinksHashSet.iterator();
						BimportConfigLink importConfigLink = null;

						while (it.hasNext()) {
							importConfigLink = it.next();
							oldId = importConfigLink.getParentIcdId();
							newParentIcdId = oldIdToNewIdMap.get(oldId);

							if (newParentIcdId != null) {
								importConfigLink.setParentIcdId(newParentIcdId);
							} else {
								importConfigLink.setParentIcdId(null);
							}
							session.saveOrUpdate(importConfigLink);
						}
					}
				}

			}
			
			// Commit only after the second pass, so the remapped parent ids are part of the same
			// transaction as the inserts.
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			try {
				// A failure while handling the transaction is only logged, so the exception
				// rethrown below is still the original one.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				// Here the message argument is the cause's message, not the config's name or id.
				Object[] vargs = { e.getMessage() };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig", vargs, e,
						bsession);
			}

		} finally {

			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { e.getMessage() };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig", vargs, e,
						bsession);
			}

		}

		getLogger().finest("Exit");
		return importConfig;

	}

	
	/**
	 * Stores the given import configuration. This will save only the base even if it has children. 
	 * 
	 * @param importConfig
	 * @return
	 * @throws CatalogException
	 *             Thrown when an import configuration with the same name as the
	 *             given one already exists. A fix would be to change the name
	 *             of the import configuration.
	 * @throws CatalogException
	 *             Thrown when the object is empty.
	 * @throws CatalogException
	 *             Thrown when an import configuration has no name. A fix would
	 *             be to set a valid name for the object.
	 */
	public BimportConfig storeSimpleImportConfig(BimportConfig importConfig, Bsession bsession) throws CatalogException {

		// Uses the same validation, duplicate check and audit stamping as storeImportConfig, but
		// writes only the config row. Existing detail, link and column rows are neither deleted
		// nor rewritten.
		if (importConfig == null) {
			getLogger().severe("The object is null.");
			Object[] vargs = {};
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.emptyObj", vargs,
					bsession);
		}

		String name = importConfig.getName();
		if (name == null || name.equals("")) {
			getLogger().severe("No name.");
			Object[] vargs = {};
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.noName", vargs,
					bsession);
		}

		Long importConfigId = importConfig.getImportConfigId();
		if (importConfigId != null && importConfigId > 0) {
			long curUserId = bsession.getBuser().getUserId();
			// Existing configs may be saved only by their creator or by user id 1. Unlike
			// storeImportConfig, this check is not wrapped in a try block.
			if (curUserId != 1 && curUserId != importConfig.getCreatedBy().longValue()) {
				getLogger().severe("No save permission for the importConfig object, its id is " + importConfigId);
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.noSavePermission", vargs,
						bsession);
			}
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter - ");

			trx = session.beginTransaction();

			// check for a duplicate name
			if (checkDuplicateImportConfigName(importConfig, bsession, session)) {
				Object[] vargs = { name };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig.duplicateName", vargs,
						bsession);
			}

			importConfig.getBimportConfigDetails();
			// The detail set is cleared before the save and is not restored, so the returned
			// object has no details attached.
			importConfig.setBimportConfigDetails(null);

			Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
			importConfig.setLastUpdateBy(bsession.getBuser().getUserId());
			importConfig.setLastUpdateDatetime(curTimestamp);
			
			if (importConfigId == null || importConfigId < 0) {
				importConfig.setImportConfigId(null);
				importConfig.setCreatedBy(bsession.getBuser().getUserId());
				importConfig.setCreationDatetime(curTimestamp);
				importConfig.setUuid(DataAccessHelper.generateUUID());
			}

			// A new config gets its id from this call; the commit on the next line makes it
			// durable.
			session.saveOrUpdate(importConfig);
	
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { e.getMessage() };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig", vargs, e,
						bsession);
			}

		} finally {

			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { e.getMessage() };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.storeImportConfig", vargs, e,
						bsession);
			}

		}

		getLogger().finest("Exit");
		return importConfig;

	}

	
	/**
	 * Removes an import configuration by the given ID.
	 * 
	 * @param importConfigId
	 * @return
	 * @throws CatalogException
	 *             Thrown when an ID is empty.
	 * @throws CatalogException
	 *             Thrown when an ID is invalid.
	 * @throws CatalogException
	 *             Thrown when a problem occurs during deletion.
	 */
	public boolean deleteImportConfig(Long importConfigId, Bsession bsession) throws CatalogException {

		// A null id and a negative id fail with separate message keys before any connection or
		// session is opened. An id of 0 passes through to the delete.
		if (importConfigId == null) {
			Object[] vargs = {};
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.deleteImportConfig.emptyId", vargs,
					bsession);
		}

		if (importConfigId < 0) {
			Object[] vargs = { importConfigId.toString() };
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.deleteImportConfig.invalidId", vargs,
					bsession);
		}

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Session session = null;
		Connection conn = null;
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			// A raw JDBC connection is opened alongside the Hibernate session. It is used only to
			// read the stored table names and to drop those tables.
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			long curUserId = bsession.getBuser().getUserId();
			// Non-system users must be the config's creator. The lookup goes through
			// getImportConfig, which opens its own session and also throws errorNoPrivilege when
			// the start repository is unreadable.
			if (!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
				BimportConfig importConfig = getImportConfig(importConfigId, bsession);
				if (curUserId != importConfig.getCreatedBy().longValue()) {
					getLogger().severe(
							"No delete permission for the importConfig object, its id is " + importConfigId);
					Object[] vargs = { importConfigId };
					throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.deleteImportConfig.noPermission",
							vargs, bsession);
				}
			}
			getLogger().finest("Enter - ");
			// The transaction begins only after the permission check, so a refused delete changes
			// nothing.
			trx = session.beginTransaction();
			// remove the links and columns of the configuration details
			DataAccessHelper
					.sessionDelete(
							session,
							"from BimportConfigLink tsca where tsca.bimportConfigDetail.importConfigDetailId in (select cd.importConfigDetailId from BimportConfigDetail cd where cd.bimportConfig.importConfigId = "
									+ importConfigId + ")");

			DataAccessHelper
					.sessionDelete(
							session,
							"from BimportConfigColumn tsca where tsca.bimportConfigDetail.importConfigDetailId in (select cd.importConfigDetailId from BimportConfigDetail cd where cd.bimportConfig.importConfigId = "
									+ importConfigId + ")");
			
			// drop the import tables named in the configuration details; failures are ignored
			try {
				// The IF EXISTS phrase is added only for PostgreSQL, so on that database a table
				// that is already gone does not make the DROP fail.
				String ifExistsStr = "";
				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}
				// Characters that the driver allows in identifiers beyond letters, digits and
				// underscore. They are passed to isPlainIdentifier so that names using them are
				// still accepted.
				String extraNameChars = conn.getMetaData().getExtraNameCharacters();
				// The table names are read from the detail rows that are about to be deleted, with
				// the config id bound as a parameter. This read must happen before the detail
				// delete further down.
				String sql = "select OLD_CONTENTS_VIEW_NAME, NEW_CONTENTS_VIEW_NAME from B_IMPORT_CONFIG_DETAIL where IMPORT_CONFIG_ID = ?";
				st = conn.prepareStatement(sql);
				st.setLong(1, importConfigId.longValue());
				rs = st.executeQuery();
				String vName1 = null;
				String vName2 = null;
				while (rs.next()) {
					vName1 = rs.getString(1);
					vName2 = rs.getString(2);
					// A stored name that is not a plain identifier is logged and set to null, so
					// only names made of letters, digits, underscore and the driver's extra
					// characters are ever placed in a DROP statement. Example: a name containing a
					// space or a semicolon is skipped.
					if (vName1 != null && !isPlainIdentifier(vName1, extraNameChars)) {
						getLogger().severe("Invalid table name in import config " + importConfigId);
						vName1 = null;
					}
					if (vName2 != null && !isPlainIdentifier(vName2, extraNameChars)) {
						getLogger().severe("Invalid table name in import config " + importConfigId);
						vName2 = null;
					}
					if (vName1 != null) {
						// A table name cannot be passed to DDL as a bind parameter, which is why
						// it is concatenated here after the identifier check.
						st2 = conn.prepareStatement("Drop table " + ifExistsStr + vName1);
						st2.execute();
						st2.close();
					}
					if (vName2 != null) {
						st2 = conn.prepareStatement("Drop table " + ifExistsStr + vName2);
						st2.execute();
						st2.close();
					}
				}
			} catch (Exception e) {
			}

			// The details are deleted only after their table names have been read, and the config
			// row is deleted last. Both deletes are committed together with the earlier link and
			// column deletes.
			DataAccessHelper.sessionDelete(session, "from BimportConfigDetail tsca where tsca.bimportConfig.importConfigId",
					"id", importConfigId);
			DataAccessHelper.sessionDelete(session, "from BimportConfig tsca where tsca.importConfigId",
					"id", importConfigId);
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { importConfigId, e.getMessage() };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.deleteImportConfig", vargs, e,
						bsession);
			}

		} finally {
			// JDBC resources are closed quietly. Only a session close failure is turned into an
			// exception.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}

			if (st2 != null) {
				try {
					st2.close();
				} catch (Exception e) {
				}
			}

			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { importConfigId, e.getMessage() };
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.deleteImportConfig", vargs, e,
						bsession);
			}
			try {
				// Close failures on the JDBC connection are ignored, so they never replace the
				// method's result or exception.
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		getLogger().finest("Exit");
		// Returns true on every path that does not throw. The result does not say whether any rows
		// or tables existed.
		return true;
	}

	/**
	 * Checks for the duplicated BimportConfig object name.
	 * 
	 * @param importConfig
	 * @param bsession
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private static boolean isPlainIdentifier(String name, String extraNameChars) {
		// Example with extraNameChars "$": IMP_T1 passes, IMP$T1 passes, and IMP-T1 fails at the
		// '-'. An empty name fails, and a null extraNameChars allows only letters, digits and
		// underscore. Character.isLetterOrDigit also accepts non-ASCII letters and digits.
		if (name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_'
					&& (extraNameChars == null || extraNameChars.indexOf(c) < 0)) {
				return false;
			}
		}
		return true;
	}

	private static boolean checkDuplicateImportConfigName(BimportConfig importConfig, Bsession bsession, Session session)
			throws Exception {

		StringBuffer errorMsg = new StringBuffer();

		// Returns the helper's verdict for this name and id. True makes both store methods throw
		// duplicateName before anything is written.
		return DataAccessHelper.doCheckObjectDuplicateName(importConfig.getName(), importConfig.getImportConfigId(),
				importConfig, null, bsession, errorMsg);

	}

	

	
	
	/**
	 * Gets all the ImportConfig objects of type 0 - STANDARD template, type 99 - CATEGORY template or without a type,
	 * each with only the root repository detail. Also checks if the session user has the permission to access the
	 * import-config's master repository.
	 * 
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public List<BimportConfig> getImportConfigListWithOnlyRootRepoDetail(Bsession bsession) throws CatalogException {
		
		// Returns null when there are no configs at all. Otherwise it returns a name-sorted list,
		// which may be empty after filtering.
		ArrayList<BimportConfig> importConfigList = null;
		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter ");

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("name");
			sortCriteriaList.add(sortCriteria);

			List<BimportConfig> resultList = DataAccessHelper.executeQuery(bsession, session, new BimportConfig(),
					searchCriteriaList, sortCriteriaList);
			if (resultList != null && resultList.size() > 0) {
				// The root-detail map is built once through a call that opens its own session, so
				// the work for each config below is a map lookup.
				HashMap<Long, BimportConfigDetail> importConfigRootRepoDetailMap = getImportConfigRootRepoDetailMap(bsession);
				importConfigList = new ArrayList<BimportConfig>();
				Iterator<BimportConfig> importConfigIterator = resultList.iterator();
				BimportConfig importConfig = null;
				BimportConfigDetail rootRepoImportConfigDetail = null;

				sortCriteriaList = new ArrayList<SortCriteria>();

				HashSet<BimportConfigDetail> importConfigRootRepoDetailSet = null;
				ArrayList<BimportConfigDetail> curList = null;

				while (importConfigIterator.hasNext()) {
					importConfig = importConfigIterator.next();

					// A config is kept only if it passes the template read check, has type null, 0
					// or 99, and has an entry in the map, which already holds only root details
					// the user's repositories allow. Each kept config's detail set is replaced
					// with a one-element set holding its root detail.
					if (userHasReadPermissionForTemplateRepo(importConfig, bsession, session)) {
						if (importConfig.getTypeCode() == null || importConfig.getTypeCode().longValue() == 0 || importConfig.getTypeCode().longValue() == 99) {
							rootRepoImportConfigDetail = importConfigRootRepoDetailMap.get(importConfig.getImportConfigId());
							if (rootRepoImportConfigDetail != null) {

								curList = new ArrayList<BimportConfigDetail>();
								curList.add(rootRepoImportConfigDetail);
		
								importConfigRootRepoDetailSet = new HashSet<BimportConfigDetail>();
								importConfigRootRepoDetailSet.addAll(curList);
								importConfig.setBimportConfigDetails(importConfigRootRepoDetailSet);
								importConfigList.add(importConfig);

							}
						}
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		}

		getLogger().finest("Exit");
		return importConfigList;

	}
	
	/**
	 * Gets the list of ImportConfigs for UI listing, with their details.
	 * 
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public List<BimportConfig> getImportConfigList(Bsession bsession) throws CatalogException {
		// UI listing with details, meaning the type-filtered query and the full detail tree for
		// each config.
		boolean forUIListing = true;

		return getImportConfigList(forUIListing, bsession);
	}

	/**
	 * Gets the list of ImportConfigs with their details.
	 * 
	 * @param forUIListing -
	 *            if forUIListing is true, then get both type 0 - STANDARD
	 *            template and type 99 - CATEOGRY TEMPLATE, if forUIListing is
	 *            false, then get all the ImportConfig list
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public List<BimportConfig> getImportConfigList(boolean forUIListing, Bsession bsession) throws CatalogException {
		// Details are loaded by default.
		return getImportConfigList(forUIListing, true, bsession);
	}


	/**
	 * Gets the list of ImportConfigs.
	 * 
	 * @param forUIListing -
	 *            if forUIListing is true, then get both type 0 - STANDARD
	 *            template and type 99 - CATEOGRY TEMPLATE, if forUIListing is
	 *            false, then get all the ImportConfig list
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public List<BimportConfig> getImportConfigList(boolean forUIListing, boolean detail, Bsession bsession) throws CatalogException {

		// With detail false the result is always a list, empty if nothing passes. With detail true
		// and no rows found, it stays null.
		ArrayList<BimportConfig> importConfigList = null;

		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter ");

			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser(), bsession);

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			// For UI listing, three typeCode criteria are added (equals 0, IS NULL, equals 99),
			// each with grouping of same keys switched off. Without UI listing no criteria are
			// added, and every config is read.
			if (forUIListing) {
				getLogger().fine("forUIListing is false, so get type STANDARD or CATEGORY ImportConfig list");
				SearchCriteria searchCriteria = new SearchCriteria("typeCode", "=", new Long(0));
				searchCriteria.setGroupSameKeys(false);
				searchCriteriaList.add(searchCriteria);

				SearchCriteria searchCriteria1 = new SearchCriteria("typeCode", " IS NULL", new Long(0));
				searchCriteria1.setGroupSameKeys(false);
				searchCriteriaList.add(searchCriteria1);

				SearchCriteria searchCriteria2 = new SearchCriteria("typeCode", "=", new Long(99));
				searchCriteria2.setGroupSameKeys(false);

				searchCriteriaList.add(searchCriteria2);
			} else {
				getLogger().fine("forUIListing is false, so get all ImportConfig list");
			}

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// Configs come back ordered by name, and the filtered list below keeps that order.
			SortCriteria sortCriteria = new SortCriteria("name");
			sortCriteriaList.add(sortCriteria);

			List<BimportConfig> resultList = DataAccessHelper.executeQuery(bsession, session, new BimportConfig(),
					searchCriteriaList, sortCriteriaList);

			// Without details, each config is filtered only by the template-repository read check,
			// which uses the start-repository flag.
			if (!detail) {
				importConfigList = new ArrayList<BimportConfig>();

				if (resultList != null && resultList.size() > 0) {

					// check the user's privilege of the import-config's master
					// repository
					Iterator<BimportConfig> importConfigIterator = resultList.iterator();
					while (importConfigIterator.hasNext()) {
						BimportConfig ic = importConfigIterator.next();
						if (userHasReadPermissionForTemplateRepo(ic, bsession, session)) {
							importConfigList.add(ic);
						}
					}
				}
			}

			// This branch replaces the list entirely, so the two branches never both add to the
			// result.
			if (detail && resultList != null && resultList.size() > 0) {

				List<BmasterRepository> masterRepoList = null;
				HashMap<Long, BmasterRepository> masterRepoMap = new HashMap<Long, BmasterRepository>();
				BmasterRepository curRepo = null;
				// System users skip loading the repository list, and every config is added for
				// them.
				if (!isSystemUser) {
					masterRepoList = RepositoryFacade.getNewInstance().getMasterRepositoryList(bsession);
					if (masterRepoList != null) {
						Iterator<BmasterRepository> repoIter = masterRepoList.iterator();
						while (repoIter.hasNext()) {
							curRepo = repoIter.next();
							masterRepoMap.put(curRepo.getRepositoryId(), curRepo);
						}
					}
				}

				importConfigList = new ArrayList<BimportConfig>();
				Iterator<BimportConfig> importConfigIterator = resultList.iterator();
				BimportConfig importConfig = null;

				sortCriteriaList = new ArrayList<SortCriteria>();
				boolean addIC = true;
				while (importConfigIterator.hasNext()) {
					addIC = true;
					importConfig = importConfigIterator.next();
					// Details are loaded for every config before filtering, so configs that are
					// rejected still cost their 1 + 2n queries.
					HashSet<BimportConfigDetail> importConfigDetailsHashSet = getImportConfigDetails(importConfig, bsession,
							session);
					importConfig.setBimportConfigDetails(importConfigDetailsHashSet);
					if (!isSystemUser) {
						// For non-system users the root is the detail with import order 0, not the
						// start-repository flag. The config is kept only if that root's repository
						// is in the user's list with bit 2 of the permitted operation set.
						// Example: value 3 gives 3 & 2 = 2, so it is kept; value 4 gives 0, so it
						// is dropped; no order-0 detail also drops it.
						BimportConfigDetail rootICD = getOrderedRepoImportConfig(importConfig, 0);
						BmasterRepository rootRepo = rootICD != null ? rootICD.getBmasterRepository() : null;
						curRepo = rootRepo != null ? masterRepoMap.get(rootRepo.getRepositoryId()) : null;
						addIC = false;
						if (curRepo != null && (curRepo.getPermittedOperation().intValue() & 2) > 0) {
							addIC = true;
						}
					}
					if (addIC) {
						importConfigList.add(importConfig);
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		}

		getLogger().finest("Exit");
		return importConfigList;
	}

	/**
	 * Gets the ImportConfigs of type 0, 99 or without a type that have a detail on the given master repository.
	 * 
	 * @param masterRepositoryId
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<BimportConfig> getImportConfigListForRepostory(Long masterRepositoryId, Bsession bsession)
			throws CatalogException {

		// Returns an empty list, never null, when nothing matches. The privilege check runs first
		// on the requested repository id, and a null id passes it.
		ArrayList<BimportConfig> importConfigList = new ArrayList<BimportConfig>();

		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter ");

			// check the user's privilege
			if (! userHasReadPermissionForRepo(masterRepositoryId,bsession, session)) {
				Object[] vargs = { masterRepositoryId };
				throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
			}

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
					masterRepositoryId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// Sorting on the parent's name puts the configs into the result list in name order,
			// each at the position of its first detail.
			SortCriteria sortCriteria = new SortCriteria("bimportConfig.name");
			sortCriteriaList.add(sortCriteria);

			HashMap<Long, BimportConfig> importConfigHash = new HashMap<Long, BimportConfig>();
			List<BimportConfigDetail> resultList = DataAccessHelper.executeQuery(bsession, session,
					new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);
			if (resultList != null && resultList.size() > 0) {
				Iterator<BimportConfigDetail> importConfigDetailIterator = resultList.iterator();
				BimportConfigDetail importConfigDetail = null;

				sortCriteriaList = new ArrayList<SortCriteria>();

				while (importConfigDetailIterator.hasNext()) {

					importConfigDetail = importConfigDetailIterator.next();
					// A detail without a parent config is skipped, since there is nothing to group
					// it under.
					if (importConfigDetail == null || importConfigDetail.getBimportConfig() == null) {
						continue;
					}

					// Only configs with type null, 0 or 99 are kept.
					if ((importConfigDetail.getBimportConfig().getTypeCode() == null)
							|| (importConfigDetail.getBimportConfig().getTypeCode().intValue() == 0)
							|| (importConfigDetail.getBimportConfig().getTypeCode().intValue() == 99)) {

						// For a config's first detail, its detail set is replaced with a fresh set
						// holding only that detail, so the returned config lists only its details
						// on this repository. Later details of the same config are added to that
						// set through the map. Example: details d1 and d2 of config 7 give one
						// entry, config 7 with details d1 and d2.
						if (!importConfigHash.keySet().contains(importConfigDetail.getBimportConfig().getImportConfigId())) {
							importConfigHash.put(importConfigDetail.getBimportConfig().getImportConfigId(),
									importConfigDetail.getBimportConfig());
							importConfigList.add(importConfigDetail.getBimportConfig());

							importConfigDetail.getBimportConfig().setBimportConfigDetails(
									new HashSet<BimportConfigDetail>());
							importConfigDetail.getBimportConfig().getBimportConfigDetails().add(importConfigDetail);
						} else {
							BimportConfig importConfig = importConfigHash.get(importConfigDetail.getBimportConfig().getImportConfigId());
							importConfig.getBimportConfigDetails().add(importConfigDetail);
						}
					}

				}

			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		}

		getLogger().finest("Exit");
		return importConfigList;
	}

	/**
	 * Gets the ImportConfigs whose start repository is the given root repository, optionally filtered by type code.
	 * 
	 * @param rootRepoId
	 * @param typeCode
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<BimportConfig> getLiteImportConfigListForReposCloneConfig(Long rootRepoId, String typeCode, Bsession bsession)
			throws CatalogException {

		// Returns null, not an empty list, when no start detail matches. The read check on
		// rootRepoId runs first, and a null id passes it.
		ArrayList<BimportConfig> importConfigList = null;

		CustomHibernateSession chSession = null;
		Session session = null;

		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();

			getLogger().finest("Enter ");

			// check the user's privilege
			if (! userHasReadPermissionForRepo(rootRepoId,bsession, session)) {
				Object[] vargs = { rootRepoId };
				throw new CatalogException(AUDIT_COMPONENT, "profile.facade.errorNoPrivilege", vargs, bsession);
			}

			// set the search criteria list
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

			SearchCriteria rootRepoIdSC = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", rootRepoId);
			searchCriteriaList.add(rootRepoIdSC);

			SearchCriteria startRepositoryIndSC = new SearchCriteria("startRepositoryInd", "=", new Long(1));
			searchCriteriaList.add(startRepositoryIndSC);

			// A non-empty typeCode must parse as a long. A value such as abc raises
			// NumberFormatException, which reaches the caller as the getImportConfigList
			// CatalogException.
			if ((typeCode != null) && (typeCode.equals("") == false)) {
				Long typeCodeLong = new Long(typeCode);
				SearchCriteria typeSearchCriteria = new SearchCriteria("bimportConfig.typeCode", "=", typeCodeLong);
				searchCriteriaList.add(typeSearchCriteria);
			}

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			List<BimportConfigDetail> resultList = DataAccessHelper.executeQuery(bsession, session,
					new BimportConfigDetail(), searchCriteriaList, sortCriteriaList);

			if (resultList != null && resultList.size() > 0) {

				importConfigList = new ArrayList<BimportConfig>();

				Iterator<BimportConfigDetail> importConfigDetailIterator = resultList.iterator();
				BimportConfig importConfig = null;
				BimportConfigDetail importConfigDetail = null;
				sortCriteriaList = new ArrayList<SortCriteria>();

				while (importConfigDetailIterator.hasNext()) {

					importConfigDetail = importConfigDetailIterator.next();
					importConfig = importConfigDetail.getBimportConfig();
					// One config is added per matching detail, without removing duplicates.
					importConfigList.add(importConfig);
					
					// Both objects are detached, so later changes to them are not tracked by this
					// session.
					session.evict(importConfig);
					session.evict(importConfigDetail);					
				}
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getImportConfigList", vargs, e,
						bsession);
			}

		}

		getLogger().finest("Exit");
		return importConfigList;

	}

	
	/**
	 * Searches the config's loaded detail set for the detail whose uuid equals this detail's
	 * prevUuid, ignoring case, and stops at the first match. Null arguments, a null set, or a null
	 * or empty prevUuid give null.
	 */
	public BimportConfigDetail getPreviousImportConfigDetail(BimportConfig importConfig,
			BimportConfigDetail importConfigDetail) throws Exception {
		BimportConfigDetail returnVal = null;
		boolean found = false;

		if (importConfig != null && importConfig.getBimportConfigDetails() != null && importConfigDetail != null) {
			String prevUuid = importConfigDetail.getPrevUuid();
			if (prevUuid != null && prevUuid.length() > 0) {
				Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
				while (iter.hasNext() && !found) {
					BimportConfigDetail anIcd = iter.next();
					if (anIcd.getUuid().equalsIgnoreCase(prevUuid)) {
						found = true;
						returnVal = anIcd;
					}
				}
			}
		}

		return returnVal;
	}

	/**
	 * Finds the detail by id in the loaded set, then asks getOrderedRepoImportConfig for the order
	 * number one higher, or one lower when getPrevious is true. Example: a detail with order 3
	 * gives the order-4 detail, or the order-2 detail for previous. If no detail has that order
	 * the result is null, and an id that is not in the set also gives null.
	 */
	public BimportConfigDetail getNextOrderedRepoImportConfig(BimportConfig importConfig, Long importConfigDetailId,
			boolean getPrevious) throws Exception {
		BimportConfigDetail returnVal = null;
		boolean found = false;

		if (importConfig != null && importConfig.getBimportConfigDetails() != null && importConfigDetailId != null) {
			Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();

			while (iter.hasNext() && !found) {
				returnVal = iter.next();
				// Ids are compared by their int values, not as Long objects.
				if (returnVal.getImportConfigDetailId().intValue() == importConfigDetailId.intValue()) {
					found = true;
					int nextSeqNum = 0;
					if (getPrevious) {
						nextSeqNum = returnVal.getImportOrderNum().intValue() - 1;
					} else {
						nextSeqNum = returnVal.getImportOrderNum().intValue() + 1;
					}
					returnVal = getOrderedRepoImportConfig(importConfig, nextSeqNum);
				}
			}
		}
		// Needed because returnVal still holds the last detail iterated when no id matched.
		if (!found) {
			returnVal = null;
		}

		return returnVal;
	}

	/**
	 * Returns the first detail, in the set's iteration order, whose import order equals seqNum.
	 * Details with no order number are skipped. getImportConfigList passes 0 here to find the root
	 * detail.
	 */
	public BimportConfigDetail getOrderedRepoImportConfig(BimportConfig importConfig, int seqNum) throws Exception {
		BimportConfigDetail returnVal = null;
		boolean found = false;

		if (importConfig != null && importConfig.getBimportConfigDetails() != null) {
			Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();

			while (iter.hasNext() && !found) {
				returnVal = iter.next();
				if (returnVal.getImportOrderNum() != null && returnVal.getImportOrderNum().intValue() == seqNum) {
					found = true;
				}
			}
		}
		// Without this reset, a miss would return the last detail the loop visited.
		if (!found) {
			returnVal = null;
		}

		return returnVal;
	}

	/**
	 * Returns the repository of the first detail flagged with start indicator 1, in the set's
	 * iteration order. Returns null when no detail is flagged or the set is missing.
	 */
	public BmasterRepository getStartRepository(BimportConfig importConfig) throws Exception {
		BmasterRepository returnVal = null;
		boolean found = false;

		if (importConfig != null && importConfig.getBimportConfigDetails() != null) {
			Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();

			while (iter.hasNext() && !found) {
				BimportConfigDetail icd = iter.next();
				if (icd.getStartRepositoryInd() != null && icd.getStartRepositoryInd().intValue() == 1) {
					found = true;
					returnVal = icd.getBmasterRepository();
				}
			}
		}

		return returnVal;
	}

}
