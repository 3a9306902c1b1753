package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for master repository items: deleting a repository's items, updating item status with
 * event notification, and building lists of format attribute column names ("F_<id>") or
 * BformatAttr objects for a repository.
 */
public class RepositoryItemFacade
extends BaseFacade
{

  private SessionFactory factory;
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
  private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
  /**
   * Per-instance cache for getRepositoryAttrNameList(Long, boolean, Connection). This file only
   * adds entries and never removes them.
   */
  private java.util.Hashtable<java.lang.Long,java.util.ArrayList<String>> repositoryAttrNameMap = new java.util.Hashtable<Long, ArrayList<String>>();

  /**
   * Delete the repository items of the specified Master Repository,
   * using the specified session.
   * @param   masterRepositoryId  The id of the Master Repository whose items
   *                              are to be deleted.
   * @param   bsession            The session information.
   */
  public void deleteMasterRepositoryItems(Long masterRepositoryId, Bsession bsession)
  throws CatalogException
  {
    CustomHibernateSession chSession = null;
    Transaction trx = null;
    CustomDbConnection customConnection = null;
    getLogger().log(Level.FINE, "Enter - masterRepositoryId: "
        + masterRepositoryId);
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      // Remove the master repository items
      trx = session.beginTransaction();
      // Each step commits in its own transaction. If a step throws, the steps before it stay
      // committed and the rest are skipped. The exception is only logged and is not rethrown.
      BmasterRepositoryItem.deleteItems(masterRepositoryId, session);
      DataAccessHelper.commitHibernateTrx(trx);
      // Remove the master repository item history
      trx = session.beginTransaction();
      BrepositoryItemHistory.deleteItems(masterRepositoryId, session);
      DataAccessHelper.commitHibernateTrx(trx);
      trx = session.beginTransaction();
      // Remove master repository item snapshots
      performSnapshotDelete(masterRepositoryId, conn);
      DataAccessHelper.commitHibernateTrx(trx);
      // Remove master repository item snapshot languages
      trx = session.beginTransaction();
      performSnapshotLanguagesDelete(masterRepositoryId, bsession, conn);
      DataAccessHelper.commitHibernateTrx(trx);
      // Remove repository links and properties
      trx = session.beginTransaction();
      deleteRepositoryLinksAndPropertiesForRepository(masterRepositoryId,conn);
      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    }
    finally {
      try {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        //       Throw a custom exception class
        Object[] vargs = new Object[] { masterRepositoryId };
        // A CatalogException reaches the caller only when closing the session fails, not when a
        // delete step fails.
        throw new CatalogException ("repositoryData.facade",
          "repository.data.facade.error.deleteItem", vargs, e, bsession);
      }

      try {
        if (customConnection != null) customConnection.closeIfLocal();
      }
      catch (Exception e) {
         //ignore
      }
    }
    getLogger().log(Level.FINE, "Exit");
  }

  /**
   * Updates each item in place and returns the same list object. Items are handled one at a time,
   * each with its own connection and commit.
   */
  public ArrayList<CustomRepositoryItem> updateItemStatusList(ArrayList<CustomRepositoryItem> itemList, Bsession bsession)
  throws CatalogException
  {
    getLogger().log(Level.FINE, "Enter");
    Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
    while (itemIter.hasNext()) {
      CustomRepositoryItem item = itemIter.next();
      item = updateItemStatus(item, bsession);
    }
    getLogger().log(Level.FINE, "Exit");
    return itemList;
  }


  /**
   * Writes the item's status fields, commits, and then notifies the event handler if it is enabled
   * for the repository. Database errors are logged and rolled back rather than thrown, so the
   * status strings are still set on the returned item.
   */
  public CustomRepositoryItem updateItemStatus(CustomRepositoryItem item, Bsession bsession)
  throws CatalogException
  {
    BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    String formatTypeCode = null;
    Long itemHistoryId = null;
    CustomDbConnection customConnection = null;
    Connection conn = null;
    try {
      getLogger().log(Level.FINE, "Enter");
      RepositoryDataFacade repositoryDataFacade =
        RepositoryDataFacade.getNewInstance();
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();
      if (item.getProfileId() == null) {
        Bprofile bProfile = repositoryDataFacade.getProfile(
          item.getRepositoryId(), item.getIsMasterRepItem(), bsession);
        formatTypeCode = bProfile.getFormatTypeCode();
        item.setProfileId(bProfile.getProfileId());
      }
      else if (formatTypeCode == null) {
        formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(
          item.getProfileId(), bsession);
      }
      getLogger().fine("update status for master repository item:" +
      item.getItemId());
      mRepItem = setMRepItemStatusFields(mRepItem, item, bsession);
      // Update the object in the database.
      itemHistoryId = mRepItem.updateStatus(conn,bsession.getBuser());
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      repositoryFacade.getMasterRepository(item.getRepositoryId(),
          bsession).getMasterRepository().getName();
      // The status change is committed before any external function is invoked.
      conn.commit();

      MasterDetailObject mro = repositoryFacade.getMasterDetail(item.getRepositoryId(),
                                                                bsession);
      // Notify the external event handler when it is enabled for the repository:
      // action 2 when the item is delisted, then action 5 for every update.
      if (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile())){
      getLogger().info("Case 3 :The value of (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile() " +
						"in updateItemStatus() is - " + envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
      CustomItemId cid = new CustomItemId(item.getItemId(), itemHistoryId);
      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
      getLogger().log(Level.INFO, "invokeExternalFunction: masterRepObj.getMasterRepository().getRepositoryId() = "
						+ masterRepObj.getMasterRepository().getRepositoryId());
      if (isItemDelisted(item))
      {
        // For a delisted item, action 2 always runs before action 5.
        invokeExternalFunction(masterRepObj, cid,
                   2, null, bsession);
      }
      getLogger().log(Level.INFO, "invokeExternalFunction: ItemId = " + mRepItem.getItemId() + " HistoryId = " + itemHistoryId);
      boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid,
                   5, null, bsession);
      getLogger().log(Level.INFO, "invokeExternalFunction: syncFunctionCalled = " + syncFunctionCalled + " for repository id = " + masterRepObj.getMasterRepository().getRepositoryId());
      }
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      try {
        if (conn != null) {
          conn.rollback();
        }
      }
      catch (Exception e1) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());
      }
    }
    finally {
      try {
        if (conn != null) {
          conn.commit();
        }
      }
      catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      }

      try {
        if (customConnection != null) customConnection.closeIfLocal();
      }
      catch (Exception e) {
        // ignore
      }
    }
    // This runs after the connection is released, and also after a failure. formatTypeCode is null
    // if the failure happened before the profile lookup.
    BaseCatalog baseCatalog = CatalogFactory.getInstance().
      getCatalog(formatTypeCode, bsession);
    baseCatalog.setStatusStrings(item, bsession);
    getLogger().log(Level.FINE, "Exit");
    return item;
  }

  /**
   * Throws NullPointerException when the record state is null. In updateItemStatus that exception
   * is caught and logged.
   */
  private static boolean isItemDelisted(CustomRepositoryItem item)
  throws Exception
  {
    boolean isDelisted = false;
    // record state 3 marks a delisted item
    if (item.getRecordState().intValue() == 3)
    {
      isDelisted = true;
    }
    return isDelisted;
  }


public ArrayList<String> loadRepositoryAttrNameList(Long repositoryId, boolean isMasterRep)throws Exception{

	    // Stays null if any step fails, so the caller gets null instead of an exception.
	    ArrayList<String> returnList = null;
		CustomDbConnection customConnection = null;
		try {
		  customConnection = new CustomDbConnection();
		  Connection conn = customConnection.getConnection();
		  ArrayList<String> attrNameList = new ArrayList<String>();
		  PreparedStatement st = null;
		  if (isMasterRep)
		  {
			// For a master repository only static attributes are listed. For a customer repository
			// every mapped attribute of its master repository is listed.
			st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
			 " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
			 " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
			 " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue() + " and " +
			 "fa.STATIC_IND = 1");
		  }
		  else
		  {
			st = conn.prepareStatement("select FORMAT_ATTR_ID" +
			" from B_REPOSITORY_FMT_ATTR_MAPPING" +
			" where MASTER_REPOSITORY_ID = (select MASTER_REPOSITORY_ID " +
			"from B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = " +
			repositoryId.intValue() + ")");
		  }
		  ResultSet rs = st.executeQuery();
		  while (rs.next())
		  {
			int formatAttrId = rs.getInt(1);
			// Column names are built from the format attribute id, e.g. id 42 gives "F_42".
			String name = "F_" + formatAttrId;
			attrNameList.add(name);
		  }
		  returnList = attrNameList;
		  rs.close();
		  st.close();
		  conn.commit();
		}
		catch (Exception e) {
		}
		finally {
		  if (customConnection != null) customConnection.closeIfLocal();
		}
		return returnList;
  }

  public ArrayList<BformatAttr> loadRepositoryBfmtAttrCRList(Long repositoryId, boolean isMasterRep)throws Exception{

	    // Only the master case prepares a statement. With isMasterRep false, st stays null and the
	    // method returns null.
	    ArrayList<BformatAttr> returnList = null;
		CustomDbConnection customConnection = null;
		try {
		  customConnection = new CustomDbConnection();
		  Connection conn = customConnection.getConnection();
		  ArrayList<BformatAttr> attrNameList = new ArrayList<BformatAttr>();
		  PreparedStatement st = null;
		  if (isMasterRep)
		  {
			st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
			 " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
			 " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
			 " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue()
			 + " and (" + "fa.CUSTOM_WIDGET_IND = " + 351 +
       " OR (fa.null_ind = 1 OR fa.dyn_assoc_id is not null OR (fa.static_ind = 1 and (fa.dyn_attr_ind is null or fa.dyn_attr_ind = 0)) ) " +
       " OR (fa.FORMAT_ATTR_ID in (select object_id from B_RULE_MAPPING where object_type='BformatAttr' " +
			 " and rule_id in  (select rule_id from B_RULE_MAPPING where object_type='BmasterRepository' and " +
			 "object_id="+ repositoryId.intValue()+ ")))" + ")");
		  }
		  ResultSet rs = st.executeQuery();
		  while (rs.next())
		  {
		    int formatAttrId = rs.getInt(1);
		    // Entries are resolved through FmtAttrManager and keep the order of the query rows.
		    BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrId));
        attrNameList.add(fa);
		  }
		  returnList = attrNameList;
		  rs.close();
		  st.close();
		  conn.commit();
		}
		catch (Exception e) {
		}
		finally {
		  if (customConnection != null) customConnection.closeIfLocal();
		}
		return returnList;
  }

  public ArrayList<BformatAttr> loadRepositoryBfmtAttrCRMinList(Long repositoryId, boolean isMasterRep)throws Exception{

	    ArrayList<BformatAttr> returnList = null;
		CustomDbConnection customConnection = null;
		try {
		  customConnection = new CustomDbConnection();
		  Connection conn = customConnection.getConnection();
		  ArrayList<BformatAttr> attrNameList = new ArrayList<BformatAttr>();
		  PreparedStatement st = null;
		  if (isMasterRep)
		  {
			// Same selection as loadRepositoryBfmtAttrCRList, but without the static, non-dynamic
			// attribute condition.
			st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
			 " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
			 " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
			 " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue()
			 + " and (" + "fa.CUSTOM_WIDGET_IND = " + 351 +
       " OR (fa.null_ind = 1 OR fa.dyn_assoc_id is not null  ) " +
       " OR (fa.FORMAT_ATTR_ID in (select object_id from B_RULE_MAPPING where object_type='BformatAttr' " +
			 " and rule_id in  (select rule_id from B_RULE_MAPPING where object_type='BmasterRepository' and " +
			 "object_id="+ repositoryId.intValue()+ ")))" + ")");
		  }
		  ResultSet rs = st.executeQuery();
		  while (rs.next())
		  {
		    int formatAttrId = rs.getInt(1);
		    BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrId));
        attrNameList.add(fa);
		  }
		  returnList = attrNameList;
		  rs.close();
		  st.close();
		  conn.commit();
		}
		catch (Exception e) {
		}
		finally {
		  if (customConnection != null) customConnection.closeIfLocal();
		}
		return returnList;
  }

  public ArrayList<BformatAttr> loadRepositoryBfmtAttrNonTaxonomyDynamicControlList(Long repositoryId, boolean isMasterRep)throws Exception{

    ArrayList<BformatAttr> returnList = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      ArrayList<BformatAttr> attrNameList = new ArrayList<BformatAttr>();
      PreparedStatement st = null;
      if (isMasterRep)
      {
      // Only attributes with a dynamic association are returned. A customer repository yields
      // null, because no statement is prepared.
      st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
       " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
       " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
       " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue()
       + " and fa.dyn_assoc_id is not null ");
      }
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        int formatAttrId = rs.getInt(1);
        BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrId));
        attrNameList.add(fa);
      }
      returnList = attrNameList;
      rs.close();
      st.close();
      conn.commit();
    }
    catch (Exception e) {
    }
    finally {
      if (customConnection != null) customConnection.closeIfLocal();
    }
    return returnList;
  }

  public ArrayList<String> getRepositoryAttrNameList(MasterDetailObject mdo, CustomRepositoryItem item, Bsession bsession)throws Exception{
    ArrayList<String> returnList = new ArrayList<String>();
    CustomDbConnection customConnection = null;
    getLogger().log(Level.FINE, "Enter");
    customConnection = new CustomDbConnection();
    Connection conn = customConnection.getConnection();
    // When mdo is null, an empty list is returned.
    if (mdo != null)
    {
      Long repositoryId = mdo.getMasterRepository().getMasterRepositoryId();
      ArrayList<String> attrNameList =
        DataCacheManager.getRepositoryAttrNameList(repositoryId, bsession);
      if (mdo.getDynamicControlAttr() != null)
      {
        // Uses the same "F_<id>" naming as the item map keys.
        String dynamicControlAttrFname = "F_" +
          mdo.getDynamicControlAttr().getFormatAttrId().intValue();
        // The value in the item map is preferred. The stored value is read only when the map has
        // no entry, and an empty stored value counts as absent.
        CustomFormatAttrValue cfav = (CustomFormatAttrValue)item.getItemMap().get(dynamicControlAttrFname);
        if (cfav == null)
        {
          String dynControlAttrValue = BmasterRepositoryItem.getItemAttrValue(conn,
            item.getItemId(), dynamicControlAttrFname);
          if (dynControlAttrValue != null && dynControlAttrValue.length() > 0)
          {
            cfav = new CustomFormatAttrValue(dynamicControlAttrFname, dynControlAttrValue);
          }
        }
        if (cfav != null && cfav.getValue() != null && cfav.getValue().length() > 0)
        {
          String controlValue = cfav.getValue();
          // The map is looked up with the substituted value, not the raw one.
          controlValue = XMLUtils.substituteXmlSpecialChars(controlValue);
          // The result is built as a new list: the repository's base names first, then the names
          // associated with the control value. Duplicates are not removed.
          returnList.addAll(attrNameList);
          HashMap<String, ArrayList<String>> dynAssocMap =
            DataCacheManager.getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(),
            mdo.getDynamicControlAttr(), bsession);
          if (dynAssocMap != null)
          {
            ArrayList<String> thisList = dynAssocMap.get(controlValue);
            if (thisList != null)
            {
              returnList.addAll(thisList);
            }
          }
        }
        else
        {
          // Without a control value, returnList is the list obtained from DataCacheManager, not a
          // new list.
          returnList = attrNameList;
        }
      }
      else
      {
        returnList = attrNameList;
      }
    }
    try {
      if (customConnection != null) customConnection.closeIfLocal();
    }
    catch (Exception e) {
      throw e;
    }
    return returnList;
  }

  /**
   * Results are keyed by repositoryId alone. The first call for an id fixes the cached list,
   * whatever isMasterRep is on later calls. The caller's connection is committed but not closed.
   */
  public ArrayList<String> getRepositoryAttrNameList(Long repositoryId,
    boolean isMasterRep, Connection conn)throws Exception{
    ArrayList<String> returnList = null;
      returnList = repositoryAttrNameMap.get(repositoryId);
      if (returnList == null)
      {
        ArrayList<String> attrNameList = new ArrayList<String>();
        PreparedStatement st = null;
        if (isMasterRep)
        {
          // Unlike loadRepositoryAttrNameList, the master case here lists every mapped attribute,
          // not only static ones.
          st = conn.prepareStatement("select FORMAT_ATTR_ID" +
          " from B_REPOSITORY_FMT_ATTR_MAPPING" +
          " where MASTER_REPOSITORY_ID = " + repositoryId.intValue());
        }
        else
        {
          st = conn.prepareStatement("select FORMAT_ATTR_ID" +
          " from B_REPOSITORY_FMT_ATTR_MAPPING" +
          " where MASTER_REPOSITORY_ID = (select MASTER_REPOSITORY_ID " +
          "from B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = " +
          repositoryId.intValue() + ")");
        }
        ResultSet rs = st.executeQuery();
        while (rs.next())
        {
          int formatAttrId = rs.getInt(1);
          String name = "F_" + formatAttrId;
          attrNameList.add(name);
        }
        repositoryAttrNameMap.put(repositoryId, attrNameList);
        returnList = attrNameList;
        rs.close();
        st.close();
        conn.commit();
      }
      return returnList;
  }


}
