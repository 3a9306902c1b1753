package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.SearchCriteriaDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads repository items and turns them into DTOs. The facades are held per instance.
 */
public class ItemUtil extends BaseUtil {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private SecurityFacade sf_ = SecurityFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();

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
            CustomFormatAttrValue ctrlAttrValObj = (CustomFormatAttrValue)item.getItemMap().get(dynControlFname);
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
}
