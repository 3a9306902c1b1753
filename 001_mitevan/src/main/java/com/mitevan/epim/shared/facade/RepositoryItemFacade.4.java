package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AutoGtinData;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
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

public class RepositoryItemFacade extends BaseFacade 
{
  private SessionFactory factory;
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
  private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

  /**
   * Records an action taken while storing, such as dropping an auto-sequence value. Every field
   * starts out false or empty rather than null.
   */
  private class ActionUndertakenObj
  {
    private boolean actionUndertaken; // flag showing whether an action was undertaken - the action depends on why this object is being used
    private String actionUndertakenMsg;
    private String value; // SEQ or PRI KEY Value
    private String colName;

    public ActionUndertakenObj()
    {
      actionUndertaken = false;
      actionUndertakenMsg = "";
      value = "";
      colName = "";
    }

    public boolean getActionUndertaken()
    {
      return actionUndertaken;    
    }

    public void setActionUndertaken(boolean value)
    {
      actionUndertaken = value;    
    }

    public String getActionUndertakenMsg()
    {
      return actionUndertakenMsg;    
    }

    public void setActionUndertakenMsg(String value)
    {
      actionUndertakenMsg = value;    
    }
            
    public String getValue()
    {
      return value;    
    }

    public void setValue(String value)
    {
      this.value = value;    
    }

    public String getColName()
    {
      return colName;    
    }

    public void setColName(String value)
    {
      colName = value;    
    }
  }

  /**
   * Fills every default into itemMap in place, both for absent attributes and for those with a
   * null or empty value. Non-empty values are left untouched. Every default must be non-null,
   * since startsWith is called on it. The same map is returned, so callers may ignore the result.
   */
  private static HashMap<String, CustomFormatAttrValue> setDefaultValues(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<String, String> attrDefaultMap, Bsession bsession) throws Exception
  {
    // assign any defaults to itemMap
    if (attrDefaultMap != null && attrDefaultMap.size() > 0)
    {
      Iterator<String> it = attrDefaultMap.keySet().iterator();
      while (it.hasNext())
      {
        String fName = (String)it.next();
        String defaultValue = (String)attrDefaultMap.get(fName);
        // {TODAY} is converted using the attribute's data type. Other brace values are converted
        // without one, and all other defaults are used as they are.
        if (defaultValue.startsWith("{"))
        {
          // this is a special default value - all of these will be enclosed in { }
          if (defaultValue.equals("{TODAY}"))
          {
            // get the data type for this attr
            String dataTypeStr = fmtAttrManager.getFormatAttrDataType(fName);
            defaultValue = specialAttrDefaultConversion(defaultValue, dataTypeStr, bsession);
          }
          else
          {
            defaultValue = specialAttrDefaultConversion(defaultValue, null, bsession);
          }
        }

        CustomFormatAttrValue itemMapDefaultCfav = (CustomFormatAttrValue)itemMap.get(fName);
        if (itemMapDefaultCfav != null)
        {
          String val = itemMapDefaultCfav.getValue();
          if (val == null || val.length() == 0)
          {
            itemMapDefaultCfav.setValue(defaultValue);
          } 
        }
        else
        {
          CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, defaultValue);
          itemMap.put(fName, formatAttrValue);
        } 
      }
      
      return itemMap;
    }

    return itemMap;
  }

  //************************************************************
  //  storeItemPrepare
  //************************************************************
    public BmasterRepositoryItem storeItemPrepare(CustomRepositoryItem item, boolean isRecreate, List<BitemSecurity> itemSecurityList, boolean needToRetrieveItemSecurityList, Bsession bsession, boolean fromSyncIn, HashMap<String, String> parsedOriginalAttrsMap)
    throws Exception {
    BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    ItemData mItem = new ItemData();
    boolean emptyPriKeyValue = false;
    boolean isNewItem = false;
    Long myItemId = null;    
    ActionUndertakenObj auObj = new ActionUndertakenObj();
    if (item != null)
    {
      myItemId = item.getItemId();
      getLogger().log(Level.FINE, new StringBuilder("store item - id is:").append(myItemId).toString());
    }
    
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    Connection conn = null;
      
    getLogger().log(Level.FINE,"Enter");
    try 
    {
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();          
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
  
      if (item == null) 
      {
        // Early returns still pass through finally, so the session and connection are released.
        return null;
      }
      if (item.isPendingItem())
      {
        return null;  // pending items are not stored
      }
  
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      
      isNewItem = isNewItem(item, repositoryFacade, bsession);
  
      // Existing items keep their creation time. A non-editable existing item is rejected unless
      // it is being recreated.
      if(!isNewItem && !isRecreate) 
      {
        mRepItem.setCreationDatetime(item.getCreationDatetime());
        if (!item.getIsEditable()) 
        {
          Object[] vargs = new Object[0];
          throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.notEditable", vargs, bsession);
        }
      }
      
      HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
  
      // look up the item security list if asked to
      if (needToRetrieveItemSecurityList)
      {
        SecurityFacade securityFacade = SecurityFacade.getNewInstance();
        itemSecurityList = securityFacade.getItemSecurityForRepositoryUser(item.getRepositoryId(), bsession, session);
      }
      
      PreSave preSave = new PreSave(item.getRepositoryId(), fromSyncIn, bsession);
  
      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
           
      // for new items - pick up default values from the repository if no value was given
      if (isNewItem && masterRepObj.getAttrDefaultMap() != null && masterRepObj.getAttrDefaultMap().size() > 0)
      {
        Iterator<String> iter = masterRepObj.getAttrDefaultMap().keySet().iterator();
        while (iter.hasNext())
        {
          String key = (String)iter.next(); 
          if (!itemMap.containsKey(key))
          {
            String defaultVal = (String)masterRepObj.getAttrDefaultMap().get(key);
            if (defaultVal.startsWith("{"))
            {
              // this is a special default value - all of these will be enclosed in { }
              if (defaultVal.equals("{TODAY}"))
              {
                // get the data type for this attr
                String dataTypeStr = fmtAttrManager.getFormatAttrDataType(key);
               defaultVal = specialAttrDefaultConversion(defaultVal, dataTypeStr, bsession);
              }
              else
              {
                defaultVal = specialAttrDefaultConversion(defaultVal, null, bsession);
              }
            }
            CustomFormatAttrValue cfa = new CustomFormatAttrValue(key, defaultVal);
            item.getItemMap().put(key, cfa);
            mItem.addElement(key, defaultVal);
          }
        }
      }
    
      // check for items security filter auto-fill attributes
      itemMap = substituteItemSecurityFilterDefaultValues(itemMap, item, itemSecurityList, bsession, session);
    
      // items from SyncIn are only formatted; others are filtered for store
      if (!fromSyncIn)
      {
         itemMap = filterItemMapForStore(item, itemMap, preSave, item.getRepositoryId(), session, bsession);
         
         // for new items - handle special default values from the repository attribute default map
         if (isNewItem)
         {
           HashMap<String, String> attrDefaultMap = DataCacheManager.getRepositoryAttrDefaultMap(item.getRepositoryId());
           setDefaultValues(itemMap,  attrDefaultMap, bsession);
         }
      }
      else
      {
         itemMap = applyFormatting(itemMap, item.getRepositoryId());
      }

      int autoGtinInd = 0;
      String pkgInd = "";
      String gtinPrefix = "";
      int tpId = 0, csId = 0;
      Bprofile bProfile = null;
      if (item.getMasterDetailObject() != null)
      {
        bProfile = item.getMasterDetailObject().getBProfile();
      }
  
      RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
      
      // The profile comes from the master detail object when available, otherwise from the
      // repository. It is dereferenced right after, so it must be found.
      if (bProfile == null)
      {
        bProfile = repositoryDataFacade.getProfile(item.getRepositoryId(), item.getIsMasterRepItem(), bsession);
      }
      
      boolean isUccnetProfile = true;
  
      AutoGtinData autoGtinData = new AutoGtinData(bProfile.getFormatTypeCode(), item.getRepositoryId().intValue(), itemMap, session, bsession);
      autoGtinInd = autoGtinData.getAutoGtinInd();
      pkgInd = autoGtinData.getPkgInd();
      gtinPrefix = autoGtinData.getGtinPrefix();
      tpId = autoGtinData.getTradingPartnerId();
      csId = autoGtinData.getCodeSetId();
      isUccnetProfile = autoGtinData.getIsUccnetProfile();
  
      // add sequence attribute if applicable
      itemMap = addSequenceAttribute(itemMap, masterRepObj, isNewItem, item.getItemId(), conn);
          
      BformatAttr seqFmtAttr = masterRepObj.getSequenceFmtAttr();
      // The prefix is cleared only when it is non-empty and the sequence attribute is not a
      // VARCHAR.
      if (seqFmtAttr != null && (gtinPrefix != null && gtinPrefix.length() > 0))
      {
        // If there is a seqFAttr that is not a VARCHAR, we set the prefix to "". 
        // If the seqFAttr is a VARCHAR, leave the gtinPrefix candidate alone.
        if (seqFmtAttr == null || !seqFmtAttr.getDataType().startsWith("VARCHAR")) 
        {
          gtinPrefix = "";
        }
      }
  
      mRepItem.setRepositoryId(item.getRepositoryId());
  
      String value = null;
      Iterator<String> itemIter = itemMap.keySet().iterator();
      String colName = null;
      CustomFormatAttrValue formatAttrValue;
      int seqGenInd = 0;
      // With no sequence attribute or no indicator, seqGenInd stays 0.
      if (seqFmtAttr != null && seqFmtAttr.getSeqGenInd() != null)
      {
        seqGenInd = seqFmtAttr.getSeqGenInd().intValue();
      }
    
      // Columns to drop are collected here and removed after the loop, because removing from
      // itemMap while iterating its key set would throw ConcurrentModificationException.
      ArrayList<String> colsToRemoveList = new ArrayList<String>(); // list of F_n cols to remove after processing
      String GTINKey = null;
      String GTINValue = null;
    
      while(itemIter.hasNext()) 
      {
        colName = itemIter.next();
        // Only F_ columns are processed. Other keys stay in itemMap but never reach mItem.
        if(!colName.startsWith("F_"))
        {
           continue;
        }
        formatAttrValue = itemMap.get(colName);
        value = "";
        boolean isMediaField = false;
        if (formatAttrValue != null)
        {
          value = formatAttrValue.getValue();
        }
        boolean addValue = true; // A boolean flag indicating whether or not to add the Key/Value to the final list 
        
        String dataTypeStr = repositoryDataFacade.getAttrDataType(EPIMUtility.getFormatAttrIdFromFName(colName),item.getRepositoryId());
        // A column with no data type is skipped entirely. It is neither added to mItem or preSave
        // nor removed from itemMap.
        if (dataTypeStr != null)
        {  // should be null here only if user doesn't have write permission
          int pkeyNum = 0;
          
          if (item.getIsMasterRepItem())   
          { //handle primary key problem
            if (item.getPerformPKColUpdate() || item.getPerformSequenceGen())
            {
              Long attrId = repositoryDataFacade.getAttrId(colName);
                  
              ArrayList<String> pkeyList = handlePrimaryKeyValue(mRepItem, colName, value, session, autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile, attrId, isNewItem, seqGenInd, auObj, conn, repositoryDataFacade);
              // Element 0 of the returned list is the primary key number as a string, and 0 means
              // the column is not a key. Element 1 is present only when the value was replaced,
              // for example by sequence generation.
              pkeyNum = Integer.parseInt((String)pkeyList.get(0));
              if (pkeyList.size() > 1)
              {
                value = (String)pkeyList.get(1); // get modified value (from seq gen, etc.)
              }
                      
              // Key values are assigned only to items without an id, that is, a null or zero id.
              if (pkeyNum > 0 && (item.getItemId() == null || item.getItemId().intValue() == 0))
              {  
                if (isMediaField)
                {
                  Object[] vargs = { colName, mRepItem.getItemId()};
                  throw new StoredProcException("repositoryData.facade","repository.data.facade.error.storeItem.mediaPkey", vargs, bsession);
                }
                        
                value = assignPkeyValue(value, mRepItem, pkeyNum);
                if (value == null || value.equals(""))
                {
                  emptyPriKeyValue = true;
                }
              }
        
              // if this is a GTIN pub value, and auto gtin is in use, 
              // then save value in GTINKey and GTINValue, since it will need to be sent back to the GTIN caller.
              // For an existing item whose auto sequence may not be updated, the given value is
              // not used and an action undertaken is logged instead.
              if (autoGtinInd > 0 && (attrId != null && attrId.intValue() == 1))
              {
                if (!isNewItem)
                {
                  // A seqGenInd of -1 blocks updates to the auto-sequence value of an existing
                  // item. The given value is dropped, the column is queued for removal, and the
                  // details are kept in auObj.
                  if (seqGenInd == -1)
                  {
                    addValue = false;
                    auObj.setActionUndertaken(true);
                    auObj.setActionUndertakenMsg(new StringBuilder("This profile requires that updates to the Auto-Sequence attribute be prevented, so the given value of: ").append(value).append(" will not be used. ").toString());
                    auObj.setValue(value);
                    auObj.setColName(colName);    
                  }
                  else
                  {
                    GTINKey = colName;
                    GTINValue = value;
                  }      
                }
                else
                {
                  // for a new item, we don't care, we're replacing value anyway
                  GTINKey = colName;
                  GTINValue = value;
                }
              }
            }
          }
        
          if (dataTypeStr != null && dataTypeStr.equalsIgnoreCase("boolean"))
          {
            // if this is a boolean field, need to check the value:
            if (dataTypeStr.equalsIgnoreCase("boolean"))
            {
              // convert the value if need be (only if it's not an empty value
              if (value != null && !value.isEmpty())
              {
                // Any value whose first character is 1 or 0 is kept as it is. Every other
                // non-empty value, such as text, is converted.
                if (!value.startsWith("1") && !value.startsWith("0"))
                {
                  // need to convert it from a text value to a boolean value
                  value = convertBooleanValue(value);
                }
              }
            }
          }  
          
          if (dataTypeStr != null && (dataTypeStr.equalsIgnoreCase("decimal") || dataTypeStr.equalsIgnoreCase("numeric") || dataTypeStr.equalsIgnoreCase("currency") ||  dataTypeStr.equalsIgnoreCase("float")))
          {
            //Format the decimal value
            value = formatDecimalValue(colName, value);
          }
        
          if (dataTypeStr != null && dataTypeStr.equalsIgnoreCase("timestamp"))
          {
            value = formatTimestampValue(value);
          }
          else if (dataTypeStr != null && dataTypeStr.equalsIgnoreCase("date"))
          {
            value = formatDateValue(value);
          }
          // Transform all of the entities, tags, control characters, etc 
          else if (!fromSyncIn && (dataTypeStr != null && dataTypeStr.toUpperCase().contains("VARCHAR")))
          {
            value = XMLUtils.parseString(value);
            
            // Only a change beyond letter case is recorded. The caller must supply a non-null map
            // whenever a VARCHAR value is altered by parsing.
            if (value !=null && formatAttrValue!=null && formatAttrValue.getValue()!=null && !value.equalsIgnoreCase(formatAttrValue.getValue()))
            {
              parsedOriginalAttrsMap.put(colName, formatAttrValue.getValue());
            }
          }
          
          if (addValue)
          {
            // A value that cannot be added to the XML is retried once with invalid characters
            // stripped. A second failure propagates.
            try
            {
              mItem.addElement(colName, value);
            }
            catch (Exception e)
            {
              getLogger().log(Level.FINE, myItemId + ": exception adding value to mItem dom: " + e.getMessage());
              HashMap<Long, String> invalidChars = new HashMap<Long, String>();
              
              // strip invalid chars so the value can be added to the XML
              value = EPIMUtility.scanForInvalidChars(value, true, true, invalidChars);
              
              mItem.addElement(colName, value);
            }
            
            CustomFormatAttrValue customFormatAttrValue = new CustomFormatAttrValue(colName, value);
            preSave.addToItemMapToSave(colName, customFormatAttrValue);
          }
          else
          {
            colsToRemoveList.add(colName);     
          }            
        }
      }
      
      // GTINKey is already a key of itemMap, so this replaces the entry's value with the possibly
      // regenerated one after iteration has finished.
      if (GTINKey != null && GTINValue != null)
      {
        itemMap.put(GTINKey, new CustomFormatAttrValue(GTINKey, GTINValue));
      }
    
      if (colsToRemoveList.size() > 0)
      {
        Iterator<String> cIter = colsToRemoveList.iterator();
        while (cIter.hasNext())
        {
          String col = cIter.next();
          itemMap.remove(col);
          preSave.handleItemMapRemove(col);
        }
      }

      item.setItemMap(itemMap);
      // The size is taken before fillInAttrData, so a change in the number of attributes can be
      // detected and force the merge below.
      int itemMapGivenSize = itemMap.size();  
      itemMap = fillInAttrData(item, isRecreate, session, preSave, bsession, conn, needSequence(autoGtinInd, masterRepObj));
      if (!fromSyncIn)
      {
        boolean mustMerge = false; // merge when fillInAttrData changed the number of attributes
        if (itemMapGivenSize != itemMap.size())
        {
          mustMerge = true;
        }
  
        mItem = mergeItemMaps(mItem, itemMap, item.getRepositoryId(), GTINKey, isNewItem, mustMerge, bsession, session);
      }
    
      // set the potentially changed gtin value back into the item
      if (GTINKey != null && GTINValue != null)
      {
        if (item.getItemMap() != null)
        {
          CustomFormatAttrValue gtinCFA = (CustomFormatAttrValue)item.getItemMap().get(GTINKey);
          if (gtinCFA != null)
          {
            gtinCFA.setValue(GTINValue);  
          }
          else
          {
            gtinCFA = new CustomFormatAttrValue(GTINKey, GTINValue); 
          }
          item.getItemMap().put(GTINKey, gtinCFA);
        }
      }
  
      // The key column length is checked before the item id is set, and it fails the whole store.
      if (priKeyColLengthProblem(mRepItem)) 
      {
        Object[] vargs = {RepositoryItemFacade.getPrimaryKeyString(mRepItem)};
        throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.priKeyColLengthProblem", vargs, null);
      }
  
      mRepItem.setItemId(item.getItemId());
    
      getLogger().log(Level.FINE,"Need presave?........");
      // Pre-save validation runs on the values collected for saving, before anything is committed,
      // and may change them.
      if (preSave.getNeedPreSaveItemMap())
      {
        MasterDetailObject mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
        
        // need to validate here, before we commit data to the DB
        CustomRepositoryItem preSaveItem = setupItemForPreSaveValidate(item, preSave.getItemMapToSave(), mdo);
        
        EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(bsession);
        getLogger().log(Level.FINE, "Calling validateItemPreSave().....");
        HashMap<String, CustomFormatAttrValue> changedAttrMap = validator.validateItemPreSave(preSaveItem, preSave.getPreSaveRuleList(), session, conn);
        // grab values changed and set them into mItem, and do the same for mRepItem if need be 
        if (changedAttrMap != null && changedAttrMap.size() > 0)
        {
          Iterator<String> iter = changedAttrMap.keySet().iterator();
          while (iter.hasNext())
          {
            String key = (String)iter.next();
            CustomFormatAttrValue cfav = (CustomFormatAttrValue)changedAttrMap.get(key);
            // Each changed attribute is handled on its own. A failure is swallowed so the
            // remaining attributes are still applied.
            try
            {
              // add or replace value we have in mItem
              mItem.addElement(key, cfav.getValue());
              
              // set key columns if this is a primary key field
              Long pkNum = isPriKeyAttr(masterRepObj.getPkFormatAttrMap(), key);
              // Only key positions 1 to 5 update a primary key column. A key attribute at any
              // other position changes mItem only.
              if (pkNum != null)
              {
                if (pkNum.intValue() == 1)
                {
                  mRepItem.setPkCol1(cfav.getValue());
                }
                else if (pkNum.intValue() == 2)
                {
                  mRepItem.setPkCol2(cfav.getValue());
                }
                else if (pkNum.intValue() == 3)
                {
                  mRepItem.setPkCol3(cfav.getValue());
                }
                else if (pkNum.intValue() == 4)
                {
                  mRepItem.setPkCol4(cfav.getValue());
                }
                else if (pkNum.intValue() == 5)
                {
                  mRepItem.setPkCol5(cfav.getValue());
                }
              }
            }
            catch (Exception e)
            {
              // ignore, assume non-existence
            }
          }
        }
        getLogger().log(Level.FINE, "Done validateItemPreSave().....");        
      }
    }
  
    finally
    {
      // Close failures are ignored so they cannot replace the method's result or its exception.
      try 
      {
        if(chSession != null) 
        {
          chSession.closeIfLocal();
        }
      } 
      catch(Exception e) 
      {
      }
      
      try 
      {
        if (customConnection != null)
        {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception e)
      {
      }
    }
    
    // This runs only after the try block completed without an early return and the session and
    // connection were released. If no element was ever added to mItem, for example because every
    // F_ column lacked a data type, there is no document and the store is refused.
    if (mItem.getDoc()==null)
    {
      String errStr = envMgr.getMessageByLocale("repository.data.facade.error.storeItem.invalidAttrsOrPermission", bsession);
      throw new Exception(errStr);
    }
    
    mRepItem.setAttrData(mItem.getItemText());

    return mRepItem;
  }
  
  /**
   * Returns the map key, meaning the key position, of the first entry whose format attribute id
   * matches the one taken from fName. Returns null when the map is null or there is no match.
   */
  private Long isPriKeyAttr(HashMap<Long, BformatAttr> priKeyAttrMap, String fName) throws Exception
  {
    Long retVal = null;
    if (priKeyAttrMap != null)
    {
      boolean found = false;
      Long inFaId = EPIMUtility.getFormatAttrIdFromFName(fName);
      
      Iterator<Long> iter = priKeyAttrMap.keySet().iterator();
      while (iter.hasNext() && !found)
      {
         Long key = (Long)iter.next();
         BformatAttr fa = (BformatAttr)priKeyAttrMap.get(key);
         if (fa != null)
         {
           Long faId = fa.getFormatAttrId();
           if (faId.longValue()==inFaId.longValue())
           {
              found = true;
              retVal = key;
           }
         }
      } 
    }
    
    return retVal;
  }
    
  /**
   * The order matters: prepare, duplicate check, state setup, save, then copy the saved state
   * back. Returns null when nothing was stored. Every failure is rolled back where possible and
   * rethrown as a CatalogException.
   */
  public CustomRepositoryItem storeItemForImport(CustomRepositoryItem item, boolean isRecreate, boolean triggerExternalFunction, String mediaZipFileName, List<BitemSecurity> itemSecurityList, boolean needToRetrieveItemSecurityList, Bsession bsession, boolean fromSyncIn)
  throws CatalogException {
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    Connection conn = null;
        
    getLogger().log(Level.FINE, "Enter");
    try {
      // Setup database connections
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();          
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

      HashMap<String, String> parsedOriginalAttrsMap = new HashMap<String, String>();

      // prepare item
      BmasterRepositoryItem mRepItem = storeItemPrepare(item, isRecreate, 
          itemSecurityList, needToRetrieveItemSecurityList, bsession, fromSyncIn, parsedOriginalAttrsMap);
      if (mRepItem == null)
      {
        return null;
      }

      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);

      // check for duplicates
      storeItemCheckForDuplicate(item, mRepItem, bsession, conn, masterRepObj);

      // set item states before saving
      setMRepStates(item, mRepItem, isRecreate, bsession);

      // Things are approved pass along to the save 
      mRepItem.saveOrUpdate(session, conn, bsession, null, isRecreate, item.getJobId(), true);

      // Saving may change the record state, duplicate flag, timestamps and attribute data, so they
      // are copied to the caller's item.
      item.setRecordState(mRepItem.getRecordState());
      item.setIsDuplicate(mRepItem.getIsDuplicate());
      item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
      item.setCreationDatetime(mRepItem.getCreationDatetime());
      item.setAttrData(mRepItem.getAttrData());
    } 
    catch (Exception e) {
      e.printStackTrace();
      // log the exception and throw a CatalogException
      String itemIdStr = constructItemIdentifierString(item);
      Object[] vargs = {itemIdStr};      
      getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      
      try 
      {
        if (conn != null)
        {
          conn.rollback();
        }
      }
      catch (Exception e1)
      {
      }
      // determine whether this is a text index issue or something else
      if(e instanceof StoredProcException)
      {
        vargs[0] = "EPIMCONTEXTINDEX";
        throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItemTextIndex",vargs, e, bsession);
      }
      else
      {
        throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem",vargs, e, bsession);
      }
    }
    finally 
    {
      try 
      {
        if(chSession != null)
        {
          chSession.closeIfLocal();
        }
      } 
      catch(Exception e) 
      {
      }
      
      try 
      {
        if (customConnection != null)
        {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception e)
      {
      }      
    }
    getLogger().log(Level.FINE, "Exit");

    return item;
  }
}
