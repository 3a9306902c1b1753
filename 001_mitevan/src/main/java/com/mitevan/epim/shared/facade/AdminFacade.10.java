package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BhiddenObject;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade over user, group, capability and language lookups. Public methods open their own
 * Hibernate session or JDBC connection, close it with closeIfLocal in finally, and wrap any
 * failure in a CatalogException.
 */
@SuppressWarnings("unchecked")
public class AdminFacade extends BaseFacade
{
  private SessionFactory factory;



  /**
   * Returns the tabs of the given profile that any of the session user's groups hides. The result
   * keeps the order of the profile's tab list (sorted by name). It is empty, never null, for the
   * system user, a profile with no tabs, or a user with no groups.
   */
  public ArrayList<BattrTab> getUserHiddenTabList(Long profileId, Bsession bsession) throws CatalogException
  {
    ArrayList<BattrTab> userHiddenTabList = new ArrayList<BattrTab>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      org.hibernate.Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());

      // the system user has no hidden tabs
      boolean isSystemUser = SecurityFacade.getInstance().isSystemUser(bsession);
      if (isSystemUser)
        return userHiddenTabList;

      // The tab list is read first, so the per-group hidden-object queries only run when there is
      // something to match against.
      List<BattrTab> attrTabList = ProfileFacade.getInstance().getAttrTabList(profileId, "name", bsession);
      if (attrTabList != null && attrTabList.size() > 0)
      {
        // Keyed by tab id, so a tab hidden by several groups is counted once. Only the presence of
        // a key matters; the stored name is not read.
        HashMap<Long, String> hiddenTabMap = new HashMap<Long, String>();

        List<Bgroup> userGroupList = getUserGroupList(bsession.getBuser().getUserId(), bsession);
        // A user with no groups skips this block and returns the empty list at the end.
        if (userGroupList != null && userGroupList.size() > 0)
        {
          Iterator<Bgroup> iter = userGroupList.iterator();
          while (iter.hasNext())
          {
            Bgroup group = iter.next();
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria=new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // One query per group, each filtered on that group's id with no sort order.
            List<BhiddenObject> hiddenObjList = DataAccessHelper.executeQuery(bsession, session, new BhiddenObject(), searchCriteria,  sortCriteria);
            if (hiddenObjList != null)
            {
              Iterator<BhiddenObject> hoIter = hiddenObjList.iterator();
              while (hoIter.hasNext())
              {
                BhiddenObject hiddenObj = hoIter.next();
                // Hidden objects of other types are ignored; only "BattrTab" entries hide tabs.
                if (hiddenObj.getObjName().equals("BattrTab"))
                  hiddenTabMap.put(hiddenObj.getObjId(), hiddenObj.getObjName());
              }
            }
          }

          // No group hides any tab, so the scan of the profile's tabs is skipped.
          if (hiddenTabMap.size() <= 0)
            return userHiddenTabList;

          Iterator<BattrTab> iterator = attrTabList.iterator();
          BattrTab attrTab = null;
          while  (iterator.hasNext())
          {
            attrTab = iterator.next();
            if (hiddenTabMap.get(attrTab.getAttrTabId()) != null)
            {
              userHiddenTabList.add(attrTab);
            }
          }
        }
      }
      else
      {
        return userHiddenTabList;
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = { profileId };
      throw new CatalogException("admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, bsession);
    } finally {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {profileId};
        throw new CatalogException("admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, bsession);
      }
    }
    // Early returns above skip this log line, but the finally block still closes the session.
    getLogger().log(Level.INFO, "Exit");
    return userHiddenTabList;
  }


  /**
   * Returns the capabilities of a group, read under the system user's session whatever the caller
   * is. The result is null, not empty, when the group-capability query returns null.
   */
  public List<Bcapability> loadGroupCapabilityList(Long groupId) throws Exception
  {
    List<Bcapability> capabilityList = null;
    CustomHibernateSession chSession = null;
    // Both the queries and any CatalogException use this system session, not a caller session.
    Bsession bsession = DataAccessHelper.getSystemUserSession();
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter ");


      ArrayList<SearchCriteria> sCriterias = new ArrayList<SearchCriteria>();
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      // group 1 gets every capability
      if (groupId != null && groupId.longValue() == 1)
      {
        capabilityList = DataAccessHelper.executeQuery(bsession, session, new Bcapability(), sCriterias, sortCriteria);
      }
      else
      {
        SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
        sCriterias.add(mySearchCriteria);


        List<BgroupCapability> gCapabilityList = DataAccessHelper.executeQuery(bsession, session, new BgroupCapability(), sCriterias, sortCriteria);
        // A group with no capability rows yields an empty list here.
        if (gCapabilityList != null)
        {
          capabilityList = new ArrayList<Bcapability>();
          Iterator<BgroupCapability> gcIter = gCapabilityList.iterator();
          while (gcIter.hasNext())
          {
            BgroupCapability groupCap = gcIter.next();
            // Order follows the group-capability query, which has no sort criteria.
            capabilityList.add(groupCap.getBcapability());
          }
        }
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {""};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
    }
    finally
    {
      try
      {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {""};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return capabilityList;
  }

  /**
   * Returns the capability names the session user holds through any group. Key and value are both
   * the name, so callers use the map as a set; a name granted by several groups appears once.
   */
  public HashMap<String, String> getCapabilityHashMap(Bsession bsession) throws CatalogException
  {
    HashMap<String, String> groupCapabilityMap = new HashMap<String, String>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());

      boolean isSystemUser = SecurityFacade.getInstance().isSystemUser(bsession);
      if (isSystemUser)
      {
        // The system user is checked against group 1, the id that loadGroupCapabilityList treats
        // as holding every capability.
        List<Bcapability> capabilityList = DataCacheManager.getGroupCapabilityList(new Long(1L));
        if (capabilityList != null)
        {
          Iterator<Bcapability> gcIter = capabilityList.iterator();
          while (gcIter.hasNext())
          {
            Bcapability capability = gcIter.next();
            groupCapabilityMap.put(capability.getName(), capability.getName());
          }
        }
      }
      else
      {
        List<Bgroup> userGroupList = getUserGroupList(bsession.getBuser().getUserId(), bsession);
        if (userGroupList != null && userGroupList.size() > 0)
        {
          Iterator<Bgroup> iter = userGroupList.iterator();
          while (iter.hasNext())
          {
            Bgroup group = iter.next();
            // Capability lists come from DataCacheManager, so no query runs here per group.
            List<Bcapability> capabilityList = DataCacheManager.getGroupCapabilityList(group.getGroupId());
            if (capabilityList != null)
            {
              Iterator<Bcapability> cIter = capabilityList.iterator();
              while (cIter.hasNext())
              {
                Bcapability cap = cIter.next();
                groupCapabilityMap.put(cap.getName(), cap.getName());
              }
            }
          }
        }
      }

    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {""};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
    }
    finally {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {""};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return groupCapabilityMap;
  }

  /**
   * Returns the languages available to the given user. The system user gets every language from
   * getLanguageList; other users get only active languages linked to one of their groups, ordered
   * by sequence_num.
   */
  public List<Blanguage> getUserLanguageList(Buser user, Bsession bsession) throws CatalogException
  {
    List<Blanguage> languageList = new ArrayList<Blanguage>();
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());


      List<Blanguage> allLanguageList = getLanguageList(bsession);


      // The system-user test uses the user argument, while the log line above names the session
      // user; the two may differ.
      boolean isSystemUser = DataAccessHelper.isSystemUser(user, bsession);
      if (!isSystemUser)
      {
        // The user id is the only bound parameter. The language is matched through the user's
        // group memberships in B_GROUP_USER.
        String sql = "select l.language_id from B_LANGUAGE l, B_GROUP_LANGUAGE gl where l.active_ind=1 and l.language_id=gl.language_id and gl.group_id in (select group_id from B_GROUP_USER where user_id = ?) order by l.sequence_num";
        st = conn.prepareStatement(sql);
        st.setLong(1, user.getUserId().longValue());
        rs = st.executeQuery();
        while (rs.next())
        {
          int langId = rs.getInt(1);
          // Ids are resolved against the list already loaded above instead of reading each
          // language row.
          languageList.add(getLanguageFromList(allLanguageList, langId));
        }
        rs.close();
        st.close();
      }
      else
      {
        languageList.addAll(allLanguageList);
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {""};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
    }
    finally
    {
      // The result set and statement may already be closed by the normal path; closing a closed
      // JDBC object again has no effect.
      if (rs != null)
        try { rs.close(); } catch (Exception e) {}
      if (st != null)
        try { st.close(); } catch (Exception e) {}
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {""};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return languageList;
  }

  /**
   * Linear search for the first language whose id equals langId. Returns null when the list is
   * null, empty, or has no match.
   */
  private static Blanguage getLanguageFromList(List<Blanguage> allLanguageList, int langId) throws Exception
  {
    Blanguage retLang = null;

    boolean found = false;

    if (allLanguageList != null && allLanguageList.size() > 0)
    {
      Iterator<Blanguage> iter = allLanguageList.iterator();
      while (iter.hasNext() && (!found))
      {
        Blanguage thisLang = iter.next();
        if (thisLang.getLanguageId().intValue() == langId)
        {
          found = true;
          retLang = thisLang;
        }
      }
    }

    return retLang;
  }

  /**
   * Returns the users who belong to the named group. Order follows the membership query, which has
   * no sort criteria. The list is empty, not null, when the group has no members.
   */
  public List<Buser> getGroupUserList(String groupName, Bsession bsession)  throws CatalogException
  {
    List<Buser> userList = new ArrayList<Buser>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - groupName: " + groupName);


      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria=new SearchCriteria("bgroup.name", "=", groupName);
      searchCriteria.add(mySearchCriteria);
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      long startTime = System.currentTimeMillis();
      // Only the member user ids are selected, not whole membership rows.
      StringBuffer sqlBuf = new StringBuffer(" select obj.buser.userId ");
      List<Long> groupUserIdList = (List<Long>) DataAccessHelper.executeQueryWithSelect(bsession, session, new BgroupUser(), sqlBuf,  searchCriteria, sortCriteria);
      if (groupUserIdList != null) {
        getLogger().info("groupUserIdList PTime = " + (System.currentTimeMillis() - startTime) + " size = " + groupUserIdList.size());
      } else {
        getLogger().info("groupUserIdList PTime = " + (System.currentTimeMillis() - startTime) + " empty list");
      }

      startTime = System.currentTimeMillis();
      if (groupUserIdList != null && groupUserIdList.size() > 0)
      {

        HashMap<Long, Buser> usersMap = new HashMap<Long, Buser>();
        searchCriteria = new ArrayList<SearchCriteria>();
        sortCriteria = new ArrayList<SortCriteria>();
        // Every user is loaded once with no criteria and indexed by id. Each member lookup is then
        // a map read instead of a query per member.
        List<Buser> tmpUserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);

        Buser tmpUser = null;
        if (tmpUserList != null && tmpUserList.size() > 0)
        {
          Iterator<Buser> userIterator = tmpUserList.iterator();
          while (userIterator.hasNext())
          {
            tmpUser = userIterator.next();
            usersMap.put(tmpUser.getUserId(), tmpUser);
          }
        }

        Buser userObj = null;
        Long userId = null;
        Iterator<Long> groupUserIdIterator = groupUserIdList.iterator();
        while (groupUserIdIterator.hasNext())
        {
          userId = groupUserIdIterator.next();
          // A member id with no matching user row is skipped.
          userObj = (Buser)usersMap.get(userId);
          if (userObj != null)
            userList.add(userObj);
        }
        usersMap.clear();
        usersMap = null;
        getLogger().info("userList PTime = " + (System.currentTimeMillis() - startTime) + " size = " + userList.size());
      }


    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {groupName};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupUserList", vargs, e, bsession);
    }
    finally
    {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {groupName};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupUserList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return userList;
  }

  /**
   * Delegates with no session to use.
   */
  public List<Bgroup> getUserGroupList(Long userId, Bsession bsession) throws CatalogException
  {
    return getUserGroupList(userId, bsession, null);
  }

  /**
   * Returns the groups the user belongs to, in the order of the membership query. The result is
   * empty, not null, when the user has none.
   */
  public List<Bgroup> getUserGroupList(Long userId, Bsession bsession, Session sessionToUse) throws CatalogException
  {
    List<Bgroup> groupList = new ArrayList<Bgroup>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - userId: " + userId);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria=new SearchCriteria("buser.userId", "=", userId);
      searchCriteria.add(mySearchCriteria);
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      List<BgroupUser> userGroupList = DataAccessHelper.executeQuery(bsession, session, new BgroupUser(), searchCriteria, sortCriteria);
      Iterator<BgroupUser> userGroupIterator = userGroupList.iterator();
      while (userGroupIterator.hasNext())
      {
        BgroupUser userGroup = userGroupIterator.next();

        searchCriteria = new ArrayList<SearchCriteria>();
        mySearchCriteria=new SearchCriteria("groupId", "=", userGroup.getBgroup().getGroupId());
        searchCriteria.add(mySearchCriteria);
        // One group query per membership row, reusing the empty sort list.
        List<Bgroup> groupForUserList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
        // A group is added only when its id matches exactly one row; zero or several matches drop
        // it silently.
        if (groupForUserList.size() == 1)
          groupList.add((Bgroup)groupForUserList.get(0));
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {userId};
      throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
    }
    finally {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {userId};
        throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return groupList;
  }

  public List<Bgroup> getUserGroupList(String login, Bsession bsession) throws CatalogException
  {
    return getUserGroupList(login, bsession, null);
  }

}
