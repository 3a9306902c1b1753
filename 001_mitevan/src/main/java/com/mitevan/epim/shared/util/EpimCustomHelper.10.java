package com.mitevan.epim.shared.util;
import com.mitevan.epim.ejb.stateless.RepositorySSBRemote;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.DependentJobList;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.webservice.Repository;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build job records and their history rows, submit them through the facades,
 * and convert repository models for the web-service layer.
 */
public class EpimCustomHelper {


	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	

	/**
	 * Creates and submits a validation job.
	 *
	 * @param curSession the users session
	 * @return Bjob the validation job
	 */
	public static Bjob makeValidationJob(Bsession curSession, Long repositoryId, String validationJobOption, String validationJobRecordOption,
		String validationJobType, String savedSetId, String validateDynAttrInd, String correctionFileInd,
		String correctionFileTypeCode, String reportValidationLevel,  DependentJobList dependentJobList) throws CatalogException
	{
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Bjob job = new Bjob();
		BjobHistory validationHistoryVO = new BjobHistory();
		BmasterRepository masterRepository = new BmasterRepository();
        masterRepository.setMasterRepositoryId(repositoryId);
		job.setBmasterRepository(masterRepository);
		validationHistoryVO.setBmasterRepository(masterRepository);
		
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		// Job type 3 must match the code set on the history row below.
		job.setJobTypeCode(String.valueOf(3));
		job.setBatchInd(new Long(1));

		job.setStatus(new Long(0)); // waiting job
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(curSession.getBuser().getUserId());
		job.setStartTime(ts);
		
		// Construct dependent jobs, if any
		if (dependentJobList != null && 
			dependentJobList.getDependentJobs() != null &&
			dependentJobList.getDependentJobs().size() > 0) {
			// Dependent jobs are serialized only for a non-empty list. Otherwise the field is left
			// unset.
			String dependentJobJsonStr = dependentJobList.toJSONString();
			System.err.println("dependentJobJsonStr = " + dependentJobJsonStr);
			job.setDependentJobs(dependentJobJsonStr);
		}

		
		try{
			HashMap<String, String> addHash = new HashMap<String, String>();
			addHash.put("VALIDATIONJOBTYPE", validationJobType);
			addHash.put("VALIDATIONJOBLEVEL", validationJobType);
			addHash.put("VALIDATIONJOBRECORDOPTION", validationJobRecordOption);
			// Record option "5" also records the saved set's name. If the lookup fails, the name
			// stays "" and the job is still built.
			if (String.valueOf(5).equals(validationJobRecordOption)){
				String savedSetName = "";
				try{
					BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(new Long(savedSetId), curSession);
					savedSetName = savedSet.getName();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				addHash.put("VALIDATIONJOBSAVEDSET", savedSetName);
								
			}
			addHash.put("VALIDATIONJOBOPTION", validationJobOption);
			if (validateDynAttrInd != null && validateDynAttrInd.equals("1") )
				addHash.put("VALIDATIONJOBDYNATTR", "1");
         	else
         		addHash.put("VALIDATIONJOBDYNATTR", "0");
			
			addHash.put("VALIDATIONJOBCORRECTIONFILE", "0"); //none
			// The correction file type code is written only when the indicator is "1". Otherwise
			// the "0" above stands.
			if (correctionFileInd != null && correctionFileInd.equals("1") )
				addHash.put("VALIDATIONJOBCORRECTIONFILE", correctionFileTypeCode);
			
			addHash.put("VALIDATIONJOBREPORTLEVEL", reportValidationLevel);
			String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash); 
			job.setAdditionalXmlData(addXML);
		}catch(Exception e){
			// A failure building the additional data does not stop the submission. The job is
			// stored with an empty string.
			job.setAdditionalXmlData(new String());
		}

		validationHistoryVO.setLogfile(" ");
		validationHistoryVO.setAppserverJndi(epimEnvMgr.getConfig("jboss.context.url"));
		validationHistoryVO.setJobDate(ts);
		validationHistoryVO.setUserLogin(curSession.getBuser().getLogin());
		validationHistoryVO.setUserId(curSession.getBuser().getUserId());
		validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_QUEUE);
		validationHistoryVO.setNumAttrErrors(new Long(0));
		validationHistoryVO.setNumItemErrors(new Long(0));
		validationHistoryVO.setProcessingCount(new Long(0));
		validationHistoryVO.setTotalItems(new Long(0));
		validationHistoryVO.setNumAttrUpdates(new Long(0));
		validationHistoryVO.setNumItemUpdates(new Long(0));
	
		validationHistoryVO.setJobTypeCode(Integer.toString(3));

		validationHistoryVO.setFilename(null);
		// The stored job returned by the facade replaces the local instance.
		job =  JobsFacade.getInstance().storeJobAndValidationHistory(job, validationHistoryVO, curSession);

		return job;
	}

	


/**
 * @param curSession	
 * @throws Exception
 * makes a job to export a repository to a file  
 * if savedSetId is passed the SavedSet will be used;
 * if itemIds are passed a temporary SavedSet holding them will be used
 */
public static Bjob makeExportRecodesToFileJob(Bsession curSession, BmasterRepository repo, String exportFileName, String fileFormat,
		String userPrefId, String savedSetId, String itemIds, List<BtextSearchConfig> textSearchConfigList, 
		String exportLinkItemsInd, String separateFilesForDynAttrsInd, String transmitId, 
		boolean createZipFileFlag, DependentJobList dependentJobList,
		HashMap extraParamMap)	throws Exception 
{

		Bjob job = new Bjob();
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		job.setBmasterRepository(repo);

		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		// Job type 12 must match the code set on the export history row.
		job.setJobTypeCode(String.valueOf(12));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(curSession.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);

		// Construct dependent jobs, if any
		if (dependentJobList != null && 
			dependentJobList.getDependentJobs() != null &&
			dependentJobList.getDependentJobs().size() > 0) {
			String dependentJobJsonStr = dependentJobList.toJSONString();
			System.err.println("dependentJobJsonStr = " + dependentJobJsonStr);
			job.setDependentJobs(dependentJobJsonStr);
		}

		if (transmitId != null && transmitId.length() > 0) {
			try {
				// A non-numeric transmitId is swallowed, and the transmit indicator is left as the
				// new Bjob had it.
				job.setTransmitFileInd(new Long(transmitId));
			} catch (Exception e) { /* ignore */ }
		} else {
			job.setTransmitFileInd(null);
		}


		try{
			/* 
			   ********************************
			   	Construct additional xml data
			   ********************************
			*/	


			JobXmlObj jobXmlObj = new JobXmlObj();

			jobXmlObj.setFileName(exportFileName);


			HashMap<String, Object> dataHash = new HashMap<String, Object>();

			/* additional xml data has to contain the user profile that will be used
			for projecting the item */

			long prefId = -100;
			try {
				// A missing or non-numeric userPrefId leaves -100. Any value of 0 or less switches
				// to the projection flag instead of a user preference.
				prefId = (userPrefId == null || userPrefId.length() == 0) ? -100 : Long.parseLong(userPrefId);
			} catch (Exception e) {}

			if (prefId > 0) {
				jobXmlObj.setUserPreferenceId(new Long(prefId));
			} else {
				dataHash.put("_PROJECTION_FLAG", new Long(3L));
			}

			if (createZipFileFlag) {
				dataHash.put("_CREATE_ZIP_FILE", "1");
			} else {
				dataHash.put("_CREATE_ZIP_FILE", "0");
			}


			//if savedSetId is not null then exporting from savedset
         	//otherwise exporting all the item from the repo.

			if (savedSetId != null && !savedSetId.trim().equals("") && !savedSetId.equals("-1"))
			{
				jobXmlObj.setSavedSetId(new Long(savedSetId));
			}
			else {
				jobXmlObj.setSavedSetId(null);		
			}

			// explicit item ids are exported through a temporary saved set
			if (itemIds != null && !itemIds.trim().equals("")){
				String[] ida = itemIds.split(",");

				if (ida.length > 0) {
					ArrayList<Long> itemIdsList = new ArrayList<Long>();
					for(String id : ida ){
						// An id with spaces or other non-digits throws NumberFormatException. The
						// outer catch then stores the job with empty additional XML.
						itemIdsList.add(Long.valueOf(id));
					}

					// The temporary saved set replaces any savedSetId set above, so explicit
					// itemIds win over a saved set.
					BsavedSet ss = SavedSetFacade.getInstance().createSavedSetAndAddItems(repo, itemIdsList, true, curSession);
					jobXmlObj.setSavedSetId(ss.getSavedSetId());
					dataHash.put("_TEMP_SS", "yes");
				}
			}

			String defEncodingName = "UTF-8";
			 
			int defEncodingId = 1;
			for (int i = 0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; ++i) {
				if (defEncodingName.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
					// Stores the position in the ordered name list, not a fixed code. If "UTF-8"
					// sat at index 4, "_ENCODING" would be "4". If it is absent, the default stays
					// 1.
					defEncodingId = i;
					break;
				}
			}
			
			dataHash.put("_ENCODING", String.valueOf(defEncodingId));

			// A null fileFormat throws here, and the job is stored with empty additional XML.
			// "xlsx_format" writes xlsx plus the data-format indicator. Any unrecognised value
			// falls back to csv.
			if (fileFormat.equalsIgnoreCase("xls")) {
				dataHash.put("_FILE_FORMAT", "xls");
			} else if (fileFormat.equalsIgnoreCase("xlsx")) {
	     		dataHash.put("_FILE_FORMAT", "xlsx");
			} else if (fileFormat.equalsIgnoreCase("xlsx_format")) {
				dataHash.put("_FILE_FORMAT", "xlsx");
				dataHash.put("_DATA_FORMAT_IND", "1");
			} else if (fileFormat.equalsIgnoreCase("xml")) {
				dataHash.put("_FILE_FORMAT", "xml");
			} else if (fileFormat.equalsIgnoreCase("db")) {
				dataHash.put("_FILE_FORMAT", "db");
			} else {
				dataHash.put("_FILE_FORMAT", "csv");
			}

			
			// Setting exclusion of link items here. 

			dataHash.put("_EXCLUDE_LINKS", "1");
         	// Link items are excluded unless the indicator is exactly "1".
         	if (exportLinkItemsInd != null && exportLinkItemsInd.equals("1") )
         		dataHash.put("_EXCLUDE_LINKS", "0");

			// by default we need to use same 1 file approach for dynamic attributes.
			if (separateFilesForDynAttrsInd != null && separateFilesForDynAttrsInd.equals("1") )
				dataHash.put("_SEPARATE_DYN_ATTRS", "1");
         	else
         		dataHash.put("_SEPARATE_DYN_ATTRS", "0");

			jobXmlObj.setDataHash(dataHash);
			job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

		}catch(Exception e) {
			// Any failure building the XML still stores the job, with empty additional data.
			job.setAdditionalXmlData(new String());
		}

		BjobHistory exportHistory = new BjobHistory();
		exportHistory.setBmasterRepository(repo);
		exportHistory.setJobDate(ts);
		exportHistory.setUserLogin(curSession.getBuser().getLogin());
		exportHistory.setUserId(curSession.getBuser().getUserId());
		exportHistory.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
    	exportHistory.setLogfile(" ");
		exportHistory.setFilename(exportFileName);
		exportHistory.setProcessingCount(new Long(0));
		exportHistory.setTotalItems(new Long(0));
		exportHistory.setNumItemErrors(new Long(0));
		exportHistory.setJobTypeCode(Integer.toString(12));
	
		// Bjob and BjobHistory are stored together

		Bjob theJob = JobsFacade.getInstance().storeJobAndExportHistory(job, exportHistory, curSession);

	
	return theJob;
	}


	
	/**
	 * @param syncInParams
	 * @param bsession
	 * @return the result of the remote sync-in call
	 * @throws RemoteException 
	 */
	public static long makeSyncInJob(String syncInParams, Bsession bsession) throws RemoteException {
		try {
			com.mitevan.epim.webservice.Session wsSession = new com.mitevan.epim.webservice.
					Session(bsession.getSessionId().longValue(),
					bsession.getBuser().getUserId().longValue(),
					bsession.getLanguage(), bsession.getExternalSessionInfo(), 
					bsession.getSecurityContextValue());
			// Looks up the remote session bean by its JNDI name for every call.
			RepositorySSBRemote remote = (RepositorySSBRemote) 
					ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
			return remote.syncIn(wsSession, syncInParams);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including a failed lookup, surfaces as a RemoteException carrying
			// only the message.
			throw new RemoteException(e.getMessage());
		}
	}
	


	public static Repository convertRepoObj(BmasterRepository bmr, Bsession bs){
		
		Repository rep = null;
		try{
		// A null bmr returns null. Any exception, such as a repository without a profile, also
		// returns null.
		if (bmr != null){
			
			boolean hasAllPermission = false;
			// User id 1, or membership in group id 1, grants every permission. The group loop
			// stops at the first match.
			if (bs.getBuser().getUserId().longValue() == 1){
				hasAllPermission = true;
			}else{
				List<Bgroup> groups = AdminFacade.getInstance().getUserGroupList(bs.getBuser().getUserId(), bs);
                                if (groups != null && groups.size()>0){
                                Iterator<Bgroup> iter = groups.iterator();
					while (iter.hasNext() && !hasAllPermission){
						Bgroup group = iter.next();
						if (group.getGroupId().longValue() == 1){
							hasAllPermission = true;
						}
					}
				}
			}

			rep = new Repository();
			rep.setRepositoryId(bmr.getRepositoryId());
			rep.setName(bmr.getName());
			rep.setDescription(bmr.getDescription());
			rep.setMasterIndicator(true);
			rep.setDataPoolUserName(bmr.getPublicationUser());
			rep.setProfileId(bmr.getBprofile().getProfileId());
			rep.setProfileName(bmr.getBprofile().getName());
			rep.setRepositoryType(bmr.getRepositoryType());
			rep.setStagingProductionInd(bmr.getStagingProductionInd());
			BtradingPartner btp = bmr.getBtradingPartnerByOwnerTradingPartnerId();
			if (btp != null){
				rep.setOwnerTradingPartnerGLN(btp.getIdentification());
				rep.setOwnerTradingPartnerName(btp.getName());
			}
			btp = bmr.getBtradingPartnerByTargetTradingPartnerId();
			if (btp != null){
				rep.setTargetTradingPartnerGLN(btp.getIdentification());
				rep.setTargetTradingPartnerName(btp.getName());
			}	
			if (hasAllPermission){
				// 31743 has its low five bits set, so convertPermission yields "rwcdi".
				rep.setPermissions(convertPermission(new Integer(31743)));
			}else{
				rep.setPermissions(convertPermission(bmr.getPermittedOperation()));
			}
			
			// For example, repository id 42 gives "EPIM_REP_SV42".
			rep.setSystemName("EPIM_REP_SV"+bmr.getRepositoryId().longValue());

				
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rep;
	}
	
	/**
	 * Maps the low five bits to a five-character string in the order r, w, c, d, i, with "-" for
	 * each clear bit. For example, 5 gives "r-c--". Higher bits are ignored, and a null bitmask
	 * throws on unboxing.
	 */
	public static String convertPermission(Integer bitmask){

		String permission = null;
		if ((bitmask.intValue() & 1) == 1){
			permission = "r";
		}else{
			permission = "-";
		}
	
		if ((bitmask.intValue() & 2) == 2){
			permission += "w";
		}else{
			permission += "-";
		}
		if ((bitmask.intValue() & 4) == 4){
			permission += "c";
		}else{
			permission += "-";
		}
		if ((bitmask.intValue() & 8) == 8){
			permission += "d";
		}else{
			permission += "-";
		}
		if ((bitmask.intValue() & 16) == 16){
			permission += "i";
		}else{
			permission += "-";
		}
		
		return permission;
	}

	
	public static Bjob makeUpdatAllJob(String repoName,
			String attrNameValListJsonString, String savedSetId, String itemIds,
			boolean workFlowFlag, String workflowPropMapJSONStr, 
			DependentJobList dependentJobList,
			Bsession curSession) {
		
		
		
		Bjob job = null;
		CustomRepositoryItem itemModel = new CustomRepositoryItem(true);
		BsavedSet savedSet = null;
		boolean doJob = true;
		ArrayList<Long> itemIdsList = new ArrayList<Long>();
		try{
		MasterRepositoryObject masterRepo = getMasterRepositoryObjectByName(repoName, curSession);
		// A non-empty savedSetId takes precedence, and itemIds are then ignored. Unlike the export
		// method, "-1" is not treated as "no saved set" here.
		if (savedSetId != null && !savedSetId.equals("") ){
				savedSet = SavedSetFacade.getInstance().getSavedSet(new Long(savedSetId),curSession);
		}else if (itemIds != null && !itemIds.trim().equals("")){
			String[] ida = itemIds.split(",");
			if (ida.length > 0){
				for(String id : ida ){
					itemIdsList.add(Long.valueOf(id));
				}
				// Ten or fewer explicit item ids are updated directly and no job is stored. More
				// than ten go into a new saved set that the job runs against.
				if (itemIdsList.size() <= 10){
					doJob = false;
				}else{
					
						savedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(masterRepo.getMasterRepository(), itemIdsList, true, curSession);
					}
				}
			}
		
		// convert attrName_To_SysId map
		HashMap<String, String> attrNameToSysIdMap = getFormatAttrNameToSysIdMap(masterRepo, null);	
		
		JSONArray attrNameValListJList = new JSONArray(attrNameValListJsonString);	
		JSONObject jsonAttrValObj = null;
		String attrName = "";
		String attrVal = "";
		String attrSysId = "";
		CustomFormatAttrValue formatAttrValue = null;
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
		for (int i = 0; i < attrNameValListJList.length(); i++) {
			jsonAttrValObj = attrNameValListJList.getJSONObject(i);
			attrName = "";
			if (jsonAttrValObj.has("name")) {
				attrName = jsonAttrValObj.getString("name");
			}
			attrVal = "";
			if (jsonAttrValObj.has("val")) {
				attrVal = jsonAttrValObj.getString("val");
			}
			attrSysId = attrNameToSysIdMap.get(attrName);
			if (attrSysId == null) {
				logger.severe("Invalid attribute : " + attrName);
			}
			// Two maps are kept. formatAttrDataHash is keyed by attribute name and drives the
			// direct updates. itemMap is keyed by sys id and drives the job. With duplicate names
			// or sys ids, the last entry wins.
			formatAttrDataHash.put(attrName, attrVal);
			// The value object gets the sys id without its first two characters, while the map key
			// keeps the full sys id.
			formatAttrValue = new CustomFormatAttrValue(attrSysId.substring(2), attrVal);
			itemMap.put(attrSysId, formatAttrValue);
		}
		if (doJob){
			itemModel.setItemMap(itemMap);
			job = makeUpdatAllJob(masterRepo.getMasterRepository(), itemModel, savedSet, workFlowFlag, workflowPropMapJSONStr,
				dependentJobList, curSession);
			return job;
		}else{
			// few items: update them directly instead of submitting a job
			Long itemId = null;
			CustomRepositoryItem crItem = null;
			HashMap<Long, BformatAttr> formatAttrHash = getFormatAttrMap(masterRepo);
			for(int t = 0; t< itemIdsList.size(); t++ ){
				try{
					itemId = itemIdsList.get(t);
					crItem = RepositoryDataFacade.getInstance().getItem(itemId, masterRepo.getMasterRepository().getRepositoryId(), curSession);
					if (crItem == null){
						logger.severe("Invalid itemId : " + itemId + " crItem is null ");
					}else{
						crItem.setCurSession(curSession);
						crItem.setFormatAttrHash(formatAttrHash);
						crItem.updateItemDataByFormatAttrHash(formatAttrDataHash, false);
					}
				}catch(Exception ex){
					// One item failing is printed and skipped, so the remaining items are still
					// updated.
					ex.printStackTrace();
				}
			}
			// The direct-update path returns a placeholder job with id 0 instead of a stored job.
			job = new Bjob();
			job.setJobId(new Long(0));
			return job;
			}
		}catch(Exception ex){
			// Any failure before the return, such as unparsable JSON or a non-numeric id, ends
			// here and the method returns null.
			ex.printStackTrace();
		}
		return job;
	}

	

	
}
