/*
 * Remote EJB implementation of the web service's item operations. Each method turns the web
 * services Session into a Bsession with SSBHelper.bsession, resolves the repository, saved set,
 * item or link relationship it names, and hands the work to the item, link, history and job
 * facades. Search results come back either as id arrays or as an itemList XML document marshalled
 * with JiBX. Bulk updates and deletes are not carried out in the call; they are queued as jobs,
 * and the job id is returned. Private helpers turn missing lookups into exceptions and convert
 * attribute keys of the form F_<format attribute id> between the web services pairs and the item
 * map.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ItemBulkFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.StatusCodeUtil;
import com.mitevan.epim.shared.util.WSReplyMessage;
import com.mitevan.epim.webservice.ApiReturnStatus;
import com.mitevan.epim.webservice.AttrData;
import com.mitevan.epim.webservice.EnableTreeNode;
import com.mitevan.epim.webservice.Item;
import com.mitevan.epim.webservice.ItemList;
import com.mitevan.epim.webservice.ItemState;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.LinkRelationship;
import com.mitevan.epim.webservice.LinkedItem;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SearchItemHelper;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.epim.webservice.StoreItemHelper;
import com.mitevan.epim.webservice.TextSearchConfig;
import com.mitevan.epim.webservice.TextSearchConfigAttr;
import com.mitevan.epim.webservice.TransactionStatus;
import com.mitevan.epim.webservice.UpdateProductHelper;
import com.mitevan.epim.webservice.UserPreference;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.ejb.Stateless;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IMarshallingContext;

/**
 * Stateless bean ItemSSB of the EJB module ItemSB (epimServer), reached by the SOAP service and the facades
 * through ItemSSBRemote: items: create, read, update, delete and search (the results as an itemList document). Each operation checks the web services session and hands on to the
 * facades; an operation this server does not carry out ends with a fault that names it.
 */
@Stateless
public class ItemSSB implements ItemSSBRemote {

    /**
     * For each pair, the key is the id of the item at the other end and the value is its sequence
     * number. With isParent, the given item is the parent and each key is a child; otherwise each
     * key names a parent in the relationship's parent repository, and the given item is its child.
     */
    @Override
    public String addManualLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, boolean isParent, KeyValuePair[] itemSequenceDataArray) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The repository is resolved before the relationship, so an unknown repository fails
        // first.
        MasterRepositoryObject mro = SSBHelper.repository(repository, bs);
        BlinkRelationship lr = linkRelationship(linkRelationshipName, bs);
        RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
        Long parentRepId = lr.getBmasterRepository().getMasterRepositoryId();
        // The parent and child repositories come from the relationship itself, not from the
        // repository argument; that argument is used only to look up the given item when it is the
        // parent.
        Long childRepId = rlf.getChildLinkRep(lr, bs).getMasterRepositoryId();
        for (int i = 0; itemSequenceDataArray != null && i < itemSequenceDataArray.length; i++) {
            // Keys are trimmed and must parse as a long; a non-numeric key raises
            // NumberFormatException after the earlier pairs have already been stored.
            Long otherId = new Long(itemSequenceDataArray[i].getKey().trim());
            CustomRepositoryItem parent = isParent ? item(mro, itemId, bs)
                    : item(RepositoryFacade.getInstance().getMasterRepository(parentRepId, bs), otherId.longValue(), bs);
            String seq = itemSequenceDataArray[i].getValue();
            HashMap<Long, Long> children = new HashMap<Long, Long>();
            // A blank or missing sequence asks the facade for the next free manual sequence number
            // under the parent; otherwise the given number is used. Example: with isParent, the
            // pair 17 with value " 3 " stores child 17 at sequence 3.
            children.put(isParent ? otherId : new Long(itemId), seq == null || seq.trim().length() == 0
                    ? rlf.getNextAvailableManualLinkSequenceNum(lr, parent.getItemId(), bs) : new Long(seq.trim()));
            // Each pair is stored by its own facade call with a one-entry children map.
            rlf.storeRepositoryLinkList(parentRepId, childRepId, lr, parent, children, lr.getLinkTypeCode(), 0L, bs);
        }
        return new WSReplyMessage().toString();
    }

    @Override
    public void copyItems(Session session, String sourceRepositoryName, String otherSourceAttrsToUpdateXml, String otherSourceStatusToUpdateXml, long[] itemIdList, String targetRepositoryName, String targetAttrsToPreserveXml, String otherTargetAttrsToUpdateXml, String otherTargetStatusToUpdateXml) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The source is looked up by name rather than through SSBHelper.repository, so a missing
        // source is reported here with the repository name in the message.
        BmasterRepository src = RepositoryFacade.getInstance().getMasterRepository(sourceRepositoryName, bs);
        if (src == null) {
            throw new Exception("Repository not found: " + sourceRepositoryName);
        }
        ArrayList<Long> ids = SSBHelper.ids(itemIdList);
        // a temporary saved set of the source repository holds the items (as ItemUtil does for promotions)
        BsavedSet bss = SSBHelper.temporarySavedSet(src, "Temp_Copy_Items_", bs);
        // ItemBulkFacade.copyItems receives the saved set rather than the id list, so the copy
        // works on exactly the items placed in the set here.
        SavedSetFacade.getInstance().addItemsToSavedSet(ids, bss.getSavedSetId(), bs);
        try {
            new ItemBulkFacade().copyItems(bs, sourceRepositoryName, otherSourceAttrsToUpdateXml, otherSourceStatusToUpdateXml, bss,
                    targetRepositoryName, targetAttrsToPreserveXml, otherTargetAttrsToUpdateXml, otherTargetStatusToUpdateXml);
        } finally {
            // The set is deleted in finally, so the temporary set is removed whether the copy
            // succeeds or throws.
            SavedSetFacade.getInstance().deleteSavedSet(bss, bs);
        }
    }

    @Override
    public long createItem(Session session, Repository repository, KeyValuePair[] attributesToUpdate) throws Exception {
        // Plain creation always asks for the duplicate check by passing 1.
        return createItemDuplicateCheck(session, repository, attributesToUpdate, 1L);
    }

    /**
     * The item map is built from each attribute mapping's default, and then the caller's pairs are
     * laid over it, so a given value wins over a default. Example: a mapping for format attribute
     * 42 with default N, plus the pair f_42=Y, stores F_42=Y.
     */
    @Override
    public long createItemDuplicateCheck(Session session, Repository repository, KeyValuePair[] attributesToUpdate, long checkForDuplicates) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(repository, bs);
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
        HashMap<String, Long> formatAttrIds = new HashMap<String, Long>();
        for (BrepositoryFmtAttrMapping rfam : mro.getRepositoryFmtAttrMappingList()) {
            String key = "F_" + rfam.getBformatAttr().getFormatAttrId();
            if (rfam.getAttrDefault() != null) {
                itemMap.put(key, new CustomFormatAttrValue(key, rfam.getAttrDefault()));
            }
            // Every mapped attribute is registered as a valid key, including those without a
            // default; putAttributes rejects any key that is not in this map.
            formatAttrIds.put(key, rfam.getBformatAttr().getFormatAttrId());
        }
        // An empty attribute array fails here, even though the defaults alone could form an item.
        putAttributes(itemMap, formatAttrIds, attributesToUpdate, bs);
        BmasterRepositoryItem bmri = new BmasterRepositoryItem();
        bmri.setRepositoryId(mro.getMasterRepository().getMasterRepositoryId());
        // A new item starts with the new record state, the staging production state and the
        // unlocked workflow state, with sync action 0.
        bmri.setSyncAction(new Long(0L));
        bmri.setRecordState(new Long(EPIMConstants.RECORD_STATE_NEW));
        bmri.setProductionState(new Long(EPIMConstants.PRODUCTION_STATE_STAGING));
        bmri.setWorkflowState(new Long(EPIMConstants.WORKFLOW_STATE_UNLOCKED));
        CustomRepositoryItem item = new CustomRepositoryItem(bmri);
        item.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
        item.setItemMap(itemMap);
        // Any non-zero checkForDuplicates turns the check on; only 0 skips it.
        item.setPerformDuplicateItemCheck(checkForDuplicates != 0);
        // Event handlers run only when the environment allows them for the repository's event
        // handler profile; the stored item that is returned carries the id the facade assigned.
        CustomRepositoryItem newItem = RepositoryItemFacade.getInstance().storeItem(item, false,
                EnvironmentManager.getInstance().isAllowEventHandlerForRepo(mro.getEventHandlerProfile()), null, null, false, bs, false);
        return newItem.getItemId().longValue();
    }

    @Override
    public void deleteAllRepositoryData(Session session, Repository repository) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Every item of the repository is removed in one facade call; no saved set or condition
        // narrows it.
        RepositoryItemFacade.getInstance().deleteMasterRepositoryItems(
                SSBHelper.repository(repository, bs).getMasterRepository().getMasterRepositoryId(), bs);
    }

    @Override
    public void deleteItem(Session session, Repository repository, long itemId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The item is loaded first, so an unknown id throws before any delete is attempted.
        RepositoryItemFacade.getInstance().deleteItem(item(SSBHelper.repository(repository, bs), itemId, bs), bs);
    }

    @Override
    public long deleteItemsBySavedSet(Session session, Repository repository, SavedSet savedSet, SearchCondition[] conds, boolean isAnd, boolean triggerExternalFunction) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // This is not a direct delete: a delete-all job is queued for the saved set and
        // conditions, and its id is returned. No attribute values are needed, so null is passed
        // for them.
        return updateAllJob(EPIMConstants.JOB_TYPE_CODE_DELETE_ALL, SSBHelper.repository(repository, bs), savedSet(savedSet, bs), null,
                conds, isAnd, bs);
    }

    @Override
    public void delistItem(Session session, Repository repository, long itemId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        CustomRepositoryItem item = item(SSBHelper.repository(repository, bs), itemId, bs);
        // Delisting only changes the record state to the delete state; the item stays in the
        // repository.
        item.setRecordState(new Long(EPIMConstants.RECORD_STATE_DELETE));
        RepositoryItemFacade.getInstance().updateItemStatus(item, bs);
    }

    @Override
    public KeyValuePair[] getItem(Session session, Repository rep, long itemId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        CustomRepositoryItem item = item(SSBHelper.repository(rep, bs), itemId, bs);
        List<KeyValuePair> kvps = new ArrayList<KeyValuePair>();
        // ITEM_ID always comes first, and the attributes follow in string order of their keys, so
        // F_10 sorts before F_9.
        kvps.add(new KeyValuePair("ITEM_ID", String.valueOf(item.getItemId())));
        for (Map.Entry<String, CustomFormatAttrValue> e : new TreeMap<String, CustomFormatAttrValue>(item.getItemMap()).entrySet()) {
            // A null attribute value object gives a pair with a null value rather than being
            // skipped.
            kvps.add(new KeyValuePair(e.getKey(), e.getValue() == null ? null : e.getValue().getValue()));
        }
        return kvps.toArray(new KeyValuePair[kvps.size()]);
    }

    @Override
    public ItemState getItemState(Session session, Repository rep, long itemId, boolean doValidation) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The item is loaded first, so an unknown id throws before any state is read; unset state
        // columns come back as 0 through state().
        CustomRepositoryItem item = item(SSBHelper.repository(rep, bs), itemId, bs);
        // the recipient state is the record state (Catalog.getRecordState), the subscriber state the workflow state
        return new ItemState(itemId, state(item.getRecordState()), state(item.getProductionState()), state(item.getRecordState()),
                state(item.getWorkflowState()));
    }

    @Override
    public String getItemVariant(Session session, Repository productRepo, String linkRelationshipName, long parentItemId, KeyValuePair[] variantValues, KeyValuePair[] additionalAttributePairs) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject childMro = SSBHelper.repository(productRepo, bs);
        BlinkRelationship lr = linkRelationship(linkRelationshipName, bs);
        // The parent is loaded from the relationship's parent repository, while productRepo names
        // the repository in which the variant is found or made.
        CustomRepositoryItem parent = item(RepositoryFacade.getInstance().getMasterRepository(lr.getBmasterRepository().getMasterRepositoryId(), bs),
                parentItemId, bs);
        // the variant item (found or made) of the product repository, by its id
        return String.valueOf(RepositoryDataFacade.getInstance().getItemVariant(bs, childMro, parent, SSBHelper.map(variantValues), lr,
                SSBHelper.map(additionalAttributePairs)).getItemId());
    }

    @Override
    public TextSearchConfig[] getTextSearchConfigList(Session session, Repository repository) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        List<BtextSearchConfig> list = TextSearchFacade.getInstance().getTextSearchConfigList(
                SSBHelper.repository(repository, bs).getMasterRepository().getMasterRepositoryId(), new Long(0L), bs);
        // A null list from the facade gives an empty array rather than null.
        TextSearchConfig[] configs = new TextSearchConfig[list == null ? 0 : list.size()];
        for (int i = 0; i < configs.length; i++) {
            BtextSearchConfig tsc = list.get(i);
            List<TextSearchConfigAttr> attrs = new ArrayList<TextSearchConfigAttr>();
            for (BtextSearchConfigAttr a : tsc.getBtextSearchConfigAttrs()) {
                // Each attribute names either a format attribute, as F_<id>, or a link
                // relationship id, and the part that is absent is null.
                attrs.add(new TextSearchConfigAttr(a.getBformatAttr() == null ? null : "F_" + a.getBformatAttr().getFormatAttrId(),
                        a.getBlinkRelationship() == null ? null : a.getBlinkRelationship().getLinkRelationshipId()));
            }
            // The and/or indicator is passed on in its string form, or as null when it is unset.
            configs[i] = new TextSearchConfig(tsc.getTextSearchConfigId().longValue(), tsc.getName(),
                    tsc.getAndOrInd() == null ? null : String.valueOf(tsc.getAndOrInd()), attrs.toArray(new TextSearchConfigAttr[attrs.size()]));
        }
        return configs;
    }

    @Override
    public boolean isValidParent(Session session, long parentItemId, long linkRelationshipId) throws Exception {
        // Both ids are boxed for the facade, and the session is resolved while the arguments are
        // evaluated, before the facade runs.
        return RepositoryLinkFacade.getInstance().isValidParentItem(new Long(parentItemId), new Long(linkRelationshipId), SSBHelper.bsession(session));
    }

    @Override
    public String removeLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, String[] itemIdArray) throws Exception {
        // This adapts a plain id list to the pair form: each id becomes a key with no value, and
        // the given item is always treated as the parent.
        KeyValuePair[] children = new KeyValuePair[itemIdArray == null ? 0 : itemIdArray.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = new KeyValuePair(itemIdArray[i], null);
        }
        return removeManualLinkRelationshipItems(session, repository, itemId, linkRelationshipName, true, children);
    }

    @Override
    public String removeManualLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, boolean isParent, KeyValuePair[] keyValuePairXML) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The repository is resolved only so that an unknown repository fails; the links
        // themselves are found through the relationship and the item id.
        SSBHelper.repository(repository, bs);
        Set<Long> otherIds = new HashSet<Long>();
        for (int i = 0; keyValuePairXML != null && i < keyValuePairXML.length; i++) {
            // A set is used, so a repeated id is removed only once, and ids that are not linked to
            // the item are ignored without error.
            otherIds.add(new Long(keyValuePairXML[i].getKey().trim()));
        }
        List<BrepositoryLink> remove = new ArrayList<BrepositoryLink>();
        for (BrepositoryLink rl : RepositoryLinkFacade.getInstance().getRepositoryLinkList(linkRelationship(linkRelationshipName, bs),
                new Long(itemId), isParent, bs)) {
            // With isParent, the other end is the child id; otherwise it is the parent id.
            // Example: item 5 as parent with keys 7 and 9 removes only the links 5-7 and 5-9.
            if (otherIds.contains(isParent ? rl.getChildItemId() : rl.getParentItemId())) {
                remove.add(rl);
            }
        }
        // All matching links go to the facade in one list, which may be empty when nothing
        // matched.
        RepositoryLinkFacade.getInstance().deleteRepositoryLinkList(remove, bs);
        return new WSReplyMessage().toString();
    }

    @Override
    public String searchItem(Session session, Repository repository, SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, String[] projs, long start, long end) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Passing null and false selects the plain repository search, with no saved set and no
        // link expansion.
        return search(SSBHelper.repository(repository, bs), null, searchConds, orderStruct, isAnd, projs, start, end, false, bs);
    }

    @Override
    public String searchItem(Session session, SavedSet savedSet, SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, String[] projs, long start, long end) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BsavedSet bss = savedSet(savedSet, bs);
        // The repository is taken from the saved set, so a saved set always searches its own
        // repository.
        MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(
                bss.getBmasterRepository().getMasterRepositoryId(), bs);
        return search(mro, bss, searchConds, orderStruct, isAnd, projs, start, end, false, bs);
    }

    @Override
    public String searchItem(Session session, String parmString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        SearchItemHelper helper = new SearchItemHelper(parmString, bs);
        // A parameter string that names only a saved set goes through the saved-set overload,
        // which derives the repository; when a repository is named, the saved set, if any, narrows
        // the search.
        if (helper.getRepository() == null && helper.getSavedSet() != null) {
            return searchItem(session, helper.getSavedSet(), helper.getSearchConditions(), helper.getSortConditions(),
                    helper.getIsANDIndicator(), helper.getProjections(), helper.getStart(), helper.getEnd());
        }
        return search(SSBHelper.repository(helper.getRepository(), bs), savedSet(helper.getSavedSet(), bs),
                helper.getSearchConditions(), helper.getSortConditions(), helper.getIsANDIndicator(), helper.getProjections(),
                helper.getStart(), helper.getEnd(), false, bs);
    }

    @Override
    public long[] searchItemByConfig(Session session, Repository repository, UserPreference userPreference, TextSearchConfig textSearchConfig) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Only the config id from the argument is used: the stored config is loaded by that id,
        // and a missing config throws with the id in the message.
        BtextSearchConfig tsc = TextSearchFacade.getInstance().getTextSearchConfigById(new Long(textSearchConfig.getTextSearchConfigId()), bs);
        if (tsc == null) {
            throw new Exception("Text search config not found: " + textSearchConfig.getTextSearchConfigId());
        }
        return itemIds(SSBHelper.repository(repository, bs), userPreference, tsc, bs);
    }

    @Override
    public long[] searchItemByKeyword(Session session, Repository repository, UserPreference userPreference, String textQuery) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(repository, bs);
        // The keyword becomes a single ANY condition converted with AND, which makes no difference
        // for one condition.
        return itemIds(mro, userPreference, EPIMUtility.convertSearchConditionsToTextSearchConfig(keyword(textQuery), true, mro, bs), bs);
    }

    @Override
    public long[] searchItemByRepository(Session session, Repository repository, SearchCondition[] searchConds, boolean isAnd) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(repository, bs);
        // This goes through EpimCustomHelper with the repository's name and a null second
        // argument, unlike the other id searches, which use RepositoryDataFacade.
        List<Long> ids = EpimCustomHelper.getItemIdList(mro.getMasterRepository().getName(), null, searchConds, isAnd, bs);
        return SSBHelper.idArray(ids);
    }

    @Override
    public long[] searchItemByUserPreference(Session session, UserPreference userPreference, SearchCondition[] searchConds, boolean isAnd) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The repository comes from the preference's repository id, not from a Repository
        // argument.
        MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(new Long(userPreference.getRepositoryId()), bs);
        return itemIds(mro, userPreference, EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConds, isAnd, mro, bs), bs);
    }

    @Override
    public String searchItemWithLinkRelationship(Session session, Repository repository, SearchCondition[] searchConditions, SortCondition[] sortConditions, boolean isANDIndicator, String[] projections, long start, long end) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // This works like searchItem for a repository, except that true asks search to add the
        // linked items.
        return search(SSBHelper.repository(repository, bs), null, searchConditions, sortConditions, isANDIndicator, projections, start, end,
                true, bs);
    }

    @Override
    public String searchItemWithLinkRelationshipPub(Session session, Repository repository, SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, long start, long end) throws Exception {
        // Null projections are passed on to the linked search.
        return searchItemWithLinkRelationship(session, repository, searchConds, orderStruct, isAnd, null, start, end);
    }

    @Override
    public void setDataPoolResponseStatus(Session session, String dataPoolMessageId, long ackCode, String ackMessage) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The message id finds the sync-out history; its repository's catalog then gets one status
        // row keyed by that message id, with no sender GLN.
        itemResponse(syncOutHistory(HistoryFacade.getInstance().getSyncOutHistoryForMessage(dataPoolMessageId, bs), dataPoolMessageId)
                .getBmasterRepository(), null, new StatusCodeUtil[] { new StatusCodeUtil(ackCode, ackMessage, dataPoolMessageId) }, bs);
    }

    @Override
    public void setDataPoolResponseStatus(Session session, String fromGLN, String toGLN, String[] primaryKeysList, long ackCode, String ackMessage) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // One status row is made per primary key, all with the same code and message; a null key
        // list gives no rows, but the repository match below still runs.
        StatusCodeUtil[] rows = new StatusCodeUtil[primaryKeysList == null ? 0 : primaryKeysList.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new StatusCodeUtil(ackCode, ackMessage, primaryKeysList[i]);
        }
        // the repositories the supplier (to) keeps for the recipient (from), as ServerSSB pairs trading partners
        boolean found = false;
        // Every master repository is scanned, because the GLN pair, not a repository argument,
        // selects the targets.
        for (BmasterRepository bmr : RepositoryFacade.getInstance().getMasterRepositoryList(bs)) {
            BtradingPartner owner = bmr.getBtradingPartnerByOwnerTradingPartnerId();
            BtradingPartner target = bmr.getBtradingPartnerByTargetTradingPartnerId();
            // A repository matches when its owner partner is toGLN and its target partner is
            // fromGLN. Every match gets the rows, not just the first, and a null GLN never
            // matches.
            if (owner != null && target != null && toGLN != null && toGLN.equals(owner.getIdentification())
                    && fromGLN != null && fromGLN.equals(target.getIdentification())) {
                itemResponse(bmr, fromGLN, rows, bs);
                found = true;
            }
        }
        // The exception is raised only when no repository matched at all.
        if (!found) {
            throw new Exception("Repository not found for the trading partners " + fromGLN + " and " + toGLN);
        }
    }

    @Override
    public void setDataPoolResponseStatusByFile(Session session, String responseFileName, long ackCode, String ackMessage) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // This works like the message form, except that the history is found by response file name
        // and the single row is keyed by that file name.
        itemResponse(syncOutHistory(HistoryFacade.getInstance().getSyncOutHistoryForFile(responseFileName, bs), responseFileName)
                .getBmasterRepository(), null, new StatusCodeUtil[] { new StatusCodeUtil(ackCode, ackMessage, responseFileName) }, bs);
    }

    @Override
    public void setDataPoolResponseStatusByTransaction(Session session, String dataPoolMessageId, TransactionStatus[] requestList, String fromGLN) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        StatusCodeUtil[] rows = new StatusCodeUtil[requestList == null ? 0 : requestList.length];
        for (int i = 0; i < rows.length; i++) {
            // Each transaction supplies its own code, message and id, so the rows may differ from
            // one another, unlike in the GLN overload.
            rows[i] = new StatusCodeUtil(requestList[i].getAckCode(), requestList[i].getAckMessage(), requestList[i].getTransactionId());
        }
        itemResponse(syncOutHistory(HistoryFacade.getInstance().getSyncOutHistoryForMessage(dataPoolMessageId, bs), dataPoolMessageId)
                .getBmasterRepository(), fromGLN, rows, bs);
    }

    @Override
    public void setDataPoolSyncOutStatus(Session session, String messageId, long errorCode, String errorDescription) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Unlike the response methods, this writes the code and description onto the sync-out
        // history itself and stores it.
        syncOutStatus(syncOutHistory(HistoryFacade.getInstance().getSyncOutHistoryForMessage(messageId, bs), messageId), errorCode,
                errorDescription, bs);
    }

    @Override
    public void setDataPoolSyncOutStatusByFile(Session session, String fileName, long errorCode, String errorDescription) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        syncOutStatus(syncOutHistory(HistoryFacade.getInstance().getSyncOutHistoryForFile(fileName, bs), fileName), errorCode,
                errorDescription, bs);
    }

    @Override
    public void setItemState(Session session, Repository rep, long itemId, long actionStatusCode, boolean ignoreActionStatusCodeValue, long publicationStatusCode, boolean ignorePublicationStatusCodeValue, long recipientStateCode, boolean ignoreRecipientStateCodeValue, long subscriberStateCode, boolean ignoreSubscriberStateCodeValue) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        CustomRepositoryItem item = item(SSBHelper.repository(rep, bs), itemId, bs);
        // Each ignore flag leaves its state unchanged. Action status and recipient state both set
        // the record state, and the recipient state is applied later, so when both are given the
        // record state ends as recipientStateCode. Example: action 2 and recipient 4, neither
        // ignored, stores 4.
        if (!ignoreActionStatusCodeValue) {
            item.setRecordState(new Long(actionStatusCode));
        }
        if (!ignorePublicationStatusCodeValue) {
            item.setProductionState(new Long(publicationStatusCode));
        }
        if (!ignoreRecipientStateCodeValue) {
            item.setRecordState(new Long(recipientStateCode));
        }
        if (!ignoreSubscriberStateCodeValue) {
            item.setWorkflowState(new Long(subscriberStateCode));
        }
        // All changes go to the facade in one status update, after the flags have been applied.
        RepositoryItemFacade.getInstance().updateItemStatus(item, bs);
    }

    @Override
    public String sortItems(Session session, Repository repository, KeyValuePair[] itemSequenceDataArray) throws Exception {
        throw SSBHelper.notAvailable("sortItems");
    }

    @Override
    public String sortLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, boolean isParent, KeyValuePair[] itemSequenceDataArray) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The pairs are passed as a list in their given order; a null array makes Arrays.asList
        // throw NullPointerException before the facade is reached.
        RepositoryLinkFacade.getInstance().updateLinkedItemsOrder(SSBHelper.repository(repository, bs).getMasterRepository()
                .getMasterRepositoryId(), new Long(itemId), linkRelationshipName, isParent, Arrays.asList(itemSequenceDataArray), bs);
        return new WSReplyMessage().toString();
    }

    @Override
    public String sortProductTaxonomyItems(Session session, Repository rep, String taxonomyId, String nodePathVal, EnableTreeNode[] productSequenceNodes) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Node sequences reach the facade in their given order, and a null node array fails in
        // Arrays.asList.
        RepositoryItemFacade.getInstance().updateProductTaxonomyItemsOrder(SSBHelper.repository(rep, bs).getMasterRepository()
                .getMasterRepositoryId(), taxonomyId, nodePathVal, Arrays.asList(productSequenceNodes), bs);
        return new WSReplyMessage().toString();
    }

    @Override
    public String sortProductTaxonomyItems(Session session, Repository rep, String taxonomyId, long nodePathId, EnableTreeNode[] productSequenceNodes) throws Exception {
        // The numeric node id is turned into its node code with SSBHelper.nodeCode before
        // delegating, so the session is resolved twice.
        return sortProductTaxonomyItems(session, rep, taxonomyId, SSBHelper.nodeCode(nodePathId, SSBHelper.bsession(session)),
                productSequenceNodes);
    }

    @Override
    public long storeItem(Session session, String parmString) throws Exception {
        StoreItemHelper helper = new StoreItemHelper(parmString, SSBHelper.bsession(session));
        // CREATE goes through createItem, so the duplicate check is on and the new id is returned;
        // any other indicator updates the helper's item and returns that item's id unchanged.
        if (helper.getCreateOrUpdateInd() == StoreItemHelper.CREATE) {
            return createItem(session, helper.getRepository(), helper.getItemData());
        }
        // updateItem receives the helper's external-function flag, which the create path does not
        // have.
        updateItem(session, helper.getRepository(), helper.getItemId(), helper.getItemData(), helper.getTriggerExternalFunction());
        return helper.getItemId();
    }

    @Override
    public void storeProductTaxonomySequence(Session session, Repository repository, String taxonomyId, String currentNode, String nodePrimaryKeyAttrValue1, String nodePrimaryKeyAttrValue2, String nodePrimaryKeyAttrValue3, String nodePrimaryKeyAttrValue4, String nodePrimaryKeyAttrValue5, long sequenceNumber, String oldNode, long operationIndicator) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Every argument is passed through unchanged, and the facade interprets sequenceNumber and
        // operationIndicator.
        RepositoryItemFacade.getInstance().storeProductTaxonomySequence(bs, SSBHelper.repository(repository, bs), taxonomyId, currentNode,
                nodePrimaryKeyAttrValue1, nodePrimaryKeyAttrValue2, nodePrimaryKeyAttrValue3, nodePrimaryKeyAttrValue4,
                nodePrimaryKeyAttrValue5, sequenceNumber, oldNode, operationIndicator);
    }

    @Override
    public void storeProductTaxonomySequence(Session session, Repository repository, String taxonomyId, long currentNodeId, String nodePrimaryKeyAttrValue1, String nodePrimaryKeyAttrValue2, String nodePrimaryKeyAttrValue3, String nodePrimaryKeyAttrValue4, String nodePrimaryKeyAttrValue5, long sequenceNumber, long oldNodeId, long operationIndicator) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Both node ids are turned into node codes before delegating to the string overload.
        storeProductTaxonomySequence(session, repository, taxonomyId, SSBHelper.nodeCode(currentNodeId, bs), nodePrimaryKeyAttrValue1,
                nodePrimaryKeyAttrValue2, nodePrimaryKeyAttrValue3, nodePrimaryKeyAttrValue4, nodePrimaryKeyAttrValue5, sequenceNumber,
                SSBHelper.nodeCode(oldNodeId, bs), operationIndicator);
    }

    @Override
    public void updateItem(Session session, Repository rep, long itemId, KeyValuePair[] attributeList, boolean triggerExternalFunction) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        CustomRepositoryItem item = item(mro, itemId, bs);
        HashMap<String, Long> formatAttrIds = new HashMap<String, Long>();
        // Only keys of mapped format attributes are accepted, but no defaults are applied:
        // existing values stay unless a pair replaces them.
        for (BrepositoryFmtAttrMapping rfam : mro.getRepositoryFmtAttrMappingList()) {
            formatAttrIds.put("F_" + rfam.getBformatAttr().getFormatAttrId(), rfam.getBformatAttr().getFormatAttrId());
        }
        putAttributes(item.getItemMap(), formatAttrIds, attributeList, bs);
        // triggerExternalFunction is passed in the position where createItemDuplicateCheck passes
        // the environment's event-handler decision.
        RepositoryItemFacade.getInstance().storeItem(item, false, triggerExternalFunction, null, null, false, bs, false);
    }

    @Override
    public long updateItems(Session session, Repository repository, KeyValuePair[] attributesToUpdate, SearchCondition[] updateCondsXML, boolean isAnd, boolean triggerExternalFunction) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // This is queued as an update-all job over the repository, narrowed by the conditions, and
        // the job id is returned.
        return updateAllJob(EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL, SSBHelper.repository(repository, bs), null, attributesToUpdate,
                updateCondsXML, isAnd, bs);
    }

    @Override
    public long updateItems(Session session, Repository repository, SavedSet savedSet, KeyValuePair[] updateData, SearchCondition[] conds, boolean isAnd, boolean triggerCustomExtension) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The saved set is added to the selection, so both the saved set and the conditions may
        // narrow it.
        return updateAllJob(EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL, SSBHelper.repository(repository, bs), savedSet(savedSet, bs),
                updateData, conds, isAnd, bs);
    }

    @Override
    public long updateItemsByKeywordSearch(Session session, Repository repository, KeyValuePair[] attributesToUpdate, String searchString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The search string becomes one ANY condition, so the job updates the items that match the
        // keyword.
        return updateAllJob(EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL, SSBHelper.repository(repository, bs), null, attributesToUpdate,
                keyword(searchString), true, bs);
    }

    @Override
    public ApiReturnStatus updateProduct(Session session, String params) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        UpdateProductHelper h = new UpdateProductHelper(params, bs);
        // one row: the item data, with the values of the search attributes when the search data gives them (toXml writes none as "")
        HashMap<String, String> row = SSBHelper.map(h.getItemData());
        ArrayList<String> searchNames = new ArrayList<String>();
        // Every search key is collected as a search name, even when its value is empty; only
        // non-empty values overwrite the item data's value for the same key.
        for (int i = 0; h.getSearchData() != null && i < h.getSearchData().length; i++) {
            searchNames.add(h.getSearchData()[i].getKey());
            if (h.getSearchData()[i].getValue() != null && h.getSearchData()[i].getValue().length() > 0) {
                row.put(h.getSearchData()[i].getKey(), h.getSearchData()[i].getValue());
            }
        }
        // The singleton row is copied into an ArrayList to match the parameter type.
        EpimCustomHelper.updateExtRepoItems(h.getTemplateName(), searchNames, new ArrayList<HashMap<String, String>>(Collections.singletonList(row)), bs);
        // Status code 0 with a new WSReplyMessage's text is returned whenever no exception
        // escapes.
        return new ApiReturnStatus(0L, new WSReplyMessage().toString());
    }

    /** The item of a repository; throws when there is none with this id. */
    private CustomRepositoryItem item(MasterRepositoryObject mro, long itemId, Bsession bs) throws Exception {
        // A null from the facade becomes an exception whose message is the locale text followed by
        // the id, so for id 12 the message ends with item id:12.
        CustomRepositoryItem item = RepositoryDataFacade.getInstance().getItem(new Long(itemId), mro, bs);
        if (item == null) {
            throw new Exception(EnvironmentManager.getInstance().getMessageByLocale("ssb.item.not.found", bs) + " item id:" + itemId);
        }
        return item;
    }

    /** The link relationship of a name; throws when there is none. */
    private BlinkRelationship linkRelationship(String name, Bsession bs) throws Exception {
        BlinkRelationship lr = RepositoryLinkFacade.getInstance().getLinkRelationship(name, bs);
        if (lr == null) {
            throw new Exception("Link relationship not found: " + name);
        }
        return lr;
    }

    /** The values of an item's map as AttrData, in the order of the field names (none for no map). */
    private static ArrayList<AttrData> attrData(Map<String, CustomFormatAttrValue> itemMap) {
        ArrayList<AttrData> attrs = new ArrayList<AttrData>();
        if (itemMap != null) {
            // A TreeMap copy sorts the entries by key without changing the item's own map.
            for (Map.Entry<String, CustomFormatAttrValue> e : new TreeMap<String, CustomFormatAttrValue>(itemMap).entrySet()) {
                AttrData ad = new AttrData();
                ad.setName(e.getKey());
                ad.setValue(e.getValue() == null ? null : e.getValue().getValue());
                attrs.add(ad);
            }
        }
        return attrs;
    }

    /** A link relationship with the items linked to an item through it. */
    private static LinkRelationship linkRelationship(CustomRepositoryItem cri, MasterRepositoryObject mro, BlinkRelationship lr,
            Bsession bs) throws Exception {
        LinkRelationship link = new LinkRelationship();
        link.setId(lr.getLinkRelationshipId());
        // The relationship's name goes into the messageId field.
        link.setMessageId(lr.getName());
        link.setLinkType(lr.getLinkTypeCode());
        ArrayList<LinkedItem> linkedItems = new ArrayList<LinkedItem>();
        // All linked items are fetched in one call, with the bounds 1 and Integer.MAX_VALUE and a
        // null fourth argument.
        CustomRepositoryItemList linked = RepositoryLinkFacade.getInstance().getLinkedItemListForItem(cri, mro, lr, null, 1, Integer.MAX_VALUE, bs);
        for (int i = 0; linked != null && linked.getItems() != null && i < linked.getItems().size(); i++) {
            CustomRepositoryItem other = (CustomRepositoryItem) linked.getItems().get(i);
            LinkedItem li = new LinkedItem();
            li.setLinkedItemId(other.getItemId());
            li.setLinkedRepositoryId(other.getRepositoryId());
            // Linked items carry their display attributes in the same key order as the found
            // items.
            li.setDisplayAttributes(attrData(other.getItemMap()));
            linkedItems.add(li);
        }
        link.setLinkedItemList(linkedItems);
        return link;
    }

    /** A sync-out history found for a data-pool message or file; throws when there is none. */
    private static BjobHistory syncOutHistory(BjobHistory history, String messageOrFile) throws Exception {
        if (history == null) {
            throw new Exception("Sync-out history not found: " + messageOrFile);
        }
        return history;
    }

    /** Stores the data pool's status code and description on a sync-out history. */
    private static void syncOutStatus(BjobHistory history, long errorCode, String errorDescription, Bsession bs) throws Exception {
        // The error code becomes the history status exactly as given, with no mapping.
        history.setStatus(new Long(errorCode));
        history.setDescription(errorDescription);
        HistoryFacade.getInstance().storeJobHistory(history, bs);
    }

    /** Hands the data pool's status rows to the catalog of a repository's profile. */
    private static void itemResponse(BmasterRepository bmr, String fromGLN, StatusCodeUtil[] rows, Bsession bs) throws Exception {
        // The repository is reloaded by id as a MasterRepositoryObject to reach its profile.
        MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(bmr.getMasterRepositoryId(), bs);
        // The catalog is chosen by the repository's profile, so each repository's rows are handled
        // by its own profile's catalog.
        CatalogFactory.getInstance().getCatalog(mro.getMasterRepository().getBprofile(), bs).setItemResponse(
                new ArrayList<StatusCodeUtil>(Arrays.asList(rows)), mro.getMasterRepository(), fromGLN, bs);
    }

    /** The item ids a search of a repository (with an optional user preference) finds. */
    private long[] itemIds(MasterRepositoryObject mro, UserPreference userPreference, BtextSearchConfig tsc, Bsession bs) throws Exception {
        // A missing preference, or an id of 0 or less, means no preference; otherwise the
        // preference is loaded by id.
        BuserPreference bup = userPreference == null || userPreference.getUserPreferenceId() <= 0 ? null
                : UserPreferenceFacade.getInstance().getUserPreference(new Long(userPreference.getUserPreferenceId()), bs);
        CustomRepositoryItemList found = RepositoryDataFacade.getInstance().getItemIdList(mro, bup, tsc, null, null, bs);
        List<Long> ids = found == null ? null : found.getItemsIdList();
        return SSBHelper.idArray(ids);
    }

    /** A keyword search: one condition on any attribute. */
    private static SearchCondition[] keyword(String text) {
        // The operator is equality on ANY, and the three trailing nulls leave the other condition
        // fields unset.
        return new SearchCondition[] { new SearchCondition("ANY", "=", text, null, null, null) };
    }

    /** A state column's value, 0 when unset. */
    private static long state(Long value) {
        return value == null ? 0L : value.longValue();
    }

    /**
     * Queues an update-all job of a type (5 update, 7 delete) for the items the conditions (and saved set) select,
     * setting the values (update only); returns its id.
     */
    private long updateAllJob(int jobType, MasterRepositoryObject mro, BsavedSet savedSet, KeyValuePair[] values, SearchCondition[] conds,
            boolean isAnd, Bsession bs) throws Exception {
        // The item map is filled only for update jobs; a delete job gets an empty map, so its
        // values may be null.
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
        HashMap<String, Long> formatAttrIds = new HashMap<String, Long>();
        for (BrepositoryFmtAttrMapping rfam : mro.getRepositoryFmtAttrMappingList()) {
            formatAttrIds.put("F_" + rfam.getBformatAttr().getFormatAttrId(), rfam.getBformatAttr().getFormatAttrId());
        }
        // For an update, the values must be non-empty and use valid F_ keys, because putAttributes
        // throws otherwise.
        if (jobType == EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL) {
            putAttributes(itemMap, formatAttrIds, values, bs);
        }
        BmasterRepositoryItem bmri = new BmasterRepositoryItem();
        bmri.setRepositoryId(mro.getMasterRepository().getMasterRepositoryId());
        // The model item carries only the repository id, the profile id and the values to set.
        CustomRepositoryItem model = new CustomRepositoryItem(bmri);
        model.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
        model.setItemMap(itemMap);
        // When there are no conditions, the text search list is null rather than empty.
        List<BtextSearchConfig> textSearch = conds == null || conds.length == 0 ? null
                : Collections.singletonList(EPIMUtility.convertSearchConditionsToTextSearchConfig(conds, isAnd, mro, bs));
        // One timestamp serves as the next execution time, the start time and the history date, so
        // all three match exactly.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Bjob job = new Bjob();
        job.setBmasterRepository(mro.getMasterRepository());
        job.setNextExecutionTime(ts);
        job.setJobTypeCode(String.valueOf(jobType));
        job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
        job.setAutoExecuteInd(new Long(0L));
        // The job is attributed to the session's user.
        job.setUserId(bs.getBuser().getUserId());
        job.setStartTime(ts);
        job.setBatchInd(new Long(1L));
        BjobHistory history = new BjobHistory();
        history.setBmasterRepository(mro.getMasterRepository());
        history.setJobDate(ts);
        history.setUserLogin(bs.getBuser().getLogin());
        history.setUserId(bs.getBuser().getUserId());
        // The history status is the queued constant, while the job status is the new constant.
        history.setStatus(EPIMConstants.UPDATE_ALL_JOB_QUEUE);
        history.setNumUpdates(new Long(0L));
        history.setNumErrors(new Long(0L));
        history.setProcessingCount(new Long(0L));
        history.setTotalItems(new Long(0L));
        // The history starts with all counters at 0 and a log file of one space.
        history.setLogfile(" ");
        history.setJobTypeCode(job.getJobTypeCode());
        // The job and its history are stored together, and the stored job's id is returned to the
        // caller.
        return JobsFacade.getInstance().storeJobAndUpdateAllItemsHistory(job, history, model, null, textSearch, savedSet, null, null,
                false, null, null, bs).getJobId().longValue();
    }

    /** The saved set a web services SavedSet names, or null for none. */
    private BsavedSet savedSet(SavedSet savedSet, Bsession bs) throws Exception {
        if (savedSet == null) {
            return null;
        }
        // Only the id of the web services SavedSet is used; a missing stored set raises an
        // exception rather than letting the search run without it.
        BsavedSet bss = SavedSetFacade.getInstance().getSavedSet(new Long(savedSet.getSavedSetId()), bs);
        if (bss == null) {
            throw new Exception("Saved set not found: " + savedSet.getSavedSetId());
        }
        return bss;
    }

    /** Puts attribute values (keys are the system names F_<format attribute id>) into an item map. */
    private void putAttributes(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<String, Long> formatAttrIds,
            KeyValuePair[] attributes, Bsession bs) throws Exception {
        if (attributes == null || attributes.length == 0) {
            throw new Exception("Item data is null or empty.");
        }
        for (KeyValuePair kvp : attributes) {
            // Keys are trimmed and upper-cased before the check, so " f_42 " matches F_42; the
            // original key appears in the error message.
            String key = kvp.getKey() == null ? null : kvp.getKey().trim().toUpperCase();
            if (key == null || !formatAttrIds.containsKey(key)) {
                throw new Exception(EnvironmentManager.getInstance().getMessageByLocale("ssb.item.create.invalid.attribute", bs)
                        + kvp.getKey());
            }
            // A repeated key replaces the earlier value, so the last pair for an attribute wins.
            itemMap.put(key, new CustomFormatAttrValue(key, kvp.getValue()));
        }
    }

    /**
     * Searches a repository (optionally within a saved set) and returns the page of items as an
     * itemList document (the JiBX binding of ItemList); with links, each item's linked items follow as
     * one LinkRelationship per item and link relationship of the repository, in the order of the items.
     */
    private String search(MasterRepositoryObject mro, BsavedSet savedSet, SearchCondition[] conds, SortCondition[] sorts,
            boolean isAnd, String[] projections, long start, long end, boolean withLinks, Bsession bs) throws Exception {
        // Empty conditions search without a text filter, while sort conditions and projections
        // always pass through the conversion, even when they are null.
        BtextSearchConfig textSearch = conds == null || conds.length == 0 ? null
                : EPIMUtility.convertSearchConditionsToTextSearchConfig(conds, isAnd, mro, bs);
        BuserPreference userPref = EPIMUtility.convertSortConditionsToUserPreference(sorts, projections, mro, bs);
        // start and end are cast to int, so values beyond the int range are truncated; the page is
        // read from the facade with these bounds.
        CustomRepositoryItemList found = RepositoryDataFacade.getInstance().getItemList(mro, userPref, savedSet, textSearch,
                false, null, null, true, (int) start, (int) end, bs);
        ArrayList<Item> items = new ArrayList<Item>();
        ArrayList<LinkRelationship> links = new ArrayList<LinkRelationship>();
        // the link relationships of the repository, as parent or child, each once
        Map<Long, BlinkRelationship> relationships = new LinkedHashMap<Long, BlinkRelationship>();
        if (withLinks) {
            Long repId = mro.getMasterRepository().getMasterRepositoryId();
            // Parent relationships are put first; a relationship found again as a child keeps its
            // first position, so each appears once.
            for (BlinkRelationship lr : RepositoryFacade.getInstance().getParentLinkRelationshipList(repId, true, bs)) {
                relationships.put(lr.getLinkRelationshipId(), lr);
            }
            for (BlinkRelationship lr : RepositoryFacade.getInstance().getChildLinkRelationshipList(repId, bs)) {
                relationships.put(lr.getLinkRelationshipId(), lr);
            }
        }
        if (found != null && found.getItems() != null) {
            for (Object o : found.getItems()) {
                CustomRepositoryItem cri = (CustomRepositoryItem) o;
                Item item = new Item();
                item.setItemId(cri.getItemId());
                // Attributes come in sorted key order through attrData, including null values.
                item.setAttrList(attrData(cri.getItemMap()));
                items.add(item);
                // The result has one entry per item and relationship, each from its own facade
                // query: 3 items and 2 relationships give 6 LinkRelationship entries, grouped by
                // item in result order.
                for (BlinkRelationship lr : relationships.values()) {
                    links.add(linkRelationship(cri, mro, lr, bs));
                }
            }
        }
        ItemList itemList = new ItemList();
        // Link relationships are set only when links were requested, so plain searches leave that
        // list unset.
        itemList.setItemList(items);
        if (withLinks) {
            itemList.setLinkRelationshipList(links);
        }
        // returnTotal counts the items on this page; searchTotal is the facade's total row count,
        // or the page count when that total is null.
        itemList.setReturnTotal(items.size());
        itemList.setSearchTotal(found == null || found.getTotalRows() == null ? items.size() : found.getTotalRows().longValue());
        // A null result reports false for snapshot results.
        itemList.setSnapshotQueryResults(found != null && found.getSnapshotQueryResults());
        StringWriter out = new StringWriter();
        // The JiBX binding for ItemList must be compiled into the classes, or getFactory fails at
        // run time.
        IMarshallingContext ctx = BindingDirectory.getFactory(ItemList.class).createMarshallingContext();
        ctx.setOutput(out);
        itemList.marshal(ctx);
        // Flushing the XML writer pushes buffered output into the StringWriter; without it, the
        // returned document could be cut short.
        ctx.getXmlWriter().flush();
        return out.toString();
    }
}
