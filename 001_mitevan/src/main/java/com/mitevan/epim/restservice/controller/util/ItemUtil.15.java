package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemHistoryDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class ItemUtil extends BaseUtil { 

	   private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	   private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	   private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	   private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
	   private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();
	   private  SavedSetFacade saf_ =SavedSetFacade.getNewInstance();
	   private JobsFacade jf_ = JobsFacade.getInstance();
	   private WorkFlowFacade wf_ =WorkFlowFacade.getInstance();
	   
	   private static String getUserLogin(Long userId, Bsession bs) throws Exception {
	      String login = "";
	      Buser user =  AdminFacade.getInstance().getUser(userId, false, bs);
	      login = user.getLogin();
	      return login;
	   }
	   
	   /***
	    *  returns a list of item history
	    */
	   public PagedArrayListDTO<ItemHistoryDTO> getItemAuditHistoryList(Long repositoryId, String start, 
	         String end, Long who, String modifyAction, Long page, Long pageSize, 
	         Long formatAttrId, Long operator, String searchValue, String sortBy, 
	         boolean sortAsc, Bsession bs) throws Exception {
	      new JSONObject();
	      // A null page size or page number becomes 0 and is passed on as such.
	      long rpg = (pageSize != null  && !"".equals(pageSize)) ? Long.valueOf(pageSize).intValue() : 0; 
	      long cpage = (page != null  && !"".equals(page)) ? Long.valueOf(page).intValue() : 0; 
	      Date startDate = null;
	      // A null or empty date leaves that bound null; a non-empty string must match the
	      // controller input format or parse throws.
	      if(start != null && start.length() != 0){
	    	  startDate = ControllerUtil.getInputDateFormat().parse(start);
	      }
	      Date endDate = null;
	      if(end != null && end.length() != 0){
	    	  endDate = ControllerUtil.getInputDateFormat().parse(end) ;
	      }
	      
	      getHeaderAuditHistoryAttrs(repositoryId, bs);
	 
	      PagedArrayList<BrepositoryItemHistory> auditList = rif_.getPagedAuditList(repositoryId, modifyAction, 
	            startDate, endDate, who, formatAttrId, operator, searchValue, new Long(cpage), new Long(rpg), sortBy, sortAsc, bs);
	      PagedArrayListDTO<ItemHistoryDTO> objList = ObjCopyUtil.copyObjForItemHistory(auditList, bs);
	      return objList;
	   }
	   
	   /**
	    * Return an OrderedHashMap containing the summary BformatAttr objects
	    * of the repository's own profile, followed by any primary key attributes
	    * not already contained.
	    * @param repoId
	    * @param bs
	    * @return
	    * @throws Exception
	    */
	   private OrderedHashMap<Long, BformatAttr> getHeaderAuditHistoryAttrs(Long repoId, 
	         Bsession bs) throws Exception{
	      // Summary attributes keep the order of the summary map's key list, and primary keys are
	      // appended after them in array order.
	      OrderedHashMap<Long, BformatAttr> sumMap = new OrderedHashMap<Long, BformatAttr>();
	      MasterDetailObject repoObj =  rf_.getMasterDetail(repoId, bs);         
	      Iterator<Long> iterator = repoObj.getSummeryAttrMap().getKeyList().iterator();
	      while (iterator.hasNext()) {
	         Long id = iterator.next();
	         BformatAttr fa = (BformatAttr) repoObj.getSummeryAttrMap().get(id);
	         // Summary attributes inherited from another profile are left out; only those of the
	         // repository's own profile are kept.
	         if(fa.getBprofile().getProfileId().equals(repoObj.getMasterRepository().getBprofile().getProfileId())){
	            sumMap.put(fa.getFormatAttrId(), fa);	          
	         }
	      }
	      
	      BformatAttr[] pkList = repoObj.getPrimaryKeyList();
	      for (int i = 0; i < pkList.length; i++) {
	    	// Avoid duplicate primary keys in list.
				if(!sumMap.containsKey(pkList[i].getFormatAttrId())){
					sumMap.put(pkList[i].getFormatAttrId(), pkList[i]);
				}
	      }
	      return sumMap;
	   }
	   
	   /**
		 * @param repositoryId
		 * @param itemIdList
		 * @param textSearchConfigId
		 * @param savedSetId
		 * @param bs
		 * @return
		 * @throws Exception
		 */
		public Long createCloneJob(Long repositoryId, ArrayList<Long> itemIdList, Long textSearchConfigId, Long savedSetId, Bsession bs)throws Exception{
	         Long jobId = null;
	   		MasterRepositoryObject masterRepo = null;
	   		if (repositoryId != null && repositoryId.intValue() > 0) {
	   			masterRepo = rf_.getMasterRepository(
	   					repositoryId, bs);
	   			if (masterRepo == null) {
	   				throw new ObjNotFoundException("Repository", repositoryId);
	   			}
	   		}else {
	   			throw new InvalidParamException(	
	   					"Repository " + repositoryId + " is invalid.");
	   		}
	         // A null or zero clone indicator blocks cloning; any other value allows it.
	         if(masterRepo.getMasterRepository().getCloneActionInd() == null
	               || masterRepo.getMasterRepository().getCloneActionInd().longValue() == 0){
	            throw new InvalidParamException("Clone action is not allowed for repository with id " +repositoryId);
	         }
	         
	         BimportConfig repoCloneImportConfig = null;
	         // Only the first config returned is used; an empty or null list ends in the exception
	         // below.
	         ArrayList<BimportConfig> liteImportConfigList = ImportConfigFacade.getInstance().getLiteImportConfigListForReposCloneConfig(masterRepo.getMasterRepository().getRepositoryId(),String.valueOf(5),bs);		
				if(liteImportConfigList !=null && liteImportConfigList.size() > 0){
					repoCloneImportConfig = liteImportConfigList.get(0);
				}
				 String srcRepoSavedSetName ="";
				 if(repoCloneImportConfig == null)
					 throw new InvalidParamException("No clone config is set for repository with id "+repositoryId);
	         Long repoCloneImportConfigId = repoCloneImportConfig.getImportConfigId();
	         boolean allowTriggers = false;
	         // Without item ids the job runs over the optional search config and saved set; when
	         // both ids are null the job gets an empty search list and a null saved set.
	         if(itemIdList == null || itemIdList.size() == 0){
	            BtextSearchConfig textSearchConfig = null;
	            if(textSearchConfigId != null){
	               textSearchConfig = tsf_.getTextSearchConfigById(textSearchConfigId, bs);
	               if(textSearchConfig == null){
	                  throw new ObjNotFoundException("Search Config", textSearchConfigId);
	               }
	            }
	            BsavedSet savedSet = null;
	            if(savedSetId != null){
	   				savedSet = saf_.getSavedSet(savedSetId, bs);
	   				if (savedSet == null) {
	   					throw new ObjNotFoundException("Savedset", savedSetId);
	   				}
	            }
	            
	            if(savedSet != null){
	               srcRepoSavedSetName = savedSet.getName();
	            }
	            
	            ArrayList<BtextSearchConfig> tsConfigList = new ArrayList<BtextSearchConfig>();
	            if(textSearchConfig != null){
	               tsConfigList.add(textSearchConfig);
	            }
	            jobId = jf_.createCloneJob(masterRepo.getMasterRepository(), tsConfigList, savedSet, allowTriggers, repoCloneImportConfigId, bs);
	         }else{
	            // Unknown ids are rejected here, before the temporary saved set is stored, so a
	            // bad request leaves no saved set behind.
	            validateItemIdList(repositoryId, itemIdList, bs);
	            
	            //create a temporary savedSet and assign items to the savedset
         	   BsavedSet savedSet = new BsavedSet();
         	   ArrayList<Long> repoIdList = new ArrayList<Long>();
	          	repoIdList.add(masterRepo.getMasterRepository().getMasterRepositoryId());
	          	  
	              srcRepoSavedSetName = "Temp_Clone_Records_Line6361" + System.currentTimeMillis();
	              savedSet.setBuser(bs.getBuser());
	              savedSet.setSharedInd(new Long(0)); 
	              savedSet.setName(srcRepoSavedSetName);
	              savedSet.setDescription(srcRepoSavedSetName);
	              savedSet.setTemporaryInd(new Long(1)); 
	              savedSet.setBmasterRepository(masterRepo.getMasterRepository()); 
	              savedSet.setTemporaryInd(new Long(1)); 
	              
	              // The stored saved set replaces the local one so that its generated id can be
	              // used below.
	              savedSet = saf_.storeSavedSet(savedSet, repoIdList, bs);
	              
	              if(savedSet == null){
	                 throw new InvalidParamException("Fail to create a savedset for the selected records.");
	              }
	              
	              if(savedSet != null && itemIdList != null && !itemIdList.equals("")){
	         		   // Items must be in the saved set before the job is defined, because the job
	         		   // is given the saved set rather than the id list.
	         		   saf_.addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), bs);
	         		   jobId = jf_.createCloneJob(masterRepo.getMasterRepository(), new ArrayList<BtextSearchConfig>(), savedSet, allowTriggers, repoCloneImportConfigId, bs);
	         	   }            
	         }
	         
	         return jobId;
	   }

	   /**
	    * Return true if the list is null or empty, false if all item ids are valid.
	    * Throws InvalidParamException if invalid items are found.
	    * @param repositoryId
	    * @param itemIdList
	    * @param bs
	    * @throws Exception
	    */
	   private boolean validateItemIdList(Long repositoryId, List<Long> itemIdList, Bsession bs) throws Exception{	      
	      // An empty or null list is accepted without querying the repository.
	      if(itemIdList == null || itemIdList.size() == 0){
	         return true;
	      }
	      // Returned ids are those from the request that the repository does not contain.
	      ArrayList<Long> invalidItemIds = rdf_.getItemIdNotInList(repositoryId, itemIdList, bs);
	      if(invalidItemIds != null && invalidItemIds.size() != 0){
	         // Ids are joined with commas and no spaces, e.g. 7 and 9 give "Invalid item ids:
	         // 7,9".
	         String idStr = null;
	         boolean firstOne = true;
	         for (Long id : invalidItemIds) {
	            if(firstOne){
	               idStr = id.toString();
	               firstOne = false;
	            }else{
	               idStr = idStr + "," + id;
	            }
	         }
	         throw new InvalidParamException("Invalid item ids: " + idStr);
	      }
	      return false;
	   }
	   
	   /**
	    * Return the jobId of the promote job.
	    * @param repositoryId
	    * @param itemIdList
	    * @param textSearchConfigId
	    * @param savedSetId
	    * @param promoteType
	    * @param validationType
	    * @param bs
	    * @return
	    * @throws Exception
	    */
	   public Long createPromoteJob(Long repositoryId, ArrayList<Long> itemIdList, Long textSearchConfigId, 
	         Long savedSetId, Long promoteType, Long validationType, Bsession bs) throws Exception{
	      Long jobId =null;
	      MasterRepositoryObject masterRepo = null;
			if (repositoryId != null && repositoryId.intValue() > 0) {
				masterRepo = rf_.getMasterRepository(
						repositoryId, bs);
				if (masterRepo == null) {
					throw new ObjNotFoundException("Repository", repositoryId);
				}
			}else {
				throw new InvalidParamException(	
						"Repository " + repositoryId + " is invalid.");
			}
	      String repoPromoteConfigName = envMgr.getRepoPromoteItemsConfigId(
	            masterRepo.getMasterRepository().getName(), masterRepo.getMasterRepository());
	      String srcRepoSavedSetName ="";
	      String promoteItemType="";
	      PromotionConfigObj promObj = new PromotionConfigObj();
	    	// Promotion options stored as JSON on the repository take precedence; shared config is
	    	// read only when no JSON is stored, defaulting to "1".
	    	if (masterRepo.getMasterRepository().getJsonProperties() != null) {
	    		JsonPropertiesReader.readPromotionJsonProperty(masterRepo.getMasterRepository().getJsonProperties(), promObj);
	    		promoteItemType = promObj.getValidationOptions();
	    		getLogger().config("Value of ValidationOption parameter from DB: " + promoteItemType);
	         promObj = null;
	      } else {
	    		promoteItemType = envMgr.getConfig(
	               "repo.promote.config."+repoPromoteConfigName+".default.validation.option", 
	    				String.valueOf("1"));
	    		getLogger().config("Value of ValidationOption parameter from SharedConfig properties: " + promoteItemType);
	      }
	      // An explicit promoteType of 0, 1 or 2 overrides whatever was read above; any other
	      // value is rejected before any saved set or job is created.
	      if(promoteType != null){ 
	         if(!(promoteType.intValue() == 0
	               || promoteType.intValue() == 1
	               || promoteType.intValue() == 2)
	               ){
	            throw new InvalidParamException("promoteType " + promoteType + " is invalid.");
	         }
	         promoteItemType = promoteType.toString();
	      }
	      // Validation option defaults to "2"; only 0, 1, 2 and 20 are accepted from the caller.
	      String validationJobOption = String.valueOf(2);
	      if(validationType != null){
	         if(!(validationType.intValue() == 0
	               || validationType.intValue() == 1
	               || validationType.intValue() == 2
	               || validationType.intValue() == 20)
	               ){
	       		throw new InvalidParamException("validationType " + validationType + " is invalid.");
	         }
	         validationJobOption = validationType.toString();
	      }
	      if(itemIdList == null || itemIdList.size() == 0){
	         BtextSearchConfig textSearchConfig = null;
	         if(textSearchConfigId != null){
	            textSearchConfig = tsf_.getTextSearchConfigById(textSearchConfigId, bs);
	            if(textSearchConfig == null){
	               throw new ObjNotFoundException("Search Config", textSearchConfigId);
	            }
	         }
	         BsavedSet savedSet = null;
	         if(savedSetId != null){
	            savedSet = saf_.getSavedSet(savedSetId, bs);
	            if (savedSet == null) {
	               throw new ObjNotFoundException("Savedset", savedSetId);
	            }
	         }
	         
	         if(savedSet != null){
	            srcRepoSavedSetName = savedSet.getName();
	         }
	         
	         ArrayList<BtextSearchConfig> tsConfigList = new ArrayList<BtextSearchConfig>();
	         if(textSearchConfig != null){
	            tsConfigList.add(textSearchConfig);
	         }

	         boolean doLogFileWrite = true;
	         int validateAtLevel = 1;

	         jobId = jf_.defineRepoAndLinkedReposPromoteJobs(repoPromoteConfigName, 
	               textSearchConfig, srcRepoSavedSetName, false, promoteItemType, 
	               validationJobOption, doLogFileWrite, validateAtLevel, bs,
	         		masterRepo.getMasterRepository());
	      }else{	        
	         //create a temporary savedSet and assign items to the savedset
	         BsavedSet savedSet = new BsavedSet();
	         ArrayList<Long> repoIdList = new ArrayList<Long>();
	         repoIdList.add(masterRepo.getMasterRepository().getMasterRepositoryId());
	         // The millisecond timestamp suffix keeps names distinct between calls, e.g.
	         // "Temp_Promote_Items_1700000000000".
	         srcRepoSavedSetName = "Temp_Promote_Items_" + System.currentTimeMillis();
	         savedSet.setBuser(bs.getBuser()); 
	         savedSet.setSharedInd(new Long(0)); 
	         savedSet.setName(srcRepoSavedSetName);
	         savedSet.setDescription(srcRepoSavedSetName);
	         savedSet.setTemporaryInd(new Long(1)); 
	         savedSet.setBmasterRepository(masterRepo.getMasterRepository());
	         savedSet = SavedSetFacade.getNewInstance().storeSavedSet(savedSet, repoIdList, bs);
	 
	         ArrayList<BtextSearchConfig> tsConfigList = new ArrayList<BtextSearchConfig>();
	         // When storeSavedSet returns null, no items are added and no job is defined, so the
	         // method returns null instead of throwing as createCloneJob does.
	         if(savedSet != null && itemIdList != null && !itemIdList.equals("")){
	            SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList, savedSet.getSavedSetId(), bs);
	         
	   	      boolean doLogFileWrite = true;
	   	      int validateAtLevel = 1;
	            // The temporary saved-set path passes no search config and true for the flag that
	            // the search path sets to false.
	            jobId = jf_.defineRepoAndLinkedReposPromoteJobs(repoPromoteConfigName, 
	                  null, srcRepoSavedSetName, true, promoteItemType, 
	                  validationJobOption, doLogFileWrite, validateAtLevel, bs,
	            		masterRepo.getMasterRepository());
	         }
	      }
	      return jobId;
	   }

	   /**
	    * Rollback the record with the itemId.
	    * @param itemId
	    * @param rollbackDateStr
	    * @param bs
	    * @throws Exception
	    */
	   public ItemDTO rollbackItem(Long itemId, String rollbackDateStr, Bsession bs) throws Exception {

	      Date rollbackDate =null;
	      // A null or empty date string passes a null rollback date to the facade.
	      if(rollbackDateStr != null && rollbackDateStr.length() != 0){
	    	 rollbackDate = ControllerUtil.getInputDateFormat().parse(rollbackDateStr);
	      }
	      CustomRepositoryItem newItem = rif_.rollbackItem(itemId, rollbackDate, true, bs);
	      ItemDTO obj = ObjCopyUtil.copyObj((CustomRepositoryItem)newItem, null, false, false);
	   
	     return obj;
	   }

	   /**
	    * Sets the validation level of the records selected.
	    * When no item ids are given, an update job is created for the
	    * search configs or saved set and its id is returned.
	    * 
	    * @param repositoryId
	    * @param validationLevel
	    * @param itemIdList
	    * @param textSearchConfigIdList
	    * @param savedSetId
	    * @param bs
	    * @throws Exception
	    */
	   public Long setValidationLevel(Long repositoryId, Long validationLevel,
	         List<Long> itemIdList, List<Long> textSearchConfigIdList, Long savedSetId, Bsession bs) throws Exception{
	         Long jobId = null;	      
	         // A repository id that resolves to nothing fails here before any catalog or item
	         // work.
	         MasterDetailObject repo =  rf_.getMasterDetail(repositoryId, bs);   
	         
	      	if(repo == null){
	      		throw new ObjNotFoundException("Repository", repositoryId);	         
	         }
	         BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(repo.getMasterRepository().getBprofile(), bs);
	         
	         // With item ids each item is updated and validated immediately and null is returned;
	         // no job is created.
	         if(itemIdList != null && itemIdList.size() != 0){	            	           
	            for (Long itemId : itemIdList) {
	            	// Items are loaded one at a time, so a failure part way leaves earlier items
	            	// already updated.
	            	CustomRepositoryItem item =  rdf_.getItem(itemId, repo, bs);
	               
	               item.setValidationLevelInd(validationLevel);	              
	               RepositoryItemFacade.getInstance().updateItemStatus(item, bs);

	          		 // Items whose workflow state is 0 have their work items removed before
	          		 // validation.
	          		 if(item.getWorkflowState() != null && item.getWorkflowState().longValue() == 0){
	           		  wf_.deleteWorkItemsByItemId(item.getItemId(), bs);
	          		 }
	          		 baseCatalog.validateItem(item, repo, true, true, false, true, bs);
	            }
	            return jobId;
	         }
	         // Without item ids the change is applied by a job over the search configs or saved
	         // set, using the item model below as the template.
	         int jobType = 9;
	         CustomRepositoryItem itemModel = new CustomRepositoryItem();	
	         itemModel.setValidationLevelInd(new Long(validationLevel.longValue())); 
	         itemModel.setWorkflowState(null); 
	         itemModel.setRecordState(null); 
	         itemModel.setProductionState(null);
	         itemModel.setMessageId(null);		            
	         itemModel.setTransactionId(null);         
	         itemModel.setStateUpdateMsg(null);
	         // The template carries the time the job was defined, not the time each item is
	         // updated.
	         itemModel.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));	         
	         jobId = createUpdatAllJob(jobType, itemModel, repo, textSearchConfigIdList, savedSetId, bs);
	         
	         return jobId;
	   }
	   
		
		/**
		 * @param repositoryId
		 * @param recordState
		 * @param workFlowState
		 * @param globalInd
		 * @param securityContext
		 * @param statusText
		 * @param itemIdList
		 * @param textSearchConfigIdList
		 * @param savedSetId
		 * @param bs
		 * @return
		 * @throws Exception
		 */
		public Long setItemStates(Long repositoryId, Long recordState, Long workFlowState, Boolean globalInd, Long securityContext,
				String statusText, List<Long> itemIdList, List<Long> textSearchConfigIdList, Long savedSetId, Bsession bs) throws Exception{
			// At least one state must be supplied; statusText, globalInd and securityContext alone
			// are not enough to change anything.
			if(recordState == null && workFlowState == null){
				throw new InvalidParamException("RecordState or workFlowState should be not null.");
			}
			MasterDetailObject repo = rf_.getMasterDetail(repositoryId, bs);
			if(repo == null){
				throw new ObjNotFoundException("Repository", repositoryId);
		    }
			boolean isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser(), bs);
			boolean isSecurityContextChanged = false;
			// Security context is touched only when the caller is the system user, globalInd is
			// supplied and the repository's security context indicator is exactly 1; otherwise
			// securityContext is ignored in both paths.
			if(isSystemUser && globalInd != null
					&& (repo.getMasterRepository().getSecurityContextInd() != null
					&& repo.getMasterRepository().getSecurityContextInd().intValue() == 1)){
				isSecurityContextChanged = true;
			}
			
		    if(itemIdList != null && itemIdList.size() > 0){
		    	if(itemIdList != null && itemIdList.size() > 0){
		    		boolean clearWF = false;
		    		if(workFlowState != null && workFlowState.longValue() == 0){
		    			clearWF = true;
		    		}
		    		for (Long itemId : itemIdList) {
		    			CustomRepositoryItem item =  rdf_.getItem(itemId, repo, bs);
		    			if(recordState != null){
		    			   item.setRecordState(recordState);
		    			}
		    			if(workFlowState != null){
		    			   item.setWorkflowState(workFlowState);
		    			}
		    			if(statusText != null){
		    			   item.setStateUpdateMsg(statusText);
		    			}
		    			if(globalInd != null){
		    			   item.setGlobalInd(globalInd? 1:0);
		    			}
		    			item.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
		    			if(isSecurityContextChanged){
		    				// A negative security context clears the stored value to null, and a
		    				// null one also stores null; zero or positive values are stored as
		    				// given. This only happens when the system user, globalInd and
		    				// repository flag checks above all passed.
		    				if(securityContext != null && securityContext < 0){
		    					item.setSecurityContextValue(null);
		    				}else{
		    					item.setSecurityContextValue(securityContext);
		    				}
		    			}
		    			RepositoryItemFacade.getInstance().updateItemStatus(item, bs);
		    			// Work items are deleted only after the item status has been stored, and
		    			// only when the requested workflow state is 0.
		    			if(clearWF){
		    				wf_.deleteWorkItemsByItemId(itemId, bs);
		    			}
		    		}
		    	}else{
		    		throw new InvalidParamException("No records selected");
		    	}
		    	// The per-item path creates no job, so callers get null rather than a job id.
		    	return null;
		    }
			
			// Same job type as the bulk path in setValidationLevel; only the fields set on the
			// template differ.
			int jobType = 9;
			
			CustomRepositoryItem itemModel = new CustomRepositoryItem();	
			itemModel.setRecordState(recordState); 
			itemModel.setWorkflowState(workFlowState); 
			itemModel.setStateUpdateMsg(statusText);
			itemModel.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
			if(globalInd != null){
				itemModel.setGlobalInd(globalInd? 1:0);
			}
			if(isSecurityContextChanged){
				// The bulk template takes securityContext as given, so a negative value here is
				// passed to the job unchanged instead of being turned into null as in the per-item
				// loop.
				itemModel.setSecurityContextValue(securityContext);
			}
			
			Long jobId = createUpdatAllJob(jobType, itemModel, repo, textSearchConfigIdList, savedSetId, bs);
		    
			return jobId;
	   }

	}
