package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.SortCriteriaDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

// This file is an excerpt of the ItemUtil class, showing one section of its item search and
// display logic: running a repository search with paging, sorting and user preferences, then
// resolving code set descriptions, summary data and primary images for the results.
// Members used here but declared elsewhere in the class:
//   private String getPrimaryImagePath(CustomRepositoryItem item, MasterRepositoryObject mrepo, Bsession bs)
//   private void getEpxInfoForItemList(MasterRepositoryObject masterRepositoryObj, ItemListDTO itemListDTO, CustomRepositoryItemList crItemList, boolean getDetail, Bsession bs) throws Exception
//   private List<BtextSearchConfig> getTextSearchConfigListFromSearchParam(Object searchParamDTO, MasterDetailObject masterRepositoryObj, Bsession bs) throws Exception
//   private LinkedHashMap<String, SummaryFormatAttrValue> getExtSummaryFieldsBySummaryAttrs(CustomRepositoryItem theItem, MasterDetailObject repo, Bsession bs) throws Exception
//   private HashSet<Long> getDisplayAttrSet(BuserPreference userPreference)
//   private BsavedSet getSavedSetInRepo(Long savedSetId, MasterDetailObject repository, Bsession bs) throws Exception
public class ItemUtil extends BaseUtil {

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();
    /**
     * This is the upper bound on the row span of one search page, checked against end minus start.
     */
    private int maxItemsToReturn = 1000;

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
                    Iterator<BuserPrefDisplayAttr> dispAttrIter = (Iterator<BuserPrefDisplayAttr>) userPref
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
                                CustomFormatAttrValue code = (CustomFormatAttrValue) item
                                        .getItemMap().get(key);
                                // If there is no code value then continue with the next attribute
                                if (code == null || code.getValue() == null
                                        || code.getValue().length() == 0) {
                                    continue;
                                }
                                BcodeSetDetail detail = (BcodeSetDetail) detailHash.get(code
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
                    ItemDTO itemDTO = (ItemDTO) itemListDTO.getItemList().get(ind);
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
                                (CustomRepositoryItem) itemArray.get(i);
                        String image = getPrimaryImagePath(item, repository, bs);
                        ItemDTO itemDTO = (ItemDTO) itemListDTO.getItemList().get(i);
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

}
