package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.UpdateAllParamDTO;
import com.mitevan.epim.restservice.model.ValidationParamDTO;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.NumberUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds saved-set updates, validation jobs and update-all jobs for item REST calls, and the
 * security context choices for one item. Both job methods only queue a job and return its id.
 */
public class ItemUtil extends BaseUtil {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	private AdminFacade af_ = AdminFacade.getInstance();

	private JobsFacade jf_ = JobsFacade.getInstance();
	/**
	 * Update a saved set
	 * 
	 * @throws Exception
	 */
	public SavedSetDTO updateSavedSet(BsavedSet savedSet, SavedSetDTO savedSetDTO, Bsession bs) throws Exception {
		// With no DTO nothing is stored, and the saved set passed in is converted and returned as
		// it is.
		if (savedSetDTO != null) {
			if (savedSetDTO.getName() == null || savedSetDTO.getName().length() == 0) {
				throw new ObjRequiredException("Saved set name");
			}

			// Keep the existing id across the DTO copy so the store updates this saved set
			// whatever the copy writes to the id field.
			Long savedSetId = savedSet.getSavedSetId();
			DtoCopyUtil.copyObj(savedSetDTO, savedSet, bs);
			savedSet.setSavedSetId(savedSetId);

			ArrayList<Long> repoIdList = new ArrayList<Long>();
			if (savedSetDTO != null && savedSetDTO.getRepoIdList() != null) {
				// Each repository id must resolve. The first unknown id aborts before anything is
				// stored. Duplicate ids are kept as given.
				for (Long repositoryId : savedSetDTO.getRepoIdList()) {
					MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
					if (mro == null) {
						throw new ObjNotFoundException("Repository", repositoryId);
					}
					repoIdList.add(repositoryId);
				}
			}

			// An absent or empty repository list is rejected, so a saved set is never stored
			// without repositories.
			if(repoIdList == null || repoIdList.size() == 0){
				throw new ObjRequiredException("repoIdList");
			}
			
			savedSet = saf_.storeSavedSet(savedSet, repoIdList, true, false, bs);
			savedSet.setSavedSetId(savedSet.getSavedSetId());

		}

		savedSetDTO = ObjCopyUtil.copyObj(savedSet, false);

		return savedSetDTO;

	}
	
	/**
	 * Run validation against all items
	 * 
	 * @throws Exception
	 */
	public Long validateAllItem(Long repositoryId, ValidationParamDTO validationParam, Bsession bs) throws Exception {
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		Bjob job = new Bjob();
		BjobHistory jobHistory = new BjobHistory();

		BmasterRepository masterRepository = rf_.getMasterRepositoryLite(repositoryId, bs);
		if (masterRepository == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		masterRepository.setMasterRepositoryId(repositoryId);

		job.setBmasterRepository(masterRepository);
		jobHistory.setBmasterRepository(masterRepository);

		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(3));
		job.setBatchInd(new Long(1));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setStartTime(ts);

		HashMap<String, String> addHash = new HashMap<String, String>();
		addHash.put("VALIDATIONJOBTYPE", "0");
		addHash.put("VALIDATIONJOBLEVEL", "0");

		// A saved set id of null or 0 selects record option 4. Any other id selects option 5 and
		// must name an existing saved set, whose name rather than id goes into the job data.
		if (!(validationParam.getSavedSetId() == null || validationParam.getSavedSetId() == 0)) {
			addHash.put("VALIDATIONJOBRECORDOPTION", String.valueOf(5));

			BsavedSet ss = SavedSetFacade.getInstance().getSavedSet(new Long(validationParam.getSavedSetId()), bs);
			if (ss == null) {
				throw new ObjNotFoundException("SavedSet", validationParam.getSavedSetId());
			}
			addHash.put("VALIDATIONJOBSAVEDSET", ss.getName());
		} else {
			addHash.put("VALIDATIONJOBRECORDOPTION", String.valueOf(4));
		}

		if(validationParam.getValidationOption()!= null){
			addHash.put("VALIDATIONJOBOPTION", validationParam.getValidationOption().toString());
		}
		
		// Only an indicator of exactly 1 turns dynamic attribute validation on. Null or any other
		// value writes "0".
		if (validationParam.getValidateDynAttrInd() != null && validationParam.getValidateDynAttrInd().intValue() == 1) {
			addHash.put("VALIDATIONJOBDYNATTR", "1");
		} else {
			addHash.put("VALIDATIONJOBDYNATTR", "0");
		}
		if (validationParam.getCorrectionFileInd() != null && validationParam.getCorrectionFileInd().intValue() == 1) {
			// A missing file type defaults to 2. The default is written back into the caller's
			// validationParam.
			if(validationParam.getCorrectionFileTypeCode() == null){
				validationParam.setCorrectionFileTypeCode(2L);
			}
			// Only types 1 and 2 pass, so a correction file request with type 3 fails before any
			// job is built.
			int fileTypeCode = validationParam.getCorrectionFileTypeCode().intValue();
			// only correction file types 1 and 2 are accepted
			if( fileTypeCode == 1 ||
					fileTypeCode == 2 ){
				
			} else {
				throw new InvalidParamException("CorrectionFileTypeCode "+validationParam.getCorrectionFileTypeCode()+" is invalid");
			}
			
			addHash.put("VALIDATIONJOBCORRECTIONFILE", validationParam.getCorrectionFileTypeCode().toString());
		} else {
			addHash.put("VALIDATIONJOBCORRECTIONFILE", "0");
		}
		
		// A missing level defaults to 1 on the caller's object. The accepted range is 1 to 5
		// inclusive.
		if(validationParam.getValidationLevelInd() == null){
			validationParam.setValidationLevelInd(1L);
		}
		
		int validationLevel = validationParam.getValidationLevelInd().intValue();
		
		// validation level must be between 1 and 5
		if(validationLevel >= 1 &&
				validationLevel <= 5){
			
		}else {
			throw new InvalidParamException("ValidationLevelInd "+validationParam.getValidationLevelInd()+" is invalid");
		}
		addHash.put("VALIDATIONJOBREPORTLEVEL", validationParam.getValidationLevelInd().toString());
		
		// The output format key is added only for "1". Any other value leaves the key out.
		if (validationParam.getOutputFileType() != null && validationParam.getOutputFileType().equalsIgnoreCase("1")) {
			addHash.put("VALIDATIONOUTPUTFMT", validationParam.getOutputFileType());
		}

		// Every option key must be in addHash before this point, because the job carries them only
		// as this XML.
		String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
		job.setAdditionalXmlData(addXML);

		// The history starts queued with all counters at zero.
		jobHistory.setLogfile(" ");

		jobHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
		jobHistory.setJobDate(ts);
		jobHistory.setUserLogin(bs.getBuser().getLogin());
		jobHistory.setUserId(bs.getBuser().getUserId());
		jobHistory.setStatus(EPIMConstants.VALIDATION_JOB_QUEUE);
		jobHistory.setNumAttrErrors(new Long(0));
		jobHistory.setNumItemErrors(new Long(0));
		jobHistory.setProcessingCount(new Long(0));
		jobHistory.setTotalItems(new Long(0));
		jobHistory.setNumAttrUpdates(new Long(0));
		jobHistory.setNumItemUpdates(new Long(0));
		jobHistory.setJobTypeCode(Integer.toString(3));
		jobHistory.setFilename(null);

		// The job and its history are stored together. The returned id comes from the stored job.
		job = jf_.storeJobAndValidationHistory(job, jobHistory, bs);

		return job.getJobId();

	}

	
	/**
	 * Update all items in a repository
	 * 
	 * @throws Exception
	 */
	public Long updateAllItem(Long repositoryId, int jobType, UpdateAllParamDTO param, Bsession bs) throws Exception {

		String searchValue = null;
		BsavedSet savedSet = null;

		Long prefId = param.getUserPreferenceId();

		MasterDetailObject masterRepositoryObj = rf_.getMasterDetail(repositoryId, bs);
		if (masterRepositoryObj == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		BmasterRepository masterRepository = masterRepositoryObj.getMasterRepository();

		//process savedSet only if savedSetId != 0
		if(param.getSavedSetId()!=null && param.getSavedSetId()!=0){
			savedSet = saf_.getSavedSet(param.getSavedSetId(), bs);
			if (savedSet == null) {
				throw new ObjNotFoundException("SavedSet", param.getSavedSetId());
			}
		
		}
		
		
		List<BtextSearchConfig> tsConfigList = getTextSearchConfigListFromSearchParam(param, masterRepositoryObj, bs); 

		// separate newValue to xmlMap and nonXMLMap 
		HashMap<String, String> xmlMap = new HashMap<String, String>();
		HashMap<String, String> nonXMLMap = new HashMap<String, String>(); 
		HashMap<String, String> itemData = param.getNewValueHash();
		// A null value map queues a job with no attribute updates. Null keys are skipped.
		if (itemData != null) {
			for (String key : itemData.keySet()) {
				if (key != null) {
					// Keys starting with "F_" or "f_" go to the XML item map. Any other key must
					// pass nonXMLFieldUpdateAllowed, or the whole request fails before a job
					// exists.
					if (key.startsWith("F_") || key.startsWith("f_")) {
						xmlMap.put(key, itemData.get(key));
					} else {
						if (nonXMLFieldUpdateAllowed(key)) {
							nonXMLMap.put(key, itemData.get(key));
						} else {
							throw new InvalidParamException("Non XML Attribute(" + key
									+ ") does not exist or update is not allowed.");
						}
					}
				}
			}
		} 

		SearchCriteria additionalFilter = null;
		if (searchValue == null || searchValue.equals("")) {
			additionalFilter = null;
		}

		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		Bjob job = new Bjob();
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		job.setJobTypeCode(String.valueOf(jobType));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setStartTime(ts);
		job.setBatchInd(new Long(1));
		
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
		updateAllHistoryVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
		updateAllHistoryVO.setJobTypeCode(String.valueOf(jobType));

		updateAllHistoryVO.setBmasterRepository(masterRepository);
		job.setBmasterRepository(masterRepository);

		// item model to hold XML update values
		CustomRepositoryItem itemModel = new CustomRepositoryItem();
		itemModel.setRepositoryId(masterRepository.getRepositoryId());
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		for (String key : xmlMap.keySet()) {
			CustomFormatAttrValue cfav = new CustomFormatAttrValue(key, xmlMap.get(key));
			itemMap.put(key, cfav);
		}
		itemModel.setItemMap(itemMap);
		// Non-XML values are applied only when present, and the returned model replaces itemModel.
		if (nonXMLMap != null && nonXMLMap.size() != 0) {
			itemModel = setItemStatusValues(itemModel,nonXMLMap);
		}

		BsavedSet savedSetUsedToAddAllItems = null;
		boolean sendToWorkFlow = false;

		String workflowPropMapJSONStr = null;

		job = jf_.storeJobAndUpdateAllItemsHistory(job, updateAllHistoryVO, itemModel, prefId, tsConfigList,
				savedSet, additionalFilter, savedSetUsedToAddAllItems, sendToWorkFlow, workflowPropMapJSONStr, param.getNamedEventIdList(), bs);

		return job.getJobId();
	}

	/**
	 * Returns the Security Context Value List For an Item
	 * 
	 */
	public ArrayList<LabelValueDTO> getSecurityContextValueListForItem(Long itemId, Bsession bs) {

		ArrayList<LabelValueDTO> list = new ArrayList<LabelValueDTO>();

		// Any exception ends the lookup and returns the list built so far, possibly with no
		// default flagged.
		try {

			Long securityContextValue = null;
			boolean findUser = false;

			String nullValue = envMgr.getMessageByLocale(
					"item.status.security.context.value.null", bs, "No Security Context");

			// The first entry is always the "no security context" choice, with the fixed id
			// -999999.
			list.add(new LabelValueDTO(nullValue, new Long("-999999"),null));
			// Retrieve a list of Buser objects to build the list
			ArrayList<Buser> userList = (ArrayList<Buser>) com.mitevan.epim.shared.facade.AdminFacade.getInstance()
					.getUserList(bs, "login");
			// Users without a security context value are left out. Labels read "login-value".
			for (Buser buser : userList) {
				if (buser.getSecurityContextValue() != null) {
					String label = buser.getLogin() + "-" + buser.getSecurityContextValue();
					LabelValueDTO labelValueDTO = new LabelValueDTO(label, buser.getSecurityContextValue(),null);
					list.add(labelValueDTO);
				}

			}

			// The default starts as the item creator's security context value.
			BmasterRepositoryItem item = rdf_.getItem(itemId, bs);
			Buser createUser = af_.getUser(Long.valueOf(item.getCreatedBy().longValue()), false, bs);
			securityContextValue = createUser.getSecurityContextValue();

			// If the item's value differs from the creator's, the first user holding the item's
			// value is used instead. With no such user, the creator's value stays.
			if (NumberUtility.compareLong(createUser.getSecurityContextValue(), item.getSecurityContextValue()) == 0) {
				securityContextValue = createUser.getSecurityContextValue();
			} else {
				findUser = true;
			}

			if (findUser) {
				for (Buser buser : userList) {
					if (NumberUtility.compareLong(buser.getSecurityContextValue(), item.getSecurityContextValue()) == 0) {
						securityContextValue = buser.getSecurityContextValue();
						break;
					}

				}
			}

			if (securityContextValue != null) {

				// Only the first entry whose id matches is flagged as default, even if several
				// users share the value.
				for (LabelValueDTO labelValue : list) {
					if (labelValue.getId1() != null
							&& labelValue.getId1().intValue() == securityContextValue.intValue()) {
						labelValue.setDefaultInd(true);
						break;
					}

				}

			}

		} catch (Exception e) {
		}

		return list;
	}

}
