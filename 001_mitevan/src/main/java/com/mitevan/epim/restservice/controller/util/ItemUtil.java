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
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.SortCriteriaDTO;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.HashSet;
import java.util.LinkedHashMap;
import com.mitevan.epim.restservice.model.SearchCriteriaDTO;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.Map;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.NamedEventParamDTO;
import com.mitevan.epim.restservice.model.SimpleHashListDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.util.TreeMap;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportMappingParamDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.SearchLinkedItemParamDTO;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.springframework.web.multipart.MultipartFile;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgDelegate;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import java.io.BufferedReader;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.shared.model.BfileDefinition;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import jxl.SheetSettings;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.webapps.webcm.importcfg.ImportCfgSyncInForm;
import com.mitevan.epim.restservice.model.ItemDiffDTO;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.extensions.CustomItemHistoryList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import com.mitevan.epim.restservice.model.ItemHistoryDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import org.json.JSONObject;
import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.extensions.PubPlanObject;
import com.mitevan.epim.webapps.webcm.util.WebAppHelperUtil;
import java.rmi.RemoteException;
import java.text.DateFormat;
import com.mitevan.epim.shared.model.BjobObjectSet;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.restservice.model.ItemSearchDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SavedSetUpdateDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.UpdateAllParamDTO;
import com.mitevan.epim.restservice.model.ValidationParamDTO;
import com.mitevan.epim.shared.util.NumberUtility;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import java.util.Vector;
import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.model.NamedEventAttrDTO;
import com.mitevan.epim.restservice.model.NamedEventDetailParamDTO;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Brule;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpHeaders;
import com.mitevan.epim.restservice.model.ItemTaskDTO;
import com.mitevan.epim.shared.model.extensions.ItemTaskInfo;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import org.json.JSONArray;
import java.util.logging.Level;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitevan.epim.restservice.model.SearchConfigAttrDTO;
import com.mitevan.epim.restservice.model.SearchConfigByNameDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.util.RepositoryComparator;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import com.mitevan.epim.restservice.model.ImportStreamParamDTO;
import com.mitevan.epim.restservice.model.ItemExchangeEvent;
import com.mitevan.epim.restservice.model.ItemSearchNodeParamDTO;
import com.mitevan.epim.restservice.model.ItemSearchParamDTO;
import com.mitevan.epim.restservice.model.ItemTmpltSearchResultDTO;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import java.util.StringTokenizer;
import com.mitevan.epim.shared.model.BsavedSetRepo;

public class ItemUtil extends BaseUtil {

  private RestServiceUtil restUtil = new RestServiceUtil();

  private RepoUtil repoUtil = new RepoUtil();

  private ControllerUtil controllerUtil = new ControllerUtil();

    /*
	Reference objects
	*/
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

	/**
	 * Shared by every instance and fetched once when the class loads.
	 */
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
    /**
     * This is the upper bound on the row span of one search page, checked against end minus start.
     */
    private int maxItemsToReturn = 1000;
 // default value

  /**
   * Gives a 17-digit stamp: 4 year, 2 month, 2 day, 2 hour, 2 minute, 2 second and 3 millisecond
   * digits.
   */
  private static final String fileNameDateFormat = "yyyyMMddHHmmssSSS";

  private static String FILE_UPLOAD_DIR_PREFIX = "dsn_";

    /**
     * Prefix of the per-code-set keys used in the maps of getAvailabelValueOptionsForAttrInItem.
     */
    public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";

	/**
	 * Paths and prefix are read once, when this object is created; later configuration changes are
	 * not seen by it.
	 */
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

    /*
	Constants
	*/
    private static final String epxServerfromApp = envMgr.getConfig("epx.server.fromApp", "epim");

  private static final String epxServerLoginURL = envMgr.getConfig("epx.server.login.url",
          "/tm/apps/enable/epxLogin.jsp");

    /**
     * Static fields initialise in textual order, so envMgr must stay declared above these
     * constants. Each config value is read once, when the class loads.
     */
    private static final String epxServerboxURL = envMgr.getConfig("epx.server.box.url", "/tm/html/tmbox.tbs");

  private static final String epxAdminURL = envMgr.getConfig("epx.server.admin.url", "/tm/html/tm.tas");

  private static final String epxServerWorkItemURL = envMgr
          .getConfig("epx.server.workitem.url", "/tm/html/tmbox.twis");

  private static final String epxServerCreateTaskURL = envMgr.getConfig("epx.server.create.task.url",
          "/tm/html/tm.edss");

  private static final String taskListType = envMgr.getConfig("epx.tasklist.type", "0");

  private static final String fromAppSessionBaseURL = "";

	/**
	 * Static fields initialise in textual order, so this must stay below the host and port fields.
	 * Moved above them, it would be built from nulls.
	 */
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
        checkAttrPermissions(mro, null, xmlMap, EPIMConstants.PERMISSION_OPERATION_EDIT, null, null, itemMap, true, bs);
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
    String recordState = nonXMLMap.get("-111");
    if (recordState != null) {
      item.setRecordState(new Long(Long.parseLong(recordState)));
    }

    String productionState = nonXMLMap.get("-112");
    if (productionState != null) {
      item.setProductionState(new Long(Long.parseLong(productionState)));
    }

    String workflowState = nonXMLMap.get("-113");
    if (workflowState != null) {
      item.setWorkflowState(new Long(Long.parseLong(workflowState)));
    }

    String stateUpdateMsg = nonXMLMap.get("-121");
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
    if (field.equals("-111") || field
            .equals("-121")
            || field.equals("-112")
            || field.equals("-113")) {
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

              CustomFormatAttrValue cfav = item.getItemMap().get(ownerFmtAttrKey);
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


    /**
     * Runs a paged repository search and returns the results as DTOs. The user preference,
     * requested display attributes, sort criteria, saved set, text search and named events all
     * shape the query. When forUI is true, the DTOs also get summary data and image paths.
     */
    public ItemListDTO searchItemInRepo(SearchParamDTO searchParamDTO, boolean forUI,
            Bsession bs) throws Exception {
        ItemListDTO itemListDTO = null;
        if (searchParamDTO.getRepositoryId() == null) {
            throw new ObjRequiredException("Repository", "SearchParamDTO");
        }

        long repoId = searchParamDTO.getRepositoryId();
        // A missing saved set id is passed on as 0.
        long savedSetId = searchParamDTO.getSavedSetId() == null ? 0 : searchParamDTO
                .getSavedSetId();

        boolean getCodeSetDesc = searchParamDTO.isGetCodeSetDescInd();

        // Validate paging parameters
        if (searchParamDTO.getPage() != null && searchParamDTO.getPage() <= 0) {
            throw new InvalidParamException("Page number has to be greater than 0");
        }
        if (searchParamDTO.getPageSize() != null && searchParamDTO.getPageSize() <= 0) {
            throw new InvalidParamException("Page size has to be greater than 0");
        }

        // The row window is derived from the page and page size, which may still be null at this
        // point.
        int start = EPIMUtility.getPagingStartRow(searchParamDTO.getPage(),
                searchParamDTO.getPageSize());
        int end = EPIMUtility.getPagingEndRow(searchParamDTO.getPage(),
                searchParamDTO.getPageSize());

        // This catches a repository id explicitly given as 0. A null id was already rejected
        // above.
        if (repoId == 0) {
            throw new ObjRequiredException("Repository");
        }

        // If the requested page range reaches the maximum number of items to return then
        // throw an Exception. This is to ensure that the user does not bring back the
        // entire tables content back in a single call.

        if (end - start >= maxItemsToReturn) {
            // At most maxItemsToReturn rows may be requested per call. A span of 1000 or more
            // between end and start is rejected before any database work.
            throw new Exception(envMgr.getMessageByLocale("ssb.item.search.max", bs));
        }

        // Everything thrown inside this try, including the typed not-found and invalid-parameter
        // exceptions, is caught below and rethrown as a plain Exception that carries only the
        // message. Only the checks above the try reach the caller with their own exception types.
        try {
            // Retrieve Repository Metadata information
            MasterDetailObject repository = rf_.getMasterDetail(repoId, bs);
            if (repository == null) {
                throw new ObjNotFoundException("Repository", repoId);
            }

            // Get the Saved Set Object for the passed saved set Id
            BsavedSet bSavedSet = getSavedSetInRepo(savedSetId, repository, bs);

            // Get the Custom Repository Item List Object to interface with the core EPIM package.
            CustomRepositoryItemList crItemList = null;

            BuserPreference userPref = null;
            // Only a positive id loads a stored preference. Null, 0 or negative ids mean no
            // preference.
            if (searchParamDTO.getUserPreferenceId() != null
                    && searchParamDTO.getUserPreferenceId() > 0) {

                userPref = upf_.getUserPreference(searchParamDTO.getUserPreferenceId(), bs);
                if (userPref == null) {
                    throw new ObjNotFoundException("User preference",
                            searchParamDTO.getUserPreferenceId());
                }
            }

            // If the property is not passed in the request then check in the User Preference. The
            // rationale behind this is that the user may want to use a user preference and have the
            // code set description
            if (!getCodeSetDesc && userPref != null
                    && userPref.getCodesetDescriptionInd() != null
                    && userPref.getCodesetDescriptionInd() == 1) {
                getCodeSetDesc = true;
            }

            // Check if we need to include the attribute list for dynamic attributes of this node in
            // the attribute list sent for display in response
            if (searchParamDTO.isIncludeCategoryAttributesInd()) {
                MasterDetailObject mdo = rf_.getMasterDetail(repoId, bs);

                // Get the list of dynamic Attr for the requested node
                ArrayList<String> dynAttrSysIdList = null;
                HashMap<String, ArrayList<String>> dynamicAssocMap = DataCacheManager
                        .getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(),
                                mdo.getDynamicControlAttr(), bs);

                if (dynamicAssocMap != null) {
                    dynAttrSysIdList = dynamicAssocMap.get(searchParamDTO.getNodeValue());
                    if (dynAttrSysIdList != null && dynAttrSysIdList.size() > 0) {

                        // Add the list of Dynamic attributes to the search param
                        if (searchParamDTO.getAttributeIdList() == null) {
                            // This writes the category attributes into the caller's
                            // SearchParamDTO, so the request object holds them after the call
                            // returns.
                            searchParamDTO.setAttributeIdList(new ArrayList<Long>());
                        }

                        // Convert each dynamic attribute sysname to its format attribute id
                        Iterator<String> dynAttrListIter = dynAttrSysIdList.iterator();

                        String aCategoryAttrSysName = null;
                        Long aCategoryAttrFmtAttrId = null;

                        while (dynAttrListIter.hasNext()) {
                            aCategoryAttrSysName = dynAttrListIter.next();
                            aCategoryAttrFmtAttrId = EPIMUtility
                                    .getFormatAttrIdFromFName(aCategoryAttrSysName);

                            // Add the attrib id to the list.
                            searchParamDTO.getAttributeIdList().add(aCategoryAttrFmtAttrId);
                        }
                    }
                }
            }

            // Set the user preference for display attributes
            if (searchParamDTO.getAttributeIdList() != null
                    && searchParamDTO.getAttributeIdList().size() != 0) {
                // A preference built here has no user preference id. Because of that it never
                // receives the summary attributes added for the UI further down.
                if (userPref == null) {
                    // Create a user preference object and add to the user preference
                    userPref = new BuserPreference();
                    userPref.setBmasterRepository(repository.getMasterRepository());
                }
                // Initialize the attribute id set which will have the attributes present in the
                // display attr hash
                HashSet<Long> displayAttrIdSet = new HashSet<Long>();

                if (userPref.getBuserPrefDisplayAttrs() != null
                        && userPref.getBuserPrefDisplayAttrs().size() != 0) {
                    for (BuserPrefDisplayAttr dispAttr : userPref.getBuserPrefDisplayAttrs()) {
                        if (dispAttr.getBlinkRelationship() == null) {
                            if (dispAttr.getBformatAttr() != null) {
                                displayAttrIdSet.add(dispAttr.getBformatAttr().getFormatAttrId());
                            } else if (dispAttr.getItemStateColumn() != null) {
                                displayAttrIdSet.add(dispAttr.getItemStateColumn());
                            }
                        }
                    }
                }
                // Iterate through the Attribute Id list and add to the user preference
                Set userPrefDisplayAttrSet = userPref.getBuserPrefDisplayAttrs();
                if (userPrefDisplayAttrSet == null) {
                    userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
                    userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
                }

                // New display attributes get temporary ids 0, -1, -2, ... in the order they are
                // added.
                long newId = 0;
                BformatAttr formatAttr = null;
                for (Long attrId : searchParamDTO.getAttributeIdList()) {
                    if (!displayAttrIdSet.contains(attrId)) {
                        formatAttr = null;
                        Long itemStateColumn = null;
                        // Get the attribute and throw error if invalid
                        if (attrId > 0) {
                            formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
                            if (formatAttr == null) {
                                throw new ObjNotFoundException("Attribute", attrId,
                                        "attributeIdList");
                            }
                        } else {
                            itemStateColumn = attrId;
                        }

                        BuserPrefDisplayAttr newUpda = new BuserPrefDisplayAttr();
                        newUpda.setUserPrefDisplayAttrId(new Long(newId));
                        newId--;
                        newUpda.setBuserPreference(userPref);
                        newUpda.setBformatAttr(formatAttr);
                        newUpda.setItemStateColumn(itemStateColumn);
                        userPrefDisplayAttrSet.add(newUpda);
                        newUpda.setDisplayWidth(new Long(20));
                        // Recording the id means an attribute listed twice in the request yields
                        // only one display record.
                        displayAttrIdSet.add(attrId);
                    }

                }
            }

            // Retrive the list of search objects and set them into a list of text search list
            List<BtextSearchConfig> textSearchConfigList = getTextSearchConfigListFromSearchParam(
                    searchParamDTO, repository, bs);

            if (searchParamDTO.getSortCriteriaList() != null
                    && searchParamDTO.getSortCriteriaList().size() != 0) {

                // The loop counter id supplies two numbers for each sort attribute. The temporary
                // attribute id is -1, -2, ... and the sequence number is 1, 2, .... Criteria whose
                // attribute id is null or 0 are skipped without using up a number, so attribute
                // ids [5, 0, -3] give sequence numbers 1 and 2.
                HashSet sortSet = new HashSet();
                int id = 1;

                // Iterate through each object in the sort criteria list and do the needful
                for (SortCriteriaDTO sortObj : searchParamDTO.getSortCriteriaList()) {
                    if (sortObj.getAttributeId() != null && sortObj.getAttributeId() != 0) {
                        BuserPrefSortAttr userPrefSortAttr = new BuserPrefSortAttr();
                        userPrefSortAttr.setUserPrefSortAttrId(new Long(-1 * id));
                        userPrefSortAttr.setSeqNum(new Long(id++));

                        // Set the ascending / Descending indicator
                        if (sortObj.isAscending()) {
                            userPrefSortAttr.setAscDescCode("ASC");
                        } else {
                            userPrefSortAttr.setAscDescCode("DESC");
                        }

                        // Attribute ids above 0 are format attributes, others are item state
                        // columns
                        if (sortObj.getAttributeId() == null) {
                            throw new ObjRequiredException("Attribute ID", "Sort Criteria");
                        }
                        if (sortObj.getAttributeId() > 0) {
                            BformatAttr formatAttr = fmtAttrManager
                                    .getFormatAttrObj(sortObj.getAttributeId());
                            if (formatAttr == null) {
                                throw new InvalidParamException("Attribute id "
                                        + sortObj.getAttributeId()
                                        + " in sort criteria is invalid");
                            }
                            userPrefSortAttr.setBformatAttr(formatAttr);

                        } else {
                            userPrefSortAttr.setItemStateColumn(sortObj.getAttributeId());
                        }

                        // Set the link relationship id in sort criteria
                        if (sortObj.getSortLinkId() != null && sortObj.getSortLinkId() > 0) {
                            BlinkRelationship link = rlf_.getLinkRelationship(
                                    sortObj.getSortLinkId(), bs);

                            if (link == null) {
                                throw new InvalidParamException("Link id " + sortObj.getSortLinkId()
                                        + " in sort criteria is invalid");
                            }
                            userPrefSortAttr.setBlinkRelationship(link);
                        }

                        // Add it to the sort set
                        sortSet.add(userPrefSortAttr);
                    }
                }
                if (sortSet.size() != 0) {
                    if (userPref == null) {
                        userPref = new BuserPreference();
                        userPref.setBuserPrefDisplayAttrs(null);
                    }
                    // This replaces whatever sort attributes the loaded user preference carried,
                    // for this search only, with those from the request.
                    userPref.setBuserPrefSortAttrs(sortSet);
                }
            }

            // No separate sort criteria is passed; sorting comes from the user preference.
            SortCriteria SortCriteria = null;

            // Retrieve the pending request objects from the named events if passed.
            List<BpendingRequest> pendingRequestList = null;
            // Every named event id must resolve, or the whole search fails with not found.
            if (searchParamDTO.getNamedEventIdList() != null
                    && searchParamDTO.getNamedEventIdList().size() != 0) {
                pendingRequestList = new ArrayList<BpendingRequest>();
                for (Long requestId : searchParamDTO.getNamedEventIdList()) {
                    BpendingRequest pr = prf_.getPendingRequestById(requestId, false, false, bs);
                    if (pr == null) {
                        throw new ObjNotFoundException("Named event", requestId);
                    }
                    pendingRequestList.add(pr);
                }
            }

            // For the UI, inject all the summary attributes into the return object. This is only
            // done for a stored user preference, i.e. one with a user preference id.
            if (forUI && userPref != null && userPref.getUserPreferenceId() != null) {
                // Get all the attr Ids in the display attribute list for this user preference.
                HashSet<Long> displayAttrSet = getDisplayAttrSet(userPref);

                // Iterate through the repository summary Attribute Hash and add these to the user
                // preference as display attributes.
                OrderedHashMap<Long, BsummaryAttr> summeryAttrHash = repository
                        .getSummeryAttrHash();
                long id = -1;
                for (BsummaryAttr sa : summeryAttrHash.values()) {

                    // If there is no link or display Attr record for this summary attribute
                    // then insert a dummy Upda record for this user preference.
                    if (sa.getBlinkRelationship() == null) {
                        if (displayAttrSet != null
                                && displayAttrSet.contains(sa.getBformatAttr().getFormatAttrId())) {
                            continue;
                        }
                        BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
                        upda.setBformatAttr(sa.getBformatAttr());
                        upda.setUserPrefDisplayAttrId(id--);

                        if (userPref.getBuserPrefDisplayAttrs() == null) {
                            userPref.setBuserPrefDisplayAttrs(new HashSet<BuserPrefDisplayAttr>());
                        }
                        userPref.getBuserPrefDisplayAttrs().add(upda);
                    }
                }

            }

            // Retrive the required result set by passing in all arguments to the getItemList method
            crItemList = rdf_.getItemList(repository, userPref, bSavedSet, textSearchConfigList,
                    null, pendingRequestList, false, null, SortCriteria,
                    searchParamDTO.getGetTotalInd(), start, end, bs, true);

            // A null or empty result returns at once and skips the code set descriptions and all
            // UI enrichment.
            if ( crItemList == null || crItemList.getItemsCustomRepostoryItemList() == null
                    || crItemList.getItemsCustomRepostoryItemList().size() == 0) {
                // copy the crItemList to itemListDTO and then return
                itemListDTO = ObjCopyUtil.copyObj(crItemList);
                return itemListDTO;
            }

            // Iterate through the CustomRepositoryItem object list and if these items had
            // attributes with code sets, then the code set values need to be interpreted
            // substituted. This should be obtained if the Get Code Set Description indicator
            // is true.
            if (getCodeSetDesc) {
                // Get the code set ids from the display attribute
                HashMap<Object, BcodeSet> attrCodeSetHash = new HashMap<Object, BcodeSet>();
                HashMap<Long, MasterRepositoryObject> linkReppoHash = new HashMap<Long, MasterRepositoryObject>();

                // The preference's display attributes take precedence. The repository's attribute
                // mappings are used only when there is no preference or it has no display
                // attributes.
                if (userPref != null && userPref.getBuserPrefDisplayAttrs() != null
                        && userPref.getBuserPrefDisplayAttrs().size() != 0) {
                    Iterator<BuserPrefDisplayAttr> dispAttrIter = userPref
                            .getBuserPrefDisplayAttrs().iterator();
                    BuserPrefDisplayAttr displayAttr = null;
                    while (dispAttrIter.hasNext()) {
                        displayAttr = dispAttrIter.next();
                        if (displayAttr.getBformatAttr() == null
                                || displayAttr.getBformatAttr().getBcodeSet() == null) {
                            // Skip attributes that are not attached to any code set.
                            continue;
                        }

                        if (displayAttr.getBlinkRelationship() != null) {
                            // This is a linked attribute add the link id in the key so that the
                            // attribute value is populated correctly.
                            attrCodeSetHash.put(displayAttr, displayAttr.getBformatAttr()
                                    .getBcodeSet());
                            boolean isParent = rdf_.isParentRepoInLink(
                                    displayAttr.getBlinkRelationship(), repository);
                            MasterRepositoryObject linkedRepoObj = rdf_.getLinkedRepositoryObj(
                                    displayAttr.getBlinkRelationship(), isParent, bs);
                            linkReppoHash.put(displayAttr.getBlinkRelationship()
                                    .getLinkRelationshipId(), linkedRepoObj);
                        } else {
                            // This attribute belongs to the main list add this to the map list as
                            // normal attribute
                            attrCodeSetHash.put(displayAttr.getBformatAttr(), displayAttr
                                    .getBformatAttr().getBcodeSet());
                        }
                    }
                }// Otherwise use the repository attribute mappings that have a code set.
                else if (repository != null && repository.getRepositoryFmtAttrMappingList() != null) {
                    Iterator<BrepositoryFmtAttrMapping> iter = repository
                            .getRepositoryFmtAttrMappingList().iterator();
                    while (iter.hasNext()) {
                        BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                        if (fmtAttrMapping.getBformatAttr().getBcodeSet() != null) {
                            attrCodeSetHash.put(fmtAttrMapping.getBformatAttr(), fmtAttrMapping
                                    .getBformatAttr().getBcodeSet());
                        }
                    }
                }

                // if code set description object is not null do operations to set the values
                if (attrCodeSetHash.size() != 0) {
                    // This is a cache of code set detail maps keyed by code set id, so each code
                    // set is loaded once per search rather than once per item. For example, 50
                    // items with 3 attributes sharing one code set need a single load.
                    HashMap<Long, OrderedHashMap> codeSetDetailHash = new HashMap<Long, OrderedHashMap>();

                    // Iterate through the result set
                    for (CustomRepositoryItem item : crItemList
                            .getItemsCustomRepostoryItemList()) {
                        // Iterate through each attribute in the attributeCodeSet array
                        for (Object attr : attrCodeSetHash.keySet()) {
                            BcodeSet codeSet = attrCodeSetHash.get(attr);

                            // Get the code set map
                            OrderedHashMap<String, BcodeSetDetail> detailHash = (OrderedHashMap<String, BcodeSetDetail>) codeSetDetailHash
                                    .get(codeSet.getCodeSetId());
                            if (detailHash == null) {
                                detailHash = pf_.getCodeSetDetailMap(codeSet.getCodeSetId(), false,
                                        bs);
                                codeSetDetailHash.put(codeSet.getCodeSetId(), detailHash);
                            }

                            String key = null;

                            // If the attribute is a format attribute then get the key
                            // else get the link relationship to obtain the key
                            if (attr instanceof BformatAttr) {
                                // For a main-list attribute the item map key is "F_" plus the
                                // format attribute id, for example F_123. Its description is
                                // stored under F_123_DESC.
                                key = "F_"
                                        + ((BformatAttr) attr).getFormatAttrId();
                            } else if (attr instanceof BuserPrefDisplayAttr) {
                                BuserPrefDisplayAttr displayAttr = (BuserPrefDisplayAttr) attr;
                                BlinkRelationship linkRelationship = displayAttr
                                        .getBlinkRelationship();

                                rdf_.getLinkedRepositoryObj(linkRelationship, repository, bs);
                                // For a linked attribute the key is the link sub-query alias, then
                                // the link relationship id, then "F_" and the format attribute id.
                                // It must match the column naming of the item map, or no code
                                // value is found.
                                key = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY
                                        + linkRelationship.getLinkRelationshipId()
                                        + "F_"
                                        + displayAttr.getBformatAttr().getFormatAttrId();
                            }

                            // If key is not null then set the key desc value
                            if (key != null) {
                                String keyDesc = key + "_DESC";
                                CustomFormatAttrValue code = item
                                        .getItemMap().get(key);
                                // If there is no code value then continue with the next attribute
                                if (code == null || code.getValue() == null
                                        || code.getValue().length() == 0) {
                                    continue;
                                }
                                BcodeSetDetail detail = detailHash.get(code
                                        .getValue());
                                if (detail != null) {
                                    String detailCode = detail.getCode();
                                    String detailDesc = detail.getDescription();

                                    CustomFormatAttrValue value;
                                    // Concatenate the code and description unless they are equal
                                    if (detailCode.equals(detailDesc)) {
                                        value = new CustomFormatAttrValue(keyDesc, detailCode);
                                    } else {
                                        value = new CustomFormatAttrValue(keyDesc, detailCode + "-"
                                                + detailDesc);
                                    }

                                    // Set the key desc back into the hash
                                    item.getItemMap().put(keyDesc, value);
                                }
                            }
                        }
                    }
                }
            }

            // Create the itemDTO list
            itemListDTO = ObjCopyUtil.copyObj(crItemList);

            if (forUI && itemListDTO != null && itemListDTO.getItemList() != null) {
                // The summary data is paired with DTOs by position. This holds only while the
                // copied item list keeps the same order and length as crItemList.
                int ind = 0;
                for (CustomRepositoryItem item : crItemList.getItemsCustomRepostoryItemList()) {

                    // Get the summary attribute object from the item
                    LinkedHashMap<String, SummaryFormatAttrValue> summaryFieldsMap = getExtSummaryFieldsBySummaryAttrs(
                            item, repository, bs);

                    // Each non-null summary field becomes its own one-entry map of display name to
                    // value. The list keeps the order of the summary fields.
                    List<HashMap> summaryData = new ArrayList<HashMap>(summaryFieldsMap.size());

                    for (SummaryFormatAttrValue summaryAttrValue : summaryFieldsMap.values()) {
                        HashMap summaryDataHash = new HashMap();

                        if (summaryAttrValue == null) {
                            continue;
                        }
                        summaryDataHash.put(summaryAttrValue.getDisplayName(),
                                summaryAttrValue.getValue());
                        summaryData.add(summaryDataHash);
                    }
                    ItemDTO itemDTO = itemListDTO.getItemList().get(ind);
                    if (itemDTO != null) {
                        itemDTO.setSummaryData(summaryData);
                    }
                    ind++;
                }

                // Get the EPX information for the item list.
                getEpxInfoForItemList(repository, itemListDTO, crItemList, false, bs);

                // For the UI, get the repository primary image path and inject it into the
                // ItemDTO when images are to be shown.
                boolean getImage = false;
                // DAM_MASTER and DAM_LINK profiles always show images. Other repositories show
                // them only when DAM use is 1, and then only with no preference, an unsaved
                // preference, or a preference whose display image indicator is 1.
                if (repository != null && repository.getMasterRepository() != null) {
                    if ("DAM_MASTER"
                            .equalsIgnoreCase(repository.getMasterRepository().getBprofile()
                                    .getFormatTypeCode())
                            || "DAM_LINK".equalsIgnoreCase(repository
                                    .getMasterRepository().getBprofile().getFormatTypeCode())) {
                        getImage = true;
                    } else if (repository.getMasterRepository().getDamUseInd() != null
                            && repository.getMasterRepository().getDamUseInd() == 1) {
                        // If user preference is null or default i.e. user preference id is null
                        // then by default always display image. Moreover, user preference has to
                        // be consulted only if the digital asset feature is active.
                        if (userPref == null || userPref.getUserPreferenceId() == null
                                || (userPref.getDisplayImageInd() != null && Long.valueOf("1")
                                        .equals(userPref.getDisplayImageInd()))) {
                            getImage = true;
                        }
                    }
                }

                if (getImage) {
                    ArrayList<CustomRepositoryItem> itemArray = crItemList
                            .getItemsCustomRepostoryItemList();
                    // The index i addresses both lists at once, so the DTO list must line up
                    // one-to-one with itemArray.
                    for (int i = 0; i < itemArray.size(); i++) {
                        CustomRepositoryItem item = 
                                itemArray.get(i);
                        String image = getPrimaryImagePath(item, repository, bs);
                        ItemDTO itemDTO = itemListDTO.getItemList().get(i);
                        // The relative image path from getPrimaryImagePath is prefixed with the
                        // digital assets web path.
                        itemDTO.setImage("/webcm/digitalassets/" + image);
                    }
                }
            }

        } catch (CatalogException ce) {
            getLogger().severe(ce.getNestedMessages());
            throw new Exception(ce.getNestedMessages());
        } catch (Exception e) {
            getLogger().severe(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // This runs on both normal return and exception, so every call logs its exit.
            getLogger().fine("Exit.");
        }
        return itemListDTO;
    }

    /**
     * Returns false for a null bfa. Otherwise returns whether the attribute's mapping is
     * searchable, and throws InvalidParamException when no mapping exists.
     */
    public boolean isSnapshotAttr(MasterRepositoryObject repository, BformatAttr bfa) throws Exception{
        
        boolean isSnapshotSearch = false;
        boolean found = false;
        if(bfa != null){
            bfa.getFormatAttrId().longValue();
            if( repository !=null && repository.getRepositoryFmtAttrMappingList() != null){
                // get the fmt-attr-mapping from repositoryApi object
                BrepositoryFmtAttrMapping fmtAttrMapping = repository.getBrepositoryFmtAttrMappingHash().get(bfa.getFormatAttrId());
                if(fmtAttrMapping != null){
                    found = true;
                    // A null searchable indicator counts as searchable (1), so such an attribute
                    // is reported as a snapshot attribute.
                    int searchableInd = (fmtAttrMapping.getSearchableInd() == null) ? 1: fmtAttrMapping.getSearchableInd().intValue(); 
                    if(searchableInd ==  1) isSnapshotSearch   = true;
                }
                // if it is still not found then get it using system user session ..
                // get system attribute mappings
                if(!found){
                    // A mapping missing from the given repository object is looked up again in the
                    // same master repository loaded with the system user session.
                    MasterRepositoryObject sysMro = rf_.getMasterRepository(repository.getMasterRepository().getMasterRepositoryId(),DataAccessHelper.getSystemUserSession());
                    fmtAttrMapping = sysMro.getBrepositoryFmtAttrMappingHash().get(bfa.getFormatAttrId());
                    if(fmtAttrMapping != null){
                        found = true;
                        int searchableInd = (fmtAttrMapping.getSearchableInd() == null) ? 1: fmtAttrMapping.getSearchableInd().intValue(); 
                        if(searchableInd ==  1) isSnapshotSearch   = true;
                    }
                }
            } // end if for repository.getRepositoryFmtAttrMappingList() != null
            // Also reached when the mapping list is null, so the attribute is then reported as not
            // existing in the repository.
            if(!found){
                throw new InvalidParamException("Attribute "+bfa.getName()+" (id="+bfa.getFormatAttrId() +") does not exist in repository "+repository.getMasterRepository().getName()+" (id="+repository.getMasterRepository().getRepositoryId()+")");
            }
        } // end for if bfa is not null
        return isSnapshotSearch;
    }

    /**
     * Used for creating SQL Where-clause for IN/NOT IN operator for HIERARCHY type code-set attributes.
     * Builds a comma separated list of the parent codes of the given code, ordered from the root,
     * optionally followed by the given code itself.
     * 	 
     * @param codeSetId
     * @param curCode
     * @param includeCurCode
     * @param isForSQLOpINFlag : including quotes for use in SQL in (...)
     * @param bs
     * @return
     */
    private String getHierarchyParentDetailCodeListString(Long codeSetId, String curCode, boolean includeCurCode, boolean isForSQLOpINFlag, Bsession bs){

        
        // Example: codes A (root), B under A and C under B; curCode C with both flags true gives
        // 'A','B','C'. With includeCurCode false it gives 'A','B'.
        StringBuffer parentDetailCodeListBuf = new StringBuffer();
        ArrayList<BcodeSetDetail> parentDetailCodeList = new ArrayList<BcodeSetDetail>();
        try{
        	OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = pf_.getCodeSetDetailMap( codeSetId,false,bs);
        	BcodeSetDetail curCodeObj = curCodeSetDetailMap.get(curCode);
            // The walk starts at the parent, so curCode itself is never in this list.
            parentDetailCodeList = getHierarchyParentDetailCodeList(codeSetId, curCodeObj.getParentCode(), curCodeSetDetailMap);
            String code = "";
            // parentDetailCodeList has the list of parent codes
            // appending to the parentDetailCodeListBuf which is to be used inside SQL
            if (parentDetailCodeList != null && parentDetailCodeList.size() > 0){
                for (int i=0; i<parentDetailCodeList.size(); i++){
                	curCodeObj = parentDetailCodeList.get(i);
                    code = curCodeObj.getCode();
                    if (i !=0 ) parentDetailCodeListBuf.append(",");
                    // need to append quotes
                    if (isForSQLOpINFlag == true){
                        parentDetailCodeListBuf.append("'");
                        // Single quotes are doubled for the SQL literal, e.g. O'Neil becomes
                        // 'O''Neil'.
                        parentDetailCodeListBuf.append(getEscapedStringForSqlValue(code));
                        parentDetailCodeListBuf.append("'");
                    }else{
                    	parentDetailCodeListBuf.append(code);
                    }
                } // end of for loop
            } // end of if (parentDetailCodeList != null && parentDetailCodeList.size() > 0)
        }catch(Exception ex){
        	// Any failure is printed and swallowed, including a curCode absent from the map
        	// (curCodeObj is then null). The result keeps whatever parents were appended, plus
        	// curCode if requested.
        	ex.printStackTrace();
        } // end of if trycatch
        // now exhausted adding all the parents, append the current code
        if (includeCurCode == true){
            // it is only when the parentDetailCodeList has something we need to append a comma
            if (parentDetailCodeList != null && parentDetailCodeList.size() > 0){
                // A root code has no parents, so the result is just the current code, e.g. 'C'.
                // With includeCurCode false it is the empty string.
                parentDetailCodeListBuf.append(",");
            }
            if (isForSQLOpINFlag == true){
                parentDetailCodeListBuf.append("'");
                parentDetailCodeListBuf.append(getEscapedStringForSqlValue(curCode));
                parentDetailCodeListBuf.append("'");
            }else{
            	parentDetailCodeListBuf.append(curCode);
            }
        } // end of if (includeCurCode == true)
        return parentDetailCodeListBuf.toString();      
    }    

    /** 
     * Helper method for creating the SQL for handling single quotes in a where clause
     * @param value
     * @return
     */
    private static String getEscapedStringForSqlValue(String value){
        String returnValue = value;
        try{
            if(value != null && value.length() > 0)
                returnValue = value.replaceAll("'", "''");
        }catch(Exception ex){
            // not doing anything.. just incase replaceall throws some exception
            ex.printStackTrace();
        } // end of try catch
        return returnValue;
    }

    /**
     * given the code set id and parent code, this infers the parentDetailCodeList from all the parents in the code-set,
     * the current code list parentDetailCodeList should not have any quotes
     * starting from the parent, the parents are added to the beggining of the list, so the parentdetailcodes.. are finally in order from the root.
     * @param codeSetId
     * @param parentCode
     * @param curCodeSetDetailMap
     * @return
     */
    private ArrayList<BcodeSetDetail> getHierarchyParentDetailCodeList(Long codeSetId, String parentCode, OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap){
        ArrayList<BcodeSetDetail> parentDetailCodeList = new ArrayList<BcodeSetDetail>();
        String curParentCode = parentCode;
        // The literal text "NULL", in any case, also means no parent, which yields an empty list.
        if (curParentCode == null || curParentCode.equals("") || curParentCode.equalsIgnoreCase("NULL")) {
            // do absolutely nothing
        }else{
        	BcodeSetDetail codeSetDetail = null;
            // A null or empty map also yields an empty list.
            if(curCodeSetDetailMap != null && curCodeSetDetailMap.size() > 0){
            	codeSetDetail = curCodeSetDetailMap.get(curParentCode);
                // this forms a hierarchy from child to parent, parent's parent and so on
                // the walk is stopped after 25 levels
                int count = 0;
                // Collects at most 26 ancestors (count runs 0..25). Hitting that bound logs a
                // severe message, which also stops a cycle in the parent codes from looping
                // forever.
                do{
                    // when code set detail was found
                    if (codeSetDetail != null){
                        // finally you want to add from parent to child
                        // so add at the beginning 
                        parentDetailCodeList.add(0, codeSetDetail);
                        // make it the child for trying to look for its parent
                        curParentCode = codeSetDetail.getParentCode();
                        // try to look again for its parent
                        if (curParentCode == null || curParentCode.equals("")) {
                            codeSetDetail = null;
                        } else {
                            codeSetDetail = curCodeSetDetailMap.get(curParentCode);
                        }
                    } else {
                        break;
                    } // end of if codeSetDetail != null
                    count++;
                }while( count <= 25);
                if (count > 25) {
                    getLogger().severe(" In a infinite loop in searching for ParentDetailCodeList for codeSetId = "+ codeSetId + "  parentCode = " + parentCode);
                }
            }
        } // end else of parent code is not available
        return parentDetailCodeList;
    }

    /**
     * Returns null for a null or empty set. With several children it returns the last one the
     * iterator yields.
     */
    private static BmasterRepository getChildRep(Set<BlinkChildRepository> crList) throws Exception{
        BmasterRepository mr = null;
        if ( crList== null || crList.size() == 0)
            return mr;
        Iterator<BlinkChildRepository> iter = crList.iterator();
        while(iter.hasNext()) {
            BlinkChildRepository lcr = iter.next();
            mr = lcr.getBmasterRepository();
        }
        return mr;
    }   

    /**
     * Verify the attributes for read or write permissions, if they are not then throw InvalidParamException
     * @param rep                    The repository with the configuration
     * @param savedSetRepositoryId   If the report has been filtered from a saved report
     * @param attrHash               The list of attributes that are being validated
     * @param bitMask                The required permission
     * @param linkRelationshipId     If the attribute is from a different repository. Used to get details of the other parent repository
     * @param linkedRepoHash         Genearted in the service for look up
     * @throws Exception
     */
    private void checkAttrPermissions(MasterRepositoryObject rep, 
                                        Long savedSetRepositoryId,
                                        HashMap<String,String> attrHash, int bitMask,
                                        Long linkRelationshipId,
                                        HashMap<Long,BmasterRepository> linkedRepoHash,
                                        HashMap<String, CustomFormatAttrValue> itemMap,
                                        boolean checkOwnerPermission,Bsession bs) throws Exception{
        
        // Admins return here, so their attribute names are not validated and attrHash and itemMap
        // are never pruned.
        if(DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue())){
            // admin users has permission to perform any action 
            return;
        }else{
            HashMap<Long,AttrSecurityObject> attrSecurityMap = getSecurityMap(savedSetRepositoryId, rep, bs);
            boolean canOwnerWrite = false;
            
            // now validate the owner field
            if(checkOwnerPermission){
                // When the owner check is requested but the repository does not need it,
                // canOwnerWrite stays false and isEditable decides without owner rights.
                if(rep.getNeedToCheckOwnerEdit()){
                    BformatAttr ownerFmtAttr  = rep.getOwnerFmtAttr();
    
                    String importTaxAttrVal   = getOwnerFmtAttrVal(attrHash, ownerFmtAttr);
                    // need covertion of importtax value to epim internal value
                    if(importTaxAttrVal == null && itemMap != null){
                        // Attribute is not being modified then get with attr name prefixed with "F_"
                        String key = "F_"+ownerFmtAttr.getFormatAttrId().intValue();
                        CustomFormatAttrValue attrValue =itemMap.get(key);
                        if(attrValue != null){
                            importTaxAttrVal = attrValue.getValue();
                        }
                    }
                    canOwnerWrite = rif_.isCurItemTaxOwnerMatchUserId(importTaxAttrVal, rep.getOwnerFmtAttrCodeSetMap(), rep.getUserGroupNameToIdMap(),bs);
                }
            }else{
                canOwnerWrite = true; // if we are not worrying about ownership checks
            }
            Long linkedRepoId = null;
            // Get any attributes that are the join conditions as the user will probably not have edit access to them. But, all users should be
            // able to use thses attributes when editing others
            HashSet<String> joinAttrFnameSet = new HashSet<String>();
            // Join attributes are only exempt when a link relationship is given; a missing link
            // throws ObjNotFoundException.
            if(linkRelationshipId != null){
                boolean getDetails = true;
                BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId, getDetails, bs);
                if(lr == null)
                    throw new ObjNotFoundException("Link ", linkRelationshipId);
                
                BmasterRepository mr = getChildRep(linkRelationshipId, linkedRepoHash, bs);
                linkedRepoId = mr.getMasterRepositoryId();
				for (BlinkJoinCondition bjoin : lr.getBlinkJoinConditions()) {
					String byParent = "F_"+ String.valueOf(bjoin.getBformatAttrByParentFormatAttrId().getFormatAttrId());
					String byChild = "F_"+ String.valueOf(bjoin.getBformatAttrByChildFormatAttrId().getFormatAttrId());
					// If the link's parent repository is this repository, the parent-side join
					// attributes are the ones exempt from the read-only check; otherwise the
					// child-side ones are.
					if (lr.getBmasterRepository().getMasterRepositoryId().intValue() == rep
							.getMasterRepository().getRepositoryId()
							.intValue()) {
						joinAttrFnameSet.add(byParent);
					} else {
						joinAttrFnameSet.add(byChild);
					}
				}
            }
            // Validate all attributes exist and have that permission
            Long formatAttrId = null;
            // Names to drop are collected here and removed after the loop, because removing keys
            // from attrHash while iterating its key set would throw
            // ConcurrentModificationException.
            HashSet<String> removeAttrSet = new HashSet<String>();
            for(String attrFName:attrHash.keySet()){
                // Names are checked and collected in trimmed form, so removeAttrSet holds names
                // without the language extension.
                attrFName = EPIMUtility.trimLanguageExtFromFName(attrFName);
                try{
                    if(attrFName != null){
                        formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrFName.trim());
                        // get the objref here from the fmtAttrMap
                        BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);
                        if(formatAttr == null)  formatAttrId = null;
                        else formatAttr.getName();
                    }
                }catch(Exception e){
                    // Any failure to parse or resolve the name ends in the invalid-attribute error
                    // below.
                    formatAttrId = null; // invalid attr name - make sure to throw an exception
                }
                if(formatAttrId == null){
                    String [] vargs = {attrFName};
                    throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
                }
                AttrSecurityObject attrSecurityObj = null;
                if(linkRelationshipId == null){
                    attrSecurityObj = attrSecurityMap.get(formatAttrId);
                }else{
                	sf_.getAttrSecurityMap(linkedRepoId, 0, bs, null);
                    attrSecurityObj = attrSecurityMap.get(formatAttrId);
                }
                boolean isEditable = rdf_.isEditable(rep, attrSecurityObj,canOwnerWrite);
                if(!isEditable){
                    // ignore the readonly attribute if it is part of the join condition
                    if(!joinAttrFnameSet.contains(attrFName)){
                        HashMap<String, String> defaultMap = rep.getAttrDefaultMap();
                        // if it has default value, we will ignore this, else throw the exception
                        if(defaultMap.containsKey(attrFName)){
                            // if it has defaults , then remove from the attributes list
                            removeAttrSet.add(attrFName);
                        } else{
                            // report the attribute by its name in the error
                            BformatAttr errAttr =fmtAttrManager.getFormatAttrObj(formatAttrId);
                            if(errAttr!=null) attrFName = errAttr.getName();
                            String [] vargs = {attrFName};
                            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
                        }
                    } // end of if(!joinAttrFnameSet.contains(attrFName)){
                } // end of if(!isEditable) 
            }
            // now remove those attributes that do not have edit permissions
            for (String attrFName:removeAttrSet){
                attrHash.remove(attrFName);
                if(itemMap != null){
                    itemMap.remove(attrFName);
                }
            }
        }
    }

    /** 
     * Verify that search operations are valid
     * @param searchCriteriaList
     * @param masterRepositoryObj
     * @param linkedRepoHash
     * @throws Exception
     */
    private void validateSearchOperators(SearchCriteriaDTO[] searchCriteriaList, 
            MasterRepositoryObject masterRepositoryObj, 
            HashMap<Long, BmasterRepository> linkedRepoHash,
            Bsession bs) throws Exception {

        if (searchCriteriaList != null){
            String operator = null;
            String attrName = null;
            for (int i = 0; i < searchCriteriaList.length; i++){
                // assigning all the acculator variables
                operator = assignOperator(searchCriteriaList[i].getOperator());
                attrName = assignAttrName(searchCriteriaList[i].getAttributeName());
                // Names shorter than two characters after trimming, including empty ones, skip
                // every check.
                if (attrName != null && attrName.length() >= 2) {
                    // do not support IN/NOT IN for dates
                    checkForInWithDate(attrName, operator, bs);
                    if ((attrName.startsWith("F_")) && !(attrName.equalsIgnoreCase("ANY")) && !isSearchConditionAdditionalWhereClause(searchCriteriaList[i])){
                        String attrIdStr = EPIMUtility.getFormatAttrIdStrFromFName(attrName);
                        if(attrIdStr ==null || attrIdStr.length()==0)
                            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
                        
                        Iterator<BrepositoryFmtAttrMapping>  iter = getRFAMIter(searchCriteriaList[i],masterRepositoryObj,linkedRepoHash,bs);
                        BrepositoryFmtAttrMapping mapping = null;
                        BformatAttr fmtAttr = null;
                        // Ids starting with "-" skip the mapping and operator checks.
                        if(!attrIdStr.startsWith("-")){
                            mapping = getRFAM(iter, attrIdStr, bs);
                            fmtAttr = mapping.getBformatAttr();
                            // check if it is snapshot search  and then verify the operator
                            if (mapping.getSearchableInd()== null || mapping.getSearchableInd().longValue() == 0){   
                                checkForNonSnapshotOperator(operator, bs);
                            } else{
                                // now we are in snapshot search
                                checkInOperator(operator,fmtAttr,bs);
                            } // end of if for snapshot check
                        } // end of if for do we have to validate fmt attr?
                    } else if(!(attrName.equalsIgnoreCase("ANY")) && !(isSearchConditionAdditionalWhereClause(searchCriteriaList[i]))){
                    	if (EPIMUtility.isValidStateAttribute(attrName)==false) {
                        throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.invalid.status", bs)+": "+attrName);
                    		
                    	}
                    }// end of if for checking F_ 
                } // end of if for checking attr name lengthvalidation
            } // end of for for serach criteria loop validation
        
        } // end of if for validate search condition list is not null
    }

    /**
     * @param savedSetRepositoryId
     * @param rep
     * @return
     * @throws Exception
     */
    private HashMap<Long,AttrSecurityObject> getSecurityMap(Long savedSetRepositoryId,MasterRepositoryObject rep,Bsession bs) throws Exception{
        HashMap<Long,AttrSecurityObject> securityMap = null;
        if(savedSetRepositoryId != null){
            // A saved set repository id takes precedence over the repository's own id for
            // attribute security.
            securityMap = sf_.getAttrSecurityMap(savedSetRepositoryId,0,bs);
        }else{
            securityMap = sf_.getAttrSecurityMap(new Long(rep.getMasterRepository().getRepositoryId().longValue()),0,bs);
        }
        return securityMap;
    }    

    private BmasterRepository getChildRep(Long linkRelationshipId, HashMap<Long,BmasterRepository> linkedRepoHash,Bsession bs  ) throws Exception {
        boolean getDetails = true;
        BmasterRepository childRepo = null;
        // Uses the cached child keyed by link relationship id and only fetches the link on a cache
        // miss.
        if(linkedRepoHash != null && linkedRepoHash.size() >0){
            childRepo = linkedRepoHash.get(linkRelationshipId);
        }
        if(childRepo == null){
            BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId, getDetails, bs);
            if(lr == null) {
                String [] vargs = {};
                throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
            }
            // now look for the children of this
            childRepo = getChildRep(lr.getBlinkChildRepositories());
        }
        return childRepo;
    }   

    private void checkAttrSecurityPermission(AttrSecurityObject aso, String attrName, int bitMask,Bsession bs) throws Exception{
        if(aso == null){
            String [] vargs = {attrName};
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
        }else{
            int bm = aso.getBitMask();
            // All bits of bitMask are required. With bm 5 (101), bitMask 4 passes but 6 fails,
            // since 5&6 is 4.
            if((bm&bitMask) != bitMask){
                String [] vargs = {attrName};
                throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
            }
        }
    }

    private static String assignOperator(String operator){
        // Null becomes "" so the later equals and startsWith calls never see null.
        String op = "";
        if (operator != null)  op = operator.trim();
        return op;
    }  

    private static String assignAttrName(String attrName){
        String an = "";
        if (attrName != null)  an = attrName.trim();
        return an;
    }

    private void checkForInWithDate(String attrName, String operator,Bsession bs) throws Exception {
        // Both names and operators compare case-insensitively here, unlike
        // checkForNonSnapshotOperator.
        if ((attrName.equalsIgnoreCase("CREATION_DATETIME") || attrName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME") ) && 
                (operator.equalsIgnoreCase("NOT IN") || operator.equalsIgnoreCase("IN"))){
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }
    }

    private Iterator<BrepositoryFmtAttrMapping> getRFAMIter(SearchCondition sc, MasterRepositoryObject masterRepositoryObj, HashMap<Long, BmasterRepository> linkedRepoHash,Bsession bs) throws Exception {
        Iterator<BrepositoryFmtAttrMapping>  iter = null;
        // check for the existance of linkRelationshipId
        Long linkRelationshipId = sc.getLinkRelationshipId();          
        // A link relationship id of zero or less counts as no link, so the main repository's
        // mappings are searched.
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0){
            MasterRepositoryObject linkedMro= null;
            try{
                linkedMro = getMasterRepObj(masterRepositoryObj, linkRelationshipId,linkedRepoHash,bs);
            }catch(Exception e){
                // Callers see a plain Exception carrying only the message, so an
                // InvalidParamException from the lookup loses its type here.
                throw new Exception(e.getMessage());
            }
            iter = linkedMro.getRepositoryFmtAttrMappingList().iterator();
        }else{
            iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
        } // end of if for linkRelationshipId != null
        return iter;
    }

    private MasterRepositoryObject getMasterRepObj(MasterRepositoryObject masterRepositoryObj,Long linkRelationshipId, HashMap<Long,BmasterRepository> linkedRepoHash,Bsession bs) throws Exception{
        BmasterRepository linkedMr = null;
        // A cached entry is used as is; the child-to-parent swap below applies only on a cache
        // miss.
        if(linkedRepoHash != null && linkedRepoHash.size() >0){
            linkedMr = linkedRepoHash.get(linkRelationshipId);
        }
        if(linkedMr == null){
            linkedMr = getChildRep(linkRelationshipId,null,bs);
            // if the child is the given repository, use the parent of the link instead
            int givenRepId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId().intValue(); 
            if (linkedMr.getMasterRepositoryId().intValue() == givenRepId){
                linkedMr = getParentRep(linkRelationshipId,bs);
            } // end of if for check to include parent id
        }
        return rf_.getMasterRepository(linkedMr.getMasterRepositoryId(),bs);
    }

    private BmasterRepository getParentRep(Long linkRelationshipId,Bsession bs ) throws Exception {
        boolean getDetails = true;
        BmasterRepository parentRepo = null;
        BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId, getDetails, bs);
        if(lr == null) {
            String [] vargs = {};
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs,vargs));
        }else{
            parentRepo = lr.getBmasterRepository();
        }
        return parentRepo;
    }    

    private BrepositoryFmtAttrMapping getRFAM(Iterator<BrepositoryFmtAttrMapping> iter, String attrIdStr,Bsession bs) throws Exception{
        BrepositoryFmtAttrMapping mapping =null;
        while (iter != null && iter.hasNext()){
            BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
            // Compared as text, so "0012" does not match id 12.
            if (fmtAttrMapping.getBformatAttr().getFormatAttrId().toString().equals(attrIdStr)){
                mapping =fmtAttrMapping;
                break;
            } 
        }
        // An attribute not mapped in the repository being searched is reported as an unsupported
        // search.
        if (mapping ==null){
            // we couldnt find the rfam for the given format attr, throw invalid param exception
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }
        BformatAttr fmtAttr =mapping.getBformatAttr();
        if (fmtAttr == null ){
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }              
        // MEDIA attributes cannot be searched.
        if (fmtAttr.getDataType().equals(String.valueOf("MEDIA"))) {
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.not.supported", bs));
        }
        return mapping;
    }

    private void checkForNonSnapshotOperator(String operator,Bsession bs ) throws Exception{
        // Exact, case-sensitive match after trimming; " LIKE ".trim() is just "LIKE". IN and NOT
        // IN are absent, so they are rejected for non-snapshot attributes.
        if (operator.equals("=") ||
                operator.equals("<>") ||
                operator.equals(" LIKE ".trim()) ||
                operator.equals(" IS NULL".trim()) || 
                operator.equals(" IS NOT NULL".trim())||
                operator.equals("CONTAINS") ||
                operator.equals("EXACT MATCH") ||
                operator.equals("EXCLUDE CHILDREN") ||
                operator.equals("INCLUDE CHILDREN") ||
                operator.equals("NOT MATCH") ||
                operator.equals("SYNONYM") ){
                    
       } else{
           throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.operator.not.supported", bs));
       } // end of if for checking the operator                
    }

    /**
     * EPIM doesn't support IN operator for date attributes
     *
     * @param operator
     * @param fmtAttr
     * @throws Exception
     */
    private void checkInOperator(String operator, BformatAttr fmtAttr, Bsession bs) throws Exception {
        // Without a format attribute there is no data type to check, so any operator passes.
        if (fmtAttr == null) {
            return;
        }
        // The trimmed literals are "IN" and "NOT IN", and the match is case-sensitive. The
        // operator must not be null.
        if (operator.equals(" IN ".trim()) || operator.equals(" NOT IN ".trim())) {
            if (fmtAttr.getDataType().equals(String.valueOf("DATE")) ||
                fmtAttr.getDataType().equals(String.valueOf("DATETIME")) ||
                fmtAttr.getDataType().equals(String.valueOf("TIMESTAMP"))) {
                throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.operator.not.supported", bs));
            }
        }
    }

    /**
     * Returns null when the item does not exist or its data cannot be built. A found item is
     * marked as a master repository item and carries its repository detail.
     */
    private CustomRepositoryItem getItemById(Long id, Bsession bs) throws Exception {
        CustomRepositoryItem item = null;
        BmasterRepositoryItem mItem = rdf_.getItem(id, bs);
        if (mItem == null) {
            return null;
        }
        MasterDetailObject repository = rf_.getMasterDetail(mItem.getRepositoryId(), bs);
        MasterRepositoryObject masterRep = rf_.getMasterRepository(mItem.getRepositoryId(), bs);
        HashMap<Long, AttrSecurityObject> attrSecurityMap = sf_.getAttrSecurityMap(repository.getMasterRepository()
                                                                                             .getMasterRepositoryId(), 0,
                                                                                  bs);
        Integer callFrom = 1;
        HashMap<String, CustomFormatAttrValue> itemMap = rdf_.constructItemData(mItem, null, attrSecurityMap, false,
                                                                                null, true, false, callFrom, masterRep,
                                                                                bs);
        if (itemMap == null) return null;
        item = new CustomRepositoryItem(mItem);
        item.setItemMap(itemMap);
        item.setIsMasterRepItem(true);
        item.setMasterDetailObject(repository);
        return item;
    }

    /**
     * Builds the DTO for one item. An item id of 0 means a new item filled with defaults, and that
     * case requires repositoryId. A null repositoryId is resolved from the item. A user preference
     * id of null or 0 means no preference. Returns null when no item matches or its attribute map
     * is empty.
     */
    public ItemDTO getItemDtoById(Long itemId, Long userPreferenceId,
                                  Long repositoryId, boolean includeCategoryAttrs, boolean validate, boolean forUI, WrapperDTO wrapper, Bsession bs) throws Exception {

        Long repoId = repositoryId;
        if (repoId == null) {
            // An unsaved item cannot resolve its repository, so the caller must supply it.
            if (itemId != null && itemId.intValue() == 0) {
                throw new ObjRequiredException("repositoryId");
            }
            repoId = rdf_.getRepoIdFromItemId(itemId);
            if (repoId == null) {
                throw new ObjNotFoundException("Repository", "item", itemId);
            }
        }

        MasterDetailObject repository = rf_.getMasterDetail(repoId, bs);
        if (repository == null) {
            // The message names the item when the repository was derived from it, and the
            // repository id otherwise.
            if (repositoryId == null) {
                throw new ObjNotFoundException("Repository", "Item", itemId);
            } else {
                throw new ObjNotFoundException("Repository", repositoryId);
            }
        }

        BuserPreference userPreference = null;
        if ((userPreferenceId != null) && (userPreferenceId.intValue() != 0)) {
            userPreference = upf_.getUserPreference(userPreferenceId, bs);
            if (userPreference == null) {
                throw new ObjNotFoundException("User Preference", userPreferenceId);
            }
        }

        // The preference must belong to the resolved repository. The error names whichever of
        // repository or item the caller supplied.
        if (userPreference != null &&
            userPreference.getBmasterRepository().getRepositoryId().longValue() != repoId.longValue()) {
            if (repositoryId != null) {
                throw new ObjNotFoundException("User Preference", userPreferenceId, "Repository", repositoryId);
            } else {
                throw new ObjNotFoundException("User Preference", userPreferenceId, "Item", itemId);
            }
        }

        CustomRepositoryItem item = null;
        HashSet<Long> displayAttrSet = null;

        // Item id 0 builds a template item that is not looked up. Only attributes with a non-empty
        // column default get a value. When a preference is given and category attributes are not
        // requested, only the preference's display attributes are included. Keys follow the "F_" +
        // formatAttrId form, for example id 42 gives "F_42".
        if (itemId != null && itemId.intValue() == 0) {
            List<BrepositoryFmtAttrMapping> repoFmtMappingAttrList = repository.getRepositoryFmtAttrMappingList();
            if (!includeCategoryAttrs) {
                if (userPreference != null) {
                    displayAttrSet = getDisplayAttrSet(userPreference);
                }
            }
            HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<>();
            for (BrepositoryFmtAttrMapping attrMap : repoFmtMappingAttrList) {
                if (attrMap.getBformatAttr() != null &&
                    attrMap.getBformatAttr().getColumnDefault() != null &&
                    attrMap.getBformatAttr().getColumnDefault().length() != 0) {
                    if (displayAttrSet == null || displayAttrSet.contains(attrMap.getBformatAttr().getFormatAttrId())) {
                        String defaultValue = specialAttrDefaultConversion(attrMap.getBformatAttr().getColumnDefault(), attrMap.getBformatAttr(), bs);
                        String fName = "F_" + attrMap.getBformatAttr().getFormatAttrId();
                        itemMap.put(fName, new CustomFormatAttrValue(fName, defaultValue));
                    }
                }
            }
            item = new CustomRepositoryItem();
            item.setItemMap(itemMap);
        } else {
            // An in-memory search configuration with a single entry, whose default value is the
            // item id. It is handed to getItemList and is not stored here.
            ArrayList textSearchConfigList = new ArrayList();
            BtextSearchConfig tsc = new BtextSearchConfig();
            tsc.setTextSearchConfigId(-1L);
            tsc.setBmasterRepository(repository.getMasterRepository());
            BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
            HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<>();
            evAttr = new BtextSearchConfigAttr();
            evAttr.setItemStateColumn(-106L);
            evAttr.setSearchTypeCode(10L);
            evAttr.setDefaultValue(String.valueOf(itemId));
            evAttr.setTextSearchConfigAttrId(-1L);
            evAttr.setBtextSearchConfig(tsc);
            evFilterSet.add(evAttr);
            tsc.setBtextSearchConfigAttrs(evFilterSet);
            textSearchConfigList.add(tsc);

            CustomRepositoryItemList crItemList = null;
            // Category attributes are loaded without the user preference, so the full item map
            // comes back. getCategoryAttributes can then pick its attributes from that map.
            if (includeCategoryAttrs) {
                crItemList = rdf_.getItemList(repository, null, null, textSearchConfigList, null, null, false,
                                              null, null, 0, 0, 10, bs, true);
            } else {
                // For the UI, every summary attribute missing from the preference is appended to
                // the loaded preference's own display set. Summary attributes reached through a
                // link relationship are skipped. The new entries get ids counting down from -1, so
                // each one is distinct. The "F_" filter further down reads this same set, so these
                // attributes survive it.
                if (forUI && userPreference != null) {
                    displayAttrSet = getDisplayAttrSet(userPreference);
                    OrderedHashMap<Long, BsummaryAttr> summeryAttrHash = repository.getSummeryAttrHash();
                    long id2 = -1l;
                    for (BsummaryAttr sa : summeryAttrHash.values()) {
                        if (sa.getBlinkRelationship() != null) continue;
                        if (!displayAttrSet.contains(sa.getBformatAttr().getFormatAttrId())) {
                            BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
                            upda.setBformatAttr(sa.getBformatAttr());
                            upda.setUserPrefDisplayAttrId(id2--);
                            userPreference.getBuserPrefDisplayAttrs().add(upda);
                        }
                    }
                }

                SearchOption searchOption = new SearchOption();
                searchOption.setGetFromItemTable(true);

                crItemList = rdf_.getItemList(repository, userPreference, null, textSearchConfigList, null, null, false,
                                              null, null, 0, 0, 10, searchOption, bs, true);
            }

            ArrayList<CustomRepositoryItem> itemList = crItemList.getItemsCustomRepostoryItemList();
            // No match returns null rather than throwing.
            if (itemList == null || itemList.size() == 0) return null;

            // The search filters on one item id, so only the first row is used.
            item = itemList.get(0);
        }
        // An empty or missing attribute map is treated as no item.
        if (item != null && item.getItemMap() != null && item.getItemMap().size() != 0) {
            item.setMasterDetailObject(repository);

            // Editable flags are captured here, before validation runs, and written back onto the
            // values in the validate-only branch below. A null value is recorded as a null flag.
            // Because this is a HashMap, the order in which later loops walk it is not defined.
            HashMap<String, Boolean> attrHash = new HashMap<>();
            // getting isEditable information from item if come from template item
            if (item.getItemMap().keySet() != null) {
                for (Map.Entry<String, CustomFormatAttrValue> entry : item.getItemMap().entrySet()) {
                    CustomFormatAttrValue value = entry.getValue();
                    attrHash.put(entry.getKey(),
                                 value == null ? null : Boolean.valueOf(value.getIsEditable()));
                }
            }
            // Validation failures do not abort the call. The message, nested messages for
            // CatalogException, goes into the wrapper and the DTO is still returned. The wrapper
            // is therefore needed whenever validate is true.
            if (validate) {
                boolean dynamicCleanup = true;
                boolean doCheckDynamicAttr = true;
                boolean bulkRuleValidation = true;
                try {
                    BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(item.getMasterDetailObject().getMasterRepository().getBprofile(), bs);
                    baseCatalog.validateItem(item, item.getMasterDetailObject(), bulkRuleValidation, doCheckDynamicAttr,
                                             dynamicCleanup,
                                             false, bs);
                } catch (Exception e) {
                    String errMessage = e instanceof CatalogException ? ((CatalogException)e).getNestedMessages() : e.getMessage();
                    wrapper.setMessage(errMessage);
                }
            }

            HashSet<String> fmtAttrFnameSet = null;
            // A real preference cuts the item map down to its display attributes. Positive format
            // attribute ids become "F_<id>" keys, and other ids are used as they are. For example,
            // 42 gives "F_42" and -7 gives "-7".
            if (userPreferenceId != null && userPreferenceId.intValue() != 0) {
                fmtAttrFnameSet = new HashSet<>();
                if (userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null) {
                    for (Iterator iterator = userPreference.getBuserPrefDisplayAttrs().iterator(); iterator
                        .hasNext(); ) {
                        BuserPrefDisplayAttr display = (BuserPrefDisplayAttr)iterator.next();
                        Long idDisplay = display.getBformatAttr().getFormatAttrId();
                        if (idDisplay.intValue() > 0) {
                            fmtAttrFnameSet.add("F_" + idDisplay);
                        } else {//Dam Summary Attribute
                            fmtAttrFnameSet.add(idDisplay.toString());
                        }
                    }
                }
                LinkedHashMap<String, CustomFormatAttrValue> dispItemMap = new LinkedHashMap<>();

                // Only keys present before validation are walked, so an entry that exists only
                // after validation is not copied.
                for (Iterator iterator = attrHash.keySet().iterator(); iterator.hasNext(); ) {
                    String fName = (String)iterator.next();
                    if (fmtAttrFnameSet.contains(fName)) {
                        dispItemMap.put(fName, item.getItemMap().get(fName));
                    }
                }
                // getCategoryAttributes also adds each category name to fmtAttrFnameSet, so those
                // attributes pass the same filter in copyObj.
                if (includeCategoryAttrs) {
                    dispItemMap = getCategoryAttributes(bs, repoId, item, dispItemMap, fmtAttrFnameSet);
                }
                item.setItemMap(dispItemMap);
            } else if (validate) {
                LinkedHashMap<String, CustomFormatAttrValue> dispItemMap = new LinkedHashMap<>();
                for (Iterator iterator = attrHash.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>)iterator.next();
                    String fName = entry.getKey();
                    CustomFormatAttrValue value = item.getItemMap().get(fName);
                    if (value == null) continue;
                    Boolean ed = entry.getValue();
                    value.setIsEditable(ed);
                    dispItemMap.put(fName, value);
                }
                if (includeCategoryAttrs) {
                    dispItemMap = getCategoryAttributes(bs, repoId, item, dispItemMap, fmtAttrFnameSet);
                }
                item.setItemMap(dispItemMap);
            }

            boolean isSystemUser = false;
            if (forUI) {
                isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser());
            }
            ItemDTO obj = ObjCopyUtil.copyObj(item, fmtAttrFnameSet, forUI, isSystemUser);
            if (forUI) {
                LinkedHashMap<String, SummaryFormatAttrValue> summaryFieldsMap =
                    getExtSummaryFieldsBySummaryAttrs(item, repository, bs);
                List<HashMap> summaryData = new ArrayList<>(summaryFieldsMap.size());
                for (SummaryFormatAttrValue summaryAttrValue : summaryFieldsMap.values()) {
                    // Null summary values are skipped. Each entry becomes a single-key map from
                    // display name to value, in summary attribute order.
                    HashMap summaryDataHash = new HashMap();
                    if (summaryAttrValue == null) continue;
                    summaryDataHash.put(summaryAttrValue.getDisplayName(), summaryAttrValue.getValue());
                    summaryData.add(summaryDataHash);
                }
                obj.setSummaryData(summaryData);


                // DAM_MASTER and DAM_LINK profiles always get an image. Other repositories need a
                // DAM use indicator of 1, and then either no preference or a preference whose
                // display-image indicator is 1.
                boolean getImage = false;
                if ((repository != null) && (repository.getMasterRepository() != null)) {
                    if ("DAM_MASTER".equalsIgnoreCase(repository.getMasterRepository().getBprofile()
                                                                            .getFormatTypeCode()) ||
                        "DAM_LINK".equalsIgnoreCase(repository.getMasterRepository().getBprofile()
                                                                          .getFormatTypeCode())) {
                        getImage = true;
                    } else if (repository.getMasterRepository().getDamUseInd() != null &&
                               repository.getMasterRepository().getDamUseInd().intValue() == 1) {
                        if ((userPreference == null) || (userPreference.getDisplayImageInd() != null && Long.valueOf("1")
                                                                                                              .equals(userPreference.getDisplayImageInd()))) {
                            // Display an image only if no user preference is given or its setting is one
                            getImage = true;
                        }
                    }
                }
                if (getImage) {
                    String image = getPrimaryImagePath(item, repository, bs);
                    obj.setImage("/webcm/digitalassets/" + image);
                }
                getEpxInfoForItem(repository, obj, item, true, bs);
            }
            return obj;
        } else {
            return null;
        }
    }

    /**
     * Adds the category attributes bound to the current value of the repository's dynamic control
     * attribute. Each name is added to dispItemMap and to fmtAttrFnameSet, and both are changed in
     * place. The control attribute and every listed attribute must be present in the item map, or
     * a NullPointerException follows. When there is no association map, dispItemMap is returned
     * unchanged.
     */
    private LinkedHashMap<String, CustomFormatAttrValue> getCategoryAttributes(Bsession bs, Long repoId, CustomRepositoryItem item, LinkedHashMap<String, CustomFormatAttrValue> dispItemMap, HashSet<String> fmtAttrFnameSet) throws CatalogException {
        getLogger().info("Inside getCategoryAttributes with repoId - "+repoId+",dispItemMap - "+dispItemMap);
        MasterDetailObject mdo = rf_.getMasterDetail(repoId, bs);
        HashMap<String, ArrayList<String>> dynamicAssocMap =
            DataCacheManager.getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(),
                                                mdo.getDynamicControlAttr(), bs);
        getLogger().info("Inside getCategoryAttributes with repoId - "+repoId+",dynamicAssocMap - "+dynamicAssocMap);
        if(dynamicAssocMap != null) {
            BformatAttr dynControlAttr = mdo.getDynamicControlAttr();
            // Keys use the "F_" + id form of the item map, for example "F_15".
            String dynControlFname = "F_" + dynControlAttr.getFormatAttrId().intValue();
            CustomFormatAttrValue ctrlAttrValObj = item.getItemMap().get(dynControlFname);
            getLogger().info("Inside getCategoryAttributes with repoId - "+repoId+",ctrlAttrValObj.getValue() - "+ctrlAttrValObj.getValue());
            List<String> dynamicAttrList = dynamicAssocMap.get(ctrlAttrValObj.getValue());
            getLogger().info("Inside getCategoryAttributes with repoId - "+repoId+",dynamicAttrList - "+dynamicAttrList);
            if (dynamicAttrList != null && dynamicAttrList.size() > 0) {
                Iterator<String> dynAttrListIter = dynamicAttrList.iterator();
                while (dynAttrListIter.hasNext()) {
                    String aCategoryAttrSysName = dynAttrListIter.next();
                    EPIMUtility.getFormatAttrIdFromFName(aCategoryAttrSysName);
                    CustomFormatAttrValue newCfav = new CustomFormatAttrValue(aCategoryAttrSysName,
                                                                              item.getItemMap().get(aCategoryAttrSysName).getValue());
                    fmtAttrFnameSet.add(aCategoryAttrSysName);
                    dispItemMap.put(aCategoryAttrSysName, newCfav);
                }
            }
        }
        return dispItemMap;
    }

    /**
     * The match on the attribute name ignores case.
     */
    private static boolean isSearchConditionAdditionalWhereClause(SearchCriteriaDTO sCondition) {
        String attributeName = sCondition.getAttributeName();
        if ("ADDITIONAL_WHERE_CLAUSE".equalsIgnoreCase(attributeName)) {
            return true;
        }

        return false;
    }

    /**
     * A positive link relationship id selects the format mappings of the linked repository instead
     * of this one. A failed lookup is rethrown as InvalidParamException, keeping only its message.
     */
    private Iterator<BrepositoryFmtAttrMapping> getRFAMIter(SearchCriteriaDTO sc,
                                                            MasterRepositoryObject masterRepositoryObj,
                                                            HashMap<Long, BmasterRepository> linkedRepoHash,
                                                            Bsession bs) throws Exception {
        Iterator<BrepositoryFmtAttrMapping> iter = null;
        Long linkRelationshipId = sc.getLinkRelationshipId();
        if (linkRelationshipId != null && linkRelationshipId.intValue() > 0) {
            MasterRepositoryObject linkedMro = null;
            try {
                linkedMro = getMasterRepObj(masterRepositoryObj, linkRelationshipId, linkedRepoHash, bs);
            } catch (Exception e) {
                throw new InvalidParamException(e.getMessage());
            }
            iter = linkedMro.getRepositoryFmtAttrMappingList().iterator();
        } else {
            iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
        }
        return iter;
    }

    /**
     * Returns null when the item id is null, the repository or its master record is missing, or
     * the item is not found.
     */
    public String getPrimaryImagePath(Long itemId, Long repoId, Bsession bs) throws Exception {
        String primaryImagePath = null;
        MasterRepositoryObject mrepo = rf_.getMasterRepository(repoId, bs);
        if (itemId != null && mrepo != null && mrepo.getMasterRepository() != null) {
            CustomRepositoryItem item = rdf_.getItem(itemId, repoId, bs);
            if (item == null) return primaryImagePath;
            return getPrimaryImagePath(item, mrepo, bs);
        } else {
            return primaryImagePath;
        }
    }

    /**
     * With a DAM use indicator of 1, the path is always looked up. Otherwise it is looked up only
     * when this repository is the configured DAM master or link repository, and null is returned
     * in every other case. An empty path becomes "noimage.png". Backslashes are turned into
     * forward slashes, for example "a\b.jpg" gives "a/b.jpg".
     */
    private String getPrimaryImagePath(CustomRepositoryItem item, MasterRepositoryObject mrepo,
                                       Bsession bs) {
        String primaryImagePath = null;
        if (mrepo.getMasterRepository().getDamUseInd() != null &&
            mrepo.getMasterRepository().getDamUseInd().longValue() == 1) {
            HashMap<String, String> otherVals = new HashMap<>();
            primaryImagePath = rdf_.getPrimaryImagePath(item, bs, mrepo.getMasterRepository(), otherVals);
            if (primaryImagePath == null || primaryImagePath.length() == 0) {
                primaryImagePath = "noimage.png";
            } else {
                primaryImagePath = StringUtils.replace(primaryImagePath, "\\", "/");
            }
        } else {
            PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
            if (damInfo.getMasterRepo() != null && damInfo.getMasterRepo().getMasterRepository() != null &&
                damInfo.getMasterRepo().getMasterRepository().getRepositoryId() != null &&
                damInfo.getMasterRepo().getMasterRepository().getRepositoryId()
                       .equals(mrepo.getMasterRepository().getMasterRepositoryId())) {
                HashMap<String, String> otherVals = new HashMap<>();
                primaryImagePath = rdf_.getPrimaryImagePath(item, bs, mrepo.getMasterRepository(), otherVals);
                if (primaryImagePath == null || primaryImagePath.length() == 0) {
                    primaryImagePath = "noimage.png";
                } else {
                    primaryImagePath = StringUtils.replace(primaryImagePath, "\\", "/");
                }
            } else if (damInfo.getLinkRepo() != null && damInfo.getLinkRepo().getMasterRepository() != null &&
                       damInfo.getLinkRepo().getMasterRepository().getRepositoryId() != null &&
                       damInfo.getLinkRepo().getMasterRepository().getRepositoryId().equals(mrepo
                                                                                                .getMasterRepository()
                                                                                                .getMasterRepositoryId())) {
                HashMap<String, String> otherVals = new HashMap<>();
                primaryImagePath = rdf_.getPrimaryImagePath(item, bs, mrepo.getMasterRepository(), otherVals);
                if (primaryImagePath == null || primaryImagePath.length() == 0) {
                    primaryImagePath = "noimage.png";
                } else {
                    primaryImagePath = StringUtils.replace(primaryImagePath, "\\", "/");
                }
            }
        }
        return primaryImagePath;
    }

	public void deleteItem(long itemId, Bsession bs) throws Exception{
		
		try{
			// Every failure, including the not-found case thrown inside this try, leaves the
			// method as InvalidParamException carrying the message. Callers never see
			// ObjNotFoundException from here.
			CustomRepositoryItem item = rdf_.getItem(new Long(itemId), (MasterRepositoryObject)null,bs);
			if(item == null) throw new ObjNotFoundException("Item", itemId);
			rif_.deleteItem(item,bs);
		}catch(CatalogException ce){
			getLogger().severe(ce.getNestedMessages());
			throw new InvalidParamException(ce.getNestedMessages());
		}
		catch(Exception e){
			getLogger().severe(e.getMessage());
			throw new InvalidParamException(e.getMessage());
		}
	}

	/**
	 * Ids go straight to the facade, with no existence check or exception translation as in
	 * deleteItem.
	 */
	public void deleteItemList(ArrayList<Long> itemIdList, Bsession bs) throws Exception{	
		rif_.deleteItemList(itemIdList,bs);
	}

	public SimpleListDTO<NamedEventDTO> getItemNamedEventList(Long itemId, NamedEventParamDTO pendingRequestParamDTO, Bsession bs) throws Exception{
		SimpleListDTO<NamedEventDTO>  simpleListDTO = new SimpleListDTO<>();
		// filter params
		if(pendingRequestParamDTO == null ||
				pendingRequestParamDTO.getRepositoryId() == null || pendingRequestParamDTO.getRepositoryId().intValue() <=0)
			throw new InvalidParamException("Repository ID in NamedEventParam is null or less then 0.");
		BformatAttr formatAttr ;
		OrderedHashMap<Long, BformatAttr> hm = new OrderedHashMap<Long, BformatAttr>();
		// Header attributes are keyed by format attribute id. A single unknown id fails the whole
		// request.
		if(pendingRequestParamDTO.getHeaderAttributeIdList() != null)
			for(Long attrId: pendingRequestParamDTO.getHeaderAttributeIdList()){
				formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
				if(formatAttr == null) 
					throw new ObjNotFoundException("Attribute", attrId, "pending request parameter filter hash.");
				hm.put(formatAttr.getFormatAttrId(), formatAttr);
			}		
		Date effectiveFromDateTime = null;
		// A null or empty date string means no bound on that side. A malformed string fails with
		// the parser's exception.
		if(pendingRequestParamDTO.getEffectiveFromDate()!= null && pendingRequestParamDTO.getEffectiveFromDate().length()!=0)
			effectiveFromDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getEffectiveFromDate());
		Date effectiveToDateTime = null;
		if(pendingRequestParamDTO.getEffectiveToDate()!= null && pendingRequestParamDTO.getEffectiveToDate().length()!=0)
			effectiveToDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getEffectiveToDate());	
		Date expirationFromDateTime = null;
		if(pendingRequestParamDTO.getExpirationFromDate()!= null && pendingRequestParamDTO.getExpirationFromDate().length()!=0)
			expirationFromDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getExpirationFromDate());
		Date expirationToDateTime = null;
		if(pendingRequestParamDTO.getExpirationToDate()!= null && pendingRequestParamDTO.getExpirationToDate().length()!=0)
			expirationToDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getExpirationToDate());		
		Date lastUpdatedFromDateTime = null;
		if(pendingRequestParamDTO.getLastUpdatedFromDate()!= null && pendingRequestParamDTO.getLastUpdatedFromDate().length()!=0)
			lastUpdatedFromDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getLastUpdatedFromDate());	
		Date lastUpdatedToDateTime = null;
		if(pendingRequestParamDTO.getLastUpdatedToDate()!= null && pendingRequestParamDTO.getLastUpdatedToDate().length()!=0)
			lastUpdatedToDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getLastUpdatedToDate());		
		PagedArrayList<PendingRequestRepositoryObject> list 
			= prf_.getPagedPendingRequestRepositoryList(pendingRequestParamDTO.getRepositoryId(), 
				hm, pendingRequestParamDTO.getStatus(), pendingRequestParamDTO.getHasErrorInd(),
				effectiveFromDateTime, effectiveToDateTime, 
				expirationFromDateTime, expirationToDateTime,
				pendingRequestParamDTO.getWho(), 
				lastUpdatedFromDateTime, lastUpdatedToDateTime, 
				itemId,
				pendingRequestParamDTO.getAttributeId(), pendingRequestParamDTO.getSavedSetId(),
				pendingRequestParamDTO.getSearchAttributeId(),
				pendingRequestParamDTO.getSearchOper(), pendingRequestParamDTO.getSearchValue(),
				new Long(pendingRequestParamDTO.getPage()), new Long(pendingRequestParamDTO.getPageSize()),
				pendingRequestParamDTO.getSortBy(), pendingRequestParamDTO.isAscending(),  bs);
	
		// A null result from the facade gives null to the caller, not an empty list.
		if(list == null) return null;
		simpleListDTO.setTotalCount(list.getTotalRows());
		simpleListDTO.setReturnTotal(list.size());
		// Keys are the row positions "0", "1", … within this page. The LinkedHashMap keeps the
		// order returned by the backend.
		LinkedHashMap<String, NamedEventDTO> itemHash = new LinkedHashMap<>();
		int i = 0;
		for(PendingRequestRepositoryObject pendingRequestRepositoryObject: list){
			NamedEventDTO obj = ObjCopyUtil.copyObj(pendingRequestRepositoryObject);
			itemHash.put(String.valueOf(i++), obj);
		}
		simpleListDTO.setItemHash(itemHash);
		return simpleListDTO;
	}

	public  CustomRepositoryItem createItem(Long repositoryId,  HashMap<String, String> itemData, boolean scanInvalidXmlInd,
			ArrayList errList, boolean triggerExternalFunction, boolean sendToWorkflow, boolean performDupCheck,  Bsession bs) 
			throws Exception {
		MasterDetailObject mro = rf_.getMasterDetail(repositoryId, bs);
		if(mro == null) throw new ObjNotFoundException("Repository", repositoryId);
		// Admins skip both the repository add check and the per-attribute permission check below.
		boolean hasAllPermissions = DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue());
		if(!(hasAllPermissions || mro.getMasterRepository().canAddItems())) 
				throw new InvalidParamException(envMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable", bs)+" Repository:"+mro.getMasterRepository().getName());
		
		HashMap<String,String> itemXMLMap = new HashMap<String,String>();  // hold the xml attributes
		HashMap<String,String> nonXMLMap = new HashMap<String,String>();   // hold the non-xml attributes
		boolean statusNeedUpdate = false;
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		Set<Long> fmtAttrIdSet = mro.getBrepositoryFmtAttrMappingHash().keySet();
		
		for(String key: itemData.keySet()){// split the input into xml and non-xml attributes
			String value = itemData.get(key);
			if(key.startsWith("F_")|| key.startsWith("f_")){
				itemXMLMap.put(key, value);
				Long formatAttrId = null;
				try{
					// Strips the prefix, then cuts at the first underscore, so "F_123_x" becomes
					// "123" and "F_123" stays "123". Anything non-numeric left over is rejected
					// below.
					String idStr = key.replace("F_", "");
					int idx = idStr.indexOf('_');
					if(idx >0){
						idStr = idStr.substring(0, idx);
					}
					formatAttrId = Long.valueOf(idStr);
				}catch(Exception e){
					throw new InvalidParamException("Format Attribute Id "+key+" is invalid");
				}
				// The id must be mapped to this repository; ids from other repositories are
				// rejected before any data is stored.
				if(!fmtAttrIdSet.contains(formatAttrId)) throw new InvalidParamException("Invalid attribute name "+key);
				CustomFormatAttrValue cfav = new CustomFormatAttrValue(key, value);
				itemMap.put(key, cfav);
			}else{ // non-xml attrs
				if(!nonXMLFieldUpdateAllowed(key)){
					throw new InvalidParamException("Non XML Attribute("+key+") does not exist or update is not allowed.");
				}
				nonXMLMap.put(key, value);	
			}		
		}
		// Any non-XML field marks the status for update, even if none of the status fields are
		// set.
		if(nonXMLMap.size()>0) statusNeedUpdate =true;
		// check permissions
		if(!hasAllPermissions)
			checkAttrPermissions(mro, null, itemXMLMap, EPIMConstants.PERMISSION_OPERATION_EDIT, null, null, itemMap, false, bs);
		List<BrepositoryFmtAttrMapping> list = mro.getRepositoryFmtAttrMappingList();
		list.iterator();
		Set<String> formatAttrIds = mro.getFmtAttrFnameSet();
		// Second pass: every XML key must match a repository field name once its language
		// extension is trimmed. Entries put in the first loop are replaced by fresh value objects.
		for(Map.Entry<String,String> itemEntry : itemXMLMap.entrySet()  ){
			String key = itemEntry.getKey();
			if(!formatAttrIds.contains(EPIMUtility.trimLanguageExtFromFName(key))) throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs)+" attribute: "+key);
			CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, itemEntry.getValue());
			itemMap.put(key, formatAttrValue);
		}
		// add the repository's default overrides
		if(mro.getDefaultOverrideMap() != null){
			itemMap.putAll(mro.getDefaultOverrideMap());
		}
		// For a nonzero GTIN attribute id such as 57, the key "F_57" is always present in the map,
		// with a null value when the caller sent none.
		int gtinId= fmtAttrManager.getFormatAttrIdForGTIN(mro.getMasterRepository().getBprofile().getProfileId());
		if(gtinId != 0 && itemMap.get("F_"+gtinId) == null){
			itemMap.put("F_"+gtinId, null);
		}
		// Default states for a new item; createItemSetStatus may override them from the non-XML
		// input.
		BmasterRepositoryItem bmri = new BmasterRepositoryItem();
		bmri.setRepositoryId(new Long(repositoryId));				
		bmri.setSyncAction(new Long(0));
		bmri.setRecordState(new Long(1));
		bmri.setProductionState(new Long(0));
		bmri.setWorkflowState(new Long(0));
		bmri.setLastUpdateBy(bs.getBuser().getUserId());
		bmri = createItemSetStatus(statusNeedUpdate, nonXMLMap, bmri);			
		CustomRepositoryItem item = new CustomRepositoryItem(bmri);
		item.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
		item.setItemMap(itemMap);	
		item.setPerformDuplicateItemCheck(performDupCheck);
		if(scanInvalidXmlInd){
			// Only keys the caller sent are scanned, and the value read is the caller's raw input.
			// The cleaned value is written into whatever entry itemMap now holds for that key.
			for(String key:itemXMLMap.keySet()){
				if(!itemMap.containsKey(key)) continue;
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				String value = itemData.get(key);
				String valNew = EPIMUtility.scanForInvalidChars(value, false, true, invalidChars);
				if(invalidChars != null && invalidChars.size() > 0){
					// The caller owns errList; stripping is reported there instead of failing the
					// create.
					errList.add("Attribute "+key+" has invalid characters - they have been stripped.  oldValue["+value+"]  newValue["+valNew+"].");
					CustomFormatAttrValue cfav = itemMap.get(key);
					cfav.setValue(valNew);
				}
			}
		}
		// The workflow starts only after storeItem returns, with the single new item id and an
		// empty property map.
		CustomRepositoryItem newItem = rif_.storeItem(item, triggerExternalFunction, bs);
		if(sendToWorkflow){
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			itemIdList.add(newItem.getItemId());
			HashMap<String,String> propertyMap = new HashMap<String, String>();
			wf_.initiateRepositoryWorkFlowForItemRegularChange(mro, itemIdList, 0, propertyMap, bs);
		}
		return newItem;
	}

	private void checkAttrPermissions(MasterDetailObject mro, Long savedSetRepositoryId, HashMap<String, String> attrHash, 
			int bitMask,  HashMap<Long, BmasterRepository> oldLinkedRepoHash, Bsession bs) throws Exception{
		// Admins bypass all attribute checks.
		if(DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue())) return;	
		HashMap<Long, AttrSecurityObject> securityMap = getSecurityMap(null, mro, bs);
		Long formatAttrId = null;
		Long linkRelationshipId = null;
		for(String attrName: attrHash.keySet()){
			linkRelationshipId = null;
			// Language extensions are trimmed so each variant is checked against its base
			// attribute's permission.
			attrName = EPIMUtility.trimLanguageExtFromFName(attrName);
			try{
				if(attrName != null) 
					formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName.trim());
			}catch(Exception e){
				String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale( "ssb.item.create.invalid.attribute", bs), attrName);
				throw new InvalidParamException(msg);
			}
			AttrSecurityObject aso = null;
			if(linkRelationshipId == null){	
				aso = securityMap.get(formatAttrId);	 
			}else{
				boolean getDetails = true;
				BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId,getDetails, bs);			
				if(lr == null){
					String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs),attrName);
					throw new InvalidParamException(msg);
				}
				BmasterRepository mr = getChildRep(linkRelationshipId, oldLinkedRepoHash, bs);
				Long linkedRepoId = mr.getMasterRepositoryId();
				sf_.getAttrSecurityMap(linkedRepoId, 0, bs, null);
				aso = securityMap.get(formatAttrId);
			}
			// Every bit in bitMask must be set on the attribute's mask, not just one. With bitMask
			// 2, a mask of 3 passes and a mask of 1 fails. A missing security entry also fails.
			if(aso == null ||  !((aso.getBitMask() & bitMask) == bitMask)){
				String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs),attrName);
				throw new InvalidParamException(msg);
			}	
		}		
	}

	/**
	 * Modifies and returns the same item object that was passed in.
	 */
	private static BmasterRepositoryItem createItemSetStatus(boolean statusNeedUpdate, HashMap<String, String> nonXMLMap, 
			BmasterRepositoryItem thisBmri){
		BmasterRepositoryItem bmri = thisBmri;
		if(statusNeedUpdate){
			String actionStatus = nonXMLMap.get("-111");
			if(actionStatus != null){
				bmri.setRecordState(new Long(Long.parseLong(actionStatus)));
			}
			String publicationStatus = nonXMLMap.get("-112");
			if(publicationStatus != null){
				bmri.setProductionState(new Long(Long.parseLong(publicationStatus)));
			}
			String subscriberState = nonXMLMap.get("-113");
			if(subscriberState != null){
				bmri.setWorkflowState(new Long(Long.parseLong(subscriberState)));
			}	
		}
		return bmri;
	}

	public SimpleHashListDTO<Long> getItemFilters(SearchParamDTO searchParamDTO,Bsession bs) throws Exception{
		SimpleHashListDTO<Long>  simpleListDTO = new SimpleHashListDTO<>();
		BformatAttr fa ;
		if(searchParamDTO.getRepositoryId() == null) throw new ObjRequiredException("Repository Id");
		if(searchParamDTO.getAttributeIdList() == null || searchParamDTO.getAttributeIdList().size()==0)
			throw new ObjRequiredException("Attribute Id");
		// Exactly one filter attribute is accepted; its values and counts are what get returned.
		if(searchParamDTO.getAttributeIdList().size() > 1)
			throw new InvalidParamException("Only one filter attribute is allowed.");
		Long attrId = searchParamDTO.getAttributeIdList().iterator().next();
		fa =fmtAttrManager.getFormatAttrObj(attrId);
		if(fa == null) 
			throw new ObjNotFoundException("Attribute", attrId, "attributeIdList");
		MasterDetailObject repository = rf_.getMasterDetail(searchParamDTO.getRepositoryId(), bs);
		if(repository == null) throw new ObjNotFoundException("Repository", searchParamDTO.getRepositoryId());
		// Page and page size are optional, but when given they must be at least 1 before the start
		// and end rows are computed.
		if(searchParamDTO.getPage() != null){
			if(searchParamDTO.getPage().intValue() <=0) 
				throw new InvalidParamException("Page number has to be greater than 0");
		}
		if(searchParamDTO.getPageSize() != null){
			if(searchParamDTO.getPageSize().intValue() <=0) 
				throw new InvalidParamException("Page size has to be greater than 0");
		}
		if(searchParamDTO.getPage() != null && searchParamDTO.getPage().intValue()<=0) throw new InvalidParamException("Page number has to be greater than 0");
		if(searchParamDTO.getPageSize() != null && searchParamDTO.getPageSize().intValue()<=0) throw new InvalidParamException("Page size has to be greater than 0");
		int start = EPIMUtility.getPagingStartRow(searchParamDTO.getPage(),searchParamDTO.getPageSize());
		int end = EPIMUtility.getPagingEndRow(searchParamDTO.getPage(),searchParamDTO.getPageSize());
		Long savedSetId = searchParamDTO.getSavedSetId();
		BsavedSet savedSet = getSavedSetInRepo(savedSetId, repository, bs);
		List<BtextSearchConfig> textSearchConfigList =  getTextSearchConfigListFromSearchParam(searchParamDTO, repository, bs);
		List<BpendingRequest> pendingRequestList = null;
		if(searchParamDTO.getNamedEventIdList()!=null && searchParamDTO.getNamedEventIdList().size()!=0){
			pendingRequestList = new ArrayList<BpendingRequest>();
			// Each named event id must exist, or the whole filter request fails.
			for(Long requestId:searchParamDTO.getNamedEventIdList()){
				BpendingRequest pr = prf_.getPendingRequestById(requestId,false,false, bs);
				if(pr == null) throw new ObjNotFoundException("Named event", requestId);
				pendingRequestList.add(pr);
			}
		}
		Blanguage selectedLanguage = null;
		CustomSnapshotValueList valList = this.rdf_.getSnapshotValueListForFilter(repository.getMasterRepository(),
				fa, start, end, textSearchConfigList, savedSet, pendingRequestList, bs, false, selectedLanguage);
		simpleListDTO.setTotalCount(valList.getTotalCount());
		// The return total counts only the values on this page, while the total count covers all
		// of them.
		simpleListDTO.setReturnTotal(valList.getAttributeValues().size());
		LinkedHashMap<String, Long> attrValueHash = new LinkedHashMap<>();
		TreeMap<String, Long> valueHash = valList.getAttributeValues();
		// The TreeMap iterates in sorted key order, and the LinkedHashMap keeps that order in the
		// response.
		valueHash.keySet().stream().forEach(key -> attrValueHash.put(key, valueHash.get(key)));
		simpleListDTO.setItemHash(attrValueHash);
		simpleListDTO.setDescHash(valList.getCodeDescHash());
		return simpleListDTO;
	}

	/**
	 * Get the item list of the linked repository
	 * 
	 * @param itemId  {@link Long} item ID
	 * @param searchLinkedItemParamDTO: {@link SearchLinkedItemParamDTO} search linked item
	 * @param validate: boolean
	 * @param bs {@link Bsession}.  
	 * @return the {@link LinkedItemListDTO}.
	 * @throws Exception
	 */
	public LinkedItemListDTO getItemLinkedItemList(Long itemId, SearchLinkedItemParamDTO searchLinkedItemParamDTO, boolean validate, Bsession bs) throws Exception {
	
		if (searchLinkedItemParamDTO.getLinkId() == null || searchLinkedItemParamDTO.getLinkId().intValue() == 0)
			throw new ObjRequiredException("link ID");
		
		// Add some limit checking for paging
		int start = EPIMUtility.getPagingStartRow(searchLinkedItemParamDTO.getPage(), searchLinkedItemParamDTO.getPageSize());
		int end = EPIMUtility.getPagingEndRow(searchLinkedItemParamDTO.getPage(), searchLinkedItemParamDTO.getPageSize());
		
		// The row span from the paging helpers is checked against maxItemsToReturn (1000) before
		// any item or link is loaded, so a request that is too large fails early with a localized
		// message.
		if ((end - start) >= maxItemsToReturn)
		{
			throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.search.max", bs));
		}
		
		CustomRepositoryItem item = getItemById(itemId, bs);
		if (item == null)
			throw new ObjNotFoundException("Item", itemId);
		MasterRepositoryObject repoObj = rf_.getMasterRepository(item.getRepositoryId(), bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", item.getRepositoryId());
		BlinkRelationship lr = rlf_.getLinkRelationship(searchLinkedItemParamDTO.getLinkId(), bs);
		if (lr == null)
			throw new ObjNotFoundException("Link", searchLinkedItemParamDTO.getLinkId());
	
		// The parent/child direction found here is used both to pick the linked repository and to
		// query the linked items, so both calls see the same side of the link.
		boolean isParent = rdf_.isParentRepoInLink(lr, repoObj);
		
		ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
		if (searchLinkedItemParamDTO.getSortCriteriaList() != null && searchLinkedItemParamDTO.getSortCriteriaList().size() != 0)
		{
			for (SortCriteriaDTO sortObj : searchLinkedItemParamDTO.getSortCriteriaList())
			{
				SortCriteria bObj = new SortCriteria ();
				DtoCopyUtil.copyObj(sortObj, bObj);
				sortList.add (bObj);
			}
		}
		
		MasterDetailObject linkedRepoObj = rdf_.getLinkedRepositoryObj(lr, isParent, bs);
		ArrayList<BtextSearchConfig> linkedRepoSearchConfigList = getTextSearchConfigListFromParam(searchLinkedItemParamDTO.getSearchConfigList(), linkedRepoObj, bs);
		
		LinkedItemObj linkedItemObj = rlf_.getLinkedItemObjForItem(item, repoObj, lr, isParent,
				true, true, linkedRepoSearchConfigList,
				sortList, start, end, true, bs, null);
		
		// Edit and read rights come from the linked repository; if it has no master repository,
		// both are set to false.
		MasterDetailObject mdo = rf_.getMasterDetail(linkedItemObj.getLinkedRepositoryId(), bs);
		BmasterRepository mr = mdo.getMasterRepository();
		if (mr != null)
		{
			linkedItemObj.setCanEditLinkedRepo(mr.canEdit());
			linkedItemObj.setCanReadLinkedRepo(mr.canRead());
		}
		else
		{
			linkedItemObj.setCanEditLinkedRepo(false);
			linkedItemObj.setCanReadLinkedRepo(false);
		}
		
		if (validate && linkedItemObj != null && linkedItemObj.getDisplayItemList() != null)
		{
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mr.getBprofile(), bs);
			Iterator<CustomRepositoryRow> itemIter = linkedItemObj.getDisplayItemList().iterator();
			while (itemIter.hasNext())
			{
				CustomRepositoryRow crr = itemIter.next();
				CustomRepositoryItem cri = crr.getRow();
				
				boolean dynamicCleanup = false;
				boolean doCheckDynamicAttr = true;
				boolean bulkRuleValidation = true;
				// Each displayed row is validated against the full item, loaded by id from the
				// linked repository, not against the display row itself.
				CustomRepositoryItem fullCri = rdf_.getItem(cri.getItemId(), linkedItemObj.getLinkedRepositoryId(), bs);
				try
				{
					baseCatalog.validateItem(fullCri, mdo, bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup, false, bs);
					cri.setHasErrorInd(fullCri.getHasErrorInd());
					cri.setTotalErrorMsgs(fullCri.getAllAttrsErrorMsgsFromItemMap());
				}
				catch(CatalogException e)
				{
					cri.setHasErrorInd(new Long(1));
					cri.setTotalErrorMsgs(e.getNestedMessages());
				}
				catch(Exception ex)
				{
					cri.setHasErrorInd(new Long(1));
					cri.setTotalErrorMsgs(ex.getMessage());
				}
			}
		}
		
		return ObjCopyUtil.copyObj(linkedItemObj, lr);
	}

	/**
	 * Load the import file to the dsn upload directory, which is given by the
	 * dsn.file.base.directory.upload setting. Need to create a remote dsn (BrmtDsn) for this
	 * upload file in EPIM tables.
	 * 
	 * @param repositoryId:    {@link Long} repository config_id.
	 * @param file             {@link MultipartFile}
	 * @param bs               {@link Bsession}.  
	 * 
	 * @return			       {@link Long} remote dsn ID.
	 * @throws Exception
	 */
	public Long loadFileForImportItem(Long repositoryId, MultipartFile file, Bsession bs) throws Exception
	{

		if (file.isEmpty())
		{
			throw new InvalidParamException("File is empty");
		}

		String fileName = file.getOriginalFilename();
		// keep only the last path element so the file stays in its upload folder
		if (fileName != null)
		{
			// Only the last path element is kept, so "a/b/data.csv" is stored as "data.csv" inside
			// the upload folder.
			fileName = new File(fileName).getName();
		}
		int sizeLimit = getFileUploadSizeLimit();
		// A limit of 0 or less turns the size check off.
		if (sizeLimit > 0 && file.getSize() > sizeLimit) {
			throw new InvalidParamException(MessageHelper.formatMessage(
					envMgr.getMessageByLocale("error.dsn.file.too.big", bs,
							"the size of file {0} is greater than the upload size limit of {1}"),
					fileName, String.valueOf(sizeLimit)));
		}

		// The DSN record is stored first because its generated id names the upload folder.
		BrmtDsn rmtDsn = saveRmtDsn(repositoryId, fileName, bs);
		String fileSaveDir = FILE_UPLOAD_DIR_PREFIX + rmtDsn.getRmtDsnId();

		// create this folder under dsn.file.base.directory.upload if it is defined
		String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
		// With base "/data/up" and DSN id 42 the file goes to "/data/up/dsn_42/<name>"; with no
		// base it goes to the relative folder "dsn_42".
		if (outputPath == null || outputPath.length() == 0)
		{
			outputPath = fileSaveDir;
		}
		else
		{
			outputPath = outputPath + "/" + fileSaveDir;
		}

		String outFileName = outputPath + "/" + fileName;
		getLogger().fine("outFileName = " +  outFileName);
		
		File outputDir = new File(outputPath);
		// Creates the folder and any missing parents; a folder that already exists is left as is.
		outputDir.mkdirs();

		String contentType = file.getContentType();
		getLogger().fine("contentType = " +  contentType);
		String size = file.getSize() + " bytes";
		getLogger().fine("size = " +  size);
		
		byte[] bytes = file.getBytes();
		Path path = Paths.get(outFileName);
		// Files.write creates the file or truncates and overwrites an existing one.
		Files.write(path, bytes);

		return rmtDsn.getRmtDsnId();
	}

	/**
	 * Save the BrmtDsn object to the DB table.
	 * 
	 * @param repositoryId: {@link Long} repository configId
	 * @param fileName      {@link String} source file name
	 * @param bs            {@link Bsession}.  
	 * @return the remote dsn object.
	 * @throws Exception
	 */
	private BrmtDsn saveRmtDsn(Long repositoryId, String fileName, Bsession bs) throws Exception
	{
		BrmtDsn rmtDsn = new BrmtDsn();
		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(repositoryId, bs);
		if (masterRepositoryObj == null)
		{
			throw new ObjNotFoundException("Repository", repositoryId);
		}

		// The name is built from the current time down to milliseconds, e.g.
		// "DSN_20240101120000123".
		rmtDsn.setName("DSN_" + new SimpleDateFormat(fileNameDateFormat).format(new Date()));
		rmtDsn.setDsnTypeCode("File");
		rmtDsn.setBfileDefinition(null); // no file layout
		rmtDsn.setFileName(fileName);
		rmtDsn.setServerFileInd(Long.valueOf("0"));
		rmtDsn.setDeleteAfterSyncInd(new Long(1L));
		rmtDsn.setBmasterRepository(masterRepositoryObj.getMasterRepository());
		// get id
		rmtDsn = df_.storeDsn(rmtDsn, bs);

		// update dsn file_name
		rmtDsn.setFileName(FILE_UPLOAD_DIR_PREFIX + rmtDsn.getRmtDsnId() + "/" + fileName);
		rmtDsn = df_.storeDsn(rmtDsn, bs);

		return rmtDsn;
	}

	/**
	 * Get the size limit in bytes for an upload. The limit is given in MB by
	 * the max.file.download.size setting; 0 means no limit.
	 * 
	 * @return file limit size.
	 */
	private int getFileUploadSizeLimit()
	{
		Integer fileUploadSizeLimit = null;
		try
		{
			String sizeLimitStr = envMgr.getConfig("max.file.download.size");
			if (sizeLimitStr != null)
			{
				// The setting is in MB, so 5 gives 5 * 1048576 = 5242880 bytes. Values of 2048 or
				// more overflow int; 2048, for example, gives a negative limit, which the caller
				// treats as no limit.
				int sizeLimitInMB = Integer.valueOf(sizeLimitStr.trim());
				fileUploadSizeLimit = new Integer(sizeLimitInMB * (1024 * 1024));
			}
		}
		catch (Exception e)
		{
			// A setting that is not a number is read as 0, which means no limit; a missing setting
			// also returns 0.
			fileUploadSizeLimit = new Integer(0);
		}
		return fileUploadSizeLimit != null ? fileUploadSizeLimit : 0;
	}

	/**
	 * Get import mapping attributes for both template and dsn.
	 * 
	 * @param itemImportMappingParam: {@link ItemImportMappingParamDTO} item import parameter
	 * @param bs            {@link Bsession}.  
	 * @return the atttribute import mapping list.
	 *         {@link ArrayList<FileMappingDTO>}
	 * @throws Exception
	 */
	public ArrayList<FileMappingDTO> getImportMapping(ItemImportMappingParamDTO itemImportMappingParam, Bsession bs) throws Exception
	{
		ArrayList<FileMappingDTO> customFileLayoutMappingList = null;
		if (itemImportMappingParam == null)
			throw new ObjRequiredException("Item import parameter");
		Long dsnId = itemImportMappingParam.getDsnId();
		// A DSN id may be left out only when a source file name is given.
		if (dsnId == null || dsnId.intValue() <= 0) {
			if(itemImportMappingParam.getSourceFileName() == null || itemImportMappingParam.getSourceFileName().length() == 0)
				throw new ObjRequiredException("DSN Id");
		}
		
		BrmtDsn rmtDsn = null;
		// Any nonzero id is looked up, and the DSN it names must belong to a repository; when no
		// id is given, rmtDsn stays null for the mapping call.
		if(dsnId != null && dsnId.intValue() != 0) { // id required
			rmtDsn = df_.getDsn(dsnId, bs);
			if (rmtDsn == null) {
				throw new ObjNotFoundException("Remote DSN", dsnId);
			}
			if(rmtDsn.getBmasterRepository() == null)
			{
				throw new ObjRequiredException("Repository Id", "Remote DSN", rmtDsn.getRmtDsnId());
			}
		}
		// A nonzero import config id selects the template mapping; otherwise the mapping comes
		// from the DSN import.
		if (itemImportMappingParam.getImportConfigId() != null && itemImportMappingParam.getImportConfigId().intValue() != 0)  // import template
		{ 
			customFileLayoutMappingList = getImportMappingForImportConfig(itemImportMappingParam, rmtDsn, bs);
		}
		else 
		{ // import dsn
			customFileLayoutMappingList = getImportMappingForImport(itemImportMappingParam, rmtDsn, bs);
		}

		return customFileLayoutMappingList;
	}

	/*
	 * Get all the active languages for the user.
	 * 
	 * @param bs    {@link Bsession}
	 * @return the language list for the user.
	 * @throws Exception 
	 */
	private ArrayList<CustomLangObj> getLanguageListForLoginUser(Bsession bs) throws Exception
	{
		ArrayList<CustomLangObj> allActiveLangList = new ArrayList<CustomLangObj>();  
		// get user Languages
		if (EnvironmentManager.getInstance().getMultiLangInd().equals("1"))
		{
			Blanguage lang = null;	
			HashMap<String, Blanguage> userLangExtToLangObjMap = new HashMap<String, Blanguage>();
			
			List<Blanguage> userLangList = AdminFacade.getInstance().getUserLanguageList(bs.getBuser(), bs);
		
			if (userLangList != null)
			{
				Iterator<Blanguage> iter = userLangList.iterator();
				while (iter.hasNext())
				{
					lang = iter.next();
					// Keyed by extension; if two user languages share an extension, the later one
					// is kept.
					userLangExtToLangObjMap.put(lang.getExtension(), lang);
				}
			}
			
			// add all active languages, flagged by whether the user has them
			String defLangExt = "";
			CustomLangObj custLangObj = null;	
			
			List<Blanguage> langList = AdminFacade.getInstance().getLanguageList(bs);
			if (langList != null)
			{
				Iterator<Blanguage> langIter = langList.iterator();
				while (langIter.hasNext())
				{
					lang = langIter.next();
					// Inactive languages are skipped, and a null active flag counts as inactive.
					if (lang.getActiveInd() == null || lang.getActiveInd().longValue() == 0L)
						continue;
					// A flag of "1" marks a language the user has; "0" marks one the user does
					// not.
					if (userLangExtToLangObjMap.get(lang.getExtension()) == null) 
						custLangObj = new CustomLangObj(lang, bs.getLanguage(), "0");
					else
						custLangObj = new CustomLangObj(lang, bs.getLanguage(), "1");
					allActiveLangList.add(custLangObj);
					
					// The default language is always flagged as a user language. If several
					// languages are marked as default, the last one's extension is kept.
					if(lang.getDefaultInd() != null && lang.getDefaultInd().longValue() == 1L)
					{
						defLangExt = lang.getExtension();
						custLangObj.setUserLangInd("1");
					}
				}
			}
			
			// A missing default language is only logged, and the list is still returned.
			if((defLangExt == null || defLangExt.equals("")) && EnvironmentManager.getInstance().getMultiLangInd().equals("1")
					)
				System.err.println("Error: no default Language is set!");
		}
		
		return allActiveLangList;
	}

	/**
     * Builds the source file column mappings for an import config.
     * @param itemImportMappingParam
	 * @return ArrayList<FileMappingDTO> list of column mappings, or null for a non-file DSN
     */
	private ArrayList<FileMappingDTO> getImportMappingForImportConfig(
			ItemImportMappingParamDTO itemImportMappingParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {
		BimportConfig importConfig = null;
		if (itemImportMappingParam.getTypeCode() == null) {
			itemImportMappingParam.setTypeCode(0L);
		}
		if (itemImportMappingParam.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_STANDARD) {
			importConfig = icf_.getImportConfigWithRootRepoDetail(itemImportMappingParam.getImportConfigId(), bs);
		} else if (itemImportMappingParam.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_XML_EXCHANGE) {
			StringBuffer errBuf = new StringBuffer();
			boolean saveToServerFlag = false;
			try {
				importConfig = EPIMUtility
						.convertExchangeImportCfg(itemImportMappingParam.getImportConfigId().toString(),errBuf,saveToServerFlag,bs);
			} catch (Exception ex) {
				ex.printStackTrace();
			    getLogger().severe(ex);
				getLogger().severe(
					envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
					" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
					" errors: " + errBuf.toString() + "  exception: " + ex.getMessage());	
				throw new InvalidParamException(
					envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
					" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
					" errors: " + errBuf.toString() + "  exception: " + ex.getMessage());	
			}
			if (importConfig == null) {
				getLogger().severe(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
						" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
						" errors: " + errBuf.toString());	
	 			throw new InvalidParamException(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
						" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
						" errors: " + errBuf.toString());	
			}
		}else {
			throw new InvalidParamException("Invalid typeCode " + itemImportMappingParam.getTypeCode());
		}
		
		// now find the root repository of the import config.
		BimportConfigDetail importConfigDetail = importConfig.getBimportConfigDetails().iterator().next();
		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(importConfigDetail.getBmasterRepository().getRepositoryId(), bs );
		
		if (masterRepositoryObj == null){
			throw new ObjNotFoundException("Repository",importConfigDetail.getBmasterRepository().getRepositoryId(),
					rmtDsn != null ? "DSN " + rmtDsn.getRmtDsnId() : "ItemImportMappingParamDTO") ;
		}
		
		Blanguage langObj = null;
		if (itemImportMappingParam.getLanguageId() != null) {
			langObj = af_.getLanguage(itemImportMappingParam.getLanguageId(), bs);
		}else {
			langObj = envMgr.getDefLanguageObj();
		}

	    if (langObj == null) {
	    		throw new ObjNotFoundException("Language",itemImportMappingParam.getLanguageId(), "ItemImportMappingParamDTO") ; 
	    }
			 
		String fileName = null;
		boolean loadFromJDBC = false;
		if (rmtDsn != null) {
			if ("File".equalsIgnoreCase(rmtDsn.getDsnTypeCode())) {
				fileName = rmtDsn.getFileName();
			}else {
				loadFromJDBC = true;
			}
		}else { 
			fileName = itemImportMappingParam.getSourceFileName();
		}
		// non-file DSNs have no file to map
		if (loadFromJDBC) {
			return null;
		}else {
		
			if (fileName == null || fileName.length() == 0) {
	    			String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist",bs,"file {0} does not exist or is a empty file");
	    			throw new InvalidParamException(msg) ;
			}

			String fillFileName = null;	
			if (rmtDsn != null) {
				String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
				if (outputPath == null || outputPath.length() == 0) {
					outputPath = "";
				}
				fillFileName = outputPath + "/" + fileName;		
			}else{
				fillFileName = getUploadFolderFileName(itemImportMappingParam.getSourceFileName(), bs);
			}
			
			Long headerRowNum = null;
			if (itemImportMappingParam.getHeaderRowNum() != null){
				headerRowNum = itemImportMappingParam.getHeaderRowNum();
			}else{
				headerRowNum =  new Long(1L);
			}
			if (itemImportMappingParam.getFileType() == null || 
					itemImportMappingParam.getFileType().trim().length() == 0) {
				if (fillFileName.endsWith(".xls")) {
					itemImportMappingParam.setFileType("EXCEL");		
				}else if (fillFileName.endsWith(".xlsx")) {
					itemImportMappingParam.setFileType("EXCEL2007");
				}else if (fillFileName.endsWith(".csv")) {
					itemImportMappingParam.setFileType("Delimited");
				}else if (fillFileName.endsWith(".xml")) {
					itemImportMappingParam.setFileType("XML");
				}else if (fillFileName.endsWith(".zip")) {
					itemImportMappingParam.setFileType("Zip");
				}
			}
			if (itemImportMappingParam.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_XML_EXCHANGE) {
				if (!("Zip".equalsIgnoreCase(itemImportMappingParam.getFileType()))) {
					throw new InvalidParamException("Exchange tempplate only support zip files");
				}
			}
			
    			HashMap<String, String> duplicatedColNameMap = new HashMap<String, String>();

			HashMap<String, Long> fileColNameToPosMap = new HashMap<String, Long>();
	    		ArrayList<String> fileColNameList = new ArrayList<String>();
			OrderedHashMap<String, String>  mappedColumnName = new OrderedHashMap<String, String>();
					// populate the column position map based on column position
	    		// in the source file.
			if(("EXCEL").equals(itemImportMappingParam.getFileType())) {
	    			File fileLoad = new File(fillFileName);

	    			Workbook w = Workbook.getWorkbook(fileLoad);
	    			Sheet s = w.getSheet(0);
				Cell[] record = null;
				boolean foundheaderrow = false;
				HashMap<String, String> colNameTocolNameMap = new HashMap<String,String>();
				for (int row = 0; row < s.getRows(); row++) {
					record = s.getRow(row);	
					if (record != null) {
						for (int col = 0; col < record.length; col++) {
							String val = record[col].getContents();	
							
							// generic column names if headerRowNum is null or 0
							if (row == 0 && (headerRowNum == null || headerRowNum.longValue() == 0L)) {
								fileColNameToPosMap.put("Column " + (col +1), new Long(col+1));
								fileColNameList.add("Column " + (col + 1));
								foundheaderrow = true;
							}else if (headerRowNum != null && (headerRowNum.intValue() - 1 )==row) {
								foundheaderrow = true;
								if (val != null && val.length() > 0) {
                                       if (colNameTocolNameMap.get(val) != null) {
                                                 colNameTocolNameMap.put(val,val);
                                                 duplicatedColNameMap.put(val,val);
                                        }else{
								          colNameTocolNameMap.put(val,val);
							        }
									fileColNameToPosMap.put(val, new Long(col + 1));
									fileColNameList.add(val);
								}else{
									fileColNameToPosMap.put("Column " + (col +1), new Long(col+1));
									fileColNameList.add("Column " + (col + 1));
								}
							}
						}
					}
					if (foundheaderrow) {
						break;
					}
				}
				w.close();
			}else if(("EXCEL2007").equals((itemImportMappingParam.getFileType()))){
				File fileLoad = new File(fillFileName);
				fileName = fileLoad.getAbsolutePath();
			
				CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();	
				customReadXlsxFileHeaderRow.getHeaderRowList(fileName, headerRowNum == null?0L:headerRowNum.longValue(), fileColNameList, fileColNameToPosMap);	
		    		
		    }else if (("Delimited").equals(itemImportMappingParam.getFileType())){
					if (headerRowNum != null && headerRowNum.longValue() != 1) {
						throw new InvalidParamException("Header row number has to be 1 for csv files");
					}
					String userSpecifiedEncoding = "DEFAULT";
					if (itemImportMappingParam.getFileEncoding() != null && !itemImportMappingParam.getFileEncoding().equals("")) {
						userSpecifiedEncoding = itemImportMappingParam.getFileEncoding();
					}

					File fileLoad = new File(fillFileName);
					BufferedReader bufferedReader = new BufferedReader ( FileUtility.fileToReader (fileLoad, userSpecifiedEncoding ));
					String escapeTextQualifier = itemImportMappingParam.getTextQualifier();
					String sInputLine = getFileLine (bufferedReader, "");
					int row = 1;
					if (itemImportMappingParam.getHeaderRowNum() != null &&  itemImportMappingParam.getHeaderRowNum().longValue() >= 1) {
						int headerRow = itemImportMappingParam.getHeaderRowNum().intValue();
						for (; sInputLine != null && row < headerRow; row++){
							sInputLine = getFileLine(bufferedReader, "");
						}
					}
					if (itemImportMappingParam.getFieldDelimiter() != null && itemImportMappingParam.getFieldDelimiter().equalsIgnoreCase("other")) {
						processDelimitedHeaderLine(sInputLine, itemImportMappingParam.getFieldDelimiterType(), escapeTextQualifier, fileColNameToPosMap, fileColNameList, duplicatedColNameMap);
					}else{
						processDelimitedHeaderLine(sInputLine, itemImportMappingParam.getFieldDelimiter(), escapeTextQualifier, fileColNameToPosMap, fileColNameList, duplicatedColNameMap);
					}
					bufferedReader.close();
			}
			
			// if duplicated Column name found
			if (duplicatedColNameMap.size() > 0) {
				StringBuffer errMsgBuf = new StringBuffer();
				  if (duplicatedColNameMap.size() == 1){
					  errMsgBuf.append("The import file is invalid because the following column name has duplicate: <br/> ");
				  }else {
					  errMsgBuf.append("The import file is invalid because the following column names have duplicate: <br/> ");
				  }
	              Iterator<String> iterator = duplicatedColNameMap.keySet().iterator();
	              String name = "";
				while (iterator.hasNext()) {
				 		name = iterator.next();
					errMsgBuf.append(name);
					errMsgBuf.append(", ");
	
				}
				throw new InvalidParamException(errMsgBuf.toString());
			}
	
			TemplateCustomImportCfgObj templateCustomImportCfgObj = 
					new TemplateCustomImportCfgObj(importConfig,bs);
	
			templateCustomImportCfgObj.setLanguageId(langObj.getLanguageId().toString());
	
			templateCustomImportCfgObj.importColumns(fileColNameToPosMap,false,ImportCfgDelegate.IMPORT_SYNC_IN_FORM_CODE,getLanguageListForLoginUser(bs));
	
			// column mapping list
			ArrayList<FileMappingDTO> customFileLayoutMappingList = new ArrayList<FileMappingDTO>();

			// sorted import config columns
			ArrayList<BimportConfigColumn> objList = templateCustomImportCfgObj.refreshSortedColumnObjList(null);
			
			for (BimportConfigColumn icColumn : objList) {
				FileMappingDTO mapping = new FileMappingDTO();
				mapping.setSourceColName(icColumn.getSourceColumnName());
				mapping.setColPosition(icColumn.getColumnPosition());
				mapping.setLanguageExt(icColumn.getLanguageExt());
				// link of a non-start repository detail
				if (icColumn.getBimportConfigDetail().getStartRepositoryInd() == null 
						|| icColumn.getBimportConfigDetail().getStartRepositoryInd() <= 0L) {
					if (icColumn.getBimportConfigDetail().getBimportConfigLinks() != null
							&& icColumn.getBimportConfigDetail().getBimportConfigLinks().size() > 0) {
						BimportConfigLink icLink =
							icColumn.getBimportConfigDetail().getBimportConfigLinks().iterator().next();
						if (icLink != null) {
							mapping.setLinkId(icLink.getBlinkRelationship().getLinkRelationshipId());
						}
					}
				}
				BmasterRepository repo = icColumn.getBimportConfigDetail().getBmasterRepository();
				mapping.setTargetRepoId(repo.getRepositoryId());
				if (icColumn.getBformatAttr() != null) {
					mapping.setAttributeId(icColumn.getBformatAttr().getFormatAttrId());
				}else if (icColumn.getItemStateColumnId() != null) {
					// item state column id is used as the attribute id
					mapping.setAttributeId(icColumn.getItemStateColumnId());
				}
				
				if (icColumn.getAlternatePkeyInd() != null && icColumn.getAlternatePkeyInd() > 0L) {
					mapping.setPkeyInd(icColumn.getAlternatePkeyInd());
				}
				mapping.setDefaultValue(icColumn.getDefaultValue());
				
				if (icColumn.getOverrideOptionInd() != null && icColumn.getOverrideOptionInd() > 0L) {
					mapping.setOverrideOptionInd(true);
				}
	
				customFileLayoutMappingList.add(mapping);
			}
			return customFileLayoutMappingList;
			
		}
	}

	/**
	 * The full name of a source file given by name, kept inside the dsn.file.base.directory.upload
	 * folder: a relative name is taken from that folder, as a DSN's file name is, and a name that
	 * resolves outside it is refused as a missing file.
	 */
	private String getUploadFolderFileName(String sourceFileName, Bsession bs) throws Exception {
		String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
		File uploadDir = new File(outputPath == null ? "" : outputPath).getCanonicalFile();
		File sourceFile = uploadDir.toPath().resolve(sourceFileName).toFile().getCanonicalFile();
		if (!sourceFile.toPath().startsWith(uploadDir.toPath())) {
			String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist",bs,"file {0} does not exist or is a empty file");
			throw new InvalidParamException(msg);
		}
		return sourceFile.getPath();
	}

	/**
	 * Builds one mapping entry per source column, in file order. A column gets the id of the
	 * repository attribute with the exact same name, or a null attribute id when none matches.
	 * Column positions are 1-based.
	 */
	private ArrayList<FileMappingDTO> getImportMappingForImport(ItemImportMappingParamDTO itemImportMappingParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {

		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(rmtDsn.getBmasterRepository().getRepositoryId(), bs);

		if (masterRepositoryObj == null)
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());

		String fileName = rmtDsn.getFileName();
        if (fileName == null || fileName.length() == 0) {
        	String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist", bs, "file {0} does not exist or is a empty file");
        	throw new InvalidParamException(msg);
        }

        // With no upload base directory configured, the path falls back to the relative directory
        // "dsn_" plus the DSN id.
        String fileSaveDir = FILE_UPLOAD_DIR_PREFIX + rmtDsn.getRmtDsnId();
		String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");

		if (outputPath == null || outputPath.length() == 0) {
			outputPath = fileSaveDir;
		}

        String fillFileName = outputPath + "/" + fileName;

        // A header row number that is not given means row 1.
        Long headerRowNum = null;
        if (itemImportMappingParam.getHeaderRowNum() != null) {
        	headerRowNum = itemImportMappingParam.getHeaderRowNum();
        } else {
        	headerRowNum = new Long(1L);
        }

        // derive the file type from the extension when none was given
        if (itemImportMappingParam.getFileType() == null
        		|| itemImportMappingParam.getFileType().trim().length() == 0) {
            // The extension match is case-sensitive. A name that matches none of these leaves the
            // type empty, and the file type check below then rejects it.
            if(fillFileName.endsWith(".xls")){
            	itemImportMappingParam.setFileType("EXCEL");
            }else if(fillFileName.endsWith(".xlsx")) {
            	itemImportMappingParam.setFileType("EXCEL2007");
            }else if(fillFileName.endsWith(".csv")){
            	itemImportMappingParam.setFileType("Delimited");
            }
        }

        OrderedHashMap<String, Long> columnNameMap = new OrderedHashMap<String, Long>();
    	if("EXCEL".equals(itemImportMappingParam.getFileType())){
    		File fileLoad = new File(fillFileName);
    		
    		// Opens the legacy .xls format. Reading starts from the first sheet that is not
    		// hidden.
    		Workbook w = Workbook.getWorkbook(fileLoad);
    		
    		// use the first sheet that is not hidden
    		int sheetIndex = 0;
    		Sheet s = w.getSheet(sheetIndex);
    		SheetSettings settings = s.getSettings();
    		while (settings.isHidden()) {
    			sheetIndex++;
    			s = w.getSheet(sheetIndex);
    			settings = s.getSettings();
    		}

    		Cell[] record = null;
    		boolean foundheaderrow = false;
    		// Stops at the first row that yields a header. If the header row lies beyond the last
    		// row, the map stays empty.
    		for (int row = 0; row < s.getRows(); row++) {
    			record = s.getRow(row);
    			if (record != null) {
    				for (int col = 0; col < record.length; col++) {
    					String val = record[col].getContents();
    					// A header row number of 0 means the file has no header. Columns are then
    					// named "Column 1", "Column 2", ..., counted from the cells of the first
    					// row.
    					if (row == 0 && (headerRowNum == null
    							|| headerRowNum.longValue() == 0)){ //if there's no header row, then create an empty header
    						columnNameMap.put("Column " + (col + 1),
    								new Long(col + 1));
    						foundheaderrow= true;
    					} else {
    						// The header row number is 1-based, so header row 3 is sheet row index
    						// 2. A blank header cell is named "Column n" after its position.
    						if (headerRowNum != null && headerRowNum.intValue() - 1  == row){
    							foundheaderrow = true;
    							if (val != null && val.length() > 0 ) {
    								columnNameMap.put(val, new Long(col + 1));
    							} else {
    								columnNameMap.put("Column " + (col + 1),
        									new Long(col + 1));
    							}
    						}
    					}
    				}
    			}
    			if (foundheaderrow)break;
    		}
    		w.close();
        } else if ("EXCEL2007".equals(itemImportMappingParam.getFileType())) {
        	File fileLoad = new File(fillFileName);
    		fileName = fileLoad.getAbsolutePath();
			// For .xlsx files, 0 or a negative header row is read as row 1. Unlike .xls, this
			// format has no "no header" case here.
			int headerRow = 1;
			if (headerRowNum != null) {
				headerRow = headerRowNum.intValue();
			}

			if (headerRow <= 0) {
				headerRow = 1;
			}

			ArrayList<String> headerRowNameList = new ArrayList<String>();
			CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
			customReadXlsxFileHeaderRow.getHeaderRowList(fileName, headerRow, headerRowNameList, columnNameMap);
        } else if ("Delimited".equals(itemImportMappingParam.getFileType())) {
        	// CSV headers are always taken from the first line, so any other row number is
        	// rejected.
        	if (headerRowNum != null && headerRowNum.longValue() != 1L) {
        		throw new InvalidParamException("Header row number has to be 1 for csv files");
        	}
        	
        	Charset charset = null;
    		try{
    		  // The file encoding comes from the "default.encoding" setting, with US-ASCII when it
    		  // is not set.
    		  charset = Charset.forName(EnvironmentManager.getInstance().getConfig("default.encoding","US-ASCII"));
    		} catch (UnsupportedCharsetException e) {
    			throw e;
    		}

        	InputStream inStream = null;
        	try {
        		try{

        			inStream = new FileInputStream(fillFileName);
        		} catch (Exception e) {
        			throw new Exception("Error opening file in DSN: " + fillFileName);
        		}

                String delimiter = itemImportMappingParam.getFieldDelimiter();
                // The delimiter must be a single character. When it is null or empty, a comma is
                // used.
                if (delimiter != null && delimiter.length() > 1) {
                	String msg = envMgr.getMessageByLocale("setup.import.error.field.delimiter.one.char", bs, "Field delimiter can not be more than one character.");
                	throw new InvalidParamException(msg);
                }

                char delim = ',';

                if (delimiter != null && delimiter.length() > 0) {
                	delim = delimiter.charAt(0);
                }
            	// Column numbers follow the header order. For example, headers "a,b" give a=1 and
            	// b=2.
            	CsvReader csvReader = new CsvReader(inStream, delim, charset);
            	csvReader.readHeaders();
            	String[] inputHeaders = csvReader.getHeaders();

            	for(int i = 0; i < inputHeaders.length; i++){
            		String inputData = inputHeaders[i];
            		columnNameMap.put(inputData, new Long(i + 1));
            	}
            	csvReader.close();

        	} catch (Exception e) {
        		throw e;
        	} finally {

        		// The stream is closed here whether or not reading the headers fails.
        		if (inStream != null)
        			inStream.close();
        	}

	    } else {
	    	throw new InvalidParamException("Invalid file type: " + itemImportMappingParam.getFileType());
	    }

    	ArrayList<FileMappingDTO> customFileLayoutMappingList = new ArrayList<FileMappingDTO>();

    	HashMap<String, BrepositoryFmtAttrMapping> rfaMap = new HashMap<String, BrepositoryFmtAttrMapping>();

		// Attributes are keyed by name. If two mappings share a name, the later one replaces the
		// earlier one.
		List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList =
				getRepoFmtAttrMappingListFilteredByAttrSecurityMap(masterRepositoryObj,
				itemImportMappingParam.isCreateSavedSetOnlyInd(), bs);

		Iterator<BrepositoryFmtAttrMapping> faItr = repositoryFmtAttrMappingList.iterator();
		while (faItr.hasNext()) {
			BrepositoryFmtAttrMapping brfam = faItr.next();
			BformatAttr bfa = brfam.getBformatAttr();
			rfaMap.put(bfa.getName(), brfam);
		}

        Iterator<String> mapItr = columnNameMap.getKeyList().iterator();

    	// match each source column to an attribute of the same name
    	while (mapItr.hasNext()) {
        	String colName = mapItr.next();
        	Long colNum = columnNameMap.get(colName);

        	BrepositoryFmtAttrMapping rfa = rfaMap.get(colName);
        	FileMappingDTO fileMapping = new FileMappingDTO();
        	fileMapping.setSourceColName(colName);

        	if (rfa != null) {
    			fileMapping.setAttributeId(rfa.getBformatAttr().getFormatAttrId());
    			fileMapping.setColPosition(colNum);

        	} else {
	    		fileMapping.setAttributeId(null);
    			fileMapping.setColPosition(colNum);
        	}

        	customFileLayoutMappingList.add(fileMapping);
    	}

    	return customFileLayoutMappingList;
	}

    /**
     * Checks the import parameters, fills a new file definition and stores it together with the
     * file layout mapping. Any parameter that fails a check throws an InvalidParamException.
     */
    private BfileDefinition saveFileDefinition(ItemImportParamDTO itemImportParam, MasterRepositoryObject repository, BrmtDsn rmtDsn, Bsession bs) throws Exception {

		BfileDefinition fileDefinition = new BfileDefinition();

		if (itemImportParam == null)
			throw new ObjRequiredException("Item import parameter");

		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(rmtDsn.getBmasterRepository().getMasterRepositoryId(), bs);

		if (masterRepositoryObj == null)
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getMasterRepositoryId(), "remove DSN " + rmtDsn.getRmtDsnId());

		if (itemImportParam.getFileMappingList() == null
				|| itemImportParam.getFileMappingList().length == 0) {
			throw new InvalidParamException("At least one attribute has to be mapped for import.");
		}

		// temporary negative id for a new file definition
		fileDefinition.setFileDefinitionId(new Long(-System.currentTimeMillis()));
		// When the mapping is to be saved, the definition is kept after sync (0). Otherwise it is
		// flagged for deletion after sync (1).
		if (itemImportParam.isSaveMappingInd()) {
			fileDefinition.setDeleteAfterSyncInd(new Long(0L));
		} else {
			fileDefinition.setDeleteAfterSyncInd(new Long(1L));
		}

        String fileName = rmtDsn.getFileName();
        if (fileName == null || fileName.length() == 0) {
        	String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist", bs, "file {0} does not exist or is a empty file");
        	throw new InvalidParamException(msg);
        }

       // .xml and .zip are rejected without regard to case. The type detection below is
       // case-sensitive, and any type other than the two Excel ones is stored as Delimited.
       if (fileName.toLowerCase().endsWith(".xml")  || fileName.toLowerCase().endsWith(".zip")) {
        	String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("setup.import.error.incorrect.file.type", bs, "File {0} has incorrect extension."), fileName);
        	throw new InvalidParamException(msg);
        }

        if (itemImportParam.getFileDefinitionName() != null && itemImportParam.getFileDefinitionName().length() != 0) {
        	fileDefinition.setName(itemImportParam.getFileDefinitionName());
        } else {
        	// Without a given name, the definition is named "FileDef_" plus a 17-digit timestamp
        	// down to milliseconds.
        	fileDefinition.setName("FileDef_" + new SimpleDateFormat(fileNameDateFormat).format(new Date()));
        }

        if (itemImportParam.getFileType() == null
        		|| itemImportParam.getFileType().trim().length() == 0) {
            if(rmtDsn.getFileName().endsWith(".xls")){
            	itemImportParam.setFileType("EXCEL");
            }
            else if(rmtDsn.getFileName().endsWith(".xlsx")) {
            	itemImportParam.setFileType("EXCEL2007");
            }else if(rmtDsn.getFileName().endsWith(".csv")){
            	itemImportParam.setFileType("Delimited");
            }
        }
        if("EXCEL".equals(itemImportParam.getFileType())){
        	fileDefinition.setFormatTypeCode("EXCEL");
        }else if("EXCEL2007".equals(itemImportParam.getFileType())){
        	fileDefinition.setFormatTypeCode("EXCEL2007");
        }else{
        	fileDefinition.setFormatTypeCode("Delimited");
        }
        int headerRowNum = 0;
        int startLineNum = 0;
        int stopLineNum = 0;
        // A null or 0 header row stores no header row. headerRowNum then stays 0, so any start
        // line of 1 or more passes the check below.
        if (itemImportParam.getHeaderRowNum() != null && itemImportParam.getHeaderRowNum().intValue() != 0) {
        	if ("Delimited".equalsIgnoreCase(fileDefinition.getFormatTypeCode()) &&
        			itemImportParam.getHeaderRowNum().longValue() != 1L) {
        		throw new InvalidParamException("Header row number has to be 1 for csv files");
        	}
			fileDefinition.setFirstRowHeaderInd(itemImportParam.getHeaderRowNum());
			headerRowNum = itemImportParam.getHeaderRowNum().intValue();
		} else {
			fileDefinition.setFirstRowHeaderInd(null);
		}

        String startLineType = itemImportParam.getStartLineType();
        String stopLineType = itemImportParam.getStopLineType();

        // The start type is compared without regard to case, while the stop types "Text" and
        // "Number" below are case-sensitive. A text marker and a row number are never stored
        // together. A missing text is stored as an empty marker.
        if ("Text".equalsIgnoreCase(startLineType)) {
        	if (itemImportParam.getStartLineText() != null) {
        		fileDefinition.setBeginRowMarker(itemImportParam.getStartLineText());
        	} else {
        		fileDefinition.setBeginRowMarker("");
        	}
			fileDefinition.setStartRow(null);
        } else {
			if (itemImportParam.getStartLineNum() != null) {
				fileDefinition.setStartRow(itemImportParam.getStartLineNum());
				startLineNum = itemImportParam.getStartLineNum().intValue();
				if (startLineNum <= 0) {
					String msg = envMgr.getMessageByLocale("setup.import.error.start.line.less.than.one", bs, "Start line number has to be greater than or equal to 1");
					throw new InvalidParamException(msg);
				}
				// The start line must come after the header. For example, with header row 1 the
				// start line must be at least 2.
				if (headerRowNum >= startLineNum) {
					String msg = envMgr.getMessageByLocale("setup.import.error.start.line.num.small", bs, "Start line number has to be greater than header line number");
					throw new InvalidParamException(msg);
				}
			} else {
				fileDefinition.setStartRow(null);
			}
			fileDefinition.setBeginRowMarker(null);
        }

        if ("Text".equals(stopLineType)) {
            if (itemImportParam.getStopLineText() != null) {
                fileDefinition.setEndRowMarker(itemImportParam.getStopLineText());
            } else {
                fileDefinition.setEndRowMarker("");
            }

            fileDefinition.setStopRow(null);
        } else if ("Number".equals(stopLineType)) {
        	if (itemImportParam.getStopLineNum() != null) {
    			fileDefinition.setStopRow(itemImportParam.getStopLineNum().longValue());
    			stopLineNum = itemImportParam.getStopLineNum().intValue();
    			// This check applies only when a start line number was given. For example, start 5
    			// with stop 5 is rejected.
    			if (startLineNum != 0 && startLineNum >= stopLineNum ) {
    				String msg = envMgr.getMessageByLocale("setup.import.error.stop.line.num.small", bs, "Stop line number has to be greater than start line number");
    				throw new InvalidParamException(msg);

    			}
    		} else {
    			fileDefinition.setStopRow(null);
    		}

            fileDefinition.setEndRowMarker(null);
        } else {
        	fileDefinition.setStopRow(null);
        	fileDefinition.setEndRowMarker(null);
        }

        if (itemImportParam.isIgnoreWSpaceInd()) {
            fileDefinition.setIgnoreWhiteSpaceInd(Long.valueOf("1"));
        } else {
            fileDefinition.setIgnoreWhiteSpaceInd(Long.valueOf("0"));
        }



		// "other" is the one longer value allowed. It means the actual delimiter character is
		// carried in the field delimiter type.
		if (itemImportParam.getFieldDelimiter() != null
				&& itemImportParam.getFieldDelimiter().length() > 1
				&& !itemImportParam.getFieldDelimiter().equalsIgnoreCase("other")) {
			throw new InvalidParamException("Field delimiter can only be one character.");
		}

		if (itemImportParam.getFieldDelimiter() != null
				&& itemImportParam.getFieldDelimiter().equalsIgnoreCase("other")) {
			fileDefinition.setFieldDelimiter(itemImportParam.getFieldDelimiterType());
		} else {

			fileDefinition.setFieldDelimiter(itemImportParam.getFieldDelimiter());
		}
			fileDefinition.setRecordDelimiter(null);
			fileDefinition.setTextQualifier(itemImportParam.getTextQualifier());

			String fieldDelimiterType = itemImportParam.getFieldDelimiterType();

			// A Tab or Comma delimiter type overrides any delimiter set above.
			if ("Tab".equals(fieldDelimiterType)) {
				fileDefinition.setFieldDelimiter(String.valueOf('\t'));
			} else if ("Comma".equals(fieldDelimiterType)) {
				fileDefinition.setFieldDelimiter(String.valueOf(','));
			} else if (itemImportParam.getFieldDelimiter() != null && itemImportParam.getFieldDelimiter().length() != 0) {
				if (itemImportParam.getFieldDelimiter() != null && itemImportParam.getFieldDelimiter().equalsIgnoreCase("other")) {
					fileDefinition.setFieldDelimiter(itemImportParam.getFieldDelimiterType());
				}
			} else {
				fieldDelimiterType = "Comma";
			}
	        fileDefinition.setRecordDelimiter(EPIMConstants.DEFAULT_ROW_DELIMITER + "");

	        List fileLayoutMappingList = null;

        // The layout mapping is built from the parameters and the passed repository, then stored
        // in the same call as the definition.
        fileLayoutMappingList = updateFileLayoutMapping(itemImportParam, repository, bs);
        fileDefinition = df_.storeFileDefinition(fileDefinition, fileLayoutMappingList, bs);
        return fileDefinition;
    }

    /**
     * Returns the attribute mappings offered for import. In saved-set-only mode, only mappings
     * with searchable indicator 1 are returned, and attribute security is not consulted.
     * Otherwise, when the security map is empty, every mapping is returned.
     */
    private ArrayList<BrepositoryFmtAttrMapping> getRepoFmtAttrMappingListFilteredByAttrSecurityMap(MasterRepositoryObject masterRepoObj, boolean savedSetOnly, Bsession bs) {
    	ArrayList<BrepositoryFmtAttrMapping> retList = new ArrayList<BrepositoryFmtAttrMapping>();
    	try
    	{

	    		BrepositoryFmtAttrMapping mapping = null;

	    		AttrSecurityObject attrSecurityObject = null;

	    		HashMap<Long, AttrSecurityObject> attrSecurityMap =
	    				SecurityFacade.getInstance().getAttrSecurityMap(masterRepoObj.getMasterRepository().getRepositoryId(), 0, bs);

	    		if(attrSecurityMap != null && attrSecurityMap.size() > 0) {

		    		List<BrepositoryFmtAttrMapping> curList = masterRepoObj.getRepositoryFmtAttrMappingList();
		    		Iterator<BrepositoryFmtAttrMapping> iterator = curList.iterator();
		    		while(iterator.hasNext()){

		    			 mapping = iterator.next();

		    			if (savedSetOnly) {
		    				if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1L)
		    					retList.add(mapping);
		    				continue;
		    			}

		    			// An attribute with no security entry is included. One with an entry is
		    			// included only if it can be read, written or owner-written.
		    			attrSecurityObject = attrSecurityMap.get(mapping.getBformatAttr().getFormatAttrId());

		    			if(attrSecurityObject == null) {
		    				retList.add(mapping);
		    			}
		    			if(attrSecurityObject != null && (attrSecurityObject.getCanWrite() || attrSecurityObject.getCanOwnerWrite())){
		    				retList.add(mapping);
		    			}
		    			else if(attrSecurityObject != null && attrSecurityObject.getCanRead()) {
		    				retList.add(mapping);
		    			}
		    		}
		    		return retList;
	    		}
	    		else{
	    			List<BrepositoryFmtAttrMapping> curList = masterRepoObj.getRepositoryFmtAttrMappingList();
		    		Iterator<BrepositoryFmtAttrMapping> iterator = curList.iterator();
		    		while(iterator.hasNext()){

		    			 mapping = iterator.next();

		    			if (savedSetOnly) {
		    				if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1L)
		    					retList.add(mapping);
		    				continue;
		    			}

		    			retList.add(mapping);
	    			}
		    		return retList;
	    		}
    	}
    	catch(Exception ex)
    	{
    		// On any exception the error is printed and the mappings collected so far are
    		// returned. The result may be partial or empty.
    		ex.printStackTrace();
    	}
    	return retList;
    }

	/**
	 * Validates the DSN and the per-link primary key indexes, then dispatches by importConfigId
	 * and typeCode. Returns the job id of the started sync-in.
	 */
	public Long importItem(ItemImportParamDTO itemImportParam, Bsession bs) throws Exception {
		Long jobId = null;

		Long dsnId = itemImportParam.getDsnId();
		if (dsnId == null || dsnId.intValue() <= 0) {
			throw new InvalidParamException("DSN Id can not be null");
		}

		BrmtDsn rmtDsn = null;
		if (dsnId != null && dsnId.intValue() != 0) {
			rmtDsn = df_.getDsn(dsnId, bs);
			if (rmtDsn == null) {
				throw new ObjNotFoundException("Remote DSN", dsnId);
			}
			// Every path reads rmtDsn.getBmasterRepository(), so a DSN without a repository is
			// rejected here.
			if(rmtDsn.getBmasterRepository() == null) {
				throw new InvalidParamException("Repository is null in Remote DSN with ID " + rmtDsn.getRmtDsnId());
			}
		}

		// This key check runs on every path, including the import config and exchange template
		// paths.
		if (itemImportParam.getFileMappingList() != null) {
			HashMap<Long, TreeMap<Long, FileMappingDTO>> linkPkMap = new HashMap<Long, TreeMap<Long, FileMappingDTO>>();
			for (FileMappingDTO mapping : itemImportParam.getFileMappingList()) {
				Long pkInd = mapping.getPkeyInd();
				// A null or zero PkeyInd means the column is not part of the key.
				if (pkInd == null || pkInd.intValue() == 0) {
					continue;
				}

				// Indexes are grouped per link. A null linkId forms its own group, since HashMap
				// accepts a null key.
				Long linkId = mapping.getLinkId();
				TreeMap<Long, FileMappingDTO> pkMap = linkPkMap.get(linkId);
				if (pkMap == null) {
					// TreeMap keeps the indexes ascending, which the gap check below relies on.
					pkMap = new TreeMap<Long, FileMappingDTO>();
					linkPkMap.put(linkId, pkMap);
				}

				// Two mappings in the same link may not share an index. The message names both
				// attributes.
				if (pkMap.containsKey(pkInd)) {
					FileMappingDTO mapDto = pkMap.get(pkInd);
					BformatAttr formatAttr1 = fmtAttrManager.getFormatAttrObj(mapping.getAttributeId());
					BformatAttr formatAttr2 = fmtAttrManager.getFormatAttrObj(mapDto.getAttributeId());
					throw new InvalidParamException("Both attribute " + formatAttr1.getName() + "(" + mapping.getAttributeId() + ") and attribute " + formatAttr2.getName() + "(" + mapDto.getAttributeId() + ") have PkeyInd set to " + pkInd);
				}
				pkMap.put(pkInd, mapping);
			}

			// primary key indexes of each link must run 1, 2, 3, ... without gaps
			for (TreeMap<Long, FileMappingDTO> pkMap : linkPkMap.values()) {
				// Example: indexes {1, 2, 4} fail at 4, which should be 3. {2} fails because it
				// should be 1. A negative index sorts first and fails against 1.
				int count = 1;
				for (Long pkInd : pkMap.keySet()) {
					if (pkInd.intValue() != count) {
						FileMappingDTO mapDto = pkMap.get(pkInd);
						throw new InvalidParamException("Attribute " + mapDto.getAttributeId() + " should have PkeyInd set to  " + count + " instead of " + pkInd.intValue());
					}
					count++;
				}
			}
		}

		// A null typeCode counts as 0.
		int templateType = itemImportParam.getTypeCode() == null ? 0 : itemImportParam.getTypeCode().intValue();
		if(templateType != EPIMConstants.IMPORT_CONFIG_TYPE_CODE_STANDARD && templateType != EPIMConstants.IMPORT_CONFIG_TYPE_CODE_XML_EXCHANGE) {
			throw new InvalidParamException("typeCode " + templateType + " is invalid");
		}
		// typeCode only chooses the path when an import config is given. Without one, the file
		// mapping path runs even for 200.
		if (itemImportParam.getImportConfigId() != null) {
			if (templateType == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_STANDARD) {
				jobId = importItemFromImportConfig(itemImportParam, rmtDsn, bs);
			} else if (templateType == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_XML_EXCHANGE) {
				jobId = importItemFromExchangeTemplate(itemImportParam, rmtDsn, bs);
			}
		} else {
			if (itemImportParam.getFileMappingList() == null || itemImportParam.getFileMappingList().length == 0) {
				throw new ObjRequiredException("FileMappingList");
			}
			HashMap<Long, Long> altKeyFormatAttrIdHash = new HashMap<Long, Long>();
			HashSet<Long> attrIdSet = new HashSet<Long>();
			// Attribute ids of 0 or less are cleared to null on the DTO, so they take part in
			// neither the duplicate check nor the key. Positive ids may map to only one column.
			if (itemImportParam.isAltPrimKeyInd()) {
				boolean hasPk = false;
				for (FileMappingDTO fileMapping : itemImportParam.getFileMappingList()) {
					if (fileMapping.getAttributeId() != null) {
						if (fileMapping.getAttributeId().intValue() <= 0) {
							fileMapping.setAttributeId(null);
						} else {
							if (attrIdSet.contains(fileMapping.getAttributeId())) {
								throw new InvalidParamException("Attribute " + fileMapping.getAttributeId() + " can not be mapped to 2 columns.");
							}

							attrIdSet.add(fileMapping.getAttributeId());
						}
					}

					if (fileMapping.getPkeyInd() != null && fileMapping.getPkeyInd().intValue() != 0) {
						hasPk = true;
						// Keyed by column position. The value may be null when the mapping has no
						// attribute.
						altKeyFormatAttrIdHash.put(fileMapping.getColPosition().longValue(), fileMapping.getAttributeId());
					}
				}
				// With altPrimKeyInd set, at least one key column is required.
				if (!hasPk) {
					throw new InvalidParamException("Alternate key needs to be defined in FileMappingList");
				}
			}
			jobId = importItemFromFileMapping(itemImportParam, rmtDsn, altKeyFormatAttrIdHash, bs);
		}

		return jobId;
	}

	private Long importItemFromImportConfig(ItemImportParamDTO itemImportParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {
		Long jobId = null;
		// The import config path always sets altPrimKeyInd on the DTO, whatever the caller sent.
		itemImportParam.setAltPrimKeyInd(true);
		BimportConfig importConfig = icf_.getImportConfig(itemImportParam.getImportConfigId(), bs);
		if (importConfig == null) {
			throw new ObjNotFoundException("ImportConfig", itemImportParam.getImportConfigId());
		}

		// Only type code null, 0 or 99 is accepted.
		if (importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() != EPIMConstants.IMPORT_CONFIG_TYPE_CODE_STANDARD && importConfig.getTypeCode().intValue() != EPIMConstants.IMPORT_CONFIG_TYPE_CODE_CATEGORY) {
			throw new InvalidParamException("ImportConfig " + itemImportParam.getImportConfigId() + " has type code of " + importConfig.getTypeCode()
					+ " which is not supported in import.");
		}

		BimportConfigDetail rootImportConfigDetail = null;
		HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash = new HashMap<Long, BimportConfigDetail>();
		if (importConfig.getBimportConfigDetails() != null) {
			for (BimportConfigDetail importConfigDetail : importConfig.getBimportConfigDetails()) {
				// If more than one detail has StartRepositoryInd 1, the last one becomes the root.
				if (importConfigDetail.getStartRepositoryInd() != null && importConfigDetail.getStartRepositoryInd().intValue() == 1) {
					rootImportConfigDetail = importConfigDetail;
				}

				if (importConfigDetail.getBimportConfigLinks() != null) {
					for (BimportConfigLink configLink : importConfigDetail.getBimportConfigLinks()) {
						// When several details share a link id, the later detail wins. Details
						// with no links go under the null key, where the last one also wins.
						linkIdToConfigDetailHash.put(configLink.getBlinkRelationship().getLinkRelationshipId(), importConfigDetail);
					}
				} else {
					linkIdToConfigDetailHash.put(null, importConfigDetail);
				}
			}
		}

		if (rootImportConfigDetail == null) {
			throw new InvalidParamException("ImportConfigDetail for root repository is null for ImportConfig " + itemImportParam.getImportConfigId());
		}
		// The repository is taken from the root detail, not from the DSN.
		MasterRepositoryObject repository = rf_.getMasterRepository(rootImportConfigDetail.getBmasterRepository().getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());
		}

		if (itemImportParam.getStartLineNum() == null) {
			throw new InvalidParamException("Start line number can not be null");
		}
		// The file definition is saved before the import config that references it, and the job
		// starts only after both are stored.
		BfileDefinition fileDefinition = saveFileDefinition(itemImportParam, repository, rmtDsn, bs);
		importConfig = saveImportConfig(itemImportParam, repository, importConfig, rmtDsn, fileDefinition, linkIdToConfigDetailHash, bs);

		jobId = makeSyncInJobForImportConfig(itemImportParam, repository, importConfig, rmtDsn, bs);

		return jobId;
	}

	/**
	 * Converts the exchange template into an ImportConfig with its associations and starts a sync-in job for it.
	 */
	private Long importItemFromExchangeTemplate(ItemImportParamDTO itemImportParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {
		Long jobId = null;
		BimportConfig importConfig = null;
		// Any exception thrown in this block, including the InvalidParamExceptions below, is printed
		// and passed on to the caller, so no job is made for a config that was not stored.
		try {
			StringBuffer errBuf = new StringBuffer();
			boolean saveToServerFlag = false;
			try {
				importConfig = EPIMUtility.convertExchangeImportCfg(itemImportParam.getImportConfigId().toString(), errBuf, saveToServerFlag, bs);
			} catch (Exception ex) {
				ex.printStackTrace();
				getLogger().severe(ex);
				getLogger().severe(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: " + itemImportParam.getImportConfigId().toString()
								+ " errors: " + errBuf.toString() + "  exception: " + ex.getMessage());
				throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
						+ itemImportParam.getImportConfigId().toString() + " errors: " + errBuf.toString() + "  exception: " + ex.getMessage());
			}
			if (importConfig == null) {
				getLogger().severe(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: " + itemImportParam.getImportConfigId().toString()
								+ " errors: " + errBuf.toString());
				throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
						+ itemImportParam.getImportConfigId().toString() + " errors: " + errBuf.toString());

			}
			BfileDefinition fileDefinition = new BfileDefinition();
			fileDefinition.setFormatTypeCode("Zip");
			// The millisecond timestamp keeps each generated name distinct between calls made at
			// different milliseconds.
			String fileDefName = "FileDef_EXCHANGE_Import_" + System.currentTimeMillis();
			fileDefinition.setName(fileDefName);
			DsnFacade.getInstance().storeFileDefinition(fileDefinition, null, bs);

			importConfig.setBfileDefinition(fileDefinition);
			importConfig = icf_.storeImportConfig(importConfig, bs);
			if (importConfig == null) {
				getLogger().severe(
						"Fail to update converted ImportConfig: " + envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
								+ itemImportParam.getImportConfigId().toString());
				throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext", bs) + " exchangePubContextId: "
						+ itemImportParam.getImportConfigId().toString());
			}
			// The config is read back by the id that the store returned.
			importConfig = icf_.getImportConfig(importConfig.getImportConfigId(), bs);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		if (importConfig == null) {
			throw new ObjNotFoundException("ImportConfig", itemImportParam.getImportConfigId());
		}

		BimportConfigDetail rootImportConfigDetail = null;
		HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash = new HashMap<Long, BimportConfigDetail>();
		if (importConfig.getBimportConfigDetails() != null) {
			for (BimportConfigDetail importConfigDetail : importConfig.getBimportConfigDetails()) {
				if (importConfigDetail.getStartRepositoryInd() != null && importConfigDetail.getStartRepositoryInd().intValue() == 1) {
					rootImportConfigDetail = importConfigDetail;
				}

				if (importConfigDetail.getBimportConfigLinks() != null) {
					for (BimportConfigLink configLink : importConfigDetail.getBimportConfigLinks()) {
						linkIdToConfigDetailHash.put(configLink.getBlinkRelationship().getLinkRelationshipId(), importConfigDetail);
					}
				} else {
					linkIdToConfigDetailHash.put(null, importConfigDetail);
				}
			}
		}

		if (rootImportConfigDetail == null) {
			throw new InvalidParamException("ImportConfigDetail for root repository is null for ImportConfig " + itemImportParam.getImportConfigId());
		}
		MasterRepositoryObject repository = rf_.getMasterRepository(rootImportConfigDetail.getBmasterRepository().getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());
		}
	
		// Unlike the import config path, this path neither requires startLineNum nor saves a file
		// definition from the request.
		jobId = makeSyncInJobForImportConfig(itemImportParam, repository, importConfig, rmtDsn, bs);

		return jobId;
	}

	private Long importItemFromFileMapping(ItemImportParamDTO itemImportParam, BrmtDsn rmtDsn, HashMap<Long, Long> altKeyFormatAttrIdHash, Bsession bs) throws Exception {
		Long jobId = null;

		MasterRepositoryObject repository = rf_.getMasterRepository(rmtDsn.getBmasterRepository().getRepositoryId(), bs);
		if (repository == null) {
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());
		}

		if (itemImportParam.getStartLineNum() == null) {
			throw new InvalidParamException("Start line number can not be null");
		}
		BfileDefinition fileDefinition = saveFileDefinition(itemImportParam, repository, rmtDsn, bs);
		// The new file definition is attached to the DSN, and the stored DSN returned by storeDsn
		// is what the mapping uses.
		rmtDsn.setBfileDefinition(fileDefinition);
		rmtDsn = df_.storeDsn(rmtDsn, bs);
		Bview view = saveDataSourceMapping(itemImportParam, repository, rmtDsn, altKeyFormatAttrIdHash, bs);
		jobId = makeSyncInJob(itemImportParam, repository, view, bs);

		return jobId;
	}

	private Bview saveDataSourceMapping(ItemImportParamDTO itemImportParam, MasterRepositoryObject repository,
			BrmtDsn rmtDsn, HashMap<Long, Long> altKeyFormatAttrIdHash, Bsession bs)
					throws Exception {
		Bview mapping = new Bview();
		mapping.setName("Mapping_" + new SimpleDateFormat(fileNameDateFormat).format(new Date()));
		mapping.setBmasterRepository(repository.getMasterRepository());
		mapping.setValidInd(new Long(1));
		mapping.setWhereClause("");
		mapping.setWhereComment("");
		// Update-only makes a non-primary view that only updates. Otherwise the view is primary
		// and only adds. Delete is never enabled.
		if(itemImportParam.isUpdateItemOnlyInd()) {
			mapping.setPrimaryViewInd(new Long(0));
			mapping.setAddItemsInd(new Long(0));
			mapping.setDeleteItemsInd(new Long(0));
			mapping.setUpdateItemsInd(new Long(1));
		}
		else {
			mapping.setPrimaryViewInd(new Long(1));
			mapping.setAddItemsInd(new Long(1));
			mapping.setDeleteItemsInd(new Long(0));
			mapping.setUpdateItemsInd(new Long(0));
		}
		// Unless the caller asks to keep it, the mapping is deleted after the sync.
		if (itemImportParam.isSaveMappingInd()) {
			mapping.setDeleteAfterSyncInd(new Long(0));
		} else {
			mapping.setDeleteAfterSyncInd(new Long(1));
		}

		ArrayList<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
		dsnList.add(rmtDsn);
		List<BpltRmtTable> pltRmtTableList = df_.getDsnSourceListLite(dsnList, bs);
		// At least one remote table must exist for the DSN.
		if(pltRmtTableList == null || pltRmtTableList.size() == 0) {
			String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("setup.import.dsn.rmt.table.not.found", bs), rmtDsn.getRmtDsnId());
			throw new InvalidParamException(msg);
		}
		
		ArrayList<BpltRmtTable> tablesToLoadList = new ArrayList<BpltRmtTable>();
		// loadDsnTables gets a separate list rather than pltRmtTableList itself.
		tablesToLoadList.addAll(pltRmtTableList);
		df_.loadDsnTables(tablesToLoadList, bs);	
		HashMap<Long, BformatAttr> formatAttrHash = fmtAttrManager.getFormatAttrIdMap(repository.getMasterRepository().getBprofile().getProfileId(), bs);
		// Columns cover every format attribute of the repository's profile, built against the
		// first remote table only.
		List<BviewColumn> viewColumnList  =  df_.getViewColumnList(formatAttrHash.values(), pltRmtTableList.get(0), bs);
		
		if (itemImportParam.isAltPrimKeyInd()) {
			Iterator<BviewColumn> iter = viewColumnList.iterator();
			while (iter.hasNext()) {
				BviewColumn viewColumn = iter.next();
				BformatAttr formatAttr = viewColumn.getBformatAttr();
				// containsValue matches by attribute id only, ignoring column position. Columns
				// whose attribute is not in the key get the flag cleared to null.
				if (altKeyFormatAttrIdHash.containsValue(formatAttr.getFormatAttrId())) {
					viewColumn.setAlternatePkeyInd(new Long(1));
				} else {
					viewColumn.setAlternatePkeyInd(null);
				}
			}
		}
		
		List<BsyncOptionAttr> syncOptionAttrList = new ArrayList<>();
		// The stored view returned by storeView replaces the local one.
		mapping= rf_.storeView(mapping, pltRmtTableList, viewColumnList, syncOptionAttrList, bs);
		
		return mapping;
	}

	/**
	 * Returns only mappings whose attribute id resolves in the security-filtered repository map,
	 * each carrying its column position and source name. A null mapping list yields an empty list.
	 * Unless isAltPrimKeyInd is set, InvalidParamException is thrown when no kept mapping hits the
	 * attribute whose pkey sequence number is 1.
	 */
	private List updateFileLayoutMapping(ItemImportParamDTO itemImportParam, MasterRepositoryObject mroAssociatedMasterRepository, Bsession bsUserSession) throws Exception {
		List fileLayoutMappingList = new ArrayList();
		boolean pk1Mapped = false;
		if (itemImportParam.getFileMappingList() != null) {

			HashMap<Long, BrepositoryFmtAttrMapping> rfaMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
			// Keyed by format attribute id, so a later mapping with the same id replaces an
			// earlier one.
			List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList = getRepoFmtAttrMappingListFilteredByAttrSecurityMap(mroAssociatedMasterRepository, itemImportParam.isCreateSavedSetOnlyInd(), bsUserSession);
			for (BrepositoryFmtAttrMapping brfam : repositoryFmtAttrMappingList) {
				BformatAttr bfa = brfam.getBformatAttr();
				rfaMap.put(bfa.getFormatAttrId(), brfam);
			}

			String extTaxonomyName = null;
			String extTaxonomyNodeVal = null;

			ArrayList<BrepositoryFmtAttrMapping> extRepoFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

			if ((extTaxonomyName != null) && !extTaxonomyName.equals("") && (extTaxonomyNodeVal != null) && !extTaxonomyNodeVal.equals("")) {
				extRepoFmtAttrMappingList = null;

				if ((extRepoFmtAttrMappingList != null) && (extRepoFmtAttrMappingList.size() > 0)) {
					for (BrepositoryFmtAttrMapping brfam : extRepoFmtAttrMappingList) {
						rfaMap.put(brfam.getBformatAttr().getFormatAttrId(), brfam);
					}
				}
			}

			List xactAttrReplace = new ArrayList();
			for (FileMappingDTO mapping : itemImportParam.getFileMappingList()) {
				BfileLayoutMapping fileLayoutMapping = new BfileLayoutMapping();

				Long faId = mapping.getAttributeId();
				boolean oktoAddAttribute = true;

				// A saved-set-only import keeps just the rows flagged as primary key (pkeyInd 1)
				// and drops all other columns.
				if (itemImportParam.isCreateSavedSetOnlyInd()) {
					oktoAddAttribute = false;
				}

				if ((mapping.getPkeyInd() != null) && (mapping.getPkeyInd().intValue() == 1)) {
					oktoAddAttribute = true;
				}

				if (faId != null && !faId.equals("") && oktoAddAttribute) {
					BformatAttr bfa = ((rfaMap.get(faId) != null) ? rfaMap.get(faId).getBformatAttr() : null);
					if (bfa != null) {
						fileLayoutMapping.setBattr(bfa.getBattr());
						fileLayoutMapping.setName(bfa.getBattr().getName());
						// Only primary key number 1 satisfies the check below. Mapping key 2 alone
						// still fails.
						if (bfa.getPkeySeqNum() != null && bfa.getPkeySeqNum().intValue() == 1) {
							pk1Mapped = true;
						}
					} else {
						fileLayoutMapping.setBattr(null);
						fileLayoutMapping.setName(null);
					}
				} else {
					fileLayoutMapping.setBattr(null);
					fileLayoutMapping.setName(mapping.getSourceColName());
				}

				// Entries with no resolved attribute never reach the result, whatever name they
				// were given.
				if (fileLayoutMapping.getBattr() != null) {
					fileLayoutMapping.setColumnPosition(mapping.getColPosition());
					fileLayoutMapping.setSourceColumnName(mapping.getSourceColName());

					fileLayoutMappingList.add(fileLayoutMapping);
				}
			}
		}

		if ((itemImportParam.isAltPrimKeyInd() == false) && (pk1Mapped == false)) {
			String msg = envMgr.getMessageByLocale("error.filedef.need.one.primary.keys", bsUserSession, "You must map at least one primary keys for this repository.");
			throw new InvalidParamException(msg);
		}

		return fileLayoutMappingList;
	}

	/**
	 * Queues a sync-in job and returns its id. Options travel as "1"/"0" strings in dataHash,
	 * which is serialized with JobXmlObj into the job's XML. Job type 39 means saved-set-only and
	 * 1 means a normal sync. The history row repeats the same code, so both branches must stay in
	 * step.
	 */
	private Long makeSyncInJob(ItemImportParamDTO itemImportParam, MasterRepositoryObject mroAssociatedMasterRepository, Bview bvGivenView, Bsession bsUserSession)
			throws Exception {
		Bjob job = new Bjob();
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		job.setBview(bvGivenView);
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		if (itemImportParam.isCreateSavedSetOnlyInd()) {
			job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT));
		} else {
			job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_SYNC_IN));
		}
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bsUserSession.getBuser().getUserId());
		job.setStartTime(ts);

		boolean saveAsSetInd = itemImportParam.isSaveAsSetInd();
		boolean keepValuesInd = itemImportParam.isKeepValuesInd();

		HashMap<String, Object> dataHash = new HashMap<String, Object>();

		if (itemImportParam.getLanguageId() != null) {
			Blanguage langObj = af_.getLanguage(itemImportParam.getLanguageId(), bsUserSession);
			if (langObj == null) {
				throw new ObjNotFoundException("Language", itemImportParam.getLanguageId(), "ItemImportParamDTO");
			}

			// A language flagged default gets no SYNC_TO_LANGUAGE entry. A null default flag
			// counts as non-default. An unknown language id throws ObjNotFoundException.
			if (langObj.getDefaultInd() == null || langObj.getDefaultInd().longValue() != 1) {
				dataHash.put("SYNC_TO_LANGUAGE", langObj.getExtension());
			}
		}

		if (saveAsSetInd || keepValuesInd) {
			try {
				if (saveAsSetInd) {
					boolean savedSetSendToWorkflowInd = itemImportParam.isSendSavedSetToWorkflowInd();

					dataHash.put("SAVE_AS_SET", "1");

					BsavedSet savedSet = null;
					try {
						Long savedSetId = itemImportParam.getSavedSetId().longValue();
						if (savedSetId != null) {
							savedSet = saf_.getSavedSet(savedSetId, bsUserSession);
						}
					} catch (Exception e) {
					}

					// If the saved set could be loaded, items are appended to it. If lookup failed
					// for any reason, including a null id, a new set is named from the parameters.
					if (savedSet != null) {
						// existing saved set: append to it
						dataHash.put("SAVED_SET_NAME", savedSet.getName());
						dataHash.put("SAVED_SET_DESC", savedSet.getDescription());
						dataHash.put("SAVED_SET_APPEND_IND", "yes");
						dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "1");
					} else {
						dataHash.put("SAVED_SET_NAME", itemImportParam.getSavedSetName());
						dataHash.put("SAVED_SET_DESC", itemImportParam.getSavedSetDesc());
						dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "0");
					}

					dataHash.put("SAVED_SET_SEND_TO_WORKFLOW", savedSetSendToWorkflowInd ? "1" : "0");
				}

				if (keepValuesInd) {
					dataHash.put("SYNC_IN_KEEP_DATA_IND", "1");
				}
			} catch (Exception e) {
				job.setAdditionalXmlData(null);
			}
		}

		boolean itemsNotInSourceSavedSetInd = itemImportParam.isItemsNotInSourceSavedSetInd();
		// Written as "0" first so the key is always present; the branch below overwrites it.
		dataHash.put("CREATE_SS_OF_DEL_ITEMS", "0");
		if (itemsNotInSourceSavedSetInd) {
			String newSavedSetName = itemImportParam.getItemsNotInSourceSavedSetName();
			dataHash.put("CREATE_SS_OF_DEL_ITEMS", "1");
			dataHash.put("SS_OF_DEL_ITEMS_NAME", newSavedSetName);
		}

		// Only the exact string "1" enables custom triggers. Null or any other value stores "2".
		if (itemImportParam.getAllowExternalTrigger() != null && itemImportParam.getAllowExternalTrigger().equals(String.valueOf(1))) {
			dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(1));
		} else {
			dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(2));
		}

		if (itemImportParam.isCreateItemOnlyInd()) {
			dataHash.put("SYNC_CREATE_ONLY", "1");
		} else {
			dataHash.put("SYNC_CREATE_ONLY", "0");
		}

		if (itemImportParam.isUpdateItemOnlyInd()) {
			dataHash.put("SYNC_UPDATE_ONLY", "1");
		} else {
			dataHash.put("SYNC_UPDATE_ONLY", "0");
		}

		if (itemImportParam.isDisallowNullPKInd()) {
			dataHash.put("SYNC_DISALLOW_NULL_PK", "1");
		} else {
			dataHash.put("SYNC_DISALLOW_NULL_PK", "0");
		}

		// Null or empty encoding is sent as "DEFAULT".
		if (itemImportParam.getFileEncoding() != null && !itemImportParam.getFileEncoding().equals("")) {
			dataHash.put("SYNC_ENCODING", itemImportParam.getFileEncoding());
		} else {
			dataHash.put("SYNC_ENCODING", "DEFAULT");
		}

		if (itemImportParam.isForceFirstTimeSyncInd()) {
			dataHash.put("SYNC_FORCE_FIRST_TIME_SYNC", "1");
		} else {
			dataHash.put("SYNC_FORCE_FIRST_TIME_SYNC", "0");
		}

		// This key is written only when the flag is on. It is absent otherwise, never "0".
		if (itemImportParam.isAllowInsertWhenAltKeysAndAutoSeqInd()) {
			dataHash.put("ALT_KEY_AUTO_SEQ_INSERT", "1");
		}

		JobXmlObj jobXmlObj = new JobXmlObj();
		jobXmlObj.setValidateAfterSyncInd(new Long(0));
		jobXmlObj.setFileFormat("");
		if (itemImportParam.isValidateAfterSyncInd()) {
			jobXmlObj.setValidateAfterSyncInd(new Long(1));
		}

		jobXmlObj.setSavedSetImportOnly(new Integer(0));
		if (itemImportParam.isCreateSavedSetOnlyInd()) {
			jobXmlObj.setSavedSetImportOnly(new Integer(1));
		}

		if (itemImportParam.isIgnoreWSpaceInd()) {
			dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "1");
		} else {
			dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "0");
		}

		// Set when any of the five file validations below is on. Error-row export and the proceed
		// option are written only in that case.
		boolean validateInd = false;

		if (itemImportParam.isValidateImportFileColumnCountInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "0");
		}

		if (itemImportParam.isValidateImportFileRequiredAttrInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "0");
		}

		if (itemImportParam.isValidateImportFileNonPKDataInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "0");
		}

		if (itemImportParam.isValidateBusinessKeysInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "0");
		}

		if (itemImportParam.isValidateImportFileColumnDataTypeInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "0");
		}

		// export file with error rows, only when some validation is on
		dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");

		if (validateInd) {

			if (itemImportParam.isProduceExportFileWithErrorRowsInd()) {
				dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "1");
				dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", itemImportParam.getErrorRowsExportFileName());
			} else {
				dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");
			}

			Integer proceedOption = itemImportParam.getProceedOption();
			// Only 0, 1 or 2 are passed on. Any other value, or null, leaves
			// IMPORT_CONFIG_PROCEED_OPTION unset.
			if (proceedOption != null
					&& (proceedOption.intValue() == 0
							|| proceedOption.intValue() == 1 || proceedOption.intValue() == 2)) {
				dataHash.put("IMPORT_CONFIG_PROCEED_OPTION", proceedOption.toString());
			}
		}

		if (itemImportParam.isSyncFormatDateInd()) {
			dataHash.put("SYNC_FORMAT_DATE", "1");
		} else {
			dataHash.put("SYNC_FORMAT_DATE", "0");
		}

		if (itemImportParam.isSyncScanHtmlInd()) {
			dataHash.put("SYNC_SCAN_HTML", "1");
		} else {
			dataHash.put("SYNC_SCAN_HTML", "0");
		}

		if (itemImportParam.isSyncScanXmlInd()) {
			dataHash.put("SYNC_SCAN_XML", "1");
		} else {
			dataHash.put("SYNC_SCAN_XML", "0");
		}

		// Several keys above are always written, so the hash is attached in every run.
		if (dataHash != null && dataHash.size() > 0) {
			jobXmlObj.setDataHash(dataHash);
		}

		job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

		BjobHistory syncInHistoryVO = new BjobHistory();
		syncInHistoryVO.setJobDate(ts);
		syncInHistoryVO.setUserLogin(bsUserSession.getBuser().getLogin());
		syncInHistoryVO.setUserId(bsUserSession.getBuser().getUserId());
		// The history starts queued with all counters at zero.
		syncInHistoryVO.setStatus(EPIMConstants.PUBLISH_JOB_QUEUE);
		syncInHistoryVO.setNumInserts(new Long(0));
		syncInHistoryVO.setNumUpdates(new Long(0));
		syncInHistoryVO.setNumDeletes(new Long(0));
		syncInHistoryVO.setNumErrors(new Long(0));
		syncInHistoryVO.setProcessingCount(new Long(0));
		syncInHistoryVO.setTotalItems(new Long(0));
		syncInHistoryVO.setLogfile(" ");
		if (itemImportParam.isCreateSavedSetOnlyInd()) {
			syncInHistoryVO.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT));
		} else {
			syncInHistoryVO.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_SYNC_IN));
		}

		job.setBmasterRepository(mroAssociatedMasterRepository.getMasterRepository());
		syncInHistoryVO.setBmasterRepository(mroAssociatedMasterRepository.getMasterRepository());

		getLogger().info(new StringBuilder("makeSyncInJob for: ").append(mroAssociatedMasterRepository.getMasterRepository().getName()).toString());

		// Job and history are stored together in one facade call. The returned job supplies the
		// id.
		Bjob newJob = jf_.storeJobAndSyncInHistory(job, syncInHistoryVO, bsUserSession);

		return newJob.getJobId();

	}

	/**
	 * Reads one row. Null, empty, "\n", "\r" or "\r\n" use readLine, which splits on any of those
	 * line ends. Any other delimiter is matched one character at a time, so only a
	 * single-character delimiter can end a row. With "|", the input "a||b|" gives "a", "", "b",
	 * then null, because an empty buffer at end of stream returns null rather than "".
	 */
	private static String getFileLine(BufferedReader bufReader, String rowDelimiter) throws Exception {
		String inputLine = null;

		if (rowDelimiter == null || rowDelimiter.equals("") || rowDelimiter.equals(String.valueOf('\n')) || rowDelimiter.equals(String.valueOf('\r'))
				|| rowDelimiter.equals(String.valueOf("\r\n"))) {
			inputLine = bufReader.readLine();
		} else {
			// non existing caret return, so we need to init a stringBuffer to read row delimited ourselves
			StringBuffer strBuf = new StringBuffer();
			int oneChar;
			while (true) {
				oneChar = bufReader.read();

				if (oneChar == -1) { // end_of_file no matter previous char is rowDelimiter or not
					if (strBuf.length() == 0) {
						inputLine = null;
					} else {
						inputLine = strBuf.toString();
					}
					break;

				} else {
					if (String.valueOf((char) oneChar).equals(rowDelimiter)) {
						inputLine = strBuf.toString();
						break;
					}
					strBuf.append((char) oneChar);
				}
			}
		}

		return inputLine;
	}

	/**
	 * Fills the caller's collections in header order. columnNameMap holds each name's zero-based
	 * position, and the last position wins for a repeated name. A repeated name is recorded once
	 * in duplicatedColNameMap. Headers A,B,A give list [A,B,A], map {A=2,B=1} and duplicates {A}.
	 */
	private static void processDelimitedHeaderLine(String[] inputHeaders, String delimiter, String escapeTextQualifier, HashMap<String, Long> columnNameMap,
			ArrayList<String> columnNameList, HashMap<String, String> duplicatedColNameMap) {
		HashMap<String, String> colNameToColNameMap = new HashMap<String, String>();

		int col = 0;
		for (String value : inputHeaders) {
			columnNameList.add(value);
			columnNameMap.put(value, new Long(col));
			if (colNameToColNameMap.get(value) == null) {
				colNameToColNameMap.put(value, value);
			} else {
				duplicatedColNameMap.put(value, value);
			}

			col++;
		}
	}

	/**
	 * Checks the link tree, then turns the given importConfig into a new job-scoped copy and
	 * stores it. Both importConfig and itemImportParam are changed in place. Invalid links throw
	 * InvalidParamException before anything is altered.
	 */
	public BimportConfig saveImportConfig(ItemImportParamDTO itemImportParam, MasterRepositoryObject mroAssociatedMasterRepository, BimportConfig importConfig,
			BrmtDsn remoteDataSourceToLoadImportCfg, BfileDefinition fileDef, HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash, Bsession bsUserSession) throws Exception {
		ArrayList<TemplateCustomLinkrelObj> selectedNodeList = new ArrayList<TemplateCustomLinkrelObj>();
		String rootUuid = DataAccessHelper.generateUUID();
		StringBuffer errMsg = new StringBuffer();
		HashMap<String, String> invalidNodeLinkIdToNameMap = new HashMap<String, String>();

		TemplateCustomImportCfgObj templateCustomImportCfgObj = new TemplateCustomImportCfgObj(importConfig, bsUserSession);

		// Detail UUIDs are cleared before the tree is checked under the newly generated rootUuid.
		clearTemplateImportConfigDetailUUID(templateCustomImportCfgObj);

		if (!verifyLinkTree(templateCustomImportCfgObj, templateCustomImportCfgObj.getTemplateRootRepoLinkObj(), selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap)) {
			System.err.println(new StringBuilder("inlvalid links: ").append(errMsg.toString()).toString());
			throw new InvalidParamException(errMsg.toString());
		}

		// At 1000 ms the id becomes -1000 and "Cfg" becomes "Cfg_1000_Job". A null name gives
		// "null_1000_Job". The two clock reads may differ by a millisecond.
		String suffix = new StringBuilder("_").append(String.valueOf(System.currentTimeMillis())).append("_Job").toString();

		importConfig.setImportConfigId(new Long(-System.currentTimeMillis()));
		importConfig.setName(new StringBuilder(String.valueOf(importConfig.getName())).append(suffix).toString());

		// Type null or 0 becomes 1, and 99 becomes 199. Every other type is kept.
		if ((importConfig.getTypeCode() == null) || (importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_STANDARD)) {
			importConfig.setTypeCode(new Long(EPIMConstants.IMPORT_CONFIG_TYPE_CODE_TEMPORARY));
		} else if (importConfig.getTypeCode().intValue() == EPIMConstants.IMPORT_CONFIG_TYPE_CODE_CATEGORY) {
			importConfig.setTypeCode(new Long(EPIMConstants.IMPORT_CONFIG_TYPE_CODE_CATEGORY_JOB));
		}

		importConfig.setAllLanguages(null);
		importConfig.setBfileDefinition(fileDef);
		importConfig.setBrmtDsn(remoteDataSourceToLoadImportCfg);

		if (itemImportParam.isRepositoryReplacementInd()) {
			importConfig.setRepositoryReplacementInd(1L);
		}

		HashSet<BimportConfigColumn> icColumnSet = updateTemplateImportCfgMappingDetail(itemImportParam, mroAssociatedMasterRepository, linkIdToConfigDetailHash);

		boolean usedLangExtInColumnMapping = false;
		if (importConfig.getBimportConfigDetails() != null) {
			HashMap<String, BimportConfigColumn> icColumnHash = new HashMap<String, BimportConfigColumn>();

			for (BimportConfigDetail icDetail : importConfig.getBimportConfigDetails()) {
				// Every detail's column set is replaced. It holds only columns from icColumnSet
				// whose detail id matches by int value, so unmatched details, or a null
				// icColumnSet, leave empty sets.
				HashSet<BimportConfigColumn> detailMappedColumnSet = new HashSet<BimportConfigColumn>();

				icDetail.setBimportConfigColumns(detailMappedColumnSet);

				if (icColumnSet != null) {
					for (BimportConfigColumn importConfigColumn : icColumnSet) {
						if (importConfigColumn.getBimportConfigDetail() != null
								&& importConfigColumn.getBimportConfigDetail().getImportConfigDetailId().intValue() == icDetail.getImportConfigDetailId().intValue()) {
							detailMappedColumnSet.add(importConfigColumn);
							if (importConfigColumn.getLanguageExt() != null && !importConfigColumn.getLanguageExt().equals("")) {
								usedLangExtInColumnMapping = true;
							}
						}
					}
				}
			}
		}

		// when langExt is used in any importConfigColumn, the languageId from the job parameter is ignored
		if (usedLangExtInColumnMapping == true) {
			if (itemImportParam.getLanguageId() != null) {
				System.err.println(new StringBuilder("saveImportConfig - for import job - langExt used at least in one importConfigColumn, so job parameter langugeId ")
						.append(itemImportParam.getLanguageId().toString()).append(" will be ingored").toString());
				// This clears the language on the caller's DTO, not on a copy.
				itemImportParam.setLanguageId(null);
			}
		}

		ImportConfigFacade.getInstance().storeImportConfig(importConfig, bsUserSession);

		return importConfig;
	}

	/**
	 * Verify the import Link Tree
	 * 
	 * @param icObj
	 * @param uiLinkRelObj
	 * @param selectedNodeList
	 * @param rootUuid
	 * @param errMsg
	 * @param invalidNodeLinkIdToNameMap
	 * @param bSession
	 * @return true if the tree is valid
	 */
	private boolean verifyLinkTree(TemplateCustomImportCfgObj icObj, TemplateCustomLinkrelObj uiLinkRelObj,
			ArrayList<TemplateCustomLinkrelObj> selectedNodeList, String rootUuid, StringBuffer errMsg,
			HashMap<String, String> invalidNodeLinkIdToNameMap, Bsession bSession) {

		boolean validTree = true;

		if (uiLinkRelObj == null) {
			return validTree;
		}

		if (uiLinkRelObj.isRoot()) {
			selectedNodeList.add(uiLinkRelObj);
			uiLinkRelObj.setSelected(true);
		} else if (uiLinkRelObj.isSelected()) {
			// verify up tree link
			if (uiLinkRelObj.getPrevNode() != null && !uiLinkRelObj.getPrevNode().isSelected()) {
				validTree = false;
				errMsg.append("The link [" + uiLinkRelObj.getLinkRelationship().getName()
						+ "] does not have a valid link path, no previous link is selectd. ");
				invalidNodeLinkIdToNameMap.put(uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
						uiLinkRelObj.getLinkRelationship().getName());
			}
			BimportConfigLink rlObj = uiLinkRelObj.getLinkRel();
			BimportConfigDetail icdObj = icObj.getImportConfigDetailByLinkObj(rlObj);

			if (icdObj == null) {
				uiLinkRelObj.setSelected(false);
			} else {
				if (icdObj.getUuid() == null) {
					icdObj.setUuid(DataAccessHelper.generateUUID());
				}
				if (uiLinkRelObj.getPrevNode() != null) {
					// verify previous link is selectd, except root
					if (uiLinkRelObj.getPrevNode().isRoot()) {
						icdObj.setPrevUuid(rootUuid);
						selectedNodeList.add(uiLinkRelObj);
					} else if (uiLinkRelObj.getPrevNode().getLinkRel() != null) {
						BimportConfigDetail prevIcdObj = icObj
								.getImportConfigDetailByLinkObj(uiLinkRelObj.getPrevNode().getLinkRel());
						if (prevIcdObj == null) {
							validTree = false;
							errMsg.append("Link [" + uiLinkRelObj.getLinkRelationship().getName()
									+ "] does not have the previous link ["
									+ uiLinkRelObj.getPrevNode().getLinkRelationship().getName() + "] selectd. ");
							invalidNodeLinkIdToNameMap.put(
									uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
									uiLinkRelObj.getLinkRelationship().getName());
						} else {
							// The previous detail may not have been visited yet, so it gets its
							// UUID here and the later visit keeps it rather than making a new one.
							if (prevIcdObj.getUuid() == null) {
								prevIcdObj.setUuid(DataAccessHelper.generateUUID());
							}
							icdObj.setPrevUuid(prevIcdObj.getUuid());
							selectedNodeList.add(uiLinkRelObj);
						}
					}
				}
			}
		}

		// process parent node
		if (uiLinkRelObj.getParentNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getParentNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = uiIter.next();

				// Recursion goes to the six-argument overload, so bSession only reaches this top
				// call and every node below it is handled there.
				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		// process child nodes
		if (uiLinkRelObj.getChildNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getChildNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = uiIter.next();

				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		return validTree;
	}

	/**
	 * Clear import configuration detail uuid
	 * 
	 * @param icObj
	 */
	private void clearTemplateImportConfigDetailUUID(TemplateCustomImportCfgObj icObj) {
		String combId = "";
		ArrayList<String> sortedSelRepoCombIdList = icObj.getSortedSelRepoCombIdList();

		for (int i = 0; i < sortedSelRepoCombIdList.size(); i++) {
			combId = sortedSelRepoCombIdList.get(i);
			BimportConfigDetail icdObj = icObj.getCombIdToImportCfgDetailObjMap().get(combId);
			// With the UUID nulled, the next verifyLinkTree pass generates a fresh one for this
			// detail.
			icdObj.setUuid(null);
		}
	}

	/**
	 * Process UI config link tree and set UUID and prevUUID
	 * 
	 * @param icObj
	 * @param uiLinkRelObj
	 * @param selectedNodeList
	 * @param rootUuid
	 * @param errMsg
	 * @param invalidNodeLinkIdToNameMap
	 * @return true if the tree is valid
	 */
	private boolean verifyLinkTree(TemplateCustomImportCfgObj icObj, TemplateCustomLinkrelObj uiLinkRelObj,
			ArrayList<TemplateCustomLinkrelObj> selectedNodeList, String rootUuid, StringBuffer errMsg,
			HashMap<String, String> invalidNodeLinkIdToNameMap) {

		boolean validTree = true;

		if (uiLinkRelObj == null) {
			return validTree;
		}

		// The root is always put in the list and marked selected, which lets its children pass the
		// previous-node check.
		if (uiLinkRelObj.isRoot()) {
			selectedNodeList.add(uiLinkRelObj);
			uiLinkRelObj.setSelected(true);
		} else if (uiLinkRelObj.isSelected()) {
			// verify up tree link
			if (uiLinkRelObj.getPrevNode() != null && !uiLinkRelObj.getPrevNode().isSelected()) {
				validTree = false;
				errMsg.append("The link [" + uiLinkRelObj.getLinkRelationship().getName()
						+ "] does not have a valid link path, no previous link is selectd. ");
				invalidNodeLinkIdToNameMap.put(uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
						uiLinkRelObj.getLinkRelationship().getName());
			}
			BimportConfigLink rlObj = uiLinkRelObj.getLinkRel();
			BimportConfigDetail icdObj = icObj.getImportConfigDetailByLinkObj(rlObj);

			// A selected node with no matching detail is quietly deselected rather than reported
			// as an error.
			if (icdObj == null) {
				uiLinkRelObj.setSelected(false);
			} else {
				if (icdObj.getUuid() == null) {
					icdObj.setUuid(DataAccessHelper.generateUUID());
				}
				if (uiLinkRelObj.getPrevNode() != null) {
					// verify previous link is selected, except root
					if (uiLinkRelObj.getPrevNode().isRoot()) {
						icdObj.setPrevUuid(rootUuid);
						selectedNodeList.add(uiLinkRelObj);
					} else if (uiLinkRelObj.getPrevNode().getLinkRel() != null) {
						BimportConfigDetail prevIcdObj = icObj
								.getImportConfigDetailByLinkObj(uiLinkRelObj.getPrevNode().getLinkRel());
						if (prevIcdObj == null) {
							validTree = false;
							errMsg.append("Link [" + uiLinkRelObj.getLinkRelationship().getName()
									+ "] does not have the previous link ["
									+ uiLinkRelObj.getPrevNode().getLinkRelationship().getName() + "] selectd. ");
							invalidNodeLinkIdToNameMap.put(
									uiLinkRelObj.getLinkRelationship().getLinkRelationshipId().toString(),
									uiLinkRelObj.getLinkRelationship().getName());
						} else {
							if (prevIcdObj.getUuid() == null) {
								prevIcdObj.setUuid(DataAccessHelper.generateUUID());
							}
							icdObj.setPrevUuid(prevIcdObj.getUuid());
							selectedNodeList.add(uiLinkRelObj);
						}
					}
				}
			}
		}

		// process parent node
		if (uiLinkRelObj.getParentNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getParentNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = uiIter.next();

				// Errors from the whole subtree land in the shared errMsg and map, so one bad link
				// fails the tree while the walk still visits every other node.
				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		// process child node
		if (uiLinkRelObj.getChildNodeMap() != null) {
			Iterator<TemplateCustomLinkrelObj> uiIter = uiLinkRelObj.getChildNodeMap().values().iterator();

			while (uiIter.hasNext()) {
				TemplateCustomLinkrelObj curUiNode = uiIter.next();

				if (!verifyLinkTree(icObj, curUiNode, selectedNodeList, rootUuid, errMsg,
						invalidNodeLinkIdToNameMap)) {
					validTree = false;
				}
			}
		}

		return validTree;
	}

	/**
	 * Update Configuration Mapping from paramInfo
	 * 
	 * @param paramInfo
	 * @param repositoryObject
	 * @param linkIdToConfigDetailHash
	 * @return the import configuration columns, or null if there is no file mapping
	 * @throws Exception
	 */
	public HashSet<BimportConfigColumn> updateTemplateImportCfgMappingDetail(ItemImportParamDTO paramInfo,
			MasterRepositoryObject repositoryObject, HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash)
			throws Exception {
		HashSet importConfigColumn = new HashSet();
		// A null mapping list returns null, while a list with no mapped attributes returns an
		// empty set.
		if (paramInfo.getFileMappingList() == null) {
			return null;
		}
		int newId = -1;
		// update the mapping
		for (FileMappingDTO mapping : paramInfo.getFileMappingList()) {
			if (mapping.getAttributeId() != null) {
				BimportConfigColumn icColumn = new BimportConfigColumn();
				// Ids count down from -1, one per mapping that has an attribute, so three such
				// mappings get -1, -2 and -3; mappings without an attribute use no id.
				icColumn.setImportConfigColumnId((long) newId--);
				icColumn.setSourceColumnName(mapping.getSourceColName());
				Long linkId = mapping.getLinkId();
				// A link id of 0 is looked up as the null key, so the column takes whatever detail
				// the map holds for null, or none.
				if (linkId != null && linkId.longValue() == 0) {
					linkId = null;
				}
				icColumn.setBimportConfigDetail(linkIdToConfigDetailHash.get(linkId));
				icColumn.setAlternatePkeyInd(mapping.getPkeyInd());
				icColumn.setDefaultValue(mapping.getDefaultValue());
				// The override flag is stored as 1 when set and as null otherwise, never as 0.
				icColumn.setOverrideOptionInd(mapping.isOverrideOptionInd() ? new Long(1) : null);
				// A negative attribute id marks an item state column such as row status or version
				// number; it gets no format attribute.
				if (mapping.getAttributeId().intValue() < 0) { // For row status or version
													// number item state
					icColumn.setItemStateColumnId(mapping.getAttributeId());
				} else { // normal attributes
					Long repoId = mapping.getTargetRepoId();
					if (repoId == null || repoId.intValue() == 0)
						repoId = repositoryObject.getMasterRepository().getRepositoryId();
					BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(mapping.getAttributeId());
					icColumn.setBformatAttr(formatAttr);
				}

				// Update languageExt
				icColumn.setLanguageExt(null);
				// An empty language extension is stored as null, the same as a missing one.
				if (!(mapping.getLanguageExt() == null || mapping.getLanguageExt().equals("")))
					icColumn.setLanguageExt(mapping.getLanguageExt());

				importConfigColumn.add(icColumn);

			}
		}
		return importConfigColumn;
	}

 /**
  * Builds a type-1 job from the import request and queues it for immediate execution, with
  * auto-execute off and status 0. All import options are serialized into the job's additional XML.
  * Returns the stored job's id.
  */
 public Long makeSyncInJobForImportConfig(ItemImportParamDTO itemImportParam, MasterRepositoryObject repository, BimportConfig importConfig, BrmtDsn rmtDsn, Bsession bs) throws Exception {
        repository.getMasterRepository().getRepositoryId();
        Long importConfigId = importConfig.getImportConfigId();
        BmasterRepository topRepoObj = repository.getMasterRepository();
        Bjob job = new Bjob();
        job.setBmasterRepository(topRepoObj);
        getLogger().info("makeMultiRepoSyncInJob for top repo: " +  topRepoObj.getName());
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
        job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_SYNC_IN));
        job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
        job.setAutoExecuteInd(new Long(0));
        job.setUserId(bs.getBuser().getUserId());
        job.setStartTime(ts);
        // Any exception thrown in this block is caught below, including the language lookup
        // failure. The job is then still stored, with no additional XML data.
        try{

            HashMap<String,String> dataHash = new HashMap<String,String>();
            JobXmlObj jobXmlObj =new JobXmlObj();
            
            
            
            //Encoding - 
            if (itemImportParam.getFileEncoding() != null && !itemImportParam.getFileEncoding().equals("") ) {
                dataHash.put("SYNC_ENCODING", itemImportParam.getFileEncoding());
            } else {
                dataHash.put("SYNC_ENCODING", "DEFAULT");
            }
            //Language
              if (itemImportParam.getLanguageId() != null) {
                Blanguage langObj = af_.getLanguage(itemImportParam.getLanguageId(), bs);
                if (langObj ==null) {
                    throw new ObjNotFoundException("Language", itemImportParam.getLanguageId(), "ItemImportParamDTO");
                }
                // The default language adds no SYNC_TO_LANGUAGE key. Its absence stands for the
                // default.
                if (langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1) {
                    // default
                } else {
                    dataHash.put("SYNC_TO_LANGUAGE", langObj.getExtension());
                }
            }
            
            // validations options 
            boolean validateInd = false;
            if (itemImportParam.isValidateImportFileColumnCountInd() ) {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "0");
            }
            
            if (itemImportParam.isValidateImportFileRequiredAttrInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "0");
            }
            
            if (itemImportParam.isValidateImportFileNonPKDataInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "0");
            }
            
            if (itemImportParam.isValidateBusinessKeysInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "0");
            }        
            
            if (itemImportParam.isValidateImportFileColumnDataTypeInd()) {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "1");
                validateInd = true;
            } else {
                dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "0");
            }
            
            // The default is written first so that the key is present even when no validation is
            // requested.
            dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");
            // This is true when any of the five validation options is set. The error-row export
            // and the proceed option are written only in that case.
            if (validateInd) {
                // only produce export file if validation is checked
                if (itemImportParam.isProduceExportFileWithErrorRowsInd()) {
                    dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "1");
                    dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", itemImportParam.getErrorRowsExportFileName());
                } else {
                    dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");
                }
                
                Integer proceedOption = itemImportParam.getProceedOption();
                // Only 0, 1 and 2 are accepted. Any other value, or null, leaves the key absent.
                if (proceedOption != null && (proceedOption == 0 || proceedOption == 1 || proceedOption == 2)) {   
                    dataHash.put("IMPORT_CONFIG_PROCEED_OPTION", proceedOption.toString());
                }
            }
            
            // Only the string "1" enables triggers. Null or any other value writes "2", not "0".
            if (itemImportParam.getAllowExternalTrigger() != null && itemImportParam.getAllowExternalTrigger().equals(String.valueOf(1))) {
            	dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(1));
            } else {
            	dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(2));
            }
            
            // A non-empty per-repository map takes precedence. In that case the global
            // SYNC_CREATE_ONLY and SYNC_UPDATE_ONLY keys are never written. Each repository gets
            // its own pair of keys; for example, repository 42 gets SYNC_CREATE_ONLY_42 and
            // SYNC_UPDATE_ONLY_42. When a value matches neither code, both keys of the pair are
            // "0".
            if(itemImportParam.getCreateUpdateOnlyMap() != null && itemImportParam.getCreateUpdateOnlyMap().size() != 0) {
        	HashMap<Long, Long> createUpdateOnlyMap = itemImportParam.getCreateUpdateOnlyMap();
        	Iterator<Long> itr = createUpdateOnlyMap.keySet().iterator();
        	while(itr.hasNext()) {
        		Long repoId = itr.next();
        		Long val = createUpdateOnlyMap.get(repoId);
        		if(val != null && val.toString().equals(ImportCfgSyncInForm.REPO_CREATE_ONLY_CODE)) {
        			dataHash.put("SYNC_CREATE_ONLY_"+ repoId, "1");
        			dataHash.put("SYNC_UPDATE_ONLY_"+ repoId, "0");
        		} else if(val != null && val.toString().equals(ImportCfgSyncInForm.REPO_UPDATE_ONLY_CODE)) {
        			dataHash.put("SYNC_CREATE_ONLY_"+ repoId, "0");
        			dataHash.put("SYNC_UPDATE_ONLY_"+ repoId, "1");
        		} else {
        			dataHash.put("SYNC_CREATE_ONLY_"+ repoId, "0");
        			dataHash.put("SYNC_UPDATE_ONLY_"+ repoId, "0");
        		}
        	}
            } else {
	            if (itemImportParam.isCreateItemOnlyInd()) {
	            	dataHash.put("SYNC_CREATE_ONLY", "1");
	            } else {
	            	dataHash.put("SYNC_CREATE_ONLY", "0");
	            }
	            
	            if (itemImportParam.isUpdateItemOnlyInd()) {
	            	dataHash.put("SYNC_UPDATE_ONLY", "1");
	            } else {
	            	dataHash.put("SYNC_UPDATE_ONLY", "0");
	            }
	        }

            // This option is carried on the job object itself, not in the data map.
            if (itemImportParam.isValidateAfterSyncInd()) {
                jobXmlObj.setValidateAfterSyncInd(new Long(1));
            } else {
                jobXmlObj.setValidateAfterSyncInd(new Long(0));
            }
            
            if (itemImportParam.isIgnoreWSpaceInd()) {
                dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "1");
            } else {
            	dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "0");
            }
            if (itemImportParam.isDisallowNullPKInd()) {
            	dataHash.put("SYNC_DISALLOW_NULL_PK", "1");
            } else {
            	dataHash.put("SYNC_DISALLOW_NULL_PK", "0");
            }
            
            if (itemImportParam.isKeepValuesInd()) {
            	dataHash.put("SYNC_IN_KEEP_DATA_IND", "1");
            } else {
            	dataHash.put("SYNC_IN_KEEP_DATA_IND", "0");
            }
            
            if (itemImportParam.isSyncFormatDateInd()) {
            	dataHash.put("SYNC_FORMAT_DATE", "1");
            } else {
            	dataHash.put("SYNC_FORMAT_DATE", "0");
            }
            
            if (itemImportParam.isSyncScanHtmlInd()) {
            	dataHash.put("SYNC_SCAN_HTML", "1");
            } else {
            	dataHash.put("SYNC_SCAN_HTML", "0");
            }
            
            if (itemImportParam.isSyncScanXmlInd()) {
            	dataHash.put("SYNC_SCAN_XML", "1");
            } else {
            	dataHash.put("SYNC_SCAN_XML", "0");
            }
            
            dataHash.put("SAVE_AS_SET", "0");
            
            
            if (itemImportParam.isSaveAsSetInd()) {
            	dataHash.put("SAVED_SET_SEND_TO_WORKFLOW",itemImportParam.isSendSavedSetToWorkflowInd()? "1" : "0");
            	dataHash.put("SAVE_AS_SET", "1");
            	BsavedSet savedSet = null;
                // A null saved set id or a failed lookup is only logged. The code then falls
                // through to describing a new set by the name and description in the request.
                try {
                	Long savedSetId = itemImportParam.getSavedSetId().longValue();
                    if (savedSetId != null) {
                        savedSet = saf_.getSavedSet(savedSetId,bs);
                    }
                } catch (Exception ex) {
                    getLogger().warning(ex.getMessage());
                }
                
                // Only an existing saved set is marked for appending. It also takes its name and
                // description from the stored set, not from the request.
                if (savedSet != null) {
                    // attached to an existing saved set
                    dataHash.put("SAVED_SET_NAME", savedSet.getName());
                    dataHash.put("SAVED_SET_DESC",savedSet.getDescription());
                    dataHash.put("SAVED_SET_APPEND_IND", "yes");
                    dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "1");
                } else {
                    dataHash.put("SAVED_SET_NAME", itemImportParam.getSavedSetName());
                    dataHash.put("SAVED_SET_DESC", itemImportParam.getSavedSetDesc());
                    dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "0");
                }
            } 
            
            
            jobXmlObj.setImportConfigId(importConfigId);
            // With no source file name, a "File" data source resolves to the upload base directory
            // plus "/" plus its file name. For example, "/data/upload" and "items.csv" give
            // "/data/upload/items.csv". An unset directory gives "/items.csv". Other data source
            // types leave the file name null.
            if (itemImportParam.getSourceFileName() == null || itemImportParam.getSourceFileName().length() == 0) {
                String fileName = null;
                if ("File".equalsIgnoreCase(rmtDsn.getDsnTypeCode())) {
                    String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
                    if (outputPath == null || outputPath.length() == 0) outputPath = "";
                    fileName = outputPath + "/" + rmtDsn.getFileName();
                } else {
                    //no fileName
                }
                jobXmlObj.setFileName(fileName);
                
            } else {
                jobXmlObj.setFileName(getUploadFolderFileName(itemImportParam.getSourceFileName(), bs));
            }
            jobXmlObj.setDataHash(dataHash);
            
            
            // The whole option object, data map included, is serialized into the job. A
            // serialization failure leaves the job's XML null.
            String tmpStr = ObjectXmlConvertor.toXml(jobXmlObj);
            job.setAdditionalXmlData(tmpStr);
        }catch (Exception ex){
            job.setAdditionalXmlData(null);
        }
        // store the job together with its queued sync-in history
        BjobHistory syncInHistoryVO = new BjobHistory();
        syncInHistoryVO.setJobDate(ts);
        syncInHistoryVO.setUserLogin(bs.getBuser().getLogin());
        syncInHistoryVO.setUserId(bs.getBuser().getUserId());
        syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
        syncInHistoryVO.setNumInserts(new Long(0));
        syncInHistoryVO.setNumUpdates(new Long(0));
        syncInHistoryVO.setNumDeletes(new Long(0));
        syncInHistoryVO.setNumErrors(new Long(0));
        syncInHistoryVO.setProcessingCount(new Long(0));
        syncInHistoryVO.setTotalItems(new Long(0));
        syncInHistoryVO.setLogfile(" ");
        syncInHistoryVO.setJobTypeCode(Integer.toString(1));
        syncInHistoryVO.setBmasterRepository(topRepoObj);
        // The job and its history are passed to a single call. The id is read afterwards, so it
        // reflects what that call set on the job.
        jf_.storeJobAndSyncInHistory(job, syncInHistoryVO, bs);

        return job.getJobId();
    }

    /**
	 * Move item to new node or remove item from node 
	 * @param repositoryId
	 * @param codeSetId
	 * @param targetNode
	 * @param srouceNode
	 * @param itemIdList
	 * @param searchConfigIdList
	 * @param savedSetId
	 * @param operation
	 * @param classificationType
	 * @param bs
	 * @return the id of the created sequence job, or null if none was created
	 * @throws Exception
	 */
	public Long moveItemToNode(Long repositoryId,Long codeSetId,String targetNode,String srouceNode, List<Long>  itemIdList,List<Long>  searchConfigIdList,Long savedSetId,long operation,int classificationType, Bsession bs) throws Exception{
		Long retValue = null;
		MasterRepositoryObject repo = null;
		repo = rf_.getMasterRepository(repositoryId, bs);
		if(repo == null) throw new ObjNotFoundException("Repository", repositoryId);
		BcodeSet codeSet = pf_.getCodeSet(codeSetId, bs, false, false);
		if(codeSet == null) throw new ObjNotFoundException("Codeset", codeSetId);
		
		// A target node is required for operations 1 and 2. A target node that is given must exist
		// in the code set.
		if(targetNode == null){
			if(operation == 1 || operation == 2)
				throw new ObjRequiredException("targetNode");
		}
		else {
			BcodeSetDetail codeDetail = pf_.getCodeSetDetail(codeSetId, targetNode, bs);
			if(codeDetail == null)
				throw new ObjNotFoundException("Codeset Detail", targetNode, "Codeset", codeSet.getName());
		}
		if(srouceNode != null){
			BcodeSetDetail codeDetail = pf_.getCodeSetDetail(codeSetId, srouceNode, bs);
			// An unknown source node is rejected only for operation 1. For other operations it is
			// passed through unchecked.
			if(codeDetail == null && operation == 1)
				throw new ObjNotFoundException("Codeset Detail", srouceNode, "Codeset", codeSet.getName());
		}
		
		// Work is done only when a non-empty target node is given or the operation is 3. Otherwise
		// nothing changes and null is returned.
		if( (targetNode != null && !"".equals(targetNode) ) || operation == 3 ){
			List<CustomProductSequenceObject> customProductSequenceList = new ArrayList<CustomProductSequenceObject>();
			// An explicit item list is stored synchronously and the method returns null. A null or
			// empty list queues a background job instead.
			if(itemIdList != null && itemIdList.size() != 0){
				CustomRepositoryItem item = null;
				// Sequence numbers start at 0 and follow the order of the given item ids.
				int sequenceNum = 0;
				for(Long itemId: itemIdList){
					item = rdf_.getItem(itemId, repo, bs);
					// A single missing item aborts the whole call before anything is stored.
					if(item == null)
						throw new ObjNotFoundException("Item", itemId);
					String pk1Value = null;
					String pk2Value = null;
					String pk3Value = null;
					String pk4Value = null;
					String pk5Value = null;
					String key;
					int count;
					
					// Up to five primary key values are mapped to pk1 through pk5 in list order,
					// and any extra values are ignored. For example, ["A","B"] gives pk1 "A" and
					// pk2 "B", and pk3 through pk5 stay null.
					ArrayList<String> pkList = item.getPrimaryKeyValues(bs);
					if(pkList != null){
						count = 1;
						Iterator<String> it = pkList.iterator();
						while(it.hasNext()){
							key = it.next();
							switch(count++)
							{
								case 1:
									pk1Value = key;
									break;
								case 2:
									pk2Value = key;
									break;
								case 3:
									pk3Value = key;
									break;
								case 4:
									pk4Value = key;
									break;
								case 5:
									pk5Value = key;
									break;
								default:
							}
						}
					}
					
					CustomProductSequenceObject cpso= new CustomProductSequenceObject();
					cpso.setCustomRepositoryItem(item);
					cpso.setProductPk1Value(pk1Value);
					cpso.setProductPk2Value(pk2Value);
					cpso.setProductPk3Value(pk3Value);
					cpso.setProductPk4Value(pk4Value);
					cpso.setProductPk5Value(pk5Value);
					cpso.setSequenceNum(sequenceNum++);
					
					customProductSequenceList.add(cpso);
				}
				
				if(customProductSequenceList != null && customProductSequenceList.size() > 0){
					// An empty source node is normalized to null before storing.
					if("".equalsIgnoreCase(srouceNode)) 
						srouceNode = null;
					// Operation 3 works on the source node. Every other operation works on the
					// target node.
					rif_.storeProductTaxonomySequence(bs, repo, codeSet, operation== 3 ? srouceNode: targetNode, customProductSequenceList, srouceNode, operation, classificationType);
				}  
			}else{
				if("".equalsIgnoreCase(srouceNode)) 
					srouceNode = null;
				// queue a background sequencing job
				ArrayList<BtextSearchConfig> tsl = new ArrayList<BtextSearchConfig>();
				// A null list means no search configurations are used. One unknown id fails the
				// call.
				if(searchConfigIdList != null){
					BtextSearchConfig textSearchConfig;
					for(Long id : searchConfigIdList){
						textSearchConfig = tsf_.getTextSearchConfigById(id, bs);
						if(textSearchConfig == null)
							throw new ObjNotFoundException("Text search config", id);
						tsl.add(textSearchConfig);
					}
				}
				BsavedSet savedSet = null;
				// A saved set id of 0 means no saved set. The id must not be null on this path.
				if(savedSetId.longValue() != 0){
					savedSet = saf_.getSavedSet(savedSetId, bs);
					if(savedSet == null)
						throw new ObjNotFoundException("SavedSet", savedSetId);
				}
				//create new Job
				retValue = jf_.createTaxonomyNodeSequenceJob(repo.getMasterRepository(), tsl, savedSet, operation== 3 ? srouceNode: targetNode, codeSet.getName(), operation, classificationType, bs);
			}
		}
		return retValue;
	}

    /**
     * Rules: the launch item id must be non-null and non-zero, and the link item list must be
     * non-empty. All lookups and checks run before anything is stored.
     */
    public void addItemsToLink(Long launchItemId, Long linkId, List<Long> linkItemIdList, Bsession bs) throws Exception {

        if (launchItemId == null || launchItemId.intValue() == 0) throw new InvalidParamException("Launch item id can not be null nor 0");
        if (linkItemIdList == null || linkItemIdList.size() == 0) throw new InvalidParamException("Link item id list can not be null.");

        // Get launch item id and its repository to find correct link

        BmasterRepositoryItem bItem = rdf_.getItem(launchItemId, bs);
        if (bItem == null) {
            throw new ObjNotFoundException("Item", launchItemId);
        }
        Long launchRepoId = bItem.getRepositoryId();
        MasterRepositoryObject launchRepo = rf_.getMasterRepository(launchRepoId, bs);
        if (launchRepo == null) {
            throw new ObjNotFoundException("Repository", "item", launchItemId);
        }
        CustomRepositoryItem launchItem = rdf_.getItem(bItem, launchRepo, false, bs);

        // Get link
        BlinkRelationship linkRelationship = rlf_.getLinkRelationship(linkId, bs);
        if (linkRelationship == null) {
            throw new ObjNotFoundException("Link", linkId);
        }

        // Only link type code "0" is accepted. Any other code is rejected before any item of the
        // link is read or stored.
        if (!"0".equals(linkRelationship.getLinkTypeCode())) {
            throw new InvalidParamException("This method only supports relational join.");
        }

        Long finalLinkRelId = null;
        // A final link id is read only for sub type codes "4" and "3". For every other sub type it
        // stays null, so the mid-link path below is never taken.
        if ("4".equals(linkRelationship.getSubTypeCode()) || "3".equals(linkRelationship.getSubTypeCode()) ) {
            finalLinkRelId = linkRelationship.getFinalLinkRelId();
        }

        MasterRepositoryObject linkRepo = null;
        MasterDetailObject midRepo = null;
        boolean isMidLinkSetup = false;
        boolean isLaunchingItemParent = false;
        // The launch item counts as the parent when the link's parent repository id equals the
        // launch item's repository id. Otherwise the launch repository must be the child of a link
        // without a final link.
        if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == launchRepo.getMasterRepository().getRepositoryId().intValue()) {
            isLaunchingItemParent = true;
        } else {
            // A launch from the child side is allowed only when there is no final link. With a
            // final link, the launch item must sit in the parent repository.
            if (finalLinkRelId == null || finalLinkRelId.longValue() == 0) {
                if (!rlf_.isChildRepoInLink(linkRelationship, launchRepo, bs)) {
                    throw new InvalidParamException("Link with id " + linkId + " is not related to repository '"
                                + launchRepo.getMasterRepository().getName() + "' in launch item " + launchItemId);
                }
                isLaunchingItemParent = false;
            } else {
                throw new InvalidParamException("Launch item " + launchItemId + " has to be in the parent repository of link '"
                            + linkRelationship.getName() + "'");
            }
        }

        // Mid-link case: the repository linked by the first link is the mid repository. The final
        // link is resolved against it, and its other side is where the linked items live.
        if (finalLinkRelId != null && finalLinkRelId.longValue() != 0) {
            isMidLinkSetup = true;
            MasterRepositoryObject tempRepo = rdf_.getLinkedRepositoryObj(linkRelationship, launchRepo, bs);
            if (tempRepo == null) {
                throw new InvalidParamException("Linked repository to '" + launchRepo.getMasterRepository().getName()
                            + "' not found for link '" + linkRelationship.getName() + "'");
            }

            midRepo = rf_.getMasterDetail(tempRepo.getMasterRepository().getRepositoryId(), bs);
            BlinkRelationship finalLink = rlf_.getLinkRelationship(finalLinkRelId, bs);
            if (finalLink == null) {
                throw new InvalidParamException("Final link (id=" + finalLinkRelId + ") not found for link '"
                        + linkRelationship.getName() + "'");
            }

            linkRepo = rdf_.getLinkedRepositoryObj(finalLink, midRepo, bs);

            if (linkRepo == null) {
                throw new InvalidParamException("Repository not found for final link (id=" + finalLinkRelId + ") in link '"
                            + linkRelationship.getName() + "'");
            }
        } else {
            linkRepo = rdf_.getLinkedRepositoryObj(linkRelationship, launchRepo, bs);
        }
        List<CustomRepositoryItem> linkItemList = new ArrayList<CustomRepositoryItem>();
        for (Iterator<Long> iter = linkItemIdList.iterator(); iter.hasNext(); ) {
            Long itemId = iter.next();
            CustomRepositoryItem item = rdf_.getItem(itemId, linkRepo, bs);
            if (item == null) {
                throw new ObjNotFoundException("Linked Item", itemId, "repository", linkRepo.getMasterRepository().getName());
            }

            //add link Id so that stored inline rel format attributes
            Set<Long> linkIdSet = new HashSet<Long>();
            linkIdSet.add(linkId);
            item.setLinkIdSet(linkIdSet);

            linkItemList.add(item);
        }

        //set linked attribute value pair into the linked item
        int lRepositoryId = linkRepo.getMasterRepository().getRepositoryId().intValue();
        int launchItemRepositoryId = launchRepoId.intValue();
        // Join values are computed once. For a parent launch they come from the launch item, so
        // every child receives the same values. For a child launch they come from the first linked
        // item only.
        HashMap<String, String> linkValueMap = setLinkedAttrValuePairMapOfJoinCond(launchItem, linkItemList.get(0), linkRelationship, isLaunchingItemParent, bs);
        if (isLaunchingItemParent) {
            if (!isMidLinkSetup) {
                storeRelationalItemsInChildRepo(linkItemList, linkValueMap, bs);
            } else {
                storeMidLinkItems(launchRepo, launchItem, linkRelationship, midRepo, linkItemIdList, linkRepo, finalLinkRelId, isLaunchingItemParent, bs);
            }
        } else {
            // A child-side launch accepts exactly one linked item. With more than one, the call
            // fails before the launch item is changed or stored.
            if (linkItemIdList.size() > 1) throw new InvalidParamException("More than one record selected, only the first one will be used!");
            updateLinkedItemAttrValuePairs(launchItem, linkValueMap, false);
            boolean allowTrigger = retrieveAllowTriggerConfig();
            RepositoryItemFacade.getInstance().storeItem(launchItem, allowTrigger, bs);
        }
    }

    /**
     * Creates one new mid-link record per target item id. Each record holds the join values taken
     * from the launch item through the first link and from the target item through the final link.
     */
    private void storeMidLinkItems(MasterRepositoryObject launchRepo, CustomRepositoryItem launchItem, BlinkRelationship linkRelationship,
                                MasterDetailObject midRepo, List<Long> linkIdSet, MasterRepositoryObject repo, Long finalLinkRelId, boolean isLaunchingItemParent, Bsession bs) throws Exception {
        boolean needUpdate = false;
        if (linkIdSet != null) {
            try {
                // First add entries in the Mid-Link Repository
                HashMap<String, String> midLinkValueMap = null;
                for (Iterator<Long> iter = linkIdSet.iterator(); iter.hasNext(); ) {
                    Long itemId = iter.next();
                    CustomRepositoryItem linkItem = rdf_.getItem(itemId, repo, bs);

                    midLinkValueMap = getMidLinkAttrValuePairMapByJoinConds(launchRepo, launchItem, linkRelationship, midRepo, linkItem, finalLinkRelId, isLaunchingItemParent, bs);

                    CustomRepositoryItem midItem = new CustomRepositoryItem();
                    // A new item may start without an item map. The value merge and the default
                    // filling below both write into this map.
                    if (midItem.getItemMap() == null) {
                        midItem.setItemMap(new HashMap<String, CustomFormatAttrValue>());
                    }
                    // The mid item is fresh, so any entry in the value map counts as new and makes
                    // needUpdate true. Example: {"12":"A"} adds "F_12" and returns false, so the
                    // item is stored. An empty map returns true, and nothing is stored for that
                    // target item.
                    needUpdate = !updateItemListWithNewValues(midItem, midLinkValueMap);
                    if (needUpdate) {
                        // Defaults are applied after the join values. Only empty attributes take a
                        // default, so the join keys are kept.
                        storeMidLinkItemAddDefaultAttrValues(midItem, midRepo, bs);

                        midItem.setItemId(null);
                        midItem.setRepositoryId(midRepo.getMasterRepository().getRepositoryId());

                        // The mid record is tagged with both the first link id and the final link
                        // id.
                        Set<Long> finalLinkRelIdSet = new HashSet<Long>();
                        finalLinkRelIdSet.add(linkRelationship.getLinkRelationshipId());
                        finalLinkRelIdSet.add(finalLinkRelId);
                        midItem.setLinkIdSet(finalLinkRelIdSet);

                        CustomRepositoryItem storedItem =
                            rif_.storeItem(midItem, envMgr.isAllowEventHandlerForRepo(launchRepo.getEventHandlerProfile()), bs);
                        getLogger().info("The value of storedItem in storeMidLinkItems() is - " + storedItem.getRepositoryId());
                        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(midRepo.getMasterRepository().getBprofile(), bs);
                        // Validation runs on the record that was already stored. A failure lands
                        // in the catch below.
                        baseCatalog.validateItem(storedItem, midRepo, bs);
                    }
                }

            } catch (Exception ce) {
                getLogger().severe(ce);
                getLogger().severe("Error Updateing Linked Items!");
                if (ce instanceof CatalogException) {
                    getLogger().severe(((CatalogException)ce).getNestedMessages());
                }
                throw ce;
            }
        }
    }

    /**
     * Builds the values in this order: launch item keys through the first link's conditions, then
     * the DAM repository name and id for sub type "3", then target item keys through the final
     * link. putAll lets a later entry overwrite an earlier one with the same attribute id.
     */
    private HashMap<String, String> getMidLinkAttrValuePairMapByJoinConds(MasterRepositoryObject launchRepo, CustomRepositoryItem launchItem,
                                                                        BlinkRelationship linkRelationship, MasterRepositoryObject midRepo,
                                                                          CustomRepositoryItem linkItem, Long finalLinkRelId, boolean isLaunchingItemParent, Bsession bs) throws Exception {
        HashMap<String, String> retMap = new HashMap();
        Map<String, CustomFormatAttrValue> itemMap = launchItem.getItemMap();
        Set<BlinkJoinCondition> jcList = linkRelationship.getBlinkJoinConditions();
        retMap.putAll(getChildFAToNewValueMap(itemMap, jcList, bs));

        if (linkRelationship.getSubTypeCode() != null && linkRelationship.getSubTypeCode().equals("3")) {
            PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
            if (damInfo.getLinkRepo() != null && damInfo.getLinkRepo().getMasterRepository() != null
                    && damInfo.getLinkRepo().getMasterRepository().getRepositoryId() != null) {
                if (damInfo.getDamLinkAttrRepoName() != null && damInfo.getDamLinkAttrRepoId() != null) {
                    retMap.put(damInfo.getDamLinkAttrRepoName().getFormatAttrId().toString(), launchRepo.getMasterRepository().getName());
                    retMap.put(damInfo.getDamLinkAttrRepoId().getFormatAttrId().toString(), String.valueOf(launchRepo.getMasterRepository().getRepositoryId()));
                }
            }
        }

        itemMap = linkItem.getItemMap();
        BlinkRelationship finalLink = rlf_.getLinkRelationship(finalLinkRelId, bs);
        jcList = finalLink.getBlinkJoinConditions();
        retMap.putAll(getChildFAToNewValueMap(itemMap, jcList, bs));

        return retMap;
    }

    /**
     * Maps child attribute ids to values. A condition with a parent attribute takes that
     * attribute's value from the item, and an empty or missing value fails with a localized
     * message. A condition without a parent attribute uses its constant join value, only when it
     * is non-blank, and keeps it untrimmed.
     */
    private HashMap<String, String> getChildFAToNewValueMap(Map<String, CustomFormatAttrValue> itemMap, Set<BlinkJoinCondition> jcList, Bsession bs) throws Exception {
        HashMap<String, String> retMap = new HashMap();
        BformatAttr parentFa = null;
        BformatAttr childFa = null;
        CustomFormatAttrValue value = null;
        // A null item map or a null condition set yields an empty map, which leads to no mid-link
        // record being stored.
        if (itemMap == null || jcList == null) {
            return retMap;
        }
        for (Iterator<BlinkJoinCondition> iter = jcList.iterator(); iter.hasNext(); ) {
            BlinkJoinCondition ljc = iter.next();
            parentFa = ljc.getBformatAttrByParentFormatAttrId();
            childFa = ljc.getBformatAttrByChildFormatAttrId();
            if (parentFa != null) {
                value = itemMap.get("F_" + parentFa.getFormatAttrId());
                String valueStr = null;
                if (value != null) {
                    valueStr = value.getValue();
                } else {
                    valueStr = "";
                }
                if (valueStr == null || valueStr.length() == 0) {
                    throw new InvalidParamException(envMgr.getMessageByLocale("repo.editor.link.error.empty.key.value", bs));
                }
                if (childFa != null) {
                    retMap.put(childFa.getFormatAttrId().toString(), valueStr);
                }
            } else {
                if (ljc.getJoinValue()!=null && ljc.getJoinValue().trim().length()>0) {
                    String valueStr = ljc.getJoinValue();
                    if (childFa != null) {
                        retMap.put(childFa.getFormatAttrId().toString(), valueStr);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * Returns true only when every key already exists with an equal, non-null value. Values are
     * overwritten either way. A key gets the "F_" prefix unless it already contains "F_" anywhere:
     * "12" becomes "F_12", and "F_12" is kept as is. A null map returns true.
     */
    private boolean updateItemListWithNewValues(CustomRepositoryItem oneItem, HashMap<String, String> changeMap) {
        boolean existed = true;
        if (changeMap != null) {
            for (Iterator<String> iter = changeMap.keySet().iterator(); iter.hasNext(); ) {
                String attrId = iter.next();
                String newValue = changeMap.get(attrId);
                if (attrId.indexOf("F_") < 0) {
                    attrId = "F_" + attrId;
                }
                CustomFormatAttrValue value = oneItem.getItemMap().get(attrId);
                if (value == null) {
                    existed &= false;
                    oneItem.getItemMap().put(attrId, new CustomFormatAttrValue(attrId, newValue));
                } else {
                    existed &= newValue == null ? false : newValue.equals(value.getValue());
                    value.setValue(newValue);
                    oneItem.getItemMap().put(attrId, value);
                }
            }
            return existed;
        }
        return existed;

    }

    /**
     * For every attribute mapping that has a repository default or a column default, fills an
     * absent or empty attribute with that default. Values starting with "{" are converted, and
     * only "{TODAY}" is passed its format attribute.
     */
    private static void storeMidLinkItemAddDefaultAttrValues(CustomRepositoryItem midItem, MasterRepositoryObject midRepo, Bsession bs) throws Exception {

        HashMap<Long, BrepositoryFmtAttrMapping> rfamMap = midRepo.getBrepositoryFmtAttrMappingHash();

        Iterator<Long> iter = rfamMap.keySet().iterator();
        while(iter.hasNext()) {
            Long key = iter.next();
            BrepositoryFmtAttrMapping rfam = rfamMap.get(key);
            BformatAttr thisFA = rfam.getBformatAttr();

            boolean hasDefaultValue = false;
            String defaultValue = null;
            if (hasValue(rfam.getAttrDefault()) || hasValue(thisFA.getColumnDefault())) {
                hasDefaultValue = true;
                //Reference Format Attribute Default
                defaultValue = getProperAttrDefaultValue(rfam.getAttrDefault(), thisFA.getColumnDefault());
                if (defaultValue != null && defaultValue.startsWith("{")) {
                    if (defaultValue.equals("{TODAY}")) {
                        defaultValue = specialAttrDefaultConversion(defaultValue, rfam.getBformatAttr(), bs);
                    } else {
                        defaultValue = specialAttrDefaultConversion(defaultValue, null, bs);
                    }
                }
            }

            if (hasDefaultValue) {
                // The key uses the int value of the id, giving "F_12", which matches the keys
                // built elsewhere.
                String fName = "F_" + rfam.getBformatAttr().getFormatAttrId().intValue();
                CustomFormatAttrValue cfav = midItem.getItemMap().get(fName);
                boolean addDefaultValue = true;
                if (cfav != null) {
                    if (cfav.getValue() != null && cfav.getValue().length() > 0) {
                        addDefaultValue = false;
                    }
                }
                if (addDefaultValue) {
                    cfav = new CustomFormatAttrValue(fName, defaultValue);
                    midItem.getItemMap().put(fName, cfav);
                }
            } //<-- hasDefaultValue
        } //<-- iter.hasNext
    }

    private static boolean hasValue(String str) {
        boolean retValue = false;
        if (str != null && str.trim().length() > 0) {
            retValue = true;
        }
        return (retValue);
    }

    /**
     * The repository default wins over the column default. Returns "" when neither has a non-blank
     * value.
     */
    private static String getProperAttrDefaultValue(String rfamDefault, String profileDefault) {
        String retValue = "";
        if (hasValue(rfamDefault)) {
            retValue = rfamDefault;   //Use rfmaDefault
        } else if (hasValue(profileDefault)) {
            retValue = profileDefault;
        }
        return (retValue);
    }

    /**
     * A null item is a no-op. Map keys must be bare attribute ids, because "F_" is always
     * prepended. Missing attributes are created. When removing links, every listed attribute is
     * set to "".
     */
    public void updateLinkedItemAttrValuePairs(CustomRepositoryItem linkItem, HashMap<String, String> linkAttrValueMap, boolean isRemovingLinks) throws Exception {
        if (linkItem == null) return;
        // Update link item with link value passed in.
        for (Iterator<String> it = linkAttrValueMap.keySet().iterator(); it.hasNext(); ) {
            String attrId = it.next();
            CustomFormatAttrValue value = linkItem.getItemMap().get("F_" + attrId);
            if (value == null) {
                value = new CustomFormatAttrValue("F_" + attrId, "");
            }
            if (isRemovingLinks) {
                value.setValue("");
            } else {
                value.setValue(linkAttrValueMap.get(attrId));
            }
            linkItem.getItemMap().put("F_" + attrId, value);
        }
    }

    /**
     * Unlike getChildFAToNewValueMap, a condition without a parent attribute puts its join value
     * as is, even when it is null or blank. A null condition set yields an empty map.
     */
    private static HashMap<String, String>  setLinkedAttrValuePairMapOfJoinCond(CustomRepositoryItem launchItem, CustomRepositoryItem linkItem,
                                                                                  BlinkRelationship linkRelationship, boolean isLaunchingItemParent, Bsession bs) throws Exception {
        HashMap<String, String> retMap = new HashMap();
        Map<String, CustomFormatAttrValue> itemMap = null;
        if (isLaunchingItemParent) {
            itemMap = launchItem.getItemMap();
        } else {
            itemMap = linkItem.getItemMap();
        }
        Set<BlinkJoinCondition> jcList = linkRelationship.getBlinkJoinConditions();
        if (jcList == null) {
            return retMap;
        }
        for (Iterator<BlinkJoinCondition> iter = jcList.iterator(); iter.hasNext(); ) {
            BlinkJoinCondition ljc = iter.next();
            BformatAttr parentFa = ljc.getBformatAttrByParentFormatAttrId();
            BformatAttr childFa = ljc.getBformatAttrByChildFormatAttrId();
            String valueStr = null;
            if (parentFa != null) {
                CustomFormatAttrValue value = itemMap.get("F_" + parentFa.getFormatAttrId());
                if (value != null) {
                    valueStr = value.getValue();
                } else {
                    valueStr = "";
                }
                if (valueStr == null || valueStr.length() == 0) {
                    throw new InvalidParamException(envMgr.getMessageByLocale("repo.editor.link.error.empty.key.value", bs));
                }
            } else {
                valueStr = ljc.getJoinValue();
            }
            if (childFa != null) {
                retMap.put(childFa.getFormatAttrId().toString(), valueStr);
            }
        }
        return retMap;
    }

    private void storeRelationalItemsInChildRepo(List<CustomRepositoryItem> itemList, HashMap<String, String> attrValuePairMap, Bsession bs) throws Exception {
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        for (int it = 0; it < itemList.size(); it ++) {
            CustomRepositoryItem oneItem = itemList.get(it);
            // Null entries are skipped. Items whose values already match are not stored again. A
            // stored result replaces its entry in the list.
            if (oneItem == null) continue;
            boolean existed = updateItemListWithNewValues(oneItem, attrValuePairMap);
            if (existed) continue;
            boolean allowTrigger = retrieveAllowTriggerConfig();

            //storing items in child repository
            itemList.set(it, RepositoryItemFacade.getInstance().storeItem(oneItem, allowTrigger, bs));
        }
    }

    /**
     * Only the value "true", ignoring case and surrounding spaces, enables triggers. A missing
     * setting reads as "false".
     */
    private boolean retrieveAllowTriggerConfig() {
        boolean retVal = false;
        String allowTriggerStr = envMgr.getConfig("allow.external.event.links", "false");
        if (allowTriggerStr != null && allowTriggerStr.trim().equalsIgnoreCase("true")) {
            retVal = true;
        }
        return retVal;
    }

    public ArrayList<ItemDTO> validateItems(Long repositoryId, List<Long> itemIdList, Bsession bs) throws Exception {
        // Null or empty input returns null, not an empty list.
        if (itemIdList == null || itemIdList.size() == 0) return null;

        ArrayList<ItemDTO> itemList = new ArrayList<ItemDTO>();

        MasterDetailObject repo = rf_.getMasterDetail(repositoryId, bs);
        if (repo == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }

        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(repo.getMasterRepository().getBprofile(), bs);

        for (Iterator<Long> iter = itemIdList.iterator(); iter.hasNext(); ) {
            Long itemId = iter.next();
            CustomRepositoryItem item = rdf_.getItem(itemId, repo, bs);
            // The first missing item aborts the call, so no partial list is returned.
            if (item == null) {
                throw new ObjNotFoundException("Linked Item" + itemId, "repository", repo.getMasterRepository().getName());
            }

            baseCatalog.validateItem(item, repo, true, true, false, true, bs);
            ItemDTO obj = ObjCopyUtil.copyObj(item, null, true, false);
            itemList.add(obj);
        }

        return itemList;
    }

	/**
	 * Remove link-items for the repository link specified based on the repository of
	 * the item specified. If the launching item is in one-value repository, which is
	 * not self-link, the values in the link relationship will be set into empty.
	 * 
	 * @param launchItemId	the id of the launch item
	 * @param linkId	the requesting link id
	 * @param linkItemIdList	the link item ids to be removed
	 * @param itemValueHash	receives the emptied link attribute values of the launch item
	 * @param bs
	 * @throws Exception 
	 */
	public void removeItemsFromLink(Long launchItemId, Long linkId,
									List<Long> linkItemIdList,
									HashMap<String, String> itemValueHash,
									Bsession bs) throws Exception {
		
		// A launch id of null or 0 is rejected. A null or empty link item list is also rejected.
		if (launchItemId == null || launchItemId.intValue() == 0)
			throw new InvalidParamException("Launch item id can not be null nor 0");
		
		if (linkItemIdList == null || linkItemIdList.size() == 0)
			throw new InvalidParamException("Link item id list can not be null.");
		
		BmasterRepositoryItem bItem = rdf_.getItem(launchItemId, bs);
		if (bItem == null) throw new ObjNotFoundException("Item", launchItemId);
		
		Long launchRepoId = bItem.getRepositoryId();		
		MasterRepositoryObject launchRepo = rf_.getMasterRepository(launchRepoId, bs);
		if (launchRepo == null) {
			throw new ObjNotFoundException("Repository", "item", launchItemId);
		}		
		
		CustomRepositoryItem launchItem = rdf_.getItem(bItem, launchRepo, false, bs);
		
		// check if the ling id is applicable to launch item
		BlinkRelationship linkRelationship = rlf_.getLinkRelationship(linkId, bs);
		if (linkRelationship == null) throw new ObjNotFoundException("Link", linkId);
		// Only link type code "0" is accepted; every other link type is rejected here.
		if (!"0".equals(linkRelationship.getLinkTypeCode()))
			throw new InvalidParamException("This method only supports relational join.");
		
		Long finalLinkRelId = linkRelationship.getFinalLinkRelId();
		
		MasterDetailObject midRepo = null;
		MasterRepositoryObject linkRepo = null;
		boolean isLaunchingItemParent = false;
		// Repository ids are compared as int values. A launch item on the parent side may remove
		// any number of linked items.
		if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() ==
				(launchRepo.getMasterRepository().getRepositoryId()).intValue()) {
			
			// launch item is in parent repository
			isLaunchingItemParent = true;
			
		} else if (finalLinkRelId == null || finalLinkRelId.longValue() == 0) {
			
			if (!rlf_.isChildRepoInLink(linkRelationship, launchRepo, bs)) {
				throw new InvalidParamException(
						"Link with id " + linkId + " is not related to repository '" + launchRepo.getMasterRepository().getName() + "' in launch item " + launchItemId);
			}
			
			isLaunchingItemParent = false;
			
			// A child-side item holds only one set of join values, so it can point at no more than
			// one parent item.
			if (linkItemIdList.size() > 1) {
				throw new InvalidParamException("Item (" +
						launchItemId + ") is a item from the child repository in link '" +
						linkRelationship.getName() + "'.  It should have at most one linked item.");
			}
			
		} else {
			// Only the parent repository may launch a removal over a link that has a final link.
			throw new InvalidParamException(
					"Launch item " + launchItemId + " has to be in the parent repository of link '" + linkRelationship.getName() + "'");
		}
		
		// Without a final link, the linked repository is one hop away. With one, the link leads to
		// a middle repository, and the final link leads from there to linkRepo.
		if (finalLinkRelId == null || finalLinkRelId.longValue() == 0) {
			linkRepo = rdf_.getLinkedRepositoryObj(linkRelationship, launchRepo, bs);
			
		} else {
			
			// if there's a final link, first process the child repository
			MasterRepositoryObject tempRepo = rdf_.getLinkedRepositoryObj(linkRelationship, launchRepo, bs);
			if (tempRepo == null) {
				throw new InvalidParamException("Linked repository to '" + launchRepo.getMasterRepository().getName() +
						"' not found for link '" + linkRelationship.getName() + "'");
			}
			
			midRepo = rf_.getMasterDetail(tempRepo.getMasterRepository().getRepositoryId(), bs);
				
			BlinkRelationship finalLink = rlf_.getLinkRelationship(finalLinkRelId, bs);
			if (finalLink == null) {
				throw new InvalidParamException("Final link (id=" + finalLinkRelId +
						") not found for link '" + linkRelationship.getName() + "'");
			}
			
			linkRepo = rdf_.getLinkedRepositoryObj(finalLink, midRepo, bs);
			if (linkRepo == null) {
				throw new InvalidParamException("Repository not found for final link (id=" + finalLinkRelId +
						") in link '" + linkRelationship.getName() + "'");
			}
		}
		
		// retrieve the list of link items
		List<CustomRepositoryItem> linkItemList = new ArrayList<CustomRepositoryItem>();
		// When a final link exists, the ids name rows in the middle repository, because those are
		// the rows that get deleted. Otherwise they name rows in the linked repository.
		for (Long itemId : linkItemIdList) {
			MasterRepositoryObject itemRepo = null;
			if (finalLinkRelId != null && finalLinkRelId.longValue() != 0)
				itemRepo = midRepo;
			else
				itemRepo = linkRepo;
			
			CustomRepositoryItem item = rdf_.getItem(itemId, itemRepo, bs);
			if (item == null) {
				throw new ObjNotFoundException(
						"Linked Item" + itemId, "repository", itemRepo.getMasterRepository().getName());
			}
			
			linkItemList.add(item);
		}
		
		// A self-link has its linked repository equal to the launch repository. The comparison
		// uses int values.
		boolean isSameRepoForSelfLink = linkRepo.getMasterRepository().getRepositoryId().intValue() == launchRepoId.intValue();
		
		// With a final link, removal deletes the middle-repository items outright instead of
		// blanking join attributes. It returns before itemValueHash is written, so the caller gets
		// no emptied values in that case.
		if (finalLinkRelId != null && finalLinkRelId.longValue() != 0) {
			
			for (CustomRepositoryItem linkedItem : linkItemList) {
				rif_.deleteItem(linkedItem, bs);
			}
			
			return;
		}
		
		Map<String, CustomFormatAttrValue> itemMap = null;
		// The item map supplies the parent-side join values. For a self-link it is the first link
		// item. Otherwise it is whichever side is the parent: the launch item when it is the
		// parent, else the single linked item from the parent repository.
		if (isSameRepoForSelfLink) itemMap = linkItemList.get(0).getItemMap();
		else itemMap = ((isLaunchingItemParent)?launchItem:linkItemList.get(0)).getItemMap();
		
		HashMap<String, String> linkValueMap = getLinkedAttrValuePairMapOfJoinCond(linkRelationship, itemMap, bs);
		
		// here's where the real removal of linked items happens
		if (isLaunchingItemParent) {
		
			// Parent side: the child join attributes on every linked child item are set to "".
			// This breaks each link while keeping the child items.
			for (String attrId : linkValueMap.keySet()) {
				String value = "";
				linkValueMap.put(attrId, value);
			}
			
			for (CustomRepositoryItem oneItem : linkItemList) {
				if (!updateItemListWithNewValues(oneItem, linkValueMap)) {
					boolean allowTrigger = retrieveAllowTriggerConfig();
					rif_.storeItem(oneItem, allowTrigger, bs);
				}
			}
			
		} else {
			
			// Child side: the launch item's own join attributes are blanked. Each one is also
			// reported to the caller under its view name, e.g. attribute 42 becomes "F_42" mapped
			// to "".
			for (String attrId : linkValueMap.keySet()) {
				String value = "";
				itemValueHash.put("F_" + attrId, value);
				linkValueMap.put(attrId, value);
			}
				
			if (!updateItemListWithNewValues(launchItem, linkValueMap)) {
				boolean allowTrigger = retrieveAllowTriggerConfig();
				rif_.storeItem(launchItem, allowTrigger, bs);
			}
		}
	}

	/*
	 * Returns a map of (child attributeId, itemValue) for the join conditions of the link.
	 * If a parent attribute is involved, itemValue is taken from the given item map, otherwise from the JoinCondition. 
	 */
	private HashMap<String, String> getLinkedAttrValuePairMapOfJoinCond(
			BlinkRelationship linkRelationship,
			Map<String, CustomFormatAttrValue> itemMap,
			Bsession bs) throws Exception {
		
		// Keys are child attribute ids as strings. A parent attribute's value is read from the
		// item map under "F_" plus its id. A condition without a parent attribute contributes its
		// constant join value. Conditions without a child attribute are skipped, and a later
		// condition on the same child attribute overwrites an earlier one.
		HashMap<String, String> retMap = new HashMap<String, String>();
		List<BlinkJoinCondition> jcList =
				new ArrayList<BlinkJoinCondition>(linkRelationship.getBlinkJoinConditions());
		
		Iterator<BlinkJoinCondition> it = jcList.iterator();
		BformatAttr parentFa = null, childFa = null;
		CustomFormatAttrValue value = null;
		while (it.hasNext()) {
			
			BlinkJoinCondition ljc = it.next();
			
			parentFa = ljc.getBformatAttrByParentFormatAttrId();
			childFa = ljc.getBformatAttrByChildFormatAttrId();
			
			String valueStr = null;
			if (parentFa != null) {
				value = itemMap.get("F_" + parentFa.getFormatAttrId());
				
				if (value != null) valueStr = value.getValue();
				else valueStr = "";
				
				// A missing or empty parent key value cannot identify linked rows, so it fails
				// with a localized message rather than matching on "".
				if (valueStr == null || valueStr.length() == 0) {
					
					throw new InvalidParamException(
							envMgr.getMessageByLocale("repo.editor.link.error.empty.key.value", bs));
				}
				
			} else {
				valueStr = ljc.getJoinValue();
			}
			
			if (childFa != null) {
				retMap.put(childFa.getFormatAttrId().toString(), valueStr);
			}
		}
		
		return retMap;
	}

	/**
	 * get item hisotry list
	 * 
	 * @param itemId
	 * @param repositoryId
	 * @param start
	 * @param end
	 * @param userId
	 * @param attributeIdList
	 * @param bs
	 * @return list of history entries, or null if item id or repository id is missing
	 * @throws Exception 
	 */
	public List<HashMap<String, String>> getItemHistoryList(Long itemId, Long repositoryId,
			String start, String end, Long userId, List<Long> attributeIdList,
			Bsession bs) throws Exception{
		
		List<HashMap<String, String>> historyList = new ArrayList<HashMap<String, String>>();
		
		// Dates are parsed before the id check, so a malformed start or end throws even when the
		// ids are missing.
		java.util.Date startDateTime = null;
		if(start != null && start.length() != 0){
			startDateTime = ControllerUtil.getInputDateFormat().parse(start);
		}
		
		java.util.Date endDateTime = null;
		if(end != null && end.length() != 0){
			endDateTime = ControllerUtil.getInputDateFormat().parse(end);
		}
				
		// Returns null, not an empty list, when either id is null or 0.
		if(itemId == null || itemId.intValue() == 0 || repositoryId == null || repositoryId.intValue() == 0){
			return null;
		}

		// Requested attributes are merged with the summary attributes of the repository's own
		// profile and the primary keys. The set drops duplicates, and its iteration order is not
		// defined.
		HashSet<Long> attrIdSet = new HashSet<Long>();
		if(attributeIdList != null) {
			attrIdSet.addAll(attributeIdList);
		}

		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		//Add summary attribute Ids of the repository's own profile
		for(Long id : repoObj.getSummeryAttrMap().getKeyList()) {
			// Summary attributes belonging to other profiles are left out.
			BformatAttr fa = repoObj.getSummeryAttrMap().get(id);	
			if(fa.getBprofile().getProfileId().equals(
					repoObj.getMasterRepository().getBprofile().getProfileId()))
				attrIdSet.add(fa.getFormatAttrId());
		}
		
		//Add primary key list
		BformatAttr[] pkList = repoObj.getPrimaryKeyList();
		for(int i=0; i<pkList.length; i++) {
			attrIdSet.add(pkList[i].getFormatAttrId());
		}
		
		Long[] attrIdArray = new Long[attrIdSet.size()];
		attrIdArray = attrIdSet.toArray(attrIdArray);
		ArrayList<Long> attrIdList = new ArrayList<Long>(Arrays.asList(attrIdArray));
		
		CustomItemHistoryList itemHistoryList = rif_.getRepositoryItemHistoryList(repositoryId,
				0, itemId, startDateTime, endDateTime, userId, attrIdList, bs);
		
		List<BrepositoryItemHistory> items = itemHistoryList.getItems();
		HashMap<Long, HashMap<Long, String>> attrValueMaps = itemHistoryList.getAttributeValues() ;
		
		// parse & collect the data
		for(BrepositoryItemHistory item : items){		
			
			HashMap<String, String> itemValueHash = new HashMap<String, String>();
			
			Long itemHistoryId = item.getRepositoryItemHistoryId();
			HashMap<Long, String> attrValueMap = attrValueMaps.get(itemHistoryId);
			
			for(Long attrId: attrIdList){
				String value = attrValueMap.get(attrId);
				// Attributes with no stored value in a history entry are reported as "".
				if(value == null){
					value = "";
				}
				itemValueHash.put(attrId.toString(), value);
			}
			
			String date = "";
			if(item.getModificationDatetime() == null){
				date = "";
			} else {
				try {
					// Formatting failures fall back to Date.toString, so the date is always
					// present when the source date is set.
					date = ControllerUtil.getInputDateTimeFormat().format(item.getModificationDatetime());
				} catch (Exception e) {
					date = item.getModificationDatetime().toString();
				}
			}
			
			String entryDate = "";
			if(item.getEntryDatetime() == null){
				entryDate = "";
			} else {
				try {
					entryDate = ControllerUtil.getInputDateTimeFormat().format(item.getEntryDatetime());
				} catch (Exception e) {
					date = item.getEntryDatetime().toString();
				}
			}
			// Fixed keys sit beside the attribute-id keys in each entry, so an attribute id can
			// never clash with them.
			itemValueHash.put("action", item.getModifyAction() == null ? "" : item.getModifyAction());
			itemValueHash.put("date", date);
			itemValueHash.put("who", item.getUserLogin() == null ? "" : item.getUserLogin());
			itemValueHash.put("extSess", item.getExternalSessionInfo() == null ? "" : item.getExternalSessionInfo());
			itemValueHash.put("entryDate", entryDate);
			// A null or negative history id is reported as "".
			itemValueHash.put("historyId", (itemHistoryId == null || itemHistoryId < 0) ? "" : itemHistoryId.toString());
			
			historyList.add(itemValueHash);
		}
		
		return historyList;
	}

	/**
	 * Get Item diff result
	 * @param itemId
	 * @param repositoryId
	 * @param diffType
	 * @param groupFilter
	 * @param attrFilter
	 * @param itemHistoryId1
	 * @param itemHistoryId2
	 * @param sortBy
	 * @param bs
	 * @return ArrayList<ItemDiffDTO>
	 * @throws Exception
	 */
	public ArrayList<ItemDiffDTO> getItemDiff(Long itemId, Long repositoryId,
			Integer diffType, String groupFilter, String attrFilter,
			Long itemHistoryId1, Long itemHistoryId2, String sortBy,
			Bsession bs) throws Exception{
		ArrayList<ItemDiffDTO> itemDiffList = new ArrayList<ItemDiffDTO>();
		// invoking the internal method
		ArrayList<RepositoryItemDiff> diffList = showDiff(itemHistoryId1, itemHistoryId2,
				repositoryId, sortBy, itemId, bs);
		
		// Returns null, not an empty list, when there are no difference rows.
		if(diffList == null || diffList.size() == 0){
			return null;
		}
		
		// A null diffType behaves as 0. Any value other than 1 or 2 keeps every row.
		int intDiffType = diffType == null ? 0 : diffType;
		
		for(RepositoryItemDiff item : diffList) {
			boolean add = true;
			// Null values compare and display as "", so a null and an empty value count as equal.
			String oldVal = item.getOldValue() == null ? "" : item.getOldValue();
			String newVal = item.getNewValue() == null ? "" : item.getNewValue();
			
			int diff = 0;
			if(oldVal.equals(newVal)){
				diff = 0;
			} else {
				diff = 1;
			}
			
			//add differences
			//0 (default) -> all attrs of the 2 item history records
			//1 -> only attrs that have difference between 2 item history records
			//2 -> only attrs that dont have any difference between 2 item history records
			switch (intDiffType) {
			case 1:
				if(diff == 1){
					add = true;
				} else {
					add = false;
				}
				break;
			case 2:
				if(diff == 0){
					add = true;
				} else {
					add = false;
				}
				break;
			default:
				add = true;
				break;
			}
			
			if(add && groupFilter != null) {
				// The group filter is an exact, case-sensitive match.
				if(groupFilter.equals(item.getGroup())) {
					add = true;
				} else {
					add = false;
				}
			}
	
			if(add && attrFilter != null) {
				// The attribute filter is a case-insensitive prefix match on the name, e.g. "col"
				// keeps "Color".
				if(item.getName().toLowerCase().startsWith(attrFilter.toLowerCase())) {
					add = true;
				} else {
					add = false;
				}
			}
			
			if(add){
				ItemDiffDTO itemDiff = new ItemDiffDTO();
				itemDiff.setTab(item.getTab());
				itemDiff.setGroup(item.getGroup());
				itemDiff.setOldValue(oldVal);
				itemDiff.setNewValue(newVal);
				// A language name is appended in parentheses, e.g. "Color(French)". Rows without a
				// language get the bare name.
				itemDiff.setAttibute(item.getName() + 
						((item.getLanguageName() != null && !"".equals(item.getLanguageName())
								? "(" + item.getLanguageName() + ")" : "")));
				itemDiffList.add(itemDiff);
			}
		}
		
		return itemDiffList;
		
	}

	/**
	 * @param id1 The Primary ID of the first item history.
	 * @param id2 The Primary ID of the second item history.
	 * @param repositoryId
	 * @param sortBy Sort parameter can be either "name", "group" or anything else for sequence order.
	 * @param itemId Used to build an item history from the current item when an id is not positive.
	 * @param bs
	 * @return ArrayList<RepositoryItemDiff>
	 * @throws Exception
	 */
	private ArrayList<RepositoryItemDiff> showDiff(Long id1, Long id2, Long repositoryId, String sortBy, Long itemId, Bsession bs) throws Exception{
		ArrayList<RepositoryItemDiff> retValue = new ArrayList<RepositoryItemDiff>();
		if((id1 == null || id1.intValue() <= 0) && (id2 == null || id2.intValue() < 0)) {
			throw new InvalidParamException("Both item history IDs are null or invalid.");
		}

		// Retrieve the Item History objects based on Item History IDs.
		BrepositoryItemHistory ihObj1 = null;
		// A null or non-positive id uses the item's current state in place of a stored history
		// record.
		if(id1 != null && id1.intValue() > 0) {
			ihObj1 = rdf_.getItemHistory(id1, repositoryId, bs);
		} else {
			ihObj1 = getItemHistoryForCurrentItem(itemId, bs);
		}
		
		BrepositoryItemHistory ihObj2 = null;
		if(id2 != null && id2.intValue() > 0) {
			ihObj2 = rdf_.getItemHistory(id2, repositoryId, bs);
		} else {
			ihObj2 = getItemHistoryForCurrentItem(itemId, bs);
		}
		
		// Also reached when the current item is not found, because getItemHistoryForCurrentItem
		// returns null then.
		if(ihObj1 == null || ihObj2 == null) {
			throw new InvalidParamException("Item History not found");
		}
		
		// Retrieve the difference between these two Item History objects.
		retValue = rif_.getRepositoryItemHistoryDiffList(ihObj1, ihObj2, bs);

		if(retValue != null) {
			if(sortBy == null) {
				sortBy = "";
			}
			// The sort key is matched case-insensitively. Null or unknown keys fall back to
			// sequence order.
			if(sortBy.equalsIgnoreCase("name")) {
				// sort by Physical name
				Collections.sort(retValue, new Comparator<RepositoryItemDiff>() {
					@Override
					public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
						// Null names sort as "". String.compareTo is case-sensitive, so uppercase
						// sorts before lowercase.
						String name1 = o1.getName() == null ? "" : o1.getName();
						String name2 = o2.getName() == null ? "" : o2.getName();
						
						return name1.compareTo(name2);
					}
				});
			} else if(sortBy.equalsIgnoreCase("group")) {
				// sort by group (tab, group, attribute name)
				Collections.sort(retValue, new Comparator<RepositoryItemDiff>() {
					@Override
					public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
						String tab1 = o1.getTab() == null ? "" : o1.getTab();
						String tab2 = o2.getTab() == null ? "" : o2.getTab();
						
						int i = tab1.compareTo(tab2);
						if(i != 0) {
							return i;
						}
						
						String group1 = o1.getGroup() == null ? "" : o1.getGroup();
						String group2 = o2.getGroup() == null ? "" : o2.getGroup();
						
						i = group1.compareTo(group2);
						if(i != 0) {
							return i;
						}
						
						String name1 = o1.getName() == null ? "" : o1.getName();
						String name2 = o2.getName() == null ? "" : o2.getName();
						
						return name1.compareTo(name2);
					}
				});
			} else {
				// sort by entry sequence
				Collections.sort(retValue, new Comparator<RepositoryItemDiff>() {
					@Override
					public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
						// Orders by tab sequence, then group sequence, then attribute sequence.
						if(o1.getTabSequenceNum() < o2.getTabSequenceNum()) {
							return -1;
						} else if(o1.getTabSequenceNum() == o2.getTabSequenceNum()) {
							if(o1.getGroupSequenceNum() < o2.getGroupSequenceNum()) {
								return -1;
							} else if(o1.getGroupSequenceNum() == o2.getGroupSequenceNum()) {
								if(o1.getSequenceNum() < o2.getSequenceNum()) {
									return -1;
								} else if(o1.getSequenceNum() == o2.getSequenceNum()){
									return 0;
								} else {
									return 1;
								}
							} else {
								return 1;
							}
						} else {
							return 1;
						}						
					}
				});
			}
		}
		
		return retValue;
	}

	/* Make an Item History object from an item's current state. */
	private BrepositoryItemHistory getItemHistoryForCurrentItem(Long itemId, Bsession bs) throws Exception {
		BrepositoryItemHistory rih = null;
				
		ArrayList<SearchCriteria> searchCriList = new ArrayList <SearchCriteria>();
		SearchCriteria sc = new SearchCriteria("itemId", itemId);
		searchCriList.add(sc);
		BmasterRepositoryItem mri = BmasterRepositoryItem.getItem(bs, searchCriList, true);
		
		// A missing item yields null rather than an exception.
		if(mri == null) {
			return rih;
		}
		
		Date itemLatestUpdateTime = null;
		
		if (mri.getAttrLastUpdateDatetime() != null)
			itemLatestUpdateTime = new Date(mri.getAttrLastUpdateDatetime().getTime());
		else
			itemLatestUpdateTime = new Date(mri.getCreationDatetime().getTime());

 		
		rih = new BrepositoryItemHistory();
		MasterDetailObject mdo = rf_.getMasterDetail(mri.getRepositoryId(), bs);
		rih.setBmasterRepository(mdo.getMasterRepository());
		rih.setItemId(itemId);
		
		// The modification time is the last attribute update when one exists, otherwise the
		// creation time.
		if (mri.getAttrLastUpdateDatetime() != null)
			rih.setModificationDatetime(mri.getAttrLastUpdateDatetime());
		else
			rih.setModificationDatetime(mri.getCreationDatetime());

		// The last updater is used only when its id is positive. Otherwise the creator is
		// credited.
		if (mri.getAttrLastUpdateBy() != null && mri.getAttrLastUpdateBy().intValue() > 0) {
			rih.setModifiedBy(mri.getAttrLastUpdateBy());
			rih.setUserLogin(getUserLogin(mri.getAttrLastUpdateBy(), bs));
		} else {
			rih.setModifiedBy(mri.getCreatedBy());
			rih.setUserLogin(getUserLogin(mri.getCreatedBy(), bs));
		}

		// populate other state fields
		rih.setRecordState(mri.getRecordState());
		rih.setProductionState(mri.getProductionState());
		rih.setWorkflowState(mri.getWorkflowState());
		rih.setMessageId(mri.getMessageId());
		rih.setTransactionId(mri.getTransactionId());
		rih.setStateUpdateTime(mri.getStateUpdateTime());
		rih.setStateUpdateMsg(mri.getStateUpdateMsg());
		rih.setValidationLevelInd(mri.getValidationLevelInd());
		
		// Escape XML special characters in each attribute element of the item data.
		ItemData itemData = new ItemData(mri);
		// Each attribute of the repository is escaped under its "F_" view name in the item data.
		Iterator<Long> iterator = mdo.getAttrMap().keySet().iterator();
		while (iterator.hasNext()) {
			Long attrId = iterator.next();
			String atrrViewName = "F_" + attrId;
			XMLUtils.substituteXmlSpecialChars(itemData.getElement(atrrViewName));
		}

		rih.setExternalSessionInfo(mri.getExternalSessionInfo());
		return rih;
	}

	   private static String getUserLogin(Long userId, Bsession bs) throws Exception {
	      String login = "";
	      Buser user =  AdminFacade.getInstance().getUser(userId, false, bs);
	      login = user.getLogin();
	      return login;
	   }

	   /***
	    *  returns a list of item history
	    */
	   public PagedArrayListDTO<ItemHistoryDTO> getItemAuditHistoryList(Long repositoryId, String start, 
	         String end, Long who, String modifyAction, Long page, Long pageSize, 
	         Long formatAttrId, Long operator, String searchValue, String sortBy, 
	         boolean sortAsc, Bsession bs) throws Exception {
	      new JSONObject();
	      // A null page size or page number becomes 0 and is passed on as such.
	      long rpg = (pageSize != null  && !"".equals(pageSize)) ? Long.valueOf(pageSize).intValue() : 0; 
	      long cpage = (page != null  && !"".equals(page)) ? Long.valueOf(page).intValue() : 0; 
	      Date startDate = null;
	      // A null or empty date leaves that bound null; a non-empty string must match the
	      // controller input format or parse throws.
	      if(start != null && start.length() != 0){
	    	  startDate = ControllerUtil.getInputDateFormat().parse(start);
	      }
	      Date endDate = null;
	      if(end != null && end.length() != 0){
	    	  endDate = ControllerUtil.getInputDateFormat().parse(end) ;
	      }
	      
	      getHeaderAuditHistoryAttrs(repositoryId, bs);
	 
	      PagedArrayList<BrepositoryItemHistory> auditList = rif_.getPagedAuditList(repositoryId, modifyAction, 
	            startDate, endDate, who, formatAttrId, operator, searchValue, new Long(cpage), new Long(rpg), sortBy, sortAsc, bs);
	      return ObjCopyUtil.copyObjForItemHistory(auditList, bs);
	   }

	   /**
	    * Return an OrderedHashMap containing the summary BformatAttr objects
	    * of the repository's own profile, followed by any primary key attributes
	    * not already contained.
	    * @param repoId
	    * @param bs
	    * @return
	    * @throws Exception
	    */
	   private OrderedHashMap<Long, BformatAttr> getHeaderAuditHistoryAttrs(Long repoId, 
	         Bsession bs) throws Exception{
	      // Summary attributes keep the order of the summary map's key list, and primary keys are
	      // appended after them in array order.
	      OrderedHashMap<Long, BformatAttr> sumMap = new OrderedHashMap<Long, BformatAttr>();
	      MasterDetailObject repoObj =  rf_.getMasterDetail(repoId, bs);         
	      Iterator<Long> iterator = repoObj.getSummeryAttrMap().getKeyList().iterator();
	      while (iterator.hasNext()) {
	         Long id = iterator.next();
	         BformatAttr fa = repoObj.getSummeryAttrMap().get(id);
	         // Summary attributes inherited from another profile are left out; only those of the
	         // repository's own profile are kept.
	         if(fa.getBprofile().getProfileId().equals(repoObj.getMasterRepository().getBprofile().getProfileId())){
	            sumMap.put(fa.getFormatAttrId(), fa);	          
	         }
	      }
	      
	      BformatAttr[] pkList = repoObj.getPrimaryKeyList();
	      for (int i = 0; i < pkList.length; i++) {
	    	// Avoid duplicate primary keys in list.
				if(!sumMap.containsKey(pkList[i].getFormatAttrId())){
					sumMap.put(pkList[i].getFormatAttrId(), pkList[i]);
				}
	      }
	      return sumMap;
	   }

	   /**
		 * @param repositoryId
		 * @param itemIdList
		 * @param textSearchConfigId
		 * @param savedSetId
		 * @param bs
		 * @return
		 * @throws Exception
		 */
		public Long createCloneJob(Long repositoryId, ArrayList<Long> itemIdList, Long textSearchConfigId, Long savedSetId, Bsession bs)throws Exception{
	         Long jobId = null;
	   		MasterRepositoryObject masterRepo = null;
	   		if (repositoryId != null && repositoryId.intValue() > 0) {
	   			masterRepo = rf_.getMasterRepository(
	   					repositoryId, bs);
	   			if (masterRepo == null) {
	   				throw new ObjNotFoundException("Repository", repositoryId);
	   			}
	   		}else {
	   			throw new InvalidParamException(	
	   					"Repository " + repositoryId + " is invalid.");
	   		}
	         // A null or zero clone indicator blocks cloning; any other value allows it.
	         if(masterRepo.getMasterRepository().getCloneActionInd() == null
	               || masterRepo.getMasterRepository().getCloneActionInd().longValue() == 0){
	            throw new InvalidParamException("Clone action is not allowed for repository with id " +repositoryId);
	         }
	         
	         BimportConfig repoCloneImportConfig = null;
	         // Only the first config returned is used; an empty or null list ends in the exception
	         // below.
	         ArrayList<BimportConfig> liteImportConfigList = ImportConfigFacade.getInstance().getLiteImportConfigListForReposCloneConfig(masterRepo.getMasterRepository().getRepositoryId(),String.valueOf(5),bs);		
				if(liteImportConfigList !=null && liteImportConfigList.size() > 0){
					repoCloneImportConfig = liteImportConfigList.get(0);
				}
				 String srcRepoSavedSetName ="";
				 if(repoCloneImportConfig == null)
					 throw new InvalidParamException("No clone config is set for repository with id "+repositoryId);
	         Long repoCloneImportConfigId = repoCloneImportConfig.getImportConfigId();
	         boolean allowTriggers = false;
	         // Without item ids the job runs over the optional search config and saved set; when
	         // both ids are null the job gets an empty search list and a null saved set.
	         if(itemIdList == null || itemIdList.size() == 0){
	            BtextSearchConfig textSearchConfig = null;
	            if(textSearchConfigId != null){
	               textSearchConfig = tsf_.getTextSearchConfigById(textSearchConfigId, bs);
	               if(textSearchConfig == null){
	                  throw new ObjNotFoundException("Search Config", textSearchConfigId);
	               }
	            }
	            BsavedSet savedSet = null;
	            if(savedSetId != null){
	   				savedSet = saf_.getSavedSet(savedSetId, bs);
	   				if (savedSet == null) {
	   					throw new ObjNotFoundException("Savedset", savedSetId);
	   				}
	            }
	            
	            if(savedSet != null){
	               srcRepoSavedSetName = savedSet.getName();
	            }
	            
	            ArrayList<BtextSearchConfig> tsConfigList = new ArrayList<BtextSearchConfig>();
	            if(textSearchConfig != null){
	               tsConfigList.add(textSearchConfig);
	            }
	            jobId = jf_.createCloneJob(masterRepo.getMasterRepository(), tsConfigList, savedSet, allowTriggers, repoCloneImportConfigId, bs);
	         }else{
	            // Unknown ids are rejected here, before the temporary saved set is stored, so a
	            // bad request leaves no saved set behind.
	            validateItemIdList(repositoryId, itemIdList, bs);
	            
	            //create a temporary savedSet and assign items to the savedset
         	   BsavedSet savedSet = new BsavedSet();
         	   ArrayList<Long> repoIdList = new ArrayList<Long>();
	          	repoIdList.add(masterRepo.getMasterRepository().getMasterRepositoryId());
	          	  
	              srcRepoSavedSetName = "Temp_Clone_Records_Line6361" + System.currentTimeMillis();
	              savedSet.setBuser(bs.getBuser());
	              savedSet.setSharedInd(new Long(0)); 
	              savedSet.setName(srcRepoSavedSetName);
	              savedSet.setDescription(srcRepoSavedSetName);
	              savedSet.setTemporaryInd(new Long(1)); 
	              savedSet.setBmasterRepository(masterRepo.getMasterRepository()); 
	              savedSet.setTemporaryInd(new Long(1)); 
	              
	              // The stored saved set replaces the local one so that its generated id can be
	              // used below.
	              savedSet = saf_.storeSavedSet(savedSet, repoIdList, bs);
	              
	              if(savedSet == null){
	                 throw new InvalidParamException("Fail to create a savedset for the selected records.");
	              }
	              
	              if(savedSet != null && itemIdList != null && !itemIdList.equals("")){
	         		   // Items must be in the saved set before the job is defined, because the job
	         		   // is given the saved set rather than the id list.
	         		   saf_.addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), bs);
	         		   jobId = jf_.createCloneJob(masterRepo.getMasterRepository(), new ArrayList<BtextSearchConfig>(), savedSet, allowTriggers, repoCloneImportConfigId, bs);
	         	   }            
	         }
	         
	         return jobId;
	   }

	   /**
	    * Return true if the list is null or empty, false if all item ids are valid.
	    * Throws InvalidParamException if invalid items are found.
	    * @param repositoryId
	    * @param itemIdList
	    * @param bs
	    * @throws Exception
	    */
	   private boolean validateItemIdList(Long repositoryId, List<Long> itemIdList, Bsession bs) throws Exception{	      
	      // An empty or null list is accepted without querying the repository.
	      if(itemIdList == null || itemIdList.size() == 0){
	         return true;
	      }
	      // Returned ids are those from the request that the repository does not contain.
	      ArrayList<Long> invalidItemIds = rdf_.getItemIdNotInList(repositoryId, itemIdList, bs);
	      if(invalidItemIds != null && invalidItemIds.size() != 0){
	         // Ids are joined with commas and no spaces, e.g. 7 and 9 give "Invalid item ids:
	         // 7,9".
	         String idStr = null;
	         boolean firstOne = true;
	         for (Long id : invalidItemIds) {
	            if(firstOne){
	               idStr = id.toString();
	               firstOne = false;
	            }else{
	               idStr = idStr + "," + id;
	            }
	         }
	         throw new InvalidParamException("Invalid item ids: " + idStr);
	      }
	      return false;
	   }

	   /**
	    * Return the jobId of the promote job.
	    * @param repositoryId
	    * @param itemIdList
	    * @param textSearchConfigId
	    * @param savedSetId
	    * @param promoteType
	    * @param validationType
	    * @param bs
	    * @return
	    * @throws Exception
	    */
	   public Long createPromoteJob(Long repositoryId, ArrayList<Long> itemIdList, Long textSearchConfigId, 
	         Long savedSetId, Long promoteType, Long validationType, Bsession bs) throws Exception{
	      Long jobId =null;
	      MasterRepositoryObject masterRepo = null;
			if (repositoryId != null && repositoryId.intValue() > 0) {
				masterRepo = rf_.getMasterRepository(
						repositoryId, bs);
				if (masterRepo == null) {
					throw new ObjNotFoundException("Repository", repositoryId);
				}
			}else {
				throw new InvalidParamException(	
						"Repository " + repositoryId + " is invalid.");
			}
	      String repoPromoteConfigName = envMgr.getRepoPromoteItemsConfigId(
	            masterRepo.getMasterRepository().getName(), masterRepo.getMasterRepository());
	      String srcRepoSavedSetName ="";
	      String promoteItemType="";
	      PromotionConfigObj promObj = new PromotionConfigObj();
	    	// Promotion options stored as JSON on the repository take precedence; shared config is
	    	// read only when no JSON is stored, defaulting to "1".
	    	if (masterRepo.getMasterRepository().getJsonProperties() != null) {
	    		JsonPropertiesReader.readPromotionJsonProperty(masterRepo.getMasterRepository().getJsonProperties(), promObj);
	    		promoteItemType = promObj.getValidationOptions();
	    		getLogger().config("Value of ValidationOption parameter from DB: " + promoteItemType);
	         promObj = null;
	      } else {
	    		promoteItemType = envMgr.getConfig(
	               "repo.promote.config."+repoPromoteConfigName+".default.validation.option", 
	    				String.valueOf("1"));
	    		getLogger().config("Value of ValidationOption parameter from SharedConfig properties: " + promoteItemType);
	      }
	      // An explicit promoteType of 0, 1 or 2 overrides whatever was read above; any other
	      // value is rejected before any saved set or job is created.
	      if(promoteType != null){ 
	         if(!(promoteType.intValue() == 0
	               || promoteType.intValue() == 1
	               || promoteType.intValue() == 2)
	               ){
	            throw new InvalidParamException("promoteType " + promoteType + " is invalid.");
	         }
	         promoteItemType = promoteType.toString();
	      }
	      // Validation option defaults to "2"; only 0, 1, 2 and 20 are accepted from the caller.
	      String validationJobOption = String.valueOf(2);
	      if(validationType != null){
	         if(!(validationType.intValue() == 0
	               || validationType.intValue() == 1
	               || validationType.intValue() == 2
	               || validationType.intValue() == 20)
	               ){
	       		throw new InvalidParamException("validationType " + validationType + " is invalid.");
	         }
	         validationJobOption = validationType.toString();
	      }
	      if(itemIdList == null || itemIdList.size() == 0){
	         BtextSearchConfig textSearchConfig = null;
	         if(textSearchConfigId != null){
	            textSearchConfig = tsf_.getTextSearchConfigById(textSearchConfigId, bs);
	            if(textSearchConfig == null){
	               throw new ObjNotFoundException("Search Config", textSearchConfigId);
	            }
	         }
	         BsavedSet savedSet = null;
	         if(savedSetId != null){
	            savedSet = saf_.getSavedSet(savedSetId, bs);
	            if (savedSet == null) {
	               throw new ObjNotFoundException("Savedset", savedSetId);
	            }
	         }
	         
	         if(savedSet != null){
	            srcRepoSavedSetName = savedSet.getName();
	         }
	         
	         ArrayList<BtextSearchConfig> tsConfigList = new ArrayList<BtextSearchConfig>();
	         if(textSearchConfig != null){
	            tsConfigList.add(textSearchConfig);
	         }

	         boolean doLogFileWrite = true;
	         int validateAtLevel = 1;

	         jobId = jf_.defineRepoAndLinkedReposPromoteJobs(repoPromoteConfigName, 
	               textSearchConfig, srcRepoSavedSetName, false, promoteItemType, 
	               validationJobOption, doLogFileWrite, validateAtLevel, bs,
	         		masterRepo.getMasterRepository());
	      }else{	        
	         //create a temporary savedSet and assign items to the savedset
	         BsavedSet savedSet = new BsavedSet();
	         ArrayList<Long> repoIdList = new ArrayList<Long>();
	         repoIdList.add(masterRepo.getMasterRepository().getMasterRepositoryId());
	         // The millisecond timestamp suffix keeps names distinct between calls, e.g.
	         // "Temp_Promote_Items_1700000000000".
	         srcRepoSavedSetName = "Temp_Promote_Items_" + System.currentTimeMillis();
	         savedSet.setBuser(bs.getBuser()); 
	         savedSet.setSharedInd(new Long(0)); 
	         savedSet.setName(srcRepoSavedSetName);
	         savedSet.setDescription(srcRepoSavedSetName);
	         savedSet.setTemporaryInd(new Long(1)); 
	         savedSet.setBmasterRepository(masterRepo.getMasterRepository());
	         savedSet = SavedSetFacade.getNewInstance().storeSavedSet(savedSet, repoIdList, bs);
	 
	         ArrayList<BtextSearchConfig> tsConfigList = new ArrayList<BtextSearchConfig>();
	         // When storeSavedSet returns null, no items are added and no job is defined, so the
	         // method returns null instead of throwing as createCloneJob does.
	         if(savedSet != null && itemIdList != null && !itemIdList.equals("")){
	            SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), bs);
	         
	   	      boolean doLogFileWrite = true;
	   	      int validateAtLevel = 1;
	            // The temporary saved-set path passes no search config and true for the flag that
	            // the search path sets to false.
	            jobId = jf_.defineRepoAndLinkedReposPromoteJobs(repoPromoteConfigName, 
	                  null, srcRepoSavedSetName, true, promoteItemType, 
	                  validationJobOption, doLogFileWrite, validateAtLevel, bs,
	            		masterRepo.getMasterRepository());
	         }
	      }
	      return jobId;
	   }

	   /**
	    * Rollback the record with the itemId.
	    * @param itemId
	    * @param rollbackDateStr
	    * @param bs
	    * @throws Exception
	    */
	   public ItemDTO rollbackItem(Long itemId, String rollbackDateStr, Bsession bs) throws Exception {

	      Date rollbackDate =null;
	      // A null or empty date string passes a null rollback date to the facade.
	      if(rollbackDateStr != null && rollbackDateStr.length() != 0){
	    	 rollbackDate = ControllerUtil.getInputDateFormat().parse(rollbackDateStr);
	      }
	      CustomRepositoryItem newItem = rif_.rollbackItem(itemId, rollbackDate, true, bs);
	      return ObjCopyUtil.copyObj(newItem, null, false, false);
	   }

	   /**
	    * Sets the validation level of the records selected.
	    * When no item ids are given, an update job is created for the
	    * search configs or saved set and its id is returned.
	    * 
	    * @param repositoryId
	    * @param validationLevel
	    * @param itemIdList
	    * @param textSearchConfigIdList
	    * @param savedSetId
	    * @param bs
	    * @throws Exception
	    */
	   public Long setValidationLevel(Long repositoryId, Long validationLevel,
	         List<Long> itemIdList, List<Long> textSearchConfigIdList, Long savedSetId, Bsession bs) throws Exception{
	         Long jobId = null;	      
	         // A repository id that resolves to nothing fails here before any catalog or item
	         // work.
	         MasterDetailObject repo =  rf_.getMasterDetail(repositoryId, bs);   
	         
	      	if(repo == null){
	      		throw new ObjNotFoundException("Repository", repositoryId);	         
	         }
	         BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(repo.getMasterRepository().getBprofile(), bs);
	         
	         // With item ids each item is updated and validated immediately and null is returned;
	         // no job is created.
	         if(itemIdList != null && itemIdList.size() != 0){	            	           
	            for (Long itemId : itemIdList) {
	            	// Items are loaded one at a time, so a failure part way leaves earlier items
	            	// already updated.
	            	CustomRepositoryItem item =  rdf_.getItem(itemId, repo, bs);
	               
	               item.setValidationLevelInd(validationLevel);	              
	               RepositoryItemFacade.getInstance().updateItemStatus(item, bs);

	          		 // Items whose workflow state is 0 have their work items removed before
	          		 // validation.
	          		 if(item.getWorkflowState() != null && item.getWorkflowState().longValue() == 0){
	           		  wf_.deleteWorkItemsByItemId(item.getItemId(), bs);
	          		 }
	          		 baseCatalog.validateItem(item, repo, true, true, false, true, bs);
	            }
	            return jobId;
	         }
	         // Without item ids the change is applied by a job over the search configs or saved
	         // set, using the item model below as the template.
	         int jobType = EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL;
	         CustomRepositoryItem itemModel = new CustomRepositoryItem();	
	         itemModel.setValidationLevelInd(new Long(validationLevel.longValue())); 
	         itemModel.setWorkflowState(null); 
	         itemModel.setRecordState(null); 
	         itemModel.setProductionState(null);
	         itemModel.setMessageId(null);		            
	         itemModel.setTransactionId(null);         
	         itemModel.setStateUpdateMsg(null);
	         // The template carries the time the job was defined, not the time each item is
	         // updated.
	         itemModel.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));	         
	         jobId = createUpdatAllJob(jobType, itemModel, repo, textSearchConfigIdList, savedSetId, bs);
	         
	         return jobId;
	   }

		/**
		 * @param repositoryId
		 * @param recordState
		 * @param workFlowState
		 * @param globalInd
		 * @param securityContext
		 * @param statusText
		 * @param itemIdList
		 * @param textSearchConfigIdList
		 * @param savedSetId
		 * @param bs
		 * @return
		 * @throws Exception
		 */
		public Long setItemStates(Long repositoryId, Long recordState, Long workFlowState, Boolean globalInd, Long securityContext,
				String statusText, List<Long> itemIdList, List<Long> textSearchConfigIdList, Long savedSetId, Bsession bs) throws Exception{
			// At least one state must be supplied; statusText, globalInd and securityContext alone
			// are not enough to change anything.
			if(recordState == null && workFlowState == null){
				throw new InvalidParamException("RecordState or workFlowState should be not null.");
			}
			MasterDetailObject repo = rf_.getMasterDetail(repositoryId, bs);
			if(repo == null){
				throw new ObjNotFoundException("Repository", repositoryId);
		    }
			boolean isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser(), bs);
			boolean isSecurityContextChanged = false;
			// Security context is touched only when the caller is the system user, globalInd is
			// supplied and the repository's security context indicator is exactly 1; otherwise
			// securityContext is ignored in both paths.
			if(isSystemUser && globalInd != null
					&& (repo.getMasterRepository().getSecurityContextInd() != null
					&& repo.getMasterRepository().getSecurityContextInd().intValue() == 1)){
				isSecurityContextChanged = true;
			}
			
		    if(itemIdList != null && itemIdList.size() > 0){
		    	if(itemIdList != null && itemIdList.size() > 0){
		    		boolean clearWF = false;
		    		if(workFlowState != null && workFlowState.longValue() == 0){
		    			clearWF = true;
		    		}
		    		for (Long itemId : itemIdList) {
		    			CustomRepositoryItem item =  rdf_.getItem(itemId, repo, bs);
		    			if(recordState != null){
		    			   item.setRecordState(recordState);
		    			}
		    			if(workFlowState != null){
		    			   item.setWorkflowState(workFlowState);
		    			}
		    			if(statusText != null){
		    			   item.setStateUpdateMsg(statusText);
		    			}
		    			if(globalInd != null){
		    			   item.setGlobalInd(globalInd? 1:0);
		    			}
		    			item.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
		    			if(isSecurityContextChanged){
		    				// A negative security context clears the stored value to null, and a
		    				// null one also stores null; zero or positive values are stored as
		    				// given. This only happens when the system user, globalInd and
		    				// repository flag checks above all passed.
		    				if(securityContext != null && securityContext < 0){
		    					item.setSecurityContextValue(null);
		    				}else{
		    					item.setSecurityContextValue(securityContext);
		    				}
		    			}
		    			RepositoryItemFacade.getInstance().updateItemStatus(item, bs);
		    			// Work items are deleted only after the item status has been stored, and
		    			// only when the requested workflow state is 0.
		    			if(clearWF){
		    				wf_.deleteWorkItemsByItemId(itemId, bs);
		    			}
		    		}
		    	}else{
		    		throw new InvalidParamException("No records selected");
		    	}
		    	// The per-item path creates no job, so callers get null rather than a job id.
		    	return null;
		    }
			
			// Same job type as the bulk path in setValidationLevel; only the fields set on the
			// template differ.
			int jobType = EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL;
			
			CustomRepositoryItem itemModel = new CustomRepositoryItem();	
			itemModel.setRecordState(recordState); 
			itemModel.setWorkflowState(workFlowState); 
			itemModel.setStateUpdateMsg(statusText);
			itemModel.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
			if(globalInd != null){
				itemModel.setGlobalInd(globalInd? 1:0);
			}
			if(isSecurityContextChanged){
				// The bulk template takes securityContext as given, so a negative value here is
				// passed to the job unchanged instead of being turned into null as in the per-item
				// loop.
				itemModel.setSecurityContextValue(securityContext);
			}
			
			return createUpdatAllJob(jobType, itemModel, repo, textSearchConfigIdList, savedSetId, bs);
	   }

	private Long createUpdatAllJob(int jobType, CustomRepositoryItem item, MasterDetailObject repo
			, List<Long> textSearchConfigs, Long createFromSavedSetID, Bsession bs) throws Exception{
		List<BtextSearchConfig> tsConfigs = new ArrayList<BtextSearchConfig>();
		//1. Search config
		if (textSearchConfigs != null){
			for (Long tsId : textSearchConfigs){
				BtextSearchConfig tsConfig= tsf_.getTextSearchConfigById(tsId, bs);
				if (tsConfig == null)
					throw new ObjNotFoundException("Search Config", tsId);
				tsConfigs.add(tsConfig);
			}
		}
		
		//2. Saved Set
		BsavedSet savedSet = null;
		if (createFromSavedSetID != null){
			savedSet = saf_.getSavedSet(createFromSavedSetID, bs);
			if (savedSet == null)
				throw new ObjNotFoundException("Savedset", createFromSavedSetID);
		}
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		//build job
		Bjob job = new Bjob();
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(jobType));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setStartTime(ts);
		job.setBatchInd(new Long(1));
		//build Bjobhistory
		BjobHistory updateAllHistoryVO = new BjobHistory();
		updateAllHistoryVO.setJobDate(ts);
		updateAllHistoryVO.setUserLogin(bs.getBuser().getLogin());
		updateAllHistoryVO.setUserId(bs.getBuser().getUserId());
		updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_QUEUE);
		updateAllHistoryVO.setNumUpdates(new Long(0));
		updateAllHistoryVO.setNumErrors(new Long(0));
		updateAllHistoryVO.setProcessingCount(new Long(0));
		updateAllHistoryVO.setTotalItems(new Long(0));
		updateAllHistoryVO.setLogfile(" ");
		updateAllHistoryVO.setAppserverJndi(jbossContextUrl);
		updateAllHistoryVO.setJobTypeCode(String.valueOf(9));
		if (item.getIsMasterRepItem()) {
			job.setBmasterRepository(repo.getMasterRepository());
			updateAllHistoryVO.setBmasterRepository(repo.getMasterRepository());
			item.setRepositoryId(repo.getMasterRepository().getRepositoryId());
		}
		job = jf_.storeJobAndUpdateAllItemsHistory(job, updateAllHistoryVO, item, null, tsConfigs, savedSet, null, null, false, null, null, bs);
		return job.getJobId();
	}

	public Long findAndReplace(Long repositoryId, String searchValue, String replaceValue, List<Long>itemIdList, Long textSearchConfigId, Long savedSetId, List<Long>attrIdList, RestConstants.SearchAndReplaceAction action, RestConstants.SearchAndReplaceOption option, Bsession bs) throws Exception{
		Long jobId = null;
		
		//1. repo
		MasterDetailObject repo  = rf_.getMasterDetail(repositoryId, bs);
		if (repo == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		//2. attribute
		ArrayList<BformatAttr> selectedFormatAttrList = new ArrayList();
		if (attrIdList != null){
			for (Long attrId : attrIdList){
				BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
				selectedFormatAttrList.add(formatAttr);
			}
		}
		
		if (itemIdList != null && itemIdList.size() != 0){ //selected items
			if(action == RestConstants.SearchAndReplaceAction.REPLACE_ONLY){
				doReplaceSelectedItems(repo,searchValue, replaceValue, itemIdList,selectedFormatAttrList, option, bs);
			}
			return null;
		}
		
		//all search
		BtextSearchConfig textSearchConfig = null;
		if (textSearchConfigId != null){
			textSearchConfig = tsf_.getTextSearchConfigById(textSearchConfigId, bs);
			if (textSearchConfig == null)
				throw new ObjNotFoundException("Search Config", textSearchConfigId);
		}
		if (replaceValue == null || replaceValue.equals(""))
			replaceValue = "[Clear]";
		
		//create repoitem and go to update all
		if (action == RestConstants.SearchAndReplaceAction.REPLACE_ONLY){
			CustomRepositoryItem item = new CustomRepositoryItem();
			item.setIsMasterRepItem(true);
			item.setMasterDetailObject(repo);			
			HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
			Iterator<BformatAttr> selectedFormatAttrIterator = selectedFormatAttrList.iterator();
			String sysId = "";
			while (selectedFormatAttrIterator.hasNext()){
				BformatAttr formatAttr = selectedFormatAttrIterator.next();
				sysId = new StringBuilder("F_").append(formatAttr.getFormatAttrId().toString()).toString();
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(sysId, replaceValue);
				itemMap.put(sysId, formatAttrValue);
			}
			item.setItemMap(itemMap);
			int jobType = EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL;
			List<Long> textSearchConfigIdList = new ArrayList<Long>();
			if (textSearchConfigId != null)
				textSearchConfigIdList.add(textSearchConfigId);
			jobId = createUpdatAllJob(jobType, item, repo, textSearchConfigIdList, savedSetId, bs);
			
			return jobId;
		}
		//2. Job
    	Bjob job = new Bjob();
		Timestamp ts = new Timestamp(System.currentTimeMillis());
    	job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);
		//Additinonal Data
		try{
			HashMap<String, String> addHash = new HashMap<String, String>();
			addHash.put("SEARCH_VALUE", searchValue);
			addHash.put("REPLACE_VALUE", replaceValue);
			addHash.put("SEARCH_ALL_SUBSET", "2");
			//2.1 selected formatattrIDList
			Iterator<BformatAttr> selectedFormatAttrIterator = selectedFormatAttrList.iterator();
			while (selectedFormatAttrIterator.hasNext()){
				BformatAttr formatAttr = selectedFormatAttrIterator.next();
				addHash.put(new StringBuilder("F_").append(formatAttr.getFormatAttrId().toString()).toString(), formatAttr.getFormatAttrId().toString());
			}
			//2.2 txtsearchconfig
			if (textSearchConfig != null && textSearchConfig.getBtextSearchConfigAttrs() != null){
				String textSearchConfigIdStr = "0";
				if (textSearchConfig.getTextSearchConfigId() != null)
					textSearchConfigIdStr = textSearchConfig.getTextSearchConfigId().toString();
				addHash.put("REPLACE_ALL_UI_TXT_SEARCH_CONFIG", textSearchConfigIdStr);
				//op
				String textSearchConfigOp = "";
				if (textSearchConfig.getAndOrInd() != null)
					textSearchConfigOp = textSearchConfig.getAndOrInd().toString();
				addHash.put("REPLACE_ALL_UI_TXT_SEARCH_OP_CONFIG", textSearchConfigOp);
				
				Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
				BtextSearchConfigAttr tsca;
				String attrValuesStr = "";
				int num = 0;
				while (iter.hasNext()) {
					tsca = iter.next();
					String textSearchConfigAttrIdStr = "0";
					String linkRelationshipIdStr = "0";
					String formatAttrIdStr = "0";
					String itemStateColumnStr = "0";
					if (tsca.getTextSearchConfigAttrId() != null) {
						textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
					}
					if (tsca.getBlinkRelationship() != null && tsca.getBlinkRelationship().getLinkRelationshipId() != null && tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0) {
						linkRelationshipIdStr = tsca.getBlinkRelationship().getLinkRelationshipId().toString();
					}
					if (tsca.getBformatAttr() != null && tsca.getBformatAttr().getFormatAttrId() != null && tsca.getBformatAttr().getFormatAttrId().intValue() > 0) {
						formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
					}
					if (tsca.getItemStateColumn() != null && tsca.getItemStateColumn().intValue() != 0) {
						itemStateColumnStr = tsca.getItemStateColumn().toString();
					}
					String searchTypeCodeStr = "-1";
					if (tsca.getSearchTypeCode() != null) {
						searchTypeCodeStr = tsca.getSearchTypeCode().toString();
					}
					String searchValueTypeStr = "";
					if (tsca.getSearchValueType() != null) {
						searchValueTypeStr = new StringBuilder("_SVT_").append(tsca.getSearchValueType()).append("_SVT_").toString();
					}
					attrValuesStr = new StringBuilder(String.valueOf(textSearchConfigAttrIdStr)).append(";").append(linkRelationshipIdStr).append("-").append(formatAttrIdStr).append("+").append(itemStateColumnStr).append(":").append(searchValueTypeStr).append(searchTypeCodeStr).append(",").append(tsca.getDefaultValue()).toString();
					if (tsca.getSearchTypeCode() != null && tsca.getSearchTypeCode().intValue() == 22) {
						attrValuesStr = new StringBuilder(String.valueOf(attrValuesStr)).append("&").append(tsca.getDefaultValue2()).toString();
					}
					
					addHash.put(new StringBuilder("REPLACE_ALL_UI_TXT_SEARCH_CONFIG_ATTR_VALUES_").append(num).toString(), attrValuesStr);
					num++;
				}
			}			
			//3. Saved Set
			BsavedSet savedSet = null;
			if (savedSetId != null){
				savedSet = saf_.getSavedSet(savedSetId, bs);
				if (savedSet == null)
					throw new ObjNotFoundException("Savedset", savedSetId);
			}
			if (savedSet != null && savedSet.getSavedSetId() != null){
				addHash.put("_SAVED_SET_ID", savedSet.getSavedSetId().toString());
			}
			String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
			job.setAdditionalXmlData(addXML);
		}catch (Exception e){
			job.setAdditionalXmlData(new String());
		}
		
		
		BjobHistory replaceAllHistoryVO = new BjobHistory();
		replaceAllHistoryVO.setJobDate(ts);
		replaceAllHistoryVO.setUserLogin(bs.getBuser().getLogin());
		replaceAllHistoryVO.setUserId(bs.getBuser().getUserId());
		replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_QUEUE);
		replaceAllHistoryVO.setNumInserts(new Long(0));
		replaceAllHistoryVO.setNumUpdates(new Long(0));
		replaceAllHistoryVO.setNumDeletes(new Long(0));
		replaceAllHistoryVO.setNumErrors(new Long(0));
		replaceAllHistoryVO.setProcessingCount(new Long(0));
		replaceAllHistoryVO.setTotalItems(new Long(0));
		replaceAllHistoryVO.setLogfile(" ");
		replaceAllHistoryVO.setJobTypeCode(Integer.toString(29));
		job.setBmasterRepository(repo.getMasterRepository());
		replaceAllHistoryVO.setBmasterRepository(repo.getMasterRepository());	
		job = jf_.storeJobAndJobHistory(job, replaceAllHistoryVO, bs);
		jobId = job.getJobId();
		return jobId;		
		
	}

	private void doReplaceSelectedItems(MasterDetailObject repo, String searchValue, String replaceValue, List<Long> itemIds,ArrayList<BformatAttr> selectedFormatAttrList, RestConstants.SearchAndReplaceOption option, Bsession bs) throws Exception{
        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
        new OrderedHashMap<>();
        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(repo.getMasterRepository().getBprofile(), bs);
        boolean curItemTaxOwnerMatchUserIdFlag = false;
        AttrSecurityObject aso = null;
        long noUpdatePermissionCount = 0;
		for (Long itemId : itemIds){
		   CustomRepositoryItem curItem = rdf_.getItem(itemId, repo, bs);
		   if (curItem == null)
			   throw new ObjNotFoundException("Item", itemId);
		   Iterator<BformatAttr> selectedFormatAttrIterator = selectedFormatAttrList.iterator();
			String sysId = "";
			HashMap<String, CustomFormatAttrValue> updatedItemMap = new HashMap<String, CustomFormatAttrValue>();
			HashMap<String, CustomFormatAttrValue> curItemMap = curItem.getItemMap();
			curItemTaxOwnerMatchUserIdFlag = true;
			noUpdatePermissionCount = 0;
			while (selectedFormatAttrIterator.hasNext()){
				BformatAttr formatAttr = selectedFormatAttrIterator.next();
				if (!curItemTaxOwnerMatchUserIdFlag) {
					if (attrSecurityMap != null) {
				        aso = attrSecurityMap.get(formatAttr.getFormatAttrId());
					}
					if (aso != null && !aso.getCanWrite() && aso.getCanOwnerWrite()) {
						noUpdatePermissionCount++;
						continue;
					}
				}
				sysId = new StringBuilder("F_").append(formatAttr.getFormatAttrId().toString()).toString();
				CustomFormatAttrValue  formatAttrValue = null;
				if(option == RestConstants.SearchAndReplaceOption.REPLACE){
				    formatAttrValue = new CustomFormatAttrValue(sysId, replaceValue);
				}
				else{//IGNORE CASE
				    formatAttrValue = curItem.getItemMap().get(sysId);
				    if (formatAttrValue != null && formatAttrValue.getValue() != null && !formatAttrValue.getValue().equals("")){
				        formatAttrValue.setValue(formatAttrValue.getValue().replaceAll(new StringBuilder("(?i)").append(Pattern.quote(searchValue)).toString(), Matcher.quoteReplacement(replaceValue)));
				    }
				}
			    updatedItemMap.put(sysId, formatAttrValue);
			    curItemMap.put(sysId, formatAttrValue);							    
			}
			if (selectedFormatAttrList.size() != noUpdatePermissionCount) {
    			curItem.setItemMap(updatedItemMap);
    			try {
    				curItem = RepositoryItemFacade.getInstance().storeItem(curItem, (envMgr.isAllowEventHandlerForRepo(repo.getEventHandlerProfile())), bs);
    				getLogger().info(new StringBuilder("The value of curItem in doReplaceSelectedItems() is -").append(curItem.getRepositoryId()).toString());				
    			}catch (Exception ex){
    				throw ex;
    			}
    			if (curItem != null) {
    				curItem.setItemMap(curItemMap);
    			}
    			try {
    				baseCatalog.validateItem(curItem, repo, bs);
    			} catch (Exception ex) {
    				throw ex;
    			}
			}
		}
	}

	/**
	 * Exports items with the publish template when a template context or publish ID is given,
	 * otherwise without a template.
	 * @param itemExportParam
	 * @param bs
	 * @return the export job ID
	 * @throws InvalidParamException if neither a template nor a repository ID is given
	 */
	public Long exportItems(ItemExportParamDTO itemExportParam, Bsession bs) throws Exception {	
		Long jobId = null;
		if (itemExportParam.getPubContextId() != null || itemExportParam.getEnablePubId() != null){
			jobId = exportItemWithTemplate(itemExportParam, bs);
		}else{
			if (itemExportParam.getRepositoryId() == null)
				throw new InvalidParamException("Either Publish template ID or repository ID is required");
			jobId = exportItemWithoutTemplate(itemExportParam, bs);
		}
		return jobId;
	}

	/**
	 * Builds the publicationSpecification XML from the request and queues a publish job for it,
	 * returning the job id.
	 */
	private Long exportItemWithTemplate(ItemExportParamDTO itemExportParam, Bsession bs)  throws Exception { 
		boolean savedSetOrSearchConfig = false; //by default no saved set and no search config yet
		String publishInputFQName = null;			// these two values in createPublishJob
		String publishSchedule = null;				// calls are null here
		StringBuffer publishXMLSpecBuf = new StringBuffer();
		Long enablePutId = null;
		
		Long pubContextId = itemExportParam.getPubContextId();
		// A non-zero enablePubId wins: the template comes from that enable publish's export
		// template, and a zero id counts as absent. Giving both ids is rejected.
		if( itemExportParam.getEnablePubId() != null && itemExportParam.getEnablePubId().longValue() != 0 ) {
			enablePutId = itemExportParam.getEnablePubId();
			//only one of enablePubId and pubContextId may be given
			if( itemExportParam.getPubContextId() != null && itemExportParam.getPubContextId().longValue() != 0 ) 
				throw new InvalidParamException("EnablePubId and PubContextId can not be specified at the same time.");
			
			BenablePub enablePub = pubf_.getEnablePub(enablePutId, bs);
			if( enablePub == null ) 
				throw new ObjNotFoundException("Enable Publish", enablePutId, "itemExportParamDTO");
			
			pubContextId = enablePub.getExportTemplateId();
		}
		
		BpubContext pubContextObj = PubFacade.getInstance().getPubContext(pubContextId, false, bs);	
		if( pubContextObj == null ) {
			throw new ObjNotFoundException("Publish template", itemExportParam.getPubContextId(), "itemExportParamDTO");
		}	
		
		if( pubContextObj.getBpubContextMapReps() == null || pubContextObj.getBpubContextMapReps().size() == 0 ) {
			throw new ObjNotFoundException("Repository", "Publish template", pubContextObj.getName());
		} else {
			// Only the first repository mapped to the template is used; the job and any temporary
			// saved set belong to it.
			BpubContextMapRep pubContextMapRep = pubContextObj.getBpubContextMapReps().iterator().next();
 			
			MasterDetailObject mro = rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(), bs);
			if( mro == null ) {
				throw new ObjNotFoundException("Repository", pubContextObj.getBmasterRepository().getRepositoryId(), "itemExportParamDTO");
			}
		
			BmasterRepository repo = mro.getMasterRepository();
			String publishName = null;
			
			// default jobs get a name built from the template name and a timestamp
			if(itemExportParam.isDefaultJobInd()){
				StringBuffer dateBuf = new StringBuffer();
				StringBuffer timeBuf = new StringBuffer();		
						
				WebAppHelperUtil.getDateTimeString(dateBuf, timeBuf, System.currentTimeMillis(), bs);
				String tStampStr = dateBuf.toString()+"_"+timeBuf.toString();
				// Slashes and colons become underscores because the name is later used in output
				// file names.
				tStampStr = tStampStr.replace('/', '_');
				tStampStr = tStampStr.replace('/', '_');
				tStampStr = tStampStr.replace(':', '_');
				
				publishName = "DEF_Export_"+pubContextObj.getName()+"_"+tStampStr;
			}
			else
				publishName = itemExportParam.getPublishName();
			
			//publication spec
			publishXMLSpecBuf.append("<publicationSpecification>");	
			
			if( enablePutId != null ) {
				publishXMLSpecBuf.append("<" + "enablePublication" + " Id=\""+enablePutId+"\">");
				publishXMLSpecBuf.append("</" + "enablePublication" + ">");
			}
			else {
				publishXMLSpecBuf.append("<" + "publicationContext" + " publicationContextId=\""+itemExportParam.getPubContextId()+"\">");
				publishXMLSpecBuf.append("</" + "publicationContext" + ">");
			}
			
			// Empty language names are skipped, but an unknown name aborts the whole export before
			// any job is created.
			if( itemExportParam.getLanguageList() != null && itemExportParam.getLanguageList().size() != 0 ) {
				for( String lang : itemExportParam.getLanguageList() ) {
					if( lang != null && lang.length() != 0 ) {
						Blanguage langObj = af_.getLanguage(lang, bs);
						if( langObj == null ) 
							throw new InvalidParamException("Language not found for name: " + lang);
						
						// add language Id
						publishXMLSpecBuf.append("<" + "language" + " Id=\""+langObj.getLanguageId()+"\">");
						publishXMLSpecBuf.append("</" + "language" + ">");
					}
				}
			}
			
			//get data type
			publishXMLSpecBuf.append("<" + "dataType" + " type=\""+(itemExportParam.isExportProdDataInd() ? "Production" : "Staging") +"\">");
			publishXMLSpecBuf.append("</" + "dataType" + ">");
			
			String encoding = "DEFAULT";
			if( itemExportParam.getOutputEncoding() != null && itemExportParam.getOutputEncoding().trim().length() != 0 )
				encoding = itemExportParam.getOutputEncoding().trim();
				
			// A blank or "DEFAULT" (any case) encoding falls back to configuration, US-ASCII if
			// unset. Type code 0 overrides it with the InDesign setting, and a blank setting there
			// becomes UTF-16.
			if( encoding.equalsIgnoreCase("DEFAULT") ) {
				encoding = envMgr.getConfig("publish.output.encoding", "US-ASCII"); //default encoding
				
				if( pubContextObj.getTypeCode().intValue() == 0 ) //for indesign publish template
				{
					encoding = envMgr.getConfig("publish.output.encoding.indesign", "UTF-16"); //default encoding for indesign publishing
					if( encoding == null || encoding.trim().equals("") || encoding.trim().equals(" ") ) {
						encoding = "UTF-16";
					}
				}
			}
			
			publishXMLSpecBuf.append("<outputEncoding>");
			// Ampersand is escaped first so the entities added by the later replacements are not
			// escaped a second time.
			publishXMLSpecBuf.append(encoding.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			publishXMLSpecBuf.append("</outputEncoding>");
				
			//print hierarchy
			if( itemExportParam.getPrintHierarchyId() != null && itemExportParam.getPrintHierarchyId().intValue() != 0 ) {
				Long codeSetId = itemExportParam.getPrintHierarchyId();
				Long fmtAttrId = itemExportParam.getPrintHierarchyAttributeId();
				
				publishXMLSpecBuf.append("<" + "printHierarchy" + " Id=\""+codeSetId+"\">");
				if( fmtAttrId != null && fmtAttrId.intValue() != 0 ) {
					publishXMLSpecBuf.append("<formatAttrId>");
					publishXMLSpecBuf.append(fmtAttrId);
					publishXMLSpecBuf.append("</formatAttrId>");
				}
				publishXMLSpecBuf.append("</" + "printHierarchy" + ">");				
			}
				
			//pending value as of date
			// convert UI date-time format
			String asOfDateStr = itemExportParam.getAsOfDatetime();
			if( asOfDateStr != null )  
				asOfDateStr = asOfDateStr.trim();
			
			// Parse errors from the input format propagate and abort the export. The date is
			// rewritten as yyyy-MM-dd HH:mm:ss in the JVM default time zone.
			if( asOfDateStr != null && !asOfDateStr.equals("") ) {
				Date asOfDate = ControllerUtil.getInputDateTimeFormat().parse(asOfDateStr);
				long milis = asOfDate.getTime();
				String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";				
				SimpleDateFormat sDateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(); 								
				String adOfdateTimeStr = WebAppHelperUtil.getDateTimeString(milis, dateTimeFormat, sDateFormat.getTimeZone(), bs); 
				
				publishXMLSpecBuf.append("<pendingValuesAsOfDate>");
				publishXMLSpecBuf.append(adOfdateTimeStr);
				publishXMLSpecBuf.append("</pendingValuesAsOfDate>");
			}
			
			//transmission id
			if (itemExportParam.getTransmissionId() != null && itemExportParam.getTransmissionId().intValue() != 0) {
				publishXMLSpecBuf.append("<transmisionId>");
				publishXMLSpecBuf.append(itemExportParam.getTransmissionId().toString());
				publishXMLSpecBuf.append("</transmisionId>");
			}
			
			
			//output of null attribute values
			if( (pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 1) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 22) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 11) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 12) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 13) ){
				if( itemExportParam.isOutputNullValueInd() )
					publishXMLSpecBuf.append("<outputNullAttrValue>yes</outputNullAttrValue>");
				else
					publishXMLSpecBuf.append("<outputNullAttrValue>no</outputNullAttrValue>");
			}
			
			//image
			publishXMLSpecBuf.append("<image>");
			
			// For these type codes only the image zip flag is written; image type and context
			// filters apply only to other types and only with includeImageAttrsInd. The image
			// element is always written, even when empty.
			if( (pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 3) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 1) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 22) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 11) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 12) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 13) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 4) ||
					(pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 5) ) {				
				
				if( itemExportParam.isCreateImagePackageInd() ) {
					publishXMLSpecBuf.append("<createImageZip>yes</createImageZip>");
				}			
			} else if( itemExportParam.isIncludeImageAttrsInd() ) {
				
				List<String> codeList = itemExportParam.getImageTypeList();
				if( codeList != null ) {
					for( String code : codeList ) {
						// String.valueOf turns a null entry into the text "null"; quotes and
						// ampersands are escaped so the value stays a valid attribute.
						publishXMLSpecBuf.append("<type name=\""+String.valueOf(code).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")+"\">");
						publishXMLSpecBuf.append("</type>");
					}
				}
				
				codeList = itemExportParam.getImageContextList();
				if( codeList != null ) {
					for( String code : codeList ) {
						publishXMLSpecBuf.append("<" + "context" + " name=\""+String.valueOf(code).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")+"\">");
						publishXMLSpecBuf.append("</" + "context" + ">");
					}
				}
				
				if( itemExportParam.isCreateImagePackageInd() ) {
					publishXMLSpecBuf.append("<createImageZip>yes</createImageZip>");
				}
				
			} 
			
			publishXMLSpecBuf.append("</image>");
			
			//saved set type
			publishXMLSpecBuf.append("<" + "savedSetType" + " type=\""+(itemExportParam.isProdSavedSetInd() ? "Production" : "Staging") +"\">");
			publishXMLSpecBuf.append("</" + "savedSetType" + ">");
			
			//XLSX
			if( (pubContextObj.getTypeCode() != null && pubContextObj.getTypeCode().intValue() == 5)&& 
					(pubContextObj.getBpubContextGroup().getGroupType() != null) &&
					(pubContextObj.getBpubContextGroup().getGroupType().intValue() == 0) && 
					(itemExportParam.getXlsxWithFormatInd() != null) &&
					(itemExportParam.getXlsxWithFormatInd().equals("1") )) {

				publishXMLSpecBuf.append("<xlsxWithFormatInd>1</xlsxWithFormatInd>");
	
			}
			
			//saved set
			Long savedSetId = null;
			boolean isSavedSetTemp = false;
			// A non-empty item id list becomes a new saved set, created now, before the job
			// exists, and marked temp="true" in the spec.
			if( itemExportParam.getItemIdList() != null && itemExportParam.getItemIdList().size() != 0 ) {
				isSavedSetTemp = true;
				BsavedSet ss = saf_.createSavedSetAndAddItems(repo, itemExportParam.getItemIdList() , true, bs);
				savedSetId = ss.getSavedSetId();
			}
			
			//search config or alternative advanced search 
			List<BtextSearchConfig> textSearchList = getTextSearchConfigListFromSearchParam(itemExportParam, mro, bs);
			if( textSearchList != null && textSearchList.size() != 0 ) {
				savedSetOrSearchConfig = true;
				String xmlStr = EPIMUtility.convertTextSearchConfigListToXmlStr(textSearchList);
				publishXMLSpecBuf.append(xmlStr);
			}
			
			if( savedSetId != null ) {
				savedSetOrSearchConfig = true;
				if(isSavedSetTemp) {
					publishXMLSpecBuf.append("<" + "savedSet" + " Id=\""+savedSetId+"\" temp=\"true\" >");
					publishXMLSpecBuf.append("</" + "savedSet" + ">");
				}
				else {
					publishXMLSpecBuf.append("<" + "savedSet" + " Id=\""+savedSetId+"\">");
					publishXMLSpecBuf.append("</" + "savedSet" + ">");
				}
			}
			
			// Listed saved set ids are written as given, with no lookup here; a non-null but empty
			// list adds nothing and leaves the filter flag unchanged.
			if( itemExportParam.getSavedSetIdList() != null ) {
				for( Long curSavedSetId : itemExportParam.getSavedSetIdList() ) {
					savedSetOrSearchConfig = true;
					
					publishXMLSpecBuf.append("<" + "savedSet" + " Id=\""+curSavedSetId+"\">");
					publishXMLSpecBuf.append("</" + "savedSet" + ">");
				}
			}
			
			// output targets
			if(itemExportParam.isCreateTableInd()){
				publishXMLSpecBuf.append("<output>");
				publishXMLSpecBuf.append("<toFile>yes</toFile>");
				publishXMLSpecBuf.append("<toTable>yes</toTable>");
				publishXMLSpecBuf.append("</output>");
			}
			else{
				publishXMLSpecBuf.append("<output>");
				publishXMLSpecBuf.append("<toFile>yes</toFile>");
				publishXMLSpecBuf.append("<toTable>no</toTable>");
				publishXMLSpecBuf.append("</output>");
				
			}
			
			// get publish plan script of the first plan with the given name
			if( itemExportParam.getPubPlanName() != null && itemExportParam.getPubPlanName().trim().length() != 0) {
				// Only the first plan whose name matches exactly, case included, is used; no match
				// writes no scriptFile and raises no error.
				ArrayList<PubPlanObject> planObjList = pif_.getPubPlanForContext(pubContextObj.getName(), bs );
				
				if( planObjList != null && planObjList.size() != 0 ) {    
					Iterator<PubPlanObject> iter = planObjList.iterator();
					while (iter.hasNext()) {
						PubPlanObject planObj =iter.next();
						if( itemExportParam.getPubPlanName().equals(planObj.getName()) ) {
							publishXMLSpecBuf.append("<" + "scriptFile" + ">" + planObj.getScript() + "</" + "scriptFile" + ">");
							break;
						}
					}
				}
			}
			
			//all items
			if( savedSetOrSearchConfig == false ) {
				publishXMLSpecBuf.append("<allItemsInd>");
				publishXMLSpecBuf.append("yes");
				publishXMLSpecBuf.append("</allItemsInd>");
			}
			
			publishXMLSpecBuf.append("</publicationSpecification>");
			
			//and do the publish
			getLogger().fine("publishXMLSpecBuf = " + publishXMLSpecBuf.toString() );
			// Input file and schedule are always null from this path, so the input file check in
			// createPublishJob is skipped.
			return createPublishJob(publishName, publishInputFQName, publishXMLSpecBuf.toString(), publishSchedule, repo, itemExportParam.getTransmissionId(), bs );
		}
	}	

	/**
	 * Checks the output, log and job directories and the spec first, so bad configuration fails
	 * before a job row is written. Returns the new job id.
	 */
	private Long createPublishJob(String publishName, String publishInputFQName, String publishSpec, String publishSchedule, BmasterRepository repo, Long transmissionId, Bsession bs ) throws Exception {
		if ( (publishInputFQName != null) && (publishInputFQName.length() != 0) ) { 
			File file = new File(publishInputFQName);
			if ( ! file.exists()) {
				getLogger().severe("Publish input file "+ publishInputFQName + " does not exist.");
				throw new RemoteException("Publish input file "+ publishInputFQName + " does not exist.");
			}
		}
			

		// Check the output and log directories before adding the publish job into job table
		File publishOutputDir = new File(publishOutputPath);
		if(!publishOutputDir.exists()){
			getLogger().severe("Publish output directory "+ publishOutputPath + " does not exist.");
			throw new RemoteException("Publish output directory "+ publishOutputPath + " does not exist.");
		}
		
        File publishLogDir = new File(publishLogPath);
		if(!publishLogDir.exists()){
			getLogger().severe("Publish log directory "+ publishLogPath + " does not exist.");
			throw new RemoteException("Publish log directory "+ publishLogPath + " does not exist.");
		}
		
		if ( (publishSpec != null) && (publishSpec.length() != 0) ) {
			getLogger().fine("  publishName:" + publishName );
			getLogger().fine("  publishInputFQName:" + publishInputFQName );
			getLogger().fine("  publishSpec:" + publishSpec );
			getLogger().fine("  publishSchedule:" + publishSchedule );
		} else {
			getLogger().severe("Publish parameter is null.  Nothing to publish.");
			throw new RemoteException("Publish parameter is null.  Nothing to publish.");
		}
			

		// create a new job with publish spec
		File jobDir = new File(jobDirPath);
		// The job directory must be an existing writable directory; the output and log paths are
		// only checked for existence.
		if ( !(jobDir.isDirectory() && jobDir.canWrite()) ) {
			getLogger().severe("Job directory '" + jobDir + "' is invalid or not accessible");
			throw new RemoteException("Job directory '" + jobDir + "' is invalid or not accessible");
		}
		Bjob job = new Bjob();
		
		// create a new job history
		BjobHistory bPublishHistory = new BjobHistory();
		
		//Set other default values
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		if(job.getNextExecutionTime() == null) 	job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));	
		// Type code 37 is used for both the job and its history; keep the two in step.
		job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);
		job.setBmasterRepository(repo);
		job.setTransmitFileInd(transmissionId);
		
		// Additional XML Data: publication name, publish file spec
		HashMap<String, String> addHash = new HashMap<String, String>();
		
		
		addHash.put("publicationName", publishName);
		addHash.put("publicationInputFQName", publishInputFQName);
		addHash.put("publicationSpec", publishSpec);
		String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
		job.setAdditionalXmlData(addXML);
		
		// set the app server url in bPublishHistory
		bPublishHistory.setAppserverJndi(jbossContextUrl);
		
		// job history data
		bPublishHistory.setJobDate(new Timestamp(System.currentTimeMillis()));
		bPublishHistory.setUserLogin(bs.getBuser().getLogin());
		bPublishHistory.setUserId(bs.getBuser().getUserId());
		// The job is queued with a placeholder log name, which is replaced once the job id is
		// known.
		bPublishHistory.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_QUEUE);//set to queued status
		bPublishHistory.setLogfile(" ");
		
		bPublishHistory.setNumDeletes(new Long(0));
		bPublishHistory.setNumErrors(new Long(0));		
		bPublishHistory.setNumInserts(new Long(0));
		bPublishHistory.setNumUpdates(new Long(0));
		bPublishHistory.setJobTypeCode(Integer.toString(37));

		bPublishHistory.setBmasterRepository(repo);
	
		// Now create a new job
		job = jf_.storeJobAndJobHistory(job, bPublishHistory, bs);
		
		// file names are <prefix><jobId>_<publishName>
		String fileName = publishPrefix + job.getJobId();
		if( publishName != null && publishName.length() != 0) {
			fileName += "_" + publishName;			
		}
		//replace /() etc with _
		fileName = FileUtility.getValidFileNameAndTableName(fileName);
		
		//log file name will be the same regardless to output format
		File logFile = FileUtility.generateFile(publishLogPath, fileName, "log", false, "_");
		bPublishHistory.setLogfile(logFile.getName());
		
		// Output is always written to a file, always with a CSV extension.
		boolean outputToFile = true;
		if( outputToFile ) {
			//extension can only be CSV
			File outFile = FileUtility.generateFile(publishOutputPath, fileName, "csv", false, "_");
			if( outFile == null ) {
				String fullFileName = publishOutputPath + fileName + ".csv";
				getLogger().severe("Error create publication output file " + fullFileName);
				throw new RemoteException("Error create publication output file " + fullFileName);				
			}
			bPublishHistory.setFilename(outFile.getName());
		}

		// store the job history with the file names
		HistoryFacade.getNewInstance().storeJobHistory(bPublishHistory, bs);
		
		return job.getJobId();
	}

	/**
	 * Builds and queues an export job of type 12 for the repository and returns its job id, or
	 * null if the job was not stored.
	 */
	private Long exportItemWithoutTemplate(ItemExportParamDTO itemExportParam, Bsession bs) throws Exception {
		MasterDetailObject mro = rf_.getMasterDetail(itemExportParam.getRepositoryId(), bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", itemExportParam.getRepositoryId(), "itemExportParamDTO");

		BmasterRepository repo = mro.getMasterRepository(); 
		boolean allItemInd = false;
		// A null or empty item list means the whole repository is exported.
		if (itemExportParam.getItemIdList() == null || itemExportParam.getItemIdList().size() == 0)
			allItemInd = true;
		// create bjob object to be persisted to db
		Bjob job = new Bjob();
		// The job start time and the history job date share this timestamp so the two records
		// match.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		job.setBmasterRepository(repo);
		job.setNextExecutionTime(new java.sql.Timestamp(System.currentTimeMillis()));
		// The type code must be the same as the one set on the history record below.
		job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_EXPORT));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);
		// A transmission id of 0 is treated as no transmission.
		if (itemExportParam.getTransmissionId() == null || itemExportParam.getTransmissionId().intValue() == 0)
			job.setTransmitFileInd(null);
		else
			job.setTransmitFileInd(itemExportParam.getTransmissionId());

		// file name for export file; generated from the configured prefix when not given
		String filename = itemExportParam.getExportFileName();
		if (filename == null || filename.length()==0) {
			// With prefix "export" and repository "Parts" this gives "export-Parts", which is then
			// made a valid file name and unique in the output path.
			String startFileName = exportPrefix + (repo.getName() != null ? "-"+repo.getName() : "");
			startFileName = FileUtility.getValidFileName(startFileName);
			File theFile = FileUtility.generateUniqueFile(exportOutputPath, startFileName, exportExt);
			// Keeps all but the last four characters, so it relies on a three-character exportExt
			// plus the dot: "export-Parts.csv" becomes "export-Parts".
			filename = theFile.getName().substring(0, theFile.getName().length()-4);
		}

		// export file format
		EPIMConstants.getFileFormatByName(exportDefaultFileFormat);

		JobXmlObj jobXmlObj = new JobXmlObj();
		jobXmlObj.setFileName(filename);

		HashMap<String, Object> dataHash = new HashMap<String, Object>();

		List<BtextSearchConfig> textSearchList = getTextSearchConfigListFromSearchParam(itemExportParam, mro, bs);
		// Text search criteria apply only when all items are exported. Keys are numbered from 1
		// for each config, e.g. "_TSC_ID_1", "_AND_IND_1" and "_TSC_ATTR_VALUES_1".
		if (allItemInd && textSearchList!=null) {
			int i=0;
			for(BtextSearchConfig textSearchConfig : textSearchList) {
				i++;
				dataHash.put("_TSC_ID_"+i, textSearchConfig.getTextSearchConfigId());
				String andStr = "0";
				if (textSearchConfig!=null && textSearchConfig.getAndOrInd() !=null && textSearchConfig.getAndOrInd().intValue()==1) {
					andStr = "1";
				}
				dataHash.put("_AND_IND_"+i, new Long(andStr));
				String[] attrValuesStrArray = EPIMUtility.constructAttrValuesStrArray(textSearchConfig);
				dataHash.put("_TSC_ATTR_VALUES_"+i, attrValuesStrArray);
			}
		}

		// user preference id, otherwise projection flag 3
		Long prefId = itemExportParam.getUserPreferenceId();
		// A preference id of 0 or less counts as missing.
		if (prefId != null && prefId.intValue() >0) {
			jobXmlObj.setUserPreferenceId(prefId);
		}
		else {
			dataHash.put("_PROJECTION_FLAG", new Long(3));
		}

		if (itemExportParam.getLanguageList() != null && itemExportParam.getLanguageList().size()!=0) {
			// Only the first language is used. The default language adds no "_LANGUAGE_ID".
			String langExt = itemExportParam.getLanguageList().get(0);
			if (langExt != null && langExt.length() != 0) {
				Blanguage lang = AdminFacade.getNewInstance().getLanguage(langExt, bs);
				if (lang == null) {
					throw new ObjNotFoundException("Language", langExt);
				}
				if (lang.getDefaultInd() == null || lang.getDefaultInd().longValue() != 1)
					dataHash.put("_LANGUAGE_ID", lang.getLanguageId()+"");
			}
		}
		
		// savedset id
		if (itemExportParam.getSavedSetIdList() == null || itemExportParam.getSavedSetIdList().size()==0) {
			jobXmlObj.setSavedSetId(null);
		}
		else {
			// Only the first saved set id is used.
			jobXmlObj.setSavedSetId(itemExportParam.getSavedSetIdList().get(0));
		}
		
		// Selected items go into a temporary saved set, and its id replaces any saved set id set
		// above; "_TEMP_SS" marks that set as temporary.
		if (!allItemInd && itemExportParam.getItemIdList() != null && itemExportParam.getItemIdList().size()!=0) {
			BsavedSet ss = SavedSetFacade.getInstance().createSavedSetAndAddItems(repo, itemExportParam.getItemIdList(), true, bs);
			jobXmlObj.setSavedSetId(ss.getSavedSetId());
			dataHash.put("_TEMP_SS", "yes");
		}

		dataHash.put("_ATTACHMENT_IND", itemExportParam.isAttachmentInd() ? "1" : "0");

		// encoding: index into the ordered encoding name list
		if (itemExportParam.isQuickInd()) {
			String defEncodingName = envMgr.getConfig("default.encoding", "UTF-16");
			// In quick mode a configured encoding that is not in the list falls back to index 1,
			// while the non-quick branch below falls back to index 0.
			int defEncodingId = 1;
			for(int i=0; i<EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
				if (defEncodingName.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
					defEncodingId = i;
					break;
				}
			}
			dataHash.put("_ENCODING", String.valueOf(defEncodingId));
		}
		else {
			int encoding = 0;  // default
			if (itemExportParam.getOutputEncoding() != null && itemExportParam.getOutputEncoding().trim().length() != 0) {
				for(int i=0; i<EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
					if (itemExportParam.getOutputEncoding().equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
						encoding = i;
						break;
					}
				}
			}
			dataHash.put("_ENCODING", encoding+"");
		}
		// Format codes: 1 is xls, 2 xml, 3 db, 4 xlsx, 8 xlsx with data formatting, 9 json with
		// data formatting; null or any other code gives csv.
		if (itemExportParam.getExportFileFormatCode() == null) {
			dataHash.put("_FILE_FORMAT", "csv");
		}		
		else if (itemExportParam.getExportFileFormatCode().intValue() == 1) {
			dataHash.put("_FILE_FORMAT", "xls");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 4) {
			dataHash.put("_FILE_FORMAT", "xlsx");
	
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 8) {
			dataHash.put("_FILE_FORMAT", "xlsx");
			dataHash.put("_DATA_FORMAT_IND", "1");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 2) {
			dataHash.put("_FILE_FORMAT", "xml");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 3) {
			dataHash.put("_FILE_FORMAT", "db");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 9) {
			dataHash.put("_FILE_FORMAT", "json");
			dataHash.put("_DATA_FORMAT_IND", "1");
		}
		else {
			dataHash.put("_FILE_FORMAT", "csv");
		}

		// export link items
		boolean exportLinkItemsInd = itemExportParam.isExportLinkedItemInd();
		if (exportLinkItemsInd == true)
			dataHash.put("_EXCLUDE_LINKS", "1");
		else
			dataHash.put("_EXCLUDE_LINKS", "0");

		// pending request date
		String asOfDateStr = itemExportParam.getAsOfDatetime();
		if (asOfDateStr != null) asOfDateStr = asOfDateStr.trim();
		if (asOfDateStr != null && !asOfDateStr.equals("")) {
			// An input that does not match the controller's input format throws, and no job is
			// created.
			Date asOfDate = ControllerUtil.getInputDateTimeFormat().parse(asOfDateStr);
			long milis = asOfDate.getTime();
			String dateTimeFormat = "MM/dd/yyyy HH:mm:ss";
			// The value is reformatted as MM/dd/yyyy HH:mm:ss in the time zone of the JVM's
			// default date-time format.
			SimpleDateFormat sDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
			String adOfdateTimeStr = WebAppHelperUtil.getDateTimeString(milis, dateTimeFormat, sDateFormat.getTimeZone(), bs);
			dataHash.put("_PEND_RQST_DATE", adOfdateTimeStr);
		}

		// links export
		if (itemExportParam.getLinkRelationshipId() != null && itemExportParam.getLinkRelationshipId().intValue()!=0) {
			jobXmlObj.setLinkRelationshipId(new Long(itemExportParam.getLinkRelationshipId()));
			dataHash.put("_TAX_NODE", itemExportParam.getExtTaxonomyNodeVal());

			if (itemExportParam.isIncludeExtendedAttrInd())
				dataHash.put("_INCLUDE_EXT_ATTRS", "1");
			else
				dataHash.put("_INCLUDE_EXT_ATTRS", "0");
		}
		
		if (itemExportParam.isSeparateFilesForDynAttrInd()) {
			dataHash.put("_SEPARATE_DYN_ATTRS", "1");
		}
		else {
			dataHash.put("_SEPARATE_DYN_ATTRS", "0");
		}
		
		

		// Every dataHash entry has to be put before this point, because line 242 turns the object
		// into the job's XML right after.
		jobXmlObj.setDataHash(dataHash);
		job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

		// Now add a history record to track the status of the job
		BjobHistory exportHistory = new BjobHistory();
		exportHistory.setBmasterRepository(repo);
		exportHistory.setJobDate(ts);
		exportHistory.setUserLogin(bs.getBuser().getLogin());
		exportHistory.setUserId(bs.getBuser().getUserId());
		exportHistory.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
		exportHistory.setLogfile(" ");
		exportHistory.setFilename(itemExportParam.getExportFileName());
		exportHistory.setProcessingCount(new Long(0));
		exportHistory.setTotalItems(new Long(0));
		exportHistory.setNumItemErrors(new Long(0));
		exportHistory.setJobTypeCode(Integer.toString(12));
		// create the job
		Bjob theJob = jf_.storeJobAndExportHistory(job, exportHistory, bs);
		Long returnJob = null;
		// A job that was not stored or has no positive id gives null, and the pending request set
		// below is then never created.
		if(theJob==null || theJob.getJobId()==null || theJob.getJobId().longValue()<=0) {
			return returnJob;
		}
		returnJob = theJob.getJobId();
		
		// Named event ids are attached only to a job that was stored.
		if (itemExportParam.getNamedEventIdList() == null || itemExportParam.getNamedEventIdList().size()<=0) {
			return returnJob;
		}
		
		// added pending request ids to jobset
		BjobObjectSet jos =new BjobObjectSet();
		jos.setObjectName("BpendingRequest");
		jos.setBjob(theJob);
		jos.setTemporaryInd(new Long(1));
		// The set is stored first so that it has an id for addItemsToJobObjectSet below.
		jos = JobsFacade.getInstance().storeJobObjectSet(jos, bs);
		
		ArrayList<Long> objectIdList = new ArrayList<Long>();
		Iterator<Long> iter = itemExportParam.getNamedEventIdList().iterator();
		while(iter.hasNext()) {
			Long id = iter.next();
			objectIdList.add(id);
		}
		
		JobsFacade.getInstance().addItemsToJobObjectSet(objectIdList, jos.getJobObjectSetId(), bs);
		
		return returnJob;
	}

//	sortBy
	public ArrayList<ItemDiffDTO> getItemStageProdDiff(
			Long itemId, 
			Long diffType, 
			Long categoryFilter,
			String groupFilter,
			String attrFilter,
			String sortBy,
			Bsession bs) throws Exception {
		
		// Returns an empty list when no differences come back or when every entry is filtered out.
		ArrayList<ItemDiffDTO> itemDiffList = new ArrayList<ItemDiffDTO>();
		
		// A null or 0 item id is rejected before any lookup.
		if (itemId == null || itemId.intValue() ==0) {
			throw new InvalidParamException("Item id is empty.");
		}
		
		BmasterRepositoryItem mItem = rdf_.getItem(itemId, bs);
		if (mItem == null)
			throw new ObjNotFoundException("Item", itemId);
		
		// need to get source repository node setting.
		MasterDetailObject repoObj = RepositoryFacade.getInstance().getMasterDetail(mItem.getRepositoryId(), bs);
		if (repoObj.getMasterRepository().getStagingProdPartnerRepoId() == null) {
			throw new InvalidParamException("Repository "+repoObj.getMasterRepository().getName()+" does not have staging/production partner.");
		}
		boolean reverse = false;
		// Indicators 1 and 3 swap old and new values for display; 2, null or any other value keep
		// them as returned.
		if (repoObj.getMasterRepository().getStagingProductionInd() != null &&
				repoObj.getMasterRepository().getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_STAGING) {
			reverse = true;
		}
		if (repoObj.getMasterRepository().getStagingProductionInd() != null &&
				repoObj.getMasterRepository().getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_PRODUCTION) {
			reverse = false;
		}
		if (repoObj.getMasterRepository().getStagingProductionInd() != null &&
				repoObj.getMasterRepository().getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_ARCHIVE) {
			reverse = true;
		}
		ArrayList<RepositoryItemDiff> diffList = showProdStagDiff(
				repoObj.getMasterRepository().getRepositoryId(), 
				repoObj.getMasterRepository().getStagingProdPartnerRepoId(), 
				itemId, 
				sortBy, 
				bs);
		
		int catFilter = 0;
		if (categoryFilter != null)
			catFilter = categoryFilter.intValue();
		
		if (diffList != null) {
			for (Iterator<RepositoryItemDiff> it = diffList.iterator(); it.hasNext();) {
				RepositoryItemDiff item = it.next();
				boolean add = true;
				// A null value and an empty string count as equal.
				String oldVal = item.getOldValue() == null ? "" : item.getOldValue();
				String newVal = item.getNewValue() == null ? "" : item.getNewValue();
				// The same/different flag is worked out before the swap, and swapping cannot
				// change it.
				int diff = 0;
				if (oldVal.equals(newVal))
					diff = 0;
				else
					diff = 1;
				
				if (reverse) {
					String tmpVal = oldVal;
					oldVal = newVal;
					newVal = tmpVal;
				}
				
				// now do filters
				// diff
				int diffTypeValue = 0;
				if (diffType!=null) {
					diffTypeValue = diffType.intValue();
				}
				switch(diffTypeValue) {
					case 1:	// diff only
						if (diff == 1)
							add = true;
						else
							add = false;
						break;
					case 2:	// same only
						if (diff == 0)
							add = true;
						else
							add = false;
						break;
					default:
						add = true;
				}
				
				// if group filter applied, only keep items belonging to the group
				if (add && groupFilter != null) {
					if (groupFilter.equals(item.getGroup()))
						add = true;
					else
						add = false;
				}
				
				// if attribute filter applied, only keep attributes whose name starts with it
				if (add && attrFilter != null) {
					// The attribute filter is a case-insensitive prefix match on the name.
					if (item.getName().toLowerCase().startsWith(attrFilter.toLowerCase()))
						add = true;
					else
						add = false;
				}
				
				
				// Category codes map to orphan codes: 1 gives 0, 1 or 2; 2 gives 0; 3 gives 1; 4
				// gives 1 or 2; 5 gives 2; any other value keeps everything.
				if (add) {
					// category filter on the orphan attribute code
					switch(catFilter) {
						case 1:
							if (item.getOrphanAttr() == 0 || item.getOrphanAttr() == 1 || item.getOrphanAttr() == 2)
								add = true;
							else
								add = false;
							break;
						case 2:
							if (item.getOrphanAttr() == 0)
								add = true;
							else
								add = false;
							break;
							
						case 3:
							if (item.getOrphanAttr() == 1)
								add = true;
							else
								add = false;
							break;
						case 4:
							if (item.getOrphanAttr() == 1 || item.getOrphanAttr() == 2)
								add = true;
							else
								add = false;
							break;
						case 5:
							if (item.getOrphanAttr() == 2)
								add = true;
							else
								add = false;
							break;
						default:
							add = true;

					}
				}

				
				if (add) {
					ItemDiffDTO itemDiff = new ItemDiffDTO();
					itemDiff.setTab(item.getTab());
					itemDiff.setGroup(item.getGroup());
					itemDiff.setOldValue(oldVal);
					itemDiff.setNewValue(newVal);
					// The label gets the language in brackets when there is one, e.g.
					// "Color(French)".
					itemDiff.setAttibute(item.getName()+(item.getLanguageName() == null || "".equals(item.getLanguageName()) ? "" : "("+item.getLanguageName()+")"));
					itemDiffList.add(itemDiff);
				}
			}
		}
			
		return itemDiffList;
	}

	/**
	 * Builds one RepositoryItemDiff per attribute of item itemId in repoId, compared with its
	 * counterpart in corresRepoId, adds the extended attributes, then sorts by sortBy. Any
	 * exception is logged and the rows built so far are still sorted and returned, so a failure
	 * gives a partial or empty list, never null.
	 */
	private ArrayList<RepositoryItemDiff> showProdStagDiff(Long repoId, Long corresRepoId, Long itemId, String sortBy, Bsession bs) {
		
		CustomRepositoryItem i1, i2;
		Long i2ItemId;
		BmasterRepository r1;
		MasterDetailObject r2;
		HashMap<String, CustomFormatAttrValue> i1m, i2m;
		String key, v1, v2, taxNodeValue, extendedRepAttrNameFname, extendedRepAttrValueFname;
		BformatAttr fa;
		HashMap<Long, BformatAttr> faMap;
		ArrayList<RepositoryItemDiff> retValue = new ArrayList<RepositoryItemDiff>();
		CustomFormatAttrValue fv1, fv2, cfav = null;
		RepositoryItemDiff diff;
		Boolean isR2Prod;
		String attrNameToUse;
		BformatAttr[] pkArray;
		BformatAttr attrNameFormatAttr, attrValueFormatAttr;
		String attrTab, attrGroup, ext;
		HashMap<Long, String> pkMap ;
		int tabSeq, groupseq, i, attrseq;
		Iterator<Map.Entry<String, String>> iter;
		HashMap<BformatAttr, String> mainCtrlFmtAttrMap = new HashMap<BformatAttr, String>();
		HashMap<Long, RepositoryItemDiff> dynFmtAttrDiffMap = new HashMap<Long, RepositoryItemDiff>();
		
		Iterator<BformatAttr> iter2;
		BlinkRelationship extLink1, extLink2;
		BmasterRepository extRepo;
		MasterRepositoryObject extRepoObj;
		HashMap<String, String> extHash1, extHash2;
		try {
			r1 = rf_.getMasterRepositoryLite(repoId,bs);
			r2 = rf_.getMasterDetail(corresRepoId,bs);
			faMap = r2.getFormatAttrMap();
			isR2Prod = new Boolean(true);
			// An indicator of 1 looks the counterpart up as a production item, and 2 uses the
			// item's staging id. A null or any other value leaves isR2Prod null, so the
			// counterpart is found only by primary keys.
			if(r1.getStagingProductionInd()!=null && r1.getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_STAGING){
				isR2Prod = new Boolean(true);
			} else if (r1.getStagingProductionInd()!=null && r1.getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_PRODUCTION){
				isR2Prod = new Boolean(false);
			} else {
				isR2Prod = null;
			}
						
			i1 = rdf_.getItem(new Long(itemId), new Long(repoId), bs);
			
			i1m = i1.getItemMap();
			i2 = null;
			i2ItemId = null;
			i = 0;
			if(i1!=null){
				if(isR2Prod == null){
					i2ItemId = null;
				} else if (isR2Prod){ 
					i2ItemId = rdf_.getProductionItem(i1.getItemId(),bs);
				} else if (!isR2Prod){
					i2ItemId = i1.getStagingItemId();
				}
				
				// Primary key values are keyed 1, 2, 3... in the order of r2.getPrimaryKeyList(),
				// but are read from i1 by "F_<formatAttrId>". For example, keys 101 and 205 give
				// {1: value of F_101, 2: value of F_205}. Every key attribute of r2 must therefore
				// be present in i1's map.
				if(i2ItemId == null){
					//if we could not get the item id for the other repo, then use primary keys
					pkArray = r2.getPrimaryKeyList();
					pkMap = new HashMap<Long,String>();
					for(BformatAttr fa1 : pkArray){
						i++;
						cfav = i1m.get("F_"+fa1.getFormatAttrId());
						pkMap.put(new Long(i), cfav.getValue());
					}
					i2 = rdf_.getItem(pkMap,r2,bs);
				}else {
					i2 = rdf_.getItem(i2ItemId,r2,bs);
				
				}
			}
			
			if(i2!=null){
				//existing item being compared with existing item
				i2m = i2.getItemMap();
				for(Map.Entry<String, CustomFormatAttrValue> favPair : i1m.entrySet()){
					key = favPair.getKey();
					fv1 = favPair.getValue();
					fv2 = i2m.get(key);
					// Entries whose format attribute id is not in r2's format attributes are
					// skipped, so attributes that exist only in repoId produce no row.
					fa = faMap.get(EPIMUtility.getFormatAttrIdFromFName(key));
					v1 = fv1.getValue();
					v2 = fv2.getValue();
					// i is set to 1 for each attribute, so every row from this loop is created
					// with 1. The extended rows below continue counting from what is left in i.
					i=1;
					if(fa!=null){
						attrTab = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null ? 
								fa.getBattrGroup().getBattrTab().getName() : "";
						attrGroup = fa.getBattrGroup()!=null ? fa.getBattrGroup().getName() : "";
						// A missing tab or group sequence defaults to 99, and a missing attribute
						// sequence to 99999, placing such rows after numbered ones in the default
						// sort.
						tabSeq = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null && 
								fa.getBattrGroup().getBattrTab().getSequenceNum() != null? 
								fa.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
						groupseq = fa.getBattrGroup()!=null && fa.getBattrGroup().getSequenceNum() != null? 
								fa.getBattrGroup().getSequenceNum().intValue() : 99;
						attrNameToUse = fa.getName();
						// Multi-language attributes have one map entry per language, and the
						// language suffix keeps their rows apart. The suffix is skipped when it is
						// null or the literal text "null".
						if(fa.getMultiLangSupportInd()!=null && fa.getMultiLangSupportInd().intValue() == 1){
							ext = EPIMUtility.getLanguageNameFromFName(key);
							if(ext != null && !ext.equalsIgnoreCase("null")){
								attrNameToUse += " "+ext;
							}
						}
						diff = new RepositoryItemDiff(attrTab, attrGroup, attrNameToUse, v1,v2,i++, fa.getDataType(),tabSeq, groupseq);
						diff.setSequenceNum((fa.getSequenceNum()==null)?99999:fa.getSequenceNum().intValue());
						// StaticInd 0 marks a dynamic attribute. It starts at orphan state 1 and
						// is kept by format attribute id for the orphan pass below. An attribute
						// with a dynamic association is a control attribute instead, and its i1
						// value is recorded. A later entry with the same id, such as another
						// language, replaces the earlier one in dynFmtAttrDiffMap.
						if(fa.getStaticInd() != null && fa.getStaticInd().intValue() == 0){
							diff.setStaticAttr(false);
							diff.setOrphanAttr(1);
							dynFmtAttrDiffMap.put(fa.getFormatAttrId(), diff);
						}else if(fa.getBdynAssoc()!=null && fa.getBdynAssoc().getDynAssocId()!= null){
							//main control attribute
							mainCtrlFmtAttrMap.put(fa, v1);
						}
						retValue.add(diff);
					}
				}
			} else {
				//no corresponding item in the other repository: compare against empty values
				for(Map.Entry<String, CustomFormatAttrValue> favPair : i1m.entrySet()){
					key = favPair.getKey();
					fv1 = favPair.getValue();
					
					// This parse accepts only keys of the form F_<digits>. Any other key throws,
					// which the outer catch logs, ending the comparison with the rows built so
					// far.
					fa = faMap.get(new Long(key.replace("F_", "")));
					
					v1 = fv1.getValue();
					// With no counterpart, each value is compared with "", so every non-empty i1
					// value shows as a difference.
					v2 = "";
					i=1;
					if(fa!=null){
						attrTab = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null ? 
								fa.getBattrGroup().getBattrTab().getName() : "";
						attrGroup = fa.getBattrGroup()!=null ? fa.getBattrGroup().getName() : "";
						tabSeq = fa.getBattrGroup()!=null && fa.getBattrGroup().getBattrTab()!=null && 
								fa.getBattrGroup().getBattrTab().getSequenceNum() != null? 
								fa.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
						groupseq = fa.getBattrGroup()!=null && fa.getBattrGroup().getSequenceNum() != null? 
								fa.getBattrGroup().getSequenceNum().intValue() : 99;
						diff = new RepositoryItemDiff(attrTab, attrGroup, fa.getName(), v1,v2,i++, fa.getDataType(),tabSeq, groupseq);
						diff.setSequenceNum((fa.getSequenceNum()==null)?99999:fa.getSequenceNum().intValue());
						//if the attribute is not static, set the static attr to false and orphan attribute attr to 1
						if(fa.getStaticInd() != null && fa.getStaticInd().intValue() == 0){
							diff.setStaticAttr(false);
							diff.setOrphanAttr(1);
							dynFmtAttrDiffMap.put(fa.getFormatAttrId(), diff);
						}else if(fa.getBdynAssoc()!=null && fa.getBdynAssoc().getDynAssocId()!= null){
							//main control attribute
							mainCtrlFmtAttrMap.put(fa, v1);
						}
						retValue.add(diff);
					}
				}
			}
			
			// make sure if there are any orphan attribute, then tag these minus dynamic common attributes
			// find dynamic common attributes
			
			if(mainCtrlFmtAttrMap != null && mainCtrlFmtAttrMap.size()!=0){
				HashSet<Long> dynFmtAttrIdSet = new HashSet<Long>();
				iter2 = mainCtrlFmtAttrMap.keySet().iterator();
				while (iter2.hasNext()) {
					BformatAttr bAttr = iter2.next();
					String controlAttrValue1 = mainCtrlFmtAttrMap.get(bAttr);
					getDynFmtAttrIdSetForCtrlAttrValue(bAttr, controlAttrValue1, dynFmtAttrIdSet, bs);
				}
				Iterator<Long> formatAttrIdIter = dynFmtAttrDiffMap.keySet().iterator();
				while (formatAttrIdIter.hasNext()) {
					Long formatAttrId = formatAttrIdIter.next();
					if (!dynFmtAttrIdSet.contains(formatAttrId)) {
						diff = dynFmtAttrDiffMap.get(formatAttrId);
						if((diff.getOldValue() != null && !diff.getOldValue().equals("")  ) ||
								(diff.getNewValue() != null && !diff.getNewValue().equals("") )) {
							diff.setOrphanAttr(2);
						} else {
							diff.setOrphanAttr(3);
						}
					}
				}
			}
			
			//extended attributes
			extLink1 = rlf_.getExtendedLinkRelationship(r1.getRepositoryId(), true, bs);
			extRepo = rlf_.getChildLinkRep(extLink1, bs);
			if(extRepo!= null){
				//we have a extended repo
				MasterDetailObject repo1 = rf_.getMasterDetail(r1.getRepositoryId(),bs);
				
				taxNodeValue = null;
				//get the taxonomy node value
				try {
					taxNodeValue = rdf_.getTaxonomyNodeValueFromItemData(i1, repo1); 
				}catch (Exception ex){
					getLogger().severe(ex);
				}
				
				HashMap<String, HashMap<String, String>> extNameSet = new HashMap<String, HashMap<String,String>>();
				if(taxNodeValue != null && taxNodeValue.length() != 0) {
					HashMap<String, HashMap<String, String>> extNameList = rdf_.getExtendedAttrNameGroupList(repo1, extLink1, taxNodeValue, bs);
					if (extNameList != null) extNameSet.putAll(extNameList);
				}
				extRepoObj = rf_.getMasterRepository(extRepo.getRepositoryId(), bs);
				
				attrNameFormatAttr = rdf_.findSpecialFunctionFmtAttr(extRepoObj,13L);
				// Both field names come from r1's extended repository and are also used to read
				// the counterpart's extended data.
				extendedRepAttrNameFname = "F_"+attrNameFormatAttr.getFormatAttrId();
				
				attrValueFormatAttr = rdf_.findSpecialFunctionFmtAttr(extRepoObj, 14L);
				extendedRepAttrValueFname =  "F_"+attrValueFormatAttr.getFormatAttrId();
				
				extHash1 = getExtendedAttrHash(i1, extLink1, extendedRepAttrNameFname, extendedRepAttrValueFname, bs);
				
				extLink2=  rlf_.getExtendedLinkRelationship(r2.getMasterRepository().getRepositoryId(), true, null);
				
				extHash2 = getExtendedAttrHash(i2, extLink2, extendedRepAttrNameFname, extendedRepAttrValueFname, bs);
				
				//add extended attributes...
				attrTab = "Extended Attributes";
				attrGroup = "Extended Attributes";
				tabSeq = 9999;
				groupseq = 9999;
				attrseq = 9999;
				iter = extHash1.entrySet().iterator();
				
				while (iter.hasNext()) {
					Map.Entry<String, String> favPair = iter.next();
					key = favPair.getKey();
					v1 = favPair.getValue();
					v2 = extHash2.get(key);
					diff = new RepositoryItemDiff(attrTab, attrGroup,key, v1,v2, i++, "VARCHAR", tabSeq, groupseq);
					diff.setSequenceNum(attrseq);
					diff.setStaticAttr(false);
					diff.setOrphanAttr(1);
					// Known names take "group", "groupSort" and "attributeSort" from extNameSet. A
					// missing or non-numeric sort falls back to 9999: "12" gives 12, "abc" gives
					// 9999. Unknown names get orphan state 2, group "Orphan" and group sequence
					// 99999.
					if (!extNameSet.containsKey(key)) {
						diff.setOrphanAttr(2);
						diff.setGroup("Orphan");
						diff.setGroupSequenceNum(99999);
						
					} else {
						HashMap<String, String> extAttDetails = extNameSet.get(key);
						String groupName = extAttDetails.get("group");
						if (groupName == null) {
							groupName = "";
						}
						String groupSort = extAttDetails.get("groupSort");
						if (groupSort == null) {
							groupSort = "9999";
						}
		
						int groupSortInt2;
						try {
							groupSortInt2 = Integer.parseInt(groupSort);
						} catch (Exception e) {
							groupSortInt2 = 9999;
						}
		
						String attributeSort = extAttDetails.get("attributeSort");
						if (attributeSort == null) {
							attributeSort = "9999";
						}
		
						int attributeSortInt1;
						try {
							attributeSortInt1 = Integer.parseInt(attributeSort);
						} catch (Exception e) {
							attributeSortInt1 = 9999;
						}
		
						diff.setGroup(groupName);
						diff.setGroupSequenceNum(groupSortInt2);
						diff.setSequenceNum(attributeSortInt1);
					}
					
					retValue.add(diff);
				}
				
				// This second pass adds only names found solely in the counterpart, so v1 is
				// always null here.
				iter = extHash2.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> favPair2 = iter.next();
					key = favPair2.getKey();
					v2 = favPair2.getValue();
					if(extHash1.containsKey(key)) {
						//don't want to do this again, so bypass this... already done above
						continue;
					}
					v1 = extHash1.get(key);
					diff = new RepositoryItemDiff(attrTab, attrGroup,key, v1,v2, i++, "VARCHAR", tabSeq, groupseq);
					diff.setSequenceNum(attrseq);
					diff.setStaticAttr(false);
					diff.setOrphanAttr(1);
					if (!extNameSet.containsKey(key)) {
						diff.setOrphanAttr(2);
						diff.setGroup("Orphan");
						diff.setGroupSequenceNum(99999);
						
					} else {
						HashMap<String, String> extAttDetails = extNameSet.get(key);
						String groupName = extAttDetails.get("group");
						if (groupName == null) {
							groupName = "";
						}
						String groupSort = extAttDetails.get("groupSort");
						if (groupSort == null) {
							groupSort = "9999";
						}
		
						int groupSortInt2;
						try {
							groupSortInt2 = Integer.parseInt(groupSort);
						} catch (Exception e) {
							groupSortInt2 = 9999;
						}
		
						String attributeSort = extAttDetails.get("attributeSort");
						if (attributeSort == null) {
							attributeSort = "9999";
						}
		
						int attributeSortInt2;
						try {
							attributeSortInt2 = Integer.parseInt(attributeSort);
						} catch (Exception e) {
							attributeSortInt2 = 9999;
						}
		
						diff.setGroup(groupName);
						diff.setGroupSequenceNum(groupSortInt2);
						diff.setSequenceNum(attributeSortInt2);
					}
					
					retValue.add(diff);
				}
			}
			
		} catch (Exception ex) {
			getLogger().severe(ex);
		}
		
		if(retValue != null){
			if(sortBy == null){
				sortBy = "";
			}
			// sortBy is matched case-insensitively. "name" sorts by name, and "group" sorts by
			// tab, group, then name. Anything else, including null, sorts by tab, group and
			// attribute sequence, then name. Null names compare as "".
			if(sortBy.equalsIgnoreCase("name")){
				Collections.sort(retValue,new Comparator<RepositoryItemDiff>() {
	
				          @Override
				          public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
				             
				        	  String name1 = o1.getName()==null? "" : o1.getName();
				        	  String name2 = o2.getName()==null? "" : o2.getName();
				          
				        	  return name1.compareTo(name2);
				          }
				      });
			}else if (sortBy.equalsIgnoreCase("group")){
				Collections.sort(retValue,new Comparator<RepositoryItemDiff>() {
					
			          @Override
			          public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
			             
			        	  String tab1 = o1.getTab()==null? "" : o1.getTab();
			        	  String tab2 = o2.getTab()==null? "" : o2.getTab();
			        	  int i = tab1.compareTo(tab2);
			        	  if(i!=0){
			        		  return i;
			        	  }
			        	  String group1 = o1.getGroup() ==null? "" : o1.getGroup();
			        	  String group2 = o2.getGroup() ==null? "" : o2.getGroup();
			        	  i = group1.compareTo(group2);
			        	  if(i!=0){
			        		  return i;
			        	  }
			        	  String name1 = o1.getName()==null? "" : o1.getName();
			        	  String name2 = o2.getName()==null? "" : o2.getName();
			        	  
			        	  return name1.compareTo(name2);
			      
			        	  
			          }
			      });
			}else{
				Collections.sort(retValue,new Comparator<RepositoryItemDiff>() {
	
				          @Override
				          public int compare(RepositoryItemDiff o1, RepositoryItemDiff o2) {
				             
				        	  if(o1.getTabSequenceNum() < o2.getTabSequenceNum()){
				        		  return -1;
				        	  }else if(o1.getTabSequenceNum() == o2.getTabSequenceNum()){
				        		  
				        		  if(o1.getGroupSequenceNum() < o2.getGroupSequenceNum()){
						        		  return -1;
						          }else if(o1.getGroupSequenceNum() == o2.getGroupSequenceNum()){
						        	  
						        		  if(o1.getSequenceNum() < o2.getSequenceNum()){
								        		  return -1;
								          }else if(o1.getSequenceNum() == o2.getSequenceNum()){
								        	  String name1 = o1.getName()==null? "" : o1.getName();
						        	  		  String name2 = o2.getName()==null? "" : o2.getName();
						        	  		  return name1.compareTo(name2);
								          }else {
								        	  	return 1;
								          }
						          }else{
						        	  return 1;
						          }
				        	  }
				        	  return 1;
				        	  
				          }
				      });
			}
		}
		
		return retValue;
	}

	/**
	 * Adds to keepDynCommonAttrSet the format attribute ids of every dynamic association mapping
	 * for the control value. When the association's InheritInd is 1, it also adds those for each
	 * parent code of that value in the control attribute's code set. The set is only added to, so
	 * results accumulate across control attributes. Exceptions reach the caller.
	 */
	private void getDynFmtAttrIdSetForCtrlAttrValue(BformatAttr ctrlAttr, String ctrlAttrValue, HashSet<Long> keepDynCommonAttrSet, Bsession bs) throws Exception {
		Long dynAssocId;
		String codeSetDetailCode;
		BcodeSetDetail parentDetail;
    	BdynAssocAttrMap dynAssocAttrMapObj= null;
		HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAssocAttrMapToCodeSetSubSetMap;
		Iterator<BdynAssocAttrMap> iterator;
		
		dynAssocId = ctrlAttr.getBdynAssoc().getDynAssocId();
        codeSetDetailCode = ctrlAttrValue;
        //account for when this code set detail is supposed to inherit values.
        
        //find the parent in the appropriate tree into which to check
        if(ctrlAttr.getBdynAssoc().getInheritInd()!=null && ctrlAttr.getBdynAssoc().getInheritInd().longValue()==1){
        	parentDetail = null;
        	ArrayList<BcodeSetDetail> codeSetDetailParentList = pf_.getCodeSetDetailParentListForValidation(ctrlAttr.getBcodeSet().getCodeSetId(), codeSetDetailCode,bs,null);
            if(codeSetDetailParentList!=null && codeSetDetailParentList.size()>0){
            	for(int p=0;p<codeSetDetailParentList.size();p++){
            		parentDetail = codeSetDetailParentList.get(p);
            		dynAssocAttrMapToCodeSetSubSetMap = pf_.getDynCodeSetSubset(dynAssocId, parentDetail.getCode(),bs,null);
            		if(dynAssocAttrMapToCodeSetSubSetMap!=null && dynAssocAttrMapToCodeSetSubSetMap.size()>0){
            			iterator = dynAssocAttrMapToCodeSetSubSetMap.keySet().iterator();
		                while(iterator.hasNext()){
		                	dynAssocAttrMapObj = iterator.next();
		                	keepDynCommonAttrSet.add(dynAssocAttrMapObj.getBformatAttr().getFormatAttrId());
		                }
            		}
            	}
            }
        }
        
        // The value's own subset is always checked, with or without inheritance.
        dynAssocAttrMapToCodeSetSubSetMap = pf_.getDynCodeSetSubset(dynAssocId, codeSetDetailCode, bs, null);
        if(dynAssocAttrMapToCodeSetSubSetMap!=null && dynAssocAttrMapToCodeSetSubSetMap.size()>0){
            //There are different dynamic common attrs.
            //Loop through them and keep dynamic attributes
            iterator = dynAssocAttrMapToCodeSetSubSetMap.keySet().iterator();
            
            while(iterator.hasNext()){
                dynAssocAttrMapObj = iterator.next();
                keepDynCommonAttrSet.add(dynAssocAttrMapObj.getBformatAttr().getFormatAttrId());
            }
            
        }
	
	}

	private HashMap<String, String> getExtendedAttrHash(CustomRepositoryItem item, BlinkRelationship extLink, 
														String extendedRepAttrNameFname, 
														String extendedRepAttrValueFname, 
														Bsession bs) throws Exception
	{	
		HashMap<String, String> extendedHash = new HashMap<>();
		
		// Only linked children from the first 5000 are read, up to that limit.
		CustomRepositoryItemList extItemList  = rlf_.getLinkedChildItemList(item, extLink, null, false, null, null, null, 
														  null, false, 1, 5000, bs);
		if (extItemList != null && extItemList.getItems() != null)
		{
			Iterator<CustomRepositoryItem> extIter = extItemList.getItemsCustomRepostoryItemList().iterator();
			while(extIter.hasNext())
			{
				CustomRepositoryItem extItem = extIter.next();
			    HashMap<String,CustomFormatAttrValue> extDataMap = extItem.getItemMap();
			    // Children without a name attribute are skipped. A missing value attribute maps
			    // the name to null, and a repeated name keeps the value seen last.
			    CustomFormatAttrValue attrName = extDataMap.get(extendedRepAttrNameFname);
			    if (attrName != null)
			    {
			    	CustomFormatAttrValue attrValue = (extItem.getItemMap().get(extendedRepAttrValueFname));
			    	String extendedValue = null;
			    	if (attrValue != null)
			    		extendedValue = attrValue.getValue();
			    	extendedHash.put(attrName.getValue(), extendedValue);
			    }
			}
			return extendedHash;
		}

		// An empty map, never null, when there are no linked items.
		return extendedHash;		
	}

	public ArrayList<LabelValueDTO> getExportFileFormatList(Bsession bs) throws Exception
	{
		// Each label is localized with its English fallback. The numeric ids are passed through
		// unchanged, and the list order is the order shown to the caller.
		ArrayList<LabelValueDTO> objList = new ArrayList<LabelValueDTO>();
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.csv", bs, "CSV"),
						new Long(0),
						null));
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.excel2007", bs, "Excel 2007"),
						new Long(4),
						null));
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.excel2007.withFormat", bs, "Excel 2007 with Format"),
						new Long(8),
						null));

		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.excel", bs, "Excel"),
						new Long(1),
						null));
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.json", bs, "JSON"),
						new Long(9),
						null));

		return objList;				
	}

	public HashMap<String, ArrayList<String>> getImageOptionHash(Bsession bs) throws Exception
	{
		ArrayList<String> imageTypeCodeList = rdf_.getImageTypeCodeList(bs);
		ArrayList<String> imageContextCodeList = rdf_.getImageContextCodeList(bs);
		HashMap<String, ArrayList<String>> optionMap = new HashMap<>();
		// Callers look the lists up by these two keys.
		optionMap.put("imageType", imageTypeCodeList);
		optionMap.put("imageContext", imageContextCodeList);
		return optionMap;
	}

	/**
	 * Build a repository item data map with all attributes, including static format attributes 
	 * and dynamic if its controlling attribute has its value set.
	 */
	@SuppressWarnings("unused")
	private void fillAllAttrInItem(CustomRepositoryItem item, Bsession bs) throws Exception
	{
		long time_bts = System.currentTimeMillis();
		
		HashSet<BformatAttr> mainCtrlFmtAttrSet  = new HashSet<>();
		HashSet<BformatAttr> otherCtrlFmtAttrSet  = new HashSet<>();
		HashSet<BformatAttr> dynFmtAttrSet  = new HashSet<>();
		HashSet<Long> keepDynAttrIdSet  = new HashSet<>();
		
	    MasterDetailObject masterDetailObject = item.getMasterDetailObject();		
		Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
		while (iter.hasNext())
		{
			Long formatAttrId = iter.next();
			BformatAttr battr = masterDetailObject.getFormatAttrMap().get(formatAttrId);
			if (battr.getStaticInd() != null && battr.getStaticInd().longValue() == 0)
			{
				//Dynammic
				dynFmtAttrSet.add(battr);
				if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null)
					otherCtrlFmtAttrSet.add(battr);	
				continue;
			}

			//static
			String itemDataKey = new StringBuilder("F_").append(formatAttrId.toString()).toString();
			if (item.getItemMap().containsKey(itemDataKey) == false)
				item.getItemMap().put(itemDataKey, new CustomFormatAttrValue(itemDataKey, null));
			
			if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null)
				mainCtrlFmtAttrSet.add(battr);	
		}		

		//Validate dyn controlling values to see if we have to keep all dyn xxx value.
		boolean keepAllDynValue = false;
		if (mainCtrlFmtAttrSet != null && mainCtrlFmtAttrSet.size() != 0)
		{
			Iterator<BformatAttr> iter1 = mainCtrlFmtAttrSet.iterator();
			while(iter1.hasNext())
			{
				BformatAttr bAttr = iter1.next();

				
				String itemKey = new StringBuilder("F_").append(bAttr.getFormatAttrId().toString()).toString();;
				CustomFormatAttrValue ctrlValue = item.getItemMap().get(itemKey);
				
				boolean ctrlOk = validateDynCtrlData(bAttr, ctrlValue, bs);
				if (ctrlOk == false)
				{
					keepAllDynValue = true;
					continue;
				}

				// this may change keepDynAttrIdSet status.
				rdf_.getDynCommonAttrForCtrlAttrValue(bAttr, ctrlValue, keepDynAttrIdSet, bs);
			}			
			
		}

		if (keepAllDynValue == false)
		{
			iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
			while (iter.hasNext())
			{
				Long formatAttrId = iter.next();
				BformatAttr formatAttrObj = masterDetailObject.getFormatAttrMap().get(formatAttrId);
				String itemDataKey = new StringBuilder("F_").append(formatAttrId.toString()).toString();
				if (formatAttrObj.getStaticInd() != null && formatAttrObj.getStaticInd().intValue() != 0)
					continue;
				
				if (keepDynAttrIdSet.contains(formatAttrObj.getFormatAttrId()))
				{
					if (item.getItemMap().containsKey(itemDataKey) == false)
						item.getItemMap().put(itemDataKey, new CustomFormatAttrValue(itemDataKey, null));
				}
				else
				{
					item.getItemMap().remove(itemDataKey);
				}
			}
		}
		else
		{
			iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
			while (iter.hasNext())
			{
				Long formatAttrId = iter.next();
				BformatAttr formatAttrObj = masterDetailObject.getFormatAttrMap().get(formatAttrId);
				String itemDataKey = new StringBuilder("F_").append(formatAttrId.toString()).toString();
				if (formatAttrObj.getStaticInd() != null && formatAttrObj.getStaticInd().intValue() != 0)
					continue;
				// In this branch, missing dynamic keys are added with a null map value, not with
				// an empty CustomFormatAttrValue.
				if (item.getItemMap().containsKey(itemDataKey) == false)
					item.getItemMap().put(itemDataKey, null);
			}			
		}
		
	}	

	private boolean validateDynCtrlData(BformatAttr ctrlAttr, CustomFormatAttrValue ctrlAttrValObj, Bsession bs) 
																								throws Exception
	{
		// The control value is valid only when it is non-empty, the attribute has a code set, and
		// the value resolves to a code in that set.
		if (ctrlAttrValObj == null)
			return false;
		
		String ctrlAttrVal = ctrlAttrValObj.getValue();
		if (ctrlAttrVal == null || ctrlAttrVal.equals(""))
			return false;
		
		BcodeSet codeSet = ctrlAttr.getBcodeSet();
		if (codeSet == null)
			return false;
				
		BcodeSetDetail detailObj = lookUpCodeSetDetail(codeSet.getCodeSetId(), ctrlAttrVal, bs);
		if (detailObj != null)
			return true;
		else
			return false;
	}

	private BcodeSetDetail lookUpCodeSetDetail(Long codeSetId, String ctrlAttrVal, Bsession bsession) throws Exception
	{
		BcodeSetDetail detailObj = pf_.getCodeSetDetail(codeSetId, ctrlAttrVal, bsession);
		if (detailObj == null)
		{
			// Fallback lookup: codes are compared case-insensitively, and if several match, the
			// last one in the list wins.
			List<BcodeSetDetail> csdList = ProfileFacade.getNewInstance().getCodeSetDetailList(codeSetId, bsession);
			if (csdList != null)
			{
				Iterator<BcodeSetDetail> iter = csdList.iterator();
				while(iter.hasNext())
				{
					BcodeSetDetail csd = iter.next();
					if (csd.getCode() != null && csd.getCode().equalsIgnoreCase(ctrlAttrVal))
						detailObj = csd;
				}
				// After this fallback the method never returns null. A miss yields a placeholder
				// with id -999 that carries the raw value.
				if (detailObj == null)
				{
					detailObj = new BcodeSetDetail();
					detailObj.setCodeSetDetailId(new Long(-999));
					detailObj.setCode(ctrlAttrVal);
				}
				return detailObj;
			}			
			detailObj = new BcodeSetDetail();
			detailObj.setCodeSetDetailId(new Long(-999));
			detailObj.setCode(ctrlAttrVal);
		}
		else
		{
			// A cached detail with id -999 is a not-found marker, so it is reported as a miss.
			if (detailObj.getCodeSetDetailId().intValue() == -999)
				detailObj = null;
		}
		
		return detailObj;
	}

	public SavedSetDTO linkItemToSavedSet(BsavedSet savedSet, SavedSetUpdateDTO savedSetUpdateDTO, 
														Bsession bs) throws Exception
	{
		// With no update data, the saved set is only converted to a DTO and nothing is stored.
		if (savedSetUpdateDTO == null)
		{
			return ObjCopyUtil.copyObj(savedSet, false);
		}		
		
		if (savedSetUpdateDTO.getItemSearchDTO() != null)
		{
			Long repoId = savedSetUpdateDTO.getItemSearchDTO().getRepositoryId();
			// A search needs its repository. The id is required here, but only positive ids cause
			// the saved set to be stored below.
			if (repoId == null)
				throw new ObjRequiredException("Repository","ItemSearchDTO");
		}			
		
		ArrayList<Long> repoIdList = new ArrayList<Long>();
		if (savedSetUpdateDTO.getItemSearchDTO() != null && savedSetUpdateDTO.getItemSearchDTO().getRepositoryId() != null && savedSetUpdateDTO.getItemSearchDTO().getRepositoryId().intValue() > 0)
		{
			repoIdList.add(savedSetUpdateDTO.getItemSearchDTO().getRepositoryId());
			savedSet = saf_.storeSavedSet(savedSet, repoIdList, false, false, bs);	
			savedSet.setSavedSetId(savedSet.getSavedSetId());
		}
		
		// The DTO is taken after the store but before items are added or removed, so it does not
		// reflect those changes.
		SavedSetDTO savedSetDTO = ObjCopyUtil.copyObj(savedSet, false);
		
		// Explicit adds run before removes, and both run before any items are added from the
		// search.
		if (savedSetUpdateDTO.getItemIdListToAdd() != null && savedSetUpdateDTO.getItemIdListToAdd().size() != 0)
		{
			saf_.addItemsToSavedSet(savedSetUpdateDTO.getItemIdListToAdd(), savedSet.getSavedSetId(), bs);
		}

		if (savedSetUpdateDTO.getItemIdListToRemove() != null && savedSetUpdateDTO.getItemIdListToRemove().size() != 0)
		{
			saf_.removeItemsFromSavedSet(savedSetUpdateDTO.getItemIdListToRemove(), savedSet.getSavedSetId(), bs);
		}
		
		if (savedSetUpdateDTO.getItemSearchDTO() == null)
			return savedSetDTO;
		
		ItemSearchDTO itemSearchDTO = savedSetUpdateDTO.getItemSearchDTO();
		Long repoId = itemSearchDTO.getRepositoryId();
		
		try			
		{	
			// The repository must exist before any search criteria are built, since new configs
			// are copied against it.
			MasterDetailObject masterRepositoryObj = rf_.getMasterDetail(repoId, bs); 
			if (masterRepositoryObj == null)
				throw new ObjNotFoundException("Repository",repoId);
			
			List<BsavedSet> savedSetList = null;
			// Only a positive saved-set id restricts the search to that set. A null or
			// non-positive id means no saved-set restriction.
			if (itemSearchDTO.getSavedSetId() != null && itemSearchDTO.getSavedSetId().intValue() > 0)
			{
				BsavedSet bSavedSet = saf_.getSavedSet(itemSearchDTO.getSavedSetId(), bs); 
				if (bSavedSet == null)
					throw new ObjNotFoundException("SavedSet",itemSearchDTO.getSavedSetId());

				savedSetList = new ArrayList<BsavedSet>();
				savedSetList.add(bSavedSet);
			}

			List<BpendingRequest> pendingRequestList = null;
			if (itemSearchDTO.getNamedEventIdList() != null && itemSearchDTO.getNamedEventIdList().size() != 0)
			{
				pendingRequestList = new ArrayList<BpendingRequest>();
				// Every named-event id must resolve. One unknown id aborts the whole request.
				Iterator<Long> iter = itemSearchDTO.getNamedEventIdList().iterator();
				while (iter.hasNext())
				{
					Long requestId = iter.next();
					BpendingRequest pr = prf_.getPendingRequestById(requestId, false, false, bs);
					if (pr == null)
						throw new ObjNotFoundException("Named event", requestId);
					
					pendingRequestList.add(pr);
				}
			}
			
			ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
			
			if (itemSearchDTO.getSearchConfigList() != null)
			{
				for (SearchConfigDTO searchConfig : itemSearchDTO.getSearchConfigList())
				{
					// The request's repository overrides any repository given in each search
					// config.
					searchConfig.setRepositoryId(repoId);
					BtextSearchConfig textSearchConfig = null;
					// A null or zero id means a new config built from the DTO. Any other id must
					// refer to an existing config.
					if (searchConfig.getTextSearchConfigId() == null || searchConfig.getTextSearchConfigId().intValue() == 0)
					{
						textSearchConfig = new BtextSearchConfig();
						DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, true, bs);			
					}
					else
					{
						textSearchConfig = tsf_.getTextSearchConfigById(searchConfig.getTextSearchConfigId(), bs);
						if (textSearchConfig == null)
							throw new ObjNotFoundException("Text search config",searchConfig.getTextSearchConfigId());
					}
					textSearchConfigList.add(textSearchConfig);
				} 
			}
			
									
			if (itemSearchDTO.getFilterHash() != null)
			{
				// temporary negative ids for the generated filter configs
				long tempId = - System.currentTimeMillis();
				
				List<BtextSearchConfig> evFilterConfigList = new ArrayList<>();
				
				for (Long attrId : itemSearchDTO.getFilterHash().keySet())
				{
					BtextSearchConfig evfc = new BtextSearchConfig();
					evfc.setTextSearchConfigId(tempId--);
					evfc.setBmasterRepository(masterRepositoryObj.getMasterRepository());
					evfc.setAndOrInd(new Long(1));
					
					BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
					HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<>();
					
					BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
					if (formatAttr == null)
						throw new ObjNotFoundException("Attribute",attrId,"search parameter filter hash.");
					
					// A null value list throws inside the loop and leaves as
					// InvalidParamException. An empty list yields a config with no attributes.
					List<String> valueList = itemSearchDTO.getFilterHash().get(attrId);
					for (String v : valueList)
					{
						evAttr = new BtextSearchConfigAttr();
						evAttr.setBformatAttr(formatAttr);
						evAttr.setItemStateColumn(null);
						evAttr.setSearchTypeCode(10L);
						evAttr.setDefaultValue(v);						
						evAttr.setTextSearchConfigAttrId(tempId--);
						evAttr.setBtextSearchConfig(evfc);
						
						evFilterSet.add(evAttr);						
					}
					
					evfc.setBtextSearchConfigAttrs(evFilterSet);
					evFilterConfigList.add(evfc);
				}
				
				if (evFilterConfigList != null && evFilterConfigList.size() > 0)
				{
					for (BtextSearchConfig evfc : evFilterConfigList)
					{
						if (evfc.getBtextSearchConfigAttrs() != null)
						{
						    Set<BtextSearchConfigAttr> newSearchAttrSet = new HashSet<>();
						    // These ids restart at -1 for every config, so they are unique only
						    // within one config's attribute set. They replace the ids set from
						    // tempId for repeatable attributes.
						    int newId = -1;
							Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
							while (iter.hasNext())
							{
								BtextSearchConfigAttr textSearchConfigAttr = iter.next();

								// A repeatable attribute holds several values joined by its repeat
								// separator. One filter value becomes up to four criteria. With
								// value "red" and separator "|" they are "red" (10), "red|" (25),
								// "|red|" (16) and "|red" (26): the value alone, first, in the
								// middle, and last.
								if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null && textSearchConfigAttr.getBformatAttr().getRepeatableInd().intValue() == 1)
								{
									BtextSearchConfigAttr newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
									newSearchConfigAttr.setSearchTypeCode(new Long(10L));
									newSearchAttrSet.add(newSearchConfigAttr);	
									
									// For an empty or null value, only the exact-match criterion
									// is added.
									if (textSearchConfigAttr.getDefaultValue() != null && textSearchConfigAttr.getDefaultValue().length() > 0)
									{
										newSearchConfigAttr = new BtextSearchConfigAttr();
										newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
										newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
										//format sure string begin from beginning of the string, not from middle of string
										newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue() + textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
										newSearchConfigAttr.setSearchTypeCode(new Long(25L));
										newSearchAttrSet.add(newSearchConfigAttr);					
										
										newSearchConfigAttr = new BtextSearchConfigAttr();
										newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
										newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
										newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr().getRepeatSeparator() + textSearchConfigAttr.getDefaultValue() + textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
										newSearchConfigAttr.setSearchTypeCode(new Long(16L));
										newSearchAttrSet.add(newSearchConfigAttr);
										
										//format sure string ends with endding of the string, not from middle of string
										newSearchConfigAttr = new BtextSearchConfigAttr();
										newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
										newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
										newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr().getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
										newSearchConfigAttr.setSearchTypeCode(new Long(26L));
										newSearchAttrSet.add(newSearchConfigAttr);
									}
									
								}
								else
								{
									// Non-repeatable attributes keep their single exact-match
									// criterion as built above.
									newSearchAttrSet.add(textSearchConfigAttr);
								}

							}
	
							evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
						}
						// Generated filter configs are appended after the caller's own search
						// configs.
						textSearchConfigList.add(evfc);
					}
				}
			}
			
			saf_.addItemsToSavedSetFromItemSearch(savedSet, 
					masterRepositoryObj, 
					textSearchConfigList, 
					savedSetList, 
					pendingRequestList, 
					true,
					bs);
			
			return savedSetDTO;
		}
		catch (CatalogException ce)
		{
			getLogger().severe(ce.getNestedMessages());
			throw new InvalidParamException(ce.getNestedMessages());
		}
	    catch (Exception e)
	    {
	    	getLogger().severe(e.getMessage());
			throw new InvalidParamException(e.getMessage());	    	
	    }
		finally 
		{
			getLogger().fine("Exit.");
		}	
	}

	/**
	 * Update a saved set
	 * 
	 * @throws Exception
	 */
	public SavedSetDTO updateSavedSet(BsavedSet savedSet, SavedSetDTO savedSetDTO, Bsession bs) throws Exception {
		// With no DTO nothing is stored, and the saved set passed in is converted and returned as
		// it is.
		if (savedSetDTO != null) {
			if (savedSetDTO.getName() == null || savedSetDTO.getName().length() == 0) {
				throw new ObjRequiredException("Saved set name");
			}

			// Keep the existing id across the DTO copy so the store updates this saved set
			// whatever the copy writes to the id field.
			Long savedSetId = savedSet.getSavedSetId();
			DtoCopyUtil.copyObj(savedSetDTO, savedSet, bs);
			savedSet.setSavedSetId(savedSetId);

			ArrayList<Long> repoIdList = new ArrayList<Long>();
			if (savedSetDTO != null && savedSetDTO.getRepoIdList() != null) {
				// Each repository id must resolve. The first unknown id aborts before anything is
				// stored. Duplicate ids are kept as given.
				for (Long repositoryId : savedSetDTO.getRepoIdList()) {
					MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
					if (mro == null) {
						throw new ObjNotFoundException("Repository", repositoryId);
					}
					repoIdList.add(repositoryId);
				}
			}

			// An absent or empty repository list is rejected, so a saved set is never stored
			// without repositories.
			if(repoIdList == null || repoIdList.size() == 0){
				throw new ObjRequiredException("repoIdList");
			}
			
			savedSet = saf_.storeSavedSet(savedSet, repoIdList, true, false, bs);
			savedSet.setSavedSetId(savedSet.getSavedSetId());

		}

		savedSetDTO = ObjCopyUtil.copyObj(savedSet, false);

		return savedSetDTO;

	}

	/**
	 * Run validation against all items
	 * 
	 * @throws Exception
	 */
	public Long validateAllItem(Long repositoryId, ValidationParamDTO validationParam, Bsession bs) throws Exception {
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		Bjob job = new Bjob();
		BjobHistory jobHistory = new BjobHistory();

		BmasterRepository masterRepository = rf_.getMasterRepositoryLite(repositoryId, bs);
		if (masterRepository == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		masterRepository.setMasterRepositoryId(repositoryId);

		job.setBmasterRepository(masterRepository);
		jobHistory.setBmasterRepository(masterRepository);

		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_VALIDATION));
		job.setBatchInd(new Long(1));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setStartTime(ts);

		HashMap<String, String> addHash = new HashMap<String, String>();
		addHash.put("VALIDATIONJOBTYPE", "0");
		addHash.put("VALIDATIONJOBLEVEL", "0");

		// A saved set id of null or 0 selects record option 4. Any other id selects option 5 and
		// must name an existing saved set, whose name rather than id goes into the job data.
		if (!(validationParam.getSavedSetId() == null || validationParam.getSavedSetId() == 0)) {
			addHash.put("VALIDATIONJOBRECORDOPTION", String.valueOf(5));

			BsavedSet ss = SavedSetFacade.getInstance().getSavedSet(new Long(validationParam.getSavedSetId()), bs);
			if (ss == null) {
				throw new ObjNotFoundException("SavedSet", validationParam.getSavedSetId());
			}
			addHash.put("VALIDATIONJOBSAVEDSET", ss.getName());
		} else {
			addHash.put("VALIDATIONJOBRECORDOPTION", String.valueOf(4));
		}

		if(validationParam.getValidationOption()!= null){
			addHash.put("VALIDATIONJOBOPTION", validationParam.getValidationOption().toString());
		}
		
		// Only an indicator of exactly 1 turns dynamic attribute validation on. Null or any other
		// value writes "0".
		if (validationParam.getValidateDynAttrInd() != null && validationParam.getValidateDynAttrInd().intValue() == 1) {
			addHash.put("VALIDATIONJOBDYNATTR", "1");
		} else {
			addHash.put("VALIDATIONJOBDYNATTR", "0");
		}
		if (validationParam.getCorrectionFileInd() != null && validationParam.getCorrectionFileInd().intValue() == 1) {
			// A missing file type defaults to 2. The default is written back into the caller's
			// validationParam.
			if(validationParam.getCorrectionFileTypeCode() == null){
				validationParam.setCorrectionFileTypeCode(2L);
			}
			// Only types 1 and 2 pass, so a correction file request with type 3 fails before any
			// job is built.
			int fileTypeCode = validationParam.getCorrectionFileTypeCode().intValue();
			// only correction file types 1 and 2 are accepted
			if( fileTypeCode == 1 ||
					fileTypeCode == 2 ){
				
			} else {
				throw new InvalidParamException("CorrectionFileTypeCode "+validationParam.getCorrectionFileTypeCode()+" is invalid");
			}
			
			addHash.put("VALIDATIONJOBCORRECTIONFILE", validationParam.getCorrectionFileTypeCode().toString());
		} else {
			addHash.put("VALIDATIONJOBCORRECTIONFILE", "0");
		}
		
		// A missing level defaults to 1 on the caller's object. The accepted range is 1 to 5
		// inclusive.
		if(validationParam.getValidationLevelInd() == null){
			validationParam.setValidationLevelInd(1L);
		}
		
		int validationLevel = validationParam.getValidationLevelInd().intValue();
		
		// validation level must be between 1 and 5
		if(validationLevel >= 1 &&
				validationLevel <= 5){
			
		}else {
			throw new InvalidParamException("ValidationLevelInd "+validationParam.getValidationLevelInd()+" is invalid");
		}
		addHash.put("VALIDATIONJOBREPORTLEVEL", validationParam.getValidationLevelInd().toString());
		
		// The output format key is added only for "1". Any other value leaves the key out.
		if (validationParam.getOutputFileType() != null && validationParam.getOutputFileType().equalsIgnoreCase("1")) {
			addHash.put("VALIDATIONOUTPUTFMT", validationParam.getOutputFileType());
		}

		// Every option key must be in addHash before this point, because the job carries them only
		// as this XML.
		String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
		job.setAdditionalXmlData(addXML);

		// The history starts queued with all counters at zero.
		jobHistory.setLogfile(" ");

		jobHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
		jobHistory.setJobDate(ts);
		jobHistory.setUserLogin(bs.getBuser().getLogin());
		jobHistory.setUserId(bs.getBuser().getUserId());
		jobHistory.setStatus(EPIMConstants.VALIDATION_JOB_QUEUE);
		jobHistory.setNumAttrErrors(new Long(0));
		jobHistory.setNumItemErrors(new Long(0));
		jobHistory.setProcessingCount(new Long(0));
		jobHistory.setTotalItems(new Long(0));
		jobHistory.setNumAttrUpdates(new Long(0));
		jobHistory.setNumItemUpdates(new Long(0));
		jobHistory.setJobTypeCode(Integer.toString(3));
		jobHistory.setFilename(null);

		// The job and its history are stored together. The returned id comes from the stored job.
		job = jf_.storeJobAndValidationHistory(job, jobHistory, bs);

		return job.getJobId();

	}

	/**
	 * Update all items in a repository
	 * 
	 * @throws Exception
	 */
	public Long updateAllItem(Long repositoryId, int jobType, UpdateAllParamDTO param, Bsession bs) throws Exception {

		String searchValue = null;
		BsavedSet savedSet = null;

		Long prefId = param.getUserPreferenceId();

		MasterDetailObject masterRepositoryObj = rf_.getMasterDetail(repositoryId, bs);
		if (masterRepositoryObj == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		BmasterRepository masterRepository = masterRepositoryObj.getMasterRepository();

		//process savedSet only if savedSetId != 0
		if(param.getSavedSetId()!=null && param.getSavedSetId()!=0){
			savedSet = saf_.getSavedSet(param.getSavedSetId(), bs);
			if (savedSet == null) {
				throw new ObjNotFoundException("SavedSet", param.getSavedSetId());
			}
		
		}
		
		
		List<BtextSearchConfig> tsConfigList = getTextSearchConfigListFromSearchParam(param, masterRepositoryObj, bs); 

		// separate newValue to xmlMap and nonXMLMap 
		HashMap<String, String> xmlMap = new HashMap<String, String>();
		HashMap<String, String> nonXMLMap = new HashMap<String, String>(); 
		HashMap<String, String> itemData = param.getNewValueHash();
		// A null value map queues a job with no attribute updates. Null keys are skipped.
		if (itemData != null) {
			for (String key : itemData.keySet()) {
				if (key != null) {
					// Keys starting with "F_" or "f_" go to the XML item map. Any other key must
					// pass nonXMLFieldUpdateAllowed, or the whole request fails before a job
					// exists.
					if (key.startsWith("F_") || key.startsWith("f_")) {
						xmlMap.put(key, itemData.get(key));
					} else {
						if (nonXMLFieldUpdateAllowed(key)) {
							nonXMLMap.put(key, itemData.get(key));
						} else {
							throw new InvalidParamException("Non XML Attribute(" + key
									+ ") does not exist or update is not allowed.");
						}
					}
				}
			}
		} 

		SearchCriteria additionalFilter = null;
		if (searchValue == null || searchValue.equals("")) {
			additionalFilter = null;
		}

		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		Bjob job = new Bjob();
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(jobType));
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setStartTime(ts);
		job.setBatchInd(new Long(1));
		
		BjobHistory updateAllHistoryVO = new BjobHistory();

		updateAllHistoryVO.setJobDate(ts);
		updateAllHistoryVO.setUserLogin(bs.getBuser().getLogin());
		updateAllHistoryVO.setUserId(bs.getBuser().getUserId());
		updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_QUEUE);
		updateAllHistoryVO.setNumUpdates(new Long(0));
		updateAllHistoryVO.setNumErrors(new Long(0));
		updateAllHistoryVO.setProcessingCount(new Long(0));
		updateAllHistoryVO.setTotalItems(new Long(0));
		updateAllHistoryVO.setLogfile(" ");
		updateAllHistoryVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
		updateAllHistoryVO.setJobTypeCode(String.valueOf(jobType));

		updateAllHistoryVO.setBmasterRepository(masterRepository);
		job.setBmasterRepository(masterRepository);

		// item model to hold XML update values
		CustomRepositoryItem itemModel = new CustomRepositoryItem();
		itemModel.setRepositoryId(masterRepository.getRepositoryId());
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		for (String key : xmlMap.keySet()) {
			CustomFormatAttrValue cfav = new CustomFormatAttrValue(key, xmlMap.get(key));
			itemMap.put(key, cfav);
		}
		itemModel.setItemMap(itemMap);
		// Non-XML values are applied only when present, and the returned model replaces itemModel.
		if (nonXMLMap != null && nonXMLMap.size() != 0) {
			itemModel = setItemStatusValues(itemModel,nonXMLMap);
		}

		BsavedSet savedSetUsedToAddAllItems = null;
		boolean sendToWorkFlow = false;

		String workflowPropMapJSONStr = null;

		job = jf_.storeJobAndUpdateAllItemsHistory(job, updateAllHistoryVO, itemModel, prefId, tsConfigList,
				savedSet, additionalFilter, savedSetUsedToAddAllItems, sendToWorkFlow, workflowPropMapJSONStr, param.getNamedEventIdList(), bs);

		return job.getJobId();
	}

	/**
	 * Returns the Security Context Value List For an Item
	 * 
	 */
	public ArrayList<LabelValueDTO> getSecurityContextValueListForItem(Long itemId, Bsession bs) {

		ArrayList<LabelValueDTO> list = new ArrayList<LabelValueDTO>();

		// Any exception ends the lookup and returns the list built so far, possibly with no
		// default flagged.
		try {

			Long securityContextValue = null;
			boolean findUser = false;

			String nullValue = envMgr.getMessageByLocale(
					"item.status.security.context.value.null", bs, "No Security Context");

			// The first entry is always the "no security context" choice, with the fixed id
			// -999999.
			list.add(new LabelValueDTO(nullValue, new Long("-999999"),null));
			// Retrieve a list of Buser objects to build the list
			ArrayList<Buser> userList = (ArrayList<Buser>) com.mitevan.epim.shared.facade.AdminFacade.getInstance()
					.getUserList(bs, "login");
			// Users without a security context value are left out. Labels read "login-value".
			for (Buser buser : userList) {
				if (buser.getSecurityContextValue() != null) {
					String label = buser.getLogin() + "-" + buser.getSecurityContextValue();
					LabelValueDTO labelValueDTO = new LabelValueDTO(label, buser.getSecurityContextValue(),null);
					list.add(labelValueDTO);
				}

			}

			// The default starts as the item creator's security context value.
			BmasterRepositoryItem item = rdf_.getItem(itemId, bs);
			Buser createUser = af_.getUser(Long.valueOf(item.getCreatedBy().longValue()), false, bs);
			securityContextValue = createUser.getSecurityContextValue();

			// If the item's value differs from the creator's, the first user holding the item's
			// value is used instead. With no such user, the creator's value stays.
			if (NumberUtility.compareLong(createUser.getSecurityContextValue(), item.getSecurityContextValue()) == 0) {
				securityContextValue = createUser.getSecurityContextValue();
			} else {
				findUser = true;
			}

			if (findUser) {
				for (Buser buser : userList) {
					if (NumberUtility.compareLong(buser.getSecurityContextValue(), item.getSecurityContextValue()) == 0) {
						securityContextValue = buser.getSecurityContextValue();
						break;
					}

				}
			}

			if (securityContextValue != null) {

				// Only the first entry whose id matches is flagged as default, even if several
				// users share the value.
				for (LabelValueDTO labelValue : list) {
					if (labelValue.getId1() != null
							&& labelValue.getId1().intValue() == securityContextValue.intValue()) {
						labelValue.setDefaultInd(true);
						break;
					}

				}

			}

		} catch (Exception e) {
		}

		return list;
	}

	// linked child records and attribute mappings; old variants that are no longer produced are deleted.
	public void generateCustomVariants(Long itemId, Bsession bs) throws Exception
	{
		
		CustomRepositoryItem item  = rdf_.getItem(new Long(itemId.longValue()), (MasterRepositoryObject)null, bs);
	
		Long repositoryId = new Long ( item.getRepositoryId().longValue());	
	
		
	
		MasterDetailObject masterRepo1DetailObj = rf_.getMasterDetail(repositoryId, bs);
		// A null indicator counts as disabled and ends in the exception at the bottom.
		if(masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd() != null && masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd().longValue() == 1L)
		{
		
			Long linkId = masterRepo1DetailObj.getMasterRepository().getVariantsLinkRelationshipId();
			if(linkId==null)
			{
				throw new InvalidParamException("No link relationship is selected for the Update variants function.");
			}
			
			HashMap<String, String> additionalAttrMap = new HashMap<String,String>();
			ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList =
				RepositoryFacade.getInstance().getVariantsChildAttrMappingList(masterRepo1DetailObj.getMasterRepository().getRepositoryId(), bs);
			if(variantsChildAttrMappingList!=null && variantsChildAttrMappingList.size()>0)
			{
				Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
				BvariantsChildAttrMapping variantsChildAttrMapping = null;
				while(iterator.hasNext())
				{
					variantsChildAttrMapping = iterator.next();
					if(variantsChildAttrMapping.getBformatAttr()!=null)
					{
						// Keys take the form "F_" plus the format attribute ID, the same form used
						// for item map lookups and variant value keys. A later mapping for the
						// same attribute replaces an earlier one.
						additionalAttrMap.put("F_" + variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(),
								variantsChildAttrMapping.getMappingFormula() );
					}
				}
			}		
			
			

			BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkId, bs);
			if(linkRelationship==null)
			{
				throw new InvalidParamException("Invliad variant linkRelationship id: " + linkId);
			}
			MasterRepositoryObject masterRepo2Obj =null;
			
			// If the item's repository is the parent side of the link, the variants go to the
			// link's first child repository. Otherwise they go to the link's parent repository.
			if(linkRelationship.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue()) //current repo is parent repository
			{
			
				List<BlinkChildRepository> linkChildRepositoryList = 
					RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, bs);
				if(linkChildRepositoryList==null || linkChildRepositoryList.size()<=0)
				{
					throw new InvalidParamException("No child repository found for linkRelationship with id: " + linkId);
				}
				BlinkChildRepository linkChildRepository = linkChildRepositoryList.iterator().next();
				masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkChildRepository.getBmasterRepository().getRepositoryId(), bs);
			}
			else  //current repo is child repository
			{
				masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkRelationship.getBmasterRepository().getRepositoryId(), bs);
			}
			StringBuffer notFoundVariantAttrBug = new StringBuffer();
			boolean notFoundVariantAttrFlag = false;
			
			
			BformatAttr parentTNL = null;
			String parentTNLFname = "";
			CustomFormatAttrValue parentTNLCfav = null;
			
			// Any failure while reading the parent attribute resets all three values. Variant
			// mapping then proceeds with a null parent value instead of failing.
			try{
				parentTNL = FmtAttrManager.getInstance().getFormatAttrObjForSpecialFunction( 
						2L, masterRepo1DetailObj.getMasterRepository().getBprofile().getProfileId() );
				if(parentTNL!=null)
				{
					parentTNLFname = "F_" + parentTNL.getFormatAttrId().intValue();
					parentTNLCfav = item.getItemMap().get(parentTNLFname);			
				}
			}catch(Exception e){parentTNL = null; parentTNLFname = ""; parentTNLCfav = null;}
			
			
			
			HashMap<String, BformatAttr> repo1VariantAttrMap = new HashMap<String, BformatAttr>();
			
			HashMap<String, String> validAttrForVaraitions = RepositoryItemFacade.getInstance().getItemVariantFmtAttrMappingList(masterRepo1DetailObj, item.getItemId(), parentTNLCfav, bs);
			
			for (Iterator it = ((HashMap) validAttrForVaraitions).entrySet().iterator(); it.hasNext();) {
			    Map.Entry<String, String> entry = (Map.Entry) it.next();
			    
			    BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(entry.getKey());

			    // Keyed by attribute name, so two format attributes with the same name collapse
			    // into one entry.
			    repo1VariantAttrMap.put(fa.getName(), fa);
			}
		
			
			
			
			
			if(notFoundVariantAttrFlag)
			{
				throw new InvalidParamException(" The following Variant attribute(s) not found in the child repository: " + notFoundVariantAttrBug.toString());
			}
			ArrayList<ArrayList<HashMap<String,String>>> repo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String,String>>>(); 
			BformatAttr repo1VariantAttr = null;
			String repo1VariantVal = "";
			CustomFormatAttrValue cfav = null;
			String variantName = "";
			
			Iterator<BformatAttr> variantAttrMapIterator =
				repo1VariantAttrMap.values().iterator();
			
			boolean hasAtLeastOneValDefinedFlag = false;
			// At least one variant attribute must have a non-empty value on the item, or no
			// variants are generated. The loop stops at the first one found.
			while(variantAttrMapIterator.hasNext())
			{
				repo1VariantAttr = variantAttrMapIterator.next();
				cfav = item.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString());
				repo1VariantVal = "";
				if(cfav!=null)
				{
					repo1VariantVal = cfav.getValue();
				}
				if(repo1VariantVal !=null && !(repo1VariantVal.equals("")))
				{
					hasAtLeastOneValDefinedFlag = true;
					break;
				}
			}
			
			if(!hasAtLeastOneValDefinedFlag)
			{
				throw new InvalidParamException(" All variant attributes have no values defined.");
			}
			
			
			// Builds the cartesian product of the split values across all variant attributes, one
			// attribute per pass. For example, Color "Red,Blue" and Size "S,M,L" give 2 × 3 = 6
			// combinations, each a list of single-pair maps.
			variantAttrMapIterator =
				repo1VariantAttrMap.values().iterator();						
			
			while(variantAttrMapIterator.hasNext())
			{
				repo1VariantAttr = variantAttrMapIterator.next();
				cfav = item.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString());
				repo1VariantVal = "";
				if(cfav!=null)
				{
					repo1VariantVal = cfav.getValue();
				}
				
				variantName = repo1VariantAttr.getName();
				
				if(repo1VariantVal == null)
				{
					repo1VariantVal = "";
				}
				
				String delim = ",";
				// Repeatable attributes are split on their own repeat separator. All others are
				// split on commas.
				if(repo1VariantAttr.getRepeatableInd()!=null && repo1VariantAttr.getRepeatableInd()>0)
				{
					delim = repo1VariantAttr.getRepeatSeparator();
				}
				Vector<String> splitVals = StringUtils.parseString(repo1VariantVal, delim, null);
				// An attribute with no value still contributes one empty value; otherwise the
				// product below would be empty and every combination built so far would be lost.
				if(splitVals.size()<=0)
				{
					splitVals.add("");
				}
				ArrayList<ArrayList<HashMap<String, String>>>  tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String,String>>>();
				for (String repo2VariVal:splitVals) {						
				
					getLogger().fine(" repo2VariVal = " + repo2VariVal + " repo1VariantVal = " + repo1VariantVal + " variantName = " + variantName);

					
					if(repo2AttrNameToValListList.size()>0)
					{
						ArrayList<HashMap<String,String>> curAttrList = null;
						for(int k=0; k < repo2AttrNameToValListList.size(); k++)
						{
							curAttrList = repo2AttrNameToValListList.get(k);
							ArrayList<HashMap<String,String>> nameToValList = new ArrayList<HashMap<String,String>>();  // one item
							// Copies the earlier pairs into a new list so that each combination
							// extended with a different value stays separate.
							nameToValList.addAll(curAttrList);
							HashMap<String,String> nameValPairMap = new HashMap<String,String>();								
							nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), 
									repo2VariVal);
							nameToValList.add(nameValPairMap);			
							tempRepo2AttrNameToValListList.add(nameToValList);
						}
					}
					else
					{
						ArrayList<HashMap<String,String>> nameToValList = new ArrayList<HashMap<String,String>>();  // one item
						HashMap<String,String> nameValPairMap = new HashMap<String,String>();								
						nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), 
								repo2VariVal);
						nameToValList.add(nameValPairMap);			
						tempRepo2AttrNameToValListList.add(nameToValList);
					}
				}
				
				// Replaces the working list with this pass's product. The new list is a separate
				// object, so clearing the old one does not touch it.
				repo2AttrNameToValListList.clear();
				repo2AttrNameToValListList = tempRepo2AttrNameToValListList;
				
				
			}
			
			
			
			
			
			HashMap<Long, CustomRepositoryItem> oldItemIdMap = new HashMap<Long, CustomRepositoryItem>();
	
	    //get old variant items to delete them later
			int start1 = 1;
			int rows1 = 100;
			CustomRepositoryItemList oldItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(item, linkRelationship.getLinkRelationshipId(), null, null, false, null, null, start1, rows1, bs);
			if(oldItemList!=null)
			{
				List<CustomRepositoryItem> repo2RecordList = oldItemList.getItemsCustomRepostoryItemList();
				if(repo2RecordList!=null)
				{
								
					getLogger().fine("get totalStr = " + repo2RecordList.size());		
		
					CustomRepositoryItem cItem = null;
					for(int i = 0; i < repo2RecordList.size(); i++)
					{
						cItem = repo2RecordList.get(i);
						oldItemIdMap.put(cItem.getItemId(), cItem);
					}
				}
			}		
			
			
			

			if(repo2AttrNameToValListList!=null && repo2AttrNameToValListList.size()>0)
			{
				MasterDetailObject mdo =
					RepositoryFacade.getInstance().getMasterDetail(masterRepo2Obj.getMasterRepository().getMasterRepositoryId(), bs);
				BaseCatalog repo2BaseCatalog = CatalogFactory.getInstance().getCatalog(masterRepo2Obj.getMasterRepository().getBprofile(),bs);
				Iterator<ArrayList<HashMap<String,String>>> repo2AttrNameToValListListIter 
										= repo2AttrNameToValListList.iterator();
				ArrayList<HashMap<String,String>> variantValueList = null;
				CustomRepositoryItem cItem = null;
				HashMap<String,String> curPairMap = null;
				String curKey = "";
				String curVal = "";
				while(repo2AttrNameToValListListIter.hasNext())
				{
					variantValueList = repo2AttrNameToValListListIter.next();
					if(variantValueList!=null && variantValueList.size()>0)
					{
						// Merges the single-pair maps of one combination into one
						// attribute-to-value map. Each key appears once per combination, so no
						// value is overwritten.
						HashMap<String,String> variantValueMap = new HashMap<String,String>();
						for(int i = 0; i < variantValueList.size(); i++)
						{
							curPairMap = variantValueList.get(i);
							curKey = "";
							curVal = "";
							if(curPairMap!=null && curPairMap.size()>0)
							{
								Iterator<String> tmpNameValPairIter = curPairMap.keySet().iterator();
								while(tmpNameValPairIter.hasNext())
								{
									curKey = tmpNameValPairIter.next();
									curVal = curPairMap.get(curKey);
									variantValueMap.put(curKey, curVal);
								}
							}
						}
						cItem = RepositoryDataFacade.getInstance().getItemVariant(bs, masterRepo2Obj, item, variantValueMap, linkRelationship, additionalAttrMap);
						// Any item returned for a combination is kept. Whatever stays in the map
						// after all combinations are processed is deleted below.
						oldItemIdMap.remove(cItem.getItemId());
						repo2BaseCatalog.validateItem(cItem, mdo, false, true, false, false, bs);
					}
				}			
			}
			if(oldItemIdMap.size()>0)
			{
				getLogger().fine("delete size = " + oldItemIdMap.size());
				Iterator<CustomRepositoryItem> delItemIterator = oldItemIdMap.values().iterator();
				CustomRepositoryItem delItem = null;
				while(delItemIterator.hasNext())
				{
					delItem = delItemIterator.next();
					// A failed delete is only printed. It does not stop the remaining deletions
					// and is not rethrown.
					try{
							RepositoryItemFacade.getInstance().deleteItem(delItem, false, bs);
					}
					catch(Exception ex0)
					{
						ex0.printStackTrace();
					}
				}		
			}
		}
		else{
			throw new InvalidParamException("Update variants is not enabled.");
		}	
	}

    /**
     * Generates or updates one variant item in the linked child repository for every combination
     * of the parent's variant attribute values. Parent values come from parentValueHash, keyed
     * "F_" + formatAttrId. Returns a status message with the created or updated and failed counts.
     */
    public String generateCustomVariantsFromData(Long repositoryId, Long itemId, HashMap<String, String> parentValueHash, boolean validateVarinatItemFlag, Bsession session) throws Exception
    {
        long numCreatedUpdated = 0;
        long numFailed = 0;

        // Requires a non-empty value map and a positive parent item id before any repository is
        // read.
        if(parentValueHash == null || parentValueHash.size() <= 0)
        {
            throw new InvalidParamException("The pareant item data map parentValueHash is empty.");
        }
        if(itemId == null || itemId <= 0)
        {
            throw new InvalidParamException("The pareant item id is invalid.");
        }

        // read master repository, master detail object
        MasterDetailObject masterRepo1DetailObj = rf_.getMasterDetail(repositoryId, session);

        // Variants must be explicitly enabled with an indicator equal to 1; null counts as
        // disabled.
        if(masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd() == null || masterRepo1DetailObj.getMasterRepository().getVariantsEnabledInd().longValue() != 1)
        {
            throw new InvalidParamException("Update variants is not enabled.");            
        }
        
        // get link relationship
        Long linkId = masterRepo1DetailObj.getMasterRepository().getVariantsLinkRelationshipId();
        if(linkId == null)
        {
            throw new InvalidParamException("No link relationship is selected for the Update variants function.");            
        }

        // get system attirbute formatAttr id and formula map
        HashMap<String, String> additionalAttrMap = new HashMap<String, String>();
        ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = RepositoryFacade.getInstance().getVariantsChildAttrMappingList(masterRepo1DetailObj.getMasterRepository().getRepositoryId(), session);
        if(variantsChildAttrMappingList != null && variantsChildAttrMappingList.size() > 0)
        {
            Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
            BvariantsChildAttrMapping variantsChildAttrMapping = null;
            while(iterator.hasNext())
            {
                variantsChildAttrMapping = iterator.next();
                if(variantsChildAttrMapping.getBformatAttr() != null)
                {
                    additionalAttrMap.put("F_" + variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(), variantsChildAttrMapping.getMappingFormula());
                }
            }
        }        
        
        BlinkRelationship linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkId, session);
        if(linkRelationship == null)
        {
            throw new InvalidParamException("Invliad variant linkRelationship id: " + linkId);            
        }
        
        MasterRepositoryObject masterRepo2Obj = null;

        // If the parent's repository is the master side of the link, the variant repository is its
        // child repository. Otherwise the link's master repository is taken as the variant
        // repository.
        if(linkRelationship.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue())
        {
            List<BlinkChildRepository> linkChildRepositoryList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, session);
            if(linkChildRepositoryList == null || linkChildRepositoryList.size() <= 0)
            {
                throw new InvalidParamException("No child repository found for linkRelationship with id: " + linkId);            
            }
            // we only suppport 1 variant child repo.
            BlinkChildRepository linkChildRepository = linkChildRepositoryList.iterator().next();

            // get repo2 master repo object
            masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkChildRepository.getBmasterRepository().getRepositoryId(), session);
        }
        else
        {
            masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkRelationship.getBmasterRepository().getRepositoryId(), session);            
        }

        // set the parent custom repository item
        CustomRepositoryItem parentItem = null;
        // The parent item is built in memory from the id and the supplied values only; it is not
        // read from the repository. Its state fields are set to fixed values.
        BmasterRepositoryItem mItem = new BmasterRepositoryItem();
        mItem.setRepositoryId(repositoryId);
        mItem.setItemId(itemId);

        mItem.setSyncAction(new Long(0));
        mItem.setRecordState(new Long(1));
        mItem.setProductionState(new Long(0));
        mItem.setWorkflowState(new Long(0));

        parentItem = new CustomRepositoryItem(mItem);
        parentItem.setMasterDetailObject(masterRepo1DetailObj);

        HashMap<String, CustomFormatAttrValue> attrMap = new HashMap<String, CustomFormatAttrValue>();   
        Iterator<?> iterator = parentValueHash.keySet().iterator();
        String attrSysId = "";
        while (iterator.hasNext()) {
              attrSysId = (String)iterator.next();
              CustomFormatAttrValue cfav = new CustomFormatAttrValue(attrSysId,parentValueHash.get(attrSysId));

              attrMap.put(attrSysId, cfav);
        }
        parentItem.setItemMap(attrMap);


        // read the parent's value of the special-function attribute, if one is defined
        StringBuffer notFoundVariantAttrBug = new StringBuffer();
        boolean notFoundVariantAttrFlag = false;
        BformatAttr parentTNL = null;
        String parentTNLFname = "";
        CustomFormatAttrValue parentTNLCfav = null;
        // Any failure looking up the special-function attribute is swallowed. Generation then
        // continues with parentTNLCfav as null.
        try
        {
            parentTNL =  FmtAttrManager.getInstance().getFormatAttrObjForSpecialFunction(2L, masterRepo1DetailObj.getMasterRepository().getBprofile().getProfileId());
            if(parentTNL != null)
            {           
                parentTNLFname = "F_" + parentTNL.getFormatAttrId().intValue();
                parentTNLCfav = (parentItem.getItemMap().get(parentTNLFname));            
            }
        }
        catch(Exception ex)
        {
            parentTNL =  null;
            parentTNLFname = "";
            parentTNLCfav = null;
        }

        // Keys are format attribute ids. An empty result means no attribute can drive variants, so
        // the method fails.
        HashMap<String, String> validAttrForVaraitions = RepositoryItemFacade.getInstance().getItemVariantFmtAttrMappingList(masterRepo1DetailObj, parentItem.getItemId(), parentTNLCfav, session); 

        if(validAttrForVaraitions == null || validAttrForVaraitions.size() <= 0)
        {
            throw new InvalidParamException(" No dynamic variant attributes found, please check its setting for the parent repository.");
        }

        // Keyed by attribute name, so format attributes with the same name keep only the last one
        // read. HashMap order also makes the order of combinations unspecified.
        HashMap<String, BformatAttr> repo1VariantAttrMap = new HashMap<String, BformatAttr>(); 
        Iterator iterator1 = validAttrForVaraitions.entrySet().iterator();
        String curAttrId = "";
        String curAttrName = "";

        BformatAttr fa = null;
        Map.Entry<String, String> entry1 = null;
        while (iterator1.hasNext())
        {
            entry1 = (Map.Entry<String, String>)iterator1.next();
            curAttrId = entry1.getKey();
            fa = FmtAttrManager.getInstance().getFormatAttrObj(curAttrId);
            curAttrName = fa.getName();
            repo1VariantAttrMap.put(curAttrName, fa);
        }


        if(notFoundVariantAttrFlag)
        {
            throw new InvalidParamException(" The following Variant attribute(s) not found in the child repository: " + notFoundVariantAttrBug.toString());
        }

        // build all combinations of the parent's variant attribute values
        ArrayList<ArrayList<HashMap<String, String>>> repo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();

        BformatAttr repo1VariantAttr = null;
        String repo1VariantVal = "";
        CustomFormatAttrValue cfav = null;
        String variantName = "";
        String repo2VariVal = "";

        Iterator<BformatAttr> variantAttrMapIterator = repo1VariantAttrMap.values().iterator();

        // The first pass only checks that at least one variant attribute has a non-empty value on
        // the parent. Otherwise the method fails before anything is generated.
        boolean hasAtLeastOneValDefinedFlag = false;
        
        while(variantAttrMapIterator.hasNext())
        {
            repo1VariantAttr = variantAttrMapIterator.next();
            cfav = (parentItem.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString()));

            repo1VariantVal = "";
            if(cfav != null)
            {
                repo1VariantVal = cfav.getValue(); 
            }

            if(repo1VariantVal != null && !repo1VariantVal.equals(""))
            {
                hasAtLeastOneValDefinedFlag = true;
                break;
            }
        }
        
        if(!hasAtLeastOneValDefinedFlag)
        {
            throw new InvalidParamException(" All variant attributes have no values defined.");
        }        

        variantAttrMapIterator = repo1VariantAttrMap.values().iterator();
        while(variantAttrMapIterator.hasNext())
        {
            repo1VariantAttr = variantAttrMapIterator.next();

            cfav = (parentItem.getItemMap().get("F_" + repo1VariantAttr.getFormatAttrId().toString()));

            repo1VariantVal = "";
            if(cfav != null)
            {
                repo1VariantVal = cfav.getValue(); 
            }

            // repo1VariantVal could be multi-valued attr value
            variantName = repo1VariantAttr.getName();
            if(repo1VariantVal == null) repo1VariantVal = "";

            String delim = ",";

            // Repeatable attributes are split on their own repeat separator; all others are split
            // on a comma.
            if(repo1VariantAttr.getRepeatableInd() !=null && repo1VariantAttr.getRepeatableInd() > 0)
            {
                delim = repo1VariantAttr.getRepeatSeparator();
            }

            Vector<String> splitVals = StringUtils.parseString(repo1VariantVal, delim, null);

            // An attribute with no parsed value still contributes one empty value. Without it the
            // new product list would stay empty and wipe out every combination built so far.
            if(splitVals.size() <= 0)
            {
                // assume empty value
                splitVals.add("");              
            }
            // Builds the Cartesian product of all variant attribute values, one attribute per
            // pass. Each combination is a list of single-entry maps keyed "F_" + formatAttrId.
            // Example: Color "red,blue" then Size "S,M,L" gives 2 lists after the first pass and 2
            // x 3 = 6 after the second.
            ArrayList<ArrayList<HashMap<String, String>>> tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
            for(String v: splitVals)
            {
                repo2VariVal = v;

                getLogger().fine(" repo2VariVal = " + repo2VariVal + " repo1VariantVal = " + repo1VariantVal + " variantName = " + variantName);

                if(repo2AttrNameToValListList.size() > 0)
                {
                    ArrayList<HashMap<String, String>> curAttrList = null;
                    for(int k = 0; k < repo2AttrNameToValListList.size(); k++)
                    {
                        curAttrList = repo2AttrNameToValListList.get(k);

                        // make separate list for the splitVals
                        ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>(); 
                        // Each extended combination gets its own list, so the 3 size values can
                        // share one color prefix without writing into each other.
                        nameToValList.addAll(curAttrList);

                        HashMap<String, String> nameValPairMap = new HashMap<String, String>();
                        nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), repo2VariVal);
                        nameToValList.add(nameValPairMap);

                        tempRepo2AttrNameToValListList.add(nameToValList);
                    }
                }
                else
                {
                    // first level
                    ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>(); 
                    HashMap<String, String> nameValPairMap = new HashMap<String, String>();
                    nameValPairMap.put("F_" + repo1VariantAttr.getFormatAttrId().toString(), repo2VariVal);
                    nameToValList.add(nameValPairMap);

                    tempRepo2AttrNameToValListList.add(nameToValList);
                }
            }

            // The old level is discarded only after the new level has been fully built from it.
            repo2AttrNameToValListList.clear();
            repo2AttrNameToValListList = tempRepo2AttrNameToValListList;

        }
        if(repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() > 0)
        {
            getLogger().fine("current varaint values combination size repo2AttrNameToValListList size = " + repo2AttrNameToValListList.size());
        }
        else
        {
            getLogger().fine("current varaint values combination size repo2AttrNameToValListList is empty. ");
        } 


        // collect the existing variant items linked to the parent
        HashMap<Long, CustomRepositoryItem> oldItemIdMap = new HashMap<Long, CustomRepositoryItem>();
        try
        {
            // Only rows 1 to 100 of the existing linked children are read.
            int startRow = 1;
            int endRow = 100;
            CustomRepositoryItemList oldItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(parentItem, linkRelationship.getLinkRelationshipId(), null, null, false, null, null, startRow, endRow, session);

            if(oldItemList != null)
            {
                ArrayList<CustomRepositoryItem> repo2RecordList = oldItemList.getItemsCustomRepostoryItemList();
                if(repo2RecordList != null)
                {
                    getLogger().fine("get existing varinat item records size = " + repo2RecordList.size());
                    CustomRepositoryItem cItem = null;

                    for(int i = 0; i < repo2RecordList.size(); i++)
                    {
                        cItem = repo2RecordList.get(i);

                        oldItemIdMap.put(cItem.getItemId(), cItem);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            getLogger().severe(" Fail to get existing varinat item records, thr error message is : " + ex.getMessage());
            getLogger().severe(ex);
            throw new InvalidParamException(" Fail to get existing varinat item records, thr error message is : " + ex.getMessage());      
        }

        if(repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() > 0)
        {
            try
            {
                getLogger().fine("current varaint values combination size repo2AttrNameToValListList size = " + repo2AttrNameToValListList.size());
                String curKey = "";
                String curVal = "";
                HashMap<String, String> variantValueMap = null;
                ArrayList<HashMap<String, String>> variantValueList = null;
                // The variant repository's detail object and catalog are loaded once and reused to
                // validate every generated item.
                MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(masterRepo2Obj.getMasterRepository().getMasterRepositoryId(), session);

                CustomRepositoryItem cItem = null;

                BaseCatalog repo2BaseCatalog = CatalogFactory.getInstance().getCatalog(masterRepo2Obj.getMasterRepository().getBprofile(), session);

                Iterator<ArrayList<HashMap<String, String>>> repo2AttrNameToValListListIter = repo2AttrNameToValListList.iterator();
                HashMap<String, String> curPairMap = null;
                
                while(repo2AttrNameToValListListIter.hasNext())
                {                    
                    variantValueList = repo2AttrNameToValListListIter.next(); 
                    
                    // Each combination holds one entry per variant attribute, so this guard only
                    // skips a list that is unexpectedly empty.
                    if(variantValueList == null || variantValueList.size() <= 0)
                    {
                        getLogger().fine("current varaint values combination is empty, skip.");
                        continue;
                    }

                    getLogger().fine("current varaint values combination is not empty.");
                    // A failure on one combination is counted in numFailed and the loop moves on
                    // to the next one.
                    try
                    {
                        variantValueMap = new HashMap<String, String>();

                        // Flattens one combination into a single map. Each attribute appears once
                        // per combination, so no key is overwritten.
                        for(int i = 0; i < variantValueList.size(); i++)
                        {
                            curPairMap = variantValueList.get(i);
                            curKey = "";
                            curVal = "";

                            if(curPairMap != null && curPairMap.size() > 0)
                            {
                                Iterator<String> tmpNameValPairIter = curPairMap.keySet().iterator();
                                while(tmpNameValPairIter.hasNext())
                                {
                                    curKey = tmpNameValPairIter.next();
                                    curVal = curPairMap.get(curKey);
                                    variantValueMap.put(curKey, curVal);

                                    getLogger().fine("current varaint values combination curKey = " + curKey + " curVal = " + curVal);
                                }
                            }
                        }
                        getLogger().fine("Before getItemVariant call - numCreatedUpdated = " + numCreatedUpdated);

                        // create or update repo2 variant item
                        cItem = RepositoryDataFacade.getInstance().getItemVariant(session, masterRepo2Obj, parentItem, variantValueMap, linkRelationship, additionalAttrMap);
                        // Counts only after getItemVariant returns, and counts creations and
                        // updates alike.
                        numCreatedUpdated++;

                        getLogger().fine("after getItemVariant call - numCreatedUpdated = " + numCreatedUpdated);

                        // Existing children matched by a generated combination are dropped from
                        // the map of old items.
                        oldItemIdMap.remove(cItem.getItemId());

                        if(validateVarinatItemFlag)
                        {
                            // Validation errors are only logged. The item stays counted as created
                            // or updated, not as failed.
                            try
                            {
                                repo2BaseCatalog.validateItem(cItem, mdo, false, true, false, false, session);
                            }
                            catch(Exception ex1)
                            {
                                getLogger().severe(ex1);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        numFailed++;
                    }
                }
                         
            }
            catch(Exception ex)
            {
                getLogger().severe(ex);
                throw new InvalidParamException(" Fail to generate Item Variant records, the error is " + ex.getMessage());      
            }
        }
        // When both counters are zero, only the prefix is returned. Example: 6 combinations with 1
        // failure give "5 number of varinat items created or updated. 1 Failed."
        String returnMsg = "Generate Variant Status - ";
        if(numCreatedUpdated > 0)
        {
            returnMsg += String.valueOf(numCreatedUpdated) + " number of varinat items created or updated. ";
        }
        if(numFailed > 0)
        {
            returnMsg += String.valueOf(numFailed) + " Failed. ";
        }

        return returnMsg;
    }

    /**
     * Defines a job that generates variants for a set of items and returns its job id. An explicit
     * item list takes precedence over searchConfigId and savedSetId. Generated items are always
     * validated.
     */
    public Long createGenerateVariantsjob(Long repositoryId, ArrayList<Long> itemIdList, Long searchConfigId, Long savedSetId, Bsession session) throws Exception
    {
        Long jobId = null;

        MasterDetailObject repository = rf_.getMasterDetail(repositoryId, session);
        // A missing repository is reported as not found rather than as an invalid parameter.
        if (repository == null) 
        {
            throw new ObjNotFoundException("Repository", repositoryId);
        }

        HashMap<String, String> additionalAttrMap = new HashMap<String, String>();

        // Same "F_" + formatAttrId to formula map as in generateCustomVariantsFromData, handed to
        // the job here.
        ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = RepositoryFacade.getInstance().getVariantsChildAttrMappingList(repository.getMasterRepository().getRepositoryId(), session);
        if(variantsChildAttrMappingList != null && variantsChildAttrMappingList.size() > 0)
        {
            Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
            BvariantsChildAttrMapping variantsChildAttrMapping = null;
            while(iterator.hasNext())
            {
                variantsChildAttrMapping = iterator.next();
                if(variantsChildAttrMapping.getBformatAttr() != null)
                {
                    additionalAttrMap.put("F_" + variantsChildAttrMapping.getBformatAttr().getFormatAttrId().toString(), variantsChildAttrMapping.getMappingFormula());
                }
            }
        }        
        
        boolean validateGeneratedVariantItemFlag = true;

        boolean isTempSavedSet = false;

        int jobType = EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS;

        // The given items are put into a new temporary, unshared saved set whose name carries the
        // current time. The job is told the set is temporary.
        if(itemIdList != null && itemIdList.size() != 0)
        {
            BsavedSet savedSet = new BsavedSet();
            ArrayList<Long> repoIdList = new ArrayList<Long>();
            repoIdList.add(repository.getMasterRepository().getMasterRepositoryId());
            String srcRepoSavedSetName = "Temp_Promote_Items_" + System.currentTimeMillis();
            savedSet.setBuser(session.getBuser());
            savedSet.setSharedInd(new Long(0));
            savedSet.setName(srcRepoSavedSetName);
            savedSet.setDescription(srcRepoSavedSetName);
            savedSet.setTemporaryInd(new Long(1));
            savedSet.setBmasterRepository(repository.getMasterRepository());
            savedSet = SavedSetFacade.getNewInstance().storeSavedSet(savedSet, repoIdList, session);
            isTempSavedSet = true;
            SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), session);

            jobId = jf_.defineGenerateItemVarinatsJobs(repository.getMasterRepository(),
                                                                    repository.getMasterRepository().getVariantsLinkRelationshipId(), null, savedSet, isTempSavedSet, validateGeneratedVariantItemFlag, additionalAttrMap, session, jobType); 

        }
        else
        {
            // Without an item list, the search config and saved set are looked up only when their
            // ids are given. Either one may be passed to the job as null.
            BtextSearchConfig textSearchConfig = null;
            BsavedSet savedSet = null;

            if (searchConfigId != null) 
            {
                textSearchConfig = rf_.getTextSearchConfigById(searchConfigId, session);
            }
            if (savedSetId != null) 
            {
                savedSet = saf_.getSavedSet(savedSetId, session);
            }

            if(savedSet != null)
            {
                isTempSavedSet = false;
            }

            jobId = jf_.defineGenerateItemVarinatsJobs(repository.getMasterRepository(),
                                                                    repository.getMasterRepository().getVariantsLinkRelationshipId(), textSearchConfig, savedSet, isTempSavedSet, validateGeneratedVariantItemFlag, additionalAttrMap, session, jobType);
        }
        
        return jobId;
    }

	/**
	 * Requires a non-empty name and an effective date. A missing request type defaults to 0. On
	 * return, the DTO carries the stored id and a self link, and the Location header points at the
	 * same resource.
	 */
	public void createNamedEvent(NamedEventDTO namedEvent, HttpHeaders headers, Bsession bs) throws Exception {
		if((namedEvent.getName() == null) || (namedEvent.getName().equals(""))) {
			throw new ObjRequiredException("Named Event");
		}

		if (namedEvent.getEffectiveDate() == null) {
			throw new ObjRequiredException("Effective date", "Named Event");
		}
		
	if (namedEvent.getRequestType() == null) {
		namedEvent.setRequestType(0L);
	}

	BpendingRequest bObj = new BpendingRequest();
	// The id is cleared before copying, so no id supplied by the caller reaches the request object
	// that gets stored.
	namedEvent.setNamedEventId(null);
	DtoCopyUtil.copyObj(namedEvent, bObj);
	HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash = null;
	// Only the top-level request is stored here; the null detail map means no details or
	// attributes are written.
	boolean storeTopObjOnly = true;
	bObj = prf_.storePendingRequest(bObj, requestDetailHash, storeTopObjOnly, bs);
	ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(
			ControllerLinkBuilder.methodOn(ItemController.class).getNamedEventById(bObj.getPendingRequestId(), false));
	Link link = controllerLinkBuilder.withSelfRel();
	namedEvent.add(link);
	headers.setLocation(controllerLinkBuilder.toUri());
	// The link and the header were built from bObj's id, so they match the id set here.
	namedEvent.setNamedEventId(bObj.getPendingRequestId());
	}

	/**
	 * Returns null when the event id or the parameter is missing, and throws when the item list is
	 * null or empty. Otherwise it returns the ids that the store call adds to retList.
	 */
	public List<Long> createNamedEventDetailList(Long namedEventId, NamedEventDetailParamDTO namedEventDetailParam,
			boolean validate, boolean saveAndSend, boolean forcedSend, Bsession bs) throws Exception {
		List<Long> retList = new ArrayList<Long>();
		HashMap<BformatAttr, String> changeToHash = new HashMap<BformatAttr, String>();
		HashMap<BformatAttr, String> changeBackHash = new HashMap<BformatAttr, String>();

		if (namedEventId == null || namedEventDetailParam == null) {
			return null;
		}

		List<Long> itemIdList = namedEventDetailParam.getItemIdList();
		List<NamedEventAttrDTO> namedEventAttrList = namedEventDetailParam.getNameEventAttrList();
		if (itemIdList == null || itemIdList.size() == 0) {
			throw new ObjRequiredException("Item Id", "NamedEventDetailParamDTO");
		}

		// The first item alone decides the repository whose custom rules filter the attributes for
		// every item in the list.
		CustomRepositoryItem item = rdf_.getItem(itemIdList.get(0), (MasterRepositoryObject) null, bs);
		if (item == null) {
			throw new ObjNotFoundException("Item", itemIdList.get(0));
		}
		MasterDetailObject repoObj = rf_.getMasterDetail(item.getRepositoryId(), bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", item.getRepositoryId());
		}

		BpendingRequest pendingRequest = prf_.getPendingRequestById(namedEventId, false, false, bs);
		// When the request has no expiration date, revert values from the DTO are ignored and only
		// pending values are recorded.
		boolean clearRevertToFields = (pendingRequest.getExpirationDate() == null);

		String newValue = null;
		// a pending value of {Clear} or [clear] clears the attribute
		String regExp = "^[\\{|\\[](Clear|clear)[\\}|\\]]$";
		if (namedEventAttrList != null) {
			for (NamedEventAttrDTO val : namedEventAttrList) {
				BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(val.getAttributeId());

				if (formatAttr == null) {
					throw new ObjNotFoundException("Attribute", val.getAttributeId());
				} else if (repoObj.getCustomRuleAttrIdToRuleExtMap() != null) {
					Brule rule = repoObj.getCustomRuleAttrIdToRuleExtMap()
							.get(formatAttr.getFormatAttrId().toString());
					if (rule != null) {
						continue;
					}
				}

				newValue = val.getPendingValue();
				// "{Clear}" and "[clear]" match, but "Clear" and "{CLEAR}" do not. The bracket
				// classes also accept '|', and mixed pairs such as "{clear]" also match.
				if (newValue != null && newValue.matches(regExp)) {
					newValue = null;
					// The DTO is nulled as well, so the caller sees the cleared value.
					val.setPendingValue(null);
				}
				changeToHash.put(formatAttr, newValue);
				if (clearRevertToFields) {
					changeBackHash.remove(formatAttr);
				} else {
					changeBackHash.put(formatAttr, val.getRevertValue());
				}
			}

		}

		List<CustomRepositoryItem> items = new ArrayList<CustomRepositoryItem>();
		// With one id, the item loaded above is reused. With several ids, every item is loaded
		// again, including the first.
		if (itemIdList.size() != 1) {
			for (Long itemId : itemIdList) {
				CustomRepositoryItem curItem = rdf_.getItem(itemId, (MasterRepositoryObject) null, bs);
				items.add(curItem);
			}
		} else {
			items.add(item);
		}
		
	if (saveAndSend) {
		// One item is stored with storePendingRequest and several with
		// storePendingRequestWithMerge. In both cases retList is filled by the call.
		if (itemIdList.size() == 1) {
			pendingRequest = prf_.storePendingRequest(pendingRequest, items, changeToHash, changeBackHash, retList,
					bs);
		} else {
			pendingRequest = prf_.storePendingRequestWithMerge(pendingRequest, items, changeToHash, changeBackHash,
					retList, bs);
		}
	} else {
		if (itemIdList.size() == 1) {
			pendingRequest = prf_.storePendingRequest(pendingRequest, items, changeToHash, changeBackHash, retList,
					bs);
		} else {
			pendingRequest = prf_.storePendingRequestWithMerge(pendingRequest, items, changeToHash, changeBackHash,
					retList, bs);
		}
	}
	return retList;
}

	/**
	 * Builds two copies of the item, one with pending values and one with revert values, and
	 * validates each as a pending item. With forInit the values come from the stored attribute
	 * list; otherwise they come from the two maps. Returns the pending-value copy.
	 */
	private CustomRepositoryItem validatePendingRequestVO(CustomRepositoryItem item, MasterDetailObject repoObj,
			BpendingRequest pendingRequest, List<BpendingRequestAttr> pendingRequestAttrList, boolean forInit,
			HashMap<BformatAttr, String> changeToHash, HashMap<BformatAttr, String> changeBackHash, Bsession bs)
			throws Exception {
		CustomRepositoryItem changeToItem = new CustomRepositoryItem(item);

		if (forInit) {
			String name, value;
			Iterator<BpendingRequestAttr> valueIter = pendingRequestAttrList.iterator();

			while (valueIter.hasNext()) {
				BpendingRequestAttr prAttrValue = valueIter.next();
				BformatAttr formatAttr = prAttrValue.getBformatAttr();

				// Item map entries are keyed "F_" plus the attribute id; for example, id 42 gives
				// "F_42".
				name = "F_" + formatAttr.getFormatAttrId().toString();
				value = (prAttrValue == null) ? "" : prAttrValue.getPendingValue();

				CustomFormatAttrValue formatAttrValue = changeToItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
					changeToItem.getItemMap().put(name, formatAttrValue);
				} else
					formatAttrValue.setValue(value);
			}
		} else {
			// apply the changed values to the item
			Iterator<BformatAttr> formatAttrIter = changeToHash.keySet().iterator();
			while (formatAttrIter.hasNext()) {
				BformatAttr formatAttr = formatAttrIter.next();

				String name = "F_" + formatAttr.getFormatAttrId().toString();
				String value = changeToHash.get(formatAttr);

				CustomFormatAttrValue formatAttrValue = changeToItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
					changeToItem.getItemMap().put(name, formatAttrValue);
				} else
					formatAttrValue.setValue(value);
			}
		}

		// validate change to item
		BaseCatalog baseCatalog = CatalogFactory.getInstance()
				.getCatalog(item.getMasterDetailObject().getMasterRepository().getBprofile(), bs);

		// The copy is flagged as pending before validation, and the revert copy below is flagged
		// the same way.
		changeToItem.setPendingItem(true);
		baseCatalog.validateItem(changeToItem, repoObj, false, bs);

		CustomRepositoryItem changeBackItem = new CustomRepositoryItem(item);
		if (forInit) {
			String name, value;
			Iterator<BpendingRequestAttr> valueIter = pendingRequestAttrList.iterator();

			while (valueIter.hasNext()) {
				BpendingRequestAttr prAttrValue = valueIter.next();
				BformatAttr formatAttr = prAttrValue.getBformatAttr();

				name = "F_" + formatAttr.getFormatAttrId().toString();
				value = (prAttrValue == null) ? "" : prAttrValue.getRevertValue();

				CustomFormatAttrValue formatAttrValue = changeBackItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
					changeBackItem.getItemMap().put(name, formatAttrValue);
				} else
					formatAttrValue.setValue(value);
			}
		} else {
			// apply the revert values to the item
			Iterator<BformatAttr> formatAttrIter = changeBackHash.keySet().iterator();
			while (formatAttrIter.hasNext()) {
				BformatAttr formatAttr = formatAttrIter.next();

				String name = "F_" + formatAttr.getFormatAttrId().toString();
				String value = changeBackHash.get(formatAttr);

				CustomFormatAttrValue formatAttrValue = changeBackItem.getItemMap().get(name);
				if (formatAttrValue == null) {
					formatAttrValue = new CustomFormatAttrValue(name, value);
					changeBackItem.getItemMap().put(name, formatAttrValue);
				} else
					formatAttrValue.setValue(value);
			}
		}

		changeBackItem.setPendingItem(true);
		baseCatalog.validateItem(changeBackItem, repoObj, false, bs);

		pendingRequest.getExpirationDate();

		return changeToItem;
	}

	/**
	 * Returns null when the detail id is null or the detail has no attributes. Throws when the
	 * detail is missing, belongs to another named event, or its item or repository cannot be
	 * found. namedEventId must be non-null once a detail is found, because it is unboxed in the
	 * comparison.
	 */
	public ItemDTO validateNamedEventDetail(Long namedEventId, Long pendingRequestDetailId, Bsession bs)
			throws Exception {
		if (pendingRequestDetailId == null) {
			return null;
		}

		BpendingRequestDetail pendingRequestDetail = prf_.getPendingRequestDetailById(pendingRequestDetailId, true, bs);
		// The ids are compared with longValue() because == on two Long objects compares
		// references.
		if (pendingRequestDetail == null
				|| pendingRequestDetail.getBpendingRequest().getPendingRequestId().longValue() != namedEventId
						.longValue()) {
			throw new ObjNotFoundException("Named event detail", pendingRequestDetailId, "Named Event", namedEventId);
		}

		CustomRepositoryItem item = rdf_.getItem(pendingRequestDetail.getItemId(), (MasterRepositoryObject) null, bs);
		if (item == null) {
			throw new ObjNotFoundException("Item", pendingRequestDetail.getItemId() + "named event detail",
					pendingRequestDetailId);
		}

		if (pendingRequestDetail.getBpendingRequestAttrs() == null
				|| pendingRequestDetail.getBpendingRequestAttrs().size() == 0) {
			return null;
		}

		// the repository of the item
		MasterDetailObject repoObj = rf_.getMasterDetail(item.getRepositoryId(), bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", item.getRepositoryId());
		}

		CustomRepositoryItem changeToItem = new CustomRepositoryItem(item);

		BformatAttr formatAttr;
		String name, value;
		CustomFormatAttrValue formatAttrValue;
		for (BpendingRequestAttr requestAttr : pendingRequestDetail.getBpendingRequestAttrs()) {
			formatAttr = requestAttr.getBformatAttr();

			name = "F_" + formatAttr.getFormatAttrId().toString();
			value = requestAttr.getPendingValue();

			formatAttrValue = changeToItem.getItemMap().get(name);
			if (formatAttrValue == null) {
				formatAttrValue = new CustomFormatAttrValue(name, value);
				changeToItem.getItemMap().put(name, formatAttrValue);
			} else
				formatAttrValue.setValue(value);
		}

		BaseCatalog baseCatalog = CatalogFactory.getInstance()
				.getCatalog(repoObj.getMasterRepository().getBprofile(), bs);

		changeToItem.setPendingItem(true);
		baseCatalog.validateItem(changeToItem, repoObj, false, bs);
		return ObjCopyUtil.copyObj(changeToItem, null, true, false);
	}

	/**
	 * Decides whether the attribute is a snapshot column, checking it directly or through its link
	 * relationship, and then checks the search type code against that. On false, the reason is
	 * appended to errMsg.
	 */
	private boolean isValidOperator(BtextSearchConfigAttr searchConfigAttr, MasterRepositoryObject masterRepoObj,
			StringBuffer errMsg, Bsession bs) throws Exception {
		boolean isSnapCol = false;
		MasterRepositoryObject searchAttrRepo = masterRepoObj;

		// A config without an attribute is never a snapshot column.
		if (searchConfigAttr.getBformatAttr() != null) {
			if (searchConfigAttr.getBlinkRelationship() == null) {
				if (isSnapshotAttr(masterRepoObj, searchConfigAttr.getBformatAttr())) {
					isSnapCol = true;
				}
			} else {
				searchAttrRepo = rdf_.getLinkedRepositoryObj(searchConfigAttr.getBlinkRelationship(), masterRepoObj, bs);

				if (isSnapshotAttr(searchAttrRepo, searchConfigAttr.getBformatAttr())) {
					isSnapCol = true;
				}
			}
		}

	// without snapshots for all languages, only the default language counts as a snapshot
	if (isSnapCol
			&& (masterRepoObj.getMasterRepository().getSnapshotLangInd() == null
					|| masterRepoObj.getMasterRepository().getSnapshotLangInd().intValue() == 0)
			&& searchConfigAttr.getBlanguage() != null && searchConfigAttr.getBlanguage().getDefaultInd() != null
			&& searchConfigAttr.getBlanguage().getDefaultInd().intValue() != 1) {
		isSnapCol = false;
	}

	// Code 16 on a column that is not a snapshot is reset to 0 instead of being rejected. This
	// changes the caller's config object.
	if (!isSnapCol && searchConfigAttr.getSearchTypeCode() != null
			&& searchConfigAttr.getSearchTypeCode().intValue() == 16) {
		searchConfigAttr.setSearchTypeCode(0L);
	}

	// The search type code must be non-null here, because it is unboxed.
	int searchTypeCode = searchConfigAttr.getSearchTypeCode().intValue();

		switch (searchTypeCode) {
		case -810:
			if (searchConfigAttr.getBformatAttr() == null) {
				errMsg.append("The attribute required for search type " + searchTypeCode);
				return false;
			}
			if (searchConfigAttr.getBformatAttr().getBcodeSet() == null) {
				errMsg.append("The attribute needs to be codeset attribute for search type " + searchTypeCode);
				return false;
			}
			break;

		// These codes also need the attribute's codeset to have owner use enabled, meaning the
		// indicator equals 1.
		case -802:
		case -801:
		case -800:
			if (searchConfigAttr.getBformatAttr() == null) {
				errMsg.append("The attribute required for search type " + searchTypeCode);
				return false;
			}
			if (searchConfigAttr.getBformatAttr().getBcodeSet() == null) {
				errMsg.append("The attribute needs to be codeset attribute for search type " + searchTypeCode);
				return false;
			}
			if ((searchConfigAttr.getBformatAttr().getBcodeSet().getOwnerUseInd() != null)
					&& (searchConfigAttr.getBformatAttr().getBcodeSet().getOwnerUseInd()
							.intValue() == 1)) {
				break;
			}
			errMsg.append("The codeset on attribute " + searchConfigAttr.getBformatAttr().getFormatAttrId()
					+ " needs to have owner enabled for search type " + searchTypeCode);
			return false;

		// Codes 10–17 and 20–26 are only valid on snapshot columns. Any code not listed is
		// accepted.
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			if (!isSnapCol) {
				errMsg.append("The attribute needs to be a snapshot in order to use this operator.");
				return false;
			}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * A null config or a config without a state column counts as valid. A state column outside the
	 * known set throws. Otherwise the allowed operators depend on the column group.
	 */
	private boolean isValidStateOperator(BtextSearchConfigAttr searchConfigAttr, StringBuffer errMsg, Bsession bs)
			throws Exception {
		boolean isValid = true;

		if (searchConfigAttr == null || searchConfigAttr.getItemStateColumn() == null) {
			return true;
		} else {
			int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
			if (!EPIMConstants.getItemStateSet().contains(searchConfigAttr.getItemStateColumn())) {
				throw new InvalidParamException(
						"Attribute ID " + searchConfigAttr.getItemStateColumn() + " is is not valid");
			}

			switch (itemStateCol) {
			case -145:
			case -144:
			case -143:
			case -142:
			case -141:
			case -117:
			case -100:
				return isValidStateOperatorForError(searchConfigAttr.getSearchTypeCode());

			case -119:
			case -101:
				return isValidStateOperatorForBoolean(searchConfigAttr.getSearchTypeCode());

			// These columns accept only code 10, and the config must have a non-null default
			// value.
			case -116:
			case -108:
			case -107:
				if (searchConfigAttr.getSearchTypeCode() == null) {
					return false;
				} else {
					int searchTypeCode = searchConfigAttr.getSearchTypeCode().intValue();
					if (searchTypeCode == 10) {
						isValid = isValidStateNoNullValue(searchConfigAttr, errMsg, bs);
					} else {
						return false;
					}
				}
				return isValid;

			case -115:
			case -105:
			case -104:
				return isValidStateOperatorForDate(searchConfigAttr.getSearchTypeCode());

			case -111:
				return isValidStateOperatorForRecordState(searchConfigAttr.getSearchTypeCode());

			// Any other known state column uses the numeric operator set.
			default:
				return isValidStateOperatorForNumber(searchConfigAttr.getSearchTypeCode());
			}
		}
	}

	/**
	 * Checks only that a default value is present. A null errMsg suppresses the message.
	 */
	private boolean isValidStateNoNullValue(BtextSearchConfigAttr searchConfigAttr, StringBuffer errMsg, Bsession bs) {
		String strNum = searchConfigAttr.getDefaultValue();
		if (strNum == null) {
			if (errMsg != null) {
				String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
				errMsg.append("Value '" + searchConfigAttr.getDefaultValue() + "' is invalid for state column "
						+ searchConfigAttr.getItemStateColumn() + " (" + displayName + ")");

			}
			return false;
		} else
			return true;

	}

	/**
	 * The default value must parse as a long: "12" passes, while "12.5" and "" fail.
	 */
	private boolean isValidStateNumericValue(BtextSearchConfigAttr searchConfigAttr, StringBuffer errMsg, Bsession bs) {
		String strNum = searchConfigAttr.getDefaultValue();
		if (strNum == null) {
			if (errMsg != null) {
				String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
				errMsg.append("Value '" + searchConfigAttr.getDefaultValue() + "' is invalid for state column "
						+ searchConfigAttr.getItemStateColumn() + " (" + displayName + ")");
			}
			return false;
		} else {
			try {
				Long.parseLong(strNum);
			} catch (NumberFormatException e) {
				if (errMsg != null) {
					String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(),
							bs);
					errMsg.append("Value '" + searchConfigAttr.getDefaultValue() + "' is invalid for state column "
							+ searchConfigAttr.getItemStateColumn() + " (" + displayName + ")");
				}
				return false;
			}

			return true;
		}

	}

	/**
	 * The same set as for numbers: 10–15, 18, 19 and 22. A null code is invalid.
	 */
	private boolean isValidStateOperatorForDate(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			// intValue() keeps only the low 32 bits, so 4294967306 (2^32 + 10) is treated as 10.
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 22:
				return true;
			default:

				return false;
			}
		}

	}

	/**
	 * Accepts codes 0–3, 101 and 102. A null code is invalid.
	 */
	private boolean isValidStateOperatorForError(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 101:
			case 102:
				return true;
			default:
				return false;
			}
		}

	}

	/**
	 * Accepts codes 50–53. A null code is invalid.
	 */
	private boolean isValidStateOperatorForRecordState(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 50:
			case 51:
			case 52:
			case 53:
				return true;
			default:
				return false;
			}
		}

	}

	/**
	 * Accepts codes 23 and 24. A null code is invalid.
	 */
	private boolean isValidStateOperatorForBoolean(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 23:
			case 24:
				return true;
			default:
				return false;
			}
		}

	}

	/**
	 * Accepts codes 10–15, 18, 19 and 22, matching the date set. A null code is invalid.
	 */
	private boolean isValidStateOperatorForNumber(Long searchType) {
		if (searchType == null) {
			return false;
		} else {
			int searchTypeCode = searchType.intValue();
			switch (searchTypeCode) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 22:
				return true;
			default:

				return false;
			}
		}

	}

	public static String initEpxServerBase() {
		String urlString = "http://" + epxServerHost + ":" + epxServerPort;
		if (epxServerPort == null || epxServerPort.length() == 0
				|| epxServerPort.equals("80")) {
			urlString = "http://" + epxServerHost;
		}
		return urlString;
	}

	/**
	 * Logs the session on to the EPX server. Returns null on success, or when the session already
	 * has an EPX session id, and returns an error text for the caller otherwise. On success the
	 * new EPX session id is stored on the session and persisted.
	 */
	private String logonEPX(boolean isAdmin, Bsession bs) {
		if (bs.getEpxSessionId() != null) {
			return null;
		}
		String userName;
		String urlString = epxServerBase + epxServerLoginURL;
		String errMsg = "";

		StringBuffer retBuf = new StringBuffer();
		// An admin logon always uses "system". A user whose own login is "system" (in any case) is
		// sent as "admin" instead, so the two never collide.
		if (isAdmin == true) {
			userName = "system";
		} else {
			userName = bs.getBuser().getLogin();
			if (userName.equalsIgnoreCase("system")) {
				userName = "admin";
			}
		}
		try {
			StringBuffer reqStrBuf = new StringBuffer();
			reqStrBuf.append(URLEncoder.encode("username", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode(userName, "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("gId", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode(epxServerGID, "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("fromApp", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode(epxServerfromApp, "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("fromAppSessionBaseURL", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder.encode("", "UTF-8"));
			reqStrBuf.append("&");
			reqStrBuf.append(URLEncoder.encode("fromAppSessionId", "UTF-8"));
			reqStrBuf.append("=");
			reqStrBuf.append(URLEncoder
					.encode(bs.getSessionId().toString(), "UTF-8"));

			getLogger().info("Login url:" + urlString);
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			DataOutputStream dataOutputStream = new DataOutputStream(
					con.getOutputStream());
			dataOutputStream.writeBytes(reqStrBuf.toString());
			// the session id is the last parameter and is masked in the log
			getLogger().info("reqStrBuf="
					+ reqStrBuf.substring(0, reqStrBuf.lastIndexOf("=") + 1) + "***");
			reqStrBuf = null;
			dataOutputStream.flush();
			dataOutputStream.close();

			InputStream in = con.getInputStream();
			BufferedReader dataInputStream = new BufferedReader(
					new InputStreamReader(in));
			String lineStr = dataInputStream.readLine();
			while (lineStr != null) {
				retBuf.append(lineStr);
				lineStr = dataInputStream.readLine();
			}
			// the returned EPX session id is masked in log output
			getLogger().info("retBuf=" + retBuf.toString().replaceAll(
					"(?s)<sessionid>.*?</sessionid>", "<sessionid>***</sessionid>"));
			errMsg = retBuf.toString();
			in.close();
			String debugMsg = "";
			{
				String epxsession = "";
				String statusCode = "";
				String statusMsg = "";
				int start, end, begin;
				try {
					debugMsg += "Logon Retrun Message:" + errMsg.replaceAll(
							"(?s)<sessionid>.*?</sessionid>", "<sessionid>***</sessionid>") + ", \r\n";
					start = errMsg.indexOf("<sessionid>");
					end = errMsg.indexOf("</sessionid>");
					// The offsets 11, 12 and 11 are the lengths of "<sessionid>", "<statusCode>"
					// and "<statusMsg>". If a tag is missing, the substring call can throw, and
					// the catch below reports the reply as unrecognized.
					begin = start + 11;
					debugMsg += "sessionid = " + "[string.substring(" + begin
							+ "," + end + ")]=";
					epxsession = errMsg.substring(begin, end);
					debugMsg += "***" + "\r\n";

					start = errMsg.indexOf("<statusCode>");
					end = errMsg.indexOf("</statusCode>");
					begin = start + 12;
					debugMsg += "statusCode = " + "[string.substring(" + begin
							+ "," + end + ")]=";
					statusCode = errMsg.substring(begin, end);
					debugMsg += statusCode + "\r\n";

					start = errMsg.indexOf("<statusMsg>");
					end = errMsg.indexOf("</statusMsg>");
					begin = start + 11;
					debugMsg += "statusMsg = " + "[string.substring(" + begin
							+ "," + end + ")]=";
					statusMsg = errMsg.substring(begin, end);
					debugMsg += statusMsg + "\r\n";

					// Only status code "100" counts as a successful logon. Any other code returns
					// the server's statusMsg and leaves the session unchanged.
					if (statusCode != null && statusCode.equals("100")) {
						bs.setEpxSessionId(epxsession);
						sf_.storeSession(bs);
					} else {
						return statusMsg;
					}
				} catch (Exception ee) {
					getLogger().severe(ee);
					getLogger().info(debugMsg);
					return ("EPX Server returned unrecognized results");
				}
			}
		} catch (Exception ex) {
			getLogger().severe(ex);
			return ("Cannot connect to EPX server. Either EPX server is down or network is unavailable.");
		}
		return (null);
	}

	/**
	 * Task info for all items is fetched in one call. If no item has tasks, every ItemDTO is left
	 * without a task list.
	 */
	private void getEpxInfoForItemList(MasterRepositoryObject masterRepositoryObj, ItemListDTO itemListDTO, CustomRepositoryItemList crItemList,
			boolean getDetail, Bsession bs) throws Exception {
		HashMap<Long,Set<ItemTaskInfo>> taskIconList = wf_.getTaskInfoMap(crItemList.getItemsCustomRepostoryItemList(), bs);
		if (taskIconList != null && taskIconList.size() != 0) {
			for(ItemDTO itemDTO : itemListDTO.getItemList()){
				getEpxInfoForItem(masterRepositoryObj, itemDTO, taskIconList, getDetail, bs);
			}
		}
		
		return;
	}	

	/**
	 * Wraps the single item in a one-element list so it can share the batch lookup.
	 */
	private void getEpxInfoForItem(MasterRepositoryObject masterRepositoryObj, ItemDTO itemDTO, CustomRepositoryItem item, boolean getDetail, Bsession bs)
			throws Exception {
		List<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		HashMap<Long,Set<ItemTaskInfo>> taskIconHash = wf_.getTaskInfoMap(itemList, bs);
		getEpxInfoForItem(masterRepositoryObj,itemDTO, taskIconHash, getDetail, bs);
		return;
	}

	/**
	 * The task map is keyed by item id. Each task DTO is also indexed by its work item version id,
	 * so the detail reply can be matched back to it.
	 */
	private void getEpxInfoForItem(MasterRepositoryObject masterRepositoryObj, ItemDTO itemDTO, HashMap<Long,Set<ItemTaskInfo>> taskIconHash,
			boolean getDetail, Bsession bs) throws Exception {
		HashMap<Long,ItemTaskDTO> wivList = new HashMap<Long, ItemTaskDTO>();
		Set<ItemTaskInfo> taskSet = taskIconHash.get(itemDTO.getItemId());
		if (taskSet != null && taskSet.size() != 0) {
			ArrayList<ItemTaskDTO> taskDtoList = new ArrayList<ItemTaskDTO>();
			for (ItemTaskInfo task : taskSet) {
				ItemTaskDTO taskDto = new ItemTaskDTO();
				taskDto.setIcon(task.getIcon());
				taskDto.setName(task.getName());
				// Two tasks with the same work item version id keep both entries in the task list,
				// but only the later one receives detail fields.
				wivList.put(task.getWivId(), taskDto);
				taskDtoList.add(taskDto);
			}
			itemDTO.setTaskList(taskDtoList);

			if (getDetail) {
				if (wivList != null && wivList.size() > 0) {
					// All work item version ids are sent in one request, and each returned entry
					// is matched back by its "workItemVersionId".
					JSONObject myWorkItemActivity = getWorkItemDetailsJsonAction(
							"getActivityListForWorkItem", wivList.keySet(),
							masterRepositoryObj.getMasterRepository()
									.getRepositoryId(), masterRepositoryObj
									.getMasterRepository().getName(), bs);
					if (myWorkItemActivity != null) {
						JSONArray wivActivityList = myWorkItemActivity
								.getJSONArray("wivActivityList");
						JSONArray sourceTaskList = null;
						sourceTaskList = new JSONArray();
						for (int i = 0; i < wivActivityList.length(); i++) {
							JSONObject wivObj = wivActivityList
									.getJSONObject(i);
							long workItemVersionId = wivObj
									.getLong("workItemVersionId");
							ItemTaskDTO task = wivList
									.get(workItemVersionId);
							task.setComment(wivObj.optString("activityTaskNotifications"));
							task.setDesc(wivObj.optString("activityTaskInstructions"));
							task.setRole(wivObj.optString("activityTaskRole"));
							task.setStatus(wivObj.optString("activityTaskStatus"));
							task.setFlowName(wivObj.optString("flowName"));
						}
					}
				}
			}
		}
	}

	/**
	 * Every requested detail id is checked against the named event before anything is deleted, so
	 * one unknown id aborts the whole call with nothing removed. Duplicate ids pass the check.
	 */
	public void deleteNamedEventDetailList(Long namedEventId,
			ArrayList<Long> detailIdList, Bsession bs) throws Exception {
		if (namedEventId == null) {
			throw new ObjRequiredException("Named Event ID");
		}
		if (detailIdList == null || detailIdList.size() == 0) {
			throw new ObjRequiredException("Named Event Detail ID list");
		}
		BpendingRequest bObj = prf_.getPendingRequestById(namedEventId, false,
				false, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Named Event", namedEventId);
		}
		List<BpendingRequestDetail> detailList = prf_.getPendingRequestDetail(
				namedEventId, bs);
		HashSet<Long> idSet = new HashSet<Long>();
		if (detailList != null) {
			for (BpendingRequestDetail detail : detailList) {
				idSet.add(detail.getPendingRequestDetailId());
			}
		}
		for (Long id : detailIdList) {
			if (!idSet.contains(id)) {
				throw new ObjNotFoundException("Named Event Detail", id,
						"Named Event", namedEventId);
			}
		}
		prf_.deletePendingRequestByDetailIdList(detailIdList, false, bs);
	}

	/**
	 * The result depends on which input is given. A non-empty itemIdList takes the item path, one
	 * item or several. Otherwise a non-zero savedSetId is required, or ObjRequiredException is
	 * thrown. The repository id must be positive and must exist.
	 */
	public JSONObject getWorkFlowProperties(Long repositoryId,
			List<Long> itemIdList, Long savedSetId, Bsession bs)
			throws Exception {
		JSONObject obj = null;
		if (repositoryId == null || repositoryId.intValue() <= 0) {
			throw new InvalidParamException("Repository " + repositoryId
					+ " is invalid.");
		}
		MasterDetailObject masterRepo = rf_
				.getMasterDetail(repositoryId, bs);
		if (masterRepo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		if (itemIdList != null && itemIdList.size() != 0) {
			if (itemIdList != null && itemIdList.size() == 1) {
				WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_
						.getWorkFlowSettingsConfigObj(masterRepo, bs);
				// This is only the starting value. getItemWorkFlowProps may return a different
				// object, and that object is what the caller gets back.
				obj = repoWorkFlowSettingsConfigObj.getSubmissionUIJSON();
				CustomRepositoryItem item = rdf_.getItemWithoutAttrData(
						itemIdList.get(0), bs);
				// An item from another repository is rejected before any workflow properties are
				// built for it.
				if (item.getRepositoryId().intValue() != repositoryId
						.intValue()) {
					throw new InvalidParamException("Item " + item.getItemId()
							+ " doesn't belong to repository with ID "
							+ repositoryId);
				}
				
				obj = getItemWorkFlowProps(item, itemIdList.size(),
						masterRepo, repoWorkFlowSettingsConfigObj, obj, bs);
				if (!item.getIsEditable()) {
					obj.put("showSubmissionUI", false);
				}
				return obj;
			}
			int countOfRemoved = 0;
			ArrayList<Long> idList = new ArrayList<Long>();
			// Each item is checked for its repository before any workflow call. The first mismatch
			// throws, even if other items would have been valid.
			for (Long itemId : itemIdList) {
				CustomRepositoryItem item = rdf_.getItemWithoutAttrData(
						itemId, bs);
				if (item.getRepositoryId().intValue() != repositoryId
						.intValue()) {
					throw new InvalidParamException("Item " + item.getItemId()
							+ " doesn't belong to repository with ID "
							+ repositoryId);
				}
				// A non-null, non-zero workflow state means the item is locked in workflow. It is
				// counted and left out of idList rather than rejected.
				if (item.getWorkflowState() != null
						&& item.getWorkflowState().longValue() != 0L) {
					countOfRemoved++;
				} else {
					idList.add(item.getItemId());
				}
			}
			if (idList.size() > 0) {
				WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_
						.getWorkFlowSettingsConfigObj(masterRepo, bs);
				obj = repoWorkFlowSettingsConfigObj.getSubmissionUIJSON();
				
				HashSet<Long> wivList = new HashSet<Long>();
				wivList.add(-1L);
				JSONObject newWorkItemObj = getWorkItemDetailsJsonAction(
						"getStartingPointsListForUser", wivList,
						masterRepo.getMasterRepository()
								.getRepositoryId(), masterRepo
								.getMasterRepository().getName(), bs);
				// A null reply from the workflow action, or "allowSubmission" false, refuses
				// submission. A "submissionMessage" from the reply replaces the default text.
				if (newWorkItemObj != null) {
					boolean allowSubmission = true;
					if (newWorkItemObj.has("allowSubmission")) {
						allowSubmission = newWorkItemObj
								.getBoolean("allowSubmission");
					}
					if (allowSubmission) {
						JSONArray wivActivityList = newWorkItemObj
								.getJSONArray("wivActivityList");
						if (wivActivityList != null) {
							obj.remove("wivActivityList");
							obj.put("wivActivityList", wivActivityList);
						}
					} else {
						String submissionMessage = envMgr.getMessageByLocale(
								"repo.editor.item.sendToWorkflow.noStartingPoint",
								bs,
								"Workflow Server not up or No workflow starting point has been configured for this repository.");
						obj.put("allowSubmission", false);
						if (newWorkItemObj.has("submissionMessage")) {
							submissionMessage = newWorkItemObj
									.getString("submissionMessage");
						}
						obj.put("submissionMessage", submissionMessage);
						return obj;
					}
					// Locked items are reported by count alongside the starting points. For
					// example, 3 locked items give "3 are locked in workflow and will not be
					// submitted".
					if (countOfRemoved > 0) {
						obj.put("submissionMessage",
								MessageHelper
										.formatMessage(
												envMgr.getMessageByLocale(
														"recordlisting.errormsg.workflow.countLocked",
														bs,
														"{0} are locked in workflow and will not be submitted"),
												"" + countOfRemoved));
					}
				} else {
					obj.put("allowSubmission", false);
					obj.put("submissionMessage", envMgr.getMessageByLocale(
							"repo.editor.item.sendToWorkflow.noStartingPoint",
							bs,
							"Workflow Server not up or No workflow starting point has been configured for this repository."));
					return obj;
				}
			} else {
				// Every selected item was locked, so no workflow lookup is made and submission is
				// refused.
				obj = new JSONObject();
				obj.put("allowSubmission", false);
				obj.put("submissionMessage",
						envMgr.getMessageByLocale(
								"recordlisting.errormsg.sendtoworkflowoverSelectAllError",
								bs,
								"All selected records are locked in workflow and will not be submitted"));
			}
		} else {
			if (savedSetId != null && savedSetId.intValue() != 0) {
				if (savedSetId != null && savedSetId.longValue() != 0L) {
					getSavedSetInRepo(savedSetId,
							masterRepo, bs);
				}
				WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_
						.getWorkFlowSettingsConfigObj(masterRepo, bs);
				obj = repoWorkFlowSettingsConfigObj.getSubmissionUIJSON();
				boolean isSavedSetInWorkflow = wf_
						.isSavedSetInWorkflow(savedSetId, null, bs);
				JSONArray wivActivityList;
				// A saved set already in workflow returns its own activity list. If that list is
				// absent, submission is refused instead of falling back to starting points.
				if (isSavedSetInWorkflow) {
					JSONObject sswiActivity = getSavedSetWorkItemActivity(
							savedSetId, masterRepo, bs);
					if (sswiActivity != null) {
						obj.remove("wivActivityList");
						wivActivityList = sswiActivity
								.getJSONArray("wivActivityList");
						obj.put("wivActivityList", wivActivityList);
						return obj;
					}
					JSONObject newObj = new JSONObject();
					newObj.put("allowSubmission", false);
					newObj.put("submissionMessage", envMgr.getMessageByLocale(
							"recordlisting.errormsg.workflow.savedSetNotInStateForSubmission",
							bs, "Saved Set is not in state for submission."));
					return newObj;
				}
				
				HashSet<Long> wivList = new HashSet<Long>();
				wivList.add(-1L);
				JSONObject newWorkItemObj = getWorkItemDetailsJsonAction(
						"getStartingPointsListForUser", wivList,
						masterRepo.getMasterRepository().getRepositoryId(),
						masterRepo.getMasterRepository().getName(), bs);
				if (newWorkItemObj != null) {
					boolean allowSubmission = true;
					if (newWorkItemObj.has("allowSubmission")) {
						allowSubmission = newWorkItemObj
								.getBoolean("allowSubmission");
					}
					if (allowSubmission) {
						wivActivityList = newWorkItemObj
								.getJSONArray("wivActivityList");
						if (wivActivityList != null) {
							obj.remove("wivActivityList");
							obj.put("wivActivityList", wivActivityList);
							// An empty starting-point list refuses submission here. The multi-item
							// path above has no such check.
							if (wivActivityList.length() == 0) {
								obj.put("allowSubmission", false);
								obj.put("submissionMessage",
										envMgr.getMessageByLocale(
												"repo.editor.item.sendToWorkflow.noStartingPoint",
												bs,
												"No workflow starting point has been configured for this repository."));
							}
						}
					} else {
						String submissionMessage = envMgr
								.getMessageByLocale(
										"repo.editor.item.sendToWorkflow.noStartingPoint",
										bs,
										"Workflow Server not up or No workflow starting point has been configured for this repository.");
						obj.put("allowSubmission", false);
						if (newWorkItemObj.has("submissionMessage")) {
							submissionMessage = newWorkItemObj
									.getString("submissionMessage");
						}
						obj.put("submissionMessage", submissionMessage);
						return obj;
					}
				} else {
					obj.put("allowSubmission", false);
					obj.put("submissionMessage", envMgr.getMessageByLocale(
							"repo.editor.item.sendToWorkflow.noStartingPoint",
							bs,
							"Workflow Server not up or No workflow starting point has been configured for this repository."));
					return obj;
				}
			} else {
				throw new ObjRequiredException("itemIdList or savedSetId");
			}
		}
		return obj;
	}

    /**
     * Returns the activity reply for the saved set's work item versions. Returns null when there
     * are no versions, the activity list is empty, or any step throws. Every entry that is a JSON
     * object is kept, with no per-item filtering.
     */
    private JSONObject getSavedSetWorkItemActivity(Long savedSetId,
                                                   MasterDetailObject masterRepo,
                                                   Bsession bs) {
        JSONObject savedSetWorkItemActivity = null;
        try {
            HashSet<Long> wivList = WorkFlowFacade.getInstance()
                    .getWorkItemIdVersionListForSavedSet(savedSetId,0, bs);
            if (wivList != null && wivList.size() > 0) {
                JSONObject myWorkItemActivity = getWorkItemDetailsJsonAction("getActivityListForWorkItem",
                        wivList, masterRepo.getMasterRepository().getRepositoryId(), masterRepo.getMasterRepository().getName(), bs);
                if (myWorkItemActivity != null) {
                    JSONArray wivActivityList = myWorkItemActivity.getJSONArray("wivActivityList");
                    JSONArray newWivActivityList = new JSONArray();
                    boolean doesSavedSetHaveActivity = false;
                    for (int i = 0; i < wivActivityList.length(); i++) {
                        try {
                            JSONObject wivObj = wivActivityList.getJSONObject(i);
                            doesSavedSetHaveActivity = true;
                            newWivActivityList.put(wivObj);
                        } catch (Exception e) {
                        }
                    }

                    if (doesSavedSetHaveActivity) {
                        myWorkItemActivity.remove("wivActivityList");
                        myWorkItemActivity.put("wivActivityList", newWivActivityList);
                        savedSetWorkItemActivity = myWorkItemActivity;
                    }
                }
            }
        } catch (Exception e) {

        }
        return savedSetWorkItemActivity;
    }

	/**
	 * A non-negative workItemVersionId sends that existing work item version, and savedSet is not
	 * used. Otherwise the saved set is started in the workflow with names resolved from config,
	 * epxWorkitemName and workflowPropMap. Either way msgObj gets success as the string "true" or
	 * "false", plus msg on success or errorMsg on failure.
	 */
	public boolean sendSavedSetToWorkFlow(MasterDetailObject masterRepo,
	                                    BsavedSet savedSet, 
	                                    Long workItemVersionId,
										HashMap<String, String> workflowPropMap, String epxWorkitemName, JSONObject msgObj, Bsession bs)
			                            throws Exception
	{
		boolean result = false;
		if(workItemVersionId != null && workItemVersionId.intValue() >= 0) {
			JSONObject sentObj =  sendWorkItemVersionJsonAction(workItemVersionId,
				                                                workflowPropMap, bs);
			result = true;
			if(sentObj == null) {
			   result = false;
			} else {
				try   {
					// A reply without errorMsg throws inside getString and the exception is
					// ignored, so the send counts as successful.
					if(sentObj.getString("errorMsg") != null && sentObj.getString("errorMsg").length() > 0) {
						getLogger().log(Level.SEVERE, "Error sending work item. " + sentObj.getString("errorMsg"));
					    result = false;
					}
				} catch(Exception ex) {
						
				}
			}
		} else {
		   // In this branch workflowPropMap must be non-null. A non-empty map value overrides the
		   // repository config. For the work item name the precedence is map, then the
		   // epxWorkitemName argument, then config.
		   WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_.getWorkFlowSettingsConfigObj(masterRepo, bs);
		   String epxProcessName = repoWorkFlowSettingsConfigObj.getProcessName();
		   String epxStartingPoint = repoWorkFlowSettingsConfigObj.getStartingPoint();
		   if(epxWorkitemName == null || epxWorkitemName.length() == 0) {
			   epxWorkitemName = repoWorkFlowSettingsConfigObj.getWorkItemName();
		   }
					
		   if(workflowPropMap.containsKey("processName") 
					&& workflowPropMap.get("processName") != null
					&& !workflowPropMap.get("processName").equals("") ) {
			  epxProcessName = workflowPropMap.get("processName");
		   }
	
	      if(workflowPropMap.containsKey("startingPoint") 
					&& workflowPropMap.get("startingPoint") != null
					&& !workflowPropMap.get("startingPoint").equals("") ) {
			epxStartingPoint = workflowPropMap.get("startingPoint");
		  } 
	
		  if(workflowPropMap.containsKey("workItemName") 
					&& workflowPropMap.get("workItemName") != null
					&& !workflowPropMap.get("workItemName").equals("") ) {
			epxWorkitemName = workflowPropMap.get("workItemName");
		  }

		  // These keys are added to the caller's map before it is handed to the facade, so a
		  // caller reusing the map will see them.
		  workflowPropMap.put("epxProcessName", epxProcessName);
		  workflowPropMap.put("epxStartingPoint", epxStartingPoint);
		  workflowPropMap.put("epxWorkitemName", epxWorkitemName);
		  workflowPropMap.put("epxSubmittingUser", bs.getBuser().getLogin());
		  workflowPropMap.put("epxOverideWorkflowLockedCheck", "1");

		  result = saf_.sendSavedSetToWorkFlow(1, savedSet, masterRepo.getMasterRepository().getMasterRepositoryId(), bs, workflowPropMap);
		}
		if(result) {
		    msgObj.put("success", "true");
			msgObj.put("msg", envMgr.getMessageByLocale("repo.editor.item.sendSavedSetToWorkflow.success", 
			                                            bs, 
														"The system has started handling the request to send selected saved set to the workflow.  This may take a while to finish."));
		} else {
		    msgObj.put("success", "false");
			msgObj.put("errorMsg", 
			           envMgr.getMessageByLocale("repo.editor.item.sendSavedSetToWorkflow.error", 
					                             bs, 
												 "Sending selected saved set to the workflow failed."));
		}
		return result;
	}

    /**
     * Posts a form-encoded request for tmAction to the EPX box URL and parses the reply as one
     * JSON object. At most two attempts are made. A missing session, or epxSessionError true in
     * the reply, clears the session and logs on again. The result is never null. If both attempts
     * fail, it is whatever the last attempt left, which may be an empty object. Connection and
     * parse errors are rethrown.
     */
    private JSONObject getWorkItemDetailsJsonAction(String tmAction, 
                                                    Set<Long> workItemIdList,
                                                    Long repositoryId,
                                                    String repoName,
                                                    Bsession bs) throws Exception {
        getLogger().info("tmAction=" + tmAction);
        getLogger().info("epxSessionId set=" + (bs.getEpxSessionId() != null));
        getLogger().info("repositoryId=" + repositoryId);
        getLogger().info("repoName=" + repoName);
        JSONObject finalObj = new JSONObject();
        try {
            // Two passes of the do-while: retry drops to 1 on the first pass, which allows one
            // re-logon, and to 0 on the second, which ends the loop.
            int retry = 2;
            boolean isSessionError = false;
            do {
                retry--;
                isSessionError = false;
                logonEPX(false, bs);
                if (bs.getEpxSessionId() == null) {
                    isSessionError = true;
                }
                if (bs.getEpxSessionId() != null) {
                    StringBuilder ret = new StringBuilder();

                    String boxtype = "inbox";
                    String boxProfile = "";
                    String invokedFromPortlet = "0";
                    if (boxtype == null || boxtype.length() == 0) {
                        boxtype = "inbox";
                    }
                    String urlString = epxServerBase + "" + epxServerboxURL;
                    StringBuffer reqStrBuf = new StringBuffer();
                    reqStrBuf.append("returnJSON=1");
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("tm_action", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(tmAction, "UTF-8"));
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("sessionid", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(bs.getEpxSessionId(), "UTF-8"));
                    reqStrBuf.append("&repositoryId=" + repositoryId);
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("repositoryName", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(repoName, "UTF-8"));
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("workItemIdList", "UTF-8"));
                    reqStrBuf.append("=");
                    JSONArray arr1 = new JSONArray();
                    if (workItemIdList != null) {
                        for (Long wiId : workItemIdList) {
                            arr1.put(wiId);
                        }
                    }
                    // The ids travel as one JSON array text. For example, ids 12 and 34 become
                    // "[12,34]", sent as %5B12%2C34%5D. The order follows HashSet iteration and is
                    // not fixed, and a null set sends "[]".
                    reqStrBuf.append(URLEncoder.encode(arr1.toString(), "UTF-8"));
                    
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("boxProfile", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(boxProfile, "UTF-8"));
                    
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("invokedFromPortlet", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(invokedFromPortlet, "UTF-8"));
                    
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("fromApp", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode(epxServerfromApp, "UTF-8"));
                    reqStrBuf.append("&");
                    reqStrBuf.append(URLEncoder.encode("fromAppSessionBaseURL", "UTF-8"));
                    reqStrBuf.append("=");
                    reqStrBuf.append(URLEncoder.encode("", "UTF-8"));
                    URL url = new URL(urlString);
                    getLogger().info("url=" + url);
                    URLConnection con = url.openConnection();

                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    DataOutputStream dataOutputStream =
                        new DataOutputStream(con.getOutputStream());
                    dataOutputStream.writeBytes(reqStrBuf.toString());
                    // the session id is masked in the log
                    getLogger().info("reqStrBuf=" + reqStrBuf.toString()
                            .replace(URLEncoder.encode(bs.getEpxSessionId(), "UTF-8"), "****"));
                    reqStrBuf = null;

                    dataOutputStream.flush();
                    dataOutputStream.close();

                    InputStream in = con.getInputStream();

                    BufferedReader dataInputStream =
                        new BufferedReader(new InputStreamReader(in));

                    String line = dataInputStream.readLine();
                    ret.append(line);
                    while (line != null) {
                        line = dataInputStream.readLine();
                        ret.append(line);
                    }

                    in.close();
                    getLogger().info("ret=" + ret.toString());
                    // A reply that is not a single JSON object throws JSONException, which
                    // propagates to the caller.
                    finalObj = new JSONObject(ret.toString());
                    try {
                        // A reply without epxSessionError throws here and the exception is
                        // ignored. Such a reply counts as a valid session and is returned at once.
                        isSessionError = finalObj.getBoolean("epxSessionError");
                    } catch (Exception ex) {
                    }
                }
                if (isSessionError == false) {
                    return finalObj;
                }
                if (retry > 0 && isSessionError == true) {
                    getLogger().info("retlog retry=" + retry);
                    bs.setEpxSessionId(null);
                    String relog = logonEPX(false, bs);
                    // A non-null return from logonEPX is treated as error text. It is reported in
                    // submissionErrorMessage and no second attempt is made.
                    if (relog != null) {
                        getLogger().info("retlog relog=" + relog);
                        finalObj.put("submissionErrorMessage", "Could not establish connection to EPX service: " + relog);
                        return finalObj;
                    }
                }

            } while (retry > 0);
        } catch (Exception ex) {
            throw ex;
        }
        return finalObj;
    }

	/*
        check that item's work flow properties, only to be called if 
        some precondition are satisfied such as: WorkFlow is enabled.
    */
    private JSONObject getItemWorkFlowProps(CustomRepositoryItem item, 
                                            int countOfRecords,
                                            MasterDetailObject masterRepo,
                                            WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj,
                                            JSONObject obj, Bsession bs) throws Exception
    {
		// With workflow disabled, the caller's obj (or a new one when obj is null) is returned
		// with submission hidden and no enableSave key. Past this point obj must be non-null,
		// because enableSave is put on it before the normal return.
		if(!repoWorkFlowSettingsConfigObj.isWorkflowEnabled()) {
		   if(obj == null) { obj = new JSONObject(); }
   		   obj.put("showSubmissionUI", false);
		   obj.put("allowSubmission", false);
		   obj.put("submissionErrorMessage", "");
           return obj; 
		}

		// enableSave starts from item editability. For an editable item in state 1 under lock
		// control, it stays true only while the item is active in some activity. That lookup is
		// reused below through doneWiActivity, so the EPX service is asked only once.
		boolean enableSave = item.getIsEditable();
		JSONObject iwiActivity = null;
		boolean doneWiActivity = false;
		
		if(enableSave && item.getWorkflowState() != null)  {
		   // workflow state 1: the item has been sent to the workflow
		   if(item.getWorkflowState().longValue() == 1L) {
				if( repoWorkFlowSettingsConfigObj.isWorkflowLockControlInd()) {
				    // Note: Here we call the work flow details of the item and then we test again
					// if this item is active or not within some activity
					iwiActivity = getItemWorkItemActivity( item, masterRepo, bs);
					doneWiActivity = true;
				    if(iwiActivity != null) {
						enableSave = true;
					} else {
						enableSave = false;
					}
			   	}
		   }
		}
		
		

		// Starting points are requested for every item with workflow enabled, whatever its state.
		// The request carries a one-element list holding -1.
		HashSet<Long> wivList = new HashSet<Long>();
		wivList.add(-1L);
		JSONObject newWorkItemActivity = getWorkItemDetailsJsonAction("getStartingPointsListForUser",
                                             wivList,
                                             masterRepo.getMasterRepository().getRepositoryId(),
                                             masterRepo.getMasterRepository().getName(), 
											 bs);
        getLogger().info("getItemWorkFlowProps() newWorkItemActivity = " +( newWorkItemActivity == null ? "null":newWorkItemActivity.toString()));								  
		if(item != null && (item.getWorkflowState() == null || item.getWorkflowState().longValue() == 0L)
				&& newWorkItemActivity != null) { // No longer in workflow, so it can be sent to workflow
           getLogger().info("getItemWorkFlowProps() is record unlocked = true");
		   boolean allowSubmission = true;
		   // A reply without allowSubmission is taken as allowing submission.
		   if(newWorkItemActivity.has("allowSubmission")) {
		   	  allowSubmission = newWorkItemActivity.getBoolean("allowSubmission");
		   }
		   if(allowSubmission) { // can continue
                getLogger().info("getItemWorkFlowProps() allowSubmission = true");
				JSONArray wivActivityList = null;
    		    if(newWorkItemActivity.has("wivActivityList")) {
					wivActivityList = newWorkItemActivity.getJSONArray("wivActivityList");
		        }
				// A non-empty list is copied into obj, but showSubmissionUI and allowSubmission
				// keep whatever the caller set. Only an empty or absent list turns both off.
				if(wivActivityList != null) {
                       getLogger().info("getItemWorkFlowProps() wivActivityList = " +  wivActivityList.toString());
					   obj.remove("wivActivityList");
					   obj.put("wivActivityList", wivActivityList);
					   if(wivActivityList.length() == 0) {
                           getLogger().info("getItemWorkFlowProps() wivActivityList = empty");
					    	obj.put("showSubmissionUI", false);
						    obj.put("allowSubmission", false);
					   } 
				} else {
   					  obj.put("showSubmissionUI", false);
					  obj.put("allowSubmission", false);
                      getLogger().info("getItemWorkFlowProps() wivActivityList = null");
				}
		   } else {
                getLogger().info("getItemWorkFlowProps() allowSubmission = false");
			    String submissionErrorMessage =
			        envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.noStartingPoint", 
                     	              bs, 
					                  "Workflow Server not up or No workflow starting point has been configured for this repository.");

				obj.put("showSubmissionUI", false);
				obj.put("allowSubmission", false);
				// A submissionErrorMessage supplied by the server replaces the localized default.
				if(newWorkItemActivity.has("submissionErrorMessage")) {
				  submissionErrorMessage = newWorkItemActivity.getString("submissionErrorMessage");
				}
				obj.put("submissionErrorMessage", submissionErrorMessage);
		   }
		} else if(item != null  && item.getWorkflowState() != null && item.getWorkflowState().longValue() ==  1L ) {
           getLogger().info("getItemWorkFlowProps() is record locked = true");
		   if(!doneWiActivity) {
		   	  iwiActivity = getItemWorkItemActivity( item, masterRepo, bs);
		   }
           getLogger().info("getItemWorkFlowProps() iwiActivity = " + (iwiActivity == null ? "null": iwiActivity.toString()));
		   // With no active activity, a new object is returned and everything the caller placed in
		   // obj is dropped. lockControl tells the client which of the two messages applies.
		   if(iwiActivity == null) { // the item shouldn't be locked any more as 
		   	   // no activities...
				JSONObject newObj = new JSONObject();
                newObj.put("showSubmissionUI", false);
				newObj.put("allowSubmission", false);
				if( repoWorkFlowSettingsConfigObj.isWorkflowLockControlInd()) {
                    getLogger().info("getItemWorkFlowProps() isRepoWorkLockedSetting = true");
					newObj.put("submissionMessage", 
					           envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.locked.selectedRecordNotSubmittable", 
					                                 bs, 
													 "Selected record is locked in workflow and cannot be saved until workflow activities are finished.")); 
				    newObj.put("lockControl", true);
				} else {
                    getLogger().info("getItemWorkFlowProps() isRepoWorkLockedSetting = false");
				   	newObj.put("submissionMessage", 
			               envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.selectedRecordNotSubmittable", 
					                                 bs, 
													 "Selected record has been processed or not in state for submission.")); 
					newObj.put("lockControl", false);
				}
                getLogger().info("getItemWorkFlowProps() newObj = " + (newObj == null ? "null":newObj.toString()));
		  	    newObj.put("enableSave", enableSave);
				return newObj;
		   } else {
		   	  obj.remove("wivActivityList");
	   		  JSONArray wivActivityList = null;
   		      if(iwiActivity.has("wivActivityList")) {
				  wivActivityList = iwiActivity.getJSONArray("wivActivityList");
			  }
              getLogger().info("getItemWorkFlowProps() wivActivityList = " + (wivActivityList == null ? "null":wivActivityList.toString()));
			  // now add the information to the JSON object
			  if(wivActivityList != null) {
			    // Worked example: countOfRecords 10, wivCountToProcess 25, totalCount 40 gives
			    // "sending 10, 15 still to process, 25 of 40 completed". When wivCountToProcess is
			    // at most countOfRecords, the entry gets completedProcessing true and no
			    // moreToProcess text. Entries that are not objects, or whose counts throw, are
			    // left unchanged.
			    for (int i = 0; i < wivActivityList.length(); i++) {
                     try {
							JSONObject wivObj =
								 wivActivityList.getJSONObject(i); 
							long workItemVersionId = wivObj.getLong("workItemVersionId");
							long totalCount =  wff_.countOfItemsInWorkItemStatus(workItemVersionId,
                                                                                  null, 
                                                                                  bs);
							long wivCountToProcess =  
								wff_.countOfItemsInWorkItemStatus(workItemVersionId,
                                                                             0, 
                                                                             bs);
							boolean completedProcessing = true;
							if(wivCountToProcess > countOfRecords) {
								completedProcessing = false;
								wivObj.put("moreToProcess",
                                    MessageHelper.formatMessage(envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.countLocked", 
                                                                                          bs , 
                                                                                          "Sending {0} records assigned to this activity. After sending, still need to process {1} additional records assigned to this activity and will have completed processing {2} out of {3} records."), 
									                                    new StringBuilder().append(countOfRecords).toString(),
																		new StringBuilder().append( wivCountToProcess - countOfRecords).toString(),
																		new StringBuilder().append( totalCount - (wivCountToProcess - countOfRecords)).toString(),
																		new StringBuilder().append( totalCount).toString())
                                                                          );
							}
							wivObj.put("completedProcessing", completedProcessing);
					   } catch(Exception exex) {
					   }
				}
     		  }
			  // The old list was removed above. If iwiActivity has no wivActivityList, putting
			  // null leaves obj without the key, since org.json drops a key that is put with null.
			  obj.put("wivActivityList", wivActivityList);
		    }
		}

		
		        
       getLogger().info("getItemWorkFlowProps() obj = " + (obj == null ? "null": obj.toString()));
       obj.put("enableSave", enableSave);
       return obj;
	}

	/*
        Determines if a work flow activity exists for an item id.
    */
    private JSONObject getItemWorkItemActivity(CustomRepositoryItem item, MasterDetailObject masterRepo, Bsession bs)  throws Exception 
    {
		// Returns the activity reply reduced to the activities in which this item is active.
		// Returns null when the item has no work item versions or is active in none of them. A
		// reply without wivActivityList throws here, unlike getSavedSetWorkItemActivity, where
		// every error yields null.
		JSONObject itemWorkItemActivity = null;
		HashSet<Long> wivList = wff_.getWorkItemIdVersionListForItem(item.getItemId(), bs);
		if(wivList != null && wivList.size() > 0){
			JSONObject myWorkItemActivity = 
									getWorkItemDetailsJsonAction("getActivityListForWorkItem",
																wivList,
																masterRepo.getMasterRepository().getRepositoryId(),
																masterRepo.getMasterRepository().getName(), 
																bs);
            if(myWorkItemActivity != null) {
				JSONArray wivActivityList = myWorkItemActivity.getJSONArray("wivActivityList");
				JSONArray newWivActivityList = new JSONArray();
				boolean doesItemHaveActivity = false;
				// Entries that are not objects, lack workItemVersionId, or whose activity check
				// throws are skipped.
				for (int i = 0; i < wivActivityList.length(); i++) {
					try {
					   JSONObject wivObj =
							wivActivityList.getJSONObject(i);
					   long workItemVersionId = wivObj.getLong("workItemVersionId");
					   boolean okToShow = wff_.isItemActiveForActivity(workItemVersionId ,item.getItemId() , bs);
					   if(okToShow) {
					      doesItemHaveActivity = true;
					      newWivActivityList.put(wivObj);
					   }
                    } catch (Exception e) { }
				}
				if(doesItemHaveActivity) {
					myWorkItemActivity.remove("wivActivityList");
					myWorkItemActivity.put("wivActivityList", newWivActivityList);
					itemWorkItemActivity = myWorkItemActivity;
				}
		    }
		}

		return itemWorkItemActivity;
	}

	/*
	 * Send a list of items or a saved set to the WorkFlow based on repositoryId, 
	 * itemIdList or savedSetId.
	 */
	public boolean sendItemsToWorkFlow(Long repositoryId, 
			                           ArrayList<Long> itemIdList, Long savedSetId,
									   Long workItemVersionId,
									   HashMap<String, String> workflowPropMap, 
									   String epxWorkitemName, 
									   JSONObject msgObj, Bsession bs) throws Exception {

		// itemIdList takes precedence over savedSetId when both are given, and a savedSetId of 0
		// counts as absent. An unknown repository throws ObjNotFoundException; giving neither
		// selector throws ObjRequiredException.
		MasterDetailObject masterRepo = rf_.getMasterDetail(repositoryId, bs);
		if(masterRepo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		if(itemIdList != null && itemIdList.size() != 0) {
			return sendItemIdListToWorkFlow(masterRepo, itemIdList , workItemVersionId,  workflowPropMap,  epxWorkitemName,  msgObj, bs);
		} else if(savedSetId != null && savedSetId.intValue() !=0) {
			BsavedSet savedSet = this.getSavedSetInRepo(savedSetId,
	                             masterRepo,bs);
			return sendSavedSetToWorkFlow(masterRepo, savedSet, workItemVersionId,  workflowPropMap,  epxWorkitemName,  msgObj, bs);
		} else {
			throw new ObjRequiredException("itemIdList or savedSetId");
		}
	}

private class CodeSetDetailListCodeComparator implements Comparator<BcodeSetDetail>
	{
			private boolean isSortOrderAscending = true;
			
        public CodeSetDetailListCodeComparator(boolean isAscending) {
            this.isSortOrderAscending = isAscending;
        }
			
			
        @Override
        public int compare(BcodeSetDetail codeSetDetail1, BcodeSetDetail codeSetDetail2) {
            // If either code is null, the NullPointerException is swallowed and 1 is returned.
            int retValue = 1;
            try {
                // sorting always based on the code value
                retValue = codeSetDetail1.getCode().compareToIgnoreCase(codeSetDetail2.getCode());
            } catch (Exception e) {
            }

            // For descending order the sign is flipped, and equal codes still report 1.
            if (!this.isSortOrderAscending) {
                retValue = -retValue;
                if (retValue == 0) {
                    retValue = 1;
                }
            }
            return retValue;
        }
		
	}

public boolean sendItemIdListToWorkFlow(MasterDetailObject masterRepo, ArrayList<Long> itemIdList, Long workItemVersionId, HashMap<String, String> workflowPropMap, String epxWorkitemName, JSONObject msgObj, Bsession bs) throws Exception
    {
    	boolean result = true;//success; run all synch process and return result		    	
    	
    	for(Long itemId : itemIdList)
    	{
    		CustomRepositoryItem item = rdf_.getItemWithoutAttrData(itemId, bs);
    		
    		if(item.getRepositoryId().intValue() != masterRepo.getMasterRepository().getRepositoryId().intValue())
    			throw new InvalidParamException("Item " + item.getItemId() + " doesn't belong to repository with ID " + masterRepo.getMasterRepository().getRepositoryId());
    	}

		if ((workItemVersionId== null) || (workItemVersionId.intValue()<=0)) //send each individual item
		{ 
		      if(workflowPropMap!= null)
		      {
		    	  getLogger().fine("workflowPropMap size = " + workflowPropMap.size());
		      }
		      //this is a live flow. load all the EPX and workflow related data into the workflowPropMap
			else
			{
				workflowPropMap = new HashMap<String, String>();		
				getLogger().fine("workflowPropMap is empty ");
				
			}	
			//add any RepositoryWorkflowSettingLink stuff into the map
			WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = wf_.getWorkFlowSettingsConfigObj(masterRepo, bs);
			
			String epxProcessName = repoWorkFlowSettingsConfigObj.getProcessName();
			String epxStartingPoint = repoWorkFlowSettingsConfigObj.getStartingPoint();
			
			if((epxWorkitemName == null) || (epxWorkitemName.length() == 0))
				epxWorkitemName = repoWorkFlowSettingsConfigObj.getWorkItemName();
			
			if(workflowPropMap.containsKey("processName") && (workflowPropMap.get("processName") != null) && !workflowPropMap.get("processName").equals(""))
				epxProcessName = workflowPropMap.get("processName");
			if(workflowPropMap.containsKey("startingPoint") && (workflowPropMap.get("startingPoint") != null) && !workflowPropMap.get("startingPoint").equals(""))
				epxStartingPoint = workflowPropMap.get("startingPoint");
			if(workflowPropMap.containsKey("workItemName") && (workflowPropMap.get("workItemName") != null) && !workflowPropMap.get("workItemName").equals(""))
				epxWorkitemName = workflowPropMap.get("workItemName");
			
			//set the values we can set from the workflow settings link into the workflowPropMap
			workflowPropMap.put("epxProcessName", epxProcessName);
			workflowPropMap.put("epxStartingPoint", epxStartingPoint);
			workflowPropMap.put("epxWorkitemName", epxWorkitemName);
				
			workflowPropMap.put("epxSubmittingUser", bs.getBuser().getLogin());
			workflowPropMap.put("epxOverideWorkflowLockedCheck", "0");
			
			boolean result1 = wff_.initiateRepositoryWorkFlowForItemRegularChange(masterRepo, itemIdList, 1, workflowPropMap, bs);
			
			if(!result1)
			result = false;
		      
		}
		else //send all the items as a single work item version
		{
			long wivCountToProcess = wff_.countOfItemsInWorkItemStatus(workItemVersionId, 0, bs);
			boolean completedProcessing = true;
			if(wivCountToProcess >itemIdList.size())
			{
				//someone else has gone in and assigned more records to be processed. This should be rare.
				//set this flag and update and send message about this to UI
				completedProcessing = false;
				long totalCount = wff_.countOfItemsInWorkItemStatus(workItemVersionId, null, bs);
				msgObj.put("moreToProcess", MessageHelper.formatMessage(envMgr.getMessageByLocale("repo.editor.item.sendToWorkflow.countLocked", bs, "Sending {0} records assigned to this activity. After sending, still need to process {1} additional records assigned to this activity and will have completed processing {2} out of {3} records."), itemIdList.size() + "", (wivCountToProcess-itemIdList.size())+"", (totalCount -(wivCountToProcess-itemIdList.size()))+"", totalCount+""));
			}
			if(completedProcessing)
			{
				wff_.updateWorkItemVersionItemStatus(workItemVersionId, itemIdList, 1, true, bs);
				JSONObject obj = null;
				if(workflowPropMap!=null)
				{
					getLogger().fine("- activitySubmissionUIAttrs =" + workflowPropMap.toString());
				}
				else
				{
					getLogger().fine("activitySubmissionUIAttrs is null");
				}
				
				obj = sendWorkItemVersionJsonAction( workItemVersionId, workflowPropMap, bs);
				
				if(obj == null)
					result = false;
				else
				{
					try
					{
						if((obj.getString("errorMsg") != null) && (obj.getString("errorMsg").length() > 0))
						{
							getLogger().log(Level.SEVERE,  "Error sending work item. " + obj.getString("errorMsg"));
							result = false;
						}
					}
					catch(Exception e)									
					{
										
					}
				}
			}
			else
			{
				wff_.updateWorkItemVersionItemStatus(workItemVersionId, itemIdList, 1, true, bs);
			}
    	
			
		}  //close else
		return result;	

    }

    private JSONObject sendWorkItemVersionJsonAction(Long workItemVersionId, Map<String, String> wivPropHash, Bsession bs) throws Exception
    {
    	 String workItemVersionProps = "";
		 if(wivPropHash != null)
		   {
			 GsonBuilder gsonMapBuilder = new GsonBuilder();
		  		Gson gsonObject = gsonMapBuilder.create();
		  		workItemVersionProps = gsonObject.toJson(wivPropHash);
		   }
	    	
	    	JSONObject finalObj = new JSONObject();

	    	try
	    	{
	    		
	        	int retry = 2;
	        	do
	        	{
	        		retry--;
	        		
	        		boolean isSessionError = false;
	        		
	        		String relog = logonEPX(false, bs);
	        		
	        		if(bs.getEpxSessionId() == null)
	        			isSessionError = true;
	        		
	        		if(bs.getEpxSessionId()!=null)
	        		{
						StringBuilder ret = new StringBuilder();
						String urlString = epxServerBase + epxServerboxURL;
						
						

				 		// Construct data
						   StringBuffer reqStrBuf = new StringBuffer();
				 		   reqStrBuf.append("returnJSON=" + 1);
				 		   reqStrBuf.append("&tm_action="  + "send");
						   reqStrBuf.append("&" + URLEncoder.encode("sessionid", "UTF-8") + "=" + URLEncoder.encode(bs.getEpxSessionId(), "UTF-8"));					   
						   reqStrBuf.append("&" + URLEncoder.encode("fromApp", "UTF-8") + "=" + URLEncoder.encode(epxServerfromApp, "UTF-8"));
						   reqStrBuf.append("&workItemVersionId="  + workItemVersionId);
						   reqStrBuf.append("&" + URLEncoder.encode("workItemVersionProps", "UTF-8") + "=" + URLEncoder.encode(workItemVersionProps, "UTF-8"));
						   reqStrBuf.append("&" + URLEncoder.encode("fromAppSessionBaseURL", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8"));
						   
				 						
				 		// Send data
						URL url = new URL(urlString);
						URLConnection con = url.openConnection();
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setUseCaches(false);
						con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				 
						DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
						dataOutputStream.writeBytes(reqStrBuf.toString());
						dataOutputStream.flush();
						dataOutputStream.close();
						
						InputStream in = con.getInputStream();
						BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(in));
				 
						String line;
										
						while ((line = dataInputStream.readLine()) != null) 
						{
							ret.append(line);
						} 
			 		   
			 		    in.close();
			 		   
			 		   finalObj = new JSONObject(ret.toString());
			 		   
			 		   try
			 		   {
			 			   isSessionError = finalObj.getBoolean("epxSessionError");
			 		   }
			 		   catch(Exception e)
			 		   {
			 			   
			 		   }
	        		}
					
	        		if((retry <= 0) || !isSessionError)
					break;
					
				//re-log with remote
				bs.setEpxSessionId(null);
				
				relog = logonEPX(false, bs);
				
				if(relog != null)
				{
					finalObj.put("errorMsg", "Could not establish connection to EPX service");
					return finalObj;
				}
		
				} while(retry > 0);

	    	}
	    	catch (Exception ex)
	    	{
	            throw ex;
	        }
	    	 return finalObj;
	    
    }

    public List<String> getAvailabelValusForDynAttrInItem(long repositoryId, HashMap<String, String> itemData, Long attributeId, Bsession bs) throws Exception
    {
        Set<String> valueSet = new HashSet<String>();
    	HashMap<String, BformatAttr> curDynAttrMap = new HashMap<String, BformatAttr>();
    	HashMap<String, String> curDynAttrUseWholeCodeSetValsMap = new HashMap<String, String>();
    	HashMap<String, OrderedHashMap<String, BcodeSetDetail>> dynAttrSubsetCodeSetValsMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
    	
    	if((null == itemData) || (itemData.size() <=0))
	    	return null;
	    
        Long userId = bs.getBuser().getUserId();
      
        	DataAccessHelper.doesUserHaveAdminPrivilege(userId.longValue());
        
        	MasterRepositoryObject mro = rf_.getMasterDetail(repositoryId, bs);

	        if (mro == null)
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.repo.id", bs)  + repositoryId);
        
        Set<BformatAttr> formatAttrList = mro.getDynCtrlFmtAttrSet();
        if((formatAttrList == null) || (formatAttrList.size() == 0))
        	return null;

       

        BformatAttr fmtAttr = null;
        Long dynAssocId = null;
        Long codeSetId = null;
        String val = null;       
        for (Iterator<BformatAttr> iter0 = formatAttrList.iterator(); iter0.hasNext(); ) 
        {
        	fmtAttr = iter0.next();
        	
        	
        	dynAssocId =fmtAttr.getBdynAssoc().getDynAssocId();
        	
        	codeSetId = fmtAttr.getBcodeSet().getCodeSetId();
        	if((dynAssocId == null) || (codeSetId == null))
        		continue;
        	
        	val = itemData.get("F_" + fmtAttr.getFormatAttrId().toString());       	
        	
        	if((val == null) || val.equals(""))
        		continue; //there is no value for this control attribute on this item
        	
        	BdynAssocAttrMap dynAssocAttrMap = null;
        	HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAttrMapCodeSetSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, val, bs);
        	
        	if(dynAttrMapCodeSetSubsetMap == null)
        		dynAttrMapCodeSetSubsetMap = new  HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> ();
        	
        	//if this is an inherited assoc, get all the hierarchical values
        	if((fmtAttr.getBdynAssoc().getInheritInd() != null) && (fmtAttr.getBdynAssoc().getInheritInd().longValue() == 1))
        	{
        		BcodeSetDetail parentDetail = null;
        		//the val we looked for in this assoc is not a top level value, so get all above values in this set
        		ArrayList<BcodeSetDetail> codeSetDetailParentList = (ArrayList<BcodeSetDetail>)pf_.getCodeSetDetailParentList(codeSetId, val, bs);
        		
        		if((codeSetDetailParentList != null) && (codeSetDetailParentList.size() > 0))
        		{
	        		for(int p = 0; p < codeSetDetailParentList.size(); p++)
	        		{
	        			parentDetail = codeSetDetailParentList.get(p);
	        			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> curSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, parentDetail.getCode(), bs);
	        			
	        			if((curSubsetMap != null) && (curSubsetMap.size() > 0))
	                	{
	                		
	                		Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet().iterator();
	                		while(curSubsetMapIterator.hasNext())
	                		{
	                			dynAssocAttrMap = curSubsetMapIterator.next(); 
	                			dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap, curSubsetMap.get(dynAssocAttrMap));
	                    	}
	                	
	                		
	                	}
	        		}
        		}
        	}
        	
        	//get the values for each dyn map:

	        	
        	if((dynAttrMapCodeSetSubsetMap == null) || (dynAttrMapCodeSetSubsetMap.size() == 0))//also, if we don't get nothing, that's still ok becuase it means nothing to be controlled below now.
        		continue;
        	BdynCodeSetSubset dynCodeSetSubsetObj = null;
        	OrderedHashMap<String, BcodeSetDetail> fullCodeSetDetails = new OrderedHashMap<String, BcodeSetDetail>();
        	ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = null;
        	String codeSetDetailCode = null;
        	Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet().iterator();
        	OrderedHashMap<String, BcodeSetDetail> curDynCodesetSubsetMap = null;
        	BcodeSetDetail codeSetDetail = null;
        	BcodeSet subsetCodeSet = null;
        	boolean isRepeatedDynAttrFlag = false;
        	
        	
        	getLogger().fine("dynAttrMapCodeSetSubsetMap size = " + dynAttrMapCodeSetSubsetMap.size());

            
        	while(dynAttrMapIterator.hasNext())
        	{
        		
	        	dynAssocAttrMap = dynAttrMapIterator.next();
	        			        	
	        	Long formatAttrId = dynAssocAttrMap.getBformatAttr().getFormatAttrId();
	        	
	        	BformatAttr dynFmtAttr = dynAssocAttrMap.getBformatAttr();
	        	if(dynFmtAttr == null)
	        		continue;
	        	
	        	isRepeatedDynAttrFlag = true;
	        	if(curDynAttrMap.get(dynFmtAttr.getFormatAttrId().toString()) == null)
	        	{
	        		isRepeatedDynAttrFlag = false;
	        		curDynAttrMap.put(dynFmtAttr.getFormatAttrId().toString(), dynFmtAttr);
	        	}

	        	
	        	subsetCodeSet = dynAssocAttrMap.getBformatAttr().getBcodeSet();
	        	
	        	if((subsetCodeSet == null) || ((subsetCodeSet.getBcodeSetType().getHierarchyInd() != null) && ((subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))))
	        		continue;
	        	
	        	String subsetCodeSetUniqStr = DYN_ATTR_SUBSET_CODESET_ID_PREFIX + subsetCodeSet.getCodeSetId().toString() + "_" + formatAttrId.toString();
	        	
	        	dynCodeSetSubsetList = (ArrayList<BdynCodeSetSubset>)dynAttrMapCodeSetSubsetMap.get(dynAssocAttrMap);
	        	
	        	if((dynCodeSetSubsetList == null) || (dynCodeSetSubsetList.size() <= 0))
	        	{
	        		curDynAttrUseWholeCodeSetValsMap.put(subsetCodeSetUniqStr, "true");
	        		continue;
	        	}	
	        	
	        	fullCodeSetDetails = pf_.getCodeSetDetailMap(subsetCodeSet.getCodeSetId(), false, bs);
	        	
	        	if((fullCodeSetDetails == null) || (fullCodeSetDetails.size() <= 0))
	        		continue;
	        	
	        	
	        	if(!isRepeatedDynAttrFlag)
	        	{
		        	curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
		        	
		        	for(Iterator<BdynCodeSetSubset> iter = dynCodeSetSubsetList.iterator(); iter.hasNext(); ) 
		        	{
		        		dynCodeSetSubsetObj = iter.next();
			        	
		        		codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
			        	
		        		codeSetDetail = fullCodeSetDetails.get(codeSetDetailCode);
			        	
		        		if((codeSetDetail != null) && (curDynCodesetSubsetMap != null))
		        		{	        			
		        			curDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);		        			
		        			valueSet.add(codeSetDetailCode);
		        		}	        			
		        	}		
		        	
	        	}
	        	else
	        	{
		        	OrderedHashMap<String, BcodeSetDetail>  mergedDynCodesetSubsetMap = dynAttrSubsetCodeSetValsMap.get(subsetCodeSetUniqStr);
		        	
		        	for(Iterator<BdynCodeSetSubset> iter = dynCodeSetSubsetList.iterator(); iter.hasNext(); ) 
		        	{
		        		dynCodeSetSubsetObj = iter.next();
			        	
		        		codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
			        	
		        		codeSetDetail = fullCodeSetDetails.get(codeSetDetailCode);
			        	
		        		if((codeSetDetail != null) && (mergedDynCodesetSubsetMap != null))
		        		{	        			
		        			mergedDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);
		        		}	        			
		        	}
		        	
		        	ArrayList<BcodeSetDetail>  mergedDynCodesetDetailList = mergedDynCodesetSubsetMap.getOrderedValueList();
		        	
		        	Collections.sort(mergedDynCodesetDetailList, new CodeSetDetailListCodeComparator(true));//sort by code
		        	
		        	curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
		        	//add everything into curDynCodesetSubsetMap
		        	for (Iterator<BcodeSetDetail> iter1 = mergedDynCodesetDetailList.iterator(); iter1.hasNext(); ) 
		        	{
		        		
		        		BcodeSetDetail detail = iter1.next();
		        		curDynCodesetSubsetMap.put(detail.getCode(), detail);		        			
	        			
	        			valueSet.add(detail.getCode());
		        	}
		        	
		        	mergedDynCodesetDetailList.clear();
		        	
		        	mergedDynCodesetSubsetMap.clear();
		        	
	        	}
	        	
	        	dynAttrSubsetCodeSetValsMap.put(subsetCodeSetUniqStr, curDynCodesetSubsetMap);
        	}
        	
        }
        
        return new ArrayList<>(valueSet);
        
    }

    /**
     * Builds configs from a DTO list; a null or empty list gives an empty list. Throws on an
     * inactive language, an unknown stored id or an invalid operator.
     */
    private ArrayList<BtextSearchConfig> getTextSearchConfigListFromParam(List<SearchConfigDTO> searchConfigList, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception {

        ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList();

        long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();

        if (searchConfigList != null && searchConfigList.size() != 0) {

                Set<Long>langIdSet = null;
                HashMap<Long, Blanguage> langHash = DataCacheManager.getUserLangHash(bs);
                if (langHash != null) {
                    langIdSet = langHash.keySet();
                }

                // Configs built from the DTO get temporary negative ids, counting down per call.
                // Example: three new configs get -1, -2 and -3, which keeps them distinct from
                // each other in the filter and hierarchy checks.
                int id = -1;
                for (SearchConfigDTO searchConfig : searchConfigList) {
                    // The caller's DTO is changed in place: the repository id is set here, and new
                    // configs also get their temporary id.
                    searchConfig.setRepositoryId(repoId);

                    if (searchConfig.getSearchConfigAttrs() != null) {
                        for (SearchConfigAttrDTO obj : searchConfig.getSearchConfigAttrs()) {
                            // When the user has no language map, every language id is accepted.
                            if (obj.getLanguageId() != null && langIdSet != null) {
                                if (!langIdSet.contains(obj.getLanguageId())) {
                                    throw new InvalidParamException("Language " + obj.getLanguageId() + " is not an active language for this user.");
                                }
                            }
                        }
                    }

                    BtextSearchConfig textSearchConfig = null;
                    // A null or zero id means a new config built from the DTO. The test uses
                    // intValue(), so only the low 32 bits of the id are compared with 0.
                    if (searchConfig.getTextSearchConfigId() != null && searchConfig.getTextSearchConfigId().intValue() != 0) {
                        // A stored config is used as loaded; attributes sent in the DTO are not
                        // copied onto it and only pass the language check above.
                        textSearchConfig = tsf_.getTextSearchConfigById(searchConfig.getTextSearchConfigId(), bs);
                        if (textSearchConfig == null) {
                            throw new ObjNotFoundException("Text search config", searchConfig.getTextSearchConfigId());
                        }
                    } else {
                        textSearchConfig = new BtextSearchConfig();
                        searchConfig.setTextSearchConfigId(Long.valueOf(id--));
                        DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, true, bs);
                    }

                    if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
                        // Attributes are copied into a new HashSet and set back, so their order is
                        // not kept and attributes equal under equals() collapse to one.
                        Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet();


                        for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {

                            boolean isStateCol = false;

                            // A null state column or -1 means an attribute operator check, with -1
                            // marking the 'any' attribute; any other value is checked as an item
                            // state column.
                            if (searchConfigAttr.getItemStateColumn() != null) {
                                if (searchConfigAttr.getItemStateColumn().intValue() == -1) {
                                    isStateCol = false;
                                } else {
                                    isStateCol = true;
                                }
                            }

                            if (!isStateCol) {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidOperator(searchConfigAttr, masterRepositoryObj, errMsg, bs);
                                if (!ret) {
                                    // When the check fails and there is neither a format attribute
                                    // nor the -1 marker, no exception is raised and the attribute
                                    // is kept.
                                    if (searchConfigAttr.getBformatAttr() != null) {
                                        String errStr = "Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " (" + EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue()) + ")" +
                                            " is invalid for attribue with id " + searchConfigAttr.getBformatAttr().getFormatAttrId() +
                                            " (" + searchConfigAttr.getBformatAttr().getName() + ")";

                                        if (searchConfigAttr.getBlanguage() != null) {
                                            // The language name is added only for a non-default
                                            // language, where the indicator is null or 0.
                                            if (searchConfigAttr.getBlanguage().getDefaultInd() == null ||
                                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 0) {
                                                errStr += " in language " +
                                                    searchConfigAttr.getBlanguage().getName();
                                            }
                                        }
                                        if (errMsg.length() != 0) {
                                            errStr += ". " + errMsg.toString();
                                        }

                                        throw new InvalidParamException(errStr);
                                    } else if (searchConfigAttr.getItemStateColumn() != null &&
                                      searchConfigAttr.getItemStateColumn().intValue() == -1) {

                                        // This is a plain Exception, not InvalidParamException, so
                                        // handlers catching only InvalidParamException will not
                                        // see it.
                                        throw new Exception("Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " is invalid for 'any' attribue");

                                    }
                                }
                            } else {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidStateOperator(searchConfigAttr, errMsg, bs);
                                if (!ret) {
                                    // Text from the state validator is used as is; otherwise the
                                    // message names the state column by its display name.
                                    if (errMsg.length() != 0) {
                                        throw new InvalidParamException(errMsg.toString());
                                    } else {
                                        String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
                                        // use the code
                                        throw new InvalidParamException("Text search operator " + searchConfigAttr.getSearchTypeCode() +
                                                " is invalid for state column " + searchConfigAttr.getItemStateColumn() +
                                            " (" + displayName + ")");
                                    }
                                }
                            }

                            searchConfigAttrSet.add(searchConfigAttr);
                        }

                        textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                    }

                    textSearchConfigList.add(textSearchConfig);
                }
        } else {
            return textSearchConfigList;
        }

        return textSearchConfigList;
    }

    /**
     * Accepts an ItemExportParamDTO (a list of stored config ids), a SearchParamDTO or an
     * UpdateAllParamDTO; any other type gives no explicit configs. Configs from filters and nodes
     * are always appended after the explicit ones.
     */
    private List<BtextSearchConfig> getTextSearchConfigListFromSearchParam(Object searchParamDTO, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception {

        ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList();
        HashSet<Long> filterSearchIdSet = new HashSet();
        HashSet<Long> hiearchySearchIdSet = new HashSet();

        long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();


        List<SearchConfigDTO> searchConfigList = null;

        if(searchParamDTO instanceof ItemExportParamDTO){
            ArrayList<Long>searchIdList = ((ItemExportParamDTO)searchParamDTO).getSearchConfigIdList();
            if (searchIdList != null && searchIdList.size() != 0) {
                searchConfigList = new ArrayList();
                for(Long searchId : searchIdList){
                    // Null and zero ids are skipped; a repeated id loads the same config twice.
                    if (searchId != null && searchId.intValue() != 0) {
                        SearchConfigDTO searchConfig = new SearchConfigDTO();
                        searchConfig.setTextSearchConfigId(searchId);
                        searchConfigList.add(searchConfig);
                    }
                }
            }
        }else if(searchParamDTO instanceof SearchParamDTO){
            searchConfigList = ((SearchParamDTO)searchParamDTO).getSearchConfigList();

        }else if(searchParamDTO instanceof UpdateAllParamDTO){
            searchConfigList = ((UpdateAllParamDTO)searchParamDTO).getSearchConfigList();
        }

        // A missing list still lets the filter and node configs below be added.
        if (searchConfigList == null) {
            searchConfigList = new ArrayList();
        }



                Set<Long>langIdSet = null;
                HashMap<Long, Blanguage> langHash = DataCacheManager.getUserLangHash(bs);
                if (langHash != null) {
                    langIdSet = langHash.keySet();
                }

                int id = -1;
                for (SearchConfigDTO searchConfig : searchConfigList) {
                    searchConfig.setRepositoryId(repoId);

                    if (searchConfig.getSearchConfigAttrs() != null) {
                        for (SearchConfigAttrDTO obj : searchConfig.getSearchConfigAttrs()) {
                            if (obj.getLanguageId() != null && langIdSet != null) {
                                if (!langIdSet.contains(obj.getLanguageId())) {
                                    throw new InvalidParamException("Language " + obj.getLanguageId() + " is not an active language for this user.");
                                }
                            }
                        }
                    }

                    BtextSearchConfig textSearchConfig = null;
                    if (searchConfig.getTextSearchConfigId() != null && searchConfig.getTextSearchConfigId().intValue() != 0) {
                        textSearchConfig = tsf_.getTextSearchConfigById(searchConfig.getTextSearchConfigId(), bs);
                        if (textSearchConfig == null) {
                            throw new ObjNotFoundException("Text search config", searchConfig.getTextSearchConfigId());
                        }
                    } else {
                        textSearchConfig = new BtextSearchConfig();
                        searchConfig.setTextSearchConfigId(Long.valueOf(id--));
                        DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, true, bs);
                    }

                    if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
                        Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet();


                        for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {
                            // -901: filter search node, -902: hierarchy search node
                            if (searchConfigAttr.getSearchTypeCode().intValue() == -901) {
                                // The first config holding a filter search (-901) claims it, and
                                // later -901 attributes pass only if they belong to that same
                                // config id. Example: new configs get ids -1 and -2, so a -901 in
                                // each fails, while an export list naming stored id 7 twice passes
                                // because both copies share id 7.
                                if (filterSearchIdSet.size() != 0) {
                                    if (!filterSearchIdSet.contains(searchConfig.getTextSearchConfigId())) {
                                        throw new InvalidParamException("Only one search config can contains filter search.");
                                    }
                                }
                                filterSearchIdSet.add(searchConfig.getTextSearchConfigId());
                            } else if (searchConfigAttr.getSearchTypeCode().intValue() == -902) {
                                // Same rule for hierarchy search (-902): every -902 attribute must
                                // come from the one config id recorded first.
                                if (hiearchySearchIdSet.size() != 0) {
                                    if (!hiearchySearchIdSet.contains(searchConfig.getTextSearchConfigId())) {
                                        throw new InvalidParamException("Only one search config can contains hierarchy search.");
                                    }
                                }
                                hiearchySearchIdSet.add(searchConfig.getTextSearchConfigId());
                            }


                            boolean isStateCol = false;

                            if (searchConfigAttr.getItemStateColumn() != null) {
                                if (searchConfigAttr.getItemStateColumn().intValue() == -1) {
                                    isStateCol = false;
                                } else {
                                    isStateCol = true;
                                }
                            }

                            if (!isStateCol) {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidOperator(searchConfigAttr, masterRepositoryObj, errMsg, bs);
                                if (!ret) {
                                    if (searchConfigAttr.getBformatAttr() != null) {
                                        String errStr = "Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " (" + EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue()) + ")" +
                                            " is invalid for attribue with id " + searchConfigAttr.getBformatAttr().getFormatAttrId() +
                                            " (" + searchConfigAttr.getBformatAttr().getName() + ")";

                                        if (searchConfigAttr.getBlanguage() != null) {
                                            if (searchConfigAttr.getBlanguage().getDefaultInd() == null ||
                                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 0) {
                                                errStr += " in language " +
                                                    searchConfigAttr.getBlanguage().getName();
                                            }
                                        }
                                        if (errMsg.length() != 0) {
                                            errStr += ". " + errMsg.toString();
                                        }

                                        throw new InvalidParamException(errStr);
                                    } else if (searchConfigAttr.getItemStateColumn() != null &&
                                      searchConfigAttr.getItemStateColumn().intValue() == -1) {

                                        throw new Exception("Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " is invalid for 'any' attribue");

                                    }
                                }
                            } else {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidStateOperator(searchConfigAttr, errMsg, bs);
                                if (!ret) {
                                    if (errMsg.length() != 0) {
                                        throw new InvalidParamException(errMsg.toString());
                                    } else {
                                        String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
                                        // use the code
                                        throw new InvalidParamException("Text search operator " + searchConfigAttr.getSearchTypeCode() +
                                                " is invalid for state column " + searchConfigAttr.getItemStateColumn() +
                                            " (" + displayName + ")");
                                    }
                                }
                            }

                            searchConfigAttrSet.add(searchConfigAttr);
                        }

                        textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                    }

                    textSearchConfigList.add(textSearchConfig);
                }



        // Filter and node configs are added after the explicit configs, so list order is explicit
        // configs first.
        List<BtextSearchConfig> filterSearchList = getSearchConfigFromFilterAndNode(searchParamDTO, masterRepositoryObj, bs);
        textSearchConfigList.addAll(filterSearchList);

        if (filterSearchList != null && filterSearchList.size() != 0) {
            // A config list holding both a filter and a hierarchy search is rejected only when the
            // param also yields filter/node configs; either set alone is accepted.
            if (filterSearchIdSet.size() != 0 && hiearchySearchIdSet.size() != 0) {
                throw new InvalidParamException("Invaild search - More than one filter and/or hierarchy in the search.");
            }
        }

        return textSearchConfigList;
    }

    /**
     * Every config is built fresh from its name-based DTO using the user's language extension map.
     * No repository id or temporary id is set, no language check is done, and attributes stay in
     * the set built by the copy.
     */
    private ArrayList<BtextSearchConfig> getTextSearchConfigListFromNameParam(List<SearchConfigByNameDTO> searchConfigList, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception {

        ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList();

        long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();

        if (searchConfigList != null && searchConfigList.size() != 0) {

                HashMap<String, Blanguage> userLangExtHash = DataCacheManager.getUserLangExtHash(bs);

                for (SearchConfigByNameDTO searchConfig : searchConfigList) {

                    BtextSearchConfig textSearchConfig = new BtextSearchConfig();
                    DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, userLangExtHash, bs);

                    if (textSearchConfig.getBtextSearchConfigAttrs() != null) {

                        for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {

                            boolean isStateCol = false;

                            if (searchConfigAttr.getItemStateColumn() != null) {
                                if (searchConfigAttr.getItemStateColumn().intValue() == -1) {
                                    isStateCol = false;
                                } else {
                                    isStateCol = true;
                                }
                            }

                            if (!isStateCol) {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidOperator(searchConfigAttr, masterRepositoryObj, errMsg, bs);
                                if (!ret) {
                                    if (searchConfigAttr.getBformatAttr() != null) {
                                        String errStr = "Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " (" + EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue()) + ")" +
                                            " is invalid for attribue with id " + searchConfigAttr.getBformatAttr().getFormatAttrId() +
                                            " (" + searchConfigAttr.getBformatAttr().getName() + ")";

                                        if (searchConfigAttr.getBlanguage() != null) {
                                            if (searchConfigAttr.getBlanguage().getDefaultInd() == null ||
                                                searchConfigAttr.getBlanguage().getDefaultInd().intValue() == 0) {
                                                errStr += " in language " +
                                                    searchConfigAttr.getBlanguage().getName();
                                            }
                                        }
                                        if (errMsg.length() != 0) {
                                            errStr += ". " + errMsg.toString();
                                        }

                                        throw new InvalidParamException(errStr);
                                    } else if (searchConfigAttr.getItemStateColumn() != null &&
                                      searchConfigAttr.getItemStateColumn().intValue() == -1) {

                                        throw new Exception("Text search operator " + searchConfigAttr.getSearchTypeCode()
                                                + " is invalid for 'any' attribue");

                                    }
                                }
                            } else {
                                StringBuffer errMsg = new StringBuffer();
                                // check for valid search op
                                boolean ret = isValidStateOperator(searchConfigAttr, errMsg, bs);
                                if (!ret) {
                                    if (errMsg.length() != 0) {
                                        throw new InvalidParamException(errMsg.toString());
                                    } else {
                                        String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
                                        // use the code
                                        throw new InvalidParamException("Text search operator " + searchConfigAttr.getSearchTypeCode() +
                                                " is invalid for state column " + searchConfigAttr.getItemStateColumn() +
                                            " (" + displayName + ")");
                                    }
                                }
                            }

                        }

                    }

                    textSearchConfigList.add(textSearchConfig);
                }
        } else {
            return textSearchConfigList;
        }

        return textSearchConfigList;
    }

    /**
     * Returns summary values in summary attribute order. A null item gives an empty map. Without
     * summary attributes the item's primary key attributes are used instead.
     */
    private LinkedHashMap<String, SummaryFormatAttrValue> getExtSummaryFieldsBySummaryAttrs(CustomRepositoryItem theItem,
        MasterDetailObject repo,
        Bsession bs) throws Exception {

        LinkedHashMap<String, SummaryFormatAttrValue>retMap = new LinkedHashMap();

        OrderedHashMap<Long, BsummaryAttr> summeryAttrHash = repo.getSummeryAttrHash();
        // if theitem is not set, just return an empty hash map
        if (theItem == null) {
            return retMap;
        }

        if (summeryAttrHash != null && summeryAttrHash.size() != 0) {

            // Holds one parent item map per link relationship, so each link is fetched once per
            // call when a parent exists.
            HashMap<Long, HashMap<String, CustomFormatAttrValue>> linkIdToItemMapMap = new HashMap();

            for (BsummaryAttr sa : summeryAttrHash.values()) {
                BlinkRelationship lr = sa.getBlinkRelationship();
                // Keys are "F_" plus the format attribute id and "r_" plus the summary attribute
                // id, e.g. "F_12" and "r_5". Linked values use the r_ key, so one format attribute
                // reached through two links gives two entries.
                String fId = "F_" + sa.getBformatAttr().getFormatAttrId();
                String sId = "r_" + sa.getSummaryAttrId();

                if (lr == null) {
                    // The value can be null when the item's summary fields have no entry for this
                    // key.
                    retMap.put(fId, theItem.getSummaryFieldsMap().get(fId));
                } else {
                    if (lr != null) {

                        HashMap<String, CustomFormatAttrValue> im = linkIdToItemMapMap.get(lr.getLinkRelationshipId());

                        // A link with no parent item is not cached and is fetched again for each
                        // summary attribute on it.
                        if (im == null) {
                            // Only the first parent item on the first page of 20 is used.
                            CustomRepositoryItemList cril = rlf_.getLinkedParentItemList(theItem, lr.getLinkRelationshipId(),
                                null, null, false, null, null, 1, 20, bs);

                            if (cril != null && cril.getItems() != null && cril.getItems().size() > 0) {
                                CustomRepositoryItem cri = (CustomRepositoryItem) cril.getItems().get(0);
                                im = cri.getItemMap();
                                if (im == null) {
                                    im = new HashMap();
                                }

                                linkIdToItemMapMap.put(lr.getLinkRelationshipId(), im);
                            }
                        }

                        // An empty string stands for no parent, no attribute value or a null
                        // value.
                        String value = "";

                        if (im != null) {
                            CustomFormatAttrValue cfav = im.get(fId);
                            if (cfav != null) {
                                value = cfav.getValue() == null ? "" : cfav.getValue();
                            }
                        }

                        // The label is the link name in brackets followed by the attribute name,
                        // e.g. "[Supplier]Name"; a missing sequence number becomes 0.
                        SummaryFormatAttrValue sfa = new SummaryFormatAttrValue("[" + lr.getName() + "]" +
                            sa.getBformatAttr().getName(), value, (sa.getSeqNum() != null ? sa.getSeqNum().intValue() : 0));
                        retMap.put(sId, sfa);
                    }
                }
            }
        } else {

            // get the key attrs only
            if (repo.getPkFormatAttrMap() != null) {
                for (BformatAttr fmtAttr : repo.getPkFormatAttrMap().values()) {
                    String dispName = fmtAttr.getName();
                    String val;

                    String fName = "F_" + fmtAttr.getFormatAttrId();
                    // The item map must be present here, unlike the linked branch above, which
                    // guards against a missing map.
                    CustomFormatAttrValue cfav = theItem.getItemMap().get(fName);
                    val = (cfav != null ? cfav.getValue() : "");

                    // Each primary key attribute needs a key sequence number; an absent value is
                    // passed as an empty string.
                    SummaryFormatAttrValue sfav = new SummaryFormatAttrValue(dispName, XMLUtils.parseString(val), fmtAttr.getPkeySeqNum().intValue());
                    retMap.put(fName, sfav);
                }
            }
        }

        return retMap;
    }

    public List<KeyValueDTO> getAvailabelValueOptionsForAttrInItem(
            long repositoryId,
            HashMap<String, String> itemData,
            Long attributeId,
            Bsession bs

    ) throws Exception {
        List<KeyValueDTO> valueList = new ArrayList<KeyValueDTO>();
        HashSet<BcodeSetDetail> valueSet = new HashSet<BcodeSetDetail>();
        HashMap<String, BformatAttr> curDynAttrMap = new HashMap<String, BformatAttr>();
        HashMap<String, String> curDynAttrUseWholeCodeSetValsMap = new HashMap<String, String>();
        HashMap<String, OrderedHashMap<String, BcodeSetDetail>>
                dynAttrSubsetCodeSetValsMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
        MasterDetailObject mro = this.rf_.getMasterDetail(repositoryId, bs);
        if (mro == null) {
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.repo.id", bs) + repositoryId);
        }

        BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attributeId);

        if (formatAttr == null) {
            throw new ObjNotFoundException("Attribute", attributeId);
        }

        // Custom widgets take the lookup path unless the widget is 7 or 13, the attribute is not
        // static and it has a code set. Only then does it fall through to the dynamic subset logic
        // below. An attribute with no widget indicator always takes the dynamic path.
        if (formatAttr.getCustomWidgetInd() != null &&
                ((formatAttr.getStaticInd() != null && formatAttr.getStaticInd().intValue() != 0) ||
                        formatAttr.getBcodeSet() == null ||
                        (formatAttr.getCustomWidgetInd().intValue() != 7 &&
                                formatAttr.getCustomWidgetInd().intValue() != 13))) {
            valueList = getAvailabelValusForAttrWithCustomeWidget(mro, formatAttr, itemData, bs);
            return valueList;
        }

        // Returns null, not an empty list, when the repository has no dynamic controlling
        // attributes or the item has no data.
        if (mro.getDynCtrlFmtAttrSet() == null || mro.getDynCtrlFmtAttrSet().size() == 0) {
            return null;
        }

        if (itemData == null || itemData.size() <= 0) {
            return null;
        }

        boolean inherit;

        for (BformatAttr fmtAttr : mro.getDynCtrlFmtAttrSet()) {
            Long dynAssocId = fmtAttr.getBdynAssoc().getDynAssocId();
            Long codeSetId = fmtAttr.getBcodeSet().getCodeSetId();

            if (dynAssocId == null || codeSetId == null) {
                continue;
            }

            // Item values are keyed by "F_" plus the format attribute id. For example, id 42 reads
            // "F_42".
            String val = itemData.get("F_" + fmtAttr.getFormatAttrId().toString());

            if (val == null || val.equals("")) {
                continue;
            }

            HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>
                    dynAttrMapCodeSetSubsetMap = this.pf_.getDynCodeSetSubsetForFmtAttr(dynAssocId, val, bs, formatAttr);

            // Replaced with an empty map so that inherited parent subsets can still be merged in.
            if (dynAttrMapCodeSetSubsetMap == null) {
                dynAttrMapCodeSetSubsetMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();
            }

            inherit = false;
            // With inheritance on, subsets defined on every parent of the selected value are
            // added. A later parent's entry replaces an earlier one for the same map key.
            if (fmtAttr.getBdynAssoc().getInheritInd() != null && fmtAttr.getBdynAssoc().getInheritInd().longValue() == 1) {
                inherit = true;
                // get the parents of the selected value
                BcodeSetDetail parentDetail = null;
                ArrayList<BcodeSetDetail> codeSetDetailParentList = (ArrayList<BcodeSetDetail>) this.pf_.getCodeSetDetailParentList(codeSetId, val, bs);
                if (codeSetDetailParentList != null && codeSetDetailParentList.size() > 0) {
                    for (int p = 0; p < codeSetDetailParentList.size(); p++) {
                        parentDetail = codeSetDetailParentList.get(p);
                        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>
                                curSubsetMap = this.pf_.getDynCodeSetSubsetForFmtAttr(dynAssocId, parentDetail.getCode(), bs, formatAttr);
                        if (curSubsetMap != null && curSubsetMap.size() > 0) {
                            Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet().iterator();
                            while (curSubsetMapIterator.hasNext()) {
                                BdynAssocAttrMap dynAssocAttrMap = curSubsetMapIterator.next();
                                dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap, curSubsetMap.get(dynAssocAttrMap));
                            }
                        }
                    }
                }
            }

            if (dynAttrMapCodeSetSubsetMap == null || dynAttrMapCodeSetSubsetMap.size() == 0) {
                continue;
            }

            Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet().iterator();
            OrderedHashMap<String, BcodeSetDetail> curDynCodesetSubsetMap = null;
            boolean isRepeatedDynAttrFlag = false;
            getLogger().fine("dynAttrMapCodeSetSubsetMap size = " + dynAttrMapCodeSetSubsetMap.size());
            while (dynAttrMapIterator.hasNext()) {
                BdynAssocAttrMap dynAssocAttrMap = dynAttrMapIterator.next();
                Long formatAttrId = dynAssocAttrMap.getBformatAttr().getFormatAttrId();
                BformatAttr dynFmtAttr = dynAssocAttrMap.getBformatAttr();
                // Only rules that target the requested attribute contribute values.
                if (dynFmtAttr == null || (attributeId != null && attributeId.longValue() != formatAttrId.longValue())) {
                    continue;
                }

                // True when an earlier controlling attribute already produced rules for this
                // attribute. The new subset is then merged with the stored one, not started fresh.
                isRepeatedDynAttrFlag = true;
                if (curDynAttrMap.get(dynFmtAttr.getFormatAttrId().toString()) == null) {
                    isRepeatedDynAttrFlag = false;
                    curDynAttrMap.put(dynFmtAttr.getFormatAttrId().toString(), dynFmtAttr);
                }

                BcodeSet subsetCodeSet = dynAssocAttrMap.getBformatAttr().getBcodeSet();

                if (subsetCodeSet == null) {
                    continue;
                }
                // Skip code sets whose hierarchy type is 1 or 3
                if (subsetCodeSet.getBcodeSetType().getHierarchyInd() != null &&
                        (subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 ||
                                subsetCodeSet.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
                    continue;
                }

                // Key per code set and requested attribute. For example, code set 5 and attribute
                // 42 give "DynAttr_CodeSetId_5_42". The whole-code-set flags and the stored subset
                // maps share this key, so the same string must be built for both.
                String subsetCodeSetUniqStr = DYN_ATTR_SUBSET_CODESET_ID_PREFIX + subsetCodeSet.getCodeSetId().toString() + "_" + attributeId.toString();

                ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = (ArrayList<BdynCodeSetSubset>) dynAttrMapCodeSetSubsetMap.get(dynAssocAttrMap);
                OrderedHashMap<String, BcodeSetDetail>
                        fullCodeSetDetails = this.pf_.getCodeSetDetailMap(subsetCodeSet.getCodeSetId(), false, bs);

                if (fullCodeSetDetails == null || fullCodeSetDetails.size() <= 0) {
                    continue;
                }

                // An empty subset list means the value is not restricted, so the full code set is
                // offered. Outside inheritance this also flags the key, and any later subset for
                // the same key is then ignored.
                if (dynCodeSetSubsetList == null || dynCodeSetSubsetList.size() <= 0) {
                    if (inherit) {
                        valueSet.addAll(fullCodeSetDetails.values());
                    } else {
                        curDynAttrUseWholeCodeSetValsMap.put(subsetCodeSetUniqStr, "true");
                        // Remove subset value since we are using entire code set value
                        dynAttrSubsetCodeSetValsMap.remove(subsetCodeSetUniqStr);
                        valueList.clear();
                        valueSet.addAll(fullCodeSetDetails.values());
                    }
                } else {

                    // The whole code set already won for this key, so this subset is dropped. The
                    // continue also skips the put at the end of the branch.
                    if (curDynAttrUseWholeCodeSetValsMap.get(subsetCodeSetUniqStr) != null) {
                        dynAttrSubsetCodeSetValsMap.remove(subsetCodeSetUniqStr);
                        valueList.clear();
                        continue;
                    }

                    // First sighting keeps only the subset codes that exist in the full code set
                    // and belong to the requested attribute, in subset order.
                    if (isRepeatedDynAttrFlag == false) {
                        curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
                        // Keep the subset values that exist in the full code set
                        Iterator<BdynCodeSetSubset> dynCodeSetSubsetIterator = dynCodeSetSubsetList.iterator();

                        while (dynCodeSetSubsetIterator.hasNext()) {
                            BdynCodeSetSubset dynCodeSetSubsetObj = dynCodeSetSubsetIterator.next();
                            String codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
                            BcodeSetDetail codeSetDetail = fullCodeSetDetails.get(codeSetDetailCode);

                            if (codeSetDetail != null && curDynCodesetSubsetMap != null
                                    && (attributeId.longValue() == dynCodeSetSubsetObj.getBdynAssocAttrMap().getBformatAttr().getFormatAttrId().longValue())) {
                                curDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);
                                valueSet.add(codeSetDetail);
                            }
                        }

                    } else {
                        // Repeated sighting unions the new codes into the map stored for this key.
                        // It then rebuilds the map sorted by code, ignoring case.
                        OrderedHashMap<String, BcodeSetDetail>
                                mergedDynCodesetSubsetMap = dynAttrSubsetCodeSetValsMap.get(subsetCodeSetUniqStr);
                        if (mergedDynCodesetSubsetMap != null) {
                            Iterator<BdynCodeSetSubset> dynCodeSetSubsetIterator = dynCodeSetSubsetList.iterator();

                            while (dynCodeSetSubsetIterator.hasNext()) {
                                BdynCodeSetSubset dynCodeSetSubsetObj = dynCodeSetSubsetIterator.next();
                                String codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();
                                BcodeSetDetail codeSetDetail = fullCodeSetDetails.get(codeSetDetailCode);

                                if (codeSetDetail != null && mergedDynCodesetSubsetMap != null
                                        && (attributeId.longValue() == dynCodeSetSubsetObj.getBdynAssocAttrMap().getBformatAttr().getFormatAttrId().longValue())) {
                                    mergedDynCodesetSubsetMap.put(codeSetDetailCode, codeSetDetail);
                                }
                            }

                            ArrayList<BcodeSetDetail>
                                    mergedDynCodesetDetailList = mergedDynCodesetSubsetMap.getOrderedValueList();
                            Collections.sort(mergedDynCodesetDetailList, new CodeSetDetailListCodeComparator(true));
                            curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
                            Iterator<BcodeSetDetail> iter0 = mergedDynCodesetDetailList.iterator();
                            BcodeSetDetail detail = null;
                            while (iter0.hasNext()) {
                                detail = iter0.next();
                                curDynCodesetSubsetMap.put(detail.getCode(), detail);
                                valueSet.add(detail);
                            }

                            // The old merged map is replaced by the put below, so it is emptied
                            // here.
                            mergedDynCodesetDetailList.clear();
                            mergedDynCodesetSubsetMap.clear();
                        }
                    }
                    dynAttrSubsetCodeSetValsMap.put(subsetCodeSetUniqStr, curDynCodesetSubsetMap);
                }
            }
        }

        // valueSet is a HashSet, so the returned list is in no defined order and holds each detail
        // once by equals/hashCode. The code-sorted and subset orders built above do not carry
        // over.
        for (BcodeSetDetail detail : valueSet) {
            valueList.add(new KeyValueDTO(detail.getCode(), detail.getDescription()));
        }
        return valueList;
    }

    private List<KeyValueDTO> getAvailabelValusForAttrWithCustomeWidget(MasterDetailObject mro, BformatAttr fmtAttr,
                                                                        HashMap<String, String> itemData, Bsession bs) throws Exception {

        List<KeyValueDTO> details = null;
        ArrayList<HashMap<String, String>> sqlParamInfoList = null;
        String sqlStr = "";

        // Widget values not listed leave details null, so null is returned. 211, 251 and 252 bind
        // item values into the stored SQL, while 210 and 250 run it as written.
        switch (fmtAttr.getCustomWidgetInd().intValue()) {
            case 7:
            case 13:
                details = getAvailabelValusForAttrCodeDetailList(fmtAttr, bs);
                break;
            case 101:
                details = getAvailabelValusForAttrWithRepoList(bs);
                break;
            case 111:
                details = getAvailabelValusForCodeSetList(2, bs);
                break;
            case 112:
                details = getAvailabelValusForCodeSetList(0, bs);
                break;
            case 113:
                details = getAvailabelValusForCodeSetList(3, bs);
                break;
            case 114:
                details = getAvailabelValusForCodeSetList(1, bs);
                break;
            case 121:
                details = getAvailabelValusForProfileList(bs);
                break;
            case 131:
                details = getAvailabelValusForUserList(bs);
                break;
            case 136:
                details = getAvailabelValusForGroupList(bs);
                break;
            case 141:
                details = getAvailabelValusForImportTemplateList(bs);
                break;
            case 150:
                details = getAvailabelValusForExportTemplateList(bs);
                break;
            case 151:
                details = getAvailabelValusForExportTemplateList(0, bs);
                break;
            case 157:
                details = getAvailabelValusForExportStyleMapList(0, bs);
                break;
            case 161:
                details = getAvailabelValusForExportTemplateList(1, bs);
                break;
            case 167:
                details = getAvailabelValusForExportStyleMapList(1, bs);
                break;
            case 171:
                details = getAvailabelValusForExportTemplateList(2, bs);
                break;
            case 210:
                details = getAvailabelValusForAttrWithTableList(fmtAttr, bs);
                break;
            case 211:
            case 251:
                sqlParamInfoList = new ArrayList<HashMap<String, String>>();
                sqlStr = convertAttrCustomDynSQLString(fmtAttr.getCustomWidgetDetails(), mro, itemData, null, null, sqlParamInfoList, bs);
                details = getTableListWithParamVals(sqlStr, sqlParamInfoList, bs);
                break;
            case 250:
                details = getAvailabelValusForAttrWithTableList(fmtAttr, bs);
                break;
            case 252:
                sqlParamInfoList = new ArrayList<HashMap<String, String>>();
                sqlStr = convertAttrCustomDynSQLString(fmtAttr.getCustomWidgetDetails(), mro, itemData, null, null, sqlParamInfoList, bs);
                details = getTableListWithParamVals(sqlStr, sqlParamInfoList, bs);
                break;
        }

        return details;
    }

    // Replaces [USER_LOGIN] and attribute placeholders in the SQL with bind parameters
    private String convertAttrCustomDynSQLString(String sourceStr, MasterDetailObject repoObj, HashMap<String, String> attrMap,
                                                 HashMap<String, BpendingRequestAttr> pendingRequestAttrMap, String agIndex,
                                                 ArrayList<HashMap<String, String>> sqlParamInfoList, Bsession bs) {
        String result = sourceStr;
        String paramHolder = " ? ";

        // An empty source, missing repository or missing attribute map returns the SQL unchanged,
        // with no parameters added.
        if (sourceStr == null || sourceStr.length() <= 0 || repoObj == null || attrMap == null) {
            return result;
        }

        List<String> matchList = new ArrayList<String>();
        // Collects every [NAME] token, non-greedy, so "[A] and [B]" yields A and B. A repeated
        // token finds nothing left to replace on its second pass and adds no parameter.
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher m = p.matcher(sourceStr);

        while (m.find()) {
            matchList.add(m.group(1));
        }

        result = sourceStr;
        BformatAttr attr = null;

        StringBuffer retBuf = null;
        long count = 0;
        String val = "";

        for (String matchedStr : matchList) {
            try {
                if (matchedStr.equalsIgnoreCase("USER_LOGIN")) {
                    retBuf = new StringBuffer();
                    // The login is bound only where the token is written in single quotes, as
                    // '[USER_LOGIN]'. An unquoted [USER_LOGIN] stays in the SQL.
                    count = StringUtils.replaceAndReturnCount(result, "'[" + matchedStr + "]'", paramHolder, false, false, retBuf);
                    if (count > 0) {
                        result = retBuf.toString();
                        HashMap<String, String> pTypeValMap = new HashMap<String, String>();
                        pTypeValMap.put("VARCHAR", bs.getBuser().getLogin());
                        for (int i = 0; i < count; i++)
                            sqlParamInfoList.add(pTypeValMap);
                    }
                    continue;
                }

                // Drops the first two characters and parses the rest as a format attribute id, so
                // [F_42] gives 42. A non-numeric token throws and is skipped by the outer catch,
                // leaving it in the SQL.
                attr = repoObj.getFormatAttrMap().get(Long.valueOf(matchedStr.substring(2)));

                if (attr != null) {
                    val = attrMap.get("F_" + attr.getFormatAttrId());

                    if (val == null) {
                        val = "";
                    }

                    // A non-empty pending value overrides the item value, and [CLEAR] or {CLEAR}
                    // in any case binds an empty string.
                    if (pendingRequestAttrMap != null) {
                        BpendingRequestAttr bpra = pendingRequestAttrMap.get(attr.getFormatAttrId() + "");
                        if (bpra != null && bpra.getPendingValue() != null && !bpra.getPendingValue().equalsIgnoreCase("")) {
                            if (bpra.getPendingValue().equalsIgnoreCase("[CLEAR]") || bpra.getPendingValue().equalsIgnoreCase("{CLEAR}")) {
                                val = "";
                            } else {
                                val = bpra.getPendingValue();
                            }
                        }
                    }

                    // For a repeatable attribute, only the entry at agIndex is bound. A bad index
                    // or an unparsable agIndex leaves the whole value.
                    if (attr.getRepeatableInd() != null && attr.getRepeatableInd().intValue() == 1 &&
                            agIndex != null && agIndex.length() > 0) {
                        try {
                            int agIndexInt = Integer.parseInt(agIndex);
                            List<String> x = StringUtils.parseString(val, attr.getRepeatSeparator(), null);
                            val = x.get(agIndexInt);
                        } catch (Exception e) {
                        }
                    }

                    retBuf = new StringBuffer();
                    // The quoted form binds as VARCHAR. The unquoted form below binds with the
                    // attribute's own data type.
                    count = StringUtils.replaceAndReturnCount(result, "'[" + matchedStr + "]'", paramHolder, false, false, retBuf);
                    if (count > 0) {
                        result = retBuf.toString();
                        HashMap<String, String> pTypeValMap = new HashMap<String, String>();
                        pTypeValMap.put("VARCHAR", val);
                        // One parameter entry per replaced occurrence, all sharing the same map.
                        for (int i = 0; i < count; i++)
                            sqlParamInfoList.add(pTypeValMap);
                    } else {
                        retBuf = new StringBuffer();
                        count = StringUtils.replaceAndReturnCount(result, "[" + matchedStr + "]", paramHolder, false, false, retBuf);
                        if (count > 0) {
                            result = retBuf.toString();
                            HashMap<String, String> pTypeValMap = new HashMap<String, String>();
                            pTypeValMap.put(attr.getDataType(), val);
                            for (int i = 0; i < count; i++)
                                sqlParamInfoList.add(pTypeValMap);
                        }
                    }
                }
            } catch (Exception e) {

            }

        }

        return result;
    }

    private List<KeyValueDTO> getTableListWithParamVals(String query, ArrayList<HashMap<String, String>> paramInfoList, Bsession bs) throws Exception {
        String value, label;
        List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();
        ArrayList<ArrayList<Object>>
                list = this.af_.getGenericQueryResultWithParams(query, paramInfoList, bs);
        for (ArrayList<Object> obj : list) {
            value = null;
            // Column 0 is the value and column 1 the label, so each row needs at least two
            // columns. Rows with a null value are dropped, and a null label falls back to the
            // value.
            if (obj != null && obj.get(0) != null) value = obj.get(0).toString();

            label = null;
            if (obj != null && obj.get(1) != null) label = obj.get(1).toString();

            if (value != null) {
                label = (label == null) ? value : label;
                retList.add(new KeyValueDTO(value, label));
            }
        }

        return retList;
    }

    /**
     * return the value and label list with a admin table list
     */
    private List<KeyValueDTO> getAvailabelValusForAttrWithTableList(BformatAttr fmtAttr, Bsession bs) throws Exception {

        String value;
        String label;

        String queryStr = fmtAttr.getCustomWidgetDetails();
        List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();
        ArrayList<ArrayList<Object>> list = AdminFacade.getInstance().getGenericQueryResult(queryStr, bs);
        for (ArrayList<Object> obj : list) {
            value = null;
            // Same row rules as getTableListWithParamVals, but the stored query runs without bind
            // parameters.
            if (obj != null && obj.get(0) != null) value = obj.get(0).toString();

            label = null;
            if (obj != null && obj.get(1) != null) label = obj.get(1).toString();

            if (value != null) {
                label = (label == null) ? value : label;
                retList.add(new KeyValueDTO(value, label));
            }
        }
        return retList;
    }

	private List<KeyValueDTO> getAvailabelValusForAttrWithRepoList(Bsession bs)
			throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<BmasterRepository> list = rf_.getMasterRepositoryList(bs);

		// Sorting happens in place on the list the facade returned, before labels are built.
		Collections.sort(list,
				new RepositoryComparator(1));

		// Repositories that are null or have no name are skipped. The label is "group - tab", or
		// just the tab name without a group. " - " plus the staging/production name is appended
		// when that name is non-empty.
		for (BmasterRepository obj : list) {
			if (obj != null && obj.getName() != null) {
				String name = "";
				if (obj.getBrepositoryGroup() != null
						&& obj.getBrepositoryGroup().getName() != null) {
					name = obj.getBrepositoryGroup().getName() + " - "
							+ obj.getTabName();
				} else {
					name = obj.getTabName();
				}
				String sp = EPIMConstants.getStagingProductionName(obj
						.getStagingProductionInd());
				if (sp != null && sp.length() > 0) {
					name = name + " - " + sp;
				}
				retList.add(new KeyValueDTO(obj.getName(), name));
			}
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForAttrCodeDetailList(
			BformatAttr fmtAttr, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		// An attribute without a code set yields an empty list instead of a lookup.
		if (fmtAttr.getBcodeSet() == null) {
			return retList;
		}

		List<BcodeSetDetail> list = pf_.getCodeSetDetailList(fmtAttr
				.getBcodeSet().getCodeSetId(), bs);

		// A null list from the facade is treated as empty. The other lookups below follow the same
		// rule.
		if (list == null) {
			return retList;
		}

		for (BcodeSetDetail obj : list) {
			retList.add(new KeyValueDTO(obj.getCode(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForCodeSetList(
			int typeCode, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<BcodeSet> list = pf_.getCodeSetList(typeCode, bs);

		if (list == null) {
			return retList;
		}

		for (BcodeSet obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForProfileList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<Bprofile> list = pf_.getProfileList(bs);

		if (list == null) {
			return retList;
		}

		for (Bprofile obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForUserList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<Buser> list = af_.getUserList(bs);

		if (list == null) {
			return retList;
		}

		for (Buser obj : list) {
			// Users are keyed and labelled by login.
			retList.add(new KeyValueDTO(obj.getLogin(), obj.getLogin()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForGroupList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<Bgroup> list = af_.getGroupList(bs);

		if (list == null) {
			return retList;
		}

		for (Bgroup obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForImportTemplateList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		List<BimportConfig> list = icf_
				.getImportConfigListWithOnlyRootRepoDetail(bs);

		if (list == null) {
			return retList;
		}

		for (BimportConfig obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	/**
	 * Lists export, publication and syndication templates, each label
	 * suffixed with its kind.
	 */
	private List<KeyValueDTO> getAvailabelValusForExportTemplateList(
			Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();
		String val;
		// Group types 0, 1 and 2 are collected in that order, and each label gets a suffix for its
		// kind. For example, "Main" from type 0 becomes "Main - Export". Labels are changed in
		// place, and a null label becomes just the suffix.
		List<KeyValueDTO> exportList = getAvailabelValusForExportTemplateList(
				0, bs);
		if (exportList != null) {
			for (KeyValueDTO key : exportList) {
				val = key.getLabel();
				if (val == null)
					val = "";
				val += " - Export";
				key.setLabel(val);

			}
			retList.addAll(exportList);
		}
		List<KeyValueDTO> pubList = getAvailabelValusForExportTemplateList(
				1, bs);
		if (pubList != null && pubList != null) {
			for (KeyValueDTO key : pubList) {
				val = key.getLabel();
				if (val == null)
					val = "";

				val += " - Publication";
				key.setLabel(val);
			}
			retList.addAll(pubList);
		}
		List<KeyValueDTO> syndList = getAvailabelValusForExportTemplateList(
				2, bs);
		if (syndList != null) {
			for (KeyValueDTO key : syndList) {
				val = key.getLabel();
				if (val == null)
					val = "";

				val += " - Syndication";
				key.setLabel(val);
			}
			retList.addAll(syndList);
		}
		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForExportTemplateList(
			int type, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		// Contexts are requested with no sort column. The name serves as both key and label.
		List<BpubContext> list = pubf_.getPubContextListByGroupType(
				(long) type, null, false, bs);

		if (list == null) {
			return retList;
		}

		for (BpubContext obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getName()));
		}

		return retList;
	}

	private List<KeyValueDTO> getAvailabelValusForExportStyleMapList(
			int type, Bsession bs) throws Exception {
		List<KeyValueDTO> retList = new ArrayList<KeyValueDTO>();

		// Style maps are requested ordered by name.
		List<BstyleMap> list = pubf_.getStyleMapListByGroupType(
				(long) type, "name", true, bs);

		if (list == null) {
			return retList;
		}

		for (BstyleMap obj : list) {
			retList.add(new KeyValueDTO(obj.getName(), obj.getDescription()));
		}

		return retList;
	}

	/**
	 * Returns the items linked to the given item through the given link.
	 *
	 * @param itemId
	 * @param repoId
	 * @param searchLinkedItemParamDTO
	 * @param validate
	 * @param bs
	 * @return
	 * @throws Exception
	 */
	public LinkedItemListDTO getItemLinkedItemsList(Long itemId,
			Long repoId, SearchLinkedItemParamDTO searchLinkedItemParamDTO,
			boolean validate, Bsession bs) throws Exception {

		// A null or zero link id is rejected before paging is computed.
		if (searchLinkedItemParamDTO.getLinkId() == null
				|| searchLinkedItemParamDTO.getLinkId().intValue() == 0) {
			throw new ObjRequiredException("link ID");
		}
		int start = EPIMUtility.getPagingStartRow(searchLinkedItemParamDTO
				.getPage(), searchLinkedItemParamDTO.getPageSize());
		int end = EPIMUtility
				.getPagingEndRow(searchLinkedItemParamDTO.getPage(),
						searchLinkedItemParamDTO.getPageSize());

		LinkedItemListDTO obj = null;

		// Rejects any page whose row span reaches maxItemsToReturn (1000). This check runs before
		// any repository or link lookup.
		if (end-start >= maxItemsToReturn) {
			throw new InvalidParamException(envMgr.getMessageByLocale(
					"ssb.item.search.max", bs));
		}
		// itemId must not be null. Zero means no parent item, so the repository id becomes
		// mandatory.
		if (itemId.intValue() == 0) {
			// didn't get the parent item, get linked items from repo id and
			// link id
			if (repoId == null || repoId.longValue() == 0) {
				throw new ObjRequiredException("Repo ID");
			}

			MasterRepositoryObject repoObj = rf_.getMasterRepository(repoId,
					bs);

			if (repoObj == null) {
				throw new ObjNotFoundException("Repository", repoId);
			}

			BlinkRelationship lr = rlf_.getLinkRelationship(
					searchLinkedItemParamDTO.getLinkId(), bs);

			if (lr == null) {
				throw new ObjNotFoundException("Link",
						searchLinkedItemParamDTO.getLinkId());
			}

			// Tells which side of the link this repository sits on. The same flag picks the linked
			// repository and shapes the copied result.
			boolean isParent = rdf_.isParentRepoInLink(lr, repoObj);


			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			// build sort criteria
			if (searchLinkedItemParamDTO.getSortCriteriaList() != null
					&& searchLinkedItemParamDTO.getSortCriteriaList().size() != 0) {
				SortCriteria bObj;
				for (SortCriteriaDTO sortObj : searchLinkedItemParamDTO
						.getSortCriteriaList()) {
					bObj = new SortCriteria();
					DtoCopyUtil.copyObj(sortObj, bObj);
					sortList.add(bObj);
				}
			}



			MasterDetailObject linkedRepoObj = rdf_
					.getLinkedRepositoryObj(lr, isParent, bs);

			MasterDetailObject repoObjDetail = rf_.getMasterDetail(
					repoId, bs);

			ArrayList<BtextSearchConfig> linkedRepoSearchConfigList = getTextSearchConfigListFromParam(
					searchLinkedItemParamDTO.getSearchConfigList(),
					linkedRepoObj, bs);

			LinkedItemObj linkedItemObj = new LinkedItemObj();
			// On this path the result is copied only from the link relationship and the side flag.
			// No linked items are fetched.
			obj = ObjCopyUtil.copyObj(lr, isParent);
		} else {
			// get the parent item first.
			CustomRepositoryItem item = this.getItemById(itemId, bs);

			if (item == null) {
				throw new ObjNotFoundException("Item", itemId);
			}

			MasterRepositoryObject repoObj = rf_.getMasterRepository(item
					.getRepositoryId(), bs);

			if (repoObj == null) {
				throw new ObjNotFoundException("Repository", item
						.getRepositoryId());
			}



			BlinkRelationship lr = rlf_
					.getLinkRelationship(searchLinkedItemParamDTO
							.getLinkId(), bs);

			if (lr == null) {
				throw new ObjNotFoundException("Link",
						searchLinkedItemParamDTO.getLinkId());
			}

			boolean isParent = rdf_.isParentRepoInLink(lr, repoObj);



			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			// build sort criteria
			if (searchLinkedItemParamDTO.getSortCriteriaList() != null
					&& searchLinkedItemParamDTO.getSortCriteriaList().size() != 0) {
				SortCriteria bObj;
				for (SortCriteriaDTO sortObj : searchLinkedItemParamDTO
						.getSortCriteriaList()) {
					bObj = new SortCriteria();
					DtoCopyUtil.copyObj(sortObj, bObj);
					sortList.add(bObj);
				}
			}

			MasterDetailObject linkedRepoObj = rdf_
					.getLinkedRepositoryObj(lr, isParent, bs);

			ArrayList<BtextSearchConfig> linkedRepoSearchConfigList = getTextSearchConfigListFromParam(
					searchLinkedItemParamDTO.getSearchConfigList(),
					linkedRepoObj, bs);

			LinkedItemObj linkedItemObj = rlf_
					.getLinkedItemObjForItem(item, repoObj, lr, isParent,
							true, true, linkedRepoSearchConfigList,
							sortList, start, end, true,
							bs, null);

			BmasterRepository mr = rf_
					.getMasterRepositoryLite(linkedItemObj
							.getLinkedRepositoryId(), bs);

			// Edit and read permissions default to false when the linked repository cannot be
			// loaded.
			if (mr != null) {
				// check if the repo can be edited or read. if it isn't found,
				// set both to false.
				linkedItemObj.setCanEditLinkedRepo(mr.canEdit());
				linkedItemObj.setCanReadLinkedRepo(mr.canRead());
			} else {
				linkedItemObj.setCanEditLinkedRepo(false);
				linkedItemObj.setCanReadLinkedRepo(false);
			}

			if (validate && linkedItemObj != null && linkedItemObj.getDisplayItemList() != null) {
				for (Iterator<CustomRepositoryRow> itemIter = linkedItemObj.getDisplayItemList().iterator(); itemIter.hasNext();) {
					CustomRepositoryRow crr = itemIter.next();
					CustomRepositoryItem cri = crr.getRow();
					// With validate set, each displayed row is reloaded in full and validated
					// against the linked repository's catalog. Only the resulting error indicator
					// is written back onto the row. The master detail and catalog are fetched
					// again for every row.
					MasterDetailObject mdo = rf_.getMasterDetail(linkedItemObj.getLinkedRepositoryId(), bs);
					boolean dynamicCleanup = false;
					boolean doCheckDynamicAttr = true;
					boolean bulkRuleValidation = true;
					CustomRepositoryItem fullCri = rdf_.getItem(cri.getItemId(), linkedItemObj.getLinkedRepositoryId(), bs);
					BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mr.getBprofile(), bs);
					baseCatalog.validateItem(fullCri, mdo, bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup, false, bs);
					cri.setHasErrorInd(fullCri.getHasErrorInd());
				}
			}

			obj = ObjCopyUtil.copyObj(linkedItemObj, lr);
		}

		return obj;

	}

	/**
	 * Takes a default value for example, TODAY, and runs conversion logic on
	 * that value
	 *
	 * @param defaultValue
	 * @param battr
	 * @param bs
	 * @return
	 */
	private static String specialAttrDefaultConversion(String defaultValue,
			BformatAttr battr, Bsession bs) {
		String rtnVal = "";

		// defaultValue must not be null. Values not starting with "{" pass through unchanged,
		// while an unrecognised "{...}" token yields an empty string.
		if (!defaultValue.startsWith("{")) {
			return defaultValue;
		}

		// A null or zero security context value leaves the result empty.
		if (defaultValue.equals("{Buser.getSecurityContextValue}")) {
			if (bs.getSecurityContextValue() != null
					&& !bs.getSecurityContextValue().equals(
							new Long(0L))) {
				rtnVal = String.valueOf(bs.getSecurityContextValue());
			}

		} else if (defaultValue.equals("{Buser.getLogin}")) {
			rtnVal = bs.getBuser().getLogin();
		} else if (defaultValue.equals("{Buser.getDescription}")) {
			rtnVal = bs.getBuser().getDescription();
		} else if (defaultValue.equals("{Buser.getFirstName}")) {
			rtnVal = bs.getBuser().getFirstName();
		} else if (defaultValue.equals("{Buser.getLastName}")) {
			rtnVal = bs.getBuser().getLastName();
		} else if (defaultValue.equals("{Buser.getMiddleName}")) {
			rtnVal = bs.getBuser().getMiddleName();
		} else if (defaultValue.equals("{Buser.getCompanyName}")) {
			rtnVal = bs.getBuser().getCompanyName();
		} else if (defaultValue.equals("{Buser.getCompanyName}")) {
			rtnVal = bs.getBuser().getCompanyName();
		} else if (defaultValue.equals("{Buser.getCompanyName}")) {
			rtnVal = bs.getBuser().getCompanyName();
		} else if (defaultValue.equals("{TODAY}")) {
			// if it's date, return today's date
			if (battr != null && battr.getDataType().equals("DATE")) {
				String dateFormatStr = envMgr.getConfig(
						"epim.external.date.format", "MM/dd/yyyy");
				DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
				Date date = new Date();

				rtnVal = dateFormat.format(date);
			} else if (battr != null && battr.getDataType().equals("TIMESTAMP")) {
				String dateFormatStr = envMgr.getConfig(
						"epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
				DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
				Date date = new Date();

				rtnVal = dateFormat.format(date);
			}
		}

		return rtnVal;
	}

	/**
	 * Returns the staging/production partner of the given item
	 *
	 * @param itemId
	 * @param attrFilter
	 * @param bs
	 * @return
	 * @throws Exception
	 */
	public ItemDTO getItemStageProd(Long itemId, String attrFilter ,Bsession bs) throws Exception {
		ItemDTO obj = new ItemDTO();

		if (itemId != null && itemId.intValue() != 0) {

			BmasterRepositoryItem mItem = rdf_.getItem(itemId, bs);
			if (mItem == null) {
				throw new ObjNotFoundException("Item", itemId);
			}
			// 1. get master repo detail via repoId
			MasterDetailObject repoObj = RepositoryFacade.getInstance().getMasterDetail(mItem.getRepositoryId(), bs);

			// 2. check partner repo exist
			if (repoObj.getMasterRepository().getStagingProdPartnerRepoId() == null) {
				throw new InvalidParamException("Repository "
						+ repoObj.getMasterRepository().getName()
						+ " does not have staging/production partner.");
			}

			if (repoObj.getMasterRepository().getStagingProductionInd() != null
					&& repoObj.getMasterRepository().getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_STAGING) {

			}
			if (repoObj.getMasterRepository().getStagingProductionInd() != null
					&& repoObj.getMasterRepository().getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_PRODUCTION) {

			}

			if (repoObj.getMasterRepository().getStagingProductionInd() != null
					&& repoObj.getMasterRepository().getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_ARCHIVE) {
			}

			Long repoId = repoObj.getMasterRepository().getRepositoryId();
			Long corresRepoId = repoObj.getMasterRepository()
					.getStagingProdPartnerRepoId();

			BmasterRepository masterRepo = rf_
					.getMasterRepositoryLite(repoId, bs);
			MasterDetailObject corresRepoDetail = rf_
					.getMasterDetail(corresRepoId, bs);

			// Tri-state direction flag. Indicator 1 makes it true: the item is treated as staging
			// and its production counterpart is looked up. Indicator 2 makes it false: the stored
			// staging id is used. Any other value makes it null, which forces the primary key
			// match below.
			Boolean isR2Prod = new Boolean(true);;
			if (masterRepo.getStagingProductionInd() != null
					&& masterRepo.getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_STAGING) {
				isR2Prod = new Boolean(true);
			} else if (masterRepo.getStagingProductionInd() != null
					&& masterRepo.getStagingProductionInd().longValue() == EPIMConstants.REPOSITORY_PRODUCTION) {
				isR2Prod = new Boolean(false);
			} else {
				isR2Prod = null;
			}

			// get original item based on the requested item ID
			CustomRepositoryItem cri = rdf_.getItem(
					new Long(itemId), new Long(repoId), bs);

			// now get the mapped id
			CustomRepositoryItem item = null;

			HashMap<String, CustomFormatAttrValue> itemMap = cri.getItemMap();
			Long mappedItemId = null;
			// Starts at 0 and is incremented before use, so the first key position is 1.
			int pkIndex = 0;
			CustomFormatAttrValue formatAttrValue=null;

			// now we try to see if this item got mapped already.
			if (cri != null) {
				if (isR2Prod == null) {
					mappedItemId = null;
				} else {
					if (isR2Prod) {
						// note: The "item" in here is supposed to be
						// staging item, try to find if the staging item is
						// mapped to a production item, then use the
						// production item id
						mappedItemId = rdf_
								.getProductionItem(cri
										.getItemId(), bs);
					} else {
						mappedItemId = cri.getStagingItemId();
					}						
				}
				
				// If the mappedItemId value is null Retrieve the item using the primary key value.
				if (mappedItemId == null) {
					// No mapped id, so the partner item is found by primary key: each of the
					// partner repository's key attributes is numbered from 1 in list order and
					// paired with the source item's value stored under "F_" plus that attribute's
					// id. For example, key attributes 10 and 12 give {1: value of F_10, 2: value
					// of F_12}. Every partner key attribute must be present in the source item's
					// map, or getValue fails.
					BformatAttr[] pkArray = corresRepoDetail
							.getPrimaryKeyList();
					HashMap<Long, String> pkMap = new HashMap<Long, String>();

					for (BformatAttr formatAttr : pkArray) {
						pkIndex = pkIndex + 1;
						formatAttrValue = itemMap.get("F_" + formatAttr.getFormatAttrId());
						pkMap.put(new Long(pkIndex), formatAttrValue
								.getValue());

					}
					item = rdf_.getItem(pkMap,
							corresRepoDetail, bs);
				}
				else {  // Else using mappedItemId value as the primary key value to look the item
					item = rdf_.getItem(mappedItemId,
							corresRepoDetail, bs);
				}


			}

			// user id 1 is the system user
			if (item != null) {
				boolean isSystemUser = (bs.getBuser().getUserId()
						.longValue() == 1);
				obj = ObjCopyUtil.copyObj(item, null, false, isSystemUser, attrFilter);
			}

			// When no partner item is found, an empty ItemDTO is returned rather than an
			// exception.
			return obj;

		} else {
			// A null or zero item id is rejected.
			throw new InvalidParamException("Item id is empty.");
		}
	}

    /**
     * Creates a new item in the repository that is linked to the item "itemId"
     * through the link relationship "linkId".
     *
     * Keys in "itemData" that begin with "F_" or "f_" are format attribute
     * fields of the item being created (i.e. F_12345); every other key is a
     * non-XML field and must be one whose update is allowed.
     */
    public CustomRepositoryItem createLinkedItem(Long itemId,
                                                 HashMap<String, String> itemData,
                                                 boolean scanInvalidXmlInd,
                                                 ArrayList errList,
                                                 boolean triggerExternalFunction,
                                                 boolean sendToWorkflow,
                                                 boolean performDupCheck,
                                                 Long linkId,
                                                 Bsession bs) throws Exception {
        // Both the existing item and the link relationship must exist before anything is built.
        BmasterRepositoryItem mItem = rdf_.getItem(itemId, bs);
        if (mItem == null) {
            throw new ObjRequiredException("Item not found for given itemId: "
                                                   + itemId);
        }
        BlinkRelationship bLinkRel = rf_.getLinkRelationship(linkId,
                                                             false, bs);
        if (bLinkRel == null) {
            throw new ObjRequiredException("Link relationship not found for given link relationhip id: " +
                                                   linkId);
        }
        MasterDetailObject mro1 = rf_.getMasterDetail(mItem.getRepositoryId(),
                                                      bs);
        HashMap<String, String> itemXMLMap = new HashMap<String, String>();
        HashMap<String, String> nonXMLMap = new HashMap<String, String>();
        boolean statusNeedUpdate = false;
        boolean hasAllPermissions =
            DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId());

        // A null result means the item's repository is not reachable through this link.
        MasterDetailObject mro = rdf_.getLinkedRepositoryObj(bLinkRel,
                                                             mro1, bs);
        if (mro == null) {
            throw new InvalidParamException("Item " + itemId +
                                                    " can not be linked to another repository through link " +
                                                    linkId);
        }

        Long childRepoId = mro.getMasterRepository().getRepositoryId();

        if(!hasAllPermissions &&  mro.getMasterRepository().canAddItems() == false) {
            throw new InvalidParamException(envMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable",
                                                                      bs) +
                                                " Repository:" +
                                                childRepoId);
        }

        HashMap<String, CustomFormatAttrValue> itemMap =
            new HashMap<String, CustomFormatAttrValue>();
        Set<Long> fmtAttrIdSet =
            mro.getBrepositoryFmtAttrMappingHash().keySet();

        // Keys without an "F_" or "f_" prefix must be allowed non-XML fields, or the whole call
        // fails before anything is stored.
        for (String key : itemData.keySet()) {
            String value = itemData.get(key);
            // if it is not an attribute (format attribute) field then it is a non-XML field
            if (key.startsWith("F_") || key.startsWith("f_")) {
                itemXMLMap.put(key, value);
            } else if (nonXMLFieldUpdateAllowed(key)) {
                nonXMLMap.put(key, value);
                continue;
            } else
                throw new InvalidParamException("Non XML Attribute(" +
                                                        key + ") does not exist or update is not allowed.");
            Long formatAttrId = null;
            try {
                // if the key has the form "F_" followed by a system id then
                // the system id "should" resolve properly
                // second case is for the user to provide "sys id _ wording"
                // as happens in text field that have language support
                // this is stripped off the system id before we use it
                String idStr = key.replace("F_", "");
                // Worked example: "F_12345_fr" becomes "12345_fr", the '_' sits at index 5, and
                // the id parsed is 12345. For "F_12345" no '_' is found, so the whole remainder is
                // parsed. Any text that still isn't a number ends as InvalidParamException.
                int idx = idStr.indexOf('_');
                if (idx > 0) {
                    idStr = idStr.substring(0, idx);
                }
                formatAttrId = Long.valueOf(idStr);
            } catch (Exception e) {
                throw new InvalidParamException("Format Attribute Id " +
                                                        key + " is invalid");
            }

            // This checks the parsed id against every attribute mapped to the child repository.
            // Later, each key is checked again against the mapped "F_<id>" names once its language
            // suffix is trimmed.
            if (!fmtAttrIdSet.contains(formatAttrId)) {
                throw new InvalidParamException("Invalid attribute name " +
                                                        key);
            }

            CustomFormatAttrValue cfav =
                new CustomFormatAttrValue(key, value);
            itemMap.put(key, cfav);
        }

        // Data made only of non-"F_" keys also ends in the "Item data is null or empty" exception,
        // because an item is stored only when at least one attribute value is given.
        if (itemXMLMap.size() > 0) {

            // The status is applied from nonXMLMap only when attribute values are also present.
            if (nonXMLMap.size() > 0)
                statusNeedUpdate = true;
            // Admin users skip both the attribute permission check and the canAddItems check
            // above.
            if (!hasAllPermissions) {
                HashMap<Long, BmasterRepository> linkedRepoHash =
                    new HashMap<Long, BmasterRepository>();
                // checkAttrPermissions gets the child repository keyed by the link id.
                linkedRepoHash.put(linkId, mro.getMasterRepository());
                checkAttrPermissions(mro, null, itemXMLMap, EPIMConstants.PERMISSION_OPERATION_EDIT, linkId,
                                     linkedRepoHash, itemMap, false, bs);
            }

            if ((linkId != null) && !(linkId.equals(0))) {
                for (BlinkJoinCondition bjoin :
                     bLinkRel.getBlinkJoinConditions()) {
                    String byParent =
                        "F_" + bjoin.getBformatAttrByParentFormatAttrId().getFormatAttrId();
                    String byChild =
                        "F_" + bjoin.getBformatAttrByChildFormatAttrId().getFormatAttrId();

                    // if item being created belongs to parent master of the relationship
                    if (bLinkRel.getBmasterRepository().getMasterRepositoryId().intValue() ==
                        mro.getMasterRepository().getRepositoryId().intValue()) {
                        // by parent is driver attribute
                        HashMap<String, CustomFormatAttrValue> mainItemData =
                            rdf_.constructItemDataWithoutSecurity(mItem, null,
                                                                  false,
                                                                  null,
                                                                  true, false,
                                                                  true,
                                                                  mro1, bs);
                        CustomFormatAttrValue mainItemValue =
                            mainItemData.get(byChild);
                        String mainValue =
                            mainItemValue == null ? "" : mainItemValue.getValue();
                        itemMap.put(byParent,
                                    new CustomFormatAttrValue(byParent,
                                                              mainValue));

                    } else {
                        // by child is driver attribute
                        HashMap<String, CustomFormatAttrValue> mainItemData =
                            rdf_.constructItemDataWithoutSecurity(mItem, null,
                                                                  false,
                                                                  null,
                                                                  true, false,
                                                                  true,
                                                                  mro1, bs);
                        CustomFormatAttrValue mainItemValue =
                            mainItemData.get(byParent);
                        String mainValue =
                            mainItemValue == null ? "" : mainItemValue.getValue();
                        itemMap.put(byChild,
                                    new CustomFormatAttrValue(byChild,
                                                              mainValue));
                    }
                }
            }

            List<BrepositoryFmtAttrMapping> list =
                mro.getRepositoryFmtAttrMappingList();
            Iterator<BrepositoryFmtAttrMapping> it = list.iterator();
            HashMap<String, Long> formatAttrIds =
                new HashMap<String, Long>();
            HashMap<String, CustomFormatAttrValue> defaultOverrideMap =
                new HashMap<String, CustomFormatAttrValue>();

            // The order in which itemMap is filled decides which value wins for a key. Client
            // values go in first, then join values, then repository defaults, then the client
            // values again, and last the defaults flagged to override. So a join value survives
            // only when neither a default nor a client value exists for that key, and an
            // overriding default always replaces what the client sent.
            while (it.hasNext()) {
                BrepositoryFmtAttrMapping rfam = it.next();
                String defaultValue = rfam.getAttrDefault();
                String key =
                    "F_" + rfam.getBformatAttr().getFormatAttrId();

                // defaults are set first; defaults marked as overriding are
                // collected here and applied after the client data so that
                // they replace any value coming in from the client
                if (defaultValue != null) {
                    // A default that begins with "{" is converted before use. Other defaults are
                    // stored as they are.
                    if (defaultValue.startsWith("{")) {
                        defaultValue =
                                specialAttrDefaultConversion(defaultValue,
                                                             rfam.getBformatAttr(),
                                                             bs);
                    }
                    CustomFormatAttrValue formatAttrValue =
                        new CustomFormatAttrValue(key, defaultValue);
                    itemMap.put(key, formatAttrValue);
                    // Only an override indicator of exactly 1 makes a default replace the client
                    // value. A null indicator counts as no override.
                    if ((rfam.getDefaultOverrideInd() != null) &&
                        (rfam.getDefaultOverrideInd().intValue() == 1)) {
                        defaultOverrideMap.put(key, formatAttrValue);
                    }
                }
                formatAttrIds.put(key,
                                  rfam.getBformatAttr().getFormatAttrId());
            }

            Iterator<Map.Entry<String, String>> iter_fieldsData =
                itemXMLMap.entrySet().iterator();
            while (iter_fieldsData.hasNext()) {
                HashMap.Entry<String, String> entry =
                    iter_fieldsData.next();
                String key = entry.getKey();
                if (!formatAttrIds.containsKey(EPIMUtility.trimLanguageExtFromFName(key)))
                    throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute",
                                                                              bs) +
                                                            " attribute: " +
                                                            key);

                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, entry.getValue());
                itemMap.put(key, formatAttrValue);
            } // while iterator
            // overwrite defaults where designated
            if ((defaultOverrideMap != null) &&
                (defaultOverrideMap.size() > 0)) {
                Iterator<String> iter = defaultOverrideMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    CustomFormatAttrValue cfav =
                        defaultOverrideMap.get(key);
                    itemMap.put(key, cfav);
                }
            }

            int gtinId =
                fmtAttrManager.getFormatAttrIdForGTIN(mro.getMasterRepository().getBprofile().getProfileId());

            // A gtinId of 0 means the profile has no GTIN attribute. Otherwise the GTIN key is
            // always present in itemMap, mapped to null when no value was given, because get()
            // returns null for a missing key and for a null value alike.
            if (gtinId != 0 &&
                itemMap.get("F_" + gtinId) == null) {
                itemMap.put("F_" + gtinId, null); // add an empty GTIN field when none is given
            }

            // The new item goes into the linked child repository, not the repository of itemId.
            BmasterRepositoryItem bmri =
                new BmasterRepositoryItem();
            bmri.setRepositoryId(new Long(childRepoId));
            bmri.setSyncAction(new Long(0));

            bmri.setRecordState(new Long(1));
            bmri.setProductionState(new Long(0));
            bmri.setWorkflowState(new Long(0));
            bmri.setLastUpdateBy(bs.getBuser().getUserId());
            // createItemSetStatus gets nonXMLMap and statusNeedUpdate after the fixed states are
            // set, so it may change them.
            bmri =
                    createItemSetStatus(statusNeedUpdate, nonXMLMap, bmri);
            CustomRepositoryItem item =
                new CustomRepositoryItem(bmri);
            item.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
            item.setItemMap(itemMap);
            item.setPerformDuplicateItemCheck(performDupCheck);
            // strip invalid characters from the given attribute values and report them
            if (scanInvalidXmlInd) {
                // Each stripped value is reported in errList with its old and new text, and the
                // stored value is replaced. Attributes with no invalid characters are left
                // untouched.
                for (String key : itemXMLMap.keySet()) {
                    if (!itemMap.containsKey(key)) {
                        continue;
                    }
                    HashMap<Long, String> invalidChars =
                        new HashMap<Long, String>();
                    String value = itemData.get(key);
                    String valNew =
                        EPIMUtility.scanForInvalidChars(value, false, true,
                                                        invalidChars);
                    if (invalidChars != null &&
                        invalidChars.size() > 0) {
                        errList.add("Attribute " + key +
                                            " has invalid characters - they have been stripped.  oldValue[" +
                                            value + "]  newValue[" +
                                            valNew + "].");
                        CustomFormatAttrValue cfav =
                            itemMap.get(key);
                        cfav.setValue(valNew);
                    }
                }
            }

            // The link id set is what ties the stored item to the existing item through linkId.
            HashSet linkIdSet = new HashSet();
            linkIdSet.add(linkId);
            item.setLinkIdSet(linkIdSet);

            CustomRepositoryItem newItem = null;
            newItem = rif_.storeItem(item, triggerExternalFunction, bs);
            // Workflow can start only after storeItem, because it needs the new item's id. An
            // empty property map is passed.
            if (sendToWorkflow) {
                ArrayList<Long> itemIdList = new ArrayList<Long>();
                itemIdList.add(newItem.getItemId());
                HashMap<String, String> propertyMap =
                    new HashMap<String, String>();
                wf_.initiateRepositoryWorkFlowForItemRegularChange(mro, itemIdList,
                                                                   0,
                                                                   propertyMap, bs);
            }
            return newItem;
        } else
            throw new InvalidParamException("Item data is null or empty.");
    }

    private HashSet<Long> getDisplayAttrSet(BuserPreference userPreference) {
        HashSet<Long> displayAttrSet = null;

        if ((userPreference != null) &&
            (userPreference.getBuserPrefDisplayAttrs() != null)) {

            // With no preferences this returns null; with preferences but no usable attributes it
            // returns an empty set. Entries without a format attribute are skipped.
            displayAttrSet = new HashSet<Long>();

            if (userPreference.getBuserPrefDisplayAttrs() != null) {
                Iterator attrIter =
                    userPreference.getBuserPrefDisplayAttrs().iterator();
                while (attrIter.hasNext()) {
                    BuserPrefDisplayAttr displayAttr =
                        (BuserPrefDisplayAttr)attrIter.next();
                    if (displayAttr.getBformatAttr() != null) {
                        displayAttrSet.add(displayAttr.getBformatAttr().getFormatAttrId());
                    }
                }
            }
        }
        return displayAttrSet;
    }

    public ItemDTO getItemCommonData(Long repositoryId,
                                     List<Long> itemIdList,
                                     Bsession bs) throws Exception {

        // A null or empty id list returns null rather than an empty DTO.
        if (itemIdList == null || itemIdList.size() == 0) {
            return null;
        }
        MasterDetailObject mro = rf_.getMasterDetail(repositoryId, bs);
        if (mro == null) {
            throw new InvalidParamException(envMgr.getMessageByLocale("ssb.repository.invalid.repo.id",
                                                                      bs) +
                                                repositoryId);
        }
        String idStr = null;
        // Builds a comma list, e.g. [101, 102, 103] gives "101,102,103", which is wrapped as
        // "(101,102,103)" for the in-list search. Duplicate ids are repeated in the list.
        for (Long id : itemIdList) {
            if (idStr == null)
                idStr = id.toString();
            else
                idStr = idStr + "," + id;
        }
        List<BtextSearchConfig> textSearchConfigList =
            new ArrayList<BtextSearchConfig>();
        BtextSearchConfig evfc = new BtextSearchConfig();
        evfc.setBmasterRepository(mro.getMasterRepository());
        BtextSearchConfigAttr searchConfigAttr =
            new BtextSearchConfigAttr();
        HashSet<BtextSearchConfigAttr> searchConfigAttrSet =
            new HashSet<BtextSearchConfigAttr>();
        searchConfigAttr.setItemStateColumn(-106L);
        // in list
        searchConfigAttr.setSearchTypeCode(20L);
        searchConfigAttr.setDefaultValue("(" + idStr + ")");
        searchConfigAttr.setBtextSearchConfig(evfc);
        searchConfigAttrSet.add(searchConfigAttr);
        evfc.setBtextSearchConfigAttrs(searchConfigAttrSet);
        textSearchConfigList.add(evfc);
        // Only the items named in itemIdList are fetched, through a single in-list filter on the
        // repository.
        CustomRepositoryItemList crItemList =
        rdf_.getItemList(mro, null, null,  textSearchConfigList, null,
                                  null, false, null, null, 0, 0, itemIdList.size(), bs, true);

        // common attribute map
        HashMap<String, CustomFormatAttrValue> commonAttrMap =
            getCommonAttributeValues(mro.getRepositoryFmtAttrMappingList(),
                                     (ArrayList<CustomRepositoryItem>)crItemList.getItems(), bs);
        // set custom item object here...
        CustomRepositoryItem item = new CustomRepositoryItem();
        item.setItemMap(commonAttrMap);
        item.setIsMasterRepItem(true);
        item.setMasterDetailObject(mro);
        // creating Result DTO object here...
         boolean forUI = false;
        boolean isSystemUser = false;
        // forUI is false here, so the system user lookup is not reached and the DTO is built with
        // isSystemUser false.
        if (forUI)
        isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser());
        return ObjCopyUtil.copyObj(item, null, forUI, isSystemUser);
    }

    /**
     * Returns the mapped attributes whose value is the same, and not empty, on every item in
     * itemList. An empty or null list gives an empty map.
     */
    private HashMap<String, CustomFormatAttrValue> getCommonAttributeValues(List<BrepositoryFmtAttrMapping> repoFmtAttrMappingList,
                                                                            ArrayList<CustomRepositoryItem> itemList, Bsession bsession)
    throws Exception {

        HashMap<String, CustomFormatAttrValue> commonItemMap =
            new HashMap<String, CustomFormatAttrValue>();
        if (itemList == null || itemList.size() == 0) {
            return commonItemMap;
        }
        CustomRepositoryItem customRepositoryItem = itemList.get(0);
        HashMap<String, CustomFormatAttrValue> tmpItemMap =
            customRepositoryItem.getItemMap();
        String attrSysId = "";
        for (BrepositoryFmtAttrMapping mapping : repoFmtAttrMappingList) {
            attrSysId =
                    "F_" + mapping.getBformatAttr().getFormatAttrId().toString();
            CustomFormatAttrValue tmpFormatAttrValue =
                tmpItemMap.get(attrSysId);
            // if attribute found in the map then store copy of it to the intermediate object.
            if (tmpFormatAttrValue != null) {
                // A new CustomFormatAttrValue is built here, so the later setValue(null) acts on
                // this map's own entry and not on the object held by the first item.
                commonItemMap.put(attrSysId,
                                  new CustomFormatAttrValue(tmpFormatAttrValue));
            } // else put null value in that position - will not put this in the return map.
            else {
                commonItemMap.put(attrSysId,
                                  new CustomFormatAttrValue(attrSysId, null));
            }
        }

        HashMap<String, CustomFormatAttrValue> itemMap =
            new HashMap<String, CustomFormatAttrValue>();
        // now match each item data map with intermediate map - if both values are common then continue.
        for (int i = 1; i < itemList.size(); i++) {
            customRepositoryItem = itemList.get(i);
            itemMap = customRepositoryItem.getItemMap();
            for (BrepositoryFmtAttrMapping mapping :
                 repoFmtAttrMappingList) {
                attrSysId =
                        "F_" + mapping.getBformatAttr().getFormatAttrId().toString();
                CustomFormatAttrValue savedFormatAttrValue =
                    commonItemMap.get(attrSysId);
                CustomFormatAttrValue customFormatAttrValue =
                    itemMap.get(attrSysId);
                // a missing format attribute is treated as one with a null value.
                if (savedFormatAttrValue == null) {
                    savedFormatAttrValue =
                            new CustomFormatAttrValue(attrSysId, null);
                }
                if (customFormatAttrValue == null) {
                    customFormatAttrValue =
                            new CustomFormatAttrValue(attrSysId, null);
                }
                // if differs then set the null value in map - this is to handle common field.
                if ((savedFormatAttrValue.getValue() == null &&
                     customFormatAttrValue.getValue() != null) ||
                    (savedFormatAttrValue.getValue() != null &&
                     customFormatAttrValue.getValue() == null) ||
                    (savedFormatAttrValue.getValue() != null &&
                     customFormatAttrValue.getValue() != null &&
                     !savedFormatAttrValue.getValue().equals(customFormatAttrValue.getValue()))) {
                    savedFormatAttrValue.setValue(null);
                    commonItemMap.put(attrSysId, savedFormatAttrValue);
                }
            }
        }
        // Only values that are non-null and non-empty are returned. A list of one item therefore
        // yields that item's non-empty values for the mapped attributes.
        HashMap<String, CustomFormatAttrValue> returnItemMap =
            new HashMap<String, CustomFormatAttrValue>();
        for (Map.Entry<String, CustomFormatAttrValue> mapElement :
             commonItemMap.entrySet()) {
            String key = mapElement.getKey();
            CustomFormatAttrValue value = mapElement.getValue();
            if (value != null && value.getValue() != null &&
                value.getValue().length() != 0) {
                returnItemMap.put(key, value);
            }
        }
        return returnItemMap;
    }

    public LinkedHashMap getItemSearchTemplateMetadat(String templateName, Bsession bs)
    throws Exception {
        // A null or empty template name is rejected before any lookup.
        if (templateName == null || templateName.length() == 0) {
            throw new ObjRequiredException("templateName");
        }
        // The template is looked up by name first, and then loaded again by its id before its
        // repository mappings are read.
        BpubContext pubContext =
            PubFacade.getInstance().getPubContext(templateName, true, bs);
        if (pubContext == null) {
            throw new ObjNotFoundException("Exchange template",
                                           templateName);
        } else {
            pubContext =
                    PubFacade.getInstance().getPubContext(pubContext.getPubContextId(), bs);
            // A template with no repository mapping is reported as not found.
            if (pubContext.getBpubContextMapReps() == null ||
                pubContext.getBpubContextMapReps().size() == 0)
                throw new ObjNotFoundException("Repository",
                                               "Publish template",
                                               pubContext.getName());
            // Only the first repository mapping of the template is used.
            BpubContextMapRep pubContextMapRep =
                pubContext.getBpubContextMapReps().iterator().next();
            BmasterRepository repo =
                rf_.getMasterRepositoryLite(pubContextMapRep.getBmasterRepository().getRepositoryId(),
                                            bs);
            if (repo == null) {
                throw new ObjNotFoundException("Repository",
                                               pubContext.getBmasterRepository().getRepositoryId(),
                                               "exchange template");
            }
            CatalogPublishEngine pubEngine =
                new CatalogPublishEngine(bs);
            return 
                pubEngine.getTemplateMetadata(pubContext, bs);
        }
    }

            /**
             * A null JsonObject gives an empty map. The LinkedHashMap keeps the JSON key order.
             */
            private LinkedHashMap<String,Object> jsonToMap(JsonObject jsonObj) {
                LinkedHashMap<String,Object> jsonMap = new LinkedHashMap<String,Object>();
                if(jsonObj != null) {
                Set<Map.Entry<String,JsonValue>> entrySet = jsonObj.entrySet();
                for(Map.Entry<String,JsonValue> es : entrySet){
                    jsonMap.put(es.getKey(), toObject(es.getValue()));
                }
                return jsonMap;
                }
                else return jsonMap;
            }

            /**
             * Arrays become Lists and objects become LinkedHashMaps, both converted recursively.
             * JSON null, and any other type, becomes null.
             */
            private Object toObject(JsonValue jsonValue){
            Object ret = null;

            JsonValue.ValueType typ = jsonValue.getValueType();
            if(typ != null){
                switch(typ){
                case ARRAY:
                    JsonArray arr = (JsonArray) jsonValue;
                    List<Object> vals = new ArrayList<Object>();
                    int sz = arr.size();
                    for(int i=0;i<sz; i++){
                        JsonValue v = arr.get(i);
                        vals.add(toObject(v));
                    }
                    ret = vals;
                    break;
                case OBJECT:
                    ret = jsonToMap((JsonObject)jsonValue);
                    break;
                case STRING:
                    ret = ((JsonString) jsonValue).getString();
                    break;
                case NUMBER:
                    // Numbers are always returned as BigDecimal, so integers and decimals alike
                    // come back in one type without losing precision.
                    ret = ((JsonNumber) jsonValue).bigDecimalValue(); //can also parse long
                    break;
                case TRUE:
                    ret = Boolean.TRUE;
                    break;
                case FALSE:
                    ret = Boolean.FALSE;
                    break;
                default:
                    break;
                }
            }
            return ret;
        }

 /**
  * Runs a template-driven publish in json format and returns its counts. Search and filter entries
  * are keyed by node name, and each key is resolved against the template's tree.
  */
 public ItemTmpltSearchResultDTO searchItemByTemplate(ItemSearchParamDTO searchParamDTO, ItemExchangeEvent itemExchangeEvent
,  Bsession bs) throws Exception{
  // An empty template name is rejected, but a whitespace-only name is not; it goes on to the
  // lookup.
  if (searchParamDTO.getTemplateName()==null||searchParamDTO.getTemplateName().length()==0){
   throw new ObjRequiredException("templateName");
  }
  BpubContext pubContext = pubf_.getPubContext(searchParamDTO.getTemplateName(),true,bs);
  if (pubContext==null) {
   throw new ObjNotFoundException("Exchange template",searchParamDTO.getTemplateName());
  }
  // The map-rep check below reads the context returned by this id lookup, not the one returned by
  // the name lookup above.
  pubContext = pubf_.getPubContext(pubContext.getPubContextId(),bs);
  if (pubContext.getBpubContextMapReps()==null||pubContext.getBpubContextMapReps().size()==0) {
   throw new ObjNotFoundException("Repository","Publish template",pubContext.getName());
  }
  // Only the first map rep is used. If there are several, which one comes first depends on the
  // set's iteration order.
  com.mitevan.epim.shared.model.BpubContextMapRep pubContextMapRep = pubContext.getBpubContextMapReps().iterator().next();
  MasterDetailObject mro = this.rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(),bs);
  if (mro==null){
   throw new ObjNotFoundException("Repository",pubContext.getBmasterRepository().getRepositoryId(),"exchange template");
  }
  HashSet<Blanguage> languageSet = null;
  // A null language set means no language restriction is passed on. One unknown or inaccessible
  // extension rejects the whole request.
  if (searchParamDTO.getLangExtList()!=null && searchParamDTO.getLangExtList().size()!=0){
   languageSet = new HashSet<Blanguage>();
   HashMap<String,Blanguage> userLangExtSet=DataCacheManager.getUserLangExtHash(bs);
   for (String langExt: searchParamDTO.getLangExtList()){
    Blanguage lang = userLangExtSet.get(langExt);
    if (lang==null) {
     throw new InvalidParamException("Language "+langExt+" does not exist or is not accessible to the user.");
    }
    languageSet.add(lang);
   }
  }
  PubRepLinkrelNode rootNode = pubUtil.getRootNodeFromCache(
                                                pubContext, 
                                                null,
                                                false,
                                                searchParamDTO.getDataRepoTypeInd(),
                                                bs,
                                                null);
  com.mitevan.epim.shared.catalog.ExportSpecObj expSpecObj = new com.mitevan.epim.shared.catalog.ExportSpecObj();
  expSpecObj.setIncludeCatAttr(searchParamDTO.getIncCatAttr());
  expSpecObj.setValidationInd(searchParamDTO.getValidationInd());
  expSpecObj.setPage(searchParamDTO.getPage());
  expSpecObj.setPageSize(searchParamDTO.getPageSize());
  expSpecObj.setQueueName(searchParamDTO.getQueueName());
  expSpecObj.setCorrelationId(searchParamDTO.getCorrelationId());
  if (searchParamDTO.getSearchHash()!=null){
   for (String nodeName: searchParamDTO.getSearchHash().keySet()){
    PubRepLinkrelNode node = null;
    // A null or empty node name refers to the root node. Any other name must resolve on the tree,
    // or the request fails.
    if (nodeName==null||nodeName.length()==0){
     node = rootNode;
    } else {
     node = pubUtil.getNodeOnTree(rootNode, nodeName);
    }
    if (node==null) {
     throw new ObjNotFoundException("Node",nodeName);
    }
    ItemSearchNodeParamDTO searchParam = searchParamDTO.getSearchHash().get(nodeName);
    if (searchParam.getSavedSetNameList()!=null){
     for (String name: searchParam.getSavedSetNameList()){
      // Saved sets and search configs are looked up within the node's master repository. An
      // unknown name fails the whole request.
      com.mitevan.epim.shared.model.BsavedSet obj = this.saf_.getSavedSet(name,node.getLinkedRepo().getMasterRepository().getRepositoryId(),bs);
      if (obj==null){
       throw new ObjNotFoundException("Savedset",name,"Repository",node.getLinkedRepo().getMasterRepository().getName());
      }
      expSpecObj.addSearchSavedSetToList(nodeName, obj);
     }
    }
    if (searchParam.getSearchConfigNameList()!=null){
     for (String name: searchParam.getSearchConfigNameList()){
      com.mitevan.epim.shared.model.BtextSearchConfig obj = this.tsf_.getTextSearchConfigByName(name,null,node.getLinkedRepo().getMasterRepository().getRepositoryId(),null,bs);
      if (obj==null){
       throw new ObjNotFoundException("Search Config",name,"Repository",node.getLinkedRepo().getMasterRepository().getName());
      }
      expSpecObj.addSearchSearchConfigToList(nodeName, obj);
     }
    }
    if (searchParam.getSearchConfigList()!=null){
     for (SearchConfigByNameDTO dto: searchParam.getSearchConfigList()){
      ArrayList<com.mitevan.epim.shared.model.BtextSearchConfig> textSearchConfigList = this.getTextSearchConfigListFromNameParam(
                                searchParam.getSearchConfigList(), 
                                node.getLinkedRepo(),
                                bs
        );
      if (textSearchConfigList!=null) {
       for (com.mitevan.epim.shared.model.BtextSearchConfig ts: textSearchConfigList) {
        expSpecObj.addSearchSearchConfigToList(nodeName, ts);
       }
      }
     }
    }
   }
  }
  if (searchParamDTO.getFilterHash()!=null){
   for (String nodeName: searchParamDTO.getFilterHash().keySet()){
    PubRepLinkrelNode node = null;
    if (nodeName==null||nodeName.length()==0){
     node = rootNode;
    } else {
     node = pubUtil.getNodeOnTree(rootNode, nodeName);
    }
    if (node==null) {
     throw new ObjNotFoundException("Node",nodeName);
    }

    ItemSearchNodeParamDTO searchParam = searchParamDTO.getFilterHash().get(nodeName);
    if (searchParam.getSavedSetNameList()!=null){
     for (String name: searchParam.getSavedSetNameList()){
      com.mitevan.epim.shared.model.BsavedSet obj = this.saf_.getSavedSet(name, bs);
      expSpecObj.addFilterSavedSetToList(nodeName, obj);
     }
    }
    if (searchParam.getSearchConfigNameList()!=null){
     for (String name: searchParam.getSearchConfigNameList()){
      com.mitevan.epim.shared.model.BtextSearchConfig obj = this.tsf_.getTextSearchConfigByName(name, null, node.getLinkedRepo().getMasterRepository().getRepositoryId(),  null, bs);
      expSpecObj.addFilterSearchConfigToList(nodeName, obj);
     }
    }
   }
  }
  PubSpecObj pubSpecObj = new PubSpecObj();
  pubSpecObj.setPublicationContextId(pubContext.getPubContextId());
  pubSpecObj.setExchagneFormate("json");
  pubSpecObj.setExpSpecObj(expSpecObj);
  pubSpecObj.setJob(false);
  pubSpecObj.setLanguageSet(languageSet);
  pubSpecObj.setSavedSetType(searchParamDTO.getSavdSetRepoTypeInd()==null?null:searchParamDTO.getSavdSetRepoTypeInd().toString());
  Long dataRepoType = searchParamDTO.getDataRepoTypeInd();
  // A data repo type of 0 is passed to the publish spec as null, the same as no value. The root
  // node lookup above still received the raw value, including 0.
  if (dataRepoType!=null && dataRepoType.intValue()==0){
   dataRepoType = null;
  }
  pubSpecObj.setUserRepoTypeInd(dataRepoType);
  pubSpecObj.setSync(searchParamDTO.isSync());
  Long includeNullAttr = searchParamDTO.getIncNullAttr();
  // Null-value output is switched on only when the value is exactly 1. Any other value leaves the
  // publish spec default unchanged.
  if (includeNullAttr!=null && includeNullAttr.intValue()==1){
   pubSpecObj.setOutputNullAttrValue(true);
  }
  PubTotal pubTotal = new PubTotal();
  ArrayList<Long> outItemIdList = new ArrayList<Long>();
  com.mitevan.epim.shared.catalog.CatalogPublishEngine pubEngine = new com.mitevan.epim.shared.catalog.CatalogPublishEngine(bs);
  pubEngine.publishItem(pubSpecObj,outItemIdList,pubTotal,bs);
  // For async calls the event carries the session, the spec and the id list that publishItem
  // filled, so the exchange can continue later.
  if (!searchParamDTO.isSync()){
   itemExchangeEvent.setBsession(bs);
   itemExchangeEvent.setPubSpecObj(pubSpecObj);
   itemExchangeEvent.setItemIdList(outItemIdList);
  }
  ItemTmpltSearchResultDTO obj = new ItemTmpltSearchResultDTO();
  // The search total counts matched items, while the return total counts the items actually
  // published, which can be fewer because of paging.
  obj.setSearchTotal(pubTotal.getItemSearchTotal());
  obj.setReturnTotal(pubTotal.getItemTotal());
  return obj;
 }

 /**
  * Null, empty and whitespace-only strings all count as empty.
  */
 private boolean empty(String value) {
  boolean retValue = true;
  if (value != null && value.trim().length() > 0) {
   retValue = false;
  }
  return retValue;
 }

 /**
  * A null parameter object returns null without building a job.
  */
 public String importStream(ImportStreamParamDTO importStreamParamDTO,Bsession bs) throws Exception{
  if (importStreamParamDTO==null) {
   return null;
  }
  com.mitevan.epim.shared.model.extensions.JobXmlObj jobXmlObj = new com.mitevan.epim.shared.model.extensions.JobXmlObj();
  HashMap<String,Object> dataHash = new HashMap<String,Object>();
  // UTF-8 is used unless a non-blank encoding is supplied.
  dataHash.put("SYNC_ENCODING","UTF-8"); //default encoding
  if (!empty(importStreamParamDTO.getEncoding())) {
   dataHash.put("SYNC_ENCODING",importStreamParamDTO.getEncoding());
  }
  // SAVE_AS_SET is always present as "0" or "1". SYNC_USE_ITEM_ID, by contrast, is only added when
  // it is true.
  dataHash.put("SAVE_AS_SET","0");
  if (importStreamParamDTO.isSaveAsSetInd()){
   dataHash.put("SAVE_AS_SET","1");
  } 
  if (importStreamParamDTO.getSavedSetId()!=null){
   dataHash.put("SAVED_SET_ID",importStreamParamDTO.getSavedSetId());
  }
  if (!empty(importStreamParamDTO.getSavedSetName())){
   dataHash.put("SAVED_SET_NAME",importStreamParamDTO.getSavedSetName());
  }
  if (!empty(importStreamParamDTO.getSavedSetDesc())){
   dataHash.put("SAVED_SET_DESC",importStreamParamDTO.getSavedSetDesc());
  }
  // For language support...
  if (importStreamParamDTO.getLangExtList() != null && importStreamParamDTO.getLangExtList().size() > 0) {
  	String langExtList = StringUtils.convertListToString(importStreamParamDTO.getLangExtList());
	  dataHash.put("LANGUAGE_LIST", langExtList);
  }
  /*
   * Note: Default is NOT to allow external trigger.
   * Allow external trigger is if and only if the param value is true.
   */
  
  dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS","0");
  if (importStreamParamDTO.getAllowExternalTrigger()){
   dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS","1");
  }
  if (importStreamParamDTO.getUseItemId()){
   dataHash.put("SYNC_USE_ITEM_ID","1");
  }
  /*
   * validate after sync is set on jobXmlObj
   */
  if (importStreamParamDTO.isValidateAfter()){
   jobXmlObj.setValidateAfterSyncInd(new Long(1));
  } else if (importStreamParamDTO.isValidateConcurrently()){
   dataHash.put("_VALIDATE_CONCURRENTLY","1");
  }
  jobXmlObj.setDataHash(dataHash);
  /*
   * Lookup the pub context by name and get the id to set.
   * Without a pub context, nothing is imported.
   */
  BpubContext pc = PubFacade.getInstance().getPubContext(importStreamParamDTO.getExchangePubContextName(),true,bs);
  if (pc==null) {
   return null;
  }
  jobXmlObj.setPubContextId(pc.getPubContextId());
  return JobsFacade.getInstance().importStream(jobXmlObj,importStreamParamDTO.getJsonStringifyData(),bs);
 }

 /**
  * Returns null for a null name parameter. Otherwise it checks each attribute's operator against
  * the master repository or the item state, and throws on the first invalid one.
  */
 private BtextSearchConfig getTextSearchConfigFromParam(SearchConfigByNameDTO searchConfigByName,
                         MasterDetailObject masterRepoObj, 
                         Bsession bs) throws Exception{
  BtextSearchConfig textSearchConfig = new BtextSearchConfig();
  long masterRepoId = masterRepoObj.getMasterRepository().getRepositoryId().longValue();
  if (searchConfigByName==null) return null;
  HashMap<Long,Blanguage> langHash = DataCacheManager.getUserLangHash(bs);
  if (langHash!=null) {
   langHash.keySet();
  }
  if (textSearchConfig.getBtextSearchConfigAttrs()!=null){
   for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()){
    /*
     * Item state column -1 is the "any" attribute; any other value is a state column.
     */
    boolean isStateCol = false;
    // A null state column is treated like -1. Both go through attribute operator validation, not
    // state operator validation.
    if (searchConfigAttr.getItemStateColumn()!=null){
     if (searchConfigAttr.getItemStateColumn().intValue()==-1){
      isStateCol = false;
     } else {
      isStateCol = true;
         }
    }
    if (!isStateCol) {
     StringBuffer errMsg = new StringBuffer();
     if (!this.isValidOperator(searchConfigAttr, 
                  masterRepoObj, 
                  errMsg, 
                  bs)) {
      // When there is a format attribute, the message names the operator, its display form and the
      // attribute's id and name.
      if (searchConfigAttr.getBformatAttr()!=null){
       String errStr = "Text search operator "+
         searchConfigAttr.getSearchTypeCode()+" ("+
         EPIMConstants.getSearchOperatorForAll(searchConfigAttr.getSearchTypeCode().intValue())+
         ") is invalid for attribue with id "+
         searchConfigAttr.getBformatAttr().getFormatAttrId()+ 
         " ("+searchConfigAttr.getBformatAttr().getName()+")";
        // The language name is added only for a non-default language, meaning defaultInd is null
        // or 0.
        if (searchConfigAttr.getBlanguage()!=null&&
          (searchConfigAttr.getBlanguage().getDefaultInd()==null||searchConfigAttr.getBlanguage().getDefaultInd().intValue()==0)) {
         errStr+=" in language "+searchConfigAttr.getBlanguage().getName();
        }
       // Details reported by isValidOperator are appended after the generated message.
       if (errMsg.length()!=0) {
        errStr += ". "+errMsg.toString();
       }
       throw new InvalidParamException(errStr);
      } else {
       // Without a format attribute, an invalid operator only throws for the "any" column (-1).
       // Any other case passes through here without an error.
       if (searchConfigAttr.getItemStateColumn()!=null&&searchConfigAttr.getItemStateColumn().intValue()==-1){
        /*
         * with "any" as search column
         */
        throw new Exception(
                "Text search operator "+
                searchConfigAttr.getSearchTypeCode()+
                " is invalid for 'any' attribue");
       }
      }
     }
    } else {
     /*
      * with search column of state column
      */
     StringBuffer errMsg = new StringBuffer();
     if (!this.isValidStateOperator(
                searchConfigAttr,
                errMsg,
                bs
                )
            ){
      // The detail text from isValidStateOperator replaces the generated message whenever that
      // text is not empty.
      if (errMsg.length()!=0){
       throw new InvalidParamException(errMsg.toString());
      } else {
       String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
       throw new InvalidParamException(
          "Text search operator "+
          searchConfigAttr.getSearchTypeCode()+
          " is invalid for state column "+
          searchConfigAttr.getItemStateColumn() +
          " ("+displayName+")");
      }
     }
    }
   }
  }
  return textSearchConfig;
 }

	// retrieve list of search params using the filter hash and node
	private ArrayList<BtextSearchConfig> getSearchConfigFromFilterAndNode(Object searchParam,
			MasterDetailObject repository, Bsession bs) throws Exception {
		ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();

		HashMap<Long, List<String>> filterHash = null;
		Long codeSetId = null;
		String nodeValue = null;
		Long hierCatalogInd = null;
		int nodeSearchCode = 0;
		// The counter starts at a negative value from the clock and is decremented for each config
		// and attribute, so all ids made in one call are distinct and negative.
		long agid = - System.currentTimeMillis();
		
		if (searchParam instanceof ItemExportParamDTO) {
			filterHash = ((ItemExportParamDTO)searchParam).getFilterHash();
			codeSetId = ((ItemExportParamDTO)searchParam).getCodeSetId();
			nodeValue = ((ItemExportParamDTO)searchParam).getNodeValue();
			hierCatalogInd = ((ItemExportParamDTO)searchParam).getHierCatalogInd();
			nodeSearchCode = ((ItemExportParamDTO)searchParam).getNodeSearchCode();
		} else if (searchParam instanceof SearchParamDTO) {
			filterHash = ((SearchParamDTO)searchParam).getFilterHash();
			codeSetId = ((SearchParamDTO)searchParam).getCodeSetId();
			nodeValue = ((SearchParamDTO)searchParam).getNodeValue();
			hierCatalogInd = ((SearchParamDTO)searchParam).getHierCatalogInd();
			nodeSearchCode = ((SearchParamDTO)searchParam).getNodeSearchCode();
		} else if (searchParam instanceof UpdateAllParamDTO) {
			codeSetId = ((UpdateAllParamDTO)searchParam).getCodeSetId();
			nodeValue = ((UpdateAllParamDTO)searchParam).getNodeValue();
			hierCatalogInd = ((UpdateAllParamDTO)searchParam).getHierCatalogInd();
			nodeSearchCode = ((UpdateAllParamDTO)searchParam).getNodeSearchCode();		
		} else {
			// An unsupported parameter type yields an empty list, not an error.
			return textSearchConfigList;
		}
		// A missing node search code defaults to 10, so the node branch below accepts it.
		if (nodeSearchCode == 0) {
			nodeSearchCode = 10;
		}

		// processing filterHash
		if (filterHash != null) {
			List<BtextSearchConfig> evFilterConfigList = new ArrayList<BtextSearchConfig>();
			// Iterate through search attributes
			for (Long attrId : filterHash.keySet()) {
				List<String> valueList = filterHash.get(attrId);
				// Attributes with no values are skipped and produce no config.
				if (valueList == null || valueList.size() == 0)
					continue;
				// Populate search config
				BtextSearchConfig evfc = new BtextSearchConfig();
				evfc.setTextSearchConfigId(agid--);
				evfc.setBmasterRepository(repository.getMasterRepository());
				evfc.setAndOrInd(new Long(1)); // default set to AND
				// set search values
				BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
				HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<BtextSearchConfigAttr>();
				BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
				// An unknown attribute id fails the whole request.
				if (formatAttr == null)
					throw new ObjNotFoundException("Attribute", attrId, "search parameter filter hash");

				for (String v : valueList) {
					evAttr = new BtextSearchConfigAttr();
					evAttr.setBformatAttr(formatAttr);
					evAttr.setItemStateColumn(null);
					evAttr.setSearchTypeCode(10l); // Exact Search
					evAttr.setDefaultValue(v);
					evAttr.setTextSearchConfigAttrId(agid--);
					evAttr.setBtextSearchConfig(evfc);
					evFilterSet.add(evAttr);
				}
				evfc.setBtextSearchConfigAttrs(evFilterSet);
				evFilterConfigList.add(evfc);
			}

			// transform search params
			if (evFilterConfigList != null && evFilterConfigList.size() > 0) {
				for (BtextSearchConfig evfc : evFilterConfigList) {
					Set<BtextSearchConfigAttr> newSearchAttrSet;
					BtextSearchConfigAttr textSearchConfigAttr, newSearchConfigAttr;
					int newId = -1;
					if (evfc.getBtextSearchConfigAttrs() != null) {
						newSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
						Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
						while (iter.hasNext()) {
							textSearchConfigAttr = iter.next();
							if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null
									&& textSearchConfigAttr.getBformatAttr().getRepeatableInd() .intValue() == 1) {
								// search equal
								newSearchConfigAttr = new BtextSearchConfigAttr();
								newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
								// These ids restart at -1 for each config, so they are unique only
								// within one config's attribute set.
								newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
								newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
								newSearchConfigAttr.setSearchTypeCode(new Long(10));
								newSearchAttrSet.add(newSearchConfigAttr);

								// value starts with search
								if (textSearchConfigAttr.getDefaultValue() != null
										&& textSearchConfigAttr.getDefaultValue().length() > 0) {
									newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									// A repeatable attribute stores several values in one string
									// joined by its repeat separator. So one value also becomes
									// starts-with (25), contains (16) and ends-with (26) searches.
									// Example with value Red and separator |: Red, Red|, |Red| and
									// |Red.
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue()
											+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
									newSearchConfigAttr.setSearchTypeCode(new Long(25));
									newSearchAttrSet.add(newSearchConfigAttr);

									// value contains search
									newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
											.getRepeatSeparator()
											+ textSearchConfigAttr.getDefaultValue()
											+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
									newSearchConfigAttr.setSearchTypeCode(new Long(16));
									newSearchAttrSet.add(newSearchConfigAttr);

									// value ends with search
									newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
											.getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
									newSearchConfigAttr.setSearchTypeCode(new Long(26));
									newSearchAttrSet.add(newSearchConfigAttr);
								}
							} else {
								// A non-repeatable attribute keeps its single exact-match entry
								// and its original id.
								newSearchAttrSet.add(textSearchConfigAttr);
							}
						}
						evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
					}
					textSearchConfigList.add(evfc);
				}
			}
		}

		// construct search config based on node
		if (codeSetId != null && codeSetId != 0) {
			if (nodeValue != null && nodeValue.trim().length() != 0) {
				BcodeSet codeSetObj = pf_
						.getCodeSet(codeSetId, bs, false, false);
				if (nodeSearchCode == 10 || nodeSearchCode == 25 || nodeSearchCode == 20) {
					String searchDetailCode = nodeValue;
					// truncate from node value from the left for equal parent hierarchy
					if (nodeSearchCode == 25) {
						if (codeSetObj.getPathCode() != null && codeSetObj.getPathCode().intValue() == 1) {
							BcodeSetLevel codeLevelObj = null;
							HashMap<String, String> levelNumToFillerMap = new HashMap<String, String>();
							Iterator<BcodeSetLevel> codeSetLevelIter = codeSetObj.getBcodeSetLevels().iterator();
							String fillerValue = "";
							int index = 0;
							Long levelNum = null;
							while (codeSetLevelIter.hasNext()) {
								codeLevelObj = codeSetLevelIter.next();
								levelNum = codeLevelObj.getLevelNum();
								if (levelNum == null)
									continue;
								levelNumToFillerMap.put(levelNum.toString(), codeLevelObj.getFillerValue());
							}
							// Levels are tried in ascending order from 2. The first level whose
							// "." plus filler appears in the node value decides the cut, even if a
							// later level's filler occurs further left. Example: level 2 filler 00
							// and node 10.00.00 give index 2 and search code 10.
							for (int i = 2; i <= codeSetObj.getBcodeSetLevels().size(); i++) {
								fillerValue = "." + levelNumToFillerMap.get(String.valueOf(i));
								// The index comes from nodeValue but is applied to
								// searchDetailCode. This holds only because both are still equal
								// at this point.
								index = nodeValue.indexOf(fillerValue);
								if (index != -1) {
									searchDetailCode = searchDetailCode.substring(0, index);
									break;
								}
							}
						}
					} else if (nodeSearchCode == 20) {
						// For search code 20 the node value is replaced by the list of parent
						// detail codes returned for the node.
						searchDetailCode = this.getHierarchyParentDetailCodeListString(codeSetObj.getCodeSetId(),
							searchDetailCode, true, true, bs);
					}

					CustomTextSearchSortObject ctsso = rdf_.getSearchConfigForItemsAtNodeList(repository,
							(hierCatalogInd!= null && hierCatalogInd.intValue() == 1 ? 1 : 0), codeSetObj.getName(),
							searchDetailCode, nodeSearchCode, null, bs);
					if (ctsso != null && ctsso.getTextSearchConfig() != null) {
						BtextSearchConfig textSearchConfig = ctsso.getTextSearchConfig();
						// A fresh id from the same counter keeps the node config distinct from the
						// filter configs.
						textSearchConfig.setTextSearchConfigId(agid--);
						textSearchConfigList.add(ctsso.getTextSearchConfig());
					}
				} else {
					// Only 10, 20 and 25 are accepted. Any other code fails once a code set and
					// node value are present.
					throw new InvalidParamException("Invalid nodeSearchCode value " + nodeSearchCode);
				}
			}
		}
		return textSearchConfigList;
	}

	/******************************************************************
	 * Processes a delimited header (column) line
	 * 
	 * @param sInputLine
	 * @param delimiter
	 * @param escapeTextQualifier
	 ******************************************************************/
	private static void processDelimitedHeaderLine(String sInputLine,
			String delimiter, String escapeTextQualifier,
			HashMap<String, Long> columnNameMap,
			ArrayList<String> columnNameList,
			HashMap<String, String> duplicatedColNameMap) {
		HashMap<String, String> colNameToColNameMap = new HashMap<String, String>();
		// A null or empty qualifier falls back to a double quote.
		if (escapeTextQualifier == null || escapeTextQualifier.equals("")) {
			escapeTextQualifier = "\"";
		}

		StringBuffer headerNameListStrBuf = null;
		int col = 0;
		String token = "";
		String lastToken = "";
		boolean validToken = true;
		// With returnDelims true each delimiter comes back as its own token. The equals test
		// against delimiter therefore matches only a one-character delimiter.
		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			lastToken = token;
			token = st.nextToken();
			validToken = true;

			if (token.equals(delimiter)) {
				// if we found 2 delimiters in a row == null token
				if (lastToken.equals("") || lastToken.equals(delimiter)) {
					value = null;
				} else {
					validToken = false;
				}
			} else if (token.trim().indexOf(escapeTextQualifier) >= 0) {
				try {
					// This may consume further tokens from st when a quoted name contains the
					// delimiter. If it throws, the column is still added, with the name "".
					value = removeEscapeChars(token, escapeTextQualifier,
							delimiter, st);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				value = token;
			}

			if (validToken == true) {
				columnNameList.add(value);
				// For a repeated name this map keeps the index of the last occurrence, and the
				// name is recorded in duplicatedColNameMap.
				columnNameMap.put(value, new Long(col));

				if (colNameToColNameMap.get(value) == null) {
					colNameToColNameMap.put(value, value);
				} else {
					// this array contains the duplicated column names
					duplicatedColNameMap.put(value, value);
				}

				if (headerNameListStrBuf == null) {
					headerNameListStrBuf = new StringBuffer();
				} else {
					headerNameListStrBuf.append(",");
				}
				headerNameListStrBuf.append(value);

				// Counts only accepted columns, never separator tokens.
				col++;
			}
		}
	}

	/******************************************************************
	 * Removes Extra, Escape Characters
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @param delimiter
	 * @param st
	 * @throws Exception
	 ******************************************************************/
	private static String removeEscapeChars(String token,
			String escapeTextQualifier, String delimiter, StringTokenizer st)
			throws Exception {
		String retString = token;
		boolean moreTokens = false;

		// count extra escapes in tokens
		int numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token,
				escapeTextQualifier);
		int numEndingEscapes = numberOfEndingEscapeTxtQuals(token,
				escapeTextQualifier);

		// first token in removal of text qualifiers
		if (token.length() > 1 && token.trim().endsWith(escapeTextQualifier)) {
			// token only
			if ((numBeginningEscapes == 1 || numBeginningEscapes == 3)
					&& numEndingEscapes == 2) {
				// The token ends in a doubled qualifier after a single or triple opening one, so
				// the closing quote is escaped and the field continues into the next tokens. Only
				// the opening qualifier is dropped here.
				retString = token.substring(1, token.length());
				moreTokens = true;
			} else {
				moreTokens = false;
			}
		} else {
			// if we have a token that has an even number of quotes or 0
			if (numBeginningEscapes == 0 || numBeginningEscapes == 2) {
				retString = token.substring(0, token.length());
				moreTokens = false;
			} else if (numBeginningEscapes == 1 || numBeginningEscapes == 3) {
				// An odd number of opening qualifiers starts a quoted field that holds a
				// delimiter. Example with comma and double quote: tokens "a, "," and b" give "a
				// here, then "a," and finally "a,b" in the loop below. Runs of more than three
				// opening qualifiers match no branch and leave the token unchanged and complete.
				retString = token.substring(
						token.indexOf(escapeTextQualifier) + 1, token.length());
				moreTokens = true;
			}
		}

		// start of token in removal of text qualifiers
		while (st.hasMoreTokens() && moreTokens == true) {
			token = st.nextToken();
			int numEndEscapes = numberOfEndingEscapeTxtQuals(token,
					escapeTextQualifier);

			if (token.trim().endsWith(escapeTextQualifier)) {
				if (numEndEscapes != 2) {
					moreTokens = false;
				}

				// append token without escape chars to string
				retString += token.substring(0,
						token.lastIndexOf(escapeTextQualifier));
			} else {
				retString += token;
			}
		}

		// remove any escaped escapes
		return removeEscapedTextQualifiers(retString,
				escapeTextQualifier);
	}

	/******************************************************************
	 * Removes Escaped Text Qualifiers
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @throws Exception
	 ******************************************************************/
	private static String removeEscapedTextQualifiers(String token,
			String escapeTextQualifier) throws Exception {
		if (token.length() > 1) {
			Character firstChar = new Character(token.charAt(0));
			Character lastChar = new Character(token.charAt(token.length() - 1));

			if (firstChar.toString().equals(escapeTextQualifier)
					&& lastChar.toString().equals(escapeTextQualifier)) {
				// Outer qualifiers are stripped only when both the first and the last character
				// are qualifiers.
				token = token.substring(1, token.length() - 1);
			}
		}

		boolean escapeAlreadyFound = false;
		String escString = "";

		for (int index = 0; index < token.length(); index++) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			// In each run of qualifiers every second one is dropped. Example: He said ""hi""
			// becomes He said "hi", and a run of three keeps two. Only a one-character qualifier
			// can ever match.
			if (c.toString().equals(escapeTextQualifier)) {
				if (escapeAlreadyFound == true) {
					escapeAlreadyFound = false;
				} else {
					escString += c.toString();
					escapeAlreadyFound = true;
				}
			} else {
				escString += c.toString();
				escapeAlreadyFound = false;
			}
		}

		return escString;
	}

	/******************************************************************
	 * Number of escaped text qualifiers at the end
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @throws Exception
	 ******************************************************************/
	private static int numberOfEndingEscapeTxtQuals(String token,
			String escapeTextQualifier) throws Exception {
		int     index = token.length() - 1;
		boolean done = false;
		int     quoteCount = 0;

		// Stops before index 0, so a token made only of qualifiers counts one less than its
		// length.
		for (; index > 0 && done == false; index--) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
		}

		return quoteCount;
	}

	/******************************************************************
	 * Number of escaped text qualifiers at the beginning
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @throws Exception
	 ******************************************************************/
	private static int numberOfBeginningEscapeTxtQuals(String token,
			String escapeTextQualifier) throws Exception {
		boolean done = false;
		int     quoteCount = 0;

		for (int index = 0; index < token.length() && done == false; index++) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
		}

		return quoteCount;
	}

	/******************************************************************
	 * Getting TextSearchConfigList of equal search for Each Filter
	 * Conditions
	 * 
	 * @param filterHash
	 * @param repository
	 * @throws Exception
	 ******************************************************************/
	private List<BtextSearchConfig> getTextSearchForFilter(
			HashMap<Long, List<String>> filterHash,
			MasterDetailObject repository) throws Exception {

		// control test for filterHash
		List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
		// A null or empty filter hash returns an empty list.
		if (filterHash == null || filterHash.size() == 0) {
			return textSearchConfigList;
		}

		long agid = -System.currentTimeMillis();
		List<BtextSearchConfig> evFilterConfigList = new ArrayList<BtextSearchConfig>();
		// Iterate through search attributes
		for (Long attrId : filterHash.keySet()) {
			// Populate search config
			BtextSearchConfig evfc = new BtextSearchConfig();
			evfc.setTextSearchConfigId(agid--);
			evfc.setBmasterRepository(repository.getMasterRepository());
			evfc.setAndOrInd(new Long(1)); // default set to AND
			// set search values
			BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
			HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<BtextSearchConfigAttr>();
			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
			if (formatAttr == null) {
				throw new ObjNotFoundException("Attribute", attrId, "search parameter filter hash");
			}

			// Unlike the filter handling above, an empty value list is not skipped. It yields a
			// config with an empty attribute set.
			List<String> valueList = filterHash.get(attrId);
			for (String v : valueList) {
				evAttr = new BtextSearchConfigAttr();
				evAttr.setBformatAttr(formatAttr);
				evAttr.setItemStateColumn(null);
				evAttr.setSearchTypeCode(10l); // Exact Search
				evAttr.setDefaultValue(v);
				evAttr.setTextSearchConfigAttrId(agid--);
				evAttr.setBtextSearchConfig(evfc);
				evFilterSet.add(evAttr);
			}
			evfc.setBtextSearchConfigAttrs(evFilterSet);
			evFilterConfigList.add(evfc);
		}

		// control test for evFilterConfigList
		if (evFilterConfigList == null || evFilterConfigList.size() <= 0) {
			return textSearchConfigList;
		}

		Set<BtextSearchConfigAttr> newSearchAttrSet;
		BtextSearchConfigAttr textSearchConfigAttr, newSearchConfigAttr;

		// create TextSearchConfig obj for each filter
		for (BtextSearchConfig evfc : evFilterConfigList) {
			if (evfc.getBtextSearchConfigAttrs() != null) {

				// construct hashset for text search config attributes
				newSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
				// As above, the attribute ids of expanded configs restart at -1 per config.
				int newId = -1;
				Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
				while (iter.hasNext()) {
					textSearchConfigAttr = iter.next();

					if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null
							&& textSearchConfigAttr.getBformatAttr().getRepeatableInd() .intValue() == 1) {
						// search equal
						newSearchConfigAttr = new BtextSearchConfigAttr();
						newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
						newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
						newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
						newSearchConfigAttr.setSearchTypeCode(new Long(10));
						newSearchAttrSet.add(newSearchConfigAttr);

						// value starts with search
						if (textSearchConfigAttr.getDefaultValue() != null
								&& textSearchConfigAttr.getDefaultValue().length() > 0) {

							newSearchConfigAttr = new BtextSearchConfigAttr();
							newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
							newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
							newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue()
												+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
							newSearchConfigAttr.setSearchTypeCode(new Long(25));
							newSearchAttrSet.add(newSearchConfigAttr);

							// value contains search
							newSearchConfigAttr = new BtextSearchConfigAttr();
							newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
							newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
							newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
												.getRepeatSeparator()
												+ textSearchConfigAttr.getDefaultValue()
												+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
							newSearchConfigAttr.setSearchTypeCode(new Long(16));
							newSearchAttrSet.add(newSearchConfigAttr);

							// value ends with search
							newSearchConfigAttr = new BtextSearchConfigAttr();
							newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
							newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
							newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
												.getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
							newSearchConfigAttr.setSearchTypeCode(new Long(26));
							newSearchAttrSet.add(newSearchConfigAttr);
						}
					} else {
						newSearchAttrSet.add(textSearchConfigAttr);
					}
				}
				evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
			}
			textSearchConfigList.add(evfc);
		}
		return textSearchConfigList;
	}

	// nodeSearchCode: 10 (default), 25 or 20; any other value is rejected.
	@SuppressWarnings("unused")
	private CustomTextSearchSortObject getSearchConfigForHierarchy(Long codeSetId, String nodeValue, 
			int nodeSearchCode, Long hierCatalogInd, MasterDetailObject repository,
			 BuserPreference userPref, Bsession bs) throws Exception {
		// Returns null without looking up the code set when the id is null or 0 or the node value
		// is blank.
		if(codeSetId == null || codeSetId == 0 || nodeValue == null || nodeValue.trim().length() == 0)
			return null;

		BcodeSet codeSetObj = this.pf_.getCodeSet(codeSetId, bs, false, false);
		
		// A code of 0 means the default, 10.
		if(nodeSearchCode == 0)
			nodeSearchCode = 10;		
		if(nodeSearchCode != 10 && 
				nodeSearchCode != 25 &&
				nodeSearchCode != 20)
			throw new InvalidParamException("Invalid nodeSearchCode value " + nodeSearchCode);
		
		String searchDetailCode = nodeValue;
		
		if(nodeSearchCode == 25) {
			// The node value is cut only for code sets whose path code is 1; otherwise it is
			// searched whole.
			if(codeSetObj.getPathCode() != null && codeSetObj.getPathCode().intValue() == 1) {
				// Cut the node value off at the first "." + level filler found, checking levels from 2 upwards.
				BcodeSetLevel codeLevelObj = null;
				HashMap<String, String> levelNumToFillerMap = new HashMap<String, String>();
				Iterator<BcodeSetLevel> codeSetLevelIter = codeSetObj.getBcodeSetLevels().iterator();
				Long levelNum = null;
				while(codeSetLevelIter.hasNext()) {
					codeLevelObj = codeSetLevelIter.next();
					levelNum = codeLevelObj.getLevelNum();
					if(levelNum == null)
						continue;
					
					// Keys are level numbers as strings so the loop below can look them up with
					// String.valueOf(i); levels without a number are left out.
					levelNumToFillerMap.put(levelNum.toString(), codeLevelObj.getFillerValue());
				}
				
				String fillerValue = "";
				int index = 0;
				// Level 1 is never checked. Example: if level 2 has filler "X", node value "10.X5"
				// matches ".X" at index 2 and is cut to "10".
				for(int i = 2 ; i <= codeSetObj.getBcodeSetLevels().size(); i++) {
					fillerValue = "."+levelNumToFillerMap.get(String.valueOf(i));
					index = nodeValue.indexOf(fillerValue);
					if(index != -1) {
						searchDetailCode = searchDetailCode.substring(0, index);
						break;
					}
				}			
			}
		}
		else if(nodeSearchCode == 20) {
			searchDetailCode = this.getHierarchyParentDetailCodeListString(codeSetObj.getCodeSetId(), searchDetailCode, true, true, bs);
		}
			
		return this.rdf_.getSearchConfigForItemsAtNodeList( repository, 
									(hierCatalogInd != null && hierCatalogInd.intValue() == 1 ? 1 : 0), 
									codeSetObj.getName(),  searchDetailCode, nodeSearchCode, userPref, bs);
	}

	private BsavedSet getSavedSetInRepo(Long savedSetId, MasterDetailObject repository, Bsession bs) throws Exception {
		BsavedSet bSavedSet = null;
		
		// A null, zero or negative id returns null without a lookup.
		if(savedSetId == null || savedSetId <= 0)
			return bSavedSet;
		
		Long repoId = repository.getMasterRepository().getRepositoryId();
		bSavedSet = this.saf_.getSavedSet(savedSetId, bs);
		if(bSavedSet == null)
			throw new ObjNotFoundException("SavedSet", savedSetId);
		
		boolean found = false;
		BsavedSetRepo savedSetRepo = null;
		Iterator<BsavedSetRepo> repoIter = bSavedSet.getBsavedSetRepos().iterator();
		while(repoIter.hasNext()){
			savedSetRepo = repoIter.next();
			// The saved set is accepted if any one of its repositories has the same id as the
			// master repository.
			if(savedSetRepo.getBmasterRepository().getRepositoryId().longValue() == repoId.longValue()) {
				found = true;
				break;
			}
		}
		
		if(!found)
		throw new InvalidParamException("Savedset " + savedSetId + " is not a savedset for repository " 
							+ repository.getMasterRepository().getName());
		
		return bSavedSet; 
	}
}
