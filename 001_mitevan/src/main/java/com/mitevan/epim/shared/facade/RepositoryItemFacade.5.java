package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DamLinkEventHandler;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StoredProcException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade
extends BaseFacade {
	private SessionFactory factory;
   /**
    * Shared by all instances of this facade.
    */
   private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  /**
   * Holds one follow-up change made while storing. All fields default to false or "", never null.
   */
  private class ActionUndertakenObj {
    private boolean actionUndertaken = false;
    private String  actionUndertakenMsg = "";
    private String  value = "";
    private String  colName = "";

    public ActionUndertakenObj() {}

    public boolean getActionUndertaken() {
      return actionUndertaken;
    }
    public void setActionUndertaken(boolean value) {
      this.actionUndertaken = value;
    }

    public String getActionUndertakenMsg() {
      return actionUndertakenMsg;
    }
    public void setActionUndertakenMsg(String value) {
      this.actionUndertakenMsg = value;
    }

    public String getValue() {
      return value;
    }
    public void setValue(String value) {
      this.value = value;
    }

    public String getColName() {
      return colName;
    }
    public void setColName(String value) {
      this.colName = value;
    }
  }

  /**
   * API to store a CustomRepositoryItem in the database
   *
   * @param item - the item
   * @param isRecreate - whether or not to use user inputted item id
   * @param triggerExternalFunction - whether or not to call the external function
   * @param mediaZipFileName - the phisical media zip file name used for bulk transfer
   * @param itemSecurityList - the list of item securities if there is any
   * @param needToRetrieveItemSecurityList - whether or not the itemSecurityList needs to be repopulated
   * @param currentSession - the session
   * @param fromSyncIn     - whether invoked as a SyncIn MsgProcessor
   * @return CustomRepositoryItem - the modified item
   */
  public CustomRepositoryItem storeItem(CustomRepositoryItem item, boolean isRecreate,
                                        boolean triggerExternalFunction,
                                        String  mediaZipFileName,
                                        List<BitemSecurity> itemSecurityList,
                                        boolean needToRetrieveItemSecurityList,
                                        Bsession currentSession,
                                        boolean fromSyncIn) throws CatalogException {

    // This overload stores without a pending request and with isEffectiveChange false. Both values
    // are only passed on to the external function call.
    BpendingRequest pendingRequest = null;
    boolean         isEffectiveChange = false;
    return storeItem(item, isRecreate, triggerExternalFunction,
                     mediaZipFileName, itemSecurityList,
                     needToRetrieveItemSecurityList, currentSession,
                     fromSyncIn, pendingRequest, isEffectiveChange);
  }

  public CustomRepositoryItem storeItem(CustomRepositoryItem item, boolean isRecreate,
                                        boolean triggerExternalFunction,
                                        String  mediaZipFileName,
                                        List<BitemSecurity> itemSecurityList,
                                        boolean needToRetrieveItemSecurityList,
                                        Bsession currentSession,
                                        boolean fromSyncIn,
                                        BpendingRequest pendingRequest,
                                        boolean isEffectiveChange) throws CatalogException {

    BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    HashMap<Long, Object>                 mediaMappingHash = new HashMap<Long, Object>();
    boolean                               isNewItem = false;
    BaseCatalog                           baseCatalog = null;
    CustomItemId                          cid = null;
    Long                                  myItemId = null;
    ActionUndertakenObj                   actionUndertakenObj = new ActionUndertakenObj();

    if (item != null) {
      myItemId = item.getItemId();
      getLogger().log(Level.FINE, new StringBuilder("store item - id is:").append(myItemId).toString());
    }

    CustomHibernateSession chSession = null;
	  CustomDbConnection customConnection = null;
	  Connection conn = null;
    getLogger().log(Level.FINE, "Enter");

    // The connection and Hibernate session are opened before the null and pending checks. The
    // early returns below still pass through the finally block that closes them.
    try {
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      if (item == null) {
        //nothing to store so just return
        return item;
      }

      // Pending items are returned unchanged, with no id or state assigned.
      if (item.isPendingItem()) {
        //pending items are not written
        return item;
      }
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      HashMap<String, String> parsedOriginalAttrsMap = new HashMap<String, String>();
      //check for create or update of an item
      isNewItem = isNewItem(item, repositoryFacade, currentSession);

      mRepItem = storeItemPrepare(item, isRecreate, itemSecurityList,
                                  needToRetrieveItemSecurityList,
                                  currentSession, fromSyncIn, parsedOriginalAttrsMap);

      // A null from preparation ends the store with nothing written, and null is returned to the
      // caller.
      if (mRepItem == null) {
          return null;
      }

      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), currentSession);
      // See if the Item already exists, and if so set a flag on it.
      storeItemCheckForDuplicate(item, mRepItem, currentSession, conn, masterRepObj);

      // The returned flag is kept for the snapshot step, which needs to know whether this save
      // created the master item.
      boolean newMasterItem = setMRepStates(item, mRepItem, isRecreate, currentSession);

      // Saving assigns the item id, history id, record state and timestamps, which are copied back
      // onto the item. Every later step, including the DAM link handling, reads the id from the
      // item, so this must run first.
      cid = mRepItem.saveOrUpdate(session, conn, currentSession, mediaMappingHash, isRecreate, item.getJobId(), fromSyncIn);
      Long itemId = cid.getItemId();
      item.setRecordState(mRepItem.getRecordState());
      item.setItemId(itemId);
      item.setIsDuplicate(mRepItem.getIsDuplicate());
      // Update this item's datetime meta attrs
      item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
      item.setCreationDatetime(mRepItem.getCreationDatetime());

      repositoryFacade.getMasterRepository(item.getRepositoryId(), currentSession).getMasterRepository().getName();

      // Commits unless there is no connection, or the item's own sync-in flag is set and no
      // external function is requested. The item's flag is used here, not the fromSyncIn argument.
      // The same test runs again after the snapshot is stored.
      if (shouldCommit(conn, item.getFromSyncInAction(), triggerExternalFunction)) {
        conn.commit();
      }

      List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(item.getRepositoryId(), currentSession);
      //
      // Get the list of Key-Value mapped FmtAttrs and Append to the normal value list.
      //
      ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = getSnapshotKeyValueList(item.getMasterDetailObject(), item, currentSession, session);
      storeSnapshotData(currentSession, itemId, item.getRepositoryId(), snapshotFmtAttrMappingList, mRepItem.getAttrData(), newMasterItem, keyValueFmtAttrMappingList);

      // get the catalog, set the status strings on items and exit.
      Bprofile bProfile = rdf.getProfile(item.getRepositoryId(), item.getIsMasterRepItem(), currentSession);
      baseCatalog = CatalogFactory.getInstance().getCatalog(bProfile.getFormatTypeCode(),
                                                            currentSession);

      if (shouldCommit(conn, item.getFromSyncInAction(), triggerExternalFunction)) {
        conn.commit();
      }

      handleDAMMasterEvent(item, isNewItem, currentSession, session, conn);

      // 0 = create, 1 = update, 2 = delete
      int createOrUpdate = 1;
      if (isNewItem) {
        createOrUpdate = 0;
      } else {
        int recipState = getRecordState(item.getRecordState());
        // A record state that maps to 3 is reported as a delete (code 2). Any other state on an
        // existing item stays an update (code 1).
        if (recipState == 3) {
             createOrUpdate = 2;
        }
      }

      /*
       * if configured, invokeExternalFunction
       */
      if (triggerExternalFunction) {
        String itemIdStr = "null";
        String historyIdStr = "null";
        if ((cid != null) && (cid.getItemId() != null)) {
            itemIdStr = cid.getItemId().toString();
        }
        if ((cid != null) && (cid.getItemHistoryId() != null)) {
            historyIdStr = cid.getItemHistoryId().toString();
        }
        getLogger().log(Level.INFO,"invokeExternalFunction: ItemId = " +itemIdStr +" HistoryId = "+historyIdStr);
        // Creates and deletes always reach the external function. An update reaches it only when
        // saving produced an item history id, so updates that wrote no history are not reported.
        if ((createOrUpdate != 1) || ((cid != null) && (cid.getItemHistoryId() != null))) {
          boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, currentSession, pendingRequest, isEffectiveChange);
          getLogger().info(new StringBuilder("The value of syncFunctionCalled in storeItem() is - ").append(syncFunctionCalled).append(" for masterRepObj -").append(masterRepObj.getMasterRepository().getRepositoryId()).toString());
        
          // The external function may rewrite the stored item, so attrData is read again and the
          // item map rebuilt before anything is published or returned.
          if (syncFunctionCalled) {
             // 1. Refresh the attrData as it might have changed
             String attrData = retrieveAttrData(currentSession, session, mRepItem, conn);
	        mRepItem.setAttrData(attrData);
	           
             // 2. MRO as it might have changed for pending SAVE Items
             MasterRepositoryObject mro = repositoryFacade.getMasterRepository(mRepItem.getRepositoryId(), currentSession);
         	 HashMap<String, CustomFormatAttrValue> updatedItemMap = rdf.constructItemDataHashMapLimited(mro, mRepItem);
         	 		
         	 item.setItemMap(updatedItemMap);
         	 item.setAttrData(attrData);
           }
        }
      }
      /*
       * Send a topicMsg on this action if enabled.
       */
      if (envMgr.isAmpqItemTopicMsgEnabled()) {
        // Uses the same create/delete/history test as the external function call, so both
        // notifications fire for the same set of saves. The item takes the saved attrData before
        // it is published.
        if ((createOrUpdate != 1) || ((cid != null) && (cid.getItemHistoryId() != null))) {
          ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
          item.setAttrData(mRepItem.getAttrData());
          itemList.add(item);
          publishItemTopicMsg(masterRepObj, createOrUpdate, itemList, currentSession);
        }
      }

      HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
      if (actionUndertakenObj.getActionUndertaken()) {
        //a change was undertaken on an update of another field
        //if the field that was changed is not equal to cur db value then set flag.
        boolean addAction = false;
        if (isNewItem) {
          addAction = true;
        }

        if (!isNewItem && (item.getItemMap() != null)) {
          if (valueDifferent(actionUndertakenObj.getValue(), itemMap.get(actionUndertakenObj.getColName())) ) {
            addAction = true;
          }
        }

        //if not a new item but the value sent in and cur value are different then add a blurb.
        if (addAction) {
            item.setStoreItemActionUndertaken(true);
            item.setStoreItemActionUndertakenMsg(actionUndertakenObj.getActionUndertakenMsg());
        } else {
           if (!isNewItem &&
               (item.getItemMap() != null)) {
              CustomFormatAttrValue aCfav = itemMap.get(actionUndertakenObj.getColName());
              item.getItemMap().put(actionUndertakenObj.getColName(), aCfav);
           }
        }
      }

      //
      //If formatting was done on any attrData then put back the values the user typed in.
      //EXCEPTION...if this is an autogen field then the user never types it in so always
      //make its value like the value in the DB.
      if (parsedOriginalAttrsMap != null &&
          parsedOriginalAttrsMap.size() > 0) {
         String autoGenFname = null;
         if (masterRepObj.getSequenceFmtAttr() != null) {
            autoGenFname = new StringBuilder("F_").append(masterRepObj.getSequenceFmtAttr().getFormatAttrId().longValue()).toString();
         }

         Iterator<String> iter = parsedOriginalAttrsMap.keySet().iterator();
         while(iter.hasNext()) {
             String key = iter.next();
             if ((autoGenFname != null) && (key.equals(autoGenFname))) {
                 //we do not want to reset the autoGen attr
                 continue;
             }

             CustomFormatAttrValue formattedCfav = item.getItemMap().get(key);

             if (formattedCfav != null) {
                 String originalValue = parsedOriginalAttrsMap.get(key);
                 formattedCfav.setValue(originalValue);
             }
         }
      }

    } catch (Exception e) {
      e.printStackTrace();
      getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      getLogger().severe(e);
      String itemIdStr = constructItemIdentifierString(item);
      Object[] vargs = {itemIdStr};
      // Rollback errors are ignored so that the original failure is what gets reported. A
      // StoredProcException is reported with the text index message and a fixed argument instead
      // of the item identifier.
      try {
        if (conn != null) conn.rollback();
      } catch (Exception rollbackError) {}
      if (e instanceof StoredProcException) {
        vargs[0] = "EPIMCONTEXTINDEX";
        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItemTextIndex", vargs, e, currentSession);
      } else {
        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, currentSession);
      }
    } finally {
        // Each close is guarded on its own, so a failure closing the session still lets the
        // connection close and never replaces the method's result.
        try {
	       if (chSession != null) chSession.closeIfLocal();
        } catch (Exception x) {}
        try {
          if (customConnection != null) customConnection.closeIfLocal();
        } catch (Exception x) {}
    }
    // Runs only when the try block reaches its end. The early returns for null, pending or
    // unprepared items skip the status strings, and so does any exception.
    baseCatalog.setStatusStrings(item, currentSession);
    getLogger().log(Level.FINE, "Exit");
    return item;
  }

  private static  CustomRepositoryItem setupItemForPreSaveValidate(CustomRepositoryItem origItem,
                       HashMap<String, CustomFormatAttrValue> itemMap,
                       MasterDetailObject mdo) throws Exception {
    // The copy carries only the repository, item id, item map, pre-save diff list and master
    // detail object. The mdo argument replaces the original item's master detail object.
    CustomRepositoryItem retItem = new CustomRepositoryItem();
    retItem.setMasterDetailObject(origItem.getMasterDetailObject());
    retItem.setRepositoryId(origItem.getRepositoryId());
    retItem.setItemId(origItem.getItemId());
    retItem.setItemMap(itemMap);
    retItem.setMasterDetailObject(mdo);
    retItem.setPreSaveDiffList(origItem.getPreSaveDiffList());
    return retItem;
 }


  /**
   * Accepts "1" to "5" after trimming, so " 3 " gives 3. Anything else, including "7" or an empty
   * value, gives the default of 1.
   */
  private static Long getDefaultValidationLevelInd() {
    Long retValue = new Long(1);
    String validationLevelStr = envMgr.getConfig("item.default.validationLevelInd", "1");
    if (validationLevelStr == null) validationLevelStr = "1";

    if (validationLevelStr.trim().equalsIgnoreCase("1")) {
        retValue = new Long(1);
    } else if (validationLevelStr.trim().equalsIgnoreCase("2")) {
        retValue = new Long(2);
     } else if (validationLevelStr.trim().equalsIgnoreCase("3")) {
      retValue = new Long(3);
     } else if (validationLevelStr.trim().equalsIgnoreCase("4")) {
      retValue = new Long(4);
     } else if (validationLevelStr.trim().equalsIgnoreCase("5")) {
      retValue = new Long(5);
     }

    return retValue;
  }

  /**
   * Get the list of Key-Value mapped FmtAttrs and Append to the normal value list
   *
   * @param mdo - masterDetailObject
   * @param item - CustomRepositoryItem
   * @param bsession - current session
   * @param localSession - hibernate session
   * @return ArrayList<BrepositoryFmtAttrMapping> - the key-value FmtAttr list for the snapshot
   * @throws Exception
   */
  public ArrayList<BrepositoryFmtAttrMapping> getSnapshotKeyValueList(MasterDetailObject mdo,
                                                                      CustomRepositoryItem item,
                                                                      Bsession bsession,
                                                                      Session localSession) throws Exception {
    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    // A null mdo is looked up from the item's repository.
    if (mdo == null) {
      mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
    }
    ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryFacade.getNonSnapshotFmtAttrMappingList(mdo);

    // Check to using a dynamic control value
    CustomFormatAttrValue ctrlAttrValObj = getDynamicControlValue(mdo, item);
    // Dynamic mappings are added only when the control value is non-empty.
    if (ctrlAttrValObj != null) {
    	if (ctrlAttrValObj.getValue() != null  && ctrlAttrValObj.getValue().length() > 0) {
            keyValueFmtAttrMappingList.addAll(getItemDynamicFmtAttrMappingList(mdo, item.getItemId(), ctrlAttrValObj, bsession));
    	}
    }

    return keyValueFmtAttrMappingList;
  }

  /**
   * Add the Key-Value mapped FmtAttrs that belong to this item
   * @param mdo - masterDetailObject
   * @param item - BmasterRepositoryItem
   * @param bsession - current session
   * @return ArrayList<BrepositoryFmtAttrMapping> - the key-value FmtAttr list for the snapshot
   * @throws Exception
   */
  private ArrayList<BrepositoryFmtAttrMapping> getSnapshotKeyValueList(MasterDetailObject mdo,
		                                                               BmasterRepositoryItem item,
		                                                               Bsession bsession) throws Exception {
	RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryFacade.getNonSnapshotFmtAttrMappingList(mdo);

    // Check to using a dynamic control value
    CustomFormatAttrValue ctrlAttrValObj = getDynamicControlValue(mdo, item);
    // Unlike the public overload, any control value that is found adds its mappings, even an empty
    // one.
    if (ctrlAttrValObj != null) {
       keyValueFmtAttrMappingList.addAll(getItemDynamicFmtAttrMappingList(mdo, item.getItemId(), ctrlAttrValObj, bsession));
    }

	return keyValueFmtAttrMappingList;
  }

  private CustomFormatAttrValue getDynamicControlValue(MasterDetailObject mdo, CustomRepositoryItem item) throws Exception {

	CustomFormatAttrValue ctrlAttrValObj = null;

    getLogger().log(Level.FINE, "Enter");
    if (mdo.getDynamicControlAttr() != null) {
       // The item map is keyed "F_" plus the format attribute id, so the item map must be set
       // before this call.
       String name = new StringBuilder("F_").append(mdo.getDynamicControlAttr().getFormatAttrId().intValue()).toString();
       ctrlAttrValObj = (CustomFormatAttrValue) item.getItemMap().get(name);
    }
    getLogger().log(Level.FINE, "Exit");
    return ctrlAttrValObj;
  }

  private CustomFormatAttrValue getDynamicControlValue(MasterDetailObject mdo, BmasterRepositoryItem item) throws Exception {

    CustomFormatAttrValue ctrlAttrValObj = null;

    getLogger().log(Level.FINE, "Enter");
    if (mdo.getDynamicControlAttr() != null) {
      ctrlAttrValObj = getDynamicControlInfo(mdo.getDynamicControlAttr(), item.getAttrData());
    }
    getLogger().log(Level.FINE, "Exit");
    return ctrlAttrValObj;
  }


  /**
   * Get the value of the dynamic control format attribute
   * @param dynControlAttr - dynamic control format attribute
   * @param attrData - item attribute data in XML text format
   * @return CustomFormatAttrValue - the CustomFormatAttrValue of the dynamic control attribute
   * @throws Exception
   */
  public CustomFormatAttrValue getDynamicControlInfo(BformatAttr dynControlAttr, String attrData) throws Exception {

    CustomFormatAttrValue ctrlAttrValObj = null;
    String fName = new StringBuilder("F_").append(dynControlAttr.getFormatAttrId().intValue()).toString();
    String fNameStartTag = new StringBuilder("<").append(fName).append(">").toString();
    String fNameEndTag = new StringBuilder("</").append(fName).append(">").toString();
    // Takes the text between the first start tag and the first end tag, for example
    // "<F_42>red</F_42>" gives "red". A missing start tag returns null. attrData must not be null.
    int fNameStartIndex = attrData.indexOf(fNameStartTag);
    if (fNameStartIndex >= 0) {
      int fNameEndIndex = attrData.indexOf(fNameEndTag);
      String value = attrData.substring((fNameStartIndex+fNameStartTag.length()), fNameEndIndex);
      ctrlAttrValObj = new CustomFormatAttrValue(fName, XMLUtils.substituteXmlSpecialChars(value));
    }
    return ctrlAttrValObj;
  }
  /*
    * For a new item in a DAM_MASTER repository, run the DAM link handling for its hierarchy attribute.
    */
   public void handleDAMMasterEvent(CustomRepositoryItem item,
                                     Boolean isNewItem,
                                     Bsession bsession,
                                     Session localSession,
                                     Connection conn) throws Exception {
      getLogger().log(Level.FINE, "Enter");
      // Only newly created items are handled. The repository profile must be DAM_MASTER, compared
      // ignoring case, and at least one DAM link must be configured for it.
      if (isNewItem != null && isNewItem) {
        Long repoId = item.getRepositoryId();
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repoId, bsession);
        Bprofile profile = mro.getMasterRepository().getBprofile();

        if (profile != null && profile.getFormatTypeCode() != null && profile.getFormatTypeCode().equalsIgnoreCase("DAM_MASTER")) {
          //see if any DAM links are configured for this DAM master
          HashMap<String, ArrayList<BmasterRepository>> damMasterDamLinkMap = DataCacheManager.getDamMasterDamLinkMap(repoId, bsession);
          if (damMasterDamLinkMap != null && damMasterDamLinkMap.size() > 0) {

            RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
            BformatAttr damHierarchyFA = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 31L);
            String damHierarchyFname = new StringBuilder("F_").append(damHierarchyFA.getFormatAttrId().intValue()).toString();
            CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(damHierarchyFname);
            String nodeVal = null;
            if (cfav != null && cfav.getValue() != null && cfav.getValue().trim().length() > 0) {
              nodeVal = cfav.getValue();
            }
            DamLinkEventHandler damLinkHandler = new DamLinkEventHandler();

            //construct a damHierarchyAttrDiff and bolt it on the arraylist
            ArrayList<RepositoryItemDiff> diffList = new ArrayList<RepositoryItemDiff>();
            // The hierarchy change is described as going from the node value to "". A blank or
            // missing value becomes null.
            RepositoryItemDiff itemDiff = new RepositoryItemDiff("system", "system",
                                                             damHierarchyFA.getName(),
                                                             nodeVal, "", 1, "VARCHAR", 1, 1);
            diffList.add(itemDiff);

            //fill in the FormatAttrHash if the item does not have it set
            if (item.getFormatAttrHash() == null || item.getFormatAttrHash().size() == 0) {
              MasterDetailObject mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
              item.setFormatAttrHash(mdo.getFormatAttrMap());
             }
            String repoName = mro.getMasterRepository().getName();
            // 0 matches the create code used by storeItem.
            int action = 0;
            item.setCurSession(bsession);

            damLinkHandler.doWork(repoName, item.getItemId().longValue(), action, item, diffList, localSession, conn);
          }
        }
      }
      getLogger().log(Level.FINE, "Exit");
    }

  /**
   * A null value counts as empty, and both sides are trimmed and compared ignoring case. So " abc"
   * and "ABC" are not different, and null matches "".
   */
  private static boolean valueDifferent(String submittedValue,
                                        CustomFormatAttrValue cfav) throws Exception {
     boolean retVal = false;
     String userValue = "";
     String storedValue = "";

     if (submittedValue != null) {
        userValue = submittedValue;
     }

     if (cfav != null && cfav.getValue() != null) {
       storedValue = cfav.getValue();
     }

     if (!userValue.trim().equalsIgnoreCase(storedValue.trim()))
       retVal = true;

     return retVal;
  }

	  /**
	   * Figure out whether or not to call connection.commit()
	   *
	   * @param conn A connection
	   * @param fromSyncIn did we enter through the SyncIn entry point?
      * @param triggerExternalFunction should we trigger an External Function?
	   * @return true if we should commit, false otherwise
	   */
	private static boolean shouldCommit(Connection conn,
                                       boolean   fromSyncIn,
                                       boolean   triggerExternalFunction) {
      // Outcomes: no connection gives false, an external function gives true, sync-in alone gives
      // false, and everything else gives true.
      boolean retVal = true;
      if (conn == null) {
		   retVal = false;
      } else if (triggerExternalFunction) {
         retVal = true;
	   } else if (fromSyncIn) {
		   retVal = false;
	   }
	   return retVal;
 	}
}
