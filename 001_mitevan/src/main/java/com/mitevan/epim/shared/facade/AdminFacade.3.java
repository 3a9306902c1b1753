package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Administration facade within Epim.
 */
public class AdminFacade extends BaseFacade {

   private SessionFactory factory;
   private static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Creates the user when userId is null, otherwise updates it. Then it replaces all of the
	 * user's group memberships with groupList, clears the user's cache entries and publishes a
	 * "new" or "update" message. It returns the same buser instance, which carries the assigned
	 * userId after the save.
	 */
	public Buser storeUser(Buser buser, List<Bgroup> groupList, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());
		try {
         chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			boolean isNewUser = false;
         // A userId of zero or below counts as new only for the published message. The create
         // branch below runs only when userId is null, so such an id goes through the edit
         // branches.
         if ((buser.getUserId() == null) || (buser.getUserId() <= 0)) {
            isNewUser = true;
         }
			
         // Login uniqueness is checked here only on create. The edit path does its own check
         // against other user ids further down.
         if ((buser.getUserId() == null) && DataAccessHelper.objectExists(buser, "login", buser.getLogin(), bsession, session)) {
         	Object[] vargs = {buser.getLogin()};
         	throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
         }

         //user name and group name may be identical only if sys prop is set to allow it 
			String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames").trim();
			// Unless the property is "true" (case ignored), a user is refused whenever a group
			// already has a name equal to its login. This applies on create and on update alike.
			if(!allowIdenticalNames.equalsIgnoreCase("true")) {
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", buser.getLogin());
					searchCriteria.add(mySearchCriteria);
					ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
					List<Bgroup> bgroupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
					
					if (bgroupList.size() != 0) {
						Object[] vargs = {buser.getLogin()};
						throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicateGroupName", vargs, bsession);
				}
			}
			
         boolean isCreatingFromldap= false;
         if (buser.getUserId() == null) {
            boolean canCreate = false;
            // Users flagged with ldapInd 1 skip the create privilege check. They count as created
            // from LDAP only when bsession has no logged-on user with an id. In that case the
            // audit fields are filled with the new user's own id once it has been assigned.
            if (buser.getLdapInd()!=null && buser.getLdapInd().longValue()==1L) {
               canCreate = true;
               buser.setPswd("password");
               if (bsession==null || bsession.getBuser()==null || bsession.getBuser().getUserId() == null) {
                  isCreatingFromldap = true;
               }
            }else {
               canCreate = SecurityFacade.getInstance().canCreateObject("Buser", bsession);
            }
            if (!canCreate) {
               String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
               Object[] vargs = {msg, buser.getLogin()};
               throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
            }
            buser.setUuid(DataAccessHelper.generateUUID());

            // With no session, 1 is recorded as the creator.
            if (isCreatingFromldap){
               buser.setCreatedBy(new Long(1));
            }else if (bsession!=null) {
               buser.setCreatedBy(bsession.getBuser().getUserId());
            }else {
               buser.setCreatedBy(new Long(1));
            }
            buser.setCreationDatetime(new Timestamp(System.currentTimeMillis()));

            // A new user's password is always stored encoded. A null password stays null.
            String encryptedPassword = null;
            if (buser.getPswd()!=null) {
               encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
            }
            buser.setPswd(encryptedPassword);
         } else if ((buser.getUserId() == 1) && DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
            if (!buser.getLogin().equalsIgnoreCase("system")) {
               String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
               Object[] vargs = {msg, buser.getLogin()};
               throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
            }
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", buser.getLogin());
            searchCriteria.add(mySearchCriteria);
            List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            if (userList.size() == 1) {
               Buser oldUser = userList.get(0);
               // The stored value is already encoded. When the caller passes that value back
               // unchanged, it is kept as is; a different value is treated as a new plain password
               // and encoded.
               if (!buser.getPswd().trim().equals(oldUser.getPswd().trim())) {
                  String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
                  buser.setPswd(encryptedPassword);
               }
               trx = session.beginTransaction();
               // The loaded copy is evicted so that saveOrUpdate of the caller's instance with the
               // same id does not clash with it in the Hibernate session.
               session.evict(oldUser);
               buser.setLastUpdateBy(bsession.getBuser().getUserId());

               if (buser.getUuid()==null || buser.getUuid().length() == 0){
                  buser.setUuid(DataAccessHelper.generateUUID());
               }
               session.saveOrUpdate(buser);
               DataAccessHelper.commitHibernateTrx(trx);
            }
         } else if (! (buser.canEdit()) || (buser.getUserId() == 1)) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);				
				Object[] vargs = {msg, buser.getLogin()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
         else {
         	//ensure login is unique - only one occurrence of login
         	Buser duplicate = getUser(buser.getLogin(), bsession);
            // Another user with the same login but a different id means a duplicate. Finding the
            // user itself is allowed.
            if (duplicate != null && duplicate.getUserId().intValue() != buser.getUserId().intValue()) {
               Object[] vargs = {buser.getName()};
               throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
            }
         	//ensure user being edited exists
         	if ((buser.getUserId() != null) && ! DataAccessHelper.objectExists(buser, "userId", buser.getUserId(), bsession, session)){
         		// An id that no longer exists is cleared, so the saveOrUpdate below inserts a new
         		// row instead of updating a missing one.
         		buser.setUserId(null);
         	}
			   ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", buser.getUserId());
            searchCriteria.add(mySearchCriteria);
   			List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
   			if (userList.size() == 1) {
   				Buser oldUser = userList.get(0);
               // A null stored password compares as "", so any non-empty incoming password gets
               // encoded.
               String oldEncryptedPassword = "";
               if (oldUser.getPswd()!=null) {
                  oldEncryptedPassword=oldUser.getPswd().trim();
               }
   				if (!buser.getPswd().trim().equals(oldEncryptedPassword)) {
   					String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
   					buser.setPswd(encryptedPassword);
   				}
               session.evict(oldUser);
   			}
			}

         if (isCreatingFromldap){
            buser.setLastUpdateBy(new Long(1));
         }else {
            // Without a session, the user's own id is used for both audit fields.
            Long uId = buser.getUserId();
            if (bsession!=null) {
               uId = bsession.getBuser().getUserId();
            }
            buser.setCreatedBy(uId);
            buser.setLastUpdateBy(uId);
         }
			buser.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			
         if (buser.getUuid()==null || buser.getUuid().length() == 0){
         	buser.setUuid(DataAccessHelper.generateUUID());
         }
			// The user is saved and committed first, so that its userId exists before the group
			// links below refer to it.
			trx = session.beginTransaction();
         session.saveOrUpdate(buser);
         DataAccessHelper.commitHibernateTrx(trx);

         //delete all user-group associations
         trx = session.beginTransaction();
			// Memberships are replaced, not merged. All existing links are deleted before the new
			// ones are written.
			DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", buser.getUserId());
			
			//store new user-group associations
			if (groupList != null) {
				Set<BgroupUser> userGroupSet = new HashSet<BgroupUser>();
            Iterator<Bgroup> groupIterator = groupList.iterator();
            // sequenceNum follows the order of groupList, starting at 0. For example, three groups
            // get 0, 1 and 2.
            long seq = 0L;
            while (groupIterator.hasNext()) {
               Bgroup bgroup = groupIterator.next();
					BgroupUser userGroup = new BgroupUser(bgroup, buser, null);
					userGroup.setSequenceNum(new Long(seq++));
               session.save(userGroup);
					userGroupSet.add(userGroup);
				}
				buser.setBgroupUsers(userGroupSet);
			} else {
            // A null groupList leaves the user with no group memberships.
            buser.setBgroupUsers(new HashSet<BgroupUser>());
			}
			
			//a user created from ldap becomes its own creator and updater
         if (isCreatingFromldap) {
            buser.setLastUpdateBy(buser.getUserId());
            buser.setCreatedBy(buser.getUserId());
            session.saveOrUpdate(buser);
         }
			
         DataAccessHelper.commitHibernateTrx(trx);

			//remove user's details from data cache manager
         DataCacheManager.removeUser(buser.getUserId());
         DataCacheManager.removeUserGroups(buser.getUserId());
         DataCacheManager.removeUserLogin(buser.getUserId());

         // notify upstream publishing that the user data has changed
         if (isNewUser) {
            AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "new");
         } else {
            AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "update");
         }
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions, such as the duplicate and privilege errors above, reach the
			// caller unchanged. Anything else is wrapped with the login.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
			}
		}
		finally {
			// An exception thrown from this finally block replaces any exception already leaving
			// the try block.
			try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return buser;
	}

	/*
	 * Deletes the given user
	 */
	public boolean deleteUser(Buser buser, Bsession bsession) throws CatalogException {
		
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
         chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());
			
			if (! buser.canDelete()) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);				
				Object[] vargs = {msg, buser.getLogin()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
			//ensure user to be deleted is not the system one
			if (buser.getUserId() == 1) {
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.system", vargs, bsession);
			}
			//ensure user to be deleted is not the currently logged on one
			if (buser.getUserId().intValue() == bsession.getBuser().getUserId().intValue()) {
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.current", vargs, bsession);
			}
			
			// Sessions, text search config and the object, attribute and item security rows are
			// removed in one transaction.
			trx = session.beginTransaction();
			
			// Remove all register sessions for user
			DataAccessHelper.sessionDelete(session, "from Bsession s where s.buser.userId", "id", buser.getUserId());
			
			// Delete rows from text search config table associated with user
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfig s where s.buser.userId", "id", buser.getUserId());
			
			DataAccessHelper.sessionDelete(session, "from BobjSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BattrSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BitemSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);
			
			//delete all saved sets and entries related to user
			SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
			// Saved sets and preferences are removed through their own facades one at a time, not
			// by a bulk delete.
			List<BsavedSet> savedSetList = savedSetFacade.getSavedSetList(buser.getUserId(), null, bsession);
			Iterator<BsavedSet> savedSetIterator = savedSetList.iterator();
			while (savedSetIterator.hasNext()) {
				BsavedSet savedSet = savedSetIterator.next();
				savedSetFacade.deleteSavedSet(savedSet, bsession);
			}
			
			//delete all user preferences and user preference entries related to user
			UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
			List<BuserPreference> userPrefList = userPrefFacade.getUserPreferenceList(buser.getUserId(), null, null, bsession);
			Iterator<BuserPreference> userPrefIterator = userPrefList.iterator();
			while (userPrefIterator.hasNext()) {
				BuserPreference userPref = userPrefIterator.next();
				userPrefFacade.deleteUserPreference(userPref, bsession);
			}
			
			//delete all user-group associations
	      trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);

         // delete impersonation
			trx = session.beginTransaction();
			// Impersonation rows are removed in both directions: those belonging to the user and
			// those naming it as the impersonated user.
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.buser.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.impersonateUserId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);

         // remove home config data
         deleteHomeConfig(buser, null, bsession);

         //delete user object itself
         trx = session.beginTransaction();
         // Deleted only after every dependent table above has been cleared for this id.
         DataAccessHelper.sessionDelete(session, "from Buser u where u.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);
			
			//remove user's details from data cache manager
         DataCacheManager.removeUser(buser.getUserId());
         DataCacheManager.removeUserGroups(buser.getUserId());
         DataCacheManager.removeUserLogin(buser.getUserId());

         // notify upstream publishing that the user has been removed
         AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "delete");
      }
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {buser.getLogin()};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
		}		
		finally {
			try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
	    return returnValue;
	}

    /**
     * delete user and its dependent data 
     * @param userId - ID of the user to be deleted
     * @return -true; failures are thrown as CatalogException
     */
	public boolean deleteUser(Long userId, Bsession bsession) throws CatalogException {
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
         chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - userId: " + userId);
			
			trx = session.beginTransaction();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", userId);
	 		searchCriteria.add(mySearchCriteria);
	 		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	 		Buser buser = null;
	 		List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
	 		if (userList.size() == 1) {
	 			buser = userList.get(0);
	 		}
			
	 		// A missing user and one that cannot be deleted produce the same error.
	 		if ((buser == null) ||  (! buser.canDelete())) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);				
				Object[] vargs = {msg, (buser == null) ? "" : buser.getLogin()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
            // The loaded user is detached and pending changes are flushed, so the session holds no
            // managed copy of the row that the later deletes remove.
            session.evict(buser);
			session.flush();
			//ensure user to be deleted is not the system one
			if (userId == 1) {
				Object[] vargs = {userId};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.system", vargs, bsession);
			}
			
			
			//ensure user to be deleted is not the currently logged on one
			if (userId.intValue() == bsession.getBuser().getUserId().intValue()) {
				Object[] vargs = {userId};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.current", vargs, bsession);
			}
			
			// Remove all register sessions for user
			DataAccessHelper.sessionDelete(session, "from Bsession s where s.buser.userId", "id", buser.getUserId());
			
			DataAccessHelper.sessionDelete(session, "from BobjSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BattrSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BitemSecurity os where os.buser.userId", "id", buser.getUserId());
            
			// Delete rows from the dependent tables
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr s where s.textSearchConfigAttrId in (select s2.textSearchConfigAttrId from BtextSearchConfigAttr s2 where s2.btextSearchConfig.buser.userId = " + buser.getUserId() + ")");
			DataAccessHelper.sessionDelete(session, "from BtscLevel s where s.tscLevelId in (select s2.tscLevelId from BtscLevel s2 where s2.btextSearchConfig.buser.userId = " + buser.getUserId() + ")");
			// Delete rows from text search config table associated with user
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfig s where s.buser.userId", "id", buser.getUserId());

			// Everything deleted since the user was loaded commits together here.
			DataAccessHelper.commitHibernateTrx(trx);
			
			//delete all saved sets and entries related to user
			SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
			List<BsavedSet> savedSetList = savedSetFacade.getSavedSetList(buser.getUserId(), null, bsession);
			Iterator<BsavedSet> savedSetIterator = savedSetList.iterator();
			while (savedSetIterator.hasNext()) {
				BsavedSet savedSet = savedSetIterator.next();
				savedSetFacade.deleteSavedSet(savedSet, bsession);
			}
			
			//delete all user preferences and user preference entries related to user
			UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
			List<BuserPreference> userPrefList = userPrefFacade.getUserPreferenceList(buser.getUserId(), null, null, bsession);
			Iterator<BuserPreference> userPrefIterator = userPrefList.iterator();
			while (userPrefIterator.hasNext()) {
				BuserPreference userPref = userPrefIterator.next();
				userPrefFacade.deleteUserPreference(userPref, bsession);
			}
			
			//delete all user-group associations
	      trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", userId);
			DataAccessHelper.commitHibernateTrx(trx);

         // delete impersonation
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.buser.userId", "id", userId);
			DataAccessHelper.commitHibernateTrx(trx);
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.impersonateUserId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);

         // remove home config data
         deleteHomeConfig(buser, null, bsession);

         //delete user object itself
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from Buser u where u.userId", "id", userId);
			DataAccessHelper.commitHibernateTrx(trx);
			
			//remove user's details from data cache manager
         DataCacheManager.removeUser(userId);
         DataCacheManager.removeUserGroups(userId);
         DataCacheManager.removeUserLogin(userId);

         // notify upstream publishing that the user has been removed
         AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "delete");
      }
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {userId};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
		}		
		finally {
			try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
	    return returnValue;
	}

}
