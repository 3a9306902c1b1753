package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcdcTransfer;
import com.mitevan.epim.shared.model.BcdcTransferHistory;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupLanguage;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Write-side admin operations for languages, groups, group capabilities, users and transfer
 * records. Each method opens its own Hibernate transaction and wraps unexpected errors in a
 * CatalogException.
 */
public class AdminFacade extends BaseFacade {
	private SessionFactory factory;

	public Blanguage storeLanguage(Blanguage lang, List<Bgroup> groupList, Bsession bsession) throws CatalogException {
		// A null language or a null or empty name is rejected before any session is opened.
		if (lang != null && lang.getName() != null && !lang.getName().equals("")) {
			// create hibernate session.
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - language: " + lang.getName());
				trx = session.beginTransaction();

				String attrName = lang.getName();
				Long curLangId = lang.getLanguageId();
				// Whether the language is new is decided before saving, because saveOrUpdateUUID
				// can give the object an id. The decision picks the "new" or "update" message
				// published later.
				boolean isNewLang = false;
				// on new record
				if (curLangId == null || curLangId <= 0) {
					isNewLang = true;
				}
				// check for duplicate name.
				SearchCriteria parentWhereClause = null;
				StringBuffer errorMsg = new StringBuffer();
				if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curLangId, lang, parentWhereClause, bsession, errorMsg)) {
					Object[] vargs = { attrName, errorMsg.toString() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage.duplicate", vargs, bsession);
				}

				// Clearing drops any entities already attached to this session, so saving the
				// passed-in instance does not clash with another copy of the same row.
				session.clear();
				// The returned object is used from here on. The group links below are keyed by its
				// language id.
				lang = (Blanguage) DataAccessHelper.saveOrUpdateUUID(lang, bsession, session);

				// replace groups.
				if (groupList != null && groupList.size() > 0) {
					// delete all group languages
					DataAccessHelper.sessionDelete(session, "from BgroupLanguage gu where gu.blanguage.languageId", "id",
							lang.getLanguageId());

					// A group that appears twice in the list is saved twice. The set only
					// de-duplicates by BgroupLanguage equality.
					Set<BgroupLanguage> groupLanguageSet = new HashSet<BgroupLanguage>();
					Iterator<Bgroup> groupIterator = groupList.iterator();
					while (groupIterator.hasNext()) {
						Bgroup bgroup = groupIterator.next();
						// save each group for this language
						BgroupLanguage groupLanguage = new BgroupLanguage(lang, bgroup);
						session.save(groupLanguage);
						groupLanguageSet.add(groupLanguage);
					}
					lang.setBgroupLanguages(groupLanguageSet);
					// empty list: delete all groups
				} else if (groupList != null && groupList.size() == 0) {
					DataAccessHelper.sessionDelete(session, "from BgroupLanguage gu where gu.blanguage.languageId", "id",
							lang.getLanguageId());

					Set<BgroupLanguage> groupLanguageSet = new HashSet<BgroupLanguage>();
					lang.setBgroupLanguages(groupLanguageSet);
				}

				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

				// refresh language caches.
				this.refreshLangInfoCache(bsession);

				// The cache refresh and this message happen only after the commit, so readers and
				// subscribers see the stored state.
				if (isNewLang) {
					AMQPClientHelper.getInstance().publishMetadataObjTopicMessage(lang, "new");
				} else {
					AMQPClientHelper.getInstance().publishMetadataObjTopicMessage(lang, "update");
				}
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					// lang is known to be non-null here because of the guard at the top.
					Object[] vargs = { lang.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					// An exception thrown from finally replaces any exception already leaving the
					// try block.
					Object[] vargs = { lang.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" Blanguage is null or no name.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage", vargs, bsession);
		}

		return lang;
	}

	/**
	 * Links a group to a capability. Both the group and the capability must be set.
	 */
	public BgroupCapability storeGroupCapability(BgroupCapability groupCap, Bsession bsession) throws CatalogException {
		if (groupCap != null && groupCap.getBgroup() != null && groupCap.getBcapability() != null) {
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				// open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - group: " + groupCap.getBgroup().getName() + ", capability: "
						+ groupCap.getBcapability().getName());
				trx = session.beginTransaction();

				// check if need to add.
				// first fetch existing entries for this group and capability.
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				// Existing links are looked up by group name and capability name, not by id.
				SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.name", "=", groupCap.getBgroup().getName());
				searchCriteria.add(mySearchCriteria);
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

				mySearchCriteria = new SearchCriteria("bcapability.name", "=", groupCap.getBcapability().getName());
				searchCriteria.add(mySearchCriteria);
				@SuppressWarnings("unchecked")
				List<BgroupCapability> groupCapList = DataAccessHelper.executeQuery(bsession, session,
						new BgroupCapability(), searchCriteria, sortCriteria);

				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

				// A new link is saved only when none exists. Otherwise the passed-in object is
				// returned without being saved.
				if (groupCapList == null || groupCapList.size() == 0) {
					groupCap = (BgroupCapability) DataAccessHelper.saveOrUpdateUUID(groupCap, bsession, session);
				}

				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { groupCap.getBgroup().getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroupCapability", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { groupCap.getBgroup().getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroupCapability", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" group or capability is null.");
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroupCapability", vargs, bsession);
		}

		return groupCap;
	}

	/**
	 * Updates an existing group only. Groups cannot be created here.
	 */
	public Bgroup storeSimpleGroup(Bgroup group, Bsession bsession) throws CatalogException {
		if (group != null && group.getName() != null && !group.getName().equals("")) {
			// create hibernate session.
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - group: " + group.getName());
				trx = session.beginTransaction();

				String attrName = group.getName();
				Long curAttrId = group.getGroupId();
				// check for duplicate name.
				SearchCriteria parentWhereClause = null;
				StringBuffer errorMsg = new StringBuffer();
				// The duplicate-name check runs before the id check. A new group with a name
				// already in use therefore gets the duplicate error rather than the "cannot
				// create" error.
				if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curAttrId, group, parentWhereClause, bsession, errorMsg)) {
					Object[] vargs = { attrName, errorMsg.toString() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", vargs, bsession);
				}

				// not allowed to create new ones with this method. only edit
				// existing ones.
				if (curAttrId == null || (curAttrId != null && curAttrId < 0)) {
					getLogger().severe(" cannot create new group objects with this method.");

					Object[] vargs = {};
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
				} else {
					// bsession must carry a user, whose id is recorded as the last updater.
					group.setLastUpdateBy(bsession.getBuser().getUserId());
					group.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					group = (Bgroup) DataAccessHelper.saveOrUpdateUUID(group, bsession, session);
				}
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { group.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { group.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" group is null or no name.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
		}

		return group;
	}

	/**
	 * Updates an existing user, keyed on a non-empty login. Users cannot be created here.
	 */
	public Buser storeSimpleUser(Buser user, Bsession bsession) throws CatalogException {
		if (user != null && user.getLogin() != null && !user.getLogin().equals("")) {
			// create hibernate session.
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - user: " + user.getName());
				trx = session.beginTransaction();

				String attrName = user.getLogin();
				Long curAttrId = user.getUserId();
				// An id of null, 0 or below marks the user as new for the published message. Only
				// null or a negative id is refused below, so an id of 0 is saved and announced as
				// "new".
				boolean isNewUser = false;
				// on new record
				if (curAttrId == null || curAttrId <= 0) {
					isNewUser = true;
				}
				// check for duplicate login.
				SearchCriteria parentWhereClause = null;
				StringBuffer errorMsg = new StringBuffer();
				// Duplicates are checked on the login column, not the display name.
				if (DataAccessHelper.doCheckObjectDuplicateName(attrName, "login", curAttrId, user, parentWhereClause,
						bsession, errorMsg)) {
					Object[] vargs = { attrName };
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
				}

				// not allowed to create new ones with this method. only edit
				// existing ones.
				if (curAttrId == null || (curAttrId != null && curAttrId < 0)) {
					getLogger().severe(" cannot create new user objects with this method.");

					Object[] vargs = {};
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, bsession);
				} else {

					user.setLastUpdateBy(bsession.getBuser().getUserId());
					user.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

					user = (Buser) DataAccessHelper.saveOrUpdateUUID(user, bsession, session);
				}
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

				// refresh user caches.
				DataCacheManager.removeUser(user.getUserId());
				DataCacheManager.removeUserGroups(user.getUserId());
				DataCacheManager.removeUserLogin(user.getUserId());

				if (isNewUser) {
					AMQPClientHelper.getInstance().publishUserTopicMessage(user, "new");
				} else {
					AMQPClientHelper.getInstance().publishUserTopicMessage(user, "update");
				}
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { user.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { user.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" user is null or no login.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, bsession);
		}

		return user;
	}

	/**
	 * Stores a transfer record as given. Only null is rejected, and there is no name or duplicate
	 * check.
	 */
	public BcdcTransfer storeCdcTransfer(BcdcTransfer cdc, Bsession bsession) throws CatalogException {
		if (cdc == null) {
			getLogger().severe(" cdc is null.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
		} else {
			Transaction trx = null;
			CustomHibernateSession chSession = null;

			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();

				getLogger().finest("Enter ");
				trx = session.beginTransaction();

				// Plain saveOrUpdate is used here, not the UUID helper used for the other objects.
				session.saveOrUpdate(cdc);
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					// There is no name to put in the message, so an empty argument fills its slot.
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			}
			getLogger().finest("Exit");
		}
		return cdc;
	}

	/**
	 * Same flow as storeCdcTransfer, applied to the history record.
	 */
	public BcdcTransferHistory storeCdcTransferHistory(BcdcTransferHistory cdc, Bsession bsession) throws CatalogException {
		if (cdc == null) {
			getLogger().severe(" cdc is null.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
		} else {
			Transaction trx = null;
			CustomHibernateSession chSession = null;

			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();

				getLogger().finest("Enter ");
				trx = session.beginTransaction();

				session.saveOrUpdate(cdc);
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			}
			getLogger().finest("Exit");
		}
		return cdc;
	}

}
