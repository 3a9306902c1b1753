package com.mitevan.epim.shared.facade;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;

/**
 * Facade that turns a master repository's search settings into lists of where-clause parts, then
 * loads items and total counts through the snapshot table. Each public call opens its own
 * CustomHibernateSession and hands it to closeIfLocal in a finally block.
 */
public class RepositoryDataFacade extends BaseFacade{
    
    private SessionFactory factory;
    
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    
    // The limit of number of item ids in a single item query
    private int QUERY_ITEM_LIMIT = 1999;

    /**
     *
     * @param getTotalInd - 0 - get just item list, 1 - get both item list and total count, 2 - get just total count
     * @throws Exception
     */
    public CustomRepositoryItemList getUserItemList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog, Long profileId, BuserPreference userPreference, boolean includeAllDynamicAttr, List<BsavedSet> savedSetList, List<BpendingRequest> pendingRequestList, List<BtextSearchConfig> inTextSearchConfigList, BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, int getTotalInd, int startRow, int endRow, HashMap<Long, AttrSecurityObject> attrSecurityMap, SearchOption searchOption, Bsession bsession, boolean fromRestApi) throws Exception {
        // Stays null when getTotalInd is outside 0 to 2: then neither the item fetch nor the count
        // runs.
        CustomRepositoryItemList itemList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        // Left null unless the call comes from the REST API. It is passed on to every by-id item
        // load.
        Integer callFrom = null;
        if (fromRestApi) {
            // 1: REST API
            callFrom = 1;
        }

        try {
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();
            HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
            StringBuffer markupSearchStrBuf = null;
            // Stays null when no markup is wanted, so the by-id loads get a null markup string.
            if (doTextMarkUp) {
                markupSearchStrBuf = new StringBuffer();
            }
            boolean isSnapshotFetch = isSnapshotUserPreference(masterRepositoryObj, userPreference, fromRestApi, searchOption);
            // Only built for snapshot fetches. Otherwise it stays null and is passed as null to
            // clause building.
            HashSet<Long> dispOwnerLinkIdSet = null;
            if (isSnapshotFetch) {
                dispOwnerLinkIdSet = getDispOwnerLinkIdSet(userPreference);
            }
            List<List<String>> innerJoinWhereClauseList = new ArrayList<List<String>>();
            List<List<String>> outerJoinWhereClauseList = new ArrayList<List<String>>();
            List<List<String>> countWhereClauseList = new ArrayList<List<String>>();
            List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
            boolean doSearch = false;
            Gson gson = new Gson();
            // The list is skipped when it is empty or its first entry is null. Then only link,
            // state and saved-set criteria drive the query.
            if (inTextSearchConfigList != null && inTextSearchConfigList.size() != 0 && inTextSearchConfigList.get(0) != null) {

                for (BtextSearchConfig textSearchConfig : inTextSearchConfigList) {
                    // A config counts only if it has attributes, or is advanced (AdvancedInd 1)
                    // with non-empty SQL. Other configs are dropped and do not turn doSearch on.
                    if ((textSearchConfig.getBtextSearchConfigAttrs() != null && textSearchConfig.getBtextSearchConfigAttrs().size() > 0) || (textSearchConfig.getAdvancedInd() != null && textSearchConfig.getAdvancedInd().intValue() == 1 && textSearchConfig.getAdvancedSql() != null && textSearchConfig.getAdvancedSql().length() != 0)) {

                        HashMap<Long, List<String>> filterHash = new HashMap<Long, List<String>>();

                        // Works on a copy whose attribute set is replaced below, so the caller's
                        // config keeps all its attributes, including filter and hierarchy entries.
                        BtextSearchConfig newSearchConfig = new BtextSearchConfig();
                        BeanUtils.copyProperties(textSearchConfig, newSearchConfig);
                        newSearchConfig.setBmasterRepository(textSearchConfig.getBmasterRepository());
                        newSearchConfig.setBprofile(textSearchConfig.getBprofile());
                        newSearchConfig.setBtscLevels(textSearchConfig.getBtscLevels());
                        newSearchConfig.setBuser(textSearchConfig.getBuser());
                        if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
                            Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
                            for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()) {
                                if (searchConfigAttr.getSearchTypeCode() != null) {
                                    // See if this is a filter
                                    if (searchConfigAttr.getSearchTypeCode() == -901) {
                                        // This is a filter
                                        if (searchConfigAttr.getBformatAttr() == null) {
                                            // A filter with no attribute aborts the whole call
                                            // rather than being skipped.
                                            throw new ObjRequiredException("Attribute", "BtextSearchConfigAttr for filter search");
                                        }
                                        Long attrId = searchConfigAttr.getBformatAttr().getFormatAttrId();
                                        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                                        ArrayList<String> filterList = (ArrayList<String>) gson.fromJson(searchConfigAttr.getDefaultValue(), listType);
                                        filterHash.put(attrId, filterList);
                                    } else if (searchConfigAttr.getSearchTypeCode() == -902) {
                                      // This is a hierarchy node search
                                        if (searchConfigAttr.getDefaultValue() == null || searchConfigAttr.getDefaultValue().length() == 0) {
                                            continue;
                                        }
                                        JSONObject jObject = new JSONObject(searchConfigAttr.getDefaultValue());
                                        if (jObject == null) continue;
                                        ObjectMapper mapper = new ObjectMapper();
                                        Map<String, ?> valueHash = mapper.readValue(searchConfigAttr.getDefaultValue(), Map.class);
                                        Integer codeSetId = (Integer) jObject.get("id");
                                        String nodeValue = (String) valueHash.get("val");
                                        Integer code = (Integer) valueHash.get("type");
                                        int nodeSearchCode = 0;
                                        if (code != null) {
                                            nodeSearchCode = code.intValue();
                                        }
                                        Integer hierCatalogInd = (Integer)valueHash.get("ind");
                                        // The hierarchy search becomes its own config, added ahead
                                        // of the copy. The -902 attribute itself is not kept in
                                        // the copy.
                                        CustomTextSearchSortObject ctsso = getSearchConfigForHierarchy(codeSetId.longValue(), nodeValue, nodeSearchCode, hierCatalogInd.longValue(), masterRepositoryObj, null, bsession);
                                        if (ctsso != null) {
                                            textSearchConfigList.add(ctsso.getTextSearchConfig());
                                        }
                                    } else {
                                        searchConfigAttrSet.add(searchConfigAttr);
                                    }
                                } else {
                                    // Attributes with no search type code are kept as ordinary
                                    // search attributes.
                                    searchConfigAttrSet.add(searchConfigAttr);
                                }
                            }
                            newSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                        }
                        // Added even when every attribute was a filter or hierarchy entry, so its
                        // attribute set may be empty.
                        textSearchConfigList.add(newSearchConfig);

                        // Each filter yields its own config. Every config in textSearchConfigList
                        // later gets its own clause set.
                        List<BtextSearchConfig> filterSearchList = getTextSearchForFilter(filterHash, masterRepositoryObj);
                        textSearchConfigList.addAll(filterSearchList);
                        doSearch = true;
                    }
                }
            }

            // Link and state configs only switch searching on. They are passed to every clause
            // build below.
            if (linkSearchConfig != null && linkSearchConfig.getBtextSearchConfigAttrs() != null && linkSearchConfig.getBtextSearchConfigAttrs().size() > 0) {
                doSearch = true;
            }

            if (stateSearchConfig != null && stateSearchConfig.getBtextSearchConfigAttrs() != null && stateSearchConfig.getBtextSearchConfigAttrs().size() > 0) {
                doSearch = true;
            }

            // No usable text search: build a single clause set.
            if (textSearchConfigList == null || textSearchConfigList.size() == 0) {
                List<String> innerJoinWhereClause = new ArrayList<String>();
                List<String> outerJoinWhereClause = new ArrayList<String>();
                getQueryStringWithLinkRelationship(innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, null, linkSearchConfig, stateSearchConfig, doSearch, singleFilter, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkIdSet, true, null, bsession);

                if (innerJoinWhereClause != null && innerJoinWhereClause.size() != 0) {
                    innerJoinWhereClauseList.add(innerJoinWhereClause);
                }
                if (outerJoinWhereClause != null && outerJoinWhereClause.size() != 0) {
                    outerJoinWhereClauseList.add(outerJoinWhereClause);
                }
                // When searching, the count reuses the same inner-join list object as the item
                // query. Without a search, the count clauses come from a second build with the
                // search flag forced on.
                if (doSearch) {
                    countWhereClauseList.add(innerJoinWhereClause);
                } else {
                    List<String> countWhereClause = new ArrayList<String>();
                    List<String> countOuterWhereClause = new ArrayList<String>();
                    getQueryStringWithLinkRelationship(countWhereClause, countOuterWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, null, linkSearchConfig, stateSearchConfig, true, singleFilter, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkIdSet, true, null, bsession);
                    if (countWhereClause != null && countWhereClause.size() != 0) {
                        countWhereClauseList.add(countWhereClause);
                    }
                }
            } else {
                // Display-attribute link set clauses are requested only for the first config, then
                // switched off at the end of the loop.
                boolean needDisplayAttrLinkSet = true;
                Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
                while (iter.hasNext()) {
                    BtextSearchConfig textSearchConfig = iter.next();
                    ArrayList<String> innerJoinWhereClause = new ArrayList<String>();
                    ArrayList<String> outerJoinWhereClause = new ArrayList<String>();
                    getQueryStringWithLinkRelationship(innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, textSearchConfig, linkSearchConfig, stateSearchConfig, doSearch, singleFilter, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkIdSet, needDisplayAttrLinkSet, null, bsession);

                    if (innerJoinWhereClause != null && innerJoinWhereClause.size() != 0) {
                        innerJoinWhereClauseList.add(innerJoinWhereClause);
                    }
                    if (outerJoinWhereClause != null && outerJoinWhereClause.size() != 0) {
                        outerJoinWhereClauseList.add(outerJoinWhereClause);
                    }
                    if (doSearch) {
                        countWhereClauseList.add(innerJoinWhereClause);
                    } else {
                        ArrayList<String> countWhereClause = new ArrayList<String>();
                        getQueryStringWithLinkRelationship(countWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, null, linkSearchConfig, stateSearchConfig, true, singleFilter, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkIdSet, needDisplayAttrLinkSet, null, bsession);
                        if (countWhereClause != null && countWhereClause.size() != 0) {
                            countWhereClauseList.add(countWhereClause);
                        }
                    }
                    needDisplayAttrLinkSet = false;
                }
            }
            String snapShotTableName = getSnapShotTableName(masterRepositoryObj);
            Long reposId = null;
            reposId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();

            // Defaults to 3 retries when the setting is missing or not a number. With 3, the fetch
            // is tried at most 4 times.
            String retryLimitConfig = envMgr.getConfig("data.fetch.retry.limit");
            int retryLimit = 3;

            try{
                retryLimit = new Long(retryLimitConfig).intValue();
            }catch(Exception ex){
            }
            boolean getItem = false;
            boolean getTotal = false;
            // getTotalInd 0 fetches items only, 1 fetches items and the count, 2 fetches the count
            // only. For 2 an empty list is created up front so the count has somewhere to go. For
            // 1 it is replaced by the fetch result.
            if(getTotalInd == 0 || getTotalInd == 1) {
            	getItem =true;
            }
            if(getTotalInd == 1 || getTotalInd == 2) {
            	getTotal=true;
            	itemList = new CustomRepositoryItemList();
            }
            boolean returnQueryStringOnly = false;
            if (searchOption != null && searchOption.isReturnQueryStringOnly()) {
		returnQueryStringOnly = true;
            }
            boolean done = false;
            int retryCount = 0;
            // Never entered for getTotalInd 2.
            while(!done && getItem){
                try{
                    if(isSnapshotFetch ){
                        getLogger().log(Level.FINE, "get item list from snapshot table");
                        boolean getItemIdOnly = false;
                        if (searchOption != null && searchOption.isItemIdOnly() == true) getItemIdOnly = true;
                        // The snapshot path reads full rows straight from the snapshot table.
                        itemList = getItemListFromSnapShotTable(snapShotTableName, startRow, endRow, doSearch, innerJoinWhereClauseList, outerJoinWhereClauseList, false, singleSort, masterRepositoryObj, masterRepositoryObj.getMasterRepository().getBprofile(), userPreference, isSnapshotFetch, baseCatalog, attrSecurityMap, false, getItemIdOnly, dispOwnerLinkIdSet, bsession, fromRestApi, returnQueryStringOnly);
			if (itemList != null){
				itemList.setSnapshotQueryResults(true);
			}
                    }else{
                            // Otherwise the snapshot table supplies only the ids of the requested
                            // page (id-only flag true). Full items are then loaded by id.
                            CustomRepositoryItemList itemIds = getItemListFromSnapShotTable(snapShotTableName, startRow, endRow, doSearch, innerJoinWhereClauseList, outerJoinWhereClauseList, false, singleSort, masterRepositoryObj, masterRepositoryObj.getMasterRepository().getBprofile(), userPreference, isSnapshotFetch, baseCatalog, attrSecurityMap, false, true, null, bsession, false, returnQueryStringOnly);
                            ArrayList<Long> itemIdList = null;
                            if (itemIds != null){
                                    itemIdList = itemIds.getItemsIdList();
                            }
							getLogger().log(Level.FINE, "get item list from item table");
                            // When only the query string is wanted, the by-id load is skipped.
                            if(!returnQueryStringOnly) {
                                // Ids are loaded in chunks of QUERY_ITEM_LIMIT, keeping page
                                // order. For example, 4500 ids give chunks of 1999, 1999 and 502,
                                // so three loads.
                                if(itemIdList != null && itemIdList.size() > QUERY_ITEM_LIMIT) {
                                    int startInd = 0;
                                    while (startInd < itemIdList.size()) {
                                        ArrayList<Long> tmpItemIdList = new ArrayList<Long>();
                                        for (int i = 0; i < QUERY_ITEM_LIMIT && startInd < itemIdList.size(); i++, startInd++) {
                                            tmpItemIdList.add(itemIdList.get(startInd));
                                        }

                                        CustomRepositoryItemList tmpItemList = getItemListByItemIdUsingParser(
                                            masterRepositoryObj, tmpItemIdList,
                                            markupSearchStrBuf == null ? null
                                                : markupSearchStrBuf.toString(),
                                            textMarkupExactSearchHash,
                                            masterRepositoryObj.getMasterRepository().getBprofile(),
                                            userPreference, false, baseCatalog, attrSecurityMap,
                                            false, callFrom, bsession);

                                        // The first chunk result becomes the list. Later chunks
                                        // append their items and error items. A chunk that returns
                                        // null adds nothing.
                                        if (itemList == null) {
                                            itemList = tmpItemList;
                                        } else {
                                            if (tmpItemList != null) {
                                                itemList.getErrorItems().addAll(tmpItemList.getErrorItems());
                                                itemList.addToItems(tmpItemList.getItems());
                                            }
                                        }
                                    }
                                } else {
                                    itemList = getItemListByItemIdUsingParser(masterRepositoryObj, itemIdList, markupSearchStrBuf == null ? null : markupSearchStrBuf.toString(), textMarkupExactSearchHash, masterRepositoryObj.getMasterRepository().getBprofile(), userPreference, false, baseCatalog, attrSecurityMap, false, callFrom, bsession);
                                }
                            }
			if (itemList != null){
				itemList.setSnapshotQueryResults(false);
			}
                    }
	    		// Set only after a whole attempt succeeds, so any exception repeats the fetch from
	    		// the start.
	    		done = true;
                }catch(Exception ex){
                    // Once retryLimit retries are used up, the last exception propagates.
                    if(retryCount < retryLimit){
                            retryCount ++;
                            continue;
                    }else{
                            throw ex;
                    }
                }
            }
            // The total is computed only when a list exists. With getTotalInd 2 it always does. A
            // null total means the count was not requested.
            if(itemList != null) {
            	if(getTotal) {
            		int count = getTotalCount(snapShotTableName, reposId, countWhereClauseList, false);
            		itemList.setTotalRows(new Long(count));
            	} else {
            		itemList.setTotalRows(null);
            	}
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if(chSession != null) {
                    // Runs on success and on every rethrown error.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
               throw e;
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return itemList;
    }
    
    
    
    /**
     * Count-only variant. Configs are used as given, with no filter or hierarchy expansion.
     * Clauses are always built with the search flag on, and only inner-join clauses are counted.
     * There is no retry loop.
     */
    private int getUserItemCount(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog, Long profileId, BuserPreference userPreference, boolean includeAllDynamicAttr, List<BsavedSet> savedSetList, List<BpendingRequest> pendingRequestList, List<BtextSearchConfig> textSearchConfigList, BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession) throws Exception {
        int count = 0;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();
            HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
            StringBuffer markupSearchStrBuf = null;
            if (doTextMarkUp) {
                markupSearchStrBuf = new StringBuffer();
            }
            boolean isSnapshotFetch = isSnapshotUserPreference(masterRepositoryObj, userPreference, false, null);
            HashSet<Long> dispOwnerLinkIdSet = null;
            if (isSnapshotFetch) {
                dispOwnerLinkIdSet = getDispOwnerLinkIdSet(userPreference);
            }
            List<List<String>> whereClauseList = new ArrayList<List<String>>();
            if (textSearchConfigList == null || textSearchConfigList.size() == 0) {
                List<String> innerJoinWhereClause = new ArrayList<String>();
                List<String> outerJoinWhereClause = new ArrayList<String>();
                getQueryStringWithLinkRelationship(innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, null, linkSearchConfig, stateSearchConfig, true, singleFilter, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkIdSet, bsession);
                if (innerJoinWhereClause != null && innerJoinWhereClause.size() != 0) {
                    whereClauseList.add(innerJoinWhereClause);
                }
            } else {
                Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
                while (iter.hasNext()) {
                    BtextSearchConfig textSearchConfig = iter.next();
                    ArrayList<String> innerJoinWhereClause = new ArrayList<String>();
                    ArrayList<String> outerJoinWhereClause = new ArrayList<String>();
                    getQueryStringWithLinkRelationship(innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, textSearchConfig, linkSearchConfig, stateSearchConfig, true, singleFilter, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, dispOwnerLinkIdSet, bsession);
                    if (innerJoinWhereClause != null && innerJoinWhereClause.size() != 0) {
                        whereClauseList.add(innerJoinWhereClause);
                    }
                }
            }
            
            String snapShotTableName = getSnapShotTableName(masterRepositoryObj);
            Long reposId = null;
            reposId = masterRepositoryObj.getMasterRepository().getMasterRepositoryId();

            String retryLimitConfig = envMgr.getConfig("data.fetch.retry.limit");

            try{
                new Long(retryLimitConfig).intValue();
            }catch(Exception ex){
            }
            count = getTotalCount(snapShotTableName, reposId, whereClauseList, false);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if(chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
               throw e;
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return count;
    }
    /**
     * Delegates to the wider overload, passing null as its fourth argument.
     */
    public CustomRepositoryItemList getItemIdList(MasterRepositoryObject masterRepositoryObj, BaseCatalog baseCatalog, BsavedSet savedSet, BtextSearchConfig textSearchConfig, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession) throws Exception {
        return getItemIdList(masterRepositoryObj, baseCatalog, savedSet, null, textSearchConfig, singleSort, getTotalInd, startRow, endRow, bsession);
    }

}
