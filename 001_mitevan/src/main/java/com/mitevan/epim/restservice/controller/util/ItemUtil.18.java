package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemDiffDTO;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BjobObjectSet;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webapps.webcm.util.WebAppHelperUtil;
import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ItemUtil extends BaseUtil {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private JobsFacade jf_ = JobsFacade.getInstance();
	
	private final String exportOutputPath = envMgr.getConfig("export.output.path");
	private final String exportPrefix = envMgr.getConfig("export.output.prefix", "export");
	private final String exportExt = envMgr.getConfig("export.output.ext", "csv");
	private String exportDefaultFileFormat = envMgr.getConfig("export.default.file.format", "Excel 2007");


	/**
	 * Builds and queues an export job of type 12 for the repository and returns its job id, or
	 * null if the job was not stored.
	 */
	private Long exportItemWithoutTemplate(ItemExportParamDTO itemExportParam, Bsession bs) throws Exception {
		MasterDetailObject mro = rf_.getMasterDetail(itemExportParam.getRepositoryId(), bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", itemExportParam.getRepositoryId(), "itemExportParamDTO");

		BmasterRepository repo = mro.getMasterRepository(); 
		boolean allItemInd = false;
		// A null or empty item list means the whole repository is exported.
		if (itemExportParam.getItemIdList() == null || itemExportParam.getItemIdList().size() == 0)
			allItemInd = true;
		// create bjob object to be persisted to db
		Bjob job = new Bjob();
		// The job start time and the history job date share this timestamp so the two records
		// match.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		job.setBmasterRepository(repo);
		job.setNextExecutionTime(new java.sql.Timestamp(System.currentTimeMillis()));
		// The type code must be the same as the one set on the history record below.
		job.setJobTypeCode(String.valueOf(12));
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(1));
		job.setStartTime(ts);
		// A transmission id of 0 is treated as no transmission.
		if (itemExportParam.getTransmissionId() == null || itemExportParam.getTransmissionId().intValue() == 0)
			job.setTransmitFileInd(null);
		else
			job.setTransmitFileInd(itemExportParam.getTransmissionId());

		// file name for export file; generated from the configured prefix when not given
		String filename = itemExportParam.getExportFileName();
		if (filename == null || filename.length()==0) {
			// With prefix "export" and repository "Parts" this gives "export-Parts", which is then
			// made a valid file name and unique in the output path.
			String startFileName = exportPrefix + (repo.getName() != null ? "-"+repo.getName() : "");
			startFileName = FileUtility.getValidFileName(startFileName);
			File theFile = FileUtility.generateUniqueFile(exportOutputPath, startFileName, exportExt);
			// Keeps all but the last four characters, so it relies on a three-character exportExt
			// plus the dot: "export-Parts.csv" becomes "export-Parts".
			filename = theFile.getName().substring(0, theFile.getName().length()-4);
		}

		// export file format
		EPIMConstants.getFileFormatByName(exportDefaultFileFormat);

		JobXmlObj jobXmlObj = new JobXmlObj();
		jobXmlObj.setFileName(filename);

		HashMap<String, Object> dataHash = new HashMap<String, Object>();

		List<BtextSearchConfig> textSearchList = getTextSearchConfigListFromSearchParam(itemExportParam, mro, bs);
		// Text search criteria apply only when all items are exported. Keys are numbered from 1
		// for each config, e.g. "_TSC_ID_1", "_AND_IND_1" and "_TSC_ATTR_VALUES_1".
		if (allItemInd && textSearchList!=null) {
			int i=0;
			for(BtextSearchConfig textSearchConfig : textSearchList) {
				i++;
				dataHash.put("_TSC_ID_"+i, textSearchConfig.getTextSearchConfigId());
				String andStr = "0";
				if (textSearchConfig!=null && textSearchConfig.getAndOrInd() !=null && textSearchConfig.getAndOrInd().intValue()==1) {
					andStr = "1";
				}
				dataHash.put("_AND_IND_"+i, new Long(andStr));
				String[] attrValuesStrArray = EPIMUtility.constructAttrValuesStrArray(textSearchConfig);
				dataHash.put("_TSC_ATTR_VALUES_"+i, attrValuesStrArray);
			}
		}

		// user preference id, otherwise projection flag 3
		Long prefId = itemExportParam.getUserPreferenceId();
		// A preference id of 0 or less counts as missing.
		if (prefId != null && prefId.intValue() >0) {
			jobXmlObj.setUserPreferenceId(prefId);
		}
		else {
			dataHash.put("_PROJECTION_FLAG", new Long(3));
		}

		if (itemExportParam.getLanguageList() != null && itemExportParam.getLanguageList().size()!=0) {
			// Only the first language is used. The default language adds no "_LANGUAGE_ID".
			String langExt = itemExportParam.getLanguageList().get(0);
			if (langExt != null && langExt.length() != 0) {
				Blanguage lang = AdminFacade.getNewInstance().getLanguage(langExt, bs);
				if (lang == null) {
					throw new ObjNotFoundException("Language", langExt);
				}
				if (lang.getDefaultInd() == null || lang.getDefaultInd().longValue() != 1)
					dataHash.put("_LANGUAGE_ID", lang.getLanguageId()+"");
			}
		}
		
		// savedset id
		if (itemExportParam.getSavedSetIdList() == null || itemExportParam.getSavedSetIdList().size()==0) {
			jobXmlObj.setSavedSetId(null);
		}
		else {
			// Only the first saved set id is used.
			jobXmlObj.setSavedSetId(itemExportParam.getSavedSetIdList().get(0));
		}
		
		// Selected items go into a temporary saved set, and its id replaces any saved set id set
		// above; "_TEMP_SS" marks that set as temporary.
		if (!allItemInd && itemExportParam.getItemIdList() != null && itemExportParam.getItemIdList().size()!=0) {
			BsavedSet ss = SavedSetFacade.getInstance().createSavedSetAndAddItems(repo, itemExportParam.getItemIdList(), true, bs);
			jobXmlObj.setSavedSetId(ss.getSavedSetId());
			dataHash.put("_TEMP_SS", "yes");
		}

		dataHash.put("_ATTACHMENT_IND", itemExportParam.isAttachmentInd() ? "1" : "0");

		// encoding: index into the ordered encoding name list
		if (itemExportParam.isQuickInd()) {
			String defEncodingName = envMgr.getConfig("default.encoding", "UTF-16");
			// In quick mode a configured encoding that is not in the list falls back to index 1,
			// while the non-quick branch below falls back to index 0.
			int defEncodingId = 1;
			for(int i=0; i<EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
				if (defEncodingName.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
					defEncodingId = i;
					break;
				}
			}
			dataHash.put("_ENCODING", String.valueOf(defEncodingId));
		}
		else {
			int encoding = 0;  // default
			if (itemExportParam.getOutputEncoding() != null && itemExportParam.getOutputEncoding().trim().length() != 0) {
				for(int i=0; i<EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
					if (itemExportParam.getOutputEncoding().equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
						encoding = i;
						break;
					}
				}
			}
			dataHash.put("_ENCODING", encoding+"");
		}
		// Format codes: 1 is xls, 2 xml, 3 db, 4 xlsx, 8 xlsx with data formatting, 9 json with
		// data formatting; null or any other code gives csv.
		if (itemExportParam.getExportFileFormatCode() == null) {
			dataHash.put("_FILE_FORMAT", "csv");
		}		
		else if (itemExportParam.getExportFileFormatCode().intValue() == 1) {
			dataHash.put("_FILE_FORMAT", "xls");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 4) {
			dataHash.put("_FILE_FORMAT", "xlsx");
	
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 8) {
			dataHash.put("_FILE_FORMAT", "xlsx");
			dataHash.put("_DATA_FORMAT_IND", "1");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 2) {
			dataHash.put("_FILE_FORMAT", "xml");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 3) {
			dataHash.put("_FILE_FORMAT", "db");
		}
		else if (itemExportParam.getExportFileFormatCode().intValue() == 9) {
			dataHash.put("_FILE_FORMAT", "json");
			dataHash.put("_DATA_FORMAT_IND", "1");
		}
		else {
			dataHash.put("_FILE_FORMAT", "csv");
		}

		// export link items
		boolean exportLinkItemsInd = itemExportParam.isExportLinkedItemInd();
		if (exportLinkItemsInd == true)
			dataHash.put("_EXCLUDE_LINKS", "1");
		else
			dataHash.put("_EXCLUDE_LINKS", "0");

		// pending request date
		String asOfDateStr = itemExportParam.getAsOfDatetime();
		if (asOfDateStr != null) asOfDateStr = asOfDateStr.trim();
		if (asOfDateStr != null && !asOfDateStr.equals("")) {
			// An input that does not match the controller's input format throws, and no job is
			// created.
			Date asOfDate = ControllerUtil.getInputDateTimeFormat().parse(asOfDateStr);
			long milis = asOfDate.getTime();
			String dateTimeFormat = "MM/dd/yyyy HH:mm:ss";
			// The value is reformatted as MM/dd/yyyy HH:mm:ss in the time zone of the JVM's
			// default date-time format.
			SimpleDateFormat sDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
			String adOfdateTimeStr = WebAppHelperUtil.getDateTimeString(milis, dateTimeFormat, sDateFormat.getTimeZone(), bs);
			dataHash.put("_PEND_RQST_DATE", adOfdateTimeStr);
		}

		// links export
		if (itemExportParam.getLinkRelationshipId() != null && itemExportParam.getLinkRelationshipId().intValue()!=0) {
			jobXmlObj.setLinkRelationshipId(new Long(itemExportParam.getLinkRelationshipId()));
			dataHash.put("_TAX_NODE", itemExportParam.getExtTaxonomyNodeVal());

			if (itemExportParam.isIncludeExtendedAttrInd())
				dataHash.put("_INCLUDE_EXT_ATTRS", "1");
			else
				dataHash.put("_INCLUDE_EXT_ATTRS", "0");
		}
		
		if (itemExportParam.isSeparateFilesForDynAttrInd()) {
			dataHash.put("_SEPARATE_DYN_ATTRS", "1");
		}
		else {
			dataHash.put("_SEPARATE_DYN_ATTRS", "0");
		}
		
		

		// Every dataHash entry has to be put before this point, because line 242 turns the object
		// into the job's XML right after.
		jobXmlObj.setDataHash(dataHash);
		job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

		// Now add a history record to track the status of the job
		BjobHistory exportHistory = new BjobHistory();
		exportHistory.setBmasterRepository(repo);
		exportHistory.setJobDate(ts);
		exportHistory.setUserLogin(bs.getBuser().getLogin());
		exportHistory.setUserId(bs.getBuser().getUserId());
		exportHistory.setStatus(EPIMConstants.EXPORT_JOB_QUEUE);
		exportHistory.setLogfile(" ");
		exportHistory.setFilename(itemExportParam.getExportFileName());
		exportHistory.setProcessingCount(new Long(0));
		exportHistory.setTotalItems(new Long(0));
		exportHistory.setNumItemErrors(new Long(0));
		exportHistory.setJobTypeCode(Integer.toString(12));
		// create the job
		Bjob theJob = jf_.storeJobAndExportHistory(job, exportHistory, bs);
		Long returnJob = null;
		// A job that was not stored or has no positive id gives null, and the pending request set
		// below is then never created.
		if(theJob==null || theJob.getJobId()==null || theJob.getJobId().longValue()<=0) {
			return returnJob;
		}
		returnJob = theJob.getJobId();
		
		// Named event ids are attached only to a job that was stored.
		if (itemExportParam.getNamedEventIdList() == null || itemExportParam.getNamedEventIdList().size()<=0) {
			return returnJob;
		}
		
		// added pending request ids to jobset
		BjobObjectSet jos =new BjobObjectSet();
		jos.setObjectName("BpendingRequest");
		jos.setBjob(theJob);
		jos.setTemporaryInd(new Long(1));
		// The set is stored first so that it has an id for addItemsToJobObjectSet below.
		jos = JobsFacade.getInstance().storeJobObjectSet(jos, bs);
		
		ArrayList<Long> objectIdList = new ArrayList<Long>();
		Iterator<Long> iter = itemExportParam.getNamedEventIdList().iterator();
		while(iter.hasNext()) {
			Long id = iter.next();
			objectIdList.add(id);
		}
		
		JobsFacade.getInstance().addItemsToJobObjectSet(objectIdList, jos.getJobObjectSetId(), bs);
		
		return returnJob;
	}
	
	
	
	
//  diffType - 0 all, 1 diff, 2 same
//  categoryFilter - 0 all, 1..5 filter by the orphan attribute code of each diff entry
//  groupFilter - select group to show only one group
//  attrFilter - attribute filter to show only particular attribute
//	sortBy
	public ArrayList<ItemDiffDTO> getItemStageProdDiff(
			Long itemId, 
			Long diffType, 
			Long categoryFilter,
			String groupFilter,
			String attrFilter,
			String sortBy,
			Bsession bs) throws Exception {
		
		// Returns an empty list when no differences come back or when every entry is filtered out.
		ArrayList<ItemDiffDTO> itemDiffList = new ArrayList<ItemDiffDTO>();
		
		// A null or 0 item id is rejected before any lookup.
		if (itemId == null || itemId.intValue() ==0) {
			throw new InvalidParamException("Item id is empty.");
		}
		
		BmasterRepositoryItem mItem = rdf_.getItem(itemId, bs);
		if (mItem == null)
			throw new ObjNotFoundException("Item", itemId);
		
		// need to get source repository node setting.
		MasterDetailObject repoObj = RepositoryFacade.getInstance().getMasterDetail(mItem.getRepositoryId(), bs);
		if (repoObj.getMasterRepository().getStagingProdPartnerRepoId() == null) {
			throw new InvalidParamException("Repository "+repoObj.getMasterRepository().getName()+" does not have staging/production partner.");
		}
		boolean reverse = false;
		// Indicators 1 and 3 swap old and new values for display; 2, null or any other value keep
		// them as returned.
		if (repoObj.getMasterRepository().getStagingProductionInd() != null &&
				repoObj.getMasterRepository().getStagingProductionInd().longValue() == 1) {
			reverse = true;
		}
		if (repoObj.getMasterRepository().getStagingProductionInd() != null &&
				repoObj.getMasterRepository().getStagingProductionInd().longValue() == 2) {
			reverse = false;
		}
		if (repoObj.getMasterRepository().getStagingProductionInd() != null &&
				repoObj.getMasterRepository().getStagingProductionInd().longValue() == 3) {
			reverse = true;
		}
		ArrayList<RepositoryItemDiff> diffList = showProdStagDiff(
				repoObj.getMasterRepository().getRepositoryId(), 
				repoObj.getMasterRepository().getStagingProdPartnerRepoId(), 
				itemId, 
				sortBy, 
				bs);
		
		int catFilter = 0;
		if (categoryFilter != null)
			catFilter = categoryFilter.intValue();
		
		if (diffList != null) {
			for (Iterator<RepositoryItemDiff> it = diffList.iterator(); it.hasNext();) {
				RepositoryItemDiff item = it.next();
				boolean add = true;
				// A null value and an empty string count as equal.
				String oldVal = item.getOldValue() == null ? "" : item.getOldValue();
				String newVal = item.getNewValue() == null ? "" : item.getNewValue();
				// The same/different flag is worked out before the swap, and swapping cannot
				// change it.
				int diff = 0;
				if (oldVal.equals(newVal))
					diff = 0;
				else
					diff = 1;
				
				if (reverse) {
					String tmpVal = oldVal;
					oldVal = newVal;
					newVal = tmpVal;
				}
				
				// now do filters
				// diff
				int diffTypeValue = 0;
				if (diffType!=null) {
					diffTypeValue = diffType.intValue();
				}
				switch(diffTypeValue) {
					case 1:	// diff only
						if (diff == 1)
							add = true;
						else
							add = false;
						break;
					case 2:	// same only
						if (diff == 0)
							add = true;
						else
							add = false;
						break;
					default:
						add = true;
				}
				
				// if group filter applied, only keep items belonging to the group
				if (add && groupFilter != null) {
					if (groupFilter.equals(item.getGroup()))
						add = true;
					else
						add = false;
				}
				
				// if attribute filter applied, only keep attributes whose name starts with it
				if (add && attrFilter != null) {
					// The attribute filter is a case-insensitive prefix match on the name.
					if (item.getName().toLowerCase().startsWith(attrFilter.toLowerCase()))
						add = true;
					else
						add = false;
				}
				
				
				// Category codes map to orphan codes: 1 gives 0, 1 or 2; 2 gives 0; 3 gives 1; 4
				// gives 1 or 2; 5 gives 2; any other value keeps everything.
				if (add) {
					// category filter on the orphan attribute code
					switch(catFilter) {
						case 1:
							if (item.getOrphanAttr() == 0 || item.getOrphanAttr() == 1 || item.getOrphanAttr() == 2)
								add = true;
							else
								add = false;
							break;
						case 2:
							if (item.getOrphanAttr() == 0)
								add = true;
							else
								add = false;
							break;
							
						case 3:
							if (item.getOrphanAttr() == 1)
								add = true;
							else
								add = false;
							break;
						case 4:
							if (item.getOrphanAttr() == 1 || item.getOrphanAttr() == 2)
								add = true;
							else
								add = false;
							break;
						case 5:
							if (item.getOrphanAttr() == 2)
								add = true;
							else
								add = false;
							break;
						default:
							add = true;

					}
				}

				
				if (add) {
					ItemDiffDTO itemDiff = new ItemDiffDTO();
					itemDiff.setTab(item.getTab());
					itemDiff.setGroup(item.getGroup());
					itemDiff.setOldValue(oldVal);
					itemDiff.setNewValue(newVal);
					// The label gets the language in brackets when there is one, e.g.
					// "Color(French)".
					itemDiff.setAttibute(item.getName()+(item.getLanguageName() == null || "".equals(item.getLanguageName()) ? "" : "("+item.getLanguageName()+")"));
					itemDiffList.add(itemDiff);
				}
			}
		}
			
		return itemDiffList;
	}

}
