package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.DependentJobList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that build and run repository update jobs, resolve export file paths,
 * apply cross-repository updates driven by JSON parameters, and patch
 * spreadsheet data.
 */
public class EpimCustomHelper {

	 private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();

	/**
	 * @param repo BmasterRepository
	 * @param itemModel CustomRepositoryItem
	 * @param savedSet BsavedSet
	 * @param workFlowFlag boolean
	 * @param workflowPropMapJSONStr String
	 * @param dependentJobList DependentJobList
	 * @param curSession Bsession 
	 * @return Bjob
	 * @throws CatalogException
	 */
	public static Bjob makeUpdatAllJob(BmasterRepository repo, CustomRepositoryItem itemModel, BsavedSet savedSet, boolean workFlowFlag, String workflowPropMapJSONStr, 
			DependentJobList dependentJobList, Bsession curSession) throws CatalogException {
		// job type code for an update-all job
		int jobType = 5;
		List<BtextSearchConfig> tsConfigList = null;

		// The job start time and the history date share this one timestamp so they match exactly.
		// The next execution time comes from a separate clock read.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Bjob job = new Bjob();
		job.setNextExecutionTime(new java.sql.Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(jobType));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(curSession.getBuser().getUserId());
		job.setStartTime(ts);
		job.setBatchInd(new Long(1));
		
		// Without a dependent list the job's dependent jobs are left unset.
		if (dependentJobList != null) {
			job.setDependentJobs(dependentJobList.toJSONString());
		}
		
		BjobHistory updateAllHistoryVO = new BjobHistory();
		updateAllHistoryVO.setJobDate(ts);
		updateAllHistoryVO.setUserLogin(curSession.getBuser().getLogin());
		updateAllHistoryVO.setUserId(curSession.getBuser().getUserId());
		updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_QUEUE);
		updateAllHistoryVO.setNumUpdates(new Long(0));
		updateAllHistoryVO.setNumErrors(new Long(0));
		updateAllHistoryVO.setProcessingCount(new Long(0));
		updateAllHistoryVO.setTotalItems(new Long(0));
		updateAllHistoryVO.setLogfile(" ");
		updateAllHistoryVO.setAppserverJndi(epimEnvMgr.getConfig("jboss.context.url"));
		updateAllHistoryVO.setJobTypeCode(String.valueOf(jobType));

		job.setBmasterRepository(repo);
		updateAllHistoryVO.setBmasterRepository(repo);
		// The repository is set on the job, the history and the item before storing, so all three
		// refer to the same repository. repo and the session user must be non-null.
		itemModel.setRepositoryId(repo.getRepositoryId());

		// The job returned by the facade replaces the local one. Callers should use the returned
		// job.
		job = JobsFacade.getInstance().storeJobAndUpdateAllItemsHistory(job, updateAllHistoryVO, itemModel, null, tsConfigList, savedSet, null, null, workFlowFlag, workflowPropMapJSONStr, null, curSession);

		return job;
	}

	/**
	 * @param jobId
	 * @return exportJobFilePath
	 */
	public static String getExportJobFilePath(Long jobId, Bsession bs) {
		String exportJobFilePath = "";

		try {
			BjobHistory beh = HistoryFacade.getInstance().getJobHistory(jobId, bs);
			if (beh.getFilename() != null) {
				String exportDirectory = FileUtility.getValidPathString(epimEnvMgr.getConfig("export.output.path"));
				// No separator is inserted between the directory string and the filename.
				exportJobFilePath = new StringBuilder().append(FileUtility.getValidPathString(exportDirectory)).append(beh.getFilename()).toString();
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();			
		}		
		return exportJobFilePath;
	}

	/**
	 * @param paramterMap HashMap<String,String>
	 * @param bsession Bsession
	 * @return JSONObject
	 * 
	 * Example of paramterMap
	 * paramterMap.put("custAction", "updateTargetRepoData");
	 * paramterMap.put("srcRepoName", "Source Repository");
	 * paramterMap.put("srcRepoItemIds", "21,345");
	 * paramterMap.put("srcRepoAttrForTargetRepoName", "Country Code");
	 * paramterMap.put("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr", "[{nameAttr:'Country Code', valAttr:'Country Code'},{nameAttr:'Brand Abbreviation', valAttr:'Brand Abbreviation'}]");
	 * paramterMap.put("srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr", "{a:b}");
	 * paramterMap.put("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr","[{nameAttr:'MPA Class', valAttr:'MPA Class'},{nameAttr:'MPC Class', valAttr:'MPC Class'}]");
	 */
	public static JSONObject updateTargetRepoData(HashMap<String,String> paramterMap,Bsession bsession) {
		
		JSONObject retJsonObj = new JSONObject();
		
		String custAction = paramterMap.get("custAction");		
		String targetRepoName = "";
		
		ArrayList<String> srcRepoAttrNameList = new ArrayList<String>();
		ArrayList<String> srcRepoIdentAttrNameList = new ArrayList<String>();
		HashMap<String,String> srcRepoIdentNameAttrValAttrMap = new HashMap<String,String>();
		ArrayList<String> srcRepoUpdateAttrNameList = new ArrayList<String>();
		HashMap<String,String> srcRepoUpdateNameAttrValAttrMap = new HashMap<String,String>();
	
		String srcRepoName = paramterMap.get("srcRepoName");		
		if (srcRepoName == null || srcRepoName.equals("")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoName is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		String srcRepoItemIds = paramterMap.get("srcRepoItemIds");
		if (srcRepoItemIds == null || srcRepoItemIds.equals("")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoItemIds is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		String srcRepoAttrForTargetRepoName = paramterMap.get("srcRepoAttrForTargetRepoName");
		if (srcRepoAttrForTargetRepoName == null || srcRepoAttrForTargetRepoName.equals("")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoName is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		// The list holds the target-repository-name attribute first, then both attributes of every
		// ident and update pair. Duplicates are possible and only affect lookups.
		srcRepoAttrNameList.add(srcRepoAttrForTargetRepoName);
		
		String srcRepoAttrForTargetRepoIdentAttrAndValJsonStr = paramterMap.get("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr");
		String attrNameAttrKey = "nameAttr";
		String attrValAttrKey = "valAttr";
		// Only the exact literals "{}" and "[]" are rejected here. Variants with whitespace reach
		// the parser, and an empty array is caught by the length check.
		if (srcRepoAttrForTargetRepoIdentAttrAndValJsonStr == null || srcRepoAttrForTargetRepoIdentAttrAndValJsonStr.equals("") || srcRepoAttrForTargetRepoIdentAttrAndValJsonStr.equals("{}") || srcRepoAttrForTargetRepoIdentAttrAndValJsonStr.equals("[]")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is not specified for ").append(custAction).toString());
			return retJsonObj;
		}
		
		try {			
			// A JSON object instead of an array throws here and is reported as invalid. So is any
			// entry missing nameAttr or valAttr, because getString throws.
			JSONArray jList = new JSONArray(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr);
			if (jList == null || jList.length() <= 0) {
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is empty ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).toString());
				return retJsonObj;
			}
			
			JSONObject jObj = null;
			String nameAttr = "";
			String valAttr = "";
			for (int i=0; i<jList.length(); i++) {
				jObj = jList.getJSONObject(i);
				nameAttr = jObj.getString(attrNameAttrKey);
				valAttr = jObj.getString(attrValAttrKey);
					
				srcRepoIdentAttrNameList.add(nameAttr);
				srcRepoAttrNameList.add(nameAttr);
				srcRepoAttrNameList.add(valAttr);
				// If a nameAttr appears twice, the map keeps the later valAttr. The ident list
				// holds both entries, so the later value is used for both.
				srcRepoIdentNameAttrValAttrMap.put(nameAttr, valAttr);
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is invalid ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).append(" Error- ").append(ex.getMessage()).toString());
			return retJsonObj;
		}		
		
		String srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr = paramterMap.get("srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr");
		
		if (srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr != null && !srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr.equals("")) {
			srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr.equals("{}");
		}
		
		String srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr = paramterMap.get("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr");
		
		if (srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr == null || srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr.equals("") || srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr.equals("{}") || srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr.equals("[]")) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr is not specified for ").append(custAction).toString());
			return retJsonObj;
		}		
		
		try {			
			JSONArray jList = new JSONArray(srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr);
			if (jList == null || jList.length() <= 0) {
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is empty ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).toString());
				return retJsonObj;
			}
			
			JSONObject jObj = null;
			String nameAttr = "";
			String valAttr = "";
			for (int i=0; i<jList.length(); i++) {
				jObj = jList.getJSONObject(i);
				nameAttr = jObj.getString(attrNameAttrKey);
				valAttr = jObj.getString(attrValAttrKey);
					
				srcRepoUpdateAttrNameList.add(nameAttr);
				srcRepoUpdateNameAttrValAttrMap.put(nameAttr, valAttr);
				
				srcRepoAttrNameList.add(nameAttr);
				srcRepoAttrNameList.add(valAttr);
				
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr is invalid ").append(srcRepoAttrForTargetRepoIdentAttrAndValJsonStr).append(" Error- ").append(ex.getMessage()).toString());
			return retJsonObj;
		}
		
		// No repository or item is read until all parameter checks have passed.
		MasterRepositoryObject srcRepoObj = getMasterRepositoryObjectByName(srcRepoName,  bsession);
		
		if (srcRepoObj == null) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("No repository found for the specified name ").append(srcRepoName).toString());
			return retJsonObj;
		}
		
		// With "21,345" this gives ["21","345"]. With ",,," split drops the trailing empties and
		// gives an empty array. An empty middle entry or one with spaces fails the Long parse
		// below.
		String[] srcItemIdArray = srcRepoItemIds.split(",");
		if (srcItemIdArray == null || srcItemIdArray.length <= 0) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("No srcRepoItemIds specified.").toString());
			return retJsonObj;
		}
		
		HashMap<String,String> srcAllFmtAttrNameToSysIdMap = getFormatAttrNameToSysIdMap(srcRepoObj, null);
		HashMap<Long,BformatAttr> srcFormatAttrMap = getFormatAttrMap(srcRepoObj);
		Iterator<String> srcRepoAttrNameIter = srcRepoAttrNameList.iterator();
		String srcAttrName = "";
		
		StringBuffer invalidAttrBuf = new StringBuffer();
		boolean invalidAttr = false;
		// Every name is checked before failing, so one response lists every unknown source
		// attribute.
		while (srcRepoAttrNameIter.hasNext()) {
			srcAttrName = srcRepoAttrNameIter.next();
			if (srcAllFmtAttrNameToSysIdMap.get(srcAttrName) == null) {
				invalidAttr = true;
				invalidAttrBuf.append(srcAttrName);
			}
		}
		
		if (invalidAttr) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", new StringBuilder().append("Invaid attribute(s) - ").append(invalidAttrBuf.toString()).toString());
			return retJsonObj;
		}
				
		boolean hasUpdateError = false;
		StringBuffer updateErrorMsgBuf  = new StringBuffer();
		
		Long itemId = null;
		CustomRepositoryItem srcItem = null;
		// Source items are processed one at a time. An early return for a later item leaves target
		// records already updated for earlier items in place.
		for (int i=0;i<srcItemIdArray.length;i++) {
			try {
				itemId = new Long(srcItemIdArray[i]);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("Invalid itemId ").append(srcItemIdArray[i]).toString());
				return retJsonObj;
			}
			
			try {
				srcItem = RepositoryDataFacade.getInstance().getItem(itemId, srcRepoObj, bsession);				
				if (srcItem == null) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("No record found for the itemId ").append(srcItemIdArray[i]).toString());
					return retJsonObj;
				}
				
				ArrayList<String> targetProjectionAttrNameList = new ArrayList<String>();
				
				srcItem.setFormatAttrHash(srcFormatAttrMap);				
				// Values in the source item are used indirectly. For a pair nameAttr "A", valAttr
				// "B", a source item with A = "Region" and B = "East" yields the target condition
				// or update Region = "East".
				HashMap<String,String> dataMap = srcItem.getDataByFormatAttrName(srcRepoAttrNameList);
				// The target repository name is read from each source item, so different source
				// items can update different target repositories.
				targetRepoName = dataMap.get(srcRepoAttrForTargetRepoName);
				String targetAttrName = "";
				String targetAttrVal = "";
				
				HashMap<String,String> targetSearchConditionAttrNameToValMap = new HashMap<String,String>();
				Iterator<String> iter = srcRepoIdentAttrNameList.iterator();
				while (iter.hasNext()) {
					srcAttrName = iter.next();
					targetAttrName = dataMap.get(srcAttrName);
					targetAttrVal = dataMap.get(srcRepoIdentNameAttrValAttrMap.get(srcAttrName));
					// Two ident pairs that resolve to the same target attribute name leave only
					// the later value as a search condition.
					targetSearchConditionAttrNameToValMap.put(targetAttrName,targetAttrVal);
					targetProjectionAttrNameList.add(targetAttrName);
				}
				
				HashMap<String,String> targetUpdateAttrNameToValMap = new HashMap<String,String>();
				iter = srcRepoUpdateAttrNameList.iterator();
				while (iter.hasNext()) {
					srcAttrName = iter.next();
					targetAttrName = dataMap.get(srcAttrName);
					targetAttrVal = dataMap.get(srcRepoUpdateNameAttrValAttrMap.get(srcAttrName));
					targetUpdateAttrNameToValMap.put(targetAttrName,targetAttrVal);
					targetProjectionAttrNameList.add(targetAttrName);
				}
				
				MasterRepositoryObject targetRepoObj = null;
				try {
					targetRepoObj = getMasterRepositoryObjectByName(targetRepoName,bsession);				
					if (targetRepoObj == null) {
						retJsonObj.put("status", "FAIL");
						retJsonObj.put("msg", new StringBuilder().append("No target repository found for the name: ").append(targetRepoName).toString());
						return retJsonObj;
					}
				}
				catch(Exception ex) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("No target repository found for the name: ").append(targetRepoName).append("Error-").append(ex.getMessage()).toString());
					return retJsonObj;
				}
				HashMap<String,String> targetAllFmtAttrNameToSysIdMap = new HashMap<String,String>();
				HashMap<Long,BformatAttr> targetFormatAttrMap = new HashMap<Long,BformatAttr>();
				HashMap<String,String> targetPrimaryAttrNameToSysIdMap = new HashMap<String,String>();
				getFormatAttrRelatedMaps(targetRepoObj,null,targetAllFmtAttrNameToSysIdMap,targetPrimaryAttrNameToSysIdMap,targetFormatAttrMap);
				Iterator<String> targetRepoAttrNameIter = targetProjectionAttrNameList.iterator();
				
				invalidAttrBuf = new StringBuffer();
				invalidAttr = false;
				while (targetRepoAttrNameIter.hasNext()) {
					targetAttrName = targetRepoAttrNameIter.next();
					if (targetAllFmtAttrNameToSysIdMap.get(targetAttrName) == null) {
						invalidAttr = true;
						invalidAttrBuf.append(targetAttrName);
					}
					
					// Attributes already projected are removed from the primary map. The remaining
					// primary attributes are then added below, so results carry every primary
					// attribute without listing any twice.
					targetPrimaryAttrNameToSysIdMap.remove(targetAttrName);
				}
				
				if (invalidAttr) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("Invaid target repository attribute(s) - ").append(invalidAttrBuf.toString()).toString());
					return retJsonObj;
				}
				
				if (targetPrimaryAttrNameToSysIdMap.size() > 0) {
					Iterator<String> pkNameIter = targetPrimaryAttrNameToSysIdMap.keySet().iterator();
					while (pkNameIter.hasNext()) {
						targetProjectionAttrNameList.add(pkNameIter.next());
					}
				}
				
				// Search conditions are combined with AND and the results are not sorted.
				boolean isANDIndicator = true;
				SortCriteria singleSort = null;
				CustomRepositoryItem updateItem = null;
				
				try {
					CustomRepositoryItemList targetItemList = searchItemList(targetRepoObj,targetAllFmtAttrNameToSysIdMap, targetSearchConditionAttrNameToValMap,targetProjectionAttrNameList,isANDIndicator,singleSort,bsession);
					// No matching target record means no update and no error, so the source item
					// counts as done.
					if (targetItemList != null && targetItemList.getItems() != null && targetItemList.getItems().size() > 0) {
						for (int k=0;k<targetItemList.getItems().size();k++) {
							updateItem = (CustomRepositoryItem)targetItemList.getItems().get(k);
							updateItem.setFormatAttrHash(targetFormatAttrMap);
							updateItem.setCurSession(bsession);
							
							// A failure updating one target record is recorded and the loop goes
							// on. Every other failure in this method returns at once.
							try {
								// The same update values are applied to every target record that
								// matches the search conditions.
								updateItem.updateItemDataByFormatAttrHash(targetUpdateAttrNameToValMap);								
							}
							catch (Exception ex) {
								ex.printStackTrace();
								hasUpdateError = true;
								updateErrorMsgBuf.append(new StringBuilder().append(" Fail to update the target repository record ").append(updateItem.getItemId()).append(" Exception - ").append(ex.getMessage()).toString());
							}
						}
					}
					
				}
				catch (Exception ex) {
					ex.printStackTrace();
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("msg", new StringBuilder().append("Fail to update the target repository record! Exception -- ").append(ex.getMessage()).toString());
					return retJsonObj;
				}
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("msg", new StringBuilder().append("Invalid itemId ").append(srcItemIdArray[i]).toString());
				return retJsonObj;
			}
		}
		
		// Status is OK only if no target record update failed for any source item. The messages
		// from all failures are concatenated.
		if (hasUpdateError) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("msg", updateErrorMsgBuf.toString());
			return retJsonObj;
		}
		else {
			retJsonObj.put("status", "OK");
			retJsonObj.put("msg", "Custom Update Successfull");
			return retJsonObj;
		}		
	}	
	
	/**
	 * @param jsonXlsxFileChangeParamsObj
	 * @param errBuf
	 * @param bsession
	 * @return boolean
	 */
	public static boolean changeXlsxFilePartialData(JSONObject jsonXlsxFileChangeParamsObj,StringBuffer errBuf,Bsession bsession) {
		boolean ret = true;
		
		try {
			XlsxFileChangeParamsObj xlsxFileChangeParamsObj = new XlsxFileChangeParamsObj(jsonXlsxFileChangeParamsObj);
			ArrayList<HashMap<String,String>> curDataFileDeltaInfoMapList = xlsxFileChangeParamsObj.getDataFileDeltaInfoMapList();
			if(curDataFileDeltaInfoMapList != null && curDataFileDeltaInfoMapList.size() > 0) {
				// The actual file change is delegated to the overload that takes the source path,
				// target path, encoding and delta list.
				ret = changeXlsxFilePartialData(xlsxFileChangeParamsObj.getXlsxSrcFilePath(),xlsxFileChangeParamsObj.getXlsxTargetFilePath(),xlsxFileChangeParamsObj.getXlsxFileEncoding(),curDataFileDeltaInfoMapList,errBuf,bsession);
			}
		}
		catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
			errBuf.append(" ");
			errBuf.append(ex.getMessage());			
		}

		return ret;
	}
}
