package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Links items through relational join links by writing the join key values onto the child side of
 * the link, or onto new records in a mid-link repository when the link has a final link.
 */
public class ItemUtil extends BaseUtil {
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();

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


}
