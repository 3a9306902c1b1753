package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupLanguage;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BhiddenObject;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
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
 * Facade for storing and deleting groups together with their user, capability, hidden-tab and
 * language links. Each public method opens its own CustomHibernateSession and closes it in
 * finally.
 */
public class AdminFacade extends BaseFacade
{
  private SessionFactory factory;

  private static EnvironmentManager env = EnvironmentManager.getInstance();

  /**
   * Saves the group and replaces its link rows inside one transaction, then returns the same
   * bgroup with its in-memory link sets updated. A null userList removes every member. A null
   * capability, hidden-tab or language argument leaves those links alone, while an empty one
   * removes them.
   */
  public Bgroup storeGroup(Bgroup bgroup,
                           List<Buser> userList, List<Bcapability> capabilityList, HashMap<String, String> hiddenAttrTabIdToObjTypeNameMap, List<Blanguage> languageList,
                           Bsession bsession)
                           throws CatalogException
  {
    Transaction trx = null;
    CustomHibernateSession chSession = null;

    try
    {
      chSession = new CustomHibernateSession (this.factory);
      Session session = chSession.getSession ();

      this.getLogger().log(Level.INFO, "Enter - bgroup: " + bgroup.getName());

      trx = session.beginTransaction();

      //
      // Make sure no other object already has this name
      //
      StringBuffer errorMsg = new StringBuffer();
      // The helper appends details to errorMsg, which are then passed into the duplicate-name
      // message.
      if (DataAccessHelper.doCheckObjectDuplicateName(bgroup.getName(), bgroup.getGroupId(), bgroup, null, bsession, errorMsg))
        throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", new Object[]
                                        {bgroup.getName(), errorMsg.toString()}, bsession);


      // Let's try to prevent a user and group from having the same name unless properties says otherwise
      String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames").trim();

      // Only the value "true", in any case, allows a group to share a name with a user login. Any
      // other value rejects the save when a login matches.
      if (!allowIdenticalNames.equalsIgnoreCase("true"))
      {
          // select * from buser where login = 'bgroup.getName()'
          ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
          SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", bgroup.getName());
          searchCriteria.add (mySearchCriteria);

          ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

          List<Buser> buserList = DataAccessHelper.executeQuery (bsession, session, new Buser (), searchCriteria, sortCriteria);

          if (buserList.size() != 0)
              throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicateUserName", new Object[]
                                      {bgroup.getName()}, bsession);
      }

      //
      // Operacja Create?
      //
      if (bgroup.getGroupId() == null)
      {
        //
        // Sprawdzimy uprawnienia
        //

        boolean canCreate = SecurityFacade.getInstance().canCreateObject("Bgroup", bsession);

        if (!canCreate) // Uzytkownik nie ma uprawnien by to zrobic
        {
          String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
          throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup.getName()}, bsession);
        }

        //
        // Setup in-memory attributes
        //
        bgroup.setUuid (DataAccessHelper.generateUUID ());

        // Creator and creation time are set only on the create path. An update keeps the stored
        // values.
        bgroup.setCreatedBy (bsession.getBuser ().getUserId ());
        bgroup.setCreationDatetime (new java.sql.Timestamp (System.currentTimeMillis ()));
      }
      else
      {
        //
        // Operacja Update
        //
        //
        // Sprawdzimy uprawnienia
        //
        if (!bgroup.canEdit())
        {
          String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
          throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup.getName()}, bsession);
        }

        Bgroup duplicate = this.getGroup(bgroup.getName(), bsession, false);

        // Another group already holds this name. The group's own record is excluded by comparing
        // ids.
        if (duplicate != null && duplicate.getGroupId().intValue() != bgroup.getGroupId().intValue())
           throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", new Object[]
                                        {bgroup.getName()}, bsession);
            
        if(bgroup.getGroupId() != null)
        {
            // An id that has no row in the table is cleared, so saveOrUpdate below inserts a new
            // row instead of updating a missing one.
            if(!DataAccessHelper.objectExists (bgroup, "groupId", bgroup.getGroupId(), bsession, session))
            {
                // convert to create
                bgroup.setGroupId(null);
            }
        }
      }

      //
      // Setup in-memory attributes
      //
      bgroup.setLastUpdateBy (bsession.getBuser ().getUserId ());
      // Last-update fields are set on both the create and update paths.
      bgroup.setLastUpdateDatetime (new java.sql.Timestamp (System.currentTimeMillis ()));

      //
      // Store in table
      //
      session.saveOrUpdate(bgroup);
      
      // Store existing seq numbers before deleting them
      HashMap<Long, Long> groupUserSeqNumMap = new HashMap<Long, Long>();
      // The sequence numbers must be read from the in-memory members before the delete below
      // removes those rows. Otherwise every member would lose its order.
      if (bgroup.getBgroupUsers() != null)
      {
          Iterator< BgroupUser > iter = bgroup.getBgroupUsers().iterator();
          while (iter.hasNext())
          {
              BgroupUser gu = iter.next();
              groupUserSeqNumMap.put(gu.getBuser().getUserId(), gu.getSequenceNum());
          }
      }

      //
      // Usunmy wszystkich uczestinkow tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupUser gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

      // The delete above always runs, so a null userList leaves the group with no members.
      if (userList != null)
      {
        Set<BgroupUser> groupUserSet = new HashSet<BgroupUser>();

        //
        // Przypiszemy uzytkownikow do grupy
        //
        Iterator< Buser > userIterator = userList.iterator ();
        while (userIterator.hasNext ())
        {
          Buser buser = userIterator.next ();

          // Users who were not members before keep the null sequence number. Returning members get
          // their old value back, looked up by user id.
          BgroupUser groupUser = new BgroupUser (bgroup, buser, null);
          // restore existing seq number
          Long oldGroupUserSeqNum = groupUserSeqNumMap.get(buser.getUserId());
          if (oldGroupUserSeqNum != null)
              groupUser.setSequenceNum(oldGroupUserSeqNum);
          session.save (groupUser);

          groupUserSet.add (groupUser);
        }

        // Aktualizujemy w pamieci
        bgroup.setBgroupUsers (groupUserSet);
	  }
      else
      {
        bgroup.setBgroupUsers (new HashSet<BgroupUser>());
      }
      
      //
      // If capability list is passed then attach all
      // capabilities to the group
      //
      if (capabilityList != null && capabilityList.size() > 0)
      {
          // Delete all of the existing GroupCapabilities
          // only if they are not system-capabilities!
          DataAccessHelper.sessionDelete (session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd < 4) and gu.bgroup.groupId", "id", bgroup.getGroupId ());

          // Only links to capabilities with typeInd below 4 are deleted above, so links with
          // higher typeInd stay in the table. They are not in this in-memory set, however, which
          // holds only the capabilities passed in.
          Set< BgroupCapability > groupCapabilitySet = new HashSet< BgroupCapability >();
          //
          // Przypiszemy capabilities do Bgroup
          //	Iterate through the capability list and attach them to bgroup
          Iterator< Bcapability > capIterator = capabilityList.iterator ();
          while (capIterator.hasNext ())
          {
            Bcapability bcapability = capIterator.next ();

            BgroupCapability groupCapability = new BgroupCapability (bgroup, bcapability );

             session.save (groupCapability);

             groupCapabilitySet.add (groupCapability);
          }
          // update the groupCapabilites in memory
          bgroup.setBgroupCapabilities (groupCapabilitySet);
      }
      else if(capabilityList != null && capabilityList.size() == 0) // an empty list means all capabilities were removed, so delete everything!
        DataAccessHelper.sessionDelete (session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd < 4) and gu.bgroup.groupId", "id", bgroup.getGroupId ());

      // Only the map keys are read. Each key must parse as a Long tab id; otherwise the
      // NumberFormatException rolls the whole save back and is reported as a storeGroup error.
      if (hiddenAttrTabIdToObjTypeNameMap != null && hiddenAttrTabIdToObjTypeNameMap.size() > 0)
      {
          // Delete all of the existing hidden tabs
          DataAccessHelper.sessionDelete (session, "from BhiddenObject ho where ho.bgroup.groupId", "id", bgroup.getGroupId ());

          Set< BhiddenObject > groupHidenTabSet = new HashSet< BhiddenObject >();
          //
          //	Iterate through the hidden attribute tab ids and attach them to bgroup
          Iterator<String> objIdIterator = hiddenAttrTabIdToObjTypeNameMap.keySet().iterator();
          String objId = "";
          while (objIdIterator.hasNext ())
          {
            objId = objIdIterator.next ();

            // Every hidden object created here is stored with the type "BattrTab".
            BhiddenObject hiddenObject = new BhiddenObject(bgroup, "BattrTab", new Long(objId));

             session.save (hiddenObject);

             groupHidenTabSet.add (hiddenObject);
          }
          // update the hidden objects in memory
          bgroup.setBhiddenObjects (groupHidenTabSet);
      }
      else if(hiddenAttrTabIdToObjTypeNameMap != null && hiddenAttrTabIdToObjTypeNameMap.size() == 0) // an empty map means all hidden tabs were removed, so delete everything!
        DataAccessHelper.sessionDelete (session, "from BhiddenObject ho where ho.bgroup.groupId", "id", bgroup.getGroupId ());

      if (languageList != null && languageList.size() > 0)
      {
          // Delete all of the existing languages
          // for this group
          DataAccessHelper.sessionDelete (session, "from BgroupLanguage gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

          Set< BgroupLanguage > groupLanguageSet = new HashSet< BgroupLanguage >();
          //
          // Przypiszemy languages to Bgroup
          //	Iterate through the language list and attach them to bgroup
          Iterator< Blanguage > langIterator = languageList.iterator ();
          while (langIterator.hasNext ())
          {
            Blanguage blanguage = langIterator.next ();

            BgroupLanguage groupLanguage = new BgroupLanguage (blanguage, bgroup);

             session.save (groupLanguage);

             groupLanguageSet.add (groupLanguage);
          }
          // update the groupLanguages in memory
          bgroup.setBgroupLanguages (groupLanguageSet);
      }
      else if(languageList != null && languageList.size() == 0) // this means that the user just removed all languages, so delete everything!
        DataAccessHelper.sessionDelete (session, "from BgroupLanguage gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

      // Nothing is written until this commit. Any earlier exception rolls back the group row and
      // all link changes together.
      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e)
    {
      this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());

      try
      {
        DataAccessHelper.handleSessionException (trx);
      }
      catch (Exception ee)
      {
        this.getLogger().severe ("Session EXCEPTION:  " + ee.getMessage ());
      }

      // CatalogExceptions pass through unchanged, so duplicate and privilege messages reach the
      // caller as thrown. Other exceptions are wrapped as a generic storeGroup error.
      if (e instanceof CatalogException)
      {
        throw (CatalogException) e;
      }
      throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", new Object[]
                                                                                              {bgroup.getName ()}, e, bsession);
    }
    finally
    {
      // If closing fails, the CatalogException thrown here replaces any exception already leaving
      // the catch block.
      try
      {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e)
      {
        this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());
        throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", new Object[]
                                                                                                {bgroup.getName ()}, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO, "Exit");

    return bgroup;
  }

  /**
   * Removes the group's security grants and links, then its home config, then the group row.
   * Returns true or throws.
   */
  public boolean deleteGroup(Bgroup bgroup, Bsession bsession) throws CatalogException
  {
    boolean returnValue = true;

    Transaction trx = null;
    CustomHibernateSession chSession = null;

    try
    {
      chSession = new CustomHibernateSession (this.factory);
      Session session = chSession.getSession ();

      this.getLogger().log(Level.INFO, "Enter - bgroup: " + bgroup.getName());

      trx = session.beginTransaction();

      //
      // Sprawdzimy uprawnienia
      //

      if (!bgroup.canDelete ())
      {
        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
        throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup.getName()}, bsession);
      }

      //
      // The Administrator group (id 1) cannot be deleted
      //
      if (bgroup.getGroupId ().intValue () == 1)
      {
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup.Administrator", new Object[]
                                        {bgroup.getName()}, bsession);
      }

      //
      // Usun nadawanie uprawnien do obiektow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BobjSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do atrybutow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BattrSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do wpisow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BitemSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla uzytkownikow przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupUser gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla capabilities przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupCapability gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun ukryte obiekty przypisane do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BhiddenObject gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla languages przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupLanguage gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      // The first transaction commits the link and security deletes before deleteHomeConfig runs.
      // If the later delete of the group row fails, the rows removed here stay deleted.
      DataAccessHelper.commitHibernateTrx(trx);

    deleteHomeConfig(null, bgroup, bsession);
      
    // A second transaction on the same session removes the group row itself. This happens only
    // after the home config is gone.
    trx = session.beginTransaction();

      //
      // Usun obiekt typu Bgroup
      //
      DataAccessHelper.sessionDelete (session, "from Bgroup g where g.groupId", "id", bgroup.getGroupId ());

      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e)
    {
      this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());

      try
      {
        DataAccessHelper.handleSessionException (trx);
      }
      catch (Exception ee)
      {
        this.getLogger().severe ("Session EXCEPTION:  " + ee.getMessage ());
      }

      throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                              {bgroup.getName ()}, e, bsession);
    }
    finally
    {
      try
      {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e)
      {
        this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                        {}, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO, "Exit");

    return returnValue;
  }

  /**
   * Same steps as deleteGroup(Bgroup), but the group is first loaded by id. Returns true or
   * throws.
   */
  public boolean deleteGroup(Long groupId, Bsession bsession) throws CatalogException
  {
    boolean returnValue = true;

    Transaction trx = null;
    CustomHibernateSession chSession = null;

    try
    {
      chSession = new CustomHibernateSession (this.factory);
      Session session = chSession.getSession ();

      this.getLogger().log(Level.INFO, "Enter - groupId: " + groupId);

      trx = session.beginTransaction();

      // Let's get the bgroup with the groupId from the db
      // select * from bgroup where groupId = groupId
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("groupId", "=", groupId);
      searchCriteria.add (mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      Bgroup bgroup = null;

      List<Bgroup> groupList = DataAccessHelper.executeQuery (bsession, session, new Bgroup(), searchCriteria, sortCriteria);

      // A group is used only when exactly one row matches. Otherwise bgroup stays null and the
      // privilege error below is thrown, with an empty name.
      if (groupList.size() == 1) bgroup = groupList.get(0);
      
      //
      // Sprawdzimy uprawnienia
      //

      if (bgroup == null || !bgroup.canDelete ())
      {
        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
        throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup == null ? "" : bgroup.getName()}, bsession);
      }
      
      // The loaded group is detached and pending changes are flushed. After this, the session no
      // longer tracks the instance whose rows are removed by the HQL deletes below.
      session.evict(bgroup);
      
      session.flush();
      
      //
      // The Administrator group (id 1) cannot be deleted
      //
      if (groupId.intValue() == 1)
      {
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup.Administrator", new Object[]
                                        {groupId}, bsession);
      }

      //
      // Usun nadawanie uprawnien do obiektow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BobjSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do atrybutow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BattrSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do wpisow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BitemSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla uzytkownikow przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupUser gu where gu.bgroup.groupId", "id", groupId);

      //
      // Usun mapowanie dla capabilities przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupCapability gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun ukryte obiekty przypisane do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BhiddenObject gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla languages przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupLanguage gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      // The link deletes are committed here, in their own transaction, before the home config is
      // removed. A failure after this point does not restore them.
      DataAccessHelper.commitHibernateTrx(trx);

    deleteHomeConfig(null, bgroup, bsession);

    trx = session.beginTransaction();

      //
      // Usun obiekt typu Bgroup
      //
      DataAccessHelper.sessionDelete (session, "from Bgroup g where g.groupId", "id", groupId);

      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e)
    {
      this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());

      try
      {
        DataAccessHelper.handleSessionException (trx);
      }
      catch (Exception ee)
      {
        this.getLogger().severe ("Session EXCEPTION:  " + ee.getMessage ());
      }

      // Every exception is wrapped here, including the privilege and Administrator
      // CatalogExceptions, so the caller sees a generic deleteGroup error that carries the
      // original as its cause.
      throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                             {groupId}, e, bsession);
    }
    finally
    {
      try
      {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e)
      {
        this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                             {}, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO, "Exit");

    return returnValue;
  }

}
