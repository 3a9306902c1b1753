package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.PubPlanInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webservice.KeyValuePair;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ItemUtil extends BaseUtil {

  private RestServiceUtil restUtil = new RestServiceUtil();

  private RepoUtil repoUtil = new RepoUtil();

  private ControllerUtil controllerUtil = new ControllerUtil();

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  private SecurityFacade sf_ = SecurityFacade.getInstance();

  private ProfileFacade pf_ = ProfileFacade.getInstance();

  private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

  private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();

  private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

  private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();

  private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();

  private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();

  private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();

  private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

  private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();

  private DsnFacade df_ = DsnFacade.getInstance();

  private AdminFacade af_ = AdminFacade.getInstance();

  private ImportConfigFacade icf_ = ImportConfigFacade.getInstance();

  private JobsFacade jf_ = JobsFacade.getInstance();

  private PubPlanInfoFacade pif_ = PubPlanInfoFacade.getInstance();

  private WorkFlowFacade wf_ = WorkFlowFacade.getInstance();

  private PubFacade pubf_ = PubFacade.getInstance();

  private WorkFlowFacade wff_ = WorkFlowFacade.getInstance();

  protected static PubUtil pubUtil = new PubUtil();

  // maximum number of items to return
  private int maxItemsToReturn = 1000; // default value

  /**
   * Gives a 17-digit stamp: 4 year, 2 month, 2 day, 2 hour, 2 minute, 2 second and 3 millisecond
   * digits.
   */
  private static final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

  private static String FILE_UPLOAD_DIR_PREFIX = "dsn_";

  public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";

  // Parameters for publish transaction
  private String publishOutputPath = envMgr.getConfig("publish.output.path");

  private String publishLogPath = envMgr.getConfig("publish.log.path");

  private String publishPrefix = envMgr.getConfig("publish.output.prefix", "publish");

  private String jobDirPath = envMgr.getConfig("job.dir");

  private String jbossContextUrl = envMgr.getConfig("jboss.context.url");

  private final String exportOutputPath = envMgr.getConfig("export.output.path");

  private final String exportPrefix = envMgr.getConfig("export.output.prefix", "export");

  private final String exportExt = envMgr.getConfig("export.output.ext", "csv");

  private String exportDefaultEncoding = envMgr.getConfig("export.default.encoding", "US-ASCII");

  private String exportDefaultFileFormat = envMgr.getConfig("export.default.file.format", "Excel 2007");

  // ePipe Session variables
  private static final String epxServerHost = envMgr.getConfig("epx.server.host");

  private static final String epxServerPort = envMgr.getConfig("epx.server.port");

  private static final String epxServerGID = envMgr.getConfig("epx.server.gId");

  private static final String epxServerfromApp = envMgr.getConfig("epx.server.fromApp", "epim");

  private static final String epxServerLoginURL = envMgr.getConfig("epx.server.login.url",
          "/tm/apps/enable/epxLogin.jsp");

  private static final String epxServerboxURL = envMgr.getConfig("epx.server.box.url", "/tm/html/tmbox.tbs");

  private static final String epxAdminURL = envMgr.getConfig("epx.server.admin.url", "/tm/html/tm.tas");

  private static final String epxServerWorkItemURL = envMgr
          .getConfig("epx.server.workitem.url", "/tm/html/tmbox.twis");

  private static final String epxServerCreateTaskURL = envMgr.getConfig("epx.server.create.task.url",
          "/tm/html/tm.edss");

  private static final String taskListType = envMgr.getConfig("epx.tasklist.type", "0");

  private static final String fromAppSessionBaseURL = "";

  // --- Finally initialize the base ePipe.Server Session URL
  private static final String epxServerBase = initEpxServerBase();

  /**
   * A missing or non-numeric API.maxItemsToReturn makes parseInt throw. The exception is swallowed
   * and the default of 1000 is kept.
   */
  public ItemUtil() {
    String maxItemsToReturnStr = envMgr.getConfig("API.maxItemsToReturn");

    try {
      int itemMax = Integer.parseInt(maxItemsToReturnStr);
      this.maxItemsToReturn = itemMax;
    } catch (Exception e) {
      // anything wrong, we will not overwrite the default.
    }

  }

  /**
   * Applies a partial update to one item and always returns null. Null or empty itemData returns
   * before anything is loaded. Every key is checked before anything is stored, so one bad key
   * throws and nothing is saved.
   */
  public String updateItem(long itemId, HashMap<String, String> itemData, boolean checkDate, String fetchDateStr,
          boolean scanInvalidXmlInd, ArrayList errList, boolean triggerExternalFunction, boolean sendToWorkflow,
          boolean performPKColUpdate, boolean performSequenceGen, Bsession bs) throws Exception {
    if ((itemData == null) || (itemData.size() == 0)) {
      return null;
    }

    CustomRepositoryItem item = rdf_.getItem(new Long(itemId), (MasterRepositoryObject) null, bs);

    if (item == null) {
      throw new ObjNotFoundException("Item", Long.valueOf(itemId));
    }

    if (checkDate) {
      if ((fetchDateStr == null) || (fetchDateStr.length() == 0)) {
        throw new ObjRequiredException("fetchDate");
      }

      // if the item was last updated after the specified
      // date, then this is an error.
      Date fetchDate = ControllerUtil.getInputDateTimeFormat().parse(fetchDateStr);
      // Only a strictly later update fails; a last-update time equal to fetchDate passes.
      if (item.getAttrLastUpdateDatetime().compareTo(fetchDate) > 0) {
        throw new Exception("Item is updated after date specified");
      }
    }

    MasterDetailObject mro = rf_.getMasterDetail(new Long(item.getRepositoryId().longValue()), bs);

    if (mro == null) {
      throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.repo.id", bs)
              + item.getRepositoryId());
    }

    // Check whether the repository's event handler profile allows the
    // custom handler to be applied to this save.
    triggerExternalFunction = envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile());

    getLogger().info(
            "The value of triggerExternalFunction in updateItem() is - " + triggerExternalFunction
                    + " for item.getRepositoryId() =" + item.getRepositoryId());

    // Extract the format attributes being updated.
    HashMap<String, String> xmlMap = new HashMap<String, String>();

    // Create the nonXMLMap to hold the attributes that is not in the XML
    // block.
    HashMap<String, String> nonXMLMap = new HashMap<String, String>();

    boolean itemNeedUpdate = false;
    boolean statusNeedUpdate = false;

    // Iterate the format attributes in item data hash map
    HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();

    Set<String> formatAttrIds = mro.getFmtAttrFnameSet();
    // HashMap allows one null key; it is skipped.
    for (String key : itemData.keySet()) {

      String value = itemData.get(key);

      if (key == null) {
        continue;
      }

      if (key.startsWith("F_") || key.startsWith("f_")) {

        // Add to XML to map
        xmlMap.put(key, value);

        // The language extension is trimmed first, so a localized key is accepted when its base
        // attribute belongs to the repository.
        if (!formatAttrIds.contains(EPIMUtility.trimLanguageExtFromFName(key))) {
          throw new InvalidParamException("Invalid attribute name " + key);
        }

        // Create a CustomFormatAttrValue for the format attribute
        CustomFormatAttrValue cfav = new CustomFormatAttrValue(key, value);

        itemMap.put(key, cfav);

      } else {

        if (!nonXMLFieldUpdateAllowed(key)) {
          throw new InvalidParamException("Non XML Attribute(" + key + ") does not exist or update is not allowed.");
        } else {
          nonXMLMap.put(key, value);
        }
      }
    }

    if (xmlMap.size() > 0) {
      itemNeedUpdate = true;
    }

    if (nonXMLMap.size() > 0) {
      statusNeedUpdate = true;
    }

    // Check whether the user has admin privilege
    boolean hasAllPermissions = DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue());

    // Get the profile for this repository
    BmasterRepository bmr = mro.getMasterRepository();
    long profileId = bmr.getBprofile().getProfileId();

    // Verify item is valid
    checkForNullItem(item, itemId + "", bs);

    // --- Check if item is editable
    if (!item.getIsEditable()) {
      throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.not.allow.edit", bs) + " item id:" + itemId);
    }

    if (itemNeedUpdate) {
      // Check the edit individual permission
      if (!hasAllPermissions) {
        // Only the submitted format attributes are checked; admins skip the check.
        checkAttrPermissions(mro, null, xmlMap, 2, null, null, itemMap, true, bs);
      }

      // Apply the repository's default override values to the attribute map.
      if (mro.getDefaultOverrideMap() != null) {
        // Runs after the request values were put into itemMap, so a default override for the same
        // key replaces the value the caller sent.
        itemMap.putAll(mro.getDefaultOverrideMap());
      }

      // Runs after the override merge. A stripped request value is written over that key's entry,
      // even if an override had replaced it. Non-XML keys are skipped unless itemMap also holds
      // them.
      if (scanInvalidXmlInd) {
        // Iterate over the key/value pairs
        for (String key : itemData.keySet()) {
          // If the key isnot found in the item then skip any further steps
          if (!itemMap.containsKey(key)) {
            continue;
          }

          HashMap<Long, String> invalidChars = new HashMap<Long, String>();

          String value = itemData.get(key);

          String valNew = EPIMUtility.scanForInvalidChars(value, false, true, invalidChars);

          // Stripped characters are reported through errList and the update goes on. errList must
          // not be null when scanInvalidXmlInd is true.
          if ((invalidChars != null) && (invalidChars.size() > 0)) {
            errList.add("Attribute " + key + " has invalid characters - they have been stripped.  oldValue["
                    + value + "]  newValue[" + valNew + "].");

            CustomFormatAttrValue cfav = itemMap.get(key);
            cfav.setValue(valNew);
          }
        }
      }

      // Set the profile id in the item.
      item.setProfileId(new Long(profileId));

      // These flags are set on the item before storeItem, which receives the whole item.
      item.setPerformPKColUpdate(performPKColUpdate);

      // The performSequenceGen, if false, will skip the sequence gen.
      item.setPerformSequenceGen(performSequenceGen);

      // The stored item replaces the local one, so the status update below works on what storeItem
      // returned.
      item = rif_.storeItem(item, triggerExternalFunction, bs);
    }

    // Status fields are written after the format attributes, and in a separate call.
    if (statusNeedUpdate) {
      // set the value for status fields
      item = setItemStatusValues(item, nonXMLMap);
      rif_.updateItemStatus(item, bs);
    }

    // Workflow is started for this item alone, with an empty property map. The master detail is
    // read again by repository id.
    if (sendToWorkflow && (mro != null)) {
      ArrayList<Long> itemIdList = new ArrayList<Long>();
      itemIdList.add(itemId);

      HashMap<String, String> propertyMap = new HashMap<String, String>();

      MasterDetailObject mdo = rf_.getMasterDetail(mro.getMasterRepository().getRepositoryId(), bs);

      wf_.initiateRepositoryWorkFlowForItemRegularChange(mdo, itemIdList, 1, propertyMap, bs);

    }
    return null;

  }

  /**
   * Method to set the values in item with the non XML values specfied by user
   */
  private static CustomRepositoryItem setItemStatusValues(CustomRepositoryItem thisItem, HashMap<String, String> nonXMLMap) {
    CustomRepositoryItem item = thisItem;
    // Get the Item status values and update for that
    String recordState = nonXMLMap.get(-111);
    if (recordState != null) {
      item.setRecordState(new Long(Long.parseLong(recordState)));
    }

    String productionState = nonXMLMap.get(-112);
    if (productionState != null) {
      item.setProductionState(new Long(Long.parseLong(productionState)));
    }

    String workflowState = nonXMLMap.get(-113);
    if (workflowState != null) {
      item.setWorkflowState(new Long(Long.parseLong(workflowState)));
    }

    String stateUpdateMsg = nonXMLMap.get(-121);
    if (stateUpdateMsg != null) {
      item.setStateUpdateMsg(stateUpdateMsg);
    } else {
      item.setStateUpdateMsg("API update.");
    }

    // The state update time is always the server's current time, never a value from the request.
    Date dt = new Date();
    item.setStateUpdateTime(new java.sql.Timestamp(dt.getTime()));
    return item;
  }

  /**
   * Method to validate the non XML attribute names
   */
  private static boolean nonXMLFieldUpdateAllowed(String nonXMLField) {
    String field = nonXMLField.trim();
    if (field.equals(-111) || field
            .equals(-121)
            || field.equals(-112)
            || field.equals(-113)) {
      return true;
    }
    return false;
  }

  /**
   * Verify item is valid
   * 
   * @throws Exception
   *           if the item is null
   */
  private void checkForNullItem(CustomRepositoryItem item, String itemIdStr, Bsession bs) throws Exception {
    // itemIdStr is only used in the error message.
    if (item == null) {
      // throw error if specified itemId is invalid
      throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.not.found", bs) + " item id:" + itemIdStr);
    }
  }

  /**
   * Returns the repository format attribute mappings of the repository.
   */
  private List<BrepositoryFmtAttrMapping> getRFAMList(MasterRepositoryObject mro, Bsession bs) throws CatalogException {
    List<BrepositoryFmtAttrMapping> list = null;

    list = mro.getRepositoryFmtAttrMappingList();

    return list;
  }

  /**
   * Verify the owner field
   * 
   * @throws Exception
   *           if the user does not own the existing taxonomy value
   */
  private void checkForOwnerPermission(MasterRepositoryObject mro, Bsession bs, HashMap xmlList,
          HashMap<String, CustomFormatAttrValue> itemMap, CustomRepositoryItem item, long itemId) throws Exception {
    // A change of owner value is blocked only if all of these hold: the repository needs the
    // check, the request carries the owner attribute, the stored item has a value, and the two
    // differ ignoring case. A missing value on either side lets the update through.
    boolean isOwner = true;
    if (rif_.needCheckOwnerEditPermision(mro, bs)) {
      BformatAttr ownerFmtAttr = mro.getOwnerFmtAttr();
      String importTaxAttrVal = getOwnerFmtAttrVal(xmlList, ownerFmtAttr);
      if (importTaxAttrVal != null) {
        String dbTaxAttrVal = getOwnerFmtAttrVal(itemMap, ownerFmtAttr);
        if (dbTaxAttrVal != null) {
          if (!dbTaxAttrVal.equalsIgnoreCase(importTaxAttrVal)) {
            // -- Check if the user belongs to the owner group
            OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = pf_.getCodeSetDetailMap(mro
                    .getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, bs);

            HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(bs);

            // Ownership is decided from the stored value, not the new one, using the code set of
            // the owner attribute and the current user's groups.
            isOwner = rif_.isCurItemTaxOwnerMatchUserId(dbTaxAttrVal, ownerFmtAttrCodeSetMap, curUserGroupNameToIdMap,
                    bs);
            if (!isOwner) {
              String msg = "; This user does not own the existing taxonomy value. ";

              String ownerFmtAttrKey = "F_"
                      + mro.getOwnerFmtAttr().getFormatAttrId().intValue();
              String ownerFmtAttrName = mro.getOwnerFmtAttr().getName();

              CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(ownerFmtAttrKey);
              String ownerFmtAttrValue = cfav.getValue();

              // The message names the current owner value and the summary fields so the caller can
              // tell which item was refused.
              String summaryFieldsStr = composeSummaryFieldsString(item.getSummaryFieldsMap());

              msg += " Existing Item: " + ownerFmtAttrName + " = " + ownerFmtAttrValue + "; " + summaryFieldsStr;

              throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.not.allow.edit", bs) + " item id:"
                      + itemId + ": " + msg);
            }
          }
        }
      }

    }
  }

  /**
   * Builds a map from group name to group id for the session user. If two groups share a name, the
   * last one wins. Any failure is logged and an empty map is returned, so the ownership check then
   * sees no groups.
   */
  private HashMap<String, Long> retrieveCurUserGroupNameToIdMap(Bsession bs) throws Exception {
    HashMap<String, Long> curUserGroupNameToIdMap = new HashMap<String, Long>();

    try {
      List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(bs.getBuser().getUserId(), bs);

      if ((userGroupList != null) && (userGroupList.size() > 0)) {
        Iterator<Bgroup> iterator = userGroupList.iterator();
        Bgroup group = null;
        while (iterator.hasNext()) {
          group = iterator.next();
          curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());
        }
      }
    } catch (Exception ex) {
      getLogger().severe(EPIMUtility.getStackTrace(ex));
    }

    return curUserGroupNameToIdMap;
  }

  /**
   * Returns null when the attribute or map is null or the "F_<id>" key is absent. It returns ""
   * when the key is present with a null value or a null inner value. Values must be String or
   * CustomFormatAttrValue; any other type fails the cast. The key match is case-sensitive here.
   */
  private static String getOwnerFmtAttrVal(HashMap<String, ?> itemValues, BformatAttr ownerFmtAttr) throws Exception {
    String taxAttrVal = null;

    // does the item hashmap contain an entry for the owner attribute?
    if ((ownerFmtAttr != null) && (itemValues != null)) {
      String key = "F_" + ownerFmtAttr.getFormatAttrId().intValue();
      if (itemValues.containsKey(key)) {
        // if the attribute value exists, but its value is null, then default
        // to empty string.
        Object taxAttrObj = itemValues.get(key);
        if (taxAttrObj == null) {
          taxAttrVal = "";
        } else {
          if ((taxAttrObj != null) && (taxAttrObj instanceof String)) {
            taxAttrVal = (String) taxAttrObj;
          } else {
            if (taxAttrObj != null) {
              CustomFormatAttrValue cfav = (CustomFormatAttrValue) taxAttrObj;
              taxAttrVal = cfav.getValue();
              if (taxAttrVal == null) {
                taxAttrVal = "";
              }
            }
          }
        }
      }
    }

    return taxAttrVal;
  }

  /**
   * Unlike the map version, the key match ignores case and the first matching pair wins. Returns
   * null when nothing matches and "" for a null value.
   */
  private static String getOwnerFmtAttrVal(ArrayList<KeyValuePair> itemValues, BformatAttr ownerFmtAttr)
          throws Exception {
    String taxAttrVal = null;

    // is there an entry for the owner attribute?
    if ((ownerFmtAttr != null) && (itemValues != null)) {
      String key = "F_" + ownerFmtAttr.getFormatAttrId().intValue();

      // does the item data contain an entry for the owner attribute?
      Iterator<KeyValuePair> iter = itemValues.iterator();
      boolean found = false;
      while (iter.hasNext() && !found) {
        KeyValuePair kvp = iter.next();

        if (kvp.getKey().equalsIgnoreCase(key)) {
          found = true;

          // if the attribute value exists, but its value is null, then
          // default to empty string.
          taxAttrVal = kvp.getValue();
          if (taxAttrVal == null) {
            taxAttrVal = "";
          }
        }
      }
    }

    return taxAttrVal;
  }

  /**
   * Builds a "; "-separated list of "display name = value" pairs from the
   * summary fields.
   */
  private static String composeSummaryFieldsString(HashMap<String, SummaryFormatAttrValue> summaryFieldsMap)
          throws Exception {
    String summaryFieldsStr = "";
    boolean first = true;

    if (summaryFieldsMap != null) {
      Iterator<String> iter = summaryFieldsMap.keySet().iterator();
      while (iter.hasNext()) {
        if (first) {
          first = false;
        } else {
          summaryFieldsStr += ";";
        }

        String key = iter.next();
        SummaryFormatAttrValue sfav = summaryFieldsMap.get(key);
        summaryFieldsStr += " " + sfav.getDisplayName() + " = " + sfav.getValue();
      }
      return summaryFieldsStr;
    }
    return summaryFieldsStr;
  }

}
