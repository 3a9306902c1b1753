package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Item operations behind the REST controllers. The facades are created per instance; the
 * environment and format attribute managers are shared statically.
 */
public class ItemUtil extends BaseUtil {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private WorkFlowFacade wf_ = WorkFlowFacade.getInstance();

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
                checkAttrPermissions(mro, null, itemXMLMap, 2, linkId,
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
        ItemDTO obj = ObjCopyUtil.copyObj(item, null, forUI, isSystemUser);
        return obj;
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

    /**
    * Should be valid Template Name
    * Validate if there exists a template or not by template name
    * Return metaData JSON as map object if template exists
    * @return template metadata
    * @param bs : authenticated user session
    * @param templateName: template name
    **/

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
                (BpubContextMapRep) pubContext.getBpubContextMapReps().iterator().next();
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
            LinkedHashMap<String, Object> metaDataObj =
                pubEngine.getTemplateMetadata(pubContext, bs);
            return metaDataObj;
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
}
