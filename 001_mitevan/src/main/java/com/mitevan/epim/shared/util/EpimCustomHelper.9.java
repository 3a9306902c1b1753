package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class EpimCustomHelper {
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

    /**
     * Merges a code set's existing details with updated ones and stores the result. With
     * deleteFlag set, existing codes missing from updatedDetailMap are marked for deletion in
     * modCodes and are not saved. Without it, those codes are kept and saved again alongside the
     * updates. Returns false and appends the exception message to errMsg if storing fails.
     */
    private static boolean updateCodeSet(BcodeSet codeSet, ArrayList<Bproperty> codeSetPropertyList,
            HashMap<String, BcodeSetDetail> existDetailMap, HashMap<String, BcodeSetDetail> updatedDetailMap,
            HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap,
            HashMap<String, HashMap<String, BpropertyValue>> propDetailMap, boolean deleteFlag, StringBuffer errMsg,
            Bsession bsession) {
        long startTime = System.currentTimeMillis();
        HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
        HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
        HashMap<String, BcodeSetDetail> removedDetailMap = new HashMap<String, BcodeSetDetail>();
        HashMap<String, String> modCodes = new HashMap<String, String>();
        HashMap<String, BpropertyValue> propValMap = null;
        String code = "";
        BcodeSetDetail csd = null;
        if (deleteFlag) {
            for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
                code = iterator.next();
                csd = existDetailMap.get(code);
                if (!updatedDetailMap.containsKey(code)) {
                    removedDetailMap.put(code, csd);
                    // mark Code for delete
                    modCodes.put(code, "|D|E|L|");
                }
            // end of if
            }
        } else {
            ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
            for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
                code = iterator.next();
                csd = existDetailMap.get(code);
                if (!updatedDetailMap.containsKey(code)) {
                    csd.setReclock(new Long(1l));
                    // Each kept detail gets an empty rule list in detailMap, so storeCodeSet saves
                    // it together with the updated details.
                    detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
                    detailMap.put(csd, detailCodePropAndRuleInfoList);
                    tobeSavedDetailCodeToObjMap.put(code, csd);
                    propValMap = propDetailMap.get(code);
                    // A kept code with no values in propDetailMap takes its stored values, looked
                    // up by detail id, with each key prefixed by "PROP_" (key "15" becomes
                    // "PROP_15"). This writes into the caller's propDetailMap. If nothing is
                    // stored, the code gets no entry.
                    if (propValMap == null) {
                        propValMap = new HashMap<String, BpropertyValue>();
                        HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd
                                .getCodeSetDetailId().toString());
                        if (propIdValMap != null) {
                            for (Map.Entry<String, BpropertyValue> e : propIdValMap.entrySet()) {
                                propValMap.put("PROP_" + e.getKey(), e.getValue());
                            }
                            propDetailMap.put(code, propValMap);
                        }
                    }
                } // end of if(!updatedDetailMap.containsKey(code)){
            } // end of for(Iterator<String> iterator =
            // existDetailMap.keySet().iterator();iterator.hasNext();){
        } // end of if(deleteFlag){
        // Updated details are put after the kept ones, so for a shared code the updated object
        // wins. Null details are skipped, and so is any code already marked for deletion.
        for (Map.Entry<String, BcodeSetDetail> e : updatedDetailMap.entrySet()) {
            // to make sure codeSetDetail and its properties get updated
            if (e.getValue() != null) {
                ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
                if (!removedDetailMap.containsKey(e.getValue().getCode())) {
                    detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
                    tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(), e.getValue());
                }
            } // end of if(e.getValue()!=null){
        } // end of Map.Entry<String,BcodeSetDetail> e
        // all complete codeSet record data record can be saved into database
        HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
        // Value lists are attached only to codes that will be saved, and are re-keyed from code to
        // detail id. Values for deleted or unknown codes are dropped. A null value map gives an
        // empty list.
        for (Map.Entry<String, HashMap<String, BpropertyValue>> e : propDetailMap.entrySet()) {
            csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
            if (csd != null) {
                ArrayList<BpropertyValue> propvalList = new ArrayList<BpropertyValue>();
                if (e.getValue() != null) {
                    for (Map.Entry<String, BpropertyValue> e1 : e.getValue().entrySet()) {
                        propvalList.add(e1.getValue());
                    }
                } // end of if(e.getValue()!=null){
                detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList);
            }
        } // end of saving value
        try {
            ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
            // A negative id means a new code set. The id is cleared to null so the store creates
            // the set, and a type is picked from the path code. The type is looked up by name and
            // created if it does not exist.
            if (codeSet.getCodeSetId() < 0) {
                codeSet.setCodeSetId(null);
                // a path code makes this a hierarchy code set
                if (codeSet.getPathCode() != null && codeSet.getPathCode() != 0) {
                    String codeSetHierTypeName = "Custom Imported Hierarchy";
                    try {
                        BcodeSetType codeSetType = ProfileFacade.getInstance().getCodeSetType(codeSetHierTypeName,
                                bsession);
                        if (codeSetType == null) {
                            // no such codeset
                            codeSetType = new BcodeSetType();
                            codeSetType.setHierarchyInd(new Long(1l));
                            codeSetType.setName(codeSetHierTypeName);
                            codeSetType.setDescription(codeSetHierTypeName);
                            codeSetType = ProfileFacade.getInstance().storeCodeSetType(codeSetType, bsession);
                        }
                        codeSet.setBcodeSetType(codeSetType);
                        int levelCount = 7;
                        BcodeSetLevel newLevel = new BcodeSetLevel();
                        for (int i = 1; i <= levelCount; i++) {
                            newLevel = new BcodeSetLevel();
                            newLevel.setLevelName("Level_" + String.valueOf(i));
                            codeSetLevelList.add(newLevel);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    String codeSetTypeName = "Custom Imported CodeSets";
                    try {
                        BcodeSetType codeSetType = ProfileFacade.getInstance().getCodeSetType(codeSetTypeName,
                                bsession);
                        if (codeSetType == null) {
                            // no such codeset
                            codeSetType = new BcodeSetType();
                            codeSetType.setHierarchyInd(new Long(0l));
                            codeSetType.setName(codeSetTypeName);
                            codeSetType.setDescription(codeSetTypeName);
                            codeSetType = ProfileFacade.getInstance().storeCodeSetType(codeSetType, bsession);
                        }
                        codeSet.setBcodeSetType(codeSetType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } // end of if(codeSet.getCodeSetId()<0){
            HashSet<BcodeSetAutoCreate> hs = new HashSet<BcodeSetAutoCreate>();
            // Only sets that already exist reach here, so a new hierarchy keeps the generated
            // levels. For hierarchy types, levels are reloaded from the stored set and auto-create
            // entries are fetched. Other types get an empty auto-create set. The set's type must
            // not be null here.
            if (codeSet.getCodeSetId() != null && codeSet.getCodeSetId() > 0) {
                if (codeSet.getBcodeSetType().getHierarchyInd() != null
                        && codeSet.getBcodeSetType().getHierarchyInd().longValue() != 0l) {
                    // Need to update level info
                    codeSetLevelList = loadCodeSetLevelList(codeSet);
                    List<BcodeSetAutoCreate> codeSetAutoCreateList = ProfileFacade.getInstance()
                            .getCodeSetAutoCreateList(codeSet, bsession);
                    hs.addAll(codeSetAutoCreateList);
                }
                codeSet.setBcodeSetAutoCreates(hs);
            }
            boolean skipCodeSetPropertyInfoUpdateFlag = true;
            codeSet = ProfileFacade.getInstance().storeCodeSet(codeSet, codeSetLevelList,
                    skipCodeSetPropertyInfoUpdateFlag, codeSetPropertyList, null,
                    detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, bsession);
            long curTime = System.currentTimeMillis();
            logger.fine("custom codeSet import codeSet name = " + codeSet.getName() + " Ptime= " + (curTime - startTime));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // StringBuffer.append writes "null" when the exception has no message.
            errMsg.append(ex.getMessage());
            return false;
        }
    }

    /**
     * <pre>
     *  Section - Exporting
     * </pre>
     **/
    public static JSONObject exportRepoRecordsBySavedSetId(Bsession bsession, String repoName, String userPrefName,
            String savedSetId, boolean includeItemIdFlag) {
        // Only queues an export job; it does not produce the file itself. The reply holds status
        // OK and jobId, or status FAIL and msg.
        JSONObject retJsonObj = new JSONObject();
        try {
            MasterRepositoryObject masterDetailObject = getMasterRepositoryObjectByName(repoName, bsession);
            BuserPreference bUserPreference = UserPreferenceFacade.getInstance().getUserPreference(userPrefName,
                    masterDetailObject.getMasterRepository().getRepositoryId(), 0, bsession);
            Bjob job = new Bjob();
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            job.setBmasterRepository(masterDetailObject.getMasterRepository());
            job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
            // Job type code 12 also goes on the history record, and the two must stay equal.
            job.setJobTypeCode(String.valueOf(12));
            job.setStatus(new Long(0L));
            job.setAutoExecuteInd(new Long(0L));
            job.setUserId(bsession.getBuser().getUserId());
            job.setBatchInd(new Long(1L));
            job.setStartTime(ts);
            job.setTransmitFileInd(null);
            // The timestamp is appended with no separator: savedSetId "42" at millisecond 1234
            // gives "Record_421234".
            String fileName = "Record_" + savedSetId.toString() + System.currentTimeMillis();
            // create XML string for file name, user preference or projection,
            // saved set, encoding and file format
            try {
                JobXmlObj jobXmlObj = new JobXmlObj();
                jobXmlObj.setFileName(fileName);
                HashMap<String, Object> dataHash = new HashMap<String, Object>();
                // Without a matching preference, a projection flag is sent instead; 1|2 evaluates
                // to 3.
                if (bUserPreference != null) {
                    jobXmlObj.setUserPreferenceId(bUserPreference.getUserPreferenceId());
                } else {
                    dataHash.put("_PROJECTION_FLAG", new Long(1|2));
                }
                // A non-numeric savedSetId throws here. The catch below then stores the job with
                // empty XML data instead of failing.
                jobXmlObj.setSavedSetId(new Long(savedSetId));
                String defEncodingName = "UTF-8";
                int defEncodingId = 1;
                // The encoding id is the index of "UTF-8" in the ordered list, matched without
                // regard to case. If no entry matches, it stays 1.
                for (int i = 0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
                    if (defEncodingName.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
                        defEncodingId = i;
                        break;
                    }
                }
                dataHash.put("_ENCODING", String.valueOf(defEncodingId));
                dataHash.put("_FILE_FORMAT", "csv");
                dataHash.put("_EXCLUDE_LINKS", "0");
                dataHash.put("_SEPARATE_DYN_ATTRS", "0");
                jobXmlObj.setDataHash(dataHash);
                job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
            } catch (Exception e) {
                job.setAdditionalXmlData(new String());
            } // end of try
            BjobHistory exportHistory = new BjobHistory();
            exportHistory.setBmasterRepository(masterDetailObject.getMasterRepository());
            exportHistory.setJobDate(ts);
            exportHistory.setUserLogin(bsession.getBuser().getLogin());
            exportHistory.setUserId(bsession.getBuser().getUserId());
            exportHistory.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
            exportHistory.setLogfile(" ");
            exportHistory.setFilename(fileName);
            exportHistory.setProcessingCount(new Long(0L));
            exportHistory.setTotalItems(new Long(0L));
            exportHistory.setNumItemErrors(new Long(0L));
            exportHistory.setJobTypeCode(Integer.toString(12));
            Bjob theJob = JobsFacade.getInstance().storeJobAndExportHistory(job, exportHistory, bsession);
            // A missing or non-positive job id counts as failure, even without an exception.
            if (theJob == null || theJob.getJobId() == null || theJob.getJobId() <= 0) {
                retJsonObj.put("status", "FAIL");
                retJsonObj.put("msg", "Fail to exportRepoRecordsBySavedSetId - " + savedSetId);
                return retJsonObj;
            } else {
                /** job is created for export **/
                retJsonObj.put("status", "OK");
                retJsonObj.put("jobId", theJob.getJobId().toString());
                retJsonObj.put("msg", "Created export job");
                return retJsonObj;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retJsonObj.put("status", "FAIL");
            retJsonObj.put("msg", "Fail to exportRepoRecordsBySavedSetId. Error message is " + ex.getMessage());
            logger.severe("Fail to exportRepoRecordsBySavedSetId:" + savedSetId);
            return retJsonObj;
        }
    }

    public static JSONObject getRepoRecodesJsonDataByItemIds(Bsession bsession, String repoName, String userPrefName,
            String itemIds, boolean includeItemIdFlag) {
        // Returns headerList, which is "ItemId" followed by the display attribute names, and
        // rowList, where each row holds the item id followed by one value per attribute. Missing
        // values become "". itemIds is a comma-separated list. An entry with spaces or non-digits,
        // such as "1, 2", throws NumberFormatException and gives status FAIL.
        JSONObject retJsonObj = new JSONObject();
        try {
            MasterRepositoryObject masterDetailObject = getMasterRepositoryObjectByName(repoName, bsession);
            BuserPreference bUserPreference = UserPreferenceFacade.getInstance().getUserPreference(userPrefName,
                    masterDetailObject.getMasterRepository().getRepositoryId(), 0, bsession);
            if (bUserPreference != null && bUserPreference.getBuserPrefLevels() != null) {
                bUserPreference.setUsageInd(1);
            }
            // load bUserPreference detail
            bUserPreference = UserPreferenceFacade.getInstance().getUserPreference(
                    bUserPreference.getUserPreferenceId(), bsession);
            // Header order comes from this iteration, and each row is filled from displayAttrList
            // in the same order, so cells line up with headers.
            Iterator<BuserPrefDisplayAttr> iter = bUserPreference.getBuserPrefDisplayAttrs().iterator();
            BuserPrefDisplayAttr displayAttr = null;
            String attrName = "";
            ArrayList<String> displayAttrList = new ArrayList<String>();
            JSONArray headerList = new JSONArray();
            headerList.put("ItemId");
            while (iter.hasNext()) {
                displayAttr = iter.next();
                attrName = displayAttr.getBformatAttr().getName();
                displayAttrList.add(attrName);
                headerList.put(attrName);
            }
            // row List contains array of array json objects
            JSONArray rowList = new JSONArray();
            JSONArray cellList = new JSONArray();
            ArrayList<Long> itemIdList = new ArrayList<Long>();
            String[] idArr = itemIds.split(",");
            for (int i = 0; i < idArr.length; i++)
                itemIdList.add(new Long(idArr[i]));
            boolean includeAllDynamicAttr = false;
            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            boolean readonly = true;
            BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(
                    masterDetailObject.getMasterRepository().getBprofile(), bsession);
            CustomRepositoryItemList repoList = RepositoryDataFacade.getInstance()
                    .getItemListByItemIdUsingParser(masterDetailObject, itemIdList, null, null,
                            masterDetailObject.getMasterRepository().getBprofile(), bUserPreference,
                            includeAllDynamicAttr, baseCatalog, attrSecurityMap, readonly, bsession);
            // An empty or null item list gives status FAIL with "No Items found", not an empty
            // table.
            if (repoList.getItems() != null && repoList.getItems().size() > 0) {
                CustomRepositoryItem crItem = null;
                HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterDetailObject);
                String val = "";
                HashMap<String, String> dataMap = new HashMap<String, String>();
                for (int i = 0; i < repoList.getItems().size(); i++) {
                    cellList = new JSONArray();
                    crItem = (CustomRepositoryItem) repoList.getItems().get(i);
                    // The format attribute map must be set before getDataByFormatAttrName can
                    // resolve values by name.
                    crItem.setFormatAttrHash(formatAttrMap);
                    dataMap = crItem.getDataByFormatAttrName(displayAttrList);
                    cellList.put(crItem.getItemId().toString());
                    for (int j = 0; j < displayAttrList.size(); j++) {
                        attrName = displayAttrList.get(j);
                        val = dataMap.get(attrName);
                        if (val == null)
                            val = "";
                        cellList.put(val);
                    }
                    rowList.put(cellList);
                }
                retJsonObj.put("status", "OK");
                retJsonObj.put("headerList", headerList);
                retJsonObj.put("rowList", rowList);
                retJsonObj.put("msg", "Get the specified record data. ");
                return retJsonObj;
            } else {
                retJsonObj.put("status", "FAIL");
                retJsonObj.put("msg", "No Items found");
                logger.severe("No Items found for the itemIds:" + itemIds);
                return retJsonObj;
            } // end of if(repoList.getItems()!=null &&
              // repoList.getItems().size()>0){
        } catch (Exception ex) {
            ex.printStackTrace();
            retJsonObj.put("status", "FAIL");
            retJsonObj.put("msg", "Fail to get item data. Error message is " + ex.getMessage());
            logger.severe("No Items found for the itemIds:" + itemIds);
            return retJsonObj;
        }
    }

    /**
     * Prints to stderr the JSON produced by getRepoRecodesJsonDataByItemIds. getString works on
     * every cell because all cells are put as strings. A non-OK status prints only msg. Parse
     * errors are printed and not thrown.
     */
    public static void testCustomItemJsonString(String itemListJsonStr) {
        try {
            JSONObject itemListJsonObj = new JSONObject(itemListJsonStr);
            String status = itemListJsonObj.getString("status");
            if (status.equalsIgnoreCase("OK")) {
                JSONArray headerList = itemListJsonObj.getJSONArray("headerList");
                String name = "";
                String cellVal = "";
                for (int i = 0; i < headerList.length(); i++) {
                    name = headerList.getString(i);
                    System.err.println("i = " + i + " header name = " + name);
                }
                // row List contains array of array json objects
                JSONArray rowList = itemListJsonObj.getJSONArray("rowList");
                JSONArray cellList = null;
                for (int row = 0; row < rowList.length(); row++) {
                    System.err.println("start row = " + row);
                    cellList = rowList.getJSONArray(row);
                    for (int cell = 0; cell < cellList.length(); cell++) {
                        cellVal = cellList.getString(cell);
                        System.err.println("cell = " + cell + " cellVal = " + cellVal);
                    }
                }
            } else {
                String msg = itemListJsonObj.getString("msg");
                System.err.println("msg = " + msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
