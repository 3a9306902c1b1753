package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ExtendedAttributeRepoInfo;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.SearchCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EpimCustomHelper
{

    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

    /**
     * Reads rows from the extended definition repository using the given search values joined by
     * AND, then adds matching rows from the extended attribute repository by linking on each
     * repository's attribute format attribute.
     */
    public static ArrayList<HashMap<String, String>> getExtendedNameToValMapListFromExtendedDefinitionAndAttributeRepos(
        ExtendedDefinitionRepoInfo extDefRepoInfo, ExtendedAttributeRepoInfo extAttrRepoInfo,
        HashMap<String, String> extDefSearchAttrNameToValMap, String extDefSingleSortAttrName, Bsession curSession)
        throws Exception
    {
        ArrayList<HashMap<String, String>> attrNameToValMapList = new ArrayList<HashMap<String, String>>();
        try
        {
            // A null repository object throws here, but the outer catch turns that into an empty
            // result.
            MasterRepositoryObject masterRepoObj = extDefRepoInfo.getRepoObj();
            if(masterRepoObj == null)
            {
                throw new Exception("No repository object found for the extended repository ");
            }
            HashMap<String, String> allFormatAttrNameToSysIdMap =
                getFormatAttrNameToSysIdMap(masterRepoObj, null);

            SortCriteria singleSort = null;
            // A sort is used only when the name maps to a non-empty system id; an unknown name
            // gives unsorted results without an error.
            if(extDefSingleSortAttrName != null && extDefSingleSortAttrName.equals("") == false)
            {
                String singleSortAttrSysId = allFormatAttrNameToSysIdMap.get(extDefSingleSortAttrName);
                if(singleSortAttrSysId != null && singleSortAttrSysId.equals("") == false)
                {
                    singleSort = new SortCriteria();
                    singleSort.setSortKey(singleSortAttrSysId);
                    singleSort.setAscending();
                }
            }

            // and condition
            boolean isANDIndicator = true;

            // projectionAttrNameList
            int len = ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_KEY_LIST.length;
            String attrName = "";
            ArrayList<String> extDefProjectionAttrNameList = new ArrayList<String>();
            // Keys with no format attribute name are logged and skipped, so the projection list
            // can be shorter than the key list.
            for(int i = 0; i < len; ++i)
            {
                attrName = extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_KEY_LIST[i]);
                if(attrName != null && attrName.equals("") == false)
                {
                    extDefProjectionAttrNameList.add(attrName);
                }
                else
                {
                    logger.fine(" extDefRepoInfo i =" + i + " key = "
                        + ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_KEY_LIST[i]);
                }
            }

            CustomRepositoryItemList crItemList =
                searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, extDefSearchAttrNameToValMap,
                    extDefProjectionAttrNameList, isANDIndicator, singleSort, curSession);

            HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);

            // With no definition items the extended attribute repository is never queried and an
            // empty list is returned.
            if(crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0)
            {
                logger.fine("crItemList.getItems().size() = " + crItemList.getItems().size());
                CustomRepositoryItem crItemObj = null;
                HashMap<String, String> curAttrNameToValMap = null;

                //keep the value of the attribute specified in ExtendedDefinitionRepoInfo class
                String extDefAttributeName = extDefRepoInfo.getAttributeFmtAttrName();
                String extDefAttributeNameVal = "";
                ArrayList<String> attrNameValList = new ArrayList<String>();

                for(int i = 0; i < crItemList.getItems().size(); ++i)
                {
                    crItemObj = (CustomRepositoryItem)crItemList.getItems().get(i);
                    crItemObj.setCurSession(curSession);
                    crItemObj.setFormatAttrHash(formatAttrMap);
                    curAttrNameToValMap = crItemObj.getDataByFormatAttrName(extDefProjectionAttrNameList);

                    // A null result becomes an empty map, so the list keeps one entry per search
                    // result in result order; empty entries are skipped at the merge step.
                    if(curAttrNameToValMap == null)
                    {
                        curAttrNameToValMap = new HashMap<String, String>();
                    }
                    else
                    {
                        // Only non-empty values are collected, so rows without the linking
                        // attribute never reach the second search or the merge.
                        extDefAttributeNameVal = curAttrNameToValMap.get(extDefAttributeName);
                        if(extDefAttributeNameVal != null && extDefAttributeNameVal.equals("") == false)
                        {
                            attrNameValList.add(extDefAttributeNameVal);
                        }
                    }
                    logger.fine("curAttrNameToValMap.size() = " + curAttrNameToValMap.size());
                    attrNameToValMapList.add(curAttrNameToValMap);
                }

                //now query the extended attribute repo for the matching rows

                if(attrNameValList != null && attrNameValList.size() > 0)
                {
                    // A missing extended attribute repository object is only logged; the
                    // definition rows are returned without merged data.
                    if(extAttrRepoInfo.getRepoObj() != null)
                    {
                        HashMap<String, String> extAtrRepoAllFormatAttrNameToSysIdMap =
                            getFormatAttrNameToSysIdMap(extAttrRepoInfo.getRepoObj(), null);

                        //make searchcondition list based on the extDefAttributeName list found through
                        //ExtendedDefinitionRepoInfo class.
                        SearchCondition[] searchConditions = new SearchCondition[attrNameValList.size()];
                        String extAttrAttributeName = extAttrRepoInfo.getAttributeFmtAttrName();
                        String extAttrAttributeNameSysId = extAtrRepoAllFormatAttrNameToSysIdMap.get(extAttrAttributeName);
                        String fmtAttrNameVal = "";
                        String val = "";
                        for(int i = 0; i < attrNameValList.size(); ++i)
                        {
                            fmtAttrNameVal = attrNameValList.get(i);

                            if(val != null)
                                searchConditions[i] =
                                    new SearchCondition(extAttrAttributeNameSysId, "=", fmtAttrNameVal, "VARCHAR",
                                        new Boolean(true));
                            else
                                searchConditions[i] =
                                    new SearchCondition(extAttrAttributeNameSysId, "IS NULL", "",
                                        "VARCHAR", new Boolean(true));

                        }

                        // projectionAttrNameList
                        len = ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_KEY_LIST.length;
                        String attrSysId = "";
                        ArrayList<String> extAttrProjectionAttrNameList = new ArrayList<String>();
                        for(int i = 0; i < len; ++i)
                        {
                            attrName =
                                extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_KEY_LIST[i]);
                            if(attrName != null && attrName.equals("") == false)
                            {
                                extAttrProjectionAttrNameList.add(attrName);
                            }
                            else
                            {
                                logger.fine(" extAttrRepoInfo i =" + i + " key = "
                                    + ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_KEY_LIST[i]);
                            }
                        }
                        // Each projection uses the system id where one is known and falls back to
                        // the plain attribute name.
                        String[] projections = new String[extAttrProjectionAttrNameList.size()];
                        for(int i = 0; i < extAttrProjectionAttrNameList.size(); ++i)
                        {
                            attrName = extAttrProjectionAttrNameList.get(i);
                            attrSysId = extAtrRepoAllFormatAttrNameToSysIdMap.get(attrName);
                            if(attrSysId != null && attrSysId.equals("") == false)
                                projections[i] = attrSysId;
                            else
                                projections[i] = attrName;
                        }

                        //or condition
                        isANDIndicator = false;
                        // No sort is needed because the results are only used through a map keyed
                        // by the attribute value.
                        singleSort = null;

                        try
                        {
                            CustomRepositoryItemList extAttrCrItemList =
                                searchRepositoryItemList(extAttrRepoInfo.getRepoObj(), searchConditions, isANDIndicator,
                                    projections, singleSort, curSession);
                            if(extAttrCrItemList != null && extAttrCrItemList.getItems() != null
                                && extAttrCrItemList.getItems().size() > 0)
                            {
                                HashMap<String, HashMap<String, String>> extAttrNameValToRowDataMap =
                                    new HashMap<String, HashMap<String, String>>();
                                HashMap<Long, BformatAttr> extAttrFormatAttrMap = getFormatAttrMap(extAttrRepoInfo.getRepoObj());
                                logger.fine("extAttrCrItemList.getItems().size() = " + extAttrCrItemList.getItems().size());
                                CustomRepositoryItem extAttrCrItemObj = null;
                                HashMap<String, String> tmpExtAttrAttrNameToValMap = null;
                                for(int i = 0; i < extAttrCrItemList.getItems().size(); ++i)
                                {
                                    extAttrCrItemObj = (CustomRepositoryItem)extAttrCrItemList.getItems().get(i);
                                    extAttrCrItemObj.setCurSession(curSession);
                                    extAttrCrItemObj.setFormatAttrHash(extAttrFormatAttrMap);
                                    tmpExtAttrAttrNameToValMap =
                                        extAttrCrItemObj.getDataByFormatAttrName(extAttrProjectionAttrNameList);
                                    // Extended attribute rows lacking the linking attribute are
                                    // dropped, since they could never be matched by value.
                                    if(tmpExtAttrAttrNameToValMap != null
                                        && tmpExtAttrAttrNameToValMap.get(extAttrAttributeName) != null)
                                    {
                                        // Rows are keyed by their attribute value, so when several
                                        // extended attribute rows share a value, the later row
                                        // replaces the earlier one in this map.
                                        extAttrNameValToRowDataMap.put(tmpExtAttrAttrNameToValMap.get(extAttrAttributeName),
                                            tmpExtAttrAttrNameToValMap);
                                    }
                                }
                                if(extAttrNameValToRowDataMap.size() > 0)
                                {
                                    Iterator<HashMap<String, String>> iterator = attrNameToValMapList.iterator();
                                    String attrNameVal = "";
                                    HashMap<String, String> curExtDefRowDataMap = null;
                                    HashMap<String, String> curExtAttrRowDataMap = null;
                                    while(iterator.hasNext())
                                    {
                                        curExtDefRowDataMap = iterator.next();
                                        // Skips the empty maps added for items that returned no
                                        // data.
                                        if(curExtDefRowDataMap != null && curExtDefRowDataMap.size() > 0)
                                        {
                                            attrNameVal = curExtDefRowDataMap.get(extDefAttributeName);
                                            // A definition row whose value has no extended
                                            // attribute row is left as it is and still stays in
                                            // the returned list.
                                            curExtAttrRowDataMap = extAttrNameValToRowDataMap.get(attrNameVal);
                                            if(curExtAttrRowDataMap != null && curExtAttrRowDataMap.size() > 0)
                                            {
                                                mergeExtDefAndExtAttrData(extDefRepoInfo, extAttrRepoInfo,
                                                    curExtDefRowDataMap, curExtAttrRowDataMap);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            logger.severe(ex);
                            throw ex;
                        }
                    }
                    else
                    {
                        logger.fine(" extAttrRepoInfo.getRepoObj() is null ");
                    }
                }
            }
            else
            {
                logger.fine("crItemList.getItems() is null");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return attrNameToValMapList;
    }

    /**
     * Single repository search by name: AND of the given values, optional sort, projected
     * attribute names per row. Errors inside the try block are printed and whatever was collected
     * so far is returned.
     */
    public static ArrayList<HashMap<String, String>> getNameToValMapListFromRepo(String repoName,
        HashMap<String, String> searchAttrNameToValMap, String singleSortAttrName,
        ArrayList<String> projectionAttrNameList, Bsession curSession)
        throws Exception
    {
        ArrayList<HashMap<String, String>> attrNameToValMapList = new ArrayList<HashMap<String, String>>();
        try
        {
            MasterRepositoryObject masterRepoObj = getMasterRepositoryObjectByName(repoName, curSession);
            if(masterRepoObj == null)
            {
                throw new Exception("No repository found for the given name " + repoName);
            }
            HashMap<String, String> allFormatAttrNameToSysIdMap =
                getFormatAttrNameToSysIdMap(masterRepoObj, null);

            SortCriteria singleSort = null;
            if(singleSortAttrName != null && singleSortAttrName.equals("") == false)
            {
                String singleSortAttrSysId = allFormatAttrNameToSysIdMap.get(singleSortAttrName);
                if(singleSortAttrSysId != null && singleSortAttrSysId.equals("") == false)
                {
                    singleSort = new SortCriteria();
                    singleSort.setSortKey(singleSortAttrSysId);
                }
            }

            // and condition
            boolean isANDIndicator = true;
            CustomRepositoryItemList crItemList =
                searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, searchAttrNameToValMap, projectionAttrNameList,
                    isANDIndicator, singleSort, curSession);
            HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);
            if(crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0)
            {
                logger.fine("crItemList.getItems().size() = " + crItemList.getItems().size());
                CustomRepositoryItem crItemObj = null;
                HashMap<String, String> curAttrNameToValMap = null;
                for(int i = 0; i < crItemList.getItems().size(); ++i)
                {
                    crItemObj = (CustomRepositoryItem)crItemList.getItems().get(i);
                    crItemObj.setCurSession(curSession);
                    crItemObj.setFormatAttrHash(formatAttrMap);
                    curAttrNameToValMap = crItemObj.getDataByFormatAttrName(projectionAttrNameList);
                    if(curAttrNameToValMap == null)
                    {
                        curAttrNameToValMap = new HashMap<String, String>();
                    }
                    logger.fine("curAttrNameToValMap.size() = " + curAttrNameToValMap.size());
                    attrNameToValMapList.add(curAttrNameToValMap);
                }
            }
            else
            {
                logger.fine("crItemList.getItems() is null");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return attrNameToValMapList;
    }

    /**
     * For each input row, finds items whose search attributes equal that row's values and updates
     * all of them, or creates a new item when none match.
     */
    public static void updateExtRepoItems(String repoName, ArrayList<String> searchAttrNameList,
        ArrayList<HashMap<String, String>> attrNameToValMapList, Bsession curSession)
        throws Exception
    {
        // Start time for the processing time logged at the end.
        long timeStamp = System.currentTimeMillis();
        // These checks run before the try block, so an empty row list or search name list reaches
        // the caller as an exception, unlike later errors.
        if(attrNameToValMapList == null || attrNameToValMapList.size() <= 0)
        {
            logger.severe("attrNameToValMapList is empty for the given name " + repoName);
            throw new Exception("attrNameToValMapList is empty for the given name " + repoName);
        }
        if(searchAttrNameList == null || searchAttrNameList.size() <= 0)
        {
            logger.severe("searchAttrNameToValMap is empty for the given name " + repoName);
            throw new Exception("searchAttrNameMap is empty for the given name " + repoName);
        }
        try
        {
            MasterRepositoryObject masterRepoObj = getMasterRepositoryObjectByName(repoName, curSession);
            if(masterRepoObj == null)
            {
                throw new Exception("No repository found for the given name " + repoName);
            }
            HashMap<String, String> allFormatAttrNameToSysIdMap =
                getFormatAttrNameToSysIdMap(masterRepoObj, null);
            HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);

            // and condition
            boolean isANDIndicator = true;
            SortCriteria singleSort = null;
            // Left null so the search is sent with no projections.
            ArrayList<String> projectionAttrNameList = null;
            HashMap<String, String> searchAttrNameToValMap = null;
            HashMap<String, String> itemFmtAttrSysIdToValMap = null, attrNameToValMap = null;
            CustomRepositoryItemList crItemList = null;
            String attrName = "";
            String attrVal = "";

            for(int i = 0; i < attrNameToValMapList.size(); ++i)
            {
                attrNameToValMap = attrNameToValMapList.get(i);
                searchAttrNameToValMap = new HashMap<String, String>();
                for(int j = 0; j < searchAttrNameList.size(); ++j)
                {
                    attrName = searchAttrNameList.get(j);
                    if(attrName == null || attrName.equals(""))
                    {
                        continue;
                    }
                    attrVal = attrNameToValMap.get(attrName);
                    // A missing value becomes an empty string, so the search asks for an exact
                    // empty match rather than IS NULL.
                    if(attrVal == null)
                    {
                        attrVal = "";
                    }
                    //the search uses an exact "=" comparison, not LIKE
                    searchAttrNameToValMap.put(attrName, attrVal);
                    logger.fine("searchAttrNameToVal attrName = " + attrName + " attrVal = " + attrVal);
                }
                // When every search attribute name is blank, the row is only logged; nothing is
                // updated or created.
                if(searchAttrNameToValMap.size() > 0)
                {
                    crItemList = null;
                    try
                    {

                        crItemList =
                            searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, searchAttrNameToValMap,
                                projectionAttrNameList, isANDIndicator, singleSort, curSession);
                    }
                    catch(Exception ex)
                    {
                        //we catch this exception here so that the other data rows can also be updated or created.
                        logger.severe("searchItemList Exception " + ex.getMessage());
                        logger.severe(ex);
                        // A failed search skips this row entirely; it is not treated as "no
                        // match", so no item is created for it.
                        continue;
                    }
                    if(crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0)
                    {
                        logger.fine("crItemList.getItems().size() = " + crItemList.getItems().size());
                        CustomRepositoryItem crItemObj = null;
                        // Every matching item is updated, not only the first.
                        for(int k = 0; k < crItemList.getItems().size(); ++k)
                        {
                            crItemObj = (CustomRepositoryItem)crItemList.getItems().get(k);
                            crItemObj.setCurSession(curSession);
                            crItemObj.setFormatAttrHash(formatAttrMap);
                            crItemObj.updateItemDataByFormatAttrHash(attrNameToValMap);
                        }
                    }
                    else
                    {
                        logger.fine("new item because crItemList.getItems() is null");
                        // Keys are translated from format attribute names to system ids. Names
                        // missing from the map all fall on the single null key of the HashMap, and
                        // only the last such value is kept.
                        itemFmtAttrSysIdToValMap = new HashMap<String, String>();
                        Iterator<String> iterator = attrNameToValMap.keySet().iterator();
                        while(iterator.hasNext())
                        {
                            attrName = iterator.next();
                            itemFmtAttrSysIdToValMap.put(allFormatAttrNameToSysIdMap.get(attrName), attrNameToValMap
                                .get(attrName));
                            logger.fine(" new item attrName = " + attrName + " sysId = "
                                + allFormatAttrNameToSysIdMap.get(attrName) + " val = " + attrNameToValMap.get(attrName));
                        }
                        //the external create function is not triggered for these items
                        boolean triggerExternalFunction = false;
                        try
                        {
                            createItem(masterRepoObj, itemFmtAttrSysIdToValMap, triggerExternalFunction, curSession);
                        }
                        catch(Exception ex)
                        {
                            //we catch this exception here so that the other data rows can also be updated or created.
                            logger.severe("createItem Exception " + ex.getMessage());
                            logger.severe(ex);
                        }
                    }
                }
                else
                {
                    logger.info("i = " + i + " searchAttrNameToValMap is empty" + " and this item is stored for the given name "
                        + repoName);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        logger.fine("updateExtRepoItems  repoName = " + repoName + " item count = " + attrNameToValMapList.size()
            + " pTime = " + (System.currentTimeMillis() - timeStamp));
    }

    /**
     * Builds one condition per search entry and runs the repository search. Returns null when
     * there are no search entries, which callers treat as no results.
     */
    public static CustomRepositoryItemList searchItemList(MasterRepositoryObject masterRepoObj,
        HashMap<String, String> allFmtAttrNameToSysIdMap, HashMap<String, String> searchConditionAttrNameToValMap,
        ArrayList<String> projectionAttrNameList, boolean isANDIndicator, SortCriteria singleSort, Bsession curSession)
        throws Exception
    {
        CustomRepositoryItemList crItemList = null;
        if(searchConditionAttrNameToValMap != null && searchConditionAttrNameToValMap.size() > 0)
        {
            int condLen = searchConditionAttrNameToValMap.size();
            // The array is filled in the map's iteration order; with AND the order does not change
            // the result.
            SearchCondition[] searchConditions = new SearchCondition[condLen];
            Iterator<String> fmtAttrNameIterator = searchConditionAttrNameToValMap.keySet().iterator();
            String fmtAttrName = "";
            String val = "";
            int i = 0;
            while(fmtAttrNameIterator.hasNext())
            {
                fmtAttrName = fmtAttrNameIterator.next();
                val = searchConditionAttrNameToValMap.get(fmtAttrName);
                // A null value becomes an IS NULL test with an empty comparison value.
                if(val != null)
                    searchConditions[i] =
                        new SearchCondition(allFmtAttrNameToSysIdMap.get(fmtAttrName), "=", val, "VARCHAR",
                            new Boolean(true));
                else
                    searchConditions[i] =
                        new SearchCondition(allFmtAttrNameToSysIdMap.get(fmtAttrName), "IS NULL",
                            "", "VARCHAR", new Boolean(true));
                i++;
            }

            //projectionAttrNameList holds attribute names;
            //they are converted to system ids where one is known
            String[] projections = null;
            // A null or empty projection list gives null projections.
            if(projectionAttrNameList != null && projectionAttrNameList.size() > 0)
            {
                projections = new String[projectionAttrNameList.size()];
                String name = "";
                String fmtAttrSysId = "";
                for(int j = 0; j < projectionAttrNameList.size(); ++j)
                {
                    name = projectionAttrNameList.get(j);
                    fmtAttrSysId = allFmtAttrNameToSysIdMap.get(name);
                    if(fmtAttrSysId != null && fmtAttrSysId.equals("") == false)
                        projections[j] = fmtAttrSysId;
                    else
                        projections[j] = name;
                }
            }

            try
            {
                crItemList =
                    searchRepositoryItemList(masterRepoObj, searchConditions, isANDIndicator, projections, singleSort,
                        curSession);
            }
            catch(Exception ex)
            {
                logger.severe(ex);
                throw ex;
            }
        }
        return crItemList;
    }

    /**
     * Only the row range 0 to 1000 is requested, so larger result sets are cut off at that bound,
     * including in the OR search over extended attribute rows.
     */
    public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repoObj,
        SearchCondition[] searchConditions, boolean isANDIndicator, String[] projections, SortCriteria singleSort,
        Bsession curSession)
        throws Exception
    {
        int startRow = 0;
        int endRow = 1000;
        return searchRepositoryItemList(repoObj, searchConditions, isANDIndicator, projections, singleSort, curSession,
            startRow, endRow);
    }

}
