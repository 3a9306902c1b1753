package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.github.benmanes.caffeine.cache.Cache;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class PubUtil {
    private static SavedSetFacade saf_ = SavedSetFacade.getInstance();
    private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    private static EnvironmentManager env = EnvironmentManager.getInstance();

    /**
     * These are public and not final, so reassigning them changes which CSV column names are read
     * for key values.
     */
    public static String PK_PREFIX = "PKey_";
    public static String PK_SUFIX = "_Value";

    /**
     * Read once when the class loads, so later config changes are not seen. Defaults to US-ASCII.
     */
    public static String defaultInputEncoding = EnvironmentManager.getInstance()
            .getConfig("default.encoding", "US-ASCII");

    /*
     * Splits the attributes of the given item by link short name and sets up
     * the linked item list of each link info in repLinkRelInfoHash.
     */
    public boolean setupItemDataFromMultiRepo(CustomRepositoryItem item,
            Cache<Long, CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode,
            Bpublication publication, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
            boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId,
            String nodeValue, HashMap<String, String> linkIdToShortNameHash,
            HashSet<Long> publishedItemIdSet, Bsession bsession) throws CatalogException,
            Exception {
        // A null root node is treated as success. An item without a positive id is also treated as
        // success, after the link infos are cleared.
        if (rootNode == null) {
            return true;
        }
        if (item == null || item.getItemId() == null || item.getItemId() <= 0) {
            // is there an item to start with?
            clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
            return true;
        }
        String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
        // hash of items keyed by short name
        HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();
        CustomRepositoryItem rootItem = new CustomRepositoryItem();
        rootItem.setItemMap(new HashMap());
        rootItem.copyItemStates(item);
        itemHash.put(rootShortName, rootItem);
        // split attributes by link short name
        Iterator<String> iter = item.getItemMap().keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Keys starting with F_ belong to the root item. Other keys have the form
            // linkId:attribute and are routed by the short name of that link id. Keys with no ':'
            // after the first character, or with an unmapped link id, are dropped, because
            // addAttrDataToHash ignores a null short name.
            if (key.startsWith("F_")) {
                // this is root itemValue
                addAttrDataToHash(itemHash, rootShortName, key,
                        (CustomFormatAttrValue) item.getItemMap().get(key));
            } else {
                int sepInd = key.indexOf(':');
                if (sepInd > 0) {
                    String linkIdStr = key.substring(0, sepInd);
                    if (linkIdStr != null) {
                        String shortName = linkIdToShortNameHash.get(linkIdStr);
                        String attrFName = key.substring(sepInd + 1);
                        addAttrDataToHash(itemHash, shortName, attrFName,
                                (CustomFormatAttrValue) item.getItemMap().get(key));
                    }
                }
            }
        }
        // with a cache, use the cached or stored root item instead
        rootItem = itemHash.get(rootShortName);
        if (itemCache != null) {
            Long itemId = item.getItemId();
            if (itemId == null || itemId.intValue() == 0) {
                // no item -> nothing to do
            } else {
                rootItem = (CustomRepositoryItem) itemCache.getIfPresent(itemId);
                if (rootItem == null) {
                    rootItem = rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
                    itemCache.put(itemId, rootItem);
                }
                itemHash.put(rootShortName, rootItem);
            }
        }
        if (rootItem == null) {
            return true; // no root item -> nothing to do
        }
        // The id and repository id come from the input item and the root node, overriding what the
        // cached or fetched copy carries. The id is then recorded as published.
        rootItem.setItemId(item.getItemId());
        rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
        publishedItemIdSet.add(rootItem.getItemId());
        iter = repLinkRelInfoHash.keySet().iterator();
        // loop through hash to find link related items
        while (iter.hasNext()) {
            String shortName = iter.next();
            PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
            if (repLinkrelInfoObj != null) {
                PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
                if (itemInfo == null) {
                    // A link info without item info ends the whole loop and returns true, so link
                    // infos not yet visited keep whatever linked item list they had.
                    return true;
                }
                ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
                itemInfo.setLinkedItemList(itemList);
                CustomRepositoryItem curItem = itemHash.get(shortName);
                // Only a linked item with a non-zero id is published and stamped with its link's
                // repository id.
                if (curItem != null && curItem.getItemId() != null
                        && curItem.getItemId().intValue() != 0) {
                    itemList.add(curItem);
                    curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo()
                            .getMasterRepository().getRepositoryId());
                    publishedItemIdSet.add(curItem.getItemId());
                }
                Long itemId = new Long(0);
                if (curItem != null) itemId = curItem.getItemId();
                if (itemId == null || itemId.intValue() == 0) {
                    // this link info does not have item -> clear
                    curItem = null;
                } else {
                    if (itemCache != null) {
                        curItem = (CustomRepositoryItem) itemCache.getIfPresent(itemId);
                        if (curItem == null) {
                            curItem = rdf_.getItem(itemId, (Long) null, bsession);
                            itemCache.put(itemId, curItem);
                        }
                    }
                }
                // The list is rebuilt to hold exactly one entry for this link: the cached or
                // fetched item when a cache is given, the split item otherwise, or null when the
                // link has no item id.
                itemList.clear();
                itemList.add(curItem);
                itemHash.put(shortName, curItem);
            }
        }
        return true;
    }

    public void addAttrDataToHash(HashMap<String, CustomRepositoryItem> itemHash, String shortName,
            String key, CustomFormatAttrValue attrValue) {
        if (itemHash == null || shortName == null || key == null) {
            return;
        }
        // Items are created on first use per short name, so all attributes for one link accumulate
        // in a single item.
        CustomRepositoryItem item = itemHash.get(shortName);
        if (item == null) {
            item = new CustomRepositoryItem();
            item.setItemMap(new HashMap());
            itemHash.put(shortName, item);
        }
        // ITEM_ID sets the item's id rather than becoming an attribute. An empty or null value
        // leaves the id unset, and a non-numeric one throws NumberFormatException.
        if ("ITEM_ID".equals(key)) {
            // handle item: -> separate from attributes
            if (attrValue != null && attrValue.getValue() != null
                    && attrValue.getValue().length() != 0) {
                item.setItemId(Long.valueOf(attrValue.getValue()));
            }
        } else {
            item.getItemMap().put(key, attrValue);
        }
    }

    // end addAttrDataToHash
    private List<BpubXmlAttr> getXmlAttrListFromPubSpec(PubSpecObj pubSpecObj,
            BpubContextMapRep pubContextMapRep) {
        List<BpubXmlAttr> xmlAttrList = new ArrayList<BpubXmlAttr>();
        // Missing image contexts or image types return null, not an empty list. Otherwise one
        // attribute is built per context and type pair; for example, 2 contexts and 3 types give
        // 6.
        if (pubSpecObj == null || pubSpecObj.getImageContextHash() == null
                || pubSpecObj.getImageContextHash().size() == 0
                || pubSpecObj.getImageTypeSet() == null
                || pubSpecObj.getImageTypeSet().size() == 0) {
            return null;
        }
        Iterator<String> imageContextIter = pubSpecObj.getImageContextHash().keySet().iterator();
        while (imageContextIter.hasNext()) {
            String imageContext = imageContextIter.next();
            Iterator<String> typeIter = pubSpecObj.getImageTypeSet().iterator();
            while (typeIter.hasNext()) {
                String imageType = typeIter.next();
                BpubXmlAttr xmlAttr = new BpubXmlAttr();
                xmlAttr.setBpubContextMapRep(pubContextMapRep);
                xmlAttr.setImageContextName(imageContext);
                xmlAttr.setImageTypeName(imageType);
                xmlAttr.setColumnType(new Long(1));
                xmlAttrList.add(xmlAttr);
            }
        }
        return xmlAttrList;
    }

    public int getPrintHierarchyFromFile(String publishInputFQName,
            LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHierHash,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash,
            Bsession bsession) throws Exception {
        CsvReader csvReader = null;
        Charset charset = null;
        int maxLevel = 0;
        if (publishInputFQName == null || publishInputFQName.length() == 0) {
            return maxLevel;
        }
        // The charset is resolved before the file is opened, so an unknown default.encoding is
        // logged with the session's localized message and rethrown.
        try {
            charset = Charset.forName(defaultInputEncoding);
        } catch (UnsupportedCharsetException e) {
            logger.severe(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.error.unsupported.encoding", bsession),
                    defaultInputEncoding));
            throw e;
        }
        try {
            csvReader = new CsvReader(publishInputFQName, ',', charset);
            csvReader.readHeaders();
            String[] inputHeaders = csvReader.getHeaders();
            if (inputHeaders == null || inputHeaders.length == 0) {
                return maxLevel;
            }
            String itemHeaderPrefix = null;
            for (int i = 0; i < inputHeaders.length; i++) {
                String header = inputHeaders[i];
                // Only headers whose suffix parses as an integer count. SubCategory_2_ID or
                // SubCategory_2_Sort fail to parse and never raise the level.
                if (header.startsWith("SubCategory_")) {
                    String levelStr = header.substring("SubCategory_".length());
                    if (levelStr != null) {
                        try {
                            int level = Integer.parseInt(levelStr);
                            if (maxLevel < level) {
                                maxLevel = level;
                            }
                        } catch (Exception e) {
                            // ignore non-numeric level suffix
                        }
                    }
                } else if (header.endsWith(PK_PREFIX + "1" + PK_SUFIX)
                        && !header.equalsIgnoreCase(PK_PREFIX + "1" + PK_SUFIX)) {
                    int idx = header.indexOf(PK_PREFIX + "1" + PK_SUFIX);
                    itemHeaderPrefix = header.substring(0, idx);
                }
            }
            while (csvReader.readRecord()) {
                String nodeStr = csvReader.get("Category");
                // Rows lacking Category, Category_ID or Category_Sort are skipped. A non-numeric
                // ID or sort value throws NumberFormatException out of this method.
                if (nodeStr == null || nodeStr.length() == 0) {
                    continue;
                }
                CodeSetDetailObject codeDetailObj = new CodeSetDetailObject();
                codeDetailObj.setCode(nodeStr);
                nodeStr = csvReader.get("Category_ID");
                if (nodeStr == null || nodeStr.length() == 0) {
                    continue;
                }
                codeDetailObj.setCodeSetDetailId(new Long(nodeStr));
                nodeStr = csvReader.get("Category_Sort");
                if (nodeStr == null || nodeStr.length() == 0) {
                    continue;
                }
                codeDetailObj.setSequenceNum(new Long(nodeStr));
                // Rows share a sub-hierarchy only when their CodeSetDetailObject keys compare
                // equal. Otherwise each row starts a new top-level entry.
                LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> subHash = (LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>) printHierHash
                        .get(codeDetailObj);
                if (subHash == null) {
                    subHash = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
                    printHierHash.put(codeDetailObj, subHash);
                }
                String idPath = "C" + codeDetailObj.getCodeSetDetailId();
                codeDetailObj.setIdPath(idPath);
                addNodeToPrintHierarchy(csvReader, subHash, prodPKHash, idPath, 1, maxLevel,
                        itemHeaderPrefix);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every exit, including the early return for an empty header row, so the
            // reader is closed whenever it was opened.
            if (csvReader != null) {
                csvReader.close();
            }
        }
        // The count includes the top Category column, so headers up to SubCategory_3 give 3 + 1 =
        // 4. An empty file name or a file without headers returns 0 instead.
        return maxLevel + 1;
    }

    // end getPrintHierarchyFromFile
    @SuppressWarnings("unchecked")
    private void addNodeToPrintHierarchy(
            CsvReader csvReader,
            LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> codeHash,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash,
            String idPath, int level, int maxLevel, String itemHeaderPrefix) throws Exception {
        if (level > maxLevel) {
            // at level > maxLevel item level is reached
            getProdAndItemFromFile(csvReader, prodPKHash, idPath, itemHeaderPrefix);
            return;
        }
        String nodeStr = csvReader.get("SubCategory_" + level);
        // The first empty level ends the descent, so a row can attach its product at a path
        // shallower than maxLevel.
        if (nodeStr == null || nodeStr.length() == 0) {
            // no node at current level -> no sense to continue
            getProdAndItemFromFile(csvReader, prodPKHash, idPath, itemHeaderPrefix);
            return;
        }
        CodeSetDetailObject codeDetailObj = new CodeSetDetailObject();
        codeDetailObj.setCode(nodeStr);
        nodeStr = csvReader.get("SubCategory_" + level + "_ID");
        if (nodeStr != null && nodeStr.length() != 0) {
            codeDetailObj.setCodeSetDetailId(new Long(nodeStr));
        }
        nodeStr = csvReader.get("SubCategory_" + level + "_Sort");
        if (nodeStr != null && nodeStr.length() != 0) {
            codeDetailObj.setSequenceNum(new Long(nodeStr));
        }
        LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> subHash = (LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>) codeHash
                .get(codeDetailObj);
        if (subHash == null) {
            subHash = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
            codeHash.put(codeDetailObj, subHash);
        }
        // A level with no _ID value adds "Cnull" to the path, because Java concatenates the null
        // id as text. For example, ids 10 and 25 give "C10C25".
        idPath = idPath + "C" + codeDetailObj.getCodeSetDetailId();
        codeDetailObj.setIdPath(idPath);
        addNodeToPrintHierarchy(csvReader, subHash, prodPKHash, idPath, level + 1, maxLevel,
                itemHeaderPrefix);
    }

    private void getProdAndItemFromFile(CsvReader csvReader,
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash,
            String idPath, String itemHeaderPrefix) throws Exception {
        // at any code path level products should be leaf nodes
        LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
        if (prodHash == null) {
            prodHash = new LinkedHashMap<String, ItemFromEnableFile>();
            prodPKHash.put(idPath, prodHash);
        }
        String prodSort = csvReader.get("Product_Sort");
        // Products are keyed by Product_Sort within one id path. Only the first row for a given
        // sort value sets the product's five keys; later rows with the same sort only add items.
        ItemFromEnableFile productFromFile = prodHash.get(prodSort);
        if (productFromFile == null) {
            productFromFile = new ItemFromEnableFile();
            productFromFile.getPkHash().put(new Long(1),
                    getPkValueFroFile(csvReader, PK_PREFIX + "1" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(2),
                    getPkValueFroFile(csvReader, PK_PREFIX + "2" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(3),
                    getPkValueFroFile(csvReader, PK_PREFIX + "3" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(4),
                    getPkValueFroFile(csvReader, PK_PREFIX + "4" + PK_SUFIX));
            productFromFile.getPkHash().put(new Long(5),
                    getPkValueFroFile(csvReader, PK_PREFIX + "5" + PK_SUFIX));
            prodHash.put(prodSort, productFromFile);
        }
        String pk1 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "1" + PK_SUFIX);
        String pk2 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "2" + PK_SUFIX);
        String pk3 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "3" + PK_SUFIX);
        String pk4 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "4" + PK_SUFIX);
        String pk5 = getPkValueFroFile(csvReader, itemHeaderPrefix + PK_PREFIX + "5" + PK_SUFIX);
        // A row adds an item only if at least one of its five prefixed key values is non-empty.
        // Rows with none describe just the product.
        if (((pk1 != null && pk1.length() != 0) || (pk2 != null && pk2.length() != 0)
                || (pk3 != null && pk3.length() != 0) || (pk4 != null && pk4.length() != 0) || (pk5 != null && pk5
                    .length() != 0))) {
            ItemFromEnableFile itemFromFile = new ItemFromEnableFile();
            itemFromFile.getPkHash().put(new Long(1), pk1);
            itemFromFile.getPkHash().put(new Long(2), pk2);
            itemFromFile.getPkHash().put(new Long(3), pk3);
            itemFromFile.getPkHash().put(new Long(4), pk4);
            itemFromFile.getPkHash().put(new Long(5), pk5);
            String itemSort = csvReader.get("Item_Sort");
            if (productFromFile.getItemHash() == null) {
                productFromFile.setItemHash(new HashMap());
            }
            // Items are keyed by Item_Sort, so a later row with the same Item_Sort under the same
            // product replaces the earlier item.
            productFromFile.getItemHash().put(itemSort, itemFromFile);
        }
    }

    // end getProdAndItemFromFile
    public BsavedSet createSavedSetWithEnableItem(PubSpecObj pubSpecObj, PubRepLinkrelNode rootNode,
            Long userRepoTypeInd, Bsession bsession) throws Exception {
        Long useItemRepoId = null;
        // check for staging/production
        MasterRepositoryObject itemRepoObj = rf_.getMasterRepository(pubSpecObj.getItemRepoId(),
                bsession);
        Long stagingInd = itemRepoObj.getMasterRepository().getStagingProductionInd();
        // When the item repository is marked staging or production and that marking differs from
        // the requested type, its partner repository is used instead. Without a partner this
        // throws.
        if (stagingInd != null && stagingInd.intValue() != 0 && userRepoTypeInd != null
                && stagingInd.intValue() != userRepoTypeInd.intValue()) {
            useItemRepoId = itemRepoObj.getMasterRepository().getStagingProdPartnerRepoId();
            if (useItemRepoId == null) {
                throw new Exception("Staging repository "
                        + itemRepoObj.getMasterRepository().getName()
                        + " does not have a production repository");
            }
        } else {
            useItemRepoId = pubSpecObj.getItemRepoId();
        }
        BsavedSet enableItemSavedSet = saf_.createSavedSetAndAddItems(useItemRepoId, null, true,
                bsession);
        // Without parent link nodes the saved set is still created and returned.
        if (rootNode.getParentLinkNodeList() == null) {
            return enableItemSavedSet;
        }
        Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator();
        while (nodeIter.hasNext()) {
            PubRepLinkrelNode node = nodeIter.next();
            // The new saved set is attached to every parent link node bound to the chosen
            // repository, comparing the ids by int value. Other parent nodes are left untouched.
            if (node.getLinkedRepo() != null
                    && node.getLinkedRepo().getMasterRepository().getRepositoryId().intValue() == useItemRepoId
                            .intValue()) {
                ArrayList<BsavedSet> savedSetList = node.getSavedSetList2();
                if (savedSetList == null) {
                    savedSetList = new ArrayList<BsavedSet>();
                    node.setSavedSetList2(savedSetList);
                }
                savedSetList.add(enableItemSavedSet);
            }
            // end if
        }
        // end while
        return enableItemSavedSet;
    }

    // end createSavedSetWithEnableItem
    public HashMap<String, String> getLinkIdToShortNameHash(PubRepLinkrelNode node,
            HashMap<String, String> linkIdHash) {
        if (node == null) {
            return linkIdHash;
        }
        if (node.getLinkToUse() != null) {
            // The key is "L_" plus the link relationship id plus the link token when present; for
            // example, id 42 and token "A" give "L_42A". A node without a link to use adds
            // nothing, but its child and parents are still visited.
            String linkIdString = "L_" + node.getLinkToUse().getLinkRelationshipId();
            if (node.getLinkToken() != null) {
                linkIdString = linkIdString + node.getLinkToken();
            }
            linkIdHash.put(linkIdString, node.getPubCmRepLinkrel().getShortName());
        }
        // The child is visited before the parents, so when two nodes produce the same key, the one
        // visited last keeps its short name.
        getLinkIdToShortNameHash(node.getChildNode(), linkIdHash);
        if (node.getParentLinkNodeList() != null) {
            Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
            while (iter.hasNext()) {
                PubRepLinkrelNode parentNode = iter.next();
                getLinkIdToShortNameHash(parentNode, linkIdHash);
            }
            return linkIdHash;
        }
        return linkIdHash;
    }

    // end getLinkIdToShortNameHash
    public boolean nodeHasFilterCondition(PubRepLinkrelNode node) {
        // The node must not be null. Only text search configs and getSavedSetList count;
        // getSavedSetList2, which createSavedSetWithEnableItem fills, does not.
        if (((node.getTextSearchConfigList() != null && node.getTextSearchConfigList().size() != 0) || (node
                .getSavedSetList() != null && node.getSavedSetList().size() != 0))) {
            return true;
        }
        return false;
    }

    // end nodeHasFilterCondition
    public void closeOutputFile(PubOutput pubOutput) throws Exception {
        // Closes without a session.
        this.closeOutputFile(pubOutput, null);
    }

    // end closeOutputFile
    public void closeOutputFile(PubOutput pubOutput, Bsession bsession) throws Exception {
        // The null spec is held in a typed local so the call resolves to the PubSpecObj overload.
        PubSpecObj pubSpecObj = null;
        this.closeOutputFile(pubSpecObj, pubOutput, bsession);
    }
    // end closeOutputFile

} // end class PubUtil
