package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ItemUtil extends BaseUtil {	
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private JobsFacade jf_ = JobsFacade.getInstance();
	private String jbossContextUrl = envMgr.getConfig("jboss.context.url");
	
	private Long createUpdatAllJob(int jobType, CustomRepositoryItem item, MasterDetailObject repo
			, List<Long> textSearchConfigs, Long createFromSavedSetID, Bsession bs) throws Exception{
		List<BtextSearchConfig> tsConfigs = new ArrayList<BtextSearchConfig>();
		//1. Search config
		if (textSearchConfigs != null){
			for (Long tsId : textSearchConfigs){
				BtextSearchConfig tsConfig= tsf_.getTextSearchConfigById(tsId, bs);
				if (tsConfig == null)
					throw new ObjNotFoundException("Search Config", tsId);
				tsConfigs.add(tsConfig);
			}
		}
		
		//2. Saved Set
		BsavedSet savedSet = null;
		if (createFromSavedSetID != null){
			savedSet = saf_.getSavedSet(createFromSavedSetID, bs);
			if (savedSet == null)
				throw new ObjNotFoundException("Savedset", createFromSavedSetID);
		}
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		//build job
		Bjob job = new Bjob();
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(jobType));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setStartTime(ts);
		job.setBatchInd(new Long(1));
		//build Bjobhistory
		BjobHistory updateAllHistoryVO = new BjobHistory();
		updateAllHistoryVO.setJobDate(ts);
		updateAllHistoryVO.setUserLogin(bs.getBuser().getLogin());
		updateAllHistoryVO.setUserId(bs.getBuser().getUserId());
		updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_QUEUE);
		updateAllHistoryVO.setNumUpdates(new Long(0));
		updateAllHistoryVO.setNumErrors(new Long(0));
		updateAllHistoryVO.setProcessingCount(new Long(0));
		updateAllHistoryVO.setTotalItems(new Long(0));
		updateAllHistoryVO.setLogfile(" ");
		updateAllHistoryVO.setAppserverJndi(jbossContextUrl);
		updateAllHistoryVO.setJobTypeCode(String.valueOf(9));
		if (item.getIsMasterRepItem()) {
			job.setBmasterRepository(repo.getMasterRepository());
			updateAllHistoryVO.setBmasterRepository(repo.getMasterRepository());
			item.setRepositoryId(repo.getMasterRepository().getRepositoryId());
		}
		job = jf_.storeJobAndUpdateAllItemsHistory(job, updateAllHistoryVO, item, null, tsConfigs, savedSet, null, null, false, null, null, bs);
		return job.getJobId();
	}
	
	
	public Long findAndReplace(Long repositoryId, String searchValue, String replaceValue, List<Long>itemIdList, Long textSearchConfigId, Long savedSetId, List<Long>attrIdList, RestConstants.SearchAndReplaceAction action, RestConstants.SearchAndReplaceOption option, Bsession bs) throws Exception{
		Long jobId = null;
		
		//1. repo
		MasterDetailObject repo  = rf_.getMasterDetail(repositoryId, bs);
		if (repo == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		//2. attribute
		ArrayList<BformatAttr> selectedFormatAttrList = new ArrayList();
		if (attrIdList != null){
			for (Long attrId : attrIdList){
				BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
				selectedFormatAttrList.add(formatAttr);
			}
		}
		
		if (itemIdList != null && itemIdList.size() != 0){ //selected items
			if(action == RestConstants.SearchAndReplaceAction.REPLACE_ONLY){
				doReplaceSelectedItems(repo,searchValue, replaceValue, itemIdList,selectedFormatAttrList, option, bs);
			}
			return null;
		}
		
		//all search
		BtextSearchConfig textSearchConfig = null;
		if (replaceValue == null || replaceValue.equals(""))
			replaceValue = "[Clear]";
		
		//create repoitem and go to update all
		if (action == RestConstants.SearchAndReplaceAction.REPLACE_ONLY){
			CustomRepositoryItem item = new CustomRepositoryItem();
			item.setIsMasterRepItem(true);
			item.setMasterDetailObject(repo);			
			HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
			Iterator<BformatAttr> selectedFormatAttrIterator = selectedFormatAttrList.iterator();
			String sysId = "";
			while (selectedFormatAttrIterator.hasNext()){
				BformatAttr formatAttr = (BformatAttr) selectedFormatAttrIterator.next();
				sysId = new StringBuilder("F_").append(formatAttr.getFormatAttrId().toString()).toString();
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(sysId, replaceValue);
				itemMap.put(sysId, formatAttrValue);
			}
			item.setItemMap(itemMap);
			int jobType = 5;
			List<Long> textSearchConfigIdList = new ArrayList<Long>();
			textSearchConfigIdList.add(textSearchConfigId);
			jobId = createUpdatAllJob(jobType, item, repo, textSearchConfigIdList, savedSetId, bs);
			
			return jobId;
		}
		//2. Job
    	Bjob job = new Bjob();
		Timestamp ts = new Timestamp(System.currentTimeMillis());
    	job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(29));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);
		//Additinonal Data
		try{
			HashMap<String, String> addHash = new HashMap<String, String>();
			addHash.put("SEARCH_VALUE", searchValue);
			addHash.put("REPLACE_VALUE", replaceValue);
			addHash.put("SEARCH_ALL_SUBSET", "2");
			//2.1 selected formatattrIDList
			Iterator<BformatAttr> selectedFormatAttrIterator = selectedFormatAttrList.iterator();
			while (selectedFormatAttrIterator.hasNext()){
				BformatAttr formatAttr = (BformatAttr) selectedFormatAttrIterator.next();
				addHash.put(new StringBuilder("F_").append(formatAttr.getFormatAttrId().toString()).toString(), formatAttr.getFormatAttrId().toString());
			}
			//2.2 txtsearchconfig
			if (textSearchConfig != null && textSearchConfig.getBtextSearchConfigAttrs() != null){
				String textSearchConfigIdStr = "0";
				if (textSearchConfig.getTextSearchConfigId() != null)
					textSearchConfigIdStr = textSearchConfig.getTextSearchConfigId().toString();
				addHash.put("REPLACE_ALL_UI_TXT_SEARCH_CONFIG", textSearchConfigIdStr);
				//op
				String textSearchConfigOp = "";
				if (textSearchConfig.getAndOrInd() != null)
					textSearchConfigOp = textSearchConfig.getAndOrInd().toString();
				addHash.put("REPLACE_ALL_UI_TXT_SEARCH_OP_CONFIG", textSearchConfigOp);
				
				Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
				BtextSearchConfigAttr tsca;
				String attrValuesStr = "";
				int num = 0;
				while (iter.hasNext()) {
					tsca = (BtextSearchConfigAttr)iter.next();
					String textSearchConfigAttrIdStr = "0";
					String linkRelationshipIdStr = "0";
					String formatAttrIdStr = "0";
					String itemStateColumnStr = "0";
					if (tsca.getTextSearchConfigAttrId() != null) {
						textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
					}
					if (tsca.getBlinkRelationship() != null && tsca.getBlinkRelationship().getLinkRelationshipId() != null && tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0) {
						linkRelationshipIdStr = tsca.getBlinkRelationship().getLinkRelationshipId().toString();
					}
					if (tsca.getBformatAttr() != null && tsca.getBformatAttr().getFormatAttrId() != null && tsca.getBformatAttr().getFormatAttrId().intValue() > 0) {
						formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
					}
					if (tsca.getItemStateColumn() != null && tsca.getItemStateColumn().intValue() != 0) {
						itemStateColumnStr = tsca.getItemStateColumn().toString();
					}
					String searchTypeCodeStr = "-1";
					if (tsca.getSearchTypeCode() != null) {
						searchTypeCodeStr = tsca.getSearchTypeCode().toString();
					}
					String searchValueTypeStr = "";
					if (tsca.getSearchValueType() != null) {
						searchValueTypeStr = new StringBuilder("_SVT_").append(tsca.getSearchValueType()).append("_SVT_").toString();
					}
					attrValuesStr = new StringBuilder(String.valueOf(textSearchConfigAttrIdStr)).append(";").append(linkRelationshipIdStr).append("-").append(formatAttrIdStr).append("+").append(itemStateColumnStr).append(":").append(searchValueTypeStr).append(searchTypeCodeStr).append(",").append(tsca.getDefaultValue()).toString();
					if (tsca.getSearchTypeCode() != null && tsca.getSearchTypeCode().intValue() == 22) {
						attrValuesStr = new StringBuilder(String.valueOf(attrValuesStr)).append("&").append(tsca.getDefaultValue2()).toString();
					}
					
					addHash.put(new StringBuilder("REPLACE_ALL_UI_TXT_SEARCH_CONFIG_ATTR_VALUES_").append(num).toString(), attrValuesStr);
					num++;
				}
			}			
			//3. Saved Set
			BsavedSet savedSet = null;
			if (savedSetId != null){
				savedSet = saf_.getSavedSet(savedSetId, bs);
				if (savedSet == null)
					throw new ObjNotFoundException("Savedset", savedSetId);
			}
			if (savedSet != null && savedSet.getSavedSetId() != null){
				addHash.put("_SAVED_SET_ID", savedSet.getSavedSetId().toString());
			}
			String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
			job.setAdditionalXmlData(addXML);
		}catch (Exception e){
			job.setAdditionalXmlData(new String());
		}
		
		
		BjobHistory replaceAllHistoryVO = new BjobHistory();
		replaceAllHistoryVO.setJobDate(ts);
		replaceAllHistoryVO.setUserLogin(bs.getBuser().getLogin());
		replaceAllHistoryVO.setUserId(bs.getBuser().getUserId());
		replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_QUEUE);
		replaceAllHistoryVO.setNumInserts(new Long(0));
		replaceAllHistoryVO.setNumUpdates(new Long(0));
		replaceAllHistoryVO.setNumDeletes(new Long(0));
		replaceAllHistoryVO.setNumErrors(new Long(0));
		replaceAllHistoryVO.setProcessingCount(new Long(0));
		replaceAllHistoryVO.setTotalItems(new Long(0));
		replaceAllHistoryVO.setLogfile(" ");
		replaceAllHistoryVO.setJobTypeCode(Integer.toString(29));
		job.setBmasterRepository(repo.getMasterRepository());
		replaceAllHistoryVO.setBmasterRepository(repo.getMasterRepository());	
		job = jf_.storeJobAndJobHistory(job, replaceAllHistoryVO, bs);
		jobId = job.getJobId();
		return jobId;		
		
	}
	private void doReplaceSelectedItems(MasterDetailObject repo, String searchValue, String replaceValue, List<Long> itemIds,ArrayList<BformatAttr> selectedFormatAttrList, RestConstants.SearchAndReplaceOption option, Bsession bs) throws Exception{
        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
        new OrderedHashMap<>();
        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(repo.getMasterRepository().getBprofile(), bs);
        boolean curItemTaxOwnerMatchUserIdFlag = false;
        AttrSecurityObject aso = null;
        long noUpdatePermissionCount = 0;
		for (Long itemId : itemIds){
		   CustomRepositoryItem curItem = rdf_.getItem(itemId, repo, bs);
		   if (curItem == null)
			   throw new ObjNotFoundException("Item", itemId);
		   Iterator<BformatAttr> selectedFormatAttrIterator = selectedFormatAttrList.iterator();
			String sysId = "";
			HashMap<String, CustomFormatAttrValue> updatedItemMap = new HashMap<String, CustomFormatAttrValue>();
			HashMap<String, CustomFormatAttrValue> curItemMap = curItem.getItemMap();
			curItemTaxOwnerMatchUserIdFlag = true;
			noUpdatePermissionCount = 0;
			while (selectedFormatAttrIterator.hasNext()){
				BformatAttr formatAttr = (BformatAttr) selectedFormatAttrIterator.next();
				if (!curItemTaxOwnerMatchUserIdFlag) {
					if (attrSecurityMap != null) {
				        aso = (AttrSecurityObject)attrSecurityMap.get(formatAttr.getFormatAttrId());
					}
					if (aso != null && !aso.getCanWrite() && aso.getCanOwnerWrite()) {
						noUpdatePermissionCount++;
						continue;
					}
				}
				sysId = new StringBuilder("F_").append(formatAttr.getFormatAttrId().toString()).toString();
				CustomFormatAttrValue  formatAttrValue = null;
				if(option == RestConstants.SearchAndReplaceOption.REPLACE){
				    formatAttrValue = new CustomFormatAttrValue(sysId, replaceValue);
				}
				else{//IGNORE CASE
				    formatAttrValue = (CustomFormatAttrValue) curItem.getItemMap().get(sysId);
				    if (formatAttrValue != null && formatAttrValue.getValue() != null && !formatAttrValue.getValue().equals("")){
				        formatAttrValue.setValue(formatAttrValue.getValue().replaceAll(new StringBuilder("(?i)").append(searchValue).toString(), replaceValue));
				    }
				}
			    updatedItemMap.put(sysId, formatAttrValue);
			    curItemMap.put(sysId, formatAttrValue);							    
			}
			if (selectedFormatAttrList.size() != noUpdatePermissionCount) {
    			curItem.setItemMap(updatedItemMap);
    			try {
    				curItem = RepositoryItemFacade.getInstance().storeItem(curItem, (envMgr.isAllowEventHandlerForRepo(repo.getEventHandlerProfile())), bs);
    				getLogger().info(new StringBuilder("The value of curItem in doReplaceSelectedItems() is -").append(curItem.getRepositoryId()).toString());				
    			}catch (Exception ex){
    				throw ex;
    			}
    			if (curItem != null) {
    				curItem.setItemMap(curItemMap);
    			}
    			try {
    				baseCatalog.validateItem(curItem, repo, bs);
    			} catch (Exception ex) {
    				throw ex;
    			}
			}
		}
	}

	/**
	 * Exports items with the publish template when a template context or publish ID is given,
	 * otherwise without a template.
	 * @param itemExportParam
	 * @param bs
	 * @return the export job ID
	 * @throws InvalidParamException if neither a template nor a repository ID is given
	 */
	public Long exportItems(ItemExportParamDTO itemExportParam, Bsession bs) throws Exception {	
		Long jobId = null;
		if (itemExportParam.getPubContextId() != null || itemExportParam.getEnablePubId() != null){
			jobId = exportItemWithTemplate(itemExportParam, bs);
		}else{
			if (itemExportParam.getRepositoryId() == null)
				throw new InvalidParamException("Either Publish template ID or repository ID is required");
			jobId = exportItemWithoutTemplate(itemExportParam, bs);
		}
		return jobId;
	}

}
